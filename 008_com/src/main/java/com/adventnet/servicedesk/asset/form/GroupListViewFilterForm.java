/*
 * Binds the parameters of the group pages into one bean, covering both a new group's name and
 * description and the selection of existing groups or resources. The nine properties have plain
 * getters and setters without checks. An empty group name therefore reaches the caller as an empty
 * string, and an absent one as null.
 */
package com.adventnet.servicedesk.asset.form;

import org.apache.struts.action.ActionForm;

/**
 * Struts form of the groups of resources: a new group, its type and the resources added to it.
 * Struts fills it through the setters by request parameter name; every field starts null.
 */
public class GroupListViewFilterForm extends ActionForm {

    private String group = null;
    private String addResourcesToGroup = null;
    private String groupType = null;
    private String newGroup = null;
    private String newGroupDescription = null;
    /**
     * groupIds is a single String while checkbox is an array. A repeated groupIds parameter keeps
     * only its first value, and any list held in that one value must be split by the caller.
     */
    private String groupIds = null;
    private String popUp = null;
    private String delete = null;
    /**
     * Every checked box's value ends up here. With none checked the field stays null, not an empty
     * array.
     */
    private String[] checkbox = null;

    public void setGroup(String group) {
        this.group = group;
    }

    public String getGroup() {
        return this.group;
    }

    public void setAddResourcesToGroup(String addResourcesToGroup) {
        this.addResourcesToGroup = addResourcesToGroup;
    }

    public String getAddResourcesToGroup() {
        return this.addResourcesToGroup;
    }

    public void setGroupType(String groupType) {
        this.groupType = groupType;
    }

    public String getGroupType() {
        return this.groupType;
    }

    public void setNewGroup(String newGroup) {
        this.newGroup = newGroup;
    }

    public String getNewGroup() {
        return this.newGroup;
    }

    public void setNewGroupDescription(String newGroupDescription) {
        this.newGroupDescription = newGroupDescription;
    }

    public String getNewGroupDescription() {
        return this.newGroupDescription;
    }

    public void setGroupIds(String groupIds) {
        this.groupIds = groupIds;
    }

    public String getGroupIds() {
        return this.groupIds;
    }

    /**
     * popUp is stored as whatever text is sent; this class gives it no meaning of its own.
     */
    public void setPopUp(String popUp) {
        this.popUp = popUp;
    }

    public String getPopUp() {
        return this.popUp;
    }

    public void setDelete(String delete) {
        this.delete = delete;
    }

    public String getDelete() {
        return this.delete;
    }

    public void setCheckbox(String[] checkbox) {
        this.checkbox = checkbox;
    }

    public String[] getCheckbox() {
        return this.checkbox;
    }
}
