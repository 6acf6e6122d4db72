/*
 * Receives the LE scan results of a page scan and sends each device once per scan to the page as
 * "<scheme>\ffound\f{name, address, rssi}". When the page named service UUIDs, only devices
 * advertising one of them are sent. The name is the advertised one ("" when there is none), so
 * no connect permission is needed. A scan that fails ends with "<scheme>\ffailed\f<error code>".
 */
package app.webview;

import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.os.ParcelUuid;

import java.util.List;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

import bridge.ScanRequest;
import common.ScanSession;

public final class DeviceScanCallback extends ScanCallback {
	public final ScanSession session;

	public DeviceScanCallback(ScanSession session) {
		this.session = session;
	}

	@Override
	public void onScanResult(int callbackType, ScanResult result) {
		String address = result.getDevice().getAddress();
		ScanRecord record = result.getScanRecord();
		if (session.reported.contains(address) || !advertisesWanted(record))
			return;
		session.reported.add(address);
		String name = record != null ? record.getDeviceName() : null;
		JSONObject device = new JSONObject();
		try {
			device.put("name", name != null ? name : "");
			device.put("address", address);
			device.put("rssi", result.getRssi());
		} catch (JSONException e) {
			// put only throws for non-finite numbers
		}
		ScanRequest request = session.request;
		request.queueMessage(request.scheme() + "\ffound\f" + device);
	}

	@Override
	public void onBatchScanResults(List<ScanResult> results) {
		for (ScanResult result : results)
			onScanResult(0, result);
	}

	@Override
	public void onScanFailed(int errorCode) {
		ScanRequest request = session.request;
		request.scanState = 0;
		request.queueMessage(request.scheme() + "\ffailed\f" + errorCode);
	}

	// True when no UUIDs were asked for or the record advertises one of them.
	private boolean advertisesWanted(ScanRecord record) {
		if (session.serviceUuids.isEmpty())
			return true;
		List<ParcelUuid> advertised = record != null ? record.getServiceUuids() : null;
		if (advertised != null)
			for (ParcelUuid uuid : advertised)
				if (session.serviceUuids.contains(uuid.getUuid()))
					return true;
		return false;
	}
}
