/*
 * Adds workflow behaviour to entity handlers through default methods, most of them steered by the
 * context parameter in the request's input data. Workflow convenience operations are routed to the
 * module's FlowBuilderUtil, and workflow links are pruned for the current user. Metainfo JSON is
 * reshaped for workflow and filter contexts, and workflow fields are hidden from or refused to
 * requesters. Workflow diffs are dropped during associate and dissociate, and workflow history
 * entries are rewritten. Several defaults return null or an empty Optional so implementations can
 * override them. getAPIURLPath and transformHistoryJsonForWorkflow cast this to
 * DefaultEntityHandler, so implementations that call them must be one.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.common.util.CustomModuleConstants;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.InputData;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.listener.EntityEvent;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;
import com.calvodex.sdpod.v3api.workflow.WFLogger;
import com.calvodex.sdpod.v3api.workflow.WorkFlowExecutionIO;
import com.calvodex.sdpod.v3api.workflow.WorkFlowTransientObject;
import com.calvodex.sdpod.v3api.workflow.config.WorkFlowConfig;
import com.calvodex.sdpod.v3api.workflow.signal.Signal;
import com.calvodex.sdpod.v3api.workflow.util.FlowBuilderUtil;
import com.calvodex.sdpod.v3api.workflow.util.WorkFlowRuleUtil;
import com.calvodex.servicedesk.utils.JSONUtil;
import com.calvodex.servicedesk.utils.SDFeatureEnum;
import com.calvodex.servicedesk.utils.SDSubEntityEnum;
import com.calvodex.servicedesk.v3api.entity.SDModule;
import com.calvodex.servicedesk.v3api.entity.SubEntity;
import com.calvodex.servicedesk.v3api.utils.SDModuleUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;
import com.calvodex.servicedesk.v3api.utils.UserAuditUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.json.JSONArray;
import org.json.JSONObject;

public interface WorkFlowInstanceHandler
{
    /**
     * Shared by every implementation; fields declared in an interface are implicitly public,
     * static and final.
     */
    static WFLogger WF_LOGGER = WFLogger.getLogger(WorkFlowInstanceHandler.class.getSimpleName());

    /**
     * Maps history operation codes to i18n keys and is loaded once, when the interface is
     * initialised. transformHistoryJsonForWorkflow uses it to attach display names.
     */
    static HashMap<String,String> DEFAULT_HISTORY_OPERATION_NAMES = WorkFlowRuleUtil.getWorkflowHistoryOperations();
    
    /**
     * Returns the config's list as given; override to narrow which extended modules can be
     * associated.
     */
    default List<String> getAllowedExtendedModulesList(WorkFlowConfig workFlowConfig) throws Exception {
        // Return all extended modules for workflow association.
        return workFlowConfig.getApplyForExtendedEntities();
    }

    /**
     * Returns the IDs of related modules the workflow has to be applied to. None by default.
     */
    default ArrayList<Long> getAllRelatedModuleIDsToApplyWorkFlow(WorkFlowExecutionIO workFlowExecutionIO) {
    	// Null, not an empty list, is the default answer for "no related modules".
    	return null;
    }


    /**
     * Selects how getAPIURLPath builds its result; only METAINFO changes the outcome there.
     */
    enum ENTITY_OPERATION_TYPE {
        GET, GET_LIST, UPDATE, METAINFO, ALLOWED_VALUES
    }

    /**
     * Appends the bean id to the entity path when there is one, so a path "/requests" with id 5
     * gives "/requests/5". The cast to DefaultEntityHandler throws ClassCastException for any
     * other implementation.
     */
    default String getAPIURLPath(ENTITY_OPERATION_TYPE operationType, EntityBeanObject bean, String parentEntityPluralName) {
        String url = ((DefaultEntityHandler) this).getEntity().getPath();
        if (bean != null && bean.getId() != null) {
            url = url + "/" + bean.getId();
        }

        // Checked after the URL is built, so METAINFO yields null whether or not a bean was given.
        if (ENTITY_OPERATION_TYPE.METAINFO.equals(operationType)) {
            return null;
        }
        return url;
    }

    /**
     * Hook for the workflow module name; null by default.
     */
    default String getWorkFlowModuleName(){
    return null;
}

