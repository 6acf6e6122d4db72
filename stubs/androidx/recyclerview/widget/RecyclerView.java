/*
 * Stand-in for AndroidX RecyclerView: only the members this app uses. A ViewGroup with a layout
 * manager (an app.list.ListLayout); each layout pass gives the manager the view's size.
 */
package androidx.recyclerview.widget;

import android.content.Context;
import android.view.ViewGroup;

import app.list.ListLayout;

public class RecyclerView extends ViewGroup {
	private ListLayout layoutManager;

	public RecyclerView(Context context) {
		super(context);
	}

	public ListLayout getLayoutManager() {
		return layoutManager;
	}

	public void setLayoutManager(ListLayout layout) {
		if (layoutManager != null) {
			layoutManager.recyclerView = null;
		}
		layoutManager = layout;
		if (layout != null) {
			layout.recyclerView = this;
		}
		requestLayout();
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		if (layoutManager != null) {
			layoutManager.width = r - l;
			layoutManager.height = b - t;
		}
	}
}
