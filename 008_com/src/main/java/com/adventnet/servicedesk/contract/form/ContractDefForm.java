/*
 * A form bean that carries every field of the contract definition screen as a plain property. It
 * also carries whatever the UDFForm superclass adds. Each property is a private field with a
 * getter and a setter that store and return the value with no parsing, trimming or validation.
 * Most fields start as null. beforeMonths, totalPrice and tpDecimal start as the string "00", so
 * reading them before any setter call gives "00" rather than null. The three array properties keep
 * the exact array reference they are given, so a caller that changes the array afterwards changes
 * what the form returns.
 */
package com.adventnet.servicedesk.contract.form;

import com.adventnet.servicedesk.UDFForm;

/**
 * Declared final, so no screen-specific subclass can extend it. New fields have to be added here
 * directly.
 */
public final class ContractDefForm extends UDFForm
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
	
	/**
	 * Held apart from contractID. Nothing in this class keeps the two values related.
	 */
	private String custContractID = null;
	
	public String getCustContractID ()
	{
		return (this.custContractID);
	}
	
	public void setCustContractID (String custContractID)
	{
		this.custContractID = custContractID;
	}

	private String contractName = null;
	
	public String getContractName ()
	{
		return ( this.contractName );
	}
	
	public void setContractName (String contractName)
	{
		this.contractName = contractName;
	}
	
	private String contractMode = null;
	
	public String getContractMode ()
	{
		return ( this.contractMode );
	}
	
	public void setContractMode (String contractMode)
	{
		this.contractMode = contractMode;
	}
	
	private String currentDate = null;
	
	public String getCurrentDate ()
	{
		return ( this.currentDate );
	}
	
	public void setCurrentDate (String currentDate)
	{
		this.currentDate = currentDate;
	}

	/**
	 * fromDate and toDate are raw strings. Nothing here parses them or checks that fromDate comes
	 * before toDate.
	 */
	private String fromDate = null;
	
	public String getFromDate ()
	{
		return ( this.fromDate );
	}
	
	public void setFromDate (String fromDate)
	{
		this.fromDate = fromDate;
	}
	

	private String toDate = null;
	
	public String getToDate ()
	{
		return ( this.toDate );
	}
	
	public void setToDate (String toDate)
	{
		this.toDate = toDate;
	}
	
	private String purchaseOrderID = null;
	
	public String getPurchaseOrderID ()
	{
		return ( this.purchaseOrderID );
	}
	
	public void setPurchaseOrderID (String purchaseOrderID)
	{
		this.purchaseOrderID = purchaseOrderID;
	}
	
	private String purchaseLotID = null;
	
	public String getPurchaseLotID ()
	{
		return ( this.purchaseLotID );
	}
	
	public void setPurchaseLotID (String purchaseLotID)
	{
		this.purchaseLotID = purchaseLotID;
	}
	
	/**
	 * assetID holds a single value and assetList holds one string, each with its own accessors.
	 * Nothing here keeps them consistent.
	 */
	private String assetID = null;
	
	public String getAssetID ()
	{
		return ( assetID );
	}
	
	public void setAssetID (String assetID)
	{
		this.assetID = assetID;
	}
	
	private String assetList = null;
	
	public String getAssetList ()
	{
		return ( assetList );
	}
	
	public void setAssetList (String assetList)
	{
		this.assetList = assetList;
	}
	
	/**
	 * Defaults to "00" rather than null, so code that reads it before any setter call gets a
	 * non-null string.
	 */
	private String beforeMonths = "00";
	
	public String getBeforeMonths ()
	{
		return ( beforeMonths );
	}
	
	public void setBeforeMonths (String beforeMonths)
	{
		this.beforeMonths = beforeMonths;
	}
	
	private String notifyMailIds = null;
	
	public String getNotifyMailIds ()
	{
		return ( this.notifyMailIds );
	}
	
	public void setNotifyMailIds (String notifyMailIds)
	{
		this.notifyMailIds = notifyMailIds;
	}
	
	private String selectedAsset = null;
	
	public String getSelectedAsset ()
	{
		return ( selectedAsset );
	}
	
	public void setSelectedAsset (String selectedAsset)
	{
		this.selectedAsset = selectedAsset;
	}
	
	private String selected = null;
	
	public String getSelected ()
	{
		return ( selected );
	}
	
	public void setSelected (String selected)
	{
		this.selected = selected;
	}
	/**
	 * The setter assigns the array reference directly, so the form and the caller share one array.
	 * Passing null clears the property.
	 */
	private String userList [] = null;
	
	public String[] getUserList ()
	{
		return userList;
	}
	
	public void setUserList (String userList[])
	{
		this.userList = userList;
	}
	
	/**
	 * Stored by reference like userList. It is separate from the single-string notifyMailIds and
	 * notifyUsers properties, and nothing here syncs them.
	 */
	private String notifyList [] = null;
	
	public String[] getNotifyList ()
	{
		return notifyList;
	}
	
	public void setNotifyList (String[] notifyList)
	{
		this.notifyList = notifyList;
	}
	
	private String comments = null;
	
	public String getComments ()
	{
		return ( comments );
	}
	
	public void setComments (String comments)
	{
		this.comments = comments;
	}
	
	private String status = null;
	
	public String getStatus ()
	{
		return ( status );
	}
	
	public void setStatus (String status)
	{
		this.status = status;
	}
	
	private String component = null;
	
	public String getComponent ()
	{
		return ( component );
	}
	
	public void setComponent (String component)
	{
		this.component = component;
	}
	
	/**
	 * Like tpDecimal, it starts as "00". The two are stored separately and nothing in this class
	 * combines them into one amount.
	 */
	private String totalPrice = "00";
	
	public String getTotalPrice ()
	{
		return ( totalPrice );
	}
	
	public void setTotalPrice (String totalPrice)
	{
		this.totalPrice = totalPrice;
	}
	
	private String tpDecimal = "00";
	
	public String getTpDecimal ()
	{
		return ( tpDecimal );
	}
	
	public void setTpDecimal (String tpDecimal)
	{
		this.tpDecimal = tpDecimal;
	}
	
	/**
	 * A checkbox value kept as a string. It is null when never set, and no boolean conversion
	 * happens here.
	 */
	private String checkboxNotify = null;
	
	public String getCheckboxNotify ()
	{
		return ( checkboxNotify );
	}
	
	public void setCheckboxNotify (String checkboxNotify)
	{
		this.checkboxNotify = checkboxNotify;
	}
	
	private String renewCheckbox = null;
	
	public String getRenewCheckbox ()
	{
		return ( renewCheckbox );
	}
	
	public void setRenewCheckbox (String renewCheckbox)
	{
		this.renewCheckbox = renewCheckbox;
	}
	
	private String location = null;
	
	public String getLocation ()
	{
		return ( location );
	}
	
	public void setLocation (String location)
	{
		this.location = location;
	}
	
	private String createdTime = null;
	
	public String getCreatedTime ()
	{
		return ( createdTime );
	}
	
	public void setCreatedTime (String createdTime)
	{
		this.createdTime = createdTime;
	}
	
	private String supportDetails = null;
	
	public String getSupportDetails ()
	{
		return ( supportDetails );
	}
	
	public void setSupportDetails (String supportDetails)
	{
		this.supportDetails = supportDetails;
	}
	
	private String vendorID = null;
	
	public String getVendorID ()
	{
		return ( vendorID );
	}
	
	public void setVendorID (String vendorID)
	{
		this.vendorID= vendorID;
	}
	
	private String parentID = null;
	
	public String getParentID ()
	{
		return ( parentID );
	}
	
	public void setParentID (String parentID)
	{
		this.parentID = parentID;
	}
	
	private String categoryID = null;
	
	public String getCategoryID ()
	{
		return ( categoryID );
	}
	
	public void setCategoryID (String categoryID)
	{
		this.categoryID = categoryID;
	}
	
	private String refContractID = null;
	
	public String getRefContractID ()
	{
		return ( refContractID );
	}
	
	public void setRefContractID (String refContractID)
	{
		this.refContractID =refContractID;
	}
	
	/**
	 * updateContract, editContract and addContract are independent fields. Nothing here prevents
	 * more than one of them being set at once.
	 */
	private String updateContract = null;
	
	public String getUpdateContract ()
	{
		return ( updateContract );
	}
	
	public void setUpdateContract (String updateContract)
	{
		this.updateContract = updateContract;
	}
	
	private String editContract = null;
	
	public String getEditContract ()
	{
		return ( editContract );
	}
	
	public void setEditContract (String editContract)
	{
		this.editContract = editContract;
	}
	
	private String addContract = null;
	
	public String getAddContract ()
	{
		return ( addContract );
	}
	
	public void setAddContract (String addContract)
	{
		this.addContract = addContract;
	}
	
	private String notifyUsers = null;
	
	public String getNotifyUsers ()
	{
		return ( notifyUsers );
	}
	
	public void setNotifyUsers (String notifyUsers)
	{
		this.notifyUsers = notifyUsers;
	}
	
	/**
	 * The field is named check, but its accessors are getCheckbox and setCheckbox. Bean
	 * introspection therefore exposes it as the property "checkbox", and renaming the methods
	 * would change that property name.
	 */
	private String check[] = null;
	
	/**
	 * Stores the caller's array without copying, so later edits to chk show through getCheckbox.
	 */
	public void setCheckbox (String chk[])
	{
		check = chk;
	}
	
	public String[] getCheckbox ()
	{
		return (check);
	}
}
