/*
 * Stand-in for the obfuscated Play-services feature descriptor: a name and version a call needs.
 */
package B0;

public final class c_2 {
	public final String a;
	public final long b;

	public c_2(String name, long version) {
		a = name;
		b = version;
	}
}
