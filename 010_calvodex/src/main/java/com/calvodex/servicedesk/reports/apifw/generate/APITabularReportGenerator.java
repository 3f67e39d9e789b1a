/*
 * Builds API-backed tabular reports by fetching rows and optional chart aggregates through
 * APIReportUtil, compiling or reusing a per-user Jasper design file, and filling it into a byte
 * stream or a JasperPrint. runReport picks a fresh or saved configuration and applies chart
 * settings from the form. It then calls generateReport, which uses getReportData to assemble
 * display, aggregate, chart and sort columns, query the table rows and, when chart properties
 * exist, fetch grouped counts through getChartData. The total row count and graph JSON are parked
 * on the current APITabularReportConfig, so getNextPageDataForAPIReport can later size pages and
 * reuse the chart for page zero. getChartData must run before the per-chart helpers because it
 * sets the shared chartProperties field they read, and each .jasper path composed here is checked
 * to stay inside the user's report folder.
 */
package com.calvodex.servicedesk.reports.apifw.generate;

import com.adventnet.servicedesk.reports.form.CustomReportHandlerForm;
import com.adventnet.servicedesk.reports.utils.ColumnData;
import com.adventnet.servicedesk.reports.utils.ReportException;
import com.adventnet.servicedesk.reports.utils.ReportStabilityUtil;
import com.adventnet.servicedesk.reports.utils.ReportUtil;
import com.adventnet.servicedesk.reports.utils.SetupReportPage;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.reports.apifw.config.APIReportConfig;
import com.calvodex.servicedesk.reports.apifw.config.APITabularReportConfig;
import com.calvodex.servicedesk.reports.apifw.utils.APIReportUtil;
import com.calvodex.servicedesk.reports.apifw.utils.CriteriaDetails;
import com.calvodex.servicedesk.reports.utils.OrderDetails;
import com.calvodex.servicedesk.reports.zchart.DataConstructor;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import net.sf.jasperreports.engine.JasperCompileManager;
import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.design.JasperDesign;

import org.apache.commons.lang3.RegExUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Singleton generator; the only per-call state held on the instance is chartProperties and the
 * apiTabularReportConfig reference, both of which getChartData overwrites on each chart request.
 */
public class APITabularReportGenerator extends APIReportGenerator {

    private final Logger logger = Logger.getLogger(APITabularReportGenerator.class.getName());
    /**
     * Starts as the APITabularReportConfig singleton; getChartData replaces it with the current
     * config from getAPIReportConfig(), and the row-count and graph accessors look up the current
     * config through it instead of storing values on this class.
     */
    private APITabularReportConfig apiTabularReportConfig = APITabularReportConfig.getInstance();
    private static APITabularReportGenerator apiTabularReportGenerator = null;
    /**
     * Chart settings copied from the current config by getChartData; the pie, bar, line,
     * time-series and area helpers read their column keys from it, so it must be set before any of
     * them runs.
     */
    private HashMap<String, Object> chartProperties;

    private APITabularReportGenerator() {

    }

    /**
     * The first call creates the instance and later calls return the same object; the private
     * constructor makes this the way to obtain one.
     */
    public static APITabularReportGenerator getInstance() {
        if (apiTabularReportGenerator == null) {
            apiTabularReportGenerator = new APITabularReportGenerator();
        }
        return apiTabularReportGenerator;
    }

    public void setChartData(HashMap chartData){

    }

    public HashMap getChartData(){
        APITabularReportConfig config = (APITabularReportConfig) apiTabularReportConfig.getAPIReportConfig();
        if(config != null && config.getChartData() != null){
            return new HashMap<>();
        }
        return null;
    }

    /**
     * Saves the built chart JSON on the current config so later page requests can read it back
     * through getGraphData; nothing is stored when there is no current config.
     */
    public void setGraphData(JSONObject graph_dt){
        APITabularReportConfig config = (APITabularReportConfig) apiTabularReportConfig.getAPIReportConfig();
        if(config != null){
            config.setChartData(graph_dt);
        }
    }

    /**
     * Returns the graph JSON stored by setGraphData, or null when there is no current config;
     * getNextPageDataForAPIReport reuses it for page zero instead of rebuilding the chart.
     */
    public JSONObject getGraphData(){
        APITabularReportConfig config = (APITabularReportConfig) apiTabularReportConfig.getAPIReportConfig();
        return config != null ? config.getChartData() : null;
    }

    /**
     * Stores the row count that paging relies on: generateReport derives the page total from it
     * and getJasperFilePath uses it as the row limit of the footer aggregate query.
     */
    public void setTotalRowCountValue(int totalRowCount){
        APITabularReportConfig config = (APITabularReportConfig) apiTabularReportConfig.getAPIReportConfig();
        if(config != null){
            config.setTotalRowCount(totalRowCount);
        }
    }

    /**
     * Returns 0 when either the current config or its stored count is null; with 0 rows
     * generateReport still reports one page.
     */
    public int getTotalRowCountValue(){
        APITabularReportConfig config = (APITabularReportConfig) apiTabularReportConfig.getAPIReportConfig();
        return config != null && config.getTotalRowCount() != null ? config.getTotalRowCount() : 0;
    }

    /**
     * Translates the chart fields posted on the form into the key/value map the chart helpers
     * read. A null, blank or non-numeric chart type yields null; for example "abc" fails parsing,
     * chart_type stays -1 and null is returned. A numeric type that matches none of the five chart
     * families returns an empty map rather than null.
     */
    private HashMap getChartProperties(CustomReportHandlerForm crf) {
        HashMap<String, Object> hash = null;
        if (crf.getChartType() == null || crf.getChartType().trim().equals("")) {
            hash = null;
        } else {
            Long chart_type = -1L;
            try {
                // A parse failure is printed and swallowed; the -1 sentinel below then turns it
                // into a null result.
                chart_type = Long.parseLong(crf.getChartType());
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            if ( chart_type == -1L ) {
                hash = null;
            } else {
                hash = new LinkedHashMap<String, Object>();
                // checking chart for pie
                if ((ReportUtil.getObject().isSingleSeriesChart(chart_type))) {
                    // Pie charts group and measure on the same column, so data_column is set equal
                    // to group_column.
                    String groupColumn = crf.getPieChartGroupColumn().toString();
                    hash.put("chartType", chart_type);
                    hash.put("group_column", groupColumn);
                    hash.put("data_column", groupColumn);
                    // Without a chosen summary the pie aggregates by count, which becomes the
                    // "id:count" field in getPieChartData.
                    if (crf.getPieChartDataColumnSummary() == null) {
                        hash.put("summary_by", "count");
                    } else {
                        hash.put("summary_by", crf.getPieChartDataColumnSummary() );
                    }
                    hash.put("display_format", crf.getPieChartDisplayFormat());

                    // chart for bar family
                } else if (ReportUtil.getInstance().isBarChartFamily(chart_type)) {
                    // Both X groups are stored as strings; getBarChartData later treats barXGroup2
                    // as absent when isValidColumnId rejects it.
                    String barXGroup1 = crf.getBarXGroup1().toString() ;
                    String barXGroup2 = crf.getBarXGroup2().toString() ;
                    hash.put("chartType", chart_type);
                    hash.put("barXGroup1", barXGroup1);
                    hash.put("barXGroup2", barXGroup2);
                    hash.put("barChartBy", crf.getBarChartBy());
                    if (barXGroup2 == null) {
                        hash.put("barYCountColumn",barXGroup1);
                    } else {
                        hash.put("barYCountColumn", barXGroup2);
                    }
                    // chart for line
                } else if (ReportUtil.getObject().isMultiSeriesChart(chart_type)) {
                    hash.put("chartType", chart_type);
                    // Line charts store the date axis, the series column and the Java-style date
                    // pattern; getLineChartData maps the pattern to year, month_year or date.
                    hash.put("lineXDate", crf.getLineXDate().toString());
                    hash.put("lineXGroup", crf.getLineXGroup().toString());
                    hash.put("lineDateFormat", crf.getLineXDateFormat());

                    // chart for time series
                } else if (ReportUtil.getObject().isTimeSeriesChart(chart_type)) {
                    hash.put("chartType", chart_type);
                    // Time series also store a Y count column, which getReportData adds to the
                    // display columns; the time-series helper itself always buckets by day.
                    hash.put("timeXDate", crf.getTimeXDate().toString());
                    hash.put("timeXGroup", crf.getTimeXGroup().toString());
                    hash.put("timeYCountColumn", crf.getTimeYCountColumn().toString());
                    hash.put("timeDateFormat", crf.getTimeXDateFormat());
                    // chart for area
                } else if (ReportUtil.getObject().isAreaChart(chart_type)) {
                    hash.put("chartType", chart_type);
                    // Area charts store the same three settings as line charts, under
                    // area-prefixed keys.
                    hash.put("areaXDate", crf.getAreaXDate().toString());
                    hash.put("areaXGroup", crf.getAreaXGroup().toString());
                    hash.put("areaDateFormat", crf.getAreaXDateFormat());
                }
            }
        }

        return hash;
    }


    /**
     * Resolves both paths to canonical form, which removes ".." segments and follows symbolic
     * links, then requires the target to lie under the base. Path.startsWith compares whole name
     * elements, so a base of /r/5 accepts /r/5/7_firstPage.jasper but rejects /r/50/x.jasper and
     * /r/5/../6/x.jasper, which canonicalises to /r/6/x.jasper. A failed check throws IOException
     * before any file is read or compiled.
     */
    private static void ensureWithinDirectory(String baseDir, CharSequence filePath) throws IOException {
        File base = new File(baseDir).getCanonicalFile();
        File target = new File(filePath.toString()).getCanonicalFile();
        if (!target.toPath().startsWith(base.toPath())) {
            throw new IOException("Report file path is outside the report directory: " + filePath);
        }
    }

    /**
     * Looks up the column metadata for a field id in the entity's column map; the result is null
     * when the field is not in that map.
     */
    private ColumnData getColumnDetailsForField(String entityName,String fieldName) throws Exception{
        LinkedHashMap<String,ColumnData> columnDetails = apiTabularReportConfig.getColumnDetailsHash(entityName);
        return columnDetails.get(fieldName);
    }

    /**
     * For lookup columns the attribute suffix is stripped so the API groups by the lookup itself;
     * for example "requester.name" with lookup_entity_attribute "name" becomes "requester".
     * Columns without a lookup entity are returned unchanged.
     */
    private String removePartialFieldString(String group_column,ColumnData cdata) {
        if(cdata.lookup_entity != null) {
            String removeStr = cdata.lookup_entity_attribute;
            return group_column.replaceAll("."+removeStr, "");
        }
        return group_column;
    }

    /**
     * Only columns whose DATA_TYPE is java.util.Date get a bucket suffix; for example created_time
     * with format date becomes created_time:date, while a text column keeps its bare name. The
     * chart post-processing later reads result keys under the same suffixed name.
     */
    private String getGroupByColumn(String columnName, ColumnData cdata, String format) {
        String dataType = cdata.DATA_TYPE;
        if("java.util.Date".equalsIgnoreCase(dataType)) {
            return columnName + ":" + format;
        }
        return columnName;
    }

    /**
     * Maps the Java-style pattern stored in chart properties to the API bucket name, ignoring
     * case: YYYY gives year, MMM YYYY gives month_year, and anything else, including null, falls
     * back to date.
     */
    private String convertJavaToAPIDateFormat(String dtFormat) {
        if("YYYY".equalsIgnoreCase(dtFormat)) {
            return "year";
        } else if ("MMM YYYY".equalsIgnoreCase(dtFormat)) {
            return "month_year";
        } else {
            return "date";
        }
    }

    /**
     * Returns the localized short month label for 1 to 12 from a resource bundle built for the
     * current user; any other number leaves month null. The bundle is created on every call, so
     * the chart loops build one per row.
     */
    private String getMonthForChart(int monthNumber) throws Exception {
        SDResourceBundle bnd = new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId());
        String month = null;
        switch (monthNumber) {
            case 1:
                month = bnd.getString("sdp.Jan");
                break;

            case 2:
                month = bnd.getString("sdp.Feb");
                break;

            case 3:
                month = bnd.getString("sdp.Mar");
                break;

            case 4:
                month = bnd.getString("sdp.Apr");
                break;

            case 5:
                month = bnd.getString("sdp.May");
                break;

            case 6:
                month = bnd.getString("sdp.Jun");
                break;

            case 7:
                month = bnd.getString("sdp.Jul");
                break;

            case 8:
                month = bnd.getString("sdp.Aug");
                break;

            case 9:
                month = bnd.getString("sdp.Sep");
                break;

            case 10:
                month = bnd.getString("sdp.Oct");
                break;

            case 11:
                month = bnd.getString("sdp.Nov");
                break;

            case 12:
                month = bnd.getString("sdp.Dec");
                break;
        }
        return month;
    }

