/*
 * Told by a menu about what happens in it: a panel (mode) change and the selection of one of its
 * items.
 */
package menu;

import android.view.MenuItem;

public interface MenuBuilderCallback {
	/** The menu's panel changed and should be shown again for `menu`. */
	void dispatchPanel(MenuBuilder menu);

	/** True when the callback took the selected `item` of `menu`, so nothing else has to run it. */
	boolean hasActiveFragments(MenuBuilder menu, MenuItem item);
}
