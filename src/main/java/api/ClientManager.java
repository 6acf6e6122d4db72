/*
 * The client entries of a client manager, by key (ClientHandle.owner).
 */
package api;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ClientManager {
	public final Map<Object, ClientEntry> clients = new ConcurrentHashMap<>();
}
