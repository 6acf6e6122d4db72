/*
 * Receives what a remote device connection reports and passes it to the page through one bridge
 * module. WorkerThread posts the connection's connected, connectfailed and closed events through
 * module itself; onPacket gets each complete MIDI message that the connection decodes and queues
 * it as "rwc", "message" and the message's bytes in uppercase hex, joined by form feeds.
 */
package app.bridge;

public class EventSink {
	public final BridgeModule module;

	public EventSink(BridgeModule module) {
		this.module = module;
	}

	/**
	 * A note-on 90 3C 7F reaches the page as "rwc\fmessage\f903C7F".
	 */
	public void onPacket(byte[] message) {
		module.queueMessage("rwc\fmessage\f" + BridgeModule.bytesToHex(message.length, message));
	}
}
