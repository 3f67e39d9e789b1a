/*
 * Resolves which flow-builder workflow graph applies to the current entity record and loads that
 * graph together with the record's running flow instance, for each invocation phase of the
 * workflow engine. The three fetch methods all go through fetchFlowInstanceData, which takes the
 * flow ID from getMatchingFlowID (bean value, template mapping or module default) and the instance
 * ID from the bindings. It then reads the instance rows and attaches a read-only FlowGraphData,
 * taken from an LRU cache or built by getFlowBuilderDO, constructStatementsAndConnectors and
 * assignPathIdsToForkedConnectors, in that order. Action statements and transitions are first
 * built as partial data; buildActionDetail later completes them from their own queries and caches
 * the results by action or transition ID. Shared state is the inherited workFlowExecutionIO,
 * entityRuleConfig and flowType, plus the request's WorkFlowTransientObject, which supplies the
 * associate/dissociate operation and receives the reset-flow flag.
 */
package com.calvodex.sdpod.v3api.workflow.flow;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.util.CacheUtil;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.WFRuleBean;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handlerimpl.DefaultEntityHandler;
import com.calvodex.sdpod.v3api.rule.BaseType;
import com.calvodex.sdpod.v3api.rule.Variable;
import com.calvodex.sdpod.v3api.rule.VariableHolder;
import com.calvodex.sdpod.v3api.workflow.ActionFactory;
import com.calvodex.sdpod.v3api.workflow.WFLogger;
import com.calvodex.sdpod.v3api.workflow.WorkFlowCacheObject;
import com.calvodex.sdpod.v3api.workflow.WorkFlowException;
import com.calvodex.sdpod.v3api.workflow.WorkFlowExecutionIO;
import com.calvodex.sdpod.v3api.workflow.WorkFlowTransientObject;
import com.calvodex.sdpod.v3api.workflow.action.AbstractActionDetail;
import com.calvodex.sdpod.v3api.workflow.action.ActionDetail;
import com.calvodex.sdpod.v3api.workflow.action.ExternalActionDispatcher;
import com.calvodex.sdpod.v3api.workflow.action.FieldUpdateActionDispatcher;
import com.calvodex.sdpod.v3api.workflow.action.SDPActionDispatcher;
import com.calvodex.sdpod.v3api.workflow.action.WorkFlowNotificationActionDispatcher;
import com.calvodex.sdpod.v3api.workflow.condition.ExternalCriteria;
import com.calvodex.sdpod.v3api.workflow.condition.FieldCriteria;
import com.calvodex.sdpod.v3api.workflow.condition.PlaceHolderUserRoleCondition;
import com.calvodex.sdpod.v3api.workflow.condition.UserRoleCondition;
import com.calvodex.sdpod.v3api.workflow.condition.WorkFlowCondition;
import com.calvodex.sdpod.v3api.workflow.config.FlowBuilderConfig;
import com.calvodex.sdpod.v3api.workflow.config.WorkFlowConfig;
import com.calvodex.sdpod.v3api.workflow.event.EntityInternalEvent;
import com.calvodex.sdpod.v3api.workflow.rule.WorkFlowRule;
import com.calvodex.sdpod.v3api.workflow.rule.WorkFlowRuleList;
import com.calvodex.sdpod.v3api.workflow.signal.DefaultSignal;
import com.calvodex.sdpod.v3api.workflow.signal.Signal;
import com.calvodex.sdpod.v3api.workflow.signal.SignalCapsule;
import com.calvodex.sdpod.v3api.workflow.util.FlowBuilderUtil;
import com.calvodex.sdpod.v3api.workflow.util.WorkFlowRuleUtil;
import com.calvodex.sdpod.v3api.workflow.workflow_rule.WorkFlowRuleFactory;
import com.calvodex.servicedesk.approval.util.MultiLevelApprovalUtil;
import com.calvodex.servicedesk.utils.CustomModuleUtil;
import com.calvodex.servicedesk.v3api.utils.SDModuleUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.Stack;
import java.util.stream.Collectors;

import org.apache.commons.collections4.BidiMap;
import org.apache.commons.lang3.tuple.Pair;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Several methods cast entityRuleConfig to FlowBuilderConfig, so this factory only works when the
 * inherited rule config is a flow-builder config; the inherited workFlowExecutionIO supplies the
 * entity name, entity ID, operation, invocation type and bindings used by every lookup below.
 */
public class FlowFactory extends WorkFlowRuleFactory {
    
    private static final WFLogger WF_LOGGER = WFLogger.getLogger(FlowFactory.class.getSimpleName());

    public FlowFactory(WorkFlowExecutionIO workFlowExecutionIO) {
        super(workFlowExecutionIO);
    }

    /**
     * Returns no dynamic key; this class caches graphs itself, keyed by flow ID under the config's
     * instance cache key, and caches actions and transitions under their own cache names.
     */
    @Override
    protected String getDynamicCacheKey() throws Exception {
        return null;
    }

    /**
     * Authorization, pre-DB and post-DB all resolve the same flow instance data; the only
     * phase-dependent step inside is the associate/dissociate check, which runs only for the
     * authorization invocation type.
     */
    @Override
    public Optional<ActionDetail> fetchAuthorizationActionDetail() {
        return fetchFlowInstanceData();
    }

    @Override
    public Optional<ActionDetail> fetchPreDBActionDetail() {
        return fetchFlowInstanceData();
    }

    @Override
    public Optional<ActionDetail> fetchPostDBActionDetail() {
        return fetchFlowInstanceData();
    }

    /**
     * Resolves the flow from the entity beans and the instance from the flow_instance.id binding,
     * and keeps the instance lookup restricted to the current entity ID because forSubProcess is
     * false.
     */
    public Optional<ActionDetail> fetchFlowInstanceData(){
        return fetchFlowInstanceData(getMatchingFlowID(),getFlowInstanceID(),false);
    }

    /**
     * The result is present only when a flow ID is given and a graph is found for it; instance
     * rows and stored data are attached only when the instance ID is non-null and a matching row
     * exists, so a record with a workflow but no instance yet still gets graph data with a null
     * instance ID. Any failure after the authorization check is logged and rethrown wrapped in a
     * WorkFlowException.
     */
    public Optional<ActionDetail> fetchFlowInstanceData(Long flowID,Long flowInstanceID,boolean forSubProcess) {
        WF_LOGGER.logFine("Fetching flow instance data - Flow id - {0}, Flow instance id - {1}", new Object[]{flowID, flowInstanceID});

        WorkFlowTransientObject workFlowTransientObject = WorkFlowRuleUtil.getWorkFlowTransientObjFromAPIRequest(APIContext.getAPIRequest());
        String workflowOperation = workFlowTransientObject.getWorkflowConvOperation();
        // The associate/dissociate checks run before any query, and only when the request names an
        // operation and this is the authorization phase; they throw WorkFlowException to stop the
        // request when the operation cannot apply.
        if(workflowOperation != null && WorkFlowConfig.WorkFlowInvocationType.AUTHORIZATION.equals(workFlowExecutionIO.invocationType)) {
            authorizeWorkFlowActions(workflowOperation, flowID);
        }

        try {
            // The dispatcher class is looked up for the FLOW_BUILDER action type and the current
            // invocation type, so each phase can dispatch the flow through a different class.
            FlowInstanceData flowInstanceData = new FlowInstanceData(workFlowExecutionIO.currentEntityName,entityRuleConfig.getActionDispatcherClass(WorkFlowConfig.ActionType.FLOW_BUILDER, workFlowExecutionIO.invocationType));
            if (flowInstanceID != null) {
                // For a sub-process the entity ID filter is dropped by passing null, so the
                // instance is matched on its ID alone through the entity mapping join.
                DataObject flowInstanceDO = getFlowInstanceDO(flowInstanceID, forSubProcess ? null : workFlowExecutionIO.entityID);
                // Only the live FlowInstance table is checked here; when no row matched, or the
                // rows came from the archive table, the data keeps no instance DO and no stored
                // data. getFlowStoredDataFromDB also reads Arc_FlowInstance.
                if (flowInstanceDO.containsTable("FlowInstance")) {
                    flowInstanceData.setFlowInstanceDO(flowInstanceDO);
                    String instanceData = (String) flowInstanceDO.getFirstValue("FlowInstance", "INSTANCE_DATA");
                    // Stored data is built only when INSTANCE_DATA is set, from the instance row
                    // together with the instance's ForkStatements rows.
                    if (instanceData != null) {
                        flowInstanceData.setStoredData(FlowInstanceData.StoredData.getNewStoredData(flowInstanceDO.getFirstRow("FlowInstance"), flowInstanceDO.getRowsAsStream("ForkStatements")));
                    }
                }
            }

            // A null flow ID yields an empty result even when instance rows were loaded above, so
            // that loaded instance data is discarded.
            if (flowID != null) {
                FlowGraphData flowGraphData = getFlowGraphDataForID(flowID);
                if (flowGraphData != null) {
                    flowInstanceData.setFlowGraphData(flowGraphData)
                            .setFlowInstanceID(flowInstanceID);

                    WF_LOGGER.log("Matching Workflow ID - {0}, Name - {1}", new Object[]{flowGraphData.getId(), flowGraphData.getName()});

                    return Optional.of(flowInstanceData);
                }
            }
            return Optional.empty();
        } catch (Exception e) {
            WF_LOGGER.logSevere("Exception occurred while fetching flow instance data - ", e);
            throw new WorkFlowException(e, false, e.getMessage());
        }

    }

    /**
     * Returns stored data for the instance, reading the live table first and the archive table
     * second; a null ID, or no row in either table, yields a new empty StoredData, never null. A
     * non-null entityID restricts the match to that entity's mapping row.
     */
    public FlowInstanceData.StoredData getFlowStoredDataFromDB(Long flowInstanceID, Long entityID) throws Exception {
        if (flowInstanceID != null) {
            DataObject flowInstanceDO = getFlowInstanceDO(flowInstanceID,entityID);
            if (flowInstanceDO.containsTable("FlowInstance")) {
                return FlowInstanceData.StoredData.getNewStoredData(flowInstanceDO.getFirstRow("FlowInstance"), flowInstanceDO.getRowsAsStream("ForkStatements"));
            } else if (flowInstanceDO.containsTable("Arc_FlowInstance")) {
                return FlowInstanceData.StoredData.getNewStoredData(flowInstanceDO.getFirstRow("Arc_FlowInstance"), flowInstanceDO.getRowsAsStream("ForkStatements"));
            }
        }
        return new FlowInstanceData.StoredData();
    }

    /**
     * Reads the flow_instance.id binding and converts its value through toString, so both numeric
     * and string values parse; a null binding gives null, and a non-numeric string throws
     * NumberFormatException.
     */
    protected Long getFlowInstanceID(){
        Long flowInstanceID = null;
        BaseType flowInstanceIDBaseType = workFlowExecutionIO.bindings.getValue(new Variable("flow_instance.id"));
        if (!flowInstanceIDBaseType.isNull())
            flowInstanceID = Long.valueOf(flowInstanceIDBaseType.getValue().toString());
        return flowInstanceID;
    }

    /**
     * Starts from the workflow ID on the new bean, then lets the association mode override it:
     * "template" always replaces it with getFlowIDForTemplate's result, "default" replaces it for
     * ADD and UPDATE, and any other mode keeps the bean value. Any exception is logged and the ID
     * reached so far is returned instead of failing the request.
     */
    protected Long getMatchingFlowID() {
        Long workflowID = null;
        EntityBeanObject oldBean = (EntityBeanObject) workFlowExecutionIO.bindings.getOldEntityObject();
        EntityBeanObject newBean = (EntityBeanObject) workFlowExecutionIO.bindings.getNewEntityObject();
        FlowBuilderConfig flowBuilderConfig = (FlowBuilderConfig) entityRuleConfig;
        WorkFlowTransientObject workFlowTransientObject = WorkFlowRuleUtil.getWorkFlowTransientObjFromAPIRequest(APIContext.getAPIRequest());

        try {
            // A null new bean, or a null "workflow" value on it, leaves the ID null at this point.
            if (newBean != null && !newBean.isNull("workflow"))
                workflowID = newBean.getJSONObject("workflow").getLong("id");

            // Example for mode "default" on UPDATE: old bean workflow 42 with no operation gives
            // 42; "associate_workflow" gives the module default; "dissociate_workflow" gives null.
            // The new bean's workflow value plays no part in this branch.
            switch (flowBuilderConfig.getWorkflow_association()) {
                case "template":
                    workflowID = getFlowIDForTemplate(oldBean, newBean);
                    break;

                case "default":
                    // On ADD with mode "default" the module's default workflow replaces whatever
                    // workflow the new bean carried; operations other than ADD and UPDATE keep the
                    // new bean's value.
                    Long defaultWFId = ((FlowBuilderUtil) FlowBuilderUtil.getInstance(workFlowExecutionIO.currentEntityName).get()).getDefaultWorkFlow(WorkFlowRuleUtil.getModuleId(workFlowExecutionIO.currentEntityName));
                    if (EntityOperation.ADD.equals(workFlowExecutionIO.entityOperation))
                        workflowID = defaultWFId;
                    else if (EntityOperation.UPDATE.equals(workFlowExecutionIO.entityOperation)) {
                        workflowID = !oldBean.isNull("workflow") ? Long.valueOf(oldBean.getJSONObject("workflow").getLong("id")) : null;
                        String operation = workFlowTransientObject.getWorkflowConvOperation();
                        if (operation != null) {
                            if ("associate_workflow".equals(operation)) {
                                workflowID = defaultWFId;
                            } else if ("dissociate_workflow".equals(operation)) {
                                workflowID = null;
                            }
                        }
                    }
                    break;

                default:
                    break;
            }
        } catch (Exception e) {
            WF_LOGGER.logSevere("Exception occurred while getting matching flow id - ", e);
        }
        return workflowID;
    }

