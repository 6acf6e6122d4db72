/*
 * The main screen's back callback: while enabled it takes back presses, so the activity stays
 * instead of finishing.
 */
package callbacks;

import androidx.activity.OnBackPressedCallback;

public final class BackCallback extends OnBackPressedCallback {
	public BackCallback(boolean enabled) {
		super(enabled);
	}

	@Override
	public void handleOnBackPressed() {
	}
}
