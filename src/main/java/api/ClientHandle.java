/*
 * Ties one client to its entry in the manager. A successful connection result marks it ready
 * (DispatchRunnable kind 3); sign-in stores the accessor and scopes it authenticates with (kind 4).
 * The client connects with them once both have happened, in either order.
 */
package api;

import java.util.Set;

import client.Client;
import common.AccountAccessor;
import connection.ConnectionStatus;

public class ClientHandle {
	public final Client client;
	public final ClientManager owner;
	// The key of this client's entry in owner.clients.
	public final Object key;
	public boolean ready;
	public AccountAccessor accessor;
	public Set scopes;

	public ClientHandle(Client client, ClientManager owner, Object key) {
		this.client = client;
		this.owner = owner;
		this.key = key;
	}

	// Hands a failed status to this client's entry, if it is still registered.
	public void reportFailure(ConnectionStatus status) {
		ClientEntry entry = owner.clients.get(key);
		if (entry != null) {
			entry.onResult(status, null);
		}
	}
}
