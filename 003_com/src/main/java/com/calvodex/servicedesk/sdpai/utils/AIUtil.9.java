package com.calvodex.servicedesk.sdpai.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.util.CacheUtil;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.mdh.MDHUtil;
import com.calvodex.sdpod.v3api.bean.ZiaPredictionModule;
import com.calvodex.servicedesk.notification.realtimenotification.websocket.Message;
import com.calvodex.servicedesk.notification.realtimenotification.websocket.NotificationServlet;
import com.calvodex.servicedesk.notification.realtimenotification.websocket.NotificationUtil;
import com.calvodex.servicedesk.notification.util.NotificationOperationHandler;
import com.calvodex.servicedesk.sdpai.dao.AIModuleDAO;
import com.calvodex.servicedesk.utils.SDPThreadLocal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;
import org.json.JSONObject;

public class AIUtil {

    private static Logger logger = Logger.getLogger(AIUtil.class.getName());

    /**
     * For approval prediction this returns true when no merged label data is cached for the
     * current portal. For other predictions it returns true only when the module's action is
     * disabled and no model is available.
     */
    public static Boolean isBackupModelNotAvailable(String prediction) throws Exception {

        if(prediction.equalsIgnoreCase("approvalprediction")){
            long portalId = MDHThreadLocal.getHelpdesk();
            boolean isModelPresentInCache = false;
            try {
                // Any Throwable here is logged and treated as missing data, so a failed check
                // reports the backup model as not available.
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
     * Builds the dataset file name from the dataset type, action and portal. datasetType is
     * matched case-sensitively, but action ignores case. For example, approval prediction with
     * type "default" gives "default-emailapproval.csv" for every portal.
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
                // The default portal keeps the unsuffixed name. Any other portal gets its id
                // appended, so portal 12 gives "customized-reopen-12.csv".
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
     * Only reopen prediction is handled; any other action does nothing. "delete" removes the
     * BALANCED_REOPEN property and notifies only if the property exists. Any other value is
     * stored, notified and also put in the thread-local map.
     */
    public static void setDataBalancedStatus(String propValue, String action) throws Exception {
        if("reopenprediction".equalsIgnoreCase(action)){
            String propName = "BALANCED_REOPEN";

            if("delete".equalsIgnoreCase(propValue)){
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
                    // An existing property row is updated in place, so each property name keeps a
                    // single row.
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
                // The map is written back so later code on this thread can read
                // "zia_balanced_data". The delete branch never changes this entry.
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
     * Maps action and value to a notification type. Approval gives "training-completed" →
     * zia-app-training, "false" → zia-app-imbalanced, anything else → zia-app-balanced. Reopen
     * gives "false" → zia-reopen-imbalanced, anything else → zia-reopen-balanced. Parser, category
     * and every other action append the value to the prefix. All exceptions are logged and
     * swallowed, so callers never see a failure.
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
                // Any action other than approval, reopen, parser or category prediction gets a
                // "zia-template-" type.
                notify_type = action.equalsIgnoreCase("categoryprediction") ? "zia-category-"+propValue : "zia-template-"+propValue ;
                aiModule = AIModuleDAO.getInstance().getModule("request",action);
            }

            DataObject dObject = DataAccessUtil.getInstance().constructDataObject();
            Row rowObj = new Row("DynamicNotifications");
            rowObj.set("MODULE", "Zia");
            rowObj.set("MODULEID", aiModule.getId());
            rowObj.set("NOTIFY_TYPE", notify_type);
            rowObj.set("NOTIFY_TIME", Long.valueOf(System.currentTimeMillis()));
            Long ownerID = HdServiceDeskUtil.getInstance().getUserId();
            // When no current user id is returned, the system user owns the notification.
            if(ownerID == null){
                ownerID = HdServiceDeskUtil.getInstance().getSystemUser();
            }
            rowObj.set("OWNERID", ownerID);
            dObject.addRow(rowObj);
            // Only a parser init failure goes to every SD admin, whether or not they are logged
            // in. Otherwise only logged-in technicians holding the SDAdmin role get a row.
            boolean notifyAllSDAdmins = "zia-parser-init-failure".equalsIgnoreCase(notify_type);
            ArrayList<String> intimate_tech_list = notifyAllSDAdmins ? (ArrayList) MDHUtil.getInstance().getSDAdminList().keySet().stream().map(String::valueOf).collect(Collectors.toCollection(ArrayList::new)) : NotificationUtil.getInstance().getLoggedInTechinicans();
            for (String tech : intimate_tech_list) {
                if(!notifyAllSDAdmins && !ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin",new Long(tech))) continue;
                rowObj = new Row("UserNotifications");
                // Each user row refers to the id of the DynamicNotifications row in this same
                // DataObject. The parent and its user rows must therefore be added together in the
                // single add below.
                rowObj.set("DYNAMICNOTIFICATIONID", dObject.getFirstRow("DynamicNotifications").get("DYNAMICNOTIFICATIONID"));
                rowObj.set("USERID", Long.valueOf(tech));
                dObject.addRow(rowObj);
            }
            DataObject addedDO = DataAccessUtil.getInstance().add(dObject);
            // The user notification cache is refreshed only when the add returned the notification
            // table.
            if (addedDO.containsTable("DynamicNotifications")) {
                NotificationOperationHandler.getInstance().updateUserNotificationsCache(addedDO);
            }

        } catch (Exception e) {
            logger.log(Level.SEVERE,"Exception while updating status in techspace",e);
        }
    }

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
        return createZiaHistory(id,userId,operation,"Predicted by Zia");//No I18N
    }

    public static DataObject getTrainingJobDO() throws Exception {
        List tableNames = new ArrayList();
        tableNames.add("AI_TrainingJob");
        // The cached object covers the whole AI_TrainingJob table (null criteria) and is
        // registered against that table name.
        DataObject trainingjobDO = (DataObject) CacheUtil.getFromCache("ZIA_TRAINING_JOB");
        if (trainingjobDO == null) {
            trainingjobDO = DataAccessUtil.getInstance().get("AI_TrainingJob", (Criteria) null);
            CacheUtil.addToCache("ZIA_TRAINING_JOB", trainingjobDO, tableNames);
        }
        return trainingjobDO;
    }

    public static void sendNotificationToLoggedInTech(JSONObject messageJson, String notificationType){
        try{
            ArrayList<String> intimate_tech_list = NotificationUtil.getInstance().getLoggedInTechinicans();
            sendNotificationToLoggedInTech(messageJson,notificationType,intimate_tech_list);
        }catch(Exception e){
            logger.log(Level.SEVERE,"Exception while getting Logged in Technicians",e);
        }

    }
    /**
     * Nothing is sent unless the "show_unverified_notifications" property reads "true", ignoring
     * case. A null or any other value disables sending. messageJson is changed in place and reused
     * for every recipient, so per-recipient counts overwrite earlier ones.
     */
    public static void sendNotificationToLoggedInTech(JSONObject messageJson, String notificationType, ArrayList<String> intimate_tech_list){
        try{
            Boolean canShowZiaIcon = Boolean.valueOf(getAIProperty("show_unverified_notifications"));
            if(canShowZiaIcon){
                HashMap<String, String> roleMap = getModuleRoleMap();

                SDResourceBundle bnd = SDResourceBundle.getDefaultLocaleResourceBundle();
                String userID = null;

                // Any action other than reopen prediction or parser uses the approval label.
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
                    // The sender id is set only for verify notifications and stays null for
                    // action-performed messages.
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
                            // The entity count sums approval, reopen and parser, but the global
                            // count adds only reopen, since parser has no global share. With
                            // approval 2/10, reopen 1/4 and parser 3 (entity/global), the totals
                            // are entity 6 and global 14.
                            unverified_entity += reopenCountObj.getInt("entity_count") + parserCountObj.getInt("entity_count");
                            unverified_global += reopenCountObj.getInt("global_count");

                            messageJson.put("unverified_global_reopen",reopenCountObj.getInt("global_count"));
                            messageJson.put("unverified_entity_approval",appCountObj.getInt("entity_count"));
                            messageJson.put("unverified_entity_reopen",reopenCountObj.getInt("entity_count"));
                            messageJson.put("unverified_entity_parser",parserCountObj.getInt("entity_count"));

                        }else{
                            // Outside requests, the entity count is approval only. The global
                            // count still adds the reopen count queried without module or entity.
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


}
