/*
 * Handles events on approval clarification comments by calling the module's registered approval
 * listener before and after the database write, and in between updating approval status and
 * sending notifications. After an add or update it reads the module, level and approval ids from
 * the request's transient values. A new top-level comment moves the approval to pending
 * clarification, and a notification type is chosen from whether the comment is a clarification or
 * a reply and who wrote it. After a delete it returns the approval and its level to pending once
 * no clarifications remain open.
 */
package com.calvodex.sdpod.v3api.listener;

import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.bean.CommentBean;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.utils.ApprovalClarificationUtil;
import com.calvodex.servicedesk.approval.MLAModuleListener;
import com.calvodex.servicedesk.approval.util.MultiLevelApprovalUtil;

import java.util.Map;

import org.json.JSONObject;

public class ApprovalClarificationListener implements EntityListener {

    @Override
    public void beforeDBEvent(EntityEvent event)throws Exception {
        String module = MultiLevelApprovalUtil.getInstance().getModule();
        // The module's listener is looked up under "approval_listener" in the shared per-module
        // instance map and sees the event before the write.
        MLAModuleListener mlaModuleListener = (MLAModuleListener) MultiLevelApprovalUtil.allInstances.get(module).get("approval_listener");
        mlaModuleListener.beforeDBEvent(event);
    }

    @Override
    public void afterDBEvent(EntityEvent event)throws Exception{
        APIRequest apiRequest = event.request;
        String module = MultiLevelApprovalUtil.getInstance().getModule();
        Long moduleId = (Long) apiRequest.getTransientValue("approval_module_id");
        Long approvalLevelId = (Long) apiRequest.getTransientValue("level_id");
        Long approvalId = (Long) apiRequest.getTransientValue("approval_id");

        if(EventType.ADD.equals(event.getType()) || EventType.UPDATE.equals(event.getType())){
            EntityBeanObject bean = event.new_beanobj;
            CommentBean commentBean = (CommentBean) bean;
            // A comment without a parent is a new clarification; otherwise it is a reply
            boolean isClarification = commentBean.getParentID() == null;
            // Status changes only when a top-level comment is added; replies and edits leave the
            // approval status as it is.
            if(EventType.ADD.equals(event.getType()) && isClarification){
                Long clarificationId = bean.getLong("id");
                ApprovalClarificationUtil.getInstance().changeApprovalStatusToPendingClarification(module, moduleId, approvalLevelId, approvalId,clarificationId,apiRequest);
            }
            boolean sendNotification = true;
            if(EventType.UPDATE.equals(event.getType())){
                Map<String, FieldDiff> diff = event.differingValues;
                // An update that only toggles is_resolved sends no notification, while one that
                // also changes content still notifies.
                if(diff.containsKey("is_resolved") && !diff.containsKey("content")){
                    sendNotification = false;
                }
            }
            if(sendNotification){
                JSONObject levelJSON =  (JSONObject) apiRequest.getTransientValue("approval_level");
                // The level JSON is reused if earlier code stored it on the request; otherwise it
                // is fetched together with its approvals.
                if(levelJSON == null) {
                    levelJSON = MultiLevelApprovalUtil.getInstance().getApprovalLevelWithApprovalsAPI(moduleId, module, approvalLevelId, apiRequest);
                }

                JSONObject approvalJSON = MultiLevelApprovalUtil.getInstance().getApprovalJSONFormLevelJSON(levelJSON, approvalId);

                // A top-level clarification has no approver id to compare. For a reply, an owner
                // equal to the approver means the approver answered, so the user is notified;
                // otherwise the approver is.
                Long approverId = isClarification ? null : Long.valueOf(approvalJSON.getJSONObject("approver").getLong("id"));
                String notifyType = isClarification ? "notify-clarification-add" :
                 commentBean.getCommentOwner().equals(approverId) ?
                    "notify-user-on-clarification-reply" : "notify-approver-on-clarification-reply";
                ApprovalClarificationUtil.getInstance().notifyApprovalClarification(bean, module, moduleId, notifyType, approvalJSON, levelJSON);
            }
        }
        if(EventType.DELETE.equals(event.getType())){
            Long clarificationId = apiRequest.entityId;
            int pending_clarifications = MultiLevelApprovalUtil.getInstance().getPendingClarificationCount(module, moduleId, approvalLevelId, approvalId, apiRequest);

            // The approval goes back to pending only when its count of pending clarifications
            // drops to zero.
            if (pending_clarifications == 0) {
                ApprovalClarificationUtil.getInstance().changeApprovalStatusToPending(module, moduleId, approvalLevelId, approvalId, clarificationId, apiRequest);
            }
            int clarificationApprovals = MultiLevelApprovalUtil.getInstance().getPendingClarificationApprovalCount(module, moduleId, approvalLevelId,apiRequest);
            // The level returns to pending only when none of its approvals is still awaiting
            // clarification.
            if (clarificationApprovals == 0) {
                ApprovalClarificationUtil.getInstance().changeApprovalLevelStatus(module, moduleId, approvalLevelId, MultiLevelApprovalUtil.pending, apiRequest);
            }
        }
        // This after-write hook runs last, for every event type.
        MLAModuleListener mlaModuleListener = (MLAModuleListener) MultiLevelApprovalUtil.allInstances.get(module).get("approval_listener");
        mlaModuleListener.afterDBEvent(event);
    }
}
