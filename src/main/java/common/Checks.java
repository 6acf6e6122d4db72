/*
 * Argument checks: each returns its argument, or throws NullPointerException when it is null.
 */
package common;

public final class Checks {
	private Checks() {
	}

	public static <T> T checkNotNull(T value) {
		if (value == null) {
			throw new NullPointerException();
		}
		return value;
	}

	// The message becomes the exception's message, e.g. "Null interface".
	public static <T> T checkNotNull(T value, String message) {
		if (value == null) {
			throw new NullPointerException(message);
		}
		return value;
	}
}
