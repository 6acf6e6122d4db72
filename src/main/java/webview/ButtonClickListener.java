/*
 * The device list's buttons, by mode. Mode 0 (back) closes the list. Mode 1 (scan) stops a
 * running scan, or starts one once the Bluetooth permissions are granted (scan and connect from
 * Android 12, fine location before), asking for them with request code 2 first.
 */
package webview;

import android.content.pm.PackageManager;
import android.os.Build;
import android.view.View;

import quattro.Activity.BLEDeviceListActivity;

public final class ButtonClickListener implements View.OnClickListener {
	public final BLEDeviceListActivity activity;
	public final int mode;

	public ButtonClickListener(BLEDeviceListActivity activity, int mode) {
		this.activity = activity;
		this.mode = mode;
	}

	@Override
	public void onClick(View view) {
		if (mode == 0) {
			activity.finish();
			return;
		}
		if (activity.scanState == 1) {
			activity.stopScanning();
			return;
		}
		String[] permissions = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
				? new String[] { "android.permission.BLUETOOTH_SCAN", "android.permission.BLUETOOTH_CONNECT" }
				: new String[] { "android.permission.ACCESS_FINE_LOCATION" };
		for (String permission : permissions) {
			if (activity.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
				activity.requestPermissions(permissions, 2);
				return;
			}
		}
		activity.startScan();
	}
}
