package com.adventnet.servicedesk.utils;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.util.CacheUtil;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.utils.ChecklistUtil;
import com.calvodex.servicedesk.security.XSSEncoder;
import com.calvodex.servicedesk.utils.SDPThreadLocal;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Utility for copying field and form rules between work order templates. Each rule is rebuilt
 * against the target template's own field, resource, task and checklist keys.
 */
public  class WOTemplateUtil {

	
	private static Logger logger = Logger.getLogger(WOTemplateUtil.class.getName());

	/**
	 * Copies the given field and form rules from one template to another and
	 * returns the success and failure messages for each rule.
	 */
	public JSONArray copySelectedRulesToTemplate(JSONArray rulesToCopy, Long oldTemplateId, Long newTemplateId, String module,String toModule) {
		// Rule names that were copied. Entries may still have missing fields, which are reported
		// in ruleMissingFields.
		ArrayList successfull = new ArrayList();
		ArrayList failed1 = new ArrayList();
		// Rules whose on-field-change trigger field could not be matched in the target template.
		ArrayList failed2 = new ArrayList();
		// Rules that passed the trigger check but ended up with no actions and no criteria, so
		// nothing was saved for them.
		ArrayList failed3 = new ArrayList();
		JSONArray result = new JSONArray();
                String logMessage="";
		try {
			String templateName = "";
                        Long userId = ServiceDeskUtil.getInstance().getUserId();
                        SDResourceBundle bnd = new SDResourceBundle(userId);
                        // When the thread-local holds a request under "locale", messages come from
                        // that request's bundle instead of the user's bundle.
                        if (SDPThreadLocal.get() != null && SDPThreadLocal.get().containsKey("locale")) {
                            bnd = new SDResourceBundle((HttpServletRequest) SDPThreadLocal.get().get("locale"));
                        }
			// Collects every accepted rule. It is written once, in a single transaction, after the
			// loop.
			DataObject newRulesDO = ResourcesUtil.getInstance().constructDataObject();
			Map<String,ArrayList> ruleMissingFields = new HashMap<String,ArrayList>();
                        try {
				DataObject fieldFormDO = DataAccessUtil.getInstance().get("RuleFormField", (Criteria) null);
				// Event types are cached under "FAFR_RULEEVENT_TYPE", and the cache entry is tied
				// to the RuleEventTypes table.
				DataObject ruleEventTypeDO = (DataObject) CacheUtil.getFromCache("FAFR_RULEEVENT_TYPE");
				if(ruleEventTypeDO==null){
					ruleEventTypeDO = DataAccessUtil.getInstance().get("RuleEventTypes", (Criteria) null);
					CacheUtil.addToCache("FAFR_RULEEVENT_TYPE", ruleEventTypeDO,Arrays.asList(new String[]{"RuleEventTypes"}));
					
				}

				
				DataObject ruleActionTypeDO = DataAccessUtil.getInstance().get("RuleActionTypes", (Criteria) null);

				// Login and requester detail fields are merged into both field maps below. This
				// makes them always count as present in both the source and target templates.
				JSONObject loginDetails = getFieldJSON(toModule, newTemplateId, null).getJSONObject("LOGINDETAILS");
				JSONObject requesterDetails = getFieldJSON(toModule, newTemplateId, null).getJSONObject("REQUESTERDETAILS");
				JSONObject oldfieldJson = new JSONObject();
				JSONObject fieldJson = new JSONObject();

				// Release templates are read through the release_template API, keyed by "release".
				// templateName is set only on this path, and messages include it only for RELEASE.
				if ("RELEASE".equals(module)) {
					JSONObject releaseTempDetails = (JSONObject)SDPAPIUtil.invokeGetAPI("release_template", newTemplateId, null, null, true, true, false, null).er.getData();
					oldfieldJson = ((JSONObject)SDPAPIUtil.invokeGetAPI("release_template", oldTemplateId, null,null,true, true, false, null).er.getData()).getJSONObject("release");
					fieldJson = releaseTempDetails.getJSONObject("release");
					templateName = releaseTempDetails.getString("name");
				}
				else {
					oldfieldJson =  getFieldJSON(module,oldTemplateId, null, Boolean.TRUE.booleanValue()).getJSONObject("FIELDOBJECT");
					fieldJson =  getFieldJSON(toModule, newTemplateId, null, Boolean.TRUE.booleanValue()).getJSONObject("FIELDOBJECT");
				}

				JSONObject oldResourceJson = new JSONObject();

				// Resource fields exist only for SERVICE templates. For other modules the empty
				// JSON makes every resource check fail.
				if (module.equals("SERVICE")) {
					oldResourceJson = getOldResourceFields(oldTemplateId);
				}
				JSONObject taskJson = new JSONObject();
				JSONObject newTask = new JSONObject();
				JSONObject checklistJson = new JSONObject();
				JSONObject newChecklist = new JSONObject();
				// Tasks and checklists are matched by title, not by key. For example, source task
				// key 5 titled "Approve" gives taskJson {"templateTask5":"Approve"}. Target key 9
				// with the same title gives newTask {"Approve":"templateTask9"}, so an action on
				// templateTask5 is rewritten to templateTask9. If two target tasks share a title,
				// the later put wins.
				if(!module.equals("RELEASE")){
				JSONObject newTaskJson = getTemplateTaskJSON(newTemplateId);
				JSONObject oldTaskJson = getTemplateTaskJSON(oldTemplateId);
				Iterator keyTaskItr = newTaskJson.keys();
				while (keyTaskItr.hasNext()) {
					String relEntity = (String) keyTaskItr.next();
					String value = (String) newTaskJson.get(relEntity);
					newTask.put(value, "templateTask"+relEntity);
				}

				Iterator oldTaskItr = oldTaskJson.keys();
				while (oldTaskItr.hasNext()) {
					String relEntity = (String) oldTaskItr.next();
					String value = (String) oldTaskJson.get(relEntity);
					taskJson.put("templateTask"+relEntity, value);
				}
				// Checklists are mapped only for INCIDENT and SERVICE, using the same title-based
				// scheme with the "templateChecklist" prefix.
				if("INCIDENT".equalsIgnoreCase(module) || "SERVICE".equalsIgnoreCase(module)){
				JSONArray newChecklistson = ChecklistUtil.getInstance().getTemplateChecklists(newTemplateId);
				JSONArray oldChecklistJson = ChecklistUtil.getInstance().getTemplateChecklists(oldTemplateId);
				for (int newChecklistItr = 0; newChecklistItr < newChecklistson.length();newChecklistItr++) {
					JSONObject relEntity = newChecklistson.getJSONObject(newChecklistItr);
					String value = relEntity.getString("name");
					newChecklist.put(value, "templateChecklist"+relEntity.getLong("id"));
				}
				for (int oldChecklistItr = 0; oldChecklistItr < oldChecklistJson.length();oldChecklistItr++) {
					JSONObject relEntity = oldChecklistJson.getJSONObject(oldChecklistItr);
					String value = relEntity.getString("name");
					checklistJson.put("templateChecklist"+relEntity.getLong("id"), value);
				}
				}
				
				}
				
				// Entries put here replace any field of the same key already in fieldJson and
				// oldfieldJson.
				Iterator<String> keyItr = loginDetails.keys();
				while (keyItr.hasNext()) {
					String relEntity = keyItr.next();
					JSONObject value = (JSONObject) loginDetails.get(relEntity);
					fieldJson.put(relEntity, value);
					oldfieldJson.put(relEntity, value);

				}
				Iterator<String> keysItr = requesterDetails.keys();
				while (keysItr.hasNext()) {
					String relEntity = keysItr.next();
					JSONObject value = (JSONObject) requesterDetails.get(relEntity);
					fieldJson.put(relEntity, value);
					oldfieldJson.put(relEntity, value);

				}

				JSONObject resourceJson = new JSONObject();
				if (module.equals("SERVICE")) {
					resourceJson = getNewResourceFields(newTemplateId);
				}

				// Set when the source and target catalog templates sit under different
				// PARENT_SERVICE values. In that case a field key present in both must also carry
				// the same TITLE to be copied.
				Boolean isDifferCategory = false;
				if (module.equals("SERVICE")) {
					Criteria originalTemplateCrit = new Criteria(Column.getColumn("RequestTemplate_List", "TEMPLATEID"),
							oldTemplateId, QueryConstants.EQUAL).and(new Criteria(Column.getColumn("RequestTemplate_List",
							"IS_CATALOG_TEMPLATE"), true, QueryConstants.EQUAL));
					Criteria newTemplateCrit = new Criteria(Column.getColumn("RequestTemplate_List", "TEMPLATEID"),
							newTemplateId, QueryConstants.EQUAL).and(new Criteria(Column.getColumn("RequestTemplate_List",
							"IS_CATALOG_TEMPLATE"), true, QueryConstants.EQUAL));
					Long oldServiceCategory = (Long) DBUtilities.getInstance().getResultObject("RequestTemplate_List",
							originalTemplateCrit, "PARENT_SERVICE");
					Long newServiceCategory = (Long) DBUtilities.getInstance().getResultObject("RequestTemplate_List",
							newTemplateCrit, "PARENT_SERVICE");
					if (!oldServiceCategory.equals(newServiceCategory)) {
						isDifferCategory = true;
					}
				}
				// Each rule is built in its own DataObject and merged into newRulesDO only when it
				// succeeds. A rejected rule therefore leaves no rows behind.
				for (int i = 0; i < rulesToCopy.length(); i++) {
					DataObject dobj = ResourcesUtil.getInstance().constructDataObject();
					ArrayList fieldsNotFoundList = new ArrayList();
					boolean error = false;
					JSONObject ruleData = rulesToCopy.getJSONObject(i);
					String ruleName = ruleData.getString("RULENAME");
					String newRuleName="";
					Criteria ruleTypeCrit = new Criteria(Column.getColumn("RuleEventTypes", "RULETYPE"), ruleData
							.get("EVENTTYPE").toString(), QueryConstants.EQUAL);

					Long ruleTypeID = (Long) ruleEventTypeDO.getValue("RuleEventTypes", "RULETYPEID", ruleTypeCrit);
					String fieldName=null,listener=null;
					// Only onfield_change rules carry a trigger field, so only they can fail the
					// trigger check below.
					if (ruleData.has("FIELDID") && "onfield_change".equals(ruleData.getString("EVENTTYPE"))) {
						fieldName = ruleData.get("FIELDID").toString();
					}
					Long fieldId=null;
					// On a name clash in the target template, the rule is saved under the
					// successive name. An empty newRuleName means no clash.
					if(IsRuleExistWithSameName(newTemplateId,toModule,ruleName,ruleTypeID,null)){
						newRuleName=getSuccessiveName(newTemplateId, module, ruleName, ruleTypeID, null);
					}
					Boolean isResource = false;
					if (!error && fieldName != null) {
						
						// A resource trigger is mapped from source key to title (oldResourceJson),
						// then from title to target key (resourceJson).
						if (oldResourceJson.has(fieldName)) {
							isResource = true;
						}
						if (isResource) {
							String oldResourceTitle = oldResourceJson.get(fieldName).toString();
							if (resourceJson.has(oldResourceTitle)) {
								listener=(String)fieldFormDO.getValue("RuleFormField","LISTENER",new Criteria(Column.getColumn("RuleFormField","FIELDNAME"),fieldName,QueryConstants.EQUAL));
								fieldName = resourceJson.get(oldResourceTitle).toString();
							}
							else{
								fieldsNotFoundList.add(oldResourceTitle);
								error = true;
							}
							if (error) {
								failed2.add(ruleName);
							}
						}
						else if (!fieldJson.has(fieldName) && !module.equals("RELEASE")) {
							if (oldfieldJson.has(fieldName)) {
								fieldsNotFoundList.add(oldfieldJson.getJSONObject(fieldName).get("TITLE").toString());
							}
							else {
								if (module.equalsIgnoreCase("release")) {
									if (fieldName.indexOf("udf_fields") != -1) {
										fieldName = fieldName.split("\\.")[1];
										fieldName = EntityFields.getFieldByName(Entity.getByName("release"), fieldName) != null ?
												EntityFields.getFieldByName(Entity.getByName("release"), fieldName).getDisplayKey() : fieldName;
									}
									else {
										String displayKey = EntityFields.getFieldByName(Entity.getByName("release"), fieldName) != null ?
												EntityFields.getFieldByName(Entity.getByName("release"), fieldName).getDisplayKey() : fieldName;
										if (!fieldName.equals(displayKey)) {
											fieldName = bnd.getString(displayKey);
										}
									}
								}
								fieldsNotFoundList.add(fieldName);
							}
							error = true;
						}
						else if(isDifferCategory){
							String fieldTitle1 = fieldJson.getJSONObject(fieldName).get("TITLE").toString();
							String fieldTitle2 = oldfieldJson.getJSONObject(fieldName).get("TITLE").toString();
							if (!fieldTitle1.equals(fieldTitle2)) {
								error = true;
								fieldsNotFoundList.add(oldfieldJson.getJSONObject(fieldName).get("TITLE").toString());
							}
						}
						if (error) {
							failed2.add(ruleName);
						} else {

							// The target FIELDID is looked up by field name in the RuleFormField
							// snapshot loaded before the loop.
							fieldId = (Long) fieldFormDO.getValue("RuleFormField", "FIELDID", new Criteria(Column
									.getColumn("RuleFormField", "FIELDNAME"), fieldName, QueryConstants.EQUAL, Boolean.TRUE
									.booleanValue()));
						}
					}

					if (!error) {
						String jsCode = null;
						if (ruleData.has("JSCODE")) {
							jsCode = ruleData.get("JSCODE").toString();
						}
                        Row newRuleDataRow = new Row("RuleData");
                        if("".equals(newRuleName)){
                        	newRuleDataRow.set("RULENAME", ruleName);
                        }else{
                        	 newRuleDataRow.set("RULENAME", newRuleName);
                        }
						newRuleDataRow.set("MODULE", toModule);
						newRuleDataRow.set("JSCODE", jsCode);
						newRuleDataRow.set("USERTYPE", ruleData.get("USERTYPE").toString());
						newRuleDataRow.set("ISENABLED", ruleData.getBoolean("ISENABLED"));
						newRuleDataRow.set("FORMTYPE", ruleData.get("OPERATIONTYPE").toString());
						newRuleDataRow.set("RULETYPE", ruleData.get("RULETYPE").toString());
						newRuleDataRow.set("RULETYPEID", ruleTypeID);
						// A resource field reuses an existing RuleFormField row. The search order
						// is stored rows, then this rule's rows, then rows of rules already
						// accepted. A new row is created only if none matches, so one FIELDNAME
						// never gets two rows in the batch.
						if(isResource){
							Criteria fieldTypeCriteria = new Criteria(Column.getColumn("RuleFormField", "FIELDNAME"), fieldName, QueryConstants.EQUAL);
							Row fieldFormRow = fieldFormDO.getRow("RuleFormField", fieldTypeCriteria);
							if(fieldFormRow==null){
								fieldFormRow = dobj.getRow("RuleFormField",fieldTypeCriteria);
								if(fieldFormRow == null) {
									fieldFormRow = newRulesDO.getRow("RuleFormField",fieldTypeCriteria);
									if (fieldFormRow == null) {
										fieldFormRow = new Row("RuleFormField");
										fieldFormRow.set("FIELDNAME", fieldName);
										fieldFormRow.set("LISTENER", listener);
										dobj.addRow(fieldFormRow);
									}
								}
							}
							// For a newly created row, FIELDID is read back from the unsaved Row
							// object.
							newRuleDataRow.set("FIELDID", fieldFormRow.get("FIELDID"));
						}
						else {
							newRuleDataRow.set("FIELDID", fieldId);
						}
						dobj.addRow(newRuleDataRow);

						Row newRuleTemplatesMapRow = new Row("RuleTemplatesMap");
						// RULEID is read from the unsaved RuleData row so that map rows link to it
						// inside the same DataObject.
						newRuleTemplatesMapRow.set("RULEID", newRuleDataRow.get("RULEID"));
						newRuleTemplatesMapRow.set("TEMPLATEID", newTemplateId);
						dobj.addRow(newRuleTemplatesMapRow);

						int ruleActionAdded = 0;
						int ruleCriteriasAdded = 0;
						// The target's resource fields are keyed like oldResourceJson. A resource
						// action or criterion is copied only when the same key exists in both
						// templates.
						JSONObject newResourceJson = module.equals("RELEASE")?new JSONObject():getOldResourceFields(newTemplateId);
						JSONArray actionsArray = ruleData.getJSONArray("ACTIONS");
						for (int j = 0; j < actionsArray.length(); j++) {
							JSONObject actionObj = actionsArray.getJSONObject(j);
							String actionType = actionObj.get("ACTIONTYPE").toString();
							Criteria actionTypeCrit = new Criteria(Column.getColumn("RuleActionTypes", "ACTIONNAME"),
									actionType, QueryConstants.EQUAL);
							Long actionTypeId = (Long) ruleActionTypeDO.getValue("RuleActionTypes", "RULEACTIONTYPEID",
									actionTypeCrit);

							Row newRuleActionMapRow = new Row("RuleActionsMap");
							newRuleActionMapRow.set("RULEID", newRuleDataRow.get("RULEID"));
							newRuleActionMapRow.set("RULEACTIONTYPEID", actionTypeId);
							JSONArray fields = actionObj.getJSONArray("FIELDS");
							int fieldsAddedToAction = 0;
							// Script actions have no field list to map. They count as one copied
							// field so the action is still kept.
							if(!(actionType.equals("execute_script_action"))) {
							for (int k = 0; k < fields.length(); k++) {
								JSONObject fieldDetails = fields.getJSONObject(k);
								String actionfieldName = fieldDetails.get("FIELDID").toString();
								boolean canCopy = true;
								Boolean isResourceField = false;
								Boolean isTaskField =false;
								Boolean isChecklistField=false;
								// A field counts as a resource if the source has it as a resource
								// or its key starts with "RES_". Task and checklist checks apply
								// only to keys that are not resources.
								if (oldResourceJson.has(actionfieldName) || actionfieldName.startsWith("RES_")) {
									isResourceField = true;
								}
								else if(taskJson.has(actionfieldName)){
									isTaskField = true;
								}	
								else if(checklistJson.has(actionfieldName))
								{isChecklistField=true;
									}
								// The listener is taken from the source field's RuleFormField row
								// so that a new row created in copyTaskResource keeps it.
								if (isTaskField) {
									
							
										String oldTaskTitle = taskJson.get(actionfieldName).toString();
										if (newTask.has(oldTaskTitle)) {
											listener=(String)fieldFormDO.getValue("RuleFormField","LISTENER",new Criteria(Column.getColumn("RuleFormField","FIELDNAME"),actionfieldName,QueryConstants.EQUAL));
											actionfieldName=newTask.get(oldTaskTitle).toString();
											
										}
										else{
											fieldsNotFoundList.add(oldTaskTitle);
											canCopy = false;
										}
										if(canCopy){
										copyTaskResource(actionfieldName, fieldFormDO, dobj, newRulesDO, listener, fieldDetails, newRuleActionMapRow);
										fieldsAddedToAction++;
										}
										
								}
								else if (isResourceField) {
		
									if (oldResourceJson.has(actionfieldName) && newResourceJson.has(actionfieldName)) {
											String oldResourceTitle = oldResourceJson.get(actionfieldName).toString();
											listener=(String)fieldFormDO.getValue("RuleFormField","LISTENER",new Criteria(Column.getColumn("RuleFormField","FIELDNAME"),actionfieldName,QueryConstants.EQUAL));
											actionfieldName = resourceJson.get(oldResourceTitle).toString();
										}
									else{
										fieldsNotFoundList.add(actionfieldName);
										canCopy = false;
									}
									if(canCopy){	
										copyTaskResource(actionfieldName, fieldFormDO, dobj, newRulesDO, listener, fieldDetails, newRuleActionMapRow);
										fieldsAddedToAction++;
										}
							
								}
								else if(isChecklistField){
									String oldChecklistTitle = checklistJson.get(actionfieldName).toString();
									if(newChecklist.has(oldChecklistTitle)){
									listener=(String)fieldFormDO.getValue("RuleFormField","LISTENER",new Criteria(Column.getColumn("RuleFormField","FIELDNAME"),actionfieldName,QueryConstants.EQUAL));
									actionfieldName=newChecklist.get(oldChecklistTitle).toString();
									}
									else{
										fieldsNotFoundList.add(oldChecklistTitle);
										canCopy = false;
									}
									if(canCopy){	
									copyTaskResource(actionfieldName, fieldFormDO, dobj, newRulesDO, listener, fieldDetails, newRuleActionMapRow);
									fieldsAddedToAction++;
									}
								}
								else if (!fieldJson.has(actionfieldName) && (!module.equals("RELEASE") || actionfieldName.indexOf("udf_fields") == -1 || fieldJson.optJSONObject("udf_fields") == null || 
										!fieldJson.optJSONObject("udf_fields").has((actionfieldName.split("\\.")[1])))) {
									
									if (oldfieldJson.has(actionfieldName) && !module.equals("RELEASE")) {
										fieldsNotFoundList.add(oldfieldJson.getJSONObject(actionfieldName).get("TITLE").toString());
									}
									else {
										// For release fields, the reported name is the entity
										// field's display label resolved through the bundle. It
										// falls back to the bare key when the entity has no such
										// field.
										if (module.equalsIgnoreCase("release")) {
											if (actionfieldName.indexOf("udf_fields") != -1) {
												actionfieldName = actionfieldName.split("\\.")[1];
												actionfieldName = EntityFields.getFieldByName(Entity.getByName("release"), actionfieldName) != null ?
														EntityFields.getFieldByName(Entity.getByName("release"), actionfieldName).getDisplayKey() : actionfieldName;
											}
											else {
												String displayKey = EntityFields.getFieldByName(Entity.getByName("release"), actionfieldName) != null ?
														EntityFields.getFieldByName(Entity.getByName("release"), actionfieldName).getDisplayKey() : actionfieldName;
												if (!actionfieldName.equals(displayKey)) {
													actionfieldName = bnd.getString(displayKey);
												}
											}
										}
										fieldsNotFoundList.add(actionfieldName);
									}
									
								}else{
									if(isDifferCategory && !module.equals("RELEASE")){
										String fieldTitle1 = fieldJson.getJSONObject(actionfieldName).get("TITLE").toString();
										String fieldTitle2 = oldfieldJson.getJSONObject(actionfieldName).get("TITLE").toString();
										if (!fieldTitle1.equals(fieldTitle2)) {
											fieldsNotFoundList.add(oldfieldJson.getJSONObject(actionfieldName).get("TITLE").toString());
											canCopy = false;
										}
									}
									if(canCopy){
									// The action field's FIELDID comes from the stored
									// RuleFormField rows matched by name.
									Long actionFieldId = (Long)fieldFormDO.getDataObject("RuleFormField", new Criteria(Column.getColumn("RuleFormField","FIELDNAME"),actionfieldName,QueryConstants.EQUAL,Boolean.TRUE.booleanValue())).getFirstRow("RuleFormField").get("FIELDID");										

									Row newRuleActionFieldsRow = new Row("RuleActionFieldsMap");
									newRuleActionFieldsRow.set("RULEACTIONID", newRuleActionMapRow.get("RULEACTIONID"));
									newRuleActionFieldsRow.set("FIELDID", actionFieldId);
									// VALUES is stored as its JSON string form; an action field
									// without VALUES gets no FIELDVALUE.
									if (fieldDetails.has("VALUES")) {
										newRuleActionFieldsRow.set("FIELDVALUE", fieldDetails.get("VALUES").toString());
									}
									dobj.addRow(newRuleActionFieldsRow);
									fieldsAddedToAction++;
									}
								}
							}
							}else{
							fieldsAddedToAction++;
							}
							// An action with no copied fields is dropped, and it does not count
							// toward ruleActionAdded.
							if (fieldsAddedToAction != 0) {
								dobj.addRow(newRuleActionMapRow);
								ruleActionAdded++;
							}
						}
						// Criteria follow the same mapping rules as actions, but each copied
						// criterion counts on its own.
						JSONArray criteriasArray = ruleData.getJSONArray("CRITERIAS");
						for (int j = 0; j < criteriasArray.length(); j++) {
							JSONObject criteriaObj = criteriasArray.getJSONObject(j);
							String criteriaField = criteriaObj.get("FIELDID").toString();
							boolean canCopy =true;
							Boolean isResourceField = false;
							if (oldResourceJson.has(criteriaField) || criteriaField.startsWith("RES_")) {
								isResourceField = true;
							}

							if (isResourceField) {
								if (oldResourceJson.has(criteriaField) && newResourceJson.has(criteriaField)) {
										String oldResourceTitle = oldResourceJson.get(criteriaField).toString();
										listener=(String)fieldFormDO.getValue("RuleFormField","LISTENER",new Criteria(Column.getColumn("RuleFormField","FIELDNAME"),criteriaField,QueryConstants.EQUAL));
										criteriaField = resourceJson.get(oldResourceTitle).toString();
									}
									else{
										fieldsNotFoundList.add(criteriaField);
										canCopy = false;
									}
									if(canCopy){
										Criteria fieldTypeCriteria = new Criteria(Column.getColumn("RuleFormField", "FIELDNAME"), criteriaField, QueryConstants.EQUAL);
										Row fieldFormRow = fieldFormDO.getRow("RuleFormField", fieldTypeCriteria);
								if(fieldFormRow==null){
										fieldFormRow = dobj.getRow("RuleFormField",fieldTypeCriteria);
										if(fieldFormRow==null){
											fieldFormRow = newRulesDO.getRow("RuleFormField",fieldTypeCriteria);
											if(fieldFormRow==null){
												fieldFormRow = new Row("RuleFormField");
												fieldFormRow.set("FIELDNAME", criteriaField);
												fieldFormRow.set("LISTENER", listener);
												dobj.addRow(fieldFormRow);
											}
										}
								}

								Row newRuleCriteriaMapRow = new Row("RuleCriteriaMap");
								newRuleCriteriaMapRow.set("RULEID", newRuleDataRow.get("RULEID"));
								newRuleCriteriaMapRow.set("FIELDID", fieldFormRow.get("FIELDID"));
								newRuleCriteriaMapRow.set("OPERATOR_STRING", criteriaObj.get("OPERATOR").toString());
								newRuleCriteriaMapRow
										.set("CONDITION_STRING", criteriaObj.get("CONDITION").toString());
								// Resource criterion values are stored as their string form
								// without unwrapping.
								JSONArray fieldValues = criteriaObj.getJSONArray("VALUES");
								for (int k = 0; k < fieldValues.length(); k++) {
									String value = fieldValues.get(k).toString();
								
									Row newCriteriaFieldValuesRow = new Row("RuleCriteriaFieldValues");
									newCriteriaFieldValuesRow.set("RULECRITERIAID", newRuleCriteriaMapRow
											.get("RULECRITERIAID"));
									newCriteriaFieldValuesRow.set("FIELDVALUE", value);
									dobj.addRow(newCriteriaFieldValuesRow);
								}
									dobj.addRow(newRuleCriteriaMapRow);
								ruleCriteriasAdded++;
						}
									
								}
							else {
								if (!fieldJson.has(criteriaField) && (!module.equals("RELEASE") || criteriaField.indexOf("udf_fields") == -1 || fieldJson.optJSONObject("udf_fields") == null || !fieldJson.optJSONObject("udf_fields").has(criteriaField.split("\\.")[1]))) {
									if (oldfieldJson.has(criteriaField) && !module.equals("RELEASE")) {
										fieldsNotFoundList.add(oldfieldJson.getJSONObject(criteriaField).get("TITLE").toString());
									}
									else {
										if (module.equalsIgnoreCase("release")) {
											if (criteriaField.indexOf("udf_fields") != -1) {
												criteriaField = criteriaField.split("\\.")[1];
												criteriaField = EntityFields.getFieldByName(Entity.getByName("release"), criteriaField) != null ?
														EntityFields.getFieldByName(Entity.getByName("release"), criteriaField).getDisplayKey() : criteriaField;
											}
											else {
												String displayKey = EntityFields.getFieldByName(Entity.getByName("release"), criteriaField) != null ?
														EntityFields.getFieldByName(Entity.getByName("release"), criteriaField).getDisplayKey() : criteriaField;
												if (!criteriaField.equals(displayKey)) {
													criteriaField = bnd.getString(displayKey);
												}
											}
										}
										fieldsNotFoundList.add(criteriaField);
									}
								}else{
									if(isDifferCategory && !module.equals("RELEASE")){
										String fieldTitle1 = fieldJson.getJSONObject(criteriaField).get("TITLE").toString();
										String fieldTitle2 = oldfieldJson.getJSONObject(criteriaField).get("TITLE").toString();
										if (!fieldTitle1.equals(fieldTitle2)) {
											canCopy = false;
											fieldsNotFoundList.add(oldfieldJson.getJSONObject(criteriaField).get("TITLE").toString());
										}
									}
									if(canCopy){
									
									Long critFieldId = (Long) fieldFormDO.getDataObject("RuleFormField", new Criteria(Column.getColumn("RuleFormField","FIELDNAME"),criteriaField,QueryConstants.EQUAL,Boolean.TRUE.booleanValue())).getFirstRow("RuleFormField").get("FIELDID");
									Row newRuleCriteriaMapRow = new Row("RuleCriteriaMap");
									newRuleCriteriaMapRow.set("RULEID", newRuleDataRow.get("RULEID"));
									newRuleCriteriaMapRow.set("FIELDID", critFieldId);
									newRuleCriteriaMapRow.set("OPERATOR_STRING", criteriaObj.get("OPERATOR").toString());
									newRuleCriteriaMapRow
											.set("CONDITION_STRING", criteriaObj.get("CONDITION").toString());
									JSONArray fieldValues = criteriaObj.getJSONArray("VALUES");
									for (int k = 0; k < fieldValues.length(); k++) {
										String value = "";
										// Object values contribute only their "id". Other values
										// are stored as their string form.
										if (fieldValues.get(k) instanceof JSONObject) {
											value = fieldValues.getJSONObject(k).get("id").toString();
										} else {
											value = fieldValues.get(k).toString();
										}
										Row newCriteriaFieldValuesRow = new Row("RuleCriteriaFieldValues");
										newCriteriaFieldValuesRow.set("RULECRITERIAID", newRuleCriteriaMapRow
												.get("RULECRITERIAID"));
										newCriteriaFieldValuesRow.set("FIELDVALUE", value);
										dobj.addRow(newCriteriaFieldValuesRow);
								}
									dobj.addRow(newRuleCriteriaMapRow);
								ruleCriteriasAdded++;
							}
						}
						}
						}
						// A rule with neither actions nor criteria left is not merged, even though
						// its trigger passed.
						if (ruleCriteriasAdded == 0 && ruleActionAdded == 0) {
							failed3.add(ruleName);
						}
						else {
							newRulesDO.merge(dobj);
							successfull.add(ruleName);
						}
					}
				 // Recorded for every rule, including partial successes. The messages below read
				 // this map by rule name, so a later rule with the same name replaces the earlier
				 // entry.
				 ruleMissingFields.put(ruleName,fieldsNotFoundList);

				}
				
				// All accepted rules are written in one transaction. A DataAccessException rolls
				// back the whole batch.
				ResourcesUtil.getInstance().getUserTransaction().begin();
				ResourcesUtil.getInstance().add(newRulesDO);
				ResourcesUtil.getInstance().getUserTransaction().commit();
                        } 
                        catch (DataAccessException dae) {
                            ResourcesUtil.getInstance().getUserTransaction().rollback();
                            logger.log(Level.SEVERE, dae.getMessage(),dae);
                        }
			// The success message lists the missing fields only when some actions or criteria were
			// skipped.
			if(!successfull.isEmpty()){
			for (int i = 0; i < successfull.size(); i++) {
				String rule_name = (String) successfull.get(i);
				ArrayList fieldList = ruleMissingFields.get(rule_name);
				if (fieldList.isEmpty()) {
					// Messages are concatenated into JSON text. The rule names and field lists
					// placed in them are HTML-encoded first.
					result.put(new JSONObject("{\"type\":\"success\",\"template\":\""+templateName+"\",\"message\":\""+bnd.getString("sdp.requests.fieldFormRules.copyrule.successfulrules.disp", new Object[]{XSSEncoder.getInstance().encodeHTML(rule_name)})+"\"}"));
                                        logMessage=logMessage+bnd.getString("sdp.requests.fieldFormRules.copyrule.successfulrules.log", new Object[]{rule_name});

				}
				else {
					result.put(new JSONObject("{\"type\":\"success\",\"template\":\""+templateName+"\",\"message\":\""+bnd.getString("sdp.requests.fieldFormRules.copyrule.successfulrules.fields.disp", new Object[]{XSSEncoder.getInstance().encodeHTML(rule_name),XSSEncoder.getInstance().encodeHTML(fieldList.toString())})+"\"}"));
                                        logMessage=logMessage+bnd.getString("sdp.requests.fieldFormRules.copyrule.successfulrules.fields.log", new Object[]{rule_name,fieldList.toString()});
				}
				// The "template" key is kept only for RELEASE results.
				if (!module.equals("RELEASE")) {
					result.getJSONObject(result.length()-1).remove("template");
				}
			}
			}
			if (!failed1.isEmpty()) {
				if (module.equals("RELEASE")) {
					result.put(new JSONObject("{\"type\":\"failure\",\"template\":\""+templateName+"\",\"message\":\""+bnd.getString("sdp.requests.fieldFormRules.copyrule.failed1.disp",new Object[]{XSSEncoder.getInstance().encodeHTML(failed1.toString())})+"\"}"));
				}
				else {
					result.put(new JSONObject("{\"type\":\"failure\",\"message\":\""+bnd.getString("sdp.requests.fieldFormRules.copyrule.failed1.disp",new Object[]{XSSEncoder.getInstance().encodeHTML(failed1.toString())})+"\"}"));
				}
                                
                                logMessage=logMessage+bnd.getString("sdp.requests.fieldFormRules.copyrule.failed1.log", new Object[]{failed1.toString()});
			}
			if (!failed2.isEmpty()) {
				for (int i = 0; i < failed2.size(); i++) {
					String rule_name = (String) failed2.get(i);
					if (module.equals("RELEASE")) {
						// Only the first missing field is shown for a trigger failure.
						result.put(new JSONObject("{\"type\":\"failure\",\"template\":\""+templateName+"\",\"message\":\""+bnd.getString("sdp.requests.fieldFormRules.copyrule.failed2.disp",new Object[]{XSSEncoder.getInstance().encodeHTML(rule_name),XSSEncoder.getInstance().encodeHTML((String) ruleMissingFields.get(rule_name).get(0))})+"\"}"));
					}
					else {
						result.put(new JSONObject("{\"type\":\"failure\",\"message\":\""+bnd.getString("sdp.requests.fieldFormRules.copyrule.failed2.disp",new Object[]{XSSEncoder.getInstance().encodeHTML(rule_name),XSSEncoder.getInstance().encodeHTML((String) ruleMissingFields.get(rule_name).get(0))})+"\"}"));
					}
                                        logMessage=logMessage+bnd.getString("sdp.requests.fieldFormRules.copyrule.failed2.log", new Object[]{rule_name,ruleMissingFields.get(rule_name).get(0)});
				}

			}
			if (!failed3.isEmpty()) {
				for (int i = 0; i < failed3.size(); i++) {
 
					String rule_name = (String) failed3.get(i);
					ArrayList encodedValList=new ArrayList();
					// Each missing field is HTML-encoded separately before the list goes into the
					// message.
					for(int ecount=0;ecount<ruleMissingFields.get(rule_name).size();ecount++) { 
				        String encodeVal = XSSEncoder.getInstance().encodeHTML((String) ruleMissingFields.get(rule_name).get(ecount));
						encodedValList.add(encodeVal);
					}
					if (module.equals("RELEASE")) {
						result.put(new JSONObject("{\"type\":\"failure\",\"template\":\""+templateName+"\",\"message\":\""+bnd.getString("sdp.requests.fieldFormRules.copyrule.failed3.disp",new Object[]{XSSEncoder.getInstance().encodeHTML(rule_name),encodedValList})+"\"}")); 
					}
					else {
						result.put(new JSONObject("{\"type\":\"failure\",\"message\":\""+bnd.getString("sdp.requests.fieldFormRules.copyrule.failed3.disp",new Object[]{XSSEncoder.getInstance().encodeHTML(rule_name),encodedValList})+"\"}"));
					}
                                        
                                        logMessage=logMessage+bnd.getString("sdp.requests.fieldFormRules.copyrule.failed3.log", new Object[]{rule_name,ruleMissingFields.get(rule_name)});
				}
			}
                        // The system log entry is written under the target template, with a cause
                        // naming the source. For RELEASE it uses templateName from the release
                        // API.
                        JSONObject oldTemplateDetails = getSubModuleDetails(module, oldTemplateId);
                        String oldTemplateName = module.equals("RELEASE")?templateName:oldTemplateDetails.get("templateName").toString();
                        String cause = "Rule copied from template: "+oldTemplateName;
                        ServiceDeskUtil.getInstance();
                        ServiceDeskUtil.getInstance();
                        populateFieldFormRuleSystemLog(toModule, newTemplateId, logMessage, 2, 1, cause, null, null);
		}
		catch (Exception e) {
			logger.log(Level.INFO, "Exception in copying selected rules from template Id ::{0} to template Id ::{1} of module ::{2}",new Object[]{oldTemplateId,newTemplateId,module});
			logger.log(Level.SEVERE, e.getMessage(), e);
		}
		return result;
	}

}
