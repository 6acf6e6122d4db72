/*
 * Stand-in for the obfuscated Play-services API settings: b is the default settings.
 */
package C0;

public final class e_2 {
	public static final e_2 b = new e_2();
}
