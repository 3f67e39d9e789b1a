package com.adventnet.servicedesk.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.helpdesk.util.ApprovalUtil;
import com.adventnet.servicedesk.helpdesk.util.SDUtil;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.servicedesk.v3api.utils.AdminAuditHistoryUtil;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Helpers for request templates and for the system log and admin audit history of Field & Form
 * Rules (FAFR).
 */
public class WOTemplateUtil {

    private static Logger logger = Logger.getLogger(WOTemplateUtil.class.getName());

    /**
     * Returns false when no row matches templateId or ISDELETED is null, so an unknown id reads as
     * not deleted.
     */
    public Boolean isTemplateDeleted(Long templateId) throws Exception {
        Boolean isDeleted = false;
        SelectQuery sqlimpl = new SelectQueryImpl(Table.getTable("RequestTemplate_List"));
        sqlimpl.addSelectColumn(Column.getColumn("RequestTemplate_List", "TEMPLATEID"));
        sqlimpl.addSelectColumn(Column.getColumn("RequestTemplate_List", "ISDELETED"));
        sqlimpl.setCriteria(new Criteria(Column.getColumn("RequestTemplate_List", "TEMPLATEID"), templateId, 0));
        DataObject stdo = DataAccessUtil.getInstance().get(sqlimpl);
        if (stdo != null && stdo.containsTable("RequestTemplate_List")) {
            // The query filters on one TEMPLATEID, so only the first row is read.
            isDeleted = (Boolean) stdo.getFirstValue("RequestTemplate_List", "ISDELETED");
            isDeleted = (isDeleted == null ? false : isDeleted);
        }

        return isDeleted;
    }

    /**
     * Any STATUS other than exactly "ACTIVE" (case-sensitive) counts as disabled. A missing row or
     * a null STATUS returns false.
     */
    public Boolean isTemplateDisabled(Long templateId) throws Exception {
        Boolean isDisabled = false;
        SelectQuery sqlimpl = new SelectQueryImpl(Table.getTable("RequestTemplate_List"));

        sqlimpl.addSelectColumn(Column.getColumn("RequestTemplate_List", "TEMPLATEID"));
        sqlimpl.addSelectColumn(Column.getColumn("RequestTemplate_List", "STATUS"));
        sqlimpl.setCriteria(new Criteria(Column.getColumn("RequestTemplate_List", "TEMPLATEID"), templateId, 0));
        DataObject stdo = DataAccessUtil.getInstance().get(sqlimpl);
        if (stdo != null && stdo.containsTable("RequestTemplate_List")) {
            String status = (String) stdo.getFirstValue("RequestTemplate_List", "STATUS");
            if (status != null) {
                if (status.equals("ACTIVE")) {
                    isDisabled = false;
                } else {
                    isDisabled = true;
                }
            }
        }

        return isDisabled;
    }

