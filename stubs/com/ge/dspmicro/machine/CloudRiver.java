/*
 * Stand-in for the cloud river endpoint (GE's Predix cloud, not to be had here): an HTTPS server on the
 * loopback address. POST /v1/save stores the body it received as FOLDER/<transferId>.body and answers 200
 * with its size and transfer id; other requests get 404. Its self-signed certificate for localhost is
 * FOLDER/localhost.p12 (password changeit), made with the JDK's keytool when missing.
 * Usage: CloudRiver PORT [FOLDER], FOLDER being target/cloud when left out.
 */
package com.ge.dspmicro.machine;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class CloudRiver {
	public static final String KEY_STORE = "localhost.p12";
	public static final String PASSWORD = "changeit";

	public static HttpsServer start(int port, File folder) throws Exception {
		File keyStoreFile = new File(folder, KEY_STORE);
		if (!keyStoreFile.exists()) {
			folder.mkdirs();
			Process keytool = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/keytool").getPath(),
					"-genkeypair", "-alias", "localhost", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
					"-dname", "CN=localhost", "-ext", "SAN=dns:localhost,ip:127.0.0.1", "-storetype", "PKCS12",
					"-keystore", keyStoreFile.getPath(), "-storepass", PASSWORD, "-keypass", PASSWORD).inheritIO().start();
			if (keytool.waitFor() != 0) {
				throw new IOException("keytool could not make " + keyStoreFile);
			}
		}
		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(keyStoreFile)) {
			keyStore.load(in, PASSWORD.toCharArray());
		}
		KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keys.init(keyStore, PASSWORD.toCharArray());
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(keys.getKeyManagers(), null, null);

		HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(ssl));
		server.createContext("/", exchange -> receive(exchange, folder));
		server.start();
		return server;
	}

	private static void receive(HttpExchange exchange, File folder) throws IOException {
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		try (InputStream in = exchange.getRequestBody()) {
			for (int n; (n = in.read(buffer)) > 0;) {
				body.write(buffer, 0, n);
			}
		}
		int code = 404;
		String answer = "not found: " + exchange.getRequestMethod() + " " + exchange.getRequestURI();
		if ("POST".equals(exchange.getRequestMethod()) && "/v1/save".equals(exchange.getRequestURI().getPath())) {
			String id = field(new String(body.toByteArray(), StandardCharsets.ISO_8859_1), "transferId");
			id = id == null ? "without-transferId" : id;
			try (OutputStream out = new FileOutputStream(new File(folder, id + ".body"))) {
				body.writeTo(out);
			}
			code = 200;
			answer = "received " + body.size() + " bytes of transfer " + id;
		}
		byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(code, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	/**
	 * The value of the named text field in a multipart body, or null.
	 */
	public static String field(String body, String name) {
		Matcher value = Pattern.compile("name=\"" + name + "\"\r\n.*?\r\n\r\n([^\r\n]*)", Pattern.DOTALL).matcher(body);
		return value.find() ? value.group(1) : null;
	}

	public static void main(String[] args) throws Exception {
		HttpsServer server = start(Integer.parseInt(args[0]), new File(args.length > 1 ? args[1] : "target/cloud"));
		System.out.println("cloud river listening on https://localhost:" + server.getAddress().getPort() + "/v1/save");
	}
}
