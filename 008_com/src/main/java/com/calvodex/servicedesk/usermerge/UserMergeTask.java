/*
 * Scheduler task that runs UserMergeAction.userMerge on a fresh action instance. The MDH
 * thread-local "isSchedule" flag is set to "true" for the duration. The finally block removes it
 * even if the merge throws. Exceptions are logged and never reach the task engine, and stopTask
 * does nothing.
 */
package com.calvodex.servicedesk.usermerge;

import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;
import com.calvodex.mdh.MDHThreadLocal;

import java.util.logging.Level;
import java.util.logging.Logger;

public class UserMergeTask implements Task
{
    private static Logger logger = Logger.getLogger(UserMergeTask.class.getName());
    
    @Override
    public void executeTask(TaskContext context)
    {
    	logger.log(Level.INFO, "Executing UserMergeTask in Thread : {0}", Thread.currentThread().getName());
    	try
		{
			MDHThreadLocal.setAdditionalInfo("isSchedule", "true");
			try
			{
				UserMergeAction userMergeActionObj = new UserMergeAction();
				userMergeActionObj.userMerge();
			}
			catch(Exception e)
			{
				logger.log(Level.SEVERE,"Exception in UserMergeTask : {0}",e.getMessage());
				logger.log(Level.SEVERE,"", e.fillInStackTrace());
			}
			finally
			{
				MDHThreadLocal.removeAdditionalInfo("isSchedule");
			}
		}
    	catch(Exception e)
    	{
    		logger.log(Level.SEVERE,"Exception in UserMergeTask : {0}",e.getMessage());
    		logger.log(Level.SEVERE,"", e.fillInStackTrace());
    	}
    }

    @Override
    public void stopTask()
    {
        
    }
}
