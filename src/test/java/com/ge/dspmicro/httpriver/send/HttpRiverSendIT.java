/*
 * Runs the HTTP river bundle end to end inside a Felix framework, with an HTTPS cloud server on
 * the loopback address. Rivers are made through ConfigurationAdmin, and each transfer's outcome is
 * read from one status queue that a callback registered in start fills. Tests that must choose the
 * outcome themselves register a higher-ranked client factory whose clients answer every request
 * with the static answer future, which send completes after the transfer starts. The ping test has
 * order 1 so it runs before every unordered test, while no river exists yet. Every other test uses
 * its own river name because all tests share one framework and one cloud.
 */
package com.ge.dspmicro.httpriver.send;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import com.ge.dspmicro.httpclient.api.HttpWithStatusCodeException;
import com.ge.dspmicro.httpclient.api.IPredixCloudHttpClientFactory;
import com.ge.dspmicro.httpriver.send.api.HttpRiverSendRequest;
import com.ge.dspmicro.httpriver.send.api.IHttpRiverConfig;
import com.ge.dspmicro.httpriver.send.api.IHttpRiverSend;
import com.ge.dspmicro.machine.CloudHttpClient;
import com.ge.dspmicro.machine.CloudRiver;
import com.ge.dspmicro.machine.Machine;
import com.ge.dspmicro.river.api.IRiverStatusCallback;
import com.ge.dspmicro.river.api.RiverException;
import com.ge.dspmicro.river.api.TransferStatus;
import com.ge.dspmicro.validateroute.api.IValidateRoute;
import com.ge.dspmicro.validateroute.api.PongMessage;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.message.BasicHttpResponse;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.osgi.framework.Bundle;
import org.osgi.framework.Constants;
import org.osgi.framework.ServiceRegistration;

