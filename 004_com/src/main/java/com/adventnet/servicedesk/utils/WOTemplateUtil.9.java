package com.adventnet.servicedesk.utils;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.servicedesk.security.XSSEncoder;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

public class WOTemplateUtil {

	private static Logger logger = Logger.getLogger(WOTemplateUtil.class.getName());

	public boolean IsRuleExistWithSameName(Long templateId, String module, String ruleName, Long eventType,
			String ruleId) {
		
		Boolean ruleExistsWithSameName = false;
		try {
			ruleName = ruleName.trim();
			// Names are trimmed and capped at 250 characters before comparing, so a 300-character
			// name matches an existing rule on its first 250 characters.
			int maxLength = ruleName.length() < 250 ? ruleName.length() : 250;
			ruleName = ruleName.substring(0, maxLength);
			// A template id of -1 checks names across the module's RuleData rows instead of one
			// template's own rules.
			if (templateId != -1) {
				JSONObject rulesObject = getRulesObject(module, templateId.toString(), "get_rules", "templateSpecific");
				Iterator eventRulesItr = rulesObject.keys();
				while (eventRulesItr.hasNext()) {
					String event = (String) eventRulesItr.next();
					// Iterate through all the rules of a given event
					JSONArray eventRulesArray = rulesObject.getJSONArray(event);
					for (int i = 0; i < eventRulesArray.length(); i++) {
						String existingName = eventRulesArray.getJSONObject(i).get("RULENAME").toString();
						String ruleid = eventRulesArray.getJSONObject(i).get("RULEID").toString();
						// A match whose RULEID equals ruleId is the rule being edited, so it is
						// not a clash. A null ruleId makes any match count.
						if ((ruleName != null) && ruleName.equals(existingName) && ((ruleId == null) || !ruleId.equals(ruleid))) {
							ruleExistsWithSameName = true;
							break;
						}
					}
					if (ruleExistsWithSameName) {
						break;
					}
				}
				
			} else {
				Criteria findRuleCrit;
				// PAGESCRIPT checks only rule type 3. Other modules also include rule type 2.
				if("PAGESCRIPT".equals(module)){
					findRuleCrit = new Criteria(Column.getColumn("RuleData", "RULETYPE"), Integer.valueOf(3), 0)
							.and(new Criteria(Column.getColumn("RuleData", "RULENAME"), ruleName, 0))
							.and(new Criteria(Column.getColumn("RuleData", "MODULE"), module, 0));
				}
				else {
					findRuleCrit = new Criteria(Column.getColumn("RuleData", "RULETYPE"),
							Integer.valueOf(2), 0)
							.or(new Criteria(Column.getColumn("RuleData", "RULETYPE"), Integer.valueOf(3), 0))
						    .and(new Criteria(Column.getColumn("RuleData", "RULENAME"), ruleName, 0))
			                .and(new Criteria(Column.getColumn("RuleData", "MODULE"), module, 0));
				}
			
				String rulename = (String) DBUtilities.getInstance().getResultObject("RuleData", findRuleCrit,
						"RULENAME");
				Long ruleid = (Long) DBUtilities.getInstance().getResultObject("RuleData", findRuleCrit, "RULEID");

				// ruleid is compared as a string because ruleId arrives as a string.
				if ((rulename != null) && ((ruleId == null) || !ruleId.equals(ruleid.toString()))) {
					ruleExistsWithSameName = true;
				}
			}
		} catch (Exception e) {
			// On any failure this logs and returns the flag as set so far, which is normally
			// false.
			logger.log(Level.SEVERE, "Exception in checking if rule with a given name already exist for given template", e);
		}
		return ruleExistsWithSameName;
	}

	/**
	 * Appends " (n)" to the original name until the name is free. If "Rule" and "Rule (1)" are
	 * taken, this returns "Rule (2)", never "Rule (1) (2)".
	 */
	public String getSuccessiveName(Long templateId, String module, String ruleName, Long eventType, String ruleId) {
		boolean isNameUnique = false;
		String newRuleName = ruleName;
		Integer appendage = 1;
		do {
			if (IsRuleExistWithSameName(templateId, module, newRuleName, eventType, ruleId)) {
				newRuleName = ruleName + " (" + Integer.toString(appendage++) + ")";
			} else {
				isNameUnique = true;
			}
		} while (!isNameUnique);

		return newRuleName;
	}

