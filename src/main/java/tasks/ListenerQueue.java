/*
 * The continuations waiting on one task, in the order they were added. A task drains the queue
 * when it notifies, so each continuation is delivered once.
 */
package tasks;

import java.util.ArrayDeque;

public final class ListenerQueue {
	private final ArrayDeque<Continuation> queue = new ArrayDeque<>();

	public synchronized void add(Continuation continuation) {
		queue.add(continuation);
	}

	// Takes the oldest waiting continuation, or null when none is left.
	synchronized Continuation poll() {
		return queue.poll();
	}
}
