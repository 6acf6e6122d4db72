/*
 * Static helpers: close a cursor or other resource, and finish a fragment transition by giving
 * the fragment's view its final state.
 */
package api;

import android.view.View;
import android.view.ViewGroup;

public final class Closer {
	// The final state that removes the view from its parent; other states are View visibilities.
	public static final int REMOVED = -1;

	private Closer() {
	}

	public static void close(AutoCloseable closeable) throws Exception {
		closeable.close();
	}

	/**
	 * Applies finalState to view: REMOVED takes it out of its parent, View.VISIBLE, INVISIBLE or GONE
	 * becomes its visibility. A null view (a fragment without one) is left alone.
	 */
	public static void finishTransition(View view, int finalState) {
		if (view == null) {
			return;
		}
		if (finalState == REMOVED) {
			if (view.getParent() instanceof ViewGroup) {
				((ViewGroup) view.getParent()).removeView(view);
			}
		} else {
			view.setVisibility(finalState);
		}
	}
}
