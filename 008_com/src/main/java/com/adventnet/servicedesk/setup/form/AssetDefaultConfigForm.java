/*
 * Collects default asset and purchase settings for a Struts page: notification switches, approval
 * options, terms, cost center, remarks, an approver list and several numbered properties. Each
 * value is reached through a getter and setter pair whose name is the property the framework binds
 * request parameters to, so renaming a method changes which parameter fills it. Notification
 * switches come in two shapes: strings that start null and Boolean wrappers that start FALSE.
 * Readers must test each shape differently. No field is tied to another here.
 */
package com.adventnet.servicedesk.setup.form;

import org.apache.struts.action.ActionForm;

public class AssetDefaultConfigForm extends ActionForm
{
	/**
	 * A fixed serialization version; changing it makes instances serialized under the old value
	 * fail to deserialize with InvalidClassException.
	 */
	private static final long serialVersionUID = 1L;
	/**
	 * Bound as property6 to property9; renaming any of their getters or setters changes the
	 * request parameter each one binds to.
	 */
	private String property6 = null;
	private String property7 = null;
	private String property8 = null;
	private String property9 = null;
	/**
	 * String-valued switches start null, so a field absent from the request reads as null rather
	 * than as an empty string, and a reader has to check for null before comparing values.
	 */
	private String notifyPOOverdue = null;
	private String pendingPRApproval = null;
	/**
	 * Exposed as the bean property approvedPR through setApprovedPR and getApprovedPR, not under
	 * this field's own name, so a page must use approvedPR to reach it.
	 */
	private String isApprovedPRNotificationEnabled = null;
	private String rejectedPR = null;
	private String closedPR = null;
	private String cancelPR = null;
	private String itemReceivedPR = null;
	private String itemPartiallyReceivedPR = null;
	private String overduePR = null;

	private String notifyAuditChanges = null;
	private String notifyProhibitedSoftware = null;
  private String notifySWUnderCompliance = null;
  /**
   * These Boolean wrappers start FALSE to give a non-null default, but the setters accept null, so
   * a getter can still return null and unboxing it in a condition would throw
   * NullPointerException.
   */
  private Boolean notifyProhibitedSWToUsers = Boolean.FALSE;
	private String notifyLeaseExpiry = null;
	private String notifyAssetWarrantyExpiry = null;
	private String notifyAssetExpiry = null;
    
    private Boolean notifyContractExpiryToTechnician = Boolean.FALSE;

	private Boolean notifyPOCanceled = Boolean.FALSE;
	private Boolean notifyPOApproved = Boolean.FALSE;
	private Boolean notifyPORejected = Boolean.FALSE;
	private Boolean notifyPOPendingApproval = Boolean.FALSE;
	private Boolean notifyPORejectedForSrt = Boolean.FALSE;
	private Boolean notifyPOReceivedForSrt = Boolean.FALSE;
	private Boolean notifyPartiallyReceivedSrt = Boolean.FALSE;
	private Boolean notifyPOCanceledForSrt = Boolean.FALSE;

	private String defModule = null;
	private String terms;
	private String signingAuthority;
	private String submit = null;
	private String costcenter = null;
	private String remarks = null;
	/**
	 * Filled from a multi-valued parameter; it stays null when no approver is sent.
	 */
	private String[] approvers=null;
	private String pocustomID = null;

	/**
	 * Approval options are kept as unparsed strings starting null; nothing in this form turns them
	 * into booleans.
	 */
	private String isMultiApproval = null;
    private String canOwnerApprove = null;

    /**
     * Initialised from the primitive false, which autoboxes to Boolean.FALSE, so these loan and
     * owner switches behave like the other Boolean wrappers.
     */
    private Boolean notifyNewLoan=false;
    private Boolean notifyReturnLoan=false;
    private Boolean notifyExtendLoan=false;
    private Boolean notifyAssignOwner=false;
    private Boolean notifyDeAssignOwner=false;

	public void setCostcenter(String costcenter) 
	{
		this.costcenter = costcenter;
	}
	public String getCostcenter() 
	{
		return costcenter;
	}
	
	/**
	 * Stores the array as given, so edits the caller makes to that same array change what
	 * getApprovers returns.
	 */
	public void setApprovers(String[] approvers)
	{
		this.approvers = approvers;
	}
	public String[] getApprovers()
	{
		return approvers;
	}
	
	public void setRemarks(String remarks) 
	{
		this.remarks = remarks;
	}
	public String getRemarks() 
	{
		return remarks;
	}
	
	public void setPocustomID(String pocustomID)
	{
		this.pocustomID=pocustomID;
	}
	
