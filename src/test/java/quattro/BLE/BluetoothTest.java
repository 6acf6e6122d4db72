/*
 * Tests BLE scanning, the device list screen and MIDI over BLE, using the CoreMIDIBLEDriver
 * service and the bridge modules on the main activity. The driver is built first and its binder is
 * registered with the application, so later service binds reach this instance. Devices are
 * simulated through shadow scan results and GATT connection changes, and each test checks the
 * driver's connection map together with the messages queued for the page.
 */
package quattro.BLE;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothLeScanner;
import org.robolectric.shadows.ShadowToast;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import app.bridge.AppModule;
import app.bridge.BleMidiController;
import app.bridge.BluetoothStateReceiver;
import bluetooth.BleModule;
import broadcast.Broadcasts;
import device.DeviceModule;
import midi.MidiConnection;
import quattro.Activity.BLEDeviceListActivity;
import quattro.app.BossAppMainActivity;
import quattro.app.R;

@RunWith(RobolectricTestRunner.class)
public class BluetoothTest {
	static final String A = "00:11:22:33:44:55", B = "00:11:22:33:44:66", C = "00:11:22:33:44:77";
	/**
	 * The two runtime permissions are always granted or denied together in these tests.
	 */
	static final String[] PERMS = { "android.permission.BLUETOOTH_SCAN", "android.permission.BLUETOOTH_CONNECT" };
	static final UUID MIDI = CoreMIDIBLEDriver.MIDI_SERVICE_UUID;
	Application app;
	CoreMIDIBLEDriver driver;
	BossAppMainActivity a;
	ShadowActivity sa;
	AppModule page;
	BleModule ble;

	@Before
	public void start() {
		app = RuntimeEnvironment.getApplication();
		driver = Robolectric.buildService(CoreMIDIBLEDriver.class).create().get();
		// This is registered before any activity is built, so a bind to the driver's component
		// receives this instance's binder; the device list test checks that with assertSame.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, CoreMIDIBLEDriver.class), driver.onBind(null));
		a = Robolectric.buildActivity(BossAppMainActivity.class).setup().get();
		idle();
		sa = shadowOf(a);
		page = (AppModule) js("$$app");
		ble = (BleModule) js("$$bssBle");
		// Startup messages are drained here so each test sees only its own.
		drain();
	}

	@Test
	public void scanFromPage() {
		ShadowBluetoothAdapter ad = shadowOf(ble.adapter);
		ad.setEnabled(false);
		// With Bluetooth off, a scan first asks for permissions (code 257), and only after they
		// are granted asks to enable the adapter (code 256).
		ble.scan("[\"" + MIDI + "\"]");
		idle();
		assertEquals(257, sa.getLastRequestedPermission().requestCode);
		shadowOf(app).grantPermissions(PERMS);
		a.onRequestPermissionsResult(257, PERMS, new int[] { 0, 0 });
		idle();
		ShadowActivity.IntentForResult en = sa.getNextStartedActivityForResult();
		assertEquals(256, en.requestCode);
		assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, en.intent.getAction());
		ad.setEnabled(true);
		a.onActivityResult(256, Activity.RESULT_OK, null);
		idle();
		ShadowBluetoothLeScanner sc = shadowOf(ble.adapter.getBluetoothLeScanner());
		// The scan runs with the session's callback as the only one registered on the scanner.
		assertEquals(Set.of(ble.session.callback), sc.getScanCallbacks());
		assertEquals(1, ble.scanState);
		ScanCallback cb = ble.session.callback;
		// Only advertisements carrying the MIDI service UUID are reported, and the repeated A is
		// reported once. Lamp, with no UUID, is dropped. The rssi in the JSON is the -50 that
		// result() builds.
		cb.onScanResult(1, result(A, "Pad", MIDI));
		cb.onScanResult(1, result(B, "Lamp", null));
		cb.onScanResult(1, result(A, "Pad", MIDI));
		assertEquals(List.of("bssBle\ffound\f{\"name\":\"Pad\",\"address\":\"" + A + "\",\"rssi\":-50}"), drain());

