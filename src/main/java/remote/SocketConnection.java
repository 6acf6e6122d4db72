/*
 * The state of one connection to a remote device, as a WorkerThread in connection mode uses it.
 * info is the device map that discovery made (see discovery.SocketConnection), and its address
 * and port keys give the address connected to; it travels to the page as JSON with the connected,
 * connectfailed and closed events, and is cleared when the connection fails or closes. Frames are
 * read into header (type, flag, body length big-endian) and body. running stays true until the
 * connection ends or someone stops it from outside by clearing it. The route sends complete MIDI
 * messages to the sink and assembles partial ones in buffers and fills, one per stream id (the
 * high nibble of a group's head, so 16). peaks keeps the highest levels seen.
 */
package remote;

import app.bridge.EventSink;
import app.work.Route;

import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.HashMap;

public final class SocketConnection {
	/**
	 * Seconds the connect may take; 5 is the default.
	 */
	public int timeoutSeconds = 5;
	public final Socket socket = new Socket();
	public final InetSocketAddress address;
	public final EventSink sink;
	public HashMap info;
	public volatile boolean connected;
	public volatile boolean running = true;
	public final byte[] header = new byte[4];
	/**
	 * A frame whose length field is over 1024 ends the connection.
	 */
	public final byte[] body = new byte[1024];
	public byte lastValue;
	public final Route route;
	/**
	 * Each stream can hold a message of up to 256 bytes; a longer one is dropped.
	 */
	public final byte[][] buffers = new byte[16][256];
	public final int[] fills = new int[16];
	/**
	 * Levels 0 and 1 come from body bytes 2 and 3 of a type-3 frame, levels 2 and 3 from bytes
	 * 18 and 19.
	 */
	public final float[] peaks = new float[4];

	/**
	 * Connects later, when a WorkerThread made with this connection runs; sink may be null, and
	 * then nothing is reported and no frame is read.
	 */
	public SocketConnection(HashMap info, EventSink sink) {
		this.info = info;
		this.sink = sink;
		this.address = new InetSocketAddress((String) info.get("RWCDeviceAddressKey"), (Integer) info.get("RWCDevicePortKey"));
		this.route = new Route(sink, this);
	}
}
