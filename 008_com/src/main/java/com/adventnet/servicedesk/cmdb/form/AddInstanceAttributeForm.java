/*
 * Carries what the page that adds one labelled value to a CI posts: the CI's id and name, the
 * label, its value and the save trigger. Struts fills each field through its setter, and the
 * action reads the fields back through the getters.
 */
package com.adventnet.servicedesk.cmdb.form;

import org.apache.struts.action.ActionForm;

/**
 * Struts form: An attribute added to one CI: its label and value.
 */
public class AddInstanceAttributeForm extends ActionForm {

    private String ciId = null;

    public void setCiId(String ciId) {
        this.ciId = ciId;
    }

    public String getCiId() {
        return this.ciId;
    }

    private String ciName = null;

    public void setCiName(String ciName) {
        this.ciName = ciName;
    }

    public String getCiName() {
        return this.ciName;
    }

    private String labelName = null;

    public void setLabelName(String labelName) {
        this.labelName = labelName;
    }

    public String getLabelName() {
        return this.labelName;
    }

    private String labelValue = null;

    public void setLabelValue(String labelValue) {
        this.labelValue = labelValue;
    }

    public String getLabelValue() {
        return this.labelValue;
    }

    /**
     * Stays null unless the request carries a save parameter, so a null value tells a plain page
     * display from a submit.
     */
    private String save = null;

    public void setSave(String save) {
        this.save = save;
    }

    public String getSave() {
        return this.save;
    }
}
