package com.calvodex.servicedesk.sdpai.utils;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.util.CacheUtil;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.ZIAApprovalPrediction;
import com.calvodex.sdpod.v3api.bean.ZIAReopenPrediction;
import com.calvodex.sdpod.v3api.bean.ZiaPredictionModule;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.servicedesk.platformai.PlatformAIUtil;
import com.calvodex.servicedesk.sdpai.builder.TrainingParameter;
import com.calvodex.servicedesk.sdpai.dao.AIModuleDAO;
import com.calvodex.servicedesk.sdpai.dao.ZIAModelDAO;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.json.JSONObject;

/**
 * Static helpers for AI prediction modules. They cover accuracy records, scheduled training,
 * stored predictions, AI properties, and the per-work-order suggestion state kept in
 * AI_WODiscardDetails.
 */
public class AIUtil {
    /**
     * Writes a cumulative accuracy record stamped with the current time. Failures are logged and
     * never reach the caller.
     */
    public static void updateAccuracyInfo(int accuracy, Long moduleId) throws Exception {
        try {
            DataObject accuracyDO = ResourcesUtil.getInstance().constructDataObject();
            Row accuracyRow = new Row("ZIA_CumulativeAccuracy");
            accuracyRow.set("MODULEID", moduleId);
            accuracyRow.set("ACCURACY_ON", System.currentTimeMillis());
            accuracyRow.set("ACCURACY", accuracy);
            accuracyDO.addRow(accuracyRow);
            logger.log(Level.FINE, "accuracyrow::{0}", accuracyRow);
            ResourcesUtil.getInstance().add(accuracyDO);
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while updating the accuracy details", e);
        }
    }

    /**
     * Writes a per-model accuracy record. Unlike the overload above, failures propagate to the
     * caller.
     */
    public static void updateAccuracyInfo(int accuracy, Long moduleId, String modelId) throws Exception {
        DataObject accuracyDO = ResourcesUtil.getInstance().constructDataObject();
        Row accuracyRow = new Row("AI_AccuracyDetails");
        accuracyRow.set("MODULEID", moduleId);
        accuracyRow.set("ACCURACY_ON", System.currentTimeMillis());
        accuracyRow.set("ACCURACY", accuracy);
        accuracyRow.set("MODELID", modelId);
        accuracyDO.addRow(accuracyRow);
        ResourcesUtil.getInstance().add(accuracyDO);
    }

