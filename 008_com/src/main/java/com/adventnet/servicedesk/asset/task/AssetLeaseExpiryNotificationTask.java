/*
 * Runs as a scheduled task that sends expiry notifications for every helpdesk. For each helpdesk
 * id it loads that helpdesk's context into the thread-local, refreshes the notification status,
 * and then sends loan, asset and warranty expiry notifications. Each send has its own try block,
 * so one failure does not skip the others. The thread-local is cleared after each helpdesk.
 */
package com.adventnet.servicedesk.asset.task;

import com.adventnet.servicedesk.asset.util.AssetNotificationUtil;
import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;

import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class AssetLeaseExpiryNotificationTask implements Task{
    private Logger logger = Logger.getLogger(AssetLeaseExpiryNotificationTask.class.getName());
    
    public AssetLeaseExpiryNotificationTask(){
        logger.log(Level.INFO, "AssetLeaseExpiryNotificationTask instantiated. ");
    }
    
    public void executeTask(TaskContext tc){
        logger.log(Level.INFO, "AssetLeaseExpiryNotificationTask ---> executeTask() called ... ");
		try{
			Map helpdeskDetails = MDHSettings.getInstance().getHelpdeskDetails();
			for(Object keyObj : helpdeskDetails.keySet()){
				try{
					// This must come before the AssetNotificationUtil calls, which work on
					// whichever helpdesk is currently loaded on the thread.
					MDHThreadLocal.loadHelpdeskDetails((Long) keyObj);
					AssetNotificationUtil.getInstance().populateAssetNotificationsStatus();
					
					try{
						logger.log(Level.INFO, "Executing Asset Lease Expiry Notification in thread : {0}", Thread.currentThread().getName());
						// Lease expiry notification
						AssetNotificationUtil.getInstance().checkAndSendLoanExpiryNotification();				
					}catch(Exception e){
						logger.log(Level.SEVERE, " Exception while trying to send notification for loan expiry of the assets." + e.getMessage());
					}
					
					try{
						logger.log(Level.INFO, "Executing Asset Expiry Notification in thread : {0}", Thread.currentThread().getName());
						// Asset expiry notification
						AssetNotificationUtil.getInstance().checkAndSendNotification("Notify_Asset_Expiry", false);
					}catch(Exception e){
						logger.log(Level.SEVERE, " Exception while trying to send notification for asset expiry of the assets." + e.getMessage());
					}
					
					try{
						logger.log(Level.INFO, "Executing Asset Warranty Expiry Notification in thread : {0}", Thread.currentThread().getName());
						// Warranty expiry notification
						AssetNotificationUtil.getInstance().checkAndSendNotification("Notify_Asset_Warranty_Expiry", false);						
					}catch(Exception e){
						logger.log(Level.SEVERE, " Exception while trying to send notification for warranty expiry of the assets." + e.getMessage());
					}
					
					
					
				}catch(Exception e){
					logger.log(Level.SEVERE, " Exception while trying to send notification for expiry of the assets."+ e.getMessage());
				}finally{
					// Clearing the context in finally means the next helpdesk, or the next job on
					// this thread, never runs with stale helpdesk details, even after a failure.
					MDHThreadLocal.remove();
				}
			}
		}catch(Exception e){
			// Reached only if the helpdesk list itself cannot be read. The exception is logged
			// without its details.
			logger.log(Level.SEVERE, " Exception while trying to check for PO expiry");
		}
        
    }
    
    public void stopTask(){
        logger.log(Level.INFO, "AssetLeaseExpiryNotificationTask ---> stopTask() called ... ");
    }
    
}
