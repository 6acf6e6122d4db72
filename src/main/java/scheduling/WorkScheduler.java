/*
 * Schedules an upload run for one context: attempt counts the tries so far (1 for a fresh start),
 * and force replaces a run that is already pending instead of keeping it.
 */
package scheduling;

import events.EventContext;

public interface WorkScheduler {
	void schedule(EventContext context, int attempt, boolean force);
}
