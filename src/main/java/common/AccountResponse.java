/*
 * The resolved account of a sign-in: its status and the binder of its account accessor.
 */
package common;

import android.os.IBinder;

import connection.ConnectionStatus;

public class AccountResponse {
	public final ConnectionStatus status;
	public final IBinder binder;

	public AccountResponse(ConnectionStatus status, IBinder binder) {
		this.status = status;
		this.binder = binder;
	}
}
