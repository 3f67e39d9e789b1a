/*
 * Holds the values of a queue definition form: the queue's identity, its technician lists,
 * notification switches and their target technician IDs, the escalation interval, sender and group
 * e-mail settings, and the submitted button values. Each accessor pair stores and returns its
 * value unchanged, and arrays are kept by reference with no copy. setFormValuesNull is the only
 * method that changes more than one field. It clears the technician, notification, escalation and
 * e-mail fields but leaves the queue's identity, name, site, description, CI name, button values,
 * isDeleted and roleDetails as they were.
 */
package com.adventnet.servicedesk.setup.form;

import com.adventnet.servicedesk.cmdb.form.AddCIForm;

public class QueueDefForm extends AddCIForm{

    /**
     * The getCiDescription and setCiDescription overrides below read and write only this field, so
     * callers that go through them see this copy rather than any value AddCIForm keeps.
     */
    String ciDescription = null;
    
    @Override
    public String getCiDescription() {
        return ciDescription;
    }
    @Override
    public void setCiDescription(String ciDescription) {
        this.ciDescription = ciDescription;
    }
    
    /**
     * Exposed through getQueueID and setQueueID, so bean introspection reports the property as
     * queueID rather than queueId.
     */
    String queueId = null;
    /**
     * The setter stores the caller's array itself, so later changes to that array show through
     * getTechnicianList.
     */
    String [] technicianList;
    String [] queueTechnicians;
    /**
     * The notification switches and their technician IDs are kept as raw strings and nothing here
     * parses them; they stay null until set.
     */
    String notifyReqAdd;
    String notifyReqEdit;
    String  notifyAddReqToTechID;
    String notifyEditReqToTechID;
    String notifyUnpickedReq;
    String  notifyUnpickedReqToTechID;
	
    public String getQueueID() {
        return queueId;
    }
    
    public void setQueueID(String queueId)
    {
        this.queueId=queueId;
    }
    
    public void setTechnicianList(String[] technicianList)
    {
	this.technicianList=technicianList;
    }

    public String[] getTechnicianList()
    {
	return(this.technicianList);
    }

    public void setQueueTechnicians(String [] queueTechnicians)
    {
	this.queueTechnicians=queueTechnicians;
    }

    public String [] getQueueTechnicians()
    {
	return(this.queueTechnicians);
    }
    
    public void setNotifyReqAdd(String notifyReqAdd)
    {
	this.notifyReqAdd=notifyReqAdd;
    }
    
    public String getNotifyReqAdd()
    {
	return(this.notifyReqAdd);
    }

    public void setNotifyReqEdit(String notifyReqEdit)
    {
	this.notifyReqEdit=notifyReqEdit;
    }
    
    public String getNotifyReqEdit()
    {
	return(this.notifyReqEdit);
    }

    public void setNotifyAddReqToTechID(String notifyAddReqToTechID)
    {
	this.notifyAddReqToTechID=notifyAddReqToTechID;
    }
    
    public String getNotifyAddReqToTechID()
    {
	return(this.notifyAddReqToTechID);
    }

    public void setNotifyEditReqToTechID(String notifyEditReqToTechID)
    {
	this.notifyEditReqToTechID=notifyEditReqToTechID;
    }
    
    public String getNotifyEditReqToTechID()
    {
	return(this.notifyEditReqToTechID);
    }

    public void setNotifyUnpickedReq(String notifyUnpickedReq)
    {
	this.notifyUnpickedReq=notifyUnpickedReq;
    }
    
    public String getNotifyUnpickedReq()
    {
	return(this.notifyUnpickedReq);
    }

    public void setNotifyUnpickedReqToTechID(String notifyUnpickedReqToTechID)
    {
	this.notifyUnpickedReqToTechID=notifyUnpickedReqToTechID;
    }
    
    public String getNotifyUnpickedReqToTechID()
    {
	return(this.notifyUnpickedReqToTechID);
    }
	
	
    /**
     * Starts as "0", but setFormValuesNull sets it to null and nothing restores it. After a reset,
     * getEscalateAfterDays returns null, not "0". The hour and minute fields start as null.
     */
    String escalateAfterDays = "0";
    String escalateAfterHours;
    String escalateAfterMinutes;
    String notifyUnpickedReqTechList;
	String notifyAddReqTechList;
	String notifyEditReqTechList;
	String groupEMail;
	String senderName;
	String senderEMail;
	String groupEMailId;
	String senderEMailId;
	
    /**
     * Holds whatever value the add control posts; nothing in this class reads it.
     */
    private String addButton;
    private String saveButton;
    String groupId;
    String queueName;
    String ciName;
    String queueSITEID;
    String description;
    
    public void setEscalateAfterDays(String escalateAfterDays)
    {
		this.escalateAfterDays=escalateAfterDays;
    }
    
    public String getEscalateAfterDays()
    {
		return(this.escalateAfterDays);
    }
    
