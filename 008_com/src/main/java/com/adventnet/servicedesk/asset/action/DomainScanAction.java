/*
 * Handles a Struts request that starts, stops or prepares an asset scan, and only when the Assets
 * module is on, the user holds a scan role and MDHSettings reports isITHelpdesk. After refusing
 * scans while schedule compliance runs, execute branches on scanType and the related parameters.
 * Domain scans pass DC checks and then either prepare the OU selection page, scan selected OUs, or
 * scan the whole domain. Group scans cover chosen workstations, and network scans either start or
 * show the network page. Each scan starts DomainScanner.startScan on a new thread carrying the
 * caller's credential and HTTP session, and puts the audit id on the request. checkDomainValidity
 * and checkNetworkValidity throw ServiceDeskException codes that execute's catch turns into
 * localized messages, and getComputers maps resource ids to names.
 */
package com.adventnet.servicedesk.asset.action;

import com.adventnet.authentication.Credential;
import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.ServiceDeskException;
import com.adventnet.servicedesk.asset.OUImporter;
import com.adventnet.servicedesk.asset.discovery.DiscoveryStatusMonitor;
import com.adventnet.servicedesk.asset.discovery.DomainScanner;
import com.adventnet.servicedesk.asset.form.AssetListViewForm;
import com.adventnet.servicedesk.asset.util.AssetUtil;
import com.adventnet.servicedesk.asset.util.DiscoveryUtil;
import com.adventnet.servicedesk.cmdb.util.CMDBUtil;
import com.adventnet.servicedesk.common.StringUtil;
import com.adventnet.servicedesk.setup.util.ADUtil;
import com.adventnet.servicedesk.software.util.ComplianceCalculationUtil;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.MSPFactory;
import com.adventnet.servicedesk.utils.MSPThreadLocal;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.servicedesk.asset.dc.DCAPIChannel;
import com.calvodex.servicedesk.asset.util.DCBundlingUtil;

import java.io.IOException;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * Struts reuses one action instance across requests, so every per-request value here is kept in
 * locals; the only field is the logger.
 */
public class DomainScanAction extends Action{

 private static Logger logger = Logger.getLogger(DomainScanAction.class.getName());


