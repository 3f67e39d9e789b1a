/*
 * Holds the values of a settings page as a form bean. Each setting is a private field reached
 * through a public getter and setter, and the setting groups share no state. Most settings are
 * text, some are primitive booleans or Integer, two are uploads held as Struts FormFile objects,
 * and one is a String array. A few fields start with a text default such as "false" or "DueBy",
 * and two setters skip null so those defaults survive. No method depends on another or on call
 * order; anything else comes from LanguageForm.
 */
package com.adventnet.servicedesk.setup.form;

import com.adventnet.servicedesk.form.LanguageForm;

import org.apache.struts.upload.FormFile;

/**
 * Bean property names come from the accessor names, not the fields. So logcheck is exposed as
 * logCheck, reopenAge as reOpenAge, isApprovalLoginEnabled as approvalRequiresLogin, and
 * allowTechToCreateRT as allowTechCreateReplyTemplate. Pages or code that bind by property name
 * must use those accessor-derived names.
 */
public class SettingsForm extends LanguageForm 
{

    
    private String dnsName;
    private String attachmentPath;
    /**
     * Held as text rather than a number, so whoever reads the size must parse it; nothing here
     * checks its format or range.
     */
    private String attachmentSize;
    private String showFreeAnswers;
    /**
     * Four independent text values with no default; each stays null until its own setter runs, and
     * nothing here ties them to the two uploads below.
     */
    private String logcheck, headcheck, logSubmit, headSubmit;
    /**
     * Only the FormFile references are kept; reading, storing or discarding the uploaded content
     * is left to callers of getLogBrowse and getHeadBrowse, which return null until a file is set.
     */
    private FormFile logbrowse, headbrowse; 
    private String taskShow, reqSearch, reqdetail;
    private String editIncident, editService;
    private String currency, currencySymbol, solSelfApprove, addUser, localAuth, showAssocWS;
    private String addLogin, emailIDBased, unAuthorizedView, processEmailFromNewUser, quickCreate, remoteDA, selectAsset;
    /**
     * Six separate text settings with no defaults; each starts as null, and nothing here relates
     * one to another.
     */
    private String reqCloseOption, reqReOpenOption, onholdOption, reqGlobalReOpenOption, approvalRestrictionType, advancedApprovalRestriction;
    /**
     * Exposed as the property reOpenAge through getReOpenAge and setReOpenAge. The value stays
     * text, so a caller that wants a number must parse it.
     */
    private String reopenAge;
    private String showSiteDetails;
    private String weekStartDay;
    private String stopTimer;
    private String stopTimerStatus;
    private String showApprovalTab;
    /**
     * A primitive boolean, unlike most settings here, so it reads as false until set and can never
     * hold null.
     */
    private boolean groupviewOption;
    private String mergeTemplates, disableDefaultTemplate;
    /**
     * Kept as text, so any number it carries is parsed by the code that reads the form.
     */
    private String trashTimeLimit;
    private String allowMobileAppsForRequester;
    private String taskClosed_Completed;
    private String autoSuggestForRequesters, statusCommentForRequest;  
    private String approvalReminder;
    private String stopApprovalReminderNotifBasedOnCount;
    /**
     * Starts as the text "false" instead of null. A read before the setter runs returns "false",
     * but setting null afterwards does replace it.
     */
    private String cleanClosedWOSystemNotificationEnabled = "false";
    /**
     * Only reachable as approvalRequiresLogin. Its setter ignores null, so the text "false" stays
     * until a non-null value arrives.
     */
    private String isApprovalLoginEnabled = "false";
    /**
     * Primitive booleans starting at false. Their accessors drop the is prefix, so the bean
     * properties are approveIfRequesterIsAppr and approveIfAlreadyApproved.
     */
    private boolean isApproveIfRequesterIsAppr = false;
    /*
    * boolean value to determine whether to approve the request
    * if approved by the same approver at higher level.
    */
    private boolean isApproveIfAlreadyApproved = false;
    /*
    * boolean value to determine whether an account should be
    * locked after a number of unsuccessful login attempts within
    * a time period.
    */
    private boolean enableAccountLocked;
    /**
     * Boxed Integers, so both stay null, not zero, until set; a caller unboxing either into int
     * before it is set gets a NullPointerException.
     */
    private Integer timePeriod;
    private Integer noOfTries;
    /*
    * boolean value to determine whether cost should be displayed
    * to the requester or not.
    */
    private boolean showCostToReq = false;
    /*
    * boolean value to determine whether cost should be displayed
    * to the approver or not.
    */
    private boolean showCostToApprover = false;

