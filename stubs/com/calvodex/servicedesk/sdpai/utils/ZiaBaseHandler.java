/*
 * Stand-in for the AI service's mail signature removal (the service is another program, which this server does not
 * reach): no content comes back, so the callers keep the mail as it is trimmed without it.
 */
package com.calvodex.servicedesk.sdpai.utils;

public class ZiaBaseHandler {

    private static final ZiaBaseHandler INSTANCE = new ZiaBaseHandler();

    public static ZiaBaseHandler getInstance() {
        return INSTANCE;
    }

    /** The mail's content without its signature: none (null), the service is not reached. */
    public String signatureRemovalAPI(String mailContent) {
        return null;
    }
}
