/*
 * Keeps a process-wide, in-memory tally of how often each named action and sub-action is performed
 * in the current month, split into technician and requester counts, and writes it to the
 * ActionsPerformed table. getInstance builds the one instance, and startup loads name-to-id maps
 * from ActionName and SubActionName, loads or zero-seeds this month's count rows, and reads the
 * StoreActionsPerformed flag from the global config cache. storeActionPerformed resolves names to
 * ids and bumps counts in the shared DataObject. storeDataInDB, also run by stopService, pushes
 * that DataObject to the database and starts a fresh zeroed set when the month name has changed.
 * All state is static, so every caller shares the same maps, counts and flag, and nothing is
 * counted or saved unless the flag was true at startup.
 */
package com.calvodex.servicedesk.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.model.table.CVTableModel;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.query.util.SelectQueryUtil;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

public class StoreActionsUtil {

	/**
	 * Maps an action name to its UID, filled from ActionName rows at startup; if two rows share a
	 * name, the later row wins.
	 */
	private static HashMap operationsMap = null;
	/**
	 * Maps a sub-action name to a two-element list: its own UID first, then its parent ACTIONID.
	 */
	private static HashMap subActionsMap = null;
	
	/**
	 * Holds the ActionsPerformed rows of the period being tallied, and is replaced after each
	 * save.
	 */
	private static DataObject currentCountDO = null;
	
	private static StoreActionsUtil storeActionsUtil = null;
	
	private static final Logger LOGGER = Logger.getLogger(StoreActionsUtil.class.getName());
	
	/**
	 * Set once in startup and read by both the counting and the saving paths.
	 */
	private static boolean actionsLoggingEnabled = false;
	
	public void setOperationsMap(HashMap hm){
		operationsMap = hm;
	}
	
	public HashMap getOperationsMap(){
		return operationsMap;
	}
	
	public void setSubActionsMap(HashMap hm){
		subActionsMap = hm;
	}
	
	public HashMap getSubActionsMap(){
		return subActionsMap;
	}
	
	public void setCurrentOperationsCount(DataObject dobj){
		currentCountDO = dobj;
	}
	
	public DataObject getCurrentOperationsCount(){
		return currentCountDO;
	}
	
	private StoreActionsUtil() throws Exception {
		
	}
	
	private static Object lock = new Object();
	
	/**
	 * The lock is taken only while no instance exists. The field is assigned only after startup
	 * returns, so if startup throws, the field stays null and the next call tries again.
	 */
	public static StoreActionsUtil getInstance() throws Exception {
		if(storeActionsUtil == null){
			synchronized(lock){
				if(storeActionsUtil == null){
					StoreActionsUtil sau = new StoreActionsUtil();
					sau.startup();
					storeActionsUtil = sau;
				}
			}
		}
		return storeActionsUtil;
	}
	
	private void startup() throws Exception {
		HashMap hm = getOperationsList();
		setOperationsMap(hm);
		
		HashMap subHm = getSubActionsList();
		setSubActionsMap(subHm);
		
		int year = getYear();
		String month = getMonth();
		DataObject dobj = loadOperationCountFromDB(year, month);
		setCurrentOperationsCount(dobj);
		
		actionsLoggingEnabled = checkActionLoggingEnabled();
		LOGGER.log(Level.INFO, "Actions logging enabled : "+actionsLoggingEnabled);
	}
	
	public int getYear(){
		GregorianCalendar calendar = new GregorianCalendar();
		int year = calendar.get(Calendar.YEAR);
		return year;
	}
	
	public String getMonth(){
		GregorianCalendar calendar = new GregorianCalendar();
		//month is 0 indexed.
		int monthInt = calendar.get(Calendar.MONTH);
		return getMonth(monthInt);
	}
	
	/**
	 * Turns a 0-based Calendar month into an English name, so 2 gives "March". Any value outside 0
	 * to 11 falls back to "January".
	 */
	public String getMonth(int monthInt){
		String month = "January";
		switch(monthInt){
			case 0:
				month = "January";
				break;
			case 1:
				month = "February";
				break;
			case 2:
				month = "March";
				break;
			case 3:
				month = "April";
				break;
			case 4:
				month = "May";
				break;
			case 5:
				month = "June";
				break;
			case 6:
				month = "July";
				break;
			case 7:
				month = "August";
				break;
			case 8:
				month = "September";
				break;
			case 9:
				month = "October";
				break;
			case 10:
				month = "November";
				break;
			case 11:
				month = "December";
				break;
		}
		return month;
	}
	
