/*
 * Runs workstation rediscovery once for each IT portal key from MDHSettings. Before each call it
 * loads that portal's helpdesk details into the thread-local context, and it clears them
 * afterwards. The run is registered as a running scan detail before the loop and unregistered in
 * finally, so the entry goes away even when the loop fails. One failing portal stops the remaining
 * ones, because its exception is rethrown out of the loop and only logged at INFO.
 */
package com.adventnet.servicedesk.asset.task;

import com.adventnet.servicedesk.asset.discovery.NodeDiscovery;
import com.adventnet.servicedesk.common.util.CommonAssetUtil;
import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;

import java.util.Date;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * This class is the implementation of Task and is used to mainly discover workstations or domain or network.
 *
 */
public class RediscoverDomainAndNetwork implements Task {
	private Logger logger = Logger.getLogger(RediscoverDomainAndNetwork.class.getName());

	public void executeTask(TaskContext context) {
		logger.log(Level.INFO, "RediscoverDomainAndNetwork task called. Going to rediscover domains & workstations.");
		try {
			CommonAssetUtil.getInstance().addRunningScanDetail("RediscoverDomainAndNetwork", new Date().toLocaleString());
			Map helpdeskDetails = MDHSettings.getInstance().getITPortals();
			Iterator<Long> itr = helpdeskDetails.keySet().iterator();
			while (itr.hasNext()) {
				try {
				Long helpdeskId = itr.next();
				MDHThreadLocal.loadHelpdeskDetails(helpdeskId);
				NodeDiscovery.getInstance().rediscoverWorkstations();
				}
				catch(Exception e)
				{
					e.printStackTrace();
					throw e;
				}
				finally {
					// Cleared after every portal, whether rediscovery succeeded or threw, so the
					// next iteration does not inherit the previous helpdesk.
					MDHThreadLocal.remove();
				}
			}				
		} catch (Exception e) {
			logger.log(Level.INFO, "Exception while RediscoverDomainAndNetwork.", e);
		} finally {
	            try {
	                // Wrapped in its own try so that a failure to unregister is logged rather than
	                // escaping executeTask.
	                CommonAssetUtil.getInstance().removeRunningScanDetail("RediscoverDomainAndNetwork");
	            } catch (Exception e) {
	                logger.log(Level.INFO, "Exception during removeScanDetail In RediscoverDomainAndNetwork", e);
	            }
	        }
		logger.log(Level.INFO, "RediscoverDomainAndNetwork completed.");
	}

	public void stopTask() {
	}
}
