/*
 * Robolectric tests for the event transport's storage, scheduling and upload handling. Worker
 * objects built with numeric kinds supply the schema manager, the SQLite event store and the
 * backend config from one ContextHolder, and the tests seed transport_contexts and events rows
 * directly. They check the schema, job extras and latencies, how upload responses change attempts,
 * rows and next_request_ms, the removal of old events, rescheduling at start, HTTP handling
 * against a local server, backend lookup, BackendResponse value semantics, and that the scheduler
 * service finishes its job.
 */
package persistence;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.*;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.os.PersistableBundle;
import android.os.SystemClock;

import app.bridge.Worker;
import app.media.AudioDecoder;
import backend.BackendCreationConfig;
import cct.CctTransportBackend;
import cct.HttpResponse;
import clock.UptimeClock;
import com.google.android.datatransport.runtime.scheduling.jobscheduling.JobInfoSchedulerService;
import com.sun.net.httpserver.HttpServer;
import core.ContextHolder;
import events.EventContext;
import model.BatchedLogRequest;
import support.WorkInitializer;
import sync.EventUploader;
import time.Clock;
import time.WallClock;
import transport.BackendRegistry;
import transport.BackendResponse;
import transport.TransportBackend;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowJobService;

@RunWith(RobolectricTestRunner.class)
public class TransportTest {
	final Context app = RuntimeEnvironment.getApplication();
	final ContextHolder holder = new ContextHolder(app);
	/**
	 * Both contexts use the same backend name but differ in priority and extras, so each gets its
	 * own job id.
	 */
	final EventContext a = new EventContext("cct", 0, null), b = new EventContext("cct", 1, "x");
	HttpServer server;

	/**
	 * Stops the local HTTP server when a test started one.
	 */
	@After
	public void stop() {
		if (server != null)
			server.stop(0);
	}

	/**
	 * Wraps the kind 0 schema manager, so the store shares its database file, as the path check in
	 * storeSchemaAndConfig shows.
	 */
	SQLiteEventStore store() {
		return (SQLiteEventStore) new Worker(19, new Worker(0, holder)).get();
	}

	BackendCreationConfig config() {
		return (BackendCreationConfig) new Worker(15, holder).get();
	}

	static long context(SQLiteDatabase db, EventContext c) {
		ContentValues v = new ContentValues();
		v.put("backend_name", c.backendName);
		v.put("priority", c.priority);
		v.put("extras", c.extras);
		return db.insert("transport_contexts", null, v);
	}

	/**
	 * Returns the new row id, which the tests use as the expected event ids.
	 */
	static long event(SQLiteDatabase db, long context, long time, int attempts) {
		ContentValues v = new ContentValues();
		v.put("context_id", context);
		v.put("timestamp_ms", time);
		v.put("num_attempts", attempts);
		return db.insert("events", null, v);
	}

	// Rows as "a:b;" lines.
	static String q(SQLiteDatabase db, String sql) {
		// For a NULL column getString returns null, which StringBuilder appends as the text null.
		StringBuilder s = new StringBuilder();
		try (Cursor c = db.rawQuery(sql, null)) {
			while (c.moveToNext()) {
				for (int i = 0; i < c.getColumnCount(); i++)
					s.append(i == 0 ? "" : ":").append(c.getString(i));
				s.append(';');
			}
		}
		return s.toString();
	}

	static String columns(SQLiteDatabase db, String table) {
		// LIMIT 0 returns no rows, only the column names in table order.
		try (Cursor c = db.rawQuery("SELECT * FROM " + table + " LIMIT 0", null)) {
			return String.join(",", c.getColumnNames());
		}
	}

	JobScheduler jobs() {
		return app.getSystemService(JobScheduler.class);
	}

	/**
	 * Returns null when no job is pending under the context's id; otherwise
	 * backend/priority/extras/attempt/minimum latency, with null extras printed as null.
	 */
	String job(EventContext c) {
		JobInfo j = jobs().getPendingJob(BackendCreationConfig.jobId(c));
		if (j == null)
			return null;
		PersistableBundle e = j.getExtras();
		return e.getString("backendName") + "/" + e.getInt("priority") + "/" + e.getString("extras") + "/"
				+ e.getInt("attemptNumber") + "/" + j.getMinLatencyMillis();
	}

