/*
 * One page scan of a ScanRequest: the service UUIDs the page asked for, the callback the LE
 * scanner reports to, and the addresses already reported, so each device reaches the page once
 * per scan.
 */
package common;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.UUID;

import app.webview.DeviceScanCallback;
import bridge.ScanRequest;

public final class ScanSession {
	public final ScanRequest request;
	/**
	 * Filled from the page's list before each scan; empty means any device.
	 */
	public final ArrayList<UUID> serviceUuids = new ArrayList<>();
	public final DeviceScanCallback callback;
	public final HashSet<String> reported = new HashSet<>();

	public ScanSession(ScanRequest request) {
		this.request = request;
		this.callback = new DeviceScanCallback(this);
	}

	/**
	 * Forgets the devices reported, so a new scan reports them again.
	 */
	public void reset() {
		reported.clear();
	}

	/**
	 * Ends the page's scan: a running LE scan stops and the page gets a "stopped" event.
	 */
	public void stop() {
		request.stopScan();
		request.queueMessage(request.scheme() + "\fstopped");
	}
}