/**
 * Hook for the parent entity name; null by default.
 */
default String getWorkFlowParentEntityName(){
    return null;
}

/**
 * Hook for the base entity name; null by default.
 */
default String getBaseEntityName(){
    return null;
}

    /**
     * Keys the cache by the upper-cased base workflow entity name, so a base name "request" gives
     * "REQUEST_SIGNAL_CACHE".
     */
    default String getSignalSubscriptionCacheKey(String entityName){
        return  (new StringBuilder().append(WorkFlowRuleUtil.getBaseWorkFlowEntityName(entityName).toUpperCase()).append("_").append("SIGNAL_CACHE")).toString();
    }

    /**
     * Reads SIGNAL_CACHE_COUNT from the LRUCACHE global config group and falls back to 2000 when
     * the lookup throws.
     */
    default int getSignalSubscriptionCacheSize(){
        try {
            return GlobalConfigUtil.getInstance().getGlobalConfigValueAsInt("SIGNAL_CACHE_COUNT","LRUCACHE");
        } catch (Exception e) {
            WF_LOGGER.logSevere("Exception occurred while fetching default signal subscription cache key.",e);
            return 2000;
        }
    }

    /**
     * Returns null when the operation is not handled here, and callers can take that as "not
     * handled". The convenience operation name must be non-null, because startsWith is called on
     * it directly.
     */
    default APIResult handleWorkflowConvenienceOperation(APIRequest apiRequest) throws Exception{
        String convOp = apiRequest.convenienceOperationName;
        String module = apiRequest.entity.getName();
        APIResult apiResult = null;
        // Strips a single leading underscore, so "_get_transitions" becomes "get_transitions"
        // before any comparison.
        convOp = convOp.startsWith("_") ? convOp.replaceFirst("_", "") : convOp;
            
        List<String> wfConvOperations = getWorkFlowConvenienceOperations();
        
        // Check if the conv is workflow related. If so then get flow builder util
        Optional<FlowBuilderUtil> flowBuilderUtil = FlowBuilderUtil.getInstance(module);
        // Dispatch needs both a FlowBuilderUtil for the module and a name in the workflow
        // operation list; otherwise apiResult stays null unless a later branch sets it.
        if (flowBuilderUtil.isPresent() && wfConvOperations.contains(convOp)) {
            WF_LOGGER.logOperationInfo();
            // Check authorized convenience operation
            if (!flowBuilderUtil.get().isAuthorizedConvenienceOperation(apiRequest, convOp)) {
                throw new SDPAPIException("api.chat.operation.not.allowed", 4002);
            }
            switch (convOp) {
                case "get_mandatory_fields":
                    apiResult = flowBuilderUtil.get().getMandatoryFieldsAPI(apiRequest);
                    break;
                case "get_transitions":
                    apiResult = flowBuilderUtil.get().getNextValidTransitionsAPI(apiRequest);
                    break;
                case "get_connected_states":
                    apiResult = flowBuilderUtil.get().getConnectedStatesAPI(apiRequest);
                    break;
                case "associate_workflow":
                case "dissociate_workflow":
                case "resume_workflow":
                    apiResult = flowBuilderUtil.get().workflowActionsAPI(apiRequest,convOp);
                    break;
                case "workflow_execution_info":
                    apiResult = flowBuilderUtil.get().getWorkflowExecutionInfo(apiRequest);
                    break;
                case "get_flow_builder_feature_config":
                    apiResult = flowBuilderUtil.get().getFlowBuilderFeatureConfig(apiRequest);
                    break;
            }
        }	
    
    // Handled apart from the flow builder check, because this name is not in the workflow
    // operation list.
    if("sdp_action_instance_details".equals(convOp)){
        WF_LOGGER.logOperationInfo();
        apiResult = WorkFlowRuleUtil.getSDPActionInstanceDetails(apiRequest);	
    }

    // Compares against the lower-cased enum name ("metainfo"). This branch never sets a result; it
    // can only throw.
    if (convOp.equals(PreDefaultEntityHandler.DefaultOperations.METAINFO.toString().toLowerCase()) && apiRequest.inputData != null) {
        checkMetaInfoAllowedForWorkflowContext(apiRequest.inputData, apiRequest.entity.getName());
    }

    // Log User Audit for convenience operations
    UserAuditUtil.getInstance().addUserAuditLogEntryForAPIConvenienceOperation(apiRequest);
    
    // The status is logged only when a handler produced a result.
    if(apiResult != null) {
        WF_LOGGER.log("Convenience operation handled. HTTP Status Code : {0}",apiResult.getFinalHttpStatusCode(apiRequest.operation));	
    }
    return apiResult;
}


