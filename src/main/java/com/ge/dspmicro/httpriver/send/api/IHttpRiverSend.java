package com.ge.dspmicro.httpriver.send.api;

import com.ge.dspmicro.river.api.IRiverSend;

import java.util.UUID;

public interface IHttpRiverSend extends IRiverSend {
	// PID Constants
	public static final String SERVICE_PID = "com.ge.dspmicro.httpriver.send";

	/**
	 * Send a request using HTTP River
	 * 
	 * @param request
	 * @return
	 */
	public UUID send(HttpRiverSendRequest request);

	public IHttpRiverConfig getRiverConfig();

}