    /**
     * Returns the workflow to use when workflows are tied to templates. It maps the new bean's
     * template to its workflow, and on UPDATE compares old and new template and workflow to decide
     * whether to keep, switch or clear the association. Any operation other than ADD or UPDATE
     * returns null.
     */
    private Long getFlowIDForTemplate(EntityBeanObject oldBean, EntityBeanObject newBean){
        Long wfId = null;
        Long newTempID = null;
        Long newWfId = null;
        WorkFlowTransientObject workFlowTransientObject = WorkFlowRuleUtil.getWorkFlowTransientObjFromAPIRequest(APIContext.getAPIRequest());
        String operation = workFlowTransientObject.getWorkflowConvOperation();
        // The template field is resolved by name on the bound entity, so both beans are read
        // through the same Field.
        Field templateField = EntityFields.getFieldByName(workFlowExecutionIO.bindings.getEntity(), entityRuleConfig.getTemplate_field().getName());

        if (newBean != null) {
            // With a null new bean, both the new template ID and its workflow stay null.
            newTempID = newBean.getEntityBeanObject(templateField).getId();
            newWfId = ((FlowBuilderUtil) FlowBuilderUtil.getInstance(workFlowExecutionIO.currentEntityName).get()).getWorkFlowIDFromTemplate(newTempID);
        }

        // On ADD the template's workflow is used directly, which is null when the template maps to
        // none.
        if (EntityOperation.ADD.equals(workFlowExecutionIO.entityOperation))
            wfId = newWfId;
        else if (EntityOperation.UPDATE.equals(workFlowExecutionIO.entityOperation)) {
            Long oldTempID = oldBean.getEntityBeanObject(templateField).getId();
            // The currently associated workflow is the default result; the branches below only
            // change it.
            Long oldWfId = !oldBean.isNull("workflow") ? Long.valueOf(oldBean.getJSONObject("workflow").getLong("id")) : null;
            wfId = oldWfId;
            boolean isTemplateChanged = !Objects.equals(oldTempID, newTempID);
            boolean isWorkFlowChanged = !Objects.equals(oldWfId, newWfId);
            if (isTemplateChanged) {
                // Since && binds before ||, a changed template switches workflow when both
                // workflows exist and differ, or when only the new one exists; that switch also
                // flags a flow reset. Example: old 10, new 20 gives 20 with reset; old null, new
                // 20 gives 20 with reset; old 10, new null gives null; old 10, new 10 keeps 10
                // without reset; both null stays null.
                if (oldWfId != null && newWfId != null && isWorkFlowChanged || oldWfId == null && newWfId != null) {
                    // Sets the reset-flow flag on the request's transient object, which is shared
                    // with the rest of the request.
                    workFlowTransientObject.setResetFlow(true);
                    wfId = newWfId;
                } else if (oldWfId != null && newWfId == null) {
                    wfId = null;
                }

            } else {
                // With the template unchanged, an explicit associate takes the template's workflow
                // and dissociate clears it; with no operation, the new bean's own workflow value
                // is used, or null when it has none.
                if (operation != null) {
                    if ("associate_workflow".equals(operation)) {
                        wfId = newWfId;
                    } else if ("dissociate_workflow".equals(operation)) {
                        wfId = null;
                    }
                } else {
                    wfId = !newBean.isNull("workflow") ? Long.valueOf(newBean.getJSONObject("workflow").getLong("id")) : null;
                }
            }
        }
        return wfId;
    }

    /**
     * Checks an associate or dissociate request against the workflow currently on the record (the
     * workflow.id binding) and the one resolved for it. Associate fails when a workflow is already
     * present or none could be resolved; dissociate fails when none is present; any other action
     * passes. Each failure throws a WorkFlowException wrapping an SDPAPIException with code 4020
     * and a message key.
     */
    public void authorizeWorkFlowActions(String workflowAction, Long matchingFlowId) {
        Long workflowId = null;
        BaseType workflowIdBaseType = workFlowExecutionIO.bindings.getValue(new Variable("workflow.id"));
        if (!workflowIdBaseType.isNull())
            workflowId = Long.valueOf(workflowIdBaseType.getValue().toString());

        WF_LOGGER.logFine("Authorizing workflow actions. workflow action - {0}, workflow id from bean - {1}, matching flow id - {2}", new Object[]{workflowAction, workflowId, matchingFlowId});

        if (workflowAction != null) {
            if ("associate_workflow".equals(workflowAction)) {
                if (workflowId != null) {
                    WF_LOGGER.logFine("Workflow Already associated. Workflow ID : " + workflowId);
                    throw new WorkFlowException(new SDPAPIException("wf.asso.already", 4020), true, null);
                } else if (matchingFlowId == null) {
                    String workflowAssociation = ((FlowBuilderConfig)entityRuleConfig).getWorkflow_association();
                    // The failure message key depends on the association mode, which separates a
                    // template without a workflow from a module without a default one.
                    String failureMessage = "template".equals(workflowAssociation) ? "temp.wf.asso" : "nodefault.wf.msg";
                    WF_LOGGER.logFine("Workflow not configured.");
                    throw new WorkFlowException(new SDPAPIException(failureMessage, 4020), true, null);
                }
            } else if ("dissociate_workflow".equals(workflowAction)) {
                if (workflowId == null) {
                    WF_LOGGER.logFine("workflowId is null. Cannot dissociate.");
                    throw new WorkFlowException(new SDPAPIException("sdp.common.noworkflow", 4020), true, null);
                }
            }
        }
    }

    /**
     * Returns the graph for a flow, cached per flow ID under the config's instance cache key. On a
     * miss the flow rows are queried, the graph is built and its fork paths are labelled, and then
     * it is marked read-only and cached together with the names of the tables it was built from.
     * When no Flow_Builder row exists, the fresh unpopulated object is returned and nothing is
     * cached, so the next call queries again.
     */
    public FlowGraphData getFlowGraphDataForID(Long flowID) throws Exception {
        FlowGraphData flowGraphData = (FlowGraphData) CacheUtil.getFromLRUCache(entityRuleConfig.getInstanceCacheKey(), flowID);
        if (flowGraphData == null) {
            long startTime = System.currentTimeMillis();

            flowGraphData = new FlowGraphData(workFlowExecutionIO.currentEntityName, flowID);
            DataObject flowDO = getFlowBuilderDO(flowID);
            if (flowDO != null && flowDO.containsTable("Flow_Builder")) {
                // Flow ID, name, state field and the optional SETTINGS JSON come from this row;
                // the action factory class is set to this object's runtime class, so partial
                // statements of the graph are later completed by the same factory type, and the
                // graph is flagged as partial action data.
                Row workflowRow = flowDO.getRow("Flow_Builder");

                // the flow's own state field takes precedence over the configured one
                String stateField = workflowRow.getString("STATE_FIELD_API_KEY");
                if(stateField == null)
                    stateField = ((FlowBuilderConfig)entityRuleConfig).getStateFieldName();

                ((FlowGraphData) flowGraphData.setId((Long) workflowRow.get("ID"))
                        .setName(workflowRow.get("NAME").toString()))
                        .setActionFactoryClass(((Class<ActionFactory>) Class.forName(this.getClass().getCanonicalName())))
                        .setIsPartialActionData(true)
                        .setStateFieldName(stateField)
                        .addSettingsJSON(workflowRow.get("SETTINGS")!=null ? new JSONObject(workflowRow.getString("SETTINGS")) : null);

                // These are the six tables the graph query reads; they are handed to the cache
                // together with the graph.
                List tables = new ArrayList(){{
                    add("Flow_Builder");
                    add("Flow_Statement");
                    add("Flow_Statement_Attribute");
                    add("Flow_Statement_Connector");
                    add("Flow_Statement_Connector_Attribute");
                    add("Transition");
                }};

                // Statements and connectors must be built before path IDs are assigned, because
                // the path walk follows connectors between built statements; marking read-only
                // comes last so both steps can still write.
                constructStatementsAndConnectors(flowDO, flowGraphData);
                assignPathIdsToForkedConnectors(flowGraphData);
                flowGraphData.markAsReadOnly(true);

                CacheUtil.addToLRUCache(entityRuleConfig.getInstanceCacheKey(), flowID, flowGraphData, tables);
                WF_LOGGER.log("Time taken to construct FlowGraphData for cacheKey :: {0}  and flowID :: {1} is {2} ms", new Object[]{entityRuleConfig.getInstanceCacheKey(), flowID, System.currentTimeMillis() - startTime});
            }
        }

        WF_LOGGER.logFine("Flow Graph data - {0}", flowGraphData);

        return flowGraphData;
    }

    /**
     * Builds and runs one query for a flow instance: the instance row joined to the entity mapping
     * table, the execution history table and, for the live table only, ForkStatements. A reference
     * module starting with "archive_" switches to the archive mapping and history tables and to
     * Arc_FlowInstance. The result holds no instance table when nothing matched.
     */
    public DataObject getFlowInstanceDO(Long flowInstanceID,Long entityID) throws Exception {
        FlowBuilderConfig flowConfig = (FlowBuilderConfig) entityRuleConfig;

        WorkFlowTransientObject workFlowTransientObject = WorkFlowRuleUtil.getWorkFlowTransientObjFromAPIRequest(APIContext.getAPIRequest());
        // The transient object is allowed to be null here, in which case the live tables are used.
        String referenceModule = workFlowTransientObject != null ? workFlowTransientObject.getReferenceModule() : null;

        String mappingTableName = referenceModule != null && referenceModule.startsWith("archive_") ? flowConfig.getTableForArcEntityFlowMapping() : flowConfig.getTableForEntityFlowMapping();
        String executionHistoryTable = referenceModule != null && referenceModule.startsWith("archive_") ? flowConfig.getArcExecutionHistoryTableName() : flowConfig.getExecutionHistoryTableName();
        // The instance table follows from the chosen mapping table, so the archive mapping always
        // pairs with Arc_FlowInstance and the live mapping with FlowInstance.
        String instanceTable = mappingTableName.equals(((FlowBuilderConfig)entityRuleConfig).getTableForArcEntityFlowMapping()) ? "Arc_FlowInstance" : "FlowInstance";
        SelectQuery sql = new SelectQueryImpl(Table.getTable(instanceTable));

        // The mapping table is joined on the column behind the entity's flow_instance field, which
        // holds the instance ID.
        Field flowInstance = EntityFields.getFieldByName(Entity.getByName(workFlowExecutionIO.currentEntityName), "flow_instance");
        String[] flowInstanceIdCol = new String[]{"FLOW_INSTANCE_ID"};

        sql.addJoin(new Join(instanceTable, mappingTableName, flowInstanceIdCol, new String[]{flowInstance.getColumnName()}, 1));

        sql.addSelectColumn(Column.getColumn(instanceTable, "*"));
        if (instanceTable.equals("FlowInstance")) {
            sql.addJoin(new Join(instanceTable, "ForkStatements", flowInstanceIdCol, flowInstanceIdCol, 1));
            sql.addSelectColumn(Column.getColumn("ForkStatements", "*"));
        }
        sql.addJoin(new Join(instanceTable, executionHistoryTable, flowInstanceIdCol, flowInstanceIdCol, 1));

        sql.addSelectColumn(Column.getColumn(executionHistoryTable, "*"));
        sql.addSelectColumn(Column.getColumn(mappingTableName, "*"));

        Criteria crit = new Criteria(Column.getColumn(instanceTable, "FLOW_INSTANCE_ID"), flowInstanceID, 0);

        // With a null entity ID the query matches on the instance ID alone, as for sub-processes.
        if(entityID != null){
            crit = crit.and(new Criteria(Column.getColumn(mappingTableName, ((FlowBuilderConfig)entityRuleConfig).getEntityColumnForEntityFlowMapping()), entityID, 0));
        }
        sql.setCriteria(crit);

        return DataAccessUtil.getInstance().get(sql);
    }

