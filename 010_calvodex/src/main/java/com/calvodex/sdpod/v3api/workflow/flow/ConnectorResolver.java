/*
 * Works out which workflow connector a flow instance should run next for the current entity
 * operation, and keeps the answer in fields that callers read back through getters.
 * findConnectorToExecute is the entry point. It first checks whether the state node is already
 * running, then whether the call is an authorization or a resume request. Otherwise it tries, in
 * order, a signal connector, a transition or state-change connector, a waiting-statement connector
 * and finally the start statement. Current values come from the execution bindings and previous
 * values from bindings prefixed with "old.". Statements and connectors come from the flow graph,
 * and FlowInstanceData both supplies and receives instance progress such as waiting statements,
 * skip lists and queued connectors. When a move cannot be resolved, the code stores a JSON message
 * in failureMsg instead of throwing, and the getters only hold results after
 * findConnectorToExecute has run.
 */
package com.calvodex.sdpod.v3api.workflow.flow;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.rule.BaseType;
import com.calvodex.sdpod.v3api.rule.Variable;
import com.calvodex.sdpod.v3api.workflow.WFLogger;
import com.calvodex.sdpod.v3api.workflow.WorkFlowExecutionIO;
import com.calvodex.sdpod.v3api.workflow.WorkFlowTransientObject;
import com.calvodex.sdpod.v3api.workflow.config.FlowBuilderConfig;
import com.calvodex.sdpod.v3api.workflow.config.WorkFlowConfig;
import com.calvodex.sdpod.v3api.workflow.event.EntityInternalEvent;
import com.calvodex.sdpod.v3api.workflow.signal.DefaultSignal;
import com.calvodex.sdpod.v3api.workflow.util.FlowBuilderUtil;
import com.calvodex.sdpod.v3api.workflow.util.WorkFlowRuleUtil;
import com.calvodex.servicedesk.v3api.utils.APICodes;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

