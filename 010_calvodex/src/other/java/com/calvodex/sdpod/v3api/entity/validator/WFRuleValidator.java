/*
 * Validates workflow rules sent through the API, extending the default entity validator. validate
 * first applies a per-configuration cap on the number of rules when one is added, then runs the
 * base validation. doFieldValidation loads criteria meta and runs the base field checks. For add
 * and update it then resolves the rule configuration from the module (the extended module when
 * set) and the rule type. It checks criteria, events, execute_during and actions against that
 * configuration. Several overridden base checks return true without running the base check when
 * the bean is a sub rule, which exempts fields such as module, rule_type and order.
 */
package com.calvodex.sdpod.v3api.entity.validator;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.WFActionBean;
import com.calvodex.sdpod.v3api.bean.WFRuleBean;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.APIHandler;
import com.calvodex.sdpod.v3api.handlerimpl.DefaultEntityHandler;
import com.calvodex.sdpod.v3api.utils.customfunction.CustomFunctionUtil;
import com.calvodex.sdpod.v3api.workflow.WFLogger;
import com.calvodex.sdpod.v3api.workflow.config.RuleConfig;
import com.calvodex.sdpod.v3api.workflow.config.WorkFlowConfig;
import com.calvodex.sdpod.v3api.workflow.util.WorkFlowBaseData;
import com.calvodex.sdpod.v3api.workflow.util.WorkFlowMetaDetails;
import com.calvodex.sdpod.v3api.workflow.util.WorkFlowRuleUtil;
import com.calvodex.servicedesk.v3api.utils.APICodes;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.ArrayList;
import java.util.Map;
import java.util.Optional;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Every rejection throws SDPAPIException naming the field or path at fault, so the callers in the
 * base validator stop at the first failure.
 */
public class WFRuleValidator extends DefaultEntityValidator
{
	private static final Logger LOGGER = Logger.getLogger(WFRuleValidator.class.getName());
	private static final WFLogger WF_LOGGER = WFLogger.getLogger(WFRuleValidator.class.getSimpleName());
	
    public WFRuleValidator(Entity entity)
    {
        super(entity);
    }
    
    /**
     * Runs before the base pre-processing. When the request carries workflow meta details and a
     * rule util exists for their module, the meta is rebuilt from the request and then given the
     * incoming rule's events. Any exception is logged through WF_LOGGER and rethrown unchanged, so
     * callers still see the original failure.
     */
    @Override
    public void validateAndPreProcess(EntityBeanObject oldBean, EntityBeanObject newBean) throws Exception 
    {
    	try {
    		WorkFlowMetaDetails metaDet = WorkFlowRuleUtil.getWorkFlowMetaDetailsObject(APIContext.getAPIRequest());
    		WFRuleBean ruleBean = (WFRuleBean) newBean;
    		
    		if(metaDet != null) {
    			if(WorkFlowRuleUtil.getInstance(metaDet.getModuleName()).isPresent()) {
    				// Build WorkFlow meta details
    				WorkFlowRuleUtil.getInstance(metaDet.getModuleName()).get().buildWorkFlowMeta(APIContext.getAPIRequest());
    				metaDet.setEventsArr(ruleBean.getEvents());
    			}
    			
    		}
    		
    		// Applies to top-level rules only. If no event name equals "edited" (ignoring case),
    		// execute-on-first-match is forced off. For example, events [created] turn it off,
    		// while [Created, Edited] keep the value as sent.
    		if(!ruleBean.isSubRule()) {
    			ArrayList<String> eventNames = WorkFlowRuleUtil.getEventNamesAsList(ruleBean.getEvents());
    			if(eventNames.stream().anyMatch(eventName -> "edited".equalsIgnoreCase(eventName)) == false){
    				//Disable execute on first match if the edited event is not present
    				ruleBean.setExecuteOnFirstMatch(false);
    			}
    		}
    		
    		// Called last so the base pre-processing sees the adjusted execute-on-first-match
    		// flag.
    		super.validateAndPreProcess(oldBean, newBean);
    	}
    	catch(Exception e) {
    		WF_LOGGER.logSevere("Exception in WFRuleValidator.validateAndPreProcess", e);
    	    throw e;
    	}
		
	}
    
