/*
 * Adds the route and hop names used on the sending side to the ping constants it inherits.
 */
package com.ge.dspmicro.httpriver.send.api;

public interface IPingConstants extends com.ge.dspmicro.river.api.IPingConstants {
	// Sender Constants
	public static final String SENDER_ROUTE_NAME = "HTTP River Route";
	public static final String SENDER_HOP_NAME = "HTTP_RIVER_SEND";
}
