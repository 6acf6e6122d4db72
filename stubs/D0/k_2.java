/*
 * Stand-in for the obfuscated Play-services immediate executor: runs each command on the calling
 * thread.
 */
package D0;

import java.util.concurrent.Executor;

public final class k_2 implements Executor {
	@Override
	public void execute(Runnable command) {
		command.run();
	}
}
