/*
 * Scheduled task that runs the CSV user import of ScheduledCSVUserImportUtil after flagging the
 * current thread as a scheduled run.
 */
package com.adventnet.servicedesk.asset.task;

import com.adventnet.servicedesk.asset.util.ScheduledCSVUserImportUtil;
import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;
import com.calvodex.mdh.MDHThreadLocal;

import java.util.logging.Level;
import java.util.logging.Logger;

public class ScheduledCSVUserImportTask implements Task{
    
    private Logger logger = Logger.getLogger(ScheduledCSVUserImportTask.class.getName());
    private ScheduledCSVUserImportUtil suImportUtil = null;
    
    public ScheduledCSVUserImportTask() {
    
        // The util instance is taken once at construction and reused by every executeTask call on
        // this object.
        suImportUtil = ScheduledCSVUserImportUtil.getInstance();
        logger.log(Level.INFO, "ScheduledCSVUserImportTask instantiated...");
    }
    
    @Override
    public void executeTask(TaskContext tc) {
        
        logger.log(Level.INFO, "ScheduledCSVUserImportTask ---> executeTask() starts ... ");
        
        try {
                    // The isSchedule flag is put into the thread's additional info before the
                    // import call, so it is already present while userImportSchedule runs.
                    MDHThreadLocal.setAdditionalInfo("isSchedule", "true");
                    logger.log(Level.INFO, "Executing schedule CSV user import in thread : {0}", Thread.currentThread().getName());
                    suImportUtil.userImportSchedule();
           
        }
        catch(Exception ex) {
            
            // Exceptions are only printed; the closing log line below runs either way.
            ex.printStackTrace();
        }
        
        logger.log(Level.INFO, "ScheduledCSVUserImportTask ---> executeTask() ends ... ");
    }

    @Override
    public void stopTask() {
        
        // Only logs, so an import already under way is not stopped.
        logger.log(Level.INFO, "ScheduledCSVUserImportTask ---> stopTask() called ... ");
    }
}
