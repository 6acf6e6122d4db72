package app.bridge;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import discovery.SocketConnection;
import quattro.app.BossAppMainActivity;
import remote.ReaderThread;
import remote.device.RemoteDeviceStandIn;

@RunWith(RobolectricTestRunner.class)
public class RemoteDeviceTest {
	AppModule app;
	RemoteModule rwc;
	int finderPort;
	RemoteDeviceStandIn dev;
	final List<String> messages = new ArrayList<>();

	@Before
	public void setUp() throws Exception {
		BossAppMainActivity activity = Robolectric.buildActivity(BossAppMainActivity.class).setup().get();
		app = (AppModule) shadowOf(activity.mainWebView).getJavascriptInterface("$$app");
		rwc = (RemoteModule) shadowOf(activity.mainWebView).getJavascriptInterface("$$rwc");
		// find must succeed before finder.source can be read as a ServerSocket.
		assertTrue(rwc.find(0));
		finderPort = ((ServerSocket) rwc.finder.source).getLocalPort();
		dev = new RemoteDeviceStandIn();
	}

	@After
	public void tearDown() throws Exception {
		rwc.release();
		dev.close();
	}

	/**
	 * A 16-byte id that is zero except its last byte, so uid(1) and uid(3) name different devices.
	 */
	static byte[] uid(int n) {
		byte[] u = new byte[16];
		u[15] = (byte) n;
		return u;
	}

