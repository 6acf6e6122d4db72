/*
 * The main screen's window-insets listeners, chosen by kind. Kind 1 (the content view) pads the
 * top by the status bar, so the page starts below it; kind 0 (the root layout) passes the insets
 * on, the root padding its sides and bottom itself; kind 2 (the main web view) is already inside
 * that padding and consumes them.
 */
package callbacks;

import android.view.View;
import android.view.WindowInsets;

public final class InsetsListener implements View.OnApplyWindowInsetsListener {
	public final Object activity;
	public final int kind;

	public InsetsListener(Object activity, int kind) {
		this.activity = activity;
		this.kind = kind;
	}

	@Override
	public WindowInsets onApplyWindowInsets(View view, WindowInsets insets) {
		switch (kind) {
		case 1:
			view.setPadding(view.getPaddingLeft(), insets.getInsets(WindowInsets.Type.statusBars()).top,
					view.getPaddingRight(), view.getPaddingBottom());
			return insets;
		case 2:
			return WindowInsets.CONSUMED;
		default:
			return insets;
		}
	}
}
