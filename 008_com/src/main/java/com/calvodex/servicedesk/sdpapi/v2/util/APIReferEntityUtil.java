/*
 * Resolves refer-entity IDs and display JSON, and checks entity IDs against database tables, using
 * the maps supplied by apiDeclUtil. For a refer entity it looks up a config array by type and
 * calls the named method through executeMethod, first trimming surplus arguments. For the entity
 * checks it builds an IN criteria from a table and ID column taken from the table-details map.
 * Display lookups fall back to a configured getter when no table is declared. getInstance must run
 * before any instance method, because it is what assigns apiDeclUtil.
 */
package com.calvodex.servicedesk.sdpapi.v2.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.servicedesk.framework.form.SDPBaseForm;
import com.calvodex.servicedesk.sdpapi.v2.framework.APIDeclarationsInterface;
import com.calvodex.servicedesk.sdpapi.v2.framework.APIReferEntityInterface;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class APIReferEntityUtil implements APIReferEntityInterface {
	private static APIReferEntityUtil referEntityUtil = null;
	/**
	 * Assigned only when getInstance first creates the instance. Every map lookup in this class
	 * goes through it.
	 */
	public static APIDeclarationsInterface apiDeclUtil = null;
	protected APIReferEntityUtil() {
	}
	public static synchronized APIReferEntityUtil getInstance() {
		if (APIReferEntityUtil.referEntityUtil == null) {
			APIReferEntityUtil.referEntityUtil = new APIReferEntityUtil();
			apiDeclUtil = APIDeclarationsUtil.getInstance();
		}
		return APIReferEntityUtil.referEntityUtil;
	}
	
	/**
	 * Returns null when the type has no entry. Surplus arguments are cut to the declared parameter
	 * count; for example, three args for ReferEntity_User, which declares two types, become the
	 * first two.
	 */
	public Long getReferEntityID(String type, Object[] args) throws Exception {
		Map tableMap = apiDeclUtil.getReferEntityNameToIDMap();
		if (tableMap.containsKey(type)) {
			Object[] config = (Object[])tableMap.get(type);
			String jsonAttributeName = (String)config[2];
			Class[] argTypes = (Class[])config[3];
			if (argTypes.length < args.length) {
				args = Arrays.copyOf(args, argTypes.length);
			}
			// An empty attribute means the arguments go to the method unchanged.
			if ("".equals(jsonAttributeName)) {
				return (Long)executeMethod(config, args, argTypes);
			}
			// Otherwise the first argument must be a JSONObject, and it is replaced by the named
			// attribute's value. For Impact, {json, 5L} becomes getImpactId(json's "name", 5L). If
			// no copy was made above, this write also changes the caller's array.
			JSONObject referEntityJson = (JSONObject)args[0];
			Object value = (String)referEntityJson.get(jsonAttributeName);
			args[0] = value;
			return (Long)executeMethod(config, args, argTypes);
		}
		return null;
	}
	
	/**
	 * An unknown type returns {"id": args[0], "name": "-"} instead of calling anything.
	 */
	public JSONObject getReferEntityDisplayJson(String referEntityType, Object[] args) throws Exception {
		Map tableMap = apiDeclUtil.getReferEntityDisplayJsonMap();
		if (tableMap.containsKey(referEntityType)) {
			Object[] config = (Object[])tableMap.get(referEntityType);
			Class[] argTypes = (Class[])config[2];
			if (argTypes.length < args.length) {
				args = Arrays.copyOf(args, argTypes.length);
			}
			return (JSONObject)executeMethod(config, args, argTypes);
		}
		return getAsIDValueJson(args[0], "-");
	}
	
	/**
	 * Returns the requested IDs that have no matching row, with duplicates collapsed. For example,
	 * [3,3,7] where only 3 exists gives [7]. The list is filled only when table details exist, so
	 * an undeclared entity yields an empty array.
	 */
	public JSONArray checkIfEntityExists(String entity, JSONArray entityIDs) throws Exception {
		List entityIDsList = new ArrayList();
		String[] tableDetails = getEntityTableDetails(entity);
		Criteria customCriteria = getEntityValidationCustomCriteria(entity);
		if (tableDetails != null) {
			for (int i = 0; i < entityIDs.length(); i++) {
				if (!entityIDsList.contains(entityIDs.get(i))) {
					entityIDsList.add(entityIDs.get(i));
				}
				
			}
			// 8 is the IN comparator
			Criteria crit = new Criteria(Column.getColumn(tableDetails[0], tableDetails[1]), entityIDsList.toArray(), 8);
			if (customCriteria != null) {
				crit =crit.and(customCriteria);
			}
			DataObject dob = null;
			// chat rows are read from the MDH helpdesk data
			if(entity.equals("Entity_Chat")){
				dob=MDHSettings.getInstance().getAllHelpdeskData(tableDetails[0], crit);
			}else{
				dob = DataAccessUtil.getInstance().get(tableDetails[0], crit);
			}
			Iterator iter = dob.getRows(tableDetails[0]);
			while (iter.hasNext()) {
				Row row = (Row)iter.next();
				// Every found row removes its ID from the list. Since the list holds no
				// duplicates, one removal per row is enough.
				entityIDsList.remove((Long)row.get(tableDetails[1]));
			}
		}
		return new JSONArray(entityIDsList);
	}
	
	/**
	 * Returns an object keyed by each ID's string, such as "4": {"id": 4, <output key>: display
	 * column text}. IDs with no row are simply absent, and an empty input array gives an empty
	 * object.
	 */
	public JSONObject getEntityDisplayJson(String entity, JSONArray entityIDs) throws Exception {
		JSONObject returnObj = new JSONObject();
		if (entityIDs.length() > 0 ) {
			String[] tableDetails = getEntityTableDetails(entity);
			if (tableDetails != null) {
				List entityIDsList = new ArrayList();
				for (int i = 0; i < entityIDs.length(); i++) {
					entityIDsList.add(entityIDs.get(i));
				}
				Criteria crit = new Criteria(Column.getColumn(tableDetails[0], tableDetails[1]), entityIDsList.toArray(), 8);
				DataObject dob = DataAccessUtil.getInstance().get(tableDetails[0], crit);
				Iterator iter = dob.getRows(tableDetails[0]);
				while (iter.hasNext()) {
					Row row = (Row)iter.next();
					JSONObject entityJson = new JSONObject();
					entityJson.put("id", (Object)row.get(tableDetails[1]));
					entityJson.put(tableDetails[3], row.get(tableDetails[2]).toString());
					returnObj.put(row.get(tableDetails[1]).toString(), entityJson);
				}
			}
			else {
				// The getter receives the whole ID array and builds the result itself. If there is
				// no getter, the empty object is returned.
				Object[] displayJsonGetter = getEntityDisplayJsonGetter(entity);
				if (displayJsonGetter != null) {
					return (JSONObject)executeMethod(displayJsonGetter, new Object[] {entityIDs}, new Class[] {JSONArray.class});
				}
			}
		}
		return returnObj;
	}
	
	/**
	 * Always returns null.
	 */
	public JSONArray getReferEntityAllowedValues(String referEntityType, SDPBaseForm apiForm) throws Exception {
		return null;
	}
	
	/**
	 * objects[0] is the target and objects[1] is the method name. getMethod finds only public
	 * methods whose parameter types match argTypes exactly. Exceptions thrown inside the method
	 * arrive wrapped in InvocationTargetException.
	 */
	private Object executeMethod(Object[] objects, Object[] args, Class[] argTypes) throws Exception {
		Class methodClass = objects[0].getClass();
		String methodName = objects[1].toString();
		Method method = methodClass.getMethod(methodName, argTypes);
		return method.invoke(objects[0], args);
	}
	
	private String[] getEntityTableDetails(String entity) throws Exception {
		Map entityToTableDetailsMap = apiDeclUtil.getEntityValidationTableDetailsMap();
		if (entityToTableDetailsMap.containsKey(entity)) {
			return (String[])entityToTableDetailsMap.get(entity);
		}
		return null;
	}
	
	private Criteria getEntityValidationCustomCriteria(String entity) throws Exception {
		Map entityCustomCriteriaMap = apiDeclUtil.getEntityValidationCustomCriteria();
		if (entityCustomCriteriaMap.containsKey(entity)) {
			return (Criteria)entityCustomCriteriaMap.get(entity);
		}
		return null;
	}
	
	private Object[] getEntityDisplayJsonGetter(String entity) throws Exception {
		Map entityDisplayJsonMap = apiDeclUtil.getEntityDisplayJsonGetterMap();
		if (entityDisplayJsonMap.containsKey(entity)) {
			return (Object[])entityDisplayJsonMap.get(entity);
		}
		return null;
	}
	
	/**
	 * Turns each map entry into {"id": key, "name": value text}, in the map's key iteration order.
	 * A null map gives an empty array.
	 */
	protected JSONArray restructureAllowedValuesJson(Map allowedValuesMap) throws Exception {
		JSONArray returnArray = new JSONArray();
		if (allowedValuesMap == null) {
			return returnArray;
		}
		Iterator iter = allowedValuesMap.keySet().iterator();
		while (iter.hasNext()) {
			Object id = iter.next();
			String name = allowedValuesMap.get(id).toString();
			returnArray.put(getAsIDValueJson(id, name));
		}
		return returnArray;
	}
	
	/**
	 * A null display value, or the literal text "null", produces an empty object with no id.
	 */
	public JSONObject getAsIDValueJson(Object idValue, String displayValue) throws Exception {
		JSONObject returnJson = new JSONObject();
		if (displayValue == null || "null".equals(displayValue)) {
			return returnJson;
		}
		returnJson.put("id", idValue);
		returnJson.put("name", (displayValue != null) ? displayValue.toString() : JSONObject.NULL);
		return returnJson;
	}
}
