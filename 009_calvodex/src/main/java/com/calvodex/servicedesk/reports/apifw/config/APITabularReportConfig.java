/*
 * Loads a saved tabular report into this config and exposes it through getters. fetchAllData runs
 * the parent's load first. It then reads each report table by the current report id and overwrites
 * the fields: display columns, grouping, sort order, totals bucketed by function name, and chart
 * settings mapped through CHART_TABLES. One INSTANCE is shared, so the getters return whatever the
 * most recent fetchAllData stored; before any call they give null or an empty totals map.
 */
package com.calvodex.servicedesk.reports.apifw.config;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.reports.utils.ColumnData;
import com.adventnet.servicedesk.reports.utils.ReportUtil;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.calvodex.servicedesk.reports.data.ReportDataUtil;
import com.calvodex.servicedesk.reports.utils.OrderDetails;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The configuration of an API report of the tabular kind: a list of records, their columns grouped, sorted and totalled,
 * and its chart. A saved report keeps them in CustomReport_DisplayCols, CustomReport_Grouping, CustomReport_Sorting,
 * CustomReport_ColsToTotal and its chart kind's table (PieChartProperties, BarChartProperties, LineChartProperties,
 * TimeChartProperties, AreaChartProperties).
 */
public class APITabularReportConfig extends APIReportConfig {

    /**
     * Report type 1 is the tabular kind; this shared object's fields are replaced on every
     * fetchAllData.
     */
    private static final APITabularReportConfig INSTANCE = new APITabularReportConfig(1);

    APITabularReportConfig(long reportType) {
        super(reportType);
    }

    public static APITabularReportConfig getInstance() {
        return INSTANCE;
    }

    private String groupByColumn;
    private boolean groupBySummary;
    private List<OrderDetails> sortInformation;
    private final Map<String, String[]> totals = new HashMap<>();
    private HashMap<String, Object> chartProperties;

    /**
     * Converts to an array for the inherited setter; fetchAllData feeds the display columns
     * through here.
     */
    public void setDisplayColumns(ArrayList<String> columns) {
        setDisplayColumns(columns.toArray(new String[0]));
    }

    public String getGroupByColumn() {
        return groupByColumn;
    }

    /** Whether each group ends with its totals. */
    public boolean getGroupBySummary() {
        return groupBySummary;
    }

    /** Whether the report ends with its totals: when it totals columns. */
    public boolean getReportSummary() {
        // An empty totals map gives false; fetchAllData only stores functions that have at least
        // one column, so any stored function makes this true.
        for (String[] columns : totals.values()) {
            if (columns.length > 0) {
                return true;
            }
        }
        return false;
    }

    public List<OrderDetails> getSortInformation() {
        return sortInformation;
    }

    /**
     * Returns null, not an empty array, when the report totals no column with that function; keys
     * are lowercase because fetchAllData lowercases FUNCTION_NAME.
     */
    public String[] getCntCols() {
        return totals.get("count");
    }

    public String[] getSumCols() {
        return totals.get("sum");
    }

    public String[] getAvgCols() {
        return totals.get("avg");
    }

    public String[] getMinCols() {
        return totals.get("min");
    }

    public String[] getMaxCols() {
        return totals.get("max");
    }

    /** The chart's settings (chartType and the columns its kind groups by, as the wizard's form gives them); null for no chart. */
    public HashMap<String, Object> getChartProperties() {
        return chartProperties;
    }

    public void setChartProperties(HashMap chartProperties) {
        this.chartProperties = chartProperties;
    }

    public boolean isChartAvailable() {
        return chartProperties != null && !chartProperties.isEmpty();
    }

    /** The module's columns, those that the module's report links (APICustomReport_HyperLinkConfiguration) given their link. */
    public Map<String, ColumnData> updateUrlDetails(HashMap<String, ColumnData> columns, Long moduleId) throws Exception {
        // Maps column name to link; a link whose column is not in the map is skipped.
        HashMap<String, String> links = ReportDataUtil.getInstance().getAPIHyperLinkConfiguration(moduleId);
        for (Map.Entry<String, String> link : links.entrySet()) {
            if (columns.get(link.getKey()) != null) {
                // Sets href on the caller's ColumnData objects themselves, and the same map is
                // returned.
                columns.get(link.getKey()).href = link.getValue();
            }
        }
        return columns;
    }