	public String getPocustomID()
	{
		return pocustomID;
	}

	public void setProperty6(String value)
	{
		property6 = value;
	}
	
	public String getProperty6()
	{
		return property6;
	}

	public void setProperty7(String value)
	{
		property7 = value;
	}
	
	public String getProperty7()
	{
		return property7;
	}

	public void setProperty8(String value)
	{
		property8 = value;
	}

	public String getProperty8()
	{
		return property8;
	}

	public void setProperty9(String value)
	{
		property9 = value;
	}

	public String getProperty9()
	{
		return property9;
	}

	/**
	 * Accepts any text, including an empty string, which a reader sees as a value and not as null.
	 */
	public void setRejectedPR(String value){
		rejectedPR = value;
	}

	public String getRejectedPR(){
		return rejectedPR;
	}

	public void setCancelPR(String value){
		cancelPR = value;
	}

	public String getCancelPR(){
		return cancelPR;
	}

	public void setOverduePR(String value){
		overduePR = value;
	}

	public String getOverduePR(){
		return overduePR;
	}

	public void setItemReceivedPR(String value){
		itemReceivedPR = value;
	}

	public String getItemReceivedPR(){
		return itemReceivedPR;
	}
	
	public void setItemPartiallyReceivedPR(String value){
		itemPartiallyReceivedPR = value;
	}

	public String getItemPartiallyReceivedPR(){
		return itemPartiallyReceivedPR;
	}

	public void setClosedPR(String value){
		closedPR = value;
	}

	public String getClosedPR(){
		return closedPR;
	}

	public void setApprovedPR(String approvedPR) {
		this.isApprovedPRNotificationEnabled =approvedPR;
	}

	public String getApprovedPR() {
		return isApprovedPRNotificationEnabled;
	}

	public void setPendingPRApproval(String value){
		pendingPRApproval = value;
	}

	public String getPendingPRApproval(){
		return pendingPRApproval;
	}

	public void setNotifyPOOverdue(String value){
		notifyPOOverdue = value;
	}

	public String getNotifyPOOverdue(){
		return notifyPOOverdue;
	}
	
	/**
	 * Starts null and stays null unless a submit parameter is bound, which lets a reader tell a
	 * plain page load from a submission.
	 */
	public void setSubmit(String value)
	{
		submit = value;
	}

	public String getSubmit()
	{
		return submit;
	}

	public void setDefModule(String defModuleArg)
	{
		defModule = defModuleArg;
	}

	public String getDefModule()
	{
		return defModule;
	}

	public void setTerms(String terms) {
		this.terms = terms;
	}

	public String getTerms() {
		return terms;
	}

	public void setSigningAuthority(String signingAuthority) {
		this.signingAuthority = signingAuthority;
	}
	
	public String getSigningAuthority() {
		return signingAuthority;
	}
	
	public void setNotifyAuditChanges(String notifyAuditChangesArg) {
		this.notifyAuditChanges = notifyAuditChangesArg;
	}

	public String getNotifyAuditChanges() {
		return notifyAuditChanges;
	}

	public void setNotifyProhibitedSoftware(String notifyProhibitedSoftwareArg) {
		this.notifyProhibitedSoftware = notifyProhibitedSoftwareArg;
	}

	public String getNotifyProhibitedSoftware() {
		return notifyProhibitedSoftware;
	}
	
	public void setNotifySWUnderCompliance(String nnotifySWUnderComplianceArg) {
		this.notifySWUnderCompliance = nnotifySWUnderComplianceArg;
	}

	public String getNotifySWUnderCompliance() {
		return notifySWUnderCompliance;
	}
	
	public void setNotifyProhibitedSWToUsers(Boolean notifyProhibitedSWToUsers) {
    this.notifyProhibitedSWToUsers = notifyProhibitedSWToUsers;
  }

  public Boolean getNotifyProhibitedSWToUsers() {
    return notifyProhibitedSWToUsers;
  }
    
	public void setNotifyLeaseExpiry(String notifyLeaseExpiryArg) {
		this.notifyLeaseExpiry = notifyLeaseExpiryArg;
	}

	public String getNotifyLeaseExpiry() {
		return notifyLeaseExpiry;
	}

	public void setNotifyAssetWarrantyExpiry(String notifyAssetWarrantyExpiry) {
		this.notifyAssetWarrantyExpiry = notifyAssetWarrantyExpiry;
	}

	public String getNotifyAssetWarrantyExpiry() {
		return notifyAssetWarrantyExpiry;
	}
	
	public void setNotifyAssetExpiry(String notifyAssetExpiry) {
		this.notifyAssetExpiry = notifyAssetExpiry;
	}

