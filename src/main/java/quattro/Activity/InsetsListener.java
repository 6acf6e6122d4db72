/*
 * The secondary screens' window-insets listener. Kinds 2, 3 and 4 (device list, open panel, save
 * panel) all pad the screen's main view by the system bars' insets and pass the insets on.
 */
package quattro.Activity;

import android.graphics.Insets;
import android.view.View;
import android.view.WindowInsets;

public final class InsetsListener implements View.OnApplyWindowInsetsListener {
	public final int kind;

	public InsetsListener(int kind) {
		this.kind = kind;
	}

	@Override
	public WindowInsets onApplyWindowInsets(View view, WindowInsets insets) {
		Insets bars = insets.getInsets(WindowInsets.Type.systemBars());
		view.setPadding(bars.left, bars.top, bars.right, bars.bottom);
		return insets;
	}
}
