/*
 * Runs each command at once on the calling thread.
 */
package tasks;

import java.util.concurrent.Executor;

public final class ImmediateExecutor implements Executor {
	@Override
	public void execute(Runnable command) {
		command.run();
	}
}
