/*
 * Handles API calls on workflow rule actions, adding lifecycle-aware history and request-scoped
 * transient state on top of the inherited action handling. A LIFECYCLE_TRANSIENT_OBJECT may sit on
 * the current request or, for a sub-request, on its parent rule request. When it is present,
 * addHistoryForOperation records action add and edit entries into that transient object, and
 * propagateHistoryToParent does nothing. When it is absent, both methods use the inherited history
 * path. handleAPICall copies rule, workflow meta and lifecycle transient values from the parent
 * rule request onto the sub-request before the inherited handling runs. For requests nested two
 * levels under a non-lifecycle rule, child history carries the rule's foreign key and the rule
 * entity name.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.ListResponse;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.WFActionBean;
import com.calvodex.sdpod.v3api.bean.WFNotificationBean;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.utils.EntityBeanUtil;
import com.calvodex.sdpod.v3api.workflow.config.WorkFlowConfig;
import com.calvodex.sdpod.v3api.workflow.util.WFRuleTransientObject;
import com.calvodex.sdpod.v3api.workflow.util.WorkFlowMetaDetails;
import com.calvodex.sdpod.v3api.workflow.util.WorkFlowMetaHolder;
import com.calvodex.sdpod.v3api.workflow.util.WorkFlowRuleUtil;
import com.calvodex.sdpod.v3api.workflow.util.lifecycle.LifeCycleTransientObject;
import com.calvodex.sdpod.v3api.workflow.util.lifecycle.LifeCycleUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class RuleActionHandler extends WFActionHandler{

	public RuleActionHandler(Entity entity) {
		super(entity);
	}

    
    private static Logger logger = Logger.getLogger(RuleActionHandler.class.getName());
    
    @Override
    protected List<FieldDiff> addHistoryForOperation(Object id, String operation, String desc,DataObject newdo,DataObject olddo,NavigationInfo navigationInfo,EntityBeanObject oldBean, EntityBeanObject newBean) throws Exception {
  		APIRequest apiReq = APIContext.getAPIRequest();

  		// The lifecycle object is read from the parent rule request for a sub-request, otherwise
  		// from the request itself. When the key is unset, the inherited history result is returned
  		// unchanged.
  		LifeCycleTransientObject lifeCycleTransObj = null;
  		if(apiReq instanceof APIRequest.SubApiRequest) {
  			APIRequest ruleRequest = ((APIRequest.SubApiRequest)apiReq).getParentRequest();
  			if(ruleRequest.getTransientValue("LIFECYCLE_TRANSIENT_OBJECT")==null) {
  				return super.addHistoryForOperation(id, operation, desc, newdo, olddo, navigationInfo, oldBean, newBean);
  			}
  			lifeCycleTransObj = LifeCycleUtil.getLifeCycleTransientObject(ruleRequest);
  		}else {
  			if(apiReq.getTransientValue("LIFECYCLE_TRANSIENT_OBJECT") == null) {
  	  			return super.addHistoryForOperation(id, operation, desc, newdo, olddo, navigationInfo, oldBean, newBean);
  	  		}
  			lifeCycleTransObj = LifeCycleUtil.getLifeCycleTransientObject(apiReq);
  		}
  		// LifeCycleUtil may return null even though the key is set; in that case nothing is
  		// recorded and the method still returns null.
  		if(lifeCycleTransObj!=null) { 
	  		Boolean skipHistory = lifeCycleTransObj.getSkipHistory();
	  		if(!skipHistory) {
	  			// The transition and rule sub-objects are copied from the lifecycle details, so
	  			// each recorded entry carries the context it happened in.
	  			JSONObject detailsJson = new JSONObject();
	  			JSONObject actionJson = new JSONObject();
	  			WFActionBean newActionBean = (WFActionBean) newBean;
	  			if(lifeCycleTransObj.getDetailsJson()!= null) {
	  				detailsJson.put("transition", lifeCycleTransObj.getDetailsJson().optJSONObject("transition"));
	  				detailsJson.put("rule", lifeCycleTransObj.getDetailsJson().optJSONObject("rule"));
	  			}
	  			// An add is always recorded as "ACTION ADDED" with no diff list. The action JSON
	  			// holds the type plus whatever the bean stores under that type's API name.
	  			if(operation == "add") {
	  				actionJson.put("type", newActionBean.getActionType());
	  				getActionDetailsForAddHistory(actionJson, newBean);
	  				detailsJson.put("action", actionJson);
	  				LifeCycleUtil.addHistoryInTransientObject(lifeCycleTransObj, "ACTION ADDED", null, detailsJson);
	  			}else if(operation == "edit") {
	  				actionJson.put("type", newActionBean.getActionType());
	  				WFActionBean oldActionBean = (WFActionBean) oldBean;
	  				// An edit is recorded as "ACTION UPDATED" only when the diff has at least one
	  				// entry. An edit with no detected change leaves no trace in the transient
	  				// object.
	  				List<FieldDiff> diffObj = getActionDiffForUpdateHistory(actionJson, oldActionBean, newActionBean, newdo, olddo);
	   				if(diffObj != null && !diffObj.isEmpty()) {
	   					LifeCycleUtil.addHistoryInTransientObject(lifeCycleTransObj, "ACTION UPDATED", diffObj, detailsJson);
	  				}
	  			}
	  		}
  		}
  		// The lifecycle path returns null instead of a diff list, whether or not an entry was
  		// added to the transient object.
  		return null;
  	}
    

	/**
	 * Resolves the ActionType from the "type" string and copies the bean value stored under that
	 * type's API name into actionJson under the same key. Nothing happens when actionJson is null
	 * or has no type.
	 */
	private void getActionDetailsForAddHistory(JSONObject actionJson, EntityBeanObject newBean) { //for add action if any details are needed to be set in transition then it can be handled here
		if(actionJson!=null && actionJson.has("type")) {
			WorkFlowConfig.ActionType actionType = WorkFlowConfig.ActionType.getValueForString(actionJson.getString("type"));
			actionJson.put(actionType.getActionAPIName(), newBean.get(actionType.getActionAPIName()));
		}
	}

  	/**
  	 * Notification actions are compared bean to bean on their notification sub-beans; every other
  	 * type is compared through the old and new DataObjects. Returns null when there is no type,
  	 * when the notification diff map is null, or when the DataObject diff is null or empty.
  	 */
  	private List<FieldDiff> getActionDiffForUpdateHistory(JSONObject actionJson, WFActionBean oldBean,WFActionBean newBean,DataObject newdo, DataObject olddo) throws Exception{
  		if(actionJson!=null && actionJson.has("type")) {
			WorkFlowConfig.ActionType actionType = WorkFlowConfig.ActionType.getValueForString(actionJson.getString("type"));
			if(WorkFlowConfig.ActionType.NOTIFICATION.equals(actionType)) {
				WFNotificationBean oldNotifyBean = oldBean.getNotificationAction();
				WFNotificationBean newNotifyBean = newBean.getNotificationAction();
				// An empty map still becomes an empty list here; the caller's isEmpty check keeps
				// it from being recorded.
				Map<String, FieldDiff> diff = EntityBeanUtil.getDiff(oldNotifyBean, newNotifyBean);
				if(diff != null) {
					return new ArrayList<>(diff.values());
				}
			}
			else {
				List<FieldDiff> historyDiffValues = getDiff(olddo, newdo);
				if(historyDiffValues != null && !historyDiffValues.isEmpty()) return historyDiffValues;
			}
		}
		return null;
  	}
  	
	  /**
	   * Parent propagation happens only outside a lifecycle context, mirroring
	   * addHistoryForOperation, where the history goes into the transient object instead.
	   */
	  @Override
	  protected void propagateHistoryToParent(Object id, String operation,String desc,DataObject newdo, NavigationInfo navigationInfo,  List<FieldDiff> historyDiffValues, EntityBeanObject partialObj, Map<String, Long> entityIDMap, JSONObject additionalInfo) throws Exception {
		  APIRequest apiReq = APIContext.getAPIRequest();
		  if(apiReq instanceof APIRequest.SubApiRequest) {
			  APIRequest ruleRequest = ((APIRequest.SubApiRequest)apiReq).getParentRequest();
			  if(ruleRequest.getTransientValue("LIFECYCLE_TRANSIENT_OBJECT")==null) {
				  super.propagateHistoryToParent(id, operation, desc, newdo, navigationInfo, historyDiffValues, partialObj, entityIDMap, additionalInfo);
			  }
		  }else{
			  if(apiReq.getTransientValue("LIFECYCLE_TRANSIENT_OBJECT")==null) {
				  super.propagateHistoryToParent(id, operation, desc, newdo, navigationInfo, historyDiffValues, partialObj, entityIDMap, additionalInfo);
			  }
		  }
	  }
	
	/**
	 * Always returns true, so the inherited history logic treats diff rows as needed for add and
	 * delete operations too.
	 */
	protected boolean isHistoryDiffRowNeededForAddDeleteOper() {
		return true;
	}
	@Override
    protected Object getNameForReferEntity(Object id, Field field) throws Exception {
		// For fields of the wfnotificationaction entity, an id that is a JSONArray is returned as
		// is instead of being resolved to a display name.
		if (  Entity.getByName("wfnotificationaction").equals(field.getEntity()) && id != null && (id instanceof JSONArray) ) {
			return id;
		}
		return super.getNameForReferEntity(id, field);
	}


	@Override
	public void handleAPICall(APIRequest request) throws Exception {
		// Only sub-requests are enriched. The rule transient object is always copied; workflow
		// meta details are copied only when the parent holds either meta key.
		if (request instanceof APIRequest.SubApiRequest) {
			APIRequest ruleRequest = ((APIRequest.SubApiRequest) request).getParentRequest();
			WFRuleTransientObject transObj = WorkFlowRuleUtil.getWFRuleTransientObjFromAPIRequest(ruleRequest);
			request.setTransientValue("WFRULE_TRANSIENT_OBJECT", transObj);
			if(ruleRequest.getTransientValue("WORKFLOW_META_DETAILS") != null || ruleRequest.getTransientValue("WORKFLOW_META_DETAILS_HOLDER") != null){
				WorkFlowMetaDetails details = WorkFlowRuleUtil.getWorkFlowMetaDetailsObject(ruleRequest);
				request.setTransientValue("WORKFLOW_META_DETAILS", details);
			}
			// For lifecycle rules, every transient entry of the module is copied except the two
			// keys set above, so those values are not overwritten. Nothing is copied when the
			// lifecycle object has no module name.
			if(WorkFlowRuleUtil.isLifeCycleRuleEntity(ruleRequest.entity)) {
				LifeCycleTransientObject lcTransObj = LifeCycleUtil.getLifeCycleTransientObject(ruleRequest);
				if(lcTransObj.getLifeCycleModuleName() != null) {
					HashMap transMap = LifeCycleUtil.getInstance(lcTransObj.getLifeCycleModuleName()).getTransientObjectAsMap(ruleRequest);
					transMap.forEach((key, val) -> {
						if(!"WFRULE_TRANSIENT_OBJECT".equals(key) && !"WORKFLOW_META_DETAILS".equals(key)) {
							request.setTransientValue((String)key, val);
						};
					});
				}
			}
		}
		super.handleAPICall(request);
	}


	@Override
	protected String getURLForActionMeta(WorkFlowConfig.ActionType type, APIRequest apiRequest) throws Exception{
		// FIELD_UPDATE uses the meta info URL from the workflow meta holder when one is registered
		// for that type. Otherwise, and for every other type, control falls to the inherited
		// lookup.
		switch (type) {
			case FIELD_UPDATE : {
				WorkFlowMetaDetails details = WorkFlowRuleUtil.getWorkFlowMetaDetailsObject(apiRequest);
				if(details!= null && details.getActionMetaDetails()!=null && details.getActionMetaDetails().containsKey(WorkFlowConfig.ActionType.FIELD_UPDATE)){
					return ((WorkFlowMetaHolder) details.getActionMetaDetails().get(WorkFlowConfig.ActionType.FIELD_UPDATE)).getMetaInfoURL();
				}
			}
		}
		return super.getURLForActionMeta(type, apiRequest);
	}
	
    /**
     * Empty override: no system log entries are written for rule actions.
     */
    protected void populateSystemLog(final EntityBeanObject resultJSON, final EntityOperation operation,final Map<String, FieldDiff> fieldDiff) {
    }
	
	@Override
	public ListResponse getList(ListInfo input, APIRequest apiRequest) throws Exception {
		// Rule actions default to sorting by "order" only for a plain list request. An
		// allowed-values request, a convenience operation, or any explicit sort field or non-empty
		// sort-field list keeps the caller's choice.
		if(input.getAllowedValuesInfo()==null && apiRequest.convenienceOperationName==null && input.getSortField()==null && (input.getSortFields()==null || input.getSortFields().length()==0)){
			input.setSortField("order");
		}
		return super.getList(input, apiRequest);
	}
	

	
	/**
	 * Applies only when the request is two levels below a rule request that is not a lifecycle
	 * rule. It then returns the rule's history foreign-key column mapped to the rule id from
	 * entityIDMap; all other cases use the inherited mapping.
	 */
	@Override
	protected JSONObject fillFKMappingsForChildHistory(String operation, String childEntityName, Map<String, Long> entityIDMap) {
		APIRequest request = APIContext.getAPIRequest();
		if (request instanceof APIRequest.SubApiRequest) {
			APIRequest actionRequest = ((APIRequest.SubApiRequest) request).getParentRequest();
			if(actionRequest != null && actionRequest instanceof APIRequest.SubApiRequest) {
				APIRequest ruleRequest = ((APIRequest.SubApiRequest) actionRequest).getParentRequest();
				if(ruleRequest != null && !WorkFlowRuleUtil.isLifeCycleRuleEntity(ruleRequest.entity)) {
					JSONObject additionalInfo =  new JSONObject();
					additionalInfo.put(ruleRequest.entity.getHistoryFKCol(),entityIDMap.get(ruleRequest.entity.getName()));
					return additionalInfo;
				}
			}
		}
		return super.fillFKMappingsForChildHistory(operation, childEntityName, entityIDMap);
	}
	
	@Override
    protected void fillHistoryRow(Row historyRow, String operation, Long userId,String desc,DataObject currentOrChildEntityDO, EntityBeanObject partialChildObj, Map<String, Long> entityIDMap, JSONObject additionalInfo) throws Exception {
		// The inherited fill runs first. Under the same two-level, non-lifecycle-rule condition,
		// the ENTITY column is then overwritten with the rule entity's name.
		super.fillHistoryRow(historyRow, operation, userId, desc, currentOrChildEntityDO, partialChildObj, entityIDMap, additionalInfo);
		if(historyRow != null) {
			APIRequest request = APIContext.getAPIRequest();
			if (request instanceof APIRequest.SubApiRequest) {
				APIRequest actionRequest = ((APIRequest.SubApiRequest) request).getParentRequest();
				if(actionRequest != null && actionRequest instanceof APIRequest.SubApiRequest) {
					APIRequest ruleRequest = ((APIRequest.SubApiRequest) actionRequest).getParentRequest();
					if(ruleRequest != null && !WorkFlowRuleUtil.isLifeCycleRuleEntity(ruleRequest.entity)) {
						historyRow.set("ENTITY", ruleRequest.entity.getName());
					}
				}
			}
		}
	}
}