	@Test
	public void storeSchemaAndConfig() {
		SchemaManager schema = (SchemaManager) new Worker(0, holder).get();
		assertEquals("com.google.android.datatransport.events", schema.getDatabaseName());
		SQLiteDatabase db = schema.getWritableDatabase();
		assertEquals(4, db.getVersion());
		assertEquals("_id,context_id,num_attempts,timestamp_ms", columns(db, "events"));
		assertEquals("_id,backend_name,priority,extras,next_request_ms", columns(db, "transport_contexts"));
		assertEquals(db.getPath(), store().getDb().getPath());

		BackendCreationConfig cfg = config();
		assertSame(app, cfg.context);
		// The primary clock reads wall time to within a minute, and the secondary clock matches
		// elapsedRealtime.
		assertEquals(System.currentTimeMillis(), ((Clock) cfg.primaryClock).getTime(), 60000);
		assertEquals(SystemClock.elapsedRealtime(), ((Clock) cfg.secondaryClock).getTime());
		// Attempt 17 leaves no job pending. A non-forced call while a job is pending keeps it, so
		// attempt 3 survives the later attempt 2 with 120000 ms. A forced call replaces it:
		// attempt 16 gets 30000 << 10 = 30720000 ms.
		cfg.schedule(a, 17, true);
		assertNull(job(a));
		cfg.schedule(a, 3, false);
		cfg.schedule(a, 2, false);
		assertEquals("cct/0/null/3/120000", job(a));
		cfg.schedule(a, 16, true);
		assertEquals("cct/0/null/16/" + (30000L << 10), job(a));
	}

	@Test
	public void uploadResult() {
		SQLiteEventStore s = store();
		SQLiteDatabase db = s.getDb();
		long c = context(db, a);
		long e1 = event(db, c, 1, 0), e2 = event(db, c, 1, 15), e3 = event(db, c, 1, 0);
		List<String> calls = new ArrayList<>();
		// The scheduler lambda records backend, attempt and force flag, and the clock always
		// returns 1000.
		EventUploader up = new EventUploader((x, n, force) -> calls.add(x.backendName + n + force), s, () -> 1000L);
		// A status 2 response raises e1 to 1 attempt and deletes e2, which was already at 15, and
		// schedules attempt 3 + 1 = 4. The empty batch at attempt 5 only schedules 6.
		execute(up, 2, 0, 3, e1, e2);
		execute(up, 2, 0, 5);
		assertEquals(e1 + ":1;" + e3 + ":0;", q(db, "SELECT _id, num_attempts FROM events"));
		assertEquals("[cct4false, cct6false]", calls.toString());
		// Status 1 with a wait of 500 deletes e1, sets next_request_ms to 1000 + 500 = 1500 and
		// schedules attempt 1 with force set.
		execute(up, 1, 500, 1, e1);
		assertEquals(e3 + ";", q(db, "SELECT _id FROM events"));
		assertEquals("1500;", q(db, "SELECT next_request_ms FROM transport_contexts"));
		assertEquals("[cct4false, cct6false, cct1true]", calls.toString());
		// Status 3 deletes e3 but leaves next_request_ms and the scheduler alone.
		execute(up, 3, 0, 1, e3);
		assertEquals("", q(db, "SELECT _id FROM events"));
		assertEquals("1500;", q(db, "SELECT next_request_ms FROM transport_contexts"));
		// Status 1 with an empty batch only resets next_request_ms to 1000 + 0 and schedules
		// nothing, so calls stays at 3.
		execute(up, 1, 0, 1);
		assertEquals("1000;", q(db, "SELECT next_request_ms FROM transport_contexts"));
		assertEquals(3, calls.size());
	}

	/**
	 * A fresh EventContext with the same fields as a is passed, so the store must find the seeded
	 * row by field values. execute is expected to return null.
	 */
	static void execute(EventUploader up, int status, long wait, int attempt, Long... batch) {
		assertNull(new AudioDecoder(up, new BackendResponse(status, wait), Arrays.asList(batch),
				new EventContext("cct", 0, null), attempt).execute());
	}

