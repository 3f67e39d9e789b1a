/*
 * Runs checks and side effects around adding, updating and deleting workflow actions. Before the
 * write, beforeDBProcess reads the action type from the new bean on add or update and from the old
 * bean on delete. For sub_rules actions it records the old sub-rule ids and frames one internal
 * add or update call builder per sub-rule on the WFActionTransientObject of the current request.
 * After the write, afterDBProcess deletes the recorded sub-rules, or on a sub-request update moves
 * the sub-rules into the parent rule's group. Deleting a reusable action that is still referenced
 * is refused with CANNOT_DELETE.
 */
package com.calvodex.sdpod.v3api.listener;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.WFActionBean;
import com.calvodex.sdpod.v3api.bean.WFRuleBean;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.calvodex.sdpod.v3api.workflow.WFLogger;
import com.calvodex.sdpod.v3api.workflow.action.InternalAPICallDetail;
import com.calvodex.sdpod.v3api.workflow.config.WorkFlowConfig;
import com.calvodex.sdpod.v3api.workflow.config.WorkFlowConfig.ActionType;
import com.calvodex.sdpod.v3api.workflow.config.WorkFlowConfig.ActionType.SubActionType;
import com.calvodex.sdpod.v3api.workflow.util.WFActionTransientObject;
import com.calvodex.sdpod.v3api.workflow.util.WFRuleTransientObject;
import com.calvodex.sdpod.v3api.workflow.util.WorkFlowRuleUtil;
import com.calvodex.servicedesk.v3api.utils.APICodes.CodeEnum;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/** Listener for workflow actions.
 * While processing sub_rules actions, the API calls for the sub-rules are framed
 * and stored as transient data in the action transient object of the request.
 * */
public class WFActionListener implements EntityListener {

	private static final WFLogger WF_LOGGER = WFLogger.getLogger(WFActionListener.class.getName());
	
	/**
	 * Final, so subclasses change behaviour by overriding beforeDBProcess and afterDBProcess,
	 * which these two methods wrap.
	 */
	@Override
	public final void beforeDBEvent(EntityEvent event) throws Exception
	{
		WF_LOGGER.logOperationInfo();
		beforeDBProcess(event);
	}

	@Override
	public final void afterDBEvent(EntityEvent event) throws Exception
	{
		afterDBProcess(event);

		// After a bulk add, the action transient object is cleared so that data this record stored
		// on the request is not left there for later records.
		if (event.request.isBulkOperation() && event.request.operation == EntityOperation.ADD) {
			event.request.setTransientValue("WFACTION_TRANSIENT_OBJECT", null);//No I18N
		}
	}



	public boolean isNotificationNeededForDeleteFailure() {
		return false;
	}

