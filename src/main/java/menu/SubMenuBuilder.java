/*
 * A menu opened from an item of another menu; its root is the root of that parent menu.
 */
package menu;

public class SubMenuBuilder extends MenuBuilder {
	public final MenuBuilder parentMenu;
	// The item of parentMenu that opens this submenu
	public final MenuItemImpl item;

	public SubMenuBuilder(MenuBuilder parentMenu, MenuItemImpl item) {
		super(parentMenu.context);
		this.parentMenu = parentMenu;
		this.item = item;
	}

	@Override
	public MenuBuilder getRootMenu() {
		return parentMenu.getRootMenu();
	}
}
