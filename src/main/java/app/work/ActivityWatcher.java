/*
 * Follows the application's activities: currentActivity is the last one resumed, until it is
 * destroyed. DispatchRunnable kind 0 sets it from a posted step, kind 1 unregisters the watcher.
 */
package app.work;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

public class ActivityWatcher implements Application.ActivityLifecycleCallbacks {
	// The current Activity, or null.
	public Object currentActivity;

	@Override
	public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
	}

	@Override
	public void onActivityStarted(Activity activity) {
	}

	@Override
	public void onActivityResumed(Activity activity) {
		currentActivity = activity;
	}

	@Override
	public void onActivityPaused(Activity activity) {
	}

	@Override
	public void onActivityStopped(Activity activity) {
	}

	@Override
	public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
	}

	@Override
	public void onActivityDestroyed(Activity activity) {
		if (currentActivity == activity) {
			currentActivity = null;
		}
	}
}