	private DataObject getOperations() throws Exception {
		String table = "ActionName";
		Criteria c = null;
		DataObject dobj = ResourcesUtil.getInstance().get(table, c);
		return dobj;
	}
	
	private HashMap loadOperations() throws Exception {
		DataObject dobj = getOperations();
		Iterator iter = dobj.getRows("ActionName");
		HashMap hm = new HashMap();
		while(iter.hasNext()){
			Row row = (Row)iter.next();
			String operationName = (String)row.get("ACTIONNAME");
			Long operationId = (Long)row.get("UID");
			hm.put(operationName, operationId);
		}
		return hm;
	}
	
	public HashMap getOperationsList() throws Exception {
		HashMap hm = loadOperations();
		return hm;
	}
	
	public HashMap getSubActionsList() throws Exception {
		HashMap hm = loadSubActions();
		return hm;
	}
	
	public HashMap loadSubActions() throws Exception {
		DataObject dobj = getSubActions();
		HashMap hm = new HashMap();
		// An empty table yields an empty map, so every later sub-action lookup misses and falls
		// back to the action name.
		if(!dobj.isEmpty()){
			Iterator iter = dobj.getRows("SubActionName");
			while(iter.hasNext()){
				Row row = (Row)iter.next();
				Long subActionId = (Long)row.get("UID");
				Long actionId = (Long)row.get("ACTIONID");
				String subActionName = (String)row.get("SUBACTIONNAME");
				ArrayList al = new ArrayList();
				al.add(subActionId);
				al.add(actionId);
				// If two rows share a sub-action name, the later row replaces the earlier one.
				hm.put(subActionName, al);
			}
		}
		return hm;
	}
	
	public DataObject getSubActions() throws Exception {
		Criteria c = null;
		DataObject dobj = DataAccessUtil.getInstance().get("SubActionName", c);
		return dobj;
	}
	
	/**
	 * Builds one zero-count ActionsPerformed row for each action and sub-action pair from joining
	 * ActionName UID to SubActionName ACTIONID, then inserts them all and returns the stored
	 * DataObject. If the model is null or empty, an empty DataObject is still passed to add.
	 */
	public DataObject addOperationsCountAsZero(int year, String month) throws Exception {
		DataObject countDO = ResourcesUtil.getInstance().constructDataObject();
		String tableName1 = "ActionName";
		String tableName2 = "SubActionName";
		SelectQuery sq = new SelectQueryImpl(new Table(tableName1));
		sq.addSelectColumn(Column.getColumn("ActionName", "UID"));
		sq.addSelectColumn(Column.getColumn("SubActionName", "UID"));
		String[] column1 = {"UID"};
		String[] column2 = {"ACTIONID"};
		Join j1 = new Join(tableName1, tableName2, column1, column2, 1);
		sq.addJoin(j1);
		Range range = new Range(1, 0);
		DataAccessUtil.setRangeWithSort(sq, range, new SortColumn(Column.getColumn("ActionName", "UID"), true));		
		LOGGER.log(Level.INFO, "Select query for action and subaction : {0}", sq );
		CVTableModel model = SelectQueryUtil.getInstance().getTableModel(sq);
		LOGGER.log(Level.INFO, "Model for action and subaction : {0}", model );
		if(model != null){
			int rowCount = model.getRowCount();
			LOGGER.log(Level.INFO, "Total rows in model : {0}", rowCount );
			if(rowCount > 0){
				for(int j=0;j<rowCount;j++){
					// Column 0 is the ActionName UID and column 1 is the SubActionName UID,
					// matching the order of the select columns above.
					Long actionId = (Long)model.getValueAt(j, 0);
					Long subActionId = (Long)model.getValueAt(j, 1);
					Row countRow = new Row("ActionsPerformed");
					countRow.set("YEAR", year);
					countRow.set("MONTH", month);
					countRow.set("ACTIONID", actionId);
					countRow.set("SUBACTIONID", subActionId);
					countRow.set("TECHCOUNT", new Long(0));
					countRow.set("REQUESTERCOUNT", new Long(0));
					countDO.addRow(countRow);
				}
			}
		}
		countDO = ResourcesUtil.getInstance().add(countDO);
		return countDO;
	}
	
