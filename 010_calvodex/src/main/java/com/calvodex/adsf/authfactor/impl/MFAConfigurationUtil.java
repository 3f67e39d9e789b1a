/*
 * Decides which web endpoints and named actions require a second authentication factor, per
 * helpdesk, and keeps the supporting access-rule records in the database consistent. The resource
 * map is built in three steps: tfaConfiguration.xml is read into resource-id maps, those ids are
 * matched against url rules in a fixed list of security XML files, and the result is pruned
 * against the product's endpoint settings. The result and the smaller lookups are all held in the
 * common cache of an SDPCacheRepositoryImpl. Per-helpdesk work relies on the helpdesk id in
 * MDHThreadLocal, which removeDisabledResources switches and then restores. The access-rule
 * helpers derive a rule name such as OPERATION_TFA_5 from that same thread-local id, then query,
 * delete or supplement IDSFwEndpointAccessRule rows.
 */
package com.calvodex.adsf.authfactor.impl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.iam.security.RuleSetParser;
import com.adventnet.iam.security.SecurityUtil;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.persistence.cache.CacheManager;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.mdh.SDPCacheRepositoryImpl;
import com.calvodex.wsmfw.ids.authn.base.common.handlers.SettingsHandler;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

/**
 * All members are static and the only fields are constants, so each call takes its context from
 * MDHThreadLocal, MDHSettings and the cache.
 */
public class MFAConfigurationUtil {

    /**
     * Cache key for the resource map outside an ESM directory; the ESM-directory key below is kept
     * apart because that map covers only the current helpdesk.
     */
    private static final String TFA_ENABLED_RESOURCES = "TFA_ENABLED_RESOURCES";
    private static final String ESM_DIR_TFA_ENABLED_RESOURCES = "ESM_DIR_TFA_ENABLED_RESOURCES";
    /**
     * Prefix to which the portal access-rule name is appended, giving keys such as
     * TFA_FOR_ADMIN_CONFIGURATIONS_OPERATION_TFA_5, so each portal caches its own flag.
     */
    private static final String TFA_FOR_ADMIN_CONFIGURATIONS = "TFA_FOR_ADMIN_CONFIGURATIONS_";
    /**
     * Base display name of the access rules; in an MDH setup a portal appends an underscore and
     * its helpdesk id.
     */
    public static final String OPERATION_TFA = "OPERATION_TFA";
    public static final String UNDERSCORE = "_";
    /**
     * Concatenated directly with the portal rule name, with no separator, e.g.
     * TFA_ADMIN_ACCESS_RULE_IDOPERATION_TFA.
     */
    private static final String TFA_ADMIN_ACCESS_RULE_ID = "TFA_ADMIN_ACCESS_RULE_ID";
    public static final String TFA_FACTOR_NAME_VS_ID = "TFA_FACTOR_NAME_VS_ID";
    /**
     * Cache key for the protected action names; unlike the resource keys, it does not vary by
     * portal or directory.
     */
    public static final String TFA_ENABLED_ACTIONS = "TFA_ENABLED_ACTIONS";

