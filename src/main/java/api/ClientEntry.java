/*
 * The manager's record of one API client: connection results for it arrive in onResult and are
 * kept as the latest status.
 */
package api;

import connection.ConnectionStatus;

public class ClientEntry {
	public ConnectionStatus status;
	// What came with the status (null from DispatchRunnable kind 3).
	public Object detail;

	public synchronized void onResult(ConnectionStatus status, Object detail) {
		this.status = status;
		this.detail = detail;
	}
}
