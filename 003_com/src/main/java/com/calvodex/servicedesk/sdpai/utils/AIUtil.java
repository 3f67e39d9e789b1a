/*
 * Static helpers behind the request-module AI predictions. They read and cache the AI_Properties
 * settings, run the scheduled accuracy and retraining passes portal by portal, record what users
 * did with suggestions, and build per-technician notification lists for unverified approval and
 * reopen predictions. The scheduled entry points handleDailyAccuracy and handleDailyUpdate take
 * the portal-to-prediction map from getZiaModulePredictions and load each active portal into
 * MDHThreadLocal before calling the other helpers, which then read and write that portal's tables;
 * a finally block clears the portal afterwards. Unverified approval predictions sit in a
 * per-helpdesk parent cache (module, then entity, then prediction id to action date), and each
 * user's LRU id list is derived from a copy of it; the add and delete helpers keep the two in
 * step. Discard and remind-later choices are workorder-to-user-list maps written to both the local
 * cache and the external cache.
 */
package com.calvodex.servicedesk.sdpai.utils;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.mdh.MDHUtil;
import com.calvodex.sdpod.v3api.bean.ZIAModel;
import com.calvodex.sdpod.v3api.bean.ZiaPredictionModule;
import com.calvodex.servicedesk.notification.util.NotificationOperationHandler;
import com.calvodex.servicedesk.sdpai.dao.AIModuleDAO;
import com.calvodex.servicedesk.sdpai.dao.ZIAModelDAO;
import com.calvodex.servicedesk.v3api.utils.SDModuleUtil;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.json.JSONObject;
import com.adventnet.servicedesk.util.CacheUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.ZIAApprovalPrediction;
import com.calvodex.sdpod.v3api.bean.ZIAReopenPrediction;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.servicedesk.platformai.PlatformAIUtil;
import com.calvodex.servicedesk.sdpai.builder.TrainingParameter;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;
import java.util.Properties;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.servicedesk.common.DateTime;
import com.adventnet.servicedesk.common.FieldDetail;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import com.calvodex.mdh.MDHUsers;
import com.calvodex.servicedesk.setup.util.StatusUtil;
import com.calvodex.servicedesk.utils.RequestTemplateCacheUtil;
import com.calvodex.servicedesk.utils.RequestTemplateQueryUtil;
import com.calvodex.servicedesk.utils.ServiceTemplateUtil;
import java.util.Arrays;
import org.json.JSONArray;
import com.calvodex.externalcache.ExternalCacheRepositoryImpl;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import com.adventnet.persistence.WritableDataObject;
import com.calvodex.sdpod.v3api.bean.TrainingDetail;
import com.calvodex.servicedesk.sdpai.builder.TrainingHistoryParameter;
import java.sql.Timestamp;
import com.adventnet.servicedesk.change.ChangeManagementUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.calvodex.sdpod.v3api.bean.TrainingJob;
import com.calvodex.servicedesk.release.utils.ReleaseAuthUtil;
import java.util.Collections;
import java.util.HashSet;
import java.util.TreeMap;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Range;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.calvodex.sdpod.v3api.ListInfo;
import java.util.Objects;
import java.util.stream.Collectors;
import com.adventnet.servicedesk.common.StringUtil;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import java.io.FileInputStream;
import java.net.URLEncoder;
import java.util.Set;
import com.calvodex.servicedesk.notification.realtimenotification.websocket.Message;
import com.calvodex.servicedesk.notification.realtimenotification.websocket.NotificationServlet;
import com.calvodex.servicedesk.notification.realtimenotification.websocket.NotificationUtil;
import com.calvodex.servicedesk.utils.SDPThreadLocal;
import com.adventnet.persistence.ActionInfo;
import com.adventnet.servicedesk.purchase.util.POUtil;
import com.adventnet.servicedesk.utils.WOTemplateUtil;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.bean.SDPAIEntity;
import com.calvodex.sdpod.v3api.bean.WorkOrder;
import com.calvodex.sdpod.v3api.bean.ZIAWOSuggestion;
import com.calvodex.servicedesk.change.ChangeAdminUtil;
import com.calvodex.servicedesk.release.utils.ReleaseAdminUtil;
import java.util.Hashtable;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.iam.security.SecurityUtil;
import com.adventnet.persistence.DataAccess;
import com.calvodex.servicedesk.utils.RebrandUtil;
import com.zoho.mickey.ds.Transformers;
import javax.servlet.http.HttpServletRequest;

public class AIUtil {

    private static Logger logger = Logger.getLogger(AIUtil.class.getName());

    // Returns true if the BaseModelLoader (and with it the AI configurations) could be instantiated
    public static boolean isAIConfigurationsInitialized() {
        // Only the side effect of getInstance matters here; the returned instance is thrown away.
        // Throwable is caught rather than Exception, so errors raised while the loader class
        // initialises, such as linkage errors or failures in static setup, also end in false and a
        // SEVERE log instead of reaching the caller.
        boolean isInitialized = false;
        try {
            BaseModelLoader.getInstance();
            logger.log(Level.INFO,
                    "Successfully instantiated the BaseModelLoader which intialized the AI configurations required for predictions.");
            isInitialized = true;
        } catch (Throwable t) {
            logger.log(Level.SEVERE,
                    "Failed to initialze the dependency configurations. Please refer below error trace for further analysis: ",
                    t);
        }
        return isInitialized;
    }

    // Returns true if the ApprovalPrediction could be instantiated
    public static boolean isMLAPInitialized() {
        // Same pattern as isAIConfigurationsInitialized, applied to ApprovalPrediction. Any
        // Throwable thrown by getInstance is logged with the MLAP prefix and turned into false, so
        // callers can use the result as a plain readiness flag.
        boolean isInitialized = false;
        try {
            ApprovalPrediction.getInstance();
            logger.log(Level.INFO, "MLAP:: Successfully instantiated the ApprovalPrediction.");
            isInitialized = true;
        } catch (Throwable t) {
            logger.log(Level.SEVERE,
                    "MLAP:: Failed to initialze the dependency configurations for Approval Prediction. Please refer below error trace for further analysis: ",
                    t);
        }
        return isInitialized;
    }

    /**
     * Disables the enabled ZIA predictions other than the parser in every portal
     * and notifies the SDAdmins of those portals.
     */
    public static void disableAllPredictionsAndNotifyUsers(){
        // The caller's helpdesk is saved because the loop points MDHThreadLocal at each portal in
        // turn. The finally block restores it even if the loop throws, so the calling code keeps
        // running against its own portal.
        Long currentHelpDeskId = MDHThreadLocal.getHelpdesk();
        try {
            Map<Long,String> helpdeskMap = MDHSettings.getInstance().getHelpdeskDetails();
            for(long helpdeskID : helpdeskMap.keySet()){
                MDHThreadLocal.setHelpdeskId(helpdeskID);
                // Only ID and ENABLED are selected, because the matched rows are edited in this
                // DataObject and written back through it. The filter on INTERNALNAME uses "parser"
                // together with the enabled flag.
                SelectQueryImpl selectQuery = new SelectQueryImpl(Table.getTable("Zia_Module_Prediction_Mapping"));
                selectQuery.addSelectColumn(Column.getColumn("Zia_Module_Prediction_Mapping","ID"));
                selectQuery.addSelectColumn(Column.getColumn("Zia_Module_Prediction_Mapping","ENABLED"));
                Criteria parsercriteria = new Criteria(Column.getColumn("ZIA_PREDICTIONS","INTERNALNAME"),"parser",1);
                Criteria enabledcriteria = new Criteria(Column.getColumn("Zia_Module_Prediction_Mapping","ENABLED"),true,0);
                selectQuery.setCriteria(parsercriteria.and(enabledcriteria));
                DataObject dataObject = ResourcesUtil.getInstance().get(selectQuery);
                if(!dataObject.isEmpty()) {
                    // Disable Zia Prediction
                    Iterator iterator = dataObject.getRows("Zia_Module_Prediction_Mapping");
                    // moduleID ends up as the ID of the last row the iterator returns. That single
                    // ID is the one stored on the notification row below, even when several
                    // mappings were disabled.
                    Long moduleID = null;
                    while (iterator.hasNext()) {
                        Row aiModuleRow = (Row) iterator.next();
                        moduleID = aiModuleRow.getLong("ID");
                        aiModuleRow.set("ENABLED",false);
                        dataObject.updateRow(aiModuleRow);
                    }
                    // Disabling and notifying sit in separate try blocks. A failed update is
                    // logged and the admins of that portal are still notified, and neither failure
                    // stops the loop from moving on to the next portal.
                    try {
                        ResourcesUtil.getInstance().update(dataObject);
                        logger.log(Level.INFO, "All Zia Predictions are disabled for the portal - {0}", helpdeskID);
                    } catch (Exception e) {
                        logger.log(Level.SEVERE, "Exception while disabling all Zia Predictions for the portal - {0}", helpdeskID);
                        logger.log(Level.SEVERE, e.getMessage(), e);
                    }

                    // Notify SDAdmins
                    try {
                        // One DynamicNotifications row is shared by all admins of the portal. Each
                        // UserNotifications row copies its DYNAMICNOTIFICATIONID from the first
                        // DynamicNotifications row in this DataObject, so that row has to be added
                        // before the loop.
                        Map<Long, Long> sdAdminsList = MDHUtil.getInstance().getSDAdminList();
                        DataObject dObject = DataAccessUtil.getInstance().constructDataObject();
                        Row rowObj = new Row("DynamicNotifications");
                        rowObj.set("MODULE", "Zia");
                        rowObj.set("MODULEID", moduleID);
                        rowObj.set("NOTIFY_TYPE", "zia-prediction-dependency");
                        rowObj.set("NOTIFY_TIME", System.currentTimeMillis());
                        rowObj.set("OWNERID", HdServiceDeskUtil.getInstance().getSystemUser());
                        dObject.addRow(rowObj);
                        for (Long userId : sdAdminsList.keySet()) {
                            rowObj = new Row("UserNotifications");
                            rowObj.set("DYNAMICNOTIFICATIONID", dObject.getFirstRow("DynamicNotifications").get("DYNAMICNOTIFICATIONID"));
                            rowObj.set("USERID", userId);
                            dObject.addRow(rowObj);
                        }
                        // The user notification cache is refreshed only when the returned
                        // DataObject contains the DynamicNotifications table, that is, when the
                        // add actually produced a notification to push.
                        DataObject addedDO = DataAccessUtil.getInstance().add(dObject);
                        if (addedDO.containsTable("DynamicNotifications")) {
                            NotificationOperationHandler.getInstance().updateUserNotificationsCache(addedDO);
                        }
                        logger.log(Level.INFO, "Successfully notified the SDAdmins of the following portal - {0}", helpdeskID);
                    } catch (Exception e) {
                        logger.log(Level.SEVERE, "Exception while notifying SDAdmins", e);
                    }
                }
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE,"Exception while disabling all Zia Predictions and notifying SDAdmins",e);
        } finally {
            MDHThreadLocal.setHelpdeskId(currentHelpDeskId);
        }
    }

    //MLAP:: disable the enabled approval prediction of the request module in every portal and notify the SDAdmins
    public static void disableApprovalPredictionsAndNotifyUsers(){
        // Same flow as disableAllPredictionsAndNotifyUsers, limited to the approval prediction of
        // the request module. The caller's helpdesk is saved here and restored in the finally
        // block.
        Long currentHelpDeskId = MDHThreadLocal.getHelpdesk();
        try {
            Map<Long,String> helpdeskMap = MDHSettings.getInstance().getHelpdeskDetails();
            for(long helpdeskID : helpdeskMap.keySet()){
                MDHThreadLocal.setHelpdeskId(helpdeskID);
                SelectQueryImpl selectQuery = new SelectQueryImpl(Table.getTable("Zia_Module_Prediction_Mapping"));
                selectQuery.addSelectColumn(Column.getColumn("Zia_Module_Prediction_Mapping","ID"));
                selectQuery.addSelectColumn(Column.getColumn("Zia_Module_Prediction_Mapping","PREDICTIONID"));
                // The join to ZIA_PREDICTIONS is what lets the criteria filter on the prediction's
                // INTERNALNAME. The request module id comes from SDModuleUtil.
                selectQuery.addJoin(new Join("Zia_Module_Prediction_Mapping","ZIA_PREDICTIONS",new String[]{"PREDICTIONID"},new String[]{"ID"},2));
                Criteria predictioncriteria = new Criteria(Column.getColumn("ZIA_PREDICTIONS","INTERNALNAME"),"approvalprediction",0);
                Criteria enabledcriteria = new Criteria(Column.getColumn("Zia_Module_Prediction_Mapping","ENABLED"),true,0);
                Criteria requestModuleCriteria = new Criteria(Column.getColumn("Zia_Module_Prediction_Mapping","MODULEID"),SDModuleUtil.getEntityID("request"),0);
                selectQuery.setCriteria(predictioncriteria.and(enabledcriteria.and(requestModuleCriteria)));
                DataObject dataObject = ResourcesUtil.getInstance().get(selectQuery);
                if(!dataObject.isEmpty()) {
                    // Disable Zia Approval Prediction
                    Row aiModuleRow = dataObject.getRow("Zia_Module_Prediction_Mapping");
                    Long moduleID = aiModuleRow.getLong("ID");
                    Long predictionID = aiModuleRow.getLong("PREDICTIONID");
                    try {
                        // The update is keyed on PREDICTIONID alone, not on the module. Every
                        // mapping row of the approval prediction is switched off, not just the
                        // request one.
                        UpdateQuery predictiondisableQuery = new UpdateQueryImpl("Zia_Module_Prediction_Mapping");
                        predictiondisableQuery.setUpdateColumn("ENABLED", false);
                        Criteria predictionCriteria = new Criteria(new Column("Zia_Module_Prediction_Mapping", "PREDICTIONID"),predictionID, 0);
                        predictiondisableQuery.setCriteria(predictionCriteria);
                        ResourcesUtil.getInstance().update(predictiondisableQuery);
                        logger.log(Level.INFO, "Approval Prediction is disabled for the portal - {0}", helpdeskID);
                    } catch (Exception e) {
                        logger.log(Level.SEVERE, "Exception while disabling all Approval Prediction for the portal - {0}", helpdeskID);
                        logger.log(Level.SEVERE, e.getMessage(), e);
                    }

                    // Notify SDAdmins
                    try {
                        // The notify step mirrors the one in disableAllPredictionsAndNotifyUsers,
                        // but with NOTIFY_TYPE "zia-approvalprediction-dependency". The add goes
                        // through ResourcesUtil rather than DataAccessUtil.
                        Map<Long, Long> sdAdminsList = MDHUtil.getInstance().getSDAdminList();
                        DataObject dObject = DataAccessUtil.getInstance().constructDataObject();
                        Row rowObj = new Row("DynamicNotifications");
                        rowObj.set("MODULE", "Zia");
                        rowObj.set("MODULEID", moduleID);
                        rowObj.set("NOTIFY_TYPE", "zia-approvalprediction-dependency");
                        rowObj.set("NOTIFY_TIME", System.currentTimeMillis());
                        rowObj.set("OWNERID", HdServiceDeskUtil.getInstance().getSystemUser());
                        dObject.addRow(rowObj);
                        for (Long userId : sdAdminsList.keySet()) {
                            rowObj = new Row("UserNotifications");
                            rowObj.set("DYNAMICNOTIFICATIONID", dObject.getFirstRow("DynamicNotifications").get("DYNAMICNOTIFICATIONID"));
                            rowObj.set("USERID", userId);
                            dObject.addRow(rowObj);
                        }
                        DataObject addedDO = ResourcesUtil.getInstance().add(dObject);
                        if (addedDO.containsTable("DynamicNotifications")) {
                            NotificationOperationHandler.getInstance().updateUserNotificationsCache(addedDO);
                        }
                        logger.log(Level.INFO, "Successfully notified the SDAdmins of the following portal - {0}", helpdeskID);
                    } catch (Exception e) {
                        logger.log(Level.SEVERE, "Exception while notifying SDAdmins", e);
                    }
                }
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE,"Exception while disabling all Approval Prediction and notifying SDAdmins",e);
        } finally {
            MDHThreadLocal.setHelpdeskId(currentHelpDeskId);
        }
    }

    /*
     * Calculates the Zia Prediction Accuracy Rate of the enabled request module predictions of every active portal.
     * Approval, reopen and parser predictions use the technician verified data, the others use the active model's suggestions.
     */
    public static void handleDailyAccuracy() throws Exception{
        // Accuracy is computed only for the "request" entry of each enabled prediction. A failure
        // in one portal propagates out of the loop, and the finally block still clears the
        // thread's helpdesk.
        logger.log(Level.INFO, "inside handledailyaccuracy::");
        // modulewiseprediction Map holds this structure map{Portalid{action,{modulename,ziapredictionModulebean}}}
        HashMap<Long, HashMap<String,HashMap<String,ZiaPredictionModule>>> portalwisePrediction = AIUtil.getZiaModulePredictions();
        if(portalwisePrediction != null) {
            try {
                // The bean's own portal id, not the outer map key, decides which portal is checked
                // and loaded.
                for (Long portalid : portalwisePrediction.keySet()) {
                    HashMap<String, HashMap<String, ZiaPredictionModule>> predictionmap = portalwisePrediction.get(portalid);
                    for(String prediction: predictionmap.keySet()){
                        HashMap<String, ZiaPredictionModule> modulewisepredictionbean = predictionmap.get(prediction);
                        ZiaPredictionModule predictionbean = modulewisepredictionbean.get("request");
                        if(predictionbean.getActionEnabled()) {
                            Long moduleId = predictionbean.getId();
                            String action = predictionbean.getAction();
                            Long currentPortal = predictionbean.getPortalId();
                            // Retired or license-expired portals are skipped, so no accuracy rows
                            // are written for them.
                            if(!(MDHSettings.getInstance().isRetiredOrLicenseExpiredHelpdesk(currentPortal))) {
                                // loadHelpdeskDetails must run before any DAO or query call,
                                // because those calls read the current portal from MDHThreadLocal.
                                MDHThreadLocal.loadHelpdeskDetails(currentPortal);
                                // getTrainingJobID creates a default AI_TrainingJob row when the
                                // module has none. So this call can write to the database even
                                // though its result is only used in the log line.
                                Long jobId = AIUtil.getTrainingJobID(moduleId);
                                // Approval, reopen and parser accuracy comes from
                                // technician-verified rows and goes to ZIA_CumulativeAccuracy.
                                // Category and template accuracy compares suggestions with the
                                // request's current values and goes to AI_AccuracyDetails, tagged
                                // with the active model. It is skipped when no active model
                                // exists.
                                if (action.equalsIgnoreCase("approvalprediction") || action.equalsIgnoreCase("reopenprediction") || action.equalsIgnoreCase("parser")) {
                                    updateAccuracy(moduleId);
                                } else {
                                    ZIAModel ziaModel = ZIAModelDAO.getInstance().getActiveModel(moduleId);
                                    if (ziaModel != null) {
                                        updateAccuracy(moduleId, ziaModel.getModelId());
                                    }
                                }
                                logger.log(Level.INFO, "accuracy calculation for {0} completed successfully", jobId);
                            }else{
                                logger.log(Level.INFO, "Accuracy is not calculated for the retired/license expired portal::{0}",
                                        new Object[]{currentPortal});
                            }
                        }
                    }
                }
            } finally {
                MDHThreadLocal.removeHelpdesk();
            }
        }
    }
        // Accuracy from the technician verified records of the approval, reopen or parser prediction
        public static void updateAccuracy(Long moduleId) throws Exception
        {
            // The module bean supplies both the portal and the action. The verified rows cover the
            // window from getAccuracyDateCriteria, and fetching them for approval or reopen also
            // deletes older predictions as a side effect.
            ZiaPredictionModule aiModule = AIModuleDAO.getInstance().getModule(moduleId);
            DataObject verifiedDO = getTechVerifiedDataForAccuracy(aiModule.getPortalId(), aiModule.getAction());
            // The approval table is the default, and reopen and parser switch to their own tables.
            // All three keep the technician's verdict in ISVALID, so only the table name really
            // changes.
            String tableName = "ZIA_ApprovalPrediction";
            String columnName = "ISVALID";
            if (aiModule.getAction().equalsIgnoreCase("reopenprediction")){
                tableName = "ZIA_ReopenPrediction";
                columnName = "ISVALID";
            }
            else if("parser".equalsIgnoreCase(aiModule.getAction())){
                tableName = "ZIA_PARSERPREDICTION_PROPERTIES";
                columnName = "ISVALID";
            }
            // totalRecords counts every verified row in the window. validRecords counts those
            // whose ISVALID is true, found by filtering the DataObject already in memory rather
            // than running another query.
            int totalRecords = verifiedDO.size(tableName);
            Criteria criteria = new Criteria(Column.getColumn(tableName, columnName), Boolean.valueOf(true), 0);
            DataObject dobj = verifiedDO.getDataObject(tableName, criteria);
            int validRecords = 0;
            if (dobj.size(tableName) > 0) {
                validRecords = dobj.size(tableName);
            }
            logger.log(Level.INFO, "totalrecords::{0}::validrecords::{1}", new Object[]{Integer.valueOf(totalRecords), Integer.valueOf(validRecords)});
            // With no verified rows nothing is written, so the last stored accuracy stays the
            // newest. Integer division truncates: 7 valid out of 9 gives 700 / 9 = 77.
            if (totalRecords > 0) {
                int newAccuracy = 0;
                if (validRecords > 0) {
                    newAccuracy = validRecords * 100 / totalRecords;
                }
                updateAccuracyInfo(newAccuracy, moduleId);
            }
        }

