/*
 * Stand-in for the Predix Machine platform API (GE, not served by any registry):
 * only the members that this bundle and the stand-ins in stubs/ call.
 */
package com.ge.dspmicro.river.api;

import com.ge.dspmicro.validateroute.api.IValidateRoute;

import java.io.InputStream;
import java.util.Map;
import java.util.UUID;

public interface IRiverSend {
	UUID getRiverId();

	String getRiverName();

	IValidateRoute getValidateRoute();

	/**
	 * Sends the data through the river; returns the transfer id.
	 */
	UUID transfer(InputStream data, Map<String, String> properties);
}