    /**
     * Reads a whole flow definition in one query: the flow row, its statements and their
     * attributes, its connectors and their attributes, and each connector's Transition row. Only
     * statement and connector rows whose ISDELETED is false pass the criteria, so graph
     * construction sees live elements only.
     */
    protected DataObject getFlowBuilderDO(Long flowID) throws Exception {
        SelectQuery flowBuilderSelectQuery = new SelectQueryImpl(Table.getTable("Flow_Builder"));

        Join statementJoin = new Join("Flow_Builder", "Flow_Statement", new String[]{"ID"}, new String[]{"WORKFLOWID"}, 1);
        flowBuilderSelectQuery.addJoin(statementJoin);

        Join statementAttrJoin = new Join("Flow_Statement", "Flow_Statement_Attribute", new String[]{"STATEMENTID"}, new String[]{"STATEMENTID"}, 1);
        flowBuilderSelectQuery.addJoin(statementAttrJoin);

        Join connectorJoin = new Join("Flow_Builder", "Flow_Statement_Connector", new String[]{"ID"}, new String[]{"WORKFLOWID"}, 1);
        flowBuilderSelectQuery.addJoin(connectorJoin);

        Join connectorAttributesJoin = new Join("Flow_Statement_Connector", "Flow_Statement_Connector_Attribute", new String[]{"CONNECTORID"}, new String[]{"CONNECTORID"}, 1);
        flowBuilderSelectQuery.addJoin(connectorAttributesJoin);

        Join transitionJoin = new Join("Flow_Statement_Connector", "Transition", new String[]{"TRANSITIONID"}, new String[]{"TRANSITIONID"}, 1);
        flowBuilderSelectQuery.addJoin(transitionJoin);

        flowBuilderSelectQuery.addSelectColumn(Column.getColumn("Flow_Builder", "ID"));
        flowBuilderSelectQuery.addSelectColumn(Column.getColumn("Flow_Builder", "NAME"));
        flowBuilderSelectQuery.addSelectColumn(Column.getColumn("Flow_Builder", "ISDEFAULT"));
        flowBuilderSelectQuery.addSelectColumn(Column.getColumn("Flow_Builder", "TYPE"));
        flowBuilderSelectQuery.addSelectColumn(Column.getColumn("Flow_Builder", "STATE_FIELD_API_KEY"));
        flowBuilderSelectQuery.addSelectColumn(Column.getColumn("Flow_Builder", "SETTINGS"));

        flowBuilderSelectQuery.addSelectColumn(Column.getColumn("Flow_Statement", "STATEMENTID"));
        flowBuilderSelectQuery.addSelectColumn(Column.getColumn("Flow_Statement", "STATEMENTTYPEID"));
        flowBuilderSelectQuery.addSelectColumn(Column.getColumn("Flow_Statement", "ACTIONID"));
        flowBuilderSelectQuery.addSelectColumn(Column.getColumn("Flow_Statement", "NAME"));

        flowBuilderSelectQuery.addSelectColumn(Column.getColumn("Flow_Statement_Attribute", "STATEMENTID"));
        flowBuilderSelectQuery.addSelectColumn(Column.getColumn("Flow_Statement_Attribute", "ATTRIBUTEID"));
        flowBuilderSelectQuery.addSelectColumn(Column.getColumn("Flow_Statement_Attribute", "ATTRIBUTE_KEY"));
        flowBuilderSelectQuery.addSelectColumn(Column.getColumn("Flow_Statement_Attribute", "ATTRIBUTE_VALUE"));

        flowBuilderSelectQuery.addSelectColumn(Column.getColumn("Flow_Statement_Connector", "CONNECTORID"));
        flowBuilderSelectQuery.addSelectColumn(Column.getColumn("Flow_Statement_Connector", "ISDELETED"));
        flowBuilderSelectQuery.addSelectColumn(Column.getColumn("Flow_Statement_Connector", "SOURCE_PORT"));
        flowBuilderSelectQuery.addSelectColumn(Column.getColumn("Flow_Statement_Connector", "TARGET_PORT"));
        flowBuilderSelectQuery.addSelectColumn(Column.getColumn("Flow_Statement_Connector", "SOURCE_STATEMENTID"));
        flowBuilderSelectQuery.addSelectColumn(Column.getColumn("Flow_Statement_Connector", "TARGET_STATEMENTID"));
        flowBuilderSelectQuery.addSelectColumn(Column.getColumn("Flow_Statement_Connector", "WORKFLOWID"));
        flowBuilderSelectQuery.addSelectColumn(Column.getColumn("Flow_Statement_Connector", "TRANSITIONID"));

        flowBuilderSelectQuery.addSelectColumn(Column.getColumn("Flow_Statement_Connector_Attribute", "CONNECTORID"));
        flowBuilderSelectQuery.addSelectColumn(Column.getColumn("Flow_Statement_Connector_Attribute", "ATTRIBUTEID"));
        flowBuilderSelectQuery.addSelectColumn(Column.getColumn("Flow_Statement_Connector_Attribute", "ATTRIBUTE_KEY"));
        flowBuilderSelectQuery.addSelectColumn(Column.getColumn("Flow_Statement_Connector_Attribute", "ATTRIBUTE_VALUE"));

        flowBuilderSelectQuery.addSelectColumn(Column.getColumn("Transition", "TRANSITIONID"));
        flowBuilderSelectQuery.addSelectColumn(Column.getColumn("Transition", "NAME"));
        flowBuilderSelectQuery.addSelectColumn(Column.getColumn("Transition", "HELP_TEXT"));
        flowBuilderSelectQuery.addSelectColumn(Column.getColumn("Transition", "HAS_BEFORE"));
        flowBuilderSelectQuery.addSelectColumn(Column.getColumn("Transition", "HAS_DURING"));
        flowBuilderSelectQuery.addSelectColumn(Column.getColumn("Transition", "HAS_AFTER"));

        Criteria flowBuilderCrit = new Criteria(Column.getColumn("Flow_Builder", "ID"), flowID, 0);

        // ignore deleted Flow statements/connectors
        Criteria inactiveElementsCrit = new Criteria(Column.getColumn("Flow_Statement", "ISDELETED"), false, 0);
        inactiveElementsCrit = inactiveElementsCrit.and(new Criteria(Column.getColumn("Flow_Statement_Connector", "ISDELETED"), false, 0));

        flowBuilderSelectQuery.setCriteria(flowBuilderCrit.and(inactiveElementsCrit));

        DataObject flowDO = DataAccessUtil.getInstance().get(flowBuilderSelectQuery);

        return flowDO;
    }

    /**
     * Builds the graph in two passes. Statement attributes are grouped into a map per statement
     * ID, then each statement row becomes a typed statement registered on the graph; connector
     * attributes are grouped the same way, then each connector row is wired between statements
     * already registered. Every statement therefore has to exist before any connector is
     * processed.
     */
    protected void constructStatementsAndConnectors(DataObject flowDO, FlowGraphData graphData) throws Exception {
        Map<Long, WFStatement.STATEMENT_TYPES> statementTypes = WFStatement.STATEMENT_TYPES.getAllStatementTypes();

        Iterator<Row> statementAttrRows = flowDO.getRows("Flow_Statement_Attribute");
        HashMap<Long, HashMap<String, String>> statementAttrMap = new HashMap<>();
        while (statementAttrRows.hasNext()) {
            Row statementAttrRow = statementAttrRows.next();
            Long statementID = statementAttrRow.getLong("STATEMENTID");
            // getOrDefault followed by put groups key/value pairs per statement; a key repeated
            // for the same statement keeps the value of the last row read.
            HashMap<String, String> attrMap = statementAttrMap.getOrDefault(statementID, new HashMap<>());
            attrMap.put(statementAttrRow.getString("ATTRIBUTE_KEY"), statementAttrRow.getString("ATTRIBUTE_VALUE"));
            statementAttrMap.put(statementID, attrMap);
        }

        Iterator<Row> statementRows = flowDO.getRows("Flow_Statement");
        while (statementRows.hasNext()) {
            Row statementRow = statementRows.next();
            Long statementID = statementRow.getLong("STATEMENTID");
            String statementName = statementRow.getString("NAME");

            WFStatement.STATEMENT_TYPES statementType = statementTypes.get(statementRow.getLong("STATEMENTTYPEID"));
            HashMap<String, String> statementAttrs = statementAttrMap.get(statementID);

            WFStatement statement = null;
            // START and END also register themselves as state statements; FORK and JOIN are built
            // inline; any other type becomes an action statement only when its type says it is
            // one, otherwise the row yields no statement.
            switch (statementType) {
                case START -> statement = createStartStatement(graphData, statementID, statementAttrs);
                case END -> statement = createEndStatement(graphData, statementID);
                case STATE, STAGE -> statement = createStateStatement(graphData, statementID, statementName, statementAttrs);
                case IF, WAIT_FOR -> statement = createConditionStatement(graphData, statementID, statementName, statementAttrs, statementType, statementRow);
                case SWITCH -> statement = createSwitchStatement(graphData, statementID, statementAttrs);
                case FORK -> statement = new WFStatement.ForkStatement(workFlowExecutionIO.currentEntityName);
                // A missing wait_for_all_paths attribute gives Boolean.parseBoolean(null), which
                // is false, so the join then does not wait for all inputs.
                case JOIN -> statement = new WFStatement.JoinStatement(workFlowExecutionIO.currentEntityName).setWaitForAllInputsToComplete(Boolean.parseBoolean(statementAttrs.get(FlowBuilderAttributes.FLOW_STATEMENT_ATTRIBUTES.wait_for_all_paths.toString())));

                default -> {
                    if (statementType.isActionStatement())
                        statement = createActionStatement(graphData, statementID, statementRow.getLong("ACTIONID"), statementType, statementAttrs);
                }
            }

            // Only built statements are registered; ID and name are set here so every factory
            // result carries them.
            if (statement != null) {
                statement.setId(statementID);
                statement.setName(statementName);
                graphData.addStatement(statement.getId(), statement);

                // has_failure_option must be the string "true" (any case) to enable the failure
                // option; the await completion and await overdue values are JSON objects, read
                // again when connectors leaving an SDP action are wired.
                if (statementAttrs.containsKey(FlowBuilderAttributes.FLOW_STATEMENT_ATTRIBUTES.has_failure_option.toString()) && Boolean.parseBoolean(statementAttrs.get(FlowBuilderAttributes.FLOW_STATEMENT_ATTRIBUTES.has_failure_option.toString())))
                    statement.setHasFailureOption(true);
                if (statementAttrs.containsKey(FlowBuilderAttributes.FLOW_STATEMENT_ATTRIBUTES.await_action_completion.toString()))
                    statement.setAwaitActionCompletion(new JSONObject(statementAttrs.get(FlowBuilderAttributes.FLOW_STATEMENT_ATTRIBUTES.await_action_completion.toString())));
                if (statementAttrs.containsKey(FlowBuilderAttributes.FLOW_STATEMENT_ATTRIBUTES.await_action_overdue.toString())) {
                    statement.setAwaitActionOverdue(new JSONObject((statementAttrs.get(FlowBuilderAttributes.FLOW_STATEMENT_ATTRIBUTES.await_action_overdue.toString()))));
                }
                if (statementAttrs.containsKey(FlowBuilderAttributes.FLOW_STATEMENT_ATTRIBUTES.help_text.toString())) {
                    statement.setHelpText(statementAttrs.get(FlowBuilderAttributes.FLOW_STATEMENT_ATTRIBUTES.help_text.toString()));
                }
            }
        }

        Iterator<Row> connectorAttrRows = flowDO.getRows("Flow_Statement_Connector_Attribute");
        HashMap<Long, HashMap<String, String>> connectorAttrMap = new HashMap<>();
        while (connectorAttrRows.hasNext()) {
            Row connectorAttrRow = connectorAttrRows.next();
            Long connectorID = connectorAttrRow.getLong("CONNECTORID");
            HashMap<String, String> attrMap = connectorAttrMap.getOrDefault(connectorID, new HashMap<>());
            attrMap.put(connectorAttrRow.getString("ATTRIBUTE_KEY"), connectorAttrRow.getString("ATTRIBUTE_VALUE"));
            connectorAttrMap.put(connectorID, attrMap);
        }

        Iterator<Row> connectorRows = flowDO.getRows("Flow_Statement_Connector");
        while (connectorRows.hasNext()) {
            Row connectorRow = connectorRows.next();
            Long connectorID = connectorRow.getLong("CONNECTORID");
            Long transitionId = connectorRow.getLong("TRANSITIONID");
            HashMap<String, String> connectorAttr = connectorAttrMap.get(connectorID);

            WFStatement.Connector connector = null;
            // A connector without a transition ID is an automatic connector; one with a transition
            // ID becomes a TransitionConnector filled from its joined Transition row.
            Boolean isAuto = (transitionId == null);

            // Both ends are looked up among the statements registered in the first pass; ports are
            // parsed from the stored port strings, with the flag telling constructPort which side
            // it is.
            WFStatement sourceStatement = graphData.getStatement(connectorRow.getLong("SOURCE_STATEMENTID"));
            WFStatement targetStatement = graphData.getStatement(connectorRow.getLong("TARGET_STATEMENTID"));
            WFStatement.Port sourcePort = constructPort(sourceStatement, connectorRow.getString("SOURCE_PORT"), true);
            WFStatement.Port targetPort = constructPort(targetStatement, connectorRow.getString("TARGET_PORT"), false);

            if (isAuto) {
                connector = new WFStatement.Connector(connectorID, sourceStatement, targetStatement, sourcePort, targetPort);
            } else {
                flowDO.getRow("Flow_Statement_Connector", new Criteria(Column.getColumn("Flow_Statement_Connector", "CONNECTORID"), connectorID, 0));
                Row transitionRow = flowDO.getRow("Transition", new Criteria(Column.getColumn("Transition", "TRANSITIONID"), transitionId, 0));

                WFStatement.TransitionConnector transition = new WFStatement.TransitionConnector(connectorID, transitionId, sourceStatement, targetStatement, sourcePort, targetPort);
                transition.setHasBeforeConfig(transitionRow.getBoolean("HAS_BEFORE"));
                transition.setHasDuringConfig(transitionRow.getBoolean("HAS_DURING"));
                transition.setHasAfterConfig(transitionRow.getBoolean("HAS_AFTER"));
                transition.setTransitionName(transitionRow.getString("NAME"));
                transition.setHelpText(transitionRow.getString("HELP_TEXT"));
                // The transition stays partial when any before, during or after configuration
                // exists, so buildActionDetail loads that configuration later; otherwise it is
                // already complete.
                if(transition.hasBeforeConfig() || transition.hasDuringConfig() || transition.hasAfterConfig())
                    transition.setIsPartialActionData(true);
                connector = transition;

                // adding common link source to transition
                if (connectorAttr != null && connectorAttr.containsKey(FlowBuilderAttributes.FLOW_CONNECTOR_ATTRIBUTES.common_link_sources.toString())) {
                    // The attribute is a JSON array of objects carrying statement.id; each listed
                    // statement also gets this transition as an outgoing connector on the same
                    // source port, so one transition can leave several statements. Example:
                    // [{"statement":{"id":"7"}}] makes statement 7 a common source.
                    JSONArray sourcesArr = new JSONArray(connectorAttr.get(FlowBuilderAttributes.FLOW_CONNECTOR_ATTRIBUTES.common_link_sources.toString()));
                    long sourcesArrLen = sourcesArr.length();
                    for (int i = 0; i < sourcesArrLen; i++) {
                        WFStatement commonConnectedSourcestmt = graphData.getStatement(Long.valueOf(sourcesArr.getJSONObject(i).getJSONObject("statement").get("id").toString()));
                        transition.addCommonSource(commonConnectedSourcestmt, sourcePort);
                        commonConnectedSourcestmt.addOutgoingPortAndConnector(sourcePort, transition);
                    }
                }
            }

            // After the source port gets the connector, the source's awaiting signals are set by
            // type: SDP actions add one signal per enabled await port, timers wait for ENDED or
            // ABORTED, and approvals for APPROVED or DENIED, the list being replaced for each
            // connector.
            sourceStatement.addOutgoingPortAndConnector(sourcePort, connector);
            switch (sourceStatement.getStatementType()) {
                case SDP_ACTION -> {
                    DefaultSignal potentialDefaultSignal = DefaultSignal.getValueForString(sourcePort.toString());
                    // An SDP action waits on a signal only when the port's string maps to a
                    // DefaultSignal and either the port type is COMPLETED with await completion
                    // enabled, or the port is OVERDUE with await overdue enabled; a missing
                    // is_enabled counts as false through optBoolean.
                    if (potentialDefaultSignal != null && (WFStatement.DEFAULT_PORTS.COMPLETED == sourcePort.getPortType() && sourceStatement.awaitActionCompletion().optBoolean("is_enabled") || WFStatement.DEFAULT_PORTS.OVERDUE == sourcePort && sourceStatement.awaitActionOverdue().optBoolean("is_enabled"))) {
                        ((WFStatement.ActionStatement) sourceStatement).addAwaitingSignal(potentialDefaultSignal);
                    }
                }
                case TIMER -> ((WFStatement.ActionStatement) sourceStatement).setAwaitingSignals(Arrays.asList(new Signal[]{DefaultSignal.ENDED, DefaultSignal.ABORTED}));
                case APPROVAL -> ((WFStatement.ActionStatement) sourceStatement).setAwaitingSignals(Arrays.asList(new Signal[]{DefaultSignal.APPROVED, DefaultSignal.DENIED}));
                default -> {
                }
            }

            // The target side is wired last, and then the connector is stored on the graph with
            // its auto flag.
            targetStatement.addIncomingPortAndConnector(targetPort, connector);

            graphData.addFlowConnector(connectorID, connector.setAuto(isAuto));
        }
    }

