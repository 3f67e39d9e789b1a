/*
 * Coordinates multi-level approvals for API entities. Each entry point looks up a per-module
 * handler and listener in MultiLevelApprovalUtil.allInstances, using the current module name. The
 * public handle methods wrap the private workers in SDTxHandler transactions: the module
 * listener's pre hook runs inside the transaction, and its post hook runs after runInTransaction
 * returns. The workers send approvals out for action, record individual and level decisions, and
 * reset whole stages; they build ApprovalHistory rows for the caller to persist.
 * handleAutoApprovalLevelAction tests the level's rule and, when it is met, approves the level as
 * the system user, which can send the next level out. Request-scoped state passes through the
 * APIRequest transient values "postApprovalLevelAction", "stageid" and "approval_module".
 */
package com.calvodex.sdpod.v3api.listener;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.common.StringUtil;
import com.adventnet.servicedesk.notification.util.NotificationFactory;
import com.adventnet.servicedesk.util.AeSdpBridgeInterface;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.EntityOrRelationshipResponse;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.servicedesk.approval.MLAModuleHandler;
import com.calvodex.servicedesk.approval.MLAModuleListener;
import com.calvodex.servicedesk.approval.util.MultiLevelApprovalUtil;
import com.calvodex.servicedesk.helpdesk.util.BackupApproverUtil;
import com.calvodex.servicedesk.utils.SDTxHandler;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;
import java.util.regex.Matcher;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Entity listener for approval entities; it has no instance fields, so one shared instance serves
 * every request and all per-call data travels in arguments or the APIRequest.
 */
public class ApprovalListener implements EntityListener {

    /**
     * Adds nothing of its own: the module-specific listener registered under "approval_listener"
     * handles the whole pre-DB event.
     */
    @Override
    public void beforeDBEvent(EntityEvent event) throws Exception {
        String module= MultiLevelApprovalUtil.getInstance().getModule();
        MLAModuleListener mlaModuleListener=(MLAModuleListener)MultiLevelApprovalUtil.allInstances.get(module).get("approval_listener");
        mlaModuleListener.beforeDBEvent(event);
    }

    /**
     * Re-evaluates automatic level approval after an approval is deleted or a level is updated,
     * then hands the event to the module listener, so its hook sees any level change made here.
     */
    @Override
    public void afterDBEvent(EntityEvent event) throws Exception {
        String module= MultiLevelApprovalUtil.getInstance().getModule();
        MLAModuleListener mlaModuleListener=(MLAModuleListener)MultiLevelApprovalUtil.allInstances.get(module).get("approval_listener");

        APIRequest apiRequest=event.request;
        EntityOperation operation= apiRequest.operation;
        String entityName=event.getEntity().getName();
        // moduleId is the id of the parent record (for example the request), resolved from the
        // entity name and the navigation path of this call.
        Long moduleId=MultiLevelApprovalUtil.getInstance().getModuleId(entityName,apiRequest.navigationInfo);

        // Removing an approval changes the share that is already approved, so the level rule is
        // checked again; no single approval is acting, so approvalId is null and the level's own
        // status id is passed as statusId.
        if(entityName.equals("approval") && (EntityOperation.DELETE.equals(operation))){
            Long approvalLevelId=MultiLevelApprovalUtil.getInstance().getApprovalLevelId(entityName);
            JSONObject approvalLevel=MultiLevelApprovalUtil.getInstance().getApprovalLevelWithApprovalsAPI(moduleId,module,approvalLevelId,apiRequest);
            Long statusId=approvalLevel.getJSONObject("status").getLong("id");
            JSONArray approvals=approvalLevel.getJSONArray("approvals");
            ApprovalListener.getInstance().handleAutoApprovalLevelAction(apiRequest,null,null,moduleId,apiRequest.userId,module,approvalLevel,approvals,statusId,approvalLevelId);
        }
        // contains rather than equals, so any entity name that includes "approval_level" takes
        // this branch on update.
        if(entityName.contains("approval_level") && EntityOperation.UPDATE.equals(operation)){
            Long approvalLevelId=MultiLevelApprovalUtil.getInstance().getApprovalLevelId(entityName);
            JSONObject approvalLevel=MultiLevelApprovalUtil.getInstance().getApprovalLevelWithApprovalsAPI(moduleId,module,approvalLevelId,apiRequest);
            Long statusId=approvalLevel.getJSONObject("status").getLong("id");
            // Levels already approved or still to be sent are skipped; for the rest statusId is
            // passed as null, so only the stored approval statuses feed the percentage.
            if(!statusId.equals(MultiLevelApprovalUtil.approved) && !statusId.equals(MultiLevelApprovalUtil.to_be_sent)) {
                JSONArray approvals = approvalLevel.getJSONArray("approvals");
                handleAutoApprovalLevelAction(apiRequest, null, null, moduleId, apiRequest.userId, module, approvalLevel, approvals, null,approvalLevelId);
            }
        }
        mlaModuleListener.afterDBEvent(event);



    }
    /**
     * If reading the module fails, the exception is printed and swallowed, and the lookup goes
     * ahead with a null module name.
     */
    public boolean isNotificationNeededForDeleteFailure(){
        String module=null;
        try{
            module= MultiLevelApprovalUtil.getInstance().getModule();
        }
        catch (Exception e){
            e.printStackTrace();
        }
        MLAModuleListener mlaModuleListener=(MLAModuleListener)MultiLevelApprovalUtil.allInstances.get(module).get("approval_listener");
        return mlaModuleListener.isNotificationNeededForDeleteFailure();
    }

