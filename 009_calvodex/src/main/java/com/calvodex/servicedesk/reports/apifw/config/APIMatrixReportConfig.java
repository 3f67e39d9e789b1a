package com.calvodex.servicedesk.reports.apifw.config;

/** The configuration of an API report of the matrix kind: records counted in a grid of two (type 3) or more (type 4) groupings. */
public class APIMatrixReportConfig extends APIReportConfig {

    APIMatrixReportConfig(long reportType) {
        super(reportType);
    }
}
