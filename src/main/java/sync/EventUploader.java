/*
 * Uploads stored events: it holds the scheduler for retries, the event store and the clock that
 * AudioDecoder.execute uses to handle one upload result.
 */
package sync;

import scheduling.WorkScheduler;
import store.EventStore;
import time.Clock;

public final class EventUploader {
	public final WorkScheduler scheduler;
	public final EventStore eventStore;
	// Wall clock; the next call time is this clock's time plus the backend's wait.
	public final Clock clock;

	public EventUploader(WorkScheduler scheduler, EventStore eventStore, Clock clock) {
		this.scheduler = scheduler;
		this.eventStore = eventStore;
		this.clock = clock;
	}
}
