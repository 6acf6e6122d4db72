/*
 * A thread that discovers remote devices. Each reply it receives is handed to a DispatchRunnable
 * (kind 17) with the finder in first, which adds the device to devices unless one with the same
 * RWCDeviceUIDKey is there and then tells listener. devices is a Vector of device maps and is
 * also the lock for that check; listener may be null, in which case devices are only collected.
 */
package bridge;

import java.util.HashMap;
import java.util.Vector;

public class DeviceFinder extends Thread {
	public final Vector<HashMap> devices = new Vector<>();
	public FoundListener listener;
}
