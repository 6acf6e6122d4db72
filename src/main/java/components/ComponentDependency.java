/*
 * One dependency of a component: the type it needs. Two dependencies on the same type are equal, so
 * a spec's dependency set holds each type once.
 */
package components;

public final class ComponentDependency {
	public final Class type;

	public ComponentDependency(Class type) {
		this.type = type;
	}

	@Override
	public boolean equals(Object object) {
		return object instanceof ComponentDependency && ((ComponentDependency) object).type == this.type;
	}

	@Override
	public int hashCode() {
		return this.type.hashCode();
	}

	@Override
	public String toString() {
		return "ComponentDependency{type=" + this.type.getName() + "}";
	}
}
