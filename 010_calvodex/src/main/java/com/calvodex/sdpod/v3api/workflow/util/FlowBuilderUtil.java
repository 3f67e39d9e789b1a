package com.calvodex.sdpod.v3api.workflow.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.EntityOrRelationshipResponse;
import com.calvodex.sdpod.v3api.InputData;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.FlowBuilderBean;
import com.calvodex.sdpod.v3api.bean.FlowStatementBean;
import com.calvodex.sdpod.v3api.bean.WFActionBean;
import com.calvodex.sdpod.v3api.entity.DynamicField;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.calvodex.sdpod.v3api.workflow.EntityDOHolder;
import com.calvodex.sdpod.v3api.workflow.WFLogger;
import com.calvodex.sdpod.v3api.workflow.WorkFlowExecutionIO;
import com.calvodex.sdpod.v3api.workflow.WorkFlowOperationInfo;
import com.calvodex.sdpod.v3api.workflow.WorkFlowTransientObject;
import com.calvodex.sdpod.v3api.workflow.condition.MandatoryFieldsCondition;
import com.calvodex.sdpod.v3api.workflow.config.FlowBuilderConfig;
import com.calvodex.sdpod.v3api.workflow.config.WorkFlowConfig;
import com.calvodex.sdpod.v3api.workflow.flow.FlowExecutor;
import com.calvodex.sdpod.v3api.workflow.flow.FlowFactory;
import com.calvodex.sdpod.v3api.workflow.flow.FlowGraphData;
import com.calvodex.sdpod.v3api.workflow.flow.FlowInstanceData;
import com.calvodex.sdpod.v3api.workflow.flow.FlowSchedulerData;
import com.calvodex.sdpod.v3api.workflow.flow.WFStatement;
import com.calvodex.sdpod.v3api.workflow.signal.SignalProcessor;
import com.calvodex.servicedesk.v3api.entity.SDModule;
import com.calvodex.servicedesk.v3api.utils.APICodes;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import org.apache.commons.lang3.tuple.Pair;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The flow builder's helper: one instance a module that has a flow builder workflow config, found
 * through getInstance. Modules override the module-specific parts (RequestFlowBuilderUtil,
 * CustomModuleFlowBuilderUtil). Flows are read from Flow_Builder, Flow_Statement and
 * Flow_Statement_Connector, and the module's mapping, template and execution history tables that
 * its FlowBuilderConfig names.
 */
public class FlowBuilderUtil {

    private static final WFLogger WF_LOGGER = WFLogger.getLogger(FlowBuilderUtil.class.getSimpleName());

    private static final ConcurrentHashMap<String, FlowBuilderUtil> FLOW_BUILDER_UTIL_OBJECTS = new ConcurrentHashMap<>();

    /** Cache of the builder beans the instance viewer reads, by workflow id. */
    private static final ConcurrentHashMap<Long, FlowBuilderBean> BUILDER_BEAN_CACHE = new ConcurrentHashMap<>();

    /** Options a workflow is saved with, as the keys of its "save_options" object. */
    public enum SAVE_OPTIONS {
        DISSOCIATE_TEMPLATE_WORKFLOW, VIOLATE_ENTITIES_ON_NODE_DELETION;

        public String getOption() {
            return name().toLowerCase();
        }
    }

    /**
     * Attributes of each statement type, by the type's name in lower case: attribute name to its
     * flags ("mandatory" ...), as the statement types' records hold them under "attributes".
     */
    public static final JSONObject ALL_STATEMENT_ATTR_JSON = new JSONObject();

    protected String module;
    public FlowBuilderConfig flowConfig;

    protected FlowBuilderUtil() {
    }

    /**
     * The util of a module with a flow builder workflow config, cached by module name: the class
     * "&lt;Module&gt;FlowBuilderUtil" of this package where one exists (e.g. RequestFlowBuilderUtil),
     * CustomModuleFlowBuilderUtil for a custom module, else this class. Empty when the module has
     * no flow builder config.
     */
    public static Optional<FlowBuilderUtil> getInstance(String module) {
        if (module == null) {
            return Optional.empty();
        }
        FlowBuilderUtil util = FLOW_BUILDER_UTIL_OBJECTS.get(module);
        if (util != null) {
            return Optional.of(util);
        }
        try {
            Optional<WorkFlowConfig> conf = WorkFlowConfig.getWorkflowConf(module, WorkFlowConfig.WorkFlowType.FLOW_BUILDER);
            if (!conf.isPresent() || !(conf.get() instanceof FlowBuilderConfig)) {
                return Optional.empty();
            }
            StringBuilder className = new StringBuilder(FlowBuilderUtil.class.getPackage().getName()).append('.');
            for (String part : module.split("_")) {
                if (!part.isEmpty()) {
                    className.append(Character.toUpperCase(part.charAt(0))).append(part.substring(1));
                }
            }
            className.append("FlowBuilderUtil");
            Class<?> utilClass;
            try {
                utilClass = Class.forName(className.toString());
            } catch (ClassNotFoundException e) {
                utilClass = Entity.getByName(module) instanceof SDModule ? CustomModuleFlowBuilderUtil.class : FlowBuilderUtil.class;
            }
            java.lang.reflect.Constructor<?> constructor = utilClass.getDeclaredConstructor();
            constructor.setAccessible(true);
            util = (FlowBuilderUtil) constructor.newInstance();
            util.module = module;
            util.flowConfig = (FlowBuilderConfig) conf.get();
            FlowBuilderUtil existing = FLOW_BUILDER_UTIL_OBJECTS.putIfAbsent(module, util);
            return Optional.of(existing != null ? existing : util);
        } catch (Exception e) {
            WF_LOGGER.logSevere("Exception occurred while getting flow builder util for module " + module, e);
            return Optional.empty();
        }
    }

    // ---------------------------------------------------------------- messages and errors

    public static String getI18NedMessage(String key) {
        return getI18NedMessage(key, null, null);
    }

    public static String getI18NedMessage(String key, Object[] params) {
        return getI18NedMessage(key, params, null);
    }

    /**
     * The message in the language of the user (the current user, else the system user, when none is
     * given), as LifeCycleUtil reads its messages; a text that is no key comes back as itself.
     */
    public static String getI18NedMessage(String key, Object[] params, Long userId) {
        try {
            if (userId == null) {
                userId = com.adventnet.servicedesk.utils.ServiceDeskUtil.getInstance().getUserId();
                if (userId == null) {
                    userId = com.adventnet.servicedesk.utils.ServiceDeskUtil.getInstance().getSystemUser();
                }
            }
            com.adventnet.servicedesk.utils.SDResourceBundle bundle = new com.adventnet.servicedesk.utils.SDResourceBundle(userId);
            return params != null ? bundle.getString(key, params) : bundle.getString(key);
        } catch (Exception e) {
            WF_LOGGER.logSevere("Exception occurred while reading the message " + key, e);
            return key;
        }
    }

    /**
     * The error object of a workflow validation: the message, the statements it is about (by key,
     * with their ids and names from the list) and the connectors of the path it is about.
     */
    public static JSONObject getErrorMessageObj(String message, Collection<String> statementKeys, Collection<JSONObject> connectors, List<FlowStatementBean> statements) {
        JSONObject messageObj = new JSONObject().put("message", message);
        if (statementKeys != null && !statementKeys.isEmpty()) {
            JSONArray statementsArr = new JSONArray();
            for (String key : statementKeys) {
                JSONObject stmtJSON = new JSONObject().put("key", key);
                if (statements != null) {
                    statements.stream().filter(statement -> key != null && key.equals(statement.getKey())).findFirst().ifPresent(statement -> {
                        stmtJSON.put("id", statement.opt("id"));
                        stmtJSON.put("name", statement.opt("name"));
                    });
                }
                statementsArr.put(stmtJSON);
            }
            messageObj.put("statements", statementsArr);
        }
        if (connectors != null && !connectors.isEmpty()) {
            JSONArray connectorsArr = new JSONArray();
            connectors.stream().filter(connector -> connector != null).forEach(connectorsArr::put);
            messageObj.put("connectors", connectorsArr);
        }
        return messageObj;
    }

    /**
     * Throws the workflow validation error: about the one statement given, else about the keys and
     * connectors given.
     */
    public static void throwWorkFlowError(String message, FlowStatementBean statement, Collection<String> statementKeys, Collection<JSONObject> connectors, List<FlowStatementBean> statements, int errorCode) throws SDPAPIException {
        Collection<String> keys = statementKeys;
        if (statement != null) {
            keys = new ArrayList<>();
            keys.add(statement.getKey());
        }
        throw new SDPAPIException(errorCode, getErrorMessageObj(message, keys, connectors, statements));
    }

