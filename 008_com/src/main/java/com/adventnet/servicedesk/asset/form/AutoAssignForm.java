package com.adventnet.servicedesk.asset.form;

import org.apache.struts.action.ActionForm;

/**
 * Struts form of the automatic assignment of assets to their users' sites: the assets checked.
 * Struts fills it through the setters by request parameter name; every field starts null.
 */
public class AutoAssignForm extends ActionForm {

    private String[] checkbox = null;
    private Boolean retainUserSiteToAsset = null;

    public void setCheckbox(String[] checkbox) {
        this.checkbox = checkbox;
    }

    public String[] getCheckbox() {
        return this.checkbox;
    }

    public void setRetainUserSiteToAsset(Boolean retainUserSiteToAsset) {
        this.retainUserSiteToAsset = retainUserSiteToAsset;
    }

    public Boolean getRetainUserSiteToAsset() {
        return this.retainUserSiteToAsset;
    }
}
