package com.calvodex.sdpod.v3api.workflow.util;
import com.adventnet.servicedesk.util.AeSdpBridgeInterface;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.common.util.CustomModuleConstants;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.DynamicField;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.entity.FieldType;
import com.calvodex.sdpod.v3api.handler.EntityTransformer;
import com.calvodex.sdpod.v3api.handlerimpl.DefaultEntityHandler;
import com.calvodex.sdpod.v3api.handlerimpl.WorkFlowInstanceHandler;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;
import com.calvodex.sdpod.v3api.workflow.EntityDOHolder;
import com.calvodex.sdpod.v3api.workflow.WFLogger;
import com.calvodex.sdpod.v3api.workflow.WorkFlowExecutionIO;
import com.calvodex.sdpod.v3api.workflow.action.ActionDetail;
import com.calvodex.sdpod.v3api.workflow.action.ActionResult;
import com.calvodex.sdpod.v3api.workflow.action.SDPActionDispatcher;
import com.calvodex.sdpod.v3api.workflow.config.WorkFlowConfig;
import com.calvodex.servicedesk.additionalfields.AdditionalFieldUtil;
import com.calvodex.servicedesk.utils.Layout;
import com.calvodex.servicedesk.v3api.entity.SDModule;
import com.calvodex.servicedesk.v3api.utils.SDModuleUtil;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Optional;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.apache.commons.lang3.tuple.Pair;
import org.json.JSONArray;
import org.json.JSONObject;

public class WorkFlowRuleUtil {

    private static final WFLogger WF_LOGGER = WFLogger.getLogger(WorkFlowRuleUtil.class.getSimpleName());

    /**
     * Module name handled by a subclass. It is empty in the base class.
     */
    protected String module = "";

    // Placeholder kind -> regular expression that finds placeholders of that kind in a string
    public static final HashMap<String, String> DATA_PATTERNS_MAP;


    /**
     * Only the first entry of DATA_PATTERNS_MAP is applied. With an empty map the data is returned
     * unchanged.
     */
    public static String parseAndReplaceData(EntityDOHolder entityDOHolder, String data, Optional<WorkFlowExecutionIO> workFlowExecutionIO,
                                                    Long entityDOHolderPortalData, Field field) throws Exception {
        String actionPattern = "_actions(\\[([0-9]*)\\])(\\.)";
        Iterator iterator = DATA_PATTERNS_MAP.entrySet().iterator();
        if (iterator.hasNext()) {
            Map.Entry<String, String> entry = (Map.Entry) iterator.next();
            String key = entry.getKey();
            String patternStr = entry.getValue();
            Matcher matcher = Pattern.compile(patternStr).matcher(data);
            return findAndReplaceMatchingString(matcher, data, key, false, entityDOHolder, workFlowExecutionIO, entityDOHolderPortalData, field);
        }
        return data;
    }


