package com.adventnet.servicedesk.asset.form;

import org.apache.struts.action.ActionForm;

/**
 * Struts form of the software of a workstation: the workstation and the software checked.
 * Struts fills it through the setters by request parameter name; every field starts null.
 */
public class ViewSWDetailsForm extends ActionForm {

    private String wsId = null;
    private String delete = null;
    private String add = null;
    private String[] checkbox = null;

    public void setWsId(String wsId) {
        this.wsId = wsId;
    }

    public String getWsId() {
        return this.wsId;
    }

    public void setDelete(String delete) {
        this.delete = delete;
    }

    public String getDelete() {
        return this.delete;
    }

    public void setAdd(String add) {
        this.add = add;
    }

    public String getAdd() {
        return this.add;
    }

    public void setCheckbox(String[] checkbox) {
        this.checkbox = checkbox;
    }

    public String[] getCheckbox() {
        return this.checkbox;
    }
}
