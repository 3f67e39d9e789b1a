/*
 * Keeps workflow records and their related rows consistent around each database write. Before a
 * delete, it blocks removal of a default workflow when the module's flow builder config forbids
 * it. It also saves the connectors' transition ids on the current API request under
 * WF_DELETE_TRANSITIONS. After the delete, those ids are read back to bulk-delete the transitions,
 * and the deleted workflow's non-reusable actions are removed. After an add or update, stored
 * attributes that still refer to statements by client-side keys are rewritten with saved ids
 * directly in their tables; on update, inactive statements and connectors that no execution
 * history references are also deleted.
 */
package com.calvodex.sdpod.v3api.listener;

import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.FlowBuilderBean;
import com.calvodex.sdpod.v3api.bean.FlowConnectorBean;
import com.calvodex.sdpod.v3api.bean.FlowStatementBean;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.utils.EntityBeanUtil;
import com.calvodex.sdpod.v3api.workflow.WFLogger;
import com.calvodex.sdpod.v3api.workflow.action.InternalAPICallDetail;
import com.calvodex.sdpod.v3api.workflow.config.FlowBuilderConfig;
import com.calvodex.sdpod.v3api.workflow.config.WorkFlowConfig;
import com.calvodex.sdpod.v3api.workflow.flow.FlowBuilderAttributes;
import com.calvodex.sdpod.v3api.workflow.flow.WFStatement;
import com.calvodex.sdpod.v3api.workflow.util.FlowBuilderUtil;
import com.calvodex.sdpod.v3api.workflow.util.WorkFlowRuleUtil;

import java.util.ArrayList;
import java.util.Map;
import java.util.Optional;

import org.apache.commons.lang3.tuple.Pair;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Entity listener attached to workflow saves and deletes; all state passed between the before and
 * after hooks goes through the API request's transient values.
 */
public class FlowBuilderListener implements EntityListener{
    protected static final WFLogger WF_LOGGER = WFLogger.getLogger(FlowBuilderListener.class.getName());

    @Override
    public void beforeDBEvent(EntityEvent event) throws Exception {
        WF_LOGGER.logOperationInfo();
        // On add and update the name comes from the new bean; on delete the new bean is null, so
        // the old read-only bean supplies it.
        WF_LOGGER.log("Inside before db event - Going to {0} {1} workflow", new Object[]{event.getType().toString(), event.new_beanobj != null ? event.new_beanobj.getString("name"): event.old_ro_beanobj.getString("name")});
        String module = WorkFlowRuleUtil.getWorkFlowBaseData(event).getModuleName();
        // Optional.get() here throws if the module has no flow builder config, so every event for
        // this entity needs one configured.
        FlowBuilderConfig config = (FlowBuilderConfig) WorkFlowConfig.getWorkflowConf(module, WorkFlowConfig.WorkFlowType.FLOW_BUILDER).get();

        if(EventType.DELETE.equals(event.getType())){
            // All three conditions must hold to block the delete: the record is flagged default,
            // the config associates by "default", and the config disallows deleting it.
            if(event.old_ro_beanobj.optBoolean("is_default") && config.getWorkflow_association().equals("default") && !config.canDeleteDefaultWorkflow()){
                WF_LOGGER.logSevere("Default workflow cannot be deleted");
                throw new SDPAPIException("sdp.admin.workflow.defaultworkflowdelete",4002);
            }

            /** Store transitionIds for post delete actions*/
            FlowBuilderBean flowBuilderBean = (FlowBuilderBean) event.old_ro_beanobj;
            ArrayList<Long> transitionIdsToBeDeleted = new ArrayList<Long>();
            // Connectors without a transition contribute nothing, so the list can be empty on a
            // workflow with no transitions.
            flowBuilderBean.getConnectorList().forEach(connector -> {
                if(connector.getTransition() != null){
                    transitionIdsToBeDeleted.add(connector.getTransition().getId());
                }
            });
            APIRequest apiRequest = APIContext.getAPIRequest();
            // The ids are kept on the request because afterDBEvent runs after the workflow and its
            // connectors are gone and can no longer read them from the bean.
            apiRequest.setTransientValue("WF_DELETE_TRANSITIONS",transitionIdsToBeDeleted);
        }
    }