    public static String findAndReplaceMatchingString(Matcher matcher, String data, String key, Boolean isActionMatcherUsed, EntityDOHolder entityDOHolder, Optional<WorkFlowExecutionIO> workFlowExecutionIO, Long entityDOHolderPortalData, Field field) throws Exception {
        StringBuilder sb = new StringBuilder(data.length());
        int prevMatchPosn = 0;
        int matchPosn = 0;
        // find(int) resets the matcher and searches from that index, so text between placeholders
        // is copied as is and each placeholder is replaced by its value. When the placeholder's
        // field does not resolve, nothing is appended and the placeholder is dropped.
        while (matcher.find(prevMatchPosn)) {
            matchPosn = matcher.start();
            if (matchPosn != prevMatchPosn) {
                sb.append(data.substring(prevMatchPosn, matchPosn));
            }

            // For the action pattern, group 2 holds the digits inside "[...]" and group 4 the
            // field path. For the other patterns, group 1 is the field path. An empty index keeps
            // the triggering entity's bindings.
            String indexVal = isActionMatcherUsed ? matcher.group(2) : "";
            String fieldName = isActionMatcherUsed ? matcher.group(4) : matcher.group(1);

            EntityDOHolder bindings = entityDOHolder;
            if (!indexVal.isEmpty()) {
                Integer index = Integer.valueOf(indexVal);
                if(workFlowExecutionIO.isPresent() && workFlowExecutionIO.get().invokeSDPActionResultList.isPresent()) {
                    // The index selects the result of an earlier SDP action in this execution. An
                    // index outside the list makes get throw.
                    Pair<ActionDetail, ActionResult> actionDataPair = workFlowExecutionIO.get().invokeSDPActionResultList.get().get(index);
                    // Only a successful action whose result data is an entity bean replaces the
                    // bindings. Otherwise values are read from the triggering entity.
                    if (!actionDataPair.getRight().isActionFailed && actionDataPair.getRight().additionalInfo.containsKey("ACTION RESULT")) {
                            APIResult result = (APIResult) actionDataPair.getRight().additionalInfo.get("ACTION RESULT");
                            if (result.er.getData() instanceof EntityBeanObject) {
                                EntityBeanObject obj = (EntityBeanObject) result.er.getData();
                                WorkFlowConfig entityConfig = workFlowExecutionIO.get().entityWorkFlowConfig;
                                // The holder class must have a constructor taking (Entity,
                                // JSONObject, JSONObject).
                                bindings = (EntityDOHolder) entityConfig.getEntityHolderClass().
                                        getConstructor(new Class[]{Entity.class, JSONObject.class, JSONObject.class}).
                                        newInstance(obj.getEntityOrRelationName(), null, obj);
                        }
                    }
                }
            }

            // The portal is switched to the entity's portal for the lookup. The finally block
            // always restores the caller's portal, even when no switch was made.
            Long currentPortalID = MDHThreadLocal.getHelpdesk();
            try {
                if (currentPortalID != entityDOHolderPortalData) {
                    MDHThreadLocal.setHelpdeskId(entityDOHolderPortalData);
                    APIContext.storeCurrentPortal(entityDOHolderPortalData.toString());
                }
                Field dollarVarField = APIFrameworkUtil.getFieldForXPath(entityDOHolder.getEntity(), fieldName);
                String nameField = "";
                if (dollarVarField != null) {
                    if (dollarVarField.getRefEntity() != null) {
                        // The path gets the name of the part to read. A reference field "status"
                        // whose primary field is "name" gives "status.name", and a DATE field
                        // "due_by" gives "due_by.display_value". A plain field "subject" gives
                        // "subject.", and split drops the empty last part.
                        nameField = getPrimaryNameFieldForEntity(dollarVarField.getRefEntity());
                    } else if (dollarVarField.getFieldType() == FieldType.DATE || dollarVarField.getFieldType() == FieldType.DATETIME) {
                        nameField = "display_value";
                    }
                    Object value = getValForPlaceHolder(key, dollarVarField, fieldName + "." + nameField, bindings, entityDOHolderPortalData, field);
                    // Missing and JSON null values become an empty string, so the placeholder
                    // disappears.
                    if (value == null || value.equals(JSONObject.NULL)) {
                        value = "";
                    }
                    sb.append(value.toString());
                }
                prevMatchPosn = matcher.end();
            } finally {
                MDHThreadLocal.setHelpdeskId(currentPortalID);
                APIContext.storeCurrentPortal(currentPortalID.toString());
            }
        }
        if (prevMatchPosn != data.length()) {
            sb.append(data.substring(prevMatchPosn));
        }
        // Trimming also removes whitespace left at the edges by dropped placeholders.
        return sb.toString().trim();
    }


    /**
     * Only the "field" key yields a value. Any other key returns null.
     */
    public static Object getValForPlaceHolder(String patternKey, Field dollarField, String fieldName, EntityDOHolder entityDOHolder,Long entityDOHolderPortalData, Field currentField) throws Exception {
        switch (patternKey) {
            case "field":
                Object value = null;
                Long currentPortalID = MDHThreadLocal.getHelpdesk();
                try {
                    if (currentPortalID != entityDOHolderPortalData) {
                        MDHThreadLocal.setHelpdeskId(entityDOHolderPortalData);
                        APIContext.storeCurrentPortal(entityDOHolderPortalData.toString());
                    }
                    value = traverse(fieldName.split("\\."), 0, dollarField, entityDOHolder.getNewEntityObject());
                    value = JSONObject.NULL.equals(value) ? null : value;
                }
                finally {
                    MDHThreadLocal.setHelpdeskId(currentPortalID);
                    APIContext.storeCurrentPortal(currentPortalID.toString());
                }
                if (value != null) {
                    // Each element of a multi-valued field is transformed on its own.
                    if(value instanceof JSONArray) {
                        JSONArray returnVal = new JSONArray();
                        for(Object val : ((JSONArray) value)) {
                            returnVal.put(getTransformValForPlaceholder(dollarField,val,currentField));
                        }
                        return returnVal;
                    }
                    return getTransformValForPlaceholder(dollarField, value, currentField);
                }
                break;
        }
        return null;
    }