    /**
     * Writes a readable system log entry for a rule change, then the audit history. Every
     * exception, including one from populateHistory after the log is already written, is caught
     * and logged here, so callers never see a failure.
     */
    public void populateFieldFormRuleSystemLog(String module, Long templateId, String message, int type, int action, String cause, String ruleName, JSONObject ruleObject) {
        try {
            Long userId = ServiceDeskUtil.getInstance().getUserId();
            SDResourceBundle resourceBundle = new SDResourceBundle(userId);

            // Maps internal field ids, including dotted ones like REQUESTER.JOBTITLE, to localized
            // labels for the log text. Ids not listed here appear raw.
            JSONObject fieldNames = new JSONObject();
            fieldNames.put("ROLES", resourceBundle.getString("fafrsyslog.loginuserroles"));
            fieldNames.put("USERNAME", resourceBundle.getString("fafrsyslog.loginusername"));
            fieldNames.put("REQUESTER.JOBTITLE", resourceBundle.getString("fafrsyslog.requesterjobtitle"));
            fieldNames.put("REQUESTER.EMAILID", resourceBundle.getString("fafrsyslog.requesteremailaddress"));

            fieldNames.put("EMAILCC", resourceBundle.getString("ae.contract.multiNotification.mailsToNotify"));
            fieldNames.put("TECHNICIAN", resourceBundle.getString("sdp.common.technician"));
            fieldNames.put("APPROVALSTATUS", resourceBundle.getString("sdp.approve.apprstatus"));
            fieldNames.put("CREATEDDATE", resourceBundle.getString("sdp.leave.apply.createddate"));
            fieldNames.put("DUEBYDATE", resourceBundle.getString("sdp.change.details.duebydate"));
            fieldNames.put("GROUP", resourceBundle.getString("sdp.inventory.creategroups.group"));
            fieldNames.put("IMPACTDETAILS", resourceBundle.getString("sdp.problem.impactdetails"));
            fieldNames.put("LOGINNAME", resourceBundle.getString("sdp.admin.network.listview.loginname"));
            fieldNames.put("LOGGEDIN_USERID", resourceBundle.getString("sdp.requests.fieldFormRules.actions.userId"));

            fieldNames.put("REQUESTER.DEPARTMENT", resourceBundle.getString("sdp.admin.notificationrules.customize.notify.template.department"));

            fieldNames.put("REQUESTER", resourceBundle.getString("sdp.requests.MergeReq.requester"));
            fieldNames.put("IMPACT", resourceBundle.getString("sdp.problem.impact"));
            fieldNames.put("CATEGORY", resourceBundle.getString("sdp.admin.leftpanel.helpdesk.category"));
            fieldNames.put("ITEM", resourceBundle.getString("sdp.common.item"));
            fieldNames.put("LEVEL", resourceBundle.getString("sdp.admin.leftpanel.helpdesk.level"));
            fieldNames.put("MODE", resourceBundle.getString("sdp.requests.common.mode"));
            fieldNames.put("PRIORITY", resourceBundle.getString("sdp.reports.priority"));
            fieldNames.put("REASON", resourceBundle.getString("sdp.request.edit.reason"));
            fieldNames.put("REQUESTTYPE", resourceBundle.getString("sdp.requests.common.requesttype"));
            fieldNames.put("SERVICECATEGORY", resourceBundle.getString("sdp.itil.common.service.category"));
            fieldNames.put("STATUS", resourceBundle.getString("sdp.itil.common.service.item.status"));
            fieldNames.put("SUBCATEGORY", resourceBundle.getString("sdp.common.subcategory"));
            fieldNames.put("SUBJECT", resourceBundle.getString("sdp.puchase.POStatusChange.subject"));
            fieldNames.put("URGENCY", resourceBundle.getString("sdp.admin.leftpanel.helpdesk.urgency"));

            String msg, moduleName;

            // -1 and 0 both mean a global rule with no template, so no template details are looked
            // up.
            if (!templateId.equals(-1L) && !templateId.equals(0L)) {
                JSONObject templateDetails = getSubModuleDetails(module, templateId);
                moduleName = module + " - FAFR";
                // Assumes getSubModuleDetails returns both keys; a missing key throws and the
                // whole entry is skipped.
                String templateName = templateDetails.get("templateName").toString();
                String templateComment = templateDetails.get("templateComment").toString();
                msg = "Template Name: " + templateName + "\nComment: " + templateComment + "\n";
            } else {
                msg = "Global FAFR \n";
                if ("PAGESCRIPT".equals(module)) {
                    msg = "PAGE SCRIPT \n";
                }
                moduleName = module + " - FAFR";
            }
            if (ruleName != null) {
                msg += "Rule Name: " + ruleName + "\n";
            }
            // Script rules log only their code, with line breaks removed so it stays on one line.
            // All other rules log their settings below.
            if (ruleObject != null && ruleObject.has("type") && ruleObject.get("type").toString().equals("SCRIPT_UPDATE")) {
                msg += "Script: " + ruleObject.get("jsCode").toString().replaceAll("\n", "") + "\n";
            } else if (ruleObject != null) {
                if (ruleObject.has("USERTYPE")) {
                    msg += MessageFormat.format("Applies to: {0}", ruleObject.get("USERTYPE").toString().replace("_", " ")) + "\n";
                }

                if (ruleObject.has("OPERATIONTYPE")) {
                    msg += MessageFormat.format("Rule Execution: {0}", ruleObject.get("OPERATIONTYPE").toString().replace("_", " ").toUpperCase()) + "\n";
                }

                if (ruleObject.has("RuleEvent")) {
                    if (ruleObject.has("FIELDID")) {
                        msg += MessageFormat.format("Event: {0}, {1}", ruleObject.get("RuleEvent").toString().replace("_", " "), ruleObject.get("FIELDID").toString()) + "\n\n";
                    } else {
                        msg += MessageFormat.format("Event: {0}", ruleObject.get("RuleEvent").toString().replace("_", " ")) + "\n\n";
                    }
                }

                if (ruleObject.has("CRITERIAS")) {
                    // CRITERIAS is reparsed from its string form, so it may be stored as a
                    // JSONArray or as JSON text.
                    JSONArray criteria = new JSONArray(ruleObject.get("CRITERIAS").toString());
                    String criteriaMsg = "";
                    for (int c = 0; c < criteria.length(); c++) {
                        JSONObject node = criteria.getJSONObject(c);
                        String fieldName = node.get("FIELDID").toString();
                        // Nodes missing CONDITION, OPERATOR or VALUES are left out of the message.
                        if (node.has("FIELDID") && node.has("CONDITION") && node.has("OPERATOR") && node.has("VALUES")) {
                            JSONArray values = node.getJSONArray("VALUES");

                            //Manage the values to a readable format
                            String valueNames = getValueNames(fieldName, values);
                            // The label replaces the id only after getValueNames, which switches
                            // on the raw id, not the label.
                            if (fieldNames.has(fieldName)) {
                                fieldName = fieldNames.get(fieldName).toString();
                            }
                            // Each criterion becomes one line, e.g. "AND PRIORITY is High, Low"
                            // (with PRIORITY shown as its label).
                            criteriaMsg += MessageFormat.format(
                                    "{0} {1} {2} {3} ",
                                    node.get("OPERATOR").toString(),
                                    fieldName,
                                    node.get("CONDITION").toString(),
                                    valueNames) + "\n";
                        }
                    }
                    msg += MessageFormat.format("Conditions: {0}", criteriaMsg) + "\n";
                }

                if (ruleObject.has("ACTIONS")) {
                    JSONArray actions = new JSONArray(ruleObject.get("ACTIONS").toString());
                    String actionMsg = "";
                    for (int a = 0; a < actions.length(); a++) {
                        JSONObject node = actions.getJSONObject(a);
                        if (node.has("ACTIONTYPE") && node.has("FIELDS")) {
                            // The action type becomes readable text. For example
                            // "execute_script_action" becomes "execute script ".
                            actionMsg += node.get("ACTIONTYPE").toString().replaceAll("_", " ").replace("action", "");
                            JSONArray fields = node.getJSONArray("FIELDS");
                            for (int f = 0; f < fields.length(); f++) {
                                JSONObject fieldNode = fields.getJSONObject(f);
                                String fieldName = fieldNode.get("FIELDID").toString();
                                if (fieldNode.has("VALUES")) {
                                    String valueNames = getValueNames(fieldName, fieldNode.getJSONArray("VALUES"));

                                    if (fieldNames.has(fieldName)) {
                                        fieldName = fieldNames.get(fieldName).toString();
                                    }
                                    actionMsg += MessageFormat.format(" {0} = {1}", fieldName, valueNames);
                                    // Fields with values are joined by " and ". Fields without
                                    // values are joined by ",". No separator follows the last
                                    // field.
                                    if (f < fields.length() - 1) {
                                        actionMsg += " and ";
                                    }
                                } else {
                                    if (fieldNames.has(fieldName)) {
                                        fieldName = fieldNames.get(fieldName).toString();
                                    }
                                    actionMsg += " " + fieldName;
                                    if (f < fields.length() - 1) {
                                        actionMsg += ",";
                                    }
                                }
                            }
                            if (node.get("ACTIONTYPE").toString().equals("execute_script_action")) {
                                // The script comes from the rule object, not the action node. Here
                                // line breaks become spaces.
                                actionMsg += ": " + ruleObject.get("jsCode").toString().replaceAll("\n", " ");
                            }
                            // Actions are separated by a new line starting with "and ".
                            if (a < actions.length() - 1) {
                                actionMsg += "\nand ";
                            }
                        }
                    }
                    msg += MessageFormat.format("Actions: {0}", actionMsg) + "\n\n";
                }
            }

            if (message != null) {
                msg += MessageFormat.format("Result: {0}", message);
            }
            ServiceDeskUtil.getInstance().populateSystemLog("Admin", moduleName, msg, cause, type, action);
            // History runs after the system log. Its exceptions are caught above, so a history
            // failure never removes the log entry.
            populateHistory(new JSONObject().put("module", module).put("templateId", templateId).put("action", action).put("ruleObject", ruleObject).put("ruleName", ruleName));
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception in adding system error log of Field & Form Rules for template Id ::" + templateId + " of module :: " + module, e);
        }
    }

