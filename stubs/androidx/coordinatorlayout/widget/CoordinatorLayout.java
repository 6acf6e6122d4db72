/*
 * Stand-in for AndroidX CoordinatorLayout: only the members this app uses. A ViewGroup that keeps
 * the last window insets applied to it and whether it draws a status bar background; it lays each
 * child over its padded area, inset by the child's margins, and gives its children
 * CoordinatorLayoutParams. A child's Behavior is handed the window insets and returns what is
 * left of them.
 */
package androidx.coordinatorlayout.widget;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import layout.CoordinatorLayoutParams;
import view.WindowInsetsCompat;

public class CoordinatorLayout extends ViewGroup {
	public WindowInsetsCompat mLastInsets;
	public boolean mDrawStatusBarBackground;

	public CoordinatorLayout(Context context) {
		super(context);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			CoordinatorLayoutParams lp = (CoordinatorLayoutParams) child.getLayoutParams();
			child.layout(getPaddingLeft() + lp.leftMargin, getPaddingTop() + lp.topMargin,
					r - l - getPaddingRight() - lp.rightMargin, b - t - getPaddingBottom() - lp.bottomMargin);
		}
	}

	@Override
	protected LayoutParams generateDefaultLayoutParams() {
		return new CoordinatorLayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
	}

	@Override
	protected LayoutParams generateLayoutParams(LayoutParams p) {
		return new CoordinatorLayoutParams(p);
	}

	@Override
	protected boolean checkLayoutParams(LayoutParams p) {
		return p instanceof CoordinatorLayoutParams;
	}

	public static class Behavior {
		public WindowInsetsCompat onApplyWindowInsets(CoordinatorLayout parent, View child, WindowInsetsCompat insets) {
			return insets;
		}
	}
}