    /**
     * Turns a stored port string into a port: the first "output_" or "input_" prefix is removed, a
     * default port of that name is used when one exists, and otherwise the statement type decides.
     */
    protected WFStatement.Port constructPort(WFStatement statement, String portStr, boolean isSourcePort) {
        if (isSourcePort)
            portStr = portStr.replaceFirst("output_", "");
        else
            portStr = portStr.replaceFirst("input_", "");

        WFStatement.Port port = WFStatement.DEFAULT_PORTS.getValueForString(portStr);
        if (port == null) {
            WFStatement.STATEMENT_TYPES type = statement.getStatementType();

            // States with a sub-state field get a field port keyed by the numeric status ID, and
            // other states fall back to the generic output or input port; a non-numeric string
            // here throws NumberFormatException.
            if (type == WFStatement.STATEMENT_TYPES.STAGE || type == WFStatement.STATEMENT_TYPES.STATE) {
                WFStatement.State stateStatement = (WFStatement.State) statement;
                if (stateStatement.hasSubState())
                    port = stateStatement.constructFieldPort(workFlowExecutionIO, new Long(portStr));
                else
                    port = isSourcePort ? WFStatement.DEFAULT_PORTS.OUTPUT : WFStatement.DEFAULT_PORTS.INPUT;
            } else if (statement.getStatementType() == WFStatement.STATEMENT_TYPES.IF) {
                // For IF statements a source port named "No", in any case, is the failure branch,
                // and every other source name is the normal output.
                port = isSourcePort ? ("No".equalsIgnoreCase(portStr) ? WFStatement.DEFAULT_PORTS.FAILURE : WFStatement.DEFAULT_PORTS.OUTPUT) : WFStatement.DEFAULT_PORTS.INPUT;
            } else if (statement.getStatementType() == WFStatement.STATEMENT_TYPES.SWITCH) {
                WFStatement.SwitchStatement switchStatement = (WFStatement.SwitchStatement) statement;
                // Switch ports carry the switch field and the option ID, which must be numeric.
                port = new WFStatement.FieldPort(switchStatement.getField(), new Long(portStr));
            } else if (statement.getStatementType() == WFStatement.STATEMENT_TYPES.APPROVAL) {
                // Approval source ports are compared against the string of the denied value; any
                // other name counts as approved.
                port = isSourcePort ? (MultiLevelApprovalUtil.denied.toString().equals(portStr) ? WFStatement.DEFAULT_PORTS.DENIED : WFStatement.DEFAULT_PORTS.APPROVED) : WFStatement.DEFAULT_PORTS.INPUT;
            } else {
                port = isSourcePort ? WFStatement.DEFAULT_PORTS.OUTPUT : WFStatement.DEFAULT_PORTS.INPUT;
            }
        }
        return port;
    }

    /**
     * Registers the start statement both as a state statement and as the graph's main start.
     */
    protected WFStatement createStartStatement(FlowGraphData graphData, Long statementID, HashMap<String, String> statementAttrs) {
        WFStatement.StartStatement startStatement = new WFStatement.StartStatement(workFlowExecutionIO.currentEntityName);
        startStatement.setId(statementID);
        graphData.addStateStatement(startStatement).addMainStartStatement(startStatement);
        return startStatement;
    }

    /**
     * Registers the end statement both as a state statement and as an end statement of the graph.
     */
    protected WFStatement createEndStatement(FlowGraphData graphData, Long statementID) {
        WFStatement.EndStatement endStatement = new WFStatement.EndStatement(workFlowExecutionIO.currentEntityName);
        endStatement.setId(statementID);
        graphData.addStateStatement(endStatement).addEndStatement(endStatement);
        return endStatement;
    }

    /**
     * Builds the statement for IF and WAIT_FOR from the condition_type attribute. "criteria" gives
     * a field criteria condition; the two custom-function types read the statement's ACTIONID and
     * look up its custom function through WFRuleCFMapping. In every other case, including a null
     * ACTIONID or no mapping row, a ConditionStatement keeping FALSE_CONDITION is returned,
     * flagged as wait-for when the type is WAIT_FOR.
     */
    protected WFStatement createConditionStatement(FlowGraphData graphData, Long statementID,String statementName, HashMap<String,String> statementAttrs, WFStatement.STATEMENT_TYPES statementType,Row statementRow) throws Exception {
        WorkFlowCondition condition = WorkFlowCondition.FALSE_CONDITION;
        String conditionType = statementAttrs.get(FlowBuilderAttributes.FLOW_STATEMENT_ATTRIBUTES.condition_type.toString());
        if (conditionType.equals(FlowBuilderAttributes.FLOW_STATEMENT_ATTRIBUTES.criteria.toString())) {
            condition = getFieldCriteria(new JSONArray(statementAttrs.get(FlowBuilderAttributes.FLOW_STATEMENT_ATTRIBUTES.criteria.toString())));
            // WAIT_FOR and IF use the same criteria condition and differ only in the statement
            // class.
            if(statementType == WFStatement.STATEMENT_TYPES.WAIT_FOR){
                return new WFStatement.WaitForStatement(workFlowExecutionIO.currentEntityName, condition);
            } else {
                return new WFStatement.ConditionStatement(workFlowExecutionIO.currentEntityName, condition);
            }
        } else if(conditionType.equals("criteria_custom_function") ||
                conditionType.equals("callback_custom_function")){
            Long actionID = statementRow.getLong("ACTIONID");
            if(actionID != null){
                SelectQuery ruleSelectQuery = new SelectQueryImpl(Table.getTable("WFRuleCFMapping"));
                ruleSelectQuery.addSelectColumn(Column.getColumn("WFRuleCFMapping", "WFRULEACTIONID"));
                ruleSelectQuery.addSelectColumn(Column.getColumn("WFRuleCFMapping", "CFDETAILID"));
                ruleSelectQuery.addSelectColumn(Column.getColumn("WFRuleCFMapping", "WFRULECFMAPPINGID"));

                ruleSelectQuery.setCriteria(new Criteria(Column.getColumn("WFRuleCFMapping", "WFRULEACTIONID"), actionID, 0));
                DataObject ruleActionDO = DataAccessUtil.getInstance().get(ruleSelectQuery);
                if (ruleActionDO.containsTable("WFRuleCFMapping")) {
                    Row actionRow = ruleActionDO.getRow("WFRuleCFMapping");
                    Long customFunctionID = actionRow.getLong("CFDETAILID");

                    if(conditionType.equals("criteria_custom_function")){
                        // The dispatcher is looked up for the CUSTOM_FUNCTION action type and the
                        // inherited flowType; the resulting action detail carries the statement,
                        // the mapping table name and the function ID so that the condition runs
                        // that custom function.
                        Class actionDispatcherClass  = entityRuleConfig.getActionDispatcherClass(WorkFlowConfig.ActionType.CUSTOM_FUNCTION, flowType);
                        ExternalActionDispatcher.ExternalActionDetail externalActionDetail = new ExternalActionDispatcher.ExternalActionDetail(entityRuleConfig.getModule(), WorkFlowConfig.ActionType.CUSTOM_FUNCTION, actionDispatcherClass);
                        externalActionDetail.setCustomFunctionActionDetail(statementID,statementName,"WFRuleCFMapping",customFunctionID);
                        condition = new ExternalCriteria(externalActionDetail);
                        if(statementType == WFStatement.STATEMENT_TYPES.WAIT_FOR){
                            return new WFStatement.WaitForStatement(workFlowExecutionIO.currentEntityName, condition);
                        } else {
                            return new WFStatement.ConditionStatement(workFlowExecutionIO.currentEntityName, condition);
                        }
                    } else {
                        //If Callback CF is configured.
                        condition = new WorkFlowCondition() {
                            @Override
                            public boolean evaluate(WorkFlowExecutionIO workFlowExecutionIO, VariableHolder bindings) throws Exception {
                                Optional<EntityInternalEvent> entityInternalEvent = workFlowExecutionIO.entityInternalEvent;
                                if(entityInternalEvent.isPresent() && entityInternalEvent.get() instanceof FlowEvent && ((FlowEvent)entityInternalEvent.get()).signalCapsule != null){
                                    SignalCapsule signalCapsule = ((FlowEvent)entityInternalEvent.get()).signalCapsule;
                                    return "custom_function".equalsIgnoreCase((String) signalCapsule.getSignalSource().getLeft()) && customFunctionID.equals(signalCapsule.getSignalSource().getRight());
                                }
                                return false;
                            }

                            @Override
                            public WorkFlowCacheObject markAsReadOnly(boolean readonly) {
                                return this;
                            }

                            @Override
                            public boolean isReadOnly() {
                                return true;
                            }
                        };

                        // The same callback condition serves as both the condition and the signal
                        // condition, and the statement can stop and continue in a schedule while
                        // it waits.
                        WFStatement.WaitForStatement waitForStmt = new WFStatement.WaitForStatement(workFlowExecutionIO.currentEntityName, customFunctionID);
                        waitForStmt.setCondition(condition).setSignalCondition(condition).setCanStopAndContinueInSchedule(true);
                        return waitForStmt;
                    }
                }
            }
        }

        return new WFStatement.ConditionStatement(workFlowExecutionIO.currentEntityName, condition, statementType == WFStatement.STATEMENT_TYPES.WAIT_FOR);

    }

    /**
     * A null or empty criteria array gives the empty condition built with TRUE. Otherwise a rule
     * bean for the current module supplies the context for a rule validator, and the criteria are
     * first rewritten by modifyRuleCriteria before being wrapped in a FieldCriteria.
     */
    protected WorkFlowCondition getFieldCriteria(JSONArray ruleCriteria) throws Exception {
        if (ruleCriteria != null && ruleCriteria.length() != 0) {
            Entity ruleEntity = entityRuleConfig.getRuleEntity(workFlowExecutionIO.invocationType);
            WFRuleBean ruleBean = (WFRuleBean) EntityBeanObject.getNewBeanObject(ruleEntity);
            ruleBean.setRuleModule(new JSONObject().put("id", WorkFlowRuleUtil.getModuleId(workFlowExecutionIO.currentEntityName)));
            ruleCriteria = ((WorkFlowRuleUtil) WorkFlowRuleUtil.getInstance(workFlowExecutionIO.currentEntityName).get()).modifyRuleCriteria(ruleCriteria);
            return new FieldCriteria(ruleCriteria, false, ((DefaultEntityHandler) ruleEntity.getHandlerInstance()).getRuleValidatorInstance(ruleEntity, null, ruleBean));
        }

        return WorkFlowCondition.getEmptyCondition(Boolean.TRUE);
    }

