package com.adventnet.servicedesk.asset.form;

import org.apache.struts.action.ActionForm;

/**
 * Struts form of a workstation's details page: the workstation and its attachments.
 * Struts fills it through the setters by request parameter name; every field starts null.
 */
public class ViewWSDetailsForm extends ActionForm {

    private String wsId = null;
    private String save = null;
    private String attachments = null;
    private String attSize = null;

    public void setWsId(String wsId) {
        this.wsId = wsId;
    }

    public String getWsId() {
        return this.wsId;
    }

    public void setSave(String save) {
        this.save = save;
    }

    public String getSave() {
        return this.save;
    }

    public void setAttachments(String attachments) {
        this.attachments = attachments;
    }

    public String getAttachments() {
        return this.attachments;
    }

    public void setAttSize(String attSize) {
        this.attSize = attSize;
    }

    public String getAttSize() {
        return this.attSize;
    }
}
