/*
 * Adapts the inherited access-rule settings API so that each portal sees and saves only its own
 * sensitive actions and approval actions. getInstance hands out one shared object and, before
 * every use, adjusts its action-to-resource-key map for the helpdesk on the current thread.
 * getAccessRuleSettings reshapes the parent's action list: it drops actions of disabled modules,
 * splits the request approval action, expands the custom approval action per module, filters by
 * rule type, and attaches display keys. updateAccessRuleSettings validates the request and
 * resolves or creates the portal's rule. It stores approval flags in the approval config, lets the
 * parent save the rest, and rewrites the rule's resource rows. It then writes an audit history by
 * diffing against a snapshot taken before the save, and clears the related cache entries.
 */
package com.calvodex.adsf.impl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.persistence.cache.CacheManager;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.ads.fw.authentication.twofactor.ADSTwoFactorHandler;
import com.calvodex.adsf.authfactor.impl.MFAConfigurationUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.mdh.SDPCacheRepositoryImpl;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.interfaces.ApiInterfaceUtil;
import com.calvodex.servicedesk.approval.util.ApprovalConfigUtil;
import com.calvodex.servicedesk.approval.util.ApprovalSDModuleUtil;
import com.calvodex.servicedesk.v3api.entity.SDModule;
import com.calvodex.servicedesk.v3api.utils.AdminAuditHistoryUtil;
import com.calvodex.wsmfw.ids.authn.base.common.apis.SettingsAPI;
import com.calvodex.wsmfw.ids.authn.base.common.handlers.SettingsHandler;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One object serves every portal, so the maps and lists below hold whatever the last getInstance
 * call left for the helpdesk on its thread. tfaConfig is overwritten by each update.
 */
public class MFAConfigAuditImpl extends SettingsAPI {


    /**
     * Created lazily in getInstance; the private constructor fills the fixed map entries and lists
     * once.
     */
    private static volatile MFAConfigAuditImpl instance = null;
    /**
     * Snapshot of the parent's authnsettings object, read in updateAccessRuleSettings before the
     * parent update runs. It supplies the old values for the history diff, and the loop there
     * writes new values back into it.
     */
    private JSONObject tfaConfig = null;

    /**
     * Action name to the value used as display_name and in history labels, mostly an i18n key.
     * Custom-module entries hold the module's display key or name. getAccessRuleSettings drops any
     * action that has no entry here.
     */
    private final Map<String, String> resourceKeyMap = new HashMap<>();
    /**
     * Actions listed only under a portal's own rule, not under OPERATION_TFA, except when they are
     * also common. In an ESM directory, these actions are also carried into the update request
     * while they are still protected.
     */
    private List<String> portalSpecificConfigurations = new ArrayList<>();
    /**
     * Actions listed under both a portal's own rule and the OPERATION_TFA rule, including in an
     * ESM directory.
     */
    private List<String> commonConfigurations = new ArrayList<>();
    /**
     * Actions left out of the listing whenever ServiceDeskUtil reports a remote server.
     */
    private List<String> configurationsNotAllowedInRemoteServer = new ArrayList<>();
    /**
     * Common-cache key for the modules list, registered against the EntityDefinition table.
     */
    private static final String CM_MODULES_CACHE = "CM_MODULES_CACHE";


    private static Logger logger = Logger.getLogger(MFAConfigAuditImpl.class.getName());

    /**
     * The map is refreshed on every call, so a caller sees entries matching the helpdesk on the
     * thread at call time, not at creation time.
     */
    public static MFAConfigAuditImpl getInstance() {
        if (instance == null) {
            instance = new MFAConfigAuditImpl();
        }
        // Update resourceKeyMap with custom modules whenever getInstance is called
        instance.updateResourceKeyMapWithCustomModules();
        return instance;
    }

    // Method to update resourceKeyMap by adding only necessary current portal CM_MODULES
    private void updateResourceKeyMapWithCustomModules() {
        // Table list passed with the cache entry below, tying the cached modules list to that
        // table.
        List<String> tableNames = Arrays.asList(new String[]{"EntityDefinition"});

        // Caching is used only when the repository is an SDPCacheRepositoryImpl; otherwise
        // cacheRepository stays null and the store step is skipped.
        Object cacheRepositoryObj = CacheManager.getCacheRepository();
        SDPCacheRepositoryImpl cacheRepository = null;
        if (cacheRepositoryObj instanceof SDPCacheRepositoryImpl) {
            cacheRepository = (SDPCacheRepositoryImpl) cacheRepositoryObj;
        }
        List<SDModule> cm_modules = null;

        if(cacheRepository != null){
            cm_modules = null;
        }

        if(cm_modules == null) {

            // Each module with approvals is keyed as Approval_Action_ plus its name. A module
            // named Change gives Approval_Action_Change, which replaces the constructor's fixed
            // value for that key with the module's display key.
            cm_modules = ApprovalSDModuleUtil.getModulesWithApprovals();
            if (!cm_modules.isEmpty()) {
                for (SDModule cm_module : cm_modules) {
                    String CMKey = "Approval_Action_" + cm_module.getName();
                    resourceKeyMap.put(CMKey, cm_module.getDisplayKey());
                    portalSpecificConfigurations.add(CMKey);
                }
            }

            if(cacheRepository != null){
                cacheRepository.addToCommonCache(CM_MODULES_CACHE, cm_modules, tableNames);
            }

        }
        // The helpdesk id must be set on the thread, since the equals calls below are made on it.
        Long portalId = MDHThreadLocal.getHelpdesk();

        // Keys owned by the current portal are collected first, so that a same-named module in
        // another portal does not delete them. Example: portals 1 and 2 both have a module named
        // Change; on portal 1, portal 2's Approval_Action_Change is found in this set and kept.
        Set<String> currentPortalCmKeys = new HashSet<>();
        for (SDModule cm_module : cm_modules) {
            if(portalId.equals(cm_module.getHelpdeskId())){
                currentPortalCmKeys.add("Approval_Action_" + cm_module.getName());
            }
        }

        // Iterate over all CM_MODULES in the system
        for (SDModule cm_module : cm_modules) {
            String CMKey = "Approval_Action_" + cm_module.getName();
            Long moduleHelpdeskId = cm_module.getHelpdeskId();

            // Check if this module belongs to the current portal
            boolean isCurrentPortal = portalId.equals(moduleHelpdeskId);

            // If module is not in current portal, remove it from mappings unless the current portal has a module with the same key
            if (!isCurrentPortal) {
                // A key used only by other portals is taken out of both the map and the portal
                // list, so that portal's actions get no display name and are dropped from the
                // listing.
                if (!currentPortalCmKeys.contains(CMKey)) {
                    resourceKeyMap.remove(CMKey);
                    portalSpecificConfigurations.remove(CMKey);
                }
            } else {
                // If module is in current portal, add it if not already present
                if (!resourceKeyMap.containsKey(CMKey)) {
                    // A current-portal module missing from the map is added with its plain name as
                    // the value, not a display key.
                    resourceKeyMap.put(CMKey, cm_module.getName());
                    if (!portalSpecificConfigurations.contains(CMKey)) {
                        portalSpecificConfigurations.add(CMKey);
                    }
                }
            }
        }
    }

