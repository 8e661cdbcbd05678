/*
 * Validates HTTP River delivery by sending a tiny text ping over a named river and answering the
 * caller with a pong. ping checks the message, reads the required "river" parameter, builds a
 * text/plain request and records its transfer ID against the ping message in pingMessageMap before
 * handing it to the matching river. When a transfer status arrives for a recorded ID,
 * transferStatusChange pongs success or failure and drops the entry. Any failure found before or
 * during sending pongs FAILED right away and removes the entry too. The river list is kept current
 * through the add and remove reference methods.
 */
package com.ge.dspmicro.httpriver.send.impl;

import aQute.bnd.annotation.component.Activate;
import aQute.bnd.annotation.component.Component;
import aQute.bnd.annotation.component.Deactivate;
import aQute.bnd.annotation.component.Reference;
import aQute.bnd.annotation.metatype.Meta;

import com.ge.dspmicro.httpriver.send.api.HttpRiverSendRequest;
import com.ge.dspmicro.httpriver.send.api.IHttpRiverSend;
import com.ge.dspmicro.httpriver.send.api.IPingConstants;
import com.ge.dspmicro.river.api.IRiverStatusCallback;
import com.ge.dspmicro.river.api.RiverException;
import com.ge.dspmicro.river.api.TransferStatus;
import com.ge.dspmicro.validateroute.api.IPingMessage;
import com.ge.dspmicro.validateroute.api.IPongNotification;
import com.ge.dspmicro.validateroute.api.IValidateRoute;
import com.ge.dspmicro.validateroute.api.ParameterDescription;
import com.ge.dspmicro.validateroute.api.PingMessage;
import com.ge.dspmicro.validateroute.api.PongMessage;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.http.entity.ContentType;
import org.osgi.service.component.ComponentContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component(name = HttpRiverPing.SERVICE_PID,
		   provide = {IRiverStatusCallback.class, IValidateRoute.class})
public class HttpRiverPing implements IRiverStatusCallback, IValidateRoute, IPingConstants {
	protected static final String SERVICE_PID = "com.ge.dspmicro.httpriver.send.ping";

	private static Logger _logger = LoggerFactory.getLogger(HttpRiverPing.class);
	private static HttpRiverResources _resources = HttpRiverResources.getInstance();

	// Copy-on-write lets rivers be bound or unbound while ping, sendPing or
	// getParameterDescriptions iterate, without a concurrent modification error.
	private List<IHttpRiverSend> httpRiverSendList = new CopyOnWriteArrayList<IHttpRiverSend>();
	// An entry lives from just before a send until a pong is issued for that transfer ID.
	private Map<UUID, IPingMessage> pingMessageMap = Collections.synchronizedMap(new HashMap<UUID, IPingMessage>());

	// Generated once per class load, so the route ID stays fixed while the class is loaded and
	// changes if it is loaded again.
	private static final UUID ROUTE_ID = UUID.randomUUID();
	private static final String CURRENT_HOP_NAME = SENDER_HOP_NAME;

	@Activate
	public void activate(ComponentContext ctx) {
		if (_logger.isDebugEnabled()) {
			_logger.debug("Starting ping service "
					+ ctx.getBundleContext().getBundle().getSymbolicName());
		}
	}

	@Deactivate
	public void deactivate(ComponentContext ctx) {
		// Pings still waiting here get no later pong, because transferStatusChange will no longer
		// find them.
		this.httpRiverSendList.clear();
		this.pingMessageMap.clear();
		if (_logger.isDebugEnabled()) {
			_logger.debug("Stopped ping service "
					+ ctx.getBundleContext().getBundle().getSymbolicName());
		}
	}

	// Accepts any number of rivers, including none; removeHttpRiverSend undoes each binding.
	@Reference(type = '*')
	public void addHttpRiverSend(IHttpRiverSend newRiver) {
		if (this.httpRiverSendList != null) {
			this.httpRiverSendList.add(newRiver);
		}
	}

	public void removeHttpRiverSend(IHttpRiverSend oldRiver) {
		if (this.httpRiverSendList != null) {
			this.httpRiverSendList.remove(oldRiver);
		}
	}

	@Override
	public void transferStatusChange(TransferStatus transferStatus) {
		// Statuses for transfers this class did not start have no entry and are ignored.
		IPingMessage pingMessage = pingMessageMap.get(transferStatus.getTransferUuid());

		if (pingMessage != null) {
			String msg;
			PongMessage.PongStatus status;

			if (transferStatus.getStatusCode() == HttpURLConnection.HTTP_OK) {
				msg = _resources.getString("HttpRiverPing.ping.success", transferStatus.toString());
				status = PongMessage.PongStatus.SUCCESSFUL;
				_logger.info(msg);
			} else {
				msg = _resources.getString("HttpRiverPing.ping.failure", transferStatus.getStatusCode(), transferStatus.toString());
				status = PongMessage.PongStatus.FAILED;
				_logger.error(msg);
			}
			pingMessage.pong(CURRENT_HOP_NAME, status, msg);
			// Removing after the pong means any later status for the same ID is ignored.
			pingMessageMap.remove(transferStatus.getTransferUuid());

		}
	}

	@Override
	public ContentCategory getContentCategory() {
		return ContentCategory.PING;
	}

