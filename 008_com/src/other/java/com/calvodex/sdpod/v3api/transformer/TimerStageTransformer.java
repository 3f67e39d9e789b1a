/*
 * Attaches a timer stage's rules to its record. For each of during_rules and after_rules,
 * getRulesForStage pages through the list API of the entity that field refers to, filtering by
 * stage and sorting by stage_rule_order. The collected rows are then put on the bean under that
 * field name. Nothing is added when no API request is in context.
 */
package com.calvodex.sdpod.v3api.transformer;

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

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class TimerStageTransformer extends EntityTransformer implements WorkFlowConstants
{
	public TimerStageTransformer(Entity entity) 
	{
		super(entity);
	}
	
	@Override
	public void transformEntityJSON(EntityBeanObject entityJSON,ListInfo listInfo ,Map additionalInfo, NavigationInfo navInfo) throws Exception 
	{
		super.transformEntityJSON(entityJSON, listInfo, additionalInfo, navInfo);
		TimerStageBean bean = (TimerStageBean) entityJSON;
		if(APIContext.getAPIRequest() != null)
		{
			APIRequest apiRequest = APIContext.getAPIRequest();
			String [] ruleFieldNames = {"during_rules","after_rules"};
			for(int i=0;i < ruleFieldNames.length;i++) 
			{
				// The returned map only ever holds this stage's id, and only once at least one
				// page call has succeeded, so a failed first call leaves the field out.
				HashMap<Long,JSONArray> stageRules = getRulesForStage(bean.getId(),ruleFieldNames[i],apiRequest);
				if(stageRules.containsKey(bean.getId()))
				{
					bean.put(ruleFieldNames[i],stageRules.get(bean.getId()));
				}
			}
		}
	}
	
	/**
	 * Returns a map keyed by stageId that holds all rule rows in page order. Pages are 100 rows
	 * starting at index 1, 101, 201 and so on, for as long as list_info reports has_more_rows.
	 */
	private HashMap<Long,JSONArray> getRulesForStage(final Long stageId,final String ruleFieldName,final APIRequest apiRequest) throws Exception
	{
		HashMap<Long,JSONArray> stageRuleDetailsMap = new HashMap<>();
		Field ruleAssociationField = EntityFields.getFieldByName(entity,ruleFieldName);
		boolean fetchMore = false;
		int startIndex = 1;
		do 
		{
			JSONObject searchCriteria = new JSONObject();
			searchCriteria.put("field","stage");
			searchCriteria.put("value", stageId);
			searchCriteria.put("condition", "is");
			JSONObject listInfo = new JSONObject();
			listInfo.put("search_criteria", searchCriteria);
			listInfo.put("row_count",100);
			listInfo.put("sort_field", "stage_rule_order");
			listInfo.put("start_index",startIndex);
			InternalAPICallDetail.InternalAPICallResult result =InternalAPICallDetail.InternalAPICallBuilder.getBuilderForGetListAPI(ruleAssociationField.getRefEntity(), listInfo).buildAndInvoke();
			JSONArray timersResp = new JSONArray();
			if(result.isAPICallSuccessfull()) 
			{
				fetchMore = ((JSONObject) result.getResultJSON().get("list_info")).optBoolean("has_more_rows");
				JSONObject [] resultArr = (JSONObject [] ) result.getOutputData();
				// keep rules from earlier pages
				JSONArray mapArray = stageRuleDetailsMap.containsKey(stageId) ? stageRuleDetailsMap.get(stageId) : new JSONArray();
				// Three pages of 100, 100 and 40 rows end up as one array of 240 under the stage
				// id.
				for(int i=0;i < resultArr.length; i++)
				{	
					mapArray.put(resultArr[i]);
				}
				stageRuleDetailsMap.put(stageId,mapArray);
				if(fetchMore)
				{
					startIndex += 100;
				}
			}	
		} while(fetchMore);
		return stageRuleDetailsMap;
	} 
}
