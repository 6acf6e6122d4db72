/*
 * Stand-in for the obfuscated Play-services module-install features: c is the feature the
 * availability call needs.
 */
package O0;

public final class d_2 {
	public static final B0.c_2 c = new B0.c_2("module_install", 1);

	private d_2() {
	}
}
