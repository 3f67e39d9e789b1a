package com.calvodex.sdpod.v3api.workflow.util;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.common.StringUtil;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;
import com.calvodex.sdpod.v3api.utils.SDResourceBundle;
import com.calvodex.sdpod.v3api.workflow.WFLogger;
import com.calvodex.sdpod.v3api.workflow.action.InternalAPICallDetail;
import com.calvodex.sdpod.v3api.workflow.config.WorkFlowConfig;
import com.calvodex.sdpod.v3api.workflow.flow.WFStatement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import java.util.logging.Level;
import org.apache.commons.lang3.tuple.Pair;
import org.json.JSONArray;
import org.json.JSONObject;

public class WorkFlowRuleUtil {

	private static final WFLogger WF_LOGGER = WFLogger.getLogger(WorkFlowRuleUtil.class.getSimpleName());

	protected String module = "";
	public static Set<String> restrictedWorkflowFields;

	/**
	 * Returns null when fieldApiName is null or nothing matches. Otherwise the map has a "simple"
	 * and/or "advanced" key, each present only when non-empty.
	 */
	public HashMap<String, HashMap<Long, String>> getTimerActionsHavingField(String fieldApiName,
			ArrayList<Long> ruleIds, ArrayList<Long> actionIds) throws Exception {
		if (fieldApiName != null) {

			SelectQueryImpl timerActionSql = new SelectQueryImpl(Table.getTable("TimerAction"));
			timerActionSql.addSelectColumn(Column.getColumn("TimerAction", "TIMERID"));
			timerActionSql.addSelectColumn(Column.getColumn("TimerAction", "NAME"));
			timerActionSql.addSelectColumn(Column.getColumn("TimerAction", "IS_SIMPLE_TIMER"));

			Join timerStageJoin = new Join("TimerAction", "TimerStages", new String[] { "TIMERID" },
					new String[] { "TIMERID" }, 1);
			timerActionSql.addJoin(timerStageJoin);
			timerActionSql.addSelectColumn(Column.getColumn("TimerStages", "ID"));
			Long requestModuleId = getModuleId(this.module);
			Criteria moduleCrit = new Criteria(Column.getColumn("TimerAction", "MODULEID"), requestModuleId,
					0);
			// The quoted form finds the field name as a complete JSON string. The form with a
			// trailing dot finds dotted paths that start with the field name, such as a sub-field
			// of it.
			Criteria timerInitAbortCrit = new Criteria(Column.getColumn("TimerAction", "INIT_CRITERIA"),
					"*\"" + fieldApiName + "\"*", 2);
			timerInitAbortCrit = timerInitAbortCrit.or(new Criteria(Column.getColumn("TimerAction", "INIT_CRITERIA"),
					"*\"" + fieldApiName + ".*", 2));
			timerInitAbortCrit = timerInitAbortCrit.or(new Criteria(Column.getColumn("TimerStages", "INITIAL_DELAY_CONFIG"),
					"*\"" + fieldApiName + "\"*", 2));
			timerInitAbortCrit = timerInitAbortCrit.or(new Criteria(Column.getColumn("TimerAction", "ABORT_CRITERIA"),
					"*\"" + fieldApiName + "\"*", 2));
			timerInitAbortCrit = timerInitAbortCrit.or(new Criteria(Column.getColumn("TimerAction", "ABORT_CRITERIA"),
					"*\"" + fieldApiName + ".*", 2));
			// The rule and action lookups are OR-ed with the text match. A timer whose stage is
			// mapped to one of these rules or actions is reported even when the field is not in
			// its criteria text. Both lists must be non-null.
			if (ruleIds.size() > 0) {
				SelectQuery duringRuleQry = new SelectQueryImpl(Table.getTable("TimerStageDuringRuleMap"));
				duringRuleQry.addSelectColumn(Column.getColumn("TimerStageDuringRuleMap", "STAGEID"));
				duringRuleQry.setCriteria(new Criteria(Column.getColumn("TimerStageDuringRuleMap", "RULEID"),
						ruleIds.toArray(new Long[ruleIds.size()]), 8));
				Column duringDerivedColumn = new DerivedColumn("TimerStages", duringRuleQry);
				Criteria ruleCrit = new Criteria(Column.getColumn("TimerStages", "ID"), duringDerivedColumn,
						8);

				SelectQuery afterRuleQry = new SelectQueryImpl(Table.getTable("TimerStageAfterRuleMap"));
				afterRuleQry.addSelectColumn(Column.getColumn("TimerStageAfterRuleMap", "STAGEID"));
				afterRuleQry.setCriteria(new Criteria(Column.getColumn("TimerStageAfterRuleMap", "RULEID"),
						ruleIds.toArray(new Long[ruleIds.size()]), 8));
				Column afterDerivedColumn = new DerivedColumn("TimerStages", afterRuleQry);
				ruleCrit = ruleCrit.or(new Criteria(Column.getColumn("TimerStages", "ID"), afterDerivedColumn,
						8));
				timerInitAbortCrit = timerInitAbortCrit.or(ruleCrit);
			}
			if (!actionIds.isEmpty()) {
				SelectQuery actionQry = new SelectQueryImpl(Table.getTable("TimerStageActionMap"));
				actionQry.addSelectColumn(Column.getColumn("TimerStageActionMap", "STAGEID"));
				actionQry.setCriteria(new Criteria(Column.getColumn("TimerStageActionMap", "ACTIONID"),
						actionIds.toArray(new Long[actionIds.size()]), 8));
				Column actionDerivedColumn = new DerivedColumn("TimerStages", actionQry);
				Criteria actionCrit = new Criteria(Column.getColumn("TimerStages", "ID"), actionDerivedColumn,
						8);
				timerInitAbortCrit = timerInitAbortCrit.or(actionCrit);
			}
			// The module filter is AND-ed around the whole OR group, so every match stays inside
			// this module.
			timerActionSql.setCriteria(moduleCrit.and(timerInitAbortCrit));
			DataObject timerDO = DataAccessUtil.getInstance().get(timerActionSql);

			if (timerDO != null && timerDO.containsTable("TimerAction")) {
				HashMap<String, HashMap<Long, String>> timerDetails = new HashMap<String, HashMap<Long, String>>();
				HashMap<Long, String> simpleTimers = new HashMap<Long, String>();
				HashMap<Long, String> advancedTimers = new HashMap<Long, String>();

				// The stage join can return one row per stage. Keying by TIMERID merges those rows
				// into one entry per timer.
				Iterator timerRows = timerDO.getRows("TimerAction");
				while (timerRows.hasNext()) {
					Row timerRow = (Row) timerRows.next();
					if (timerRow.getBoolean("IS_SIMPLE_TIMER")) {
						simpleTimers.put(timerRow.getLong("TIMERID"), timerRow.get("NAME").toString());
					} else {
						advancedTimers.put(timerRow.getLong("TIMERID"), timerRow.get("NAME").toString());
					}
				}
				if (!simpleTimers.isEmpty()) {
					timerDetails.put("simple", simpleTimers);
				}
				if (!advancedTimers.isEmpty()) {
					timerDetails.put("advanced", advancedTimers);
				}

				return timerDetails;
			}
		}
		return null;
	}

