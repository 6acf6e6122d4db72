/*
 * Stand-in for the obfuscated Play-services module-install client. b runs a call and returns its
 * task; with Play services present (ScanTask's check) the call answers at once.
 */
package I0;

import android.content.Context;

public final class h_2 {
	public static final A.m_2 i = new A.m_2("ModuleInstall.API");

	public final Context a;
	public final A.m_2 api;
	public final C0.a_2 options;
	public final C0.e_2 settings;

	public h_2(Context context, A.m_2 api, C0.a_2 options, C0.e_2 settings) {
		this.a = context;
		this.api = api;
		this.options = options;
		this.settings = settings;
	}

	// method is the call's kind (0 = read); the returned task completes with the call's answer.
	public W0.m_2 b(int method, f call) {
		W0.m_2 task = new W0.m_2();
		call.a(task);
		return task;
	}
}
