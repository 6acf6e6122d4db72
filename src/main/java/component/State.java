/*
 * Marker states of a Deferred.
 */
package component;

public enum State {
	// No value has been provided yet.
	UNSET
}
