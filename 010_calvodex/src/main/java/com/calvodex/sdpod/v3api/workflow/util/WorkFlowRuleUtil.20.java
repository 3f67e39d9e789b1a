package com.calvodex.sdpod.v3api.workflow.util;

import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.listener.EntityEvent;
import com.calvodex.sdpod.v3api.rule.ActionDispatcher;
import com.calvodex.sdpod.v3api.workflow.EntityDOHolder;
import com.calvodex.sdpod.v3api.workflow.WFLogger;
import com.calvodex.sdpod.v3api.workflow.WorkFlowException;
import com.calvodex.sdpod.v3api.workflow.WorkFlowExecutionIO;
import com.calvodex.sdpod.v3api.workflow.WorkFlowOperationInfo;
import com.calvodex.sdpod.v3api.workflow.action.ActionDetail;
import com.calvodex.sdpod.v3api.workflow.action.ActionResult;
import com.calvodex.sdpod.v3api.workflow.action.InternalAPICallDetail;
import com.calvodex.sdpod.v3api.workflow.condition.FieldCriteria;
import com.calvodex.sdpod.v3api.workflow.condition.WorkFlowCondition;
import com.calvodex.sdpod.v3api.workflow.config.WorkFlowConfig;
import com.calvodex.servicedesk.v3api.entity.SDModule;
import com.calvodex.servicedesk.v3api.utils.SDModuleUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Optional;
import org.apache.commons.lang3.tuple.Pair;
import org.json.JSONArray;
import org.json.JSONObject;

public class WorkFlowRuleUtil {

    private static final WFLogger WF_LOGGER = WFLogger.getLogger(WorkFlowRuleUtil.class.getSimpleName());

    /**
     * Read by getOrgRolesInclusionMode to look up module details, so it must be set before that
     * method is called.
     */
    protected String module = "";

    public void executeIndependentAction(List<Pair<WorkFlowCondition,ActionDetail>> conditionActionDetailPairs, EntityEvent event) throws Exception{
        // Callers that give no invocation type run as POST_DB.
        executeIndependentAction(conditionActionDetailPairs,event, WorkFlowConfig.WorkFlowInvocationType.POST_DB);
    }

    public void executeIndependentAction(List<Pair<WorkFlowCondition,ActionDetail>> conditionActionDetailPairs, EntityEvent event, WorkFlowConfig.WorkFlowInvocationType workFlowInvocationType) throws Exception{
        Entity entity = event.getEntity();
        String entityName = entity.getName();
        EntityBeanObject oldBean = event.old_ro_beanobj;
        EntityBeanObject newBean = event.new_beanobj;
        // An entity without an independent-action config is rejected before any condition runs.
        if (WorkFlowConfig.getWorkflowConf(entityName, WorkFlowConfig.WorkFlowType.INDEPENDENT_ACTION).isEmpty()) {
            WF_LOGGER.logSevere("Workflow Config is not defined for the provided entity "+entityName);
            throw new WorkFlowException("Workflow Config is not defined for the provided entity "+entityName);
        }
        WorkFlowConfig workflowConf = WorkFlowConfig.getWorkflowConf(entityName, WorkFlowConfig.WorkFlowType.INDEPENDENT_ACTION).get();
        // The holder class must declare a public constructor taking (Entity, JSONObject,
        // JSONObject). The old and new beans fill the two JSONObject slots in that order.
        EntityDOHolder  entityDOHolder = (EntityDOHolder) workflowConf.getEntityHolderClass().getConstructor(Entity.class, JSONObject.class, JSONObject.class).newInstance(entity,oldBean,newBean);
        WorkFlowExecutionIO workFlowExecutionIO = getWorkFlowExecutionIO(WorkFlowConfig.WorkFlowType.INDEPENDENT_ACTION , workFlowInvocationType , event.request , workflowConf, null, oldBean, newBean);

        // Each pair is evaluated on its own. An exception from an action is logged, optionally
        // recorded in history, and the loop goes on. An exception from a condition is not caught,
        // so it ends the run.
        for (Pair<WorkFlowCondition,ActionDetail> conditionActionDetailPair : conditionActionDetailPairs) {
            WorkFlowCondition condition = conditionActionDetailPair.getLeft();
            if (condition.evaluate(workFlowExecutionIO,entityDOHolder)) {
                ActionDetail actionDetail = conditionActionDetailPair.getRight();
                try {
                    ActionDispatcher actionDispatcher = (ActionDispatcher) actionDetail.getActionDispatcherClass().getConstructor(WorkFlowExecutionIO.class, ActionDetail.class).newInstance(workFlowExecutionIO,actionDetail);
                    actionDispatcher.fire(entityDOHolder);
                }catch (Exception e){
                    WF_LOGGER.logSevere("Exception occurred while executing the Action : "+e.getMessage(),e);
                    e.printStackTrace();
                    // Failure history is written only when both history and operation info are
                    // present. It is keyed by the new bean's id and tied to the most recent
                    // operation.
                    if(workFlowExecutionIO.getWorkFlowHistory().isPresent() && workFlowExecutionIO.getWorkFlowOperationInfo().isPresent()){
                        ActionResult result = new ActionResult();
                        result.isActionFailed =true;
                        result.actionResultMessage = e.getMessage();
                        WorkFlowOperationInfo.OperationDetail operationDetail = workFlowExecutionIO.getWorkFlowOperationInfo().get().getRecentWorkFlowOperation();
                        workFlowExecutionIO.getWorkFlowHistory().get().handleHistoryForAction(newBean.getId(),actionDetail, true, result,Optional.of(workFlowExecutionIO), Optional.of(operationDetail));
                    }
                }
            }
        }
    }


