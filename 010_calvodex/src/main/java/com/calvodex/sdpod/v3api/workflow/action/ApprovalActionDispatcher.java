/*
 * Runs a workflow approval action: it either queues a JSON description of itself for a later
 * sequential job, or creates an approval level on the current entity through an internal add API
 * call. On the immediate path, fireAction calls initEntityDOHolder and then createApprovalLevel.
 * createApprovalLevel builds the level input from the action detail and the resolved approvers,
 * and records the approvers it could not resolve in the workflow history. It then posts the level
 * and, when canSendAutomatically allows, calls send_notification and stores the refreshed level as
 * the action result. The nested ApprovalActionDetail holds the level name, rule and notification
 * settings, and is rebuilt from JSON by reflection.
 */
package com.calvodex.sdpod.v3api.workflow.action;

import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handlerimpl.DefaultEntityHandler;
import com.calvodex.sdpod.v3api.interfaces.ApiInterfaceUtil;
import com.calvodex.sdpod.v3api.notification.NotificationV3APIUtil;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;
import com.calvodex.sdpod.v3api.workflow.EntityDOHolder;
import com.calvodex.sdpod.v3api.workflow.WFLogger;
import com.calvodex.sdpod.v3api.workflow.WorkFlowException;
import com.calvodex.sdpod.v3api.workflow.WorkFlowExecutionIO;
import com.calvodex.sdpod.v3api.workflow.WorkFlowInternalBridge;
import com.calvodex.sdpod.v3api.workflow.WorkFlowTransientObject;
import com.calvodex.sdpod.v3api.workflow.config.WorkFlowConfig;
import com.calvodex.sdpod.v3api.workflow.event.EntityInternalEvent;
import com.calvodex.sdpod.v3api.workflow.internal_event.WorkFlowInternalEvent;
import com.calvodex.sdpod.v3api.workflow.util.WorkFlowRuleUtil;
import com.calvodex.servicedesk.approval.MLAModuleHandler;
import com.calvodex.servicedesk.approval.util.MultiLevelApprovalUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Members used below but not declared here, such as module, entityID, workFlowExecutionIO,
 * workFlowOperationInfo, actionResult and workFlowType, are inherited from
 * AbstractActionDispatcher.
 */
public class ApprovalActionDispatcher extends AbstractActionDispatcher {

    private static final WFLogger WF_LOGGER = WFLogger.getLogger(ApprovalActionDispatcher.class.getSimpleName());

    /**
     * Same object as the inherited actionDetail, cast once in the constructor so approval-specific
     * fields can be read without repeated casts.
     */
    protected final ApprovalActionDetail approvalActionDetail;

    /**
     * Starts null and is filled by initEntityDOHolder, either from the execution bindings or by
     * building a holder around a freshly loaded entity. createApprovalLevel reads its new entity
     * object when it attaches the bean to the internal event.
     */
    protected EntityDOHolder entityDOHolder = null;

    public ApprovalActionDispatcher(WorkFlowExecutionIO workFlowExecutionIO, ActionDetail actionDetail){
        super(workFlowExecutionIO, actionDetail);
        // Passing any ActionDetail that is not an ApprovalActionDetail fails here with a
        // ClassCastException.
        approvalActionDetail = (ApprovalActionDetail)actionDetail;
    }

    @Override
    protected void fireAction(EntityDOHolder entityDOHolder) throws Exception{
        // In sequential mode nothing is created now: the JSON is handed to the execution IO to be
        // run by a later job. If workFlowExecutionIO is empty, nothing is queued at all.
        if(executeSequentially()){
            workFlowExecutionIO.ifPresent(workFlowExecIO->workFlowExecIO.addToSequentialExecution(getActionJSONForSequentialJobInput()));
        }else {
            // Must run before createApprovalLevel, because the internal event built there takes
            // its bean from entityDOHolder.
            initEntityDOHolder();
            WF_LOGGER.logFine("Executing Approval Level Action");
            createApprovalLevel(approvalActionDetail);

        }
    }

