/*
 * Checks workflow rule beans when they are added or updated through the API. validateAndPreProcess
 * first fills the request's workflow metadata with the module's details and the new bean's events,
 * then hands over to the parent. doFieldValidation loads the criteria metadata, runs the parent's
 * field checks, and then, on ADD or UPDATE, looks up the workflow configuration for the rule type
 * and passes it to validateRule. validateRule checks the criteria length, the events and the
 * actions. getRuleValidatorInstance hands that same request metadata to a
 * WorkFlowCriteriaValidator, so criteria variables are checked against the module's metadata and
 * the rule's events.
 */
package com.calvodex.sdpod.v3api.entity.validator;

import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.WFActionBean;
import com.calvodex.sdpod.v3api.bean.WFRuleBean;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.EntityHandler;
import com.calvodex.sdpod.v3api.handlerimpl.PreDefaultEntityHandler;
import com.calvodex.sdpod.v3api.rulevalidator.RuleValidator;
import com.calvodex.sdpod.v3api.workflow.config.RuleConfig;
import com.calvodex.sdpod.v3api.workflow.config.WorkFlowConfig;
import com.calvodex.sdpod.v3api.workflow.util.WorkFlowMetaDetails;
import com.calvodex.sdpod.v3api.workflow.util.WorkFlowRuleUtil;
import com.calvodex.servicedesk.v3api.utils.APICodes;

import java.util.ArrayList;
import java.util.Map;
import java.util.Optional;

import org.json.JSONArray;
import org.json.JSONObject;

public class WFRuleValidator extends DefaultEntityValidator {

    public WFRuleValidator(Entity entity) {
        super(entity);
    }

    @Override
    public void validateAndPreProcess(EntityBeanObject oldBean, EntityBeanObject newBean) throws Exception {
        // Null when the request carries no workflow metadata; in that case nothing is prepared and
        // only the parent's processing runs.
        WorkFlowMetaDetails wfMetaObject = WorkFlowRuleUtil.getWorkFlowMetaDetailsObject(APIContext.getAPIRequest());
        if(wfMetaObject != null) {
            Optional<WorkFlowRuleUtil> optionalWFRuleUtil = WorkFlowRuleUtil.getInstance(wfMetaObject.getModuleName());
            if(optionalWFRuleUtil.isPresent()) {
                WorkFlowRuleUtil wfRuleUtil = optionalWFRuleUtil.get();
                // Metadata is built first and the events are stored afterwards, so the events
                // survive on the request's metadata object; WorkFlowCriteriaValidator reads them
                // back through getEventsArr to decide whether old./new. variables are allowed.
                wfRuleUtil.buildWorkFlowMeta(APIContext.getAPIRequest()); //build workflow metadetails
                wfMetaObject.setEventsArr(((WFRuleBean)newBean).getEvents());
            }
        }
        // The parent runs only after the metadata has been prepared.
        super.validateAndPreProcess(oldBean, newBean);
    }

    @Override
    public boolean doFieldValidation(Map<String, FieldDiff> diff, APIRequest apiRequest, EntityBeanObject currentBean) throws Exception {
        WorkFlowMetaDetails wfMetaObject = WorkFlowRuleUtil.getWorkFlowMetaDetailsObject(apiRequest);
        // Criteria metadata is loaded before the parent's field checks run, and only when the
        // metadata object already has criteria details.
        if(wfMetaObject != null && wfMetaObject.getCriteriaMetaDetails() != null) {
            wfMetaObject.loadCriteriaMetaObject();
        }
        // The parent's result is returned unchanged; validateRule reports failures by throwing,
        // not through this flag.
        boolean isValid = super.doFieldValidation(diff, apiRequest, currentBean);
        if (apiRequest.operation == EntityOperation.ADD || apiRequest.operation == EntityOperation.UPDATE) {
            WFRuleBean currentWFRuleBean = (WFRuleBean) currentBean;
            // The module comes from the entity's "module" field default, not from the bean. If no
            // configuration exists for the rule type, the Optional is empty and validateRule
            // throws 4001 on rule_type.
            Optional<WorkFlowConfig> ruleConfigOpt = WorkFlowConfig.getWorkflowConf(apiRequest.entity.getFieldByName("module").getDefaultValue(), WorkFlowConfig.WorkFlowType.getValueForString(currentWFRuleBean.getRuleType()));
            this.validateRule(diff, apiRequest, currentWFRuleBean, ruleConfigOpt);
        }
        return isValid;
    }
    
