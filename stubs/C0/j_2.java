/*
 * Stand-in for the obfuscated Play-services optional-module API: names a module a request asks for.
 */
package C0;

public final class j_2 {
	public final String a;

	public j_2(String module) {
		a = module;
	}
}
