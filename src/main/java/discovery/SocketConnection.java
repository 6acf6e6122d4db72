/*
 * Parses the reply that a remote device sends when it answers discovery: it connects to the
 * finder's server socket, writes one 84-byte reply and closes. The reply is
 *
 *   bytes  0-3   "RWC1" in ASCII, marking a device reply
 *   bytes  4-5   the TCP port the device serves its connection on, unsigned big-endian
 *   bytes  6-7   the MIDI endpoint index, unsigned big-endian
 *   bytes  8-23  the device's unique id, 16 bytes
 *   bytes 24-83  the device name in UTF-8, padded with zero bytes
 *
 * The device map made from it holds RWCDeviceUIDKey (the id as 32 uppercase hex digits),
 * RWCDeviceAddressKey (the sender's address as the finder saw it), RWCDevicePortKey (an Integer)
 * and the four keys that BridgeModule.parseDeviceInfo reads: MIDIDeviceNameKey and
 * MIDIEntityNameKey (both the name), MIDIEndpointUIDKey (the id's hex) and MIDIEndpointIndexKey
 * (the index in decimal). remote.SocketConnection connects to the address and port it names.
 */
package discovery;

import app.bridge.BridgeModule;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;

public final class SocketConnection {
	public static final int REPLY_LENGTH = 84;

	private SocketConnection() {}

	/**
	 * Returns null when the reply is shorter than 84 bytes or does not start with "RWC1"; a
	 * short read leaves the rest of the reader's buffer zero, so such replies read as padding.
	 */
	public static HashMap<String, Object> parse(byte[] reply, String hostAddress) {
		if (reply.length < REPLY_LENGTH || reply[0] != 'R' || reply[1] != 'W' || reply[2] != 'C' || reply[3] != '1')
			return null;

		final int port = (reply[4] & 0xff) << 8 | (reply[5] & 0xff);
		final int index = (reply[6] & 0xff) << 8 | (reply[7] & 0xff);
		final byte[] uid = new byte[16];
		System.arraycopy(reply, 8, uid, 0, 16);
		final String uidHex = BridgeModule.bytesToHex(16, uid);

		// The name ends at its first zero byte or at the end of the reply.
		int end = 24;
		while (end < REPLY_LENGTH && reply[end] != 0) end++;
		final String name = new String(reply, 24, end - 24, StandardCharsets.UTF_8);

		final HashMap<String, Object> device = new HashMap<>();
		device.put("RWCDeviceUIDKey", uidHex);
		device.put("RWCDeviceAddressKey", hostAddress);
		device.put("RWCDevicePortKey", port);
		device.put("MIDIDeviceNameKey", name);
		device.put("MIDIEntityNameKey", name);
		device.put("MIDIEndpointUIDKey", uidHex);
		device.put("MIDIEndpointIndexKey", String.valueOf(index));
		return device;
	}
}
