/*
 * Runs as a scheduled task that, unless a scheduled compliance calculation is running, walks every
 * IT portal, selects its scannable resources and queues a separate ScanWorkstation task for each
 * one through the task engine. executeTask checks the compliance state and then calls
 * scanWorkstation, which registers a running "ScheduleScan" detail; executeTask's finally block
 * removes that detail after waiting for child ScanWorkstation threads. For each portal, the
 * helpdesk context is loaded into MDHThreadLocal before any query and cleared afterwards. When DC
 * is configured, a DC-wide scan is requested and DC assets are skipped; excluded hosts are
 * gathered into one log row, and queuing pauses after each batch of 20.
 */
package com.adventnet.servicedesk.asset.task;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.asset.util.AssetNotificationUtil;
import com.adventnet.servicedesk.asset.util.AssetUtil;
import com.adventnet.servicedesk.asset.util.DiscoveryUtil;
import com.adventnet.servicedesk.common.util.CommonAssetUtil;
import com.adventnet.servicedesk.setup.util.ResourceStateInfoUtil;
import com.adventnet.servicedesk.software.util.ComplianceCalculationUtil;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.taskengine.Scheduler;
import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.servicedesk.asset.dc.DCAPIChannel;
import com.calvodex.servicedesk.asset.util.DCBundlingUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class ScheduleWorkstation implements Task {

	private Logger logger=Logger.getLogger(ScheduleWorkstation.class.getName());

    public void executeTask(TaskContext taskcontext) {
        logger.log(Level.INFO, "Schedule workstation task called. Going to scan workstations.");
        try {
        	
        	// When a scheduled compliance calculation is running the scan is skipped with a system
        	// log entry, but the finally block below still runs and removes the ScheduleScan
        	// detail.
        	if(ComplianceCalculationUtil.getInstance().isScheduleComplianceRunning())
			  {
        		ServiceDeskUtil.getInstance().populateSystemLog("Scan", "Schedule scan", "Unable to scan, CAUSE : Schedule compliance is running", "", 2,4);
        		logger.log(Level.INFO,"schedule compliance is running when ScheduleWorkstation ---> execute.");
        		return;
			  }else {
                    logger.log(Level.INFO, "Executing Schedule Scan workstation in thread : {0}", Thread.currentThread().getName());
            		scanWorkstation();
				}
        } catch (Exception e) {
            logger.log(Level.INFO, "Exception while scanning workstations." ,e);
        }
        finally{
        	try{
        		// Wait (at most 200 tries) for the child scan threads before clearing the running scan detail
        		int retryCount = 0;
				// Polls every 3 seconds, so the wait is bounded at about 600 seconds (200 × 3000
				// ms); the scan detail is removed whether or not the children finished.
				while(CommonAssetUtil.getInstance().isOtherChildThreadRunning("ScanWorkstation"))
	    		{
	    			Thread.sleep(3000); 
	            	logger.log(Level.INFO, "In ScanWorkstation Waiting for the Child thread to complete");
	            	retryCount++;    
	            	if(retryCount==200)
	            		break;
	    		}
	    		logger.log(Level.INFO, "In ScanWorkstation Child Thread Completed");
				try{
					CommonAssetUtil.getInstance().removeRunningScanDetail("ScheduleScan");
				}
				catch(Exception ex){
					logger.log(Level.INFO, "Exception during removeScanDetail In ScheduleScan",ex);
				}         	
        	}catch(Exception e){
        		logger.log(Level.INFO, "Exception during removeScanDetail In ScheduleScan",e);
        	}
        }
        logger.log(Level.INFO, "Schedule workstation completed.");
    }

    /**
     * Triggers a scan of the scannable workstations of every portal.
     * @throws java.lang.Exception
     */
    private void scanWorkstation() throws Exception {
		try{
		   // Registers this run as "ScheduleScan"; a failure here is only logged, so the scan
		   // still proceeds.
		   CommonAssetUtil.getInstance().addRunningScanDetail("ScheduleScan", new Date().toLocaleString());
		}
		catch(Exception ex){
		   logger.log(Level.INFO, "Exception during AddingScanDetail In ScheduleScan",ex);
		}
        logger.log(Level.INFO, "Schedule scan starts. [STARTED ON] : " + new Date());
        Map helpdeskDetails = MDHSettings.getInstance().getITPortals();
        for (Object keyObj : helpdeskDetails.keySet()) {
        	try {
				// Loads the portal's helpdesk context into the thread local so the queries and
				// utilities below act on that portal; the finally block clears it before the next
				// key is handled.
				MDHThreadLocal.loadHelpdeskDetails((Long) keyObj);
				DataObject dObject = getAssetsToScan();
				Iterator iterator = dObject.getRows("Resources");
				
				// Completion is tracked only when at least one of these three asset notifications
				// is on; isNotify drives both the LAST_WS_TO_SCAN flag and the wait at the end.
				boolean isSwComplianceNotify = ServiceDeskUtil.getInstance().getAssetNotification("Notify_SW_Under_Compliance");
				boolean isAuditChangesNotify = ServiceDeskUtil.getInstance().getAssetNotification("Notify_Audit_Changes");
				boolean isProhibitedSwNotify = ServiceDeskUtil.getInstance().getAssetNotification("Notify_Prohibited_Software");
				boolean isNotify = (isSwComplianceNotify || isAuditChangesNotify || isProhibitedSwNotify);
				
				AssetNotificationUtil anuObj = AssetNotificationUtil.getInstance();
				Long curTime = new Long(System.currentTimeMillis());
				String timeStamp = curTime +"";
				// One token is shared by every workstation queued for this portal in this run,
				// e.g. a time of 12345 ms gives "SCHEDULE_SCAN_12345".
				String auditToken = "SCHEDULE_SCAN" + "_" + timeStamp.trim();
				
				// The pause between batches defaults to 3000 ms and is replaced by the
				// SCAN_SLEEP_TIME global config value; a non-numeric value throws, and the
				// portal-level catch logs it and skips this portal.
				long timeToSleep = 3000L;
				DataObject globalConfig = ServiceDeskUtil.getInstance().getGlobalConfigCache();
				Criteria crit = new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), "SCAN_SLEEP_TIME", 0);
				Row sleepRow = globalConfig.getRow("Globalconfig",crit);
	        	if(sleepRow != null){
	        		timeToSleep = new Long((String) sleepRow.get("PARAMVALUE"));
	        	}				
				
				int i = 0;
				int tempCount = 0;
				String deviceList = null;
				
				// When DC is configured, one request asks it to scan all its computers; an
				// errorMsg in the response is written as an Inventory error row, and a failure
				// writing that row is only logged.
				if(DCBundlingUtil.getInstance().isDCConfigured()){
					DCAPIChannel apiChannel = new DCAPIChannel();
					JSONObject response = apiChannel.initiateScanForAllDCComputers();
					logger.log(Level.INFO, "DC response :: "+response);
					if(response!=null&&response.has("errorMsg")){
						String errorMsg = response.optString("errorMsg");
						logger.log(Level.INFO, "Error message for DC asset schedule scan :: "+errorMsg);
						try{
						Row errorLogRow = ServiceDeskUtil.getInstance().getErrorRow("Error occurred while scheduling scan for all Desktop Central assets. Error Message :" +errorMsg,"Inventory", "");
						DataObject errorDOB = ResourcesUtil.getInstance().constructDataObject();
						errorDOB.addRow(errorLogRow);
						ResourcesUtil.getInstance().add(errorDOB);
						}
						catch(Exception ee){
							logger.log(Level.SEVERE, "Exception while adding system log for schedules scan for DC Assets :: " + ee.getMessage());
						}
					}
				}
				
				while(iterator.hasNext()){
					// Pause after every 20 workstations
					if((i == 20) || ((i-tempCount) == 20)){
						try{
							Thread.sleep(timeToSleep);
						}
						catch(Exception e){
							e.printStackTrace();
							logger.log(Level.INFO, "Putting the scan to sleep in Schedule Scan");
						}
						tempCount = i;
					}
					Row row = (Row) iterator.next();
		            Long wsId = (Long) row.get("RESOURCEID");
		            // Assets from DC are left to the DC-wide scan requested above and are not
		            // counted in i.
		            if(AssetUtil.getInstance().isAssetFromDC(wsId)){
		            	continue;
		            }
		            String wsName = (String) DBUtilities.getInstance().getResultObject("Resources",new Criteria(Column.getColumn("Resources", "RESOURCEID"), wsId, 0,false),"RESOURCENAME");
		            logger.log(Level.INFO, "Going to schedule scan for workstation {0}.", row);
		            logger.log(Level.INFO, "Going to schedule scan for workstation {0}.", wsName);
		            // Excluded hosts are not queued; their names are joined into deviceList, e.g.
		            // hosts a and b give "Device excluded during schedule scan: a,b", which
		            // becomes one error row after the loop.
		            Boolean isExcludeFromScan = DiscoveryUtil.getInstance().isExcludeFromScan(wsName);
		            if(isExcludeFromScan){
		            	logger.log(Level.INFO, "schedule scan for  excluded host: {0}", wsName);
		            	if(deviceList == null){
		            		deviceList = "Device excluded during schedule scan: " + wsName;
		            	}
		            	else{
		            		deviceList = deviceList + "," + wsName;
		            	}
		            	i++;
		            	continue;
		            }
		            else{
						try {
							HashMap os = new HashMap();
							os.put("HELPDESKID", (Long) keyObj);
							os.put("WORKSTATIONID", wsId);
							os.put("AUDIT_TOKEN", auditToken);
							// Marks the final row of the result so the queued scan carries the
							// last-workstation flag; it is set only when notifications are on.
							if((!iterator.hasNext()) && (isNotify)){
								os.put("LAST_WS_TO_SCAN", "true");
							}
							ResourcesUtil rUtil = ResourcesUtil.getInstance();
							Scheduler sc = rUtil.getTaskEngine();
							// Queues the ScanWorkstation task with the map as its input, so
							// scanning runs outside this loop; an exception for one workstation is
							// logged and the loop moves on.
							sc.executeAsynchronously(rUtil.getTaskClassName(("ScanWorkstation")), Long.valueOf(10), null, null, -1, os, "Asset");
		                } catch (Exception e) {
		                    logger.log(Level.SEVERE, "Exception while invoking scanning workstation during scheduled scan." ,e);
		                }
		            }
		            i++;
		        }
				
				if(deviceList != null){
					DataObject errorLog = null;
					errorLog = ResourcesUtil.getInstance().constructDataObject();
					errorLog.addRow(AssetUtil.getInstance().getErrorRow(deviceList,"Inventory", "-"));
					ResourcesUtil.getInstance().add(errorLog);
				}
				
				if(isNotify){
					boolean wait = true;
					try{
						// Polls once a second until the notification util returns no audit list
						// for this run's token; apart from that, only an interrupt ends the wait.
						while(wait){
							ArrayList auditList = anuObj.getAuditList(auditToken);
							if(auditList == null){
								wait = false;
							}
							Thread.sleep(1000);
						}
					}
					catch(InterruptedException ie){
						logger.log(Level.INFO, "Exception occurred while waiting for the schedule scan to be completed. " + ie.getMessage());
					}
					
				}
				
			} catch (Exception e) {
				// An exception for one portal is logged and the loop continues with the next
				// portal.
				logger.log(Level.SEVERE, "Exception in schedule scan : " + e.getMessage());
				e.printStackTrace();
			} finally {
				MDHThreadLocal.remove();
			}
        }
        logger.log(Level.INFO, "Schedule scan ends. [COMPLETED ON] : " + new Date());
    }

    /**
     * Builds a query of resource ids joined through ComponentDefinition to InternalComponentType
     * and filtered on the scan-enabled resource states and on the component type name, which is
     * compared with null and with the Scanner, Projector, Keyboard and Software names; the SQL is
     * logged and the rows are read in the current portal's context.
     */
    private DataObject getAssetsToScan() throws Exception {

    	Long[] scanableStates = ResourceStateInfoUtil.getInstance().getScanEnabledStates();
    	SelectQueryImpl sqImpl = new SelectQueryImpl(new Table("Resources"));
    	sqImpl.addSelectColumn(new Column("Resources","RESOURCEID"));
    	Join resJoinCd= new Join("Resources","ComponentDefinition", new String[]{"COMPONENTID"},new String[]{"COMPONENTID"},1);
    	sqImpl.addJoin(resJoinCd);
    	Join cdJoinIct= new Join("ComponentDefinition", "InternalComponentType", new String[]{"COMPONENTTYPEID"},new String[]{"COMPONENTTYPEID"},1);
    	sqImpl.addJoin(cdJoinIct);
    	Criteria criteria = new Criteria(new Column("Resources","RESOURCESTATEID"),scanableStates,8);
    	criteria= criteria.and(new Criteria(new Column("InternalComponentType","COMPONENTTYPENAME"),null,1));
    	
    	criteria = criteria.and(new Criteria(new Column("InternalComponentType","COMPONENTTYPENAME"),new String[]{"Scanner","Projector","Keyboard","Software"},9));
    	sqImpl.setCriteria(criteria);
    	logger.log(Level.INFO, "select query for getting device during schedule scan :{0} ",RelationalAPI.getInstance().getSelectSQL(sqImpl));
    	return DataAccessUtil.getInstance().get(sqImpl);
    }

    /**
     * Does nothing, so a running scan is not interrupted through this call.
     */
    public void stopTask() {
    }

}
