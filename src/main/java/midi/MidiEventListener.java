/*
 * Receives the MIDI messages a connection parses out of its device's BLE-MIDI notifications.
 */
package midi;

public interface MidiEventListener {
	/**
	 * One complete message (a SysEx message whole, from F0 to F7) with the 13-bit millisecond
	 * timestamp the device put in front of it.
	 */
	void sendMidiMessage(byte[] message, long timestamp);
}
