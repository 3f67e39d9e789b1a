package com.calvodex.servicedesk.reports.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DBUtilities;

/**
 * The default reports: reports kept with their SQL (CustomReports.QUERY), whose period is left as the template values
 * ${FROM_DATE} and ${TO_DATE} (the form of the tree's query templates) until a run gives it.
 */
public class DefaultReports {

	/**
	 * The SQL of the report of that id for the period (from and to as times in milliseconds, put in for the template
	 * values; a date not given leaves its value in place); "" when no report has the id.
	 */
	public String processReportRequest(String reportID, String fromDate, String toDate) throws Exception {
		Row report = DBUtilities.getInstance().getTheFirstRow("CustomReports", new Criteria(Column.getColumn("CustomReports", "REPORTID"), Long.valueOf(reportID), QueryConstants.EQUAL));
		if (report == null || report.get("QUERY") == null) {
			return "";
		}
		String sql = (String) report.get("QUERY");
		if (fromDate != null && !fromDate.isEmpty()) {
			sql = sql.replace("${FROM_DATE}", String.valueOf(Long.parseLong(fromDate)));
		}
		if (toDate != null && !toDate.isEmpty()) {
			sql = sql.replace("${TO_DATE}", String.valueOf(Long.parseLong(toDate)));
		}
		return sql;
	}
}
