/*
 * Stand-in for AndroidX Browser's CustomTabsIntent: only the members this app calls, the extra
 * names of the Custom Tabs launch protocol that browsers read, and the launch option steps used
 * on API 34 and 36 and up.
 */
package androidx.browser.customtabs;

import android.app.ActivityOptions;

public final class CustomTabsIntent {
	public static final String EXTRA_SESSION = "android.support.customtabs.extra.SESSION";
	public static final String EXTRA_ENABLE_INSTANT_APPS = "android.support.customtabs.extra.EXTRA_ENABLE_INSTANT_APPS";
	public static final String EXTRA_SHARE_STATE = "androidx.browser.customtabs.extra.SHARE_STATE";

	public static final class Api34Impl {
		/**
		 * Lets the browser see which app started the link.
		 */
		public static void setShareIdentityEnabled(ActivityOptions options) {
			options.setShareIdentityEnabled(true);
		}
	}

	public static final class Api36Impl {
		/**
		 * Tells the system whether touches outside a partial custom tab reach the app behind it.
		 * The option is API 36, newer than the classes this app compiles against, so it is looked
		 * up by name and skipped where it is missing.
		 */
		public static void setAllowPassThroughOnTouchOutside(ActivityOptions options, boolean allowBackgroundInteraction) {
			try {
				ActivityOptions.class.getMethod("setAllowPassThroughOnTouchOutside", boolean.class)
						.invoke(options, allowBackgroundInteraction);
			} catch (ReflectiveOperationException e) {
			}
		}
	}
}
