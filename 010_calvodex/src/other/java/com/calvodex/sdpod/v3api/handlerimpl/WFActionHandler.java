/*
 * Serves API requests for workflow actions (the wfaction entity) on top of the generic admin
 * handler. It adds a custom operation that lists user-defined fields referring to chosen entities,
 * and it checks authorization per module through WorkFlowRuleUtil. It rewrites meta-info links for
 * action fields, runs pending sub-rule operations before an action is saved, limits queries and
 * list searches by module and accessible operations, and adds module and order details to history
 * rows and errors. getMetaInfoFor stores the module and extended module on the request's
 * WFActionTransientObject before reconstructActionMeta runs, because getURLForActionMeta later
 * reads them from the transient value "WFACTION_TRANSIENT_OBJECT". The convertToDO and
 * updateDOForEdit methods also expect that object to carry the module name and any sub-rule
 * builders.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIRequestPolicy;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.EntityOrRelationshipResponse;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.InputData;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.WFActionBean;
import com.calvodex.sdpod.v3api.entity.DynamicField;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.sdpod.v3api.rule.ConditionalOperator;
import com.calvodex.sdpod.v3api.rule.Expression;
import com.calvodex.sdpod.v3api.rule.LogicalOperator;
import com.calvodex.sdpod.v3api.rule.Rule;
import com.calvodex.sdpod.v3api.rule.RuleParser;
import com.calvodex.sdpod.v3api.rule.Variable;
import com.calvodex.sdpod.v3api.rulevalidator.EntityRuleValidator;
import com.calvodex.sdpod.v3api.workflow.WorkFlowInternalBridge;
import com.calvodex.sdpod.v3api.workflow.config.WorkFlowConfig;
import com.calvodex.sdpod.v3api.workflow.config.WorkFlowConfig.ActionType;
import com.calvodex.sdpod.v3api.workflow.util.WFActionTransientObject;
import com.calvodex.sdpod.v3api.workflow.util.WorkFlowMetaHolder;
import com.calvodex.sdpod.v3api.workflow.util.WorkFlowRuleUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Most methods override a hook of AdminEntityHandler, change the request, bean or result, and call
 * the superclass before or after their own step.
 */
public class WFActionHandler extends AdminEntityHandler {

	public WFActionHandler(Entity entity) {
		super(entity);
	}

	/**
	 * Only the "_get_refer_udf_fields" convenience operation is handled here; every other request
	 * goes to super.handleOperation. The same path is taken when input data exists but its JSON is
	 * null. The operation needs a known module in "for", passes the module's action authorization,
	 * and accepts only known entity names in "referEntity".
	 */
	public APIResult handleOperation(APIRequest apiRequest) throws Exception {
		EntityMessages em = new EntityMessages();
		if (apiRequest.convenienceOperationName != null && apiRequest.convenienceOperationName.equals("_get_refer_udf_fields")) {
			try {
				InputData inputData = apiRequest.inputData;
				if (inputData == null) {
					throw new SDPAPIException(4012, "input_data");
				}
				JSONObject inputJSON = inputData.getInputJSON();
				if (inputJSON != null) {
					String module = inputJSON.optString("for");
					Entity moduleEntity = Entity.getByName(module);
					if (moduleEntity == null) {
						throw new SDPAPIException(4001, "for");
					}
					EntityBeanObject eob = EntityBeanObject.getNewBeanObject(moduleEntity, new JSONObject().put("type","notification")); // Dummy notification action bean used for the authorization check
					if(!WorkFlowRuleUtil.getInstance(module).get().checkActionAuthorization(apiRequest.authInfo, eob, apiRequest)) {
						throw new SDPAPIException(4002);
					}
					// A set is used, so a name listed twice, such as ["requester","requester"], is
					// stored once and checked once by the predicate.
					HashSet<String> lookupEntities = new HashSet<>();
					for (Object i : inputJSON.optJSONArray("referEntity")) {
						String entityName = (String) i;
						if (Entity.getByName(entityName) != null) {
							lookupEntities.add(entityName);
						} else {
							// One unknown name rejects the whole request, even if the other names
							// are valid.
							throw new SDPAPIException(4001, "referEntity");
						}
					}
					// A dynamic field is kept only when the entity it refers to is one of the
					// requested names.
					Predicate<DynamicField> fieldPredicate = udfField -> lookupEntities.contains(udfField.getRefEntityName());
					EntityOrRelationshipResponse er = WorkFlowRuleUtil.getInstance(module).get().getRefUdfFieldsFromEntity(module, fieldPredicate);
					return new APIResult(er);
				}
			} catch (Exception e) {
				// The failure is recorded on the local message holder and the same exception is
				// rethrown, so the caller's error handling still sees it.
				em.addFailure(e);
				throw e;
			}

		}
		return super.handleOperation(apiRequest);
	}