    /**
     * Criteria meta is loaded before the base field validation runs. The rule-specific checks only
     * run for ADD and UPDATE, and they report failure by throwing, so the returned flag is just
     * the base result.
     */
    @Override
    public boolean doFieldValidation(Map<String, FieldDiff> diff, APIRequest apiRequest, EntityBeanObject currentBean) throws Exception
    {
        WorkFlowMetaDetails metaDet = WorkFlowRuleUtil.getWorkFlowMetaDetailsObject(apiRequest);
        if(metaDet != null && metaDet.getCriteriaMetaDetails() != null) {
        	metaDet.loadCriteriaMetaObject();
        }
        boolean isValid = super.doFieldValidation(diff, apiRequest, currentBean);
        if (apiRequest.operation == EntityOperation.ADD || apiRequest.operation == EntityOperation.UPDATE)
        {
            WFRuleBean currentWFRuleBean = (WFRuleBean) currentBean;
            WorkFlowBaseData workFlowBaseData = WorkFlowRuleUtil.getWorkFlowBaseData(apiRequest, entity, currentWFRuleBean);
            // The configuration is looked up by the extended module name when it is non-null,
            // otherwise by the base module name.
            String module = workFlowBaseData.getExtendedModuleName() != null ? workFlowBaseData.getExtendedModuleName() : workFlowBaseData.getModuleName();
            Optional<WorkFlowConfig> ruleConfigOpt = WorkFlowRuleUtil.getWorkFlowConfig(module,currentWFRuleBean.getRuleType());
            // validateRule throws code 4001 on rule_type when a non-null bean has no matching
            // configuration, so the config is read here only after that check.
            validateRule(diff, apiRequest, currentWFRuleBean, ruleConfigOpt);
            // Sub rules skip the criteria-type check.
            if(!currentWFRuleBean.isSubRule())
            {
            	validateCriteriaType((RuleConfig)ruleConfigOpt.get(), currentWFRuleBean, diff);
            }
        }
        return isValid;
    }
    
    /**
     * Runs three checks in order. Field criteria must be supported when criteria are present. A
     * criteria custom function must be allowed by the config, must be valid for this rule, and
     * must not be combined with criteria. A rule with neither needs EMPTY_CRITERIA support.
     */
    protected void validateCriteriaType(RuleConfig ruleConfig, WFRuleBean wfRuleBean, Map<String, FieldDiff> diff) throws Exception
    {
    	// Only null criteria skip this check, so even an empty criteria value needs FIELD_CRITERIA
    	// support.
    	if(wfRuleBean.getCriteria() != null && !ruleConfig.getSupportedCriteriaTypes().contains(WorkFlowConfig.CriteriaType.FIELD_CRITERIA))
    	{
    		throw new SDPAPIException(4001, "criteria");
    	}
    	if(wfRuleBean.getCriteriaActionID() != null) 
    	{
    		JSONObject criteriaCustomFunction = CustomFunctionUtil.getCustomFunctionByID(wfRuleBean.getCriteriaActionID());
    		// The function is rejected if the config does not support custom-function criteria, if
    		// its return_type is not "bool" or its function_type is not "conditional", or if its
    		// module id differs from the rule's module id. The is_active test applies only when
    		// diff is null or contains criteria_custom_function. An update that leaves the
    		// function unchanged therefore passes even if the function is now inactive.
    		if(!ruleConfig.getSupportedCriteriaTypes().contains(WorkFlowConfig.CriteriaType.CRITERIA_CUSTOM_FUNCTION) || 
    				!criteriaCustomFunction.getString("return_type").equals("bool") || 
    				!criteriaCustomFunction.getString("function_type").equals("conditional") ||
    				criteriaCustomFunction.getJSONObject("module").getLong("id") != wfRuleBean.getRuleModule().getLong("id") || 
    				(diff == null || diff.containsKey("criteria_custom_function")) && !criteriaCustomFunction.getBoolean("is_active"))	
    		{
    			throw new SDPAPIException(4001, "criteria_custom_function");
    		}
    		// A custom function and non-empty criteria exclude each other, but an empty criteria
    		// value alongside a function is accepted.
    		if(wfRuleBean.getCriteria() != null && !wfRuleBean.getCriteria().isEmpty()) 
    		{
    			throw new SDPAPIException(4001, "criteria_custom_function");
    		}
    	}
    	// For example, criteria [] with no custom function ID reaches this branch and needs
    	// EMPTY_CRITERIA support.
    	if((wfRuleBean.getCriteria() == null || wfRuleBean.getCriteria().isEmpty()) && wfRuleBean.getCriteriaActionID() == null)
    	{
    		if(!ruleConfig.getSupportedCriteriaTypes().contains(WorkFlowConfig.CriteriaType.EMPTY_CRITERIA)) 
    		{
    			throw new SDPAPIException(4001, "criteria");
    		}
    	}
    }
    
