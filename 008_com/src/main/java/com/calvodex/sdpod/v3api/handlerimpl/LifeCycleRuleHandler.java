/*
 * Specialises the workflow rule handler for life-cycle rules. List calls made under a transition
 * return bare, id-only rule beans. Select queries are narrowed to rows whose rule_type column
 * equals the LIFE_CYCLE workflow type. Rule add, edit and delete events are written as history
 * entries into the request's life-cycle transient object, with the rule's name and type paired
 * with the transition taken from that object's details JSON.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataObject;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.WFRuleBean;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.workflow.config.WorkFlowConfig;
import com.calvodex.sdpod.v3api.workflow.util.lifecycle.LifeCycleTransientObject;
import com.calvodex.sdpod.v3api.workflow.util.lifecycle.LifeCycleUtil;

import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Handles operations for life cycle rules
 */
public class LifeCycleRuleHandler extends WFRuleHandler {

	public LifeCycleRuleHandler(Entity entity) {
		super(entity);
	}

	/**
	 * Beans are built only when the request's entity is transition and fieldName matches this
	 * entity's identifier field; any other fieldName in that case gets an empty array without
	 * delegating. Each value is parsed through toString into a Long id, so valArr {"12", 7L}
	 * yields two partial beans with ids 12 and 7, and a non-numeric value throws
	 * NumberFormatException.
	 */
	@Override
	public JSONArray getPartialData(Object[] valArr, String fieldName) throws Exception {
		JSONArray ruleArray = new JSONArray();
		if(Entity.getByName("transition").equals(APIContext.getAPIRequest().entity)) {
			if(entity.getIdentifierField().getName().equals(fieldName)) {	//list call for rules under transition
				if(valArr != null && valArr.length > 0) {
					for(int i=0;i<valArr.length;i++) {
						EntityBeanObject row =  entity.getNewBeanObject();
						row.setPartialObject(true);
						Long id = new Long(valArr[i].toString());
						row.setId(id);
						ruleArray.put(row);
					}
				}
			}
			return ruleArray;
		}else {	//list call for rules in create transition UI
			// Outside a transition request the inherited behaviour builds the list.
			return super.getPartialData(valArr, fieldName);
		}
	}
	
	/**
	 * Nothing is added when the rule_type field is unknown, has no table or column mapping, or
	 * query is null.
	 */
	@Override
	public void applyScopingRulesForSelectQuery(SelectQuery query, APIRequest apiRequest) throws Exception {
		super.applyScopingRulesForSelectQuery(query, apiRequest);
		Field ruleTypeField = EntityFields.getFieldByName(entity, "rule_type");
		if(ruleTypeField != null && ruleTypeField.getTableName() != null && ruleTypeField.getColumnName() != null && query != null) {
			Criteria crit = new Criteria(Column.getColumn(ruleTypeField.getTableName(), ruleTypeField.getColumnName()), WorkFlowConfig.WorkFlowType.LIFE_CYCLE.toString(), QueryConstants.EQUAL, false);	//adding rule_type criteria
			// ANDing onto existing criteria keeps the restrictions added by the inherited scoping
			// call above.
			if(query.getCriteria()!=null) {
				query.setCriteria(query.getCriteria().and(crit));
			}
			else {
				query.setCriteria(crit);
			}
		}
	}
	
	
	/**
	 * Builds details as {transition, rule: {name, type}} and appends an entry to the transient
	 * object, which must be present for the current request. Returns null in every case, so no
	 * field diffs are handed back to the caller.
	 */
	@Override
	protected List<FieldDiff> addHistoryForOperation(Object id, String operation, String desc, DataObject newdo,
			DataObject olddo, NavigationInfo info, EntityBeanObject oldBean, EntityBeanObject newBean) throws Exception {
		LifeCycleTransientObject lifeCycleTransObj = LifeCycleUtil.getLifeCycleTransientObject(APIContext.getAPIRequest());
		JSONObject detailsJson = new JSONObject();
		JSONObject ruleJson = new JSONObject();
		WFRuleBean newRuleBean = (WFRuleBean) newBean;
		if(newRuleBean != null) {
			ruleJson.put("name", newRuleBean.getRuleName());
		}
		if(lifeCycleTransObj.getDetailsJson()!=null) {
			ruleJson.put("type", lifeCycleTransObj.getDetailsJson().optString("type"));
			detailsJson.put("transition", lifeCycleTransObj.getDetailsJson().optJSONObject("transition"));
		}
		detailsJson.put("rule", ruleJson);
		if(operation == "add") {
			LifeCycleUtil.addHistoryInTransientObject(lifeCycleTransObj, "RULE ADDED", null, detailsJson);
		}
		else if(operation == "edit") {
			// An edit with no field changes records nothing.
			List<FieldDiff> historyDiffValues = getDiff(olddo, newdo);
			if(historyDiffValues!=null && !historyDiffValues.isEmpty()) {
				LifeCycleUtil.addHistoryInTransientObject(lifeCycleTransObj, "RULE UPDATED", historyDiffValues, detailsJson);
			}
		}
		return null;
	}
	
	/**
	 * Only deletes are handled; every other operation passes nothing to a parent.
	 */
	@Override
	protected void propagateHistoryToParent(Object id, String operation, String desc, DataObject childDO,
			NavigationInfo info, List<FieldDiff> historyDiffValues, EntityBeanObject partialObj, Map<String, Long> entityIDMap, JSONObject additionalInfo) throws Exception {
		if(operation == "delete") {
			LifeCycleTransientObject lifeCycleTransObj = LifeCycleUtil.getLifeCycleTransientObject(APIContext.getAPIRequest());
			// The transient object's skip flag suppresses the delete entry.
			if(!lifeCycleTransObj.getSkipHistory()) {
				JSONObject detailsJson = new JSONObject();
				JSONObject ruleJson = new JSONObject();
				// The rule name is read from partialObj, so partialObj must be non-null for
				// deletes.
				ruleJson.put("name", partialObj.get("name"));
				if(lifeCycleTransObj.getDetailsJson()!=null) {
					ruleJson.put("type", lifeCycleTransObj.getDetailsJson().optString("type"));
					detailsJson.put("transition", lifeCycleTransObj.getDetailsJson().optJSONObject("transition"));
				}
				detailsJson.put("rule", ruleJson);
				LifeCycleUtil.addHistoryInTransientObject(lifeCycleTransObj, "RULE DELETED", null, detailsJson);
			}
		}
	}


}
