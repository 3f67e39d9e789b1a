/*
 * A form bean for a department record that extends AddCIForm. It adds string properties for name,
 * id, head (as both an id and a name), description, location, site name, a previous site id, two
 * button values, a move-assets flag, a deleted flag and role details. Each property is a private
 * field with a plain getter and setter, and nothing here relates one field to another.
 */
package com.adventnet.servicedesk.setup.form;

import com.adventnet.servicedesk.cmdb.form.AddCIForm;

public class DepartmentDefForm extends AddCIForm {

	private String departmentName;
	
	private String deptId;
	
	/**
	 * The head is held twice, as departmentHeadID and departmentHead. Each setter updates only its
	 * own field, so keeping the two consistent is up to the caller.
	 */
	private String departmentHeadID;
	
	private String departmentHead;
	
	private String description;
	
	private String location;

	private String siteName;

	private String previousSiteId;
	
	private String addButton;
	
	private String saveButton;

	public String getDepartmentName() {
		return departmentName;
	}

	public void setDepartmentName(String departmentName) {
		this.departmentName = departmentName;
	}
	
	public String getDeptId() {
		return deptId;
	}

	public void setDeptId(String deptId) {
		this.deptId = deptId;
	}

	public String getDepartmentHeadID() {
		return departmentHeadID;
	}

	public void setDepartmentHeadID(String departmentHeadID) {
		this.departmentHeadID = departmentHeadID;
	}

	public String getDepartmentHead() {
		return departmentHead;
	}

	public void setDepartmentHead(String departmentHead) {
		this.departmentHead = departmentHead;
	}
	
	public String getDescription() {
		return description;
	}
	public void setDescription(String description) {
		this.description = description;
	}
	
	public String getLocation() {
		return location;
	}
	public void setLocation(String location) {
		this.location = location;
	}
	
	public void setSiteName(String siteName) {
		this.siteName = siteName;
	}

	public String getSiteName() {
		return siteName;
	}
	public String getPreviousSiteId() {
		return previousSiteId;
	}
	public void setPreviousSiteId(String previousSiteId) {
		this.previousSiteId = previousSiteId;
	}

	public void setAddButton(String addButtonArg) {
		this.addButton = addButtonArg;
	}
	
	public String getAddButton() {
		return this.addButton;
	}
	
	public void setSaveButton(String saveButtonArg) {
		this.saveButton = saveButtonArg;
	}
	
	public String getSaveButton() {
		return this.saveButton;
	}

	/**
	 * Here moveAssetsAlso is a String that starts as null, whereas ConfirmImportForm and
	 * ImportADUserForm declare it as a Boolean that starts as false.
	 */
	private String moveAssetsAlso;
	
	public void setMoveAssetsAlso(String moveAssetsAlso)
	{
		this.moveAssetsAlso=moveAssetsAlso;
	}
	public String getMoveAssetsAlso()
	{	
		return this.moveAssetsAlso;
	}

        /**
         * isDeleted is text too; no conversion to a boolean happens in its accessors.
         */
        private String isDeleted = null;

        public String getIsDeleted(){
                return this.isDeleted;
        }

        public void setIsDeleted(String isDeletedArg){
                this.isDeleted = isDeletedArg;
        }
	
	private String roleDetails = null;

    public String getRoleDetails() {
        return roleDetails;
    }

    public void setRoleDetails(String roleDetails) {
        this.roleDetails = roleDetails;
    }
}