    /**
     * First rejects action IDs already in use, then counts the actions by type in one pass. For
     * top-level rules it also checks that the sub rules linked to each stored action share this
     * rule's type. After the loop it enforces the count limits, then checks that the actions are
     * compatible with the rule's events. Each element is cast to WFActionBean.
     */
    protected void validateActionsArray(Map<String, FieldDiff> diff,WFRuleBean currentWFRuleBean, APIRequest apiRequest, JSONArray actions, RuleConfig ruleConfig) throws Exception
    {
        checkIfsActionsAlreadyUsed(currentWFRuleBean);
        Integer notificationActionCount = 0;
        Integer externalActionCount = 0;
        Integer approvalActionCount = 0;
        Integer ifActionCount = 0;
        Integer ifElseActionCount = 0;
        Integer conditionalActionCount = 0;
        Integer fieldUpdateCount = 0;
        Integer selectSLACount = 0;
        int sdpActionCount = 0;
        // The cap on SDP actions for top-level rules; sub rules use 5 instead.
        int MAX_SDP_ACTION_COUNT = 10;
        for (int i = 0; i < actions.length(); i++)
        {
            WFActionBean actionBean = (WFActionBean) actions.getJSONObject(i);
            // Actions without an action type are not counted, but they still reach the linked
            // sub-rule check below.
            if(actionBean.getActionType() != null)
            {
            	// An unrecognised action_type string maps to null and is rejected.
            	WorkFlowConfig.ActionType actionType = WorkFlowConfig.ActionType.getValueForString(actionBean.getActionType());
            	if(actionType == null)
            	{
            		throw new SDPAPIException(4001, "action_type");
            	}
            	switch(actionType) {
            	case NOTIFICATION:
            		notificationActionCount++;
            		break;	
            	// A negate action must be the only action. For example, [negate, notification] has
            	// length 2 and is rejected.
            	case NEGATE:
            		if(actions.length()>1) {
            			throw new SDPAPIException("sdp.admin.rule.setaction.negate.selecterror", 4001, "actions");
            		}
            		break;
            	case APPROVAL_ACTION:
            		approvalActionCount++;
            		break;
            	// Script, custom function and execute-class actions share one counter, so at most
            	// one of them is allowed. A script plus a custom function throws on the second.
            	case SCRIPT:
            	case CUSTOM_FUNCTION:
            	case EXECUTE_CLASS:
            		externalActionCount++;
            		if(externalActionCount > 1) {
            			throw new SDPAPIException("sdp.admin.rule.script.customfunction.class.info", 4001, "actions");
            		}
            		break;	
            	case SDP_ACTION:
            		sdpActionCount++;
            		break;
            	default:
            		break;
            	}
            	
            	// Field updates and set-SLA actions are counted outside the switch, where they
            	// fall to the default case.
            	if(actionType == WorkFlowConfig.ActionType.FIELD_UPDATE)
            	{
            		fieldUpdateCount++;
            	}
            	
            	if(actionType == WorkFlowConfig.ActionType.SET_SLA) 
            	{
            		selectSLACount++;
            	}
            	
                // The sub action type must be in the config's supported list for SUB_RULES.
                // Conditional, if-if and if-else sub actions each have their own counter for the
                // combination rules below.
                if(WorkFlowConfig.ActionType.SUB_RULES == actionType)
                {
                    ArrayList<WorkFlowConfig.ActionType.SubActionType> subActionTypesList = (ArrayList<WorkFlowConfig.ActionType.SubActionType>) ruleConfig.getSupportedSubActions().get(actionType);
                    WorkFlowConfig.ActionType.SubActionType subActionType = WorkFlowConfig.ActionType.SubActionType.getValueForString(actionBean.getSubActionType());
                    if(!subActionTypesList.contains(subActionType))
                    {
                        throw new SDPAPIException("sdp.admin.subrule.actions.invalidactions", 4001, "actions");
                    }
                    if(WorkFlowConfig.ActionType.SubActionType.CONDITIONAL_ACTION == subActionType)
                    {
                        conditionalActionCount++;
                    }
                    else if(WorkFlowConfig.ActionType.SubActionType.IF_IF == subActionType)
                    {
                        ifActionCount++;
                    }
                    else if(WorkFlowConfig.ActionType.SubActionType.IF_ELSE == subActionType)
                    {
                        ifElseActionCount++;
                    }
                }
            }
            // Only for top-level rules and actions that already have an ID: every sub rule linked
            // to the action must have the same rule type as this rule.
            if(!currentWFRuleBean.isSubRule() && actionBean.getId() != null) {
                ArrayList<Long> subRuleIds = WorkFlowRuleUtil.getActionSubRuleIDs(actionBean.getId(),actionBean.getSubActionType());
                for(int j=0;j<subRuleIds.size();j++) {
                    if(!currentWFRuleBean.getRuleType().equals(WorkFlowRuleUtil.getSubRuleType(subRuleIds.get(j)))) {
                        throw new SDPAPIException("sdp.admin.subrule.actions.invalidactions", 4001, "actions");
                    }
                }
            }
        }
        // The notification cap is twice the global configured value, so a value of "5" allows 10.
        // Sub rules ignore it and use fixed caps of 3 notifications and 5 SDP actions.
        String max_count_notify_str = (String) ServiceDeskUtil.getInstance().getGlobalConfigParamValue("Rule_Notification_Limitation", "Notification_Count_Per_Rule");
        Integer max_count_notify = (Integer.parseInt(max_count_notify_str) * 2);
        int max_count_sdpaction = MAX_SDP_ACTION_COUNT;
        if(currentWFRuleBean.isSubRule()) {
            max_count_notify = 3;
            max_count_sdpaction = 5;
        }
        // The exceeded limit is passed as the message argument, with the field path naming the
        // action kind.
        if(notificationActionCount > max_count_notify) {
            throw new SDPAPIException("api.max.limit.exceeded", new Integer[] { max_count_notify },
                APICodes.CodeEnum.MAX_LENGTH_EXCEEDED.getCode(), "actions.notification_action");
        }
        
        if(sdpActionCount > max_count_sdpaction) {
            throw new SDPAPIException("api.max.limit.exceeded", new Integer[] { max_count_sdpaction },
                APICodes.CodeEnum.MAX_LENGTH_EXCEEDED.getCode(), "actions.sdp_action");
        }
        
        // The approval cap of 5 is the same for top-level and sub rules.
        Integer max_count_approval = 5;
        if (approvalActionCount > max_count_approval) {
            throw new SDPAPIException("api.max.limit.exceeded", new Integer[] { max_count_approval },
                APICodes.CodeEnum.MAX_LENGTH_EXCEEDED.getCode(), "actions.approval_action");
        }
        // A conditional sub action cannot be combined with if-if or if-else. If-if and if-else may
        // appear together, at most one of each.
        if(conditionalActionCount > 0 && (ifActionCount > 0 || ifElseActionCount > 0))
        {
            throw new SDPAPIException("subrules.combination.error", 4001, "actions.sub_rules");
        }
        if(conditionalActionCount > 1 || ifActionCount > 1 || ifElseActionCount > 1)
        {
            throw new SDPAPIException("api.max.limit.exceeded", new Integer[] { 1 },
                APICodes.CodeEnum.MAX_LENGTH_EXCEEDED.getCode(), "actions.sub_rules");
        }
        
        // Field-update, conditional, set-SLA and approval actions are rejected on delete or trash
        // events. The event names are lowercased before the check, so "Deleted" matches. A warning
        // is logged before the 4001 error on actions.
        ArrayList<String> eventNames = WorkFlowRuleUtil.getEventNamesAsList(currentWFRuleBean.getEvents()); /*Execute On*/
        ArrayList<String> invalidEventsForFieldUpdate = new ArrayList<String>();
        invalidEventsForFieldUpdate.add("deleted");
        invalidEventsForFieldUpdate.add("moved_to_trash");
        invalidEventsForFieldUpdate.add("trash");
        if(fieldUpdateCount > 0 || conditionalActionCount > 0 || selectSLACount > 0 || approvalActionCount > 0)
        {
            if(eventNames.stream().map(String::toLowerCase).anyMatch(invalidEventsForFieldUpdate::contains)) 
            {
                WF_LOGGER.log(Level.WARNING, "Selected execute action(s) is not supported for selected custom actions. Execute on action events: {0}. Actions - FieldUpdate Count: {1} | ConditionalAction Count: {2} | SetSLACount: {3}", new Object[]{
                		eventNames, fieldUpdateCount, conditionalActionCount, selectSLACount
                }, true);
                throw new SDPAPIException(4001, "actions");
            }
        }
    }