	/**
	 * A NEGATE action must be the only action. For example, [negate] passes, while [negate, x]
	 * throws 4001 on "actions" when the loop reaches the negate entry. Each element is cast to
	 * WFActionBean. Entries whose action type is null or JSON null are skipped.
	 */
	protected void validateActionsArray(Map<String, FieldDiff> diff, WFRuleBean currentWFRuleBean, APIRequest apiRequest, JSONArray actions, RuleConfig ruleConfig) throws Exception {
    	for (int i = 0; i < actions.length(); i++) {
            WFActionBean actionBean = (WFActionBean) actions.getJSONObject(i);
            if (actionBean != null && actionBean.getActionType() != null && !JSONObject.NULL.equals(actionBean.getActionType())) {
            	WorkFlowConfig.ActionType actionType = WorkFlowConfig.ActionType.getValueForString(actionBean.getActionType());
        		if (actionType == WorkFlowConfig.ActionType.NEGATE && actions.length() > 1) {
        			throw new SDPAPIException("sdp.admin.rule.setaction.negate.selecterror", 4001, "actions");
        		}
            }
        }
	}

    @Override
    public RuleValidator getRuleValidatorInstance(Entity entityForRule, EntityBeanObject currentBean) throws SDPAPIException {
        // The handler is cast to PreDefaultEntityHandler; criteria are checked against the entity
        // it refers to for this bean.
        EntityHandler handler = (EntityHandler) entityForRule.getHandlerInstance();
        if (APIContext.getAPIRequest() != null) {
            WorkFlowMetaDetails details = WorkFlowRuleUtil.getWorkFlowMetaDetailsObject(APIContext.getAPIRequest());
            // With metadata, variables are checked against the criteria metadata and the events;
            // without it, they fall back to EntityRuleValidator's own checks.
            if (details != null){
                return new WorkFlowCriteriaValidator(((PreDefaultEntityHandler) handler).getRefferedEntity(currentBean), currentBean, details);
            }
        }
        return new WorkFlowCriteriaValidator(((PreDefaultEntityHandler) handler).getRefferedEntity(currentBean), currentBean);
    }

    /**
     * Skipped when the bean, its events or the config is null. A user-supplied
     * execute_on_first_match needs at least one event named "edited", compared without case. For
     * example, events [created] together with that flag throw 4001.
     */
    protected void validateEvents(Map<String, FieldDiff> diff, APIRequest apiRequest, WFRuleBean currentBean, RuleConfig ruleConfig) throws Exception {
        if (currentBean != null && currentBean.getEvents() != null && ruleConfig != null) {
            // validate events
            Optional<WorkFlowRuleUtil> ruleUtilObj = WorkFlowRuleUtil.getInstance(ruleConfig.getModule());
            ArrayList<String> eventNames = ruleUtilObj.get().getEventNamesAsList(currentBean.getEvents());
            if (currentBean.isUserGivenField("execute_on_first_match") && !eventNames.stream().anyMatch(eventName -> "edited".equalsIgnoreCase(eventName))) { //No I18N
                throw new SDPAPIException(4001, "execute_on_first_match");
            }
        }
    }

    /**
     * Checks run in a fixed order: config present, criteria length, events, actions. The first
     * failure throws and ends the check.
     */
    protected void validateRule(Map<String, FieldDiff> diff, APIRequest apiRequest, WFRuleBean currentBean, Optional<WorkFlowConfig> ruleConfigOpt) throws Exception {
        if (currentBean != null) {
            if (!ruleConfigOpt.isPresent()) {
                throw new SDPAPIException(4001, "rule_type");
            }

            Optional<WorkFlowRuleUtil> byModule = WorkFlowRuleUtil.getInstance(ruleConfigOpt.get().getModule());
            Long limit = byModule.get().getCriteriaLimit();
            // The limit comes from the rule's module. For example, with a limit of 10, criteria of
            // length 11 throw MAX_LENGTH_EXCEEDED and length 10 passes.
            if (currentBean.getCriteria() != null && currentBean.getCriteria().length() > limit) {
                throw new SDPAPIException(APICodes.CodeEnum.MAX_LENGTH_EXCEEDED.getCode(), "criteria");
            }
            // The config is cast to RuleConfig, so the lookup must return that subtype.
            validateEvents(diff, apiRequest, currentBean, (RuleConfig) ruleConfigOpt.get());
            // Actions are checked only when the key is present and the array is not null.
            if (currentBean.has("actions")) {
                JSONArray actions = currentBean.getActions();
                if (actions != null) {
                    validateActionsArray(diff, currentBean, apiRequest, actions, (RuleConfig) ruleConfigOpt.get());
                }
            }
        }
    }

    @Override
    protected boolean doNonEditableCheck(Field field, EntityOperation oper, Map<String, FieldDiff> diff, boolean isImport, EntityBeanObject currentBean) throws Exception {
        // "order" can never be supplied by the user on any operation; 4009 is thrown before the
        // parent's non-editable check runs.
        if ("order".equals(field.getName()) && currentBean.isUserGivenField(field.getName())) { //No I18N
            throw new SDPAPIException(4009, field.getName());
        }
        return super.doNonEditableCheck(field, oper, diff, isImport, currentBean);
    }
}