	public void beforeDBProcess(EntityEvent event) throws Exception
	{
		EventType eventType = event.getType();
		WFActionBean oldBean = (WFActionBean) event.old_ro_beanobj;
		WFActionBean newBean = (WFActionBean) event.new_beanobj;

		WorkFlowConfig.ActionType actionType = null;
		WorkFlowConfig.ActionType.SubActionType subActionType = null;
		// A delete reads the old bean because it describes the action being removed.
		if ((eventType == EventType.ADD) || (eventType == EventType.UPDATE)) {
			actionType = ActionType.getValueForString(newBean.getActionType());
			subActionType = ActionType.SubActionType.getValueForString(newBean.getSubActionType());
		}
		else {
			actionType = ActionType.getValueForString(oldBean.getActionType());
			subActionType = ActionType.SubActionType.getValueForString(oldBean.getSubActionType());
		}
		WFActionTransientObject wfActionTransientObject = WorkFlowRuleUtil.getWFActionTransientObjFromAPIRequest(APIContext.getAPIRequest());


		if (eventType == EventType.ADD) {  // If event is ADD
		    // Only unnamed, non-reusable actions receive a suggested name; a reusable action keeps
		    // whatever name it was given.
		    if ((newBean.getName() == null) && !newBean.getIsReusabe()) {
                newBean.setName(suggestActionNameForNonResuableActions(actionType, newBean));
            }
            switch (actionType)
			{
				case SUB_RULES:
					if (!event.request.isSubRequest()) {
						// On a top-level add this replaces any name suggested just above with the
						// module name, an underscore and the action type.
						newBean.setName(newBean.getModuleName() + "_" + newBean.getActionType());
						Object newSubRuleDetails = newBean.getSubRules();
						// The override flag must be stored before handleSubRules runs, because
						// getSubRulesInput reads it from the transient object for
						// conditional_action sub-rules.
						wfActionTransientObject.setIsOverride(newBean.getIsOverride());
						handleSubRules(event.request.operation, newSubRuleDetails, subActionType,newBean.getModule(),newBean.getExtendedModule());
					}
					break;
				default: break;
			}
		}
		else if (eventType == EventType.UPDATE) {  // If event is UPDATE
			// The module is copied from the old bean, so an update cannot move an action to a
			// different module.
			if (oldBean != null && oldBean.getModule() != null) {
				newBean.setModule(oldBean.getModule());
			}
			// The details live under the action type's API name, for example the sub-rules array
			// for a sub_rules action.
			Object oldDetails = oldBean.get(actionType.getActionAPIName());
			Object newDetails = newBean.get(actionType.getActionAPIName());
			switch (actionType)
			{
				case SUB_RULES:
					if (!event.request.isSubRequest() && (oldDetails instanceof JSONArray) && (newDetails != null) && (oldDetails != JSONObject.NULL) && (newDetails != JSONObject.NULL)) {
						HashMap<Long, Entity> oldSubRuleIDs = new HashMap<>();
						JSONObject actionModule = oldBean.getModule();

						// Each old sub-rule id is mapped to its entity, which is chosen by rule
						// type; Optional.get throws if the module has no WorkFlowRuleUtil.
						for (int i = 0; i < ((JSONArray) oldDetails).length(); i++) {
							WFRuleBean oldObj = (WFRuleBean) ((JSONArray) oldDetails).getJSONObject(i);

							Entity subRuleEntity = ((WorkFlowRuleUtil) WorkFlowRuleUtil.getInstance(actionModule.getString("name")).get()).
									getSubRuleEntity(oldObj.getRuleType());
							oldSubRuleIDs.put(oldObj.getId(), subRuleEntity);
						}

						// store the oldSubruleIds in wfActionTransientObject
						WFActionTransientObject actionTransientObject = WorkFlowRuleUtil.getWFActionTransientObjFromAPIRequest(APIContext.getAPIRequest());
						// This map has to be set before handleSubRules, which checks it to decide
						// between framing an update call and an add call for each sub-rule.
						actionTransientObject.setSubRulesToBeDeleted(oldSubRuleIDs);
						actionTransientObject.setIsOverride(newBean.getIsOverride());

						handleSubRules(event.request.operation, newDetails, subActionType, actionModule, oldBean.getExtendedModule());
					}
					break;
				case WEBHOOK:
				case CUSTOM_FUNCTION:
				case TIMER:
                case AIAGENT:
					break;

				/** field_update actions of the new input are matched by name with the old ones
				 * and the ids of the matching old actions are attached to the new input.
				 **/
				case FIELD_UPDATE:
					// Each new field_update takes the id of the first old one with the same name;
					// for example, old [{name:a,id:5}] and new [{name:a},{name:b}] give the first
					// new entry id 5 and leave the second without an id. A missing "name" makes
					// get throw.
					if ((oldDetails instanceof JSONArray) && (oldDetails != null) && (newDetails != null) && (oldDetails != JSONObject.NULL) && (newDetails != JSONObject.NULL)) {
						for (int i = 0; i < ((JSONArray) newDetails).length(); i++) {

							JSONObject newObj = ((JSONArray) newDetails).getJSONObject(i);
							Boolean isMatched = Boolean.FALSE;

							/**check a corresponding Id available for name  **/
							for (int j = 0; j < ((JSONArray) oldDetails).length() && !isMatched; j++) {

								JSONObject oldObj = ((JSONArray) oldDetails).getJSONObject(j);

								if (oldObj.get("name").toString().equals(newObj.get("name").toString())) {
									newObj.putOpt("id", oldObj.get("id"));
									((JSONArray) newDetails).put(i, newObj);
									isMatched = Boolean.TRUE;
								}
							}
						}
					}
                    break;
				default:
					// A single-object detail takes the old detail's id, so the new input refers to
					// the existing record.
					if (oldDetails instanceof JSONObject) {
						((JSONObject) newDetails).putOpt("id", ((JSONObject) oldDetails).get("id"));
					}
			    break;
			}
        }
		else if (eventType == EventType.DELETE) {
            Object oldDetails = oldBean.get(actionType.getActionAPIName());
            switch (actionType)
			{
				case SUB_RULES:

					if ((oldDetails instanceof JSONArray) && (oldDetails != JSONObject.NULL)) {
						HashMap<Long, Entity> oldSubRuleIDs = new HashMap<>();
						String actionModule = oldBean.getModuleName();
						for (int i = 0; i < ((JSONArray) oldDetails).length(); i++) {
							// Old entries may be bare Long ids or objects carrying "id"; either
							// way, the rule type used to find the entity is looked up from the id.
							Long subRuleID = (((JSONArray) oldDetails).get(i) instanceof Long) ? ((JSONArray) oldDetails).getLong(i) :
									((JSONArray) oldDetails).getJSONObject(i).getLong("id");


							Entity subRuleEntity = ((WorkFlowRuleUtil) WorkFlowRuleUtil.getInstance(actionModule).get()).
									getSubRuleEntity(WorkFlowRuleUtil.getSubRuleType(subRuleID));
							oldSubRuleIDs.put(subRuleID, subRuleEntity);

						}
						// Recorded here so that afterDBProcess can delete these sub-rules once the
						// action itself has been deleted.
						wfActionTransientObject.setSubRulesToBeDeleted(oldSubRuleIDs);
					}

					break;
				default:
					break;
			}
            // This check comes after the sub-rule ids are recorded, but throwing here stops the
            // delete before the database write; sub-requests skip the reference check.
            if (!event.request.isSubRequest() && oldBean.getIsReusabe() && WorkFlowRuleUtil.checkForActionReference(oldBean.getId())) {
				throw new SDPAPIException(CodeEnum.CANNOT_DELETE.getCode());
			}
		}
	}

