/*
 * A small int-coded enumeration of three values, 1, 2 and 3, used for screen orientations (portrait,
 * sensor landscape, unspecified) and for backend statuses (OK, transient error, fatal error).
 * ordinal gives a value's position, 0 to 2.
 */
package linearsolver;

public final class OrientationCodes {
	public static final int[] values = {1, 2, 3};

	private OrientationCodes() {
	}

	public static int ordinal(int value) {
		return value - 1;
	}
}
