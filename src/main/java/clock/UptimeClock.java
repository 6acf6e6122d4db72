/*
 * Monotonic time: milliseconds since boot, including deep sleep, unaffected by changes to the wall
 * clock.
 */
package clock;

import android.os.SystemClock;

import time.Clock;

public class UptimeClock implements Clock {
	@Override
	public long getTime() {
		return SystemClock.elapsedRealtime();
	}
}