    /**
     * Builds a switch over one entity field, with one output field port per configured option; a
     * default option that names the DEFAULT port (any case) is not stored.
     */
    protected WFStatement createSwitchStatement(FlowGraphData graphData, Long statementID, HashMap<String, String> statementAttrs) throws Exception {
        WFStatement.SwitchStatement switchStatement = new WFStatement.SwitchStatement(workFlowExecutionIO.currentEntityName);
        // udf field names carry a prefix; only the part after the dot is the field name
        String fieldNameInDO = statementAttrs.get(FlowBuilderAttributes.FLOW_STATEMENT_ATTRIBUTES.field.toString());
        // Example: a stored name "udf_fields.txt1" becomes "txt1", while a name without the
        // prefix, such as "priority", is used as is.
        String fieldName = fieldNameInDO.startsWith("udf_") ? fieldNameInDO.split("\\.")[1]: fieldNameInDO;
        Field field = EntityFields.getFieldByName(Entity.getByName(workFlowExecutionIO.currentEntityName), fieldName);
        switchStatement.setField(field);

        if (statementAttrs.get("default_option") != null) {
            String defaultOptionName = statementAttrs.get("default_option");
            if (!WFStatement.DEFAULT_PORTS.DEFAULT.name().equalsIgnoreCase(defaultOptionName)) {
                switchStatement.setDefaultOption(defaultOptionName);
            }
        }

        // Options are a JSON array of objects with a numeric "id"; each becomes a FieldPort on the
        // switch field, matching the ports constructPort builds later for the same option IDs.
        if (statementAttrs.get("options") != null) {
            JSONArray optionsArr = new JSONArray(statementAttrs.get("options").toString());
            optionsArr.forEach(option -> {
                JSONObject optionJSON = new JSONObject(option.toString());
                switchStatement.addSwitchOutputPort(new WFStatement.FieldPort(switchStatement.getField(), new Long(optionJSON.getLong("id"))));
            });
        }
        return switchStatement;
    }

    /**
     * Builds a state or stage statement. With a state_value attribute the state is bound to the
     * graph's state field and the value's "id"; without it the state is identified by the
     * statement name. The sub-state field comes from the invocation's entityWorkFlowConfig, and
     * when it is set, each entry of "statuses" becomes a field port.
     */
    protected WFStatement createStateStatement(FlowGraphData graphData, Long statementID, String statementName, HashMap<String, String> statementAttrs) {

        FlowBuilderConfig config = (FlowBuilderConfig) workFlowExecutionIO.entityWorkFlowConfig;
        String stateFieldName = graphData.getStateFieldName();
        Long stateID = null;

        // state_value is a JSON object whose "id" is read as a string and parsed to a long.
        if (statementAttrs.containsKey(FlowBuilderAttributes.FLOW_STATEMENT_ATTRIBUTES.state_value.toString()) && stateID == null)
            stateID = Long.parseLong(new JSONObject(statementAttrs.get(FlowBuilderAttributes.FLOW_STATEMENT_ATTRIBUTES.state_value.toString())).getString("id"));

        boolean hasSubState = config.getSubStateFieldName() != null;
        WFStatement.State stateStatement = (stateID != null ? new WFStatement.State(workFlowExecutionIO.currentEntityName, stateFieldName, stateID, hasSubState) : new WFStatement.State(workFlowExecutionIO.currentEntityName, statementName));
        stateStatement.setId(statementID);
        graphData.addStateStatement(stateStatement);

        stateStatement.setId(statementID);
        if (hasSubState) {
            stateStatement.setSubStateField(config.getSubStateFieldName());

            if (statementAttrs.containsKey("statuses")) {
                JSONArray statusesArr = new JSONArray(statementAttrs.get("statuses"));
                long statusArrLen = statusesArr.length();
                for (int i = 0; i< statusArrLen; i++) {
                    // constructPort on this state returns a FieldPort through constructFieldPort
                    // because hasSubState is true, so the cast holds as long as the status ID is
                    // not the name of a default port.
                    stateStatement.addFieldPort((WFStatement.FieldPort) constructPort(stateStatement, statusesArr.getJSONObject(i).get("id").toString(), true));
                }
            }
        }

        // transitions_order is a JSON array of objects with "id"; IDs are read through toString,
        // so numbers and numeric strings both work, and the list keeps array order.
        if (statementAttrs.containsKey("transitions_order")) {
            JSONArray transitionsOrder = new JSONArray(statementAttrs.get("transitions_order"));
            List<Long> orderList = new ArrayList<>();
            transitionsOrder.forEach(transition -> {
                JSONObject transitionJSON = (JSONObject) transition;
                orderList.add(Long.valueOf(Long.parseLong(transitionJSON.get("id").toString())));
            });
            stateStatement.setTransitionsOrder(orderList);
        }

        return stateStatement;
    }

    /**
     * Creates only the skeleton of an action statement, holding the action ID; the action itself
     * is loaded when buildCompleteActionStatement runs. Types that allow it are marked to stop and
     * continue in a schedule.
     */
    protected WFStatement createActionStatement(FlowGraphData graphData, Long statementID, Long actionID, WFStatement.STATEMENT_TYPES statement_type, HashMap<String, String> statementAttrs) {
        WFStatement.ActionStatement actionStatement = new WFStatement.ActionStatement(workFlowExecutionIO.currentEntityName, statement_type, actionID);
        if(statement_type.isCanStopAndContinueInSchedule())
            actionStatement.setCanStopAndContinueInSchedule(true);
        return actionStatement;
    }

    /**
     * Creates a statement that runs another flow by ID and waits only for its ENDED signal.
     */
    protected WFStatement createSubProcessStatement(FlowGraphData graphData, Long statementID, Long subProcessFlowID, HashMap<String, String> statementAttrs) {
        WFStatement.SubProcessStatement subProcessStatement = new WFStatement.SubProcessStatement(workFlowExecutionIO.currentEntityName, subProcessFlowID);
        subProcessStatement.setSubProcessFlowId(subProcessFlowID);
        ArrayList<Signal> awaitingSignals = new ArrayList<>();
        awaitingSignals.add(DefaultSignal.ENDED);
        subProcessStatement.setAwaitingSignals(awaitingSignals);
        return subProcessStatement;
    }

    /**
     * Completes partial data on demand: data not marked partial is returned as is, action
     * statements and transitions are completed here, and everything else goes to the parent. For a
     * workflow rule, the parent builds the full rule, then a fresh instance of the same class is
     * created and given the partial rule's ID, cascading stack and condition plus the built rule's
     * actions, name, sub-rule flag, action entity, factory class and action type. Any failure is
     * logged and rethrown as a WorkFlowException.
     */
    @Override
    public ActionDetail buildActionDetail(ActionDetail partialData) {
        try {
            if(!partialData.isPartialActionData())
                return partialData;

            if (partialData instanceof WFStatement.ActionStatement) {
                return buildCompleteActionStatement((WFStatement.ActionStatement) partialData);
            } else if (partialData instanceof WFStatement.TransitionConnector) {
                return buildCompleteTransition((WFStatement.TransitionConnector) partialData);
            } else if (partialData instanceof WorkFlowRule.WorkFlowRuleDetail) {

                WorkFlowRule.WorkFlowRuleDetail workFlowRuleDetail = (WorkFlowRule.WorkFlowRuleDetail) partialData;
                WorkFlowRule.WorkFlowRuleDetail rule = super.buildWorkFlowRuleDetail(workFlowRuleDetail);
                // The rule class needs a public constructor taking the base entity name; otherwise
                // reflection throws and the failure is wrapped below.
                WorkFlowRule.WorkFlowRuleDetail clone = workFlowRuleDetail.getClass().getConstructor(String.class).newInstance(workFlowRuleDetail.getBaseEntityName());

                ((WorkFlowRule.WorkFlowRuleDetail) clone.setId(workFlowRuleDetail.getId()))
                        .setCascadingStack(workFlowRuleDetail.getCascadingStack())
                        .setWorkFlowCondition(workFlowRuleDetail.getWorkFlowCondition())
                        .setActionFactoryClass(workFlowRuleDetail.getActionFactoryClass());

                return ((WorkFlowRule.WorkFlowRuleDetail) ((WorkFlowRule.WorkFlowRuleDetail) clone.addAllActions(rule.getActions())
                        .setName(rule.getName())
                        .setIsSubRule(rule.isSubRule())
                        .setActionEntityName(rule.getActionEntityName()))
                        .setActionFactoryClass(rule.getActionFactoryClass()))
                        .setActionType(rule.getActionType());
            }
            return super.buildActionDetail(partialData);
        } catch (Exception e) {
            WF_LOGGER.logSevere("Exception occurred while building action detail.", e);
            throw new WorkFlowException(e, false, e.getMessage());
        }
    }

