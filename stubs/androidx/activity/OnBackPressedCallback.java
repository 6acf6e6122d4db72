/*
 * Stand-in for AndroidX OnBackPressedCallback: only the members this app calls. A back press
 * reaches handleOnBackPressed while enabled is true.
 */
package androidx.activity;

public abstract class OnBackPressedCallback {
	public boolean enabled;

	public OnBackPressedCallback(boolean enabled) {
		this.enabled = enabled;
	}

	public abstract void handleOnBackPressed();
}
