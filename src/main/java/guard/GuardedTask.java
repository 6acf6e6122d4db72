/*
 * A unit of database work run as one step, returning its result (or null).
 */
package guard;

public interface GuardedTask {
	Object execute();
}
