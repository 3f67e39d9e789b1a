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

public class AIUtil {

    private static Logger logger = Logger.getLogger(AIUtil.class.getName());

    // Returns true if the BaseModelLoader (and with it the AI configurations) could be instantiated
    public static boolean isAIConfigurationsInitialized() {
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
        // Each portal is processed with its own helpdesk in the thread local. The caller's value
        // is saved here and restored in finally, even on failure and even when it was null.
        Long currentHelpDeskId = MDHThreadLocal.getHelpdesk();
        try {
            Map<Long,String> helpdeskMap = MDHSettings.getInstance().getHelpdeskDetails();
            for(long helpdeskID : helpdeskMap.keySet()){
                MDHThreadLocal.setHelpdeskId(helpdeskID);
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
                    // Holds the ID of the last row iterated. When several mappings are disabled,
                    // the single notification below carries only that last ID.
                    Long moduleID = null;
                    while (iterator.hasNext()) {
                        Row aiModuleRow = (Row) iterator.next();
                        moduleID = aiModuleRow.getLong("ID");
                        aiModuleRow.set("ENABLED",false);
                        dataObject.updateRow(aiModuleRow);
                    }
                    // A failed update is only logged, so the admins are still notified even when
                    // the mappings stayed enabled.
                    try {
                        ResourcesUtil.getInstance().update(dataObject);
                        logger.log(Level.INFO, "All Zia Predictions are disabled for the portal - {0}", helpdeskID);
                    } catch (Exception e) {
                        logger.log(Level.SEVERE, "Exception while disabling all Zia Predictions for the portal - {0}", helpdeskID);
                        logger.log(Level.SEVERE, e.getMessage(), e);
                    }

                    // Notify SDAdmins
                    try {
                        Map<Long, Long> sdAdminsList = MDHUtil.getInstance().getSDAdminList();
                        DataObject dObject = DataAccessUtil.getInstance().constructDataObject();
                        Row rowObj = new Row("DynamicNotifications");
                        rowObj.set("MODULE", "Zia");
                        rowObj.set("MODULEID", moduleID);
                        rowObj.set("NOTIFY_TYPE", "zia-prediction-dependency");
                        rowObj.set("NOTIFY_TIME", System.currentTimeMillis());
                        rowObj.set("OWNERID", HdServiceDeskUtil.getInstance().getSystemUser());
                        dObject.addRow(rowObj);
                        // If the portal has no SDAdmins, only the DynamicNotifications row is
                        // added.
                        for (Long userId : sdAdminsList.keySet()) {
                            rowObj = new Row("UserNotifications");
                            // Every UserNotifications row points at the one DynamicNotifications
                            // row added above, so all admins of the portal share a single
                            // notification.
                            rowObj.set("DYNAMICNOTIFICATIONID", dObject.getFirstRow("DynamicNotifications").get("DYNAMICNOTIFICATIONID"));
                            rowObj.set("USERID", userId);
                            dObject.addRow(rowObj);
                        }
                        DataObject addedDO = DataAccessUtil.getInstance().add(dObject);
                        // The user notification cache is refreshed only when the added object
                        // contains the notification table.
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
        // The caller's helpdesk is saved and restored in finally, because the loop switches the
        // thread local to each portal in turn.
        Long currentHelpDeskId = MDHThreadLocal.getHelpdesk();
        try {
            Map<Long,String> helpdeskMap = MDHSettings.getInstance().getHelpdeskDetails();
            for(long helpdeskID : helpdeskMap.keySet()){
                MDHThreadLocal.setHelpdeskId(helpdeskID);
                SelectQueryImpl selectQuery = new SelectQueryImpl(Table.getTable("Zia_Module_Prediction_Mapping"));
                selectQuery.addSelectColumn(Column.getColumn("Zia_Module_Prediction_Mapping","ID"));
                selectQuery.addSelectColumn(Column.getColumn("Zia_Module_Prediction_Mapping","PREDICTIONID"));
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
                        UpdateQuery predictiondisableQuery = new UpdateQueryImpl("Zia_Module_Prediction_Mapping");
                        predictiondisableQuery.setUpdateColumn("ENABLED", false);
                        // The update filters only on PREDICTIONID, so every module's mapping for
                        // this prediction is disabled, not just the request module's row that was
                        // found.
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
        logger.log(Level.INFO, "inside handledailyaccuracy::");
        // modulewiseprediction Map holds this structure map{Portalid{action,{modulename,ziapredictionModulebean}}}
        HashMap<Long, HashMap<String,HashMap<String,ZiaPredictionModule>>> portalwisePrediction = AIUtil.getZiaModulePredictions();
        // A null map means no portals are processed and the thread's helpdesk is left untouched.
        if(portalwisePrediction != null) {
            try {
                for (Long portalid : portalwisePrediction.keySet()) {
                    HashMap<String, HashMap<String, ZiaPredictionModule>> predictionmap = portalwisePrediction.get(portalid);
                    for(String prediction: predictionmap.keySet()){
                        HashMap<String, ZiaPredictionModule> modulewisepredictionbean = predictionmap.get(prediction);
                        // Only the "request" entry of each prediction is used. Every prediction in
                        // the map must have one, because the bean is dereferenced without a null
                        // check.
                        ZiaPredictionModule predictionbean = modulewisepredictionbean.get("request");
                        if(predictionbean.getActionEnabled()) {
                            Long moduleId = predictionbean.getId();
                            String action = predictionbean.getAction();
                            Long currentPortal = predictionbean.getPortalId();
                            if(!(MDHSettings.getInstance().isRetiredOrLicenseExpiredHelpdesk(currentPortal))) {
                                // Loads the portal so the DAO and query calls that follow run
                                // against this portal's data.
                                MDHThreadLocal.loadHelpdeskDetails(currentPortal);
                                // jobId is only used in the completion log below.
                                Long jobId = AIUtil.getTrainingJobID(moduleId);
                                // These three actions take their accuracy from technician verified
                                // rows. Every other action needs an active model and is skipped
                                // when the DAO returns none.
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
                // Unlike the two disable methods, this clears the thread's helpdesk rather than
                // restoring the one that was set before the call.
                MDHThreadLocal.removeHelpdesk();
            }
        }
    }
        // Accuracy from the technician verified records of the approval, reopen or parser prediction
        public static void updateAccuracy(Long moduleId) throws Exception
        {
            ZiaPredictionModule aiModule = AIModuleDAO.getInstance().getModule(moduleId);
            DataObject verifiedDO = getTechVerifiedDataForAccuracy(aiModule.getPortalId(), aiModule.getAction());
            // Approval prediction is the default table, so any action other than reopen or parser
            // reads ZIA_ApprovalPrediction.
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
            // Total is every verified row of the table, and valid is the subset whose ISVALID is
            // true.
            int totalRecords = verifiedDO.size(tableName);
            Criteria criteria = new Criteria(Column.getColumn(tableName, columnName), Boolean.valueOf(true), 0);
            DataObject dobj = verifiedDO.getDataObject(tableName, criteria);
            int validRecords = 0;
            if (dobj.size(tableName) > 0) {
                validRecords = dobj.size(tableName);
            }
            logger.log(Level.INFO, "totalrecords::{0}::validrecords::{1}", new Object[]{Integer.valueOf(totalRecords), Integer.valueOf(validRecords)});
            // With no verified records, the stored accuracy is left unchanged instead of being set
            // to 0.
            if (totalRecords > 0) {
                int newAccuracy = 0;
                if (validRecords > 0) {
                    // Truncating percentage, e.g. 2 valid of 3 verified gives 66.
                    newAccuracy = validRecords * 100 / totalRecords;
                }
                updateAccuracyInfo(newAccuracy, moduleId);
            }
        }

    // Accuracy from the requests whose category or template matches the AI suggestion
    public static void updateAccuracy(Long moduleId, String modelId) throws Exception {
        ZiaPredictionModule aiModule = AIModuleDAO.getInstance().getModule(moduleId);
        String action = aiModule.getAction();
        DataObject dob = getAISuggestedData(action);
        int totalRecords = dob.size("AI_WOSuggestion");
        int validRecords = 0;
        // With no AI suggestions, nothing is calculated or stored, which also keeps the division
        // below from dividing by zero.
        if(totalRecords > 0) {
            // For any action other than category or template prediction, validRecords stays 0. The
            // accuracy is then 0 and falls below the threshold.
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
            // Integer division truncates toward zero, e.g. 45 matching of 60 suggestions gives 75,
            // and 2 of 3 gives 66.
            int accuracy = validRecords * 100 / totalRecords;
            // low_accuracy_rate must be an integer string. Otherwise a NumberFormatException
            // leaves the method before the accuracy is stored.
            int lowestAccuracyRate = Integer.parseInt(AIUtil.getAIProperty("low_accuracy_rate"));
            logger.log(Level.INFO, "totalrecords : {0} :: validrecords : {1}", new Object[]{Integer.valueOf(totalRecords), Integer.valueOf(validRecords)});
            if (accuracy < lowestAccuracyRate) {
                // handleDailyAccuracy sends parser to the one-argument overload, so this guard
                // only matters for other callers of this method.
                boolean accuracyNotificationNeeded = !"parser".equalsIgnoreCase(action);
                if (accuracyNotificationNeeded) {
                    updateStatusInTechSpace("accuracy", action);
                }
            }
            updateAccuracyInfo(accuracy, moduleId, modelId);
        }
    }
    // Requests created since the preferred schedule time of the previous day that have an AI suggestion
    private static DataObject getAISuggestedData(String action) throws Exception {
        SelectQuery query = null;
        List<Column> columns = new ArrayList<Column>();
        columns.add(Column.getColumn("WorkOrder", "WORKORDERID"));
        columns.add(Column.getColumn("AI_WOSuggestion", "SUGGESTIONID"));
        columns.add(Column.getColumn("AI_WOSuggestion", "WORKORDERID"));
        query = new SelectQueryImpl(Table.getTable("WorkOrder"));
        Join join = new Join("WorkOrder", "AI_WOSuggestion", new String[]{"WORKORDERID"}, new String[]{"WORKORDERID"}, 2);
        query.addJoin(join);
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        SimpleDateFormat formatter1 = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US);
        Calendar cal2 = Calendar.getInstance(Locale.US);
        int nofDays = -1;
        // Field 7 is Calendar.DAY_OF_WEEK. Adding -1 to it moves the date back one whole day.
        cal2.add(7, nofDays);
        // preferred_schedule_time must be set as hours:minutes. Otherwise this returns null and
        // getInt below throws.
        JSONObject schDate = AIUtil.getPreferredAIScheduleTime();
        // The hours and minutes are stored as strings, and getInt parses them into numbers.
        int y = schDate.getInt("hours");
        int m = schDate.getInt("minutes");
        // Yesterday's date joined with the schedule time, e.g. "9:30" gives yesterday at 09:30 in
        // the JVM's default time zone. Single digit parts parse with the HH:mm pattern.
        Long date2_inLong = formatter1.parse(formatter.format(cal2.getTime()) + " " + y + ":" + m).getTime();
        // Only work orders created relative to that instant are counted.
        Criteria criteria = new Criteria(Column.getColumn("WorkOrder", "CREATEDTIME"), date2_inLong, 5);
        // Category accuracy needs the work order's current category next to the suggested one, so
        // WorkOrderStates is joined only for this action.
        if ("categoryprediction".equalsIgnoreCase(action)) {
            columns.add(Column.getColumn("WorkOrderStates", "WORKORDERID"));
            columns.add(Column.getColumn("WorkOrderStates", "CATEGORYID"));
            columns.add(Column.getColumn("AI_WOSuggestion", "CATEGORYID"));
            join = new Join("WorkOrder", "WorkOrderStates", new String[]{"WORKORDERID"}, new String[]{"WORKORDERID"}, 1);
            query.addJoin(join);
            // Both category columns are constrained against null so that only work orders with a
            // category on both sides are compared.
            criteria = criteria.and(new Criteria(Column.getColumn("WorkOrderStates", "CATEGORYID"), null, 1));
            criteria = criteria.and(new Criteria(Column.getColumn("AI_WOSuggestion", "CATEGORYID"), null, 1));
        } else if ("templateprediction".equalsIgnoreCase(action)) {
            columns.add(Column.getColumn("AI_WOSuggestion", "TEMPLATEID"));
            columns.add(Column.getColumn("WorkOrder", "TEMPLATEID"));
            // Both template columns are constrained against null so that only work orders with a
            // template on both sides are compared.
            criteria = criteria.and(new Criteria(Column.getColumn("WorkOrder", "TEMPLATEID"), null, 1));
            criteria = criteria.and(new Criteria(Column.getColumn("AI_WOSuggestion", "TEMPLATEID"), null, 1));
        }
        query.addSelectColumns(columns);
        query.setCriteria(criteria);
        return ResourcesUtil.getInstance().get(query);
    }

    /**
     * Returns {"hours", "minutes"} as strings split from preferred_schedule_time, e.g. "09:05"
     * gives "09" and "05". Returns null on any failure, including a value without a colon.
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
     * Returns {start, end} in epoch milliseconds. Start is 00:00:00 of the day
     * cumulative_accuracy_duration days back, and end is 23:59:59 of yesterday, e.g. a duration of
     * 7 covers the seven full days before today. Returns null on any failure, such as a missing
     * property.
     */
    public static Long[] getAccuracyDateCriteria() {
        try {
            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd",Locale.US);
            SimpleDateFormat formatter1 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
            Calendar cal2 = Calendar.getInstance(Locale.US);
            Calendar cal1 = Calendar.getInstance(Locale.US);
            int nofDays = -1;
            cal1.add(Calendar.DAY_OF_WEEK,nofDays);
            Long date2_inLong = formatter1.parse(formatter.format(cal1.getTime())+" 23:59:59").getTime();

            // The property must be an integer string. A missing or non-numeric value ends in the
            // null return below.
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
}
