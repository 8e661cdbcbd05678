/*
 * Stand-in for the Predix Machine platform API (GE, not served by any registry):
 * only the members that this bundle and the stand-ins in stubs/ call.
 */
package com.ge.dspmicro.validateroute.api;

public interface IPongNotification {
	void pong(PongMessage pongMessage);
}