    public static WorkFlowCondition getWorkflowConditionFromCriteriaJSON(JSONArray criterJSONArray, Boolean evaluateOnFirstMatch)throws Exception
    {
        // Null or empty criteria give an empty condition instead of a FieldCriteria.
        if (criterJSONArray ==null || criterJSONArray.isEmpty()) {
            return WorkFlowCondition.getEmptyCondition(true);
        }
        return new FieldCriteria(criterJSONArray,evaluateOnFirstMatch, null);

    }

    /**
     * A new map is built on every call, so callers may change it freely. Keys are history
     * operation names, and values are i18n keys.
     */
    public static HashMap<String,String> getWorkflowHistoryOperations()
    {
        HashMap<String,String> defaultHistoryOperationNames =  new HashMap<>();
        defaultHistoryOperationNames.put("WORKFLOW_NEGATE", "request.history.operationdenied");
        defaultHistoryOperationNames.put("WORKFLOW_EXTERNAL_ACTION", "external.action");
        defaultHistoryOperationNames.put("WORKFLOW_E_MAIL_NOTIFICATION", "sdp.admin.security.settings.email.notification");
        defaultHistoryOperationNames.put("WORKFLOW_SMS_NOTIFICATION", "notification.sms.action");
        defaultHistoryOperationNames.put("WORKFLOW_TIMER_ACTION", "timer.action");
        defaultHistoryOperationNames.put("WORKFLOW_APPLIED_BUSINESS_RULE", "sdp.requests.history.rule.applied");
        defaultHistoryOperationNames.put("WORKFLOW_APPLIED_CUSTOM_TRIGGER", "request.applied.ct");
        defaultHistoryOperationNames.put("WORKFLOW_APPLIED_FLOW_BUILDER", "workflow.associated");
        defaultHistoryOperationNames.put("WORKFLOW_DISSOCIATED_FLOW_BUILDER", "workflow.dissociated");
        defaultHistoryOperationNames.put("WORKFLOW_RESUMED_FLOW_BUILDER", "workflow.resumed");
        defaultHistoryOperationNames.put("WORKFLOW_WEBHOOK", "common.webhook");
        defaultHistoryOperationNames.put("WORKFLOW_SDP_ACTION", "sdp.action");
        defaultHistoryOperationNames.put("WORKFLOW_CUSTOM_MENU", "common.custom.menu");
        defaultHistoryOperationNames.put("WORKFLOW_MODIFIED_FLOW_BUILDER", "workflow.modified");
        defaultHistoryOperationNames.put("WORKFLOW_APPROVAL_ACTION", "sdp.approval.action");
        defaultHistoryOperationNames.put("WORKFLOW_AIAGENT_ACTION", "zia.agent");
        return defaultHistoryOperationNames;
    }