    /**
     * Lazily created shared instance, returned by getInstance and used by afterDBEvent for the
     * delete path.
     */
    private static ApprovalListener approvalListener=null;
    public static ApprovalListener getInstance(){
        if(approvalListener==null){
            approvalListener=new ApprovalListener();
        }
        return approvalListener;
    }


    /**
     * Sends the chosen approvals of one level out for action. The ids come from the bulk id list,
     * or else from the single entity id; if both are absent, approvalIds is null and
     * sendForRecommendation then notifies every approval in the level. The request's "approval"
     * object carries the notification template.
     */
    public void handleSendForRecommendation(MLAModuleHandler mlaModuleHandler, MLAModuleListener mlaModuleListener, APIRequest apiRequest, Long approvalLevelId, String module,Long moduleId) throws Exception {
        Long[] ids = apiRequest.inputData.getEntityIDs();
        if (ids == null && apiRequest.inputData.getEntityId() != null) {
            ids = new Long[]{apiRequest.inputData.getEntityId()};
        }
        // ids may be reassigned above, so it is not effectively final; the anonymous Transaction
        // can only capture this final copy.
        final Long[] approvalIds=ids;
        JSONObject notification=apiRequest.inputData.getInputJSON().getJSONObject("approval");
        SDTxHandler.runInTransaction(new SDTxHandler.Transaction() {
            @Override
            public void execute() throws Exception {
                // preDB runs inside the same transaction as the send, so a failure in either one
                // rolls back both before postDB can run.
                mlaModuleListener.preDB(apiRequest,approvalIds,approvalLevelId,moduleId,apiRequest.userId,module,apiRequest.convenienceOperationName);
                DataObject dObj=ApprovalListener.this.sendForRecommendation(apiRequest,approvalIds,approvalLevelId,moduleId,apiRequest.userId,notification,module);
                if(dObj!=null){
                    DataAccessUtil.getInstance().update(dObj);
                }

            }
        });
        // postDB runs only after the transaction has returned without throwing.
        mlaModuleListener.postDB(apiRequest,approvalIds,approvalLevelId,moduleId,apiRequest.userId,module,apiRequest.convenienceOperationName);
    }

    /**
     * Records one approver's decision (statusId) on one approval. approval.comments must be in the
     * input, because getString throws when the key is absent.
     */
    public void  handleApprovalActions(MLAModuleHandler mlaModuleHandler, MLAModuleListener mlaModuleListener, APIRequest apiRequest, Long moduleId, String module, Long approvalLevelId, JSONObject approvalLevel, JSONObject approval, JSONArray approvals, Long approvalId,Long statusId) throws Exception {
        String comments=apiRequest.inputData.getInputJSON().getJSONObject("approval").getString("comments");
        Long userId=apiRequest.userId;

        // Starts the request with the flag false; handleAutoApprovalLevelAction sets it true only
        // when it approves the whole level.
        apiRequest.setTransientValue("postApprovalLevelAction", false);

        SDTxHandler.runInTransaction(new SDTxHandler.Transaction() {
            @Override
            public void execute() throws Exception {
                mlaModuleListener.preApprovalAction(apiRequest,comments,approvalId,moduleId,userId,module,approvalLevel,statusId);
                // The returned list holds the reminder DataObject and the approval's history rows;
                // an automatic level approval that this triggers has already written its own rows
                // by the time the list comes back.
                ArrayList<DataObject> DObjs= ApprovalListener.this.takeApprovalAction(apiRequest,comments,approvalId,moduleId,userId,module,approvalLevel,approvals,statusId,approvalLevelId);
                Iterator<DataObject> itr = DObjs.iterator();
                while(itr.hasNext()){
                    DataObject dObj=itr.next();
                    if(dObj!=null){
                        ResourcesUtil.getInstance().update(dObj);
                    }
                }
            }
        });
        mlaModuleListener.postApprovalAction(apiRequest,comments,approvalId,moduleId,userId,module,approvalLevel,statusId);
        // The module handler sends the approval notification only after postApprovalAction,
        // outside the transaction.
        mlaModuleHandler.notifyApprovalAction(moduleId,approvalLevel,approvalId);
    }

    /**
     * Applies a direct action to a whole level, with the new status given by statusId and comments
     * read from approval_level.comments, which must be present.
     */
    public void handleApprovalLevelActions(MLAModuleHandler mlaModuleHandler, MLAModuleListener mlaModuleListener, APIRequest apiRequest, Long moduleId, String module, Long approvalLevelId, String convenienceOperation, JSONObject approvalLevel,Long statusId) throws Exception {
        String comments=apiRequest.inputData.getInputJSON().getJSONObject("approval_level").getString("comments");
        Long userId=apiRequest.userId;

        SDTxHandler.runInTransaction(new SDTxHandler.Transaction() {
            @Override
            public void execute() throws Exception {
                mlaModuleListener.preApprovalLevelAction(apiRequest,convenienceOperation,comments,userId,moduleId,module,statusId);
                ArrayList<DataObject> addDOs=new ArrayList<>();
                // The list built on the line above is replaced at once by the worker's result,
                // which can contain a null entry when no next level was sent; that is why each
                // entry is checked before update.
                addDOs=ApprovalListener.this.takeApprovalLevelAction(apiRequest,convenienceOperation,comments,approvalLevelId,userId,approvalLevel,moduleId,module,statusId);

                Iterator<DataObject> itr = addDOs.iterator();
                while(itr.hasNext()){
                    DataObject dObj=itr.next();
                    if(dObj!=null){
                        ResourcesUtil.getInstance().update(dObj);
                    }
                }

            }
        });
        mlaModuleListener.postApprovalLevelAction(apiRequest,convenienceOperation,comments,userId,moduleId,module,statusId);
    }

