/*
 * The start: runs the app in its host, Robolectric, and prints what came up. Not a test (surefire's
 * default names skip it); run it with: mvn -q test -Dtest=Start
 */
package quattro.app;

import android.view.WindowManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import java.util.TreeSet;

@RunWith(RobolectricTestRunner.class)
public class Start {
	@Test
	public void start() {
		BossAppMainActivity activity = Robolectric.buildActivity(BossAppMainActivity.class).setup().get();
		var view = Shadows.shadowOf(activity.mainWebView);
		System.out.println("page: " + view.getLastLoadedUrl());
		var names = new TreeSet<String>();
		var modules = new java.util.ArrayList<Object>(activity.plugins);
		modules.addAll(activity.sharedPlugins);
		for (Object module : modules) {
			String name = "$$" + ((app.bridge.BridgeModule) module).scheme();
			if (view.getJavascriptInterface(name) == module)
				names.add(name);
		}
		System.out.println("script objects: " + names);
		int flags = activity.getWindow().getAttributes().flags;
		System.out.println("keep screen on: " + ((flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0));
		System.out.println("window flags: 0x" + Integer.toHexString(flags));
	}
}
