package com.calvodex.sdpod.v3api.workflow.util;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.WFActionBean;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.entity.FieldType;
import com.calvodex.sdpod.v3api.handlerimpl.PreDefaultEntityHandler;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;
import com.calvodex.sdpod.v3api.workflow.EntityDOHolder;
import com.calvodex.sdpod.v3api.workflow.WFLogger;
import com.calvodex.sdpod.v3api.workflow.WorkFlowExecutionIO;
import com.calvodex.sdpod.v3api.workflow.WorkFlowOperationInfo;
import com.calvodex.sdpod.v3api.workflow.action.InternalAPICallDetail;
import com.calvodex.sdpod.v3api.workflow.action.TimerActionDispatcher;
import com.calvodex.sdpod.v3api.workflow.config.TimerActionConfig;
import com.calvodex.sdpod.v3api.workflow.config.WorkFlowConfig;
import com.calvodex.servicedesk.v3api.utils.PlaceHolderUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Optional;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Helpers for workflow rules: loading action attributes, running sub-rule API calls, keeping timer
 * schedules in step with their entity, and turning stored criteria values into display form.
 */
public class WorkFlowRuleUtil {

	private static final WFLogger WF_LOGGER = WFLogger.getLogger(WorkFlowRuleUtil.class.getSimpleName());

	/**
	 * Used by getTimerScheduleBaseQuery and transformCriteria. It stays empty unless set, so both
	 * of them depend on whoever creates the instance setting it.
	 */
	protected String module = "";

	/**
	 * Searches for the actionIds from the input param and returns a hashmap which
	 * contains the action attributes needed for workflow execution.
	 * 
	 * @param ids
	 *            - actionIds list
	 * @return hashmap which contains actionType, subActionType and moduleId keys for
	 *         the actions.
	 * @throws Exception
	 *             - Any exception occurred during action search operation.
	 */
	public HashMap<Long, WFActionBean> getActionAttributes(ArrayList<Long> ids, Entity actionEntity) throws Exception {

		// No ids and no matching rows both give null, not an empty map, so callers must check for
		// null.
		if (ids == null || ids.isEmpty()) {
			return null;
		}

		String tableName = actionEntity.getIdentifierField().getTableName();
		String columnName = actionEntity.getIdentifierField().getColumnName();

		SelectQuery selectQuery = new SelectQueryImpl(Table.getTable(tableName));
		selectQuery.addSelectColumn(Column.getColumn(tableName, "*"));

		Criteria actionIdsCrit = new Criteria(Column.getColumn(tableName, columnName), ids.toArray(new Long[0]),
				8);

		selectQuery.setCriteria(actionIdsCrit);

		DataObject dob = DataAccessUtil.getInstance().get(selectQuery);

		if (dob == null || !dob.containsTable(tableName)) {
			return null;
		}

		Iterator itr = dob.getRows(tableName);
		HashMap<Long, WFActionBean> actionMap = new HashMap<>();
		while (itr.hasNext()) {
			Row row = (Row) itr.next();
			// The cast holds only if actionEntity builds WFActionBean objects.
			WFActionBean actionBean = (WFActionBean) EntityBeanObject.getNewBeanObject(actionEntity);
			Long actionId = (Long) row.getLong(columnName);
			actionBean.setId(actionId);

			Field actionTypeField = EntityFields.getFieldByName(actionEntity, "type");
			String actionType = (String) row.getString(actionTypeField.getColumnName());
			actionBean.setActionType(actionType);

			Field subActionTypeField = EntityFields.getFieldByName(actionEntity, "sub_type");
			String subActionType = (String) row.getString(subActionTypeField.getColumnName());
			actionBean.setSubActionType(subActionType);

			Field moduleField = EntityFields.getFieldByName(actionEntity, "module");
			Long moduleId = (Long) row.getLong(moduleField.getColumnName());
			actionBean.setModuleId(moduleId);

			// Keyed by action id, so each stored action appears once even if an id is repeated in
			// the input.
			actionMap.put((Long) actionId, actionBean);
		}

		return actionMap;
	}