    @Override
    public void afterDBEvent(EntityEvent event) throws Exception {
        WF_LOGGER.log("Inside after db event - Going to {0} {1} workflow", new Object[]{event.getType().toString(), event.new_beanobj != null ? event.new_beanobj.getString("name"): event.old_ro_beanobj.getString("name")});
        if(EventType.UPDATE.equals(event.getType())) {
            // Logs only the names of the changed fields, not their values.
            WF_LOGGER.log("Field diff - {0}", new Object[]{EntityBeanUtil.getDiff(event.old_ro_beanobj, event.new_beanobj).keySet()});
        }
        if (EventType.ADD.equals(event.getType()) || EventType.UPDATE.equals(event.getType()))
        {
            FlowBuilderBean flowBuilderBean = (FlowBuilderBean) event.new_beanobj;

            /** Replace the statement keys in the stored attributes with the actual ids */
            flowBuilderBean.setTransientValue("statements", null);
            flowBuilderBean.setTransientValue("connectors", null);
            // Transition order entries are rewritten before the common link sources; the two
            // passes touch different attribute tables and do not depend on each other's output.
            updateTransitionOrderIds(flowBuilderBean);
            updateCommonTransitionStatementIds(flowBuilderBean);

            if (EventType.UPDATE.equals(event.getType()) )
            {
                // Adds skip this cleanup, so only updates remove inactive statements and
                // connectors.
                deleteInactiveStatementOrConnector(flowBuilderBean.getId(), flowBuilderBean.getModuleName(), event);
            }

        }

        APIRequest apiRequest = APIContext.getAPIRequest();
        if(EventType.DELETE.equals(event.getType()) && apiRequest.getTransientValue("WF_DELETE_TRANSITIONS") != null){
            ArrayList<Long> transitionIdsToBeDeleted = (ArrayList<Long>) event.request.getTransientValue("WF_DELETE_TRANSITIONS");
            Field connectorField = EntityFields.getFieldByName(event.getEntity(), "connectors");
            Field transitionfield = EntityFields.getFieldByName(connectorField.getRefEntity(), "transition");
            // The transition entity is found by following the workflow's connectors field to the
            // connector entity and then its transition field, and all collected ids go in one bulk
            // delete call.
            InternalAPICallDetail.InternalAPICallResult transitionDeleteCall = InternalAPICallDetail.InternalAPICallBuilder.getBuilderForBulkAPI(transitionfield.getRefEntity(), EntityOperation.DELETE, transitionIdsToBeDeleted.toArray(new Long[0]), null).buildAndInvoke();
            if(!transitionDeleteCall.isAPICallSuccessfull())
            {
                JSONObject resultJson = transitionDeleteCall.getResultJSON();
                // response_status is read as an array with one result per id; entries whose status
                // is not "success" supply the ids that failed.
                JSONArray resultJSONArr = new JSONArray(resultJson.opt("response_status").toString());

                ArrayList<Long> failedTransIds = new ArrayList<Long>();
                resultJSONArr.forEach(response -> {
                    JSONObject respJSON = (JSONObject) response;
                    if(respJSON.has("status") && !respJSON.getString("status").equals("success"))
                        failedTransIds.add(Long.valueOf(respJSON.getString("id")));
                });
                // A failed transition delete is only logged, so the workflow delete itself still
                // stands.
                WF_LOGGER.logSevere("Transition deletion failed. TransitionIds : {0}",new Object[]{failedTransIds});
            }
        }
        if(EventType.DELETE.equals(event.getType())){

            FlowBuilderBean flowBuilderBean = (FlowBuilderBean) event.old_ro_beanobj;
            /** Delete the non-reusable actions of the deleted workflow */
            ArrayList<Long> nonReusableActionIds = new ArrayList<Long>();
            flowBuilderBean.getStatementList().forEach(statement -> {
                // Statements without an action are skipped, and actions flagged reusable are left
                // in place.
                if(statement.getAction() != null && !statement.getAction().getIsReusabe())
                    nonReusableActionIds.add(statement.getAction().getId());
            });
            WorkFlowRuleUtil.deleteWFActions(nonReusableActionIds);
        }
    }



