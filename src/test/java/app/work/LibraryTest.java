/*
 * Robolectric tests that exercise assorted library classes, mostly by building a DispatchRunnable
 * from a target, a numeric kind and an argument, running it at once, and then asserting on the
 * target's state. The helpers chain into one another for the task tests: call runs a Callable into
 * a TaskHolder, listen attaches three continuations that record what they saw, and chain completes
 * a source with 1 so that a Step continuation produces the dependent result. The remaining tests
 * cover component specs, client connection callbacks, activity tracking, typeface and sink
 * delivery, cleanup references, swipe settling, fragment effect operations, barcode scanning and
 * the bridge's string helpers.
 */
package app.work;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityThread;
import android.app.Application;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Typeface;
import android.os.Binder;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.SpecialEffectsController;

import api.*;
import app.bridge.AppModule;
import app.bridge.BridgeModule;
import app.media.AudioDecoder;
import client.Client;
import com.google.android.material.behavior.SwipeDismissBehavior;
import common.AccountAccessor;
import common.AccountResponse;
import component.*;
import components.*;
import connection.ConnectionStatus;
import drag.DragHelper;
import errors.TaskException;
import font.FontCallback;
import function.Sink;
import lazy.LazyValue;
import loader.Loader;
import quattro.app.BossAppMainActivity;
import ref.CleanupRef;
import signin.SignInResponse;
import tasks.*;

import java.io.IOException;
import java.lang.ref.ReferenceQueue;
import java.time.Duration;
import java.util.*;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;