	@Test
	public void cleanup() {
		SQLiteEventStore s = store();
		SQLiteDatabase db = s.getDb();
		long c = context(db, a), now = System.currentTimeMillis(), day = 86400000L;
		// Events eight days old are deleted whatever their attempt count, while the six-day-old
		// one survives. The worker returns the number deleted, so a second run returns 0.
		event(db, c, now - 8 * day, 0);
		event(db, c, now - 8 * day, 3);
		long kept = event(db, c, now - 6 * day, 0);
		assertEquals(2, new Worker(17, s).runDatabaseTask());
		assertEquals(kept + ";", q(db, "SELECT _id FROM events"));
		assertEquals(0, new Worker(17, s).runDatabaseTask());
	}

	@Test
	public void reschedule() {
		SQLiteEventStore s = store();
		SQLiteDatabase db = s.getDb();
		EventContext none = new EventContext("other", 0, null);
		long ca = context(db, a), cb = context(db, b);
		context(db, none);
		event(db, ca, 1, 0);
		event(db, ca, 1, 0);
		event(db, cb, 1, 0);
		BackendCreationConfig cfg = config();
		cfg.schedule(b, 3, true);
		// Startup scheduling gives context a a new job at attempt 1 with 30000 ms and keeps b's
		// existing attempt-3 job. The context with no events gets no job.
		assertNull(new Worker(0, new WorkInitializer(s, cfg)).runDatabaseTask());
		assertEquals(2, jobs().getAllPendingJobs().size());
		assertEquals("cct/0/null/1/30000", job(a));
		assertEquals("cct/1/x/3/120000", job(b));
		assertNull(job(none));
	}

	@Test
	public void uploadRequest() throws Exception {
		String[] got = new String[2];
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// Records the gunzipped body and the three headers, then replies by path: a gzip body with
		// the wait as a string, a plain numeric wait, a 302 redirect, or 404.
		server.createContext("/", ex -> {
			var h = ex.getRequestHeaders();
			got[0] = new String(new GZIPInputStream(ex.getRequestBody()).readAllBytes(), UTF_8);
			got[1] = h.getFirst("Content-Encoding") + " " + h.getFirst("Content-Type") + " " + h.getFirst("X-Goog-Api-Key");
			String path = ex.getRequestURI().getPath();
			if (path.equals("/gz")) {
				ex.getResponseHeaders().add("Content-Encoding", "gzip");
				ex.sendResponseHeaders(200, 0);
				try (OutputStream o = new GZIPOutputStream(ex.getResponseBody())) {
					o.write("{\"a\":[1],\"nextRequestWaitMillis\":\"1234\"}".getBytes(UTF_8));
				}
			} else if (path.equals("/plain")) {
				byte[] body = "{\"nextRequestWaitMillis\":77}".getBytes(UTF_8);
				ex.sendResponseHeaders(200, body.length);
				ex.getResponseBody().write(body);
			} else if (path.equals("/moved")) {
				ex.getResponseHeaders().add("Location", "http://127.0.0.1/next");
				ex.sendResponseHeaders(302, -1);
			} else {
				ex.sendResponseHeaders(404, -1);
			}
			ex.close();
		});
		server.start();
		String base = "http://127.0.0.1:" + server.getAddress().getPort();
		BackendCreationConfig cfg = config();
		Map<String, Object> log = new LinkedHashMap<>();
		log.put("source", "app");
		log.put("skip", null);
		log.put("n", 3);
		// The null "skip" entry is left out of the sent JSON. The API key goes in X-Goog-Api-Key,
		// and when the key is null that header is absent, so it reads as null.
		cfg.request = new BatchedLogRequest(List.of(log));
		cfg.apiKey = "k";
		assertEquals("200 null 1234", post(cfg, base + "/gz"));
		assertEquals("{\"logRequest\":[{\"source\":\"app\",\"n\":3}]}", got[0]);
		assertEquals("gzip application/json k", got[1]);
		cfg.apiKey = null;
		assertEquals("200 null 77", post(cfg, base + "/plain"));
		assertEquals("gzip application/json null", got[1]);
		assertEquals("302 http://127.0.0.1/next 0", post(cfg, base + "/moved"));
		assertEquals("404 null 0", post(cfg, base + "/missing"));
		// A log entry holding a bare Object yields code 400 with a wait of 0.
		cfg.request = new BatchedLogRequest(List.of(new Object()));
		assertEquals("400 null 0", post(cfg, base + "/gz"));
		// The port is bound and released at once, so nothing is listening there, and the
		// connection failure comes back as code 500.
		int port;
		try (ServerSocket free = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			port = free.getLocalPort();
		}
		assertEquals("500 null 0", post(cfg, "http://127.0.0.1:" + port + "/gz"));
	}