    /**
     * For each STATE statement, entries of its transitions_order attribute that name a connector
     * by source and target statement keys are replaced by the saved connector id. For example,
     * {source_statement:{key:"s1"}, target_statement:{key:"s2"}} with (s1,s2)→42 in the connector
     * map becomes {id:42}. Entries whose key pair is missing from the map keep their keys. The
     * attribute row is written only if at least one entry changed.
     */
    protected void updateTransitionOrderIds(FlowBuilderBean flowBuilderBean) throws Exception
    {
        Map<Pair<String, String>,Long> connectorMap = flowBuilderBean.getConnectorsMapForStartAndStateStmt();

        for(FlowStatementBean statement : flowBuilderBean.getStatementList())
        {

            if(statement.getType() == WFStatement.STATEMENT_TYPES.STATE)
            {
                statement.getAttributes();
                Optional<JSONObject> attrOpt = statement.getStatementAttribute(FlowBuilderAttributes.FLOW_STATEMENT_ATTRIBUTES.transitions_order);
                if(attrOpt.isPresent())
                {
                    JSONObject transitionOrderAttribute = attrOpt.get();
                    JSONArray transitionsOrderArray = new JSONArray(transitionOrderAttribute.getJSONArray("value"));
                    boolean transitionIdsUpdated = false;
                    for (long i = 0, transitionsOrderArrayLen = transitionsOrderArray.length(); i < transitionsOrderArrayLen; i++) {
                        JSONObject transitionOrderJSON = transitionsOrderArray.getJSONObject((int) i);
                        // Entries already holding an id lack the statement objects and are left as
                        // they are.
                        if(!transitionOrderJSON.isNull("source_statement") && !transitionOrderJSON.isNull("target_statement")) {
                            Long actualConnectorID = connectorMap.get(Pair.of(transitionOrderJSON.getJSONObject("source_statement").getString("key"), transitionOrderJSON.getJSONObject("target_statement").getString("key")));
                            if(actualConnectorID != null) {
                                transitionOrderJSON.put("id", actualConnectorID);
                                transitionOrderJSON.remove("source_statement");
                                transitionOrderJSON.remove("target_statement");
                                transitionIdsUpdated = true;
                            }
                        }
                    }

                    if(transitionIdsUpdated){
                        // Passing true selects Flow_Statement_Attribute, keyed by the attribute's
                        // own id.
                        updateAttributeInDB(transitionOrderAttribute.getLong("id"), transitionsOrderArray, true);
                    }


                }
            }
        }
    }


    /**
     * For each transition connector, every entry in its common_link_sources attribute whose
     * statement still has a key gets that key swapped for the saved statement id. For example,
     * {statement:{key:"s3"}} with s3→17 becomes {statement:{id:17}}. The attribute is written back
     * only if some entry had a key.
     */
    protected void updateCommonTransitionStatementIds(FlowBuilderBean flowBuilderBean) throws Exception{

        Map<String,Long> statementMap = flowBuilderBean.getStatementsMapBasedOnKey();
        Long statementID;
        for(FlowConnectorBean connector : flowBuilderBean.getConnectorList())
        {
            if(connector.isTransition())
            {
                connector.getAttributes();
                Optional<JSONObject> attrOpt = connector.getConnectorAttribute(FlowBuilderAttributes.FLOW_CONNECTOR_ATTRIBUTES.common_link_sources);

                if(attrOpt.isPresent())
                {
                    JSONObject commonLinkAttribute = attrOpt.get();
                    JSONArray statementArray = new JSONArray(commonLinkAttribute.getJSONArray("value"));
                    boolean statementIdsUpdated = false;
                    for (long i = 0, statementArrLen = statementArray.length(); i < statementArrLen; i++) {
                        JSONObject statementJSON = statementArray.getJSONObject((int) i).getJSONObject("statement");
                        if(!statementJSON.isNull("key")) {
                            statementID = statementMap.get(statementJSON.getString("key"));
                            statementJSON.put("id", statementID).remove("key");
                            statementIdsUpdated = true;
                        }
                    }

                    if(statementIdsUpdated){
                        // Passing false selects Flow_Statement_Connector_Attribute for connector
                        // attributes.
                        updateAttributeInDB(commonLinkAttribute.getLong("id"), statementArray, false);
                    }


                }
            }
        }

    }