	/**
	 * Always returns null in this class.
	 */
	protected Long[] getExtendedModulesForWF() throws Exception {
		return null;
	}

	public static HashMap<String, String> checkAndGetFieldUsageInWorkflows(APIRequest apiRequest, String apiName,String module,String fieldDisplayName) {
		HashMap<String, String> wfUsageMessages = null;
		try {
			// The cached map lives on the request under one fixed key, so any later call in the
			// same request gets it back whatever apiName or module is passed. Returns null when
			// the module has no instance or when an exception is caught and logged here instead of
			// being thrown.
			if (apiRequest.getTransientValue("wfUsageMessageMap") != null) {
				wfUsageMessages = (HashMap<String, String>) apiRequest.getTransientValue("wfUsageMessageMap");
			} else if (WorkFlowRuleUtil.getInstance(module).isPresent()) {
				wfUsageMessages = WorkFlowRuleUtil.getInstance(module).get().checkFieldUsageInWorkFlow(apiName,fieldDisplayName);
				apiRequest.setTransientValue("wfUsageMessageMap",wfUsageMessages);
			}
		} catch (Exception e) {
			WF_LOGGER.logSevere("Exception occurred while check and get field usage in workflows.", e);
		}
		return wfUsageMessages;
	}

	/**
	 * Appends to logStrBldr and ruleTypeUsed and does not reset them, so one builder can gather
	 * several calls. getRulesUsingThisField must return a non-null map.
	 */
	public void checkActionAssociationInAutomations(String apiName, ArrayList<Long> actionIds, StringBuilder logStrBldr,
			ArrayList<String> ruleTypeUsed) throws Exception {
		HashMap<String, HashMap<Long, String>> ruleUsageMap = getRulesUsingThisField(apiName, actionIds);

		// IDs of during and after rules are passed on, so timers and flows attached to those rules
		// count as usages too.
		ArrayList<Long> prePostRuleIds = new ArrayList();
		if (ruleUsageMap.containsKey("pre_rules")) {
			prePostRuleIds.addAll(ruleUsageMap.get("pre_rules").keySet());
		}
		if (ruleUsageMap.containsKey("post_rules")) {
			prePostRuleIds.addAll(ruleUsageMap.get("post_rules").keySet());
		}
		if (WorkFlowConfig.isWorkFlowConfigured(this.module, WorkFlowConfig.WorkFlowType.SIMPLE_TIMERS)) {
			HashMap<String, HashMap<Long, String>> timers = getTimerActionsHavingField(apiName, prePostRuleIds,
					actionIds);
			if (timers != null && timers.containsKey("simple")) {
				ArrayList<String> timerNames = new ArrayList();
				for (Map.Entry<Long, String> e : timers.get("simple").entrySet()) {
					// For example, a timer named "Escalate" with id 12 is listed as
					// "Escalate(#12)".
					String tName = (String) e.getValue() + "(#" + String.valueOf(e.getKey()) + ")";
					timerNames.add(tName);
				}
				String timerStr = StringUtil.getInstance().makeString(new Vector(timerNames));
				logStrBldr.append(SDResourceBundle.getI18nMsg("timer.action", null) + ":");
				logStrBldr.append(timerStr);
				ruleTypeUsed.add(SDResourceBundle.getI18nMsg("timer.action", null) + " (" + (
                        timers.get("simple")).size() + ")");
			}
			if (timers != null && timers.containsKey("advanced")) {
				ArrayList<String> advTimerNames = new ArrayList();
				for (Map.Entry<Long, String> e : timers.get("advanced").entrySet()) {
					String tName = (String) e.getValue() + "(#" + String.valueOf(e.getKey()) + ")";
					advTimerNames.add(tName);
				}
				String timerStr = StringUtil.getInstance().makeString(new Vector(advTimerNames));
				logStrBldr.append(SDResourceBundle.getI18nMsg("common.workflow.label", null) + " " +
						SDResourceBundle.getI18nMsg("timer.action", null) + ":");
				logStrBldr.append(timerStr);
				ruleTypeUsed.add(SDResourceBundle.getI18nMsg("common.workflow.label", null) + " "
						+ SDResourceBundle.getI18nMsg("timer.action", null) + " (" + (
						timers.get("advanced")).size() + ")");
			}
		}
		if (WorkFlowConfig.isWorkFlowConfigured(this.module, WorkFlowConfig.WorkFlowType.FLOW_BUILDER)) {
			HashMap<Long, String> workflows = getWorkFlowsHavingField(apiName, actionIds, prePostRuleIds);
			if (workflows != null && workflows.size() > 0) {
				ArrayList<String> flowNames = new ArrayList();
				for (Map.Entry<Long, String> e : workflows.entrySet()) {
					String lcName = (String) e.getValue() + "(#" + String.valueOf(e.getKey()) + ")";
					flowNames.add(lcName);
				}
				String lifecyclesStr = StringUtil.getInstance().makeString(new Vector(flowNames));
				logStrBldr.append(SDResourceBundle.getI18nMsg("common.workflow.label", null) + ":");
				logStrBldr.append(lifecyclesStr);
				ruleTypeUsed.add(SDResourceBundle.getI18nMsg("common.workflow.label", null) +
						" (" + workflows.size() + ")");
			}
		}
		// Rule types are printed in this fixed order. The same list is cleared and refilled for
		// each type.
		if (ruleUsageMap.containsKey("business_rules") || ruleUsageMap.containsKey("custom_trigger") || ruleUsageMap.containsKey("pre_rules") || ruleUsageMap.containsKey("post_rules")) {
			ArrayList<String> rules = new ArrayList();
			ArrayList<String> ruleTypes = new ArrayList();
			ruleTypes.add("business_rules");
			ruleTypes.add("custom_trigger");
			ruleTypes.add("pre_rules");
			ruleTypes.add("post_rules");
			for (int i = 0; i < ruleTypes.size(); i++) {
				String ruleType = ruleTypes.get(i);
				if (ruleUsageMap.containsKey(ruleType)) {
					HashMap<Long, String> ruleMap = ruleUsageMap.get(ruleType);
					String msg = null;
					if ("business_rules".equals(ruleType)) {
						msg = SDResourceBundle.getI18nMsg("sdp.admin.leftpanel.helpdesk.rule", null);
					} else if ("custom_trigger".equals(ruleType)) {
						msg = SDResourceBundle.getI18nMsg("sdp.request.externalaction.autoaction", null);
					} else if ("pre_rules".equals(ruleType)) {
						msg = SDResourceBundle.getI18nMsg("during.rules");
					} else if ("post_rules".equals(ruleType)) {
						msg = SDResourceBundle.getI18nMsg("after.rules");
					}
					if (msg != null) {
						logStrBldr.append("\n" + msg + ":");
						ruleTypeUsed.add(msg + " (" + ruleMap.size() + ")");
					}
					// list only the rules of the current rule type
					rules.clear();
					for (Map.Entry<Long, String> e : ruleMap.entrySet()) {
						String brName = e.getValue();
						rules.add(brName + "(#" + String.valueOf(e.getKey()) + ")");
					}
					String ruleStr = StringUtil.getInstance().makeString(new Vector(rules));
					if (msg != null) {
						logStrBldr.append(ruleStr);
					}
				}
			}
		}
	}

