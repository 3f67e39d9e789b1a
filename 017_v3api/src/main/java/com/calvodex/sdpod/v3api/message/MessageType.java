/*
 * Message severities, each with the numeric status code that the JSON output reports.
 */
package com.calvodex.sdpod.v3api.message;

public enum MessageType {
    SUCCESS(2000),
    FAILED(4000),
    WARNING(3000),
    INFO(1000);

    private int statusCode;

    MessageType(int code) {
        statusCode = code;
    }

    public int getStatusCode() {
        return statusCode;
    }
}
