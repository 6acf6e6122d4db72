/*
 * Stand-in for the obfuscated Play-services API descriptor: the API's name.
 */
package A;

public final class m_2 {
	public final String a;

	public m_2(String name) {
		a = name;
	}
}
