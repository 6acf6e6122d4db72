/*
 * Base class for script-facing bridge modules. It holds the host, which its helpers cast to
 * ActivityContext to reach the worker, the application context and the outgoing message queue. It
 * also supplies static helpers for hex conversion, file-name validation and device-info parsing.
 * Subclasses give their scheme and free their resources in release.
 */
package app.bridge;

import android.content.Context;

import java.util.HashMap;
import java.util.regex.Pattern;

import app.webview.ActivityContext;
import app.webview.ScanTask;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class BridgeModule {
	public final static char[] HEX_DIGITS = "0123456789ABCDEF".toCharArray();

	/**
	 * Copies exactly four string fields; malformed JSON or any missing key throws JSONException.
	 */
	public static HashMap parseDeviceInfo(String json) throws JSONException {
		HashMap properties = new HashMap();
		JSONObject root = new JSONObject(json);

		properties.put("MIDIDeviceNameKey", root.getString("MIDIDeviceNameKey"));
		properties.put("MIDIEntityNameKey", root.getString("MIDIEntityNameKey"));
		properties.put("MIDIEndpointUIDKey", root.getString("MIDIEndpointUIDKey"));
		properties.put("MIDIEndpointIndexKey", root.getString("MIDIEndpointIndexKey"));

		return properties;
	}

	public final BridgeHost host;

	public BridgeModule(BridgeHost host) {
		this.host = host;
	}

	/**
	 * Reads two digits per byte, high nibble first, so "A1" gives 0xA1; length/2 rounds down, so
	 * an odd final digit is ignored.
	 */
	public static byte[] hexToBytes(String str) {
		byte[] bytes = new byte[str.length() / 2];
		for (int i = 0, j = 0; i < bytes.length; i++, j += 2) {
			int high = Character.digit(str.charAt(j), 16);
			int low = Character.digit(str.charAt(j + 1), 16);
			bytes[i] = (byte)((high << 4) + low);
		}
		return bytes;
	}

	/**
	 * Converts only the first length bytes, in uppercase; masking with 0xff stops negative bytes
	 * from sign-extending, so -1 becomes "FF".
	 */
	public static String bytesToHex(int length, byte[] bytes) {
		char[] chars = new char[length * 2];
		for (int i = 0, j = 0; i < length; i++, j += 2) {
			byte b = bytes[i];
			chars[j] = HEX_DIGITS[(b & 0xff) >>> 4];
			chars[j + 1] = HEX_DIGITS[b & 0xf];
		}
		return new String(chars);
	}

	// rejects null, blank and over-long names and names with characters not allowed in file names
	public static boolean isValidName(String name) {
		if (name != null) {
			// The loop decides at the first non-whitespace code point; if it finds none, the name
			// is blank. The length limit counts UTF-16 units, not code points.
			for (int i = 0, l = name.length(); i < l; i += Character.charCount(name.codePointAt(i))) {
				if (!Character.isWhitespace(name.codePointAt(i))) {
					if (name.length() > 128)
						return false;
					final Pattern p = Pattern.compile("[\\x00-\\x1f\\\\/:*?\"<>|]");
					return !p.matcher(name).find();
				}
			}
			return false;
		} else
			return false;
	}

	public final Worker getWorker() {
		return ((ActivityContext)host).worker;
	}

	public final Context getContext() {
		return ((ActivityContext)host).getApplicationContext();
	}

	public void onPause() {}

	public final void queueMessage(String message) {
		ActivityContext activity = (ActivityContext)host;
		synchronized (activity.messageQueue) {
			activity.messageQueue.offer(message);
			// Only a message arriving while the host is ready and not already flushing posts a
			// drain task; later messages just join the queue until the flushing flag is cleared.
			if (activity.ready && !activity.flushing) {
				activity.flushing = true;
				ActivityContext.mainHandler.post(new ScanTask(activity, 3));
			}
		}
	}

	public abstract void release();

	public abstract String scheme();
}
