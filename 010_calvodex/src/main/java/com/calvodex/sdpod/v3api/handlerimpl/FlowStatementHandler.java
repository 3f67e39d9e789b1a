/*
 * Adapts the generic entity handler to flow statements, the nodes of a flow builder workflow. When
 * statements are written as sub-requests of a flow_builder request, each converted bean is
 * recorded on the parent's transient workflow object for history. During a flow builder update,
 * markAsDeleted soft-deletes only the removed statements that execution history still refers to,
 * and stores their ids as the "INACTIVE_STATEMENTS" transient value. handleDelete then either
 * refuses the removal while flow instances wait on the node, or marks those instances and their
 * latest history rows as violated or suspended. It also skips the hard delete for ids that were
 * soft-deleted. Reads hide deleted statements unless the "for_instance_builder_viewer" helper flag
 * is true.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.FlowBuilderBean;
import com.calvodex.sdpod.v3api.bean.FlowStatementBean;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.calvodex.sdpod.v3api.workflow.WFLogger;
import com.calvodex.sdpod.v3api.workflow.config.FlowBuilderConfig;
import com.calvodex.sdpod.v3api.workflow.config.WorkFlowConfig;
import com.calvodex.sdpod.v3api.workflow.flow.FlowExecutionStatus;
import com.calvodex.sdpod.v3api.workflow.flow.WFStatement;
import com.calvodex.sdpod.v3api.workflow.util.FlowBuilderUtil;
import com.calvodex.sdpod.v3api.workflow.util.WFRuleTransientObject;
import com.calvodex.sdpod.v3api.workflow.util.WorkFlowRuleUtil;
import com.calvodex.servicedesk.v3api.utils.APICodes;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.json.JSONArray;
import org.json.JSONObject;

public class FlowStatementHandler extends DefaultEntityHandler {

    /**
     * A single logger shared by every instance; all errors from this handler are logged through
     * it.
     */
    private static final WFLogger WF_LOGGER=WFLogger.getLogger(FlowStatementHandler.class.getSimpleName());

    public FlowStatementHandler(Entity entity) {
        super(entity);
    }

    @Override
    protected EntityBeanObject getPartialFieldsForParentHistory(DataObject newdo) throws Exception {
        EntityBeanObject ebo = super.getPartialFieldsForParentHistory(newdo);

        // Removes key, description and module from the partial bean, so these fields are not
        // written into the parent's history.
        ebo.remove("key");
        ebo.remove("description");
        ebo.remove("module");

        return ebo;
    }

    @Override
    public Entity getRefferedEntity(EntityBeanObject beanObj) {
        // Resolves the entity from the bean's module name. A missing module object makes the chain
        // throw; that exception, like a failed lookup, is logged and the handler's own entity is
        // returned. A null bean also falls through to the handler's own entity.
        try {
            if (beanObj != null) return Entity.getByName(beanObj.optJSONObject("module").getString("name"));
        } catch (Exception e) {
            WF_LOGGER.logSevere(e.getMessage(), e);
        }
        return entity;
    }

    @Override
    protected Criteria getCriteriaForAllowedValues(Entity referringEntity, Field referringField, Long referringEntityId, JSONArray thisEntityData, ArrayList<Long> currentValueInDB, APIRequest apiRequest) throws Exception {
        // Delegates unchanged to the default allowed-values criteria.
        return super.getCriteriaForAllowedValues(referringEntity, referringField, referringEntityId, thisEntityData, currentValueInDB, apiRequest);
    }

    @Override
    protected EntityBeanObject convertToJSON(APIRequest apiRequest, DataObject dobj) throws Exception {
        EntityBeanObject obj = super.convertToJSON(apiRequest, dobj);

        // Only write operations made as sub-requests are collected; GET results never reach the
        // history object.
        if (apiRequest.operation != EntityOperation.GET && apiRequest.isSubRequest()) {
            APIRequest parentRequest = ((APIRequest.SubApiRequest) apiRequest).getParentRequest();
            Entity workflowEntity = Entity.getByName("flow_builder");
            // Accepts a parent that is flow_builder itself or any entity descending from it.
            if (workflowEntity.equals(parentRequest.entity) || parentRequest.entity.isDescendantOf(workflowEntity)) {
                // Assumes every bean built for this entity is a FlowStatementBean; any other type
                // would fail the cast.
                FlowStatementBean bean = (FlowStatementBean) obj;
                WFRuleTransientObject transientObject = WorkFlowRuleUtil.getWFRuleTransientObjFromAPIRequest(parentRequest);
                transientObject.addToStatementObjForHistory(bean);
            }
        }
        return obj;
    }

    /**
     * Returns true unconditionally for statements.
     */
    public boolean isSubReqErrorMsgNeeded() {
        return true;
    }

    @Override
    protected void markAsDeleted(Entity entity, Long[] ids, List<APIRequest> reqList) throws SDPAPIException {
        // Acts only for a sub-request whose parent is an UPDATE. In every other case the override
        // does nothing and marks no ids.
        if (APIContext.getAPIRequest().isSubRequest() && ((APIRequest.SubApiRequest)APIContext.getAPIRequest()).getParentRequest().operation == EntityOperation.UPDATE) {
            String module = WorkFlowRuleUtil.getWorkFlowBaseData(APIContext.getAPIRequest()).getModuleName();
            try {
                Optional<WorkFlowConfig> builderConfigOpt = WorkFlowRuleUtil.getWorkFlowConfig(module, "flow_builder");
                if (builderConfigOpt.isPresent()) {
                    FlowBuilderConfig conf=(FlowBuilderConfig)builderConfigOpt.get();
                    // Keeps those of the given ids that appear as SOURCE_STATEMENT_ID or
                    // TARGET_STATEMENT_ID in the module's execution history table.
                    ArrayList<Long> idsUsed=((FlowBuilderUtil)FlowBuilderUtil.getInstance(module).get()).getDataNeededForExecutionHistory(conf.getExecutionHistoryTableName(), new String[]{"SOURCE_STATEMENT_ID","TARGET_STATEMENT_ID"}, ids);
                    // The archive table is consulted only when its definition exists.
                    if(MetaDataUtil.getTableDefinitionByName("Arc_" +conf.getExecutionHistoryTableName())!=null) {
                        ArrayList<Long> arcIdsUsed= ((FlowBuilderUtil) FlowBuilderUtil.getInstance(module).get()).getDataNeededForExecutionHistory("Arc_" + conf.getExecutionHistoryTableName(), new String[]{"SOURCE_STATEMENT_ID", "TARGET_STATEMENT_ID"}, ids);
                        if(!arcIdsUsed.isEmpty()) {
                            // Drops ids already found so the merged list has no duplicates: used
                            // [5,7] and archived [7,9] give [5,7,9].
                            arcIdsUsed.removeAll(idsUsed);
                            idsUsed.addAll(arcIdsUsed);
                        }
                    }
                    // Only history-referenced ids are soft-deleted. With ids [5,6,7] and used
                    // [5,7], rows 5 and 7 stay flagged, and 6 is later hard-deleted in
                    // handleDelete.
                    if(!idsUsed.isEmpty()) {
                        super.markAsDeleted(entity, idsUsed.toArray(new Long[]{}), reqList);
                        APIContext.getAPIRequest().setTransientValue("INACTIVE_STATEMENTS",idsUsed);
                    }
                }
            }catch (Exception e){
                // Any failure, including a missing FlowBuilderUtil instance, is logged and
                // reported as API error 4004.
                WF_LOGGER.logSevere("Exception while marking statement as deleted",e);
                throw new SDPAPIException(4004);
            }
        }
    }

    @Override
    protected void handleDelete(DataObject entityDO, APIRequest apiRequest, EntityBeanObject entityJSON) throws Exception {
        // Update violated entities when statement is deleted
        if (APIContext.getAPIRequest().isSubRequest() && ((APIRequest.SubApiRequest)APIContext.getAPIRequest()).getParentRequest().operation == EntityOperation.UPDATE) {
            APIRequest parentReq = ((APIRequest.SubApiRequest) APIContext.getAPIRequest()).getParentRequest();
            String module = WorkFlowRuleUtil.getWorkFlowBaseData(APIContext.getAPIRequest()).getModuleName();
            // Reads the parent's flow builder bean, because the save options that decide between
            // refusing and violating live there.
            FlowBuilderBean flowBuilderBean = (FlowBuilderBean) parentReq.inputData.getCurrentBeanObject();
            long statementId = APIContext.getAPIRequest().inputData.getCurrentEntityID();
            // Flow instances currently waiting on this statement; the list decides both the
            // refusal and which instances get updated.
            List<Long> flowInstanceIds = ((FlowBuilderUtil)FlowBuilderUtil.getInstance(module).get()).getFlowInstanceIdsOfWaitingNode(statementId);
            // When violating entities on node deletion is not enabled, a non-empty waiting list
            // aborts the delete and reports its size as total_count. An empty list lets the delete
            // continue.
            if (!FlowBuilderUtil.isOptionEnabled(flowBuilderBean.getSaveOptions(), FlowBuilderUtil.SAVE_OPTIONS.VIOLATE_ENTITIES_ON_NODE_DELETION)) {
                JSONObject messageObj = new JSONObject();
                if (!flowInstanceIds.isEmpty()) {
                    messageObj.put("total_count", flowInstanceIds.size());
                    throw new SDPAPIException(APICodes.CodeEnum.NODE_DELETE_VIOLATION.getCode(), messageObj);
                }
            } else {
                try {
                    // State nodes leave their waiting instances VIOLATED; every other node type
                    // leaves them SUSPENDED.
                    boolean isStateNode = WFStatement.STATEMENT_TYPES.STATE.equals(((FlowStatementBean) entityJSON).getType());
                    UpdateQuery updateQuery = new UpdateQueryImpl("FlowInstance");
                    Long executionStatus = isStateNode ? FlowExecutionStatus.VIOLATED.getId() : FlowExecutionStatus.SUSPENDED.getId();
                    // The same timestamp is written to the instances and to the history rows, so
                    // the two stay consistent.
                    Long failureEventTime = System.currentTimeMillis();

                    updateQuery.setUpdateColumn("EXECUTION_STATUS", executionStatus);
                    updateQuery.setUpdateColumn("FAILURE_EVENT_TIME", failureEventTime);

                    Criteria flowInstanceCrit = new Criteria(Column.getColumn("FlowInstance", "FLOW_INSTANCE_ID"), flowInstanceIds.toArray(), 8);
                    // Filters instances by their execution status compared against VIOLATED,
                    // together with the waiting-instance list.
                    Criteria exeStatusCrit = new Criteria(Column.getColumn("FlowInstance", "EXECUTION_STATUS"), FlowExecutionStatus.VIOLATED.getId(), 1);

                    updateQuery.setCriteria(flowInstanceCrit.and(exeStatusCrit));
                    DataAccessUtil.getInstance().update(updateQuery);

                    Optional<WorkFlowConfig> builderConfigOpt = WorkFlowRuleUtil.getWorkFlowConfig(module, "flow_builder");
                    if (builderConfigOpt.isPresent()) {
                        FlowBuilderConfig flowBuilderConfig = (FlowBuilderConfig) builderConfigOpt.get();
                        String executionHistoryTable = flowBuilderConfig.getExecutionHistoryTableName();

                        // UPDATE EXECUTION HISTORY
                        JSONObject additionalInfo = new JSONObject()
                                .put("message", FlowBuilderUtil.getI18NedMessage("target.node.delete.msg"))
                                .put("failure_event_time", failureEventTime);

                        UpdateQuery historyUpdate = new UpdateQueryImpl(executionHistoryTable);
                        // END_TIME is set only for non-state nodes.
                        if(!isStateNode){
                            historyUpdate.setUpdateColumn("END_TIME",failureEventTime);
                        }
                        historyUpdate.setUpdateColumn("EXECUTION_STATUS", executionStatus);
                        historyUpdate.setUpdateColumn("ADDITIONAL_INFO", new JSONObject().put("message", additionalInfo).toString());

                        Criteria targetStatement=new Criteria(Column.getColumn(executionHistoryTable, "TARGET_STATEMENT_ID"), (Long) statementId, 0);
                        Criteria finalCrit= null;

                        // The alias ExecutionHistory separates the outer rows from the inner max
                        // query, which reads the same table unaliased.
                        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable(executionHistoryTable, "ExecutionHistory"));
                        selectQuery.addSelectColumn(Column.getColumn("ExecutionHistory","EXECUTION_HISTORY_ID"));
                        Criteria flowInstance=new Criteria(Column.getColumn("ExecutionHistory", "FLOW_INSTANCE_ID"), flowInstanceIds.toArray(), 8);

                        SelectQuery derivedQuery = new SelectQueryImpl(Table.getTable(executionHistoryTable));
                        derivedQuery.addSelectColumn(Column.getColumn(executionHistoryTable,"NODE_EXECUTION_TIME").maximum());
                        // Correlates the inner query with the outer row's instance, so the maximum
                        // is computed per flow instance for this target statement.
                        Criteria criteria=new Criteria(Column.getColumn(executionHistoryTable, "FLOW_INSTANCE_ID"), Column.getColumn("ExecutionHistory", "FLOW_INSTANCE_ID"), 0);

                        derivedQuery.setCriteria(criteria.and(targetStatement));
                        DerivedColumn derivedColumn=new DerivedColumn("NODE_EXECUTION_TIME",derivedQuery);

                        // Keeps, for each waiting instance, the history rows targeting this
                        // statement whose NODE_EXECUTION_TIME is compared with that instance's
                        // maximum, i.e. its latest entry for the node.
                        selectQuery.setCriteria(flowInstance.and(new Criteria(Column.getColumn("ExecutionHistory", "TARGET_STATEMENT_ID"), (Long) statementId, 0)).and(new Criteria(Column.getColumn("ExecutionHistory", "NODE_EXECUTION_TIME"), derivedColumn, 0)));

                        DerivedColumn parentDerivedColumn=new DerivedColumn("EXECUTION_HISTORY_ID",selectQuery);
                        // Restricts the history update to the ids chosen by the nested select, so
                        // earlier visits to the node stay untouched.
                        finalCrit=new Criteria(Column.getColumn(executionHistoryTable, "EXECUTION_HISTORY_ID"), parentDerivedColumn, 8);

                        historyUpdate.setCriteria(finalCrit);
                        DataAccessUtil.getInstance().update(historyUpdate);
                    }
                } catch (Exception e) {
                    // Failures here are only logged, so the delete still proceeds even if statuses
                    // were not updated.
                    WF_LOGGER.logSevere("Exception while updating violated entities during statement deletion.", e);
                }
            }
        }
        // Ids soft-deleted in markAsDeleted return early, so their rows survive for execution
        // history; other ids are hard-deleted by the default handler.
        if (apiRequest.getTransientValue("INACTIVE_STATEMENTS") != null) {
            ArrayList<Long> idsUsed = (ArrayList<Long>) apiRequest.getTransientValue("INACTIVE_STATEMENTS");
            Long id = (Long) apiRequest.inputData.getCurrentEntityID();
            if (idsUsed.contains(id)) {
                return;
            }
        }
        super.handleDelete(entityDO, apiRequest, entityJSON);
    }

    @Override
    public void applyScopingRulesForSelectQuery(SelectQuery query, APIRequest apiRequest) throws Exception {
        // The viewer flag comes from the workflow base data helpers and, when true, bypasses
        // scoping entirely.
        Object includeInactiveData=WorkFlowRuleUtil.getWorkFlowBaseData(apiRequest).getDataFromHelpers("for_instance_builder_viewer");
        if(includeInactiveData==null || !((Boolean) includeInactiveData)) {
            // The default scoping and the deleted filter are applied together, so the viewer path
            // gets neither.
            super.applyScopingRulesForSelectQuery(query, apiRequest);
            Field field=entity.getFieldByName("deleted");
            Criteria deletedCrit=new Criteria(Column.getColumn(field.getTableName(), field.getColumnName()),(Boolean)false, 0);
            // Merges the deleted = false filter into whatever criteria the query already holds.
            deletedCrit=SDPAPIUtil.mergeCriteria(query.getCriteria(),deletedCrit);
            query.setCriteria(deletedCrit);
        }
    }

    @Override
    protected void handleError(APIRequest apiRequest, Exception exception) {
        // Records the failure in the workflow log before the default error handling runs.
        WorkFlowRuleUtil.logWorkflowError(apiRequest, exception, FlowStatementHandler.class.getSimpleName());
        super.handleError(apiRequest, exception);
    }

}
