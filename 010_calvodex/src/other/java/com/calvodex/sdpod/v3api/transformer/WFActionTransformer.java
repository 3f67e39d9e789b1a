/*
 * Reshapes workflow action records before the API returns them. transformEntityJSON first applies
 * the base transform. It then strips keys that belong to other action types. For list requests it
 * fetches each action's details through internal GET and GET-list calls; for single records it
 * decorates the data already in the bean. Field-update entries gain display_name and
 * display_value, sub-rule ids are replaced by fetched sub-rule JSON, and notification
 * user-reference xpaths become objects with display names. SDP action input is rendered as field
 * updates while the thread's portal context is temporarily switched. getValueToStore and
 * getTransformedValue convert sub_rules between bare ids and {"id": ...} objects.
 */
package com.calvodex.sdpod.v3api.transformer;

import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.WFActionBean;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.entity.FieldType;
import com.calvodex.sdpod.v3api.handler.EntityTransformer;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;
import com.calvodex.sdpod.v3api.workflow.WFLogger;
import com.calvodex.sdpod.v3api.workflow.WorkFlowConstants;
import com.calvodex.sdpod.v3api.workflow.action.InternalAPICallActionDispatcher;
import com.calvodex.sdpod.v3api.workflow.action.InternalAPICallDetail;
import com.calvodex.sdpod.v3api.workflow.config.WorkFlowConfig;
import com.calvodex.sdpod.v3api.workflow.util.WFRuleTransientObject;
import com.calvodex.sdpod.v3api.workflow.util.WorkFlowRuleUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.ArrayList;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class WFActionTransformer extends EntityTransformer implements WorkFlowConstants {

	/**
	 * Used in the shown code only to warn when transformSDPAction cannot resolve the operation's
	 * entity.
	 */
	private static final WFLogger WF_LOGGER = WFLogger.getLogger(WFActionTransformer.class.getSimpleName());
	
	public WFActionTransformer(Entity entity) {
		super(entity);
	}

	/**
	 * Action-specific work runs after the base transform, so it sees and edits the base output.
	 */
	@Override
	public void transformEntityJSON(EntityBeanObject entityJSON, ListInfo listInfo, Map additionalInfo, NavigationInfo navInfo) throws Exception {
		super.transformEntityJSON(entityJSON, listInfo, additionalInfo, navInfo);
		WFActionBean actionBean = (WFActionBean) entityJSON;
		// Grouped list results by SDP action operation get only the base transform and skip key
		// removal and lookups.
		if (listInfo != null && listInfo.getGroupByFields() != null && listInfo.getGroupByFields().contains("sdp_action.operation")) {
			return;
		}
		WorkFlowConfig.ActionType currentType = WorkFlowConfig.ActionType.getValueForString(actionBean.getActionType());
		// The module name is read from the module's "name" key when present, otherwise resolved
		// from its id.
		String module = actionBean.getModule().has("name") ? actionBean.getModule().getString("name") : WorkFlowRuleUtil.getModuleName(actionBean.getModule().getLong("id"));
		// ruleModuleEntity keeps the rule's own module even if module is switched to the extended
		// module below; getField uses it to choose the module-specific rule util.
		Entity ruleModuleEntity = Entity.getByName(module);
		if(actionBean.getModule() != null || actionBean.getExtendedModule() != null) {
			// The extended module is used only when its name resolves to an Entity. For example, a
			// rule on module A with an extended module B that resolves makes moduleEntity B while
			// ruleModuleEntity stays A.
			module = actionBean.getExtendedModule() != null && Entity.getByName(actionBean.getExtendedModule().getString("name")) != null ? actionBean.getExtendedModule().getString("name") : module;
		}
		Entity moduleEntity = Entity.getByName(module);
		// A type's key is removed only when the type differs from the current one and also has a
		// different API name, so types sharing the current API name keep that key.
		for(WorkFlowConfig.ActionType type : WorkFlowConfig.ActionType.values()) {
			if(!type.equals(currentType) && !currentType.getActionAPIName().equals(type.getActionAPIName())) {
				actionBean.remove(type.getActionAPIName().toString());
			}
		}
		actionBean.remove("ruleid");
		// A non-null listInfo marks a list request, whose action details are fetched by internal
		// API calls rather than read from the bean.
		if(listInfo != null) {
			transformActionsGetList(actionBean,listInfo,additionalInfo,navInfo,moduleEntity,ruleModuleEntity);
		}
		else {
			switch (currentType) {
			case FIELD_UPDATE:
				// Field updates already in the bean are transformed in place; each element is cast
				// to EntityBeanObject.
				JSONArray fieldUpdateArr = actionBean.getFieldUpdateActions();
				for(int i=0;i<fieldUpdateArr.length();i++) {
					EntityBeanObject eob = (EntityBeanObject) fieldUpdateArr.getJSONObject(i);
					transformFieldUpdateJSON(moduleEntity,eob,listInfo,additionalInfo,navInfo,ruleModuleEntity);
				}
				break;
			case CUSTOM_FUNCTION:
				EntityBeanObject delugeAction = (EntityBeanObject) actionBean.getCustomFunctionAction();
				if(delugeAction != null) {
					// is_active and api_name are dropped from custom function output on both
					// paths.
					delugeAction.remove("is_active");
					delugeAction.remove("api_name");
				}
				break;
			case SUB_RULES:
				// The array is built from Long ids, so each entry starts as a plain id.
				ArrayList<Long> subRuleIDs = WorkFlowRuleUtil.getActionSubRuleIDs(actionBean.getId(),actionBean.getSubActionType());
				JSONArray actionSubRulesArr = new JSONArray(subRuleIDs);
				// Expansion is skipped when navigating from a rule entity or a child of
				// timer_stage, leaving sub_rules as bare ids.
				if (!(navInfo != null && (WorkFlowRuleUtil.isRuleEntity(navInfo.getParentEntity()) || WorkFlowRuleUtil.isChildEntity(navInfo.getParentEntity(), Entity.getByName("timer_stage")) ) ) ) {
					for(int i=0; i<actionSubRulesArr.length(); i++) {
						// Handles both entry shapes: plain Long ids and objects carrying an "id".
						Long subRuleID = (Long) (actionSubRulesArr.get(i) instanceof Long ? actionSubRulesArr.getLong(i) :  actionSubRulesArr.getJSONObject(i).getLong("id"));
						String subRule_type = WorkFlowRuleUtil.getSubRuleType(subRuleID);
						// The sub-rule entity depends on the sub-rule's type and the module's rule
						// util; get() requires that util to exist.
						Entity subRuleEntity = WorkFlowRuleUtil.getInstance(actionBean.getModuleName()).get().getSubRuleEntity(subRule_type);
						actionSubRulesArr.put(i, transformSubRuleJSON(subRuleEntity, subRuleID, null, additionalInfo, navInfo));
					}
				}
				actionBean.setSubRules(actionSubRulesArr);
				break;
			case SDP_ACTION:
				JSONObject sdp_action = actionBean.getSDPAction();
				transformSDPAction(sdp_action, listInfo, additionalInfo, navInfo, moduleEntity.getName());
				break;
			case NOTIFICATION: case APPROVAL_ACTION:
				JSONObject obj = actionBean.getNotificationAction(currentType.getActionAPIName());
				// The notification object is edited in place and then stored back under the
				// current type's API name.
				transformNotificationActionJSON(obj, actionBean, moduleEntity);
				actionBean.setNotificationAction(obj, currentType.getActionAPIName());
				break;
			
			default:
				break;
			}
		}

	}

	/**
	 * Fills a list row's action details by querying them. The action field named by the current
	 * type's API name gives the action entity. The field of that entity that refers back to this
	 * entity or to wfaction is then used to filter child rows by this action's id.
	 */
	public void transformActionsGetList(WFActionBean actionBean, ListInfo listInfo, Map additionalInfo, NavigationInfo navInfo,Entity moduleEntity,Entity ruleModuleEntity) throws Exception {
		WorkFlowConfig.ActionType currentType = WorkFlowConfig.ActionType.getValueForString(actionBean.getActionType());
		Field actionField = EntityFields.getFieldByName(entity, currentType.getActionAPIName().toString());
		Entity actionEntity = actionField.getRefEntity();
		Field actFieldInActionEntity = null;
		// SUB_RULES needs no back-reference because its rows are fetched by sub-rule id, with the
		// entity recomputed per sub-rule.
		if(WorkFlowConfig.ActionType.SUB_RULES != currentType) {
			for (Field f : EntityFields.getRefEntityFields(actionEntity)) {
				if (entity.equals(f.getRefEntity()) || Entity.getByName("wfaction").equals(f.getRefEntity())) {
					actFieldInActionEntity = f;
					break;
				}
			}
		}
		switch (currentType) {
		case FIELD_UPDATE:
			// For action id 42 this builds {"field": <back-reference field>, "value": 42,
			// "condition": "is"}.
			JSONObject searchCriteria = new JSONObject();
			searchCriteria.put("field", actFieldInActionEntity.getName());
			searchCriteria.put("value", actionBean.getId());
			searchCriteria.put("condition", "is");
			JSONObject listInfoObj = new JSONObject();
			listInfoObj.put("search_criteria", searchCriteria);
			// At most 100 field updates are fetched. They are sorted by "order" when the action
			// entity has that field, otherwise by its identifier field.
			listInfoObj.put("row_count", 100);
			listInfoObj.put("sort_field", EntityFields.getFieldByName(actionEntity, "order") != null ? "order" : EntityFields.getIdentifierField(actionEntity).getName());
			InternalAPICallDetail.InternalAPICallBuilder apiInputBuilder = InternalAPICallDetail.InternalAPICallBuilder.getBuilderForGetListAPI(actionEntity, listInfoObj);
			InternalAPICallDetail.InternalAPICallResult result = InternalAPICallActionDispatcher.invokeInternalAPICall(apiInputBuilder.build());
			JSONArray fieldUpdates = new JSONArray();
			// On a failed call an empty array is still set, replacing any field updates the bean
			// held.
			if (result.isAPICallSuccessfull()) {				
				JSONObject[] resultArr = (JSONObject[]) result.getOutputData();
					for (JSONObject obj : resultArr) {
						EntityBeanObject eob = (EntityBeanObject) obj;
						transformFieldUpdateJSON(moduleEntity,eob,listInfo,additionalInfo,navInfo,ruleModuleEntity);
						fieldUpdates.put(eob);
					}
			}
			actionBean.setFieldUpdateActions(fieldUpdates);
			break;

		case CUSTOM_FUNCTION:
			EntityBeanObject delugeAction = (EntityBeanObject) actionBean.getCustomFunctionAction();
			if(delugeAction != null) {
					delugeAction.remove("is_active");
					delugeAction.remove("api_name");
			}
			break;
		case SUB_RULES:
			// Expansion is skipped only when navigating from a rule entity; timer_stage children
			// are not excluded here, unlike the single-record path.
			if (navInfo == null || !WorkFlowRuleUtil.isRuleEntity(navInfo.getParentEntity())) {
				ArrayList<Long> subRuleIDs = WorkFlowRuleUtil.getActionSubRuleIDs(actionBean.getId(),actionBean.getSubActionType());
				JSONArray actionSubRules = new JSONArray();
				for(int i=0; i<subRuleIDs.size(); i++) {
					Long subRuleID = subRuleIDs.get(i);
					String rule_type = WorkFlowRuleUtil.getSubRuleType(subRuleID);
					// actionEntity is reassigned to each sub-rule's own entity before the GET
					// call.
					actionEntity = WorkFlowRuleUtil.getInstance(actionBean.getModuleName()).get().getSubRuleEntity(rule_type);
					actionSubRules.put(i, transformSubRuleJSON(actionEntity, subRuleID, listInfo, additionalInfo, navInfo));
				}
				actionBean.setSubRules(actionSubRules);
			}
			break;
		case SDP_ACTION:
			searchCriteria = new JSONObject();
			searchCriteria.put("field", actFieldInActionEntity.getName());
			searchCriteria.put("value", actionBean.getId());
			searchCriteria.put("condition", "is");
			listInfoObj = new JSONObject();
			listInfoObj.put("search_criteria", searchCriteria);
			// Only the operation field is requested for the SDP action list call.
			listInfoObj.put("fields_required", new JSONArray().put("operation"));
			result = InternalAPICallDetail.InternalAPICallBuilder.getBuilderForGetListAPI(actionEntity, listInfoObj).buildAndInvoke();
			if (result.isAPICallSuccessfull()) {
				// Internal fields are stripped from the result before the row is stored on the
				// bean.
				result.getApiRequest().result.removeInternalFields(result.getApiRequest().entity);
				// The first returned row is taken as the action's SDP action.
				EntityBeanObject entityBeanObject = (EntityBeanObject) ((JSONObject[]) result.getOutputData())[0];
				actionBean.setSDPAction(entityBeanObject);
			}
			break;
		case NOTIFICATION: 
		case APPROVAL_ACTION:
			// Fetches the full notification record by the id already in the bean, transforms it,
			// and replaces the bean's copy.
			result = InternalAPICallDetail.InternalAPICallBuilder.getBuilderForGetAPI(actionEntity, actionBean.getNotificationAction(currentType.getActionAPIName()).getId()).buildAndInvoke();
			if(result.isAPICallSuccessfull()){
				JSONObject obj = ((JSONObject) result.getOutputData());
				transformNotificationActionJSON(obj, actionBean, moduleEntity);
				actionBean.setNotificationAction(obj, currentType.getActionAPIName());
			}
			break;
		default:
			break;
		}
	
	}
	
	/**
	 * Both notify_to and notify_cc may carry notify_user_ref_udf arrays; a missing object or array
	 * leaves null, which transformUserRefUdf skips.
	 */
	public void transformNotificationActionJSON(JSONObject object, WFActionBean actionBean, Entity moduleEntity) throws Exception{
		JSONObject notificationTO = object.optJSONObject("notify_to");
		JSONArray notificationTOUserRefUdf = null;
		if (notificationTO != null) {
			notificationTOUserRefUdf = notificationTO.optJSONArray("notify_user_ref_udf");
		}
		JSONObject notificationCC = object.optJSONObject("notify_cc");
		JSONArray notificationCCUserRefUdf = null;
		if (notificationCC != null) {
			notificationCCUserRefUdf = notificationCC.optJSONArray("notify_user_ref_udf");
		}
		transformUserRefUdf(notificationTOUserRefUdf, moduleEntity);	
		transformUserRefUdf(notificationCCUserRefUdf, moduleEntity);
	}
		
	/**
	 * Each xpath string is replaced in place by an object. For example, "a.b" becomes
	 * {"display_name": <resolved field's display key>, "id": "a.b"}. put(i) overwrites, so the
	 * length read before the loop stays valid.
	 */
	public void transformUserRefUdf( JSONArray xpaths, Entity entity) throws Exception {
		if (xpaths == null || xpaths.isEmpty()) {
			return;
		}
		int xpathSize = xpaths.length();
		for(int i=0; i<xpathSize; i++) {
				// The field is resolved against the entity passed in, which is the action's module
				// entity.
				Field field = APIFrameworkUtil.getFieldForXPath(entity, String.valueOf(xpaths.get(i)));
				String xpath = xpaths.getString(i);
				JSONObject obj = new JSONObject();
				obj.put("display_name", field.getDisplayKey());
				obj.put("id", xpath);
				xpaths.put(i, obj);
		    }
		}
	
	/**
	 * Adds display_name and display_value to one field-update entry. When the field cannot be
	 * resolved, display_name falls back to the raw name and display_value stays null.
	 */
	public void transformFieldUpdateJSON(Entity moduleEntity,EntityBeanObject entityJSON, ListInfo listInfo, Map additionalInfo, NavigationInfo navInfo, Entity ruleModuleEntity) throws Exception {
		String displayName = null;
		Object displayValue = null;
		String fieldName = entityJSON.getString("name");
		Object fieldValue = entityJSON.get("value");
		Field field = getField(fieldName, moduleEntity, ruleModuleEntity);
		if(field != null) {
			displayName = getDisplayName(field,fieldName,moduleEntity,ruleModuleEntity);
			// A "${old....}" value shows as an object whose id is the placeholder and whose name
			// is the localized "sdp.robo.common.leaveasitis" text wrapped in "--".
			if ((fieldValue.toString().startsWith("${old.")) && fieldValue.toString().endsWith("}")) {
				displayValue = new JSONObject();
				((JSONObject) displayValue).put("id", fieldValue);
				((JSONObject) displayValue).put("name", "--"+SDPAPIUtil.getI18NString("sdp.robo.common.leaveasitis")+"--");
			} else if ((fieldValue.toString().startsWith("${")) && fieldValue.toString().endsWith("}")) {
				// Any other "${...}" placeholder is shown verbatim.
				displayValue = fieldValue;
			} else {
				// Collection and JSONARRAY fields parse the value's string form into a JSONArray
				// before the display lookup; JSON null takes the scalar branch instead.
				if((field.isCollection() || (field.getFieldType() == FieldType.JSONARRAY)) && !JSONObject.NULL.equals(fieldValue)) {
					displayValue = new JSONArray(fieldValue.toString());
					displayValue = getDisplayValue(field,fieldName,displayValue,moduleEntity,ruleModuleEntity);
				}
				else {
					displayValue = getDisplayValue(field,fieldName,fieldValue,moduleEntity,ruleModuleEntity);
				}
			}
		}
		entityJSON.put("display_name",displayName == null ? fieldName : displayName);
		entityJSON.put("display_value", displayValue);
		// The order key is removed from the output after sorting has been done by the list call.
		entityJSON.remove("order");
	}
	
	/**
	 * Fetches one sub-rule with an internal GET call and returns its JSON keyed by the entity
	 * name, or null if the call fails. The transient object taken from the current request is
	 * flagged as a sub-rule, so the flag stays set on that shared object afterwards.
	 */
	public Object transformSubRuleJSON(Entity actionEntity, Long subRuleID, ListInfo listInfo, Map additionalInfo, NavigationInfo navInfo) throws Exception {
		WFRuleTransientObject wfruletransientObject = WorkFlowRuleUtil.getWFRuleTransientObjFromAPIRequest(APIContext.getAPIRequest());
		if(wfruletransientObject == null){
			wfruletransientObject = new WFRuleTransientObject();
		}
		wfruletransientObject.setIsSubRule(true);
		InternalAPICallDetail.InternalAPICallResult result = InternalAPICallDetail.InternalAPICallBuilder.getBuilderForGetAPI(actionEntity,subRuleID).setTransientValue("WFRULE_TRANSIENT_OBJECT",wfruletransientObject).buildAndInvoke();
		if(result.isAPICallSuccessfull()) {
			result.getApiRequest().result.removeInternalFields(result.getApiRequest().entity);
			return result.getApiRequest().er.getResultJSON(EntityOperation.GET).get(actionEntity.getName());
		}
		return null;
	}

	/**
	 * When the rule module has a module-specific rule util, that util resolves the field;
	 * otherwise the name is treated as an xpath on fieldEntity.
	 */
	protected Field getField(String fieldName, Entity fieldEntity, Entity ruleModule) {
		if(WorkFlowRuleUtil.getInstance(ruleModule.getName()).isPresent()) {
			return WorkFlowRuleUtil.getInstance(ruleModule.getName()).get().getField(fieldName, fieldEntity, ruleModule);
		}
		return APIFrameworkUtil.getFieldForXPath(fieldEntity, fieldName);
	}
	
	/**
	 * Dynamic fields use their display key; other fields use their display value.
	 */
	protected String getDisplayName(Field field,String inputfieldName,Entity moduleEntity,Entity ruleModuleEntity) {
		return field.isDynamicField() ? field.getDisplayKey() : field.getDisplayValue();
	}
	
	/**
	 * Subclasses can override this to change the value lookup; the base delegates to the rule
	 * util.
	 */
	protected Object getDisplayValue(Field field, String inputFieldName, Object fieldValue, Entity moduleEntity, Entity ruleModuleEntity) throws Exception {
		return WorkFlowRuleUtil.getDisplayValue(field, fieldValue);
	}
	
	/**
	 * For sub_rules, an object such as {"id": 7} is stored as 7, and a non-object value is stored
	 * as it is. An object without an id, and any other field, falls through to the base class.
	 */
	@Override
	public Object getValueToStore(Field field, Object jsonValue) throws Exception {
		if("sub_rules".equals(field.getName()) && jsonValue != null && !JSONObject.NULL.equals(jsonValue)) {
			if(jsonValue instanceof JSONObject) {
				JSONObject valObj = new JSONObject(String.valueOf(jsonValue));
				if(valObj.has("id")) {
					return valObj.get("id");
				}
			}
			else {
				return jsonValue;
			}
		}
		return super.getValueToStore(field, jsonValue);
	}
	
	/**
	 * The inverse of getValueToStore for sub_rules: a stored Long 7 is returned as {"id": 7}.
	 */
	@Override
	public Object getTransformedValue(Field field, Object value, ListInfo listInfo) throws Exception {
		if("sub_rules".equals(field.getName()) && value != null && !JSONObject.NULL.equals(value) && value instanceof Long) {
			JSONObject valObj = new JSONObject();
			valObj.put("id", value);
			return valObj;
		}
		return super.getTransformedValue(field, value, listInfo);
	}

	/**
	 * Renders an SDP action's input_data and additional_data as field-update entries against the
	 * entity its operation names. The entity name is the text after the first underscore of the
	 * operation; an operation with no underscore gives indexOf -1, so the whole string is used.
	 */
	public void transformSDPAction(JSONObject sdpAction, ListInfo listInfo, Map additionalInfo, NavigationInfo navInfo, String actionModuleName) throws Exception {
		JSONArray input_data = sdpAction.optJSONArray("input_data");
		String operation = sdpAction.getString("operation");
		Long applies_to_portal = sdpAction.getLong("applies_to_portal");
		// The current portal and skip-validation flag are saved so the finally block can restore
		// them.
		Long currentPortalID = MDHThreadLocal.getHelpdesk();
		Boolean skipUserValidation = MDHThreadLocal.skipUserValidation();
		try {
			String opEntityName = operation.substring(operation.indexOf("_")+1);
			// Switch to the portal the action applies to; restored in finally
			if(!MDHThreadLocal.getHelpdesk().equals(applies_to_portal)) {
				// User validation is skipped while working in the other portal.
				MDHThreadLocal.setHelpdeskId(applies_to_portal);
				APIContext.storeCurrentPortal(applies_to_portal.toString());
				MDHThreadLocal.setUserSkipValidation(Boolean.TRUE);
			}
			
			Entity operationEntity =  null;
			try {
				// A lookup failure is logged and leaves operationEntity null, so no input is
				// transformed.
				operationEntity = Entity.getByName(opEntityName);
			}
			catch (Exception e) {
				WF_LOGGER.logWarning("Entity Cannot be fetched while transforming SDPAction for Entity : " + opEntityName, e);
			}
			if(operationEntity != null) {				
				// Each input entry is wrapped as a wffieldupdateaction bean, transformed with the
				// operation entity as both field and rule module, and written back at the same
				// index.
				int inputLen = input_data.length();
				for (int i=0; i<inputLen; i++) {
					EntityBeanObject eob = EntityBeanObject.getNewBeanObject(Entity.getByName("wffieldupdateaction"),input_data.getJSONObject(i));
					transformFieldUpdateJSON(operationEntity,eob,listInfo,additionalInfo,navInfo,operationEntity);
					input_data.put(i,eob);
				}
				JSONArray additionalData = sdpAction.optJSONArray("additional_data");
				if (additionalData != null && !additionalData.isEmpty()) {
					int dataLen = additionalData.length();
					for (int i=0; i<dataLen; i++) {
						EntityBeanObject eob = EntityBeanObject.getNewBeanObject(Entity.getByName("wffieldupdateaction"),additionalData.getJSONObject(i));
						transformFieldUpdateJSON(operationEntity, eob, listInfo, additionalInfo, navInfo, operationEntity);
						
						// For association_api_name, the value is parsed as JSON and gains the
						// display value of the field it names on the action module entity; this
						// runs after transformFieldUpdateJSON has set the entry's display keys.
						if (eob.has("name") && eob.getString("name") != null) {
							if(eob.getString("name").equals("association_api_name")) {
								JSONObject value = new JSONObject(eob.getString("value"));
								Entity actionEntity =  Entity.getByName(actionModuleName);
								Field associationField = EntityFields.getFieldByName(actionEntity, value.getString("name")); 
								value.put("display_value", associationField.getDisplayValue());
								eob.put("value", value);
							}
						}
						additionalData.put(i,eob);
					}
				}
			}
			
		} finally {
			// The saved context is restored even when an exception is thrown, and even when no
			// portal switch happened.
			MDHThreadLocal.setHelpdeskId(currentPortalID);
			APIContext.storeCurrentPortal(currentPortalID.toString());
			MDHThreadLocal.setUserSkipValidation(skipUserValidation);
		}
	}
}
