/*
 * The toolbar side of a ToolbarMenuCallback: its menu providers and the callback its mode
 * changes go to.
 */
package widget;

import menu.MenuBuilderCallback;

public class MenuToolbar {
	public final MenuHostHelper menuHostHelper = new MenuHostHelper();
	// Told when the toolbar's menu mode changes; may be null
	public MenuBuilderCallback menuCallback;
}