    /**
     * Runs one grouped count query for a pie chart and packages the rows in the numbered-key map
     * that DataConstructor.constructChartData receives via key 6: key 1 holds the rows, 3 the
     * aggregate label, 4 the entity, 5 the date bucket name, plus the API's search_criteria.
     */
    private HashMap getPieChartData (ArrayList<String> displayCols, String entityName, ArrayList<CriteriaDetails> criteriaDetails, ArrayList<CriteriaDetails> dateCriteriaList) throws Exception{
        String group_column = chartProperties.get("group_column").toString();
        String data_column = chartProperties.get("data_column").toString();
        String summary_by = chartProperties.get("summary_by").toString();
        // An invalid data column id, or the "-1" placeholder, falls back to the group column.
        if(!apiReportUtil.isValidColumnId(data_column))
            data_column = group_column;
        else {
            if(data_column.equalsIgnoreCase("-1")) {
                data_column = group_column;
            }
        }

        // The aggregate is requested as "id:<summary>", for example "id:count". Key 3 below
        // carries the matching label, such as "count(id)".
        String functionCol = "id:"+summary_by;
        ArrayList<String> fieldRequired = new ArrayList<String>();
        fieldRequired.add(functionCol);

        ArrayList<String> groupByFields = new ArrayList<String>();
        ColumnData cdata = getColumnDetailsForField(entityName,group_column);
        String grpField = removePartialFieldString(group_column, cdata);
        // The lookup suffix is removed before a Date group column is bucketed by day, so the API
        // receives the lookup column itself.
        groupByFields.add(getGroupByColumn(grpField, cdata,"date"));

        // The grouped query starts at row 0 and is capped by the same row limit as the table,
        // derived from the display columns and entity.
        HashMap result = APIReportUtil.getInstance().getResultMap(fieldRequired, entityName, criteriaDetails, dateCriteriaList, null, groupByFields, 0, ReportStabilityUtil.getInstance().getRowCountForAPIReport(displayCols, entityName), ServiceDeskUtil.getInstance().getUserId());
        JSONArray chartArr = (JSONArray) result.get(1);
        // A missing row array becomes an empty one, so the chart builder receives a JSONArray even
        // when the query found nothing.
        if(chartArr == null) {
            chartArr = new JSONArray();
        }
        HashMap<Object,Object> chartData = new HashMap<Object,Object>();
        chartData.put(1, chartArr);
        chartData.put(3, summary_by+"(id)");
        chartData.put(4, entityName);
        chartData.put(5, "date");
        chartData.put("search_criteria", result.get("search_criteria"));

        return chartData;
    }

    /**
     * Runs a grouped count query for bar charts, grouping by barXGroup1 and, when barXGroup2 is a
     * valid column id, also by barXGroup2. For example groups status and priority yield one
     * id:count value per status and priority combination. The row array from the API is placed
     * under key 1 without a null check.
     */
    private HashMap getBarChartData (ArrayList<String> displayCols, String entityName,ArrayList<CriteriaDetails> criteriaDetails, ArrayList<CriteriaDetails> dateCriteriaList) throws Exception{
        String barXGroup1 = chartProperties.get("barXGroup1").toString();
        String barXGroup2 = chartProperties.get("barXGroup2") != null ? chartProperties.get("barXGroup2").toString() : null;
        String barYCountColumn = chartProperties.get("barYCountColumn").toString();
        boolean ignoreGroup = false;

        // An invalid second group sets ignoreGroup, so only one group field is sent and barXGroup2
        // merely mirrors barXGroup1.
        if(!apiReportUtil.isValidColumnId(barXGroup2)) {
            ignoreGroup = true;
            barXGroup2 = barXGroup1;
        }

        ColumnData cdata = getColumnDetailsForField(entityName,barXGroup1);
        String group1DataType = cdata.DATA_TYPE;

        ArrayList<String> fieldRequired = new ArrayList<String>();
        ArrayList<String> groupByFields = new ArrayList<String>();

        String grpField = removePartialFieldString(barXGroup1, cdata);

        fieldRequired.add("id:count");
        groupByFields.add(getGroupByColumn(grpField, cdata,"date"));

        if(!ignoreGroup) {
            ColumnData cdata1 = getColumnDetailsForField(entityName,barXGroup2);
            grpField = removePartialFieldString(barXGroup2, cdata1);
            groupByFields.add(getGroupByColumn(grpField, cdata1,"date"));
        }

        ArrayList<OrderDetails> sortCol = new ArrayList<OrderDetails>();
        // The first group's data type picks the ordering column: Date and Boolean groups order by
        // the group itself, every other type by barYCountColumn.
        if(!"java.util.Date".equalsIgnoreCase(group1DataType)
                && !"java.lang.Boolean".equalsIgnoreCase(group1DataType)) {
            sortCol.add(new OrderDetails(barYCountColumn, true));
        }else {
            sortCol.add(new OrderDetails(barXGroup1, true));
        }

        HashMap result = APIReportUtil.getInstance().getResultMap(fieldRequired, entityName, criteriaDetails, dateCriteriaList, null, groupByFields, 0, ReportStabilityUtil.getInstance().getRowCountForAPIReport(displayCols, entityName), ServiceDeskUtil.getInstance().getUserId());
        JSONArray chartArr = (JSONArray) result.get(1);

        HashMap<Object,Object> chartData = new HashMap<Object,Object>();
        chartData.put(1, chartArr);
        chartData.put(3, "count(id)");
        chartData.put(4, entityName);
        chartData.put(5, "date");
        chartData.put("search_criteria", result.get("search_criteria"));

        return chartData;
    }

