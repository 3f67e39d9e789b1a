/*
 * Serves API requests for the custom_function entity on top of the cached entity handler, covering
 * authorization, custom operations, list scoping, a workflow_type search field and audit history.
 * isAuthorized gates the work: it refuses every call on a remote server and, unless a web client
 * sent it, admits only execute, list or get requests. For list requests it copies any module.name
 * and function_type search values into the request's transient values.
 * applyScopingRulesForSelectQuery reads those transient values back, so they only restrict a list
 * when isAuthorized has already run on the same request. handleOperation runs execute,
 * get_associated_workflows, enable and disable itself and hands every other operation to the
 * superclass, while the history overrides tag audit rows with a module or function type and keep
 * script text out of the stored diffs.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.EntityOrRelationshipResponse;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.InputData;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.ListResponse;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.sdpod.v3api.message.MessageType;
import com.calvodex.sdpod.v3api.utils.customfunction.CustomFunctionUtil;
import com.calvodex.servicedesk.v3api.entity.SDModule;
import com.calvodex.servicedesk.v3api.utils.SDModuleUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class CustomFunctionHandler extends CachedEntityHandler {
	
	private static Logger logger=Logger.getLogger(CustomFunctionHandler.class.getName());
	
	public CustomFunctionHandler(Entity entity) {
		super(entity);
	}

	/**
	 * Checks run in a fixed order: the remote-server refusal, then the policy skip, then the
	 * operation filter, then the history operations, then a bean-based check, and finally the list
	 * and convenience paths.
	 */
	@Override
	public boolean isAuthorized(AuthInfo info, JSONArray definedRoles, EntityBeanObject beanObj, APIRequest apiRequest) throws Exception {
		// This test comes before skipAuthorization, so even a request whose policy skips
		// authorization is refused on a remote server.
		if(ServiceDeskUtil.getInstance().isRemoteServer()){
			return false;
		}
		if(apiRequest.requestPolicy.skipAuthorization ){
			return true;
		}
		// A missing fromWebClient transient value counts as false; when present it must be a
		// Boolean for the cast to succeed.
		boolean fromWebClient = apiRequest.getTransientValue("fromWebClient")!=null ? (boolean)apiRequest.getTransientValue("fromWebClient") : false;

		// For example, a non-list request that is neither GET nor execute and does not come from a
		// web client returns false here without reaching any permission check.
		if(! ("execute".equals(apiRequest.convenienceOperationName))  &&  !info.isGetList && !EntityOperation.GET.equals(apiRequest.operation) && !fromWebClient){
			return false;
		}
		String operationName = apiRequest.convenienceOperationName;
		// History operations have no bean to inspect, so permission comes from the "module" value
		// in the input JSON; optString gives "" when the key is absent, which leads to the 4007
		// error below.
		if(operationName!=null && (operationName.equals("history") || operationName.equals("get_performed_by_for_history") || operationName.equals("get_records_for_history"))){
			String module=apiRequest.inputData.getInputJSON().optString("module");
			String functionType = null;
			if(module!=null && !module.equals("")){
				// Only these three values are also passed as the function type; a module such as
				// "request" is checked with a null function type.
				if(module.equals("schedule") || module.equals("callback") || module.equals("global")){
					functionType=module;
				}
				return CustomFunctionUtil.isUserPermitted(module, functionType, apiRequest.requestPolicy.skipAuthorization, apiRequest.userId);
			}
			throw new SDPAPIException(4007);
		}
		// When a bean is supplied, its module name and function_type decide permission; either one
		// may be null when the bean holds no value for it.
		if(beanObj != null){
			String module =  beanObj.isNull("module") ? null : beanObj.getEntityBeanObject("module").getString("name");
			String functionType = beanObj.isNull("function_type") ? null : beanObj.optString("function_type");
			return CustomFunctionUtil.isUserPermitted(module, functionType, apiRequest.requestPolicy.skipAuthorization, apiRequest.userId);			
		}else{
			// Non-list requests without a bean are left to the convenience-operation validation.
			if(!info.isGetList){
				return CustomFunctionUtil.validateConvenienceOperations(apiRequest);				
			}
			// The search values stored here are what applyScopingRulesForSelectQuery uses later;
			// in the array form, a later entry for the same field overwrites an earlier one.
			if(apiRequest.inputData.getListInfo().getSearchRule() !=null){
				JSONObject listInfo = apiRequest.inputData.getListInfo().getListInfo();
				Object searchObj = listInfo.get("search_criteria");
				if(searchObj instanceof JSONArray){
					String fieldName;
					for(int i=0; i < ((JSONArray)searchObj).length(); i++){
						JSONObject search = ((JSONArray)searchObj).optJSONObject(i);
						fieldName = search.optString("field"); 
						if("module.name".equals(fieldName)){
							apiRequest.setTransientValue("module", search.optString("value"));
						}
						if("function_type".equals(fieldName) ){
							apiRequest.setTransientValue("function_type", search.optString("value"));
						}
					}
				}
				else if (searchObj instanceof JSONObject){
					String fieldName = ((JSONObject)searchObj).optString("field"); 
					if("module.name".equals(fieldName)){
						apiRequest.setTransientValue("module", ((JSONObject)searchObj).optString("value"));
					}
					if("function_type".equals(fieldName) ){
						apiRequest.setTransientValue("function_type", ((JSONObject)searchObj).optString("value"));
					}
				}
			}
			return super.isAuthorized(info, definedRoles, beanObj, apiRequest);
		}
	}
	
	/**
	 * isAuthorized is called with null roles and a null bean, so the history operations take its
	 * input-module branch and the others take its convenience or list branch.
	 */
	@Override
	public APIResult handleOperation(APIRequest apiRequest) throws SDPAPIException, Exception {
		String operationName= apiRequest.convenienceOperationName;
		EntityOperation operation = apiRequest.operation;
		AuthInfo authInfo = SDPAPIUtil.getAuthInfoForCustomOperation(entity, operation, null, operationName, false);
		if (isAuthorized(authInfo, null, null, apiRequest)) {
			if("execute".equals(operationName)){
				InputData inputData =  apiRequest.inputData;
				EntityOrRelationshipResponse tempER = new EntityOrRelationshipResponse("execute");
				// execute runs the stored script for the entity ID, passing the param_details
				// object from the input bean, which is null when that key is absent.
				Long functionID = inputData.getEntityId();
				EntityBeanObject executeCustomFunctionData = inputData.getBeanObjectInInput();
				JSONObject paramDetailsJson = executeCustomFunctionData.optJSONObject("param_details");
				JSONObject dreResponse = CustomFunctionUtil.executeScript( functionID,paramDetailsJson);
				EntityMessages em = new EntityMessages ();
				// Only a result of exactly "success" counts as success (code 2000); any other
				// value, including a missing one, is reported as failure 4001. In both cases the
				// raw result is replaced with a localized string.
				if("success".equals(dreResponse.opt("result")) ){
					dreResponse.put("result", SDPAPIUtil.getI18NString("dre.success"));
					em.addMessageObject(MessageType.SUCCESS, 2000, dreResponse );
				 }else{
					dreResponse.put("result", SDPAPIUtil.getI18NString("dre.failure"));
					em.addMessageObject(MessageType.FAILED, 4001, dreResponse );
				 }
				 tempER.addMessages(em);  
				 return new APIResult (tempER);

			}
			if(operationName.equals("get_associated_workflows")){
				InputData inputData =  apiRequest.inputData;
				Long functionID = inputData.getEntityId();
				// get_associated_workflows needs an entity ID; without one it fails with 4001
				// before any lookup.
				if(functionID == null){
					throw new SDPAPIException(4001);
				}
				ListInfo listInfo = inputData.getListInfo();
				// When the caller sent no list info, a ListInfo(1,100) is created and also stored
				// back on the request input, so the request holds the same list info that is
				// passed to the lookup.
				if(listInfo == null) {
					listInfo = new ListInfo(1,100);	
					apiRequest.inputData.listInfoObj = listInfo;
				}
				ListResponse response = CustomFunctionUtil.getAssociatedWorkflows(functionID, listInfo);
				// The list response is stored on the request's er as well as returned.
				apiRequest.er = response;
				return new APIResult(response);
			}
			// enable and disable differ only in the is_active value and message keys; both go
			// through one bulk update of is_active.
			if("enable".equals(operationName) || "disable".equals(operationName)){
				Boolean is_active=null;
				EntityOrRelationshipResponse response = null;
				EntityMessages message=new EntityMessages();
				if("enable".equals(operationName)){
					is_active=true;
					response = new EntityOrRelationshipResponse("enable");
				}
				else if("disable".equals(operationName)){
					is_active=false;
					response = new EntityOrRelationshipResponse("disable");
				}
				// One of the two branches above always matched, so is_active is set whenever this
				// block runs.
				if(is_active!=null){
					Long[] entityIDs=null;
					// Bulk IDs take priority over the single entity ID; if neither is given, the
					// array holds one null element.
					if(apiRequest.inputData.getEntityIDs()!=null)
						entityIDs = apiRequest.inputData.getEntityIDs();
					else
						entityIDs = new Long[]{apiRequest.inputData.getEntityId()};
					if(entityIDs!=null){
						try{
							JSONObject inputJSON = new JSONObject();
							inputJSON.put("is_active", is_active);
							HashMap transientMap = new HashMap();
							transientMap.put("isEnableDisableOperation", true);
							// The transient flag isEnableDisableOperation travels with the bulk
							// update so that code handling it can tell this update apart from an
							// ordinary edit.
							APIRequest apirequest=SDPAPIUtil.invokeBulkUpdateAPI("custom_function", entityIDs, null, inputJSON, MDHThreadLocal.getUserId(), true, true, false, false, transientMap, false, false);
							// Audit log entries are written, one per ID, only when the whole bulk
							// update reports success; a failed update writes none.
							if(apirequest.er.getFinalStatus() == MessageType.SUCCESS){
								if(is_active)
									message.addLocalizedMesasge(MessageType.SUCCESS, "dre.enable.success");
								else
									message.addLocalizedMesasge(MessageType.SUCCESS, "dre.disable.success");
								for(Long id : entityIDs){
									CustomFunctionUtil.enterUserAuditLog(id, operationName, null, "application", null);
								}
							}
							else{
								if(is_active)
									message.addLocalizedMesasge(MessageType.FAILED, "dre.enable.failure");
								else
									message.addLocalizedMesasge(MessageType.FAILED, "dre.disable.failure");
							}
						}
						catch(Exception e){
							String msg = is_active ? "dre.enable.failure" : "dre.disable.failure";
							message.addLocalizedMesasge(MessageType.FAILED, msg);
						}
						response.addMessages(message);
						return new APIResult(response);
					}
				}
			}
			// Any other operation, and an enable or disable request that returned nothing above,
			// falls through to the superclass.
			return super.handleOperation(apiRequest);
		}
		else {
			throw new SDPAPIException(4002);
		}
	}
	
	/**
	 * The transient module and function_type values come from the list search recorded by
	 * isAuthorized.
	 */
	@Override
	public void applyScopingRulesForSelectQuery(SelectQuery query, APIRequest apiRequest) throws Exception {
		// Without a request the query is left unscoped.
		if(apiRequest==null){
			return;
		}
		String module=apiRequest.getTransientValue("module")!=null ? apiRequest.getTransientValue("module").toString() : null;
		String functionType=apiRequest.getTransientValue("function_type")!=null ? apiRequest.getTransientValue("function_type").toString() : null;
		// If the search named a module or function type and the user is permitted for it, criteria
		// stays null and nothing is added here. If the user is not permitted, the else branch
		// restricts the query to FUNCTIONID -1 instead.
		if( (module == null && functionType ==null) || CustomFunctionUtil.isUserPermitted(module, functionType, apiRequest.requestPolicy.skipAuthorization, apiRequest.userId)){
			Criteria criteria=null;
				if(module==null && functionType ==null){
					List<String> allowedModules = new ArrayList<String>();
					// The shared CF_ENABLED_MODULES collection is copied, so adding
					// "problem_dummy" does not change the constant itself.
					ArrayList<String> modulesList = new ArrayList<String>(CustomFunctionUtil.CF_ENABLED_MODULES);
					modulesList.add("problem_dummy");
					
					// The module list is narrowed to the modules this user can use custom
					// functions in, and their names become the allowed list.
					List<SDModule> cfEnabledModules = SDModuleUtil.getCustomFunctionEnabledModules(false, apiRequest.userId, modulesList);
					
					for(SDModule moduleObj : cfEnabledModules){
						allowedModules.add(moduleObj.getName());
					}
					
					if(!allowedModules.isEmpty()){

						// The allowed names are turned into entity IDs by a subquery on
						// EntityDefinition, so the module restriction is resolved inside the
						// database query rather than by a separate lookup.
						SelectQuery  subQuery = new  SelectQueryImpl(Table.getTable("EntityDefinition"));
						subQuery.addSelectColumn(Column.getColumn("EntityDefinition", "ENTITY_ID"));
						subQuery.setCriteria(new Criteria(Column.getColumn("EntityDefinition", "API_NAME"), allowedModules.toArray(), 8));
						Column derivedCol = new DerivedColumn("MODULE_ID", subQuery);
						
						criteria = new Criteria(Column.getColumn("CustomFunctionDetails", "MODULE_ID"), derivedCol, 8 );
					}
					List<String> allowedFunctionTypes = CustomFunctionUtil.getAllowedFunctionTypes(apiRequest);
					if(!allowedFunctionTypes.isEmpty()){
						Criteria typeCriteria =new Criteria(Column.getColumn("CustomFunctionDetails", "TYPE"), allowedFunctionTypes.toArray(), 8);
						// The two conditions are joined with or: with allowed modules [request]
						// and allowed types [global], both request-module functions and global
						// functions are listed.
						criteria = criteria != null ? criteria.or(typeCriteria) : typeCriteria;
					}
				}
			// When both lists are empty, no criteria is set and the query is not restricted by
			// this method.
			if(criteria!=null){
				query.setCriteria(criteria);
			}
		}
		else{
			Criteria criteria = new Criteria(Column.getColumn("CustomFunctionDetails", "FUNCTIONID"), -1, 0);
			query.setCriteria(criteria);
		}
	}
	/**
	 * workflow_type is a search-only value: it is translated into a FUNCTIONID criterion built
	 * from whichever workflow mapping tables match the requested kind.
	 */
	@Override
	protected Criteria getCriteriaForField(Field field, Object val, int comparator) throws Exception {
		if("workflow_type".equals(field.getName())){
			ArrayList<Long> customFunctionIDs = new ArrayList<Long>();
			Criteria criteria = null;
			String ruleType = null;
			String type = null;
			SelectQuery query = null;
			DataObject workflowDO = null;
			// trigger_action collects function IDs from three sources: the RuleCFMapping table for
			// POST rule actions, the WF mapping tables for custom_trigger rules, and the
			// conditional functions of those rules.
			if("trigger_action".equals(val.toString())){
				ruleType = "custom_trigger";
				type = "POST";
				query =  CustomFunctionUtil.getRuleActionQueryWithoutSelectColumns(null, null, type);
				query.addSelectColumn(Column.getColumn("RuleDefinition", "RULEID"));
				query.addSelectColumn(Column.getColumn("Rule_ActionsMap", "*"));
				query.addSelectColumn(Column.getColumn("RuleCFMapping", "*"));
				workflowDO = DataAccessUtil.getInstance().get(query);
				if(workflowDO.containsTable("RuleCFMapping")){
					Iterator iter = workflowDO.getRows("RuleCFMapping");
					while(iter.hasNext()){
						Row row = (Row) iter.next();
						customFunctionIDs.add((Long)row.get("CFDETAILID"));
					}
				}
				query = CustomFunctionUtil.getWFRuleActionQueryWithoutSelectColumns(null, null, ruleType, false);
				query.addSelectColumn(Column.getColumn("WFRule", "RULEID"));
				query.addSelectColumn(Column.getColumn("WFRule_Action_Map", "RULEID"));
				query.addSelectColumn(Column.getColumn("WFAction", "ACTIONID"));
				query.addSelectColumn(Column.getColumn("WFRuleCFMapping", "*"));
				// The WFRULECFMAPPING_ALIAS rows are read separately from WFRuleCFMapping, and
				// both add their CFDETAILID values.
				query.addSelectColumn(Column.getColumn("WFRULECFMAPPING_ALIAS", "*"));
				workflowDO = DataAccessUtil.getInstance().get(query);
				if(workflowDO.containsTable("WFRuleCFMapping")){
					Iterator iter = workflowDO.getRows("WFRuleCFMapping");
					while(iter.hasNext()){
						Row row = (Row) iter.next();
						customFunctionIDs.add((Long)row.get("CFDETAILID"));
					}
				}
				if(workflowDO.containsTable("WFRULECFMAPPING_ALIAS")){
					Iterator iter = workflowDO.getRows("WFRULECFMAPPING_ALIAS");
					while(iter.hasNext()){
						Row row = (Row) iter.next();
						customFunctionIDs.add((Long)row.get("CFDETAILID"));
					}
				}
				getConditionalFunctionIDs(customFunctionIDs, ruleType);
			}
			else if("br_action".equals(val.toString()) || "pre_rules".equals(val.toString()) || "post_rules".equals(val.toString())){
				// br_action is looked up as "business_rules", while pre_rules and post_rules are
				// passed unchanged. Conditional functions are then fetched with "business_rules"
				// for all three values.
				type = "br_action".equals(val.toString()) ? "business_rules" : val.toString();
				query = CustomFunctionUtil.getWFRuleActionQueryWithoutSelectColumns(null, null, type, false);
				query.addSelectColumn(Column.getColumn("WFRule", "RULEID"));
				query.addSelectColumn(Column.getColumn("WFRule_Action_Map", "RULEID"));
				query.addSelectColumn(Column.getColumn("WFAction", "ACTIONID"));
				query.addSelectColumn(Column.getColumn("WFRuleCFMapping", "*"));
				query.addSelectColumn(Column.getColumn("WFRULECFMAPPING_ALIAS", "*"));
				workflowDO = DataAccessUtil.getInstance().get(query);
				if(workflowDO.containsTable("WFRuleCFMapping")){
					Iterator iter = workflowDO.getRows("WFRuleCFMapping");
					while(iter.hasNext()){
						Row row = (Row) iter.next();
						customFunctionIDs.add((Long)row.get("CFDETAILID"));
					}
				}
				if(workflowDO.containsTable("WFRULECFMAPPING_ALIAS")){
					Iterator iter = workflowDO.getRows("WFRULECFMAPPING_ALIAS");
					while(iter.hasNext()){
						Row row = (Row) iter.next();
						customFunctionIDs.add((Long)row.get("CFDETAILID"));
					}
				}
				getConditionalFunctionIDs(customFunctionIDs, "business_rules");
			}
			else if("workflow".equals(val.toString())){
				// workflow reads only WFRuleCFMapping rows and does not collect conditional
				// functions.
				SelectQuery workflowActionQuery = CustomFunctionUtil.getWorkFlowQueryWithoutSelectColumns(null, null);
				workflowActionQuery.addSelectColumn(Column.getColumn("WFRuleCFMapping", "*"));
				DataObject workflowActionDO = DataAccessUtil.getInstance().get(workflowActionQuery);
				
				if(workflowActionDO.containsTable("WFRuleCFMapping")){
					Iterator iter1 = workflowActionDO.getRows("WFRuleCFMapping");
					while(iter1.hasNext()){
						Row wfRuleRow = (Row) iter1.next();
						customFunctionIDs.add((Long)wfRuleRow.get("CFDETAILID"));
					}
				}
			}
			else if("simple_timer".equals(val.toString()) || "workflow_timer".equals(val.toString())){
				// The boolean passed here is true for simple_timer and false for workflow_timer.
				SelectQuery workflowActionQuery = CustomFunctionUtil.getTimerQueryWithoutSelectColumns(null, null, "simple_timer".equals(val.toString()));
				workflowActionQuery.addSelectColumn(Column.getColumn("WFRuleCFMapping", "*"));
				DataObject workflowActionDO = DataAccessUtil.getInstance().get(workflowActionQuery);
				
				if(workflowActionDO.containsTable("WFRuleCFMapping")){
					Iterator iter1 = workflowActionDO.getRows("WFRuleCFMapping");
					while(iter1.hasNext()){
						Row wfRuleRow = (Row) iter1.next();
						customFunctionIDs.add((Long)wfRuleRow.get("CFDETAILID"));
					}
				}
			}
			else if("schedule".equals(val.toString())){
				// schedule reads every row of Custom_Schedule_CFMapping, with no criteria.
				SelectQuery custom_schedule_query = new SelectQueryImpl(Table.getTable("Custom_Schedule_CFMapping"));
				custom_schedule_query.addSelectColumn(Column.getColumn("Custom_Schedule_CFMapping", "*"));
				DataObject customScheduleDO = DataAccessUtil.getInstance().get(custom_schedule_query);
				if(customScheduleDO.containsTable("Custom_Schedule_CFMapping")){
					Iterator iter2 = customScheduleDO.getRows("Custom_Schedule_CFMapping");
					while(iter2.hasNext()){
						Row customScheduleCFRow = (Row) iter2.next();
						customFunctionIDs.add((Long)customScheduleCFRow.get("CFDETAILID"));
					}
				}
			}
			// A function used by several rules appears more than once in the list; the duplicates
			// go into the criterion as they are.
			if(customFunctionIDs.size() >0){
				criteria= new Criteria(Column.getColumn("CustomFunctionDetails", "FUNCTIONID"), customFunctionIDs.toArray(), 8);
				return criteria;
			}
			// An unmatched workflow_type value, or one with no mapped functions, yields a
			// FUNCTIONID -1 criterion.
			return new Criteria(Column.getColumn("CustomFunctionDetails", "FUNCTIONID"),Long.valueOf(-1L),0); 
		}
		return super.getCriteriaForField(field, val, comparator);		
	}
	
	/**
	 * Appends the CFCONDACTIONID of each WFRule row matching ruleType to the caller's list; it
	 * returns nothing and works only by changing that list.
	 */
	private void getConditionalFunctionIDs(ArrayList<Long> customFunctionIDs, String ruleType) throws Exception{
		SelectQuery conditionalQuery = CustomFunctionUtil.getWFConditionalFunctionQuery(null, null, ruleType, false);
		conditionalQuery.addSelectColumn(Column.getColumn("WFRule", "RULEID"));
		conditionalQuery.addSelectColumn(Column.getColumn("WFRule", "CFCONDACTIONID"));
		DataObject workflowDataObject = DataAccessUtil.getInstance().get(conditionalQuery);
		if(workflowDataObject.containsTable("WFRule")){
			Iterator iter = workflowDataObject.getRows("WFRule");
			while(iter.hasNext()){
				Row row = (Row) iter.next();
				customFunctionIDs.add((Long)row.get("CFCONDACTIONID"));
			}
		}
	}
	
	/**
	 * A function_content diff is dropped when the old script, read from its byte stream, equals
	 * the new value. Removal happens on a copy while the original list is iterated, so the
	 * caller's list is never changed.
	 */
	@Override
	protected void fillHistoryDiffRow(Entity entityObj, List<FieldDiff> historyDiffValues, String hisDiff, DataObject newDO, DataObject oldDO, Row historyRow) throws Exception {
		
		List<FieldDiff> historyDiffValues1 = null;
		if(historyDiffValues!=null){
			historyDiffValues1 = new ArrayList(historyDiffValues);
			for (FieldDiff funcContentDiff : historyDiffValues) {
				if (funcContentDiff.getFieldOrColName().equals("function_content")) {
					Object script = funcContentDiff.getOldValue();
					if (script instanceof ByteArrayInputStream) {
						String scriptString = CustomFunctionUtil.byteToStringUTFSupport((ByteArrayInputStream) script);
						if (scriptString.equals(funcContentDiff.getNewValue())) {
							historyDiffValues1.remove(funcContentDiff);
						}
					}
				}
			}
		}
		// After the superclass builds the diff rows, a function_content diff row found in newDO
		// has both values blanked, so the script text is not kept in AdminAuditHistoryDiff.
		super.fillHistoryDiffRow(entityObj, historyDiffValues1, hisDiff, newDO, oldDO, historyRow);
		Row diffRow = newDO.getRow("AdminAuditHistoryDiff",new Criteria(Column.getColumn("AdminAuditHistoryDiff", "COLUMNNAME"),"function_content",0));
		if(diffRow!=null){
			diffRow.set("PREV_VALUE","");
			diffRow.set("CURRENT_VALUE","");
			newDO.updateRow(diffRow);
		}
	}
	
	/**
	 * Fills the audit row's MODULE column so that getHistoryScopeCriteria can later filter history
	 * by it.
	 */
	@Override
	protected void fillHistoryRow(Row historyRow, String operation, Long userId, String desc,DataObject currentOrChildEntityDO, EntityBeanObject partialChildObj, Map<String, Long> entityIDMap, JSONObject additionalInfo) throws Exception {
		super.fillHistoryRow(historyRow, operation, userId, desc, currentOrChildEntityDO, partialChildObj, entityIDMap, additionalInfo);
		// For delete, the passed data object is replaced by one loaded for the request's current
		// entity ID before the module is read.
		if(operation.equals("delete")){
			currentOrChildEntityDO = getEntityDO(APIContext.getAPIRequest().inputData.getCurrentEntityID());
		}
		// A function bound to a module records the module name; one without MODULE_ID records its
		// TYPE instead, so a global function records "global".
		Object module = currentOrChildEntityDO.getFirstValue("CustomFunctionDetails", "MODULE_ID");
		if(module==null){
			module = currentOrChildEntityDO.getFirstValue("CustomFunctionDetails", "TYPE");
		}
		else{
			module=SDModuleUtil.getModuleDetails(Long.valueOf(Long.parseLong(module.toString()))).getName();
		}
		historyRow.set("MODULE", module);
	}
	
	/**
	 * getString throws when the input has no "module" key. The result is null when the module is
	 * neither one of the three function types nor a module with custom functions enabled.
	 */
	@Override
	protected Criteria getCriteriaForHistoryRecords() {
		APIRequest apiRequest = APIContext.getAPIRequest();
		String functionType = null;
		String moduleName = null;
		Criteria crit = null;
		String module=apiRequest.inputData.getInputJSON().getString("module");
		// These three values filter by TYPE, matching how isAuthorized treats them as function
		// types; other values filter by the module's entity ID.
		if(module.equals("schedule") || module.equals("callback") || module.equals("global")){
			functionType =module;
		}
		else if(CustomFunctionUtil.isCustomFunctionEnabled(module)){
			moduleName=module;
		}
		if(moduleName!=null){
			crit = new Criteria(Column.getColumn("CustomFunctionDetails","MODULE_ID"),SDModuleUtil.getEntityID(moduleName),0);
		}
		else if(functionType!=null){
			crit= new Criteria(Column.getColumn("CustomFunctionDetails","TYPE"), functionType,0);
		}
		return crit;
	}

	/**
	 * The superclass scope is merged with a match on AdminAuditHistory.MODULE against the input
	 * module. This lines up with the module name or function type that fillHistoryRow writes.
	 */
	@Override
	protected Criteria getHistoryScopeCriteria(NavigationInfo navigationInfo) throws Exception {
		Criteria crit = super.getHistoryScopeCriteria(navigationInfo);
			JSONObject inputData=APIContext.getAPIRequest().inputData.getInputJSON();
			Criteria categoryCrit  = new Criteria(Column.getColumn("AdminAuditHistory", "MODULE"), inputData.getString("module"), 0);
			crit =  SDPAPIUtil.mergeCriteria(crit, categoryCrit);
			return crit;
	}
	
	/**
	 * Diffs for param_details and function_content return null, so their values are not shown in
	 * history output; all other fields use the superclass conversion.
	 */
	@Override
	protected Object transformHistoryDiffRow(Row historyDiffRowData, String operationName, String fieldOrColumnName, Object previousValue, Object currentValue, boolean isEncrypted) throws Exception {
		if(fieldOrColumnName.equals("param_details") || fieldOrColumnName.equals("function_content")){
			return null;
		}
		else{
			return super.transformHistoryDiffRow(historyDiffRowData, operationName, fieldOrColumnName, previousValue, currentValue, isEncrypted);
		}
	}
}
