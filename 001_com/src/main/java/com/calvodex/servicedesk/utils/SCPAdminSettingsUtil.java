/*
 * Builds the admin home page settings list for SCP on top of the parent class's result.
 * getAdminHomePageDetails takes the parent's JSON and appends setting entries chosen by the
 * caller's roles, enabled modules, feature flags and help desk setup. It then passes the whole
 * object to removeFeaturesForSCP. That method copies only the admin_settings array and drops every
 * id named by getSCPHiddenFeatureList. One shared instance is handed out by getInstance.
 */
package com.calvodex.servicedesk.utils;

import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHSettings;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONObject;

public class SCPAdminSettingsUtil extends MSPAdminSettingsUtil {
	/**
	 * Lazily created shared instance, set on the first getInstance call and returned on every
	 * later call.
	 */
	private static SCPAdminSettingsUtil util = null;

	public static SCPAdminSettingsUtil getInstance() {
		if (util == null) {
			util = new SCPAdminSettingsUtil();
		}
		return util;
	}
	@Override
	public JSONObject getAdminHomePageDetails(HttpServletRequest request) throws Exception {
		// The parent's JSON must already hold an "admin_settings" array, because it is read and
		// extended below.
		JSONObject adminSettingsJson = super.getAdminHomePageDetails(request);
		SDResourceBundle bnd = new SDResourceBundle(request);
		boolean isSDAdmin = ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin");
		boolean isAccount = request.isUserInRole("SDAccountAdmin");
		boolean isSDAM = MDHSettings.getInstance().isITHelpdesk();
		boolean isDefaultDesk = MDHSettings.getInstance().isDefaultHelpdesk(null);
		boolean isITManagedHelpDesk = MDHSettings.getInstance().isMDHSetup();
		boolean isOrgAdmin = MDHSettings.getInstance().isOrganizationAdmin();
		// True on a multi help desk setup or when the user can reach more than one portal. For
		// example, two accessible portals make this true even without an MDH setup, which skips
		// the industry, CRM and integration entries below.
		boolean is_mdh_setup=MDHSettings.getInstance().isMDHSetup() || MDHSettings.getInstance().getAccessiblePortals().size() > 1;
		boolean isSDSiteAdmin = request.isUserInRole("SDSiteAdmin");
		boolean isHelpdeskConfig = request.isUserInRole("HelpdeskConfig");
		boolean isCSIConfig  = request.isUserInRole("CSIConfig");
		boolean isStatusConfig    = request.isUserInRole("StatusConfig");
		boolean isLevelConfig  = request.isUserInRole("LevelConfig");
		boolean isModeConfig  = request.isUserInRole("ModeConfig");
		boolean isImpactConfig    = request.isUserInRole("ImpactConfig");
		boolean isUrgencyRole    = request.isUserInRole("UrgencyConfig");
		boolean isPriorityRole    = request.isUserInRole("PriorityConfig");
		boolean isPriorityMatrixRole    = request.isUserInRole("PriorityMatrixConfig");
		boolean isCommonReqConfig    = request.isUserInRole("CommonRequestConfig");
		boolean isWorkLogConfig    = request.isUserInRole("WorkLogConfig");
		boolean isIncidentRequestConfig    = request.isUserInRole("IncidentRequestConfig");
		boolean isTaskRequestConfig = request.isUserInRole("TaskConfig");
		boolean isIncidentBusinessRuleConfig    = request.isUserInRole("IncidentBusinessRuleConfig");
		boolean isSLAConfig    = request.isUserInRole("ServiceLevelAgreementConfig");
		boolean isPreventiveMaintenanceTask    = request.isUserInRole("PreventiveMaintenanceTaskConfig");
		boolean isTechnicianAutoAssignConfig    = request.isUserInRole("TechnicianAutoAssignConfig");
		boolean isArchiveConfig    = request.isUserInRole("DataArchiveConfig");
		boolean isServiceRequestConfig    = request.isUserInRole("ServiceRequestConfig");
		boolean isRLCConfig    = request.isUserInRole("RLCConfig");
		boolean isAssetBuild =  ServiceDeskUtil.getInstance().isAssetBuild();

		boolean isConfigureSpace = request.isUserInRole("ConfigureSpace");
		boolean isProductEnabled = ServiceDeskUtil.getInstance().isModuleEnabled("Product");
		
		// Site admins get these extra entries only when the header site lookup returns at least
		// one site. Otherwise the parent's list goes straight to the SCP filter.
		if (isSDAdmin || (isSDSiteAdmin && !ServiceDeskUtil.getInstance().getSites((Long) null, "ForHeader").isEmpty()) || isHelpdeskConfig
				|| isConfigureSpace) {
			ServiceDeskUtil.getInstance().getSiteAdminPermittedSettings();
			// This is the same array object held by adminSettingsJson, so each put below adds to
			// it in place.
			JSONArray configList = (JSONArray)adminSettingsJson.get("admin_settings");
			if(isSDAdmin){
				if(isProductEnabled){
					configList.put(constructConfig(bnd.getString("sdp.admin.product.listview.type"),"/app#/admin/modules/producttype","producttype"));
					configList.put(constructConfig(bnd.getString("sdp.admin.leftpanel.helpdesk.salescustomfields"),"/app#/admin/additional-fields/sale","sale"));
					configList.put(constructConfig(bnd.getString("sdp.msp.product.additionalfields"),"/app#/admin/additional-fields/product","productadditionalfields"));
				}
				// These account, scan, analytics and CRM entries appear only when the setup is not
				// multi help desk.
				if (!is_mdh_setup) {
					configList.put(constructConfig(bnd.getString("scp.account.industry"),"/app#/admin/modules/industry","industry"));
					if (ServiceDeskUtil.getInstance().isModuleEnabled("ActiveDirectory")) {
						// Uses the id "scpwindowsdomainscan", which is not in the hidden list, so
						// it survives the filter while a plain "windowsdomainscan" entry from the
						// parent is removed.
						configList.put(constructConfig(bnd.getString("sdp.admin.leftpanel.assetmgmt.windowsscan"), "/SetUpWizard.do?forwardTo=domain","scpwindowsdomainscan"));
					}
					configList.put(constructConfig(bnd.getString("sdp.admin.googleanalytics"),"/SetUpWizard.do?forwardTo=google_analytics","google_analytics"));
					if(FeatureConfigurator.IS_ZOOM_VISIBLE_IN_UI) {
						configList.put(constructConfig(bnd.getString("sdp.msp.admin.leftpanel.zoom.integration"),"/SetUpWizard.do?forwardTo=Zoom","Zoom")); 
					}

					
					if(ServiceDeskUtil.getInstance().isModuleEnabled("Salesforce")){
						configList.put(constructConfig(bnd.getString("sdp.admin.salesforcecrm"),"/SetUpWizard.do?forwardTo=salesForceCRM&product=Salesforce%20CRM&productId=SalesForceCRM&isInvoiceProduct=false&isActive=false","salesforcecrm"));
					}

					if (ServiceDeskUtil.getInstance().isModuleEnabled("ZohoCRM")){
						configList.put(constructConfig(bnd.getString("sdp.admin.zohocrm"),"/SetUpWizard.do?forwardTo=zohoCRM&product=ZOHO%20CRM&productId=ZohoCRM&isInvoiceProduct=false&isActive=false","zohocrm"));
					}	
				}
				configList.put(constructConfig(bnd.getString("admin.sms_conf"),"/app#/admin/sms_configurations","sms_configurations"));
			}
			// Account managers depend on organization admin status and the sales rep flag, not on
			// isSDAdmin, so non-SD admins who pass the outer check can also get this entry.
			if(isOrgAdmin && FeatureConfigurator.IS_SALESREP_ENABLED) {
				configList.put(constructConfig(bnd.getString("module.account_manager.name.pl"),"/app#/admin/modules/account-manager","account-manager"));
			}
			if (ServiceDeskUtil.getInstance().isModuleEnabled("CustomerPortal")) {
				if(!is_mdh_setup && isSDAdmin){
					configList.put(constructConfig(bnd.getString("scp.customerportal.settings"),
							"/SetUpWizard.do?forwardTo=customerPortal","customerPortal"));
				}
			}
			if (isSDAdmin || isHelpdeskConfig ) {
				// The "scp" prefix keeps this entry past removeFeaturesForSCP, whereas
				// "configureReqAccTab" is hidden.
				configList.put(constructConfig(bnd.getString("msp.request.accounttab"), "/SetUpWizard.do?forwardTo=configureReqAccTab","scpconfigureReqAccTab"));
			}
			// The Jira, Teams and Outlook entries are shown only on the default desk of a
			// multi-portal or multi help desk setup.
			if (is_mdh_setup && isDefaultDesk) {
				configList.put(constructConfig(bnd.getString("jira.title"),"/app#/admin/jira/","jira"));
				configList.put(constructConfig(bnd.getString("msteams.title"),"/app#/admin/microsoftteams","microsoftteams"));
				configList.put(constructConfig(bnd.getString("outlookoffice.title"),"/app#/admin/outlookoffice","outlookoffice"));
			}
			// Stores the extended array back under the same key.
			adminSettingsJson.put("admin_settings",configList);
		}
		// The filter runs for every caller, including callers who skipped the block above, so
		// hidden ids from the parent list are always stripped.
		JSONObject scpadminSettingsJson=	removeFeaturesForSCP(adminSettingsJson);
		return scpadminSettingsJson;
	}
	/**
	 * Returns only the id and ignores the name, URL and addOn arguments.
	 */
	protected String constructConfig(String configName, String configUrl, String id, String addOn) throws Exception {
		return id;
	}
	