	/**
	 * Workflow base data is loaded first, whatever the request source. Full request validation
	 * runs only for top-level, non-internal requests aimed at this entity. The module-level action
	 * check runs only when authorization is not skipped, the caller is not the system user, the
	 * request entity is "wfaction" and a bean exists. A false result there returns false before
	 * the role check in super runs.
	 */
	@Override
	public boolean isAuthorized(AuthInfo info, JSONArray definedRoles, EntityBeanObject eob, APIRequest apiRequest) throws Exception {
		WorkFlowRuleUtil.getWorkFlowBaseData(apiRequest, entity, info.oldBean);
		if (!apiRequest.isSubRequest() && apiRequest.requestPolicy.requestSource != APIRequestPolicy.RequestSourceEnum.INTERNAL_CALL && entity.equals(apiRequest.entity))
			APIRequest.validateRequest(apiRequest);
		if (apiRequest != null && !apiRequest.requestPolicy.skipAuthorization && !ServiceDeskUtil.getInstance().isSystemUserInAPI() && "wfaction".equals(apiRequest.entity.getName()) && eob != null) {
			// The bean is cast to WFActionBean here, so this branch relies on wfaction requests
			// always carrying that bean type.
			String moduleName =  ((WFActionBean)eob).getModuleName();
			if(!WorkFlowRuleUtil.getInstance(moduleName).get().checkActionAuthorization(info, eob, apiRequest)){
				return false;
			}
		}
		return super.isAuthorized(info, definedRoles, eob, apiRequest);
	}

	/**
	 * For an action reached under a parent entity, the diff is built here rather than in super. A
	 * delete produces no field diff.
	 */
	protected List<FieldDiff> addHistoryForOperation(Object id, String operation, String desc, DataObject newdo, DataObject olddo, NavigationInfo info, EntityBeanObject oldBean, EntityBeanObject newBean) throws Exception {
		if (info != null && info.getParentEntity() != null) {
			List<FieldDiff> historyDiffValues = null;
			if (!operation.equals("delete")) {
				historyDiffValues = getDiff(olddo, newdo);
				getDiffForHtmlField(oldBean, olddo, newBean, newdo, historyDiffValues);
			}
			 // A sub-rules action with no field changes still gets one history entry. For example,
			 // an edit that changes nothing, or a delete, produces a single "sub_rules" FieldDiff
			 // holding the action id and its sub_type.
			 if((historyDiffValues == null || historyDiffValues.size() == 0) && (newBean != null && ActionType.SUB_RULES == ActionType.getValueForString(((WFActionBean)newBean).getActionType()))){
				 JSONObject fielddiffbean = new JSONObject();
				 fielddiffbean.put("id", newBean.getId());
				 fielddiffbean.put("sub_type", ((WFActionBean)newBean).getSubActionType());
				 FieldDiff subRuleAction = new FieldDiff("sub_rules", null, fielddiffbean);
				 if (historyDiffValues == null) {
					 historyDiffValues = new ArrayList<>();
				 }
				 historyDiffValues.add(subRuleAction);
			 }
			return historyDiffValues;
		} else {
			return super.addHistoryForOperation(id, operation, desc, newdo, olddo, info, oldBean, newBean);
		}
	}
	
	/**
	 * Always true, so errors from sub-requests on this entity include their messages.
	 */
	public boolean isSubReqErrorMsgNeeded() {
		return true;
	}

	/**
	 * Modifies the action meta of the action fields (e.g. lookup urls)
	 * based on the request.
	 * @param apiRequest
	 * @param metaInfo
	 * @throws Exception 
	 */
	protected void reconstructActionMeta(APIRequest apiRequest, JSONObject metaInfo) throws Exception{
		if (metaInfo != null && (metaInfo.has("fields") || metaInfo.has("sub_entities"))) {
			Set<String> fields = new HashSet<String>();
			fields.addAll(metaInfo.getJSONObject("fields").keySet());
			fields.addAll(metaInfo.getJSONObject("sub_entities").keySet());
			
			Iterator itr = fields.iterator();
			while(itr.hasNext()) {
				String key = (String)itr.next();
				if(WorkFlowRuleUtil.isActionField(key)) {
					ArrayList<ActionType> typeList = ActionType.getValuesForAPIName(key);
					JSONObject fieldObj = metaInfo.getJSONObject("fields").has(key)?(JSONObject)metaInfo.getJSONObject("fields").get(key):metaInfo.getJSONObject("sub_entities").getJSONObject(key);
					modifyActionMeta(typeList, apiRequest, fieldObj);
				}
			}
		}
	}

