/*
 * Gathers every parameter of the domain page, whether the request adds, updates or lists domains,
 * into one bean that Struts fills before the action runs. The sixteen properties are Strings apart
 * from selectedList, each with a plain getter and setter and no checks. Nothing ties the button
 * fields to each other, so several can be non-null at once if the request sends them. Without an
 * overridden reset, a reused instance keeps values that a later request leaves out.
 */
package com.adventnet.servicedesk.asset.form;

import org.apache.struts.action.ActionForm;

/**
 * Struts form of a Windows domain: its name, controller, login and whether it is public.
 * Struts fills it through the setters by request parameter name; every field starts null.
 */
public class DomainForm extends ActionForm {

    /**
     * The six button fields hold only whatever value the request sends under their names. Null
     * means the parameter was absent.
     */
    private String updateButton = null;
    private String updateAndAddNew = null;
    private String cancel = null;
    private String addButton = null;
    private String addAndAddNew = null;
    private String addNew = null;
    /**
     * id is kept as text, so an empty or non-numeric value passes through unchanged and is left
     * for the caller to convert.
     */
    private String id = null;
    private String name = null;
    private String description = null;
    /**
     * Flags such as isPublicDomain and isAgentMode are Strings rather than booleans. Their values
     * are not normalised here, and any text the request sends is stored as it is.
     */
    private String isPublicDomain = null;
    private String domainController = null;
    private String loginName = null;
    private String divToShow = null;
    /**
     * Stored as given, with no masking or encoding, and returned unchanged by getPassword.
     */
    private String password = null;
    /**
     * selectedList takes every value of a repeated parameter, in the order the request lists them.
     */
    private String[] selectedList = null;
    private String isAgentMode = null;

    public void setUpdateButton(String updateButton) {
        this.updateButton = updateButton;
    }

    public String getUpdateButton() {
        return this.updateButton;
    }

    public void setUpdateAndAddNew(String updateAndAddNew) {
        this.updateAndAddNew = updateAndAddNew;
    }

    public String getUpdateAndAddNew() {
        return this.updateAndAddNew;
    }

    public void setCancel(String cancel) {
        this.cancel = cancel;
    }

    public String getCancel() {
        return this.cancel;
    }

    public void setAddButton(String addButton) {
        this.addButton = addButton;
    }

    public String getAddButton() {
        return this.addButton;
    }

    public void setAddAndAddNew(String addAndAddNew) {
        this.addAndAddNew = addAndAddNew;
    }

    public String getAddAndAddNew() {
        return this.addAndAddNew;
    }

    public void setAddNew(String addNew) {
        this.addNew = addNew;
    }

    public String getAddNew() {
        return this.addNew;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getId() {
        return this.id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getName() {
        return this.name;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getDescription() {
        return this.description;
    }

    public void setIsPublicDomain(String isPublicDomain) {
        this.isPublicDomain = isPublicDomain;
    }

    public String getIsPublicDomain() {
        return this.isPublicDomain;
    }

    public void setDomainController(String domainController) {
        this.domainController = domainController;
    }

    public String getDomainController() {
        return this.domainController;
    }

    public void setLoginName(String loginName) {
        this.loginName = loginName;
    }

    public String getLoginName() {
        return this.loginName;
    }

    public void setDivToShow(String divToShow) {
        this.divToShow = divToShow;
    }

    public String getDivToShow() {
        return this.divToShow;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getPassword() {
        return this.password;
    }

    /**
     * Keeps a reference to the given array rather than a copy, so later changes to that array are
     * seen through getSelectedList.
     */
    public void setSelectedList(String[] selectedList) {
        this.selectedList = selectedList;
    }

    public String[] getSelectedList() {
        return this.selectedList;
    }

    public void setIsAgentMode(String isAgentMode) {
        this.isAgentMode = isAgentMode;
    }

    public String getIsAgentMode() {
        return this.isAgentMode;
    }
}
