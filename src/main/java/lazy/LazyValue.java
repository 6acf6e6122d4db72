/*
 * A value made on first use: get() asks the provider once and returns the same object after.
 */
package lazy;

import provide.Provider;

public class LazyValue implements Provider {
	private Provider provider;
	private Object value;

	public LazyValue(Provider provider) {
		this.provider = provider;
	}

	@Override
	public synchronized Object get() {
		if (provider != null) {
			value = provider.get();
			provider = null;
		}
		return value;
	}
}
