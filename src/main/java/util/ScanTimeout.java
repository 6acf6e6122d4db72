/*
 * A delayed step on the device list, chosen by kind. Kind 11 is the scan timeout: it stops the
 * scan.
 */
package util;

import quattro.Activity.BLEDeviceListActivity;

public final class ScanTimeout implements Runnable {
	public final int kind;
	public final Object target;

	public ScanTimeout(int kind, Object target) {
		this.kind = kind;
		this.target = target;
	}

	@Override
	public void run() {
		if (kind == 11)
			((BLEDeviceListActivity) target).stopScanning();
	}
}
