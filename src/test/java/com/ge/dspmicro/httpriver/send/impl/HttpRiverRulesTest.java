/*
 * Tests the bundle's checks without any framework: it builds requests, transfer statuses and river
 * configurations directly, then checks the exception messages, derived values and logged warnings.
 */
package com.ge.dspmicro.httpriver.send.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ge.dspmicro.httpriver.send.api.HttpRiverSendRequest;
import com.ge.dspmicro.httpriver.send.api.IHttpRiverConfig;
import com.ge.dspmicro.httpriver.send.api.TransferStatus;
import com.ge.dspmicro.river.api.RiverException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.PrintStream;
import java.util.Hashtable;
import java.util.UUID;

import org.junit.jupiter.api.Test;

/**
 * The rules that need no framework: requests, status states and river configurations.
 */
class HttpRiverRulesTest {

	@Test
	void requestRefusesNullStreamAndContentTypeAndKeepsFileName() throws Exception {
		IllegalArgumentException noStream = assertThrows(IllegalArgumentException.class,
				() -> new HttpRiverSendRequest((InputStream) null));
		assertEquals("The data stream must not be null.", noStream.getMessage());

		HttpRiverSendRequest request = new HttpRiverSendRequest(new ByteArrayInputStream(new byte[0]));
		IllegalArgumentException noType = assertThrows(IllegalArgumentException.class,
				() -> request.setContentType(null));
		assertEquals("The content type must not be null.", noType.getMessage());
		// A request made from a stream has no file name.
		assertNull(request.getFileName());

		File file = File.createTempFile("reading", ".csv");
		file.deleteOnExit();
		// A request made from a file takes that file's name.
		assertEquals(file.getName(), new HttpRiverSendRequest(file).getFileName());
	}

	@Test
	void onlyStatus200IsSuccessful() {
		assertEquals(TransferStatus.State.SUCCESSFUL, new TransferStatus(UUID.randomUUID(), "r", 200, "ok").getState());
		// Even 201, a success code in HTTP, counts as FAILED, because only exactly 200 is
		// SUCCESSFUL.
		assertEquals(TransferStatus.State.FAILED, new TransferStatus(UUID.randomUUID(), "r", 201, "").getState());
		assertEquals(TransferStatus.State.FAILED, new TransferStatus(UUID.randomUUID(), "r", 500, "").getState());
	}

	@Test
	void emptyRiverNameIsRefusedAndEmptyHostOnlyWarned() {
		Hashtable<String, String> config = new Hashtable<String, String>();
		config.put(IHttpRiverConfig.PROPKEY_RIVER_NAME, "");
		config.put(IHttpRiverConfig.PROPKEY_DESTINATION_HOST, "localhost");
		// An empty river name is refused, and the message names the property at fault.
		RiverException refused = assertThrows(RiverException.class, () -> new HttpRiverConfigImpl(config));
		assertTrue(refused.getMessage().contains(IHttpRiverConfig.PROPKEY_RIVER_NAME));

		// The name is trimmed, so " r1 " becomes "r1", and an empty host is kept as null with a
		// warning instead of being refused.
		config.put(IHttpRiverConfig.PROPKEY_RIVER_NAME, " r1 ");
		config.put(IHttpRiverConfig.PROPKEY_DESTINATION_HOST, "");
		PrintStream err = System.err;
		ByteArrayOutputStream log = new ByteArrayOutputStream();
		// The warning is only logged, so standard error is captured to read it, and restored in
		// finally so later tests write there again.
		System.setErr(new PrintStream(log, true));
		try {
			HttpRiverConfigImpl river = new HttpRiverConfigImpl(config);
			assertEquals("r1", river.getName());
			assertNull(river.getDestinationHost());
		} finally {
			System.setErr(err);
		}
		assertTrue(log.toString().contains("WARN"), log.toString());
		assertTrue(log.toString().contains(IHttpRiverConfig.PROPKEY_DESTINATION_HOST + " is empty"), log.toString());
	}
}
