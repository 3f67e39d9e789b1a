/*
 * Task-engine entry point that runs one full PII deletion pass on the calling thread. Each pass
 * uses a fresh PIIHandler, so its cached configuration and result lists start empty.
 */
package com.calvodex.servicedesk.compliance.pii;

import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;

import java.util.logging.Level;
import java.util.logging.Logger;

public class PIIHandlerTask implements Task {
    
    private static Logger logger = Logger.getLogger(PIIHandlerTask.class.getName());
    
    @Override
    public void executeTask(TaskContext tc) {
        logger.log(Level.INFO, "Executing PIIHandlerTask in Thread : {0}", Thread.currentThread().getName());
        try {
            new PIIHandler().handlePIIDeletion();
        }
        catch(Exception e) {
            logger.log(Level.SEVERE, "Exception in PIIHandlerTask : {0}", e.getMessage());
            logger.log(Level.SEVERE, "", e.fillInStackTrace());
        }
    }

    /**
     * Does not interrupt a running pass; handlePIIDeletion continues until its loop ends.
     */
    @Override
    public void stopTask() {
        //nothing to do as of now
    }
}