    /**
     * Passes when the bean is null or has no action IDs. Otherwise the util is asked whether those
     * IDs are used, given this rule's own ID and false, and a positive answer throws.
     */
    protected void checkIfsActionsAlreadyUsed(WFRuleBean currentWFRuleBean) throws Exception
    {
        if(currentWFRuleBean != null)
        {
            ArrayList<Long> actionIds = currentWFRuleBean.getActionIds();
            if(actionIds != null && !actionIds.isEmpty() && WorkFlowRuleUtil.checkIfActionsAreUsed(actionIds, currentWFRuleBean.getId(), false))
            {
                throw new SDPAPIException(4001, "actions");
            }
        }
    }
    
    /**
     * Sub rules may omit events; every other field, and every field of a top-level rule, goes
     * through the base nullable check.
     */
    @Override
    protected boolean doNullableCheck(Field field, EntityOperation oper, EntityBeanObject currentBean) throws SDPAPIException
    {
        WFRuleBean currentWFRuleBean = (WFRuleBean) currentBean;
        if(currentWFRuleBean.isSubRule() && field.getName().equals("events"))
        {
            return true;
        }
        return super.doNullableCheck(field, oper, currentBean);
    }
    
    /**
     * For sub rules, module, rule_type, order and extended_module bypass the base non-editable
     * check.
     */
    @Override
    protected boolean doNonEditableCheck(Field field, EntityOperation oper, Map<String, FieldDiff> diff, EntityBeanObject currentBean) throws Exception
    {
        WFRuleBean currentWFRuleBean = (WFRuleBean) currentBean;
        if(currentWFRuleBean.isSubRule() && (field.getName().equals("module") || field.getName().equals("rule_type") || field.getName().equals("order")|| field.getName().equals("extended_module")))
        {
            return true;
        }
        return super.doNonEditableCheck(field, oper, diff, currentBean);
    }
    