	/**
	 * Reads the rows for the given year and month name. When there are none, it inserts zero rows,
	 * so the first run in a month always has rows to increment.
	 */
	public DataObject loadOperationCountFromDB(int year, String month) throws Exception {
		Criteria c1 = new Criteria(Column.getColumn("ActionsPerformed", "YEAR"), year, 0);
		Criteria c2 = new Criteria(Column.getColumn("ActionsPerformed", "MONTH"), month, 2);
		c1 = c1.and(c2);
		DataObject dobj = ResourcesUtil.getInstance().get("ActionsPerformed", c1);
		if(!dobj.isEmpty()){
			LOGGER.log(Level.INFO, "Dataobject existing value : {0}", dobj );
		}else{
			LOGGER.log(Level.INFO, "No data availabe in the database..  Need to populate the value" );
			dobj = addOperationsCountAsZero(year, month);
		}
		return dobj;
	}
	
	public void storeDataInDB() throws Exception {
		if(actionsLoggingEnabled){
			LOGGER.log(Level.INFO, "Going to store operations performed count in DB" );
			int year = getYear();
			String month = getMonth();
			DataObject countDO = getCurrentOperationsCount();
			// The MONTH of the first cached row decides which period the counts in memory belong
			// to.
			Row row = countDO.getRow("ActionsPerformed");
			Integer existingYear = (Integer)row.get("YEAR");
			String existingMonth = (String)row.get("MONTH");
			// Only the month name, compared without case, triggers a rollover; the year read above
			// is used only for logging. For example, if the cache holds "March" and it is now
			// April, the March counts are saved and zero rows for April are inserted.
			if(!(month.equalsIgnoreCase(existingMonth))){
				LOGGER.log(Level.INFO, "Existing year : "+existingYear+", existing month : "+existingMonth+".  Year : "+year+", month : "+month);
				LOGGER.log(Level.INFO, "Existing data is to be stored and new data is going to be created for actions count in db..");
				// The update result is not kept because this DataObject is replaced on the next
				// line.
				ResourcesUtil.getInstance().update(countDO);
				countDO = addOperationsCountAsZero(year, month);
			}else{
				// In the same month, the returned DataObject is kept so that later increments work
				// on the persisted copy.
				countDO = ResourcesUtil.getInstance().update(countDO);
			}
			setCurrentOperationsCount(countDO);
		}else{
			LOGGER.log(Level.INFO, "Actions logging is not enabled.  Hence not storing actions in database." );
		}
	}
	
