/*
 * Runs as a scheduled task-engine job that asks the BackupApproverUtil singleton to move pending
 * approvals, logging each call and any exception instead of rethrowing it.
 */
package com.calvodex.servicedesk.helpdesk.util.task;

import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;
import com.calvodex.servicedesk.helpdesk.util.BackupApproverUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

public class BackupApproverScheduleTask implements Task
{
        private Logger logger=Logger.getLogger(BackupApproverScheduleTask.class.getName());
        
	public void executeTask(TaskContext context)
      {    
            logger.log(Level.INFO,"BackupApproverScheduleTask.executeTask() called ... ");
            
            try {
                BackupApproverUtil.getInstance().movePendingApprovals();
                   }
            catch (Exception txEx)
                {
                   logger.log(Level.INFO," Exception while performing the BackupApproverScheduleTask operations "+txEx);
                }

      }
	
        public void stopTask()
	{
		logger.log(Level.INFO,"BackupApproverScheduleTask ---> stopTask() called ... " );
	}
}
