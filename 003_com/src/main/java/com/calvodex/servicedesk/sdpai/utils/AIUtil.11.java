package com.calvodex.servicedesk.sdpai.utils;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.iam.security.SecurityUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.change.ChangeManagementUtil;
import com.adventnet.servicedesk.util.CacheUtil;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.mdh.MDHUsers;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.bean.ZiaPredictionModule;
import com.calvodex.servicedesk.release.utils.ReleaseAuthUtil;
import com.calvodex.servicedesk.utils.RebrandUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;
import com.zoho.mickey.ds.Transformers;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Static helpers for the Zia features: language selection, approval action ids, module checks and
 * entity scoping, and cached prediction, MCP and agent data.
 */
public class AIUtil {
    private static Logger logger = Logger.getLogger(AIUtil.class.getName());

    /**
     * Maps the current request's locale to a display language name. An unsupported locale or any
     * error falls back to "English".
     */
    public static String getUserPreferredLocaleBasedLanguage(){
        String language = "English";
        try{

            HttpServletRequest request = SecurityUtil.getCurrentRequest();
            String userLang = String.valueOf(ResourcesUtil.getInstance().getLocale(request));
            if(!AIConstants.MLAP_SUPPORTED_LANGUAGES.containsKey(userLang)){
                return language;
            }
            return AIConstants.MLAP_SUPPORTED_LANGUAGES.get(userLang);
        }catch (Exception e){
            logger.log(Level.SEVERE,"Error in getting the user preferred language. Hence going with default language - english", e);
        }
        return language;
    }

    /**
     * Returns "_" plus the locale key whose value exactly equals the language. A language name L
     * stored under key k gives "_k". "English" in any case, or a name not in the map, gives "". A
     * null language throws.
     */
    public static String getLanguageSuffix(String language){
        String suffix="";
        if(!language.equalsIgnoreCase("english")){
            for(Map.Entry<String,String> entry: AIConstants.MLAP_SUPPORTED_LANGUAGES.entrySet()){
                if (language.equals(entry.getValue())){
                    return "_"+ entry.getKey();
                }
            }
        }
        return suffix;
    }

    /**
     * Loaded on the first call and kept for the life of the JVM. Rows added or renamed afterwards
     * are not seen.
     */
    private static HashMap<String, Long> approvalActionMap = null;

    /**
     * Returns null for an action name not in ZIA_ApprovalAction. With duplicate ACTION_NAME rows,
     * the last one read wins.
     */
    public static Long getApprovalActionId(String action) throws Exception {
        if (approvalActionMap == null) {
            DataObject dataObject = DataAccessUtil.getInstance().get("ZIA_ApprovalAction", (Criteria) null);
            Iterator iterator = dataObject.getRows("ZIA_ApprovalAction");
            approvalActionMap = new HashMap<>();
            while (iterator.hasNext()) {
                Row approvalActionRow = (Row) iterator.next();
                approvalActionMap.put(approvalActionRow.getString("ACTION_NAME"), approvalActionRow.getLong("ID"));
            }
        }
        return approvalActionMap.get(action);
    }

