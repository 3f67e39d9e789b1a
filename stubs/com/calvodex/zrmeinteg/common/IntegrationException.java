/*
 * Stand-in for the reports integration's framework (a host, not rebuilt): a failure of the
 * integration, by its error code.
 */
package com.calvodex.zrmeinteg.common;

public class IntegrationException extends Exception {

    private final int errorCode;

    public IntegrationException(int errorCode) {
        super("Reports integration error " + errorCode);
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getErrorMessage() {
        return getMessage();
    }
}
