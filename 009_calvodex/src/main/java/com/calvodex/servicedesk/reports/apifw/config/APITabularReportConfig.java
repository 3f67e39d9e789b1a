package com.calvodex.servicedesk.reports.apifw.config;

/** The configuration of an API report of the tabular kind: a list of records, their columns grouped, sorted and totalled. */
public class APITabularReportConfig extends APIReportConfig {

    APITabularReportConfig(long reportType) {
        super(reportType);
    }
}
