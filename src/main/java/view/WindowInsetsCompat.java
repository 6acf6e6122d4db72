/*
 * Window insets as this app passes them around: wraps a platform WindowInsets in `impl`. Two are
 * equal when they hold equal insets.
 */
package view;

import android.view.WindowInsets;

public class WindowInsetsCompat {
	public final WindowInsetsImpl impl;

	public WindowInsetsCompat(WindowInsets insets) {
		this.impl = new WindowInsetsImpl(insets);
	}

	/** The top system window inset in pixels (the status bar height when it is shown). */
	public int getSystemWindowInsetTop() {
		return impl.insets.getSystemWindowInsetTop();
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof WindowInsetsCompat && impl.equals(((WindowInsetsCompat) o).impl);
	}

	@Override
	public int hashCode() {
		return impl.hashCode();
	}
}