    /** The chart kinds' tables, their columns and the chart settings they hold. */
    private static final String[][] CHART_TABLES = {
        {"PieChartProperties", "FIRST_GROUP_COLUMNNAME", "group_column", "SECOND_GROUP_COLUMNNAME", "data_column", "SUMMARY_BY", "summary_by", "DISPLAY_FORMAT", "display_format"},
        {"BarChartProperties", "BARXGROUP1_COLUMNNAME", "barXGroup1", "BARXGROUP2_COLUMNNAME", "barXGroup2", "BARYCOUNT_COLUMNNAME", "barYCountColumn", "BARCHART_BY", "barChartBy"},
        {"LineChartProperties", "LINEXDATE_COLUMNNAME", "lineXDate", "LINEXGROUP_COLUMNNAME", "lineXGroup", "DATE_FORMAT", "lineDateFormat"},
        {"TimeChartProperties", "TIMEXDATE_COLUMNNAME", "timeXDate", "TIMEXGROUP_COLUMNNAME", "timeXGroup", "TIMEYCOUNT_COLUMNNAME", "timeYCountColumn", "DATE_FORMAT", "timeDateFormat"},
        {"AreaChartProperties", "AREAXDATE_COLUMNNAME", "areaXDate", "AREAXGROUP_COLUMNNAME", "areaXGroup", "DATE_FORMAT", "areaDateFormat"}};

    /**
     * Selects the rows of the given table that belong to the report currently loaded.
     */
    private Criteria ofReport(String table) {
        return new Criteria(Column.getColumn(table, "REPORTID"), getReportId(), QueryConstants.EQUAL);
    }

    /** The saved report's date filter and filters, then its columns, grouping, sort, totals and chart. */
    @Override
    void fetchAllData() throws Exception {
        super.fetchAllData();
        DBUtilities db = DBUtilities.getInstance();
        ArrayList<String> display = new ArrayList<>();
        for (Iterator it = db.getRows("CustomReport_DisplayCols", ofReport("CustomReport_DisplayCols"), "COLUMN_ORDER", true, 0).getRows("CustomReport_DisplayCols"); it.hasNext();) {
            display.add((String) ((Row) it.next()).get("COLUMN_NAME"));
        }
        setDisplayColumns(display);
        Row grouping = db.getTheFirstRow("CustomReport_Grouping", ofReport("CustomReport_Grouping"));
        // With no grouping row, the group column is null and group summaries are off.
        groupByColumn = grouping == null ? null : (String) grouping.get("COLUMN_NAME");
        // Only a stored Boolean TRUE turns summaries on; null or any other value counts as off.
        groupBySummary = grouping != null && Boolean.TRUE.equals(grouping.get("SHOW_SUMMARY"));
        sortInformation = new ArrayList<>();
        for (Iterator it = db.getRows("CustomReport_Sorting", ofReport("CustomReport_Sorting"), "ORDERID", true, 0).getRows("CustomReport_Sorting"); it.hasNext();) {
            Row sort = (Row) it.next();
            // Ascending unless SORT_ORDER is "desc" in any case: "DESC" gives false, while null or
            // "asc" gives true.
            sortInformation.add(new OrderDetails((String) sort.get("COLUMN_NAME"), !"desc".equalsIgnoreCase((String) sort.get("SORT_ORDER"))));
        }
        Map<String, List<String>> functions = new LinkedHashMap<>();
        for (Iterator it = db.getRows("CustomReport_ColsToTotal", ofReport("CustomReport_ColsToTotal")).getRows("CustomReport_ColsToTotal"); it.hasNext();) {
            Row total = (Row) it.next();
            // Collects columns per lowercased function: rows (SUM,a), (sum,b), (COUNT,c) give
            // sum=[a,b] and count=[c].
            functions.computeIfAbsent(((String) total.get("FUNCTION_NAME")).toLowerCase(), f -> new ArrayList<>()).add((String) total.get("COLUMN_NAME"));
        }
        // Cleared so that totals from a report loaded earlier into this shared instance do not
        // carry over.
        totals.clear();
        functions.forEach((function, columns) -> totals.put(function, columns.toArray(new String[0])));
        // Reset so that a report with no chart id reports no chart.
        chartProperties = null;
        if (getChartId() != null) {
            // Every chart table is checked with no break, so if several hold a row for this
            // report, the last in CHART_TABLES order wins.
            for (String[] table : CHART_TABLES) {
                Row chart = db.getTheFirstRow(table[0], ofReport(table[0]));
                if (chart != null) {
                    chartProperties = new LinkedHashMap<>();
                    chartProperties.put("chartType", getChartId());
                    // Each CHART_TABLES row is the table name followed by pairs of DB column and
                    // setting key; the line row's seven entries give pairs at 1, 3 and 5.
                    for (int i = 1; i < table.length; i += 2) {
                        Object value = chart.get(table[i]);
                        // Only a missing pie SUMMARY_BY defaults to "count"; any other missing
                        // value is stored as null.
                        chartProperties.put(table[i + 1], value == null && table[i + 1].equals("summary_by") ? "count" : value);
                    }
                }
            }
        }
    }
}
