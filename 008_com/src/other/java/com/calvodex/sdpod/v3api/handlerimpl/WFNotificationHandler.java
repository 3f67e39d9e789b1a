/*
 * Handles the workflow notification action entity by splitting its recipients (users, org roles
 * and placeholders) into TO and CC lists and storing that split in a TYPE column. On create and
 * edit, each TO/CC pair is merged into one combined array before the parent handler builds the
 * DataObject, and then each recipient row is tagged "to" or "cc". On read, the parent builds the
 * bean, the combined arrays are split back into TO and CC by filtering rows on TYPE, and the
 * combined keys are removed from the response. Sub-requests inherit three workflow transient
 * values from their parent request before normal handling.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.WFNotificationBean;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class WFNotificationHandler extends CachedEntityHandler {

	public WFNotificationHandler(Entity entity) {
		super(entity);
	}

	private static Logger logger = Logger.getLogger(WFNotificationHandler.class.getName());

	@Override
	protected DataObject convertToDO(APIRequest apiRequest) throws Exception {
		WFNotificationBean inputJSON = (WFNotificationBean) apiRequest.inputData.getCurrentBeanObject();
		// The combined arrays are set only when non-empty, so a create with no recipients of a
		// kind leaves that combined field as the input had it.
		JSONArray userArray = getAllValuesAsArr(inputJSON.getTOUsers(), inputJSON.getCCUsers());
		if (userArray.length() > 0) {
			inputJSON.setAllUsers(userArray);
		}
		JSONArray orgRolesArray = getAllValuesAsArr(inputJSON.getTOOrgRoles(), inputJSON.getCCOrgRoles());
		if (orgRolesArray.length() > 0) {
			inputJSON.setAllOrgRoles(orgRolesArray);
		}
		JSONArray placeHoldersArray = getAllValuesAsArr(inputJSON.getTOPlaceholders(), inputJSON.getCCPlaceholders());
		if (placeHoldersArray.length() > 0) {
			inputJSON.setAllPlaceholders(placeHoldersArray);
		}
		// The combined arrays must be in the bean before this call, because the parent conversion
		// reads the bean. The TYPE tagging can only run afterwards, once the recipient rows exist.
		DataObject actionobj = super.convertToDO(apiRequest);
		// Tagging is skipped when the parent produced no WFNotificationAction rows.
		if (actionobj != null && actionobj.containsTable("WFNotificationAction")) {
			setUserNotifyTypeInDO(actionobj, inputJSON);
			setPlaceHolderNotifyTypeInDO(actionobj, inputJSON);
			setOrgRoleNotifyTypeInDO(actionobj, inputJSON);
		}

		return actionobj;
	}

	/**
	 * Walks every row of the table and sets columnName to "to" when the row's id is in toIds, or
	 * to "cc" when it is in ccIds. TO is checked first, so an id listed in both gets "to". The
	 * lists are changed in place, so callers pass fresh copies.
	 */
	public void setNotifyFieldTypeInDO(DataObject doObj, String tableName, String columnName, String compareColumnName,
			ArrayList<Long> toIds, ArrayList<Long> ccIds) throws Exception {
		if (doObj != null && doObj.containsTable(tableName)) {
			Iterator userItr = doObj.getRows(tableName);
			while (userItr.hasNext()) {
				Row typeRow = (Row) userItr.next();
				// Ids are matched with equals on Long, so the lists must hold Long values, not
				// Integer.
				Long userId = (Long) typeRow.get(compareColumnName);
				if (toIds.contains(userId)) {
					typeRow.set(columnName, "to");
					// Because userId is a Long, this calls remove(Object) and drops only the first
					// match. For example, with toIds [5] and ccIds [5], a first row with id 5 gets
					// "to" and a second row with id 5 gets "cc".
					toIds.remove(userId);
				} else if (ccIds.contains(userId)) {
					typeRow.set(columnName, "cc");
					ccIds.remove(userId);
				}
				// Every row is written back, including rows that matched neither list and whose
				// TYPE is left as it was.
				doObj.updateRow(typeRow);
			}
		}
	}

	public void setUserNotifyTypeInDO(DataObject doObj, WFNotificationBean notifyAction) throws Exception {
		// Only the map keys are used: each key is an id compared with the USERID column. The JSON
		// values are ignored here.
		HashMap<Long, JSONObject> toUsers = notifyAction.getNotifyArrAsMap(notifyAction.getTOUsers());
		HashMap<Long, JSONObject> ccUsers = notifyAction.getNotifyArrAsMap(notifyAction.getCCUsers());
		setNotifyFieldTypeInDO(doObj, "WF_Notify_Users", "TYPE", "USERID", new ArrayList<>(toUsers.keySet()),
				new ArrayList<>(ccUsers.keySet()));
	}

	public void setPlaceHolderNotifyTypeInDO(DataObject doObj, WFNotificationBean notifyAction) throws Exception {
		HashMap<Long, JSONObject> toPlaceHolders = notifyAction.getNotifyArrAsMap(notifyAction.getTOPlaceholders());
		HashMap<Long, JSONObject> ccPlaceHolders = notifyAction.getNotifyArrAsMap(notifyAction.getCCPlaceholders());
		setNotifyFieldTypeInDO(doObj, "WF_Notify_PlaceHolders", "TYPE", "PLACEHOLDERID",
				new ArrayList<>(toPlaceHolders.keySet()), new ArrayList<>(ccPlaceHolders.keySet()));
	}

	public void setOrgRoleNotifyTypeInDO(DataObject doObj, WFNotificationBean notifyAction) throws Exception {
		HashMap<Long, JSONObject> toOrgRoles = notifyAction.getNotifyArrAsMap(notifyAction.getTOOrgRoles());
		HashMap<Long, JSONObject> ccOrgRoles = notifyAction.getNotifyArrAsMap(notifyAction.getCCOrgRoles());
		setNotifyFieldTypeInDO(doObj, "WF_Notify_Org_Roles", "TYPE", "ORG_ROLEID",
				new ArrayList<>(toOrgRoles.keySet()), new ArrayList<>(ccOrgRoles.keySet()));
	}

	@Override
	protected EntityBeanObject convertToJSON(APIRequest apiRequest, DataObject dobj) throws Exception {
		// The order matters: the parent bean still carries the combined arrays, which the three
		// setters below need before those keys are removed.
		WFNotificationBean notifyBean = (WFNotificationBean) super.convertToJSON(apiRequest, dobj);
		setNotifyUserInBean(dobj, notifyBean);
		setNotifyPlaceHoldersInBean(dobj, notifyBean);
		setNotifyOrgRolesInBean(dobj, notifyBean);
		// removing the combined notify keys
		notifyBean.remove("notify_users");
		notifyBean.remove("notify_org_roles");
		notifyBean.remove("notify_placeholders");
		return notifyBean;
	}

	/**
	 * Returns null only when dobj is null. Otherwise the map always has "to" and "cc" keys, left
	 * as empty arrays when the table is absent. Each array holds the objMap entries for rows
	 * matching that type, in row order. Rows whose id has no objMap entry are dropped.
	 */
	public HashMap<String, JSONArray> getTOAndCCArrayFromDO(DataObject dobj, String tablename, String columnName,
			String compareColoumn, HashMap<Long, JSONObject> objMap) throws Exception {
		if (dobj != null) {
			HashMap<String, JSONArray> toAndCcMap = new HashMap<>();
			toAndCcMap.put("to", new JSONArray());
			toAndCcMap.put("cc", new JSONArray());
			// The loop iterates over a copy of the key set because it puts new values into
			// toAndCcMap while looping.
			HashSet<String> typeSet = new HashSet<>(toAndCcMap.keySet());
			for (String type : typeSet) {
				if (dobj.containsTable(tablename)) {
					JSONArray objArr = new JSONArray();
					// This selects only the rows whose TYPE column matches the current type
					// string.
					Criteria toCrit = new Criteria(Column.getColumn(tablename, columnName), type, 0, false);
					Iterator toItr = dobj.getRows(tablename, toCrit);
					while (toItr.hasNext()) {
						Row toRow = (Row) toItr.next();
						Long id = (Long) toRow.get(compareColoumn);
						if (objMap.containsKey(id)) {
							objArr.put(objMap.get(id));
						}
					}
					toAndCcMap.put(type, objArr);
				}
			}
			return toAndCcMap;
		}
		return null;
	}

	public void setNotifyUserInBean(DataObject dobj, WFNotificationBean notifyBean) throws Exception {
		// Works only when the bean has a non-empty combined array. TO and CC are replaced only
		// when their filtered arrays are non-empty, so an empty split keeps whatever the bean
		// already held.
		if (notifyBean.getAllUsers() != null && notifyBean.getAllUsers().length() > 0) {
			HashMap<Long, JSONObject> userMap = notifyBean.getNotifyArrAsMap(notifyBean.getAllUsers());
			HashMap<String, JSONArray> userTOAndCCMap = getTOAndCCArrayFromDO(dobj, "WF_Notify_Users", "TYPE", "USERID",
					userMap);
			if (userTOAndCCMap != null) {
				if (userTOAndCCMap.get("to").length() > 0) {
					notifyBean.setTOUsers(userTOAndCCMap.get("to"));
				}
				if (userTOAndCCMap.get("cc").length() > 0) {
					notifyBean.setCCUsers(userTOAndCCMap.get("cc"));
				}
			}
		}
	}

	public void setNotifyOrgRolesInBean(DataObject dobj, WFNotificationBean notifyBean) throws Exception {
		// Same split as for users, applied to WF_Notify_Org_Roles rows keyed by ORG_ROLEID.
		if (notifyBean.getAllOrgRoles() != null && notifyBean.getAllOrgRoles().length() > 0) {
			HashMap<Long, JSONObject> orgRoleMap = notifyBean.getNotifyArrAsMap(notifyBean.getAllOrgRoles());
			HashMap<String, JSONArray> orgTOAndCCMap = getTOAndCCArrayFromDO(dobj, "WF_Notify_Org_Roles", "TYPE",
					"ORG_ROLEID", orgRoleMap);
			if (orgTOAndCCMap != null) {
				if (orgTOAndCCMap.get("to").length() > 0) {
					notifyBean.setTOOrgRoles(orgTOAndCCMap.get("to"));
				}
				if (orgTOAndCCMap.get("cc").length() > 0) {
					notifyBean.setCCOrgRoles(orgTOAndCCMap.get("cc"));
				}
			}
		}
	}

	public void setNotifyPlaceHoldersInBean(DataObject dobj, WFNotificationBean notifyBean) throws Exception {
		// Same split as for users, applied to WF_Notify_PlaceHolders rows keyed by PLACEHOLDERID.
		if (notifyBean.getAllPlaceholders() != null && notifyBean.getAllPlaceholders().length() > 0) {
			HashMap<Long, JSONObject> placeHolderMap = notifyBean.getNotifyArrAsMap(notifyBean.getAllPlaceholders());
			HashMap<String, JSONArray> placeHolderTOAndCCMap = getTOAndCCArrayFromDO(dobj, "WF_Notify_PlaceHolders",
					"TYPE", "PLACEHOLDERID", placeHolderMap);
			if (placeHolderTOAndCCMap != null) {
				if (placeHolderTOAndCCMap.get("to").length() > 0) {
					notifyBean.setTOPlaceholders(placeHolderTOAndCCMap.get("to"));
				}
				if (placeHolderTOAndCCMap.get("cc").length() > 0) {
					notifyBean.setCCPlaceholders(placeHolderTOAndCCMap.get("cc"));
				}
			}
		}
	}

	/**
	 * Concatenates TO first and then CC, skipping null or empty inputs, and never returns null.
	 * Duplicates are kept. For example, TO [a] and CC [b, c] give [a, b, c]. A non-object element
	 * makes getJSONObject throw.
	 */
	public JSONArray getAllValuesAsArr(JSONArray toArray, JSONArray ccArray) throws Exception {
		JSONArray valueArray = new JSONArray();
		if (toArray != null && toArray.length() > 0) {
			for (int i = 0; i < toArray.length(); i++) {
				JSONObject arrObj = toArray.getJSONObject(i);
				valueArray.put(arrObj);
			}
		}
		if (ccArray != null && ccArray.length() > 0) {
			for (int i = 0; i < ccArray.length(); i++) {
				JSONObject arrObj = ccArray.getJSONObject(i);
				valueArray.put(arrObj);
			}
		}
		return valueArray;
	}

	@Override
	protected void updateDOForEdit(APIRequest apiRequest, DataObject dobj) throws Exception {
		// Unlike create, every combined array is always set here, as an empty array when there are
		// no recipients. The parent edit therefore always sees the combined field.
		WFNotificationBean inputJSON = (WFNotificationBean) apiRequest.inputData.getCurrentBeanObject();
		JSONArray userArray = getAllValuesAsArr(inputJSON.getTOUsers(), inputJSON.getCCUsers());
		if (userArray.length() > 0) {
			inputJSON.setAllUsers(userArray);
		} else {
			inputJSON.setAllUsers(new JSONArray());
		}
		JSONArray orgRolesArray = getAllValuesAsArr(inputJSON.getTOOrgRoles(), inputJSON.getCCOrgRoles());
		if (orgRolesArray.length() > 0) {
			inputJSON.setAllOrgRoles(orgRolesArray);
		} else {
			inputJSON.setAllOrgRoles(new JSONArray());
		}
		JSONArray placeHoldersArray = getAllValuesAsArr(inputJSON.getTOPlaceholders(), inputJSON.getCCPlaceholders());
		if (placeHoldersArray.length() > 0) {
			inputJSON.setAllPlaceholders(placeHoldersArray);
		} else {
			inputJSON.setAllPlaceholders(new JSONArray());
		}
		// TYPE tagging runs after the parent has applied the edit, so it works on the rows as they
		// are after the update.
		super.updateDOForEdit(apiRequest, dobj);
		if (dobj != null && dobj.containsTable("WFNotificationAction")) {
			setUserNotifyTypeInDO(dobj, inputJSON);
			setPlaceHolderNotifyTypeInDO(dobj, inputJSON);
			setOrgRoleNotifyTypeInDO(dobj, inputJSON);
		}

	}

	@Override
	public EntityBeanObject getPartialData(Long id) throws Exception {
		// Fetches the action through an internal GET call made as the current request's user.
		APIRequest apiReq = SDPAPIUtil.invokeAPICall("wfnotificationaction", id, EntityOperation.GET, null, null, null,
				true, APIContext.getAPIRequest().userId, true, null);
		// Returns null when the call fails or gives no result.
		if (SDPAPIUtil.isAPICallSuccessfull(apiReq) && apiReq.result != null) {
			// Internal fields are stripped before the result JSON is built, so they do not reach
			// the returned bean.
			apiReq.result.removeInternalFields(apiReq.entity);
			JSONObject responseObj = apiReq.er.getResultJSON(EntityOperation.GET);
			// The cast relies on the GET result holding a WFNotificationBean under the
			// "wfnotificationaction" key.
			WFNotificationBean notifyBeanObj = (WFNotificationBean) responseObj.getJSONObject("wfnotificationaction");
			return notifyBeanObj;
		}
		return null;
	}

	@Override
	public void handleAPICall(APIRequest request) throws Exception {
		// For sub-requests, each of the three workflow transient values is copied from the parent
		// only when present, so a missing value leaves the sub-request's own value untouched. The
		// copy happens before super.handleAPICall so the values are visible during handling.
		if (request.isSubRequest()) {
			APIRequest parentRequest = ((APIRequest.SubApiRequest) request).getParentRequest();
			if ((parentRequest.getTransientValue("WFRULE_TRANSIENT_OBJECT")) != null) {
				request.setTransientValue("WFRULE_TRANSIENT_OBJECT",
						parentRequest.getTransientValue("WFRULE_TRANSIENT_OBJECT"));
			}
			if (parentRequest.getTransientValue("WORKFLOW_META_DETAILS") != null) {
				request.setTransientValue("WORKFLOW_META_DETAILS",
						parentRequest.getTransientValue("WORKFLOW_META_DETAILS"));
			}
			if ((parentRequest.getTransientValue("WFACTION_TRANSIENT_OBJECT")) != null) {
				request.setTransientValue("WFACTION_TRANSIENT_OBJECT",
						parentRequest.getTransientValue("WFACTION_TRANSIENT_OBJECT"));
			}

		}
		super.handleAPICall(request);
	}
	
	/**
	 * Builds a bean holding only the entity's partial fields from newdo. A collection field
	 * becomes an array of that column's value from every row, in row order. A scalar field takes
	 * the first row's value. A field whose table is absent from newdo is left out.
	 */
	protected EntityBeanObject getPartialFieldsForParentHistory(DataObject newdo) throws Exception {
    	EntityBeanObject partialObject =EntityBeanObject.getNewBeanObject(entity);
    	List<Field> partialFields = EntityFields.getPartialFields(this.entity);
    	for(Field field : partialFields){
    		if( field.isCollection() && newdo.containsTable(field.getTableName()) ) {
				Iterator itr = newdo.getRows(field.getTableName());
				JSONArray val = new JSONArray();
				while(itr.hasNext()) {
					Row r = (Row)itr.next();
					Object value = r.get(field.getColumnName());
					val.put(value);
				}
				partialObject.put(field, val);
    		} else if(newdo.containsTable(field.getTableName())) {
    			Object val = newdo.getFirstValue(field.getTableName(),field.getColumnName());
    			partialObject.put(field, val);
    		}
    	}
    	return partialObject;
    }

}
