/*
 * Accepts one value at a time (DispatchRunnable kind 6).
 */
package function;

public interface Sink {
	void accept(Object value);
}
