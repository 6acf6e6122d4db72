/*
 * Told when a task was cancelled.
 */
package tasks;

public interface CancelListener {
	void onCanceled();
}
