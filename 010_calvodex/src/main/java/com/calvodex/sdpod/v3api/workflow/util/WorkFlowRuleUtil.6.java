package com.calvodex.sdpod.v3api.workflow.util;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.EntityOrRelationshipResponse;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.WFRuleBean;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.entity.FieldType;
import com.calvodex.sdpod.v3api.handler.APIHandler;
import com.calvodex.sdpod.v3api.handler.EntityTransformer;
import com.calvodex.sdpod.v3api.handlerimpl.PreDefaultEntityHandler;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;
import com.calvodex.sdpod.v3api.workflow.EntityDOHolder;
import com.calvodex.sdpod.v3api.workflow.WFLogger;
import com.calvodex.sdpod.v3api.workflow.WorkFlowExecutionIO;
import com.calvodex.sdpod.v3api.workflow.WorkFlowTransientObject;
import com.calvodex.sdpod.v3api.workflow.action.ActionDetail;
import com.calvodex.sdpod.v3api.workflow.action.ExternalActionDispatcher;
import com.calvodex.sdpod.v3api.workflow.action.WorkFlowNotificationActionDispatcher;
import com.calvodex.sdpod.v3api.workflow.config.WorkFlowConfig;
import com.calvodex.sdpod.v3api.workflow.event.EntityInternalEvent;
import com.calvodex.servicedesk.v3api.utils.PlaceHolder;
import com.calvodex.servicedesk.v3api.utils.PlaceHolderUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Optional;
import org.json.JSONArray;
import org.json.JSONObject;

public class WorkFlowRuleUtil
{
    private static final WFLogger WF_LOGGER = WFLogger.getLogger(WorkFlowRuleUtil.class.getSimpleName());
    protected String module= "";
    protected static ServiceDeskUtil serviceDeskUtil;
    protected void setDollarVarJSONForField(Field field, Field holder, APIRequest apiRequest, String xPath, String displayName, EntityOrRelationshipResponse response) throws Exception
    {
        // Group holders and internal, encrypted or standalone CRUD fields are not offered as
        // dollar variables.
        if (field.isGroupHolder() || field.isInternal()|| field.isEncrypted() || field.isStandaloneCRUD())
        {
            return;
        }
        if ((holder != null && holder.isUDFFieldHolder()) || field.getGroup() != null)
        {
            // The holder name comes before the field name. For example, holder "udf_fields" and
            // field "udf_x" with an empty xPath give "udf_fields.udf_x".
            xPath = "".equals(xPath)?holder.getName():xPath+"."+holder.getName();
        }
        xPath = "".equals(xPath)?field.getName():xPath+"."+field.getName();

        if (field.isDynamicField() && field.isSelectable() && field.getRefEntity() != null)
        {
            // Dynamic selectable reference fields expose their name, e.g. "${site.name}".
            xPath = xPath+".name";
        }
        // A nested "name" field keeps the parent's display name, so "Site" stays "Site" and does
        // not become "Site Name".
        if (!displayName.isEmpty() && "name".equals(field.getName()))
        {
            //No Action
        }
        else
        {
            displayName = "".equals(displayName)?field.getDisplayValue():displayName+" "+field.getDisplayValue();
        }
        // This local JSON shadows the module field; this.module still holds the module's name.
        JSONObject module = new JSONObject().put("name", this.module).put("display_name", Entity.getByName(this.module).getDisplayValue());
        // A display value that ends up as the text "null" is skipped.
        if(displayName != null && !"null".equalsIgnoreCase(displayName))
        {
            JSONObject dollarVariable = new JSONObject();
            dollarVariable.put("name","${"+xPath+"}");
            dollarVariable.put("display_name",displayName.trim());
            dollarVariable.put("module",module);
            // The transform may drop the variable by returning null, and then nothing is added to
            // the response.
            dollarVariable = transformDollarVariableJSON(dollarVariable,field,holder,apiRequest,xPath);
            if(dollarVariable != null)
            {
                response.setData(dollarVariable);
            }
        }
    }
    public boolean isNotificationTemplateAuthorized(AuthInfo info, JSONArray definedRoles, EntityBeanObject eob, APIRequest apiRequest) throws Exception
    {
        // In this class every template is denied.
        return false;
    }
    public boolean isNotificationDollarVariableOperationAuthorized() throws Exception {
        // Only users with the SDAdmin role may work with notification dollar variables.
        return ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin");
    }