    // ---------------------------------------------------------------- workflow records

    /**
     * id, name, module {id, name}, is_default and state field of a workflow, from Flow_Builder;
     * null when there is no such workflow.
     */
    public static EntityBeanObject getFlowBuilderPartialData(Long flowId) throws Exception {
        if (flowId == null) {
            return null;
        }
        DataObject flowDO = DataAccessUtil.getInstance().get("Flow_Builder", new Criteria(Column.getColumn("Flow_Builder", "ID"), flowId, 0));
        if (flowDO == null || !flowDO.containsTable("Flow_Builder")) {
            return null;
        }
        Row row = flowDO.getFirstRow("Flow_Builder");
        EntityBeanObject partialData = EntityBeanObject.getNewBeanObject(Entity.getByName("flow_builder"));
        partialData.put("id", row.get("ID"));
        partialData.put("name", row.get("NAME"));
        Object moduleId = row.get("MODULEID");
        if (moduleId != null) {
            JSONObject moduleJSON = EntityBeanObject.getNewBeanObject(Entity.getByName("module")).put("id", moduleId);
            String moduleName = WorkFlowRuleUtil.getModuleName(Long.valueOf(moduleId.toString()));
            if (moduleName != null) {
                moduleJSON.put("name", moduleName);
            }
            partialData.put("module", moduleJSON);
        }
        partialData.put("is_default", row.get("ISDEFAULT"));
        partialData.put("state_field_api_key", row.get("STATE_FIELD_API_KEY"));
        return partialData;
    }

    /** The whole workflow, as its entity handler reads it. */
    public static FlowBuilderBean getFlowBuilderBean(Long flowId) throws Exception {
        EntityBeanObject partialData = getFlowBuilderPartialData(flowId);
        if (partialData == null) {
            return null;
        }
        String moduleName = partialData.getJSONObject("module").getString("name");
        String adminEntity = getInstance(moduleName).get().flowConfig.getAdminEntityName();
        return (FlowBuilderBean) SDPAPIUtil.getEntityBeanObject(adminEntity, flowId);
    }

    /** The workflow's settings (Flow_Builder.SETTINGS over the module's defaults) has the key set. */
    public static boolean isSettingEnabled(Long flowId, String settingKey) throws Exception {
        DataObject flowDO = DataAccessUtil.getInstance().get("Flow_Builder", new Criteria(Column.getColumn("Flow_Builder", "ID"), flowId, 0));
        if (flowDO == null || !flowDO.containsTable("Flow_Builder")) {
            return false;
        }
        Row row = flowDO.getFirstRow("Flow_Builder");
        Object settings = row.get("SETTINGS");
        if (settings != null && new JSONObject(settings.toString()).has(settingKey)) {
            return new JSONObject(settings.toString()).optBoolean(settingKey, false);
        }
        String moduleName = WorkFlowRuleUtil.getModuleName(row.getLong("MODULEID"));
        Optional<FlowBuilderUtil> util = getInstance(moduleName);
        if (util.isPresent()) {
            JSONObject defaults = util.get().flowConfig.getClientConfiguration();
            JSONObject defaultSettings = defaults != null ? defaults.optJSONObject("default_settings") : null;
            return defaultSettings != null && defaultSettings.optBoolean(settingKey, false);
        }
        return false;
    }

    public static boolean isOptionEnabled(JSONObject saveOptions, SAVE_OPTIONS option) {
        return saveOptions != null && saveOptions.optBoolean(option.getOption(), false);
    }

    /** The fields the workflow engine keeps on a module's record. */
    public static ArrayList<String> getWorkFlowFields() {
        return WorkFlowRuleUtil.getWorkFlowFields();
    }

    /**
     * The state field of the flow at hand: the one this request's flow names (the instance viewer's
     * flow node, the workflow's state_field_api_key, the input's state_field), else "status".
     */
    public static String getFlowFieldName() {
        APIRequest apiRequest = APIContext.getAPIRequest();
        if (apiRequest != null) {
            Object flowNode = WorkFlowRuleUtil.getWorkFlowBaseData(apiRequest).getDataFromHelpers("WFFlowNode");
            if (flowNode != null) {
                return flowNode.toString();
            }
            if (apiRequest.inputData != null && apiRequest.inputData.getCurrentBeanObject() instanceof FlowBuilderBean
                    && ((FlowBuilderBean) apiRequest.inputData.getCurrentBeanObject()).getStateFieldAPIKey() != null) {
                return ((FlowBuilderBean) apiRequest.inputData.getCurrentBeanObject()).getStateFieldAPIKey();
            }
            if (apiRequest.inputData != null && apiRequest.inputData.getInputJSON() != null) {
                String stateField = apiRequest.inputData.getInputJSON().optString("state_field", null);
                if (stateField != null) {
                    return stateField;
                }
            }
        }
        return "status";
    }

    /** Records of a lookup entity, by the value of their name field in upper case. */
    private static Map<String, EntityBeanObject> getLookupRecords(String entityName, String nameField) {
        Map<String, EntityBeanObject> records = new LinkedHashMap<>();
        try {
            Entity entity = Entity.getByName(entityName);
            APIRequest listRequest = SDPAPIUtil.invokeListAPICall(entityName, new JSONObject().put("row_count", 100), null, null, true, false);
            JSONArray beans = listRequest != null && listRequest.er != null ? listRequest.er.getResultJSON(EntityOperation.GET).optJSONArray(entity.getPluralName()) : null;
            if (beans != null) {
                for (int i = 0; i < beans.length(); i++) {
                    JSONObject record = beans.getJSONObject(i);
                    EntityBeanObject bean = record instanceof EntityBeanObject ? (EntityBeanObject) record : EntityBeanObject.getNewBeanObject(entity, record);
                    records.put(record.optString(nameField).toUpperCase(), bean);
                }
            }
        } catch (Exception e) {
            WF_LOGGER.logSevere("Exception occurred while reading " + entityName, e);
        }
        return records;
    }

    /** The statement types (flow_statement_type), by name; their attributes fill ALL_STATEMENT_ATTR_JSON. */
    public static Map<String, EntityBeanObject> getStatementTypes() {
        Map<String, EntityBeanObject> statementTypes = getLookupRecords("flow_statement_type", "statement_type");
        for (Map.Entry<String, EntityBeanObject> entry : statementTypes.entrySet()) {
            Object attributes = entry.getValue().opt("attributes");
            if (attributes != null && attributes != JSONObject.NULL) {
                ALL_STATEMENT_ATTR_JSON.put(entry.getKey().toLowerCase(), attributes instanceof JSONObject ? attributes : new JSONObject(attributes.toString()));
            }
        }
        return statementTypes;
    }

    /** The execution statuses (flow_execution_status), by name. */
    public static Map<String, EntityBeanObject> getFlowExecutionStatuses() {
        return getLookupRecords("flow_execution_status", "name");
    }

    private static ArrayList<Long> getDeletedIds(String table, String idColumn, Long flowBuilderId) throws Exception {
        Criteria criteria = new Criteria(Column.getColumn(table, "WORKFLOWID"), flowBuilderId, 0)
                .and(new Criteria(Column.getColumn(table, "ISDELETED"), true, 0));
        DataObject dataObject = DataAccessUtil.getInstance().get(table, criteria);
        ArrayList<Long> ids = new ArrayList<>();
        if (dataObject != null && dataObject.containsTable(table)) {
            Iterator<?> rows = dataObject.getRows(table);
            while (rows.hasNext()) {
                ids.add(((Row) rows.next()).getLong(idColumn));
            }
        }
        return ids;
    }

    /** Statements of the workflow marked deleted. */
    public static ArrayList<Long> getInactiveStatements(Long flowBuilderId) throws Exception {
        return getDeletedIds("Flow_Statement", "STATEMENTID", flowBuilderId);
    }

    /** Connectors of the workflow marked deleted. */
    public static ArrayList<Long> getInactiveConnectors(Long flowBuilderId) throws Exception {
        return getDeletedIds("Flow_Statement_Connector", "CONNECTORID", flowBuilderId);
    }