	@Override
	public void ping(IPingMessage pingMessage) {
		// Without a ping or its notification there is nowhere to send a pong, so these cases
		// throw; an empty river list can still be reported as a FAILED pong.
		if (pingMessage == null) {
			String msg = _resources.getString("HttpRiverPing.null.ping");
			_logger.error(msg);
			throw new RiverException(msg);
		} else if (pingMessage.getPongNotification() == null) {
			String msg = _resources.getString("HttpRiverPing.null.pong.notification");
			_logger.error(msg);
			throw new RiverException(msg);
		} else if (this.httpRiverSendList.size() == 0) {
			String msg = _resources.getString("HttpRiverPing.no.rivers.available");
			_logger.error(msg);
			pingMessage.pong(CURRENT_HOP_NAME, PongMessage.PongStatus.FAILED, msg);
			return;
		}

		/*
		 * pull river name from parameters - river is the only parameter required
		 */

		String riverName = (String) pingMessage.getParams().get("river");
		// A null or empty river name cannot match any river, so it fails here before a request is
		// built.
		if (riverName == null || riverName.isEmpty()) {
			String msg = _resources.getString("HttpRiverPing.river.name.missing", "river");
			_logger.error(msg);
			pingMessage.pong(CURRENT_HOP_NAME, PongMessage.PongStatus.FAILED, msg);
			return;
		}

		/*
		 * construct HttpRiverSendRequest
		 */

		InputStream pingStream = new ByteArrayInputStream("Ping".getBytes(StandardCharsets.UTF_8));

		HttpRiverSendRequest request = new HttpRiverSendRequest(pingStream);
		// The constructor already set the binary default; this replaces it so the payload is sent
		// as plain text.
		request.setContentType(ContentType.TEXT_PLAIN);
		request.setContentDescription("Ping");
		request.setContentDisposition("");

		// Recorded before sending so a status reported for this ID, even while send is still
		// running, can find its ping.
		this.pingMessageMap.put(request.getTransferId(), pingMessage);

		/*
		 * send ping
		 */

		try {
			if (_logger.isDebugEnabled()) {
				_logger.debug("Sending ping message with transfer ID \"" + request.getTransferId() + "\"\n" + pingMessage);
			}
			this.sendPing(request, riverName);
		} catch (RiverException re) {
			// Send errors are turned into a FAILED pong, and the entry is removed so the map does
			// not keep the ping.
			String msg = _resources.getString("HttpRiverPing.ping.sendPing.failure", re.getCause().getMessage(), "SEND FAILURE");
			pingMessage.pong(CURRENT_HOP_NAME, PongMessage.PongStatus.FAILED, msg);
			this.pingMessageMap.remove(request.getTransferId());
		}
	}

	// The first river whose name equals riverName gets the request, so with duplicate names list
	// order decides. If none match, the ping is failed with the valid names: for rivers "a" and
	// "b" and a request for "c", the message lists "[a, b]".
	private void sendPing(HttpRiverSendRequest request, String riverName) throws RiverException {
		// iterate through rivers looking for a match
		for (IHttpRiverSend httpRiver : this.httpRiverSendList) {
			if (httpRiver.getRiverName().equals(riverName)) {
				httpRiver.send(request);
				return;
			}
		}
	
		// no match found - build message of rivers available
		List<String> validRiverNames = new ArrayList<String>();
		for (IHttpRiverSend httpRiver : this.httpRiverSendList) {
			validRiverNames.add(httpRiver.getRiverName());
		}
	
		String msg = _resources.getString("HttpRiverPing.invalid.river.name", riverName, Arrays.toString(validRiverNames.toArray()));
		_logger.error(msg);
	
		IPingMessage pingMessage = this.pingMessageMap.get(request.getTransferId());
		pingMessage.pong(CURRENT_HOP_NAME, PongMessage.PongStatus.FAILED, msg);
		this.pingMessageMap.remove(request.getTransferId());
	}

	@Override
	public UUID getRouteId() {
		return ROUTE_ID;
	}

	@Override
	public String getRouteName() {
		return SENDER_ROUTE_NAME;
	}

	@Override
	public List<ParameterDescription> getParameterDescriptions() {
		// Describes one required String parameter, "river", whose allowed values are the rivers
		// bound at the moment of the call.
		List<ParameterDescription> pingParamDescriptions = new ArrayList<ParameterDescription>();

		/*
		 * define parameters that need to be supplied to ping
		 */

		// river parameter description
		ParameterDescription paramName = new ParameterDescription("river",
				_resources.getString("HttpRiverPing.parameter.caption.name"),
				_resources.getString("HttpRiverPing.parameter.description.name"),
				true, Meta.Type.String);
		List<Object> validRiverNames = new ArrayList<Object>();
		for (IHttpRiverSend httpRiver : this.httpRiverSendList) {
			validRiverNames.add(httpRiver.getRiverName());
		}
		paramName.setPossibleValues(validRiverNames);
		pingParamDescriptions.add(paramName);

		return pingParamDescriptions;
	}

	@Override
	public IPingMessage createPingMessage(Map<String, Object> params, IPongNotification pongNotificationCallback) {
		return new PingMessage(params, pongNotificationCallback);
	}

}
