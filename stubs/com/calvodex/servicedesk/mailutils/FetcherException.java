/*
 * Stand-in for the incoming mail core's failure (the mail fetcher, a host, is not rebuilt): what went wrong with a
 * mail, of which type and with which action, and the mail itself when there is one.
 */
package com.calvodex.servicedesk.mailutils;

import com.calvodex.servicedesk.mail.core.IncomingMail;

public class FetcherException extends Exception {

    public IncomingMail incomingMail;
    public int type;
    public int action;
    private boolean ignoreSkipMap;

    public FetcherException(String message, Throwable cause) {
        super(message, cause);
    }

    /** The mail is not kept among the ones to skip: it is tried again at the next fetch. */
    public void setIgnoreSkipMap(boolean ignoreSkipMap) {
        this.ignoreSkipMap = ignoreSkipMap;
    }

    public boolean getIgnoreSkipMap() {
        return ignoreSkipMap;
    }
}
