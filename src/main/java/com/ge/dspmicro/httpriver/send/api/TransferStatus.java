/*
 * Ties the shared transfer status to the HTTP result: a status code of exactly 200 means
 * successful, and any other code means failed.
 */
package com.ge.dspmicro.httpriver.send.api;

import java.util.UUID;

public final class TransferStatus extends com.ge.dspmicro.river.api.TransferStatus {

	public TransferStatus(UUID uuid, String riverName, int statusCode, String statusMessage) {
		super(uuid, riverName, statusCode, statusMessage);
	}

	@Override
	public State getState() {
		if (getStatusCode() == 200) {
			return State.SUCCESSFUL;
		} else {
			return State.FAILED;
		}
	}

}
