/*
 * A bridge module that runs a Bluetooth LE scan for the page. It holds the adapter, the session
 * whose callback receives the results, and scanState, 1 while a scan it started runs. The scan
 * itself is started by DispatchRunnable kind 16 with this request as its second operand.
 */
package bridge;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.content.Context;

import app.bridge.BridgeHost;
import app.bridge.BridgeModule;
import app.webview.ActivityContext;
import common.ScanSession;

public abstract class ScanRequest extends BridgeModule {
	/**
	 * The device's adapter; null without Bluetooth.
	 */
	public final BluetoothAdapter adapter;
	public final ScanSession session;
	public int scanState = 0;

	public ScanRequest(BridgeHost host) {
		super(host);
		adapter = ((BluetoothManager) ((ActivityContext) host).getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
		session = new ScanSession(this);
	}

	/**
	 * Stops the scan when one runs; scanState is 0 after.
	 */
	public void stopScan() {
		if (scanState == 1) {
			BluetoothLeScanner scanner = adapter.getBluetoothLeScanner();
			if (scanner != null)
				scanner.stopScan(session.callback);
		}
		scanState = 0;
	}
}