    public static void handleDailyUpdate(Long scheduleID) throws Exception {
        logger.log(Level.INFO, "Inside handledaily update");
        DataObject scheduleDO = DataAccessUtil.getInstance().get("Schedule", new Criteria(Column.getColumn("Schedule", "SCHEDULE_ID"), scheduleID, 0));
        String scheduleName = (String) scheduleDO.getFirstValue("Schedule", "SCHEDULE_NAME");
        HashMap<Long, HashMap<String, HashMap<String, ZiaPredictionModule>>> portalwisePrediction = AIUtil.getZiaModulePredictions();
        if (portalwisePrediction != null) {
            try {
                for (Long portalid : portalwisePrediction.keySet()) {
                    HashMap<String, HashMap<String, ZiaPredictionModule>> predictionmap = portalwisePrediction.get(portalid);
                    for (String prediction : predictionmap.keySet()) {
                        HashMap<String, ZiaPredictionModule> modulewisepredictionbean = predictionmap.get(prediction);
                        // Only the "request" module entry of each prediction is considered. Every
                        // prediction map must hold that key, or the next line throws on null.
                        ZiaPredictionModule predictionbean = modulewisepredictionbean.get("request");
                        if (predictionbean.getActionEnabled()) {
                            Long moduleId = predictionbean.getId();
                            String action = predictionbean.getAction();
                            Long portalID = predictionbean.getPortalId();
                            if (!MDHSettings.getInstance().isRetiredOrLicenseExpiredHelpdesk(portalID)) {
                                // The portal is loaded into the thread-local before any DAO or
                                // training call, because those calls run against the loaded
                                // helpdesk. It is cleared only once, in the finally block after
                                // all portals, which also runs when an exception stops the loop.
                                MDHThreadLocal.loadHelpdeskDetails(portalID);
                                // The schedule name picks the work. "AIUpdateSchedule" processes
                                // verified approval and reopen data, and "AIDailyUpdateSchedule"
                                // retrains category, template and parser models. Any other name
                                // does nothing for every portal.
                                if (scheduleName.equals("AIUpdateSchedule")) {
                                    if (action.equalsIgnoreCase("approvalprediction")) {
                                        logger.log(Level.INFO, "ProcessApprovalVerifiedData called for portal::{0}", portalID);
                                        AIUtil.processApprovalVerifiedData(portalID);
                                    } else if (action.equalsIgnoreCase("reopenprediction")) {
                                        logger.log(Level.INFO, "ProcessReopenVerifiedData called for portal::{0}", portalID);
                                        AIUtil.processReopenVerifiedData(portalID);
                                    }
                                } else if (scheduleName.equals("AIDailyUpdateSchedule")) {
                                    if (action.equalsIgnoreCase("categoryprediction") || action.equalsIgnoreCase("templateprediction")) {
                                        logger.log(Level.INFO, "Create/Update training of {0} via Daily Update Schedule for portal::{1}", new Object[]{action, portalID});
                                        AIUtil.processCategoryTemplateData(moduleId);
                                    } else if ("parser".equalsIgnoreCase(action)) {
                                        TrainingParameter trParams = new TrainingParameter();
                                        trParams.setAimodule(AIModuleDAO.getInstance().getModule(moduleId)).setActionName(action).setUserID(HdServiceDeskUtil.getInstance().getSystemUser());
                                        String operation = "create";
                                        // Parser training creates a new model on the first run and
                                        // updates it once the parser data file exists.
                                        if (ZiaParser.getInstance().parserDataJsonFileExists()) {
                                            operation = "update";
                                        }
                                        trParams.setOperation(operation);
                                        JSONObject result = AIUtil.getTrainingDataset(trParams, false);
                                        if (result.getString("status").equals("success")) {
                                            ZiaOperationHandler.getInstance().trainData(trParams);
                                            // The tech-space status is set to training only when a
                                            // model is first created. Updates leave it unchanged.
                                            if (trParams.getOperation().equals("create")) {
                                                AIUtil.updateStatusInTechSpace("training", action);
                                            }
                                        } else {
                                            logger.log(Level.INFO, "Training is not done for {0} because of insufficient dataset. Operation::{1}", new Object[]{action, trParams.getOperation()});
                                        }
                                    }
                                }
                            } else {
                                logger.log(Level.INFO, "Training is not updated for the retired/license expired portal::{0}", new Object[]{portalID});
                            }
                        }
                    }
                }
            } finally {
                MDHThreadLocal.removeHelpdesk();
            }
        }
    }

    public static void processCategoryTemplateData(Long moduleId) throws Exception {
        ZiaPredictionModule aiModule = AIModuleDAO.getInstance().getModule(moduleId);
        String action = aiModule.getAction();
        // With no default model a new one is created. Otherwise the default model is updated.
        String defaultModel = ZIAModelDAO.getInstance().getDefaultModelID(aiModule.getId());
        TrainingParameter trParams = new TrainingParameter();
        trParams.setAimodule(aiModule).setActionName(action).setUserID(HdServiceDeskUtil.getInstance().getSystemUser());
        if (defaultModel == null) {
            trParams.setOperation("create");
        } else {
            trParams.setOperation("update").setModelID(defaultModel);
        }
        // The algorithm depends on the operation, so it is chosen only after the operation is set.
        trParams.setAlgorithm(AIUtil.getAlgorithm(trParams.getOperation(), action));
        JSONObject result = AIUtil.getTrainingDataset(trParams, true);
        if (result.getString("status").equals("success")) {
            ZiaOperationHandler.getInstance().trainData(trParams);
            if (trParams.getOperation().equals("create")) {
                AIUtil.updateStatusInTechSpace("training", action);
            }
        } else {
            logger.log(Level.INFO, "Training is not done for {0} because of insufficient dataset. Operation::{1}", new Object[]{action, trParams.getOperation()});
        }
    }

