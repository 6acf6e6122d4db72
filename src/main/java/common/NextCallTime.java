/*
 * The earliest time, in clock milliseconds, at which the backend may be called again for one
 * upload context; the event store records it with the context's row.
 */
package common;

import events.EventContext;

public final class NextCallTime {
	public final long nextCallTimeMillis;
	public final EventContext context;

	public NextCallTime(long nextCallTimeMillis, EventContext context) {
		this.nextCallTimeMillis = nextCallTimeMillis;
		this.context = context;
	}
}
