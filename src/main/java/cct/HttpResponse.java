/*
 * The outcome of one upload POST: the HTTP status code, the Location of a redirect (or null) and
 * the backend's requested wait before the next request (0 unless the reply was 200).
 */
package cct;

import java.net.URL;

public final class HttpResponse {
	public final int code;
	public final URL redirectUrl;
	public final long nextRequestWaitMillis;

	public HttpResponse(int code, URL redirectUrl, long nextRequestWaitMillis) {
		this.code = code;
		this.redirectUrl = redirectUrl;
		this.nextRequestWaitMillis = nextRequestWaitMillis;
	}

	@Override
	public String toString() {
		return "HttpResponse{code=" + this.code + ", redirectUrl=" + this.redirectUrl + ", nextRequestWaitMillis="
				+ this.nextRequestWaitMillis + "}";
	}
}