    /**
     * For sub rules, module, rule_type and order bypass the base read-only check; unlike the
     * non-editable override above, extended_module is not exempt here.
     */
    @Override
    protected boolean doReadOnlyFieldCheck(Field field, EntityOperation oper, boolean isImport, EntityBeanObject currentBean) throws SDPAPIException
    {
        WFRuleBean currentWFRuleBean = (WFRuleBean) currentBean;
        if(currentWFRuleBean.isSubRule() && (field.getName().equals("module") || field.getName().equals("rule_type") || field.getName().equals("order")))
        {
            return true;
        }
        return super.doReadOnlyFieldCheck(field, oper, isImport, currentBean);
    }

    /**
     * Sub rules skip the combined-uniqueness check entirely.
     */
    @Override
    protected boolean doCombinedUniqueCheck(Map<String, FieldDiff> diff, EntityBeanObject currentBean) throws Exception
    {
    	WFRuleBean currentWFRuleBean = (WFRuleBean) currentBean;
        if(currentWFRuleBean.isSubRule())
        {
            return true;
        }
        return super.doCombinedUniqueCheck(diff, currentBean);
    }
    
    /**
     * Runs only with a non-null bean, at least one event and a non-null config. The event names
     * are then checked by the util of the config's module, and nothing is checked if no util
     * exists for that module.
     */
    protected void validateEvents(Map<String, FieldDiff> diff,APIRequest apiRequest, WFRuleBean currentBean, RuleConfig ruleConfig) throws Exception
    {
        if(currentBean != null && currentBean.getEvents() != null && currentBean.getEvents().length() > 0 && ruleConfig != null)
        {
            ArrayList<String> eventNames = WorkFlowRuleUtil.getEventNamesAsList(currentBean.getEvents());
            if(WorkFlowRuleUtil.getInstance(ruleConfig.getModule()).isPresent() ) {
            	WorkFlowRuleUtil.getInstance(ruleConfig.getModule()).get().validateEvents(eventNames,currentBean);
            }
        }
        
    }