    /**
     * Builds grouped counts for line charts over a date axis and a series column, then rewrites
     * the date values into display labels. The bucket comes from lineDateFormat: year is sent as
     * one suffixed group field, month_year as separate month and year fields merged after the
     * query, and date as a day bucket whose text is reformatted.
     */
    private HashMap getLineChartData (ArrayList<String> displayCols, String entityName,ArrayList<CriteriaDetails> criteriaDetails, ArrayList<CriteriaDetails> dateCriteriaList) throws Exception{
        String lineXDate = chartProperties.get("lineXDate").toString();
        String lineXGroup = chartProperties.get("lineXGroup").toString();

        ArrayList<String> fieldRequired = new ArrayList<String>();
        fieldRequired.add("id:count");

        ArrayList<String> groupByFields = new ArrayList<String>();
        String dateFormat = convertJavaToAPIDateFormat(chartProperties.get("lineDateFormat").toString());
        ColumnData cdata = getColumnDetailsForField(entityName, lineXDate);
        // month_year is not requested as a single bucket; the month and year parts are grouped
        // separately and combined per row further down.
        if("month_year".equals(dateFormat)) {

            groupByFields.add(lineXDate + ":month");
            groupByFields.add(lineXDate + ":year");
        } else {
            groupByFields.add(getGroupByColumn(removePartialFieldString(lineXDate, cdata), cdata, dateFormat));
        }
        String grpField = removePartialFieldString(lineXGroup, cdata);
        ColumnData cdata1 = getColumnDetailsForField(entityName,lineXGroup);
        groupByFields.add(getGroupByColumn(removePartialFieldString(grpField, cdata1), cdata1, dateFormat));

        ArrayList<OrderDetails> sortCol = new ArrayList<OrderDetails>();
        sortCol.add(new OrderDetails(lineXDate, true));

        HashMap result = APIReportUtil.getInstance().getResultMap(fieldRequired, entityName, criteriaDetails, dateCriteriaList, null, groupByFields, 0, ReportStabilityUtil.getInstance().getRowCountForAPIReport(displayCols, entityName), ServiceDeskUtil.getInstance().getUserId());
        JSONArray chartArr = (JSONArray) result.get(1);
        if("month_year".equals(dateFormat)) {
            // Each row gains a lineXDate:month_year value made of the localized month label, a
            // space and the year, so month 3 yields the sdp.Mar label followed by the year; rows
            // missing either part get JSON null. The separate month and year keys are then removed
            // so the chart sees one X value.
            for( Object json : chartArr) {
                if(!((JSONObject)json).isNull(lineXDate + ":month") && !((JSONObject)json).isNull(lineXDate + ":year")) {
                    ((JSONObject)json).put(lineXDate + ":month_year", getMonthForChart(((JSONObject)json).getInt(lineXDate + ":month")) + " " + ((JSONObject)json).getInt(lineXDate + ":year"));
                } else {
                    ((JSONObject)json).put(lineXDate + ":month_year", JSONObject.NULL);
                }
                ((JSONObject)json).remove(lineXDate + ":month");
                ((JSONObject)json).remove(lineXDate + ":year");
            }
        } else if ("date".equals(dateFormat)) {
            // Day values are read as dd/MM/yyyy: the first two characters stay as the day, the
            // second slash-separated part becomes a localized month label, and everything from
            // index 6 on is kept as the year. Null day values are left as they are, and year
            // buckets need no rewriting.
            for( Object json : chartArr) {
                if(!((JSONObject)json).isNull(lineXDate + ":" + dateFormat)) {
                    String date = ((JSONObject)json).getString(lineXDate+":"+dateFormat);
                    ((JSONObject)json).put(lineXDate + ":" + dateFormat, date.substring(0,2) + " " + getMonthForChart(Integer.parseInt(date.split("/")[1])) + " " + date.substring(6));
                }
            }
        }

        HashMap<Object,Object> chartData = new HashMap<Object,Object>();
        // Key 5 carries the bucket actually used (year, month_year or date), whereas the pie, bar
        // and time-series helpers always report date.
        chartData.put(5, dateFormat);
        chartData.put(1, chartArr);
        chartData.put(3, "count(id)");
        chartData.put(4, entityName);
        chartData.put("search_criteria", result.get("search_criteria"));

        return chartData;
    }

    /**
     * Groups counts by timeXDate bucketed per day and by the series column timeXGroup; no
     * relabelling follows, so the chart receives the API's day values unchanged and key 5 is
     * always date.
     */
    private HashMap getTimeSeriesChartData (ArrayList<String> displayCols, String entityName,ArrayList<CriteriaDetails> criteriaDetails, ArrayList<CriteriaDetails> dateCriteriaList) throws Exception{
        String timeXDate = chartProperties.get("timeXDate").toString();
        String timeXGroup = chartProperties.get("timeXGroup").toString();

        ArrayList<String> fieldRequired = new ArrayList<>();
        fieldRequired.add("id:count");

        ArrayList<String> groupByFields = new ArrayList<>();
        ColumnData cdata = getColumnDetailsForField(entityName, timeXDate);
        ColumnData cdata1 = getColumnDetailsForField(entityName, timeXGroup);
        groupByFields.add(getGroupByColumn(timeXDate, cdata, "date"));
        groupByFields.add(getGroupByColumn(removePartialFieldString(timeXGroup, cdata1), cdata1, "date"));

        ArrayList<OrderDetails> sortCol = new ArrayList<>();
        sortCol.add(new OrderDetails(timeXDate, true));

        HashMap result = APIReportUtil.getInstance().getResultMap(fieldRequired, entityName, criteriaDetails, dateCriteriaList, null, groupByFields, 0, ReportStabilityUtil.getInstance().getRowCountForAPIReport(displayCols, entityName), ServiceDeskUtil.getInstance().getUserId());
        JSONArray chartArr = (JSONArray) result.get(1);

        HashMap<Object,Object> chartData = new HashMap<>();
        chartData.put(1, chartArr);
        chartData.put(3, "count(id)");
        chartData.put(5, "date");
        chartData.put(4, entityName);
        chartData.put("search_criteria", result.get("search_criteria"));
        return chartData;
    }

    /**
     * Follows the line-chart flow with areaXDate as the axis and areaXGroup as the series: the
     * format picks a day or year bucket or a split month/year grouping, and the same
     * post-processing merges month and year into one areaXDate:month_year label or relabels
     * dd/MM/yyyy days.
     */
    private HashMap getAreaChartData (ArrayList<String> displayCols, String entityName,ArrayList<CriteriaDetails> criteriaDetails, ArrayList<CriteriaDetails> dateCriteriaList) throws Exception{
        String areaXDate = chartProperties.get("areaXDate").toString();
        String areaXGroup = chartProperties.get("areaXGroup").toString();
        ArrayList<String> fieldRequired = new ArrayList<>();
        fieldRequired.add("id:count");

        ArrayList<String> groupByFields = new ArrayList<>();
        String dateFormat = convertJavaToAPIDateFormat(chartProperties.get("areaDateFormat").toString());
        // Here cdata describes the series column and cdata1 the date column, the reverse of their
        // roles in the line helper.
        ColumnData cdata = getColumnDetailsForField(entityName, areaXGroup);
        ColumnData cdata1 = getColumnDetailsForField(entityName, areaXDate);
        if("month_year".equals(dateFormat)) {

            groupByFields.add(areaXDate + ":month");
            groupByFields.add(areaXDate + ":year");
        } else {
            groupByFields.add(getGroupByColumn(removePartialFieldString(areaXDate, cdata1), cdata1, dateFormat));
        }
        String grpField = removePartialFieldString(areaXGroup, cdata);
        groupByFields.add(getGroupByColumn(grpField, cdata, dateFormat));

        ArrayList<OrderDetails> sortCol = new ArrayList<>();
        sortCol.add(new OrderDetails(areaXDate, true));

        HashMap result = APIReportUtil.getInstance().getResultMap(fieldRequired, entityName, criteriaDetails, dateCriteriaList, null, groupByFields, 0, ReportStabilityUtil.getInstance().getRowCountForAPIReport(displayCols, entityName), ServiceDeskUtil.getInstance().getUserId());
        JSONArray chartArr = (JSONArray) result.get(1);
        // Same merge as the line helper: both parts present give the month label, a space and the
        // year, otherwise JSON null, and the raw month and year keys are dropped.
        if("month_year".equals(dateFormat)) {
            for( Object json : chartArr) {
                if(!((JSONObject)json).isNull(areaXDate + ":month") && !((JSONObject)json).isNull(areaXDate + ":year")) {
                    ((JSONObject)json).put(areaXDate + ":month_year", getMonthForChart(((JSONObject)json).getInt(areaXDate + ":month")) + " " + ((JSONObject)json).getInt(areaXDate + ":year"));
                } else {
                    ((JSONObject)json).put(areaXDate + ":month_year", JSONObject.NULL);
                }
                ((JSONObject)json).remove(areaXDate + ":month");
                ((JSONObject)json).remove(areaXDate + ":year");
            }
        } else if("date".equals(dateFormat)) {
            for( Object json : chartArr) {
                if(!((JSONObject)json).isNull(areaXDate + ":" + dateFormat)) {
                    String date = ((JSONObject)json).getString(areaXDate+":"+dateFormat);
                    ((JSONObject)json).put(areaXDate + ":" + dateFormat, date.substring(0,2) + " " + getMonthForChart(Integer.parseInt(date.split("/")[1])) + " " + date.substring(6));
                }
            }
        }

        HashMap<Object,Object> chartData = new HashMap<>();
        chartData.put(5, dateFormat);
        chartData.put(1, chartArr);
        chartData.put(3, "count(id)");
        chartData.put(4, entityName);
        chartData.put("search_criteria", result.get("search_criteria"));
        return chartData;
    }

