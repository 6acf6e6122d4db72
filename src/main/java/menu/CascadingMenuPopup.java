/*
 * Shows a menu and its open submenus side by side, one level each in showingMenus (the root
 * first). It is the presenter callback of every menu it shows: opening a submenu adds a level,
 * closing a menu removes its level and every level after it, and closing all removes every level.
 * Hover steps are posted to subMenuHoverHandler (see Worker.scheduleSelect).
 */
package menu;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;

public class CascadingMenuPopup implements MenuPresenterCallback {
	public final Handler subMenuHoverHandler = new Handler(Looper.getMainLooper());
	public final ArrayList<CascadingMenuInfo> showingMenus = new ArrayList<>();
	/**
	 * Set by the hover step while it closes the level after the hovered one, so that level goes at
	 * once instead of animating out; this popup draws no animation, so it only marks that close.
	 */
	public boolean closeImmediately;

	/** Adds `menu` as the next level and becomes its presenter callback. */
	public void show(MenuBuilder menu) {
		menu.presenterCallback = this;
		showingMenus.add(new CascadingMenuInfo(menu));
	}

	@Override
	public boolean onOpenSubMenu(MenuBuilder subMenu) {
		show(subMenu);
		return true;
	}

	@Override
	public void onCloseMenu(MenuBuilder menu, boolean closeAll) {
		if (closeAll) {
			showingMenus.clear();
			return;
		}
		for (int i = 0; i < showingMenus.size(); i++) {
			if (showingMenus.get(i).menu == menu) {
				// The levels after it were opened from it, so they close with it
				showingMenus.subList(i, showingMenus.size()).clear();
				return;
			}
		}
	}
}
