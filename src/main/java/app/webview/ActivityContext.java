/*
 * The activity that hosts the page. onCreate shows the main layout, turns scripts on in its web
 * view, sets the page's web view and chrome clients, builds the shared bridge modules and exposes
 * each as "$$" plus its scheme, then loads the page. Modules queue page messages in messageQueue;
 * ready and flushing, guarded by the queue's monitor, decide when a drain is kicked off on the main
 * handler. Results of the panels and pickers the page starts come back here by request code and
 * reach the page as "app" events; an empty value means the user cancelled.
 */
package app.webview;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import androidx.activity.ComponentActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.LinkedList;
import java.util.Queue;
import java.util.Vector;

import org.json.JSONArray;

import app.bridge.AppModule;
import app.bridge.AudioModule;
import app.bridge.BleMidiController;
import app.bridge.BridgeHost;
import app.bridge.BridgeModule;
import app.bridge.HttpBridge;
import app.bridge.KeychainBridge;
import app.bridge.PlayerChannel;
import app.bridge.RecorderChannel;
import app.bridge.RemoteModule;
import app.bridge.Worker;
import app.work.DispatchRunnable;
import bridge.BoundChannel;
import transfer.DownloadManager;

public abstract class ActivityContext extends ComponentActivity implements BridgeHost {
	public static final String PAGE_URL = "http://localhost/www/index.html";
	/**
	 * Request code of the open panel (OpenPanelActivity); the save and folder panels use 2 and 3.
	 */
	public static final int OPEN_PANEL = 9;
	/**
	 * Result extra of the save, folder and open panels: the chosen path.
	 */
	public static final String EXTRA_PATH = "path";

	public static final Handler mainHandler = new Handler(Looper.getMainLooper());

	/**
	 * Path checks and file copies, working on this activity.
	 */
	public final Worker worker = new Worker(0, this);
	/**
	 * Outgoing page messages ("scheme\fevent\fdata"); also the monitor for ready and flushing.
	 */
	public final Queue<String> messageQueue = new LinkedList<>();
	/**
	 * Set by the page's first drain call; before that no drain is kicked off.
	 */
	public boolean ready = false;
	/**
	 * Set when a drain has been kicked off, cleared when the page finds the queue empty.
	 */
	public boolean flushing = false;
	public WebView mainWebView = null;
	public Vector sharedPlugins = new Vector();
	/**
	 * The last document chooser the page started; the export (request code 6) reads its files.
	 */
	public FileChooserTask fileChooser = null;
	// The page's media request waiting for the permission result (request code 7).
	PermissionRequest permissionRequest = null;
	// The page's file chooser callback waiting for the picker (request code 8); answered once.
	ValueCallback<Uri[]> filePathCallback = null;
	// The BLE-MIDI controller; the device list opens only once it exists.
	BleMidiController midiController = null;