    /**
     * Both start as the text "false". Only enableAcknowledgeNotification has a null-skipping
     * setter.
     */
    private String approvalReplyActionEnabled = "false", enableAcknowledgeNotification="false";
    private String reqProjectOption;
    /**
     * Two independent primitive flags, both false until set; hiding one kind of solution does not
     * change the other.
     */
    private boolean hideSolutionToReq;
    private boolean hideForwardSolutionToReq;
    private String inc_nonOperationalHours;
    /**
     * To check whether the Request to be cancelled directly
     */
    private boolean allowCancelRequestDirectly;
    private String approvalPreview;
    private String printPreview;
    
    /**
     * The array is stored by reference in both directions. setPortalList keeps the caller's array
     * and getPortalList hands back the same one, so later edits to it show through the getter.
     */
    private String[] portalList;

    /**
     * Attribute mandateApprovalComments used to manage the text area if its required for rejection/approval
     */
    private boolean mandateApprovalComments = false;

    /**
     * @param autoSuggestForRequesters the autoSuggestForRequesters to set
     */
    public void setAutoSuggestForRequesters(String autoSuggestForRequesters) {
        this.autoSuggestForRequesters = autoSuggestForRequesters;
    }

    /**
     * @return the autoSuggestForRequesters
     */
    public String getAutoSuggestForRequesters() {
        return autoSuggestForRequesters;
    }   
    /**
     * Sets approval reminder
     *
     * @param s
     */
    public void setApprovalReminder(String s) {
        this.approvalReminder = s;
    }

    /**
     * Gets approval reminder
     *
     * @return
     */
    public String getApprovalReminder() {
        return this.approvalReminder;
    }
    
    /**
     * Sets stopApprovalReminderNotifBasedOnCount
     *
     * @param stopApprovalReminderNotifBasedOnCount
     */
    public void setStopApprovalReminderNotifBasedOnCount(String stopApprovalReminderNotifBasedOnCount) {
        this.stopApprovalReminderNotifBasedOnCount = stopApprovalReminderNotifBasedOnCount;
    }
    
     /**
     * Gets stopApprovalReminderNotifBasedOnCount
     *
     * @return
     */
    public String getStopApprovalReminderNotifBasedOnCount() {
        return this.stopApprovalReminderNotifBasedOnCount;
    }
    /**
     * Sets flag to determine if closed Work order system notification needs to
     * be sent.
     *
     * @param cleanClosedWOSystemNotificationEnabled
     */
    public void setCleanClosedWOSystemNotificationEnabled(String cleanClosedWOSystemNotificationEnabled) {
        this.cleanClosedWOSystemNotificationEnabled = cleanClosedWOSystemNotificationEnabled;
    }

    /**
     * Gets flag to determine if closed Work order system notification needs to
     * be sent.
     *
     * @return
     */
    public String getCleanClosedWOSystemNotificationEnabled() {
        return this.cleanClosedWOSystemNotificationEnabled;
    }
    
    
    
    /**
     * Stores whatever it gets, null included. Unlike setEnableAcknowledgeNotification, it can
     * replace the "false" default with null.
     */
    public void setApprovalReplyActionEnabled(String b) {
        this.approvalReplyActionEnabled = b;
    }

    public String getApprovalReplyActionEnabled() {
        return this.approvalReplyActionEnabled;
    }
    
    /**
     * Skips null so the field keeps its current text. For example, calling it with "true" and then
     * with null leaves "true", and never calling it leaves "false".
     */
    public void setEnableAcknowledgeNotification(String s) {
    	if(s!=null) {
    		this.enableAcknowledgeNotification = s;
    	}
    }
    public String getEnableAcknowledgeNotification() {
        return enableAcknowledgeNotification;
    }
    /**
     * Sets attribute to show status comments in request notification
     */
    public void setStatusCommentForRequest(String statusCommentForRequest) {
        this.statusCommentForRequest = statusCommentForRequest;
    }

    /**
     * Gets attribute that has to be used to show comments in request
     * notification
     *
     * @return
     */
    public String getStatusCommentForRequest() {
        return this.statusCommentForRequest;
    }


    public void setEmailIDBased(String EmailIDBased)
    {
        this.emailIDBased= EmailIDBased;
    }
    
    public String getEmailIDBased()
    {
        return emailIDBased;
    }
    public String getSolSelfApprove()
    {
        return solSelfApprove;
    }
    