    /**
     * Loads the full action for an action statement, cached per statement type and action ID; for
     * example, a TIMER statement with action 12 uses key "FLOW_BUILDER_ACTIONS_CACHE_TIMER" and
     * entry 12. On a miss, WFAction is queried with joins chosen by type and the detail is built
     * by type; without a WFAction row nothing is cached and the statement receives a null action.
     */
    protected ActionDetail buildCompleteActionStatement(WFStatement.ActionStatement partialActionStatement) throws Exception {
        Long actionID = partialActionStatement.getActionID();
        String cacheKey = "FLOW_BUILDER_ACTIONS_CACHE_" + partialActionStatement.getStatementType().name();
        ActionDetail fullActionDetail = (ActionDetail) CacheUtil.getFromLRUCache(cacheKey, actionID);
        if (fullActionDetail == null) {
            long startTime = System.currentTimeMillis();

            SelectQuery ruleSelectQuery = new SelectQueryImpl(Table.getTable("WFAction"));
            ruleSelectQuery.addSelectColumn(Column.getColumn("WFAction", "*"));
            String[] selectQueryActionIdCol = new String[]{"ACTIONID"};

            // APPROVAL falls through to NOTIFICATION and shares its notification and recipient
            // joins; types not listed query WFAction alone.
            switch (partialActionStatement.getStatementType()) {
                case SDP_ACTION:
                    Join sdpActionJoin = new Join("WFAction", "WFSDPActionDetails", selectQueryActionIdCol, selectQueryActionIdCol, 1);
                    ruleSelectQuery.addJoin(sdpActionJoin);
                    ruleSelectQuery.addSelectColumn(Column.getColumn("WFSDPActionDetails", "*"));
                    break;

                case TIMER:
                    String wfTimerActionID []= new String[]{"ACTIONID"};
                    Join timerActionMapJoin = new Join("WFAction","WFTimerActionMapping", selectQueryActionIdCol,
                            wfTimerActionID,1);
                    ruleSelectQuery.addJoin(timerActionMapJoin);
                    String timerActionID []= new String[]{"TIMERID"};
                    String timerID []= new String[]{"TIMERID"};
                    Join timerActionJoin = new Join("WFTimerActionMapping", "TimerAction",timerActionID ,timerID,1);
                    ruleSelectQuery.addJoin(timerActionJoin);
                    ruleSelectQuery.addSelectColumn(Column.getColumn("WFTimerActionMapping", "TIMERID"));
                    ruleSelectQuery.addSelectColumn(Column.getColumn("WFTimerActionMapping", "ACTIONID"));
                    ruleSelectQuery.addSelectColumn(Column.getColumn("WFTimerActionMapping", "WFTIMERACTIONMAPPINGID"));
                    ruleSelectQuery.addSelectColumn(Column.getColumn("TimerAction", "TIMERID"));
                    ruleSelectQuery.addSelectColumn(Column.getColumn("TimerAction", "NAME"));
                    
                    break;
                case APPROVAL:
                case NOTIFICATION:
                    Join notificationActionJoin = new Join("WFAction", "WFNotificationAction", selectQueryActionIdCol, selectQueryActionIdCol, 1);
                    ruleSelectQuery.addJoin(notificationActionJoin);

                    String[] notificationActionIDCol = new String[]{"NOTIFICATIONACTIONID"};
                    Join notifyUsersJoin = new Join("WFNotificationAction", "WF_Notify_Users", notificationActionIDCol, notificationActionIDCol, 1);
                    ruleSelectQuery.addJoin(notifyUsersJoin);
                    Join notifyPlaceHolderJoin = new Join("WFNotificationAction", "WF_Notify_PlaceHolders", notificationActionIDCol, notificationActionIDCol,1);
                    ruleSelectQuery.addJoin(notifyPlaceHolderJoin);
                    Join notifyOrgRolesJoin = new Join("WFNotificationAction","WF_Notify_Org_Roles", notificationActionIDCol, notificationActionIDCol,1);
                    ruleSelectQuery.addJoin(notifyOrgRolesJoin);
                    Join notifyUserRefUdfJoin = new Join("WFNotificationAction","WF_Notify_Additional_Fields", notificationActionIDCol, notificationActionIDCol,1);
                    ruleSelectQuery.addJoin(notifyUserRefUdfJoin);

                    ruleSelectQuery.addSelectColumn(Column.getColumn("WFNotificationAction", "*"));
                    ruleSelectQuery.addSelectColumn(Column.getColumn("WF_Notify_Users", "*"));
                    ruleSelectQuery.addSelectColumn(Column.getColumn("WF_Notify_PlaceHolders", "*"));
                    ruleSelectQuery.addSelectColumn(Column.getColumn("WF_Notify_Org_Roles", "*"));
                    ruleSelectQuery.addSelectColumn(Column.getColumn("WF_Notify_Additional_Fields", "*"));
                    break;

                case FIELD_UPDATE:
                    Join fieldUdpateActionJoin = new Join ("WFAction", "WFFieldUpdateAction", selectQueryActionIdCol,selectQueryActionIdCol,1);
                    ruleSelectQuery.addJoin(fieldUdpateActionJoin);

                    ruleSelectQuery.addSelectColumn(Column.getColumn("WFFieldUpdateAction", "*"));
                    // Field update rows are sorted on ORDERID so they are read in that order.
                    ruleSelectQuery.addSortColumn(new SortColumn(Column.getColumn("WFFieldUpdateAction", "ORDERID"),true));
                    break;

                case CUSTOM_FUNCTION:
                    String [] wfRuleActionIDCol = new String[]{"WFRULEACTIONID"};
                    Join customFunctionActionJoin = new Join("WFAction", "WFRuleCFMapping", selectQueryActionIdCol,  wfRuleActionIDCol, 1);
                    ruleSelectQuery.addJoin(customFunctionActionJoin);

                    String wfcustomFunctionDetID [] = new String[]{"CFDETAILID"};
                    String functionID [] = new String[]{"FUNCTIONID"};
                    Join customFunctionDetailJoin = new Join("WFRuleCFMapping", "CustomFunctionDetails", wfcustomFunctionDetID, functionID, 1);
                    ruleSelectQuery.addJoin(customFunctionDetailJoin);
                    ruleSelectQuery.addSelectColumn(Column.getColumn("WFRuleCFMapping","WFRULECFMAPPINGID"));
                    ruleSelectQuery.addSelectColumn(Column.getColumn("WFRuleCFMapping", "WFRULEACTIONID"));
                    ruleSelectQuery.addSelectColumn(Column.getColumn("WFRuleCFMapping", "CFDETAILID"));
                    ruleSelectQuery.addSelectColumn(Column.getColumn("CustomFunctionDetails", "*"));
                    break;

                case WEBHOOK:
                    String [] wfwebhookruleactionID = new String[]{"WFRULEACTIONID"};
                    Join wfwebhookruleactionIDJoin = new Join("WFAction","WFWebhookMapping",selectQueryActionIdCol, wfwebhookruleactionID,1);
                    ruleSelectQuery.addJoin(wfwebhookruleactionIDJoin);
                    String [] wfwebhookactionID = new String[]{"WEBHOOKACTIONID"};
                    String [] serviceActionID = new String []{"SERVICEACTIONID"};
                    Join wfwebhookactionIDJoin = new Join("WFWebhookMapping","ServiceAction", wfwebhookactionID, serviceActionID, 1);
                    ruleSelectQuery.addJoin(wfwebhookactionIDJoin);
                    ruleSelectQuery.addSelectColumn(Column.getColumn("WFWebhookMapping", "*"));
                    ruleSelectQuery.addSelectColumn(Column.getColumn("ServiceAction","*"));
                    break;

                default:
                    break;
            }
            ruleSelectQuery.setCriteria(new Criteria(Column.getColumn("WFAction", "ACTIONID"), actionID, 0));
            DataObject actionDO = DataAccessUtil.getInstance().get(ruleSelectQuery);

            if (actionDO.containsTable("WFAction")) {
                Row actionRow = actionDO.getRow("WFAction");

                // The cached table list starts with WFAction and grows with the tables of the type
                // being built.
                List cachedTables = new ArrayList() {{
                    add("WFAction");
                }};

                List notificationTables = new ArrayList() {{
                    add("WFNotificationAction");
                    add("WF_Notify_Users");
                    add("WF_Notify_PlaceHolders");
                    add("WF_Notify_Org_Roles");
                }};

                WFStatement.STATEMENT_TYPES statementType = partialActionStatement.getStatementType();
                switch (statementType) {
                    case SDP_ACTION:
                        // SDP actions are set not to run sequentially in a schedule.
                        fullActionDetail = createSDPAction(actionDO, actionRow, actionID);
                        if(fullActionDetail != null)
                            ((SDPActionDispatcher.SDPInvokeActionDetail)fullActionDetail).setExecuteSequentiallyInSchedule(false);
                        cachedTables.add("WFSDPActionDetails");
                        break;

                    case TIMER:
                        Row timerRow = actionDO.getRow("TimerAction");
                        Long timerID = timerRow.getLong("TIMERID");
                        // The timer detail is built from the TimerAction row and then set to start
                        // or validate the timer.
                        fullActionDetail = createTimerExecutionAction(actionDO, timerRow, timerID).setStartOrValidateTimerAsType();
                        cachedTables.add("TimerAction");
                        cachedTables.add("WFTimerActionMapping");
                        break;

                    case APPROVAL:
                        // An approval first builds its notification detail, named after the
                        // statement, and passes it to the approval action, which gets the same
                        // name.
                        WorkFlowNotificationActionDispatcher.NotificationActionDetail notificationActionDetail = (WorkFlowNotificationActionDispatcher.NotificationActionDetail) createNotificationAction(actionDO, actionRow, actionID, null);
                        fullActionDetail = createApprovalAction(actionDO, actionRow, actionID, notificationActionDetail.setName(partialActionStatement.getName())).setExecuteSequentiallyInSchedule(false).setName(partialActionStatement.getName());
                        cachedTables.add("WFApprovalAction");
                        cachedTables.addAll(notificationTables);
                        break;

                    case FIELD_UPDATE:
                        // Field updates from flow statements are marked post-DB and skip instance
                        // validation.
                        fullActionDetail = createFieldUpdateAction(actionDO, actionRow, actionID, null).markAsPostDBAction(true);
                        ((FieldUpdateActionDispatcher.FieldUpdateDetail)fullActionDetail).setSkipInstanceValidation(true);
                        cachedTables.add("WFFieldUpdateAction");
                        break;
                    case NOTIFICATION:
                        fullActionDetail = ((WorkFlowNotificationActionDispatcher.NotificationActionDetail) createNotificationAction(actionDO, actionRow, actionID, null)).setName(partialActionStatement.getName());
                        cachedTables.addAll(notificationTables);
                        break;

                    case CUSTOM_FUNCTION:
                    case WEBHOOK:
                        // Custom functions and webhooks share one builder, which is told the type
                        // by its name, and are set not to run in a schedule; their cached tables
                        // differ by type.
                        fullActionDetail = createExternalAction(actionDO, actionRow, actionID,statementType.toString(),null);
                        if(fullActionDetail != null)
                            ((ExternalActionDispatcher.ExternalActionDetail)fullActionDetail).setExecuteInSchedule(false);
                        if(statementType == WFStatement.STATEMENT_TYPES.CUSTOM_FUNCTION){
                            cachedTables.add("WFRuleCFMapping");
                            cachedTables.add("CustomFunctionDetails");
                        }
                        else{
                            cachedTables.add("WFWebhookMapping");
                            cachedTables.add("ServiceAction");
                        }
                        break;

                    default:
                        break;
                }

                // The reusable flag from WFAction is copied onto the action; createAction consults
                // this flag when renaming actions.
                if(fullActionDetail instanceof AbstractActionDetail){
                    Boolean isReusableAction = actionRow.getBoolean("IS_REUSABLE");
                    ((AbstractActionDetail)fullActionDetail).setIsReusableAction(isReusableAction);
                }
                CacheUtil.addToLRUCache(cacheKey, actionID, fullActionDetail, cachedTables);
                WF_LOGGER.log("Time taken to construct FlowBuilder Actions for cacheKey :: {0}  and action ID :: {1} is {2} ms", new Object[]{cacheKey, actionID, System.currentTimeMillis() - startTime});
            }
        }

        // The read-only flag is lifted just for setAction and restored afterwards;
        // isPartialActionData is not cleared, so each later call goes through the action cache
        // again.
        partialActionStatement.markAsReadOnly(false);
        partialActionStatement.setAction(fullActionDetail).markAsReadOnly(true);
        return partialActionStatement;
    }

    /**
     * Completes a transition's before, during and after configuration, cached per transition ID in
     * FLOW_BUILDER_TRANSITIONS_CACHE. Work is done when the cache has no entry or the transition
     * is still partial; each configured phase is loaded from the database on a cache miss and
     * copied from the cached transition otherwise. A transition that is already complete and
     * cached is returned unchanged.
     */
    protected WFStatement.TransitionConnector buildCompleteTransition(WFStatement.TransitionConnector transition) throws Exception {
        long transitionID = transition.getTransitionID();
        WFStatement.TransitionConnector cachedTransitionConnector = (WFStatement.TransitionConnector) CacheUtil.getFromLRUCache("FLOW_BUILDER_TRANSITIONS_CACHE", transitionID);
        if(cachedTransitionConnector == null || transition.isPartialActionData()){
            long startTime = System.currentTimeMillis();
            try{
                transition.markAsReadOnly(false);
                if(transition.hasBeforeConfig()){
                    if (cachedTransitionConnector == null)
                        constructCompleteBeforeConfig(transition, transitionID);
                    else
                        transition.setBeforeCondition(cachedTransitionConnector.getBeforeCondition())
                                .setBeforeRoleCondition(cachedTransitionConnector.getBeforeRoleCondition());
                }
                if(transition.hasDuringConfig()){
                    if (cachedTransitionConnector == null)
                        constructCompleteDuringConfig(transition, transitionID);
                    else
                        transition.setDuringRules(cachedTransitionConnector.getDuringRules())
                        .setMandatoryFields(cachedTransitionConnector.getMandatoryFields())
                        .setOptionalFields(cachedTransitionConnector.getOptionalFields());
                }
                if(transition.hasAfterConfig()){
                    if (cachedTransitionConnector==null)
                        constructCompleteAfterConfig(transition, transitionID);
                    else
                        transition.setAfterRules(cachedTransitionConnector.getAfterRules());
                }
            }
            catch (WorkFlowException wfe){
                // A READ_ONLY error returns the transition as is, still partial and not cached;
                // other WorkFlowExceptions are rethrown when flagged, and otherwise only logged,
                // so the phases already set are kept.
                if(wfe.getErrorCode().isPresent() && wfe.getErrorCode().get() == WorkFlowException.ERROR_CODES.READ_ONLY){
                    return transition;
                }
                if (wfe.hasExceptionToBeThrown())
                    throw wfe;
                else
                    WF_LOGGER.logSevere("WorkFlowException while constructing transition.", wfe);
            }

            // The completed transition is marked read-only and no longer partial, so a later call
            // with it skips all loading.
            transition = (WFStatement.TransitionConnector) transition.markAsReadOnly(true)
                    .setIsPartialActionData(false);

            // Only a cache miss stores the transition; the passed object itself is cached, along
            // with every table that any phase reads.
            if(cachedTransitionConnector == null){
                List tables = new ArrayList(){{
                    add("Transition");
                    add("Transition_BeforeRule");
                    add("Transition_Placeholder");
                    add("Transition_UserReferField_Scope");
                    add("Transition_GroupRole_Scope");
                    add("Transition_UserRole_Scope");
                    add("Transition_Mandatefields");
                    add("Transition_PreRule");
                    add("Transition_PostRule");
                    add("WFRule");
                }};
                CacheUtil.addToLRUCache("FLOW_BUILDER_TRANSITIONS_CACHE", transitionID, transition, tables);
                WF_LOGGER.log("Time taken to construct ruleListDetail for cacheKey :: FLOW_BUILDER_TRANSITIONS_CACHE  and transitionID :: {0} is {1} ms", new Object[]{transitionID, System.currentTimeMillis() - startTime});
            }
        }
        return transition;
    }