    /**
     * Records admin audit history for one rule, or for each id in ruleIds. Rule names and event
     * types are read from the current stored rules, not from ruleObject.
     */
    private void populateHistory(JSONObject data) throws Exception {
        JSONObject ruleObject = data.optJSONObject("ruleObject");
        int action = data.getInt("action");
        String submodule = "";
        Long templateId = data.optLong("templateId");
        String module = data.optString("module");
        // optLong gives 0 when templateId is absent. 0 is sent as "-1", the global rules key.
        JSONObject itrRules = getRulesObject(module, (templateId == 0 ? "-1" : templateId.toString()), "", "");
        Iterator<String> keys = itrRules.keys();
        JSONObject rules = new JSONObject();

        // Flattens the grouped rule lists into one map keyed by RULEID. A repeated RULEID keeps
        // the last entry.
        while (keys.hasNext()) {
            String key = keys.next();
            JSONArray ruleList = itrRules.optJSONArray(key);
            for (int i = 0; i < ruleList.length(); i++) {
                rules.put(ruleList.getJSONObject(i).get("RULEID").toString(), ruleList.getJSONObject(i));
            }
        }
        if (ruleObject != null) {
            String ruleId = ruleObject.optString("RULEID");
            ArrayList<FieldDiff> fieldDiffArrayList = new ArrayList<>();
            JSONArray actionMap = new JSONArray();
            actionMap.put("add");
            actionMap.put("edit");
            actionMap.put("delete");
            Map paramap = new HashMap<>();
            paramap.put("module", "ffr");
            // action must be 1, 2 or 3 (add, edit, delete). Any other value throws from getString.
            paramap.put("operation", actionMap.getString(action - 1));
            paramap.put("previousValue", "");
            // "cm" in any case gives "cmffr". Other modules give "<module>_ffr", e.g. "Request"
            // gives "request_ffr".
            paramap.put("subEntityModule", ((module.equalsIgnoreCase("cm")) ? module.toLowerCase() + "ffr" : module.toLowerCase() + "_ffr"));
            // Template rules whose RULETYPE is not "2" get the template id in the module name. For
            // example module "Request", template 5 and EVENTTYPE "ONLOAD" give "request_5_onload".
            if (templateId != 0 && templateId != -1 && !ruleObject.optString("RULETYPE").equals("2")) {
                submodule = module + "_" + templateId + "_";
            } else {
                submodule = module + "_";
            }

            if (ruleObject.has("ruleIds")) {
                // ruleIds must be a Java String[] placed directly in the JSONObject. A JSONArray
                // here fails the cast.
                String[] ruleIds = (String[]) ruleObject.get("ruleIds");
                for (int i = 0; i < ruleIds.length; i++) {
                    // The diff list is fresh for each rule. paramap is shared across iterations,
                    // so keys set in an earlier pass, such as userAuditParams, stay unless
                    // overwritten.
                    fieldDiffArrayList = new ArrayList<>();
                    // getJSONObject throws if the id is not among the fetched rules, which stops
                    // the remaining ids.
                    paramap.put("moduleName", (submodule + rules.getJSONObject(ruleIds[i]).optString("EVENTTYPE")).toLowerCase());
                    String ruleName = rules.getJSONObject(ruleIds[i]).optString("RULENAME");
                    paramap.put("currentValue", ruleName);
                    paramap.put("entityId", new Long(ruleIds[i]));
                    // For a delete the name moves from currentValue to previousValue.
                    if ("delete".equals(paramap.get("operation"))) {
                        paramap.remove("currentValue");
                        paramap.put("previousValue", ruleName);
                    }
                    // The previous enabled state is taken as the inverse of the new one.
                    if ("edit".equals(paramap.get("operation")) && ruleObject.has("enable")) {
                        fieldDiffArrayList.add(new FieldDiff("is_enabled", !ruleObject.getBoolean("enable"), ruleObject.getBoolean("enable")));
                    }
                    fieldDiffArrayList.add(new FieldDiff("name", null, ruleName));
                    // "change" matches in any case, while "CM" must match exactly.
                    if ("change".equalsIgnoreCase(module)) {
                        Map<String, Object> userAuditParams = new HashMap<>();
                        userAuditParams.put("module", "change_template");
                        userAuditParams.put("sub_module", "change_fafr");
                        userAuditParams.put("module_id", templateId);
                        userAuditParams.put("sub_module_id", new Long(ruleIds[i]));
                        userAuditParams.put("name", ruleName);
                        userAuditParams.put("operation", paramap.get("operation"));
                        userAuditParams.put("mode", "application");
                        paramap.put("userAuditParams", userAuditParams);
                    } else if (module.equals("CM")) {
                        Map<String, Object> userAuditParams = new HashMap<>();
                        userAuditParams.put("module", "ffr");
                        userAuditParams.put("sub_module", "cmffr");
                        userAuditParams.put("module_id", new Long(ruleIds[i]));
                        userAuditParams.put("name", ruleName);
                        userAuditParams.put("operation", paramap.get("operation"));
                        userAuditParams.put("mode", "application");
                        paramap.put("userAuditParams", userAuditParams);
                    }
                    AdminAuditHistoryUtil.getInstance().populateAdminAuditHistory(fieldDiffArrayList, null, paramap);
                }
            } else {
                submodule = submodule + rules.getJSONObject(ruleId).optString("EVENTTYPE");
                paramap.put("moduleName", submodule.toLowerCase());
                String ruleName = rules.getJSONObject(ruleId).optString("RULENAME");
                paramap.put("currentValue", ruleName);
                paramap.put("name", ruleName);
                paramap.put("entityId", new Long(ruleId));
                fieldDiffArrayList.add(new FieldDiff("name", null, ruleName));
                if ("change".equalsIgnoreCase(module)) {
                    Map<String, Object> userAuditParams = new HashMap<>();
                    userAuditParams.put("module", "change_template");
                    userAuditParams.put("sub_module", "change_fafr");
                    userAuditParams.put("module_id", templateId);
                    userAuditParams.put("sub_module_id", ruleId);
                    userAuditParams.put("name", ruleName);
                    userAuditParams.put("operation", paramap.get("operation"));
                    userAuditParams.put("mode", "application");
                    paramap.put("userAuditParams", userAuditParams);
                }
                AdminAuditHistoryUtil.getInstance().populateAdminAuditHistory(fieldDiffArrayList, null, paramap);
            }
        }
    }

