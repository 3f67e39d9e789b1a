/*
 * Defines the attribute keys that flow-builder statements and connectors may carry, each bound to
 * a FieldType, and pairs every key with a validate hook for incoming values and a transform hook
 * for stored values. The interface's default validate only checks that the value parses as the
 * declared STRING, BOOLEAN or LONG type. The default transform turns JSONOBJECT and JSONARRAY
 * values into real JSON objects and turns blank or null values into null. Enum constants override
 * either hook when a key needs deeper checks against workflow meta, the statement list, entity
 * fields or portals. Some overrides switch the thread's helpdesk and the API context's current
 * portal for a lookup, then restore both in a finally block.
 */
package com.calvodex.sdpod.v3api.workflow.flow;

import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.FlowBuilderBean;
import com.calvodex.sdpod.v3api.bean.FlowStatementBean;
import com.calvodex.sdpod.v3api.bean.WFActionBean;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.entity.FieldType;
import com.calvodex.sdpod.v3api.entity.validator.FlowBuilderValidator;
import com.calvodex.sdpod.v3api.interfaces.EntityValidator;
import com.calvodex.sdpod.v3api.interfaces.EntityValidatorUtil;
import com.calvodex.sdpod.v3api.rule.RuleParser;
import com.calvodex.sdpod.v3api.rule.RuleParserException;
import com.calvodex.sdpod.v3api.rulevalidator.RuleValidator;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;
import com.calvodex.sdpod.v3api.utils.SDResourceBundle;
import com.calvodex.sdpod.v3api.workflow.WFLogger;
import com.calvodex.sdpod.v3api.workflow.config.WorkFlowConfig;
import com.calvodex.sdpod.v3api.workflow.signal.DefaultSignal;
import com.calvodex.sdpod.v3api.workflow.util.FlowBuilderUtil;
import com.calvodex.sdpod.v3api.workflow.util.WFRuleTransientObject;
import com.calvodex.sdpod.v3api.workflow.util.WorkFlowMetaDetails;
import com.calvodex.sdpod.v3api.workflow.util.WorkFlowRuleUtil;
import com.calvodex.servicedesk.v3api.utils.APICodes;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.Arrays;
import java.util.List;
import java.util.Optional;

import org.json.JSONArray;
import org.json.JSONObject;

public interface FlowBuilderAttributes {

    /**
     * Interface fields are implicitly static and final, so both nested enums and all their
     * constant bodies log through this single logger.
     */
    WFLogger WF_LOGGER = WFLogger.getLogger(FlowBuilderAttributes.class.getSimpleName());

    /**
     * Returns the type each constant was built with; the switches in the default validate and
     * transform branch on it.
     */
    FieldType getType();

    /**
     * Works on a copy built from toMap, so the parse checks never alter the caller's JSON. Types
     * other than STRING, BOOLEAN and LONG get no check here. A parse failure is reported through
     * FlowBuilderUtil.throwWorkFlowError, and true is returned whenever nothing is thrown.
     */
    default boolean validate(WorkFlowConfig config, FlowBuilderBean workflowBean, EntityBeanObject statementBean, JSONObject attributeKeyValJSON) throws Exception {
        JSONObject attributeJSON = new JSONObject(attributeKeyValJSON.toMap());

        // This read sits outside the try, so a missing or non-string key raises the raw org.json
        // exception instead of the localized workflow error.
        String key = attributeJSON.getString("key");

        try {
            switch (getType()) {
                case STRING:
                    // Each getter is called only for its parse check. In org.json, getString
                    // rejects a number such as 5, getBoolean accepts a Boolean or the text
                    // "true"/"false" in any case, and getLong accepts a number or numeric text.
                    attributeJSON.getString("value");
                    break;
                case BOOLEAN:
                    attributeJSON.getBoolean("value");
                    break;
                case LONG:
                    attributeJSON.getLong("value");
                    break;
            }
        } catch (Exception e) {
            // Every exception from the parse, whatever its kind, becomes the localized
            // invalid-attribute-value message, filled with the literal "value" and the attribute
            // key.
            String errorMessage = SDPAPIUtil.getI18NString("sdp.admin.workflow.statement.invalidattributevalue", new Object[]{"value", key});
            FlowBuilderUtil.throwWorkFlowError(errorMessage, (FlowStatementBean) statementBean, null, null, workflowBean.getStatementList(), APICodes.CodeEnum.WORKFLOW_ERROR.getCode());
        }
        return true;
    }

    /**
     * Rewrites "value" in place on the given JSON. A null, JSONObject.NULL or blank value becomes
     * null, and org.json's put with null removes the key entirely. Types without a case here keep
     * their value unchanged.
     */
    default void transform(WorkFlowConfig config, EntityBeanObject stOrCnBean, JSONObject attributeKeyValJSON) throws Exception {
        switch (getType()) {
            case JSONOBJECT: {
                Object value = attributeKeyValJSON.get("value");
                // An existing JSONObject is kept as it is, and any other value is parsed from its
                // text, for example "{\"x\":10}" becomes an object with x = 10. Text that is not
                // an object makes the constructor throw.
                value = (value == null || value == JSONObject.NULL || value.toString().trim().equals("")) ? null : (value instanceof JSONObject) ? value : new JSONObject(value.toString());
                attributeKeyValJSON.put("value", value);
                break;
            }
            case JSONARRAY: {
                Object value = attributeKeyValJSON.get("value");
                // Same rule for arrays: "[1,2]" is parsed into a two-element JSONArray, and an
                // existing JSONArray is kept.
                value = (value == null || value == JSONObject.NULL || value.toString().trim().equals("")) ? null : (value instanceof JSONArray) ? value : new JSONArray(value.toString());
                attributeKeyValJSON.put("value", value);
                break;
            }
        }
    }

