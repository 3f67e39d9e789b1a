/*
 * Counts logins per browser, month and year, split into technician and requester logins, and
 * writes the totals to the BrowserLoginCount table. A lazily created singleton reads the
 * StoreLoginCount setting once at creation. When the setting is on, it also loads the browser
 * match strings and the compatibility rows into memory. storeBrowserLogin adds each login to the
 * in-memory browserCountDetails map. storeBrowserLoginInDB, which stopService also calls, merges
 * that map into the table. When the setting is off, both store methods return at once.
 */
package com.calvodex.servicedesk.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

public class BrowserCountUtil {

	private static BrowserCountUtil bcu = null;
	
	/**
	 * Ordered by BROWSERORDER, so earlier entries are tried first when matching a user agent.
	 */
	private HashMap browserTypeMap = null;			// Map between browser match string and browser id
	
	/**
	 * Keys have the form 'month:year:browserId'. Each array holds the technician count at index 0
	 * and the requester count at index 1.
	 */
	private HashMap<String,Long[]> browserCountDetails = new HashMap<String,Long[]>();
	
	/**
	 * BrowserCompatibility rows, used to replace a matched browser with the row's ACTUALBROWSER
	 * when the user agent also contains that row's COMPATIBLESTRING.
	 */
	private DataObject browserCompatibleDO = null;
	
	private boolean loginCountEnabled = true;			// Check user has enabled count details during login
	
	private DataObject currentCountDO = null;

	private static final Logger LOGGER = Logger.getLogger(BrowserCountUtil.class.getName());
	
	private BrowserCountUtil(){
	}
	
	private static Object obj = new Object();
	
	/**
	 * The instance is fully initialized before it is assigned to bcu. If initialize throws, bcu
	 * stays null and the next call tries again.
	 */
	public static BrowserCountUtil getInstance() throws Exception{
		if(bcu == null){
			synchronized(obj){
				if(bcu == null){
					BrowserCountUtil bcu1 = new BrowserCountUtil();
					bcu1.initialize();
					bcu = bcu1;
				}
			}
		}
		return bcu;
	}
	
	private void setBrowserTypeMap(HashMap hm){
		this.browserTypeMap = hm;
	}
	
	private HashMap getBrowserTypeMap(){
		return this.browserTypeMap;
	}
	
	private void setBrowserCompatibilityTypes(DataObject dobj){
		this.browserCompatibleDO = dobj;
	}
	
	private DataObject getBrowserCompatibilityTypes(){
		return this.browserCompatibleDO;
	}
	
	private void initialize() throws Exception{
		
		//Check Browser login count enabled or not
		loginCountEnabled = checkLoginCountEnabled();
		// When counting is off, the maps stay null. The store methods check loginCountEnabled
		// first, so they never read those null maps.
		if(loginCountEnabled){
			HashMap hm = loadBrowserType();
			setBrowserTypeMap(hm);
			DataObject dobj = loadBrowserCompatibleTypes();
			setBrowserCompatibilityTypes(dobj);
		}
	}
	
	private DataObject loadBrowserCompatibleTypes() throws Exception{
		Criteria c = null;
		String tableName = "BrowserCompatibility";
		DataObject dobj = DataAccessUtil.getInstance().get(tableName, c);
		return dobj;
	}
	
	private HashMap loadBrowserType() throws Exception{
		String tableName = "BrowserType";
		SelectQuery sq = new SelectQueryImpl(new Table(tableName));
		sq.addSelectColumn(new Column(tableName, "*"));
        // Rows are sorted on BROWSERORDER, and the LinkedHashMap keeps that order for matching.
        DataAccessUtil.setRangeWithSort(sq, new Range(1, 0), new SortColumn(Column.getColumn(tableName,"BROWSERORDER"), true));
        DataObject dobj = DataAccessUtil.getInstance().get(sq);
		HashMap hm = new LinkedHashMap();
		if(!dobj.isEmpty()){
			Iterator iter = dobj.getRows(tableName);
			while(iter.hasNext()){
				Row row = (Row)iter.next();
				String browserMatch = (String)row.get("BROWSERMATCH");
				Long browserId = (Long)row.get("BROWSERID");
				// If a BROWSERMATCH value repeats, the later row's id replaces the earlier one but
				// the entry keeps its first position.
				hm.put(browserMatch, browserId);
			}
		}
		return hm;
	}
	
