/*
 * Sets or clears system UI visibility flags on the window's decor view.
 */
package decoration;

import android.view.View;

public final class DecorHelper {
	public final View decorView;

	public DecorHelper(View decorView) {
		this.decorView = decorView;
	}

	public void setFlag(int flag, boolean on) {
		int flags = decorView.getSystemUiVisibility();
		decorView.setSystemUiVisibility(on ? flags | flag : flags & ~flag);
	}
}
