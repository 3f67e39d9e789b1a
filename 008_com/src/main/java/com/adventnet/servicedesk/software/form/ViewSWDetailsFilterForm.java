package com.adventnet.servicedesk.software.form;

import org.apache.struts.action.ActionForm;

/**
 * Struts form of the applications of a workstation (ViewMobileApplicationsAction): the workstation.
 * Struts fills it through the setter by request parameter name; it starts null.
 */
public class ViewSWDetailsFilterForm extends ActionForm {

    private String wsId = null;

    public void setWsId(String wsId) {
        this.wsId = wsId;
    }

    public String getWsId() {
        return this.wsId;
    }
}