	public String getNotifyAssetExpiry() {
		return notifyAssetExpiry;
	}
    
    
    /**
     * This technician switch is a Boolean, unlike the string expiry switches above, so it needs a
     * different check: Boolean.TRUE.equals works here, while the strings need a null test.
     */
    public void setNotifyContractExpiryToTechnician(Boolean notifyContractExpiryToTechnician) {
        this.notifyContractExpiryToTechnician = notifyContractExpiryToTechnician;
    }

    public Boolean getNotifyContractExpiryToTechnician() {
        return this.notifyContractExpiryToTechnician;
    }
	
	
	/**
	 * These switches match the PO switches below in type and default: each starts FALSE and can be
	 * set to null.
	 */
	public void setNotifyPORejectedForSrt(Boolean notifyPORejectedForSrt){
		this.notifyPORejectedForSrt = notifyPORejectedForSrt;		
	}
	
	public Boolean getNotifyPORejectedForSrt(){
		return this.notifyPORejectedForSrt;
	}
	
	public void setNotifyPOCanceledForSrt(Boolean notifyPOCanceledForSrt){
		this.notifyPOCanceledForSrt = notifyPOCanceledForSrt;
	}

	public Boolean getNotifyPOCanceledForSrt(){
		return this.notifyPOCanceledForSrt;
	}
	
	public void setNotifyPOReceivedForSrt(Boolean notifyPOReceivedForSrt){
		this.notifyPOReceivedForSrt = notifyPOReceivedForSrt;
	}

	public Boolean getNotifyPOReceivedForSrt(){
		return this.notifyPOReceivedForSrt;
	}

	public void setNotifyPartiallyReceivedSrt(Boolean notifyPartiallyReceivedSrt){
		this.notifyPartiallyReceivedSrt = notifyPartiallyReceivedSrt;
	}

	public Boolean getNotifyPartiallyReceivedSrt(){
		return this.notifyPartiallyReceivedSrt;
	}

	public void setNotifyPOCanceled(Boolean notifyPOCanceled){
		this.notifyPOCanceled = notifyPOCanceled;
	}

	public Boolean getNotifyPOCanceled(){
		return this.notifyPOCanceled;
	}

	public void setNotifyPOApproved(Boolean notifyPOApproved){
		this.notifyPOApproved = notifyPOApproved;
	}

	public Boolean getNotifyPOApproved(){
		return this.notifyPOApproved;
	}

	public void setNotifyPORejected(Boolean notifyPORejected){
		this.notifyPORejected = notifyPORejected;
	}

	public Boolean getNotifyPORejected(){
		return this.notifyPORejected;
	}

	public void setNotifyPOPendingApproval(Boolean notifyPOPendingApproval){
		this.notifyPOPendingApproval = notifyPOPendingApproval;
	}

	public Boolean getNotifyPOPendingApproval(){
		return this.notifyPOPendingApproval;
	}

    public String getCanOwnerApprove() {
        return canOwnerApprove;
    }

    public void setCanOwnerApprove(String canOwnerApprove) {
        this.canOwnerApprove = canOwnerApprove;
    }

	/**
	 * Because the methods keep the is inside get and set, the bound property is isMultiApproval,
	 * not multiApproval.
	 */
	public void setIsMultiApproval(String isMultiApproval) {
		this.isMultiApproval = isMultiApproval;
	}

	public String getIsMultiApproval() {
		return this.isMultiApproval;
	}

    public Boolean getNotifyNewLoan() {
        return notifyNewLoan;
    }

    public void setNotifyNewLoan(Boolean notifyNewLoan) {
        this.notifyNewLoan = notifyNewLoan;
    }

    public Boolean getNotifyReturnLoan() {
        return notifyReturnLoan;
    }

    public void setNotifyReturnLoan(Boolean notifyReturnLoan) {
        this.notifyReturnLoan = notifyReturnLoan;
    }

    public Boolean getNotifyExtendLoan() {
        return notifyExtendLoan;
    }

    public void setNotifyExtendLoan(Boolean notifyExtendLoan) {
        this.notifyExtendLoan = notifyExtendLoan;
    }

    public Boolean getNotifyAssignOwner() {
        return notifyAssignOwner;
    }

    public void setNotifyAssignOwner(Boolean notifyAssignOwner) {
        this.notifyAssignOwner = notifyAssignOwner;
    }

    public Boolean getNotifyDeAssignOwner() {
        return notifyDeAssignOwner;
    }

    public void setNotifyDeAssignOwner(Boolean notifyDeAssignOwner) {
        this.notifyDeAssignOwner = notifyDeAssignOwner;
    }
}
