/*
 * Stand-in for the obfuscated Play-services task failure listener: b receives the exception.
 */
package W0;

public interface c_2 {
	void b(Exception exception);
}
