/*
 * Supplies one object on demand.
 */
package provide;

public interface Provider {
	Object get();
}
