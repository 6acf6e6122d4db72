/*
 * A built component description: the types it provides, the dependencies it needs, its
 * instantiation code, the factory that makes it and the set of events it publishes. The builder
 * hands in copies of its sets, so a spec does not change when the builder does.
 */
package components;

import java.util.Set;

public final class ComponentSpec {
	public final Set providedInterfaces;
	public final Set dependencies;
	public final int instantiation;
	public final InstanceFactory factory;
	public final Set publishedEvents;

	public ComponentSpec(Set providedInterfaces, Set dependencies, int instantiation, InstanceFactory factory,
			Set publishedEvents) {
		this.providedInterfaces = providedInterfaces;
		this.dependencies = dependencies;
		this.instantiation = instantiation;
		this.factory = factory;
		this.publishedEvents = publishedEvents;
	}
}
