/*
 * A Struts form bean that carries six on/off flags for approval notification settings between the
 * request and the action. Each flag has no initializer, so it starts false and changes only
 * through its setter.
 */
package com.calvodex.servicedesk.approval.form;

import org.apache.struts.action.ActionForm;

public class ApprovalNotficationForm extends ActionForm {
	
	private boolean onBackupApproverConfig;
	
	private boolean onSentToBackupApprover;
	
	private boolean onBackupApproverAction;
	
	private boolean onApproveIfRequesterIsAppr;
	
	private boolean onApproveIfAlreadyApproved;
	
	/**
	 * The getter is named getIsUpdate rather than isUpdate, so JavaBeans introspection, which
	 * Struts uses to fill the form, exposes the property as "isUpdate". A request parameter or JSP
	 * reference must use that exact name.
	 */
	private boolean isUpdate;
	
	public boolean getOnBackupApproverConfig()
	{
		return onBackupApproverConfig;
	}
	
	public void setOnBackupApproverConfig(boolean onBackupApproverConfig)
	{
		this.onBackupApproverConfig=onBackupApproverConfig;
	}
	
	public boolean getOnSentToBackupApprover()
	{
		return onSentToBackupApprover;
	}
	
	public void setOnSentToBackupApprover(boolean onSentToBackupApprover)
	{
		this.onSentToBackupApprover=onSentToBackupApprover;
	}
	
	public boolean getOnBackupApproverAction()
	{
		return onBackupApproverAction;
	}
	
	public void setOnBackupApproverAction(boolean onBackupApproverAction)
	{
		this.onBackupApproverAction=onBackupApproverAction;
	}
	
	public boolean getOnApproveIfRequesterIsAppr()
	{
		return onApproveIfRequesterIsAppr;
	}
	
	public void setOnApproveIfRequesterIsAppr(boolean onApproveIfRequesterIsAppr)
	{
		this.onApproveIfRequesterIsAppr=onApproveIfRequesterIsAppr;
	}
	
	public boolean getOnApproveIfAlreadyApproved()
	{
		return onApproveIfAlreadyApproved;
	}
	
	public void setOnApproveIfAlreadyApproved(boolean onApproveIfAlreadyApproved)
	{
		this.onApproveIfAlreadyApproved=onApproveIfAlreadyApproved;
	}
	
	public boolean getIsUpdate()
	{
		return isUpdate;
	}
	
	public void setIsUpdate(boolean isUpdate)
	{
		this.isUpdate=isUpdate;
	}

}