    public boolean includeAdditionalNotificationDollarVariable(APIRequest apiRequest, JSONObject dollarVariable)
    {
        // In this class every additional dollar variable is included.
        return true;
    }
    public Field getField(String fieldName, Entity fieldEntity, Entity ruleModuleEntity)
    {
        Field field = APIFrameworkUtil.getFieldForXPath(fieldEntity, fieldName);
        // The path resolved into another entity, so it is walked token by token to find the field
        // that refers to it.
        if( field != null && !field.getEntity().equals(fieldEntity))
        {
            String[] tokens = fieldName.split("\\.");
            StringBuilder token = new StringBuilder();
            Field tempField =null;
            for (int i = 0; i < tokens.length; i++)
            {
                // A leading "old" or "new" marks the old or new value and is not part of the field
                // path.
                if(i==0 && ("old".equals(tokens[i]) || "new".equals(tokens[i])))
                {
                    continue;
                }
                token.append(tokens[i]);
                field = APIFrameworkUtil.getFieldForXPath(fieldEntity, token.toString());
                // A UDF holder is only a prefix, so its name is joined to the next token before it
                // is checked.
                if ( field.isUDFFieldHolder() )
                {
                    token.append(".");
                    continue;
                }

                if (i == tokens.length - 1)
                {
                    // For an identifier leaf the nearest referencing field is returned instead.
                    // For example, "old.site.id" skips "old", keeps "site" in tempField, and
                    // returns the site field because "site.id" is an identifier.
                    return field.isIdentifier() ? tempField : field;
                }
                if ( field.getRefEntity() != null && !field.isStandaloneCRUD())
                {
                    // tempField keeps the latest referencing field that is not standalone CRUD,
                    // for use when the leaf is an identifier.
                    tempField = field;
                }
                token.append(".");
            }
        }
        //if the field isn't found, its first token may refer to the parent entity
        else if(field == null)
        {
            // With a limit of 2, fields[0] is the first token and fields[1] is the rest of the
            // path, dots included.
            String[] fields = fieldName.split("\\.",2);
            Field tempField = APIFrameworkUtil.getFieldForXPath(Entity.getByName(module),fields[0]);
            WorkFlowConfig entityConfig =WorkFlowConfig.getEntityDefaultConf(module).get();
            if(tempField!=null)
            {
                // The search moves to the parent's util only when the first token refers to this
                // module's configured parent entity. Otherwise the full path is resolved on the
                // module entity.
                if(entityConfig!=null && entityConfig.getParentEntity()!=null && tempField.getRefEntity()!=null && tempField.getRefEntity().getName().equals(entityConfig.getParentEntity()) )
                {
                    WorkFlowRuleUtil parentUtil = getInstance(entityConfig.getParentEntity()).orElse(null);
                    if(parentUtil != null)
                    {
                        return parentUtil.getField(fields[1], Entity.getByName(entityConfig.getParentEntity()),ruleModuleEntity);
                    }
                }
                return APIFrameworkUtil.getFieldForXPath(Entity.getByName(module),fieldName);
            }
        }
        return field;
    }
    protected Class getDefaultNotificationActionDispatcherClass()
    {
        return WorkFlowNotificationActionDispatcher.class;
    }

    public WorkFlowNotificationActionDispatcher.NotificationActionDetail replaceDollarVariablesInNotificationString(String subject, String content, EntityBeanObject entityBean, String mode)
    {
        return replaceDollarVariablesInNotificationString(subject, content, entityBean, getDefaultNotificationActionDispatcherClass(),mode);
    }

