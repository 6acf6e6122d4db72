/*
 * Receives the value of a task that finished successfully.
 */
package tasks;

public interface ResultListener {
	void onResult(Object result);
}