    /**
     * Stores an approval prediction through the API and returns its new id. When the add fails,
     * the exception is only logged and null is returned.
     */
    public static Long setApprovalPrediction(Properties appProperties) throws Exception {
        logger.log(Level.INFO, "inside setapprovalprediction");
        ZIAApprovalPrediction appPrediction = (ZIAApprovalPrediction) EntityBeanObject.getNewBeanObject(Entity.getByName("zia_approval_prediction"));
        Long approvalId = (Long) appProperties.get("approvalId");
        String module = (String) appProperties.get("module");
        String prediction = (String) appProperties.get("prediction");
        Long zapID = null;
        appPrediction.setMailContent((String) appProperties.get("content"));
        appPrediction.setPrediction(prediction);
        appPrediction.setActionDate(System.currentTimeMillis());
        appPrediction.setApprovalId(approvalId);
        appPrediction.setModuleId(ZIAModuleMapper.getInstance().getModuleIdForModule(module));
        // For modules other than request, a "Need Clarification" prediction is marked as verified
        // by the system user as soon as it is stored. The match is case-sensitive, and prediction
        // and module must be non-null.
        if (prediction.equals("Need Clarification") && !module.equalsIgnoreCase("request")) {
            appPrediction.setVerifiedBy(HdServiceDeskUtil.getInstance().getSystemUser());
            appPrediction.setVerifiedOn(System.currentTimeMillis());
        }
        logger.log(Level.INFO, "appprediction in saving::{0}", appPrediction);

        try {
            logger.log(Level.FINE, "appprediction::{0}", appPrediction);
            // The Zid comes from the prediction index entry for this module and entity, and is set
            // before the add call.
            appPrediction.setZid(ZIAModuleMapper.getInstance().addPredictionIndex("approvalprediction", module, (Long) appProperties.get("entityId")));
            APIRequest newRequest = SDPAPIUtil.invokeAPICall("zia_approval_prediction", null, EntityOperation.ADD, appPrediction, null, Boolean.FALSE, null);
            appPrediction = (ZIAApprovalPrediction) newRequest.er.getData();
            zapID = appPrediction.getLong("id");
            logger.log(Level.FINE, "resultjson::{0}", appPrediction);
        } catch (Exception e) {
            logger.log(Level.SEVERE, e.getMessage(), e);
        }
        return zapID;
    }

    public static void setPlatformAIPrediction(String prediction, Long predictionId) throws Exception {
        JSONObject useCaseDetails = PlatformAIUtil.getAIUseCaseDetails();
        Row platformAIPredictionRow;
        // Any prediction name other than "approvalprediction" is stored as a reopen prediction,
        // with its vendor id read from "reopen_prediction".
        if (prediction.equalsIgnoreCase("approvalprediction")) {
            platformAIPredictionRow = new Row("ZIA_Approval_PlatformAI_Prediction");
            platformAIPredictionRow.set("PREDICTIONID", predictionId);
            platformAIPredictionRow.set("VENDOR_ID", useCaseDetails.getJSONObject("approval_prediction").getLong("platform_ai_vendor_id"));
        } else {
            platformAIPredictionRow = new Row("ZIA_Reopen_PlatformAI_Prediction");
            platformAIPredictionRow.set("PREDICTIONID", predictionId);
            platformAIPredictionRow.set("VENDOR_ID", useCaseDetails.getJSONObject("reopen_prediction").getLong("platform_ai_vendor_id"));
        }
        DataObject PlatformAIPredictionDO = ResourcesUtil.getInstance().constructDataObject();
        PlatformAIPredictionDO.addRow(platformAIPredictionRow);
        DataAccessUtil.getInstance().add(PlatformAIPredictionDO);
    }

