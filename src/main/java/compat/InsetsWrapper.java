/*
 * Window insets as a view sees them; impl answers getInsets(type mask) with the types of
 * WindowInsets.Type.
 */
package compat;

import android.view.View;
import android.view.WindowInsets;

public final class InsetsWrapper {
	public final WindowInsets impl;

	public InsetsWrapper(WindowInsets impl) {
		this.impl = impl;
	}

	public static InsetsWrapper wrap(View view, WindowInsets insets) {
		return new InsetsWrapper(insets);
	}
}
