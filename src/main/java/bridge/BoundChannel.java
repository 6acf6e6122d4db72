/*
 * A channel that sends one keyed event to the page; the "app" module is one.
 */
package bridge;

public interface BoundChannel {
	void send(String key, String value);
}