    /** Of the ids, those that some row of the table names in one of the columns. */
    public ArrayList<Long> getDataNeededForExecutionHistory(String tableName, String[] columns, Long[] ids) throws Exception {
        ArrayList<Long> idsUsed = new ArrayList<>();
        if (ids == null || ids.length == 0) {
            return idsUsed;
        }
        Criteria criteria = null;
        for (String column : columns) {
            Criteria columnCrit = new Criteria(Column.getColumn(tableName, column), ids, 8);
            criteria = criteria == null ? columnCrit : criteria.or(columnCrit);
        }
        DataObject dataObject = DataAccessUtil.getInstance().get(tableName, criteria);
        if (dataObject != null && dataObject.containsTable(tableName)) {
            Iterator<?> rows = dataObject.getRows(tableName);
            while (rows.hasNext()) {
                Row row = (Row) rows.next();
                for (String column : columns) {
                    Object value = row.get(column);
                    for (Long id : ids) {
                        if (value != null && id.toString().equals(value.toString()) && !idsUsed.contains(id)) {
                            idsUsed.add(id);
                        }
                    }
                }
            }
        }
        return idsUsed;
    }

    /** Rows of the execution history of a flow instance. */
    public static DataObject getExecutionHistoryDO(String executionHistoryTable, Long flowInstanceId) throws Exception {
        return DataAccessUtil.getInstance().get(executionHistoryTable, new Criteria(Column.getColumn(executionHistoryTable, "FLOW_INSTANCE_ID"), flowInstanceId, 0));
    }

    /** Rows of a flow instance's execution history into the statements, in the given execution statuses. */
    public static DataObject getConnectorExecutionData(String executionHistoryTable, List<Long> targetStatementIds, Long flowInstanceId, List<Long> executionStatuses) throws Exception {
        Criteria criteria = new Criteria(Column.getColumn(executionHistoryTable, "FLOW_INSTANCE_ID"), flowInstanceId, 0)
                .and(new Criteria(Column.getColumn(executionHistoryTable, "TARGET_STATEMENT_ID"), targetStatementIds.toArray(), 8));
        if (executionStatuses != null) {
            criteria = criteria.and(new Criteria(Column.getColumn(executionHistoryTable, "EXECUTION_STATUS"), executionStatuses.toArray(), 8));
        }
        return DataAccessUtil.getInstance().get(executionHistoryTable, criteria);
    }

    /** Writes the executions recorded on the instance, and on its sub processes, to the history table. */
    public static void persistFlowExecutions(FlowInstanceData flowInstanceData, WorkFlowExecutionIO workFlowExecutionIO) {
        try {
            ConnectorExecutionHistory executionHistory = flowInstanceData.getExecutionHistory(flowInstanceData.getFlowInstanceID(), null, (FlowBuilderConfig) workFlowExecutionIO.entityWorkFlowConfig, workFlowExecutionIO);
            if (executionHistory != null) {
                executionHistory.setFlowInstanceId(flowInstanceData.getFlowInstanceID());
                executionHistory.persistToDb();
            }
            if (flowInstanceData.getAllSubProcesses() != null) {
                for (FlowInstanceData subProcess : flowInstanceData.getAllSubProcesses()) {
                    persistFlowExecutions(subProcess, workFlowExecutionIO);
                }
            }
        } catch (Exception e) {
            WF_LOGGER.logSevere("Exception occurred while persisting flow executions", e);
        }
    }

    // ---------------------------------------------------------------- validation of a workflow

    /** A position or vertex holds numeric, non-negative x and y. */
    public static boolean validateCoordinates(String key, JSONObject coordinates, EntityBeanObject bean, List<FlowStatementBean> statements) throws Exception {
        for (String axis : new String[]{"x", "y"}) {
            Object value = coordinates.opt(axis);
            boolean valid = value != null && value != JSONObject.NULL;
            if (valid) {
                try {
                    valid = Double.parseDouble(value.toString()) >= 0;
                } catch (NumberFormatException e) {
                    valid = false;
                }
            }
            if (!valid) {
                String message = getI18NedMessage("sdp.api.invalid.field.value", new Object[]{key});
                throwWorkFlowError(message, bean instanceof FlowStatementBean ? (FlowStatementBean) bean : null, null, null, statements, APICodes.CodeEnum.WORKFLOW_ERROR.getCode());
            }
        }
        return true;
    }

    /**
     * The values under the key ("id", "key" ...) of the workflow's statements; with onlyStates, of
     * its start and state statements alone, the ones a transition can link from.
     */
    public static List<Object> getFlowStatementList(FlowBuilderBean workflowBean, String key, boolean onlyStates) throws Exception {
        List<Object> values = new ArrayList<>();
        for (FlowStatementBean statement : workflowBean.getStatementList()) {
            if (onlyStates && !(statement.isStartNode() || WFStatement.STATEMENT_TYPES.STATE.equals(statement.getType()))) {
                continue;
            }
            Object value = statement.opt(key);
            if (value != null && value != JSONObject.NULL) {
                values.add("id".equals(key) ? Long.valueOf(value.toString()) : value);
            }
        }
        return values;
    }

    /** Record references ({"id": ..} or "12") as plain ids; other values are kept. */
    public static JSONArray transformEntityIds(JSONArray values) {
        JSONArray ids = new JSONArray();
        if (values == null) {
            return ids;
        }
        for (int i = 0; i < values.length(); i++) {
            Object value = values.get(i);
            if (value instanceof JSONObject && ((JSONObject) value).has("id")) {
                value = ((JSONObject) value).get("id");
            }
            if (value instanceof String && ((String) value).matches("-?\\d+")) {
                value = Long.valueOf((String) value);
            }
            ids.put(value);
        }
        return ids;
    }

    /**
     * The allowed values that the API at the url lists for the search criteria, as the current user
     * (or the given one) sees them.
     */
    public static JSONArray getAllowedValues(Long userId, String url, JSONArray searchCriteria, String fieldName) throws Exception {
        // a meta link (WorkFlowMetaHolder) is the list's path and, after "?input_data=", the input it lists with
        String[] link = url.split("\\?input_data=", 2);
        url = link[0];
        JSONObject linkListInfo = link.length > 1 ? new JSONObject(link[1]).optJSONObject("list_info") : null;
        JSONObject listInfo = (linkListInfo != null ? linkListInfo : new JSONObject()).put("row_count", 100);
        JSONArray linkCriteria = listInfo.optJSONArray("search_criteria");
        if (searchCriteria != null && searchCriteria.length() > 0) {
            // the link's own criteria stand, and the given ones are and-ed to them
            searchCriteria.forEach(criteria -> ((JSONObject) criteria).put("logical_operator", "and"));
            listInfo.put("search_criteria", linkCriteria == null ? searchCriteria : linkCriteria.putAll(searchCriteria));
        }
        APIRequest apiRequest = APIContext.getAPIRequest();
        Long user = userId != null ? userId : (apiRequest != null ? apiRequest.userId : null);
        String entityName = com.calvodex.sdpod.v3api.entity.EntityLocator.getURIParseResult(url).entity.getName();
        APIRequest listRequest = SDPAPIUtil.invokeListAPICall(entityName, listInfo, url, user, true, false);
        JSONArray allowedValues = new JSONArray();
        if (listRequest != null && listRequest.er != null) {
            // an allowed values call (a field's link) answers in its result, not in the request's own response
            JSONObject result = (listRequest.result != null ? listRequest.result.er : listRequest.er).getResultJSON(EntityOperation.GET);
            for (String key : result.keySet()) {
                if (!"response_status".equals(key) && result.get(key) instanceof JSONArray) {
                    allowedValues = result.getJSONArray(key);
                    break;
                }
            }
        }
        return allowedValues;
    }

    /** Each of the ids is among the values that the url allows for the field; else a workflow error. */
    public static void validateAllowedValues(String url, JSONArray searchCriteria, JSONArray ids, String fieldName, String fieldDisplayName, FlowStatementBean statement, List<FlowStatementBean> statements) throws Exception {
        if (ids == null || ids.length() == 0) {
            return;
        }
        JSONArray allowedValues = getAllowedValues(null, url, searchCriteria, fieldName);
        List<String> allowedIds = new ArrayList<>();
        for (int i = 0; i < allowedValues.length(); i++) {
            allowedIds.add(String.valueOf(allowedValues.getJSONObject(i).opt("id")));
        }
        JSONArray transformed = transformEntityIds(ids);
        List<String> invalid = new ArrayList<>();
        for (int i = 0; i < transformed.length(); i++) {
            if (!allowedIds.contains(String.valueOf(transformed.get(i)))) {
                invalid.add(String.valueOf(transformed.get(i)));
            }
        }
        if (!invalid.isEmpty()) {
            String message = getI18NedMessage("sdp.api.invalid.field.value", new Object[]{fieldDisplayName != null ? fieldDisplayName : fieldName});
            throwWorkFlowError(message + " : " + String.join(", ", invalid), statement, null, null, statements, APICodes.CodeEnum.WORKFLOW_ERROR.getCode());
        }
    }

