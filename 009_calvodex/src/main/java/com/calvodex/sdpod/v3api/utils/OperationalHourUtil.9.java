package com.calvodex.sdpod.v3api.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.iam.xss.IAMEncoder;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.util.CacheUtil;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.json.JSONObject;

public class OperationalHourUtil {
	private static final Logger LOGGER = Logger.getLogger(OperationalHourUtil.class.getName());
	/*
	 *This method will return the List of Sites associated with a region
	 */
	public ArrayList<Long> getAssociatedSitesForRegion(Long regionId) throws Exception{
		DataObject dob = getAllSiteForRegionDO(regionId);
		ArrayList<Long> siteIds = new ArrayList<Long>();
		// The list stays empty unless the region row itself was returned, even if site rows exist.
		if(dob!=null && dob.containsTable("RegionDefinition")) {
			Iterator<Row> itr = dob.getRows("SiteDefinition");
			while(itr.hasNext()) {
					Row siteRow = itr.next();
					siteIds.add(siteRow.getLong("SITEID"));
			}
		}
		return siteIds;
	}
	/*
	 * This method will return all the sites DO associated with a particular region
	 */
	public DataObject getAllSiteForRegionDO(Long regionId) throws Exception
	{
		ArrayList<String> tableNames = new ArrayList<String>(); 
		tableNames.add("SiteDefinition");
		tableNames.add("SDOrganization");
		tableNames.add("RegionDefinition");
		// The cache is read outside the lock and not read again inside it. Callers that miss
		// together each run the query in turn, and the last one to finish overwrites the entry.
		DataObject dataObj = (DataObject) CacheUtil.getFromLRUCache("SITE_REGION_DO",regionId);
		if(dataObj == null){
			synchronized (this) {
				SelectQuery sq = new SelectQueryImpl(Table.getTable("RegionDefinition"));
				sq.addJoin(new Join("RegionDefinition", "SiteDefinition", new String[]{"REGIONID"}, new String[]{"REGIONID"}, 2));
				sq.addJoin(new Join("SiteDefinition", "SDOrganization", new String[]{"SITEID"}, new String[]{"ORG_ID"}, 2));

				sq.addSelectColumn(Column.getColumn("SiteDefinition","SITEID"));
				sq.addSelectColumn(Column.getColumn("SiteDefinition","REGIONID"));
				sq.addSelectColumn(Column.getColumn("SDOrganization","ORG_ID"));
				sq.addSelectColumn(Column.getColumn("SDOrganization","NAME"));
				sq.addSelectColumn(Column.getColumn("RegionDefinition", "REGIONID"));
				sq.addSelectColumn(Column.getColumn("RegionDefinition", "REGIONNAME"));
				sq.setCriteria(new Criteria(Column.getColumn("RegionDefinition", "REGIONID"), regionId, 0));

				dataObj = DataAccessUtil.getInstance().get(sq);
				CacheUtil.addToLRUCache("SITE_REGION_DO", regionId, dataObj, tableNames);
			}
		}
		LOGGER.log(Level.FINE, "DataObject for region : {0} is : {1}", new Object[]{regionId,dataObj});
		return dataObj;
	}
	/*
	 * This method will return the operational hours ID associated as base operational hours.
	*/
	private Long getBaseOperationalHoursID() throws Exception {
		List tableNames = new ArrayList(1);
		tableNames.add("OperationalHoursDef");
		Long ohID = (Long) CacheUtil.getFromCache("BASE_OH_ID");
		if (ohID == null) {
			synchronized (this) {
				SelectQuery sql = new SelectQueryImpl(Table.getTable("OperationalHoursDef"));
				sql.addSelectColumn(Column.getColumn("OperationalHoursDef", "OPERATIONALHOURSDEFID"));
				sql.addSelectColumn(Column.getColumn("OperationalHoursDef", "ISBASE"));
				sql.addSelectColumn(Column.getColumn("OperationalHoursDef", "ISSPECIAL"));

				Criteria crit = new Criteria(Column.getColumn("OperationalHoursDef", "ISBASE"), true, 0);
				crit = crit.and(new Criteria(Column.getColumn("OperationalHoursDef", "ISSPECIAL"), false, 0));
				sql.setCriteria(crit);
				DataObject dObj = DataAccessUtil.getInstance().get(sql);
				// If no row is both base and not special, null is returned and nothing is cached,
				// so the next call queries again.
				if (dObj.containsTable("OperationalHoursDef")) {
					Row row = dObj.getRow("OperationalHoursDef");
					ohID = row.getLong("OPERATIONALHOURSDEFID");
					LOGGER.log(Level.FINE, "Base operational hour Id is {0}",new Object[]{ohID});
					CacheUtil.addToCache("BASE_OH_ID", ohID, tableNames);
				}
			}
		}
		return ohID;
	}
    /*
     * This method will return the operational hours DO data based on the operational hour ID passed
     */
    public DataObject getOperationalHoursDOBasedOnID(Long ohID) throws Exception
    {
    	List tableNames = new ArrayList(5);
    	tableNames.add("HoursOfOperation");
    	tableNames.add("DaysOfOperation");
    	tableNames.add("OperationalHoursDef");
    	tableNames.add("OHExceptionRules");
    	tableNames.add("BreakHoursConfiguration");
    	DataObject operDO = (DataObject) CacheUtil.getFromLRUCache("OPERATIONAL_HOURS", ohID);
    	if (operDO == null) {
    		synchronized (this) {
    			SelectQuery sql = getOperationalHourSelectQuery();
    			Criteria crit = new Criteria(Column.getColumn("OperationalHoursDef", "OPERATIONALHOURSDEFID"), ohID, 0);
    			sql.setCriteria(crit);
    			operDO = DataAccessUtil.getInstance().get(sql);
    			// A null result is not cached, so it is fetched again on the next call.
    			if (operDO != null) {
    				CacheUtil.addToLRUCache("OPERATIONAL_HOURS", ohID, operDO, tableNames);
    				}
    			}
    	}
    	LOGGER.log(Level.FINE, "operational hours data for ohID : {0} is {1}", new Object[]{ohID,operDO});
    	return operDO;
    }
    /*
     * This method will return the list of days when a site is in operation.
     */
    public DataObject getOperationalDaysDO(Long siteID) throws Exception
    {
    	Long ohId = getOperationalHoursID(null,siteID);
    	// This cache is keyed by operational hours id, not site id, so sites sharing the same
    	// hours share one entry.
    	DataObject operDO = (DataObject) CacheUtil.getFromLRUCache("OPERATIONAL_DAYS", ohId);
    	if(operDO == null) {
    		synchronized (this) {
    			SelectQuery query = new SelectQueryImpl(Table.getTable("OperationalHoursDef"));
    			query.addSelectColumn(Column.getColumn("OperationalHoursDef", "OPERATIONALHOURSDEFID"));
    			query.addJoin(new Join("OperationalHoursDef", "DaysOfOperation", new String[] { "OPERATIONALHOURSDEFID" }, new String[] { "OPERATIONALHOURSDEFID" }, 1));
    			query.addSelectColumn(Column.getColumn("DaysOfOperation", "*"));
    			Criteria crit = new Criteria(Column.getColumn("OperationalHoursDef", "OPERATIONALHOURSDEFID"), ohId, 0);

    			query.setCriteria(crit);
    			operDO = DataAccessUtil.getInstance().get(query);
    			if (operDO != null) {
    				List tableNames = new ArrayList(2);
    				tableNames.add("DaysOfOperation");
    				tableNames.add("OperationalHoursDef");
    				CacheUtil.addToLRUCache("OPERATIONAL_DAYS", ohId, operDO, tableNames);
    			}
    		}
    	}
    	LOGGER.log(Level.FINE, "Operational days DO for site : {0} is {1}", new Object[]{siteID,operDO});
    	return operDO;
    }
    /*
     * This method will return the associated operational hour info based on the association type.
     */
    public void getOHDataForAssociationBasedOnType(NavigationInfo navInfo, Long entityId, EntityBeanObject entityJSON) throws Exception
    {
    	// A null argument leaves entityJSON unchanged and gives no error.
    	if(entityJSON == null || navInfo == null || entityId == null)
    		return;
    	//Handling the fetching of associated OH while fetching the enclosing entity
    	if(navInfo.getParentEntity() != null && "operational_hour".equals(navInfo.getParentEntity().getName()) && navInfo.getRefField() !=null)
	    	{
		    	Long ohId  = null;
		    	// Any other ref field name leaves ohId null, so nothing is added.
		    	switch(navInfo.getRefField().getName())
		    	{
		    		case "associated_regions" :     ohId = getRegionBasedOHID(entityId);
		    			   						    break;
		    		case "associated_groups" :      ohId = getGroupBasedOHID(entityId);
					   								break;
					case "associated_sites" :       ohId = getSiteBasedOHID(entityId);
					   								break;
		    	}
		    	if(ohId != null)
		    	{
		    		JSONObject ohData = new JSONObject();
		    		ohData.put("id",ohId);
		    		DataObject ohObj = getOperationalHoursDOBasedOnID(ohId);
		    		// The id is always added, but the name only when the definition row exists.
		    		if(ohObj.containsTable("OperationalHoursDef")){
		    			Row ohRow = ohObj.getRow("OperationalHoursDef");
		    			ohData.put("name",ohRow.getString("NAME"));
		    		}
		    		entityJSON.put("operational_hour", ohData);
		    	}
	    	}
    }
    /*
     * This method will return the LocalDate instance based on the timeValue in millis
     */
    private LocalDate getLongAsDate(Long timeValue) {
   	 
  	   if(null != timeValue ) {
  		  Calendar cal =  Calendar.getInstance();
  		  cal.setTimeInMillis(timeValue);
  		  // Calendar months are zero-based, so January comes back as 0 and becomes month 1 here.
  		  // The day is taken in the JVM default time zone, so the same millis can give a different
  		  // date on another zone setting.
  		  return LocalDate.of(cal.get(Calendar.YEAR), (cal.get(Calendar.MONTH) )+1 , cal.get(Calendar.DAY_OF_MONTH));
  	   }
  	   return null;

     }
    public void checkAndThrowErrorOnScheduleConflicts(ArrayList<EntityBeanObject> sohList) throws Exception {
    	 if(sohList!=null){
    		 // Each pair of entries is compared once, with k running past j. With fewer than two
    		 // entries nothing is checked, not even for missing dates.
    		 for (int j = 0; j < sohList.size() - 1; j++) {
    			  EntityBeanObject currentSOH = sohList.get(j);
    			  LocalDate currentStartDate = getLongAsDate(currentSOH.getDateTimeValue("start_date"));
    			  LocalDate currentEndDate = getLongAsDate(currentSOH.getDateTimeValue("end_date"));
    			  // Both dates are required for every entry that takes part in a comparison. A
    			  // missing one fails the whole list with 4001 before any overlap is tested.
    			  if(currentStartDate == null || currentEndDate == null) {
    			     throw new SDPAPIException("mandatory.specialoh.dates",4001);
    			  }
    			  for (int k = j+1; k < sohList.size(); k++) {
    				 EntityBeanObject nextSOH = sohList.get(k);
    				 LocalDate nextStartDate = getLongAsDate(nextSOH.getDateTimeValue("start_date"));
    				 LocalDate nextEndDate = getLongAsDate(nextSOH.getDateTimeValue("end_date"));
    				 if(nextStartDate == null || nextEndDate == null) {
      		            throw new SDPAPIException("mandatory.specialoh.dates",4001);
      		         }
        			 // Each endpoint of either entry is tested against the other entry's dates, in
        			 // both directions. The recurring flag always comes from the earlier entry in
        			 // the list, never from the later one.
        			 if (checkGivenDateIsInRange(currentStartDate, currentEndDate, nextStartDate, currentSOH.optBoolean("is_recurring"))||
    				  checkGivenDateIsInRange(currentStartDate, currentEndDate, nextEndDate, currentSOH.optBoolean("is_recurring"))||
    				  checkGivenDateIsInRange(nextStartDate,nextEndDate,currentStartDate, currentSOH.optBoolean("is_recurring"))||
    				  checkGivenDateIsInRange(nextStartDate,nextEndDate,currentEndDate, currentSOH.optBoolean("is_recurring")))
    		          {
    					  // The names are HTML-encoded before they go into the message, and the
    					  // error is reported against start_date.
    					  throw new SDPAPIException("operationalhour.api.error.overlap.soh",new Object[]{IAMEncoder.encodeHTML(currentSOH.optString("name")),IAMEncoder.encodeHTML(nextSOH.optString("name"))}, 4001, "start_date");
    				  }
    			  }
    		 }
    		 
    	 }
    }
    /*
     * This method will throw exception if associted hop data and its associated break hop data are orphan data.
     */
    public void checkForInvalidHOPData(Long ohId , HashMap<Long,HashSet> hopvsBreak) throws Exception{
    	SelectQuery sql = new SelectQueryImpl(Table.getTable("HoursOfOperation"));
    	sql.addSelectColumn(Column.getColumn("HoursOfOperation", "HOURSOFOPERATIONID"));
    	sql.addSelectColumn(Column.getColumn("HoursOfOperation", "OPERATIONALHOURSDEFID"));
    	sql.addJoin(new Join("HoursOfOperation", "BreakHoursConfiguration", new String[]{"HOURSOFOPERATIONID"}, new String[]{"HOURSOFOPERATIONID"}, 1));
		sql.addSelectColumn(Column.getColumn("BreakHoursConfiguration","BREAKHOURSID"));
		Criteria crit = new Criteria(Column.getColumn("HoursOfOperation", "HOURSOFOPERATIONID"), hopvsBreak.keySet().toArray(),8);
		Criteria baseCrit = new Criteria(Column.getColumn("HoursOfOperation", "OPERATIONALHOURSDEFID"), ohId,1);
    	//If any of the hours of operation ids passed does not belong to the operational hour passed, then using the condition HoursOfOperation.ID != <New ID>
		// will return a row out of it. Then we have to throw exception for Not accessible to the resource
    	sql.setCriteria(baseCrit.and(crit));
    	DataObject hopDobj = DataAccessUtil.getInstance().get(sql);
    	if(hopDobj.containsTable("HoursOfOperation")) {
    		throw new SDPAPIException(4022,"hours");
    	}
    	else {
    		DataObject ohDO = getOperationalHoursDOBasedOnID(ohId);
    		// If the definition row is missing, break hours are not checked and no error is
    		// thrown.
    		if(ohDO.containsTable("OperationalHoursDef")) {
    			Iterator itr = hopvsBreak.keySet().iterator();
    			while(itr.hasNext()) {
    				Long hopId = (Long) itr.next();
    				// Hours with a null or empty break set are skipped.
    				if(hopvsBreak.get(hopId) != null && !hopvsBreak.get(hopId).isEmpty()) {
    					HashSet breakIds = (HashSet) hopvsBreak.get(hopId);
    					Iterator<Row> breakItr = ohDO.getRows("BreakHoursConfiguration",new Criteria(Column.getColumn("BreakHoursConfiguration", "HOURSOFOPERATIONID"), hopId,0));
    					while(breakItr.hasNext()) {
			    			Row breakRow = breakItr.next();
			    			// This removes ids from the caller's own set, so the map passed in is
			    			// changed. Whatever remains afterwards is a break id not stored under
			    			// this hour.
			    			breakIds.remove(breakRow.get("BREAKHOURSID"));
			    		}
    					// Any break id left over means it does not belong to this hour, and the
    					// request fails with 4022 on break_hours.
    					if(!breakIds.isEmpty()) {
    					throw new SDPAPIException(4022,"break_hours");
    					}
    				}
    			}
    		}
    	}
    }
	/*
	 * This method will extract the hour part from the two digit time string
	 */
	public int getHours(String time){
   	   // This expects "HH:mm" or "HH:mm:ss". For example, "09:30" gives 9. Text that is not a
   	   // number throws NumberFormatException.
   	   String[] parts = time.split(":");
   	   return Integer.parseInt(parts[0]);
   	}
	/*
	 * This method will extract minutes from two digit time string 
	 */

   	public int getMinutes(String time){
   	   // For example, "09:30" gives 30. A string without ':' has no parts[1], so this throws
   	   // ArrayIndexOutOfBoundsException.
   	   String[] parts = time.split(":");
   	   return Integer.parseInt(parts[1]);
   	}
   	/*
   	 * This method will return the formatted time from the hours and minutes passed
   	 */
   	public String getTime(int hours,int minutes) {
   		 // The seconds are always 00, and each field is padded to at least two digits. For
   		 // example, (9, 5) gives "09:05:00".
   		 return String.format("%02d:%02d:00", hours,minutes);
   	}
}