	public void afterDBProcess(EntityEvent event) throws Exception
	{
		EventType eventType = event.getType();
		WFActionBean oldBean = (WFActionBean) event.old_ro_beanobj;
		WFActionBean newBean = (WFActionBean) event.new_beanobj;

		// Deletes and top-level updates take this branch; adds and sub-request updates fall to the
		// else branch.
		if (eventType == EventType.DELETE || (eventType == EventType.UPDATE && !event.request.isSubRequest())) { // On delete, or on update that is not a sub request
			ActionType actionType = ActionType.getValueForString(oldBean.getActionType());
			String actionModule = oldBean.getModuleName();
			if (actionType == ActionType.SUB_RULES) {

				// Reads the transient object from event.request, whereas beforeDBProcess fetched
				// it through APIContext.
				WFActionTransientObject wfActionTransientObject = WorkFlowRuleUtil.getWFActionTransientObjFromAPIRequest(event.request);
				HashMap<Long, Entity> subRulesToBeDeleted = wfActionTransientObject.getSubRulesToBeDeleted();

				// A null or empty map deletes nothing, for example after an update whose old
				// details were not an array.
				if (subRulesToBeDeleted != null && subRulesToBeDeleted.size() > 0) {
					((WorkFlowRuleUtil) WorkFlowRuleUtil.getInstance(actionModule).get()).deleteSubRules(new ArrayList(subRulesToBeDeleted.keySet()));
				}
			}

		} else {
			/**
            On sub request update, the sub-rules of the action are moved to the rule group of the parent rule
             */
		    if (event.request.isSubRequest() && EntityOperation.UPDATE == event.request.operation) {
				ActionType actionType = ActionType.getValueForString(oldBean.getActionType());
				if (ActionType.SUB_RULES == actionType) {
					APIRequest parentRequest = ((APIRequest.SubApiRequest) event.request).getParentRequest();
					WFRuleBean parentRuleBean = (WFRuleBean) parentRequest.inputData.getCurrentBeanObject();
					// If the parent rule has no group, or its group is JSON null, the sub-rules
					// keep their current group.
					if (parentRuleBean.getRuleGroup() != null && !JSONObject.NULL.equals(parentRuleBean.getRuleGroup())) {
					    Long parentRuleGroupId = parentRuleBean.getRuleGroup().getLong("id");
						UpdateQuery updateQuery = new UpdateQueryImpl("WFRule");	//No I18N
						updateQuery.setUpdateColumn("GROUPID", parentRuleGroupId);
						// Only WFRule rows whose RULEID is among the values of the action's
						// sub_rules list and whose IS_SUBRULE flag is true receive the parent's
						// group id.
						Criteria criteria = new Criteria(Column.getColumn("WFRule", "RULEID"), newBean.getSubRules().toList().toArray(), 8);
						criteria = criteria.and(Column.getColumn("WFRule", "IS_SUBRULE"), true, 0);
						updateQuery.setCriteria(criteria);
						DataAccessUtil.getInstance().update(updateQuery);
					}
				}
			}
		}


	}

