package com.calvodex.sdpod.v3api.utils;

import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.notification.util.NotificationFactory;
import com.calvodex.jobscheduler.JobExecutorEnum;
import com.calvodex.jobscheduler.JobInput;
import com.calvodex.jobscheduler.JobInputObjectStore;
import com.calvodex.jobscheduler.JobQueue;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.bean.CommentBean;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.servicedesk.approval.util.MultiLevelApprovalUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.LinkedHashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * What an approval's clarification (a question its approver asks some users, answered by replies) changes: its
 * approval's and level's status while it is open, through the module's approval entities, and whom it notifies.
 */
public class ApprovalClarificationUtil {

	private static final ApprovalClarificationUtil INSTANCE = new ApprovalClarificationUtil();

	public static ApprovalClarificationUtil getInstance() {
		return INSTANCE;
	}

	/** A clarification asked: its approval and the approval's level wait for it. */
	public void changeApprovalStatusToPendingClarification(String module, Long moduleId, Long approvalLevelId, Long approvalId, Long clarificationId, APIRequest apiRequest) throws Exception {
		changeApprovalStatus(module, moduleId, approvalLevelId, approvalId, MultiLevelApprovalUtil.pending_clarification, apiRequest);
		changeApprovalLevelStatus(module, moduleId, approvalLevelId, MultiLevelApprovalUtil.pending_clarification, apiRequest);
	}

	/** The approval's last open clarification gone: the approval waits for its approver again. */
	public void changeApprovalStatusToPending(String module, Long moduleId, Long approvalLevelId, Long approvalId, Long clarificationId, APIRequest apiRequest) throws Exception {
		changeApprovalStatus(module, moduleId, approvalLevelId, approvalId, MultiLevelApprovalUtil.pending, apiRequest);
	}

	public void changeApprovalLevelStatus(String module, Long moduleId, Long approvalLevelId, Long statusId, APIRequest apiRequest) throws Exception {
		String url = "/" + module + "s/" + moduleId + "/approval_levels/" + approvalLevelId;
		SDPAPIUtil.invokeUpdateAPI(MultiLevelApprovalUtil.getInstance().getApprovalLevelEntityName(module), approvalLevelId, url,
				new JSONObject().put("status", new JSONObject().put("id", statusId)), apiRequest.userId, true, true, false, false, null, false);
	}

	private void changeApprovalStatus(String module, Long moduleId, Long approvalLevelId, Long approvalId, Long statusId, APIRequest apiRequest) throws Exception {
		String url = "/" + module + "s/" + moduleId + "/approval_levels/" + approvalLevelId + "/approvals/" + approvalId;
		SDPAPIUtil.invokeUpdateAPI(MultiLevelApprovalUtil.getInstance().getApprovalEntityName(module), approvalId, url,
				new JSONObject().put("status", new JSONObject().put("id", statusId)), apiRequest.userId, true, true, false, false, null, false);
	}

	/**
	 * Queues the mail of the notification type's template (NotificationContent) to whom it concerns: a new
	 * clarification's users ("notify-clarification-add"), the users of the clarification that the approver replied
	 * to ("notify-user-on-clarification-reply"), or the approver ("notify-approver-on-clarification-reply"). The
	 * approval notification job sends it with the level's name filled in; nothing is queued without a template or
	 * an address.
	 */
	public void notifyApprovalClarification(EntityBeanObject bean, String module, Long moduleId, String notifyType, JSONObject approvalJSON, JSONObject levelJSON) throws Exception {
		DataObject template = NotificationFactory.getInstance().getNotificationDetails(notifyType);
		if (!template.containsTable("NotificationContent")) {
			return;
		}
		Set<String> to = new LinkedHashSet<>();
		if ("notify-approver-on-clarification-reply".equals(notifyType)) {
			JSONObject approver = approvalJSON.optJSONObject("approver");
			addAddress(to, approver != null && approver.has("id") ? NotificationFactory.getInstance().getNotifyToAddress(approver.getLong("id"), "E-Mail") : null);
			addAddress(to, to.isEmpty() ? approvalJSON.optString("email", null) : null);
		} else {
			EntityBeanObject clarification = bean;
			Long parentId = ((CommentBean) bean).getParentID();
			if (parentId != null) {
				clarification = SDPAPIUtil.getEntityBeanObject(bean.getEntityOrRelationName(), parentId);
			}
			JSONArray users = clarification.optJSONArray("users");
			for (int i = 0; users != null && i < users.length(); i++) {
				addAddress(to, NotificationFactory.getInstance().getNotifyToAddress(users.getJSONObject(i).getLong("id"), "E-Mail"));
			}
		}
		if (to.isEmpty()) {
			return;
		}
		JSONObject data = new JSONObject().put("to", String.join(",", to))
				.put("subject", template.getFirstValue("NotificationContent", "SUBJECT"))
				.put("description", template.getFirstValue("NotificationContent", "CONTENT"))
				.put("approval_level", levelJSON);
		JobInputObjectStore store = new JobInputObjectStore();
		store.addObject("data", data);
		store.addObject("module", module);
		store.addObject("moduleId", moduleId);
		store.addObject("helpdeskId", MDHThreadLocal.getHelpdesk());
		JobQueue.addOneTimeJobToQueue(new JobInput(new JSONObject().put("ENTITY_NAME", "approval_clarification").put("ENTITY_ID", bean.getLong("id"))),
				store, JobExecutorEnum.APPROVAL_NOTIFICATION_JOB);
	}

	private static void addAddress(Set<String> to, String address) {
		if (address != null && !address.trim().isEmpty()) {
			to.add(address);
		}
	}
}
