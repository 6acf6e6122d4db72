/*
 * Updates the device list on the driver's GATT broadcasts (mode 0 is the device list): the row of
 * the device in the broadcast becomes state 2 when it connected and 0 when it disconnected or
 * failed to connect.
 */
package webview;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.webview.DeviceListItem;
import quattro.Activity.BLEDeviceListActivity;
import quattro.BLE.CoreMIDIBLEDriver;

public final class GattStateReceiver extends BroadcastReceiver {
	public final int mode;
	public final BLEDeviceListActivity activity;

	public GattStateReceiver(int mode, BLEDeviceListActivity activity) {
		this.mode = mode;
		this.activity = activity;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		int state = CoreMIDIBLEDriver.ACTION_GATT_CONNECTED.equals(intent.getAction()) ? 2 : 0;
		String address = intent.getStringExtra(CoreMIDIBLEDriver.EXTRA_ADDRESS);
		for (Object listed : activity.devices) {
			DeviceListItem item = (DeviceListItem) listed;
			if (item.address.equals(address))
				item.state = state;
		}
		activity.deviceAdapter.notifyDataSetChanged();
	}
}