import org.apache.commons.lang3.tuple.Pair;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * This Class will be used for finding the next connector to be executed.
 * <p>
 * It provides the following utility methods
 * {@link #findConnectorToExecute() find the the next connector to be executed}
 * {@link #isStateNodeAlreadyInExecution() check if state is already in execution}
 * {@link #getLastExecutedTransition() get the last executed transition connector for a flow instance}
 * {@link #getNextConnectorInSequence() get the next connector to be executed}
 */
public class ConnectorResolver {

    private static final WFLogger WF_LOGGER = WFLogger.getLogger(ConnectorResolver.class.getSimpleName());

    protected WorkFlowExecutionIO workFlowExecutionIO = null;
    protected FlowInstanceData flowInstanceData = null;
    protected FlowGraphData flowGraphData = null;
    protected WorkFlowTransientObject workFlowTransientObject = null;
    protected FlowBuilderConfig flowConfig = null;
    /**
     * Holds the result of findConnectorToExecute. It is empty when nothing should run, and is
     * forced empty when the state node is already in execution.
     */
    protected Optional<WFStatement.Connector> nextConnectorInSequence = Optional.empty();
    /**
     * Looked up from the instance's current transition id on every resolution, whichever branch
     * picked the next connector.
     */
    protected Optional<WFStatement.TransitionConnector> lastExecutedTransition = Optional.empty();
    /**
     * True only for a non-auto connector that differs from the last executed transition; see the
     * derivation in findConnectorToExecute.
     */
    protected Boolean isNewTransitionToExecute = false;
    /**
     * When false, getNextConnectorToExecute skips the start statement's direct auto connector on
     * ADD and falls through to its later branches.
     */
    protected Boolean executeStartAutoTransition = true;
    protected Boolean isStateNodeInExecution = false;

    /**
     * Error payload with "key", a "value" array and "error_code", written by
     * getTransitionConnector and getNextConnectorToExecute when a move cannot be resolved. It
     * stays null otherwise, and a later assignment in the same resolution replaces an earlier one.
     */
    protected JSONObject failureMsg = null;

    /**
     * flowInstanceData must be non-null because its graph is read at once. The cast to
     * FlowBuilderConfig throws ClassCastException if the entity's workflow config is of another
     * type.
     */
    public ConnectorResolver(WorkFlowExecutionIO workFlowExecutionIO, FlowInstanceData flowInstanceData) {
        this.workFlowExecutionIO = workFlowExecutionIO;
        this.flowGraphData = flowInstanceData.getFlowGraphData();
        this.flowInstanceData = flowInstanceData;
        this.workFlowTransientObject = WorkFlowRuleUtil.getWorkFlowTransientObjFromAPIRequest(APIContext.getAPIRequest());
        this.flowConfig = (FlowBuilderConfig) workFlowExecutionIO.entityWorkFlowConfig;
    }

    /**
     * This Method will be used for finding the next connector to be executed
     *
     * <p>
     * Supported types of connectors to be searched for
     * <OL>
     * <li> {@link #findConnectorFromSignal() Signal Connector}</li>
     * <li> {@link #findConnectorForTransitionOrStateChange() Transition Connector}</li>
     * <li> {@link #findConnectorForWaitingOnStatement() waiting statement Connector}</li>
     * </OL>
     * </p>
     *
     * @return the connector resolver instance with the connector to be executed and other relevant info
     */
    public ConnectorResolver findConnectorToExecute() {
        // Read up front because only the start-statement fallback at the end of the chain needs
        // it.
        String operation = workFlowTransientObject.getWorkflowConvOperation();
        // A flow event aimed at the state that is already running stops resolution here. The
        // caller sees an empty connector and isStateNodeInExecution set to true, so the same state
        // is not entered twice.
        if (isStateNodeAlreadyInExecution()) {
            nextConnectorInSequence = Optional.empty();
            isStateNodeInExecution = true;
        } else if (WorkFlowConfig.WorkFlowInvocationType.AUTHORIZATION.equals(workFlowExecutionIO.invocationType)) {
            nextConnectorInSequence = findConnectorForTransitionOrStateChange();
        } else if (APIContext.getAPIRequest() != null && "resume_workflow".equals(APIContext.getAPIRequest().convenienceOperationName)) {
            nextConnectorInSequence = findNextConnectorToResume();
        } else {
            // The cast assumes the state binding holds a Long or null.
            Long stateValueInBean = (Long) workFlowExecutionIO.bindings.getValue(new Variable(flowGraphData.getStateFieldName() + ".id")).getValue();
            // Each orElseGet supplier runs only when the lookup before it came back empty. The
            // last step starts at the start statement's input port, but only for an instance with
            // no id. Even then it is skipped for an associate_workflow request on a graph with a
            // state field whose bean value is set. Example: a new instance, associate_workflow, a
            // state field and state id 5 give null here, so the result is empty unless the state
            // lookup found a connector.
            nextConnectorInSequence = Optional.ofNullable((WFStatement.Connector) findConnectorFromSignal()
                    .orElseGet(() -> (WFStatement.Connector) findConnectorForTransitionOrStateChange()
                            .orElseGet(() -> (WFStatement.Connector) findConnectorForWaitingOnStatement()
                                    .orElse((
                                            flowInstanceData.getFlowInstanceID() == null &&
                                                    (!"associate_workflow".equals(operation) || !flowGraphData.hasStateField() || stateValueInBean == null))
                                            ?
                                            new WFStatement.VirtualConnector(flowGraphData.getStartStatement(), WFStatement.DEFAULT_PORTS.INPUT)
                                            :
                                            null
                                    ))
                    ));
        }
        // Computed after every branch, including the state-in-execution case, so the getter always
        // reflects the instance's current transition.
        lastExecutedTransition = flowGraphData.getTransitionConnector(flowInstanceData.getCurrentTransitionID());
        // Example: manual connector X with last transition X gives false, so the same transition
        // is not treated as new. Any auto connector gives false. A manual connector with no last
        // transition gives true.
        isNewTransitionToExecute = nextConnectorInSequence.isPresent() && !nextConnectorInSequence.get().isAuto() &&
                (!lastExecutedTransition.isPresent() ||
                        !lastExecutedTransition.get().equals(nextConnectorInSequence.get()));
        // Written once per resolution, after all result fields are set.
        log();
        return this;
    }

    /**
     * This will be used for finding the the direct auto connectors for the signal trigger
     *
     * @return Connector if available
     */
    protected Optional<WFStatement.Connector> findConnectorFromSignal() {
        // Any exception, whether from the lookup or from evaluating the signal condition, is
        // logged and treated as no connector, so the chain in findConnectorToExecute moves on.
        try {
            Optional<EntityInternalEvent> internalEvent = workFlowTransientObject.entityInternalEvent;
            boolean isFlowEventPresent = internalEvent.isPresent() && internalEvent.get() instanceof FlowEvent;
            // Requires a FlowEvent with a signal capsule whose flowInstanceID matches this
            // instance. A null instance id makes equals throw inside the try, which ends as empty.
            boolean isFlowInstanceCompatible = isFlowEventPresent &&
                    ((FlowEvent) internalEvent.get()).signalCapsule != null &&
                    flowInstanceData.getFlowInstanceID().equals(((FlowEvent) internalEvent.get()).flowInstanceID);
            if (isFlowInstanceCompatible) {
                FlowEvent flowEvent = (FlowEvent) internalEvent.get();
                // The statement that raised the event is found in the graph by the event's current
                // statement id; an unknown id gives null and no connector.
                WFStatement statement = flowInstanceData.getFlowGraphData().getStatement(flowEvent.currentStatementID);
                // A statement without a signal condition accepts every signal. Otherwise its
                // condition is evaluated against the current bindings and must hold.
                if (statement != null && (!statement.getSignalCondition().isPresent() || statement.getSignalCondition().get().evaluate(workFlowExecutionIO, workFlowExecutionIO.bindings))) {
                    Optional<WFStatement.Connector> connector = statement.getDirectAutoConnectorForSignal(flowEvent.signalCapsule);
                    if (connector.isPresent()) {
                        return connector;
                    } else if (flowEvent.signalCapsule.getGeneratedSignal() == DefaultSignal.DELETED) {
                        return statement.getOutputFailurePortConnector();
                    }
                }
            }
        } catch (Exception e) {
            WF_LOGGER.logSevere("Exception while resolving connector from signal", e);
        }
        return Optional.empty();
    }

    /**
     * Find the connector for a Transition Bean or state change.
     *
     * @return the connector if there is a state change or transition update happened
     */
    protected Optional<WFStatement.Connector> findConnectorForTransitionOrStateChange() {
        // The convenience operation name decides below whether the move is measured from the start
        // statement.
        String workflowConvOperation = workFlowTransientObject.getWorkflowConvOperation();
        Optional<WFStatement.Connector> connectorToTransition = Optional.empty();
        Optional<WFStatement.Connector> connectorToState = Optional.empty();
        // Sub-process data never resolves here; both lookups stay empty and the method returns
        // empty.
        if (!flowInstanceData.isSubProcessData()) {
            // The transition_to_execute binding carries an explicit transition id; a null binding
            // value means no transition was requested.
            BaseType<Long> transitionBaseType = workFlowExecutionIO.bindings.getValue(new Variable("transition_to_execute"));
            if (!transitionBaseType.isNull()) {
                connectorToTransition = getTransitionConnector(transitionBaseType.getValue());
            }
            // Only graphs driven by a state field compare old and new state values.
            if (flowGraphData.hasStateField()) {
                Optional<Pair<WFStatement.State, WFStatement.Port>> sourceStatePortPair;
                // On ADD, a flow reset, an associate_workflow request or an instance not yet
                // started, the old state is ignored and the move is measured from the start
                // statement's output port.
                if (workFlowExecutionIO.entityOperation == EntityOperation.ADD
                        || workFlowTransientObject.getResetFlow()
                        || "associate_workflow".equals(workflowConvOperation)
                        || FlowExecutionStatus.YET_TO_START.equals(flowInstanceData.getExecutionStatus())
                ) {
                    sourceStatePortPair = Optional.of(Pair.of(flowGraphData.getStartStatement(),
                            WFStatement.DEFAULT_PORTS.OUTPUT));
                } else {
                    // Otherwise the source is the state from the "old." bindings, on its output
                    // port or its sub-state port.
                    sourceStatePortPair = getStateStatementAndInputPort(true);
                }
                // The target is the state in the current bean, on its input port or its sub-state
                // port.
                Optional<Pair<WFStatement.State, WFStatement.Port>>
                        targetStatePortPair = getStateStatementAndInputPort(false);
                // Works out the move, or records a failure message, from the two pairs; either
                // pair may be empty.
                connectorToState = getNextConnectorToExecute(sourceStatePortPair, targetStatePortPair);
            }
        }
        WF_LOGGER.logFine("Connector to state - {0}, Connector to transition - {1}", new Object[]{connectorToState, connectorToTransition});
        // A resolved state change wins over an explicit transition, so changing the state and
        // requesting a transition in one call follows the state. Failure messages from either
        // lookup remain in failureMsg.
        return connectorToState.isPresent() ? connectorToState : connectorToTransition;
    }

    /**
     * Fetch the transition connector for a particular connector Id
     *
     * @param connectorId The connector to be fetched
     * @return {@link WFStatement.TransitionConnector}
     */
    private Optional<WFStatement.Connector> getTransitionConnector(Long connectorId) {
        // With no current state node, the id cannot be checked, so empty is returned and no
        // failure message is set.
        WFStatement.State stateNode = flowInstanceData.getCurrentStateNodeStatement();
        if (stateNode != null) {
            Optional<Long> subStateID = Optional.empty();
            // The sub-state id from the current bean is read only for states that have sub-states,
            // and it narrows which transition matches.
            if (stateNode.hasSubState()) {
                String subStateField = flowConfig.getSubStateFieldName();
                subStateID = Optional.ofNullable((Long) workFlowExecutionIO.bindings.getValue(new Variable(subStateField + ".id")).getValue());
            }
            Optional<WFStatement.TransitionConnector> transitionConnector = stateNode.getTransitionConnector(connectorId, subStateID);
            // Rejects both an id unknown to the state node and a transition equal to the one
            // already current; either case records the invalid-transition message. getTransitionID
            // must be non-null for the comparison.
            if (transitionConnector.isPresent() && !transitionConnector.get().getTransitionID().equals(flowInstanceData.getCurrentTransitionID())) {
                WFStatement.TransitionConnector connector = transitionConnector.get();
                // When the matched connector starts at another statement, VirtualTransition pairs
                // it with the current state node so the move begins where the instance is.
                return Optional.of(connector.getSourceStatement().equals(stateNode) ?
                        connector : new WFStatement.VirtualTransition(connector, stateNode));
            } else {
                this.failureMsg = new JSONObject()
                        .put("key", "common.invalid.field.error.msg")
                        .put("value", new JSONArray().put(SDPAPIUtil.getI18NString("common.transition")))
                        .put("error_code", APICodes.CodeEnum.FLOW_BUILDER_NEGATE.getCode());
            }
        }
        return Optional.empty();
    }

    /**
     * To check if the state node of a transition is already under execution.
     *
     * @return the status true if the state is under execution. Else false.
     */
    public boolean isStateNodeAlreadyInExecution() {
        // Only flow events can collide with a state node already running; every other trigger
        // returns false.
        if (workFlowTransientObject.entityInternalEvent.isPresent() &&
                workFlowTransientObject.entityInternalEvent.get() instanceof FlowEvent) {
            // The bean state id is read before the state-field check. Without a state field the
            // node stays empty and the method returns false.
            Long stateValueInBean = (Long) workFlowExecutionIO.bindings.getValue(new Variable(flowGraphData.getStateFieldName() + ".id")).getValue();
            Optional<WFStatement.State> stateNode = flowGraphData.hasStateField() ?
                    flowGraphData.getStateStatementForRefEntityValue(stateValueInBean) : Optional.empty();
            if (stateNode.isPresent()) {
                FlowEvent flowEvent = (FlowEvent) workFlowTransientObject.entityInternalEvent.get();
                // Example: the bean state maps to statement S and the event names S as the node in
                // execution, giving true. A null node id, or any other statement, gives false.
                Long nodeInExecutionId = flowEvent.getTriggeringEntityFlowIdentifier().getNodeInExecution();
                return nodeInExecutionId != null && stateNode.get().equals(flowGraphData.getStatement(nodeInExecutionId));
            }
        }
        return false;
    }

    /**
     * This Method will be used for getting the appropriate connector to be executed
     * based on the source and the target state port pairs
     * along with all the logic needed for , resetting / restarting the flow, associate flow, etc
     *
     * @param sourceStatePortPair The source state port pair
     * @param targetStatePortPair The target state port pair
     * @return the next connector to be executed
     */
    protected Optional<WFStatement.Connector> getNextConnectorToExecute(
            Optional<Pair<WFStatement.State, WFStatement.Port>> sourceStatePortPair,
            Optional<Pair<WFStatement.State, WFStatement.Port>> targetStatePortPair) {
        // Calling get() on the Optional assumes a FlowBuilderUtil exists for the current entity;
        // if it is empty, NoSuchElementException is thrown.
        FlowBuilderUtil fbUtil = FlowBuilderUtil.getInstance(workFlowExecutionIO.currentEntityName).get();
        Optional<WFStatement.Connector> connectorToExecute = Optional.empty();
        Optional<WFStatement.Connector> directAutoConnector = Optional.empty();
        // True when the current bean's state id binding is null; the UPDATE and ADD branches below
        // depend on it.
        boolean isStateValueEmpty = workFlowExecutionIO.bindings.getValue(new Variable(
                flowGraphData.getStateFieldName() + ".id")).isNull();
        // The normal case is a real graph connector from the source port to the target port; it is
        // only searched when both pairs exist.
        if (sourceStatePortPair.isPresent() && targetStatePortPair.isPresent()) {
            connectorToExecute = flowGraphData.getConnectorBetweenStatements(
                    sourceStatePortPair.get().getLeft(), sourceStatePortPair.get().getRight(),
                    targetStatePortPair.get().getLeft(), targetStatePortPair.get().getRight()
            );
        }
        // With no direct connector, the branches below are tried in order and the first one that
        // matches decides the result.
        if (connectorToExecute.isEmpty()) {
            // Only on ADD from the start statement is the start's direct auto connector for that
            // port looked up; on other operations it stays empty.
            if (EntityOperation.ADD.equals(workFlowExecutionIO.entityOperation) &&
                    sourceStatePortPair.isPresent() && (sourceStatePortPair.get().getLeft() instanceof WFStatement.StartStatement)) {
                directAutoConnector = sourceStatePortPair.get().getLeft().getDirectAutoConnectorForPort(sourceStatePortPair.get().getRight());
            }
            // The source and target being the same state means no move, and no failure message is
            // recorded.
            if (sourceStatePortPair.isPresent() && targetStatePortPair.isPresent() &&
                    sourceStatePortPair.get().getLeft().equals(targetStatePortPair.get().getLeft())) {
                //No Same State Transition.
                connectorToExecute = Optional.empty();
            } else if (directAutoConnector.isPresent() && executeStartAutoTransition) {
                // On ADD, the start statement's auto connector runs even though no connector
                // reaches the bean's state.
                connectorToExecute = directAutoConnector;
            } else if ((FlowExecutionStatus.YET_TO_START.equals(flowInstanceData.getExecutionStatus())
                    && !EntityOperation.ADD.equals(workFlowExecutionIO.entityOperation))
                    || "associate_workflow".equals(workFlowTransientObject.getWorkflowConvOperation()) ||
                    FlowExecutionStatus.VIOLATED.equals(flowInstanceData.getExecutionStatus())
                    || (workFlowTransientObject.getIgnoreNewValueForInvalidTransition()
                    && EntityOperation.ADD.equals(workFlowExecutionIO.entityOperation))) {
                // Jumps straight to the target state through a virtual connector, ignoring the
                // graph's connectors. This happens when the instance has not started (and this is
                // not an ADD), on an associate request, for a violated instance, or on an ADD with
                // the ignore-invalid-transition flag. An empty target gives empty with no message.
                connectorToExecute = targetStatePortPair.isPresent() ? targetStatePortPair.map(targetState ->
                        new WFStatement.VirtualConnector(targetState.getLeft(), targetState.getRight())) : Optional.empty();
            } else if (EntityOperation.ADD.equals(workFlowExecutionIO.entityOperation) && isStateValueEmpty && flowConfig.canStateValueBeEmpty()) {
                // An ADD with an empty state value, when the config allows it, resolves to nothing
                // without an error.
                connectorToExecute = Optional.empty();
            } else if (EntityOperation.UPDATE.equals(workFlowExecutionIO.entityOperation) && sourceStatePortPair.isPresent() &&
                    isStateValueEmpty) {
                // An UPDATE that clears the state value is rejected with a message naming the
                // state field.
                this.failureMsg = new JSONObject()
                        .put("key", "sdp.common.error.empty")
                        .put("value", new JSONArray().put(flowGraphData.getStateFieldName()))
                        .put("error_code", APICodes.CodeEnum.FLOW_BUILDER_NEGATE.getCode());
            } else if (targetStatePortPair.isEmpty()) {
                // The bean's state value does not map to any state statement in the graph, or its
                // sub-state port is unknown.
                this.failureMsg = new JSONObject()
                        .put("key", "workflow.instance.status.notfound")
                        .put("value", new JSONArray())
                        .put("error_code", APICodes.CodeEnum.FLOW_BUILDER_NEGATE.getCode());
            } else {
                // Reached when a target exists but no connector joins the two states. The state
                // field must exist on the entity, and its referenced entity name is used to look
                // up display names.
                Field stateField = EntityFields.getFieldByName(Entity.getByName(workFlowExecutionIO.currentEntityName), flowGraphData.getStateFieldName());
                String stateFieldName = stateField.getRefEntityName();
                Long stateValueInBean = (Long) workFlowExecutionIO.bindings.getValue(new Variable(stateField.getName() + ".id")).getValue();
                // The message names the source and target states' display names. With no source
                // pair, no message is set and empty is returned.
                sourceStatePortPair.ifPresent(statePortPair ->
                        this.failureMsg = new JSONObject()
                                .put("key", "workflow.instance.transition.notfound")
                                .put("value", new JSONArray().put(fbUtil.getDisplayNameForState(statePortPair.getLeft().getStateValue(), stateFieldName))
                                        .put(fbUtil.getDisplayNameForState(stateValueInBean, stateFieldName)))
                                .put("error_code", APICodes.CodeEnum.FLOW_BUILDER_NEGATE.getCode())
                );
            }
        }
        return connectorToExecute;
    }


    /**
     * This Method will be used for retrieving the state Statement Port Details
     * Pair for the source and the target
     *
     * @param forOldBean true if needed for old bean.
     * @return The State Statement and the port details
     */
    protected Optional<Pair<WFStatement.State, WFStatement.Port>> getStateStatementAndInputPort(boolean forOldBean) {
        // With no graph, every lookup returns empty.
        if (flowGraphData != null) {
            String stateField = flowGraphData.getStateFieldName();
            // Example: for state field F, forOldBean true reads old.F.id and forOldBean false
            // reads F.id.
            BaseType<Long> stateBaseType = workFlowExecutionIO.bindings.getValue(
                    new Variable((forOldBean ? "old." : "") + stateField + ".id"));
            // A missing binding or a null state id gives empty, so an empty state cannot form a
            // pair.
            if (stateBaseType != null && stateBaseType.getValue() != null) {
                Long stateId = stateBaseType.getValue();
                Optional<WFStatement.State> stateStatementOpt = flowGraphData.getStateStatementForRefEntityValue(stateId);
                // The state being left is paired with its output port, and the state being entered
                // with its input port.
                WFStatement.Port port = forOldBean ? WFStatement.DEFAULT_PORTS.OUTPUT : WFStatement.DEFAULT_PORTS.INPUT;
                if (stateStatementOpt.isPresent()) {
                    WFStatement.State state = stateStatementOpt.get();
                    // For states with sub-states, the port comes from the sub-state value instead.
                    // An unknown sub-state value makes the whole result empty rather than falling
                    // back to the default port.
                    if (state.hasSubState()) {
                        String subStateField = flowConfig.getSubStateFieldName();
                        Long subStateID = (Long) workFlowExecutionIO.bindings.getValue(
                                new Variable((forOldBean ? "old." : "") + subStateField + ".id")
                        ).getValue();
                        Optional<WFStatement.FieldPort> fieldPort = state.getPortForValue(subStateID);
                        if (!fieldPort.isPresent()) {
                            return Optional.empty();
                        }
                        port = fieldPort.get();
                    }
                    return Optional.of(Pair.of(state, port));
                }
            }
        }
        return Optional.empty();
    }

    /**
     * To check whether the statement is waiting on something. A WaitForStatement
     * is only waiting when it has no callback custom function ID.
     *
     * @param statement The statement to be checked if it is waiting on a statement.
     * @return the status true if the statement is waiting on something. False otherwise
     */
    private boolean isWaitingOnStatement(WFStatement statement) {
        if (statement != null) {
            // Only WAIT_FOR and SWITCH count; a SWITCH always counts, and FORK, JOIN and all other
            // types give false.
            ArrayList<WFStatement.STATEMENT_TYPES> waitingStatements = new ArrayList<>(Arrays.asList(WFStatement.STATEMENT_TYPES.WAIT_FOR, WFStatement.STATEMENT_TYPES.SWITCH));
            //waitFor statement must not have a callbackID for the waiting on details to be present
            return waitingStatements.contains(statement.getStatementType()) &&
                    (!(statement instanceof WFStatement.WaitForStatement) || ((WFStatement.WaitForStatement) statement).getCallbackCustomFunctionID() == null);
        }
        return false;
    }

    /**
     * This Method will be used for getting the connector using the WaitingOnStatement present inside
     * the flow instance Data.
     *
     * @return the connector For Waiting On statement id present.
     */
    public Optional<WFStatement.Connector> findConnectorForWaitingOnStatement() {
        // Flow events are left to findConnectorFromSignal, so this lookup never acts on them.
        if (workFlowTransientObject.entityInternalEvent.isPresent() && workFlowTransientObject.entityInternalEvent.get() instanceof FlowEvent) {
           return Optional.empty();
        }
        Optional<WFStatement.Connector> connectorToExecute = Optional.empty();
        // The statement the instance recorded as waiting on; null means nothing is waiting and the
        // result is empty.
        WFStatement waitingStatement = flowInstanceData.getWaitingOnStatement();
        if (waitingStatement != null) {
            if (isWaitingOnStatement(waitingStatement)) {
                // The last executed connector is reused when it leads into the waiting statement,
                // keeping the real incoming connector for the step.
                connectorToExecute = Optional.ofNullable(flowInstanceData.getLastExecutedConnector());
                //Search for the right connector to be used. Else create virtual connector.
                if (!connectorToExecute.isPresent() || !waitingStatement.equals(connectorToExecute.get().getTargetStatement())) {
                    connectorToExecute = Optional.of(new WFStatement.VirtualConnector(waitingStatement));
                }
            } else if (Arrays.asList(WFStatement.STATEMENT_TYPES.FORK, WFStatement.STATEMENT_TYPES.JOIN).contains(waitingStatement.getStatementType())) {
                Optional<List<Long>> forkedStatementIds = flowInstanceData.getWaitingOnForkedStatementIds();
                // A missing or empty list of forked statement ids queues nothing.
                if (forkedStatementIds.isPresent() && !forkedStatementIds.get().isEmpty()) {
                    forkedStatementIds.get().forEach(statementId -> {
                        WFStatement statementWithinFork = flowGraphData.getStatement(statementId);
                        // Branch statements that are not waiting, or ids unknown to the graph, are
                        // left out of the queue.
                        if (isWaitingOnStatement(statementWithinFork)) {
                            WF_LOGGER.logFine("Adding forked waiting statement to execution Queue : {0}", statementWithinFork);
                            flowInstanceData.addConnectorsToQueue(new WFStatement.VirtualConnector(statementWithinFork));
                        }
                    });
                }
            }
        }
        return connectorToExecute;
    }

    /**
     * This Method will be used for fetching the next active execution data. that can be used for resuming
     * the flow.
     *
     * @return the execution DataObject
     * @throws Exception if an error occurs while fetching the data.
     */
    protected DataObject getNextActiveStatement() throws Exception {
        // The table name comes from the config, so the same query serves each entity's own
        // execution history table.
        String execTable = flowConfig.getExecutionHistoryTableName();
        SelectQuery activeStatement = new SelectQueryImpl(Table.getTable(execTable));
        SortColumn sortColumn = new SortColumn(execTable, "END_TIME", false);
        activeStatement.addSelectColumns(Arrays.asList(
                Column.getColumn(execTable, "EXECUTION_HISTORY_ID"),
                Column.getColumn(execTable, "FLOW_INSTANCE_ID"),
                Column.getColumn(execTable, "SOURCE_STATEMENT_ID"),
                Column.getColumn(execTable, "TARGET_STATEMENT_ID"),
                Column.getColumn(execTable, "START_TIME"),
                Column.getColumn(execTable, "END_TIME"),
                Column.getColumn("Flow_Statement", "STATEMENTID"),
                Column.getColumn("Flow_Statement", "ISDELETED")));
        // The join to Flow_Statement on TARGET_STATEMENT_ID lets the ISDELETED flag of the target
        // statement filter the rows.
        Join join = new Join(execTable, "Flow_Statement", new String[]{"TARGET_STATEMENT_ID"}, new String[]{"STATEMENTID"}, 1);
        activeStatement.addJoin(join);

        Criteria flowInstanceCrit = new Criteria(Column.getColumn(execTable, "flow_instance_id".toUpperCase()), flowInstanceData.getFlowInstanceID(), 0);
        Criteria delCrit = new Criteria(Column.getColumn("Flow_Statement", "ISDELETED"), false, 0);
        // Filters on the end statement's id; the graph must have an end statement or this line
        // throws.
        Criteria endCrit = new Criteria(Column.getColumn(execTable, "TARGET_STATEMENT_ID"), flowGraphData.getEndStatement().getId(), 1);
        activeStatement.setCriteria(flowInstanceCrit.and(delCrit).and(endCrit));
        // Range(0, 1) with the END_TIME sort keeps only the first row of that order.
        DataAccessUtil.setRangeWithSort(activeStatement, new Range(0, 1), sortColumn);

        // When no rows match, the returned object may lack the history table, which
        // findNextConnectorToResume checks for.
        return com.calvodex.sdpod.v3api.utils.DataAccessUtil.getInstance().get(activeStatement);
    }

    /**
     * This can be used for finding the connector that needs to be resumed while resuming
     * a flow instance
     *
     * @return the connector that needs to be resumed.
     */
    protected Optional<WFStatement.Connector> findNextConnectorToResume() {
        // Used to find the history row in the fetched DataObject.
        String execTable = flowConfig.getExecutionHistoryTableName();
        Optional<WFStatement.Connector> connectorToExecute = Optional.empty();
        try {
            // The order is: realign to the bean's state if it drifted, then fork/join resume, then
            // the history row, then the current state node, then the start statement.
            connectorToExecute = checkStateDiscrepancy();
            if (connectorToExecute.isPresent()) {
                return connectorToExecute;
            }
            // A FORK or JOIN wait resumes the whole fork through the execution history instead of
            // the single history row.
            if (flowInstanceData.getWaitingOnStatement() != null && Arrays.asList(WFStatement.STATEMENT_TYPES.FORK, WFStatement.STATEMENT_TYPES.JOIN).contains(flowInstanceData.getWaitingOnStatement().getStatementType())) {
                return getForkedConnectorToResume();
            }
            DataObject dataObject = getNextActiveStatement();
            WF_LOGGER.logFine("Next active statement DO - {0}", new Object[]{dataObject});
            // A found history row resumes at its target statement through a virtual connector.
            if (dataObject != null && dataObject.containsTable(execTable)) {
                Row row = dataObject.getRow(execTable);
                Long targetStatementId = row.getLong("TARGET_STATEMENT_ID");
                WFStatement activeStatement = flowGraphData.getStatement(targetStatementId);
                connectorToExecute = Optional.of(new WFStatement.VirtualConnector(activeStatement));
            } else {
                // With no history rows, the flow resumes at the current state node if there is
                // one, else at the start statement's input port.
                connectorToExecute = Optional.of(
                        flowInstanceData.getCurrentStateNodeStatement() != null ?
                                new WFStatement.VirtualConnector(flowInstanceData.getCurrentStateNodeStatement()) :
                                new WFStatement.VirtualConnector(flowGraphData.getStartStatement(), WFStatement.DEFAULT_PORTS.INPUT)
                );
            }
        } catch (Exception e) {
            // Any exception is logged, and the last value assigned to connectorToExecute, empty if
            // nothing was found yet, is returned.
            WF_LOGGER.logSevere("Error while find next connector for resume workflow.", e);
        }
        WF_LOGGER.log("Next connector to resume - {0}", new Object[]{connectorToExecute});
        return connectorToExecute;
    }

    /**
     * compat. if the current state of flow instance and the current bean data differs. If it differs
     * then set the new state bean value to new current state. and create connector to move there.
     *
     * @return The connector to move to the new state.
     */
    private Optional<WFStatement.Connector> checkStateDiscrepancy() {
        try {
            // Compares the bean's state id with the state value of the instance's recorded current
            // state statement.
            Long stateIdInBean = (Long) workFlowExecutionIO.bindings.getValue(new Variable(flowGraphData.getStateFieldName() + ".id")).getValue();
            // If the current state id names a statement that is not a State, the cast throws,
            // which is caught below and gives empty.
            WFStatement.State currentStateInFlowInstance = (WFStatement.State) flowInstanceData.getFlowGraphData().getStatement(flowInstanceData.getCurrentStateId());
            Long stateIDInFlowInstance = currentStateInFlowInstance != null ? currentStateInFlowInstance.getStateValue() : null;
            // Objects.equals treats two nulls as equal, so an instance with no current state and
            // an empty bean state counts as consistent.
            if (!Objects.equals(stateIdInBean, stateIDInFlowInstance)) {
                Optional<WFStatement.State> originalState = flowGraphData.getStateStatementForRefEntityValue(stateIdInBean);
                if (originalState.isPresent()) {
                    // Side effect: the instance's current state is moved to the bean's state
                    // before the connector is returned. A bean value that maps to no state changes
                    // nothing.
                    flowInstanceData.setCurrentState(originalState.get());
                    return Optional.of(new WFStatement.VirtualConnector(originalState.get()));
                }
            }
        } catch (Exception e) {
            WF_LOGGER.logSevere("Exception which checking state discrepancy - ", e);
        }
        return Optional.empty();
    }

    /**
     * in case of fork / join statement, resume the execution.
     *
     * @return the fork connectors to be resumed.
     * @throws Exception if an error occurs while finding the next connector on a fork/ join
     */
    protected Optional<WFStatement.Connector> getForkedConnectorToResume() throws Exception {
        String execTable = flowConfig.getExecutionHistoryTableName();
        Long forkId = null;
        WFStatement.ForkStatement waitingOnForkStatement;
        // For a JOIN, the fork is found through the join's fork id. The cast expects the waiting
        // statement to be a fork or a join, as the caller checks.
        if (flowInstanceData.getWaitingOnStatement() instanceof WFStatement.ForkStatement) {
            waitingOnForkStatement = (WFStatement.ForkStatement) flowInstanceData.getWaitingOnStatement();
        } else {
            waitingOnForkStatement = (WFStatement.ForkStatement) flowInstanceData.getFlowGraphData().getStatement(((WFStatement.JoinStatement) flowInstanceData.getWaitingOnStatement()).getForkId());
        }
        if (waitingOnForkStatement != null) {
            // Resumes from the main parent fork when one is set, otherwise from the fork itself.
            forkId = waitingOnForkStatement.getMainParentFork() != null ? waitingOnForkStatement.getMainParentFork() : waitingOnForkStatement.getId();
        }
        // Without a fork id there is nothing to resume; a warning is logged and empty is returned.
        if (forkId == null) {
            WF_LOGGER.logWarning("Fork ID could not be resolved for flow instance {0}, waiting on statement {1}", new Object[]{flowInstanceData.getFlowInstanceID(), flowInstanceData.getWaitingOnStatement().getId()});
            return Optional.empty();
        }

        List<Column> selectColumnList = Arrays.asList(Column.getColumn(execTable, "EXECUTION_HISTORY_ID"),
                Column.getColumn(execTable, "FLOW_INSTANCE_ID"),
                Column.getColumn(execTable, "CONNECTOR_ID"),
                Column.getColumn(execTable, "SOURCE_STATEMENT_ID"),
                Column.getColumn(execTable, "TARGET_STATEMENT_ID"),
                Column.getColumn(execTable, "START_TIME"),
                Column.getColumn(execTable, "END_TIME"),
                Column.getColumn(execTable, "EXECUTION_DETAILS"));

        // Restricts both the subquery and the outer query to this flow instance.
        Criteria flowInstanceCrit = new Criteria(Column.getColumn(execTable, "FLOW_INSTANCE_ID"), flowInstanceData.getFlowInstanceID(), 0);
        SelectQuery forkQuery = new SelectQueryImpl(Table.getTable(execTable));
        // Subquery: START_TIME of this instance's history row for the fork statement, limited to
        // one row of the START_TIME sort.
        forkQuery.setCriteria(flowInstanceCrit.and(new Criteria(Column.getColumn(execTable, "TARGET_STATEMENT_ID"), forkId, 0)));
        forkQuery.addSelectColumn(Column.getColumn(execTable, "START_TIME"));
        SortColumn sortColumn = new SortColumn(execTable, "START_TIME", false);
        DataAccessUtil.setRangeWithSort(forkQuery, new Range(0, 1), sortColumn);
        // Wrapping the subquery as a derived column lets the outer criteria compare each row's
        // START_TIME against that fork start time.
        DerivedColumn derivedColumn = new DerivedColumn("START_TIME", forkQuery);

        // Outer query: this instance's history rows whose START_TIME meets the comparison with the
        // fork's start time, sorted on END_TIME.
        SelectQuery forkedStatementsQuery = new SelectQueryImpl(Table.getTable(execTable));
        forkedStatementsQuery.addSelectColumns(selectColumnList);
        forkedStatementsQuery.addSortColumn(new SortColumn(execTable, "END_TIME", false));
        Criteria execCrit = new Criteria(Column.getColumn(execTable, "START_TIME"), derivedColumn, 4);
        forkedStatementsQuery.setCriteria(flowInstanceCrit.and(execCrit));

        DataObject dataObject = com.calvodex.sdpod.v3api.utils.DataAccessUtil.getInstance().get(forkedStatementsQuery);
        WF_LOGGER.logFine(" Fork statements DO - {0}", new Object[]{dataObject});
        // The instance's waiting-on-forked data is cleared and rebuilt only when history rows came
        // back; otherwise it is left as it was.
        if (dataObject.containsTable(execTable)) {
            flowInstanceData.clearWaitingOnForkedStatement();
            Iterator<Row> execRows = dataObject.getRows(execTable);
            while (execRows.hasNext()) {
                Row row = execRows.next();
                WFStatement executedStatement = flowGraphData.getStatement(row.getLong("SOURCE_STATEMENT_ID"));
                Long targetStatementId = row.getLong("TARGET_STATEMENT_ID");
                Long connectorId = row.getLong("CONNECTOR_ID");
                // The port defaults to OUTPUT. EXECUTION_DETAILS JSON with a source_port object
                // replaces it with that object's "value" string.
                String portValue = WFStatement.DEFAULT_PORTS.OUTPUT.toString();
                if (row.get("EXECUTION_DETAILS") != null) {
                    JSONObject addnInfo = new JSONObject(row.getString("EXECUTION_DETAILS"));
                    if (addnInfo.has("source_port")) {
                        portValue = addnInfo.getJSONObject("source_port").getString("value");
                    }
                }
                // Each executed statement outside FORK and JOIN is recorded once with its port, so
                // re-running the fork can skip branches that already ran. The first row seen for a
                // statement wins.
                if (executedStatement != null && portValue != null &&
                        !Arrays.asList(WFStatement.STATEMENT_TYPES.FORK, WFStatement.STATEMENT_TYPES.JOIN).contains(executedStatement.getStatementType()) &&
                        (flowInstanceData.getStatementsToBeSkipped() == null || !flowInstanceData.getStatementsToBeSkipped().containsKey(executedStatement.getId()))) {
                    flowInstanceData.addStatementToBeSkipped(executedStatement.getId(), portValue);
                    // When the step fed a JOIN, that join's stored data is cleared. If the
                    // history's connector still links this statement to that join in the graph,
                    // its history entry is marked to be skipped.
                    if (WFStatement.STATEMENT_TYPES.JOIN.equals(flowGraphData.getStatement(targetStatementId).getStatementType())) {
                        flowInstanceData.getJoinData().get(targetStatementId).clear();
                        WFStatement.Connector executedConnector = flowGraphData.getFlowConnector(connectorId);
                        if (executedConnector != null && executedConnector.getSourceStatement().equals(executedStatement) &&
                                executedConnector.getTargetStatement().equals(flowGraphData.getStatement(targetStatementId))) {
                            flowInstanceData.addConnectorHistoriesToBeSkipped(connectorId);
                        }
                    }
                }
            }
        }
        WF_LOGGER.log("Statements to be skipped - {0}, Connector histories to be skipped - {1}",
                new Object[]{flowInstanceData.getStatementsToBeSkipped(),
                flowInstanceData.getConnectorHistoriesToBeSkipped()});
        // Returns a virtual connector into the fork, or into its main parent, no matter how many
        // rows were found.
        return Optional.of(new WFStatement.VirtualConnector(flowGraphData.getStatement(forkId)));
    }

    /**
     * @return the next connector in the sequence to be executed
     */
    public Optional<WFStatement.Connector> getNextConnectorInSequence() {
        // Empty until findConnectorToExecute has run, and empty whenever no connector was
        // resolved.
        return nextConnectorInSequence;
    }

    /**
     * @return the last executed transition connector
     */
    public Optional<WFStatement.TransitionConnector> getLastExecutedTransition() {
        // Reflects the instance's current transition id as read during the last resolution.
        return lastExecutedTransition;
    }

    /**
     * @return whether transition needs to be executed in new recursion
     */
    public Boolean isNewTransitionToExecute() {
        // Used to decide whether the transition needs a new execution pass rather than continuing
        // in sequence.
        return isNewTransitionToExecute;
    }

    /**
     * @return whether a state node is in execution at the same time
     */
    public Boolean isStateNodeInExecution() {
        // True only after findConnectorToExecute took the state-in-execution branch.
        return isStateNodeInExecution;
    }

    /**
     * To print the connector to be executed
     */
    private void log() {
        // Example output: "Next connector in sequence - - Not found." when nothing was resolved,
        // followed by the last transition details if one exists.
        StringBuilder logMsg = new StringBuilder(isNewTransitionToExecute ? "Executing New Transition - " : "Next connector in sequence - ");
        logMsg.append(nextConnectorInSequence.isPresent() ? nextConnectorInSequence.get() : "- Not found.");
        if (lastExecutedTransition.isPresent()) {
            logMsg.append("Last executed transition details : ").append(lastExecutedTransition.get());
        }
        WF_LOGGER.log(logMsg.toString());
    }
}
