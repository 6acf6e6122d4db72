/*
 * Per-view helper state, held weakly by view (DispatchRunnable kind 13 reads the map, which loads
 * this class).
 */
package views;

import java.util.WeakHashMap;

public final class ViewHelper {
	public static final WeakHashMap viewMap = new WeakHashMap();

	private ViewHelper() {
	}
}
