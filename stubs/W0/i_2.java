/*
 * Stand-in for the obfuscated Play-services task executors: a runs listeners inline.
 */
package W0;

public final class i_2 {
	public static final D0.k_2 a = new D0.k_2();

	private i_2() {
	}
}
