/*
 * A Struts ActionForm for the contract list view. It holds the selected contract ID, the status
 * and category filters, the add, edit and delete action values, the view name and the checked
 * rows. Each property is a plain stored field with no checks.
 */
package com.adventnet.servicedesk.contract.form;

import org.apache.struts.action.ActionForm;

/**
 * Final, so properties must be added here rather than in a subclass.
 */
public final class ContractViewForm extends ActionForm
{
	private String contractID = null;
	public String getContractID ()
	{
		return (this.contractID);
	}
	
	public void setContractID (String contractID)
	{
		this.contractID = contractID;
	}
	
	private String status = null;
	public String getStatus ()
	{
		return (status);
	}
	public void setStatus (String status)
	{
		this.status = status;
	}
	private String categoryID = null;
	public String getCategoryID ()
	{
		return (categoryID);
	}
	public void setCategoryID (String categoryID)
	{
		this.categoryID = categoryID;
	}
	private String newContract = null;
	public String getNewContract ()
	{
		return (newContract);
	}
	public void setNewContract (String newContract)
	{
		this.newContract = newContract;
	}
	private String editContract = null;
	public String getEditContract ()
	{
		return (editContract);
	}
	public void setEditContract (String editContract)
	{
		this.editContract = editContract;
	}
	private String deleteContract = null;
	public String getDeleteContract ()
	{
		return (deleteContract);
	}
	public void setDeleteContract (String deleteContract)
	{
		this.deleteContract = deleteContract;
	}
	private String viewName = null;
	public String getViewName ()
	{
		return (viewName);
	}
	public void setViewName (String viewName)
	{
		this.viewName = viewName;
	}
	
	/**
	 * Exposed to bean introspection as "checkbox", through its accessor names, not as "check". The
	 * array is kept by reference.
	 */
	private String check[] = null;
	
	public void setCheckbox (String chk[])
	{
		check = chk;
	}
	
	public String[] getCheckbox ()
	{
		return (check);
	}
}