    /**
     * Returns every level of the stages listed in the "stageid" transient value to the to-be-sent
     * state, inside one transaction.
     */
    public void handleResetLevels(MLAModuleHandler mlaModuleHandler, MLAModuleListener mlaModuleListener, APIRequest apiRequest, Long moduleId, String module) throws Exception {
        SDTxHandler.runInTransaction(new SDTxHandler.Transaction() {
            @Override
            public void execute() throws Exception {
                mlaModuleListener.preResetLevels(apiRequest,module,moduleId);
                DataObject dObj= ApprovalListener.this.resetLevelStatus(apiRequest,module,moduleId);
                // resetLevelStatus returns the loaded level DataObject with its new history rows
                // added, so this single update persists them all together.
                ResourcesUtil.getInstance().update(dObj);

            }
        });
        mlaModuleListener.postResetLevels(apiRequest,module,moduleId);
    }

    /**
     * Notifies approvers of level levelId and marks their approvals pending. A null or empty
     * approvalIds selects every approval in the level. Each approval ends up in one of three
     * response lists: approvers with no email, notifications that failed, or approvals that
     * succeeded. The approval records and reminders are written immediately, while the history and
     * message-id rows are returned for the caller to persist.
     */
    private DataObject sendForRecommendation(APIRequest apiRequest, Long[] approvalIds, Long levelId, Long moduleId, Long userId, JSONObject inputJson, String module) throws Exception {
        MLAModuleHandler mlaModuleHandler=(MLAModuleHandler)MultiLevelApprovalUtil.allInstances.get(module).get("approval_handler");
        MLAModuleListener mlaModuleListener=(MLAModuleListener)MultiLevelApprovalUtil.allInstances.get(module).get("approval_listener");
        Long currentTime= System.currentTimeMillis();
        List<Long> approvalIdsList = new ArrayList<>();
        AeSdpBridgeInterface sdpBridge = null;
        if(approvalIds != null)
        {
         approvalIdsList = Arrays.asList(approvalIds);
        }
        // The bridge is created only in service-desk builds; each later use checks
        // isServiceDeskBuild first in the same condition, so a null bridge is never dereferenced.
        if(ServiceDeskUtil.getInstance().isServiceDeskBuild())
        {
           sdpBridge = (AeSdpBridgeInterface) Class.forName("com.adventnet.servicedesk.utils.AeSdpBridgeImpl").newInstance();
        }
        Long siteId= mlaModuleHandler.getSiteIdForEntity(moduleId);

        // Builds the level's API path, for example module "request", moduleId 5 and levelId 7 give
        // "/requests/5/approval_levels/7"; approval paths add "/approvals/{id}" to it.
        String url="/"+module+"s"+"/"+moduleId+"/"+"approval_levels"+"/"+levelId;
        SDPAPIUtil.getNavigationInfo(url);

        // The level is read fresh through the GET API, so the approvals it iterates and the level
        // status checked after the loop reflect stored data rather than the caller's JSON.
        JSONObject levelJSON = SDPAPIUtil.invokeGetAPI("approval_level", levelId, url, apiRequest.userId, true, true,
                false, null).er.getResultJSON(EntityOperation.GET).optJSONObject("approval_level");

        JSONArray approvalJSONArray=levelJSON.getJSONArray("approvals");

        EntityOrRelationshipResponse entityResponse = apiRequest.er;
        JSONObject responseJson = new JSONObject();
        JSONArray emptyMailArray=new JSONArray();
        JSONArray mailSentFailedArray=new JSONArray();
        JSONArray mailSentSuccessArray=new JSONArray();
        DataObject dObj=DataAccessUtil.getInstance().constructDataObject();
        // length is the number of notifications expected, used to spot the last one. For example,
        // a level with 3 approvals and ids {a, c} gives length 2, while no ids gives 3.
        int length = approvalIdsList.isEmpty() ? approvalJSONArray.length() : approvalIdsList.size();
        int j = 0;
        for(int i=0;i<approvalJSONArray.length();i++){
            JSONObject approvalJSON=approvalJSONArray.getJSONObject(i);
            Long approverId = approvalJSON.getJSONObject("approver").getLong("id");
            String approverName = approvalJSON.getJSONObject("approver").get("name").toString();
            Long approvalId = approvalJSON.getLong("id");

            // Approvals outside the requested ids are skipped completely and do not appear in any
            // of the three response lists.
            if(approvalIdsList.contains(approvalId) || approvalIdsList.isEmpty())
            {

            Long oboApproverId = null;
            // With a backup approver configured, the mail and approver field go to the backup, and
            // the original approver is kept as obo_approver in the update below.
            Long backupApproverId = BackupApproverUtil.getInstance().getBackupApproverID(approverId);

            if(backupApproverId != null)
            {
                oboApproverId = approverId;
                approverId = backupApproverId;
            }
            // A deleted approval aborts the whole call with error 4201, which also rolls back the
            // caller's transaction, even if earlier approvals were already processed.
            if(approvalJSON.getBoolean("deleted")){
                throw new SDPAPIException("api.mla.common.approval.deleted",4201,"approval");
            }

            String email = ServiceDeskUtil.getInstance().getUserEMailID(approverId);
            if(email !=null && !email.trim().equals("")){
                // A JSON null key prints as "null", so a new random UUID key is made; an existing
                // key is reused, so links sent earlier stay valid.
                String key=approvalJSON.get("key").toString();
                if(key.equals("null")){
                    key= UUID.randomUUID().toString();
                }
                String messageId;
                try {
                    // Parsing the string again gives an independent copy, so the recipient,
                    // description and flags set for one approver do not leak into the template
                    // used for the next.
                    String inputJsonString = inputJson.toString();
                    JSONObject notificationForSingleUser = new JSONObject(inputJsonString);
                    JSONObject notification = notificationForSingleUser.getJSONObject("notification");
                    if (ServiceDeskUtil.getInstance().getSystemUser().equals(userId)) {
                        notificationForSingleUser.put("fromID", userId);
                    }
                    JSONArray mailArray = new JSONArray();
                    JSONArray attachmentArray = new JSONArray();

                    mailArray.put(email);
                    String notifyType=mlaModuleListener.getNotificationType(module);
                    notification.put("type",notifyType);
                    notification.put("to",mailArray);

                    // getString throws if the template has no description, and that lands in the
                    // catch below as a failed mail.
                    String description=notification.getString("description");

                    String approvalReplyInfo = mlaModuleListener.getApprovalReplyInfo();
                    if(ServiceDeskUtil.getInstance().isServiceDeskBuild() && Boolean.valueOf(sdpBridge.isZiaApprovalEnabled())) {
                        // The placeholder's dollar sign is escaped for the regex, and
                        // quoteReplacement keeps any $ or \ in the reply text literal instead of
                        // being read as group references.
                        description = description.replaceAll("\\$ApprovalEmailAction", Matcher.quoteReplacement(approvalReplyInfo));
                    }

                    // The handler returns two renderings: index 0 is the mailed description and
                    // index 1 is the stored copy. Both are URL-encoded as UTF-8, and so is the
                    // title.
                    String[] descs = mlaModuleHandler.replaceApprovalLink(description, moduleId, key, approverId, levelJSON, approvalId);
                    notification.put("description", URLEncoder.encode(descs[0], "UTF-8"));
                    notification.put("db_description", URLEncoder.encode(descs[1], "UTF-8"));
                    String title = notification.getString("title");
                    notification.put("title", URLEncoder.encode(title, "UTF-8"));

                    if (notification.has("attachments")) {
                        attachmentArray = (JSONArray) notification.get("attachments");
                    }
                    notification.put("attachments", attachmentArray);
                    // True only for the notification whose position equals length. j counts only
                    // the notifications built so far, so with length 2 the second one built has (1
                    // + 1) == 2.
                    notification.put("delete_attachment_from_temp", ((j + 1) == length));
                    j++;
                    // Any exception while building or persisting the notification puts the
                    // approver's name in the failed list and skips to the next approval, which is
                    // then left unchanged.
                    messageId = NotificationFactory.getInstance().persistNotificationJSON(notificationForSingleUser, module, moduleId).get("messageId").toString();
                }
                catch (Exception e){
                    mailSentFailedArray.put(approverName);
                    continue;
                }

                Long currentStatus=approvalJSON.getJSONObject("status").getLong("id");
                JSONObject approvalUpdateJSON=new JSONObject();

                // A decided approval that is sent again has its old comments, actor and action
                // time cleared, so it reads as a fresh request.
                if(currentStatus.equals(MultiLevelApprovalUtil.approved) || currentStatus.equals(MultiLevelApprovalUtil.denied)){
                    approvalUpdateJSON.put("comments", "");
                    approvalUpdateJSON.put("action_by", "");
                    approvalUpdateJSON.put("action_taken_on", "");
                }
                if(backupApproverId != null)
                {
                    JSONObject approverJson = new JSONObject();
                    approverJson.put("id", approverId);

                    JSONObject oboApproverJson = new JSONObject();
                    oboApproverJson.put("id", oboApproverId);
                    approvalUpdateJSON.put("obo_approver", oboApproverJson);

                    approvalUpdateJSON.put("approver",approverJson);
                }
                approvalUpdateJSON.put("key",key);
                approvalUpdateJSON.put("status",new JSONObject().put("id",MultiLevelApprovalUtil.pending));
                JSONObject userJson=new JSONObject();
                userJson.put("id",userId);
                approvalUpdateJSON.put("sent_by",userJson);
                approvalUpdateJSON.put("sent_on",currentTime);

                String approvalUrl=url + "/" +"approvals"+"/"+approvalId;
                // The approval is updated through the API right away; only the history row below
                // waits in dObj for the caller's update.
                SDPAPIUtil.invokeUpdateAPI("approval", approvalId, approvalUrl, approvalUpdateJSON, userId, true, true, false, false, null, false);
                Row historyRow2=new Row("ApprovalHistory");
                historyRow2.set("ACTION_DATE",currentTime);
                historyRow2.set("APPROVALID",approvalId);
                historyRow2.set("APPROVAL_LEVEL_ID",levelId);
                historyRow2.set("APPROVEDBY",userId);
                historyRow2.set("STATUSID",MultiLevelApprovalUtil.pending);
                dObj.addRow(historyRow2);

                // Message-id rows are kept in every build except the asset build.
                if(!ServiceDeskUtil.getInstance().isAssetBuild()) {
                    Row approvalMessageIdRow = new Row("Approval_Messageid");
                    approvalMessageIdRow.set("APPROVALID", approvalJSON.get("id"));
                    approvalMessageIdRow.set("MESSAGEID", messageId);
                    dObj.addRow(approvalMessageIdRow);
                }
                // The reminder row for this approval is created or refreshed only when reminders
                // are enabled in a service-desk build; the reminder object is written on the next
                // line in every case.
                DataObject reminderDO= MultiLevelApprovalUtil.getInstance().getReminderDO(new Long[]{approvalId});
                Row reminderRow=reminderDO.getRow("ApprovalReminder", new Criteria(Column.getColumn("ApprovalReminder","APPROVALID") ,approvalId,0));

                if(ServiceDeskUtil.getInstance().isServiceDeskBuild() && sdpBridge.isApprovalReminderEnabled())
                {
                    boolean newReminderRow=false;
                    if(reminderRow==null){
                        newReminderRow=true;
                        reminderRow=new Row("ApprovalReminder");
                    }
                    reminderRow.set("APPROVALID",approvalId);
                    reminderRow.set("APPR_REMIND_TIME",sdpBridge.getApprovalReminderTime(currentTime,siteId));
                    if(newReminderRow){
                        reminderDO.addRow(reminderRow);}
                    else{
                        reminderDO.updateRow(reminderRow);
                    }
                }

                DataAccessUtil.getInstance().update(reminderDO);
                mailSentSuccessArray.put(approvalId);
            }
            else{
                emptyMailArray.put(approverName);
            }
          }

        }
        // The level moves to pending only if it was to be sent or denied and at least one approval
        // was sent successfully; a level that is already pending keeps its status.
        Long statusId=levelJSON.getJSONObject("status").getLong("id");
        if((statusId.equals(MultiLevelApprovalUtil.to_be_sent) || statusId.equals(MultiLevelApprovalUtil.denied) )&& mailSentSuccessArray.length()!=0){
            JSONObject approvalLevelUpdateJson = new JSONObject();
            JSONObject userJson = new JSONObject();
            userJson.put("id", userId);
            approvalLevelUpdateJson.put("action_taken_by", userJson);
            approvalLevelUpdateJson.put("action_taken_on", currentTime);
            approvalLevelUpdateJson.put("status",new JSONObject().put("id",MultiLevelApprovalUtil.pending));
            SDPAPIUtil.invokeUpdateAPI("approval_level", levelId, url, approvalLevelUpdateJson, userId, true, true, false, false, null, false);

            Row historyRow1=new Row("ApprovalHistory");
            historyRow1.set("ACTION_DATE",currentTime);
            historyRow1.set("APPROVAL_LEVEL_ID",levelId);
            historyRow1.set("APPROVEDBY",userId);
            historyRow1.set("STATUSID",MultiLevelApprovalUtil.pending);
            dObj.addRow(historyRow1);
        }


        responseJson.put("empty_email_approvals", emptyMailArray);
        responseJson.put("mail_sent_failed_approvals",mailSentFailedArray);
        responseJson.put("mail_sent_success_approvals",mailSentSuccessArray);
        // The outcome lists become the response data of this request; when called for the next
        // level they replace whatever data was set before.
        entityResponse.setData(responseJson);
        return dObj;
    }


