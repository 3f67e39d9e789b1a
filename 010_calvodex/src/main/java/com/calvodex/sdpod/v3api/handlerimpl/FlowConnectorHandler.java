/*
 * Handles API requests for flow connectors, which link a port on a source statement to a port on a
 * target statement in a flow builder workflow. For history, stored statement ids and port values
 * become JSON with the statement's name and type and a readable port label, read from statement
 * data on the workflow transient object. During a sub-request under an update, markAsDeleted flags
 * connectors still used by execution history and lists their ids under INACTIVE_CONNECTORS;
 * handleDelete skips any current id found in that list. Select queries hide flagged rows unless
 * the for_instance_builder_viewer helper value is true.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataObject;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.FlowStatementBean;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;
import com.calvodex.sdpod.v3api.workflow.WFLogger;
import com.calvodex.sdpod.v3api.workflow.config.FlowBuilderConfig;
import com.calvodex.sdpod.v3api.workflow.config.WorkFlowConfig;
import com.calvodex.sdpod.v3api.workflow.flow.FlowBuilderAttributes;
import com.calvodex.sdpod.v3api.workflow.flow.WFStatement;
import com.calvodex.sdpod.v3api.workflow.util.FlowBuilderUtil;
import com.calvodex.sdpod.v3api.workflow.util.WFRuleTransientObject;
import com.calvodex.sdpod.v3api.workflow.util.WorkFlowRuleUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Optional;

import org.json.JSONObject;

public class FlowConnectorHandler extends DefaultEntityHandler {
    private static final WFLogger WF_LOGGER = WFLogger.getLogger(FlowConnectorHandler.class.getSimpleName());
    public FlowConnectorHandler(Entity entity) {
        super(entity);
    }

    @Override
    protected EntityBeanObject getPartialFieldsForParentHistory(DataObject newdo) throws Exception {
        // Adds the source and target port JSON to the default history fields, and adds the
        // transition id only when the connector row stores one.
        EntityBeanObject ebo = super.getPartialFieldsForParentHistory(newdo);
        ebo.put("source", getTransformedPortForHistory("source",newdo));
        ebo.put("target", getTransformedPortForHistory("target",newdo));
        if(newdo.getFirstValue("Flow_Statement_Connector", "TRANSITIONID")!=null){
            Long transitionId = (Long) newdo.getFirstValue("Flow_Statement_Connector", "TRANSITIONID");
            ebo.put("transition",transitionId);
        }
        return ebo;
    }

    /**
     * Builds the history JSON for one end of a connector. "source" reads the SOURCE_ columns and
     * any other value reads the TARGET_ ones. Keys are prefixed with the type, so "target" gives
     * target_statement {id, name, type} and target_port {id, name}. The ids are always set.
     * String.valueOf turns a null statement id into the text "null".
     */
    protected JSONObject getTransformedPortForHistory(String type, DataObject newdo) throws Exception {
        Long statementId = (Long) newdo.getFirstValue("Flow_Statement_Connector", type.equals("source") ? "SOURCE_STATEMENTID" : "TARGET_STATEMENTID");
        JSONObject statementJSON = new JSONObject();
        statementJSON.put("id",String.valueOf(statementId));
        String port = (String) newdo.getFirstValue("Flow_Statement_Connector", type.equals("source") ? "SOURCE_PORT" : "TARGET_PORT");
        JSONObject portJSON = new JSONObject().put("id", port);

        APIRequest request = APIContext.getAPIRequest();
        // Statement data is read from the parent's transient object when the parent request is for
        // flow_builder or a descendant of it. Otherwise the connector request's own object is
        // used.
        if(request.isSubRequest()){
            APIRequest parentRequest = ((APIRequest.SubApiRequest) request).getParentRequest();
            Entity workflowEntity = Entity.getByName("flow_builder");
            if(workflowEntity.equals(parentRequest.entity) || parentRequest.entity.isDescendantOf(workflowEntity)){
                request = parentRequest;
            }
        }
        WFRuleTransientObject transObj = WorkFlowRuleUtil.getWFRuleTransientObjFromAPIRequest(request);
        // Name, type and port label are added only when history statement data exists and contains
        // this statement id. Otherwise the JSON holds only the ids.
        if(transObj != null && !transObj.getStatementsDataForHistory().isEmpty()){
            HashMap<Long, FlowStatementBean> stmtMap = transObj.getStatementsDataForHistory();
            if(statementId != null) {
                FlowStatementBean statement = stmtMap.get(statementId);
                if(statement != null) {
                    statementJSON.put("name", statement.optString("name"));
                    statementJSON.put("type", statement.getTypeName());

                    String portName = getValueForPortHistory(statement,port,type);
                    portJSON.put("name", portName);
                }
            }
        }
        return new JSONObject().put(type+"_statement", statementJSON).put(type+"_port",portJSON);
    }

    /**
     * Turns a stored port value into a label. An "input_" or "output_" prefix is cut at the last
     * underscore, so "output_12" is checked as "12". A default port with a non-empty i18n key
     * returns that key. Other types fall through to the raw stored value.
     */
    protected String getValueForPortHistory(FlowStatementBean statementBean, String portValInDB, String portType) throws Exception {
        WFStatement.STATEMENT_TYPES type = WFStatement.STATEMENT_TYPES.getValueForString(statementBean.getTypeName());
        String valToCheck = portValInDB;
        if(portValInDB.startsWith("input_") || portValInDB.startsWith("output_")){
            valToCheck = portValInDB.substring(portValInDB.lastIndexOf("_")+1,portValInDB.length());
        }
        if(WFStatement.DEFAULT_PORTS.getValueForString(valToCheck) != null && !WFStatement.DEFAULT_PORTS.getValueForString(valToCheck).getI18KeyForPortValue().isEmpty()) {
            return WFStatement.DEFAULT_PORTS.getValueForString(valToCheck).getI18KeyForPortValue();
        }else{
            // For a SWITCH statement, the port value is the id of a record of the entity
            // referenced by the switch's field. The label is that record's name.
            if(type == WFStatement.STATEMENT_TYPES.SWITCH){
                String fieldName = statementBean.getStatementAttributeVal(FlowBuilderAttributes.FLOW_STATEMENT_ATTRIBUTES.field).toString();
                Field field = APIFrameworkUtil.getFieldForXPath(Entity.getByName(statementBean.getModuleName()), fieldName);

                // The value must be numeric here, or Long.valueOf throws NumberFormatException.
                // When no partial data comes back, the label is the localized "removed" text in
                // parentheses.
                JSONObject partialData = APIFrameworkUtil.getRefEntityPartialData(field.getRefEntity(), Long.valueOf(valToCheck));
                if(partialData == null){
                    return "("+SDPAPIUtil.getI18NString("sdp.history.removed")+")";
                }
                return partialData.optString("name");
            }else if(type == WFStatement.STATEMENT_TYPES.STATE){
                // A STATE statement's port is labelled output when it is the connector's source
                // and input when it is the target.
                return "source".equals(portType) ? WFStatement.DEFAULT_PORTS.OUTPUT.getI18KeyForPortValue() : WFStatement.DEFAULT_PORTS.INPUT.getI18KeyForPortValue();
            }
        }
        return portValInDB;
    }

    @Override
    public void handleAPICall(APIRequest request) throws Exception {
        // A sub-request under a flow_builder request gets the parent's workflow transient object
        // before default handling runs. This lets the connector work share the parent's statement
        // data.
        if(request.isSubRequest()) {
            APIRequest parentRequest = ((APIRequest.SubApiRequest) request).getParentRequest();
            Entity workflowEntity = Entity.getByName("flow_builder");
            if(workflowEntity.equals(parentRequest.entity) || parentRequest.entity.isDescendantOf(workflowEntity)){
                WFRuleTransientObject transObjFromParent = WorkFlowRuleUtil.getWFRuleTransientObjFromAPIRequest(parentRequest);
                request.setTransientValue("WFRULE_TRANSIENT_OBJECT",transObjFromParent);
            }
        }
        super.handleAPICall(request);
    }

    @Override
    protected void markAsDeleted(Entity entity, Long[] ids, List<APIRequest> reqList) throws SDPAPIException {

        // Connectors referenced by (archived) execution history are only flagged as deleted
        if (APIContext.getAPIRequest().isSubRequest() && ((APIRequest.SubApiRequest) APIContext.getAPIRequest()).getParentRequest().operation == EntityOperation.UPDATE) {
            // Only a sub-request whose parent is an UPDATE reaches this block. In any other case,
            // and when no flow_builder config exists for the module, nothing is marked.
            String module = WorkFlowRuleUtil.getWorkFlowBaseData(APIContext.getAPIRequest()).getModuleName();
            try {
                Optional<WorkFlowConfig> builderConfigOpt = WorkFlowRuleUtil.getWorkFlowConfig(module, "flow_builder");
                if (builderConfigOpt.isPresent()) {
                    FlowBuilderConfig conf = (FlowBuilderConfig) builderConfigOpt.get();
                    // Collects which of the given connector ids appear in the CONNECTOR_ID column
                    // of the module's execution history table.
                    ArrayList<Long> idsUsed = ((FlowBuilderUtil) FlowBuilderUtil.getInstance(module).get()).getDataNeededForExecutionHistory(
                        conf.getExecutionHistoryTableName(), new String[]{"CONNECTOR_ID"}, ids);
                    // The archive table is queried only when its definition exists.
                    if(MetaDataUtil.getTableDefinitionByName("Arc_" + conf.getExecutionHistoryTableName()) != null) {
                        ArrayList<Long> arcIdsUsed = ((FlowBuilderUtil) FlowBuilderUtil.getInstance(module).get()).getDataNeededForExecutionHistory(
                            "Arc_" + conf.getExecutionHistoryTableName(), new String[]{"CONNECTOR_ID"}, ids);
                        if(!arcIdsUsed.isEmpty()) {
                            // Removing the overlap before merging keeps each id once. For example,
                            // live [1,2] and archived [2,3] give [1,2,3].
                            arcIdsUsed.removeAll(idsUsed);
                            idsUsed.addAll(arcIdsUsed);
                        }
                    }
                    if (!idsUsed.isEmpty()) {
                        super.markAsDeleted(entity, idsUsed.toArray(new Long[0]), reqList);
                        // Records the flagged ids on the current request so handleDelete can skip
                        // them.
                        APIContext.getAPIRequest().setTransientValue("INACTIVE_CONNECTORS", idsUsed);
                    }
                }
            } catch (Exception e) {
                // Any failure, including the casts and the config lookup, is logged and rethrown
                // as SDPAPIException 4004.
                WF_LOGGER.logSevere("Exception while marking connector as deleted", e);
                throw new SDPAPIException(4004);
            }
        }
    }

    @Override
    protected void handleDelete(DataObject entityDO, APIRequest apiRequest, EntityBeanObject entityJSON) throws Exception {
        // A connector that was just flagged because history still uses it is left in place instead
        // of being deleted.
        if (apiRequest.getTransientValue("INACTIVE_CONNECTORS") != null) {
            ArrayList<Long> idsUsed = (ArrayList<Long>) apiRequest.getTransientValue("INACTIVE_CONNECTORS");
            Long id = apiRequest.inputData.getCurrentEntityID();
            if(idsUsed.contains(id)){
                return;
            }
        }
        super.handleDelete(entityDO, apiRequest, entityJSON);
    }

    /**
     * Always true, for every connector request.
     */
    public boolean isSubReqErrorMsgNeeded() {
        return true;
    }

    @Override
    public void applyScopingRulesForSelectQuery(SelectQuery query, APIRequest apiRequest) throws Exception {
        Object includeInactiveData = WorkFlowRuleUtil.getWorkFlowBaseData(apiRequest).getDataFromHelpers("for_instance_builder_viewer");
        // When the builder-viewer helper value is true, both the default scoping and the deleted
        // filter are skipped, so flagged connectors are returned too.
        if (includeInactiveData == null || !(Boolean) includeInactiveData) {
            super.applyScopingRulesForSelectQuery(query, apiRequest);
            Field field = this.entity.getFieldByName("deleted");
            // Adds a deleted = false condition and merges it with the query's existing criteria,
            // so flagged connectors drop out of normal reads.
            Criteria deletedCrit = new Criteria(Column.getColumn(field.getTableName(), field.getColumnName()), false, 0);
            deletedCrit = SDPAPIUtil.mergeCriteria(query.getCriteria(), deletedCrit);
            query.setCriteria(deletedCrit);
        }
    }

    @Override
    public Field getPrimaryField(Entity entity) {
        // The primary field is looked up by the name "id" on whichever entity is passed.
        return EntityFields.getFieldByName(entity,"id");
    }

    @Override
    protected void handleError(APIRequest apiRequest, Exception exception) {
        // The error is logged through the workflow logger before the default error handling runs.
        WorkFlowRuleUtil.logWorkflowError(apiRequest, exception, FlowConnectorHandler.class.getSimpleName());
        super.handleError(apiRequest, exception);
    }
}
