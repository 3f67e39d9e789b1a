/*
 * Runs as a scheduled task that calls AssetUtil.cleanupAuditRecords once per run, logging start
 * and completion. Any failure is logged at INFO level and is not passed on to the task engine.
 */
package com.adventnet.servicedesk.asset.task;

import com.adventnet.servicedesk.asset.util.AssetUtil;
import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;

import java.util.logging.Level;
import java.util.logging.Logger;

public class CleanupAuditRecords implements Task{
    private Logger logger = Logger.getLogger(CleanupAuditRecords.class.getName());
    
    public void executeTask(TaskContext tc){
    	logger.log(Level.INFO, "CleanupAuditRecords task called. Going to clean up audit records..");
        try{
        	logger.log(Level.INFO, "Executing Cleanup audit record in thread : {0}", Thread.currentThread().getName());
            AssetUtil.getInstance().cleanupAuditRecords();
            logger.log(Level.INFO, "Audit records clean up completed.");
        }
        catch(Exception e){
            logger.log(Level.INFO, "Exception while cleaning up audit records.", e);
        }
    }
    
    /**
     * The work runs synchronously inside executeTask, so there is nothing here to interrupt.
     */
    public void stopTask(){
    }
    
}