    /**
     * Sets a level's status, comments and actor through the API and builds its history row. It
     * also removes the reminder rows of the level's approvals that match the REMINDER_COUNT
     * criteria. The returned list is always three entries: history, reminders, and the next
     * level's rows or null.
     */
    private ArrayList<DataObject> takeApprovalLevelAction(APIRequest apiRequest,String operation,String comments,Long levelId,Long userId,JSONObject approvalLevel, Long moduleId, String module, Long statusId) throws Exception{
        MLAModuleHandler mlaModuleHandler=(MLAModuleHandler)MultiLevelApprovalUtil.allInstances.get(module).get("approval_handler");
        MLAModuleListener mlaModuleListener=(MLAModuleListener)MultiLevelApprovalUtil.allInstances.get(module).get("approval_listener");

        Long time=System.currentTimeMillis();
        String url="/"+module+"s"+"/"+moduleId+"/"+"approval_levels"+"/"+levelId;
        SDPAPIUtil.getNavigationInfo(url);
        JSONObject approvalLevelUpdateJson = new JSONObject();
        JSONObject userJson=new JSONObject();
        userJson.put("id",userId);
        approvalLevelUpdateJson.put("action_taken_by",userJson);
        approvalLevelUpdateJson.put("action_taken_on",time);
        approvalLevelUpdateJson.put("comments",comments);
        approvalLevelUpdateJson.put("status",new JSONObject().put("id",statusId));
        SDPAPIUtil.invokeUpdateAPI("approval_level", levelId, url, approvalLevelUpdateJson, userId, true, true, false, false, null, false);

        DataObject dObj=DataAccessUtil.getInstance().constructDataObject();
        Row historyRow=new Row("ApprovalHistory");
        historyRow.set("ACTION_DATE",time);
        historyRow.set("APPROVAL_LEVEL_ID",levelId);
        historyRow.set("APPROVEDBY",userId);
        historyRow.set("COMMENTS",comments);
        historyRow.set("STATUSID",statusId);
        dObj.addRow(historyRow);

        JSONArray approvalArray=approvalLevel.getJSONArray("approvals");
        // The array is as long as the full approvals list, so a deleted approval leaves a null
        // slot rather than shrinking it.
        Long[] approvalIds=new Long[approvalArray.length()];
        for (int i=0;i<approvalArray.length();i++){
            JSONObject approval=approvalArray.getJSONObject(i);
            if(!approval.getBoolean("deleted")) {
                approvalIds[i] = approval.getLong("id");
            }
        }

        DataObject reminderDO=MultiLevelApprovalUtil.getInstance().getReminderDO(approvalIds);
        // Rows are removed from reminderDO in memory; the caller's update of the returned object
        // stores the change.
        reminderDO.deleteRows("ApprovalReminder", new Criteria(Column.getColumn("ApprovalReminder","REMINDER_COUNT") ,0,4));

        DataObject dObjNext = null;
        if(mlaModuleListener.isAutoTriggerNeededForNextApprovalLevel()) {
            Long nextLevelId = null;
            if (statusId == MultiLevelApprovalUtil.approved) {
                // The next level is found within the stage given by the "stageid" transient value.
                // If there is one, all of its approvals are sent out as the system user, with
                // notification content built for that user.
                nextLevelId = MultiLevelApprovalUtil.getInstance().getNextLevelIdAPI(moduleId, module, (Long) apiRequest.getTransientValue("stageid"), apiRequest, levelId);
                if (nextLevelId != null) {
                    JSONObject notificationContent=mlaModuleHandler.getNotificationJSON(moduleId, ServiceDeskUtil.getInstance().getSystemUser());
                    JSONObject notification=new JSONObject();
                    notification.put("notification",notificationContent);
                    dObjNext = sendForRecommendation(apiRequest, null, nextLevelId, moduleId, ServiceDeskUtil.getInstance().getSystemUser(),notification,module);
                }
            }
        }

        ArrayList<DataObject> addDOs=new ArrayList<>();
        addDOs.add(dObj);
        addDOs.add(reminderDO);
        addDOs.add(dObjNext);
        return addDOs;
    }


