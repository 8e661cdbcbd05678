/*
 * Stand-in for the Predix Machine platform API (GE, not served by any registry):
 * only the members that this bundle and the stand-ins in stubs/ call.
 */
package com.ge.dspmicro.validateroute.api;

import java.util.Map;

public interface IPingMessage {
	IPongNotification getPongNotification();

	Map<String, Object> getParams();

	/**
	 * Answers the ping: hands a PongMessage to the pong notification.
	 */
	void pong(String hop, PongMessage.PongStatus status, String message);
}
