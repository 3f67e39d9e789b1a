/*
 * Carries the department choice and the resources to assign from a request to the action that
 * handles it. All six properties are Strings with matching getters and setters and no logic
 * between them. departmentName and newDepartmentName are separate fields that can both be set in
 * one request, and this class prefers neither of them. Neither field is checked for being blank,
 * and any field absent from the request stays null.
 */
package com.adventnet.servicedesk.asset.form;

import org.apache.struts.action.ActionForm;

/**
 * Struts form of the assignment of resources to a department, an existing or a new one.
 * Struts fills it through the setters by request parameter name; every field starts null.
 */
public class AssignToDepartmentForm extends ActionForm {

    private String departmentType = null;
    private String departmentName = null;
    private String assignToDepartment = null;
    private String newDepartmentName = null;
    private String departmentDescription = null;
    /**
     * resourceIds is a single String, not an array, so if the parameter is repeated Struts binds
     * only its first value. Splitting any list held inside that value is left to the caller.
     */
    private String resourceIds = null;

    public void setDepartmentType(String departmentType) {
        this.departmentType = departmentType;
    }

    public String getDepartmentType() {
        return this.departmentType;
    }

    public void setDepartmentName(String departmentName) {
        this.departmentName = departmentName;
    }

    public String getDepartmentName() {
        return this.departmentName;
    }

    public void setAssignToDepartment(String assignToDepartment) {
        this.assignToDepartment = assignToDepartment;
    }

    public String getAssignToDepartment() {
        return this.assignToDepartment;
    }

    public void setNewDepartmentName(String newDepartmentName) {
        this.newDepartmentName = newDepartmentName;
    }

    public String getNewDepartmentName() {
        return this.newDepartmentName;
    }

    public void setDepartmentDescription(String departmentDescription) {
        this.departmentDescription = departmentDescription;
    }

    public String getDepartmentDescription() {
        return this.departmentDescription;
    }

    public void setResourceIds(String resourceIds) {
        this.resourceIds = resourceIds;
    }

    public String getResourceIds() {
        return this.resourceIds;
    }
}
