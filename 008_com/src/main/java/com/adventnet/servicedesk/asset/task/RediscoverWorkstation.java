/*
 * Queues the RediscoverDomainAndNetwork task with the task engine to run asynchronously in the
 * Asset group, then returns without waiting. A failure to schedule is logged at SEVERE.
 */
package com.adventnet.servicedesk.asset.task;

import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.taskengine.Scheduler;
import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * This class is the implementation of Task and is used to mainly discover workstations or domain or network.
 *
 */
public class RediscoverWorkstation implements Task {
	private Logger logger = Logger.getLogger(RediscoverWorkstation.class.getName());
	public void executeTask(TaskContext context) {
		logger.log(Level.INFO, "RediscoverWorkstation task called. Going to rediscover domains & workstations.");
		try {
			logger.log(Level.INFO, "Executing RediscoverWorkstation in thread : {0}",Thread.currentThread().getName());
			ResourcesUtil rUtil = ResourcesUtil.getInstance();
			Scheduler sc = rUtil.getTaskEngine();
			// The rediscovery itself runs in that scheduled task, so errors it hits never reach
			// the catch below.
			sc.executeAsynchronously(rUtil.getTaskClassName("RediscoverDomainAndNetwork"), 10l, null, null, -1, null, "Asset");
		} catch (Exception e) {
			logger.log(Level.SEVERE,"Exception while RediscoverWorkstation task.",e);
		}
	}

	public void stopTask() {
	}
}