/**
 * Each job through the bundle as the machine stand-in runs it, with the cloud stand-in on a free port.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class HttpRiverSendIT {
	/**
	 * Holds the cloud's key store and one <transferId>.body file for each body the cloud accepted;
	 * received() reads those files back.
	 */
	static final File CLOUD = new File("target/cloud-it");
	static HttpsServer cloud;
	static String host;
	static Machine machine;
	/**
	 * Filled by the callback registered in start with the status of every transfer of every river;
	 * status() drops those of other transfers as it searches.
	 */
	static final BlockingQueue<TransferStatus> statuses = new LinkedBlockingQueue<TransferStatus>();

	/** A cloud client whose requests end as the test's own future says. */
	static class TestClient extends CloudHttpClient {
		@Override
		public Future<HttpResponse> sendRequestAsync(HttpUriRequest request) {
			// The request is ignored; every call returns the future that send() stored last, so
			// the test alone decides how the transfer ends.
			return answer;
		}
	}

	/**
	 * Volatile so a future stored by the test thread is seen by whichever thread calls
	 * sendRequestAsync.
	 */
	static volatile CompletableFuture<HttpResponse> answer;
	/**
	 * Set each time the test factory makes a client, so it is the client of the river most
	 * recently created while that factory was registered.
	 */
	static volatile TestClient lastClient;

	@BeforeAll
	static void start() throws Exception {
		// Port 0 lets the system pick a free port; host then carries the port actually bound.
		cloud = CloudRiver.start(0, CLOUD);
		host = "localhost:" + cloud.getAddress().getPort();
		// Set before the machine starts and any client is built, so HTTPS clients that read the
		// system properties trust the cloud's self-signed certificate.
		System.setProperty("javax.net.ssl.trustStore", new File(CLOUD, CloudRiver.KEY_STORE).getPath());
		System.setProperty("javax.net.ssl.trustStorePassword", CloudRiver.PASSWORD);
		machine = Machine.start(new File("target"));
		machine.context.registerService(IRiverStatusCallback.class, statuses::add, null);
	}

	@AfterAll
	static void stop() throws Exception {
		machine.stop();
		cloud.stop(0);
	}

	/**
	 * Each poll waits up to 10 seconds, so the test fails only when 10 seconds pass with no status
	 * at all; statuses of other transfers are consumed and lost. The return of fail only satisfies
	 * the compiler, since fail always throws.
	 */
	static TransferStatus status(UUID transferId) throws InterruptedException {
		for (TransferStatus status; (status = statuses.poll(10, TimeUnit.SECONDS)) != null;) {
			if (transferId.equals(status.getTransferUuid())) {
				return status;
			}
		}
		return fail("no status for transfer " + transferId);
	}

	/**
	 * Polls up to 100 times, 100 ms apart, about 10 seconds in all, then checks once more so a
	 * condition that never held fails through assertTrue.
	 */
	static void eventually(Callable<Boolean> condition) throws Exception {
		for (int tries = 0; tries < 100 && !condition.call(); tries++) {
			Thread.sleep(100);
		}
		assertTrue(condition.call());
	}

	/** The body that the cloud received for the transfer. */
	static String received(UUID transferId) throws IOException {
		// ISO-8859-1 maps every byte to one char, so a multipart body of any bytes decodes without
		// loss for CloudRiver.field.
		return new String(Files.readAllBytes(new File(CLOUD, transferId + ".body").toPath()), StandardCharsets.ISO_8859_1);
	}

	/**
	 * Ranking 1 outranks the default factory, which is registered without a ranking and so counts
	 * as 0, so rivers get a TestClient while this stays registered; callers unregister it in
	 * finally.
	 */
	static ServiceRegistration<IPredixCloudHttpClientFactory> testClientFactory() {
		Hashtable<String, Object> ranking = new Hashtable<String, Object>();
		ranking.put(Constants.SERVICE_RANKING, 1);
		return machine.context.registerService(IPredixCloudHttpClientFactory.class, () -> lastClient = new TestClient(), ranking);
	}

	/**
	 * Leaves the river parameter out when river is null, and returns null when no pong comes
	 * within 10 seconds.
	 */
	static PongMessage ping(IValidateRoute route, String river) throws InterruptedException {
		BlockingQueue<PongMessage> pongs = new LinkedBlockingQueue<PongMessage>();
		Map<String, Object> params = new HashMap<String, Object>();
		if (river != null) {
			params.put("river", river);
		}
		route.ping(route.createPingMessage(params, pongs::add));
		return pongs.poll(10, TimeUnit.SECONDS);
	}

	@Test
	@Order(1)
	void pingValidatesTheRoute() throws Exception {
		IValidateRoute route = machine.route();
		PongMessage noRiver = ping(route, "pinged");
		// No river is configured yet, so the ping fails whatever river it names.
		assertEquals(PongMessage.PongStatus.FAILED, noRiver.getStatus());
		assertEquals("No HTTP river is available to ping.", noRiver.getMessage());

		machine.river("pinged", host);
		// The route lists the new river only some time after the river is offered, so the test
		// waits until the parameter descriptions name it before pinging.
		eventually(() -> route.getParameterDescriptions().toString().contains("possible values [pinged]"));
		assertEquals(PongMessage.PongStatus.SUCCESSFUL, ping(route, "pinged").getStatus());
		PongMessage unknown = ping(route, "nosuch");
		assertEquals(PongMessage.PongStatus.FAILED, unknown.getStatus());
		assertEquals("Unknown river nosuch; the valid rivers are [pinged].", unknown.getMessage());
		PongMessage missing = ping(route, null);
		assertEquals(PongMessage.PongStatus.FAILED, missing.getStatus());
		assertEquals("The ping parameter river is missing.", missing.getMessage());
		// A null ping message gives an exception, not a failed pong.
		assertThrows(RiverException.class, () -> route.ping(null));
	}

	@Test
	void configuredRiverIsOfferedAndBoundToTheBundle() throws Exception {
		IHttpRiverSend river = machine.river("configured", host);
		assertEquals("configured", river.getRiverConfig().getName());
		assertEquals(host, river.getRiverConfig().getDestinationHost());
		// Finds the location of the bundle whose symbolic name is the factory PID; the river's
		// configuration must be bound to that bundle.
		String location = null;
		for (Bundle bundle : machine.context.getBundles()) {
			if (IHttpRiverSend.SERVICE_PID.equals(bundle.getSymbolicName())) {
				location = bundle.getLocation();
			}
		}
		assertEquals(location, machine.configurationAdmin()
				.listConfigurations("(" + IHttpRiverConfig.PROPKEY_RIVER_NAME + "=configured)")[0].getBundleLocation());

		// An empty name yields no river, so machine.river gives null after its 10-second wait.
		assertNull(machine.river("", host));
	}

	@Test
	void sentFileReachesTheCloud() throws Exception {
		IHttpRiverSend river = machine.river("files", host);
		File file = File.createTempFile("reading", ".txt");
		file.deleteOnExit();
		// send returns the transfer id at once; the outcome arrives later as a status.
		UUID transferId = river.send(new HttpRiverSendRequest(file));

		TransferStatus status = status(transferId);
		assertEquals(200, status.getStatusCode());
		assertEquals(TransferStatus.State.SUCCESSFUL, status.getState());
		// The status text carries the cloud's answer, which begins with "received" and the byte
		// count.
		assertTrue(status.toString().contains("received"), status.toString());
		String body = received(transferId);
		assertEquals(transferId.toString(), CloudRiver.field(body, "transferId"));
		assertEquals("files", CloudRiver.field(body, "riverName"));
		assertEquals("application/octet-stream", CloudRiver.field(body, "contentType"));
		// Only the date and the hours and minutes are checked, as yyyy-MM-dd HH:mm:, since the
		// rest of the timestamp format is not fixed here.
		assertTrue(CloudRiver.field(body, "timestamp").matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:.*"));
		assertTrue(body.contains("name=\"data\"; filename=\"" + file.getName() + "\""));

		// With the only cloud client factory gone, send throws instead of returning a transfer id;
		// finally registers a new default factory so later tests can still send.
		machine.cloudClientFactory.unregister();
		try {
			assertThrows(RiverException.class, () -> river.send(new HttpRiverSendRequest(file)));
		} finally {
			machine.context.registerService(IPredixCloudHttpClientFactory.class, CloudHttpClient::new, null);
		}
	}

	@Test
	void transferTakesItsFieldsFromTheProperties() throws Exception {
		Map<String, String> properties = new HashMap<String, String>();
		properties.put("contentType", "text/csv");
		properties.put("contentDisposition", "attachment");
		properties.put("contentDescription", "daily readings");
		// transfer takes its content type, disposition and description from the properties map
		// instead of setters on a request.
		UUID transferId = machine.river("streams", host).transfer(new ByteArrayInputStream("a,b".getBytes()), properties);

		assertEquals(200, status(transferId).getStatusCode());
		String body = received(transferId);
		assertEquals("text/csv", CloudRiver.field(body, "contentType"));
		assertEquals("attachment", CloudRiver.field(body, "contentDisposition"));
		assertEquals("daily readings", CloudRiver.field(body, "contentDescription"));
		// A plain stream has no file name, so its data part is named userfile.
		assertTrue(body.contains("name=\"data\"; filename=\"userfile\""));
	}

	@Test
	void statusTellsHowTheTransferEnded() throws Exception {
		// Binds a free port and closes it at once, so a river aimed at that port gets a refused
		// connection.
		int closedPort;
		try (ServerSocket socket = new ServerSocket(0)) {
			closedPort = socket.getLocalPort();
		}
		IHttpRiverSend refusing = machine.river("refused", "localhost:" + closedPort);
		TransferStatus refused = status(refusing.send(new HttpRiverSendRequest(new ByteArrayInputStream(new byte[1]))));
		// A connection failure becomes status 500, with the exception text in the status.
		assertEquals(500, refused.getStatusCode());
		assertTrue(refused.toString().contains("Connection refused"), refused.toString());

		// From here the TestClient's future, not the network, ends each transfer.
		ServiceRegistration<IPredixCloudHttpClientFactory> factory = testClientFactory();
		ServiceRegistration<IRiverStatusCallback> throwing = null;
		try {
			IHttpRiverSend river = machine.river("statuses", host);
			// a callback that throws must not keep the later statuses from the others
			throwing = machine.context.registerService(IRiverStatusCallback.class, status -> {
				throw new IllegalStateException("callback failed");
			}, null);
			// The cloud's own code, 503, is kept in the status, and the response body busy becomes
			// its message.
			BasicHttpResponse unavailable = new BasicHttpResponse(HttpVersion.HTTP_1_1, 503, "Service Unavailable");
			unavailable.setEntity(new StringEntity("busy"));
			TransferStatus error = send(river, future -> future.complete(unavailable));
			assertEquals(503, error.getStatusCode());
			assertEquals(TransferStatus.State.FAILED, error.getState());
			assertTrue(error.toString().contains("message=busy"), error.toString());

			// The cause of the wrapping IOException supplies both the code 403 and the message.
			TransferStatus coded = send(river, future -> future.completeExceptionally(
					new IOException("wrapped", new HttpWithStatusCodeException(403, "forbidden by the cloud"))));
			assertEquals(403, coded.getStatusCode());
			assertTrue(coded.toString().contains("message=forbidden by the cloud"), coded.toString());

			// A cancelled future has no code of its own, so the status reports 500.
			TransferStatus cancelled = send(river, future -> future.cancel(true));
			assertEquals(500, cancelled.getStatusCode());
			assertTrue(cancelled.toString().contains("The transfer was cancelled."), cancelled.toString());
		} finally {
			factory.unregister();
			if (throwing != null) {
				throwing.unregister();
			}
		}
	}

	/**
	 * Says how the test settles the future that a transfer waits on.
	 */
	interface Ending {
		void end(CompletableFuture<HttpResponse> future);
	}

	/**
	 * A fresh future is stored before send so the TestClient hands out this one; ending it after
	 * send returns means the river is already waiting on it.
	 */
	static TransferStatus send(IHttpRiverSend river, Ending ending) throws InterruptedException {
		answer = new CompletableFuture<HttpResponse>();
		UUID transferId = river.send(new HttpRiverSendRequest(new ByteArrayInputStream(new byte[1])));
		ending.end(answer);
		return status(transferId);
	}

	@Test
	void deletedRiverIsWithdrawnAndClosesItsClient() throws Exception {
		ServiceRegistration<IPredixCloudHttpClientFactory> factory = testClientFactory();
		try {
			// The test factory is registered while this river is made and used, so lastClient is
			// this river's client.
			send(machine.river("deleted", host), future -> future.complete(new BasicHttpResponse(HttpVersion.HTTP_1_1, 200, "OK")));
		} finally {
			factory.unregister();
		}
		// TestClient inherits the real Apache client, which the test keeps so it can check
		// afterwards that the client was closed.
		CloseableHttpClient client = (CloseableHttpClient) lastClient.getHttpClient();
		String filter = "(" + IHttpRiverConfig.PROPKEY_RIVER_NAME + "=deleted)";
		// Deleting the factory configuration must withdraw the river's service and close its
		// client.
		machine.configurationAdmin().listConfigurations(filter)[0].delete();

		eventually(() -> machine.context.getServiceReferences(IHttpRiverSend.class, filter).isEmpty());
		eventually(() -> {
			try {
				// A closed Apache client refuses to execute with an IllegalStateException, so a
				// request that goes through means the client is still open.
				client.execute(new HttpGet("https://" + host + "/")).close();
				return false;
			} catch (IllegalStateException closed) {
				return true;
			}
		});
	}
}
