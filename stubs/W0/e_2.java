/*
 * Stand-in for the obfuscated Play-services task cancel listener: a is called on cancellation.
 */
package W0;

public interface e_2 {
	void a();
}
