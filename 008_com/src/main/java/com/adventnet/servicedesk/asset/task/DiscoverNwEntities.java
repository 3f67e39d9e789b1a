/*
 * Marks a network entity as discovered by reading flags from the task environment map and writing
 * result keys back into that same map. If GROUPDISCOVERY or IPDISCOVERY is present,
 * NwEntityDiscovered and SUCCESS are added. Otherwise the map is left unchanged. An exception
 * instead leaves ERRORMESSAGE in the map.
 */
package com.adventnet.servicedesk.asset.task;

import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;

import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * This class is the implementation of Task and is used to mainly discover workstations or domain or network.
 *
 */
public class DiscoverNwEntities implements Task {
	private Logger logger = Logger.getLogger(DiscoverNwEntities.class.getName());

	public void executeTask(TaskContext context) {
		logger.log(Level.INFO, "Executing DiscoverNwEntities in thread : {0}",Thread
						.currentThread().getName());
		HashMap env = (HashMap)context.getEnv();
		try {
		String wsName = null;
		boolean discovered = false;
		// GROUPDISCOVERY takes precedence, so when it is set IPDISCOVERY is never checked.
		if(env.get("GROUPDISCOVERY") != null) {
			wsName = (String) env.get("WORKSTATIONNAME");
			discovered = true;
		}
		else
		{
			if(env.get("IPDISCOVERY") != null) {
			wsName = (String) env.get("WORKSTATIONNAME");
			String networkIdStr = (String) env.get("NETWORKID");
			String site = (String) env.get("SITE");
			Long siteId = null;
			if(site != null && !"".equals(site) && !"- 1".equals(site)){
				// A non-numeric site or network id makes parseLong throw, which lands in the catch
				// below, so neither success key is written.
				siteId = Long.parseLong(site);
			}
			Long networkId = null;
			if(networkIdStr != null && !"".equals(networkIdStr))
			{
				networkId = Long.parseLong(networkIdStr);
			}
			discovered =true;
			}
		}
		if(discovered)
		{
			env.put("NwEntityDiscovered", "true");
			env.put("SUCCESS",Boolean.TRUE);
		}
	} catch(Exception e) {
		logger.log(Level.SEVERE,
				"Exception while discovering workstation. {0}", e);
		env.put("ERRORMESSAGE", "General failure while scanning node.");
	}
	}

	public void stopTask() {
	}
}