    @Override
    protected JSONObject getActionJSONForSequentialJobInput(){
        // Produces four keys: APPROVAL_ACTION_JSON, invokeClass, ACTION_TYPE and
        // ADDITIONAL_INFO_JSON. invokeClass uses the runtime class, so a subclass is recorded
        // under its own name.
        JSONObject actionJSON = new JSONObject();
        actionJSON.put("APPROVAL_ACTION_JSON",approvalActionDetail.toJSONObject());
        actionJSON.put("invokeClass",getClass().getCanonicalName());
        actionJSON.put("ACTION_TYPE",approvalActionDetail.actionType.name());
        JSONObject additionalInfoJSON = new JSONObject();
        // ADDITIONAL_INFO_JSON is always written, but it stays an empty object when no operation
        // info is present.
        if(workFlowOperationInfo.isPresent()){
            additionalInfoJSON.put("WORKFLOW_OPERATION_INFO",workFlowOperationInfo.get().toJSONObject(null,false));
        }
        actionJSON.put("ADDITIONAL_INFO_JSON",additionalInfoJSON);
        WF_LOGGER.logFine("Action json for sequential job input - {0}",new Object[]{actionJSON});
        return actionJSON;
    }

    @Override
    protected boolean executeSequentially(){
        // fireAction branches on this flag, which comes straight from the action detail.
        return approvalActionDetail.getExecuteSequentiallyInSchedule();
    }
    protected void initEntityDOHolder() throws Exception {
        // The handler is only needed for the fallback below, when no new entity bean can be taken
        // from a holder.
        DefaultEntityHandler handler = (DefaultEntityHandler)Entity.getByName(module).getHandlerInstance();
        EntityBeanObject newBean = null;
        // A holder already set on this dispatcher wins; the execution bindings are adopted only
        // while the field is still null.
        if(entityDOHolder == null && workFlowExecutionIO.isPresent() && workFlowExecutionIO.get().bindings != null) {
            entityDOHolder = workFlowExecutionIO.get().bindings;
        }
        if(entityDOHolder != null){
            newBean = (EntityBeanObject) entityDOHolder.getNewEntityObject();
        }
        // Fallback: load the entity by entityID and wrap it in the module's default holder class,
        // whose constructor takes (Entity, JSONObject, JSONObject), passing null and the bean. If
        // the module has no default config, entityDOHolder keeps its previous value.
        if(newBean == null){
            newBean = handler.get(entityID);;
            if(WorkFlowConfig.getEntityDefaultConf(module).isPresent()) {
                entityDOHolder = WorkFlowConfig.getEntityDefaultConf(module).get().getEntityHolderClass().getConstructor(Entity.class,JSONObject.class,JSONObject.class).newInstance(Entity.getByName(module),null,newBean);
            }
        }
    }

