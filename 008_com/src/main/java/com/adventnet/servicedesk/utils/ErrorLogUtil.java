package com.adventnet.servicedesk.utils;

/** Writes entries of the system log. */
public class ErrorLogUtil {

    private static final ErrorLogUtil INSTANCE = new ErrorLogUtil();

    public static ErrorLogUtil getInstance() {
        return INSTANCE;
    }

    /** Writes a SystemLog entry: its module, component, message, details, severity and code. */
    public void populateSystemLog(String module, String component, String message, String details, int severity, int code) throws Exception {
        ServiceDeskUtil.getInstance().populateSystemLog(module, component, message, details, severity, code);
    }
}