	/**
	 * handleSubRules:
	 * It is responsible for framing all sub-rules of a sub_rules action.
	 * On update, a sub-rule whose id is among the old sub-rules of the action is framed as an update API call with that id,
	 * else it is framed as an add API call.
	 * @param operation
	 * @param subRuleDetails
	 * @param subActionType
	 * @param module
	 * @throws Exception
	 */
	public void handleSubRules(EntityOperation operation,Object subRuleDetails,SubActionType subActionType,JSONObject module,JSONObject extendedModule) throws Exception {
		// Builders are appended to the transient object of the request found in APIContext, in the
		// same order as the input.
		WFActionTransientObject actionTransientObject = WorkFlowRuleUtil.getWFActionTransientObjFromAPIRequest(APIContext.getAPIRequest());
		HashMap<Long, Entity> subRuleIds = null;
		for (int i = 0; i < ((JSONArray) subRuleDetails).length(); i++) {
			JSONObject subRuleObj = ((JSONArray) subRuleDetails).getJSONObject(i);
			// The entity comes from the stored rule type when the entry has an id, and otherwise
			// from the entry's rule_type.
			Entity subRuleEntity = getSubRuleEntity(operation, subRuleObj, module);
			WFRuleBean subRuleBean = (WFRuleBean) EntityBeanObject.getNewBeanObject(subRuleEntity);
			subRuleBean.merge(subRuleObj);
			// For any other operation, such as DELETE, the loop builds beans but frames no calls.
			if (operation == EntityOperation.ADD || operation == EntityOperation.UPDATE) {
				WFRuleTransientObject wfRuleTransientObject = new WFRuleTransientObject();
				// The order id is the 1-based position in the input, so the third sub-rule gets 3.
				wfRuleTransientObject.setSubRuleOrderID(i+1L);
				subRuleBean = getSubRulesInput(operation,subRuleEntity,subRuleBean,subActionType,module,extendedModule,wfRuleTransientObject);
				InternalAPICallDetail.InternalAPICallResult result = null;

				InternalAPICallDetail.CRUDAPICallBuilder apiBuilder =  null;
				// On update, the subRulesToBeDeleted map must already be set. For example, with
				// old ids {11,12} and input [{id:11},{id:99},{}], 11 is framed as an update and
				// the other two as adds with no id.
				if (operation == EntityOperation.UPDATE && subRuleBean.getId() != null && actionTransientObject.getSubRulesToBeDeleted().containsKey(subRuleBean.getId())) {
					apiBuilder = getBuilderForSubRulesOperation(operation,subRuleBean,subRuleEntity,subRuleBean.getId(),wfRuleTransientObject);
				}
				else {
					apiBuilder = getBuilderForSubRulesOperation(EntityOperation.ADD,subRuleBean,subRuleEntity,null,wfRuleTransientObject);
				}
				actionTransientObject.addSubRuleApiBuilder(apiBuilder);
			}
		}
	}