	public boolean checkActionLoggingEnabled() throws Exception {
		boolean isEnabled = false;
		DataObject globalDO = ServiceDeskUtil.getInstance().getGlobalConfigCache();
		String category = "StoreAction";
		String parameter = "StoreActionsPerformed";
		// Both the category and the parameter are matched against the cached config. Only a
		// PARAMVALUE of "true", in any case, enables logging; any other value or a missing row
		// leaves it off.
		Criteria globalCriteria1 = new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"), category, 2, false);
		Criteria globalCriteria2 = new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), parameter, 2, false);
		globalCriteria1 = globalCriteria1.and(globalCriteria2);
		Row globalRow = globalDO.getRow("GlobalConfig", globalCriteria1);
		if(globalRow != null){
			//globalRow is null when there is no matching config entry
			String actionLoggingEnabledStr = (String)globalRow.get("PARAMVALUE");
			if("true".equalsIgnoreCase(actionLoggingEnabledStr)){
				isEnabled = true;
			}
		}
		return isEnabled;
	}
	
	/**
	 * Logs and swallows every exception so that callers never fail because of counting. Only the
	 * two names are logged, not the exception itself.
	 */
	public void storeAction(String actionName, String subActionName, int userType){
		try{
			storeActionPerformed(actionName, subActionName, userType);
		}catch(Exception e){
			LOGGER.log(Level.SEVERE, "Exception when storing action data : {0} : {1}", new Object[]{actionName, subActionName});
		}
	}
	
	public void storeActionPerformed(String actionName, String subActionName, int userType) throws Exception {
		if(actionsLoggingEnabled){
			HashMap hm = getOperationsMap();
			HashMap subHm = getSubActionsMap();
			Long actionId = null;
			Long subActionId = null;
			// If both names are null, nothing is counted.
			if(!((actionName == null) && (subActionName == null))){
				// A known sub-action supplies both ids from the sub-action map. An unknown
				// sub-action falls back to a lookup of actionName alone, which leaves subActionId
				// null.
				if(subActionName != null){
					ArrayList al = (ArrayList)subHm.get(subActionName);
					if(al != null && al.size() > 0){
						subActionId = (Long)al.get(0);
						actionId = (Long)al.get(1);
					}else{
						actionId = (Long)hm.get(actionName);
					}
				}else{
					actionId = (Long)hm.get(actionName);
				}
				if(actionId != null){
					DataObject currentCountDO1 = getCurrentOperationsCount();
					
					//Have to check for techcount and requestercount and update the value accordingly
					Criteria c = new Criteria(Column.getColumn("ActionsPerformed", "ACTIONID"), actionId, 0);
					if(subActionId != null){
						Criteria c1 = new Criteria(Column.getColumn("ActionsPerformed", "SUBACTIONID"), subActionId, 0);
						c = c.and(c1);
					}
					
					Row row = currentCountDO1.getRow("ActionsPerformed", c);
					// When no row matches, a new row is added, stamped with the current year and
					// month, with a count of 1 on the side given by userType.
					if(row == null){
						row = new Row("ActionsPerformed");
						row.set("ACTIONID", actionId);
						row.set("SUBACTIONID", subActionId);
						row.set("YEAR", getYear());
						row.set("MONTH", getMonth());
						// A userType of 1 counts as a technician and 2 as a requester. Any other
						// value leaves both counts unset on a new row and changes nothing on an
						// existing row.
						if(userType == 1 ){
							//Technician based operation
							row.set("TECHCOUNT", new Long(1));
							row.set("REQUESTERCOUNT", new Long(0));
						}else if(userType == 2 ){
							//End user operation
							row.set("TECHCOUNT", new Long(0));
							row.set("REQUESTERCOUNT", new Long(1));
						}
						currentCountDO1.addRow(row);
					}else{
						if(userType == 1 ){
							Long techCount = (Long)row.get("TECHCOUNT");
							// For example, a TECHCOUNT of 4 becomes 5. The change stays in memory
							// until storeDataInDB runs.
							techCount = techCount + 1;
							row.set("TECHCOUNT", techCount);
						}else if(userType == 2 ){
							Long reqCount = (Long)row.get("REQUESTERCOUNT");
							reqCount = reqCount + 1;
							row.set("REQUESTERCOUNT", reqCount);
						}
						currentCountDO1.updateRow(row);
					}
					// Stores the same object back, so the shared reference stays current.
					setCurrentOperationsCount(currentCountDO1);
				}else{
					LOGGER.log(Level.SEVERE, "Operation Id is not present in the system for the operationName : "+actionName);
				}
			}
		}
	}
	
	private static HashMap monthMap = null;
	
	/**
	 * Reverses getMonth(int): it lower-cases the name and looks it up in a table built on first
	 * use, so "MARCH" gives 2. A null or unknown name finds no entry, and unboxing that null
	 * throws a NullPointerException.
	 */
	public int getMonthInt(String month){
		int monthInt = 0;
		if(month != null){
			month= month.toLowerCase();
		}
		if(monthMap == null){
			monthMap = new HashMap();
			monthMap.put("january", new Integer(0));
			monthMap.put("february", new Integer(1));
			monthMap.put("march", new Integer(2));
			monthMap.put("april", new Integer(3));
			monthMap.put("may", new Integer(4));
			monthMap.put("june", new Integer(5));
			monthMap.put("july", new Integer(6));
			monthMap.put("august", new Integer(7));
			monthMap.put("september", new Integer(8));
			monthMap.put("october", new Integer(9));
			monthMap.put("november", new Integer(10));
			monthMap.put("december", new Integer(11));
		}
		Integer monthInteger = (Integer)monthMap.get(month);
		monthInt = monthInteger.intValue();
		return monthInt;
	}
	
	/**
	 * Flushes the in-memory counts on shutdown; if logging is disabled, storeDataInDB writes
	 * nothing.
	 */
	public void stopService() throws Exception {
		LOGGER.log(Level.INFO, "Server shut down is invoked.  Need to store the existing data in db and add server shut down entry in db.");
		storeDataInDB();
	}
}
