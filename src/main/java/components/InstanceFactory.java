/*
 * Makes the instance a component spec describes; a spec cannot be built without one.
 */
package components;

public interface InstanceFactory {
	Object create();
}