    /**
     * Turns stored ids into display names for the log. The raw JSON text of values is returned
     * when an exception occurs, or when no value maps (fields not listed below, such as SUBJECT).
     */
    private String getValueNames(String fieldName, JSONArray values) {
        String finalValues = values.toString(); //to return if an exception is caught
        final String NOT_SPECIFIED = "Not Specified";
        try {
            JSONArray valueNames = new JSONArray();
            for (int v = 0; v < values.length(); v++) {
                // Quotes are removed so values stored as quoted strings can still be parsed as
                // numbers.
                String value = values.get(v).toString().replaceAll("\"", "");
                if (fieldName.equals("MODE")) {
                    // This parse only rejects a non-numeric MODE value before the name lookup.
                    Long.parseLong(value); //sanity
                    String modeName = SDUtil.getModeName(Long.parseLong(value), NOT_SPECIFIED);
                    valueNames.put(modeName);
                } else if (!value.isEmpty() && (fieldName.equals("DUEBYDATE") || fieldName.equals("CREATEDDATE"))) {
                    Date date = new Date(Long.parseLong(value));
                    valueNames.put(date.toString());
                } else if (fieldName.equals("CATEGORY")) {
                    String categoryName = SDUtil.getCategoryName(Long.parseLong(value), NOT_SPECIFIED);
                    valueNames.put(categoryName);
                } else if (fieldName.equals("IMPACT")) {
                    long impactId = Long.parseLong(value);
                    // Id 0 means no impact was chosen.
                    if (impactId == 0) {
                        valueNames.put(NOT_SPECIFIED);
                    } else {
                        String impactName = (String) SDUtil.impactDefinition(impactId).get(impactId);
                        valueNames.put(impactName);
                    }
                } else if (fieldName.equals("ITEM")) {
                    long itemId = Long.parseLong(value);
                    if (itemId == 0) {
                        valueNames.put(NOT_SPECIFIED);
                    } else {
                        String itemName = SDUtil.getItemName(itemId, value);
                        Long subCategoryId = SDUtil.getSubCategoryId(itemId);
                        String subCategoryName = SDUtil.getSubCategoryName(subCategoryId, "");
                        Long categoryId = SDUtil.getCategoryId(subCategoryId);
                        String categoryName = SDUtil.getCategoryName(categoryId, "");
                        // Shown as item>>subcategory>>category, with empty text for a missing
                        // subcategory or category name.
                        valueNames.put(MessageFormat.format("{0}>>{1}>>{2}", itemName, subCategoryName, categoryName));
                    }
                } else if (fieldName.equals("LEVEL")) {
                    String levelName = SDUtil.getLevelName(Long.parseLong(value), NOT_SPECIFIED);
                    valueNames.put(levelName);
                } else if (fieldName.equals("PRIORITY")) {
                    String priorityName = SDUtil.getPriorityName(Long.parseLong(value), NOT_SPECIFIED);
                    valueNames.put(priorityName);
                } else if (fieldName.equals("REQUESTTYPE")) {
                    String requestTypeName = SDUtil.getRequestTypeName(Long.parseLong(value), NOT_SPECIFIED);
                    valueNames.put(requestTypeName);
                } else if (fieldName.equals("SERVICECATEGORY")) {
                    long sericeId = Long.parseLong(value);
                    if (sericeId == 0) {
                        valueNames.put(NOT_SPECIFIED);
                    } else {
                        String sericeName = (String) SDUtil.serviceDefinition(sericeId).get(sericeId);
                        valueNames.put(sericeName);
                    }
                } else if (fieldName.equals("STATUS")) {
                    // An unknown status falls back to the raw id text.
                    String statusName = SDUtil.getStatusName(Long.parseLong(value), value);
                    valueNames.put(statusName);
                } else if (fieldName.equals("SUBCATEGORY")) {
                    Long subCategoryId = Long.parseLong(value);
                    if (subCategoryId == 0) {
                        valueNames.put(NOT_SPECIFIED);
                    } else {
                        String subCategoryName = SDUtil.getSubCategoryName(subCategoryId, "");
                        Long categoryId = SDUtil.getCategoryId(subCategoryId);
                        String categoryName = SDUtil.getCategoryName(categoryId, "");
                        valueNames.put(MessageFormat.format("{0}>>{1}", subCategoryName, categoryName));
                    }
                } else if (fieldName.equals("TECHNICIAN")) {
                    String techName = SDUtil.getTechName(Long.parseLong(value), NOT_SPECIFIED);
                    valueNames.put(techName);
                } else if (fieldName.equals("URGENCY")) {
                    String urgencyName = SDUtil.getUrgencyName(Long.parseLong(value), NOT_SPECIFIED);
                    valueNames.put(urgencyName);
                } else if (fieldName.equals("APPROVALSTATUS")) {
                    // An unknown approval status shows as "-".
                    String approvalStatus = ApprovalUtil.getInstance().getApprStatusName(Long.parseLong(value), "-");
                    valueNames.put(approvalStatus);
                }
            }
            if (valueNames.length() > 0) {
                // Joins the names as plain text, e.g. ["High","Low"] becomes "High, Low". Quotes
                // inside names are removed too.
                finalValues = valueNames.toString().replaceAll("\",\"", ", ").replaceAll("\"", "");
            }
        } catch (Exception e) {
            logger.log(Level.INFO, "Exception in getNames & adding system error log of Field & Form Rules for template Id ::{0} of module :: {1}", new Object[]{values});
            logger.log(Level.SEVERE, e.getMessage(), e);
        }
        return finalValues;
    }
}
