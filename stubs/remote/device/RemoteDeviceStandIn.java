/*
 * Stand-in for the remote device at the other end of a WorkerThread connection (mode 2), and for
 * a device answering discovery (mode 1). It serves on loopback: accept() takes the app's
 * connection, send() writes frames in the format WorkerThread reads (type, flag, 16-bit
 * big-endian body length, body), close() hangs up. answer() connects to a finder's server socket
 * and sends one discovery reply, laid out as discovery.SocketConnection describes.
 *
 *   RemoteDeviceStandIn device = new RemoteDeviceStandIn();
 *   HashMap info = discovery.SocketConnection.parse(RemoteDeviceStandIn.reply(uid, device.port(), 0, "Dev"), "127.0.0.1");
 *   new WorkerThread(new remote.SocketConnection(info, sink)).start();
 *   device.accept();
 *   device.send(2, 0, RemoteDeviceStandIn.midi(0x00, 0x90, 0x3c, 0x7f));
 *   device.close();
 */
package remote.device;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

public final class RemoteDeviceStandIn implements AutoCloseable {
	public final ServerSocket server;
	public Socket client;

	/**
	 * Listens on a free loopback port.
	 */
	public RemoteDeviceStandIn() throws IOException {
		server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
	}

	public int port() {
		return server.getLocalPort();
	}

	/**
	 * Waits up to 5 seconds for the app to connect.
	 */
	public Socket accept() throws IOException {
		server.setSoTimeout(5000);
		client = server.accept();
		return client;
	}

	/**
	 * Writes one frame; the length field is body.length, so a body over the app's buffer (1024)
	 * makes it end the connection.
	 */
	public void send(int type, int flag, byte[] body) throws IOException {
		final byte[] frame = new byte[4 + body.length];
		frame[0] = (byte) type;
		frame[1] = (byte) flag;
		frame[2] = (byte) (body.length >> 8);
		frame[3] = (byte) body.length;
		System.arraycopy(body, 0, frame, 4, body.length);
		final OutputStream out = client.getOutputStream();
		out.write(frame);
		out.flush();
	}

	/**
	 * A type-2 body: a 4-byte prefix of zeros, then the given values as 4-byte groups of head
	 * (stream id << 4 | packet kind), status and two data bytes.
	 */
	public static byte[] midi(int... groups) {
		final byte[] body = new byte[4 + groups.length];
		for (int i = 0; i < groups.length; i++)
			body[4 + i] = (byte) groups[i];
		return body;
	}

	/**
	 * A type-3 body of 20 bytes with the four levels at bytes 2, 3, 18 and 19.
	 */
	public static byte[] levels(int l0, int l1, int l2, int l3) {
		final byte[] body = new byte[20];
		body[2] = (byte) l0;
		body[3] = (byte) l1;
		body[18] = (byte) l2;
		body[19] = (byte) l3;
		return body;
	}

	/**
	 * The 84-byte discovery reply: "RWC1", port, endpoint index, 16-byte id, name padded with
	 * zeros.
	 */
	public static byte[] reply(byte[] uid, int port, int index, String name) {
		final byte[] reply = new byte[84];
		reply[0] = 'R'; reply[1] = 'W'; reply[2] = 'C'; reply[3] = '1';
		reply[4] = (byte) (port >> 8);
		reply[5] = (byte) port;
		reply[6] = (byte) (index >> 8);
		reply[7] = (byte) index;
		System.arraycopy(uid, 0, reply, 8, 16);
		final byte[] n = name.getBytes(StandardCharsets.UTF_8);
		System.arraycopy(n, 0, reply, 24, Math.min(n.length, 60));
		return reply;
	}

	/**
	 * Connects to a finder listening on the loopback port, sends reply and closes.
	 */
	public static void answer(int finderPort, byte[] reply) throws IOException {
		try (Socket socket = new Socket(InetAddress.getLoopbackAddress(), finderPort)) {
			socket.getOutputStream().write(reply);
		}
	}

	/**
	 * Hangs up on the app, then stops listening.
	 */
	@Override
	public void close() throws IOException {
		if (client != null)
			client.close();
		server.close();
	}
}
