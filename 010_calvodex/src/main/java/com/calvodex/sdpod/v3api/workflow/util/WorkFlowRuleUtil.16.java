package com.calvodex.sdpod.v3api.workflow.util;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.EntitySysLogger;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.listener.EntityEvent;
import com.calvodex.sdpod.v3api.utils.DButilities;
import com.calvodex.sdpod.v3api.workflow.WFLogger;
import com.calvodex.sdpod.v3api.workflow.WorkFlowExecutionIO;
import com.calvodex.sdpod.v3api.workflow.action.ActionDetail;
import com.calvodex.sdpod.v3api.workflow.action.SDPActionDispatcher;
import com.calvodex.sdpod.v3api.workflow.config.WorkFlowConfig;
import com.calvodex.sdpod.v3api.workflow.event.EntityInternalEvent;
import com.calvodex.sdpod.v3api.workflow.internal_event.WorkFlowInternalEvent;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import org.json.JSONArray;
import org.json.JSONObject;

public class WorkFlowRuleUtil {
	private static final WFLogger WF_LOGGER = WFLogger.getLogger(WorkFlowRuleUtil.class.getSimpleName());

	public void populateActionInfoInHistoryDetail(JSONObject historyDescriptionJSON,
			WorkFlowExecutionIO workFlowExecutionIO, ActionDetail actionDetail) {
		WorkFlowConfig.ActionType actionType = actionDetail.getActionType();
		JSONArray valueParams = new JSONArray();
		String portal = null;
		// The cast relies on SDP_ACTION details being SDPInvokeActionDetail; any other class would
		// throw ClassCastException.
		if (actionType.equals(WorkFlowConfig.ActionType.SDP_ACTION)) {
			Long sourcePortal = ((SDPActionDispatcher.SDPInvokeActionDetail) actionDetail).getSourcePortalData();
			if (sourcePortal != null) {
				portal = MDHSettings.getInstance().getHelpdeskName(sourcePortal);
			}
		}
		// Falls back to the current thread's helpdesk when there is no source portal or its name
		// is empty.
		if (portal == null || portal.isEmpty()) {
			portal = MDHSettings.getInstance().getHelpdeskName(MDHThreadLocal.getHelpdesk());
		}
		// The value params are positional: module display name, entity id, then portal name.
		valueParams.put(Entity.getByName(workFlowExecutionIO.currentEntityName).getDisplayValue())
				.put(workFlowExecutionIO.entityID).put(portal);
		appendToHistoryDescriptionJSON(historyDescriptionJSON, "common.info", "sdp.action.module.history", valueParams);
	}

	public static void appendToHistoryDescriptionJSON(JSONObject historyJSON, String fieldKey, String valueI18NKey,
			JSONArray valueParams) {
		appendToHistoryDescriptionJSON(historyJSON, fieldKey, valueI18NKey, valueParams, null);
	}

	public static void appendToHistoryDescriptionJSON(JSONObject historyJSON, String fieldKey, String valueI18NKey,
			JSONArray valueParams, String historyFilterEntity) {
		if (historyJSON != null) {
			JSONArray detailArr = new JSONArray();
			// Existing details are kept and the new entry is appended after them. A null
			// historyJSON is silently ignored.
			if (historyJSON.has("details")) {
				detailArr = historyJSON.getJSONArray("details");
			}
			JSONObject newInfo = new JSONObject();
			newInfo.put("field", fieldKey);
			newInfo.put("value_key", valueI18NKey);
			newInfo.put("value_params", valueParams);
			if (historyFilterEntity != null) {
				newInfo.put("filter_entity", historyFilterEntity);
			}
			detailArr.put(newInfo);
			historyJSON.put("details", detailArr);
		}
	}

	public static boolean isWorkFlowHistoryDescription(Object description) {
		try {
			if (description == null) {
				return false;
			}
			// Anything that is not a JSON object, or whose flag is not a boolean, counts as not a
			// workflow history instead of throwing.
			JSONObject historyDescriptionJSON = new JSONObject(description.toString());
			return historyDescriptionJSON.has("IsWorkFlowHistory")
					&& historyDescriptionJSON.getBoolean("IsWorkFlowHistory");
		} catch (Exception e) {
			// Do nothing
			return false;
		}
	}

