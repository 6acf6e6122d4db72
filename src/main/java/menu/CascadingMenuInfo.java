/*
 * One level shown by a CascadingMenuPopup: the menu on that level.
 */
package menu;

public class CascadingMenuInfo {
	public final MenuBuilder menu;

	public CascadingMenuInfo(MenuBuilder menu) {
		this.menu = menu;
	}
}