    /**
     * Failures are never thrown, only logged. A null list fails at the isEmpty check inside the
     * try, so it is logged as well.
     */
    public static void deleteWFActions(ArrayList<Long> actionIds){
        try {
            if (!actionIds.isEmpty()) {
                InternalAPICallDetail.InternalAPICallResult nonReusableActionDel = InternalAPICallDetail.InternalAPICallBuilder.getBuilderForBulkAPI(Entity.getByName("wfaction"), EntityOperation.DELETE, actionIds.toArray(new Long[0]), null).buildAndInvoke();
                if (!nonReusableActionDel.isAPICallSuccessfull()) {
                    JSONObject resultJson = nonReusableActionDel.getResultJSON();
                    // Only response_status entries that carry a status other than success are
                    // reported. Entries without a status are skipped.
                    JSONArray resultJSONArr = new JSONArray(resultJson.opt("response_status").toString());
                    ArrayList<Long> failedActionIds = new ArrayList<>();
                    resultJSONArr.forEach(response -> {
                        JSONObject respJSON = (JSONObject) response;
                        if(respJSON.has("status") && !(respJSON.getString("status").equals("success"))){
                            failedActionIds.add(Long.valueOf(respJSON.getString("id")));
                        }
                    });
                    WF_LOGGER.logSevere("Non-Reusable actions deletion failed. Action Ids : {0}", new Object[]{failedActionIds});
                }
            }
        }catch (Exception e) {
            WF_LOGGER.logSevere("Exception occurred while deleting non-reusable actions. Action Ids : {0}. Exception: {1}", new Object[]{actionIds, e.getMessage()});
        }
    }

    public JSONObject getNotifyUserDollarVariablesData(String contextParam , String moduleName) {
        String entityPluralName = Entity.getByName("user").getPluralName();
        JSONObject userConfig = new JSONObject().put("url",entityPluralName).put("entity",entityPluralName);
        // In the approval context with a known module, the lookup points at approvers. For
        // example, an API plural name of "requests" gives
        // "requests/approval_levels/approvals/approver" with entity "approver". Any other case
        // uses the user entity's plural name for both.
        if("wfapprovalaction".equals(contextParam))
        {
            SDModule sdModule = SDModuleUtil.getModuleDetails(moduleName);
            if(sdModule!=null)
            {
                userConfig.put("url",sdModule.getApiPluralName()+"/approval_levels/approvals/approver").put("entity","approver");
            }
        }
        return userConfig;
    }

    protected void customizeNotifyUsers(JSONObject innerFields , APIRequest apiRequest, Optional<WorkFlowConfig> wfConfig , String module) throws Exception{
        JSONObject usersMeta = innerFields.optJSONObject("notify_users");
        if(usersMeta == null)
        {
            return;
        }
        usersMeta.put("display_name", SDPAPIUtil.getI18NString("sdp.helpdesk.common.user"));
        usersMeta.put("type", "users");
        JSONArray apiUrl = new JSONArray();
        // contextParam stays null when the request has no input data. The default user config is
        // then used.
        String contextParam = apiRequest.inputData!=null && apiRequest.inputData.getContextParam()!=null ? apiRequest.inputData.getContextParam() : null;
        JSONObject userStaticConfig = getNotifyUserDollarVariablesData(contextParam,module);
        JSONObject apiUrlObj = new JSONObject();
        apiUrlObj.put("search_placeholder", SDPAPIUtil.getI18NString("search.prefix", new String[]{SDPAPIUtil.getI18NString("approve.users")}));
        apiUrlObj.put("url" , userStaticConfig.get("url"));
        apiUrlObj.put("entity_key",userStaticConfig.get("entity"));
        apiUrl.put(apiUrlObj);
        usersMeta.put("api_url", apiUrl);
        JSONObject inputData = new JSONObject();
        JSONObject listInfo = new JSONObject();
        JSONObject sortFields = new JSONObject().put("field", "name").put("order", "asc");
        listInfo.put("sort_fields", new JSONArray().put(sortFields));
        inputData.put("list_info", listInfo);
        usersMeta.put("input_data", inputData);
    }

