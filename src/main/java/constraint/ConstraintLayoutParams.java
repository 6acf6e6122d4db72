/*
 * ConstraintLayout params with the two constraints the second web view uses: its top and start
 * edges tied to a view id (PARENT_ID for the parent); -1 means unset.
 */
package constraint;

import androidx.constraintlayout.widget.ConstraintLayout;

public final class ConstraintLayoutParams extends ConstraintLayout.LayoutParams {
	public int topToTop = -1;
	public int startToStart = -1;

	public ConstraintLayoutParams(int width, int height) {
		super(width, height);
	}
}
