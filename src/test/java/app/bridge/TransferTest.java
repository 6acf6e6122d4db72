/*
 * Tests the page-facing HTTP and keychain bridges of the main activity under Robolectric, against
 * an HttpServer on a free loopback port. Each test starts transfers through HttpBridge, idles the
 * main looper and drains AppModule.next() into a shared message list. It then asserts on the
 * form-feed-separated messages, the ids handed out, the files under the worker storage directory
 * and the downloader's task map. The /slow handler holds its response open on a shared latch, so
 * cancel and release can be checked mid-transfer. The keychain test checks that values round-trip
 * and that the stored preference differs from the plain value.
 */
package app.bridge;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import quattro.app.BossAppMainActivity;
import transfer.DownloadManager;
import transfer.DownloadTask;

@RunWith(RobolectricTestRunner.class)
public class TransferTest {
	BossAppMainActivity activity;
	HttpBridge http;
	KeychainBridge keychain;
	AppModule app;
	HttpServer server;
	File storage;
	/**
	 * One-shot latch: once counted down it stays open, so the /slow handler only blocks in tests
	 * that have not yet released it.
	 */
	final CountDownLatch gate = new CountDownLatch(1);
	/**
	 * Written on a server executor thread and read on the test thread, hence volatile.
	 */
	volatile byte[] uploaded;
	/**
	 * Keeps every drained message for the whole test, so await also finds a message that was
	 * drained while waiting for another prefix.
	 */
	final List<String> messages = new ArrayList<>();

	@Before
	public void setUp() throws Exception {
		// setup() runs the activity lifecycle so the main WebView and its JavaScript interfaces
		// exist before module() looks them up.
		activity = Robolectric.buildActivity(BossAppMainActivity.class).setup().get();
		http = (HttpBridge) module("$$http");
		keychain = (KeychainBridge) module("$$keychain");
		app = (AppModule) module("$$app");
		// Downloads given no path land here under the last URL segment, as /files/a.bin becomes
		// storage/a.bin below.
		storage = Worker.getStorageDir(activity, null);
		// Port 0 lets the system pick a free port; url() reads the actual port back from the
		// server.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// A cached pool lets other contexts answer while a /slow handler thread is parked on the
		// gate.
		server.setExecutor(Executors.newCachedThreadPool());
		// The /files/ prefix matches any name, and each request gets the five bytes "hello" with
		// an explicit length.
		server.createContext("/files/", x -> {
			byte[] b = "hello".getBytes();
			x.sendResponseHeaders(200, b.length);
			x.getResponseBody().write(b);
			x.close();
		});
		server.createContext("/missing", x -> {
			x.sendResponseHeaders(404, -1);
			x.close();
		});
		server.createContext("/up", x -> {
			uploaded = x.getRequestBody().readAllBytes();
			x.sendResponseHeaders(200, -1);
			x.close();
		});
		// A length of 0 makes the response chunked: ten bytes are flushed so the client creates
		// the file, then the handler waits up to 10 s on the gate before sending ten more,
		// swallowing errors from a client that has gone away.
		server.createContext("/slow", x -> {
			x.sendResponseHeaders(200, 0);
			OutputStream o = x.getResponseBody();
			try {
				o.write(new byte[10]);
				o.flush();
				gate.await(10, TimeUnit.SECONDS);
				o.write(new byte[10]);
			} catch (Exception e) {
			}
			x.close();
		});
		server.start();
	}

	@After
	public void tearDown() {
		// Opens the gate before stopping so any handler thread still parked in /slow can finish.
		gate.countDown();
		server.stop(0);
	}

	Object module(String name) {
		return shadowOf(activity.mainWebView).getJavascriptInterface(name);
	}

	String url(String path) {
		return "http://127.0.0.1:" + server.getAddress().getPort() + path;
	}

	/**
	 * The looper is idled first so posted callbacks run, then next() is read until it returns an
	 * empty string, which marks an empty queue.
	 */
	void drain() {
		shadowOf(Looper.getMainLooper()).idle();
		for (String m; !(m = app.next()).isEmpty(); )
			messages.add(m);
	}

