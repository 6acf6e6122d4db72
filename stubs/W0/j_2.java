/*
 * Stand-in for the obfuscated Play-services task listener entry. Built around a success, failure
 * or cancel listener, it calls that listener on its executor when the task ends that way. Built
 * around a success continuation (B1.c_2) and a next task, it runs the continuation on the
 * finished task's result and passes the outcome of the task it returns on to next; a failure or
 * cancellation goes to next directly.
 */
package W0;

import java.util.concurrent.Executor;

public class j_2 implements f, c_2, e_2 {
	private static final int ROLE_RESULT = 0;
	private static final int ROLE_FAILURE = 1;
	private static final int ROLE_CANCEL = 2;
	private static final int ROLE_CHAIN = 3;

	private final int role;
	private final Executor executor;
	private final Object listener;
	private final B1.c_2 continuation;
	private final m_2 next;

	public j_2(Executor executor, f listener) {
		this(ROLE_RESULT, executor, listener, null, null);
	}

	public j_2(Executor executor, c_2 listener) {
		this(ROLE_FAILURE, executor, listener, null, null);
	}

	public j_2(Executor executor, e_2 listener) {
		this(ROLE_CANCEL, executor, listener, null, null);
	}

	public j_2(Executor executor, B1.c_2 continuation, m_2 next) {
		this(ROLE_CHAIN, executor, null, continuation, next);
	}

	private j_2(int role, Executor executor, Object listener, B1.c_2 continuation, m_2 next) {
		this.role = role;
		this.executor = executor;
		this.listener = listener;
		this.continuation = continuation;
		this.next = next;
	}

	// Called by the task with itself once it is complete. The listener's role is the interface it
	// was registered as, so a handler implementing all three gets only its own outcome per entry.
	void c(final m_2 task) {
		final boolean canceled = task.isCanceled();
		final Exception failure = canceled ? null : task.getException();
		if (role == ROLE_CHAIN) {
			if (canceled) {
				next.h();
			} else if (failure != null) {
				next.d(failure);
			} else {
				executor.execute(() -> chain(task.getResult()));
			}
		} else if (role == ROLE_RESULT) {
			if (!canceled && failure == null) {
				executor.execute(() -> ((f) listener).g(task.getResult()));
			}
		} else if (role == ROLE_FAILURE) {
			if (failure != null) {
				executor.execute(() -> ((c_2) listener).b(failure));
			}
		} else if (canceled) {
			executor.execute(() -> ((e_2) listener).a());
		}
	}

	private void chain(Object result) {
		m_2 started;
		try {
			started = continuation.a(result);
		} catch (Exception exception) {
			next.d(exception);
			return;
		}
		started.b.d(new j_2(i_2.a, (f) this));
		started.i();
		started.b.d(new j_2(i_2.a, (c_2) this));
		started.i();
		started.b.d(new j_2(i_2.a, (e_2) this));
		started.i();
	}

	// As listeners of the continuation's task, a chain passes its outcome on to next.
	@Override
	public void g(Object result) {
		next.e(result);
	}

	@Override
	public void b(Exception exception) {
		next.d(exception);
	}

	@Override
	public void a() {
		next.h();
	}
}
