/*
 * Stand-in for the obfuscated ML Kit code scanner. b logs a status report; c starts a scan. This
 * stand-in has no camera preview or decoder, so a scan ends as if the user backed out: its task is
 * cancelled.
 */
package M1;

import android.content.Context;
import android.util.Log;

public final class c_2 {
	public final Context a;
	public final L1.a_2 options;

	public c_2(Context context, L1.a_2 options) {
		this.a = context;
		this.options = options;
	}

	public void b(int status, long elapsedRealtime, long currentTimeMillis) {
		Log.i("CodeScanner", "status " + status + " at " + elapsedRealtime + " ms uptime, " + currentTimeMillis + " ms wall");
	}

	public W0.m_2 c() {
		W0.m_2 task = new W0.m_2();
		Log.i("CodeScanner", "no camera scanner in this host; scan cancelled");
		task.h();
		return task;
	}
}
