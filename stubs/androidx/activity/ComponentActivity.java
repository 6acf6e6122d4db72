/*
 * Stand-in for AndroidX ComponentActivity: only the members this app calls. An Activity whose back
 * dispatcher, returned by getOnBackPressedDispatcher(), takes back callbacks; a back press goes to
 * the most recently added enabled callback, and with none enabled it finishes as usual.
 */
package androidx.activity;

import android.app.Activity;

public class ComponentActivity extends Activity {
	private final OnBackPressedDispatcher backDispatcher = new OnBackPressedDispatcher();

	public final OnBackPressedDispatcher getOnBackPressedDispatcher() {
		return backDispatcher;
	}

	@Override
	public void onBackPressed() {
		if (!backDispatcher.onBackPressed())
			super.onBackPressed();
	}
}
