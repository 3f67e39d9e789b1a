/*
 * Runs scheduled approval notification jobs. execute reads ENTITY_NAME from the job input JSON and
 * takes every other argument from the job's object store. It hands them to the multi-level
 * approval utility, the mail notifier or the backup-approver utility. Whoever queues the job must
 * put the keys the chosen branch casts into the store, for example data, module, moduleId and
 * helpdeskId for approvals. Any other entity name only produces the two log lines.
 */
package com.calvodex.servicedesk.jobexecutors;

import com.adventnet.servicedesk.notification.util.NotificationFactory;
import com.calvodex.jobscheduler.JobInfoObject;
import com.calvodex.jobscheduler.JobInput;
import com.calvodex.jobscheduler.JobInputObjectStore;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.servicedesk.approval.util.MultiLevelApprovalUtil;
import com.calvodex.servicedesk.helpdesk.util.BackupApproverUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class ApprovalNotificationJobExecutor extends SDPJobExecutorImpl {

	Logger logger = Logger.getLogger(ApprovalNotificationJobExecutor.class.getName());

	public ApprovalNotificationJobExecutor(JobInfoObject jobInfoObject) {
		super(jobInfoObject);
	}

	@Override
	public void execute() throws Exception {
		JobInput jobInput = jobInfoObject.getJobInput();
		JobInputObjectStore jobInputObjectStore = jobInfoObject.getJobInputObjectStore();
		JSONObject jobInputJSONObject = jobInput.toJSONObject();
		logger.log(Level.INFO, "Started processing ApprovalNotificationJob: {0}", jobInfoObject.getJobId());
		String entityName = jobInputJSONObject.optString("ENTITY_NAME");
		Long entityId = jobInputJSONObject.optLong("ENTITY_ID");
		String notifyFrom = jobInputJSONObject.optString("NOTIFY_FROM");

		// The helpdesk is set on the thread-local only when the store carries one, so every
		// utility call below runs under that helpdesk. Without it, whatever helpdesk the thread
		// already holds stays in effect.
		if (jobInputObjectStore.getObject("helpdeskId") != null) {
			MDHThreadLocal.setHelpdeskId((Long) jobInputObjectStore.getObject("helpdeskId"));
		}
		// Both approval entity names share one path, which sends the stored approval data at once
		// rather than waiting.
		if ("approval_clarification".equals(entityName) || "approval".equals(entityName)) {
			JSONObject data = (JSONObject) jobInputObjectStore.getObject("data");
			String module = (String) jobInputObjectStore.getObject("module");
			Long moduleId = (Long) jobInputObjectStore.getObject("moduleId");
			Long helpdeskId = (Long) jobInputObjectStore.getObject("helpdeskId");
			MultiLevelApprovalUtil.getInstance().sendApprovalNotificationImmediately(data, module, moduleId, helpdeskId);
		}
		else if ("BackUp_Approving".equals(entityName)) {
			// A backup approver is informed with one HTML mail; the address, subject and body all
			// come from the object store.
			String email = (String)jobInputObjectStore.getObject("email");
			String subject = (String)jobInputObjectStore.getObject("subject");
			String description = (String)jobInputObjectStore.getObject("description");
			NotificationFactory.getInstance().sendMailNotification(email, subject, description, null, "text/html");
		} else if ("BackUp_Approver_Config".equals(entityName)) {
			String operation = (String)jobInputObjectStore.getObject("operation");
			// Only "add" and "_cancel" do anything; any other operation value leaves pending
			// approvals where they are.
			if ("add".equals(operation)) {
				Long userId = (Long)jobInputObjectStore.getObject("userId");
				Long configId = (Long)jobInputObjectStore.getObject("configId");
				Long from = (Long)jobInputObjectStore.getObject("from");
				// On "add", pending approvals may be moved for configId, using the user and the
				// "from" value stored with the job.
				BackupApproverUtil.getInstance().movePendingIfRequired(configId, userId, from);
			} else if ("_cancel".equals(operation)) {
				Long userId = (Long)jobInputObjectStore.getObject("userId");
				Long backupUserId = (Long)jobInputObjectStore.getObject("backupUserId");
				// On "_cancel", the backup user's id goes first, so pending approvals move from
				// the backup back to the right approver.
				BackupApproverUtil.getInstance().movePendingApprovalsToAppropriateApprover(backupUserId, userId);
			}
		} 
		// This is logged whether or not any branch matched the entity name.
		logger.log(Level.INFO, "Successfully executed the job Id::{0}; notifyFrom:{1} ", new Object[] { jobInfoObject.getJobId(), notifyFrom });

	}

}