    public WorkFlowNotificationActionDispatcher.NotificationActionDetail replaceDollarVariablesInNotificationString(String subject, String content, EntityBeanObject entityBean, Class notificationActionDispatcherClass,String mode)
    {
        try
        {
            // Modules without workflow config cannot resolve dollar variables, so null is
            // returned.
            if (!WorkFlowConfig.getEntityDefaultConf(module).isPresent())
            {
                return null;
            }
            WorkFlowNotificationActionDispatcher.NotificationActionDetail actionDetail = new WorkFlowNotificationActionDispatcher.NotificationActionDetail(module,notificationActionDispatcherClass);
            actionDetail.setSubject(subject).setContent(content);
            if(mode !=null) {
                // Any mode other than "SMS" (case-insensitive) means e-mail. A null mode leaves
                // the detail's default.
                actionDetail.setNotificationMode("SMS".equalsIgnoreCase(mode)?WorkFlowConfig.NotificationModeType.SMS:WorkFlowConfig.NotificationModeType.E_MAIL);
            }
            WorkFlowConfig wfConfig = WorkFlowConfig.getEntityDefaultConf(module).get();
            // The configured holder class must have an (Entity, JSONObject, JSONObject)
            // constructor. The entity bean goes in as the third argument.
            EntityDOHolder bindings = wfConfig.getEntityHolderClass().getConstructor(Entity.class, JSONObject.class, JSONObject.class).newInstance(Entity.getByName(module), null, entityBean);
            WorkFlowExecutionIO wfExecutionIO = new WorkFlowExecutionIO(module, WorkFlowConfig.WorkFlowInvocationType.POST_DB,bindings, wfConfig);
            wfExecutionIO.entityOperation = EntityOperation.GET;
            // The dispatcher class must extend WorkFlowNotificationActionDispatcher and have a
            // (WorkFlowExecutionIO, ActionDetail) constructor. Otherwise the exception is logged
            // and null is returned.
            WorkFlowNotificationActionDispatcher action = (WorkFlowNotificationActionDispatcher) notificationActionDispatcherClass.getConstructor(WorkFlowExecutionIO.class, ActionDetail.class).newInstance(wfExecutionIO, actionDetail);
            action.replaceDollarVariablesInNotificationString(actionDetail);
            return actionDetail;
        }
        catch (Exception e)
        {
            WF_LOGGER.logSevere("Exception while replacing dollar variables in notification string", e);
        }
        return null;
    }
    public ExternalActionDispatcher.ExternalActionDetail getExternalActionDetailPreHookForNotification(WorkFlowNotificationActionDispatcher.NotificationActionDetail notificationDetail, Long notificationTemplateID)
    {
        try
        {
            // No template means no pre hook. A missing config value or missing module workflow
            // config also returns null.
            if(notificationTemplateID == null)
            {
                return null;
            }
            // The pre hook is looked up by notification template id.
            String value = GlobalConfigUtil.getInstance().getGlobalConfigValue(notificationTemplateID.toString(), "notification_external_action_pre_hook");
            if(value ==null || !WorkFlowConfig.getEntityDefaultConf(module).isPresent())
            {
                return null;
            }
            // The stored value has the form "<action type>##<argument>". The argument is a command
            // for SCRIPT and EXECUTE_CLASS, and a numeric id for CUSTOM_FUNCTION.
            String[] values = value.split("##");
            WorkFlowConfig.ActionType actionType = WorkFlowConfig.ActionType.getValueForString(values[0]);
            String command=null;
            Long dreID=null;
            if(actionType == null)
            {
                WF_LOGGER.logWarning("ActionType not provided for external action pre hook for notification template : "+notificationTemplateID);
                return null;
            }
            else if(values.length == 2)
            {
                switch (actionType)
                {
                    case SCRIPT:
                    case EXECUTE_CLASS:
                        command = values[1];
                        break;
                    case CUSTOM_FUNCTION:
                        dreID = new Long(values[1]);
                        break;
                }
            }
            else
            {
                WF_LOGGER.logWarning("Provide proper values for external action pre hook for notification template : "+notificationTemplateID);
            }
            ExternalActionDispatcher.ExternalActionDetail externalActionPreHook = new ExternalActionDispatcher.ExternalActionDetail(value, actionType, WorkFlowConfig.getEntityDefaultConf(module).get().getDefaultExternalActionClass());
            switch (actionType)
            {
                case SCRIPT:
                {
                    externalActionPreHook.setScriptActionDetail(null, null, null, command);
                    break;
                }
                case EXECUTE_CLASS:
                {
                    externalActionPreHook.setJavaClassActionDetail(null, null, null, command);
                    break;
                }
                case CUSTOM_FUNCTION:
                {
                    externalActionPreHook.setCustomFunctionActionDetail(null, null, null, dreID);
                    break;
                }
            }
            return externalActionPreHook.markAsReadOnly(true);
        }
        catch (Exception e)
        {
            // Any failure is logged, and the caller gets null instead of an exception.
            WF_LOGGER.logSevere("Exception while constructing external action pre hook for notification template : "+notificationTemplateID, e);
        }
        return null;
    }

