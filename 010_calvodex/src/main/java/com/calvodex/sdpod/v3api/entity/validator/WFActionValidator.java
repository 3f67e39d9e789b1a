/*
 * Validates and prepares workflow action definitions sent through the v3 API before they are
 * saved. validateAndPreProcess first copies the action's module and extended module into the
 * request-scoped WFActionTransientObject. doFieldValidation then checks the action type, its
 * payload field and its sub-type, and validateAction hands off to one type-specific validator.
 * Field-update and SDP actions share one pipeline. loadEntityMetainfo caches field metadata on the
 * transient object, validateFieldUpdateValues walks the entries, validateFieldToUpdate resolves
 * each name against that metadata, and validateFieldValue checks placeholders, shape, constraints
 * and, where the metadata has an href, existence through an internal list API call. Each step that
 * targets another portal switches MDHThreadLocal and APIContext to the SDP action's portal and
 * restores the caller's portal in a finally block.
 */
package com.calvodex.sdpod.v3api.entity.validator;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.notification.util.NotificationFactory;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.common.util.CustomModuleConstants;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.WFActionBean;
import com.calvodex.sdpod.v3api.bean.WFNotificationBean;
import com.calvodex.sdpod.v3api.entity.Constraint;
import com.calvodex.sdpod.v3api.entity.DynamicField;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.entity.FieldType;
import com.calvodex.sdpod.v3api.handler.APIHandler;
import com.calvodex.sdpod.v3api.handler.EntityTransformer;
import com.calvodex.sdpod.v3api.handlerimpl.WFActionHandler;
import com.calvodex.sdpod.v3api.interfaces.ApiInterfaceUtil;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;
import com.calvodex.sdpod.v3api.utils.customfunction.CustomFunctionUtil;
import com.calvodex.sdpod.v3api.workflow.WFLogger;
import com.calvodex.sdpod.v3api.workflow.WorkFlowInternalBridge;
import com.calvodex.sdpod.v3api.workflow.action.InternalAPICallDetail;
import com.calvodex.sdpod.v3api.workflow.action.SDPActionDispatcher;
import com.calvodex.sdpod.v3api.workflow.config.WorkFlowConfig;
import com.calvodex.sdpod.v3api.workflow.util.WFActionTransientObject;
import com.calvodex.sdpod.v3api.workflow.util.WorkFlowMetaHolder;
import com.calvodex.sdpod.v3api.workflow.util.WorkFlowRuleUtil;
import com.calvodex.servicedesk.utils.CommonUtil;
import com.calvodex.servicedesk.v3api.entity.SDModule;
import com.calvodex.servicedesk.v3api.entity.SubEntity;
import com.calvodex.servicedesk.v3api.utils.APICodes;
import com.calvodex.servicedesk.v3api.utils.SDModuleUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Optional;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.tuple.Pair;
import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
/**
 * Extends the default entity validator with workflow-action rules. Most state a validation step
 * needs, such as the module, the cached field metadata, the SDP action portal and the allowed
 * fields, travels through the WFActionTransientObject taken from the current APIRequest rather
 * than through fields of this class.
 */
public class WFActionValidator extends DefaultEntityValidator {

    private static final Logger LOGGER = Logger.getLogger(com.calvodex.sdpod.v3api.entity.validator.WFActionValidator.class.getName());
    private static final WFLogger WF_LOGGER =  WFLogger.getLogger(com.calvodex.sdpod.v3api.entity.validator.WFActionValidator.class.getSimpleName());

    public WFActionValidator(Entity entity) {
        super(entity);
    }

    /**
     * When a new bean is present, its module and extended module are recorded on the request's
     * transient object before the parent validation runs, so later steps in the same request can
     * read them. Any exception from either step is logged through the workflow logger and then
     * rethrown unchanged, so callers still see the original failure.
     */
    @Override
    public void validateAndPreProcess(EntityBeanObject oldBean, EntityBeanObject newBean) throws Exception {
        try {
            if(newBean != null) {
                WFActionBean bean = (WFActionBean) newBean;
                setModuleAndExtendedModuleForAction(bean);
            }
            super.validateAndPreProcess(oldBean, newBean);
        } catch (Exception e) {
            WF_LOGGER.logSevere("Exception in WFActionValidator.validateAndPreProcess",e);
            throw e;
        }
    }

    /**
     * Fills only values the transient object does not already hold. Within one request, the first
     * non-null module and the first non-null extended module recorded are kept, and later beans
     * handled in that request do not overwrite them.
     */
    protected void setModuleAndExtendedModuleForAction(WFActionBean bean) throws Exception {
        APIRequest apiRequest = APIContext.getAPIRequest();
        WFActionTransientObject transObj = WorkFlowRuleUtil.getWFActionTransientObjFromAPIRequest(apiRequest);
        if(transObj.getModule() == null && bean.getModule()!= null ) {
            transObj.setModule(bean.getModule());
        }
        if(transObj.getExtendedModule() == null && bean.getExtendedModule()!= null ) {
            transObj.setExtendedModule(bean.getExtendedModule());
        }
    }

    /**
     * The parent's field validation runs first. The action-specific checks below run only when it
     * passed, and the method returns the parent's result as is, so a false result skips every rule
     * in this override.
     */
    @Override
    public boolean doFieldValidation(Map<String, FieldDiff> diff, APIRequest apiRequest, EntityBeanObject currentBean) throws Exception {
        boolean isValid = super.doFieldValidation(diff, apiRequest, currentBean);
        if (isValid) {
            WFActionBean actionBean = (WFActionBean) currentBean;
            // On update, a diff that touches extended_module is rejected with code 4009 when the
            // entity metadata marks that field as not editable. An unchanged extended_module does
            // not appear in the diff and passes.
            if(apiRequest.operation == EntityOperation.UPDATE && diff!=null && diff.containsKey("extended_module")
            && !EntityFields.getFieldByName(entity, "extended_module").isEditable()){
                throw new SDPAPIException(4009, "extended_module");
            }
            // Type-dependent checks need a real action type. A missing type and a JSON null type
            // both skip everything up to the end of this block.
            if (actionBean != null && actionBean.getActionType() != null && !JSONObject.NULL.equals(actionBean.getActionType())) {
                WorkFlowConfig.ActionType type = WorkFlowConfig.ActionType.getValueForString(actionBean.getActionType());
                // The action type names the bean key that carries its payload. That key must
                // exist, must not be null or JSON null, and must not be an empty array when the
                // field is a collection. For example, a collection payload sent as [] fails with
                // code 4012 against that key.
                Field actionField = entity.getFieldByName(type.getActionAPIName());
                if (!actionBean.has(actionField.getName()) || (actionBean.get(actionField.getName()) == null || JSONObject.NULL.equals(actionBean.get(actionField.getName()))) || (actionField.isCollection() && actionBean.getJSONArray(actionField.getName()).length() == 0 )) {
                    throw new SDPAPIException(4012, actionField.getName());
                }
                // The request is read again from APIContext here. On an update where this action
                // bean has no id, payload entries must not carry an id of their own, unless the
                // type is one of the association-type actions. For collections, every element is
                // checked, and the first element with a non-null id raises 4012 on "id".
                APIRequest apiReq = APIContext.getAPIRequest();
                if(apiReq!= null && apiReq.operation == EntityOperation.UPDATE && actionBean.getId()==null && !WorkFlowConfig.ActionType.getAssociationTypeActions().contains(type)) {
                    if (actionField.isCollection()) {
                        for(int i=0; i<actionBean.getJSONArray(actionField.getName()).length(); i++) {
                            JSONObject actionJSON = actionBean.getJSONArray(actionField.getName()).getJSONObject(i);
                            if (actionJSON.has("id") && !actionJSON.isNull("id")) {
                                throw new SDPAPIException(4012, "id");
                            }
                        }
                    } else {
                        JSONObject actionJSON = actionBean.getJSONObject(actionField.getName());
                        if (actionJSON.has("id") && !actionJSON.isNull("id")) {
                            throw new SDPAPIException(4012, "id");
                        }
                    }
                }
                // sub_type is mandatory. After conversion it must be in the action type's allowed
                // set, otherwise code 4001 is raised. Only then do the type-specific checks in
                // validateAction run.
                if(actionBean.getSubActionType() == null) {
                    throw new SDPAPIException(4012, "sub_type");
                }
                WorkFlowConfig.ActionType.SubActionType subActionType = WorkFlowConfig.ActionType.SubActionType.getValueForString(actionBean.getSubActionType());

                if(! type.getAllowedSubActionTypes().contains(subActionType)) {
                    throw new SDPAPIException(4001, "sub_type");
                }
                validateAction(actionBean, type, diff, apiRequest);
            }
        }
        return isValid;
    }

    /**
     * The internal check on the ruleid field is bypassed, returning true, when the current request
     * is a sub-request. Every other field, and ruleid on a top-level request, is judged by the
     * parent.
     */
    @Override
    protected boolean doInternalFieldCheck(Field field, EntityOperation oper, EntityBeanObject currentBean) throws SDPAPIException{
        if("ruleid".equals(field.getName()) && APIContext.getAPIRequest()!=null && APIContext.getAPIRequest().isSubRequest()){
            return true;
        }
        return  super.doInternalFieldCheck(field,oper,currentBean);
    }

