/*
 * Stand-in for the obfuscated Play-services task listener queue: d adds an entry; the task takes
 * each entry out once, when it notifies after completing.
 */
package W0;

import java.util.ArrayDeque;

public final class k_2 {
	private final ArrayDeque<j_2> entries = new ArrayDeque<>();

	public synchronized void d(j_2 entry) {
		entries.add(entry);
	}

	synchronized j_2 poll() {
		return entries.poll();
	}
}
