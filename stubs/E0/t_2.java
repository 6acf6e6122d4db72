/*
 * Stand-in for the obfuscated Play-services precondition helper: e throws NullPointerException
 * with the message when the value is null.
 */
package E0;

public final class t_2 {
	private t_2() {
	}

	public static Object e(Object value, String message) {
		if (value == null) {
			throw new NullPointerException(message);
		}
		return value;
	}
}
