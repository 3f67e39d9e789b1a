/*
 * Scans one scheduled workstation, taking its id, name, audit token and last-workstation flag from
 * the task's user object map. The scan runs under the helpdesk given by HELPDESKID, or under the
 * default helpdesk. Scan failures go to the inventory error log, with two service-desk error codes
 * handled by fixed messages. When the map marks the last workstation, the enabled notifications
 * are sent for the audit token and the token is then removed. The thread name and the thread-local
 * helpdesk are restored in finally.
 */
package com.adventnet.servicedesk.asset.task;

import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.ServiceDeskException;
import com.adventnet.servicedesk.asset.discovery.NodeDiscovery;
import com.adventnet.servicedesk.asset.util.AssetNotificationUtil;
import com.adventnet.servicedesk.asset.util.AssetUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;

import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * This class is the implementation of Task and is used to scan a scheduled workstation.
 *
 */
public class ScanWorkstation implements Task {
	private Logger logger = Logger.getLogger(ScanWorkstation.class.getName());

	public void executeTask(TaskContext context) {
		try {
			scanWorkstation(context);	
		} catch (Exception e) {
			logger.log(Level.SEVERE,"Exception while scanning workstation.",e);
		}

	}

	/**
	 * Exceptions from the try body, including the ServiceDeskException rethrown below, end in the
	 * outer catch, which only prints them, so they do not reach executeTask.
	 */
	private void scanWorkstation(TaskContext context) throws Exception {
		logger.log(Level.INFO, "Schedule workstation task called. Going to scan workstations.");
		String threadName = Thread.currentThread().getName();
		try {
			HashMap envObject = (HashMap) context.getUserObject();
			Long currHelpDeskId = (Long) envObject.get("HELPDESKID");
			MDHThreadLocal.loadHelpdeskDetails(currHelpDeskId);
			// If loading leaves no helpdesk bound to the thread, the default helpdesk id is set
			// instead.
			if(MDHThreadLocal.getHelpdesk() == null)
			{
				MDHThreadLocal.setHelpdeskId(MDHSettings.getInstance().getDefaultHelpdeskId());
			}
			logger.log(Level.INFO, "Executing DiscoverNode in thread : {0}",threadName);
            // The suffix is appended only once, so a name like "worker:ScanWorkstation" stays as
            // is; the original name is put back in finally.
            if (threadName.indexOf("ScanWorkstation") < 0) {
                Thread.currentThread().setName(threadName + ":ScanWorkstation");
            }
			Long wsId = (Long) (Long) envObject.get("WORKSTATIONID");
			String wsName = (String) (String) envObject.get("WORKSTATIONNAME");
			String auditToken = (String) (String) envObject.get("AUDIT_TOKEN");
			String isLastWs = (String) (String) envObject.get("LAST_WS_TO_SCAN"); 
			
			try {
				if (wsId != null) {
					logger.log(Level.INFO, "Going to invoke scan workstation for id : {0}", wsId);
					NodeDiscovery.getInstance().scanDevice(wsId, true, auditToken, null, "Schedule scan");
					logger.log(Level.INFO, "Scan for the workstation with id : {0} completed.",wsId);
				} else {
					logger.log(Level.SEVERE, "Workstation identifier is missing for scanning.");
				}
			} catch(ServiceDeskException se) {
				String errorString = ServiceDeskUtil.getInstance().getAdventNetErrorString(new Integer(se.getErrorCode()));
				// An excluded device gets its own error-log row, and because ER_WS_EXCLUDED is not
				// ER_STATE_SCAN_DISABLED it then also goes through addErrorLog and is rethrown.
				if(errorString.equals("ER_WS_EXCLUDED")){
					//Added in ErrorLog
					DataObject errorLog = null;
					errorLog = ResourcesUtil.getInstance().constructDataObject();
					errorLog.addRow(AssetUtil.getInstance().getErrorRow("Device excluded during schedule scan:"+wsName, "Inventory", "-"));
					ResourcesUtil.getInstance().add(errorLog); 
				}
				// ER_STATE_SCAN_DISABLED is the only code treated as a normal skip: it is logged
				// with a fixed message and not rethrown, so the notification step still runs.
				if(!errorString.equals("ER_STATE_SCAN_DISABLED")){
				se.printStackTrace();
				addErrorLog(se, wsId, wsName);
				// Rethrowing skips the notification step, so for a last workstation the audit
				// token is neither notified on nor removed.
				throw se;
				}else{
					//Added in ErrorLog
					DataObject errorLog = null;
					errorLog = ResourcesUtil.getInstance().constructDataObject();
					errorLog.addRow(AssetUtil.getInstance().getErrorRow("Device excluded during schedule scan as the device is in a resource state for which scan is disabled:"+wsName, "Inventory", "-"));
					ResourcesUtil.getInstance().add(errorLog);
				}
			} catch (DataAccessException dae) {
			    dae.printStackTrace();
			    addErrorLog(dae, wsId, wsName);

			} catch (Exception e) {
				e.printStackTrace();
				addErrorLog(e, wsId, wsName);
			}

			try {
				/**
				 * Sending Notification for Under compliance and Audit Changes
				 */
				if(isLastWs != null && "true".equals(isLastWs)){
					boolean isSwComplianceNotify = ServiceDeskUtil.getInstance().getAssetNotification("Notify_SW_Under_Compliance");
					boolean isAuditChangesNotify = ServiceDeskUtil.getInstance().getAssetNotification("Notify_Audit_Changes");
					boolean isProhibitedSwNotify = ServiceDeskUtil.getInstance().getAssetNotification("Notify_Prohibited_Software");
					AssetNotificationUtil anuObj = AssetNotificationUtil.getInstance();
					if (isProhibitedSwNotify) {
						anuObj.notifyProhibitedSoftware(auditToken);
					}
					if (isSwComplianceNotify) {
						anuObj.notifyUnderCompliantSoftware(auditToken);
					}
					if (isAuditChangesNotify) {
						anuObj.notifyAuditChanges(auditToken);
					}
					// Removed even when no notification is enabled, but not if a notify call
					// throws first.
					anuObj.removeAuditToken(auditToken);
				}

			} catch (Exception ne) {
				String message = "Workstations successfully scanned. But problem while sending Notifications";
				logger.log(Level.SEVERE, message, ne);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		finally
		{
			Thread.currentThread().setName(threadName);
			MDHThreadLocal.remove();
		}
	}

	/**
	 * Stores an Inventory error row built from the workstation name and id plus the message for
	 * the exception's error code. Exceptions other than DataAccessException or
	 * ServiceDeskException keep code 0.
	 */
	private void addErrorLog(Exception e, Long wsId, String wsName) throws Exception {
		int errorcode = 0;
        if (e instanceof DataAccessException) {
            DataAccessException dae = (DataAccessException) e;
            errorcode = dae.getErrorCode();
        }
        if (e instanceof ServiceDeskException) {
            ServiceDeskException se = (ServiceDeskException) e;
            errorcode = se.getErrorCode();
        }

		String exceptionStr = "Exception on scanning workstation : ";
		// For example, name PC-7 with id 42 gives "Exception on scanning workstation : PC-7
		// (workstation id : 42)". Without a name, only the id is shown.
		if(wsName != null) {
			exceptionStr += wsName + " (workstation id : " + wsId + ")";
		} else {
			exceptionStr += " workstation id : " + wsId + "";
		}
		logger.log(Level.SEVERE, exceptionStr, e);
		String errmsg = ServiceDeskUtil.getInstance().getAdventNetErrorMsg(errorcode);
        if(errmsg != null)
        exceptionStr += errmsg;
		AssetUtil.getInstance().addErrorLog(AssetUtil.getInstance().getErrorRow(exceptionStr, "Inventory", "-"));
    }

	public void stopTask() {
	}
}
