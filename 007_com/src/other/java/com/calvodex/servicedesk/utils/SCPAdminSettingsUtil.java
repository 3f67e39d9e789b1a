/*
 * Builds the admin home-page settings by taking the parent's result and appending entries to its
 * admin_settings array according to roles, enabled modules, feature flags and multi-desk state. It
 * then filters that array against a hidden-id list, which getSCPHiddenFeatureList supplies and a
 * subclass can override. The returned object holds only admin_settings.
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
	
	private static SCPAdminSettingsUtil util = null;
	
	/**
	 * Lazily creates and caches one instance on the first call; later calls return that object.
	 */
	public static SCPAdminSettingsUtil getInstance(){
		if (util == null) {
			util = new SCPAdminSettingsUtil();
		}
	return util;
	}
	
	@Override
	public JSONObject getAdminHomePageDetails(HttpServletRequest request) throws Exception {
		JSONObject adminSettingsJson = super.getAdminHomePageDetails(request);
		SDResourceBundle bnd = new SDResourceBundle(request);
		boolean isSDAdmin = ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin");
		boolean isSDOrgAdmin = request.isUserInRole("SDAccountAdmin");
		boolean isITHelpdeskMDH = MDHSettings.getInstance().isITHelpdesk();
		boolean isDefaultDesk = MDHSettings.getInstance().isDefaultHelpdesk(null);
		boolean isMDHSetup = MDHSettings.getInstance().isMDHSetup();
		boolean isOrgAdmin = MDHSettings.getInstance().isOrganizationAdmin();
		// The ternary binds looser than ||, so this is true when MDH is set up or more than one
		// portal is accessible; e.g. no MDH but two portals gives true, and one portal gives
		// false.
		boolean is_mdh_setup = MDHSettings.getInstance().isMDHSetup() || MDHSettings.getInstance().getAccessiblePortals().size()>1 ? true:false;
		boolean isSDSiteAdmin = request.isUserInRole("SDSiteAdmin");
		boolean isHelpdeskConfig = request.isUserInRole("HelpdeskConfig");
		boolean isCSIConfig = request.isUserInRole("CSIConfig");
		boolean isStatusConfig = request.isUserInRole("StatusConfig");
		boolean isLevelConfig = request.isUserInRole("LevelConfig");
		boolean isModeConfig = request.isUserInRole("ModeConfig");
		boolean isImpactConfig = request.isUserInRole("ImpactConfig");
		boolean isUrgencyConfig = request.isUserInRole("UrgencyConfig");
		boolean isPriorityConfig = request.isUserInRole("PriorityConfig");
		boolean isPrimatrixConfig = request.isUserInRole("PriorityMatrixConfig");
		boolean isRequestConfig = request.isUserInRole("CommonRequestConfig");
		boolean isWorkLogConfig = request.isUserInRole("WorkLogConfig");
		boolean isIncidentRequest = request.isUserInRole("IncidentRequestConfig");
		boolean isTaskConfig = request.isUserInRole("TaskConfig");
		boolean isBusinessRule = request.isUserInRole("IncidentBusinessRuleConfig");
		boolean isSLAConfig = request.isUserInRole("ServiceLevelAgreementConfig");
		boolean isPMTConfig = request.isUserInRole("PreventiveMaintenanceTaskConfig");
		boolean isTAAConfig = request.isUserInRole("TechnicianAutoAssignConfig");
		boolean isDAConfig = request.isUserInRole("DataArchiveConfig");
		boolean isSRConfig = request.isUserInRole("ServiceRequestConfig");
		boolean isRLCConfig = request.isUserInRole("RLCConfig");
		boolean isAssetBuild = ServiceDeskUtil.getInstance().isAssetBuild();
		boolean isConfig = request.isUserInRole("ConfigureSpace");
		boolean isProductModuleEnabled = ServiceDeskUtil.getInstance().isModuleEnabled("Product");
		// Entries are appended only for SDAdmin, a site admin who has at least one site for the
		// header, HelpdeskConfig or ConfigureSpace; anyone else gets the parent's list, still
		// filtered below.
		if (isSDAdmin || (isSDSiteAdmin && !ServiceDeskUtil.getInstance().getSites(null, "ForHeader").isEmpty()) || isHelpdeskConfig|| isConfig) {
			String adminSettings = ServiceDeskUtil.getInstance().getSiteAdminPermittedSettings();
			// This is the parent's own array, so each put below extends it in place; the put at
			// the end stores the same object back under the same key.
			JSONArray configList = (JSONArray) adminSettingsJson.get("admin_settings");
			// Product-type and product field entries need the Product module; the SMS
			// configuration entry is added for every SDAdmin, whatever the desk setup.
			if (isSDAdmin) {
				if(isProductModuleEnabled){
					configList.put(constructConfig(bnd.getString("sdp.admin.product.addproduct.type"), "/app#/admin/modules/producttype", "producttype"));
					configList.put(constructConfig(bnd.getString("sdp.admin.leftpanel.helpdesk.salescustomfields"), "/SetUpWizard.do?forwardTo=salesUDF", "salesadditionalfields"));
					configList.put(constructConfig(bnd.getString("sdp.msp.product.additionalfields"), "/SetUpWizard.do?forwardTo=productUDF", "productadditionalfields"));
				}
				// Industry, domain scan, analytics and CRM entries appear only with no MDH setup
				// and at most one accessible portal; domain scan, Zoom and each CRM also need
				// their own module or flag.
				if(!is_mdh_setup){
					configList.put(constructConfig(bnd.getString("scp.account.industry"), "/SetUpWizard.do?forwardTo=industry", "industry"));
					if(ServiceDeskUtil.getInstance().isModuleEnabled("ActiveDirectory")){
						configList.put(constructConfig(bnd.getString("sdp.admin.leftpanel.assetmgmt.windowsscan"), "/SetUpWizard.do?forwardTo=domain", "scpwindowsdomainscan"));
					}
					configList.put(constructConfig(bnd.getString("sdp.admin.googleanalytics"), "/SetUpWizard.do?forwardTo=google_analytics", "google_analytics"));
					if(FeatureConfigurator.IS_ZOOM_VISIBLE_IN_UI){
						configList.put(constructConfig(bnd.getString("sdp.msp.admin.leftpanel.zoom.integration"), "/SetUpWizard.do?forwardTo=Zoom", "Zoom"));
					}
					if(ServiceDeskUtil.getInstance().isModuleEnabled("Salesforce")){
						configList.put(constructConfig(bnd.getString("sdp.admin.salesforcecrm"), "/SetUpWizard.do?forwardTo=salesForceCRM&product=Salesforce%20CRM&productId=SalesForceCRM&isInvoiceProduct=false&isActive=false", "salesforcecrm"));
					}
					if(ServiceDeskUtil.getInstance().isModuleEnabled("ZohoCRM")){
						configList.put(constructConfig(bnd.getString("sdp.admin.zohocrm"), "/SetUpWizard.do?forwardTo=zohoCRM&product=ZOHO%20CRM&productId=ZohoCRM&isInvoiceProduct=false&isActive=false", "zohocrm"));
					}
				}
				configList.put(constructConfig(bnd.getString("admin.sms_conf"), "/app#/admin/sms_configurations", "sms_configurations"));
			}
			
			// Sits outside the SDAdmin block, so an organization admin who passed the outer gate
			// through another role also gets this entry when the sales-rep feature is on.
			if(isOrgAdmin && FeatureConfigurator.IS_SALESREP_ENABLED) {
				configList.put(constructConfig(bnd.getString("module.account_manager.name.pl"), "/app#/admin/modules/account-manager", "account-manager"));
			}

			// Customer portal settings need the CustomerPortal module, no multi-desk setup and
			// SDAdmin.
			if(ServiceDeskUtil.getInstance().isModuleEnabled("CustomerPortal") && !is_mdh_setup && (isSDAdmin)) {
				configList.put(constructConfig(bnd.getString("scp.customerportal.settings"), "/SetUpWizard.do?forwardTo=customerPortal", "customerPortal"));
            }
            if(isSDAdmin || isHelpdeskConfig){
                configList.put(constructConfig(bnd.getString("msp.request.accounttab"), "/SetUpWizard.do?forwardTo=configureReqAccTab", "scpconfigureReqAccTab"));
            }
			
			// Integration entries for multi-desk setups, shown only on the default desk; telephony
			// additionally requires CTI to be enabled.
			if ((is_mdh_setup) && (isDefaultDesk)) {
				configList.put(constructConfig(bnd.getString("jira.title"), "/app#/admin/jira/", "jira"));
				if(ServiceDeskUtil.getInstance().isCTIEnabled()) {
					configList.put(constructConfig(bnd.getString("com.me.admin.telephony.title"), "/app#/admin/telephony/", "telephony"));
				}
				configList.put(constructConfig(bnd.getString("msteams.title"), "/app#/admin/microsoftteams", "microsoftteams"));
				configList.put(constructConfig(bnd.getString("outlookoffice.title"), "/app#/admin/outlookoffice", "outlookoffice"));
			}
			adminSettingsJson.put("admin_settings", configList);
		}
		
		// Filtering runs for every caller, including those who skipped the block above.
		JSONObject scpadminSettingsJson = removeFeaturesForSCP(adminSettingsJson);
		return scpadminSettingsJson;
	}
	
	/**
	 * This four-argument overload returns only the id and ignores name, URL and addOn; the
	 * three-argument calls above do not resolve to it.
	 */
	protected String constructConfig(String configName, String configUrl, String id, String addOn) throws Exception {
		return id;
	}
	
	/**
	 * Copies admin_settings into a new object without the hidden ids; any other keys of the input
	 * are not carried over, and the input is left unchanged.
	 */
	protected JSONObject removeFeaturesForSCP (JSONObject adminSettingsJson) throws Exception{
		JSONObject scpadminSettingsJson = new JSONObject() ;
		JSONArray scp_configlist = new JSONArray();
		// Every entry is cast to String, so a non-string entry fails with a ClassCastException; a
		// missing admin_settings key makes get throw.
		JSONArray configList = (JSONArray) adminSettingsJson.get("admin_settings");
		List<String> hidden_features = new ArrayList<String>();
		hidden_features = getSCPHiddenFeatureList();
		String feature_var;
		int size = configList.length();
		for(int i = 0; i < size; i++){
			feature_var = (String)configList.get(i);
			// Matching is exact and case-sensitive via List.contains: for example sites is
			// dropped, while scpconfigureReqAccTab is kept because it differs from
			// configureReqAccTab.
			if(!hidden_features.contains(feature_var)){
				scp_configlist.put(feature_var);
			}
		}
		scpadminSettingsJson.put("admin_settings", scp_configlist);
		return scpadminSettingsJson;
	}
	
	/**
	 * Builds a new list on each call, so callers may modify it freely.
	 */
	protected List<String> getSCPHiddenFeatureList() throws Exception{
		List<String> hidden_features = new ArrayList<String>();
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
		hidden_features.add("mscalendar");
		hidden_features.add("integrationsHomePage");
		hidden_features.add("site24x7");
		hidden_features.add("uemproducts");
		return hidden_features;
	}
}
