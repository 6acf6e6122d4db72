/*
 * A task's outcome: a result, an exception or cancellation, set once. Continuations wait in
 * listeners; completing the task or calling notifyListeners() hands each waiting continuation the
 * finished task, on the continuation's own executor.
 */
package tasks;

public class TaskResult {
	public final ListenerQueue listeners = new ListenerQueue();

	private final Object lock = new Object();
	private boolean complete;
	private boolean canceled;
	private Object result;
	private Exception exception;

	public void setResult(Object value) {
		synchronized (lock) {
			result = value;
			complete = true;
		}
		notifyListeners();
	}

	public void setException(Exception failure) {
		synchronized (lock) {
			exception = failure;
			complete = true;
		}
		notifyListeners();
	}

	public void setCanceled() {
		synchronized (lock) {
			canceled = true;
			complete = true;
		}
		notifyListeners();
	}

	public Object getResult() {
		synchronized (lock) {
			return result;
		}
	}

	// The failure, or null when the task succeeded, was cancelled or is still running.
	public Exception getException() {
		synchronized (lock) {
			return exception;
		}
	}

	public boolean isComplete() {
		synchronized (lock) {
			return complete;
		}
	}

	public boolean isCanceled() {
		synchronized (lock) {
			return canceled;
		}
	}

	/**
	 * Does nothing while the task runs. Once it is complete, removes every waiting continuation
	 * from listeners and delivers this task to it.
	 */
	public void notifyListeners() {
		if (!isComplete()) {
			return;
		}
		Continuation continuation;
		while ((continuation = listeners.poll()) != null) {
			continuation.deliver(this);
		}
	}
}
