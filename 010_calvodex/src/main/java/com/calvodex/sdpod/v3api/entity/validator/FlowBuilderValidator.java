/*
 * Validates a flow-builder workflow before it is saved. First it checks request-level limits: the
 * maximum number of flow builders on add, and inactive or concurrent edits on update. It then
 * registers metadata lookups and checks each statement, each connector and finally the whole
 * graph. The graph checks cover fork/join branches, reachability from start to end, loops of
 * automatic connectors, and template and module rules. validateAndPreprocessWorkflow stores the
 * bean and the module's FlowBuilderConfig in instance fields, and later helpers read those fields,
 * so they depend on that method having run first. Several protected or public methods are empty
 * hooks that subclasses can fill with module-specific checks.
 */
package com.calvodex.sdpod.v3api.entity.validator;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.FlowBuilderBean;
import com.calvodex.sdpod.v3api.bean.FlowConnectorBean;
import com.calvodex.sdpod.v3api.bean.FlowStatementBean;
import com.calvodex.sdpod.v3api.bean.TransitionBean;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.rule.RuleParser;
import com.calvodex.sdpod.v3api.rulevalidator.RuleValidator;
import com.calvodex.sdpod.v3api.utils.DButilities;
import com.calvodex.sdpod.v3api.utils.SDResourceBundle;
import com.calvodex.sdpod.v3api.workflow.WFLogger;
import com.calvodex.sdpod.v3api.workflow.action.InternalAPICallDetail;
import com.calvodex.sdpod.v3api.workflow.config.FlowBuilderConfig;
import com.calvodex.sdpod.v3api.workflow.config.WorkFlowConfig;
import com.calvodex.sdpod.v3api.workflow.flow.FlowBuilderAttributes;
import com.calvodex.sdpod.v3api.workflow.flow.WFStatement;
import com.calvodex.sdpod.v3api.workflow.util.FlowBuilderUtil;
import com.calvodex.sdpod.v3api.workflow.util.WorkFlowMetaDetails;
import com.calvodex.sdpod.v3api.workflow.util.WorkFlowMetaHolder;
import com.calvodex.sdpod.v3api.workflow.util.WorkFlowRuleUtil;
import com.calvodex.servicedesk.v3api.utils.APICodes;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The builderConfig and workflowBean fields hold state for the validation in progress: they are
 * assigned near the start of validateAndPreprocessWorkflow and read by checkAttributeKeys,
 * validateConnectorAttributes, getStateNodeType, getTotalRequestCountForWorkflow,
 * validateWorkflowForModule and validateAction.
 */
public class FlowBuilderValidator extends DefaultEntityValidator {

    protected static final WFLogger WF_LOGGER = WFLogger.getLogger(FlowBuilderValidator.class.getSimpleName());
    protected String entityName;
    /**
     * Set from the module's "flow_builder" WorkFlowConfig; if the module has none, the field keeps
     * whatever it held before (null on a new instance), and the first use of it then fails.
     */
    FlowBuilderConfig builderConfig;
    /**
     * The bean currently being validated; validateWorkflowForModule reads the module name from
     * here rather than from its argument.
     */
    FlowBuilderBean workflowBean;

    public FlowBuilderValidator(Entity entity) {
        super(entity);
    }

    /**
     * Entry point for add and update. On add, oldBean is null and the flow builder count limit is
     * checked. On update, edits to a bean that stays inactive are refused, and a stale
     * last_updated_time is refused. Only then do the superclass checks, the metadata registration
     * and the full workflow validation run, in that order.
     */
    @Override
    public void validateAndPreProcess(EntityBeanObject oldBean, EntityBeanObject newBean) throws Exception {
        // The operation (ADD, UPDATE, ...) is read from the current API request, not from the
        // beans, so the same beans can take different paths depending on the request.
        APIRequest apiRequest = APIContext.getAPIRequest();
        // Casts are done once here; a null bean stays null so the update checks below can test
        // oldFlowBean for presence.
        FlowBuilderBean oldFlowBean = oldBean != null ? (FlowBuilderBean) oldBean : null;
        FlowBuilderBean newFlowBean = newBean != null ? (FlowBuilderBean) newBean : null;
        try {
            // newFlowBean is dereferenced unguarded, so an ADD request must always supply a new
            // bean.
            if (EntityOperation.ADD.equals(apiRequest.operation)) {
                Optional<FlowBuilderUtil> flowBuilderUtil = FlowBuilderUtil.getInstance(newFlowBean.getModuleName());
                Optional<WorkFlowConfig> builderConf = WorkFlowRuleUtil.getWorkFlowConfig(newFlowBean.getModuleName(), "flow_builder");
                // The limit is enforced only when both the module's FlowBuilderUtil and its
                // flow_builder config exist; otherwise adding is not capped here.
                if (flowBuilderUtil.isPresent() && builderConf.isPresent()) {
                    Long flowBuilderCount = flowBuilderUtil.get().getFlowBuilderCount();
                    JSONObject apiValidations = builderConf.get().getAPIValidationJSON();
                    // getLong throws when "max_count" is absent from the config's validation JSON,
                    // and that exception is rethrown by the generic catch at the end.
                    long maxCount = apiValidations.getLong("max_count");
                    // Counts the flow builder about to be added: with 10 existing and max_count
                    // 10, 11 > 10 fails; with 9 existing, 10 is not greater than 10 and the add
                    // proceeds.
                    if ((flowBuilderCount + 1) > maxCount) {
                        WF_LOGGER.log("Max Count Exceeded For Flow Builders. You have added " + flowBuilderCount + " flow builders");
                        throw new SDPAPIException("common.limit.message", flowBuilderCount, APICodes.CodeEnum.MAX_LENGTH_EXCEEDED.getCode(), entity.getName());
                    }
                }
            }
            // Update path: oldFlowBean is present, and newFlowBean is dereferenced without a null
            // check.
            if (oldFlowBean != null) {
                // Rejects edits where the workflow is inactive before and after; a request that
                // makes the workflow active passes this check.
                if (oldFlowBean.isInactive() && newFlowBean.isInactive()) {
                    throw new SDPAPIException("wf.edit.inactive", 4001);
                }
                // The optimistic concurrency check applies only when the client sends
                // last_updated_time at all.
                if (newBean.has("last_updated_time")) {
                    Long oldUpdatedTime = oldFlowBean.getLastUpdatedTime();
                    Long newUpdatedTime = newFlowBean.getLastUpdatedTime();
                    // Fails when the stored time differs from the sent one, or when a stored time
                    // exists but the client sent null; e.g. stored 1000, sent 900, fails with
                    // wf.old.version. When the stored time is null, the check passes whatever is
                    // sent.
                    if ((oldUpdatedTime != null && newUpdatedTime != null && !oldUpdatedTime.equals(newUpdatedTime)) || (oldUpdatedTime != null && newUpdatedTime == null)) {
                        WF_LOGGER.logSevere("Parallel Flow builder Edit - Old updated Time " + (oldUpdatedTime != null ? oldUpdatedTime : "NIL") + " Current updated Time" + (newUpdatedTime != null ? newUpdatedTime : "NIL"));
                        throw new SDPAPIException("wf.old.version", 4001);
                    }
                }
            }
            // Generic entity validation runs after the flow-specific request checks, so limit and
            // version errors are reported before field-level errors.
            super.validateAndPreProcess(oldBean, newBean);
            // Metadata is built only when the request has meta details and the module has a
            // WorkFlowRuleUtil. validateTransitions and validateMandatoryAndOptionalFields read
            // the holders registered by buildWorkFlowMeta.
            WorkFlowMetaDetails workFlowMetaDetails = WorkFlowRuleUtil.getWorkFlowMetaDetailsObject(apiRequest);
            if (workFlowMetaDetails != null && WorkFlowRuleUtil.getInstance(workFlowMetaDetails.getModuleName()).isPresent()) {
                buildWorkFlowMeta(apiRequest);
            }
            // newBean is cast again here rather than reusing newFlowBean; both refer to the same
            // object.
            validateAndPreprocessWorkflow((FlowBuilderBean) newBean);
        } catch (SDPAPIException ex) {
            WF_LOGGER.logSevere("Exception while validating workflow", ex);
            throw ex;
        } catch (Exception e) {
            WF_LOGGER.logSevere("Exception during validateAndPreProcess.", e, true);
            throw e;
        }
    }