    protected void customizeNotifyPlaceholders(JSONObject innerFields, APIRequest apiRequest, String module) throws Exception
    {
        JSONObject placeholdersMeta = innerFields.optJSONObject("notify_placeholders");
        if(placeholdersMeta==null)
        {
            return;
        }
        String placeHolderDisplayName;
        // Modules that are not known entities get a generic placeholder title.
        if(Entity.getByName(module) != null){
            String prefixStr = Entity.getByName(module).getDisplayValue();
            // When the entity has a parent, the parent's display value is used as the prefix.
            if(Entity.getByName(module).getParentEntity() != null) {
                prefixStr = Entity.getByName(module).getParentEntity().getDisplayValue();
            }
            placeHolderDisplayName = SDPAPIUtil.getI18NString("user.as.suffix", new String[]{prefixStr});
        }else{
            placeHolderDisplayName = SDPAPIUtil.getI18NString("zc.page.builder.search.placeholder.title");
        }
        placeholdersMeta.put("display_name", placeHolderDisplayName);
        placeholdersMeta.put("type", "user_groups");
        JSONArray apiUrl = new JSONArray();
        JSONObject apiUrlObj = new JSONObject();
        apiUrlObj.put("url", "placeholders");
        apiUrlObj.put("search_placeholder", SDPAPIUtil.getI18NString("search.prefix", new String[]{placeHolderDisplayName}));
        apiUrlObj.put("entity_key","placeholders");
        apiUrl.put(apiUrlObj);
        placeholdersMeta.put("api_url", apiUrl);
        JSONObject inputData = new JSONObject();
        inputData.put("for", "wfnotification");
        inputData.put("module",module);
        JSONObject listInfo = new JSONObject();
        JSONObject sortFields = new JSONObject().put("field", "name").put("order", "asc");
        listInfo.put("sort_fields", new JSONArray().put(sortFields));
        placeholdersMeta.put("input_data", inputData);
    }

    protected void customizeNotifyOrgRoles(JSONObject innerFields , APIRequest apiRequest, Optional<WorkFlowConfig> wfConfig , String moduleName) throws Exception{
        JSONObject orgRolesMeta = innerFields.optJSONObject("notify_org_roles");
        String contextParam = apiRequest.inputData!=null && apiRequest.inputData.getContextParam()!=null ? apiRequest.inputData.getContextParam() : null;
        String orgRolesInclusionMode = getOrgRolesInclusionMode(contextParam);
        if(orgRolesMeta == null || "NONE".equals(orgRolesInclusionMode))
        {
            return;
        }
        orgRolesMeta.put("display_key", "display_name");
        orgRolesMeta.put("display_name", SDPAPIUtil.getI18NString("sdp.admin.leftpanel.helpdesk.orgroles"));
        orgRolesMeta.put("type", "orgRoles");
        orgRolesMeta.put("search_field", "display_name");
        JSONArray apiUrl = new JSONArray();
        JSONObject apiUrlObj = new JSONObject();
        apiUrlObj.put("url", "org_roles");
        apiUrlObj.put("search_placeholder", SDPAPIUtil.getI18NString("search.prefix", new String[]{SDPAPIUtil.getI18NString("sdp.admin.leftpanel.helpdesk.orgroles")}));
        apiUrlObj.put("entity_key","org_roles");
        apiUrl.put(apiUrlObj);
        orgRolesMeta.put("api_url", apiUrl);
        JSONObject inputData = new JSONObject();
        JSONObject listInfo = new JSONObject();
        JSONObject sortFields = new JSONObject().put("field", "associated_entity").put("order", "asc");
        listInfo.put("sort_fields", new JSONArray().put(sortFields));
        JSONObject searchCriteria = new JSONObject();
        // input_data and list_info are set only when a workflow config exists. Without one, the
        // org-roles meta keeps its display settings but has no input_data.
        wfConfig.ifPresent(workFlowConfig -> {
            if("ORG_ROLES_ONLY".equals(orgRolesInclusionMode)){
                searchCriteria.put("field","associated_entity").put("value","ORG").put("condition","eq").put("logical_operator","AND");
            }else if("ALL".equals(orgRolesInclusionMode)){
                // Under ALL, group-associated roles are filtered out unless the config supports
                // group role dollar variables.
                if(!workFlowConfig.isGroupRolesDollarVarSupported()) {
                    searchCriteria.put("field", "associated_entity").put("value", "GROUP").put("condition", "neq").put("logical_operator", "AND");
                }
                inputData.put("include_all_roles",true);
            }
            // search_criteria is added only when a mode above filled it, so ALL with group roles
            // supported sends no filter.
            if(!searchCriteria.isEmpty()){
                listInfo.put("search_criteria",searchCriteria);
            }
            inputData.put("list_info", listInfo);
            orgRolesMeta.put("input_data", inputData);
        });
    }

