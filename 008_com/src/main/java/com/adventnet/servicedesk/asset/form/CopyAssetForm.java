package com.adventnet.servicedesk.asset.form;

import org.apache.struts.action.ActionForm;

/**
 * Struts form of the copies of an asset: how many and from which page.
 * Struts fills it through the setters by request parameter name; every field starts null.
 */
public class CopyAssetForm extends ActionForm {

    private String assetID = null;
    private String resourcePage = null;
    private String noOfCopies = null;

    public void setAssetID(String assetID) {
        this.assetID = assetID;
    }

    public String getAssetID() {
        return this.assetID;
    }

    public void setResourcePage(String resourcePage) {
        this.resourcePage = resourcePage;
    }

    public String getResourcePage() {
        return this.resourcePage;
    }

    public void setNoOfCopies(String noOfCopies) {
        this.noOfCopies = noOfCopies;
    }

    public String getNoOfCopies() {
        return this.noOfCopies;
    }
}
