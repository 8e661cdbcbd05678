/*
 * Stand-in for the Predix Machine platform API (GE, not served by any registry):
 * only the members that this bundle and the stand-ins in stubs/ call.
 */
package com.ge.dspmicro.validateroute.api;

public class PongMessage {
	public enum PongStatus {
		SUCCESSFUL, FAILED
	}

	private final String hop;
	private final PongStatus status;
	private final String message;

	public PongMessage(String hop, PongStatus status, String message) {
		this.hop = hop;
		this.status = status;
		this.message = message;
	}

	public PongStatus getStatus() {
		return status;
	}

	public String getMessage() {
		return message;
	}

	@Override
	public String toString() {
		return "pong " + hop + " " + status + ": " + message;
	}
}
