/*
 * How values are written as JSON: objectEncoders turn an object of a given class into its named
 * fields, valueEncoders turn one into a single plain value, and fallbackEncoder handles any other
 * type that is not already plain (the default throws EncodingException). With ignoreNullValues,
 * null fields are left out of objects.
 */
package json;

import encoding.EncodingException;
import model.BatchedLogRequest;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;

public final class JsonEncoderConfig {
	/**
	 * Writes a BatchedLogRequest as {"logRequest": [...]}, skips null fields and rejects unknown
	 * types.
	 */
	public static final JsonEncoderConfig DEFAULT;

	static {
		HashMap<Class<?>, Function<Object, Map<String, Object>>> objects = new HashMap<>();
		objects.put(BatchedLogRequest.class,
				request -> Collections.singletonMap("logRequest", (Object) ((BatchedLogRequest) request).logRequests));
		DEFAULT = new JsonEncoderConfig(Collections.unmodifiableMap(objects), Collections.emptyMap(), value -> {
			throw new EncodingException("No encoder for " + value.getClass().getName());
		}, true);
	}

	public final Map<Class<?>, Function<Object, Map<String, Object>>> objectEncoders;
	public final Map<Class<?>, Function<Object, Object>> valueEncoders;
	public final Function<Object, Object> fallbackEncoder;
	public final boolean ignoreNullValues;

	public JsonEncoderConfig(Map<Class<?>, Function<Object, Map<String, Object>>> objectEncoders,
			Map<Class<?>, Function<Object, Object>> valueEncoders, Function<Object, Object> fallbackEncoder,
			boolean ignoreNullValues) {
		this.objectEncoders = objectEncoders;
		this.valueEncoders = valueEncoders;
		this.fallbackEncoder = fallbackEncoder;
		this.ignoreNullValues = ignoreNullValues;
	}
}
