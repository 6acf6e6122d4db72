/*
 * Told when the pointer enters or leaves an item of a shown menu.
 */
package widget;

import android.view.MenuItem;

import menu.MenuBuilder;
import menu.MenuItemImpl;

public interface MenuItemHoverListener {
	/** The pointer entered `item` of `menu`: schedule selecting it (opening its submenu). */
	void scheduleSelect(MenuBuilder menu, MenuItemImpl item);

	/** The pointer left `item` of `menu`: drop what is still scheduled for `menu`. */
	void cancelPending(MenuBuilder menu, MenuItem item);
}
