/*
 * List taps of the three secondary screens, chosen by mode. Mode 0 (device list): a connected
 * device (state 2) is disconnected through the bound MIDI driver, any other is connected. Mode 1
 * (open panel): a folder is entered; a file is returned as the "path" extra with RESULT_OK. Mode 2
 * (save panel): a folder is entered; files are only shown. Entries are read by position from the
 * screen's lists.
 */
package webview;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;

import java.io.File;

import app.webview.ActivityContext;
import app.webview.DeviceListItem;
import quattro.Activity.BLEDeviceListActivity;
import quattro.Activity.OpenPanelActivity;
import quattro.Activity.SavePanelActivity;

public final class ItemClickListener implements AdapterView.OnItemClickListener {
	public final int mode;
	public final Object activity;

	public ItemClickListener(int mode, Object activity) {
		this.mode = mode;
		this.activity = activity;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		if (mode == 0) {
			BLEDeviceListActivity list = (BLEDeviceListActivity) activity;
			DeviceListItem item = (DeviceListItem) list.devices.get(position);
			// Without a bound driver there is nothing to connect through.
			if (list.midiDriver == null)
				return;
			if (item.state == 2)
				list.midiDriver.disconnect(item.address);
			else
				list.midiDriver.connect(item.address);
		} else if (mode == 1) {
			OpenPanelActivity panel = (OpenPanelActivity) activity;
			File file = (File) panel.fileItems.get(position);
			if (file.isDirectory()) {
				panel.pathStack.add(file.getAbsolutePath() + "/");
				panel.refreshList();
			} else {
				Intent result = new Intent();
				result.putExtra(ActivityContext.EXTRA_PATH, file.getAbsolutePath());
				panel.setResult(Activity.RESULT_OK, result);
				panel.finish();
			}
		} else {
			SavePanelActivity panel = (SavePanelActivity) activity;
			File file = (File) panel.fileItems.get(position);
			if (file.isDirectory()) {
				panel.pathStack.add(file.getAbsolutePath() + "/");
				panel.refreshList();
			}
		}
	}
}
