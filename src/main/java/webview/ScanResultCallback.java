/*
 * Receives the device list's LE scan results (the scan's filter already keeps only devices that
 * advertise the BLE-MIDI service) and adds a row for each device not listed yet.
 */
package webview;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;

import java.util.List;

import app.webview.DeviceListItem;
import quattro.Activity.BLEDeviceListActivity;

public final class ScanResultCallback extends ScanCallback {
	public final BLEDeviceListActivity activity;

	public ScanResultCallback(BLEDeviceListActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onScanResult(int callbackType, ScanResult result) {
		BluetoothDevice device = result.getDevice();
		String address = device.getAddress();
		for (Object listed : activity.devices)
			if (((DeviceListItem) listed).address.equals(address))
				return;
		// The advertised name, else the one the system knows.
		ScanRecord record = result.getScanRecord();
		String name = record != null ? record.getDeviceName() : null;
		activity.deviceAdapter.add(new DeviceListItem(name != null ? name : device.getName(), address));
	}

	@Override
	public void onBatchScanResults(List<ScanResult> results) {
		for (ScanResult result : results)
			onScanResult(0, result);
	}

	/**
	 * A scan that could not start is shown as stopped.
	 */
	@Override
	public void onScanFailed(int errorCode) {
		activity.stopScanning();
	}
}