    // Accuracy from the requests whose category or template matches the AI suggestion
    public static void updateAccuracy(Long moduleId, String modelId) throws Exception {
        // Measures how often the category or template the request ended up with equals the one
        // suggested. The result is written against modelId in AI_AccuracyDetails.
        ZiaPredictionModule aiModule = AIModuleDAO.getInstance().getModule(moduleId);
        String action = aiModule.getAction();
        // For category, the result holds WorkOrder, WorkOrderStates and AI_WOSuggestion rows. For
        // template, it holds WorkOrder and AI_WOSuggestion. totalRecords is the number of
        // suggestion rows.
        DataObject dob = getAISuggestedData(action);
        int totalRecords = dob.size("AI_WOSuggestion");
        int validRecords = 0;
        if(totalRecords > 0) {
            // A request counts as valid when a suggestion row exists with the same WORKORDERID and
            // the same CATEGORYID the request now has in WorkOrderStates. The match is checked in
            // memory for each request row.
            if ("categoryprediction".equalsIgnoreCase(action)) {
                Iterator iterator = dob.getRows("WorkOrderStates");
                while (iterator.hasNext()) {
                    Row row = (Row) iterator.next();
                    Long workorderId = row.getLong("WORKORDERID");
                    Long categoryId = row.getLong("CATEGORYID");
                    Criteria criteria = new Criteria(Column.getColumn("AI_WOSuggestion", "WORKORDERID"), workorderId, 0);
                    criteria = criteria.and(new Criteria(Column.getColumn("AI_WOSuggestion", "CATEGORYID"), categoryId, 0));
                    if (dob.getRow("AI_WOSuggestion", criteria) != null) {
                        ++validRecords;
                    }
                }
            } else if ("templateprediction".equalsIgnoreCase(action)) {
                Iterator iterator = dob.getRows("WorkOrder");
                while (iterator.hasNext()) {
                    Row row = (Row) iterator.next();
                    Long workorderId = row.getLong("WORKORDERID");
                    Long templateId = row.getLong("TEMPLATEID");
                    Criteria criteria = new Criteria(Column.getColumn("AI_WOSuggestion", "WORKORDERID"), workorderId, 0);
                    criteria = criteria.and(new Criteria(Column.getColumn("AI_WOSuggestion", "TEMPLATEID"), templateId, 0));
                    if (dob.getRow("AI_WOSuggestion", criteria) != null) {
                        ++validRecords;
                    }
                }
            }
            // Example: 40 suggestions with 30 matches gives 30 * 100 / 40 = 75. The
            // low_accuracy_rate property is the threshold; below it, a notification of type
            // "zia-category-accuracy" or "zia-template-accuracy" is raised.
            int accuracy = validRecords * 100 / totalRecords;
            int lowestAccuracyRate = Integer.parseInt(AIUtil.getAIProperty("low_accuracy_rate"));
            logger.log(Level.INFO, "totalrecords : {0} :: validrecords : {1}", new Object[]{Integer.valueOf(totalRecords), Integer.valueOf(validRecords)});
            if (accuracy < lowestAccuracyRate) {
                // Parser modules never raise the low-accuracy notification from this method.
                boolean accuracyNotificationNeeded = !"parser".equalsIgnoreCase(action);
                if (accuracyNotificationNeeded) {
                    updateStatusInTechSpace("accuracy", action);
                }
            }
            // The accuracy row is written whether or not the value fell below the threshold.
            updateAccuracyInfo(accuracy, moduleId, modelId);
        }
    }
    // Requests created since the preferred schedule time of the previous day that have an AI suggestion
    private static DataObject getAISuggestedData(String action) throws Exception {
        // Builds one query over WorkOrder joined to AI_WOSuggestion. Each action then adds its own
        // columns and criteria, and the shared CREATEDTIME cutoff applies to both.
        SelectQuery query = null;
        List<Column> columns = new ArrayList<Column>();
        columns.add(Column.getColumn("WorkOrder", "WORKORDERID"));
        columns.add(Column.getColumn("AI_WOSuggestion", "SUGGESTIONID"));
        columns.add(Column.getColumn("AI_WOSuggestion", "WORKORDERID"));
        query = new SelectQueryImpl(Table.getTable("WorkOrder"));
        Join join = new Join("WorkOrder", "AI_WOSuggestion", new String[]{"WORKORDERID"}, new String[]{"WORKORDERID"}, 2);
        query.addJoin(join);
        // The cutoff is built as text, the shifted date plus the preferred schedule hours and
        // minutes, and parsed back with the second formatter. Because hours and minutes are joined
        // as plain ints, 02:05 becomes "<date> 2:5", which SimpleDateFormat still reads as 02:05.
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        SimpleDateFormat formatter1 = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US);
        Calendar cal2 = Calendar.getInstance(Locale.US);
        int nofDays = -1;
        cal2.add(7, nofDays);
        // getPreferredAIScheduleTime stores hours and minutes as strings, and getInt converts them
        // back to numbers.
        JSONObject schDate = AIUtil.getPreferredAIScheduleTime();
        int y = schDate.getInt("hours");
        int m = schDate.getInt("minutes");
        Long date2_inLong = formatter1.parse(formatter.format(cal2.getTime()) + " " + y + ":" + m).getTime();
        Criteria criteria = new Criteria(Column.getColumn("WorkOrder", "CREATEDTIME"), date2_inLong, 5);
        // Category mode adds WorkOrderStates and constrains both CATEGORYID columns. Template mode
        // constrains the two TEMPLATEID columns, which live on WorkOrder and AI_WOSuggestion, so
        // it needs no extra join.
        if ("categoryprediction".equalsIgnoreCase(action)) {
            columns.add(Column.getColumn("WorkOrderStates", "WORKORDERID"));
            columns.add(Column.getColumn("WorkOrderStates", "CATEGORYID"));
            columns.add(Column.getColumn("AI_WOSuggestion", "CATEGORYID"));
            join = new Join("WorkOrder", "WorkOrderStates", new String[]{"WORKORDERID"}, new String[]{"WORKORDERID"}, 1);
            query.addJoin(join);
            criteria = criteria.and(new Criteria(Column.getColumn("WorkOrderStates", "CATEGORYID"), null, 1));
            criteria = criteria.and(new Criteria(Column.getColumn("AI_WOSuggestion", "CATEGORYID"), null, 1));
        } else if ("templateprediction".equalsIgnoreCase(action)) {
            columns.add(Column.getColumn("AI_WOSuggestion", "TEMPLATEID"));
            columns.add(Column.getColumn("WorkOrder", "TEMPLATEID"));
            criteria = criteria.and(new Criteria(Column.getColumn("WorkOrder", "TEMPLATEID"), null, 1));
            criteria = criteria.and(new Criteria(Column.getColumn("AI_WOSuggestion", "TEMPLATEID"), null, 1));
        }
        query.addSelectColumns(columns);
        query.setCriteria(criteria);
        return ResourcesUtil.getInstance().get(query);
    }

    /**
     * Splits the "preferred_schedule_time" property on ':' into hours and minutes, both kept as
     * strings; "23:30" gives {"hours":"23","minutes":"30"}. Any failure, such as a missing
     * property or a value with no ':', returns null instead of throwing.
     */
    public static JSONObject getPreferredAIScheduleTime() {
        try {
            String schTime = AIUtil.getAIProperty("preferred_schedule_time");
            String[] timeArr = schTime.split(":");
            JSONObject timeObject = new JSONObject();
            timeObject.put("hours", timeArr[0]);
            timeObject.put("minutes", timeArr[1]);
            logger.log(Level.INFO, "AI preferred time object::{0}", timeObject);
            return timeObject;
        }
        catch (Exception e) {
            return null;
        }
    }

    /**
     * Returns [from, to] in epoch milliseconds. "to" is 23:59:59 of yesterday and "from" is
     * 00:00:00 of the day cumulative_accuracy_duration days back. Run on the 10th with a duration
     * of 7, the window is the 3rd 00:00:00 to the 9th 23:59:59. Any failure returns null.
     */
    public static Long[] getAccuracyDateCriteria() {
        try {
            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd",Locale.US);
            SimpleDateFormat formatter1 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
            Calendar cal2 = Calendar.getInstance(Locale.US);
            Calendar cal1 = Calendar.getInstance(Locale.US);
            int nofDays = -1;
            // Adding to DAY_OF_WEEK moves the date by whole days across week and month boundaries,
            // just as adding to DAY_OF_MONTH would.
            cal1.add(Calendar.DAY_OF_WEEK,nofDays);
            Long date2_inLong = formatter1.parse(formatter.format(cal1.getTime())+" 23:59:59").getTime();

            // The duration property is parsed as an int and negated, so a value of 7 moves cal2
            // seven days back.
            nofDays = -(Integer.valueOf(getAIProperty("cumulative_accuracy_duration")));
            cal2.add(Calendar.DAY_OF_WEEK,nofDays);
            Long date1_inLong = formatter1.parse(formatter.format(cal2.getTime())+" 00:00:00").getTime();
            logger.log(Level.INFO,"date1::{0}::date2::{1}",new Object[]{date1_inLong,date2_inLong});
            return new Long[] {date1_inLong,date2_inLong};
        }
        catch (Exception e) {
            return null;
        }
    }


    /**
     * Appends a new ZIA_CumulativeAccuracy row stamped with the current time; it never updates an
     * existing one. getZIAActionList reads the newest row by ACCURACY_ON. Failures are logged and
     * swallowed, so the daily pass goes on to the next module.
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
     * Same as the two-argument form, but it writes to AI_AccuracyDetails with the MODELID it was
     * measured against, and it lets exceptions reach the caller.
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

    /**
     * The schedule's name decides what runs. "AIUpdateSchedule" retrains approval and reopen from
     * verified data, and "AIDailyUpdateSchedule" retrains category, template and parser. Any other
     * name walks the portals and does nothing.
     */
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
                        // As in handleDailyAccuracy, only the request-module bean of each
                        // prediction is considered, and a portal's failure stops the remaining
                        // portals.
                        ZiaPredictionModule predictionbean = modulewisepredictionbean.get("request");
                        if (predictionbean.getActionEnabled()) {
                            Long moduleId = predictionbean.getId();
                            String action = predictionbean.getAction();
                            Long portalID = predictionbean.getPortalId();
                            if (!MDHSettings.getInstance().isRetiredOrLicenseExpiredHelpdesk(portalID)) {
                                // The portal is loaded before the schedule name is checked, so
                                // every helper below reads and writes that portal's data and
                                // files.
                                MDHThreadLocal.loadHelpdeskDetails(portalID);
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
                                        // Parser training uses "update" once the parser data JSON
                                        // file exists and "create" before that. The user is always
                                        // the system user, since no one is logged in during a
                                        // schedule.
                                        TrainingParameter trParams = new TrainingParameter();
                                        trParams.setAimodule(AIModuleDAO.getInstance().getModule(moduleId)).setActionName(action).setUserID(HdServiceDeskUtil.getInstance().getSystemUser());
                                        String operation = "create";
                                        if (ZiaParser.getInstance().parserDataJsonFileExists()) {
                                            operation = "update";
                                        }
                                        trParams.setOperation(operation);
                                        // Passing false means only the record count is checked
                                        // against min_limit_create_for_parser; no corpus file is
                                        // written here. The "training" techspace notification is
                                        // raised only for a first-time create.
                                        JSONObject result = AIUtil.getTrainingDataset(trParams, false);
                                        if (result.getString("status").equals("success")) {
                                            ZiaOperationHandler.getInstance().trainData(trParams);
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
        // The module's default model id decides the operation. With no default model the module is
        // trained from scratch ("create"); otherwise that model is updated.
        ZiaPredictionModule aiModule = AIModuleDAO.getInstance().getModule(moduleId);
        String action = aiModule.getAction();
        String defaultModel = ZIAModelDAO.getInstance().getDefaultModelID(aiModule.getId());
        TrainingParameter trParams = new TrainingParameter();
        trParams.setAimodule(aiModule).setActionName(action).setUserID(HdServiceDeskUtil.getInstance().getSystemUser());
        if (defaultModel == null) {
            trParams.setOperation("create");
        } else {
            trParams.setOperation("update").setModelID(defaultModel);
        }
        // getAlgorithm depends on the operation, so it has to run after setOperation. Create picks
        // WVCS or FASTTEXT; update reads the algorithm from the AI properties.
        trParams.setAlgorithm(AIUtil.getAlgorithm(trParams.getOperation(), action));
        // true asks getTrainingDataset to fetch the records and write the corpus file. It sets the
        // corpus path and record range on trParams before trainData reads them.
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
     * Reads approvalId, module, prediction, content and entityId from the Properties and adds a
     * zia_approval_prediction entity through the API layer. Returns the new id, or null when
     * adding the index or the entity fails; that exception is logged, not rethrown.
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
        // The module id comes from the module name through ZIAModuleMapper, and module is also
        // used below to pick the index entry.
        appPrediction.setModuleId(ZIAModuleMapper.getInstance().getModuleIdForModule(module));
        // A "Need Clarification" prediction outside the request module is marked verified by the
        // system user when it is created, so it never waits for a technician's verification.
        if (prediction.equals("Need Clarification") && !module.equalsIgnoreCase("request")) {
            appPrediction.setVerifiedBy(HdServiceDeskUtil.getInstance().getSystemUser());
            appPrediction.setVerifiedOn(System.currentTimeMillis());
        }
        logger.log(Level.INFO, "appprediction in saving::{0}", appPrediction);

        try {
            logger.log(Level.FINE, "appprediction::{0}", appPrediction);
            // The prediction index row is added first so its ZID can be set on the bean before the
            // entity add. The added bean returned by the API replaces the local one, and its "id"
            // is the value returned.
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

    /**
     * Records that a prediction came from the platform AI vendor. Any prediction name other than
     * "approvalprediction" is stored as a reopen row. The vendor id is read from the use-case
     * details under "approval_prediction" or "reopen_prediction".
     */
    public static void setPlatformAIPrediction(String prediction, Long predictionId) throws Exception {
        JSONObject useCaseDetails = PlatformAIUtil.getAIUseCaseDetails();
        Row platformAIPredictionRow;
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
     * Builds a zia_reopen_prediction from the workorder, mail content, prediction and sender in
     * the Properties, stamped with the current time. Returns the new id, or null when the API add
     * fails and the exception is logged.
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

    /**
     * The whole AI_Properties table, cached under "AI_PROPERTIES" and registered against that
     * table. The database is read only when the cache has no entry.
     */
    public static DataObject getAIPropertiesDO() throws Exception {
        List tableNames = new ArrayList();
        tableNames.add("AI_Properties");
        DataObject propDO = (DataObject) CacheUtil.getFromCache("AI_PROPERTIES");
        if (propDO == null) {
            propDO = DataAccessUtil.getInstance().get("AI_Properties", (Criteria) null);
            CacheUtil.addToCache("AI_PROPERTIES", propDO, tableNames);
        }
        return propDO;
    }

    /**
     * Flattens the cached rows into PROPNAME to PROPVALUE. The JSON is rebuilt on every call, and
     * a duplicate name keeps the value of the last row iterated.
     */
    public static JSONObject getAIProperties() throws Exception {
        JSONObject aiJSON = new JSONObject();
        DataObject propDO = getAIPropertiesDO();
        Iterator itr = propDO.getRows("AI_Properties");
        while (itr.hasNext()) {
            Row aiRow = (Row) itr.next();
            aiJSON.put((String) aiRow.get("PROPNAME"), (String) aiRow.get("PROPVALUE"));
        }
        return aiJSON;
    }

    /**
     * Returns null when the property is absent. Callers that parse the value get false from
     * Boolean.parseBoolean for a missing property.
     */
    public static String getAIProperty(String key) throws Exception {
        JSONObject aiJSON = getAIProperties();
        if (aiJSON.has(key)) {
            return (String) aiJSON.get(key);
        }
        return null;
    }

    /**
     * Updates only rows that already carry this PROPNAME; a missing property is not created.
     * setDataBalancedStatus, by contrast, inserts the row when it is missing.
     */
    public static void setAIProperty(String key, String value) throws Exception {
        UpdateQueryImpl updateQuery = new UpdateQueryImpl("AI_Properties");
        Criteria updateCriteria = new Criteria(Column.getColumn("AI_Properties", "PROPNAME"), key, 0);
        updateQuery.setCriteria(updateCriteria);
        updateQuery.setUpdateColumn("PROPVALUE", value);
        ResourcesUtil.getInstance().update(updateQuery);
    }

    /**
     * Classifies the logged-in user against one request: "requester" if they raised it, "owner" if
     * they are its assigned technician, and null otherwise. Requester is checked first, so a user
     * who is both is reported as requester.
     */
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
        // WorkOrderStates holds the owner and WorkOrder the requester. Either id stays null when
        // its table is missing from the result.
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
        if (login_userID != null && requesterId != null && login_userID.compareTo(requesterId) == 0) {
            return "requester";
        }
        if (login_userID != null && ownerId != null && login_userID.compareTo(ownerId) == 0) {
            return "owner";
        }
        return null;
    }

    /**
     * Records that the current user turned down a category or template suggestion. tempId is only
     * used as the history description when the owner discards.
     */
    public static void discardAISuggestion(Long woId, String action, String tempId) throws Exception {
        String userRole = getAssociatedUserRole(woId);
        logger.log(Level.INFO, "userrole::{0}", userRole);

        // Any action other than "categoryprediction" is treated as a template discard, matching
        // the "category" and "template" values stored in AI_WODiscardDetails.
        if (action.equalsIgnoreCase("categoryprediction")) {
            action = "category";
        } else {
            action = "template";
        }
        // Requester and owner discards are stored in AI_WODiscardDetails, one row per workorder
        // and action, created or updated. Any other user's template discard is kept only in the
        // ZIA_DISCARD_MAP cache, and such a user's category discard is not recorded.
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
            // Only the owner's discard writes a ZIA_SUGGESTION_REJECTED history entry.
            AIUtil.createZiaHistory(woId, HdServiceDeskUtil.getInstance().getUserId(), "ZIA_SUGGESTION_REJECTED", tempId);
        } else if (action.equals("template")) {
            AIUtil.updateDiscardCache(woId, HdServiceDeskUtil.getInstance().getUserId());
        }
        // Every path clears this user's remind-later mark for the request, whatever their role.
        AIUtil.removeRemindLaterCache(woId, HdServiceDeskUtil.getInstance().getUserId());
    }

    /**
     * Marks the suggestion as applied, adds a ZIA_SUGGESTION_APPLIED history entry with the
     * default description, and clears the user's remind-later mark. Any action other than
     * "templateprediction" maps to "category".
     */
    public static void applyAISuggestion(Long woId, String action) throws Exception {
        if (action.equalsIgnoreCase("templateprediction")) {
            action = "template";
        } else {
            action = "category";
        }

        Criteria criteria = new Criteria(Column.getColumn("AI_WODiscardDetails", "WORKORDERID"), woId, 0);
        criteria = criteria.and(new Criteria(Column.getColumn("AI_WODiscardDetails", "ACTION"), action, 0));
        DataObject discardDO = ResourcesUtil.getInstance().get("AI_WODiscardDetails", criteria);
        // When no row exists, the new row is added to the empty DataObject the get returned and
        // inserted from there.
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
     * Unlike apply and discard, the action is stored exactly as passed, with no mapping to
     * "category" or "template". The ZIA_RECOMMENDED diff is attached to a history row the caller
     * has already created, identified by historyID.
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
        DataObject historyDO = DataAccessUtil.getInstance().constructDataObject();
        Row woHistoryDiffRow = new Row("WorkOrderHistoryDiff");
        woHistoryDiffRow.set("COLUMNNAME", "ZIA_RECOMMENDED");
        woHistoryDiffRow.set("HISTORYID", historyID);
        historyDO.addRow(woHistoryDiffRow);
        ResourcesUtil.getInstance().add(historyDO);
    }

    /**
     * Returns false for trashed requests (ISPARENT false), reopened ones, ones in a completed
     * status, or ones with any approval status. Otherwise it checks permission. isInternalCall
     * skips only the access-level check, not the role checks.
     */
    public static boolean getStatusRoleCheckForZia(long woId,boolean isInternalCall,Long loggedInUser) throws Exception{
        boolean showSuggestion = true;
        ArrayList completedStatusIds = StatusUtil.getInstance().getCompletedStatusIDs();
        HashMap<String, List<String>> reqTablesList = new HashMap<>();
        reqTablesList.put("WorkOrder", Arrays.asList("IS_CATALOG_TEMPLATE", "ISSHARED", "REQUESTERID", "OBOID", "DEPTID", "SITEID", "ISPARENT"));//No I18N
        reqTablesList.put("WorkOrderStates", Arrays.asList("STATUSID", "REOPENED", "APPR_STATUSID", "EDITORID", "OWNERID"));//No I18N
        DataObject woDO = WorkOrderUtil.getInstance().getWorkOrderDO(woId, reqTablesList);
        Row wosRow = woDO.getRow("WorkOrderStates"); //No I18N
        Long currentStatus = (Long) wosRow.getLong("STATUSID"); //No I18N
        boolean isReOpened = wosRow.getBoolean("REOPENED"); //No I18N
        boolean isTrash =  !woDO.getRow("WorkOrder").getBoolean("ISPARENT");//No I18N
        Long currentApprStatus = wosRow.getLong("APPR_STATUSID");//No I18N
        if(!isTrash && (!isReOpened && !completedStatusIds.contains(currentStatus)) && (currentApprStatus==null))
        {
                    if (!isInternalCall) {//Checking access level for the request
                        if(!WorkOrderUtil.getInstance().checkUserAccessPersmission(woId,woDO, null)){
                            showSuggestion = false;
                        }
                    }
                    // A portal technician is checked for the CreateRequests and ModifyRequests
                    // roles. Anyone else must get 1 from allowedToModifyRequest for the request.
                    if(showSuggestion){
                        if (MDHUsers.getInstance().isPortalTechnician(loggedInUser)) { // If logged in user is portal technician
                            String[] rolesToHave = {"CreateRequests", "ModifyRequests"};
                            boolean hasRoles = HdServiceDeskUtil.getInstance().isUserContainsRole(rolesToHave,loggedInUser, true);
                            if(!hasRoles){
                                showSuggestion = false;
                            }
                        } else {
                            // Not a portal technician
                            Long allowedToModifyRequest = HdServiceDeskUtil.getInstance().allowedToModifyRequest(woId, "Requester", (DataObject) woDO, false);
                            if (!allowedToModifyRequest.equals(1L)) { // not allowed (access level) so user should not see the apply suggestion
                                showSuggestion = false;
                            }
                        }
                    }
        }else{
           // No suggestion for trashed, reopened, completed or approval-pending requests
            showSuggestion = false;
        }
        return showSuggestion;
    }

    /**
     * Combines getStatusRoleCheckForZia with the stored discard state of the workorder.
     */
    public static boolean canProceedAISuggestion(long woId, String action,boolean isInternalCall,Long loggedInUser) throws Exception{      

        boolean canProceed = true;
        boolean isUserDiscarded = false;
        boolean isTechDiscarded = false;
        boolean isRecommended = false;
        boolean isApplied = false;
        boolean statusRoleCheckForSuggestion = getStatusRoleCheckForZia(woId,isInternalCall,loggedInUser);
        if(statusRoleCheckForSuggestion){       
        String associatedRole = getAssociatedUserRole(woId);
        if(action.equalsIgnoreCase("categoryprediction")){
            action="category";
        }else{
            action="template";
        }
        // The discard detail is fetched through the zia_wo_discarddetail list API, filtered by
        // workorder and mapped action. It is used only when exactly one row comes back; otherwise
        // all four flags stay false and the suggestion may proceed.
        JSONArray children = new JSONArray().put(new JSONObject().put("field", "action").put("condition", "=").put("value", action).put("logical_operator", "AND"));
        JSONObject search_cri = new JSONObject().put("field", "workorder").put("condition", "=").put("value", woId);
        search_cri.put("children", children);
        JSONObject list_info = new JSONObject();                                    
        list_info.put("search_criteria",search_cri);
        JSONArray result = SDPAPIUtil.getJSONArrayForEntity("zia_wo_discarddetail", list_info, null, true, false);
        if(result.length() == 1){
            JSONObject discardDetails = result.optJSONObject(0);
            logger.log(Level.INFO,"discard details::{0}",discardDetails);
            isUserDiscarded = (boolean) discardDetails.get("is_user_discarded");
            isTechDiscarded = (boolean) discardDetails.get("is_tech_discarded");
            isRecommended = (boolean) discardDetails.get("is_recommended");
            isApplied = (boolean) discardDetails.get("is_applied");
        }
        // A suggestion already applied or recommended stops for every user, before any discard is
        // considered.
        if(isApplied||isRecommended){
            canProceed = false;
        }else{
            // a requester's discard stops only requesters
            if("requester".equals(associatedRole) && isUserDiscarded){
                canProceed = false;
            }else{
                // a technician's discard stops everyone
                if(isTechDiscarded){
                    canProceed = false;              
                }
            }
        }
        }else{
            logger.log(Level.INFO, "Zia prediction is stopped based on its current status / approval status / Role");
            canProceed = false;
        }

        return canProceed;

    }

    /**
     * Builds a JSON of request-module predictions and caches it under "ZIA_MODULE_JSON",
     * registered against the seven tables listed. Entries are grouped as "general" for
     * approvalprediction and "request" for all others. Each gives the display name, enabled flag,
     * time and user of the enabled model's training, training status, and latest accuracy.
     */
    public static JSONObject getZIAActionList() throws Exception{

                List tableNames = new ArrayList(); //No I18N
                tableNames.add("ZIA_PREDICTIONS"); //No I18N
                tableNames.add("Zia_Module_Prediction_Mapping"); //No I18N
                tableNames.add("AI_TrainingDetail"); //No I18N
                tableNames.add("AI_TrainingJob"); //No I18N
                tableNames.add("AI_ZIAModel"); //No I18N
                tableNames.add("ZIA_CumulativeAccuracy"); //No I18N
                tableNames.add("AI_AccuracyDetails"); //No I18N
                JSONObject moduleObj = (JSONObject) CacheUtil.getFromCache("ZIA_MODULE_JSON"); //No I18N
                if(moduleObj==null){
                SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("ZIA_PREDICTIONS")); //No I18N
                sql.addSelectColumn(Column.getColumn("ZIA_PREDICTIONS", "ID")); //No I18N
                sql.addSelectColumn(Column.getColumn("ZIA_PREDICTIONS", "INTERNALNAME")); //No I18N
                sql.addSelectColumn(Column.getColumn("ZIA_PREDICTIONS", "DISPLAYNAME")); //No I18N
                SortColumn predictionSort = new SortColumn(Column.getColumn("ZIA_PREDICTIONS", "ID"), Boolean.TRUE);
                sql.addSortColumn(predictionSort);
                sql.addSelectColumn(Column.getColumn("Zia_Module_Prediction_Mapping", "ID")); //No I18N
                sql.addSelectColumn(Column.getColumn("Zia_Module_Prediction_Mapping", "PREDICTIONID")); //No I18N
                sql.addSelectColumn(Column.getColumn("Zia_Module_Prediction_Mapping", "ENABLED")); //No I18N
                sql.addSelectColumn(Column.getColumn("Zia_Module_Prediction_Mapping", "MODULEID")); //No I18N
                sql.addSelectColumn(Column.getColumn("AI_TrainingJob", "JOBID")); //No I18N
                sql.addSelectColumn(Column.getColumn("AI_TrainingDetail", "JOBID")); //No I18N
                sql.addSelectColumn(Column.getColumn("AI_TrainingDetail", "TRAININGID")); //No I18N
                sql.addSelectColumn(Column.getColumn("AI_TrainingDetail", "STATUS")); //No I18N
                sql.addSelectColumn(Column.getColumn("AI_ZIAModel", "ID")); //No I18N
                sql.addSelectColumn(Column.getColumn("AI_ZIAModel", "ENABLED")); //No I18N
                sql.addSelectColumn(Column.getColumn("AI_ZIAModel", "MODULEID")); //No I18N
                sql.addSelectColumn(Column.getColumn("AI_ZIAModel", "TRAININGID")); //No I18N
                sql.addSelectColumn(Column.getColumn("AI_ZIAModel", "LASTUPDATETIME")); //No I18N
                sql.addSelectColumn(Column.getColumn("AI_ZIAModel", "LASTUPDATEDBY")); //No I18N


                Join predictionJoin = new Join("ZIA_PREDICTIONS", "Zia_Module_Prediction_Mapping", new String[]{"ID"}, new String[]{"PREDICTIONID"}, 2);
                sql.addJoin(predictionJoin);
                
                // The MODULEID criterion limits the mapping rows to the request module. Training
                // jobs, details and models are optional joins, so a prediction without them is
                // still listed.
                Criteria requestCriteria = new Criteria(Column.getColumn("Zia_Module_Prediction_Mapping", "MODULEID"), SDModuleUtil.getEntityID("request"), 0); //No I18N
                sql.setCriteria(requestCriteria);

                Join trainingJoin = new Join("Zia_Module_Prediction_Mapping", "AI_TrainingJob", new String[]{"ID"}, new String[]{"MODULEID"}, 1);
                sql.addJoin(trainingJoin);
                
                Join trainingdetailJoin = new Join("AI_TrainingJob", "AI_TrainingDetail", new String[]{"JOBID"}, new String[]{"JOBID"}, 1);
                sql.addJoin(trainingdetailJoin);

                Join ziamodelJoin = new Join("Zia_Module_Prediction_Mapping", "AI_ZIAModel", new String[]{"ID"}, new String[]{"MODULEID"}, 1);
                sql.addJoin(ziamodelJoin);

                DataObject moduleDO = ResourcesUtil.getInstance().get(sql);

                moduleObj = new JSONObject();
                JSONObject propertyObj = null;
                String moduleName = null;
                JSONArray proparray = null;

              // For each prediction row, its mapping row is found in memory by PREDICTIONID, and
              // its ID is the module id used for the model and accuracy lookups.
              if (!moduleDO.isEmpty() && moduleDO.containsTable("ZIA_PREDICTIONS")) {
                  Iterator moduleItr = moduleDO.getRows("ZIA_PREDICTIONS");
                  while (moduleItr.hasNext()) {
                      JSONObject propObject = new JSONObject();
                      String actionname = null;
                      Row modRow = (Row) moduleItr.next();

                      Criteria modulepredictionCriteria = new Criteria(Column.getColumn("Zia_Module_Prediction_Mapping", "PREDICTIONID"), modRow.get("ID"), 0); //No I18N
                      Row modulepredictionRow = moduleDO.getRow("Zia_Module_Prediction_Mapping", modulepredictionCriteria); //No I18N

                    Long moduleId = (Long) modulepredictionRow.get("ID");

                    actionname = (String) modRow.get("INTERNALNAME");
                    if(actionname.equalsIgnoreCase("approvalprediction")){
                        moduleName = "general";
                    }                    
                    else{
                        moduleName = "request";
                    }
                    
                    propertyObj = new JSONObject();
                    if(moduleObj.has(moduleName)){
                        proparray = moduleObj.getJSONArray(moduleName);
                    }else{
                        proparray = new JSONArray();
                    }
                    
                    propertyObj.put("actionname", actionname);
                    propertyObj.put("displayname", (String) modRow.get("DISPLAYNAME"));
                    propertyObj.put("is_action_enabled", (Boolean) modulepredictionRow.get("ENABLED"));
                    
                    Long trainingId=null;                    
                    // trainedon and trainedby come from the enabled model for this mapping.
                    // trainingId stays null when there is no enabled model.
                    if(moduleDO.containsTable("AI_ZIAModel")){             
                    
                    Criteria modelCri = new Criteria(Column.getColumn("AI_ZIAModel", "ENABLED"), true, 0);//No I18N
                    modelCri = modelCri.and(new Criteria(Column.getColumn("AI_ZIAModel", "MODULEID"), moduleId, 0));

                    Row modelRow = moduleDO.getRow("AI_ZIAModel", modelCri);//No I18N

                    if(modelRow!=null){

                    trainingId = (Long) modelRow.get("TRAININGID");//No I18N
                    Long lastupdatetime = (Long) modelRow.get("LASTUPDATETIME");//No I18N
                    Long lastupdatedby = (Long) modelRow.get("LASTUPDATEDBY");//No I18N

                    String userName = HdServiceDeskUtil.getInstance().getUserName(new Long(lastupdatedby));//No I18N                    
                    String timeToDisplay = DateTime.longdateToString(lastupdatetime, "yyyy-MM-dd HH:mm:ss");//No I18N                    
                    propertyObj.put("trainedon", timeToDisplay); //No I18N
                    propertyObj.put("trainedby", userName); //No I18N
                }
                    }
                    // The training status is looked up by that model's TRAININGID among the joined
                    // AI_TrainingDetail rows.
                    if(moduleDO.containsTable("AI_TrainingDetail")){         

                    Criteria trCri = new Criteria(Column.getColumn("AI_TrainingDetail", "TRAININGID"), trainingId, 0);//No I18N                    
                    Row trRow = moduleDO.getRow("AI_TrainingDetail", trCri);//No I18N

                    if(trRow!=null){

                    String status = (String) trRow.get("STATUS");//No I18N
                    propertyObj.put("trainingstatus", status); //No I18N
                }
                    }
                    String accuracyTable="ZIA_CumulativeAccuracy"; 
                    String accuracyTableid="ID"; 
                    String moduleIdColumn="MODULEID"; 
                    String accuracyOnColumn="ACCURACY_ON"; 
                    String accuracyColumn="ACCURACY";

                    // Category and template accuracy is read from AI_AccuracyDetails and
                    // everything else from ZIA_CumulativeAccuracy; the column names are the same
                    // in both tables.
                    if(actionname.equalsIgnoreCase("categoryprediction") || actionname.equalsIgnoreCase("templateprediction")){
                        accuracyTableid="ID"; 
                        accuracyTable="AI_AccuracyDetails"; 
                        moduleIdColumn="MODULEID"; 
                        accuracyOnColumn="ACCURACY_ON"; 
                        accuracyColumn="ACCURACY";                       
                    }

                    SelectQueryImpl accsql = new SelectQueryImpl(Table.getTable(accuracyTable));
                    accsql.addSelectColumn(Column.getColumn(accuracyTable, accuracyTableid));
                    accsql.addSelectColumn(Column.getColumn(accuracyTable, moduleIdColumn));
                    accsql.addSelectColumn(Column.getColumn(accuracyTable, accuracyOnColumn));
                    accsql.addSelectColumn(Column.getColumn(accuracyTable, accuracyColumn));
                    Criteria accuracyCri = new Criteria(Column.getColumn(accuracyTable, moduleIdColumn), moduleId, 0); //No I18N
                    accsql.setCriteria(accuracyCri);
                    // Sorted by ACCURACY_ON descending, so the first row is the newest value. Rows
                    // of 60 on day 1 and 70 on day 2 give 70. "accuracy" is left out when the
                    // module has no accuracy row.
                    SortColumn accsc = new SortColumn(Column.getColumn(accuracyTable, accuracyOnColumn), false);
                    accsql.addSortColumn(accsc);
                    DataObject accDO = ResourcesUtil.getInstance().get(accsql);
                    Integer accuracy = 0;
                    if (!accDO.isEmpty()) {
                        Row accuracyRow = accDO.getFirstRow(accuracyTable);
                        if (accuracyRow != null) {
                            accuracy = (Integer) accuracyRow.get(accuracyColumn);
                        }
                        propertyObj.put("accuracy", accuracy);
                    }

                    propObject.put(actionname, propertyObj);
                    proparray.put(propObject);

                    moduleObj.put(moduleName, proparray);

                }
                }
                CacheUtil.addToCache("ZIA_MODULE_JSON", moduleObj, tableNames);
                }
                return moduleObj;
            }

        /**
         * Lists "categoryprediction" and/or "templateprediction" when the action is enabled in the
         * request module and also has a default model. An enabled action with no trained default
         * model is left out.
         */
        public static ArrayList getZiaSuggestionList() throws  Exception{
            ArrayList ziaAllowedList=new ArrayList();
            ZiaPredictionModule categoryPrediction=AIModuleDAO.getInstance().getModule("request","categoryprediction");//No I18N
            if(categoryPrediction.getActionEnabled()){
                String defaultModel = ZIAModelDAO.getInstance().getDefaultModelID(categoryPrediction.getId());
                if(defaultModel!=null)
                    ziaAllowedList.add(categoryPrediction.getAction());
            }
            ZiaPredictionModule templatePrediction=AIModuleDAO.getInstance().getModule("request","templateprediction");//No I18N
            if(templatePrediction.getActionEnabled()){
                String defaultModel = ZIAModelDAO.getInstance().getDefaultModelID(templatePrediction.getId());
                if(defaultModel!=null)
                    ziaAllowedList.add(templatePrediction.getAction());
            }
            return ziaAllowedList;
        }

        /**
         * True when at least one of the category and template suggestions is usable.
         */
        public static Boolean canZiaSuggests() throws  Exception{
            return getZiaSuggestionList().size()>0;
        }

        /**
         * Checks one action name against getZiaSuggestionList, which rebuilds the list from the
         * DAOs on each call.
         */
        public static boolean isZiaSuggestionEnabled(String action) throws  Exception{
            return getZiaSuggestionList().contains(action);
        }

    public static boolean canDoCategoryPrediction(Long templateId) throws Exception{
        //	canDoCategoryPrediction - check whether category prediction can be done for the request
        //	(CATEGORYID field has a position above 0 and no default value).
        boolean canDoCategoryPrediction = false;
        String userType = ServiceDeskUtil.getInstance().getUserType();
        // Field details come from the template as seen by the current user type. The loop does not
        // stop at a match, and the flag is never reset, so the result is true if any CATEGORYID
        // entry qualifies.
        ArrayList templateArray = ServiceTemplateUtil.getInstance().getTemplateFieldDetails(templateId, userType);
        Iterator<FieldDetail> fdIter = templateArray.iterator();
        while (fdIter.hasNext()) {
            FieldDetail fd = fdIter.next();
            logger.log(Level.FINE, "field name::{0}::default::{1}::enabled::{2}::view::{3}::pos::{4}", new Object[]{fd.getName(), fd.getDefaultValue(), fd.getEnabled(), fd.getViewable(), fd.getPosition()});
            if (fd.getName().equals("CATEGORYID") && (fd.getPosition() > 0)
                    && (fd.getDefaultValue() == null)) {
                canDoCategoryPrediction = true;
            }
        }
        logger.log(Level.INFO, "canDoCategoryPrediction:::{0}", canDoCategoryPrediction);
        return canDoCategoryPrediction;
    }

    /**
     * True only when the template is among those the current user may use, found in the cached
     * template list with the user's criteria, and, for a catalog template, when the ServiceCatalog
     * module is enabled.
     */
    public static boolean getTemplateScope(Long templateId) throws Exception{
        boolean checkScope = true;
        Long userId = ServiceDeskUtil.getInstance().getUserId();
        DataObject allTemplDO = RequestTemplateCacheUtil.getInstance().getAllTemplatesDOFromCache();
        Criteria tempCri = RequestTemplateQueryUtil.getInstance().getUserCriteriaForTemplates(userId);
        tempCri = tempCri.and(new Criteria(Column.getColumn("RequestTemplate_List", "TEMPLATEID"), templateId, 0));
        Row tempRow = allTemplDO.getRow("RequestTemplate_List", tempCri);//No I18N
        if (tempRow != null) {
            if (tempRow.getBoolean("IS_CATALOG_TEMPLATE") && (!ServiceDeskUtil.getInstance().isModuleEnabled("ServiceCatalog"))) {
                checkScope = false;
                logger.log(Level.INFO, "Zia predicted template cannot be shown because service catalog module is not available for the current license");
            }
        } else {
            logger.log(Level.INFO, "Zia predicted template does not have scope to the user (ID) : {0}", userId);
            checkScope = false;
        }
        return checkScope;
    }

	/**
	 * Persists what happened to a new request's suggestions: one AI_WOSuggestion row with the
	 * predicted ids, AI_WODiscardDetails rows for applied and discarded actions, and
	 * WorkOrderHistoryDiff entries for each.
	 */
	public static void recordZiaSuggestion(ZIASuggestion ziaSuggestion) throws Exception {
		
		// actionVsID maps "template" or "category" to the predicted id, so later steps can compare
		// against it. An action missing from the prediction maps to null.
		HashMap<String, Long> actionVsID = new HashMap<>();

		Long workorderId = ziaSuggestion.getWorkOrderId();
		Long requesterId = ziaSuggestion.getRequesterId();
		Long technicianId = ziaSuggestion.getTechnicianId();
		Long categoryId = ziaSuggestion.getCategoryId();
		Long templateId = ziaSuggestion.getTemplateId();
		JSONObject prediction = ziaSuggestion.getPrediction();
		JSONArray discardlist = ziaSuggestion.getUserDiscardList();
		JSONArray appliedlist = ziaSuggestion.getUserAppliedList();
		JSONArray ziaAppliedList = ziaSuggestion.getZiaAppliedList();

		logger.log(Level.INFO, "prediction::{0}::discard::{1}::applied::{2}", new Object[] { prediction, discardlist, appliedlist });

		if (prediction != null) {
			Iterator ziaItr = prediction.keySet().iterator();

			DataObject suggestionDO = ResourcesUtil.getInstance().constructDataObject();
			// A single suggestion row carries both predictions; TEMPLATEID and CATEGORYID are set
			// only for the actions present in the prediction.
			Row suggestionRow = new Row("AI_WOSuggestion");
			suggestionRow.set("WORKORDERID", workorderId);
			while (ziaItr.hasNext()) {
				String action = (String) ziaItr.next();
				JSONObject propsObject = prediction.getJSONObject(action);
				Long id = propsObject.getLong("id");
				actionVsID.put(action, id);
				
				if (action.equals("template")) {
					suggestionRow.set("TEMPLATEID", id);
				}
				if (action.equals("category")) {
					suggestionRow.set("CATEGORYID", id);
				}
			}
			suggestionDO.addRow(suggestionRow);
			ResourcesUtil.getInstance().add(suggestionDO);
		}

		// An applied action counts only if the request's final id equals the predicted one. A
		// predicted category 5 saved as category 7 records nothing.
		if (appliedlist.length() > 0) {
			for (int i = 0; i < appliedlist.length(); i++) {
				String action = (String) appliedlist.get(i);
				Long actionID = actionVsID.get(action);
				
				boolean isActionApplied = false;
				if(action.equals("category")) {
					if(categoryId != null && categoryId.equals(actionID))
						isActionApplied = true;
				}
				else if(action.equals("template")) {
					if(templateId != null && templateId.equals(actionID))
						isActionApplied = true;
				}
				
				if(isActionApplied) {
					DataObject appliedDO = ResourcesUtil.getInstance().constructDataObject();
					Row appliedRow = new Row("AI_WODiscardDetails");//No I18N
					appliedRow.set("WORKORDERID", workorderId);//No I18N
					appliedRow.set("ACTION", action);//No I18N
					appliedRow.set("IS_APPLIED", true);//No I18N
					appliedDO.addRow(appliedRow);
					ResourcesUtil.getInstance().add(appliedDO);
					addZiaActionHistoryDiff(workorderId, "USER_APPLIED_ZIA_"+action.toUpperCase(), actionID);
				}				
			}
		}

		// Discard rows are always inserted. The flag depends on whether the current user is the
		// requester or the technician. For anyone else the row has no discard flag, and a template
		// discard is also added to the discard cache.
		if (discardlist.length() > 0) {
			for (int i = 0; i < discardlist.length(); i++) {
				String action = (String) discardlist.get(i);
				Long userId = HdServiceDeskUtil.getInstance().getUserId();
				DataObject discardDO = ResourcesUtil.getInstance().constructDataObject();
				Row discardRow = new Row("AI_WODiscardDetails");
				discardRow.set("WORKORDERID", workorderId);
				discardRow.set("ACTION", action);
				if (requesterId!=null && userId.compareTo(requesterId) == 0) {
					discardRow.set("ISUSER_DISCARDED", true);
				} 
				else if (technicianId!=null && userId.compareTo(technicianId) == 0) {
					discardRow.set("ISTECH_DISCARDED", true);
				} 
				else if(action.equals("template"))
				{
					updateDiscardCache(workorderId, userId);
				}
				discardDO.addRow(discardRow);
				ResourcesUtil.getInstance().add(discardDO);
				addZiaActionHistoryDiff(workorderId, "USER_DISCARDED_ZIA_"+action.toUpperCase(), actionVsID.get(action));
			}
		}
		
		// A category applied automatically by the prediction (see handleZiaCategoryPrediction)
		// gets an AI_CATEGORYID history entry only when the saved category still equals it.
		if (ziaAppliedList.length() > 0) {
			for (int i = 0; i < ziaAppliedList.length(); i++) {
				JSONObject ziaAppliedObj = ziaAppliedList.getJSONObject(i);
				if(ziaAppliedObj.has("category")) {
					Long categoryID = ziaAppliedObj.getLong("category");
					if(categoryId!=null && categoryId.equals(categoryID)) {
						addZiaActionHistoryDiff(workorderId, "AI_CATEGORYID", categoryID);
					}
				}
				
			}
		}
	}

	/**
	 * The external cache's map is used when present, with the local one as fallback. The updated
	 * map is written back to both. Calling this twice appends the same user twice.
	 */
	public static void updateDiscardCache(Long workorderID, Long userID) throws Exception {
		HashMap<Long, ArrayList> discardMap = new HashMap<>();
		discardMap = (HashMap<Long, ArrayList>) CacheUtil.getFromCache("ZIA_DISCARD_MAP");//No I18N
		HashMap<Long, ArrayList> discardMapCache = (HashMap<Long, ArrayList>) ExternalCacheRepositoryImpl.getInstance().getFromCache("ZIA_DISCARD_MAP");
		if(discardMapCache != null) {
			discardMap = discardMapCache;
		}
		if (discardMap == null) {
			discardMap = new HashMap<>();
		}
		
		if (!discardMap.containsKey(workorderID)) {
			ArrayList userArray = new ArrayList();
			userArray.add(userID);
			discardMap.put(workorderID, userArray);
		} else {
			ArrayList userArray = discardMap.get(workorderID);
			userArray.add(userID);
			discardMap.put(workorderID, userArray);
		}
		logger.log(Level.FINE,"discard cache detail::{0}",discardMap);
		CacheUtil.addToCache("ZIA_DISCARD_MAP", discardMap, null);//No I18N
		ExternalCacheRepositoryImpl.getInstance().addToCache("ZIA_DISCARD_MAP", discardMap);//No I18N
	}

	/**
	 * Read-only counterpart of updateDiscardCache. It prefers the external cache's map and returns
	 * true when the user id is in the workorder's list.
	 */
	public static boolean isUserDiscarded(Long workorderID, Long userID) {
		HashMap<Long, ArrayList> discardMap = (HashMap<Long, ArrayList>) CacheUtil.getFromCache("ZIA_DISCARD_MAP");//No I18N
		HashMap<Long, ArrayList> discardMapCache = (HashMap<Long, ArrayList>) ExternalCacheRepositoryImpl.getInstance().getFromCache("ZIA_DISCARD_MAP");
		if(discardMapCache != null) {
			discardMap = discardMapCache;
		}
		
		boolean isDiscarded = false;
		
		if (discardMap != null && !discardMap.isEmpty()) {
			if (discardMap.containsKey(workorderID)) {
				ArrayList userArray = discardMap.get(workorderID);
				if(userArray.contains(userID))
					isDiscarded = true;
			}
		}
		
		logger.log(Level.FINE, "isdiscarded::{0}", isDiscarded);
		return isDiscarded;
	}

	/**
	 * Same pattern as updateDiscardCache, for the ZIA_REMAIN_LATER_MAP key: the external map wins
	 * if present, the user is appended, and both caches are rewritten.
	 */
	public static void updateRemaindLaterCache(Long workorderID, Long userID) throws Exception{
		HashMap<Long, ArrayList> remainLaterMap = new HashMap<>();
		remainLaterMap = (HashMap<Long, ArrayList>) CacheUtil.getFromCache("ZIA_REMAIN_LATER_MAP");//No I18N
		
		HashMap<Long, ArrayList> remainLaterMapCache = (HashMap<Long, ArrayList>) ExternalCacheRepositoryImpl.getInstance().getFromCache("ZIA_REMAIN_LATER_MAP");
		if(remainLaterMapCache != null) {
			remainLaterMap = remainLaterMapCache;
		}
		
		if(remainLaterMap == null) {
			remainLaterMap = new HashMap<>();
		}
		
		if (!remainLaterMap.containsKey(workorderID)) {
			ArrayList userArray = new ArrayList();
			userArray.add(userID);
			remainLaterMap.put(workorderID, userArray);
		} else {
			ArrayList userArray = remainLaterMap.get(workorderID);
			userArray.add(userID);
			remainLaterMap.put(workorderID, userArray);
		}
		logger.log(Level.FINE,"remindLater cache detail::{0}",remainLaterMap);
		CacheUtil.addToCache("ZIA_REMAIN_LATER_MAP", remainLaterMap, null);//No I18N
		ExternalCacheRepositoryImpl.getInstance().addToCache("ZIA_REMAIN_LATER_MAP", remainLaterMap);//No I18N
	}

	/**
	 * True when the user is in the workorder's remind-later list, preferring the external cache's
	 * map. A missing or empty map gives false.
	 */
	public static boolean  isUserSetRemindLater(Long workorderID, Long userID) {
		
		HashMap<Long, ArrayList> remainLaterMap = (HashMap<Long, ArrayList>) CacheUtil.getFromCache("ZIA_REMAIN_LATER_MAP");//No I18N
		
		HashMap<Long, ArrayList> remainLaterMapCache = (HashMap<Long, ArrayList>) ExternalCacheRepositoryImpl.getInstance().getFromCache("ZIA_REMAIN_LATER_MAP");
		if(remainLaterMapCache != null) {
			remainLaterMap = remainLaterMapCache;
		}
		
		boolean isSetRemindLater = false;
		
		if (remainLaterMap != null && !remainLaterMap.isEmpty()) {
			if (remainLaterMap.containsKey(workorderID)) {
				ArrayList userArray = remainLaterMap.get(workorderID);
				if(userArray.contains(userID))
					isSetRemindLater = true;
			}
		}
		
		logger.log(Level.FINE, "isSetRemindLater::{0}", isSetRemindLater);
		return isSetRemindLater;
	}

	/**
	 * Removes the user from the workorder's list, leaving an empty list in place, and rewrites
	 * both caches even when nothing changed. Because the argument is a Long, ArrayList.remove
	 * removes by value, not by index.
	 */
	public static void removeRemindLaterCache(Long workorderID, Long userID) throws Exception{
		logger.log(Level.INFO, "inside removeRemindLaterCache");
		HashMap<Long, ArrayList> remainLaterMap = (HashMap<Long, ArrayList>) CacheUtil.getFromCache("ZIA_REMAIN_LATER_MAP");//No I18N
		
		HashMap<Long, ArrayList> remainLaterMapCache = (HashMap<Long, ArrayList>) ExternalCacheRepositoryImpl.getInstance().getFromCache("ZIA_REMAIN_LATER_MAP");
		if(remainLaterMapCache != null) {
			remainLaterMap = remainLaterMapCache;
		}

		if(remainLaterMap == null) {
			remainLaterMap = new HashMap<>();
		}

		if (remainLaterMap.containsKey(workorderID)) {
			ArrayList userArray = remainLaterMap.get(workorderID);

			if(userArray.contains(userID))
				userArray.remove(userID);
			remainLaterMap.put(workorderID, userArray);
		}

		logger.log(Level.FINE, "remind later cache detail::{0}", remainLaterMap);
		CacheUtil.addToCache("ZIA_REMAIN_LATER_MAP", remainLaterMap, null);//No I18N
		ExternalCacheRepositoryImpl.getInstance().addToCache("ZIA_REMAIN_LATER_MAP", remainLaterMap);//No I18N
	}

	/**
	 * Attaches a diff row with the given column name and value to the WorkOrderHistory row that
	 * getRow returns for the workorder.
	 */
	public static void addZiaActionHistoryDiff(Long workorderId, String columnName, Long columnValue) throws Exception {

		Criteria hisCri = new Criteria(Column.getColumn("WorkOrderHistory", "WORKORDERID"), workorderId, 0);//No I18N
		DataObject historyDO = ResourcesUtil.getInstance().get("WorkOrderHistory", hisCri);
		Long historyId = (Long) historyDO.getRow("WorkOrderHistory", hisCri).get("HISTORYID");//No I18N
		
		DataObject historyDiffDO = DataAccessUtil.getInstance().constructDataObject();
		Row woHistoryDiffRow = new Row("WorkOrderHistoryDiff");//No I18N
		woHistoryDiffRow.set("HISTORYID", historyId);//No I18N
		woHistoryDiffRow.set("COLUMNNAME", columnName);//No I18N
		woHistoryDiffRow.set("CURRENT_VALUE", columnValue);//No I18N

		historyDiffDO.addRow(woHistoryDiffRow);
		ResourcesUtil.getInstance().add(historyDiffDO);
	}

	/**
	 * True when either the module's approval prediction or the platform AI approval use case is
	 * enabled.
	 */
	public static Boolean isZiaApprovalEnabled() throws Exception {
		Boolean isZiaActionEnabled = AIModuleDAO.getInstance().isZiaActionEnabled("request", "approvalprediction");
		boolean isPlatformAIApprovalEnabled = PlatformAIUtil.isUseCaseEnabled("approval_prediction");
		return isZiaActionEnabled || isPlatformAIApprovalEnabled;
	}

	/**
	 * Reads the English custom dataset file for the action from ZIA/dataset. It returns an empty
	 * object when the file does not exist, which processDataFromWizard treats as having no earlier
	 * data.
	 */
	public static JSONObject getWizardContent(String action) throws Exception {
		String fileName = getDatasetFileName(action, "custom", "english");

		JSONObject dataSet = new JSONObject();
		String filePath = ServiceDeskUtil.getInstance().getServerHomeDir() + File.separator + "ZIA" + File.separator + "dataset" + File.separator + fileName; //NO I18N

		if (new File(filePath).exists()) {
			FileReader is = new FileReader(filePath);
			BufferedReader bis = new BufferedReader(is);

			JSONObject label1JSON = new JSONObject();
			JSONObject label2JSON = new JSONObject();
			JSONArray label1Array = new JSONArray();
			JSONArray label2Array = new JSONArray();
			String line = null;
			try {
				while ((line = bis.readLine()) != null) {
					logger.log(Level.FINE, "line::{0}", line);
					if (!line.trim().equals("")) {
						// Only lines whose second character is ';' are used, that is, lines with a
						// one-character label. Label "1" goes to label_1 and any other label to
						// label_2, each stored both as a text-to-label map and as an ordered
						// array.
						if (line.charAt(1) == ';') {
							String key = line.split(";")[1].trim();
							String value = line.split(";")[0];

							if (value.equals("1")) {
								label1JSON.put(key, value);
								label1Array.put(key);
							} else {
								label2JSON.put(key, value);
								label2Array.put(key);
							}
						}
					}

				}
				dataSet.put("label_1", label1JSON);
				dataSet.put("label_2", label2JSON);

				dataSet.put("label_1_array", label1Array);
				dataSet.put("label_2_array", label2Array);

			} catch (Exception e) {
				logger.log(Level.SEVERE, "Error in reading the custom data file for reopen prediction", e);
			} finally {
				// The readers are closed in the finally block, so a parse error inside the loop is
				// logged and whatever was read is returned.
				is.close();
				bis.close();
			}
		}
		return dataSet;
	}

	/**
	 * Keys are dataset texts. deleted lists old keys missing from the new map, and added lists new
	 * keys missing from the old map. Old {a,b} and new {b,c} give added [c], deleted [a], and
	 * datamodified "true".
	 */
	public static JSONObject getDiffData(JSONObject oldJSON, JSONObject newJSON, String appType) throws Exception {
		logger.log(Level.FINE, "old::{0}::new::{1}", new Object[] { oldJSON, newJSON });

		JSONArray deletedList = new JSONArray();
		JSONArray addedList = new JSONArray();

		Iterator itr = oldJSON.keys();

		while (itr.hasNext()) {
			String val = (String) itr.next();
			if (!newJSON.has(val)) {
				deletedList.put(val);
			}
			// oldJSON is modified in place: every old key's value is overwritten with appType.
			// Only values change, so the key comparison in the second loop is unaffected.
			oldJSON.put(val, appType);
		}

		itr = newJSON.keys();
		while (itr.hasNext()) {
			String val = (String) itr.next();
			if (!oldJSON.has(val)) {
				addedList.put(val);
			}
		}

		JSONObject diffJSON = new JSONObject();
		diffJSON.put("added", addedList);//NO I18N
		diffJSON.put("deleted", deletedList);//NO I18N
		if (addedList.length() > 0 || deletedList.length() > 0) {
			diffJSON.put("datamodified", "true");//No I18N
		}
		return diffJSON;
	}

	/**
	 * Compares the wizard's label maps with the file on disk and hands the diff to
	 * traincustomizedData as a wizard call, so the logged-in user, not the system user, owns the
	 * training. Returns whatever traincustomizedData returns.
	 */
	public static boolean processDataFromWizard(JSONObject newData) throws Exception {
		logger.log(Level.FINE, "newdata::{0}", newData);
		String action = newData.getString("action");
		JSONObject label1NewJSON = newData.getJSONObject("label_1"); //NO I18N
		JSONObject label2NewJSON = newData.getJSONObject("label_2");//NO I18N

		JSONObject oldData = getWizardContent(action);
		logger.log(Level.FINE, "olddata::{0}", oldData);
		
		JSONObject label1DiffData = new JSONObject();
		JSONObject label2DiffData = new JSONObject();
		
		// With no file on disk, every new key is an addition and nothing is deleted. Both diffs
		// still carry empty "deleted" arrays, which getCustomizedEntriesCount reads.
		if(oldData.length() == 0) {
			// all new data
			JSONArray addedList = new JSONArray(); 
			JSONArray deletedList = new JSONArray();
			
			Iterator itr = label1NewJSON.keys();
			while (itr.hasNext()) {
				String val = (String) itr.next();
				addedList.put(val);
			}
			label1DiffData.put("added", addedList);
			label1DiffData.put("deleted", deletedList);
			
			addedList = new JSONArray(); 
			deletedList = new JSONArray();
			itr = label2NewJSON.keys();
			while (itr.hasNext()) {
				String val = (String) itr.next();
				addedList.put(val);
			}
			label2DiffData.put("added", addedList);
			label2DiffData.put("deleted", deletedList);
		}
		else {
			JSONObject label1OldJSON = oldData.getJSONObject("label_1");
			JSONObject label2OldJSON = oldData.getJSONObject("label_2");
			
			// The "1;" and "0;" values only overwrite entries in the old map read from the file;
			// the file itself is not touched here.
			label1DiffData = getDiffData(label1OldJSON, label1NewJSON, "1;");
			label2DiffData = getDiffData(label2OldJSON, label2NewJSON, "0;");
		}
		
		TrainingParameter trParams = new TrainingParameter();
		trParams.setLabel2JSON(label2DiffData)
				.setLabel1JSON(label1DiffData)
				.setActionName(action);
		boolean isDataModified = traincustomizedData(
				trParams,
				true
				);

		return isDataModified;
	}

	/**
	 * For each supported language, plus "verified-emailapproval", that appears in customDataset,
	 * diffs each label list against the approval file on disk. label_1 is "1", label_2 is "0" and
	 * label_3 is "2". Languages with no changes are removed, so an empty result means nothing
	 * changed.
	 */
	public static JSONObject getDiffBasedCustomDataset(String action, JSONObject customDataset) throws Exception {
		JSONObject customDatasetDiff = new JSONObject();
		
		ArrayList<String> customDatasetFiles = new ArrayList<>(AIConstants.MLAP_SUPPORTED_LANGUAGES.values());
		customDatasetFiles.add("verified-emailapproval");
		for(String lang: customDatasetFiles) {
			if(customDataset.has(lang)) {
				JSONObject label1DiffData = new JSONObject();
				JSONObject label2DiffData = new JSONObject();
				JSONObject label3DiffData = new JSONObject();
				JSONObject customDatasetOfLang = customDataset.getJSONObject(lang);
				
				// reading old data
				String fileName = getDatasetFileName(action, "custom", lang);
				String filePath = ServiceDeskUtil.getInstance().getServerHomeDir() + File.separator + "ZIA" + File.separator
						+ "dataset" + File.separator + "approval" + File.separator + fileName;
				if(new File(filePath).exists()) {
					JSONObject label1Json_old = new JSONObject();
					JSONObject label2Json_old = new JSONObject();
					JSONObject label3Json_old = new JSONObject();
					
					try (FileReader fr = new FileReader(filePath);
							BufferedReader br = new BufferedReader(fr);) {
						for (String line = br.readLine(); line != null; line = br.readLine()) {
							if(!line.trim().isEmpty()) {
								// split with a limit of 2 keeps any further ';' inside the text.
								// Lines whose label is not 0, 1 or 2 are ignored.
								String[] data = line.split(";", 2);
								if (data[0].equals("1")) {
									label1Json_old.put(data[1], data[0]);
								} else
									if (data[0].equals("0")) {
										label2Json_old.put(data[1], data[0]);
									}
									else {
										if(data[0].equals("2")) {
											label3Json_old.put(data[1], data[0]);
										}
									}
							}
						}
					}
					
					// calculating diff
					JSONObject label1Json_new = new JSONObject();
					JSONObject label2Json_new = new JSONObject();
					JSONObject label3Json_new = new JSONObject();
	
					// reading new label_1 data
					if(customDatasetOfLang.has("label_1")) {
						// Each new list becomes a text-to-label map so getDiffData can compare it
						// with the file. A label absent from the input is not diffed, so its old
						// entries are not reported as deleted.
						JSONArray label1Array_new = customDatasetOfLang.getJSONArray("label_1");
						for(int i=0; i < label1Array_new.length(); i++) {
							label1Json_new.put(label1Array_new.getString(i), "1");
						}
						label1DiffData = getDiffData(label1Json_old, label1Json_new, "1");
					}
					
					// reading new label_2 data
					if(customDatasetOfLang.has("label_2")) {
						JSONArray label2Array_new = customDatasetOfLang.getJSONArray("label_2");
						for(int i=0; i < label2Array_new.length(); i++) {
							label2Json_new.put(label2Array_new.getString(i), "0");
						}
						label2DiffData = getDiffData(label2Json_old, label2Json_new, "0");
					}
					
					// reading new label_3 data
					if(customDatasetOfLang.has("label_3")) {
						JSONArray label3Array_new = customDatasetOfLang.getJSONArray("label_3");
						for(int i=0; i < label3Array_new.length(); i++) {
							label3Json_new.put(label3Array_new.getString(i), "2");
						}
						label3DiffData = getDiffData(label3Json_old, label3Json_new, "2");
					}
				}
				else {
					// no existing dataset file, so all data is new
					if(customDatasetOfLang.has("label_1")) {
						// With no file on disk, a non-empty new list is taken whole as "added" and
						// has no "deleted" key.
						JSONArray customDatasetOfLangArray =  customDatasetOfLang.getJSONArray("label_1");
						if(!customDatasetOfLangArray.isEmpty()) {
							label1DiffData.put("added", customDatasetOfLang.getJSONArray("label_1"));//No I18N
							label1DiffData.put("datamodified", "true");//No I18N
						}
					}
					if(customDatasetOfLang.has("label_2")) {
						JSONArray customDatasetOfLangArray =  customDatasetOfLang.getJSONArray("label_2");
						if(!customDatasetOfLangArray.isEmpty()) {
							label2DiffData.put("added", customDatasetOfLang.getJSONArray("label_2"));//No I18N
							label2DiffData.put("datamodified", "true");//No I18N
						}
					}
					if(customDatasetOfLang.has("label_3")) {
						JSONArray customDatasetOfLangArray =  customDatasetOfLang.getJSONArray("label_3");
						if(!customDatasetOfLangArray.isEmpty()) {
							label3DiffData.put("added", customDatasetOfLang.getJSONArray("label_3"));//No I18N
							label3DiffData.put("datamodified", "true");//No I18N
						}
					}
				}
				
				// A label is kept only when its diff is flagged datamodified; the language entry
				// is then removed again if no label qualified.
				customDatasetDiff.put(lang, new JSONObject());
				if(label1DiffData.has("datamodified")) {
					customDatasetDiff.getJSONObject(lang).put("label_1", label1DiffData);
				}
				if(label2DiffData.has("datamodified")) {
					customDatasetDiff.getJSONObject(lang).put("label_2", label2DiffData);
				}
				if(label3DiffData.has("datamodified")) {
					customDatasetDiff.getJSONObject(lang).put("label_3", label3DiffData);
				}
				
				if(customDatasetDiff.getJSONObject(lang).isEmpty()) {
					customDatasetDiff.remove(lang);
				}
			}
		}
		return customDatasetDiff;
	}


    public static DataObject getTechVerifiedDataForAccuracy(Long portalId, String action) throws Exception
    {
        // The window comes from getAccuracyDateCriteria, so this method depends on
        // cumulative_accuracy_duration being set.
        Long[] timePeriod = getAccuracyDateCriteria();
        Long fromTime = timePeriod[0];
        Long toTime = timePeriod[1];
        logger.log(Level.INFO, "for accuracy::from::{0}::to::{1}", new Object[]{fromTime, toTime});

        DataObject returnObj = new WritableDataObject();
        if("parser".equalsIgnoreCase(action))
        {
            // For the parser, notifications older than the window start are deleted first.
            // Predictions with their properties are then selected by ACTIONDATE, bounded by the
            // window's from and to.
            ZiaParserNotificationUtil.getInstance().deleteParserNotifications(fromTime);
            SelectQuery sq = new SelectQueryImpl(Table.getTable("ZIA_PARSERPREDICTION"));
            sq.addSelectColumn(Column.getColumn("ZIA_PARSERPREDICTION", "PARSEID"));
            sq.addSelectColumn(Column.getColumn("ZIA_PARSERPREDICTION_PROPERTIES", "ID"));
            sq.addSelectColumn(Column.getColumn("ZIA_PARSERPREDICTION_PROPERTIES", "ISVALID"));
            sq.addJoin(new Join("ZIA_PARSERPREDICTION", "ZIA_PARSERPREDICTION_PROPERTIES", new String[]{"PARSEID"}, new String[]{"PARSEID"}, 2));
            Criteria fromCriteria = new Criteria(Column.getColumn("ZIA_PARSERPREDICTION", "ACTIONDATE"), fromTime, 4);
            Criteria toCriteria = new Criteria(Column.getColumn("ZIA_PARSERPREDICTION", "ACTIONDATE"), toTime, 6);
            sq.setCriteria(fromCriteria.and(toCriteria));
            returnObj = DataAccessUtil.getInstance().get(sq);
        }
        else
        {
            String tableName = "ZIA_ApprovalPrediction";
            String columnName1 = "ACTION_DATE";
            String columnName2 = "PREDICTION";
            if ("reopenprediction".equalsIgnoreCase(action))
            {
                tableName = "ZIA_ReopenPrediction";
                columnName1 = "ACTION_DATE";
                columnName2 = "PREDICTION";
            }

            // The whole prediction table is loaded before the delete, so the filtering below still
            // sees rows that the delete removes from the database.
            DataObject dobj = ResourcesUtil.getInstance().get(tableName,(Criteria) null );

            ArrayList<Long> zids = new ArrayList<>();
            Criteria delcri = new Criteria(Column.getColumn(tableName, columnName1), fromTime, 6);
            // For approval, the delete targets ZIA_PREDICTION_INDEX by the ZIDs of the matched
            // rows rather than the prediction table itself. Reopen deletes by the ACTION_DATE
            // criterion on its own table.
            if ("approvalprediction".equalsIgnoreCase(action)) {
                Iterator<Row> predictionIter = dobj.getRows(tableName, delcri);
                while (predictionIter.hasNext()) {
                    zids.add(predictionIter.next().getLong("ZID"));
                }
                delcri = new Criteria(Column.getColumn("ZIA_PREDICTION_INDEX", "ZID"), zids.toArray(), 8);
            }
            logger.log(Level.FINE, "delcri::{0}", delcri);

            ResourcesUtil.getInstance().delete(delcri);
            // The returned rows are filtered to the window on ACTION_DATE and also filtered on
            // PREDICTION against "Unable to predict".
            Criteria cri = new Criteria(Column.getColumn(tableName,columnName1),fromTime,5);
            cri = cri.and(new Criteria(Column.getColumn(tableName, columnName1), toTime, 6));
            cri = cri.and(new Criteria(Column.getColumn(tableName, columnName2), "Unable to predict", 1));

            returnObj = dobj.getDataObject(tableName, cri);
        }

        return returnObj;
    }

    public static DataObject getTechVerifiedDataForUpdate(Long portalId, String action) throws Exception
    {
        // The window runs from the AIUpdateSchedule task's EXECUTION_START_TIME, or 0 when there
        // is no task row, up to now. It is filtered on VERIFIEDON, so each run picks up
        // predictions verified since that recorded start.
        Long fromTime = 0L;
        Long toTime = System.currentTimeMillis();

        SelectQueryImpl sql=new SelectQueryImpl(Table.getTable("Task_Input"));
        sql.addSelectColumn(Column.getColumn("Task_Input", "*"));
        String[] base={"SCHEDULE_ID"};
        Join j0=new Join("Task_Input","Schedule",base,base,2);
        sql.addJoin(j0);
        Criteria c=new Criteria(Column.getColumn("Schedule", "SCHEDULE_NAME"),"AIUpdateSchedule",0);
        sql.setCriteria(c);

        DataObject dObject=DataAccessUtil.getInstance().get(sql);
        if(dObject.containsTable("Task_Input"))
        {
            Row row=dObject.getRow("Task_Input");
            Timestamp startTimeStamp=(Timestamp)row.get("EXECUTION_START_TIME");
            Long schStartTime=startTimeStamp.getTime();
            fromTime=schStartTime;
        }

        logger.log(Level.INFO, "For update::from::{0}::to::{1}", new Object[]{fromTime, toTime});

        String tableName = "ZIA_ApprovalPrediction";
        String columnName = "VERIFIEDON";
        String platformAITable = "ZIA_Approval_PlatformAI_Prediction";
        String pkColumnName = "ID";
        String predictionIDColumnName = "PREDICTIONID";

        Column pkColumn = Column.getColumn(tableName, pkColumnName);
        Column predictionColumn = Column.getColumn(tableName, "PREDICTION");
        Column mailContentColumn = Column.getColumn(tableName, "MAILCONTENT");
        Column isValidColumn = Column.getColumn(tableName, "ISVALID");
        Column platformAIPKColumn = Column.getColumn(platformAITable, "ID");
        Column predictionIDColumn = Column.getColumn(platformAITable, predictionIDColumnName);

        if ("reopenprediction".equalsIgnoreCase(action))
        {
            tableName = "ZIA_ReopenPrediction";
            columnName = "VERIFIEDON";
            platformAITable = "ZIA_Reopen_PlatformAI_Prediction";
            pkColumnName = "ID";
            predictionIDColumnName = "PREDICTIONID";

            // Column objects are bound to a table name when created, so all of them are rebuilt
            // after the table switches to the reopen one.
            pkColumn = Column.getColumn(tableName, pkColumnName);
            predictionColumn = Column.getColumn(tableName, "PREDICTION");
            mailContentColumn = Column.getColumn(tableName, "MAILCONTENT");
            isValidColumn = Column.getColumn(tableName, "ISVALID");
            platformAIPKColumn = Column.getColumn(platformAITable, "ID");
            predictionIDColumn = Column.getColumn(platformAITable, predictionIDColumnName);
        }

        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable(tableName));
        selectQuery.addSelectColumn(pkColumn);
        selectQuery.addSelectColumn(predictionColumn);
        selectQuery.addSelectColumn(mailContentColumn);
        selectQuery.addSelectColumn(isValidColumn);
        selectQuery.addSelectColumn(platformAIPKColumn);
        selectQuery.addSelectColumn(predictionIDColumn);

        // MODULEID and VERIFIED_ACTION are selected only for approval, which reads them in
        // processApprovalVerifiedData.
        if("approvalprediction".equalsIgnoreCase(action)) {
            selectQuery.addSelectColumn(Column.getColumn(tableName, "MODULEID"));
            selectQuery.addSelectColumn(Column.getColumn(tableName, "VERIFIED_ACTION"));
        }

        Criteria cri = new Criteria(Column.getColumn(tableName, columnName), fromTime, 5);
        cri = cri.and(new Criteria(Column.getColumn(tableName, columnName), toTime, 6));

        selectQuery.setCriteria(cri);
        // The platform AI table is joined on PREDICTIONID. Callers tell platform-predicted rows
        // apart by whether a joined row exists.
        selectQuery.addJoin(new Join(tableName, platformAITable, new String[]{pkColumnName}, new String[]{predictionIDColumnName}, 1));

        DataObject dobj = ResourcesUtil.getInstance().get(selectQuery);
        logger.log(Level.FINE, "dobj in update training::{0}", dobj);

        return dobj;
    }

    /**
     * Turns verified approval predictions into training text. Valid predictions that did not come
     * from the platform AI add nothing.
     */
    public static void processApprovalVerifiedData(Long portalID) throws Exception {

        logger.log(Level.INFO, "inside processApprovalverification");
        JSONObject customDataSet=new JSONObject();
        JSONArray label_1_array=new JSONArray();
        JSONArray label_2_array=new JSONArray();
        JSONArray label_3_array=new JSONArray();
        DataObject verifiedDO = AIUtil.getTechVerifiedDataForUpdate(portalID, "approvalprediction");
        Iterator itr=verifiedDO.getRows("ZIA_ApprovalPrediction");

        ArrayList<String> label_1_list = new ArrayList<>();
        ArrayList<String> label_2_list = new ArrayList<>();
        ArrayList<String> label_3_list = new ArrayList<>();

        while(itr.hasNext())
        {
            Row row=(Row)itr.next();
            Long id = row.getLong("ID");
            String prediction = (String)row.get("PREDICTION");
            String mailContent = (String)row.get("MAILCONTENT");
            Boolean isValid = (Boolean)row.get("ISVALID");
            Long verifiedAction = row.getLong("VERIFIED_ACTION");

            Row platformAIRow = verifiedDO.getRow("ZIA_Approval_PlatformAI_Prediction", new Criteria(Column.getColumn("ZIA_Approval_PlatformAI_Prediction", "PREDICTIONID"), id, 0));
            boolean isPlatformAIPredicted = platformAIRow != null;

            // Line breaks are flattened because the dataset file stores one "<label>;<text>" entry
            // per line.
            mailContent = mailContent.replaceAll("\n", " ");
            mailContent = mailContent.replaceAll("\r", " ");

            // A prediction marked invalid is relabelled with the technician's VERIFIED_ACTION:
            // Approve to label_1, Reject to label_2, Need Clarification to label_3. The action ids
            // come from the cached ZIA_ApprovalAction map.
            if(!isValid) {
                Long approveID = AIUtil.getApprovalActionId("Approve");
                Long rejectID = AIUtil.getApprovalActionId("Reject");
                Long needClarificationID = AIUtil.getApprovalActionId("Need Clarification");
                if(verifiedAction.equals(approveID)) {
                    // Each label's list removes duplicates within that label; the same text can
                    // still appear under two labels.
                    if (!label_1_list.contains(mailContent)) {
                        label_1_array.put(mailContent);
                        label_1_list.add(mailContent);
                    }
                }
                else if(verifiedAction.equals(rejectID)) {
                    if (!label_2_list.contains(mailContent)) {
                        label_2_array.put(mailContent);
                        label_2_list.add(mailContent);
                    }
                }
                else if(verifiedAction.equals(needClarificationID)) {
                    if (!label_3_list.contains(mailContent)) {
                        label_3_array.put(mailContent);
                        label_3_list.add(mailContent);
                    }
                }
            } else if(isPlatformAIPredicted) {
                String module = ZIAModuleMapper.getInstance().getModuleName(row.getLong("MODULEID"));
                if(prediction.equalsIgnoreCase("Approve")) {
                    if (!label_1_list.contains(mailContent)) {
                        label_1_array.put(mailContent);
                        label_1_list.add(mailContent);
                    }
                } else if(prediction.equalsIgnoreCase("Reject")) {
                    if (!label_2_list.contains(mailContent)) {
                        label_2_array.put(mailContent);
                        label_2_list.add(mailContent);
                    }
                } else if(prediction.equalsIgnoreCase("Need Clarification")) {
                    if(module.equalsIgnoreCase("Request")) {
                        if (!label_3_list.contains(mailContent)) {
                            label_3_array.put(mailContent);
                            label_3_list.add(mailContent);
                        }
                    }
                }
            }
        }
        // The full lists are stored under "verified-emailapproval". getDiffBasedCustomDataset
        // compares them with the verified file on disk, and both the full set and the diff are
        // passed to training.
        customDataSet.put("verified-emailapproval", new JSONObject().put("label_1", label_1_array)
                .put("label_2", label_2_array).put("label_3", label_3_array));

        if(label_1_array.length() > 0 || label_2_array.length() > 0 || label_3_array.length() > 0)
        {
            JSONObject customDatasetDiff = AIUtil.getDiffBasedCustomDataset("approvalprediction", customDataSet);
            TrainingParameter trParams = new TrainingParameter();
            trParams.setActionName("approvalprediction").setUpdateSchedule(true);
            trParams.setCustomDataset(customDataSet);
            trParams.setCustomDatasetDiff(customDatasetDiff);

            AIUtil.traincustomizedData(trParams, false);

            logger.log(Level.INFO, "Approval data customized successfully");
        }
    }

    /**
     * Builds label_1 and label_2 additions from verified reopen predictions; "deleted" is always
     * empty. Training runs only when at least one text was collected.
     */
    public static void processReopenVerifiedData(Long portalID) throws Exception {

        logger.log(Level.INFO, "inside processreopenverification");
        JSONObject label1DiffData = new JSONObject();
        JSONObject label2DiffData = new JSONObject();
        label1DiffData.put("deleted", new JSONArray());
        label2DiffData.put("deleted", new JSONArray());

        JSONArray label_1_array=new JSONArray();
        JSONArray label_2_array=new JSONArray();
        DataObject verifiedDO = AIUtil.getTechVerifiedDataForUpdate(portalID, "reopenprediction");
        Iterator itr=verifiedDO.getRows("ZIA_ReopenPrediction");

        ArrayList label_1_list = new ArrayList();
        ArrayList label_2_list = new ArrayList();

        while(itr.hasNext()) {
            Row row = (Row) itr.next();
            Long id = row.getLong("ID");
            String prediction = (String) row.get("PREDICTION");
            String mailContent = (String) row.get("MAILCONTENT");
            Boolean isValid = (Boolean) row.get("ISVALID");

            Row platformAIRow = verifiedDO.getRow("ZIA_Reopen_PlatformAI_Prediction", new Criteria(Column.getColumn("ZIA_Reopen_PlatformAI_Prediction", "PREDICTIONID"), id, 0));
            boolean isPlatformAIPredicted = platformAIRow != null;

            mailContent = mailContent.replaceAll("\n", " ");
            mailContent = mailContent.replaceAll("\r", " ");

            // An "Unable to predict" row goes to label_1 when verified valid and to label_2
            // otherwise.
            if(prediction.equalsIgnoreCase("Unable to predict")) {
                if (isValid) {
                    if (!label_1_list.contains(mailContent)) {
                        label_1_array.put(mailContent);
                        label_1_list.add(mailContent);
                    }
                } else {
                    if (!label_2_list.contains(mailContent)) {
                        label_2_array.put(mailContent);
                        label_2_list.add(mailContent);
                    }
                }
            } else if(!isValid && prediction.equalsIgnoreCase("Reopen")) {//verified action is expected to be "Retain Closure"
                if (!label_1_list.contains(mailContent)) {
                    label_2_array.put(mailContent);
                    label_1_list.add(mailContent);
                }
            } else if(!isValid && prediction.equalsIgnoreCase("Retain Closure")) {//verified action is expected to be "Reopen"
                if (!label_2_list.contains(mailContent)) {
                    label_1_array.put(mailContent);
                    label_2_list.add(mailContent);
                }
            } else if(isValid && isPlatformAIPredicted) {
                if (prediction.equalsIgnoreCase("Reopen")) {
                    if (!label_1_list.contains(mailContent)) {
                        label_1_array.put(mailContent);
                        label_1_list.add(mailContent);
                    }
                } else {
                    if (!label_2_list.contains(mailContent)) {
                        label_2_array.put(mailContent);
                        label_2_list.add(mailContent);
                    }
                }
            }

        }
        label1DiffData.put("added", label_1_array);
        label2DiffData.put("added", label_2_array);
        if(label_1_array.length() > 0 || label_2_array.length() > 0) {

            // isBalancedData adds the counts in the custom file. A balanced result deletes the
            // BALANCED_REOPEN property; an imbalanced one stores "false" there and raises a
            // notification.
            Boolean isBalancedData = AIUtil.isBalancedData(label_1_array, label_2_array, "reopenprediction");
            logger.log(Level.INFO, "isBalancedData in tech verification::{0}", isBalancedData);
            if (isBalancedData) {
                AIUtil.setDataBalancedStatus("delete", "reopenprediction");
            } else {
                AIUtil.setDataBalancedStatus(isBalancedData.toString(), "reopenprediction");
            }

            TrainingParameter trParams = new TrainingParameter();
            trParams.setLabel2JSON(label2DiffData).setLabel1JSON(label1DiffData).setActionName("reopenprediction");
            AIUtil.traincustomizedData(trParams, false);

            logger.log(Level.INFO, "Reopen data customized successfully");
        }
    }

    /**
     * Approval and reopen training is recorded as COMPLETED with a start time straight away. Other
     * actions start as INPROGRESS. The detail is added through the API as the parameter's user,
     * and the stored bean is returned.
     */
    public static TrainingDetail createHistory(TrainingHistoryParameter historyParams, String actionname) throws Exception {

        TrainingDetail history = (TrainingDetail) EntityBeanObject.getNewBeanObject(Entity.getByName("zia_training_detail"));
        history.setModuleId(historyParams.getModuleId());
        history.setJob(historyParams.getJobId());
        history.setFirstRecord(historyParams.getFirstRecord());
        history.setLastRecord(historyParams.getLastRecord());
        history.setRecordCount(historyParams.getRecordCount());
        history.setOperation(historyParams.getOperation());

        if(actionname.equalsIgnoreCase("approvalprediction") || actionname.equalsIgnoreCase("reopenprediction"))
        {
            history.setStartTime(System.currentTimeMillis());
            history.setStatus("COMPLETED");
        }
        else
        {
            history.setStatus("INPROGRESS");
        }

        APIRequest newRequest = SDPAPIUtil.invokeAddAPI("zia_training_detail", null, history, historyParams.getUserId(), true, true, false, false, null, false, false);

        history = (TrainingDetail) newRequest.er.getData();

        return history;
    }

    /**
     * Returns the module's AI_TrainingJob id, creating a "default training" row when there is
     * none. The lookup uses the cached table from getTrainingJobDO.
     */
    public static Long getTrainingJobID(Long moduleID, Long rowcount) throws Exception {
        Criteria crit = new Criteria(Column.getColumn("AI_TrainingJob", "MODULEID"), moduleID, 0);
        DataObject trainingJob = getTrainingJobDO().getDataObject("AI_TrainingJob", crit);
        Long jobId = null;

        if (!trainingJob.isEmpty()) {
            Row jobRow = trainingJob.getRow("AI_TrainingJob");
            jobId = jobRow.getLong("JOBID");
            logger.log(Level.INFO, "job available::{0}", jobId);
        } else {
            trainingJob = ResourcesUtil.getInstance().constructDataObject();
            Row jobRow = new Row("AI_TrainingJob");
            jobRow.set("NAME", "default training");
            jobRow.set("MODULEID", moduleID);
            String action = AIModuleDAO.getInstance().getModule(moduleID).getAction();
            Long rowCount;
            // For a new approval or reopen job, ROWS is the default dataset size. For other
            // actions it is rowcount, or 0 when rowcount is null.
            if (action.equals("approvalprediction") || action.equals("reopenprediction")) {
                rowCount = getTrainingRecordCount(action, "default");
            } else {
                rowCount = rowcount == null ? 0L : rowcount.longValue();
            }
            jobRow.set("ROWS", rowCount);
            trainingJob.addRow(jobRow);
            ResourcesUtil.getInstance().add(trainingJob);

            // JOBID is read back from the same Row object after the add.
            jobId = jobRow.getLong("JOBID");
            logger.log(Level.INFO, "job created ::jobid::{0}", jobId);
        }
        return jobId;
    }

    public static Long getTrainingJobID(Long moduleID) throws Exception {
        return getTrainingJobID(moduleID, null);
    }

    public static Long getTrainingJobID(TrainingParameter trParams) throws Exception {
        // The parameter's module id and row count are passed through. The row count is used only
        // when a new job has to be created.
        return getTrainingJobID(trParams.getAimodule().getId(), Long.valueOf(trParams.getRowCount()));
    }

    /**
     * Approval sizes come from ApprovalPrediction, and 0 when it cannot be loaded. Other actions
     * count the non-blank lines of the English dataset file, 0 when the file is missing; a file
     * with 120 entries and 3 blank lines gives 120.
     */
    public static Long getTrainingRecordCount(String action, String datasetType) throws Exception {

        if(action.equals("approvalprediction")) {
            try {
                if (datasetType.equalsIgnoreCase("default")) {
                    return ApprovalPrediction.getInstance().getDefaultDataSize();
                } else {
                    return ApprovalPrediction.getInstance().getTotalDataSize();
                }
            }catch (Throwable t){
                return 0L;
            }
        }

        String filePath = ServiceDeskUtil.getInstance().getServerHomeDir() + File.separator + "ZIA" + File.separator + "dataset" + File.separator;
        String fileName = getDatasetFileName(action, datasetType, "english");
        int rowCount = 0;
        String filePathNew = filePath + fileName;
        if (new File(filePathNew).exists())
        {
            try (FileReader fr = new FileReader(filePathNew);BufferedReader br = new BufferedReader(fr);)
            {
                String line = br.readLine();
                while (line != null)
                {
                    if (!line.trim().equals(""))
                    {
                        rowCount++;
                    }

                    line = br.readLine();
                }
            }
        }

        return (long) rowCount;
    }

    /**
     * Only the request module is checked; other modules return "success" at once. With
     * isDatasetRequired the list holds the records themselves; without it, its first element is
     * the count.
     */
    public static JSONObject getTrainingDataset(TrainingParameter trParams, boolean isDatasetRequired) throws Exception {

        JSONObject resultObject = new JSONObject();
        AIWorkOrderUtil woUtil = AIWorkOrderUtil.getInstance();
        ZiaPredictionModule aimodule = trParams.getAimodule();
        Long recordCount = 0L;
        Long firstRecord = 0L;
        Long lastRecord = 0L;
        String moduleName = aimodule.getName();

        if("request".equalsIgnoreCase(moduleName))
        {
            try {
                List woList;
                // The minimum is min_limit_create or min_limit_update depending on the operation.
                // The parser always uses min_limit_create_for_parser.
                String minimumLimitProperty = trParams.getOperation().equals("create")? "min_limit_create" : "min_limit_update";
                Integer minimumLimit = "parser".equalsIgnoreCase(aimodule.getAction())? Integer.valueOf(AIUtil.getAIProperty("min_limit_create_for_parser")) : Integer.valueOf(AIUtil.getAIProperty(minimumLimitProperty));
                woList = woUtil.getWOList(null, trParams.getAimodule(), trParams.getOperation(), isDatasetRequired, minimumLimit);

                if(woList.size()>0)
                {
                    recordCount = isDatasetRequired ? Long.valueOf(woList.size()) : ((Integer) woList.get(0)).longValue();
                }

                trParams.setRowCount(recordCount);

                // Failure example: 80 records against a minimum of 100 returns status "failure",
                // recordCount 80 and minLimit 100. rowCount is already set on trParams at that
                // point.
                if (recordCount < minimumLimit.intValue())
                {
                    return resultObject.put("status", "failure")
                            .put("recordCount", recordCount)
                            .put("minLimit", minimumLimit);
                }

                // The corpus file is written only when records were fetched. firstRecord is taken
                // from the list's last element and lastRecord from its first.
                if (isDatasetRequired)
                {
                    trParams.setDataList(woList);
                    File file = AIFileUtil.writeDataIntoFile(trParams);
                    firstRecord = ((AIWorkOrder) woList.get((int) (recordCount - 1))).getWorkOrderId();
                    lastRecord = ((AIWorkOrder) woList.get(0)).getWorkOrderId();
                    trParams.setCorpusPath(file.getPath()).setFirstRecord(firstRecord).setLastRecord(lastRecord);
                }
            }
            catch(Exception e){
                logger.log(Level.SEVERE, "Error in getting the training dataset", e);
                throw e;
            }
        }

        return resultObject.put("status", "success");
    }

    /**
     * Retrains the request module's approval or reopen prediction against its existing job. Any
     * other action returns false without training. fromWizard uses the logged-in user instead of
     * the system user.
     */
    public static boolean traincustomizedData(TrainingParameter trParams, Boolean fromWizard) throws Exception {
        String action = trParams.getActionName();
        String module = "request";
        ZiaPredictionModule aimodule = AIModuleDAO.getInstance().getModule(module, action);
        Long jobId = AIUtil.getTrainingJobID(aimodule.getId());
        Long userId = HdServiceDeskUtil.getInstance().getSystemUser();
        if (fromWizard) {
            userId = HdServiceDeskUtil.getInstance().getUserId();
        }
        TrainingJob jobinfo = new TrainingJob();
        // Approval always trains, as an update, and returns true; its data travels in the custom
        // dataset already set on trParams.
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
            // Reopen trains only when the label diff has at least one added or deleted entry. The
            // job's rows are set to that count.
            Long modifiedCount = getCustomizedEntriesCount(label_1_data,label_2_data);
            if (modifiedCount > 0) {
                logger.log(Level.FINE, "inside traincustomizedData::fromwiz{0}::label 1::{1}::label 2::{2}", new Object[]{fromWizard, label_1_data, label_2_data});
                jobinfo.setId(jobId);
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
     * Sums added and deleted sizes across both labels: label_1 with 3 added and 1 deleted plus
     * label_2 with 2 added gives 6. Both objects must carry both keys.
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
        // Builds notification counts for one action. For approval, global_count is the size of the
        // user's cached id list.
        JSONObject countObj = new JSONObject();
        if ("approvalprediction".equalsIgnoreCase(action)) {
            //Getting Notification Details
            JSONObject ziaJSON = AIUtil.getZia_Global_Approval_Notifications(userId);
            JSONArray zidArray = (JSONArray) ziaJSON.get("id_list");
            int entityCount;
            countObj.put("global_count", zidArray.length());
            // Process for entity level notifications
            if (module != null && entityId != null) {
                entityCount = 0;
                if (isModuleEnabled(module) && !zidArray.isEmpty()) {
                    // Module names without an underscore are mapped to the keys the parent cache
                    // uses.
                    if ("purchaserequest".equalsIgnoreCase(module)) {
                        module = "purchase_request";
                    } else if ("purchaseorder".equalsIgnoreCase(module)) {
                        module = "purchase_order";
                    }
                    HashMap<Long, Long> allUnverifiedZids = AIUtil.getApprovalParentCache().get(module.toLowerCase()).get(entityId);
                    if(allUnverifiedZids != null){
                        entityCount = allUnverifiedZids.size();
                    }
                }
                countObj.put("entity_count", entityCount);
            }
        } else if ("reopenprediction".equalsIgnoreCase(action)) {
            // For reopen, entity_count filters the cached unverified reopen rows to the user's ids
            // and this workorder.
            JSONObject ziaJSON = AIUtil.getZia_Global_Reopen_Notifications(userId);
            JSONArray ziaList = (JSONArray) ziaJSON.get("id_list");
            int entityCount;
            countObj.put("global_count", ziaList.length());
            // check for module and entity level notifications
            if (module != null && entityId != null) {
                entityCount = 0;
                if (ziaList.length() > 0) {
                    Long[] ziaid = new Long[ziaList.length()];
                    for (int i = 0; i < ziaList.length(); i++) {
                        ziaid[i] = Long.valueOf(ziaList.get(i).toString());
                    }
                    Criteria crit = new Criteria(Column.getColumn("ZIA_ReopenPrediction", "ID"), ziaid, 8);
                    crit = crit.and(new Criteria(Column.getColumn("ZIA_ReopenPrediction", "WORKORDERID"), entityId, 0));
                    DataObject ziaObj = AIUtil.getUnverifiedReopenDO().getDataObject("ZIA_ReopenPrediction", crit);
                    if (!ziaObj.isEmpty()) {
                        entityCount = ziaObj.size("ZIA_ReopenPrediction");
                    }
                }
                countObj.put("entity_count", entityCount);
            }
        } else if ("parser".equalsIgnoreCase(action)) {
            // The parser reports only entity_count, the sum of pending property and action
            // notifications; a failure gives 0.
            try {
                Map<String, Integer> countMap = ZiaParserNotificationUtil.getInstance().getZiaParserNotificationsCountMap(module, entityId, userId);
                int notificationsCount = countMap.get("properties") + countMap.get("actions");
                countObj.put("entity_count", notificationsCount);
            } catch (Exception ex) {
                logger.log(Level.SEVERE, "Exception occurred while getting parser notifications count", ex);
                countObj.put("entity_count", 0);
            }
        }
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
        // Same counts, for the logged-in user.
        Long userId = ServiceDeskUtil.getInstance().getUserId();
        return getNotificationsCount(module,entityId,action,userId);
    }

    /**
     * Actions older than 24 hours show as a localized "<n> days ago" in whole days, so 50 hours
     * gives 2. Newer ones show the clock time with minutes zero-padded: 00:07 gives "12:07 AM" and
     * 15:30 gives "3:30 PM".
     */
    public static String getTimeToDisplay(Long actionDate) throws Exception {
        SDResourceBundle bnd = new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId());
        Long currDate = System.currentTimeMillis();
        Long diff = currDate - actionDate;
        Long hrs = diff / (60 * 1000) / 60;
        String time = "";
        if (hrs >= 24) {
            Long days = hrs / 24;
            time = bnd.getString("common.d.ago", new Object[]{days});
        } else {
            // Shown as a 12-hour clock time with an AM/PM suffix
            Calendar cal = Calendar.getInstance();
            cal.setTimeInMillis(actionDate);
            String minitues = String.valueOf(cal.get(Calendar.MINUTE));
            if (cal.get(Calendar.MINUTE) < 10) {
                minitues = "0" + minitues;
            }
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

    /**
     * All reopen predictions with no VERIFIEDBY, cached under "ZIA_UNVERIFIED_REOPEN_DO" and tied
     * to the ZIA_ReopenPrediction table.
     */
    public static DataObject getUnverifiedReopenDO() throws Exception {
        List tableNames = new ArrayList();
        tableNames.add("ZIA_ReopenPrediction");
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
        // Cached per helpdesk, keyed by the name plus the MDHThreadLocal helpdesk, and tied to
        // HelpDeskAdditionalInfo. The add and delete helpers below change the returned maps in
        // place and do not write them back.
        HashMap<String, HashMap<Long, HashMap<Long, Long>>> parentCache = (HashMap<String, HashMap<Long, HashMap<Long, Long>>>) CacheUtil.getFromCache("ZIA_APPROVALPREDICTION_PARTIALDATA", MDHThreadLocal.getHelpdesk());
        if (parentCache == null) {
            logger.log(Level.INFO, "Constructing the Parent Cache for Zia Approval Prediction");
            SelectQuery query = ZIAModuleMapper.getInstance().getAllPredictionDetailsQuery("approvalprediction", new String[]{"ID", "ZID", "MODULEID", "ACTION_DATE"});
            Criteria verifiedByCriteria = new Criteria(Column.getColumn("ZIA_ApprovalPrediction", "VERIFIEDBY"), null, 0);
            query.setCriteria(verifiedByCriteria);
            DataObject unverifiedDo = ResourcesUtil.getInstance().get(query);
            parentCache = new HashMap<>();
            // Disabled modules get no key at all, so callers check isModuleEnabled before calling
            // get(module).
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
                    // A prediction enters the cache only if its ZID has a row in the module's
                    // mapper table, which supplies ENTITY_ID. Predictions 11 and 12 on change 300
                    // become {"change": {300: {11: t1, 12: t2}}}.
                    Criteria mapperCriteria = new Criteria(Column.getColumn(mapperTable, "ZID"), predictionRow.getLong("ZID"), 0);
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
                parentCache.put(module, entityMap);
            }
            CacheUtil.addToCache("ZIA_APPROVALPREDICTION_PARTIALDATA", MDHThreadLocal.getHelpdesk(), parentCache, Collections.singletonList("HelpDeskAdditionalInfo"));
            logger.log(Level.INFO, "Parent Cache for Zia Approval Prediction constructed successfully");
        }
        return parentCache;
    }

    /**
     * Adds the new prediction under its entity, creating the entity's map on first use. module
     * must be a parent cache key, in the underscore form.
     */
    public static void addApprovalNotificationToParentCache(String module, long entityId, long zapId, long actionDate) throws Exception {
        HashMap<Long, HashMap<Long, Long>> moduleMap = getApprovalParentCache().get(module);
        if (moduleMap.containsKey(entityId)) {
            moduleMap.get(entityId).put(zapId, actionDate);
        } else {
            HashMap<Long, Long> predictionMap = new HashMap<>();
            predictionMap.put(zapId, actionDate);
            moduleMap.put(entityId, predictionMap);
        }
    }

    /**
     * Removes one prediction from the parent cache and from every technician's id list.
     */
    public static void deleteApprovalNotificationFromParentCache(String module, long entityId, long id) throws Exception {
        getApprovalParentCache().get(module.toLowerCase()).get(entityId).remove(Long.valueOf(id));
        deleteApprovalNotificationFromChildCache(id);
    }

    /**
     * Removes the whole entity from the parent cache, then removes each of its prediction ids from
     * the technicians' lists.
     */
    public static void deleteApprovalNotificationFromParentCache(String module, long entityId) throws Exception {
        Long[] ids = getApprovalParentCache().get(module.toLowerCase()).remove(Long.valueOf(entityId)).keySet().toArray(new Long[0]);
        for (Long id : ids) {
            deleteApprovalNotificationFromChildCache(id);
        }
    }

    /**
     * For each technician who holds ZiaVerifier and can see the entity, puts zapId in front of
     * their cached id list. getZia_Global_Approval_Notifications runs first for every technician
     * and builds the list if it was not cached.
     */
    public static void addApprovalNotificationToChildCache(String module, long entityId, long zapId) throws Exception {
        List tableNames = new ArrayList();
        tableNames.add("SDAuthorizedRole");
        tableNames.add("AaaImpliedRole");
        ArrayList<Long> techs = new ArrayList<>(ServiceDeskUtil.getInstance().getAllTechnician().keySet());
        for (Long tech : techs) {
            long techId = tech;
            JSONObject approvalNotificationsJSON = getZia_Global_Approval_Notifications(techId);
            if (ServiceDeskUtil.getInstance().isUserContainsRole("ZiaVerifier", Long.valueOf(techId)) && isEntityInScope(module, entityId, techId)) {
                // The new prediction goes to the front of the technician's list
                JSONArray idsInQueue = new JSONArray();
                idsInQueue.put(zapId);
                idsInQueue.putAll(approvalNotificationsJSON.getJSONArray("id_list"));
                approvalNotificationsJSON.put("id_list", idsInQueue);
                CacheUtil.updateToLRUCache("ZIA_APPROVAL_NOTIFICATIONS", techId, approvalNotificationsJSON, tableNames);
            }
        }
    }

    /**
     * Removes the first occurrence of id from each technician's list. Only lists that changed are
     * written back to the LRU cache.
     */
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
                    idList.remove(i);
                    approvalNotificationsJSON.put("id_list", idList);
                    CacheUtil.updateToLRUCache("ZIA_APPROVAL_NOTIFICATIONS", techId, approvalNotificationsJSON, tableNames);
                    break;
                }
            }
        }
    }

    /**
     * Returns {"id_list": [...]} holding the unverified approval prediction ids the user may see,
     * newest action date first. The list is empty when approval prediction is off. It is built
     * once per user and kept in the "ZIA_APPROVAL_NOTIFICATIONS" LRU cache.
     */
    public static JSONObject getZia_Global_Approval_Notifications(Long userId) throws Exception {
        logger.log(Level.INFO, "inside getzia_global");
        JSONObject returnJSON = new JSONObject();
        if (!AIModuleDAO.getInstance().isZiaActionEnabled("request", "approvalprediction")) {
            return returnJSON.put("id_list", new JSONArray());
        }
        List tableNames = new ArrayList();
        tableNames.add("SDAuthorizedRole");
        tableNames.add("AaaImpliedRole");
        tableNames.add("HelpDeskAdditionalInfo");

        returnJSON = (JSONObject) CacheUtil.getFromLRUCache("ZIA_APPROVAL_NOTIFICATIONS",userId);
        if (returnJSON == null) {
            logger.log(Level.INFO, "Constructing the Child Cache for Zia Approval Prediction");
            try {
                returnJSON = new JSONObject();
                // We need to copy the cache we retrieved from getApprovalParentCache as we need to remove the elements
                // without modifying the parent cache
                HashMap<String, HashMap<Long, HashMap<Long, Long>>> parentCache = new HashMap<>();
                for (Map.Entry<String, HashMap<Long, HashMap<Long, Long>>> moduleEntry : getApprovalParentCache().entrySet()) {
                    // Only the module level is copied: each module's entity map is new, but the
                    // per-entity prediction maps are shared. retainAll on the key sets below
                    // therefore trims only the copies.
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

                        // Entity ids are narrowed by running the module's scoping query over them;
                        // ids the query does not return are dropped from the copy.
                        Criteria workorderIdCrit = new Criteria(entityIdColumn, moduleMap.keySet().toArray(), 8);
                        query.setCriteria(workorderIdCrit);
                        query = WorkOrderUtil.getInstance().applyRequestScoping(query, userId);

                        DataObject moduleDO = ResourcesUtil.getInstance().get(query);
                        Iterator<Row> iter = moduleDO.getRows("WorkOrder");
                        while (iter.hasNext()) {
                            Row entityRow = iter.next();
                            entityList.add(entityRow.getLong("WORKORDERID"));
                        }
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
                        ReleaseAuthUtil.getInstance().applyScopingRulesForSelectQuery(query,userId);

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

                    // Purchase orders and purchase requests are kept or dropped as a whole by
                    // role, with no per-entity scoping.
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
                // The TreeMap is keyed by action date in reverse order, so ids come out newest
                // first.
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
                throw e;
            }
        }
        logger.log(Level.FINE, "return obj::{0}", returnJSON);
        return returnJSON;
    }


/**
 * Reopen version of the approval list: ids of unverified reopen predictions on requests visible to
 * the user. It needs Requests enabled plus the ViewRequests and ZiaVerifier roles; otherwise an
 * empty list is cached. The cache entry is per user under "ZIA_REOPEN_NOTIFICATIONS".
 */
public static JSONObject getZia_Global_Reopen_Notifications(Long userId) throws Exception
    {
        Logger.getLogger(AIUtil.class.getName()).log(Level.INFO,"inside getzia_global_reopen");
        JSONObject  returnJSON = new JSONObject();
        if(!AIModuleDAO.getInstance().isZiaActionEnabled("request","reopenprediction")){
            return returnJSON.put("id_list", new JSONArray());
        }
        
        List tableNames = new ArrayList();
        tableNames.add("ZIA_ReopenPrediction");
        tableNames.add("SDAuthorizedRole");
        tableNames.add("AaaImpliedRole");
        returnJSON = (JSONObject) CacheUtil.getFromCache("ZIA_REOPEN_NOTIFICATIONS",userId,tableNames,false);
        if(returnJSON == null) {
            try{
                returnJSON = new JSONObject();
                JSONArray permittedIDs = new JSONArray();
                if (ServiceDeskUtil.getInstance().isModuleEnabled("Requests") && ServiceDeskUtil.getInstance().isUserContainsRole("ViewRequests", userId)
                && ServiceDeskUtil.getInstance().isUserContainsRole("ZiaVerifier", userId)) {
                SelectQuery query = new SelectQueryImpl(Table.getTable("ZIA_ReopenPrediction"));
                Join join = new Join("ZIA_ReopenPrediction", "WorkOrder",
                    new String[]{"WORKORDERID"}, new String[]{"WORKORDERID"}, 1);
                query.addJoin(join);
                query.addSelectColumn(Column.getColumn("ZIA_ReopenPrediction", "ID"));
                query.addSelectColumn(Column.getColumn("ZIA_ReopenPrediction", "WORKORDERID"));
                query.addSelectColumn(Column.getColumn("WorkOrder", "WORKORDERID"));
                query = WorkOrderUtil.getInstance().applyRequestScoping(query, userId);

                // The scoping call may set its own criteria. VERIFIEDBY is ANDed onto them rather
                // than replacing them.
                Criteria existingCriteria = query.getCriteria();
                // Add VERIFIEDBY criteria
                Criteria ziaCriteria = new Criteria(Column.getColumn("ZIA_ReopenPrediction", "VERIFIEDBY"), null, 0);
                existingCriteria = (existingCriteria != null) ? existingCriteria.and(ziaCriteria) : ziaCriteria;
                query.setCriteria(existingCriteria);
                logger.log(Level.FINE,"final query::{0}",RelationalAPI.getInstance().getSelectSQL(query));

                DataObject dataObject = ResourcesUtil.getInstance().get(query);
                logger.log(Level.FINE,"dob::{0}",dataObject);
                Iterator itr = dataObject.getRows("ZIA_ReopenPrediction");
                
                    while(itr.hasNext()){
                    Row row = (Row)itr.next();
                    permittedIDs.put(row.get("ID"));
                    logger.log(Level.FINE,"row::{0}",row);
                    }
                }
                returnJSON.put("id_list", permittedIDs);
            CacheUtil.addToCache("ZIA_REOPEN_NOTIFICATIONS",userId,returnJSON,tableNames);
            }
            catch(Exception e){
                logger.log(Level.SEVERE,"Exception in getZia_Global_Reopen_Notifications",e);
                throw e;
            }
        }
        logger.log(Level.FINE,"return obj::{0}",returnJSON);
        return returnJSON;
    }

      /**
       * Pages the user's approval ids into display objects. Defaults are start_index 1 and
       * row_count 10. Paging is applied to the id list in memory, which is already newest first,
       * not in SQL.
       */
      public static JSONObject getZiaApprovalNotifications(APIRequest apiRequest) throws Exception{
        ListInfo listInfo = apiRequest.inputData.listInfoObj;
        JSONArray arr = new JSONArray();
        Long userId = ServiceDeskUtil.getInstance().getUserId();
        JSONObject returnJSON = new JSONObject();
        JSONObject listinfo = new JSONObject();
        if(listInfo != null){
            listinfo = listInfo.getListInfo();
        }
        int startindex = 1;
        int rowcount = 10;
        JSONObject ziaJSON = getZia_Global_Approval_Notifications(userId);
        JSONArray ziaList = (JSONArray)ziaJSON.get("id_list");
        int totalPrediction = ziaList.length();
        boolean hasMoreRows = true;
        if(totalPrediction > 0){
            ArrayList<Long> totalZiaIds = new ArrayList<>();
            ArrayList<Long> queryZiaIds = new ArrayList<>();
            for(int i=0;i<ziaList.length();i++){
            totalZiaIds.add(ziaList.getLong(i));
            }
            SelectQuery sql = ZIAModuleMapper.getInstance().getAllPredictionDetailsQuery("approvalprediction",new String[]{"ID","ZID","ACTION_DATE", "APPROVALID", "MAILCONTENT", "PREDICTION"});
            Join join = new Join("ZIA_ApprovalPrediction", "ApprovalDetails", new String[] { "APPROVALID" },
					new String[] { "APPROVALID" }, 1);
            sql.addJoin(join);
            sql.addSelectColumn(Column.getColumn("ApprovalDetails", "APPROVALID"));
            sql.addSelectColumn(Column.getColumn("ApprovalDetails", "EMAIL"));
            sql.addSelectColumn(Column.getColumn("ApprovalDetails", "APPROVAL_STAGEID"));
            if(!listinfo.isEmpty()){
                if(listinfo.has("search_criteria")){
                    // search_criteria narrows the list to the ids of one module and entity that
                    // are also in the user's list. totalPrediction becomes that narrowed count.
                    JSONArray searchCriteriaArr = listinfo.getJSONArray("search_criteria");
                    String module = "";
                    long entity = 0L;
                    for(int i=0;i<searchCriteriaArr.length();i++){
                        JSONObject searchCriteria = searchCriteriaArr.getJSONObject(i);
                        String field = searchCriteria.getString("field");
                        if(field.equals("module")){
                            module = searchCriteria.getString("value");
                        }
                        if(field.equals("entity")){
                            entity = searchCriteria.getLong("value");
                        }
                    }
                    Object[] zidsForEntity = ZIAModuleMapper.getInstance().getZapIdsForEntity(module, entity);
                    for (Object zid : zidsForEntity) {
                        if(totalZiaIds.contains(zid)){
                            queryZiaIds.add((Long)zid);
                        }
                    }
                    totalPrediction = queryZiaIds.size();
                }
                if(listinfo.has("start_index")){
                    startindex = listinfo.getInt("start_index");
                }
                if(listinfo.has("row_count")){
                    rowcount = listinfo.getInt("row_count");
                }
                SortColumn sc = new SortColumn(Column.getColumn("ZIA_ApprovalPrediction", "ACTION_DATE"), false);
                sql.addSortColumn(sc);
                if(listinfo.has("search_criteria")){
                    // Example: start_index 11, row_count 10 and 15 ids takes sublist(10, 15), the
                    // last five. The upper bound is capped at the list size.
                    int endIndex = Math.min(startindex + rowcount - 1, queryZiaIds.size()); // To prevent IndexOutOfBounds
                    queryZiaIds = (ArrayList<Long>) queryZiaIds.subList(startindex - 1, endIndex).stream().filter(Objects::nonNull).collect(Collectors.toList());
                }
                else{
                    int endIndex = Math.min(startindex + rowcount - 1, totalZiaIds.size()); // To prevent IndexOutOfBounds
                    queryZiaIds.addAll(totalZiaIds.subList(startindex - 1, endIndex));
                }
                Criteria existingCriteria = sql.getCriteria();
                Criteria idsCri = new Criteria(Column.getColumn("ZIA_ApprovalPrediction", "ID"), queryZiaIds.toArray(), 8);
				existingCriteria = (existingCriteria != null) ? existingCriteria.and(idsCri) : idsCri;
				sql.setCriteria(existingCriteria);
                logger.log(Level.INFO,"rowcount after::{0}",rowcount);
            }
            logger.log(Level.FINE,"sql::{0}",RelationalAPI.getInstance().getSelectSQL(sql));
            DataObject ziaNotificationDO = DataAccessUtil.getInstance().get(sql);
            HashMap<Long, JSONObject> indexMap = new HashMap<>();
            // Rows are grouped per module from that module's mapper table. Each prediction becomes
            // a display object keyed by prediction id, and the entity ids are collected so
            // subjects can be fetched in one query per module.
            for(String module : getModuleRoleMap().keySet()){

                HashMap<Long, ArrayList<Long>> entityIdVsPredictionID = new HashMap<>();
                Iterator<Row> moduleDOIter = ziaNotificationDO.getRows(ZIAModuleMapper.getInstance().getModuleMapperTable(module));
                while (moduleDOIter.hasNext()) {
                    Row mapperRow = moduleDOIter.next();
                    long entityId = (long) mapperRow.getLong("ENTITY_ID");
                    long zid = (long) mapperRow.getLong("ZID");
                    Row predictionRow = ziaNotificationDO.getRow("ZIA_ApprovalPrediction", new Criteria(Column.getColumn("ZIA_ApprovalPrediction", "ZID"), zid, 0));
                    long predictionId = (long) predictionRow.getLong("ID");
                    Long approvalId =  (Long)predictionRow.get("APPROVALID");
                    String mailId = (String)ziaNotificationDO.getRow("ApprovalDetails", new Criteria(Column.getColumn("ApprovalDetails", "APPROVALID"), approvalId , 0)).get("EMAIL");
                    entityIdVsPredictionID.computeIfAbsent(entityId, k -> new ArrayList<>()).add(predictionId);
                    
                    JSONObject propsJSON = new JSONObject();
                    propsJSON.put("id", predictionId);
                    propsJSON.put("module",module);
                    propsJSON.put("entity_id",entityId);
                    propsJSON.put("acted_on",getTimeToDisplay((Long)predictionRow.get("ACTION_DATE")));
                    propsJSON.put("mail_id", mailId);
                    propsJSON.put("mail_content",predictionRow.get("MAILCONTENT").toString());
                    propsJSON.put("predicted_action", predictionRow.get("PREDICTION"));
                    indexMap.put(predictionId, propsJSON);
                }

                if (entityIdVsPredictionID.isEmpty()) {
                    logger.log(Level.INFO, "No Rows found for the Module : {0}", module);
                    continue;
                }
                String table = "";
                String pkColumn = "";
                String subjectColumn = "";
                String url = "";
                List<String> selectedColumns = new ArrayList<>();
                // Per module: the table holding the subject and the URL pattern to use. Purchase
                // orders show POCUSTOMID instead of the numeric id.
                if (module.equals("request")) {
                    table = "WorkOrder";
                    pkColumn = "WORKORDERID";
                    subjectColumn = "TITLE";
                    url = "/WorkOrder.do?woMode=viewWO&woID=${entityID}";
                } else if (module.equals("change")) {
                    table = "ChangeDetails";
                    pkColumn = "CHANGEID";
                    subjectColumn = "TITLE";
                    url = "/ui/changes?entity_id=${entityID}&mode=detail";
                } else if (module.equals("release")) {
                    table = "ReleaseDetails";
                    pkColumn = "RELEASEID";
                    subjectColumn = "TITLE";
                    url = "/ui/releases?entity_id=${entityID}&mode=detail";
                } else if (module.equals("purchase_request")) {
                    table = "PurchaseRequest";
                    pkColumn = "REQUESTID";
                    subjectColumn = "SUBJECT";
                    url = "/PurchaseRequest.do?task=viewPR&requestId=${entityID}&sectionLoad=false";
                } else if (module.equals("purchase_order")) {
                    table = "PurchaseOrder";
                    pkColumn = "PURCHASEORDERID";
                    subjectColumn = "PONAME";
                    url = "/PurchaseOrder.do?module=view&poID=${entityID}";
                    selectedColumns.add("POCUSTOMID");
                }
                selectedColumns.add(subjectColumn);
                Criteria modCriteria = new Criteria(Column.getColumn(table, pkColumn), entityIdVsPredictionID.keySet().toArray(), 8);
                DataObject modSubjectDO = DBUtilities.getInstance().getSelectedDO(table, modCriteria, selectedColumns);

                for (long entityId : entityIdVsPredictionID.keySet()) {
                    Row row = modSubjectDO.getRow(table, new Criteria(Column.getColumn(table, pkColumn), entityId, 0));
                    String entityIdValue;
                    if(module.equals("purchase_order")){
                        entityIdValue = row.get("POCUSTOMID").toString();
                    }else{
                        entityIdValue = String.valueOf(entityId);
                    }
                    String subjectValue = row.get(subjectColumn).toString();
                    String urlValue = url.replace("${entityID}", entityIdValue);

                    for (long predictionId : entityIdVsPredictionID.get(entityId)) {
                        JSONObject propsJSON = indexMap.get(predictionId);
                        if (propsJSON != null) {
                            propsJSON.put("subject", subjectValue);
                            propsJSON.put("helpdesk_Url", urlValue);
                            propsJSON.put("entity_id", entityIdValue);
                        }
                    }
                }      
                   
            }
            // Output follows the order of queryZiaIds. startindex is advanced for each item found,
            // so the has_more_rows check compares the next index with the total.
            for(long predictionID : queryZiaIds){
                JSONObject propsJSON = indexMap.get(predictionID);
                if (propsJSON != null) {
                    arr.put(propsJSON);
                    startindex++;
                }
                else{
                    logger.log(Level.SEVERE, "ZID not found in indexMap for PredictionID : {0}", predictionID);
                }
            }
            if(ziaNotificationDO.isEmpty()){
                totalPrediction = 0;
                hasMoreRows = false;
            }
            
        }
        // has_more_rows example: start 11 with 5 items returned gives startindex 16; with 15 in
        // total, 15 >= 15, so false.
        if( (startindex-1) >= totalPrediction)
        {
            hasMoreRows = false;
        }
        returnJSON.put("zia_notifications", arr);
        if(listinfo.has("get_total_count")){
            returnJSON.put("total_count", totalPrediction);
        }
        returnJSON.put("no_of_objects", arr.length());
        returnJSON.put("has_more_rows", hasMoreRows);
        logger.log(Level.FINE,"return json approval::{0}",returnJSON);
        return returnJSON;
    }

      /**
       * Reopen counterpart, with a default row_count of 5. Here paging is done in SQL with a Range
       * starting at start_index, and rows are sorted by ACTION_DATE descending.
       */
      public static JSONObject getZiaReopenNotifications(APIRequest apiRequest) throws Exception{
        ListInfo listInfo = apiRequest.inputData.listInfoObj;
        JSONArray arr = new JSONArray();
        Long userId = ServiceDeskUtil.getInstance().getUserId();
        JSONObject returnJSON = new JSONObject();
        JSONObject listinfo = new JSONObject();
        if(listInfo != null){
            listinfo = listInfo.getListInfo();
        }
        int startindex = 1;
        int rowcount = 5;
        JSONObject ziaJSON = getZia_Global_Reopen_Notifications(userId);
        JSONArray ziaList = (JSONArray)ziaJSON.get("id_list");
        int totalPrediction = ziaList.length();
        boolean hasMoreRows = true;
        if(totalPrediction > 0){
         Long[] ziaid = new Long[totalPrediction];
         for(int i=0;i<ziaList.length();i++){
            ziaid[i] = (Long) ziaList.get(i);
         }
            SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("ZIA_ReopenPrediction"));
            sql.addSelectColumn(Column.getColumn("ZIA_ReopenPrediction", "*"));
            sql.addSelectColumn(Column.getColumn("WorkOrder", "WORKORDERID"));
            sql.addSelectColumn(Column.getColumn("WorkOrder", "TITLE"));
            Join join = new Join("ZIA_ReopenPrediction", "WorkOrder",
                new String[]{"WORKORDERID"}, new String[]{"WORKORDERID"}, 1);
            sql.addJoin(join);
            if(listinfo.length() > 0){
                if(listinfo.has("search_criteria")){
                    JSONArray searchCriteriaArr = listinfo.getJSONArray("search_criteria");
                    long entity = 0L;
                    for(int i=0;i<searchCriteriaArr.length();i++){
                        JSONObject searchCriteria = searchCriteriaArr.getJSONObject(i);
                        String field = searchCriteria.getString("field");
                        if(field.equals("entity")){
                            entity=searchCriteria.getLong("value");
                        }
                    }
                    // An "entity" search adds the workorder to the id filter; without a search the
                    // query is limited to the user's ids alone.
                    Criteria crit = new Criteria(Column.getColumn("ZIA_ReopenPrediction", "ID"),ziaid,8);
                    crit = crit.and(new Criteria(Column.getColumn("ZIA_ReopenPrediction", "WORKORDERID"),entity,0));
                    sql.setCriteria(crit);
                    }
                else{
                    Criteria crit = new Criteria(Column.getColumn("ZIA_ReopenPrediction", "ID"),ziaid,8);
                    sql.setCriteria(crit);
                    }
                if(listinfo.has("start_index")){
                    startindex = listinfo.getInt("start_index");
                }
                if(listinfo.has("row_count")){
                    rowcount = listinfo.getInt("row_count");
                }
                
                SortColumn sc = new SortColumn(Column.getColumn("ZIA_ReopenPrediction", "ACTION_DATE"), false);
                sql.addSortColumn(sc);
                if(listinfo.has("search_criteria")){
                    // With a search, the total is recounted from the cached unverified reopen rows
                    // that match the same criteria.
                    DataObject totalDO = getUnverifiedReopenDO().getDataObject("ZIA_ReopenPrediction", sql.getCriteria());
                    if (!totalDO.isEmpty()) {
                        totalPrediction = totalDO.size("ZIA_ReopenPrediction");
                    }
                }
                if(startindex > 0){
                Range notifLimit = new Range(new Integer(startindex), rowcount);
                sql.setRange(notifLimit);
                }
                logger.log(Level.FINE,"rowcount after::{0}",rowcount);
            }
            logger.log(Level.FINE,"sql::{0}",RelationalAPI.getInstance().getSelectSQL(sql));
            DataObject ziaNotificationDO = DataAccessUtil.getInstance().get(sql);
            HdServiceDeskUtil.getInstance().getScheme();
            HdServiceDeskUtil.getInstance().getSDWebUrl();
            String subject="";
            String mailId="";
            String url = "";
            Iterator itr = ziaNotificationDO.getRows("ZIA_ReopenPrediction");
            while(itr.hasNext()){
                JSONObject propsJSON = new JSONObject();
                Row ziaRow = (Row)itr.next();
                Long ziaId = (Long)ziaRow.get("ID");
                Long entity = (Long)ziaRow.get("WORKORDERID");
                Long actionDate = (Long)ziaRow.get("ACTION_DATE");
                Long sender = (Long)ziaRow.get("SENDERID");
                // The mail id is the sender's email and the subject is the joined WorkOrder title;
                // the URL always points at the request view.
                mailId = ServiceDeskUtil.getInstance().getUserEMailID(sender);
                String timeToDisplay = getTimeToDisplay(actionDate);
                Criteria reqCri = new Criteria(Column.getColumn("WorkOrder", "WORKORDERID"),entity,0);
                Row woRow = ziaNotificationDO.getRow("WorkOrder",reqCri);
                subject=woRow.getString("TITLE");
                url = "/WorkOrder.do?woMode=viewWO&woID="+entity;
               
                propsJSON.put("id", ziaId);
                propsJSON.put("entity_id",entity);
                propsJSON.put("subject", subject);
                propsJSON.put("acted_on",timeToDisplay);
                propsJSON.put("mail_id", mailId);
                propsJSON.put("mail_content",ziaRow.get("MAILCONTENT").toString());
                propsJSON.put("predicted_action", ziaRow.get("PREDICTION"));
                propsJSON.put("helpdesk_Url", url);
                arr.put(propsJSON);
                startindex++;
                logger.log(Level.FINE,"startindex after::{0}",startindex);
            }
            if(ziaNotificationDO.isEmpty()){
                hasMoreRows = false;
                totalPrediction = 0;
            }
        }
        if( (startindex-1) >= totalPrediction)
        {
            hasMoreRows = false;
        }
        returnJSON.put("zia_notifications", arr);
        if(listinfo.has("get_total_count")){
            returnJSON.put("total_count", totalPrediction);
        }
        returnJSON.put("has_more_rows", hasMoreRows);
        returnJSON.put("no_of_objects", arr.length());
        logger.log(Level.FINE,"return json in reopen::{0}",returnJSON);
        return returnJSON;
    }


    /**
     * Loads one dataset file and returns label_1, label_2 and, for approval, label_3. Approval
     * files live in the "approval" subfolder. The result is an empty object when the file is
     * missing.
     */
    public static JSONObject getDisplayData(String dataFor,String prediction, String language) throws Exception{
        JSONObject defaultData = new JSONObject();
        ArrayList<String> label1List = new ArrayList<>();
        ArrayList<String> label2List = new ArrayList<>();
        ArrayList<String> label3List = new ArrayList<>();
        String filePath = ServiceDeskUtil.getInstance().getServerHomeDir()+File.separator+ "ZIA"+File.separator+"dataset"+File.separator;
        if (prediction.equalsIgnoreCase("approvalprediction")) {
            filePath = filePath + "approval" + File.separator;
        }
        String fileName = getDatasetFileName(prediction,dataFor,language);
        filePath = filePath + fileName;
        if (new File(filePath).exists()) {
            // .properties files use keys starting with "display" and ending ".1", ".0" or ".2".
            // Every other file is read as "<label>;<text>" lines.
            if (fileName.endsWith(".properties")) {
                Properties properties = new Properties();
                try (FileInputStream fileInputStream = new FileInputStream(filePath)) {
                    properties.load(fileInputStream);
                }
                Set<String> datasetKeys = properties.stringPropertyNames();
               for (String datasetKey : datasetKeys) {
                   String datasetValue = properties.getProperty(datasetKey);
                   if (datasetKey.startsWith("display")) {
                       if (datasetKey.endsWith(".1")) {
                           label1List.add(datasetValue);
                       } else if (datasetKey.endsWith(".0")) {
                           label2List.add(datasetValue);
                       } else if (datasetKey.endsWith(".2")) {
                           label3List.add(datasetValue);
                       }
                   }
               }
            } else {
                FileReader fileReader = new FileReader(filePath);
                BufferedReader bufferedReader = new BufferedReader(fileReader);
                try {
                    String line;
                    // Each line is "<label>;<text>" with a single-character label
                    while ((line = bufferedReader.readLine()) != null) {
                        if (!line.trim().equals("")) {
                            if (line.charAt(1) == ';') {
                                String[] keyValuePair = line.split(";", 2);
                                String key = keyValuePair[1].trim();
                                String value = keyValuePair[0];
                                if (value.equals("1")) {
                                    label1List.add(key);
                                } else if (value.equals("0")) {
                                    label2List.add(key);
                                } else if (value.equals("2")) {
                                    label3List.add(key);
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    logger.log(Level.SEVERE, "Error in reading display data file", e);
                } finally {
                    fileReader.close();
                    bufferedReader.close();
                }
            }
            // Each list is sorted case-insensitively, de-duplicated, joined with newlines plus a
            // trailing newline, then URL-encoded with '+' replaced by "%20". ["b","A","b"] gives
            // "A%0Ab%0A" with size 2.
            Collections.sort(label1List, String.CASE_INSENSITIVE_ORDER);
            Collections.sort(label2List, String.CASE_INSENSITIVE_ORDER);
            Collections.sort(label3List, String.CASE_INSENSITIVE_ORDER);
            List<String> label1Distinct = label1List.stream().distinct().collect(Collectors.toList());
            String label1Collect = label1Distinct.stream().collect(Collectors.joining("\n"));
            label1Collect = label1Collect.concat("\n");
            label1Collect = URLEncoder.encode(label1Collect,"UTF-8");
            label1Collect = StringUtil.getInstance().replaceSomeString(label1Collect,"+","%20");
            JSONObject dataSet = new JSONObject();
            dataSet.put("data",label1Collect);
            dataSet.put("size",label1Distinct.size());
            defaultData.put("label_1", dataSet);
            List<String> label2Distinct = label2List.stream().distinct().collect(Collectors.toList());
            String label2Collect = label2Distinct.stream().collect(Collectors.joining("\n"));
            label2Collect = label2Collect.concat("\n");
            label2Collect = URLEncoder.encode(label2Collect,"UTF-8");
            label2Collect = StringUtil.getInstance().replaceSomeString(label2Collect,"+","%20");
            JSONObject dataSet1 = new JSONObject();
            dataSet1.put("data",label2Collect);
            dataSet1.put("size",label2Distinct.size());
            defaultData.put("label_2", dataSet1);
            if(prediction.equalsIgnoreCase("approvalprediction")) {
                List<String> label3Distinct = label3List.stream().distinct().collect(Collectors.toList());
                String label3Collect = label3Distinct.stream().collect(Collectors.joining("\n"));
                label3Collect = label3Collect.concat("\n");
                label3Collect = URLEncoder.encode(label3Collect, "UTF-8");
                label3Collect = StringUtil.getInstance().replaceSomeString(label3Collect, "+", "%20");
                dataSet = new JSONObject();
                dataSet.put("data", label3Collect);
                dataSet.put("size", label3Distinct.size());
                defaultData.put("label_3", dataSet);
            }
        }
        return defaultData;
    }

    /**
     * Builds the data the settings screen shows. Other predictions get only defaultdata, read with
     * a null language.
     */
    public static JSONObject getDataToDisplay(String prediction) throws Exception{
        JSONObject resultObj = new JSONObject(); 
        boolean multiLingualLicense = ResourcesUtil.getInstance().isLocalizationSupported();
        // For approval, there is one entry per supported language, English only unless
        // localization is licensed, each with customdata, displaydata and the locale key. With no
        // supported languages configured, English alone is used with locale "en_US".
        if(prediction.equalsIgnoreCase("approvalprediction")) {
            if(AIConstants.MLAP_SUPPORTED_LANGUAGES.isEmpty()){
                    JSONObject displayObj = new JSONObject();
                    displayObj.put("customdata",getDisplayData("custom", prediction, "English"));
                    displayObj.put("displaydata",getDisplayData("display", prediction, "English"));
                    displayObj.put("locale_code", "en_US");
                    resultObj.put("English",displayObj);
               
            }else{
                for(String key:AIConstants.MLAP_SUPPORTED_LANGUAGES.keySet()){
                    String lang = AIConstants.MLAP_SUPPORTED_LANGUAGES.get(key);
                    if(multiLingualLicense || "english".equalsIgnoreCase(lang)){
                        JSONObject customDataObj = getDisplayData("custom", prediction, lang); 
                        JSONObject displayDataObj = getDisplayData("display", prediction, lang);
                        JSONObject displayCustomOject = new JSONObject();
                        displayCustomOject.put("customdata",customDataObj);
                        displayCustomOject.put("displaydata",displayDataObj);
                        displayCustomOject.put("locale_code", key);
                        resultObj.put(lang,displayCustomOject);
                    }
                }
            }
             // The verified dataset is always added for approval, whatever the language list.
             JSONObject verifiedDataObj = getDisplayData("custom", prediction, "verified-emailapproval");
             JSONObject verifiedData = new JSONObject();
             verifiedData.put("customdata",verifiedDataObj);
             resultObj.put("verified-emailapproval",verifiedData);

        }else{
            JSONObject displayData = getDisplayData("display",prediction,null);
            resultObj.put("defaultdata",displayData);
        }
        return resultObj;
    }

    /**
     * Sets ENABLED to the given option on every mapping row whose prediction is
     * approvalprediction, whatever its module.
     */
    public static void updateApprovalPrediction(String option) throws Exception{
        UpdateQuery enabledisableQuery = new UpdateQueryImpl("Zia_Module_Prediction_Mapping");
        enabledisableQuery.setUpdateColumn("ENABLED",option);
        enabledisableQuery.addJoin(new Join("Zia_Module_Prediction_Mapping","ZIA_PREDICTIONS",new String[]{"PREDICTIONID"},new String[]{"ID"},2));
        Criteria predictioncriteria = new Criteria(new Column("ZIA_PREDICTIONS","INTERNALNAME"),"approvalprediction",0);
        enabledisableQuery.setCriteria(predictioncriteria);
        ResourcesUtil.getInstance().update(enabledisableQuery);
            logger.log(Level.INFO, "prediction updated successfully");
    }

    /**
     * Writes "false" only when the setting is currently "true"; any other value is left as it is.
     */
    public static void disableApprovalAcknowledgementNotification() throws Exception {
        String enableAcknowledgeNotification = GlobalConfigUtil.getInstance().getGlobalConfigValue("EnableAcknowledgeMentNotification", "ApprovalEmailReplyAction");
        if("true".equals(enableAcknowledgeNotification)){
            GlobalConfigUtil.getInstance().updateGlobalConfigValue("EnableAcknowledgeMentNotification", "ApprovalEmailReplyAction", "false");
        }
    }

    /**
     * String form of the request module's approval-enabled flag.
     */
    public static String getApprovalPrediction() throws Exception{
        Boolean isEnabled = AIModuleDAO.getInstance().isZiaActionEnabled("request","approvalprediction");
        if(isEnabled){
            return "true";
        }
        return "false";
    }

    /**
     * Maps a module name to its history table and column names. Unknown modules give null. Each
     * case builds the JSON with an instance-initializer block.
     */
    private static JSONObject getHistoryColumnObject(String module){
        JSONObject historyColumnObject = null;

        switch (module){
            case "request" :{
                historyColumnObject = new JSONObject(){{
                   put("table", "WorkOrderHistory");
                   put("entityId", "WORKORDERID");
                   put("operationOwnerId", "OPERATIONOWNERID");
                   put("operationTime", "OPERATIONTIME");
                   put("operation", "OPERATION");
                   put("historyId", "HISTORYID");
                }};
            }break;
            case "change" :{
                historyColumnObject = new JSONObject(){{
                    put("table", "ChangeHistory");
                    put("entityId", "CHANGEID");
                    put("operationOwnerId", "OPERATIONOWNERID");
                    put("operationTime", "OPERATIONTIME");
                    put("operation", "OPERATION");
                    put("historyId", "HISTORYID");
                }};
            }break;
            case "release" :{
                historyColumnObject = new JSONObject(){{
                    put("table", "ReleaseHistory");
                    put("entityId", "RELEASEID");
                    put("operationOwnerId", "OPERATIONOWNERID");
                    put("operationTime", "OPERATIONTIME");
                    put("operation", "OPERATION");
                    put("historyId", "HISTORYID");
                }};
            }break;
            case "purchase_order" :{
                historyColumnObject = new JSONObject(){{
                    put("table", "POHistory");
                    put("entityId", "PURCHASEORDERID");
                    put("operationOwnerId", "OPERATIONOWNERID");
                    put("operationTime", "OPERATIONTIME");
                    put("operation", "OPERATION");
                    put("historyId", "HISTORYID");
                }};
            }break;
            case "purchase_request" :{
                historyColumnObject = new JSONObject(){{
                    put("table", "PRHistory");
                    put("entityId", "REQUESTID");
                    put("operationOwnerId", "OPERATIONOWNERID");
                    put("operationTime", "OPERATIONTIME");
                    put("operation", "OPERATION");
                    put("historyId", "HISTORYID");
                }};
            }break;
        }
        return historyColumnObject;
    }

    /**
     * Inserts a history row for the entity and returns HISTORYID read back from the row after the
     * add. The module must be one the column map knows.
     */
    private static Long createHistoryRow(String module, Long entityId, Long loggedInUser, String operation) throws Exception{
        JSONObject historyColumnObject = getHistoryColumnObject(module);
        DataObject historyDO = ResourcesUtil.getInstance().constructDataObject();
        Row historyRow = new Row(historyColumnObject.getString("table"));
        historyRow.set(historyColumnObject.getString("entityId"), entityId);
        historyRow.set(historyColumnObject.getString("operationOwnerId"), loggedInUser);
        historyRow.set(historyColumnObject.getString("operationTime"), System.currentTimeMillis());
        historyRow.set(historyColumnObject.getString("operation"), operation);
        historyDO.addRow(historyRow);
        DataAccessUtil.getInstance().add(historyDO);
        return historyRow.getLong(historyColumnObject.getString("historyId"));
    }

    /**
     * Diff table layout per module. Only the purchase order and purchase request tables carry an
     * "operation" entry.
     */
    private static JSONObject getHistoryDiffColumnObject(String module){
        JSONObject historyDiffColumnObject = null;
        switch (module){
            case "request" :{
                historyDiffColumnObject = new JSONObject(){{
                    put("table", "WorkOrderHistoryDiff");
                    put("columnName", "COLUMNNAME");
                    put("currentValue","CURRENT_VALUE");
                    put("historyId", "HISTORYID");
                }};
            }break;
            case "change" :{
                historyDiffColumnObject = new JSONObject(){{
                    put("table", "ChangeHistoryDiff");
                    put("columnName", "COLUMNNAME");
                    put("currentValue","CURRENT_VALUE");
                    put("historyId", "HISTORYID");
                }};
            }break;
            case "release" :{
                historyDiffColumnObject = new JSONObject(){{
                    put("table", "ReleaseHistoryDiff");
                    put("columnName", "COLUMNNAME");
                    put("currentValue","CURRENT_VALUE");
                    put("historyId", "HISTORYID");
                }};
            }break;
            case "purchase_order" :{
                historyDiffColumnObject = new JSONObject(){{
                    put("table", "POHistoryDiff");
                    put("operation", "OPERATION");
                    put("columnName", "COLUMNNAME");
                    put("currentValue","CURRENT_VALUE");
                    put("historyId", "HISTORYID");
                }};
            }break;
            case "purchase_request" :{
                historyDiffColumnObject = new JSONObject(){{
                    put("table", "PRHistoryDiff");
                    put("operation", "OPERATION");
                    put("columnName", "COLUMNNAME");
                    put("currentValue","CURRENT_VALUE");
                    put("historyId", "HISTORYID");
                }};
            }break;
        }
        return historyDiffColumnObject;
    }

    private static Row createHistoryDiffRow(String module, String operation, String columnName, String currentValue, Long historyId){
        JSONObject historyDiffColumnObject = getHistoryDiffColumnObject(module);
        Row historyDiffRow = new Row(historyDiffColumnObject.getString("table"));
        historyDiffRow.set(historyDiffColumnObject.getString("columnName"), columnName);
        historyDiffRow.set(historyDiffColumnObject.getString("currentValue"), currentValue);
        historyDiffRow.set(historyDiffColumnObject.getString("historyId"), historyId);
        // Only some history diff tables carry an operation column
        String operationColumn = historyDiffColumnObject.optString("operation");
        if (!operationColumn.isEmpty()) {
            historyDiffRow.set(operationColumn, operation);
        }
        return historyDiffRow;
    }

    /**
     * Approval verifications write one history row plus diff rows for the mail content, the
     * predicted value, the user's verdict and, when given, the verified action.
     */
    public static void updateVerificationHistory(JSONObject verifyJSON) throws Exception {
        Long loggedInUser = ServiceDeskUtil.getInstance().getUserId();
        // module is lower-cased to match the keys of the history helpers.
        String module = verifyJSON.getString("module").toLowerCase();
        Long entityId = verifyJSON.getLong("entityid");
        String operation = verifyJSON.optString("operation");
        String content = verifyJSON.optString("mailcontent");
        String prediction = verifyJSON.optString("prediction");
        String verifiedas = verifyJSON.optString("verifiedas");
        boolean parserPrediction = verifyJSON.optBoolean("parser_prediction");
        String verifiedAction = verifyJSON.optString("verifiedAction");
        if(!parserPrediction) {
            Long historyId = createHistoryRow(module, entityId, loggedInUser, operation);
            DataObject historyDiffDO = ResourcesUtil.getInstance().constructDataObject();
            historyDiffDO.addRow(createHistoryDiffRow(module, operation, "APPROVAL_MAIL_CONTENT", content, historyId));
            historyDiffDO.addRow(createHistoryDiffRow(module, operation, "ZIA_PREDICTED_AS", prediction, historyId));
            historyDiffDO.addRow(createHistoryDiffRow(module, operation, "USER_VERIFIED_AS", verifiedas, historyId));
            if (!verifiedAction.isEmpty()) {
                historyDiffDO.addRow(createHistoryDiffRow(module, operation, "USER_VERIFIED_ACTION", verifiedAction, historyId));
            }
            DataAccessUtil.getInstance().add(historyDiffDO);
        }else {
            // Parser verifications use the request history helper. They record VERIFIED_PROPS and
            // VERIFIED_ACTIONS when present, and USER_VERIFIED_AS always.
            DataObject hisdaob = ResourcesUtil.getInstance().constructDataObject();
            Row hisRow = WorkOrderUtil.getInstance().createHistoryRow(entityId, loggedInUser, operation);
            hisdaob.addRow(hisRow);

            DataAccessUtil.getInstance().add(hisdaob);
            DataObject hisdiff = ResourcesUtil.getInstance().constructDataObject();
            String props = verifyJSON.optString("props");
            String actions = verifyJSON.optString("actions");
            if(props!= null && ! props.isEmpty()){
                Row woHistoryDiffRowForParser = new Row("WorkOrderHistoryDiff");
                woHistoryDiffRowForParser.set("COLUMNNAME", "VERIFIED_PROPS");
                woHistoryDiffRowForParser.set("CURRENT_VALUE",props);
                woHistoryDiffRowForParser.set("HISTORYID",hisRow.get("HISTORYID"));
                hisdiff.addRow(woHistoryDiffRowForParser);
            }
            if(actions!= null && ! actions.isEmpty()){
                Row woHistoryDiffRowForParser = new Row("WorkOrderHistoryDiff");
                woHistoryDiffRowForParser.set("COLUMNNAME","VERIFIED_ACTIONS");
                woHistoryDiffRowForParser.set("CURRENT_VALUE",actions);
                woHistoryDiffRowForParser.set("HISTORYID",hisRow.get("HISTORYID"));
                hisdiff.addRow(woHistoryDiffRowForParser);
            }
                Row woHistoryDiffRowForParser = new Row("WorkOrderHistoryDiff");
                woHistoryDiffRowForParser.set("COLUMNNAME", "USER_VERIFIED_AS");
                woHistoryDiffRowForParser.set("CURRENT_VALUE",verifiedas);
                woHistoryDiffRowForParser.set("HISTORYID",hisRow.get("HISTORYID"));
                hisdiff.addRow(woHistoryDiffRowForParser);
                DataAccessUtil.getInstance().add(hisdiff);
        }
    }

    /**
     * Adds the new label counts to those in the custom file and checks that the smaller side is at
     * least 40% of the total. 30 and 70 gives 30 * 100 / 100 = 30, which is imbalanced; 45 and 55
     * gives 45, which is balanced.
     */
    public static Boolean isBalancedData(JSONArray label1JSON, JSONArray label2JSON, String action) throws Exception{
        logger.log(Level.FINE,"inside arr balanced data::app::{0}::rej::{1}",new Object[]{label1JSON, label2JSON});
        JSONObject dataObj = AIUtil.getWizardContent(action);
        JSONArray customLabel1 = new JSONArray();
        JSONArray customLabel2 = new JSONArray();
        if(dataObj.has("label_1_array")) {
            customLabel1 = dataObj.getJSONArray("label_1_array");
        }
        if(dataObj.has("label_2_array")) {
            customLabel2 = dataObj.getJSONArray("label_2_array");
        }
        logger.log(Level.FINE,"customLabel1::{0}::customLabel2{1}::",new Object[]{customLabel1, customLabel2});
        int label1Count = label1JSON.length() + customLabel1.length();
        int label2Count = label2JSON.length() + customLabel2.length();
        logger.log(Level.INFO,"label 1 count::{0}::label 2 count::{1}",new Object[]{label1Count, label2Count});
        int minCount = label1Count;
        int totalData = label1Count + label2Count;
        if(label2Count < label1Count){
            minCount = label2Count;
        }
        logger.log(Level.INFO,"mincount::{0}",minCount);
        int minPercentage = minCount*100/totalData;
        logger.log(Level.INFO,"minper::{0}",minPercentage);
        if(minPercentage<40){
            return false;
        }
        return true;
    }

    /**
     * Same 40% rule applied to two label maps, without reading the custom file.
     */
    public static Boolean isBalancedData(JSONObject label1JSON, JSONObject label2JSON) throws Exception{
        logger.log(Level.INFO,"inside balanced data::");
        int minCount = label1JSON.length();
        int totalData = label1JSON.length() + label2JSON.length() ;
        if(label2JSON.length() < label1JSON.length()){
            minCount = label2JSON.length();
        }
        logger.log(Level.INFO,"mincount::{0}",minCount);
        int minPercentage = minCount*100/totalData;
        logger.log(Level.INFO,"minper::{0}",minPercentage);
        if(minPercentage<40){
            return false;
        }
        return true;
    }

    /**
     * True only when an active model exists and its id names an existing path under
     * <root>/ZIA/output. The action argument is not used.
     */
    public static boolean modelAvailable(String action, Long moduleId) throws Exception{
        boolean modelAvailable = false;
        String model=null;
        ZIAModel ziaModel = ZIAModelDAO.getInstance().getActiveModel(moduleId);
        if(ziaModel != null){
            model = ziaModel.getModelId();
        }
        if(model != null) {
            String modelPath = SDDataManager.getInstance().getRootDir()+File.separator+"ZIA"+File.separator+"output"+File.separator+model;
            logger.log(Level.INFO,"modelpath::{0}",modelPath);
            File mfile = new File(modelPath);
            logger.log(Level.INFO,"file exists::{0}",mfile);
            if(mfile.exists()){
                modelAvailable = true;
            }
        }
        return modelAvailable;
    }

    /**
     * Approval and reopen use the *_enabled_once AI properties, and a missing property reads as
     * never enabled. Other actions count as never enabled when the action is off and no default
     * model exists.
     */
    public static Boolean isZiaActionNotYetEnabled(String prediction) throws Exception{
        if(prediction.equalsIgnoreCase("approvalprediction")){
        	return !Boolean.parseBoolean(getAIProperty("approval_prediction_enabled_once"));
        }else if(prediction.equalsIgnoreCase("reopenprediction")){
            return !Boolean.parseBoolean(getAIProperty("reopen_prediction_enabled_once"));
        }else {
            ZiaPredictionModule aiModule = AIModuleDAO.getInstance().getModule("request", prediction);
            Boolean isActionEnabled = aiModule.getActionEnabled();
            String defaultModel = ZIAModelDAO.getInstance().getDefaultModelID(aiModule.getId());
            logger.log(Level.INFO,"action enabled:::{0}::def model::{1}",new Object[]{isActionEnabled,defaultModel});
            if (!isActionEnabled && defaultModel == null) {
                return true;
            }
        }
        return false;
    }

    /**
     * Approval asks ApprovalPrediction whether merged label data exists for the current portal,
     * and treats a load failure as absent. Other actions report unavailable when the action is off
     * and the model file is missing.
     */
    public static Boolean isBackupModelNotAvailable(String prediction) throws Exception {

        if(prediction.equalsIgnoreCase("approvalprediction")){
            long portalId = MDHThreadLocal.getHelpdesk();
            boolean isModelPresentInCache = false;
            try {
                isModelPresentInCache = ApprovalPrediction.getInstance().isMergedLabelDataPresentForPortal(portalId);
            } catch (Throwable t) {
                logger.log(Level.SEVERE, "Error in checking if merged label data is present for portal in approval prediction", t);
            }
            return !isModelPresentInCache;
        }
        ZiaPredictionModule aiModule = AIModuleDAO.getInstance().getModule("request",prediction);

        Boolean isActionEnabled = aiModule.getActionEnabled();
        Boolean modelAvailable = modelAvailable(aiModule.getAction(), aiModule.getId());
        logger.log(Level.INFO,"action enabled:::{0}::model available::{1}", new Object[]{isActionEnabled, modelAvailable});

        if(!isActionEnabled && !modelAvailable) {
            return true;
        }

        return false;
    }

    /**
     * "default" gives default-emailapproval.csv or default-reopen.csv. Custom approval gives
     * verified-emailapproval-<portal>.csv for the verified set or a null language, and otherwise
     * customized-emailapproval<suffix>-<portal>.csv. Reopen gives customized-reopen.csv in the
     * default portal and customized-reopen-<portal>.csv elsewhere.
     */
    public static String getDatasetFileName(String action, String datasetType, String languageOfDataset){
        Long currentPortal = MDHThreadLocal.getHelpdesk();
        Boolean isDefaultPortal = MDHSettings.getInstance().isDefaultHelpdesk(currentPortal);

        String fileName;

        // Default dataset case
        if (datasetType.equals("default")) {
            fileName = action.equalsIgnoreCase("approvalprediction")
                    ? "default-emailapproval.csv"
                    : "default-reopen.csv";
            return fileName;
        }

        // Custom dataset case
        if (datasetType.equals("custom")) {
            if (action.equalsIgnoreCase("approvalprediction")) {
                // Verified Dataset case
                if (languageOfDataset == null || languageOfDataset.equals("verified-emailapproval")) {
                    fileName = "verified-emailapproval" + "-" + currentPortal + ".csv";
                } else { // Customized Dataset Case
                    fileName = "customized-emailapproval" + getLanguageSuffix(languageOfDataset) + "-" + currentPortal + ".csv";
                }
            } else { // Reopen case for Custom Dataset
                fileName = "customized-reopen.csv";
                if (!isDefaultPortal) {
                    fileName = "customized-reopen" + "-" + currentPortal + ".csv";
                }
            }
            return fileName;
        }

        // Other dataset types
        if (action.equalsIgnoreCase("approvalprediction")) {
            fileName = "default-emailapproval" + getLanguageSuffix(languageOfDataset) + ".properties";
        }else{
            fileName = "customized-reopen.csv";
            if (!isDefaultPortal) {
                fileName = "customized-reopen" +"-"+ currentPortal +".csv";
            }
        }
        return fileName;
    }

    /**
     * Only reopen is handled. Any value other than "delete" is inserted or updated in
     * BALANCED_REOPEN, notified, and put into SDPThreadLocal under "zia_balanced_data" for later
     * code on the same thread.
     */
    public static void setDataBalancedStatus(String propValue, String action) throws Exception {
        if("reopenprediction".equalsIgnoreCase(action)){
            String propName = "BALANCED_REOPEN";

            if("delete".equalsIgnoreCase(propValue)){
                // The property is checked through the cached properties, so the delete and the
                // notification happen only when the cache shows it as set.
                if (getAIProperty(propName) != null) {
                    Criteria crit = new Criteria(Column.getColumn("AI_Properties", "PROPNAME"), propName, 0);
                    ResourcesUtil.getInstance().delete(crit);
                    updateStatusInTechSpace(propValue, action);
                }
            }
            else{
                Criteria crit = new Criteria(Column.getColumn("AI_Properties", "PROPNAME"), propName, 0);
                DataObject dobj = ResourcesUtil.getInstance().get("AI_Properties", crit);
                if (!dobj.isEmpty()) {
                    Row row = dobj.getRow("AI_Properties");
                    row.set("PROPVALUE", propValue);
                    dobj.updateRow(row);
                    ResourcesUtil.getInstance().update(dobj);
                } else {
                    DataObject aiDO = ResourcesUtil.getInstance().constructDataObject();
                    Row aiRow = new Row("AI_Properties");
                    aiRow.set("PROPNAME", propName);
                    aiRow.set("PROPVALUE", propValue);
                    aiDO.addRow(aiRow);
                    ResourcesUtil.getInstance().add(aiDO);
                }
                updateStatusInTechSpace(propValue, action);
                HashMap threadLocalMap = SDPThreadLocal.get();
                if (threadLocalMap == null) {
                    threadLocalMap = new HashMap<>();
                }
                threadLocalMap.put("zia_balanced_data", propValue);
                SDPThreadLocal.set(threadLocalMap);
            }
        }
    }

    /**
     * Maps the action and value to a notification type. Approval "false" gives zia-app-imbalanced;
     * reopen with anything but "false" gives zia-reopen-balanced; template "training" gives
     * zia-template-training. Errors are logged and never thrown.
     */
    public static void updateStatusInTechSpace(String propValue,String action){
        try {
            String notify_type;
            ZiaPredictionModule aiModule;
            if(action.equalsIgnoreCase("approvalprediction")){
                notify_type = "zia-app-balanced";
                if(propValue.equalsIgnoreCase("training-completed")){
                    notify_type = "zia-app-training";
                }
                else if(propValue.equalsIgnoreCase("false")){
                    notify_type = "zia-app-imbalanced";
                }
                aiModule = AIModuleDAO.getInstance().getModule("request","approvalprediction");
            }
            else if(action.equalsIgnoreCase("reopenprediction")){
                notify_type = "zia-reopen-balanced";
                if(propValue.equalsIgnoreCase("false")){
                    notify_type = "zia-reopen-imbalanced";
                }
                aiModule = AIModuleDAO.getInstance().getModule("request","reopenprediction");
            }
            else if(action.equalsIgnoreCase("parser")){
                notify_type = "zia-parser-" + propValue;
                aiModule = AIModuleDAO.getInstance().getModule("request",action);
            }
            else{
                // Any action other than approval, reopen and parser is named as category only for
                // "categoryprediction", and as template otherwise.
                notify_type = action.equalsIgnoreCase("categoryprediction") ? "zia-category-"+propValue : "zia-template-"+propValue ;
                aiModule = AIModuleDAO.getInstance().getModule("request",action);
            }

            DataObject dObject = DataAccessUtil.getInstance().constructDataObject();
            Row rowObj = new Row("DynamicNotifications");
            rowObj.set("MODULE", "Zia");
            rowObj.set("MODULEID", aiModule.getId());
            rowObj.set("NOTIFY_TYPE", notify_type);
            rowObj.set("NOTIFY_TIME", Long.valueOf(System.currentTimeMillis()));
            // The owner falls back to the system user when no user is logged in.
            Long ownerID = HdServiceDeskUtil.getInstance().getUserId();
            if(ownerID == null){
                ownerID = HdServiceDeskUtil.getInstance().getSystemUser();
            }
            rowObj.set("OWNERID", ownerID);
            dObject.addRow(rowObj);
            // zia-parser-init-failure goes to every SD admin. Other types go to the logged-in
            // technicians who hold the SDAdmin role.
            boolean notifyAllSDAdmins = "zia-parser-init-failure".equalsIgnoreCase(notify_type);
            ArrayList<String> intimate_tech_list = notifyAllSDAdmins ? (ArrayList) MDHUtil.getInstance().getSDAdminList().keySet().stream().map(String::valueOf).collect(Collectors.toCollection(ArrayList::new)) : NotificationUtil.getInstance().getLoggedInTechinicans();
            for (String tech : intimate_tech_list) {
                if(!notifyAllSDAdmins && !ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin",new Long(tech))) continue;
                rowObj = new Row("UserNotifications");
                rowObj.set("DYNAMICNOTIFICATIONID", dObject.getFirstRow("DynamicNotifications").get("DYNAMICNOTIFICATIONID"));
                rowObj.set("USERID", Long.valueOf(tech));
                dObject.addRow(rowObj);
            }
            DataObject addedDO = DataAccessUtil.getInstance().add(dObject);
            if (addedDO.containsTable("DynamicNotifications")) {
                NotificationOperationHandler.getInstance().updateUserNotificationsCache(addedDO);
            }

        } catch (Exception e) {
            logger.log(Level.SEVERE,"Exception while updating status in techspace",e);
        }
    }

    /**
     * Writes a request history row through WorkOrderUtil and returns it.
     */
    public static Row createZiaHistory(Long id, Long userId, String operation, String description) throws Exception{
        logger.log(Level.INFO,"inside create zia history::");
        DataObject historyDO = ResourcesUtil.getInstance().constructDataObject();
        Row hisRow = WorkOrderUtil.getInstance().createHistoryRow(id, userId, operation, description);
        logger.log(Level.FINE,"historyrow::{0}",hisRow);
        historyDO.addRow(hisRow);
        DataAccessUtil.getInstance().add(historyDO);
        return hisRow;
    }

    public static Row createZiaHistory(Long id, Long userId, String operation) throws Exception {
        // The three-argument form uses the fixed description "Predicted by Zia".
        return createZiaHistory(id,userId,operation,"Predicted by Zia");//No I18N
    }

    /**
     * The whole AI_TrainingJob table, cached under "ZIA_TRAINING_JOB" and tied to that table.
     * getTrainingJobID filters it in memory.
     */
    public static DataObject getTrainingJobDO() throws Exception {
        List tableNames = new ArrayList();
        tableNames.add("AI_TrainingJob");
        DataObject trainingjobDO = (DataObject) CacheUtil.getFromCache("ZIA_TRAINING_JOB");
        if (trainingjobDO == null) {
            trainingjobDO = DataAccessUtil.getInstance().get("AI_TrainingJob", (Criteria) null);
            CacheUtil.addToCache("ZIA_TRAINING_JOB", trainingjobDO, tableNames);
        }
        return trainingjobDO;
    }

    /**
     * Sends to every logged-in technician; a failure while listing them is logged and nothing is
     * sent.
     */
    public static void sendNotificationToLoggedInTech(JSONObject messageJson, String notificationType){
        try{
            ArrayList<String> intimate_tech_list = NotificationUtil.getInstance().getLoggedInTechinicans();
            sendNotificationToLoggedInTech(messageJson,notificationType,intimate_tech_list);
        }catch(Exception e){
            logger.log(Level.SEVERE,"Exception while getting Logged in Technicians",e);
        }

    }

    /**
     * Does anything only when show_unverified_notifications is "true". The label is approval,
     * reopen or parser, taken from messageJson's action. For "zia_action_verify", the verifier's
     * id and name are added and the verifier's id is passed as the sender.
     */
    public static void sendNotificationToLoggedInTech(JSONObject messageJson, String notificationType, ArrayList<String> intimate_tech_list){
        try{
            Boolean canShowZiaIcon = Boolean.valueOf(getAIProperty("show_unverified_notifications"));
            if(canShowZiaIcon){
                HashMap<String, String> roleMap = getModuleRoleMap();

                SDResourceBundle bnd = SDResourceBundle.getDefaultLocaleResourceBundle();
                String userID = null;

                String ziaAction = "zia.approval.label";

                if ("reopenprediction".equalsIgnoreCase(messageJson.optString("action"))){
                    ziaAction = "zia.reopen.label";
                } else if ("parser".equals(messageJson.optString("action"))) {
                    ziaAction = "zia.parser.label";
                }

                ziaAction = bnd.getString(ziaAction);

                if (notificationType.equals("zia_action_performed")) {
                    messageJson.put("message", bnd.getString("zia.collaboration.actiontaken.msg", new String[]{ziaAction}));
                } else if (notificationType.equals("zia_action_verify")) {
                    messageJson.put("message", bnd.getString("zia.collaboration.verify.msg", new String[]{ziaAction}));
                    JSONObject verified_by = new JSONObject();
                    Long userId = HdServiceDeskUtil.getInstance().getUserId();
                    userID = userId.toString();
                    verified_by.put("id", userId);
                    verified_by.put("name", ServiceDeskUtil.getInstance().getUserName(userId));
                    messageJson.put("verified_by", verified_by);
                }

                messageJson.put("portal_id", MDHThreadLocal.getHelpdesk());

                String module = messageJson.getString("module");
                Long entityID = messageJson.getLong("entityid");
                logger.log(Level.INFO,"intimate_tech_list::{0}",intimate_tech_list);

                ArrayList<String> sent_tech_list = new ArrayList<>();
                // A technician is sent the message only with the module's view role, ZiaVerifier
                // and scope on the entity. messageJson is reused, so each technician's counts
                // overwrite the previous ones before sending.
                for (String techID : intimate_tech_list) {

                    Long techIdL = Long.valueOf(techID);
                    // send only to Zia verifiers holding the module's role
                    if(HdServiceDeskUtil.getInstance().isUserContainsRole(roleMap.get(module.toLowerCase()), techIdL) && HdServiceDeskUtil.getInstance().isUserContainsRole("ZiaVerifier",techIdL)){

                        ArrayList tech = new ArrayList();
                        tech.add(techID);
                        int unverified_global = 0 ;
                        int unverified_entity = 0 ;

                        if(!isEntityInScope(module, entityID, techIdL)){
                            continue;
                        }

                        JSONObject appCountObj = getNotificationsCount( module, entityID, "approvalprediction",Long.valueOf(techID));
                        unverified_entity  = appCountObj.getInt("entity_count");
                        unverified_global  = appCountObj.getInt("global_count");

                        //reopen and parser counts are only for request
                        if(module.equalsIgnoreCase("request")){

                            JSONObject reopenCountObj = getNotificationsCount( module, entityID, "reopenprediction",Long.valueOf(techID));
                            JSONObject parserCountObj = getNotificationsCount( module, entityID, "parser",Long.valueOf(techID));
                            unverified_entity += reopenCountObj.getInt("entity_count") + parserCountObj.getInt("entity_count");
                            unverified_global += reopenCountObj.getInt("global_count");

                            messageJson.put("unverified_global_reopen",reopenCountObj.getInt("global_count"));
                            messageJson.put("unverified_entity_approval",appCountObj.getInt("entity_count"));
                            messageJson.put("unverified_entity_reopen",reopenCountObj.getInt("entity_count"));
                            messageJson.put("unverified_entity_parser",parserCountObj.getInt("entity_count"));

                        }else{
                            int global_reopen = getNotificationsCount( null, null, "reopenprediction",Long.valueOf(techID)).getInt("global_count");
                            messageJson.put("unverified_global_reopen",global_reopen);
                            unverified_global += global_reopen ;
                        }

                        messageJson.put("unverified_global", unverified_global);
                        messageJson.put("unverified_entity",  unverified_entity);

                        //Mapping the module display name
                        if(module.equalsIgnoreCase("request")){
                            module = "Request" ;
                        }else if(module.equalsIgnoreCase("change")){
                            module = "Change";
                        }else if(module.equalsIgnoreCase("release")){
                            module = "Release" ;
                        }else if(module.equalsIgnoreCase("purchaseorder") || module.equalsIgnoreCase("purchase_order")){
                            module = "PurchaseOrder" ;
                        }else if(module.equalsIgnoreCase("purchaserequest") || module.equalsIgnoreCase("purchase_request")){
                            module = "PurchaseRequest" ;
                        }
                        messageJson.put("module",module);

                        Message mesg = new Message(messageJson.toString(), 0L, null, "GeneralNotifications", notificationType, entityID.toString());
                        NotificationServlet.sendUserMessage(tech, mesg, userID);
                        sent_tech_list.add(techID);
                    }
                }

                logger.log(Level.INFO, "Zia Notification Sent Tech List: {0}", sent_tech_list);
            }
        }catch (Exception e){
            logger.log(Level.SEVERE,"Exception while sending notifications to the logged-in Technicians for Zia Action",e);
        }

    }

	/**
	 * Checks the operations recorded on a DataObject, looking at rows whose operation index is 2.
	 * When an entity was trashed or reached a closing status, it clears that entity's cached
	 * approval predictions, deletes their index rows, and notifies the current user's client.
	 */
	public static void deleteZiaNotification(DataObject dataObject) {
		try {
			List operations = dataObject.getOperations();

			for (Object obj : operations) {
				ActionInfo actinfo = (ActionInfo) obj;
				Row involvedRow = actinfo.getValue();

				if (involvedRow.getOperationIndex() == 2) {

					String involvedTableName = involvedRow.getOriginalTableName();
					Long entityID = null;
					String module = null;
					boolean isZiaNotifPresent = false;
					Criteria criteria = null;
					ArrayList<Criteria> criteriaList = new ArrayList<>();

					// WorkOrder rows clear notifications only when ISPARENT is false. Reopen
					// predictions on the request are also collected.
					if (involvedTableName.equals("WorkOrder")) {
						entityID = (Long) involvedRow.getLong("WORKORDERID");
						module = "Request";
						Boolean isParent = involvedRow.getBoolean("ISPARENT");
						if(isParent != null && isParent == false) {
							criteria = new Criteria(Column.getColumn("ZIA_ApprovalPrediction", "ID"),
									ZIAModuleMapper.getInstance().getZapIdsForEntity(module.toLowerCase(), entityID),
									8);
							isZiaNotifPresent = ((HashMap) (getApprovalParentCache().get(module.toLowerCase()))).get(entityID) != null;
							if(isZiaNotifPresent) {
								criteriaList.add(criteria);
								deleteApprovalNotificationFromParentCache(module, entityID);
							}
							
							criteria = new Criteria(Column.getColumn("ZIA_ReopenPrediction", "WORKORDERID"), entityID,
									0);
							isZiaNotifPresent = !(AIUtil.getUnverifiedReopenDO().getDataObject("ZIA_ReopenPrediction", criteria).isEmpty());
							if (isZiaNotifPresent) {
								criteriaList.add(criteria);
							}}

					} else if (involvedTableName.equals("WorkOrderStates")) {
						entityID = (Long) involvedRow.getLong("WORKORDERID");
						module = "request";
						criteria = new Criteria(Column.getColumn("ZIA_ApprovalPrediction", "ID"),
								ZIAModuleMapper.getInstance().getZapIdsForEntity(module, entityID),
								8);
						isZiaNotifPresent = ((HashMap) (getApprovalParentCache().get(module.toLowerCase()))).get(entityID) != null;
						Long statusID = (Long) involvedRow.getLong("STATUSID");
						// A request status change clears only when the new status is not a pending
						// one.
						if (isZiaNotifPresent && !HdServiceDeskUtil.getInstance().getIsPending(statusID)) {
							criteriaList.add(criteria);
							deleteApprovalNotificationFromParentCache(module, entityID);
						}
					} else if (involvedTableName.equals("ChangeDetails")) {

						entityID = (Long) involvedRow.getLong("CHANGEID");
						module = "change";
						criteria = new Criteria(Column.getColumn("ZIA_ApprovalPrediction", "ID"),
								ZIAModuleMapper.getInstance().getZapIdsForEntity(module, entityID),
								8);
						isZiaNotifPresent = ((HashMap) (getApprovalParentCache().get(module.toLowerCase()))).get(entityID) != null;
						if (isZiaNotifPresent) {
							Long statusID = (Long) involvedRow.getLong("WFSTATUSID");
							// Changes clear on the Close stage's Completed or Canceled status;
							// releases use the close stage's completed and cancelled statuses the
							// same way.
							Long CLOSE_COMPLETED = ChangeAdminUtil.getInstance().getStatusId(
									ChangeAdminUtil.getInstance().getStageId("Close"), "Completed");
							Long CLOSE_CANCELLED = ChangeAdminUtil.getInstance().getStatusId(
									ChangeAdminUtil.getInstance().getStageId("Close"), "Canceled");
							if (statusID.equals(CLOSE_COMPLETED) || statusID.equals(CLOSE_CANCELLED)) {
								criteriaList.add(criteria);
								deleteApprovalNotificationFromParentCache(module, entityID);
							}
						}
					} else if (involvedTableName.equals("ReleaseDetails")) {

						entityID = (Long) involvedRow.getLong("RELEASEID");
						module = "release";
						criteria = new Criteria(Column.getColumn("ZIA_ApprovalPrediction", "ID"),
								ZIAModuleMapper.getInstance().getZapIdsForEntity(module, entityID),
								8);
						isZiaNotifPresent = ((HashMap) (getApprovalParentCache().get(module.toLowerCase()))).get(entityID) != null;
						if (isZiaNotifPresent) {
							Long statusID = (Long) involvedRow.getLong("STATUSID");

							Long CLOSE_COMPLETED = ReleaseAdminUtil.getInstance().getStatusDetails(ReleaseAdminUtil
									.getInstance().getStageId(ReleaseAdminUtil.ReleaseStages.CLOSE.getInternalName()), "completed", true)
									.getId();
							Long CLOSE_CANCELED = ReleaseAdminUtil.getInstance().getStatusDetails(ReleaseAdminUtil
									.getInstance().getStageId(ReleaseAdminUtil.ReleaseStages.CLOSE.getInternalName()), "cancelled", true)
									.getId();
							if (statusID.equals(CLOSE_COMPLETED) || statusID.equals(CLOSE_CANCELED)) {
								criteriaList.add(criteria);
								deleteApprovalNotificationFromParentCache(module, entityID);
							}
						}
					} else if(involvedTableName.equals("PurchaseOrder")) {
						entityID = (Long) involvedRow.getLong("PURCHASEORDERID");
						module = "purchase_order";
						criteria = new Criteria(Column.getColumn("ZIA_ApprovalPrediction", "ID"),
								ZIAModuleMapper.getInstance().getZapIdsForEntity(module, entityID),
								8);
						isZiaNotifPresent = ((HashMap) (getApprovalParentCache().get(module.toLowerCase()))).get(entityID) != null;
						if (isZiaNotifPresent) {
							// Purchase orders and purchase requests both compare STATUSID with the
							// PO status ids for "closed" and "canceled".
							Long CLOSED_ID = POUtil.getInstance().getPOStatusId("closed");
							Long CANCELED_ID = POUtil.getInstance().getPOStatusId("canceled");
							Long statusID = (Long) involvedRow.getLong("STATUSID");
							if(statusID.equals(CLOSED_ID) || statusID.equals(CANCELED_ID)) {
								criteriaList.add(criteria);
								deleteApprovalNotificationFromParentCache(module, entityID);
							}
						}
					} else if(involvedTableName.equals("PurchaseRequest")) {
						entityID = (Long) involvedRow.getLong("REQUESTID");
						module = "purchase_request";
						criteria = new Criteria(Column.getColumn("ZIA_ApprovalPrediction", "ID"),
								ZIAModuleMapper.getInstance().getZapIdsForEntity(module, entityID),
								8);
						isZiaNotifPresent = ((HashMap) (getApprovalParentCache().get(module.toLowerCase()))).get(entityID) != null;
						if (isZiaNotifPresent) {
							Long CLOSED_ID = POUtil.getInstance().getPOStatusId("closed");
							Long CANCELED_ID = POUtil.getInstance().getPOStatusId("canceled");
							Long statusID = (Long) involvedRow.getLong("STATUSID");
							if(statusID.equals(CLOSED_ID) || statusID.equals(CANCELED_ID)) {
								criteriaList.add(criteria);
								deleteApprovalNotificationFromParentCache(module, entityID);
							}
						}
					}
					// Prediction ZIDs are collected from ZIA_ApprovalPrediction using each
					// criterion, and their index rows are deleted. The outer loop stops after the
					// first row that produced a deletion.
					if (!criteriaList.isEmpty()) {
						ArrayList<Long> zids = new ArrayList<>();
						for(Criteria crit : criteriaList) {
							DataObject dobj = ResourcesUtil.getInstance().get("ZIA_ApprovalPrediction", crit);
							Iterator<Row> rows = dobj.getRows("ZIA_ApprovalPrediction");
							while(rows.hasNext()){
								zids.add(rows.next().getLong("ZID"));
							}
						}
						Criteria zidCriteria = new Criteria(Column.getColumn("ZIA_PREDICTION_INDEX", "ZID"), zids.toArray(), 8);
						ResourcesUtil.getInstance().delete(zidCriteria);
						JSONObject messageJson = new JSONObject();
						messageJson.put("entityid", entityID);
						messageJson.put("module", module);
						ArrayList<String> tech_list = new ArrayList<>();
						tech_list.add(HdServiceDeskUtil.getInstance().getUserId().toString());
						sendNotificationToLoggedInTech(messageJson, "zia_notifications_deleted", tech_list);
						break;
					}
				}

			}
		} catch (Exception ex) {
			logger.log(Level.SEVERE, "Exception while deleting zia approval notifications when entity status is changed",
					ex);
			logger.log(Level.INFO, "dobj::{0}", dataObject);
		}
	}

	/**
	 * Runs the template prediction for an existing request. Errors are logged and give an empty
	 * object.
	 */
	public static JSONObject getZiaRecommendation(Long woID) {

		JSONObject ziaRecommendationObj = new JSONObject();
		try {
			SDPAIEntity entity = (SDPAIEntity) EntityBeanObject.getNewBeanObject(Entity.getByName("zia_action"));
			entity.setWorkOrder(woID);
			entity.setActionName("templateprediction");

			entity = ZIAAPIUtil.getZiaSuggestionScope(entity, true);
			JSONObject ziaObj = entity.getZiaScope();
			logger.log(Level.INFO, "ziaobj::{0}", ziaObj);
			Boolean canDoSuggestion = ziaObj.getBoolean("canDoSuggestion");
			Long ZiaSuggestedTemplate = null;
			if (canDoSuggestion) {
				SelectQuery sql = new SelectQueryImpl(Table.getTable("WorkOrder"));
				sql.addSelectColumn(Column.getColumn("WorkOrder", "WORKORDERID"));
				sql.addSelectColumn(Column.getColumn("WorkOrder", "TITLE"));
				sql.addSelectColumn(Column.getColumn("WorkOrder", "TEMPLATEID"));
				sql.addSelectColumn(Column.getColumn("WorkOrder", "RECOMMEND_TEMPLATEID"));
				sql.addSelectColumn(Column.getColumn("WorkOrder", "IS_CATALOG_TEMPLATE"));
				sql.addSelectColumn(Column.getColumn("WorkOrder", "OBOID"));
				sql.addSelectColumn(Column.getColumn("WorkOrder", "REQUESTERID"));
				sql.addSelectColumn(Column.getColumn("WorkOrderToDescription", "WORKORDERID"));
				sql.addSelectColumn(Column.getColumn("WorkOrderToDescription", "FULLDESCRIPTION"));
				sql.addSelectColumn(Column.getColumn("WorkOrderStates", "WORKORDERID"));
				sql.addSelectColumn(Column.getColumn("WorkOrderStates", "STATUSID"));

				sql.addJoin(new Join("WorkOrder", "WorkOrderToDescription", new String[] { "WORKORDERID" },
						new String[] { "WORKORDERID" }, 2));
				sql.addJoin(new Join("WorkOrder", "WorkOrderStates", new String[] { "WORKORDERID" },
						new String[] { "WORKORDERID" }, 2));
				sql.setCriteria(new Criteria(Column.getColumn("WorkOrder", "WORKORDERID"), woID, 0));

				DataObject woDO = ResourcesUtil.getInstance().get(sql);

				String subject = (String) woDO.getRow("WorkOrder").getString("TITLE");
				String desc = (String) woDO.getRow("WorkOrderToDescription").getString("FULLDESCRIPTION");
				Long oldTempId = (Long) woDO.getRow("WorkOrder").getLong("TEMPLATEID");
				Long recommendedTemplateId = (Long) woDO.getRow("WorkOrder").getLong("RECOMMEND_TEMPLATEID");
				Long defaultTemplate = WOTemplateUtil.getInstance().getDefaultTemplateID();

				entity.setSubject(subject);
				entity.setContent(desc);
				boolean isSetRemindLater = ziaObj.getBoolean("isSetRemindLater");
				Long templateID = null;
				// With remind-later set, the stored suggestion's template is fetched for
				// comparison. A new prediction that differs clears the remind-later mark.
				if (isSetRemindLater) {
					JSONObject search_cri = new JSONObject().put("field", "workorder").put("condition", "=")
							.put("value", woID);
					JSONObject list_info = new JSONObject().put("search_criteria", search_cri);
					APIRequest newRequest = SDPAPIUtil.invokeListAPICall("zia_wo_suggestion", list_info, null, null,
							true, false);
					JSONObject resultObj = newRequest.er.getResultJSON(EntityOperation.GET);
					JSONArray suggestArray = (JSONArray) resultObj.get("zia_wo_suggestions");
					JSONObject jsonobj = suggestArray.getJSONObject(0);
					templateID = jsonobj.getLong("template");
				}
				APIRequest newRequest = SDPAPIUtil.invokeConvenienceOperation("zia_action", null, null,
						EntityOperation.ADD, entity, null, "templateprediction", null, false, false, false, false, null,
						false);
				entity = (SDPAIEntity) newRequest.result.getResultJSON(EntityOperation.ADD)
						.getJSONObject("ziaaction");

				// A predicted template is recorded as a suggestion before the checks below.
				if (entity.getTemplate() != null) {
					ZIAWOSuggestion suggestion = (ZIAWOSuggestion) EntityBeanObject
							.getNewBeanObject(Entity.getByName("zia_wo_suggestion"));
					suggestion.setTemplate(entity.getTemplate());
					suggestion.setWorkorder(entity.getWorkOrder());
					ZIAAPIUtil.recordZiaSuggestion(suggestion);
					ZiaSuggestedTemplate = entity.getTemplate();
					logger.log(Level.INFO, "template prediction completed::{0}", ZiaSuggestedTemplate);
				}
				Hashtable temptable = WOTemplateUtil.getInstance().getTemplatesHash(null, false);
				if (ZiaSuggestedTemplate != null && temptable.containsKey(ZiaSuggestedTemplate)) {
					// AISuggestedTemplate is returned only when the prediction differs from the
					// request's template, that template is still the default, nothing has been
					// recommended yet, and the predicted template is in the template list.
					if (oldTempId.compareTo(defaultTemplate) == 0 && oldTempId.compareTo(ZiaSuggestedTemplate) != 0
							&& recommendedTemplateId == null) {
						Long loggedInUserID = ServiceDeskUtil.getInstance().getUserId();
						if (isSetRemindLater) {
							if (ZiaSuggestedTemplate.equals(templateID)) {
								ziaRecommendationObj.put("isSetRemindLater", true);
							} else {
								isSetRemindLater = false;
								removeRemindLaterCache(woID, loggedInUserID);
							}
						}

						if (isSetRemindLater == false) {
							Long requesterID = (Long) woDO.getRow("WorkOrder").getLong("REQUESTERID");

							boolean canRecommendTemplate;
							// A logged-in user who is the requester is not offered the
							// recommendation. Otherwise, a portal-technician requester must have
							// CreateRequests and ModifyRequests, and any other requester must be
							// allowed to modify the request.
							if (loggedInUserID.equals(requesterID)) {
								canRecommendTemplate = false;
							} else if (MDHUsers.getInstance().isPortalTechnician(requesterID)) {
								String[] rolesToHave = { "CreateRequests", "ModifyRequests" };
								canRecommendTemplate = HdServiceDeskUtil.getInstance().isUserContainsRole(rolesToHave,
										requesterID, true);
							} else {
								canRecommendTemplate = HdServiceDeskUtil.getInstance()
										.allowedToModifyRequest(woID, "Requester", woDO, false).equals(1l);
							}
							ziaRecommendationObj.put("canRecommendTemplate", canRecommendTemplate);
						}
						ziaRecommendationObj.put("AISuggestedTemplate", ZiaSuggestedTemplate);
					}
				}
			}
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Exception while getting Zia Recommendation", e);
		}
		return ziaRecommendationObj;
	}

	/**
	 * Predicts a category while a request bean is being built. It is skipped for the mobile native
	 * client, when restricted through MDHThreadLocal, when category suggestions are off, or when
	 * the bean already carries zia_properties.
	 */
	public static void handleZiaCategoryPrediction(WorkOrder woBean) {
		try {
			if (!MDHThreadLocal.isRequestFromSDPMobileNative()
					&& MDHThreadLocal.getAdditionalInfo("isCategoryPredictionRestricted") == null
							&& isZiaSuggestionEnabled("categoryprediction")) {
				if (!woBean.has("zia_properties")) {
					SDPAIEntity entity = (SDPAIEntity) EntityBeanObject
							.getNewBeanObject(Entity.getByName("zia_action"));
					entity.setSubject(woBean.getSubject());
					entity.setContent(woBean.getDescription());
					APIRequest newRequest = SDPAPIUtil.invokeConvenienceOperation("zia_action", null, null,
							EntityOperation.ADD, entity, null, "categoryprediction", null, false, false, false, false,
							null, false);
					APIResult result = newRequest.result;
					entity = (SDPAIEntity) result.getResultJSON(EntityOperation.ADD)
							.getJSONObject("ziaaction");
					if (entity.getCategory() != null) {
						Long categoryID = entity.getCategory();
						JSONObject ziaPropObj = new JSONObject();
						JSONObject predictionObj = new JSONObject();
						JSONObject catObj = new JSONObject();
						catObj.put("id", categoryID);
						catObj.put("name", WorkOrderUtil.getInstance().categoryDefinition().get(categoryID));
						predictionObj.put("category", catObj);
						ziaPropObj.put("prediction", predictionObj);

						// The prediction is always attached as zia_properties. It is applied to
						// the bean only when no category was chosen, and then listed in
						// ziaAppliedList so recordZiaSuggestion can write the AI_CATEGORYID
						// history.
						if (woBean.getCategoryID() == null) {
							woBean.setCategoryID(categoryID);
							JSONArray ziaAppliedList = new JSONArray();
							ziaAppliedList.put(new JSONObject().put("category", categoryID));
							ziaPropObj.put("ziaAppliedList", ziaAppliedList);
						}
						woBean.put("zia_properties", ziaPropObj);
					}
				}
			}
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Exception while handling Zia Category Prediction", e);
		}
	}

	/**
	 * For the create operation: WVCS by default, FASTTEXT on a 64-bit build
	 * unless the OS is Windows Server 2012.
	 * 
	 * Otherwise the algorithm is read from the AI properties: category_algorithm
	 * for category prediction, template_algorithm for everything else.
	 */
	public static String getAlgorithm(String operation, String action) throws Exception {
		if (operation.equalsIgnoreCase("create")) {
			String algorithm = "WVCS";
			if (SDDataManager.getInstance().getBuildArchitecture().equals("64")
					&& !System.getProperty("os.name").toLowerCase().contains("windows server 2012")) {
				algorithm = "FASTTEXT";
			}
			return algorithm;
		}
		if (action.equalsIgnoreCase("categoryprediction")) {
			return AIUtil.getAIProperty("category_algorithm");
		}

		return getAIProperty("template_algorithm");
	}

	/**
	 * Needs a stored template suggestion for the workorder. A rejectedTempID or
	 * ziaSuggestedTemplateId that differs from it returns false. A matching ziaSuggestedTemplateId
	 * makes the scope check run as an internal call.
	 */
	public static boolean canPerformZiaSuggestion(JSONObject inputObject) throws Exception {
		Long woID = inputObject.getLong("woID");
		String action = inputObject.getString("action");
		boolean internalCall = false;
		Criteria cri = new Criteria(Column.getColumn("AI_WOSuggestion", "WORKORDERID"), woID, 0);
		Long templateID = (Long) DBUtilities.getInstance().getResultObject("AI_WOSuggestion", cri, "TEMPLATEID");
		if (templateID != null) {
			if (inputObject.has("rejectedTempID")) {
				Long rejectedTemplate = inputObject.getLong("rejectedTempID");
				if (!templateID.equals(rejectedTemplate)) {
					logger.log(Level.INFO,
							"The rejected template ({0}) is different from the Zia predicted template ({1})",
							new Object[] { rejectedTemplate, templateID });
					return false;
				}
			} else if (inputObject.has("ziaSuggestedTemplateId")) {
				Long ziaSuggestedTemplate = inputObject.getLong("ziaSuggestedTemplateId");
				if (!templateID.equals(ziaSuggestedTemplate)) {
					logger.log(Level.INFO,
							"The request''s template ({0}) is different from the Zia predicted template ID ({1})",
							new Object[] { ziaSuggestedTemplate, templateID });
					return false;
				}
				internalCall = true;
			}

			SDPAIEntity entity = (SDPAIEntity) EntityBeanObject.getNewBeanObject(Entity.getByName("zia_action"));
			entity.setActionName(action);
			entity.setWorkOrder(woID);

			entity = ZIAAPIUtil.getZiaSuggestionScope(entity, internalCall);
			JSONObject ziaObj = entity.getZiaScope();
			return ziaObj.getBoolean("canDoSuggestion");
		}
		logger.log(Level.INFO, "Zia has no template prediction for the request: {0}", woID);
		return false;
	}


    /**
     * Maps the current request's locale string, as used for the keys of MLAP_SUPPORTED_LANGUAGES,
     * to a language name. Unknown locales and errors give "English".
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
     * English in any letter case gives an empty suffix. Other languages give "_" plus their key in
     * MLAP_SUPPORTED_LANGUAGES, and an unlisted language gives "".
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
     * Filled on first use from ZIA_ApprovalAction as ACTION_NAME to ID. No method here resets it.
     */
    private static HashMap<String, Long> approvalActionMap = null;

    /**
     * Returns null for an action name that has no row in ZIA_ApprovalAction.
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
     * Each line of supported_languages.txt is split on commas, and every part is added untrimmed.
     * A missing file gives an empty list.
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
     * Sorted by localized name. Each entry gives the localized name and the plain language name
     * for the same locale key.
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
     * Keys are the module names used by the approval caches, and values are the view role each
     * module needs. The map is built fresh on each call.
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
     * Runs the module's scoping query for one id. Purchase modules are in scope whenever Purchase
     * is enabled. Unknown or disabled modules give false.
     */
    public static boolean isEntityInScope(String module, Long entityId, Long userId) throws Exception {
        DataObject dataObject = null;
        if (module.equalsIgnoreCase("request") && ServiceDeskUtil.getInstance().isModuleEnabled("Requests")) {
            SelectQuery query = new SelectQueryImpl(Table.getTable("WorkOrder"));
            query.addSelectColumn(Column.getColumn("WorkOrder", "WORKORDERID"));
            query.setCriteria(new Criteria(Column.getColumn("WorkOrder", "WORKORDERID"), entityId, QueryConstants.EQUAL));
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
     * Accepts both the plain and the underscore forms of the purchase module names.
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
     * Builds a portal to action to module-name to bean map from the zia_module_prediction list
     * API, asking for row_count 100, and caches it under "ZIA_MODULE_DO". The request parser
     * mapping of portal 1 is at get(1).get("parser").get("request").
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
     * Module names that have the given prediction in the current helpdesk. Returns null, not an
     * empty list, when there are none or on error.
     */
    public static ArrayList<String> getPredictionSupportedModules(String prediction) throws Exception{
        ArrayList<String> supportedModules = null;
        try{
            HashMap<Long, HashMap<String,HashMap<String, ZiaPredictionModule>>> portalwisePredictions = getZiaModulePredictions();
            if(!portalwisePredictions.isEmpty()){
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
     * False for asset builds and rebranded setups, when Hide_ChatGPT_Integrations is true, or when
     * the helpdesk is license-expired or retired. Portal users read the setting through
     * GlobalConfigUtil; others query GlobalConfig directly.
     */
    public static boolean isZiaAgentEnabled(){
        try{
            if(ServiceDeskUtil.getInstance().isAssetBuild()||RebrandUtil.getInstance().isRebrand()){
                return false;
            }
            boolean isHideGPTConfigurationsEnabled=false;
            if(MDHUsers.getInstance().isPortalUser(MDHThreadLocal.getUserId())){
                isHideGPTConfigurationsEnabled=isHideGPTConfigurationsEnabled();
            }else{
                Criteria hideGPTCriteria=new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"), "Integrations", QueryConstants.EQUAL);
                hideGPTCriteria=hideGPTCriteria.and(new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), "Hide_ChatGPT_Integrations", QueryConstants.EQUAL));
                DataObject globalConfigDO=DataAccess.get("GlobalConfig", hideGPTCriteria);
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
     * Errors count as hidden, so a failed read turns the agent off.
     */
    public static boolean isHideGPTConfigurationsEnabled() {
        try {
            return Boolean.parseBoolean(GlobalConfigUtil.getInstance().getGlobalConfigValue("Hide_ChatGPT_Integrations", "Integrations"));
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception occurred while checking the isHideGPT configuration", ex);
            return true;
        }
    }

    /**
     * Cached list of Mcp_Server records. An empty cached list is treated like a miss and queried
     * again.
     */
    public static List<com.zoho.mickey.ds.Record> getMCPServerCache() throws Exception {
        List<com.zoho.mickey.ds.Record> records = (List) CacheUtil.getFromCache("MCP_SERVERS");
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

    /**
     * Cached list of Mcp_Tool records, refreshed the same way as the server list when missing or
     * empty.
     */
    public static List<com.zoho.mickey.ds.Record> getMCPToolsCache() throws Exception {
        List<com.zoho.mickey.ds.Record> records = (List) CacheUtil.getFromCache("MCP_TOOLS");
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

    /**
     * NAME to VALUE from Mcp_Properties, cached under "MCP_PROPERTIES" and tied to that table.
     */
    public static JSONObject getMcpProperties() throws Exception {
        List<String> tableNames = new ArrayList<>();
        tableNames.add("Mcp_Properties");
        JSONObject mcpProperties = (JSONObject) CacheUtil.getFromCache("MCP_PROPERTIES");
        if (mcpProperties == null) {
            mcpProperties = new JSONObject();
            DataObject mcpPropsDO = DataAccessUtil.getInstance().get("Mcp_Properties", (Criteria) null);
            Iterator itr = mcpPropsDO.getRows("Mcp_Properties");
            while (itr.hasNext()) {
                Row propRow = (Row) itr.next();
                mcpProperties.put(propRow.getString("NAME"), propRow.getString("VALUE"));
            }
            CacheUtil.addToCache("MCP_PROPERTIES", mcpProperties, tableNames);
        }
        return mcpProperties;
    }

    /**
     * IDs of the cached tools whose ENABLED is true. Errors give an empty list.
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

    /**
     * Cached ZiaAgentDefinition records, including both prompts and the enabled flag. An empty
     * cached list triggers a new query.
     */
    public static List<com.zoho.mickey.ds.Record> getAIAgentsCache() throws Exception {
        List<com.zoho.mickey.ds.Record> records = (List) CacheUtil.getFromCache("AI_AGENTS");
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
