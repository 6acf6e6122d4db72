/*
 * Lets the window draw into the display cutout along the short edges (API 28 and up).
 */
package cutout;

import android.view.Window;
import android.view.WindowManager;

public final class WindowCutoutHelper {
	public static void applyCutoutMode(Window window) {
		WindowManager.LayoutParams params = window.getAttributes();
		params.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
		window.setAttributes(params);
	}
}