	/**
	 * return the metainfo url for the action type
	 * @param type
	 * @return
	 * @throws Exception 
	 */
	protected String getURLForActionMeta(ActionType type, APIRequest apiRequest) throws Exception {
		// Returns null for any action type other than FIELD_UPDATE and SUB_RULES, and for those
		// two types when the needed module or input is missing.
		String url = null;
		switch(type) {
		case FIELD_UPDATE:
			WFActionTransientObject transObj = (WFActionTransientObject) apiRequest.getTransientValue("WFACTION_TRANSIENT_OBJECT");
			// The extended module takes precedence over the module. With a module whose entity
			// path is P, the result is "P/metainfo?input_data=" followed by the JSON {"for":
			// action API name} that getInputDataForActionMeta builds.
			if(transObj != null && transObj.getExtendedModule() != null)
			{
				String moduleName = transObj.getExtendedModule().get("name").toString();
				url = Entity.getByName(moduleName).getPath()+"/metainfo";
			}
			else if(transObj != null && transObj.getModule() != null)
			{
				String moduleName = transObj.getModule().get("name").toString();
				url = Entity.getByName(moduleName).getPath()+"/metainfo";
			}
			JSONObject input_data = getInputDataForActionMeta(apiRequest,type);
			if(url != null && input_data != null) {
				url = url+"?input_data="+input_data.toString();
			}
			break;
		case SUB_RULES:
			WFActionTransientObject transObjAction = (WFActionTransientObject) apiRequest.getTransientValue("WFACTION_TRANSIENT_OBJECT");
			// A sub-rules URL needs the transient module and both "module_type" and "type" in the
			// request input JSON. Without any of them, url stays null and the caller keeps the
			// existing href.
			if(transObjAction != null && transObjAction.getModule() != null && apiRequest.inputData.getInputJSON().has("module_type") && apiRequest.inputData.getInputJSON().has("type"))
			{
				String moduleName = transObjAction.getModule().getString("name");
				String rule_type = apiRequest.inputData.getInputJSON().getString("type");
				String module_type = apiRequest.inputData.getInputJSON().getString("module_type");
				
				// Form entity path for rule based on its module
				Optional<WorkFlowConfig> wfConf = WorkFlowRuleUtil.getWorkFlowConfig(moduleName, rule_type);
				// The wfactionsubrule path is the default. It is replaced by the rule entity path
				// when a workflow config exists for this module and rule type.
				String ruleEntityPath = Entity.getByName("wfactionsubrule").getPath();
		        if(wfConf.isPresent()) {
		        	ruleEntityPath = wfConf.get().getRuleEntity().getPath();
		        }	            
		        url = ruleEntityPath+"/metainfo";
		        JSONObject input_dataAction = new JSONObject();
		        // For sub-rules the "for" value is the requested module_type, not the action
		        // type's API name.
		        input_dataAction.put("for", module_type); 
		        
				if(url != null && input_dataAction != null) {
					url = url+"?input_data="+input_dataAction.toString();
				}
			}
			break;
		}

		return url;
	}
	
	/**
	 * return input data for the action type
	 * @param apiRequest
	 * @param type
	 * @return
	 */
	public JSONObject getInputDataForActionMeta(APIRequest apiRequest, ActionType type) throws Exception{
		// Only FIELD_UPDATE and SDP_ACTION get an input object, {"for": action API name}; every
		// other type gets null. Within this class it is called only for FIELD_UPDATE.
		JSONObject metaInfoInput = null;
		switch(type) {
		case FIELD_UPDATE:
			case SDP_ACTION:
				metaInfoInput = new JSONObject();
				metaInfoInput.put("for", type.getActionAPIName());
			break;
		}
		return metaInfoInput; 
	}
	
	/**
	 * This will be responsible to modify action meta according to the request
	 * Ex: url formation to map to the request
	 * @param typeList
	 * @param apiRequest
	 * @param metaInfoForAction
	 * @throws Exception 
	 */
	protected void modifyActionMeta(ArrayList<ActionType> typeList, APIRequest apiRequest, JSONObject metaInfoForAction) throws Exception {
		// Types are handled in list order, so when a key maps to several types a later one can
		// overwrite or remove the href set by an earlier one.
		if(typeList != null && !typeList.isEmpty()) {
			for(ActionType type : typeList) {
				switch(type) {
				case FIELD_UPDATE:
					if(apiRequest != null) {
						String url = getURLForActionMeta(type, apiRequest);
						// The org.json put with a null value removes the key, so a FIELD_UPDATE
						// field with no module loses any href it had.
						metaInfoForAction.put("href",url);
					}
					break;
				case SUB_RULES:
					if(apiRequest != null) {
						String url = getURLForActionMeta(type, apiRequest);
						if(url != null) {
							// Unlike FIELD_UPDATE, a null URL keeps the existing href. The field
							// is always marked as a lookup.
							metaInfoForAction.put("href",url);
						}
							
						metaInfoForAction.put("type","lookup");
					}
					break;
				default:
					// Action types with no request-specific URL must not keep the href from the
					// base meta.
					if(metaInfoForAction.has("href")) {
						metaInfoForAction.remove("href");
					}
				}
			}
		}
	}

