/*
 * Scheduled task that runs a full AD user sync. It first syncs the OUs of all domains, then syncs
 * the domains and waits for completion. An in-progress mark is set in the AD import list and
 * cleared in finally.
 */
package com.calvodex.servicedesk.setup.task;

import com.adventnet.servicedesk.setup.util.ADUtil;
import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;
import com.calvodex.ads.fw.adsync.ADSyncUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

public class ADFullUserSyncTask implements Task {
	Logger logger = Logger.getLogger(ADFullUserSyncTask.class.getName());

	public ADFullUserSyncTask() {
		super();
	}

	public void executeTask(TaskContext context) {
		logger.log(Level.INFO,"Full Sync::: ADFullUserSyncTask start..");
		try{
			ADUtil.updateProgressToCurrentADImportList("ADFullUserSyncTask", true);
			// An OU sync failure is only logged, so the full domain sync below still runs.
			try {
				ADUtil.getInstance().syncOUsOfAllDomains();
			} catch (Exception e) {
				logger.log(Level.SEVERE,"Exception while syncing ous");
				e.printStackTrace();
			}
			// true selects a full sync, matching the delta task's use of false.
			ADSyncUtil.synchronizeDomains(true);
			ADSyncUtil.waitForFullSyncCompletion();
		}finally{
			ADUtil.updateProgressToCurrentADImportList("ADFullUserSyncTask", false);
		}
		logger.log(Level.INFO,"Full Sync::: ADFullUserSyncTask end..");
	}

	public void stopTask() {

	}
}
