/*
 * Receives a task once it is complete, whatever the outcome.
 */
package tasks;

public interface CompleteListener {
	void onComplete(TaskResult task);
}