	/**
	 * Builds meta for notification and approval actions. It needs a non-empty "module" with a
	 * workflow rule util and a context param naming the action entity. The result has the form
	 * {contextParam: {"fields": meta}} and is then passed to the module's util for customization.
	 */
	protected JSONObject getNotifyActionsMetaInfo(APIRequest apiRequest) throws Exception {

		InputData inputData = apiRequest.inputData;

		// optString gives an empty string for a missing key, so the empty check below also rejects
		// a missing module.
		String moduleName = (inputData != null && inputData.getInputJSON() != null)? inputData.getInputJSON().optString("module"): null;

		if (moduleName != null && !moduleName.isEmpty()) {

			String contextParam = inputData != null ? inputData.getContextParam() : null;

			Optional<WorkFlowRuleUtil> wfRuleUtil = WorkFlowRuleUtil.getInstance(moduleName);

			// An unknown module and a missing module both end in the same 4012 "module" error.
			if (wfRuleUtil.isEmpty()) {
				throw new SDPAPIException(4012, "module");
			}

			if (contextParam == null || contextParam.isEmpty()) {
				throw new SDPAPIException(4012, "for");
			}

			Entity actionEntity = Entity.getByName(contextParam);

			WorkFlowMetaHolder metaHolder = new WorkFlowMetaHolder(actionEntity, inputData.getInputJSON());

			metaHolder.loadMetaOutput();

			JSONObject metaInfo = new JSONObject();

			// Meta output that is not a JSONObject is left out, but the empty result is still
			// passed to customizeNotifyActionsMeta.
			if (metaHolder.getMetaOutput() instanceof JSONObject) {
				// The output is re-parsed from its text, so later changes to metaInfo do not alter
				// the holder's output object.
				JSONObject fieldsJSON = new JSONObject().put("fields", new JSONObject(metaHolder.getMetaOutput().toString()));
				metaInfo.put(contextParam, fieldsJSON);
			}

			wfRuleUtil.get().customizeNotifyActionsMeta(metaInfo, apiRequest);

			return metaInfo;

		}

		throw new SDPAPIException(4012, "module");

	}

	/**
	 * Notification and approval contexts use their own meta builder. All other requests take the
	 * base meta and must give a non-empty "module". The module, and the extended module if
	 * present, are stored on the transient object before reconstructActionMeta, which reads them
	 * to build the lookup URLs.
	 */
	@Override
	protected JSONObject getMetaInfoFor(APIRequest apiRequest) throws Exception {
		InputData inputData = apiRequest.inputData;

		String contextParam = inputData != null && inputData.getContextParam() != null? inputData.getContextParam(): null;

		if (contextParam != null
				&& Arrays.asList("wfnotificationaction", "wfapprovalaction").contains(contextParam)) {

			return this.getNotifyActionsMetaInfo(apiRequest);

		}

		JSONObject metaInfo = super.getMetaInfoFor(apiRequest);
		WFActionTransientObject transObj = WorkFlowRuleUtil.getWFActionTransientObjFromAPIRequest(apiRequest);
		JSONObject inputJSON = (apiRequest.inputData != null && apiRequest.inputData.getInputJSON() != null)?apiRequest.inputData.getInputJSON():null;
		// A missing "module" key and an empty string both end in 4012.
		if(inputJSON == null || !inputJSON.has("module") || inputJSON.get("module") == null || inputJSON.get("module").equals(""))
		{
			throw new SDPAPIException(4012, "module");
		}
		
		String module = apiRequest.inputData.getInputJSON().get("module").toString();
		transObj.setModule(new JSONObject().put("name",module));
		
		// An empty extended_module is ignored, and FIELD_UPDATE links then fall back to the
		// module.
		if((inputJSON != null && inputJSON.has("extended_module")) && inputJSON.get("extended_module") != null && !inputJSON.get("extended_module").equals(""))
		{
			String module1 = apiRequest.inputData.getInputJSON().get("extended_module").toString();
			transObj.setExtendedModule(new JSONObject().put("name",module1));
		}
		
		
		reconstructActionMeta(apiRequest, metaInfo);
		return metaInfo;
	}
	
	/**
	 * For a related entity whose relationship field name is an action API name, the primary value
	 * becomes JSON text mapping each diffed field to its new value, or to its old value when the
	 * new one is null. For example, a diff with old "a" and new null gives {"name":"a"}. Any other
	 * case uses the super result.
	 */
	protected String getPrimaryFieldValue(Entity entityObj, DataObject dataObject, List<FieldDiff> historyDiffValues) throws Exception {
		if(entityObj != null && !entity.equals(entityObj)){
			Field f = EntityFields.getRelationshipField(entity, entityObj);
			if(!(ActionType.getValuesForAPIName(f.getName()).isEmpty()) && historyDiffValues != null && !historyDiffValues.isEmpty()){
				JSONObject historyObj = new JSONObject();
				for(FieldDiff diff: historyDiffValues){
					historyObj.put(diff.getFieldOrColName(),diff.getNewValue() !=null?(Object)diff.getNewValue():(Object)diff.getOldValue());
				}
				return historyObj.toString();
			}
		}
		return super.getPrimaryFieldValue(entityObj, dataObject, historyDiffValues);
	}

