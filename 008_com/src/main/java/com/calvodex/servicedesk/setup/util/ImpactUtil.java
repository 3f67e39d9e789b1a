package com.calvodex.servicedesk.setup.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.cache.CacheManager;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.calvodex.servicedesk.sdpapi.SDPAPIException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * Singleton helper that reads ImpactDefinition rows. The non-deprecated methods serve id-to-name
 * maps from a cache and hand each caller its own copy.
 */
public class ImpactUtil {
	private static ImpactUtil impactUtil = null;
    private static final Logger LOGGER = Logger.getLogger(ImpactUtil.class.getName());

	private ImpactUtil() {
		
	}
	
	/**
	 * Synchronized so that two threads calling this for the first time at once never create two
	 * instances.
	 */
	public synchronized static ImpactUtil getInstance() {
		if (impactUtil == null) {
			impactUtil = new ImpactUtil();
		}

		return impactUtil;
	}
	
	/**
	 * Throwing here stops clone from producing a second instance of the singleton.
	 */
	@Override
    public Object clone() throws CloneNotSupportedException {
        throw new CloneNotSupportedException();
    }
	
	/**
	 * A null criteria selects every ImpactDefinition row, and a null sort column leaves the row
	 * order to the database.
	 */
	private DataObject getAllImpactDO(Criteria filterCr, SortColumn sortCln) throws Exception {
		SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("ImpactDefinition"));
		sql.addSelectColumn(Column.getColumn("ImpactDefinition", "*"));
		if(filterCr != null){
			sql.setCriteria(filterCr);
		}
		if(sortCln!=null){
			sql.addSortColumn(sortCln);
		}
		DataObject impactDO = DataAccessUtil.getInstance().get(sql);
		return impactDO;
	}
	
	/**
	 * 
	 * @param impactID
	 * @return
	 * @throws SDPAPIException
	 * @throws Exception
	 * @deprecated The function has been deprecated, please use getActiveImpactsDefinition or getImpactsDefinition
	 */
	@Deprecated
	public LinkedHashMap getImpactDetails(Long impactID) throws SDPAPIException, Exception{
		// A null impactID skips the query, so the method returns null rather than a Failure map.
		LinkedHashMap hashOutput = null;
        if(impactID!=null){
            hashOutput = new LinkedHashMap();
            Criteria cr = new Criteria(Column.getColumn("ImpactDefinition", "IMPACTID"), impactID, 0);
			DataObject impactDO = getAllImpactDO(cr, null);
            if (impactDO.isEmpty()) {
            	LOGGER.log(Level.INFO, "No entry is available for the ImpactID: {0}", impactID);
                hashOutput.put("OPERATIONSTATUS", "Failure");
                hashOutput.put("MESSAGE", "No detail is available for ImpactID: ".concat(String.valueOf(impactID)));
            } else {
                hashOutput.put("OPERATIONSTATUS", "Success");
                hashOutput.put("MESSAGE", "Details fetched successfully for ImpactID: ".concat(String.valueOf(impactID)));
                // Only the first ImpactDefinition row in the result is copied into the output.
                if (impactDO.containsTable("ImpactDefinition")) {
					Row impactRow = impactDO.getRow("ImpactDefinition");
					LinkedHashMap hashRow = new LinkedHashMap();
					hashRow.put("ID", impactRow.get("IMPACTID"));
					hashRow.put("NAME", impactRow.get("NAME"));
					hashRow.put("ISDELETED", impactRow.get("ISDELETED"));
					hashRow.put("DESCRIPTION", impactRow.get("DESCRIPTION"));
					// Row maps are keyed by the raw IMPACTID value next to the string keys
					// OPERATIONSTATUS and MESSAGE, so a caller iterating the map must skip those
					// two.
					hashOutput.put(impactRow.get("IMPACTID"), hashRow);
                }
            }
        }
        LOGGER.log(Level.FINE, "Details of the ImpactID:{0} is as follows {1}", new Object[]{impactID, hashOutput});
        return hashOutput;
	}
	
	/**
	 * 
	 * @return
	 * @throws SDPAPIException
	 * @throws Exception
	 * @deprecated The function has been deprecated, please use getActiveImpactsDefinition or getImpactsDefinition
	 */
	@Deprecated
	public LinkedHashMap getImpactDetails() throws SDPAPIException, Exception{
		LOGGER.entering(getClass().getName(), "getImpactDetails");
		LinkedHashMap hashOutput = new LinkedHashMap();
		SortColumn sortCln = new SortColumn(Column.getColumn("ImpactDefinition", "NAME"), true);
		DataObject impactDO = getAllImpactDO(null, sortCln);

		if (impactDO.isEmpty()) {
		    hashOutput.put("OPERATIONSTATUS", "Failure");
		    hashOutput.put("MESSAGE", "No detail is available for Impact.");
		} else {
		    hashOutput.put("OPERATIONSTATUS", "Success");
		    hashOutput.put("MESSAGE", "Impact details fetched successfully");
		    // The LinkedHashMap keeps the NAME order of the query, after the two status entries.
		    Iterator itr = impactDO.getRows("ImpactDefinition");
		    while (itr.hasNext()) {
				LinkedHashMap hashRow = new LinkedHashMap();
				Row row = (Row) itr.next();
				hashRow.put("ID", row.get("IMPACTID"));
				hashRow.put("NAME", row.get("NAME"));
				hashRow.put("ISDELETED", row.get("ISDELETED"));
				hashOutput.put(row.get("IMPACTID"), hashRow);
		    }
		}

		LOGGER.exiting(getClass().getName(), "getImpactDetails", hashOutput);
		LOGGER.log(Level.INFO, "Impact detail is as follows: {0}", hashOutput);
		return hashOutput;
	}
	
	/**
	 * This function gets the active Impacts along with the given impactId(if it is not in active list)
	 * 
	 * @param impactId
	 * @return
	 * @throws Exception
	 */
	public HashMap<Long, String> getActiveImpactsDefinition(Long impactId) throws Exception {
		// The given id is added only when it is missing from the active list and present in the
		// full list. For example, an inactive impact still set on a record stays available to it.
		HashMap<Long, String> activeImpacts = getImpactsDefinition(false);
		if (impactId != null && !activeImpacts.containsKey(impactId)) {
			// check is it available in all impacts
			HashMap<Long, String> allImpacts = getImpactsDefinition(true);
			if (allImpacts.containsKey(impactId)) {
				activeImpacts.put(impactId, allImpacts.get(impactId));
			}
		}
		return activeImpacts;
	}
	
	/**
	 * This function gets all the active and inactive Impacts based on the param selectAll
	 * 
	 * @param selectAll
	 *            - If this is false, then it fetches only the active Impacts,
	 *            else, it fetches both the active and the inactive Impacts
	 * @return - HashMap<Long, String> {Impact ID ---> Impact Name}
	 * @throws Exception
	 */
	public HashMap<Long, String> getImpactsDefinition(boolean selectAll) throws Exception {
		List<String> tableNames = new ArrayList<>();
        tableNames.add("ImpactDefinition");
        // Active and all impacts are cached under separate names, each registered against the
        // ImpactDefinition table.
        String cacheName = selectAll ? "ALL_IMPACT_DETAILS" : "ACTIVE_IMPACT_DETAILS";
        HashMap<Long, String> impactMap = (HashMap) CacheManager.getCacheRepository().getFromCache(cacheName, tableNames, true);
        // On a cache miss the map is rebuilt from the database and cached. An empty table caches
        // an empty map.
        if (impactMap == null) {
			Criteria cr = null;
			if(!selectAll) {
	            cr = new Criteria(Column.getColumn("ImpactDefinition", "ISDELETED"), Boolean.FALSE, 0);
			}
			DataObject impactDO = getAllImpactDO(cr, null);
            Iterator iter = impactDO.getRows("ImpactDefinition");
            impactMap = new HashMap<>();
            while (iter.hasNext()) {
                Row row = (Row) iter.next();
                impactMap.put((Long) row.get("IMPACTID"), (String) row.get("NAME"));
            }
            CacheManager.getCacheRepository().addToCache(cacheName, impactMap, tableNames);
        }
        // Returns a shallow copy so that callers, such as getActiveImpactsDefinition, can add
        // entries without changing the cached map.
        return (HashMap) impactMap.clone();
	}
	
	/**
     * This function gets the impact id based on impact name 
     * 
     * @param impactName
     * @param currentImpactId
     * @return
     * @throws Exception
     */
	public Long getImpactId(String impactName, Long currentImpactId) throws Exception {
		// The name match ignores case, and the first match wins. HashMap order is unspecified, so
		// with duplicate names the returned id is not fixed. A null impactName never matches and
		// yields null.
		HashMap<Long, String> impacts = getActiveImpactsDefinition(currentImpactId);
		Iterator it = impacts.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry pair = (Map.Entry) it.next();
			if (((String) pair.getValue()).equalsIgnoreCase(impactName)) {
				return (Long) pair.getKey();
			}
		}
		return null;
	}
	
	/**
	 * This function gets the id and name of impact formatted for response of API V3
	 * 
	 * @param impactId
	 * @param selectAll
	 * @return - { "id": "12345", "name": "LOW" }
	 * @throws Exception
	 */
	public JSONObject getTrimmedImpactForAPI(Long impactId, Boolean selectAll) throws Exception {
		JSONObject impactJSON = null;
		if (impactId != null) {
			// selectAll is unboxed here, so it must not be null.
			HashMap impacts = getImpactsDefinition(selectAll);
			if (impacts.containsKey(impactId)) {
				// The id goes out as a string, for example 12345 becomes "12345".
				impactJSON = new JSONObject().put("id", impactId.toString()).put("name", impacts.get(impactId));
			}
		}
		return impactJSON;
	}
	
}
