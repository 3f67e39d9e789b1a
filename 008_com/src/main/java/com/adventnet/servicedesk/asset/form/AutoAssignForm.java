package com.adventnet.servicedesk.asset.form;

import org.apache.struts.action.ActionForm;

/** The rule by which scanned assets are given their owner, department or site automatically. */
public class AutoAssignForm extends ActionForm {

    private String[] checkbox;
    private Boolean retainUserSiteToAsset;

    public String[] getCheckbox() {
        return checkbox;
    }

    public void setCheckbox(String[] checkbox) {
        this.checkbox = checkbox;
    }

    public Boolean getRetainUserSiteToAsset() {
        return retainUserSiteToAsset;
    }

    public void setRetainUserSiteToAsset(Boolean retainUserSiteToAsset) {
        this.retainUserSiteToAsset = retainUserSiteToAsset;
    }
}
