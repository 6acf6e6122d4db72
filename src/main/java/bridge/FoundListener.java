/*
 * Where a DeviceFinder reports the devices it discovers: each new device reaches the page as an
 * "rwc" "found" message queued on channel.
 */
package bridge;

import app.bridge.BridgeModule;

public class FoundListener {
	public final BridgeModule channel;

	public FoundListener(BridgeModule channel) {
		this.channel = channel;
	}
}
