package com.adventnet.servicedesk.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.servicedesk.utils.SDPThreadLocal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Builds and updates field and form rules for templates. Lookup failures are logged and turned
 * into empty or partial results rather than thrown.
 */
public class WOTemplateUtil {
	private static Logger logger = Logger.getLogger(WOTemplateUtil.class.getName());

	public JSONObject getTemplateRules(Long templateId, String module, String userType, String operationType, String rulesRequired) {
		JSONObject templateRules = new JSONObject();
		logger.log(Level.INFO, "Inside Field Form Rules Action -->> Get Template Allowed Rules For Execution for template Id:: {0},module::  {1} , user:: {2} and operation :: {3}", new Object[]{templateId, module, userType, operationType});
		try {
			// Under the SCP license, INCIDENT and SERVICE rules need the AutomationBundle module,
			// and PAGESCRIPT rules need page script to be enabled; otherwise an empty object is
			// returned.
			if (ServiceDeskUtil.isSCPLicense() && ((!ServiceDeskUtil.getInstance().isModuleEnabled("AutomationBundle") && ("INCIDENT".equals(module) || "SERVICE".equals(module))) || ("PAGESCRIPT".equals(module) && !ServiceDeskUtil.getInstance().isPageScriptEnabled()))){
				return templateRules;
			}
			JSONObject rulesObject = this.getRulesObject(module, templateId.toString(), "get_rules", rulesRequired);
			Iterator<String> eventTypeItr = rulesObject.keys();
			while (eventTypeItr.hasNext()) {
				String event = (String)eventTypeItr.next();
				JSONArray rulesArray = rulesObject.getJSONArray(event);
				JSONArray eventRulesArray = new JSONArray();

				for (int i = 0; i < rulesArray.length(); ++i) {
					JSONObject ruleJson = rulesArray.getJSONObject(i);
					Boolean isEnabled = ruleJson.getBoolean("ISENABLED");
					String user = ruleJson.get("USERTYPE").toString();
					String operation = ruleJson.get("OPERATIONTYPE").toString();
					// A rule is kept only if it is enabled, its USERTYPE is the caller's or
					// "all_users", and its OPERATIONTYPE is the caller's or "all".
					if (isEnabled && (user.equals(userType) || user.equals("all_users")) && (operation.equals(operationType) || (operation.equals("all")))) {
						eventRulesArray.put(ruleJson);
					}
				}

				// Event types with no matching rules are left out of the result rather than mapped
				// to an empty array.
				if (eventRulesArray.length() != 0) {
					templateRules.put(event, eventRulesArray);
				}
			}
		} catch (Exception e) {
			logger.log(Level.INFO, "Exception in getting rules for excution  for template Id ::{0} of module :: {1} for user :: {2} and form :: {3}", new Object[]{templateId, module, userType, operationType});
			logger.log(Level.SEVERE, e.getMessage(), e);
		}

		return templateRules;
	}

	public JSONObject getNoOfTemplateRules(Long templateId, String module) {
		JSONObject tempRules = new JSONObject();
		try {
			JSONObject rulesObject = this.getRulesObject(module, templateId.toString(), "get_rules", "all");
			
			int totalRulesCount = 0;
			// getJSONArray throws if any of the three event keys is missing; the counts are only
			// put afterwards, so the result is then an empty object.
			JSONArray onform_load_rules = rulesObject.getJSONArray("onform_load");
			JSONArray onfield_changes_rules = rulesObject.getJSONArray("onfield_change");
			JSONArray onform_submit_rules = rulesObject.getJSONArray("onform_submit");
			int onform_load_rules_count = getEnabledRulesCount(onform_load_rules);
			int onfield_change_rules_count = getEnabledRulesCount(onfield_changes_rules);
			int onform_submit_count = getEnabledRulesCount(onform_submit_rules);

			totalRulesCount = onform_load_rules_count + onfield_change_rules_count + onform_submit_count;
			tempRules.put("total_count", totalRulesCount);
			tempRules.put("on_form_load", onform_load_rules_count);
			// This key holds the onfield_change count even though its name says form change.
			tempRules.put("on_form_change", onfield_change_rules_count);
			tempRules.put("on_form_submit", onform_submit_count);
			
		} catch (Exception e) {
			logger.log(Level.SEVERE, e.getMessage(),e);
		}
		return tempRules;
	}