    /**
     * Updates one approval through the API with the acting user, comments, time and new status. It
     * then runs the automatic level check, and returns the reminder and history DataObjects for
     * the caller to persist.
     */
    private ArrayList<DataObject> takeApprovalAction(APIRequest apiRequest, String comments, Long approvalId, Long moduleId, Long userId, String module, JSONObject approvalLevel, JSONArray approvals, Long statusId,Long approvalLevelId) throws Exception {
        MLAModuleHandler mlaModuleHandler=(MLAModuleHandler)MultiLevelApprovalUtil.allInstances.get(module).get("approval_handler");
        MLAModuleListener mlaModuleListener=(MLAModuleListener)MultiLevelApprovalUtil.allInstances.get(module).get("approval_listener");
        Long time=System.currentTimeMillis();

        JSONObject actionJSON = apiRequest.inputData.getInputJSON().getJSONObject("approval");

        JSONObject approvalUpdateJSON=new JSONObject();
        JSONObject userJson=new JSONObject();
        userJson.put("id",userId);

        approvalUpdateJSON.put("action_by",userJson);
        approvalUpdateJSON.put("comments",comments);
        approvalUpdateJSON.put("action_taken_on",time);
        approvalUpdateJSON.put("status",new JSONObject().put("id",statusId));

        String approvalUrl="/"+module+"s"+"/"+moduleId+"/"+"approval_levels"+"/"+approvalLevelId+"/"+"approvals" + "/" +approvalId;
        SDPAPIUtil.invokeUpdateAPI("approval", approvalId, approvalUrl, approvalUpdateJSON, userId, true, true, false, false, null, false);

        DataObject dObj=DataAccessUtil.getInstance().constructDataObject();

        DataObject reminderDO= MultiLevelApprovalUtil.getInstance().getReminderDO(new Long[]{approvalId});
        // Pending reminders that match the REMINDER_COUNT criteria are dropped for the approval
        // just acted on.
        reminderDO.deleteRows("ApprovalReminder", new Criteria(Column.getColumn("ApprovalReminder","REMINDER_COUNT") ,0,4));

        Row historyRow=new Row("ApprovalHistory");
        historyRow.set("ACTION_DATE",time);
        historyRow.set("APPROVALID",approvalId);
        historyRow.set("APPROVAL_LEVEL_ID",approvalLevelId);
        historyRow.set("APPROVEDBY",userId);
        historyRow.set("COMMENTS",comments);
        historyRow.set("STATUSID",statusId);
        // keySet().contains guards the lookup because getBoolean throws for a missing key; only an
        // explicit true records the action mode.
        if(actionJSON.keySet().contains("fromZia") && actionJSON.getBoolean("fromZia")) {
            historyRow.set("ACTION_MODE","zia");
        }
        dObj.addRow(historyRow);

        ArrayList<DataObject> addDOs=new ArrayList<>();
        addDOs.add(reminderDO);
        // This runs before the approval's own history row is persisted, and it writes its level
        // rows immediately, so within the caller's transaction the level history is stored first.
        handleAutoApprovalLevelAction(apiRequest,comments,approvalId,moduleId,userId,module,approvalLevel,approvals,statusId,approvalLevelId);
        addDOs.add(dObj);
        return addDOs;
    }