    /**
     * Validates the whole workflow in a fixed order: the template and settings hooks, per-type
     * node limits and per-statement checks, then every connector, then start/end presence and
     * direction, then the paths, then module and template rules. Statements are checked before
     * connectors so each statement has its module set before connector checks use it.
     */
    public void validateAndPreprocessWorkflow(FlowBuilderBean workflowBean) throws SDPAPIException {
        try {
            // Stored in a field so later helpers such as validateAction and checkAttributeKeys can
            // reach the bean without passing it along.
            this.workflowBean = workflowBean;
            String module = workflowBean.getModuleName();
            Optional<WorkFlowConfig> builderConfigOpt = WorkFlowRuleUtil.getWorkFlowConfig(module, "flow_builder");
            // The cast to FlowBuilderConfig assumes the flow_builder config for the module is of
            // that subclass.
            if (builderConfigOpt.isPresent()) {
                builderConfig = (FlowBuilderConfig) builderConfigOpt.get();
            }
            validateTemplates(workflowBean);
            validateWorkFlowSettings(workflowBean);
            List<FlowStatementBean> statements = workflowBean.getStatementList();
            JSONObject apiValidationsInConf = builderConfig.getAPIValidationJSON();
            // Records which statement types have already had their count checked, so each type is
            // counted once however many statements share it.
            Set<WFStatement.STATEMENT_TYPES> visitedTypes = new HashSet<>();
            for (FlowStatementBean statement : statements) {
                statement.setModule(workflowBean.getModuleBean());
                WFStatement.STATEMENT_TYPES type = statement.getType();
                // Start and end nodes are exempt from the per-type node limit.
                if (!statement.isStartNode() && !statement.isEndNode() && !visitedTypes.contains(type)) {
                    // The config key is built from the lowercased type name plus a suffix, e.g.
                    // type IF looks up "if_max_nodes_allowed".
                    String maxStatementsConf = type.toString().toLowerCase() + "_max_nodes_allowed";
                    // optInt returns 0 for a missing key, so any type without a configured limit
                    // fails as soon as one statement of that type is present.
                    int maxStatementsCountInConf = apiValidationsInConf.optInt(maxStatementsConf);
                    // Counts across the whole statement list, not just the statements seen so far;
                    // e.g. three IF statements with a limit of 2 fail on the first IF encountered.
                    int statementsCountInBean = statements.stream().filter(statementBean -> statementBean.getType().equals(type)).collect(Collectors.toList()).size();
                    if (statementsCountInBean > maxStatementsCountInConf) {
                        String errorMessage = SDPAPIUtil.getI18NString("max.nodes.limit.reached", new Object[]{type.toString(), maxStatementsCountInConf});
                        // The error is attached to the first statement of the offending type,
                        // since the check runs only at a type's first occurrence.
                        FlowBuilderUtil.throwWorkFlowError(errorMessage, statement, null, null, statements, APICodes.CodeEnum.WORKFLOW_ERROR.getCode());
                    }
                    visitedTypes.add(type);
                }
                // Runs for every statement, including start and end, after the count check for its
                // type.
                validateAndPreprocessStatement(workflowBean, statement);
            }
            // Connector checks resolve their source and target statements from the full statement
            // list, which is why they run after all statements are processed.
            for (FlowConnectorBean connector : workflowBean.getConnectorList()) {
                validateAndPreprocessConnector(connector, statements);
            }
            FlowStatementBean startNode = workflowBean.getStartNode();
            FlowStatementBean endNode = workflowBean.getEndNode();
            // A workflow must contain both a start and an end statement before graph checks make
            // sense.
            if (startNode == null || endNode == null) {
                throw new SDPAPIException("sdp.admin.workflow.validation.missingstartend", 4001, "statements");
            }
            // The start node must have no incoming connectors and the end node no outgoing ones;
            // either violation fails with a message-less 4001 on "statements".
            if (!startNode.getIncomingConnectors().isEmpty() || !endNode.getOutgoingConnectors().isEmpty()) {
                throw new SDPAPIException(4001, "statements");
            }
            // Path validation assumes every connector has already passed
            // validateAndPreprocessConnector, so ports and endpoints are known to be present.
            validateWorkflowPaths(workflowBean);
            validateWorkflowForModule(workflowBean);
        } catch (SDPAPIException apiex) {
            WF_LOGGER.logSevere("SDPAPIException while validating statement", apiex, true);
            throw apiex;
        } catch (Exception ex) {
            WF_LOGGER.logSevere("Exception while validating statement", ex, true);
            throw new SDPAPIException(4004);
        }
    }

    /**
     * Hook that does nothing here; a subclass can check templates before any statement is
     * examined.
     */
    protected void validateTemplates(FlowBuilderBean flowBuilderBean) throws Exception {
    }

    protected void validateWorkFlowSettings(FlowBuilderBean workflowBean) {
        workflowBean.optJSONObject("settings");
    }

    /**
     * Checks a single connector in a fixed order. First, both ports must be present. Next, the
     * endpoint kinds must be allowed and the endpoints must differ. Then port direction by name,
     * end/start neighbour types, attributes and port names are checked. Transition connectors then
     * get duplicate checks and transition rule checks.
     */
    public void validateAndPreprocessConnector(FlowConnectorBean connector, List<FlowStatementBean> completeStatementsList) throws Exception {
        // Both ports missing gets its own message; a single missing port is reported with the
        // statement key on that side.
        if (connector.getSourcePort() == null && connector.getTargetPort() == null) {
            throw new SDPAPIException("complete.the.connection", 4001, "connectors");
        }
        if (connector.getSourcePort() == null) {
            throw new SDPAPIException("sdp.admin.workflow.validation.portnotpresent", new Object[]{"source_port", connector.getSourceStatement().getKey()}, 4001, "connectors");
        }
        if (connector.getTargetPort() == null) {
            throw new SDPAPIException("sdp.admin.workflow.validation.portnotpresent", new Object[]{"target_port", connector.getTargetStatement().getKey()}, 4001, "connectors");
        }
        // Statements are resolved from the passed list, while the error messages above use
        // getSourceStatement/getTargetStatement, which only need the key.
        FlowStatementBean sourceStmt = connector.getSourceStatementFromList(completeStatementsList);
        FlowStatementBean targetStmt = connector.getTargetStatementFromList(completeStatementsList);
        // The end node can never be a source and the start node never a target.
        if (sourceStmt.isEndNode() || targetStmt.isStartNode()) {
            throw new SDPAPIException("sdp.remotecontrol.invalidconnection", 4001, "connectors");
        }
        // A connector whose source and target share a key is rejected here.
        if (sourceStmt.getKey().equals(targetStmt.getKey())) {
            throw new SDPAPIException("sdp.admin.workflow.validation.diffsrcandtar", 4001, "connectors");
        }
        String sourcePort = connector.getSourcePort();
        String targetPort = connector.getTargetPort();
        // Port direction is checked by substring: any source port containing "input" or target
        // port containing "output" is refused, before the stricter name check in
        // validateSourceTargetPorts.
        if (sourcePort.contains("input")) {
            throw new SDPAPIException("link.source.input.error", 4001, "connectors");
        }
        if (targetPort.contains("output")) {
            throw new SDPAPIException("sdp.admin.workflow.validation.targetinput", 4001, "connectors");
        }
        // STAGE when the module supports it, otherwise STATE; every "state" rule below uses this
        // type.
        WFStatement.STATEMENT_TYPES flowNodeType = getStateNodeType();
        // Into the end node, only action statements or state-type statements may connect; a
        // state-type source also goes through the isValidStateToEnd hook.
        if (targetStmt.isEndNode()) {
            if (!sourceStmt.getType().isActionStatement() && !sourceStmt.getType().equals(flowNodeType)) {
                String allowedSourceNodesKey = SDResourceBundle.getI18nMsg("sdp.inventory.detailAsset.state") + "," + SDResourceBundle.getI18nMsg("common.action");
                String allowedTargetNodeKey = SDResourceBundle.getI18nMsg("sdp.common.end");
                String errorMessage = SDPAPIUtil.getI18NString("allowed.nodes.error", new Object[]{allowedSourceNodesKey, allowedTargetNodeKey});
                FlowBuilderUtil.throwWorkFlowError(errorMessage, sourceStmt, null, null, completeStatementsList, APICodes.CodeEnum.WORKFLOW_ERROR.getCode());
            }
            if (sourceStmt.getType().equals(flowNodeType)) {
                isValidStateToEnd(sourceStmt, completeStatementsList);
            }
        }
        // Out of the start node, only state-type statements may be targets; valid ones go through
        // the isValidStateFromStart hook.
        if (sourceStmt.isStartNode()) {
            if (!targetStmt.getType().equals(flowNodeType)) {
                String allowedSourceNodesKey = SDResourceBundle.getI18nMsg("sdp.inventory.detailAsset.state");
                String allowedTargetNodeKey = SDResourceBundle.getI18nMsg("sdp.common.start");
                String errorMessage = SDPAPIUtil.getI18NString("allowed.nodes.error", new Object[]{allowedSourceNodesKey, allowedTargetNodeKey});
                FlowBuilderUtil.throwWorkFlowError(errorMessage, targetStmt, null, null, completeStatementsList, APICodes.CodeEnum.WORKFLOW_ERROR.getCode());
            } else {
                isValidStateFromStart(targetStmt, completeStatementsList);
            }
        }
        validateConnectorAttributes(connector);
        validateSourceTargetPorts(sourcePort, sourceStmt, targetPort, targetStmt, completeStatementsList);
        // A copy of the source's outgoing connectors, so removing the current connector at the
        // state-to-state check leaves the statement's own list untouched.
        List<FlowConnectorBean> outGoingConnectors = new ArrayList<>(sourceStmt.getOutgoingConnectors());
        // The following checks apply only to connectors carrying a transition; a transition into
        // the end node is refused.
        if (connector.getTransition() != null) {
            if (targetStmt.isEndNode()) {
                throw new SDPAPIException("sdp.admin.workflow.statement.invalidattributevalue", new Object[]{"transitions", "connectors"}, 4001, "transitions");
            }
            // When the start node has several outgoing connectors and this one is a transition,
            // none of them may lack a transition, and no two may share a target key.
            if (sourceStmt.isStartNode() && outGoingConnectors.size() > 1) {
                /*Auto transitions are not allowed along with multiple connectors from the start node*/
                if (getAutoTransitionCount(sourceStmt) > 0) {
                    throw new SDPAPIException("transition.from.start", 4001, "connectors");
                }
                /* Transition to same target from same source is not allowed*/
                List<String> targetList = new ArrayList<>();
                for (FlowConnectorBean connectorBean : outGoingConnectors) {
                    String targetKey = connectorBean.getTargetStatement().getKey();
                    if (!targetList.contains(targetKey)) {
                        targetList.add(targetKey);
                    } else {
                        throw new SDPAPIException("multiple.connection.error", 4001, "connectors");
                    }
                }
            }
            // Between two state-type statements, no other connector from the same source may reach
            // the same target; the current connector is removed first so it does not match itself.
            if (sourceStmt.getType().equals(flowNodeType) && targetStmt.getType().equals(flowNodeType)) {
                String targetKey = targetStmt.getKey();
                outGoingConnectors.remove(connector);
                for (FlowConnectorBean connectorBean : outGoingConnectors) {
                    if (connectorBean.getTargetStatement().getKey().equals(targetKey)) {
                        throw new SDPAPIException("multiple.connection.error", 4001, "connectors");
                    }
                }
            }
            // Checks the transition's scopes, criteria, fields and rule counts; the error is
            // attributed to the source statement.
            validateTransitions(connector, sourceStmt, completeStatementsList);
        }
    }

    /**
     * Hook that does nothing here; it is called for each state-type target of a start-node
     * connector.
     */
    public void isValidStateFromStart(FlowStatementBean targetStmt, List<FlowStatementBean> completeStatementsList) throws Exception {
    }