	/**
	 * getSubRulesInput:
	 * it is responsible for making appropriate modifications to given subRuleBean
	 * such as adding names, Cascade(boolean) and so on
	 * @param operation
	 * @param subRuleEntity
	 * @param subRuleBean
	 * @param subActionType
	 * @param module
	 * @return subRuleBean
	 * @throws Exception
	 */
	protected WFRuleBean getSubRulesInput(EntityOperation operation,Entity subRuleEntity,WFRuleBean subRuleBean,SubActionType subActionType,JSONObject module,JSONObject extendedModule,WFRuleTransientObject wfRuleTransientObject) throws Exception {
		WFActionTransientObject actionTransientObject = WorkFlowRuleUtil.getWFActionTransientObjFromAPIRequest(APIContext.getAPIRequest());
		// The rule name is always overwritten with the module name, an underscore and the
		// sub_rules API name, whatever the input gave.
		subRuleBean.setRuleName(module.getString("name") + "_" + ActionType.SUB_RULES.getActionAPIName());
		subRuleBean.setIsSubRule(true);
		if(!subRuleBean.has("module")  ) {  // Need to set the module if it is not provided
			subRuleBean.setRuleModule(module);
		}

		if(!subRuleBean.has("extended_module")  && extendedModule != null) {  // Need to set the extended module if it is not provided
			subRuleBean.setExtendedModule(extendedModule);
		}

		// Conditional_action and if_else sub-rules are made non-cascading and if_if sub-rules
		// cascading; any other sub-action type leaves the flag unchanged.
		if ((ActionType.SubActionType.CONDITIONAL_ACTION == subActionType) || (ActionType.SubActionType.IF_ELSE == subActionType)) {
			subRuleBean.setIsCascade(false);
		} else if (ActionType.SubActionType.IF_IF == subActionType) {
			subRuleBean.setIsCascade(true);
		}
		if ((subRuleBean.getActions() != null)) {
			// Stored attributes for the referenced action ids are loaded once, so an existing
			// action starts from its saved values and the input is merged over them.
			Entity actionEntity = EntityFields.getFieldByName(subRuleEntity, "actions").getRefEntity();
			HashMap<Long, WFActionBean> actionAttrMap = ((WorkFlowRuleUtil) WorkFlowRuleUtil.getInstance(module.getString("name")).get()).getActionAttributes(subRuleBean.getActionIds(), actionEntity);
			JSONArray actionArr = new JSONArray();

			for (int i = 0; i < subRuleBean.getActions().length(); i++) {
				JSONObject actionObj = ((JSONArray) subRuleBean.getActions()).getJSONObject(i);
				WFActionBean actionBean = (WFActionBean) EntityBeanObject.getNewBeanObject(actionEntity);
				// An id that is not in the loaded map starts from an empty bean, exactly like an
				// entry with no id.
				if (actionObj.has("id") && actionObj.get("id") != null && actionAttrMap != null && actionAttrMap.containsKey(actionObj.getLong("id"))) {
					actionBean = actionAttrMap.get(actionObj.getLong("id"));
				}
				actionBean.merge(actionObj);
				// Under conditional_action, every action of the sub-rule takes the parent action's
				// is_override value from the transient object.
				if (ActionType.SubActionType.CONDITIONAL_ACTION == subActionType) {
					actionBean.setValue("is_override", actionTransientObject.getIsOverride());
				}
				actionArr.put(i, actionBean);
			}
			subRuleBean.setActions(actionArr);
		}

		return subRuleBean;

	}


