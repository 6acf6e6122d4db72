/*
 * Stand-in for the AndroidX Browser launch step used on API 36 and up (obfuscated as n.b_2): only
 * the members this app calls. It tells the system whether touches outside a partial custom tab
 * reach the app behind it. The option is API 36, newer than the classes this app compiles
 * against, so it is looked up by name and skipped where it is missing.
 */
package n;

import android.app.ActivityOptions;

public final class b_2 {
	public static void a(ActivityOptions options, boolean allowBackgroundInteraction) {
		try {
			ActivityOptions.class.getMethod("setAllowPassThroughOnTouchOutside", boolean.class)
					.invoke(options, allowBackgroundInteraction);
		} catch (ReflectiveOperationException e) {
		}
	}
}
