/*
 * Stand-in for the incoming mail core's fetcher (a host that reads the mail servers, not rebuilt): the settings
 * that the product's files read and set, how many mails a fetch takes and how often a failed connection is retried.
 */
package com.calvodex.servicedesk.mail.core.fetcher;

public class MailFetcher {

    public static final Integer NUMBER_OF_EMAILS_TO_FETCH = 30;

    private static volatile Long connectivityRetryValue = 0L;

    public static Long getConnectivityRetryValue() {
        return connectivityRetryValue;
    }

    public static void setConnectivityRetryValue(Long value) {
        connectivityRetryValue = value;
    }
}