	public void updateInternalEventWorkFlowHistoryJSONToHistoryRow(APIRequest apiRequest, Row historyRow, String desc) {
		JSONObject workflowHistoryJson = getWorkFlowHistoryJSONFromInternalEvent(apiRequest);
		if (workflowHistoryJson != null) {
			// The comment text is appended to the history JSON before it is serialised, so the
			// stored description includes it. The null i18n key means org.json leaves value_key
			// out of that entry.
			if (desc != null && !desc.isEmpty()) {
				appendToHistoryDescriptionJSON(workflowHistoryJson, "sdp.admin.survey.reports.comment", null,
						new JSONArray().put(desc));
			}
			// Nothing is written when there is no history JSON, so a non-workflow history row
			// keeps its original description.
			if (historyRow != null) {
				historyRow.set("DESCRIPTION", workflowHistoryJson.toString());
			}
		}
	}

	public static JSONObject getWorkFlowHistoryJSONFromInternalEvent(APIRequest apiRequest) {
		Optional<EntityInternalEvent> entityInternalEvent = getWorkFlowTransientObjFromAPIRequest(
				APIContext.getAPIRequest()).entityInternalEvent;
		// Only a WorkFlowInternalEvent carries the history JSON; any other internal event, or
		// none, yields null.
		if (entityInternalEvent.isPresent() && entityInternalEvent.get() instanceof WorkFlowInternalEvent) {
			WorkFlowInternalEvent workFlowInternalEvent = (WorkFlowInternalEvent) entityInternalEvent.get();
			if (workFlowInternalEvent.getAdditionalData() != null
					&& workFlowInternalEvent.getAdditionalData().has("WORKFLOW_HISTORY_JSON")) {
				JSONObject workflowHistoryJson = (JSONObject) workFlowInternalEvent
						.getInAdditionalData("WORKFLOW_HISTORY_JSON");
				return workflowHistoryJson;
			}
		}
		return null;
	}

	public void handlePostEntityPermanentDeletion(EntityEvent event) {
		// optJSONObject returns null when the deleted entity had no flow instance, and then
		// nothing is deleted.
		EntityBeanObject flowInstanceEntityBeanObj = (EntityBeanObject) event.old_ro_beanobj
				.optJSONObject("flow_instance"); // No I18N
		if (flowInstanceEntityBeanObj != null) {
			Long flowInstanceId = flowInstanceEntityBeanObj.getId();
			String entityName = event.getEntity().getName();
			Long entityId = event.old_ro_beanobj.getId();
			try {
				WF_LOGGER.log("Deleting FlowInstance entry associated with the Entity that is being permanently deleted. "
						+ "Module: " + entityName + " | Entity ID: " + entityId + " | FlowInstance ID: "
						+ flowInstanceId);
				// A failed delete is only logged, so permanent deletion of the entity itself is
				// not interrupted.
				com.calvodex.sdpod.v3api.utils.DataAccessUtil.getInstance().delete(new Criteria(
						Column.getColumn("FlowInstance", "FLOW_INSTANCE_ID"), // No I18N
						flowInstanceId, 0));
			} catch (Exception e) {
				WF_LOGGER.logSevere(
						"Exception while trying to delete FlowInstance row when the associated Entity is permanently deleted."
								+ " Module: " + entityName + " | Entity ID: " + entityId + " | FlowInstance ID: "
								+ flowInstanceId + " | Exception: ",
						e);
			}
		}
	}

