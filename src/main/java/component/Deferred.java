/*
 * A component value provided later, once: state is State.UNSET until DispatchRunnable kind 19
 * stores the LazyValue and detaches the pending entry; providing again throws.
 */
package component;

public class Deferred {
	// State.UNSET, then the provided LazyValue.
	public Object state = State.UNSET;
	public Pending pending;

	public Deferred(Pending pending) {
		this.pending = pending;
	}
}