    public static Object getTransformValForPlaceholder(Field dollarField,Object value, Field currentField) {
        // For a string collection, each value is parsed as JSON and its "email_id" is taken. If
        // parsing fails, the value is kept. If "email_id" is absent, the parsed object is
        // returned.
        if ("string".equals(dollarField.getType()) && dollarField.isCollection()) {
            try {
                value = new JSONObject(value.toString());
                value = ((JSONObject) value).getString("email_id");

            } catch (Exception ignored) {
            }
        } else if (currentField != null && currentField.isHtml() && !dollarField.isHtml() && value != null && !value.toString().isEmpty()) {
            // Plain text placed into an HTML field is encoded so that it shows literally.
            value = APIFrameworkUtil.encodeHTML(value);
        }
        return value;
    }

    /**
     * Falls back on any failure, including a handler that is not a DefaultEntityHandler. The
     * fallback is "name", then "title", then "" when the entity has neither.
     */
    public static String getPrimaryNameFieldForEntity(Entity entity) {
        try {
            DefaultEntityHandler handler = (DefaultEntityHandler) entity.getHandlerInstance();
            return handler.getPrimaryField(entity).getName();
        } catch (Exception e) {
            WF_LOGGER.logSevere("Exception occurred while getting primary name field for entity.", e);
            String nameField = "name";
            if(EntityFields.getFieldByName(entity, nameField) == null) {
                nameField = EntityFields.getFieldByName(entity, "title") != null ? "title" : "";

            }
            return nameField;

        }
    }
    /**
     * A null field is a no-op. Null or JSON null explicitly sets the field to JSON null.
     */
    public static void transformValueAndUpdateToJSON(Entity entityOfUpdateField, EntityBeanObject finalEntityJSONToUpdate, Object valueToSet, Field field) throws Exception {
        if (field != null) {
            EntityTransformer transformer = entityOfUpdateField.getTransformer();
            if (valueToSet != null && !valueToSet.equals(JSONObject.NULL)) {
                if (field.isCollection()) {
                    // A collection value must be a JSON array text, or the parse throws. An empty
                    // array is stored as an empty array so that the field is cleared rather than
                    // left out.
                    JSONArray valArr = new JSONArray(valueToSet.toString());
                    int varArrLen = valArr.length();
                    if (varArrLen > 0) {
                        for (int j = 0; j < varArrLen; j++) {
                            transformer.putInJSONArray(finalEntityJSONToUpdate, field, valArr.get(j), null);
                        }
                    } else {
                        finalEntityJSONToUpdate.put(field, new JSONArray());
                    }
                } else {
                    transformer.putInJSONObject(finalEntityJSONToUpdate, field, valueToSet, null);
                }
            } else {
                // Setting field to null
                finalEntityJSONToUpdate.put(field, JSONObject.NULL);
            }
        }
    }

    /**
     * Every element of an array for a collection field must parse as a long. An empty array counts
     * as true. "12" passes, while "12.0" and "" fail.
     */
    public static boolean isValueLong(Field currentField, Object valueToSet) {
        if (currentField.isCollection() && valueToSet instanceof JSONArray) {
            for(Object o : (JSONArray) valueToSet) {
                try {
                    Long.parseLong(o.toString());
                }
                catch(NumberFormatException nfe) {
                    return false;
                }
            }
            return true;
        }
        try {
            Long.parseLong(valueToSet.toString());
        } catch (NumberFormatException nfe) {
            return false;
        }
        return true;
    }

