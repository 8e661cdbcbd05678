/*
 * Stand-in for Predix Machine (GE's edge gateway, not served): starts Apache Felix with SCR, ConfigAdmin and
 * this bundle, registers stand-ins for the platform's cloud HTTP client factory and security utils and a
 * status callback that prints every transfer status, then reads commands on standard input:
 *   river NAME [HOST:PORT] | send RIVER FILE | transfer RIVER FILE [CONTENT-TYPE [DISPOSITION [DESCRIPTION]]]
 *   ping [RIVER] | route | quit
 * Run from the project folder after the build; it installs target/bundles/*.jar and target/*.jar.
 */
package com.ge.dspmicro.machine;

import com.ge.dspmicro.httpclient.api.IPredixCloudHttpClientFactory;
import com.ge.dspmicro.httpriver.send.api.HttpRiverSendRequest;
import com.ge.dspmicro.httpriver.send.api.IHttpRiverConfig;
import com.ge.dspmicro.httpriver.send.api.IHttpRiverSend;
import com.ge.dspmicro.river.api.IRiverSend;
import com.ge.dspmicro.river.api.IRiverStatusCallback;
import com.ge.dspmicro.river.api.TransferStatus;
import com.ge.dspmicro.security.admin.api.ISecurityUtils;
import com.ge.dspmicro.validateroute.api.IValidateRoute;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.felix.framework.Felix;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.cm.Configuration;
import org.osgi.service.cm.ConfigurationAdmin;

public class Machine implements IRiverStatusCallback {
	private static final String SYSTEM_PACKAGES = "com.ge.dspmicro.httpclient.api,com.ge.dspmicro.river.api,"
			+ "com.ge.dspmicro.security.admin.api,com.ge.dspmicro.validateroute.api,"
			+ "com.ge.dspmicro.httpriver.send.api;version=1.0.0,"
			+ "org.apache.http,org.apache.http.client,org.apache.http.client.methods,org.apache.http.concurrent,"
			+ "org.apache.http.entity,org.apache.http.entity.mime,org.apache.http.entity.mime.content,"
			+ "org.apache.http.impl.client,org.slf4j;version=1.7.36,aQute.bnd.annotation.metatype;version=1.45,"
			+ "org.osgi.service.cm;version=1.6,org.osgi.service.component;version=1.4,"
			+ "org.osgi.service.component.runtime;version=1.4,org.osgi.service.component.runtime.dto;version=1.4,"
			+ "org.osgi.util.promise;version=1.1,org.osgi.util.function;version=1.1";

	private final Felix framework;
	public final BundleContext context;
	public final ServiceRegistration<IPredixCloudHttpClientFactory> cloudClientFactory;
	/** Transfers and pings still waiting for their status or pong. */
	private final Set<Object> pending = new HashSet<Object>();

	/**
	 * Starts the framework with every jar in TARGET/bundles, then every jar in TARGET, and the platform services.
	 */
	public static Machine start(File target) throws Exception {
		Map<String, String> config = new HashMap<String, String>();
		config.put("org.osgi.framework.storage", new File(target, "felix-cache").getPath());
		config.put("org.osgi.framework.storage.clean", "onFirstInit");
		config.put("org.osgi.framework.system.packages.extra", SYSTEM_PACKAGES);
		Felix framework = new Felix(config);
		framework.start();
		List<File> jars = new ArrayList<File>(Arrays.asList(new File(target, "bundles").listFiles()));
		jars.addAll(Arrays.asList(target.listFiles((folder, name) -> name.endsWith(".jar"))));
		List<Bundle> bundles = new ArrayList<Bundle>();
		for (File jar : jars) {
			bundles.add(framework.getBundleContext().installBundle(jar.toURI().toString()));
		}
		for (Bundle bundle : bundles) {
			bundle.start();
		}
		return new Machine(framework);
	}

	private Machine(Felix framework) {
		this.framework = framework;
		this.context = framework.getBundleContext();
		context.registerService(ISecurityUtils.class, (pid, bundleLocation) -> {
			try {
				configurationAdmin().getConfiguration(pid, null).setBundleLocation(bundleLocation);
			} catch (IOException e) {
				throw new UncheckedIOException(e);
			}
		}, null);
		cloudClientFactory = context.registerService(IPredixCloudHttpClientFactory.class, CloudHttpClient::new, null);
		context.registerService(IRiverStatusCallback.class, this, null);
	}

	public ConfigurationAdmin configurationAdmin() {
		return context.getService(context.getServiceReference(ConfigurationAdmin.class));
	}