    /**
     * Refreshes the shared config and chartProperties, then dispatches to one helper by chart
     * family, checked in the order pie, bar, line, time series, area; the first match wins and an
     * unmatched id returns null. Non-empty criteria go through parseCriteria before the helpers
     * reuse that same list in their queries.
     */
    private HashMap getChartData (ArrayList<String> displayCols, String entityName,ArrayList<CriteriaDetails> criteriaDetails, ArrayList<CriteriaDetails> dateCriteriaList) throws Exception {
        HashMap chartData = null;
        if(criteriaDetails != null && !criteriaDetails.isEmpty()){
            apiReportUtil.parseCriteria(criteriaDetails);
        }
        apiTabularReportConfig = (APITabularReportConfig) apiTabularReportConfig.getAPIReportConfig();
        chartProperties = apiTabularReportConfig.getChartProperties();
        // chartType must be present and numeric here; getReportData only calls this when the chart
        // properties are non-empty.
        long chartId  = Long.parseLong(chartProperties.get("chartType").toString());
        // checking chart for pie
        if (ReportUtil.getObject().isSingleSeriesChart(chartId)) {

            chartData = getPieChartData(displayCols, entityName, criteriaDetails, dateCriteriaList);

            // chart for bar family
        } else if (ReportUtil.getInstance().isBarChartFamily(chartId)) {

            chartData = getBarChartData(displayCols, entityName, criteriaDetails, dateCriteriaList);

            // chart for line
        } else if (ReportUtil.getInstance().isMultiSeriesChart(chartId)) {

            chartData = getLineChartData(displayCols, entityName, criteriaDetails, dateCriteriaList);

            // chart for time series
        } else if (ReportUtil.getInstance().isTimeSeriesChart(chartId)) {

            chartData = getTimeSeriesChartData(displayCols, entityName, criteriaDetails, dateCriteriaList);
            // chart for area
        } else if (ReportUtil.getObject().isAreaChart(chartId)) {

            chartData = getAreaChartData(displayCols, entityName, criteriaDetails, dateCriteriaList);
        }

        return chartData;
    }

    /**
     * Collects what generateReport needs into a Hashtable: the table rows and counts from the API,
     * skipped for widgets, and the chart data under key 6 when chart properties exist. It first
     * assembles the display column list so that each column referred to by the table, aggregates,
     * chart and sort order is requested from the API.
     */
    public Hashtable getReportData(APIReportConfig rc,boolean isWidget) throws Exception {
        APITabularReportConfig trc = (APITabularReportConfig) rc;
        getReportData(trc);

        String entityName = trc.getEntityName();
        List<OrderDetails> sortCols = null;

        ArrayList<String> displayCols = null;
        String[] display_cols = trc.getDisplayColumns();
        displayCols = apiReportUtil.convertToArrayList(display_cols,true);
        String reportGroupColumn = trc.getGroupByColumn();
        // The group-by column is fetched even when not displayed, because rows are grouped and
        // sorted on it.
        if (apiReportUtil.isValidColumnId(reportGroupColumn)) {
            if (!displayCols.contains(reportGroupColumn)) {
                displayCols.add(reportGroupColumn);
            }
        }

        // Aggregate column lists for count, sum, average, minimum and maximum; the checks below
        // allow each to be null.
        ArrayList cnt = apiReportUtil.convertToArrayList(trc.getCntCols(),true);
        ArrayList sum = apiReportUtil.convertToArrayList(trc.getSumCols(),true);
        ArrayList avg = apiReportUtil.convertToArrayList(trc.getAvgCols(),true);
        ArrayList min = apiReportUtil.convertToArrayList(trc.getMinCols(),true);
        ArrayList max = apiReportUtil.convertToArrayList(trc.getMaxCols(),true);

        // When an aggregate list is not already fully displayed, its columns are removed and
        // re-added so each appears once, at the end. Example: display [a, b, c] with sum [b, d]
        // becomes [a, c] and then [a, c, b, d]; if all aggregate columns were already shown, the
        // order is left alone.
        if (cnt != null && !displayCols.containsAll(cnt)) {
            displayCols.removeAll(cnt);
            displayCols.addAll(cnt);
        }
        if (sum != null && !displayCols.containsAll(sum)) {
            displayCols.removeAll(sum);
            displayCols.addAll(sum);
        }
        if (avg != null && !displayCols.containsAll(avg)) {
            displayCols.removeAll(avg);
            displayCols.addAll(avg);
        }
        if (min != null && !displayCols.containsAll(min)) {
            displayCols.removeAll(min);
            displayCols.addAll(min);
        }
        if (max != null && !displayCols.containsAll(max)) {
            displayCols.removeAll(max);
            displayCols.addAll(max);
        }
        // The config receives the list before the chart and sort columns are appended below.
        trc.setDisplayColumns(displayCols);

        HashMap<String, Object> chartProperties = trc.getChartProperties();
        // Chart axis and value columns are added so the chart can be drawn from the same fetched
        // columns; only valid ids that are not already present are added.
        if (chartProperties != null && chartProperties.size()>0) {
            long chartType = Long.parseLong(chartProperties.get("chartType").toString());
            if (ReportUtil.getInstance().isSingleSeriesChart(chartType)) {
                String column =   chartProperties.get("group_column").toString();
                if (apiReportUtil.isValidColumnId(column)) {
                    if (!displayCols.contains(column)) {
                        displayCols.add(column);
                    }
                }
                column = chartProperties.get("data_column").toString();
                if (apiReportUtil.isValidColumnId(column)) {
                    if (!displayCols.contains(column)) {
                        displayCols.add(column);
                    }
                }
            } else if (ReportUtil.getInstance().isBarChartFamily(chartType)) {

                String column =   chartProperties.get("barXGroup1").toString();
                if (apiReportUtil.isValidColumnId(column)) {
                    if (!displayCols.contains(column)) {
                        displayCols.add(column);
                    }
                }
                if (chartProperties.get("barXGroup2")!= null){
                    column  = chartProperties.get("barXGroup2").toString();
                    if (apiReportUtil.isValidColumnId(column)) {
                        if (!displayCols.contains(column)) {
                            displayCols.add(column);
                        }
                    }
                }
                column  =  chartProperties.get("barYCountColumn").toString();
                if (apiReportUtil.isValidColumnId(column)) {
                    if (!displayCols.contains(column)) {
                        displayCols.add(column);
                    }
                }

            } else if (ReportUtil.getInstance().isMultiSeriesChart(chartType)) {
                String column =   chartProperties.get("lineXDate").toString();
                if(apiReportUtil.isValidColumnId(column)){
                    if(!displayCols.contains(column)){
                        displayCols.add(column);
                    }
                }
                column =   chartProperties.get("lineXGroup").toString();
                if(apiReportUtil.isValidColumnId(column)){
                    if(!displayCols.contains(column)){
                        displayCols.add(column);
                    }
                }

            } else if (ReportUtil.getInstance().isTimeSeriesChart(chartType)) {
                String column =   chartProperties.get("timeXDate").toString();
                if(apiReportUtil.isValidColumnId(column)){
                    if(!displayCols.contains(column)){
                        displayCols.add(column);
                    }
                }
                column =  chartProperties.get("timeXGroup").toString();
                if(apiReportUtil.isValidColumnId(column)){
                    if(!displayCols.contains(column)){
                        displayCols.add(column);
                    }
                }
                column =  chartProperties.get("timeYCountColumn").toString();
                if(apiReportUtil.isValidColumnId(column)){
                    if(!displayCols.contains(column)){
                        displayCols.add(column);
                    }
                }
            } else if (ReportUtil.getInstance().isAreaChart(chartType)) {
                String column =  chartProperties.get("areaXDate").toString();
                if(apiReportUtil.isValidColumnId(column)){
                    if(!displayCols.contains(column)){
                        displayCols.add(column);
                    }
                }
                column =   chartProperties.get("areaXGroup").toString();
                if(apiReportUtil.isValidColumnId(column)){
                    if(!displayCols.contains(column)){
                        displayCols.add(column);
                    }
                }
            }
        }

        // adding sort columns in display column
        List<OrderDetails> sortCol = trc.getSortInformation();
        // The sort list is copied into a new list, but the OrderDetails objects inside are the
        // ones the config holds, so the column id rewrite below changes them there as well.
        if (sortCol != null) {
            sortCols = new ArrayList<OrderDetails>();
            sortCols.addAll(sortCol);
        }

        int size = sortCols != null ? sortCols.size() : 0;
        OrderDetails sortColumnOrderDetailsObject  = null;
        String sort_col = null;
        ColumnData cd = null;
        if (size > 0) {
            for (int i = 0; i < size; i++) {
                sort_col = sortCols.get(i).getColumnId().toString();
                // Sort columns other than the -1 placeholder are fetched too; a lookup column
                // whose id lacks its attribute suffix is sorted by that attribute, for example
                // requester with attribute name becomes requester.name.
                if (!"-1".equals(sort_col)) {
                    if (!displayCols.contains(sort_col)) {
                        displayCols.add(sort_col);
                    }
                    cd = APIReportConfig.getInstance().getColumnDataFromId(trc.getEntityName(), sort_col);
                    if (cd.lookup_entity_attribute != null && !cd.COLUMN_ID.endsWith("." + cd.lookup_entity_attribute)) {
                        sortColumnOrderDetailsObject  = (OrderDetails) sortCols.get(i);
                        sortColumnOrderDetailsObject.setColumnId(sort_col + "." + cd.lookup_entity_attribute);
                    }
                }
            }
        }

        // group column is sorted first in case of group by is enabled
        if (apiReportUtil.isValidColumnId(reportGroupColumn)) {
            // With a valid group column, ordering by that column is inserted at index 0 so the
            // rows of each group stay together ahead of the user's sort. A null sort list gives
            // size 0 and a fresh list here.
            sortCols = (size == 0) ? new ArrayList<OrderDetails>() : sortCols;
            sortCols.add(0,new OrderDetails(reportGroupColumn,true));
        }
        Hashtable<Object, Object> data = new Hashtable<Object, Object>(3);

        if (!isWidget) {
            logger.log(Level.INFO, "API Tabular Report :: Get Report data From API Begins");
            // The table query returns at most getRowsPerPageForAPIReport rows starting at index 0;
            // all API result entries, including key 1 rows, key 2 more-rows flag and
            // TOTAL_ROW_COUNT, are copied into data.
            HashMap result = APIReportUtil.getInstance().getResultMap(displayCols, entityName, trc.getCriteriaList(), dateCriteriaList, sortCols, null, 0, ReportStabilityUtil.getInstance().getRowsPerPageForAPIReport(), ServiceDeskUtil.getInstance().getUserId(),null,true);
            data.putAll(result);
            // Outside the asset and CMDB entities the stored total is capped at the API row limit:
            // with a limit of 1000, a total of 2500 is stored as 1000 while 300 is stored
            // unchanged. Asset and CMDB entities keep the real total.
            if (!ReportUtil.getInstance().getAssetCMDBModuleEntityNames().contains(entityName) && ((Integer) result.get("TOTAL_ROW_COUNT")) >= ReportStabilityUtil.getInstance().getRowCountForAPIReport(displayCols, entityName)) {
                setTotalRowCountValue(ReportStabilityUtil.getInstance().getRowCountForAPIReport(displayCols, entityName));
            } else {
                setTotalRowCountValue((Integer) result.get("TOTAL_ROW_COUNT"));
            }
        }
        if(chartProperties != null && chartProperties.size()>0) {
            logger.log(Level.INFO,"API Tabular Report :: Get Chart data From API Begins");
            // Chart data is fetched for widgets as well, even though the table query above is
            // skipped for them.
            HashMap chartData = getChartData(displayCols, entityName, trc.getCriteriaList(), dateCriteriaList);
            data.put(6, chartData);
        }
        logger.log(Level.INFO,"API Tabular Report :: Fetched data from API successfully");

        return data;
    }

