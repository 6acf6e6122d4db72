/*
 * The checked failure a task stores: DispatchRunnable kind 8 keeps a callable's TaskException as
 * it is and wraps any other exception in one.
 */
package errors;

public class TaskException extends Exception {
	public TaskException(Exception cause) {
		super(cause);
	}
}