	/**
	 * Creates the factory configuration of a river; returns the river once it is offered, else null.
	 */
	public IHttpRiverSend river(String name, String host) throws Exception {
		Configuration configuration = configurationAdmin().createFactoryConfiguration(IHttpRiverSend.SERVICE_PID, "?");
		Hashtable<String, Object> properties = new Hashtable<String, Object>();
		properties.put(IHttpRiverConfig.PROPKEY_RIVER_NAME, name);
		if (host != null) {
			properties.put(IHttpRiverConfig.PROPKEY_DESTINATION_HOST, host);
		}
		configuration.update(properties);
		return river(name);
	}

	/**
	 * The river of that name, waiting up to 10 seconds for SCR to offer it; null when it is not offered.
	 */
	public IHttpRiverSend river(String name) throws Exception {
		for (int tries = 0; tries < 100; tries++, Thread.sleep(100)) {
			for (ServiceReference<IHttpRiverSend> reference : context.getServiceReferences(IHttpRiverSend.class, null)) {
				if (name.equals(reference.getProperty(IHttpRiverConfig.PROPKEY_RIVER_NAME))) {
					return context.getService(reference);
				}
			}
		}
		return null;
	}

	public IValidateRoute route() {
		return context.getService(context.getServiceReference(IValidateRoute.class));
	}

	@Override
	public void transferStatusChange(TransferStatus transferStatus) {
		System.out.println("status " + transferStatus.getState() + " " + transferStatus);
		done(transferStatus.getTransferUuid());
	}

	private void done(Object transferOrPing) {
		synchronized (pending) {
			pending.remove(transferOrPing);
			pending.notifyAll();
		}
	}

	private void command(String[] words) throws Exception {
		switch (words[0]) {
		case "river":
			IHttpRiverSend river = river(words[1], words.length > 2 ? words[2] : null);
			System.out.println(river == null ? "no river " + words[1] : "river " + river.getRiverConfig().getName()
					+ " sends to " + river.getRiverConfig().getDestinationHost());
			break;
		case "send":
		case "transfer":
			IRiverSend sender = river(words[1]);
			if (sender == null) {
				System.out.println("no river " + words[1]);
				break;
			}
			Map<String, String> properties = new HashMap<String, String>();
			if (words.length > 3) {
				properties.put(HttpRiverSendRequest.PROPKEY_CONTENT_TYPE, words[3]);
			}
			if (words.length > 4) {
				properties.put(HttpRiverSendRequest.PROPKEY_CONTENT_DISPOSITION, words[4]);
			}
			if (words.length > 5) {
				properties.put(HttpRiverSendRequest.PROPKEY_CONTENT_DESCRIPTION,
						String.join(" ", Arrays.copyOfRange(words, 5, words.length)));
			}
			synchronized (pending) {
				Object transferId = "send".equals(words[0])
						? ((IHttpRiverSend) sender).send(new HttpRiverSendRequest(new File(words[2])))
						: sender.transfer(new FileInputStream(words[2]), properties);
				pending.add(transferId);
				System.out.println(words[0] + " " + transferId);
			}
			break;
		case "ping":
			IValidateRoute route = route();
			Map<String, Object> params = new HashMap<String, Object>();
			if (words.length > 1) {
				params.put("river", words[1]);
			}
			Object ping = new Object();
			synchronized (pending) {
				pending.add(ping);
				route.ping(route.createPingMessage(params, pong -> {
					System.out.println(pong);
					done(ping);
				}));
			}
			break;
		case "route":
			IValidateRoute described = route();
			System.out.println(described.getRouteName() + ": " + described.getParameterDescriptions());
			break;
		default:
			System.out.println("commands: river NAME [HOST:PORT] | send RIVER FILE | transfer RIVER FILE"
					+ " [CONTENT-TYPE [DISPOSITION [DESCRIPTION]]] | ping [RIVER] | route | quit");
		}
	}

	/**
	 * Waits up to a minute for the transfers and pings under way, then stops the framework.
	 */
	public void stop() throws Exception {
		long end = System.currentTimeMillis() + 60000;
		synchronized (pending) {
			while (!pending.isEmpty() && System.currentTimeMillis() < end) {
				pending.wait(1000);
			}
		}
		framework.stop();
		framework.waitForStop(10000);
	}

	public static void main(String[] args) throws Exception {
		Machine machine = start(new File("target"));
		System.out.println("machine started; commands: river, send, transfer, ping, route, quit");
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		for (String line; (line = in.readLine()) != null && !"quit".equals(line.trim());) {
			if (!line.trim().isEmpty()) {
				try {
					machine.command(line.trim().split("\\s+"));
				} catch (Exception e) {
					System.out.println("error: " + e);
				}
			}
		}
		machine.stop();
	}
}
