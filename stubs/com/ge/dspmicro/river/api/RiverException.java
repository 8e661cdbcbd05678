/*
 * Stand-in for the Predix Machine platform API (GE, not served by any registry):
 * only the members that this bundle and the stand-ins in stubs/ call.
 */
package com.ge.dspmicro.river.api;

public class RiverException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public RiverException(String message) {
		super(message);
	}

	public RiverException(String message, Throwable cause) {
		super(message, cause);
	}

	public RiverException(Throwable cause) {
		super(cause);
	}
}
