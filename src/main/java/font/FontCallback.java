/*
 * Receives a typeface once its loader has loaded it (DispatchRunnable kind 5).
 */
package font;

import android.graphics.Typeface;

public interface FontCallback {
	void onFontLoaded(Typeface typeface);
}
