/*
 * Thrown when a value cannot be encoded, e.g. a type no encoder knows.
 */
package encoding;

public class EncodingException extends RuntimeException {
	public EncodingException(String message) {
		super(message);
	}
}
