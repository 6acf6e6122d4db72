/*
 * A service client: connect() authenticates with an account accessor and a set of scopes and
 * marks it connected; disconnect() drops the connection and keeps the reason.
 */
package client;

import java.util.Set;

import common.AccountAccessor;

public class Client {
	private final Set scopes;
	private boolean connected;
	// What the last connect() used.
	public AccountAccessor accessor;
	public Set connectedScopes;
	// Why the client last disconnected, or null.
	public String disconnectReason;

	public Client(Set scopes) {
		this.scopes = scopes;
	}

	public synchronized boolean isConnected() {
		return connected;
	}

	public synchronized void connect(AccountAccessor accessor, Set scopes) {
		this.accessor = accessor;
		this.connectedScopes = scopes;
		this.disconnectReason = null;
		connected = true;
	}

	// The scopes this client asks for.
	public Set getScopes() {
		return scopes;
	}

	public synchronized void disconnect(String reason) {
		connected = false;
		disconnectReason = reason;
	}
}