	/**
	 * Sends through the kind 0 worker around CctTransportBackend and formats code, redirect URL
	 * and wait.
	 */
	static String post(BackendCreationConfig cfg, String url) throws Exception {
		cfg.url = new URL(url);
		HttpResponse r = new Worker(0, new CctTransportBackend()).sendRequest(cfg);
		return r.code + " " + r.redirectUrl + " " + r.nextRequestWaitMillis;
	}

	@Test
	public void backendRegistryAndResponse() {
		BackendRegistry reg = new BackendRegistry(app, new config.BackendCreationConfig(app, new WallClock(), new UptimeClock()));
		// A known name returns the same cached instance on every call. An unknown name returns
		// null each time and is never stored, so only "cct" is a key.
		TransportBackend cct = reg.getBackend("cct");
		assertTrue(cct instanceof CctTransportBackend);
		assertSame(cct, reg.getBackend("cct"));
		assertNull(reg.getBackend("nope"));
		assertNull(reg.getBackend("nope"));
		assertEquals(Set.of("cct"), reg.backends.keySet());

		BackendResponse r = new BackendResponse(2, 5);
		assertEquals(r, new BackendResponse(2, 5));
		assertNotEquals(r, new BackendResponse(3, 5));
		assertNotEquals(r, new BackendResponse(2, 6));
		assertNotEquals(r, "x");
		// The first term is (s ^ 1000003) * 1000003, where status code 1 gives s = 0 and code 2
		// gives s = 1. It is XORed with the wait folded as its low half XOR its high half, so 7 <<
		// 32 | 5 becomes 5 ^ 7 = 2.
		assertEquals(((1 ^ 1000003) * 1000003) ^ 5, r.hashCode());
		assertEquals(1000003 * 1000003 ^ 2, new BackendResponse(1, 7L << 32 | 5).hashCode());
		assertEquals("BackendResponse{status=TRANSIENT_ERROR, nextRequestWaitMillis=5}", r.toString());
		assertEquals("BackendResponse{status=OK, nextRequestWaitMillis=0}", new BackendResponse(1, 0).toString());
		// Code 3 prints FATAL_ERROR, code 4 prints a null status, and code 0 is rejected with
		// "Null status".
		assertTrue(new BackendResponse(3, 0).toString().contains("=FATAL_ERROR,"));
		assertTrue(new BackendResponse(4, 0).toString().contains("=null,"));
		try {
			new BackendResponse(0, 1);
			fail();
		} catch (NullPointerException e) {
			assertEquals("Null status", e.getMessage());
		}
	}

	@Test
	public void jobFinished() {
		JobInfoSchedulerService service = Robolectric.buildService(JobInfoSchedulerService.class).create().get();
		JobParameters params = new JobParameters(null, null, 1, new PersistableBundle(), null, null, 0, false, false,
				false, null, null, null);
		ShadowJobService shadow = Shadow.extract(service);
		// onStartJob returns true but finishes only once the main looper runs the posted work, and
		// it does not ask for a reschedule.
		assertTrue(service.onStartJob(params));
		assertFalse(shadow.getIsJobFinished());
		org.robolectric.Shadows.shadowOf(Looper.getMainLooper()).idle();
		assertTrue(shadow.getIsJobFinished());
		assertFalse(shadow.getIsRescheduleNeeded());
	}
}