    protected void customizeNotifyUserRefUdf(JSONObject innerFields , APIRequest apiRequest, Optional<WorkFlowConfig> wfConfig, String module) throws Exception{
        JSONObject notifyUserRefUdfMeta = innerFields.optJSONObject("notify_user_ref_udf");
        if(notifyUserRefUdfMeta == null)
        {
            return;
        }
        String displayName = SDPAPIUtil.getI18NString("refer.udf.field",new String[]{SDPAPIUtil.getI18NString("sdp.helpdesk.common.user")});
        notifyUserRefUdfMeta.put("display_name",displayName);
        notifyUserRefUdfMeta.put("type", "_custom1");
        JSONArray apiUrl = new JSONArray();
        JSONObject apiUrlObj = new JSONObject();
        apiUrlObj.put("url", "/api/v3/wfactions/_get_refer_udf_fields");
        apiUrlObj.put("search_placeholder", SDPAPIUtil.getI18NString("search.prefix", new String[]{displayName}));
        apiUrl.put(apiUrlObj);
        notifyUserRefUdfMeta.put("api_url", apiUrl);
        JSONObject inputData = new JSONObject();
        inputData.put("moduleName",module);
        JSONArray referEntityList = new JSONArray();
        // Only UDFs that refer to users or technicians are offered as recipients.
        referEntityList.put("user");
        referEntityList.put("technician");
        inputData.put("referEntity",referEntityList);
        JSONObject listInfo = new JSONObject();
        JSONObject sortFields = new JSONObject().put("field", "name").put("order", "asc");
        listInfo.put("sort_fields", new JSONArray().put(sortFields));
        notifyUserRefUdfMeta.put("input_data", inputData);
    }

    /**
     * Strips lookup and form properties so the copied field is no longer treated as a lookup
     * field. A null field is ignored.
     */
    public static void removeNotificationFieldProperties(JSONObject notifyField){
        if(notifyField!=null) {
            notifyField.remove("lookup_entity");
            notifyField.remove("lookup_field");
            notifyField.remove("href");
            notifyField.remove("partial_field");
            notifyField.remove("form_field");
            notifyField.remove("multiple");
            notifyField.remove("type");
        }
    }


