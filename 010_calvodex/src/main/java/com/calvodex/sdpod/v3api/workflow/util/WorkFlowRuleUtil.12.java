package com.calvodex.sdpod.v3api.workflow.util;
import com.adventnet.db.persistence.metadata.ForeignKeyDefinition;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.QueryConstructor;
import com.adventnet.servicedesk.common.StringUtil;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.TimerBean;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.entity.FieldType;
import com.calvodex.sdpod.v3api.handler.APIHandler;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.handlerimpl.WorkFlowInstanceHandler;
import com.calvodex.sdpod.v3api.message.MessageType;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;
import com.calvodex.sdpod.v3api.utils.EntityBeanUtil;
import com.calvodex.sdpod.v3api.workflow.EntityDOHolder;
import com.calvodex.sdpod.v3api.workflow.WFLogger;
import com.calvodex.sdpod.v3api.workflow.WorkFlowExecutionIO;
import com.calvodex.sdpod.v3api.workflow.action.InternalAPICallDetail;
import com.calvodex.sdpod.v3api.workflow.config.WorkFlowConfig;
import com.calvodex.servicedesk.v3api.entity.SDModule;
import com.calvodex.servicedesk.v3api.utils.AttachmentAPIUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import org.json.JSONArray;
import org.json.JSONObject;

public class WorkFlowRuleUtil {

    private static final WFLogger WF_LOGGER = WFLogger.getLogger(WorkFlowRuleUtil.class.getSimpleName());

    /**
     * Restricts the given criteria to the modules that are eligible for the extended module of the entity.
     */
    public Criteria getExtendedModulesCriteria(Criteria returnCrit, Entity referEnt, Long id, Field referringField, Object referEntData, Object currentValueInDB, ArrayList<Join> joins, APIRequest apiRequest, WorkFlowConfig workFlowConfig, Long moduleId, Entity entity) throws Exception {

        Field idFieldInModEntity = EntityFields.getIdentifierField(referEnt);
        Field nameFieldInModEntity = EntityFields.getFieldByName(referEnt, "name");
        Field extModFieldInCurrentEntity = EntityFields.getFieldByName(entity, "extended_module");

        // For an existing record, modules are limited to the one stored in the record's
        // extended_module column. When that column is null, they are limited to moduleId. When the
        // record is not found, the criteria are returned unchanged.
        if (id != null) /*This will be true when the record already exists*/ {

            SelectQuery extendedModQuery = new SelectQueryImpl(Table.getTable(extModFieldInCurrentEntity.getTableName()));
            extendedModQuery.addSelectColumn(Column.getColumn(extModFieldInCurrentEntity.getTableName(), "*"));
            // The criteria below filter on the identifier table. When extended_module lives in
            // another table, that table has to be joined in.
            if (!extModFieldInCurrentEntity.getTableName().equals(entity.getIdentifierField().getTableName())) {
                ForeignKeyDefinition fkDefn = QueryConstructor.getSuitableFK(extModFieldInCurrentEntity.getTableName(), entity.getIdentifierField().getTableName());
                QueryConstructor.addJoin(extendedModQuery, extModFieldInCurrentEntity.getTableName(), fkDefn, true);
            }
            extendedModQuery.setCriteria(new Criteria(Column.getColumn(entity.getIdentifierField().getTableName(), entity.getIdentifierField().getColumnName()), id, 0));

            DataObject extModuleDO = com.calvodex.sdpod.v3api.utils.DataAccessUtil.getInstance().get(extendedModQuery);
            if (extModuleDO != null && extModuleDO.containsTable(extModFieldInCurrentEntity.getTableName())) {
                Object val = extModuleDO.getFirstValue(extModFieldInCurrentEntity.getTableName(), extModFieldInCurrentEntity.getColumnName());
                if (val != null) {
                    // The stored value is parsed from its string form, so it must be a numeric
                    // module id.
                    Criteria extendedModCriteria = new Criteria(Column.getColumn(idFieldInModEntity.getTableName(), idFieldInModEntity.getColumnName()), Long.valueOf(val.toString()), 0);
                    returnCrit = SDPAPIUtil.mergeCriteria(returnCrit, extendedModCriteria);
                } else {
                    Criteria moduleCrit = new Criteria(Column.getColumn(idFieldInModEntity.getTableName(), idFieldInModEntity.getColumnName()), moduleId, 0);
                    returnCrit = SDPAPIUtil.mergeCriteria(returnCrit, moduleCrit);
                }

            }
        } else if ((apiRequest.operation == EntityOperation.ADD && apiRequest.entity.equals(entity)) || "allowed_values".equals(apiRequest.convenienceOperationName)) {

            // For a new record, or an allowed-values listing, modules are matched by name against
            // the allowed list. A null or empty list falls back to moduleId. Any other operation
            // leaves the criteria unchanged.
            List<String> extModulesList = getAllowedExtendedModulesList(workFlowConfig, apiRequest, moduleId);
            if (extModulesList != null && !extModulesList.isEmpty()) {
                Criteria extModuleCriteria = new Criteria(Column.getColumn(nameFieldInModEntity.getTableName(), nameFieldInModEntity.getColumnName()), extModulesList.toArray(new String[0]), 8);
                returnCrit = SDPAPIUtil.mergeCriteria(returnCrit, extModuleCriteria);
            } else {
                Criteria moduleCrit = new Criteria(Column.getColumn(idFieldInModEntity.getTableName(), idFieldInModEntity.getColumnName()), moduleId, 0);
                returnCrit = SDPAPIUtil.mergeCriteria(returnCrit, moduleCrit);
            }
        }

        return returnCrit;

    }

