/*
 * Identifies one upload context whose events are stored together: the backend's name, a priority
 * and optional extras. Contexts with the same three values are equal, and the event store finds a
 * context's row by them.
 */
package events;

import java.util.Objects;

public class EventContext {
	public final String backendName;
	public final int priority;
	// May be null; stored as NULL in the context's row.
	public final String extras;

	public EventContext(String backendName, int priority, String extras) {
		this.backendName = backendName;
		this.priority = priority;
		this.extras = extras;
	}

	@Override
	public boolean equals(Object object) {
		if (!(object instanceof EventContext)) {
			return false;
		}
		EventContext other = (EventContext) object;
		return this.priority == other.priority && Objects.equals(this.backendName, other.backendName)
				&& Objects.equals(this.extras, other.extras);
	}

	@Override
	public int hashCode() {
		return Objects.hash(this.backendName, this.priority, this.extras);
	}

	@Override
	public String toString() {
		return "EventContext{backendName=" + this.backendName + ", priority=" + this.priority + ", extras=" + this.extras + "}";
	}
}
