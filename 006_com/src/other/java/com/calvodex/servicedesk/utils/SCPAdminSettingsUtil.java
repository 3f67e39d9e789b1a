/*
 * Builds the admin home-page settings list for this edition on top of the parent's list. Extra
 * entry ids are appended to the parent JSON's admin_settings array, depending on the user's roles,
 * the enabled modules and whether a multi-desk setup is active. removeFeaturesForSCP then drops
 * the ids named by getSCPHiddenFeatureList and returns a new object holding only the filtered
 * array. A single instance is created lazily by getInstance.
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

public class SCPAdminSettingsUtil extends MSPAdminSettingsUtil
{
	/**
	 * Created on the first getInstance call and returned on every later call.
	 */
	private static SCPAdminSettingsUtil util = null;

	public static SCPAdminSettingsUtil getInstance()
	{
		if (util == null)
			util = new SCPAdminSettingsUtil();

		return util;
	}

	@Override
	public JSONObject getAdminHomePageDetails(final HttpServletRequest request) throws Exception
	{
		final JSONObject adminSettingsJson = super.getAdminHomePageDetails(request); //get the msp admin settings
		final SDResourceBundle bnd = new SDResourceBundle(request);
		final boolean isSDAdmin = ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin");
		request.isUserInRole("SDAccountAdmin");
		MDHSettings.getInstance().isITHelpdesk();
		final boolean isDefaultDesk = MDHSettings.getInstance().isDefaultHelpdesk(null);
		MDHSettings.getInstance().isMDHSetup();
		final boolean isOrgAdmin = MDHSettings.getInstance().isOrganizationAdmin();
		// Counts as multi-desk when MDH is set up or the user can reach more than one portal.
		// Several entries below are added only when this is false, and the integration entries
		// only when it is true.
		final boolean is_mdh_setup = MDHSettings.getInstance().isMDHSetup() || MDHSettings.getInstance().getAccessiblePortals().size() > 1;
		final boolean isSDSiteAdmin = request.isUserInRole("SDSiteAdmin"); //No I18N
		final boolean isHelpdeskConfig = request.isUserInRole("HelpdeskConfig"); //No I18N

		request.isUserInRole("CSIConfig"); //No I18N
		request.isUserInRole("StatusConfig"); //No I18N
		request.isUserInRole("LevelConfig"); //No I18N
		request.isUserInRole("ModeConfig"); //No I18N
		request.isUserInRole("ImpactConfig"); //No I18N
		request.isUserInRole("UrgencyConfig"); //No I18N
		request.isUserInRole("PriorityConfig"); //No I18N
		request.isUserInRole("PriorityMatrixConfig"); //No I18N
		request.isUserInRole("CommonRequestConfig"); //No I18N
		request.isUserInRole("WorkLogConfig"); //No I18N
		request.isUserInRole("IncidentRequestConfig"); //No I18N
		request.isUserInRole("TaskConfig");
		request.isUserInRole("IncidentBusinessRuleConfig"); //No I18N
		request.isUserInRole("ServiceLevelAgreementConfig"); //No I18N
		request.isUserInRole("PreventiveMaintenanceTaskConfig"); //No I18N
		request.isUserInRole("TechnicianAutoAssignConfig"); //No I18N
		request.isUserInRole("DataArchiveConfig"); //No I18N
		request.isUserInRole("ServiceRequestConfig"); //No I18N
		request.isUserInRole("RLCConfig"); //No I18N

		ServiceDeskUtil.getInstance().isAssetBuild();
		final boolean isConfigureSpace = request.isUserInRole("ConfigureSpace"); //No I18N
		final boolean isProductEnabled = ServiceDeskUtil.getInstance().isModuleEnabled("Product");
		
		// Entries are added only for SDAdmin, HelpdeskConfig or ConfigureSpace holders, or for
		// site admins who see at least one header site. Otherwise the parent's list goes straight
		// to the filter.
		if (isSDAdmin || (isSDSiteAdmin && !(ServiceDeskUtil.getInstance().getSites((Long) null, "ForHeader").isEmpty())) || isHelpdeskConfig || isConfigureSpace)
		{
			ServiceDeskUtil.getInstance().getSiteAdminPermittedSettings();
			// get throws a JSONException if the parent produced no admin_settings key. Entries are
			// appended in place to the parent's array, so putting it back later stores the same
			// array.
			final JSONArray configList = (JSONArray) adminSettingsJson.get("admin_settings"); //get the existing settings
			
				// The product, industry, domain-scan, analytics, CRM and SMS entries are all
				// SDAdmin-only. The SMS entry is added even in multi-desk setups.
				if (isSDAdmin)
				{
					if(isProductEnabled){
						configList.put(constructConfig(bnd.getString("sdp.admin.product.addproduct.type"), "/app#/admin/modules/producttype", "producttype"));
						configList.put(constructConfig(bnd.getString("sdp.admin.leftpanel.helpdesk.salescustomfields"), "/SetUpWizard.do?forwardTo=salesUDF", "salesadditionalfields"));
						configList.put(constructConfig(bnd.getString("sdp.msp.product.additionalfields"), "/SetUpWizard.do?forwardTo=productUDF", "productadditionalfields"));
					}
					if (!is_mdh_setup) {

						configList.put(constructConfig(bnd.getString("scp.account.industry"), "/SetUpWizard.do?forwardTo=industry", "industry"));

						if(ServiceDeskUtil.getInstance().isModuleEnabled("ActiveDirectory")){
							configList.put(constructConfig(bnd.getString("sdp.admin.leftpanel.assetmgmt.windowsscan"), "/SetUpWizard.do?forwardTo=domain", "scpwindowsdomainscan"));
						}

						configList.put(constructConfig(bnd.getString("sdp.admin.googleanalytics"), "/SetUpWizard.do?forwardTo=google_analytics", "google_analytics"));
						if(FeatureConfigurator.IS_ZOOM_VISIBLE_IN_UI){
							configList.put(constructConfig(bnd.getString("sdp.msp.admin.leftpanel.zoom.integration"), "/SetUpWizard.do?forwardTo=Zoom", "Zoom"));
						}
						if (ServiceDeskUtil.getInstance().isModuleEnabled("Salesforce")) {
							configList.put(constructConfig(bnd.getString("sdp.admin.salesforcecrm"), "/SetUpWizard.do?forwardTo=salesForceCRM&product=Salesforce%20CRM&productId=SalesForceCRM&isInvoiceProduct=false&isActive=false", "salesforcecrm"));
						}
						if (ServiceDeskUtil.getInstance().isModuleEnabled("ZohoCRM")) {
							configList.put(constructConfig(bnd.getString("sdp.admin.zohocrm"), "/SetUpWizard.do?forwardTo=zohoCRM&product=ZOHO%20CRM&productId=ZohoCRM&isInvoiceProduct=false&isActive=false", "zohocrm"));
						}
					}
					configList.put(constructConfig(bnd.getString("admin.sms_conf"), "/app#/admin/sms_configurations", "sms_configurations")); // No I18N
				}

			// The account-manager entry depends on organization-admin status and the feature flag,
			// not on SDAdmin.
			if (isOrgAdmin && FeatureConfigurator.IS_SALESREP_ENABLED) {
				configList.put(constructConfig(bnd.getString("module.account_manager.name.pl"), "/app#/admin/modules/account-manager", "account-manager")); //No I18N 
			}

			if(ServiceDeskUtil.getInstance().isModuleEnabled("CustomerPortal") && !is_mdh_setup && isSDAdmin){
				configList.put(constructConfig(bnd.getString("scp.customerportal.settings"),"/SetUpWizard.do?forwardTo=customerPortal", "customerPortal"));
			}

			// Adds the id scpconfigureReqAccTab, which survives filtering. The hidden list names
			// configureReqAccTab, so a parent entry with that plain id is removed.
			if(isSDAdmin || isHelpdeskConfig){
				configList.put(constructConfig(bnd.getString("msp.request.accounttab"),"/SetUpWizard.do?forwardTo=configureReqAccTab", "scpconfigureReqAccTab"));
			}	


			// Integration entries appear only in a multi-desk setup and only on the default desk,
			// and telephony also needs CTI to be enabled.
			if(is_mdh_setup  && isDefaultDesk) {
				
				configList.put(constructConfig(bnd.getString("jira.title"), "/app#/admin/jira/","jira"));
				
				if(ServiceDeskUtil.getInstance().isCTIEnabled()){
					configList.put(constructConfig(bnd.getString("com.me.admin.telephony.title"), "/app#/admin/telephony/", "telephony"));
				}

				configList.put(constructConfig(bnd.getString("msteams.title"), "/app#/admin/microsoftteams","microsoftteams"));
				configList.put(constructConfig(bnd.getString("outlookoffice.title"), "/app#/admin/outlookoffice","outlookoffice"));

			}

			adminSettingsJson.put("admin_settings", configList);
		}
		
		// In SCP, Need to Remove Unwanted  components from Admin Section
		final JSONObject scpadminSettingsJson = removeFeaturesForSCP(adminSettingsJson);
		return scpadminSettingsJson;
	}

	/**
	 * Returns only the id and ignores the name, URL and addOn, so the list holds plain id strings.
	 * removeFeaturesForSCP relies on that when it casts each entry to String.
	 */
	protected String constructConfig(String configName, String configUrl, String id, String addOn) throws Exception

	{
		return id;
	}

	/**
	 * Builds a fresh object, so any keys of the input other than admin_settings are dropped from
	 * what getAdminHomePageDetails returns. Order is kept: for example, [sites, jira, requesters]
	 * becomes [jira].
	 */
	protected JSONObject removeFeaturesForSCP(JSONObject adminSettingsJson) throws Exception {
		final JSONObject scpadminSettingsJson = new JSONObject();
		final JSONArray scp_configlist = new JSONArray();
		final JSONArray configList = (JSONArray) adminSettingsJson.get("admin_settings");
		List<String> hidden_features = new ArrayList<String>();
		hidden_features = getSCPHiddenFeatureList();
		int size = configList.length();
		for (int i = 0; i < size; i++) {
			final String feature_var = (String) configList.get(i);
			if (!hidden_features.contains(feature_var)) {
				scp_configlist.put(feature_var);
			}
		}
		scpadminSettingsJson.put("admin_settings", scp_configlist);
		return scpadminSettingsJson;
	}

	/**
	 * The list is built anew on each call, and activedirectory is hidden only while that module is
	 * disabled.
	 */
	protected List<String> getSCPHiddenFeatureList() throws Exception {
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
		if(!ServiceDeskUtil.getInstance().isModuleEnabled("ActiveDirectory")){
			hidden_features.add("activedirectory");
		}
		return hidden_features;
	}
	
}