	/**
	 * Polls every 20 ms for up to ten seconds; the failure text shows each \f as | so the events
	 * stay readable.
	 */
	String await(String message) throws InterruptedException {
		for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(20)) {
			drain();
			if (messages.contains(message))
				return message;
		}
		fail("no " + message.replace('\f', '|') + " in " + messages);
		return null;
	}

	void drain() {
		shadowOf(Looper.getMainLooper()).idle();
		// app.next() yields an empty string once no event is queued, which ends the loop.
		for (String m; !(m = app.next()).isEmpty(); )
			messages.add(m);
	}

	/**
	 * A device answers discovery with the port it serves on; returns the device JSON of its
	 * "found" event.
	 */
	String found(int n, int port) throws Exception {
		byte[] reply = RemoteDeviceStandIn.reply(uid(n), port, 0, "Dev");
		RemoteDeviceStandIn.answer(finderPort, reply);
		// substring(10) drops the ten characters of "rwc\ffound\f", leaving the device JSON that
		// connect takes.
		return await("rwc\ffound\f" + new JSONObject(SocketConnection.parse(reply, "127.0.0.1"))).substring(10);
	}

	// Waits for the connection's thread and its watchdog to end.
	static void ended(remote.SocketConnection sc) throws Exception {
		for (long end = System.currentTimeMillis() + 5000; running(sc); Thread.sleep(20))
			assertTrue(System.currentTimeMillis() < end);
		assertFalse(sc.connected);
	}

	/**
	 * A connection counts as running while any live WorkerThread has it as context or any
	 * ReaderThread has it as connection.
	 */
	static boolean running(remote.SocketConnection sc) {
		for (Thread t : Thread.getAllStackTraces().keySet())
			if (t instanceof WorkerThread && ((WorkerThread) t).context == sc
					|| t instanceof ReaderThread && ((ReaderThread) t).connection == sc)
				return true;
		return false;
	}

	long count(String prefix) {
		return messages.stream().filter(m -> m.startsWith(prefix)).count();
	}

	@Test
	public void connectionReadsFrames() throws Exception {
		String info = found(1, dev.port());
		assertTrue(rwc.connect(info));
		remote.SocketConnection sc = rwc.connection;
		dev.accept();
		await("rwc\fconnected\f" + info);
		assertTrue(sc.connected);

		dev.send(0, 1, new byte[] {42});
		dev.send(0, 0, new byte[] {7});
		dev.send(1, 0, new byte[] {9});
		dev.send(3, 0, RemoteDeviceStandIn.levels(5, 6, 7, 8));
		dev.send(3, 0, RemoteDeviceStandIn.levels(3, 9, 1, -1));
		dev.send(2, 0, RemoteDeviceStandIn.midi(
				0x14, 0xf0, 0x41, 0x10,
				0x24, 0xf0, 0x01, 0x02,
				0x00, 0x90, 0x3c, 0x7f,
				0x16, 0x42, 0xf7, 0x00,
				0x27, 0x03, 0x04, 0xf7,
				0x01, 0xc0, 0x05, 0x00));
		await("rwc\fmessage\fC005");
		assertEquals(Arrays.asList("rwc\fmessage\f903C7F", "rwc\fmessage\fF0411042F7", "rwc\fmessage\fF001020304F7",
				"rwc\fmessage\fC005"), messages.stream().filter(m -> m.startsWith("rwc\fmessage")).toList());
		// Of the two kind-0 frames, the one with 42 sets lastValue; kind-1 and kind-3 frames raise
		// no message.
		assertEquals(42, sc.lastValue);
		// Peaks are kept per slot as the larger value: (5,6,7,8) then (3,9,1,-1) gives (5,9,7,8).
		assertArrayEquals(new float[] {5, 9, 7, 8}, sc.peaks, 0);

		// 85 parts carry 255 zero bytes before the closing F7; with 86 parts (258 bytes) the
		// expected event holds only F7.
		dev.send(2, 0, sysex(85));
		await("rwc\fmessage\f" + "00".repeat(255) + "F7");
		dev.send(2, 0, sysex(86));
		await("rwc\fmessage\fF7");

		dev.close();
		await("rwc\fclosed\f" + info);
		ended(sc);
		assertTrue(sc.socket.isClosed());
		assertNull(sc.info);
		drain();
		assertEquals(1, count("rwc\fclosed"));
	}

	/**
	 * Each part is a 0x34 packet with three zero bytes, followed by an end packet 0x35, 0xf7, 0,
	 * 0.
	 */
	static byte[] sysex(int parts) {
		int[] g = new int[parts * 4 + 4];
		for (int i = 0; i < parts; i++)
			g[i * 4] = 0x34;
		g[parts * 4] = 0x35;
		g[parts * 4 + 1] = 0xf7;
		return RemoteDeviceStandIn.midi(g);
	}

	@Test
	public void connectionEnds() throws Exception {
		// Malformed JSON and a device that discovery never reported are both refused without
		// creating a connection.
		assertFalse(rwc.connect("{"));
		String never = new JSONObject(SocketConnection.parse(RemoteDeviceStandIn.reply(uid(9), dev.port(), 0, "X"), "127.0.0.1")).toString();
		assertFalse(rwc.connect(never));
		assertNull(rwc.connection);

		// Closing the socket at once leaves a loopback port that refuses, which must yield
		// connectfailed and clear info.
		ServerSocket gone = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		gone.close();
		String info = found(2, gone.getLocalPort());
		assertTrue(rwc.connect(info));
		remote.SocketConnection refused = rwc.connection;
		await("rwc\fconnectfailed\f" + info);
		ended(refused);
		assertNull(refused.info);

		info = found(3, dev.port());
		assertTrue(rwc.connect(info));
		remote.SocketConnection big = rwc.connection;
		dev.accept();
		await("rwc\fconnected\f" + info);
		// A 1025-byte kind-2 frame must close the connection.
		dev.send(2, 0, new byte[1025]);
		await("rwc\fclosed\f" + info);
		ended(big);
		assertTrue(big.socket.isClosed());

		RemoteDeviceStandIn other = dev;
		dev = new RemoteDeviceStandIn();
		other.close();
		info = found(4, dev.port());
		assertTrue(rwc.connect(info));
		remote.SocketConnection stopped = rwc.connection;
		dev.accept();
		await("rwc\fconnected\f" + info);
		rwc.disconnect();
		ended(stopped);
		assertTrue(stopped.socket.isClosed());
		drain();
		// The count stays at 1 from the oversized-frame close: disconnect() reports no closed
		// event and, unlike a close from the device, keeps info.
		assertEquals(1, count("rwc\fclosed"));
		assertNotNull(stopped.info);
	}

	/**
	 * Sends a reply over its own connection and expects the finder to close it without writing
	 * anything back (read gives -1).
	 */
	void answer(byte[] reply) throws Exception {
		try (Socket s = new Socket(InetAddress.getLoopbackAddress(), finderPort)) {
			s.setSoTimeout(5000);
			s.getOutputStream().write(reply);
			assertEquals(-1, s.getInputStream().read());
		}
	}

	@Test
	public void discoveryReportsEachDeviceOnce() throws Exception {
		WorkerThread finder = rwc.finder;
		byte[] a = RemoteDeviceStandIn.reply(uid(1), 7000, 2, "A");
		RemoteDeviceStandIn.answer(finderPort, a);
		HashMap device = SocketConnection.parse(a, "127.0.0.1");
		await("rwc\ffound\f" + new JSONObject(device));

		// A second reply with uid 1 must not be reported again. The reply with byte 3 altered must
		// be rejected, so finder.devices holds only A and C.
		answer(RemoteDeviceStandIn.reply(uid(1), 7001, 3, "A2"));
		byte[] bad = RemoteDeviceStandIn.reply(uid(2), 7002, 0, "B");
		bad[3] = '2';
		answer(bad);
		byte[] c = RemoteDeviceStandIn.reply(uid(3), 7003, 0, "C");
		answer(c);
		await("rwc\ffound\f" + new JSONObject(SocketConnection.parse(c, "127.0.0.1")));
		assertEquals(Arrays.asList(device, SocketConnection.parse(c, "127.0.0.1")), finder.devices);
		assertEquals(2, count("rwc\ffound"));

		rwc.stopFind();
		// After stopFind the finder thread must end within five seconds, and a new find must
		// return false.
		finder.join(5000);
		assertFalse(finder.isAlive());
		assertFalse(rwc.find(dev.port()));
	}
}