    /**
     * Servlet entry that renders the report into the request: the byte stream goes in attribute
     * report, alongside the page count set during generation and whether a chart is available.
     */
    @Override
    public void generateReport(APIReportConfig rc, HttpServletRequest req, Properties prop, Long userId) throws Exception {
        APITabularReportConfig trc = (APITabularReportConfig) rc;
        req.setAttribute("report", generateReport(trc, req, prop, userId, false, false));
        req.setAttribute("TOTAL_PAGES", trc.getNumberOfPages());
        req.setAttribute("graph_view_status", trc.isChartAvailable());
    }

    /**
     * Runs the whole pipeline and returns the filled output, or null for widget and tooltip calls
     * that only need chart data. It fetches data, derives the page count, resolves the cached
     * Jasper path, builds the parameter map, compiles the design when no cached file exists, then
     * fills through the inherited generateReport. A null request marks a non-interactive run,
     * which requires rows, exports the chart as an image and hides the page footer.
     */
    public ByteArrayOutputStream generateReport(APIReportConfig rc, HttpServletRequest req, Properties prop, Long userId, boolean isWidget, boolean tooltip) throws Exception {
        logger.log(Level.INFO,"API Tabular Report :: Generation Begins");
        long startTime = System.currentTimeMillis();
        APITabularReportConfig trc = (APITabularReportConfig) rc;
        StringBuffer logBuffer = new StringBuffer();
        ReportUtil reportUtil = ReportUtil.getInstance();
        Locale locale = req != null ? ResourcesUtil.getInstance().getLocale(req) : ResourcesUtil.getInstance().getLocale(userId);
        StringBuilder jasper_file = new StringBuilder();
        jasper_file.append(ReportUtil.getInstance().getReportDirectory());
        String reportId = prop.getProperty("reportId");
        logBuffer.append("ReportID : ").append(reportId);
        logBuffer.append("\n");
        logBuffer.append("Report started by userid").append(userId).append(" on ").append(ReportUtil.getInstance().getCurrentTimeStamp());
        logBuffer.append("\n");
        String report_type = prop.getProperty("report_type");
        long start = System.currentTimeMillis();
        long end, seconds;
        ByteArrayOutputStream byteArrayOutputStream;
        try {
            Hashtable data = getReportData(trc,isWidget);
            int rowsPerPage = ReportStabilityUtil.getInstance().getRowsPerPageForAPIReport();
            int totalRowCount = getTotalRowCountValue();
            // Ceiling division with a floor of one page: with 50 rows per page, 120 rows give 2
            // remainder 20 so 3 pages, 100 rows give exactly 2, and 0 rows give 1.
            int totalPages = totalRowCount == 0 ? 1 : ( totalRowCount % rowsPerPage == 0) ? totalRowCount / rowsPerPage : (totalRowCount / rowsPerPage) + 1;
            trc.setNumberOfPages(totalPages);
            end = System.currentTimeMillis();
            seconds = end - start;
            logger.log(Level.FINE, "API Tabular Report :: Total Time taken... = {0}", seconds);
            JSONArray getList_arr = null;
            // One page uses the single-page design, otherwise the first-page design; later pages
            // are rendered by getNextPageDataForAPIReport with their own designs.
            String pageLocation = totalPages == 1 ? "singlePage" : "firstPage";
            jasper_file.append(File.separator).append(userId);
            // The user's folder is created on demand before any path inside it is checked or used.
            if (!(new File(String.valueOf(jasper_file)).isDirectory())) {
                new File(String.valueOf(jasper_file)).mkdirs();
            }
            // Saved reports cache their design at <dir>/<userId>/<reportId>_<pageLocation>.jasper;
            // without a report id jasper_file stays at the user folder until getJasperFilePath
            // returns a built path.
            if (reportId != null) {
                String userDirectory = String.valueOf(jasper_file);
                jasper_file.append(File.separator).append(reportId).append("_").append(pageLocation).append(".jasper");
                ensureWithinDirectory(userDirectory, jasper_file);
            }
            // Rows are read unless the call is both a widget and a tooltip. A non-interactive run
            // with no rows stops with ReportException code 70006.
            if( !isWidget || !tooltip) {
                getList_arr = (JSONArray) data.get(1);
                if (req == null && getList_arr.length() == 0) {
                    throw new ReportException("No data available to generate report", 70006L);
                }
            }

            Boolean hasMoreRows = (Boolean) data.get(2);
            HashMap chartData = (HashMap) data.get(6);
            HashMap<String, ColumnData> colDetails = trc.getColumnDetailsHash(trc.getEntityName());
            colDetails = (HashMap<String, ColumnData>) trc.updateUrlDetails(colDetails, trc.getModuleId());

            JSONObject graph_dt = null;
            HashMap map = new LinkedHashMap();
            // TOTAL_ROW_COUNT here is the possibly capped count stored by getReportData.
            map.put("TOTAL_ROW_COUNT", getTotalRowCountValue());
            map.put("title", trc.getReportTitle());
            if (req == null) {
                map.put("REMOVE_PAGE_FOOTER", "true");
            }
            // Only PDF output keeps Jasper pagination; every other format is filled as one
            // continuous page.
            if( !"PDF".equals(report_type)) {
                map.put("IS_IGNORE_PAGINATION", true);
            }
            logBuffer.append("Report Title : ").append(trc.getReportTitle());
            logBuffer.append("\n");

            String dateFilterColumn = trc.getDateFilterColumn();
            String preDateFilterType = trc.getPreDateFilterType();
            // The date range is shown from fromdate and todate. A predefined filter name is
            // normalised for getFromToDate, so "Last Week" becomes last_week; custom bounds are
            // added only when they convert to a non-empty value, the end bound using DayEnd.
            if (dateFilterColumn != null) {
                if ("predefined".equals(preDateFilterType)) {
                    String filter_type = reportUtil.getDateFilterTypeName(trc.getDateFilterType());
                    filter_type = filter_type.toLowerCase().replaceAll(" ", "_");
                    ArrayList ht = reportUtil.getFromToDate(filter_type);
                    map.put("fromdate", ht.get(0));
                    map.put("todate", ht.get(1));
                } else {
                    if (!reportUtil.getDateLongValue(trc.getPreFromDate()).equals("")) {
                        map.put("fromdate", new Long(reportUtil.getDateLongValue(trc.getPreFromDate())));
                    }
                    if (!reportUtil.getDateLongValue(trc.getPreToDate(), "DayEnd").equals("")) {
                        map.put("todate", new Long(reportUtil.getDateLongValue(trc.getPreToDate(), "DayEnd")));
                    }
                }
            }

            HashMap chartProperties = trc.getChartProperties();
            if (chartProperties != null && chartProperties.size() > 0) {
                // The chart JSON is built from the grouped data under key 6 and stored on the
                // current config so later page requests can reuse it.
                graph_dt = DataConstructor.getInstance().constructChartData(trc, colDetails, tooltip, locale, chartData, isWidget, APIReportUtil.getInstance().isListViewSupported(trc.getEntityName()));
                apiTabularReportConfig.setChartData(graph_dt);

                if (graph_dt != null) {
                    map.put("graph_data", graph_dt);
                    setGraphData(graph_dt);
                    // Without a request the chart is rendered to an image for the output;
                    // interactive views get an empty placeholder and the JSON in request attribute
                    // graph_data.
                    if (req == null) {
                        map.put("graph", reportUtil.exportChart(graph_dt));
                    } else {
                        map.put("graph", "");
                        req.setAttribute("graph_data", graph_dt);
                    }
                    // Widgets only need the chart JSON, so they stop here with null after setting
                    // widgetData; a widget or tooltip without chart JSON also returns null. The
                    // finally block still ends the report operation on these early returns.
                    if (isWidget) {
                        req.setAttribute("widgetData", graph_dt);
                        return null;
                    }
                } else if (isWidget || tooltip) {
                    return null;
                }
            }
            // A design is compiled when there is no report id to cache under or the cached file is
            // missing; an existing cached file is reused as it is.
            if (reportId == null || (!new File(String.valueOf(jasper_file)).exists())) {
                // calling method to create jasper file
                jasper_file = getJasperFilePath(colDetails, trc, req, userId, prop, pageLocation, map.containsKey("graph_data"));
            }
            if (hasMoreRows == null) {
                hasMoreRows = false;
            }
            if (req != null) {
                req.setAttribute("hasMoreRows", hasMoreRows);
            }
            // The last flag false makes the inherited fill return a byte stream, whereas
            // getNextPageDataForAPIReport passes true and receives a JasperPrint.
            byteArrayOutputStream = (ByteArrayOutputStream) generateReport(trc, String.valueOf(jasper_file), prop.getProperty("report_type"), map, req != null, false, getList_arr, hasMoreRows, isWidget, false);
        } catch (Exception e) {
            throw e;
        } finally {
            // Runs on success, on failure and on the early null returns, so each started report
            // operation for the user is ended.
            ReportStabilityUtil.getInstance().endReportOperation(userId);
        }
        long endTime = System.currentTimeMillis();
        logBuffer.append("Report finished at  ").append(ReportUtil.getInstance().getCurrentTimeStamp());
        logBuffer.append("\n");
        // Elapsed time is whole seconds from integer division, so a run of 1999 ms logs 1.
        logBuffer.append("Time Taken (in secs)  : ").append((endTime - startTime) / 1000);
        logBuffer.append("\n");
        logBuffer.append("No of pages : ").append(trc.getNumberOfPages());
        logBuffer.append("\n");
        logBuffer.append("Report Type: ").append(trc.getReportType());
        logBuffer.append("\n");
        logBuffer.append("Report Format: ").append(prop.getProperty("report_type"));
        logger.log(Level.INFO, "Report Details are {0}", logBuffer);

        // The executed query is audited only for interactive runs that recorded a query.
        if(APIReportConfig.getInstance().getReportShowQuery()!= null && req!=null){
            ReportUtil.getInstance().populateUserAuditLog("Execute_Report_Query",APIReportConfig.getInstance().getReportShowQuery(),"tabular_report",req ,null);
        }

        // A failure writing the system log is printed and the details are logged instead, so it
        // cannot fail the report.
        try{
            ServiceDeskUtil.getInstance().populateSystemLog("Reports","", ReportUtil.getInstance().getTrimmedLogMessage(logBuffer),"",2,4);//No I18N
        }catch(Exception ex){
            ex.printStackTrace();
            logger.log(Level.INFO, "Report Details are {0}", logBuffer);
        }

        return byteArrayOutputStream;
    }