    /**
     * Stores a reopen prediction and returns its id, or null when the add fails and the failure is
     * only logged.
     */
    public static Long setReopenPrediction(Properties props) throws Exception {
        Long zrpID = null;
        ZIAReopenPrediction reopenPrediction = (ZIAReopenPrediction) EntityBeanObject.getNewBeanObject(Entity.getByName("zia_reopen_prediction"));
        reopenPrediction.setRequest((Long) props.get("workorderId"));
        reopenPrediction.setMailContent((String) props.get("content"));
        reopenPrediction.setPrediction((String) props.get("prediction"));
        reopenPrediction.setPerformedBy((Long) props.get("sender"));
        reopenPrediction.setActionDate(System.currentTimeMillis());
        try {
            APIRequest newRequest = SDPAPIUtil.invokeAPICall("zia_reopen_prediction", null, EntityOperation.ADD, reopenPrediction, null, Boolean.FALSE, null);
            reopenPrediction = (ZIAReopenPrediction) newRequest.er.getData();
            zrpID = reopenPrediction.getLong("id");
            logger.log(Level.FINE, "resultjson::{0}", reopenPrediction);
        } catch (Exception e) {
            logger.log(Level.SEVERE, e.getMessage(), e);
        }
        return zrpID;
    }

    public static DataObject getAIPropertiesDO() throws Exception {
        List tableNames = new ArrayList();
        tableNames.add("AI_Properties");
        // The cache entry is registered against the AI_Properties table. A null criteria loads
        // every row.
        DataObject propDO = (DataObject) CacheUtil.getFromCache("AI_PROPERTIES");
        if (propDO == null) {
            propDO = DataAccessUtil.getInstance().get("AI_Properties", (Criteria) null);
            CacheUtil.addToCache("AI_PROPERTIES", propDO, tableNames);
        }
        return propDO;
    }

    public static JSONObject getAIProperties() throws Exception {
        JSONObject aiJSON = new JSONObject();
        DataObject propDO = getAIPropertiesDO();
        Iterator itr = propDO.getRows("AI_Properties");
        while (itr.hasNext()) {
            Row aiRow = (Row) itr.next();
            // When two rows share a PROPNAME, the later one replaces the earlier in the JSON.
            aiJSON.put((String) aiRow.get("PROPNAME"), (String) aiRow.get("PROPVALUE"));
        }
        return aiJSON;
    }

    public static String getAIProperty(String key) throws Exception {
        JSONObject aiJSON = getAIProperties();
        // Returns null for a key that has no row.
        if (aiJSON.has(key)) {
            return (String) aiJSON.get(key);
        }
        return null;
    }

    public static void setAIProperty(String key, String value) throws Exception {
        UpdateQueryImpl updateQuery = new UpdateQueryImpl("AI_Properties");
        // Only existing rows are changed. A key with no row gets no new row.
        Criteria updateCriteria = new Criteria(Column.getColumn("AI_Properties", "PROPNAME"), key, 0);
        updateQuery.setCriteria(updateCriteria);
        updateQuery.setUpdateColumn("PROPVALUE", value);
        ResourcesUtil.getInstance().update(updateQuery);
    }