	/**
	 * Rules of RULETYPE 1 are copied into the new template. All other rules go to
	 * associateGlobalRulesToTemplate, which links only type 2. INCIDENTTOSERVICE reads INCIDENT
	 * rules and copies them as SERVICE rules.
	 */
	public JSONArray CopyAllRulesToTemplates(Long originalTemplateId, Long newTemplateId, String module) {
		JSONArray result = new JSONArray();
		try {
			JSONArray tempRulesArray = new JSONArray();
			JSONArray globalRulesArray = new JSONArray();
			JSONObject rulesObject = new JSONObject();
			if (module.equals("INCIDENTTOSERVICE")) {
				rulesObject = getRulesObject("INCIDENT", originalTemplateId.toString(), "copy_rule");
			} else {
				rulesObject = getRulesObject(module, originalTemplateId.toString(), "copy_rule", "all");
			}

			Iterator eventRulesItr = rulesObject.keys();
			while (eventRulesItr.hasNext()) {
				String event = (String) eventRulesItr.next();
				// Iterate through all the rules of a given event
				JSONArray eventRulesArray = rulesObject.getJSONArray(event);
				for (int i = 0; i < eventRulesArray.length(); i++) {
					if ("1".equals(eventRulesArray.getJSONObject(i).get("RULETYPE")
							.toString())) {
						tempRulesArray.put(eventRulesArray.get(i));
					} else {
						globalRulesArray.put(eventRulesArray.get(i));
					}
				}
			}

			if (module.equals("INCIDENTTOSERVICE")) {
				result = copySelectedRulesToTemplate(tempRulesArray, originalTemplateId, newTemplateId, "INCIDENT",
						"SERVICE");
			} else {
				result = copySelectedRulesToTemplate(tempRulesArray, originalTemplateId, newTemplateId, module, module);
			}
			
			// Linking runs only after the copy returns. An exception while copying skips it.
			associateGlobalRulesToTemplate(globalRulesArray, newTemplateId, module);
		} catch (Exception e) {
			logger.log(Level.INFO, "Error in copying all rules from template Id ::{0} to template Id ::{1} of module {2}",
					new Object[] { originalTemplateId, newTemplateId, module });
			logger.log(Level.SEVERE, e.getMessage(), e);
		}

		return result;
	}

	/**
	 * Copies only the rules of eventType whose RULEID is in ruleIds. Duplicate ids count once. The
	 * result has one entry per target template, in the order given.
	 */
	public JSONArray CopyRulesArrayToTemplates(Long originalTemplateId, String[] templateIds, String module, String eventType,
			String[] ruleIds) {
		JSONArray result = new JSONArray();
		try {
			JSONObject rulesObject = getRulesObject(module, originalTemplateId.toString(), "copy_rule");
			JSONArray rules = rulesObject.getJSONArray(eventType);

			JSONArray rulesToCopy = new JSONArray();
			// Put ruleIds into a HashSet for faster lookups
			Set<String> ruleIdsSet = new HashSet<>();
			for (int i = 0; i < ruleIds.length; i++) {
				ruleIdsSet.add(ruleIds[i]);
			}
			for (int i = 0; i < rules.length(); i++) {
				JSONObject ruleObj = rules.getJSONObject(i);
				String ruleId = ruleObj.get("RULEID").toString();
				if (ruleIdsSet.contains(ruleId)) {
					rulesToCopy.put(ruleObj);
				}
			}

			for (int i = 0; i < templateIds.length; i++) {
				// A non-numeric template id throws here and ends the loop. The result keeps the
				// templates already processed.
				JSONObject templateDetails = getSubModuleDetails(module, new Long(templateIds[i]));
				String templateName = templateDetails.get("templateName").toString();
				JSONArray message = copySelectedRulesToTemplate(rulesToCopy, originalTemplateId, new Long(templateIds[i]),
						module, module);
				JSONObject tempresult = new JSONObject();
				tempresult.put("templateName",
						module.equals("RELEASE") ? message.getJSONObject(0).getString("template") : templateName);
				tempresult.put("message", message);
				result.put(tempresult);
			}
		} catch (Exception e) {
			logger.log(Level.INFO,
					"Exception in copying selected rules Ids ::{0} from template Id ::{1} to templates Ids::{2} of module ::{3}",
					new Object[] { ruleIds.toString(), originalTemplateId, templateIds.toString(), module });
			logger.log(Level.SEVERE, e.getMessage(), e);
		}

		return result;
	}