    /**
     * Designs the Jasper layout for the current columns and settings, compiles it into the user's
     * report folder and returns that path. The page location decides the bands: the organization
     * header for first and single pages, the summary footer for last and single pages when
     * summaries are enabled. With removeExcelDatePersonalization set, a second Excel design is
     * compiled and its path is returned instead.
     */
    public StringBuilder getJasperFilePath(HashMap<String, ColumnData> colDetails, APITabularReportConfig trc, HttpServletRequest req, Long userId, Properties prop, String pageLocation, boolean attachGraph) throws Exception {
        boolean removeExcelDatePersonalization = false;
        // constructing jasper file
        SetupReportPage srp = new SetupReportPage(colDetails);
        // The property is read as a string, so only a case-insensitive "true" enables the Excel
        // design.
        if (prop.get("removeExcelDatePersonalization") != null) {
            removeExcelDatePersonalization = Boolean.parseBoolean((String) prop.get("removeExcelDatePersonalization"));
            srp.setCustomizedExcel(removeExcelDatePersonalization);
        }
        srp.setServerURL(ServiceDeskUtil.getInstance().getScheme()+"://"+(ServiceDeskUtil.getInstance().getSDWebUrl()));
        Hashtable fld = ReportUtil.getInstance().getReportSettingVariables();
        Locale locale = req != null ? ResourcesUtil.getInstance().getLocale(req) : ResourcesUtil.getInstance().getLocale(userId);
        SDResourceBundle bnd = new SDResourceBundle(locale);
        String replace_null_as,report_summary,total_rec;
        try {

            // Field widths come from report settings; a missing or non-numeric setting throws into
            // the outer catch, which prints it and skips every later step of this block, including
            // labels, null text and date formats.
            int sText = Integer.parseInt(fld.get("stext_field_size").toString());
            int text = Integer.parseInt(fld.get("text_field_size").toString());
            int date = Integer.parseInt(fld.get("date_field_size").toString());
            int time = Integer.parseInt(fld.get("time_field_size").toString());
            int number = Integer.parseInt(fld.get("number_field_size").toString());
            fld.get("date_format").toString();

            replace_null_as = prop.get("replace_null_as") != null ? prop.get("replace_null_as").toString() : fld.get("replace_null_as").toString();
            String created_on_msg = "Created on";
            String count = "Count";
            String sum = "Sum";
            String avg = "Avg";
            String min = "Min";
            String max = "Max";
            report_summary = "Report Summary";

            // One try covers all seven labels, so the first lookup that throws leaves that label
            // and each later one at its English default.
            try {
                created_on_msg = bnd.getString("sdp.reports.surveyDetails.createOn");
                count = bnd.getString("sdp.reports.default.summary_count");
                sum = bnd.getString("sdp.reports.default.summary_sum");
                avg = bnd.getString("sdp.reports.default.summary_avg");
                min = bnd.getString("sdp.reports.default.summary_min");
                max = bnd.getString("sdp.reports.default.summary_max");
                report_summary = bnd.getString("sdp.reports.default.summary_rs");
            } catch (Exception ex) {
                //suppress
            }
            srp.setCreatedOni18nMessage(created_on_msg);
            srp.setCounti18nMessage(count);
            srp.setAvgi18nMessage(avg);
            srp.setSumi18nMessage(sum);
            srp.setMini18nMessage(min);
            srp.setMaxi18nMessage(max);
            srp.setReportSummaryi18nMessage(report_summary);

            // replace_null_as is treated as a bundle key when it resolves; otherwise its own text
            // is used.
            try {
                replace_null_as = bnd.getString(replace_null_as);
            } catch (Exception e) {
                //suppress
            }
            srp.replaceNullValueAs(replace_null_as);

            total_rec = "Total records";
            try {
                total_rec = bnd.getString("sdp.reports.default.totalrecordsmsg");
            } catch (Exception e) {
                //suppress
            }
            srp.setTotalRecordsi18nMessage(total_rec);
            srp.setFieldSize(sText, text, date, time, number);

            ServiceDeskUtil.getInstance();
            String timeFormat = ServiceDeskUtil.getTimeFormatForUser(userId);
            srp.setDateFormat(timeFormat);

            ServiceDeskUtil.getInstance();
            srp.setGroupDateFormat(ServiceDeskUtil.getDateFormatForUser(userId));

        } catch (Exception e) {
            e.printStackTrace();
        }
        srp.setLogo(prop.getProperty("logo"));

        // dcl is a clone, so the group column can be appended for addFields and removed afterwards
        // without touching dc2.
        ArrayList dc2 = apiReportUtil.convertToArrayList(trc.getDisplayColumns(),true);
        ArrayList dcl = (ArrayList)dc2.clone();
        String tabular_group_column = trc.getGroupByColumn();

        if (apiReportUtil.isValidColumnId(tabular_group_column)) {
            if (!dcl.contains(tabular_group_column)) {
                dcl.add(tabular_group_column);
            }
        }

        ArrayList cnt = apiReportUtil.convertToArrayList(trc.getCntCols(),true);
        ArrayList sum = apiReportUtil.convertToArrayList(trc.getSumCols(),true);
        ArrayList avg = apiReportUtil.convertToArrayList(trc.getAvgCols(),true);
        ArrayList min = apiReportUtil.convertToArrayList(trc.getMinCols(),true);
        ArrayList max = apiReportUtil.convertToArrayList(trc.getMaxCols(),true);

        if (cnt.size() > 0 || sum.size() > 0 || avg.size() > 0 || min.size() > 0 || max.size() > 0) {
            srp.removeEmptyColumn(false); // not set an empty column
        }
        srp.displayHyperLink(fld.get("disableLink").toString().equals("true"));
        srp.addFields(dcl, tabular_group_column, locale.getLanguage());
        srp.setDateFilterColumn(trc.getDateFilterColumn());
        // From here dcl excludes the group column, so header, footer and detail bands list only
        // the other columns while addGroupDetails handles grouping.
        dcl.remove(tabular_group_column);

        // The organization block and generated-by line appear only on first or single pages; any
        // error while building it is ignored and the design continues without it.
        try {
            StringBuilder address_org = new StringBuilder(bnd.getString("sdp.reports.customreport.generatedby")).append(" ").append(ReportUtil.getInstance().getUserName(userId));
            if ("firstPage".equals(pageLocation) || "singlePage".equals(pageLocation)) {
                srp.addOrganization(ReportUtil.getInstance().getOrganizationAddress(), String.valueOf(address_org), attachGraph, locale, true);
            }
        } catch (Exception e) {
        }
        // A summary footer is wanted when either group-by summaries or a report summary is
        // enabled.
        boolean groupSummary = trc.getGroupBySummary() || trc.getReportSummary();
        if (apiReportUtil.isValidColumnId(tabular_group_column)) {
            ColumnData gc = colDetails.get(tabular_group_column);
            srp.addGroupDetails(gc, dcl, cnt, sum, avg, min, max, prop.containsKey("forExport"));
            srp.addPageHeader(dcl, false);
        } else {
            srp.addPageHeader(dcl, true);
        }
        if (groupSummary && ("lastPage".equals(pageLocation) || "singlePage".equals(pageLocation))) {
            // On the last page the footer totals come from one extra API query asking only for
            // aggregate fields, so cnt [id] and sum [cost] give id:count and cost:sum, limited by
            // the stored total row count; its first row supplies the values. A single page passes
            // null instead.
            if("lastPage".equals(pageLocation)) {
                JSONObject input_data = new JSONObject();
                JSONArray fieldsRequired = new JSONArray();
                if(cnt != null && !cnt.isEmpty()){
                    for(Object field : cnt){
                        fieldsRequired.put(field+":count");
                    }
                }
                if(sum != null && !sum.isEmpty()){
                    for(Object field : sum){
                        fieldsRequired.put(field+":sum");
                    }
                }
                if(avg != null && !avg.isEmpty()){
                    for(Object field : avg){
                        fieldsRequired.put(field+":avg");
                    }
                }
                if(min != null && !min.isEmpty()){
                    for(Object field : min){
                        fieldsRequired.put(field+":min");
                    }
                }
                if(max != null && !max.isEmpty()){
                    for(Object field : max){
                        fieldsRequired.put(field+":max");
                    }
                }

                input_data.put("fields_required", fieldsRequired);

                HashMap apiResult = apiReportUtil.getResultMap(null, trc.getEntityName(), trc.getCriteriaList(), dateCriteriaList, null, null, 0, getTotalRowCountValue(), ServiceDeskUtil.getInstance().getUserId(),fieldsRequired , false);

                JSONObject responseObject = ((JSONArray) apiResult.get(1)).getJSONObject(0);

                srp.addReportFooter(dcl, cnt, sum, avg, min, max, responseObject);
            } else {
                srp.addReportFooter(dcl, cnt, sum, avg, min, max, null);
            }
        }
        srp.addNoDataMessage(bnd.getString("sdp.report.nodatamessage"));
        // Summary-only reports get no detail band.
        if (!trc.getSummaryOnly()) {
            srp.addDetails(dcl);
        }
        StringBuilder jasper_file = new StringBuilder();
        jasper_file.append(ReportUtil.getInstance().getReportDirectory());
        String reportId = prop.getProperty("reportId");
        if (!(new File(jasper_file + File.separator + userId).isDirectory())) {
            new File(jasper_file + File.separator + userId).mkdirs();
        }

        // separate builder so the excel path is not appended onto the jasper path
        StringBuilder excelJasper_File = new StringBuilder(jasper_file).append(File.separator).append(userId);
        String userDirectory = String.valueOf(excelJasper_File);
        jasper_file.append(File.separator).append(userId);
        // File names are <reportId>_<pageLocation>.jasper or temp_<pageLocation>.jasper, with
        // Excel_<reportId>.jasper or Excel_temp.jasper beside them; each is checked to stay inside
        // the user folder before compiling.
        if (reportId != null) {
            jasper_file.append(File.separator).append(reportId).append("_").append(pageLocation).append(".jasper");
            if (removeExcelDatePersonalization) {
                excelJasper_File.append(File.separator).append("Excel_").append(reportId).append(".jasper");
            }
        } else {
            jasper_file.append(File.separator).append("temp_").append(pageLocation).append(".jasper");
            if (removeExcelDatePersonalization) {
                excelJasper_File.append(File.separator).append("Excel_temp.jasper");
            }
        }
        ensureWithinDirectory(userDirectory, jasper_file);
        if (removeExcelDatePersonalization) {
            ensureWithinDirectory(userDirectory, excelJasper_File);
        }
        JasperDesign jd = srp.getDesign();
        try {
            JasperCompileManager.compileReportToFile(jd, String.valueOf(jasper_file));
            if (removeExcelDatePersonalization) {
                JasperCompileManager.compileReportToFile(srp.getExcelJasperDesignDesign(), String.valueOf(excelJasper_File));
            }
        } catch (Exception ex) {
            // Compile errors are logged with their trace and rethrown to the caller.
            logger.log(Level.SEVERE, "API Tabular Report :: Error trace:", ex);
            throw ex;
        }
        // Callers fill whichever design is returned, so Excel runs use the Excel design.
        return removeExcelDatePersonalization ? excelJasper_File : jasper_file;
    }

