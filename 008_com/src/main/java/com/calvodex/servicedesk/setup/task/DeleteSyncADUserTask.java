/*
 * Scheduled task that checks each configured AD domain for users deleted in AD, but only when the
 * AD config has SYNC_DELETED_USER set to "true". It needs a helpdesk loaded in the thread-local
 * context. If none is loaded, it loads the default helpdesk, and in finally it restores whatever
 * the thread had before.
 */
package com.calvodex.servicedesk.setup.task;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.setup.util.ADUtil;
import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;

import java.util.HashMap;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DeleteSyncADUserTask implements Task {
	Logger logger = Logger.getLogger(DeleteSyncADUserTask.class.getName());

	public DeleteSyncADUserTask() {
		super();
	}

	@Override
	public void executeTask(TaskContext context) {
		logger.log(Level.INFO,"Delete Sync::: DeleteSyncADUserTask start..");
		// Saved before any change, so the finally block can put the thread's helpdesk context
		// back, even when it was null.
		Long presentHelpdesk = MDHThreadLocal.getHelpdesk();
		try{
			HashMap adconfighm = ADUtil.getInstance().getADConfigDetails();
			// The flag is compared as the exact string "true". Any other value, or a missing key,
			// skips the whole check.
			if("true".equals(adconfighm.get("SYNC_DELETED_USER")))
			{
				if(presentHelpdesk == null){
					MDHThreadLocal.loadHelpdeskDetails(MDHSettings.getInstance().getDefaultHelpdeskId());
				}
				Boolean isMDHSetup = MDHSettings.getInstance().isMDHSetup();
				DataObject dObject = ADUtil.getInstance().getADDomainDetails();
				Iterator it = dObject.getRows("DomainInfo");
				while(it.hasNext())
				{
					Row row = (Row) it.next();
					// DOMAINID is parsed through toString, so it works whatever numeric type the
					// row holds.
					Long domainId = Long.parseLong(row.get("DOMAINID").toString());
					String domainName = (String) row.get("DOMAINNAME");
					ADUtil.getInstance().checkDeletedUsersInSDUser(domainId, domainName, isMDHSetup, adconfighm);
				}
			}
		}catch(Exception e){
			logger.log(Level.INFO,"Exception occured during delete sync schedule");
			e.printStackTrace();
		}finally{
			MDHThreadLocal.loadHelpdeskDetails(presentHelpdesk);
		}
		logger.log(Level.INFO,"Delete Sync::: DeleteSyncADUserTask end..");
	}

	@Override
	public void stopTask() {
		
	}
}
