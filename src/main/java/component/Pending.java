/*
 * The entry a Deferred holds while it waits for its value; providing the value (DispatchRunnable
 * kind 19) detaches it.
 */
package component;

public class Pending {
}
