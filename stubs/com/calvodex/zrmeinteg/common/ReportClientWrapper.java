/*
 * Stand-in for the reports integration's framework (a host, not rebuilt): the one client of the
 * reporting service (its library's stand-in, ReportClient).
 */
package com.calvodex.zrmeinteg.common;

import com.adventnet.zoho.client.report.ReportClient;

public class ReportClientWrapper {

    private static final ReportClientWrapper INSTANCE = new ReportClientWrapper();
    private final ReportClient reportClient = new ReportClient();

    public static ReportClientWrapper getInstance() {
        return INSTANCE;
    }

    public ReportClient getReportClient() {
        return reportClient;
    }
}
