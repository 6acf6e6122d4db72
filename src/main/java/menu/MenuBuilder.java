/*
 * A menu: an ordered list of items. Closing it and opening its submenus go through its
 * presenterCallback (the popup that shows it); item selection is answered by the root menu's
 * callback when an item has no click listener of its own.
 */
package menu;

import android.content.Context;
import android.view.Menu;
import android.view.MenuItem;

import java.util.ArrayList;

public class MenuBuilder {
	/** performItemAction flag: this menu stays open when the item's submenu opens. */
	public static final int FLAG_KEEP_OPEN_ON_SUBMENU = 4;

	// Resolves resource ids given to the items (titles, icons, action views)
	public final Context context;
	public final ArrayList<MenuItemImpl> items = new ArrayList<>();
	// Answers item selection for this menu and, through getRootMenu(), for its submenus
	public MenuBuilderCallback callback;
	// The popup showing this menu: told when it closes and asked to open its submenus
	public MenuPresenterCallback presenterCallback;

	public MenuBuilder(Context context) {
		this.context = context;
	}

	/** Appends an item with the given id and title and returns it. */
	public MenuItemImpl add(int id, CharSequence title) {
		MenuItemImpl item = new MenuItemImpl(this, id, title);
		items.add(item);
		return item;
	}

	/** Appends an item that opens a new submenu, and returns that submenu. */
	public SubMenuBuilder addSubMenu(int id, CharSequence title) {
		MenuItemImpl item = add(id, title);
		SubMenuBuilder subMenu = new SubMenuBuilder(this, item);
		item.subMenu = subMenu;
		return subMenu;
	}

	/** The top menu of a submenu chain; a menu that is no submenu is its own root. */
	public MenuBuilder getRootMenu() {
		return this;
	}

	/** Closes this menu by telling its presenter callback; nothing happens when none is set. */
	public void close(boolean closeAll) {
		if (presenterCallback != null) {
			presenterCallback.onCloseMenu(this, closeAll);
		}
	}

	/**
	 * Runs `item` (a MenuItemImpl of this menu); a disabled or null item does nothing and gives
	 * false. An item with a submenu has it opened by `presenter`, or by this menu's presenter
	 * callback when `presenter` is null: without FLAG_KEEP_OPEN_ON_SUBMENU this menu closes first,
	 * and when nothing handled the item the whole menu closes. Any other item closes the whole menu
	 * after running unless `flags` holds Menu.FLAG_PERFORM_NO_CLOSE. Returns true when the item was
	 * handled or its submenu opened.
	 */
	public boolean performItemAction(MenuItem item, MenuPresenterCallback presenter, int flags) {
		MenuItemImpl itemImpl = (MenuItemImpl) item;
		if (itemImpl == null || !itemImpl.isEnabled()) {
			return false;
		}
		boolean handled = itemImpl.invoke();
		if (itemImpl.hasSubMenu()) {
			if ((flags & FLAG_KEEP_OPEN_ON_SUBMENU) == 0) {
				close(false);
			}
			MenuPresenterCallback opener = presenter != null ? presenter : presenterCallback;
			if (opener != null && opener.onOpenSubMenu(itemImpl.subMenu)) {
				handled = true;
			}
			if (!handled) {
				close(true);
			}
		} else if ((flags & Menu.FLAG_PERFORM_NO_CLOSE) == 0) {
			close(true);
		}
		return handled;
	}
}
