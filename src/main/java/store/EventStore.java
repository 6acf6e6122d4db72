/*
 * A persistent store of events waiting for upload, grouped by upload context.
 */
package store;

public interface EventStore {
}
