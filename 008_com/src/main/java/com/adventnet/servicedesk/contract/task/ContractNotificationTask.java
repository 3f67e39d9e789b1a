/*
 * Runs the contract-expiry check once for each helpdesk in the MDHSettings helpdesk map, then
 * deletes scheduled backup data once for the whole run. For each map key, read as a Long helpdesk
 * ID, it loads that helpdesk into the thread-local context, runs the shared ContractNotification
 * check, and clears the context in a finally block so the next helpdesk starts clean.
 */
package com.adventnet.servicedesk.contract.task;

import com.adventnet.servicedesk.admin.util.AdminUtil;
import com.adventnet.servicedesk.contract.util.ContractNotification;
import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;

import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ContractNotificationTask implements Task{
	private Logger logger =	Logger.getLogger(ContractNotificationTask.class.getName());      
	
	private ContractNotification contractNotification = null;
    
    public ContractNotificationTask() {
    	contractNotification = ContractNotification.getInstance();
        logger.log(Level.INFO,"ContractNotificationTask instantiated. ");
    }
    
	/**
	 * A failure for one helpdesk is logged and the loop continues with the next key. Backup
	 * deletion runs after the loop either way, in its own try block, so its failure cannot affect
	 * the contract checks.
	 */
	public void executeTask(TaskContext taskcontext) {
        logger.log(Level.INFO,"ContractNotificationTask ---> executeTask() called ... ");
        Map helpdeskDetails=MDHSettings.getInstance().getHelpdeskDetails();
        for(Object keyObj : helpdeskDetails.keySet()){
            try{
                 MDHThreadLocal.loadHelpdeskDetails((Long) keyObj);
                 logger.log(Level.INFO,"Executing Contract Notification in thread : {0}",Thread.currentThread().getName());
                 contractNotification.checkForContractExpiry();
            }catch(Exception e){
                 logger.log(Level.SEVERE," Exception while trying to check for contract expiry");
            } finally {
                 MDHThreadLocal.remove();
            }
        }
        logger.log(Level.INFO,"Going to check deleting scheduled backup data.");
        try {
            AdminUtil.getInstance().deleteBackupData();
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception while deleting backup schedule", ex);
        }
	}

	public void stopTask() {
		logger.log(Level.INFO,"ContractNotificationTask ---> stopTask() called ... ");
	}
    
}
