/*
 * Runs queued mail and notification jobs. execute first either hands the job to a module's
 * workflow notification action, with the helpdesk thread-local switched for the call and then
 * restored, or falls through to a dispatch on ENTITY_NAME. The work order, timesheet,
 * announcement, survey reminder, integration key and load balancer names each call their own
 * utility. When no entity name matches, NOTIFY_FROM selects the space supervisor or approval
 * acknowledgement senders. Work order branches expect loadEntityObjectStore or the job's creator
 * to have filled the object store, for example CONV_DO, Notification_Input, woBean and notifyBean.
 * Timeouts and failures are logged and then passed to the base class.
 */
package com.calvodex.servicedesk.jobexecutors;

import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.utils.AnnouncementUtil;
import com.calvodex.common.util.IntegrationKeyUtil;
import com.calvodex.jobscheduler.JobInfoObject;
import com.calvodex.jobscheduler.JobInput;
import com.calvodex.jobscheduler.JobInputObjectStore;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.NotificationBean;
import com.calvodex.sdpod.v3api.bean.WorkOrder;
import com.calvodex.sdpod.v3api.utils.ReminderConfigurationUtil;
import com.calvodex.sdpod.v3api.utils.SpaceUtil;
import com.calvodex.sdpod.v3api.utils.workorder.WorkOrderAPIUtil;
import com.calvodex.sdpod.v3api.workflow.util.WorkFlowRuleUtil;
import com.calvodex.servicedesk.loadbalancer.util.LoadbalancerUtil;
import com.calvodex.servicedesk.mailutils.ApprovalMailHandler;
import com.calvodex.servicedesk.utils.TimesheetUtil;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeoutException;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class MailNotificationJobExecutor  extends SDPJobExecutorImpl{
	Logger logger = Logger.getLogger(MailNotificationJobExecutor.class.getName());
	public MailNotificationJobExecutor(JobInfoObject jobInfoObject) {
		super(jobInfoObject);
		logger.log(Level.FINE, "Constructor called with jobInfoObject: {0}", this.jobInfoObject);
	}
	@Override	
	public void execute() throws Exception {
		logger.log(Level.INFO, "Started processing job Id::{0}", jobInfoObject.getJobId());
		logger.log(Level.FINE, "jobInfoObject: {0}", jobInfoObject);
		JobInput jobInput = jobInfoObject.getJobInput();
		JobInputObjectStore jobInputObjectStore = jobInfoObject.getJobInputObjectStore();
		JSONObject jobInputJSONObject = jobInput.toJSONObject();
		logger.log(Level.FINE, "execute:::jobInput: {0}; jobInputObjectStore: {1}", new Object[] { 
				jobInput, jobInputObjectStore});
		// optLong returns 0 when USER_ID is absent, so 0 is turned into null and downstream calls
		// see "no user" rather than user id 0.
		Long userId =  jobInputJSONObject.optLong("USER_ID");
		if (userId == 0L) {
			userId = null;
		}
		Boolean executeUsingActionDispatcher = jobInputJSONObject.optBoolean("EXECUTE_USING_ACTION_DISPATCHER");
		// A missing EXECUTE_USING_ACTION_DISPATCHER reads as false, so only jobs that set it take
		// this path. The earlier helpdesk is saved first and restored in finally, so the worker
		// thread does not keep this job's helpdesk after a success or an exception. Such jobs
		// return here and never reach the entity dispatch.
		if (executeUsingActionDispatcher) {
			String module =  jobInputJSONObject.optString("EXECUTOR_MODULE");
			Long oldHelpdeskID = MDHThreadLocal.getHelpdesk();
			try {
				if(!jobInputJSONObject.isNull("HELPDESKID")) {
					MDHThreadLocal.setHelpdeskId(jobInputJSONObject.getLong("HELPDESKID"));
				} else {
					logger.log(Level.WARNING, "Helpdesk ID is not available in the job input JSON object");
				}
				// If no workflow utility is registered for EXECUTOR_MODULE, the Optional is empty
				// and the job does nothing.
				WorkFlowRuleUtil.getInstance(module).ifPresent(util -> util.executeNotificationActionJob(jobInputJSONObject, jobInfoObject.getJobId()));
			}finally {
				MDHThreadLocal.setHelpdeskId(oldHelpdeskID);
			}
			return;
		}
		String entityName = jobInputJSONObject.optString("ENTITY_NAME");
		Long entityId = jobInputJSONObject.optLong("ENTITY_ID");
		String notificationType = jobInputJSONObject.optString("NOTIFY_TYPE");
		String notifyFrom = jobInputJSONObject.optString("NOTIFY_FROM");
		Long helpdeskId = jobInputJSONObject.optLong("HELPDESKID");
		String updateRequestProperties = jobInputJSONObject.optString("UPDATED_REQUEST_PROPERTIES");
		// For work orders, NOTIFY_FROM picks how the notification input is built; any value other
		// than QUEUEUTIL or WORKORDERUTIL uses the beans stored with the job.
		if("WORKORDER".equals(entityName)) {
			if ("QUEUEUTIL".equals(notifyFrom)) {
				String operationDetail = jobInputJSONObject.optString("OPERATIONDETAIL");
				java.util.Map<String, Object> inputData = new HashMap<String, Object>();
				// Queue jobs have no stored input map, so the whole input JSON is passed as the
				// updated properties. The user goes in the logged-in slot while the second
				// argument stays null.
				inputData.put("UPDATED_REQUEST_PROPERTIES", jobInputJSONObject);
				WorkOrderAPIUtil.getInstance().notifyOnRequestSynchronousUsingAPI(entityId, null, notificationType, null, inputData,
						userId, helpdeskId, null,operationDetail);
			}
			else if ("WORKORDERUTIL".equals(notifyFrom)) {
				Map<String, Object> notifyInput = (java.util.Map<String, Object>)jobInputObjectStore.getObject("Notification_Input");
				if(updateRequestProperties != null && notifyInput != null) {
					notifyInput.put("UPDATED_REQUEST_PROPERTIES", updateRequestProperties);
				}
				String operationDetail = jobInputJSONObject.optString("OPERATIONDETAIL");
				NotificationBean notificationBean = null;
				// CONV_DO is present when loadEntityObjectStore found a non-zero CONV_ID; then the
				// notification bean is built from that conversation, otherwise null is passed.
				if((DataObject)jobInputObjectStore.getObject("CONV_DO") != null ) {
					notificationBean = WorkOrderAPIUtil.getInstance().getNotifyBeanBasedOnDO((DataObject)jobInputObjectStore.getObject("CONV_DO"));
				}
				WorkOrderAPIUtil.getInstance().notifyOnRequestSynchronousUsingAPI(entityId, userId, notificationType, notificationBean, notifyInput,
						jobInputJSONObject.optLong("LOGGED_IN_USER_ID"), helpdeskId, null,operationDetail);	
			}else {
				Map<String, Object> notifyInput = (java.util.Map<String, Object>)jobInputObjectStore.getObject("Notification_Input");
				if(updateRequestProperties != null && notifyInput != null) {
					notifyInput.put("UPDATED_REQUEST_PROPERTIES", updateRequestProperties);
				}
				// The work order and notification beans are read straight from the store, so this
				// branch depends on the job's creator having stored them.
				WorkOrder woBean = (WorkOrder) jobInputObjectStore.getObject("woBean");
				NotificationBean notificationBean = (NotificationBean)jobInputObjectStore.getObject("notifyBean");

				helpdeskId = jobInputJSONObject.optLong("HELPDESKID");
				String operationDetail = jobInputJSONObject.optString("OPERATIONDETAIL");
				WorkOrderAPIUtil.getInstance().notifyOnRequestSynchronousUsingAPI(entityId, userId, notificationType, notificationBean, notifyInput,
						jobInputJSONObject.optLong("LOGGED_IN_USER_ID"), helpdeskId, woBean,operationDetail);
			}
		} else if("TIMESHEET".equals(entityName)) {
			logger.log(Level.INFO, "Executing the job Id:: {0}; notifyFrom: {1}", new Object[] { jobInfoObject.getJobId(), notifyFrom });
			DataObject timeSheetDo = (DataObject)jobInputObjectStore.getObject("TIMESHEET_DO");
			TimesheetUtil.getInstance().notifyOnTimeSheet(entityId, userId, notificationType, timeSheetDo, jobInputJSONObject.optLong("LOGGED_IN_USER_ID"));
		}
    	else if("ANNOUNCEMENT".equals(entityName)) {
			// getJSONObject throws when ANNOUNCEMENT_OBJ is missing, which fails the job instead
			// of sending nothing; SURVEY_REMINDER_OBJ below behaves the same.
			JSONObject announcementObj = jobInputJSONObject.getJSONObject("ANNOUNCEMENT_OBJ");
			JSONArray emailID = announcementObj.optJSONArray("email_ids");
			AnnouncementUtil.getInstance().mailUser(emailID,announcementObj);
    	}
    	else if("SURVEY_REMINDER".equals(entityName)) {
    		JSONObject surveyReminderObj = jobInputJSONObject.getJSONObject("SURVEY_REMINDER_OBJ");
    		ReminderConfigurationUtil.getInstance().sendReminder(surveyReminderObj);
    	}
    	else if("integration_key".equals(entityName)) {
    		IntegrationKeyUtil.getInstance().sendIntegrationKeyEmailNotification(jobInputJSONObject);
    	}
    	else if("load_balancer".equals(entityName)){
    		LoadbalancerUtil.getInstance().sendMailNotitifactionForLoadbalancer(jobInputJSONObject);
    	}
		else if("SPACEUTIL".equals(notifyFrom)){
			String toUsers = jobInputJSONObject.optString("TO_ADDRESS");
			EntityBeanObject eob = (EntityBeanObject) jobInputObjectStore.getObject("BeanObject");
			JSONArray diffFieldArr = (JSONArray) jobInputObjectStore.getObject("DiffFieldArray");
			SpaceUtil.sendNotificationToSupervisors(entityId, entityName, eob, notificationType, toUsers, diffFieldArr);

		}else if("ZIA".equals(notifyFrom) && "APPROVAL_ACKNOWLEDGEMENT".equals(notificationType)){
			ApprovalMailHandler.getInstance().sendApprovalAcknowledgement(jobInputJSONObject);
		}
		logger.log(Level.INFO, "Successfully executed the job Id:: {0}; notifyFrom: {1}", new Object[] { jobInfoObject.getJobId(), notifyFrom });
	}	
	
	/**
	 * Timeout and failure are only logged at SEVERE here; all further handling stays with the base
	 * executor.
	 */
	@Override
	public void onJobExecutionTimeOut(TimeoutException toe) throws Exception {
		logger.log(Level.SEVERE, "onJobExecutionTimeOut handling for the jobId: {0}", jobInfoObject.getJobId());
		super.onJobExecutionTimeOut(toe);
	}

	@Override
	public void onJobExecutionFailure(Exception e) throws Exception {
		logger.log(Level.SEVERE, "onJobExecutionFailure for JobId:: {0}", jobInfoObject.getJobId());
		super.onJobExecutionFailure(e);
	}
}
