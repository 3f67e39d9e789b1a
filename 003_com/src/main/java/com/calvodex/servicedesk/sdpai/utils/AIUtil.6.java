package com.calvodex.servicedesk.sdpai.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.change.ChangeManagementUtil;
import com.adventnet.servicedesk.util.CacheUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.bean.TrainingJob;
import com.calvodex.sdpod.v3api.bean.ZiaPredictionModule;
import com.calvodex.servicedesk.release.utils.ReleaseAuthUtil;
import com.calvodex.servicedesk.sdpai.builder.TrainingParameter;
import com.calvodex.servicedesk.sdpai.dao.AIModuleDAO;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class AIUtil {
    private static Logger logger = Logger.getLogger(AIUtil.class.getName());

    public static boolean traincustomizedData(TrainingParameter trParams, Boolean fromWizard) throws Exception {
        String action = trParams.getActionName();
        String module = "request";
        ZiaPredictionModule aimodule = AIModuleDAO.getInstance().getModule(module, action);
        // The update reuses the module's existing training job id.
        Long jobId = AIUtil.getTrainingJobID(aimodule.getId());
        // The system user is the default. A run started from the wizard is attributed to the
        // current user.
        Long userId = HdServiceDeskUtil.getInstance().getSystemUser();
        if (fromWizard) {
            userId = HdServiceDeskUtil.getInstance().getUserId();
        }
        TrainingJob jobinfo = new TrainingJob();
        // Approval prediction always retrains, with no check on how many entries changed, and
        // always returns true.
        if (action.equalsIgnoreCase("approvalprediction")) {
            jobinfo.setId(jobId);
            trParams.setJob(jobinfo)
                    .setUserID(userId)
                    .setAimodule(aimodule)
                    .setOperation("update");
            ZiaOperationHandler.getInstance().trainData(trParams);
            logger.log(Level.INFO, "MLAP customization done");
            return true;
        }
        if (action.equalsIgnoreCase("reopenprediction")) {
            JSONObject label_1_data = trParams.getLabel1JSON();
            JSONObject label_2_data = trParams.getLabel2JSON();
            Long modifiedCount = getCustomizedEntriesCount(label_1_data,label_2_data);
            // Reopen prediction retrains only when at least one entry was added or deleted.
            // Otherwise, and for any other action, false is returned.
            if (modifiedCount > 0) {
                logger.log(Level.FINE, "inside traincustomizedData::fromwiz{0}::label 1::{1}::label 2::{2}", new Object[]{fromWizard, label_1_data, label_2_data});
                jobinfo.setId(jobId);
                // The job's row count is the number of changed entries.
                jobinfo.setRows(modifiedCount);
                trParams.setJob(jobinfo)
                        .setUserID(userId)
                        .setLabel1JSON(label_1_data)
                        .setLabel2JSON(label_2_data)
                        .setAimodule(aimodule)
                        .setOperation("update");
                String modelID = ZiaOperationHandler.getInstance().trainData(trParams);
                logger.log(Level.INFO, "Modelid after customization::{0}", modelID);
                return true;
            }
        }
        return false;
    }

    /**
     * Each label JSON must hold "added" and "deleted" arrays. A missing key throws. Example: label
     * 1 with 2 added and 1 deleted, and label 2 with 0 added and 1 deleted, gives 4.
     */
    public static Long getCustomizedEntriesCount(JSONObject label1Data,JSONObject label2Data) throws Exception {
        int label1Count = 0;
        JSONArray label_1_added = (JSONArray) label1Data.get("added");
        JSONArray label_1_deleted = (JSONArray) label1Data.get("deleted");
        label1Count = label_1_added.length() + label_1_deleted.length();

        int label2Count = 0;
        JSONArray label_2_added = (JSONArray) label2Data.get("added");
        JSONArray label_2_deleted = (JSONArray) label2Data.get("deleted");
        label2Count = label_2_added.length() + label_2_deleted.length();
        Long total = new Long(label1Count + label2Count);
        return total;
    }

    /**
     * Gives the count object for the notifications.
     *
     * @param module module
     * @param entityId entityId
     * @param action action
     * @param userId userId
     * @return JSONObject
     * @throws Exception exception
     */
    public static JSONObject getNotificationsCount(String module, Long entityId, String action, Long userId) throws Exception {
        JSONObject countObj = new JSONObject();
        if ("approvalprediction".equalsIgnoreCase(action)) {
            //Getting Notification Details
            JSONObject ziaJSON = AIUtil.getZia_Global_Approval_Notifications(userId);
            JSONArray zidArray = (JSONArray) ziaJSON.get("id_list");
            int entityCount;
            // global_count is always set for approval and reopen. entity_count is set only when
            // both module and entityId are given.
            countObj.put("global_count", zidArray.length());
            // Process for entity level notifications
            if (module != null && entityId != null) {
                entityCount = 0;
                // The parent cache is skipped when the user has no global approval notifications
                // at all.
                if (isModuleEnabled(module) && !zidArray.isEmpty()) {
                    if ("purchaserequest".equalsIgnoreCase(module)) {
                        module = "purchase_request";
                    } else if ("purchaseorder".equalsIgnoreCase(module)) {
                        module = "purchase_order";
                    }
                    // The purchase modules are renamed above to the underscore keys used by the
                    // parent cache.
                    HashMap<Long, Long> allUnverifiedZids = AIUtil.getApprovalParentCache().get(module.toLowerCase()).get(entityId);
                    if(allUnverifiedZids != null){
                        entityCount = allUnverifiedZids.size();
                    }
                }
                countObj.put("entity_count", entityCount);
            }
        } else if ("reopenprediction".equalsIgnoreCase(action)) {
            JSONObject ziaJSON = AIUtil.getZia_Global_Reopen_Notifications(userId);
            JSONArray ziaList = (JSONArray) ziaJSON.get("id_list");
            int entityCount;
            countObj.put("global_count", ziaList.length());
            // check for module and entity level notifications
            if (module != null && entityId != null) {
                entityCount = 0;
                // With no global ids, the entity count stays 0 and no filtering is done.
                if (ziaList.length() > 0) {
                    Long[] ziaid = new Long[ziaList.length()];
                    for (int i = 0; i < ziaList.length(); i++) {
                        // Ids are parsed from their string form, so both Integer and Long entries
                        // in id_list work.
                        ziaid[i] = Long.valueOf(ziaList.get(i).toString());
                    }
                    Criteria crit = new Criteria(Column.getColumn("ZIA_ReopenPrediction", "ID"), ziaid, 8);
                    crit = crit.and(new Criteria(Column.getColumn("ZIA_ReopenPrediction", "WORKORDERID"), entityId, 0));
                    // This filters the cached unverified reopen rows in memory instead of querying
                    // the database.
                    DataObject ziaObj = AIUtil.getUnverifiedReopenDO().getDataObject("ZIA_ReopenPrediction", crit);
                    if (!ziaObj.isEmpty()) {
                        entityCount = ziaObj.size("ZIA_ReopenPrediction");
                    }
                }
                countObj.put("entity_count", entityCount);
            }
        } else if ("parser".equalsIgnoreCase(action)) {
            try {
                Map<String, Integer> countMap = ZiaParserNotificationUtil.getInstance().getZiaParserNotificationsCountMap(module, entityId, userId);
                // Both keys must be present. A missing one fails on unboxing, and the catch below
                // reports 0.
                int notificationsCount = countMap.get("properties") + countMap.get("actions");
                countObj.put("entity_count", notificationsCount);
            } catch (Exception ex) {
                logger.log(Level.SEVERE, "Exception occurred while getting parser notifications count", ex);
                countObj.put("entity_count", 0);
            }
        }
        // For an unrecognised action the object is returned empty.
        logger.log(Level.INFO, "notification countobj::{0}", countObj);
        return countObj;
    }

    /**
     *
     * @param module module name
     * @param entityId entity id
     * @param action action name
     *
     * @throws java.lang.Exception Exception
     */
    public static JSONObject getNotificationsCount(String module, Long entityId, String action) throws Exception{
        // Counts are taken for the current user.
        Long userId = ServiceDeskUtil.getInstance().getUserId();
        return getNotificationsCount(module,entityId,action,userId);
    }

    public static String getTimeToDisplay(Long actionDate) throws Exception {
        SDResourceBundle bnd = new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId());
        Long currDate = System.currentTimeMillis();
        Long diff = currDate - actionDate;
        // Integer division truncates. For example, 90,000,000 ms is 1500 minutes, which is 25
        // hours and shown as 1 day ago, while 23h59m still shows a clock time.
        Long hrs = diff / (60 * 1000) / 60;
        String time = "";
        // A future actionDate gives a negative diff and falls through to the clock time.
        if (hrs >= 24) {
            Long days = hrs / 24;
            time = bnd.getString("common.d.ago", new Object[]{days});
        } else {
            // Shown as a 12-hour clock time with an AM/PM suffix
            Calendar cal = Calendar.getInstance();
            cal.setTimeInMillis(actionDate);
            String minitues = String.valueOf(cal.get(Calendar.MINUTE));
            // Pads single-digit minutes, so 7 becomes "07".
            if (cal.get(Calendar.MINUTE) < 10) {
                minitues = "0" + minitues;
            }
            // Calendar.HOUR runs 0 to 11, so midnight and noon are shown as 12, for example "12:05
            // AM".
            if (cal.get(Calendar.HOUR) == 0) {
                time = "12:" + minitues;
            } else {
                time = cal.get(Calendar.HOUR) + ":" + minitues;
            }
            if (cal.get(Calendar.AM_PM) == Calendar.AM) {
                time = time + " " + bnd.getString("common.am");
            } else {
                time = time + " " + bnd.getString("common.pm");
            }
        }
        return time;
    }

    public static DataObject getUnverifiedReopenDO() throws Exception {
        List tableNames = new ArrayList();
        tableNames.add("ZIA_ReopenPrediction");
        // Holds only ZIA_ReopenPrediction rows with no VERIFIEDBY value. It is built on the first
        // miss and cached with that table as its table list.
        DataObject reopenDO = (DataObject) CacheUtil.getFromCache("ZIA_UNVERIFIED_REOPEN_DO", tableNames, false);
        if (reopenDO == null) {
            Criteria ziaCri = new Criteria(Column.getColumn("ZIA_ReopenPrediction", "VERIFIEDBY"), null, 0);
            reopenDO = ResourcesUtil.getInstance().get("ZIA_ReopenPrediction", ziaCri);
            CacheUtil.addToCache("ZIA_UNVERIFIED_REOPEN_DO", reopenDO, tableNames);
        }
        return reopenDO;
    }

    /**
     * Cache of unverified approval predictions: module -> entity id -> (prediction id -> action date).
     */
    public static HashMap<String, HashMap<Long, HashMap<Long, Long>>> getApprovalParentCache() throws Exception {
        // Built lazily on the first miss from all predictions with no VERIFIEDBY value.
        HashMap<String, HashMap<Long, HashMap<Long, Long>>> parentCache = (HashMap<String, HashMap<Long, HashMap<Long, Long>>>) CacheUtil.getFromCache("ZIA_APPROVALPREDICTION_PARTIALDATA", MDHThreadLocal.getHelpdesk());
        if (parentCache == null) {
            logger.log(Level.INFO, "Constructing the Parent Cache for Zia Approval Prediction");
            SelectQuery query = ZIAModuleMapper.getInstance().getAllPredictionDetailsQuery("approvalprediction", new String[]{"ID", "ZID", "MODULEID", "ACTION_DATE"});
            Criteria verifiedByCriteria = new Criteria(Column.getColumn("ZIA_ApprovalPrediction", "VERIFIEDBY"), null, 0);
            query.setCriteria(verifiedByCriteria);
            DataObject unverifiedDo = ResourcesUtil.getInstance().get(query);
            parentCache = new HashMap<>();
            // Only enabled modules get a key. Later lookups by a disabled module's name return
            // null.
            for (String module : getModuleRoleMap().keySet()) {
                if (!isModuleEnabled(module)) {
                    continue;
                }
                long moduleId = ZIAModuleMapper.getInstance().getModuleIdForModule(module);
                String mapperTable = ZIAModuleMapper.getInstance().getModuleMapperTable(moduleId);
                Criteria moduleCriteria = new Criteria(Column.getColumn("ZIA_ApprovalPrediction", "MODULEID"), Long.valueOf(moduleId), 0);
                DataObject moduleDo = unverifiedDo.getDataObject("ZIA_ApprovalPrediction", moduleCriteria);
                HashMap<Long, HashMap<Long, Long>> entityMap = new HashMap<>();
                Iterator<Row> predictionIter = moduleDo.getRows("ZIA_ApprovalPrediction");
                while (predictionIter.hasNext()) {
                    Row predictionRow = predictionIter.next();
                    Criteria mapperCriteria = new Criteria(Column.getColumn(mapperTable, "ZID"), predictionRow.getLong("ZID"), 0);
                    // The mapper row comes from the same result set. Predictions with no mapper
                    // row are left out of the cache.
                    Row mapperRow = unverifiedDo.getRow(mapperTable, mapperCriteria);
                    if (mapperRow != null) {
                        long id = predictionRow.getLong("ID");
                        long actionDate = predictionRow.getLong("ACTION_DATE");
                        long entityID = mapperRow.getLong("ENTITY_ID");
                        if (entityMap.containsKey(entityID)) {
                            entityMap.get(entityID).put(id, actionDate);
                            continue;
                        }
                        HashMap<Long, Long> predictionMap = new HashMap<>();
                        predictionMap.put(id, actionDate);
                        entityMap.put(entityID, predictionMap);
                    }
                }
                // An enabled module with no unverified predictions still gets an empty map.
                parentCache.put(module, entityMap);
            }
            // The cache is stored per helpdesk and tied to HelpDeskAdditionalInfo.
            CacheUtil.addToCache("ZIA_APPROVALPREDICTION_PARTIALDATA", MDHThreadLocal.getHelpdesk(), parentCache, Collections.singletonList("HelpDeskAdditionalInfo"));
            logger.log(Level.INFO, "Parent Cache for Zia Approval Prediction constructed successfully");
        }
        return parentCache;
    }

    public static void addApprovalNotificationToParentCache(String module, long entityId, long zapId, long actionDate) throws Exception {
        // The module must already be a key in the parent cache in the same case. Unlike the delete
        // methods, it is not lowercased here.
        HashMap<Long, HashMap<Long, Long>> moduleMap = getApprovalParentCache().get(module);
        if (moduleMap.containsKey(entityId)) {
            moduleMap.get(entityId).put(zapId, actionDate);
        } else {
            HashMap<Long, Long> predictionMap = new HashMap<>();
            predictionMap.put(zapId, actionDate);
            moduleMap.put(entityId, predictionMap);
        }
    }

    public static void deleteApprovalNotificationFromParentCache(String module, long entityId, long id) throws Exception {
        // Only this prediction is removed. The entity keeps its entry, possibly with an empty map,
        // which gives an entity count of 0. The id is then removed from every technician's list.
        getApprovalParentCache().get(module.toLowerCase()).get(entityId).remove(Long.valueOf(id));
        deleteApprovalNotificationFromChildCache(id);
    }

    public static void deleteApprovalNotificationFromParentCache(String module, long entityId) throws Exception {
        // The whole entity entry is removed from the module map, so the entity must be present.
        // Each of its prediction ids is then dropped from every technician's list.
        Long[] ids = getApprovalParentCache().get(module.toLowerCase()).remove(Long.valueOf(entityId)).keySet().toArray(new Long[0]);
        for (Long id : ids) {
            deleteApprovalNotificationFromChildCache(id);
        }
    }

    public static void addApprovalNotificationToChildCache(String module, long entityId, long zapId) throws Exception {
        List tableNames = new ArrayList();
        tableNames.add("SDAuthorizedRole");
        tableNames.add("AaaImpliedRole");
        // The technician ids are copied before the loop. Each lookup below builds that
        // technician's list if it is not cached yet.
        ArrayList<Long> techs = new ArrayList<>(ServiceDeskUtil.getInstance().getAllTechnician().keySet());
        for (Long tech : techs) {
            long techId = tech;
            JSONObject approvalNotificationsJSON = getZia_Global_Approval_Notifications(techId);
            // Only technicians holding ZiaVerifier, and for whom isEntityInScope is true for this
            // entity, get the new id.
            if (ServiceDeskUtil.getInstance().isUserContainsRole("ZiaVerifier", Long.valueOf(techId)) && isEntityInScope(module, entityId, techId)) {
                // The new prediction goes to the front of the technician's list
                JSONArray idsInQueue = new JSONArray();
                idsInQueue.put(zapId);
                // The existing ids follow the new one, which keeps the list newest first, matching
                // the order used when the list is built.
                idsInQueue.putAll(approvalNotificationsJSON.getJSONArray("id_list"));
                approvalNotificationsJSON.put("id_list", idsInQueue);
                CacheUtil.updateToLRUCache("ZIA_APPROVAL_NOTIFICATIONS", techId, approvalNotificationsJSON, tableNames);
            }
        }
    }

    public static void deleteApprovalNotificationFromChildCache(long id) throws Exception {
        List tableNames = new ArrayList();
        tableNames.add("SDAuthorizedRole");
        tableNames.add("AaaImpliedRole");
        ArrayList<Long> techs = new ArrayList<>(ServiceDeskUtil.getInstance().getAllTechnician().keySet());
        for (Long tech : techs) {
            long techId = tech;
            JSONObject approvalNotificationsJSON = getZia_Global_Approval_Notifications(techId);
            JSONArray idList = approvalNotificationsJSON.getJSONArray("id_list");
            for (int i = 0; i < idList.length(); i++) {
                if (idList.getLong(i) == id) {
                    // Only the first match is removed before breaking, so each id is expected at
                    // most once per list.
                    idList.remove(i);
                    approvalNotificationsJSON.put("id_list", idList);
                    CacheUtil.updateToLRUCache("ZIA_APPROVAL_NOTIFICATIONS", techId, approvalNotificationsJSON, tableNames);
                    break;
                }
            }
        }
    }

    public static JSONObject getZia_Global_Approval_Notifications(Long userId) throws Exception {
        logger.log(Level.INFO, "inside getzia_global");
        JSONObject returnJSON = new JSONObject();
        // When approval prediction is disabled, an empty list is returned and no cache is read or
        // built, so callers see a global count of 0.
        if (!AIModuleDAO.getInstance().isZiaActionEnabled("request", "approvalprediction")) {
            return returnJSON.put("id_list", new JSONArray());
        }
        List tableNames = new ArrayList();
        tableNames.add("SDAuthorizedRole");
        tableNames.add("AaaImpliedRole");
        tableNames.add("HelpDeskAdditionalInfo");

        // The list is cached per user. It is tied to the role tables and HelpDeskAdditionalInfo.
        returnJSON = (JSONObject) CacheUtil.getFromLRUCache("ZIA_APPROVAL_NOTIFICATIONS",userId);
        if (returnJSON == null) {
            logger.log(Level.INFO, "Constructing the Child Cache for Zia Approval Prediction");
            try {
                returnJSON = new JSONObject();
                // We need to copy the cache we retrieved from getApprovalParentCache as we need to remove the elements
                // without modifying the parent cache
                HashMap<String, HashMap<Long, HashMap<Long, Long>>> parentCache = new HashMap<>();
                for (Map.Entry<String, HashMap<Long, HashMap<Long, Long>>> moduleEntry : getApprovalParentCache().entrySet()) {
                    parentCache.put(moduleEntry.getKey(), moduleEntry.getValue() == null ? null : new HashMap<>(moduleEntry.getValue()));
                }

                if (ServiceDeskUtil.getInstance().isUserContainsRole("ZiaVerifier", userId)) {

                    // Removing requests which the user is not permitted to view
                    String module = "request";
                    HashMap<Long, HashMap<Long, Long>> moduleMap = parentCache.get(module);

                    ArrayList<Long> entityList = new ArrayList<>();
                    if (ServiceDeskUtil.getInstance().isModuleEnabled("Requests") && ServiceDeskUtil.getInstance().isUserContainsRole("ViewRequests",userId)) {
                        SelectQuery query = new SelectQueryImpl(Table.getTable("WorkOrder"));
                        Column entityIdColumn = Column.getColumn("WorkOrder", "WORKORDERID");
                        query.addSelectColumn(entityIdColumn);

                        Criteria workorderIdCrit = new Criteria(entityIdColumn, moduleMap.keySet().toArray(), 8);
                        query.setCriteria(workorderIdCrit);
                        // Keeps only the request ids this user can see under request scoping.
                        query = WorkOrderUtil.getInstance().applyRequestScoping(query, userId);

                        DataObject moduleDO = ResourcesUtil.getInstance().get(query);
                        Iterator<Row> iter = moduleDO.getRows("WorkOrder");
                        while (iter.hasNext()) {
                            Row entityRow = iter.next();
                            entityList.add(entityRow.getLong("WORKORDERID"));
                        }
                        // The module maps are copies, so retainAll drops entities only from this
                        // user's view. The per-entity prediction maps are still shared with the
                        // parent cache and must only be read here.
                        moduleMap.keySet().retainAll(new HashSet(entityList));
                    } else {
                        parentCache.remove("request");
                    }

                    // Removing changes which the user is not permitted to view
                    module = "change";
                    moduleMap = parentCache.get(module);
                    entityList = new ArrayList<>();
                    if (ServiceDeskUtil.getInstance().isModuleEnabled("ChangeModule") && ServiceDeskUtil.getInstance().isUserContainsRole("ViewChanges",userId)) {
                        SelectQuery query = new SelectQueryImpl(Table.getTable("ChangeDetails"));
                        Column entityIdColumn = Column.getColumn("ChangeDetails", "CHANGEID");
                        query.addSelectColumn(entityIdColumn);

                        Criteria changeIdCrit = new Criteria(entityIdColumn, moduleMap.keySet().toArray(), 8);
                        // Limits changes to the user's site and group restrictions.
                        Criteria siteAndGroupCrit = ChangeManagementUtil.getInstance().getSiteAndGroupRestrictionCriteriaForChange("-2", null, true, userId);

                        query.setCriteria(changeIdCrit.and(siteAndGroupCrit));

                        DataObject moduleDO = ResourcesUtil.getInstance().get(query);
                        Iterator<Row> iter = moduleDO.getRows("ChangeDetails");
                        while (iter.hasNext()) {
                            Row entityRow = iter.next();
                            entityList.add(entityRow.getLong("CHANGEID"));
                        }
                        moduleMap.keySet().retainAll(new HashSet(entityList));
                    } else {
                        parentCache.remove("change");
                    }

                    // Removing releases which the user is not permitted to view
                    module = "release";
                    moduleMap = parentCache.get(module);
                    entityList = new ArrayList<>();
                    if (ServiceDeskUtil.getInstance().isModuleEnabled(ServiceDeskUtil.RELEASE_MODULE) && ServiceDeskUtil.getInstance().isUserContainsRole("ViewReleases",userId)) {
                        SelectQuery query = new SelectQueryImpl(Table.getTable("ReleaseDetails"));
                        Column entityIdColumn = Column.getColumn("ReleaseDetails", "RELEASEID");
                        query.addSelectColumn(entityIdColumn);

                        Criteria releaseIdCrit = new Criteria(entityIdColumn, moduleMap.keySet().toArray(), 8);
                        // This sets the release scoping criteria on the query itself. It must run
                        // before query.getCriteria() is read below, or the scoping would be lost
                        // when the id criteria replace it.
                        ReleaseAuthUtil.getInstance().applyScopingRulesForSelectQuery(query,userId);

                        // Combines the release id filter with the scoping criteria placed on the
                        // query above.
                        query.setCriteria(releaseIdCrit.and(query.getCriteria()));

                        DataObject moduleDO = ResourcesUtil.getInstance().get(query);
                        Iterator<Row> iter = moduleDO.getRows("ReleaseDetails");
                        while (iter.hasNext()) {
                            Row entityRow = iter.next();
                            entityList.add(entityRow.getLong("RELEASEID"));
                        }
                        moduleMap.keySet().retainAll(new HashSet(entityList));
                    } else {
                        parentCache.remove("release");
                    }

                    // Purchase orders and purchase requests are filtered by role only, not per
                    // entity.
                    if (ServiceDeskUtil.getInstance().isModuleEnabled("Purchase")) {
                        // Removing purchase orders which the user is not permitted to view
                        if (!ServiceDeskUtil.getInstance().isUserContainsRole("ViewPurchaseOrder",userId)) {
                            parentCache.remove("purchase_order");
                        }

                        // Removing purchase request which the user is not permitted to view
                        if (!ServiceDeskUtil.getInstance().isUserContainsRole("ViewPR",userId)) {
                            parentCache.remove("purchase_request");
                        }
                    } else{
                        parentCache.remove("purchase_order");
                        parentCache.remove("purchase_request");
                    }
                } else {
                    // If user is not a verifier clearing the cache, so that user can not access them.
                    parentCache.clear();
                }

                // Prediction ids ordered by action date, newest first
                JSONArray permittedIDs = new JSONArray();
                // Reverse order on the action date puts the newest prediction first in id_list.
                TreeMap<Long,Long> timeIdMap = new TreeMap<>(Collections.reverseOrder());
                for (String module : parentCache.keySet()) {
                    HashMap<Long, HashMap<Long, Long>> entityMap = parentCache.get(module);
                    for (Long entityId : entityMap.keySet()) {
                        HashMap<Long, Long> entityPredictions = entityMap.get(entityId);
                        for (Map.Entry<Long, Long> entry : entityPredictions.entrySet()) {
                            timeIdMap.put(entry.getValue(),entry.getKey());
                        }
                    }
                }

                for (Map.Entry<Long, Long> entry : timeIdMap.entrySet()) {
                    permittedIDs.put(entry.getValue());
                }
                returnJSON.put("id_list",permittedIDs);

                CacheUtil.addToLRUCache("ZIA_APPROVAL_NOTIFICATIONS",userId,returnJSON,tableNames);
                logger.log(Level.INFO, "Child Cache for Zia Approval Prediction constructed successfully");
            } catch(Exception e){
                logger.log(Level.SEVERE, "Exception in getZia_Global_Approval_Notifications", e);
                // The error is rethrown after logging. Nothing is cached on failure, so the next
                // call rebuilds the list.
                throw e;
            }
        }
        logger.log(Level.FINE, "return obj::{0}", returnJSON);
        return returnJSON;
    }
}
