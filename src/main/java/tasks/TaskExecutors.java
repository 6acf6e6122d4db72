/*
 * The shared executors that task continuations run on.
 */
package tasks;

public final class TaskExecutors {
	// Runs a continuation inline, on the thread that completes the task or adds the listener.
	public static final ImmediateExecutor immediate = new ImmediateExecutor();

	private TaskExecutors() {
	}
}
