/*
 * Writes values as JSON to a writer through android.util.JsonWriter (jsonWriter), using the
 * encoders of a JsonEncoderConfig: the class's object or value encoder first, then the plain types
 * (null, strings, numbers, booleans, maps, collections and arrays), then the fallback encoder.
 */
package json;

import android.util.JsonWriter;

import java.io.IOException;
import java.io.Writer;
import java.lang.reflect.Array;
import java.util.Map;
import java.util.function.Function;

public final class JsonEncoderContext {
	public final JsonWriter jsonWriter;
	public final Map<Class<?>, Function<Object, Map<String, Object>>> objectEncoders;
	public final Map<Class<?>, Function<Object, Object>> valueEncoders;
	public final Function<Object, Object> fallbackEncoder;
	public final boolean ignoreNullValues;

	public JsonEncoderContext(Writer writer, Map<Class<?>, Function<Object, Map<String, Object>>> objectEncoders,
			Map<Class<?>, Function<Object, Object>> valueEncoders, Function<Object, Object> fallbackEncoder,
			boolean ignoreNullValues) {
		this.jsonWriter = new JsonWriter(writer);
		this.objectEncoders = objectEncoders;
		this.valueEncoders = valueEncoders;
		this.fallbackEncoder = fallbackEncoder;
		this.ignoreNullValues = ignoreNullValues;
	}

	/**
	 * Writes one value; a type no encoder handles throws EncodingException (from the fallback).
	 */
	public JsonEncoderContext add(Object value) throws IOException {
		if (value == null) {
			this.jsonWriter.nullValue();
			return this;
		}
		Function<Object, Map<String, Object>> objectEncoder = this.objectEncoders.get(value.getClass());
		if (objectEncoder != null) {
			return add(objectEncoder.apply(value));
		}
		Function<Object, Object> valueEncoder = this.valueEncoders.get(value.getClass());
		if (valueEncoder != null) {
			return add(valueEncoder.apply(value));
		}
		if (value instanceof String || value instanceof Character) {
			this.jsonWriter.value(value.toString());
		} else if (value instanceof Boolean) {
			this.jsonWriter.value(((Boolean) value).booleanValue());
		} else if (value instanceof Number) {
			this.jsonWriter.value((Number) value);
		} else if (value instanceof Map) {
			this.jsonWriter.beginObject();
			for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
				if (entry.getValue() == null && this.ignoreNullValues) {
					continue;
				}
				this.jsonWriter.name(String.valueOf(entry.getKey()));
				add(entry.getValue());
			}
			this.jsonWriter.endObject();
		} else if (value instanceof Iterable) {
			this.jsonWriter.beginArray();
			for (Object element : (Iterable<?>) value) {
				add(element);
			}
			this.jsonWriter.endArray();
		} else if (value.getClass().isArray()) {
			this.jsonWriter.beginArray();
			int length = Array.getLength(value);
			for (int i = 0; i < length; i++) {
				add(Array.get(value, i));
			}
			this.jsonWriter.endArray();
		} else {
			add(this.fallbackEncoder.apply(value));
		}
		return this;
	}

	/**
	 * Ends this context's writing by flushing what it wrote; the underlying writer stays open, as the
	 * caller owns and closes the stream.
	 */
	public void close() throws IOException {
		this.jsonWriter.flush();
	}
}