    /**
     * Constant names are the lowercase attribute keys used in the API; getValueForString
     * lowercases its input before valueOf, so the match ignores case.
     */
    enum FLOW_STATEMENT_ATTRIBUTES implements FlowBuilderAttributes {
        /**
         * The value's text form is parsed into a JSONObject, and the result of
         * FlowBuilderUtil.validateCoordinates becomes the validation result, so this key can
         * return false instead of throwing.
         */
        position(FieldType.JSONOBJECT) {
            public boolean validate(WorkFlowConfig config, FlowBuilderBean workflowBean, EntityBeanObject statementBean, JSONObject attributeKeyValJSON) throws Exception {
                JSONObject valueJSON = new JSONObject(attributeKeyValJSON.get("value").toString());
                return FlowBuilderUtil.validateCoordinates(String.valueOf(attributeKeyValJSON.get("key")), valueJSON, statementBean, workflowBean.getStatementList());
            }
        },
        criteria(FieldType.CRITERIA) {
            // Normalises the criteria into an array: a blank value becomes null, a single object
            // is wrapped, and every object is transformed recursively against the statement's
            // module entity.
            @Override
            public void transform(WorkFlowConfig config, EntityBeanObject stOrCnBean, JSONObject attributeKeyValJSON) throws Exception {
                String moduleName = ((FlowStatementBean) stOrCnBean).getModuleName();
                Object value = attributeKeyValJSON.get("value");
                value = value != null && value != JSONObject.NULL && !value.toString().trim().equals("") ? value : null;
                if (value != null) {
                    // The charAt call is reached only for non-blank text because of the check
                    // above. Text starting with '{' is wrapped, so {"field":"status"} becomes
                    // [{"field":"status"}], and array text is parsed directly.
                    JSONArray criteriaArr = (value.toString().trim().charAt(0) == '{') ? new JSONArray().put(new JSONObject(value.toString())) : new JSONArray(value.toString());
                    int criteriaArrLen = criteriaArr.length();
                    for (int i = 0; i < criteriaArrLen; i++) {
                        JSONObject criteriaObj = criteriaArr.getJSONObject(i);
                        // getJSONObject throws for elements that are not objects, so this check
                        // only skips JSONObject.NULL-like values that get past it.
                        if (criteriaObj != null && !JSONObject.NULL.equals(criteriaObj)) {
                            transformCriteria(criteriaObj, Entity.getByName(moduleName));
                        }
                    }
                    // The stored value is the normalised array even when the input was a single
                    // object.
                    value = criteriaArr;
                }
                attributeKeyValJSON.put("value", value);

            }

            // Applies the module's WorkFlowRuleUtil transformation to one node, then walks its
            // "children" array depth-first with no depth limit. The same entity is passed as both
            // field entity and base entity at every level.
            private void transformCriteria(JSONObject criteria, Entity fieldEntity) throws Exception {
                if (criteria != null && !JSONObject.NULL.equals(criteria)) {
                    ((WorkFlowRuleUtil) WorkFlowRuleUtil.getInstance(fieldEntity.getName()).get()).transformCriteria(criteria, fieldEntity, fieldEntity);
                    if (criteria.has("children")) {
                        JSONArray nestedCriteria = criteria.getJSONArray("children");
                        int nestedCriteriaLen = nestedCriteria.length();
                        for (int j = 0; j < nestedCriteriaLen; j++) {
                            JSONObject criterion = nestedCriteria.getJSONObject(j);
                            transformCriteria(criterion, fieldEntity);
                        }
                    }
                }

            }

            // Validation expects the value as array text. It reads the statement's condition_type
            // attribute, rejects an empty array only for the "criteria" condition type, applies
            // the size limits, and then parses the rule when meta exists for this statement type.
            @Override
            public boolean validate(WorkFlowConfig config, FlowBuilderBean workflowBean, EntityBeanObject statementBean, JSONObject attributeKeyValJSON) throws Exception {
                JSONArray criteriaJSON = new JSONArray(attributeKeyValJSON.get("value").toString());
                // The statement must already hold a condition_type attribute. Its value is
                // compared as text, so "criteria_custom_function" allows an empty criteria array.
                String conditionType = ((FlowStatementBean) statementBean).getStatementAttributeVal(condition_type).toString();

                if ("criteria".equals(conditionType) && criteriaJSON.isEmpty()) {
                    throw new SDPAPIException("sdp.common.error.empty", new Object[]{"criteria"}, 4001, "criteria");
                }

                // 30 rows are allowed at the top level, and each nested "children" array at any
                // depth is allowed 10.
                validateFieldsInCriteria(criteriaJSON, 30);

                WorkFlowMetaDetails workFlowMetaDetails = WorkFlowRuleUtil.getWorkFlowMetaDetailsObject(APIContext.getAPIRequest());
                // The meta key is the statement type name lowercased plus "_criteria", so a type
                // named "Condition" looks up "condition_criteria".
                String type = ((FlowStatementBean) statementBean).getTypeName().toLowerCase() + "_criteria";

                List<FlowStatementBean> statementList = workflowBean.getStatementList();
                // indexOf relies on equals, so the statement must be in the workflow's list; the
                // instance found there is the one used in error reporting.
                FlowStatementBean stmtBean = statementList.get(statementList.indexOf(statementBean));
                try {
                    // With no meta details for this key, parsing is skipped and validation
                    // succeeds after the size checks alone.
                    if (workFlowMetaDetails != null && workFlowMetaDetails.getMetaDetailsForKey(type) != null) {

                        // The meta output is loaded lazily, only on first use.
                        if (workFlowMetaDetails.getMetaDetailsForKey(type).getMetaOutput() == null) {
                            workFlowMetaDetails.getMetaDetailsForKey(type).loadMetaOutput();
                        }
                        // Marks this key as the current one on the shared meta details before the
                        // rule validator is built and the rule is parsed.
                        workFlowMetaDetails.setMetaKey(type);

                        Entity workFlowEntity = Entity.getByName(workflowBean.getEntityOrRelationName());
                        RuleValidator ruleValidator = WorkFlowRuleUtil.getRuleValidatorInstance(workFlowEntity, null, workflowBean, WorkFlowConfig.WorkFlowType.FLOW_BUILDER, config.getModule());
                        // The parsed rule is discarded; the call is made only for the
                        // RuleParserException it raises on invalid criteria.
                        RuleParser.getRule(criteriaJSON, ruleValidator);
                    }
                } catch (RuleParserException e) {
                    // Parser error code 401 is turned into the localized invalid-fields alert,
                    // which names the statement's type display name and its name. All other codes,
                    // and any 401 that gets past the workflow error, are rethrown unchanged.
                    if (e.getErrorCode() == 401) {
                        String errorMessage = SDResourceBundle.getI18nMsg("worklfow.invalid.fields.alert", new Object[]{stmtBean.getType().getDisplayName(), stmtBean.get("name")});
                        FlowBuilderUtil.throwWorkFlowError(errorMessage, stmtBean, null, null, statementList, APICodes.CodeEnum.WORKFLOW_ERROR.getCode());
                    }
                    throw e;
                }
                return true;
            }

            // Checks the length of each array before descending into it: 31 top-level rows fail
            // with MAX_LENGTH_EXCEEDED against the limit of 30, and a children array of 11 fails
            // against 10. getJSONObject throws if a row is not an object.
            private void validateFieldsInCriteria(JSONArray criteriaJSON, int limit) throws Exception {
                if (criteriaJSON.length() > limit) {
                    throw new SDPAPIException("api.max.limit.exceeded", limit, APICodes.CodeEnum.MAX_LENGTH_EXCEEDED.getCode(), "criteria");
                }
                for (int i = 0; i < criteriaJSON.length(); i++) {
                    JSONObject criteriaRow = criteriaJSON.getJSONObject(i);
                    if (criteriaRow.has("children")) {
                        validateFieldsInCriteria(criteriaRow.getJSONArray("children"), 10);
                    }
                }
            }
        },
        condition_type(FieldType.STRING) {
            // Only the three listed values are accepted, and the comparison is case-sensitive.
            // getString throws if the value is not text. The error message names the key and the
            // statement's name.
            @Override
            public boolean validate(WorkFlowConfig config, FlowBuilderBean workflowBean, EntityBeanObject statementBean, JSONObject attributeKeyValJSON) throws Exception {
                if (!Arrays.asList("criteria", "criteria_custom_function", "callback_custom_function").contains(attributeKeyValJSON.getString("value"))) {
                    String errorMessage = SDPAPIUtil.getI18NString("sdp.admin.workflow.statement.invalidattributevalue", new Object[]{attributeKeyValJSON.get("key"), statementBean.getString("name")});
                    FlowBuilderUtil.throwWorkFlowError(errorMessage, (FlowStatementBean) statementBean, null, null, workflowBean.getStatementList(), APICodes.CodeEnum.WORKFLOW_ERROR.getCode());
                }
                return true;
            }
        },
        /**
         * A plain text attribute: the default validate checks that the value is a string, and the
         * default transform leaves it unchanged.
         */
        help_text(FieldType.STRING),
        /**
         * These flags rely only on the default getBoolean parse check.
         */
        has_failure_option(FieldType.BOOLEAN), has_aborted_option(FieldType.BOOLEAN), wait_for_all_paths(FieldType.BOOLEAN),
        /**
         * Validated exactly like position: the object's coordinates are checked and their result
         * is returned.
         */
        size(FieldType.JSONOBJECT) {
            public boolean validate(WorkFlowConfig config, FlowBuilderBean workflowBean, EntityBeanObject statementBean, JSONObject attributeKeyValJSON) throws Exception {
                JSONObject valueJSON = new JSONObject(attributeKeyValJSON.get("value").toString());
                return FlowBuilderUtil.validateCoordinates(String.valueOf(attributeKeyValJSON.get("key")), valueJSON, statementBean, workflowBean.getStatementList());
            }
        },
        /**
         * Checked only when the value's is_enabled is true; getBoolean throws if it is missing. A
         * null action gives "action.unavailable", a non-sdp_action action is invalid, and for an
         * sdp_action the operation must support completion tracking in the portal it applies to.
         */
        await_action_completion(FieldType.JSONOBJECT) {
            public boolean validate(WorkFlowConfig config, FlowBuilderBean workflowBean, EntityBeanObject statementBean, JSONObject attributeKeyValJSON) throws Exception {
                boolean invalid = false;
                JSONObject valueJSON = new JSONObject(attributeKeyValJSON.get("value").toString());
                if (valueJSON.getBoolean("is_enabled")) {
                    WFActionBean actionBean = ((FlowStatementBean) statementBean).getAction();
                    if (actionBean != null && "sdp_action".equals(actionBean.getActionType())) {
                        String operation = actionBean.getSDPAction().getString("operation");
                        //validate action --> if returned json is null throw invalid.
                        Long sourcePortalID = MDHThreadLocal.getHelpdesk();
                        try {
                            // When the action has no applies_to_portal, the current helpdesk is
                            // used.
                            Long appliesToPortal = actionBean.getSDPAction().optLong("applies_to_portal", sourcePortalID);
                            // The target portal must be a known helpdesk and must not be retired;
                            // otherwise the retired-operation error is raised.
                            if (!MDHSettings.getInstance().getHelpdeskDetails().containsKey(appliesToPortal) || MDHSettings.getInstance().isRetiredHelpdesk(appliesToPortal)) {
                                String errorMessage = SDPAPIUtil.getI18NString("sdp.action.retired.operation");
                                FlowBuilderUtil.throwWorkFlowError(errorMessage, (FlowStatementBean) statementBean, null, null, workflowBean.getStatementList(), APICodes.CodeEnum.WORKFLOW_ERROR.getCode());
                            }
                            // A null operation definition means the action cannot be awaited, so
                            // the flag is set and reported at the end.
                            JSONObject operationJSON = WorkFlowRuleUtil.getSDPActionOperation(operation, workflowBean.getModuleName(), actionBean.getSDPAction().getLong("applies_to_portal"));
                            if (null == operationJSON) {
                                invalid = true;
                            } else {
                                // Switches the thread's helpdesk and the API context's portal to
                                // the target portal, so that the entity and field lookups below
                                // run while that portal is current.
                                MDHThreadLocal.setHelpdeskId(appliesToPortal);
                                APIContext.storeCurrentPortal(appliesToPortal.toString());
                                Entity operationEntity = Entity.getByName(operationJSON.getString("entity"));
                                // showCompleted can come from "configurations", which is read
                                // through its text form, or from "config". Either one enables the
                                // status-field check.
                                boolean showCompleted = operationJSON.has("configurations") && !JSONObject.NULL.equals(operationJSON.get("configurations")) ?
                                        new JSONObject(String.valueOf(operationJSON.get("configurations"))).optBoolean("showCompleted") : false;
                                if ((operationJSON.has("config") && operationJSON.getJSONObject("config").optBoolean("showCompleted")) || showCompleted) {
                                    // The status field is "status" by default. It is replaced by
                                    // the value's field.id when given, otherwise by the status
                                    // field name of the entity's default workflow configuration,
                                    // if one exists.
                                    String statusField = "status";
                                    if (valueJSON.has("field")) {
                                        JSONObject field = valueJSON.getJSONObject("field");
                                        statusField = field.getString("id");
                                    } else {
                                        Optional<WorkFlowConfig> workFlowConfig = WorkFlowConfig.getEntityDefaultConf(operationEntity.getName());
                                        if (workFlowConfig.isPresent()) {
                                            statusField = workFlowConfig.get().getStatusFieldName();
                                        }
                                    }

                                    Field statusReferField = EntityFields.getFieldByName(operationEntity, statusField);
                                    // The chosen field must exist on the operation entity and must
                                    // reference the "status" entity; otherwise the error names the
                                    // field and the attribute key.
                                    if (statusReferField == null || !statusReferField.getRefEntityName().equals("status")) {
                                        String errorMessage = SDPAPIUtil.getI18NString("sdp.admin.workflow.statement.invalidattributevalue", new Object[]{statusField, attributeKeyValJSON.get("key")});
                                        FlowBuilderUtil.throwWorkFlowError(errorMessage, (FlowStatementBean) statementBean, null, null, workflowBean.getStatementList(), APICodes.CodeEnum.WORKFLOW_ERROR.getCode());
                                    }
                                } else if (((operationJSON.has("configurations") && operationJSON.getJSONObject("configurations").optBoolean("showVerified")) ||
                                        (operationJSON.has("config") && operationJSON.getJSONObject("config").optBoolean("showVerified"))) && operationEntity.getName().equals("checklist")) {
                                    // Checklist operations that offer showVerified are accepted
                                    // without any status-field check.
                                    invalid = false;
                                } else {
                                    // Operations that track neither completion nor verification
                                    // cannot be awaited.
                                    invalid = true;
                                }
                            }
                        } finally {
                            // Runs on success and on any thrown error, so the caller's helpdesk
                            // and portal are always put back.
                            MDHThreadLocal.setHelpdeskId(sourcePortalID);
                            APIContext.storeCurrentPortal(sourcePortalID.toString());
                        }
                    } else if (actionBean == null) {
                        String errorMessage = SDPAPIUtil.getI18NString("action.unavailable");
                        FlowBuilderUtil.throwWorkFlowError(errorMessage, (FlowStatementBean) statementBean, null, null, workflowBean.getStatementList(), APICodes.CodeEnum.WORKFLOW_ERROR.getCode());
                    } else {
                        invalid = true;
                    }
                }
                // The one place where the accumulated invalid flag is reported, using the generic
                // invalid-field-value message with the attribute key.
                if (invalid) {
                    String errorMessage = SDPAPIUtil.getI18NString("invalid.field.value", new Object[]{attributeKeyValJSON.get("key")});
                    FlowBuilderUtil.throwWorkFlowError(errorMessage, (FlowStatementBean) statementBean, null, null, workflowBean.getStatementList(), APICodes.CodeEnum.WORKFLOW_ERROR.getCode());
                }
                return true;
            }

            // When the statement has an action, tries to resolve the value's field.id on the
            // operation entity and builds an {id, name} field from it. The JSONOBJECT default
            // transform runs in every case.
            @Override
            public void transform(WorkFlowConfig config, EntityBeanObject stOrCnBean, JSONObject attributeKeyValJSON) throws Exception {
                JSONObject valueJSON = new JSONObject(attributeKeyValJSON.get("value").toString());
                WFActionBean actionBean = ((FlowStatementBean) stOrCnBean).getAction();
                if (actionBean != null) {
                    String operation = actionBean.getSDPAction().getString("operation");
                    Long sourcePortalID = MDHThreadLocal.getHelpdesk();
                    try {
                        Long appliesToPortal = actionBean.getSDPAction().optLong("applies_to_portal", sourcePortalID);
                        MDHThreadLocal.setHelpdeskId(appliesToPortal);
                        APIContext.storeCurrentPortal(appliesToPortal.toString());
                        Entity operationEntity = null;
                        // The entity name is the text after the first underscore of the operation,
                        // so "close_request" gives "request". With no underscore, indexOf returns
                        // -1 and the whole operation text is used.
                        String opEntityString = operation.substring(operation.indexOf("_") + 1);
                        try {
                            operationEntity = Entity.getByName(opEntityString);
                        } catch (Exception e) {
                            // A failed entity lookup is only logged as a warning, and the field is
                            // then left as given.
                            WF_LOGGER.logWarning("Entity Cannot be fetched while transforming SDPAction Attribute -" + FLOW_STATEMENT_ATTRIBUTES.await_action_completion + "  for Entity : " + opEntityString, e);
                        }
                        if (operationEntity != null && valueJSON.has("field")) {
                            String statusField = valueJSON.getJSONObject("field").getString("id");
                            Field statusFieldInEntity = EntityFields.getFieldByName(operationEntity, statusField);
                            if (statusFieldInEntity != null) {
                                // Builds {id, name}, with name taken from the entity's field
                                // definition for that id.
                                JSONObject field = new JSONObject().put("id", statusField).put("name", statusFieldInEntity.getName());
                                valueJSON.putOpt("field", field);
                            }
                        }
                    } finally {
                        MDHThreadLocal.setHelpdeskId(sourcePortalID);
                        APIContext.storeCurrentPortal(sourcePortalID.toString());
                        // Placed in finally so the default JSONOBJECT normalisation runs whether
                        // or not the field lookup succeeds.
                        super.transform(config, stOrCnBean, attributeKeyValJSON);
                    }
                } else {
                    // Without an action, only the default normalisation applies.
                    super.transform(config, stOrCnBean, attributeKeyValJSON);
                }
            }
        },
        await_action_overdue(FieldType.JSONOBJECT) {
            // Mirrors await_action_completion for overdue tracking. Here the operation is looked
            // up before the portal switch and reads applies_to_portal with getLong, which throws
            // if the key is missing. The error is reported inside the is_enabled block.
            public boolean validate(WorkFlowConfig config, FlowBuilderBean workflowBean, EntityBeanObject statementBean, JSONObject attributeKeyValJSON) throws Exception {
                boolean invalid = false;
                JSONObject valueJSON = new JSONObject(attributeKeyValJSON.get("value").toString());
                if (valueJSON.getBoolean("is_enabled")) {
                    WFActionBean actionBean = ((FlowStatementBean) statementBean).getAction();
                    if (actionBean != null && "sdp_action".equals(actionBean.getActionType())) {
                        String operation = actionBean.getSDPAction().getString("operation");
                        JSONObject operationJSON = WorkFlowRuleUtil.getSDPActionOperation(operation, workflowBean.getModuleName(), actionBean.getSDPAction().getLong("applies_to_portal"));
                        Long sourcePortalID = MDHThreadLocal.getHelpdesk();
                        try {
                            Long appliesToPortal = actionBean.getSDPAction().optLong("applies_to_portal", sourcePortalID);
                            MDHThreadLocal.setHelpdeskId(appliesToPortal);
                            APIContext.storeCurrentPortal(appliesToPortal.toString());
                            if (null == operationJSON) {
                                invalid = true;
                            } else {
                                Entity operationEntity = Entity.getByName(operationJSON.getString("entity"));
                                // The flag is spelled "showOverDue" in both "configurations" and
                                // "config".
                                boolean showOverdue = operationJSON.has("configurations") && !JSONObject.NULL.equals(operationJSON.get("configurations")) ?
                                        new JSONObject(String.valueOf(operationJSON.get("configurations"))).optBoolean("showOverDue") : false;
                                if ((operationJSON.has("config") && operationJSON.getJSONObject("config").optBoolean("showOverDue")) || showOverdue) {
                                    // The field name defaults to DefaultSignal.OVERDUE lowercased
                                    // and is replaced by the entity default configuration's status
                                    // field name when one exists. The operation is invalid if the
                                    // entity has no field with that name.
                                    String overdueFieldName = DefaultSignal.OVERDUE.name().toLowerCase();
                                    Optional<WorkFlowConfig> workFlowConfig = WorkFlowConfig.getEntityDefaultConf(operationEntity.getName());
                                    if (workFlowConfig.isPresent()) {
                                        overdueFieldName = workFlowConfig.get().getStatusFieldName();
                                    }
                                    if (EntityFields.getFieldByName(operationEntity, overdueFieldName) == null) {
                                        invalid = true;
                                    }
                                } else {
                                    invalid = true;
                                }
                            }
                        } finally {
                            MDHThreadLocal.setHelpdeskId(sourcePortalID);
                            APIContext.storeCurrentPortal(sourcePortalID.toString());
                        }
                    } else if (actionBean == null) {
                        String errorMessage = SDPAPIUtil.getI18NString("action.unavailable");
                        FlowBuilderUtil.throwWorkFlowError(errorMessage, (FlowStatementBean) statementBean, null, null, workflowBean.getStatementList(), APICodes.CodeEnum.WORKFLOW_ERROR.getCode());
                    } else {
                        invalid = true;
                    }
                    if (invalid) {
                        String errorMessage = SDPAPIUtil.getI18NString("invalid.field.value", new Object[]{attributeKeyValJSON.get("key")});
                        FlowBuilderUtil.throwWorkFlowError(errorMessage, (FlowStatementBean) statementBean, null, null, workflowBean.getStatementList(), APICodes.CodeEnum.WORKFLOW_ERROR.getCode());
                    }
                }
                return true;
            }
        },
        state_value(FieldType.REFERED_FIELD) {
            // Resolves the WFFlowNode helper from the request's workflow base data into a field of
            // the statement's module. It replaces the value with that field's rule display value
            // and then with the transformed state value. If the flow node or module is null, only
            // blank normalisation happens.
            @Override
            public void transform(WorkFlowConfig config, EntityBeanObject stOrCnBean, JSONObject attributeKeyValJSON) throws Exception {
                Object value = attributeKeyValJSON.get("value");
                String moduleName = ((FlowStatementBean) stOrCnBean).getModuleName();
                value = value != null && value != JSONObject.NULL && !value.toString().trim().equals("") ? value : null;
                String flowNode = (String) WorkFlowRuleUtil.getWorkFlowBaseData(APIContext.getAPIRequest()).getDataFromHelpers("WFFlowNode");
                if (flowNode != null && moduleName != null) {
                    Field fieldObj = APIFrameworkUtil.getFieldForXPath(Entity.getByName(moduleName), flowNode);
                    if (fieldObj == null) {
                        String errorMessage = SDPAPIUtil.getI18NString("sdp.admin.workflow.statement.invalidfield",
                                new Object[]{flowNode, moduleName});
                        // A flow node that does not resolve to a field fails with code 4001
                        // against "statements".
                        throw new SDPAPIException(errorMessage, 4001, "statements");
                    }
                    value = ((WorkFlowRuleUtil) WorkFlowRuleUtil.getInstance(moduleName).get()).getDisplayValueForRule(fieldObj, flowNode, value);
                    // The display value must be a JSONObject for this cast to succeed.
                    value = FlowBuilderUtil.getTransformedStateValue(fieldObj, (JSONObject) value);
                }
                attributeKeyValJSON.put("value", value);

            }

            @Override
            public boolean validate(WorkFlowConfig config, FlowBuilderBean workflowBean, EntityBeanObject statementBean, JSONObject attributeKeyValJSON) throws Exception {
                APIRequest apiRequest = APIContext.getAPIRequest();
                WorkFlowMetaDetails workFlowMetaDetails = WorkFlowRuleUtil.getWorkFlowMetaDetailsObject(apiRequest);
                Long stateId = new JSONObject(attributeKeyValJSON.get("value").toString()).getLong("id");
                String stateFieldName = config.getStatusFieldName().isEmpty() ? workflowBean.getString("state_field_api_key") : config.getStatusFieldName();
                String moduleName = workFlowMetaDetails.getModuleName();
                EntityValidator entityValidatorInstance = EntityValidatorUtil.getEntityValidatorInstance(apiRequest.entity);
                // The extra state-field check runs only when the request entity's validator is a
                // FlowBuilderValidator.
                if (entityValidatorInstance instanceof FlowBuilderValidator) {
                    ((FlowBuilderValidator) entityValidatorInstance).isValidStateField(config, stateFieldName, moduleName);
                }


                // Reads statements.fields.type.fields.<statement type lowercased>.href from the
                // workflow meta; getJSONObject throws if any level is missing.
                JSONObject workflowMeta = (JSONObject) workFlowMetaDetails.getMetaDetailsForKey(apiRequest.entity.getName()).getMetaOutput();
                JSONObject statementTypesMeta = workflowMeta.getJSONObject("statements").getJSONObject("fields").getJSONObject("type")
                        .getJSONObject("fields");
                String statementName = ((FlowStatementBean) statementBean).getTypeName().toLowerCase();
                String url = statementTypesMeta.getJSONObject(statementName).getString("href");
                JSONArray searchCriteria = new JSONArray();
                // For state 42 this builds [{"field":"id","values":42,"condition":"is"}].
                searchCriteria.put(new JSONObject().put("field", "id").put("values", stateId).put("condition", "is"));
                Field stateField = APIFrameworkUtil.getFieldForXPath(Entity.getByName(moduleName), stateFieldName);
                String stateFieldDisplayName = null;
                // The display name stays null when the state field cannot be resolved on the
                // module entity.
                if (stateField != null) {
                    stateFieldDisplayName = stateField.getDisplayValue();
                }
                FlowBuilderUtil.validateAllowedValues(url, searchCriteria, new JSONArray().put(stateId), stateFieldName, stateFieldDisplayName, (FlowStatementBean) statementBean, workflowBean.getStatementList());
                return true;
            }
        },
        name(FieldType.STRING),
        field(FieldType.REFERED_FIELD) {
            // Acts only on SWITCH statements with a non-blank value: the statement's name is set
            // to the display value of the field named by its own field attribute. The attribute
            // JSON itself is not rewritten.
            @Override
            public void transform(WorkFlowConfig config, EntityBeanObject stOrCnBean, JSONObject attributeKeyValJSON) throws Exception {
                Object value = attributeKeyValJSON.get("value");
                String moduleName = ((FlowStatementBean) stOrCnBean).getModuleName();
                value = value != null && value != JSONObject.NULL && !value.toString().trim().equals("") ? value.toString() : null;
                FlowStatementBean statementBean = (FlowStatementBean) stOrCnBean;
                if (statementBean.getType() == WFStatement.STATEMENT_TYPES.SWITCH && value != null) {
                    Object fieldName = statementBean.getStatementAttributeVal(field);
                    if (fieldName != null) {
                        Field fieldObj = APIFrameworkUtil.getFieldForXPath(Entity.getByName(moduleName), fieldName.toString());
                        statementBean.setName(fieldObj.getDisplayValue());
                    }
                }
            }

            @Override
            public boolean validate(WorkFlowConfig config, FlowBuilderBean workflowBean, EntityBeanObject statementBean, JSONObject attributeKeyValJSON) throws Exception {
                String fieldName = attributeKeyValJSON.get("value").toString();
                WorkFlowMetaDetails workFlowMetaDetails = WorkFlowRuleUtil.getWorkFlowMetaDetailsObject(APIContext.getAPIRequest());
                String type = ((FlowStatementBean) statementBean).getTypeName().toLowerCase();
                if (workFlowMetaDetails != null && workFlowMetaDetails.getMetaDetailsForKey(type) != null) {
                    // The meta output is loaded lazily, only on first use.
                    if (workFlowMetaDetails.getMetaDetailsForKey(type).getMetaOutput() == null) {
                        workFlowMetaDetails.getMetaDetailsForKey(type).loadMetaOutput();
                    }
                    Entity moduleEntity = Entity.getByName(workflowBean.getModuleName());
                    if (!((WorkFlowRuleUtil) WorkFlowRuleUtil.getInstance(moduleEntity.getName()).get()).validateFieldBasedOnMeta(fieldName, fieldName, moduleEntity, (JSONObject) workFlowMetaDetails.getMetaDetailsForKey(type).getMetaOutput(), true)) {
                        String errorMessage = SDPAPIUtil.getI18NString("sdp.admin.workflow.statement.invalidfieldentity", new Object[]{attributeKeyValJSON.get("key").toString()});
                        FlowBuilderUtil.throwWorkFlowError(errorMessage, (FlowStatementBean) statementBean, null, null, workflowBean.getStatementList(), APICodes.CodeEnum.WORKFLOW_ERROR.getCode());
                    }
                    return true;
                }
                return false;
            }
        },
        options(FieldType.JSONARRAY) {
            // Each option must be a JSONObject. An option with a non-null id is replaced by its
            // rule display value. The primary key, which is the field's reference field or "name",
            // is then moved into display_value.
            @Override
            public void transform(WorkFlowConfig config, EntityBeanObject stOrCnBean, JSONObject attributeKeyValJSON) throws Exception {
                Object value = attributeKeyValJSON.get("value");
                String moduleName = ((FlowStatementBean) stOrCnBean).getModuleName();
                value = value != null && value != JSONObject.NULL && !value.toString().trim().equals("") ? value : null;
                FlowStatementBean statementBean = (FlowStatementBean) stOrCnBean;
                Object fieldName = statementBean.getStatementAttributeVal(field);
                if (fieldName != null && value != null) {
                    Field fieldObj = APIFrameworkUtil.getFieldForXPath(Entity.getByName(moduleName), fieldName.toString());
                    if (!(value instanceof JSONArray)) {
                        value = new JSONArray(value.toString());
                    }
                    JSONArray valArr = (JSONArray) value;
                    JSONArray newValArr = new JSONArray();
                    int valLen = valArr.length();
                    // Falls back to "name" when the statement's field attribute does not resolve
                    // to a field.
                    String primaryField = (fieldObj != null) ? fieldObj.getReferenceField() : "name";
                    for (int i = 0; i < valLen; i++) {
                        JSONObject option = (JSONObject) valArr.get(i);
                        JSONObject transformedOption = option;
                        if (!option.isNull("id")) {
                            // The transient object is flagged before each lookup, so the
                            // display-value call knows it was invoked from a workflow.
                            WFRuleTransientObject wfRuleTransientObject = WorkFlowRuleUtil.getWFRuleTransientObjFromAPIRequest(APIContext.getAPIRequest());
                            if (wfRuleTransientObject != null) {
                                wfRuleTransientObject.setInvokedFromWorkFlowForTransformValue(true);
                            }
                            transformedOption = (JSONObject) ((WorkFlowRuleUtil) WorkFlowRuleUtil.getInstance(moduleName).get()).getDisplayValueForRule(fieldObj, fieldName.toString(), option);
                        }
                        // With primaryField "name", {"id":null,"name":"Low"} skips the lookup and
                        // becomes {"id":null,"display_value":"Low"}. getString throws if neither
                        // the primary key nor "name" exists.
                        transformedOption.put("display_value", transformedOption.has(primaryField) ? transformedOption.getString(primaryField) : transformedOption.getString("name"));
                        transformedOption.remove(transformedOption.has(primaryField) ? primaryField : "name");
                        newValArr.put(transformedOption);
                    }
                    value = newValArr;
                }
                attributeKeyValJSON.put("value", value);
            }

            @Override
            public boolean validate(WorkFlowConfig config, FlowBuilderBean workflowBean, EntityBeanObject statementBean, JSONObject attributeKeyValJSON) throws Exception {
                JSONArray valueJSON = new JSONArray(attributeKeyValJSON.get("value").toString());
                if (valueJSON.isEmpty()) {
                    throw new SDPAPIException("common.validation", new Object[]{"common.values"}, 4001, attributeKeyValJSON.getString("key"));
                }
                // a default option takes one of the 25 allowed slots
                Optional defaultOption = ((FlowStatementBean) statementBean).getStatementAttribute(default_option);
                // By operator precedence, 25 options fail when a default option exists (25 > 24),
                // while without one only 26 or more fail.
                if (defaultOption.isPresent() && valueJSON.length() > 24 || valueJSON.length() > 25) {
                    String errorMessage = SDResourceBundle.getI18nMsg("attribute.max.limit.msg", new Object[]{25, "field"});
                    FlowBuilderUtil.throwWorkFlowError(errorMessage, (FlowStatementBean) statementBean, null, null, workflowBean.getStatementList(), APICodes.CodeEnum.WORKFLOW_ERROR.getCode());
                }
                String type = ((FlowStatementBean) statementBean).getTypeName().toLowerCase();
                ((FlowStatementBean) statementBean).getAttributes();
                // String.valueOf turns a missing field attribute into the text "null" rather than
                // failing here.
                String fieldName = String.valueOf(((FlowStatementBean) statementBean).getStatementAttributeVal(field));
                valueJSON = FlowBuilderUtil.transformEntityIds(valueJSON);
                FlowBuilderUtil.validateFieldAllowedValues(fieldName, valueJSON, type, (FlowStatementBean) statementBean, workflowBean.getStatementList());
                return true;
            }
        },
        default_option(FieldType.STRING) {
            // A default option name of up to 100 characters is accepted; 101 or more are reported
            // with the limit and the key.
            @Override
            public boolean validate(WorkFlowConfig config, FlowBuilderBean workflowBean, EntityBeanObject statementBean, JSONObject attributeKeyValJSON) throws Exception {
                String defaultOptionName = attributeKeyValJSON.get("value").toString();
                if (defaultOptionName.length() > 100) {
                    String errorMessage = SDResourceBundle.getI18nMsg("attribute.max.limit.msg", new Object[]{100, attributeKeyValJSON.get("key")});
                    FlowBuilderUtil.throwWorkFlowError(errorMessage, (FlowStatementBean) statementBean, null, null, workflowBean.getStatementList(), APICodes.CodeEnum.WORKFLOW_ERROR.getCode());
                }
                return true;
            }
        },
        transitions_order(FieldType.JSONARRAY) {

            @Override
            public boolean validate(WorkFlowConfig config, FlowBuilderBean workflowBean, EntityBeanObject statementBean, JSONObject attributeKeyValJSON) throws Exception {
                Object value = attributeKeyValJSON.get("value");
                value = value != null && value != JSONObject.NULL && !value.toString().trim().equals("") ? value : null;
                if (value != null) {
                    List statementKeys = FlowBuilderUtil.getFlowStatementList(workflowBean, "key", false);
                    JSONArray transitionOrderArr = new JSONArray(value.toString());
                    long transitionOrderArrLen = transitionOrderArr.length();
                    for (int i = 0; i < transitionOrderArrLen; i++) {
                        JSONObject transitionConnector = transitionOrderArr.getJSONObject(i);
                        // isNull is true for a missing key or JSONObject.NULL, so {"id":1} fails
                        // here.
                        if (transitionConnector.isNull("id") || transitionConnector.isNull("name")) {
                            throw new SDPAPIException(4001, attributeKeyValJSON.get("key").toString());
                        }
                        // {"id":1,"name":"a"} stops after the first check, while
                        // {"id":1,"name":"a","x":1} fails because it has neither a source nor a
                        // target.
                        if (transitionConnector.length() > 2) {
                            if (transitionConnector.isNull("source_statement") && transitionConnector.isNull("target_statement")) {
                                throw new SDPAPIException(4001, attributeKeyValJSON.get("key").toString());
                            }

                            if (!transitionConnector.isNull("source_statement")) {
                                String sourceKey = transitionConnector.getJSONObject("source_statement").getString("key");
                                if (!statementKeys.contains(sourceKey)) {
                                    throw new SDPAPIException(4001, attributeKeyValJSON.get("key").toString());
                                }

                            }
                            if (!transitionConnector.isNull("target_statement")) {
                                String sourceKey = transitionConnector.getJSONObject("target_statement").getString("key");
                                if (!statementKeys.contains(sourceKey)) {
                                    throw new SDPAPIException(4001, attributeKeyValJSON.get("key").toString());
                                }

                            }
                        }
                    }
                }
                return true;
            }
        },
        /**
         * Uses only the default boolean parse check.
         */
        is_horizontal_orientation(FieldType.BOOLEAN);