    public void setSolSelfApprove(String SolSelfApprove)
    {
        this.solSelfApprove = SolSelfApprove;
    }
    public String getDnsName(){
        return dnsName;
    }
    public void setDnsName(String DnsName){
        this.dnsName=DnsName;
    }
    public String getShowFreeAnswers(){
        return showFreeAnswers;
    }
    public void setShowFreeAnswers(String ShowFreeAnswers){
        this.showFreeAnswers=ShowFreeAnswers;
    }

    public String getTaskShow(){
        return taskShow;
    }
    public void setTaskShow(String TaskShow){
        this.taskShow=TaskShow;
    }

    public String getReqSearch(){
        return reqSearch;
    }
    public void setReqSearch(String ReqSearch){
        this.reqSearch = ReqSearch;
    }

    public String getLogCheck(){
        return logcheck;
    }
    public void setLogCheck(String LogCheck){
        this.logcheck=LogCheck;
    }

    public String getHeadCheck(){
        return headcheck;
    }
    public void setHeadCheck(String HeadCheck){
        this.headcheck=HeadCheck;
    }

    public String getLogSubmit(){
        return logSubmit;
    }
    public void setLogSubmit(String LogSubmit){
        this.logSubmit=LogSubmit;
    }

    public String getHeadSubmit(){
        return headSubmit;
    }
    public void setHeadSubmit(String HeadSubmit){
        this.headSubmit=HeadSubmit;
    }

    /**
     * Returns the stored upload reference, or null if setLogBrowse was never called; the same
     * holds for getHeadBrowse below.
     */
    public FormFile getLogBrowse(){
        return logbrowse;
    }
    public void setLogBrowse(FormFile LogBrowse){
        this.logbrowse=LogBrowse;
    }

    public FormFile getHeadBrowse(){
        return headbrowse;
    }
    public void setHeadBrowse(FormFile HeadBrowse){
        this.headbrowse=HeadBrowse;
    }

    public String getReqDetail(){
        return reqdetail;
    }
    public void setReqDetail(String ReqDetail){
        this.reqdetail=ReqDetail;
    }   
    
    public String getEditIncident(){
        return editIncident;
    }
    public void setEditIncident(String editIncident){
        this.editIncident=editIncident;
    }
        
    /**
     * Sets attribute for approval preview
     */
    public void setApprovalPreview(String approvalPreview)
    {
    	this.approvalPreview = approvalPreview;
    }
    
    /**
     * Gets attribute for approval preview
     */
    public String getApprovalPreview(){
        return this.approvalPreview;
    }
    
    /**
     * Sets attribute for print preview
     */
    public void setPrintPreview(String printPreview){
    	this.printPreview = printPreview;
    }
    
    /**
     * Gets attribute for print preview
     */
    public String getPrintPreview(){
        return this.printPreview;
    }
    
    public String getEditService(){
        return editService;
    }
    public void setEditService(String editService){
        this.editService=editService;
    }
    
    /**
     * Currency and its symbol are set independently, so a caller changing one must set the other
     * itself.
     */
    public String getCurrency()
    {
        return currency;
    }
    public void setCurrency(String currency)
    {
        this.currency = currency;
    }
    public String getCurrencySymbol()
    {
    return currencySymbol;
    }
    public void setCurrencySymbol(String currencySymbol){
        this.currencySymbol = currencySymbol;
    }
    public String getAttachmentPath()
    {
        return attachmentPath;
    }
    public void setAttachmentPath(String attachmentPath)
    {
        this.attachmentPath = attachmentPath;
    }
    public String getUnAuthorizedView()
    {
        return unAuthorizedView;
    }
    public void setUnAuthorizedView(String unAuthorizedView)
    {
        this.unAuthorizedView = unAuthorizedView;
    }
    public void setAddUser(String addUser)
    {
        this.addUser = addUser;
    }
    public String getAddUser()
    {
        return addUser;
    }
    public void setLocalAuth(String localAuth)
    {
    this.localAuth = localAuth;
    }
    public String getLocalAuth()
    {
        return localAuth;
    }
    public void setAddLogin(String addLogin)
    {
        this.addLogin = addLogin;
    }
    public String getAddLogin()
    {
        return addLogin;
    }
    public void setProcessEmailFromNewUser(String processEmailFromNewUser)
    {
        this.processEmailFromNewUser = processEmailFromNewUser;
    }
    public String getProcessEmailFromNewUser()
    {
        return processEmailFromNewUser;
    }
    public void setQuickCreate(String quickCreate)
    {
        this.quickCreate = quickCreate;
    }
    public String getQuickCreate()
    {
        return quickCreate;
    }
    public String getShowAssocWS()
    {
        return showAssocWS;
    }
    public void setShowAssocWS(String showAssocWS)
    {
        this.showAssocWS = showAssocWS;
    }
    public String getRemoteDA()
    {
        return remoteDA;
    }
    public void setRemoteDA(String remoteDA)
    {
        this.remoteDA = remoteDA;
    }
    
