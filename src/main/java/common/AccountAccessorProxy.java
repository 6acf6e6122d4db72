/*
 * An account accessor in another process, reached through its binder under descriptor.
 */
package common;

import android.os.IBinder;

public class AccountAccessorProxy implements AccountAccessor {
	public final IBinder remote;
	public final String descriptor;
	// ServiceConstants.BINDER_FLAG as the caller passes it.
	public final int flags;

	public AccountAccessorProxy(IBinder remote, String descriptor, int flags) {
		this.remote = remote;
		this.descriptor = descriptor;
		this.flags = flags;
	}

	@Override
	public IBinder asBinder() {
		return remote;
	}
}