        /**
         * Set once by the constructor and returned by getType.
         */
        private FieldType fieldType;

        FLOW_STATEMENT_ATTRIBUTES(FieldType fieldType) {
            this.fieldType = fieldType;
        }

        /**
         * Lowercases first, so "Position" maps to position. An unknown name, or a null input whose
         * toLowerCase throws inside the try, is logged as severe and gives null.
         */
        public static FLOW_STATEMENT_ATTRIBUTES getValueForString(String type) {
            try {
                return valueOf(type.toLowerCase());
            } catch (Exception e) {
                WF_LOGGER.logSevere("Exception occurred while getting FLOW_STATEMENT_ATTRIBUTES value.", e);
            }
            return null;
        }

        /**
         * A null JSON, or a missing or JSONObject.NULL key, gives null without logging.
         */
        public static FLOW_STATEMENT_ATTRIBUTES getValueFromJSON(JSONObject attrJSON) {
            if (attrJSON != null && !attrJSON.isNull("key")) {
                return getValueForString(attrJSON.getString("key"));
            }
            return null;
        }

        @Override
        public FieldType getType() {
            return fieldType;
        }
    }


    /**
     * Connector attribute keys, looked up and validated the same way as the statement attributes.
     */
    enum FLOW_CONNECTOR_ATTRIBUTES implements FlowBuilderAttributes {
        vertices(FieldType.JSONARRAY) {

            @Override
            public boolean validate(WorkFlowConfig config, FlowBuilderBean workflowBean, EntityBeanObject connectorBean, JSONObject attributeKeyValJSON) throws Exception {
                Object value = attributeKeyValJSON.get("value");
                if (value != null) {
                    JSONArray verticesArr = new JSONArray(value.toString());
                    int verticesCount = verticesArr.length();
                    for (int i = 0; i < verticesCount; i++) {
                        JSONObject vertices = verticesArr.getJSONObject(i);
                        FlowBuilderUtil.validateCoordinates(String.valueOf(attributeKeyValJSON.getString("key")), vertices, connectorBean, workflowBean.getStatementList());
                    }
                }
                return true;
            }
        },
        /**
         * Only the default getLong parse check applies.
         */
        label_distance(FieldType.LONG),
        common_link_sources(FieldType.JSONARRAY) {
            // Every entry's "statement" must match a workflow statement, by key if it has one and
            // otherwise by id. If 2 of 3 entries match, 2 != 3 and the call throws 4001 with the
            // attribute key. An empty array passes.
            public boolean validate(WorkFlowConfig config, FlowBuilderBean workflowBean, EntityBeanObject connectorBean, JSONObject attributeKeyValJSON) throws Exception {
                JSONArray valueJSON = new JSONArray(attributeKeyValJSON.get("value").toString());
                int length = valueJSON.length();
                if (length > 0) {
                    List statementIds = FlowBuilderUtil.getFlowStatementList(workflowBean, "id", true);
                    List statementKeys = FlowBuilderUtil.getFlowStatementList(workflowBean, "key", true);
                    JSONObject linkSource;
                    int validSourcesCount = 0;
                    for (int i = 0; i < length; i++) {
                        linkSource = valueJSON.getJSONObject(i).getJSONObject("statement");
                        // A key that does not match falls through to the id test, so an entry with
                        // a stale key but a valid id still counts.
                        if (linkSource.has("key") && statementKeys.contains(linkSource.getString("key"))) {
                            validSourcesCount++;
                        } else if (linkSource.has("id") && statementIds.contains(linkSource.getLong("id"))) {
                            validSourcesCount++;
                        }
                    }
                    if (validSourcesCount != length) {
                        throw new SDPAPIException(4001, attributeKeyValJSON.get("key").toString());
                    }
                }
                return true;
            }
        };

        private FieldType fieldType;

        FLOW_CONNECTOR_ATTRIBUTES(FieldType fieldType) {
            this.fieldType = fieldType;
        }


        /**
         * Same lookup rule as the statement enum: lowercase the name first, log unknown names and
         * return null.
         */
        public static FLOW_CONNECTOR_ATTRIBUTES getValueForString(String type) {
            try {
                return valueOf(type.toLowerCase());
            } catch (Exception e) {
                WF_LOGGER.logSevere("Exception occurred while getting FLOW_CONNECTOR_ATTRIBUTES value.", e);
            }
            return null;
        }

        /**
         * A null JSON or a null key gives null without logging.
         */
        public static FLOW_CONNECTOR_ATTRIBUTES getValueFromJSON(JSONObject attrJSON) {
            if (attrJSON != null && !attrJSON.isNull("key")) {
                return getValueForString(attrJSON.getString("key"));
            }
            return null;
        }

        /**
         * Returns the type given at construction, which drives the default validate and transform.
         */
        @Override
        public FieldType getType() {
            return fieldType;
        }

    }


}
