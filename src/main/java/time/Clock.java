/*
 * A source of time in milliseconds.
 */
package time;

public interface Clock {
	long getTime();
}