    /**
     * The parameter name differs, but the property is still selectAsset, taken from the accessor
     * names.
     */
    public void setSelectAsset(String select)
    {
    this.selectAsset = select;
    }
    
    public String getSelectAsset()
    {
    return selectAsset;
    }
     public String getReqCloseOption()
    {
    return reqCloseOption;
    }    
     public void setReqCloseOption(String reqCloseOption)
    {
    this.reqCloseOption = reqCloseOption;
    }
    
    public String getReqReOpenOption()
      {
      return reqReOpenOption;
      }    
       public void setReqReOpenOption(String reqReOpenOption)
      {
      this.reqReOpenOption = reqReOpenOption;
      }  
       
    public String getReqGlobalReOpenOption()
    {
    return reqGlobalReOpenOption;
    }    
     public void setReqGlobalReOpenOption(String reqGlobalReOpenOption)
    {
    this.reqGlobalReOpenOption = reqGlobalReOpenOption;
    }
       
     public String getApprovalRestrictionType()
    {
    return approvalRestrictionType;
    }    
     public void setApprovalRestrictionType(String approvalRestrictionType)
    {
    this.approvalRestrictionType = approvalRestrictionType;
    } 
      
    public String getAdvancedApprovalRestriction()
    {
    return advancedApprovalRestriction;
    }    
     public void setAdvancedApprovalRestriction(String advancedApprovalRestriction)
    {
    this.advancedApprovalRestriction = advancedApprovalRestriction;
    }  
 
    public String getOnholdOption()
      {
      return onholdOption;
      }    
       /**
        * Property onholdOption; the value is stored as given, null included.
        */
       public void setOnholdOption(String onhold)
      {
      this.onholdOption = onhold;
      }  
       
    public String getReOpenAge()
      {
      return reopenAge ;
      }    
       public void setReOpenAge(String reopenage)
      {
      this.reopenAge = reopenage;
      }
    public String getWeekStartDay(){
    return weekStartDay;
    }
    public void setWeekStartDay(String weekStartDay){
        this.weekStartDay = weekStartDay;
    }
    public void setStopTimer(String stopTimer){
        this.stopTimer = stopTimer;
    }    
    public String getStopTimer(){
        return stopTimer;
    }
    public void setStopTimerStatus(String status){
            this.stopTimerStatus = status;
    }    
    public String getStopTimerStatus(){
            return stopTimerStatus;
    }
     public void setShowApprovalTab(String show)
     {
	 this.showApprovalTab = show;
     }  
     
     public String getShowApprovalTab()
     {
	 return this.showApprovalTab ;
     } 

    public String getShowSiteDetails() {
        return showSiteDetails;
    }

    public void setShowSiteDetails(String option) {
        showSiteDetails = option;
    }
    
    public void setDisableDefaultTemplate(String disableDefaultTemplate) {
        this.disableDefaultTemplate = disableDefaultTemplate;
    }
    
    public String getDisableDefaultTemplate() {
        return this.disableDefaultTemplate ;
    }  
    
    public String getTrashTimeLimit() {
        return trashTimeLimit;
    }

    public void setTrashTimeLimit(String trashTimeLimit) {
        this.trashTimeLimit = trashTimeLimit;
    }  
   
    public void setMergeTemplates(String mergeTemplate) {
        this.mergeTemplates = mergeTemplate;
    }
    
    public String getMergeTemplates() {
        return mergeTemplates ;
    }
    public String getAttachmentSize()
    {
        return attachmentSize;
    }
    public void setAttachmentSize(String attachmentSize)
    {
        this.attachmentSize = attachmentSize;
    }
    public String getReqProjectOption()
      {
      return reqProjectOption;
      }    
       public void setReqProjectOption(String reqProjectOption)
      {
      this.reqProjectOption = reqProjectOption;
      }
       /**
        * Uses the get prefix on a primitive boolean, which JavaBeans accepts, so the property is
        * groupviewOption.
        */
       public boolean getGroupviewOption()
     {
     return groupviewOption;
     }    
      public void setGroupviewOption(boolean groupviewOption)
     {
     this.groupviewOption = groupviewOption;
     }
      
