/*
 * Stand-in for AndroidX EdgeToEdge: only the members this app calls. enable lets the activity's
 * window draw behind the status and navigation bars, which are made transparent.
 */
package androidx.activity;

import android.graphics.Color;
import android.os.Build;
import android.view.View;
import android.view.Window;

public final class EdgeToEdge {
	public static void enable(ComponentActivity activity) {
		Window window = activity.getWindow();
		window.setStatusBarColor(Color.TRANSPARENT);
		window.setNavigationBarColor(Color.TRANSPARENT);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
			window.setDecorFitsSystemWindows(false);
		else
			window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
					| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION);
	}
}
