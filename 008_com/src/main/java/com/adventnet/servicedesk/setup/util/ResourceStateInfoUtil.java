/*
 * Manages asset (resource) states in the ResourceState table: it adds, updates and deletes state
 * rows and answers per-state questions about ownership, scanning, read-only columns and linked
 * assets. Reads go through getAllResourceStateDO, which caches the whole table; other lookups
 * build derived caches (a JSON map keyed by state id, scannable ids, the Disposed/Expired ids, the
 * asset-association map) on top of it. getResourceStateDetails turns that JSON map into
 * single-state lookups, which updateResourceState and the isXxx checks use. Writes go through
 * ResourcesUtil and record an audit entry with ServiceDeskUtil.populateSystemLog, whether they
 * succeed or fail.
 */
package com.adventnet.servicedesk.setup.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.common.util.CommonAssetUtil;
import com.adventnet.servicedesk.util.CacheUtil;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ResourceStateInfoUtil {

	/**
	 * Lazily created shared instance; the class keeps no other fields, so all state lives in the
	 * cache and the database.
	 */
	private static ResourceStateInfoUtil util = null;

	public static ResourceStateInfoUtil getInstance() throws Exception {
		if (util == null) {
			util = new ResourceStateInfoUtil();
		}
		return util;
	}

	public String addResourceState(Long createdBy, String resourceState,
			String stateDescription, Boolean isOwnershipEnabled, Boolean isOwnerMandatory, Boolean isScanEnabled)
			throws Exception {

		// Only a blank or whitespace-only name is rejected here; a null name passes this check and
		// goes on to the insert.
		if (resourceState != null && resourceState.trim().equals("")) {
			ServiceDeskUtil.getInstance().populateSystemLog("Admin",
					"Resource State", "Error while adding resource state.", "",
					1, 1);
			return "Error : Asset State name cannot be empty";
		}

		try {

			DataObject dObj = ResourcesUtil.getInstance().constructDataObject();
			StringBuffer resourceBuf = new StringBuffer();

			Row pgl = new Row("ResourceState");

			pgl.set("CREATEDBY", createdBy);
			pgl.set("DISPLAYSTATE", resourceState);
			// STATEDESC receives the state name, not the description, so it mirrors DISPLAYSTATE;
			// deleteResourceState matches default states on this column.
			pgl.set("STATEDESC", resourceState);
			pgl.set("DESCRIPTION", stateDescription);
			pgl.set("MAINTAINOWNERSHIP", isOwnershipEnabled);
			pgl.set("ISOWNERSHIPMANDATORY", isOwnerMandatory);
			pgl.set("ISSCANENABLED", isScanEnabled);

			dObj.addRow(pgl);
			// Builds the human-readable audit text that is logged after the insert.
			resourceBuf.append("Resource State: \"" + resourceState + "\", ");
			resourceBuf.append("State Description: \""
					+ stateDescription + "\"");
			resourceBuf.append("Assign Ownership: \""
					+ isOwnershipEnabled + "\"");
			resourceBuf.append("Ownership Required: \""
					+ isOwnerMandatory + "\"");
			resourceBuf.append("Enable Scan: \""
					+ isScanEnabled + "\"");
			// The returned DataObject carries the inserted row, from which the new RESOURCESTATEID
			// is read below.
			dObj = ResourcesUtil.getInstance().add(dObj);
			ServiceDeskUtil.getInstance().populateSystemLog("Admin",
					"Resource State", resourceBuf.toString(), "", 2, 1);

			if (dObj.containsTable("ResourceState")) {
				Iterator userRows = dObj.getRows("ResourceState");
				if (userRows.hasNext()) {
					pgl = (Row) userRows.next();
					// On success the caller gets the new id as a string, while every failure path
					// returns text starting with "Error : ".
					return pgl.get("RESOURCESTATEID").toString();
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
			ServiceDeskUtil.getInstance().populateSystemLog("Admin",
					"Resource State", "Error while adding resource state.",
					e.toString(), 1, 1);
			return "Error : " + e.getMessage();

		}

		// Reached only when the add returned no ResourceState row.
		return "Error : Unable to add Resource State " + resourceState;
	}

	/**
	 * Returns the whole ResourceState table, sorted by RESOURCESTATEID, from the cache, querying
	 * and caching it on a miss; every other reader in this class starts from this object.
	 */
	public DataObject getAllResourceStateDO() throws Exception {
		List<String> tableNames = new ArrayList<String>(1);
		tableNames.add("ResourceState");

		DataObject resourceStateDO = (DataObject) CacheUtil
				.getFromCache("RESOURCESTATE_DO", "ResourceState");

		if (resourceStateDO == null) {
			SelectQueryImpl sq = new SelectQueryImpl(
					Table.getTable("ResourceState"));
			sq.addSelectColumn(Column.getColumn("ResourceState", "*"));
			sq.addSortColumn(new SortColumn(Column.getColumn("ResourceState",
					"RESOURCESTATEID"), true));

			resourceStateDO = DataAccessUtil.getInstance().get(sq);

			// Stored under the region "RESOURCESTATE_DO" and key "ResourceState", together with
			// the ResourceState table name.
			CacheUtil.addToCache("RESOURCESTATE_DO", "ResourceState",
					resourceStateDO, tableNames);
		}
		return resourceStateDO;
	}

	/**
	 * Maps each state id, as a string, to its row as JSON, e.g. {"2": {...}};
	 * getResourceStateDetails reads single states from this map.
	 */
	public JSONObject getAllResourceStatesAsJSON() throws Exception {
		JSONObject resourceStateJSON = (JSONObject) CacheUtil
				.getFromCache("RESOURCESTATE_JSON", "ResourceState");

		if (resourceStateJSON == null) {
			resourceStateJSON = new JSONObject();

			DataObject daOb = getAllResourceStateDO();
			Iterator itr = daOb.getRows("ResourceState");

			while (itr.hasNext()) {
				Row row = (Row) itr.next();

				Long resStateId = (Long) row.get("RESOURCESTATEID");

				// Values come from Row.getAsJSON; callers read their fields with lower-cased
				// column names such as "maintainownership".
				resourceStateJSON.put(resStateId.toString(), row.getAsJSON());
			}

			List tableNames = new ArrayList();
			tableNames.add("ResourceState");

			CacheUtil.addToCache("RESOURCESTATE_JSON", "ResourceState",
					resourceStateJSON, tableNames);
		}

		return resourceStateJSON;
	}

	/**
	 * Returns "success", "default_state" when the id belongs to one of the five built-in states,
	 * or the exception message on failure.
	 */
	public String deleteResourceState(String resourcestateid) throws Exception {

		String message = "success";
		try {
			// The id is passed as a string and matched against RESOURCESTATEID; the same criteria
			// is used both to look up the cached row and to delete.
			Criteria c = new Criteria(Column.getColumn("ResourceState",
					"RESOURCESTATEID"), resourcestateid, 0);

			DataObject statesObject = getAllResourceStateDO();
			Iterator statesItr = statesObject.getRows("ResourceState", c);

			while (statesItr.hasNext()) {
				Row stateRow = (Row) statesItr.next();
				String[] defaultStates = { "In Store", "In Use", "In Repair",
						"Expired", "Disposed" }; // No i18n
				String stateValue = (String) stateRow.get("STATEDESC");
				for (int ind = 0; ind < defaultStates.length; ind++) {
					// Matching is on the exact STATEDESC text; a match returns before any delete
					// is issued.
					if (stateValue != null
							&& stateValue.equals(defaultStates[ind])) {
						return "default_state";
					}
				}
			}

			ResourcesUtil.getInstance().delete(c);

			ServiceDeskUtil.getInstance().populateSystemLog(
					"Admin",
					"Resource State",
					"Id: \"" + resourcestateid + "\" deleted.", "", 2,
					3);

			return message;
		} catch (Exception e) {
			e.printStackTrace();
			ServiceDeskUtil.getInstance().populateSystemLog("Admin",
					"Resource State", "Error while deleting resource state.",
					e.toString(), 1, 3);
			// Unlike the other error paths, this returns the bare exception message with no "Error
			// : " prefix.
			return e.getMessage();
		}

	}

	/**
	 * Writes only the columns whose value differs from the cached state and are not locked for
	 * this state id; the method returns "success" even when the id is not found and nothing is
	 * written.
	 */
	public String updateResourceState(Long resourceStateId, String resourcestate,
			String resourceStatedesc, Boolean isOwnershipEnabled,
			Boolean isOwnerMandatory, Boolean isScanEnabled)
			throws Exception {

		if (resourcestate != null && resourcestate.trim().equals("")) {

			ServiceDeskUtil.getInstance().populateSystemLog("Admin",
					"Resource State", "Error while updating resource state.", "",
					1, 2);
			return "Error : State name cannot be empty";
		}

		try {
			JSONObject stateJSON = getResourceStateDetails(resourceStateId);

			if (stateJSON != null) {

				// Old values come from the cached JSON, so they reflect the state as last cached,
				// not a fresh read.
				Boolean oldOwnership = stateJSON.optBoolean("MAINTAINOWNERSHIP".toLowerCase());
				Boolean oldOwnerMandated = stateJSON.optBoolean("ISOWNERSHIPMANDATORY".toLowerCase());
				Boolean oldScanSetting = stateJSON.optBoolean("ISSCANENABLED".toLowerCase());
				String  oldDescription = stateJSON.optString("DESCRIPTION".toLowerCase());
				String stateName = stateJSON.optString("DISPLAYSTATE".toLowerCase());

				List<String> nonEditableColumns = new ArrayList<String>();

				// For states listed by getReadOnlyStates, the column names in the array stored
				// under the state id are collected and skipped below, even if the caller changed
				// them.
				JSONObject readOnlyStates = getReadOnlyStates();
				if(resourceStateId != null && readOnlyStates.has(resourceStateId.toString())) {
					JSONArray arr = readOnlyStates.optJSONArray(resourceStateId.toString());

					for(int i=0;i<arr.length();i++) {
						nonEditableColumns.add((String)arr.get(i));
					}
				}

				StringBuffer resourceBuf = new StringBuffer();
				UpdateQuery uQuery = new UpdateQueryImpl("ResourceState");
				uQuery.setCriteria(new Criteria(Column.getColumn("ResourceState",
						"RESOURCESTATEID"), resourceStateId, 0));
				if(!stateName.equals(resourcestate) && !nonEditableColumns.contains("DISPLAYSTATE")){
					uQuery.setUpdateColumn("DISPLAYSTATE", resourcestate);
					// STATEDESC is kept equal to DISPLAYSTATE on rename, matching how
					// addResourceState fills both.
					uQuery.setUpdateColumn("STATEDESC", resourcestate);
					resourceBuf.append("Asset State Name Changed from \"" + stateName +" to " + resourcestate + "\"");
				}
				if(oldOwnership != isOwnershipEnabled && !nonEditableColumns.contains("MAINTAINOWNERSHIP")) {
					uQuery.setUpdateColumn("MAINTAINOWNERSHIP", isOwnershipEnabled);
					resourceBuf.append( "Assign Ownership Changed from \"" + oldOwnership + " to "+ isOwnershipEnabled +"\"");
				}
				if(oldOwnerMandated != isOwnerMandatory && !nonEditableColumns.contains("ISOWNERSHIPMANDATORY")) {
					uQuery.setUpdateColumn("ISOWNERSHIPMANDATORY", isOwnerMandatory);
					resourceBuf.append( "Is Ownership Mandatory Changed from \"" + oldOwnerMandated + " to "+ isOwnerMandatory +"\"");
				}
				if(oldScanSetting != isScanEnabled && !nonEditableColumns.contains("ISSCANENABLED")) {
					uQuery.setUpdateColumn("ISSCANENABLED", isScanEnabled);
					resourceBuf.append( "Enable Scan Changed From \"" + oldScanSetting + " to "+ isScanEnabled +"\"");
				}
				// DESCRIPTION never appears in any read-only list, so a changed description is
				// always written.
				if(!oldDescription.equals(resourceStatedesc)) {
					uQuery.setUpdateColumn("DESCRIPTION", resourceStatedesc);
					resourceBuf.append("Description Changed from \"" + oldDescription + " to "+ resourceStatedesc +"\"");
				}

				// The buffer gains text only when some column was set, so a non-empty buffer means
				// the update query has at least one column.
				if(resourceBuf.length() > 1) {
					ResourcesUtil.getInstance().update(uQuery);
				}

				// An audit entry is written even when nothing changed, carrying just the state
				// name.
				ServiceDeskUtil.getInstance().populateSystemLog("Admin",
						"Resource State", "ResourceState: \"" + resourcestate + "\", "
								+ resourceBuf.toString(), "", 2, 2);
			}

			return "success";

		} catch (Exception e) {
			e.printStackTrace();
			ServiceDeskUtil.getInstance().populateSystemLog("Admin",
					"Resource State", "Error while updating resource state.",
					e.toString(), 1, 2);
			return "Error : " + e.getMessage();
		}

	}

	/**
	 * Returns an iterator over the cached rows whose CREATEDBY passes the criteria against -1, or
	 * null when the table is absent or reading fails.
	 */
	public Iterator getAllManuallyCreatedResourceStates() {
		Iterator resourceStateRows = null;
		try {

			DataObject resourceStateDO = getAllResourceStateDO();
			if (!resourceStateDO.containsTable("ResourceState")) {
				return null;
			}
			Criteria c = new Criteria(Column.getColumn("ResourceState",
                    "CREATEDBY"), Integer.valueOf(-1), 1);
			resourceStateRows = resourceStateDO.getRows("ResourceState", c);

		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}

		return resourceStateRows;
	}

	/**
	 * Returns null for a null id or an id missing from the cached JSON map.
	 */
	public JSONObject getResourceStateDetails(Long resourceStateId) throws Exception {
		JSONObject stateJSON = null;
		if (resourceStateId != null) {
			JSONObject resStatesJSON = getAllResourceStatesAsJSON();

			if (resStatesJSON != null) {
				stateJSON = resStatesJSON.optJSONObject(resourceStateId.toString());
			}
		}
		return stateJSON;
	}

	/**
	 * Defaults to false for a null or unknown id; optBoolean also yields false when the field is
	 * absent.
	 */
	public Boolean isOwnershipEnabled(Long resourceStateId) throws Exception {
		Boolean isOwnershipEnabled = false;
		if (resourceStateId != null) {
			JSONObject stateJSON = getResourceStateDetails(resourceStateId);
			if(stateJSON != null) {
				isOwnershipEnabled = stateJSON.optBoolean("MAINTAINOWNERSHIP".toLowerCase());
			}
		}

		return isOwnershipEnabled;
	}

	public Boolean isOwnershipMandatory(Long resourceStateId) throws Exception {
		Boolean isOwnershipMandatory = false;
		if (resourceStateId != null) {
			JSONObject stateJSON = getResourceStateDetails(resourceStateId);
			if(stateJSON != null) {
				isOwnershipMandatory = stateJSON.optBoolean("ISOWNERSHIPMANDATORY".toLowerCase());
			}
		}
		return isOwnershipMandatory;
	}

	/**
	 * Returns the ids of states whose ISSCANENABLED is true, cached under "SCANNABLE_STATES";
	 * returns null, not an empty array, when no state qualifies.
	 */
	public Long[] getScanEnabledStates() throws Exception {
		Long scanableStates[] = null;

		scanableStates = (Long[]) CacheUtil.getFromCache("RESOURCESTATE_DO","SCANNABLE_STATES");

		if(scanableStates == null) {
			List<Long> resourceStates = new ArrayList<Long>();

			DataObject daOb = getAllResourceStateDO();
			if(daOb != null) {
				Criteria cri = new Criteria(Column.getColumn("ResourceState","ISSCANENABLED"), Boolean.valueOf(true), 0);

				Iterator<?> itr = daOb.getRows("ResourceState",cri);

				while(itr.hasNext()) {
					Row row = (Row) itr.next();
					if(row != null) {
						Long resourceStateId = (Long) row.get("RESOURCESTATEID");

						if(resourceStateId != null) {
							resourceStates.add(resourceStateId);
						}
					}
				}
			}

			if(!resourceStates.isEmpty()) {
				scanableStates = new Long[resourceStates.size()];

				for(int i=0;i<resourceStates.size();i++) {
					scanableStates[i] = resourceStates.get(i);
				}
			}

			// A null result is not cached, so while no state has scanning enabled each call
			// rescans the table.
			if(scanableStates != null) {
				List tableNames = new ArrayList();
				tableNames.add("ResourceState");

				CacheUtil.addToCache("RESOURCESTATE_DO","SCANNABLE_STATES",scanableStates,tableNames);
			}
		}

		return scanableStates;
	}

	public Boolean isScanEnabled(Long resourceStateId) throws Exception {
		Boolean isScanEnabled = false;

		if(resourceStateId != null) {
			JSONObject resourceStateJSON = getResourceStateDetails(resourceStateId);
			if(resourceStateJSON != null) {
				isScanEnabled = resourceStateJSON.optBoolean("ISSCANENABLED".toLowerCase());
			}
		}

		return isScanEnabled;
	}

	/**
	 * Builds, for each built-in state found, the list of columns updateResourceState must not
	 * change, keyed by state id as a string. One list is trimmed and extended between puts: at the
	 * Disposed and In Use puts it holds all four columns, at In Store three (no ISSCANENABLED), at
	 * In Repair only DISPLAYSTATE, and at Expired DISPLAYSTATE and ISSCANENABLED.
	 */
	public JSONObject getReadOnlyStates() throws Exception {
		JSONObject stateJSON = new JSONObject();
		List<String> nonEditableList = new ArrayList<String>();
		nonEditableList.add("DISPLAYSTATE");
		nonEditableList.add("ISOWNERSHIPMANDATORY");
		nonEditableList.add("ISSCANENABLED");
		nonEditableList.add("MAINTAINOWNERSHIP");

		// A state whose id lookup returns null is simply left out of the result.
		Long stateId = CommonAssetUtil.getInstance().getAssetStateId("Disposed");

		if(stateId != null) {
			stateJSON.put(stateId.toString(), nonEditableList);
		}

		stateId = CommonAssetUtil.getInstance().getAssetStateId("In Use");

		if(stateId != null) {
			stateJSON.put(stateId.toString(), nonEditableList);
		}

		nonEditableList.remove("ISSCANENABLED");

		stateId = CommonAssetUtil.getInstance().getAssetStateId("In Store");

		if(stateId != null) {
			stateJSON.put(stateId.toString(), nonEditableList);
		}

		nonEditableList.remove("MAINTAINOWNERSHIP");
		nonEditableList.remove("ISOWNERSHIPMANDATORY");

		stateId = CommonAssetUtil.getInstance().getAssetStateId("In Repair");

		if(stateId != null) {
			stateJSON.put(stateId.toString(), nonEditableList);
		}

		nonEditableList.add("ISSCANENABLED");

		stateId = CommonAssetUtil.getInstance().getAssetStateId("Expired");

		if(stateId != null) {
			stateJSON.put(stateId.toString(), nonEditableList);
		}

		return stateJSON;
	}

	/**
	 * Reports whether any Resources row points at the given state, using a map of every state id
	 * to a boolean that is cached under "STATE_RESOURCE_ASSOCIATION".
	 */
	public Boolean isAssetsAssociated(Long resourceStateId) throws Exception {
		Boolean isAssetsAssociated = false;

		JSONObject stateJSON = null;

		if (resourceStateId != null) {

			stateJSON = (JSONObject) CacheUtil.getFromCache("RESOURCESTATE_DO",
					"STATE_RESOURCE_ASSOCIATION");

			if(stateJSON == null) {
				SelectQueryImpl sql = new SelectQueryImpl(
						Table.getTable("ResourceState"));

				String[] resStateId = { "RESOURCESTATEID" };
				// The same RESOURCESTATEID column is used on both sides of the join, so each state
				// row is paired with the Resources rows that carry its id.
				Join resJoin = new Join("ResourceState","Resources",resStateId,resStateId, 1);

				sql.addJoin(resJoin);
				sql.addSelectColumn(Column.getColumn("ResourceState","RESOURCESTATEID"));
				sql.addSelectColumn(Column.getColumn("Resources","RESOURCEID"));
				sql.addSelectColumn(Column.getColumn("Resources","RESOURCESTATEID"));

				DataObject stateDO = DataAccessUtil.getInstance().get(sql);

				// If the query returns nothing, the map stays null and is not cached, so the
				// method returns false and queries again on the next call.
				if(!stateDO.isEmpty()) {
					stateJSON = new JSONObject();
					Iterator itr = stateDO.getRows("ResourceState");
					while(itr.hasNext()){
						Boolean isAssetAvailable = false;
						Row row = (Row) itr.next();

						if(row != null) {
							Long stateId = (Long) row.get("RESOURCESTATEID");

							if(stateId != null){
								Criteria cri = new Criteria(Column.getColumn("Resources","RESOURCESTATEID"), stateId, 0);

								// Any single matching Resources row is enough to mark the state as
								// having assets.
								Row row1 = stateDO.getRow("Resources",cri);

								if(row1 != null) {
									isAssetAvailable = true;
								}

								stateJSON.put(stateId.toString(), isAssetAvailable);
							}
						}
					}

					List tableNames = new ArrayList();
					tableNames.add("Resources");
					tableNames.add("ResourceState");

					// Cached together with both table names, since the answer depends on Resources
					// as well as ResourceState.
					CacheUtil.addToCache("RESOURCESTATE_DO", "STATE_RESOURCE_ASSOCIATION", stateJSON, tableNames);

				}
			}

			if(stateJSON != null) {
				isAssetsAssociated = stateJSON.optBoolean(resourceStateId.toString());
			}
		}

		return isAssetsAssociated;
	}

	/**
	 * Uses List.contains, so the id is compared with the cached Long ids by equals; a null id
	 * returns false.
	 */
	public Boolean isDisposedORExpiredStateId (Long resourceStateId) throws Exception {
		Boolean isDisposedORExpired = false;

		if(resourceStateId != null) {
			ArrayList disposedAndExpiredStates = getDisposedAndExpiredStates();

			if(!disposedAndExpiredStates.isEmpty()) {
				isDisposedORExpired = disposedAndExpiredStates.contains(resourceStateId);
			}
		}

		return isDisposedORExpired;
	}

	/**
	 * Collects the ids of the states whose DISPLAYSTATE matches "Disposed" or "Expired"; an empty
	 * list is still cached, so it is not rebuilt on later calls.
	 */
	public ArrayList getDisposedAndExpiredStates() throws Exception {
		ArrayList disposedAndExpiredStates = (ArrayList) CacheUtil.getFromCache("RESOURCESTATE_JSON","EXPIRED_DISPOSED_STATES");

		if(disposedAndExpiredStates == null) {
			disposedAndExpiredStates = new ArrayList();

			String[] states = new String[] { "Disposed", "Expired" };
			Criteria cri = new Criteria(Column.getColumn("ResourceState","DISPLAYSTATE"), states, 8);

			DataObject resStateDO = getAllResourceStateDO();
			Iterator itr = resStateDO.getRows("ResourceState", cri);

			while (itr.hasNext()) {
				Row row = (Row) itr.next();

				if(row != null) {
					Long stateId = (Long) row.get("RESOURCESTATEID");

					disposedAndExpiredStates.add(stateId);
				}
			}

			List tableNames = new ArrayList();
			// Cached only against the Resources table name, not ResourceState.
			tableNames.add("Resources");

			CacheUtil.addToCache("RESOURCESTATE_JSON","EXPIRED_DISPOSED_STATES",disposedAndExpiredStates, tableNames);
		}

		return disposedAndExpiredStates;
	}

	/**
	 * Looks up the id of the state whose DISPLAYSTATE is "Disposed", cached under
	 * "DISPOSED_STATE".
	 */
	public Long getDisposedStateID() throws Exception {
		Long disposedStateId = (Long) CacheUtil.getFromCache("RESOURCESTATE_JSON","DISPOSED_STATE");

		if(disposedStateId == null) {

			Criteria cri = new Criteria(Column.getColumn("ResourceState","DISPLAYSTATE"), "Disposed", 0);

			DataObject resStateDO = getAllResourceStateDO();
			Iterator itr = resStateDO.getRows("ResourceState", cri);

			while (itr.hasNext()) {
				Row row = (Row) itr.next();

				if(row != null) {
					// If several rows match, the last one read wins; with rows sorted by id, that
					// is the highest id.
					disposedStateId = (Long) row.get("RESOURCESTATEID");
				}
			}

			List tableNames = new ArrayList();
			tableNames.add("ResourceState");

			// When no row matches, null is stored and the null check above makes the next call
			// search again.
			CacheUtil.addToCache("RESOURCESTATE_JSON","DISPOSED_STATE",disposedStateId, tableNames);
		}

		return disposedStateId;
	}

}