    /* Returns the extended modules for which the workflow can be triggered, as given by the module's handler,
     * else the extended entities configured on the workflow*/
    protected List<String> getAllowedExtendedModulesList(WorkFlowConfig workFlowConfig, APIRequest apiRequest, Long moduleId) throws Exception {
       String entityName = WorkFlowRuleUtil.getModuleName(moduleId);
        if (entityName != null) {
            Entity entity = Entity.getByName(entityName);
            if (entity != null) {
                try {
                    // A handler that is a WorkFlowInstanceHandler decides alone, even when it
                    // returns null, which the caller treats as "module only". Errors are logged
                    // and fall back to the workflow configuration.
                    APIHandler entityHandler= entity.getHandlerInstance();
                    if( entityHandler instanceof WorkFlowInstanceHandler){
                        return ((WorkFlowInstanceHandler)entityHandler).getAllowedExtendedModulesList(workFlowConfig);
                    }
                } catch (Exception e) {
                    WF_LOGGER.logSevere("Exception occurred while getting allowed extended modules list.", e);
                }
            }
        }
        return workFlowConfig.getApplyForExtendedEntities();
    }


    public int getTimerActionCount(TimerBean timerBean, APIRequest apiRequest, Criteria crit) throws Exception {
        int timerCount = 0;
        SelectQuery query = new SelectQueryImpl(Table.getTable("TimerAction"));
        // The count is aliased as TIMERID so that the single result row can be read back under
        // that name.
        Column col = Column.getColumn("TimerAction", "TIMERID").count();
        col.setColumnName("TIMERID");
        col.setTableAlias("TimerAction");
        query.addSelectColumn(col);
        Criteria criteria = new Criteria(Column.getColumn("TimerAction", "MODULEID"), timerBean.getModule().getLong("id"), 0);
        criteria = criteria.and(new Criteria(Column.getColumn("TimerAction", "IS_SIMPLE_TIMER"), timerBean.isSimpleTimer(), 0));
        // Extended module filtering is applied only when the timer bean names one. The extra
        // criteria are ANDed with the base ones.
        if (timerBean.getExtendedModule() != null) {
            criteria = criteria.and(new Criteria(Column.getColumn("TimerAction", "EXTENDED_MODULEID"), timerBean.getExtendedModule().getLong("id"), 0));
        }
        if (crit != null) {
            criteria = criteria.and(crit);
        }
        query.setCriteria(criteria);
        DataObject obj = DataAccessUtil.getInstance().get(query);
        // No TimerAction rows in the result means a count of 0.
        if (obj.containsTable("TimerAction")) {
            timerCount = obj.getRow("TimerAction").getInt("TIMERID");
        }
        return timerCount;
    }


