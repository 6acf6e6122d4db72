/*
 * The page activity's Bluetooth MIDI state. It binds CoreMIDIBLEDriver (driver while bound, null
 * before and after), listens to adapter state changes (BluetoothStateReceiver mode 1) and to the
 * driver's GATT broadcasts (mode 0, which refreshes). refresh copies the driver's open connections
 * into connections by address, routes the driver's messages and failures to the "midi" module's
 * worker, points the module at an open connection (keeping the one it has while it stays open)
 * and tells the page "midi\fchanged". The controller is its own scanner: stopScan stops the
 * "bssBle" module's scan.
 */
package app.bridge;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import java.util.HashMap;

import app.webview.ActivityContext;
import broadcast.Broadcasts;
import bridge.ScanRequest;
import device.DeviceModule;
import midi.MidiConnection;
import quattro.BLE.CoreMIDIBLEDriver;
import webview.DeviceServiceConnection;

public final class BleMidiController {
	public final ActivityContext activity;
	/**
	 * The device's adapter; null without Bluetooth.
	 */
	public final BluetoothAdapter adapter;
	public final BleMidiController scanner = this;
	public CoreMIDIBLEDriver driver = null;
	/**
	 * The driver's open connections by address, as of the last refresh.
	 */
	public final HashMap<String, MidiConnection> connections = new HashMap<>();
	public final BluetoothStateReceiver stateReceiver = new BluetoothStateReceiver(this, 1);
	public final BluetoothStateReceiver gattReceiver = new BluetoothStateReceiver(this, 0);
	public final DeviceServiceConnection serviceConnection = new DeviceServiceConnection(1, this);

	public BleMidiController(ActivityContext activity) {
		this.activity = activity;
		adapter = ((BluetoothManager) activity.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
		activity.registerReceiver(stateReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
		IntentFilter gatt = new IntentFilter();
		gatt.addAction(CoreMIDIBLEDriver.ACTION_GATT_CONNECTED);
		gatt.addAction(CoreMIDIBLEDriver.ACTION_GATT_DISCONNECTED);
		gatt.addAction(CoreMIDIBLEDriver.ACTION_GATT_CONNECT_FAILED);
		Broadcasts.getInstance(activity).registerReceiver(gattReceiver, gatt);
		activity.bindService(new Intent(activity, CoreMIDIBLEDriver.class), serviceConnection, Context.BIND_AUTO_CREATE);
	}

	/**
	 * Stops the page's BLE scan, if the activity has its "bssBle" module.
	 */
	public void stopScan() {
		BridgeModule module = activity.findPlugin("bssBle");
		if (module instanceof ScanRequest)
			((ScanRequest) module).stopScan();
	}

	public void refresh() {
		connections.clear();
		if (driver != null)
			for (MidiConnection connection : driver.getConnections())
				connections.put(connection.device.getAddress(), connection);
		BridgeModule module = activity.findPlugin("midi");
		if (module instanceof DeviceModule) {
			DeviceModule midi = (DeviceModule) module;
			if (driver != null) {
				driver.eventListener = midi.worker;
				driver.connectListener = midi.worker;
			}
			if (midi.connection == null || !connections.containsValue(midi.connection))
				midi.connection = connections.isEmpty() ? null : connections.values().iterator().next();
			midi.worker.notifyMidiChanged();
		}
	}

	/**
	 * Undoes the constructor's registrations and binding; the activity calls it when destroyed.
	 */
	public void release() {
		activity.unregisterReceiver(stateReceiver);
		Broadcasts.getInstance(activity).unregisterReceiver(gattReceiver);
		activity.unbindService(serviceConnection);
		if (driver != null) {
			driver.eventListener = null;
			driver.connectListener = null;
		}
		driver = null;
	}
}
