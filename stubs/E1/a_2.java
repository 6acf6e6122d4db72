/*
 * Stand-in for the obfuscated ML Kit exception: a status code with a message (207 = unsupported).
 */
package E1;

public class a_2 extends Exception {
	public final int a;

	public a_2(int code, String message) {
		super(message);
		a = code;
	}
}