    /**
     * A null bean skips every check. Otherwise the order is: configuration present, criteria
     * length, events, execute_during, then actions.
     */
    protected void validateRule(Map<String, FieldDiff> diff, APIRequest apiRequest, WFRuleBean currentBean, Optional<WorkFlowConfig> ruleConfigOpt) throws Exception
    {
        if(currentBean != null)
        {
            if(!ruleConfigOpt.isPresent())
            {
                throw new SDPAPIException(4001, "rule_type");
            }

            // The criteria length is compared against the module util's limit, and a length equal
            // to the limit passes.
            Long criteriaLimit = WorkFlowRuleUtil.getInstance(ruleConfigOpt.get().getModule()).get().getCriteriaLimit();
            if(currentBean.getCriteria() != null && currentBean.getCriteria().length() > criteriaLimit)
            {
                throw new SDPAPIException(APICodes.CodeEnum.MAX_LENGTH_EXCEEDED.getCode(), "criteria");
            }
            
            validateEvents(diff, apiRequest, currentBean, (RuleConfig) ruleConfigOpt.get());
            
            validateExecuteDuring((RuleConfig) ruleConfigOpt.get(), currentBean);

            // Actions are validated only when the bean has the actions key and its value is
            // non-null.
            if (currentBean.has("actions")) {
                JSONArray actions = currentBean.getActions();
                if(actions != null){
                    validateActionsArray(diff, currentBean, apiRequest, actions, (RuleConfig) ruleConfigOpt.get());    
                }
            }
        }
    }
    /**
     * When the config has no operational-hours criteria, execute_during must be absent or exactly
     * "anytime". The comparison is case-sensitive, so "Anytime" is rejected.
     */
    public void validateExecuteDuring(RuleConfig ruleConfig, WFRuleBean currentBean) throws SDPAPIException {
        if (!ruleConfig.hasOperationalHoursCriteria()) {
            if (currentBean.has("execute_during") && !"anytime".equals(currentBean.getString("execute_during"))) {
                throw new SDPAPIException(4001, "execute_during");
            }
        }
    }
    
    /**
     * In this overload, an order field marked as given by the user is rejected with code 4009
     * before the base check runs, whatever the operation.
     */
    @Override
    protected boolean doNonEditableCheck(Field field, EntityOperation oper, Map<String, FieldDiff> diff, boolean isImport, EntityBeanObject currentBean) throws Exception
	{
		if(("order").equals(field.getName()) && currentBean.isUserGivenField(field.getName())){
			throw new SDPAPIException(4009, field.getName());
		}
		return super.doNonEditableCheck(field, oper, diff, isImport, currentBean);
	}
    
	/**
	 * The rule-count limit is checked before base validation, so an over-limit add fails before
	 * any field checks.
	 */
	@Override
    public boolean validate(Map<String, FieldDiff> diff, EntityBeanObject currentBean, APIRequest apiRequest) throws Exception 
    {
    	   // Additional Validation based on RuleConf.
    	   doRuleConfAPIValidations (diff, currentBean, apiRequest);
           return super.validate(diff, currentBean, apiRequest);
    }
    
