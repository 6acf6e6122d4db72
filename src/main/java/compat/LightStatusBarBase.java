/*
 * Light status bar below API 30, through the decor view's SYSTEM_UI_FLAG_LIGHT_STATUS_BAR (which
 * exists from API 23; older levels keep the dark appearance).
 */
package compat;

import android.os.Build;
import android.view.View;
import android.view.Window;

import decoration.DecorHelper;
import statusbar.LightStatusBarController;

public class LightStatusBarBase extends LightStatusBarController {
	public final Window window;
	public final DecorHelper helper;

	public LightStatusBarBase(Window window, DecorHelper helper) {
		this.window = window;
		this.helper = helper;
	}

	@Override
	public void setLight(boolean light) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
			helper.setFlag(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR, light);
	}
}
