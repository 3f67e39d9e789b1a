package com.adventnet.servicedesk.reports.utils;

import com.adventnet.servicedesk.utils.StabilityGlobalConfigUtil;

/** The limits that keep reports from loading the server (stability settings of category `ReportStability`). */
public class ReportStabilityUtil {

    private static final ReportStabilityUtil INSTANCE = new ReportStabilityUtil();

    public static ReportStabilityUtil getInstance() {
        return INSTANCE;
    }

    /** How many fields a report may show (`MAX_FIELDS_COUNT`, 100 unless set). */
    public int getMaxFieldsCount() throws Exception {
        String value = StabilityGlobalConfigUtil.getInstance().getStabilityConfigValue("MAX_FIELDS_COUNT", "ReportStability");
        return value == null ? 100 : Integer.parseInt(value);
    }

    /** How many rows a page of an API report shows (`ROWS_PER_PAGE`, 100 unless set). */
    public int getRowsPerPageForAPIReport() throws Exception {
        String value = StabilityGlobalConfigUtil.getInstance().getStabilityConfigValue("ROWS_PER_PAGE", "ReportStability");
        return value == null ? 100 : Integer.parseInt(value);
    }

    /** How many rows an API report of the entity reads at most, whatever its columns (`MAX_ROW_COUNT`, 1000 unless set). */
    public int getRowCountForAPIReport(java.util.ArrayList columns, String entityName) throws Exception {
        String value = StabilityGlobalConfigUtil.getInstance().getStabilityConfigValue("MAX_ROW_COUNT", "ReportStability");
        return value == null ? 1000 : Integer.parseInt(value);
    }

    /** The user's report is made: his report properties go (ReportUtil). */
    public void endReportOperation(Long userId) {
        ReportUtil.getInstance().clearUserProperties(userId);
    }
}