 /**
  * When the gate fails, only AuthError is returned. Otherwise every path ends at forwardPath,
  * except the compliance refusal, the stop request and the POST and permission refusals, which
  * return early.
  */
 @Override
 public ActionForward execute(ActionMapping mapping, ActionForm form,
   HttpServletRequest request, HttpServletResponse response)
   throws IOException, ServletException, Exception {
	  
   // All three conditions must hold, and either of the two roles is enough.
   if (ServiceDeskUtil.getInstance().isModuleEnabled("Assets") && 
         (ServiceDeskUtil.getInstance().isUserContainsRole("CreateInventoryWS")
            || ServiceDeskUtil.getInstance().isUserContainsRole("Scan Now"))
         && MDHSettings.getInstance().isITHelpdesk()){
	  
	  AssetListViewForm sform = (AssetListViewForm) form;
	  // Default forward, kept by the OU page and network page branches and by any exception thrown
	  // before a branch replaces it.
	  String forwardPath = "showOUPage";
	  String domain = request.getParameter("domain");
	  String scanType = request.getParameter("scanType");
	  // Boolean.valueOf yields false for a missing parameter, so isRefresh is true only when the
	  // value is "true" in any letter case.
	  boolean isRefresh = Boolean.valueOf(request.getParameter("isRefresh"));
	  String isgroupScan = request.getParameter("isgroupScan");
	  String type = request.getParameter("type");
	  try{
		 request.setAttribute("tabName",ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.header.admin"));
		 // The compliance guard applies only to these four values. For example, type "Workstation"
		 // with no scanType logs the sub-module "Workstation scan", flags compliance_running and
		 // returns without scanning.
		 if(ComplianceCalculationUtil.getInstance().isScheduleComplianceRunning() && ("Workstation".equals(type) || "Server".equals(type) || "network".equals(scanType) || "domain".equals(scanType)))
		 {
				// scanType is preferred over type, and "-" is used when both are null.
				String subModule = scanType==null?type:scanType;
				subModule = subModule == null ? "-": subModule;
				subModule = subModule + " scan";
				ServiceDeskUtil.getInstance().populateSystemLog("Scan", subModule, "Unable to scan, CAUSE : Schedule compliance is running", "", 2, 4);
				request.setAttribute("compliance_running", "true");
				return mapping.findForward("showDiscoveryPage");
				
		 }
		 // The mere presence of stopScan stops the discovery registered under the KEY parameter.
		 // Returning null tells Struts the response is already handled, so no page is forwarded.
		 String stopScan=request.getParameter("stopScan");
		 if(stopScan!=null){
			DiscoveryStatusMonitor discoveryMonitorObject = DiscoveryStatusMonitor.getInstance();
			String key = request.getParameter("KEY");
			discoveryMonitorObject.stopDiscovery(key.trim());
			return null;
		 }	
		 if(type!=null){
			 request.setAttribute("type",type);
		 }
		 request.setAttribute("refresh",isRefresh);
		 request.setAttribute("scanType",scanType);
		 String name = "";
		 // With a domain id the display name comes from the DomainInfo row, otherwise from the
		 // name parameter. A non-numeric id makes new Long throw NumberFormatException, which
		 // lands in the generic catch below.
		 if (domain != null) {
			 DataObject dObject = AssetUtil.getInstance().getDomainInfo(new Long(domain));
			 // An empty result raises ER_NO_DATA_EXISTS, which the ServiceDeskException catch maps
			 // to a scanType-specific message.
			 if (dObject.isEmpty()) {
				 ServiceDeskException sde = new ServiceDeskException("Data does not exist.");
				 sde.setErrorCode(ServiceDeskUtil.getInstance().getAdventNetErrorCode("ER_NO_DATA_EXISTS"));
				 throw sde;
			 }
			 name = (String) dObject.getFirstValue("DomainInfo", "DOMAINNAME");
			 logger.log(Level.INFO,"DEBUG :domin");
		 } else {
			 name = request.getParameter("name");
		 }
		 request.setAttribute("discovering",name);
		 // Every domain sub-step first needs DC to be configured, then compatible, then a DC API
		 // key for the user, checked in that order.
		 if (scanType != null && scanType.equalsIgnoreCase("domain")) {
			String subScanType = request.getParameter("subScanType");
			System.out.println(" subScanType*** = "+subScanType);
			/* Check DC is available and compatible */
			if(!DCBundlingUtil.getInstance().isDCConfigured())
			{
					ServiceDeskException dcse = new ServiceDeskException("DC has not been configured.");
				 	dcse.setErrorCode(ServiceDeskUtil.getInstance().getAdventNetErrorCode("ER_DC_NOT_CONFIGURED"));
				 	throw dcse;
			}
			if(!DCBundlingUtil.getInstance().isDCCompatible())
			{
					ServiceDeskException dcse = new ServiceDeskException("The version of Desktop Central integrated is not compatible with ServiceDesk Plus.");
				 	dcse.setErrorCode(ServiceDeskUtil.getInstance().getAdventNetErrorCode("ER_DC_NOT_COMPATIBLE"));
				 	throw dcse;
			}
			/* Get the DC API key of the user */
			DCAPIChannel apiChannel = new DCAPIChannel();
			 String dcAPIKey=null;
			 // Any failure to fetch the key is replaced by ER_DC_USER_NOT_AVAILABLE, and the
			 // original exception is not kept.
			 try{
			 dcAPIKey = apiChannel. getAPIKeyOfDCForUser();
			 }catch(Exception e){
				 	ServiceDeskException dcse = new ServiceDeskException("Your account is not available in the Desktop Central to proceed this operation.");
				 	dcse.setErrorCode(ServiceDeskUtil.getInstance().getAdventNetErrorCode("ER_DC_USER_NOT_AVAILABLE"));
				 	throw dcse;
			 }
			 // Without subScanType the request only prepares the OU selection page: site list,
			 // stored domain credentials and an OUImporter, and no scan starts.
			 if (subScanType == null) {
				 request.setAttribute("domainId",domain);
				 request.setAttribute("scanType",request.getParameter("scanType"));
				 request.setAttribute("name",name);	
				 Long loggedUserID = ServiceDeskUtil.getInstance().getLoggedInUserID(request);
				 Map userSites = null;
				 // Under restricted access the site list is limited to the logged-in user's sites.
				 if(ServiceDeskUtil.getInstance().isRestrictedAccess())
			 {
				 userSites = AssetUtil.getInstance().getUserSites(loggedUserID);
			 }
				 else
				 {
					 userSites = AssetUtil.getInstance().getAllSites();
				 }
				 request.setAttribute("usersites",userSites);
				
				 // checkDomainValidity throws unless the host is Windows, the shared-domain rules
				 // pass and both login and password are stored, so the lines below always get a
				 // name and credentials.
				 Properties domainInfoProp = checkDomainValidity(domain, request);
				 String domainName = domainInfoProp.getProperty("domainName");
				 String serverName = domainInfoProp.getProperty("serverName");
				 String userName = domainInfoProp.getProperty("userName");
				 String passWord = domainInfoProp.getProperty("passWord");
				 	// The credentials are written to the framework table before the importer is
				 	// built from the same values.
				 	ADUtil.getInstance().addOrUpdateDomainDetailsInFWTable(domainName,userName,passWord,serverName,null);
				   String objectType = "computer";
				   request.setAttribute("domainName",domainName);
				   request.setAttribute("isRefresh",isRefresh);
				   request.setAttribute("objectType",objectType);
				   // The importer is handed to the page through the request with the object type
				   // fixed to "computer".
				   OUImporter ouImporter = new OUImporter(domainName, serverName, userName,passWord,objectType,isRefresh);
				   request.setAttribute("OUIMPORTER",ouImporter);

				   // A missing or blank controller name, which checkDomainValidity returns as ""
				   // when no SDActiveDirectoryInfo row exists, marks the domain as a workgroup.
				   if (serverName == null || "".equals(serverName.trim())) {
					request.setAttribute("isWorkgroup","true");
				}
			 } else if (subScanType.equalsIgnoreCase("ou")) {
				  // Starting a scan requires POST, and any other method gets AuthError before
				  // anything runs.
				  if (!"POST".equals(request.getMethod())) {
					 return mapping.findForward("AuthError");
				 }	 
			 	 // The timestamp makes each OU scan of the same domain get its own key, unlike the
			 	 // whole-domain key below.
			 	 String key = "DOMAIN_"+domain+"_"+System.currentTimeMillis();
				 String[] selectedOUs = request.getParameterValues("selectedOUs");
				 request.setAttribute("id",domain);
				 // The returned properties are ignored here, and the call is made only for the
				 // checks that throw.
				 checkDomainValidity(domain, request);
				  // The credential is read on the request thread and restored inside run, because
				  // the new thread would otherwise start without it.
				  Credential cred = AuthUtil.getUserCredential();
				 DomainScanner scanner = new DomainScanner(selectedOUs,subScanType, domain, request.getParameter("sites"),key, ServiceDeskUtil.getInstance().getUserId());
				 scanner.setDomainId(Long.parseLong(domain));
				 Long auditId = scanner.getAuditId();
				 scanner.setDCAPIKey(dcAPIKey);
				 // The session is captured as final so the anonymous Runnable can pass it to
				 // startScan after this request has returned.
				 final HttpSession httpsession = request.getSession();
				 // The scan runs on a new, unpooled thread, so the response returns at once with
				 // the audit id that the discovery page follows.
				 new Thread(new Runnable() {
					 @Override
						 public void run() {
						 if(cred != null){
							  AuthUtil.setUserCredential(cred);
						 }
					 scanner.startScan(httpsession);
					 }
				}).start();
				 request.setAttribute("audit_token_id",auditId.toString());
				 request.setAttribute("type","domains");
				 forwardPath = "showDiscoveryPage";
			 } else if (subScanType.equalsIgnoreCase("domain")) {
				 if (!"POST".equals(request.getMethod())) {
					 return mapping.findForward("AuthError");
				 }
				 request.setAttribute("domainId",domain);
				String[] domains = {domain};
			    // With no timestamp, every whole-domain scan of one domain uses the same key.
			    String key = "DOMAIN_"+domain;
			    DomainScanner scanner = new DomainScanner(domains,subScanType, null, request.getParameter("sites"),key, ServiceDeskUtil.getInstance().getUserId());
				Long auditId = scanner.getAuditId();
				scanner.setDCAPIKey(dcAPIKey);
				 Credential cred = AuthUtil.getUserCredential();
				final HttpSession httpsession = request.getSession();
				new Thread(new Runnable() {
				@Override
					public void run() {
					if(cred != null){
						 AuthUtil.setUserCredential(cred);
					}
				   scanner.startScan(httpsession);
					}
				}).start();
				// KEY is exposed on the request, and the stopScan path above reads a KEY parameter
				// to stop the discovery registered under it.
				request.setAttribute("KEY",key);
				request.setAttribute("audit_token_id",auditId.toString());
				forwardPath = "showDiscoveryPage";
			 }
		 } else if(isgroupScan != null && isgroupScan.equalsIgnoreCase("true")){
			 String wsId = request.getParameter("wsId");
			 String ciId = request.getParameter("ciId");
			 // The ciId parameter wins over the form value. The form value is cleared after
			 // reading so a later request on the same form does not pick it up again.
			 if(ciId==null){
				 ciId = sform.getCiId();
			 }
			 sform.setCiId(null);
			 // When CI ids are present they replace any wsId parameter. For example, "11;12"
			 // becomes a two-element vector, CMDBUtil maps it to resource ids, and these are
			 // joined again with ';'.
			 if(ciId!= null){
				 request.setAttribute("ciId",ciId);
				 logger.log(Level.INFO,": Selected CIIDs{0} and Respective wsIds{1}", new Object[]{ciId,wsId});
				 StringUtil strUtil = new StringUtil();
				 Vector v = strUtil.makeVector(ciId,";");
				 Vector wsIdVec = CMDBUtil.getInstance().getResourceIDVec(v);
				 wsId = strUtil.makeSeparatedString(wsIdVec,";");
			 }
			 request.setAttribute("isgroupScan","true");
			 // With no ids at all, the discovery page is shown and no scan starts.
			 if (wsId == null || wsId.trim().equals("")) {
				forwardPath = "showDiscoveryPage";
			 }
			 else{
				 String key = "GROUP_SCAN_"+System.currentTimeMillis();
				 StringUtil strUtil = new StringUtil();
				 Vector v = strUtil.makeVector(wsId,";");
				 String[] wsIds = new String[v.size()];
				 // Under restricted access each id is checked in order, and one disallowed id
				 // aborts the whole request with AuthError before any thread starts. A non-numeric
				 // id throws NumberFormatException into the generic catch.
				 for(int i=0;i<v.size();i++){
					wsIds[i] = (String)v.get(i);	
					 if(ServiceDeskUtil.getInstance().isRestrictedAccess()){
					 boolean isUserAllowedToViewAsset = AssetUtil.getInstance().isUserAllowed(ServiceDeskUtil.getInstance().getUserId(),Long.parseLong(wsIds[i]));
					 if(!isUserAllowedToViewAsset){
					 	request.setAttribute("technicianAllowed","false");
						return mapping.findForward("AuthError");
					 }
				 }
				 }
				 // Names come back in the same order as the ids, and an id with no Resources row
				 // leaves a null entry.
				 String[] workstations = getComputers(wsIds);
				 DomainScanner scanner = new DomainScanner(workstations,"group", null, null,key,ServiceDeskUtil.getInstance().getUserId());
				 final HttpSession httpsession = request.getSession();
				 Long auditId = scanner.getAuditId();
				 Credential cred = AuthUtil.getUserCredential();
				 new Thread(new Runnable() {	
					@Override
					public void run() {
					 if(cred != null){
						 AuthUtil.setUserCredential(cred);
					}
					 scanner.startScan(httpsession);
					}
				}).start();
				 request.setAttribute("audit_token_id",auditId.toString());
				 // The count is the number of requested ids, including any whose name resolved to
				 // null.
				 request.setAttribute("last_scan_total_count",Integer.toString(workstations.length));
				 // Removes the type attribute set near the top so the discovery page does not get
				 // it in group mode.
				 request.removeAttribute("type");
				forwardPath = "showDiscoveryPage";
			}
		 } else {
				String subScanType = request.getParameter("subScanType");
				System.out.println("NET WORK SCAN = "+subScanType);
				System.out.println("NET WORK SITE = "+request.getParameter("site"));
				 // An exact, case-sensitive "network" sub-type starts a network scan; any other
				 // value only prepares the network page.
				 if(subScanType != null && subScanType.equals("network") )
				 {
					 System.out.println("YES COMING-1");
					request.setAttribute("isNetworkScan","true");
					request.setAttribute("name",name);
					String network = request.getParameter("network");
					String key = "NETWORK_"+network+"_"+System.currentTimeMillis();
					String[] networks = {network};
					// The scanner gets scanType as its mode and the siteId parameter, whereas the
					// domain branches pass subScanType and the sites parameter.
					DomainScanner scanner = new DomainScanner(networks,scanType, null, request.getParameter("siteId"),key, ServiceDeskUtil.getInstance().getUserId());
					// The network id must parse as a long, or the generic catch reports a start
					// failure.
					scanner.setNetworkId(Long.parseLong(network));
					Long auditId = scanner.getAuditId();
					final HttpSession httpsession = request.getSession();
					Credential cred = AuthUtil.getUserCredential();
					new Thread(new Runnable() {
						@Override
						public void run() {
							if(cred != null){
							  AuthUtil.setUserCredential(cred);
							}
							scanner.startScan(httpsession);
						}
					}).start();
				 request.setAttribute("id",network);
				 request.setAttribute("type","networks");
				 request.setAttribute("audit_token_id",auditId.toString());
				 forwardPath = "showDiscoveryPage";					
			 }
			 else
			 {
				 // The attributes are set before checkNetworkValidity, so when it throws they are
				 // still on the request and the forward stays showOUPage.
				 request.setAttribute("isNetworkScan","true");
				 request.setAttribute("network",request.getParameter("network"));
				 request.setAttribute("scanType",request.getParameter("scanType"));			 
				 request.setAttribute("name",name);	 
				 Long loggedUserID = ServiceDeskUtil.getInstance().getLoggedInUserID(request);
				 Map userSites = null;
				 if(ServiceDeskUtil.getInstance().isRestrictedAccess())
				 {
					  userSites = AssetUtil.getInstance().getUserSites(loggedUserID);
				 }
				 else
				 {
				  	userSites = AssetUtil.getInstance().getAllSites();
				 }
			 	 request.setAttribute("usersites",userSites);
				 String network = request.getParameter("network");
				 checkNetworkValidity(network);
				 forwardPath = "showOUPage";
			 }
		 }
	  } 
	  catch(ServiceDeskException sde)
	  {
		  logger.log(Level.SEVERE,"Exception while Scanning Domain  : ",sde);
		  // Maps error-code names to messages for AssetUtil.handleException. The no-data text
		  // depends on scanType, and the shared-domain entry reuses the exception's own message.
		  Hashtable ht = new Hashtable();
		  request.setAttribute("errorMessage",sde.getMessage());
		  String errMsg_1 = null;
		  if("domain".equalsIgnoreCase(scanType)){
			  errMsg_1 = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.inventory.domainScanAction.noDomainMsg");
		  }
		  else{
			  errMsg_1 = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.inventory.nwAction.noLoginMsg");
		  }
		    ht.put("ER_NO_DATA_EXISTS",errMsg_1);
		  String errMsg_2 = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.inventory.domainScanAction.noDomainLoginMsg");
			 ht.put("ER_INVALID_ARGUMENT",errMsg_2);
		  String errMsg_3 = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.inventory.domainScanAction.nonWindowsMsg"); 
			ht.put("ER_UNSUPPORTED_OPERATION",errMsg_3);
		  String errMsg_4 = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.inventory.domainScanAction.ownerAssignException");
			ht.put("Default_Message",errMsg_4);
		  String errMsg_5 = sde.getMessage();
			ht.put("ERR_SHARED_DOMAIN_SCAN_ALLACC",errMsg_5);
		  System.out.println("errcodeeeeeeee "+sde.getErrorCode());
		  // Only for error code 18008 is the domain id passed on as editDomainId.
		  if (sde.getErrorCode() == 18008) {
			  request.setAttribute("editDomainId",domain);
		  } 
		  AssetUtil.handleException(sde.getErrorCode(),request,ht);
	  }
	  catch(Exception e)
	  {
			// Any other exception adds a generic failure message and falls through to whatever
			// forwardPath was set before the failure.
			logger.log(Level.SEVERE,"Issue while discovering the domains.",e);
			String errMsg = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.inventory.domainScanAction.discoveryStartProblem");
			ServiceDeskUtil.addFailureMessage(request,errMsg,true);
	  }
	  return mapping.findForward(forwardPath);
   } else {
	   logger.log(Level.SEVERE, "User does not have sufficient permission to start a scan.");
	   return mapping.findForward("AuthError");
   }
 }

 /**
  * Checks run in this order: host OS, shared-domain account rules under an MSP license, domain
  * existence, then stored login and password. Returns domainName, serverName, userName and
  * passWord, with serverName "" when no controller row exists.
  */
 private Properties checkDomainValidity(String domain, HttpServletRequest request) throws Exception{
   Properties domainInfoProp = new Properties();
   logger.log(Level.INFO,"OS : {0}",System.getProperty("os.name"));
   // os.name must contain "Windows" with that exact case. For example, "Linux" gives indexOf -1
   // and throws ER_UNSUPPORTED_OPERATION.
   if (System.getProperty("os.name").indexOf("Windows") == -1) {
    String msg = "Domain scan cannot be performed in non-windows OS.";
    logger.log(Level.SEVERE,msg);
    ServiceDeskException sde = new ServiceDeskException(msg);
    sde.setErrorCode(ServiceDeskUtil.getInstance().getAdventNetErrorCode("ER_UNSUPPORTED_OPERATION"));
    throw sde;
   }
   
   if(ServiceDeskUtil.getInstance().isMSPLicense())
   {
		// The domain id here is read from the request's domain parameter, the same value both
		// callers pass as the domain argument.
		if(MSPFactory.getMSPAssetUtil().isSharedDomain(new Long(request.getParameter("domain"))))
		{
			// The account id is read under key "1" of MSPThreadLocal. An id of 0 is rejected the
			// same way as an account the domain is not shared with.
			String accId = (String)MSPThreadLocal.get().get("1");
			Long accIdL = new Long(accId);
			Long domainId = new Long(request.getParameter("domain"));
			if(accIdL.longValue() == 0 || !MSPFactory.getMSPAssetUtil().isDomainSharedForAccount(domainId, accIdL))
			{
				ServiceDeskException sde = new ServiceDeskException("Shared Domains can be scaned only after selecting the account. ");
				sde.setErrorCode(ServiceDeskUtil.getInstance().getAdventNetErrorCode("ERR_SHARED_DOMAIN_SCAN_ALLACC"));
				throw sde;
			}
		}
   }
   
   
   DataObject dObject = AssetUtil.getInstance().getDomainInfo(new Long(domain));
   if (dObject.isEmpty()) {
    ServiceDeskException sde = new ServiceDeskException("Data does not exist.");
    sde.setErrorCode(ServiceDeskUtil.getInstance().getAdventNetErrorCode("ER_NO_DATA_EXISTS"));
    throw sde;
   }
   dObject = (DataObject) dObject.clone();
   Row domainRow = dObject.getFirstRow("DomainInfo");
   String domainName = (String) domainRow.get("DOMAINNAME");
   // Both the login and the password tables must be present, or a localized "not configured"
   // message is thrown with ER_INVALID_ARGUMENT.
   if (dObject.containsTable("PasswordInfo") && dObject.containsTable("DomainLoginInfo")) {
    String domainController = "";
    String domainLoginName = "";
    String domainPassword = "";
    if(dObject.containsTable("DomainLoginInfo")){
    	 Row row = dObject.getFirstRow("DomainLoginInfo");
    	 domainLoginName = (String) row.get("DOMAINLOGINNAME");
    }
    
    if(dObject.containsTable("PasswordInfo")){
    	 Row row = dObject.getFirstRow("PasswordInfo");
         domainPassword = (String) row.get("DOMAINPASSWORD");
    }
    // The controller row is optional, and without it the caller treats the domain as a workgroup.
    if(dObject.containsTable("SDActiveDirectoryInfo"))
    {
    	Row row = dObject.getFirstRow("SDActiveDirectoryInfo");
    	domainController = (String) row.get("SERVER_NAME"); 
    }
        // Properties rejects null values, so a null column value here throws NullPointerException,
        // which execute reports as a generic start failure.
        domainInfoProp.setProperty("domainName", domainName);
        domainInfoProp.setProperty("serverName", domainController);
        domainInfoProp.setProperty("userName", domainLoginName);
        domainInfoProp.setProperty("passWord", domainPassword);
        return domainInfoProp;
   } else {
    String msg = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.asset.login.password.notconfigured.message");
    logger.log(Level.SEVERE,msg);
    ServiceDeskException sde = new ServiceDeskException(msg);
    sde.setErrorCode(ServiceDeskUtil.getInstance().getAdventNetErrorCode("ER_INVALID_ARGUMENT"));
    throw sde;
   }
 }

 /**
  * Throws ER_NO_DATA_EXISTS for an unknown network. It also throws ER_INVALID_ARGUMENT when
  * agent-mode scan is off and no credential is stored for the network.
  */
 private void checkNetworkValidity(String network) throws Exception{
   DataObject dObject = AssetUtil.getInstance().getNetworkInfo(new Long(network));
   if (dObject.isEmpty()) {
    ServiceDeskException sde = new ServiceDeskException("Data does not exist.");
    sde.setErrorCode(ServiceDeskUtil.getInstance().getAdventNetErrorCode("ER_NO_DATA_EXISTS"));
    throw sde;
   }
   Boolean isAgentModeScan = (Boolean)dObject.getFirstValue("DiscoveryConfiguration","WINDOWSAGENTSCAN");
   // The && short-circuits, so the credential lookup runs only when WINDOWSAGENTSCAN is false.
   if(!isAgentModeScan && !DiscoveryUtil.getInstance().isNwCredentialAvailable(Long.parseLong(network))){
	  String msg = "Credential is not configured for the network.";
	  logger.log(Level.SEVERE,msg);
	  ServiceDeskException sde = new ServiceDeskException(msg);
	  sde.setErrorCode(ServiceDeskUtil.getInstance().getAdventNetErrorCode("ER_INVALID_ARGUMENT"));
	  throw sde;
  }
 }
 
   /**
    * Runs one Resources query per id and returns an array of the same length and order. Entries
    * stay null for ids with no row, and a non-numeric id throws NumberFormatException.
    */
   public String[] getComputers(String[] wsIds)throws Exception{
	   String[] workstation = new String[wsIds.length];
	   for(int i=0;i<wsIds.length;i++){
		Long wsId = new Long(wsIds[i]);
 	   	SelectQueryImpl sq =
		 new SelectQueryImpl(Table.getTable("Resources"));
		Criteria c = new Criteria(Column.getColumn("Resources","RESOURCEID"), wsId, 0);
		sq.setCriteria(c); 
		sq.addSelectColumn(Column.getColumn("Resources","RESOURCENAME"));
		sq.addSelectColumn(Column.getColumn("Resources","RESOURCEID"));
	    DataObject dObj =DataAccessUtil.getInstance().get(sq); 
	    if(dObj.containsTable("Resources")){
		 Iterator it = dObj.getRows("Resources");
		 // Only the first matching row is used, so at most one name is taken per id.
		 if(it.hasNext()){
		  Row row = (Row)it.next();
		  workstation[i] = (String)row.get("RESOURCENAME");
		 }
		}
	   }
	   return workstation;
	}
}
