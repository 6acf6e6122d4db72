/*
 * Stand-in for the obfuscated Play-services module availability answer: status a, available b.
 */
package H0;

public final class a_2 {
	public final int a;
	public final boolean b;

	public a_2(int status, boolean available) {
		a = status;
		b = available;
	}
}