	/**
	 * Counts the existing SDP actions for this operation name, portal and module, and reports
	 * whether that count has reached the global maximum.
	 */
	public static boolean checkActionCountForOperation(JSONObject operationJSON, Long applies_to_portal,
			String actionModuleName)
			throws Exception {
		SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("WFAction")); // No I18N
		Join join = new Join("WFAction", "WFSDPActionDetails", // No I18N
				new String[] { "ACTIONID" }, new String[] { "ACTIONID" }, // No I18N
				1);
		selectQuery.addJoin(join);
		Long moduleId = getModuleId(actionModuleName);
		Criteria criteria = new Criteria(
				Column.getColumn("WFSDPActionDetails", "OPERATIONNAME"), // No I18N
				operationJSON.getString("name"), 0) // No I18N
						.and(new Criteria(Column.getColumn("WFSDPActionDetails", // No I18N
								"APPLIES_TO_PORTAL"), applies_to_portal, // No I18N
								0))
						.and(new Criteria(
								Column.getColumn("WFAction", "MODULEID"), // No I18N
								moduleId, 0));
		selectQuery.setCriteria(criteria);
		selectQuery
				.addSelectColumn(Column.getColumn("WFAction", "ACTIONID").distinct() // No I18N
						.count());
		// Counting distinct ACTIONID values keeps an action that matches several detail rows from
		// being counted more than once.
		Long count = DButilities.getInstance().executeAndGetCountFromDB(selectQuery, 1);
		Long maxActionsCount = Long.valueOf(GlobalConfigUtil.getInstance()
				.getGlobalConfigValue("MAX_ACTIONS_COUNT", "SDPActions_count"));
		// The configured limit is capped at 100, so a setting of 250 becomes 100 while 40 stays
		// 40. A non-numeric or missing value makes Long.valueOf throw, and that exception reaches
		// the caller.
		maxActionsCount = maxActionsCount > 100 ? 100 : maxActionsCount;
		// True means the limit is already reached, e.g. 100 existing actions against a limit of
		// 100, so no further action should be added.
		return count >= maxActionsCount;
	}

	public static Optional<Map<String, Set>> getResolvedUserMapForAction(WorkFlowExecutionIO workFlowExecutionIO,
			ActionDetail actionDetail) {
		if (workFlowExecutionIO.resolvedUserMap.isPresent()) {
			Map<ActionDetail, Map<String, Set>> resolvedUserMap = workFlowExecutionIO.resolvedUserMap.get();
			if (resolvedUserMap.containsKey(actionDetail)) {
				// ofNullable turns a key mapped to null into an empty result, the same as a
				// missing key.
				return Optional.ofNullable(resolvedUserMap.get(actionDetail));
			}
		}
		return Optional.empty();
	}

	public static Map<String, Set> initAndGetResolvedUserMapForAction(WorkFlowExecutionIO workFlowExecutionIO,
			ActionDetail actionDetail) {
		// The map is written back into workFlowExecutionIO only when none was present. Later puts
		// then go into the map the execution object holds rather than into a discarded copy.
		Map<ActionDetail, Map<String, Set>> resolvedUserMap = workFlowExecutionIO.resolvedUserMap.orElse(new HashMap<>());
		if(!workFlowExecutionIO.resolvedUserMap.isPresent()) {
			workFlowExecutionIO.resolvedUserMap = Optional.of(resolvedUserMap);
		}
		// An entry is created once per action detail, so repeated calls return the same inner map
		// and keep what was added earlier.
		if (!resolvedUserMap.containsKey(actionDetail)) {
			resolvedUserMap.put(actionDetail, new HashMap<>());
		}
		return resolvedUserMap.get(actionDetail);
	}

	public static Optional<Map<String, Set>> getUnResolvedUserMapForAction(WorkFlowExecutionIO workFlowExecutionIO,
			ActionDetail actionDetail) {
		if (workFlowExecutionIO.unResolvedUserMap.isPresent()) {
			Map<ActionDetail, Map<String, Set>> unResolvedUserMap = workFlowExecutionIO.unResolvedUserMap.get();
			if (unResolvedUserMap.containsKey(actionDetail)) {
				return Optional.ofNullable(unResolvedUserMap.get(actionDetail));
			}
		}
		return Optional.empty();
	}

	public static Map<String, Set> initAndGetUnResolvedUserMapForAction(WorkFlowExecutionIO workFlowExecutionIO,
			ActionDetail actionDetail) {
		// Same pattern as the resolved map: the created map is stored on workFlowExecutionIO so
		// entries survive this call.
		Map<ActionDetail, Map<String, Set>> unResolvedUserMap = workFlowExecutionIO.unResolvedUserMap
				.orElse(new HashMap<>());
		if(!workFlowExecutionIO.unResolvedUserMap.isPresent()) {
			workFlowExecutionIO.unResolvedUserMap = Optional.of(unResolvedUserMap);
		}
		if (!unResolvedUserMap.containsKey(actionDetail)) {
			unResolvedUserMap.put(actionDetail, new HashMap<>());
		}
		return unResolvedUserMap.get(actionDetail);
	}

	public static void addToUserTypeListForAction(WorkFlowExecutionIO workFlowExecutionIO, ActionDetail actionDetail,
			String type, Object value, Boolean isResolved) {
		// isResolved is unboxed here, so passing null throws NullPointerException.
		Map<String, Set> userTypeMap = isResolved ? initAndGetResolvedUserMapForAction(workFlowExecutionIO, actionDetail)
				: initAndGetUnResolvedUserMapForAction(workFlowExecutionIO, actionDetail);
		if (!userTypeMap.containsKey(type)) {
			userTypeMap.put(type, new HashSet<>());
		}
		Set userListForType = userTypeMap.get(type);
		// A Collection is flattened into the set item by item. Any other value, including a Map or
		// null, is added as a single element. Duplicates collapse because the target is a HashSet.
		if (value instanceof Collection<?>) {
			Collection<?> collectionValue = (Collection<?>) value;
			for (Object item : collectionValue) {
				userListForType.add(item);
			}
		} else {
			userListForType.add(value);
		}
	}

	public static void addToUnResolvedUserList(WorkFlowExecutionIO workFlowExecutionIO, ActionDetail actionDetail,
			String type, Object value) {
		addToUserTypeListForAction(workFlowExecutionIO, actionDetail, type, value, false);
	}

	public static void addToResolvedUserList(WorkFlowExecutionIO workFlowExecutionIO, ActionDetail actionDetail,
			String type, Object value) {
		addToUserTypeListForAction(workFlowExecutionIO, actionDetail, type, value, true);
	}

	/**
	 * Any failure while checking the role is treated as not authorised.
	 */
	public boolean isAuthorizedForSDPActionOperations() {
		try {
			if (!ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin")) {// No I18N
				return false;
			}
			return true;
		} catch (Exception e) {
			WF_LOGGER.logWarning("Exception while checking user role", e);//No I18N
			return false;
		}
	}

	/**
	 * Builds the list of user sub-fields offered for a user reference field. Some entries depend
	 * on licence, enabled modules, the field name and the referenced entity.
	 */
	public static ArrayList<String> getUserSubFields(Field f) throws Exception {
		ArrayList<String> userSubFieldsList = new ArrayList<String>();
		userSubFieldsList.add("employee_id"); // No I18N
		userSubFieldsList.add("email_id"); // No I18N
		userSubFieldsList.add("secondary_emailids"); // No I18N
		userSubFieldsList.add("name"); // No I18N
		userSubFieldsList.add("jobtitle"); // No I18N
		userSubFieldsList.add("cost_per_hour"); // No I18N
		if (!ServiceDeskUtil.isSCPLicense()) {
			userSubFieldsList.add("is_vipuser"); // No I18N
		}
		if (ServiceDeskUtil.getInstance().isModuleEnabled("ServiceCatalog")) {
			userSubFieldsList.add("service_request_approver"); // No I18N
		}
		if (ServiceDeskUtil.getInstance().isModuleEnabled("Purchase")) {
			userSubFieldsList.add("purchase_approver"); // No I18N
		}
		// is_technician is left out when the field itself is the technician field.
		if (!"technician".equals(f.getName())) {
			userSubFieldsList.add("is_technician"); // No I18N
		}
		// These organisation attributes are added only when the field does not reference orguser.
		// A field without a reference entity throws NullPointerException here.
		if (!"orguser".equals(f.getRefEntity().getName())) {
			userSubFieldsList.add("reporting_to"); // No I18N
			userSubFieldsList.add("department"); // No I18N
			userSubFieldsList.add("domain"); // No I18N
			userSubFieldsList.add("associated_roles"); // No I18N
		}
		return userSubFieldsList;
	}

	/**
	 * Builds the admin system-log text for a rule. ADD and DELETE describe the rule, while UPDATE
	 * lists only the fields present in fieldDiff, plus Id and Module. resultJSON must hold a
	 * "module" object, and for ADD an "events" array, or a NullPointerException is thrown.
	 */
	public static void populateSystemLogForWFRule(EntityBeanObject resultJSON, EntityOperation operation,
			Map<String, FieldDiff> fieldDiff, String ruleType) throws Exception {
		StringBuffer resultStr = new StringBuffer();
		if (operation.equals(EntityOperation.ADD)) {
			resultStr.append("New " + ruleType + " Created "); // No I18N
			resultStr.append("Id - " + resultJSON.optString("id")); // No I18N
			resultStr.append(", Name - " + resultJSON.optString("name")); // No I18N
			resultStr.append(", Description - " + resultJSON.optString("description")); // No I18N
			resultStr.append(", Enabled - " + resultJSON.optString("is_enabled")); // No I18N
			resultStr.append(", Module - " + resultJSON.optJSONObject("module").optString("name"));// No I18N
			// optJSONObject yields null for a JSON null group, and JSONObject.NULL.equals(null) is
			// true, so a null group is skipped.
			if (resultJSON.has("group") && !JSONObject.NULL.equals(resultJSON.optJSONObject("group"))) {//No I18N
				resultStr.append(", Group  - " + resultJSON.optJSONObject("group").optString("name") + "( Id : "//No I18N
						+ resultJSON.optJSONObject("group").optString("id") + ")");//No I18N
			}
			JSONArray events = resultJSON.optJSONArray("events");
			resultStr.append(", Execute During - ");//No I18N
			for (int i = 0; i < events.length(); i++) {
				resultStr.append(events.optJSONObject(i).opt("display_name") + " ");//No I18N
			}
			resultStr.append(", Skip all rules in current group - " + resultJSON.optString("cascade_to_next_group"));//No I18N
			resultStr.append(", Execute on first match - " + resultJSON.optString("execute_on_first_match"));//No I18N
			resultStr.append(", Cascade to Next Rule - " + resultJSON.optString("is_cascade"));	//No I18N
		} else if (operation.equals(EntityOperation.DELETE)) {
			resultStr.append(ruleType + " Deleted. ");//No I18N
			resultStr.append("Id - " + resultJSON.optString("id")); // No I18N
			resultStr.append(", Name - " + resultJSON.optString("name")); // No I18N
			resultStr.append(", Module - " + resultJSON.optJSONObject("module").optString("name"));// No I18N
			if (resultJSON.has("group") && !JSONObject.NULL.equals(resultJSON.optJSONObject("group"))) {//No I18N
				resultStr.append(", Group  - " + resultJSON.optJSONObject("group").optString("name") + "( Id : "//No I18N
						+ resultJSON.optJSONObject("group").optString("id") + ")");//No I18N
			}
		} else if (operation.equals(EntityOperation.UPDATE)) {
			resultStr.append(ruleType + " Updated. ");//No I18N
			resultStr.append("Id - " + resultJSON.optString("id")); // No I18N
			// With a null fieldDiff an update logs only the rule id, without the module.
			if (fieldDiff != null) {
				if (fieldDiff.containsKey("name"))// No I18N
				{
					resultStr.append(", Name - " + resultJSON.optString("name")); // No I18N
				}
				if (fieldDiff.containsKey("description")) {
					resultStr.append(", Description - " + resultJSON.optString("description"));//No I18N
				}
				if (fieldDiff.containsKey("is_enabled")) {
					resultStr.append(", Enabled - " + resultJSON.optString("is_enabled"));//No I18N
				}
				resultStr.append(", Module - " + resultJSON.optJSONObject("module").optString("name"));// No I18N
				if (fieldDiff.containsKey("group") && resultJSON.has("group")//No I18N
						&& !JSONObject.NULL.equals(resultJSON.optJSONObject("group"))) { //No I18N
					resultStr.append(", Group  - " + resultJSON.optJSONObject("group").optString("name")//No I18N
							+ "( Id : " + resultJSON.optJSONObject("group").optString("id") + ")"); //No I18N
				}
				if (fieldDiff.containsKey("events")) {
					JSONArray events = resultJSON.optJSONArray("events");//No I18N
					resultStr.append(", Execute During - "); //No I18N
					for (int i = 0; i < events.length(); i++) {
						resultStr.append(events.optJSONObject(i).opt("display_name") + " ");//No I18N
					}
				}
				if (fieldDiff.containsKey("cascade_to_next_group")) {
					resultStr.append(", Skip all rules in current group - " + resultJSON.optString("cascade_to_next_group"));//No I18N
				}
				if (fieldDiff.containsKey("execute_on_first_match")) {
					resultStr.append(", Execute on first match - " + resultJSON.optString("execute_on_first_match"));//No I18N
				}
				if (fieldDiff.containsKey("is_cascade")) {//No I18N
					resultStr
							.append(", Cascade to Next Rule - " + resultJSON.optString("is_cascade"));	//No I18N
				}
			}
		}
		// The hook runs before logging so it can still append to resultStr.
		modifySystemLogForWFRule(resultJSON, resultStr, operation, ruleType);
		ServiceDeskUtil.getInstance().populateSystemLog("Admin", ruleType, resultStr.toString(), "", 2, //No I18N
				EntitySysLogger.OPERATION_MAP.get(operation));
	}

	/**
	 * Same as the rule variant, but for groups. Here the update entry always includes Module, even
	 * when fieldDiff is null.
	 */
	public static void populateSystemLogForWFGroup(EntityBeanObject resultJSON, EntityOperation operation,
			Map<String, FieldDiff> fieldDiff, String groupType) throws Exception {
		StringBuffer resultStr = new StringBuffer();
		if (operation.equals(EntityOperation.ADD)) {
			resultStr.append("New " + groupType + " Group Created. "); // No I18N
			resultStr.append("Id - " + resultJSON.optString("id")); // No I18N
			resultStr.append(", Name - " + resultJSON.optString("name")); // No I18N
			resultStr.append(", Description - " + resultJSON.optString("description")); // No I18N
			resultStr.append(", Module - " + resultJSON.optJSONObject("module").optString("name"));// No I18N
			// Site is logged only when it is present and not a JSON null.
			if (resultJSON.has("site") && !JSONObject.NULL.equals(resultJSON.optJSONObject("site"))) {//No I18N
				JSONObject siteJson = resultJSON.optJSONObject("site");//No I18N
				resultStr.append(", Site - " + siteJson.optString("name") + " (id - " + siteJson.optString("id") +")");//No I18N
			}
		} else if (operation.equals(EntityOperation.UPDATE)) {
			resultStr.append(groupType + " Group Updated. "); // No I18N
			resultStr.append("Id - " + resultJSON.optString("id")); // No I18N
			if (fieldDiff != null) {
				if (fieldDiff.containsKey("name")) { // No I18N
					resultStr.append(", Name - " + resultJSON.optString("name") + " "); // No I18N
				}
				if (fieldDiff.containsKey("description")) { // No I18N
					resultStr.append(", Description - " + resultJSON.optString("description")); // No I18N
				}
			}
			resultStr.append(", Module - " + resultJSON.optJSONObject("module").optString("name")); // No I18N
		} else if (operation.equals(EntityOperation.DELETE)) {
			resultStr.append(groupType + " Group Deleted. "); // No I18N
			resultStr.append("Id - " + resultJSON.optString("id")); // No I18N
			resultStr.append(", Name - " + resultJSON.optString("name")); // No I18N
			resultStr.append(", Module - " + resultJSON.optJSONObject("module").optString("name")); // No I18N
			if (resultJSON.has("site") && !JSONObject.NULL.equals(resultJSON.optJSONObject("site"))) {//No I18N
				JSONObject siteJson = resultJSON.optJSONObject("site");//No I18N
				resultStr.append("Site - " + siteJson.optString("name") + " (id - " + siteJson.optString("id") +") ");//No I18N
			}
		}
		modifySystemLogForWFGroup(resultJSON, resultStr, operation, groupType);
		ServiceDeskUtil.getInstance().populateSystemLog("Admin", groupType + " Group", resultStr.toString(), "", 2, // No I18N
				EntitySysLogger.OPERATION_MAP.get(operation));
	}

	private static void modifySystemLogForWFRule(EntityBeanObject resultJSON, StringBuffer resultStr,
			EntityOperation operation, String ruleType) {
	}

	protected static void modifySystemLogForWFGroup(EntityBeanObject resultJSON, StringBuffer resultStr,
			EntityOperation operation, String groupType) {
	}
}