    /**
     * Approves a whole level automatically when its rule is met, as the system user with a
     * localized message as the comment. The rule value is a percentage from 0 to 100; any other
     * value becomes -1, which makes the percentage test pass for any approved percent of zero or
     * more. The final decision then rests with the module handler's autoApproveLevelCriteria.
     */
    public void handleAutoApprovalLevelAction(APIRequest apiRequest, String comments, Long approvalId, Long moduleId, Long userId, String module, JSONObject approvalLevel, JSONArray approvals, Long statusId,Long approvalLevelId) throws Exception {

        MLAModuleHandler mlaModuleHandler=(MLAModuleHandler)MultiLevelApprovalUtil.allInstances.get(module).get("approval_handler");
        MLAModuleListener mlaModuleListener=(MLAModuleListener)MultiLevelApprovalUtil.allInstances.get(module).get("approval_listener");
        String configuredRule = approvalLevel.getJSONObject("rule").getString("value");

        int configuredPercent = -1;

        if(StringUtil.isNumeric(configuredRule)){
            // For example, "60" parses to 60 and is kept, "150" is out of range and becomes -1,
            // and non-numeric text never reaches parseInt and stays -1.
            configuredPercent = Integer.parseInt(configuredRule);
            if(configuredPercent < 0 || configuredPercent > 100) {
                configuredPercent = -1;
            }
       }

        // statusId and approvalId describe the action in progress, so the percentage can count a
        // decision that is not yet stored; both are null or level-derived when called from
        // afterDBEvent.
        float approvedPercent = MultiLevelApprovalUtil.getInstance().getApprovedPercent(approvals, statusId,approvalId);
        ArrayList<DataObject> DObjs=new ArrayList<>();
        // Cleared here so that the cast and the check at the end can only see true if this call
        // approved the level.
        apiRequest.setTransientValue("postApprovalLevelAction",false);
        if(approvedPercent >= configuredPercent && mlaModuleHandler.autoApproveLevelCriteria(apiRequest, "approve", approvalLevelId, userId, moduleId, module, statusId, approvalLevel,configuredRule)){
            Long systemUser = ServiceDeskUtil.getInstance().getSystemUser();
            SDResourceBundle bnd = new SDResourceBundle(systemUser);
            String levelAutoApproveMsg = bnd.getString("api.mla.common.level.auto.approve.msg");

            // The pre hook receives the caller's userId and statusId, while the level itself is
            // recorded as approved by the system user.
            mlaModuleListener.preApprovalLevelAction(apiRequest,apiRequest.convenienceOperationName,comments,userId,moduleId,module,statusId);
            DObjs=takeApprovalLevelAction(apiRequest, "approve", levelAutoApproveMsg, approvalLevelId, systemUser, approvalLevel,moduleId, module, MultiLevelApprovalUtil.approved);
            apiRequest.setTransientValue("postApprovalLevelAction",true);

        }

        // These rows are written immediately rather than returned. Reached from
        // handleApprovalActions, this happens inside that transaction; from afterDBEvent, no
        // enclosing transaction is opened here.
        Iterator<DataObject> itr = DObjs.iterator();
            while(itr.hasNext()){
                DataObject dObj=itr.next();
                if(dObj!=null){
                    ResourcesUtil.getInstance().update(dObj);
                }
            }
        boolean isPostApprovalLevelAction=(boolean)apiRequest.getTransientValue("postApprovalLevelAction");
        if(isPostApprovalLevelAction){
            // The post hook fires at most once per auto-approval, and the flag is cleared so that
            // a later check in the same request does not repeat it.
            mlaModuleListener.postApprovalLevelAction(apiRequest, apiRequest.convenienceOperationName,comments,userId,moduleId,module,statusId);
            apiRequest.setTransientValue("postApprovalLevelAction",false);
        }
    }

