/*
 * Marks the object an ActionMenuView reports item clicks to; this app only reads it back as the
 * ToolbarMenuCallback that implements it.
 */
package widget;

public interface OnMenuItemClickListener {
}
