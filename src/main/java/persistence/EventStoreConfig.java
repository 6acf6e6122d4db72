/*
 * Settings of the SQLite event store: eventCleanUpAge is how old, in milliseconds, an event may get
 * before the cleanup task deletes it (7 days by default).
 */
package persistence;

public final class EventStoreConfig {
	public static final EventStoreConfig DEFAULT = new EventStoreConfig(7L * 24 * 60 * 60 * 1000);

	public final long eventCleanUpAge;

	public EventStoreConfig(long eventCleanUpAge) {
		this.eventCleanUpAge = eventCleanUpAge;
	}
}
