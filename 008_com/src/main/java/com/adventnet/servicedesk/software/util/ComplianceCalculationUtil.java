/*
 * Tracks which software needs its license compliance recalculated and which computers are disposed
 * or expired, for the compliance calculation to use. Software IDs are held in an in-memory map
 * and, when newly added, also written to the CompliancePendingList table, which
 * getCompliancePendingList reads back with software names. calculate picks a run mode from the
 * global config, runs CalculateCompliance, then deletes the reschedule entry. The in-process and
 * schedule-running flags are shared state set by callers. The disposed and expired computer IDs
 * are loaded once, when the instance is built, and then edited in memory.
 */
package com.adventnet.servicedesk.software.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.common.util.CommonAssetUtil;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ComplianceCalculationUtil {
	
	/**
	 * Created on the first getInstance call and returned on every later call.
	 */
	private static ComplianceCalculationUtil complianceCalculationUtil = null;
	
	private static Logger logger = Logger.getLogger(ComplianceCalculationUtil.class.getName());
	
	/**
	 * Maps software ID to whatever discover details the caller passes. ConcurrentHashMap rejects
	 * null keys and values, so a null ID or null details throws NullPointerException.
	 */
	private Map<Long, Object> modifiedSoftwareList = new ConcurrentHashMap<Long, Object>();
	/**
	 * Assigned a new list before the query runs, so after construction it is empty rather than
	 * null if the query fails.
	 */
	private List<Long> expiredComputers = null;
	
	/**
	 * Written through setDeleteProcessed and polled by addSoftwareToModifiedList before it inserts
	 * a pending row.
	 */
	private boolean isSoftwareComplianceInProcess = false;
	
	private boolean isScheduleComplianceRunning = false;
	
   	/**
   	 * Building an instance runs the disposed/expired computer query, so that list reflects the
   	 * database at construction time only.
   	 */
   	public ComplianceCalculationUtil() {
   		loadDisposedExpiredComputers();
	}

	public static ComplianceCalculationUtil getInstance() throws Exception {
		if (complianceCalculationUtil == null) {
			complianceCalculationUtil = new ComplianceCalculationUtil();
		}
		return complianceCalculationUtil;
	}
	
	/**
	 * A reschedule entry in the global config selects the no-argument run. Otherwise the argument
	 * is true only when no scans are running. The reschedule entry is removed only if the
	 * calculation returns normally; an exception skips the removal and is printed.
	 */
	public void calculate() {
		try {
			if (isComplianceRescheduleConfigured()) {
				CalculateCompliance calculateCompliance = new CalculateCompliance();
				calculateCompliance.calculate();
			} else {
				new CalculateCompliance().calculate(CommonAssetUtil.getInstance().getRunningScanDetails().isEmpty());
			}
			removeComplianceRescheduleConfiguration();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Adds software to the modified software list, and also stores the software in DB in CompliancePendingList table.
	 * 
	 * To add to DB, it is a pre-requisite that isNewlyAdded parameter passed should be true.
	 * If it is set to false, it will not store in the DB table.
	 * While a compliance calculation is in process, waits up to ten seconds before storing.
	 */
	public void addSoftwareToModifiedList(Long softwareId, Object discoverDetails, boolean isNewlyAdded) throws Exception {
		// The in-memory put happens whatever isNewlyAdded is and before any waiting. Because it
		// sits outside the try, a NullPointerException from it reaches the caller.
		modifiedSoftwareList.put(softwareId, discoverDetails);
		try {
			if (isNewlyAdded) {
				// The flag is checked about once per second, with at most ten sleeps. If it clears
				// after 3.5 seconds, the check made after the fourth sleep exits the loop. If it
				// never clears, the row is inserted anyway after about ten seconds.
				if (isSoftwareComplianceInProcess) {
					int count = 0;
					while(true) {
						if (!isSoftwareComplianceInProcess) {
							break;
						}
						count++;
						Thread.sleep(1000);
						if (count >= 10) {
							break;
						}
					}
				}
	        	// Each call adds one CompliancePendingList row holding only the software ID.
	        	DataObject dObj = DataAccessUtil.getInstance().constructDataObject();
				Row rowObj = new Row("CompliancePendingList");
				rowObj.set("SOFTWAREID", softwareId);
				dObj.addRow(rowObj);
				DataAccessUtil.getInstance().add(dObj);
			}
		} catch (Exception e) {
			e.printStackTrace();
			logger.log(Level.INFO, "Error when adding software id to compliance calculation pending list : ", e.getMessage());
		}
		logger.log(Level.INFO, "MODIFIED SOFTWARE LIST", modifiedSoftwareList);
	}
	
	public Map getModifiedSoftwareList() {
		return modifiedSoftwareList;
	}
	
	/**
	 * Checks if compliance schedule enabled.
	 * Returns true unless SCHEDULE_COMPLIANCE_CALCULATION is set to false in the global config.
	 */
	public boolean isScheduleComplianceCalculationEnabled() throws Exception {
		// Returns true when the table or the row is absent. Boolean.parseBoolean turns any value
		// other than a case-insensitive "true" into false.
		DataObject dObj = ServiceDeskUtil.getInstance().getGlobalConfigCache();
		if (dObj.containsTable("GlobalConfig")) {
			Row rowObj = dObj.getRow("GlobalConfig", new Criteria(Column.getColumn("GlobalConfig","PARAMETER"),"SCHEDULE_COMPLIANCE_CALCULATION",QueryConstants.EQUAL));
			if (rowObj != null) {
				return Boolean.parseBoolean(rowObj.get("PARAMVALUE").toString());
			}
		}
		return true;
	}
	
	/**
	 * Checks if compliance calculation is turned on.
	 * Returns true unless COMPLIANCE_CALCULATION is set to false in the global config.
	 */
	public boolean getComplianceCalculationStatus() throws Exception {
		// Same lookup rules as the schedule check: a missing row means enabled, and only "true" in
		// any case keeps it on.
		DataObject dObj = ServiceDeskUtil.getInstance().getGlobalConfigCache();
		if (dObj.containsTable("GlobalConfig")) {
			Row rowObj = dObj.getRow("GlobalConfig", new Criteria(Column.getColumn("GlobalConfig","PARAMETER"),"COMPLIANCE_CALCULATION",QueryConstants.EQUAL));
			if (rowObj != null) {
				return Boolean.parseBoolean(rowObj.get("PARAMVALUE").toString());
			}
		}
		return true;
	}
	
	/**
	 * Returns true if a RESCHEDULE_COMPLIANCE_CALCULATION entry exists in the global config.
	 */
	public boolean isComplianceRescheduleConfigured() throws Exception {
		// Only whether the row exists matters; its value is ignored. A null config cache gives
		// false.
		boolean reschedule = false;
		DataObject globalConfigDO = ServiceDeskUtil.getInstance().getGlobalConfigCache();
		if (globalConfigDO != null) {
			Row rowObj = globalConfigDO.getRow("GlobalConfig", new Criteria(Column.getColumn("GlobalConfig","PARAMETER"),"RESCHEDULE_COMPLIANCE_CALCULATION",QueryConstants.EQUAL));
			if (rowObj != null) {
				reschedule = true;
			}
		}
		return reschedule;
	}
	
	/**
	 * Deletes the RESCHEDULE_COMPLIANCE_CALCULATION parameter row so the next calculate call takes
	 * the scan-dependent path.
	 */
	private void removeComplianceRescheduleConfiguration() throws Exception {
		ResourcesUtil.getInstance().delete(new Criteria(new Column("GlobalConfig", "PARAMETER"),"RESCHEDULE_COMPLIANCE_CALCULATION", QueryConstants.EQUAL));
	}
	
	/**
	 * Despite its name, this sets the in-process flag that addSoftwareToModifiedList waits on.
	 */
	public void setDeleteProcessed(boolean process) {
	   	isSoftwareComplianceInProcess = process;
	}
	
	/**
	 * Joins Schedule to Periodic to Task_Input for the named schedule with ADMIN_STATUS 3. It
	 * returns that schedule's time, formatted for the current user. It returns "N/A" when no row
	 * matches, when the time is null or when any exception occurs.
	 */
	public String getNextScheduleTime(String scheduleName) {
		try{
			SelectQuery query =  new SelectQueryImpl(Table.getTable("Schedule"));
			query.addSelectColumn(Column.getColumn("Schedule", "SCHEDULE_ID"));
			query.addSelectColumn(Column.getColumn("Schedule", "SCHEDULE_NAME"));
			query.addSelectColumn(Column.getColumn("Periodic", "SCHEDULE_ID"));
			query.addSelectColumn(Column.getColumn("Periodic", "TIME_PERIOD"));
			query.addSelectColumn(Column.getColumn("Periodic", "UNIT_OF_TIME"));
			query.addSelectColumn(Column.getColumn("Task_Input", "INSTANCE_ID"));
			query.addSelectColumn(Column.getColumn("Task_Input", "SCHEDULE_ID"));
			query.addSelectColumn(Column.getColumn("Task_Input", "SCHEDULE_TIME"));
			query.addSelectColumn(Column.getColumn("Task_Input", "EXECUTION_START_TIME"));
			query.addSelectColumn(Column.getColumn("Task_Input", "EXECUTION_FINISH_TIME"));
			query.addSelectColumn(Column.getColumn("Task_Input", "ADMIN_STATUS"));
			query.addJoin(new Join("Schedule", "Periodic", new String[]{"SCHEDULE_ID"}, new String[]{"SCHEDULE_ID"}, 1));
			query.addJoin(new Join("Periodic", "Task_Input", new String[]{"SCHEDULE_ID"}, new String[]{"SCHEDULE_ID"}, 1));
			Criteria cri = new Criteria(Column.getColumn("Schedule", "SCHEDULE_NAME"),scheduleName,QueryConstants.EQUAL);
			cri = cri.and(Column.getColumn("Task_Input", "ADMIN_STATUS"), new Integer(3), QueryConstants.EQUAL);
			query.setCriteria(cri);
			DataObject dObj = DataAccessUtil.getInstance().get(query);
			if(dObj.containsTable("Periodic")){
				// Without a criteria this takes the first Periodic row, so if several schedules
				// share the name only one is used.
				Row rowObj = dObj.getRow("Periodic");
				Long scheduleId = (Long) rowObj.get("SCHEDULE_ID");
				Long timePeriod = (Long)rowObj.get("TIME_PERIOD");
				String unitOfTime = (String)rowObj.get("UNIT_OF_TIME");
				// Finds the Task_Input row for the same schedule ID; the schedule time comes from
				// that row.
				rowObj = dObj.getRow("Task_Input", new Criteria(Column.getColumn("Task_Input", "SCHEDULE_ID"),scheduleId,QueryConstants.EQUAL));
				Date scheduleTime = (Date)rowObj.get("SCHEDULE_TIME");
				if(scheduleTime == null){
					return "N/A";
				}
				SimpleDateFormat sdf = new SimpleDateFormat("EEE, MMM d, yyyy 'at' hh:mm:ss aaa",Locale.US);
				// The conversion uses ServiceDeskUtil's user-specific formatting with "N/A" as its
				// fallback.
				return ServiceDeskUtil.getInstance().getTimeAsString(ServiceDeskUtil.getInstance().getUserId(), new Long(scheduleTime.getTime()), "N/A");
			}else{
				return "N/A";
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		return "N/A";
	}
	
	 /**
     * This method will set whether schedule compliance is running or not.
     * If running, this will be true, if not, this will be false.
     */
    public void setScheduleComplianceStatus(boolean isRunning) {
    	// This class only stores the flag and exposes it through isScheduleComplianceRunning.
    	isScheduleComplianceRunning = isRunning;
    }
    
    public boolean isScheduleComplianceRunning() {
    	return isScheduleComplianceRunning;
    }
    
    
	/**
	 * Builds a map from software ID to name, in the order the pending rows are iterated; a
	 * software ID repeated in the table keeps one entry.
	 */
	public Map getCompliancePendingList() throws Exception {
		SelectQuery query = new SelectQueryImpl(Table.getTable("CompliancePendingList"));
		query.addSelectColumn(Column.getColumn("CompliancePendingList", "SOFTWAREID"));
		query.addSelectColumn(Column.getColumn("SoftwareList", "SOFTWAREID"));
		query.addSelectColumn(Column.getColumn("SoftwareList", "SOFTWARENAME"));
		query.addJoin(new Join("CompliancePendingList", "SoftwareList", new String[] { "SOFTWAREID" }, new String[] { "SOFTWAREID" }, 1));
		DataObject dObj = DataAccessUtil.getInstance().get(query);
		Map pendingSWList = new LinkedHashMap();
		
		if (dObj.containsTable("CompliancePendingList")) {
			Row rowObj = null;
			Long softwareId = null;
			String softwareName = null;
			Iterator it = dObj.getRows("CompliancePendingList");
			while (it.hasNext()) {
				rowObj = (Row)it.next();
				softwareId = (Long)rowObj.get("SOFTWAREID");
				// rowObj is reused to hold the matching SoftwareList row for this pending ID.
				rowObj = dObj.getRow("SoftwareList", new Criteria(Column.getColumn("SoftwareList", "SOFTWAREID"), softwareId, QueryConstants.EQUAL));
				softwareName = (String) rowObj.get("SOFTWARENAME");
				pendingSWList.put(softwareId, softwareName);
			}
		}
		return pendingSWList;
	}
	
	/**
	 * Loads the Disposed and Expired Computers from DB once and keeps them in a list for further use.
	 */
	private void loadDisposedExpiredComputers() {
		expiredComputers = new ArrayList<Long>();
		try {
			SelectQuery sql = new SelectQueryImpl(Table.getTable("SystemInfo"));
			
			Join resources = new Join("SystemInfo","Resources", new String[]{"WORKSTATIONID"}, new String[]{"RESOURCEID"}, 1);
			sql.addJoin(resources);
			
			sql.addSelectColumn(Column.getColumn("Resources", "RESOURCEID"));
			
			// Matches resources whose state is either the Disposed or the Expired asset state ID.
			Criteria criteria = new Criteria(Column.getColumn("Resources", "RESOURCESTATEID"), CommonAssetUtil.getInstance().getAssetStateId("Disposed"), QueryConstants.EQUAL);
			criteria = criteria.or(Column.getColumn("Resources", "RESOURCESTATEID"), CommonAssetUtil.getInstance().getAssetStateId("Expired"), QueryConstants.EQUAL);
			
			sql.setCriteria(criteria);
			
			DataObject dObject = ResourcesUtil.getInstance().getPersistenceLite().get(sql);
			
			if(dObject.containsTable("Resources")) {
				Iterator it = dObject.getRows("Resources");
				while(it.hasNext()) {
					// Only RESOURCEID is selected, and each value is added to the cached list.
					expiredComputers.add((Long)((Row)it.next()).get("RESOURCEID"));
				}
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public List getExpiredComputersList() {
		return expiredComputers;
	}
	
	/**
	 * Appends without checking for duplicates, so the same ID can appear twice.
	 */
	public void addExpiredComputersList(Long resourceId) throws Exception {
		expiredComputers.add(resourceId);
	}
	
	/**
	 * Long is an object, so remove(Object) deletes the first equal element only.
	 */
	public void removeExpiredComputersList(Long resourceId) throws Exception {
		expiredComputers.remove(resourceId);
	}
	
}
