/*
 * Stand-in for the Predix Machine cloud HTTP client (GE's, not served): a real Apache HttpClient that
 * trusts what the JVM's javax.net.ssl settings trust, and runs each request on a background thread.
 */
package com.ge.dspmicro.machine;

import com.ge.dspmicro.httpclient.api.IHttpClient;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;

public class CloudHttpClient implements IHttpClient {
	private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool(task -> {
		Thread thread = new Thread(task, "cloud-http-client");
		thread.setDaemon(true);
		return thread;
	});

	private final CloseableHttpClient client = HttpClients.custom().useSystemProperties().build();

	@Override
	public HttpClient getHttpClient() {
		return client;
	}

	@Override
	public Future<HttpResponse> sendRequestAsync(HttpUriRequest request) {
		return EXECUTOR.<HttpResponse>submit(() -> client.execute(request));
	}
}
