/*
 * Struts form bean holding the inputs of a purchase approval action. These are the target order or
 * request, the approval level and id, the requested status change, operation and module, mail
 * notification subject, text and recipients, approver and action mode.
 */
package com.calvodex.servicedesk.purchase.form;

import org.apache.struts.action.ActionForm;

public class PurchaseApprovalForm extends ActionForm {

	/**
	 * The order id, request id and approval id default to -1 instead of null, so unset ids read as
	 * -1.
	 */
	private Long purchaseOrderId = -1L;

	private Long purchaseRequestId = -1L;

	/**
	 * The approval level starts at 1 when no level is supplied.
	 */
	private Long approvalLevel = 1L;

	private Long approvalId = -1L;

	private String changeStatusTo = null;

	private String operation = "";

	private String module = null;

	private String description = null;

	private String subject = null;

	private String mailIds = null;

	private Boolean enableMailNotify = Boolean.FALSE;

	private Long approverId = null;

	/**
	 * Setter and getter names differ here, as they do for the request id and status fields. Under
	 * JavaBean naming the written properties are poID, requestId and changeStatusTo, while the
	 * readable ones are purchaseOrderId, purchaseRequestId and changeStatusName.
	 */
	public void setPoID(Long purchaseOrderId) {
		this.purchaseOrderId = purchaseOrderId;
	}

	public Long getPurchaseOrderId() {
		return purchaseOrderId;
	}

	public void setRequestId(Long purchaseRequestId) {
		this.purchaseRequestId = purchaseRequestId;
	}

	public Long getPurchaseRequestId() {
		return purchaseRequestId;
	}

	public void setChangeStatusTo(String changeStatusTo) {
		this.changeStatusTo = changeStatusTo;
	}

	public String getChangeStatusName() {
		return changeStatusTo;
	}

	public void setApprovalId(Long approvalId) {
		this.approvalId = approvalId;
	}

	public Long getApprovalId() {
		return approvalId;
	}

	public void setApprovalLevel(Long approvalLevel) {
		this.approvalLevel = approvalLevel;
	}

	public Long getApprovalLevel() {
		return approvalLevel;
	}

	public void setOperation(String operation) {
		this.operation = operation;
	}

	public String getOperation() {
		return operation;
	}

	public void setModule(String module) {
		this.module = module;
	}

	public String getModule() {
		return module;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getDescription() {
		return description;
	}

	public void setSubject(String subject) {
		this.subject = subject;
	}

	public String getSubject() {
		return subject;
	}

	/**
	 * The flag is a Boolean wrapper defaulting to FALSE; setting it to null makes
	 * isEnableMailNotify return null.
	 */
	public void setEnableMailNotify(Boolean enableMailNotify) {
		this.enableMailNotify = enableMailNotify;
	}

	public Boolean isEnableMailNotify() {
		return enableMailNotify;
	}

	public void setMailIds(String mailIds) {
		this.mailIds = mailIds;
	}

	public String getMailIds() {
		return mailIds;
	}

	public void setApproverId(Long approverId) {
		this.approverId = approverId;
	}

	public Long getApproverId() {
		return approverId;
	}
	
	/**
	 * The action mode is exposed only through the approvalActionMode accessors, not under its
	 * field name.
	 */
	private String actionMode = null;

	public void setApprovalActionMode(String actionMode){
		this.actionMode = actionMode;
	}

	public String getApprovalActionMode(){
		return this.actionMode;
	}
}
