/*
 * A Struts form bean that carries search filters, the selected user, id lists and button values
 * between the user search pages and SearchUserAction. It only holds values: each field has a plain
 * getter and setter, with no validation or conversion. The action reads the button fields to
 * choose its branch and clears them once a branch has used them.
 */
package com.adventnet.servicedesk.helpdesk;

import org.apache.struts.action.ActionForm;

public final class SearchUserForm extends ActionForm{
	/**
	 * Id of the chosen user, kept as text; the action parses it with new Long, so a non-numeric
	 * value stops the lookup.
	 */
	private String userList=null;
	
		public String getUserList()
		{
			return userList;
		}
		
		public void setUserList(String userList)
		{
	    	this.userList = userList;
	    }
		
		private String woReqName=null;
		public  String getWoReqName()
		{
			return woReqName;
		}
		public  void setWoReqName(String woReqName)
		{
			this.woReqName = woReqName;
		}
	
		private String woReqID=null;
		public String getWoReqID()
		{
			return woReqID;
		}
		public void setWoReqID(String woReqID)
		{
			this.woReqID = woReqID;
		}
	
		private String reqDept=null;
		public String getReqDept()
		{
			return reqDept;
		}
		public void setReqDept(String reqDept)
		{
			this.reqDept = reqDept;
		}
	
		private String reqMobile=null;
		public String getReqMobile()
		{
			return reqMobile;
		}
		public void setReqMobile(String reqMobile)
		{
			this.reqMobile = reqMobile;
		}
	
		/**
		 * Filled by the action from the startsWith query pair, not from form binding.
		 */
		private String partialName=null;
		
		public String getPartialName() {
			return partialName;
		}
		public void setPartialName(String partialName) {
			this.partialName = partialName;
		}

		private String fromModule=null;
		
		public String getFromModule() {
			return fromModule;
		}
		public void setFromModule(String fromModule) {
			this.fromModule = fromModule;
		}
		
		/**
		 * The anonymize branch runs only for the exact value "anonymize".
		 */
		private String anonymizeUsersButton = null;
		
		public String getAnonymizeUsersButton() {
			return anonymizeUsersButton;
		}
		
		public void setAnonymizeUsersButton(String anonymizeUsersButton) {
			this.anonymizeUsersButton = anonymizeUsersButton;
		}
		
		
		/**
		 * Any non-null value selects the delete branch.
		 */
		private String deleteButton = null;
		
		public String getDeleteButton(){
			return deleteButton;
		}
		
		public void setDeleteButton(String deleteButton){
			this.deleteButton = deleteButton;
		}
		
		/**
		 * Ids used by the delete, anonymize and CC branches; the CC branch needs every entry to be
		 * a decimal number.
		 */
		private String[] delUserList = null;
		
		public String[] getDelUserList()
		{
			return delUserList;
		}
		
		public void setDelUserList(String[] delUserList)
		{
	    	this.delUserList = delUserList;
	    }
		
		private String reqWS=null;
		public String getReqWS()
		{
			return reqWS;
		}
		public void setReqWS(String reqWS)
		{
			this.reqWS = reqWS;
		}
		
		private String addRequester = null;
		
		
		
		public String getAddRequester() {
			return addRequester;
		}

		public void setAddRequester(String addRequester) {
			this.addRequester = addRequester;
		}
		/**
		 * Any non-null value selects the CC-address branch, which the action resets to null.
		 */
		private String emailCCButton=null;		
		 
	    public String getEmailCCButton() {
			return emailCCButton;
		}

		public void setEmailCCButton(String emailCCButton) {
			this.emailCCButton = emailCCButton;
		}
	    /**
	     * Used only when fromModule is null; it makes the page show the chosen user's name and
	     * then close.
	     */
	    private String showUserForSite;
    
    	public String getShowUserForSite()
    	{
    		return showUserForSite;
    	}
    	
    	public void setShowUserForSite(String showUserForSite)
    	{
    		this.showUserForSite = showUserForSite;
    	}
    	
    	/**
    	 * URL-encoded JSON text that the action decodes and parses; an empty value means no
    	 * mapping.
    	 */
    	private String anonymousUserNameMapping = null;
		public String getAnonymousUserNameMapping() {
			return anonymousUserNameMapping;
		}
		public void setAnonymousUserNameMapping(String anonymousNameMapping) {
			this.anonymousUserNameMapping = anonymousNameMapping;
		}}
