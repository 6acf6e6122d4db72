/*
 * Collects component values. Until values exists, each LazyValue waits in pending unresolved
 * (DispatchRunnable's default kind); resolve() then makes the list from the waiting ones, and
 * later values are resolved and added at once.
 */
package component;

import java.util.ArrayList;
import java.util.List;

import lazy.LazyValue;

public class Collector {
	public List values;
	public final List<LazyValue> pending = new ArrayList<>();

	public synchronized List resolve() {
		if (values == null) {
			List resolved = new ArrayList();
			for (LazyValue value : pending) {
				resolved.add(value.get());
			}
			pending.clear();
			values = resolved;
		}
		return values;
	}
}