	/**
	 * A rule can become global only if no field id in its own field, criteria or action fields
	 * contains "RES_", "templateTask" or "ServiceReq". The match is by substring. If the check
	 * fails with an exception, the rule counts as valid.
	 */
	public boolean isValidGlobalRule(DataObject tempRulesDO, String ruleId, String templateId) {
		try {
			JSONObject ruleObj = getRuleDataForRuleID(tempRulesDO, Long.parseLong(ruleId), "get_rules", templateId, null);
			String[] incompatibleFields = new String[]{"RES_", "templateTask", "ServiceReq"};

			for (String field : incompatibleFields) {
				if (ruleObj.has("FIELDID") && ruleObj.get("FIELDID").toString().contains(field)) {
					return false;
				}

				if (ruleObj.has("CRITERIAS") && ruleObj.optJSONArray("CRITERIAS").length() > 0) {
					JSONArray critArr = ruleObj.optJSONArray("CRITERIAS");
					for (int i = 0; i < critArr.length(); i++) {
						String criteriaField = critArr.optJSONObject(i).get("FIELDID").toString();
						if (criteriaField.contains(field)) {
							return false;
						}
					}
				}

				if (ruleObj.has("ACTIONS")) {
					JSONArray actionArr = ruleObj.optJSONArray("ACTIONS");
					for (int i = 0; i < actionArr.length(); i++) {
						JSONArray actionFields = actionArr.optJSONObject(i).optJSONArray("FIELDS");
						for (int j = 0; j < actionFields.length(); j++) {
							if (actionFields.optJSONObject(j).optString("FIELDID").contains(field)) {
								return false;
							}
						}

					}
				}
			}

		} catch (Exception e) {
			logger.log(Level.INFO, "Exception in checking if rule is a valid global rule for ruleId ::{0} in template ::{1}",
					new Object[] { ruleId, templateId });
			logger.log(Level.SEVERE, e.getMessage(), e);
			return true;
		}

		return true;
	}