	public int getEnabledRulesCount(JSONArray setOfRules) throws Exception {
		int count = 0;
		for(int k = 0; k < setOfRules.length(); k++){
			JSONObject ruleObj = setOfRules.getJSONObject(k);
			// getBoolean throws when ISENABLED is missing or not boolean, and the caller sees that
			// exception.
			Boolean is_enabled = ruleObj.getBoolean("ISENABLED");
			if(is_enabled){
				count = count + 1;
			} 
		}
		return count;
	}

	/**
	 * Returns null when the rules object has no event types, and the first event type seen when
	 * none of them has rules.
	 */
	public String getValidEventType(Long templateId, String module) {
		String event = null;

		try {
			JSONObject rulesObject = this.getRulesObject(module, templateId.toString(), "get_rules");
			Iterator<String> eventTypeItr = rulesObject.keys();

			// first event type that has rules; falls back to the first event type seen
			String eventType;
			JSONArray rulesArray;
			do {
				if (!eventTypeItr.hasNext()) {
					return event;
				}

				eventType = (String)eventTypeItr.next();
				rulesArray = rulesObject.getJSONArray(eventType);
				if (event == null) {
					event = eventType;
				}
			} while(rulesArray.length() == 0);

			event = eventType;
		} catch (Exception e) {
			logger.log(Level.INFO, "Exception in getting valid event type  for template Id ::{0} of module :: {1}", new Object[]{templateId, module});
			logger.log(Level.SEVERE, e.getMessage(), e);
		}
		return event;
	}

	/**
	 * Sets ISENABLED on every RuleData row in the object and returns the rule names as a list
	 * string, e.g. "[R1, R2]". The names are returned even when the save fails and is rolled back.
	 */
	public String updateRuleStatus(DataObject rulesDO, boolean status) {
		ArrayList rules = new ArrayList();
		try {
			Iterator templatesRules = rulesDO.getRows("RuleData");

			while (templatesRules.hasNext()) {
				Row templateRuleRow = (Row) templatesRules.next();
				rules.add((String) templateRuleRow.get("RULENAME"));
				templateRuleRow.set("ISENABLED", Boolean.valueOf(status));
				rulesDO.updateRow(templateRuleRow);
			}

			try {
				ResourcesUtil.getInstance().getUserTransaction().begin();
				ResourcesUtil.getInstance().update(rulesDO);
				ResourcesUtil.getInstance().getUserTransaction().commit();
			} catch (Exception e) {
				ResourcesUtil.getInstance().getUserTransaction().rollback();
			}
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Exception in updating rules status enable/disable", e);
		}

		return rules.toString();
	}