    public static boolean isValueNullForMandatoryField(String fieldkey, Object fieldValue, JSONObject metaObject, WFActionTransientObject actionTransientObject) {
        // A field counts as mandatory when its meta says so, or when the allowed-fields map for
        // the SDP action marks it true.
        if (((metaObject.has("mandatory") && metaObject.optBoolean("mandatory")) ||
                (actionTransientObject.getAllowedFieldsForSDPActionOperation().containsKey(fieldkey) && (Boolean) actionTransientObject.getAllowedFieldsForSDPActionOperation().get(fieldkey))) &&
                (fieldValue == null || JSONObject.NULL.equals(fieldValue))) {
            return true;
        }
        return false;

    }

    /**
     * Hook for module-specific transient values. It does nothing here.
     */
    public void setModuleTransient(HashMap transientMap, SDPActionDispatcher.SDPInvokeActionDetail invokeActionDetail) {


    }

    /**
     * Only add_request calls the module-specific hook. The hook instance must be present, or get
     * throws. Every SDP action is marked with its origin and source portal.
     */
    public static HashMap setModuleTransientForSDPAction(HashMap transientMap, SDPActionDispatcher.SDPInvokeActionDetail invokeActionDetail) {
        if ("add_request".equals(invokeActionDetail.getOperation())) {
            getInstance(invokeActionDetail.getOperationEntity()).get().setModuleTransient(transientMap, invokeActionDetail);
        }
        transientMap.put("from_sdp_action", true);
        transientMap.put("source_portal", invokeActionDetail.getSourcePortalData());
        return transientMap;
    }

    /**
     * By default every field is included as a module property.
     */
    public boolean includeFieldAsModuleProperty(Field field, Field holder, String xPath) {
        return true;
    }

    public static JSONArray checkReferEntityAllowedValue(Entity referEntity, Field field, Object value, Field referringField, Entity moduleEntity, String parentEntityPluralName) throws Exception {
        JSONArray allowedValArr = new JSONArray();
        JSONArray searchCritArr = new JSONArray();
        JSONObject searchCriteria = new JSONObject();
        searchCriteria.put("field", referringField.getName());
        // Array-like values of collection or multi-select fields are searched as a list of values
        if (value.toString().startsWith("[") && value.toString().endsWith("]") && (field.isCollection() || FieldType.MULTI_SELECT == field.getFieldType())) {
            JSONArray fieldValueArr = new JSONArray(value.toString());
            searchCriteria.put("values", fieldValueArr);
        } else {
            searchCriteria.put("value", value);
        }
        searchCriteria.put("condition", "is");
        searchCriteria.put("logical_operator", "and");
        searchCritArr.put(searchCriteria);

        String apiURL = getAPIURLForEntity(moduleEntity, null, WorkFlowInstanceHandler.ENTITY_OPERATION_TYPE.ALLOWED_VALUES, parentEntityPluralName);
        // Without a URL, or with no matches, the result is an empty array.
        if (apiURL != null) {
            apiURL = apiURL + "/" + field.getName();
            JSONArray allowedValues = FlowBuilderUtil.getAllowedValues(null, apiURL, searchCritArr, field.getName());
            if (!allowedValues.isEmpty()) {
                for (int i = 0; i < allowedValues.length(); i++) {
                    JSONObject obj = allowedValues.getJSONObject(i);
                    allowedValArr.put(obj.get(referringField.getName()));
                }
            }
        }
        return allowedValArr;
    }

