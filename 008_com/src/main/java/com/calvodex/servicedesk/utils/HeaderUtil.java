/*
 * Builds the JSON objects that drive the web client's page header and its menus. The header is
 * filtered by build type (service desk, asset or remote asset), by which modules are enabled, by
 * the helpdesk context and by the current user's roles and permissions. getHeaderJSON is the main
 * entry point: it runs the other builders in turn and places each result under a fixed key of one
 * header object. The bridge implementation class is loaded by reflection, and only in service desk
 * builds, so in asset builds the local bridge variable stays null. Shared state is limited to a
 * lazily created instance and to cache entries for creator links and expired-license details. Most
 * builders catch their own exceptions and return whatever they had built before the failure.
 */
package com.calvodex.servicedesk.utils;

import com.adventnet.authentication.Credential;
import com.adventnet.authentication.saml.util.SamlUtil;
import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.cache.CacheManager;
import com.adventnet.servicedesk.asset.util.AssetUtil;
import com.adventnet.servicedesk.asset.util.WebRemoteUtil;
import com.adventnet.servicedesk.home.util.LicenseReminderUtil;
import com.adventnet.servicedesk.server.utils.SDClientUtil;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.setup.util.ADUtil;
import com.adventnet.servicedesk.setup.util.LDAPUtil;
import com.adventnet.servicedesk.setup.util.SSOUtil;
import com.adventnet.servicedesk.tools.ConnectionUtil;
import com.adventnet.servicedesk.util.AeSdpBridgeInterface;
import com.adventnet.servicedesk.util.CacheUtil;
import com.adventnet.servicedesk.utils.ADAuthenticationUtil;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDAuthorizationUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.StabilityGlobalConfigUtil;
import com.adventnet.tools.prevalent.CMDClass;
import com.adventnet.tools.prevalent.DataClass;
import com.adventnet.tools.prevalent.Details;
import com.adventnet.tools.prevalent.InputFileParser;
import com.adventnet.tools.prevalent.User;
import com.adventnet.tools.prevalent.Vendee;
import com.adventnet.tools.prevalent.Wield;
import com.calvodex.ads.fw.authentication.twofactor.ADSTwoFactorHandler;
import com.calvodex.common.util.TechnicianKeyUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.mdh.MDHUsers;
import com.calvodex.servicedesk.asset.util.DCBundlingUtil;
import com.calvodex.servicedesk.compliance.pii.PIIUtil;
import com.calvodex.servicedesk.notification.realtimenotification.websocket.Message;
import com.calvodex.servicedesk.notification.realtimenotification.websocket.NotificationUtil;
import com.calvodex.servicedesk.notification.util.TechnicianSpaceUtil;
import com.calvodex.servicedesk.perf.PerformanceUtil;
import com.calvodex.servicedesk.perf.task.DBBannerStatus;
import com.calvodex.servicedesk.setup.util.CSSUtil;
import com.calvodex.servicedesk.ssl.util.ImportSSLUtil;
import com.calvodex.zrmeinteg.config.ConfigurationInterface;
import com.calvodex.zrmeinteg.config.ZRConfigurator;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.Vector;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Keeps no per-request state: every method reads what it needs from the request, the session, the
 * helpdesk thread-local and global configuration, so one shared instance can serve every caller.
 */
public class HeaderUtil {
	
	/**
	 * Created on the first getInstance call and reused after that; no other code in this class
	 * assigns it.
	 */
	private static HeaderUtil headerUtil = null;
	
	/**
	 * Module identifiers in the form isModuleEnabled expects; the methods below pass the same
	 * strings as literals rather than through these constants.
	 */
	public static final String REQUEST_MODULE = "Requests";
	public static final String PROBLEM_MODULE = "ProblemModule";
	public static final String CHANGE_MODULE = "ChangeModule";
	public static final String RELEASE_MODULE = "ChangeModule";
	public static final String PROJECT_MODULE = "Projects";
	public static final String SOLUTION_MODULE = "Solutions";
	public static final String ASSET_MODULE = "Assets";
	public static final String PURCHASE_MODULE = "Purchase";
	public static final String CONTRACT_MODULE = "Contracts";
	public static final String REPORT_MODULE  = "Reports";
	public static final String REMOTEDESK_MODULE = "RemoteDesktop";
	public static final String SERVICE_CATALOG_MODULE = "ServiceCatalog";
	public static final String CMDB_MODULE = "CMDBModule";
	public static final String DASHBOARD_MODULE = "Dashboard";
	
	/**
	 * Creates the instance on the first call and returns that same object on every later call. The
	 * throws clause is wider than needed, because the body throws no checked exception.
	 */
	public static HeaderUtil getInstance() throws Exception{
		if(headerUtil == null){
			headerUtil = new HeaderUtil();
		}
		return headerUtil;
	}
	
	/**
	 * Starts from true and applies a chain of vetoes. The UI property can turn the link off. A
	 * SAML session hides it. Under LDAP or AD authentication, the session's showChangePassword
	 * attribute decides. On Windows hosts, an SSO login by the NTLM user additionally hides it.
	 * Any exception is printed and the value reached so far is returned. If the request has no
	 * session, getSession(false) returns null and the attribute read throws, so the method returns
	 * true.
	 */
	public Boolean showChangePW(HttpServletRequest request) {
		boolean showChangePW = true;
		try {
			String changePwdVisible = ServiceDeskUtil.getInstance().getUIConfigurationPropertyValue("show.change.pwd");
			// A missing property keeps the link visible. The comparison is case-sensitive, so
			// "true" keeps it, while "TRUE" or "false" hide it and skip every later check.
			showChangePW = changePwdVisible == null || "true".equals(changePwdVisible) ? true : false;
			if (showChangePW) {
				// String.valueOf turns a missing attribute into "null", so only a stored value
				// whose text is exactly "true" counts as a SAML login.
				if ("true".equals(String.valueOf(request.getSession(false).getAttribute("saml")))) {
					showChangePW = false;
				} else if (System.getProperty("os.name").indexOf("Windows") != -1) {
					HttpSession pwSession = request.getSession();
					String logged_user = (String) pwSession.getAttribute("NtlmUserName");
					String logged_domain = (String) pwSession.getAttribute("NtlmDomainName");
					// Computed before the authentication check but used only inside it, so an SSO
					// login hides the link only when LDAP or AD authentication is also enabled.
					boolean sso_enabled = SSOUtil.isSSOEnabled(logged_user, logged_domain);
					if (LDAPUtil.getInstance().isLDAPAuthenticationEnabled() || ADAuthenticationUtil.getInstance().isADAuthenticationEnabled()) {
						String changePwAttr =  (String) pwSession.getAttribute("showChangePassword");
						// A missing session attribute counts as allowed. Only an attribute holding
						// some text other than "true" hides the link.
						showChangePW = changePwAttr == null || "true".equals(changePwAttr);
						if ( sso_enabled ) {
							showChangePW = false;
						}
					}
				} else if (LDAPUtil.getInstance().isLDAPAuthenticationEnabled()){
					// On non-Windows hosts only LDAP authentication is consulted; AD and SSO
					// settings have no effect on this branch.
					HttpSession pwSession = request.getSession();
					String changePwAttr =  (String) pwSession.getAttribute("showChangePassword");
					showChangePW = changePwAttr == null || "true".equals(changePwAttr);
				}
			}
		}catch(Exception e) {
			e.printStackTrace();
		}
		return showChangePW;
	}

	public JSONArray getModulesJson(HttpServletRequest request) throws Exception{
		// Delegates the module tab list to ServiceDeskUtil, passing the remote-asset flag so that
		// it can drop modules for remote builds.
		return ServiceDeskUtil.getInstance().getModulesJson(request,AssetUtil.isRemote);
	}
	
