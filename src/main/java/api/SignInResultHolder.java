/*
 * Waits for a sign-in result: DispatchRunnable kind 4 applies it to handle with the scopes asked
 * for, then releases latch (acquire() waits for that).
 */
package api;

import java.util.Set;
import java.util.concurrent.Semaphore;

public class SignInResultHolder {
	public final ClientHandle handle;
	public final Set scopes;
	public final Semaphore latch = new Semaphore(0);

	public SignInResultHolder(ClientHandle handle, Set scopes) {
		this.handle = handle;
		this.scopes = scopes;
	}
}
