package com.adventnet.servicedesk.asset.form;

import org.apache.struts.action.ActionForm;

/**
 * Struts form of the assets list's filters: the asset, product and CI types and the view.
 * Struts fills it through the setters by request parameter name; every field starts null.
 */
public class AssetListViewFilterForm extends ActionForm {

    private String type = null;
    private String typeID = null;
    private String ciTypeId = null;
    private String viewName = null;
    private String assetType = null;
    private String componentType = null;

    public void setType(String type) {
        this.type = type;
    }

    public String getType() {
        return this.type;
    }

    public void setTypeID(String typeID) {
        this.typeID = typeID;
    }

    public String getTypeID() {
        return this.typeID;
    }

    public void setCiTypeId(String ciTypeId) {
        this.ciTypeId = ciTypeId;
    }

    public String getCiTypeId() {
        return this.ciTypeId;
    }

    public void setViewName(String viewName) {
        this.viewName = viewName;
    }

    public String getViewName() {
        return this.viewName;
    }

    public void setAssetType(String assetType) {
        this.assetType = assetType;
    }

    public String getAssetType() {
        return this.assetType;
    }

    public void setComponentType(String componentType) {
        this.componentType = componentType;
    }

    public String getComponentType() {
        return this.componentType;
    }
}