		// A new scan with the filter list ["x"] leaves nothing scanning: the state is 0 and the
		// scanner has no callbacks.
		ble.scan("[\"x\"]");
		idle();
		assertEquals(0, ble.scanState);
		assertTrue(sc.getScanCallbacks().isEmpty());

		ad.setEnabled(false);
		ble.scan("[]");
		idle();
		assertEquals(256, sa.getNextStartedActivityForResult().requestCode);
		// Refusing to enable the adapter ends the session and queues "stopped".
		a.onActivityResult(256, Activity.RESULT_CANCELED, null);
		assertNull(ble.activeSession);
		assertEquals(List.of("bssBle\fstopped"), drain());
		ble.scan("[]");
		// A denied permission result ends the pending session the same way.
		a.onRequestPermissionsResult(257, PERMS, new int[] { -1, -1 });
		assertNull(ble.activeSession);
		assertEquals(List.of("bssBle\fstopped"), drain());
	}

	@Test
	public void deviceListScreen() {
		shadowOf(ble.adapter).setEnabled(true);
		// A is connected before the screen opens, so it shows in the list from the start.
		MidiConnection ca = open(A);
		page.showDevices();
		idle();
		// showDevices asks for the permissions with request code 0, through the system's
		// permission request activity.
		assertEquals(0, sa.getLastRequestedPermission().requestCode);
		assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", sa.getNextStartedActivity().getAction());
		shadowOf(app).grantPermissions(PERMS);
		a.onRequestPermissionsResult(0, PERMS, new int[] { 0, 0 });
		idle();
		Intent i = sa.getNextStartedActivity();
		assertEquals(BLEDeviceListActivity.class.getName(), i.getComponent().getClassName());
		BLEDeviceListActivity l = Robolectric.buildActivity(BLEDeviceListActivity.class, i).setup().get();
		idle();
		// The list activity binds to the driver service and gets the same instance the test
		// registered.
		assertSame(driver, l.midiDriver);

		ShadowBluetoothLeScanner sc = shadowOf(ble.adapter.getBluetoothLeScanner());
		sc.addScanResult(result(B, "Pad", MIDI));
		sc.addScanResult(result(C, "Lamp", null));
		l.scanButton.performClick();
		assertEquals(1, l.scanState);
		assertEquals(l.getString(R.string.ble_stop), l.scanButton.getText().toString());
		// Connected devices are listed first with a check mark. The scan adds B as "Pad" and drops
		// Lamp, whose advertisement lacks the MIDI UUID.
		assertEquals("[\u2713 " + ca.name() + ", Pad]", l.devices.toString());
		l.scanButton.performClick();
		assertEquals(0, l.scanState);
		assertEquals(l.getString(R.string.ble_scan), l.scanButton.getText().toString());
		assertTrue(sc.getScanCallbacks().isEmpty());
		l.scanButton.performClick();
		// A started scan stops by itself: it is still running after 9 seconds and has stopped by
		// 10.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(9));
		assertEquals(1, l.scanState);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals(0, l.scanState);
		assertTrue(sc.getScanCallbacks().isEmpty());

		// Position 1 is Pad. Clicking it starts a connect, and it gets a check mark once the
		// device answers.
		l.deviceList.performItemClick(null, 1, 0);
		up(B);
		assertEquals("[\u2713 " + ca.name() + ", \u2713 Pad]", l.devices.toString());
		// Clicking a connected device disconnects it, and clicking it again reconnects. drop then
		// removes it from the driver.
		l.deviceList.performItemClick(null, 0, 0);
		idle();
		assertFalse(driver.connections.containsKey(A));
		assertEquals("[" + ca.name() + ", \u2713 Pad]", l.devices.toString());
		l.deviceList.performItemClick(null, 0, 0);
		assertTrue(driver.connections.containsKey(A));
		drop(A);
		assertFalse(driver.connections.containsKey(A));
		assertEquals("[" + ca.name() + ", \u2713 Pad]", l.devices.toString());

		shadowOf(app).denyPermissions(PERMS);
		l.scanButton.performClick();
		// With permissions denied, the scan button asks again with request code 2.
		assertEquals(2, shadowOf(l).getLastRequestedPermission().requestCode);
		l.onRequestPermissionsResult(2, PERMS, new int[] { -1, -1 });
		assertEquals(l.getString(R.string.ble_permission_denied), ShadowToast.getTextOfLatestToast());
		ShadowToast.reset();
		// An empty result, as when the request is interrupted, is treated as a denial and shows
		// the same toast.
		l.onRequestPermissionsResult(2, new String[0], new int[0]);
		assertEquals(l.getString(R.string.ble_permission_denied), ShadowToast.getTextOfLatestToast());

		// When Bluetooth is unsupported, the screen finishes during creation and shows the
		// not-available toast.
		ShadowBluetoothAdapter.setIsBluetoothSupported(false);
		BLEDeviceListActivity n = Robolectric.buildActivity(BLEDeviceListActivity.class).setup().get();
		assertTrue(n.isFinishing());
		assertEquals(n.getString(R.string.ble_not_available), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void bluetoothOff() {
		ShadowBluetoothAdapter ad = shadowOf(ble.adapter);
		ad.setEnabled(true);
		shadowOf(app).grantPermissions(PERMS);
		MidiConnection c = open(A);
		ble.scan("[]");
		idle();
		assertEquals(1, ble.scanState);
		Intent changed = new Intent(BluetoothAdapter.ACTION_STATE_CHANGED);
		// The controller is reached through the receiver registered for the adapter state action.
		// Its connection map equals the driver's.
		BleMidiController k = ((BluetoothStateReceiver) shadowOf(app).getRegisteredReceivers().stream()
				.filter(w -> w.intentFilter.hasAction(changed.getAction())).findFirst().get().broadcastReceiver).controller;
		assertEquals(Map.of(A, c), k.connections);
		drain();

		// A state broadcast with no state extra changes nothing: the scan and connection survive
		// and no message is queued.
		app.sendBroadcast(changed);
		idle();
		assertEquals(1, ble.scanState);
		assertTrue(c.open);
		assertEquals(List.of(), drain());

		// delivered after the adapter is already off
		ad.setState(BluetoothAdapter.STATE_OFF);
		// putExtra changes the shared intent in place. The adapter is already off, and the extra
		// says turning off.
		app.sendBroadcast(changed.putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_TURNING_OFF));
		idle();
		assertEquals(0, ble.scanState);
		assertFalse(c.open);
		assertTrue(shadowOf(c.gatt).isClosed());
		assertTrue(driver.connections.isEmpty());
		assertTrue(k.connections.isEmpty());
		// the off-state refresh, then the driver's disconnect broadcast reaching mode 0
		assertEquals(List.of("midi\fchanged", "midi\fchanged"), drain());

		// A connect failure sent on the app's Broadcasts instance only refreshes the page with one
		// "changed" message.
		Broadcasts.getInstance(a).sendBroadcast(new Intent(CoreMIDIBLEDriver.ACTION_GATT_CONNECT_FAILED));
		idle();
		assertEquals(List.of("midi\fchanged"), drain());
	}

	@Test
	public void midiMessages() throws Exception {
		shadowOf(ble.adapter).setEnabled(true);
		DeviceModule m = (DeviceModule) js("$$midi");
		MidiConnection c = open(A);
		// Opening a connection makes it the MIDI module's current connection and queues one
		// "changed".
		assertSame(c, m.connection);
		assertEquals(List.of("midi\fchanged"), drain());

		BluetoothGatt g = c.gatt;
		// This is a BLE-MIDI packet: the header 0x81 and timestamp 0x82 give time (1 << 7) | 2 =
		// 130. It holds note-on 90 3C 7F, then 3E 40, which reuses running status 0x90, so two
		// full messages are reported, both at 130.
		shadowOf(g).getGattCallback().onCharacteristicChanged(g, c.characteristic,
				new byte[] { (byte) 0x81, (byte) 0x82, (byte) 0x90, 0x3C, 0x7F, 0x3E, 0x40 });
		assertEquals(List.of("midi\fmessage\f903C7F\f130", "midi\fmessage\f903E40\f130"), drain());

		m.send("B0077F");
		byte[] w = shadowOf(g).getLatestWrittenBytes();
		// A written packet starts with the header and timestamp bytes, both with the high bit set,
		// followed by the raw message bytes.
		assertTrue(w[0] < 0 && w[1] < 0);
		assertArrayEquals(new byte[] { (byte) 0xB0, 7, 0x7F }, Arrays.copyOfRange(w, 2, w.length));

		driver.connect(B);
		// Status 133 on the disconnect of a device that never came up is reported as
		// connectfailed, with address and status in JSON, followed by "changed".
		drop(B);
		List<String> q = drain();
		assertEquals("midi\fchanged", q.get(1));
		String p = "midi\fconnectfailed\f";
		assertTrue(q.get(0).startsWith(p));
		JSONObject info = new JSONObject(q.get(0).substring(p.length()));
		assertEquals(B, info.optString("address"));
		assertEquals(133, info.optInt("status"));

		m.connection = null;
		// With no connection, a send in mode 2 or mode 0 still queues exactly one message carrying
		// the same bytes.
		for (int mode : new int[] { 2, 0 }) {
			m.mode = mode;
			m.send("903C7F");
			q = drain();
			assertEquals(1, q.size());
			assertTrue(q.get(0).startsWith("midi\fmessage\f903C7F\f"));
		}
	}

	Object js(String name) {
		return shadowOf(a.mainWebView).getJavascriptInterface(name);
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	List<String> drain() {
		List<String> l = new ArrayList<>();
		for (String m; !(m = page.next()).isEmpty();)
			l.add(m);
		return l;
	}

	MidiConnection open(String addr) {
		// connect only creates the entry. up then makes the simulated device answer.
		driver.connect(addr);
		return up(addr);
	}

	// The device answers the connect: it has the MIDI service with its characteristic and config descriptor.
	MidiConnection up(String addr) {
		MidiConnection c = driver.connections.get(addr);
		BluetoothGattService s = new BluetoothGattService(MIDI, BluetoothGattService.SERVICE_TYPE_PRIMARY);
		BluetoothGattCharacteristic ch = new BluetoothGattCharacteristic(CoreMIDIBLEDriver.MIDI_CHARACTERISTIC_UUID,
				BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
				BluetoothGattCharacteristic.PERMISSION_WRITE);
		ch.addDescriptor(new BluetoothGattDescriptor(CoreMIDIBLEDriver.CLIENT_CONFIG_UUID, BluetoothGattDescriptor.PERMISSION_WRITE));
		s.addCharacteristic(ch);
		// The service is added before the simulated connect, so a discovery run on connection
		// finds it.
		shadowOf(c.gatt).addDiscoverableService(s);
		shadowOf(c.device).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
		idle();
		return c;
	}

	void drop(String addr) {
		// Status 133 is the failure status the connectfailed message in midiMessages reads back.
		shadowOf(driver.connections.get(addr).device).simulateGattConnectionChange(133, BluetoothProfile.STATE_DISCONNECTED);
		idle();
	}

	// An advertisement with a complete local name and, when given, a 128-bit service UUID.
	static ScanResult result(String addr, String name, UUID uuid) {
		// 40 bytes leave room for a name of up to 20 bytes alongside the UUID entry.
		ByteBuffer b = ByteBuffer.allocate(40).order(ByteOrder.LITTLE_ENDIAN);
		// The length byte counts the type byte plus the name. Type 9 is a complete local name.
		b.put((byte) (name.length() + 1)).put((byte) 9).put(name.getBytes());
		if (uuid != null)
			b.put((byte) 17).put((byte) 7).putLong(uuid.getLeastSignificantBits()).putLong(uuid.getMostSignificantBits());
		return new ScanResult(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(addr),
				ScanRecord.parseFromBytes(Arrays.copyOf(b.array(), b.position())), -50, 0);
	}
}
