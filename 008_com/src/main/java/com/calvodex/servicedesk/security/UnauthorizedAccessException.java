package com.calvodex.servicedesk.security;

/** A page or operation that the signed-in user may not reach: the message, what was reached (e.g. "url") and the error's code. */
public class UnauthorizedAccessException extends Exception {

    public UnauthorizedAccessException(String message) {
        super(message);
    }

    public UnauthorizedAccessException(String message, String accessType, int errorCode) {
        super(message + accessType + " (" + errorCode + ")");
    }
}
