/*
 * Unchecked wrapper that a continuation throws to fail the next task; DispatchRunnable kind 12
 * reports its cause (when that is an Exception) instead of the wrapper.
 */
package tasks;

public class TaskFailure extends RuntimeException {
	public TaskFailure(Throwable cause) {
		super(cause);
	}
}
