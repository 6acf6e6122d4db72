/*
 * The page's "rwc" module: it starts remote device discovery and the connection to a device that
 * discovery found. find opens a server socket that devices answer on and starts a WorkerThread
 * accept loop with it; each new device reaches the page as "rwc\ffound\f<json>". connect takes a
 * found device's JSON (the four MIDI keys) and starts a WorkerThread connection to it, which posts
 * connected, message, closed or connectfailed. stopFind and disconnect stop them from outside, and
 * release does both.
 */
package app.bridge;

import android.webkit.JavascriptInterface;

import java.io.IOException;
import java.net.ServerSocket;
import java.util.HashMap;

import org.json.JSONException;

import bridge.FoundListener;
import remote.SocketConnection;

public final class RemoteModule extends BridgeModule {
	WorkerThread finder = null;
	SocketConnection connection = null;

	public RemoteModule(BridgeHost host) {
		super(host);
	}

	@Override
	public String scheme() {
		return "rwc";
	}

	@Override
	public void release() {
		stopFind();
		disconnect();
	}

	/**
	 * Returns false, and starts nothing, when the port can't be opened.
	 */
	@JavascriptInterface
	public boolean find(int port) {
		final ServerSocket server;
		try {
			server = new ServerSocket(port);
		} catch (IOException | IllegalArgumentException e) {
			return false;
		}
		WorkerThread w = new WorkerThread();
		w.source = server;
		w.listener = new FoundListener(this);
		finder = w;
		w.start();
		return true;
	}

	// Closing the server socket makes accept throw, which ends the finder's loop.
	@JavascriptInterface
	public void stopFind() {
		WorkerThread w = finder;
		if (w != null) {
			try {
				((ServerSocket) w.source).close();
			} catch (IOException e) {}
		}
	}

	/**
	 * Returns false, and starts nothing, for malformed JSON or a device the finder has not found.
	 */
	@JavascriptInterface
	public boolean connect(String deviceJson) {
		WorkerThread w = finder;
		if (w == null)
			return false;
		final Object uid;
		try {
			uid = parseDeviceInfo(deviceJson).get("MIDIEndpointUIDKey");
		} catch (JSONException e) {
			return false;
		}
		HashMap device = null;
		synchronized (w.devices) {
			for (HashMap d : w.devices)
				if (uid.equals(d.get("MIDIEndpointUIDKey")))
					device = d;
		}
		if (device == null)
			return false;
		connection = new SocketConnection(device, new EventSink(this));
		new WorkerThread(connection).start();
		return true;
	}

	// Clearing running first makes the connection's thread treat the end as an outside stop.
	@JavascriptInterface
	public void disconnect() {
		SocketConnection c = connection;
		if (c != null) {
			c.running = false;
			try {
				c.socket.close();
			} catch (IOException e) {}
		}
	}
}
