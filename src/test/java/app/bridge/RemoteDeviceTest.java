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

import bridge.FoundListener;
import discovery.SocketConnection;
import quattro.app.BossAppMainActivity;
import remote.ReaderThread;
import remote.device.RemoteDeviceStandIn;

@RunWith(RobolectricTestRunner.class)
public class RemoteDeviceTest {
	AppModule app;
	RemoteDeviceStandIn dev;
	final List<String> messages = new ArrayList<>();

	@Before
	public void setUp() throws Exception {
		BossAppMainActivity activity = Robolectric.buildActivity(BossAppMainActivity.class).setup().get();
		app = (AppModule) shadowOf(activity.mainWebView).getJavascriptInterface("$$app");
		dev = new RemoteDeviceStandIn();
	}

	@After
	public void tearDown() throws Exception {
		dev.close();
	}

	static byte[] uid(int n) {
		byte[] u = new byte[16];
		u[15] = (byte) n;
		return u;
	}

	String await(String message) throws InterruptedException {
		for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(20)) {
			shadowOf(Looper.getMainLooper()).idle();
			for (String m; !(m = app.next()).isEmpty(); )
				messages.add(m);
			if (messages.contains(message))
				return message;
		}
		fail("no " + message.replace('\f', '|') + " in " + messages);
		return null;
	}

	remote.SocketConnection connect(int port) {
		HashMap info = SocketConnection.parse(RemoteDeviceStandIn.reply(uid(1), port, 0, "Dev"), "127.0.0.1");
		return new remote.SocketConnection(info, new EventSink(app));
	}

	WorkerThread start(remote.SocketConnection sc) {
		WorkerThread w = new WorkerThread(sc);
		w.start();
		return w;
	}

	static String json(remote.SocketConnection sc) {
		return new JSONObject(sc.info).toString();
	}

	void ended(WorkerThread w, remote.SocketConnection sc) throws Exception {
		w.join(5000);
		assertFalse(w.isAlive());
		assertTrue(sc.socket.isClosed());
		assertFalse(sc.connected);
		for (Thread t : Thread.getAllStackTraces().keySet())
			assertFalse(t instanceof ReaderThread && ((ReaderThread) t).worker == w);
	}

	long count(String prefix) {
		return messages.stream().filter(m -> m.startsWith(prefix)).count();
	}

	@Test
	public void connectionReadsFrames() throws Exception {
		remote.SocketConnection sc = connect(dev.port());
		String info = json(sc);
		WorkerThread w = start(sc);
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
		assertEquals(42, sc.lastValue);
		assertArrayEquals(new float[] {5, 9, 7, 8}, sc.peaks, 0);

		dev.send(2, 0, sysex(85));
		await("rwc\fmessage\f" + "00".repeat(255) + "F7");
		dev.send(2, 0, sysex(86));
		await("rwc\fmessage\fF7");

		dev.close();
		await("rwc\fclosed\f" + info);
		ended(w, sc);
		assertNull(sc.info);
		shadowOf(Looper.getMainLooper()).idle();
		for (String m; !(m = app.next()).isEmpty(); )
			messages.add(m);
		assertEquals(1, count("rwc\fclosed"));
	}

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
		ServerSocket gone = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		gone.close();
		remote.SocketConnection refused = connect(gone.getLocalPort());
		String info = json(refused);
		WorkerThread w = start(refused);
		await("rwc\fconnectfailed\f" + info);
		w.join(5000);
		assertFalse(w.isAlive());
		assertNull(refused.info);

		remote.SocketConnection big = connect(dev.port());
		info = json(big);
		w = start(big);
		dev.accept();
		await("rwc\fconnected\f" + info);
		dev.send(2, 0, new byte[1025]);
		await("rwc\fclosed\f" + info);
		ended(w, big);

		RemoteDeviceStandIn other = dev;
		dev = new RemoteDeviceStandIn();
		other.close();
		remote.SocketConnection stopped = connect(dev.port());
		info = json(stopped);
		w = start(stopped);
		dev.accept();
		await("rwc\fconnected\f" + info);
		stopped.running = false;
		dev.send(1, 0, new byte[0]);
		ended(w, stopped);
		shadowOf(Looper.getMainLooper()).idle();
		for (String m; !(m = app.next()).isEmpty(); )
			messages.add(m);
		assertEquals(1, count("rwc\fclosed"));
		assertNotNull(stopped.info);
	}

	void answer(int port, byte[] reply) throws Exception {
		try (Socket s = new Socket(InetAddress.getLoopbackAddress(), port)) {
			s.setSoTimeout(5000);
			s.getOutputStream().write(reply);
			assertEquals(-1, s.getInputStream().read());
		}
	}

	@Test
	public void discoveryReportsEachDeviceOnce() throws Exception {
		ServerSocket server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
		WorkerThread finder = new WorkerThread();
		finder.source = server;
		finder.listener = new FoundListener(app);
		finder.start();
		byte[] a = RemoteDeviceStandIn.reply(uid(1), 7000, 2, "A");
		RemoteDeviceStandIn.answer(server.getLocalPort(), a);
		HashMap device = SocketConnection.parse(a, "127.0.0.1");
		await("rwc\ffound\f" + new JSONObject(device));

		answer(server.getLocalPort(), RemoteDeviceStandIn.reply(uid(1), 7001, 3, "A2"));
		byte[] bad = RemoteDeviceStandIn.reply(uid(2), 7002, 0, "B");
		bad[3] = '2';
		answer(server.getLocalPort(), bad);
		byte[] c = RemoteDeviceStandIn.reply(uid(3), 7003, 0, "C");
		answer(server.getLocalPort(), c);
		await("rwc\ffound\f" + new JSONObject(SocketConnection.parse(c, "127.0.0.1")));
		assertEquals(Arrays.asList(device, SocketConnection.parse(c, "127.0.0.1")), finder.devices);
		assertEquals(2, count("rwc\ffound"));

		server.close();
		finder.join(5000);
		assertFalse(finder.isAlive());
	}
}
