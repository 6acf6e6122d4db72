/*
 * The bound service that holds the app's Bluetooth LE MIDI connections. connect opens a GATT
 * connection to a device by address, disconnect closes it; each connection is a MidiConnection,
 * kept in connections under the device address from the connect call until it closes or fails.
 * When one opens, closes or fails to connect, the driver broadcasts ACTION_GATT_CONNECTED,
 * ACTION_GATT_DISCONNECTED or ACTION_GATT_CONNECT_FAILED with the address through Broadcasts, and
 * tells the connect listener about failures. Incoming messages of every connection go to the
 * event listener. Clients bind it and take the driver from the LocalBinder.
 */
package quattro.BLE;

import android.app.Service;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothManager;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import broadcast.Broadcasts;
import midi.MidiConnectListener;
import midi.MidiConnection;
import midi.MidiEventListener;

public final class CoreMIDIBLEDriver extends Service {
	/**
	 * The BLE-MIDI service and its MIDI I/O characteristic.
	 */
	public static final UUID MIDI_SERVICE_UUID = UUID.fromString("03B80E5A-EDE8-4B33-A751-6CE34EC4C700");
	public static final UUID MIDI_CHARACTERISTIC_UUID = UUID.fromString("7772E5DB-3868-4112-A1A9-F2669D106BF3");
	/**
	 * The client characteristic configuration descriptor, written to turn notifications on.
	 */
	public static final UUID CLIENT_CONFIG_UUID = UUID.fromString("00002902-0000-1000-8000-00805F9B34FB");

	public static final String ACTION_GATT_CONNECTED = "quattro.CoreMIDIBLEDriver.ACTION_GATT_CONNECTED";
	public static final String ACTION_GATT_DISCONNECTED = "quattro.CoreMIDIBLEDriver.ACTION_GATT_DISCONNECTED";
	public static final String ACTION_GATT_CONNECT_FAILED = "quattro.CoreMIDIBLEDriver.ACTION_GATT_CONNECT_FAILED";
	/**
	 * String extra of the three broadcasts: the device address.
	 */
	public static final String EXTRA_ADDRESS = "quattro.CoreMIDIBLEDriver.EXTRA_ADDRESS";

	/**
	 * Every connection by device address, open or still being set up. GATT callbacks change it
	 * from the Bluetooth threads, and closing a connection removes it while callers iterate it.
	 */
	public final Map<String, MidiConnection> connections = new ConcurrentHashMap<>();
	/**
	 * Gets the messages of every connection; null drops them.
	 */
	public MidiEventListener eventListener = null;
	/**
	 * Hears about failed connects and lost connections; may be null.
	 */
	public MidiConnectListener connectListener = null;

	private final LocalBinder binder = new LocalBinder();

	/**
	 * The binder a client gets from bindService; it gives the running driver.
	 */
	public final class LocalBinder extends Binder {
		public CoreMIDIBLEDriver getDriver() {
			return CoreMIDIBLEDriver.this;
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	@Override
	public void onDestroy() {
		for (MidiConnection connection : connections.values())
			connection.close();
		super.onDestroy();
	}

	/**
	 * A copy of the open connections.
	 */
	public HashSet<MidiConnection> getConnections() {
		HashSet<MidiConnection> open = new HashSet<>();
		for (MidiConnection connection : connections.values())
			if (connection.open)
				open.add(connection);
		return open;
	}

	/**
	 * Starts a GATT connection to the device; nothing happens when the driver already has one to
	 * that address.
	 */
	public void connect(String address) {
		if (connections.containsKey(address))
			return;
		BluetoothDevice device = ((BluetoothManager) getSystemService(BLUETOOTH_SERVICE)).getAdapter().getRemoteDevice(address);
		MidiConnection connection = new MidiConnection(this, device);
		connections.put(address, connection);
		connection.gatt = device.connectGatt(this, false, connection, BluetoothDevice.TRANSPORT_LE);
	}

	/**
	 * Closes the connection to the device, if there is one.
	 */
	public void disconnect(String address) {
		MidiConnection connection = connections.get(address);
		if (connection != null)
			connection.close();
	}

	/**
	 * Called by the connection once its MIDI characteristic is ready.
	 */
	public void opened(MidiConnection connection) {
		connection.open = true;
		broadcast(ACTION_GATT_CONNECTED, connection);
	}

	/**
	 * Called by a connection that could not be set up: it is dropped, and the broadcast and the
	 * connect listener report the failure. Only the first call for a connection does anything.
	 */
	public void failed(MidiConnection connection, int status) {
		if (!connections.remove(connection.device.getAddress(), connection))
			return;
		release(connection);
		broadcast(ACTION_GATT_CONNECT_FAILED, connection);
		if (connectListener != null)
			connectListener.reportConnectFailed(info(connection, status));
	}

	/**
	 * Called when a connection closes, asked to or not: it is dropped and its disconnection
	 * broadcast; a loss with an error status also goes to the connect listener. Only the first
	 * call for a connection does anything.
	 */
	public void closed(MidiConnection connection, int status) {
		if (!connections.remove(connection.device.getAddress(), connection))
			return;
		connection.open = false;
		release(connection);
		broadcast(ACTION_GATT_DISCONNECTED, connection);
		if (status != BluetoothGatt.GATT_SUCCESS && connectListener != null)
			connectListener.reportFailure(info(connection, status));
	}

	// Ends the connection's GATT link and frees it.
	private static void release(MidiConnection connection) {
		BluetoothGatt gatt = connection.gatt;
		if (gatt != null) {
			gatt.disconnect();
			gatt.close();
		}
	}

	private void broadcast(String action, MidiConnection connection) {
		Intent intent = new Intent(action);
		intent.putExtra(EXTRA_ADDRESS, connection.device.getAddress());
		Broadcasts.getInstance(this).sendBroadcast(intent);
	}

	private static HashMap info(MidiConnection connection, int status) {
		HashMap<String, Object> info = new HashMap<>();
		info.put("address", connection.device.getAddress());
		info.put("name", connection.name());
		info.put("status", status);
		return info;
	}
}
