/*
 * Lists the background job types. Each constant's constructor stores its own name as moduleName
 * and asks JobSchedulerUtil for the executor class name registered under it.
 */
package com.calvodex.jobscheduler;

public enum JobExecutorEnum {
    MAIL_NOTIFICATION_JOB,
    COMMON_MAIL_NOTIFICATION_JOB,
    SYNC_RUN_THROUGH,
    INTEGRATION_SYNC_RUN_THROUGH,
    EXTERNAL_ACTION_JOB,
    COMMENT_NOTIFICATION_JOB,
    PROJECT_NOTIFICATION_JOB,
    CHANGE_NOTIFICATION_JOB,
    RELEASE_NOTIFICATION_JOB,
	CHAT_MESSAGE_NOTIFICATION_JOB,
	PB_SYNC_USERS_JOB,
	APPROVAL_NOTIFICATION_JOB,
	COMMON_ACTIONS_NOTIFICATION_JOB,
	External_CACHE_CLEANUP_JOB,
	TASK_NOTIFICATION_JOB,
	COMMON_ACTIONS_JOB,
	TIMER_ACTION_JOB,
	WORKFLOW_JOB,
	SOLUTION_NOTIFICATION_JOB,
	ZIA_PREDICTION_JOB,
	AUDIT_LOG_EXPORT_JOB;
	public String executorClass;
	public String moduleName;
	JobExecutorEnum()
	{
		// If the lookup fails, the stack trace is printed, executorClass stays null and the enum
		// still loads.
		try {
			moduleName = name();
			executorClass = JobSchedulerUtil.getJobExecutorClassName(moduleName);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
