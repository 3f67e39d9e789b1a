/*
 * Sets the DC parameter SHOW_PWD_RESET_MSG to "true" or "false", depending on whether DC still
 * uses its default credential. It runs under the default helpdesk id when the thread has none, and
 * restores the thread's previous helpdesk id afterwards.
 */
package com.calvodex.servicedesk.asset.task;

import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;
import com.adventnet.taskengine.TaskExecutionException;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.servicedesk.asset.util.DCBundlingUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

public class SynchDCConfigurationTask implements Task {
	private Logger					logger		= Logger.getLogger(SynchDCConfigurationTask.class.getName());

	public void executeTask(TaskContext context) throws TaskExecutionException {
		logger.log(Level.INFO,"SynchDCConfigurationTask Task Started");
		// Saved so the finally block can restore it. If it was null, null is put back after the
		// default was used.
		Long currHelpdeskId = MDHThreadLocal.getHelpdesk();
		try {
			if(currHelpdeskId == null){
				MDHThreadLocal.setHelpdeskId(MDHSettings.getInstance().getDefaultHelpdeskId());
			}
			if(DCBundlingUtil.getInstance().isDCDefaultCredential()){
				DCBundlingUtil.getInstance().setDCParameter("SHOW_PWD_RESET_MSG", "true");
			}else{
				DCBundlingUtil.getInstance().setDCParameter("SHOW_PWD_RESET_MSG", "false");
			}
		} catch (Exception e) {
			// Errors are only printed, so the task never reports a failure to the engine.
			e.printStackTrace();
		} finally{
			MDHThreadLocal.setHelpdeskId(currHelpdeskId);
		}

	}

	public void stopTask() throws TaskExecutionException {
	}

}
