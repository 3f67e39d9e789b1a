package com.calvodex.sdpod.v3api.workflow.util;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.QueryConstructor;
import com.adventnet.persistence.Row;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.EntityOrRelationshipResponse;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.entity.FieldType;
import com.calvodex.sdpod.v3api.handler.APIHandler;
import com.calvodex.sdpod.v3api.handlerimpl.TimerHandler;
import com.calvodex.sdpod.v3api.handlerimpl.UDFValueHandler;
import com.calvodex.sdpod.v3api.handlerimpl.WFRuleHandler;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.sdpod.v3api.workflow.WFLogger;
import com.calvodex.sdpod.v3api.workflow.WorkFlowTransientObject;
import com.calvodex.sdpod.v3api.workflow.config.RuleConfig;
import com.calvodex.sdpod.v3api.workflow.config.WorkFlowConfig;
import com.calvodex.sdpod.v3api.workflow.event.EntityInternalEvent;
import com.calvodex.sdpod.v3api.workflow.event.WorkFlowEventFactory;
import com.calvodex.servicedesk.v3api.entity.SDModule;
import com.calvodex.servicedesk.v3api.utils.SDModuleUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Stream;
import org.json.JSONArray;
import org.json.JSONObject;

public class WorkFlowRuleUtil {

    private static final WFLogger WF_LOGGER = WFLogger.getLogger(WorkFlowRuleUtil.class.getSimpleName());

    protected String module = "";

    protected static ServiceDeskUtil serviceDeskUtil;

    /**
     * Returns null when the module has no default config or no factory class. The factory needs a
     * public constructor taking the module name.
     */
    public WorkFlowEventFactory getWorkFlowEventFactory() throws Exception {
        if (WorkFlowConfig.getEntityDefaultConf(module).isPresent()) {
            Class<WorkFlowEventFactory> factoryClass = WorkFlowConfig.getEntityDefaultConf(module).get().getWorkFlowEventFactoryClass();
            if (factoryClass != null) {
                return factoryClass.getConstructor(String.class).newInstance(module);
            }
        }
        return null;
    }

    // Loads the internal event class named in the JSON; falls back to a plain event object
    public static EntityInternalEvent getEntityInternalEventForString(String entityInternalEventStr)
    {
        try
        {
            JSONObject entityInternalEventAsJSON = new JSONObject(entityInternalEventStr);

            if(!entityInternalEventAsJSON.isNull("class_name")) {

                String className = entityInternalEventAsJSON.getString("class_name");
                Class classObj = Class.forName(className);

                // Enum events are looked up by the "value" key. Other classes must have a public
                // constructor taking the whole JSONObject.
                if (classObj.isEnum()) {
                    String enumVal = entityInternalEventAsJSON.getString("value");
                    return (EntityInternalEvent) Enum.valueOf(classObj, enumVal);

                } else {
                    return (EntityInternalEvent) Class.forName(className).getConstructor(JSONObject.class).newInstance(entityInternalEventAsJSON);
                }
            }
        }
        catch(Exception e) {
            WF_LOGGER.logSevere("Exception occurred while getting entity internal event",e);
        }

        // Reached when class_name is absent or null, when the string is not JSON, or after any
        // failure above. The raw string is passed as both of the first two arguments.
        return EntityInternalEvent.getEntityInternalEventObject(entityInternalEventStr, entityInternalEventStr, null);
    }

    /**
     * False when no ServiceDeskUtil is set or when the check throws.
     */
    public boolean isHtmlEnabledForNotification() {
        boolean isHtml = false;
        try
        {
            if(serviceDeskUtil != null)
            {
                isHtml = serviceDeskUtil.isHtmlEnabledForNotification();
            }
        }
        catch (Exception e)
        {
            WF_LOGGER.logSevere("Exception occurred while checking HTML enabled for notification",e);
        }
        return isHtml;
    }

