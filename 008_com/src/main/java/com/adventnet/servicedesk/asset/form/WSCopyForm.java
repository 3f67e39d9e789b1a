package com.adventnet.servicedesk.asset.form;

import org.apache.struts.action.ActionForm;

/**
 * Struts form of the copies of a workstation: how many and from which page.
 * Struts fills it through the setters by request parameter name; every field starts null.
 */
public class WSCopyForm extends ActionForm {

    private String resourcePage = null;
    private String wsId = null;
    private String copy = null;
    private String copyCount = null;
    private String cancel = null;

    public void setResourcePage(String resourcePage) {
        this.resourcePage = resourcePage;
    }

    public String getResourcePage() {
        return this.resourcePage;
    }

    public void setWsId(String wsId) {
        this.wsId = wsId;
    }

    public String getWsId() {
        return this.wsId;
    }

    public void setCopy(String copy) {
        this.copy = copy;
    }

    public String getCopy() {
        return this.copy;
    }

    public void setCopyCount(String copyCount) {
        this.copyCount = copyCount;
    }

    public String getCopyCount() {
        return this.copyCount;
    }

    public void setCancel(String cancel) {
        this.cancel = cancel;
    }

    public String getCancel() {
        return this.cancel;
    }
}