	/**
	 * Does nothing for an empty array. The module, the rule type and the template are read from
	 * the first id only, and the same values are used for the log entry of all ids.
	 */
	public void changeStatusRulesArray(String[] ruleIds, boolean status) {
		try {
			if (ruleIds.length > 0) {
				Criteria ruleCrit = new Criteria(Column.getColumn("RuleData", "RULEID"), ruleIds[0], 0);
				String module = (String)DBUtilities.getInstance().getResultObject("RuleData", ruleCrit, "MODULE");
				Criteria ruleDataCrit = new Criteria(Column.getColumn("RuleData", "RULEID"), ruleIds, 8);
				DataObject rulesDO = DBUtilities.getInstance().getRows("RuleData", ruleDataCrit);
				String rules = this.updateRuleStatus(rulesDO, status);
				String msg = "";
				Integer ruleType = (Integer)DBUtilities.getInstance().getResultObject("RuleData", ruleCrit, "RULETYPE");
				// -1 marks a rule without a template; only rule type 1 is looked up in
				// RuleTemplatesMap.
				Long templateId = -1L;

				// ruleType is unboxed, so a missing RULETYPE throws and the log entry is not
				// written, although the status update has already been saved.
				if (ruleType == 1) {
					Criteria ruleTemplateCrit = new Criteria(Column.getColumn("RuleTemplatesMap", "RULEID"), ruleIds[0], 0);
					templateId = (Long)DBUtilities.getInstance().getResultObject("RuleTemplatesMap", ruleTemplateCrit, "TEMPLATEID");
				}

				if (!status) {
					msg = "Following rule(s) successfully disabled \n";
				} else {
					msg = "Following rule(s) successfully enabled \n";
				}

				msg = msg + "Rules : " + rules;


				// Page script rules are served from a generated JS file, so it is rebuilt after
				// any status change.
				if (module.equals("PAGESCRIPT")) {
					this.constructPSJSfile();
				}

				ServiceDeskUtil.getInstance();
				ServiceDeskUtil.getInstance();
				this.populateFieldFormRuleSystemLog(module, templateId, msg, 2, 2, (String)null, (String)null, new JSONObject().put("ruleIds", ruleIds).put("operation", "update").put("enable", status));
			}
		} catch (Exception e) {
			logger.log(Level.INFO, "Exception in updating rules status enable/disable  for rule Ids  ::{0} and status :: {1}", new Object[]{ruleIds.toString(), status});
			logger.log(Level.SEVERE, e.getMessage(), e);
		}

	}


	/**
	 * Returns false only when reading the rule or logging fails; a failed save is rolled back and
	 * still returns true.
	 */
	public boolean updateRuleScript(Long ruleId, String jsCode) {
		Boolean result = true;
		try {
			Criteria findRuleCrit = new Criteria(Column.getColumn("RuleData", "RULEID"), new Long(ruleId), 0);
			DataObject ruleDataDO = DBUtilities.getInstance().getRows("RuleData", findRuleCrit);
			Row ruleRow = ruleDataDO.getRow("RuleData");
			String ruleName = (String)ruleRow.get("RULENAME");
			String module = (String)ruleRow.get("MODULE");
			Integer ruleType = (Integer)ruleRow.get("RULETYPE");
			ruleRow.set("JSCODE", jsCode);
			ruleDataDO.updateRow(ruleRow);
			Long templateId = -1L;
			if (ruleType.equals(1)) {
				Criteria ruleTemplateCrit = new Criteria(Column.getColumn("RuleTemplatesMap", "RULEID"), ruleId, 0);
				templateId = (Long)DBUtilities.getInstance().getResultObject("RuleTemplatesMap", ruleTemplateCrit, "TEMPLATEID");
			}

			try {
				ResourcesUtil.getInstance().getUserTransaction().begin();
				ResourcesUtil.getInstance().update(ruleDataDO);
				ResourcesUtil.getInstance().getUserTransaction().commit();
			} catch (Exception e) {
				ResourcesUtil.getInstance().getUserTransaction().rollback();
			}

			JSONObject ruleObject = new JSONObject();
			ruleObject.put("RULEID", ruleId);
			ruleObject.put("jsCode", jsCode);
			ruleObject.put("type", "SCRIPT_UPDATE");
			if (module.equals("PAGESCRIPT")) {
				this.constructPSJSfile();
			}

			ServiceDeskUtil.getInstance();
			ServiceDeskUtil.getInstance();
			this.populateFieldFormRuleSystemLog(module, templateId, "Rule script is updated", 2, 2, (String)null, ruleName, ruleObject);
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Exception in updating script of rule Id ::", ruleId);
			result = false;
		}

		return result;
	}

