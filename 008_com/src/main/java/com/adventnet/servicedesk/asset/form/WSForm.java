package com.adventnet.servicedesk.asset.form;

import org.apache.struts.action.ActionForm;

/**
 * Struts form of a workstation's page: the workstation.
 * Struts fills it through the setters by request parameter name; every field starts null.
 */
public class WSForm extends ActionForm {

    private String workstationId = null;

    public void setWorkstationId(String workstationId) {
        this.workstationId = workstationId;
    }

    public String getWorkstationId() {
        return this.workstationId;
    }
}
