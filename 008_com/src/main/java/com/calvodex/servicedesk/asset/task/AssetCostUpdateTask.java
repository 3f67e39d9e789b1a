/*
 * Scheduled task that, when the task engine runs it, asks AssetCostUtil to recompute the current
 * cost of every resource and logs when it is created and stopped.
 */
package com.calvodex.servicedesk.asset.task;

import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;
import com.calvodex.servicedesk.asset.util.AssetCostUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

public class AssetCostUpdateTask implements Task
{
	static Logger logger = Logger.getLogger(AssetCostUpdateTask.class.getName());
	
	
	public AssetCostUpdateTask() throws Exception{
		
		logger.log(Level.INFO, "Thread name is : {0}", Thread.currentThread().getName());
		logger.log(Level.INFO, "AssetCostUpdateTask instantiated. ");
	}
	
	@Override
	public void executeTask(TaskContext ctx) {
		logger.log(Level.INFO, "CostTask Executed.");
		// Any exception from the cost update is printed and swallowed, so executeTask returns
		// normally and the engine sees no failure.
		try{
			AssetCostUtil.getInstance().updateCurrentCostForAllResources();
		}catch(Exception e){
      e.printStackTrace();   
    }
	}

	@Override
	public void stopTask() {
    logger.log(Level.INFO, "CostTask Stopped");
	}

}