    protected void createApprovalLevel(ApprovalActionDetail approvalActionDetail) throws Exception {
        // The transient object belongs to the current API request. It is flagged for the length of
        // this action and reset in the finally block, so later operations in the same request do
        // not see the flag.
        WorkFlowTransientObject workFlowTransientObject = WorkFlowRuleUtil.getWorkFlowTransientObjFromAPIRequest(APIContext.getAPIRequest());
        try {
            workFlowTransientObject.setFromApprovalAction(true);
            WF_LOGGER.logFine("Creating approval level..");
            WorkFlowNotificationActionDispatcher.NotificationActionDetail notificationDetail = approvalActionDetail.notificationDetail;

            // Load the notification template content for the entity
            Long notificationTemplateID = notificationDetail.notificationTemplateID;
            // Requires workFlowExecutionIO to be present with bindings; otherwise get() throws and
            // the generic catch below records the message as an action failure.
            EntityBeanObject entityBeanObject = (EntityBeanObject) workFlowExecutionIO.get().bindings.getNewEntityObject();
            JSONObject notificationTemplateJSON = NotificationV3APIUtil.getInstance(module).getReplyOrNotificationContent(null, "notification_template", entityBeanObject, notificationTemplateID, null, true);
            // A null or empty template ends the action quietly: no level is created and no failure
            // is recorded.
            if(notificationTemplateJSON == null || notificationTemplateJSON.isEmpty()){
                return;
            }

            WorkFlowRuleUtil.getInstance(module).get().getNotificationAddress(notificationDetail, workFlowExecutionIO.get().bindings, workFlowExecutionIO.get());
            //Construct URL for the approval action
            String entityPath = Entity.getByName(entityBeanObject.getEntityOrRelationName()).getPath();
            // Stays null unless the level is created successfully.
            Long approvalLevelId = null;

            //Construct JSON for the approval action
            JSONObject inputJSON = new JSONObject();
            JSONArray approvals = new JSONArray();

            // The resulting input has the shape {name, rule:{value}, action,
            // approvals:[{approver:{id}} or {org_role:{id}}]}.
            inputJSON.put("name", approvalActionDetail.getLevel_name());
            //Rule
            if(approvalActionDetail.ruleType != null) {
                JSONObject rule = new JSONObject();
                // ruleType holds the id of an approval_rule entity; the level receives that rule's
                // "type" string, not the id.
                EntityBeanObject approvalRule = SDPAPIUtil.getEntityBeanObject("approval_rule", approvalActionDetail.getRuleType());
                String apprRuleType = approvalRule.getString("type");
                rule.put("value", apprRuleType);
                inputJSON.put("rule", rule);
            }

            if(approvalActionDetail.getId() != null) {
                inputJSON.put("action", approvalActionDetail.getId());
            }

            // The array is attached before it is filled. org.json keeps the same JSONArray
            // instance, so approvers appended below still show up in inputJSON. The modify hook on
            // the next line therefore sees an empty approvals list.
            inputJSON.put("approvals", approvals);
            // Modify the approval JSON

            WorkFlowRuleUtil.getInstance(module).get().modifyInputDataForApprovalAction(inputJSON, entityBeanObject);

            // For example, entity path "requests" and id 5 give "requests/5/approval_levels".
            String approvalLevelPath = entityPath + "/" + entityBeanObject.getId() + "/approval_levels";
            // A Set removes duplicates, so a user who appears both in notify_users and through a
            // placeholder becomes a single approver. Keys other than the three checked are
            // ignored, and the approver order follows the HashSet, not the input.
            Set<Object> userIDs = new HashSet<>();
            WorkFlowRuleUtil.getResolvedUserMapForAction(workFlowExecutionIO.get(), notificationDetail).ifPresent(resolvedUserMap -> resolvedUserMap.forEach((k, v) -> {
                if (k.equals("notify_users") || k.equals("notify_placeholders") || k.equals("notify_user_ref_udf")) {
                    userIDs.addAll(v);
                }
            }));

            if (!userIDs.isEmpty()) {
                userIDs.forEach(item -> {
                    JSONObject approval = new JSONObject();
                    approval.put("approver", new JSONObject().put("id", item));
                    approvals.put(approval);
                });
            }

            // Org roles are appended after the users, one entry per role id, with no
            // de-duplication. This requires getToOrgRolesList to return a non-null list.
            notificationDetail.getToOrgRolesList().forEach(value -> {
                JSONObject approval = new JSONObject();
                approval.put("org_role", new JSONObject().put("id", value));
                approvals.put(approval);
            });


            // Collects a readable label for every approver that could not be resolved, each
            // followed by a comma. An exception on one item is logged, that item's label and comma
            // are skipped, and the remaining items are still processed.
            StringBuilder unResolvedTypesStr = new StringBuilder();
            WorkFlowRuleUtil.getUnResolvedUserMapForAction(workFlowExecutionIO.get(), notificationDetail).ifPresent(unResolvedUserMap -> unResolvedUserMap.forEach((k, v) -> {

                v.forEach(item -> {
                    try {
                        if (k.equals("notify_org_roles")) {
                            // Org role ids 1 and 2 are written as the literal tokens shown. Any
                            // other id is looked up and its display_name is used.
                            if (item.equals(1L)) {
                                unResolvedTypesStr.append("$DEPT_HEAD$");
                            } else if (item.equals(2L)) {
                                unResolvedTypesStr.append("$REPORTING_TO$");
                            } else {
                                JSONObject orgRole = WorkFlowInternalBridge.getInstance().getOrgRoleDetails((Long) item);
                                unResolvedTypesStr.append(orgRole.getString("display_name"));
                            }

                        } else if (k.equals("notify_placeholders")) {
                            // The placeholder's DISPLAY_NAME key is translated through the i18n
                            // lookup before it is appended.
                            String placeHolder = ApiInterfaceUtil.getApiInterfaceImpl().getI18nMsg(ServiceDeskUtil.getInstance().getPlaceHolderName((Long) item, "DISPLAY_NAME"));
                            unResolvedTypesStr.append(placeHolder);
                        } else if (k.equals("notify_user_ref_udf")) {

                            // Here the item is the xpath of a field on the module entity. The
                            // field's display key is preferred, and its name is used when the key
                            // is null.
                            Field field = APIFrameworkUtil.getFieldForXPath(Entity.getByName(module), String.valueOf(item));
                            unResolvedTypesStr.append(field.getDisplayKey() != null ? field.getDisplayKey() : field.getName());
                        }

                        unResolvedTypesStr.append(",");
                    } catch (Exception e) {
                        WF_LOGGER.logSevere("Exception occurred while getting unresolved approval users.", e);
                    }
                });
            }));

            JSONObject historyDescriptionJSON = WorkFlowRuleUtil.getInstance(module).get().constructWorkflowHistoryJSONForInternalEvent(workFlowExecutionIO.get(), actionDetail);
            // Drops the trailing comma; for example "$DEPT_HEAD$,Manager," becomes
            // "$DEPT_HEAD$,Manager". The result is null when nothing was collected.
            String unResolvedStr = unResolvedTypesStr.length() > 0 ? unResolvedTypesStr.substring(0, unResolvedTypesStr.length() - 1) : null;
            if (unResolvedStr != null) {
                // The whole unresolved list is stored as a single string element under
                // "unresolved.approvers".
                WorkFlowRuleUtil.appendToHistoryDescriptionJSON(historyDescriptionJSON, "unresolved.approvers", null, new JSONArray().put(unResolvedStr));
            }
            // An existing WorkFlowInternalEvent is reused and given the bean and the history JSON.
            // An event of another type, or no event, is replaced for the calls below by a new
            // event built from the entity id, module and workflow type.
            Optional<EntityInternalEvent> workFlowInternalEvent = workFlowExecutionIO.get().entityInternalEvent;
            if (workFlowInternalEvent.isPresent() && workFlowInternalEvent.get() instanceof WorkFlowInternalEvent) {
                ((WorkFlowInternalEvent) workFlowInternalEvent.get()).setEntityBeanObject((EntityBeanObject) entityDOHolder.getNewEntityObject()).setInAdditionalData("WORKFLOW_HISTORY_JSON", historyDescriptionJSON);
            } else {

                workFlowInternalEvent = Optional.of(new WorkFlowInternalEvent(entityBeanObject.getId(), module).setWorkFlowType(workFlowType).setEntityBeanObject((EntityBeanObject) entityDOHolder.getNewEntityObject()).setInAdditionalData("WORKFLOW_HISTORY_JSON", historyDescriptionJSON));
            }

            // The level is added as the system user, with authorization and basic validation still
            // enforced. The MLA handler supplies a transient object prepared for an ADD.
            String approvalLevelEntityName = MultiLevelApprovalUtil.getInstance().getApprovalLevelEntityName(entityBeanObject.getEntityOrRelationName());
            MLAModuleHandler mlaModuleHandler = MultiLevelApprovalUtil.getInstance().getMlaModuleHandler(module);
            InternalAPICallDetail.InternalAPICallResult approvalLevelResult = ((InternalAPICallDetail.CRUDAPICallBuilder) ((InternalAPICallDetail.CRUDAPICallBuilder) InternalAPICallDetail.InternalAPICallBuilder.getBuilderForAddAPI(Entity.getByName(approvalLevelEntityName), inputJSON).setAPIURL(approvalLevelPath).setTransientObj(mlaModuleHandler.getTransientObjectForApprovalLevelInternalOperation(new HashMap<>(), APIContext.getAPIRequest(), EntityOperation.ADD)).setEntityInternalEvent(workFlowInternalEvent.orElse(null)).setUserId(ServiceDeskUtil.getInstance().getSystemUser()).setSkipAuthorization(false)).setSkipBasicValidation(false)).buildAndInvoke();
            // On success, the created level becomes the action result and its id is kept to build
            // the notification and fetch URLs.
            if (approvalLevelResult.isAPICallSuccessfull()) {
                JSONObject approvalLevel = (JSONObject) approvalLevelResult.getOutputData();
                actionResult.actionResultJSON = approvalLevel;
                actionResult.additionalInfo.put("result", approvalLevelResult);
                approvalLevelId = approvalLevel.getLong("id");
                boolean automaticMailEnabled = canSendAutomatically(approvalLevel);
                if (automaticMailEnabled && approvalLevelResult.isAPICallSuccessfull()) {
                    //Construct the notification and send it to the approvers
                    JSONObject approvalJSON = new JSONObject();
                    JSONObject notificationJSON = new JSONObject();
                    // Variables in the template are replaced using the created level. The subject
                    // then becomes the notification title and the description is copied as is;
                    // optString gives "" when either key is missing.
                    MultiLevelApprovalUtil.getInstance().replaceApprovalVariables(notificationTemplateJSON, approvalLevel);//Replacing texts
                    notificationJSON.put("title", notificationTemplateJSON.optString("subject"));
                    notificationJSON.put("description", notificationTemplateJSON.optString("description"));
                    approvalJSON.put("notification", notificationJSON);
                    String approvalEntityName = MultiLevelApprovalUtil.getInstance().getApprovalEntityName(entityBeanObject.getEntityOrRelationName());
                    String approvalLevelGetURL = approvalLevelPath + "/" + approvalLevelId;
                    String approvalNotifyUrl = approvalLevelGetURL + "/approvals/send_notification";
                    // Calls the send_notification convenience operation on the new level's
                    // approvals. A failure is recorded with a fallback message, but processing
                    // continues so the result still gets refreshed.
                    InternalAPICallDetail.InternalAPICallResult approvalNotification = ((InternalAPICallDetail.CRUDAPICallBuilder) InternalAPICallDetail.InternalAPICallBuilder.getBuilderForUpdateAPI(Entity.getByName(approvalEntityName), null, new JSONObject().put("approval", approvalJSON)).setAPIURL(approvalNotifyUrl).setConvenienceOperation("send_notification").setUserId(ServiceDeskUtil.getInstance().getSystemUser()).setTransientObj(mlaModuleHandler.getTransientObjectForApprovalInternalOperation(new HashMap<>(), APIContext.getAPIRequest(), EntityOperation.UPDATE)).setEntityInternalEvent(workFlowInternalEvent.orElse(null))).buildAndInvoke(workFlowExecutionIO);
                    if (!approvalNotification.isAPICallSuccessfull()) {
                        addActionFailure(WorkFlowRuleUtil.getFailureMessageObjectFromInternalAPICallResult(approvalNotification).optString("message", "Approval Level Triggering Failed"), approvalNotification.getResultJSON(), null);
                    }
                    // If the notification flow stored "updatedLevelJSON" on the event, that
                    // becomes the result. Otherwise the level URL is fetched again, with
                    // validation and authorization skipped.
                    if (workFlowInternalEvent.isPresent() && ((WorkFlowInternalEvent) workFlowInternalEvent.get()).getInAdditionalData("updatedLevelJSON") != null) {//Update with response
                        actionResult.actionResultJSON = (JSONObject) ((WorkFlowInternalEvent) workFlowInternalEvent.get()).getInAdditionalData("updatedLevelJSON");
                    } else {
                        InternalAPICallDetail.InternalAPICallResult getResult = InternalAPICallDetail.InternalAPICallBuilder.getBuilderForGetAPI(Entity.getByName(approvalEntityName), approvalLevelId).setAPIURL(approvalLevelGetURL).setUserId(ServiceDeskUtil.getInstance().getSystemUser()).setSkipBasicValidation(true).setSkipAuthorization(true).buildAndInvoke();
                        actionResult.actionResultJSON = (JSONObject) getResult.getOutputData();
                    }
                    // Replaces the creation result stored under "result" with the notification
                    // call result.
                    actionResult.additionalInfo.put("result", approvalNotification);
                } else if (unResolvedStr != null) {
                    StringBuilder errorMessageBuilder = new StringBuilder();
                    errorMessageBuilder.append("Unable to add approvers due to the following issues \u2014 ");
                    errorMessageBuilder.append("Unresolved Approvers: ").append(unResolvedStr);
                    throw new Exception(errorMessageBuilder.toString());
                }
            } else {
                // The failure text defaults to "Approval Level Creation Failed". The
                // unresolved-approver warning is appended only when the failure object names a
                // field.
                JSONObject failureObject = WorkFlowRuleUtil.getFailureMessageObjectFromInternalAPICallResult(approvalLevelResult);
                StringBuilder failureMessageBuilder = new StringBuilder();
                failureMessageBuilder.append(failureObject.optString("message", "Approval Level Creation Failed"));
                if (unResolvedStr != null && failureObject.has("field")) {
                    failureMessageBuilder.append(". Warning: The Following Approvers cannot be resolved: ").append(unResolvedStr);
                }
                String failureMessage = failureMessageBuilder.toString();
                WF_LOGGER.logSevere("Failed to create approval level action - {0}", new Object[]{failureMessage});
                addActionFailure(failureMessage, approvalLevelResult.getResultJSON(), null);
            }
        } catch (WorkFlowException wfe) {
            WF_LOGGER.logSevere("Exception occurred while Triggering Approvals via workflow: ", wfe);
            if (wfe.hasExceptionToBeThrown()) {
                throw wfe;
            } else {
                addActionFailure(wfe.getMessage());
            }
        } catch (Exception e) {
            addActionFailure(e.getMessage());
            WF_LOGGER.logSevere("Exception occurred while Triggering Approvals via workflow: ", e);
        } finally {
            workFlowTransientObject.setFromApprovalAction(false);
        }
    }