    /**
     * isInvokedFromRuleEntity is true only for a sub-request whose parent request targets a rule
     * entity, so the cast to SubApiRequest happens only after isSubRequest succeeds.
     */
    public void validateAction(WFActionBean actionBean, WorkFlowConfig.ActionType type, Map<String, FieldDiff> diff, APIRequest apiRequest) throws Exception {
        boolean isInvokedFromRuleEntity = apiRequest!=null && apiRequest.isSubRequest() && WorkFlowRuleUtil.isRuleEntity(((APIRequest.SubApiRequest)apiRequest).getParentRequest().entity);
        // The type-specific checks run in these cases: there is no diff, the diff touches the
        // payload field, the type is notification or approval, or the action is an SDP action not
        // nested under a rule request. So notification and approval actions are checked again on
        // every update, while a rule-nested SDP action is checked only when its payload changed.
        if(diff ==null || diff.containsKey(type.getActionAPIName())||
                (WorkFlowConfig.ActionType.NOTIFICATION == type) ||  WorkFlowConfig.ActionType.APPROVAL_ACTION.equals(type) ||
                (WorkFlowConfig.ActionType.SDP_ACTION.equals(type) && !isInvokedFromRuleEntity)) {
            // Name uniqueness is checked only on top-level requests, and only when adding or when
            // the diff contains the name. The error code comes from the entity's "unique" mapping
            // and names the "name" field.
            if(!apiRequest.isSubRequest() && ((apiRequest.operation == EntityOperation.ADD || (diff != null  && diff.containsKey("name")))) && (!WorkFlowRuleUtil.isActionNameUnique(actionBean))){
                throw new SDPAPIException(entity.getErrorCode("unique").intValue(), Collections.singletonList("name"));
            }
            // Types without a case, and NEGATE, whose validator is empty, pass with no further
            // checks. SCRIPT and EXECUTE_CLASS share one validator, which acts only on SCRIPT.
            switch (type) {
                case SCRIPT:
                case EXECUTE_CLASS:
                    validateScriptAction(type, actionBean, diff, apiRequest);
                    break;
                case NEGATE:
                    validateNegateAction(actionBean, diff, apiRequest);
                    break;
                case NOTIFICATION:
                    validateNotificationAction(actionBean, diff, apiRequest, type.getActionAPIName());
                    break;
                case APPROVAL_ACTION:
                    validateApprovalLevelAction(actionBean, diff, apiRequest, type.getActionAPIName());
                    break;
                case WEBHOOK:
                    validateWebhookAction(actionBean, diff, apiRequest);
                    break;
                case CUSTOM_FUNCTION:
                    validateCustomFunctionAction(actionBean, diff, apiRequest);
                    break;
                case FIELD_UPDATE:
                    validateFieldUpdateActions(actionBean, diff, apiRequest);
                    break;
                case SUB_RULES:
                    validateSubRulesActions(actionBean, diff, apiRequest);
                    break;
                case SDP_ACTION:
                    validateSDPAction(actionBean, diff, apiRequest);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Only SCRIPT actions that carry a command are checked. EXECUTE_CLASS reaches this method but
     * passes untouched. The command must be accepted by CommonUtil.isValidExecutorFile; otherwise
     * a hint about the required executor-file format is logged and 4001 is raised on
     * script_action.command.
     */
    public void validateScriptAction(WorkFlowConfig.ActionType type, WFActionBean actionBean, Map<String, FieldDiff> diff, APIRequest apiRequest) throws Exception {
        if (type == WorkFlowConfig.ActionType.SCRIPT && actionBean.getScriptActionCommand() != null) {
            String executor_file= actionBean.getScriptActionCommand();
            if(!CommonUtil.getInstance().isValidExecutorFile(executor_file)){
                WF_LOGGER.logWarning("Only text files with no spaces in file name are allowed as script input. The actual script command has to be written inside the text file and place it in integration/custom_scripts/executor_files folder");
                    throw new SDPAPIException("api.customschedules.invalid.executor_file", 4001, "script_action.command");
            }
        }
    }

    public void validateNegateAction(WFActionBean actionBean, Map<String,FieldDiff> diff,APIRequest apiRequest) throws Exception{
        // will need to implement if any validation required
    }

    /**
     * The per-notification recipient cap is read from a global config parameter and parsed with
     * Integer.parseInt, so a missing or non-numeric setting ends in NumberFormatException. The TO
     * list must hold between one and the cap; the CC list may be empty but must not exceed the
     * cap. With a cap of 50, TO counts of 0 or 51 fail and a CC count of 0 passes.
     */
    public void validateNotificationAction(WFActionBean actionBean, Map<String,FieldDiff> diff,APIRequest apiRequest,String actionAPIName) throws Exception{
        WFNotificationBean notificationAction = actionBean.getNotificationAction(actionAPIName);
        if (notificationAction != null) {
            String max_count_str = (String)ServiceDeskUtil.getInstance().getGlobalConfigParamValue("Rule_Notification_Limitation","Users_Count_Per_Notification");
            Integer max_count = Integer.parseInt(max_count_str);
            if(notificationAction.getTotalEmailCountInTO()<=0){
                throw new SDPAPIException("common.select.users.msg", 4012, actionAPIName + ".notify_to");
            }
            if(notificationAction.getTotalEmailCountInTO() > max_count) {
                throw new SDPAPIException("api.max.limit.exceeded",new Integer[]{max_count}, APICodes.CodeEnum.MAX_LENGTH_EXCEEDED.getCode(), actionAPIName + ".notify_to");
            }
            if(notificationAction.getTotalEmailCountInCC() > max_count) {
                throw new SDPAPIException("api.max.limit.exceeded",new Integer[]{max_count}, APICodes.CodeEnum.MAX_LENGTH_EXCEEDED.getCode(), actionAPIName + ".notify_cc");
            }
        }

        // Recipients are checked against the extended module when there is one, otherwise against
        // the module, because user-reference UDFs are resolved on that entity. The template check
        // receives the whole bean and picks the module itself.
        String moduleName =actionBean.getExtendedModuleName() == null ? actionBean.getModuleName() : actionBean.getExtendedModuleName();
        validateNotificationRecipients(diff,apiRequest,notificationAction,moduleName,actionAPIName,actionBean.getName());
        validateNotificationTemplate(diff, apiRequest, notificationAction, actionBean, actionAPIName);
    }

    /**
     * Runs only when the template object carries an id. The template must exist, and the MODULE
     * column of its NotificationContent row must equal the extended module, ignoring case, or the
     * module when no extended module is set. A missing row fails both branches. With neither
     * module set, only existence is checked.
     */
    protected void validateNotificationTemplate(Map<String, FieldDiff> diff, APIRequest apiRequest, WFNotificationBean notificationAction, WFActionBean actionBean, String actionAPIName) throws Exception{
        String module = actionBean.getModuleName();
        String extended_module = actionBean.getExtendedModuleName();
        if(notificationAction.getNotificationTemplate() != null && notificationAction.getNotificationTemplate().has("id")){
            DataObject tempDO = NotificationFactory.getInstance().getNotificationDetails(notificationAction.getNotificationTemplate().getLong("id"));
            if(tempDO ==null){
                throw new SDPAPIException(4001, actionAPIName + ".notification_template");
            }
            if(extended_module != null){
                Row notificationRow = tempDO.getRow("NotificationContent");
                if(notificationRow== null || !notificationRow.getString("MODULE").equalsIgnoreCase(extended_module)){
                    throw new SDPAPIException(4001, actionAPIName + ".notification_template");
                }
            }
            else if(module != null){
                Row notificationRow = tempDO.getRow("NotificationContent");
                if(notificationRow== null || !notificationRow.getString("MODULE").equalsIgnoreCase(module)){
                    throw new SDPAPIException(4001, actionAPIName + ".notification_template");
                }
            }
        }
    }

    /**
     * The custom function id is held as a string and parsed with Long.parseLong before lookup.
     * customaction and callback functions must declare return type "Map", and conditional
     * functions must declare "bool". Any other function_type passes. For example, a callback
     * returning "bool" raises 4001.
     */
    public void validateCustomFunctionAction(WFActionBean actionBean,Map<String,FieldDiff> diff,APIRequest apiRequest)throws Exception{
        JSONObject customFunctionObj = CustomFunctionUtil.getCustomFunctionByID(Long.parseLong(actionBean.getCustomFunctionDetailId()));
        String functionType = customFunctionObj.getString("function_type");
        String returnType = customFunctionObj.getString("return_type");
        
        if (("customaction".equals(functionType) || "callback".equals(functionType)) && (!"Map".equals(returnType))
                || ("conditional".equals(functionType) && !"bool".equals(returnType))
        ) {
            throw new SDPAPIException(4001);
        }
    }

    /**
     * The webhook referenced by id must belong to the same module as the action, compared by name
     * ignoring case. A mismatch raises 4001. Missing webhook or module objects fail inside
     * getJSONObject before any comparison.
     */
    public void validateWebhookAction(WFActionBean actionBean,Map<String,FieldDiff> diff,APIRequest apiRequest)throws Exception{
        JSONObject webhookObj = actionBean.getJSONObject("webhook");
        JSONObject module = actionBean.getJSONObject("module");
        String triggerModule = module.getString("name");
        Long webhookID = webhookObj.getLong("id");
        JSONObject webhookData = WorkFlowInternalBridge.getInstance().getServiceAction(webhookID);
        String webhookModule = webhookData.getString("module");
        if (!triggerModule.equalsIgnoreCase(webhookModule)) {
            throw  new SDPAPIException(4001);
        }
    }

    /**
     * The target entity is the extended module when it resolves to an Entity, otherwise the
     * module. Its metadata must be loaded first, because validateFieldToUpdate reads it from the
     * transient object. Entry counts are capped at 3 for a conditional_action inside a sub-rule
     * and at 15 for a top-level field_update, so 16 top-level entries fail with limit 15. Other
     * combinations are not capped here.
     */
    public void validateFieldUpdateActions(WFActionBean actionBean, Map<String, FieldDiff> diff, APIRequest apiRequest) throws Exception {
        JSONArray fieldUpdateArr = actionBean.getFieldUpdateActions();
        Entity actionModule = (actionBean.getExtendedModule()!=null && Entity.getByName(actionBean.getExtendedModuleName())!=null)?Entity.getByName(actionBean.getExtendedModuleName()): Entity.getByName(actionBean.getModuleName());
        loadEntityMetainfo(actionModule.getName(), null, WorkFlowConfig.ActionType.FIELD_UPDATE, apiRequest);
        WFActionTransientObject actionObj = WorkFlowRuleUtil.getWFActionTransientObjFromAPIRequest(APIContext.getAPIRequest());
        if(actionObj.getIsSubRuleAction() && "conditional_action".equals(actionBean.getSubActionType()) && fieldUpdateArr.length() > 3){
            throw new SDPAPIException("api.max.limit.exceeded", Integer.valueOf(3), APICodes.CodeEnum.MAX_LENGTH_EXCEEDED.getCode(), "field_update");
        }
        if(!actionObj.getIsSubRuleAction() && "field_update".equals(actionBean.getActionType()) && fieldUpdateArr.length() > 15){
            throw new SDPAPIException("api.max.limit.exceeded", Integer.valueOf(15), APICodes.CodeEnum.MAX_LENGTH_EXCEEDED.getCode(), "field_update");
        }
        validateFieldUpdateValues(fieldUpdateArr, actionModule, actionModule, diff, apiRequest, WorkFlowConfig.ActionType.FIELD_UPDATE, "field_update");
    }

    /**
     * Entries are validated in array order. validatedFieldMap holds the name and value of every
     * earlier entry and is handed on read-only, so depends_on checks see only preceding entries.
     * If category depends on status, the order [status, category] passes while [category, status]
     * fails. A name repeated in a later entry is rejected with DUPLICATE_VALUE_PROVIDED.
     */
    public void validateFieldUpdateValues(JSONArray fieldUpdateArr, Entity fieldModule, Entity actionModule,
                                          Map<String, FieldDiff> diff, APIRequest apiRequest, WorkFlowConfig.ActionType actionType, String actionErrMsgType) throws Exception {
        HashMap<String,Object> validatedFieldMap = new HashMap<>();

        for (int i = 0; i < fieldUpdateArr.length(); i++) {
            EntityBeanObject bean = EntityBeanObject.getNewBeanObject(Entity.getByName("wffieldupdateaction"), fieldUpdateArr.getJSONObject(i));
            String fieldName = bean.optString("name");
            Object fieldValue = bean.opt("value");

            if (validatedFieldMap.containsKey(fieldName)) {
                JSONObject messageObject = new JSONObject();
                messageObject.put("field_key", fieldName);
                throw new SDPAPIException(APICodes.CodeEnum.DUPLICATE_VALUE_PROVIDED.getCode(), actionErrMsgType + ".name", messageObject);
            }
            validateFieldToUpdate(fieldModule, actionModule, bean, Collections.unmodifiableMap(validatedFieldMap), actionType, actionErrMsgType);
            validatedFieldMap.put(fieldName, fieldValue);
        }

        // For SDP actions, once all entries pass, every field flagged true in the operation's
        // allowed-field map must have appeared as an entry. Missing ones raise FIELD_MISSING with
        // the key. No map means no check.
        if (WorkFlowConfig.ActionType.SDP_ACTION == actionType) {
            WFActionTransientObject actionTransientObject = WorkFlowRuleUtil.getWFActionTransientObjFromAPIRequest(apiRequest);
            HashMap<String, Boolean> allowedFields = actionTransientObject.getAllowedFieldsForSDPActionOperation();
            if (allowedFields != null) {
                for (String fieldKey : allowedFields.keySet()) {
                    Field field = null;
                    // The field lookup must run in the SDP action's portal, so the thread's
                    // helpdesk id and the APIContext portal are switched and then restored in
                    // finally, even when the lookup throws.
                    Long currentPortalID = MDHThreadLocal.getHelpdesk();
                    try {
                        if (actionTransientObject.getSdpActionPortalID() != null) {
                            MDHThreadLocal.setHelpdeskId(actionTransientObject.getSdpActionPortalID());
                            APIContext.storeCurrentPortal(actionTransientObject.getSdpActionPortalID().toString());
                        }
                        field = APIFrameworkUtil.getFieldForXPath(fieldModule, fieldKey);
                        }
                    finally{
                        MDHThreadLocal.setHelpdeskId(currentPortalID);
                        APIContext.storeCurrentPortal(currentPortalID.toString());
                    }
                    // Entry names for UDFs and grouped fields carry a prefix, so the key is
                    // rebuilt to match. A UDF key becomes "<holder name>.<key>", and a key in
                    // group "g" becomes "g.<key>", before being looked up among the validated
                    // entries.
                    if (field != null && field.isDynamicField() && ((DynamicField) field).getUdfHolder() != null) {
                        fieldKey = ((DynamicField) field).getUdfHolder().getName() + "." + fieldKey;
                    } else if (field != null && field.getGroup() != null) {
                        fieldKey = field.getGroup() + "." + fieldKey;
                    }
                    if (field != null && allowedFields.containsKey(field.getName()) && allowedFields.get(field.getName()) && !validatedFieldMap.containsKey(fieldKey)) {
                        JSONObject messageObject = new JSONObject();
                        messageObject.put("field_key", fieldKey);
                        throw new SDPAPIException(APICodes.CodeEnum.FIELD_MISSING.getCode(), actionErrMsgType, messageObject);
                    }
                }
            }
        }
    }


    /**
     * Resolves one entry's field against the cached metadata for fieldModule and then validates
     * its update_config and value. This relies on loadEntityMetainfo having stored metadata for
     * that module on the transient object.
     */
    public void validateFieldToUpdate(Entity fieldModule, Entity actionModule, EntityBeanObject bean, Map<String, Object> validatedFieldMap, WorkFlowConfig.ActionType actionType, String actionErrMsgType) throws Exception {
        String fieldName = bean.getString("name");
        JSONObject updateConfig = bean.optJSONObject("update_config");
        Object fieldValue = bean.get("value");
        WFActionTransientObject actionObj = WorkFlowRuleUtil.getWFActionTransientObjFromAPIRequest(APIContext.getAPIRequest());
        Pair<Field,JSONObject> pairObj = null;
        // SDP actions read metadata, and resolve fields, in the target portal. The allowed-field
        // map is built lazily from the first entry by the module's WorkFlowRuleUtil. For
        // form-customized modules, an entry whose field does not resolve, or is not in that map,
        // raises 4001 on the entry name. The caller's portal is restored in finally.
        if(actionType == WorkFlowConfig.ActionType.SDP_ACTION){
            Long currentPortalID = MDHThreadLocal.getHelpdesk();
            try{
            if (actionObj.getSdpActionPortalID() != null) {
                MDHThreadLocal.setHelpdeskId(actionObj.getSdpActionPortalID());
                APIContext.storeCurrentPortal(actionObj.getSdpActionPortalID().toString());
            }
            JSONObject fieldMeta = (JSONObject) actionObj.getActionMeta(fieldModule.getName()).getMetaOutput();
            if(actionObj.getAllowedFieldsForSDPActionOperation() == null && WorkFlowRuleUtil.getInstance(actionModule.getName()).isPresent()) {
                WorkFlowRuleUtil.getInstance(actionModule.getName()).get().setAllowedFieldsForSDPActionOperation(fieldName, fieldValue, fieldModule, actionObj, fieldMeta );
            }
            Field field = APIFrameworkUtil.getFieldForXPath(fieldModule, fieldName);
            if (actionObj.isFormCustomizedModule() && actionObj.getAllowedFieldsForSDPActionOperation()!=null && (field == null || !actionObj.getAllowedFieldsForSDPActionOperation().containsKey(fieldName))) {
                JSONObject messageObject = new JSONObject();
                messageObject.put("field_key", fieldName);
                throw new SDPAPIException(4001, actionErrMsgType + ".name", messageObject);
            }
            pairObj = isValidField(fieldName, fieldName, fieldModule, fieldMeta, validatedFieldMap);
            }
            finally{
                MDHThreadLocal.setHelpdeskId(currentPortalID);
                APIContext.storeCurrentPortal(currentPortalID.toString());
            }
        }
        else{
            JSONObject fieldMeta = (JSONObject) actionObj.getActionMeta(fieldModule.getName()).getMetaOutput();
            pairObj = isValidField(fieldName, fieldName, fieldModule, fieldMeta, validatedFieldMap);
        }

        // A null pair means the name did not match the metadata and is reported as 4001 on
        // ".name". optJSONObject gives null for an absent update_config, and
        // JSONObject.NULL.equals(null) is true, so update_config is validated only when it was
        // supplied as an object.
        if (pairObj != null) {
            Field f = (Field) pairObj.getLeft();
            JSONObject metaObject = (JSONObject) pairObj.getRight();

            if (!JSONObject.NULL.equals(updateConfig)) {
                validateFieldUpdateConfig(fieldName, fieldModule, fieldValue, updateConfig, f, metaObject);
            }

            // SDP actions also reject a null value for a field the metadata marks mandatory. The
            // error is 4012 against the entry name.
            if(actionType == WorkFlowConfig.ActionType.SDP_ACTION && WorkFlowRuleUtil.isValueNullForMandatoryField(fieldName,fieldValue,metaObject, actionObj)){
                JSONObject messageObject = new JSONObject();
                messageObject.put("field_key",fieldName);
                throw new SDPAPIException(4012, actionErrMsgType + ".name", messageObject);
            }

            validateFieldValue(fieldName, fieldModule, actionModule, fieldValue, f, metaObject, validatedFieldMap, updateConfig, actionErrMsgType);
        }else{
            JSONObject messageObject = new JSONObject();
            messageObject.put("field_key", fieldName);
            throw new SDPAPIException(4001, actionErrMsgType + ".name", messageObject);
        }
    }

    /**
     * The value form is tested in a fixed order. A "$(...)" placeholder must be accepted by the
     * module's rule util, and a missing util counts as invalid. A "${old.x}" value must resolve to
     * the same field being updated, so status set to its own old value passes while a reference to
     * another field's old value fails. A remove_all on a collection needs JSON null or the string
     * "[]". Everything else goes through metadata validation.
     */
    public void validateFieldValue(String fieldName, Entity fieldModuleEntity, Entity moduleEntity, Object fieldValue, Field f, JSONObject metaObject, Map<String, Object> validatedFieldMap, JSONObject updateConfig, String actionErrMsgType) throws Exception {
        
        if(String.valueOf(fieldValue).startsWith("$(") && String.valueOf(fieldValue).endsWith(")")) {
            if(!WorkFlowRuleUtil.getInstance(fieldModuleEntity.getName()).isPresent() || !WorkFlowRuleUtil.getInstance(fieldModuleEntity.getName()).get().isValidDollarVarForFieldUpdate(f,fieldValue.toString())){
                JSONObject messageObject = new JSONObject();
                messageObject.put("field_key", fieldName);
                throw new SDPAPIException(4001, actionErrMsgType + ".value", messageObject);
            }
        }else if(String.valueOf(fieldValue).startsWith("${old.") && String.valueOf(fieldValue).endsWith("}")) {
            Field field = WorkFlowRuleUtil.getInstance(fieldModuleEntity.getName()).get().getField(WorkFlowRuleUtil.removeParenthesis(String.valueOf(fieldValue)),fieldModuleEntity,moduleEntity);
            if(!f.getName().equals(field.getName())) {
                JSONObject messageObject = new JSONObject();
                messageObject.put("field_key", fieldName);
                throw new SDPAPIException(4001, actionErrMsgType + ".value", messageObject);
            }
        }else if ((f.isCollection() || f.getFieldType() == FieldType.JSONARRAY) && !JSONObject.NULL.equals(updateConfig) && ("remove_all".equals(updateConfig.optString("operation")))) {
            if (JSONObject.NULL.equals(fieldValue) || "[]".equals(fieldValue)) {
                return;
            }
            JSONObject messageObject = new JSONObject();
            messageObject.put("field_key", fieldName);
            throw new SDPAPIException(4001, actionErrMsgType + ".value", messageObject);
        }else{
            validateFieldValueUsingMetainfo(fieldName, fieldValue, fieldModuleEntity, moduleEntity, metaObject, f, validatedFieldMap, actionErrMsgType);
        }
    }
    
    /**
     * Builds a list API call filtered by the given value and invokes it. Only a successful call's
     * output is examined. An array output is wrapped under the request's entity or relationship
     * name. The key read is the one equal to the field's name, or else the last key iterated. No
     * rows raises 4001. For collections, the row count must equal the number of values sent, so
     * three ids with two matches fails.
     */
    protected void validateFieldValueUsingHREF(String fieldName, Entity fieldModuleEntity, Object fieldValue, Field apiField, Field f, JSONObject metaObject, Map<String, Object> validatedFieldMap, String actionType) throws Exception {
        InternalAPICallDetail.GetListAPICallBuilder builder = constructAPICallBuilder(apiField, f, fieldValue, metaObject, validatedFieldMap);
        InternalAPICallDetail.InternalAPICallResult result = builder.buildAndInvoke();
        if(result.isAPICallSuccessfull()) {
            JSONObject resultObj = new JSONObject();
            if(result.getOutputData() instanceof JSONObject[]){
                resultObj.put(result.getApiRequest().getEntityOrRelationshipName(),new JSONArray(result.getOutputData()));
            }else{
                resultObj = (JSONObject) result.getOutputData();
            }
            if (resultObj != null) {
                String key = "";
                Iterator itr = resultObj.keys();
                while (itr.hasNext()) {
                    key = (String) itr.next();
                    if (f.getName().equals(key)) {
                        break;
                    }
                }
                JSONArray resultArr = resultObj.getJSONArray(key);
                if (resultArr == null || resultArr.length() <= 0) {
                    JSONObject messageObject = new JSONObject();
                    messageObject.put("field_key", fieldName);
                    WF_LOGGER.log(SDPAPIUtil.getI18NString("common.calendar.invalidinputvalue") + ": " + f.getDisplayValue());
                    throw new SDPAPIException(4001, actionType + ".value", messageObject);
                } else if(f.isCollection()){
                        JSONArray valArr = new JSONArray(String.valueOf(fieldValue));
                        if(valArr.length()!=resultArr.length()){
                            JSONObject messageObject = new JSONObject();
                            messageObject.put("field_key", fieldName);
                            throw new SDPAPIException(4001, actionType + ".value", messageObject);
                    }
                }
            }
        }
    }

    /**
     * Converts the field's metadata into named constraints and applies each through
     * validateConstraint, passing on the map of earlier entries so depends_on can be checked.
     */
    protected void validateFieldValueConstraints(String fieldName, Entity moduleEntity, Object fieldValue, Field f, JSONObject metaObject, Map<String, Object> validatedFieldMap, String actionErrMsgType) throws Exception {
        HashMap<String,Object> constraintsMap = this.getConstraintsMap(fieldName, f, metaObject);
        if(metaObject!=null) {
            for (String constraintName : constraintsMap.keySet()) {
                Object constraintValue = constraintsMap.get(constraintName);
                this.validateConstraint(fieldName, moduleEntity, fieldValue, f, constraintValue, constraintName, validatedFieldMap, actionErrMsgType);
            }
        }
    }

    //constraintValue may be a Constraint object, or the value of the "mandatory" or "depends_on" key
    protected void validateConstraint(String fieldName, Entity moduleEntity, Object fieldValue, Field f, Object constraintValue, String constraintName, Map<String, Object> validatedFieldMap, String actionErrMsgType) throws Exception {
        // isArrayTypeField is computed here but every branch below decides from the constraint
        // name or the Constraint object alone.
        if(constraintName != null) {
            JSONObject messageObject = new JSONObject();
            messageObject.put("field_key", fieldName);
            boolean isArrayTypeField = (f.isCollection() || f.getFieldType() == FieldType.JSONARRAY || f.getFieldType() == FieldType.MULTI_SELECT);

            // mandatory arrives as any JSON value and is read through its string form, so only a
            // value whose text is "true", ignoring case, makes a JSON null value fail with
            // VALUE_MANDATORY. A Java null value does not match JSONObject.NULL.equals here only
            // if it is non-null, so null and JSON null are both treated as empty.
            if ("mandatory".equals(constraintName)) {
                Boolean isMandatory = Boolean.parseBoolean(constraintValue.toString());
                if (JSONObject.NULL.equals(fieldValue) && isMandatory) {
                    throw new SDPAPIException(APICodes.CodeEnum.VALUE_MANDATORY.getCode(), actionErrMsgType + ".value", messageObject);
                }
            } else if ("depends_on".equals(constraintName)) {
                // depends_on is expected as an array of field names. It is enforced only for a
                // non-null value and only when a map of earlier entries was passed.
                // validatePropertiesInFieldValue passes null, which skips this rule. Every listed
                // name must already be present, otherwise DEPENDENCY_VIOLATION is raised on
                // ".name".
                JSONArray dependsOnFields = (JSONArray) constraintValue;
                if (validatedFieldMap != null && !JSONObject.NULL.equals(fieldValue)) {
                    for (int j = 0; j < dependsOnFields.length(); j++) {
                        String dependsOnField = dependsOnFields.getString(j);
                        if (!validatedFieldMap.containsKey(dependsOnField)) {
                            throw new SDPAPIException(APICodes.CodeEnum.DEPENDENCY_VIOLATION.getCode(), actionErrMsgType + ".name", messageObject);
                        }
                    }
                }
            } else if (constraintValue instanceof Constraint) {
                try {
                    Constraint constraint = (Constraint)constraintValue;
                    if (constraint.getValue() != null && constraint.getValue() != JSONObject.NULL) {
                        Constraint.FieldConstraint fieldConstraint = constraint.getFieldConstraint();
                        constraint.setAtomic(false);
                        Object formattedValue = f.isEncrypted() ? fieldValue : f.getFieldType().valueOf(f, fieldValue);
                        formattedValue = ApiInterfaceUtil.getApiInterfaceImpl().getFormattedValueForValidation(f, fieldValue, formattedValue);
                        if (formattedValue != null && formattedValue != JSONObject.NULL && !formattedValue.toString().trim().equals("")) {
                            if ((FieldType.REFERED_FIELD == f.getFieldType() || FieldType.STRING == f.getFieldType()) && f.isCollection() && fieldValue !=null) {
                                formattedValue = new JSONArray(fieldValue.toString());
                            }
                            fieldConstraint.validate(f, constraint, fieldValue, formattedValue);
                        }
                    }
                }catch(SDPAPIException e){
                    if (FieldType.DOUBLE == f.getFieldType() && ((Constraint) constraintValue).getFieldConstraint() == Constraint.FieldConstraint.REGEX) {
                        if ("Percentage".equalsIgnoreCase(f.getDisplayType())) {
                            messageObject.put("field_message", SDPAPIUtil.getI18NString("form.decimal.msg", new Object[]{5L, 2L}));
                        } else if("Decimal".equalsIgnoreCase(f.getDisplayType())) {
                            messageObject.put("field_message", SDPAPIUtil.getI18NString("form.digits.maximumlength.alert", new Object[]{13L}));
                        }
                        else{
                            messageObject.put("field_message",e.getMessage());
                        }
                    }
                    else {
                        messageObject.put("field_message",e.getMessage());
                    }
                    throw new SDPAPIException(4001, "field_update.name", messageObject );
                }
            }
        }
    }

    /**
     * Builds a name-to-constraint map from one field's metadata. mandatory and depends_on are
     * copied as raw JSON values. Each key inside a non-empty constraints object becomes a
     * Constraint when FieldConstraint recognises it, otherwise its raw value is kept. All other
     * metadata keys are ignored. For example, {"mandatory":true,"constraints":{"max_length":250}}
     * yields mandatory=true plus a max_length entry.
     */
    protected HashMap<String,Object> getConstraintsMap(String fieldName,Field f, JSONObject metaObject) throws Exception{
        HashMap<String,Object> constraintMap = new HashMap<>();
        for(String metaKey :metaObject.keySet()) {
            switch (metaKey) {
                case "mandatory":
                case "depends_on":
                constraintMap.put(metaKey, metaObject.get(metaKey));
                    break;
                case "constraints":
                    if(!metaObject.isNull("constraints") && !metaObject.getJSONObject("constraints").isEmpty()) {
                        for (String key : metaObject.getJSONObject("constraints").keySet()) {
                            Constraint.FieldConstraint fieldConstraint = Constraint.FieldConstraint.getFieldConstraint(key);
                            if (fieldConstraint != null) {
                                Constraint constraintObj = new Constraint(fieldConstraint.getConstraintStr(), metaObject.getJSONObject("constraints").get(key));
                                constraintMap.put(key, constraintObj);
                            }else{
                                constraintMap.put(key, metaObject.getJSONObject("constraints").get(key));
                            }
                        }
                    }
                default:
                    break;
            }
        }
        return constraintMap;
    }

    /**
     * The lookup starts with the full dotted name as both the part still to match and the xpath to
     * resolve. The result comes entirely from validateFieldBasedOnMeta.
     */
    public Pair<Field,JSONObject> isValidField(String currentName,String fieldName, Entity fieldEntity, JSONObject fieldMeta, Map<String, Object> validatedFieldMap) {
       return validateFieldBasedOnMeta(currentName, fieldName, fieldEntity, fieldMeta);
    }

    /**
     * The dotted name is matched against metadata keys by growing a prefix one token at a time. A
     * full match resolves the field by its complete xpath. A matched prefix with nested "fields"
     * recurses with the remaining tokens. A prefix matched at the second-to-last token is accepted
     * only if the resolved field is an identifier. For "site.name", with "site" present and no
     * nested fields, the field for "site.name" must be an identifier, otherwise the loop goes on
     * to look for a literal "site.name" key.
     */
    private Pair<Field,JSONObject> validateFieldBasedOnMeta(String currentName, String fieldName, Entity fieldEntity, JSONObject fieldMeta) {
        String[] tokens = currentName.split("\\.");
        StringBuilder token = new StringBuilder();
        for (int i=0; i<tokens.length; i++) {
            token.append(tokens[i]);
            if(fieldMeta.has(token.toString())) {
                JSONObject metaObject = fieldMeta.getJSONObject(token.toString());
                if(i== tokens.length-1){
                    Field field = APIFrameworkUtil.getFieldForXPath(fieldEntity, fieldName);
                    return (field != null)?Pair.of(field,metaObject):null;
                }
                JSONObject subMeta = fieldMeta.getJSONObject(token.toString());
                if (subMeta.has("fields") && subMeta.getJSONObject("fields") != null) {
                    // The remaining tokens are re-joined with dots, so "a.b.c" matched at "a"
                    // recurses with "b.c" inside a's "fields" object while still resolving the
                    // original full xpath.
                    StringBuilder newToken = new StringBuilder();
                    for (int j=i+1; j< tokens.length; j++) {
                        newToken.append((j==tokens.length-1)?tokens[j]:tokens[j] + ".");
                    }
                    return validateFieldBasedOnMeta(newToken.toString(), fieldName, fieldEntity, subMeta.getJSONObject("fields"));
                }
                if(i== tokens.length-2){
                    Field field = APIFrameworkUtil.getFieldForXPath(fieldEntity, fieldName);
                    if (field != null) {
                        if (field.isIdentifier()) {
                            return Pair.of(field, metaObject);
                        }
                        token.append(".");
                        continue;
                    }else {
                        return null;
                    }
                }
             }
            token.append(".");
        }
        return null;
    }

    /**
     * For approval actions, the module's approval_level sub-entity configuration caps the TO count
     * through max_approvals_in_level and forbids TO org roles when org_role is false. Afterwards,
     * invalid entries are collected per category. TO problems are reported before CC problems, and
     * within each list the order is placeholders, users, org roles, then user-reference UDFs. Only
     * the first non-empty category is thrown.
     */
    protected void validateNotificationRecipients(Map<String, FieldDiff> diff, APIRequest apiRequest, WFNotificationBean notificationAction, String module, String actionAPIName, String actionName) throws Exception {
        if (notificationAction != null) {
            JSONArray invalidTOUsers = new JSONArray();
            JSONArray invalidCCUsers = new JSONArray();

            //Validate approvers max count and organization roles
            if("approval_action".equals(actionAPIName)) {
                int totalRecipientsInToField = notificationAction.getTotalEmailCountInTO();
                SDModule sdModule = SDModuleUtil.getModuleDetails(module);
                String subEntityName = Entity.getByName("approval_level").getPluralName();
                if(sdModule != null && sdModule.getSubEntities() != null && sdModule.getSubEntities().containsKey(subEntityName)) {
                    JSONObject subEntityConfig = ((SubEntity) sdModule.getSubEntities().get(subEntityName)).getConfiguration();
                    if(subEntityConfig!= null) {
                        if(!subEntityConfig.isNull("max_approvals_in_level")) {
                            long maxApproversCount = subEntityConfig.getLong("max_approvals_in_level");
                            // The cap compares the total TO recipient count, not only users. With
                            // max_approvals_in_level 5, six recipients of any kind raise
                            // MAX_LENGTH_EXCEEDED on "approvers".
                            if (totalRecipientsInToField > maxApproversCount) {
                                throw new SDPAPIException("api.max.limit.exceeded", new Object[]{maxApproversCount}, APICodes.CodeEnum.MAX_LENGTH_EXCEEDED.getCode(), "approvers");
                            }
                        }
                        JSONArray toOrgRoles = notificationAction.getTOOrgRoles();
                        if(!subEntityConfig.optBoolean("org_role") && toOrgRoles!=null && !toOrgRoles.isEmpty()) {
                            throw new SDPAPIException("approvers.orgroles.error.msg", new Object[]{actionName}, 4001, "approvers");
                         }
                     }
                }
            }
            if (notificationAction.getTOUsers() != null && notificationAction.getTOUsers().length() > 0) {
                JSONArray toUsers = notificationAction.getTOUsers();
                invalidTOUsers = getInvalidNotificationUsers(toUsers);
            }
            if (notificationAction.getCCUsers() != null && notificationAction.getCCUsers().length() > 0) {
                JSONArray ccUsers = notificationAction.getCCUsers();
                invalidCCUsers = getInvalidNotificationUsers(ccUsers);
            }
            JSONArray invalidTOOrgRoles = new JSONArray();
            JSONArray invalidCCOrgRoles = new JSONArray();
            if (notificationAction.getTOOrgRoles() != null && notificationAction.getTOOrgRoles().length() > 0) {
                JSONArray toRoles = notificationAction.getTOOrgRoles();
                invalidTOOrgRoles = getInvalidNotificationOrgRoles(toRoles);
            }
            if (notificationAction.getCCOrgRoles() != null) {
                JSONArray ccRoles = notificationAction.getCCOrgRoles();
                invalidCCOrgRoles = getInvalidNotificationOrgRoles(ccRoles);
            }
            JSONArray invalidToPlaceHolders = new JSONArray();
            JSONArray invalidCCPlaceHolders = new JSONArray();
            if (notificationAction.getTOPlaceholders() != null) {
                JSONArray toPlaceholders = notificationAction.getTOPlaceholders();
                invalidToPlaceHolders = getInvalidNotificationPlaceHolders(toPlaceholders);
            }
            if (notificationAction.getCCPlaceholders() != null) {
                JSONArray ccPlaceholders = notificationAction.getCCPlaceholders();
                invalidCCPlaceHolders = getInvalidNotificationPlaceHolders(ccPlaceholders);
            }
            JSONArray invalidTOUserRefUdf = new JSONArray();
            JSONArray invalidCCUserRefUdf = new JSONArray();
            if (notificationAction.getTOUserRefUdf() != null) {
                JSONArray toUserRefUdf = notificationAction.getTOUserRefUdf();
                invalidTOUserRefUdf = getInvalidNotificationUserRefUdf(toUserRefUdf, module);
            }
            if (notificationAction.getCCUserRefUdf() != null) {
                JSONArray ccUserRefUdf = notificationAction.getCCUserRefUdf();
                invalidCCUserRefUdf = getInvalidNotificationUserRefUdf(ccUserRefUdf, module);
            }
            if (invalidToPlaceHolders.length() > 0 || invalidTOUsers.length() > 0 || invalidTOOrgRoles.length() > 0 || invalidTOUserRefUdf.length() > 0) {
                if (invalidToPlaceHolders.length() > 0) {
                    throw new SDPAPIException("admin.lifecycle.invalid.value.specified", 4001, actionAPIName + ".notify_to.notify_placeholders");
                }
                if (invalidTOUsers.length() > 0) {
                    throw new SDPAPIException("admin.lifecycle.invalid.value.specified", 4001, actionAPIName + ".notify_to.notify_users");
                }
                if (invalidTOOrgRoles.length() > 0) {
                    throw new SDPAPIException("admin.lifecycle.invalid.value.specified", 4001, actionAPIName + ".notify_to.notify_org_roles");
                }
                if (invalidTOUserRefUdf.length() > 0) {
                    throw new SDPAPIException("admin.lifecycle.invalid.value.specified", 4001, actionAPIName + ".notification_action.notify_to.notify_user_ref_udf");
                }
            }
            if (invalidCCPlaceHolders.length() > 0 || invalidCCUsers.length() > 0 || invalidCCOrgRoles.length() > 0 || invalidCCUserRefUdf.length() > 0) {
                if (invalidCCPlaceHolders.length() > 0) {
                    throw new SDPAPIException("admin.lifecycle.invalid.value.specified", 4001, actionAPIName + ".notify_cc.notify_placeholders");
                }
                if (invalidCCUsers.length() > 0) {
                    throw new SDPAPIException("admin.lifecycle.invalid.value.specified", 4001, actionAPIName + ".notify_cc.notify_users");
                }
                if (invalidCCOrgRoles.length() > 0) {
                    throw new SDPAPIException("admin.lifecycle.invalid.value.specified", 4001, actionAPIName + ".notify_cc.notify_org_roles");
                }
                if (invalidCCUserRefUdf.length() > 0) {
                    throw new SDPAPIException("admin.lifecycle.invalid.value.specified", 4001, actionAPIName + ".notification_action.notify_cc.notify_user_ref_udf");
                }
            }
        }
    }
    /**
     * Only entries that carry an id are checked; the rest are ignored. A user is invalid when the
     * cache lookup returns nothing, the result has no SDUser table, or its STATUS is not ACTIVE,
     * ignoring case. getLong throws for an id that is not numeric, and that aborts the whole
     * validation.
     */
    protected JSONArray getInvalidNotificationUsers(JSONArray notificationUsers) throws Exception{
        JSONArray invalidUsers = new JSONArray();
        if(notificationUsers != null && notificationUsers.length()>0){
            for (int i=0;i<notificationUsers.length();i++){
                JSONObject user = notificationUsers.getJSONObject(i);
                if(user.has("id") && !JSONObject.NULL.equals(user.getLong("id"))){
                    DataObject userDO = ServiceDeskUtil.getInstance().getUserFromLRUCache(user.getLong("id"));
                    if(userDO!=null && userDO.containsTable("SDUser")){
                        String status  = (String)userDO.getFirstValue("SDUser","STATUS");
                        if(!status.equalsIgnoreCase("ACTIVE")){
                            invalidUsers.put(user);
                        }
                    }else{
                        invalidUsers.put(user);
                    }
                }
            }
        }
        return invalidUsers;
    }

    /**
     * Ids 0x1 and 0x2 are accepted without a lookup. Any other role is invalid when the
     * display-name lookup returns just the id's decimal text. For example, id 57 resolving to "57"
     * is treated as unknown, while a resolved name passes.
     */
    protected JSONArray getInvalidNotificationOrgRoles(JSONArray notificationOrgRoles) throws Exception{
        JSONArray invalidOrgRoles = new JSONArray();
        if(notificationOrgRoles != null && notificationOrgRoles.length()>0){
            for (int i=0;i<notificationOrgRoles.length();i++){
                JSONObject role = notificationOrgRoles.getJSONObject(i);
                if(role.getLong("id")!= 0x1 && role.getLong("id")!= 0x2 &&  WorkFlowInternalBridge.getInstance().getRoleDisplayNameFromId(role.getLong("id")).equals(role.getLong("id") + "") ){
                    invalidOrgRoles.put(role);
                }
            }
        }
        return invalidOrgRoles;
    }

    /**
     * Each entry is either a plain xpath or JSON text whose "id" holds the xpath. The xpath is
     * resolved on the module entity and must be a dynamic field that references the user or
     * technician entity. Otherwise the xpath, not the original entry, is added to the invalid
     * list.
     */
    protected JSONArray getInvalidNotificationUserRefUdf(JSONArray notificationUserRefUdf, String module) throws Exception {
        JSONArray invalidUserRefUdf = new JSONArray();
        for(Object udf:notificationUserRefUdf) {
            String xpath = String.valueOf(udf);
            if (xpath.startsWith("{")){
                xpath = new JSONObject(xpath).getString("id");
            }
            Field field = APIFrameworkUtil.getFieldForXPath(Entity.getByName(module), xpath);
            if (!(field != null && field.isDynamicField() && ("user".equals(field.getRefEntityName()) || "technician".equals(field.getRefEntityName()))) ) {
                invalidUserRefUdf.put(xpath);
            }
        }
        return invalidUserRefUdf;
    }

    /**
     * A placeholder with an id is invalid when no DISPLAY_NAME is found for it. Entries without an
     * id pass.
     */
    protected JSONArray getInvalidNotificationPlaceHolders(JSONArray notificationPlaceHolders) throws Exception{
        JSONArray invalidPlaceHolders = new JSONArray();
        if(notificationPlaceHolders != null && notificationPlaceHolders.length()>0){
            for (int i=0;i<notificationPlaceHolders.length();i++){
                JSONObject placeholder = notificationPlaceHolders.getJSONObject(i);
                if(placeholder.has("id") && !JSONObject.NULL.equals(placeholder.getLong("id"))){
                    if(ServiceDeskUtil.getInstance().getPlaceHolderName(placeholder.getLong("id"),"DISPLAY_NAME")==null){
                        invalidPlaceHolders.put(placeholder);
                    }
                }
            }
        }
        return invalidPlaceHolders;
    }

    /**
     * Merges the value-matching criteria into any list info the builder already has. An existing
     * single criterion object is turned into an array with the new criteria after it, and an
     * existing array is appended to in place. Without existing criteria, the new array is set
     * directly. row_count is set to 100 in every case.
     */
    protected JSONObject getListInfoForFieldValueValidation(JSONObject listInfoObject, Field apiField, Field originalField, Object fieldValue, JSONObject metaObject, Map<String, Object> validatedFieldMap) throws Exception {
        JSONArray searchCritArr = getSearchCriteriaForHrefValidation(listInfoObject, apiField, originalField, fieldValue, metaObject, validatedFieldMap);
        if(searchCritArr!=null) {
            if (listInfoObject != null && listInfoObject.has("search_criteria")) {
                JSONArray scArr = new JSONArray();
                if(listInfoObject.get("search_criteria") instanceof JSONObject) {
                    scArr.put(listInfoObject.getJSONObject("search_criteria"));
                    for(int i=0; i<searchCritArr.length(); i++) {
                        scArr.put(searchCritArr.get(i));
                    }
                }else if(listInfoObject.get("search_criteria") instanceof JSONArray) {
                    scArr = listInfoObject.getJSONArray("search_criteria");
                    for(int i=0; i<searchCritArr.length(); i++) {
                        scArr.put(searchCritArr.get(i));
                    }
                }
                listInfoObject.put("search_criteria", scArr);
            } else {
                listInfoObject = (listInfoObject != null) ? listInfoObject : new JSONObject();
                listInfoObject.put("search_criteria", searchCritArr);
            }
        }
        listInfoObject.put("row_count",100);
        return listInfoObject;
    }

    /**
     * The first criterion matches the value on the target field, using "name" for dynamic fields
     * and the field's API name otherwise. For a collection or multi-select field given bracketed
     * text such as "[1,2]", the text is parsed and sent as "values"; anything else is sent as a
     * single "value". Non-dynamic fields whose metadata lists depends_on get extra criteria from
     * earlier entries.
     */
    protected JSONArray getSearchCriteriaForHrefValidation(JSONObject listInfoObject, Field apiField, Field originalField, Object fieldValue, JSONObject metaObject, Map<String, Object> validatedFieldMap) throws Exception {
        JSONArray searchCritArr = new JSONArray();
        JSONObject searchCriteria = new JSONObject();
        searchCriteria.put("field", apiField.isDynamicField() ? "name" : apiField.getName());
        if(fieldValue.toString().startsWith("[") && fieldValue.toString().endsWith("]") && (originalField.isCollection() || FieldType.MULTI_SELECT == originalField.getFieldType())){
            fieldValue = new JSONArray(fieldValue.toString());
            searchCriteria.put("values", fieldValue);
        } else {
            searchCriteria.put("value", fieldValue);
        }
        searchCriteria.put("condition", "is");
        searchCriteria.put("logical_operator", "and");

        searchCritArr.put(searchCriteria);
        if (metaObject != null && metaObject.has("depends_on") && !metaObject.isNull("depends_on") && !apiField.isDynamicField()) {
            JSONArray dependsOn = metaObject.optJSONArray("depends_on", new JSONArray());
            dependsOn.forEach(dependsOnFieldObj -> {
                String dependsOnField = dependsOnFieldObj.toString();
                includeCriteriaForDependsOnField(originalField, dependsOnField, validatedFieldMap, searchCritArr);
            });
        }
        return searchCritArr;
    }

    /**
     * Finds the depends_on field on the original field's entity and the field in the referenced
     * entity that relates to the depends_on field's referenced entity. When such a relationship
     * exists and an earlier entry supplied a non-null value for the depends_on field, that value
     * is added as an "is" criterion, so the lookup only finds records consistent with the earlier
     * choice.
     */
    private void includeCriteriaForDependsOnField(Field originalField, String dependsOn, Map<String, Object> validatedFieldMap, JSONArray searchCritArr) {
        Entity fieldEntity = originalField.getEntity();
        Entity referEntity = originalField.getRefEntity();
        Field dependsOnField = EntityFields.getFieldByName(fieldEntity, dependsOn);
        Entity dependsOnFieldRefEntity = dependsOnField.getRefEntity();
        Field dependentFieldInRefEntity = EntityFields.getRelationshipField(referEntity, dependsOnFieldRefEntity);
        if(dependentFieldInRefEntity != null && validatedFieldMap != null && validatedFieldMap.containsKey(dependsOn) && validatedFieldMap.get(dependsOn) != null) {
            JSONObject searchCriteria = new JSONObject();
            String dependsOnFieldValueStr = String.valueOf(validatedFieldMap.get(dependsOn));
            searchCriteria.put("field", dependentFieldInRefEntity.isDynamicField() ? "name" : dependentFieldInRefEntity.getName());
            // A bracketed string is sent as "values" only when the relationship field is a
            // collection or multi-select. The value is passed through unparsed, unlike the first
            // criterion.
            if(dependsOnFieldValueStr.startsWith("[") && dependsOnFieldValueStr.endsWith("]") && (dependentFieldInRefEntity.isCollection() || FieldType.MULTI_SELECT == dependentFieldInRefEntity.getFieldType())){
                searchCriteria.put("values", validatedFieldMap.get(dependsOn));
            } else {
                searchCriteria.put("value", validatedFieldMap.get(dependsOn));
            }
            searchCriteria.put("condition", "is");
            searchCriteria.put("logical_operator", "and");
            searchCritArr.put(searchCriteria);
        }
    }

    /**
     * Null and JSON null values are accepted without checks. The shape is checked by the value's
     * text form: a non-array, non-string field rejects bracketed text, and an array-type field
     * requires it. So "[a]" passes for a STRING field, while "[1]" fails for a number field and
     * "1" fails for a collection.
     */
    protected void validateFieldValueType(String fieldName, Entity moduleEntity, Object fieldValue, Field f, JSONObject metaObject, Map<String, Object> validatedFieldMap, String actionErrMsgType) throws Exception {
        if (fieldValue == null || JSONObject.NULL.equals(fieldValue)) {
            return;
        }
        boolean isArrayTypeField = (f.isCollection() || f.getFieldType() == FieldType.JSONARRAY || f.getFieldType() == FieldType.MULTI_SELECT);
        JSONObject messageObject = new JSONObject();
        messageObject.put("field_key", fieldName);

        if( !(isArrayTypeField || f.getFieldType() == FieldType.STRING) && String.valueOf(fieldValue).startsWith("[") && String.valueOf(fieldValue).endsWith("]") ) {
            throw new SDPAPIException(4001, actionErrMsgType + ".value", messageObject);
        }else if(isArrayTypeField && (!String.valueOf(fieldValue).startsWith("[") || !String.valueOf(fieldValue).endsWith("]") )) {
            throw new SDPAPIException(4001, actionErrMsgType + ".value", messageObject);
        }else if(f.getFieldType() == FieldType.BOOLEAN && !"true".equals(String.valueOf(fieldValue)) && !"false".equals(String.valueOf(fieldValue))){
            throw new SDPAPIException(4001, actionErrMsgType + ".value", messageObject);
        } else if(f.getFieldType() == FieldType.REFERED_FIELD || (f.getRefEntity() == null && isArrayTypeField)) {
            Field idField = null;
            if (f.getRefEntity() == null) {
                idField = WorkFlowRuleUtil.modifyFieldForWF(f,moduleEntity.getName(),metaObject);
            } else {
                idField = f.getRefEntity().getIdentifierField();
            }
            if(f.isCollection()){
                JSONArray arr = new JSONArray(String.valueOf(fieldValue));
                int i=0;
                while (i < arr.length()) {
                    JSONObject obj = null;
                    // Each element may be a JSON object carrying an id and an optional
                    // alias_entity. A known alias switches idField to that entity's identifier.
                    // idField is not reset between elements, so later elements are converted with
                    // the switched field too. A non-object element on a field without a referenced
                    // entity makes f itself the identifier field.
                    try {
                        obj = new JSONObject(arr.get(i).toString());
                        if (!JSONObject.NULL.equals(obj) && obj.has("alias_entity") && !obj.isNull("alias_entity")) {
                            String alias_entity = obj.optString("alias_entity");
                            idField = Entity.getByName(alias_entity) != null ? Entity.getByName(alias_entity).getIdentifierField() : idField;
                            obj.remove("alias_entity");
                        }
                    } catch (Exception e) {
                        if (f.getRefEntity() == null) {
                            idField = f;
                        }
                    }
                    try {
                        EntityTransformer transformer = idField.getEntity().getTransformer();
                        transformer.getValueToStore(idField, obj != null ? obj.opt("id") : arr.get(i));
                        i++;
                    }catch(Exception e){
                        throw new SDPAPIException(4001, actionErrMsgType + ".value", messageObject);
                    }
                }
            }else{
                JSONObject obj = null;
                // A single value may likewise be JSON text with an id and alias_entity. Plain
                // values fail the parse silently and are converted as they are.
                try {
                    obj = new JSONObject(fieldValue.toString());
                    if (!JSONObject.NULL.equals(fieldValue) && obj.has("alias_entity") && !obj.isNull("alias_entity")) {
                        String alias_entity = obj.optString("alias_entity");
                        idField = Entity.getByName(alias_entity) != null ? Entity.getByName(alias_entity).getIdentifierField() : idField;
                        obj.remove("alias_entity");
                    }
                } catch (Exception e) {}
                try {
                    EntityTransformer transformer = idField.getEntity().getTransformer();
                    transformer.getValueToStore(idField, obj!=null ? obj.opt("id") : fieldValue);
                }catch(Exception e){
                    throw new SDPAPIException(4001, actionErrMsgType + ".value", messageObject);
                }
            }
        }
        else {
            // Every other field type is validated only by whether its own entity transformer
            // accepts the value for storage.
            try {
                EntityTransformer transformer = f.getEntity().getTransformer();
                transformer.getValueToStore(f, fieldValue);
            } catch (Exception e) {
                throw new SDPAPIException(4001, actionErrMsgType + ".value", messageObject);
            }
        }
    }

    /**
     * sub_rules is taken off the bean while the parent fills referenced-entity ids, so that step
     * runs without that key present. It is put back afterwards only when it was there before.
     */
    @Override
    public void checkAndFillRefEntityIDs(EntityBeanObject oldBean, EntityBeanObject newBean, APIRequest apiRequest) throws Exception {
        JSONArray subRuleDetails = null;
        if(newBean.has("sub_rules")){
            subRuleDetails = newBean.getJSONArray("sub_rules");
            newBean.remove("sub_rules");
        }
        super.checkAndFillRefEntityIDs(oldBean, newBean, apiRequest);
        if(subRuleDetails!=null){
            newBean.put("sub_rules", subRuleDetails);
        }
    }

    /**
     * After the parent's preprocessing, each field-update entry is given a 1-based "order"
     * matching its array position, so three entries get 1, 2 and 3 in the order they were sent.
     */
    @Override
    public void preProcess(Map<String, FieldDiff> diff, EntityBeanObject currentBean) throws Exception {
        super.preProcess(diff, currentBean);
        WFActionBean actionBean = (WFActionBean) currentBean;
        if(actionBean!=null && (WorkFlowConfig.ActionType.getValueForString(actionBean.getActionType()) == WorkFlowConfig.ActionType.FIELD_UPDATE)){
            JSONArray fieldUpdateArr = actionBean.getFieldUpdateActions();
            for(int i =0;i<fieldUpdateArr.length();i++){
                JSONObject fieldUpdateObj =fieldUpdateArr.getJSONObject(i);
                fieldUpdateObj.put("order", i+1);
            }
        }
    }

    /**
     * Applies only to if_else, if_if and conditional_action sub-types. At least one sub-rule is
     * needed. if_else and if_if allow at most 10 (code 4018), and if_else needs at least 2.
     * Criteria are required on every rule for if_if and conditional_action, but if_else exempts
     * its last rule. So an if_else with three rules passes when only the third lacks criteria and
     * fails when the second does.
     */
    public void validateSubRulesActions(WFActionBean actionBean, Map<String, FieldDiff> diff, APIRequest apiRequest) throws SDPAPIException {
        WorkFlowConfig.ActionType.SubActionType subActionType = WorkFlowConfig.ActionType.SubActionType.getValueForString(actionBean.getSubActionType());
        if(WorkFlowConfig.ActionType.SubActionType.IF_ELSE == subActionType || WorkFlowConfig.ActionType.SubActionType.IF_IF == subActionType || WorkFlowConfig.ActionType.SubActionType.CONDITIONAL_ACTION == subActionType) {
            JSONArray subRules = actionBean.getSubRules();
            if(subRules.length()==0){
                throw new SDPAPIException(4012, "sub_rules");
            }
            if((WorkFlowConfig.ActionType.SubActionType.IF_ELSE == subActionType || WorkFlowConfig.ActionType.SubActionType.IF_IF == subActionType) && subRules.length() > 10){
                throw new SDPAPIException(4018, "sub_rules");
            }
            if(WorkFlowConfig.ActionType.SubActionType.IF_ELSE == subActionType && subRules.length() < 2){
                throw new SDPAPIException(4001, "sub_rules");
            }
            for (int i=0; i<subRules.length(); i++) {
                JSONArray criteria = subRules.getJSONObject(i).optJSONArray("criteria");
                if((criteria == null || criteria.length() == 0) && (WorkFlowConfig.ActionType.SubActionType.IF_IF == subActionType || WorkFlowConfig.ActionType.SubActionType.CONDITIONAL_ACTION == subActionType || i < subRules.length()-1 )) {
                    throw new SDPAPIException(4012, "sub_rules.criteria");
                }
            }
        }
    }

    /**
     * An update_config is valid only if the field's metadata declares update_config, the request
     * names a non-null operation, that operation is a key in the metadata's update_config, and it
     * maps to a known FieldUpdateConfigType. For example, remove_all on a field whose metadata
     * omits remove_all fails with 4001 on field_update.update_config.
     */
    public void validateFieldUpdateConfig(String fieldName, Entity actionModule, Object fieldValue, JSONObject updateConfig, Field field, JSONObject metaObject) throws SDPAPIException {
        boolean isValid = true;
        if (! metaObject.has("update_config")) {
            isValid = false;
        } else {
            JSONObject updateConfigMeta = metaObject.getJSONObject("update_config");
            String operationConfig = (updateConfig.has("operation") && !updateConfig.isNull("operation")) ? updateConfig.getString("operation") : null;
            if(operationConfig == null || !updateConfigMeta.has(operationConfig) || (WorkFlowConfig.FieldUpdateConfigType.getValueForString(operationConfig) == null)) {
                isValid = false;
            }
        }
        if (!isValid) {
            JSONObject messageObject = new JSONObject();
            messageObject.put("field_key", fieldName);
            throw new SDPAPIException(4001, "field_update.update_config", messageObject);
        }
    }

    /**
     * The metadata's href is required, because getString throws when it is missing. The builder's
     * list info is extended with value criteria, and the module's WorkFlowRuleUtil, when one
     * exists, may adjust the builder further before it is returned for invocation.
     */
    public InternalAPICallDetail.GetListAPICallBuilder constructAPICallBuilder(Field apiField, Field originalField, Object fieldValue, JSONObject metaObject, Map<String, Object> validatedFieldMap) throws Exception {
        String href = metaObject.getString("href");
        InternalAPICallDetail.GetListAPICallBuilder builder = InternalAPICallDetail.InternalAPICallBuilder.getBuilderForGetListAPI(href);
        JSONObject listInfoObj = getListInfoForFieldValueValidation(builder.getListInfo(), apiField, originalField, fieldValue, metaObject, validatedFieldMap);
        builder.setListInfo(listInfoObj);
        if(WorkFlowRuleUtil.getInstance(originalField.getEntity().getName()).isPresent()){
            WorkFlowRuleUtil.getInstance(originalField.getEntity().getName()).get().modifyHrefBuilderForActionValidation(builder, apiField, originalField, fieldValue, metaObject);
        }
        return builder;
    }

    /**
     * Values that validatePropertiesInFieldValue fully judged, meaning field or dollar
     * placeholders, return at once. Standalone CRUD fields cannot be set directly. Everything else
     * is checked in the SDP action's portal, when one is set, for type, then constraints, then
     * existence through the href lookup. The caller's portal is restored in finally.
     */
    public void validateFieldValueUsingMetainfo(String fieldName, Object fieldValue,Entity fieldModuleEntity, Entity moduleEntity, JSONObject metaObject, Field f, Map<String, Object> validatedFieldMap, String actionErrMsgType) throws Exception {

        if(validatePropertiesInFieldValue(fieldName,fieldValue,fieldModuleEntity,moduleEntity,f,actionErrMsgType, metaObject))
        return;

        if(f.isStandaloneCRUD()){
            JSONObject messageObject = new JSONObject();
            messageObject.put("field_key", fieldName);
            throw new SDPAPIException(4001, actionErrMsgType + ".value", messageObject);
        }

        WFActionTransientObject actionObj = WorkFlowRuleUtil.getWFActionTransientObjFromAPIRequest(APIContext.getAPIRequest());
        Long currentPortalID =MDHThreadLocal.getHelpdesk();
        try {
            if (actionObj.getSdpActionPortalID() != null) {
                MDHThreadLocal.setHelpdeskId(actionObj.getSdpActionPortalID());
                APIContext.storeCurrentPortal(actionObj.getSdpActionPortalID().toString());
            }
            validateFieldValueType(fieldName, fieldModuleEntity, fieldValue, f, metaObject, validatedFieldMap, actionErrMsgType);
            validateFieldValueConstraints(fieldName, fieldModuleEntity, fieldValue, f, metaObject, validatedFieldMap, actionErrMsgType);
            // The existence lookup runs only when the metadata offers an href or alias entities,
            // the value is not JSON null, and the field is an identifier, a reference, a
            // selectable dynamic field or a collection.
            if ((metaObject.has("href") || metaObject.has("alias_entities")) && !JSONObject.NULL.equals(fieldValue) && (f.isIdentifier() || f.getRefEntity() != null || (f.isDynamicField() && f.isSelectable()) || f.isCollection())) {
                boolean isArrayTypeField = (f.isCollection() || f.getFieldType() == FieldType.JSONARRAY || f.getFieldType() == FieldType.MULTI_SELECT);
                // Values are grouped by alias entity so each entity needs one lookup. The default
                // group is the field's own entity name. For example,
                // [{"id":1},{"id":2,"alias_entity":"x"}] becomes {own entity: [{"id":1}], x:
                // [{"id":2}]}. JSON null elements are skipped, and alias_entity is stripped before
                // the value is stored in its group.
                HashMap<String, Object> aliasEntityMap = new HashMap<>();
                JSONArray arrVal = isArrayTypeField ? new JSONArray(fieldValue.toString()) : new JSONArray().put(fieldValue);
                int arrLen = arrVal.length();
                for (int i = 0; i < arrLen; i++) {
                    if (JSONObject.NULL.equals(arrVal.get(i))) {
                        continue;
                    }
                    String aliasEntName = f.getEntity().getName();
                    try {
                        JSONObject jsonvalue = new JSONObject(arrVal.get(i).toString());
                        aliasEntName = (jsonvalue.has("alias_entity") && !jsonvalue.isNull("alias_entity")) ? jsonvalue.getString("alias_entity") : aliasEntName;
                        jsonvalue.remove("alias_entity");
                        arrVal.put(i, jsonvalue);
                    } catch (Exception e) {}
                    if (isArrayTypeField) {
                        JSONArray aliasValArr = aliasEntityMap.containsKey(aliasEntName) ? (JSONArray) aliasEntityMap.get(aliasEntName) : new JSONArray();
                        aliasValArr.put(arrVal.get(i));
                        aliasEntityMap.put(aliasEntName, aliasValArr);
                    } else {
                        aliasEntityMap.put(aliasEntName, arrVal.get(i));
                    }
                }
                if (!aliasEntityMap.isEmpty()) {
                    for (String aliasEntityName : aliasEntityMap.keySet()) {
                        Field apiField = f;
                        JSONObject aliasMetaObject = metaObject;
                        // The default group is looked up by the referenced entity's identifier, or
                        // by the modifyFieldForWF result. An alias group needs an entry for that
                        // alias under alias_entities in the metadata, otherwise 4001 is raised. It
                        // is then looked up by the alias entity's identifier using the alias's own
                        // metadata.
                        if (aliasEntityName.equals(f.getEntity().getName())) {
                            apiField = (f.getRefEntity() != null) ? f.getRefEntity().getIdentifierField() : WorkFlowRuleUtil.modifyFieldForWF(f, moduleEntity.getName(), metaObject);
                        } else {
                            if (!metaObject.has("alias_entities") || !metaObject.getJSONObject("alias_entities").has(aliasEntityName)) {
                                JSONObject messageObject = new JSONObject();
                                messageObject.put("field_key", fieldName);
                                throw new SDPAPIException(4001, actionErrMsgType + ".value", messageObject);
                            }
                            apiField = Entity.getByName(aliasEntityName).getIdentifierField();
                            aliasMetaObject = metaObject.getJSONObject("alias_entities").getJSONObject(aliasEntityName);
                        }
                        validateFieldValueUsingHREF(fieldName, fieldModuleEntity, aliasEntityMap.get(aliasEntityName), apiField, f, aliasMetaObject, validatedFieldMap, actionErrMsgType);
                    }
                }
            }
        }
        finally{
            MDHThreadLocal.setHelpdeskId(currentPortalID);
            APIContext.storeCurrentPortal(currentPortalID.toString());
        }
    }

    /**
     * A non-empty action name is required. The sdp_action payload is marked partial and not
     * filled. A target portal must be one the user can access and either production or
     * "Pre-Production", and it is then recorded on the transient object for every later portal
     * switch. The operation must resolve for the module and portal, and non-empty input_data must
     * be present.
     */
    public void validateSDPAction(WFActionBean actionBean,Map<String,FieldDiff> diff,APIRequest apiRequest)throws Exception{
        WFActionTransientObject actionObj = WorkFlowRuleUtil.getWFActionTransientObjFromAPIRequest(APIContext.getAPIRequest());
        String actionName = actionBean.optString("name");
        if (actionName!=null && !actionName.isEmpty()) {
           JSONObject sdp_action = actionBean.getSDPAction();
            if(sdp_action instanceof EntityBeanObject){
                ((EntityBeanObject)sdp_action).setPartialObject(true);
                ((EntityBeanObject)sdp_action).setNotFilled(true);
            }
            String operation = sdp_action.optString("operation");
            String actionModuleName = (actionBean.getExtendedModule()!=null)?actionBean.getExtendedModuleName():actionBean.getModuleName();

            Long applies_to_portal = sdp_action.optLong("applies_to_portal");
            if(applies_to_portal!=null){
                if(!MDHSettings.getInstance().hasUserAccessToThisPortal(applies_to_portal) || (!MDHSettings.getInstance().isProductionHelpdesk(applies_to_portal) && !"Pre-Production".equals(MDHSettings.getInstance().getHelpdeskStatus(applies_to_portal)))){
                  throw new SDPAPIException(4001, "sdp_action.applies_to_portal");
                }
                actionObj.setSdpActionPortalID(applies_to_portal);
            }

            // Looks up the operation definition for the action's module (extended module first) in
            // the target portal. A missing or empty definition raises 4001 on
            // sdp_action.operation.
            JSONObject operationJSON = WorkFlowRuleUtil.getSDPActionOperation(operation, actionModuleName, applies_to_portal);
         
            if(operationJSON!=null && !operationJSON.isEmpty()){
                if(apiRequest.operation == EntityOperation.ADD){
                    WorkFlowRuleUtil util = WorkFlowRuleUtil.getInstance(actionBean.getModuleName()).get();
                    // Only adding a new action is limited by the per-operation action count.
                    // Updates of existing actions skip this check.
                    if(WorkFlowRuleUtil.checkActionCountForOperation(operationJSON,applies_to_portal,actionModuleName)){
                        throw new SDPAPIException(APICodes.CodeEnum.MAX_ACTIONS_LIMIT_REACHED.getCode());
                    }
                }

                actionObj.setSdpActionOperation(operation);
                JSONArray input_data = sdp_action.optJSONArray("input_data");
                if(input_data!=null && !input_data.isEmpty()){
                    // The action entity follows the same rule as field updates. The operation's
                    // own entity is resolved inside the target portal, because it may exist only
                    // there.
                    Entity actionEntity = (actionBean.getExtendedModule()!= null && Entity.getByName(actionBean.getExtendedModuleName())!=null)?Entity.getByName(actionBean.getExtendedModuleName()): Entity.getByName(actionBean.getModuleName());
                    Entity operationEntity = null;
                    Long currentPortalID = MDHThreadLocal.getHelpdesk();
                    try {
                        if (actionObj.getSdpActionPortalID() != null) {
                            MDHThreadLocal.setHelpdeskId(actionObj.getSdpActionPortalID());
                            APIContext.storeCurrentPortal(actionObj.getSdpActionPortalID().toString());
                        }
                        operationEntity = Entity.getByName(operationJSON.optString("entity"));
                    }
                    finally{
                        MDHThreadLocal.setHelpdeskId(currentPortalID);
                        APIContext.storeCurrentPortal(currentPortalID.toString());
                    }
                    if(operationEntity!=null){
                        // When the operation entity resolves, its metadata is loaded from the
                        // operation's metainfo_url and input_data is validated as field updates
                        // against it. The action entity serves as the source for placeholders.
                        // Otherwise the payload goes to checkAndValidateFieldValues.
                        loadEntityMetainfo(operationEntity.getName(), operationJSON.getString("metainfo_url"), WorkFlowConfig.ActionType.SDP_ACTION, apiRequest);
                        validateFieldUpdateValues(input_data, operationEntity, actionEntity, diff, apiRequest, WorkFlowConfig.ActionType.SDP_ACTION, "sdp_action.input_data");
                    }else{
                        checkAndValidateFieldValues(actionBean.getSDPAction(), operationJSON, apiRequest);
                    }

                    // additional_data is checked only when present and only after input_data
                    // passed.
                    JSONArray additionalData = sdp_action.optJSONArray("additional_data");
                    if(additionalData != null){
                        validateAdditionalData(additionalData,actionEntity,operationEntity,operationJSON);
                    }

                }else{
                    throw new SDPAPIException(4001, "sdp_action.input_data");
                }
        }else{
        throw new SDPAPIException(4001, "sdp_action.operation");  
        }
       
        }
        else{
            throw new SDPAPIException(4001, SDPAPIUtil.getI18NString("common.action.name"));
        }

    }

    /**
     * Caches metadata per entity on the transient object. On the first call for an entity, the
     * holder is built from the WFActionHandler's input data, using the metainfo URL for SDP
     * actions that have one, and is stored before its output loads in the target portal. On later
     * calls, the output is loaded only if the holder has a URL and no output yet. Null input data
     * stores nothing.
     */
    public void loadEntityMetainfo(String entity, String metaurl, WorkFlowConfig.ActionType type, APIRequest apiRequest) throws Exception {
        WFActionTransientObject transObj = WorkFlowRuleUtil.getWFActionTransientObjFromAPIRequest(apiRequest);
        if(transObj.getActionMeta(entity) == null) {
            // The cast requires the request's entity handler to be a WFActionHandler. Its input
            // data decides whether any metadata is cached at all.
            APIHandler handler = apiRequest.entity.getHandlerInstance();
            JSONObject inputData = ((WFActionHandler)handler).getInputDataForActionMeta(apiRequest,type);
            if(inputData!=null) {
                WorkFlowMetaHolder workFlowMetaHolder = new WorkFlowMetaHolder(Entity.getByName(entity), inputData);
                if (metaurl != null && type == WorkFlowConfig.ActionType.SDP_ACTION) {
                    workFlowMetaHolder = new WorkFlowMetaHolder(metaurl, inputData);
                }
                // The holder is registered before loading, so a failing load leaves a holder
                // without output. A later call whose holder has a URL then retries the load.
                transObj.setActionMeta(type, entity, workFlowMetaHolder);
                Long currentPortalID = MDHThreadLocal.getHelpdesk();
                try {
                    if (type == WorkFlowConfig.ActionType.SDP_ACTION && transObj.getSdpActionPortalID() != null) {
                        MDHThreadLocal.setHelpdeskId(transObj.getSdpActionPortalID());
                        APIContext.storeCurrentPortal(transObj.getSdpActionPortalID().toString());
                    }
                    transObj.getActionMeta(entity).loadMetaOutput();
                }
                finally {
                    MDHThreadLocal.setHelpdeskId(currentPortalID);
                    APIContext.storeCurrentPortal(currentPortalID.toString());
                }
            }
        }else if(transObj.getActionMeta(entity).getMetaInfoURL() != null && transObj.getActionMeta(entity).getMetaOutput()==null){
            Long currentPortalID = MDHThreadLocal.getHelpdesk();
            try {
                if (type == WorkFlowConfig.ActionType.SDP_ACTION && transObj.getSdpActionPortalID() != null) {
                    MDHThreadLocal.setHelpdeskId(transObj.getSdpActionPortalID());
                    APIContext.storeCurrentPortal(transObj.getSdpActionPortalID().toString());
                }
                transObj.getActionMeta(entity).loadMetaOutput();
            }
            finally {
                MDHThreadLocal.setHelpdeskId(currentPortalID);
                APIContext.storeCurrentPortal(currentPortalID.toString());
            }
        }
        
    }


    public void checkAndValidateFieldValues(JSONObject actionBean,JSONObject operationJSON, APIRequest apiRequest){

    }

    

    /**
     * Returns true when the value was fully judged here, letting the caller skip its other checks.
     * For HTML or string fields, except a "${...}" value on a phone or URL field, constraints run
     * without earlier entries, so depends_on is not enforced. Every field placeholder found must
     * resolve on the action module, and the method returns true only if at least one was found.
     * Plain text returns false.
     */
    public boolean validatePropertiesInFieldValue(String fieldName, Object fieldValue, Entity fieldModuleEntity, Entity actionModuleEntity,Field field, String actionErrMsgType, JSONObject metaObject) throws Exception {
        boolean fieldValueValidated = false;
        boolean isDollarVariable =  fieldValue.toString().startsWith("${") && fieldValue.toString().endsWith("}");
        boolean isDisplayTypeField = isDollarVariable && (CustomModuleConstants.CustomFieldType.PHONE.getFieldName().equalsIgnoreCase(field.getDisplayType()) || CustomModuleConstants.CustomFieldType.URL.getFieldName().equalsIgnoreCase(field.getDisplayType()));

        if((field.isHtml() || "string".equals(field.getType())) && !isDisplayTypeField){
            validateFieldValueConstraints(fieldName, fieldModuleEntity, fieldValue, field, metaObject, null, actionErrMsgType);
            Pattern pattern = Pattern.compile(WorkFlowRuleUtil.DATA_PATTERNS_MAP.get("field"));
            Matcher matcher = pattern.matcher(fieldValue.toString());
            String valueFieldName;
            Field valueField;
            int prevMatchPosn = 0;

            // find(start) resets the matcher and searches from that index, so advancing
            // prevMatchPosn to the end of each match visits every placeholder once.
            while(matcher.find(prevMatchPosn)){
                fieldValueValidated=true;
                valueFieldName  = matcher.group(1);
                valueField = APIFrameworkUtil.getFieldForXPath(actionModuleEntity,valueFieldName);
                if(valueField == null){
                    JSONObject messageObject = new JSONObject();
                    messageObject.put("field_key", fieldName);
                    throw new SDPAPIException(4001, actionErrMsgType + ".value", messageObject);
                }
                prevMatchPosn = matcher.end();
            }
        }else if(isDollarVariable){
            Field valueField = APIFrameworkUtil.getFieldForXPath(actionModuleEntity,WorkFlowRuleUtil.removeParenthesis(fieldValue.toString()));
            if(valueField!=null) {
                FieldType fieldType = field.getFieldType();
                FieldType valueFieldType = valueField.getFieldType();
                if ((fieldType.equals(FieldType.REFERED_FIELD) && !valueFieldType.equals(FieldType.REFERED_FIELD) && !valueFieldType.equals(FieldType.STRING)) || (fieldType != FieldType.REFERED_FIELD && fieldType != valueFieldType) || field.isStandaloneCRUD() && (field.getRefEntity() != valueField.getRefEntity())) {
                     JSONObject messageObject = new JSONObject();
                     messageObject.put("field_key", fieldName);
                     throw new SDPAPIException(4001, actionErrMsgType + ".value", messageObject);
                } else {
                    fieldValueValidated = true;
                }
            }
        }
        return fieldValueValidated;

    }

    /**
     * Only an association object, when SDPActionDispatcher finds one in additional_data, is
     * validated. Other additional data passes untouched.
     */
    public void validateAdditionalData(JSONArray  additionalData,Entity actionEntity,Entity operationEntity,JSONObject operation) throws Exception {
       Optional<JSONObject> associationObject = SDPActionDispatcher.extractAssociationObject(additionalData);
       if(associationObject.isPresent()){
           validateAssociationPresenceInRelationships(associationObject.get(), actionEntity, operationEntity, operation);
       }
    }


    /**
     * A name that is non-blank after trimming is required. The approval payload then goes through
     * the same recipient and template checks as notifications. Recipients are resolved against the
     * base module here, not the extended module.
     */
    public void validateApprovalLevelAction(WFActionBean actionBean, Map<String, FieldDiff> diff, APIRequest apiRequest, String actionAPIName) throws Exception {
        String actionName = actionBean.optString("name");
        if(actionName!=null && !actionName.isEmpty() && !actionName.trim().isEmpty()) {
            WFNotificationBean approvalBean = actionBean.getNotificationAction(actionAPIName);
            JSONObject approvalRule = approvalBean.optJSONObject("approval_rule");
            if(approvalRule == JSONObject.NULL) {
                throw new SDPAPIException(4001, "approval_action.approval_rule");  
            }
            validateNotificationRecipients(diff, apiRequest, approvalBean, actionBean.getModuleName(), actionAPIName, actionName);
            validateNotificationTemplate(diff, apiRequest, approvalBean, actionBean, actionAPIName);
        }else{
            throw new SDPAPIException(4001, SDPAPIUtil.getI18NString("common.action.name"));
        }
    }
    
    /**
     * Linking a request to parent requests when both the action and the operation target requests
     * is rejected outright. Otherwise both entities are cast to SDModule, and the association name
     * must equal the source or destination plural API name of an active association between the
     * two modules.
     */
    private void validateAssociationPresenceInRelationships(JSONObject associationObject,Entity actionEntity,Entity operationEntity,JSONObject operation) throws SDPAPIException{
        String associationApiName = associationObject.optString("name");
        if("request".equals(actionEntity.getName()) && "request".equals(operationEntity.getName()) && "associate_parent_requests".equals(associationApiName)){
                throw new SDPAPIException(4001, "association");
        }
        Long actionEntityId = ((SDModule)actionEntity).getId();
        Long operationEntityId = ((SDModule)operationEntity).getId();
        JSONArray moduleRelationships = WorkFlowRuleUtil.getActiveAssociationsBetweenModules(actionEntityId, operationEntityId, false);
        for (int i=0; i<moduleRelationships.length(); i++) {
            JSONObject relationship = moduleRelationships.getJSONObject(i);
            String sourcePlural = relationship.optString("source_api_plural_name");
            String destinationPlural = relationship.optString("destination_api_plural_name");
            if(associationApiName.equals(sourcePlural) || associationApiName.equals(destinationPlural)){
                return;
            }
        }
        // comparing the source and destination of the associations. if present, its a valid association
       throw new SDPAPIException(4001, "association");
       
    }

    /**
     * On add and update, client-supplied created_by, last_updated_by and last_updated_time are
     * removed from both the bean and its tracked keys, so the values the parent fills in are the
     * only ones stored.
     */
    @Override
    public void fillPlaceHolders(EntityBeanObject oldBean, EntityBeanObject newBean, APIRequest apiRequest) throws Exception {
        if(apiRequest.operation == EntityOperation.ADD || apiRequest.operation == EntityOperation.UPDATE ){
            String[] fields = {"created_by", "last_updated_by", "last_updated_time"};
            for (String field: fields){
                if(newBean.isUserGivenField(field)){
                    newBean.getTrackedJSONKeys().remove(field);
                    newBean.remove(field);
                }
            }
        }
        super.fillPlaceHolders(oldBean, newBean, apiRequest);
    }

	/**
	 * 
	 * @param fieldName fieldName specified in field_update action
	 * @param moduleEntity
	 * @param fieldValue
	 * @param f resolved field from metaObject
	 * @param metaObject
	 * @param validatedFieldMap
	 * @throws Exception
	 */
	public void validateFieldValue(String fieldName, Entity moduleEntity, Object fieldValue, Field f,
			JSONObject metaObject, Map<String, Object> validatedFieldMap) throws Exception {
		// Six-argument variant with fixed "field_update" error keys. It accepts "$(...)"
		// placeholders through the module's rule util and otherwise runs the type and constraint
		// checks. When the metadata has an href, it looks the value up and takes the first key of
		// the result. A collection's match count must equal the given array's length, and that
		// value must already be a JSONArray.
		if(String.valueOf(fieldValue).startsWith("$(") && String.valueOf(fieldValue).endsWith(")")){
			if(!WorkFlowRuleUtil.getInstance(moduleEntity.getName()).isPresent() || !WorkFlowRuleUtil.getInstance(moduleEntity.getName()).get().isValidDollarVarForFieldUpdate(f, fieldValue.toString())){
				JSONObject messageObject = new JSONObject();
				messageObject.put("field_key", fieldName);
				throw new SDPAPIException(4001, "field_update.value", messageObject);
			}
		}else{
			validateFieldValueType(fieldName,moduleEntity,fieldValue,f,metaObject,validatedFieldMap);
			validateFieldValueConstraints(fieldName,moduleEntity,fieldValue,f,metaObject,validatedFieldMap);
			if(metaObject.has("href") && fieldValue != null && !JSONObject.NULL.equals(fieldValue) && (f.isIdentifier() || f.getRefEntity() != null || (f.isDynamicField() && f.isSelectable()))){ //if href is available for the field in entity metacall api
				// Lookup is by the referenced entity's identifier when there is one, otherwise by
				// the field itself. Unlike the alias-aware path, no values are grouped and the
				// builder is not adjusted by a module-specific util.
				String href = metaObject.getString("href");
				Field apiField = (f.getRefEntity() != null)?f.getRefEntity().getIdentifierField():f;
				InternalAPICallDetail.GetListAPICallBuilder builder = InternalAPICallDetail.InternalAPICallBuilder.getBuilderForGetListAPI(href);
				JSONObject listInfoObj = getListInfoForFieldValueValidation(builder.getListInfo(), apiField, f, fieldValue, metaObject, validatedFieldMap);
				
				builder.setListInfo(listInfoObj);
				InternalAPICallDetail.InternalAPICallResult result = builder.buildAndInvoke();
				if(result.isAPICallSuccessfull()){
					JSONObject resultObj = (JSONObject)result.getOutputData();
					if(resultObj != null){
						String key = "";
						for(Iterator itr=resultObj.keys();itr.hasNext();){
							key = (String)itr.next();
							break;
						}
						JSONArray resultArr = resultObj.getJSONArray(key);
						if(resultArr == null || resultArr.length()<=0){
							//search return no record for the provided value..
							JSONObject messageObject = new JSONObject();
							messageObject.put("field_key", fieldName);
							throw new SDPAPIException(4001, "field_update.value", messageObject);
						}else{
							if(apiField.isCollection()){ //also check if # of results matched < input array size, then also display the error..
								JSONArray valArr = (JSONArray)fieldValue;
								if(valArr.length() != resultArr.length()){
									JSONObject messageObject = new JSONObject();
									messageObject.put("field_key", fieldName);
									throw new SDPAPIException(4001, "field_update.value", messageObject);
								}	
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Six-argument variant of the shape check with fixed "field_update.value" keys. A reference
	 * field is always converted with its referenced entity's identifier, and array elements are
	 * passed to the transformer as they are, without alias or id extraction. A failed conversion
	 * on a non-reference field carries no field_key in its error.
	 */
	protected void validateFieldValueType(String fieldName, Entity moduleEntity, Object fieldValue, Field f, JSONObject metaObject, Map<String, Object> validatedFieldMap) throws Exception {
		//if fieldValue is null/empty or JSONObject.NULL then no need to do any validation
		
		if(fieldValue != null && !JSONObject.NULL.equals(fieldValue)){
			boolean isArrayTypeField = (f.isCollection() || f.getFieldType() == FieldType.JSONARRAY || f.getFieldType() == FieldType.MULTI_SELECT);
			JSONObject messageObject = new JSONObject();
			messageObject.put("field_key", fieldName);
			if(!isArrayTypeField && f.getFieldType() != FieldType.STRING && String.valueOf(fieldValue).startsWith("[") && String.valueOf(fieldValue).endsWith("]")){
				//an array value is not accepted for a non-array, non-string field
				throw new SDPAPIException(4001, "field_update.value", messageObject);
			} else if(isArrayTypeField && (!String.valueOf(fieldValue).startsWith("[") || !String.valueOf(fieldValue).endsWith("]"))){
				//an array type field needs an array value
				throw new SDPAPIException(4001, "field_update.value", messageObject);
			} else if(f.getFieldType() == FieldType.BOOLEAN && !"true".equals(String.valueOf(fieldValue)) && !"false".equals(String.valueOf(fieldValue))){
				//handling the boolean type case to throw exception if different value is passed other than true/false.
				throw new SDPAPIException(4001, "field_update.value", messageObject);
			} else if(f.getFieldType() == FieldType.REFERED_FIELD){
				//referred fields are checked against the identifier field of the referred entity
				Field idField = f.getRefEntity().getIdentifierField();
				if(f.isCollection()){
					JSONArray arr = new JSONArray(String.valueOf(fieldValue));
					for(int i=0;i<arr.length();i++){
						try {
							EntityTransformer transformer = idField.getEntity().getTransformer();
							transformer.getValueToStore(idField, arr.get(i));
						} catch (Exception e) {
							throw new SDPAPIException(4001, "field_update.value", messageObject);
						}
					}
				}else{
					try {
						EntityTransformer transformer = idField.getEntity().getTransformer();
						transformer.getValueToStore(idField, fieldValue);
					} catch (Exception e) {
						throw new SDPAPIException(4001, "field_update.value", messageObject);
					}
				}
			} else {
				try {
					EntityTransformer transformer = f.getEntity().getTransformer();
					transformer.getValueToStore(f, fieldValue); //added to do basic validation
				} catch (Exception e) {
					throw new SDPAPIException(4001, "field_update.value");
				}
			}
		}
	}

	/**
	 * Each name from getConstraintsList is looked up in the metadata. A top-level key with a
	 * non-null value is used directly. A dotted name walks the nested objects and keeps its last
	 * token, so "constraints.max_length" with metadata {"constraints":{"max_length":250}} checks
	 * max_length against the inner object. Missing levels become empty objects, so absent
	 * constraints are skipped.
	 */
	protected void validateFieldValueConstraints(String fieldName,
			Entity moduleEntity, Object fieldValue, Field f,
			JSONObject metaObject, Map<String, Object> validatedFieldMap) throws Exception {
		List<String> constraints = getConstraintsList(fieldName,f,metaObject);
		if (metaObject != null) {
			JSONObject constraintObject = new JSONObject();
			for (String constraint: constraints) {
				//dotted constraint names are looked up in the nested meta objects
				String constraintName = constraint;
				if(metaObject.has(constraint) && !metaObject.isNull(constraint)) {
					constraintObject = metaObject;
				}
				else if(constraint.indexOf(".") > 0) {
					String[] tokens = constraint.split("\\.");
					constraintObject = metaObject;
					for (int i = 0; i <= tokens.length-2; i++) {
						constraintObject = constraintObject.has(tokens[i]) && !constraintObject.isNull(tokens[i]) ? constraintObject.getJSONObject(tokens[i]) : new JSONObject();
					}
					constraintName = tokens[tokens.length-1];
				}
				if(constraintObject.has(constraintName)) {
					validateConstraint(fieldName, moduleEntity, fieldValue, f, constraintObject, constraintName, validatedFieldMap);
				}
			}
		}
	}

	/**
	 * Returns the same five constraint names in a fixed order whatever the arguments. Dotted
	 * entries are resolved inside the metadata's constraints object by
	 * validateFieldValueConstraints.
	 */
	protected ArrayList<String> getConstraintsList(String fieldName,Field f, JSONObject metaObject) throws Exception{
		ArrayList<String> constraints = new ArrayList<String>(); 
		constraints.add("constraints.exact_length");
		constraints.add("constraints.max_length");
		constraints.add("constraints.number_only");
		constraints.add("mandatory");
		constraints.add("depends_on");

		return constraints;
	}

	/**
	 * Enforces one named constraint from the six-argument path, reading its setting from
	 * constraintObject. exact_length and max_length count array elements for array-type fields,
	 * which must already be JSONArray values, and count characters otherwise: exact_length 10
	 * rejects "12345". number_only requires one or more ASCII digits for non-array values, so
	 * "12a" and "" fail.
	 */
	protected void validateConstraint(String fieldName, Entity moduleEntity,
			Object fieldValue, Field f, JSONObject constraintObject,
			String constraintName, Map<String, Object> validatedFieldMap)
					throws Exception {
		if (constraintName != null) {
			JSONObject messageObject = new JSONObject();
			messageObject.put("field_key", fieldName);
			boolean isArrayTypeField = (f.isCollection() || f.getFieldType() == FieldType.JSONARRAY || f.getFieldType() == FieldType.MULTI_SELECT);
			switch (constraintName) {
			case "exact_length":
				if(fieldValue != null && !JSONObject.NULL.equals(fieldValue)){
					int lengthVal = constraintObject.getInt("exact_length");
					if (isArrayTypeField &&  ((JSONArray) fieldValue).length()!= lengthVal){
						throw new SDPAPIException(APICodes.CodeEnum.EXACT_LENGTH_NOT_MATCHED.getCode(),"field_update.value",messageObject);
					}
					if (!isArrayTypeField &&fieldValue.toString().length()!= lengthVal){
						throw new SDPAPIException(APICodes.CodeEnum.EXACT_LENGTH_NOT_MATCHED.getCode(),"field_update.value",messageObject);
					}
				}
				break;
			case "max_length":
				if(fieldValue != null && !JSONObject.NULL.equals(fieldValue)){
					int lengthVal = constraintObject.getInt("max_length");
					if (isArrayTypeField &&  ((JSONArray) fieldValue).length()> lengthVal){
						throw new SDPAPIException(APICodes.CodeEnum.MAX_LENGTH_EXCEEDED.getCode(),"field_update.value",messageObject);
					}
					if (!isArrayTypeField && fieldValue.toString().length()> lengthVal){
						throw new SDPAPIException(APICodes.CodeEnum.MAX_LENGTH_EXCEEDED.getCode(),"field_update.value",messageObject);
					}
				}
				break;
			case "number_only":
				if(fieldValue != null && !JSONObject.NULL.equals(fieldValue)){
					Boolean numberOnly = constraintObject.getBoolean("number_only");
					if (!isArrayTypeField && numberOnly && ! fieldValue.toString().matches("[0-9]+")){
						throw new SDPAPIException(APICodes.CodeEnum.VALUE_NOT_NUMBER.getCode(),"field_update.value",messageObject);
					}
				}
				break;
			// Unlike the other cases, mandatory is checked even for null values, since that is
			// exactly what it rejects. getBoolean throws when the metadata holds a non-boolean
			// value.
			case "mandatory":
				Boolean mandatory = constraintObject.getBoolean("mandatory");
				if(mandatory && (fieldValue == null || JSONObject.NULL.equals(fieldValue))){
					throw new SDPAPIException(APICodes.CodeEnum.VALUE_MANDATORY.getCode(),"field_update.value",messageObject);
				}
				break;
			// Here depends_on names a single field as a string. A non-null value requires that
			// field among earlier entries whenever a map is given.
			case "depends_on":
				String depends_on_field = constraintObject.getString("depends_on");
				if (validatedFieldMap != null) {
					if (fieldValue != null && !JSONObject.NULL.equals(fieldValue)) {
						if(!validatedFieldMap.containsKey(depends_on_field)){
							throw new SDPAPIException(APICodes.CodeEnum.DEPENDENCY_VIOLATION.getCode(),"field_update.name",messageObject);
						}
					}
				}
				break;
			default:
				break;
			}
		}
	}
}