	/**
	 * The criteria from super is always returned unchanged. For app_service_action, the referenced
	 * service action's module must equal the flow builder's transient module, ignoring case, or
	 * the value is rejected with 4001.
	 */
	@Override
	protected Criteria modifyCriteriaForReferEntityAllowedValues(Criteria baseCrit,Entity referEnt,Long id,Field referringField, Object referEntData,Object currentValueInDB, ArrayList<Join> joins, APIRequest apiRequest) throws Exception {
		Criteria returnCrit = super.modifyCriteriaForReferEntityAllowedValues(baseCrit, referEnt, id, referringField, referEntData, currentValueInDB, joins, apiRequest);
		if(referEnt != null && "custom_function".equals(referEnt.getName())) {
			WorkFlowRuleUtil.getWFActionTransientObjFromAPIRequest(apiRequest);
			EntityFields.getFieldByName(referEnt, "module");
		}
		
		else if (referEnt != null && referEnt.getName().equalsIgnoreCase("app_service_action")) {
			JSONObject actionData = new JSONObject(referEntData);
			// Only the "id" of the submitted reference data is used; the module is looked up again
			// through WorkFlowInternalBridge.
			Long webhookID = actionData.getLong("id");
			JSONObject webhookData = WorkFlowInternalBridge.getInstance().getServiceAction(webhookID);
			String webhookModule = webhookData.getString("module");
			
			WFActionTransientObject transObj = WorkFlowRuleUtil.getWFActionTransientObjFromAPIRequest(apiRequest);
			JSONObject moduleObj = transObj.getModule();
			String flowBuilderModule = moduleObj.getString("name");
			if (!webhookModule.equalsIgnoreCase(flowBuilderModule)) {
				throw new SDPAPIException(4001);
			}
		}
		return returnCrit;
	}

	/**
	 * Sub-rule collections are joined from WFActionSubRule.SUBRULEID to WFRule.RULEID so the query
	 * can sort by WFRule.ORDERID, which lists sub-rules in their rule order.
	 */
	protected SelectQuery getSelectQueryForCollectionField(Field field, Long id) throws Exception {
		SelectQuery query = super.getSelectQueryForCollectionField(field, id);
		
		Join join1 = new Join("WFActionSubRule", "WFRule", new String[] { "SUBRULEID" }, new String[] { "RULEID" },1);
		query.addJoin(join1);
		
		SortColumn column = new SortColumn(Column.getColumn("WFRule", "ORDERID"), true);
		query.addSortColumn(column);
		
		return query;
	}
    
	/**
	 * Before the data object is built, a top-level request with sub-rule builders runs those
	 * sub-rule operations through the module's util and stores the results on the action bean.
	 * Sub-requests skip this step so the operations do not run again. The transient object must
	 * already carry the module name.
	 */
	protected DataObject convertToDO(APIRequest apiRequest) throws Exception {
		WFActionTransientObject actionTransientObject = WorkFlowRuleUtil.getWFActionTransientObjFromAPIRequest(apiRequest);
		JSONArray subRulesProcessed = null;
		WFActionBean actionBean = (WFActionBean) apiRequest.inputData.getCurrentBeanObject();
		if (!apiRequest.isSubRequest() && actionTransientObject.getSubRuleApiBuilderList() != null) {
			subRulesProcessed = ((WorkFlowRuleUtil) WorkFlowRuleUtil.getInstance(actionTransientObject.getModule().getString("name")).get()).invokeSubRulesOperation(actionTransientObject.getSubRuleApiBuilderList());
			// Each sub-rule that was just processed is taken out of the pending-deletion map so it
			// is not deleted later. For example, a saved id 5 that is listed for deletion is
			// removed from that map.
			for(int i=0; i < subRulesProcessed.length(); i++) {
				JSONObject val = subRulesProcessed.getJSONObject(i);
				if(actionTransientObject.getSubRulesToBeDeleted().containsKey(val.getLong("id"))) {
					actionTransientObject.getSubRulesToBeDeleted().remove(val.getLong("id"));
				}
			}
			actionBean.setSubRules(subRulesProcessed);
		} 
		DataObject dob = super.convertToDO(apiRequest);
		return dob;
	}
	
