/*
 * Holds a requester's profile as entered in a form or supplied by an import: names, contact
 * details, site and department, login name and passwords, approval rights, directory-import
 * details, API key and a JSON object of user-defined fields. Most setters log the incoming value
 * at FINEST before storing it. Most getters return the stored value as is. The exceptions are
 * getUserName, which trims and lowercases; getCost, which formats through LocaleUtil on every
 * call; and getUserDomain, which writes "-" back when the domain is blank. setProjectrole accepts
 * only a non-empty String or a non-zero Long and ignores every other input.
 */
package com.adventnet.servicedesk.setup.form;

import com.adventnet.servicedesk.cmdb.form.AddCIForm;
import com.adventnet.servicedesk.common.LocaleUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class RequesterDefForm extends AddCIForm {

	private String updateMyDetails = null;
	private String fullName = null;
	private String employeeID = null;
	private String title = null;
	private String email = null;
	private String phone = null;
	private String mobile = null;
	private String site;
	private String deptName = null;
	private String jobTitle = null;
	private String smsID = null;
	private String timeZone = null;
	private String language = null;
	private String userName = null;
	private String userPwd = null;
	private String confirmUserPwd = null;
	private String mailAccessDetails = null;
	private String description = null;
	/**
	 * Defaults to "0.00" and is stored raw; only getCost applies the locale formatting.
	 */
	private String cost = "0.00";
	/**
	 * These Boolean wrappers start as false but hold null if a setter is passed null.
	 */
	private Boolean allowedToViewCost= false;
	/**
	 * Null until setManagerRole is called.
	 */
	private Integer managerRole;
	/**
	 * Unlike the other Boolean flags, the two import-source flags start as null, not false.
	 */
	private Boolean importFromAD = null;
	private Boolean importFromLDAP = null;
	/**
	 * Exposed as setLdapId/getLdapId and setUserDn/getUserDn, so the bean properties are named
	 * ldapId and userDn, not after these fields.
	 */
	private String Ldapid = null;
	private String LdapDn = null;
	private String addReqButton = null;
	private String domainID;
	private String userDomain = null;
	private String[] associatedSites = null;
	private String[] associatedQueues = null;

	private Boolean canApprovePO = false;
	private Boolean canApproveSR = false;
	private String approveLimit = null;
	private String approveLimitValue =null ;
	private String firstName =null ;
	private String middleName =null ;
	private String lastName =null ;
	/**
	 * A primitive whose accessors use Boolean. setIsFromAPI unboxes its argument, so passing null
	 * throws NullPointerException.
	 */
	private boolean isFromAPI = false;
	private String tomove  = null;

	private String reportingTo = null;
	private String reportingToid = null;
	
	private String sdpAPIKey = null;
	private String apiKeyExpiry = null;

	/**
	 * One logger is shared by all instances; the FINEST messages appear only when that level is
	 * enabled for it.
	 */
	private static Logger logger = Logger.getLogger(RequesterDefForm.class.getName());

	public String getFullName() {
		return this.fullName;
	}
	
	public String getReportingTo() {
		return this.reportingTo;
	}
	public void setReportingTo(String reportingTo) {
		this.reportingTo=reportingTo;
	}
	public String getReportingToid() {
		return this.reportingToid;
	}
	public void setReportingToid(String reportingToid) {
		this.reportingToid=reportingToid;
	}
	public void setFullName(String fullName) {
		// The name is logged before it is stored; the value is stored unchanged whether or not
		// logging is enabled.
		logger.log(Level.FINEST, "setting fullName...{0}", fullName);
		this.fullName = fullName;	
		
	}
	
	public String getFirstName() {
		return this.firstName;
	}
	public void setFirstName(String firstName) {
		logger.log(Level.FINEST, "setting fullName...{0}", fullName);
		this.firstName = firstName;		
	}
	
	public String getMiddleName() {
		return this.middleName;
	}
	public void setMiddleName(String middleName) {
		logger.log(Level.FINEST, "setting fullName...{0}", fullName);
		this.middleName = middleName;		
	}
	
	public String getLastName() {
		return this.lastName;
	}
	public void setLastName(String lastName) {
		logger.log(Level.FINEST, "setting fullName...{0}", fullName);
		this.lastName = lastName;		
	}
	
	public void setAssociatedSites(String[] associatedSites) {
		this.associatedSites = associatedSites;
	}
	
	public String[] getAssociatedSites() {
		return associatedSites;
	}
	
	
	public void setAssociatedQueues(String[] associatedQueues) {
		this.associatedQueues = associatedQueues;
	}
	
	public String[] getAssociatedQueues() {
		return associatedQueues;
	}

	public void setEmployeeID(String employeeID) {
		logger.log(Level.FINEST, "setting employeeID...{0}", employeeID);
        this.employeeID = employeeID;
	}

	public String getEmployeeID() {
		return this.employeeID;
	}

	public void setTitle(String title) {
		logger.log(Level.FINEST, "setting title...{0}", title);
        this.title = title;
	}

	public String getTitle() {
		return this.title;
	}

	/**
	 * Package-private and null until setProjectrole accepts a value.
	 */
	Long projectrole = null;

	/**
	 * For a String, the value is parsed as a decimal long: "12" gives 12L, and "abc" throws
	 * NumberFormatException. null, "", and the literal "null" are ignored, and so is a Long whose
	 * value is 0. Any other type, such as an Integer 5, is also ignored. An ignored call leaves
	 * the previous value in place.
	 */
	public void setProjectrole(Object projectrole){
		if(projectrole != null && projectrole instanceof String && !"".equals(projectrole) && !"null".equals(projectrole)){
			this.projectrole = new Long((String)projectrole);
		}else if(projectrole != null && projectrole instanceof Long && !"0".equals(projectrole.toString())){
			this.projectrole = (Long)projectrole;
		}
	}

	public Long getProjectrole(){
		return this.projectrole;
	}
	
	public void setCost(String cost) {
		logger.log(Level.FINEST, "setting title...{0}", cost);
        this.cost = cost;
	}

	public String getCost() {
		// Formats the stored text on every read, so the getter may not return the string given to
		// setCost.
		return formatFF(this.cost);
	}

	public void setEmail(String email) {
		logger.log(Level.FINEST, "setting email...{0}", email);
        this.email = email;
	}

	public String getEmail() {
      return this.email;
	}

	public void setPhone(String phone) {
		logger.log(Level.FINEST, "setting phone...{0}", phone);
       this.phone = phone;
	}

	public String getPhone() {
      return this.phone;
	}

	public void setMobile(String mobile) {
		logger.log(Level.FINEST, "setting mobile...{0}", mobile);
       this.mobile = mobile;
	}

	public String getMobile() {
      return this.mobile;
	}

	public void setDeptName(String deptName) {
		logger.log(Level.FINEST, "setting deptName...{0}", deptName);
       this.deptName = deptName;
	}

	public String getDeptName() {
      return this.deptName;
	}

	public void setJobTitle(String jobTitle) {
		logger.log(Level.FINEST, "setting jobTitle...{0}", jobTitle);
       this.jobTitle = jobTitle;
	}

	public String getJobTitle() {
      return this.jobTitle;
	}

	public void setSmsID(String smsID) {
		logger.log(Level.FINEST, "setting smsID...{0}", smsID);
       this.smsID = smsID;
	}

	public String getSmsID() {
      return this.smsID;
	}

	public void setTimeZone(String timeZone) {
		logger.log(Level.FINEST, "setting timeZone...{0}", timeZone);
       this.timeZone = timeZone;
	}

	public String getTimeZone() {
      return this.timeZone;
	}

	public void setLanguage(String language) {
		logger.log(Level.FINEST, "setting language...{0}", language);
       this.language = language;
	}

	public String getLanguage() {
      return this.language;
	}

	public void setUserName(String userName) {
		logger.log(Level.FINEST, "setting userName...{0}", userName);
       this.userName = userName;
	}

	public String getUserName() {
    	// Normalises on read only: after setUserName("  JSmith "), this returns "jsmith", while
    	// the field and the setter's log keep the raw text.
    	if(userName != null) {
    		return this.userName.trim().toLowerCase();
    	}
    	else {
    		return null;
    	}
	}

	/**
	 * Unlike most setters in this class, the two password setters write nothing to the log.
	 */
	public void setUserPwd(String userPwd) {
       this.userPwd = userPwd;
	}

	public String getUserPwd() {
      return this.userPwd;
	}

	public void setConfirmUserPwd(String confirmUserPwd) {
       this.confirmUserPwd = confirmUserPwd;
	}

	public String getConfirmUserPwd() {
      return this.confirmUserPwd;
	}

	/**
	 * Starts as "-1" until a user ID is bound.
	 */
	private String userID = "-1";
	private String divToShow;
	private String updateButton;
	private String updateAndAddNew;
	private String addButton;
	private String addAndAddNew;
	private String cancel;

	public String getUserID() {
		return userID;
	}

	public String getDivToShow() {
		return divToShow;
	}

	public String getAddButton() {
		return addButton;
	}

	public String getAddAndAddNew() {
		return addAndAddNew;
	}

	public String getUpdateButton() {
		return updateButton;
	}

	public String getUpdateAndAddNew() {
		return updateAndAddNew;
	}

	/**
	 * The cancel value is kept in this class's own field through these overrides of AddCIForm's
	 * accessors.
	 */
	@Override
	public String getCancel() {
		return cancel;
	}

	public void setUserID(String userID) {
		this.userID = userID;
	}

	public void setDivToShow(String divToShow) {
		this.divToShow = divToShow;
	}

	public void setAddButton(String addButton) {
		this.addButton = addButton;
	}

	public void setAddAndAddNew(String addAndAddNew) {
		this.addAndAddNew = addAndAddNew;
	}

	public void setUpdateButton(String updateButton) {
		this.updateButton = updateButton;
	}

	public void setUpdateAndAddNew(String updateAndAddNew) {
		this.updateAndAddNew = updateAndAddNew;
	}

	@Override
	public void setCancel(String cancel) {
		this.cancel = cancel;
	}

	public String getUpdateMyDetails() {
		return updateMyDetails;
	}

	public void setUpdateMyDetails(String updateMyDetails) {
		logger.log(Level.FINEST, "setting updateMyDetails...{0}", updateMyDetails);
       this.updateMyDetails = updateMyDetails;
	}

	public String getMailAccessDetails() {
      return this.mailAccessDetails;
	}

	public void setMailAccessDetails(String mailAccessDetails) {
		logger.log(Level.FINEST, "setting mailAccessDetails ...{0}", mailAccessDetails);
       this.mailAccessDetails = mailAccessDetails;
	}

	public String getDescription() {
	     return this.description;
	}

	public void setDescription(String description) {
		logger.log(Level.FINEST, "setting description ...{0}", description);
       this.description = description;
	}

	/**
	 * Delegates to LocaleUtil's singleton and returns its result as is; getCost is the only caller
	 * shown.
	 */
	private String formatFF(String doller)
	{
		String num = LocaleUtil.getInstance().getLocaleNumber(doller);
		return num;
	}

	public void setManagerRole(Integer managerRole){
		this.managerRole = managerRole;
	}
	public Integer getManagerRole(){
		return managerRole;
	}

	public void setAddReqButton(String addReqButton){
		this.addReqButton = addReqButton;
	}
	public String getAddReqButton(){
		return addReqButton;
	}
	public Boolean getImportFromAD() {
		return importFromAD;
	}

	public void setImportFromAD(Boolean importFromAD) {
		this.importFromAD = importFromAD;
	}


	public Boolean getImportFromLDAP() {
		return importFromLDAP;
	}
	
	public void setLdapId(String Ldapid) {
		this.Ldapid = Ldapid;
	}
	
	public String getLdapId() {
		return Ldapid;
	}
	
	public void setUserDn(String LdapDn) {
		this.LdapDn = LdapDn;
	}

	public String getUserDn() {
		return LdapDn;
	}
	
	
	public void setToMove(String tomove) {
		logger.log(Level.FINEST, "setting tomove...{0}", tomove);
		this.tomove = tomove;
	}

	public String getToMove() {
		logger.log(Level.FINEST, "getting tomove...{0}", tomove);
		return this.tomove;
	}
	public void setImportFromLDAP(Boolean importFromLDAP) {
		this.importFromLDAP = importFromLDAP;
	}

	public String getDomainID() {
		return domainID;
	}
	public void setDomainID(String domainID) {
		this.domainID = domainID;
	}
	public String getUserDomain() {
		// Changes state on read: a null, empty or all-space domain is replaced by "-" in the field
		// itself. For example, after setUserDomain("  "), this returns "-" and keeps returning it.
		if(userDomain == null || "".equals(userDomain.trim())) 
			userDomain = "-";
		return userDomain;
	}
	public void setUserDomain(String userDomain) {
		this.userDomain = userDomain;
	}
	
	public Boolean getCanApprovePO() {
		return canApprovePO;
	}
	
	public void setCanApprovePO(Boolean canApprovePO) {
		this.canApprovePO = canApprovePO;
	}
	/**
	 * approveLimit and approveLimitValue are two separate strings; no conversion or check links
	 * them.
	 */
	public String getApproveLimit() {
		return approveLimit;
	}
	public String getApproveLimitValue() {
		return approveLimitValue;
	}
	public void setApproveLimitValue(String approveLimitValue) {				
		this.approveLimitValue = approveLimitValue;
	}
	
	public void setApproveLimit(String approveLimit) {

		this.approveLimit = approveLimit;
	}

	public String getSite() {
		return this.site;
	}
	public void setSite(String site) {
		this.site=site;
	}

	public Boolean getCanApproveSR() {
		return canApproveSR;
	}
	
	public void setCanApproveSR(Boolean canApproveSR) {
		this.canApproveSR = canApproveSR;
	}
	public Boolean getIsFromAPI() {
		return isFromAPI;
	}
	
	/**
	 * The Boolean argument is unboxed into the primitive field, so null throws
	 * NullPointerException here.
	 */
	public void setIsFromAPI(Boolean isFromAPI) {
		this.isFromAPI = isFromAPI;
	}
	/**
	 * This flag and the CSV and export/import flags below start as false.
	 */
	private Boolean moveAssetsAlso = false;
	public void setMoveAssetsAlso(Boolean moveAssetsAlso) {		
		this.moveAssetsAlso = moveAssetsAlso;
	}
	public Boolean getMoveAssetsAlso() {
		return this.moveAssetsAlso;
	}
	private Boolean importFromCSV = false;
	public Boolean getImportFromCSV() {	
		return importFromCSV;
	}
	public void setImportFromCSV(Boolean importFromCSV) {
		this.importFromCSV = importFromCSV;
	}
	private Boolean isFromExporImort = false;
	public Boolean getIsFromExporImort() {	
		return isFromExporImort;
	}
	public void setIsFromExporImort(Boolean isFromExporImort) {
		this.isFromExporImort = isFromExporImort;
	}
	/**
	 * The only flag here that starts as true.
	 */
	private Boolean isLog = true;
	public Boolean getIsLog() {	
		return isLog;
	}
	public void setIsLog(Boolean isLog) {
		this.isLog = isLog;
	}
	public Boolean getAllowedToViewCost() {
		return this.allowedToViewCost;
	}
	public void setAllowedToViewCost(Boolean allowedToViewCost) {
		this.allowedToViewCost = allowedToViewCost;
	}
	/**
	 * Unlike the Boolean flags above, these three use primitive boolean accessors, so they cannot
	 * be null.
	 */
	private boolean isFromRequest = false;
	public boolean getIsFromRequest() {
		return this.isFromRequest;
	}
	public void setIsFromRequest(boolean isFromRequest) {
		this.isFromRequest = isFromRequest;
	}
	
	private boolean isVipUser = false;
	public boolean getIsVipUser() {
		return this.isVipUser;
	}
	public void setIsVipUser(boolean isVipUser) {
		this.isVipUser = isVipUser;
	}
	
	private boolean isOrgAdmin = false;
	public boolean getIsOrgAdmin() {
		return isOrgAdmin;
	}

	public void setIsOrgAdmin(boolean isOrgAdmin) {
		this.isOrgAdmin = isOrgAdmin;
	}
	/**
	 * emailList and mailList are two separate fields with no link between them.
	 */
	private String emailList;

	public String getEmailList() {
		return emailList;
	}

	public void setEmailList(String emailList) {
		this.emailList = emailList;
	}
	private String mailList;

	public String getMailList() {
		return mailList;
	}

	public void setMailList(String mailList) {
		this.mailList = mailList;
	}

	public String getSdpAPIKey() {
		return sdpAPIKey;
	}

	public void setSdpAPIKey(String sdpAPIKey) {
		// Logs only a fixed message, not the key itself; the expiry setter below does the same.
		logger.log(Level.FINEST, "Setting SDP API Key in form");
		this.sdpAPIKey = sdpAPIKey;
	}

	public String getApiKeyExpiry() {
		return apiKeyExpiry;
	}

	public void setApiKeyExpiry(String apiKeyExpiry) {
		logger.log(Level.FINEST, "Setting SDP API key expiry in form");
		this.apiKeyExpiry = apiKeyExpiry;
	}
	
	/**
	 * Stored and returned by reference, so changes a caller makes to the JSONObject show through
	 * the form.
	 */
	private JSONObject userUDFJSON  = null ;
	
	public JSONObject getUserUDFJSON() {
		return userUDFJSON;
	}

	public void setUserUDFJSON(JSONObject userUDFJSON) {
		this.userUDFJSON = userUDFJSON;
	}

	}