    private MFAConfigAuditImpl() {

        resourceKeyMap.put("Security_Settings", "mfa.config.operation.securitysettings.general.name");
        resourceKeyMap.put("Password_Policy", "mfa.config.operation.securitysettings.passworpolicy.name");
        resourceKeyMap.put("field_form_rules", "mfa.config.operation.pagescripts");
        resourceKeyMap.put("loadbalancer_appservers", "lb.app.server.tfa.title");
        resourceKeyMap.put("custom_functions_tfa", "mfa.config.custom.functions");
        resourceKeyMap.put("app_service_actions", "common.webhooks");
        resourceKeyMap.put("custom_menus", "sdp.request.externalaction");
        resourceKeyMap.put("integration_key_decrypt", "sdp.integration.decrypt.tfa");
        resourceKeyMap.put("adv_settings_tfa", "sdp.admin.leftpanel.general.settings");
        resourceKeyMap.put("mail_server_settings", "sdp.admin.mailsettings.tfa");
        resourceKeyMap.put("schedule_report", "sdp.reports.customReport.schedulereport.add_or_update");
        resourceKeyMap.put("Approval_Action_Incident","sdp.requests.view.incidentrequest");
        resourceKeyMap.put("Approval_Action_Service","sdp.home.ssp.templates.tooltip.servicerequest");
        resourceKeyMap.put("Approval_Action_Change","sdp.common.change");
        resourceKeyMap.put("Approval_Action_Release","common.release");
        resourceKeyMap.put("Approval_Action_Purchase","common.purchase");
        resourceKeyMap.put("domain_details","sdp.admin.leftpanel.assetmgmt.windowsscan");
        resourceKeyMap.put("ldap_domain","tfa.ldap.domain.controller");

        portalSpecificConfigurations.add("field_form_rules");
        portalSpecificConfigurations.add("custom_functions_tfa");
        portalSpecificConfigurations.add("app_service_actions");
        portalSpecificConfigurations.add("custom_menus");
        portalSpecificConfigurations.add("integration_key_decrypt");
        portalSpecificConfigurations.add("schedule_report");
        portalSpecificConfigurations.add("Approval_Action_Incident");
        portalSpecificConfigurations.add("Approval_Action_Service");
        portalSpecificConfigurations.add("Approval_Action_Change");
        portalSpecificConfigurations.add("Approval_Action_Release");
        portalSpecificConfigurations.add("Approval_Action_Purchase");
        portalSpecificConfigurations.add("domain_details");

        commonConfigurations.add("Security_Settings");
        commonConfigurations.add("adv_settings_tfa");
        commonConfigurations.add("mail_server_settings");

        configurationsNotAllowedInRemoteServer.add("schedule_report");
    }


    @Override
    public JSONObject getAccessRuleSettings(JSONObject requestObject) throws Exception {
        // The parent returns data[0].attributes.authnsettings.resources.actions, and each action
        // carries action_name and, optionally, is_protected.
        JSONObject mfaResponse = super.getAccessRuleSettings(requestObject);

        JSONArray mfaData = mfaResponse.getJSONArray("data");
        JSONObject currentResources = null;
        // getJSONArray throws if data is absent; an empty data array leaves currentResources null
        // and skips the rewrite.
        if(mfaData != null && !mfaData.isEmpty()) {
            currentResources = mfaData.getJSONObject(0).getJSONObject("attributes").getJSONObject("authnsettings").getJSONObject("resources");
        }

        // Expand or drop approval actions according to the enabled modules
        if (currentResources!=null && currentResources.has("actions")) {
            JSONArray currentActions = (JSONArray) currentResources.get("actions");
            int actionCount=0;
            // The index is managed by hand: a removal keeps it unchanged because later items shift
            // left, and each inserted item moves it forward by one.
            while(actionCount < currentActions.length()) {
                JSONObject actionDetails = (JSONObject) currentActions.get(actionCount);
                String actionName = actionDetails.get("action_name").toString();
                // && binds tighter than ||, so each line pairs one action name with its own module
                // check. A match removes the action from the list.
                if(    actionName.equals("Approval_Action_Change")  && !ServiceDeskUtil.getInstance().isModuleEnabled("ChangeModule")
                        || actionName.equals("Approval_Action_Purchase") && !ServiceDeskUtil.getInstance().isModuleEnabled("Purchase")
                        || actionName.equals("Approval_Action_Release") && !ServiceDeskUtil.getInstance().isModuleEnabled(ServiceDeskUtil.RELEASE_MODULE))
                {
                    currentActions.remove(actionCount);
                }
                else{
                    // The request approval action becomes an incident action in the same slot,
                    // plus a service action after it. Both flags default to false and are read
                    // from ApprovalMFAConfig only when the request action itself is protected.
                    if (actionName.equals("Approval_Action_Request")){
                        Boolean incidentResourceEnabled = false;
                        JSONObject incidentActionDetails = new JSONObject(actionDetails.toMap());
                        incidentActionDetails.put("action_name","Approval_Action_Incident");
                        Boolean serviceResourceEnabled = false;
                        JSONObject serviceActionDetails = new JSONObject(actionDetails.toMap());
                        serviceActionDetails.put("action_name","Approval_Action_Service");

                        if(actionDetails.has("is_protected") && actionDetails.get("is_protected").toString().equals("true")){
                            // Boolean.valueOf on a missing config value gives false, so an unset
                            // config counts as unprotected.
                            incidentResourceEnabled = Boolean.valueOf(ApprovalConfigUtil.getInstance().getApprovalConfigValue("Approval_Action_Incident","ApprovalMFAConfig"));
                            serviceResourceEnabled = Boolean.valueOf(ApprovalConfigUtil.getInstance().getApprovalConfigValue("Approval_Action_Service","ApprovalMFAConfig"));
                        }


                        incidentActionDetails.put("is_protected", incidentResourceEnabled);
                        // The incident copy replaces the request action at the same index.
                        currentActions.put(actionCount,incidentActionDetails);
                        serviceActionDetails.put("is_protected", serviceResourceEnabled);

                        // The service copy is inserted only when ServiceCatalog is on. Example:
                        // [A, Req, B] at index 1 becomes [A, Inc, B], then B shifts to 3 and
                        // Service goes to 2, giving [A, Inc, Service, B]; the index moves to 2.
                        // Without ServiceCatalog the index stays at 1, and the next pass counts
                        // Inc as an ordinary action.
                        if(ServiceDeskUtil.getInstance().isModuleEnabled("ServiceCatalog")){
                            for(int i=currentActions.length()-1;i>=actionCount+1;i--){
                                currentActions.put(i+1,currentActions.get(i));
                            }
                            currentActions.put(actionCount+1,serviceActionDetails);
                            actionCount++;
                        }
                    }
                    else if(!actionName.equals("Approval_Action_Zia") && !actionName.equals("Approval_Action_Bulk"))
                    {
                        // The generic custom action is removed and replaced by one copy per
                        // current-portal module. Each copy goes at index+1, after the element that
                        // moved into the removed slot, and the index advances once per module.
                        if(actionName.equals("Approval_Action_Custom")){
                            currentActions.remove(actionCount);

                            if(ServiceDeskUtil.getInstance().isModuleEnabled("Custom_Modules")){
                                // Only modules whose helpdesk id equals the thread's helpdesk are
                                // expanded.
                                List<SDModule> cm_modules = ApprovalSDModuleUtil.getModulesWithApprovals().stream().filter(sdmodule -> sdmodule.getHelpdeskId().equals(MDHThreadLocal.getHelpdesk())).collect(Collectors.toList());

                                if(!cm_modules.isEmpty()){
                                    for(SDModule cm_module:cm_modules) {
                                        String approvalActionName = "Approval_Action_"+cm_module.getName();
                                        Boolean customResourceEnabled = false;

                                        // A module's flag is looked up only when the generic
                                        // custom action was protected; otherwise it stays false.
                                        if(actionDetails.has("is_protected") && actionDetails.get("is_protected").toString().equals("true")){
                                            customResourceEnabled = Boolean.valueOf(ApprovalConfigUtil.getInstance().getApprovalConfigValue(approvalActionName,"ApprovalMFAConfig"));
                                        }

                                        JSONObject customModuleActionDetails = new JSONObject(actionDetails.toMap());
                                        customModuleActionDetails.put("action_name",approvalActionName);
                                        customModuleActionDetails.put("is_protected", customResourceEnabled);

                                        for(int i=currentActions.length()-1;i>=actionCount+1;i--){
                                            currentActions.put(i+1,currentActions.get(i));
                                        }
                                        currentActions.put(actionCount+1,customModuleActionDetails);
                                        actionCount++;
                                    }
                                }
                            }
                        }
                        else{
                            actionCount++;
                        }
                    }
                    else{
                        // Zia and bulk approval actions are removed from the list.
                        currentActions.remove(actionCount);
                    }
                }
            }
        }

        // The access rule name decides which actions addDisplayNamesForHistory keeps: portal rules
        // versus the OPERATION_TFA rule.
        String accessRuleName = MFAConfigurationUtil.getPortalAccessRuleName();

        addDisplayNamesForHistory(mfaResponse, accessRuleName);

        // Collects the display names of enabled two-factor modes; the authenticatorList key is
        // left out when there are none.
        JSONArray authenticatorDetailsList = ADSTwoFactorHandler.getEnabledTwoFactorAuthConfig();
        List<String> authenticatorNames = new ArrayList<>();

        for (int i = 0; i < authenticatorDetailsList.length(); i++) {
            String authenticatorDisplayNames = ((JSONObject) authenticatorDetailsList.get(i)).get("MODE_DISPLAY_NAME").toString();
            authenticatorNames.add(authenticatorDisplayNames);
        }

        if(!authenticatorNames.isEmpty()) {
            mfaResponse.put("authenticatorList", authenticatorNames);
        }

        // Exposes the demo flag that updateAccessRuleSettings uses to refuse saves.
        mfaResponse.put("is_demo_build",SDDataManager.getInstance().isDemoBuild());

        return mfaResponse;
    }

