/*
 * One loading step. then() turns the value of a finished task into the task that loads the next
 * value (DispatchRunnable kind 12 chains through it); a font loader hands the typeface it loaded
 * to callback, when one is attached (kind 5).
 */
package loader;

import tasks.TaskResult;

public abstract class Loader {
	// A FontCallback, or null when nobody waits for the typeface.
	public Object callback;

	/**
	 * Starts loading from value and returns the task that completes with the loaded value. A
	 * TaskFailure thrown here fails the chain with its cause, a CancellationException cancels it.
	 */
	public abstract TaskResult then(Object value) throws Exception;
}
