/*
 * Holds the custom report wizard's inputs as a Struts ActionForm: Struts fills it from request
 * parameters through the setters, and handlers read it back through the getters. Each member is a
 * plain field with an accessor pair, with no validation, defaults or links between fields. So
 * every value starts as null and stays exactly as last set. The date filter fields and the chart
 * fields are independent, and the code reading the form decides which of them apply to the chosen
 * filter or chart.
 */
package com.adventnet.servicedesk.reports.form;

import org.apache.struts.action.ActionForm;

/** The custom report wizard's form: the report's module, title or name and its date filter. */
public class CustomReportHandlerForm extends ActionForm {

    /**
     * A Long rather than a long, so an unset module is null, not zero; code that unboxes it must
     * check for null first.
     */
    private Long moduleID;
    private String reportTitle;
    private String reportName;
    /**
     * Typed Object, so the getter returns whatever object was stored. Comparing it with the "-1"
     * no-filter value needs equals on its string form, not ==.
     */
    private Object dateFilterColumn;
    private String dateFilterType;
    /**
     * Holds the kind of date filter that getPreDateFilterType describes. The form does not clear
     * the from and to dates when this changes, so stale dates can remain alongside a predefined
     * period.
     */
    private String preDateFilterType;
    /**
     * Kept as the raw string given; nothing here parses it or checks that it comes before
     * preToDate.
     */
    private String preFromDate;
    private String preToDate;

    public Long getModuleID() {
        return moduleID;
    }

    public void setModuleID(Long moduleID) {
        this.moduleID = moduleID;
    }

    public String getReportTitle() {
        return reportTitle;
    }

    public void setReportTitle(String reportTitle) {
        this.reportTitle = reportTitle;
    }

    public String getReportName() {
        return reportName;
    }

    public void setReportName(String reportName) {
        this.reportName = reportName;
    }

    /** The column the report is filtered by date on; "-1" for none. */
    public Object getDateFilterColumn() {
        return dateFilterColumn;
    }

    public void setDateFilterColumn(Object dateFilterColumn) {
        this.dateFilterColumn = dateFilterColumn;
    }

    public String getDateFilterType() {
        return dateFilterType;
    }

    public void setDateFilterType(String dateFilterType) {
        this.dateFilterType = dateFilterType;
    }

    /** "predefined" (a named period) or custom dates (preFromDate, preToDate). */
    public String getPreDateFilterType() {
        return preDateFilterType;
    }

    public void setPreDateFilterType(String preDateFilterType) {
        this.preDateFilterType = preDateFilterType;
    }

    public String getPreFromDate() {
        return preFromDate;
    }

    public void setPreFromDate(String preFromDate) {
        this.preFromDate = preFromDate;
    }

    public String getPreToDate() {
        return preToDate;
    }

    public void setPreToDate(String preToDate) {
        this.preToDate = preToDate;
    }

    // ---- the chart of a tabular report: its kind and the columns that each kind groups by ----

    private String chartType;
    /**
     * The pie chart's grouping column, held as Object like the other column choices below, so it
     * is returned in whatever form it was set.
     */
    private Object pieChartGroupColumn;
    /**
     * Paired with pieChartGroupColumn for the pie chart; it is stored as given and read only
     * through its getter.
     */
    private String pieChartDataColumnSummary;
    private String pieChartDisplayFormat;
    /**
     * The bar chart takes two grouping columns; either may be null independently, since the
     * setters impose no order or pairing.
     */
    private Object barXGroup1;
    private Object barXGroup2;
    private String barChartBy;
    /**
     * The line chart groups by a date column and a second column, with lineXDateFormat giving how
     * that date is bucketed or shown.
     */
    private Object lineXDate;
    private Object lineXGroup;
    private String lineXDateFormat;
    /**
     * The time chart is the only chart kind here with a separate column to count on its Y axis
     * (timeYCountColumn), besides its date and group.
     */
    private Object timeXDate;
    private Object timeXGroup;
    private Object timeYCountColumn;
    private String timeXDateFormat;
    /**
     * The area chart mirrors the line chart's date, group and date-format trio, held in its own
     * fields, so setting one chart kind never changes another's.
     */
    private Object areaXDate;
    private Object areaXGroup;
    private String areaXDateFormat;

    /** The chart picked by its id (ReportUtil's chart kinds); none for no chart. */
    public String getChartType() {
        return chartType;
    }

    public void setChartType(String chartType) {
        this.chartType = chartType;
    }

    public Object getPieChartGroupColumn() {
        return pieChartGroupColumn;
    }

    public void setPieChartGroupColumn(Object pieChartGroupColumn) {
        this.pieChartGroupColumn = pieChartGroupColumn;
    }

    public String getPieChartDataColumnSummary() {
        return pieChartDataColumnSummary;
    }

    public void setPieChartDataColumnSummary(String pieChartDataColumnSummary) {
        this.pieChartDataColumnSummary = pieChartDataColumnSummary;
    }

    public String getPieChartDisplayFormat() {
        return pieChartDisplayFormat;
    }

    public void setPieChartDisplayFormat(String pieChartDisplayFormat) {
        this.pieChartDisplayFormat = pieChartDisplayFormat;
    }

    public Object getBarXGroup1() {
        return barXGroup1;
    }

    public void setBarXGroup1(Object barXGroup1) {
        this.barXGroup1 = barXGroup1;
    }

    public Object getBarXGroup2() {
        return barXGroup2;
    }

    public void setBarXGroup2(Object barXGroup2) {
        this.barXGroup2 = barXGroup2;
    }

    public String getBarChartBy() {
        return barChartBy;
    }

    public void setBarChartBy(String barChartBy) {
        this.barChartBy = barChartBy;
    }

    public Object getLineXDate() {
        return lineXDate;
    }

    public void setLineXDate(Object lineXDate) {
        this.lineXDate = lineXDate;
    }

    public Object getLineXGroup() {
        return lineXGroup;
    }

    public void setLineXGroup(Object lineXGroup) {
        this.lineXGroup = lineXGroup;
    }

    public String getLineXDateFormat() {
        return lineXDateFormat;
    }

    public void setLineXDateFormat(String lineXDateFormat) {
        this.lineXDateFormat = lineXDateFormat;
    }

    public Object getTimeXDate() {
        return timeXDate;
    }

    public void setTimeXDate(Object timeXDate) {
        this.timeXDate = timeXDate;
    }

    public Object getTimeXGroup() {
        return timeXGroup;
    }

    public void setTimeXGroup(Object timeXGroup) {
        this.timeXGroup = timeXGroup;
    }

    public Object getTimeYCountColumn() {
        return timeYCountColumn;
    }

    public void setTimeYCountColumn(Object timeYCountColumn) {
        this.timeYCountColumn = timeYCountColumn;
    }

    public String getTimeXDateFormat() {
        return timeXDateFormat;
    }

    public void setTimeXDateFormat(String timeXDateFormat) {
        this.timeXDateFormat = timeXDateFormat;
    }

    public Object getAreaXDate() {
        return areaXDate;
    }

    public void setAreaXDate(Object areaXDate) {
        this.areaXDate = areaXDate;
    }

    public Object getAreaXGroup() {
        return areaXGroup;
    }

    public void setAreaXGroup(Object areaXGroup) {
        this.areaXGroup = areaXGroup;
    }

    public String getAreaXDateFormat() {
        return areaXDateFormat;
    }

    /**
     * Like the other date formats, stored untouched; nothing in the form checks it against a
     * pattern.
     */
    public void setAreaXDateFormat(String areaXDateFormat) {
        this.areaXDateFormat = areaXDateFormat;
    }
}
