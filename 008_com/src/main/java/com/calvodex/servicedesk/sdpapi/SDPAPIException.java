package com.calvodex.servicedesk.sdpapi;

/** A request of the older API (v2) that can't be served: its message and its error code. */
public class SDPAPIException extends Exception {

	private final int errorCode;

	public SDPAPIException(String message, int errorCode) {
		super(message);
		this.errorCode = errorCode;
	}

	public SDPAPIException(int errorCode) {
		this(String.valueOf(errorCode), errorCode);
	}

	public SDPAPIException(String message) {
		this(message, 3001);
	}

	public int getErrorCode() {
		return errorCode;
	}
}