	/****
	 * Utility method to get the Sub Rule Entity
	 * @param operation
	 * @param subRuleObject
	 * @param module
	 * @return
	 * @throws Exception
	 */
	protected Entity getSubRuleEntity(EntityOperation operation, JSONObject subRuleObject, JSONObject module) throws Exception {
		// Without an id, the entry must carry rule_type, because getString throws when it is
		// missing.
		if (subRuleObject.has("id") && (subRuleObject.get("id") != null)) {
			String rule_type = (WorkFlowRuleUtil.getSubRuleType(subRuleObject.getLong("id")));

			return ((WorkFlowRuleUtil)WorkFlowRuleUtil.getInstance(module.getString("name")).get()).getSubRuleEntity(rule_type);

		}
		return ((WorkFlowRuleUtil) WorkFlowRuleUtil.getInstance(module.getString("name")).get()).getSubRuleEntity(subRuleObject.getString("rule_type"));
	}

	/**
	 * This method is responsible for framing the APICall builder for the given sub-rule operation
	 * It passes the rule transient object, marked as sub-rule, as transient value to the sub API call
	 * @param operation
	 * @param subRuleObj
	 * @param subRuleEntity
	 * @param subRuleID
	 * @return apiCallBuilder
	 * @throws Exception
	 */
	protected InternalAPICallDetail.CRUDAPICallBuilder getBuilderForSubRulesOperation(EntityOperation operation,JSONObject subRuleObj,Entity subRuleEntity,Long subRuleID,WFRuleTransientObject wfRuleTransientObject) throws Exception {

		InternalAPICallDetail.CRUDAPICallBuilder apiCallBuilder = null;
		// Every builder is set to track keys and marked as coming from the client, whatever the
		// operation.
		if (operation == EntityOperation.ADD) {
			apiCallBuilder = InternalAPICallDetail.InternalAPICallBuilder.getBuilderForAddAPI(subRuleEntity,subRuleObj).
					setTrackKeys(true).setFromClient(true);
		}
		else if (operation == EntityOperation.UPDATE) {
			apiCallBuilder = InternalAPICallDetail.InternalAPICallBuilder.getBuilderForUpdateAPI(subRuleEntity,subRuleID,subRuleObj).setTrackKeys(true).setFromClient(true);

		}

		else if (operation == EntityOperation.DELETE) {
			apiCallBuilder = InternalAPICallDetail.InternalAPICallBuilder.getBuilderForDeleteAPI(subRuleEntity,subRuleID).setTrackKeys(true).setFromClient(true);
		}

		// A null rule transient object is replaced by a new one; either way it is marked as a
		// sub-rule and attached under WFRULE_TRANSIENT_OBJECT.
		wfRuleTransientObject = (wfRuleTransientObject == null) ? new WFRuleTransientObject() : wfRuleTransientObject;
		wfRuleTransientObject.setIsSubRule(true);
		apiCallBuilder.setTransientValue("WFRULE_TRANSIENT_OBJECT", wfRuleTransientObject);

		return apiCallBuilder;
	}

	/**
	 * Webhook, custom function and timer actions reuse their own names, and notification actions
	 * use the template's display_name, which is empty if absent. Other types fall back to the
	 * module name, an underscore and the action type.
	 */
	private String suggestActionNameForNonResuableActions(ActionType actiontype,WFActionBean bean) throws Exception {

		switch (actiontype) {

			case WEBHOOK:
				return bean.getWebhookName();

			case CUSTOM_FUNCTION:
				return bean.getCustomFunctionName();

			case TIMER:
				return bean.getTimerActionName();

			case NOTIFICATION:
				return bean.getNotificationAction(actiontype.getActionAPIName()).getNotificationTemplate().optString("display_name");
		}

		return bean.getModuleName() + "_" + bean.getActionType();//No I18N
	}
}