	public void storeBrowserLogin(HttpServletRequest request) throws Exception{
		// Nothing is recorded when counting is off or the request is null. A missing user-agent
		// header or a null user type also records nothing. Any user type other than Technician,
		// ignoring case, counts as a requester.
		if(!loginCountEnabled || request == null){
			return;
		}
		String userAgent = request.getHeader("user-agent");	//No I18N
		boolean isTechnician = true;
		if(userAgent!=null){
			String utype = ServiceDeskUtil.getInstance().getUserType();
			if(utype != null){
				if(!"Technician".equalsIgnoreCase(utype)){ //No I18N
					isTechnician = false;
				}
				storeBrowserLogin(userAgent, isTechnician);
			}
		}
	}

	
	private void storeBrowserLogin(String userAgent, boolean isTechnician) throws Exception{
		HashMap hm = getBrowserTypeMap();
		DataObject compatibleDO = getBrowserCompatibilityTypes();
		LOGGER.log(Level.INFO,"User Agent is : {0}",userAgent);
		String compatibilityTable = "BrowserCompatibility";
		String compatibleColumn1 = "BROWSERMATCH";
		boolean isMatched = false;
		if(userAgent != null){
			Set keys = hm.keySet();
			Iterator iter = keys.iterator();
			String browserKey = null;
			Long browserId = null;
			String copyUserAgent =  userAgent.toLowerCase();
			while(iter.hasNext()){
				browserKey = (String)iter.next();
				browserId = (Long)hm.get(browserKey);
				browserKey = browserKey.toLowerCase();
				// Only the first match string found in the lowercased user agent counts. A user
				// agent containing two match strings is counted under the one that comes earlier
				// in BROWSERORDER.
				if(copyUserAgent.indexOf(browserKey) > -1){
					isMatched = true;
					// The compatibility rows for this match string are checked in turn. The first
					// row whose COMPATIBLESTRING appears in the user agent replaces the browser
					// with its ACTUALBROWSER, and that browser's id is looked up in the same map.
					Criteria criteria = new Criteria(Column.getColumn(compatibilityTable, compatibleColumn1), browserKey, 2, false);
					Iterator iter1 = compatibleDO.getRows(compatibilityTable, criteria);
					while(iter1.hasNext()){
						Row row = (Row)iter1.next();
						String compatibleStringMatch = (String)row.get("COMPATIBLESTRING");
						compatibleStringMatch = compatibleStringMatch.toLowerCase();
						if(copyUserAgent.indexOf(compatibleStringMatch) > -1){
							browserKey = (String)row.get("ACTUALBROWSER");
							browserId = (Long)hm.get(browserKey);
							break;
						}
					}
					String currentMonth = StoreActionsUtil.getInstance().getMonth();
					long year = StoreActionsUtil.getInstance().getYear();
					// The key joins month, year and browser id with colons. storeBrowserLoginInDB
					// splits it back on ':', so the month text must not contain a colon.
					String key = currentMonth+":"+year+":"+browserId;
					if(browserCountDetails.get(key)!=null){
						if(isTechnician){
							browserCountDetails.get(key)[0] = browserCountDetails.get(key)[0]+1;
						}else{
							browserCountDetails.get(key)[1] = browserCountDetails.get(key)[1]+1;
						}
					}else{
						// A new key starts with 1 for this login's user type and 0 for the other
						// type.
						browserCountDetails.put(key, new Long[2]);
						if(isTechnician){
							browserCountDetails.get(key)[0] = 1l;
							browserCountDetails.get(key)[1] = 0l;
						}else{
							browserCountDetails.get(key)[0] = 0l;
							browserCountDetails.get(key)[1] = 1l;
						}
					}
					// Stops after the first matching browser so that one login is counted once.
					break;
				}
			}
			if(!isMatched){
				LOGGER.log(Level.INFO,"The browser type is not currently added in db.  User agent string is :::: {0}",userAgent);
			}
		}
		LOGGER.log(Level.FINE,"Current login count : {0}",currentCountDO); //No I18N
	}
	
