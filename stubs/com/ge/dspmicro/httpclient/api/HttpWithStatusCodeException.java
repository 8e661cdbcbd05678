/*
 * Stand-in for the Predix Machine platform API (GE, not served by any registry):
 * only the members that this bundle and the stand-ins in stubs/ call.
 */
package com.ge.dspmicro.httpclient.api;

/**
 * A failure that an HTTP status code stands for.
 */
public class HttpWithStatusCodeException extends Exception {
	private static final long serialVersionUID = 1L;

	private final int statusCode;

	public HttpWithStatusCodeException(int statusCode, String message) {
		super(message);
		this.statusCode = statusCode;
	}

	public int getStatusCode() {
		return statusCode;
	}
}