	/**
	 * Returns a map with "errorMessage" and "logMessage" when any usage is found, otherwise an
	 * empty map. The usage map must hold both "reusable" and "nonreusable" keys.
	 */
	public HashMap<String, String> checkFieldUsageInWorkFlow(String apiName, String displayName) throws Exception {
		StringBuilder logStrBldr = new StringBuilder();
		ArrayList<String> ruleTypeUsed = new ArrayList();
		HashMap<String, HashMap<Long, Pair<String, String>>> actionsFieldUsageMap=getWFActionsUsingThisField(apiName);
		ArrayList<Long> reUsableActionIds = new ArrayList(actionsFieldUsageMap.get("reusable").keySet());
		ArrayList<Long> nonReusableActionIds = new ArrayList(actionsFieldUsageMap.get("nonreusable").keySet());
		com.calvodex.sdpod.v3api.entity.Entity moduleEntity=com.calvodex.sdpod.v3api.entity.Entity.getByName(module);
		Field field = APIFrameworkUtil.getFieldForXPath(moduleEntity, apiName);

		// For a standalone CRUD field with no add-reference entity, reusable actions go through
		// the automation lookup. For other fields they are only listed by name.
		if (field!=null && field.isStandaloneCRUD() && field.getAddRefEntity() == null) {
			checkActionAssociationInAutomations(apiName, reUsableActionIds, logStrBldr, ruleTypeUsed);
		} else if (!reUsableActionIds.isEmpty()) {
			ArrayList<String> actionNames = new ArrayList<>();

			for (Map.Entry<Long, Pair<String, String>> e : actionsFieldUsageMap.get("reusable").entrySet()) {
				// For example, id 7 with the pair ("x", "Notify") gives "Notify(#7-x)".
				String actName = (String) e.getValue().getRight() + "(#" + String.valueOf(e.getKey()) + "-"+e.getValue().getLeft()+")";
				actionNames.add(actName);
			}
			String timerStr = StringUtil.getInstance().makeString(new Vector(actionNames));
			logStrBldr.append(SDResourceBundle.getI18nMsg("common.workflow.label", null) + " " +
					SDResourceBundle.getI18nMsg("sdp.common.actions", null) + ":");
			logStrBldr.append(timerStr);
			ruleTypeUsed.add(SDResourceBundle.getI18nMsg("common.workflow.label", null) + " "
					+ SDResourceBundle.getI18nMsg("sdp.common.actions", null) + " (" +actionsFieldUsageMap.get("reusable").size()+ ")");
		}

		// Non-reusable actions are always checked, whichever branch ran above.
		checkActionAssociationInAutomations(apiName, nonReusableActionIds, logStrBldr, ruleTypeUsed);

		if (!ruleTypeUsed.isEmpty()) {
			// The prefix is inserted after the details, so it comes first in the log message.
			logStrBldr.insert(0, "Additional field " + displayName + " (" + apiName + ") cannot be deleted as it is used in ");
			HashMap<String, String> wfUsageMessages = new HashMap<>();
			wfUsageMessages.put("errorMessage", StringUtil.getInstance().makeString(new Vector(ruleTypeUsed)));
			wfUsageMessages.put("logMessage", logStrBldr.toString());
			return wfUsageMessages;
		} else {
			return new HashMap<String, String>();
		}
	}

