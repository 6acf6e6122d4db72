/*
 * Stand-in for the obfuscated ML Kit raw barcode: h is its raw value.
 */
package Q0;

public final class c6 {
	public final String h;

	public c6(String rawValue) {
		h = rawValue;
	}
}