    /**
     * Resets every level of the listed stages and their approvals to to-be-sent through bulk API
     * updates. It adds history rows for each level and each approval to the loaded DataObject,
     * which it returns.
     */
    private DataObject resetLevelStatus(APIRequest apiRequest,String module,Long moduleId) throws Exception {
        String stageId=apiRequest.getTransientValue("stageid").toString();
        Long currentTime=System.currentTimeMillis();
        Long systemUser = ServiceDeskUtil.getInstance().getSystemUser();
        SDResourceBundle bnd = new SDResourceBundle(systemUser);
        String levelComment= bnd.getString("api.mla.common.level.reset.msg");
        String approvalComment= bnd.getString("api.mla.common.approval.reset.msg");
        Long statusId=MultiLevelApprovalUtil.to_be_sent;

        // stage ids come as a bracketed, comma separated list
        List<String> stageIds = Arrays.asList(stageId.substring(1,stageId.length()-1).split("\\s*,\\s*"));
        Long[] stageIdsArray=new Long[stageIds.size()];
        for(int i=0;i<stageIds.size();i++){
            stageIdsArray[i]=Long.parseLong(stageIds.get(i));
        }

        // One DataObject holds the levels, their approvals and reminders for all the listed
        // stages; the ApprovalLevel and ApprovalDetails rows below are read from it.
        DataObject dObj=MultiLevelApprovalUtil.getInstance().getApprovalLevelWithApprovalsReminderDO(MultiLevelApprovalUtil.getInstance().getLevelIdsDerivedColumn(moduleId,module,stageIdsArray,null),true,true);

        JSONObject userJson=new JSONObject();
        userJson.put("id",systemUser);
        JSONObject approvalUpdateJSON=new JSONObject();
        approvalUpdateJSON.put("action_by",userJson);
        approvalUpdateJSON.put("comments",approvalComment);
        // An empty action time clears the previous decision time on every approval being reset.
        approvalUpdateJSON.put("action_taken_on","");
        approvalUpdateJSON.put("status",new JSONObject().put("id",statusId));

        ArrayList<Long> levelIds=new ArrayList<>();
        Iterator<Row> levelIter=dObj.getRows("ApprovalLevel");
        while(levelIter.hasNext()){
            Row row=levelIter.next();
            Long levelId=(Long)row.get("id");
            levelIds.add(levelId);
            String approvalUrl="/"+module+"s"+"/"+moduleId+"/"+"approval_levels"+"/"+levelId+"/"+"approvals";
            ArrayList<Long> approvalIds=new ArrayList<>();
            // Approval rows are selected per level by approval_level_id, so each bulk update
            // touches only that level's approvals under its own path.
            Iterator<Row> iter=dObj.getRows("ApprovalDetails",new Criteria(Column.getColumn("ApprovalDetails","approval_level_id")  ,levelId,0));
            while(iter.hasNext()){
                approvalIds.add((Long)iter.next().get("APPROVALID"));
            }

            Long[] idsArray=new Long[approvalIds.size()];
            SDPAPIUtil.invokeBulkUpdateAPI("approval", approvalIds.toArray(idsArray), approvalUrl, approvalUpdateJSON, systemUser, true, true, false, false, null, false);

            Row historyRow=new Row("ApprovalHistory");
            historyRow.set("ACTION_DATE",currentTime);
            historyRow.set("APPROVAL_LEVEL_ID",levelId);
            historyRow.set("APPROVEDBY",systemUser);
            historyRow.set("COMMENTS",levelComment);
            historyRow.set("STATUSID",statusId);
            dObj.addRow(historyRow);
        }

        String url="/"+module+"s"+"/"+moduleId+"/"+"approval_levels";
        JSONObject approvalLevelUpdateJson = new JSONObject();
        approvalLevelUpdateJson.put("action_taken_by", userJson);
        approvalLevelUpdateJson.put("action_taken_on", currentTime);
        approvalLevelUpdateJson.put("comments",levelComment);
        approvalLevelUpdateJson.put("status",new JSONObject().put("id",statusId));
        Long[] idsArray=new Long[levelIds.size()];
        // All level records are updated in one bulk call after the loop, using the collected ids
        // and the common levels path.
        SDPAPIUtil.invokeBulkUpdateAPI("approval_level", levelIds.toArray(idsArray), url, approvalLevelUpdateJson, systemUser, true, true, false, false, null, false);

        // Writes one history row for every approval loaded across all the stages, separate from
        // the per-level rows added in the loop above.
        Iterator<Row> approvalIter=dObj.getRows("ApprovalDetails");
        while(approvalIter.hasNext()){
            Row row=approvalIter.next();
            Row historyRow=new Row("ApprovalHistory");
            historyRow.set("ACTION_DATE",currentTime);
            historyRow.set("APPROVAL_LEVEL_ID",(Long)row.get("approval_level_id"));
            historyRow.set("APPROVALID",(Long)row.get("APPROVALID"));
            historyRow.set("APPROVEDBY",systemUser);
            historyRow.set("COMMENTS",approvalComment);
            historyRow.set("STATUSID",statusId);
            dObj.addRow(historyRow);
        }

        return dObj;


    }


    /**
     * Builds a notification preview for the parent record taken from the grandparent navigation
     * info, using the module named in the "approval_module" transient value. A failure is recorded
     * as a failure message instead of being thrown, and the finally block attaches the messages,
     * so a result is returned either way.
     */
    public APIResult  getNotificationContent(APIRequest apiRequest) throws Exception {

        String module = apiRequest.getTransientValue("approval_module").toString();
        MLAModuleHandler mlaModuleHandler=(MLAModuleHandler)MultiLevelApprovalUtil.allInstances.get(module).get("approval_handler");


        EntityOrRelationshipResponse er = new EntityOrRelationshipResponse("notification");
        EntityMessages em = new EntityMessages();
        Long parentEntityId = apiRequest.navigationInfo.getGrandParentInfo().getParentId();
        Long userId = apiRequest.userId;

        try {
            JSONObject notificationContent = mlaModuleHandler.getNotificationJSON(parentEntityId, userId);
            er.setData(notificationContent);
        }
        catch (Exception e) {
            em.addFailure(e);
        }
        finally {
            er.addMessages(em);
        }
        return new APIResult(er);
    }
}