    /**
     * Returns true for FLOW_BUILDER workflows. For CUSTOM_TRIGGER it returns true only when the
     * new level is the entity's current level. Any other workflow type, or an exception during the
     * check, gives false.
     */
    protected boolean canSendAutomatically(JSONObject approvalLevel) {
        if (workFlowExecutionIO.isPresent() && workFlowExecutionIO.get().workFlowType.equals(WorkFlowConfig.WorkFlowType.FLOW_BUILDER)) {
            return true;
        }
        if (workFlowExecutionIO.isPresent() && workFlowExecutionIO.get().workFlowType.equals(WorkFlowConfig.WorkFlowType.CUSTOM_TRIGGER)) {
            try {
                // optLong yields 0 when the level JSON has no id, and isCurrentLevel is then asked
                // about level 0.
                Long approvalLevelID = approvalLevel.optLong("id");
                EntityBeanObject entityBeanObject = (EntityBeanObject) workFlowExecutionIO.get().bindings.getNewEntityObject();
                if (!MultiLevelApprovalUtil.getInstance().isCurrentLevel(APIContext.getAPIRequest(), entityBeanObject.getId(), approvalLevelID, workFlowExecutionIO.get().currentEntityName)) {
                    return false;
                }
                return true;
            } catch (Exception e) {
                WF_LOGGER.logSevere("Exception occurred while checking current level approval.", e);
            }
        }
        return false;
    }

