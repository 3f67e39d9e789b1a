package com.calvodex.sdpod.v3api.workflow.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.notification.util.NotificationFactory;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.EntityOrRelationshipResponse;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.WFActionBean;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.listener.EntityEvent;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.sdpod.v3api.message.Message;
import com.calvodex.sdpod.v3api.message.MessageType;
import com.calvodex.sdpod.v3api.rulevalidator.RuleValidator;
import com.calvodex.sdpod.v3api.rulevalidator.WorkFlowCriteriaValidator;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;
import com.calvodex.sdpod.v3api.workflow.WFLogger;
import com.calvodex.sdpod.v3api.workflow.WorkFlow;
import com.calvodex.sdpod.v3api.workflow.WorkFlowInternalBridge;
import com.calvodex.sdpod.v3api.workflow.action.SDPActionDispatcher;
import com.calvodex.sdpod.v3api.workflow.config.WorkFlowConfig;
import com.calvodex.servicedesk.v3api.entity.SDModule;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import org.json.JSONArray;
import org.json.JSONObject;

public class WorkFlowRuleUtil {

    private static final WFLogger WF_LOGGER = WFLogger.getLogger(WorkFlowRuleUtil.class.getSimpleName());

    /**
     * This instance's module name. It decides whether transformSDPActionOperation dispatches to
     * another instance and forms the approval template key.
     */
    protected String module = "";

    public void transformSDPActionOperation(SDModule sdModule, EntityBeanObject entityOperationJSON) throws Exception {
        // A module-specific instance runs its own transform first, and then this instance's
        // default transform always runs as well. When this instance already handles the SDModule's
        // name, only the default runs.
        if(sdModule.getName() != null && !module.equals(sdModule.getName())) {
            if (getInstance(sdModule.getName()).isPresent()) {
                ((WorkFlowRuleUtil) getInstance(sdModule.getName()).get()).transformDefaultSDPActionOperation(sdModule, entityOperationJSON);
            }
        }
        transformDefaultSDPActionOperation(sdModule, entityOperationJSON);
    }

    protected void transformDefaultSDPActionOperation(SDModule sdModule, EntityBeanObject entityOperationJSON) throws Exception {

    }

    // <operation_name, roles_array> : If any one of these roles is present, these operations will be allowed
    private static HashMap<String, String []> getRolesForSDPActionOperation () {
        HashMap<String, String []> sdpActionOperationRoleMap = new HashMap<>();
        sdpActionOperationRoleMap.put("add_announcement", new String [] {"AddAnnouncements"});
        sdpActionOperationRoleMap.put("add_request", new String [] {"CreateRequests","HelpdeskConfig"});
        return sdpActionOperationRoleMap;
    }

    // Roles are read in the target portal; operations whose roles the user lacks there are excluded
    public ArrayList<String> getOperationsToExclude(boolean isOperationForSamePortal, Long targetPortalID) throws Exception {
        ArrayList<String> operationsToExclude = new ArrayList<>();
        if(!isOperationForSamePortal) {
            // The portal is swapped only for the role lookup and is always restored in finally, so
            // later calls on this thread run in the source portal again.
            Long sourcePortalID = MDHThreadLocal.getHelpdesk();
            try {
                MDHThreadLocal.setHelpdeskId(targetPortalID);
                APIContext.storeCurrentPortal(targetPortalID.toString());

                List userRoles = ServiceDeskUtil.getInstance().getRolesForUser();
                HashMap<String, String []> roleSDPActionMap = getRolesForSDPActionOperation();
                for (Iterator<Map.Entry<String, String []>> iterator = roleSDPActionMap.entrySet().iterator(); iterator.hasNext(); ) {
                    Map.Entry e = iterator.next();
                    List roleList = Arrays.asList((String [])e.getValue());
                    // An operation is excluded when the user has none of its roles. Operations not
                    // in the role map are never excluded, and a same-portal call always returns an
                    // empty list.
                    if (!(userRoles.stream().anyMatch(roleList::contains)) ) {
                        operationsToExclude.add(e.getKey().toString());
                    }
                }
            } finally {
                MDHThreadLocal.setHelpdeskId(sourcePortalID);
                APIContext.storeCurrentPortal(sourcePortalID.toString());
            }
        }

        return operationsToExclude;
    }