	/**
	 * Runs the same sub-rule step as convertToDO, then the normal edit update. After that, for
	 * sub-requests, it points the mapping rows at the parent from the navigation info.
	 */
	@Override
	protected void updateDOForEdit(APIRequest apiRequest, DataObject dobj) throws Exception {
		WFActionTransientObject actionTransientObject = WorkFlowRuleUtil.getWFActionTransientObjFromAPIRequest(apiRequest);
		JSONArray subRulesProcessed = null;
		WFActionBean actionBean = (WFActionBean) apiRequest.inputData.getCurrentBeanObject();
		if (!apiRequest.isSubRequest() && actionTransientObject.getSubRuleApiBuilderList() != null) {
			subRulesProcessed = ((WorkFlowRuleUtil) WorkFlowRuleUtil.getInstance(actionTransientObject.getModule().getString("name")).get()).invokeSubRulesOperation(actionTransientObject.getSubRuleApiBuilderList());
			for(int i=0; i < subRulesProcessed.length(); i++) {
				JSONObject val = subRulesProcessed.getJSONObject(i);
				if(actionTransientObject.getSubRulesToBeDeleted().containsKey(val.getLong("id"))) {
					actionTransientObject.getSubRulesToBeDeleted().remove(val.getLong("id"));
				}
			}
			actionBean.setSubRules(subRulesProcessed);
		}
       super.updateDOForEdit(apiRequest, dobj);
       // The remap applies to a sub_rules action that is not itself a sub-rule action, or to a
       // reusable action. For example, with parent id 42 the WFRule_Action_Map row's RULEID
       // becomes 42.
       if(apiRequest.isSubRequest() && (("sub_rules".equals(actionBean.getActionType()) && !actionTransientObject.getIsSubRuleAction()) || actionBean.getIsReusabe()) && dobj.containsTable("WFRule_Action_Map"))
       {
           Row actionRow = dobj.getRow("WFRule_Action_Map");
           actionRow.set("RULEID", apiRequest.navigationInfo.getParentId());
           dobj.updateRow(actionRow);
       }
       
       // The same condition is applied to timer stage mappings, where the parent id is written to
       // STAGEID instead.
       if(apiRequest.isSubRequest() && (("sub_rules".equals(actionBean.getActionType()) && !actionTransientObject.getIsSubRuleAction()) || actionBean.getIsReusabe()) && dobj.containsTable("TimerStageActionMap"))
       {
        	Row actionRow = dobj.getRow("TimerStageActionMap");
        	actionRow.set("STAGEID", apiRequest.navigationInfo.getParentId());
        	dobj.updateRow(actionRow);
       }
	}
	
	/**
	 * Outside an API context the query keeps only the base scope. Otherwise a module filter is
	 * added with AND to any existing criteria, or becomes the only criteria.
	 */
	@Override
	public void applyEntityScope(SelectQuery query) {
		super.applyEntityScope(query);
		if (APIContext.getAPIRequest() == null) {
			return;
		}
		try {
            Field moduleField = (Field)EntityFields.getFieldByName(entity, "module");
            if (query != null && moduleField != null && moduleField.getTableName() != null && moduleField.getColumnName() != null && query != null) {
            	// No filter is added when the base data has no module name.
            	String moduleName = WorkFlowRuleUtil.getWorkFlowBaseData(APIContext.getAPIRequest(),entity, null).getModuleName();
            	if (moduleName != null) {
					Long moduleVal = WorkFlowRuleUtil.getModuleId(moduleName);
            		Criteria crit = new Criteria(Column.getColumn(moduleField.getTableName(), moduleField.getColumnName()), moduleVal, 0);
                    if (query.getCriteria() != null) {
                        query.setCriteria(query.getCriteria().and(crit));
                    }
                    else {
                        query.setCriteria(crit);
                    }
            	}
            }
		} catch (Exception e) {
			// Errors are printed and swallowed, so a failed module lookup leaves the query without
			// the module filter rather than failing the caller.
			e.printStackTrace();
		}
	}

	/**
	 * For fields of the notification and approval action entities, a JSONArray value is returned
	 * as it is instead of being resolved to names.
	 */
	@Override
	protected Object getNameForReferEntity(Object value, Field field) throws Exception {
		if((Entity.getByName("wfnotificationaction").equals(field.getEntity()) || Entity.getByName("wfapprovalaction").equals(field.getEntity())) && value != null && value instanceof JSONArray) {
			return value;
		} else {
			return super.getNameForReferEntity(value, field);
		}
	}

	/**
	 * An update whose "type" is the approval action API name never skips field-diff validation;
	 * other updates follow super.
	 */
	@Override
	protected boolean skipFieldDiffValidationForUpdate(EntityBeanObject oldBean, EntityBeanObject withChanges) {
		if(withChanges.has("type") && ActionType.APPROVAL_ACTION.getActionAPIName().equals(withChanges.optString("type"))){
			return false;
		}
		return super.skipFieldDiffValidationForUpdate(oldBean, withChanges);
	}

