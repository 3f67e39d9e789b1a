package com.calvodex.servicedesk.utils;

/** A failure of a call to the desktop-management server, with the server's error code (0 for none) in its message. */
public class DCException extends Exception {

    public DCException(String message, int errorCode) {
        super(errorCode == 0 ? message : message + " (error " + errorCode + ")");
    }
}