      public String getAllowMobileAppsForRequester(){
          return allowMobileAppsForRequester;
      }
      
      public void setAllowMobileAppsForRequester(String allowMobileAppsForRequester){
          this.allowMobileAppsForRequester = allowMobileAppsForRequester;
      }
        
    public String getInc_nonOperationalHours(){
        return inc_nonOperationalHours;
    }

    public void setInc_nonOperationalHours(String inc_nonOperationalHours){
        this.inc_nonOperationalHours = inc_nonOperationalHours;
    }

    public void setHideSolutionToReq(boolean hideSolutionToReq){
        this.hideSolutionToReq = hideSolutionToReq;
    }

    public boolean getHideSolutionToReq(){
        return hideSolutionToReq ;
    }  

    public void setHideForwardSolutionToReq(boolean hideForwardSolutionToReq){
        this.hideForwardSolutionToReq = hideForwardSolutionToReq;
    }

    public boolean getHideForwardSolutionToReq(){
        return hideForwardSolutionToReq ;
    } 
     public void setEnableAccountLocked (boolean enableAccountLocked){
        this.enableAccountLocked = enableAccountLocked;
    }

    public boolean getEnableAccountLocked (){
        return enableAccountLocked;
    }

   /**
    * Returns null rather than zero when nothing was set; see the note on the field.
    */
   public Integer getTimePeriod(){
       return this.timePeriod;
   }

   public void setTimePeriod(Integer timePeriod){
       this.timePeriod= timePeriod;
   }

   public Integer getNoOfTries(){
       return this.noOfTries;
   }

   public void setNoOfTries(Integer noOfTries){
       this.noOfTries = noOfTries;
   }
   
   /**
    * Defaults to the text "DueBy", so a read before any set returns that value instead of null.
    */
   private String backupTechConfiguration="DueBy";

   public void setBackupTechConfiguration(String backupTechConfiguration){
       this.backupTechConfiguration=backupTechConfiguration;
   }

   public String getBackupTechConfiguration(){
       return this.backupTechConfiguration;
   }
        
    /**
     * Proxy fields all start as null. proxyPasswordSet is a separate flag that changes only
     * through its own setter, so storing a password does not set it.
     */
    private String proxyServer= null;
    private String proxyPort = null;
    private String proxyUsername = null;
    private String proxyPassword = null;
    private boolean proxyPasswordSet = false;
    private String allowNonLoginSolutionView;
            
    public String getProxyServer(){
            return proxyServer;
    }
    public void setProxyServer(String proxyServer){
            this.proxyServer=proxyServer;
    }
    public String getProxyPort(){
            return proxyPort;
    }
    public void setProxyPort(String proxyPort){
            this.proxyPort=proxyPort;
    }

    public String getProxyUsername(){
            return proxyUsername;
    }
    public void setProxyUsername(String proxyUsername){
            this.proxyUsername=proxyUsername;
    }
    public String getProxyPassword(){
            return proxyPassword;
    }

    public void setProxyPassword(String proxyPassword){
            this.proxyPassword=proxyPassword;
    }
    /**
     * The is prefix makes the bean property proxyPasswordSet; it stays false until
     * setProxyPasswordSet(true) is called.
     */
    public boolean isProxyPasswordSet(){
            return proxyPasswordSet;
    }
    public void setProxyPasswordSet(boolean proxyPasswordSet){
            this.proxyPasswordSet=proxyPasswordSet;
    }
    public void setAllowNonLoginSolutionView(String option){
        this.allowNonLoginSolutionView = option;
    }
    public String getAllowNonLoginSolutionView(){
        return this.allowNonLoginSolutionView;
    }
	/**
	 * Declared next to its accessors rather than with the other fields, which does not change
	 * behaviour. It starts false.
	 */
	private boolean showAllSites=false;
	public void setShowAllSites(boolean showAllSites){
			this.showAllSites=showAllSites;
	}
	public boolean getShowAllSites(){
			return this.showAllSites;
	}
        
