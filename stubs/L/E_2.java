/*
 * Stand-in for AndroidX ViewCompat (obfuscated as L.E_2): only the members this app calls.
 */
package L;

import android.view.View;

public final class E_2 {
	/**
	 * Sets the view's window-insets listener.
	 */
	public static void u(View view, InsetsListener listener) {
		view.setOnApplyWindowInsetsListener(listener);
	}

	/**
	 * The view's z: elevation plus translationZ.
	 */
	public static float m(View view) {
		return view.getZ();
	}
}
