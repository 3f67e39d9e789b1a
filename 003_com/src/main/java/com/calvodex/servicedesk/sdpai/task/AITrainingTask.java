/*
 * Runs as a task-engine task that polls a static service-started flag every five seconds and, once
 * it is set, hands the task context to AITrainingUtil with the "create" action. Any exception from
 * the training call is logged and not rethrown. An interrupt during the wait restores the thread's
 * interrupt flag and abandons the run. stopTask only logs, so it does not halt a wait or a
 * training call already in progress.
 */
package com.calvodex.servicedesk.sdpai.task;

import com.adventnet.servicedesk.contract.internal.ContractAuditService;
import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;
import com.calvodex.servicedesk.sdpai.utils.AITrainingUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

public class AITrainingTask implements Task {

    private Logger logger = Logger.getLogger(AITrainingTask.class.getName());

    public AITrainingTask() {
        logger.log(Level.INFO, "AITrainingTask instantiated. ");
        logger.log(Level.INFO, "Thread name is : {0}", Thread.currentThread().getName());
    }

    public void executeTask(TaskContext context) {
        logger.log(Level.INFO, "AITrainingTask ---> executeTask() called ... ");
        // The loop has no upper bound, so the task thread stays here for as long as the flag
        // remains false.
        while (!ContractAuditService.iS_SERVICE_STARTED) {
            logger.log(Level.INFO, "ServiceDesk service not started yet. Waiting for 5 seconds...");
            try {
                Thread.sleep(5000); // Wait for 5 seconds
            } catch (InterruptedException ie) {
                // Re-setting the flag lets code further up the task thread still see the interrupt
                // after it has been caught here.
                Thread.currentThread().interrupt(); // Restore interrupted status
                logger.log(Level.WARNING, "Thread interrupted while waiting for service to start", ie);
                return;
            }
        }
        logger.log(Level.INFO, "ServiceDesk service started. Proceeding with AI training task execution...");
        try {
            AITrainingUtil.handleTrainingJob(context, "create");
        } catch (Exception e) {
            logger.log(Level.SEVERE, " Exception occured while trying to handle training job", e);
        }
    }
    public void stopTask() {
        logger.log(Level.INFO, "AITrainingTask ---> stopTask() called ... ");
    }
}
