/*
 * Stand-in for the WMI client library's exception (outside code that no registry serves; Windows machines are reached
 * through it, not rebuilt here): a WMI call's failure with the WMI error code, as hexadecimal text.
 */
package com.adventnet.me.opmanager.wmi;

public class WMIDataException extends Exception {

    private final String errorCode;

    public WMIDataException(String message, String errorCode) {
        super(message);
        this.errorCode = errorCode;
    }

    public String getErrorCode() {
        return errorCode;
    }
}
