package com.adventnet.servicedesk.asset.form;

import org.apache.struts.action.ActionForm;

/**
 * Struts form of the assignment of an asset or software to a workstation.
 * Struts fills it through the setters by request parameter name; every field starts null.
 */
public class AssignAssetToWSForm extends ActionForm {

    private String setOwner = null;
    private String disassociateOwner = null;
    private String swId = null;
    private String assetId = null;
    private String owner = null;

    public void setSetOwner(String setOwner) {
        this.setOwner = setOwner;
    }

    public String getSetOwner() {
        return this.setOwner;
    }

    public void setDisassociateOwner(String disassociateOwner) {
        this.disassociateOwner = disassociateOwner;
    }

    public String getDisassociateOwner() {
        return this.disassociateOwner;
    }

    public void setSwId(String swId) {
        this.swId = swId;
    }

    public String getSwId() {
        return this.swId;
    }

    public void setAssetId(String assetId) {
        this.assetId = assetId;
    }

    public String getAssetId() {
        return this.assetId;
    }

    public void setOwner(String owner) {
        this.owner = owner;
    }

    public String getOwner() {
        return this.owner;
    }
}
