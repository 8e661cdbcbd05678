/*
 * Stand-in for the Predix Machine platform API (GE, not served by any registry):
 * only the members that this bundle and the stand-ins in stubs/ call.
 */
package com.ge.dspmicro.validateroute.api;

import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * A route whose way to the cloud can be checked with a ping.
 */
public interface IValidateRoute {
	enum ContentCategory {
		PING
	}

	ContentCategory getContentCategory();

	void ping(IPingMessage pingMessage);

	UUID getRouteId();

	String getRouteName();

	List<ParameterDescription> getParameterDescriptions();

	IPingMessage createPingMessage(Map<String, Object> params, IPongNotification pongNotificationCallback);
}