	@Override
	public void onCreate(Bundle state) {
		super.onCreate(state);
		setContentView(quattro.app.R.layout.activity_main);
		mainWebView = findViewById(quattro.app.R.id.webview);
		mainWebView.getSettings().setJavaScriptEnabled(true);
		mainWebView.setWebViewClient(new AppWebViewClient(this));
		mainWebView.setWebChromeClient(new AppWebChromeClient(this));

		HttpBridge http = new HttpBridge(this);
		http.downloader = new DownloadManager(http);
		sharedPlugins.addElement(new AppModule(this));
		sharedPlugins.addElement(new AudioModule(this));
		sharedPlugins.addElement(http);
		sharedPlugins.addElement(new KeychainBridge(this));
		sharedPlugins.addElement(new PlayerChannel(this));
		sharedPlugins.addElement(new RecorderChannel(this));
		sharedPlugins.addElement(new RemoteModule(this));
		for (int i = 0; i < sharedPlugins.size(); i++) {
			BridgeModule plugin = (BridgeModule) sharedPlugins.elementAt(i);
			mainWebView.addJavascriptInterface(plugin, "$$" + plugin.scheme());
		}
		midiController = new BleMidiController(this);

		// Loaded once the subclass's onCreate has returned, so the modules it adds are exposed
		// before the page starts.
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				if (mainWebView != null)
					mainWebView.loadUrl(PAGE_URL);
			}
		});
	}

	@Override
	public void onDestroy() {
		for (int i = 0; i < sharedPlugins.size(); i++)
			((BridgeModule) sharedPlugins.elementAt(i)).release();
		sharedPlugins.clear();
		if (midiController != null)
			midiController.release();
		if (mainWebView != null)
			mainWebView.destroy();
		mainWebView = null;
		super.onDestroy();
	}

	@Override
	public void onActivityResult(int request, int result, Intent data) {
		super.onActivityResult(request, result, data);
		boolean ok = result == RESULT_OK && data != null;
		switch (request) {
		case 2:
			sendResult("save", ok ? data.getStringExtra(EXTRA_PATH) : null);
			return;
		case 3:
			sendResult("folder", ok ? data.getStringExtra(EXTRA_PATH) : null);
			return;
		case OPEN_PANEL:
			sendResult("open", ok ? data.getStringExtra(EXTRA_PATH) : null);
			return;
		case 4:
		case 5: {
			Uri[] uris = ok ? pickedUris(data) : null;
			String list = null;
			if (uris != null) {
				JSONArray array = new JSONArray();
				for (Uri uri : uris)
					array.put(uri.toString());
				list = array.toString();
			}
			sendResult("documents", list);
			return;
		}
		case 6:
			// The export copies the chooser's files to the picked document or folder and sends
			// "export" with its URI itself.
			if (ok && data.getData() != null && fileChooser != null)
				new DispatchRunnable(data, 15, this).run();
			else
				sendResult("export", null);
			return;
		case 8:
			if (filePathCallback != null) {
				filePathCallback.onReceiveValue(ok ? pickedUris(data) : null);
				filePathCallback = null;
			}
			return;
		}
	}

	@Override
	public void onRequestPermissionsResult(int request, String[] perms, int[] grants) {
		super.onRequestPermissionsResult(request, perms, grants);
		boolean granted = grants.length > 0;
		for (int grant : grants)
			granted &= grant == PackageManager.PERMISSION_GRANTED;
		if (request == 7) {
			if (permissionRequest != null) {
				if (granted)
					permissionRequest.grant(permissionRequest.getResources());
				else
					permissionRequest.deny();
				permissionRequest = null;
			}
		} else if (request == 0 && granted)
			// The device list asked for Bluetooth permission first; now it can open.
			mainHandler.post(new ScanTask(this, 0));
	}

	// The URIs a picker returned: its clip data when several were picked, else its data; null
	// when there are none.
	private static Uri[] pickedUris(Intent data) {
		if (data.getClipData() != null && data.getClipData().getItemCount() > 0) {
			Uri[] uris = new Uri[data.getClipData().getItemCount()];
			for (int i = 0; i < uris.length; i++)
				uris[i] = data.getClipData().getItemAt(i).getUri();
			return uris;
		}
		return data.getData() != null ? new Uri[] { data.getData() } : null;
	}

	// Sends a panel or picker result as an "app" event; null (cancelled) sends an empty value.
	private void sendResult(String key, String value) {
		BoundChannel app = (BoundChannel) findPlugin("app");
		if (app != null)
			app.send(key, value != null ? value : "");
	}

	/**
	 * True for http and https URLs whose host is in the allowed_hosts setting.
	 */
	public boolean isAllowedUrl(String url) {
		if (url == null)
			return false;
		Uri uri = Uri.parse(url);
		String scheme = uri.getScheme(), host = uri.getHost();
		if (host == null || !("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme)))
			return false;
		for (String allowed : getResources().getStringArray(quattro.app.R.array.allowed_hosts))
			if (allowed.equalsIgnoreCase(host))
				return true;
		return false;
	}

	/**
	 * The shared module with this scheme, or null.
	 */
	public BridgeModule findPlugin(String scheme) {
		for (int i = 0; i < sharedPlugins.size(); i++)
			if (scheme.equals(((BridgeModule) sharedPlugins.elementAt(i)).scheme()))
				return (BridgeModule) sharedPlugins.elementAt(i);
		return null;
	}

	/**
	 * Runs a script in the main web view.
	 */
	public void runScript(String script) {
		if (mainWebView != null)
			mainWebView.evaluateJavascript(script, null);
	}

	/**
	 * Writes the file's bytes over the document at uri; a failure is logged.
	 */
	public static void copyToUri(ActivityContext context, Uri uri, File file) {
		try (InputStream in = new FileInputStream(file);
				OutputStream out = context.getContentResolver().openOutputStream(uri, "wt")) {
			byte[] buffer = new byte[8192];
			int length;
			while ((length = in.read(buffer)) != -1)
				out.write(buffer, 0, length);
		} catch (IOException e) {
			Log.w("ActivityContext", "Copy to " + uri + " failed", e);
		}
	}
}
