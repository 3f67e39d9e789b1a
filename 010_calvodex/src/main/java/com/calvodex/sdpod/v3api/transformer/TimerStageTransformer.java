/*
 * Adds each timer stage's during rules, after rules and actions to its API bean. When a list is
 * rendered, initListRendering loads the actions for all non-zero stage ids with one table query
 * and one internal list call. It parks the per-stage result on the request as the transient value
 * STAGE_ACTION_DETAILS, which transformEntityJSON later reads for each bean. Rules are fetched per
 * bean and per rule field through paged internal list calls. Actions therefore appear only if
 * initListRendering ran earlier on the same request, and rules and actions are added only when an
 * API request is in the context.
 */
package com.calvodex.sdpod.v3api.transformer;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.TimerStageBean;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.EntityTransformer;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.workflow.WorkFlowConstants;
import com.calvodex.sdpod.v3api.workflow.action.InternalAPICallDetail;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.stream.Collectors;

import org.json.JSONArray;
import org.json.JSONObject;

public class TimerStageTransformer extends EntityTransformer implements WorkFlowConstants {

	public TimerStageTransformer(Entity entity) {
		super(entity);
	}

	public void transformEntityJSON(EntityBeanObject entityJSON, ListInfo listInfo,Map addInfo, NavigationInfo navInfo) throws Exception {

		super.transformEntityJSON(entityJSON, listInfo, addInfo, navInfo);

		TimerStageBean bean = (TimerStageBean) entityJSON;

		// Both the rule lookups and the transient action map need the current request, so without
		// one only the parent transform applies.
		if(APIContext.getAPIRequest()!= null) {

			APIRequest apiRequest  = APIContext.getAPIRequest();

			String[] ruleFieldNames = new String[]{ "during_rules", "after_rules"};

			for (int i = 0; i < ruleFieldNames.length; i++) {
				// The returned map has at most one key, this stage's id. A rule field is put only
				// when its list is non-empty, so a stage without rules simply lacks that key.
				java.util.HashMap<Long ,JSONArray> rulesMap = getRulesForStage(bean.getId(),ruleFieldNames[i],apiRequest);

				if(rulesMap.containsKey(bean.getId()) && !rulesMap.get(bean.getId()).isEmpty()) { // No I18N
					bean.put(ruleFieldNames[i], rulesMap.get(bean.getId()));
				}
			}

			// The map exists only when initListRendering found at least one action. A stage
			// missing from the map is put with the null that get returns.
			HashMap stageActionMap = (HashMap) apiRequest.getTransientValue("STAGE_ACTION_DETAILS");  // NO I18N
			if(apiRequest.getTransientValue("STAGE_ACTION_DETAILS") != null) {  // NO I18N
				bean.put("actions", stageActionMap.get(bean.getId()));  // NO I18N
			}
		}
	}
	/**
	 * Lists the entity referenced by the rule field, filtered on stage is stageId, sorted by
	 * stage_rule_order, 100 rows per page, and appends each page to one array under stageId.
	 * start_index is 1-based, so pages start at 1, 101, 201 and so on. A failed first call ends
	 * the loop with an empty map, while a successful empty page leaves stageId mapped to an empty
	 * array.
	 */
	private HashMap<Long, JSONArray> getRulesForStage(Long stageId, String ruleFieldName, APIRequest apiRequest) throws Exception{

		HashMap<Long ,  JSONArray> stageRuleDetailsMap = new HashMap<>();

		Field ruleAssociationField = EntityFields.getFieldByName(entity, ruleFieldName);

		boolean fetchMore = false;
		int startIndex = 1;
		do {
			JSONObject searchCriteria = new JSONObject();
			searchCriteria.put("field", "stage");  // NO I18N
			searchCriteria.put("value", stageId);  // NO I18N
			searchCriteria.put("condition",  "is");  // NO I18N
			JSONObject listInfo = new JSONObject();
			listInfo.put("search_criteria", searchCriteria);  // NO I18N
			listInfo.put("row_count", 100);  // NO I18N
			listInfo.put("sort_field", "stage_rule_order");  // NO I18N
			listInfo.put("start_index", startIndex);  // NO I18N
			// The internal call is built with authorization checks skipped.
			InternalAPICallDetail.InternalAPICallResult result = InternalAPICallDetail.InternalAPICallBuilder.getBuilderForGetListAPI(ruleAssociationField.getRefEntity(), listInfo).setSkipAuthorization(true).buildAndInvoke();

			if (result.isAPICallSuccessfull()) {
				fetchMore = result.getResultJSON().getJSONObject("list_info").optBoolean("has_more_rows");  // NO I18N
				JSONObject[] resultArr = (JSONObject[]) result.getOutputData();
				// Keep the rules of earlier pages
				JSONArray mapArray = stageRuleDetailsMap.containsKey(stageId) ? stageRuleDetailsMap.get(stageId) : new JSONArray();
				for (int i = 0; i < resultArr.length; i++) {
					mapArray.put(resultArr[i]);
				}
				stageRuleDetailsMap.put(stageId, mapArray);

				if(fetchMore) {
					// For example, when the page starting at 1 reports has_more_rows, the next
					// request uses start_index 101.
					startIndex = startIndex + 100;
				}
			}
		}
		while (fetchMore);

		return stageRuleDetailsMap;
	}

