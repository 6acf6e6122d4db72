/*
 * Stand-in for the AndroidX Browser launch step used on API 34 and up (obfuscated as n.a_2): only
 * the members this app calls. It lets the browser see which app started the link.
 */
package n;

import android.app.ActivityOptions;

public final class a_2 {
	public static void a(ActivityOptions options) {
		options.setShareIdentityEnabled(true);
	}
}
