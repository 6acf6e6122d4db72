/*
 * A backend that events are uploaded to, created by name through BackendRegistry.
 */
package transport;

public interface TransportBackend {
}
