package com.adventnet.servicedesk.reports.utils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DBUtilities;

/** The custom reports (CustomReports) that custom functions may be given: those written as a query. */
public class ReportUtil {

    private static final ReportUtil INSTANCE = new ReportUtil();
    private static final Pattern REPORT_ID = Pattern.compile("\\$REPORTID:(\\d+)");

    public static ReportUtil getInstance() {
        return INSTANCE;
    }

    private Row getReport(Long reportId) throws Exception {
        return DBUtilities.getInstance().getTheFirstRow("CustomReports", new Criteria(Column.getColumn("CustomReports", "REPORTID"), reportId, 0));
    }

    public boolean isValidCustomQueryReport(Long reportId) throws Exception {
        Row report = getReport(reportId);
        return report != null && "query".equals(report.get("REPORTTYPE"));
    }

    /** The reports that the executor string names ("$REPORTID:5 $REPORTID:9"), by id with their title and query. */
    public JSONObject getCustomFunctionEntityObj(String executor) throws Exception {
        JSONObject reports = new JSONObject();
        Matcher matcher = REPORT_ID.matcher(executor == null ? "" : executor);
        while (matcher.find()) {
            Row report = getReport(Long.valueOf(matcher.group(1)));
            if (report != null) {
                reports.put(matcher.group(1), new JSONObject().put("title", report.get("TITLE")).put("query", report.get("QUERY")));
            }
        }
        return reports;
    }
}
