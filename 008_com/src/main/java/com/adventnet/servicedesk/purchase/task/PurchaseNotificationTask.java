/*
 * Each time the task engine invokes executeTask, it runs a fixed sequence of purchase housekeeping
 * calls on the object from PurchaseNotification.getInstance(). stopTask only logs.
 */
package com.adventnet.servicedesk.purchase.task;

import com.adventnet.servicedesk.purchase.util.PurchaseNotification;
import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;

import java.util.logging.Level;
import java.util.logging.Logger;

public class PurchaseNotificationTask implements Task {
    private Logger logger = Logger.getLogger(PurchaseNotificationTask.class.getName());

    private PurchaseNotification purchaseNotification = null;

    public PurchaseNotificationTask() {
        // Fetched once at construction and reused by every executeTask call on this task object.
        purchaseNotification = PurchaseNotification.getInstance();
        logger.log(Level.INFO, "PurchaseNotificationTask instantiated. ");
    }

    public void executeTask(TaskContext context) {
        logger.log(Level.INFO, "PurchaseNotificationTask ---> executeTask() called ... ");
        try {
            logger.log(Level.INFO, "Executing Purchase Notification in thread : {0}", Thread.currentThread().getName());
            // The five calls run in order inside one try block, so an exception in any of them
            // skips all later calls for this run.
            purchaseNotification.checkForExpiredPO();
            purchaseNotification.checkForPaymentDueDate();
		  purchaseNotification.updatePOSummaryListComments();
		  purchaseNotification.updatePRSummaryListComments();
		  purchaseNotification.deleteExpiredNonLoginURLs(); //No I18N
        } catch (Exception e) {
            // The run ends here and the method returns normally instead of propagating the
            // exception.
            logger.log(Level.SEVERE, " Exception while trying to check for PO expiry");
        }
    }

    public void stopTask() {
        logger.log(Level.INFO, "PurchaseNotificationTask ---> stopTask() called ... ");
    }
}