	public JSONObject getRuleDetailsJSON(String module, Long templateId) {
		JSONObject ruleDetailsJSON = new JSONObject();

		try {
			Long userId = ServiceDeskUtil.getInstance().getUserId();
			SDResourceBundle bnd = new SDResourceBundle(userId);
			// A locale request stored in the thread-local replaces the user's bundle for action
			// titles.
			if(SDPThreadLocal.get() != null && SDPThreadLocal.get().containsKey("locale")) {
				bnd = new SDResourceBundle((HttpServletRequest)SDPThreadLocal.get().get("locale"));
			}

			JSONObject conditionOperatorObj = new JSONObject();
			conditionOperatorObj.put("isSelectable", true);
			JSONObject conditionCriteriaObj = new JSONObject();
			conditionCriteriaObj.put("isSelectable", true);
			JSONObject conditionData = new JSONObject();
			conditionData.put("operator", conditionOperatorObj);
			conditionData.put("criteria", conditionCriteriaObj);
			ruleDetailsJSON.put("conditionData", conditionData);
			JSONArray actionColumnData = new JSONArray();
			DataObject actionRowDO = DBUtilities.getInstance().getRows("RuleActionTypes", (Criteria)null, "RULEACTIONTYPEID", true, -1);
			Iterator actionTypesRow = actionRowDO.getRows("RuleActionTypes");
			Map<String,String> actionTypeMap = new HashMap<>();
			actionTypeMap.put("enable_action", bnd.getString("sdp.requests.fieldFormRules.actions.enable_action"));
			actionTypeMap.put("disable_action", bnd.getString("sdp.requests.fieldFormRules.actions.disable_action"));
			actionTypeMap.put("show_action", bnd.getString("sdp.requests.fieldFormRules.actions.show_action"));
			actionTypeMap.put("hide_action", bnd.getString("sdp.requests.fieldFormRules.actions.hide_action"));
			actionTypeMap.put("mandate_action", bnd.getString("sdp.requests.fieldFormRules.actions.mandate_action"));
			actionTypeMap.put("non_mandate_action", bnd.getString("sdp.requests.fieldFormRules.actions.non_mandate_action"));
			actionTypeMap.put("execute_script_action", bnd.getString("sdp.requests.fieldFormRules.actions.execute_script_action"));
			actionTypeMap.put("add_options_action", bnd.getString("sdp.requests.fieldFormRules.actions.add_options"));
			actionTypeMap.put("remove_options_action", bnd.getString("sdp.requests.fieldFormRules.actions.remove_options"));
			actionTypeMap.put("set_field_action", bnd.getString("sdp.requests.fieldFormRules.actions.set_field"));
			actionTypeMap.put("clear_field_action", bnd.getString("sdp.requests.fieldFormRules.actions.clear_fields"));
			actionTypeMap.put("set_task_action", bnd.getString("sdp.requests.fieldFormRules.actions.set_task"));
			actionTypeMap.put("unset_task_action", bnd.getString("sdp.requests.fieldFormRules.actions.unset_task"));
			actionTypeMap.put("show_resource_action", bnd.getString("sdp.requests.fieldFormRules.actions.show_resource"));
			actionTypeMap.put("hide_resource_action", bnd.getString("sdp.requests.fieldFormRules.actions.hide_resource"));
			actionTypeMap.put("show_task_action",bnd.getString("sdp.requests.fieldFormRules.actions.show_task"));
			actionTypeMap.put("hide_task_action",bnd.getString("sdp.requests.fieldFormRules.actions.hide_task"));
			actionTypeMap.put("set_checklist_action", bnd.getString("set.checklist"));
            actionTypeMap.put("unset_checklist_action", bnd.getString("unset.checklist"));
            actionTypeMap.put("show_checklist_action", bnd.getString("show.checklist"));
            actionTypeMap.put("hide_checklist_action", bnd.getString("hide.checklist"));
			Boolean addScriptAction = false;
			JSONObject ob = new JSONObject();
			ArrayList changeModuleActions = new ArrayList();
			changeModuleActions.add("enable_action");
			changeModuleActions.add("disable_action");
			changeModuleActions.add("show_action");
			changeModuleActions.add("hide_action");
			changeModuleActions.add("mandate_action");
			changeModuleActions.add("non_mandate_action");
			ArrayList cm_actions = new ArrayList(changeModuleActions);
			cm_actions.add("add_options_action");
			cm_actions.add("remove_options_action");
			cm_actions.add("set_field_action");
			cm_actions.add("clear_field_action");

			// Example: with a template, INCIDENT allows 6 + 4 + 8 = 18 actions and SERVICE 20;
			// without one (templateId -1) both allow 10, CHANGE allows 6, CM and RELEASE 10. An
			// action appears only if its row exists in RuleActionTypes, and the script action is
			// added on top.
			ArrayList incidentModuleActions = new ArrayList(changeModuleActions);
			incidentModuleActions.add("add_options_action");
			incidentModuleActions.add("remove_options_action");
			incidentModuleActions.add("set_field_action");
			incidentModuleActions.add("clear_field_action");

			// templateId is unboxed here, so a null templateId throws and the catch returns
			// whatever has been built so far.
			if (templateId != -1L) {
				incidentModuleActions.add("set_task_action");
				incidentModuleActions.add("unset_task_action");
				incidentModuleActions.add("show_task_action");
				incidentModuleActions.add("hide_task_action");
				incidentModuleActions.add("set_checklist_action");
				incidentModuleActions.add("unset_checklist_action");
                incidentModuleActions.add("show_checklist_action");
                incidentModuleActions.add("hide_checklist_action");
			}

			ArrayList serviceModuleActions = new ArrayList(incidentModuleActions);
			if (templateId != -1L) {
				serviceModuleActions.add("show_resource_action");
				serviceModuleActions.add("hide_resource_action");
			}

			// The execute_script_action row breaks out of the inner loop without any module check,
			// so the script action is offered for every module, including ones that match none of
			// the lists above, and it is added once after all other rows.
			actionLoop:
			while(true) {
				Row actionTypeRow;
				Long actionId;
				String actionType;
				JSONObject actionObj;
				while(true) {
					if (!actionTypesRow.hasNext()) {
						break actionLoop;
					}

					actionTypeRow = (Row)actionTypesRow.next();
					actionId = (Long)actionTypeRow.get("RULEACTIONTYPEID");
					actionType = (String)actionTypeRow.get("ACTIONNAME");
					actionObj = new JSONObject();
					actionObj.put("VALUE", actionType);
					actionObj.put("TITLE", actionTypeMap.get(actionType));
					if (actionType.equals("execute_script_action")) {
						break;
					}

					// Add options, remove options and set field take a two-column value editor;
					// every other action, clear field included, is a multiselect.
					if (!actionType.equals("add_options_action") && !actionType.equals("remove_options_action") && !actionType.equals("set_field_action")) {
						actionObj.put("TYPE", "multiselect");
					} else {
						actionObj.put("TYPE", "custom_fafr_two_column");
					}

					if (changeModuleActions.contains(actionType) && module.equals("CHANGE")) {
						actionColumnData.put(actionObj);
					} else if (incidentModuleActions.contains(actionType) && module.equals("INCIDENT")) {
						actionColumnData.put(actionObj);
					} else if (serviceModuleActions.contains(actionType) && module.equals("SERVICE")) {
						actionColumnData.put(actionObj);
					} else if (cm_actions.contains(actionType) && module.equals("CM")) {
						actionColumnData.put(actionObj);
					} else if (cm_actions.contains(actionType) && module.equals("RELEASE")) {
						actionColumnData.put(actionObj);
					}
				}

				// the script action is appended after all other actions
				ob.put("TYPE", "script");
				ob.put("VALUE", actionType);
				ob.put("TITLE", actionTypeMap.get(actionType));
				addScriptAction = true;
			}

			if (addScriptAction) {
				actionColumnData.put(ob);
			}

			JSONObject actionOperatorObj = new JSONObject();
			actionOperatorObj.put("isSelectable", false);
			JSONObject actionDataList = new JSONObject().put("dataList", actionColumnData);
			JSONObject actionCriteriaObj = new JSONObject();
			actionCriteriaObj.put("isSelectable", false);
			JSONObject actionData = new JSONObject();
			actionData.put("operator", actionOperatorObj);
			actionData.put("columnData", actionDataList);
			actionData.put("criteria", actionCriteriaObj);
			ruleDetailsJSON.put("actionData", actionData);
			Criteria templateCrit = new Criteria(Column.getColumn("RequestTemplate_List", "TEMPLATEID"), templateId, 0);
			// showToRequester is looked up only for request modules; other modules return without
			// that key.
			if (module.equals("INCIDENT") || module.equals("SERVICE")) {
				Boolean showToRequester = (Boolean)DBUtilities.getInstance().getResultObject("RequestTemplate_List", templateCrit, "SHOWTOREQUESTER");
				ruleDetailsJSON.put("showToRequester", showToRequester);
			}
		} catch (Exception e) {
			logger.log(Level.INFO, "Exception in getting rules creation details  for template Id ::{0} of module :: {1}", new Object[]{templateId, module});
			logger.log(Level.SEVERE, e.getMessage(), e);
		}

		return ruleDetailsJSON;
	}

