/*
 * Constants of the service binding.
 */
package common;

public final class ServiceConstants {
	// The flag value account accessor proxies are built with.
	public static final int BINDER_FLAG = 1;

	private ServiceConstants() {
	}
}
