/*
 * Stand-in for AndroidX OnBackPressedCallback: only the members this app calls. A back press
 * reaches handleOnBackPressed while enabled is true.
 */
package androidx.activity;

public abstract class BackPressCallback {
	public boolean enabled;

	public BackPressCallback(boolean enabled) {
		this.enabled = enabled;
	}

	public abstract void handleOnBackPressed();
}
