/*
 * A mutable per-notification holder of flags, ids, strings and maps, with a getter and a setter
 * for each value. Setters store their argument as given, with no checks, and getters return the
 * stored reference. Boolean skip flags start false. isModuleHistoryNeeded, isTriggerCanBeInvoked
 * and sendPartial start true, incomingMailProperties starts as an empty map, threaded_reason
 * starts as an empty string, and other reference fields start null.
 */
package com.calvodex.sdpod.v3api.notification;

import com.calvodex.sdpod.v3api.bean.EntityBeanObject;

import java.util.HashMap;
import java.util.logging.Logger;

public class NotificationTransientObject {
	private static Logger logger = Logger.getLogger(NotificationTransientObject.class.getName());
	private boolean skipReplaceNotificationTypes = false;
    /**
     * Starts as an empty string rather than null, so a fresh object returns ""; the setter still
     * accepts null.
     */
    private String threaded_reason="";
    public boolean getSkipReplaceNotificationTypes() {
		return skipReplaceNotificationTypes;
	}

	public void setSkipReplaceNotificationTypes(
			boolean skipReplaceNotificationTypes) {
		this.skipReplaceNotificationTypes = skipReplaceNotificationTypes;
	}

    public void setThreaded_reason(String threaded_reason) {  
         this.threaded_reason = threaded_reason;
    }
    
    public String getThreaded_reason() {
        return threaded_reason;
    }

	private boolean canSkipNotifyBaseValidation = false;

	public boolean getCanSkipNotifyBaseValidation() {
		return canSkipNotifyBaseValidation;
	}

	public void setCanSkipNotifyBaseValidation(boolean canSkipNotifyBaseValidation) {
		this.canSkipNotifyBaseValidation = canSkipNotifyBaseValidation;
	}

	private boolean skipSendNotification = false;
	
	public boolean getSkipSendNotification(){
		return skipSendNotification;
	}
    
     /**
      * The parameter named skipSendMailNotification sets the field skipSendNotification; there is
      * no separate mail-only flag.
      */
     public void setSkipSendNotification(boolean skipSendMailNotification){
		this.skipSendNotification = skipSendMailNotification;
	}




	private boolean skipSetVisibilityMode = false;

	
	public boolean getSkipSetVisibilityMode(){
		return skipSetVisibilityMode;
	}
	
	public void setSkipSetVisibilityMode(boolean skipSetVisibilityMode){
		this.skipSetVisibilityMode = skipSetVisibilityMode;
	}

	private boolean skipAddRecipientDetails = false;
	
	
	public boolean getSkipAddRecipientDetails(){
		
		return skipAddRecipientDetails;
	}
	public void setSkipAddRecipientDetails(boolean skipAddRecipientDetails){
		
		this.skipAddRecipientDetails = skipAddRecipientDetails;
	}

	private boolean isInBoundedMail = false;
	
	public boolean getIsInBoundedMail(){
		return isInBoundedMail;
	}
	
	public void setIsInBoundedMail(boolean isInBoundedMail){
		this.isInBoundedMail = isInBoundedMail;
	}

	private boolean isSystemUserForSender = false;
	
	public boolean getIsSystemUserForSender() {
		return isSystemUserForSender;
	}
	
	public void setIsSystemUserForSender(boolean isSystemUserForSender) 
    {
		this.isSystemUserForSender = isSystemUserForSender;
	}
    
    /**
     * Boxed Long, where null means unset; unboxing a null into a primitive long throws
     * NullPointerException.
     */
    private Long fromUserId = null;
    
    public void setFromUserId(Long fromUserId) {
        this.fromUserId = fromUserId;
    }    
    
    public Long getFromUserId() {
        return this.fromUserId;
    }
    
    private Long oldDraftId = null;
    
    public void setOldDraftId(Long oldDraftId) {
        this.oldDraftId = oldDraftId;
    }    
    
    public Long getOldDraftId() {
        return this.oldDraftId;
    }

	private boolean isFromMergeRequest = false;
	
	public boolean getIsFromMergeRequest() {
		return isFromMergeRequest;
	}
	
	public void setIsFromMergeRequest(boolean isFromMergeRequest) {
		this.isFromMergeRequest = isFromMergeRequest;
	}

	
	private String module = null;
	
	/**
	 * These accessors declare throws Exception but only read or assign a field, yet callers must
	 * still catch or declare the checked exception.
	 */
	public String getModule() throws Exception {
		return module;
	}
	
	public void setModule(String module) throws Exception {
		this.module = module;
	}  


	private String dbDescription = null;
	
	public String getDbDescription() throws Exception {
		return dbDescription;
	}
	
	public void setDbDescription(String dbDescription) throws Exception {
		this.dbDescription = dbDescription;
	}   


	private String originalNotificationType = null;
	
	public String getOriginalNotificationType() throws Exception {
		return originalNotificationType;
	}
	
	public void setOriginalNotificationType(String originalNotificationType) throws Exception {
		this.originalNotificationType = originalNotificationType;
	}


	private String inReplyTo = null;

	public String getInReplyTo() throws Exception {
		return inReplyTo;
	}
	
	public void setInReplyTo(String inReplyTo) throws Exception {
		this.inReplyTo = inReplyTo;
	}
	
	/**
	 * moduleId stays null until set, separately from the module name string above it.
	 */
	private Long moduleId = null;
	
	public Long getModuleId() throws Exception {
		return moduleId;
	}
	
