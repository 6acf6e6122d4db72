/*
 * The binding to CoreMIDIBLEDriver, for the target chosen by mode. Mode 0: the device list, whose
 * midiDriver is the bound driver while the binding lasts. Mode 1: a BleMidiController, whose
 * driver is set the same way and which refreshes on each change.
 */
package webview;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import app.bridge.BleMidiController;
import quattro.Activity.BLEDeviceListActivity;
import quattro.BLE.CoreMIDIBLEDriver;

public final class DeviceServiceConnection implements ServiceConnection {
	public final int mode;
	public final Object target;

	public DeviceServiceConnection(int mode, Object target) {
		this.mode = mode;
		this.target = target;
	}

	@Override
	public void onServiceConnected(ComponentName name, IBinder binder) {
		// Only the driver's own binder gives a driver.
		CoreMIDIBLEDriver driver = binder instanceof CoreMIDIBLEDriver.LocalBinder
				? ((CoreMIDIBLEDriver.LocalBinder) binder).getDriver() : null;
		set(driver);
	}

	@Override
	public void onServiceDisconnected(ComponentName name) {
		set(null);
	}

	private void set(CoreMIDIBLEDriver driver) {
		if (mode == 0)
			((BLEDeviceListActivity) target).midiDriver = driver;
		else {
			BleMidiController controller = (BleMidiController) target;
			controller.driver = driver;
			controller.refresh();
		}
	}
}
