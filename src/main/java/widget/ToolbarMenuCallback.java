/*
 * The menu callback an ActionMenuView holds for its toolbar: mode changes go on to the toolbar's
 * menu callback, and item clicks are answered from the toolbar's menu providers (see
 * Worker.onMenuItemSelected).
 */
package widget;

import menu.MenuBuilder;

public class ToolbarMenuCallback implements OnMenuItemClickListener {
	public final MenuToolbar toolbar;

	public ToolbarMenuCallback(MenuToolbar toolbar) {
		this.toolbar = toolbar;
	}

	/** Forwards to the toolbar's menu callback, and does nothing when none is set. */
	public void onMenuModeChange(MenuBuilder menu) {
		if (toolbar.menuCallback != null) {
			toolbar.menuCallback.onMenuModeChange(menu);
		}
	}
}
