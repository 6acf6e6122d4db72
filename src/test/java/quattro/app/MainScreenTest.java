/*
 * Tests the main activity: bridge module registration, how queued messages reach the page, shared
 * text, orientation, request routing in the WebView client, page permissions and file choosers,
 * the second WebView's scaling, window insets, back handling, teardown and exit. start() sets
 * flags on the not-yet-created activity before setup, so onCreate already sees them. Most checks
 * read the WebView shadow or drain the "$$app" queue.
 */
package quattro.app;

import static android.content.pm.ActivityInfo.*;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Insets;
import android.net.Uri;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import app.bridge.AppModule;
import app.bridge.BridgeModule;
import app.bridge.HttpBridge;
import app.webview.ActivityContext;
import app.webview.AppWebChromeClient;
import app.webview.AppWebViewClient;
import app.webview.ScanTask;
import bridge.OrientationBridge;
import webview.BossWebView;
import webview.PageClient;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
	/**
	 * The activity evaluates this script to tell the page that messages are waiting.
	 */
	private static final String TRIGGER = "window.$event.trigger()";
	private ActivityController<BossAppMainActivity> ctl;
	private BossAppMainActivity a;
	private AppModule app;

	private void start(boolean web, boolean back, int theme) {
		ctl = Robolectric.buildActivity(BossAppMainActivity.class);
		ctl.get().webEnabled = web;
		ctl.get().backCallbackEnabled = back;
		// The theme has to be applied before setup creates the content views for it to take
		// effect.
		if (theme != 0)
			ctl.get().setTheme(theme);
		a = ctl.setup().get();
		idle();
		app = (AppModule) js("$$app");
	}

	private void start() {
		start(false, false, 0);
	}

	private Object js(String name) {
		return shadowOf(a.mainWebView).getJavascriptInterface(name);
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private List<String> drain() {
		var list = new ArrayList<String>();
		for (String m; !(m = app.next()).isEmpty();)
			list.add(m);
		return list;
	}

	private String evaluated() {
		return shadowOf(a.mainWebView).getLastEvaluatedJavascript();
	}

	private static WebResourceRequest req(String url) {
		return new WebResourceRequest() {
			public Uri getUrl() { return Uri.parse(url); }
			public boolean isForMainFrame() { return true; }
			public boolean isRedirect() { return false; }
			public boolean hasGesture() { return true; }
			public String getMethod() { return "GET"; }
			public Map<String, String> getRequestHeaders() { return Map.of(); }
		};
	}

	static final class Perm extends PermissionRequest {
		final String origin, resource;
		String[] granted;
		boolean denied;
		Perm(String origin, String resource) { this.origin = origin; this.resource = resource; }
		public Uri getOrigin() { return Uri.parse(origin); }
		public String[] getResources() { return new String[] { resource }; }
		public void grant(String[] r) { granted = r; }
		public void deny() { denied = true; }
	}

	static final WebChromeClient.FileChooserParams PARAMS = new WebChromeClient.FileChooserParams() {
		public int getMode() { return MODE_OPEN; }
		public String[] getAcceptTypes() { return new String[] { "audio/*" }; }
		public boolean isCaptureEnabled() { return false; }
		public CharSequence getTitle() { return null; }
		public String getFilenameHint() { return null; }
		public Intent createIntent() { return null; }
	};

	private static Intent picked(String uri) {
		return new Intent().setData(Uri.parse(uri));
	}

	@Test
	public void startsAndRegistersModules() {
		start();
		assertEquals("http://localhost/www/index.html", shadowOf(a.mainWebView).getLastLoadedUrl());
		for (String s : new String[] { "bssUtil", "bssDevice", "bssBle", "midi", "app", "audio", "http",
				"keychain", "player", "recorder", "rwc" }) {
			var m = (BridgeModule) js("$$" + s);
			assertNotNull(s, m);
			assertEquals(s, m.scheme());
			assertSame(m, a.findPlugin(s));
		}
	}

	@Test
	public void messagesReachThePage() {
		start();
		var util = (BridgeModule) js("$$bssUtil");
		util.queueMessage("bssUtil\fa");
		idle();
		// Before the page has drained the queue for the first time, queued messages trigger no
		// script.
		assertNull(evaluated());
		List<String> early = drain();
		assertEquals("bssUtil\fa", early.get(early.size() - 1));
		assertFalse(a.flushing);
		util.queueMessage("x\f1");
		util.queueMessage("x\f2");
		idle();
		// Two messages queued together cause one trigger.
		assertEquals(TRIGGER, evaluated());
		a.mainWebView.evaluateJavascript("mark", null);
		util.queueMessage("x\f3");
		idle();
		// While undrained messages remain, no new trigger is sent, so the last evaluated script is
		// still "mark".
		assertEquals("mark", evaluated());
		assertEquals(List.of("x\f1", "x\f2", "x\f3"), drain());
		assertFalse(a.flushing);
		util.queueMessage("x\f4");
		idle();
		// Once the queue has been drained, the next message triggers again.
		assertEquals(TRIGGER, evaluated());
		assertEquals(List.of("x\f4"), drain());
	}

	@Test
	public void sharedTextReachesThePage() {
		start();
		drain();
		var send = new Intent(Intent.ACTION_SEND).setType("text/plain");
		ctl.newIntent(new Intent(send).putExtra(Intent.EXTRA_TEXT, "hi"));
		assertEquals(List.of("bssUtil\fonShareOpen\ftext/plain\fhi"), drain());
		ctl.newIntent(send);
		// A share missing either the text/plain type or the text extra queues nothing.
		ctl.newIntent(new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_TEXT, "hi"));
		assertEquals(List.of(), drain());
	}

	@Test
	public void orientation() {
		start();
		var o = (OrientationBridge) js("$$bssDevice");
		// Each pair is a page orientation code and the screen orientation it should request: 0
		// gives portrait, 32 unspecified, 16 sensor landscape.
		int[][] cases = { { 0, SCREEN_ORIENTATION_PORTRAIT }, { 32, SCREEN_ORIENTATION_UNSPECIFIED },
				{ 16, SCREEN_ORIENTATION_SENSOR_LANDSCAPE } };
		for (int[] c : cases) {
			o.setOrientation("" + c[0]);
			assertEquals(c[1], a.getRequestedOrientation());
			assertEquals(c[0], o.orientation());
		}
		// An unknown code throws with this message and keeps the orientation that was requested
		// before.
		var e = assertThrows(IllegalArgumentException.class, () -> o.setOrientation("8"));
		assertEquals("InvalidOrientationArg: 8", e.getMessage());
		assertEquals(SCREEN_ORIENTATION_SENSOR_LANDSCAPE, a.getRequestedOrientation());
	}

	@Test
	public void pageNavigation() throws Exception {
		start();
		drain();
		var v = a.mainWebView;
		var c = (AppWebViewClient) shadowOf(v).getWebViewClient();
		// Local www files are served from the app's assets with their MIME type and an open CORS
		// header. A missing file returns null, leaving the request to the WebView.
		WebResourceResponse r = c.shouldInterceptRequest(v, req("http://localhost/www/index.html"));
		assertEquals("text/html", r.getMimeType());
		assertEquals("*", r.getResponseHeaders().get("Access-Control-Allow-Origin"));
		assertTrue(new String(r.getData().readAllBytes(), UTF_8).contains("$$app.next()"));
		assertNull(c.shouldInterceptRequest(v, req("http://localhost/www/none.js")));
		assertFalse(c.shouldOverrideUrlLoading(v, req("http://localhost/www/other.html")));
		assertFalse(c.shouldOverrideUrlLoading(v, req("http://127.0.0.1")));
		assertTrue(c.shouldOverrideUrlLoading(v, req("http://localhost/f/a.zip")));
		assertEquals(List.of("app\fdownload\fhttp://localhost/f/a.zip"), drain());
		// An external page is also taken over, but it queues no message.
		assertTrue(c.shouldOverrideUrlLoading(v, req("https://example.com/a.html")));
		assertEquals(List.of(), drain());
	}

	@Test
	public void pagePermissionsAndFileChooser() {
		start();
		var cc = (AppWebChromeClient) shadowOf(a.mainWebView).getWebChromeClient();
		// Audio capture asks for both permissions under request code 7. It is granted only when
		// every permission is granted, so { 0, -1 } denies it.
		for (int grant : new int[] { 0, -1 }) {
			var p = new Perm("http://localhost/", PermissionRequest.RESOURCE_AUDIO_CAPTURE);
			cc.onPermissionRequest(p);
			var asked = shadowOf(a).getLastRequestedPermission();
			assertEquals(7, asked.requestCode);
			assertArrayEquals(new String[] { "android.permission.RECORD_AUDIO",
					"android.permission.MODIFY_AUDIO_SETTINGS" }, asked.requestedPermissions);
			a.onRequestPermissionsResult(7, asked.requestedPermissions, new int[] { 0, grant });
			assertEquals(grant == 0, p.granted != null);
			assertEquals(grant != 0, p.denied);
		}
		var ok = new Perm("http://localhost/", PermissionRequest.RESOURCE_MIDI_SYSEX);
		var bad = new Perm("https://example.com/", PermissionRequest.RESOURCE_MIDI_SYSEX);
		// MIDI sysex is granted straight away to the localhost origin and denied to any other.
		cc.onPermissionRequest(ok);
		cc.onPermissionRequest(bad);
		assertArrayEquals(ok.getResources(), ok.granted);
		assertTrue(bad.denied);

		var got = new ArrayList<Uri[]>();
		for (int result : new int[] { Activity.RESULT_OK, Activity.RESULT_CANCELED }) {
			cc.onShowFileChooser(a.mainWebView, got::add, PARAMS);
			var f = shadowOf(a).getNextStartedActivityForResult();
			assertEquals(8, f.requestCode);
			assertEquals(Intent.ACTION_GET_CONTENT, f.intent.getAction());
			a.onActivityResult(8, result, picked("content://x/1"));
			// Each chooser takes only its first result: the second onActivityResult is ignored,
			// leaving two callbacks in total, and a cancel delivers null.
			a.onActivityResult(8, result, picked("content://x/2"));
		}
		assertEquals(2, got.size());
		assertEquals("content://x/1", got.get(0)[0].toString());
		assertNull(got.get(1));
	}

	@Test
	public void secondWebView() {
		RuntimeEnvironment.setQualifiers("+xhdpi");
		start(true, false, 0);
		BossWebView w = a.webView;
		var sw = shadowOf(w);
		assertEquals(View.GONE, w.getVisibility());
		assertSame(w.bridge, sw.getJavascriptInterface("bts"));
		assertSame(w.bridge, sw.getWebViewClient());
		assertSame(a.chromeClient, sw.getWebChromeClient());
		var page = (PageClient) js("$$page");
		assertSame(page, a.findPlugin("page"));
		assertSame(w, page.webView);
		assertSame(page, w.bridge.pageClient);
		// At xhdpi, a density of 2, the initial scale is 200.
		assertEquals(200d, w.scale, 0);
		a.luaResX = 800;
		a.luaResY = 600;
		a.mainWebView.setRight(1000);
		a.mainWebView.setBottom(500);
		a.mainWebView.requestLayout();
		idle();
		// The height ratio 500/600 ≈ 0.833 is smaller than the width ratio 1000/800 = 1.25, and 83
		// is that smaller ratio as a whole percentage.
		assertEquals(83d, w.scale, 0);

		var got = new ArrayList<Uri[]>();
		a.chromeClient.onShowFileChooser(w, got::add, PARAMS);
		// The second WebView's chooser uses request code 11, not 8, and ignores a repeated result
		// in the same way.
		assertEquals(11, shadowOf(a).getNextStartedActivityForResult().requestCode);
		a.onActivityResult(11, Activity.RESULT_OK, picked("content://x/1"));
		a.onActivityResult(11, Activity.RESULT_OK, picked("content://x/2"));
		assertEquals(1, got.size());
		assertEquals("content://x/1", got.get(0)[0].toString());
		a.chromeClient.onShowFileChooser(w, got::add, PARAMS);
		a.onActivityResult(11, Activity.RESULT_CANCELED, null);
		assertEquals(2, got.size());
		assertNull(got.get(1));
		// After the cancel the callback is cleared, so a late result has nowhere to go.
		assertNull(a.chromeClient.filePathCallback);
	}

	@Test
	public void window() {
		int light = WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS;
		start(false, false, android.R.style.Theme_Material_Light_LightStatusBar);
		assertEquals(light, a.getWindow().getInsetsController().getSystemBarsAppearance() & light);
		start();
		var win = a.getWindow();
		assertNotEquals(0, win.getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		assertEquals(Color.TRANSPARENT, win.getNavigationBarColor());
		assertEquals(WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES,
				win.getAttributes().layoutInDisplayCutoutMode);
		assertEquals(0, win.getInsetsController().getSystemBarsAppearance() & light);

		View content = a.findViewById(android.R.id.content), root = a.findViewById(R.id.root);
		var in = new WindowInsets.Builder()
				.setInsets(WindowInsets.Type.statusBars(), Insets.of(0, 50, 0, 0))
				.setInsets(WindowInsets.Type.navigationBars(), Insets.of(48, 0, 0, 40))
				.setInsets(WindowInsets.Type.tappableElement(), Insets.of(0, 0, 0, 40))
				.setInsets(WindowInsets.Type.displayCutout(), Insets.of(0, 0, 30, 0)).build();
		// The status bar inset goes to the content view's top padding, while the root gets the
		// cutout's 30 on the right and the 40 at the bottom. The navigation bar's left 48 does not
		// reach it.
		content.dispatchApplyWindowInsets(in);
		assertEquals(50, content.getPaddingTop());
		assertEquals(List.of(0, 0, 30, 40), List.of(root.getPaddingLeft(), root.getPaddingTop(),
				root.getPaddingRight(), root.getPaddingBottom()));
		// The main WebView consumes the insets it is given.
		assertTrue(a.mainWebView.dispatchApplyWindowInsets(in).isConsumed());
	}

	@Test
	public void back() {
		start(false, true, 0);
		// With the back callback enabled, Back stays inside the app. Without it, the activity
		// finishes.
		a.onBackPressed();
		assertFalse(a.isFinishing());
		start();
		a.onBackPressed();
		assertTrue(a.isFinishing());
	}

	@Test
	public void lifecycle() {
		start(true, false, 0);
		BossWebView w = a.webView;
		var main = a.mainWebView;
		var page = (PageClient) js("$$page");
		var http = (HttpBridge) js("$$http");
		var dm = http.downloader;
		assertSame(http, dm.listener);
		ctl.pause();
		// Pausing keeps the plugins and the second WebView attached.
		assertEquals(5, a.plugins.size());
		assertSame(w, page.webView);
		// Destroy drops the plugin list, destroys both WebViews, detaches the page client and
		// clears the shared plugins and the downloader's listener.
		ctl.stop().destroy();
		assertNull(a.plugins);
		assertNull(a.webView);
		assertTrue(shadowOf(w).wasDestroyCalled());
		assertTrue(shadowOf(main).wasDestroyCalled());
		assertNull(page.webView);
		assertTrue(a.sharedPlugins.isEmpty());
		assertNull(dm.listener);
	}

	@Test
	public void exitPostsTheEndTask() {
		start();
		app.exit();
		// exit() posts a ScanTask on the main handler. The head of the main queue is read through
		// the queue's private field, then removed so the task never runs and the queue is left
		// idle.
		Message m = ReflectionHelpers.getField(Looper.getMainLooper().getQueue(), "mMessages");
		Runnable r = m.getCallback();
		ActivityContext.mainHandler.removeCallbacks(r);
		var t = (ScanTask) r;
		// Task type 2 is the end task posted for exit, bound to this activity.
		assertEquals(2, t.taskType);
		assertSame(a, t.activity);
		assertTrue(shadowOf(Looper.getMainLooper()).isIdle());
	}
}
