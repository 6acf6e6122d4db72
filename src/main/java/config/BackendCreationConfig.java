/*
 * What a backend is created from: the application context, the wall clock (primary) and the uptime
 * clock (secondary). BackendRegistry hands these to the backend factory.
 */
package config;

import android.content.Context;

import time.Clock;

public class BackendCreationConfig {
	public final Object context;
	public final Object primaryClock;
	public final Object secondaryClock;

	public BackendCreationConfig(Context context, Clock primaryClock, Clock secondaryClock) {
		this.context = context;
		this.primaryClock = primaryClock;
		this.secondaryClock = secondaryClock;
	}
}