    /**
     * Each option (of a switch's or field statement's field) is a value that the module's field
     * allows: one of a pick list's values, or the id of a record of the field's entity.
     */
    public static void validateFieldAllowedValues(String fieldName, JSONArray options, String statementType, FlowStatementBean statement, List<FlowStatementBean> statements) throws Exception {
        Entity moduleEntity = Entity.getByName(statement.getModuleName());
        Field field = APIFrameworkUtil.getFieldForXPath(moduleEntity, fieldName);
        if (field == null) {
            throwWorkFlowError(getI18NedMessage("sdp.api.invalid.field.value", new Object[]{fieldName}), statement, null, null, statements, APICodes.CodeEnum.WORKFLOW_ERROR.getCode());
            return;
        }
        List<String> invalid = new ArrayList<>();
        if (field instanceof DynamicField && ((DynamicField) field).getAllowedValues() != null) {
            JSONArray allowed = ((DynamicField) field).getAllowedValues();
            List<String> allowedValues = new ArrayList<>();
            for (int i = 0; i < allowed.length(); i++) {
                allowedValues.add(String.valueOf(allowed.getJSONObject(i).opt("value")));
            }
            for (int i = 0; i < options.length(); i++) {
                if (!allowedValues.contains(String.valueOf(options.get(i)))) {
                    invalid.add(String.valueOf(options.get(i)));
                }
            }
        } else if (field.getRefEntity() != null) {
            Entity refEntity = field.getRefEntity();
            for (int i = 0; i < options.length(); i++) {
                Object option = transformEntityIds(new JSONArray().put(options.get(i))).get(0);
                boolean exists = option instanceof Long && APIFrameworkUtil.getRefEntityPartialData(refEntity, (Long) option) != null;
                if (!exists) {
                    invalid.add(String.valueOf(options.get(i)));
                }
            }
        }
        if (!invalid.isEmpty()) {
            String message = getI18NedMessage("sdp.api.invalid.field.value", new Object[]{field.getDisplayValue()});
            throwWorkFlowError(message + " : " + String.join(", ", invalid), statement, null, null, statements, APICodes.CodeEnum.WORKFLOW_ERROR.getCode());
        }
    }

    /** A state's display value as the builder shows it: its id and name (and color where the state has one). */
    public static JSONObject getTransformedStateValue(Field stateField, JSONObject displayValue) {
        if (displayValue == null) {
            return null;
        }
        JSONObject stateValue = new JSONObject();
        for (String key : new String[]{"id", "name", "color"}) {
            if (displayValue.has(key)) {
                stateValue.put(key, displayValue.get(key));
            }
        }
        return stateValue.length() > 0 ? stateValue : displayValue;
    }

    // ---------------------------------------------------------------- the module's workflows

    private static Long getFirstLong(DataObject dataObject, String table, String column) throws Exception {
        if (dataObject == null || !dataObject.containsTable(table)) {
            return null;
        }
        Object value = dataObject.getFirstValue(table, column);
        return value == null ? null : Long.valueOf(value.toString());
    }

    /** The module's default workflow. */
    public Long getDefaultWorkFlow(Long moduleId) throws Exception {
        Criteria criteria = new Criteria(Column.getColumn("Flow_Builder", "MODULEID"), moduleId, 0)
                .and(new Criteria(Column.getColumn("Flow_Builder", "ISDEFAULT"), true, 0));
        return getFirstLong(DataAccessUtil.getInstance().get("Flow_Builder", criteria), "Flow_Builder", "ID");
    }

