/*
 * The CCT upload backend: posts a BatchedLogRequest as gzip JSON (Worker.sendRequest with this as
 * target), encoding it with dataEncoder and waiting readTimeout milliseconds for the reply.
 */
package cct;

import json.JsonEncoder;
import json.JsonEncoderConfig;

import transport.TransportBackend;

public final class CctTransportBackend implements TransportBackend {
	public static final int DEFAULT_READ_TIMEOUT = 40000;

	public final int readTimeout;
	public final JsonEncoder dataEncoder;

	public CctTransportBackend(JsonEncoder dataEncoder, int readTimeout) {
		this.dataEncoder = dataEncoder;
		this.readTimeout = readTimeout;
	}

	// The default encoding and read timeout.
	public CctTransportBackend() {
		this(new JsonEncoder(JsonEncoderConfig.DEFAULT), DEFAULT_READ_TIMEOUT);
	}
}
