/*
 * Stand-in for the Predix Machine platform API (GE, not served by any registry):
 * only the members that this bundle and the stand-ins in stubs/ call.
 */
package com.ge.dspmicro.httpclient.api;

import java.util.concurrent.Future;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpUriRequest;

public interface IHttpClient {
	HttpClient getHttpClient();

	/**
	 * Executes the request in the background; the future gives its response.
	 */
	Future<HttpResponse> sendRequestAsync(HttpUriRequest request);
}