    /**
     * Loads a transition's before configuration in one query over its placeholder, before-rule and
     * scope tables. The first before-rule's CRITERIA becomes the before condition. The role
     * condition ORs together, in this order, placeholder roles, user roles, group roles and user
     * reference fields, each part added only when its table is in the result; with none of them,
     * no role condition is set.
     */
    protected void constructCompleteBeforeConfig(WFStatement.TransitionConnector transition, Long transitionID) throws Exception
    {
        SelectQueryImpl transitionSQL = new SelectQueryImpl(Table.getTable("Transition"));
        Join beforeRoleJoin = new Join("Transition","Transition_Placeholder",new String[]{"TRANSITIONID"},new String[]{"TRANSITIONID"},1);
        transitionSQL.addJoin(beforeRoleJoin);
        Join beforeRuleJoin = new Join("Transition","Transition_BeforeRule",new String[]{"TRANSITIONID"},new String[]{"TRANSITIONID"},1);
        transitionSQL.addJoin(beforeRuleJoin);
        Join userRoleScopeJoin = new Join("Transition","Transition_UserRole_Scope",new String[]{"TRANSITIONID"},new String[]{"TRANSITIONID"},1);
        transitionSQL.addJoin(userRoleScopeJoin);
        Join groupRoleScopeJoin = new Join("Transition","Transition_GroupRole_Scope",new String[]{"TRANSITIONID"},new String[]{"TRANSITIONID"},1);
        transitionSQL.addJoin(groupRoleScopeJoin);
        Join userReferFieldScopeJoin = new Join("Transition","Transition_UserReferField_Scope",new String[]{"TRANSITIONID"},new String[]{"TRANSITIONID"},1);
        transitionSQL.addJoin(userReferFieldScopeJoin);

        transitionSQL.addSelectColumn(Column.getColumn("Transition","TRANSITIONID"));
        transitionSQL.addSelectColumn(Column.getColumn("Transition_Placeholder","ID"));
        transitionSQL.addSelectColumn(Column.getColumn("Transition_Placeholder","PLACEHOLDERID"));
        transitionSQL.addSelectColumn(Column.getColumn("Transition_BeforeRule","ID"));
        transitionSQL.addSelectColumn(Column.getColumn("Transition_BeforeRule","CRITERIA"));
        transitionSQL.addSelectColumn(Column.getColumn("Transition_UserRole_Scope","ID"));
        transitionSQL.addSelectColumn(Column.getColumn("Transition_UserRole_Scope","USER_ROLE_ID"));
        transitionSQL.addSelectColumn(Column.getColumn("Transition_GroupRole_Scope","ID"));
        transitionSQL.addSelectColumn(Column.getColumn("Transition_GroupRole_Scope","GROUP_ROLE_ID"));
        transitionSQL.addSelectColumn(Column.getColumn("Transition_UserReferField_Scope","ID"));
        transitionSQL.addSelectColumn(Column.getColumn("Transition_UserReferField_Scope","USER_REFER_FIELD_ID"));

        transitionSQL.setCriteria(new Criteria(Column.getColumn("Transition","TRANSITIONID"),transitionID,0));

        DataObject transitionDO = DataAccessUtil.getInstance().get(transitionSQL);
        if(transitionDO.containsTable("Transition_BeforeRule")
                && transitionDO.getFirstRow("Transition_BeforeRule")!=null)
        {
            Row beforeRuleRow = transitionDO.getFirstRow("Transition_BeforeRule");
            WorkFlowCondition wfCondition = getFieldCriteria(new JSONArray(beforeRuleRow.getString("CRITERIA")));
            // Only a FieldCriteria result is switched to evaluate against the old bean; the empty
            // condition that an empty criteria array yields is stored unchanged.
            if (wfCondition instanceof FieldCriteria){
                ((FieldCriteria) wfCondition).setApplyOnOldBean(true);
            }
            transition.setBeforeCondition(Optional.ofNullable(wfCondition));
        }
        Optional<WorkFlowCondition> beforeRoleCondition = Optional.empty();
        if(transitionDO.containsTable("Transition_Placeholder")){
            Iterator<Row> placeHolderRows = transitionDO.getRows("Transition_Placeholder");
            List placeHoldersList = new ArrayList<>();
            while(placeHolderRows.hasNext()){
                Row placeHolderRow = placeHolderRows.next();
                // Placeholder IDs are turned into names and then into PlaceHolderUserRole values;
                // names with no matching value are skipped, and the condition is still created
                // even if every name was skipped.
                String placeHolderName = ServiceDeskUtil.getInstance().getPlaceHolderName(placeHolderRow.getLong("PLACEHOLDERID"), "NAME");
                if (WorkFlowConfig.PlaceHolderUserRole.getValueForString(placeHolderName) != null) {
                    placeHoldersList.add(WorkFlowConfig.PlaceHolderUserRole.getValueForString(placeHolderName));
                }
            }
            beforeRoleCondition = Optional.of(new PlaceHolderUserRoleCondition(placeHoldersList));
        }
        if(transitionDO.containsTable("Transition_UserRole_Scope")){
           Iterator<Row> userRoleRows = transitionDO.getRows("Transition_UserRole_Scope");
           List<Long> userRoleIdsList = new ArrayList<>();
           while(userRoleRows.hasNext()){
               Row userRoleRow = userRoleRows.next();
               userRoleIdsList.add(userRoleRow.getLong("USER_ROLE_ID"));
           }
            UserRoleCondition userRoleCondition = new UserRoleCondition(userRoleIdsList,false);
            // Example: placeholder rows and group role rows give the placeholder condition OR the
            // group condition, while user role rows alone give just the user role condition.
            beforeRoleCondition = Optional.of((beforeRoleCondition.isPresent() ? beforeRoleCondition.get().or(userRoleCondition) : userRoleCondition));
        }
        if (transitionDO.containsTable("Transition_GroupRole_Scope")){
            Iterator<Row> grpRoleRows = transitionDO.getRows("Transition_GroupRole_Scope");
            List<Long> grpRoleIdsList = new ArrayList<>();
            while (grpRoleRows.hasNext()){
                Row grpRoleRow = grpRoleRows.next();
                grpRoleIdsList.add(grpRoleRow.getLong("GROUP_ROLE_ID"));
            }
            UserRoleCondition groupRoleCondition = new UserRoleCondition(grpRoleIdsList);
            beforeRoleCondition = Optional.of(beforeRoleCondition.isPresent() ? beforeRoleCondition.get().or(groupRoleCondition) : groupRoleCondition);
        }
        if(transitionDO.containsTable("Transition_UserReferField_Scope")){
            Iterator<Row> userReferFieldsRows = transitionDO.getRows("Transition_UserReferField_Scope");
            List<String> userReferFieldsList = new ArrayList<>();
            while (userReferFieldsRows.hasNext()){
                Row userReferFieldsRow = userReferFieldsRows.next();
                // The field ID to name map for the current entity is read for each row; a field ID
                // missing from it throws SDPAPIException 4011 and aborts the whole before
                // configuration.
                BidiMap<Long,String> entityFieldsMap=CustomModuleUtil.getFieldIdNameMap(SDModuleUtil.getEntityID(workFlowExecutionIO.currentEntityName));
                Long userReferFieldId = userReferFieldsRow.getLong("USER_REFER_FIELD_ID");
                if(entityFieldsMap.containsKey(userReferFieldId))
                    userReferFieldsList.add(entityFieldsMap.get(userReferFieldId));
                else
                    throw new SDPAPIException(4011);
            }
            FieldCriteria userRefFieldScopeCondition = new FieldCriteria(userReferFieldsList);
            beforeRoleCondition = Optional.of(beforeRoleCondition.isPresent() ? beforeRoleCondition.get().or(userRefFieldScopeCondition) : userRefFieldScopeCondition);
        }
        if(beforeRoleCondition.isPresent()){
            transition.setBeforeRoleCondition(beforeRoleCondition);
        }
    }

    /**
     * Loads a transition's during configuration: mandatory and optional field lists from
     * Transition_Mandatefields, and the pre-rules joined through Transition_PreRule and sorted on
     * ORDERID. Each enabled rule becomes a partial rule detail whose cascading stack holds only
     * the mapping row's IS_CASCADE; a rule that fails to build is logged and skipped unless its
     * WorkFlowException is flagged to be thrown. The rules are wrapped in a rule list detail with
     * action entity "wfrule".
     */
    protected void constructCompleteDuringConfig(WFStatement.TransitionConnector transition,Long transitionID) throws Exception {
        SelectQueryImpl transitionSQL = new SelectQueryImpl(Table.getTable("Transition"));
        Join mandateFieldsJoin = new Join("Transition","Transition_Mandatefields", new String[]{"TRANSITIONID"},new String[]{"TRANSITIONID"},1);
        transitionSQL.addJoin(mandateFieldsJoin);
        Join duringRuleJoin = new Join("Transition","Transition_PreRule",new String[]{"TRANSITIONID"},new String[]{"TRANSITIONID"},1);
        transitionSQL.addJoin(duringRuleJoin);
        Join wfRuleJoin = new Join("Transition_PreRule","WFRule",new String[]{"RULEID"},new String[]{"RULEID"},1);
        transitionSQL.addJoin(wfRuleJoin);

        transitionSQL.addSelectColumn(Column.getColumn("Transition","TRANSITIONID"));
        transitionSQL.addSelectColumn(Column.getColumn("WFRule","NAME"));
        transitionSQL.addSelectColumn(Column.getColumn("WFRule","RULEID"));
        transitionSQL.addSelectColumn(Column.getColumn("WFRule", "EXECUTE_ON_FIRST_MATCH"));
        transitionSQL.addSelectColumn(Column.getColumn("WFRule", "CRITERIAJSON"));
        transitionSQL.addSelectColumn(Column.getColumn("WFRule", "CFCONDACTIONID"));
        transitionSQL.addSelectColumn(Column.getColumn("WFRule", "MODULEID"));
        transitionSQL.addSelectColumn(Column.getColumn("WFRule", "EXTENDED_MODULEID"));
        transitionSQL.addSelectColumn(Column.getColumn("WFRule", "IS_SUBRULE"));
        transitionSQL.addSelectColumn(Column.getColumn("WFRule", "IS_CASCADE"));
        transitionSQL.addSelectColumn(Column.getColumn("WFRule", "IS_ENABLED"));
        transitionSQL.addSelectColumn(Column.getColumn("Transition_PreRule", "ID"));
        transitionSQL.addSelectColumn(Column.getColumn("Transition_PreRule", "RULEID"));
        transitionSQL.addSelectColumn(Column.getColumn("Transition_PreRule", "ORDERID"));
        transitionSQL.addSelectColumn(Column.getColumn("Transition_PreRule", "IS_CASCADE"));
        transitionSQL.addSelectColumn(Column.getColumn("Transition_Mandatefields", "TRANSITIONID"));
        transitionSQL.addSelectColumn(Column.getColumn("Transition_Mandatefields", "MANDATORY_FIELDS"));
        transitionSQL.addSelectColumn(Column.getColumn("Transition_Mandatefields", "OPTIONAL_FIELDS"));

        Criteria transitionCrit = new Criteria(Column.getColumn("Transition", "TRANSITIONID"), transitionID, 0);
        transitionSQL.setCriteria(transitionCrit);

        transitionSQL.addSortColumn(new SortColumn( Column.getColumn("Transition_PreRule", "ORDERID") , true ));
        DataObject transitionDO = DataAccessUtil.getInstance().get(transitionSQL);

        if(transitionDO.containsTable("Transition_Mandatefields")){
            Row mandateRow = transitionDO.getRow("Transition_Mandatefields");
            if(mandateRow.get("MANDATORY_FIELDS")!=null){
                // Each field list is a JSON array whose elements must all be strings; the list is
                // stored only when its column is non-null.
                transition.setMandatoryFields(Optional.of((new JSONArray(mandateRow.get("MANDATORY_FIELDS").toString())).toList().stream().map(s -> (String) s).collect(Collectors.toList())));
            }
            if(mandateRow.get("OPTIONAL_FIELDS")!=null){
                transition.setOptionalFields(Optional.of((new JSONArray(mandateRow.get("OPTIONAL_FIELDS").toString())).toList().stream().map(s -> (String) s).collect(Collectors.toList())));
            }
        }
        if(transitionDO.containsTable("WFRule"))
        {
            Iterator<Row> duringRuleRows=transitionDO.getRows("WFRule");
            List<ActionDetail> list = new ArrayList<>();
            while(duringRuleRows.hasNext())
            {
                Row duringRuleRow = duringRuleRows.next();
                try {
                    if(duringRuleRow.getBoolean("IS_ENABLED")){
                        WorkFlowRule.WorkFlowRuleDetail wfRule=(WorkFlowRule.WorkFlowRuleDetail) constructPartialRuleDetail(duringRuleRow);
                        // The cascade flag comes from this transition's mapping row for the rule,
                        // so the same rule can cascade under one transition and not under another.
                        Row preRuleRow=transitionDO.getRow("Transition_PreRule",new Criteria(Column.getColumn("Transition_PreRule","RULEID"), wfRule.getId(),0));
                        Boolean isCascadeRule=(Boolean)preRuleRow.get("IS_CASCADE");
                        wfRule.resetCascadingStack().pushToCascadingStack(isCascadeRule);
                        list.add(wfRule);
                    }
                } catch (Exception e) {
                    if( e instanceof WorkFlowException && ((WorkFlowException)e).hasExceptionToBeThrown() )
                        throw e;
                    else
                        WF_LOGGER.logSevere("Exception while constructing rule. Hence skipping rule. Rule Row : " + duringRuleRow, e);
                }
            }
            // The list detail is set whenever WFRule rows exist, even if every rule was disabled
            // or skipped, which then gives an empty rule list.
            WorkFlowRuleList.WorkFlowRuleListDetail workFlowListDetail = new WorkFlowRuleList.WorkFlowRuleListDetail(workFlowExecutionIO.baseEntityName, entityRuleConfig.getWorkFlowListClass());
            workFlowListDetail.setWorkFlowRuleDetail(list).setActionEntityName("wfrule");
            transition.setDuringRules(Optional.of(workFlowListDetail));
        }
    }

    /**
     * Loads a transition's after configuration the same way as the during rules, but from
     * Transition_PostRule and with no field lists; enabled rules are kept, failures are skipped
     * unless flagged to be thrown, and the result becomes the after rules.
     */
    protected void constructCompleteAfterConfig(WFStatement.TransitionConnector transition, Long transitionID) throws Exception
    {
        SelectQueryImpl transitionSQL = new SelectQueryImpl(Table.getTable("Transition"));
        Join afterRuleJoin = new Join("Transition","Transition_PostRule",new String[]{"TRANSITIONID"},new String[]{"TRANSITIONID"},1);
        transitionSQL.addJoin(afterRuleJoin);
        Join wfRuleJoin = new Join("Transition_PostRule","WFRule",new String[]{"RULEID"},new String[]{"RULEID"},2);
        transitionSQL.addJoin(wfRuleJoin);

        transitionSQL.addSelectColumn(Column.getColumn("Transition","TRANSITIONID"));
        transitionSQL.addSelectColumn(Column.getColumn("WFRule","RULEID"));
        transitionSQL.addSelectColumn(Column.getColumn("WFRule", "EXECUTE_ON_FIRST_MATCH"));
        transitionSQL.addSelectColumn(Column.getColumn("WFRule", "CRITERIAJSON"));
        transitionSQL.addSelectColumn(Column.getColumn("WFRule", "CFCONDACTIONID"));
        transitionSQL.addSelectColumn(Column.getColumn("WFRule", "MODULEID"));
        transitionSQL.addSelectColumn(Column.getColumn("WFRule", "EXTENDED_MODULEID"));
        transitionSQL.addSelectColumn(Column.getColumn("WFRule", "IS_SUBRULE"));
        transitionSQL.addSelectColumn(Column.getColumn("WFRule", "IS_CASCADE"));
        transitionSQL.addSelectColumn(Column.getColumn("WFRule", "IS_ENABLED"));
        transitionSQL.addSelectColumn(Column.getColumn("Transition_PostRule", "ID"));
        transitionSQL.addSelectColumn(Column.getColumn("Transition_PostRule", "RULEID"));
        transitionSQL.addSelectColumn(Column.getColumn("Transition_PostRule", "ORDERID"));
        transitionSQL.addSelectColumn(Column.getColumn("Transition_PostRule", "IS_CASCADE"));

        Criteria transitionCrit = new Criteria(Column.getColumn("Transition", "TRANSITIONID"), transitionID, 0);
        transitionSQL.setCriteria(transitionCrit);

        transitionSQL.addSortColumn(new SortColumn(Column.getColumn("Transition_PostRule", "ORDERID"), true));
        DataObject transitionDO = DataAccessUtil.getInstance().get(transitionSQL);

        if(transitionDO.containsTable("WFRule"))
        {
            Iterator<Row> afterRuleRows=transitionDO.getRows("WFRule");
            List<ActionDetail> list = new ArrayList<>();
            while(afterRuleRows.hasNext())
            {
                Row afterRuleRow = afterRuleRows.next();
                try {
                    if(afterRuleRow.getBoolean("IS_ENABLED")){
                        WorkFlowRule.WorkFlowRuleDetail wfRule=(WorkFlowRule.WorkFlowRuleDetail) constructPartialRuleDetail(afterRuleRow);
                        Row postRuleRow=transitionDO.getRow("Transition_PostRule",new Criteria(Column.getColumn("Transition_PostRule","RULEID"), wfRule.getId(),0));
                        // The cascade flag comes from this transition's post-rule mapping row and
                        // replaces whatever the rule's stack held.
                        Boolean isCascadeRule=(Boolean)postRuleRow.get("IS_CASCADE");
                        wfRule.resetCascadingStack().pushToCascadingStack(isCascadeRule);
                        list.add(wfRule);
                    }
                } catch (Exception e) {
                    if( e instanceof WorkFlowException && ((WorkFlowException)e).hasExceptionToBeThrown() )
                        throw e;
                    else
                        WF_LOGGER.logSevere("Exception while constructing rule. Hence skipping rule. Rule Row : " + afterRuleRow, e);
                }
            }
            WorkFlowRuleList.WorkFlowRuleListDetail workFlowListDetail = new WorkFlowRuleList.WorkFlowRuleListDetail(workFlowExecutionIO.baseEntityName, entityRuleConfig.getWorkFlowListClass());
            workFlowListDetail.setWorkFlowRuleDetail(list).setActionEntityName("wfrule");
            transition.setAfterRules(Optional.of(workFlowListDetail));
        }
    }

