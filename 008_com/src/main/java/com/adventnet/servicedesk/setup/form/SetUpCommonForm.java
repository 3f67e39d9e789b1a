/*
 * Struts form base that adds common setup fields to the wizard fields of SetUpWizardForm: name,
 * description, item id, category, resource type, asset, role details, a deleted flag and several
 * button values. RoleDefForm builds on it. Every field is a plain String stored and returned as
 * given. setFormValuesNull is the only method that acts on more than one field.
 */
package com.adventnet.servicedesk.setup.form;

public class SetUpCommonForm extends SetUpWizardForm
{
	private String name;
	private String description;
	private String itemID;
	private String divToShow;
	/**
	 * Each button property holds the submitted value of a parameter with its name. If the page
	 * uses submit buttons with these names, only the one pressed is sent, so on a fresh form the
	 * others stay null.
	 */
	private String updateButton;
	private String updateAndAddNew;
	private String addButton;
  	private String addAndAddNew;
  	private String cancel;
  	private String category;
    private String resourceType;
    private String roleDetails;
    private String isDeleted;
    private String asset;
    
    public String getName()
    {
    	return name;
    }
    
    public String getDescription()
    {
    	return description;
    }
    
    public String getItemID()
    {
    	return itemID;
    }
    
    public String getDivToShow()
	{
		return divToShow;
	}
	
	public String getAddButton()
	{
		return addButton;
	}
	
	public String getAddAndAddNew()
	{
		return addAndAddNew;
	}
	
	public String getUpdateButton()
	{
		return updateButton;
	}
	
	public String getUpdateAndAddNew()
	{
		return updateAndAddNew;
	}
	
	public String getCancel()
	{
		return cancel;
	}
    
    public void setName(String nameArg)
    {
    	name = nameArg;
    }
    
    public void setDescription(String descriptionArg)
    {
    	description = descriptionArg;
    }
    
    public void setItemID(String itemID)
    {
    	this.itemID = itemID;
    }
    
    public void setDivToShow(String divToShow)
	{
		this.divToShow = divToShow;
	}
	
	public void setAddButton(String addButton)
	{
		this.addButton = addButton;
	}
	
	public void setAddAndAddNew(String addAndAddNew)
	{
		this.addAndAddNew = addAndAddNew;
	}
	
	public void setUpdateButton(String updateButton)
	{
		this.updateButton = updateButton;
	}
	
	public void setUpdateAndAddNew(String updateAndAddNew)
	{
		this.updateAndAddNew = updateAndAddNew;
	}
	
	public void setCancel(String cancel)
	{
		this.cancel = cancel;
	}
	
	public void setCategory(String category)
  	{
      this.category = category;
    }
    
    public String getCategory()
    {
        return category;
    }
    public void setResourceType(String resourceType) 
    {
        this.resourceType = resourceType;
    }
    public String getResourceType()
    {
        return this.resourceType;
    }
    public void setAsset(String asset) {
		this.asset = asset;
	}
    public String getAsset() {
		return this.asset;
	}
  	
  	/**
  	 * Clears ten fields, the button values among them, so a form bean kept across requests does
  	 * not carry them into the next one; Struts only calls setters for parameters that are present.
  	 * resourceType, roleDetails, isDeleted, asset and the inherited wizard fields keep their
  	 * values.
  	 */
  	public void setFormValuesNull()
	{
    	name = null;
	    description = null;
	    itemID = null;
	    divToShow = null;
	    updateButton = null;
	    updateAndAddNew = null;
	    addButton = null;
	    addAndAddNew = null;
	    cancel = null;
	    category = null;
	}
  	public String getIsDeleted()
  	{
  		return isDeleted;
  	}
  	
  	public void setIsDeleted(String isDeleted)
	{
	  	this.isDeleted = isDeleted;
	}
  	
  	public String getRoleDetails()
    {
    	return roleDetails;
    }
		
	public void setRoleDetails(String roleDetails)
	{
		this.roleDetails = roleDetails;
	}
}
