/*
 * Attaches a window-insets listener to a view.
 */
package compat;

import android.view.View;

import callbacks.InsetsListener;

public final class ViewInsetsCompat {
	public static void attach(View view, InsetsListener listener) {
		view.setOnApplyWindowInsetsListener(listener);
	}
}
