/*
 * Scheduled task that runs software compliance calculation for every IT portal, gated on shared
 * ComplianceCalculationUtil state. A run needs one of three things: scheduled calculation enabled,
 * modified software waiting, or a reschedule configured. It also needs a non-remote server, the
 * Assets module enabled, and no scheduled calculation already running. While an asset scan is
 * listed, a system log entry is written instead, unless the sdp.calculate.compliance property is
 * "true". Otherwise each portal's context is loaded into the thread, calculated, and then removed.
 */
package com.adventnet.servicedesk.software.task;

import com.adventnet.servicedesk.asset.util.AssetUtil;
import com.adventnet.servicedesk.common.util.CommonAssetUtil;
import com.adventnet.servicedesk.software.util.ComplianceCalculationUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;

import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class SWComplianceSchedule implements Task{
	
	Logger logger = Logger.getLogger(SWComplianceSchedule.class.getName());
	
	public SWComplianceSchedule(){}
	
	@Override
	public void executeTask(TaskContext taskContext) {
		logger.log(Level.INFO, "Executing SWComplianceSchedule in Thread : {0}", Thread.currentThread().getName());
		try {

				logger.log(Level.INFO, "IS SCHEDULE COMPLIANCE IS ALREADY RUNNING : {0}",
						ComplianceCalculationUtil.getInstance().isScheduleComplianceRunning());
                // The third alternative applies only when the first is false, so the first group
                // passes when calculation is enabled, modified software exists, or a reschedule is
                // configured. For example, enabled false, an empty list and reschedule true still
                // passes.
                if (((ComplianceCalculationUtil.getInstance().isScheduleComplianceCalculationEnabled()) || (!ComplianceCalculationUtil.getInstance().getModifiedSoftwareList().isEmpty()) || ((!ComplianceCalculationUtil.getInstance().isScheduleComplianceCalculationEnabled()) && (ComplianceCalculationUtil.getInstance().isComplianceRescheduleConfigured())))
                        && !AssetUtil.isRemote && ServiceDeskUtil.getInstance().isModuleEnabled("Assets") && !ComplianceCalculationUtil.getInstance().isScheduleComplianceRunning()) {
                    logger.log(Level.INFO, "======================================================================");
                    logger.log(Level.INFO, "Software Compliance Calculation Started");
                    // Setting the system property sdp.calculate.compliance to "true" makes the
                    // calculation run even while scans are listed.
                    if ((!CommonAssetUtil.getInstance().getRunningScanDetails().isEmpty())  && !"true".equals(System.getProperty("sdp.calculate.compliance"))){
                        ServiceDeskUtil.getInstance().populateSystemLog("Software", "Compliance Calculation",
                                "Unable to start schedule software compliance, CAUSE : Asset Scan is in progress " + CommonAssetUtil.getInstance().getRunningScanDetails(), "",
                                2, 4);
                    } else {
                        Map helpdeskDetails = MDHSettings.getInstance().getITPortals();
                        for (Object key : helpdeskDetails.keySet()) {
							// A failure in one portal is logged, and the loop goes on. The finally
							// block removes the thread's portal context either way.
							try {
								MDHThreadLocal.loadHelpdeskDetails((Long) key);
								ComplianceCalculationUtil.getInstance().calculate();
							} catch (Exception ex) {
								ex.printStackTrace();
								logger.log(Level.INFO, "Error in SWCompliance calculation ", ex.getMessage());
							} finally {
								MDHThreadLocal.remove();
							}
						}
					}
					// This line is also reached on the scan-blocked path, so "Completed" is logged
					// even when nothing was calculated.
					logger.log(Level.INFO, "Software Compliance Calculation Completed");
					logger.log(Level.INFO, "======================================================================");
				}
      } catch (Exception ex) {
         ex.printStackTrace();
         logger.log(Level.INFO, "Error when executing SWComplianceSchedule ", ex.getMessage());
      }
	}

	@Override
	public void stopTask() {}
	
}
