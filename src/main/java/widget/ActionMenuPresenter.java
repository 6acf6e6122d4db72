/*
 * Presents one menu in an action bar; other menus it is asked about go to its callback.
 */
package widget;

import menu.MenuBuilder;
import menu.MenuPresenterCallback;

public class ActionMenuPresenter {
	// The menu this presenter shows
	public final MenuBuilder menu;
	// Told about submenus and closes of other menus; may be null
	public final MenuPresenterCallback callback;

	public ActionMenuPresenter(MenuBuilder menu, MenuPresenterCallback callback) {
		this.menu = menu;
		this.callback = callback;
	}
}
