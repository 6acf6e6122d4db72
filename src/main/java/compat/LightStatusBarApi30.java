/*
 * Light status bar on API 30 and up, through the window's insets controller.
 */
package compat;

import android.view.Window;
import android.view.WindowInsetsController;

import decoration.DecorHelper;
import statusbar.LightStatusBarController;

/**
 * Switches the status bar icons between light and dark by setting one appearance bit on the given
 * controller.
 */
public final class LightStatusBarApi30 extends LightStatusBarController {
	public final WindowInsetsController controller;
	public final DecorHelper helper;
	public Window window = null;

	public LightStatusBarApi30(WindowInsetsController controller, DecorHelper helper) {
		this.controller = controller;
		this.helper = helper;
	}

	@Override
	public void setLight(boolean light) {
		// The mask limits the change to that bit, so passing 0 clears it and other appearance bits
		// stay.
		controller.setSystemBarsAppearance(light ? WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS : 0,
				WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS);
	}
}
