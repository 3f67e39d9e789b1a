package com.calvodex.servicedesk.reports.form;

import com.calvodex.servicedesk.mvc.ActionForm;
import com.calvodex.servicedesk.mvc.ActionMapping;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/** The form of a dashboard widget's report (GenerateReportWidgetAction): the report's id, the request's report_id. */
public class ReportWidgetForm extends ActionForm {

    private String reportId;

    public void reset(ActionMapping mapping, HttpServletRequest request) {
        reportId = null;
    }

    public void populateFormValues(HttpServletRequest request, HttpServletResponse response) {
        reportId = request.getParameter("report_id");
    }

    public String getReportId() {
        return reportId;
    }
}
