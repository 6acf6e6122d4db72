/*
 * Holds one object that serves many callback interfaces, each working on the `target` it was built
 * with. It covers MIDI send and notify paths, menu hover and close routing, and window inset
 * handling for a coordinator layout. It also provides factory and database steps for an event
 * store, asset and file copying into app directories, path checks against app-owned roots, and a
 * gzip JSON upload over HTTP. Each method casts `target` to the single type it needs, so a Worker
 * must only be invoked through the interface that matches its target. `kind` picks the branch in
 * `get()` and `runDatabaseTask()`.
 */
package app.bridge;

import view.OnApplyWindowInsetsListener;
import view.WindowInsetsCompat;
import view.WindowInsetsImpl;

import support.Logging;
import support.WorkInitializer;

import app.webview.ActivityContext;
import app.webview.SaveDialogTask;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.widget.ActionMenuView;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.fragment.app.FragmentMenuProvider;

import widget.ActionMenuPresenter;
import widget.MenuItemHoverListener;
import widget.OnMenuItemClickListener;
import widget.PageChangeListener;
import widget.ToolbarMenuCallback;

import menu.CascadingMenuInfo;
import menu.CascadingMenuPopup;
import menu.MenuBuilder;
import menu.MenuBuilderCallback;
import menu.MenuItemImpl;
import menu.MenuPresenterCallback;
import menu.SubMenuBuilder;

import device.DeviceModule;

import midi.MidiConnectListener;
import midi.MidiConnection;
import midi.MidiEventListener;

import layout.CoordinatorLayoutParams;

import backend.BackendCreationConfig;

import persistence.CursorFunctions;
import persistence.EventStoreConfig;
import persistence.SQLiteEventStore;
import persistence.SchemaManager;

import runtime.TransportContext;

import core.ContextHolder;
import time.WallClock;
import clock.UptimeClock;
import provide.Provider;
import inject.Factory;
import sync.CriticalSection;

import cct.CctTransportBackend;
import cct.HttpResponse;

import model.BatchedLogRequest;
import model.LogResponse;

import encoding.EncodingException;

import json.JsonEncoder;
import json.JsonEncoderConfig;
import json.JsonEncoderContext;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.UnknownHostException;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Objects;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.json.JSONObject;