    /**
     * should
     * - not have dead end statements
     * - not have nodes left alone
     * - fork should have at least 2 connectors
     * - All fork paths should have a join node and and join node should be unique for all forks
     *
     * @param workflow Flow Builder bean entity
     */
    private void validateWorkflowPaths(FlowBuilderBean workflow) throws Exception {
        // Graph-level checks in four stages. First, duplicate connectors and self-loops are
        // rejected. Second, every fork's branches are validated and collected. Third, a
        // breadth-first walk from the start node requires a path to the end and reaches every
        // statement. Fourth, a depth-first walk reports loops made only of non-transition
        // connectors.
        List<FlowStatementBean> statements = workflow.getStatementList();
        FlowStatementBean startNode = workflow.getStartNode();
        workflow.getEndNode();
        /* Check whether same set source and target combination present more than once */
        JSONArray connectors = workflow.getJSONArray("connectors");
        // Connectors are rebuilt from the raw "connectors" JSON array as beans for every
        // comparison, so the duplicate check compares each unordered pair once: for 4 connectors,
        // pairs (0,1) through (2,3), six in all.
        long connectorLen = connectors.length();
        for (int c1Index = 0; c1Index < connectorLen; c1Index++) {
            FlowConnectorBean c1 = (FlowConnectorBean) EntityBeanObject.getNewBeanObject(Entity.getByName("flow_connector"), connectors.getJSONObject(c1Index));
            for (int c2Index = c1Index + 1; c2Index < connectorLen; c2Index++) {
                FlowConnectorBean c2 = (FlowConnectorBean) EntityBeanObject.getNewBeanObject(Entity.getByName("flow_connector"), connectors.getJSONObject(c2Index));
                // Two connectors are duplicates when source key, source port, target key and
                // target port all match.
                if (c1.getSourceStatementFromList(statements).getKey().equals(c2.getSourceStatement().getKey()) && c1.getSourcePort().equals(c2.getSourcePort()) && c1.getTargetStatementFromList(statements).getKey().equals(c2.getTargetStatementFromList(statements).getKey()) && c1.getTargetPort().equals(c2.getTargetPort())) {
                    throw new SDPAPIException(4008, "connectors");
                }
            }
            /* Validate loop in between same statement */
            if (c1.getSourceStatementFromList(statements).getKey().equals(c1.getTargetStatementFromList(statements).getKey()) && !c1.getSourceStatementFromList(statements).getType().equals(getStateNodeType())) {
                // Reached when a connector starts and ends on the same statement and that
                // statement is not of the state node type.
                throw new SDPAPIException("sdp.admin.workflow.validation.loop", 4001, "connectors");
            }
        }
        /*Validating Forked path*/
        List<Map<String, JSONObject>> forkedPathsList = new ArrayList<>();
        // Children of join nodes, collected so the main-path walk can resume after a fork, since
        // that walk does not expand fork nodes.
        List<FlowStatementBean> mainPathNodes = new ArrayList<>();
        // Keys of every node on any fork branch, including the fork and the join keys, because
        // each branch map records both.
        Set<String> visitedForkedPathsNodes = new HashSet<>();
        // Join keys already claimed by a fork, shared across all validateForkedPaths calls so two
        // forks cannot share a join.
        List<String> visitedJoinNodesKey = new ArrayList<>();
        List<FlowStatementBean> forkNodes = statements.stream().filter(statement -> statement.getType().equals(WFStatement.STATEMENT_TYPES.FORK)).collect(Collectors.toList());
        List<FlowStatementBean> joinNodes = statements.stream().filter(statement -> statement.getType().equals(WFStatement.STATEMENT_TYPES.JOIN)).collect(Collectors.toList());
        // Each fork appends one map per outgoing branch to forkedPathsList, in fork order.
        for (FlowStatementBean forkNode : forkNodes) {
            validateForkedPaths(forkNode, statements, forkedPathsList, visitedJoinNodesKey);
        }
        /*Capture all the nodes in the forked paths*/
        for (Map<String, JSONObject> forkedPath : forkedPathsList) {
            visitedForkedPathsNodes.addAll(forkedPath.keySet());
        }
        /*Validate the children of the join node should not be in the forked path*/
        List<FlowStatementBean> joinNodesChildren = new ArrayList<>();
        for (FlowStatementBean joinNode : joinNodes) {
            // Collects every successor of every join node, duplicates included.
            joinNodesChildren.addAll(joinNode.getNextStatementsFromList(statements));
        }
        // A join's successor that lies on some fork branch is an error unless it is itself a fork;
        // e.g. a join leading directly into a node of another fork's branch is reported with all
        // such nodes highlighted.
        List<FlowStatementBean> forkedPathNodes = joinNodesChildren.stream().filter(statementBean -> visitedForkedPathsNodes.contains(statementBean.getKey()) && !statementBean.getType().equals(WFStatement.STATEMENT_TYPES.FORK)).collect(Collectors.toList());
        if (!forkedPathNodes.isEmpty()) {
            List<String> invalidStmtNames = forkedPathNodes.stream().map(statement -> statement.getString("name")).collect(Collectors.toList());
            Set<String> invalidStmtKeys = forkedPathNodes.stream().map(statement -> statement.getString("key")).collect(Collectors.toSet());
            String errorMessage = SDPAPIUtil.getI18NString("invalid.forked.path.node", new Object[]{invalidStmtNames});
            FlowBuilderUtil.throwWorkFlowError(errorMessage, null, invalidStmtKeys, null, statements, APICodes.CodeEnum.INVALID_FORK_PATH.getCode());
        } else {
            // Valid join successors are seeded into the main walk below.
            mainPathNodes.addAll(joinNodesChildren);
        }
        /*
         *  This method will get all nodes and validate that flow starts from start node and ends with end node.
         *  We need to check if each node in flow is reachable from start node and we should be able to reach end
         *  node from any node in flow.
         */
        Set<FlowStatementBean> traversed = new LinkedHashSet<>();
        // The breadth-first walk starts from the start node's successors plus the join successors,
        // processing one level at a time.
        Set<FlowStatementBean> toBeTraversed = new LinkedHashSet<>();
        boolean hasStartToEndPath = false;
        // The start node is marked traversed up front so it is never revisited through a loop.
        traversed.add(startNode);
        toBeTraversed.addAll(startNode.getNextStatementsFromList(statements));
        if (!mainPathNodes.isEmpty()) {
            toBeTraversed.addAll(mainPathNodes);
        }
        while (!toBeTraversed.isEmpty()) {
            Set<FlowStatementBean> children = new HashSet<>();
            for (FlowStatementBean statement : toBeTraversed) {
                List<FlowStatementBean> nextStatementsList = statement.getNextStatementsFromList(statements);
                // Reaching the end node anywhere in the walk satisfies the start-to-end
                // requirement; a non-end statement without successors is a dead end.
                if (statement.isEndNode()) {
                    hasStartToEndPath = true;
                } else if (nextStatementsList.isEmpty()) {
                    FlowBuilderUtil.throwWorkFlowError(SDPAPIUtil.getI18NString("sdp.admin.workflow.validation.deadend"), statement, null, null, statements, APICodes.CodeEnum.WORKFLOW_ERROR.getCode());
                }
                // Fork nodes are not expanded; their branches were already checked by
                // validateForkedPaths, and what follows their joins was seeded above.
                if (!statement.getType().equals(WFStatement.STATEMENT_TYPES.FORK)) {
                    // Any non-fork node met on the main walk must not belong to a fork branch;
                    // this also catches join nodes and branch nodes reached from outside the fork.
                    if (visitedForkedPathsNodes.contains(statement.getKey())) {
                        String errorMessage = SDPAPIUtil.getI18NString("invalid.forked.path.node", new Object[]{statement.getString("name")});
                        FlowBuilderUtil.throwWorkFlowError(errorMessage, statement, null, null, statements, APICodes.CodeEnum.INVALID_FORK_PATH.getCode());
                    }
                    /*Join nodes are not allowed on the main path*/
                    if (statement.getType().equals(WFStatement.STATEMENT_TYPES.JOIN)) {
                        String errorMessage = SDPAPIUtil.getI18NString("invalid.join.nodes", new Object[]{statement.getString("name")});
                        FlowBuilderUtil.throwWorkFlowError(errorMessage, statement, null, null, statements, APICodes.CodeEnum.INVALID_FORK_PATH.getCode());
                    }
                    children.addAll(nextStatementsList);
                }
            }
            // Removing already traversed nodes from the next level is what lets the walk end on
            // graphs with cycles.
            traversed.addAll(toBeTraversed);
            children.removeAll(traversed);
            toBeTraversed = children;
        }
        // Fork branch nodes are added by key, so the size comparison below counts them as reached
        // even though the walk skipped them.
        if (!visitedForkedPathsNodes.isEmpty()) {
            for (String nodeKey : visitedForkedPathsNodes) {
                FlowStatementBean statementBean = statements.stream().filter(statement -> statement.getKey().equals(nodeKey)).findFirst().get();
                traversed.add(statementBean);
            }
        }
        // Without a path into the end node, the whole workflow is refused.
        if (!hasStartToEndPath) {
            throw new SDPAPIException("sdp.admin.workflow.validation.nostarttoendpath", 4001);
        }

        // Fewer traversed beans than statements means some statements are unreachable; e.g. 6
        // statements with 5 traversed reports the one statement whose key is not among the
        // traversed keys.
        if (statements.size() > traversed.size()) {
            List<String> traversedStatementsKey = traversed.stream().map(statementBean -> statementBean.getKey()).collect(Collectors.toList());
            List<FlowStatementBean> yetToVisitStatements = statements.stream().filter(statementBean -> !traversedStatementsKey.contains(statementBean.getKey())).collect(Collectors.toList());
            String errorMessage = SDPAPIUtil.getI18NString("sdp.admin.workflow.validation.unreachableflow");
            FlowBuilderUtil.throwWorkFlowError(errorMessage, yetToVisitStatements.get(0), null, null, statements, APICodes.CodeEnum.INVALID_FORK_PATH.getCode());
        }
        /*Code for loop detection in workflow traversal*/
        Map<String, FlowConnectorBean> childParentMap = new HashMap<>();
        // Depth-first walk with loop detection, from the start node along every outgoing
        // connector.
        List<FlowStatementBean> visited = new ArrayList<>();
        List<FlowStatementBean> yetToVisit = new ArrayList<>();
        // A null parent entry for the start node stops getLoopPath's backward walk at the start.
        childParentMap.put(startNode.getKey(), null);
        yetToVisit.add(startNode);
        // The ListIterator drives a stack-like order: add inserts the target before the cursor and
        // previous steps back onto it, so the most recently added target is visited next.
        ListIterator<FlowStatementBean> iterator = yetToVisit.listIterator();
        while (iterator.hasNext()) {
            FlowStatementBean statement = iterator.next();
            visited.add(statement);
            List<FlowConnectorBean> outGoingConnectors = statement.getOutgoingConnectors();
            for (FlowConnectorBean connectorBean : outGoingConnectors) {
                FlowStatementBean targetStatement = connectorBean.getTargetStatementFromList(statements);
                // Stores the connector by which the target was most recently reached, overwriting
                // any earlier entry; getLoopPath follows these entries backwards.
                childParentMap.put(targetStatement.getKey(), connectorBean);
                // A target already visited may close a cycle; getLoopPath decides whether it
                // really does.
                if (visited.contains(targetStatement)) {
                    JSONObject cycleDetails = getLoopPath(statement, childParentMap, statements);
                    // An empty result means the backward walk hit the start node or a transition
                    // connector, so loops that pass through a transition are allowed.
                    if (cycleDetails.opt("path") != null) {
                        JSONObject messageObj = new JSONObject();
                        String errorMessage = SDPAPIUtil.getI18NString("sdp.admin.workflow.validation.workflow_loop", new Object[]{cycleDetails.get("path")});
                        messageObj.put("errorMessage", errorMessage);
                        messageObj.put("statements", cycleDetails.get("statements"));
                        messageObj.put("connectors", cycleDetails.get("connectors"));
                        throw new SDPAPIException(APICodes.CodeEnum.WORKFLOW_ERROR.getCode(), messageObj);

                    }
                } else {
                    iterator.add(targetStatement);
                    iterator.previous();
                }
            }
        }
        /* Clear the transient values of statements */
        for (FlowStatementBean statementBean : statements) {
            // Values stored under the "common_transitions" transient key on any statement are
            // reset to null once path validation has finished.
            if (statementBean.getTransientValue("common_transitions") != null) {
                statementBean.setTransientValue("common_transitions", null);
            }
        }
    }