    /**
     * Action settings for an approval step: the approval_rule id, the level name and the
     * notification detail that supplies the template and approvers. The constructor fixes the
     * action type to APPROVAL_ACTION and marks it as not a pre-DB action.
     */
    public static class ApprovalActionDetail extends AbstractActionDetail<ApprovalActionDetail> {

        protected Long ruleType;

        protected String level_name;

        protected WorkFlowNotificationActionDispatcher.NotificationActionDetail notificationDetail;

        /**
         * Rebuilds a detail from JSON by walking the class and each superclass up to Object, so
         * inherited fields are filled too. Each non-final field whose name matches a non-null JSON
         * key is converted by its declared type. A failure on one field is logged and skipped, so
         * a partly filled object can come back. A missing "module" key throws before any field is
         * read.
         */
        public static ApprovalActionDetail createApprovalActionDetailFromJSON(JSONObject approvalActionDetailJSON,Class<?> actionDispatcher){
            ApprovalActionDispatcher.WF_LOGGER.logFine("Creating approval action from json - {0}",new Object[]{approvalActionDetailJSON});
            String module = approvalActionDetailJSON.getString("module");
            ApprovalActionDetail newApprovalActionDetail = new ApprovalActionDetail(module,actionDispatcher);
            Class objectClass = newApprovalActionDetail.getClass();
            while(!objectClass.equals(Object.class)){
                java.lang.reflect.Field[] fields = objectClass.getDeclaredFields();
                for(java.lang.reflect.Field field:fields){
                    try {
                        // Skips absent keys, final fields, Java null and JSONObject.NULL, so those
                        // fields keep the values set by the constructor.
                        if (approvalActionDetailJSON.has(field.getName()) && !Modifier.isFinal(field.getModifiers()) && approvalActionDetailJSON.get(field.getName()) != null && !approvalActionDetailJSON.get(field.getName()).equals(JSONObject.NULL)) {
                            Class fieldClass = field.getType();
                            if (fieldClass.equals(JSONArray.class)) {
                                field.set(newApprovalActionDetail, new JSONArray(approvalActionDetailJSON.get(field.getName())));
                            } else if (fieldClass.equals(JSONObject.class)) {
                                field.set(newApprovalActionDetail, new JSONObject(approvalActionDetailJSON.get(field.getName())));
                            } else if (fieldClass.equals(List.class)) {
                                Object val = approvalActionDetailJSON.get(field.getName());
                                if (val instanceof JSONArray) {
                                    ArrayList tempArr = new ArrayList();
                                    int length = ((JSONArray) val).length();
                                    for (int i = 0; i < length; i++) {
                                        Object listval = ((JSONArray) val).get(i);
                                        String fieldName = field.getName();
                                        // For these list names each element is parsed through
                                        // toString into a Long, so both "12" and 12 become 12L.
                                        // Other lists keep the raw JSON values.
                                        if (fieldName.equals("toUserList") || fieldName.equals("ccUserList") || fieldName.equals("toPlaceHolderList") || fieldName.equals("ccPlaceHolderList") || fieldName.equals("toOrgRolesList") || fieldName.equals("ccOrgRolesList")) {
                                            tempArr.add(new Long(listval.toString()));
                                        } else {
                                            tempArr.add(listval);
                                        }
                                    }
                                    field.set(newApprovalActionDetail, tempArr);
                                }
                            } else if (fieldClass.equals(Map.class)) {
                                Object val = approvalActionDetailJSON.get(field.getName());
                                // Only the attachmentDetail Map is filled. Other Map fields, and
                                // values that are not JSON objects, are left unset.
                                if (val instanceof JSONObject) {
                                    if ("attachmentDetail".equals(field.getName())) {
                                        field.set(newApprovalActionDetail, ((JSONObject) val).toMap());
                                    }
                                }
                            } else if (fieldClass.equals(Long.class)) {
                                // Parses through toString; a value such as "abc" throws
                                // NumberFormatException, which is logged and the field left unset.
                                field.set(newApprovalActionDetail, new Long(approvalActionDetailJSON.get(field.getName()).toString()));
                            } else if (fieldClass.equals(Class.class)) {
                                // Loads the class by its fully qualified name;
                                // ClassNotFoundException is caught by the per-field handler.
                                field.set(newApprovalActionDetail, Class.forName(approvalActionDetailJSON.get(field.getName()).toString()));
                            } else if (fieldClass.equals(WorkFlowConfig.ActionType.class)) {
                                field.set(newApprovalActionDetail, WorkFlowConfig.ActionType.getValueForString(approvalActionDetailJSON.get(field.getName()).toString()));
                            } else if (fieldClass.equals(WorkFlowNotificationActionDispatcher.NotificationActionDetail.class)) {
                                // The nested notification detail is parsed with a null dispatcher
                                // class. A value that is not a JSON object fails the cast and is
                                // logged.
                                field.set(newApprovalActionDetail, WorkFlowNotificationActionDispatcher.NotificationActionDetail.constructNotificationActionDetailFromJSON((JSONObject) approvalActionDetailJSON.get(field.getName()), null));
                            } else if (fieldClass.equals(ExternalActionDispatcher.ExternalActionDetail.class)) {
                                JSONObject externalActionDetailJSON = approvalActionDetailJSON.getJSONObject(field.getName());
                                field.set(newApprovalActionDetail, ExternalActionDispatcher.ExternalActionDetail.getExternalActionDetailFromJSON(externalActionDetailJSON));
                            } else {
                                // Any other type is assigned as the raw JSON value; a type
                                // mismatch raises IllegalArgumentException, which is logged per
                                // field.
                                field.set(newApprovalActionDetail, approvalActionDetailJSON.get(field.getName()));
                            }
                        }
                    }catch (Exception e){
                        WF_LOGGER.logSevere("Exception while converting JSON to ApprovalAction Object.",e);
                    }
                }
                // Moves to the superclass so its declared fields are processed in the next pass.
                objectClass = objectClass.getSuperclass();
            }
            return newApprovalActionDetail;
        }