    public void customizeNotifyActionsMeta(JSONObject metaInfo , APIRequest apiRequest) throws Exception{
        JSONObject inputJson = apiRequest.inputData!=null ? apiRequest.inputData.getInputJSON() : null;
        String actionEntityName = apiRequest.inputData!=null && apiRequest.inputData.getContextParam()!=null ? apiRequest.inputData.getContextParam() : null;
        // Without input JSON or a context param, the meta is returned unchanged.
        if(inputJson == null || actionEntityName == null)
        {
            return;
        }
        // A missing action entity key in metaInfo throws here. A missing fields object only ends
        // the method early.
        JSONObject fields =  metaInfo.getJSONObject(actionEntityName).optJSONObject("fields");
        if(fields == null)
        {
            return;
        }
        ArrayList<String> childFields = new ArrayList<>();
        String moduleName = inputJson.optString("module");
        String rule_type = inputJson.optString("rule_type");
        Optional<WorkFlowConfig> wfConfig = getWorkFlowConfig(moduleName , rule_type);

        List<String> groupNames = new ArrayList<>(List.of("notify_to"));
        // Only notification actions have a cc group. Other actions get notify_to alone.
        if ("wfnotificationaction".equals(actionEntityName)) {
            groupNames.add("notify_cc");
        }

        // Recipient fields (users, placeholders, org roles, user-referring UDFs) are moved under each notify group
        for (Iterator<String> it = fields.keys(); it.hasNext(); ) {
            String fieldName = it.next();
            JSONObject fieldJSON = fields.getJSONObject(fieldName);
            String refEntityName = fieldJSON.optString("lookup_entity");
            // A field becomes a recipient when it looks up users or placeholders, or looks up org
            // roles while the inclusion mode is not NONE, or is notify_user_ref_udf and the config
            // allows user-referring fields as recipients.
            if((Arrays.asList("user","placeholder").contains(refEntityName)) || ("org_role".equals(refEntityName) && !"NONE".equals(getOrgRolesInclusionMode(actionEntityName))) || ("notify_user_ref_udf".equals(fieldName) && wfConfig.isPresent() && wfConfig.get().allowUserReferredFieldsAsRecipient())) {
                childFields.add(fieldName);
            }
        }
        for (String groupName : groupNames) {
            JSONObject groupMeta = fields.optJSONObject(groupName);
            // Insertion order is kept, so recipient fields appear under each group in the order
            // they were collected.
            JSONObject innerFields = new JSONObject(new LinkedHashMap<>());
            for (String childName : childFields) {
                JSONObject childMeta = fields.optJSONObject(childName);
                if (childMeta != null) {
                    // Each group gets its own deep copy, made by re-parsing the JSON text. Without
                    // it, stripping or customizing the copy under notify_to would also change
                    // notify_cc and the top-level field.
                    JSONObject childMetaFields = new JSONObject(childMeta.toString());
                    innerFields.put(childName, childMetaFields);
                    removeNotificationFieldProperties(childMetaFields);
                }
            }
            groupMeta.put("fields", innerFields);
            // The customizers edit innerFields in place after it is attached to groupMeta, so
            // their changes appear in the group. Each one handles only its own key and returns
            // early when that key is absent.
            customizeNotifyOrgRoles(innerFields, apiRequest, wfConfig, moduleName);
            customizeNotifyUsers(innerFields, apiRequest, wfConfig, moduleName);
            customizeNotifyPlaceholders(innerFields, apiRequest, moduleName);
            customizeNotifyUserRefUdf(innerFields,apiRequest, wfConfig, moduleName);
        }

        // Removal waits until every group has taken its copies. Removing earlier would leave later
        // groups with no recipient fields, and removing inside the key loop would change the map
        // while it is being iterated.
        for (String childName : childFields) {
            fields.remove(childName);
        }
        if ("wfapprovalaction".equals(actionEntityName)) {
            SDModule sdModule = SDModuleUtil.getModuleDetails(moduleName);
            if (sdModule != null && sdModule.getSubEntities().containsKey("approval_levels") && sdModule.getSubEntities().get("approval_levels").getConfiguration() != null) {
                // optInt yields 0 when the configuration has no max_approvals_in_level.
                metaInfo.put("max_approvals_in_level", sdModule.getSubEntities().get("approval_levels").getConfiguration().optInt("max_approvals_in_level"));
            }
        }
    }

    /**
     * Returns one of NONE, ORG_ROLES_ONLY or ALL. Users without the SDAdmin role always get NONE,
     * whatever the module. The module is read from the instance field, not from an argument.
     */
    public String getOrgRolesInclusionMode(String contextParam) throws Exception{
        SDModule sdModuleDetails = SDModuleUtil.getModuleDetails(module);
        if(!ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin")){
            return "NONE";
        }
        // An unknown module, or one without sub-entities, falls back to ALL.
        if(sdModuleDetails == null || sdModuleDetails.getSubEntities()== null){
            return "ALL";
        }
        if ("wfnotificationaction".equals(contextParam)) {
            return sdModuleDetails.isCustomModule() ? "ORG_ROLES_ONLY" : "ALL";
        }
        else if ("wfapprovalaction".equals(contextParam) && sdModuleDetails.getSubEntities().containsKey("approval_levels")) {
            JSONObject configurationJSON = sdModuleDetails.getSubEntities().get("approval_levels").getConfiguration();
            if(configurationJSON!=null && configurationJSON.optBoolean("org_role")){
                return sdModuleDetails.isCustomModule() ? "ORG_ROLES_ONLY" : "ALL";
            }else{
                return "NONE";
            }
        }
        return "ALL";
    }

}
