/*
 * Window set-up of the main screen: once the insets listeners are attached, asks for the insets
 * to be dispatched again so they apply at once.
 */
package compat;

import android.view.View;

public final class WindowHelper {
	public static void setup(View view) {
		view.requestApplyInsets();
	}
}