	public void setModuleId(Long moduleId) throws Exception {
		this.moduleId = moduleId;
	}  

	/**
	 * Raw HashMap with no type parameters, so entries are read back as Object and need casts. The
	 * setter name ends in Details and the getter's in Detail, so JavaBeans introspection sees two
	 * different properties.
	 */
	private HashMap copyAttachmentDetail= null;

    public void setCopyAttachmentDetails(HashMap copyAttachmentDetail) throws Exception
    {
		this.copyAttachmentDetail = copyAttachmentDetail;
    }
    public HashMap getCopyAttachmentDetail() throws Exception {
        return this.copyAttachmentDetail;
    }
    
    private HashMap inlineAttachments=null;

    public void setInlineAttachments(HashMap inlineAttachments) throws Exception
    {
        this.inlineAttachments = inlineAttachments;
    }
    public HashMap getInlineAttachments() throws Exception {
        return this.inlineAttachments;
    }
    private boolean reOpenFlag = false;

    public boolean getReOpenFlag()
    {
        return reOpenFlag;
    }

    public void setReOpenFlag(boolean reOpenFlag)
    {
        this.reOpenFlag = reOpenFlag;
    }
    
    /**
     * Starts as an empty map, so the getter returns null only after
     * setIncomingMailProperties(null). It returns the stored map itself, so a caller's puts change
     * this object's state.
     */
    private HashMap incomingMailProperties = new HashMap();
    
    public HashMap getIncomingMailProperties(){
        return this.incomingMailProperties;
    }
    
    public void setIncomingMailProperties(HashMap incomingMailProperties){
        this.incomingMailProperties = incomingMailProperties;
    }
    	
/**
 * Boxed Boolean defaulting to true; the setter takes a Boolean, so null can be stored and is
 * returned as-is.
 */
private Boolean isModuleHistoryNeeded = true;
	
	public Boolean getIsModuleHistoryNeeded() {
		return isModuleHistoryNeeded;
	}
	
	public void setIsModuleHistoryNeeded(Boolean isModuleHistoryNeeded) {
		this.isModuleHistoryNeeded = isModuleHistoryNeeded;
	}  
	
	/**
	 * Holds the parent bean reference exposed through setParentBean and getParentBean; it is not
	 * copied.
	 */
	private EntityBeanObject bean = null;
	public void setParentBean(EntityBeanObject bean)
	{
		this.bean = bean;
	}
	
	public EntityBeanObject getParentBean()
	{
		return this.bean;
	}
	private Long queueId = null;

	public Long getQueueId()
	{
		return this.queueId;
	}
	public void setQueueId(Long id)
	{
		this.queueId = id;
	}
    /**
     * oldConvId is a String, unlike the Long ids such as queueId and oldDraftId.
     */
    private String oldConvId= null;

	public String getOldConvId()
	{
		return this.oldConvId;
	}
	public void setOldConvId(String id)
	{
		this.oldConvId = id;
	}
	
	/**
	 * Defaults to true and, like isModuleHistoryNeeded, can be set to null through its Boolean
	 * setter.
	 */
	private Boolean isTriggerCanBeInvoked = true;

	public Boolean getIsTriggerCanBeInvoked() {
		return isTriggerCanBeInvoked;
	}

	public void setIsTriggerCanBeInvoked(Boolean isTriggerCanBeInvoked) {
		this.isTriggerCanBeInvoked = isTriggerCanBeInvoked;
	}
        /**
         * The field is declared further down, but field initializers run at construction, so it is
         * already false here. The setter takes a primitive boolean that is autoboxed, so this
         * getter never returns null.
         */
        public Boolean getSkipRuleExecutionForSystemMail(){
		return skipRuleExecutionForSystemMail;
	}
	 public void setSkipRuleExecutionForSystemMail(boolean skipRuleExecutionForSystemMail){
		this.skipRuleExecutionForSystemMail = skipRuleExecutionForSystemMail;
	}
	 private Boolean skipRuleExecutionForSystemMail = false;
	
	/**
	 * sendPartial defaults to true, unlike most flags here, which start false.
	 */
	private boolean sendPartial = true;
	public boolean getSendPartial() {
		return sendPartial;
	}

	public void setSendPartial(boolean sendPartial) {
		this.sendPartial = sendPartial;
	}
	
	private  boolean forMoveRequest=false;

	public boolean getForMoveRequest() {
		return forMoveRequest;
	}

	public void setForMoveRequest(boolean forMoveRequest) {
		this.forMoveRequest = forMoveRequest;
	}
	private boolean canSkipAttachmentSourceValidation = false;
	
	public boolean getCanSkipAttachmentSourceValidation()
	{
		return canSkipAttachmentSourceValidation;
	}
	
	public void setCanSkipAttachmentSourceValidation(boolean value)
	{
		this.canSkipAttachmentSourceValidation = value;
	}
	
	/**
	 * Null until set; no value is checked or restricted on assignment.
	 */
	private String sentimentAnalysisMode = null;
	
	public String getSentimentAnalysisMode()
	{
		return this.sentimentAnalysisMode;
	}
	
	public void setSentimentAnalysisMode(String value)
	{
		this.sentimentAnalysisMode = value;
	}
	
	private boolean isSystemNotification = false;

	/** Whether the program sends the notification itself (no user's reply): its response time and counts stay. */
	public boolean getIsSystemNotification()
	{
		return this.isSystemNotification;
	}

	public void setIsSystemNotification(boolean value)
	{
		this.isSystemNotification = value;
	}
}
