/*
 * Lays out the items of the list view it is set on. `width` and `height` are the view's size from
 * its last layout pass; the padding is the view's (0 while it is set on none).
 */
package app.list;

import androidx.recyclerview.widget.RecyclerView;

public class ListLayout {
	public int width;
	public int height;
	// The view this layout is set on, or null
	public RecyclerView recyclerView;

	public int getPaddingTop() {
		return recyclerView != null ? recyclerView.getPaddingTop() : 0;
	}

	public int getPaddingBottom() {
		return recyclerView != null ? recyclerView.getPaddingBottom() : 0;
	}

	public int getPaddingLeft() {
		return recyclerView != null ? recyclerView.getPaddingLeft() : 0;
	}

	public int getPaddingRight() {
		return recyclerView != null ? recyclerView.getPaddingRight() : 0;
	}

	/** Asks the view for a new layout pass, so the items are laid out again. */
	public void requestLayout() {
		if (recyclerView != null) {
			recyclerView.requestLayout();
		}
	}
}
