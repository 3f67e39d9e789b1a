/*
 * Scheduled task that runs a delta (incremental) AD user sync. The sync runs only when the
 * full-sync schedule is not running. Before starting, it marks the delta schedule as in progress
 * in the AD import list, and it clears that mark in a finally block even if the sync throws.
 */
package com.calvodex.servicedesk.setup.task;

import com.adventnet.servicedesk.setup.util.ADUtil;
import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;
import com.calvodex.ads.fw.adsync.ADSyncUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

public class ADDeltaUserSyncTask implements Task {
	Logger logger = Logger.getLogger(ADDeltaUserSyncTask.class.getName());

	public ADDeltaUserSyncTask() {
		super();
	}

	@Override
	public void executeTask(TaskContext context) {
		logger.log(Level.INFO,"Delta Sync::: ADDeltaUserSyncSchedule start..");
		try{
			ADUtil.updateProgressToCurrentADImportList("ADDeltaUserSyncSchedule", true);
			// Defaults to true, so if the running check throws, the task treats the full sync as
			// running and skips the delta sync rather than risking an overlap.
			boolean isScheduleRunning = true;
			try {
				isScheduleRunning = ADUtil.getInstance().isScheduleRunning("ADFullUserSyncSchedule", "ADFullUserSyncTemplate");
			} catch (Exception e) {
				e.printStackTrace();
			}
			if(!isScheduleRunning)
			{
				logger.log(Level.INFO,"Delta Sync::: Full sync schedule not running, hence continuing with delta sync.");
			
				// The false argument selects a delta sync. The wait call keeps the progress mark
				// set until that sync completes.
				ADSyncUtil.synchronizeDomains(false);
				ADSyncUtil.waitForDeltaSyncCompletion();
			}
			else
				logger.log(Level.INFO,"Delta Sync::: Full sync schedule is running, hence delta sync is skipped");
		}finally{
			ADUtil.updateProgressToCurrentADImportList("ADDeltaUserSyncSchedule", false);
		}
		logger.log(Level.INFO,"Delta Sync::: ADDeltaUserSyncSchedule end..");
	}

	@Override
	public void stopTask() {
		
	}
}