    /**
     * Builds the config from the request and form, applies chart choices and renders the first
     * page into request attributes with PAGE_INDEX 0. A chart type on the form sets both chart id
     * and properties; a non-numeric type makes Long.valueOf throw before the properties are set.
     */
    private void runFreshReport(Long userId, HttpServletRequest req, CustomReportHandlerForm crf) throws Exception {
        APITabularReportConfig trc = (APITabularReportConfig) apiReportConfig.getAPIReportConfig(req,crf,1);
        if (crf.getChartType() != null) {

            trc.setChartId(Long.valueOf(crf.getChartType()));
            trc.setChartProperties(getChartProperties(crf));

         // chart properties are cleared when chartEnabled is passed without a chart type
        } else if (req.getParameter("chartEnabled") != null && crf.getChartType() == null) {
            trc.setChartId(null);
            trc.setChartProperties(null);
        }

        Properties prop = ReportUtil.getInstance().getProperties(req);
        req.setAttribute("report", generateReport(trc, req, prop, userId, false, false));
        req.setAttribute("TOTAL_PAGES", trc.getNumberOfPages());
        req.setAttribute("PAGE_INDEX", "0");
        req.setAttribute("graph_view_status", trc.isChartAvailable());
    }

    /**
     * For saved reports the stored chart settings are kept unless the request carries
     * chartEnabled; with it, a chart type on the form replaces them and its absence clears them.
     */
    private void runSavedReport(Long userId, HttpServletRequest req, CustomReportHandlerForm crf) throws Exception {
        APITabularReportConfig trc = (APITabularReportConfig) apiReportConfig.getAPIReportConfig(req,crf,1);
        if (req.getParameter("chartEnabled") != null) {
            if (crf.getChartType() != null) {
                trc.setChartId(Long.valueOf(crf.getChartType()));
                trc.setChartProperties(getChartProperties(crf));
            } else {
                // clear the chart properties
                trc.setChartId(null);
                trc.setChartProperties(null);
            }
        }
        Properties prop = ReportUtil.getInstance().getProperties(req);
        req.setAttribute("report", generateReport(trc, req, prop, userId, false, false));
        req.setAttribute("TOTAL_PAGES", trc.getNumberOfPages());
        req.setAttribute("PAGE_INDEX", "0");
        req.setAttribute("graph_view_status", trc.isChartAvailable());
    }

    /**
     * Dispatches on the report_id parameter: absent means a fresh report, present a saved one.
     * Errors are logged; an "Image failed to load." message, compared after trimming, is replaced
     * by an exception carrying logo troubleshooting text, and any other exception is rethrown
     * unchanged.
     */
    @Override
    public void runReport(Long userId, HttpServletRequest req, CustomReportHandlerForm crf) throws Exception {
        try {
            String reportId = req.getParameter("report_id");
            if (reportId == null) {
                runFreshReport(userId, req, crf);
            } else {
                runSavedReport(userId, req, crf);
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "API Tabular Report :: Error trace..", e);
            if (e.getMessage() != null && "Image failed to load.".equals(e.getMessage().trim())) {
                StringBuilder message = new StringBuilder(" Unable to load company logo");
                message.append("Trouble Shooting Tips :\n");
                message.append("1) Please uncheck the Company Logo from Admin -> Organization Details \n");
                message.append("2) Please provide the valid company logo [JPG/GIF/PNG] \n");
                String exception_message = message.toString();
                throw new Exception(String.valueOf(exception_message));
            } else {
                throw e;
            }
        }
    }

