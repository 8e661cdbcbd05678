/*
 * Stand-in for the Predix Machine platform API (GE, not served by any registry):
 * only the members that this bundle and the stand-ins in stubs/ call.
 */
package com.ge.dspmicro.httpclient.api;

import org.osgi.service.cm.ConfigurationException;

public interface IPredixCloudHttpClientFactory {
	/**
	 * Makes an HTTP client set up for the machine's cloud identity.
	 */
	IHttpClient createPredixCloudHttpClient() throws ConfigurationException;
}
