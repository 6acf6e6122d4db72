/*
 * Stand-in for AndroidX Browser's CustomTabsIntent: only the members this app calls, the extra
 * names of the Custom Tabs launch protocol that browsers read.
 */
package androidx.browser.customtabs;

public final class CustomTabsIntent {
	public static final String EXTRA_SESSION = "android.support.customtabs.extra.SESSION";
	public static final String EXTRA_ENABLE_INSTANT_APPS = "android.support.customtabs.extra.EXTRA_ENABLE_INSTANT_APPS";
	public static final String EXTRA_SHARE_STATE = "androidx.browser.customtabs.extra.SHARE_STATE";
}
