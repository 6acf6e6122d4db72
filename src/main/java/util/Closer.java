/*
 * Static string helper.
 */
package util;

public final class Closer {
	/**
	 * prefix followed by the value in decimal: (8, "InvalidOrientationArg: ") gives
	 * "InvalidOrientationArg: 8".
	 */
	public static String concat(int value, String prefix) {
		return prefix + value;
	}
}