    public void setEscalateAfterHours(String escalateAfterHours)
    {
		this.escalateAfterHours=escalateAfterHours;
    }
    
    public String getEscalateAfterHours()
    {
		return(this.escalateAfterHours);
    }

    public void setEscalateAfterMinutes(String escalateAfterMinutes)
    {
		this.escalateAfterMinutes=escalateAfterMinutes;
    }

    public String getEscalateAfterMinutes()
    {
		return(this.escalateAfterMinutes);
    }
	public void setNotifyUnpickedReqTechList(String notifyUnpickedReqTechList)
    {
	this.notifyUnpickedReqTechList=notifyUnpickedReqTechList;
    }

	public void setNotifyAddReqTechList(String notifyAddReqTechList)
    {
	this.notifyAddReqTechList=notifyAddReqTechList;
    }

	public void setNotifyEditReqTechList(String notifyEditReqTechList)
    {
	this.notifyEditReqTechList=notifyEditReqTechList;
    }

	public String getNotifyUnpickedReqTechList()
    {
	return(this.notifyUnpickedReqTechList);
    }	
	public String getNotifyAddReqTechList()
	{
		return(this.notifyAddReqTechList);
	}
	public String getNotifyEditReqTechList()
	{
		return(this.notifyEditReqTechList);
	}
	public void setGroupEMail(String groupEMail)
	{
		this.groupEMail=groupEMail;
	}
	public String getGroupEMail()
	{
		return(this.groupEMail);
	}
	public void setSenderName(String senderName)
	{
		this.senderName=senderName;
	}
	public String getSenderName()
	{
		return(this.senderName);
	}
	public void setSenderEMail(String senderEMail)
	{
		this.senderEMail=senderEMail;
	}
	public String getSenderEMail()
	{
		return(this.senderEMail);
	}
	public void setGroupEMailId(String groupEMailId)
	{
		this.groupEMailId=groupEMailId;
	}
	public String getGroupEMailId()
	{
		return(this.groupEMailId);
	}
	public void setSenderEMailId(String senderEMailId)
	{
		this.senderEMailId=senderEMailId;
	}
	public String getSenderEMailId()
	{
		return(this.senderEMailId);
	}
    


    public void setAddButton(String addButtonArg)
	{
		addButton = addButtonArg;
	}
    
    public String getAddButton()
    {
		return addButton;
    }
    
    public void setSaveButton(String saveButtonArg)
	{
		saveButton = saveButtonArg;
	}
    
    public String getSaveButton()
    {
		  return saveButton;
    }
    
    public void setGroupId(String groupId )
    {
        this.groupId=groupId;
    }
    
    public String getGroupId()
    {
        return(this.groupId);
    }
    
    public void setQueueName( String queueName )
    {
        this.queueName = queueName;
    }

    /**
     * Like the CI description, the CI name is kept in this class's own field by these overrides.
     */
    @Override
    public String getCiName()
	{
		return ciName;
	}

    @Override
	public void setCiName(String ciName)
	{
    	this.ciName = ciName;
	}
    
    public String getQueueName()
    {
        return (this.queueName);
    }
        
    public void setQueueSITEID( String queueSITEID )
    {
        this.queueSITEID=queueSITEID;
    }
    
    public String getQueueSITEID()
    {
        return(this.queueSITEID);
    }

    public void setDescription( String description )
    {
        this.description=description;
    }
    
    public String getDescription()
    {
        return(this.description);
    }
    
    /**
     * Clears the per-queue settings so the form can be reused. queueId, queueName, groupId,
     * queueSITEID, description, ciName, ciDescription, the button values, isDeleted and
     * roleDetails keep their current values.
     */
    public void setFormValuesNull()
    {
        this.technicianList = null;
        this.queueTechnicians = null;
        this.notifyReqAdd = null;
        this.notifyReqEdit = null;
        this.notifyAddReqToTechID = null;
        this.notifyEditReqToTechID = null;
        this.notifyUnpickedReq = null;
        this.notifyUnpickedReqToTechID = null;
        // Set to null here even though the field's declared default is "0".
        this.escalateAfterDays = null;
        this.escalateAfterMinutes = null;
        this.escalateAfterHours = null;
        this.notifyAddReqTechList = null;
        this.notifyEditReqTechList = null;;
        this.notifyUnpickedReqTechList = null;
        this.groupEMail = null;
        this.senderName = null;
        this.groupEMailId = null;
        this.senderEMailId = null;
        this.senderEMail =null;
    }
    
    /**
     * Kept as a string and null until set; nothing here converts it to a boolean.
     */
    private String isDeleted=null;
    public String getIsDeleted() {
        return isDeleted;
    }

    public void setIsDeleted(String isDeleted) {
        this.isDeleted = isDeleted;
    }
    
    private String roleDetails =null;

    public String getRoleDetails() {
        return roleDetails;
    }

    public void setRoleDetails(String roleDetails) {
        this.roleDetails = roleDetails;
    }

}
