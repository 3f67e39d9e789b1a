/*
 * Times out SCCM scans that have run for more than four hours. Running scans come from SCCMUtil,
 * and each SCCMScanAudit row's STARTTIME is compared with one timestamp taken when the task
 * starts. For each stale scan, a map describing a failed, empty result, keyed by the scan's SCCM
 * id and audit token, is passed to SCCMUtil.updateSCCMScanEndAudit.
 */
package com.calvodex.servicedesk.asset.task;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;
import com.adventnet.taskengine.TaskExecutionException;
import com.calvodex.servicedesk.asset.util.SCCMUtil;

import java.sql.Timestamp;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class SCCMCleanUpTask implements Task {

	private Logger logger = Logger.getLogger(SCCMCleanUpTask.class.getName());

	public void executeTask(TaskContext tc) throws TaskExecutionException {
		logger.log(Level.INFO, "#############SCCM Clean Up Task has been started #############");

		// Captured once, so every scan is judged against the same moment and that moment also
		// becomes the recorded end time.
		Long currTime = System.currentTimeMillis();

		try {
			DataObject allRunningScans = SCCMUtil.getAllRunningScans();
			// Without an SCCMScanAudit table there is nothing running and only a log line is
			// written.
			if (allRunningScans.containsTable("SCCMScanAudit")) {
				Iterator<Row> scanRows = allRunningScans.getRows("SCCMScanAudit");
				while (scanRows.hasNext()) {
					Row scanRow = scanRows.next();
					Timestamp startStamp = (Timestamp) scanRow.get("STARTTIME");
					Long auditId = (Long) scanRow.get("AUDITID");
					Long sccmId = (Long) scanRow.get("SCCMID");
					String token = (String) scanRow.get("AUDITTOKEN");
					Long startTime = startStamp.getTime();
					Long oneHour = new Long(60 * 60 * 1000);
					// Strictly more than 4 × 3,600,000 = 14,400,000 ms: a scan started at 10:00
					// and checked at 14:00:00.001 is timed out, one checked at exactly 14:00 is
					// not.
					if (currTime - startTime > 4 * oneHour) {
						logger.log(Level.INFO, "Scan with id " + auditId
								+ " is being timed out as it is not responding. Assets from the scan might have been scanned.");
						// The end audit reports a failed scan with zero counts and empty added and
						// removed lists.
						Map<String, Object> timeoutAudit = new HashMap<String, Object>();
						timeoutAudit.put("endTime", new Timestamp(currTime));
						timeoutAudit.put("scanStatus", false);
						timeoutAudit.put("addedCount", 0);
						timeoutAudit.put("deletedCount", 0);
						timeoutAudit.put("totalScanned", 0);
						timeoutAudit.put("totalSuccess", 0);
						timeoutAudit.put("addedList", "");
						timeoutAudit.put("removedList", "");
						timeoutAudit.put("comment",
								"SCCM Scanner stopped responding and was timed out by SCCM clean up task. Please check SCCM logs.");
						timeoutAudit.put("sccmId", sccmId);
						timeoutAudit.put("auditToken", token);
						SCCMUtil.updateSCCMScanEndAudit(timeoutAudit);
						logger.log(Level.INFO, "Scan with id " + auditId + " has been timed out.");
					} else {
						logger.log(Level.INFO, "Scan with id " + auditId + " does not need timeout.");
					}
				}
			} else {
				logger.log(Level.INFO, "No running SCCM scans");
			}
			logger.log(Level.INFO, "#############SCCM Clean Up Task has ended #############");
		} catch (Exception e) {
			// One try covers the whole loop, so an exception on any scan stops the remaining scans
			// for this run.
			logger.log(Level.SEVERE, "Error occured during clean up of SCCM scans.", e);
		}
	}

	public void stopTask() throws TaskExecutionException {

	}

}
