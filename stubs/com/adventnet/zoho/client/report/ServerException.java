/*
 * Stand-in for the reporting service's client library (a host, not rebuilt): the service's refusal,
 * with its error code.
 */
package com.adventnet.zoho.client.report;

public class ServerException extends Exception {

    private final int errorCode;

    public ServerException(int errorCode, String message) {
        super(message);
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
