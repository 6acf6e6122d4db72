/*
 * One entry of a task's ListenerQueue. Built around a listener, it hands the finished task to that
 * listener on its executor through a DispatchRunnable: kind 9 for a CompleteListener, 10 for a
 * FailureListener on failure, 11 for a ResultListener on success, and a CancelListener's
 * onCanceled on cancellation. Built around a Loader, it chains: on success DispatchRunnable kind 12
 * runs the loader's then() and this continuation, as result, failure and cancel listener of the
 * task then() returned, passes that task's outcome on to next; a failure or cancellation of the
 * first task goes straight to next.
 */
package tasks;

import java.util.concurrent.Executor;

import app.work.DispatchRunnable;
import loader.Loader;

public class Continuation implements ResultListener, FailureListener, CancelListener {
	// Roles, numbered as the DispatchRunnable kind each one posts; cancel posts none.
	private static final int COMPLETE = 9;
	private static final int FAILURE = 10;
	private static final int RESULT = 11;
	private static final int CHAIN = 12;
	private static final int CANCEL = -1;

	public final Executor executor;
	// The lock that deliveries to listener hold; for a chain it is the Loader.
	public final Object source;
	public final Object listener;
	// The task a chain completes; null for a plain listener.
	public final TaskResult next;
	// Which outcome this entry is for: one of the constants above.
	private final int role;

	public Continuation(Executor executor, CompleteListener listener) {
		this(executor, new Object(), listener, null, COMPLETE);
	}

	public Continuation(Executor executor, FailureListener listener) {
		this(executor, new Object(), listener, null, FAILURE);
	}

	public Continuation(Executor executor, ResultListener listener) {
		this(executor, new Object(), listener, null, RESULT);
	}

	public Continuation(Executor executor, CancelListener listener) {
		this(executor, new Object(), listener, null, CANCEL);
	}

	public Continuation(Executor executor, Loader loader, TaskResult next) {
		this(executor, loader, null, next, CHAIN);
	}

	private Continuation(Executor executor, Object source, Object listener, TaskResult next, int role) {
		this.executor = executor;
		this.source = source;
		this.listener = listener;
		this.next = next;
		this.role = role;
	}

	// Called by TaskResult.notifyListeners() with the finished task.
	void deliver(final TaskResult task) {
		boolean canceled = task.isCanceled();
		boolean failed = !canceled && task.getException() != null;
		switch (role) {
		case COMPLETE:
			executor.execute(new DispatchRunnable(task, COMPLETE, this));
			return;
		case FAILURE:
			if (failed) {
				executor.execute(new DispatchRunnable(task, FAILURE, this));
			}
			return;
		case RESULT:
			if (!canceled && !failed) {
				executor.execute(new DispatchRunnable(task, RESULT, this));
			}
			return;
		case CANCEL:
			if (canceled) {
				executor.execute(new Runnable() {
					@Override
					public void run() {
						synchronized (source) {
							((CancelListener) listener).onCanceled();
						}
					}
				});
			}
			return;
		default:
			if (canceled) {
				next.setCanceled();
			} else if (failed) {
				next.setException(task.getException());
			} else {
				executor.execute(new DispatchRunnable(task, CHAIN, this));
			}
		}
	}

	// A chain passes the value of the task then() returned on to next.
	@Override
	public void onResult(Object result) {
		next.setResult(result);
	}

	@Override
	public void onFailure(Exception exception) {
		next.setException(exception);
	}

	@Override
	public void onCanceled() {
		next.setCanceled();
	}
}
