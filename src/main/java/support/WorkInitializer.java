/*
 * Reschedules uploads at start: Worker's default runDatabaseTask reads every context that still has
 * events from the store and schedules each once with (context, 1, false).
 */
package support;

import scheduling.WorkScheduler;
import store.EventStore;

public final class WorkInitializer {
	public final EventStore store;
	public final WorkScheduler scheduler;

	public WorkInitializer(EventStore store, WorkScheduler scheduler) {
		this.store = store;
		this.scheduler = scheduler;
	}
}
