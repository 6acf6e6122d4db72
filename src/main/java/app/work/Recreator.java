/*
 * Reflection handles to the framework's activity stop methods (android.app.ActivityThread), which
 * DispatchRunnable kind 2 invokes as (activityThread, token, false[, reason]). A method this
 * platform lacks stays null.
 */
package app.work;

import android.os.IBinder;

import java.lang.reflect.Method;

public final class Recreator {
	// performStopActivity(IBinder token, boolean saveState, String reason).
	public static final Method stopWithReason = find(IBinder.class, boolean.class, String.class);
	// performStopActivity(IBinder token, boolean saveState), on older platforms.
	public static final Method stopLegacy = find(IBinder.class, boolean.class);

	private Recreator() {
	}

	private static Method find(Class<?>... parameterTypes) {
		try {
			Method method = Class.forName("android.app.ActivityThread")
					.getDeclaredMethod("performStopActivity", parameterTypes);
			method.setAccessible(true);
			return method;
		} catch (Throwable throwable) {
			return null;
		}
	}
}