    public static JSONObject getSDPActionOperation(String operation, String moduleName, Long targetPortalID, Long userId) {
        // A null or empty operation returns null without making the internal API call.
        if (operation == null || operation.isEmpty()) {
            return null;
        }
        JSONArray response = getSDPActionOperations(moduleName, targetPortalID, userId);
        if (response != null) {
            for (Object data : response) {
                // Exact, case-sensitive match on "name". The first match wins.
                if (((JSONObject) data).has("name") && operation.equals(((JSONObject) data).getString("name"))) {
                    return (JSONObject) data;
                }
            }
        }
        return null;
    }

    public static JSONObject getSDPActionOperation(String operation, String moduleName, Long targetPortalID) {
        return getSDPActionOperation(operation, moduleName, targetPortalID, null);
    }

    public static JSONArray getSDPActionOperations(String moduleName, Long targetPortalID, Long userId) {
        JSONArray response = null;
        try {

            JSONObject input_data = new JSONObject();
            input_data.put("module", new JSONObject().put("name", moduleName));
            input_data.put("target_portal", targetPortalID);
            // Only the first 100 operations are fetched, so an operation beyond that page is never
            // matched by getSDPActionOperation.
            input_data.put("list_info", new JSONObject().put("start_index", 1).put("row_count", 100));
            InternalAPICallDetail.CRUDAPICallBuilder builder = InternalAPICallDetail.InternalAPICallBuilder.getCRUDAPIBuilder(Entity.getByName("sdpaction_operation").getPath(), EntityOperation.GET, input_data);
            if (userId != null) {
                builder.setUserId(userId);
            }

            InternalAPICallDetail.InternalAPICallResult internalAPICallResult = builder.buildAndInvoke();
            if (internalAPICallResult.isAPICallSuccessfull()) {
                // An empty result leaves the response null. A failed call or any exception also
                // yields null, so callers cannot tell "no operations" apart from an error.
                if (((JSONObject[]) internalAPICallResult.getOutputData()).length != 0) {
                    response = internalAPICallResult.getOutputData() instanceof JSONObject ? new JSONArray().put(internalAPICallResult.getOutputData()) : new JSONArray(internalAPICallResult.getOutputData());
                }
            }
        } catch (Exception e) {
            WF_LOGGER.logSevere("Exception while validating sdp action operation", e);
        }
        return response;
    }

//	Makes sure the value passed matches the type of the corresponding field. String and html fields are
//	parsed with parseAndReplaceData(); for other fields a dollar variable is resolved against the holder's entity.
    public static Object parseAndReplaceDollarVar(Field field, Object currentValue, Entity currentEntity, EntityDOHolder entityDOHolder, Optional<WorkFlowExecutionIO> workFlowExecutionIO, Long entityDOHolderPortalData) throws Exception {
        //Defining the default value that has to be set for the field which won't be modified until its specified
        Object valueToSet = currentValue;
        // 'isHtml' specified separately for multiline fields like description and solution. It should also be handled.


        if (field != null && !JSONObject.NULL.equals(valueToSet) && valueToSet != null) {
            if ((!field.isCollection() && (field.isHtml() || "string".equals(field.getType())))) {
                valueToSet = parseAndReplaceData(entityDOHolder, valueToSet.toString(), workFlowExecutionIO, entityDOHolderPortalData, field);
                // A placeholder that resolves to an empty string means the field is not set at all
                // (null), not set to "".
                if (valueToSet != null && valueToSet.toString().isEmpty()) {
                    return null;
                }
                // Cleaning runs after substitution so that substituted text is cleaned too.
                if (field.isHtml()) {
                    valueToSet = StringUtil.getInstance().getCleanHTML(valueToSet.toString());
                }
            } else if (currentValue != null && currentValue instanceof String && currentValue.toString().startsWith("${") && currentValue.toString().endsWith("}")) {
                String dollarVarFieldName = removeParenthesis(currentValue.toString());
                Field dollarVarField = null;
                // Read before the try so that the finally block can restore it even if the lookup
                // throws.
                final Long currentPortalID = MDHThreadLocal.getHelpdesk();
                try {
                    // Resolve the dollar field in the portal of the entity holder, then restore the current portal
                    if(currentPortalID != entityDOHolderPortalData){
                        MDHThreadLocal.setHelpdeskId(entityDOHolderPortalData);
                        APIContext.storeCurrentPortal(entityDOHolderPortalData.toString());
                    }
                    dollarVarField = APIFrameworkUtil.getFieldForXPath(entityDOHolder.getEntity(), dollarVarFieldName);
                } finally {
                    MDHThreadLocal.setHelpdeskId(currentPortalID);
                    APIContext.storeCurrentPortal(currentPortalID.toString());
                }
                if (dollarVarField != null) {
//                    Both the field and the dollar field refer to an entity
                    if (field.getRefEntity() != null && dollarVarField.getRefEntity() != null) {
                        // If the field and the current dollar field refers to the attachment entity themselves
                        if (field.getRefEntity().equals(dollarVarField.getRefEntity()) && field.getRefEntity().getName().equals("attachment")) {
                            // Attachments are copied into new records for the current entity
                            // instead of reusing the source ids. This branch returns directly, so
                            // the constraints check below is never applied to attachment values.
                            Object attachmentsToCopy = getValForPlaceHolder("field", dollarVarField, dollarVarFieldName, entityDOHolder, entityDOHolderPortalData, field);
                            JSONArray attachments = attachmentsToCopy instanceof JSONObject ? new JSONArray().put((JSONObject) attachmentsToCopy) : (JSONArray) attachmentsToCopy;
                            if (attachments != null && !attachments.isEmpty()) {
                                // A single-valued target field gets only the most recently
                                // attached file. For example, of files attached at 1000 and 2000,
                                // only the one at 2000 is copied.
                                JSONArray finalAttachmentsToCopy = field.isCollection() ? attachments : new JSONArray().put(geMostRecentlyAddedAttachment(attachments));
                                JSONArray copiedAttachments = copyAttachments(field, finalAttachmentsToCopy, currentEntity, (SDModule) entityDOHolder.getEntity());
                                if (copiedAttachments != null && !copiedAttachments.isEmpty()) {
                                    if (field.isCollection()) {
                                        return copiedAttachments;
                                    } else {
                                        return copiedAttachments.get(0);
                                    }
                                } else {
                                    return null;
                                }
                            }
                            return null;
                        } else {
                            String nameField = getPrimaryNameFieldForEntity(dollarVarField.getRefEntity());
                            Boolean refersOptionEntity= "option".equals(dollarVarField.getRefEntity().getName()) || dollarVarField.getRefEntity().isDescendantOf(Entity.getByName("option"));
                            Boolean useIdField = Boolean.FALSE;
//                          Match by id instead of the name field when both fields refer to user entities, or when both are in the same portal,
//                          the dollar field refers to the same entity or a descendant of it (option entities excluded) and both have the same multiplicity
                            if(isUserEntity(dollarVarField.getRefEntity()) && isUserEntity(field.getRefEntity())){
                                useIdField = Boolean.TRUE;
                            }else if( currentPortalID.equals(entityDOHolderPortalData) && !refersOptionEntity && (dollarVarField.getRefEntity()==field.getRefEntity() || dollarVarField.getRefEntity().isDescendantOf(field.getRefEntity())) && dollarVarField.isCollection()==field.isCollection()){
                                useIdField = Boolean.TRUE;
                            }
                            if(useIdField){
                                nameField = dollarVarField.getRefEntity().getIdentifierField().getName();
                            }
                            // An empty name field means the dollar field's own value is used.
                            // Otherwise the XPath is extended with it, e.g. "${status}" with name
                            // field "name" reads "status.name".
                            valueToSet = getValForPlaceHolder("field", dollarVarField, (nameField.isEmpty()) ? dollarVarFieldName : (dollarVarFieldName + "." + nameField), entityDOHolder, entityDOHolderPortalData, field);
                            // Null values and values that are already JSONObjects skip the
                            // allowed-value check and are set as read.
                            if (field.getRefEntity() != null && !nameField.isEmpty() && valueToSet != null && !JSONObject.NULL.equals(valueToSet) && !(valueToSet instanceof JSONObject)) {
                                //handle the case - the dollar field holds multiple values
                                if (valueToSet instanceof JSONArray) {
                                    if (!field.isCollection()) {
                                        /* 
                                        Trying to set value of a single selection field from a multiselect dollar field.
                                        In this Case We would choose the first element from the List.
                                        */
                                        JSONObject valueObj = new JSONObject();
                                        // Multi-valued source into a single-valued field. The
                                        // first source element is taken whenever the allowed-value
                                        // check returns anything.
                                        JSONArray allowedValues = checkReferEntityAllowedValue(field.getRefEntity(), field, valueToSet, EntityFields.getFieldByName(field.getRefEntity(), nameField), currentEntity, (((SDModule) entityDOHolder.getEntity()).getApiPluralName()));
                                        if (!allowedValues.isEmpty()) {
                                            valueObj.put(nameField, ((JSONArray) valueToSet).get(0).toString());
                                            valueToSet = valueObj;
                                        } else {
                                            valueToSet = field.getFieldType() == FieldType.JSONARRAY ? new JSONArray() : JSONObject.NULL;
                                        }
                                    } else {
                                        JSONArray returnVal = new JSONArray();
                                        // Only values that pass the allowed-value check are kept.
                                        // Each is wrapped as {nameField: value}.
                                        JSONArray allowedValues = checkReferEntityAllowedValue(field.getRefEntity(), field, valueToSet, EntityFields.getFieldByName(field.getRefEntity(), nameField), currentEntity, (((SDModule) entityDOHolder.getEntity()).getApiPluralName()));
                                        if (!allowedValues.isEmpty()) {
                                            for (Object val : allowedValues) {
                                                returnVal.put(new JSONObject().put(nameField, val.toString()));
                                            }
                                        }
                                        valueToSet = returnVal;
                                    }
                                } else {
                                    JSONObject valueObj = new JSONObject();
                                    JSONArray allowedValues = checkReferEntityAllowedValue(field.getRefEntity(), field, valueToSet, EntityFields.getFieldByName(field.getRefEntity(), nameField), currentEntity, (((SDModule) entityDOHolder.getEntity()).getApiPluralName()));
                                    if (!allowedValues.isEmpty()) {
                                        valueObj.put(nameField, valueToSet.toString());
                                        valueToSet = field.isCollection() ? new JSONArray().put(valueObj) : valueObj;
                                    } else {
                                        valueToSet = (!field.isCollection() && field.getFieldType() != FieldType.JSONARRAY) ? JSONObject.NULL : new JSONArray();
                                    }
                                }
                            }
                        }
                    } else if (field.getFieldType() == dollarVarField.getFieldType()) {
                        // Same field type: the value is copied unless the target is a collection
                        // and the source is not. In that case the target gets an empty array.
                        if (!field.isCollection() || (field.isCollection() && dollarVarField.isCollection())) {
                            valueToSet = getValForPlaceHolder("field", dollarVarField, dollarVarFieldName, entityDOHolder, entityDOHolderPortalData, field);
                        } else {
                            valueToSet = ((!field.isCollection() && field.getFieldType() != FieldType.JSONARRAY) ? JSONObject.NULL : new JSONArray());
                        }
                    } else if (field.getFieldType() == FieldType.REFERED_FIELD && dollarVarField.getFieldType().equals(FieldType.STRING)) {
                        String currentNameField = getPrimaryNameFieldForEntity(field.getRefEntity());
                        String dollarValue = (String) getValForPlaceHolder("field", dollarVarField, dollarVarFieldName, entityDOHolder, entityDOHolderPortalData, field);
                        valueToSet = field.isCollection() ? new JSONArray() : new JSONObject();
                        // For a collection target the string is split on commas without trimming.
                        // For example, "a,b" yields [{name:"a"},{name:"b"}] if both are allowed,
                        // while "a, b" yields " b" for the second element.
                        String[] valArr = dollarValue == null ? new String[0] : (field.isCollection() ? dollarValue.split(",") : new String[]{dollarValue});
                        JSONArray allowedVals = valArr.length > 0 ? checkReferEntityAllowedValue(field.getRefEntity(), field, valArr, EntityFields.getFieldByName(field.getRefEntity(), currentNameField), currentEntity, (((SDModule) entityDOHolder.getEntity()).getApiPluralName())) : new JSONArray();
                        if (allowedVals.isEmpty()) {
                            valueToSet = (!field.isCollection() && field.getFieldType() != FieldType.JSONARRAY) ? JSONObject.NULL : new JSONArray();
                        } else {
                            if (field.isCollection()) {
                                for (Object val : allowedVals) {
                                    ((JSONArray) valueToSet).put(new JSONObject().put(currentNameField, val));
                                }
                            } else {
                                ((JSONObject) valueToSet).put(currentNameField, dollarValue);
                            }
                        }
                    } else {
                        valueToSet = (!field.isCollection() && field.getFieldType() != FieldType.JSONARRAY) ? JSONObject.NULL : new JSONArray();
                    }
                } else {
                    // An unresolvable dollar field clears the target: an empty array for
                    // collections or JSONARRAY fields, otherwise JSONObject.NULL.
                    valueToSet = (!field.isCollection() && field.getFieldType() != FieldType.JSONARRAY) ? JSONObject.NULL : new JSONArray();
                }
            }
            // A value that fails the constraints is not rethrown. The failure is logged and the
            // field is cleared with the same empty-value rule.
            try {
//                A value that fails the field's constraints is replaced by an empty value
                EntityBeanUtil.doFieldConstraintsCheck(field, valueToSet);
            } catch (Exception e) {
                WF_LOGGER.logSevere("SDP Action, Value not set for field: " + field.getName(), e);
                valueToSet = (!field.isCollection() && field.getFieldType() != FieldType.JSONARRAY) ? JSONObject.NULL : new JSONArray();
            }
        }
        return valueToSet;
    }

//     Copy Attachment to the current SDPAction, falling back to the field allowed value API path
//     when the operation entity has no path of its own
    public static JSONArray copyAttachments(Field field, JSONArray attachmentsToCopy, Entity operationEntity, SDModule sourceEntity) throws Exception {
        // Every element must carry a numeric "id". Null or empty input returns null.
        if (attachmentsToCopy != null && !attachmentsToCopy.isEmpty()) {
            ArrayList<Long> attachIds = new ArrayList<>();
            for (Object attachObj : attachmentsToCopy) {
                attachIds.add(((JSONObject) attachObj).getLong("id"));
            }
//          If the current operation entity has it own rest api path , use that else fallback to allowed value API path
            String apiURL = operationEntity.getPath();
            // Entities without their own REST path use the allowed-values API path, built from the
            // source module's plural name.
            if (apiURL == null) {
                apiURL = getAPIURLForEntity(operationEntity, null, WorkFlowInstanceHandler.ENTITY_OPERATION_TYPE.ALLOWED_VALUES, sourceEntity.getApiPluralName());
            }
            NavigationInfo navigationInfo = SDPAPIUtil.getNavigationInfo(apiURL);
            // The copy runs as the system user, not the requesting user.
            APIResult apiResult = AttachmentAPIUtil.getInstance().handleAttachments(attachIds, navigationInfo, operationEntity, null, ServiceDeskUtil.getInstance().getSystemUser(), field.getName(), sourceEntity.getName());
            // Returned data is normalised to an array. On a FAILED status only the response status
            // is logged and null is returned.
            if (apiResult.er.getData() != null) {
                JSONArray newAttachments = apiResult.er.getData() instanceof JSONObject ? new JSONArray().put((Object) apiResult.er.getData()) : new JSONArray((Object) apiResult.er.getData());
                return newAttachments;
            } else if (apiResult.er.getFinalStatus() == MessageType.FAILED) {
                WF_LOGGER.log("Error while copying attachments for SDPAction: " + apiResult.er.getResultJSON(EntityOperation.ADD).get("response_status"));
            }
        }
        return null;
    }

    public static JSONObject geMostRecentlyAddedAttachment(JSONArray attachments) {
        if (attachments != null && !attachments.isEmpty()) {
            // A single attachment is returned as is, without needing "attached_on".
            if (attachments.length() == 1) {
                return attachments.getJSONObject(0);
            } else {
                JSONObject latestAttachment = null;
                long latestTimestamp = 0;
                EntityBeanObject attachment;
                for (int i = 0; i < attachments.length(); i++) {
                    // Elements must be EntityBeanObject instances. An element missing
                    // "attached_on" is marked not filled and partial before it is read.
                    attachment = (EntityBeanObject) attachments.getJSONObject(i);
                    if (!attachment.has("attached_on")) {
                        attachment.setNotFilled(true);
                        attachment.setPartialObject(true);
                    }
                    long timestamp = attachment.optJSONObject("attached_on").optLong("value");
                    // Strictly greater, so on equal timestamps the earlier element is kept. If no
                    // timestamp is above 0, the result is null.
                    if (timestamp > latestTimestamp) {
                        latestTimestamp = timestamp;
                        latestAttachment = attachment;
                    }
                }
                return latestAttachment;
            }
        }
        return null;
    }

}