	/**
	 * Throws NullPointerException while restrictedWorkflowFields is unassigned. Nothing in this
	 * class assigns it.
	 */
	public boolean isRestrictedWorkFlowField(Field field){
		return restrictedWorkflowFields.contains(field.getName());
	}

	public static void deleteSubEntitySDPActions(APIRequest apiRequest, Long moduleID, String subEntityName) throws Exception {
		// get the action IDs
		SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("WFAction"));
		selectQuery.addSelectColumn(Column.getColumn("WFAction", "ACTIONID"));
		Criteria baseCrit = new Criteria(Column.getColumn("WFAction", "TYPE"), "sdp_action", 0);

		Join join = new Join("WFAction", "WFSDPActionDetails",
				new String[] { "ACTIONID" },
				new String[] { "ACTIONID" },
				1);
		selectQuery.addJoin(join);
		selectQuery.addSelectColumn(Column.getColumn("WFSDPActionDetails", "ACTIONID"));
		// The pattern has a leading wildcard only, so it selects operation names that end with
		// subEntityName.
		baseCrit = baseCrit.and(new Criteria(Column.getColumn("WFSDPActionDetails", "OPERATIONNAME"), "*" + subEntityName, 2));
		selectQuery.setCriteria(baseCrit);

		DataObject dataObject = DataAccessUtil.getInstance().get(selectQuery);
		if (dataObject.containsTable("WFAction")){
			ArrayList<Long> actionIDs = new ArrayList<>();
			Iterator itr = dataObject.getRows("WFAction");
			while (itr.hasNext()){
				Row row = (Row) itr.next();
				actionIDs.add(row.getLong("ACTIONID"));
			}

			// delete WFRule_Action_Map
			DataAccessUtil.getInstance().delete(new Criteria(Column.getColumn("WFRule_Action_Map", "ACTIONID"), actionIDs.toArray(), 8));

			// update Flow_Statement ActionID to null if any
			UpdateQuery updateQuery = new UpdateQueryImpl("Flow_Statement");
			updateQuery.setCriteria(new Criteria(Column.getColumn("Flow_Statement", "ACTIONID"), actionIDs.toArray(), 8));
			updateQuery.setUpdateColumn("ACTIONID", null);
			DataAccessUtil.getInstance().update(updateQuery);

			// delete WFAction
			DataAccessUtil.getInstance().delete(new Criteria(Column.getColumn("WFAction", "ACTIONID"), actionIDs.toArray(), 8));

			// delete SDPActionInstanceDetails where the module is the parent or child entity
			Criteria mappingDelCrit = new Criteria(Column.getColumn("SDPActionInstanceDetails", "PARENT_ENTITY"), moduleID, 0).
					or(new Criteria(Column.getColumn("SDPActionInstanceDetails", "CHILD_ENTITY"), moduleID, 0));
			DataAccessUtil.getInstance().delete(mappingDelCrit);
		}
	}

	/**
	 * Only a JSONArray under "supportedStatements" is changed. Every other key or value comes back
	 * as it was. key must not be null.
	 */
	public Object modifyClientConfigurationValues(String key, Object value,WorkFlowConfig.WorkFlowType workflowType) {
			if(key.equals("supportedStatements") && value instanceof JSONArray){
				int len = ((JSONArray) value).length();
				JSONArray configKeyValue = new JSONArray();
				for(int i=0;i<len;i++){
					String statementName = ((JSONArray) value).getString(i);
					WFStatement.STATEMENT_TYPES statementType = WFStatement.STATEMENT_TYPES.getValueForString(statementName);
					// Unknown statement names are dropped. A statement is kept when it needs no
					// MCP feature or sub-entity, or when the one it needs is enabled. Kept names
					// stay in their input order.
					if(statementType != null && (statementType.getFeatureInMCP()==null || isFeatureEnabledInMCP(this.module, statementType.getFeatureInMCP()))
							&& (statementType.getSubEntityInMCP() == null || isSubEntityEnabledInMCP(this.module, statementType.getSubEntityInMCP()))){
						configKeyValue.put(statementName);
					}
				}
				value = configKeyValue;
			}
		return value;
	}

	// Static entry point that checks whether a field is used in workflows
	public static boolean checkFieldUsage(String fieldName,String moduleName) throws Exception {
		Field fieldObj = EntityFields.getFieldByName(com.calvodex.sdpod.v3api.entity.Entity.getByName(moduleName), fieldName);
		String displayName=fieldObj.getDisplayValue();
		HashMap<String, String> wfUsageMessages = WorkFlowRuleUtil.checkAndGetFieldUsageInWorkflows(APIContext.getAPIRequest(), fieldName,moduleName,displayName);
		if (wfUsageMessages != null && !wfUsageMessages.isEmpty()) {
			WF_LOGGER.log(Level.INFO,  wfUsageMessages.get("logMessage"),true);
			return true;
		}
		return false;
	}

	public void modifyHrefBuilderForActionValidation(InternalAPICallDetail.GetListAPICallBuilder builder, Field apiField, Field originalField, Object fieldValue, JSONObject metaObject) throws Exception {}

	/**
	 * With no request and an SDPAPIException with code 4000 and message "x", this logs "Exception
	 * while performing.Error code: 4000.Exception message: x". The logger is picked by className.
	 */
	public static void logWorkflowError(APIRequest apiRequest,Exception exception,String className) {
		StringBuilder errorMsg = new StringBuilder();
		errorMsg.append("Exception while performing");
		if (apiRequest != null) {
			if (apiRequest.operation != null) {
				errorMsg.append(" operation: ").append(apiRequest.operation.name());
			}
			if (apiRequest.convenienceOperationName != null) {
				errorMsg.append(" convenience_operation: ").append(apiRequest.convenienceOperationName);
			}
			if( apiRequest.entity != null) {
				errorMsg.append(" on entity : ").append(apiRequest.entity.getName());
			}
			if(apiRequest.entityId != null) {
				errorMsg.append(" , Entity Id : ").append(apiRequest.entityId);
			}
		}
		if(exception!=null) {
			if (exception instanceof SDPAPIException) {
				int errorCode = ((SDPAPIException) exception).getErrorCode();
				errorMsg.append(".Error code: ").append(errorCode);
			}
			if (exception.getMessage() != null) {
				errorMsg.append(".Exception message: ").append(exception.getMessage());
			}
		}
		WFLogger.getLogger(className).logSevere(errorMsg.toString(), exception);
	}

}