    /**
     * Builds the map of fields allowed for the SDP action and whether each is mandatory. It
     * replaces any earlier map on the transient object.
     */
    public void setAllowedFieldsForSDPActionOperation(String fieldName, Object fieldValue, Entity fieldModule, WFActionTransientObject actionTransientObject, JSONObject fieldMeta) throws Exception {
        String sdpActionOperation = actionTransientObject.getSdpActionOperation();
        HashMap<String, Boolean> allowedFieldsVsMandateMap = new HashMap<>();
        if ("add_request".equals(sdpActionOperation) && ServiceDeskUtil.getInstance().isServiceDeskBuild()) {
            AeSdpBridgeInterface sdpBridge = (AeSdpBridgeInterface) Class.forName("com.adventnet.servicedesk.utils.AeSdpBridgeImpl").newInstance();
            Long templateId = actionTransientObject.getTemplateIDForSDPActionOperation();
            // For add_request the template must be the first field handled, because it decides
            // which fields are allowed.
            if (!"template".equals(fieldName)) {
                JSONObject messageObject = new JSONObject();
                messageObject.put("field_key", "template");
                throw new SDPAPIException(4012, "sdp_action.name", messageObject);
            }
            try {
                // The template id is read from {"id":...}. A "${...}" placeholder falls back to
                // the default template. Any other value keeps the id already stored.
                templateId = new JSONObject(fieldValue.toString()).getLong("id");
            } catch (Exception e) {
                if (fieldValue.toString().startsWith("${") && fieldValue.toString().endsWith("}")) {
                    templateId = sdpBridge.getDefaultTemplateID();
                }
            }
            actionTransientObject.setTemplateIDForSDPActionOperation(templateId);
            allowedFieldsVsMandateMap.put("requester", true);
            JSONObject fieldsJSON = sdpBridge.getTemplateFieldsJSON(templateId, "edit", ServiceDeskUtil.getInstance().getUserTypeFromAPIContext());
            if (fieldsJSON != null && !fieldsJSON.isEmpty()) {
                for (String fieldKey : fieldsJSON.keySet()) {
                    JSONObject field = fieldsJSON.getJSONObject(fieldKey);
                    // Template custom fields are keyed under "udf_fields.", so "udf_x" becomes
                    // "udf_fields.udf_x".
                    String key = fieldKey.startsWith("udf_") ? "udf_fields." + fieldKey : fieldKey;
                    allowedFieldsVsMandateMap.put(key, field.optBoolean("is_mandatory"));
                }
            }
            actionTransientObject.setFormCustomizedModule(true);
        } else if (sdpActionOperation.startsWith("add_cm_") && !sdpActionOperation.equals("add_base_task") && !sdpActionOperation.equals("add_checklist")) {
            JSONObject layoutJSON = SDModuleUtil.getDefaultLayout(Entity.getByName("custom_module"), SDModuleUtil.getEntityID(fieldModule.getName()));
            if (layoutJSON != null) {
                Layout layout = Layout.parse(layoutJSON);
                layout.getSections().forEach((layoutSection -> {
                    if (layoutSection.getReferrer() != null) {
                        Field field = EntityFields.getFieldByName(fieldModule, layoutSection.getReferrer());
                        // Attachment sections of the layout are allowed but optional.
                        if ("attachment".equals(field.getRefEntityName())) {
                            allowedFieldsVsMandateMap.put(field.getName(), false);
                        }
                    }
                    layoutSection.getFields().forEach((layoutField -> {
                        allowedFieldsVsMandateMap.put(layoutField.getName(), layoutField.isMandatory());
                    }));
                }));
            }
            actionTransientObject.setFormCustomizedModule(true);
        } else {
            // For other modules only mandatory fields are put in the map.
            for (String field : fieldMeta.keySet()) {
                if (fieldMeta.getJSONObject(field).optBoolean("mandatory")) {
                    allowedFieldsVsMandateMap.put(field, true);
                }
            }
        }
        SDModule moduleDetails = SDModuleUtil.getModuleDetails(fieldModule.getName());
        if (moduleDetails != null) {
            // Built-in modules with an attachments field always allow it as optional, overriding
            // earlier entries.
            if (!moduleDetails.isCustomModule() && fieldModule.getFieldByName("attachments") != null) {
                allowedFieldsVsMandateMap.put("attachments", false);
            }
        }
        actionTransientObject.setAllowedFieldsForSDPActionOperation(allowedFieldsVsMandateMap);
    }

    /**
     * By default the input is returned unchanged.
     */
    public JSONObject modifyInputDataForApprovalAction(JSONObject inputJSON, EntityBeanObject entityBeanObject) {
        return inputJSON;
    }

