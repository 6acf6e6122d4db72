/*
 * Passes Bluetooth broadcasts on to a BleMidiController. Mode 0 refreshes the controller on any
 * broadcast. Any other mode reacts only to adapter state changes, and only when the broadcast says
 * the adapter is turning off: it stops scanning, closes every driver connection, empties the
 * controller's connection map and then refreshes.
 */
package app.bridge;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import midi.MidiConnection;
import quattro.BLE.CoreMIDIBLEDriver;

public final class BluetoothStateReceiver extends BroadcastReceiver {
	public final int mode;
	public final BleMidiController controller;

	public BluetoothStateReceiver(BleMidiController controller, int mode) {
		this.mode = mode;
		this.controller = controller;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		switch (mode) {
		case 0:
			controller.refresh();
			break;
		default:
			if (intent.getAction().equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
				// The broadcast's own state, since the adapter may already be off by now.
				if (intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1) == BluetoothAdapter.STATE_TURNING_OFF) {
					controller.scanner.stopScan();

					final CoreMIDIBLEDriver driver = controller.driver;
					// The driver can be absent, and then only the controller's own map is cleared.
					if (driver != null) {
						for (final MidiConnection connection : driver.connections.values()) {
							connection.close();
						}
					}
					controller.connections.clear();
					controller.refresh();
				}
			}
		}
	}
}
