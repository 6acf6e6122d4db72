/*
 * Stand-in for the obfuscated Play-services task success listener: g receives the result.
 */
package W0;

public interface f {
	void g(Object result);
}