    /**
     * Rebuilds the actions array with only the actions that pass the rule-type checks, sets
     * display_name on them, and replaces the original array. The two checks below test opposite
     * values of accessRuleName, so each action is added at most once.
     */
    private void addDisplayNamesForHistory(JSONObject mfaResponse, String accessRuleName) {
        if(mfaResponse.has("data") && !mfaResponse.getJSONArray("data").isEmpty()) {
            // Assumes the nested path down to actions exists whenever data is non-empty;
            // getJSONObject throws otherwise.
            JSONArray criticalActions = (mfaResponse.getJSONArray("data")).getJSONObject(0).getJSONObject("attributes").getJSONObject("authnsettings").getJSONObject("resources").getJSONArray("actions");
            JSONArray validAction = new JSONArray();

            for (int i = 0; i < criticalActions.length(); i++) {
                JSONObject action = (JSONObject) criticalActions.getJSONObject(i);
                // If action contains in resource display name map then add display name and add it to output
                if (resourceKeyMap.containsKey(action.get("action_name"))) {
                    // To check portal specific action and remote server enabled
                    if (!accessRuleName.equals("OPERATION_TFA") && (portalSpecificConfigurations.contains(action.get("action_name")) || commonConfigurations.contains(action.get("action_name")))) {
                        action.put("display_name", resourceKeyMap.get(action.get("action_name")));
                        // An exception from the checks below is logged, and the action is left out
                        // because validAction.put is never reached.
                        try {
                            if (ServiceDeskUtil.getInstance().isRemoteServer() && (configurationsNotAllowedInRemoteServer.contains( action.get("action_name")))) {
                                logger.log(Level.INFO, action.get("action_name").toString() + " action is not added due to remote server enabled");
                            } else if (action.get("action_name").equals("domain_details") && !MDHSettings.getInstance().isITHelpdesk()){
                                logger.log(Level.INFO, action.get("action_name").toString() + " action is not added because this is not IT portal");
                            }
                            else {
                                validAction.put(action);
                            }
                        } catch (Exception e) {
                            logger.log(Level.INFO, e.getMessage());
                        }
                    }

                    // To check ESM Administration (directory configuration) actions
                    if (accessRuleName.equals("OPERATION_TFA") && ((MDHThreadLocal.isESMDirectory() && (!portalSpecificConfigurations.contains(action.get("action_name")) || commonConfigurations.contains(action.get("action_name")))) || (!MDHThreadLocal.isESMDirectory()))) {
                        // Some actions get other display keys depending on ESM directory or asset
                        // build, instead of the map value.
                        if("adv_settings_tfa".equals(action.get("action_name")) && MDHThreadLocal.isESMDirectory() ) {
                            action.put("display_name", "mdh.left.appsetting");
                        }else if("mail_server_settings".equals(action.get("action_name"))){
                            if(MDHThreadLocal.isESMDirectory()){
                                action.put("display_name", "mdh.left.email");
                            } else if (MDHSettings.getInstance().isAssetBuild()) {
                                action.put("display_name", "ae.admin.mailsettings.tfa");
                            } else{
                                action.put("display_name", resourceKeyMap.get(action.get("action_name")));
                            }
                        } else{
                            action.put("display_name", resourceKeyMap.get(action.get("action_name")));
                        }
                        try {
                            if (ServiceDeskUtil.getInstance().isRemoteServer() && (configurationsNotAllowedInRemoteServer.contains( action.get("action_name")))) {
                                logger.log(Level.INFO, action.get("action_name").toString() + " action is not added due to remote server enabled");
                            } else {
                                validAction.put(action);
                            }
                        } catch (Exception e) {
                            logger.log(Level.INFO, e.getMessage());
                        }
                    }
                }

            }
            (mfaResponse.getJSONArray("data")).getJSONObject(0).getJSONObject("attributes").getJSONObject("authnsettings").getJSONObject("resources").put("actions", validAction);
        }
    }