    /**
     * Renames an action built by the parent to its rule's name when the action has no name, or
     * when it is not reusable and its name starts with the rule name; only in that case is it
     * marked post-DB according to the invocation type. Example: a non-reusable action "Escalate
     * copy" under rule "Escalate" becomes "Escalate" and, during POST_DB, is marked post-DB; a
     * named reusable action keeps its name.
     */
    @Override
    protected ActionDetail createAction(DataObject ruleDO, Row actionRow, WorkFlowRule.WorkFlowRuleDetail wfRule) throws Exception {
        AbstractActionDetail action = (AbstractActionDetail) super.createAction(ruleDO, actionRow, wfRule);
        if (action != null && (action.getName() == null || (!action.isReusableAction() && action.getName().startsWith(wfRule.getName())))) {
            action.setName(wfRule.getName());
            action.markAsPostDBAction(WorkFlowConfig.WorkFlowInvocationType.POST_DB == workFlowExecutionIO.invocationType);
        }
        return action;
    }

    /**
     * During PRE_DB a field update may not touch the workflow's state field or the configured
     * template field; in other phases every field is allowed. The workflow ID is read from the new
     * bean, so a bean without one throws, which is logged and treated as not allowed.
     */
    @Override
    protected boolean isFieldValidForFieldUpdate(String fieldName){
        try {
            FlowBuilderConfig config = (FlowBuilderConfig)entityRuleConfig;
            FlowGraphData graphData = getFlowGraphDataForID(workFlowExecutionIO.bindings.getNewEntityObject().getJSONObject("workflow").getLong("id"));
            return !((flowType == WorkFlowConfig.WorkFlowInvocationType.PRE_DB) && (fieldName.equals(graphData.stateFieldName) || (config.getTemplate_field() != null && fieldName.equals(config.getTemplate_field().getName()))));
        } catch (Exception e) {
            WF_LOGGER.logSevere("Exception occurred while verifying the field is valid for field update.",e);
            return false;
        }
    }

    /**
     * Notifications built through this factory are set not to run in a schedule.
     */
    @Override
    protected ActionDetail createNotificationAction(DataObject ruleDO, Row actionRow, Long actionID, WorkFlowRule.WorkFlowRuleDetail wfRule) throws Exception {
        WorkFlowNotificationActionDispatcher.NotificationActionDetail notificationActionDetail = (WorkFlowNotificationActionDispatcher.NotificationActionDetail) super.createNotificationAction(ruleDO, actionRow, actionID, wfRule);
        return notificationActionDetail.setExecuteInSchedule(false);
    }

    /**
     * Labels every connector inside each main fork's branches with a path ID. Only forks that
     * isMainForkNode accepts start a walk; nested forks are labelled during their enclosing fork's
     * walk. The visited list is shared by all walks, so a connector keeps the first label it
     * receives.
     */
    protected void assignPathIdsToForkedConnectors(FlowGraphData flowGraphData) {
        List<WFStatement> forkStatements = flowGraphData.getStatements().values().stream()
                .filter(stmt -> stmt.getStatementType() == WFStatement.STATEMENT_TYPES.FORK && isMainForkNode(stmt))
                .collect(Collectors.toList());

        List<WFStatement.Connector> visitedConnectors = new ArrayList<>();

        for (WFStatement forkStatement : forkStatements) {

            // Branch numbers restart at 1 for each main fork and follow the order of its outgoing
            // connectors.
            Long pathId = 0L;
            Optional<List<WFStatement.Connector>> outgoingConnectors = forkStatement.getAllOutgoingConnectors();
            if (outgoingConnectors.isPresent() && !outgoingConnectors.get().isEmpty()) {
                for (WFStatement.Connector connector : outgoingConnectors.get()) {
                    assignPathIdRecursively(connector, forkStatement, ++pathId, visitedConnectors );
                }
            }
        }
    }

    /**
     * Starts a fresh backward walk for each fork so that visits made during one check do not
     * affect another.
     */
    private boolean isMainForkNode(WFStatement statement) {
        Set<Long> visitedStatements = new HashSet<>();
        return isMainForkNode(statement, visitedStatements, 0);
    }

    /**
     * Walks backward and follows only the first incoming connector that has a source, since every
     * case returns. START, STATE or STAGE means the fork is main; a JOIN raises the count of
     * unmatched joins; a FORK met with a positive count is the partner of a join already passed
     * and lowers the count; a FORK met at count zero encloses this one, so the fork is nested.
     * Example: START → A(fork) → X → join → B(fork): from B the join raises the count to 1, A
     * lowers it to 0, and START gives true.
     */
    private boolean isMainForkNode(WFStatement statement, Set<Long> visitedStatements, int unmatchedJoinCount) {

        // A revisited statement ends the walk with false, which keeps a cycle in the graph from
        // recursing forever.
        if (statement == null || visitedStatements.contains(statement.getId())) {
            return false;
        }

        visitedStatements.add(statement.getId());

        Optional<List<WFStatement.Connector>> incomingConnectors = statement.getAllIncomingConnectors();
        // A statement with no incoming connectors is not treated as main.
        if (incomingConnectors.isEmpty() || incomingConnectors.get().isEmpty()) {
            return false;
        }

        for (WFStatement.Connector connector : incomingConnectors.get()) {
            WFStatement sourceStatement = connector.getSourceStatement();
            if (sourceStatement == null) {
                continue;
            }

            WFStatement.STATEMENT_TYPES sourceType = sourceStatement.getStatementType();

            if (Arrays.asList(WFStatement.STATEMENT_TYPES.START, WFStatement.STATEMENT_TYPES.STATE, WFStatement.STATEMENT_TYPES.STAGE).contains(sourceType)) {
                return true;
            }

            if (WFStatement.STATEMENT_TYPES.JOIN.equals(sourceType)) {
                WF_LOGGER.logFine("isMainForkNode: Encountered JOIN node {0}, incrementing unmatchedJoinCount to {1}", new Object[]{sourceStatement.getId(), unmatchedJoinCount + 1});
                return isMainForkNode(sourceStatement, visitedStatements, unmatchedJoinCount + 1);
            }

            if (WFStatement.STATEMENT_TYPES.FORK.equals(sourceType)) {
                if (unmatchedJoinCount > 0) {
                    WF_LOGGER.logFine("isMainForkNode: Matched FORK {0} with previous JOIN - unmatchedJoinCount: {1}, continuing backtrack", new Object[]{sourceStatement.getId(), unmatchedJoinCount});
                    return isMainForkNode(sourceStatement, visitedStatements, unmatchedJoinCount - 1);
                } else {
                    WF_LOGGER.logFine("isMainForkNode: Encountered parent FORK for statement - {0} with no unmatched JOINs - this is a nested fork", sourceStatement.getId());
                    return false;
                }
            }

            return isMainForkNode(sourceStatement, visitedStatements, unmatchedJoinCount);


        }
        // Reached only when every incoming connector had a null source.
        return true;
    }

    /**
     * Starts a branch walk labelled with the main fork and the branch number, with an empty stack
     * of enclosing forks.
     */
    private void assignPathIdRecursively(WFStatement.Connector connector, WFStatement mainForkStatement, Long pathId, List<WFStatement.Connector> visitedConnectors) {
         assignPathIdRecursively(connector, mainForkStatement, Pair.of(mainForkStatement,pathId), new Stack<>(), visitedConnectors);
    }


    /**
     * Labels the connector as "<fork name>_<fork id>_<branch>" for the fork currently in force,
     * for example "Fork_5_2" for branch 2 of fork 5 named Fork, then continues from its target.
     * Statements other than forks and joins record that fork as their associated fork, and
     * visitedConnectors stops repeated labelling where branches meet.
     */
    private void assignPathIdRecursively(WFStatement.Connector connector, WFStatement mainForkStatement, Pair<WFStatement,Long> currentForkAndPathPair, Stack<Pair<WFStatement,Long>> previousForkStatements, List<WFStatement.Connector> visitedConnectors) {

        if (visitedConnectors.contains(connector)) {
            return;
        }
        connector.setPathId(currentForkAndPathPair.getLeft().getName() + "_" + currentForkAndPathPair.getLeft().getId() + "_" + currentForkAndPathPair.getRight());
        visitedConnectors.add(connector);
        WFStatement targetStatement = connector.getTargetStatement();

        if (!(WFStatement.STATEMENT_TYPES.FORK.equals(targetStatement.getStatementType()) || WFStatement.STATEMENT_TYPES.JOIN.equals(targetStatement.getStatementType()))) {
            targetStatement.setAssociatedForkId(currentForkAndPathPair.getLeft().getId());
        }

        // A join records the fork whose branch reached it. Nothing past the main fork's own join
        // is labelled, since the walk goes past a join only when the current fork is nested and an
        // enclosing fork is on the stack.
        if (targetStatement.getStatementType() == WFStatement.STATEMENT_TYPES.JOIN) {
            ((WFStatement.JoinStatement)targetStatement).setForkId(currentForkAndPathPair.getLeft().getId());
            // past the join of a nested fork, continue with the enclosing fork's path
            if (!currentForkAndPathPair.getLeft().equals(mainForkStatement) && !previousForkStatements.isEmpty()) {
                Optional<List<WFStatement.Connector>> joinOutgoingConnectors = targetStatement.getAllOutgoingConnectors();
                if (joinOutgoingConnectors.isPresent() && !joinOutgoingConnectors.get().isEmpty()) {
                    // The enclosing fork is popped once, and every outgoing connector of the join
                    // continues under it. Example: branch 1 of main fork M reaches nested fork N;
                    // N's branches get N's labels, and after N's join the walk resumes labelling
                    // as M branch 1.
                    Pair<WFStatement,Long> previousFork = previousForkStatements.pop();
                    for (WFStatement.Connector outgoing : joinOutgoingConnectors.get()) {
                        assignPathIdRecursively(outgoing, mainForkStatement, previousFork, previousForkStatements, visitedConnectors);
                    }
                }
            }

        } else if (targetStatement.getStatementType() == WFStatement.STATEMENT_TYPES.FORK) {
            ((WFStatement.ForkStatement) targetStatement).setMainParentFork(mainForkStatement.getId());

            // A nested fork records the main fork, numbers its own branches from 1, and pushes the
            // current fork pair only once (the peek check stops a second push per branch), so that
            // the matching join can restore it.
            Optional<List<WFStatement.Connector>> nestedOutgoing = targetStatement.getAllOutgoingConnectors();

            Long nestedPathId = 0L;
            if (nestedOutgoing.isPresent() && !nestedOutgoing.get().isEmpty()) {
                for (WFStatement.Connector nestedConnector : nestedOutgoing.get()) {
                    if (previousForkStatements.isEmpty() || !(previousForkStatements.peek().getLeft().equals(currentForkAndPathPair.getLeft()))) {
                        previousForkStatements.push(currentForkAndPathPair);
                    }
                    assignPathIdRecursively(nestedConnector, mainForkStatement, Pair.of(targetStatement, ++nestedPathId), previousForkStatements, visitedConnectors);
                }
            }
        } else {
            // Any other statement passes the current fork and branch on to all of its outgoing
            // connectors.
            Optional<List<WFStatement.Connector>> outgoingConnectors = targetStatement.getAllOutgoingConnectors();
            if (outgoingConnectors.isPresent() && !outgoingConnectors.get().isEmpty()) {
                for (WFStatement.Connector outgoing : outgoingConnectors.get()) {
                    assignPathIdRecursively(outgoing, mainForkStatement, currentForkAndPathPair, previousForkStatements ,visitedConnectors);
                }
            }
        }
    }
}