        /**
         * Starts false; allowTechToCreateRT on the next line is exposed as
         * allowTechCreateReplyTemplate.
         */
        private boolean hideReqHistoryForRequester = false;
        private String allowTechToCreateRT;
        public void setHideReqHistoryForRequester(boolean hideFlag){
            this.hideReqHistoryForRequester = hideFlag;
        }
        public boolean getHideReqHistoryForRequester(){
            return this.hideReqHistoryForRequester;
        }
        /**
         * Ignores null, so the field keeps "false" or its last non-null value. For example, "true"
         * then null leaves "true".
         */
        public void setApprovalRequiresLogin(String isApprovalLoginEnabled){
            if (isApprovalLoginEnabled != null){
            this.isApprovalLoginEnabled = isApprovalLoginEnabled;
            }
        }
        public String getApprovalRequiresLogin(){
            return this.isApprovalLoginEnabled;
        }
        /*
        * This method sets the showCostToApprover variable.
        */
        public void setShowCostToApprover(boolean showtoApprFlag){
            this.showCostToApprover = showtoApprFlag;
        }        
        /*
        * This method returns the showCostToApprover variable.
        */
        public boolean getShowCostToApprover(){
            return this.showCostToApprover;
        }        
        /*
        * This method sets the showCostToReq variable.
        */
        public void setShowCostToReq(boolean showToReqFlag){
            this.showCostToReq = showToReqFlag;
        }
        /*
        * This method returns the showCostToReq variable.
        */
        public boolean getShowCostToReq(){
            return this.showCostToReq;
        }
        
        public void setPortalList(String[] portalvalues)
        {
            this.portalList = portalvalues;
        }
        
        public String[] getPortalList()
        {
            return portalList;
        }
        /*
        * boolean value to determine whether to approve the request
        * if the requester is also the approver.
        */
        public void setApproveIfRequesterIsAppr(boolean approveIfRequesterIsAppr){
            // Writes the field isApproveIfRequesterIsAppr; the bean property is
            // approveIfRequesterIsAppr.
            this.isApproveIfRequesterIsAppr = approveIfRequesterIsAppr;
        }
	public boolean getApproveIfRequesterIsAppr(){
            return this.isApproveIfRequesterIsAppr;
	}
        
	public void setApproveIfAlreadyApproved(boolean approveIfAlreadyApproved){
            this.isApproveIfAlreadyApproved = approveIfAlreadyApproved;
        }

	public boolean getApproveIfAlreadyApproved(){
            return this.isApproveIfAlreadyApproved;
	}
        /**
         * The value lives in allowTechToCreateRT, but the property name comes from these
         * accessors.
         */
        public void setAllowTechCreateReplyTemplate(String allowTechToCreateRT) {
        this.allowTechToCreateRT = allowTechToCreateRT;
    }

    public String getAllowTechCreateReplyTemplate() {
        return allowTechToCreateRT;
    }
    /**
     * Package-private, unlike most fields, so classes in the same package can read or write it
     * directly; it starts as null, as do moveConfiguration and moveClosureCode.
     */
    String moveStatus = null;

    public String getMoveStatus() {
        return moveStatus;
    }

    public void setMoveStatus(String status) {
        moveStatus = status;
    }
    String moveConfiguration = null;

    public String getMoveConfiguration() {
        return moveConfiguration;
    }

    public void setMoveConfiguration(String config) {
        moveConfiguration = config;
    }

    String moveClosureCode = null;
    private String allowLoginClose;

    public String getMoveClosureCode() {
        return moveClosureCode;
    }

    public void setMoveClosureCode(String code) {
        moveClosureCode = code;
    }
    
     public void setAllowLoginClose(String allowLoginClose)
    {
        this.allowLoginClose = allowLoginClose;
    }
     
    public String getAllowLoginClose()
    {
        return allowLoginClose;
    }
    /**
     * This method returns the allowCancelRequestDirectly variable
     */
    public boolean getAllowCancelRequestDirectly()
    {
        // A primitive boolean, so it reads false until set.
        return this.allowCancelRequestDirectly;
    }
    
    /**
     * This method indicates whether the Request to be canceled directly  
     */
    public void setAllowCancelRequestDirectly(boolean allowCancel)
    {
       this.allowCancelRequestDirectly = allowCancel; 
    }
    
    /**
     * This method returns the mandateApprovalComments variable
     */
    public boolean getMandateApprovalComments()
    {
        return this.mandateApprovalComments;
    }  
    
    /**
     * To manage the text area if its required for rejecting /approval requests
     */
    public void setMandateApprovalComments(boolean mandateApprovalComments)
    {
       this.mandateApprovalComments = mandateApprovalComments;
    }
     

}
