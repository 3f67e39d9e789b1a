package com.adventnet.servicedesk;

/** A failure of a service desk operation, with the error code that tells it apart (-1 for none). */
public class ServiceDeskException extends Exception {

    private final int errorCode;

    public ServiceDeskException(String message, Throwable cause) {
        super(message, cause);
        this.errorCode = -1;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