	/**
	 * Acts only when the new rule type is not 1. For type 1 the result is an empty object. Rules
	 * that fail isValidGlobalRule are skipped and left out of the message.
	 */
	public JSONObject changeRuleType(String[] templateIds, String module, String[] ruleIds, String ruleTypeStr, String templateId) {
		JSONObject result = new JSONObject();

		try {
			Integer ruleType = Integer.parseInt(ruleTypeStr);
			if (ruleType.intValue() != 1) {

				ArrayList dependentTables = new ArrayList();
				dependentTables.add("RuleData");
				dependentTables.add("RuleActionsMap");
				dependentTables.add("RuleActionFieldsMap");
				dependentTables.add("RuleCriteriaMap");
				dependentTables.add("RuleCriteriaFieldValues");
				dependentTables.add("RuleTemplatesMap");

				Criteria findTemplateEventRulesCrit = new Criteria(Column.getColumn("RuleTemplatesMap", "TEMPLATEID"), new Long(templateId), 0)
				        .and(new Criteria(Column.getColumn("RuleData", "RULETYPE"), Integer.valueOf(1), 0))
                        .and(new Criteria(Column.getColumn("RuleData", "MODULE"), module, 0));
				
				// Holds the template-specific rules of templateId, which isValidGlobalRule
				// searches for each rule id.
				DataObject ffDO = getRulesDO(findTemplateEventRulesCrit);

				List<String> convertedRuleNameList = new ArrayList<>();
				for (int i = 0; i < ruleIds.length; i++) {

					if (isValidGlobalRule(ffDO, ruleIds[i], templateId)) {
						DataObject dobj = ResourcesUtil.getInstance().constructDataObject();
						Criteria ruleCriteria = new Criteria(Column.getColumn("RuleData", "RULEID"), new Long(ruleIds[i]), 0);
						dobj = DataAccessUtil.getInstance().get("RuleData", ruleCriteria);

						Row ruleDataRow = dobj.getRow("RuleData");
						String ruleName = (String) ruleDataRow.get("RULENAME");

						ruleDataRow.set("RULETYPE", ruleType);

						// The rule is renamed only if another global rule in the module has the
						// same name. Its own id is excluded from the check.
						if (IsRuleExistWithSameName(-1L, module, ruleName, null, ruleIds[i])) {
							String newRuleName = getSuccessiveName(-1L, module, ruleName, null, ruleIds[i]);
							ruleDataRow.set("RULENAME", newRuleName);
						}

						dobj.updateRow(ruleDataRow);
						if (ruleType.intValue() == 2) {
							for (int j = 0; j < templateIds.length; j++) {
								if (!isRequestTemplateIdExists(Long.parseLong(templateIds[j]))) {
									// An unknown template id aborts the whole call only when it is
									// the only target. With several targets it is skipped.
									if (templateIds.length == 1) {
										throw new Exception("Invalid template ID or Name - " + templateIds[j]);
									}
								} else {
									Row ruleTemplatesMapRow = new Row("RuleTemplatesMap");
									ruleTemplatesMapRow.set("RULEID", ruleDataRow.get("RULEID"));
									ruleTemplatesMapRow.set("TEMPLATEID", templateIds[j]);
									dobj.addRow(ruleTemplatesMapRow);
								}
							}
						}
						
						try {
							Criteria ruleTemplatesCriteria = new Criteria(Column.getColumn("RuleTemplatesMap", "RULEID"), new Long(ruleIds[i]), 0);
							ResourcesUtil.getInstance().getUserTransaction().begin();
							// Existing template mappings are deleted before the update adds the
							// new ones. Without this, the rule would keep its link to the source
							// template. Both steps share one transaction.
							ResourcesUtil.getInstance().delete(ruleTemplatesCriteria);
							ResourcesUtil.getInstance().update(dobj);
							ResourcesUtil.getInstance().getUserTransaction().commit();
						} catch (Exception e) {
							ResourcesUtil.getInstance().getUserTransaction().rollback();
						}
						
						populateHistory(new JSONObject().put("module", module).put("templateId", 0).put("action", "2")
								.put("ruleObject", new JSONObject().put("RULEID", ruleIds[i])).put("ruleName", ruleName));
						logger.log(Level.INFO, "The rule {0} has been converted to a global rule.", new Object[] { ruleName });
						// Names are HTML-encoded because the message is HTML. For names A and B it
						// reads "title<br> - A<br> - B".
						convertedRuleNameList.add(XSSEncoder.getInstance().encodeHTML(ruleName));
					}
				}

				Long userId = ServiceDeskUtil.getInstance().getUserId();
				SDResourceBundle bnd = new SDResourceBundle(userId);
				String messageTitle = bnd.getString("sdp.requests.fieldFormRules.convertedToGlobalRule");
				String convertedRules = String.join("<br> - ", convertedRuleNameList);
				String resultMessage = messageTitle + "<br> - " + convertedRules;

				result.put("message", resultMessage);
				result.put("ruleIds", ruleIds);
				result.put("ruleType", ruleType);
				result.put("templateIds", templateIds);

			}
		} catch (Exception e) {
			logger.log(Level.INFO, "Exception in changing rule type of ruleIds ::{0} to ruleType ::{1} in module ::{2}",
					new Object[] { ruleIds.toString(), ruleTypeStr, module });
			logger.log(Level.SEVERE, e.getMessage(), e);
		}

		return result;
	}

	/**
	 * Maps each resource key to "CATEGORY>>TITLE" and each ResourceID to its category. For key q1,
	 * category Hardware, title Laptop and ResourceID 5, this gives
	 * {"q1":"Hardware>>Laptop","5":"Hardware"}. IMAGE_TOKEN is skipped.
	 */
	public JSONObject getOldResourceFields(Long templateId) throws Exception {

		JSONObject fields = new JSONObject();
		JSONObject resourceObject = getTemplateResourcesJSON(templateId);
		Iterator resourceItr = resourceObject.keys();
		while (resourceItr.hasNext()) {
			String key = (String) resourceItr.next();
			if (!"IMAGE_TOKEN".equals(key)) {
				String title = resourceObject.getJSONObject(key).get("CATEGORY").toString() + ">>"
						+ resourceObject.getJSONObject(key).get("TITLE").toString();
				String ResourceID = resourceObject.getJSONObject(key).get("ResourceID").toString();
                  
				fields.put(key, title);
				fields.put(ResourceID, resourceObject.getJSONObject(key).get("CATEGORY").toString());
			}
		}

		return fields;
	}