	/**
	 * Polls every 20 ms for up to 10 s and returns the first stored message with the prefix; on
	 * failure, \f is shown as | in the report.
	 */
	String await(String prefix) throws InterruptedException {
		for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(20)) {
			drain();
			for (String m : messages)
				if (m.startsWith(prefix))
					return m;
		}
		fail("no message " + prefix.replace('\f', '|') + " in " + messages);
		return null;
	}

	/**
	 * Waits at most 500 × 20 ms = 10 s for the file to appear.
	 */
	void awaitFile(File f) throws InterruptedException {
		for (int i = 0; i < 500 && !f.exists(); i++)
			Thread.sleep(20);
		assertTrue(f.exists());
	}

	@Test
	public void downloadLandsAndReports() throws Exception {
		int a = http.download(url("/files/a.bin"));
		File given = new File(storage, "d/given.bin");
		int b = http.download(url("/files/x"), given.getPath());
		// Ids are handed out consecutively, so the second download gets a + 1.
		assertEquals(a + 1, b);
		File landed = new File(storage, "a.bin");
		assertEquals("http\fdownloaded\f" + a + "\f" + landed.getAbsolutePath(), await("http\fdownloaded\f" + a));
		assertEquals("hello", new String(Files.readAllBytes(landed.toPath())));
		await("http\fdownloaded\f" + b + "\f" + given.getAbsolutePath());
		assertEquals("hello", new String(Files.readAllBytes(given.toPath())));

		// A 404 is reported with the status as the last field, and no file is left at the target.
		int c = http.download(url("/missing"), new File(storage, "m").getPath());
		assertEquals("http\ffailed\f" + c + "\f404", await("http\ffailed\f" + c));
		assertFalse(new File(storage, "m").exists());
		// Opening and closing a ServerSocket yields a port nothing listens on, so the connection
		// fails and the status field is -1.
		java.net.ServerSocket closed = new java.net.ServerSocket(0);
		closed.close();
		int d = http.download("http://127.0.0.1:" + closed.getLocalPort() + "/files/r");
		assertEquals("http\ffailed\f" + d + "\f-1", await("http\ffailed\f" + d));

		DownloadManager m = http.downloader;
		// nextId is captured so the checks below prove that the four rejected calls used no id and
		// created no task: another host, a file: URL, an absolute path outside storage and a path
		// leaving storage through "..".
		int next = m.nextId;
		assertEquals(-1, http.download("http://example.com/files/a.bin"));
		assertEquals(-1, http.download("file:///etc/hosts"));
		assertEquals(-1, http.download(url("/files/a"), "/etc/hosts"));
		assertEquals(-1, http.download(url("/files/a"), new File(storage, "../../../x").getPath()));
		assertEquals(next, m.nextId);
		assertTrue(m.tasks.isEmpty());
	}

	@Test
	public void uploadSendsFileAndReports() throws Exception {
		File f = new File(storage, "up.bin");
		storage.mkdirs();
		Files.write(f.toPath(), new byte[] {1, 2, 3, 4});
		int id = http.upload(url("/up"), f.getPath());
		assertTrue(id > 0);
		assertEquals("http\fuploaded\f" + id + "\f200", await("http\fuploaded\f" + id));
		assertArrayEquals(new byte[] {1, 2, 3, 4}, uploaded);
		int bad = http.upload(url("/missing"), f.getPath());
		assertEquals("http\ffailed\f" + bad + "\f404", await("http\ffailed\f" + bad));

		// Uploads share the downloader's id counter and task map, so the same checks apply.
		int next = http.downloader.nextId;
		assertEquals(-1, http.upload("http://example.com/up", f.getPath()));
		assertEquals(-1, http.upload(url("/up"), "/etc/hosts"));
		assertEquals(next, http.downloader.nextId);
		assertTrue(http.downloader.tasks.isEmpty());
	}

	@Test
	public void cancelStopsRunningTask() throws Exception {
		File f = new File(storage, "slow.bin");
		int id = http.download(url("/slow"), f.getPath());
		// The file appears once the slow handler's first chunk arrives, so the task is
		// mid-transfer when cancel is called.
		awaitFile(f);
		// An unknown id leaves the running task in place, while cancel(id) removes it at once.
		http.cancel(id + 100);
		assertTrue(http.downloader.tasks.containsKey("" + id));
		http.cancel(id);
		assertFalse(http.downloader.tasks.containsKey("" + id));
		// Releasing the handler lets the blocked read return, so the cancelled task can finish and
		// post its message.
		gate.countDown();
		assertEquals("http\fcancelled\f" + id, await("http\fcancelled\f" + id));
		// A cancelled download deletes its partial file and never reports downloaded.
		assertFalse(f.exists());
		assertFalse(messages.toString(), messages.toString().contains("downloaded"));
	}

	@Test
	public void releaseCancelsEveryTask() throws Exception {
		File f = new File(storage, "slow.bin");
		int id = http.download(url("/slow"), f.getPath());
		int queued = http.download(url("/files/q"));
		DownloadTask t = http.downloader.tasks.get("" + id), q = http.downloader.tasks.get("" + queued);
		awaitFile(f);
		// release() drops the downloader and cancels both tasks, the blocked one and the second
		// one started after it.
		http.release();
		assertNull(http.downloader);
		assertTrue(t.isCancelled() && q.isCancelled());
		gate.countDown();
		// AsyncTask completion is delivered through the main looper, so it is idled between sleeps
		// until the task reports FINISHED.
		for (int i = 0; i < 500 && t.getStatus() != AsyncTask.Status.FINISHED; i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals(AsyncTask.Status.FINISHED, t.getStatus());
		drain();
		// After release no http message at all is posted, not even a cancelled one.
		assertFalse(messages.toString(), messages.toString().contains("http"));
	}

	@Test
	public void keychainStoresEncrypted() throws Exception {
		assertEquals("", keychain.get("token"));
		assertTrue(keychain.set("token", "abc"));
		assertEquals("abc", keychain.get("token"));
		// Values live in a private preferences file named after the package plus ".secure", held
		// as two tab-separated parts, and the key store holds an alias of the same name.
		String stored = activity.getSharedPreferences(activity.getPackageName() + ".secure", Context.MODE_PRIVATE)
				.getString("token", "");
		assertEquals(2, stored.split("\t").length);
		assertNotEquals("abc", stored);
		java.security.KeyStore ks = java.security.KeyStore.getInstance("AndroidKeyStore");
		ks.load(null);
		assertTrue(ks.containsAlias(activity.getPackageName() + ".secure"));
		keychain.remove("token");
		assertEquals("", keychain.get("token"));
		// A blank key, a 129-character key and a key with a slash are each refused, and get() on
		// them returns "".
		for (String bad : new String[] {" ", "x".repeat(129), "a/b"}) {
			assertFalse(bad, keychain.set(bad, "v"));
			assertEquals("", keychain.get(bad));
		}
	}
}
