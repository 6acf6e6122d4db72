/*
 * The "midi" module: the page's side of the Bluetooth MIDI connection. Its worker (a Worker whose
 * target is this module) turns incoming messages, connection changes and failed connects into
 * "midi" messages for the page, and sends the page's bytes to the connection. connection is the
 * open connection the page talks to, kept current by the activity's BleMidiController; with no
 * connection, sent bytes come back to the page as messages.
 */
package device;

import android.webkit.JavascriptInterface;

import app.bridge.BridgeHost;
import app.bridge.BridgeModule;
import app.bridge.Worker;
import midi.MidiConnection;

public final class DeviceModule extends BridgeModule {
	public final Worker worker = new Worker(0, this);
	public MidiConnection connection = null;
	public int mode = 0;

	public DeviceModule(BridgeHost host) {
		super(host);
	}

	/**
	 * Sends MIDI bytes given as hex text ("903C7F") through the worker.
	 */
	@JavascriptInterface
	public void send(String hex) {
		worker.sendMidiData(hexToBytes(hex), null);
	}

	@Override
	public String scheme() {
		return "midi";
	}

	/**
	 * Closes the connection the page was using.
	 */
	@Override
	public void release() {
		if (connection != null)
			connection.close();
		connection = null;
	}
}
