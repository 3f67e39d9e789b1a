/*
 * Handles lifecycle transitions on top of the default entity handler. On output, rule references
 * are expanded into full rule objects, and collection reads of during and after rules join the
 * rule table and sort by its order column. Add, edit and delete write history entries into the
 * lifecycle transient object taken from the current APIContext request. Input beans have their
 * during field lists stored in string form before the parent builds or edits the DataObject. When
 * the request's own entity is the lifecycle, identifier values become partial transition stubs
 * instead of the parent's partial data.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.persistence.DataObject;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.TransitionBean;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.workflow.util.lifecycle.LifeCycleTransientObject;
import com.calvodex.sdpod.v3api.workflow.util.lifecycle.LifeCycleUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class TransitionHandler extends DefaultEntityHandler {
	public TransitionHandler(Entity entity) {
		super(entity);
	}
	
	private static Logger logger = Logger.getLogger(TransitionHandler.class
			.getName());

	
	@Override
	protected EntityBeanObject convertToJSON(APIRequest apiRequest, DataObject dobj) throws Exception {
		// Each rule entry from the parent carries an id, and each is replaced by the full rule
		// from getRuleDetails, one nested GET per rule. For example, three during rules and one
		// after rule mean four calls.
		EntityBeanObject beanObj = super.convertToJSON(apiRequest, dobj);
		JSONObject duringObj = beanObj.optJSONObject("during");
		if(duringObj != null) {
			JSONArray pre_rules = duringObj.optJSONArray("during_rules");
			if(pre_rules != null) {
				JSONArray newPreArr = new JSONArray();
				// The new array keeps the stored order. getLong throws if an entry lacks a numeric
				// id, which fails the whole conversion.
				for(int i=0;i<pre_rules.length();i++) {
					Long preRuleId = pre_rules.getJSONObject(i).getLong("id");
					EntityBeanObject preRuleJSON = getRuleDetails(preRuleId, apiRequest);
					newPreArr.put(preRuleJSON);
				}	
				duringObj.put("during_rules", newPreArr);
			}
		}
		
		JSONObject afterObj = beanObj.optJSONObject("after");
		if(afterObj != null) {
			JSONArray post_rules = afterObj.optJSONArray("after_rules");
			if(post_rules != null) {
				JSONArray newPostArr = new JSONArray();
				for(int i=0;i<post_rules.length();i++) {
					Long postRuleId = post_rules.getJSONObject(i).getLong("id");
					EntityBeanObject postRuleJSON = getRuleDetails(postRuleId, apiRequest);
					newPostArr.put(postRuleJSON);
				}
				afterObj.put("after_rules", newPostArr);
			}
		}
		
		// before holds a single rule object rather than an array, so it is replaced in place.
		JSONObject beforeObj = beanObj.optJSONObject("before");
		if(beforeObj != null) {
			JSONObject before_rule = beforeObj.optJSONObject("before_rule");
			if(before_rule != null) {
				Long ruleId = before_rule.getLong("id");
				EntityBeanObject beforeJSON = getRuleDetails(ruleId, apiRequest);
				beforeObj.put("before_rule", beforeJSON);
			}
		}
		return beanObj;
	}

	/**
	 * Fetches one rule through the API layer. The lifecycle module name from the request's
	 * transient object picks the LifeCycleUtil instance, which supplies both the rule entity and
	 * the transient map passed into the nested GET. The call runs as the user of the context
	 * request, and the result is read from the GET response under the rule entity's name.
	 */
	private EntityBeanObject getRuleDetails(Long ruleId, APIRequest apiRequest) throws Exception {
		LifeCycleTransientObject transObj = LifeCycleUtil.getLifeCycleTransientObject(apiRequest);
		HashMap transientObject = LifeCycleUtil.getInstance(transObj.getLifeCycleModuleName()).getTransientObjectAsMap(apiRequest);
		Entity ruleEntity = LifeCycleUtil.getInstance(transObj.getLifeCycleModuleName()).getLifeCycleRuleEntity();
		APIRequest ruleGet = SDPAPIUtil.invokeAPICall(ruleEntity.getName(), ruleId, EntityOperation.GET, 
				null, null, null, Boolean.valueOf(true), APIContext.getAPIRequest().userId, Boolean.valueOf(true), transientObject);
		JSONObject responseObj = ruleGet.er.getResultJSON(EntityOperation.GET);
		EntityBeanObject refEntityBeanObj = (EntityBeanObject) responseObj.getJSONObject(ruleEntity.getName());
		// The rule's site key is dropped before the rule is embedded in the transition.
		refEntityBeanObj.remove("site");
		return refEntityBeanObj;
	}
	
	@Override
	public SelectQuery getSelectQueryForCollectionField(Field field, Long id)
	throws Exception {
		SelectQuery query = super.getSelectQueryForCollectionField(field, id);
		List<SortColumn> sortColumns = null;
		// Only during_rules and after_rules get the join and sort; for other fields sortColumns
		// stays null, so no sort columns are added.
		if("during_rules".equals(field.getName())) {
			// Joins the rule link table to WFRule on RULEID so that WFRule.ORDERID is available
			// for sorting the rules.
			Join duringRuleJoin = new Join("Transition_PreRule", "WFRule", new String[] {"RULEID"},
					new String[] {"RULEID"}, 1);
			query.addJoin(duringRuleJoin);
			sortColumns = query.getSortColumns();
			if (sortColumns == null) {
				sortColumns = new ArrayList<SortColumn>();
			}
			sortColumns.add(new SortColumn(Column.getColumn("WFRule", "ORDERID"), true));
		} else if("after_rules".equals(field.getName())) {
			Join afterRuleJoin = new Join("Transition_PostRule", "WFRule", new String[] {"RULEID"},
					new String[] {"RULEID"}, 1);
			query.addJoin(afterRuleJoin);
			sortColumns = query.getSortColumns();
			if (sortColumns == null) {
				sortColumns = new ArrayList<SortColumn>();
			}
			sortColumns.add(new SortColumn(Column.getColumn("WFRule", "ORDERID"), true));
		}
		if (sortColumns != null) {
			query.addSortColumns(sortColumns);
		}
		return query;
	}
	
	@Override
	protected List<FieldDiff> addHistoryForOperation(Object id,
			String operation, String desc, DataObject newdo, DataObject olddo,
			NavigationInfo info, EntityBeanObject oldBean,
			EntityBeanObject newBean) throws Exception {
		// History is written into the lifecycle transient object instead of being returned; this
		// method always returns null.
		LifeCycleTransientObject lifeCycleTransObj = LifeCycleUtil.getLifeCycleTransientObject(APIContext.getAPIRequest());
		JSONObject detailsJson = new JSONObject();
		JSONObject transitionJson = new JSONObject();
		
		TransitionBean newTransBean = (TransitionBean) newBean;
		
		// A node id becomes a name only when both the id and the module name are present;
		// otherwise that key is left out, while name is always set.
		if(newTransBean.getSourceNodeID()!= null && lifeCycleTransObj.getLifeCycleModuleName() != null) {
			String sourceNodeName = LifeCycleUtil.getInstance(lifeCycleTransObj.getLifeCycleModuleName()).getNodeName(newTransBean.getSourceNodeID());
			transitionJson.put("source_node", sourceNodeName);
		}
		if(newTransBean.getTargetNodeID()!= null && lifeCycleTransObj.getLifeCycleModuleName() != null) {
			String targetNodeName = LifeCycleUtil.getInstance(lifeCycleTransObj.getLifeCycleModuleName()).getNodeName(newTransBean.getTargetNodeID());
			transitionJson.put("target_node", targetNodeName);
		}
		
		transitionJson.put("name", newTransBean.getName());
		detailsJson.put("transition", transitionJson);
		
		// The add branch logs TRANSITION ADDED. The edit branch logs TRANSITION UPDATED only when
		// getDiff finds at least one changed field. Other operations record nothing here.
		if(operation == "add") {
			LifeCycleUtil.addHistoryInTransientObject(lifeCycleTransObj,"TRANSITION ADDED",null, detailsJson);
		} else if(operation == "edit"){
			List<FieldDiff> historyDiffValues = getDiff(olddo, newdo);
			if( historyDiffValues != null && !historyDiffValues.isEmpty()) {
				LifeCycleUtil.addHistoryInTransientObject(lifeCycleTransObj,"TRANSITION UPDATED",historyDiffValues,detailsJson);
			}
		}
		return null;
	}
	
	@Override
	protected void propagateHistoryToParent(Object id, String operation,
			String desc, DataObject childDO, NavigationInfo info,List<FieldDiff> historyDiffValues,EntityBeanObject partialObj,Map<String, Long> entityIDMap, JSONObject additionalInfo)
			throws Exception {
		// Only the delete branch records history. The partial object still carries the node ids
		// and name of the removed transition, and optLong reads each node id for the name lookup.
		if(operation == "delete") {
			LifeCycleTransientObject lifeCycleTransObj = LifeCycleUtil.getLifeCycleTransientObject(APIContext.getAPIRequest());
			JSONObject detailsJson = new JSONObject();
			JSONObject transitionJson = new JSONObject();
			
			if(partialObj.has("source_node") && partialObj.get("source_node")!= null && lifeCycleTransObj.getLifeCycleModuleName() != null) {
				String sourceNodeName = LifeCycleUtil.getInstance(lifeCycleTransObj.getLifeCycleModuleName()).getNodeName(partialObj.optLong("source_node"));
				transitionJson.put("source_node", sourceNodeName);
			}
			if(partialObj.has("target_node") && partialObj.get("target_node")!= null && lifeCycleTransObj.getLifeCycleModuleName() != null) {
				String targetNodeName = LifeCycleUtil.getInstance(lifeCycleTransObj.getLifeCycleModuleName()).getNodeName(partialObj.optLong("target_node"));
				transitionJson.put("target_node", targetNodeName);
			}
			transitionJson.put("name", partialObj.get("name"));
			detailsJson.put("transition", transitionJson);
			
			LifeCycleUtil.addHistoryInTransientObject(lifeCycleTransObj,"TRANSITION DELETED",null, detailsJson);
		}
	}
	
	@Override
	protected DataObject convertToDO(APIRequest apiRequest) throws Exception{
		TransitionBean transitionBean = (TransitionBean) apiRequest.inputData.getCurrentBeanObject();
		// Null or empty lists are skipped, so the string form keeps whatever it held before.
		// Non-empty lists are stored as strings before the parent builds the DataObject.
		if (transitionBean.getDuringMandatoryFields() != null
				&& transitionBean.getDuringMandatoryFields().length() > 0){
			transitionBean.setDuringMandatoryFieldsAsString(transitionBean
					.getDuringMandatoryFields());
		}
		if (transitionBean.getDuringOptionalFields() != null
				&& transitionBean.getDuringOptionalFields().length() > 0){
			transitionBean.setDuringOptionalFieldsAsString(transitionBean
					.getDuringOptionalFields());
		}
		return super.convertToDO(apiRequest);
	}
	
	@Override
	protected void updateDOForEdit(APIRequest apiRequest, DataObject dobj) throws Exception {
		// Same conversion as convertToDO, done before the parent applies the edit.
		TransitionBean transitionBean = (TransitionBean) apiRequest.inputData.getCurrentBeanObject();
		if (transitionBean.getDuringMandatoryFields() != null
				&& transitionBean.getDuringMandatoryFields().length() > 0){
			transitionBean.setDuringMandatoryFieldsAsString(transitionBean
					.getDuringMandatoryFields());
		}
		if (transitionBean.getDuringOptionalFields() != null
				&& transitionBean.getDuringOptionalFields().length() > 0){
			transitionBean.setDuringOptionalFieldsAsString(transitionBean
					.getDuringOptionalFields());
		}
		
		super.updateDOForEdit(apiRequest, dobj);
	
	}

	@Override
	public JSONArray getPartialData(Object[] valArr, String fieldName)
			throws Exception {
		JSONArray transArray = new JSONArray();
		// Applies only while the request being served is on the lifecycle entity. Within it, a
		// field other than the identifier, or null or empty values, yield an empty array.
		if ((Entity.getByName("lifecycle")).equals(APIContext.getAPIRequest().entity)) {
			if (this.entity.getIdentifierField().getName().equals(fieldName) && valArr != null && valArr.length > 0) {
				for (int i = 0; i < valArr.length; i++) {
					EntityBeanObject row = this.entity.getNewBeanObject();
					row.setPartialObject(true);
					// Each value is parsed through its string form, so a non-numeric value throws
					// NumberFormatException; each stub carries just the id and is marked partial.
					Long id = new Long(valArr[i].toString());
					row.setId(id);
					transArray.put(row);
				}
			}
			return transArray;
		}
		return super.getPartialData(valArr, fieldName);
	}
}