    public static void setOperationInDetail(SDPActionDispatcher.SDPInvokeActionDetail invokeActionDetail, String actionModule, JSONObject depOperationJSON) throws Exception {
        String operation = invokeActionDetail.getOperation();
        // Splits at the first underscore. "add_base_task" gives operation "add" and entity
        // "base_task". An operation without an underscore makes substring throw.
        String entityName = operation.substring(operation.indexOf("_") + 1);
        invokeActionDetail.setOperationEntity(entityName);
        String entityOperation = operation.substring(0, operation.indexOf("_"));
        invokeActionDetail.setEntityOperation(entityOperation);
        // A dependent operation's JSON is passed in directly, so it is not looked up again.
        JSONObject operationJSON = (depOperationJSON != null) ? depOperationJSON : getSDPActionOperation(operation, actionModule, invokeActionDetail.getPortalData(), ServiceDeskUtil.getInstance().getSystemUser());
        if (operationJSON != null) {
            // "url" and "display_name" must be present, or getString throws.
            invokeActionDetail.setApiUrl(operationJSON.getString("url"));
            invokeActionDetail.setOperationDisplayName(operationJSON.getString("display_name"));
            if (operationJSON.has("dependent_operation") && !operationJSON.isNull("dependent_operation")) {
                JSONObject dependentOperation = operationJSON.getJSONObject("dependent_operation");
                // Each dependent operation is resolved recursively. It keeps the base entity,
                // dispatcher class and source portal of its parent.
                SDPActionDispatcher.SDPInvokeActionDetail dependentActionDetail = new SDPActionDispatcher.SDPInvokeActionDetail(invokeActionDetail.getBaseEntityName(), invokeActionDetail.getActionDispatcherClass());
                dependentActionDetail.setOperation(dependentOperation.getString("name"));
                setOperationInDetail(dependentActionDetail, actionModule, dependentOperation);
                dependentActionDetail.setIsDependentAction(true);
                dependentActionDetail.setSourcePortalData(invokeActionDetail.getSourcePortalData());
                invokeActionDetail.setDependentOperation(dependentActionDetail);
            }
        }
    }

    public JSONObject getSDPActionOperationConfig(SDModule moduleDetail, boolean isWebTabCustomModule, Long wfModuleId, JSONObject configFromDB) throws Exception {
        JSONObject configuration = configFromDB != null ? configFromDB : new JSONObject();
        configuration = getSDPActionEntityDefaultConfig(moduleDetail, isWebTabCustomModule, wfModuleId, configFromDB);
        // The module's own handler then extends the default config, which it receives as
        // configFromDB. It is skipped when this instance already handles that module, to avoid
        // running it twice.
        if (moduleDetail.getName() != null && getInstance(moduleDetail.getName()).isPresent() && !module.equals(moduleDetail.getName())){
                configuration = getInstance(moduleDetail.getName()).get().getSDPActionEntityDefaultConfig(moduleDetail, isWebTabCustomModule, wfModuleId, configuration);
        }
        return configuration;
    }


    protected JSONObject getSDPActionEntityDefaultConfig(SDModule moduleDetail, boolean isWebTabCustomModule, Long wfModuleId, JSONObject configFromDB) throws Exception {
        // configFromDB itself is modified when it is given.
        JSONObject configuration = configFromDB != null ? configFromDB : new JSONObject();
        JSONArray statuses = new JSONArray();
        Long moduleID = moduleDetail.getId();
        // Tasks and checklists get fixed flags, and any stored config is ignored.
        if ("base_task".equals(moduleDetail.getName())) {
            return new JSONObject().put("showCompleted", true).put("showOverDue", true);
        }
        if ("checklist".equals(moduleDetail.getName())) {
            return new JSONObject().put("showVerified", true);
        }
        // Status fields are pick lists that refer to the "status" entity.
        Predicate<? super Field> predicate = (Predicate<Field>) dynamicField -> {
            return dynamicField.getDisplayType().equals(CustomModuleConstants.CustomFieldType.PICK_LIST.getFieldName()) && "status".equals(dynamicField.getRefEntityName());
        };
        Map<String, Field> statusFields = AdditionalFieldUtil.getDynamicFields(Entity.getByName(getModuleName(moduleID)), predicate);
        for (String fieldName : statusFields.keySet()) {
            DynamicField field = (DynamicField) statusFields.get(fieldName);
            JSONObject fieldJSON = new JSONObject();
            fieldJSON.put("id", fieldName);
            fieldJSON.put("name", field.getDisplayValue());
            statuses.put(fieldJSON);
        }
        if (isWebTabCustomModule) {
            JSONArray module_relationships = getActiveAssociationsBetweenModules(wfModuleId, moduleID, true);
            if (!module_relationships.isEmpty()) {
                configuration.put("showAssociations", true);
            }
        }
        if (!statuses.isEmpty()) {
            configuration.put("showCompleted", true);
            configuration.put("statuses", statuses);
        }
        // An empty configuration is returned as null.
        return configuration.isEmpty() ? null : configuration;
    }
}
