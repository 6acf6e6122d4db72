/*
 * Told by a menu about what happens in it: a mode change and the selection of one of its items.
 */
package menu;

import android.view.MenuItem;

public interface MenuBuilderCallback {
	/** The menu's mode changed and it should be shown again for `menu`. */
	void onMenuModeChange(MenuBuilder menu);

	/** True when the callback took the selected `item` of `menu`, so nothing else has to run it. */
	boolean onMenuItemSelected(MenuBuilder menu, MenuItem item);
}
