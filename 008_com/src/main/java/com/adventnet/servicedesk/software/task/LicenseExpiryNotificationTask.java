/*
 * Scheduled task that goes through each IT portal known to MDHSettings. For each one it loads that
 * portal's helpdesk details into the current thread, checks for expired licenses, and then sends
 * notices about prohibited software.
 */
package com.adventnet.servicedesk.software.task;

import com.adventnet.servicedesk.software.util.LicenseExpiryNotification;
import com.adventnet.servicedesk.software.util.SoftwareUtil;
import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;

import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class LicenseExpiryNotificationTask implements Task
{
    Logger logger = Logger.getLogger(LicenseExpiryNotificationTask.class.getName());
	
	public LicenseExpiryNotificationTask(){}
	@Override
	public void executeTask(TaskContext taskContext)
	{
		logger.log(Level.INFO, "Executing LicenseExpiryNotificationTask in Thread : {0}", Thread.currentThread().getName());
		try {
			Map helpdeskDetails = MDHSettings.getInstance().getITPortals();
			for (Object key : helpdeskDetails.keySet()) {
				// A failure for one portal is dropped, and the loop goes on to the next portal.
				// The license check also stops the prohibited-software notice for that portal.
				try {
					MDHThreadLocal.loadHelpdeskDetails((Long) key);
					LicenseExpiryNotification.getInstance().checkForExpiredLicenses();	
                    SoftwareUtil util = new SoftwareUtil();
                    util.notifyProhibitedSoftwares(); //notifying about prohibited software
				} catch (Exception ex) {
				} finally {
					// The portal context is bound to the thread, so it is removed here even after
					// a failure, and the next portal starts without it.
					MDHThreadLocal.remove();
				}
			}
		} catch (Exception e) {
			// Only failures outside the per-portal block reach this point, such as reading the
			// portal map.
			logger.log(Level.INFO, "Exception while executing the LicenseExpiryNotificationTask task {0}", e.getMessage());
		}

	}

	@Override
	public void stopTask(){}
}
