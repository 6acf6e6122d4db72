/*
 * The "bssBle" module: Bluetooth LE scans for the page. scan(uuidJson) keeps the page's JSON list
 * of service UUIDs and starts a scan: DispatchRunnable kind 16 checks the permissions (code 257)
 * and the adapter (enable request, code 256), then scans with the session's callback, which sends
 * each device found as a "bssBle" "found" event. BossAppMainActivity restarts the scan when the
 * permissions are granted or Bluetooth is turned on; a refusal stops the active session (the
 * page's, whose stop sends "stopped") and resets the module.
 */
package bluetooth;

import android.webkit.JavascriptInterface;

import app.bridge.BridgeHost;
import app.webview.ActivityContext;
import app.work.DispatchRunnable;
import bridge.ScanRequest;
import common.ScanSession;

public final class BleModule extends ScanRequest {
	/**
	 * The page's last UUID list, parsed by each start.
	 */
	public String uuidJson = "[]";
	/**
	 * The session of the scan the page asked for; null until scan is called and again after
	 * reset.
	 */
	public ScanSession activeSession = null;

	public BleModule(BridgeHost host) {
		super(host);
	}

	/**
	 * Scans for devices advertising any of the services in the JSON array ("[]" for any device);
	 * a list that does not parse starts nothing.
	 */
	@JavascriptInterface
	public void scan(String uuidJson) {
		this.uuidJson = uuidJson;
		activeSession = session;
		startScan();
	}

	/**
	 * Stops a running scan and posts a new start on the main thread.
	 */
	public void startScan() {
		stopScan();
		ActivityContext.mainHandler.post(new DispatchRunnable(uuidJson, 16, this));
	}

	public void reset() {
		session.reset();
		activeSession = null;
	}

	@Override
	public String scheme() {
		return "bssBle";
	}

	@Override
	public void release() {
		stopScan();
		reset();
	}
}
