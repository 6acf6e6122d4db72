/*
 * A Provider that builds a new object on each get().
 */
package inject;

import provide.Provider;

public interface Factory extends Provider {
	@Override
	Object get();
}
