/*
 * The outcome of a connection or sign-in step: code 0 is success, anything else a failure
 * (4 sign-in required, 10 developer error as DispatchRunnable kinds 3 and 4 use them).
 */
package connection;

public class ConnectionStatus {
	public final int code;

	public ConnectionStatus(int code) {
		this.code = code;
	}

	@Override
	public String toString() {
		return "ConnectionStatus{code=" + code + "}";
	}
}
