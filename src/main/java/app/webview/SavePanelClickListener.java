/*
 * Handles the save panel's buttons, chosen by mode. Mode 0 (up) sends the panel a Back key, which
 * leaves one folder. Mode 1 (cancel) returns RESULT_CANCELED and closes. Mode 2 (confirm) returns
 * the chosen path as the "path" extra with RESULT_OK: the current folder in folder-choosing mode,
 * otherwise the current folder plus the file name. Mode 3 (new folder) creates "New Folder" in the
 * current folder, numbered when the name is taken ("New Folder 2", ...), and lists it.
 */
package app.webview;

import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;

import java.io.File;

import quattro.Activity.SavePanelActivity;

public final class SavePanelClickListener implements View.OnClickListener {
	public final SavePanelActivity activity;
	public final int mode;

	public SavePanelClickListener(SavePanelActivity activity, int mode) {
		this.activity = activity;
		this.mode = mode;
	}

	@Override
	public void onClick(View view) {
		SavePanelActivity panel = activity;
		// The top of the stack is the folder on screen, with a trailing slash.
		String folder = (String) panel.pathStack.get(panel.pathStack.size() - 1);
		if (mode == 0)
			panel.onKeyDown(KeyEvent.KEYCODE_BACK, null);
		else if (mode == 1) {
			panel.setResult(Activity.RESULT_CANCELED, new Intent());
			panel.finish();
		} else if (mode == 2) {
			String path = panel.chooseFolderMode ? folder.substring(0, folder.length() - 1) : folder + panel.fileName;
			Intent result = new Intent();
			result.putExtra(ActivityContext.EXTRA_PATH, path);
			panel.setResult(Activity.RESULT_OK, result);
			panel.finish();
		} else {
			File dir = new File(folder, "New Folder");
			for (int n = 2; dir.exists(); n++)
				dir = new File(folder, "New Folder " + n);
			dir.mkdir();
			panel.refreshList();
		}
	}
}
