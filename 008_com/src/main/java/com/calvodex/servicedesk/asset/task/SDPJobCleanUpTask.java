/*
 * Closes out agent scans whose audit token matches IN_PROGRESS and started longer ago than the
 * SCAN_TIMEOUT setting. It runs under the thread-local helpdesk, or the default one when none is
 * set, and restores the original value at the end. For each stale token, it fails every linked job
 * that has a DC job id and a non-final status. When the workstation is reachable, it also records
 * a failed device and an audit before completing the job. It then marks the token COMPLETED
 * regardless of how its jobs ended.
 */
package com.calvodex.servicedesk.asset.task;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.ServiceDeskException;
import com.adventnet.servicedesk.asset.discovery.DiscoveryObject;
import com.adventnet.servicedesk.asset.discovery.NodeDiscovery;
import com.adventnet.servicedesk.asset.util.AssetUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;
import com.adventnet.taskengine.TaskExecutionException;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.calvodex.servicedesk.asset.util.SDPJobManager;

import java.sql.Timestamp;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

public class SDPJobCleanUpTask implements Task {

	private Logger logger = Logger.getLogger(SDPJobCleanUpTask.class.getName());

	public void executeTask(TaskContext tc) throws TaskExecutionException {
		logger.log(Level.INFO, "#############SDP Job clean up Task has been started #############");
		// Remembered so the finally block can put it back, even when it is null.
		Long currHelpdeskId = MDHThreadLocal.getHelpdesk();
		try{
			if(currHelpdeskId == null){
				MDHThreadLocal.setHelpdeskId(MDHSettings.getInstance().getDefaultHelpdeskId());
			}
			// SCAN_TIMEOUT is used as minutes; a non-numeric value throws here and the task ends
			// in the catch block without touching any token.
			Long timeoutValue = Long.parseLong(GlobalConfigUtil.getInstance().getGlobalConfigValue("SCAN_TIMEOUT",
					"DESKTOPCENTRAL"));
			SelectQuery selQuery = new SelectQueryImpl(Table.getTable("AuditTokens"));
			selQuery.addSelectColumn(Column.getColumn("AuditTokens", "TOKENID"));
			selQuery.addSelectColumn(Column.getColumn("AuditTokens", "SCANSTARTTIME"));
			selQuery.addSelectColumn(Column.getColumn("AuditTokens", "AUDITTOKEN"));
			Criteria c = new Criteria(Column.getColumn("AuditTokens", "DISCOVERY_STATUS"), "IN_PROGRESS",0);
			selQuery.setCriteria(c);

			DataObject tokenDO = DataAccessUtil.getInstance().get(selQuery);
			if (tokenDO.containsTable("AuditTokens")) {
				Iterator<Row> auditIter = tokenDO.getRows("AuditTokens");
				while (auditIter.hasNext()) {
					Row currRow = auditIter.next();
					Timestamp scanTime = (Timestamp) currRow.get("SCANSTARTTIME");
					// Example: SCAN_TIMEOUT 30 gives 30 × 60 × 1000 = 1,800,000 ms, so a token
					// started 31 minutes ago is processed and one started 29 minutes ago is
					// skipped.
					if (scanTime.before(new Timestamp(System.currentTimeMillis() - timeoutValue*60*1000))) {
						Long tokenId = (Long) currRow.get("TOKENID");
						String auditToken = (String) currRow.get("AUDITTOKEN");
						SelectQuery selJobQuery = new SelectQueryImpl(Table.getTable("SDPJobsInfo"));
						selJobQuery.addSelectColumn(Column.getColumn("SDPJobsInfo", "SDPJOBID"));
						selJobQuery.addSelectColumn(Column.getColumn("SDPJobsInfo", "DCJOBID"));
						selJobQuery.addSelectColumn(Column.getColumn("SDPJobsInfo", "STATUSID"));
						selJobQuery.addSelectColumn(Column.getColumn("SDPJobsInfo", "RESOURCENAME"));
						selJobQuery.addSelectColumn(Column.getColumn("SDPJobsInfo", "RESOURCEID"));
						Criteria c1 = new Criteria(Column.getColumn("SDPJobsInfo", "AUDITTOKENID"), tokenId,0);
						selJobQuery.setCriteria(c1);
						
						DataObject jobDO = DataAccessUtil.getInstance().get(selJobQuery);

						if (jobDO.containsTable("SDPJobsInfo")) {
							Iterator<Row> jobIter = jobDO.getRows("SDPJobsInfo");
							while (jobIter.hasNext()) {
								Row jobRow = jobIter.next();
								// Jobs without a DC job id are skipped, since completeJob is
								// called with that id.
								if(jobRow.get("DCJOBID") != null){
									Long sdpJobId = (Long)jobRow.get("SDPJOBID");
									Long statusId = (Long)jobRow.get("STATUSID");
									String wsName = (String)jobRow.get("RESOURCENAME");
									Long deviceId = (Long)jobRow.get("RESOURCEID");
									Long dcJobId = (Long)jobRow.get("DCJOBID");
									// Jobs already in a final state are left as they are.
									if(!SDPJobManager.isJobStateFinal(statusId)){
										SDPJobManager jobManager = new SDPJobManager();
										logger.log(Level.INFO, "DC Job Found not completed over timeout ::::: tokenid --> "+tokenId+", sdpjobid --> "+sdpJobId);
									// Name and device id are each filled from the other when
									// missing, both through AssetUtil.
									if(wsName == null){
										wsName = AssetUtil.getInstance().getAssetName(deviceId);
									}
									if(deviceId == null){
										deviceId = AssetUtil.getInstance().getDeviceIdForScan(wsName);
									}
									logger.log(Level.INFO, "wsName : "+wsName);
									logger.log(Level.INFO, "deviceId : "+deviceId);
									// The exception is built to carry the ER_AGENT_TIMEOUT error
									// code into the failed-device record and the audit message.
									ServiceDeskException sde = new ServiceDeskException("Time out while getting data from DC");
									sde.setErrorCode(ServiceDeskUtil.getInstance().getAdventNetErrorCode("ER_AGENT_TIMEOUT"));
									DiscoveryObject disObj = new DiscoveryObject(deviceId,wsName);
									// Only reachable workstations get a failure record, audit and
									// job completion; unreachable ones are just logged, though
									// their token is still marked COMPLETED below.
									if(disObj.isReachable()){
										// The numeric code is turned back into its error string,
										// which then yields both the SDP error code and the
										// message for the audit.
										String errorString = ServiceDeskUtil.getInstance().getAdventNetErrorString(new Integer(sde.getErrorCode()));
										Integer sdpErrorCode = ServiceDeskUtil.getInstance().getAdventNetErrorCode(errorString);
										String errorMsg = ServiceDeskUtil.getInstance().getAdventNetErrorMsg(errorString);
										// The device id returned here replaces the one resolved
										// above and is the one audited.
										deviceId = NodeDiscovery.getInstance().addUpdateFailedDevices(disObj, null, null, null,
												sde);

										DataObject auditDO = AssetUtil.getInstance().addAudit(deviceId, "FAILED", errorMsg, auditToken,
												sdpErrorCode.intValue(), NodeDiscovery.getDiscoveryTypeConstant("DC Agent"), null);
										// The audit id is copied onto the discovery object only
										// when an AuditHistory row came back, so completeJob
										// receives it.
										if (auditDO != null && auditDO.containsTable("AuditHistory")) {
											Long auditId = (Long) auditDO.getFirstValue("AuditHistory", "AUDITID");
											disObj.setAuditId(auditId);
										}
										jobManager.completeJob(null, dcJobId, "FAILED", null, wsName, disObj.getAuditId());
									}else{
										logger.log(Level.INFO, "Workstation Not reachable "+wsName);
									}
									}
								}

							}
							
						}
						// Runs for every stale token, whether or not it had jobs or any job was
						// failed, moving it out of IN_PROGRESS.
						Criteria c2 = new Criteria(Column.getColumn("AuditTokens", "TOKENID"), tokenId, 0);
						UpdateQuery upQuery = new UpdateQueryImpl("AuditTokens");
						upQuery.setUpdateColumn("DISCOVERY_STATUS", "COMPLETED");
						upQuery.setCriteria(c2);
						DataAccessUtil.getInstance().update(upQuery);
					}

				}
			}

		} catch (Exception e) {
			// Errors are logged and not rethrown; tokens updated before the failure keep their
			// COMPLETED status because each update is a separate call.
			logger.log(Level.INFO, "Error occurred in SDP Job clean up task");
			e.printStackTrace();
		}finally{
			// Restores the helpdesk id captured at entry, including null, so the default set above
			// does not stay on the thread.
			MDHThreadLocal.setHelpdeskId(currHelpdeskId);
		}
	}

	public void stopTask() throws TaskExecutionException {
	}

}