	/**
	 * Inverse of getOldResourceFields. The same example gives
	 * {"Hardware":"5","Hardware>>Laptop":"q1"}. When two resources share a category, the later one
	 * overwrites the earlier.
	 */
	public JSONObject getNewResourceFields(Long templateId) throws Exception {

		JSONObject fields = new JSONObject();
		JSONObject resourceObject = getTemplateResourcesJSON(templateId);
		Iterator resourceItr = resourceObject.keys();
		while (resourceItr.hasNext()) {
			String key = (String) resourceItr.next();
			if (!"IMAGE_TOKEN".equals(key)) {
				String title = resourceObject.getJSONObject(key).get("CATEGORY").toString() + ">>"
						+ resourceObject.getJSONObject(key).get("TITLE").toString();
				String ResourceID = resourceObject.getJSONObject(key).get("ResourceID").toString();
				
				fields.put(resourceObject.getJSONObject(key).get("CATEGORY").toString(), ResourceID);
				fields.put(title, key);
			}
		}
		
		return fields;
	}

	/**
	 * Looks for the form field in fieldFormDO, then dobj, then newRulesDO. A new RuleFormField row
	 * is created only if none of them has it, so each field name gets one row.
	 */
	public void copyTaskResource(String actionfieldName, DataObject fieldFormDO, DataObject dobj, DataObject newRulesDO,
			String listener, JSONObject fieldDetails, Row newRuleActionMapRow) {
		try {
			Criteria fieldTypeCriteria = new Criteria(Column.getColumn("RuleFormField", "FIELDNAME"), actionfieldName, 0);
			Row fieldFormRow = fieldFormDO.getRow("RuleFormField", fieldTypeCriteria);
			if (fieldFormRow == null) {
				fieldFormRow = dobj.getRow("RuleFormField", fieldTypeCriteria);
				if (fieldFormRow == null) {
					fieldFormRow = newRulesDO.getRow("RuleFormField", fieldTypeCriteria);
					if (fieldFormRow == null) {
						fieldFormRow = new Row("RuleFormField");
						fieldFormRow.set("FIELDNAME", actionfieldName);
						fieldFormRow.set("LISTENER", listener);
						dobj.addRow(fieldFormRow);
					}
				}
			}
			Row newRuleActionFieldsRow = new Row("RuleActionFieldsMap");
			newRuleActionFieldsRow.set("RULEACTIONID", newRuleActionMapRow.get("RULEACTIONID"));
			newRuleActionFieldsRow.set("FIELDID", fieldFormRow.get("FIELDID"));
			// VALUES is optional. Without it the action field is stored with no value.
			if (fieldDetails.has("VALUES")) {
				newRuleActionFieldsRow.set("FIELDVALUE", fieldDetails.get("VALUES").toString());
			}
			dobj.addRow(newRuleActionFieldsRow);
		} catch (Exception e) {
			logger.log(Level.SEVERE, e.getMessage(), e);
		}
	}

	/**
	 * Only rules of type "2" get a template mapping. Others are ignored. The success message is
	 * returned even when nothing was mapped, and an empty string is returned on failure.
	 */
	public String associateGlobalRulesToTemplate(JSONArray rulesToAssociate, Long templateId, String module) {
		String message = "";
		try {
			DataObject dobj = ResourcesUtil.getInstance().constructDataObject();
			Long userId = ServiceDeskUtil.getInstance().getUserId();
			SDResourceBundle bnd = new SDResourceBundle(userId);
			for (int i = 0; i < rulesToAssociate.length(); i++) {
				JSONObject ruleData = rulesToAssociate.getJSONObject(i);
				Long ruleId = ruleData.getLong("RULEID");
				String ruleType = ruleData.get("RULETYPE").toString();
				if ("2".equals(ruleType)) {
					Row newRuleTemplatesMapRow = new Row("RuleTemplatesMap");
					newRuleTemplatesMapRow.set("RULEID", ruleId);
					newRuleTemplatesMapRow.set("TEMPLATEID", templateId);
					dobj.addRow(newRuleTemplatesMapRow);
				}
			}
			ResourcesUtil.getInstance().add(dobj);
			message = bnd.getString("sdp.requests.globalfafr.ruleassociation.success");
		} catch (Exception e) {
			logger.log(Level.INFO, "Exception in associating global rules to the template ID ::{0} of module ::{1}",
					new Object[] { templateId, module });
			logger.log(Level.SEVERE, e.getMessage(), e);
		}

		return message;
	}

}
