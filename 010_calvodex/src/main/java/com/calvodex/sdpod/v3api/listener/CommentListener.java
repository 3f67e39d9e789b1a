/*
 * Adds side effects around the database write of a comment. Before the write, it handles mentions
 * on add and update, and it adjusts the solution comment count when a solution comment is added or
 * deleted. After the write, outside the ESM directory, an added or updated comment gets its
 * mentions, parent comment and parent entity filled in from the request, and custom triggers run.
 * Mention or reply notifications then go to a scheduler job or are sent directly. Later steps
 * update the solution comment count when a comment's visibility changes and write a user audit
 * entry for replies.
 */
package com.calvodex.sdpod.v3api.listener;

import com.adventnet.servicedesk.util.AeSdpBridgeInterface;
import com.calvodex.jobscheduler.JobExecutorEnum;
import com.calvodex.jobscheduler.JobInput;
import com.calvodex.jobscheduler.JobInputObjectStore;
import com.calvodex.jobscheduler.JobQueue;
import com.calvodex.jobscheduler.JobScheduler;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.bean.CommentBean;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;
import com.calvodex.servicedesk.comment.CommentUtil;
import com.calvodex.servicedesk.v3api.utils.UserAuditUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class CommentListener implements EntityListener {

    private static final Logger LOGGER = Logger.getLogger(CommentListener.class.getName());

    @Override
    public void beforeDBEvent(EntityEvent entityEvent) throws Exception {
        EventType eventType = entityEvent.getType();
        String parentEntity = CommentUtil.getInstance().getParentEntity(entityEvent.request);
        // Mentions are handled only for add and update, and only when the request supports the
        // "mentions" configuration.
        if (((eventType == EventType.ADD) || (eventType == EventType.UPDATE)) && CommentUtil.getInstance().isConfigSupported("mentions", entityEvent.request)) {
            CommentUtil.getInstance().handleMentions(entityEvent);
        }
        if ("solution".equalsIgnoreCase(parentEntity)) {
            // Updates are left out here, because for solutions an update changes the count only
            // through is_public, and afterDBEvent handles that.
            if (eventType == EventType.DELETE || eventType == EventType.ADD) {
                CommentUtil.getInstance().updateSolCommentCount(entityEvent, eventType);
            }
        }
    }

    @Override
    public void afterDBEvent(EntityEvent entityEvent) throws Exception {
        APIRequest apiRequest = entityEvent.request;
        EventType eventType = entityEvent.getType();
        String parentEntity = CommentUtil.getInstance().getParentEntity(entityEvent.request);
        CommentBean bean = (CommentBean) entityEvent.new_beanobj;
        // This flag decides which module name goes into the reply audit entry below.
        boolean isDyanmicEntity = entityEvent.getNavigationInfo().getParentEntity().isDynamicEntity();        //is custom module build comment
        // The whole notification block is skipped in the ESM directory, so there the bean keeps
        // whatever mentions and parent it already had.
        if (!(MDHThreadLocal.isESMDirectory()) && ((eventType == EventType.ADD) || (eventType == EventType.UPDATE))) {
            // Mentions and the parent comment are read from request transient values, so either
            // may be null.
            bean.setMentions((List<Long>) apiRequest.getTransientValue("mentions"));
            bean.setParentBean((CommentBean) apiRequest.getTransientValue("parentCommentBean"));
            bean.setParentEntity(parentEntity);
            bean.setParentEntityId(apiRequest.navigationInfo.getEntityIdInPath(parentEntity));
            CommentUtil.getInstance().handleCustomtriggers(entityEvent);
            ArrayList<String> notTypes = new ArrayList<>();
            List<Long> mentions = bean.getMentions();
            if (mentions != null && !mentions.isEmpty()) {
                notTypes.add("comment-mention");
            }
            // A reply notification is added only when the parent comment's owner is not already
            // mentioned. With mentions [5] and parent owner 5 the only type is "comment-mention".
            // With no mentions and parent owner 5 the only type is "comment-reply".
            if (bean.getParentBean() != null && (mentions == null || mentions.isEmpty() || !mentions.contains(bean.getParentBean().getCommentOwner()))) {

                notTypes.add("comment-reply");
            }
            if (notTypes.size() > 0) {
                try {
                    // When the scheduler runs, the work is queued as a one-time job. The JSON
                    // carries the IDs and path, and the object store carries the bean and types.
                    // Otherwise notifications are sent at once on this thread.
                    if (JobScheduler.isJobSchedulerRunning()) {
                        JSONObject jsonObject = new JSONObject();
                        jsonObject.put("ENTITY_NAME", "Comment");
                        jsonObject.put("NOTIFY_FROM", "CommentAPI");
                        jsonObject.put("ENTITY_ID", bean.getId());
                        jsonObject.put("path", APIFrameworkUtil.getPath(entityEvent.getNavigationInfo(), entityEvent.getEntity(), bean.getId()));
                        jsonObject.put("mentions", new JSONArray(mentions));
                        JobInputObjectStore jobInputObjectStore = new JobInputObjectStore();
                        jobInputObjectStore.addObject("commentBean", bean);
                        jobInputObjectStore.addObject("notTypes", notTypes);
                        JobInput jobInput = new JobInput(jsonObject);
                        JobQueue.addOneTimeJobToQueue(jobInput, jobInputObjectStore, JobExecutorEnum.COMMENT_NOTIFICATION_JOB);
                    } else {
                        CommentUtil.getInstance().sendNotifications(bean, entityEvent.getNavigationInfo(), notTypes);
                    }
                } catch (Exception e) {
                    LOGGER.log(Level.SEVERE, "Exception while notifying comments : " + e);
                }
            }
        }
        if ("solution".equalsIgnoreCase(parentEntity) && (eventType == EventType.UPDATE)) {
            Boolean oldval = entityEvent.old_ro_beanobj.getBoolean("is_public");
            Boolean newval = entityEvent.new_beanobj.getBoolean("is_public");
            // The comment count changes only when is_public differs between the old bean and the
            // new one.
            if (oldval != newval) {
                Long parentId;
                // The grandparent's parent ID is used when grandparent info exists; otherwise the
                // navigation's own parent ID is used.
                if (apiRequest.navigationInfo.getGrandParentInfo() != null) {
                    parentId = apiRequest.navigationInfo.getGrandParentInfo().getParentId();
                } else {
                    parentId = apiRequest.navigationInfo.getParentId();
                }
                AeSdpBridgeInterface sdpBridge = (AeSdpBridgeInterface) Class.forName("com.adventnet.servicedesk.utils.AeSdpBridgeImpl").newInstance();
                sdpBridge.updateCommentCount(newval, parentId);
            }
        }
        // Only the "reply" convenience operation is audited. A dynamic parent entity gives its own
        // name as the module; otherwise the bean's parent entity is used.
        if ("reply".equals(apiRequest.convenienceOperationName)) {
            JSONObject userAudit = new JSONObject();
            userAudit.put("action", eventType);
            userAudit.put("module", isDyanmicEntity ? entityEvent.getNavigationInfo().getParentEntity().getName() : bean.getParentEntity());
            userAudit.put("module_id", entityEvent.getNavigationInfo().getParentId());
            userAudit.put("mode", "application");
            userAudit.put("sub_module", "comment_reply");
            userAudit.put("sub_module_id", bean.getId());
            UserAuditUtil.getInstance().addUserAuditLogs(userAudit, null);
        }
    }
}
