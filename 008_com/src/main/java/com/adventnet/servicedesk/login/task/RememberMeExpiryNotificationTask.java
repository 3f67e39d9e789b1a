/*
 * Runs as a scheduled task-engine job that first removes expired remember-me records through
 * RememberMeUtil and then deletes locked details through SecuritySettingsUtil, in that order.
 */
package com.adventnet.servicedesk.login.task;

import com.adventnet.servicedesk.util.RememberMeUtil;
import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;
import com.calvodex.servicedesk.setup.util.SecuritySettingsUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Removes expired remember-me details and
 * deletes unnecessary locked details.
 */

public class RememberMeExpiryNotificationTask implements Task 
{
	
	Logger logger = Logger.getLogger(RememberMeExpiryNotificationTask.class.getName());
	public void executeTask(TaskContext context)
	{	
		
		logger.log(Level.INFO, "Executing RememberMeExpiryNotificationTask in Thread : {0}", Thread.currentThread().getName());
		
		
		try 
		{
			// Both cleanups share one try, so an exception in the remember-me step skips the
			// locked-detail step for this run; the exception is printed, not rethrown, so the task
			// returns normally.
			RememberMeUtil rememberMeUtil = new RememberMeUtil();
			rememberMeUtil.removeExpiredRememberMeDetails();
			SecuritySettingsUtil.deleteUnnecessaryLockedDetails();
			
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
		}
	}	

	/**
	 * Nothing to interrupt, since executeTask keeps no state between runs.
	 */
	public void stopTask() {
		
	}

}