    /**
     * Returns a JSON object keyed by helpdesk id as a string, where each value maps a url path to
     * an array of attribute objects for the url rules that need a second factor. A cache hit
     * returns the stored object as is. A miss rebuilds the object from the XML files, prunes it
     * and stores it. Any exception is printed and turned into a null result, and the early exit
     * below also returns null.
     */
    public static JSONObject getAllTFAEnabledResources() throws Exception {
        try {
            // The two checks reduce to: not an MDH setup and admin-configuration TFA off. A
            // non-MDH install with flag 3 proceeds and one without it returns null. An MDH setup
            // always proceeds, leaving the per-helpdesk check to removeDisabledResources.
            if (!MDHSettings.getInstance().isMDHSetup() && ((MDHSettings.getInstance().isMDHSetup()) || !isTFAForAdminConfigurationEnabled())) {
                return null;
            }
            // The common-cache calls below are made through the SDPCacheRepositoryImpl type; any
            // other repository leaves the variable null.
            Object cacheRepositoryObj = CacheManager.getCacheRepository();
            SDPCacheRepositoryImpl cacheRepository = null;
            if(cacheRepositoryObj instanceof SDPCacheRepositoryImpl) {
                cacheRepository = (SDPCacheRepositoryImpl)cacheRepositoryObj;
            }
            List<String> tableNames = new ArrayList<>();
            tableNames.add("IDSFwEndpointAccessRuleVsResources");
            tableNames.add("HelpDeskDetails");
            JSONObject tfaEnabledResources = null;
            // ESM directories use a separate key because the rebuilt map then covers only the
            // current helpdesk, not every helpdesk listed by MDHSettings. The same two table names
            // accompany both the lookup and the store.
            if (MDHThreadLocal.isESMDirectory()) {
                tfaEnabledResources = (JSONObject) cacheRepository.getFromCommonCache(ESM_DIR_TFA_ENABLED_RESOURCES, tableNames, false);
            } else {
                tfaEnabledResources = (JSONObject) cacheRepository.getFromCommonCache(TFA_ENABLED_RESOURCES, tableNames, false);
            }
            if (tfaEnabledResources == null) {
                Map<Long, Map<String, Boolean>> resourceIDVSReAuthByPassAllInstances = new HashMap<Long, Map<String, Boolean>>();
                Map<Long, Map<String, String>> resourceIDVsNameAllInstances = new HashMap<Long, Map<String, String>>();
                ArrayList<File> securityXmlList = new ArrayList<>();

                // Fills the two per-helpdesk maps from tfaConfiguration.xml. They must be ready
                // before the url rules are read, since each matching url rule copies its resource
                // name and bypass flag from them.
                getResourceDetailsFromResouceXML(resourceIDVsNameAllInstances, resourceIDVSReAuthByPassAllInstances);

                // Depends on the server.dir system property. Files are parsed in list order, which
                // decides the order of entries that share a path.
                String rootSecFolder = System.getProperty("server.dir") + File.separator + "webapps" + File.separator + "ROOT" + File.separator + "WEB-INF" + File.separator + "security" + File.separator;
                securityXmlList.add(new File(rootSecFolder + "security-securitysettings.xml"));
                securityXmlList.add(new File(rootSecFolder + "security-cart-generalaccess.xml"));
                securityXmlList.add(new File(rootSecFolder + "security-authentication.xml"));
                securityXmlList.add(new File(rootSecFolder + "security-ids-authn.xml"));
                securityXmlList.add(new File(rootSecFolder + "v3api" + File.separator + "security-admin-custom-function-v3.xml"));
                securityXmlList.add(new File(rootSecFolder + "security-reportaccess.xml"));
                securityXmlList.add(new File(rootSecFolder + "security-admin-mailaccess.xml"));
                securityXmlList.add(new File(rootSecFolder + "security-purchaseorderaccess.xml"));
                securityXmlList.add(new File(rootSecFolder + "v3api" + File.separator + "security-approval-v3.xml"));
                securityXmlList.add(new File(rootSecFolder + "security-non-login-approval.xml"));
                securityXmlList.add(new File(rootSecFolder + "security-asset-scan.xml"));
                securityXmlList.add(new File(rootSecFolder + "security-ldap.xml"));
                securityXmlList.add(new File(rootSecFolder + "v3api" + File.separator + "security-ldap-v3.xml"));

                // Service desk builds add more rule files, including one under the sd webapp
                // rather than ROOT.
                if (ServiceDeskUtil.getInstance().isServiceDeskBuild()) {
                    securityXmlList.add(new File(rootSecFolder + "security-g5-module.xml"));
                    securityXmlList.add(new File(rootSecFolder + "security-admin-SSP.xml"));
                    securityXmlList.add(new File(rootSecFolder + "v3api" + File.separator + "security-load-balancer-v3.xml"));
                    securityXmlList.add(new File(rootSecFolder + "security-admin-ziaaccess.xml"));
                    securityXmlList.add(new File(rootSecFolder + "security-cm-api-v3-manual.xml"));
                   securityXmlList.add(new File(System.getProperty("server.dir") + File.separator + "webapps" + File.separator + "sd" + File.separator + "WEB-INF" + File.separator + "security" + File.separator + "security-change-sd.xml"));
                }
                // Converting the nested map to JSONObject turns the Long helpdesk ids into string
                // keys, which is why removeDisabledResources looks them up with String.valueOf.
                tfaEnabledResources = new JSONObject(getAllURLRulesByMappingResourceXML(securityXmlList.toArray(new File[0]),resourceIDVsNameAllInstances, resourceIDVSReAuthByPassAllInstances));
                // Pruning happens before caching, so the cached copy already lacks unprotected
                // resources and helpdesks where admin TFA is off.
                removeDisabledResources(tfaEnabledResources);
                if (MDHThreadLocal.isESMDirectory()) {
                    cacheRepository.addToCommonCache(ESM_DIR_TFA_ENABLED_RESOURCES,
                            tfaEnabledResources, tableNames);
                } else {
                    cacheRepository.addToCommonCache(TFA_ENABLED_RESOURCES,
                            tfaEnabledResources, tableNames);
                }
            }
            return tfaEnabledResources;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Returns the action_name values of the settings actions whose is_protected renders as the
     * string true, cached under one key. Only the first element of the settings array is read. A
     * null or empty settings array yields an empty array, which is cached. Exceptions are printed
     * and give null.
     */
    public static JSONArray getAllTFAEnabledActions() throws Exception
    {
        try
        {
            Object cacheRepositoryObj = CacheManager.getCacheRepository();
            SDPCacheRepositoryImpl cacheRepository = null;
            if (cacheRepositoryObj instanceof SDPCacheRepositoryImpl)
            {
                cacheRepository = (SDPCacheRepositoryImpl) cacheRepositoryObj;
            }
            List<String> tableNames = new ArrayList<>();
            tableNames.add("IDSFwEndpointAccessRuleVsResources");
            tableNames.add("HelpDeskDetails");
            JSONArray tfaEnabledActions = (JSONArray) cacheRepository.getFromCommonCache(TFA_ENABLED_ACTIONS, tableNames, false);
            if (tfaEnabledActions == null)
            {
                List<String> tfaEnabledActionsList = new ArrayList<>();
                JSONArray authnSettingsData = SettingsHandler.getProductEndpointSensitiveResourcesSettings();
                if (authnSettingsData != null && authnSettingsData.length() > 0)
                {
                    // Walks the first settings entry through attributes, then authnsettings, then
                    // resources. A missing key makes JSONObject.get throw, and the catch returns
                    // null.
                    JSONObject resourceData = (JSONObject) ((JSONObject) (((JSONObject) (((JSONObject) ((authnSettingsData.get(0))))).get("attributes"))).get("authnsettings")).get("resources");
                    JSONArray criticActionData = (JSONArray) resourceData.get("actions");
                    Long instanceAccessRuleID = ((JSONObject) ((authnSettingsData.get(0)))).getLong("id");
                    for (Object jObj : criticActionData)
                    {
                        JSONObject obj = (JSONObject) jObj;
                        // Comparing the string form accepts both a boolean true and the text true.
                        if (obj.has("is_protected") && (obj.get("is_protected").toString()).equals("true"))
                        {
                            tfaEnabledActionsList.add(obj.getString("action_name"));
                        }
                    }
                }
                // An empty list is cached too, so a later call finds a non-null array and skips
                // reading the settings.
                tfaEnabledActions = new JSONArray(tfaEnabledActionsList);
                cacheRepository.addToCommonCache(TFA_ENABLED_ACTIONS, tfaEnabledActions, tableNames);
            }
            return tfaEnabledActions;
        } catch (Exception e)
        {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Exact, case-sensitive match of the name against the cached protected list; for example, a
     * stored name approve is not matched by Approve.
     */
    public static boolean isTFAProtectedAction(String actionName) throws Exception
    {
        JSONArray tfaEnabledActions = getAllTFAEnabledActions();
        return tfaEnabledActions.toList().contains(actionName);
    }

    /**
     * Prunes the freshly built map in place, one helpdesk at a time. For each id it makes that
     * helpdesk current in MDHThreadLocal, so the settings and the admin TFA flag are read for that
     * helpdesk. If the flag is off or the settings are empty, the helpdesk's whole entry is
     * dropped. Otherwise url entries whose resource is not protected are removed, and each
     * surviving entry is stamped with the access rule id. The caller's helpdesk id is saved first
     * and restored in the finally block, even when a step throws.
     */
    private static void removeDisabledResources(JSONObject tfaEnabledResources) throws Exception {
        Long currentHelpdeskId = MDHThreadLocal.getHelpdesk();
        try{
            // ESM directories handle only the current helpdesk, matching the keys produced by
            // getAllURLRulesByMappingResourceXML; otherwise every helpdesk known to MDHSettings is
            // visited.
            Set<Long> helpdeskIDs = MDHThreadLocal.isESMDirectory() ? (new HashSet<>(Arrays.asList(MDHThreadLocal.getHelpdesk()))) : MDHSettings.getInstance().getAllHelpdeskNames().keySet();
            for (Long helpdeskID : helpdeskIDs) {
                if (!helpdeskID.equals(MDHThreadLocal.getHelpdesk())) {
                    MDHThreadLocal.setHelpdeskId(helpdeskID);
                }
                // getJSONObject throws if the key is missing. The id set here is built the same
                // way as when the map was filled, so the keys line up.
                JSONObject tfaEnabledResourcesInstance = tfaEnabledResources.getJSONObject(String.valueOf(helpdeskID));
                List<String> disabledResources = new ArrayList<>();
                JSONArray authnSettingsData = SettingsHandler.getProductEndpointSensitiveResourcesSettings();
                if (isTFAForAdminConfigurationEnabled() && !authnSettingsData.isEmpty()) {
                    JSONObject resourceData = (JSONObject) ((JSONObject) (((JSONObject) (((JSONObject) ((authnSettingsData.get(0))))).get("attributes"))).get("authnsettings")).get("resources");
                    JSONArray criticActionData = (JSONArray) resourceData.get("actions");
                    Long instanceAccessRuleID = ((JSONObject) ((authnSettingsData.get(0)))).getLong("id");
                    for (Object jObj : criticActionData) {

                        JSONObject obj = (JSONObject) jObj;
                        // An action counts as disabled when is_protected renders as false or is
                        // absent. Its name is formed the same way as in tfaConfiguration.xml, so
                        // it can match resourceName values.
                        if (obj.has("is_protected") && (obj.get("is_protected").toString()).equals("false"))
                            disabledResources.add(getResourceName(obj));
                        else if (!obj.has("is_protected")) {
                            disabledResources.add(getResourceName(obj)); }
                    }

                    // This first pass only records what to remove for each url, so the next loop
                    // can delete keys without changing the key set being iterated here.
                    Map<String, List<String>> urlVsRemovedResources = new HashMap<>();
                    for (String key : tfaEnabledResourcesInstance.keySet()) {
                        List<String> resources = new ArrayList<>();
                        JSONArray resourceArray = (JSONArray) tfaEnabledResourcesInstance.get(key);
                        for (int i = 0; i < resourceArray.length(); i++) {
                            // An entry without resourceName contributes the url key itself, which
                            // marks the url for the removal pass even though no name matches.
                            if(((JSONObject) resourceArray.get(i)).has("resourceName")) {
                                String resourceName = ((JSONObject) resourceArray.get(i)).get("resourceName").toString();

                                if (disabledResources.indexOf(resourceName) != -1) {
                                    resources.add(resourceName);
                                }
                            }
                            else resources.add(key);
                        }
                        if (!resources.isEmpty()) {
                            urlVsRemovedResources.put(key, resources);
                        }
                    }

                    for (String url : urlVsRemovedResources.keySet()) {
                        JSONArray resourceDetails = new JSONArray();
                        resourceDetails = (JSONArray) tfaEnabledResourcesInstance.get(url);
                        // A url with a single entry was marked because that one entry is disabled
                        // or unnamed, so the whole url goes. For example, path /a with one entry
                        // named X.read, where X.read is disabled, is removed.
                        if (resourceDetails.length() == 1) {
                            tfaEnabledResourcesInstance.remove(url);
                        } else {
                            JSONArray newResourceDetails = new JSONArray();
                            for (int resrc = 0; resrc < resourceDetails.length(); resrc++) {
                                JSONObject resrcObject = (JSONObject) resourceDetails.get(resrc);
                                List<String> removedResourcesInURL = urlVsRemovedResources.get(url);
                                // Only named entries outside the removed list are kept, so unnamed
                                // entries are dropped here as well. For example, /b holding A, B
                                // and an unnamed entry, with A disabled, keeps only B.
                                if(resrcObject.has("resourceName") && !removedResourcesInURL.contains(resrcObject.get("resourceName"))) {
                                    newResourceDetails.put(resrcObject);
                                }
                            }
                            // If nothing survives the filter, the url is removed rather than left
                            // with an empty array.
                            if(newResourceDetails.isEmpty()){
                                tfaEnabledResourcesInstance.remove(url);
                            }
                            else {
                                tfaEnabledResourcesInstance.put(url, newResourceDetails);
                            }
                        }
                    }
                    // Every remaining entry gets the id of the first settings entry as
                    // access_rule_id; the objects are changed in place inside their arrays.
                    for (String key : tfaEnabledResourcesInstance.keySet()) {
                        List<String> resources = new ArrayList<>();
                        JSONArray resourceArray = (JSONArray) tfaEnabledResourcesInstance.get(key);
                        for (int i = 0; i < resourceArray.length(); i++) {
                            JSONObject resourceObj = resourceArray.getJSONObject(i);
                            resourceObj.put("access_rule_id", instanceAccessRuleID);
                            }
                      }
                }
                else
                tfaEnabledResources.remove(String.valueOf(helpdeskID));
            }
        }
        finally{
            // Restoring is needed because the thread-local id was switched per helpdesk above, and
            // later code on this thread reads it.
            MDHThreadLocal.setHelpdeskId(currentHelpdeskId);
        }

    }

    /**
     * Builds the name that is compared with resourceName: action_name alone, or action_name, a dot
     * and the first permission's permission_name, e.g. requests.delete. Any permissions after the
     * first are ignored.
     */
    private static String getResourceName(JSONObject resource){
        if (resource.has("permissions"))
            return ((resource.get("action_name").toString())+ "."+
                    ((JSONObject) ((JSONArray) resource.get("permissions")).get(0)).get("permission_name").toString());
        else {
            return (resource.get("action_name").toString());
        }

    }

        /**
         * Reads ACCESS_TYPE_FLAG of the current portal's access rule and returns true only when it
         * equals 3. The flag is cached per portal rule name. When no rule row exists, 2 is stored,
         * so the miss is cached as well. Any exception, such as a null repository or a failed
         * query, is printed and yields false.
         */
        public static boolean isTFAForAdminConfigurationEnabled() {
            try {
                Long accessFlag = null;
                Object cacheRepositoryObj = CacheManager.getCacheRepository();
                SDPCacheRepositoryImpl cacheRepository = null;
                if(cacheRepositoryObj instanceof SDPCacheRepositoryImpl) {
                    cacheRepository = (SDPCacheRepositoryImpl)cacheRepositoryObj;
                }
                List<String> tableNames = new ArrayList<>();
                tableNames.add("IDSFwEndpointAccessRule");
                tableNames.add("HelpDeskDetails");
                String portalAccessRuleName = getPortalAccessRuleName();
                accessFlag = (Long) cacheRepository.getFromCommonCache(TFA_FOR_ADMIN_CONFIGURATIONS + portalAccessRuleName, tableNames, false);
                if (accessFlag == null) {
                    SelectQuery endpointAccessRuleQuery = new SelectQueryImpl(Table.getTable("IDSFwEndpointAccessRule"));
                    endpointAccessRuleQuery.addSelectColumn(new Column("IDSFwEndpointAccessRule", "ACCESS_RULE_ID"));
                    endpointAccessRuleQuery.addSelectColumn(new Column("IDSFwEndpointAccessRule", "ACCESS_TYPE_FLAG"));
                    // Selects the rule whose display name is compared with the current portal's
                    // name; only the first returned row is read.
                    endpointAccessRuleQuery.setCriteria(new Criteria(new Column("IDSFwEndpointAccessRule", "DISPLAY_NAME"), portalAccessRuleName, 0));
                    DataObject endpointAccessRuleDO = DataAccessUtil.getInstance().get(endpointAccessRuleQuery);
                    if (!endpointAccessRuleDO.isEmpty()) {
                        accessFlag = endpointAccessRuleDO.getFirstRow("IDSFwEndpointAccessRule").getLong("ACCESS_TYPE_FLAG");
                    } else {
                        accessFlag = 2l;
                    }
                    cacheRepository.addToCommonCache(TFA_FOR_ADMIN_CONFIGURATIONS + portalAccessRuleName, accessFlag, tableNames);
                }
                if ((accessFlag != null && accessFlag.equals(3l))) {
                    return true;
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
            return false;
        }

    /**
     * Names the access rule for the current helpdesk. Outside MDH, or for a negative helpdesk id,
     * the name is OPERATION_TFA; otherwise it is OPERATION_TFA_ followed by the id, so helpdesk 5
     * gives OPERATION_TFA_5.
     */
    public static String getPortalAccessRuleName() {
        long portalID = MDHThreadLocal.getHelpdesk();
        if (MDHSettings.getInstance().isMDHSetup()) {
            return portalID < 0 ? OPERATION_TFA : OPERATION_TFA + UNDERSCORE + portalID;
        } else {
            return OPERATION_TFA;
        }
    }


    /**
     * Returns the ACCESS_RULE_ID of the current portal's rule, or null. All rules are loaded into
     * a map from display name to id, cached under a key that includes the portal rule name. The
     * name to look up is then derived again further down.
     */
    public static Long getAccessRuleID() {
        try{
            Map<String, Long> portalVsAccessRule=null;
            Object cacheRepositoryObj = CacheManager.getCacheRepository();
            SDPCacheRepositoryImpl cacheRepository = null;
            if(cacheRepositoryObj instanceof SDPCacheRepositoryImpl) {
                cacheRepository = (SDPCacheRepositoryImpl)cacheRepositoryObj;
            }
            List<String> tableNames = new ArrayList<>();
            tableNames.add("IDSFwEndpointAccessRule");
            tableNames.add("HelpDeskDetails");
            // Although the key varies by portal, the map stored under it holds every rule in the
            // table, not just this portal's rule.
            portalVsAccessRule = (Map<String, Long>) cacheRepository.getFromCommonCache(TFA_ADMIN_ACCESS_RULE_ID+getPortalAccessRuleName(), tableNames, false);
            if(portalVsAccessRule == null) {
                SelectQuery endpointAccessRuleQuery = new SelectQueryImpl(Table.getTable("IDSFwEndpointAccessRule"));
                endpointAccessRuleQuery.addSelectColumn(new Column("IDSFwEndpointAccessRule", "ACCESS_RULE_ID"));
                endpointAccessRuleQuery.addSelectColumn(new Column("IDSFwEndpointAccessRule", "DISPLAY_NAME"));
                DataObject endpointAccessRuleDO = DataAccessUtil.getInstance().get(endpointAccessRuleQuery);
                if (!endpointAccessRuleDO.isEmpty()) {
                    portalVsAccessRule = new HashMap<>();
                    Iterator<Row> endpointAccessRuleItr = endpointAccessRuleDO.getRows("IDSFwEndpointAccessRule");
                    while (endpointAccessRuleItr.hasNext()) {
                        Row endpointAccessRuleRow = endpointAccessRuleItr.next();
                        portalVsAccessRule.put(endpointAccessRuleRow.getString("DISPLAY_NAME"), endpointAccessRuleRow.getLong("ACCESS_RULE_ID"));
                    }

                }
                cacheRepository.addToCommonCache(TFA_ADMIN_ACCESS_RULE_ID+getPortalAccessRuleName(), portalVsAccessRule, tableNames);
            }

            long portalID = MDHThreadLocal.getHelpdesk();
            String portalAccessRuleName = null;
            // This differs from getPortalAccessRuleName. In MDH, the ESM directory selects plain
            // OPERATION_TFA, while a negative helpdesk id outside an ESM directory still gets the
            // suffix, e.g. OPERATION_TFA_-1.
            if (MDHSettings.getInstance().isMDHSetup()) {
                portalAccessRuleName = MDHThreadLocal.isESMDirectory() ? OPERATION_TFA : OPERATION_TFA + UNDERSCORE + portalID;
            } else {
                portalAccessRuleName = OPERATION_TFA;
            }
            // Gives null when no rule carries that display name; exceptions are printed and also
            // end in null.
            return portalVsAccessRule.get(portalAccessRuleName);
        } catch (Exception e) {
        e.printStackTrace();
    }
        return null;
    }

    /**
     * For each helpdesk, parses every given security file and collects the url rules tied to a
     * second factor, grouped by their path attribute. A url qualifies when it carries ids-url-id
     * or sits in a urls block that carries ids-urls-id. Its attribute map gains resourceName and
     * reauthn_bypass_notenrolled when the id is found in the resource maps. Files are parsed again
     * for each helpdesk, so the work grows with the number of helpdesks times the number of files.
     */
    private static Map<Long,Map<String,List<Map<String,String>>>> getAllURLRulesByMappingResourceXML(File[] secrityXMLS,  Map<Long, Map<String, String>> resourceIDVsNameAllInstances, Map<Long, Map<String, Boolean>> resourceIDVSReAuthByPassAllInstances) throws SAXException, IOException {
        Map<Long,Map<String,List<Map<String,String>>>> urlRuleMapForAllInstances=new HashMap<Long,Map<String,List<Map<String, String>>>>();
        Set<Long> helpdeskIDs = MDHThreadLocal.isESMDirectory() ?  (new HashSet<>(Arrays.asList(MDHThreadLocal.getHelpdesk()))) :  MDHSettings.getInstance().getAllHelpdeskNames().keySet();
        for (Long helpdeskID:helpdeskIDs) {
            Map<String, List<Map<String, String>>> urlRuleMap = new HashMap<String, List<Map<String, String>>>();
            for (File file : secrityXMLS) {
                Document document = null;
                document = SecurityUtil.getDocumentBuilder().parse(file);
                Element root = document.getDocumentElement();


                List<Element> urlNodelist = RuleSetParser.getChildNodesByTagName(root, "url");
                // A url placed directly under the root is rejected with a RuntimeException naming
                // the file, which aborts the whole build.
                if (urlNodelist.size() > 0) {
                    throw new RuntimeException(
                            "<url> element's should be enclosed with <urls> element in file :" + file.getName());
                }

                List<Element> urlsNodeList = RuleSetParser.getChildNodesByTagName(root, "urls");
                if (urlsNodeList != null) {

                    boolean urlsHavingMFA = false;
                    for (int i = 0; i < urlsNodeList.size(); i++) {
                        Node urlsNode = urlsNodeList.get(i);
                        if (urlsNode.getNodeType() == Node.ELEMENT_NODE) {
                            Element urlsElement = ((Element) urlsNode);
                            HashMap<String, String> urlsTagDetailsMap = SecurityUtil.convertToMap(urlsElement);
                            // When the urls element has ids-urls-id, its url children qualify, and
                            // the lookup below uses that block-level id instead of the url's own
                            // id.
                            if (urlsTagDetailsMap.get("ids-urls-id") != null) {
                                urlsHavingMFA = true;
                            }

                            List<Element> urlNodeList = RuleSetParser.getChildNodesByTagName(urlsElement, "url");

                            if (urlNodeList.size() == 0) {
                                continue;
                            }
                            for (int j = 0; j < urlNodeList.size(); j++) {
                                Node urlNode = urlNodeList.get(j);
                                if (urlNode.getNodeType() == Node.ELEMENT_NODE) {
                                    Element urlElement = ((Element) urlNode);
                                    Map<String, String> urlTagDetails = SecurityUtil.convertToMap(urlElement);

                                    if (urlTagDetails.get("ids-url-id") != null || urlsHavingMFA) {
                                        Map<String, String> resourceIDVsName = resourceIDVsNameAllInstances.get(helpdeskID);
                                        Map<String, Boolean> resourceIDVSReAuthByPass = resourceIDVSReAuthByPassAllInstances.get(helpdeskID);
                                        if (urlsHavingMFA) {
                                            if (resourceIDVsName != null && resourceIDVsName.containsKey(urlsTagDetailsMap.get("ids-urls-id"))) {
                                                urlTagDetails.put("resourceName", resourceIDVsName.get(urlsTagDetailsMap.get("ids-urls-id")));
                                                // The bypass flag is read from the second map with
                                                // the same id; both maps are filled together for
                                                // each id, so a name hit implies a flag.
                                                urlTagDetails.put("reauthn_bypass_notenrolled", resourceIDVSReAuthByPass.get(urlsTagDetailsMap.get("ids-urls-id")).toString());
                                            }
                                        } else if (resourceIDVsName != null && resourceIDVsName.containsKey(urlTagDetails.get("ids-url-id"))) {
                                            urlTagDetails.put("resourceName", resourceIDVsName.get(urlTagDetails.get("ids-url-id")));
                                            urlTagDetails.put("reauthn_bypass_notenrolled", resourceIDVSReAuthByPass.get(urlTagDetails.get("ids-url-id")).toString());
                                        }
                                        // Attributes of the enclosing urls element are copied
                                        // last, so on a name clash they overwrite the url's own
                                        // attribute.
                                        urlTagDetails.putAll(urlsTagDetailsMap);
                                        // Entries sharing a path are appended in file and document
                                        // order. Both branches rename the hyphenated operation
                                        // keys to underscore form, and operation-value is renamed
                                        // only when operation-param is present.
                                        if (urlRuleMap.get(urlTagDetails.get("path")) != null) {
                                            if (urlTagDetails.get("operation-param") != null) {
                                                urlTagDetails.put("operation_param", urlTagDetails.get("operation-param"));
                                                urlTagDetails.remove("operation-param");
                                                if (urlTagDetails.get("operation-value") != null) {
                                                    urlTagDetails.put("operation_value", urlTagDetails.get("operation-value"));
                                                    urlTagDetails.remove("operation-value");
                                                }
                                            }
                                            List<Map<String, String>> listOfURLS = urlRuleMap.get(urlTagDetails.get("path"));
                                            listOfURLS.add(urlTagDetails);
                                            urlRuleMap.put(urlTagDetails.get("path"), listOfURLS);
                                        } else {
                                            if (urlTagDetails.get("operation-param") != null) {
                                                urlTagDetails.put("operation_param", urlTagDetails.get("operation-param"));
                                                urlTagDetails.remove("operation-param");
                                                if (urlTagDetails.get("operation-value") != null) {
                                                    urlTagDetails.put("operation_value", urlTagDetails.get("operation-value"));
                                                    urlTagDetails.remove("operation-value");
                                                }
                                            }
                                            List<Map<String, String>> listOfURLS = new ArrayList<Map<String, String>>();
                                            listOfURLS.add(urlTagDetails);
                                            urlRuleMap.put(urlTagDetails.get("path"), listOfURLS);
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
            // A helpdesk with no qualifying urls still gets an empty map, so later lookups by its
            // id find a key.
            urlRuleMapForAllInstances.put(helpdeskID,urlRuleMap);

        }
        return urlRuleMapForAllInstances;
    }

    /**
     * Reads tfaConfiguration.xml once and fills two maps for every helpdesk: resource id to
     * resource name, and resource id to the reauthentication-bypass flag. Each helpdesk gets the
     * same content because the parsed document does not depend on the helpdesk.
     */
    private static void getResourceDetailsFromResouceXML(Map<Long, Map<String, String>> resourceIDVsNameAllInstances, Map<Long, Map<String, Boolean>> resourceIDVSReAuthByPassAllInstances) throws SAXException, IOException {
        File resouceXMLFile = new File(System.getProperty("server.dir") + File.separator + "webapps" + File.separator + "ROOT" + File.separator + "WEB-INF" + File.separator + "tfaConfiguration.xml");
        Document document = null;
        document = SecurityUtil.getDocumentBuilder().parse(resouceXMLFile);
        Element root = document.getDocumentElement();
        List<Element> uriResourcesNodelist = RuleSetParser.getChildNodesByTagName(root, "uri-resources");
        // A uri-resources element directly under the root causes the whole file to be rejected.
        if (uriResourcesNodelist.size() > 0) {
            throw new RuntimeException(
                    "<action> element's should be enclosed with <urls> element in file :" + resouceXMLFile.getName());
        }
        Set<Long> helpdeskIDs = MDHThreadLocal.isESMDirectory() ?  (new HashSet<>(Arrays.asList(MDHThreadLocal.getHelpdesk()))) :  MDHSettings.getInstance().getAllHelpdeskNames().keySet();
        for (Long helpdeskID:helpdeskIDs) {
            Map<String, String> resourceIDVsName = new HashMap<String, String>();
            Map<String, Boolean> resourceIDVSReAuthByPass = new HashMap<String, Boolean>();

            List<Element> actionsNodeList = RuleSetParser.getChildNodesByTagName(root, "actions");

            // Only the first actions element is read, and a file without one makes get(0) throw.
            List<Element> actionNodeList = RuleSetParser.getChildNodesByTagName(actionsNodeList.get(0), "action");
            if (actionNodeList != null) {
                for (int i = 0; i < actionNodeList.size(); i++) {
                    Node actionNode = actionNodeList.get(i);
                    if (actionNode.getNodeType() == Node.ELEMENT_NODE) {
                        Element actionElement = ((Element) actionNode);
                        HashMap<String, String> actionDetailsMap = SecurityUtil.convertToMap(actionElement);
                        // An action with ids-urls-id becomes one resource under its own name.
                        // Otherwise each permission with ids-url-id becomes a resource named
                        // action.permission; for example, action requests with permission delete
                        // gives requests.delete.
                        if (actionDetailsMap.get("ids-urls-id") != null) {
                            resourceIDVsName.put(actionDetailsMap.get("ids-urls-id"), actionDetailsMap.get("name"));
                            // The bypass flag defaults to false, and Boolean.parseBoolean also
                            // yields false for any text other than true, ignoring case.
                            if (actionDetailsMap.get("reauthn_bypass_notenrolled") != null) {
                                resourceIDVSReAuthByPass.put(actionDetailsMap.get("ids-urls-id"), Boolean.parseBoolean(actionDetailsMap.get("reauthn_bypass_notenrolled")));
                            } else {
                                resourceIDVSReAuthByPass.put(actionDetailsMap.get("ids-urls-id"), false);
                            }
                        } else {
                            List<Element> permissionNodeList = RuleSetParser.getChildNodesByTagName(actionElement, "permission");
                            if (permissionNodeList != null) {
                                for (int j = 0; j < permissionNodeList.size(); j++) {
                                    Node permissionNode = permissionNodeList.get(j);
                                    if (permissionNode.getNodeType() == Node.ELEMENT_NODE) {
                                        Element permissionElement = ((Element) permissionNode);
                                        HashMap<String, String> permissionDetailsMap = SecurityUtil.convertToMap(permissionElement);
                                        if (permissionDetailsMap.get("ids-url-id") != null) {
                                            resourceIDVsName.put(permissionDetailsMap.get("ids-url-id"), actionDetailsMap.get("name") + "." + permissionDetailsMap.get("name"));
                                            if (permissionDetailsMap.get("reauthn_bypass_notenrolled") != null) {
                                                resourceIDVSReAuthByPass.put(permissionDetailsMap.get("ids-url-id"), Boolean.parseBoolean(permissionDetailsMap.get("reauthn_bypass_notenrolled")));
                                            } else {
                                                resourceIDVSReAuthByPass.put(permissionDetailsMap.get("ids-url-id"), false);
                                            }
                                        }

                                    }
                                }
                            }
                        }
                    }
                }
            }
            resourceIDVsNameAllInstances.put(helpdeskID, resourceIDVsName);
            resourceIDVSReAuthByPassAllInstances.put(helpdeskID, resourceIDVSReAuthByPass);
        }
    }

    /**
     * Passes a criteria on IDSFwEndpointAccessRule.DISPLAY_NAME with the given name to
     * MDHSettings, which deletes the matching helpdesk data.
     */
    public static void deleteAccessRuleAndAuthnFactorConfig(String portalAccessRuleName) throws DataAccessException  {
        Criteria crit = new Criteria(new Column("IDSFwEndpointAccessRule", "DISPLAY_NAME"), portalAccessRuleName, 0);
        MDHSettings.getInstance().deleteAllHelpdeskData(crit);
    }

    public static void deleteAllPortalAccessRules() throws DataAccessException {
        // Works like the single-rule delete, but compares DISPLAY_NAME with the text
        // OPERATION_TFA_ under a different comparison code.
        Criteria criteria = new Criteria(new Column("IDSFwEndpointAccessRule", "DISPLAY_NAME"), MFAConfigurationUtil.OPERATION_TFA+MFAConfigurationUtil.UNDERSCORE, 20);
        MDHSettings.getInstance().deleteAllHelpdeskData(criteria);
    }

    /**
     * True only when a rule with this display name exists and its first row's ACCESS_TYPE_FLAG is
     * 3, the same value isTFAForAdminConfigurationEnabled checks. Unlike that method, this reads
     * the database directly, without the cache.
     */
    public static boolean getAccessRuleStatus(String accessRuleName) throws DataAccessException {

        Criteria crit = new Criteria(new Column("IDSFwEndpointAccessRule", "DISPLAY_NAME"), accessRuleName, 0);
        DataObject dObj = MDHSettings.getInstance().getAllHelpdeskData("IDSFwEndpointAccessRule", crit);
        if (!dObj.isEmpty()) {
            Row row = dObj.getFirstRow("IDSFwEndpointAccessRule");
            Long accessFlag = (Long) row.getLong("ACCESS_TYPE_FLAG");
            if (accessFlag.equals(3L)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Walks every access rule across helpdesks. For each rule with no row in
     * IDSFwEndpointAccessRuleVsAuthnFactorConfig, it adds the default factor configuration. One
     * query runs per rule, so the cost grows with the number of rules.
     */
    public static void checkProperAccessRuleVsAuthnFactorConfig() throws DataAccessException {
        SelectQuery sql = new SelectQueryImpl(Table.getTable("IDSFwEndpointAccessRule"));
        sql.addSelectColumn(new Column("IDSFwEndpointAccessRule", "ACCESS_RULE_ID"));
        DataObject obj = MDHSettings.getInstance().getAllHelpdeskData(sql);
        if(!obj.isEmpty()) {
            Iterator<Row> endpointAccessRuleItr = obj.getRows("IDSFwEndpointAccessRule");
            while (endpointAccessRuleItr.hasNext()) {
                Row endpointAccessRuleRow = endpointAccessRuleItr.next();
                long accessRuleID = endpointAccessRuleRow.getLong("ACCESS_RULE_ID");
                SelectQuery factorConfigSQL = new SelectQueryImpl(Table.getTable("IDSFwEndpointAccessRuleVsAuthnFactorConfig"));
                factorConfigSQL.addSelectColumn(new Column("IDSFwEndpointAccessRuleVsAuthnFactorConfig", "UNIQUE_ID"));
                // The column is given by position rather than by name; the value compared is this
                // rule's id.
                Criteria criteria = new Criteria(new Column("IDSFwEndpointAccessRuleVsAuthnFactorConfig", 2), accessRuleID, 0);
                factorConfigSQL.setCriteria(criteria);
                DataObject accessRulevsAuthnFactorObject = MDHSettings.getInstance().getAllHelpdeskData(factorConfigSQL);
                if (accessRulevsAuthnFactorObject.isEmpty()) {
                    addAuthnFactorConfigForAccessRule(accessRuleID);
                }
            }
        }
    }

    /**
     * Links one access rule to the enabled second-factor modes. It first maps each factor NAME to
     * its FACTOR_CONFIG_ID through a join of factor and factor-config rows. It then adds a link
     * row for each enabled provider mode and writes all rows in one add call. Exceptions are
     * printed and swallowed, so a failure leaves the rule without rows and the caller is not told.
     */
    public static void addAuthnFactorConfigForAccessRule(long accessRuleID) {
        HashMap<String,Long> authnFactorVsID=new HashMap<String,Long>();
        try {
            Table table = Table.getTable("IDSAuthnFwFactor");
            SelectQueryImpl sql = new SelectQueryImpl(table);
            sql.addSelectColumn(Column.getColumn("IDSAuthnFwFactor", "NAME"));
            sql.addSelectColumn(Column.getColumn("IDSAuthnFwFactor", "FACTOR_ID"));
            sql.addSelectColumn(Column.getColumn("IDSAuthnFwFactorConfig", "AUTHN_FACTOR_ID"));
            sql.addSelectColumn(Column.getColumn("IDSAuthnFwFactorConfig", "FACTOR_CONFIG_ID"));
            Join join = new Join("IDSAuthnFwFactor","IDSAuthnFwFactorConfig",new String[]{"FACTOR_ID"},new String[]{"AUTHN_FACTOR_ID"},1);
            sql.addJoin(join);
            DataObject authnFactorDO = DataAccessUtil.getInstance().get(sql);
            if (!authnFactorDO.isEmpty()) {
                Iterator<Row> authnFactorItr = authnFactorDO.getRows("IDSAuthnFwFactor");
                while(authnFactorItr.hasNext()) {
                    Row authnFactorow = authnFactorItr.next();
                    // Picks the config row whose AUTHN_FACTOR_ID equals this factor's FACTOR_ID;
                    // factors without a config row are left out of the map.
                    Row authnConfigRow = authnFactorDO.getRow("IDSAuthnFwFactorConfig", new Criteria(new Column("IDSAuthnFwFactorConfig", "AUTHN_FACTOR_ID"), authnFactorow.get("FACTOR_ID"), 0));
                    if(authnConfigRow!=null) {
                        authnFactorVsID.put((String) authnFactorow.get("NAME"), (Long) authnConfigRow.get("FACTOR_CONFIG_ID"));
                    }
                }
            }


                WritableDataObject writableDataObject = new WritableDataObject();
                DataObject providerModesDO = DataAccessUtil.getInstance().get("ADSTFAProviderModes",(Criteria)null);
                if (!providerModesDO.isEmpty()) {
                    Iterator<?> providerModesDORows = providerModesDO.getRows("ADSTFAProviderModes");
                    while (providerModesDORows.hasNext()) {
                        Row row = (Row) providerModesDORows.next();
                        String modeName = (String) row.get("MODE_NAME");
                        // Translates the three known mode names, compared ignoring case, to factor
                        // names; for example, TFA_MAIL_AUTHENTICATOR becomes EmailAuthenticator.
                        String authnFactorName = "TFA_GOOGLE_AUTHENTICATOR".equalsIgnoreCase(modeName) ? "GoogleAuthenticator" :
                                "TFA_MAIL_AUTHENTICATOR".equalsIgnoreCase(modeName) ? "EmailAuthenticator" :
                                        "TFA_BACKUP_VERIFICATION_CODE_AUTHENTICATOR".equalsIgnoreCase(modeName) ? "BackupCodeAuthenticator" : null;
                        // Any other mode is skipped, so authnFactorName is never null past this
                        // point.
                        if (!"TFA_GOOGLE_AUTHENTICATOR".equalsIgnoreCase(modeName) && !"TFA_MAIL_AUTHENTICATOR".equalsIgnoreCase(modeName) &&
                                !"TFA_BACKUP_VERIFICATION_CODE_AUTHENTICATOR".equalsIgnoreCase(modeName)) {
                            continue;
                        }
                        Long modeId = (Long) row.get("MODE_ID");
                        Boolean isEnabled = (Boolean) row.get("ENABLED");
                        if (isEnabled) {
                            Row accessRuleVsAuthnFactorConfigRow = new Row("IDSFwEndpointAccessRuleVsAuthnFactorConfig");
                            accessRuleVsAuthnFactorConfigRow.set("IS_MANDATORY", false);
                            // The mode id serves as the verification order, so the order follows
                            // MODE_ID. If the factor has no config row, the map lookup below sets
                            // AUTHN_FACTOR_CONFIG_ID to null.
                            accessRuleVsAuthnFactorConfigRow.set("VERIFICATION_ORDER", modeId);
                            accessRuleVsAuthnFactorConfigRow.set("AUTHN_FACTOR_CONFIG_ID", authnFactorVsID.get(authnFactorName));
                            accessRuleVsAuthnFactorConfigRow.set("ENDPOINT_ACCESS_RULE_ID", accessRuleID);
                            writableDataObject.addRow(accessRuleVsAuthnFactorConfigRow);
                        }
                    }
                }
                // Runs even when no mode is enabled, in which case the data object holds no rows.
                DataAccessUtil.getInstance().add(writableDataObject);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }




}
