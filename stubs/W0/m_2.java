/*
 * Stand-in for the obfuscated Play-services task: completed once by d (exception), e (result) or
 * h (cancel); i hands the finished task to every entry waiting in b, each entry once. Completing
 * notifies too, so entries added before completion are reached.
 */
package W0;

public class m_2 {
	public final k_2 b = new k_2();

	private boolean complete;
	private boolean canceled;
	private Object result;
	private Exception exception;

	public void d(Exception failure) {
		synchronized (this) {
			exception = failure;
			complete = true;
		}
		i();
	}

	public void e(Object value) {
		synchronized (this) {
			result = value;
			complete = true;
		}
		i();
	}

	public void h() {
		synchronized (this) {
			canceled = true;
			complete = true;
		}
		i();
	}

	public void i() {
		synchronized (this) {
			if (!complete) {
				return;
			}
		}
		j_2 entry;
		while ((entry = b.poll()) != null) {
			entry.c(this);
		}
	}

	synchronized boolean isCanceled() {
		return canceled;
	}

	synchronized Exception getException() {
		return exception;
	}

	synchronized Object getResult() {
		return result;
	}
}