	public void storeBrowserLoginInDB() throws Exception{
		if(!loginCountEnabled){
			return;
		}
		String countTable = "BrowserLoginCount";
		String countColumn = "BROWSERID";
		String columnYear = "YEAR";
		String columnMonth = "MONTH";
		// Each map entry is merged on its own. An existing row for the same year, month and
		// browser has the counts added to it, and otherwise a new row is inserted. If one entry
		// fails, the error is printed and the remaining entries still run.
		browserCountDetails.forEach((key,value) -> {
		try{
			String details[] = key.split(":"); //No I18N
			String month = details[0];
			long year = Long.parseLong(details[1]);
			long browserId = Long.parseLong(details[2]);
			Criteria c1 = new Criteria(Column.getColumn(countTable, columnYear), year, 0);
			Criteria c2 = new Criteria(Column.getColumn(countTable, columnMonth), month, 2,false);
			c1 = c1.and(c2);
			DataObject countDO = DataAccessUtil.getInstance().get(countTable, c1);
			Criteria countCriteria = new Criteria(Column.getColumn(countTable, countColumn),browserId,0);
			Row countRow = countDO.getRow(countTable,countCriteria);
				if(countRow != null){
					// Adds the in-memory technician and requester counts to the stored totals.
					countRow.set("TECHCOUNT",countRow.getLong("TECHCOUNT") + value[0]);
					countRow.set("REQUESTERCOUNT",countRow.getLong("REQUESTERCOUNT") + value[1]);
					countDO.updateRow(countRow);
					ResourcesUtil.getInstance().update(countDO);
				}else{
					addBrowserLoginCount(browserId, year, month, value[0], value[1]);
			}
			}	catch(Exception e){
				e.printStackTrace();
			}
		});
	}
	
	private void addBrowserLoginCount(long browserId, long year, String month, long techCount, long reqCount){
		try{
			DataObject dobj = ResourcesUtil.getInstance().constructDataObject();
			String tableName = "BrowserLoginCount";
			Row row = new Row(tableName);
			// YEAR is stored as an Integer built from the text of the long value.
			row.set("YEAR", new Integer(""+year));
			row.set("MONTH", month);
			row.set("BROWSERID", browserId);
			row.set("TECHCOUNT", techCount);
			row.set("REQUESTERCOUNT", reqCount);
			dobj.addRow(row);
			ResourcesUtil.getInstance().add(dobj);
		}	catch(Exception e){
			e.printStackTrace();
		}
	}
	
	/**
	 * Counting is enabled only when a GlobalConfig row with category StoreAction and parameter
	 * StoreLoginCount has PARAMVALUE 'true', ignoring case. A missing row means counting is
	 * disabled.
	 */
	public boolean checkLoginCountEnabled() throws Exception{
		boolean isEnabled =  false;
		DataObject globalDO = ServiceDeskUtil.getInstance().getGlobalConfigCache();
		String category = "StoreAction";
		String parameter = "StoreLoginCount";
		Criteria globalCriteria1 = new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"), category, 2, false);
		Criteria globalCriteria2 = new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), parameter, 2, false);
		globalCriteria1 = globalCriteria1.and(globalCriteria2);
		Row globalRow = globalDO.getRow("GlobalConfig",globalCriteria1);
		if(globalRow!=null){
			String actionLoggingEnabledStr = (String)globalRow.get("PARAMVALUE");
			if("true".equalsIgnoreCase(actionLoggingEnabledStr)){
				isEnabled= true;
			}
		}
		return isEnabled;
	}
	
	/**
	 * Writes the in-memory counts to the table, and returns without writing when counting is off.
	 */
	public void stopService() throws Exception{
		storeBrowserLoginInDB();
	}
}
