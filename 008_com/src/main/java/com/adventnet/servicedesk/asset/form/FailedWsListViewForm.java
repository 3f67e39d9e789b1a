package com.adventnet.servicedesk.asset.form;

import org.apache.struts.action.ActionForm;

/**
 * Struts form of the workstations whose scan failed: their type, the audit filter and the ones checked.
 * Struts fills it through the setters by request parameter name; every field starts null.
 */
public class FailedWsListViewForm extends ActionForm {

    private String wsType = null;
    private String auditFilter = null;
    private String delete = null;
    private String[] checkbox = null;

    public void setWsType(String wsType) {
        this.wsType = wsType;
    }

    public String getWsType() {
        return this.wsType;
    }

    public void setAuditFilter(String auditFilter) {
        this.auditFilter = auditFilter;
    }

    public String getAuditFilter() {
        return this.auditFilter;
    }

    public void setDelete(String delete) {
        this.delete = delete;
    }

    public String getDelete() {
        return this.delete;
    }

    public void setCheckbox(String[] checkbox) {
        this.checkbox = checkbox;
    }

    public String[] getCheckbox() {
        return this.checkbox;
    }
}
