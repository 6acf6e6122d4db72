/*
 * Debug logging for the transport classes under tags of the form "TransportRuntime.<tag>".
 */
package support;

import android.util.Log;

public final class Logging {
	private Logging() {
	}

	// The single argument is formatted into the message, e.g. "Making request to: %s".
	public static void debug(String tag, String format, Object arg) {
		Log.d("TransportRuntime.".concat(tag), String.format(format, arg));
	}
}