	/**
	 * Returns asset-scan links as objects with url, i18n_key and a localized description, in this
	 * order: three setup links for SDAdmin, device scan, then CSV import. Service desk builds
	 * always get an empty array. An exception stops the build and returns the entries added so
	 * far.
	 */
	public JSONArray getScanJson(HttpServletRequest request){
		JSONArray tabsArray = new JSONArray();
		try{
			SDResourceBundle bnd = new SDResourceBundle(request);
			if(ServiceDeskUtil.getInstance().isAssetBuild()){
				JSONObject scanLinks = new JSONObject();
				// Uses container roles from the request, unlike the quick-action scan links
				// further down, which ask ServiceDeskUtil for roles.
				if(request.isUserInRole("SDAdmin")) {
		    		scanLinks.put("url", "/SetUpWizard.do?forwardTo=agentsettings");
			    	scanLinks.put("i18n_key","sdp.admin.leftpanel.assetmgmt.windowsscan.scansetting");
			    	scanLinks.put("description", bnd.getString("sdp.asset.scan.desc.agent"));
			    	tabsArray.put(scanLinks);
			    	scanLinks = new JSONObject();
			    	scanLinks.put("url", "/SetUpWizard.do?forwardTo=domain");
			    	scanLinks.put("i18n_key","common.windowscan");
			    	scanLinks.put("description", bnd.getString("sdp.asset.scan.desc.domainscan"));
			    	tabsArray.put(scanLinks);
			    	scanLinks = new JSONObject();
			    	scanLinks.put("url", "/SetUpWizard.do?forwardTo=network");
			    	scanLinks.put("i18n_key","common.networkscan");
			    	scanLinks.put("description", bnd.getString("sdp.asset.scan.desc.networkscan"));
			    	tabsArray.put(scanLinks);
				}
				// Demo builds never show the device scan link, even to users who hold the Scan Now
				// role.
				if(request.isUserInRole("Scan Now") && !SDDataManager.getInstance().isDemoBuild()){
					scanLinks = new JSONObject();
					scanLinks.put("url", "/NodeDiscovery.do?action=scanForm");
					scanLinks.put("i18n_key","sdp.admin.leftpanel.assetmgmt.devicescan");
					scanLinks.put("description", bnd.getString("sdp.asset.scan.desc.devicescan"));
					tabsArray.put(scanLinks);
				}
				// CSV import of CIs needs SDAdmin and is left out of remote asset builds.
				if (request.isUserInRole("SDAdmin") && !AssetUtil.isRemote) {
		    		scanLinks = new JSONObject();
			    	scanLinks.put("url", "/ImportCIs.do?operation=showImportCIForm");
			    	scanLinks.put("i18n_key","sdp.admin.requesterList.importFromCSV");
			    	scanLinks.put("description", bnd.getString("sdp.asset.scan.desc.csvimport"));
			    	tabsArray.put(scanLinks);
				}
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		return tabsArray;
	}
	
	
	/**
	 * Returns a list of menu groups, each holding an id, an i18n_key and an items array of links
	 * (url, i18n_key, id, and type "script" when the url is a javascript: call). The empty catch
	 * block means any exception silently yields only the groups completed so far.
	 */
	public JSONArray getQuickActionsMenu(HttpServletRequest request) {
		JSONArray quickActionsMenus = new JSONArray();
		JSONArray createNewLinksArr = new JSONArray();
		try
		{
			// Every use of sdpBridge in this method sits inside an isServiceDeskBuild block, so in
			// asset builds the null bridge is never called here.
			AeSdpBridgeInterface sdpBridge = null;
			if (ServiceDeskUtil.getInstance().isServiceDeskBuild()) {
				sdpBridge = (AeSdpBridgeInterface) Class.forName("com.adventnet.servicedesk.utils.AeSdpBridgeImpl").newInstance();
			}
			SDAuthorizationUtil sdpAuthUtil = ServiceDeskUtil.getSDAuthorizationUtil();
			ServiceDeskUtil sdUtil = ServiceDeskUtil.getInstance();
			// Compared without regard to case against "Requester" and "technician" below.
			String uType = sdUtil.getUserType();
			if (ServiceDeskUtil.getInstance().isServiceDeskBuild()) {
				if (ServiceDeskUtil.getInstance().isUserContainsRole("CreateRequests")) {
					JSONObject newRequestObject = new JSONObject();
					// All three variants open the same new-request page and differ only in label
					// and id. Requesters see "issue" when the service catalog is enabled and
					// "request" otherwise, while every other user type gets "incident".
					if (uType.equalsIgnoreCase("Requester")) {
						if (sdpBridge.isServiceCatalogModuleEnabled()) {
							newRequestObject.put("url", "/WorkOrder.do?woMode=newWO");
							newRequestObject.put("i18n_key", "common.issue");
							newRequestObject.put("id", "issue");
						} else {
							newRequestObject.put("url", "/WorkOrder.do?woMode=newWO");
							newRequestObject.put("i18n_key", "common.request");
							newRequestObject.put("id", "request");
						}
					} else {
						newRequestObject.put("url", "/WorkOrder.do?woMode=newWO");
						newRequestObject.put("i18n_key", "common.newrequest");
						newRequestObject.put("id", "incident");
					}
					createNewLinksArr.put(newRequestObject);
				}
				// Problems and changes need both an enabled module and a permission from the
				// authorization util. Requests and solutions below are gated only on a role.
				if (sdUtil.isModuleEnabled("ProblemModule") && sdpAuthUtil.isUserPermitted(request, "CreateProblems")) {
					JSONObject newProblemObject = new JSONObject();
					newProblemObject.put("url", "/AddNewProblem.cc?mode=view");
					newProblemObject.put("i18n_key", "common.newproblem");
					newProblemObject.put("id", "problem");
					createNewLinksArr.put(newProblemObject);
				}
				if (sdUtil.isModuleEnabled("ChangeModule") && sdpAuthUtil.isUserPermitted(request, "CreateChanges")) {
					JSONObject newChangeObject = new JSONObject();
					newChangeObject.put("url", "/AddNewChange.cc");
					newChangeObject.put("i18n_key", "common.change");
					newChangeObject.put("id", "change");
					createNewLinksArr.put(newChangeObject);
				}
				if (sdpBridge.isUserPermittedTo("AddProject")) {
					JSONObject newProjectObject = new JSONObject();
					newProjectObject.put("url", "/ProjectAction.do?submitaction=NewProject");
					newProjectObject.put("i18n_key", "common.project");
					newProjectObject.put("id", "project");
					createNewLinksArr.put(newProjectObject);
				}
				// Releases have no module of their own here: they need the change module to be
				// enabled and the CreateReleases permission.
				if (sdUtil.isModuleEnabled("ChangeModule") && sdpAuthUtil.isUserPermitted(request, "CreateReleases")) {
					JSONObject newReleaseObject = new JSONObject();
					newReleaseObject.put("url", "/ui/releases?mode=add");
					newReleaseObject.put("i18n_key", "common.release");
					newReleaseObject.put("id", "release");
					createNewLinksArr.put(newReleaseObject);
				}
				if (ServiceDeskUtil.getInstance().isUserContainsRole("CreateSolutions")) {
					JSONObject newSolutionObject = new JSONObject();
					newSolutionObject.put("url", "/AddSolution.do?submitaction=newsolution");
					newSolutionObject.put("i18n_key", "common.newsolution");
					newSolutionObject.put("id", "solution");
					createNewLinksArr.put(newSolutionObject);
				}
			}
			// The asset section needs the Assets module and the CreateInventoryWS role. The CI
			// entry is further limited to asset builds whose user has EnableCMDB and whose CMDB
			// module is on.
			if (sdUtil.isModuleEnabled("Assets") && ServiceDeskUtil.getInstance().isUserContainsRole("CreateInventoryWS")) {
				if (ServiceDeskUtil.getInstance().isAssetBuild() && ServiceDeskUtil.getInstance().isUserContainsRole("EnableCMDB")
						&& ServiceDeskUtil.getInstance().isModuleEnabled("CMDBModule")) {
					JSONObject newCIObject = new JSONObject();
					// Carries type "script" so the client runs the javascript: url, which opens a
					// dialog, instead of navigating to it.
					newCIObject.put("url", "javascript:showURLInDialog('/AddCI.do?mode=showDialog','closeButton=no,position=absolute,top=100,height=220,overflow=visible,left=350,modal=yes');");
					newCIObject.put("type", "script");
					newCIObject.put("i18n_key", "ae.cmdb.quicllicks.createnew.ci");
					newCIObject.put("id", "ci");
					createNewLinksArr.put(newCIObject);
				}
				JSONObject newAssetObject = new JSONObject();
				newAssetObject.put("url", "javascript:NewWindow('/AddCI.do?mode=showAssetDialog&newwindow=true&filter=allassetproducts', 'Add_New_Asset', '400', '420', 'no', 'center', '350', '100');");
				newAssetObject.put("type", "script");
				newAssetObject.put("i18n_key", "common.asset");
				newAssetObject.put("id", "asset");
				createNewLinksArr.put(newAssetObject);
				// Workstation, server and software-license links appear only in the default
				// helpdesk, while the generic asset link above appears in every helpdesk.
				if (MDHSettings.getInstance().isDefaultHelpdesk(MDHThreadLocal.getHelpdesk())) {
					JSONObject newWorkStationObject = new JSONObject();
					newWorkStationObject.put("url", "/ManualNodeAddition.do?mode=get");
					newWorkStationObject.put("i18n_key", "common.workstation");
					newWorkStationObject.put("id", "workstation");
					createNewLinksArr.put(newWorkStationObject);
					JSONObject newServerObject = new JSONObject();
					newServerObject.put("url", "/ManualNodeAddition.do?mode=get&isServer=true");
					newServerObject.put("i18n_key", "common.server");
					newServerObject.put("id", "server");
					createNewLinksArr.put(newServerObject);
					// Software licenses are hidden in remote builds, and license agreements
					// additionally require an asset build.
					if (!AssetUtil.isRemote) {
						JSONObject newSoftwareLicenseObject = new JSONObject();
						newSoftwareLicenseObject.put("url", "/SoftwareLicense.do?operation=new");
						newSoftwareLicenseObject.put("i18n_key", "common.swlicence");
						newSoftwareLicenseObject.put("id", "software");
						createNewLinksArr.put(newSoftwareLicenseObject);
						if (ServiceDeskUtil.getInstance().isAssetBuild()) {
							JSONObject LicenseAgreementObject = new JSONObject();
							LicenseAgreementObject.put("url", "/LicenseAgreement.do?operation=newagreement");
							LicenseAgreementObject.put("i18n_key", "sdp.software.license.agreement.new");
							LicenseAgreementObject.put("id", "license");
							createNewLinksArr.put(LicenseAgreementObject);
						}
					}
				}
			}
			// Purchase, contract and user-creation links are all withheld from remote asset
			// builds.
			if (!AssetUtil.isRemote) {
				if (sdUtil.isModuleEnabled("Purchase") ) {
					if (ServiceDeskUtil.getInstance().isUserContainsRole("CreatePurchaseOrder")) {
						JSONObject newPurchaseObject = new JSONObject();
						newPurchaseObject.put("i18n_key", "common.newpo");
						newPurchaseObject.put("url", "/PurchaseOrder.do?module=newPO&sectionLoad=false");
						newPurchaseObject.put("id", "purorder");
						createNewLinksArr.put(newPurchaseObject);
					}
					// A purchase request needs the CreatePR role and the purchase-request feature
					// to be switched on, in addition to the enabled Purchase module checked above.
					if (ServiceDeskUtil.getInstance().isUserContainsRole("CreatePR") && ServiceDeskUtil.getInstance().isPurchaseRequestEnabled()) {
						JSONObject newPurchaseObject = new JSONObject();
						newPurchaseObject.put("i18n_key", "common.purchase.request");
						newPurchaseObject.put("url", "/PurchaseRequest.do?task=newPR&sectionLoad=false");
						newPurchaseObject.put("id", "purreq");
						createNewLinksArr.put(newPurchaseObject);
					}
				}
				if(sdUtil.isModuleEnabled("Contracts") && ServiceDeskUtil.getInstance().isUserContainsRole("CreateContract")) {
					JSONObject newContractObject = new JSONObject();
					newContractObject.put("url", "/ContractDef.do?contractMode=newContract");
					newContractObject.put("i18n_key", "common.newcontract");
					newContractObject.put("id", "contract");
					createNewLinksArr.put(newContractObject);
				}
				// The branches are exclusive. A site admin on a non-MDH setup gets only the
				// requester and technician links. For example, a user holding both SDSiteAdmin and
				// SDAdmin on a non-MDH setup never sees the product and vendor links. On an MDH
				// setup the first test fails, so an SDAdmin falls through to the second branch.
				if (ServiceDeskUtil.getInstance().isUserContainsRole("SDSiteAdmin") && !MDHSettings.getInstance().isMDHSetup()) {
					JSONObject newRequesterObject = new JSONObject();
					newRequesterObject.put("url", "/SetUpWizard.do?forwardTo=requester&isUser=true&viewType=add&tab=Admin");
					newRequesterObject.put("i18n_key", "sdp.header.user");
					newRequesterObject.put("id", "requester");
					createNewLinksArr.put(newRequesterObject);
					JSONObject newTechnicianObject = new JSONObject();
					newTechnicianObject.put("url", "/SetUpWizard.do?forwardTo=technician&viewType=add");
					newTechnicianObject.put("i18n_key", "common.technician");
					newTechnicianObject.put("id", "technician");
					createNewLinksArr.put(newTechnicianObject);
				} else if (ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin")) {
					// User creation is hidden for SDAdmin when the UI product.id property equals a
					// fixed value, or when MDH is set up.
					if (!"IT360".equals(sdUtil.getUIConfigurationPropertyValue("product.id")) && !MDHSettings.getInstance().isMDHSetup()) {
						JSONObject newRequesterObject = new JSONObject();
						newRequesterObject.put("url", "/SetUpWizard.do?forwardTo=requester&isUser=true&viewType=add&tab=Admin");
						newRequesterObject.put("i18n_key", "sdp.header.user");
						newRequesterObject.put("id", "requester");
						createNewLinksArr.put(newRequesterObject);
						JSONObject newTechnicianObject = new JSONObject();
						newTechnicianObject.put("url", "/SetUpWizard.do?forwardTo=technician&viewType=add");
						newTechnicianObject.put("i18n_key", "common.technician");
						newTechnicianObject.put("id", "technician");
						createNewLinksArr.put(newTechnicianObject);
					}
					// Product and vendor links point into the single-page admin app and need the
					// Assets module.
					if (sdUtil.isModuleEnabled("Assets")) {
						JSONObject newProductObject = new JSONObject();
						newProductObject.put("url", "/app#/admin/modules/product/new");
						newProductObject.put("i18n_key", "common.newproduct");
						newProductObject.put("id", "product");
						createNewLinksArr.put(newProductObject);
						JSONObject newVenderObject = new JSONObject();
						newVenderObject.put("url", "/app#/admin/modules/vendor/new");
						newVenderObject.put("i18n_key", "common.newvendor");
						newVenderObject.put("id", "vendor");
						createNewLinksArr.put(newVenderObject);
					}
				}
			}
			// The create-new group is added only when at least one link survived the checks above,
			// so the client never gets an empty group.
			if (createNewLinksArr.length() > 0) {
				JSONObject newlinksObject = new JSONObject();
				newlinksObject.put("id", "q_createnew");
				newlinksObject.put("i18n_key", "common.createnew");
				newlinksObject.put("items", createNewLinksArr);
				quickActionsMenus.put(newlinksObject);
			}// end of create new quick links
			if (ServiceDeskUtil.getInstance().isServiceDeskBuild()) {
				// Scheduler and task groups go only to technicians. The two role checks below use
				// the same condition and add two separate links.
				if (uType.equalsIgnoreCase("technician")) {
					JSONArray schedulerlinksArr = new JSONArray();
					JSONObject myScheduleObject = new JSONObject();
					myScheduleObject.put("url", "/HomePage.do?view_type=calendar");
					myScheduleObject.put("i18n_key", "common.myschedule");
					myScheduleObject.put("id", "myschedule");
					schedulerlinksArr.put(myScheduleObject);
					if (ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin") || ServiceDeskUtil.getInstance().isUserContainsRole("SDSiteAdmin") || ServiceDeskUtil.getInstance().isUserContainsRole("SDCo-ordinator")) {
						JSONObject techAvailabilityObject = new JSONObject();
						techAvailabilityObject.put("url", "/HomePage.do?view_type=schedular");
						techAvailabilityObject.put("i18n_key", "common.techavailability");
						techAvailabilityObject.put("id", "tech-availability");
						schedulerlinksArr.put(techAvailabilityObject);
					}
					if (ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin") || ServiceDeskUtil.getInstance().isUserContainsRole("SDSiteAdmin") || ServiceDeskUtil.getInstance().isUserContainsRole("SDCo-ordinator")) {
						JSONObject loggedTechObject = new JSONObject();
						loggedTechObject.put("url", "javascript:NewWindow('/LoggedInTechs.do','Loggedin_Technicians', '500', '325', 'yes', 'center', '300', '200');");
						loggedTechObject.put("type", "script");
						loggedTechObject.put("i18n_key", "common.loggedtechs");
						loggedTechObject.put("id", "logged-techs");
						schedulerlinksArr.put(loggedTechObject);
					}
					JSONObject markTechCalObject = new JSONObject();
					// The technician id comes from the session's userID attribute. If that
					// attribute is missing, the popup URL contains the text "null".
					Long userId =  (Long) request.getSession().getAttribute("userID");
					markTechCalObject.put("url", "javascript:NewWindow('/calendar/MarkUnavailability.jsp?TECHID="+userId+"&mode=edit&newwindow=true', 'Mark_Unavailability', '392', '490', 'yes', 'center', '300', '200');");
					markTechCalObject.put("type", "script");
					markTechCalObject.put("i18n_key", "common.marktechiciancal");
					markTechCalObject.put("id", "mark-unavailability");
					schedulerlinksArr.put(markTechCalObject);
					JSONObject schedulerlinksObject = new JSONObject();
					schedulerlinksObject.put("id", "q_scheduler");
					schedulerlinksObject.put("i18n_key","common.scheduler");
					schedulerlinksObject.put("items",schedulerlinksArr);
					quickActionsMenus.put(schedulerlinksObject);
					// The task links are grouped under the id and label used for reminders, while
					// the real reminder group follows with a different id.
					JSONArray taskslinksArr = new JSONArray();
					JSONObject myTaskObject = new JSONObject();
					myTaskObject.put("url", "/TaskDetails.cc?filter=1");
					myTaskObject.put("i18n_key", "common.mytasks");
					myTaskObject.put("id", "mytask");
					taskslinksArr.put(myTaskObject);
					JSONObject allTasksObject = new JSONObject();
					allTasksObject.put("url", "/TaskDetails.cc?filter=0");
					allTasksObject.put("i18n_key", "common.alltasks");
					allTasksObject.put("id", "alltask");
					taskslinksArr.put(allTasksObject);
					JSONObject addNewTaskObject = new JSONObject();
					addNewTaskObject.put("url","javascript:NewWindow('/TaskDefAction.do?submitaction=NewTask&from=QuickLink&SUBREQUEST=true&module=general&newwindow=true', 'Add_New_Task', '1008', '700', 'yes', 'center', '10', '100');");
					addNewTaskObject.put("type", "script");
					addNewTaskObject.put("icon","add1");
					addNewTaskObject.put("i18n_key", "common.addnew");
					addNewTaskObject.put("id", "addnew-task");
					taskslinksArr.put(addNewTaskObject);
					JSONObject taskslinksObject = new JSONObject();
					taskslinksObject.put("id", "q_reminderDisplay_heading");
					taskslinksObject.put("i18n_key","common.reminder");
					taskslinksObject.put("items",taskslinksArr);
					quickActionsMenus.put(taskslinksObject);
				}// end of scheduler quick links
				// Reminder links are added for every user type in service desk builds, not only
				// for technicians.
				JSONArray reminderlinksArr = new JSONArray();
				JSONObject myReminderObject = new JSONObject();
				myReminderObject.put("url", "javascript:NewWindow('/jsp/Reminder.jsp?mode=view&newwindow=true','My_Reminder','720','270','yes','center');");
				myReminderObject.put("type", "script");
				myReminderObject.put("i18n_key", "common.myreminder");
				myReminderObject.put("id", "myreminder");
				reminderlinksArr.put(myReminderObject);
				JSONObject newReminderObject = new JSONObject();
				newReminderObject.put("url", "javascript:NewWindow('/ReminderDisplay.do?mode=get&from=Common&newwindow=true','Add_New_Reminder','500','500','yes','center');");
				newReminderObject.put("type", "script");
				newReminderObject.put("icon", "add1");
				newReminderObject.put("i18n_key", "common.addnew");
				newReminderObject.put("id", "addnew-reminder");
				reminderlinksArr.put(newReminderObject);
				JSONObject reminderlinksObject = new JSONObject();
				reminderlinksObject.put("id", "q_allReminder");
				reminderlinksObject.put("i18n_key","common.allreminder");
				reminderlinksObject.put("items",reminderlinksArr);
				quickActionsMenus.put(reminderlinksObject);
				if (uType.equalsIgnoreCase("technician")) {
					// Technicians always get the communication group with its single
					// broadcast-message entry.
					JSONArray communicationLinksArr = new JSONArray();
					JSONObject broad_cast_obj = new JSONObject();
					broad_cast_obj.put("url", "javascript:$broadcast_mesg.broadcastMessageDialog()");
					broad_cast_obj.put("type", "script");
					broad_cast_obj.put("i18n_key", "broadcast.msg.label");
					broad_cast_obj.put("id", "broadcast-msg");
					communicationLinksArr.put(broad_cast_obj);
					JSONObject communicationLinksObject = new JSONObject();
					communicationLinksObject.put("id", "q_communicationLinks");
					communicationLinksObject.put("i18n_key","common.communication");
					communicationLinksObject.put("items",communicationLinksArr);
					quickActionsMenus.put(communicationLinksObject);
					// Users who can view requests get the reply-template list. Users who have only
					// HelpdeskConfig are sent to the reply-template page of the setup wizard
					// instead.
					if (request.isUserInRole("ViewRequests") || request.isUserInRole("HelpdeskConfig") ) {
						JSONArray rtLinksArr = new JSONArray();
						String url = "/ReplyTemplate.do?mode=rtList";
						if (!request.isUserInRole("ViewRequests")) {
							url = "SetUpWizard.do?forwardTo=ReplyTemplate";
						}
						JSONObject manageRTObj = new JSONObject();
						manageRTObj.put("url", url);
						manageRTObj.put("id", "manage-reply-template");
						manageRTObj.put("i18n_key","sdp.admin.newreplytemplate.manage");
						rtLinksArr.put(manageRTObj);
						JSONObject rtLinksObject = new JSONObject();
						rtLinksObject.put("id", "q_reply_template");
						rtLinksObject.put("i18n_key","sdp.admin.replytemplates");
						rtLinksObject.put("items",rtLinksArr);
						quickActionsMenus.put(rtLinksObject);
					} // end of reply Template quick links
				}
			}
			// Asset-group links need a technician and the Assets module. Each link is checked on
			// its own role, and the group is dropped when empty or in remote builds.
			if (uType.equalsIgnoreCase("technician") && sdUtil.isModuleEnabled("Assets")) {
				JSONArray assetlinksArr = new JSONArray();
				if (ServiceDeskUtil.getInstance().isUserContainsRole("ViewInventoryWS") ) {
					JSONObject manageGroupsObject = new JSONObject();
					manageGroupsObject.put("url", "/ManageGroups.do?mode=get");
					manageGroupsObject.put("i18n_key", "common.managegroups");
					manageGroupsObject.put("id", "manage-groups");
					assetlinksArr.put(manageGroupsObject);
				}
				if (ServiceDeskUtil.getInstance().isUserContainsRole("CreateInventoryWS")) {
					JSONObject newGroupObject = new JSONObject();
					newGroupObject.put("url", "/GroupResourcesDef.do?mode=get");
					newGroupObject.put("i18n_key", "common.newgroups");
					newGroupObject.put("id", "new-groups");
					assetlinksArr.put(newGroupObject);
				}
				// Even when both links qualify, remote asset builds never receive the asset-group
				// menu.
				if (assetlinksArr.length() != 0 && !AssetUtil.isRemote) {
					JSONObject assetlinksObject = new JSONObject();
					assetlinksObject.put("id", "q_assetgroups");
					assetlinksObject.put("i18n_key","common.assetgroups");
					assetlinksObject.put("items",assetlinksArr);
					quickActionsMenus.put(assetlinksObject);
				}// end of asset groups quick links
				// This scan group exists only for service desk builds inside the IT helpdesk, and
				// its roles come from ServiceDeskUtil rather than from the request.
				if(ServiceDeskUtil.getInstance().isServiceDeskBuild() && MDHSettings.getInstance().isITHelpdesk()){
					JSONArray scanlinksArr = new JSONArray();
					//asset scan
					if(ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin")){
						JSONObject domainScanObject = new JSONObject();
						domainScanObject.put("url", "/SetUpWizard.do?forwardTo=domain");
						domainScanObject.put("id", "window-domain-scan");
						domainScanObject.put("i18n_key", "common.windowscan");
						scanlinksArr.put(domainScanObject);
						JSONObject networkScanObject = new JSONObject();
						networkScanObject.put("url", "/SetUpWizard.do?forwardTo=network");
						networkScanObject.put("id", "network-scan");
						networkScanObject.put("i18n_key", "common.networkscan");
						scanlinksArr.put(networkScanObject);
					}
					if(ServiceDeskUtil.getInstance().isUserContainsRole("Scan Now") && !SDDataManager.getInstance().isDemoBuild()){
						JSONObject workstationScanObject = new JSONObject();
						workstationScanObject.put("url", "/NodeDiscovery.do?action=scanForm");
						workstationScanObject.put("id", "workstation-scan");
						workstationScanObject.put("i18n_key", "common.wsscan");
						scanlinksArr.put(workstationScanObject);
					}
					
					if(scanlinksArr.length() !=0 ){
						JSONObject scanlinksObject = new JSONObject();
						scanlinksObject.put("id", "q_scan_head");
						scanlinksObject.put("i18n_key", "common.scan.head");
						scanlinksObject.put("items",scanlinksArr);
						quickActionsMenus.put(scanlinksObject);
					}
				}// end of asset scan quick links
			}// end of asset quick links
			// Shown when the user may view requests or configure data archiving, with one item per
			// right held. Unlike the other groups, this one carries a url of its own and no id.
			if (ServiceDeskUtil.getInstance().isServiceDeskBuild() && (sdpAuthUtil.isUserPermitted(request, "ViewRequests") || request.isUserInRole("DataArchiveConfig"))) {
				JSONArray archiveReqLinksArr = new JSONArray();
				if(sdpAuthUtil.isUserPermitted(request, "ViewRequests")) {
					JSONObject archRequestObject = new JSONObject();
					archRequestObject.put("url", "/SDArchiveWOListView.do?mode=getWindow");
					archRequestObject.put("id", "archived-req");
					archRequestObject.put("i18n_key", "common.arqrequests");
					archiveReqLinksArr.put(archRequestObject);
				}
				if(request.isUserInRole("DataArchiveConfig")) {
					JSONObject scheduleArchiveObject = new JSONObject();
					scheduleArchiveObject.put("url", "/SDArchiveConfig.do");
					scheduleArchiveObject.put("i18n_key", "common.dataarchieve.schedule");
					scheduleArchiveObject.put("id", "dataarchieve-schedule");
					archiveReqLinksArr.put(scheduleArchiveObject);
				}
				JSONObject archiveReqlinksObject = new JSONObject();
				archiveReqlinksObject.put("url", "/SDArchiveWOListView.do?mode=getWindow");
				archiveReqlinksObject.put("i18n_key","common.arqrequests");
				archiveReqlinksObject.put("items",archiveReqLinksArr);
				quickActionsMenus.put(archiveReqlinksObject);
			}// end of Archieve Request quick links
			// Support tools go to SDAdmin users, except under an MSP license. Demo builds drop
			// only the health-meter entry.
			if (ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin") && !ServiceDeskUtil.isMSPLicense()) {
				JSONArray supportLinksArr = new JSONArray();
				JSONObject supportFileObject = new JSONObject();
				supportFileObject.put("url", "javascript:NewWindow('/jsp/SupportLoading.jsp','Support','500','270','No','center')");
				supportFileObject.put("type", "script");
				supportFileObject.put("i18n_key", "common.supportfile");
				supportFileObject.put("id", "support-file");
				supportLinksArr.put(supportFileObject);
				JSONObject threadDumpObject = new JSONObject();
				threadDumpObject.put("url", "javascript:window.open('/jsp/ThreadDump.jsp', 'TableData', 'width=600, height=650, scrollbars=1, location=1');");
				threadDumpObject.put("type", "script");
				threadDumpObject.put("i18n_key", "common.threaddump");
				threadDumpObject.put("id", "thread-dump");
				supportLinksArr.put(threadDumpObject);
				JSONObject logViewerObject = new JSONObject();
				logViewerObject.put("url", "/ErrorLogListView.do?mode=get");
				logViewerObject.put("i18n_key", "common.errorlog");
				logViewerObject.put("id", "error-log");
				supportLinksArr.put(logViewerObject);
				if (!SDDataManager.getInstance().isDemoBuild()) {
					JSONObject healthMeterObject = new JSONObject();
					healthMeterObject.put("url", "/app#/support/healthmeter");
					healthMeterObject.put("i18n_key", "sdp.support.healthmeter");
					healthMeterObject.put("id", "health-meter");
					supportLinksArr.put(healthMeterObject);
				}
				JSONObject supportLinksObject = new JSONObject();
				supportLinksObject.put("id", "q_support");
				supportLinksObject.put("i18n_key","common.support");
				supportLinksObject.put("items",supportLinksArr);
				quickActionsMenus.put(supportLinksObject);
			}// end of support file quick links
		}
		catch(Exception e)
		{
		}
		return quickActionsMenus;
	}
	
	
	/**
	 * Reads name, email and user type for the given userId, but takes the login name from the
	 * current credential rather than from that id. isOrgAdmin is true only on an MDH setup with
	 * the SDOrgAdmin role. ISTECHONLINE is present only in service desk builds. An exception
	 * prints and returns the keys already set.
	 */
	public JSONObject getUserDetails(Long userId) {
		JSONObject jsonObj = new JSONObject();
		try {
			AeSdpBridgeInterface sdpBridge = null;
			if (ServiceDeskUtil.getInstance().isServiceDeskBuild()) {
				sdpBridge = (AeSdpBridgeInterface) Class.forName("com.adventnet.servicedesk.utils.AeSdpBridgeImpl").newInstance();
			}
			Credential cred = AuthUtil.getUserCredential();
			String loginName = cred.getLoginName();
			ServiceDeskUtil sdUtil = ServiceDeskUtil.getInstance();
			String userName = sdUtil.getUserName(userId);
			String emailId = sdUtil.getUserEMailID(userId);
			String sdpUserType = sdUtil.getUserType(userId);
			Boolean isOrgAdmin = false;
			// On a non-MDH setup isOrgAdmin stays false even for users holding SDOrgAdmin.
			if (MDHSettings.getInstance().isMDHSetup() && ServiceDeskUtil.getInstance().isUserContainsRole("SDOrgAdmin")) {
				isOrgAdmin = true;
			}
			jsonObj.put("isOrgAdmin", isOrgAdmin);
			jsonObj.put("LOGGEDIN_USERID", userId);
			jsonObj.put("USERNAME", userName);
			jsonObj.put("USERTYPE", sdpUserType);
			jsonObj.put("LOGINNAME", loginName);
			if (ServiceDeskUtil.getInstance().isServiceDeskBuild()) {
				jsonObj.put("ISTECHONLINE", sdpBridge.isTechnicianOnline(userId));
			}
			Boolean is_profilepic_existed = false;
			Row userRow = ResourcesUtil.getInstance().getSDUserProfileRow(userId);
			// A custom picture counts as present only when the profile row exists and its
			// PROFILE_PIC_PATH column is non-null.
			if(userRow!=null && userRow.get("PROFILE_PIC_PATH")!=null) {
					is_profilepic_existed = true;
			}
			if (emailId == null) {
				// org.json drops a key when it is put with a plain null, so JSONObject.NULL is
				// used to keep EMAILID present with an explicit null value.
				jsonObj.put("EMAILID", JSONObject.NULL);
			} else{
				jsonObj.put("EMAILID", emailId);
			}
			jsonObj.put("IS_CUSTOM_PROFILEPIC",is_profilepic_existed );
		}
		catch(Exception e) {
			e.printStackTrace();
		}
		return jsonObj;
	}
	
	/**
	 * Assembles the whole header in a fixed order of sections, each writing its own keys. A single
	 * try covers every section, so the first exception prints its trace and the object is returned
	 * holding only the sections finished before it. The bridge is instantiated only in service
	 * desk builds.
	 */
	public JSONObject getHeaderJSON(HttpServletRequest request) {
		JSONObject headerJson = new JSONObject();
		try{
			AeSdpBridgeInterface sdpBridge = null;
			if (ServiceDeskUtil.getInstance().isServiceDeskBuild()) {
				sdpBridge = (AeSdpBridgeInterface) Class.forName("com.adventnet.servicedesk.utils.AeSdpBridgeImpl").newInstance();
			}
			// The cached DID value is passed to the client unchanged as did_key.
			String currentdid = (String)CacheUtil.getFromCache("DID");
			headerJson.put("did_key",currentdid);
			ServiceDeskUtil sdUtil = ServiceDeskUtil.getInstance();
			boolean isAssetBuild = sdUtil.isAssetBuild();
			SDResourceBundle bnd = new SDResourceBundle(request);
			SDAuthorizationUtil sdpAuthUtil = ServiceDeskUtil.getSDAuthorizationUtil();
			// Both the user id and the user type come from the session attribute userID. That id
			// is reused below for user details, chat, creator links and the personalization keys.
			Long userId = (Long) request.getSession().getAttribute("userID");
			String usertype =  sdUtil.getUserType(userId);
			headerJson.put("isAssetBuild", isAssetBuild);
			boolean isAssetModuleEnabled = sdUtil.isModuleEnabled("Assets");
			// Portal details are sent only outside the ESM directory. The helpdesk name falls back
			// to the restricted-helpdesk lookup when the accessible-helpdesk map has no entry for
			// the current id.
			if (!MDHThreadLocal.isESMDirectory()) {
				JSONObject esmDetails = new JSONObject();
				JSONObject currentPortalDetails = new JSONObject();
				Long currHelpdeskId = MDHThreadLocal.getHelpdesk();
				currentPortalDetails.put("id", currHelpdeskId);
				String helpdeskName = (String)MDHSettings.getInstance().getHelpdeskDetails().get(currHelpdeskId);
				if(helpdeskName == null) {
					helpdeskName = (String)MDHSettings.getInstance().getRestrictedHelpdeskName(currHelpdeskId);
				}
				currentPortalDetails.put("name", helpdeskName);
				JSONObject logoJson = new JSONObject();
				logoJson.put("tiny_url",MDHSettings.getInstance().getPortalLogoPath("thumb", currHelpdeskId));
				logoJson.put("big_url",MDHSettings.getInstance().getPortalLogoPath("big", currHelpdeskId));
				currentPortalDetails.put("logo", logoJson);
				String helpdesk_status = MDHSettings.getInstance().getHelpdeskStatus(currHelpdeskId);
				currentPortalDetails.put("status_name",helpdesk_status);
				currentPortalDetails.put("canAllowedDBOperation",MDHSettings.getInstance().canAllowHelpdeskDBOperations(helpdesk_status));
				currentPortalDetails.put("isRetired",MDHSettings.getInstance().isRetiredHelpdesk(currHelpdeskId));
				
				esmDetails.put("current_portal", currentPortalDetails);
				// True when the user can reach more than one portal; a single accessible portal
				// gives false.
				esmDetails.put("multiple_instances", MDHSettings.getInstance().getAccessiblePortals().size() > 1);
				esmDetails.put("is_technician_any_portal", MDHUsers.getInstance().isPortalTechnician(userId)  || MDHSettings.getInstance().isPortalTechnicianInAnyHelpdesk(userId));
				headerJson.put("esm_details", esmDetails);
			}
			String value = GlobalConfigUtil.getInstance().getGlobalConfigValue("Earlier_Access_Build_SDP", "EarlierAccessBuild");
			boolean isEarlyAccessBuild = false;
			// Early access is shown only when the global flag reads "true" in any case and the
			// user is a technician. Requesters always get false.
			if (value.equalsIgnoreCase("true") && usertype.equalsIgnoreCase("Technician")) {
				isEarlyAccessBuild = true;
			}
			headerJson.put("is_early_access_build", isEarlyAccessBuild);
			
			boolean isDemoBuild = SDDataManager.getInstance().isDemoBuild();
			headerJson.put("is_not_demo_build", !isDemoBuild);
			String isFileProtectionRequired = PIIUtil.getInstance().isFileProtectionRequired();
			boolean showChangePW = showChangePW(request);
			// When PII file protection is required, the change-password link is forced visible,
			// whatever showChangePW decided.
			if (isFileProtectionRequired.equals("true")) {
				showChangePW=true;
			}
			headerJson.put("show_change_pwd", showChangePW);
			boolean isOwnApiKeyGenAllowed = false;
			// In service desk builds, API key generation is offered to SDAdmin or when the
			// technician key setting allows it. Asset builds always offer it.
			if(ServiceDeskUtil.getInstance().isServiceDeskBuild()) {
				isOwnApiKeyGenAllowed = request.isUserInRole("SDAdmin") || TechnicianKeyUtil.getInstance().isApiKeyGenAllowed();
			}
			else {
				isOwnApiKeyGenAllowed = true;
			}
			headerJson.put("show_api_key_gen", isOwnApiKeyGenAllowed);
			headerJson.put("show_tfa_settings", ADSTwoFactorHandler.isTwoFactorAuthEnabled());
			// The getting-started flag is written only when true: for MSP builds without
			// restricted access, to SDAdmin users, and not on IT360. Otherwise the key is absent
			// rather than false.
			if (sdUtil.isMSPBuild() && !ServiceDeskUtil.getInstance().isRestrictedAccess() && ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin") && !ServiceDeskUtil.isIT360) {
				headerJson.put("is_getting_started", true);
			}
			JSONObject uiProperties = new JSONObject();
			// Service desk builds resolve the logo through getLogoURL, which honours custom and
			// rebranded logos. Asset builds always use the fixed image path.
			if (!isAssetBuild) {
				uiProperties.put("logo",getLogoURL(request));
			} else {
				uiProperties.put("logo","/images/ae-logo.png");
			}
			// Theme customization is never offered in the ESM directory, whatever the CSS setting
			// says.
			boolean isUserAllowedToCustomizeTheme = MDHThreadLocal.isESMDirectory() ? false : CSSUtil.getInstance().getUserAllowedCustomizeTheme();
			uiProperties.put("isUserAllowedToCustomizeTheme", isUserAllowedToCustomizeTheme);
			headerJson.put("ui_attributes", uiProperties);
			//personalization json
			Locale loc = ResourcesUtil.getInstance().getLocale(request);
			JSONObject personalization = new JSONObject();
			personalization.put("locale",loc.toString());
			headerJson.put("personalization", personalization);
			//dbperf strip
			JSONObject dbperfJson = new JSONObject();
			String bannerStatus = StabilityGlobalConfigUtil.getInstance().getStabilityConfigValue("Show","RCSIBanner");
			dbperfJson.put("show_strip",false);
			if("true".equalsIgnoreCase(bannerStatus) && request.isUserInRole("SDAdmin")) {
				dbperfJson = DBBannerStatus.getInstance().getStatus();
				dbperfJson.put("autogrowthurl", "https://help.servicedeskplus.com/introduction/service-desk-system-requirements.html$AutoGrowth");
				dbperfJson.put("snapshotisolationurl", "https://help.servicedeskplus.com/introduction/service-desk-system-requirements.html$RCSI");
			}
			headerJson.put("dbperf", dbperfJson);
			//user details
			headerJson.put("user_details", getUserDetails(userId));
			// This bridge call runs only in non-asset builds, where the bridge was created above.
			if(!isAssetBuild){
				headerJson.put("isTechAvailabilityEnabled", sdpBridge.isTechAvailabilityMarkingEnabled());
			}
			headerJson.put("isServiceDeskBuild", ServiceDeskUtil.getInstance().isServiceDeskBuild());
			headerJson.put("isAERemoteBuild", AssetUtil.isRemote);
			// license json
			Wield wie = Wield.getInstance();
			// The license section runs only for SDAdmin users the reminder util flags. LSD is the
			// reminder threshold in days and d the days left. For example, a trial with d = 10 and
			// LSD = 15 gets license_alert with days 10, while d = 20 gets no alert.
			if (request.isUserInRole("SDAdmin") && LicenseReminderUtil.getInstance().isShown(userId)) {
				JSONObject licenseMessages = new JSONObject();
				Hashtable ht = LicenseReminderUtil.getInstance().getDetails();
				Integer LSD = (Integer)ht.get("LicenseDate");
				Integer d = (Integer)ht.get("days");
				String expiryDate = Wield.getInstance().getEvaluationExpiryDate();
				Vendee.getInstance().getEvaluationExpiryDate();
				String lType = wie.getUserType(); //type : F : Free , T : Trial , R :Registered 
				//expiring soon for all : shows url to renew/get quote
				if (!"R".equals(lType)) {
					// Free licenses never get the expiry alert or the extension link, which appear
					// only for non-MSP service desk builds.
					if (d<LSD && !"F".equals(lType)) {
						JSONObject licenseAlertObj = new JSONObject();
						licenseAlertObj.put("days", d);
						licenseMessages.put("license_alert", licenseAlertObj);
						if (!sdUtil.isMSPBuild() && !isAssetBuild) {
							JSONObject extensionObj = new JSONObject();
							String url = bnd.getString("sdp.admin.sdplicense.expiry.extension.url");
							extensionObj.put("url", ServiceDeskUtil.appendDidVal(url));
							licenseMessages.put("show_extension", extensionObj);
						}
					}
					// get quote and free version storeurl
					if (!sdUtil.isMSPBuild()) {
						boolean showStandardFreeLicenseUrl = false;
						if (!isAssetBuild) {
							showStandardFreeLicenseUrl = sdpBridge.showStandardFreeLicenseUrl();
							if (showStandardFreeLicenseUrl) {
								JSONObject standardLicenseObj = new JSONObject();
								String url = bnd.getString("sdp.license.standard.free.url");
								standardLicenseObj.put("url", ServiceDeskUtil.appendDidVal(url));
								licenseMessages.put("standard_free_license", standardLicenseObj);
							}
						}
						JSONObject getQuotesObj = new JSONObject();
						if (!isAssetBuild) {
							String url = bnd.getString("sdp.license.getquotelink");
							getQuotesObj.put("url", ServiceDeskUtil.appendDidVal(url));
						} else {
							getQuotesObj.put("url","https://www.calvodex.com/products/asset-explorer/getquote.html");
						}
						licenseMessages.put("get_quotes", getQuotesObj);
						//free version : shows url to buy license
						if ("F".equals(lType)){
							JSONObject isFreeLicense = new JSONObject();
							isFreeLicense.put("isFree", "true");
							licenseMessages.put("isFreeLicense", isFreeLicense);
							JSONObject onlineStoreObj = new JSONObject();
							String url = bnd.getString("sdp.license.onlinestore");
							onlineStoreObj.put("url", url);
							licenseMessages.put("online_store", onlineStoreObj);
							// The free-version message embeds the registered-license text by
							// default. It switches to the trial text when the expired-license file
							// describes a trial. getExpiriedLicenseInfo caches its result, so
							// calling it twice reads the file at most once.
							String expiredMessage =bnd.getString("sdp.license.freeversionMsg",new Object[]{bnd.getString("sdp.license.exipred.registerdmsg")});
							if (getExpiriedLicenseInfo()!=null){
								licenseMessages.put("isPreviousLicense", "true");
								String licenseTypeType = (String)getExpiriedLicenseInfo().getProperty("licenseType");
								if ("T".equalsIgnoreCase(licenseTypeType)) {
									expiredMessage =bnd.getString("sdp.license.freeversionMsg",new Object[]{bnd.getString("sdp.license.exipred.trilmsg")});
								}
							}
							licenseMessages.put("expiredMessage", expiredMessage);
						}
						//trial version :
						else {
							JSONObject evalZoneObj = new JSONObject();
							String url = bnd.getString("sdp.license.evalzonelink");
							if (!isAssetBuild) {
								evalZoneObj.put("url", ServiceDeskUtil.appendDidVal(url));
							} else {
								evalZoneObj.put("url","https://www.calvodex.com/products/asset-explorer/download.html?demo");
							}
							evalZoneObj.put("days", d);
							licenseMessages.put("eval_zone", evalZoneObj);
						}
					}
				}
				// registered
				else {
					// Registered licenses with an expiry date get a renew link once inside the
					// threshold. The URL is the bundle's base plus customer id, license id,
					// primary contact, company name and license user type, then passed through
					// appendDidVal.
					if (d<LSD && !expiryDate.equals("never")) {
						Properties licenseProp = wie.getModuleProperties("LicenseDetails");
						String custId = (String) licenseProp.get("CustomerID");
						String licenseId = (String) licenseProp.get("LicenseID");
						String prCont = (String) licenseProp.get("PrimaryContact");
						String licenseUserType = (String) licenseProp.get("licenseusertype");						
						JSONObject licenseObj = new JSONObject();
						licenseObj.put("days", d);
						String url = bnd.getString("sdp.license.renewlink");
						url += "CustomerID=" + custId + "&LicenseID=" + licenseId + "&PrimaryContact=" + prCont + "&CompanyName=" + wie.getCompanyName() + "&licenseUserType=" + licenseUserType;
						licenseObj.put("url", ServiceDeskUtil.appendDidVal(url));
						licenseMessages.put("renew", licenseObj);
					}
					// A license that never expires and has no AMS module gets an AMS prompt. The
					// visible strip is added only when the AMSUpdateBand config parses as true.
					if (expiryDate.equals("never") && !Wield.getInstance().isModulePresent("AMS") ) {
						JSONObject amsObj = new JSONObject();
						amsObj.put("showUpdateAMS","sdp.ams.topband.update");
						boolean showUpdateBand = Boolean.parseBoolean(GlobalConfigUtil.getInstance().getGlobalConfigValue("AMSUpdateBand", "LicenseReminder"));
						if (showUpdateBand) {
							amsObj.put("showUpdateStrip","true");
						}
						licenseMessages.put("amsrenew", amsObj);
					}
					
					// With the AMS module present, the threshold is re-read from the AMS reminder
					// config and replaces LSD. For example, with amsdays = -3 and LSD = 30 the
					// result is days -3 plus the expired key, while amsdays = 0 gets the
					// expires-today key instead.
					if(Wield.getInstance().isModulePresent("AMS")) {
						Integer amsdays = Wield.getInstance().getRemainingDaysForModule("AMS");
						LSD = Integer.valueOf(GlobalConfigUtil.getInstance().getGlobalConfigValue("AMS", "LicenseReminder"));
						if (amsdays<LSD) {
							JSONObject amsObj = new JSONObject();
							amsObj.put("days", amsdays);
							if (new Integer("0").equals(amsdays)) {
								amsObj.put("expired","sdp.ams.expires.today");
							}else if (amsdays<0){
								amsObj.put("expired","sdp.ams.expired");
							}
							licenseMessages.put("amsrenew", amsObj);
						}
						// Once AMS is licensed, the stored update-band row is deleted, so the
						// prompt above stops appearing. A failure here is printed and does not
						// stop the header build.
						try {
							Row updateRow =  GlobalConfigUtil.getInstance().getGlobalConfigRow("LicenseReminder", "AMSUpdateBand");
							if (updateRow!=null) {
								GlobalConfigUtil.getInstance().deleteGlobalconfigRow("AMSUpdateBand", "LicenseReminder");
							}
						}catch(Exception ex) {
							ex.printStackTrace();
						}
					}
				}
				// The license key is added only when at least one message was produced.
				if (licenseMessages.length()>0) {
					headerJson.put("license", licenseMessages);
				}
			}
			//end of license json
			
			//invalid license popup
			if("Technician".equalsIgnoreCase (usertype))
			{
				// For technicians on a non-rebranded product, the license user name is compared,
				// ignoring case, with two fixed names. A match sets invalid_license to true;
				// otherwise the key is absent.
				if(!SDDataManager.getInstance().isRebranded())
				{
					String licenseUserName = wie.getUserName();
					if (licenseUserName.equalsIgnoreCase("Shockie") || licenseUserName.equalsIgnoreCase("TEAM FFF")) {
						headerJson.put("invalid_license", true);
					}
				}
			}
			//end of invalid license popup
			
			//begin of template settings
			JSONObject templateSettings = new JSONObject();
			// Asset builds get an empty template object, because getUserTemplatesJSON depends on
			// the bridge.
			if (!isAssetBuild) {
				templateSettings = getUserTemplatesJSON(request,userId);
			}
			headerJson.put("template_settings", templateSettings);
			//end of template settings
			
			// begin of quick actions menu
			boolean isQuickActionsAllowed = false;
			// Asset builds treat the task right as granted. Service desk builds ask the bridge,
			// whose answer may be null.
			String ShowTask = "true";
			if (!isAssetBuild) {
				ShowTask = (String)sdpBridge.showTask();
			}
			JSONObject quickActionSettings = new JSONObject();
			// Quick actions are never offered in remote builds. Otherwise they go to technicians
			// or to anyone with the task right, and are switched off again when the menu comes
			// back empty. For example, a requester whose bridge answer is "false" gets isenabled
			// false and no items key.
			if (!AssetUtil.isRemote && (usertype.equalsIgnoreCase("Technician") || (ShowTask != null && "true".equals(ShowTask)))) {
				isQuickActionsAllowed = true; // for technicians or any one with taskview rights.
				JSONArray quickActionMenus = getQuickActionsMenu(request);
				if (quickActionMenus.length() == 0) {
					isQuickActionsAllowed = false;
				}
				quickActionSettings.put("items",quickActionMenus);
			}
			quickActionSettings.put("isenabled", isQuickActionsAllowed);
			headerJson.put("quick_actions_menu",quickActionSettings);
			//end of quick actions menu
			
			//begin of jump links menu
			boolean isITHelpdesk = MDHSettings.getInstance().isITHelpdesk();
			if (!isAssetBuild) {
				boolean isJumpLinksAllowed = false;
				JSONObject jumpLinkSettings = new JSONObject();
				if (usertype != null && ("Technician").equalsIgnoreCase(usertype)
					&& isITHelpdesk && ServiceDeskUtil.getInstance().isJumptoSettingsEnabled()) { // for technician
					isJumpLinksAllowed = true;
					JSONArray jumpLinks = getJumpToUrl(request, null);
					JSONArray jumpLinkItems = new JSONArray();
					// The null check in the loop condition makes a null list from getJumpToUrl
					// behave like an empty one.
					for(int i =0; jumpLinks!=null && i<jumpLinks.length(); i++) {
						String name = jumpLinks.getJSONObject(i).getString("name");
						String url =  jumpLinks.getJSONObject(i).getString("url");
							// The client id is derived from the display name that getJumpToUrl
							// reports; any name not listed here gets an empty id.
							String id = "";
							if("ADManager Plus".equals(name)) {
								id = "admanager_plus";
							}else if("ADSelfService Plus".equals(name)) {
								id = "adselfservice_plus";
							}else if("OpManager".equals(name)) {
								id = "opmanager";
							}else if("DesktopCentral".equals(name)) {
								id = "desktopcentral";
							}else if("Password Manager Pro".equals(name)) {
								id = "password_manager_pro";
							}else if("Mobile Device Manager Plus".equals(name)) {
								id = "mdm_plus";
							}

							JSONObject linkObject = new JSONObject();
							linkObject.put("id", id);
							linkObject.put("name", name);
							linkObject.put("url", url);
							jumpLinkItems.put(linkObject);
					}
					jumpLinkSettings.put("items", jumpLinkItems);
					
					JSONObject kmpinfo = new JSONObject();
					String serviceName ="Key Manager Plus";
					String serviceUrl ="";
					// The integration service must have an actions array. If it lacks one, the
					// JSON exception ends the whole header build at this point.
					JSONObject serviceDetails = sdpBridge.getIntegrationService(serviceName);
					JSONArray actions = serviceDetails.getJSONArray("actions");
					for (int i = 0; i < actions.length(); i++) {
						JSONObject action = (JSONObject) actions.get(i);
						// Takes the url from an action named "Basic" whose
						// request_configs.request_params object has a url. If several actions
						// match, the last one wins; if none does, a fixed address is used.
						if (action.getString("name").equals("Basic") && action.optJSONObject("request_configs") != null && action.getJSONObject("request_configs").optJSONObject("request_params") != null && action.getJSONObject("request_configs").optJSONObject("request_params").has("url")) {
							serviceUrl = action.getJSONObject("request_configs").optJSONObject("request_params").getString("url");
						}
					}
					if("".equals(serviceUrl)) {
						serviceUrl = "https://demo.keymanagerplus.com/apiclient/index.jsp";
					}
					kmpinfo.put("id", "key_manager_plus");
					kmpinfo.put("name", serviceName);
					kmpinfo.put("url", serviceUrl);
					jumpLinkItems.put(kmpinfo);
					JSONObject linkObject = new JSONObject();
					linkObject.put("id", "site24x7");
					linkObject.put("name", "Site24x7");
					linkObject.put("url", "https://www.site24x7.com/features.html");
					jumpLinkItems.put(linkObject);
					if (jumpLinkItems.length() == 0) {
						isJumpLinksAllowed = false;
					}
				}
				jumpLinkSettings.put("isenabled", isJumpLinksAllowed);
				headerJson.put("jump_links",jumpLinkSettings);
			}
			//end of jump links menu
			
			//begin of Security banner
			JSONArray securityBannerArr = BannerUtil.getInstance().getSecurityHeaderJson(request);
			JSONObject securityBannerInfo;
			if(securityBannerArr.length() > 0) {
				securityBannerInfo = securityBannerArr.getJSONObject(0);
			} else {
				securityBannerInfo = new JSONObject();
			}
			securityBannerArr = new JSONArray();
			
			String userType = Wield.getInstance().getUserType();
			// The password-reset prompt is skipped for trial licenses (type "T") and shown only
			// when the DC parameter reads exactly "true". The link is DC's base product URL plus
			// its users page path.
			if(!"T".equals(userType) && "true".equals(DCBundlingUtil.getInstance().getDCParameter("SHOW_PWD_RESET_MSG"))) {
				securityBannerInfo.put("dc_admin_password", true);
				String dc_url = ApplicationsUtil.getInstance().getBaseProductURL("DesktopCentral") + "/webclient#/uems/admin/user-administration/users";
				securityBannerInfo.put("dc_admin_password_url", dc_url);
			}
			securityBannerArr.put(securityBannerInfo);
			headerJson.put("security_banner", securityBannerArr);
			//end of Security banner
			
			//begin of Integration Menu
			boolean isDCIntegrated=false;
			boolean isMDMPIntegrated=false;
			boolean isADMPIntegrated;
			boolean isADSSPIntegrated;
			//modules
			JSONArray moduleTabs = MDHThreadLocal.isESMDirectory() ? new JSONArray() : getModulesJson(request);
			JSONObject modulesJson = new JSONObject();
			Boolean isScanEnabled = false;
			modulesJson.put("items",moduleTabs);
			headerJson.put("modules",modulesJson);
			JSONArray scanmodule = getScanJson(request);
			if(scanmodule.length() > 0){
				isScanEnabled = true;
			}
			JSONObject scanJson = new JSONObject();
			scanJson.put("items",scanmodule );
			scanJson.put("isscanenabled",isScanEnabled);
			headerJson.put("scan",scanJson);
			// All third-party integration menus below are built only for non-asset builds, so the
			// bridge is present throughout this block.
			if (!isAssetBuild) {
				isDCIntegrated=ApplicationsUtil.getInstance().isProductIntegrated("DesktopCentral");
				boolean isDCEnabled=false;
				String isDCPluginMode = (String)sdpBridge.getDCPluginOption();
				// Outside the IT helpdesk the DC menu stays disabled. When DC is integrated,
				// access needs the DCAdmin or DCGuest role; when it is not, SDAdmin may see the
				// menu. Both cases require DC settings enabled and the plugin option "true" in any
				// case.
				if (isITHelpdesk) {
					if (isDCIntegrated) {
						if (sdUtil.isDCSettingsEnabled() && isDCPluginMode!=null && isDCPluginMode.equalsIgnoreCase("true") && (request.isUserInRole("DCAdmin")||request.isUserInRole("DCGuest"))) {
							isDCEnabled=true;
						}
					}
					else{
						if (sdUtil.isDCSettingsEnabled() && request.isUserInRole("SDAdmin") && isDCPluginMode!=null && isDCPluginMode.equalsIgnoreCase("true")) {
							isDCEnabled=true;
						}
					}
				}
				JSONObject dcMenuSettings = new JSONObject();
				dcMenuSettings.put("isenabled",isDCEnabled);
				// The download link depends on the server platform the bridge reports, choosing
				// between the Windows and the Linux bundle URL.
				boolean isWindowsVal  = sdpBridge.isWindows();
				JSONObject dcDownloadLink = new JSONObject();
				if(isWindowsVal){
					String windowUrl = bnd.getString("sdp.dc.dcmenus.servernotconfigure.infomessage.download_win");
					dcDownloadLink.put("url", ServiceDeskUtil.appendDidVal(windowUrl));
				}
				else{
					String linuxUrl = bnd.getString("sdp.dc.dcmenus.servernotconfigure.infomessage.download_lin");
					dcDownloadLink.put("url", ServiceDeskUtil.appendDidVal(linuxUrl));
				}
				dcMenuSettings.put("download", dcDownloadLink);
				// isintegrated is written only when the menu is enabled, so a client reading it
				// must treat a missing key as not integrated.
				if(isDCEnabled){
					dcMenuSettings.put("isintegrated",isDCIntegrated);
				}
				headerJson.put("desktop_central_menu", dcMenuSettings);
				
				//start of DC MDM Menu
				String isShowDCMDMMenu = ServiceDeskUtil.getInstance().showLogo("MOBILEDEVICEMANAGERPLUS","MDMP_PLUGIN_MODE");
				boolean isDCMDMEnabled = false;
				if (isITHelpdesk) {
					if(isDCIntegrated) { 
						if (sdUtil.isModuleEnabled("Assets") && sdUtil.isDCSettingsEnabled() &&  isDCPluginMode!=null && isShowDCMDMMenu.equalsIgnoreCase("true") && (ServiceDeskUtil.getInstance().isUserContainsRole("DCAdmin") || ServiceDeskUtil.getInstance().isUserContainsRole("DCGuest"))) {
							isDCMDMEnabled = true;
						}
					} else {
						if (sdUtil.isModuleEnabled("Assets") && sdUtil.isDCSettingsEnabled() &&  ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin") && isDCPluginMode!=null  && isShowDCMDMMenu.equalsIgnoreCase("true")) {
							isDCMDMEnabled = true;
						}
					}
				}
				JSONObject dcMdmMenuSettings = new JSONObject();
				dcMdmMenuSettings.put("iswindows",isWindowsVal);
				isMDMPIntegrated = ApplicationsUtil.getInstance().isProductIntegrated("Mobile Device Manager Plus");
				String isShowMDMPMenu = ServiceDeskUtil.getInstance().showLogo("MOBILEDEVICEMANAGERPLUS","MDMP_PLUGIN_MODE");
				boolean isMDMPEnabled = false;
				// MDMP needs the Assets module and the plugin-mode setting "true". When
				// integrated, access needs the MDMPAdmin or MDMPGuest role; otherwise SDAdmin may
				// see it.
				if (isITHelpdesk) {
					if (isMDMPIntegrated) {
						if(sdUtil.isModuleEnabled("Assets") && isShowMDMPMenu!=null && isShowMDMPMenu.equalsIgnoreCase("true") && (request.isUserInRole("MDMPAdmin")||request.isUserInRole("MDMPGuest")) ) {
							isMDMPEnabled = true;
						}
					}
					else{
						if(sdUtil.isModuleEnabled("Assets") && request.isUserInRole("SDAdmin") && isShowMDMPMenu.equalsIgnoreCase("true")) {
							isMDMPEnabled = true;
						}
					}
				}
				JSONObject mdmpMenuSettings = new JSONObject();
				String windowUrl = bnd.getString("sdp.dc.dcmenus.servernotconfigure.infomessage.download_win");
				dcDownloadLink.put("url", ServiceDeskUtil.appendDidVal(windowUrl));
				mdmpMenuSettings.put("download",dcDownloadLink);
				if(isMDMPEnabled){
					mdmpMenuSettings.put("isintegrated",isMDMPIntegrated);
				}
				headerJson.put("mdmp_menu", mdmpMenuSettings);
				JSONObject mdmSettings = new JSONObject();
				// The combined MDM menu is enabled when either the DC MDM or the MDMP menu is, and
				// it counts as integrated when either product is.
				mdmSettings.put("isenabled",isDCMDMEnabled || isMDMPEnabled);
				mdmSettings.put("isintegrated",isDCIntegrated||isMDMPIntegrated);
				headerJson.put("mdm_menu", mdmSettings);
				
				//start of admanager plus menu
				isADMPIntegrated=ApplicationsUtil.getInstance().isProductIntegrated("ADManager Plus");
				boolean isADMPmenuEnabled = ApplicationsUtil.getInstance().isAssAppEnabled("ADMANAGERPLUS", "ADMP_MENU_TECH");
				// By operator precedence this disables ADMP outside the IT helpdesk, and also
				// inside it when ADMP is not integrated and the user lacks SDAdmin. An integrated
				// ADMP keeps the configured flag for any user.
				if(!isITHelpdesk || (!isADMPIntegrated && !sdpAuthUtil.isUserPermitted(request, "SDAdmin")) && isITHelpdesk){
						isADMPmenuEnabled=false;
				}
				JSONObject admpSettings = new JSONObject();
				admpSettings.put("isenabled", isADMPmenuEnabled);
				// Only technicians can end up with the ADMP menu enabled. When integrated, the
				// menu is switched off again if the bridge allows no ADMP menus; when not
				// integrated, it offers a download link instead.
				if(isADMPmenuEnabled && ("Technician").equalsIgnoreCase(usertype) ) {
					admpSettings.put("isintegrated", isADMPIntegrated);
					if (isADMPIntegrated) {
						String appURL = ApplicationsUtil.getInstance().getAssAppUrl("ADManager Plus");
						admpSettings.put("data_url",appURL);
						JSONObject allowedMenus = sdpBridge.getAllowedAdmpMenus(request);
						if (allowedMenus.length() == 0) {
							admpSettings.put("isenabled", false);
						}
						admpSettings.put("allowedAdmpMenus", allowedMenus);
					} else {
						JSONObject admpLink = new JSONObject();
						String admpUrl = bnd.getString("admp.menu.servernotconfigure.infomessage.downloadurl");
						admpLink.put("url", ServiceDeskUtil.appendDidVal(admpUrl));
						admpSettings.put("download",admpLink);
					}
				} else {
					admpSettings.put("isenabled", false);
				}
				headerJson.put("admp_menu",admpSettings);
				
				//start of advanced analytics
				boolean isAdv_Anal_enabled = false;
				boolean isAnalyticsIntegrated = false;
				JSONObject adv_analytic_settings = new JSONObject();
				// Advanced analytics needs SDAdmin and the config flag "true". It counts as
				// integrated only when getAdvancedAnalyticsAppUrl returns a non-null address.
				if (sdpAuthUtil.isUserPermitted(request, "SDAdmin")) {
					String isenabled = GlobalConfigUtil.getInstance().getGlobalConfigValue("ADVANCED_ANALYTICS_MENU_TECH","ADVANCEDANALYTICPLUS");
					if ("true".equals(isenabled)) {
						isAdv_Anal_enabled= true;
						String analytics_url = getAdvancedAnalyticsAppUrl();
						if (analytics_url != null) {
							isAnalyticsIntegrated = true;
							adv_analytic_settings.put("url",analytics_url);
						}
						adv_analytic_settings.put("isintegrated", isAnalyticsIntegrated);
					}
				}
				adv_analytic_settings.put("isenabled", isAdv_Anal_enabled);
				headerJson.put("adv_analytics_menu",adv_analytic_settings);
				
				// start of  opmanager
				boolean is_opm_menu_enabled = false;
				boolean isOPMIntegrated = ApplicationsUtil.getInstance().isProductIntegrated("OpManager");
				JSONObject opm_settings = new JSONObject();
				// OPM follows the same pattern but also requires the IT helpdesk. The url is added
				// only when OPM is integrated, and isintegrated only when the menu is enabled.
				if (sdpAuthUtil.isUserPermitted(request, "SDAdmin") && isITHelpdesk) {
					String isOPMEnabled = GlobalConfigUtil.getInstance().getGlobalConfigValue("OPM_MENU_TECH","OPMANAGER");
					if ("true".equals(isOPMEnabled)) {
						is_opm_menu_enabled = true;
						opm_settings.put("isintegrated",isOPMIntegrated);
						if (isOPMIntegrated) {
							String opmURL = ApplicationsUtil.getInstance().getAssAppUrl("OpManager");
							opm_settings.put("url", opmURL);
						}
					}
				}
				opm_settings.put("isenabled", is_opm_menu_enabled);
				headerJson.put("opm_menu",opm_settings);
				
				//start of pmp
				boolean is_pmp_menu_enabled=false;
				boolean isPMPIntegrated = ApplicationsUtil.getInstance().isProductIntegrated("Password Manager Pro");
				JSONObject pmp_settings = new JSONObject();
				// PMP uses the same rules as the OPM menu, with its own config flag and
				// application URL.
				if (sdpAuthUtil.isUserPermitted(request, "SDAdmin") && isITHelpdesk) {
					String isPMPEnabled = GlobalConfigUtil.getInstance().getGlobalConfigValue("PMP_MENU_TECH","PASSWORDMANAGERPRO");
					if ("true".equals(isPMPEnabled)) {
						is_pmp_menu_enabled= true;
						pmp_settings.put("isintegrated", isPMPIntegrated);
						if (isPMPIntegrated) {
							String pmpURL = ApplicationsUtil.getInstance().getAssAppUrl("Password Manager Pro");
							pmp_settings.put("url", pmpURL);
						}
					}
				} 
				pmp_settings.put("isenabled", is_pmp_menu_enabled);
				headerJson.put("pmp_menu", pmp_settings);
				
				//start of adselfservice plus
				isADSSPIntegrated =  ApplicationsUtil.getInstance().isProductIntegrated("ADSelfService Plus");
				boolean isADSSPPluginMode = false;
				// Technicians are checked exactly against "Technician", requesters against
				// "requester" ignoring case. Other user types, and anyone outside the IT helpdesk,
				// keep the menu disabled.
				if (isITHelpdesk) {
					if(("Technician").equals(usertype)) {
						isADSSPPluginMode = ApplicationsUtil.getInstance().isAssAppEnabled("ADSELFSERVICE", "ADSSP_PLUGIN_TECH");
					} else if(usertype.equalsIgnoreCase("requester")) {
						isADSSPPluginMode = ApplicationsUtil.getInstance().isAssAppEnabled("ADSELFSERVICE", "ADSSP_PLUGIN_REQ");
					}
				}
				JSONObject adSSPSettings = new JSONObject();
				adSSPSettings.put("isenabled",isADSSPPluginMode);
				if(isADSSPPluginMode){
					adSSPSettings.put("isintegrated",isADSSPIntegrated);
					if(isADSSPIntegrated){
						String appURL = ApplicationsUtil.getInstance().getAssAppUrl("ADSelfService Plus");
						adSSPSettings.put("data_url", appURL);
					}else{
						JSONObject adSSPLink = new JSONObject();
						String adSSPUrl = bnd.getString("sdp.adssp.menus.servernotconfigure.infomessage.downloadurl");
						adSSPLink.put("url", ServiceDeskUtil.appendDidVal(adSSPUrl));
						adSSPSettings.put("download",adSSPLink);
					}
				}
				headerJson.put("ad_self_service_menu", adSSPSettings);
				
				//start of creator links
				JSONObject creatorLinkSettings = getCreatorLinkSettings(userId);
				headerJson.put("external_links", creatorLinkSettings);
			}
			//product Overview
			boolean showTechSpace  = false;
			
			String toShowProductOverview = GlobalConfigUtil.getInstance().getGlobalConfigValue("toShowProductOverview", "Product_Overview");
			JSONObject productOverviewMenu  = new JSONObject();
			boolean showProductOverviewMenu = false;
			// The product overview menu needs the global flag "true" and the SDAdmin permission.
			if("true".equals(toShowProductOverview) && sdpAuthUtil.isUserPermitted(request, "SDAdmin")) {
				showProductOverviewMenu = true;
			}
			productOverviewMenu.put("isenabled", showProductOverviewMenu);
			headerJson.put("product_overview",productOverviewMenu);
			//tech Space notifications
			JSONObject techSpace = new JSONObject();
			// Technician-space notifications are enabled for technicians or organization admins,
			// but only while the space is switched on.
			if (("Technician".equals(usertype) || MDHSettings.getInstance().isOrganizationAdmin()) && TechnicianSpaceUtil.getInstance().isTSEnabled()) {
				showTechSpace = true;
			}
			techSpace.put("isenabled",showTechSpace);
			headerJson.put("dynamic_notification_menu", techSpace);
			
			if (!isAssetBuild) {
				//chat notifications
				JSONObject chatObj = new JSONObject();
				// Chat is never enabled in the ESM directory. Technicians with chat enabled who
				// have at least one message held in memory get is_new_chats, which is otherwise
				// absent.
				boolean isChatEnabled = !MDHThreadLocal.isESMDirectory() && sdpBridge.isChatEnabled(userId,usertype) ;
				chatObj.put("isenabled",isChatEnabled);
				headerJson.put("chat_notification", chatObj);

				if (("Technician").equals(usertype) && isChatEnabled) {
					List<Message> chatMessageList = NotificationUtil.getInstance().getUserChatMemoryMessages(userId.toString());
					int len = chatMessageList.size();
					if(len>0){
						headerJson.put("is_new_chats", true);
					}
				}
				//cti phone
				boolean isCallActive = false;
				// A call counts as active only when telephony is enabled for the user and the
				// bridge reports a live call.
				if (sdpBridge.isTelephonyEnabled(userId) && sdpBridge.isCallActive(userId)) {
					isCallActive = true;
				}
				headerJson.put("is_call_active", isCallActive);
			}
			//check for agent upgrade
			Boolean isAgentUpgradeForUser=false;
			// The agent-upgrade check runs only when the global upgrade flag is set, Assets is
			// enabled and the user is in the IT helpdesk; otherwise the value sent is false.
			if(AssetUtil.showAgentUpgradeMsg && sdUtil.isModuleEnabled("Assets") && isITHelpdesk) {
				isAgentUpgradeForUser = AssetUtil.getInstance().isAgentUpMsgForCurrentUser();
			}
			headerJson.put("is_agent_upgrade_needed",isAgentUpgradeForUser);
			//http to https message
			new SDClientUtil();
			String scheme = SDClientUtil.getRequestScheme();
			boolean displayHttpsMode = false;
			// The HTTPS suggestion is considered only for SDAdmin users reaching the server over a
			// non-https scheme with the Assets module enabled.
			if (isAssetModuleEnabled && !scheme.equalsIgnoreCase("https") &&  sdUtil.isUserContainsRole("SDAdmin")) {
				displayHttpsMode = AssetUtil.getInstance().displayHttpsModeMsgForCurrentUser();
			}
			headerJson.put("display_https_mode",displayHttpsMode);
			//webremote port update message
			if (ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin") && isITHelpdesk) {
				// All three web-remote flags start false, then at most one is set, in priority
				// order. For example, if a restart is needed and the port is in use, only
				// WR_restart_needed is true. A port update is shown only while the user has no
				// stored preference under the port-used key.
				headerJson.put("WR_port_updated", false);
				headerJson.put("WR_port_used", false);
				headerJson.put("WR_restart_needed", false);
				boolean WebRemotePortUsed = WebRemoteUtil.getWebRemoteHash(WebRemoteUtil.wrPortUsed).equals("true");
				boolean WebRemoteRestartNeeded = WebRemoteUtil.getWebRemoteHash(WebRemoteUtil.restartRequired).equals("true");
				boolean WebRemotePortUpdated = WebRemoteUtil.getWebRemoteHash(WebRemoteUtil.wrPortUpdated).equals("true");
				if (WebRemoteRestartNeeded) {
					headerJson.put("WR_restart_needed", true);
				} else if (WebRemotePortUsed) {
					headerJson.put("WR_port_used", true);
				} else if (WebRemotePortUpdated && ServiceDeskUtil.getInstance().getUserPreference(request, WebRemoteUtil.wrPortUsed) == null) {
					headerJson.put("WR_port_updated", true);
					headerJson.put("WR_port", WebRemoteUtil.getWebRemoteHash(WebRemoteUtil.serverPort));
				}
				
				//DC messages
				boolean isDCReachable = DCBundlingUtil.getInstance().isDCConfigured(false);
	    		boolean isDeployed=DCBundlingUtil.getInstance().isDCDeployed();
	    		boolean isAdmin = ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin");
		    	boolean ishttps = false;
		    	try{
					HashMap map=	ApplicationsUtil.getInstance().getProductDetails();
					Properties prodProps = (Properties)map.get("DesktopCentral");
					String proto = (String)prodProps.get("PROTOCOL");
					if("https".equals(proto)) {
						ishttps =true;
					}
			}catch(Exception e){
				e.printStackTrace();
			}
		    	// Each DC notice can be dismissed: a missing user preference or one parsing as
		    	// true shows it, and a stored "false" hides it. The running-over-http notice is
		    	// true when DC is reachable over http but this request came over https, and the
		    	// https notice is the reverse. The service-down notice also needs DC to be
		    	// deployed but unreachable.
		    	boolean isDemoSetup = SDDataManager.getInstance().isDemoBuild();
		    	//dc service down
	    	  	headerJson.put("dc_service_down_admin",(!isDemoSetup && isAdmin && isAssetModuleEnabled &&( ServiceDeskUtil.getInstance().getUserPreference(request,"dc_service_down_admin")==null || Boolean.parseBoolean(ServiceDeskUtil.getInstance().getUserPreference(request,"dc_service_down_admin")))
	    		  	&& !isDCReachable && isDeployed));
	    	  	
	    	  	//dc service running http
		    	headerJson.put("dc_service_running_http", (!isDemoSetup && isAdmin &&isAssetModuleEnabled
		    			&& ( ServiceDeskUtil.getInstance().getUserPreference(request,"dc_service_running_http")==null || Boolean.parseBoolean(ServiceDeskUtil.getInstance().getUserPreference(request,"dc_service_running_http")))
		    			&& isDCReachable && !ishttps) ? ("https".equalsIgnoreCase(new SDClientUtil().getRequestScheme())):false);

		    	//dc service running https
		    	headerJson.put("dc_service_running_https", (!isDemoSetup && isAdmin &&isAssetModuleEnabled 
		    			&& (ServiceDeskUtil.getInstance().getUserPreference(request,"dc_service_running_https")==null || Boolean.parseBoolean(ServiceDeskUtil.getInstance().getUserPreference(request,"dc_service_running_https"))) && isDCReachable
		    			&& ishttps) ? ("http".equalsIgnoreCase(new SDClientUtil().getRequestScheme())):false);
		    	//dc migration message
		    	if(isDCReachable && isAssetModuleEnabled && DCBundlingUtil.getInstance().isDCDefaultAgentNowMessageRequired()) {
		    		// The default-agent notice and its details are written only when DC is
		    		// reachable, Assets is enabled and the notice is still required. Otherwise
		    		// neither key is present.
		    		headerJson.put("show_dc_default_agent_message",(!isDemoSetup && isAdmin && isAssetModuleEnabled  && (ServiceDeskUtil.getInstance().getUserPreference(request,"show_dc_default_agent_message")==null || Boolean.parseBoolean(ServiceDeskUtil.getInstance().getUserPreference(request,"show_dc_default_agent_message")))));
		    	  	headerJson.put("dc_default_agent_message_details", DCBundlingUtil.getInstance().getDefaultAgentMsgJson());
		    	}
		    	//dc now available
		    	headerJson.put("dc_download_and_deploy_message", (!isDemoSetup && isAdmin && isAssetModuleEnabled && (ServiceDeskUtil.getInstance().getUserPreference(request,"dc_download_and_deploy_message")==null || Boolean.parseBoolean(ServiceDeskUtil.getInstance().getUserPreference(request,"dc_download_and_deploy_message"))) && DCBundlingUtil.getInstance().isDCDeployMessageRequired()));
		    	//dc timeout
		    	headerJson.put("dc_deploy_timeout",(!isDemoSetup && isAdmin && isAssetModuleEnabled && (ServiceDeskUtil.getInstance().getUserPreference(request,"dc_deploy_timeout")==null || Boolean.parseBoolean(ServiceDeskUtil.getInstance().getUserPreference(request,"dc_deploy_timeout"))) && "true".equals(DCBundlingUtil.getInstance().getDCParameter("IS_TIMEOUT"))));
		    	//dc success
		    	headerJson.put("dc_deployment_success",(!isDemoSetup && isAdmin && isAssetModuleEnabled && (ServiceDeskUtil.getInstance().getUserPreference(request,"dc_deployment_success")==null || Boolean.parseBoolean(ServiceDeskUtil.getInstance().getUserPreference(request,"dc_deployment_success"))) && DCBundlingUtil.DC_STATUS_INSTALLED.equals(DCBundlingUtil.getInstance().getDCStatus()) && "true".equals(DCBundlingUtil.getInstance().getDCParameter("SHOW_HEADER_SUCCESS"))));
		    	//dc convert to free
		    	if(isAssetModuleEnabled && "true".equals(GlobalConfigUtil.getInstance().getGlobalConfigValue("CONVERTFREE","DESKTOPCENTRAL"))){
		    		headerJson.put("dc_convert_to_free", (!isDemoSetup && isAssetModuleEnabled && ServiceDeskUtil.getInstance().isUserContainsRole("ViewInventoryWS") &&  ( ServiceDeskUtil.getInstance().getUserPreference(request,"dc_convert_to_free")==null || Boolean.parseBoolean(ServiceDeskUtil.getInstance().getUserPreference(request,"dc_convert_to_free")) )));
		    		headerJson.put("dc_url",ApplicationsUtil.getInstance().getBaseProductURL("DesktopCentral"));
		    	}else {
        			headerJson.put("dc_convert_to_free",false);
        		}
			}
			else if(isITHelpdesk){
				// Users who are not SDAdmin in the IT helpdesk get a single service-down notice.
				// It needs ViewInventoryWS, DC installed but not configured, no demo build, and no
				// dismissing preference.
				headerJson.put("dc_service_down", !SDDataManager.getInstance().isDemoBuild() && (isAssetModuleEnabled && ServiceDeskUtil.getInstance().isUserContainsRole("ViewInventoryWS") &&
															( ServiceDeskUtil.getInstance().getUserPreference(request,"dc_service_down")==null ||
																Boolean.parseBoolean(ServiceDeskUtil.getInstance().getUserPreference(request,"dc_service_down"))) &&
																!DCBundlingUtil.getInstance().isDCConfigured(false)
																&& DCBundlingUtil.DC_STATUS_INSTALLED.equals(DCBundlingUtil.getInstance().getDCStatus())));
			}

		    	//search items
		    	JSONArray searchItemArr = new JSONArray();
		    	// Technicians get search scopes by module and permission. The request scope lists
		    	// sub-fields and carries the user's saved keyword from personalization
		    	// "req_search_<userId>", defaulting to requestid. The archived-request scope is
		    	// always fixed to requestid.
		    	if("Technician".equals(usertype)) {
		    		if(sdpAuthUtil.isUserPermitted(request,"ViewRequests") )
		    		{
		    			JSONObject searchJson = new JSONObject();
		    			searchJson.put("i18n_key","sdp.header.requests");
		    			searchJson.put("id","requests");
		    			JSONArray subitems = new JSONArray();
		    			
		    			JSONObject itemjson = new JSONObject();
		    			itemjson.put("i18n_key","sdp.admin.requestdefault.search");
		    			itemjson.put("data_skey","default");
		    			subitems.put(itemjson);
		    			
		    			itemjson = new JSONObject();
		    			itemjson.put("i18n_key","sdp.common.notes");
		    			itemjson.put("data_skey","notes");
		    			subitems.put(itemjson);
		    			
		    			itemjson = new JSONObject();
		    			itemjson.put("i18n_key","sdp.common.worklog");
		    			itemjson.put("data_skey","worklog");
		    			subitems.put(itemjson);
		    			
		    			itemjson = new JSONObject();
		    			itemjson.put("i18n_key","sdp.reportcols.mod1.resolution");
		    			itemjson.put("data_skey","resolution");
		    			subitems.put(itemjson);
		    			
		    			itemjson = new JSONObject();
		    			itemjson.put("i18n_key","sdp.requests.common.requestid");
		    			itemjson.put("data_skey","requestid");
		    			subitems.put(itemjson);
		    			
		    			// The tag search field is offered only in service desk builds.
		    			if(sdUtil.isServiceDeskBuild()) {
		    				itemjson = new JSONObject();
			    			itemjson.put("i18n_key","sdp.advsearch.tag");
			    			itemjson.put("data_skey","tags");
			    			subitems.put(itemjson);
		    			}
		    			
		    			searchJson.put("items", subitems);
		    			String personalize = (String)sdpBridge.getUserPersonalization("req_search_"+userId, "search_keyword");
		    			if(personalize == null) {
		    				personalize = "requestid";
		    			}
		    			searchJson.put("configuration", personalize);
		    			searchItemArr.put(searchJson);
		    			
		    			JSONObject searchJson1 = new JSONObject();
		    			searchJson1.put("i18n_key","sdp.archive.arcRequests");
		    			searchJson1.put("id","arcrequests");
		    			
		    			JSONArray arcSubitems = new JSONArray();
		    			
		    			itemjson = new JSONObject();
		    			itemjson.put("i18n_key","sdp.admin.requestdefault.search");
		    			itemjson.put("data_skey","default");
		    			arcSubitems.put(itemjson);
		    			
		    			itemjson = new JSONObject();
		    			itemjson.put("i18n_key","sdp.requests.common.requestid");
		    			itemjson.put("data_skey","requestid");
		    			arcSubitems.put(itemjson);
		    			
		    			searchJson1.put("items", arcSubitems);
		    			searchJson1.put("configuration","requestid");
		    			searchItemArr.put(searchJson1);
		    		}
		    		if(ServiceDeskUtil.getInstance().isModuleEnabled("ProblemModule") && sdpAuthUtil.isUserPermitted(request, "ViewProblems") ) {
		    			JSONObject searchJson = new JSONObject();
		    			searchJson.put("i18n_key","sdp.header.problems");
		    			searchJson.put("id","problems");
		    			searchItemArr.put(searchJson);
		    		}
		    		if(ServiceDeskUtil.getInstance().isModuleEnabled("ChangeModule") && sdpAuthUtil.isUserPermitted(request, "ViewChanges") ) {
		    			JSONObject searchJson = new JSONObject();
		    			searchJson.put("i18n_key","sdp.header.changes");
		    			searchJson.put("id","changes");
		    			searchItemArr.put(searchJson);
		    		}
		    		if(ServiceDeskUtil.getInstance().isModuleEnabled("Assets") && sdpAuthUtil.isUserPermitted(request, "ViewInventoryWS") ) {
		    			JSONObject searchJson = new JSONObject();
		    			searchJson.put("i18n_key","sdp.header.asset");
		    			searchJson.put("id","assets");
		    			searchItemArr.put(searchJson);
		    			
		    			// Workstation and software scopes are added only in the IT helpdesk, after
		    			// the general asset scope.
		    			if(MDHSettings.getInstance().isITHelpdesk()) {
		    				JSONObject searchJson1 = new JSONObject();
			    			searchJson1.put("i18n_key","sdp.header.workstation");
			    			searchJson1.put("id","workstation");
			    			searchItemArr.put(searchJson1);
			    			
			    			JSONObject searchJson2 = new JSONObject();
			    			searchJson2.put("i18n_key","sdp.header.software");
			    			searchJson2.put("id","software");
			    			searchItemArr.put(searchJson2);
		    			}
		    			
		    		}
		    		
		    		if(ServiceDeskUtil.getInstance().isModuleEnabled("CMDBModule") && sdpAuthUtil.isUserPermitted(request, "EnableCMDB") && !AssetUtil.isRemote ) {
		    			JSONObject searchJson = new JSONObject();
		    			searchJson.put("i18n_key","ae.cmdb.search.cis");
		    			searchJson.put("id","cis");
		    			searchItemArr.put(searchJson);
		    		}
		    		
		    		if(ServiceDeskUtil.getInstance().isModuleEnabled("Purchase") && sdpAuthUtil.isUserPermitted(request, "ViewPurchaseOrder") && !AssetUtil.isRemote ) {
		    			JSONObject searchJson = new JSONObject();
		    			searchJson.put("i18n_key","sdp.header.purchase");
		    			searchJson.put("id","purchase");
		    			searchItemArr.put(searchJson);
		    		}
		    		if(ServiceDeskUtil.getInstance().isModuleEnabled("Contracts") && sdpAuthUtil.isUserPermitted(request, "ViewContract") && !AssetUtil.isRemote ) {
		    			JSONObject searchJson = new JSONObject();
		    			searchJson.put("i18n_key","sdp.header.contracts");
		    			searchJson.put("id","contracts");
		    			searchItemArr.put(searchJson);
		    		}
		    	}
		    	else if(sdpAuthUtil.isUserPermitted(request,"ViewRequests") )
	    		{
	    			// Users who are not technicians but can view requests get a plain request
	    			// scope without sub-fields or a saved default.
	    			JSONObject searchJson = new JSONObject();
	    			searchJson.put("i18n_key","sdp.header.requests");
	    			searchJson.put("id","requests");
	    			
	    			searchItemArr.put(searchJson);
	    		}
	    		// The release scope is checked for every user type, gated on the change module and
	    		// the bridge's release access.
	    		if(ServiceDeskUtil.getInstance().isModuleEnabled("ChangeModule") && sdpBridge.toAccessReleaseModule() ) {
	    			JSONObject searchJson = new JSONObject();
	    			searchJson.put("i18n_key","admin.module.releases");
	    			searchJson.put("id","releases");
	    			searchItemArr.put(searchJson);
	    		}
	    		// Projects and solutions are searchable only outside the ESM directory. Because &&
	    		// binds tighter than ||, solutions go to technicians with ViewSolutions or to
	    		// requesters the bridge lets see solutions.
	    		if(!MDHThreadLocal.isESMDirectory()){
	    			if(!isAssetBuild &&  ServiceDeskUtil.getInstance().isModuleEnabled("Projects") && sdpBridge.isUserAllowedToViewProjectsTab() ){
	        			JSONObject searchJson = new JSONObject();
	    	    			searchJson.put("i18n_key","sdp.header.projects");
	    	    			searchJson.put("id","projects");
	    	    			searchItemArr.put(searchJson);
	    	    		}
	    			if( ("Technician".equals(usertype) && sdpAuthUtil.isUserPermitted(request, "ViewSolutions") ) || "Requester".equals(usertype) && sdpBridge.canRequesterAccessSolution()){
	        			JSONObject searchJson = new JSONObject();
	    	    			searchJson.put("i18n_key","sdp.header.solutions");
	    	    			searchJson.put("id","solutions");
	    	    			searchItemArr.put(searchJson);
	    	    		}
	    		}
	    		
	    		// SDAdmin technicians always get the system-log scope. The user-admin scope is
	    		// added only when the license is not MSP.
	    		if( "Technician".equals(usertype) && ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin") ) {
	    			JSONObject searchJson1 = new JSONObject();
	    			searchJson1.put("i18n_key","sdp.header.systemlog");
	    			searchJson1.put("id","support");
	    			searchItemArr.put(searchJson1);
	    			if(!ServiceDeskUtil.isMSPLicense()) {
	    				JSONObject searchJson = new JSONObject();
						searchJson.put("i18n_key", "sdp.admin.leftpanel.users");
						searchJson.put("id", "admin");
						searchItemArr.put(searchJson);
	    			}
		    	}
	    		
				// Asset builds always enable recent items and disable quick create. Service desk
				// builds ask the bridge, and quick create also needs a technician with
				// CreateRequests.
				if (!isAssetBuild) {
					headerJson.put("is_recent_items_enabled", !sdpBridge.isRecentItemsDisabled());
					headerJson.put("is_quick_create_enabled",(sdpBridge.isQuickCreateEnabled() && "Technician".equals(usertype) && sdpAuthUtil.isUserPermitted(request, "CreateRequests")));
					headerJson.put("is_exclude_tech", "RequesterOnly".equalsIgnoreCase(ServiceDeskUtil.getInstance().getReqSearchOption()));
				}
				else
				{
					headerJson.put("is_recent_items_enabled", true);
					headerJson.put("is_quick_create_enabled", false);
				}
			JSONObject searchItems = new JSONObject();
			searchItems.put("items",searchItemArr);
			headerJson.put("search_items", searchItems);
			
			//help url

		    	JSONObject helpLink = new JSONObject();
		    	// Service desk builds read the help address from the resource bundle, while asset
		    	// builds use a fixed address; appendDidVal is then applied before the link is
		    	// stored.
		    	String helpUrl = null;
			if(!isAssetBuild){
				helpUrl = ServiceDeskUtil.appendDidVal(bnd.getString("sdp.help.link"));
			}
			else
		    	{
				helpUrl = "https://www.calvodex.com/products/asset-explorer/help/index.html";
		    	}
		    	helpLink.put("url",ServiceDeskUtil.appendDidVal(helpUrl));
		    	headerJson.put("help",helpLink);
		    	
		    	//SSO details
		    	JSONObject ssoSettings = new JSONObject();
		    	// SSO counts as enabled only when the session attribute holds exactly the text
		    	// "true".
		    	Boolean isSSOEnabled  = false;
		        String ssoEnabled = (String) request.getSession().getAttribute("SSO_ENABLED");
		        if (ssoEnabled != null && "true".equals(ssoEnabled)) {
		        	isSSOEnabled  = true;
		        }
		        ssoSettings.put("isenabled", isSSOEnabled);
		        
		        headerJson.put("sso_settings", ssoSettings);
		        
		        // The SSL block is for SDAdmin. When a restart is pending, the flag is true unless
		        // this user's entry in the cached read map is "true", and it is also true when no
		        // map exists yet.
		        if (ServiceDeskUtil.getSDAuthorizationUtil().isUserPermitted(request, "SDAdmin")) {
			        JSONObject sslJSON = new JSONObject();
			        String isServerToBeRestarted = String.valueOf(CacheUtil.getFromCache("IS_SERVER_TO_BE_RESTARTED"));
			        if("true".equalsIgnoreCase(isServerToBeRestarted))
			        {
			        	HashMap<Long,String> readServerRestartMap = (HashMap) CacheUtil.getFromCache("SERVER_RESTART_READ_MAP");
			        	if(readServerRestartMap != null) {
				        	String ifRead = readServerRestartMap.get(ServiceDeskUtil.getInstance().getUserId());
				        	if("true".equalsIgnoreCase(ifRead))
				        	{
				        		sslJSON.put("is_server_to_be_restarted", false);
				        	}
				        	else
				        	{
				        		sslJSON.put("is_server_to_be_restarted", true);
				        	}
			        	}
			        	else {
			        		sslJSON.put("is_server_to_be_restarted", true);
			        	}
			        }
			        else
			        {
			        	sslJSON.put("is_server_to_be_restarted", false);
			        }
			        
			        int noOfDaysToExpiry = ImportSSLUtil.getInstance().fetchNumberofDaysToExpiry();
			        
			        // The renewal message appears once the days left are at or below the
			        // threshold, unless this user has marked it read. For example, with a
			        // threshold of 30, 12 days left and no read mark, the result is true with
			        // days_left_for_expiry 12; at 45 days neither key is written.
			        if(noOfDaysToExpiry <= ImportSSLUtil.getInstance().getSSLRenewalThresholdInDays())
			        {
			        	HashMap<Long,String> readSSLRenewalMap = (HashMap) CacheUtil.getFromCache("SSL_RENEWAL_READ_MAP");
			        	if(readSSLRenewalMap != null) {
				        	String ifRead = readSSLRenewalMap.get(ServiceDeskUtil.getInstance().getUserId());
				        	if("true".equalsIgnoreCase(ifRead))
				        	{
				        		sslJSON.put("is_renewal_message_to_be_displayed", false);
				        	}
				        	else
				        	{
				        		sslJSON.put("is_renewal_message_to_be_displayed", true);
				        		sslJSON.put("days_left_for_expiry", noOfDaysToExpiry);
				        	}
			        	}
			        	else {
			        		sslJSON.put("is_renewal_message_to_be_displayed", true);
			        		sslJSON.put("days_left_for_expiry", noOfDaysToExpiry);
			        	}
			        }
			        headerJson.put("ssl", sslJSON);
		        }
		        
		        // The technician-space notification count is sent as a string, not as a number.
		        if("Technician".equals(usertype) && TechnicianSpaceUtil.getInstance().isTSEnabled()){
					JSONObject countObj = TechnicianSpaceUtil.getInstance().getNotificationCount(new Long(userId));
					Integer notifCount = (Integer)countObj.get("notifCount");
		    		headerJson.put("tech_notif_count",notifCount.toString());
				}
		        // Only SAML sessions get the saml key, which is true when the identity provider
		        // has a single-logout URL configured. This uses getSession(false), so the session
		        // must already exist.
		        if ("true".equals(String.valueOf(request.getSession(false).getAttribute("saml")))) {
		        	boolean isSloEnabled = SamlUtil.getSamlSettings().getIdpSingleLogoutServiceUrl() != null;
		        	headerJson.put("saml", isSloEnabled);
		        }
					if (!isAssetBuild) {

						if ("Technician".equals(usertype)) {

							// Boolean.valueOf is true only for "true" in any case, so any other
							// stored value, such as "yes", shows the SLA migration notice until
							// the user sets the hide preference.
							Boolean isSLAMigrationCompleted = Boolean.valueOf(GlobalConfigUtil.getInstance()
									.getGlobalConfigValue("Migration_Completed", "Request_SLA_Escalation").toString());
							if (!isSLAMigrationCompleted && ServiceDeskUtil.getInstance().getUserPreference(request,
									"hideSLAEscMigrationMsg") == null) {
								headerJson.put("sla_migration", true);
							}

							if (ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin")) {
								// The count defaults to "0", so a missing config row never shows
								// the non-processed notice. A non-numeric value makes parseInt
								// throw and ends the header build.
								Integer nonProcessedCount = Integer.parseInt(GlobalConfigUtil.getInstance()
										.getGlobalConfigValue("Non_Processed_Count", "Request_SLA_Escalation", "0")
										.toString());
								if (nonProcessedCount > 0 && ServiceDeskUtil.getInstance().getUserPreference(request,
										"hideSLANonProcessedMsg") == null) {
									headerJson.put("sla_migration_non_processed", Boolean.TRUE);
								}

								// The link to configure a cancel status is shown to SDAdmin
								// technicians until that feature is marked configured.
								headerJson.put("show_request_cancel_status_config_link",
										!ServiceDeskUtil.getInstance().getGlobalConfigParamValueAsBooleanLiteral("RequestFeatures", "CancelStatusConfigured"));
							}
							
							if (ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin") || ServiceDeskUtil.getInstance().isUserContainsRole("HelpdeskConfig")) {
				        		headerJson.put("showInvalidRulesRequestInfo",ServiceDeskUtil.getInstance().showInvalidRequestRulesInfo());
				        	}

						}

						// Both flags stay false unless a service desk build, SDAdmin permission,
						// the IT helpdesk and a technician user all hold, and they are written in
						// every non-asset build.
						boolean isSite24x7Integrated = false;
						boolean isSite24x7menuEnabled = false;
						if (ServiceDeskUtil.getInstance().isServiceDeskBuild() && sdpAuthUtil.isUserPermitted(request, "SDAdmin") && isITHelpdesk && ("Technician").equals(usertype)) {
							isSite24x7Integrated = (boolean) sdpBridge.isSite24x7Integrated();
							isSite24x7menuEnabled = ApplicationsUtil.getInstance().isAssAppEnabled("SITE24x7", "SITE24X7_TECH_MENU");
						}

						JSONObject site24x7Settings = new JSONObject();
						site24x7Settings.put("isenabled", isSite24x7menuEnabled);
						site24x7Settings.put("isintegrated", isSite24x7Integrated);
						headerJson.put("site24x7_menu", site24x7Settings);
						
						Boolean iskmpmenuEnabled = false;
						Boolean iskmpmenuIntegrated = false;
						JSONObject kmp_menu = new JSONObject();
						String serviceUrl ="";
						// The KMP menu takes isEnabled from the integration service. It counts as
						// integrated when a "Basic" action has a url, which is also written as the
						// menu's url. A missing isEnabled or actions key throws and ends the
						// build.
						if (sdpAuthUtil.isUserPermitted(request, "SDAdmin") && isITHelpdesk && ("Technician").equals(usertype)) {
							JSONObject serviceDetails = new JSONObject();
							serviceDetails = sdpBridge.getIntegrationService("Key Manager Plus");
							iskmpmenuEnabled = serviceDetails.getBoolean("isEnabled");
							JSONArray actions = serviceDetails.getJSONArray("actions");
							for (int i = 0; i < actions.length(); i++) {
								JSONObject action = (JSONObject) actions.get(i);
								if (action.getString("name").equals("Basic") && action.optJSONObject("request_configs") != null && action.getJSONObject("request_configs").optJSONObject("request_params") != null && action.getJSONObject("request_configs").optJSONObject("request_params").has("url")) {
									serviceUrl = action.getJSONObject("request_configs").getJSONObject("request_params").getString("url");
									iskmpmenuIntegrated = true;
								}
							}
						}
						if(!"".equals(serviceUrl)){
							iskmpmenuIntegrated =true;
							kmp_menu.put("url", serviceUrl);
						}
						kmp_menu.put("isenabled", iskmpmenuEnabled);
						kmp_menu.put("isintegrated", iskmpmenuIntegrated);
						headerJson.put("kmp_menu", kmp_menu);
					}
					// The DB-statistics banner goes to organization admins on MDH setups, or to
					// SDAdmin users on non-MDH setups. The AD schedule banner below uses the same
					// test.
					if((MDHSettings.getInstance().isMDHSetup() && MDHSettings.getInstance().isOrganizationAdmin(MDHThreadLocal.getUserId()))|| (!MDHSettings.getInstance().isMDHSetup() && ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin"))) {
						headerJson.put("showUpdateDBStatisticsBanner",PerformanceUtil.showUpdateDBStatisticsBanner());
					}
					if ( ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin")) {
						headerJson.put("showAAOAuthBanner",ZRConfigurator.getInstance().showOAUTHAABanner());
					}
					// Any active database server other than mssql, compared ignoring case, is
					// reported as PostgreSQL.
					if("mssql".equalsIgnoreCase(ConnectionUtil.getActiveDBServer())){
						headerJson.put("isPGSQL", false);
					} else {
						//If PgSQL
						headerJson.put("isPGSQL", true);
					}
					if(request.isUserInRole("SDAdmin")){
						headerJson.put("showAntiVirusCustomizationBanner",PerformanceUtil.showAntiVirusCustomizationBanner());
					}

					if((MDHSettings.getInstance().isMDHSetup() && MDHSettings.getInstance().isOrganizationAdmin(MDHThreadLocal.getUserId()))|| (!MDHSettings.getInstance().isMDHSetup() && ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin"))) {
			        	headerJson.put("showADScheduleUpdateBanner", ADUtil.getInstance().scheduleBannerNeeded());
			        } 
				
				// The organization name is always read for organization id 1, whatever helpdesk is
				// current.
				headerJson.put("org_name", ServiceDeskUtil.getInstance().getOrganizationName(1L));
			}
			catch(Exception e){
				e.printStackTrace();
			}
			return headerJson;
	}
	
	/**
	 * Gets recent items from the bridge in service desk builds and from ServiceDeskUtil otherwise.
	 * Each stored map becomes an object with url, title, text, module and, for some modules, an
	 * image. Any exception is printed and the items converted so far are returned.
	 */
	public JSONArray getRecentItems(HttpServletRequest request){
		JSONArray recentItemArr = new JSONArray();
		Vector recentItems=null;
			try{
				AeSdpBridgeInterface sdpBridge = null;
				if (ServiceDeskUtil.getInstance().isServiceDeskBuild()) {
					sdpBridge = (AeSdpBridgeInterface) Class.forName("com.adventnet.servicedesk.utils.AeSdpBridgeImpl").newInstance();
				}
				Long userId = (Long) request.getSession().getAttribute("userID");
				if(ServiceDeskUtil.getInstance().isServiceDeskBuild()){
					recentItems = sdpBridge.getAllRecentItems(userId,request);
				}
				else{
					recentItems = ServiceDeskUtil.getInstance().getAllRecentItems(userId,request);
				}
				SDResourceBundle bnd = new SDResourceBundle(request);
				if(recentItems.size()>0)
				{
					for(int i=0;i<recentItems.size();i++)
					{
						JSONObject item = new JSONObject();
						HashMap<String,String> riDataMap = (HashMap)recentItems.get(i);
						String itemUrl=riDataMap.get("RECENTITEMS_URL");
						String itemStrh=riDataMap.get("RECENTITEMS_TITLE");
						String module =riDataMap.get("RECENTITEMS_MODULE");
						String image =riDataMap.get("RECENTITEMS_IMAGE");
	                    String itemId = riDataMap.get("RECENTITEMS_DETAILID");
	                    String itemDisStr = "";
	                    // The title becomes "#<id> - <raw title>" and the text is the trimmed raw
	                    // title. For example, id 42 with title " Laptop " gives title "#42 -
	                    // Laptop " and text "Laptop". A null title leaves text empty and, because
	                    // org.json drops null values, no title key.
	                    if(itemStrh != null){
	                         itemDisStr = itemStrh.trim();
	                         itemStrh.length();
	                         // Purchase-order items whose title contains "PurchaseOrder" get the
	                         // localized purchase heading placed before the raw, untrimmed title
	                         // in the display text.
	                         if(itemStrh.contains("PurchaseOrder")){
	                               if("PurchaseOrder".equals(module)){
	                                     itemDisStr = bnd.getString("sdp.purchase.addNew.view.topHead")+ " " + itemStrh;
	                               }
	                         }
	                         itemStrh = "#"+itemId+" - "+itemStrh;
	                    }
	                    
	                    // Only CI, AdminUser and CMDBUser items carry an image, and only when one
	                    // was stored.
	                    if(("CI".equals(module) || "AdminUser".equals(module) || "CMDBUser".equals(module)) && image != null){
	                    	item.put("image", image);
	                    }
	                    
						item.put("url", itemUrl);
						item.put("title",itemStrh);
						item.put("text",itemDisStr);
						item.put("module", module);
						recentItemArr.put(item);
					}
				}
			}catch(Exception e){
				e.printStackTrace();
			}
		return recentItemArr;
	}
	
	/**
	 * Copies a JSON object by serializing and re-parsing it. If parsing fails, the trace is
	 * printed and an empty object is returned.
	 */
	private JSONObject convertJsontoJson2(JSONObject inputJson){
		String inputJsonString= inputJson.toString();
		JSONObject outputJson = new JSONObject();
		 try {
			 outputJson = new JSONObject(inputJsonString);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return outputJson;
	}
	/**
	 * Picks the header logo path. A user-defined logo in global config wins over a rebranded logo,
	 * and both replace the default image. MSP builds may then replace it again with a per-account
	 * logo. Any exception is swallowed, and the path chosen so far is returned.
	 */
	public String getLogoURL(HttpServletRequest request){
		String logoUrl = "/images/default-logo.png";
		try {
			ServiceDeskUtil sdUtil = ServiceDeskUtil.getInstance();
			String logo = GlobalConfigUtil.getInstance().getGlobalConfigValue("HeadLogo", "SetHeadLogo");
			String fileType = GlobalConfigUtil.getInstance().getGlobalConfigValue("FILE_FORMAT", "HEADER_IMAGE");
			if (logo != null && "UserDefined".equals(logo)) {
				// The current time is appended as a query string, so each header load gets a new
				// URL and the browser fetches the replaced image again rather than a cached copy.
				logoUrl = "/custom/customimages/Custom_HeadLogo." + fileType + "?" + System.currentTimeMillis();
			} else if (SDDataManager.getInstance().getRebrandProperties("HEADERLOGO") != null && SDDataManager.getInstance().getRebrandProperties("HEADERLOGO").get("value") != null) {
				logoUrl = (String) SDDataManager.getInstance().getRebrandProperties("HEADERLOGO").get("value");
			}
			if (sdUtil.isMSPBuild()) {
				HttpSession session = request.getSession();
				// In MSP builds the account id and logo choice come from the session. For example,
				// Acc_ID 7, head_img "userDefined" and file type png give
				// "/custom/customimages/Custom_HeadLogo_7.png?<millis>".
				if (session.getAttribute("Acc_ID") != null) {
					if ("userDefined".equalsIgnoreCase((String) session.getAttribute("head_img"))) {
						logoUrl = "/custom/customimages/Custom_HeadLogo_" + session.getAttribute("Acc_ID") + "." + fileType + "?" + System.currentTimeMillis();
					}
				} else {
					// Without an account in the session, the cli and himg cookies are copied into
					// the session, so later calls take the session branch instead of reading
					// cookies again.
					Cookie[] cookies = request.getCookies();
					if (cookies != null) {
						for (int i = 0; i < cookies.length; i++) {
							Cookie ck = cookies[i];
							if ("cli".equals(ck.getName())) {
								session.setAttribute("Acc_ID", ck.getValue());
							}
							if ("himg".equals(ck.getName())) {
								session.setAttribute("head_img", ck.getValue());
							}
						}
						if ("userDefined".equalsIgnoreCase((String) session.getAttribute("head_img"))) {
							logoUrl = "/custom/customimages/Custom_HeadLogo_" + session.getAttribute("Acc_ID") + "." + fileType + "?" + System.currentTimeMillis();
						}
					}
				}
			}
		} catch (Exception e) {}
		return logoUrl;
	}
	
	/**
	 * Returns the cached creator-link rows, sorted by ORDERID ascending. On a cache miss it
	 * queries the table and stores the result, passing the table name along with the cache entry.
	 */
	public DataObject getCreatorLinksCache() throws Exception{
		DataObject creatorLinksDO =(DataObject) CacheUtil.getFromCache("CREATORLINKDETAILS");
		if(creatorLinksDO == null){
			SelectQuery sq = new SelectQueryImpl(Table.getTable("CreatorLinkDetails"));
			sq.addSelectColumn(Column.getColumn("CreatorLinkDetails", "*"));
			sq.addSortColumn(new SortColumn("CreatorLinkDetails", "ORDERID", true));
			creatorLinksDO = DataAccessUtil.getInstance().get(sq);
			ArrayList cacheTableNames = new ArrayList(1);
			cacheTableNames.add("CreatorLinkDetails");
			CacheUtil.addToCache("CREATORLINKDETAILS", creatorLinksDO,cacheTableNames);
		}
		return creatorLinksDO;
	}
	
	//Check OMS creator links will be fetched , Return True means it fetches Marketting URLs instead of OMS url.
	public boolean showMarkettingPage(boolean isCreatorLinksEnabled , String displayName) throws Exception{
		// Example: with creator links enabled, a display name of "My Creator Apps" and an empty
		// cached table, this returns true. The name test ignores case, and any cached row makes
		// the result false.
		return ( isCreatorLinksEnabled && displayName.toLowerCase().contains("creator") && getCreatorLinksCache().isEmpty());
	}
	
	/**
	 * Requesters see creator links only when they are both enabled and shown to requesters, and
	 * they never get the marketing page. Other users get the marketing flag and, when it is true,
	 * their email, name and contact number, with empty strings in place of a missing email or
	 * number. display_name is written last, after the items.
	 */
	public JSONObject getCreatorLinkSettings(Long userId) {
		
		String CREATOR_LINKS = "CreatorLinks";
		String IS_ENABLED = "is_enabled";
		String DISPLAY_NAME= "display_name";
		String SHOW_TO_REQUESTERS = "show_to_requesters";
		JSONObject creatorLinkSettings = new JSONObject();
		try {
			
			boolean isCreatorLinksEnabled =  Boolean.parseBoolean(GlobalConfigUtil.getInstance().getGlobalConfigValue(IS_ENABLED, CREATOR_LINKS));
			String show_to_req = GlobalConfigUtil.getInstance().getGlobalConfigValue(SHOW_TO_REQUESTERS, CREATOR_LINKS);
			String displayName = GlobalConfigUtil.getInstance().getGlobalConfigValue(DISPLAY_NAME, CREATOR_LINKS);
			//requesters never get the marketing page
			if(ServiceDeskUtil.getInstance().isLoggedInUserRequester()) {
				creatorLinkSettings.put( IS_ENABLED , (isCreatorLinksEnabled && Boolean.parseBoolean(show_to_req)));
				creatorLinkSettings.put("show_marketing_page",false);
			}else{
				creatorLinkSettings.put( IS_ENABLED , isCreatorLinksEnabled);
				boolean isShowCreatorMarketingPage = showMarkettingPage(isCreatorLinksEnabled , displayName);
				creatorLinkSettings.put("show_marketing_page",isShowCreatorMarketingPage);
				if(isShowCreatorMarketingPage) {
					String zc_user_email = ServiceDeskUtil.getInstance().getUserEMailID(userId);
					if(zc_user_email == null) {
						zc_user_email = "";
					}
					String zc_user_contactno = ServiceDeskUtil.getInstance().getUserContactNumber(userId);
					if(zc_user_contactno == null) {
						zc_user_contactno = "";
					}
					String zc_user_name= ServiceDeskUtil.getInstance().getUserName(userId);
					creatorLinkSettings.put("user_email",zc_user_email);
					creatorLinkSettings.put("user_name",zc_user_name);
					creatorLinkSettings.put("user_contactno",zc_user_contactno);
				}
			}
			// Reads back the flag just stored for the user type. The items are loaded only when
			// that flag is true.
			if(creatorLinkSettings.getBoolean(IS_ENABLED)) {
				JSONArray creatorLinksList = new JSONArray();
				DataObject creatorLinksDO = HeaderUtil.getInstance().getCreatorLinksCache();
				Iterator ite;
				if(ServiceDeskUtil.getInstance().isLoggedInUserRequester()) {
					// Requesters receive only rows whose SHOW_TO_REQUESTERS column matches true;
					// every other user gets all cached rows.
					Criteria criteria = new Criteria(Column.getColumn("CreatorLinkDetails", "SHOW_TO_REQUESTERS"), true, 0);
					ite = creatorLinksDO.getRows("CreatorLinkDetails",criteria);
				}else {
					ite = creatorLinksDO.getRows("CreatorLinkDetails");
				}
				while(ite.hasNext()) {
					Row r = (Row) ite.next();
					JSONObject creatorLinkJson = new JSONObject();
					creatorLinkJson.put("name", (String)r.get("NAME"));
					creatorLinkJson.put("url", (String)r.get("URL"));
					creatorLinkJson.put("description", (String)r.get("DESCRIPTION"));
					creatorLinksList.put(creatorLinkJson);
				}
				creatorLinkSettings.put("items", creatorLinksList);
			}
			creatorLinkSettings.put(DISPLAY_NAME, displayName);
		}catch (Exception e) {
			e.printStackTrace();
		}
		return creatorLinkSettings;
	}
	/**
	 * Resolves the advanced-analytics address. Demo builds get the configured demo URL. Without a
	 * DBID, the base URL is returned as is, possibly null. Otherwise the base is converted to the
	 * client URL (skipped when the ZROP flag is true), and the data-sheet path and DBID are
	 * appended. Exceptions print and return the value reached so far.
	 */
	public String getAdvancedAnalyticsAppUrl(){
		String adv_analytics_url = null;
		try{
			ConfigurationInterface zrConfig = ConfigurationInterface.getInstance();
			String dbid = ConfigurationInterface.getConfigDetails("DBID");
			adv_analytics_url = ConfigurationInterface.getConfigDetails("URL");
			boolean isZROP = Boolean.valueOf(ConfigurationInterface.getConfigDetails("ZROP"));
			if(SDDataManager.getInstance().isDemoBuild()) {
				adv_analytics_url = zrConfig.getPropertyValue("APLUS_DEMO_URL");
				return adv_analytics_url;
			}
			if(dbid == null) {
				return adv_analytics_url;
			}
			String reportUrl = adv_analytics_url;
			if(!isZROP && reportUrl!= null){
				reportUrl = zrConfig.getZohoAnalyticsClientURL(reportUrl);
			}
			reportUrl += zrConfig.getPropertyValue("DATA_SHEET_URL");
			reportUrl += dbid;
			adv_analytics_url = reportUrl;
		}catch(Exception e){
			e.printStackTrace();
		}
		return adv_analytics_url;
	}
	/**
	 * Builds one name/url pair per associated-application row in the cached product DataObject, in
	 * row order. getHeaderJSON maps these names to client ids, so the display names must stay as
	 * produced here.
	 */
	public JSONArray getJumpToUrl(HttpServletRequest request, HttpServletResponse response) throws Exception {
		JSONArray urlJSON = new JSONArray();
		DataObject jumpDO = ApplicationsUtil.getInstance().getProductDOCache();
		Iterator jumpRows = jumpDO.getRows("Associated_Applications");	
		AeSdpBridgeInterface sdpBridge = null;
		if (ServiceDeskUtil.getInstance().isServiceDeskBuild()) {
			sdpBridge = (AeSdpBridgeInterface) Class.forName("com.adventnet.servicedesk.utils.AeSdpBridgeImpl").newInstance();
		}
		while (jumpRows.hasNext()) {
			Row jRow = (Row) jumpRows.next();
			String jProtocol = (String)jRow.get("PROTOCOL");
			String host = (String)jRow.get("SERVER");
			String port = (String)jRow.get("PORT");
			String jPage = (String)jRow.get("DEFAULTPAGE");
			String appName = (String)jRow.get("APPNAME");
			// The display name is the row's APPNAME, except for the two AD applications, which get
			// fixed display names. appName itself may be replaced by the rebranded name and is
			// used for the checks further down.
			String dispName=appName;
			// applications without a configured server are listed only for admins
			if(host == null  && !request.isUserInRole("SDAdmin")) {
				continue;
			}
			if("OpManager".equals(appName)) {
				appName = (String)SDDataManager.getInstance().getRebrandProperties("OPMANAGER").get("name");
			} else if(appName.contains("ADManager")) {
			    appName = (String)SDDataManager.getInstance().getRebrandProperties("ADMANAGER").get("name");
				dispName="ADManager Plus";
			} else if(appName.contains("ADSelfService")) {
			    appName = (String)SDDataManager.getInstance().getRebrandProperties("ADSELFSERVICE").get("name");
				dispName="ADSelfService Plus";
			}
			StringBuffer jumpUrl = new StringBuffer();
			jumpUrl.append("");
			if(jProtocol !=null && !"".equals(jProtocol)){ //Add marketing pages if protocol is empty
				jumpUrl.append(jProtocol);
				jumpUrl.append("://");
				jumpUrl.append(host);
				if(port !=null && !"".equals(port) && !"null".equals(port)){
					jumpUrl.append(":");
					jumpUrl.append(port);
				}
				if(jPage != null && !"".equals(jPage) && !"null".equals(jPage)){
					jumpUrl.append("/");
					jumpUrl.append(jPage);
				}
				// The DC URL is rebuilt by the bridge, and the current request URL is appended as
				// baseurl. This needs a service desk build, because the bridge is null otherwise.
				if("DesktopCentral".equals(appName)) {
					jumpUrl=sdpBridge.getDCJumpToURL(request, response, jumpUrl);
					jumpUrl=jumpUrl.append("&baseurl="+request.getRequestURL());
				}
				if("Mobile Device Manager Plus".equals(appName)) {
					StringBuffer mdmpBaseJumpUrl = new StringBuffer(jumpUrl);
					sdpBridge.setMDMPURLParams(request,response,mdmpBaseJumpUrl);
				}
			} 
			else
			{
				// Rows without a protocol point to a local marketing page, "/html/" plus an
				// optional product folder, the MARKETINGPAGE value and ".html". The folder is
				// chosen from the possibly rebranded appName.
				String marketingPage  = (String)jRow.get("MARKETINGPAGE");
				jumpUrl.append("/html/");
				if("ADManager Plus".equals(appName)) {
					jumpUrl.append("admp/");
				} else if("ADSelfService Plus".equals(appName)) {
					jumpUrl.append("adssp/");
				} else if("OpManager".equals(appName)) {
					jumpUrl.append("opm/");
				}  
				jumpUrl.append(marketingPage);
				jumpUrl.append(".html");
			}
			String urlStr = jumpUrl.toString();
			urlJSON.put(new JSONObject().put("name", dispName).put("url", urlStr));
		}
		return urlJSON;
	}
	
	/**
	 * Returns the cached expired-license details. On a miss it parses ExpiredLicense.xml under
	 * server.home's licenses/expiredlicense folder and caches the result. When the file is absent
	 * it returns null and caches nothing, so the file is checked again on the next call.
	 */
	public Properties getExpiriedLicenseInfo() throws Exception{//No I18N
		Properties expiredLicenseObj = null;
		expiredLicenseObj = (Properties)CacheManager.getCacheRepository().getFromCache("EXPIRED_LICENSEDETAILS");
		if(expiredLicenseObj==null){
			String expiredLicensePath=System.getProperty("server.home")+File.separator+"licenses"+File.separator+"expiredlicense"+File.separator+"ExpiredLicense.xml";//No I18N
			if(new File(expiredLicensePath).exists()){
				expiredLicenseObj = new Properties();
				InputFileParser parse = new InputFileParser(expiredLicensePath);
				DataClass parseData = parse.getDataClass();
				Details data = parseData.getDetails("ID");//No I18N
				CMDClass cmd = new CMDClass();
				// Uses the first user listed in the file as licenseTo, and takes the company name
				// from that user's details.
				String userName = (String)(String)cmd.getUserList(expiredLicensePath).elementAt(0);
				User user = parseData.getUserObject(userName);
				expiredLicenseObj.put("licenseType", "T");//No I18N
				expiredLicenseObj.put("companyName", user.getCompanyName());//No I18N
				expiredLicenseObj.put("sdpVersion", data.getProductLicenseType());//No I18N
				expiredLicenseObj.put("licenseTo", userName);//No I18N
				Properties licenseProp = data.getComponentProperties("LicenseDetails");
				// A LicenseDetails component marks a registered license: the type changes from "T"
				// to "R" and the expiry date is added. Without it the license is recorded as a
				// trial.
				if(licenseProp != null){
					expiredLicenseObj.put("licenseDetails", licenseProp);
					expiredLicenseObj.put("licenseType", "R");//No I18N
					expiredLicenseObj.put("expiredDate", user.getExpiryDate());//No I18N
				}
				Properties sdProp = data.getComponentProperties("ServiceDesk");//No I18N
				expiredLicenseObj.put("sdProp", sdProp);//No I18N
				CacheManager.getCacheRepository().addToCache("EXPIRED_LICENSEDETAILS", expiredLicenseObj);
			} 
		}
		 return expiredLicenseObj;
	}	
	/**
	 * Users with CreateRequests get the template flags from the bridge. Everyone else gets an
	 * empty object. The bridge is loaded before the try, so a failure to load its class reaches
	 * the caller, while a failing bridge call is printed and returns the flags already set.
	 */
	public JSONObject getUserTemplatesJSON(HttpServletRequest request,Long userId) throws Exception{ //when request is null, the roles of the given userId are checked
		JSONObject templateJSON = new JSONObject();
		AeSdpBridgeInterface sdpBridge = null;
		if (ServiceDeskUtil.getInstance().isServiceDeskBuild()) {
			sdpBridge = (AeSdpBridgeInterface) Class.forName("com.adventnet.servicedesk.utils.AeSdpBridgeImpl").newInstance();
		}
		try {
			boolean is_templates_available = false;
			boolean is_userInRole = false;
			if(request !=null){
				is_userInRole= request.isUserInRole("CreateRequests");
			}else{
				is_userInRole= ServiceDeskUtil.getInstance().isUserContainsRole("CreateRequests",userId);
			}
			
			if (is_userInRole){
				is_templates_available= true;
				boolean isServiceCatalogEnabled = sdpBridge.isServiceCatalogModuleEnabled();
				boolean isIncidentAndServiceMerged = sdpBridge.isIncidentAndServiceMerged();
				boolean isIncidentTemplateAvailable = sdpBridge.isIncidentTemplatesAvailable();
				boolean isServiceTemplateAvailable = sdpBridge.isServiceTemplatesAvailable();
				templateJSON.put("is_incident_templates_available",isIncidentTemplateAvailable);
				templateJSON.put("is_service_templates_available",isServiceTemplateAvailable);
				templateJSON.put("is_service_catalog_enabled",isServiceCatalogEnabled);
				templateJSON.put("ismerged",isIncidentAndServiceMerged);
				templateJSON.put("is_default_template_enabled",!sdpBridge.isDefaultRequestTemplateDisabled());
				templateJSON.put("not_redirect_to_new_request",!sdpBridge.isRedirectedToNewRequest());
				templateJSON.put("is_enabled",is_templates_available);
				templateJSON.put("is_default_template_in_servicecategory",sdpBridge.isDefaultTemplateAssocToSCategory());
				templateJSON.put("default_template_id",sdpBridge.getDefaultTemplateID());
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return templateJSON;
	}	
}
