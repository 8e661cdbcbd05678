/*
 * Stand-in for the Predix Machine platform API (GE, not served by any registry):
 * only the members that this bundle and the stand-ins in stubs/ call.
 */
package com.ge.dspmicro.river.api;

import java.util.UUID;

/**
 * Status of one transfer through a river, handed to every IRiverStatusCallback.
 */
public abstract class TransferStatus {
	public enum State {
		SUCCESSFUL, FAILED
	}

	private final UUID transferUuid;
	private final String riverName;
	private final int statusCode;
	private final String statusMessage;

	public TransferStatus(UUID transferUuid, String riverName, int statusCode, String statusMessage) {
		this.transferUuid = transferUuid;
		this.riverName = riverName;
		this.statusCode = statusCode;
		this.statusMessage = statusMessage;
	}

	public UUID getTransferUuid() {
		return transferUuid;
	}

	public int getStatusCode() {
		return statusCode;
	}

	public abstract State getState();

	@Override
	public String toString() {
		return "TransferStatus [transferId=" + transferUuid + ", river=" + riverName + ", statusCode=" + statusCode
				+ ", message=" + statusMessage + "]";
	}
}
