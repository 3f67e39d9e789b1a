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
}
