/*
 * Told by a menu when one of its submenus should open and when it closes.
 */
package menu;

public interface MenuPresenterCallback {
	/** Asks to show `subMenu`; true when it was opened. */
	boolean onOpenSubMenu(MenuBuilder subMenu);

	/** `menu` closed; `closeAll` is true when every level of the menu closes with it. */
	void onCloseMenu(MenuBuilder menu, boolean closeAll);
}
