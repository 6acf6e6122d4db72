/*
 * Stand-in for AndroidX ComponentActivity (obfuscated as o_2): only the members this app calls.
 * An Activity whose back dispatcher, returned by i(), takes back callbacks; a back press goes to
 * the most recently added enabled callback, and with none enabled it finishes as usual.
 */
package androidx.activity;

import android.app.Activity;

public class o_2 extends Activity {
	private final BackDispatcher backDispatcher = new BackDispatcher();

	public final BackDispatcher i() {
		return backDispatcher;
	}

	@Override
	public void onBackPressed() {
		if (!backDispatcher.dispatch())
			super.onBackPressed();
	}
}