    /**
     * Renders only the chart of a saved report for a dashboard widget; generateReport returns null
     * and leaves the chart JSON in request attribute widgetData.
     */
    public void getChartForWidget(Long reportId, HttpServletRequest request, Properties prop, Long userId) throws Exception{
            APIReportConfig rc = APIReportConfig.getInstance().getAPIReportConfig(reportId);
            getInstance().generateReport(rc, request,prop,userId, true, false);
    }

    /**
     * Renders one later page of an already generated report as a JasperPrint. PAGE_INDEX is
     * zero-based and TOTAL_PAGES comes from the first run, and the graph data stored on the
     * current config is reused rather than rebuilt.
     */
    public JasperPrint getNextPageDataForAPIReport(HttpServletRequest req, Long userId, Properties prop) throws Exception {
        int pageIndex = Integer.parseInt(prop.getProperty("PAGE_INDEX"));
        int totalPages = Integer.parseInt(prop.getProperty("TOTAL_PAGES"));
        APITabularReportConfig trc = (APITabularReportConfig) apiReportConfig.getAPIReportConfig(req,null, 1);
        int rowsPerPage = ReportStabilityUtil.getInstance().getRowsPerPageForAPIReport();
        // API start indexes are one-based: with 50 rows per page, page index 2 starts at row 101.
        int start_index = pageIndex * rowsPerPage + 1;

        // The last page fetches only what remains under the row cap: with a cap of 120 and 50 rows
        // per page, index 2 requests 120 - 100 = 20 rows.
        if(totalPages - 1 == pageIndex) {
            String[]display_cols = trc.getDisplayColumns();
            ArrayList displayCols = apiReportUtil.convertToArrayList(display_cols,true);
            rowsPerPage = ReportStabilityUtil.getInstance().getRowCountForAPIReport(displayCols, trc.getEntityName()) - (rowsPerPage * pageIndex);
        }
        HashMap result = getAPIData(start_index, trc, userId, false,rowsPerPage);
        Boolean hasMoreRows = (Boolean) result.get(2);
        HashMap<String, ColumnData> colDetails = trc.getColumnDetailsHash(trc.getEntityName());
        colDetails = (HashMap<String, ColumnData>) trc.updateUrlDetails(colDetails, trc.getModuleId());

        // Index 0 is firstPage even when it is also the last; the final index uses lastPage and
        // anything between uses middlePage, each with its own cached design.
        String pageLocation = pageIndex == 0 ? "firstPage" : pageIndex + 1 == totalPages ? "lastPage" : "middlePage";
        StringBuilder jasper_file = new StringBuilder();
        jasper_file.append(ReportUtil.getInstance().getReportDirectory());
        String reportId = req.getParameter("report_id");
        jasper_file.append(File.separator).append(userId);
        if (!(new File(String.valueOf(jasper_file)).isDirectory())) {
            new File(String.valueOf(jasper_file)).mkdirs();
        }
        String userDirectory = String.valueOf(jasper_file);
        if (reportId != null) {
            jasper_file.append(File.separator).append(reportId).append("_").append(pageLocation).append(".jasper");
        } else {
            jasper_file.append(File.separator).append("temp_").append(pageLocation).append(".jasper");
        }
        ensureWithinDirectory(userDirectory, jasper_file);

        HashMap map = new LinkedHashMap();

            // Page fragments never show a page footer and are filled without Jasper pagination.
            map.put("REMOVE_PAGE_FOOTER", "true");

        map.put("IS_IGNORE_PAGINATION", true);

        // Only page zero carries the record count and the chart, taken from the graph JSON stored
        // by the earlier generateReport call.
        if (pageIndex == 0) {
            JSONObject graph_dt = null;
            HashMap chartProperties = trc.getChartProperties();
            map.put("CUSTOM_REPORT_COUNT", trc.getTotalRowCount());

            if (chartProperties != null && chartProperties.size() > 0) {
                    graph_dt = getGraphData();

                if (graph_dt != null) {
                    map.put("graph_data", graph_dt);
                    map.put("graph", "");
                    req.setAttribute("graph_data", graph_dt);
                }
            }
    }
        // A missing design for this page location is compiled on demand; for lastPage that also
        // runs the footer aggregate query in getJasperFilePath.
        if (!new File(String.valueOf(jasper_file)).exists()) {
            // calling method to create jasper file
            jasper_file = getJasperFilePath(colDetails, trc, req, userId, prop, pageLocation, map.containsKey("graph_data"));
        }
        // Passing true as the last flag makes the inherited fill return a JasperPrint for this
        // single page.
        JasperPrint print = (JasperPrint) generateReport(trc, String.valueOf(jasper_file), prop.getProperty("report_type"), map, req != null, false, (JSONArray) result.get(1), hasMoreRows, false, true);
        return print;
    }

    /**
     * Fetches a page of rows for the config, rebuilding the date-range criteria from the report's
     * date filter instead of using the dateCriteriaList field. Display and sort columns are set
     * only for tabular reports. Export calls ignore row_count and request up to the full API row
     * cap.
     */
    public HashMap getAPIData(int startIndex, APITabularReportConfig trc, Long userId, Boolean isExport,int row_count) throws Exception {
        ArrayList<String> displayCol = null;
        List<OrderDetails> sortCols = null;
        if (trc.isTabularReport()) {
            String[] display_cols = trc.getDisplayColumns();
            displayCol = new ArrayList<String>((Arrays.asList(display_cols)));

            sortCols = trc.getSortInformation();
        }

        String reportGroupColumn = trc.getGroupByColumn();
        // The group column sort is inserted at index 0 of the list object getSortInformation
        // returned, whereas getReportData inserts into a copy.
        if (apiReportUtil.isValidColumnId(reportGroupColumn)) {
            sortCols = (sortCols == null) ? new ArrayList<OrderDetails>() : sortCols;
            sortCols.add(0, new OrderDetails(reportGroupColumn, true));
        }
        ReportUtil reportUtil = ReportUtil.getInstance();
        String preDateFilterType = trc.getPreDateFilterType();
        String dateFilterColumn = trc.getDateFilterColumn();
        ArrayList dateCriteriaList = null;
        if (APIReportUtil.getInstance().isValidColumnId(dateFilterColumn)) {
            dateCriteriaList = new ArrayList<CriteriaDetails>();
            // A predefined filter becomes a gte criterion (id 25) on the start value and an lte
            // criterion (id 24) on the end value from getFromToDate, joined with and.
            if ("predefined".equals(preDateFilterType)) {
                CriteriaDetails cds1 = new CriteriaDetails();
                cds1.columnName = dateFilterColumn;
                cds1.criteriaID = 25;
                cds1.criteriaName = "gte";
                String filter_type = reportUtil.getDateFilterTypeName(trc.getDateFilterType());
                filter_type = RegExUtils.replaceAll(filter_type.toLowerCase()," ","_");
                ArrayList ht = ReportUtil.getInstance().getFromToDate(filter_type);
                cds1.value = ((Long) ht.get(0)).toString();

                cds1.matchType = "and";
                dateCriteriaList.add(cds1);

                CriteriaDetails cds2 = new CriteriaDetails();
                cds2.columnName = dateFilterColumn;
                cds2.criteriaID = 24;
                cds2.criteriaName = "lte";
                cds2.value = ((Long) ht.get(1)).toString();

                cds2.matchType = "and";
                dateCriteriaList.add(cds2);

            } else {
                // Custom ranges use the same gte and lte pair, with the end value converted
                // through the DayEnd variant of getDateLongValue.
                CriteriaDetails cds1 = new CriteriaDetails();
                cds1.columnName = dateFilterColumn;
                cds1.criteriaID = 25;
                cds1.criteriaName = "gte";

                cds1.value = reportUtil.getDateLongValue(trc.getPreFromDate());
                cds1.matchType = "and";
                dateCriteriaList.add(cds1);

                CriteriaDetails cds2 = new CriteriaDetails();
                cds2.columnName = dateFilterColumn;
                cds2.criteriaID = 24;
                cds2.criteriaName = "lte";

                cds2.value = reportUtil.getDateLongValue(trc.getPreToDate(), "DayEnd");
                cds2.matchType = "and";
                dateCriteriaList.add(cds2);
            }
        }
        ArrayList<CriteriaDetails> criteriaDetails = trc.getCriteriaList();
        ArrayList<String> groupByFields = null;
        if(isExport) {
            return APIReportUtil.getInstance().getResultMap(displayCol, trc.getEntityName(), criteriaDetails, dateCriteriaList, sortCols, groupByFields, startIndex, ReportStabilityUtil.getInstance().getRowCountForAPIReport(displayCol, trc.getEntityName()), userId);
        }
        return APIReportUtil.getInstance().getResultMap(displayCol, trc.getEntityName(), criteriaDetails, dateCriteriaList, sortCols, groupByFields, startIndex, row_count, userId);
    }
}
