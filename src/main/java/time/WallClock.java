/*
 * Wall-clock time: milliseconds since the epoch, as events are stamped with.
 */
package time;

public class WallClock implements Clock {
	@Override
	public long getTime() {
		return System.currentTimeMillis();
	}
}
