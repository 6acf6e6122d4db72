/*
 * The backend's JSON reply to an upload; only nextRequestWaitMillis (how long to wait before the
 * next request) is read, given as a number or a numeric string. Other fields are skipped.
 */
package model;

import android.util.JsonReader;
import android.util.JsonToken;

import java.io.IOException;
import java.io.Reader;

public final class LogResponse {
	public final long nextRequestWaitMillis;

	public LogResponse(long nextRequestWaitMillis) {
		this.nextRequestWaitMillis = nextRequestWaitMillis;
	}

	// A body without the field, or one that is not a JSON object, throws IOException.
	public static LogResponse fromJson(Reader reader) throws IOException {
		JsonReader json = new JsonReader(reader);
		try {
			json.beginObject();
			while (json.hasNext()) {
				if (!"nextRequestWaitMillis".equals(json.nextName())) {
					json.skipValue();
				} else if (json.peek() == JsonToken.STRING) {
					return new LogResponse(Long.parseLong(json.nextString()));
				} else {
					return new LogResponse(json.nextLong());
				}
			}
			throw new IOException("No nextRequestWaitMillis in the response");
		} catch (IllegalStateException | NumberFormatException e) {
			throw new IOException("Malformed response: " + e.getMessage(), e);
		} finally {
			json.close();
		}
	}
}