/**
 * isWorkflowContext stays false when no rule util exists. The throw therefore needs a rule util, a
 * context it calls a workflow context, a context other than "sdp_action" and the WORKFLOW feature
 * turned off in MCP.
 */
static void checkMetaInfoAllowedForWorkflowContext(InputData inputData, String entityName) throws SDPAPIException {
    // A null InputData or a missing context parameter both give a null context, which is passed on
    // to isWorkflowContext.
    String contextParam = (inputData != null && inputData.getContextParam() != null) ? inputData.getContextParam() : null;
    boolean isWorkflowContext = false;
    Optional<WorkFlowRuleUtil> ruleUtil = WorkFlowRuleUtil.getInstance(entityName);
    if(ruleUtil.isPresent()){
        isWorkflowContext = ruleUtil.get().isWorkflowContext(contextParam);
    }
    if (!"sdp_action".equals(contextParam) && (!ruleUtil.isPresent() || !WorkFlowRuleUtil.isFeatureEnabledInMCP(entityName,SDFeatureEnum.WORKFLOW)) && isWorkflowContext) {
        throw new SDPAPIException("api.chat.operation.not.allowed", 4002);
    }
}

    /**
     * An empty Optional means this handler gives no verdict on the signal match.
     */
    default Optional<Boolean> checkSignalMatch(Signal signal,EntityEvent event,JSONObject signalData){
        return Optional.empty();
    }

    /**
     * Hook for an entity link; null by default.
     */
    default String getLink(Long id){
        return null;
    }


    /**
     * Builds a fresh mutable list on each call, so callers such as
     * removeUnauthorizedLinksForWorkflow can use it without affecting others.
     */
    default List<String> getWorkFlowConvenienceOperations(){
        return new ArrayList<>(Arrays.asList("associate_workflow","dissociate_workflow", "resume_workflow", "get_transitions", "get_mandatory_fields", "get_connected_nodes", "get_connected_states", "workflow_execution_info", "get_flow_builder_feature_config"));
    }

    /**
     * Remove _Workflow Convenience operations if it is not authorized for the given user
     * @param entityBeanObject
     * @param forListView
     * @param links  
     */
    default void removeUnauthorizedLinksForWorkflow(EntityBeanObject entityBeanObject, boolean forListView, JSONArray links) {
        // Non-admins lose every workflow operation link. Admins in list view keep them all. Admins
        // in detail view lose associate_workflow when the bean has a workflow, or
        // dissociate_workflow and resume_workflow when it has none. The JSONArray is changed in
        // place.
        ArrayList<String> linksToBeRemoved = new ArrayList<>();
        List<String> wfConvOperations = getWorkFlowConvenienceOperations();
        try {
            boolean isAdmin = (ServiceDeskUtil.getInstance().isUserContainsRoleInAPIContext("SDAdmin"));
            // Remove all workflow links if user is not an admin
            if (!isAdmin) {
                // The whole operation list is added, so a non-admin never sees any workflow
                // convenience link.
                linksToBeRemoved.addAll(wfConvOperations);
            } else if (!forListView) {
                // The bean is read only on this detail-view branch; a null "workflow" value counts
                // as no workflow.
                boolean hasWorkflow = !entityBeanObject.isNull("workflow");
                // Remove associate_workflow if module already has a workflow associated to it 
                if (hasWorkflow) {
                    linksToBeRemoved.add("associate_workflow");
                } else {
                    // Remove dissociate_workflow & resume_workflow if module doesn't have a workflow associated 
                    linksToBeRemoved.add("dissociate_workflow");
                    linksToBeRemoved.add("resume_workflow");
                }
            }
            // Removal goes through the iterator so that entries can be dropped while the array is
            // walked.
            Iterator iterator = links.iterator();
            while (iterator.hasNext()) {
                JSONObject link = (JSONObject) iterator.next();
                // getString throws for a link without a "name", and the catch below then ends
                // pruning with any remaining links left in place.
                if (linksToBeRemoved.contains(link.getString("name"))) {
                    iterator.remove();
                }
            }
        } catch (Exception e) {
            // Failures are logged and swallowed, so the caller always gets back normally with
            // whatever links remain.
            WF_LOGGER.logSevere("Exception occurred while removing the unauthorized links", e);
        }
    }

    /**
     * For a known module the flag is looked up by the lower-cased enum name, e.g. WORKFLOW →
     * "workflow". For an unknown module the feature counts as enabled unless this handler is a
     * DynamicEntityHandler.
     */
    default boolean isFeatureEnabledForModule(String moduleName, SDFeatureEnum featureEnum) {
        SDModule module = SDModuleUtil.getModuleDetails(moduleName); 
        if(module!=null) {
            return module.isFeatureEnabled(featureEnum.name().toLowerCase());
        }
        return !(this instanceof DynamicEntityHandler);
    }

    /**
     * CM_NOTIFICATION is always enabled. A known module with a null sub-entity map gives false,
     * and an unknown module gives true.
     */
    default boolean isSubEntityEnabledForModule(String moduleName, SDSubEntityEnum sdSubEntityEnum){
        // CM Notification is enabled by default
        if(SDSubEntityEnum.CM_NOTIFICATION.equals(sdSubEntityEnum)){
           return true;
        }       
        SDModule module = SDModuleUtil.getModuleDetails(moduleName); 
        if(module!=null) {
            Map<String, SubEntity> subEntityMap = module.getSubEntities();
            return subEntityMap != null && subEntityMap.containsKey(sdSubEntityEnum.getFieldName());
        }
        return true;
    }


    /**
     * Modifies metainfo of fields 
     */
    default void modifyFields(JSONObject metaFields, String cxtParam) throws Exception {
        // Walks a snapshot of the keys, so the loop does not depend on the live key set of the
        // JSON object being edited.
        Set<String> keySet = new HashSet<>(metaFields.keySet());
        for(String key : keySet)  {
            // Association fields and tags are left untouched.
            if (key.startsWith("assoc_") || key.equals("tags")) {
                continue;
            }
            JSONObject field = metaFields.getJSONObject(key);
            String type = field.getString("type");
            String lookupEntity = field.optString("lookup_entity");
            //Check for lookup fields
            if(type.equals("lookup") && (lookupEntity.equals("status") || 
            (SDModuleUtil.getModuleDetails(field.getString("lookup_entity")) != null && 
                SDModuleUtil.getModuleDetails(field.getString("lookup_entity")).getCustomEntityType() == CustomModuleConstants.CustomEntityType.CONFIGURATION))) {
                // For the listed criteria and field-update contexts the lookup href gets
                // ?input_data={"for":"workflow"}, so "/statuses" becomes
                // "/statuses?input_data={"for":"workflow"}". Most of the names compare ignoring
                // case, but "workflow.switch", "field_update" and "sdp_action" must match exactly.
                if("business_rule.criteria".equalsIgnoreCase(cxtParam) || 
                   "business_rule.field_update".equalsIgnoreCase(cxtParam) || 
                   "custom_trigger.criteria".equalsIgnoreCase(cxtParam) ||
                   "pre_rule.criteria".equalsIgnoreCase(cxtParam) ||
                   "post_rule.criteria".equalsIgnoreCase(cxtParam) ||
                   "timer.criteria".equalsIgnoreCase(cxtParam) ||
                   "if.criteria".equalsIgnoreCase(cxtParam) ||
                   "wait_for.criteria".equalsIgnoreCase(cxtParam) ||
                   "pre_rule.field_update".equalsIgnoreCase(cxtParam) ||
                   "workflow.switch".equals(cxtParam) ||
                   "field_update".equals(cxtParam) ||
                   "transition.before.criteria".equalsIgnoreCase(cxtParam) ||
                    "timer_stage.field_update".equalsIgnoreCase(cxtParam) ||
                    "sdp_action".equals(cxtParam)) {
                    String oldHref = field.getString("href");
                    String newHref = oldHref + "?input_data=" + String.valueOf((new JSONObject()).put("for", "workflow"));
                    field.put("href", newHref);
                }
            }
            // approval_status in a field_update context gets the "field_update" marker, but only
            // when the href has no input_data yet, so a marker added above is kept.
            if(key.equals("approval_status") && "field_update".equals(cxtParam)){
                String oldHref = field.getString("href");
                if( !oldHref.contains("input_data")){
                    String newHref = oldHref + "?input_data=" + String.valueOf((new JSONObject()).put("for", "field_update"));
                    field.put("href", newHref);
                } 
            }
        }

        // In filter contexts flow_instance is turned from a lookup into nested fields. Its href is
        // moved to the statement type lookup, current_state gets only a name field, and
        // waiting_on_statement gets type and name fields.
        if (cxtParam != null && (cxtParam.equals("advanced_search_filter") || cxtParam.equals("list_view_filter")) && metaFields.has("flow_instance")) {
            JSONObject flowInstanceJSON = metaFields.getJSONObject("flow_instance");
            String href = flowInstanceJSON.getString("href");
            flowInstanceJSON.remove("href");

            JSONObject flowStatementType = new JSONObject();
            flowStatementType.put("display_name", SDPAPIUtil.getI18NString("sdp.admin.statusDef.type"));
            flowStatementType.put("lookup_entity", "flow_statement_type");
            flowStatementType.put("lookup_field", "name");
            flowStatementType.put("type", "lookup");
            // Derives the type lookup from the removed href, so "X" becomes
            // "X/waiting_on_statement/type".
            flowStatementType.put("href", href + "/waiting_on_statement/type");
            flowStatementType.put("list_view", true);
            flowStatementType.put("partial_field", false);

            JSONObject flowStatementName = new JSONObject();
            flowStatementName.put("display_name", SDPAPIUtil.getI18NString("sdp.common.name"));
            flowStatementName.put("type", "string");
            flowStatementName.put("list_view", true);
            flowStatementName.put("partial_field", true);
            flowStatementName.put("unique", true);

            // flow_instance must carry fields with current_state and waiting_on_statement, or
            // getJSONObject throws. The same flowStatementName object is shared by both
            // sub-objects.
            JSONObject currentState = flowInstanceJSON.getJSONObject("fields").getJSONObject("current_state");
            currentState.remove("href");
            JSONObject currentStateFields = new JSONObject().put("name", flowStatementName);
            currentState.put("fields", currentStateFields);

            JSONObject waitingOnStatement = flowInstanceJSON.getJSONObject("fields").getJSONObject("waiting_on_statement");
            waitingOnStatement.remove("href");
            JSONObject waitingOnStatementFields = (new JSONObject()).put("type", flowStatementType).put("name", flowStatementName);
            waitingOnStatement.put("fields", waitingOnStatementFields);
        }
    }

    /**
     * Adds the flow builder's allowed-value restriction unless the request comes from the
     * "workflow" context or a reference entity preview. A "workflow" lookup field is also limited
     * to Flow_Builder rows of this entity's module.
     */
    default Criteria modifyCriteriaForReferEntityAllowedValuesForWorkflow(Criteria  criteria, Entity referEnt, Long id, Field referringField, Object referEntData, Object currentValueInDB, ArrayList<Join> joins, APIRequest apiRequest, Entity entity) throws Exception {
        // Reads inputData directly whenever apiRequest is non-null, so a request passed here needs
        // input data.
        boolean fromWorkFlow = (apiRequest != null && "workflow".equals(apiRequest.inputData.getContextParam()));
        boolean forRefEntityPrev = (apiRequest != null && "reference_entity_preview".equals(apiRequest.getTransientValue("for")));
        if(!fromWorkFlow && !forRefEntityPrev){
            Optional<FlowBuilderUtil> flowBuilderUtil = FlowBuilderUtil.getInstance(entity.getName());
            // The extra criteria are merged with the incoming ones rather than replacing them.
            if(flowBuilderUtil.isPresent())
                criteria = APIFrameworkUtil.mergeCriteria(criteria, flowBuilderUtil.get().modifyAllowedValuesCriteriaForWorkFlow(referEnt, id, referringField, referEntData, currentValueInDB, apiRequest));
        }
        // Applied in every context, including workflow and preview requests.
        if(referringField!=null && referringField.getName().equals("workflow")){
            criteria = APIFrameworkUtil.mergeCriteria(criteria, new Criteria(Column.getColumn("Flow_Builder", "MODULEID"), WorkFlowRuleUtil.getModuleId(entity.getName()), 0));
        }
        return criteria;
    }

    /**
     * Called to get whether a field has to be included in Metainfo for workflow contexts
     * @param field
     * @param inputData
     * @param parentInfo
     * @return boolean
     */
    default boolean includeFieldInMetainfoForWorkflow(Field field, InputData inputData, NavigationInfo parentInfo) {

        // Defaults to including the field. The rule util decides only for workflow contexts and
        // the listed list, filter, report and import contexts; both returns below hand back the
        // same value.
        String contextParam = (inputData != null && inputData.getContextParam() != null) ? inputData.getContextParam() : null;
        boolean isWorkflowContext = false;
        boolean canIncludeField = true;
        Optional<WorkFlowRuleUtil> ruleUtil = WorkFlowRuleUtil.getInstance(field.getEntity().getName());
        if(ruleUtil.isPresent()){
            isWorkflowContext = ruleUtil.get().isWorkflowContext(contextParam);
        }
        // Needs a rule util for the entity, so entities without one keep every field.
        if(ruleUtil.isPresent() && (isWorkflowContext || "advanced_search_filter".equals(contextParam) || "list_view_filter".equals(contextParam) || "list_view".equals(contextParam) || "reports".equals(contextParam) || "import".equals(contextParam))) {
            canIncludeField = WorkFlowRuleUtil.getInstance(field.getEntity().getName()).get().includeFieldInMetaInfo(field, contextParam);
            if (isWorkflowContext) {
                return canIncludeField;
            }
        }

        return canIncludeField;
    }

    /**
     * Called to get whether a sub field has to be included in Metainfo for workflow context
     * @param f             - The reference field
     * @param childfield    - The referred field
     * @return Optional<Boolean> - Returns 'true' if the field has to be included in the workflow context. If false then remove the field from meta info. Else Optional.Empty() indicates that this is not handled and can be move to the next method of chain of responsibility.
     */

    default Optional<Boolean> includeChildFieldsForWorkflow(Field f, Field childfield,InputData inputData){
        // Filter contexts keep the execution_status, current_state and waiting_on_statement
        // children of flow_instance and the name of workflow. Any other pair there, or any other
        // context, falls through to the empty result.
        String contextParam = (inputData != null && inputData.getContextParam() != null) ? inputData.getContextParam() : null;
        boolean isWorkflowContext = false;
        Optional<WorkFlowRuleUtil> ruleUtil = WorkFlowRuleUtil.getInstance(f.getEntity().getName());
        if(ruleUtil.isPresent()){
            isWorkflowContext = ruleUtil.get().isWorkflowContext(contextParam);
        }
        // A workflow context is decided wholly by the rule util, so the filter whitelist below is
        // never consulted for it.
        if (isWorkflowContext) {
            return Optional.of(WorkFlowRuleUtil.getInstance(f.getEntity().getName()).get().includeChildFields(f, childfield, contextParam));
        }

        if("advanced_search_filter".equals(contextParam) || "list_view_filter".equals(contextParam)) {
            if("flow_instance".equals(f.getName())){
                if("execution_status".equals(childfield.getName()) || "current_state".equals(childfield.getName()) || "waiting_on_statement".equals(childfield.getName())){
                    return Optional.of(true);
                }
            }
            else if("workflow".equals(f.getName())){
                if("name".equals(childfield.getName())){
                    return Optional.of(true);
                }
            }
        }

        return Optional.empty();
    }

    /**
     * Edits the given metaInfo in place and returns the same object. It needs a "fields" object,
     * since modifyFields reads keys from it.
     */
    default JSONObject getMetaInfoForWorkflow(APIRequest apiRequest, JSONObject metaInfo) throws Exception {
          JSONObject metaInfoFieldsObj = metaInfo.optJSONObject("fields");
          modifyFields(metaInfoFieldsObj, apiRequest.inputData.getContextParam());
          JSONObject inputJSON = apiRequest.inputData.getInputJSON();
          // "for" is read from the input JSON, separately from the context parameter passed to
          // modifyFields.
          if (inputJSON != null && inputJSON.has("for")) {
              String forParam = inputJSON.getString("for");
              ArrayList<String> conditionalStatements = new ArrayList<>(Arrays.asList("wait_for.criteria", "if.criteria", "workflow.switch"));
              // Conditional statements such as "if.criteria" lose the workflow and flow_instance
              // fields entirely.
              if (conditionalStatements.contains(forParam)) {
                  metaInfo.getJSONObject("fields").remove("workflow");
                  metaInfo.getJSONObject("fields").remove("flow_instance");
              }
          }

          return metaInfo;
      }

      /**
       * Collection fields in field-update contexts get the multi-select update config. The listed
       * criteria contexts get the previous_value, is_changed and is_not_changed conditions; only
       * the "business_rule.field_update" name compares ignoring case.
       */
      default JSONObject getCustomAttributesForFieldForWorkflow(JSONObject customAttributes, Field f, boolean includeSubFields, APIRequest apiRequest, NavigationInfo navigationInfo){
          String contextParam = apiRequest.inputData.getContextParam();
          if(("business_rule.field_update".equalsIgnoreCase(contextParam) || "pre_rule.field_update".equals(contextParam) || "field_update".equals(contextParam) || "timer_stage.field_update".equals(contextParam)) && f.isCollection()){
              customAttributes.put("update_config", WorkFlowRuleUtil.getMultiSelectUpdateConfigMeta());
          }
          if("business_rule.criteria".equals(contextParam) || "custom_trigger.criteria".equals(contextParam) || "pre_rule.criteria".equals(contextParam) || "post_rule.criteria".equals(contextParam) || "if.criteria".equals(contextParam) || "wait_for.criteria".equals(contextParam)){
              customAttributes.put("spl_criteria_conditions", Arrays.asList("previous_value", "is_changed", "is_not_changed"));
          }
          return customAttributes;
      }

    /**
     * Only requesters are affected, and the system user is exempt even if typed as a requester.
     * Each workflow field name is removed from the bean.
     */
    default void checkAndRemoveWorkflowFields(EntityBeanObject entityBeanObject) throws Exception{
        // Check if the user is a requester other than the system user
        Long userId = APIContext.getAPIRequest().userId;
        String userType = (ServiceDeskUtil.getInstance().getUserType(userId));
        if ("requester".equalsIgnoreCase(userType) && !ServiceDeskUtil.getInstance().getSystemUser().equals(userId)) {
            // Remove workflow fields
            FlowBuilderUtil.getWorkFlowFields().forEach(entityBeanObject::remove);
        }
    }

    /**
     * A requester asking for workflow fields gets error 4001 with the offending names, e.g.
     * required ["subject","workflow"] fails with ["workflow"] if "workflow" is a workflow field.
     * Without required fields, the list info passes unchecked.
     */
    default ListInfo modifyListInfoForWorkflow(ListInfo listInfo, APIRequest apiRequest, String module) throws Exception{
        List<String> fieldsRequired =  listInfo.getRequiredFields();
        if(fieldsRequired!=null && !fieldsRequired.isEmpty()){
            // Check if the user is requester or not
            String userType = ServiceDeskUtil.getInstance().getUserType(APIContext.getAPIRequest().userId);
            List<String> workflowFields = FlowBuilderUtil.getWorkFlowFields();
            if("requester".equalsIgnoreCase(userType)){
                // Collects every requested workflow field so the error lists them all at once.
                ArrayList<String> invalidFields = fieldsRequired.stream().filter(field -> workflowFields.contains(field)).collect(Collectors.toCollection(ArrayList::new));
                if(!invalidFields.isEmpty()){
                    throw new SDPAPIException(4001, invalidFields);
                }
            }
        }
        return listInfo;
    }

    /**
     * During an associate or dissociate operation the workflow and flow_instance diffs are removed
     * from the given list in place. Outside those operations the list is returned untouched.
     */
    default List<FieldDiff> getDiffForWorkflow(DataObject olddo, DataObject newdo, List<FieldDiff> fieldDiffs) throws Exception{
        WorkFlowTransientObject transientObject = (WorkFlowTransientObject) APIContext.getAPIRequest().getTransientValue("WORKFLOW_TRANSIENT_OBJECT");
        if(transientObject != null && ("associate_workflow".equals(transientObject.getWorkflowConvOperation()) || "dissociate_workflow".equals(transientObject.getWorkflowConvOperation()))){
            fieldDiffs.removeIf(fieldDiff-> "flow_instance".equals(fieldDiff.getFieldOrColName()) || "workflow".equals(fieldDiff.getFieldOrColName()));
        }
        return fieldDiffs;
    }

    /**
     * A WORKFLOW_ operation with a JSON description has that description expanded into the diff
     * and removed. A plain operation whose description is recognised as workflow history is
     * expanded the same way. Known operation codes are then wrapped as a name and display_name
     * object.
     */
    default JSONObject transformHistoryJsonForWorkflow(JSONObject toRet, JSONObject historyJson, Row rowData) throws Exception{
        String operation = toRet.getString("operation");
        // Special handling of workflow history
        if (operation.startsWith("WORKFLOW_")) {
            String desc = historyJson.getString("description");
            // Non-JSON descriptions are left as they are.
            if( JSONUtil.isJSONObjectString(desc) ){
                JSONObject descJson = new JSONObject(desc);
                ((DefaultEntityHandler)this).populateWorkFlowHistory(operation, descJson, historyJson.getJSONArray("diff"));
                historyJson.remove("description");
            }
        }
        // An operation that is already an object is returned as is, so the wrapping below is not
        // applied twice.
        if(toRet.get("operation") instanceof JSONObject){
            return toRet;
        }
        Object desc = toRet.opt("description");
        if(WorkFlowRuleUtil.isWorkFlowHistoryDescription(desc)){
            // A missing diff array is created and written back, so entries filled in by
            // populateWorkFlowHistory are kept.
            JSONArray diffArray = historyJson.has("diff") ? historyJson.getJSONArray("diff") : (new JSONArray());
            ((DefaultEntityHandler)this).populateWorkFlowHistory(toRet.getString("operation"), new JSONObject(desc.toString()), diffArray);
            historyJson.put("diff", diffArray);
            historyJson.remove("description");
        }
        String displayName = null;
        // Only codes in the map get a display name; a null translation leaves the operation as a
        // plain string.
        if (DEFAULT_HISTORY_OPERATION_NAMES.containsKey(operation)) {
            displayName = SDPAPIUtil.getI18NString(DEFAULT_HISTORY_OPERATION_NAMES.get(operation));
        }
        if (displayName != null) {
            toRet.put("operation", new JSONObject().put("name", operation).put("display_name", displayName));
        }
        return  toRet;
    }

    default String generateLinkForWorkflow(Long id, String fieldName, EntityBeanObject entityObj, Entity entity){
        
        try{
            String proto = ServiceDeskUtil.getInstance().getScheme();
            String webAddr = ServiceDeskUtil.getInstance().getSDWebUrl();
            String url = proto + "://" + webAddr;
    
            url = url + "/ui/modules/" + entity.getPluralName() + "/" + id + "?PORTALID=" + MDHThreadLocal.getHelpdesk();
            return url;
        }
        catch(Exception ex){
            // On failure the link falls back to a relative path without the portal parameter.
            WF_LOGGER.logSevere("Exception occurred while generating links", ex);
            return "/ui/modules/" + entity.getPluralName() + "/" + id;
        }
    }


}
