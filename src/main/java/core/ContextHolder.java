/*
 * Holds the application context for the transport's factories, and provides it as a Provider.
 */
package core;

import android.content.Context;

import provide.Provider;

public final class ContextHolder implements Provider {
	public final Object context;

	public ContextHolder(Context context) {
		this.context = context;
	}

	@Override
	public Object get() {
		return this.context;
	}
}
