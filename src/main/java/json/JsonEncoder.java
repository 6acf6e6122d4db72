/*
 * The data encoder of a backend: the JsonEncoderConfig its requests are written with.
 */
package json;

public final class JsonEncoder {
	// A JsonEncoderConfig.
	public final Object config;

	public JsonEncoder(JsonEncoderConfig config) {
		this.config = config;
	}
}
