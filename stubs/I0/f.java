/*
 * Stand-in for the obfuscated Play-services "are modules available" call. a answers it into the
 * task: this host stand-in has no module store to consult, so the modules count as available.
 */
package I0;

public final class f {
	public final h_2 b;
	public final a_2 c;
	public final int d;

	public f(h_2 client, a_2 request, int kind) {
		b = client;
		c = request;
		d = kind;
	}

	void a(W0.m_2 task) {
		task.e(new H0.a_2(0, true));
	}
}