	public JSONArray invokeSubRulesOperation(ArrayList<InternalAPICallDetail.CRUDAPICallBuilder> apiBuilderList)
			throws Exception {

		if (apiBuilderList == null || apiBuilderList.isEmpty()) {
			return null;
		}

		JSONArray subRulesProcessed = new JSONArray();
		// The index i is kept when writing, so each output sits at its builder's position. A null
		// builder leaves JSONObject.NULL in its slot, e.g. builders [a, null, b] give [outA, null,
		// outB].
		for (int i = 0; i < apiBuilderList.size(); i++) {
			InternalAPICallDetail.CRUDAPICallBuilder builder = apiBuilderList.get(i);
			if (builder != null) {
				InternalAPICallDetail.InternalAPICallResult result = (InternalAPICallDetail.InternalAPICallResult) builder
						.buildAndInvoke();
				subRulesProcessed.put(i, result.getOutputData());
				// Stops at the first failed call. Calls already made are not undone here, and the
				// partial results are not returned.
				if (!result.isAPICallSuccessfull()) {
					// Only the first message of the failed request goes into the exception.
					JSONObject errJSONObject = ((EntityMessages) result.getApiRequest().er.getMessages().get(0))
							.getMessagesJSON(result.getApiRequest().operation, false);
					throw new SDPAPIException(4001, "sub_rules", errJSONObject);
				}
			}
		}

		return subRulesProcessed;
	}

	/**
	 * Checks whether any of the given actions, having the given IS_REUSABLE value,
	 * is mapped to a rule other than the given one.
	 * 
	 * @param actionIds
	 *            - list of action ids
	 * @param ruleId
	 *            - rule whose mappings are excluded, if not null
	 * @param reusable
	 *            - IS_REUSABLE value of the actions to match
	 * @return true if such a mapping exists, false otherwise
	 * @throws Exception
	 *             Any exception occurred during search operation
	 */
	public static boolean checkIfActionsAreUsed(ArrayList<Long> actionIds, Long ruleId, boolean reusable)
			throws Exception {

		SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("WFRule_Action_Map"));
		selectQuery.addSelectColumn(Column.getColumn("WFRule_Action_Map", "*"));
		selectQuery.addSelectColumn(Column.getColumn("WFAction", "IS_REUSABLE"));
		selectQuery.addSelectColumn(Column.getColumn("WFAction", "ACTIONID"));

		Join join = new Join("WFRule_Action_Map", "WFAction", new String[] { "ACTIONID" }, new String[] { "ACTIONID" },
				1);

		selectQuery.addJoin(join);
		// actionIds must not be null.
		Criteria actionCrit = new Criteria(Column.getColumn("WFRule_Action_Map", "ACTIONID"), actionIds.toArray(new Long[0]),
				8);

		// With a null ruleId, mappings of every rule are considered.
		if (ruleId != null) {
			actionCrit = actionCrit.and(new Criteria(Column.getColumn("WFRule_Action_Map", "RULEID"), ruleId, 1));
		}

		actionCrit = actionCrit.and(new Criteria(Column.getColumn("WFAction", "IS_REUSABLE"), Boolean.valueOf(reusable), 0));
		
		selectQuery.setCriteria(actionCrit);

		DataObject dob = (DataObject) DataAccessUtil.getInstance().get(selectQuery);

		// Any matching mapping row makes the answer true.
		if (dob != null && dob.containsTable("WFRule_Action_Map")) {
			return true;
		}