    /**
     * Validates one fork node. It must have at least two outgoing connectors. Each branch is
     * walked depth-first until it reaches a join or the end, and every branch must reach the same
     * join. That join must not already belong to another fork. Finally, no ordinary node may
     * appear on two branches in forkedPathsList, which also holds the branches of forks checked
     * earlier.
     */
    public void validateForkedPaths(FlowStatementBean forkNode, List<FlowStatementBean> statements, List<Map<String, JSONObject>> forkedPathsList, List<String> visitedJoinNodesKey) throws Exception {
        // Mutable out-parameter shared by all branches of this fork; the first join found on any
        // branch is written into it.
        StringBuilder joinNodeKey = new StringBuilder();
        List<FlowConnectorBean> outgoingConnectors = forkNode.getOutgoingConnectors();
        if (outgoingConnectors.size() < 2) {
            FlowBuilderUtil.throwWorkFlowError(SDPAPIUtil.getI18NString("min.two.forked.path"), forkNode, null, null, statements, APICodes.CodeEnum.INVALID_FORK_PATH.getCode());
        }
        // Fork and join keys are exempt from the overlap check below, because every branch map
        // contains its fork and usually its join.
        List<String> forkStatementKeysList = statements.stream().filter(statement -> statement.getType().equals(WFStatement.STATEMENT_TYPES.FORK)).map(statement -> statement.getKey()).collect(Collectors.toList());
        List<String> joinStatementKeysList = statements.stream().filter(statement -> statement.getType().equals(WFStatement.STATEMENT_TYPES.JOIN)).map(statement -> statement.getKey()).collect(Collectors.toList());
        for (FlowConnectorBean connector : outgoingConnectors) {
            // visitedPaths gathers every node reached on this branch, mapped to data about its
            // incoming connector; currentPath is the chain from the fork to the node being
            // examined.
            Map<String, JSONObject> visitedPaths = new LinkedHashMap<>();
            Map<String, JSONObject> currentPath = new LinkedHashMap<>();
            FlowStatementBean childNode = connector.getTargetStatementFromList(statements);
            JSONObject connectorData = constructConnectorData(connector);
            visitedPaths.put(forkNode.getKey(), connectorData);
            currentPath.put(forkNode.getKey(), connectorData);
            // A fork connected straight to a join is refused, since that branch would contain no
            // work.
            if (WFStatement.STATEMENT_TYPES.JOIN.equals(childNode.getType())) {
                throw new SDPAPIException("direct.connection.error", new Object[]{forkNode.get("name"), childNode.get("name")}, 4001, "connectors");
            }
            validateNodesInCurrentPath(childNode, connector, visitedPaths, currentPath, joinNodeKey, statements);
            /*To make sure that the forked path has a dedicated join node.*/
            if (!visitedPaths.containsKey(joinNodeKey.toString())) {
                String errorMessage = SDPAPIUtil.getI18NString("missing.join.node");
                FlowBuilderUtil.throwWorkFlowError(errorMessage, null, visitedPaths.keySet(), visitedPaths.values(), statements, APICodes.CodeEnum.INVALID_FORK_PATH.getCode());
            }
            forkedPathsList.add(visitedPaths);
        }
        /*To make sure that each forked path has it's dedicated join node.*/
        if (visitedJoinNodesKey.contains(joinNodeKey.toString())) {
            String errorMessage = SDPAPIUtil.getI18NString("min.two.forked.path");
            FlowBuilderUtil.throwWorkFlowError(errorMessage, forkNode, null, null, statements, APICodes.CodeEnum.INVALID_FORK_PATH.getCode());
        } else {
            visitedJoinNodesKey.add(joinNodeKey.toString());
        }
        /*Each forked path should be unique and we should not have any other path reaching the node of another forked path.*/
        int forkedPathsCount = forkedPathsList.size();
        Set<String> otherPathNodes = new HashSet<>();
        for (int i = 0; i < forkedPathsCount; i++) {
            Set<String> currentPathNodes = forkedPathsList.get(i).keySet();
            for (int j = 0; j < forkedPathsCount; j++) {
                if (j != i) {
                    otherPathNodes.addAll(forkedPathsList.get(j).keySet());
                }
            }
            for (String statementKey : currentPathNodes) {
                if (otherPathNodes.contains(statementKey) && !forkStatementKeysList.contains(statementKey) && !joinStatementKeysList.contains(statementKey)) {
                    FlowStatementBean statementBean = statements.stream().filter(statement -> statement.getKey().equals(statementKey)).findFirst().get();
                    String errorMessage = SDPAPIUtil.getI18NString("two.diff.path.error", new Object[]{statementBean.getString("name")});
                    FlowBuilderUtil.throwWorkFlowError(errorMessage, statementBean, null, null, statements, APICodes.CodeEnum.INVALID_FORK_PATH.getCode());
                }
            }
            // The union of the other branches is rebuilt for each branch i, so it is cleared after
            // each round.
            otherPathNodes.clear();
        }
    }

    /**
     * Recursive depth-first step along one fork branch. currentPathClone is a fresh copy per call,
     * so sibling branches do not see each other's chain. Reaching the end node or a join ends the
     * recursion, and the chain is then merged into visitedPaths.
     */
    public void validateNodesInCurrentPath(FlowStatementBean currentNode, FlowConnectorBean incomingConnectorForCurrentNode, Map<String, JSONObject> visitedPaths, Map<String, JSONObject> currentPath, StringBuilder joinNodeKey, List<FlowStatementBean> statements) throws Exception {
        List<FlowConnectorBean> connectorsList = currentNode.getAllOutgoingConnectors();
        Map<String, JSONObject> currentPathClone = new LinkedHashMap<>();
        currentPathClone.putAll(currentPath);
        // The current node is recorded with the connector that led into it, which is what the
        // error highlighting uses.
        currentPathClone.put(currentNode.getKey(), constructConnectorData(incomingConnectorForCurrentNode));
        // A non-end node with no outgoing connectors is a dead end inside the branch.
        if (connectorsList.isEmpty() && !currentNode.isEndNode()) {
            FlowBuilderUtil.throwWorkFlowError(SDPAPIUtil.getI18NString("sdp.admin.workflow.validation.deadend"), currentNode, null, null, statements, APICodes.CodeEnum.WORKFLOW_ERROR.getCode());
        }
        /*A forked path should not have state or fork nodes in it.*/
        if (getStateNodeType().equals(currentNode.getType()) || WFStatement.STATEMENT_TYPES.FORK.equals(currentNode.getType())) {
            // Reached when a state-type or fork node appears inside a branch; the whole chain so
            // far is highlighted.
            String errorMessage = SDPAPIUtil.getI18NString("invalid.forked.path.node", new Object[]{currentNode.getString("name")});
            FlowBuilderUtil.throwWorkFlowError(errorMessage, null, currentPathClone.keySet(), currentPathClone.values(), statements, APICodes.CodeEnum.INVALID_FORK_PATH.getCode());
        }
        // Reaching the end node closes this chain; no join is recorded for it, which
        // validateForkedPaths then reports.
        if (currentNode.isEndNode()) {
            visitedPaths.putAll(currentPathClone);
            return;
        }
        /*Forked path should be for only specific join node.*/
        if (WFStatement.STATEMENT_TYPES.JOIN.equals(currentNode.getType())) {
            // The first join met fixes the join for the fork; any other join met later on any
            // branch is an error. E.g. branches reaching J1 and then J2 fail at J2.
            if (joinNodeKey.length() == 0) {
                joinNodeKey.append(currentNode.getKey());
            } else if (!currentNode.getKey().equals(joinNodeKey.toString())) {
                FlowBuilderUtil.throwWorkFlowError(SDPAPIUtil.getI18NString("multiple.join.nodes.error"), null, currentPathClone.keySet(), currentPathClone.values(), statements, APICodes.CodeEnum.INVALID_FORK_PATH.getCode());
            }
            // The recursion stops at the join; the nodes after it are handled by the main-path
            // walk.
            visitedPaths.putAll(currentPathClone);
            return;
        }
        int outGoingConnectorsCount = connectorsList.size();
        for (int i = 0; i < outGoingConnectorsCount; i++) {
            FlowConnectorBean connectorBean = connectorsList.get(i);
            FlowStatementBean targetNode = connectorBean.getTargetStatementFromList(statements);
            // Targets already recorded are not descended into again; the current chain is merged
            // instead, so nodes leading into an already completed part of the branch are still
            // recorded.
            if (visitedPaths.get(targetNode.getKey()) == null) {
                validateNodesInCurrentPath(targetNode, connectorBean, visitedPaths, currentPathClone, joinNodeKey, statements);
            } else {
                visitedPaths.putAll(currentPathClone);
            }
        }
    }