	/**
	 * After the base fill, MODULE is set on the history row. An action data object gives the
	 * extended module name if present, otherwise the module name. Otherwise the module comes from
	 * the current bean of the parent request, with extended_module again preferred over module.
	 */
	@Override
	protected void fillHistoryRow(Row historyRow, String operation, Long userId, String desc, DataObject currentOrChildEntityDO, EntityBeanObject partialChildObj, Map<String, Long> entityIDMap, JSONObject additionalInfo) throws Exception {
		super.fillHistoryRow(historyRow, operation, userId, desc, currentOrChildEntityDO, partialChildObj, entityIDMap, additionalInfo);
		historyRow.getString("ENTITY");
		if (currentOrChildEntityDO.containsTable("WFAction")) {
			Long extended_moduleId = (Long) currentOrChildEntityDO.getFirstValue("WFAction", "EXTENDED_MODULEID");
			if (extended_moduleId != null) {
				String extended_ModuleName = WorkFlowRuleUtil.getModuleName(extended_moduleId);
				historyRow.set("MODULE", extended_ModuleName);
			} else {
				Long moduleId = (Long) currentOrChildEntityDO.getFirstValue("WFAction", "MODULEID");
				if (moduleId != null) {
					String moduleName = WorkFlowRuleUtil.getModuleName(moduleId);
					historyRow.set("MODULE", moduleName);
				}
			}
		} else {
			APIRequest request = APIContext.getAPIRequest();
			// The module is taken only when the current request and its parent are both
			// sub-requests, which means the history row belongs to an entity nested below an
			// action.
			if (request instanceof APIRequest.SubApiRequest) {
				APIRequest actionRequest = ((APIRequest.SubApiRequest) request).getParentRequest();
				if (actionRequest != null && actionRequest instanceof APIRequest.SubApiRequest) {
					JSONObject actionDetails = actionRequest.inputData.getCurrentBeanObject();
					if (actionDetails != null) {
						JSONObject module = null;
						if (actionDetails.optJSONObject("extended_module") != null) {
							module = actionDetails.getJSONObject("extended_module");
						} else if (actionDetails.optJSONObject("module") != null) {
							module = actionDetails.getJSONObject("module");
						}
						// A module object without usable content leaves MODULE as super set it.
						if (module != null && !module.isEmpty()) {
							String moduleName = (String) module.getString("name");
							historyRow.set("MODULE", moduleName);
						}
					}
				}
			}
		}
	}

	/**
	 * Checks run only when the list has a search rule; super is always applied afterwards. The
	 * search must set "type". For "sdp_action" it must also set module.name and
	 * sdp_action.applies_to_portal, plus sdp_action.operation when there is no group_by.
	 */
	@Override
	public void applyScopingRulesForSelectQuery(SelectQuery query, APIRequest apiRequest) throws Exception {
			if (apiRequest.inputData.getListInfo().getSearchRule() != null) {
			    List<Expression> expressions = apiRequest.inputData.getListInfo().getSearchRule().getExpressions();
			    HashMap<String, Object> requiredFieldsWithValue = new HashMap<>();
			    for (Expression expression : expressions) {
			        extractRequiredFieldValueFromExpression(expression, requiredFieldsWithValue);
			    }
	        	if(!requiredFieldsWithValue.containsKey("type")) {
				   throw new SDPAPIException(4012, "type");
				   }
	        	if("sdp_action".equals(requiredFieldsWithValue.get("type").toString())){
		        	// The only grouping allowed is the single field sdp_action.operation.
		        	if(apiRequest.inputData.listInfoObj.getGroupByFields() != null && (apiRequest.inputData.listInfoObj.getGroupByFields().size() > 1 || !apiRequest.inputData.listInfoObj.getGroupByFields().contains("sdp_action.operation"))) {
		    				throw new SDPAPIException(4001, 
		    						"group_by");
				    	}
		        	String[] mandatoryInputs = (apiRequest.inputData.listInfoObj.getGroupByFields() != null)?new String[]{"module.name","sdp_action.applies_to_portal"}:new String[]{"module.name","sdp_action.applies_to_portal","sdp_action.operation"}; // with group_by, the operation criteria is added below from the accessible operations
		        	for(String input:mandatoryInputs) {
			        	if(!requiredFieldsWithValue.containsKey(input)) {
			     			   throw new SDPAPIException(4012, input);
				        }
		        	}
		        	String module = requiredFieldsWithValue.get("module.name").toString();
	                Long portalID = Long.valueOf(requiredFieldsWithValue.get("sdp_action.applies_to_portal").toString());
		        	// The operations allowed for this module and portal are fetched once. They are
		        	// used either to validate the requested operations or to build the criterion
		        	// added for group_by.
		        	JSONArray accessibleOperations = WorkFlowRuleUtil.getSDPActionOperations(module, portalID, null);
	
		        	if(requiredFieldsWithValue.get("sdp_action.operation") != null) {
		        		String operation = requiredFieldsWithValue.get("sdp_action.operation").toString();
			        	List<Object> operations = new ArrayList<>();
			        	try {
			        		// The operation value may be JSON array text, such as ["add","edit"].
			        		// If it does not parse, it is treated as one operation name.
			        		operations = (List)new JSONArray(operation).toList().stream().map(String::valueOf).collect(Collectors.toList());
			        	}catch(Exception e) {
			        		operations.add(operation);
			        	}
			        	// Every accessible name is removed from the requested list, and anything
			        	// left is not allowed. For example, requested [add, delete] with
			        	// accessible [add, edit] leaves [delete], which gives 4001.
			        	for(Object data: accessibleOperations) {
			        		if(((JSONObject)data).has("name")) {
			        			operations.remove((((JSONObject)data).getString("name")));
			        		}
			        	}
			        	if(!operations.isEmpty()) {
			        		throw new SDPAPIException(4001, "search_criteria");
			        	}
		        	}
		        	else if(apiRequest.inputData.listInfoObj.getGroupByFields() != null && accessibleOperations != null && accessibleOperations.length() > 0) {
		        		JSONObject listInfoObj = apiRequest.inputData.getListInfoJSON();
		        		JSONArray accessibleOPNames = new JSONArray();
		        		accessibleOperations.forEach(obj->{
		        			accessibleOPNames.put(((JSONObject)obj).getString("name"));
		        		});
			        	if(listInfoObj.has("search_criteria") && !accessibleOPNames.isEmpty()) {
			        		// search_criteria can be a single object or an array; a single object
			        		// is wrapped so the new criterion can be appended.
			        		JSONArray searchCritArr = (listInfoObj.get("search_criteria") instanceof JSONObject) ? new JSONArray().put(listInfoObj.getJSONObject("search_criteria")): listInfoObj.getJSONArray("search_criteria");
			        		
			        		JSONObject operationCrit = new JSONObject();
			        		operationCrit.put("field", "sdp_action.operation");
			        		operationCrit.put("values", accessibleOPNames);
			        		operationCrit.put("condition", "is");
			        		operationCrit.put("logical_operator","and");
			        		
			        		searchCritArr.put(searchCritArr.length(), operationCrit);
			        		// The extended criteria is parsed into a new rule, which replaces the
			        		// list's search rule before super builds the query.
			        		Rule searchRule = RuleParser.getRule(searchCritArr, new EntityRuleValidator(entity, null));
				            apiRequest.inputData.listInfoObj.setSearchRule(searchRule);
			        	}
		        	}
	        	}
	        }
		super.applyScopingRulesForSelectQuery(query, apiRequest);
	}

