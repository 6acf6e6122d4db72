/*
 * Settles a dragged view to a target left position, a step per animation frame: each
 * continueSettling() halves the distance left (at least one pixel) and returns true while the view
 * has not arrived (DispatchRunnable kind 13 reposts itself while it does).
 */
package drag;

import android.view.View;

public class DragHelper {
	private View view;
	private int targetLeft;

	public void settleTo(View view, int targetLeft) {
		this.view = view;
		this.targetLeft = targetLeft;
	}

	public boolean continueSettling() {
		if (view == null) {
			return false;
		}
		int distance = targetLeft - view.getLeft();
		int step = distance / 2;
		if (step == 0) {
			step = distance;
		}
		view.offsetLeftAndRight(step);
		if (view.getLeft() == targetLeft) {
			view = null;
			return false;
		}
		return true;
	}
}