    /**
     * Returns the ids of top-level rules in the group, excluding sub-rules. Returns null, not an
     * empty list, when module is null, no config exists, the group field is not stored on the rule
     * table, or no rows come back.
     */
    public ArrayList<Long> getRuleDetailsForGroup(Long groupId, WorkFlowConfig.WorkFlowType wfype) throws Exception
    {
        if(module != null) {
            Optional<WorkFlowConfig> wfConf = getWorkFlowConfig(module, wfype.name());
            if(wfConf.isPresent()) {
                Entity ruleEntity = wfConf.get().getRuleEntity();

                String ruleTable = ruleEntity.getIdentifierField().getTableName();
                String ruleColumn = ruleEntity.getIdentifierField().getColumnName();

                Field groupField = EntityFields.getFieldByName(ruleEntity, "group");

                // The filter is built only on the rule table itself, so a group field held on
                // another table yields null.
                if (groupField != null && groupField.getTableName().equals(ruleTable)) { //supposed to be group should always come from rule only
                    SelectQuery ruleQuery = new SelectQueryImpl(Table.getTable(ruleTable));
                    ruleQuery.addSelectColumn(Column.getColumn(ruleTable, ruleColumn));

                    Criteria grpCrit = new Criteria(Column.getColumn(groupField.getTableName(), groupField.getColumnName()), groupId, 0);
                    Criteria ruleCrit = new Criteria(Column.getColumn(ruleTable, "IS_SUBRULE"), false, 0);
                    grpCrit = grpCrit.and(ruleCrit);
                    ruleQuery.setCriteria(grpCrit);

                    DataObject dob = DataAccessUtil.getInstance().get(ruleQuery);
                    if (dob != null && dob.containsTable(ruleTable)) {
                        ArrayList<Long> ruleList = new ArrayList<>();
                        Iterator itr = dob.getRows(ruleTable);
                        while (itr.hasNext()) {
                            Row r = (Row) itr.next();
                            Long ruleId = r.getLong(ruleColumn);
                            ruleList.add(ruleId);
                        }
                        return ruleList;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Builds a query over every table of the entity except excludeTables, joining all of them as
     * left joins. A null ids array adds no criteria, so every row is selected.
     */
    public static final SelectQuery getSelectQueryForEntity(Entity entity, Long[] ids, List<String> excludeTables) throws Exception
    {
        Criteria crit = null;

        List<String> allTables = entity.getAllTablesForGetOperation();
        // The list is copied so removeAll leaves the entity's own table list unchanged.
        List<String> allTables1 = new ArrayList<>();
        allTables1.addAll(allTables);
        if(excludeTables != null && !excludeTables.isEmpty())
        {
            allTables1.removeAll(excludeTables);
        }
        boolean[] isLeftJoins = new boolean[allTables1.size()];
        Arrays.fill(isLeftJoins, true);
        if(ids != null)
        {
            Field field = EntityFields.getIdentifierField(entity);
            String tableName = field.getTableName();
            String colName = field.getColumnName();
            crit = new Criteria(Column.getColumn(tableName,colName),ids,8);
        }
        SelectQuery query = QueryConstructor.get(allTables1,isLeftJoins,crit);
        return query;
    }

    /**
     * Maps each "id" to its "order". Ids and orders must each be unique across the array,
     * otherwise error 4001 names the repeated key. A null array gives an empty map.
     */
    public static final HashMap<Long, Long> getIdAndOrderMap(JSONArray arrObj) throws Exception
    {
        HashMap<Long, Long> idOrderMap = new HashMap<>();
        if(arrObj != null)
        {
            for (int i = 0; i < arrObj.length(); i++) {
                JSONObject obj = arrObj.getJSONObject(i);

                if (obj != null && (obj.get("id") == null || obj.get("order") == null)) {
                    throw new SDPAPIException(4012, (obj.get("id") == null ? "id" : "order"));
                }
                Long grpId = obj.getLong("id");
                Long orderID = obj.getLong("order");

                // For example, [{id:1,order:1},{id:2,order:1}] fails on "order".
                if (idOrderMap.containsKey(grpId)) {
                    throw new SDPAPIException("sdp.admin.api.duplicate.input", 4001, "id");
                }
                if (idOrderMap.containsValue(orderID)) {
                    throw new SDPAPIException("sdp.admin.api.duplicate.input", 4001, "order");
                }
                idOrderMap.put(grpId, orderID);
            }
        }
        return idOrderMap;
    }

    /**
     * Fills criteria and action metadata. Rule entities get both, timer children get criteria
     * only, and other entities get neither.
     */
    public void buildWorkFlowMeta(APIRequest apiRequest) throws Exception
    {
        APIHandler handler = apiRequest.entity.getHandlerInstance();
        WorkFlowMetaDetails metaDetails = getWorkFlowMetaDetailsObject(apiRequest);

        List<Field> criteriafields = EntityFields.getFieldsByType(apiRequest.entity, FieldType.CRITERIA);
        if(criteriafields != null)
        {
            for(Field field : criteriafields)
            {
                if(isRuleEntity(apiRequest.entity)) {
                    JSONObject inputData = ((WFRuleHandler) handler).getInputDataForEntityMeta(apiRequest, field, "criteria", null);
                    // Criteria refer to the extended module when one is set, otherwise to the
                    // module itself.
                    Entity criteriaRefEntity = metaDetails.getExtendedModule() != null ? Entity.getByName(metaDetails.getExtendedModuleName()) : Entity.getByName(metaDetails.getModuleName());
                    metaDetails.setCriteriaMetaDetails(criteriaRefEntity, inputData);
                }
                else if(isChildEntity(apiRequest.entity, Entity.getByName("timer")))
                {
                    JSONObject inputData = ((TimerHandler) handler).getInputDataForEntityMeta(apiRequest, field, "criteria");
                    Entity criteriaRefEntity = metaDetails.getExtendedModule() != null ? Entity.getByName(metaDetails.getExtendedModuleName()) : Entity.getByName(metaDetails.getModuleName());
                    metaDetails.setCriteriaMetaDetails(criteriaRefEntity, inputData);
                }
            }
        }

        if(metaDetails.getRuleConfigObj().isPresent() && EntityFields.getRefEntityFields(apiRequest.entity) != null) {
            RuleConfig ruleConf = (RuleConfig) metaDetails.getRuleConfigObj().get();
            ArrayList<WorkFlowConfig.ActionType> types = new ArrayList<>(ruleConf.getSupportedActions());

            Stream<Field> actionFields = EntityFields.getRefEntityFields(apiRequest.entity).stream().filter(field -> isActionEntity(field.getRefEntity()));
            // Only the first reference field that points to an action entity is used.
            Optional<Field> actField = actionFields != null ? actionFields.findFirst() : Optional.empty();

            if (actField.isPresent()) {
                Field actionField = actField.get();

                for (WorkFlowConfig.ActionType type : types) {
                    if (isRuleEntity(apiRequest.entity)) {
                        JSONObject inputData = ((WFRuleHandler) handler).getInputDataForEntityMeta(apiRequest, actionField, type.getActionAPIName(), type);
                        if (inputData != null) {
                            // Custom function metadata is keyed by the custom_function entity
                            // path, not by the module.
                            if(type == WorkFlowConfig.ActionType.CUSTOM_FUNCTION) {
                                Entity custom_func_entity = actionField.getRefEntity().getFieldByName("custom_function").getRefEntity();
                                metaDetails.addActionMetaDetails(type, custom_func_entity.getPath(), inputData);
                            }
                            else {
                                // Unlike the criteria case, the extended module is used only when
                                // its name resolves to an entity.
                                Entity metaEntity = metaDetails.getExtendedModule() != null && Entity.getByName(metaDetails.getExtendedModuleName()) != null ? Entity.getByName(metaDetails.getExtendedModuleName()) : Entity.getByName(metaDetails.getModuleName());
                                metaDetails.addActionMetaDetails(type, metaEntity, inputData);
                            }
                        }
                    }
                }
            }
        }

    }

    public APIResult populateDollarVariable(APIRequest apiRequest) throws Exception
    {
        EntityMessages em = new EntityMessages();
        EntityOrRelationshipResponse response = new EntityOrRelationshipResponse(apiRequest.convenienceOperationName);
        Entity entity = Entity.getByName(this.module);
        try {
            if (WorkFlowConfig.getEntityDefaultConf(this.module).isPresent()) {
                WorkFlowConfig entityConfig = WorkFlowConfig.getEntityDefaultConf(this.module).get();
                // The config must be stored before the walk below, because getAllowedSubFieldNames
                // reads it from the transient object.
                WorkFlowTransientObject workFlowTransientObject = getWorkFlowTransientObjFromAPIRequest(apiRequest);
                workFlowTransientObject.entityConfig = Optional.ofNullable(entityConfig);
                // Fields of this module come first, from the root path "", before any additional
                // or attachment variables.
                handleDollarVariableOperation(apiRequest, "", response);
                JSONArray additionalNotificationDollarVarArr = entityConfig.getAdditionalNotificationDollarVariables();
                if (additionalNotificationDollarVarArr != null) {
                    for (int i = 0; i < additionalNotificationDollarVarArr.length(); i++) {
                        JSONObject json = additionalNotificationDollarVarArr.getJSONObject(i);
                        String name = json.getString("name");

                        // A missing key named after the operation means included, and an explicit
                        // false excludes the variable.
                        if (!json.has(apiRequest.convenienceOperationName) || json.getBoolean(apiRequest.convenienceOperationName)) {

                            JSONObject inputJson = apiRequest.inputData.getInputJSON();
                            // The variable is restricted only when it lists allowed_for and the
                            // input gives "for". If either is absent, it is not filtered here.
                            if (json.has("allowed_for") && inputJson.has("for")) {
                                JSONArray allowedFor = json.getJSONArray("allowed_for");
                                String forString = inputJson.getString("for");

                                boolean isAllowed = false;
                                for (int count=0; count < allowedFor.length(); count++) {
                                    if (forString.equals(allowedFor.getString(count))) {
                                        isAllowed = true;
                                        break;
                                    }
                                }

                                if (!isAllowed) {
                                    continue;
                                }
                            }

                            if (includeAdditionalNotificationDollarVariable(apiRequest, json)) {
                                // With HTML notifications off, the plain-text variant of the
                                // variable name is used when one is configured.
                                if(json.has("plain_text_name") && !isHtmlEnabledForNotification()) {
                                    name = json.getString("plain_text_name");
                                }

                                JSONObject dollarVarJSON = new JSONObject();
                                dollarVarJSON.put("name", name);
                                dollarVarJSON.put("display_name", SDPAPIUtil.getI18NString(json.getString("display_name")));

                                JSONObject module = new JSONObject().put("name", json.has("module") ? json.getString("module") : entity.getName())
                                        .put("display_name", json.has("module") ? Entity.getByName(json.getString("module")).getDisplayValue() : entity.getDisplayValue());
                                dollarVarJSON.put("module", module);

                                response.setData(dollarVarJSON);
                            }
                        }

                    }
                }
                JSONArray attachmentDollarVarArr = entityConfig.getAttachmentDollarVariables();
                SDModule sdModule = SDModuleUtil.getModuleDetails(entity.getName());
                // Attachment variables are offered only for content_dollar_variables, and only for
                // non-custom modules or custom modules that have an attachments sub-entity.
                if(sdModule != null && (!sdModule.isCustomModule() || (sdModule.getSubEntities() != null && sdModule.getSubEntities().get("attachments") != null)) && attachmentDollarVarArr != null && apiRequest.convenienceOperationName != null && apiRequest.convenienceOperationName.equals("content_dollar_variables"))
                {
                    for (int i=0; i < attachmentDollarVarArr.length(); i++) {
                        JSONObject json = attachmentDollarVarArr.getJSONObject(i);

                        if (includeAttachementDollarVariable(apiRequest, json)) {
                            JSONObject dollarVarJSON = new JSONObject();
                            dollarVarJSON.put("name", json.getString("name"));
                            dollarVarJSON.put("display_name", SDPAPIUtil.getI18NString(json.getString("display_name")));

                            JSONObject module = new JSONObject().put("name", json.has("module") ? json.getString("module") : entity.getName())
                                    .put("display_name", json.has("module") ? Entity.getByName(json.getString("module")).getDisplayValue() : entity.getDisplayValue());
                            dollarVarJSON.put("module", module);

                            response.setData(dollarVarJSON);
                        }
                    }
                }
            }

            // This runs even when the module has no default config, so rule name and product name
            // are always attempted.
            handleRuleSpecificDollarVariables(entity, apiRequest, response);
        }
        catch (Exception e)
        {
            WF_LOGGER.logSevere("Exception occurred while populating dollar variable",e);
            em.addFailure(e);
        }
        finally
        {
            response.addMessages(em);
        }
        return new APIResult(response);
    }

    /**
     * Hook for subclasses. By default every configured attachment variable is included.
     */
    protected boolean includeAttachementDollarVariable(APIRequest apiRequest, JSONObject json) {
        return true;
    }

    public void handleDollarVariableOperation(APIRequest apiRequest, String xpath, EntityOrRelationshipResponse response) throws Exception {
        if(WorkFlowConfig.getEntityDefaultConf(module).isPresent()) {
            WorkFlowConfig entityConfig = WorkFlowConfig.getEntityDefaultConf(module).get();
            Entity parentEntity = entityConfig.getParentEntity() != null ? Entity.getByName(entityConfig.getParentEntity()) : null;
            handleDollarVariableForEntity(Entity.getByName(module), parentEntity, apiRequest, xpath, "", response, null);
        }
    }

    /**
     * Walks the fields of one entity and adds a dollar variable for each one kept. References
     * recurse, joining path segments with ".", so a field "site" under holder "details" at root
     * gives "details.site". When allowedSubField is non-null, only the listed names are taken and
     * includeFieldAsDollarVariable is skipped for them, though UDF children are still filtered.
     */
    protected void handleDollarVariableForEntity(Entity entity,  Entity parentEntity, APIRequest apiRequest, String xPath, String displayName, EntityOrRelationshipResponse response, List<String> allowedSubField) throws Exception
    {
        List<Field> allFields = EntityFields.getFields(entity);
        for(Field f : allFields)
        {
            String fieldDisplayName = displayName;
            if((allowedSubField == null && includeFieldAsDollarVariable(f, null, apiRequest, xPath)) || (allowedSubField != null && allowedSubField.contains(f.getName())))
            {
                if (f.isUDFFieldHolder()) {
                    Map<String, Field> udfFieldsMap = UDFValueHandler.getDynamicFields(f);
                    for (Field udfField : udfFieldsMap.values()) {
                        if (includeFieldAsDollarVariable(udfField, f, apiRequest, xPath)) {
                            setDollarVarJSONForField(udfField, f, apiRequest, xPath, fieldDisplayName, response);
                        }
                    }
                } else if (!f.isUDFFieldHolder() && !f.isGroupHolder() && !f.isCollection() && f.getRefEntity() != null) {
                    Field holder = f.getGroup() != null ? EntityFields.getFieldByName(entity, f.getGroup()) : null;
                    String entityPath = xPath;
                    if (holder != null) {
                        entityPath = "".equals(entityPath) ? holder.getName() : entityPath + "." + holder.getName();
                    }
                    Entity referEntity = f.getRefEntity();
                    entityPath = "".equals(entityPath) ? f.getName() : entityPath + "." + f.getName();
                    // A reference to the parent entity takes the parent's own dollar variables
                    if (parentEntity!= null && referEntity.getName().equals(parentEntity.getName())) {
                        WorkFlowRuleUtil parentRuleUtil = getInstance(parentEntity.getName()).orElse(null);
                        if (parentRuleUtil != null) {
                            parentRuleUtil.handleDollarVariableOperation(apiRequest, entityPath, response);
                        }
                    } else if (f.getDisplayValue() != null) {
                        // The recursion passes a null parent, so parent delegation happens only at
                        // the top level. Sub-fields are limited to getAllowedSubFieldNames, which
                        // defaults to "name". The display name gains a leading space: "" plus
                        // "Site" gives " Site". Reference fields with no display value add
                        // nothing.
                        handleDollarVariableForEntity(referEntity, null, apiRequest, entityPath, fieldDisplayName + " " + f.getDisplayValue(), response, getAllowedSubFieldNames(f, entity, apiRequest, entityPath));
                    }
                } else {
                    Field holder = f.getGroup() != null ? EntityFields.getFieldByName(entity, f.getGroup()) : null;
                    setDollarVarJSONForField(f, holder, apiRequest, xPath, fieldDisplayName, response);
                }
            }

        }
    }

    /**
     * Reads the per-path list from the config that populateDollarVariable stores on the transient
     * object, so entityConfig must already be set. Paths without an entry allow only "name".
     */
    protected List<String> getAllowedSubFieldNames(Field field, Entity entity,  APIRequest apiRequest, String xPath) {
        List<String> fields = new ArrayList<>();
        WorkFlowTransientObject workFlowTransientObject = getWorkFlowTransientObjFromAPIRequest(apiRequest);
        if (workFlowTransientObject.entityConfig.isPresent())  {
            JSONObject allowedSubFields = workFlowTransientObject.entityConfig.get().getAllowed_sub_fields_for_notification();
            if (allowedSubFields != null && allowedSubFields.has(xPath)) {
                allowedSubFields.optJSONArray(xPath).forEach(allowedField -> fields.add((String) allowedField));
                return fields;
            }
        }
        fields.add("name");
        return fields;
    }

    protected void handleRuleSpecificDollarVariables(Entity moduleEntity, APIRequest request, EntityOrRelationshipResponse response) {
        JSONObject dollarVarJSON = new JSONObject();
        dollarVarJSON.put("name", "${RuleName}");
        dollarVarJSON.put("display_name", SDPAPIUtil.getI18NString("sdp.admin.rule.addrule.name"));
        JSONObject module = new JSONObject().put("name", moduleEntity.getName())
                .put("display_name", moduleEntity.getDisplayValue());
        dollarVarJSON.put("module", module);
        // A null return from transformDollarVariableJSON drops the variable, so subclasses can
        // hide it.
        dollarVarJSON = transformDollarVariableJSON(dollarVarJSON, null, null, request, null);
        if(dollarVarJSON != null) {
            response.setData(dollarVarJSON);
        }

        dollarVarJSON = new JSONObject();
        dollarVarJSON.put("name", "${ProductName}");
        dollarVarJSON.put("display_name", SDPAPIUtil.getI18NString("sdp.admin.notificationrules.customize.notify.template.productname"));
        module = new JSONObject().put("name", moduleEntity.getName())
                .put("display_name", moduleEntity.getDisplayValue());
        dollarVarJSON.put("module", module);
        dollarVarJSON = transformDollarVariableJSON(dollarVarJSON, null, null, request, null);
        if(dollarVarJSON != null) {
            response.setData(dollarVarJSON);
        }
    }

    /**
     * Hook for subclasses. By default the variable is returned unchanged.
     */
    protected JSONObject transformDollarVariableJSON(JSONObject dollarVariable, Field field, Field holder, APIRequest apiRequest, String xPath)
    {
        return dollarVariable;
    }

    private static final Set<String> INVALID_FIELDS_FOR_DOLLARVARIABLE;

    /**
     * Excludes HTML fields from subject variables, custom_module references, dynamic attachment
     * fields, deleted_time in the approval action context, and any name in
     * INVALID_FIELDS_FOR_DOLLARVARIABLE.
     */
    protected boolean includeFieldAsDollarVariable(Field field, Field holder, APIRequest apiRequest, String xPath) throws Exception
    {
        if(apiRequest != null && "subject_dollar_variables".equals(apiRequest.convenienceOperationName) && field.isHtml())
        {
            return false;
        }
        if ("custom_module".equals(field.getRefEntityName()) || ("attachment".equals(field.getRefEntityName()) && field.isDynamicField())) {
            return false;
        }
        if(field != null && field.getName().equals("deleted_time") && apiRequest != null && apiRequest.inputData != null) {
            String forParam = apiRequest.inputData.getContextParam();
            if("workflow.approval_action".equals(forParam))
            {
                return false;
            }
        }
        if(INVALID_FIELDS_FOR_DOLLARVARIABLE.contains(field.getName()))
        {
            return false;
        }
        return true;
    }

}
