/*
 * Stand-in for the obfuscated Play-services version constants: c is the client library's version.
 */
package B0;

public final class g {
	public static final int c = 221500000;

	private g() {
	}
}