    @Override
    public JSONObject updateAccessRuleSettings(JSONObject requestObject) throws Exception{
        // Demo builds return a localized failure without saving anything.
        if(SDDataManager.getInstance().isDemoBuild()) {
            JSONObject response = new JSONObject();
            response.put("status", "failure");
            SDResourceBundle bnd = new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId());
            response.put("status_msg", bnd.getString("sdp.setup.orgdef.demoonline.jserror"));
            return response;
        }
        // The rule id is resolved or created here and written into the request, overriding any id
        // the client sent.
        long endPointAccessRuleID = getPortalAccessRuleID();
        requestObject.getJSONObject("data").put("id",endPointAccessRuleID);

        // null means valid. A two-element result is a bundle key plus its arguments, formatted
        // through SDResourceBundle; a one-element result is put in status_msg as is.
        Object[] validation = validateAccessRuleSettings(requestObject, endPointAccessRuleID);
        if(validation != null) {
            SDResourceBundle bnd = new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId());
            JSONObject response = new JSONObject();
            response.put("status", "failure");
            if (validation.length == 2) {
                response.put("status_msg", bnd.getString(validation[0].toString(), (Object[]) validation[1]));
            } else {
                response.put("status_msg", validation[0].toString());
            }
            return response;
        }

        // Snapshot of the stored settings taken before the parent save; the history loop compares
        // the request against it.
        tfaConfig = super.getAccessRuleSettings(new JSONObject()).getJSONArray("data").getJSONObject(0).getJSONObject("attributes").getJSONObject("authnsettings");

        // In the ESM directory, keep the already protected portal specific resources in the request
        if (MDHThreadLocal.isESMDirectory()) {
            JSONObject currentResources = new JSONObject();
            currentResources = (JSONObject) tfaConfig.get("resources");
            // Protected portal-specific actions are appended only when the request already has a
            // resources array; otherwise nothing is added.
            if (currentResources.has("actions")) {
                JSONArray currentActions = (JSONArray) currentResources.get("actions");
                for (int actionCount = 0; actionCount < currentActions.length(); actionCount++) {
                    JSONObject actionDetails = (JSONObject) currentActions.get(actionCount);
                    if (portalSpecificConfigurations.contains(actionDetails.getString("action_name"))) {
                        if (actionDetails.has("is_protected") && actionDetails.optBoolean("is_protected")) {
                            JSONObject updatedTFAPortalDetails = (JSONObject) ((JSONObject) requestObject.get("data")).get("attributes");
                            if (updatedTFAPortalDetails.has("resources")) {
                                JSONArray updatedResource = (JSONArray) updatedTFAPortalDetails.get("resources");
                                updatedResource.put(actionDetails.getString("action_name"));
                            }
                        }
                    }
                }
            }
        }

        List<FieldDiff> fieldsToBeAddedInHistory = new ArrayList<>();
        JSONObject attributes = requestObject.getJSONObject("data").getJSONObject("attributes");
        JSONArray portalSpecificResources = null;
        //to add or Update ApprovalConfig for every approval resource


        Boolean isIncidentEnabled = false;
        Boolean isServiceEnabled = false;

        // Approval resources stored in the approval config rather than as rule resources. Incident
        // and service are included unless this is an asset build, plus one entry per
        // current-portal custom module, and all start false.
        HashMap<String, Boolean> otherApprovalResourcesKeyMap = new HashMap<>();
        if(!MDHSettings.getInstance().isAssetBuild()){
            otherApprovalResourcesKeyMap.put("Approval_Action_Incident", false);
            otherApprovalResourcesKeyMap.put("Approval_Action_Service", false);
        }

        List<SDModule> cm_modules = ApprovalSDModuleUtil.getModulesWithApprovals().stream().filter(sdmodule -> sdmodule.getHelpdeskId().equals(MDHThreadLocal.getHelpdesk())).collect(Collectors.toList());
        if(!cm_modules.isEmpty()){
            for(SDModule cm_module:cm_modules) {
                String approvalActionName = "Approval_Action_"+cm_module.getName();
                otherApprovalResourcesKeyMap.put(approvalActionName, false);
            }
        }

        if (attributes.has("resources")) {
            JSONArray latestResources = attributes.getJSONArray("resources");
            int resourceIndex = 0;
            // Matching approval names are marked true and removed in place, keeping the index
            // after a removal. Example: [custom_menus, Approval_Action_Incident] leaves the
            // incident entry true and resources [custom_menus].
            while (resourceIndex < latestResources.length()) {
                String resourceName = (String) latestResources.get(resourceIndex);
                if (resourceName.startsWith("Approval_Action_") && otherApprovalResourcesKeyMap.containsKey(resourceName) ) {
                    otherApprovalResourcesKeyMap.put(resourceName, true);
                    latestResources.remove(resourceIndex);
                } else {
                    resourceIndex++;
                }
            }
            // Refers to the same array, now holding no current-portal approval entries. Removing
            // the key keeps the parent update from handling resources; it is restored after the
            // parent call.
            portalSpecificResources = attributes.getJSONArray("resources");
            attributes.remove("resources");

            // update ApprovalConfigTable

            if (!MDHThreadLocal.isESMDirectory()) {
                // Outside an ESM directory, every tracked approval resource is written. A history
                // entry is added when the stored value is missing or differs, with the old value
                // taken as the opposite of the new. Example: stored false, requested true gives
                // disabled to enabled.
                for (String approvalResource : otherApprovalResourcesKeyMap.keySet()) {
                    boolean isEnabled = otherApprovalResourcesKeyMap.get(approvalResource);
                    String currentValue = ApprovalConfigUtil.getInstance().getApprovalConfigValue(approvalResource, "ApprovalMFAConfig");
                    if (currentValue == null || Boolean.valueOf(currentValue) != isEnabled) {
                        String oldVal = isEnabled ? "disabled" : "enabled";
                        String newVal = isEnabled ? "enabled" : "disabled";
                        // The label is the resource's i18n text followed by the approvals text; a
                        // key missing from resourceKeyMap passes null to getI18nMsg.
                        fieldsToBeAddedInHistory.add(new FieldDiff(ApiInterfaceUtil.getApiInterfaceImpl().getI18nMsg(resourceKeyMap.get(approvalResource)) + " " + ApiInterfaceUtil.getApiInterfaceImpl().getI18nMsg("sdp.approve.approvals"), oldVal, newVal));
                    }
                    ApprovalConfigUtil.getInstance().addOrUpdateApprovalConfig(approvalResource, "ApprovalMFAConfig", isEnabled ? "true" : "false", null, MDHThreadLocal.getHelpdesk());
                }
            }
        }


        // The parent saves the remaining attributes, without the resources key.
        JSONObject responseObject = super.updateAccessRuleSettings(requestObject);

        //updating only portal specific data separately
        if (portalSpecificResources != null) {
            // Replaces the rule's resource rows with the stripped list, which also holds the names
            // appended by validateAccessRuleSettings.
            updateResourceBasedOnPortal(endPointAccessRuleID, portalSpecificResources, responseObject);
            // Restored so the history loop below sees resources and diffs it against the snapshot.
            attributes.put("resources", portalSpecificResources);
        }


        // History and the snapshot update run only when the parent reports success; getString
        // throws if status is missing.
        if (responseObject.getString("status").equals("success")) {
            JSONObject updatedFields = requestObject.getJSONObject("data").getJSONObject("attributes");

            AtomicBoolean updatedAuthDuration =  new AtomicBoolean(false);

            updatedFields.keys().forEachRemaining(key -> {

                if ("action_not_enrolled".equals(key)) {
                    return;
                }
                Object newValue = updatedFields.get(key);

                // Keys absent from the snapshot are copied in without a history entry.
                if (!tfaConfig.has(key)) {
                    tfaConfig.put(key, newValue);
                    return;
                }

                Object oldValue = tfaConfig.get(key);

                // The old value is the resources object with its actions array; the new value is
                // the list of names sent.
                if(key.equals("resources")){
                    List<Object> newResources = ((JSONArray) newValue).toList();
                    ((JSONObject)oldValue).getJSONArray("actions").forEach((action) -> {
                        JSONObject actionJson = (JSONObject) action;
                        String actionName = actionJson.getString("action_name");
                        ArrayList<String> historyForApprovalResources =new ArrayList<String>(Arrays.asList("Approval_Action_Change", "Approval_Action_Release", "Approval_Action_Purchase"));

                        // Plain actions and the change, release and purchase approvals are diffed
                        // here. Incident, service and custom-module approvals were already
                        // recorded at the approval-config step.
                        if(!actionName.startsWith("Approval_Action_") || historyForApprovalResources.contains(actionName)) {
                            String historyDisplayName = actionName.startsWith("Approval_Action_") ? ApiInterfaceUtil.getApiInterfaceImpl().getI18nMsg(resourceKeyMap.get(actionName)) + " " + ApiInterfaceUtil.getApiInterfaceImpl().getI18nMsg("sdp.approve.approvals") : actionName;
                            if (newResources.contains(actionName)) {
                                if (!actionJson.has("is_protected") || !actionJson.getBoolean("is_protected")) {
                                    fieldsToBeAddedInHistory.add(new FieldDiff(historyDisplayName, "disabled", "enabled"));
                                    actionJson.put("is_protected", true);
                                }
                            } else if (actionJson.has("is_protected") && actionJson.getBoolean("is_protected")) {
                                fieldsToBeAddedInHistory.add(new FieldDiff(historyDisplayName, "enabled", "disabled"));
                                actionJson.put("is_protected", false);
                            }
                            // Change, release and purchase flags are mirrored into the approval
                            // config. The checked exception is wrapped because the forEach lambda
                            // cannot throw it.
                            if (!MDHThreadLocal.isESMDirectory() && actionName.startsWith("Approval_Action_")){
                                try {
                                    ApprovalConfigUtil.getInstance().addOrUpdateApprovalConfig(actionName, "ApprovalMFAConfig", newResources.contains(actionName) ? "true" : "false", null, MDHThreadLocal.getHelpdesk());
                                } catch (Exception e) {
                                    throw new RuntimeException(e);
                                }
                            }
                        }
                    });

                }
                else if (!oldValue.equals(newValue)) {  //value is changed
                    // Both trust-period keys are merged into a single history entry added after
                    // the loop, instead of one per key.
                    if(!key.equals("mfa_trust_period") && !key.equals("mfa_trust_period_unit_type"))
                    {
                        fieldsToBeAddedInHistory.add(new FieldDiff(key, checkAndUpdateValuesToShownInHistory(oldValue), checkAndUpdateValuesToShownInHistory(newValue)));
                    }
                    else{
                        updatedAuthDuration.set(true);
                    }

                    // Turning MFA on for the default helpdesk clears the TFA_BANNER_IN_ESM global
                    // config. A failure is logged, and the update continues.
                    if (key.equals("is_mfa_enabled") && newValue.equals(true) && MDHThreadLocal.getHelpdesk().equals(MDHSettings.getInstance().getDefaultHelpdeskId())) {
                        try {
                            GlobalConfigUtil.getInstance().updateGlobalConfigValue("TFA_BANNER_IN_ESM","SECURITY_BANNER","false");
                        }catch (Exception e){
                            logger.log(Level.INFO,"Exception occured while disabling schedule banner");
                            e.printStackTrace();
                        }
                    }
                    // Keeps the snapshot equal to what was just saved.
                    tfaConfig.put(key, newValue);
                }
            });

            if(updatedAuthDuration.get()){
                fieldsToBeAddedInHistory.add(new FieldDiff("is_mfa_trust_configuration",null,null));
            }

            // One audit record is written per update, holding all collected diffs. It is marked as
            // common data outside an MDH setup or when the helpdesk id is negative.
            if (fieldsToBeAddedInHistory.size() != 0) {
                Map<String, Object> paramMap = new HashMap<>();
                paramMap.put("module", "tfa");
                paramMap.put("entityId", 2L);
                paramMap.put("operation", "edit");
                paramMap.put("name", "Two-Factor Authentication settings have been successfully updated");
                if(!MDHSettings.getInstance().isMDHSetup() || MDHThreadLocal.getHelpdesk()<0l){
                    paramMap.put("isCommonData", true);
                }
                AdminAuditHistoryUtil.getInstance().populateAdminAuditHistory(fieldsToBeAddedInHistory, null, paramMap);
            }
        }
        // Removing cache
        Object cacheRepositoryObj = CacheManager.getCacheRepository();
        SDPCacheRepositoryImpl cacheRepository = null;
        if(cacheRepositoryObj instanceof SDPCacheRepositoryImpl)
        {
            cacheRepository = (SDPCacheRepositoryImpl) cacheRepositoryObj;

        }
        String portalAccessRuleName = MFAConfigurationUtil.getPortalAccessRuleName();
        cacheRepository.removeCachedData("TFA_FOR_ADMIN_CONFIGURATIONS_"+portalAccessRuleName);
        cacheRepository.removeCachedData("TFA_ENABLED_RESOURCES");
        cacheRepository.removeCachedData("ESM_DIR_TFA_ENABLED_RESOURCES");
        return responseObject;
    }

    /**
     * Turns boolean history values into enabled or disabled; any other value passes through, so a
     * trust value of 30 stays 30.
     */
    private Object checkAndUpdateValuesToShownInHistory(Object value){
        if(value.equals(true))
            return "enabled";
        else if(value.equals(false))
            return "disabled";
        return value;
    }

    /**
     * Rejects an MFA enable when no two-factor mode is on, and rejects an empty resources array.
     * It appends fixed resource names: three under OPERATION_TFA, one under a portal rule. Then it
     * checks the trust period. requestObject is reassigned to the attributes object, so the
     * appended names change the caller's request. Any exception is rethrown wrapped.
     */
    private Object[] validateAccessRuleSettings(JSONObject requestObject, long endPointAccessRuleID) throws Exception {
        try {
            if (!requestObject.has("data") || !requestObject.getJSONObject("data").has("attributes")) {
                // A request without data.attributes is accepted here with no checks.
                return null;
            }

            requestObject = requestObject.getJSONObject("data").getJSONObject("attributes");

            if (!ADSTwoFactorHandler.isTwoFactorModeEnabled() && requestObject.has("is_mfa_enabled") && requestObject.getBoolean("is_mfa_enabled")) {
                return new Object[]{"ads.admin.logon_settings.tfa_settings.enable_atleast_one_config"};
            }

            if (requestObject.has("resources")) {
                JSONArray resources = new JSONArray();
                resources = (JSONArray) requestObject.get("resources");
                if (resources.isEmpty()) {
                    return new Object[]{"mfa.config.status.msg.invalid.resources"};
                } else {
                    boolean isPortalSpecific = !(MFAConfigurationUtil.getPortalAccessRuleName().equals("OPERATION_TFA"));
                    if(!isPortalSpecific){
                        resources.put("saveTwoFactorModeConfig");
                        resources.put("saveAdminConfigTFA");
                        resources.put("deleteEnrolledUsers");
                        requestObject.put("resources", resources);
                    }else if (isPortalSpecific){
                        resources.put("saveAdminConfigTFA");
                    }
                }
            }

            // A missing trust period skips the range check. When the period is present,
            // mfa_trust_period_unit_type must be too, or get throws and the error is wrapped.
            if (!requestObject.has("mfa_trust_period")) {
                return null;
            }

            int trustPeriod = Integer.parseInt(requestObject.get("mfa_trust_period").toString());
            int trustPeriodUnit = Integer.parseInt(requestObject.get("mfa_trust_period_unit_type").toString());
            return validateTrustPeriod(trustPeriod, trustPeriodUnit);

        } catch (Exception e) {
            throw new Exception(e);
        }
    }


    /**
     * Outside an MDH setup, the rule is looked up by the portal's access rule name; in an MDH
     * setup the lookup passes no criteria. The first row's id is returned, and when no row is
     * found a rule is created.
     */
    public long getPortalAccessRuleID() throws Exception {
        try {
            long endpointAccessRuleId = 0L;
            long portalID = MDHThreadLocal.getHelpdesk();
            Criteria crit = null;

            if(!MDHSettings.getInstance().isMDHSetup()){
                //getting own portal specific access rule
                crit = new Criteria(new Column("IDSFwEndpointAccessRule", "DISPLAY_NAME"), MFAConfigurationUtil.getPortalAccessRuleName(), 0);
            }

            DataObject endpointAccessRuleDO = DataAccessUtil.getInstance().get("IDSFwEndpointAccessRule", crit);

            if (!endpointAccessRuleDO.isEmpty()) {
                endpointAccessRuleId = (long) endpointAccessRuleDO.getFirstRow("IDSFwEndpointAccessRule").get("ACCESS_RULE_ID");
                return endpointAccessRuleId;
            }

            // Creation returns 0 when the insert fails with a DataAccessException.
            endpointAccessRuleId = addAccessRuleAndFactorConfig(portalID);

            return endpointAccessRuleId;
        } catch (Exception e) {
            throw new Exception("MFAMigrationHandler.migrateTFAtoMFAConfiguration:: Exception while migrating TFA configuration data to MFA tables\n" + e.getMessage());
        }
    }

    /**
     * Builds a factor-name-to-factor-config-id map, using the common cache first. It then
     * assembles a disabled rule row, its authn settings row, ten fixed resource rows and one
     * factor row per enabled known provider mode, and inserts them with a single add.
     */
    private long addAccessRuleAndFactorConfig(long portalID) throws Exception {
        HashMap<String, Long> authnFactorVsID = null;

        //get TFA_FACTOR_NAME_VS_ID hashmap
        Object cacheRepositoryObj = CacheManager.getCacheRepository();
        SDPCacheRepositoryImpl cacheRepository = null;
        if (cacheRepositoryObj instanceof SDPCacheRepositoryImpl) {
            cacheRepository = (SDPCacheRepositoryImpl) cacheRepositoryObj;
        }

        List<String> tableNames = new ArrayList<String>();
        tableNames.add("IDSAuthnFwFactorConfig");
        tableNames.add("IDSAuthnFwFactor");
        // The cache lookup is tied to the two factor tables and is passed false as its third
        // argument.
        authnFactorVsID = (HashMap<String, Long>) cacheRepository.getFromCommonCache("TFA_FACTOR_NAME_VS_ID", tableNames, false);

        if (authnFactorVsID == null) {

            Table table = Table.getTable("IDSAuthnFwFactor");
            SelectQueryImpl sql = new SelectQueryImpl(table);

            sql.addSelectColumn(Column.getColumn("IDSAuthnFwFactor", "NAME"));
            sql.addSelectColumn(Column.getColumn("IDSAuthnFwFactor", "FACTOR_ID"));
            sql.addSelectColumn(Column.getColumn("IDSAuthnFwFactorConfig", "AUTHN_FACTOR_ID"));
            sql.addSelectColumn(Column.getColumn("IDSAuthnFwFactorConfig", "FACTOR_CONFIG_ID"));


            // Joins each factor to its config row on FACTOR_ID = AUTHN_FACTOR_ID; factors without
            // a config row are left out of the map.
            Join join = new Join("IDSAuthnFwFactor", "IDSAuthnFwFactorConfig",
                    new String[]{"FACTOR_ID"}, new String[]{"AUTHN_FACTOR_ID"}, 1);
            sql.addJoin(join);

            DataObject authnFactorDO = DataAccessUtil.getInstance().get(sql);

            if (!authnFactorDO.isEmpty()) {
                Iterator<Row> authnFactorItr = authnFactorDO.getRows("IDSAuthnFwFactor");
                authnFactorVsID = new HashMap<String, Long>();
                while (authnFactorItr.hasNext()) {
                    Row authnFactorow = authnFactorItr.next();
                    Row authnConfigRow = authnFactorDO.getRow("IDSAuthnFwFactorConfig",
                            new Criteria(new Column("IDSAuthnFwFactorConfig", "AUTHN_FACTOR_ID"), authnFactorow.get("FACTOR_ID"), 0));

                    if (authnConfigRow != null) {
                        authnFactorVsID.put((String) authnFactorow.get("NAME"), (Long) authnConfigRow.get("FACTOR_CONFIG_ID"));
                    }
                }
            }

            // The map is cached even when the query returned nothing, in which case null is
            // stored.
            cacheRepository.addToCommonCache("TFA_FACTOR_NAME_VS_ID", authnFactorVsID, tableNames);
        }

        WritableDataObject writableDataObject = new WritableDataObject();
        DataObject accessRuleObject = null;

        // default constant values getting from MFA side resources
        Criteria crit = new Criteria(new Column("IDSFwEndpointModule", "NAME"), "SensitiveResources", 0);
        DataObject endpointAccessRuleDO = DataAccessUtil.getInstance().get("IDSFwEndpointModule", crit);

        Row accessRule = new Row("IDSFwEndpointAccessRule");
        // The display name is OPERATION_TFA_ followed by the helpdesk id, for example
        // OPERATION_TFA_5 for helpdesk 5.
        accessRule.set("DISPLAY_NAME", "OPERATION_TFA_" + portalID);
        accessRule.set("IS_ENABLED", "f");
        accessRule.set("PRIORITY", 1);
        accessRule.set("ACCESS_TYPE_FLAG", 2);
        accessRule.set("ENDPOINT_MODULE_ID", ((DataObject) endpointAccessRuleDO).getFirstRow("IDSFwEndpointModule").get("ENDPOINT_MODULE_ID"));
        writableDataObject.addRow(accessRule);

        Row accessRuleVsAuthnSettings = new Row("IDSFwEndpointAccessRuleAuthnSettings");
        accessRuleVsAuthnSettings.set("AUTHN_TOKEN_TIMEOUT", 1);
        accessRuleVsAuthnSettings.set("AUTHN_TOKEN_TIMEOUT_UNIT_TYPE", 2);
        accessRuleVsAuthnSettings.set("TXN_IDLE_TIMEOUT", 120);
        accessRuleVsAuthnSettings.set("TXN_SESSION_TIMEOUT", 300);
        accessRuleVsAuthnSettings.set("MFA_TRUST_PERIOD", 5);
        accessRuleVsAuthnSettings.set("MFA_TRUST_PERIOD_UNIT_TYPE", 2);
        // Each child row takes ACCESS_RULE_ID from the rule row in the same data object, so all
        // rows are written together by the add below.
        accessRuleVsAuthnSettings.set("ENDPOINT_ACCESS_RULE_ID", writableDataObject.getRow("IDSFwEndpointAccessRule").get("ACCESS_RULE_ID"));
        writableDataObject.addRow(accessRuleVsAuthnSettings);

        Row saveAdminConfigResources = new Row("IDSFwEndpointAccessRuleVsResources");
        saveAdminConfigResources.set("ENDPOINT_ACCESS_RULE_ID", writableDataObject.getRow("IDSFwEndpointAccessRule").get("ACCESS_RULE_ID"));
        saveAdminConfigResources.set("RESOURCE_NAME", "saveAdminConfigTFA");
        writableDataObject.addRow(saveAdminConfigResources);

        Row pageSriptsResources = new Row("IDSFwEndpointAccessRuleVsResources");
        pageSriptsResources.set("ENDPOINT_ACCESS_RULE_ID", writableDataObject.getRow("IDSFwEndpointAccessRule").get("ACCESS_RULE_ID"));
        pageSriptsResources.set("RESOURCE_NAME", "field_form_rules");
        writableDataObject.addRow(pageSriptsResources);

        Row webhookResources = new Row("IDSFwEndpointAccessRuleVsResources");
        webhookResources.set("ENDPOINT_ACCESS_RULE_ID", writableDataObject.getRow("IDSFwEndpointAccessRule").get("ACCESS_RULE_ID"));
        webhookResources.set("RESOURCE_NAME", "app_service_actions");
        writableDataObject.addRow(webhookResources);

        Row customMenuResources = new Row("IDSFwEndpointAccessRuleVsResources");
        customMenuResources.set("ENDPOINT_ACCESS_RULE_ID", writableDataObject.getRow("IDSFwEndpointAccessRule").get("ACCESS_RULE_ID"));
        customMenuResources.set("RESOURCE_NAME", "custom_menus");
        writableDataObject.addRow(customMenuResources);

        Row customFunctionResources= new Row("IDSFwEndpointAccessRuleVsResources");
        customFunctionResources.set("ENDPOINT_ACCESS_RULE_ID", writableDataObject.getRow("IDSFwEndpointAccessRule").get("ACCESS_RULE_ID"));
        customFunctionResources.set("RESOURCE_NAME", "custom_functions_tfa");
        writableDataObject.addRow(customFunctionResources);

        Row scheduleReportMfa = new Row("IDSFwEndpointAccessRuleVsResources");
        scheduleReportMfa.set("ENDPOINT_ACCESS_RULE_ID", writableDataObject.getRow("IDSFwEndpointAccessRule").get("ACCESS_RULE_ID"));
        scheduleReportMfa.set("RESOURCE_NAME", "schedule_report");
        writableDataObject.addRow(scheduleReportMfa);

        Row securitySettingsResources = new Row("IDSFwEndpointAccessRuleVsResources");
        securitySettingsResources.set("ENDPOINT_ACCESS_RULE_ID", writableDataObject.getRow("IDSFwEndpointAccessRule").get("ACCESS_RULE_ID"));
        securitySettingsResources.set("RESOURCE_NAME", "Security_Settings");
        writableDataObject.addRow(securitySettingsResources);

        Row integrationKeyResources = new Row("IDSFwEndpointAccessRuleVsResources");
        integrationKeyResources.set("ENDPOINT_ACCESS_RULE_ID", writableDataObject.getRow("IDSFwEndpointAccessRule").get("ACCESS_RULE_ID"));
        integrationKeyResources.set("RESOURCE_NAME", "integration_key_decrypt");
        writableDataObject.addRow(integrationKeyResources);

        Row advSettingsResources = new Row("IDSFwEndpointAccessRuleVsResources");
        advSettingsResources.set("ENDPOINT_ACCESS_RULE_ID", writableDataObject.getRow("IDSFwEndpointAccessRule").get("ACCESS_RULE_ID"));
        advSettingsResources.set("RESOURCE_NAME", "adv_settings_tfa");
        writableDataObject.addRow(advSettingsResources);

        Row mailServerSettingsResources = new Row("IDSFwEndpointAccessRuleVsResources");
        mailServerSettingsResources.set("ENDPOINT_ACCESS_RULE_ID", writableDataObject.getRow("IDSFwEndpointAccessRule").get("ACCESS_RULE_ID"));
        mailServerSettingsResources.set("RESOURCE_NAME", "mail_server_settings");
        writableDataObject.addRow(mailServerSettingsResources);

        //get ADSTFAProviderModes table values and assign according to authnFactorVsID hashMap
        DataObject providerModesDO = DataAccessUtil.getInstance().get("ADSTFAProviderModes", (Criteria) null);

        if (!providerModesDO.isEmpty()) {
            for (Iterator<?> providerModesDORows = providerModesDO.getRows("ADSTFAProviderModes"); providerModesDORows.hasNext(); ) {
                Row row = (Row) providerModesDORows.next();
                String modeName = (String) row.get("MODE_NAME");

                // Maps the three supported mode names, ignoring case, to factor names; any other
                // mode yields null and is skipped by the check below.
                String authnFactorName =
                        "TFA_GOOGLE_AUTHENTICATOR".equalsIgnoreCase(modeName) ? "GoogleAuthenticator" :
                                "TFA_MAIL_AUTHENTICATOR".equalsIgnoreCase(modeName) ? "EmailAuthenticator" :
                                        "TFA_BACKUP_VERIFICATION_CODE_AUTHENTICATOR".equalsIgnoreCase(modeName) ? "BackupCodeAuthenticator" :
                                                null;

                if ("TFA_GOOGLE_AUTHENTICATOR".equalsIgnoreCase(modeName) ||
                        "TFA_MAIL_AUTHENTICATOR".equalsIgnoreCase(modeName) ||
                        "TFA_BACKUP_VERIFICATION_CODE_AUTHENTICATOR".equalsIgnoreCase(modeName)) {

                    Long modeId = (Long) row.get("MODE_ID");
                    Boolean isEnabled = (Boolean) row.get("ENABLED");

                    if (isEnabled) {
                        logger.log(Level.FINE, "Enabled Authentication method Name" + authnFactorName);
                        Row accessRuleVsAuthnFactorConfigRow = new Row("IDSFwEndpointAccessRuleVsAuthnFactorConfig");
                        accessRuleVsAuthnFactorConfigRow.set("IS_MANDATORY", false);
                        // The mode id becomes the verification order, and the config id comes from
                        // the map built above, which is null when the factor has no config.
                        accessRuleVsAuthnFactorConfigRow.set("VERIFICATION_ORDER", modeId);
                        accessRuleVsAuthnFactorConfigRow.set("AUTHN_FACTOR_CONFIG_ID", authnFactorVsID.get(authnFactorName));
                        accessRuleVsAuthnFactorConfigRow.set("ENDPOINT_ACCESS_RULE_ID", writableDataObject.getRow("IDSFwEndpointAccessRule").get("ACCESS_RULE_ID"));
                        writableDataObject.addRow(accessRuleVsAuthnFactorConfigRow);
                    }
                }
            }
        }
        try {
            // The returned data object carries the stored rule row, and its ACCESS_RULE_ID is
            // returned.
            accessRuleObject = ResourcesUtil.getInstance().add(writableDataObject);
            return (long) accessRuleObject.getFirstRow("IDSFwEndpointAccessRule").get("ACCESS_RULE_ID");
        } catch (DataAccessException e) {
            logger.log(Level.SEVERE, "MFAMigrationHandler.migrateTFAtoMFAConfiguration:: Exception while migrating TFA configuration data to MFA tables", e);
            return 0l;
        }
    }



    /**
     * Replaces all resource rows of one rule with a reduced set. A bare action name supersedes
     * every action.permission entry for the same action, in either order. Example:
     * [custom_menus.view, custom_menus, schedule_report.edit] gives {custom_menus,
     * schedule_report.edit}. responseObject is returned unchanged on every path.
     */
    public static JSONObject updateResourceBasedOnPortal(Long endpointAccessRuleId,JSONArray resources, JSONObject responseObject) throws Exception {
        Set<String> validResourceSet = new HashSet<>();
        HashMap<String, HashSet<String>> permissionData = new HashMap<>();

        for (int i = 0; resources != null && i < resources.length(); i++) {

            String resource = resources.optString(i);
            // Splits on a literal dot: "a.b" is action a with permission b; a third part, as in
            // "a.b.c", is ignored.
            String[] actionPermissionData = resource.split("\\.");
            boolean isAction = actionPermissionData.length == 1;
            String actionName = actionPermissionData[0];
            boolean isValidResourceData = SettingsHandler.isValidResource(resource, false);

            // A single invalid name stops the whole update before any rows are deleted.
            if (!isValidResourceData) {
                logger.log(Level.INFO, "SettingsHandler.updateProductEndpointSensitiveResourcesSettings(): Invalid resource name:: {0}", resource);
                return responseObject;
            }

            if (isAction) {
                //if any action is allowed we can remove permission
                validResourceSet.add(actionName);
                // A bare action clears permissions collected earlier for it, and the check below
                // ignores later ones.
                permissionData.remove(actionName);
            } else {
                if (!validResourceSet.contains(actionName)) {
                    String permissionName = actionPermissionData[1];

                    permissionData.computeIfAbsent(actionName, k -> new HashSet<>());
                    HashSet<String> permissionList = permissionData.get(actionName);
                    permissionList.add(permissionName);
                }
            }
        }

        // Permissions that survive are stored as action.permission names next to the bare actions.
        for (String actionName : permissionData.keySet()) {
            List<String> permissionSet = new ArrayList<>(permissionData.get(actionName));
            for (String permissionName : permissionSet) {
                validResourceSet.add(actionName + "." + permissionName);
            }
        }

        // Rows are deleted and re-added only when the set is non-empty; an empty or null list
        // leaves the stored rows as they are.
        if (validResourceSet.size() > 0) {
            Criteria crit = new Criteria(new Column("IDSFwEndpointAccessRuleVsResources", "ENDPOINT_ACCESS_RULE_ID"), endpointAccessRuleId, 0);
            ResourcesUtil.getInstance().delete(crit);
            List<String> resourceList = new ArrayList<>(validResourceSet);

            WritableDataObject writableDataObject = new WritableDataObject();
            for (String resourceName : resourceList) {
                Row row = new Row("IDSFwEndpointAccessRuleVsResources");
                row.set("RESOURCE_NAME", resourceName);
                row.set("ENDPOINT_ACCESS_RULE_ID", endpointAccessRuleId);
                writableDataObject.addRow(row);
            }

            ResourcesUtil.getInstance().add(writableDataObject);
        } else if (resources != null) {
            logger.log(Level.INFO, "SettingsHandler.updateProductEndpointSensitiveResourcesSettings(): Unable to update the authnSettings because authnSetting is enabled but no authnResources are configured...");
            return responseObject;
        }

        return responseObject;
    }

    /**
     * Unit 4 allows 1 to 30, unit 3 allows 1 to 24, and unit 2 allows 1 to 60; any other unit
     * throws. Example: period 45 with unit 3 returns the trust-period key with argument 24, which
     * updateAccessRuleSettings formats as its failure message.
     */
    private Object[] validateTrustPeriod(int trustPeriod, int trustPeriodUnit) throws Exception {
        int range;

        if (trustPeriodUnit == 4) {
            range = 30;
        } else if (trustPeriodUnit == 3) {
            range = 24;
        } else if (trustPeriodUnit == 2) {
            range = 60;
        } else {
            throw new Exception("Invalid mfa_trust_period_unit_type provided");
        }

        if ((trustPeriod <= range) && (trustPeriod >= 1)) {
            return null;
        }

        return new Object[]{"mfa.config.status_msg.trust_period", new Object[]{range}};
    }

}
