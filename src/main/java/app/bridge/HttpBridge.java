/*
 * Exposes download, upload and cancel calls to page script. Each call is first checked against the
 * host's URL allow-list, and any local path against the worker's unsafe-path check; a rejected
 * call returns -1. Downloads go through DownloadManager.enqueue, while uploads build and register
 * their task here. Every live task sits in the manager's tasks map, keyed by its id as a string,
 * and all access to that map locks on it.
 */
package app.bridge;

import android.webkit.JavascriptInterface;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;

import app.webview.ActivityContext;
import transfer.DownloadManager;
import transfer.DownloadTask;

public final class HttpBridge extends BridgeModule {
	public DownloadManager downloader;

	public HttpBridge(BridgeHost host) {
		super(host);
	}

	@Override
	public String scheme() {
		return "http";
	}

	@JavascriptInterface
	public void cancel(int id) {
		final DownloadManager m = downloader;
		synchronized (m.tasks) {
			// Ids arrive as ints but the map uses their decimal strings as keys, so id 7 looks up
			// "7".
			DownloadTask task = m.tasks.get(String.valueOf(id));
			if (task != null) {
				task.cancel(true);
				m.tasks.remove(String.valueOf(id));
			}
		}
	}

	@JavascriptInterface
	public int download(String url) throws MalformedURLException {
		if (!(((ActivityContext)host).isAllowedUrl(url)))
			return -1;
		else
			return downloader.enqueue(new URL(url), null);
	}

	/**
	 * A null filename skips the path check and passes null to enqueue; a given name must pass
	 * isUnsafePath.
	 */
	@JavascriptInterface
	public int download(String url, String filename) throws MalformedURLException {
		if (!(((ActivityContext)host).isAllowedUrl(url)))
			return -1;
		else if (!(filename != null && getWorker().isUnsafePath(filename)))
			return downloader.enqueue(new URL(url), (filename != null) ? new File(filename) : null);
		else
			return -1;
	}

	@Override
	public void release() {
		DownloadManager m = downloader;
		m.listener = null;
		// Tasks are cancelled under the map lock so that none is added or removed during the
		// iteration; they are left in the map.
		synchronized (m.tasks) {
			for (DownloadTask task : m.tasks.values()) {
				task.cancel(true);
			}
		}
		m.listener = null;
		m.observer = null;
		downloader = null;
	}

	@JavascriptInterface
	public int upload(String url, String filename) throws MalformedURLException {
		if (!(((ActivityContext)host).isAllowedUrl(url)))
			return -1;
		else if (getWorker().isUnsafePath(filename))
			return -1;
		else {
			final DownloadManager m = downloader;
			final URL target = new URL(url);
			final File file = new File(filename);
			final DownloadTask task = new DownloadTask(m, 1);
			// assign the next task id and register the task
			synchronized (m.tasks) {
				int id = m.nextId;
				m.nextId = id + 1;
				task.id = id;
				m.tasks.put(String.valueOf(id), task);
			}
			// The URL and file are set after the task is already visible in the map, and execute
			// starts it only once both are in place.
			task.url = target;
			task.file = file;
			task.execute();
			return task.id;
		}
	}
}