    /**
     * Stores the value's string form in ATTRIBUTE_VALUE of the row matching ATTRIBUTEID in the
     * chosen table. Any exception is logged and swallowed, so a failed write does not stop the
     * listener or the request.
     */
    private void updateAttributeInDB(Long attrID, Object attrValue, boolean updateStatementAttr){
        try
        {
            String tableName = updateStatementAttr ? "Flow_Statement_Attribute" : "Flow_Statement_Connector_Attribute";
            UpdateQuery uquery = new UpdateQueryImpl(tableName);
            Criteria criteria = new Criteria(Column.getColumn(tableName, "ATTRIBUTEID"),attrID,0);
            uquery.setCriteria(criteria);
            uquery.setUpdateColumn("ATTRIBUTE_VALUE", attrValue.toString());
            DataAccessUtil.getInstance().update(uquery);

        }
        catch (Exception e){
            WF_LOGGER.logSevere("Error while updating attribute id - "+attrID + " value - "+attrValue, e);
        }
    }


    public boolean isNotificationNeededForDeleteFailure()
    {
        // Always false, for both success and failure.
        return false;
    }

    /**
     * Runs only if the module has a flow_builder config, handling statements first and then
     * connectors. Inactive ids still referenced by the execution history table, or by its "Arc_"
     * archive table when that table is defined, are kept; the rest are deleted from the referenced
     * entity's table by its identifier column. Statements are matched in history on source or
     * target statement columns, connectors on CONNECTOR_ID.
     */
    protected void deleteInactiveStatementOrConnector(Long flowBuilderId, String module, EntityEvent event) throws Exception
    {
        Optional<WorkFlowConfig> builderConfigOpt = WorkFlowRuleUtil.getWorkFlowConfig(module, "flow_builder");
        if(builderConfigOpt.isPresent())
        {
            String[] fields = {"statements", "connectors"};
            for(String fieldName :fields)
            {
                ArrayList<Long> inactiveData = fieldName == "statements" ? FlowBuilderUtil.getInactiveStatements(flowBuilderId) : FlowBuilderUtil.getInactiveConnectors(flowBuilderId);
                if(inactiveData == null || inactiveData.isEmpty()) continue;

                FlowBuilderConfig conf = (FlowBuilderConfig) builderConfigOpt.get();
                String[] columnsToCheck = fieldName == "statements" ? new String[]{"SOURCE_STATEMENT_ID", "TARGET_STATEMENT_ID"} : new String[]{"CONNECTOR_ID"};

                // Nodes referenced by the execution history (live or archived) are kept
                ArrayList<Long> nodesUsed = ((FlowBuilderUtil) FlowBuilderUtil.getInstance(module).get()).getDataNeededForExecutionHistory(conf.getExecutionHistoryTableName(), columnsToCheck, inactiveData.toArray(new Long[inactiveData.size()]));
                if (MetaDataUtil.getTableDefinitionByName("Arc_" + conf.getExecutionHistoryTableName()) != null)
                {
                    ArrayList<Long> arcNodesUsed = ((FlowBuilderUtil) FlowBuilderUtil.getInstance(module).get()).getDataNeededForExecutionHistory("Arc_" + conf.getExecutionHistoryTableName(), columnsToCheck, inactiveData.toArray(new Long[inactiveData.size()]));
                    if (!arcNodesUsed.isEmpty())
                    {
                        // Removing shared ids first avoids duplicates: live [5] and archive [5,7]
                        // give nodesUsed [5,7].
                        arcNodesUsed.removeAll(nodesUsed);
                        nodesUsed.addAll(arcNodesUsed);
                    }
                }

                // What remains is inactive and referenced by no history, live or archived.
                if(nodesUsed != null && !nodesUsed.isEmpty()) inactiveData.removeAll(nodesUsed);

                if(!inactiveData.isEmpty())
                {
                    Entity entityToCheck = EntityFields.getFieldByName(event.getEntity(), fieldName).getRefEntity();
                    String tableName = entityToCheck.getIdentifierField().getTableName();
                    String columnName = entityToCheck.getIdentifierField().getColumnName();

                    WF_LOGGER.log("Inactive statements of flow builder id - {0} that to be deleted - {1}", new Object[]{flowBuilderId, inactiveData});
                    DataAccessUtil.getInstance().delete(new Criteria(Column.getColumn(tableName, columnName), inactiveData, 0));
                }
            }
        }
    }

}