	// Copies the admin settings, leaving out the features hidden for SCP
	protected JSONObject removeFeaturesForSCP(JSONObject adminSettingsJson) throws Exception{
		// The result carries only "admin_settings", so any other keys in the input object are not
		// copied.
		JSONObject scpadminSettingsJson = new JSONObject();
		JSONArray scp_configlist = new JSONArray();
		// org.json's get throws a JSONException if the key is absent, and the String cast below
		// requires every entry to be a String id.
		JSONArray configList = (JSONArray)adminSettingsJson.get("admin_settings");
		List<String> hidden_features= new ArrayList<String>();
		hidden_features=getSCPHiddenFeatureList();
		int size=configList.length();
		for(int i=0;i<size;i++) {
			String feature_var=(String)configList.get(i);
			// The match is exact and case sensitive, so prefixed ids such as
			// "scpconfigureReqAccTab" pass. Duplicate entries are kept and keep their original
			// order.
			if(!hidden_features.contains(feature_var)) {
				scp_configlist.put(feature_var);
			}
	        }
		scpadminSettingsJson.put("admin_settings",scp_configlist);
		return scpadminSettingsJson;
	}
	
    /**
     * Returns a fresh list on each call, so callers may change it without affecting later calls.
     */
    protected List<String> getSCPHiddenFeatureList() throws Exception {
    	List<String> hidden_features= new ArrayList<String>();
    	hidden_features.add("sites");
    	hidden_features.add("departments");
     	hidden_features.add("regions");
    	hidden_features.add("organizationalroles");
    	hidden_features.add("usergroups");
    	hidden_features.add("ldap");
		hidden_features.add("windowsdomainscan");
		hidden_features.add("requesters");
		hidden_features.add("configureReqAccTab");
		hidden_features.add("admanagerplus");
		hidden_features.add("desktopcentral");
		hidden_features.add("mobiledevicemanagerplus");
		hidden_features.add("opmanager");
		hidden_features.add("passwordmanagerpro");
		hidden_features.add("pam360");
		hidden_features.add("mscalendar");
		hidden_features.add("integrationsHomePage");
		hidden_features.add("site24x7");
		hidden_features.add("uemproducts");
    	hidden_features.add("approvallevelcustomtriggers");
    	// "activedirectory" is hidden only while the ActiveDirectory module is disabled. When the
    	// module is enabled, the entry stays in the list.
    	if (!ServiceDeskUtil.getInstance().isModuleEnabled("ActiveDirectory")) {
    		hidden_features.add("activedirectory");
		}
    	return hidden_features;
    }
}