    public Object getDisplayValueForRule(Field field, String inputFieldName, Object fieldValue) throws Exception
    {
        return getDisplayValue(field, fieldValue);
    }
    public static Object getDisplayValue(Field field, Object fieldValue)throws Exception
    {
        Object displayValue = null;
        EntityTransformer transformer = field.getEntity().getTransformer();
        // Both Java null and JSONObject.NULL map to JSONObject.NULL.
        if(!(fieldValue != null && !JSONObject.NULL.equals(fieldValue))) {
            displayValue = JSONObject.NULL;
        }
        else if ((fieldValue.toString().startsWith("$(") && fieldValue.toString().endsWith(")"))){
            // Strips the "$(" and ")" markers, so "$(abc)" becomes the placeholder "abc".
            String placeHolder=fieldValue.toString().substring((fieldValue.toString().indexOf("$(")+2), (fieldValue.toString().length()-1));
            displayValue = PlaceHolderUtil.getI18NValueForPlaceHolders(placeHolder);
        }
        else if (String.valueOf(fieldValue).startsWith("${") && String.valueOf(fieldValue).endsWith("}")){
            displayValue = fieldValue;
        }
        else
        {
            if (field.getRefEntity() != null)
            {
                if(field.isCollection()) {
                    // A collection reference value arrives as a JSON array string, and each
                    // element is replaced in place by its display value.
                    displayValue =new JSONArray(fieldValue.toString());
                    for(int i=0; i < ((JSONArray)displayValue).length(); i++)
                    {
                        ((JSONArray)displayValue).put(i,getTransformedDisplayValue(((JSONArray) displayValue).get(i),field,transformer));
                    }
                }
                else {
                    displayValue = getTransformedDisplayValue(fieldValue,field,transformer);
                }
            }
            else
            {
                if(field.getFieldType() == FieldType.DATE || field.getFieldType() == FieldType.DATETIME)
                {
                    return (!JSONObject.NULL.equals(fieldValue))?getTransformedDisplayValue(fieldValue, field, transformer):JSONObject.NULL;

                }
                else if (fieldValue instanceof JSONArray)
                {
                    displayValue = new JSONArray();
                    for(int i=0; i < ((JSONArray)fieldValue).length(); i++)
                    {
                        ((JSONArray)displayValue).put(i,getTransformedDisplayValue(((JSONArray) fieldValue).get(i),field,transformer));
                    }
                }
                else
                {
                    displayValue=getTransformedDisplayValue(fieldValue,field,transformer);
                }
            }
        }
        return displayValue;
    }
    public static Object getTransformedDisplayValue(Object value, Field field, EntityTransformer transformer)throws Exception
    {
        String alias_entity = null;
        Object aliasEntityValue = null;
        JSONObject val =null;
        try {
            // Plain ids and other values that are not JSON objects fail here. They are logged at
            // finer level and leave val null, so the raw value goes to the transformer.
            val = new JSONObject(value.toString());
            alias_entity = val.optString("alias_entity");
            aliasEntityValue = val.opt("id");
        } catch (Exception e) {
            WF_LOGGER.logFiner("Exception while fetching value", e);
        }

        // optString gives "" when the key is absent, so this branch runs only for aliased values.
        if (alias_entity != null && !"".equals(alias_entity)) {
            try
            {
                if(Entity.getByName(alias_entity) != null && aliasEntityValue != null) {
                    value = APIFrameworkUtil.getRefEntityPartialData(Entity.getByName(alias_entity), Long.valueOf(Long.parseLong(aliasEntityValue.toString())));
                }else{
                    value = null;
                }
                if(value == null) {
                    value = new JSONObject().put("name", "("+SDPAPIUtil.getI18NString("sdp.requests.fieldFormRules.listview.removedField")+")");
                }
                ((JSONObject)value).putOpt("alias_entity",alias_entity);
            }
            catch (SDPAPIException e)
            {
                // Error 4001 is treated as a removed record. Other codes leave value as it was
                // before the call.
                if(e.getErrorCode() == 4001)
                {
                    value = new JSONObject().put("name", "("+SDPAPIUtil.getI18NString("sdp.requests.fieldFormRules.listview.removedField")+")");
                    ((JSONObject)value).putOpt("alias_entity",alias_entity);
                }
                WF_LOGGER.logFiner("SDPAPIException while tranforming value for alias_entity", e);
            }
        }
        else {
            try {
                // For reference fields given as a JSON object, only the id is passed to the
                // transformer.
                value = transformer.getTransformedValue(field,field.getRefEntity() != null && val != null && val.has("id") ? val.opt("id") : value,null);
                // A null or empty "{}" result counts as removed. The input id is kept if there is
                // one, otherwise "(Removed)".
                if(value == null || String.valueOf(value).equals("{}")) {
                    value = new JSONObject().put("name", "("+SDPAPIUtil.getI18NString("sdp.requests.fieldFormRules.listview.removedField")+")").put("id", val != null ? val.optString("id","(Removed)") : "(Removed)");
                }
            }
            catch (SDPAPIException e)
            {
                if(e.getErrorCode() == 4001)
                {
                    value = new JSONObject().put("name", "("+SDPAPIUtil.getI18NString("sdp.requests.fieldFormRules.listview.removedField")+")").put("id", val != null ? val.optString("id","(Removed)") : "(Removed)");
                }
                WF_LOGGER.logFiner("SDPAPIException while tranforming value", e);
            }
        }
        return value;
    }
    public static boolean matches(Object value,JSONArray valArr,String key) throws Exception
    {
        if (valArr != null)
        {
            for (int j = 0; j < valArr.length(); j++)
            {
                Object val = (key != null ? valArr.getJSONObject(j).get(key) : valArr.get(j));
                // Compares string forms, so 5 and "5" match. With a key, every element must be a
                // JSON object holding it.
                if (String.valueOf(val).equals(String.valueOf(value)))
                {
                    return true;
                }
            }
        }
        return false;
    }
    public boolean isValidDollarVarForFieldUpdate(Field field, String dollarVariable)
    {
        try {
            if(!WorkFlowConfig.getEntityDefaultConf(module).isPresent())
            {
                return false;
            }
            // Only two pairs are accepted: the technician field with the current-user holder, and
            // the requester field with the system-user holder.
            if (field.getName().equals(WorkFlowConfig.getEntityDefaultConf(module).get().getTechnician_field().getName()))
            {
                return PlaceHolder.CURRENT_USER == PlaceHolderUtil.getHolder(dollarVariable);
            } else if (field.getName().equals(WorkFlowConfig.getEntityDefaultConf(module).get().getRequester_field_name()))
            {
                return PlaceHolder.SYSTEM_USER == PlaceHolderUtil.getHolder(dollarVariable);
            } else {
                return false;
            }
        }
        catch (Exception e)
        {
            WF_LOGGER.logSevere("Exception occurred while verifying the dollar variable is valid for field update.",e);
        }
        return false;
    }
    public Object replaceDollarVarForFieldUpdate(WorkFlowExecutionIO workFlowExecutionIO,Field field, String dollarVariable)throws Exception
    {
        if(isValidDollarVarForFieldUpdate(field,dollarVariable))
        {
            if (field.getName().equals(WorkFlowConfig.getEntityDefaultConf(module).get().getTechnician_field().getName()) && PlaceHolder.CURRENT_USER == PlaceHolderUtil.getHolder(dollarVariable))
            {
                // A requester never gets filled in as technician; null is returned instead.
                if("Requester".equalsIgnoreCase(serviceDeskUtil.getUserType(workFlowExecutionIO.loginUserID)))
                {
                    return null;
                }
                else if(ServiceDeskUtil.getInstance().getSystemUser().equals(workFlowExecutionIO.workFlowInvokerUserID) && !workFlowExecutionIO.workFlowInvokerUserID.equals(workFlowExecutionIO.loginUserID))
                {
                    return workFlowExecutionIO.loginUserID;
                }
                else
                {
                    return PlaceHolderUtil.autoFill(dollarVariable, field, workFlowExecutionIO.entityOperation);
                }
            }
            else if (field.getName().equals(WorkFlowConfig.getEntityDefaultConf(module).get().getRequester_field_name()) && PlaceHolder.SYSTEM_USER == PlaceHolderUtil.getHolder(dollarVariable))
            {
                return PlaceHolderUtil.autoFill(dollarVariable, field, workFlowExecutionIO.entityOperation);
            }
        }
        // Dollar variables that are not valid for this field come back unchanged.
        return dollarVariable;
    }
    public static boolean isRuleEntity(Entity entity)
    {
        return isChildEntity(entity, Entity.getByName("wfrule"));
    }
    public static boolean isFlowBuilderEntity(Entity entity)
    {
        return isChildEntity(entity, Entity.getByName("flow_builder"));
    }
    public static boolean isActionEntity(Entity entity)
    {
        return isChildEntity(entity, Entity.getByName("wfaction"));
    }
    public static String getEventName(Long eventID) throws Exception
    {
        if(eventID!=null)
        {
            APIHandler handler = Entity.getByName("wfevent").getHandlerInstance();
            EntityBeanObject eob = ((PreDefaultEntityHandler)handler).getPartialData(eventID);
            // Returns null when the event is not found or has no name.
            if(eob!= null && eob.has("name") && !(eob.isNull("name")))
            {
                return eob.getString("name");
            }
        }
        return null;
    }
    public static HashMap setInternalEventInTransientObject( EntityInternalEvent entityInternalEvent)
    {
        return setInternalEventInTransientObject(entityInternalEvent,null);
    }
    public static HashMap setInternalEventInTransientObject( EntityInternalEvent entityInternalEvent, HashMap transientObjectMap)
    {
        WorkFlowTransientObject wfTransObj = null;
        // A null map is replaced with a new one. An existing transient object is reused, so its
        // other state is kept.
        if(transientObjectMap == null)
        {
            transientObjectMap = new HashMap();
        }
        if(transientObjectMap.containsKey("WORKFLOW_TRANSIENT_OBJECT"))
        {
            wfTransObj= (WorkFlowTransientObject) transientObjectMap.get("WORKFLOW_TRANSIENT_OBJECT");
        }
        else
        {
            wfTransObj= new WorkFlowTransientObject();
        }
        // Wrapping in Optional lets a null event clear an earlier one.
        wfTransObj.entityInternalEvent = Optional.ofNullable(entityInternalEvent);
        transientObjectMap.put("WORKFLOW_TRANSIENT_OBJECT",wfTransObj);
        return transientObjectMap;
    }
    public static ArrayList<String> getEventNamesAsList(JSONArray events) throws Exception
    {
        ArrayList<String> eventNames = new ArrayList<>();
        if(events != null)
        for (int i=0; i<events.length(); i++) {
            if (events.getJSONObject(i) != null) {
                JSONObject eventObj = events.getJSONObject(i);
                String eventName=null;
                // Uses the name when present and non-null. Otherwise the name is fetched by event
                // id, and getLong throws if "id" is missing.
                eventName = (eventObj.has("name") && !(eventObj.isNull("name"))) ? eventObj.getString("name") :WorkFlowRuleUtil.getEventName(eventObj.getLong("id"));
                eventNames.add(eventName);
            }
        }
        return eventNames;
    }
    public void validateEvents(ArrayList<String> eventNames, WFRuleBean currentBean) throws SDPAPIException {
        if(currentBean.isUserGivenField("execute_on_first_match")){
            // execute_on_first_match is allowed only when "edited" is among the events, compared
            // case-insensitively. Otherwise error 4001 is thrown.
            if(!eventNames.stream().anyMatch(given -> ("edited").equalsIgnoreCase(given))){
                throw new SDPAPIException(4001,"execute_on_first_match");
            }
        }
    }
    public Long getCriteriaLimit() throws Exception {
        // A configured value that is not numeric throws NumberFormatException.
        Object val = ServiceDeskUtil.getInstance().getGlobalConfigParamValue("Rules", "RulesCriteriaLimit");
        if(val != null){
            return Long.valueOf(val.toString());
        }
        // Used when "RulesCriteriaLimit" is not configured.
        return 50L; //default values
    }
    public void invokeWorkFlow(final WorkFlowConfig.WorkFlowType workFlowType, final WorkFlowConfig.WorkFlowInvocationType flowType,final EntityBeanObject newBean, final EntityBeanObject oldBean, final EntityOperation entityOperation, final EntityInternalEvent entityInternalEvent) throws Exception
    {
        // The three trailing arguments are passed as null.
        invokeWorkFlow(workFlowType,flowType,newBean,oldBean,entityOperation,entityInternalEvent,null, null,null);
    }
}
