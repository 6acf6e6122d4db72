/*
 * Runs one of two jobs chosen by mode and reuses the four Object fields with different types in
 * each. Mode 0 opens SavePanelActivity as a save panel with request code 2, and any other mode
 * works on menu objects.
 */
package app.webview;

import android.content.Intent;

import app.bridge.Worker;
import quattro.Activity.SavePanelActivity;

/** Runnable objects for the file save Dialog and for opening a submenu. */
public final class SaveDialogTask implements Runnable {
  public final int mode;
  public final Object host, fileName, extension, initialDir;
  public SaveDialogTask (Object host, Object fileName, Object extension, Object initialDir, int mode)
  { this.mode = mode; this.host = host; this.fileName = fileName; this.extension = extension; this.initialDir = initialDir; }
  @Override public final void run () {
    if (mode == 0)
    { ActivityContext context = (ActivityContext)host;
      Intent intent = new Intent(context, SavePanelActivity.class);
      intent.putExtra("chooseFolder", false);
      intent.putExtra("filename", (String)fileName);
      intent.putExtra("extension", (String)extension);
      intent.putExtra("initDir", (String)initialDir);
      context.startActivityForResult(intent, 2); }
    else
    { menu.CascadingMenuPopup popup = (menu.CascadingMenuPopup)((Worker)host).target;
      menu.MenuItemImpl menuItem = (menu.MenuItemImpl)extension;
      menu.CascadingMenuInfo nextInfo = (menu.CascadingMenuInfo)fileName;
      if (nextInfo != null)
      { popup.closeImmediately = true;
        nextInfo.menu.close(false);
        popup.closeImmediately = false; }
      // A null next menu skips only the step above; performItemAction still runs for an enabled
      // item with a submenu.
      if (menuItem.isEnabled() && menuItem.hasSubMenu())
      { ((menu.MenuBuilder)initialDir).performItemAction(menuItem, null, menu.MenuBuilder.FLAG_KEEP_OPEN_ON_SUBMENU); } }
  }
}