    /**
     * This method will add the nodes in cycle to a Json Object and return it
     *
     * @param currentNode Current child from which we start looping back to its parent until
     *                    we reach to parent node again.
     */
    public JSONObject getLoopPath(FlowStatementBean currentNode, Map<String, FlowConnectorBean> childParentMap, List<FlowStatementBean> statements) throws Exception {
        // Walks backwards from currentNode through the connector recorded for each node, stopping
        // at a missing entry or a transition connector. E.g. with S→A→B→C and C→A, the map holds
        // A:C→A, B:A→B, C:B→C; starting at C, it collects C, B, A, and finds A's parent source is
        // C, a cycle. The path then reads A, B, C.
        boolean hasCycle = false;
        JSONObject cycleDetails = new JSONObject();
        List<String> cyclicPath = new ArrayList<>();
        JSONArray connectorsData = new JSONArray();
        cyclicPath.add(currentNode.getKey());
        for (int i = 0; i < cyclicPath.size(); i++) {
            String childNodeKey = cyclicPath.get(i);
            FlowConnectorBean connector = childParentMap.get(childNodeKey);
            // A null connector means the start node was reached; a transition connector means the
            // loop is allowed, so no cycle is reported.
            if (connector == null || connector.isTransition()) {
                break;
            }
            FlowStatementBean sourceStatement = connector.getSourceStatementFromList(statements);
            connectorsData.put(constructConnectorData(connector));
            // The cycle closes only when a parent connector's source is the starting node itself.
            if (sourceStatement.getKey().equals(currentNode.getKey())) {
                hasCycle = true;
                break;
            }
            cyclicPath.add(sourceStatement.getKey());
        }
        if (hasCycle) {
            // Keys are turned into statement names and reversed, so the path reads in connector
            // direction, e.g. [C, B, A] becomes [A, B, C].
            List<String> cyclePath = cyclicPath.stream().map(nodeKey -> statements.stream().filter(statement -> statement.getKey().equals(nodeKey)).findFirst().get()).map(statement -> statement.getString("name")).collect(Collectors.toList());
            Collections.reverse(cyclePath);
            cycleDetails.put("path", cyclePath);
            cycleDetails.put("statements", getStatementsData(cyclicPath, statements));
            cycleDetails.put("connectors", connectorsData);
        }
        // Returns an empty object when no cycle was found, so the caller's opt("path") is null.
        return cycleDetails;
    }

    /**
     * Checks whether the templates of the workflow are already associated with another workflow of the same module
     *
     * @param bean - FlowbuilderBean
     * @throws Exception
     */
    private void validateTemplateMapping(FlowBuilderBean bean) throws Exception {
        // Runs only when "templates" is present and not JSON null.
        if (bean != null && bean.has("templates") && bean.get("templates") != null && bean.get("templates") != JSONObject.NULL) {
            JSONArray templateArr = bean.getJSONArray("templates");
            // Collects the ids of template entries that carry an "id", skipping the others; e.g.
            // [{id:5}, {name:x}, {id:7}] gives [5, 7].
            Long[] idsArr = IntStream.range(0, templateArr.length()).filter(i -> templateArr.getJSONObject(i).has("id")).mapToObj(i -> templateArr.getJSONObject(i).getLong("id")).toArray(Long[]::new);
            // On UPDATE this workflow's own id is passed along with the template ids, otherwise
            // null; the module's FlowBuilderUtil must exist or Optional.get throws.
            HashMap<Long, Long> templateWFMap = FlowBuilderUtil.getInstance(bean.getModuleName()).get().getWorkFlowsAssociatedToTemplate(idsArr, (APIContext.getAPIRequest().operation == EntityOperation.UPDATE) ? new Long[]{bean.getId()} : null);
            // A non-empty result means some template is already associated elsewhere; its keys are
            // passed on as template ids to count the affected entities.
            if (templateWFMap != null && !templateWFMap.isEmpty()) {
                JSONObject messageObj = new JSONObject();
                // The count is added to the error payload only when positive.
                long entityCount = getTotalRequestCountForWorkflow(new ArrayList<>(templateWFMap.keySet()), bean.getId());
                if (entityCount > 0) {
                    messageObj.put("total_count", entityCount);
                }
                messageObj.put("message", FlowBuilderUtil.getI18NedMessage("template.multiple.association"));
                throw new SDPAPIException(APICodes.CodeEnum.TEMPLATE_MULTPLE_ASSOCIATION.getCode(), messageObj);
            }
        }
    }

