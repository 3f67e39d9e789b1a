package com.adventnet.servicedesk.reports.utils;

/** A failure of the reports module, with its error code (e.g. 70009: a report could not be saved). */
public class ReportException extends Exception {

    private final Long errorCode;

    public ReportException(String message, Long errorCode) {
        super(message);
        this.errorCode = errorCode;
    }

    public Long getErrorCode() {
        return errorCode;
    }
}
