/*
 * Light status bar on API 26 to 29: the decor view flag, as below.
 */
package compat;

import android.view.Window;

import decoration.DecorHelper;

public final class LightStatusBarApi26 extends LightStatusBarBase {
	public LightStatusBarApi26(Window window, DecorHelper helper) {
		super(window, helper);
	}
}