    public static String getAssociatedUserRole(Long woId) throws Exception {
        Long requesterId = null;
        Long ownerId = null;
        SelectQuery query = new SelectQueryImpl(Table.getTable("WorkOrder"));
        Join join1 = new Join("WorkOrder", "WorkOrderStates", new String[]{"WORKORDERID"}, new String[]{"WORKORDERID"}, 1);
        query.addJoin(join1);
        query.addSelectColumn(Column.getColumn("WorkOrder", "WORKORDERID"));
        query.addSelectColumn(Column.getColumn("WorkOrder", "REQUESTERID"));
        query.addSelectColumn(Column.getColumn("WorkOrderStates", "WORKORDERID"));
        query.addSelectColumn(Column.getColumn("WorkOrderStates", "OWNERID"));
        Criteria criteria = new Criteria(Column.getColumn("WorkOrder", "WORKORDERID"), woId, 0);
        query.setCriteria(criteria);
        DataObject dobj = ResourcesUtil.getInstance().get(query);
        if (dobj.containsTable("WorkOrder")) {
            Row woRow = dobj.getRow("WorkOrder");
            requesterId = (Long) woRow.get("REQUESTERID");
        }
        if (dobj.containsTable("WorkOrderStates")) {
            Row wosRow = dobj.getRow("WorkOrderStates");
            ownerId = (Long) wosRow.get("OWNERID");
        }
        Long login_userID = HdServiceDeskUtil.getInstance().getUserId();
        // The requester check comes first, so a user who is both requester and owner is reported
        // as "requester". The method returns null when no user is logged in or the user holds
        // neither role.
        if (login_userID != null && requesterId != null && login_userID.compareTo(requesterId) == 0) {
            return "requester";
        }
        if (login_userID != null && ownerId != null && login_userID.compareTo(ownerId) == 0) {
            return "owner";
        }
        return null;
    }

    public static void discardAISuggestion(Long woId, String action, String tempId) throws Exception {
        String userRole = getAssociatedUserRole(woId);
        logger.log(Level.INFO, "userrole::{0}", userRole);

        // Any action other than "categoryprediction" is treated as template.
        if (action.equalsIgnoreCase("categoryprediction")) {
            action = "category";
        } else {
            action = "template";
        }
        // Requesters set ISUSER_DISCARDED and owners set ISTECH_DISCARDED on the single row for
        // this work order and action. The row is created when none exists yet.
        if (userRole != null && userRole.equals("requester")) {
            Criteria discCri = new Criteria(Column.getColumn("AI_WODiscardDetails", "WORKORDERID"), woId, 0);
            discCri = discCri.and(new Criteria(Column.getColumn("AI_WODiscardDetails", "ACTION"), action, 0));
            DataObject discardDO = ResourcesUtil.getInstance().get("AI_WODiscardDetails", discCri);
            if (discardDO.isEmpty()) {
                discardDO = ResourcesUtil.getInstance().constructDataObject();
                Row row = new Row("AI_WODiscardDetails");
                row.set("WORKORDERID", woId);
                row.set("ACTION", action);
                row.set("ISUSER_DISCARDED", true);
                discardDO.addRow(row);
                ResourcesUtil.getInstance().add(discardDO);
            } else {
                Row row = discardDO.getRow("AI_WODiscardDetails");
                row.set("ISUSER_DISCARDED", true);
                discardDO.updateRow(row);
                ResourcesUtil.getInstance().update(discardDO);
            }
        } else if (userRole != null && userRole.equals("owner")) {
            Criteria discCri = new Criteria(Column.getColumn("AI_WODiscardDetails", "WORKORDERID"), woId, 0);
            discCri = discCri.and(new Criteria(Column.getColumn("AI_WODiscardDetails", "ACTION"), action, 0));
            DataObject discardDO = ResourcesUtil.getInstance().get("AI_WODiscardDetails", discCri);
            if (discardDO.isEmpty()) {
                discardDO = ResourcesUtil.getInstance().constructDataObject();
                Row row = new Row("AI_WODiscardDetails");
                row.set("WORKORDERID", woId);
                row.set("ACTION", action);
                row.set("ISTECH_DISCARDED", true);
                discardDO.addRow(row);
                ResourcesUtil.getInstance().add(discardDO);
            } else {
                Row row = discardDO.getRow("AI_WODiscardDetails");
                row.set("ISTECH_DISCARDED", true);
                discardDO.updateRow(row);
                ResourcesUtil.getInstance().update(discardDO);
            }
            // Only an owner's discard is written to the history.
            AIUtil.createZiaHistory(woId, HdServiceDeskUtil.getInstance().getUserId(), "ZIA_SUGGESTION_REJECTED", tempId);
        } else if (action.equals("template")) {
            AIUtil.updateDiscardCache(woId, HdServiceDeskUtil.getInstance().getUserId());
        }
        // The remind-later entry is removed whatever the user's role.
        AIUtil.removeRemindLaterCache(woId, HdServiceDeskUtil.getInstance().getUserId());
    }