    /**
     * Only for ADD. The configuration is found by module and rule_type, then replaced by the
     * extended-module lookup when an extended module is given. If that config has max_count,
     * adding is allowed while existing + 1 <= max_count. For example, with max_count 20, 19
     * existing rules pass and 20 throw.
     */
    protected void doRuleConfAPIValidations(Map<String, FieldDiff> diff, EntityBeanObject currentBean, APIRequest apiRequest) throws Exception{
    	if(EntityOperation.ADD == apiRequest.operation)
        {
    		String module = currentBean.getEntityBeanObject("module").optString("name");
    		String extended_module = null;
    		EntityBeanObject extendedModuleBean = currentBean.getEntityBeanObject("extended_module");
    		Optional<WorkFlowConfig> ruleConfigOpt = WorkFlowRuleUtil.getWorkFlowConfig(module,currentBean.optString("rule_type"));
    		// JSONObject.NULL.equals is true for both Java null and JSON null, so a missing
    		// extended_module and a null one are both treated as absent.
    		if(!JSONObject.NULL.equals(extendedModuleBean)){
    			extended_module = extendedModuleBean.optString("name");
    			ruleConfigOpt = WorkFlowRuleUtil.getWorkFlowConfig(extended_module,currentBean.optString("rule_type"));
    		}
    		 if( ruleConfigOpt.isPresent() && ruleConfigOpt.get() instanceof RuleConfig) {
    	    		RuleConfig ruleConf = (RuleConfig)  ruleConfigOpt.get();
    	    		if( null !=  ruleConf.getAPIValidationJSON() && ruleConf.getAPIValidationJSON().has("max_count")) {
    	    			int maxCount =  ruleConf.getAPIValidationJSON().getInt("max_count");
    	    			if(getCurrentRuleCount(module, extended_module) + 1 > maxCount) {
    		    			throw new SDPAPIException ("common.limit.message", maxCount, APICodes.CodeEnum.MAX_LENGTH_EXCEEDED.getCode(), entity.getName());
    		    			}
    	    			}
    	    		}
        }

    }
    
    /**
     * Builds a COUNT query on the identifier column, aliased back to that column's table and name
     * so the result row can be read by it. The handler's entity scope is applied to the query.
     * When an extended module name is given, a criterion on its module ID is added.
     */
    private int getCurrentRuleCount(String module, String extended_module) throws Exception{
        int ruleCount=0;
        SelectQuery query=new SelectQueryImpl(Table.getTable(entity.getIdentifierField().getTableName()));
        Column col=Column.getColumn(entity.getIdentifierField().getTableName(), entity.getIdentifierField().getColumnName()).count();
        col.setColumnName(entity.getIdentifierField().getColumnName());
        col.setTableAlias(entity.getIdentifierField().getTableName());
        query.addSelectColumn(col);
        APIHandler handler=entity.getHandlerInstance();
        ((DefaultEntityHandler)handler).applyEntityScope(query);
        if(extended_module !=null){
        	Field extendedModuleField = EntityFields.getFieldByName(entity, "extended_module");
        	Long extended_moduleid  = WorkFlowRuleUtil.getModuleId(extended_module);
	        // The criterion compares the extended_module column with the looked-up module ID using
	        // comparator 0.
	        Criteria extendedModuleCrit=new Criteria(Column.getColumn(extendedModuleField.getTableName(),extendedModuleField.getColumnName()),extended_moduleid,0);
	        // Merged with the scope criteria already on the query rather than replacing them.
	        query.setCriteria(SDPAPIUtil.mergeCriteria(query.getCriteria(), extendedModuleCrit));
	        }
        DataObject obj= DataAccessUtil.getInstance().get(query);
        	// If the result has no row for the identifier table, the count stays 0.
        	if(obj.containsTable(entity.getIdentifierField().getTableName())){
        		ruleCount=(int) obj.getRow(entity.getIdentifierField().getTableName()).getInt(entity.getIdentifierField().getColumnName());
        		}
        return ruleCount;
    }

}