    public Long getGlobalApprovalNotificationTemplate(){
        try {
            HashMap<String, Long> notificationTemplateTypeVsId = NotificationFactory.getInstance().getNotificationTemplateTypeCache();
            // The template is looked up under "APPROVAL_TEMPLATE_" followed by this instance's
            // module name. For example, module "asset" gives the key "APPROVAL_TEMPLATE_asset".
            // Both a missing key and a lookup error return null.
            String notificationType = "APPROVAL_TEMPLATE_"+ module;
            if(!notificationTemplateTypeVsId.containsKey(notificationType)){
                return null;
            }
            return notificationTemplateTypeVsId.get(notificationType);
        }catch (Exception e){
            WF_LOGGER.logSevere("Error while fetching global approval notification template for custom module: " + module,e);
        }
        return null;
    }

    /**
     * Returns true when no other reusable action of the same type and module has this name. The
     * extended module is part of the check only when set. When editing, the action's own id is
     * left out.
     */
    public static boolean isActionNameUnique(WFActionBean actionBean) throws Exception {
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("WFAction"));
        selectQuery.addSelectColumn(Column.getColumn("WFAction", "ACTIONID"));
        Criteria crit = new Criteria(Column.getColumn("WFAction", "NAME"), (Object) actionBean.getName(), 0);
        crit = crit.and(new Criteria(Column.getColumn("WFAction", "MODULEID"), actionBean.getModule().getLong("id"), 0));
        crit = crit.and(new Criteria(Column.getColumn("WFAction", "IS_REUSABLE"), true, 0));
        crit = crit.and(new Criteria(Column.getColumn("WFAction", "TYPE"), actionBean.getActionType(), 0));
        if (actionBean.getExtendedModule() != null) {
            crit = crit.and(new Criteria(Column.getColumn("WFAction", "EXTENDED_MODULEID"), actionBean.getExtendedModule().getLong("id"), 0));
        }
        if (actionBean.getId() != null) {
            crit = crit.and(new Criteria(Column.getColumn("WFAction", "ACTIONID"), actionBean.getId(), 1));
        }
        // For sdp_action, the name only has to be unique per operation and target portal. optLong
        // gives 0 when applies_to_portal is absent.
        if ("sdp_action".equals(actionBean.getActionType())) {
            JSONObject sdp_action = actionBean.getSDPAction();
            String operation = sdp_action.optString("operation");
            Long applies_to_portal = sdp_action.optLong("applies_to_portal");
            selectQuery.addSelectColumn(Column.getColumn("WFSDPActionDetails", "ACTIONID"));
            selectQuery.addSelectColumn(Column.getColumn("WFSDPActionDetails", "ID"));
            Join join = new Join("WFAction", "WFSDPActionDetails", new String []{"ACTIONID"}, new String []{"ACTIONID"}, 1);
            selectQuery.addJoin(join);
            crit = crit.and(new Criteria(Column.getColumn("WFSDPActionDetails", "OPERATIONNAME"), operation, 0));
            crit = crit.and(new Criteria(Column.getColumn("WFSDPActionDetails", "APPLIES_TO_PORTAL"), applies_to_portal, 0));
        }
        selectQuery.setCriteria(crit);
        DataObject dobj = DataAccessUtil.getInstance().get(selectQuery);
        return dobj == null || dobj.isEmpty();
    }


    public static Field modifyFieldForWF(Field apiField, String moduleEntityName, JSONObject metaObject) throws Exception {
        // A lookup field is replaced by the identifier field of its lookup entity. If that entity
        // name is unknown, the API field is kept.
        if(metaObject.has("lookup_entity")) {
            Entity fieldEntity = Entity.getByName(metaObject.optString("lookup_entity"));
            return fieldEntity != null ? fieldEntity.getIdentifierField() : apiField;
        }
        return apiField;
    }

    /**
     * Output keeps the input positions. Plain string entries are skipped, and org.json pads
     * skipped slots with null when a later index is written, so a string at index 0 leaves a null
     * there.
     */
    public Object getTransformedUserDislayValue(Field field, JSONArray fieldValues) throws Exception {
        JSONArray returnValue = new JSONArray();
        int fieldSize = fieldValues.length();
        for (int i = 0; i < fieldSize; i++) {
            if(fieldValues.get(i) instanceof String) {
                continue;
            }
            JSONObject fieldValue = fieldValues.getJSONObject(i);
            // optLong gives 0 when "id" is missing, and that 0 is then looked up like any other
            // id.
            Long userId = fieldValue.optLong("id");
            String alias_entity = fieldValue.optString("alias_entity","");
            try {
                if(!alias_entity.equals("")){
                    fieldValue = APIFrameworkUtil.getRefEntityPartialData(Entity.getByName(alias_entity), userId);
                }else{
                    // Without an alias entity, a user is shown only while active; otherwise the
                    // removed-field placeholder replaces it.
                    fieldValue = WorkFlowInternalBridge.getInstance().isActiveUser(userId) ? fieldValue : null;
                }
                if (fieldValue==null || String.valueOf(fieldValue).equals("{}")) {
                    fieldValue = new JSONObject().put("name", "("+SDPAPIUtil.getI18NString("sdp.requests.fieldFormRules.listview.removedField")+")");
                }
                // alias_entity is put back on the result so the caller can still tell which entity
                // each value came from.
                if(!alias_entity.equals("")){
                    fieldValue.put("alias_entity", alias_entity);
                }
                returnValue.put(i, fieldValue);
            } catch (SDPAPIException e) {
                WF_LOGGER.logFiner("SDPAPIException in getTransformedUserDislayValue", e);
                // Only error code 4001 gets the placeholder. Other SDPAPIException codes leave the
                // slot unfilled, and any other exception propagates out of the method.
                if(e.getErrorCode() == 4001) {
                    returnValue.put(i, new JSONObject().put("name", "("+SDPAPIUtil.getI18NString("sdp.requests.fieldFormRules.listview.removedField")+")"));
                    if(!alias_entity.equals("")){
                        returnValue.getJSONObject(i).put("alias_entity", alias_entity);
                    }
                }
            }
        }
        return returnValue;
    }

    /**
     * The validator entity comes from the module name. Returns null when module is null, no
     * workflow config exists, or construction fails, since that failure is only logged.
     */
    public static RuleValidator getRuleValidatorInstance(Entity entityForRule, Field field, EntityBeanObject currentBean, WorkFlowConfig.WorkFlowType workFlowType, String module) throws SDPAPIException {
        if (module != null) {
            Optional<WorkFlowConfig> ruleConfigObj = WorkFlowConfig.getWorkflowConf(module, workFlowType);
            if (ruleConfigObj.isPresent()) {
                try {
                    Class<WorkFlow> validatorClass = ruleConfigObj.get().getWorkFlowCriteriaValidatorClass();
                    // The constructor taking WorkFlowMetaDetails is used when the current request
                    // yields details; otherwise the two-argument constructor is required on the
                    // validator class.
                    if(APIContext.getAPIRequest() != null) {
                        WorkFlowMetaDetails details = getWorkFlowMetaDetailsObject(APIContext.getAPIRequest());
                        if(details != null) {
                            return (WorkFlowCriteriaValidator) validatorClass.getConstructor(Entity.class, EntityBeanObject.class, WorkFlowMetaDetails.class).newInstance(Entity.getByName(module), currentBean, details);
                        }
                    }
                    return (WorkFlowCriteriaValidator) validatorClass.getConstructor(Entity.class, EntityBeanObject.class).newInstance(Entity.getByName(module), currentBean);
                } catch (Exception e) {
                    WF_LOGGER.logSevere("Exception occured while getting rule validator instance.", e);
                }
            }
        }
        return null;
    }

    /**
     * The lookup order is the request transient value, then the thread-local, which is also copied
     * onto the request. Otherwise a new instance is stored in both places, so later calls in the
     * same request or thread share one object. resolveBaseDataFromInput runs on every call,
     * including when a cached instance is reused.
     */
    public static WorkFlowBaseData getWorkFlowBaseData(APIRequest apiRequest, Entity currentEntity, EntityBeanObject eob) {
        WorkFlowBaseData workFlowBaseData = null;
        if (apiRequest != null) {
            if (apiRequest.getTransientValue("workflow_base_data") != null) {
                workFlowBaseData = (WorkFlowBaseData) apiRequest.getTransientValue("workflow_base_data");
            } else if (MDHThreadLocal.getAdditionalInfo("workflow_base_data") != null) {
                workFlowBaseData = (WorkFlowBaseData) MDHThreadLocal.getAdditionalInfo("workflow_base_data");
                apiRequest.setTransientValue("workflow_base_data",workFlowBaseData);
            }
        }
        if (workFlowBaseData == null) {
            workFlowBaseData = new WorkFlowBaseData();
            MDHThreadLocal.setAdditionalInfo("workflow_base_data", workFlowBaseData);
            if(apiRequest != null) {
                apiRequest.setTransientValue("workflow_base_data", workFlowBaseData);
            }
        }
        workFlowBaseData.resolveBaseDataFromInput(apiRequest, currentEntity, eob);
        return workFlowBaseData;
    }

    public static WorkFlowBaseData getWorkFlowBaseData(EntityEvent event) {
        // The new bean is preferred, and the old read-only bean is used when the event has no new
        // bean.
        EntityBeanObject bean = event.new_beanobj != null ? event.new_beanobj : event.old_ro_beanobj;
        return getWorkFlowBaseData(event.request, event.getEntity(), bean);
    }

    public static WorkFlowBaseData getWorkFlowBaseData(APIRequest apiRequest) {
        Entity currentEntity = null;
        if (apiRequest != null) {
            currentEntity = apiRequest.entity;
        }
        return getWorkFlowBaseData(apiRequest, currentEntity, null);
    }

    public static APIResult getSDPActionInstanceDetails(APIRequest apiRequest) {
        EntityOrRelationshipResponse response = new EntityOrRelationshipResponse("sdp_action_instance_details");
        EntityMessages em = new EntityMessages();
        try {
            // Only technicians may read instance details; others get a 4002 failure in the
            // response messages.
            if(!ServiceDeskUtil.getInstance().isTechnician()){
                throw new SDPAPIException("api.chat.operation.not.allowed", 4002);
            }
            Long currentPortal = MDHThreadLocal.getHelpdesk();
            SelectQuery assocData = new SelectQueryImpl(Table.getTable("SDPActionInstanceDetails"));
            assocData.addSelectColumn(Column.getColumn("SDPActionInstanceDetails", "CHILD_ENTITY"));
            assocData.addSelectColumn(Column.getColumn("SDPActionInstanceDetails", "CHILD_ENTITY_ID"));
            assocData.addSelectColumn(Column.getColumn("SDPActionInstanceDetails", "CHILD_ENTITY_PORTAL_ID"));
            assocData.addSelectColumn(Column.getColumn("SDPActionInstanceDetails", "OPERATION_TYPE"));
            assocData.addSelectColumn(Column.getColumn("SDPActionInstanceDetails", "CREATED_ON"));

            Criteria crit = new Criteria(Column.getColumn("SDPActionInstanceDetails", "PARENT_ENTITY"), (Object)WorkFlowRuleUtil.getModuleId(apiRequest.entity.getName()), 0);
            crit = crit.and(new Criteria(Column.getColumn("SDPActionInstanceDetails", "PARENT_ENTITY_ID"), (Object)apiRequest.entityId, 0));
            crit = crit.and(new Criteria(Column.getColumn("SDPActionInstanceDetails", "PARENT_ENTITY_PORTAL_ID"), (Object)currentPortal, 0));

            assocData.setCriteria(crit);
            DataObject dobj = DataAccessUtil.getInstance().get(assocData);
            if(dobj != null && dobj.containsTable("SDPActionInstanceDetails")) {
                Iterator itr = dobj.getRows("SDPActionInstanceDetails");
                response.setData(new JSONObject[0]);
                while (itr.hasNext()){
                    Row row = (Row)itr.next();
                    JSONObject rowData = new JSONObject();
                    try {
                        Long childModuleID = row.getLong("CHILD_ENTITY");
                        Long childPortal = row.getLong("CHILD_ENTITY_PORTAL_ID");
                        // Each row switches the thread-local and API context to the child's portal
                        // so the child module name and data are resolved there. The finally
                        // restores the current portal before the next row, even if one lookup
                        // throws. Such an exception then skips the remaining rows and is reported
                        // as a failure.
                        if(!currentPortal.equals(childPortal)) {
                            MDHThreadLocal.setHelpdeskId(childPortal);
                            APIContext.storeCurrentPortal(childPortal.toString());
                        }
                        String childModName = WorkFlowRuleUtil.getModuleName(childModuleID);
                        rowData.put("entity" , new JSONObject().put("id", childModuleID).put("name",childModName ));
                        rowData.put("data", APIFrameworkUtil.getRefEntityPartialData(Entity.getByName(childModName), row.getLong("CHILD_ENTITY_ID")) );
                        rowData.put("portal" , new JSONObject().put("id", childPortal).put("name", MDHSettings.getInstance().getHelpdeskName(childPortal)));
                    }finally {
                        MDHThreadLocal.setHelpdeskId(currentPortal);
                        APIContext.storeCurrentPortal(currentPortal.toString());
                    }
                    rowData.put("OPERATION_TYPE".toLowerCase(), row.getString("OPERATION_TYPE"));
                    rowData.put("created_on",SDPAPIUtil.getDateObject(row.getLong("CREATED_ON")));
                    response.setData(rowData);
                }
            }
        } catch (Exception e) {
            WF_LOGGER.logSevere("Exception while fetching SDP Action Instance details for module: "+apiRequest.entity.getDisplayValue(), e);
            em.addFailure(e);
        }finally {
            // Messages are attached in finally, so failures are reported alongside whatever rows
            // were already added.
            response.addMessages(em);
        }
        return new APIResult(response);
    }

    /**
     * An undeleted flow statement referencing the action settles it as referenced. Only when there
     * is none is checkIfActionsAreUsed consulted.
     */
    public static boolean checkForActionReference(Long actionID) throws Exception {
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("Flow_Statement"));
        selectQuery.addSelectColumn(Column.getColumn("Flow_Statement", "STATEMENTID"));
        Criteria crit = new Criteria(Column.getColumn("Flow_Statement", "ACTIONID"), actionID, 0);
        crit = crit.and(new Criteria(Column.getColumn("Flow_Statement", "ISDELETED"), false, 0));
        selectQuery.setCriteria(crit);
        DataObject flowDO = DataAccessUtil.getInstance().get(selectQuery);
        if(flowDO == null || !flowDO.containsTable("Flow_Statement")) {
            return checkIfActionsAreUsed(new ArrayList<>(Arrays.asList(actionID)), null, true);
        }
        return true;
    }

    public static void deleteSDPActions(APIRequest apiRequest, Long moduleID) throws Exception {
        String moduleName = WorkFlowRuleUtil.getModuleName(moduleID);

        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("WFAction"));
        selectQuery.addSelectColumn(Column.getColumn("WFAction", "ACTIONID"));
        Criteria baseCrit = new Criteria(Column.getColumn("WFAction", "TYPE"), "sdp_action", 0);

        Join join = new Join("WFAction", "WFSDPActionDetails", new String []{"ACTIONID"}, new String []{"ACTIONID"}, 1);
        selectQuery.addJoin(join);
        selectQuery.addSelectColumn(Column.getColumn("WFSDPActionDetails", "ACTIONID"));
        // The "*" prefix goes into the match value, so this selects sdp_action actions by the
        // operation name's relation to the module name.
        baseCrit = baseCrit.and(new Criteria(Column.getColumn("WFSDPActionDetails", "OPERATIONNAME"), (Object)("*"+moduleName), 2));
        selectQuery.setCriteria(baseCrit);

        DataObject dataObject = DataAccessUtil.getInstance().get(selectQuery);
        // Nothing is deleted when no matching sdp_action exists.
        if (dataObject.containsTable("WFAction")) {
            ArrayList<Long> actionIDs = new ArrayList<>();

            Iterator itr = dataObject.getRows("WFAction");
            while (itr.hasNext()) {
                Row row = (Row)itr.next();
                actionIDs.add(row.getLong("ACTIONID"));
            }

            // The map rows and the Flow_Statement references are cleared before the WFAction rows
            // are deleted, so no remaining row still points at a removed action.
            DataAccessUtil.getInstance().delete(new Criteria(Column.getColumn("WFRule_Action_Map", "ACTIONID"), actionIDs.toArray(), 8));
            UpdateQuery updateQuery = new UpdateQueryImpl("Flow_Statement");
            updateQuery.setCriteria(new Criteria(Column.getColumn("Flow_Statement", "ACTIONID"), actionIDs.toArray(), 8));
            updateQuery.setUpdateColumn("ACTIONID", null);
            DataAccessUtil.getInstance().update(updateQuery);
            DataAccessUtil.getInstance().delete(new Criteria(Column.getColumn("WFAction", "ACTIONID"), actionIDs.toArray(), 8));

            // Instance details are removed whether the module was the parent or the child of an
            // invocation.
            Criteria mappingDelCrit = new Criteria(Column.getColumn("SDPActionInstanceDetails", "PARENT_ENTITY"), moduleID, 0)
                    .or(new Criteria(Column.getColumn("SDPActionInstanceDetails", "CHILD_ENTITY"), moduleID, 0));
            DataAccessUtil.getInstance().delete(mappingDelCrit);
        }
    }

    /**
     * Returns the first message of the first entity message, followed by the display names of its
     * fields. Returns null on success, when no message is found, or when parsing fails.
     */
    public static String getMessageObjectForAPIFailure(APIRequest apiRequest, SDPActionDispatcher.SDPInvokeActionDetail invokeActionDetail) throws Exception {
        try {
            if (apiRequest != null && apiRequest.er.getFinalStatus() != MessageType.SUCCESS) {
                List<EntityMessages> messages = apiRequest.er.getMessages();

                // An empty messages list throws here and ends in the outer catch, so the result is
                // null.
                if(messages != null && messages.get(0) != null) {
                    EntityMessages em = messages.get(0);
                    List<Message> msgList= em.getMessages();

                    if(msgList != null && msgList.get(0) != null) {
                        Message message = msgList.get(0);
                        message.getErrorCode();
                        StringBuilder errorMessage = new StringBuilder(message.getMessageJSON().optString("message"));
                        // "fields" is preferred over "field". A value that is not a JSONArray
                        // fails the cast in the inner try and is then resolved as a single field
                        // name.
                        Object fields = message.getMessageJSON().has("fields") ? message.getMessageJSON().opt("fields") : message.getMessageJSON().opt("field");
                        if (fields != null) {
                            try {
                                ArrayList<String> fieldsList = new ArrayList<>();
                                for (Object field : (JSONArray) fields) {
                                    String fieldDisplayName = EntityFields.getFieldByName(Entity.getByName(invokeActionDetail.getOperationEntity()), field.toString()).getDisplayValue();
                                    fieldsList.add(fieldDisplayName);
                                }
                                errorMessage.append(" ").append(fieldsList.toString());
                            }catch (Exception e) {
                                String fieldDisplayName = EntityFields.getFieldByName(Entity.getByName(invokeActionDetail.getOperationEntity()), fields.toString()).getDisplayValue();
                                errorMessage.append(" ").append(fieldDisplayName);
                                WF_LOGGER.logFiner("Exception while getMessageObjectForAPIFailure", e);
                            }
                        }
                        return errorMessage.toString();
                    }
                }
            }
        } catch (Exception e) {
            WF_LOGGER.logSevere("Exception while parsing api failure message", e);
        }
        return null;
    }
}