	/**
	 * INCIDENT, SERVICE and PAGESCRIPT share one field map, CHANGE has its own, and any other
	 * module gets an empty map. A null module throws.
	 */
	public Map<String, String> getFieldMapForModule(String module){
		Map<String, String> fieldMap = new HashMap();
		if (!module.equals("INCIDENT") && !module.equals("SERVICE") && !module.equals("PAGESCRIPT")) {
			if (module.equals("CHANGE")) {
					fieldMap.put("INITIATORID", "INITIATOR");
					fieldMap.put("TECHNICIANID", "TECHNICIAN");
                    fieldMap.put("CHANGEMANAGERID", "CHANGEMANAGER");
					fieldMap.put("SITEID", "SITE");
					fieldMap.put("GROUPID", "GROUP");
					fieldMap.put("CHANGETYPEID", "CHANGETYPE");
					fieldMap.put("CATEGORYID", "CATEGORY");
					fieldMap.put("SUBCATEGORYID", "SUBCATEGORY");
					fieldMap.put("ITEMID", "ITEM");
                    fieldMap.put("IMPACTID", "IMPACT");
                    fieldMap.put("URGENCYID", "URGENCY");
                    fieldMap.put("PRIORITYID", "PRIORITY");
					fieldMap.put("RISKID", "RISK");
					fieldMap.put("WFSTAGEID", "STAGE");
					fieldMap.put("WFSTATUSID", "STATUS");
                    fieldMap.put("SERVICEID", "SERVICE");
					fieldMap.put("ASSETID", "ASSET");
					fieldMap.put("CIID", "CI");
					fieldMap.put("TITLE", "TITLE");
					fieldMap.put("REASONFORCHANGEID","REASONFORCHANGE");
                    fieldMap.put("SCHEDULEDSTARTTIME","SCHEDULEDSTARTTIME");
                    fieldMap.put("SCHEDULEDENDTIME","SCHEDULEDENDTIME");
					fieldMap.put("CREATEDTIME","CREATEDTIME");
					fieldMap.put("COMPLETEDTIME","COMPLETEDTIME");
					fieldMap.put("WORKFLOW","WORKFLOW");
					fieldMap.put("TEMPLATE","TEMPLATE");
					fieldMap.put("ISRETROSPECTIVE","ISRETROSPECTIVE");
			}
		}else {
            fieldMap.put("impactDetails", "IMPACTDETAILS");
			fieldMap.put("SUBCATEGORYID", "SUBCATEGORY");
            fieldMap.put("REQUESTTYPEID", "REQUESTTYPE");
            fieldMap.put("SERVICE", "SERVICECATEGORY");
            fieldMap.put("TECHNICIANID", "TECHNICIAN");
			fieldMap.put("PRIORITYID", "PRIORITY");
			fieldMap.put("CATEGORYID", "CATEGORY");
			fieldMap.put("URGENCYID", "URGENCY");
			fieldMap.put("IMPACTID", "IMPACT");
			fieldMap.put("STATUSID", "STATUS");
			fieldMap.put("EMAILCC", "EMAILCC");
			// For request modules TITLE maps to SUBJECT, not TITLE.
			fieldMap.put("TITLE", "SUBJECT");
			fieldMap.put("LEVELID", "LEVEL");
			fieldMap.put("GROUPID", "GROUP");
			fieldMap.put("MODEID", "MODE");
			fieldMap.put("SITEID", "SITE");
			fieldMap.put("ITEMID", "ITEM");
			fieldMap.put("SPACEID", "SPACE");
		}
		return fieldMap;
	}
}
