/*
 * Stand-in for the obfuscated ML Kit code-scanner API holder: a is the optional module the scan
 * needs installed.
 */
package M1;

public final class b_2 {
	public static final C0.j_2 a = new C0.j_2("code_scanner");

	private b_2() {
	}
}
