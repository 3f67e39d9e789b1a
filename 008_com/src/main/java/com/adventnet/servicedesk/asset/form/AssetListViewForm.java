/*
 * Holds the parameters of one submission of the assets list so an action can read them after
 * Struts binds them. Each property is a plain String or String array with a getter and setter. No
 * value is converted, trimmed or checked here: a parameter missing from the request leaves its
 * field null, and a blank text input leaves an empty string. reset is not overridden, so a reused
 * instance keeps earlier values for any parameter a later request leaves out.
 */
package com.adventnet.servicedesk.asset.form;

import org.apache.struts.action.ActionForm;

/**
 * Struts form of the assets list: the new asset and group buttons and the assets checked.
 * Struts fills it through the setters by request parameter name; every field starts null.
 */
public class AssetListViewForm extends ActionForm {

    private String ciId = null;
    private String newAsset = null;
    private String typeId = null;
    private String addToGroup = null;
    private String group = null;
    private String discover = null;
    private String delete = null;
    /**
     * This is a String[] because a multi-valued parameter, such as several checked boxes, arrives
     * with all of its values. With no box checked the parameter is absent, and the field stays
     * null rather than becoming an empty array.
     */
    private String[] checkbox = null;
    private String[] selectedList = null;

    public void setCiId(String ciId) {
        this.ciId = ciId;
    }

    public String getCiId() {
        return this.ciId;
    }

    public void setNewAsset(String newAsset) {
        this.newAsset = newAsset;
    }

    public String getNewAsset() {
        return this.newAsset;
    }

    public void setTypeId(String typeId) {
        this.typeId = typeId;
    }

    public String getTypeId() {
        return this.typeId;
    }

    public void setAddToGroup(String addToGroup) {
        this.addToGroup = addToGroup;
    }

    public String getAddToGroup() {
        return this.addToGroup;
    }

    public void setGroup(String group) {
        this.group = group;
    }

    public String getGroup() {
        return this.group;
    }

    public void setDiscover(String discover) {
        this.discover = discover;
    }

    public String getDiscover() {
        return this.discover;
    }

    public void setDelete(String delete) {
        this.delete = delete;
    }

    public String getDelete() {
        return this.delete;
    }

    /**
     * Stores the caller's array itself rather than a copy, so the getter hands back that same
     * array and any change made to it shows here.
     */
    public void setCheckbox(String[] checkbox) {
        this.checkbox = checkbox;
    }

    public String[] getCheckbox() {
        return this.checkbox;
    }

    public void setSelectedList(String[] selectedList) {
        this.selectedList = selectedList;
    }

    public String[] getSelectedList() {
        return this.selectedList;
    }
}