	/**
	 * Works in two steps. It first reads the TimerStageActionMap rows whose STAGEID is in
	 * stageIds, ordered by ORDERID, into an actionId-to-stageId map. It then makes one list call
	 * on the entity referenced by the actions field for those ids. The list info sets row_count
	 * 100 and no start_index, so a single page is read. The map stays empty when no mapping rows
	 * exist or the call fails.
	 */
	private HashMap<Long, JSONArray> getActionsForStages(ArrayList<Long> stageIds, APIRequest apiRequest) throws Exception
	{
		HashMap<Long ,  JSONArray> stageActionDetailsMap = new HashMap<>();

		Field actionMapField = EntityFields.getFieldByName(entity, "actions");  // NO I18N

		SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("TimerStageActionMap"));  // NO I18N
		selectQuery.addSelectColumn(Column.getColumn("TimerStageActionMap", "ID"));  // NO I18N
		selectQuery.addSelectColumn(Column.getColumn("TimerStageActionMap", "ORDERID"));  // NO I18N
		selectQuery.addSelectColumn(Column.getColumn("TimerStageActionMap", "STAGEID"));  // NO I18N
		selectQuery.addSelectColumn(Column.getColumn("TimerStageActionMap", "ACTIONID"));  // NO I18N

		// 8 is the IN comparator
		selectQuery.setCriteria(new Criteria(Column.getColumn("TimerStageActionMap", "STAGEID"), stageIds.toArray(new Long[0]), 8));  // NO I18N

		selectQuery.addSortColumn(new SortColumn("TimerStageActionMap", "ORDERID",true));  // NO I18N

		DataObject dob = DataAccessUtil.getInstance().get(selectQuery);

		if(dob != null && dob.containsTable("TimerStageActionMap"))  // NO I18N
		{
			HashMap<Long,Long> actionStageMap = new HashMap<Long,Long>();

			Iterator itr  = dob.getRows("TimerStageActionMap");  // NO I18N

			while(itr.hasNext())
			{
				Row r = (Row) itr.next();

				long actionId = (long)r.getLong("ACTIONID");
				long stageId = (long)r.getLong("STAGEID");

				// The map is keyed by action id, so if one action is mapped to two stages, only
				// the stage from the last row read is kept.
				actionStageMap.put(actionId , stageId);
			}

			JSONArray searchCriteriaArr = new JSONArray();

			JSONObject searchCriteria = new JSONObject();
			searchCriteria.put("field", "id");  // NO I18N
			// All collected action ids go in as one JSON array value under the "is" condition.
			searchCriteria.put("value", new JSONArray(actionStageMap.keySet()));  // NO I18N
			searchCriteria.put("condition",  "is");  // NO I18N
			searchCriteria.put("logical_operator",  "and");  // NO I18N
			searchCriteriaArr.put(searchCriteria);

			searchCriteria = new JSONObject();
			searchCriteria.put("field", "type");  // NO I18N
			// The "is not" condition against JSON null excludes actions that have no type.
			searchCriteria.put("value", JSONObject.NULL);  // NO I18N
			searchCriteria.put("condition",  "is not");  // NO I18N
			searchCriteria.put("logical_operator",  "and");  // NO I18N
			searchCriteriaArr.put(searchCriteria);

			JSONObject listInfo = new JSONObject();
			listInfo.put("search_criteria", searchCriteriaArr);
			listInfo.put("row_count", 100);
			listInfo.put("sort_field", "order");  // NO I18N

			InternalAPICallDetail.InternalAPICallResult result = InternalAPICallDetail.InternalAPICallBuilder.getBuilderForGetListAPI(actionMapField.getRefEntity(), listInfo).buildAndInvoke();

			if (result.isAPICallSuccessfull()) {

				JSONObject[] resultArr = (JSONObject[]) result.getOutputData();
				JSONArray mapArray = new JSONArray();
				long resultArrLen = resultArr.length;
				for (int i = 0; i < resultArrLen; i++) {
					long actionId = resultArr[i].getLong("id");
					// Results are grouped back to their stage. Each stage's array keeps the order
					// of the list response, which is sorted by the order field.
					Long stageId = actionStageMap.get(actionId);
					mapArray = new JSONArray();
					if(stageActionDetailsMap.containsKey(stageId) && stageActionDetailsMap.get(stageId)!= null) { // No I18N
						mapArray = stageActionDetailsMap.get(stageId);
					}
					mapArray.put(resultArr[i]);
					stageActionDetailsMap.put(stageId, mapArray);
				}
			}
		}
		return stageActionDetailsMap;
	}

	@Override
	public void initListRendering(APIRequest apiRequest, Map<Long, Object[]> resultObj) throws Exception {
		super.initListRendering(apiRequest, resultObj);

		if (resultObj != null) {
			ArrayList<Long> stageIds = resultObj.keySet().stream().filter(key -> key != 0).collect(Collectors.toCollection(ArrayList::new));
			HashMap<Long, JSONArray> stageActionsMap = getActionsForStages(stageIds,apiRequest);
			// The transient value is set only when at least one action was found, which is the
			// null check transformEntityJSON relies on.
			if(!stageActionsMap.isEmpty()) {
				apiRequest.setTransientValue("STAGE_ACTION_DETAILS", stageActionsMap);  // NO I18N
			}
		}
	}
}
