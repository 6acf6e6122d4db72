/*
 * Stand-in for AndroidX ViewCompat: only the members this app calls.
 */
package androidx.core.view;

import android.view.View;

public final class ViewCompat {
	/**
	 * Sets the view's window-insets listener.
	 */
	public static void setOnApplyWindowInsetsListener(View view, View.OnApplyWindowInsetsListener listener) {
		view.setOnApplyWindowInsetsListener(listener);
	}

	/**
	 * The view's z: elevation plus translationZ.
	 */
	public static float getZ(View view) {
		return view.getZ();
	}
}
