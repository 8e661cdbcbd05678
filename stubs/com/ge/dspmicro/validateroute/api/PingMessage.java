/*
 * Stand-in for the Predix Machine platform API (GE, not served by any registry):
 * only the members that this bundle and the stand-ins in stubs/ call.
 */
package com.ge.dspmicro.validateroute.api;

import java.util.Map;

public class PingMessage implements IPingMessage {
	private final Map<String, Object> params;
	private final IPongNotification pongNotification;

	public PingMessage(Map<String, Object> params, IPongNotification pongNotification) {
		this.params = params;
		this.pongNotification = pongNotification;
	}

	@Override
	public IPongNotification getPongNotification() {
		return pongNotification;
	}

	@Override
	public Map<String, Object> getParams() {
		return params;
	}

	@Override
	public void pong(String hop, PongMessage.PongStatus status, String message) {
		pongNotification.pong(new PongMessage(hop, status, message));
	}
}
