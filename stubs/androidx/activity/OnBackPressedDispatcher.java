/*
 * Stand-in for AndroidX OnBackPressedDispatcher: only the members this app calls. Keeps the back
 * callbacks in the order added; onBackPressed hands a back press to the last enabled one and reports
 * whether one took it.
 */
package androidx.activity;

import java.util.ArrayList;

public final class OnBackPressedDispatcher {
	public final ArrayList<OnBackPressedCallback> callbacks = new ArrayList<>();

	/**
	 * Adds the callback; the owner is the activity it belongs to and is not kept.
	 */
	public final void addCallback(Object owner, OnBackPressedCallback callback) {
		callbacks.add(callback);
	}

	public final boolean onBackPressed() {
		for (int i = callbacks.size() - 1; i >= 0; i--) {
			OnBackPressedCallback callback = callbacks.get(i);
			if (callback.enabled) {
				callback.handleOnBackPressed();
				return true;
			}
		}
		return false;
	}
}
