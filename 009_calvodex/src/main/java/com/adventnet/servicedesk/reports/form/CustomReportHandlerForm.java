package com.adventnet.servicedesk.reports.form;

import org.apache.struts.action.ActionForm;

/** The custom report wizard's form: the report's module, title or name and its date filter. */
public class CustomReportHandlerForm extends ActionForm {

    private Long moduleID;
    private String reportTitle;
    private String reportName;
    private Object dateFilterColumn;
    private String dateFilterType;
    private String preDateFilterType;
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
}