    public static void applyAISuggestion(Long woId, String action) throws Exception {
        // This mapping is the reverse of the one in discardAISuggestion: any action other than
        // "templateprediction" is treated as category.
        if (action.equalsIgnoreCase("templateprediction")) {
            action = "template";
        } else {
            action = "category";
        }

        Criteria criteria = new Criteria(Column.getColumn("AI_WODiscardDetails", "WORKORDERID"), woId, 0);
        criteria = criteria.and(new Criteria(Column.getColumn("AI_WODiscardDetails", "ACTION"), action, 0));
        DataObject discardDO = ResourcesUtil.getInstance().get("AI_WODiscardDetails", criteria);
        // The empty DataObject returned by the lookup is reused to add the new row.
        if (discardDO.isEmpty()) {
            Row row = new Row("AI_WODiscardDetails");
            row.set("WORKORDERID", woId);
            row.set("ACTION", action);
            row.set("IS_APPLIED", true);
            discardDO.addRow(row);
            ResourcesUtil.getInstance().add(discardDO);
        } else {
            Row row = discardDO.getRow("AI_WODiscardDetails", criteria);
            row.set("IS_APPLIED", true);
            discardDO.updateRow(row);
            ResourcesUtil.getInstance().update(discardDO);
        }
        AIUtil.createZiaHistory(woId, HdServiceDeskUtil.getInstance().getUserId(), "ZIA_SUGGESTION_APPLIED");
        AIUtil.removeRemindLaterCache(woId, HdServiceDeskUtil.getInstance().getUserId());
    }

    /**
     * The action is used exactly as passed, with no mapping, so it has to equal the stored ACTION
     * value for the existing row to be found.
     */
    public static void recommendAISuggestion(Long woId, Long templateId, String action, Long historyID) throws Exception {
        logger.log(Level.INFO, "inside recommend woid::{0}::tempid::{1}", new Object[]{woId, templateId});
        Criteria criteria = new Criteria(Column.getColumn("AI_WODiscardDetails", "WORKORDERID"), woId, 0);
        criteria = criteria.and(new Criteria(Column.getColumn("AI_WODiscardDetails", "ACTION"), action, 0));
        DataObject discardDO = ResourcesUtil.getInstance().get("AI_WODiscardDetails", criteria);
        if (discardDO.isEmpty()) {
            Row row = new Row("AI_WODiscardDetails");
            row.set("WORKORDERID", woId);
            row.set("ACTION", action);
            row.set("IS_RECOMMENDED", true);
            discardDO.addRow(row);
            ResourcesUtil.getInstance().add(discardDO);
        } else {
            Row row = discardDO.getRow("AI_WODiscardDetails", criteria);
            row.set("IS_RECOMMENDED", true);
            discardDO.updateRow(row);
            ResourcesUtil.getInstance().update(discardDO);
        }
        // The history diff row marks the given history entry as a Zia recommendation.
        DataObject historyDO = DataAccessUtil.getInstance().constructDataObject();
        Row woHistoryDiffRow = new Row("WorkOrderHistoryDiff");
        woHistoryDiffRow.set("COLUMNNAME", "ZIA_RECOMMENDED");
        woHistoryDiffRow.set("HISTORYID", historyID);
        historyDO.addRow(woHistoryDiffRow);
        ResourcesUtil.getInstance().add(historyDO);
    }

    private static Logger logger = Logger.getLogger(AIUtil.class.getName());
}