import org.json.JSONException;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class LibraryTest {
	/**
	 * Listeners on this executor run on the calling thread before setResult or setException
	 * returns, which is why the logs can be checked right after completing a task.
	 */
	static final ImmediateExecutor NOW = TaskExecutors.immediate;
	static final ConnectionStatus OK = new ConnectionStatus(0);

	/**
	 * Counts onStop calls so that activityTracking can check that dispatch kind 2 stopped the
	 * activity exactly once.
	 */
	public static class Stoppable extends Activity {
		int stops;

		@Override
		protected void onStop() {
			super.onStop();
			stops++;
		}
	}

	/**
	 * Records the value it is chained on and either throws fail or hands back a fresh TaskResult
	 * in made, which the test completes later to drive the chained result.
	 */
	static class Step extends Loader {
		Exception fail;
		Object in;
		TaskResult made;

		@Override
		public TaskResult then(Object value) throws Exception {
			in = value;
			if (fail != null)
				throw fail;
			return made = new TaskResult();
		}
	}

	/**
	 * Runs the dispatch on the calling thread, so any exception it throws reaches the test
	 * directly.
	 */
	static void run(Object first, int kind, Object second) {
		new DispatchRunnable(first, kind, second).run();
	}

	/**
	 * Kind 8 runs the callable and stores the outcome in the holder. As tasks shows, a returned
	 * value becomes the result, a TaskException is kept as it is, and any other exception is
	 * wrapped in a new TaskException whose cause is the original.
	 */
	static TaskResult call(Callable<?> c) {
		TaskHolder h = new TaskHolder();
		run(c, 8, h);
		return h.result;
	}

	/**
	 * The array lets each lambda reach its own continuation's source after construction.
	 * Thread.holdsLock records whether the listener ran while that source's monitor was held, and
	 * the tests expect true.
	 */
	static List<String> listen(TaskResult t) {
		List<String> got = new ArrayList<>();
		Continuation[] c = new Continuation[3];
		c[0] = new Continuation(NOW, (CompleteListener) x -> got.add("complete " + Thread.holdsLock(c[0].source)));
		c[1] = new Continuation(NOW, (FailureListener) e -> got.add("failure " + e.getMessage() + " " + Thread.holdsLock(c[1].source)));
		c[2] = new Continuation(NOW, (ResultListener) r -> got.add("result " + r + " " + Thread.holdsLock(c[2].source)));
		for (Continuation x : c)
			t.listeners.add(x);
		return got;
	}

	/**
	 * Completing first with 1 runs the Step at once through NOW, so s.in is already 1 at the
	 * assertion. The returned task then follows whatever the Step returns or throws.
	 */
	static TaskResult chain(Step s) {
		TaskResult first = new TaskResult(), next = new TaskResult();
		first.listeners.add(new Continuation(NOW, s, next));
		first.setResult(1);
		assertEquals(1, s.in);
		return next;
	}

	/**
	 * Returns the last message logged under the tag, or an empty string when none was, so
	 * asserting "" means nothing was logged.
	 */
	static String log(String tag) {
		List<ShadowLog.LogItem> l = ShadowLog.getLogsForTag(tag);
		return l.isEmpty() ? "" : l.get(l.size() - 1).msg;
	}

	/**
	 * Pulls messages until next returns an empty string. Calling it before an action discards
	 * earlier messages, so the later comparison sees only the new ones.
	 */
	static List<String> drain(AppModule app) {
		List<String> l = new ArrayList<>();
		for (String m; !(m = app.next()).isEmpty();)
			l.add(m);
		return l;
	}

	@Test
	public void tasks() {
		assertEquals("v", call(() -> "v").getResult());
		TaskException te = new TaskException(new Exception());
		assertSame(te, call(() -> { throw te; }).getException());
		IOException io = new IOException("io");
		Exception wrapped = call(() -> { throw io; }).getException();
		assertTrue(wrapped instanceof TaskException);
		assertSame(io, wrapped.getCause());

		// The logs show the order: success fires complete and then result, and failure fires
		// complete and then failure.
		TaskResult ok = new TaskResult(), bad = new TaskResult();
		List<String> okLog = listen(ok), badLog = listen(bad);
		ok.setResult("v");
		bad.setException(io);
		assertEquals(List.of("complete true", "result v true"), okLog);
		assertEquals(List.of("complete true", "failure io true"), badLog);

		// next stays incomplete until the Step's task finishes, then mirrors its result, exception
		// or cancellation. When then throws, a TaskFailure is unwrapped to its cause, a
		// CancellationException cancels next, and any other exception becomes next's exception
		// unchanged.
		Step s = new Step();
		TaskResult next = chain(s);
		assertFalse(next.isComplete());
		s.made.setResult(2);
		assertEquals(2, next.getResult());
		next = chain(s);
		s.made.setException(io);
		assertSame(io, next.getException());
		next = chain(s);
		s.made.setCanceled();
		assertTrue(next.isCanceled());
		s.fail = new TaskFailure(io);
		assertSame(io, chain(s).getException());
		s.fail = new CancellationException();
		assertTrue(chain(s).isCanceled());
		s.fail = new IllegalStateException();
		assertSame(s.fail, chain(s).getException());
	}

	@Test
	public void components() {
		// A null entry in the interface array is rejected with a NullPointerException.
		try {
			new AudioDecoder(Runnable.class, new Class[] {null});
			fail();
		} catch (NullPointerException e) {
			assertEquals("Null interface", e.getMessage());
		}
		AudioDecoder b = new AudioDecoder(Runnable.class, new Class[] {Comparable.class});
		// Declaring a dependency on an interface the builder already provides throws
		// IllegalArgumentException.
		try {
			b.addInterface(new ComponentDependency(Comparable.class));
			fail();
		} catch (IllegalArgumentException expected) {
		}
		b.addInterface(new ComponentDependency(List.class));
		// build refuses to run until codec is set, and the message names the missing factory
		// property.
		try {
			b.build();
			fail();
		} catch (IllegalStateException e) {
			assertEquals("Missing required property: factory.", e.getMessage());
		}
		b.codec = (InstanceFactory) () -> "made";
		ComponentSpec spec = b.build();
		// Changing the builder after build, by adding a Map dependency and a Map owner entry,
		// leaves the built spec unchanged, as the next two assertions show.
		b.addInterface(new ComponentDependency(Map.class));
		((Set) b.owner).add(Map.class);
		assertEquals(Set.of(Runnable.class, Comparable.class), spec.providedInterfaces);
		assertEquals(Set.of(new ComponentDependency(List.class)), spec.dependencies);
		assertEquals("made", spec.factory.create());

		// Kind 19 stores the LazyValue as the state and clears pending. A second call throws
		// IllegalStateException and keeps the first value.
		Deferred d = new Deferred(new Pending());
		LazyValue v = new LazyValue(() -> "x");
		run(d, 19, v);
		assertSame(v, d.state);
		assertNull(d.pending);
		try {
			run(d, 19, new LazyValue(() -> "y"));
			fail();
		} catch (IllegalStateException expected) {
		}
		assertSame(v, d.state);

		// Kind 20 queues the LazyValue without evaluating it, so made stays 0 until resolve yields
		// "a0". After that, a new value appears in values without another resolve.
		Collector c = new Collector();
		int[] made = {0};
		run(c, 20, new LazyValue(() -> "a" + made[0]++));
		assertEquals(0, made[0]);
		assertEquals(List.of("a0"), c.resolve());
		run(c, 20, new LazyValue(() -> "b"));
		assertEquals(List.of("a0", "b"), c.values);
	}

	@Test
	public void apiClient() {
		// The handle reports into the entry stored under key "k", so e.status shows what each
		// callback recorded.
		ClientManager m = new ClientManager();
		ClientEntry e = new ClientEntry();
		m.clients.put("k", e);
		Set<String> own = Set.of("own"), signed = Set.of("signed");
		Client cl = new Client(own);
		ClientHandle h = new ClientHandle(cl, m, "k");
		// Kind 3 with status 8 records code 8 and leaves the client disconnected. With OK it
		// connects using the client's own scopes and no accessor.
		run(new ConnectionStatus(8), 3, h);
		assertEquals(8, e.status.code);
		assertFalse(h.ready || cl.isConnected());
		run(OK, 3, h);
		assertTrue(h.ready && cl.isConnected());
		assertSame(own, cl.connectedScopes);
		assertNull(cl.accessor);

		// Kind 4 with a successful sign-in connects the client through the returned binder with
		// the signed scopes and releases one latch permit. Clearing the scopes and sending OK
		// again brings the signed scopes back.
		Binder binder = new Binder();
		SignInResultHolder s = new SignInResultHolder(h, signed);
		run(new SignInResponse(OK, new AccountResponse(OK, binder)), 4, s);
		assertSame(binder, cl.accessor.asBinder());
		assertSame(signed, cl.connectedScopes);
		assertEquals(1, s.latch.availablePermits());
		cl.connectedScopes = null;
		run(OK, 3, h);
		assertSame(signed, cl.connectedScopes);

		// This handle never received an OK status, so the sign-in only stores the scopes and
		// accessor on the handle and leaves the client disconnected.
		Client other = new Client(own);
		ClientHandle waiting = new ClientHandle(other, m, "k");
		run(new SignInResponse(OK, new AccountResponse(OK, binder)), 4, new SignInResultHolder(waiting, signed));
		assertSame(signed, waiting.scopes);
		assertSame(binder, waiting.accessor.asBinder());
		assertFalse(other.isConnected());

		// When connect throws SecurityException, the entry gets code 10 and the client records the
		// broker failure as its disconnect reason.
		Client refused = new Client(own) {
			@Override
			public synchronized void connect(AccountAccessor a, Set scopes) {
				throw new SecurityException();
			}
		};
		run(OK, 3, new ClientHandle(refused, m, "k"));
		assertEquals(10, e.status.code);
		assertEquals("Failed to get service from broker.", refused.disconnectReason);

		// Each row is {outer code, inner code, expected entry code}. For example, {0, 5, 5}: the
		// outer status succeeds, so the inner 5 is recorded. With both at 0 but a null binder, the
		// result is 4. The latch is released in every case.
		for (int[] c : new int[][] {{0, 0, 4}, {0, 5, 5}, {7, 0, 7}}) {
			s = new SignInResultHolder(h, signed);
			run(new SignInResponse(new ConnectionStatus(c[0]), new AccountResponse(new ConnectionStatus(c[1]), null)), 4, s);
			assertEquals(c[2], e.status.code);
			assertEquals(1, s.latch.availablePermits());
		}
	}

	@Test
	public void activityTracking() {
		ActivityWatcher w = new ActivityWatcher();
		Application app = RuntimeEnvironment.getApplication();
		// Kind 0 assigns currentActivity directly, even when the value is not an Activity.
		run(w, 0, "current");
		assertEquals("current", w.currentActivity);
		app.registerActivityLifecycleCallbacks(w);
		Stoppable a = Robolectric.buildActivity(Stoppable.class).setup().get();
		assertSame(a, w.currentActivity);
		// After kind 1 with the application, setting up another activity no longer changes
		// currentActivity.
		run(w, 1, app);
		Robolectric.buildActivity(Stoppable.class).setup();
		assertSame(a, w.currentActivity);

		// Kind 2 with the activity's token and the ActivityThread stops that activity once. A
		// non-thread second argument logs nothing, and an unknown token logs the exception message
		// under ActivityRecreator.
		Object thread = ActivityThread.currentActivityThread();
		run(a.getActivityToken(), 2, thread);
		assertEquals(1, a.stops);
		run(a.getActivityToken(), 2, new Object());
		assertEquals("", log("ActivityRecreator"));
		run(new Binder(), 2, thread);
		assertEquals("Exception while invoking performStopActivity", log("ActivityRecreator"));
	}

	@Test
	public void fontSinkCleanup() throws Exception {
		List<Object> got = new ArrayList<>();
		Loader loader = new Step();
		// With no callback set, the DEFAULT typeface is dropped. Once a callback is set, kind 5
		// forwards the typeface and kind 6 passes the value to the Sink.
		run(loader, 5, Typeface.DEFAULT);
		loader.callback = (FontCallback) got::add;
		run(loader, 5, Typeface.MONOSPACE);
		run((Sink) got::add, 6, "sunk");
		assertEquals(List.of(Typeface.MONOSPACE, "sunk"), got);

		// Three references share the registry, and gone is removed by hand beforehand. The kind 7
		// thread drains the queue and must stop within five seconds with the registry empty, which
		// covers a dequeued reference that is already absent. It is a daemon so that a thread
		// still running cannot keep the JVM alive.
		ReferenceQueue<Object> q = new ReferenceQueue<>();
		Set<Object> registry = Collections.synchronizedSet(new HashSet<>());
		CleanupRef gone = new CleanupRef(this, q, registry, this);
		registry.remove(gone);
		CleanupRef r1 = new CleanupRef(this, q, registry, this), r2 = new CleanupRef(this, q, registry, this);
		Thread t = new Thread(new DispatchRunnable(q, 7, registry));
		t.setDaemon(true);
		t.start();
		gone.enqueue();
		r1.enqueue();
		r2.enqueue();
		t.join(5000);
		assertFalse(t.isAlive());
		assertTrue(registry.isEmpty());
	}

	@Test
	public void swipeSettleAndTransition() {
		Activity a = Robolectric.buildActivity(Activity.class).setup().get();
		FrameLayout root = new FrameLayout(a);
		View v = new View(a);
		root.addView(v, 10, 10);
		a.setContentView(root);
		shadowOf(Looper.getMainLooper()).idle();
		SwipeDismissBehavior b = new SwipeDismissBehavior();
		// With a drag helper settling toward 8, one run moves the view to 4, and idling the main
		// looper for a second brings it to 8.
		new DispatchRunnable(b, v, false).run();
		b.viewDragHelper = new DragHelper();
		b.viewDragHelper.settleTo(v, 8);
		new DispatchRunnable(b, v, false).run();
		assertEquals(4, v.getLeft());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals(8, v.getLeft());

		// Running remove detaches v. Running it again after v is re-added leaves v attached. The
		// hide run makes root INVISIBLE, and afterwards the operation list is empty.
		ArrayList<SpecialEffectsController.Operation> ops = new ArrayList<>();
		SpecialEffectsController.Operation remove = new SpecialEffectsController.Operation(new Fragment(v), Closer.REMOVED),
				hide = new SpecialEffectsController.Operation(new Fragment(root), View.INVISIBLE);
		ops.add(remove);
		ops.add(hide);
		new DispatchRunnable(new SpecialEffectsController(), ops, remove).run();
		assertNull(v.getParent());
		root.addView(v);
		new DispatchRunnable(new SpecialEffectsController(), ops, remove).run();
		assertSame(root, v.getParent());
		new DispatchRunnable(new SpecialEffectsController(), ops, hide).run();
		assertEquals(View.INVISIBLE, root.getVisibility());
		assertTrue(ops.isEmpty());
	}

	@Test
	public void barcodeScan() {
		BossAppMainActivity a = Robolectric.buildActivity(BossAppMainActivity.class).setup().get();
		// The bridge is reached through the name "$$app" on the web view. Draining first drops
		// startup messages, so each scan is checked on its own "app\fbarcode\f" message with an
		// empty payload.
		AppModule app = (AppModule) shadowOf(a.mainWebView).getJavascriptInterface("$$app");
		drain(app);
		app.scanBarcode();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(List.of("app\fbarcode\f"), drain(app));
		assertTrue(log("CodeScanner").startsWith("status 207"));

		// Installing this package with this version code changes the logged outcome from status
		// 207 to a cancelled scan, while the bridge message stays the same.
		PackageInfo gms = new PackageInfo();
		gms.packageName = "com.google.android.gms";
		gms.versionCode = 221500000;
		gms.applicationInfo = new ApplicationInfo();
		gms.applicationInfo.packageName = gms.packageName;
		shadowOf(a.getPackageManager()).installPackage(gms);
		app.scanBarcode();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(List.of("app\fbarcode\f"), drain(app));
		assertTrue(log("CodeScanner").contains("scan cancelled"));
	}

	@Test
	public void bridgeHelpers() throws JSONException {
		// Hex decoding accepts either case, and bytesToHex writes the first n bytes in upper case.
		// For example, "A1FF" gives 0xA1 and 0xFF (-1), and "a1f" still starts with 0xA1.
		byte[] bytes = BridgeModule.hexToBytes("A1FF");
		assertArrayEquals(new byte[] {(byte) 0xA1, -1}, bytes);
		assertEquals("A1FF", BridgeModule.bytesToHex(2, bytes));
		assertEquals("A1", BridgeModule.bytesToHex(1, BridgeModule.hexToBytes("a1f")));
		// A name may have a leading space and up to 128 characters. It is rejected when null,
		// empty, only whitespace, 129 characters long, or containing a backslash, slash, colon,
		// star, question mark, quote, angle bracket, bar or newline.
		assertTrue(BridgeModule.isValidName(" ok name.wav"));
		assertTrue(BridgeModule.isValidName("x".repeat(128)));
		for (String bad : new String[] {null, "", " \t", "x".repeat(129), "a\\b", "a/b", "a:b", "a*b", "a?b", "a\"b", "a<b", "a>b", "a|b", "a\nb"})
			assertFalse(bad, BridgeModule.isValidName(bad));
		// Only the four MIDI keys are returned and extra fields are ignored. Leaving out any one
		// of them throws JSONException.
		String json = "{\"MIDIDeviceNameKey\":\"d\",\"MIDIEntityNameKey\":\"e\",\"MIDIEndpointUIDKey\":\"u\",\"MIDIEndpointIndexKey\":\"0\"";
		assertEquals(Map.of("MIDIDeviceNameKey", "d", "MIDIEntityNameKey", "e", "MIDIEndpointUIDKey", "u", "MIDIEndpointIndexKey", "0"),
				BridgeModule.parseDeviceInfo(json + ",\"other\":1}"));
		try {
			BridgeModule.parseDeviceInfo(json.replace("\"MIDIEntityNameKey\":\"e\",", "") + "}");
			fail();
		} catch (JSONException expected) {
		}
	}
}
