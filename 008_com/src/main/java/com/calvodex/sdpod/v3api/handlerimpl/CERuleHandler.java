/*
 * Base for rule entities whose criteria are stored as saved query ids and returned in API output
 * as rule JSON. After the parent converts a record or a list, fillCriteriaJSON checks each field
 * named by getCriteraiFields. An empty field is filled from the query id in the matching "_old"
 * field: the saved query's criteria are loaded and turned into a rule object by the referred
 * entity's handler. Subclasses supply the field names and can adjust the result through
 * handleCopySiteCriteriaValues.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.util.QueryUtil;
import com.adventnet.persistence.DataObject;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityLocator;
import com.calvodex.sdpod.v3api.rule.Rule;

import java.util.logging.Level;

import org.json.JSONArray;
import org.json.JSONObject;

public abstract class CERuleHandler extends DefaultEntityHandler {

	public CERuleHandler(Entity entity) {
		super(entity);
	}

	protected abstract String[] getCriteraiFields();

	/**
	 * Loads the saved select query for the id and returns its criteria. A null id returns null
	 * without any lookup.
	 */
	protected Criteria getCriteriaQuery(Long queryId) throws Exception {

		Criteria toRet = null;
		LOGGER.log(Level.FINE, " queryID " + queryId);
		if (queryId != null) {

			SelectQuery sq = QueryUtil.getSelectQuery(queryId);
			toRet = sq.getCriteria();
		}
		LOGGER.log(Level.INFO, "{0}: criteria to return {1}", new Object[] { entity.getName(), toRet });
		return toRet;
	}

	public Criteria getRuleAsCriteira(Rule rule, EntityBeanObject beanObj) throws Exception {
		// The referred entity's handler must be a UserHandler or the cast fails. That handler
		// builds a query without select columns and turns the rule into criteria against it.
		UserHandler deh = (UserHandler) EntityLocator.getEntityHandler(getRefferedEntity(beanObj));
		SelectQuery sq = deh.getSelectQueryWithoutSelectColumns();
		Criteria c = deh.getCriteria(rule, sq);
		return c;
	}

	private void fillCriteriaJSON(EntityBeanObject toRet) throws Exception {
		String[] cfields = getCriteraiFields();
		if (toRet != null && cfields != null) {
			for (String cf : cfields) {
				Object obj = toRet.opt(cf);
				// Only absent or JSON-null fields are filled, so a value already present is kept.
				// For example, field f null with f_old holding 42 loads saved query 42 into f.
				if (obj == null || obj == JSONObject.NULL) {
					if (toRet.has(cf + "_old")) {
						Object queryid = toRet.opt(cf + "_old");
						if (queryid != null && !JSONObject.NULL.equals(queryid)) {
							// The "_old" value may be a number or a string, since it is parsed
							// through toString; non-numeric text throws NumberFormatException.
							Long qid = Long.parseLong(queryid.toString());
							Criteria cri = getCriteriaQuery(qid);
							if (cri != null) {
								toRet.put(cf, getCriteriaAsJSONObject(cri, toRet));
								LOGGER.log(Level.FINE, entity.getName() + ": custom_view_criteria After made as JSONObject " + toRet.get(cf));
							}
						}
					}
				}
			}
		}
	}

	@Override
	protected EntityBeanObject convertToJSON(APIRequest apiRequest, DataObject dobj) throws Exception {
		EntityBeanObject toRet = super.convertToJSON(apiRequest, dobj);
		fillCriteriaJSON(toRet);
		return toRet;
	}

	@Override
	protected JSONArray converToJSONArray(APIRequest apiRequest, SelectQuery query, ListInfo listInfo) throws Exception {
		JSONArray arr = super.converToJSONArray(apiRequest, query, listInfo);
		int len = arr.length();
		for (int i = 0; i < len; i++) {
			// A null element from optJSONObject passes through, because fillCriteriaJSON skips a
			// null bean.
			EntityBeanObject obj = (EntityBeanObject) arr.optJSONObject(i);
			fillCriteriaJSON(obj);
		}
		return arr;
	}

	private JSONObject getCriteriaAsJSONObject(Criteria custom_view_criteria, EntityBeanObject beanObj) throws Exception {
		if (custom_view_criteria != null) {
			LOGGER.log(Level.FINE, " custom_view_criteria Before made as JSONObject {0}", new Object[] { custom_view_criteria });
			DefaultEntityHandler deh = (DefaultEntityHandler) EntityLocator.getEntityHandler(getRefferedEntity(beanObj));
			// Dummy criteria are removed by the referred handler before the criteria are converted
			// into a rule object.
			JSONObject toRet = deh.getCriteriaAsRuleObject(deh.removeDummyCriteira(custom_view_criteria), true);
			toRet = handleCopySiteCriteriaValues(toRet, beanObj);
			LOGGER.log(Level.FINE, " JSONObject returned {0}", new Object[] { toRet });

			return toRet;
		}
		return null;
	}

	/**
	 * 
	 * @param obj  rule object built from the stored criteria
	 * @param beanObj entity bean object
	 * @return JSONObject
	 */
	protected JSONObject handleCopySiteCriteriaValues(JSONObject obj, EntityBeanObject beanObj) {
		
		// The object is returned unchanged here; a subclass overrides this to change the rule
		// JSON.
		return obj;
	}

	/**
	 * Concatenates a then b into a new array, skipping either one when null, and keeps duplicates:
	 * ["x"] and ["x","y"] give ["x","x","y"]. Each element is read with getString, so both arrays
	 * must hold strings.
	 */
	JSONArray mergeTwoArary(JSONArray a, JSONArray b) {
		JSONArray c = new JSONArray();
		if (a != null) {
			for (int i = 0; i < a.length(); i++) {
				c.put(a.getString(i));
			}
		}
		if (b != null) {
			for (int i = 0; i < b.length(); i++) {
				c.put(b.getString(i));
			}
		}
		return c;
	}
}
