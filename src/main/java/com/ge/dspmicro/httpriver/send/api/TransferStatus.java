package com.ge.dspmicro.httpriver.send.api;

import java.util.UUID;

public final class TransferStatus extends com.ge.dspmicro.river.api.TransferStatus {

	public TransferStatus(UUID uuid, String riverName, int statusCode, String statusMessage) {
		super(uuid, riverName, statusCode, statusMessage);
	}

	@Override
	public com.ge.dspmicro.river.api.TransferStatus.State getState() {
		if (getStatusCode() == 200) {
			return com.ge.dspmicro.river.api.TransferStatus.State.SUCCESSFUL;
		} else {
			return com.ge.dspmicro.river.api.TransferStatus.State.FAILED;
		}
	}

}
