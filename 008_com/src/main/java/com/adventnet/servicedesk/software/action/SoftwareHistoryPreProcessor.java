/*
 * Narrows the software audit history list-view query from request parameters. A softwareId
 * restricts SwAuditHistory rows to one software, optionally to install or uninstall operations;
 * the site criteria and a date range on AuditHistory.AUDITTIME are then added. Each step ANDs onto
 * whatever criteria the query already holds. For export, the generated SQL has its AUDITTIME
 * column rewritten for the current user before the WHERE clause is reattached.
 */
package com.adventnet.servicedesk.software.action;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.servicedesk.common.util.CommonAssetUtil;
import com.adventnet.servicedesk.reports.utils.ReportUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.flexilistview.util.FlexColumn;
import com.calvodex.flexilistview.util.FlexiPreprocess;

import java.util.ArrayList;

public class SoftwareHistoryPreProcessor extends FlexiPreprocess {

    @Override
    public SelectQuery getModifiedSQL(SelectQuery query) throws Exception {
	Long softwareId = null;
	Long selectedSiteId = null;
	// Long.valueOf throws NumberFormatException on a non-numeric parameter, and it propagates out
	// of getModifiedSQL.
	if (getServletRequest().getParameter("softwareId") != null) {
	    softwareId = Long.valueOf(getServletRequest().getParameter(
		    "softwareId"));
	}

	if (getServletRequest().getParameter("selectedSiteId") != null) {
	    selectedSiteId = Long.valueOf(getServletRequest().getParameter(
		    "selectedSiteId"));
	}

	// Without softwareId no software or operation filter is added, but the site and date filters
	// still apply.
	if (softwareId != null) {
	    Criteria existCri = query.getCriteria();
	    if (existCri == null) {
		existCri = new Criteria(Column.getColumn("SwAuditHistory",
			"SOFTWAREID"), softwareId, QueryConstants.EQUAL);
	    } else {
		existCri = existCri.and(
			Column.getColumn("SwAuditHistory", "SOFTWAREID"),
			softwareId, QueryConstants.EQUAL);
	    }

	    String filterBy = getServletRequest().getParameter("filterBy");
	    // filterBy "install" keeps OPERATION 1 and "uninstall" keeps OPERATION 3. Any other value,
	    // or none, keeps every operation.
	    if ("install".equals(filterBy)) {
		existCri = existCri.and(
			Column.getColumn("SwAuditHistory", "OPERATION"),
			Long.valueOf(1L), QueryConstants.EQUAL);
	    }

	    else if ("uninstall".equals(filterBy)) {
		existCri = existCri.and(
			Column.getColumn("SwAuditHistory", "OPERATION"),
			Long.valueOf(3L), QueryConstants.EQUAL);
	    }

	    query.setCriteria(existCri);
	}

	// Runs whether or not softwareId was given; selectedSiteId may be null here.
	CommonAssetUtil.getInstance().updateSiteCriteria(query, selectedSiteId);

	String dateFilter = getServletRequest().getParameter("dateFilter");
	String fromDate = getServletRequest().getParameter("fromDate");
	String toDate = getServletRequest().getParameter("toDate");
	updateDateFilter(query, dateFilter, fromDate, toDate);

	return query;
    }

    /**
     * This method updates the where clause with the date filters applied
     * 
     * @param query
     *            - SelectQuery to be modified
     * @param dateFilter
     *            - Filter to get date from and date to
     * @param fromDateString
     *            - Date From
     * @param toDateString
     *            - Date To
     * @throws Exception
     */
    private void updateDateFilter(SelectQuery query, String dateFilter,
	    String fromDateString, String toDateString) throws Exception {
	Long fromDate = 0L;
	Long toDate = 0L;
	// A named dateFilter takes precedence over explicit dates. The from/to strings are used only
	// when both are present, taken at day start and day end respectively.
	if (dateFilter != null) {// Considering Date Filter
	    ArrayList dateLong = ReportUtil.getInstance().getFromToDate(
		    dateFilter);
	    fromDate = (Long) dateLong.get(0);
	    toDate = (Long) dateLong.get(1);
	} else if (fromDateString != null && toDateString != null) {
	    fromDate = Long.valueOf(ReportUtil.getInstance().getDateLongValue(
		    fromDateString, "DayStart"));
	    toDate = Long.valueOf(ReportUtil.getInstance().getDateLongValue(
		    toDateString, "DayEnd"));
	}

	// Both bounds must be positive, and they are inclusive. For example, a fromDate with no toDate
	// leaves both at 0, so no date criteria is added.
	if (fromDate > 0 && toDate > 0) {
	    Criteria existCri = query.getCriteria();
	    if (existCri != null) {
		Criteria criter = new Criteria(Column.getColumn("AuditHistory",
			"AUDITTIME"), fromDate, QueryConstants.GREATER_EQUAL);
		criter = criter.and(Column.getColumn("AuditHistory",
			"AUDITTIME"), toDate, QueryConstants.LESS_EQUAL);
		existCri = existCri.and(criter);
	    } else {
		Criteria criter = new Criteria(Column.getColumn("AuditHistory",
			"AUDITTIME"), fromDate, QueryConstants.GREATER_EQUAL);
		criter = criter.and(Column.getColumn("AuditHistory",
			"AUDITTIME"), toDate, QueryConstants.LESS_EQUAL);
		existCri = criter;
	    }
	    query.setCriteria(existCri);
	}
    }

    @Override
    public String getExportSQLString(SelectQuery query,
	    ArrayList<FlexColumn> columns) throws Exception {
	super.getExportSQLString(query, columns);
	String sqlQuery = RelationalAPI.getInstance().getSelectSQL(query);
	try {
	    new SDResourceBundle(
		    getServletRequest());
	    Long userId = ServiceDeskUtil.getInstance().getUserId();

	    // The SQL is split on upper-case WHERE, then lower-case. Only exactly two parts are
	    // rewritten, so SQL with no WHERE or with several is returned unchanged. Only the part
	    // before WHERE has its date column updated.
	    String[] queryPart = sqlQuery.split(" WHERE ");
	    if (queryPart.length == 1) {
		queryPart = sqlQuery.split(" where ");
	    }
	    if (queryPart.length == 2) {
		queryPart[0] = updateSQLDateColumn(queryPart[0], "AuditHistory",
			"AUDITTIME", userId);
		sqlQuery = queryPart[0] + " WHERE " + queryPart[1];
	    }
	} catch (Exception exp) {
	    exp.printStackTrace();
	}
	return sqlQuery;
    }
}
