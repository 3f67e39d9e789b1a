/*
 * Reads a saved report's stored parts for the API report framework. Each method queries one table
 * by report id through DataAccessUtil and keeps no state. getReportInformation copies the details
 * row into a map. setDateFilterData writes the date filter into the caller's config.
 * getCriteriaFrom turns the filter rows into CriteriaDetails.
 */
package com.calvodex.servicedesk.reports.apifw.data;

import java.util.HashMap;
import java.util.Iterator;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;

/** The stored data of the reports that the reports' API framework runs. */
public class APIReportData {

    private static final APIReportData INSTANCE = new APIReportData();

    public static APIReportData getInstance() {
        return INSTANCE;
    }

    /**
     * A report's row of CustomReport_Details, its values by column name (REPORT_NAME, REPORTTYPE_ID,
     * MODULE_ID, FOLDER_ID, OWNERID, …); empty when no report has the id.
     */
    public HashMap getReportInformation(Long reportId) throws Exception {
        HashMap<String, Object> info = new HashMap<>();
        // Only the first matching row is used.
        DataObject dobj = DataAccessUtil.getInstance().get("CustomReport_Details", new Criteria(Column.getColumn("CustomReport_Details", "REPORTID"), reportId, QueryConstants.EQUAL));
        if (dobj.containsTable("CustomReport_Details")) {
            Row row = dobj.getFirstRow("CustomReport_Details");
            // Every column of the row is copied under its own name, null values included.
            for (Iterator it = row.getColumns().iterator(); it.hasNext();) {
                String column = (String) it.next();
                info.put(column, row.get(column));
            }
        }
        return info;
    }

    /** Gives the report's configuration its date filter (CustomReport_DateFilter): the column, the kind of filter and its period or dates. */
    public void setDateFilterData(Long reportId, com.calvodex.servicedesk.reports.apifw.config.APIReportConfig config) throws Exception {
        DataObject dobj = DataAccessUtil.getInstance().get("CustomReport_DateFilter", new Criteria(Column.getColumn("CustomReport_DateFilter", "REPORTID"), reportId, QueryConstants.EQUAL));
        // With no date filter row, only the column is cleared; the config's other date settings
        // keep their earlier values.
        if (!dobj.containsTable("CustomReport_DateFilter")) {
            config.setDateFilterColumn(null);
            return;
        }
        Row row = dobj.getFirstRow("CustomReport_DateFilter");
        config.setDateFilterColumn((String) row.get("COLUMN_NAME"));
        Object filterType = row.get("FILTER_TYPE");
        // A null FILTER_TYPE leaves the config's type as it was; reading it through Number accepts
        // both Integer and Long.
        if (filterType != null) {
            config.setDateFilterType(((Number) filterType).intValue());
        }
        config.setPreDateFilterType((String) row.get("PRE_FILTER_TYPE"));
        config.setPreFromDate((String) row.get("FROM_DATE"));
        config.setPreToDate((String) row.get("TO_DATE"));
    }

    /** The report's filters (CustomReportFilterColumns), in their order. */
    public java.util.ArrayList<com.calvodex.servicedesk.reports.apifw.utils.CriteriaDetails> getCriteriaFrom(Long reportId, String entityName) throws Exception {
        java.util.ArrayList<com.calvodex.servicedesk.reports.apifw.utils.CriteriaDetails> criteria = new java.util.ArrayList<>();
        com.adventnet.ds.query.SelectQuery query = new com.adventnet.ds.query.SelectQueryImpl(com.adventnet.ds.query.Table.getTable("CustomReportFilterColumns"));
        query.addSelectColumn(Column.getColumn("CustomReportFilterColumns", "*"));
        query.setCriteria(new Criteria(Column.getColumn("CustomReportFilterColumns", "REPORTID"), reportId, QueryConstants.EQUAL));
        query.addSortColumn(new com.adventnet.ds.query.SortColumn(Column.getColumn("CustomReportFilterColumns", "ORDERID"), true));
        DataObject dobj = DataAccessUtil.getInstance().get(query);
        for (Iterator it = dobj.getRows("CustomReportFilterColumns"); it.hasNext();) {
            Row row = (Row) it.next();
            com.calvodex.servicedesk.reports.apifw.utils.CriteriaDetails cd = new com.calvodex.servicedesk.reports.apifw.utils.CriteriaDetails();
            cd.columnName = (String) row.get("COLUMN_NAME");
            cd.criteriaName = (String) row.get("CRITERIA_NAME");
            Object criteriaId = row.get("CRITERIA_ID");
            // The criteria id is narrowed to an int; a null id stays null.
            cd.criteriaID = criteriaId == null ? null : ((Number) criteriaId).intValue();
            Object value = row.get("VALUE");
            // VALUE is parsed as JSON array text, so ["High","Low"] gives a two-element JSONArray
            // and null gives JSONObject.NULL. Text that is not a JSON array makes the JSONArray
            // constructor throw, which aborts the whole list.
            cd.value = value == null ? org.json.JSONObject.NULL : new org.json.JSONArray(value.toString());
            cd.matchType = (String) row.get("MATCH_TYPE");
            criteria.add(cd);
        }
        return criteria;
    }
}
