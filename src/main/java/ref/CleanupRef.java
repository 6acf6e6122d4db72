/*
 * A phantom reference that stays in its registry until cleaned: DispatchRunnable kind 7 takes it
 * from the queue, removes it from the registry and clears it, once.
 */
package ref;

import java.lang.ref.PhantomReference;
import java.lang.ref.ReferenceQueue;
import java.util.Set;

public class CleanupRef extends PhantomReference<Object> {
	// The set of references still waiting for cleanup; this one adds itself on creation.
	public final Set registry;
	// The object that registered the reference.
	public final Object owner;

	public CleanupRef(Object referent, ReferenceQueue<Object> queue, Set registry, Object owner) {
		super(referent, queue);
		this.registry = registry;
		this.owner = owner;
		registry.add(this);
	}
}
