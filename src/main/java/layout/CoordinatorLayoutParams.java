/*
 * Layout parameters of a CoordinatorLayout child: margins plus the behaviour object that reacts
 * for the child (null when it has none).
 */
package layout;

import android.view.ViewGroup;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

public class CoordinatorLayoutParams extends ViewGroup.MarginLayoutParams {
	public CoordinatorLayout.Behavior behavior;

	public CoordinatorLayoutParams(int width, int height) {
		super(width, height);
	}

	public CoordinatorLayoutParams(ViewGroup.LayoutParams source) {
		super(source);
	}
}
