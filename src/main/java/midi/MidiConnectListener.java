/*
 * Hears about changes in the set of open MIDI connections and about connections that fail. The
 * maps carry the device's "address" and "name" and the GATT "status".
 */
package midi;

import java.util.HashMap;

public interface MidiConnectListener {
	void notifyMidiChanged();

	/**
	 * A connect attempt ended before the connection opened.
	 */
	void reportConnectFailed(HashMap info);

	/**
	 * An open connection was lost with an error status.
	 */
	void reportFailure(HashMap info);
}