    /** The workflow that the template is mapped to (a failed read is unchecked: the callers handle none). */
    public Long getWorkFlowIDFromTemplate(Long templateId) {
        if (templateId == null) {
            return null;
        }
        String table = flowConfig.getTemplate_mapping_table();
        try {
            return getFirstLong(DataAccessUtil.getInstance().get(table, new Criteria(Column.getColumn(table, "TEMPLATEID"), templateId, 0)), table, "WORKFLOWID");
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** The workflow that the module's record runs in. */
    public Long getWorkFlowIdFromEntity(Long entityId) throws Exception {
        String table = flowConfig.getTableForEntityFlowMapping();
        Criteria criteria = new Criteria(Column.getColumn(table, flowConfig.getEntityColumnForEntityFlowMapping()), entityId, 0);
        return getFirstLong(DataAccessUtil.getInstance().get(table, criteria), table, "FLOW_ID");
    }

    /** Of the templates, those mapped to a workflow other than the excluded ones: template id to workflow id. */
    public HashMap<Long, Long> getWorkFlowsAssociatedToTemplate(Long[] templateIds, Long[] excludedFlowIds) throws Exception {
        HashMap<Long, Long> templateWorkFlows = new HashMap<>();
        if (templateIds == null || templateIds.length == 0) {
            return templateWorkFlows;
        }
        String table = flowConfig.getTemplate_mapping_table();
        Criteria criteria = new Criteria(Column.getColumn(table, "TEMPLATEID"), templateIds, 8);
        if (excludedFlowIds != null && excludedFlowIds.length > 0) {
            criteria = criteria.and(new Criteria(Column.getColumn(table, "WORKFLOWID"), excludedFlowIds, 9));
        }
        DataObject mappingDO = DataAccessUtil.getInstance().get(table, criteria);
        if (mappingDO != null && mappingDO.containsTable(table)) {
            Iterator<?> rows = mappingDO.getRows(table);
            while (rows.hasNext()) {
                Row row = (Row) rows.next();
                templateWorkFlows.put(row.getLong("TEMPLATEID"), row.getLong("WORKFLOWID"));
            }
        }
        return templateWorkFlows;
    }

    /** How many workflows the module has. */
    public Long getFlowBuilderCount() throws Exception {
        DataObject flowDO = DataAccessUtil.getInstance().get("Flow_Builder", new Criteria(Column.getColumn("Flow_Builder", "MODULEID"), WorkFlowRuleUtil.getModuleId(module), 0));
        return (flowDO == null || !flowDO.containsTable("Flow_Builder")) ? 0L : (long) flowDO.size("Flow_Builder");
    }

    /** Flow instances whose execution waits on the statement (a pending execution into it). */
    public List<Long> getFlowInstanceIdsOfWaitingNode(Long statementId) throws Exception {
        String table = flowConfig.getExecutionHistoryTableName();
        Criteria criteria = new Criteria(Column.getColumn(table, "TARGET_STATEMENT_ID"), statementId, 0)
                .and(new Criteria(Column.getColumn(table, "EXECUTION_STATUS"), com.calvodex.sdpod.v3api.workflow.flow.FlowExecutionStatus.getPendingExecutionStatusIds().toArray(), 8));
        DataObject historyDO = DataAccessUtil.getInstance().get(table, criteria);
        List<Long> flowInstanceIds = new ArrayList<>();
        if (historyDO != null && historyDO.containsTable(table)) {
            Iterator<?> rows = historyDO.getRows(table);
            while (rows.hasNext()) {
                Long flowInstanceId = ((Row) rows.next()).getLong("FLOW_INSTANCE_ID");
                if (!flowInstanceIds.contains(flowInstanceId)) {
                    flowInstanceIds.add(flowInstanceId);
                }
            }
        }
        return flowInstanceIds;
    }

    /** The name of the state value: Start, End, or the record of the state field's entity (a failed read is unchecked: the callers handle none). */
    public String getDisplayNameForState(Long stateValue, String stateFieldName) {
        if (stateValue == null) {
            return null;
        }
        if (WFStatement.StartStatement.stateValue.equals(stateValue)) {
            return getI18NedMessage(WFStatement.StartStatement.displayName);
        }
        if (WFStatement.EndStatement.stateValue.equals(stateValue)) {
            return getI18NedMessage("sdp.common.end");
        }
        Field stateField = APIFrameworkUtil.getFieldForXPath(Entity.getByName(module), stateFieldName != null ? stateFieldName : flowConfig.getStateFieldName());
        if (stateField != null && stateField.getRefEntity() != null) {
            JSONObject state;
            try {
                state = APIFrameworkUtil.getRefEntityPartialData(stateField.getRefEntity(), stateValue);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
            if (state != null) {
                return state.optString("name", String.valueOf(stateValue));
            }
        }
        return String.valueOf(stateValue);
    }

    private String getBuilderCacheName() {
        return flowConfig.getInstanceCacheKey() + "_builder";
    }

    /** The workflow as the instance viewer last read it, while its tables are unchanged. */
    public FlowBuilderBean getBuilderBeanfromCache(Long flowId) {
        return (FlowBuilderBean) com.adventnet.servicedesk.util.CacheUtil.getFromLRUCache(getBuilderCacheName(), flowId);
    }

    /** A copy of the cached workflow, so that the caller's changes stay out of the cache. */
    public FlowBuilderBean tranformBuilderBeanFromCache(FlowBuilderBean cachedBean) throws Exception {
        return (FlowBuilderBean) cachedBean.clone();
    }

    /** Keeps the workflow read for the instance viewer until one of its tables changes. */
    public void storeBuilderBeanInCache(FlowBuilderBean bean, Entity entity, EntityOperation operation) throws Exception {
        if (bean == null || bean.getId() == null || (operation != null && operation != EntityOperation.GET)) {
            return;
        }
        List<String> tables = new ArrayList<>();
        tables.add("Flow_Builder");
        tables.add("Flow_Statement");
        tables.add("Flow_Statement_Attribute");
        tables.add("Flow_Statement_Connector");
        tables.add("Flow_Statement_Connector_Attribute");
        tables.add("Transition");
        com.adventnet.servicedesk.util.CacheUtil.addToLRUCache(getBuilderCacheName(), bean.getId(), bean.clone(), tables);
    }

    private static void removeIds(JSONObject json) {
        json.remove("id");
        for (String key : new ArrayList<>(json.keySet())) {
            Object value = json.get(key);
            if (value instanceof JSONObject && !"module".equals(key)) {
                JSONObject inner = (JSONObject) value;
                // references to the copied statements go by key; references to other records keep their id
                if (inner.has("key")) {
                    inner.remove("id");
                }
            } else if (value instanceof JSONArray) {
                JSONArray array = (JSONArray) value;
                for (int i = 0; i < array.length(); i++) {
                    if (array.get(i) instanceof JSONObject && (((JSONObject) array.get(i)).has("key") || "attributes".equals(key))) {
                        removeIds(array.getJSONObject(i));
                    }
                }
            }
        }
    }

    /**
     * The add input of a copy of the workflow: its statements, connectors and settings without
     * their ids, no templates (a template maps to one workflow), and the fields given in the input
     * (name, description ...) over the original's.
     */
    public JSONObject getInputDataForDuplicateWorkflow(FlowBuilderBean originalWorkflow, JSONObject input) throws Exception {
        String entityName = flowConfig.getAdminEntityName();
        JSONObject copy = new JSONObject(originalWorkflow.toString());
        for (String key : new String[]{"templates", "is_default", "created_by", "created_time", "last_updated_by", "last_updated_time"}) {
            copy.remove(key);
        }
        removeIds(copy);
        JSONObject given = input != null ? input.optJSONObject(entityName) : null;
        if (given == null) {
            given = input;
        }
        if (given != null) {
            for (String key : given.keySet()) {
                copy.put(key, given.get(key));
            }
        }
        return new JSONObject().put(entityName, copy);
    }

    // ---------------------------------------------------------------- the flow graph of a record

    /** An execution context of this module for the record (old and new both the record). */
    protected WorkFlowExecutionIO getExecutionIO(EntityBeanObject bean) throws Exception {
        EntityDOHolder bindings = bean != null ? new EntityDOHolder(Entity.getByName(module), bean, bean) : null;
        WorkFlowExecutionIO workFlowExecutionIO = new WorkFlowExecutionIO(module, WorkFlowConfig.WorkFlowInvocationType.POST_DB, bindings, flowConfig);
        workFlowExecutionIO.workFlowType = WorkFlowConfig.WorkFlowType.FLOW_BUILDER;
        return workFlowExecutionIO;
    }

    protected FlowFactory getFlowFactory(WorkFlowExecutionIO workFlowExecutionIO) throws Exception {
        return (FlowFactory) flowConfig.getWorkFlowFactory(WorkFlowConfig.WorkFlowType.FLOW_BUILDER).getConstructor(WorkFlowExecutionIO.class).newInstance(workFlowExecutionIO);
    }

    /** The workflow id that the record carries. */
    protected static Long getFlowIdFromBean(EntityBeanObject bean) {
        if (bean != null && bean.optJSONObject("workflow") != null && bean.getJSONObject("workflow").has("id")) {
            return bean.getJSONObject("workflow").getLong("id");
        }
        return null;
    }

    /** The value of the module's state field that the record carries. */
    protected Long getStateValueFromBean(EntityBeanObject bean) {
        Field stateField = flowConfig.getStateField();
        if (bean == null || stateField == null || bean.isNull(stateField)) {
            return null;
        }
        Object value = bean.opt(stateField);
        if (value instanceof JSONObject) {
            return ((JSONObject) value).has("id") ? ((JSONObject) value).getLong("id") : null;
        }
        return value == null ? null : Long.valueOf(value.toString());
    }

    /**
     * The state node of the state value in the workflow (Start for 0, End for -1), and the record's
     * flow instance in it (a new one, on the workflow's graph, when the record has none yet).
     */
    public Pair<WFStatement.State, FlowInstanceData> getStateAndInstanceData(EntityBeanObject bean, Long flowID, Long stateValue, Long subStateID) throws Exception {
        WorkFlowExecutionIO workFlowExecutionIO = getExecutionIO(bean);
        FlowFactory flowFactory = getFlowFactory(workFlowExecutionIO);
        FlowGraphData flowGraphData = flowFactory.getFlowGraphDataForID(flowID);
        FlowInstanceData flowInstanceData = null;
        Object flowInstance = bean != null ? bean.opt("flow_instance") : null;
        Long flowInstanceID = flowInstance instanceof JSONObject && ((JSONObject) flowInstance).has("id") ? ((JSONObject) flowInstance).getLong("id") : null;
        if (flowInstanceID != null) {
            Optional<?> instance = flowFactory.fetchFlowInstanceData(flowID, flowInstanceID, false);
            if (instance.isPresent()) {
                flowInstanceData = (FlowInstanceData) instance.get();
            }
        }
        if (flowInstanceData == null) {
            flowInstanceData = new FlowInstanceData(module, flowConfig.getActionDispatcherClass(WorkFlowConfig.ActionType.FLOW_BUILDER, WorkFlowConfig.WorkFlowInvocationType.POST_DB));
            flowInstanceData.setFlowGraphData(flowGraphData);
        }
        WFStatement.State state;
        if (stateValue == null || WFStatement.StartStatement.stateValue.equals(stateValue)) {
            state = flowGraphData.getStartStatement();
        } else if (WFStatement.EndStatement.stateValue.equals(stateValue)) {
            state = flowGraphData.getEndStatement();
        } else {
            state = flowGraphData.getStateStatementForRefEntityValue(stateValue).orElse(null);
        }
        return Pair.of(state, flowInstanceData);
    }

    /**
     * The transitions out of the state node (or into it), in the node's transition order; with a
     * sub state, those of that sub state's port alone. Of the outgoing ones of a record, those whose
     * role condition the record's user does not meet are left out.
     */
    public List<WFStatement.TransitionConnector> getValidTransitionsFromBuilder(EntityBeanObject bean, WFStatement.State currentNode, Long subStateID, Boolean isOutgoingTransition) {
        List<WFStatement.TransitionConnector> transitions = new ArrayList<>();
        if (currentNode == null) {
            return transitions;
        }
        boolean outgoing = isOutgoingTransition == null || isOutgoingTransition;
        if (outgoing && subStateID != null) {
            transitions.addAll(currentNode.getOutGoingTransitionsForPortValue(subStateID).orElse(new ArrayList<>()));
        } else {
            Optional<List<WFStatement.Connector>> connectors = outgoing ? currentNode.getAllOutgoingConnectors() : currentNode.getAllIncomingConnectors();
            connectors.ifPresent(list -> list.stream().filter(connector -> connector instanceof WFStatement.TransitionConnector)
                    .map(connector -> (WFStatement.TransitionConnector) connector)
                    .filter(connector -> transitions.stream().noneMatch(added -> added == connector))
                    .forEach(transitions::add));
        }
        if (outgoing && bean != null) {
            // as the flow executor checks a transition before taking it: its role condition on the record as it stands
            try {
                WorkFlowExecutionIO workFlowExecutionIO = getExecutionIO(bean);
                EntityDOHolder bindings = new EntityDOHolder(Entity.getByName(module), bean, bean);
                transitions.removeIf(transition -> {
                    try {
                        return transition.getBeforeRoleCondition().isPresent() && !transition.getBeforeRoleCondition().get().evaluate(workFlowExecutionIO, bindings);
                    } catch (Exception e) {
                        WF_LOGGER.logSevere("Exception occurred while checking the role condition of transition " + transition.getTransitionID(), e);
                        return true;
                    }
                });
            } catch (Exception e) {
                WF_LOGGER.logSevere("Exception occurred while checking the role conditions of the transitions", e);
            }
        }
        List<Long> order = currentNode.getTransitionsOrder();
        if (outgoing && order != null && !order.isEmpty()) {
            transitions.sort((first, second) -> {
                int firstIndex = order.indexOf(first.getTransitionID()), secondIndex = order.indexOf(second.getTransitionID());
                return Integer.compare(firstIndex < 0 ? Integer.MAX_VALUE : firstIndex, secondIndex < 0 ? Integer.MAX_VALUE : secondIndex);
            });
        }
        return transitions;
    }

    /** The state values that the state's transitions lead to (outgoing) or come from (incoming). */
    public List<Long> getValidStateIdsFromBuilder(EntityBeanObject bean, Long stateValue, Long subStateID, Long flowID, Boolean isOutgoingTransition, FlowInstanceData flowInstanceData) throws Exception {
        List<Long> stateIds = new ArrayList<>();
        if (flowID == null) {
            return stateIds;
        }
        WFStatement.State state = getStateAndInstanceData(bean, flowID, stateValue, subStateID).getLeft();
        boolean outgoing = isOutgoingTransition == null || isOutgoingTransition;
        for (WFStatement.TransitionConnector transition : getValidTransitionsFromBuilder(bean, state, subStateID, outgoing)) {
            WFStatement other = outgoing ? transition.getTargetStatement() : transition.getSourceStatement();
            if (other instanceof WFStatement.State) {
                Long value = ((WFStatement.State) other).getStateValue();
                if (value != null && !stateIds.contains(value)) {
                    stateIds.add(value);
                }
            }
        }
        return stateIds;
    }

    /** Every state value of the workflow. */
    public ArrayList<Long> getAllStateIds(EntityBeanObject bean, Long flowID) throws Exception {
        FlowGraphData flowGraphData = getFlowFactory(getExecutionIO(bean)).getFlowGraphDataForID(flowID);
        return new ArrayList<>(flowGraphData.getAllValuesFromStateStatements());
    }

    /** The fields that fail the transition's mandatory condition (evaluated here on the record, as FlowExecutor does), by "fields". */
    protected HashMap<String, JSONArray> getOtherMandatoryFieldDetails(WFStatement.TransitionConnector transition, WorkFlowExecutionIO workFlowExecutionIO) throws Exception {
        HashMap<String, JSONArray> otherFields = new HashMap<>();
        if (workFlowExecutionIO.bindings != null && transition.getMandatoryFields().isPresent() && !transition.getMandatoryFields().get().isEmpty()) {
            ((MandatoryFieldsCondition) flowConfig.getMandatoryFieldConditionClass().getConstructor(List.class).newInstance(transition.getMandatoryFields().get())).evaluate(workFlowExecutionIO, workFlowExecutionIO.bindings);
        }
        JSONArray failedFields = new JSONArray();
        workFlowExecutionIO.getFailedMandatoryFields().values().forEach(fields -> fields.stream().filter(field -> !failedFields.toList().contains(field)).forEach(failedFields::put));
        if (failedFields.length() > 0) {
            otherFields.put("fields", failedFields);
        }
        return otherFields;
    }

    /** The module's own mandatory fields that the record leaves empty, by "fields". */
    protected JSONObject getModuleMandatoryFields(EntityBeanObject bean, Long entityId, Long stateID, Long subStateID) throws Exception {
        JSONArray fields = new JSONArray();
        Entity entity = Entity.getByName(module);
        for (Field field : entity.getFields()) {
            if (!field.isNullable() && field != entity.getIdentifierField() && (bean == null || bean.isNull(field.getName()))) {
                fields.put(field.getName());
            }
        }
        return new JSONObject().put("fields", fields);
    }

    /** Of the transition's fields, those a user may fill: all but the fields the workflow engine keeps itself. */
    protected List<String> getAllowedFields(EntityBeanObject bean, List<String> transitionFields) throws Exception {
        List<String> workFlowFields = getWorkFlowFields();
        return transitionFields.stream().filter(fieldName -> !workFlowFields.contains(fieldName)).collect(Collectors.toList());
    }

    /** The workflow applies its own approvals only (its "apply_only_flow_approval" setting). */
    public Boolean isWorkFlowApproval(Long entityID, Long flowID) {
        try {
            return flowID != null && isSettingEnabled(flowID, "apply_only_flow_approval");
        } catch (Exception e) {
            WF_LOGGER.logSevere("Exception in isWorkFlowApproval", e, true);
            return false;
        }
    }

    public Boolean isWorkFlowApproval(Long entityID) {
        try {
            return isWorkFlowApproval(entityID, getWorkFlowIdFromEntity(entityID));
        } catch (Exception e) {
            WF_LOGGER.logSevere("Exception in isWorkFlowApproval", e, true);
            return false;
        }
    }

    /** Technicians may use the workflow's convenience operations. */
    public Boolean isAuthorizedConvenienceOperation(APIRequest apiRequest, String operation) throws Exception {
        return com.adventnet.servicedesk.utils.ServiceDeskUtil.getInstance().isTechnician();
    }

    /**
     * For the state field of a record in a workflow, the allowed values are its current state and
     * the states its transitions lead to; other fields are not limited (null).
     */
    public Criteria modifyAllowedValuesCriteriaForWorkFlow(Entity referEnt, Long id, Field referringField, Object referEntData, Object currentValueInDB, APIRequest apiRequest) {
        try {
            Field stateField = flowConfig.getStateField();
            if (stateField == null || referringField == null || !stateField.getName().equals(referringField.getName()) || id == null) {
                return null;
            }
            EntityBeanObject bean = SDPAPIUtil.getEntityBeanObject(module, id);
            Long flowID = getFlowIdFromBean(bean);
            if (flowID == null) {
                return null;
            }
            Long currentState = currentValueInDB != null ? Long.valueOf(currentValueInDB.toString()) : getStateValueFromBean(bean);
            List<Long> stateIds = getValidStateIdsFromBuilder(bean, currentState, null, flowID, true, null);
            if (currentState != null && !stateIds.contains(currentState)) {
                stateIds.add(currentState);
            }
            Field identifier = referEnt.getIdentifierField();
            return new Criteria(Column.getColumn(identifier.getTableName(), identifier.getColumnName()), stateIds.toArray(new Long[0]), 8);
        } catch (Exception e) {
            WF_LOGGER.logSevere("Exception occurred while limiting allowed values to the workflow", e);
            return null;
        }
    }

    /** Checks of a workflow that only a module has; a module's util adds its own. */
    public void validateWorkflowForModule(FlowBuilderBean workflowBean) throws SDPAPIException {
    }

    // ---------------------------------------------------------------- execution

    /** Runs the record's workflow again from where it waits (the flow builder's post-DB run). */
    public void resumeFlowBuilder(EntityBeanObject newBean, EntityBeanObject oldBean, Optional<com.calvodex.sdpod.v3api.workflow.event.EntityInternalEvent> entityInternalEvent, Optional<WorkFlowOperationInfo> workFlowOperationInfo) throws Exception {
        EntityDOHolder bindings = new EntityDOHolder(Entity.getByName(module), oldBean, newBean);
        WorkFlowExecutionIO workFlowExecutionIO = new WorkFlowExecutionIO(module, WorkFlowConfig.WorkFlowInvocationType.POST_DB, bindings, flowConfig);
        workFlowExecutionIO.workFlowType = WorkFlowConfig.WorkFlowType.FLOW_BUILDER;
        workFlowExecutionIO.entityInternalEvent = entityInternalEvent;
        workFlowExecutionIO.setWorkFlowOperationInfo(workFlowOperationInfo);
        new FlowExecutor(workFlowExecutionIO).executePostDBFlows();
    }

    /** Runs a scheduled part of a flow (a timer or signal that came due) for the record it belongs to. */
    public static void executeFlowBuilderScheduleData(String entityName, FlowSchedulerData schedulerData, Optional<WorkFlowOperationInfo> workFlowOperationInfo) throws Exception {
        WorkFlowConfig config = WorkFlowConfig.getWorkflowConf(entityName, WorkFlowConfig.WorkFlowType.FLOW_BUILDER).get();
        Entity entity = Entity.getByName(entityName);
        JSONObject oldBean = schedulerData.getOldBean(), newBean = schedulerData.getNewBean();
        if (newBean == null) {
            // the schedule keeps no beans (FlowSchedulerData keeps them for a technician's run or a record given its
            // workflow): the part runs on the record as it stands, read as the system user
            Object record = com.calvodex.sdpod.v3api.workflow.action.InternalAPICallDetail.InternalAPICallBuilder.getBuilderForGetAPI(entity, schedulerData.getEntityID())
                    .setUserId(com.adventnet.servicedesk.utils.ServiceDeskUtil.getInstance().getSystemUser()).buildAndInvoke().getOutputData();
            newBean = record instanceof JSONObject ? (JSONObject) record : null;
        }
        // the beans come back from the schedule's JSON as plain objects; an add's schedule has no old bean: the record as it
        // was written is both
        newBean = newBean == null || newBean instanceof EntityBeanObject ? newBean : EntityBeanObject.getNewBeanObject(entity, newBean);
        oldBean = oldBean == null ? newBean : oldBean instanceof EntityBeanObject ? oldBean : EntityBeanObject.getNewBeanObject(entity, oldBean);
        EntityDOHolder bindings = new EntityDOHolder(entity, oldBean, newBean);
        WorkFlowExecutionIO workFlowExecutionIO = new WorkFlowExecutionIO(entityName, WorkFlowConfig.WorkFlowInvocationType.POST_DB, bindings, config);
        workFlowExecutionIO.workFlowType = WorkFlowConfig.WorkFlowType.FLOW_BUILDER;
        workFlowExecutionIO.entityID = schedulerData.getEntityID();
        if (schedulerData.getLoginUserID() != null) {
            workFlowExecutionIO.loginUserID = schedulerData.getLoginUserID();
        }
        workFlowExecutionIO.setWorkFlowOperationInfo(workFlowOperationInfo);
        // From the workflow job, outside any request: the part runs as an update of the record by the flow's user, whose
        // request in context carries the workflow's transient object that the executor and the statements read.
        boolean outsideRequest = APIContext.getAPIRequest() == null;
        if (outsideRequest) {
            APIRequest request = APIRequest.getInstance(new InputData(new JSONObject(), Entity.getByName(entityName), schedulerData.getEntityID()), null, false, EntityOperation.UPDATE);
            request.userId = workFlowExecutionIO.loginUserID != null ? workFlowExecutionIO.loginUserID : com.adventnet.servicedesk.utils.ServiceDeskUtil.getInstance().getSystemUser();
            APIContext.setAPIrequest(request);
        }
        try {
            new FlowExecutor(workFlowExecutionIO).executeScheduledData(schedulerData);
        } finally {
            if (outsideRequest) {
                APIContext.removeAPIRequest();
            }
        }
    }

    /** When the timer schedule runs out: TimerSchedule.SCHEDULE_TIME. */
    public static Long getTimerScheduledTimeUsingScheduleId(Long scheduleId) throws Exception {
        DataObject scheduleDO = DataAccessUtil.getInstance().get("TimerSchedule", new Criteria(Column.getColumn("TimerSchedule", "SCHEDULE_ID"), scheduleId, 0));
        return getFirstLong(scheduleDO, "TimerSchedule", "SCHEDULE_TIME");
    }

    /** A timer node taken out of a workflow: the schedules of its timer in the module are cleared. */
    public static void clearScheduledTimerOnTimerNodeDelete(String timerName, String flowName, Long statementId, WFActionBean timerAction, Entity moduleEntity) throws Exception {
        if (timerAction == null || timerAction.getId() == null) {
            return;
        }
        Criteria criteria = new Criteria(Column.getColumn("TimerSchedule", "TIMER_ID"), timerAction.getId(), 0)
                .and(new Criteria(Column.getColumn("TimerSchedule", "MODULE_ID"), WorkFlowRuleUtil.getModuleId(moduleEntity.getName()), 0));
        WF_LOGGER.log("Clearing schedules of timer {0} (statement {1}) removed from workflow {2}", new Object[]{timerName, statementId, flowName});
        DataAccessUtil.getInstance().delete(criteria);
    }

    /**
     * The signals a custom function returned ("sdp_workflow_signals"): each is registered as a
     * signal of the function, for the flows that wait on it; what was registered is put in the
     * result under "workflow_signals".
     */
    public static void processWorkFlowCustomFunction(Long functionID, JSONArray signals, JSONObject result) {
        JSONArray processed = new JSONArray();
        for (int i = 0; i < signals.length(); i++) {
            JSONObject signalJSON = signals.optJSONObject(i);
            if (signalJSON == null) {
                continue;
            }
            try {
                SignalProcessor.registerGeneratedSignal("custom_function", functionID, new com.calvodex.sdpod.v3api.workflow.signal.CustomSignal(signalJSON));
                processed.put(signalJSON);
            } catch (Exception e) {
                WF_LOGGER.logSevere("Exception occurred while processing workflow signal of custom function " + functionID, e);
            }
        }
        result.put("workflow_signals", processed);
    }

    /**
     * A field update that sets the state field moves the record only along a transition of its
     * workflow: a state that no transition from the current one leads to is dropped from the update.
     */
    public void handleReturnJSONFieldUpdate(EntityDOHolder entityDOHolder, WorkFlowExecutionIO workFlowExecutionIO, EntityBeanObject newBeanForValidation) throws Exception {
        Field stateField = flowConfig.getStateField();
        if (stateField == null || newBeanForValidation == null || !newBeanForValidation.has(stateField.getName())) {
            return;
        }
        EntityBeanObject currentBean = (EntityBeanObject) entityDOHolder.getOldEntityObject();
        Long flowID = getFlowIdFromBean(currentBean);
        Long newState = getStateValueFromBean(newBeanForValidation);
        Long currentState = getStateValueFromBean(currentBean);
        if (flowID == null || newState == null || newState.equals(currentState)) {
            return;
        }
        List<Long> validStates = getValidStateIdsFromBuilder(currentBean, currentState, null, flowID, true, null);
        if (!validStates.contains(newState)) {
            WF_LOGGER.logFine("State {0} is not reachable from {1} in workflow {2}; dropped from the field update", new Object[]{newState, currentState, flowID});
            newBeanForValidation.remove(stateField.getName());
        }
    }

    // ---------------------------------------------------------------- convenience operations

    private static APIResult getResult(String name, JSONObject data) {
        EntityOrRelationshipResponse response = new EntityOrRelationshipResponse(name);
        response.setData(data);
        return new APIResult(response);
    }

    /** The record the operation is on. */
    protected EntityBeanObject getRecord(APIRequest apiRequest) throws Exception {
        Long entityId = apiRequest.entityId != null ? apiRequest.entityId : (apiRequest.navigationInfo != null ? apiRequest.navigationInfo.getParentId() : null);
        return entityId != null ? SDPAPIUtil.getEntityBeanObject(module, entityId) : null;
    }

    private JSONObject getStateJSON(WFStatement statement) throws Exception {
        if (!(statement instanceof WFStatement.State)) {
            return new JSONObject().put("id", statement.getId()).put("type", statement.getStatementType().name().toLowerCase());
        }
        Long stateValue = ((WFStatement.State) statement).getStateValue();
        return new JSONObject().put("id", stateValue).put("name", getDisplayNameForState(stateValue, null));
    }

    private JSONObject getTransitionJSON(WFStatement.TransitionConnector transition) throws Exception {
        JSONObject transitionJSON = new JSONObject().put("id", transition.getTransitionID()).put("name", transition.getTransitionName());
        transition.getHelpText().ifPresent(helpText -> transitionJSON.put("help_text", helpText));
        transitionJSON.put("from", getStateJSON(transition.getSourceStatement()));
        transitionJSON.put("to", getStateJSON(transition.getTargetStatement()));
        return transitionJSON;
    }

    /** get_transitions: the transitions the record can take from its current state. */
    public APIResult getNextValidTransitionsAPI(APIRequest apiRequest) throws Exception {
        EntityBeanObject bean = getRecord(apiRequest);
        Long flowID = getFlowIdFromBean(bean);
        JSONArray transitions = new JSONArray();
        if (flowID != null) {
            WFStatement.State state = getStateAndInstanceData(bean, flowID, getStateValueFromBean(bean), null).getLeft();
            for (WFStatement.TransitionConnector transition : getValidTransitionsFromBuilder(bean, state, null, true)) {
                transitions.put(getTransitionJSON(transition));
            }
        }
        return getResult("transitions", new JSONObject().put("transitions", transitions));
    }

    /**
     * get_mandatory_fields: for the transition named in the input ("transition": {"id"} or
     * "transition_id", by themselves or under "get_mandatory_fields"), the
     * fields it makes mandatory and optional, and the module's own mandatory fields in its target
     * state.
     */
    public APIResult getMandatoryFieldsAPI(APIRequest apiRequest) throws Exception {
        EntityBeanObject bean = getRecord(apiRequest);
        JSONObject input = apiRequest.inputData != null ? apiRequest.inputData.getInputJSON() : null;
        JSONObject operationInput = input != null && input.optJSONObject("get_mandatory_fields") != null ? input.getJSONObject("get_mandatory_fields") : input;
        Long transitionID = null;
        if (operationInput != null && operationInput.optJSONObject("transition") != null && operationInput.getJSONObject("transition").has("id")) {
            transitionID = operationInput.getJSONObject("transition").getLong("id");
        } else if (operationInput != null && operationInput.has("transition_id")) {
            transitionID = operationInput.getLong("transition_id");
        }
        Long flowID = bean != null ? getFlowIdFromBean(bean) : (operationInput != null && operationInput.optJSONObject("workflow") != null ? operationInput.getJSONObject("workflow").optLong("id") : null);
        if (flowID == null || transitionID == null) {
            throw new SDPAPIException("sdp.api.invalid.field.value", new Object[]{"transition"}, APICodes.CodeEnum.INVALID_FIELD.getCode(), "transition");
        }
        Long selectedTransitionID = transitionID;
        Pair<WFStatement.State, FlowInstanceData> stateAndInstance = getStateAndInstanceData(bean, flowID, getStateValueFromBean(bean), null);
        Optional<WFStatement.TransitionConnector> transition = getValidTransitionsFromBuilder(bean, stateAndInstance.getLeft(), null, true).stream()
                .filter(connector -> selectedTransitionID.equals(connector.getTransitionID())).findFirst();
        if (!transition.isPresent()) {
            throw new SDPAPIException("sdp.api.invalid.field.value", new Object[]{"transition"}, APICodes.CodeEnum.INVALID_FIELD_VALUE.getCode(), "transition");
        }
        JSONObject result = getTransitionJSON(transition.get());
        result.put("mandatory_fields", new JSONArray(getAllowedFields(bean, transition.get().getMandatoryFields().orElse(new ArrayList<>()))));
        result.put("optional_fields", new JSONArray(getAllowedFields(bean, transition.get().getOptionalFields().orElse(new ArrayList<>()))));
        Long targetState = transition.get().getTargetStatement() instanceof WFStatement.State ? ((WFStatement.State) transition.get().getTargetStatement()).getStateValue() : null;
        result.put("module_mandatory_fields", getModuleMandatoryFields(bean, bean != null ? bean.getId() : null, targetState, null));
        WorkFlowExecutionIO workFlowExecutionIO = getExecutionIO(bean);
        for (Map.Entry<String, JSONArray> entry : getOtherMandatoryFieldDetails(transition.get(), workFlowExecutionIO).entrySet()) {
            result.put(entry.getKey(), entry.getValue());
        }
        return getResult("mandatory_fields", new JSONObject().put("mandatory_fields", result));
    }

    /**
     * get_connected_states: the states that the workflow (given, else the module's default) leads
     * to from the state given ("state": {"id"}), else from its start.
     */
    public APIResult getConnectedStatesAPI(APIRequest apiRequest) throws Exception {
        JSONObject input = apiRequest.inputData != null ? apiRequest.inputData.getInputJSON() : new JSONObject();
        EntityBeanObject bean = getRecord(apiRequest);
        Long flowID = input.optJSONObject("workflow") != null && input.getJSONObject("workflow").has("id") ? Long.valueOf(input.getJSONObject("workflow").getLong("id")) : getFlowIdFromBean(bean);
        if (flowID == null && input.optJSONObject("template") != null && input.getJSONObject("template").has("id")) {
            flowID = getWorkFlowIDFromTemplate(input.getJSONObject("template").getLong("id"));
        }
        if (flowID == null) {
            flowID = getDefaultWorkFlow(WorkFlowRuleUtil.getModuleId(module));
        }
        Long stateValue = input.optJSONObject("state") != null && input.getJSONObject("state").has("id") ? input.getJSONObject("state").getLong("id") : WFStatement.StartStatement.stateValue;
        JSONArray states = new JSONArray();
        if (flowID != null) {
            for (Long connected : getValidStateIdsFromBuilder(bean, stateValue, null, flowID, true, null)) {
                states.put(new JSONObject().put("id", connected).put("name", getDisplayNameForState(connected, null)));
            }
        }
        return getResult("connected_states", new JSONObject().put("workflow", new JSONObject().put("id", flowID)).put("states", states));
    }

    /**
     * associate_workflow, dissociate_workflow: the record is updated with the operation on its
     * workflow transient object, which the flow factory matches the workflow by. resume_workflow:
     * the record's workflow runs again from where it waits.
     */
    public APIResult workflowActionsAPI(APIRequest apiRequest, String operation) throws Exception {
        EntityBeanObject bean = getRecord(apiRequest);
        if (bean == null) {
            throw new SDPAPIException("sdp.api.invalid.field.value", new Object[]{"id"}, APICodes.CodeEnum.INVALID_FIELD_VALUE.getCode(), "id");
        }
        if ("resume_workflow".equals(operation)) {
            resumeFlowBuilder(bean, bean, Optional.empty(), Optional.empty());
        } else {
            WorkFlowTransientObject workFlowTransientObject = new WorkFlowTransientObject();
            workFlowTransientObject.setWorkflowConvOperation(operation);
            HashMap<String, Object> transientObj = new HashMap<>();
            transientObj.put("WORKFLOW_TRANSIENT_OBJECT", workFlowTransientObject);
            Entity entity = Entity.getByName(module);
            APIRequest updateRequest = SDPAPIUtil.invokeUpdateAPI(module, bean.getId(), null, new JSONObject().put(entity.getName(), new JSONObject()), apiRequest.userId, false, true, false, false, transientObj, false);
            if (updateRequest != null && updateRequest.result != null) {
                return updateRequest.result;
            }
        }
        return getResult(module, new JSONObject().put("id", bean.getId()).put("workflow", SDPAPIUtil.getEntityBeanObject(module, bean.getId()).opt("workflow")));
    }

    /** workflow_execution_info: the record's workflow and the executions of its flow instance. */
    public APIResult getWorkflowExecutionInfo(APIRequest apiRequest) throws Exception {
        EntityBeanObject bean = getRecord(apiRequest);
        JSONObject info = new JSONObject();
        Long flowID = getFlowIdFromBean(bean);
        if (flowID != null) {
            info.put("workflow", getFlowBuilderPartialData(flowID));
            Object flowInstance = bean.opt("flow_instance");
            Long flowInstanceID = flowInstance instanceof JSONObject && ((JSONObject) flowInstance).has("id") ? ((JSONObject) flowInstance).getLong("id") : null;
            JSONArray executions = new JSONArray();
            if (flowInstanceID != null) {
                String table = flowConfig.getExecutionHistoryTableName();
                DataObject historyDO = getExecutionHistoryDO(table, flowInstanceID);
                if (historyDO != null && historyDO.containsTable(table)) {
                    Iterator<?> rows = historyDO.getRows(table);
                    while (rows.hasNext()) {
                        Row row = (Row) rows.next();
                        JSONObject execution = new JSONObject();
                        for (Object column : row.getColumns()) {
                            execution.put(column.toString().toLowerCase(), row.get(column.toString()));
                        }
                        executions.put(execution);
                    }
                }
                info.put("flow_instance", new JSONObject().put("id", flowInstanceID));
            }
            info.put("executions", executions);
        }
        return getResult("workflow_execution_info", new JSONObject().put("workflow_execution_info", info));
    }

    /** get_flow_builder_feature_config: the module's flow builder settings a client may read. */
    public APIResult getFlowBuilderFeatureConfig(APIRequest apiRequest) throws Exception {
        return getResult("flow_builder_feature_config", new JSONObject().put("flow_builder_feature_config", flowConfig.getClientConfiguration()));
    }
}
