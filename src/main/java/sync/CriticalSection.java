/*
 * A unit of event-store database work that runs inside its own transaction and returns its result
 * (or null).
 */
package sync;

public interface CriticalSection {
	Object runDatabaseTask();
}
