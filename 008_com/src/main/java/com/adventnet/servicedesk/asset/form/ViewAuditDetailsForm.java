package com.adventnet.servicedesk.asset.form;

import org.apache.struts.action.ActionForm;

/**
 * Struts form of the workstations' audit details page: the audit type and the time span (days) to show.
 * Struts fills it through the setters by request parameter name; both start null.
 */
public class ViewAuditDetailsForm extends ActionForm {

    private String auditType = null;
    private String auditTime = null;

    public void setAuditType(String auditType) {
        this.auditType = auditType;
    }

    public String getAuditType() {
        return this.auditType;
    }

    public void setAuditTime(String auditTime) {
        this.auditTime = auditTime;
    }

    public String getAuditTime() {
        return this.auditTime;
    }
}
