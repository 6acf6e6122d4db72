/*
 * Runs the transfers of an HttpBridge. Every live task sits in tasks under its id as a decimal
 * string, and every access to that map, including handing out ids from nextId, locks on it. Ids
 * start at 1. A download without a file lands in the app's storage folder (Worker.getStorageDir)
 * under the last segment of the URL's path. Tasks report their outcome to listener, the bridge,
 * as "http" events; release clears listener, so tasks cancelled then report nothing.
 */
package transfer;

import java.io.File;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import app.bridge.BridgeModule;
import app.bridge.HttpBridge;
import app.bridge.Worker;
import app.webview.ActivityContext;

public final class DownloadManager {
	public final HttpBridge bridge;
	public final Map<String, DownloadTask> tasks = new HashMap<>();
	public int nextId = 1;
	public BridgeModule listener;
	/**
	 * Nothing in the app observes transfers; the bridge's release clears this slot with the
	 * listener.
	 */
	public Object observer;

	public DownloadManager(HttpBridge bridge) {
		this.bridge = bridge;
		this.listener = bridge;
	}

	/**
	 * Registers a download task under a new id and starts it; "http://h/a/b.zip" with no file
	 * lands in the storage folder as b.zip.
	 */
	public int enqueue(URL url, File file) {
		if (file == null)
			file = new File(Worker.getStorageDir((ActivityContext) bridge.host, null), new File(url.getPath()).getName());

		final DownloadTask task = new DownloadTask(this, 0);
		synchronized (tasks) {
			int id = nextId;
			nextId = id + 1;
			task.id = id;
			tasks.put(String.valueOf(id), task);
		}
		task.url = url;
		task.file = file;
		task.execute();
		return task.id;
	}
}
