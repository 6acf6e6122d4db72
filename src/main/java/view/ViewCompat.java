/*
 * Compat data kept per view, keyed weakly so an entry goes with its view (this app stores none).
 * Worker reads the map only so that this class is initialised before it handles insets.
 */
package view;

import android.view.View;

import java.util.WeakHashMap;

public class ViewCompat {
	public static final WeakHashMap<View, Object> viewMap = new WeakHashMap<>();
}
