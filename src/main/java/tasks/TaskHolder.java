/*
 * Owns the task that a posted Callable completes (DispatchRunnable kind 8 stores the callable's
 * value or exception in result).
 */
package tasks;

public class TaskHolder {
	public final TaskResult result = new TaskResult();
}
