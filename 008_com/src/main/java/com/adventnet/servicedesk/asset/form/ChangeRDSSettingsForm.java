package com.adventnet.servicedesk.asset.form;

import org.apache.struts.action.ActionForm;

/**
 * Struts form of the remote desktop settings of workstations: whether the user is prompted.
 * Struts fills it through the setters by request parameter name; every field starts null.
 */
public class ChangeRDSSettingsForm extends ActionForm {

    private String wsId = null;
    private String resourceIds = null;
    private String prompt = null;

    public void setWsId(String wsId) {
        this.wsId = wsId;
    }

    public String getWsId() {
        return this.wsId;
    }

    public void setResourceIds(String resourceIds) {
        this.resourceIds = resourceIds;
    }

    public String getResourceIds() {
        return this.resourceIds;
    }

    public void setPrompt(String prompt) {
        this.prompt = prompt;
    }

    public String getPrompt() {
        return this.prompt;
    }
}
