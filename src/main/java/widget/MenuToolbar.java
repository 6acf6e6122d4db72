/*
 * The toolbar side of a ToolbarMenuCallback: its menu providers and the callback its panel
 * changes go to.
 */
package widget;

import menu.MenuBuilderCallback;

public class MenuToolbar {
	public final MenuHostHelper menuHostHelper = new MenuHostHelper();
	// Told when the toolbar's menu panel changes; may be null
	public MenuBuilderCallback menuCallback;
}
