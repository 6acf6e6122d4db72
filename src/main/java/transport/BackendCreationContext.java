/*
 * What one backend is created with: the application context, the wall clock, the uptime clock and
 * the backend's name.
 */
package transport;

import android.content.Context;

import time.Clock;

public final class BackendCreationContext {
	public final Context context;
	public final Clock wallClock;
	public final Clock uptimeClock;
	public final String backendName;

	public BackendCreationContext(Context context, Clock wallClock, Clock uptimeClock, String backendName) {
		this.context = context;
		this.wallClock = wallClock;
		this.uptimeClock = uptimeClock;
		this.backendName = backendName;
	}
}