        public String getLevel_name() {
            return level_name;
        }

        public ApprovalActionDetail setLevel_name(String level_name) {
            this.level_name = level_name;
            return this;
        }

        public ApprovalActionDetail(String baseEntityName, Class actionDispatcherClass){
            super(baseEntityName, WorkFlowConfig.ActionType.APPROVAL_ACTION, actionDispatcherClass);
            // Approval actions are not pre-DB actions, so isPreDBAction is false for every
            // instance built by this constructor.
            this.isPreDBAction = false;
        }

        public ApprovalActionDetail setRuleType(Long ruleType){
            // Like setNotificationDetail, refuses the change once the detail has been marked
            // read-only.
            checkAndThrowReadOnlyError();
            this.ruleType = ruleType;
            return this;
        }

        public ApprovalActionDetail setNotificationDetail(WorkFlowNotificationActionDispatcher.NotificationActionDetail notificationDetail){
            checkAndThrowReadOnlyError();
            this.notificationDetail = notificationDetail;
            return this;
        }

        public Long getRuleType(){
            return ruleType;
        };

        public WorkFlowNotificationActionDispatcher.NotificationActionDetail getNotificationDetail(){
            return notificationDetail;
        };

        @Override
        public ApprovalActionDetail markAsReadOnly(boolean readonly){
            // Sets or clears the read-only flag that checkAndThrowReadOnlyError consults, and
            // returns the same instance for chaining.
            ApprovalActionDetail.this.readOnly = readonly;
            return ApprovalActionDetail.this;
        }
    }

}