    /**
     * Every line of the file is split on commas and all parts are added untrimmed. A missing file
     * gives an empty list. A read error keeps whatever was read before it.
     */
    public static ArrayList<String> getZiaSupportedLanguages() {
        ArrayList<String> supportedLanguages = new ArrayList<>();
        try {
            String filePath = ServiceDeskUtil.getInstance().getServerHomeDir() + File.separator + "ZIA" + File.separator + "dataset" + File.separator + "approval" + File.separator + "supported_languages.txt";
            if (new File(filePath).exists()) {
                try (FileReader fr = new FileReader(filePath);
                     BufferedReader br = new BufferedReader(fr)) {
                    String line;
                    while ((line = br.readLine()) != null) {
                        supportedLanguages.addAll(Arrays.asList(line.split(",")));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return supportedLanguages;
    }

    /**
     * Entries are sorted by their localized name. If a key is absent from
     * MLAP_SUPPORTED_LANGUAGES, default_value is left out, because org.json drops keys put with
     * null.
     */
    public static ArrayList<JSONObject> getLanguagesToBeShown() throws Exception{
        SDResourceBundle bnd=new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId());
        HashMap<String,String> unsortedlanguageMap=new HashMap<>();
        for(Map.Entry<String,String> entry: AIConstants.MLAP_SUPPORTED_LANGUAGES_I18N.entrySet()){
            String language = bnd.getString(entry.getValue());
            unsortedlanguageMap.put(entry.getKey(),language);
        }
        List<Map.Entry<String, String>> entryList = new ArrayList<>(unsortedlanguageMap.entrySet());

        entryList.sort(Map.Entry.comparingByValue());
        ArrayList<JSONObject> languagesToBeShown=new ArrayList<>();

        for(Map.Entry<String,String> entry: entryList){
            JSONObject languageObj=new JSONObject();
            languageObj.put("i18n_value",entry.getValue());
            languageObj.put("default_value",AIConstants.MLAP_SUPPORTED_LANGUAGES.get(entry.getKey()));
            languagesToBeShown.add(languageObj);
        }
        return languagesToBeShown;
    }

    /**
     * A new map is built on each call, so callers may change it without affecting others.
     */
    public static HashMap<String,String> getModuleRoleMap(){
        HashMap<String,String> roleMap=new HashMap<>();
        roleMap.put("request","ViewRequests");
        roleMap.put("change","ViewChanges");
        roleMap.put("release","ViewReleases");
        roleMap.put("purchase_order","ViewPurchaseOrder");
        roleMap.put("purchase_request","ViewPR");
        return roleMap;
    }
    /**
     * True only when the scoped query returns the entity's row, or for the purchase modules when
     * Purchase is enabled. Those modules are not checked against the entity id. A disabled or
     * unknown module gives false.
     */
    public static boolean isEntityInScope(String module, Long entityId, Long userId) throws Exception {
        DataObject dataObject = null;
        if (module.equalsIgnoreCase("request") && ServiceDeskUtil.getInstance().isModuleEnabled("Requests")) {
            SelectQuery query = new SelectQueryImpl(Table.getTable("WorkOrder"));
            query.addSelectColumn(Column.getColumn("WorkOrder", "WORKORDERID"));
            query.setCriteria(new Criteria(Column.getColumn("WorkOrder", "WORKORDERID"), entityId, QueryConstants.EQUAL));
            // Scoping is added to the query before it runs, so a request outside the user's scope
            // yields an empty result.
            WorkOrderUtil.getInstance().applyRequestScoping(query, userId);
            dataObject = ResourcesUtil.getInstance().get(query);
        } else if (module.equalsIgnoreCase("change") && ServiceDeskUtil.getInstance().isModuleEnabled("ChangeModule")) {
            SelectQuery query = new SelectQueryImpl(Table.getTable("ChangeDetails"));
            query.addSelectColumn(Column.getColumn("ChangeDetails", "CHANGEID"));
            Criteria siteAndGroupCrit = ChangeManagementUtil.getInstance().getSiteAndGroupRestrictionCriteriaForChange("-2", null, true, userId);
            query.setCriteria(new Criteria(Column.getColumn("ChangeDetails", "CHANGEID"), entityId, QueryConstants.EQUAL).and(siteAndGroupCrit));
            dataObject = ResourcesUtil.getInstance().get(query);
        }
        else if(module.equalsIgnoreCase("release")&&ServiceDeskUtil.getInstance().isModuleEnabled(ServiceDeskUtil.RELEASE_MODULE)){
            SelectQuery query = new SelectQueryImpl(Table.getTable("ReleaseDetails"));
            query.addSelectColumn(Column.getColumn("ReleaseDetails", "RELEASEID"));
            query.setCriteria(new Criteria(Column.getColumn("ReleaseDetails", "RELEASEID"), entityId, QueryConstants.EQUAL));
            ReleaseAuthUtil.getInstance().applyScopingRulesForSelectQuery(query, userId);
            dataObject = ResourcesUtil.getInstance().get(query);
        }else if((module.equalsIgnoreCase("purchase_order") || module.equalsIgnoreCase("purchase_request") || "purchaseorder".equalsIgnoreCase(module) || "purchaserequest".equalsIgnoreCase(module)) && ServiceDeskUtil.getInstance().isModuleEnabled("Purchase")){
            return true;
        }

        else {
            logger.log(Level.INFO, "Invalid Module Specified");
        }
        if (dataObject != null && !dataObject.isEmpty()) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Accepts both the underscored and the joined spellings of the purchase modules. Any other
     * module name gives false.
     */
    public static boolean isModuleEnabled(String module) throws Exception{
        if(module.equalsIgnoreCase("request")){
            return ServiceDeskUtil.getInstance().isModuleEnabled("Requests");
        }
        else if(module.equalsIgnoreCase("change")){
            return ServiceDeskUtil.getInstance().isModuleEnabled("ChangeModule");
        }
        else if(module.equalsIgnoreCase("release")){
            return ServiceDeskUtil.getInstance().isModuleEnabled(ServiceDeskUtil.RELEASE_MODULE);
        }
        else if(module.equalsIgnoreCase("purchaseorder") || module.equalsIgnoreCase("purchase_order") || module.equalsIgnoreCase("purchaserequest") || module.equalsIgnoreCase("purchase_request")){
            return ServiceDeskUtil.getInstance().isModuleEnabled("Purchase");
        }
        return false;
    }

    /**
     * Builds a cache of portal id, then action, then name, to prediction bean. Only the first 100
     * rows of the list call are requested, so more rows than that are not loaded. The cache entry
     * is registered against both prediction tables. Errors are logged and rethrown.
     */
    public static HashMap<Long, HashMap<String,HashMap<String, ZiaPredictionModule>>> getZiaModulePredictions() throws Exception {
        try {
            HashMap<Long,HashMap<String,HashMap<String,ZiaPredictionModule>>> portalwisePredictions = (HashMap<Long,HashMap<String,HashMap<String,ZiaPredictionModule>>>) CacheUtil.getFromCache("ZIA_MODULE_DO");
            if (portalwisePredictions == null) {
                List tableNames = new ArrayList();
                tableNames.add("ZIA_PREDICTIONS");
                tableNames.add("Zia_Module_Prediction_Mapping");
                JSONObject listinfo = new JSONObject();
                listinfo.put("row_count", 100);
                APIRequest apiRequest = SDPAPIUtil.invokeListAPICall("zia_module_prediction", listinfo, null, null, true,false);
                JSONObject resultObj = (JSONObject) apiRequest.er.getResultJSON(EntityOperation.GET);
                logger.log(Level.FINE, "resultObj::{0}", resultObj);
                JSONArray arr = resultObj.getJSONArray("zia_module_predictions");
                portalwisePredictions = new HashMap<>();
                for (int i = 0; i < arr.length(); i++) {
                    JSONObject object = arr.getJSONObject(i);
                    // Each array element is cast straight to the bean type, so the list call must
                    // return ZiaPredictionModule instances rather than plain JSONObjects.
                    com.calvodex.sdpod.v3api.bean.ZiaPredictionModule bean = (ZiaPredictionModule) object;
                    logger.log(Level.FINE, "resultmsg-"+bean);
                    HashMap<String,HashMap<String,ZiaPredictionModule>> predictions = portalwisePredictions.get(bean.getPortalId());
                    if(predictions == null){
                        predictions = new HashMap<>();
                    }
                    HashMap<String,ZiaPredictionModule> modulePredictionentityMap = predictions.get(bean.getAction());
                    if(modulePredictionentityMap == null){
                        modulePredictionentityMap = new HashMap<>();
                    }
                    // A second bean with the same portal, action and name replaces the first.
                    modulePredictionentityMap.put(bean.getName(),bean);
                    predictions.put(bean.getAction(),modulePredictionentityMap);
                    portalwisePredictions.put(bean.getPortalId(),predictions);
                }
                logger.log(Level.FINE, "Map:-" ,portalwisePredictions);
                CacheUtil.addToCache("ZIA_MODULE_DO", portalwisePredictions, tableNames);
            }
            return portalwisePredictions;
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while getting module wise predictions -", e);
            throw e;
        }
    }

    /**
     * Returns null, not an empty list, when the current helpdesk has nothing under this prediction
     * key or when loading fails. The list holds the name keys stored under that action key.
     */
    public static ArrayList<String> getPredictionSupportedModules(String prediction) throws Exception{
        ArrayList<String> supportedModules = null;
        try{
            HashMap<Long, HashMap<String,HashMap<String, ZiaPredictionModule>>> portalwisePredictions = getZiaModulePredictions();
            if(!portalwisePredictions.isEmpty()){
                // The outer map is keyed by portal id, so the current helpdesk from the
                // thread-local picks this portal's entries.
                HashMap<String,HashMap<String,ZiaPredictionModule>> predictionlist = portalwisePredictions.get(MDHThreadLocal.getHelpdesk());
                if(predictionlist != null && !predictionlist.isEmpty()){
                    HashMap<String,ZiaPredictionModule> modulewisePredictions = predictionlist.get(prediction);
                    if(modulewisePredictions != null && !modulewisePredictions.isEmpty()){
                        Set<String> modules = modulewisePredictions.keySet();
                        supportedModules = new ArrayList<>(modules);
                    }
                }
            }
        }catch (Exception ex){
            logger.log(Level.SEVERE,"Exception in getPredictionSupportedModules",ex);
        }
        return supportedModules;
    }

    /**
     * False for asset builds, rebranded setups, when GPT integrations are hidden, when the
     * helpdesk status is "License expired" or "Retired", or on any error.
     */
    public static boolean isZiaAgentEnabled(){
        try{
            if(ServiceDeskUtil.getInstance().isAssetBuild()||RebrandUtil.getInstance().isRebrand()){
                return false;
            }
            boolean isHideGPTConfigurationsEnabled=false;
            // Portal users read the flag through GlobalConfigUtil. Other users read the
            // GlobalConfig row directly.
            if(MDHUsers.getInstance().isPortalUser(MDHThreadLocal.getUserId())){
                isHideGPTConfigurationsEnabled=isHideGPTConfigurationsEnabled();
            }else{
                Criteria hideGPTCriteria=new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"), "Integrations", QueryConstants.EQUAL);
                hideGPTCriteria=hideGPTCriteria.and(new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), "Hide_ChatGPT_Integrations", QueryConstants.EQUAL));
                DataObject globalConfigDO=DataAccess.get("GlobalConfig", hideGPTCriteria);
                // Any PARAMVALUE other than "true" (any case) counts as not hidden.
                isHideGPTConfigurationsEnabled=Boolean.parseBoolean(globalConfigDO.getFirstRow("GlobalConfig").getString("PARAMVALUE"));
            }
            if(isHideGPTConfigurationsEnabled){
                return false;
            }
            String helpdeskStatus = MDHSettings.getInstance().getHelpdeskStatus();
            boolean isHelpdeskActive=!"License expired".equals(helpdeskStatus) && !"Retired".equals(helpdeskStatus);
            return isHelpdeskActive;
        }catch(Exception ex){
            logger.log(Level.SEVERE,"Exception in isZiaAgentEnabled method",ex);
            return false;
        }
    }

    /**
     * Fails closed: an error returns true, which hides the integrations.
     */
    public static boolean isHideGPTConfigurationsEnabled() {
        try {
            return Boolean.parseBoolean(GlobalConfigUtil.getInstance().getGlobalConfigValue("Hide_ChatGPT_Integrations", "Integrations"));
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception occurred while checking the isHideGPT configuration", ex);
            return true;
        }
    }

    public static List<com.zoho.mickey.ds.Record> getMCPServerCache() throws Exception {
        List<com.zoho.mickey.ds.Record> records = (List) CacheUtil.getFromCache("MCP_SERVERS");
        // An empty cached list counts as a miss, so an empty Mcp_Server table is queried again on
        // every call.
        if (records == null || records.isEmpty()) {
            SelectQuery sq = new SelectQueryImpl(Table.getTable("Mcp_Server"));
            sq.addSelectColumn(Column.getColumn("Mcp_Server", "ID"));
            sq.addSelectColumn(Column.getColumn("Mcp_Server", "NAME"));
            sq.addSelectColumn(Column.getColumn("Mcp_Server", "ENABLED"));
            DataObject dataObject = DataAccessUtil.getInstance().get(sq);
            records = (List) dataObject.getRowsAsStream("Mcp_Server").map(Transformers.rowToRecord()).collect(Collectors.toList());
            CacheUtil.addToCache("MCP_SERVERS", records, Collections.singletonList("Mcp_Server"));
        }
        return records;
    }

    public static List<com.zoho.mickey.ds.Record> getMCPToolsCache() throws Exception {
        List<com.zoho.mickey.ds.Record> records = (List) CacheUtil.getFromCache("MCP_TOOLS");
        // As with servers, an empty cached list is treated as a miss and the table is re-read.
        if (records == null || records.isEmpty()) {
            SelectQuery sq = new SelectQueryImpl(Table.getTable("Mcp_Tool"));
            sq.addSelectColumn(Column.getColumn("Mcp_Tool", "ID"));
            sq.addSelectColumn(Column.getColumn("Mcp_Tool", "SCOPE"));
            sq.addSelectColumn(Column.getColumn("Mcp_Tool", "NAME"));
            sq.addSelectColumn(Column.getColumn("Mcp_Tool", "ENABLED"));
            sq.addSelectColumn(Column.getColumn("Mcp_Tool", "DESCRIPTION"));
            sq.addSelectColumn(Column.getColumn("Mcp_Tool", "MCP_SERVER_ID"));
            DataObject dataObject = DataAccessUtil.getInstance().get(sq);
            records = (List) dataObject.getRowsAsStream("Mcp_Tool").map(Transformers.rowToRecord()).collect(Collectors.toList());
            CacheUtil.addToCache("MCP_TOOLS", records, Collections.singletonList("Mcp_Tool"));
        }
        return records;
    }

    public static JSONObject getMcpProperties() throws Exception {
        List<String> tableNames = new ArrayList<>();
        tableNames.add("Mcp_Properties");
        JSONObject mcpProperties = (JSONObject) CacheUtil.getFromCache("MCP_PROPERTIES");
        // Only a null cache entry triggers a load. An empty object, once cached, is returned as
        // is.
        if (mcpProperties == null) {
            mcpProperties = new JSONObject();
            DataObject mcpPropsDO = DataAccessUtil.getInstance().get("Mcp_Properties", (Criteria) null);
            Iterator itr = mcpPropsDO.getRows("Mcp_Properties");
            while (itr.hasNext()) {
                Row propRow = (Row) itr.next();
                // A later row with the same NAME overwrites the earlier one. A null VALUE leaves
                // the key absent, since org.json put removes a key on null.
                mcpProperties.put(propRow.getString("NAME"), propRow.getString("VALUE"));
            }
            CacheUtil.addToCache("MCP_PROPERTIES", mcpProperties, tableNames);
        }
        return mcpProperties;
    }

    /**
     * Collects IDs of tools whose ENABLED flag is true. On any error it returns the IDs gathered
     * so far, which may be an empty list, never null.
     */
    public static List<Long> getEnabledMCPTools(){
        List<Long> mcpTools = new ArrayList<>();
        try {
            List<com.zoho.mickey.ds.Record> mcpToolsRecords = getMCPToolsCache();
            for (com.zoho.mickey.ds.Record record : mcpToolsRecords) {
                boolean enabled = record.getBoolean("ENABLED");
                if(enabled) {
                    Long id = record.getLong("ID");
                    mcpTools.add(id);
                }
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE,"Exception in getting the enabled MCP Tools", e);
        }
        return mcpTools;
    }

    public static List<com.zoho.mickey.ds.Record> getAIAgentsCache() throws Exception {
        List<com.zoho.mickey.ds.Record> records = (List) CacheUtil.getFromCache("AI_AGENTS");
        // An empty cached list is treated as a miss, so no agents means a query on every call.
        if (records == null || records.isEmpty()) {
            SelectQuery sq = new SelectQueryImpl(Table.getTable("ZiaAgentDefinition"));
            sq.addSelectColumn(Column.getColumn("ZiaAgentDefinition", "AGENTID"));
            sq.addSelectColumn(Column.getColumn("ZiaAgentDefinition", "NAME"));
            sq.addSelectColumn(Column.getColumn("ZiaAgentDefinition", "SYSTEM_PROMPT"));
            sq.addSelectColumn(Column.getColumn("ZiaAgentDefinition", "USER_PROMPT"));
            sq.addSelectColumn(Column.getColumn("ZiaAgentDefinition", "IS_ENABLED"));
            DataObject dataObject = DataAccessUtil.getInstance().get(sq);
            records = (List) dataObject.getRowsAsStream("ZiaAgentDefinition").map(Transformers.rowToRecord()).collect(Collectors.toList());
            CacheUtil.addToCache("AI_AGENTS", records, Collections.singletonList("ZiaAgentDefinition"));
        }
        return records;
    }
}