		return false;
	}

	/**
	 * Fetches the scheduled timers of the entity instance and validates each of them again.
	 */
	public void validateAndModifyTimerAutomatically(WorkFlowExecutionIO workFlowExecutionIO) throws Exception{
		// Deliberately the base entity name, not the module field; all timer lookups below use it.
		String module = workFlowExecutionIO.baseEntityName;
		if(!WorkFlowConfig.ActionConfig.getActionConf(module, WorkFlowConfig.ActionType.TIMER).isPresent()){
			return;
		}

		EntityDOHolder bindings = workFlowExecutionIO.bindings;
		Long entityID = ((EntityBeanObject) bindings.getNewEntityObject()).getId();

		TimerActionConfig timerConfig = (TimerActionConfig) WorkFlowConfig.ActionConfig.getActionConf(module,
				WorkFlowConfig.ActionType.TIMER).get();
		String entityTimerScheduleTable = timerConfig.getTableForTimerScheduleMapping();

		SelectQuery timerScheduleSelectQuery = new SelectQueryImpl(Table.getTable("TimerSchedule"));
		Field scheduleTimerField = EntityFields.getFieldByName(Entity.getByName(module),
				"scheduled_timers");
		// Links each schedule to the entity's mapping table through the scheduled_timers column.
		Join rule_actionMapJoin = new Join("TimerSchedule", entityTimerScheduleTable,
				new String[] { "SCHEDULE_ID" }, new String[] { scheduleTimerField.getColumnName() }, 2);
		timerScheduleSelectQuery.addJoin(rule_actionMapJoin);
		timerScheduleSelectQuery.addSelectColumn(Column.getColumn("TimerSchedule", "*"));

		Criteria scheduleCrit = new Criteria(Column.getColumn(entityTimerScheduleTable,
				timerConfig.getEntityColumnForTimerScheduleMapping()), entityID, 0);

		timerScheduleSelectQuery.setCriteria(scheduleCrit);

		RelationalAPI.getInstance().getSelectSQL(timerScheduleSelectQuery);
		DataObject timerSchedulerDO = DataAccessUtil.getInstance().get(timerScheduleSelectQuery);

		if (timerSchedulerDO == null || !timerSchedulerDO.containsTable("TimerSchedule")) {
			return;
		}

		Iterator rowsIterator = timerSchedulerDO.getRows("TimerSchedule");
		getWorkFlowTransientObjFromAPIRequest(APIContext.getAPIRequest());
		while (rowsIterator.hasNext()) {
			Row timerScheduleRow = (Row) rowsIterator.next();
			WorkFlowConfig.WorkFlowType.getValueForId(timerScheduleRow.getInt("WORKFLOW_TYPE"));
			timerScheduleRow.getLong("TIMER_ID");
			// modifyWorkFlowExecutionIOForTimerAction overwrites workFlowType for each row. The
			// finally restores it, so a later timer or the caller never sees the previous timer's
			// type, even when fire throws.
			WorkFlowConfig.WorkFlowType oldWorkFlowType = workFlowExecutionIO.workFlowType;
			try {
				modifyWorkFlowExecutionIOForTimerAction(workFlowExecutionIO, timerSchedulerDO, timerScheduleRow);
				TimerActionDispatcher.TimerExecutionDetail timerExecutionDetail =  new TimerActionDispatcher.TimerExecutionDetail(module).setScheduleDetails(timerScheduleRow).setValidateTimerAsType();
				timerExecutionDetail.fire(workFlowExecutionIO);
			} finally {
				workFlowExecutionIO.workFlowType = oldWorkFlowType;
			}
		}
		// History is collected across all timers and persisted once, after the loop.
		if(workFlowExecutionIO.getWorkFlowHistory().isPresent()){
			((WorkFlowHistory) workFlowExecutionIO.getWorkFlowHistory().get()).persistAccumulatedHistoryEntries(workFlowExecutionIO);
		}
	}

	protected WorkFlowExecutionIO modifyWorkFlowExecutionIOForTimerAction(WorkFlowExecutionIO workFlowExecutionIO, DataObject timerSchedulerDO, Row timerScheduleRow) {
		// The workflow type comes from the schedule row, not from the current execution.
		workFlowExecutionIO.workFlowType = WorkFlowConfig.WorkFlowType.getValueForId(timerScheduleRow.getInt("WORKFLOW_TYPE"));
		// INPUTJSON must hold a JSON object or this throws. When the key is present, the operation
		// info must be present too, or get() throws.
		JSONObject inputJSON = new JSONObject(timerScheduleRow.getString("INPUTJSON"));
		if (inputJSON.has("workFlowAdditionalInfo")) {
			((WorkFlowOperationInfo) workFlowExecutionIO.getWorkFlowOperationInfo().get()).setWorkFlowAdditionalInfo(inputJSON.optJSONObject("workFlowAdditionalInfo"));
		}
		return workFlowExecutionIO;
	}

	/**
	 * Takes the entity id from the bindings' new entity object.
	 */
	public void markScheduledEntityTimersAsTrashed(WorkFlowExecutionIO workFlowExecutionIO, EntityDOHolder bindings, boolean isTrashed) {
		markScheduledEntityTimersAsTrashed(workFlowExecutionIO.baseEntityName, ((EntityBeanObject) bindings.getNewEntityObject()).getId(), isTrashed);
	}

	/**
	 * Update the IS_ENTITY_TRASHED column of the TimerSchedule table for the records that has the corresponding id of the instance of ENTITY which is moved to Trash/Restored from trash.
	 */
	public void markScheduledEntityTimersAsTrashed(String module, Long entityID, boolean isTrashed){
		if(!WorkFlowConfig.ActionConfig.getActionConf(module, WorkFlowConfig.ActionType.TIMER).isPresent()){
			return;
		}
		// Failures are only logged. The caller cannot tell whether the flags were updated.
		try{
			WF_LOGGER.logFine("{0} id - {1} Is trashed - {2}. Updating the timer schedule table", new Object[]{module, entityID, Boolean.valueOf(isTrashed)});
			TimerActionConfig timerConfig = (TimerActionConfig) WorkFlowConfig.ActionConfig.getActionConf(module,
					WorkFlowConfig.ActionType.TIMER).get();
			String entityTimerScheduleTable = timerConfig.getTableForTimerScheduleMapping();
			UpdateQueryImpl timerScheduleUpdateQuery = new UpdateQueryImpl("TimerSchedule");
			timerScheduleUpdateQuery.setUpdateColumn("IS_ENTITY_TRASHED", isTrashed);

			SelectQuery subQuery = new SelectQueryImpl(Table.getTable(entityTimerScheduleTable));
			Field scheduleTimerField = EntityFields.getFieldByName(Entity.getByName(module),
					"scheduled_timers");
			subQuery.addSelectColumn(Column.getColumn(entityTimerScheduleTable, scheduleTimerField.getColumnName()));
			subQuery.setCriteria(new Criteria(Column.getColumn(entityTimerScheduleTable,
					timerConfig.getEntityColumnForTimerScheduleMapping()), entityID, 0));
			// The subquery goes through MDHSettings before use, so any criteria it adds narrow
			// which schedules get updated.
			MDHSettings.getInstance().updateHelpdeskCriteria(subQuery);

			// Updates every TimerSchedule row whose SCHEDULE_ID appears in the entity's mapping
			// rows, so all timers of that entity change in one statement.
			Column derColumn = new DerivedColumn(scheduleTimerField.getColumnName(), subQuery);
			Criteria updateCrit = new Criteria(
					Column.getColumn("TimerSchedule", "SCHEDULE_ID"), derColumn, 8);
			timerScheduleUpdateQuery.setCriteria(updateCrit);
			DataAccessUtil.getInstance().update(timerScheduleUpdateQuery);
		}catch (Exception e){
			WF_LOGGER.logSevere("Exception occurred while setting is_entity_trashed in timer schedule", e);
		}
	}

	public boolean isTrashedInstance(EntityDOHolder bindings) throws Exception{
		return ((PreDefaultEntityHandler) bindings.getEntity().getHandlerInstance()).isTrashedInstance((EntityBeanObject) bindings.getNewEntityObject());
	}

	/**
	 * Workflow types are tried before action types, so a string that names both resolves as a
	 * workflow type.
	 */
	public static Optional<WorkFlowConfig> getWorkFlowConfig(String module, String ruleType){
		if(ruleType == null || module == null){
			return Optional.empty();
		}
		if(WorkFlowConfig.WorkFlowType.getValueForString(ruleType) != null){
			return WorkFlowConfig.getWorkflowConf(module,
					WorkFlowConfig.WorkFlowType.getValueForString(ruleType));
		}
		else if(WorkFlowConfig.ActionType.getValueForString(ruleType) != null){
			Optional<WorkFlowConfig.ActionConfig> acConf = WorkFlowConfig.ActionConfig.getActionConf(
					module, WorkFlowConfig.ActionType.getValueForString(ruleType));
			// Rewrapped because Optional<ActionConfig> is not an Optional<WorkFlowConfig>, even
			// though ActionConfig is a WorkFlowConfig.
			return acConf.isPresent() ? Optional.of(acConf.get()): Optional.empty();
		}
		return Optional.empty();
	}

	/**
	 * Needs a timer config for the module field; get() throws NoSuchElementException when there is
	 * none.
	 */
	public SelectQuery getTimerScheduleBaseQuery() throws Exception{
		TimerActionConfig timerConfig = (TimerActionConfig) WorkFlowConfig.ActionConfig.getActionConf(module,
				WorkFlowConfig.ActionType.TIMER).get();
		String entityTimerScheduleTable = timerConfig.getTableForTimerScheduleMapping();
		SelectQuery timerScheduleSelectQuery = new SelectQueryImpl(Table.getTable("TimerSchedule"));
		Field scheduleTimerField = EntityFields.getFieldByName(Entity.getByName(module),
				"scheduled_timers");
		Join rule_actionMapJoin = new Join("TimerSchedule", entityTimerScheduleTable,
				new String[] { "SCHEDULE_ID" }, new String[] { scheduleTimerField.getColumnName() }, 2);
		timerScheduleSelectQuery.addJoin(rule_actionMapJoin);
		timerScheduleSelectQuery.addSelectColumn(Column.getColumn("TimerSchedule", "SCHEDULE_ID"));
		timerScheduleSelectQuery.addSelectColumn(Column.getColumn("TimerSchedule", "MODULE_ID"));
		timerScheduleSelectQuery.addSelectColumn(Column.getColumn("TimerSchedule", "HELPDESKID"));
		timerScheduleSelectQuery.addSelectColumn(Column.getColumn(entityTimerScheduleTable, "*"));
		return timerScheduleSelectQuery;
	}

	/**
	 * Returns null, JSONObject.NULL, "${" placeholders and values it cannot resolve unchanged.
	 * Other placeholders become an {id, name} object, and plain values become the field's display
	 * value.
	 */
	protected Object getTransformedValueInCriteria(Field field, String inputFieldName, Object valueObj, Entity module, Entity ruleModule) throws Exception {
		if (valueObj == null || JSONObject.NULL.equals(valueObj)) {
			return valueObj;
		}

		// handle place holders in criteria. If it is value placeholder then there is no display value so send the value itself as display value
		if(String.valueOf(valueObj).startsWith("$(")){
			JSONObject jsonObject = new JSONObject();
			jsonObject.put("id", String.valueOf(valueObj));
			jsonObject.put("name", PlaceHolderUtil.getI18NValueForPlaceHolders(removeParenthesis(String.valueOf(valueObj))));
			return jsonObject;
		}
		// spl handling for date time fields holding a value placeholder
		else if(field != null && (field.getFieldType() == FieldType.DATE || field.getFieldType() == FieldType.DATETIME)
				&& String.valueOf(valueObj).startsWith("{") && (new JSONObject(String.valueOf(valueObj)).has("id") && String.valueOf((new JSONObject(String.valueOf(valueObj))).get("id")).startsWith("$("))){
			JSONObject jsonObject = new JSONObject(String.valueOf(valueObj));
			if(!jsonObject.has("name") || jsonObject.get("name") == null){
				jsonObject.put("name", PlaceHolderUtil.getI18NValueForPlaceHolders(removeParenthesis(String.valueOf(jsonObject.get("id")))));
			}
			return jsonObject;
		}
		// values starting with ${ are standalone system placeholders and are returned as they are
		else if(field != null && !String.valueOf(valueObj).startsWith("${")){
			field.getEntity().getTransformer();
			Object newVal = null;
			Object InputObject = valueObj;
			if (field.getRefEntity() == null) {
				if(field.getFieldType() == FieldType.DATE || field.getFieldType() == FieldType.DATETIME){
					// Accepts a JSON object with a "value" key or a bare number, e.g.
					// "{\"value\":5}" and "5" both become 5L. Anything else makes the parse throw.
					InputObject =  String.valueOf(valueObj).startsWith("{") ? new JSONObject(String.valueOf(valueObj)).getLong("value") : Long.parseLong(String.valueOf(valueObj));
					newVal = getDisplayValueForRule(field, inputFieldName, InputObject);
					return newVal;
				}
				newVal = getDisplayValueForRule(field, inputFieldName, InputObject);
				return newVal;
			} else {
				Long referEntityId;
				// opt returns null for a missing id, and String.valueOf turns that into "null",
				// which the check below treats like an empty id.
				String referEntityIdStr = String.valueOf(valueObj).startsWith("{") ? String.valueOf((new JSONObject(String.valueOf(valueObj))).opt("id")) : String.valueOf(valueObj);
				WFRuleTransientObject wfRuleTransientObject = getWFRuleTransientObjFromAPIRequest(APIContext.getAPIRequest());
				if (wfRuleTransientObject != null) {
					// The flag is set before the display lookup so it applies to that lookup.
					wfRuleTransientObject.setInvokedFromWorkFlowForTransformValue(true);
				}
				if( String.valueOf(referEntityIdStr).startsWith("$(")){
					// Recursing with the bare placeholder string lands in the first branch.
					return getTransformedValueInCriteria(field, inputFieldName,referEntityIdStr,module,ruleModule);
				}	else if (!("null".equals(referEntityIdStr) || "".equals(referEntityIdStr) || "(Removed)".equalsIgnoreCase(referEntityIdStr))) {
					referEntityId = Long.parseLong(referEntityIdStr);
					// Collection fields take an array, and the single result is unwrapped again
					// below.
					InputObject = field.isCollection() ? new JSONArray().put(referEntityId) : referEntityId;
					newVal = getDisplayValueForRule(field, inputFieldName, InputObject);
					newVal = newVal instanceof JSONArray ? ((JSONArray) newVal).get(0) : newVal;
					return newVal;
				} else if("(Removed)".equalsIgnoreCase(referEntityIdStr) && String.valueOf(valueObj).startsWith("{")){
					JSONObject removedJSONVal = new JSONObject(String.valueOf(valueObj));
					removedJSONVal.put("name",
							"(" + SDPAPIUtil.getI18NString("sdp.requests.fieldFormRules.listview.removedField") + ")");
					return removedJSONVal;
				}
			}
		}

		return valueObj;
	}

	public void transformCriteria(JSONObject criteria, Entity module, Entity ruleModule) throws Exception {
		if (criteria == null || JSONObject.NULL.equals(criteria)) {
			return;
		}
		WorkFlowRuleUtil ruleUtil = null;
		String fieldString = criteria.getString("field");
		String tempString = fieldString;
		String tempModule = this.module;
		// walk up to the parent entity while the field path starts with a reference to it
		while(true){
			String[] fields = tempString.split("\\.",2);
			Field tempField = APIFrameworkUtil.getFieldForXPath(Entity.getByName(tempModule), fields[0]);
			Optional<WorkFlowConfig> entityConfig = WorkFlowConfig.getEntityDefaultConf(tempModule);
			if(entityConfig.isPresent() && entityConfig.get().getParentEntity() != null && tempField != null && tempField.getRefEntity() != null && tempField.getRefEntity().getName().equals(entityConfig.get().getParentEntity())){
				tempString = fields[1];
				tempModule = entityConfig.get().getParentEntity();
			}else{
				break;
			}
		}
		// Uses the parent module's own util when one exists, so subclass overrides for that module
		// apply. Otherwise this instance is used.
		ruleUtil = tempModule.equals(this.module) ? this : getInstance(tempModule).orElse(this);
		ruleUtil.transformCriteria(criteria,tempString, Entity.getByName(tempModule), ruleModule);
	}

	protected void transformCriteria(JSONObject criteria, String fieldString, Entity module, Entity ruleModule) throws Exception {
		// A null field still lets placeholders be transformed; other values stay as they are.
		Field field = getField(removeParenthesis(fieldString), module, ruleModule);
		// When both keys are present, "values" wins and "value" is left untouched.
		if (criteria.has("values")) {
			JSONArray values = criteria.getJSONArray("values");
			JSONArray newValues = new JSONArray();
			// Builds a new array in the same order and replaces the old one.
			for (int i = 0; i < values.length(); i++) {
				Object value = values.get(i);
				Object  newVal = getTransformedValueInCriteria(field, fieldString, value, module, ruleModule);
				newValues.put(newVal);
			}
			criteria.put("values", newValues);
		} else if (criteria.has("value")) {
			Object value = criteria.get("value");
			Object newVal = getTransformedValueInCriteria(field, fieldString, value, module, ruleModule);
			criteria.put("value", newVal);
		}
	}

	public void transformRuleCriteria(JSONObject criteria, Entity fieldEntity, Entity ruleModuleEntity) throws Exception{
		if (criteria == null || JSONObject.NULL.equals(criteria)) {
			return;
		}
		transformCriteria(criteria, fieldEntity, ruleModuleEntity);
		// Each node is transformed before its children, and the recursion is as deep as the
		// nesting.
		if (criteria.has("children")) { // handling nested criteria
			JSONArray nestedCriteria = criteria.getJSONArray("children");

			for (int j = 0; j < nestedCriteria.length(); j++) {
				JSONObject criterion = nestedCriteria.getJSONObject(j);
				transformRuleCriteria(criterion, fieldEntity, ruleModuleEntity);
			}
		}

	}


}
