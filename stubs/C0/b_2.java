/*
 * Stand-in for the obfuscated Play-services holder of the "no options" value a.
 */
package C0;

public final class b_2 {
	public static final a_2 a = new a_2();

	private b_2() {
	}
}
