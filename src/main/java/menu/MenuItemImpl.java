/*
 * One item of a MenuBuilder. The MenuItem setters store their value and the getters return it;
 * resource ids are resolved through the menu's context. An item opens a submenu when `subMenu` is
 * set (MenuBuilder.addSubMenu). Types this app does not model (android.view.SubMenu, context menu
 * info) are returned as null.
 */
package menu;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.view.ActionProvider;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;

public class MenuItemImpl implements MenuItem {
	public final MenuBuilder menu;
	public final int id;
	// The submenu this item opens, or null
	public SubMenuBuilder subMenu;
	public int groupId;
	public int order;
	public CharSequence title;
	public CharSequence titleCondensed;
	public Drawable icon;
	public Intent intent;
	public char numericShortcut;
	public char alphabeticShortcut;
	public boolean checkable;
	public boolean checked;
	public boolean visible = true;
	public boolean enabled = true;
	public int showAsAction;
	public View actionView;
	public ActionProvider actionProvider;
	public boolean actionViewExpanded;
	public MenuItem.OnMenuItemClickListener clickListener;
	public MenuItem.OnActionExpandListener expandListener;

	public MenuItemImpl(MenuBuilder menu, int id, CharSequence title) {
		this.menu = menu;
		this.id = id;
		this.title = title;
	}

	/**
	 * Runs the item: its click listener first, then the root menu's callback. True when one of
	 * them took it.
	 */
	public boolean invoke() {
		if (clickListener != null && clickListener.onMenuItemClick(this)) {
			return true;
		}
		MenuBuilderCallback callback = menu.getRootMenu().callback;
		return callback != null && callback.onMenuItemSelected(menu, this);
	}

	@Override public int getItemId() { return id; }
	@Override public int getGroupId() { return groupId; }
	@Override public int getOrder() { return order; }

	@Override public MenuItem setTitle(CharSequence title) { this.title = title; return this; }
	@Override public MenuItem setTitle(int title) { return setTitle(menu.context.getText(title)); }
	@Override public CharSequence getTitle() { return title; }
	@Override public MenuItem setTitleCondensed(CharSequence title) { this.titleCondensed = title; return this; }
	// Falls back to the full title when no condensed one is set
	@Override public CharSequence getTitleCondensed() { return titleCondensed != null ? titleCondensed : title; }

	@Override public MenuItem setIcon(Drawable icon) { this.icon = icon; return this; }
	@Override public MenuItem setIcon(int iconRes) { return setIcon(menu.context.getDrawable(iconRes)); }
	@Override public Drawable getIcon() { return icon; }

	@Override public MenuItem setIntent(Intent intent) { this.intent = intent; return this; }
	@Override public Intent getIntent() { return intent; }

	@Override public MenuItem setShortcut(char numericChar, char alphaChar) {
		this.numericShortcut = numericChar;
		this.alphabeticShortcut = alphaChar;
		return this;
	}
	@Override public MenuItem setNumericShortcut(char numericChar) { this.numericShortcut = numericChar; return this; }
	@Override public char getNumericShortcut() { return numericShortcut; }
	@Override public MenuItem setAlphabeticShortcut(char alphaChar) { this.alphabeticShortcut = alphaChar; return this; }
	@Override public char getAlphabeticShortcut() { return alphabeticShortcut; }

	@Override public MenuItem setCheckable(boolean checkable) { this.checkable = checkable; return this; }
	@Override public boolean isCheckable() { return checkable; }
	@Override public MenuItem setChecked(boolean checked) { this.checked = checked; return this; }
	@Override public boolean isChecked() { return checked; }
	@Override public MenuItem setVisible(boolean visible) { this.visible = visible; return this; }
	@Override public boolean isVisible() { return visible; }
	@Override public MenuItem setEnabled(boolean enabled) { this.enabled = enabled; return this; }
	@Override public boolean isEnabled() { return enabled; }

	@Override public boolean hasSubMenu() { return subMenu != null; }
	// The submenu is a SubMenuBuilder in `subMenu`, not an android.view.SubMenu
	@Override public SubMenu getSubMenu() { return null; }

	@Override public MenuItem setOnMenuItemClickListener(MenuItem.OnMenuItemClickListener listener) {
		this.clickListener = listener;
		return this;
	}
	@Override public ContextMenu.ContextMenuInfo getMenuInfo() { return null; }

	@Override public void setShowAsAction(int actionEnum) { this.showAsAction = actionEnum; }
	@Override public MenuItem setShowAsActionFlags(int actionEnum) { this.showAsAction = actionEnum; return this; }

	@Override public MenuItem setActionView(View view) { this.actionView = view; return this; }
	@Override public MenuItem setActionView(int resId) {
		return setActionView(LayoutInflater.from(menu.context).inflate(resId, null));
	}
	@Override public View getActionView() { return actionView; }
	@Override public MenuItem setActionProvider(ActionProvider actionProvider) { this.actionProvider = actionProvider; return this; }
	@Override public ActionProvider getActionProvider() { return actionProvider; }

	/** Expands the action view when there is one and the expand listener (if any) agrees. */
	@Override public boolean expandActionView() {
		if (actionView == null || actionViewExpanded) {
			return false;
		}
		if (expandListener == null || expandListener.onMenuItemActionExpand(this)) {
			actionViewExpanded = true;
		}
		return actionViewExpanded;
	}
	/** Collapses an expanded action view when the expand listener (if any) agrees. */
	@Override public boolean collapseActionView() {
		if (!actionViewExpanded) {
			return false;
		}
		if (expandListener == null || expandListener.onMenuItemActionCollapse(this)) {
			actionViewExpanded = false;
		}
		return !actionViewExpanded;
	}
	@Override public boolean isActionViewExpanded() { return actionViewExpanded; }
	@Override public MenuItem setOnActionExpandListener(MenuItem.OnActionExpandListener listener) {
		this.expandListener = listener;
		return this;
	}
}
