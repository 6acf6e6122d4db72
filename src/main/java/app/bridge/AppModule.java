/*
 * The page's "app" module. next drains the outgoing message queue for the page; the other script
 * calls start the app's panels, pickers, links and scans by posting their task on the main
 * handler. Results come back to the page as "app" events sent through send.
 */
package app.bridge;

import android.content.Intent;
import android.webkit.JavascriptInterface;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

import app.webview.ActivityContext;
import app.webview.FileChooserTask;
import app.webview.IntentTask;
import app.webview.SaveDialogTask;
import app.webview.ScanTask;
import bridge.BoundChannel;
import quattro.Activity.OpenPanelActivity;

public final class AppModule extends BridgeModule implements BoundChannel {
	public AppModule(BridgeHost host) {
		super(host);
	}

	@Override
	public String scheme() {
		return "app";
	}

	@Override
	public void release() {}

	/**
	 * Queues the event "app\f" + key + "\f" + value for the page.
	 */
	@Override
	public void send(String key, String value) {
		queueMessage("app\f" + key + "\f" + value);
	}

	/**
	 * Returns the next queued message, or "" once the queue is empty, which also ends the current
	 * flush so that the next message kicks off another. The first call marks the page ready.
	 */
	@JavascriptInterface
	public String next() {
		ActivityContext activity = (ActivityContext) host;
		synchronized (activity.messageQueue) {
			activity.ready = true;
			String message = activity.messageQueue.poll();
			if (message == null) {
				activity.flushing = false;
				return "";
			}
			return message;
		}
	}

	/**
	 * Folder panel (IntentTask mode 0), opened in initDir if it lies in the app's files folder;
	 * the result is the "folder" event.
	 */
	@JavascriptInterface
	public void chooseFolder(String initDir) {
		post(new IntentTask((ActivityContext) host, initDir, 0));
	}

	/**
	 * Opens a link outside the page (IntentTask mode 1): a browser tab, a file through the file
	 * provider, the app's settings or another app.
	 */
	@JavascriptInterface
	public void openLink(String url) {
		post(new IntentTask((ActivityContext) host, url, 1));
	}

	/**
	 * Loads an allowed URL into the main web view (IntentTask mode 2).
	 */
	@JavascriptInterface
	public void loadPage(String url) {
		post(new IntentTask((ActivityContext) host, url, 2));
	}

	/**
	 * Save panel (SaveDialogTask mode 0); the result is the "save" event.
	 */
	@JavascriptInterface
	public void saveFile(String fileName, String extension, String initDir) {
		post(new SaveDialogTask(host, fileName, extension, initDir, 0));
	}

	/**
	 * Open panel (OpenPanelActivity), listing files with any of the JSON array's extensions; the
	 * result is the "open" event.
	 */
	@JavascriptInterface
	public void openFile(String extensionsJson, String initDir) throws JSONException {
		final ActivityContext activity = (ActivityContext) host;
		final Intent intent = new Intent(activity, OpenPanelActivity.class);
		intent.putStringArrayListExtra("extensions", strings(extensionsJson));
		intent.putExtra("initDir", initDir);
		post(new Runnable() {
			@Override
			public void run() {
				activity.startActivityForResult(intent, ActivityContext.OPEN_PANEL);
			}
		});
	}

	/**
	 * System document picker for the JSON array's MIME types (FileChooserTask mode 0); the
	 * result is the "documents" event.
	 */
	@JavascriptInterface
	public void openDocument(String mimeTypesJson, boolean multiple) throws JSONException {
		ActivityContext activity = (ActivityContext) host;
		FileChooserTask task = new FileChooserTask(activity, strings(mimeTypesJson), multiple, 0);
		activity.fileChooser = task;
		post(task);
	}

	/**
	 * Exports the JSON array's app files (FileChooserTask mode 1): one file to a new document,
	 * several into a picked folder; the result is the "export" event. Nothing starts when the
	 * list is empty or holds an unsafe path.
	 */
	@JavascriptInterface
	public void exportFiles(String pathsJson) throws JSONException {
		ActivityContext activity = (ActivityContext) host;
		ArrayList<String> paths = strings(pathsJson);
		if (paths.isEmpty())
			return;
		File[] files = new File[paths.size()];
		for (int i = 0; i < files.length; i++) {
			if (getWorker().isUnsafePath(paths.get(i)))
				return;
			files[i] = new File(paths.get(i));
		}
		FileChooserTask task = new FileChooserTask(activity, files, files.length > 1, 1);
		activity.fileChooser = task;
		post(task);
	}

	/**
	 * BLE-MIDI device list (ScanTask 0), after asking for Bluetooth permission if needed.
	 */
	@JavascriptInterface
	public void showDevices() {
		post(new ScanTask((ActivityContext) host, 0));
	}

	/**
	 * Barcode scan (ScanTask 1); the result is the "barcode" event.
	 */
	@JavascriptInterface
	public void scanBarcode() {
		post(new ScanTask((ActivityContext) host, 1));
	}

	/**
	 * Ends the app (ScanTask 2).
	 */
	@JavascriptInterface
	public void exit() {
		post(new ScanTask((ActivityContext) host, 2));
	}

	private static void post(Runnable task) {
		ActivityContext.mainHandler.post(task);
	}

	// A JSON array of strings as a list; null gives an empty list.
	private static ArrayList<String> strings(String json) throws JSONException {
		ArrayList<String> list = new ArrayList<>();
		if (json != null) {
			JSONArray array = new JSONArray(json);
			for (int i = 0; i < array.length(); i++)
				list.add(array.getString(i));
		}
		return list;
	}
}
