/*
 * One transfer of a DownloadManager, run as an AsyncTask: kind 0 downloads url into file, kind 1
 * uploads file's bytes to url in a POST. When it ends, the task leaves the manager's tasks map and
 * the manager's listener queues one "http" event keyed by the task's id:
 *   http\fdownloaded\f<id>\f<file path>    the whole body was saved
 *   http\fuploaded\f<id>\f<status>         the server answered the upload with a 2xx status
 *   http\ffailed\f<id>\f<status>           a non-2xx status, or -1 when no answer came
 *   http\fcancelled\f<id>                  cancel stopped it
 * A download that fails or is cancelled while writing deletes the partial file.
 */
package transfer;

import android.os.AsyncTask;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import app.bridge.BridgeModule;

public final class DownloadTask extends AsyncTask<Object, Object, String> {
	public final DownloadManager manager;
	/**
	 * 0 downloads, 1 uploads.
	 */
	public final int kind;
	public int id;
	public URL url;
	public File file;

	public DownloadTask(DownloadManager manager, int kind) {
		this.manager = manager;
		this.kind = kind;
	}

	/**
	 * Returns the event without its "http" field; the value is not used once the task is
	 * cancelled.
	 */
	@Override
	protected String doInBackground(Object... unused) {
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) url.openConnection();
			if (kind == 1) {
				connection.setDoOutput(true);
				connection.setRequestMethod("POST");
				connection.setRequestProperty("Content-Type", "application/octet-stream");
				connection.setFixedLengthStreamingMode(file.length());
				try (InputStream in = new FileInputStream(file); OutputStream out = connection.getOutputStream()) {
					if (!copy(in, out))
						return null;
				}
				final int status = connection.getResponseCode();
				return (status / 100 == 2 ? "uploaded\f" : "failed\f") + id + "\f" + status;
			}

			final int status = connection.getResponseCode();
			if (status / 100 != 2)
				return "failed\f" + id + "\f" + status;
			final File parent = file.getParentFile();
			if (parent != null)
				parent.mkdirs();
			boolean done = false;
			try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
				done = copy(in, out);
			} finally {
				if (!done)
					file.delete();
			}
			return done ? "downloaded\f" + id + "\f" + file.getAbsolutePath() : null;
		} catch (IOException e) {
			return "failed\f" + id + "\f-1";
		} finally {
			if (connection != null)
				connection.disconnect();
		}
	}

	/**
	 * Copies until the input ends, or returns false as soon as the task is cancelled.
	 */
	private boolean copy(InputStream in, OutputStream out) throws IOException {
		final byte[] buffer = new byte[8192];
		int n;
		while ((n = in.read(buffer)) >= 0) {
			if (isCancelled())
				return false;
			out.write(buffer, 0, n);
		}
		return !isCancelled();
	}

	@Override
	protected void onPostExecute(String event) {
		finish(event);
	}

	@Override
	protected void onCancelled(String event) {
		finish("cancelled\f" + id);
	}

	/**
	 * Leaves the map only if the id still names this task, then reports unless the bridge was
	 * released.
	 */
	private void finish(String event) {
		synchronized (manager.tasks) {
			manager.tasks.remove(String.valueOf(id), this);
		}
		final BridgeModule listener = manager.listener;
		if (listener != null)
			listener.queueMessage("http\f" + event);
	}
}