	/**
	 * Walks a logical-operator tree and records, for each condition, the field name with the text
	 * of its compared value. The left operand must be a Variable. A field that appears more than
	 * once keeps whichever value is written last, and that depends on the tree's shape.
	 */
	protected void extractRequiredFieldValueFromExpression(Expression expression, HashMap<String,Object> fieldMapWithValue) {
	    ConditionalOperator conditionalOperator = null;
	    if (expression instanceof LogicalOperator op) {
	        if (op.getRightOperand() instanceof ConditionalOperator) {
	            conditionalOperator = (ConditionalOperator) op.getRightOperand();
	        } else {
	        	// A right operand that is not itself a condition is searched recursively. The left
	        	// side is always searched.
	        	extractRequiredFieldValueFromExpression(op.getRightOperand(), fieldMapWithValue);
	        }
	        extractRequiredFieldValueFromExpression(op.getLeftOperand(), fieldMapWithValue);
	    } else if (expression instanceof ConditionalOperator) {
	        conditionalOperator = (ConditionalOperator) expression;
	    }
	    if (conditionalOperator != null) {
	        Variable v = (Variable) conditionalOperator.getLeftOperand();
	        fieldMapWithValue.put(v.getName(), conditionalOperator.getRightOperand().toString());
	    }
	}

	/**
	 * The error is logged and passed to super first. Then, for an SDPAPIException with JSONObject
	 * details, failed_action_order is added.
	 */
	@Override
	protected void handleError(APIRequest apiRequest, Exception exception) {
		WorkFlowRuleUtil.logWorkflowError(apiRequest, exception, WFActionHandler.class.getSimpleName());
		super.handleError(apiRequest, exception);

		if (exception instanceof SDPAPIException) {
			Object exceptionDetails = ((SDPAPIException) exception).getDetails();
			if (exceptionDetails != null) {
				// The order comes from the current bean's "order". It is 0 when the bean has no
				// order and -1 when there is no input or bean; for example, a bean with order 3
				// gives {"failed_action_order": 3}.
				long orderId = apiRequest.inputData != null && apiRequest.inputData.getCurrentBeanObject() != null
						? apiRequest.inputData.getCurrentBeanObject().optLong("order") : -1;

				if (exceptionDetails instanceof JSONObject) {
					((JSONObject) exceptionDetails).put("failed_action_order", orderId);
				}
			}
		}

	}

    
	
}