    /**
     * Get Total row count of entities .
     *
     * @param templateIds - ArrayList
     * @param wfId - Long
     * @return long
     * @throws Exception
     */
    public long getTotalRequestCountForWorkflow(ArrayList<Long> templateIds, Long wfId) throws Exception {
        // Builds a count query on the module's entity-to-flow mapping table, joined to the
        // module's identifier table on the configured entity column. It is filtered by the
        // module's template column against templateIds and by FLOW_ID against wfId, combined with
        // AND. It uses both the builderConfig field and the workflowBean field, so it assumes
        // validateAndPreprocessWorkflow has set them.
        String flowMappingEntityTable = builderConfig.getTableForEntityFlowMapping();
        String flowMappingEntityColumn = builderConfig.getEntityColumnForEntityFlowMapping();
        Field moduleIDField = Entity.getByName(builderConfig.getModule()).getIdentifierField();
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable(flowMappingEntityTable));
        selectQuery.addSelectColumn(Column.getColumn(flowMappingEntityTable, flowMappingEntityColumn).count());
        Join join = new Join(flowMappingEntityTable, moduleIDField.getTableName(), new String[]{flowMappingEntityColumn}, new String[]{moduleIDField.getColumnName()}, 1);
        selectQuery.addJoin(join);
        // The flow builder config for the module is read again through WorkFlowConfig and must be
        // present, since Optional.get throws otherwise.
        Criteria templateCrit = new Criteria(Column.getColumn(moduleIDField.getTableName(), WorkFlowConfig.getWorkflowConf(workflowBean.getModuleName(), WorkFlowConfig.WorkFlowType.FLOW_BUILDER).get().getTemplate_field().getColumnName()), templateIds.toArray(), 8);
        Criteria wfCrit = new Criteria(Column.getColumn(flowMappingEntityTable, "flow_id".toUpperCase()), wfId, 1);
        selectQuery.setCriteria(templateCrit.and(wfCrit));
        return DButilities.getInstance().executeAndGetCountFromDB(selectQuery, 1);
    }

    /**
     * Validates the workflow for its module
     *
     * @param workflow - FlowBuilderBean
     * @throws Exception
     */
    public void validateWorkflowForModule(FlowBuilderBean workflow) throws Exception {
        // The template association check is skipped when the save options include
        // DISSOCIATE_TEMPLATE_WORKFLOW.
        if (!FlowBuilderUtil.isOptionEnabled(workflow.getSaveOptions(), FlowBuilderUtil.SAVE_OPTIONS.DISSOCIATE_TEMPLATE_WORKFLOW)) {
            validateTemplateMapping(workflow);
        }
        // The module comes from the workflowBean field; when called from
        // validateAndPreprocessWorkflow, this is the same bean as the argument.
        String module = workflowBean.getModuleName();
        FlowBuilderUtil.getInstance(module).get().validateWorkflowForModule(workflow);


    }

    /**
     * Every attribute on the statement must map to one of its type's valid attributes and is then
     * validated against the config and workflow. Every mandatory attribute of the type must appear
     * at least once. When the statement has no attributes array at all, the mandatory check is not
     * reached.
     */
    protected void checkAttributeKeys(FlowStatementBean statement) throws Exception {
        WFStatement.STATEMENT_TYPES stmtType = statement.getType();
        List<FlowBuilderAttributes.FLOW_STATEMENT_ATTRIBUTES> validAttributes = stmtType.getAllAttributes();
        // A copy of the type's mandatory attributes, so removing the ones found does not change
        // the type's own list.
        HashSet<FlowBuilderAttributes.FLOW_STATEMENT_ATTRIBUTES> mandatoryAttributes = new HashSet<>(stmtType.getMandatoryAttributes());
        JSONArray attributes = statement.getAttributes();
        if (attributes != null) {
            Iterator attrIter = attributes.iterator();
            while (attrIter.hasNext()) {
                JSONObject attrJSON = (JSONObject) attrIter.next();
                FlowBuilderAttributes.FLOW_STATEMENT_ATTRIBUTES attr = FlowBuilderAttributes.FLOW_STATEMENT_ATTRIBUTES.getValueFromJSON(attrJSON);
                if (attr == null || !validAttributes.contains(attr)) {
                    throw new SDPAPIException("sdp.admin.workflow.statement.invalidattribute", new Object[]{attrJSON, stmtType}, 4001, attrJSON);
                }
                mandatoryAttributes.remove(attr);
                attr.validate(builderConfig, workflowBean, statement, attrJSON);
            }
            if (!mandatoryAttributes.isEmpty()) {
                // With several mandatory attributes missing, the one reported depends on HashSet
                // iteration order.
                String mandatoryKey = mandatoryAttributes.stream().findFirst().get().toString();
                throw new SDPAPIException("sdp.admin.workflow.statement.missingattribute", new Object[]{mandatoryKey, stmtType.toString().toLowerCase()}, 4001, mandatoryKey);
            }
        }
    }

    /**
     * Connector attributes are only required to be recognised attribute names; there is no
     * per-type list or mandatory set, unlike statements. Each recognised attribute then validates
     * its own value.
     */
    protected void validateConnectorAttributes(FlowConnectorBean connector) throws Exception {
        JSONArray attributes = connector.getAttributes();
        if (attributes != null) {
            Iterator attrIter = attributes.iterator();
            while (attrIter.hasNext()) {
                JSONObject attrJSON = (JSONObject) attrIter.next();
                FlowBuilderAttributes.FLOW_CONNECTOR_ATTRIBUTES attr = FlowBuilderAttributes.FLOW_CONNECTOR_ATTRIBUTES.getValueFromJSON(attrJSON);
                if (attr == null) {
                    // The error key comes from attrJSON.getString("key"), which throws when the
                    // attribute has no "key".
                    throw new SDPAPIException("sdp.admin.workflow.statement.invalidattribute", new Object[]{attrJSON, connector.get("name")}, 4001, attrJSON.getString("key"));
                }
                attr.validate(builderConfig, workflowBean, connector, attrJSON);
            }
        }
    }

    /**
     * Dispatches on statement type: APPROVAL, IF, WAIT_FOR, TIMER, CUSTOM_FUNCTION, WEBHOOK, STATE
     * and JOIN each get their own checks. Attribute and module checks then run for every type.
     * Non-API failures become SDPAPIException(4004).
     */
    public void validateAndPreprocessStatement(FlowBuilderBean workflowBean, FlowStatementBean statement) throws Exception {
        try {
            WFStatement.STATEMENT_TYPES type = statement.getType();
            List<FlowStatementBean> statementsList = workflowBean.getStatementList();
            // A null type is refused; other than start and end, a type must appear, in lowercase,
            // in the config's supported statements.
            if (type == null || (!statement.isStartNode() && !statement.isEndNode() && !builderConfig.getSupportedStatements().contains(type.name().toLowerCase()))) {
                throw new SDPAPIException(4001, "statements");
            }
            // Approval statements are allowed only when the workflow settings set
            // apply_only_flow_approval to true.
            if (WFStatement.STATEMENT_TYPES.APPROVAL.equals(type)) {
                JSONObject settings = workflowBean.optJSONObject("settings");
                if (settings == null || !settings.optBoolean("apply_only_flow_approval", false)) {
                    throw new SDPAPIException("approval.settings.enable", 4001, "statements");
                }
            } else if (WFStatement.STATEMENT_TYPES.IF.equals(type)) {
                // An IF statement must have exactly two outgoing connectors, and its optional
                // custom function action must be active.
                List<FlowConnectorBean> outgoingConnectorsList = statement.getOutgoingConnectors();
                if (outgoingConnectorsList.size() != 2) {
                    FlowBuilderUtil.throwWorkFlowError(SDPAPIUtil.getI18NString("outgoing.connector.error"), statement, null, null, statementsList, APICodes.CodeEnum.WORKFLOW_ERROR.getCode());
                }
                if (statement.getAction() != null) {
                    JSONObject cfObjInBean = statement.getAction().getJSONObject("custom_function");
                    validateAction(statement.getAction().getActionType(), cfObjInBean.getLong("id"), statement);
                }
            } else if (WFStatement.STATEMENT_TYPES.WAIT_FOR.equals(type)) {
                // WAIT_FOR has no connector rule, only the active check on its optional custom
                // function action.
                if (statement.getAction() != null) {
                    JSONObject cfObjInBean = statement.getAction().getJSONObject("custom_function");
                    validateAction(statement.getAction().getActionType(), cfObjInBean.getLong("id"), statement);
                }
            } else if (WFStatement.STATEMENT_TYPES.TIMER.equals(type)) {
                // A TIMER needs at least one outgoing connector whose source port, split on "_",
                // has DEFAULT_PORTS.ENDED's string form as its second part; e.g. "p_q_r" gives
                // "q". A null port or one without "_" counts as no match.
                List<FlowConnectorBean> outgoingConnectorsList = statement.getOutgoingConnectors();
                boolean hasEndedSourcePort = outgoingConnectorsList.stream().anyMatch(connector -> {
                    try {
                        String sourcePort = connector.getSourcePort().split("_")[1];
                        return WFStatement.DEFAULT_PORTS.ENDED.toString().equals(sourcePort);
                    } catch (Exception e) {
                        return false;
                    }
                });
                if (!hasEndedSourcePort) {
                    FlowBuilderUtil.throwWorkFlowError(SDPAPIUtil.getI18NString("timer.ended.error"), statement, null, null, statementsList, APICodes.CodeEnum.WORKFLOW_ERROR.getCode());
                }
            } else if (WFStatement.STATEMENT_TYPES.CUSTOM_FUNCTION.equals(type) || WFStatement.STATEMENT_TYPES.WEBHOOK.equals(type)) {
                // The action JSON is looked up under the lowercased type name, e.g. "webhook". A
                // statement of these types without an action ends in the generic catch below.
                JSONObject actionObjInBean = statement.getAction().getJSONObject(type.name().toLowerCase());
                validateAction(statement.getAction().getActionType(), actionObjInBean.getLong("id"), statement);
            } else if (WFStatement.STATEMENT_TYPES.STATE.equals(type)) {
                // A STATE statement may have at most 25 outgoing connectors and at most one
                // without a transition; e.g. three connectors with two non-transition ones fail.
                int outgoingConnectorsCount = statement.getOutgoingConnectors().size();
                if (outgoingConnectorsCount > 25) {
                    String errorMessage = SDPAPIUtil.getI18NString("max.outgoing.links.error", new Object[]{statement.getString("name"), 25});
                    FlowBuilderUtil.throwWorkFlowError(errorMessage, statement, null, null, statementsList, APICodes.CodeEnum.WORKFLOW_ERROR.getCode());
                }
                boolean hasMoreThanOneOutgoingAutoConnectors = statement.getOutgoingConnectors().stream().filter(connectorBean -> !connectorBean.isTransition()).count() > 1;
                if (hasMoreThanOneOutgoingAutoConnectors) {
                    FlowBuilderUtil.throwWorkFlowError(FlowBuilderUtil.getI18NedMessage("one.auto.transition"), statement, null, null, statementsList, APICodes.CodeEnum.WORKFLOW_ERROR.getCode());
                }
            } else if (WFStatement.STATEMENT_TYPES.JOIN.equals(type)) {
                // For a JOIN, each incoming port name must also appear among the outgoing port
                // names and vice versa; e.g. incoming {a, b} and outgoing {a} fail on b. Port
                // names are the part after the first "_".
                List<FlowConnectorBean> incomingConnectors = statement.getIncomingConnectors();
                List<FlowConnectorBean> outgoingConnectors = statement.getOutgoingConnectors();
                List<String> incomingPorts = new ArrayList<>();
                List<String> outgoingPorts = new ArrayList<>();
                for (FlowConnectorBean connectorBean : incomingConnectors) {
                    incomingPorts.add(connectorBean.getTargetPort().split("_")[1]);
                }
                for (FlowConnectorBean connectorBean : outgoingConnectors) {
                    outgoingPorts.add(connectorBean.getSourcePort().split("_")[1]);
                }
                // The label passed names the side where the counterpart is missing: an incoming
                // port lacking its outgoing match is reported with the outgoing label.
                validatePortConnections(incomingPorts, outgoingPorts, statement, statementsList, SDPAPIUtil.getI18NString("sdp.admin.email.outgoing"));
                validatePortConnections(outgoingPorts, incomingPorts, statement, statementsList, SDPAPIUtil.getI18NString("sdp.admin.email.incoming"));
            }
            // Attribute and module checks run for every type once the type-specific checks have
            // passed.
            checkAttributeKeys(statement);
            validateStatementForModule(statement);
        } catch (SDPAPIException apiex) {
            WF_LOGGER.logSevere("SDPAPIException while validating statement", apiex, true);
            throw apiex;
        } catch (Exception ex) {
            WF_LOGGER.logSevere("Exception while validating statement", ex, true);
            throw new SDPAPIException(4004);
        }
    }

    /**
     * Hook that does nothing here; it is called once per statement after its attribute checks.
     */
    public void validateStatementForModule(FlowStatementBean statement) throws Exception {

    }

    /**
     * Registers metadata holders on the request's WorkFlowMetaDetails. The workflow entity's own
     * meta is loaded at once, because its output supplies the URLs for the rest. Holders for
     * statement criteria or fields and for transition criteria and fields get only a URL.
     * validateTransitions and validateMandatoryAndOptionalFields load them later, on first use.
     */
    protected void buildWorkFlowMeta(APIRequest apiRequest) throws Exception {
        WorkFlowMetaDetails metaDetails = WorkFlowRuleUtil.getWorkFlowMetaDetailsObject(apiRequest);
        String moduleName = metaDetails.getModuleName();
        JSONObject inputData = new JSONObject();
        String url = "";
        String key = "";
        String stateFieldName = FlowBuilderUtil.getFlowFieldName();
        inputData.put("module", new JSONObject().put("name", moduleName));
        inputData.put("state_field", stateFieldName);
        // The entity holder's input names the module and the state field, and it is stored under
        // the entity name, which validateTransitions later reads.
        WorkFlowMetaHolder holder = new WorkFlowMetaHolder(apiRequest.entity, inputData);
        key = apiRequest.entity.getName();
        metaDetails.addMetaDetails(key, holder);
        // Loads the meta output only when it has not been loaded yet.
        if (metaDetails.getMetaDetailsForKey(key) != null && metaDetails.getMetaDetailsForKey(key).getMetaOutput() == null) {
            metaDetails.getMetaDetailsForKey(key).loadMetaOutput();
        }
        /* Not handling negative scenarios here. API will throw exception in case of wrong url*/
        JSONObject workflowMeta = (JSONObject) metaDetails.getMetaDetailsForKey(key).getMetaOutput();
        // Every getJSONObject in this chain throws when the meta lacks that key, so a malformed
        // meta response fails the whole request.
        JSONObject statementTypesMeta = workflowMeta.getJSONObject("statements").getJSONObject("fields").getJSONObject("type").getJSONObject("fields");
        JSONObject transitionMeta = workflowMeta.getJSONObject("connectors").getJSONObject("fields").getJSONObject("transition");
        WFStatement.STATEMENT_TYPES[] statementTypes = WFStatement.STATEMENT_TYPES.values();
        for (WFStatement.STATEMENT_TYPES type : statementTypes) {
            List<FlowBuilderAttributes.FLOW_STATEMENT_ATTRIBUTES> attrObj = type.getAllAttributes();
            if (attrObj != null) {
                // Types whose attributes include "criteria" get a holder under "<type>_criteria",
                // e.g. IF under "if_criteria".
                if (attrObj.contains(FlowBuilderAttributes.FLOW_STATEMENT_ATTRIBUTES.getValueForString("criteria"))) {
                    url = statementTypesMeta.getJSONObject(type.name().toLowerCase()).getJSONObject("criteria").getString("href");
                    holder = new WorkFlowMetaHolder(url, null);
                    key = type.name().toLowerCase() + "_criteria";
                    metaDetails.addMetaDetails(key, holder);
                }
                // Types whose attributes include "field" get a holder under the lowercased type
                // name itself, e.g. "switch" for SWITCH.
                if (attrObj.contains(FlowBuilderAttributes.FLOW_STATEMENT_ATTRIBUTES.getValueForString("field"))) {
                    key = type.name().toLowerCase();
                    url = statementTypesMeta.getJSONObject(key).getString("href");
                    holder = new WorkFlowMetaHolder(url, null);
                    metaDetails.addMetaDetails(key, holder);
                }
            }
        }
        // These three keys are the ones validateTransitions and validateMandatoryAndOptionalFields
        // look up.
        url = transitionMeta.getJSONObject("before").getJSONObject("criteria").getString("href");
        holder = new WorkFlowMetaHolder(url, null);
        metaDetails.addMetaDetails("transition.before.criteria", holder);
        url = transitionMeta.getJSONObject("during").getJSONObject("mandatory_fields").getString("href");
        holder = new WorkFlowMetaHolder(url, null);
        metaDetails.addMetaDetails("transition.during.mandatory", holder);
        url = transitionMeta.getJSONObject("during").getJSONObject("optional_fields").getString("href");
        holder = new WorkFlowMetaHolder(url, null);
        metaDetails.addMetaDetails("transition.during.optional", holder);
    }

    /**
     * Hook that does nothing here; it is called for each state-type source of a connector into the
     * end node.
     */
    public void isValidStateToEnd(FlowStatementBean statementBean, List<FlowStatementBean> completeStatementsList) throws Exception {
    }

    /**
     * Counts outgoing connectors with no transition object; validateAndPreprocessConnector uses it
     * to refuse such connectors from a start node that has several outgoing links.
     */
    private int getAutoTransitionCount(FlowStatementBean statementBean) {
        List<FlowConnectorBean> outGoingConnectors = statementBean.getOutgoingConnectors();
        int autoTransitionCount = 0;
        for (FlowConnectorBean connection : outGoingConnectors) {
            if (connection.getTransition() == null) {
                autoTransitionCount++;
            }
        }
        return autoTransitionCount;
    }

    /**
     * Checks one connector's transition against the request's metadata. Before-placeholders, group
     * roles and user roles must be allowed values from their meta URLs. User reference fields must
     * be dynamic user or technician fields of the module. The criteria must parse, the during
     * fields must be valid, and the during and after rule counts must be within the config limits.
     * It assumes buildWorkFlowMeta has registered the entity meta.
     */
    public void validateTransitions(FlowConnectorBean connector, FlowStatementBean statementBean, List<FlowStatementBean> completeStatementsList) throws Exception {
        APIRequest apiRequest = APIContext.getAPIRequest();
        WorkFlowMetaDetails workFlowMetaDetails = WorkFlowRuleUtil.getWorkFlowMetaDetailsObject(apiRequest);
        FlowBuilderConfig flowBuilderConfig = null;
        // flowBuilderConfig stays null when no rule config is present, yet it is used unguarded
        // for the criteria validator and the rule limits below.
        if (workFlowMetaDetails.getRuleConfigObj().isPresent()) {
            flowBuilderConfig = (FlowBuilderConfig) workFlowMetaDetails.getRuleConfigObj().get();
        }
        TransitionBean transition = connector.getTransition();
        // The transition entity is reached through the request entity's "connectors" field and
        // that entity's "transition" field; its reference fields give the identifier names for the
        // searches.
        Entity transitionEntity = EntityFields.getFieldByName(apiRequest.entity, "connectors").getRefEntity().getFieldByName("transition").getRefEntity();
        JSONArray searchCriteria = new JSONArray();
        JSONObject transitionMeta = ((JSONObject) workFlowMetaDetails.getMetaDetailsForKey(apiRequest.entity.getName()).getMetaOutput()).getJSONObject("connectors").getJSONObject("fields").getJSONObject("transition");
        String url = "";
        String identifierFieldName = null;
        if (!transition.getBeforePlaceHolders().isEmpty()) {
            JSONArray placeHolderIds = transition.getBeforePlaceHolders();
            url = transitionMeta.getJSONObject("before").getJSONObject("placeholder").getString("href");
            boolean isValidPlaceHolder = true;
            identifierFieldName = transitionEntity.getFieldByName("placeholders").getRefEntity().getIdentifierField().getName();
            // Search criteria match the identifier field against the transformed ids with
            // condition "is"; allowed values come from the URL in the meta.
            searchCriteria.put(new JSONObject().put("field", identifierFieldName).put("values", FlowBuilderUtil.transformEntityIds(placeHolderIds)).put("condition", "is"));
            FlowBuilderUtil.validateAllowedValues(url, searchCriteria, placeHolderIds, "placeholder", null, statementBean, completeStatementsList);
        }
        if (!transition.getBeforeGroupRoleScope().isEmpty()) {
            JSONArray groupRolesInBean = transition.getBeforeGroupRoleScope();
            url = transitionMeta.getJSONObject("before").getJSONObject("group_role").getString("href");
            identifierFieldName = transitionEntity.getFieldByName("group_role_scope").getRefEntity().getIdentifierField().getName();
            // A fresh criteria array for each check, so earlier criteria do not carry into this
            // search.
            searchCriteria = new JSONArray();
            searchCriteria.put(new JSONObject().put("field", identifierFieldName).put("values", FlowBuilderUtil.transformEntityIds(groupRolesInBean)).put("condition", "is"));
            FlowBuilderUtil.validateAllowedValues(url, searchCriteria, groupRolesInBean, "group_role", null, statementBean, completeStatementsList);
        }
        if (!transition.getBeforeUserRoleScope().isEmpty()) {
            JSONArray userRoleScope = transition.getBeforeUserRoleScope();
            url = transitionMeta.getJSONObject("before").getJSONObject("technician_roles").getString("href");
            identifierFieldName = transitionEntity.getFieldByName("user_role_scope").getRefEntity().getIdentifierField().getName();
            searchCriteria = new JSONArray();
            searchCriteria.put(new JSONObject().put("field", identifierFieldName).put("values", FlowBuilderUtil.transformEntityIds(userRoleScope)).put("condition", "is"));
            FlowBuilderUtil.validateAllowedValues(url, searchCriteria, userRoleScope, "associated_roles", null, statementBean, completeStatementsList);
        }
        if (!transition.getBeforeUserReferFieldScope().isEmpty()) {
            String module = workFlowMetaDetails.getModuleName();
            JSONArray userReferFieldScope = transition.getBeforeUserReferFieldScope();
            int length = userReferFieldScope.length();
            for (int i = 0; i < length; i++) {
                Long fieldId = userReferFieldScope.getJSONObject(i).getLong("id");
                Field fieldDetails = WorkFlowRuleUtil.getFieldDetails(fieldId, module);
                if (fieldDetails == null) {
                    throw new SDPAPIException("common.invalid.field.error.msg", new Object[]{"user_ref_fields"}, 4001, "connectors");
                }
                // && binds tighter than ||, so this refuses a field that is not dynamic, or that
                // refers to neither "user" nor "technician".
                if (!fieldDetails.isDynamicField() || !"user".equals(fieldDetails.getRefEntityName()) && !"technician".equals(fieldDetails.getRefEntityName())) {
                    throw new SDPAPIException("invalid.field.error", new Object[]{fieldDetails.getName(), "user_ref_fields"}, 4001, "connectors");
                }
            }
        }
        if (transition.getBeforeCriteria() != null && !transition.getBeforeCriteria().isEmpty()) {
            JSONArray criteriaInBean = transition.getBeforeCriteria();
            // Loads the criteria meta on first use and marks it as the active meta key before the
            // rule parser validates the criteria.
            if (workFlowMetaDetails.getMetaDetailsForKey("transition.before.criteria") != null && workFlowMetaDetails.getMetaDetailsForKey("transition.before.criteria").getMetaOutput() == null) {
                workFlowMetaDetails.getMetaDetailsForKey("transition.before.criteria").loadMetaOutput();
            }
            workFlowMetaDetails.setMetaKey("transition.before.criteria");
            Entity workFlowEntity = Entity.getByName(workFlowMetaDetails.getModuleName());
            RuleValidator ruleValidator = WorkFlowRuleUtil.getRuleValidatorInstance(workFlowEntity, null, connector, WorkFlowConfig.WorkFlowType.FLOW_BUILDER, flowBuilderConfig.getModule());
            RuleParser.getRule(criteriaInBean, ruleValidator);
        }
        if (transition.getDuringMandatoryFields() != null && !transition.getDuringMandatoryFields().isEmpty()) {
            JSONArray mandatoryFields = transition.getDuringMandatoryFields();
            validateMandatoryAndOptionalFields(mandatoryFields, "transition.during.mandatory");
        }
        if (transition.getDuringOptionalFields() != null && !transition.getDuringOptionalFields().isEmpty()) {
            JSONArray optionalFields = transition.getDuringOptionalFields();
            validateMandatoryAndOptionalFields(optionalFields, "transition.during.optional");
        }
        int duringRulesMaxCount = flowBuilderConfig.getMaxPreRulesCount();
        int afterRulesMaxCount = flowBuilderConfig.getMaxPostRulesCount();
        int duringRulesCountInBean = transition.getDuringRules().length();
        int afterRulesCountInBean = transition.getAfterRules().length();
        // Only one violation is reported, with during rules checked first; e.g. during max 5 with
        // 6 during rules gives "during_rules" with limit 5; during within limit but after rules
        // over gives "after_rules" with the after limit.
        String ruleType = duringRulesCountInBean > duringRulesMaxCount ? "during_rules" : afterRulesCountInBean > afterRulesMaxCount ? "after_rules" : "";
        long ruleMaxLimit = duringRulesCountInBean > duringRulesMaxCount ? duringRulesMaxCount : afterRulesMaxCount;
        if (!ruleType.isEmpty()) {
            String errorMessage = SDPAPIUtil.getI18NString("attribute.max.limit.msg", new Object[]{ruleMaxLimit, ruleType});
            throw new SDPAPIException(errorMessage, 4001, "connectors");
        }
    }

    /**
     * Each field name must be accepted by the module's WorkFlowRuleUtil against the meta under
     * metaKey, which is loaded on first use. When meta details or the key are missing, nothing is
     * checked.
     */
    protected void validateMandatoryAndOptionalFields(JSONArray fieldsInBean, String metaKey) throws Exception {
        WorkFlowMetaDetails workFlowMetaDetails = WorkFlowRuleUtil.getWorkFlowMetaDetailsObject(APIContext.getAPIRequest());
        if (workFlowMetaDetails != null && workFlowMetaDetails.getMetaDetailsForKey(metaKey) != null) {
            if (workFlowMetaDetails.getMetaDetailsForKey(metaKey).getMetaOutput() == null) {
                workFlowMetaDetails.getMetaDetailsForKey(metaKey).loadMetaOutput();
            }
            workFlowMetaDetails.setMetaKey(metaKey);
            JSONObject fieldsMeta = (JSONObject) workFlowMetaDetails.getMetaDetailsForKey(metaKey).getMetaOutput();
            Entity moduleEntity = Entity.getByName(workFlowMetaDetails.getModuleName());
            int fieldsCount = fieldsInBean.length();
            for (int i = 0; i < fieldsCount; i++) {
                // getString throws when an entry is not a string, which the caller's generic catch
                // then converts.
                String fieldName = fieldsInBean.getString(i);
                if (!WorkFlowRuleUtil.getInstance(moduleEntity.getName()).get().validateFieldBasedOnMeta(fieldName, fieldName, moduleEntity, fieldsMeta, false)) {
                    throw new SDPAPIException("invalid.field.error", new Object[]{fieldName, metaKey}, 4001, "statements");
                }
            }
        }
    }

    /**
     * STAGE is used when the module's supported statements include "stage"; otherwise STATE.
     */
    protected WFStatement.STATEMENT_TYPES getStateNodeType() {
        return builderConfig.getSupportedStatements().contains(WFStatement.STATEMENT_TYPES.STAGE.toString().toLowerCase()) ? WFStatement.STATEMENT_TYPES.STAGE : WFStatement.STATEMENT_TYPES.STATE;
    }

    /**
     * Saved connectors are identified by id alone; unsaved ones by source and target statement
     * keys plus their ports. This is the form used in error highlighting.
     */
    protected JSONObject constructConnectorData(FlowConnectorBean connectorBean) throws Exception {
        JSONObject connectorData = new JSONObject();
        if (connectorBean.has("id")) {
            connectorData.put("id", connectorBean.getId());
        } else {
            String sourcePort = connectorBean.getSourcePort();
            String targetPort = connectorBean.getTargetPort();
            String targetStatementKey = connectorBean.getTargetStatement().getKey();
            JSONObject sourceData = new JSONObject().put("key", connectorBean.getSourceStatement().getKey()).put("port", sourcePort);
            JSONObject targetData = new JSONObject().put("key", targetStatementKey).put("port", targetPort);
            connectorData.put("source", sourceData).put("target", targetData);
        }
        return connectorData;
    }

    /**
     * Looks up each key in the statement list and returns key, name and, when saved, id;
     * findFirst().get() requires every key to exist in the list.
     */
    protected JSONArray getStatementsData(List<String> statementKeys, List<FlowStatementBean> statements) {
        JSONArray statementsArr = new JSONArray();
        for (String key : statementKeys) {
            FlowStatementBean statementBean = statements.stream().filter(statement -> statement.getKey().equals(key)).findFirst().get();
            JSONObject statementObj = new JSONObject();
            statementObj.put("key", statementBean.getKey());
            statementObj.put("name", statementBean.get("name"));
            if (statementBean.has("id")) {
                statementObj.put("id", statementBean.getId());
            }
            statementsArr.put(statementObj);
        }
        return statementsArr;
    }

    /**
     * A null field name passes. The module's status field passes when the entity defines it. Any
     * other name must appear among the fields in the entity's _metainfo response for
     * "workflow.state_field". Any failure there, including the call itself, gives the same
     * invalid-field error.
     */
    public void isValidStateField(WorkFlowConfig config, String stateFieldNameInBean, String entityName) throws SDPAPIException {
        if (stateFieldNameInBean == null) {
            return;
        }
        Entity moduleEntity = Entity.getByName(entityName);
        String errorMessage = SDPAPIUtil.getI18NString("sdp.admin.workflow.statement.invalidfield", new Object[]{stateFieldNameInBean, entityName});
        if (stateFieldNameInBean.equals(config.getStatusFieldName())) {
            Field stateField = EntityFields.getFieldByName(moduleEntity, stateFieldNameInBean);
            if (stateField == null) {
                throw new SDPAPIException(errorMessage, 4001, stateFieldNameInBean);
            } else {
                return;
            }
        }
        try {
            JSONObject inputJSONObject = new JSONObject();
            inputJSONObject.put("for", "workflow.state_field");
            // The input JSON is appended to the query as its string form.
            String url = moduleEntity.getPath() + "/_metainfo?input_data=" + inputJSONObject;
            InternalAPICallDetail.InternalAPICallResult response = InternalAPICallDetail.InternalAPICallBuilder.getBuilderForGetAPI(url).buildAndInvoke();
            boolean isValid = response.getResultJSON().getJSONObject("metainfo").getJSONObject("fields").has(stateFieldNameInBean);
            if (!isValid) {
                throw new SDPAPIException(errorMessage, 4001, stateFieldNameInBean);
            }
        } catch (Exception e) {
            throw new SDPAPIException(errorMessage, 4001, stateFieldNameInBean);
        }
    }

    /**
     * Fails on the first port in portsToValidate that is absent from referencePorts, naming that
     * port and the given label.
     */
    private void validatePortConnections(List<String> portsToValidate, List<String> referencePorts, FlowStatementBean statementBean, List<FlowStatementBean> statementsList, String paramI18Nkey) throws Exception {
        for (String port : portsToValidate) {
            if (!referencePorts.contains(port)) {
                String errorMessage = SDPAPIUtil.getI18NString("mandate.port.connection", new Object[]{port, paramI18Nkey});
                FlowBuilderUtil.throwWorkFlowError(errorMessage, statementBean, null, null, statementsList, APICodes.CodeEnum.WORKFLOW_ERROR.getCode());
            }
        }
    }

    /**
     * Port names are the part after the first "_", or the whole string when there is none. SWITCH
     * sources may use any allowed value of their field, or DEFAULT; other sources must use a
     * listed output port. Targets must always use a listed input port.
     */
    private void validateSourceTargetPorts(String sourcePort, FlowStatementBean sourceStmt, String targetPort, FlowStatementBean targetStmt, List<FlowStatementBean> completeStatementsList) throws Exception {
        WFStatement.STATEMENT_TYPES sourceStmtType = sourceStmt.getType();
        WFStatement.STATEMENT_TYPES targetStmtType = targetStmt.getType();
        String sourcePortName = sourcePort.contains("_") ? sourcePort.split("_")[1] : sourcePort;
        if (WFStatement.STATEMENT_TYPES.SWITCH.equals(sourceStmtType)) {
            // The switch's field attribute is turned into a string and used to look up allowed
            // values for the port name.
            String fieldName = String.valueOf(sourceStmt.getStatementAttributeVal(FlowBuilderAttributes.FLOW_STATEMENT_ATTRIBUTES.field));
            if (!WFStatement.DEFAULT_PORTS.DEFAULT.name().equals(sourcePortName)) {
                JSONArray options = new JSONArray().put(sourcePortName);
                FlowBuilderUtil.validateFieldAllowedValues(fieldName, options, sourceStmtType.name().toLowerCase(), sourceStmt, completeStatementsList);
            }
        } else if (!sourceStmtType.getValidOutputPortList().contains(sourcePortName)) {
            String errorMessage = SDPAPIUtil.getI18NString("invalid.connector.port", new Object[]{"output", sourcePortName});
            FlowBuilderUtil.throwWorkFlowError(errorMessage, sourceStmt, null, null, completeStatementsList, APICodes.CodeEnum.WORKFLOW_ERROR.getCode());
        }
        String targetPortName = targetPort.contains("_") ? targetPort.split("_")[1] : targetPort;
        if (!targetStmtType.getValidInputPortList().contains(targetPortName)) {
            String errorMessage = SDPAPIUtil.getI18NString("invalid.connector.port", new Object[]{"input", targetPortName});
            FlowBuilderUtil.throwWorkFlowError(errorMessage, targetStmt, null, null, completeStatementsList, APICodes.CodeEnum.WORKFLOW_ERROR.getCode());
        }
    }

    /**
     * The action entity is the reference entity of the "wfaction" field named by the action type.
     * When its data is found and is_active is not true, the statement is reported as inactive.
     * When no data is found, no error is raised here.
     */
    private void validateAction(String actionName, long actionId, FlowStatementBean statement) throws Exception {
        Entity actionEntity = Entity.getByName("wfaction").getFieldByName(actionName).getRefEntity();
        JSONObject actionObj = SDPAPIUtil.getRefEntityPartialData(actionEntity, Long.valueOf(actionId));
        if (actionObj != null && !actionObj.optBoolean("is_active")) {
            String errorMessage = SDPAPIUtil.getI18NString("node.inactive.error", new Object[]{statement.getString("name")});
            FlowBuilderUtil.throwWorkFlowError(errorMessage, statement, null, null, workflowBean.getStatementList(), APICodes.CodeEnum.WORKFLOW_ERROR.getCode());
        }
    }
}