public class Worker implements MidiEventListener, MidiConnectListener, MenuItemHoverListener, MenuPresenterCallback,
		MenuBuilderCallback, PageChangeListener, Factory, CriticalSection, OnApplyWindowInsetsListener {

	// Selects which behaviour get() and runDatabaseTask() perform
	public final int kind;
	/**
	 * The object every method casts and acts on; calling a method whose cast does not fit this
	 * object's runtime type throws ClassCastException.
	 */
	public final Object target;

	/**
	 * With an open connection only `msg` goes to the output; `sys` is used only on the
	 * no-connection path.
	 */
	public void sendMidiData(byte[] msg, byte[] sys) {
		DeviceModule module = (DeviceModule) this.target;
		MidiConnection connection = module.connection;
		if (connection != null) {
			connection.output.send(msg);
		} else {
			// Without a connection the bytes are queued as a form-feed separated text message;
			// outside mode 2 the SysEx bytes go first.
			if (module.mode == 2) {
				// The trailing field is milliseconds from `System.nanoTime()`, which is relative
				// to an arbitrary origin and not wall-clock time.
				String msgs = "midi\fmessage\f" + BridgeModule.bytesToHex(msg.length, msg) + "\f" + (System.nanoTime() / 1000000L);
				module.queueMessage(msgs);
			} else {
				// Prepend the SysEx bytes to the message
				if (sys != null && sys.length > 0) {
					byte[] sDataAll = new byte[(msg != null ? msg.length : 0) + sys.length];
					System.arraycopy(sys, 0, sDataAll, 0, sys.length);
					if (msg != null && msg.length > 0) {
						System.arraycopy(msg, 0, sDataAll, sys.length, msg.length);
					}
					msg = sDataAll;
				}
				module.queueMessage("midi\fmessage\f" + BridgeModule.bytesToHex(msg.length, msg) + "\f" + (System.nanoTime() / 1000000L));
			}
		}
	}

	@Override
	public void notifyMidiChanged() {
		String msg = "midi\fchanged";
		((DeviceModule) this.target).queueMessage(msg);
	}

	@Override
	public void scheduleSelect(MenuBuilder menu, MenuItemImpl item) {
		CascadingMenuPopup popup = (CascadingMenuPopup) this.target;
		Handler handler = popup.subMenuHoverHandler;
		// Clearing every pending callback first means only the most recent hover can fire.
		handler.removeCallbacksAndMessages(null);
		int indexOf = -1;
		ArrayList<CascadingMenuInfo> showingMenus = popup.showingMenus;
		int count = showingMenus.size();
		// Linear search for the showing menu that owns the hovered item; -1 means it is not shown
		// and nothing is posted.
		for (int i = 0; i < count; i++) {
			if (menu == showingMenus.get(i).menu) {
				indexOf = i;
				break;
			}
		}
		if (indexOf != -1) {
			int next = indexOf + 1;
			// The menu after the hovered one, or null when the hovered menu is the last shown,
			// e.g. index 2 of 3 gives null.
			CascadingMenuInfo nextInfo = next < showingMenus.size() ? showingMenus.get(next) : null;
			// `menu` is the token, so `cancelPending` can remove exactly this post; it runs 200 ms
			// after now on the uptime clock.
			handler.postAtTime(new SaveDialogTask(this, nextInfo, item, menu, 1), menu,
					SystemClock.uptimeMillis() + 200);
		}
	}

	@Override
	public Object get() {
		switch (this.kind) {
		// Kind 15 builds a config from the holder's context plus fresh wall and uptime clocks.
		case 15: return new BackendCreationConfig((Context) ((ContextHolder) this.target).context, new WallClock(), new UptimeClock(), 16);
		case 19: {
			WallClock wallClock = new WallClock();
			UptimeClock uptimeClock = new UptimeClock();
			// The target must itself be a Worker whose `get()` yields a SchemaManager, which means
			// its kind is neither 15 nor 19.
			SchemaManager schemaManager = (SchemaManager) ((Worker) this.target).get();
			return new SQLiteEventStore(wallClock, uptimeClock, EventStoreConfig.DEFAULT, schemaManager);
		}
		// Any other kind reads the context from a Provider target and builds the schema manager.
		default: return new SchemaManager(4, (Context) ((Provider) this.target).get(), "com.google.android.datatransport.events");
		}
	}

	@Override
	public Object runDatabaseTask() {
		switch (this.kind) {
		case 17: {
			SQLiteEventStore store = (SQLiteEventStore) this.target;
			// Cutoff is now minus the configured cleanup age, e.g. 1,000,000 − 100,000 = 900,000,
			// so events stamped below 900,000 are deleted.
			long time = store.wallClock.getTime() - store.config.eventCleanUpAge;
			SQLiteDatabase database = store.getDb();
			database.beginTransaction();
			try {
				int events = database.delete("events", "timestamp_ms < ?", new String[]{String.valueOf(time)});
				// Marking success before the finally is what makes `endTransaction` commit; an
				// exception skips it and rolls back.
				database.setTransactionSuccessful();
				// Returns the number of rows deleted; zero when nothing is older than the cutoff.
				return Integer.valueOf(events);
			} finally {
				database.endTransaction();
			}
		}
		default: {
			WorkInitializer initializer = (WorkInitializer) this.target;
			SQLiteDatabase database = ((SQLiteEventStore) initializer.store).getDb();
			database.beginTransaction();
			List<TransportContext> activeContexts;
			try {
				// Lists each transport context that has at least one stored event, once each
				// thanks to `distinct`.
				String query = "SELECT distinct t._id, t.backend_name, t.priority, t.extras FROM transport_contexts AS t, events AS e WHERE e.context_id = t._id";
				activeContexts = SQLiteEventStore.tryWithCursor(database.rawQuery(query, new String[0]),
						CursorFunctions.loadContexts);
				database.setTransactionSuccessful();
			} finally {
				database.endTransaction();
			}
			// Scheduling happens after the transaction has ended, so the database is not held
			// during the scheduler calls.
			Iterator<TransportContext> iterator = activeContexts.iterator();
			while (iterator.hasNext()) {
				((BackendCreationConfig) initializer.scheduler).schedule(iterator.next(), 1, false);
			}
			return null;
		}
		}
	}

	@Override
	public WindowInsetsCompat onApplyWindowInsets(View view, WindowInsetsCompat windowInsetsCompat) {
		WindowInsetsImpl impl = windowInsetsCompat.impl;
		CoordinatorLayout layout = (CoordinatorLayout) this.target;
		// Identical insets are ignored, so repeated dispatches do not trigger a layout pass.
		if (!Objects.equals(layout.mLastInsets, windowInsetsCompat)) {
			layout.mLastInsets = windowInsetsCompat;
			// A status bar background is drawn only when there is a positive top system inset.
			layout.mDrawStatusBarBackground = windowInsetsCompat.getSystemWindowInsetTop() > 0;
			// Drawing is skipped only when there is neither a status bar background nor a view
			// background.
			layout.setWillNotDraw(!layout.mDrawStatusBarBackground && layout.getBackground() == null);
			if (!impl.isConsumed()) {
				int childCount = layout.getChildCount();
				for (int i = 0; i < childCount; i++) {
					View childAt = layout.getChildAt(i);
					// Each fitting child's behavior gets the insets the ones before it left, until
					// one consumes them.
					CoordinatorLayout.Behavior behavior = ((CoordinatorLayoutParams) childAt.getLayoutParams()).behavior;
					if (childAt.getFitsSystemWindows() && behavior != null
							&& (windowInsetsCompat = behavior.onApplyWindowInsets(layout, childAt, windowInsetsCompat)).impl.isConsumed()) {
						break;
					}
				}
			}
			layout.requestLayout();
		}
		return windowInsetsCompat;
	}

	@Override
	public boolean onOpenSubMenu(MenuBuilder menu) {
		ActionMenuPresenter presenter = (ActionMenuPresenter) this.target;
		// Returns false for the presenter's own menu; other menus are passed on to its callback,
		// and the result is false when no callback is set.
		if (menu == presenter.menu) {
			return false;
		}
		MenuPresenterCallback callback = presenter.callback;
		return callback != null && callback.onOpenSubMenu(menu);
	}

	@Override
	public void onCloseMenu(MenuBuilder menu, boolean closeAll) {
		// Closing a submenu also closes the root of its parent menu before the presenter's
		// callback is told.
		if (menu instanceof SubMenuBuilder) {
			((SubMenuBuilder) menu).parentMenu.getRootMenu()
				.close(false);
		}
		MenuPresenterCallback callback = ((ActionMenuPresenter) this.target).callback;
		if (callback != null) {
			callback.onCloseMenu(menu, closeAll);
		}
	}

	public void copyAsset(String assetPath, String destPath) throws Exception {
		InputStream is = null;
		FileOutputStream fos = null;
		String error = null;
		// Failures are captured as a message so both streams are closed before the single rethrow
		// below.
		try {
			is = ((ActivityContext) this.target).getResources().getAssets().open(stripAssetPrefix(assetPath));
			fos = new FileOutputStream(new File(destPath));
			byte[] buffer = new byte[4096];
			int length;
			while ((length = is.read(buffer)) != -1) {
				fos.write(buffer, 0, length);
			}
			fos.flush();
		} catch (Exception e) {
			error = e.getLocalizedMessage();
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
				}
			}
			if (fos != null) {
				try {
					fos.close();
				} catch (IOException e) {
				}
			}
		}
		// Rethrows as a plain Exception that carries only the original message, not the original
		// type or cause.
		if (error != null) {
			throw new Exception(error);
		}
	}

	public static String stripAssetPrefix(String path) {
		// `replaceFirst` removes the first occurrence anywhere in the string, and
		// `replaceAll("/$")` removes one trailing slash: "/android_asset/www/a.html/" becomes
		// "www/a.html".
		return path.replaceFirst("/android_asset/", "").replaceAll("/$", "");
	}

	/**
	 * True when either path fails `isUnsafePath`; the second path is checked only if the first
	 * passes.
	 */
	public boolean hasUnsafePath(String path1, String path2) {
		boolean unsafe = isUnsafePath(path1);
		if (!unsafe) {
			unsafe = isUnsafePath(path2);
		}
		return unsafe;
	}

	public static boolean isAssetPath(String path) {
		return (path != null && path.startsWith("/android_asset/"));
	}

	/**
	 * Returns false only for a canonical path in the asset prefix, the storage dir, the cache dir
	 * or the "library" dir; null, empty or unresolvable paths return true.
	 */
	public boolean isUnsafePath(String pathStr) {
		ActivityContext activity = (ActivityContext) this.target;
		if (pathStr == null || pathStr.isEmpty()) {
			return true;
		}
		String path = null;
		try {
			// Canonicalising resolves ".." and symlinks, so a path like "files/../../x" is judged
			// by where it really points.
			path = new File(pathStr).getCanonicalPath();
		} catch (IOException e1) {
			return true;
		}
		if (path.startsWith("/android_asset/")) {
			return false;
		}
		if (isInsideDir(path, getStorageDir(activity, null))) {
			return false;
		}
		File cacheDir = activity.getExternalCacheDir();
		// Uses the internal cache when no external cache is available, the same choice as the copy
		// helpers.
		if (isInsideDir(path, cacheDir == null ? activity.getCacheDir() : cacheDir)) {
			return false;
		}
		if (isInsideDir(path, activity.getDir("library", Context.MODE_PRIVATE))) {
			return false;
		}
		return true;
	}

	public boolean isInLibraryDir(String pathStr) {
		if (pathStr == null || pathStr.isEmpty()) {
			return false;
		}
		String path = null;
		try {
			path = new File(pathStr).getCanonicalPath();
		} catch (IOException e) {
			return false;
		}
		ActivityContext activity = (ActivityContext) this.target;
		// Unlike `isUnsafePath`, a null, empty or unresolvable path returns false here.
		return isInsideDir(path, activity.getDir("library", Context.MODE_PRIVATE));
	}

	public static boolean isInsideDir(String path, File file) {
		try {
			String dir = file.getCanonicalPath();
			// The appended "/" stops sibling prefixes from matching: with dir "/d/files",
			// "/d/files2/x" fails while "/d/files/x" and "/d/files" match.
			return path.equals(dir) || path.startsWith(dir + "/");
		} catch (IOException e) {
			return false;
		}
	}

	public static File getStorageDir(ActivityContext activity, String type) {
		// Falls back to internal files storage when external storage is not available.
		File dir = activity.getExternalFilesDir(type);
		return dir == null ? activity.getFilesDir() : dir;
	}

	public File copyFileToCache(String path) throws Exception {
		File source = new File(path);
		ActivityContext activity = (ActivityContext) this.target;
		File cacheDir = activity.getExternalCacheDir();
		// The copy keeps only the source's file name, so two sources with the same name overwrite
		// each other in the cache.
		File copy = new File(
				(cacheDir == null ? activity.getCacheDir() : cacheDir),
				source.getName());
		copyFile(source.getAbsolutePath(), copy.getAbsolutePath());
		return copy;
	}

	public File copyAssetToCache(String path) throws Exception {
		File asset = new File(path);
		ActivityContext activity = (ActivityContext) this.target;
		File cacheDir = activity.getExternalCacheDir();
		File copy = new File(
				(cacheDir == null ? activity.getCacheDir() : cacheDir),
				asset.getName());
		// The absolute path keeps the "/android_asset/" prefix, which `copyAsset` strips before
		// opening the asset.
		copyAsset(asset.getAbsolutePath(), copy.getAbsolutePath());
		return copy;
	}

	public static void copyFile(String source, String dest) throws Exception {
		try (FileInputStream inputStream = new FileInputStream(new File(source));
				FileChannel inputChannel = inputStream.getChannel();
				FileOutputStream outputStream = new FileOutputStream(new File(dest));
				FileChannel outputChannel = outputStream.getChannel()) {
			// The whole file is copied with a single `transferTo` call from offset zero;
			// try-with-resources closes all four resources, output first.
			inputChannel.transferTo(0, inputChannel.size(), outputChannel);
		} catch (IOException e) {
			// IO failures are rethrown as a plain Exception carrying only the message.
			throw new Exception(e.getLocalizedMessage());
		}
	}

	public HttpResponse sendRequest(BackendCreationConfig config) throws IOException {
		CctTransportBackend backend = (CctTransportBackend) this.target;
		URL url = (URL) config.url;
		Logging.debug("CctTransportBackend", "Making request to: %s", url);
		HttpURLConnection connection = (HttpURLConnection) url.openConnection();
		connection.setConnectTimeout(30000);
		connection.setReadTimeout(backend.readTimeout);
		connection.setDoOutput(true);
		// Redirects are left to the caller, so 3xx codes reach the status checks below.
		connection.setInstanceFollowRedirects(false);
		connection.setRequestMethod("POST");
		connection.setRequestProperty("User-Agent", "datatransport/2.3.3 android/");
		connection.setRequestProperty("Content-Encoding", "gzip");
		connection.setRequestProperty("Content-Type", "application/json");
		connection.setRequestProperty("Accept-Encoding", "gzip");
		String apiKey = (String) config.apiKey;
		if (apiKey != null) {
			connection.setRequestProperty("X-Goog-Api-Key", apiKey);
		}

		// The request body is gzip-compressed JSON, matching the Content-Encoding header set
		// above.
		try (OutputStream gos = connection.getOutputStream();
				OutputStream out = new GZIPOutputStream(gos)) {
			JsonEncoder encoder = backend.dataEncoder;
			BatchedLogRequest logRequest = (BatchedLogRequest) config.request;
			BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(out));
			JsonEncoderConfig encoderConfig = (JsonEncoderConfig) encoder.config;
			JsonEncoderContext context = new JsonEncoderContext(writer, encoderConfig.objectEncoders,
					encoderConfig.valueEncoders, encoderConfig.fallbackEncoder, encoderConfig.ignoreNullValues);
			context.add(logRequest);
			context.close();
			// The writer is flushed before the gzip stream closes, so the compressed trailer
			// follows all the data.
			context.jsonWriter.flush();
		} catch (ConnectException | UnknownHostException e) {
			Log.e("TransportRuntime.".concat("CctTransportBackend"), "Couldn't open connection, returning with 500", e);
			return new HttpResponse(500, null, 0L);
		} catch (EncodingException | IOException e) {
			Log.e("TransportRuntime.".concat("CctTransportBackend"), "Couldn't encode request, returning with 400", e);
			return new HttpResponse(400, null, 0L);
		}

		// Exceptions from reading the status or the response body propagate to the caller.
		int responseCode = connection.getResponseCode();
		Log.i("TransportRuntime.".concat("CctTransportBackend"), "Status Code: " + responseCode);
		Log.i("TransportRuntime.".concat("CctTransportBackend"), "Content-Type: " + connection.getHeaderField("Content-Type"));
		Log.i("TransportRuntime.".concat("CctTransportBackend"), "Content-Encoding: " + connection.getHeaderField("Content-Encoding"));

		// Codes 301, 302 and 307 return the Location URL; any other non-200 code returns with no
		// wait time.
		if (responseCode != 302 && responseCode != 301 && responseCode != 307) {
			if (responseCode != 200) {
				return new HttpResponse(responseCode, null, 0L);
			}
			try (InputStream inputStream = connection.getInputStream();
					InputStream stream = "gzip".equals(connection.getHeaderField("Content-Encoding"))
							? new GZIPInputStream(inputStream) : inputStream) {
				// On 200 the only value taken from the JSON body is the wait before the next
				// request.
				long nextRequestWaitMillis = LogResponse.fromJson(
						new BufferedReader(new InputStreamReader(stream))).nextRequestWaitMillis;
				return new HttpResponse(responseCode, null, nextRequestWaitMillis);
			}
		} else {
			String location = connection.getHeaderField("Location");
			return new HttpResponse(responseCode, new URL(location), 0L);
		}
	}

	@Override
	public void onMenuModeChange(MenuBuilder menu) {
		// Forwards to the view's menu callback when one is set, and does nothing otherwise.
		ToolbarMenuCallback bar = ((ActionMenuView) this.target).mMenuBuilderCallback;
		if (bar != null) {
			bar.onMenuModeChange(menu);
		}
	}

	@Override
	public boolean onMenuItemSelected(MenuBuilder menu, MenuItem item) {
		OnMenuItemClickListener fm = ((ActionMenuView) this.target).mOnMenuItemClickListener;
		if (fm != null) {
			// Returns true at the first provider whose check passes, and false when no listener is
			// set; the copy-on-write list is iterated over a snapshot.
			for (FragmentMenuProvider provider : ((ToolbarMenuCallback) fm).toolbar.menuHostHelper.menuProviders) {
				if (provider.host.dispatchOptionsItemSelected()) {
					return true;
				}
			}
		}
		return false;
	}

	@Override
	public void cancelPending(MenuBuilder menu, MenuItem item) {
		((CascadingMenuPopup) this.target).subMenuHoverHandler.removeCallbacksAndMessages(menu);
	}

	@Override
	public void onIndexChanged(int index) {}

	@Override
	public void onScrollChanged(int x, float percent) {}

	@Override
	public void sendMidiMessage(byte[] message, long timestamp) {
		BridgeModule sModule = (DeviceModule) this.target;
		// Same form-feed format as the queued path in `sendMidiData`, but it carries the caller's
		// timestamp.
		String msg = "midi\fmessage\f" + BridgeModule.bytesToHex(message.length, message) + "\f" + String.valueOf(timestamp);
		sModule.queueMessage(msg);
	}

	@Override
	public void onStateReset(int selected) {

	}

	@Override
	public void reportConnectFailed(HashMap obj) {
		JSONObject json = new JSONObject(obj);
		String msg = "midi\fconnectfailed\f" + json.toString();
		((DeviceModule) this.target).queueMessage(msg);
	}

	@Override
	public void reportFailure(HashMap obj) {
		JSONObject json = new JSONObject(obj);
		String msg = "midi\fconnectfailed\f" + json.toString();
		((DeviceModule) this.target).queueMessage(msg);
	}

	/**
	 * The kind and target must match the interface the caller will use, as each method casts
	 * `target` without checking.
	 */
	public Worker(int kind, Object target) {
		this.kind = kind;
		this.target = target;
	}

	public Worker() {
		this.kind = 14;
		// Kind 14 with an access-ordered LinkedHashMap, so iteration runs from least to most
		// recently accessed entry.
		this.target = new LinkedHashMap(0, 0.75f, true);
	}
}
