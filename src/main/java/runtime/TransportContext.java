/*
 * An upload context as read back from the transport_contexts table (CursorFunctions.loadContexts);
 * it is an EventContext, so it can be scheduled and looked up like any other.
 */
package runtime;

import events.EventContext;

public class TransportContext extends EventContext {
	public TransportContext(String backendName, int priority, String extras) {
		super(backendName, priority, extras);
	}
}
