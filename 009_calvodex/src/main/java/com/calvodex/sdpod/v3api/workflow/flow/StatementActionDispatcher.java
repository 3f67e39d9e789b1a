/*
 * Runs one node of a flow graph per call and records on the shared flow instance data which output
 * port the flow should follow next. fireAction stores the entity holder and takes the target
 * statement of the connector being executed. executeStatement then switches on the statement type
 * to a handler, and each handler either sets the output port or leaves it unset so the flow stays
 * at that node. Action nodes fire other dispatchers, and while they run the execution's
 * entityInternalEvent carries a FlowEvent naming this flow instance and statement. Nodes that wait
 * (wait-for, timer, approval, SDP action, sub process) either use a matching signal that was
 * already generated or register a signal subscription, and getExistingPortForAction decides what
 * happens when such a node runs again.
 */
package com.calvodex.sdpod.v3api.workflow.flow;

import com.calvodex.common.util.CustomModuleConstants;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.EntityTransformer;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.handlerimpl.DefaultEntityHandler;
import com.calvodex.sdpod.v3api.listener.EntityEvent;
import com.calvodex.sdpod.v3api.rule.ActionDispatcher;
import com.calvodex.sdpod.v3api.rule.Variable;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;
import com.calvodex.sdpod.v3api.workflow.ActionFactory;
import com.calvodex.sdpod.v3api.workflow.EntityDOHolder;
import com.calvodex.sdpod.v3api.workflow.WFLogger;
import com.calvodex.sdpod.v3api.workflow.WorkFlowExecutionIO;
import com.calvodex.sdpod.v3api.workflow.action.AbstractActionDispatcher;
import com.calvodex.sdpod.v3api.workflow.action.ActionDetail;
import com.calvodex.sdpod.v3api.workflow.action.ActionResult;
import com.calvodex.sdpod.v3api.workflow.action.ApprovalActionDispatcher;
import com.calvodex.sdpod.v3api.workflow.action.FieldUpdateActionDispatcher;
import com.calvodex.sdpod.v3api.workflow.action.InternalAPICallDetail;
import com.calvodex.sdpod.v3api.workflow.action.SDPActionDispatcher;
import com.calvodex.sdpod.v3api.workflow.action.TimerActionDispatcher;
import com.calvodex.sdpod.v3api.workflow.config.FlowBuilderConfig;
import com.calvodex.sdpod.v3api.workflow.config.WorkFlowConfig;
import com.calvodex.sdpod.v3api.workflow.signal.DefaultSignal;
import com.calvodex.sdpod.v3api.workflow.signal.Signal;
import com.calvodex.sdpod.v3api.workflow.signal.SignalCapsule;
import com.calvodex.sdpod.v3api.workflow.signal.SignalProcessor;
import com.calvodex.sdpod.v3api.workflow.signal.SignalSubscription;
import com.calvodex.sdpod.v3api.workflow.util.FlowBuilderUtil;
import com.calvodex.servicedesk.approval.util.MultiLevelApprovalUtil;
import com.calvodex.servicedesk.v3api.entity.SDModule;
import com.calvodex.servicedesk.v3api.utils.SDModuleUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.apache.commons.lang3.tuple.Pair;
import org.json.JSONObject;

/**
 * Base class for flow statement action dispatcher execution.
 * Used to fire flows with multiple path/branch based on the entity state.
 */
public class StatementActionDispatcher extends AbstractActionDispatcher {

    /**
     * Logger named after the simple class name, shared by every instance.
     */
    private static final WFLogger WF_LOGGER = WFLogger.getLogger(StatementActionDispatcher.class.getSimpleName());

    /**
     * Running state of the flow instance: the connector to execute, the current state node, the
     * chosen output port, join data and associated entities. It is set only by a constructor, and
     * executeStatement reads its output port after every statement, so it must be non-null before
     * fireAction runs.
     */
    FlowInstanceData flowInstanceData;
    /**
     * Kept only when the execution's workflow config is a FlowBuilderConfig, otherwise null.
     * getStatementWithFullData and executeJoinStatement use it to resolve workflow factories.
     */
    FlowBuilderConfig flowBuilderConfig;
    /**
     * Assigned in fireAction, so the state, condition and switch handlers, which read entity
     * values from it, depend on fireAction having run first.
     */
    EntityDOHolder entityDOHolder;

    /**
     * Takes the flow instance from the action detail only when the action detail is itself a
     * FlowInstanceData; otherwise flowInstanceData stays null.
     */
    public StatementActionDispatcher(WorkFlowExecutionIO workFlowExecutionIO, ActionDetail actionDetail) {
        super(workFlowExecutionIO,actionDetail);
        if(actionDetail instanceof FlowInstanceData) {
            this.flowInstanceData = (FlowInstanceData) actionDetail;
        }
        // Any other kind of config leaves flowBuilderConfig null.
        if(workFlowExecutionIO.entityWorkFlowConfig != null && workFlowExecutionIO.entityWorkFlowConfig instanceof FlowBuilderConfig) {
            this.flowBuilderConfig = (FlowBuilderConfig) workFlowExecutionIO.entityWorkFlowConfig;
        }
    }

    /**
     * Used when the action detail and the flow instance data are separate objects. The flow
     * instance is taken as given and is never read from the action detail.
     */
    public StatementActionDispatcher(WorkFlowExecutionIO workFlowExecutionIO, ActionDetail actionDetail, FlowInstanceData flowInstanceData) {
        super(workFlowExecutionIO,actionDetail);
        this.flowInstanceData = flowInstanceData;
        if(workFlowExecutionIO.entityWorkFlowConfig != null && workFlowExecutionIO.entityWorkFlowConfig instanceof FlowBuilderConfig) {
            this.flowBuilderConfig = (FlowBuilderConfig) workFlowExecutionIO.entityWorkFlowConfig;
        }
    }

    /**
     * Entry point: executes the statement that the pending connector points to.
     */
    @Override
    protected void fireAction(EntityDOHolder entityDOHolder) throws Exception {
        this.entityDOHolder = entityDOHolder;
        WFStatement statement = flowInstanceData.getConnectorToExecute().getTargetStatement();
        executeStatement(statement);
    }

    /**
     * Logs the statement, hands it to the handler for its type and then logs the time taken and
     * the output port that was chosen. If no port was chosen, the flow waits at this statement.
     */
    protected void executeStatement(WFStatement statement) throws Exception {
        try {
            WF_LOGGER.log(">>>>>>>>>>>>>Going to execute statement - {0}", statement);
            long startTime = System.currentTimeMillis();
            // Set for the whole run of the handler and cleared in the finally block, so an
            // exception thrown by any handler still resets the flag.
            workFlowExecutionIO.get().skipInternalLoopingCheck  = true;
            switch (statement.getStatementType()) {

                // Stage and state nodes share one handler.
                case STAGE:
                case STATE:
                    executeStateStatement((WFStatement.State) statement);
                    break;
                // A start node records itself as the current state and does nothing else.
                case START:
                    flowInstanceData.setCurrentState((WFStatement.State) statement);
                    //Start statement always has default output port
                    flowInstanceData.setOutputPortToExecute(WFStatement.DEFAULT_PORTS.OUTPUT);
                    break;
                case END:
                    endFlow();
                    break;

                // IF and WAIT_FOR share a handler that tells them apart by statement type.
                case IF:
                case WAIT_FOR:
                    executeConditionStatement((WFStatement.ConditionStatement) statement);
                    break;
                case SWITCH:
                    executeSwitchStatement((WFStatement.SwitchStatement) statement);
                    break;

                case FORK:
                    executeForkStatement((WFStatement.ForkStatement) statement);
                    break;

                case JOIN:
                    executeJoinStatement((WFStatement.JoinStatement) statement);
                    break;

                // SDP actions have their own handler, which also handles resumption and associated
                // entities.
                case SDP_ACTION:
                    executeSDPActionStatement((WFStatement.ActionStatement) statement);
                    break;

                // These four action types share the generic handler, which chooses only between
                // the success, failure and output ports.
                case CUSTOM_FUNCTION:
                case WEBHOOK:
                case FIELD_UPDATE:
                case NOTIFICATION:
                    executeActionStatement((WFStatement.ActionStatement) statement);
                    break;
                case TIMER:
                    executeTimerActionStatement((WFStatement.ActionStatement) statement);
                    break;

                case APPROVAL:
                    executeApprovalActionStatement((WFStatement.ActionStatement) statement);
                    break;

                case SUB_PROCESS:
                    executeSubProcess((WFStatement.SubProcessStatement) statement);
                    break;

                // Any other statement type sets no port, so the flow does not move past it.
                default:
                    break;
            }
            String log = "Statement Executed - " + statement + ". Time Taken - " + (System.currentTimeMillis() - startTime) + " ms. ";
            // An absent port is a normal outcome. It means the statement is waiting for a signal,
            // for a matching switch value or for more join inputs.
            if(flowInstanceData.getOutputPortToExecute().isPresent()){
                WF_LOGGER.log(log+"Output port determined from the execution is : "+flowInstanceData.getOutputPortToExecute().get()+".");
            }else{
                WF_LOGGER.log(log + "Output port is not determined from the execution");
            }
        } finally {
            workFlowExecutionIO.get().skipInternalLoopingCheck = false;
        }
    }

    /**
     * Moves the entity into the state this node stands for, writing only the values that differ,
     * and then sets the current state and the output port. It handles three cases: a node with a
     * sub state, a node with only a state field, and a node with neither.
     */
    protected void executeStateStatement(WFStatement.State stateNodeStatement) throws Exception {

        WFStatement.Port outputPort = null;
        Long stateID = null;
        Long subStateID = null;
        // Saved so the FlowEvent set below is visible only while this node runs; the finally block
        // restores it.
        Optional oldEntityInternalEvent = workFlowExecutionIO.get().entityInternalEvent;
        try {
            WF_LOGGER.logFine("Inside state node execution");
            //In case of flow transition, the source statement id set will be the state node id only.
            FlowInstanceData.FlowIdentifier triggeringEntityFlowIdentifier = new FlowInstanceData.FlowIdentifier(workFlowExecutionIO.get(),
                    flowInstanceData, stateNodeStatement.getId());
            workFlowExecutionIO.get().entityInternalEvent = Optional.of(new FlowEvent(triggeringEntityFlowIdentifier));

            // For a sub-state node, the incoming target port is a FieldPort. Its field is the sub
            // state field and its value is the sub state to enter.
            if (stateNodeStatement.hasSubState()) {
                WFStatement.Port targetPort = flowInstanceData.getConnectorToExecute().getTargetPort();
                String stateFieldName = stateNodeStatement.getStateField();
                // Reads the current ids through variables named "<field>.id". If a value is null,
                // it never equals the node's value, so it is written.
                stateID = (Long) entityDOHolder.getValue(new Variable(stateFieldName+".id")).getValue();
                Field subStateField = ((WFStatement.FieldPort)targetPort).getPortField();
                subStateID = (Long) entityDOHolder.getValue(new Variable(subStateField.getName()+".id")).getValue();

                // A differing state is written straight into the bindings' new entity object
                // through the reference entity's transformer. No separate field update action is
                // fired.
                if (!stateNodeStatement.getStateValue().equals(stateID)) {
                    Field stateField = EntityFields.getFieldByName(Entity.getByName(workFlowExecutionIO.get().currentEntityName), stateFieldName);
                    EntityTransformer transformer = stateField.getRefEntity().getTransformer();
                    stateID = stateNodeStatement.getStateValue();
                    transformer.putInJSONObject((EntityBeanObject) workFlowExecutionIO.get().bindings.getNewEntityObject(), stateField, stateID, null);
                }
                // When the port value does not match the current sub state id, the port's value is
                // parsed as a Long and written. For example, port value "5" with current sub state
                // 3 writes 5.
                if (!targetPort.comparePortValue(subStateID)) {
                    EntityTransformer transformer = subStateField.getRefEntity().getTransformer();
                    //When we execute the state node, the port value always contains the next substate.
                    subStateID = Long.valueOf(targetPort.getPortValue().toString());
                    transformer.putInJSONObject((EntityBeanObject) workFlowExecutionIO.get().bindings.getNewEntityObject(), subStateField, subStateID, null);
                }
                // The incoming target port itself becomes the output port, so the flow leaves
                // through the port of the sub state it entered.
                outputPort = targetPort;
            } else if (stateNodeStatement.getStateField() != null) {
                stateID = (Long) entityDOHolder.getValue(new Variable(stateNodeStatement.getStateField()+".id")).getValue();

                if (!stateNodeStatement.getStateValue().equals(stateID)) {
                    stateID = stateNodeStatement.getStateValue();
                    FieldUpdateActionDispatcher.FieldUpdateDetail fieldUpdateDetail = new FieldUpdateActionDispatcher.FieldUpdateDetail(workFlowExecutionIO.get().currentEntityName);
                    fieldUpdateDetail.addFieldValueToUpdate(stateNodeStatement.getStateField(),null,stateID);
                    // For POST_DB invocations, the field update is marked as a post-DB action.
                    if (WorkFlowConfig.WorkFlowInvocationType.POST_DB.equals(workFlowExecutionIO.get().invocationType)) {
                        WF_LOGGER.logFine("Marking fieldUpdateDetail as Post DB Action");
                        fieldUpdateDetail.markAsPostDBAction(true);
                    }
                    FieldUpdateActionDispatcher fieldUpdateActionDispatcher = (FieldUpdateActionDispatcher) fieldUpdateDetail.fire(workFlowExecutionIO.get());
                    this.actionResult = fieldUpdateActionDispatcher.getActionResult();
                }
                //State node will always have the default output port.
                outputPort = WFStatement.DEFAULT_PORTS.OUTPUT;
            } else {
                //State node will always have the default output port.
                outputPort = WFStatement.DEFAULT_PORTS.OUTPUT;
            }

            // Transition bookkeeping: the current transition ID is cleared when the transition
            // starts at this node, or when it does not start at the previous current state.
            WFStatement.TransitionConnector currentTransition = flowInstanceData.getCurrentTransitionConnector();
            if(currentTransition != null && currentTransition.getSourceStatement().equals(stateNodeStatement)){
                //As we have already accounted for this transition, clear its ID from instance data
                flowInstanceData.setCurrentTransitionID(null);
            }
            // Read before setCurrentState below, so this is the state the flow was in before this
            // node.
            WFStatement.State currentState = flowInstanceData.getCurrentStateNodeStatement();
            if(currentTransition != null && currentState != null && !currentTransition.getSourceStatement().equals(currentState)){
                //Transition does not start from the current state, hence clear its ID from instance data
                flowInstanceData.setCurrentTransitionID(null);
            }
            // setCurrentState returns the instance data, so the output port is set on the same
            // object.
            flowInstanceData.setCurrentState(stateNodeStatement).setOutputPortToExecute(outputPort);
        }finally {
            workFlowExecutionIO.get().entityInternalEvent = oldEntityInternalEvent;
        }
    }

    /**
     * A null condition counts as not satisfied. IF goes to YES or NO. A satisfied WAIT_FOR goes to
     * OUTPUT. An unsatisfied WAIT_FOR sets no port and stays at the node.
     */
    protected void executeConditionStatement(WFStatement.ConditionStatement conditionStatement) throws Exception {
        WF_LOGGER.logFine("Inside condition statement execution");
        if (conditionStatement.getCondition() != null && conditionStatement.getCondition().evaluate(workFlowExecutionIO.get(), entityDOHolder)) {
            WF_LOGGER.logFine("Criteria satisfied");
            // The same satisfied branch serves both types, so the port is picked by type.
            flowInstanceData.setOutputPortToExecute(conditionStatement.getStatementType() == WFStatement.STATEMENT_TYPES.IF ? WFStatement.DEFAULT_PORTS.YES : WFStatement.DEFAULT_PORTS.OUTPUT);
        } else if (conditionStatement.getStatementType() == WFStatement.STATEMENT_TYPES.WAIT_FOR) {
            WFStatement.WaitForStatement waitForStatement = (WFStatement.WaitForStatement) conditionStatement;
            // Without a callback custom function id, an unsatisfied wait-for registers nothing and
            // simply stays until it is executed again.
            if (waitForStatement.getCallbackCustomFunctionID() != null) {
                // Subscribes this node to the COMPLETED signal of the callback custom function and
                // stores the node name as subscriber data, so the signal resumes the flow at this
                // node.
                FlowInstanceData.FlowIdentifier subscriber = new FlowInstanceData.FlowIdentifier(workFlowExecutionIO.get(), flowInstanceData, conditionStatement.getId());
                Signal.newSubscription().setProducer("custom_function", waitForStatement.getCallbackCustomFunctionID())
                        .setFlowSubscriber(subscriber).addAwaitingSignals(Arrays.asList(new Signal[]{DefaultSignal.COMPLETED}))
                        .addToSubscriberData("wait_for_node_name", conditionStatement.getName())
                        .register();
            }
        } else if (conditionStatement.getStatementType() == WFStatement.STATEMENT_TYPES.IF) {
            flowInstanceData.setOutputPortToExecute(WFStatement.DEFAULT_PORTS.NO);
        }
    }

    /**
     * Routes on the referenced field of the holder's new entity object. If no port matches and
     * there is no default, no port is set.
     */
    protected void executeSwitchStatement(WFStatement.SwitchStatement switchStatement) throws Exception {
        WF_LOGGER.logFine("Inside switch execution");
        Optional<WFStatement.Port> port = getMatchingSwitchPort(switchStatement, (EntityBeanObject) entityDOHolder.getNewEntityObject());
        if(port.isPresent()){
            flowInstanceData.setOutputPortToExecute(port.get());
        }else{
            WF_LOGGER.log("Port not matched. Hence waiting in switch node.");
        }
    }

    /**
     * Checks the output ports in order and returns the first one whose value matches the id of the
     * referenced field. If none matches, it returns DEFAULT when a default connector exists, and
     * empty otherwise. Example: a field value with id 7 and ports 3 and 7 gives port 7.
     */
    public static Optional<WFStatement.Port> getMatchingSwitchPort(WFStatement.SwitchStatement switchStatement,EntityBeanObject bean){
        boolean isConditionSatisfied = false;

        for(WFStatement.Port switchPort : switchStatement.getSwitchOutputPorts()){
            // org.json's NULL equals both a Java null and JSON null, so a missing field and an
            // explicit null both match a port whose value compares equal to 0.
            EntityBeanObject fieldValueInEntity = (EntityBeanObject) bean.optJSONObject(switchStatement.getField());
            if(( JSONObject.NULL.equals(fieldValueInEntity) && switchPort.comparePortValue(0L))
                    || (!JSONObject.NULL.equals(fieldValueInEntity) &&
                    switchPort.comparePortValue(fieldValueInEntity.getId())) ){
                isConditionSatisfied = true;
                WF_LOGGER.logFine("Switch port available. Port - " + switchPort.getPortValue());
                //Port found
                return Optional.of(switchPort);
            }
        }
        // Reached only when no port matched, because a match returns early.
        if (!isConditionSatisfied && switchStatement.getDefaultPortConnector().isPresent()) {
            //Default port case.
            WF_LOGGER.logFine("Default port available");
            return Optional.of(WFStatement.DEFAULT_PORTS.DEFAULT);
        }
        return Optional.empty();
    }

    /**
     * A statement that carries only partial action data is rebuilt by an ActionFactory. The
     * factory is the statement's own factory class, or else the config's factory for this workflow
     * type. If neither exists, the partial statement is returned unchanged.
     */
    protected WFStatement getStatementWithFullData(WFStatement statement) throws Exception{
        if (statement.isPartialActionData()) {
            WF_LOGGER.logFine("Statement {0} is partial. Hence fetching complete action.", statement);
            Class workFlowFactoryClass = statement.getActionFactoryClass() != null ? statement.getActionFactoryClass() : flowBuilderConfig.getWorkFlowFactory(workFlowType);
            if (workFlowFactoryClass != null) {
                // The factory is created through reflection, so it needs a public constructor that
                // takes WorkFlowExecutionIO; reflection errors are thrown to the caller.
                ActionFactory actionFactory =  (ActionFactory) workFlowFactoryClass.getConstructor(WorkFlowExecutionIO.class).newInstance(workFlowExecutionIO.get());
                return (WFStatement) actionFactory.buildActionDetail( statement);
            }
        }
        return statement;
    }

    /**
     * Fires the action of a generic action statement, with a FlowEvent for this statement in
     * place, and maps the result to a port.
     */
    protected void executeActionStatement(WFStatement.ActionStatement actionStatement) throws Exception {
        Optional oldEntityInternalEvent = workFlowExecutionIO.get().entityInternalEvent;
        try {
            WF_LOGGER.logFine("Going to fire action statement");
            actionStatement = (WFStatement.ActionStatement) getStatementWithFullData(actionStatement);
            FlowInstanceData.FlowIdentifier triggeringEntityFlowIdentifier = new FlowInstanceData.FlowIdentifier(workFlowExecutionIO.get(),
                    flowInstanceData, actionStatement.getId());

            workFlowExecutionIO.get().entityInternalEvent = Optional.of(new FlowEvent(triggeringEntityFlowIdentifier));

            // A statement without an action does not throw. It gets a failed result with the
            // localized "action.unavailable" message.
            if (actionStatement.getAction() != null) {
                AbstractActionDispatcher dispatcher = (AbstractActionDispatcher) actionStatement.getAction().fire(workFlowExecutionIO.get());
                this.actionResult = dispatcher.getActionResult();
            }else{
                ActionResult failureActionResult = new ActionResult();
                failureActionResult.isActionFailed = true;
                failureActionResult.actionResultMessage = FlowBuilderUtil.getI18NedMessage("action.unavailable");
                this.actionResult = failureActionResult;
                WF_LOGGER.logWarning(" Action is not available. Marking it as failed");
            }

            // A failure goes to FAILURE only if the statement has a failure option; otherwise no
            // port is set. A success goes to SUCCESS when a failure option exists, else to OUTPUT.
            if (this.actionResult.isActionFailed) {
                if (actionStatement.hasFailureOption()) {
                    flowInstanceData.setOutputPortToExecute(WFStatement.DEFAULT_PORTS.FAILURE);
                }
            } else {
                flowInstanceData.setOutputPortToExecute(actionStatement.hasFailureOption() ? WFStatement.DEFAULT_PORTS.SUCCESS : WFStatement.DEFAULT_PORTS.OUTPUT);
            }
        }finally {
            workFlowExecutionIO.get().entityInternalEvent = oldEntityInternalEvent;
        }
    }

    /**
     * Schedules a timer and waits for it to end or be aborted. If a subscription for this
     * statement is already pending, it returns at once and does not schedule again.
     */
    protected void executeTimerActionStatement(WFStatement.ActionStatement actionStatement) throws Exception {
        // Only the waiting flag is used here; the port half of the pair is ignored.
        boolean isWaitingForSignal = getExistingPortForAction(actionStatement).getLeft();
        if (isWaitingForSignal) {
            return;
        }
        WF_LOGGER.logFine("Going to schedule timer action");
        actionStatement = (WFStatement.ActionStatement) getStatementWithFullData(actionStatement);
        // The fired dispatcher provides the schedule id that the signals below are keyed on.
        TimerActionDispatcher dispatcher = (TimerActionDispatcher) actionStatement.getAction().fire(
                workFlowExecutionIO.get());
        // A failed timer without a failure option falls into the else branch and still looks for
        // or subscribes to timer signals.
        if (actionStatement.hasFailureOption() && dispatcher.getActionResult().isActionFailed) {
            flowInstanceData.setOutputPortToExecute(WFStatement.DEFAULT_PORTS.FAILURE);
            addActionFailure(dispatcher.getActionResult().actionResultMessage);
        } else {
            List<Signal> awaitingSignals = Arrays.asList(new Signal[]{DefaultSignal.ENDED, DefaultSignal.ABORTED});
            // An ENDED or ABORTED signal already generated for this schedule id is used right
            // away, and its name is mapped to the port of the same name.
            Optional<SignalCapsule> matchingSignal = SignalProcessor.getAndRemoveMatchingSignal("scheduled_timer", dispatcher.getScheduleID(), awaitingSignals);
            if (matchingSignal.isPresent()) {
                String generatedSignal = matchingSignal.get().getGeneratedSignal().toString();
                WF_LOGGER.logFine("Matching signal Present - {0}", generatedSignal);
                flowInstanceData.setOutputPortToExecute(WFStatement.DEFAULT_PORTS.getValueForString(generatedSignal));
            } else {
                // Otherwise subscribes this statement to the timer's signals and sets no port, so
                // the flow waits for the timer.
                FlowInstanceData.FlowIdentifier subscriber = new FlowInstanceData.FlowIdentifier(workFlowExecutionIO.get(), flowInstanceData, actionStatement.getId());
                Signal.newSubscription().setProducer("scheduled_timer", dispatcher.getScheduleID())
                        .setFlowSubscriber(subscriber)
                        .addAwaitingSignals(awaitingSignals)
                        .register();
                WF_LOGGER.log("New subscription added for timer");
            }
        }
    }

    /**
     * Starts an approval, or on re-execution reuses the known outcome. The status of the returned
     * approval level and any matching signal decide between APPROVED and DENIED.
     */
    protected void executeApprovalActionStatement(WFStatement.ActionStatement actionStatement) throws Exception {
        actionStatement = (WFStatement.ActionStatement) getStatementWithFullData(actionStatement);
        ActionDetail actionDetail = actionStatement.getAction();
        // Left: a subscription for this statement is already pending. Right: a port already found
        // from an earlier run.
        Pair<Boolean,WFStatement.Port> signalDetails = getExistingPortForAction(actionStatement);
        Boolean waitingForSignal = signalDetails.getLeft();
        WFStatement.Port portToExecute = signalDetails.getRight();

        // The approval is fired only when the statement is neither waiting nor already resolved.
        if (!waitingForSignal && portToExecute == null) {
            WF_LOGGER.logFine("Going to execute approval action statement");
            SignalSubscription virtualSignalSubscription = null;
            FlowInstanceData.FlowIdentifier triggeringEntityFlowIdentifier = new FlowInstanceData.FlowIdentifier(workFlowExecutionIO.get(),
                    flowInstanceData, actionStatement.getId());
            // This subscription is built without calling register. It goes to the approval action
            // only inside the FlowEvent.
            if (actionStatement.getAwaitingSignals() != null && !actionStatement.getAwaitingSignals().isEmpty()) {
                virtualSignalSubscription = Signal.newSubscription().setProducer("approval_level", null)
                        .setFlowSubscriber(triggeringEntityFlowIdentifier)
                        .addAwaitingSignals(actionStatement.getAwaitingSignals());
            }
            workFlowExecutionIO.get().entityInternalEvent = Optional.of(new FlowEvent(virtualSignalSubscription, triggeringEntityFlowIdentifier));
            AbstractActionDispatcher dispatcher = (AbstractActionDispatcher) actionDetail.fire(workFlowExecutionIO.get());
            // Failure is checked only for an ApprovalActionDispatcher. Any other dispatcher takes
            // the success branch, which reads actionResultJSON as an approval level.
            if ((dispatcher instanceof ApprovalActionDispatcher) && dispatcher.getActionResult().isActionFailed) {
                addActionFailure(dispatcher.getActionResult().actionResultMessage);
                flowInstanceData.setOutputPortToExecute(WFStatement.DEFAULT_PORTS.FAILURE);
            } else {
                EntityBeanObject approvalLevelJSON = (EntityBeanObject) dispatcher.getActionResult().actionResultJSON;
                Long approvalLevelID = approvalLevelJSON.getLong("id");
                String generatedSignal = null;
                // Records the approval level as this statement's associated entity, which
                // getExistingPortForAction looks up when the statement runs again.
                flowInstanceData.addToAssociatedEntities(actionStatement.getId(), approvalLevelID, approvalLevelJSON.getEntityOrRelationName(), actionStatement.getPortalID());
                // An approval level that is already approved or denied sets the port at once and
                // remembers the signal name.
                if (MultiLevelApprovalUtil.approved.equals(approvalLevelJSON.getJSONObject("status").getLong("id"))) {
                    flowInstanceData.setOutputPortToExecute(WFStatement.DEFAULT_PORTS.APPROVED);
                    generatedSignal = DefaultSignal.APPROVED.toString();
                }
                if (MultiLevelApprovalUtil.denied.equals(approvalLevelJSON.getJSONObject("status").getLong("id"))) {
                    flowInstanceData.setOutputPortToExecute(WFStatement.DEFAULT_PORTS.DENIED);
                    generatedSignal = DefaultSignal.DENIED.toString();
                }
                // The internal API call result stored under "result" supplies the request used to
                // match signals that were already generated.
                InternalAPICallDetail.InternalAPICallResult apiCallResult = (InternalAPICallDetail.InternalAPICallResult) dispatcher.getActionResult().additionalInfo.get("result");
                List<Signal> awaitingSignals = Arrays.asList(new Signal[]{DefaultSignal.APPROVED, DefaultSignal.DENIED});
                // Uses a matching APPROVED or DENIED signal or subscribes this statement to the
                // approval level. A signal found here overrides the port chosen from the status.
                Optional<SignalCapsule> signalCapsule = getMatchingSignalOrRegister(apiCallResult.getApiRequest(), approvalLevelJSON.getEntityOrRelationName(), approvalLevelID, actionStatement.getId(), awaitingSignals);
                this.actionResult.additionalInfo.put("apiResult", apiCallResult);
                if (signalCapsule.isPresent()) {
                    generatedSignal = signalCapsule.get().getGeneratedSignal().toString();
                    WFStatement.Port port = WFStatement.DEFAULT_PORTS.getValueForString(generatedSignal);
                    flowInstanceData.setOutputPortToExecute(port);
                }
                // Stores the signal name on the associated entity, so a later run can use it for
                // approval_level producers without another API call.
                Optional<FlowInstanceData.FlowIdentifier> associatedEntityDetails = flowInstanceData.getAssociatedEntityDetails(actionStatement.getId());
                if (associatedEntityDetails.isPresent()) {
                    if (generatedSignal != null) {
                        associatedEntityDetails.get().setSignal(generatedSignal);
                    }
                }
            }
        }else{
            // The statement was already executed or is waiting for a signal. Hence use the existing port.
            if(portToExecute != null){
                // A known port is reused. A pending wait with no port leaves the port unset.
                flowInstanceData.setOutputPortToExecute(portToExecute);
            }
        }
    }

    /**
     * Runs an SDP action and maps its entity operation to a port. On re-execution it reuses the
     * known port or keeps waiting. Either way it may subscribe to signals from the affected
     * entity.
     */
    protected void executeSDPActionStatement(WFStatement.ActionStatement actionStatement) throws Exception {
        Optional oldEntityInternalEvent = workFlowExecutionIO.get().entityInternalEvent;
        try {
            actionStatement = (WFStatement.ActionStatement) getStatementWithFullData(actionStatement);
            SDPActionDispatcher.SDPInvokeActionDetail actionDetail = (SDPActionDispatcher.SDPInvokeActionDetail) actionStatement.getAction();
            Pair<Boolean, WFStatement.Port> signalDetails = getExistingPortForAction(actionStatement);
            Boolean waitingForSignal = signalDetails.getLeft();
            WFStatement.Port portToExecute = signalDetails.getRight();

            // Resumption: when waiting, it returns without a port; when a port is known, it sets
            // that port and returns. The action is not fired again in either case.
            if (waitingForSignal || portToExecute != null) {
                if (portToExecute != null) {
                    flowInstanceData.setOutputPortToExecute(portToExecute);
                }
                return;
            }
            WF_LOGGER.logFine("Going to execute sdp action");
            FlowInstanceData.FlowIdentifier triggeringEntityFlowIdentifier = new FlowInstanceData.FlowIdentifier(workFlowExecutionIO.get(),
                    flowInstanceData, actionStatement.getId());
            // If the statement's awaitActionCompletion config has a "field" entry, that field's id
            // names a status field. It is passed on as "status_field" subscriber data.
            String statusFieldName = actionStatement.awaitActionCompletion().has("field") ? actionStatement.awaitActionCompletion().getJSONObject("field").getString("id") : null;
            JSONObject additionalData = null;
            if (statusFieldName != null) {
                additionalData = new JSONObject().put("status_field", statusFieldName);
            }
            SignalSubscription virtualSignalSubscription = null;
            // The subscription is keyed on the operation entity and portal data but is not
            // registered here. It travels inside the FlowEvent.
            if (actionStatement.getAwaitingSignals() != null && !actionStatement.getAwaitingSignals().isEmpty()) {
                virtualSignalSubscription = Signal.newSubscription().
                        setProducer(actionDetail.getOperationEntity(), null, actionDetail.getPortalData()).setFlowSubscriber(triggeringEntityFlowIdentifier)
                        .addAwaitingSignals(actionStatement.getAwaitingSignals());
                if (statusFieldName != null && !statusFieldName.isEmpty()) {
                    virtualSignalSubscription.addToSubscriberData(additionalData);
                }
            }
            workFlowExecutionIO.get().entityInternalEvent = Optional.of(new FlowEvent(virtualSignalSubscription, triggeringEntityFlowIdentifier));
            ActionDispatcher dispatcher = actionDetail.fire(workFlowExecutionIO.get());

            // A dispatcher that is not an SDPActionDispatcher goes straight to CREATED or OUTPUT
            // without its result being read.
            if (dispatcher instanceof SDPActionDispatcher) {
                // A failure records its message. It goes to FAILURE only when the statement has a
                // failure option; otherwise no port is set.
                if (((SDPActionDispatcher) dispatcher).getActionResult().isActionFailed) {
                    SDPActionDispatcher sdpActionDispatcher = (SDPActionDispatcher) dispatcher;
                    if (sdpActionDispatcher.getActionResult() != null) {
                        addActionFailure(sdpActionDispatcher.getActionResult().actionResultMessage);
                        if (actionStatement.hasFailureOption()) {
                            flowInstanceData.setOutputPortToExecute(WFStatement.DEFAULT_PORTS.FAILURE);
                        }
                    }
                } else {
                    // Without the "API_DETAIL" entry no port is set and nothing is recorded.
                    InternalAPICallDetail apiCallDetail = (InternalAPICallDetail) ((AbstractActionDispatcher) dispatcher).getActionResult().additionalInfo.get("API_DETAIL");
                    if (apiCallDetail != null) {
                        InternalAPICallDetail.InternalAPICallResult apiResult = apiCallDetail.getAPIResult();
                        Long entityId = ((EntityBeanObject) apiResult.getOutputData()).getId();
                        String entityName = apiResult.getApiRequest().entity.getName();
                        // ADD records the created entity as this statement's associated entity.
                        // UPDATE chooses UPDATED. DELETE chooses DELETED and drops the
                        // association.
                        switch (apiCallDetail.getEntityOperation()) {
                            case ADD:
                                flowInstanceData.addToAssociatedEntities(actionStatement.getId(), entityId, entityName, actionStatement.getPortalID());
                                break;
                            case UPDATE:
                                flowInstanceData.setOutputPortToExecute(WFStatement.DEFAULT_PORTS.UPDATED);
                                break;
                            case DELETE:
                                flowInstanceData.setOutputPortToExecute(WFStatement.DEFAULT_PORTS.DELETED);
                                flowInstanceData.deleteFromAssociatedEntities(actionStatement.getId());
                                break;
                            default:
                                break;
                        }
                        // With awaited signals, a matching signal from the affected entity sets
                        // the port; otherwise a subscription carrying the portal data and status
                        // field is registered.
                        if (actionStatement.getAwaitingSignals() != null && !actionStatement.getAwaitingSignals().isEmpty()) {
                            WF_LOGGER.log("Registering signals for sdp action. Awaiting signals - {0}", actionStatement.getAwaitingSignals());
                            Optional<SignalCapsule> signalCapsule = getMatchingSignalOrRegister(apiResult.getApiRequest(), entityName, entityId, actionDetail.getPortalData(), actionStatement.getId(), actionStatement.getAwaitingSignals(), additionalData);
                            if (signalCapsule.isPresent()) {
                                WFStatement.Port port = WFStatement.DEFAULT_PORTS.getValueForString(signalCapsule.get().getGeneratedSignal().toString());
                                flowInstanceData.setOutputPortToExecute(port);
                            }
                        } else {
                            // Without awaited signals, this sets CREATED or OUTPUT and replaces
                            // any UPDATED or DELETED port set by the switch above.
                            flowInstanceData.setOutputPortToExecute(actionStatement.hasFailureOption() ? WFStatement.DEFAULT_PORTS.CREATED : WFStatement.DEFAULT_PORTS.OUTPUT);
                        }
                        this.actionResult.additionalInfo.put("apiResult", apiResult);
                        this.actionResult.additionalInfo.put("actionDetail", actionDetail);
                    }
                }
            } else {
                flowInstanceData.setOutputPortToExecute(actionStatement.hasFailureOption() ? WFStatement.DEFAULT_PORTS.CREATED : WFStatement.DEFAULT_PORTS.OUTPUT);
            }
        }finally {
            workFlowExecutionIO.get().entityInternalEvent = oldEntityInternalEvent;
        }
    }

    /**
     * Records the fork on the instance data and continues through OUTPUT.
     */
    protected void executeForkStatement(WFStatement.ForkStatement forkStatement) throws Exception {
        flowInstanceData.setForkStatementExecution(forkStatement)
                .setOutputPortToExecute(WFStatement.DEFAULT_PORTS.OUTPUT);
    }

    /**
     * Each branch that reaches the join runs this. It merges the join arrivals stored by other
     * branches, adds this arrival, counts distinct success and failure paths, and sets a port only
     * once the join rule is met.
     */
    protected void executeJoinStatement(WFStatement.JoinStatement joinStatement) throws Exception {
        WFStatement.Port joinPortToExecuteNext = null;
        Long joinStatementId = joinStatement.getId();

        WFStatement.Connector connectorToExecute = flowInstanceData.getConnectorToExecute();
        long incomingJoinedStatementId = connectorToExecute.getSourceStatement().getId();
        WF_LOGGER.logFine("Joined statement id - {0}", incomingJoinedStatementId);
        //Latest instance data
        FlowInstanceData updatedFlowInstanceData = (FlowInstanceData) ((FlowFactory) flowBuilderConfig.getWorkFlowFactoryInstance(workFlowExecutionIO.get())).fetchFlowInstanceData(flowInstanceData.getFlowGraphData().getId(), flowInstanceData.getFlowInstanceID(), false).get();

        if (updatedFlowInstanceData.getJoinData() != null) {
            ArrayList<Pair<Long, WFStatement.Port>> newJoinData = (ArrayList) updatedFlowInstanceData.getJoinData().get(joinStatementId);
            if (newJoinData != null && !newJoinData.isEmpty()) {
                for (Pair<Long, WFStatement.Port> newJoinStatement : newJoinData) {
                    flowInstanceData.addToJoinStatementData(joinStatementId, newJoinStatement.getLeft(), newJoinStatement.getRight());
                }
            }
        }
        // Records this arrival as the source statement id together with the port of the connector
        // it came through.
        flowInstanceData.addToJoinStatementData(joinStatementId, incomingJoinedStatementId, connectorToExecute.getTargetPort());

        Set<String> successPathIds = new HashSet<>();
        Set<String> failurePathIds = new HashSet<>();

        //Get potential path id for success and failure ports. Top precedence will be given to the success port.
        ArrayList<Pair<Long, WFStatement.Port>> joinDataList = (ArrayList) flowInstanceData.getJoinData().get(joinStatementId);
        if (joinDataList != null) {

            for (Pair<Long, WFStatement.Port> joinData : joinDataList) {
                Long connectorSourceStatementId = joinData.getLeft();
                WFStatement.Port port = joinData.getRight();

                Optional<List<WFStatement.Connector>> incomingConnectors = joinStatement.getAllIncomingConnectors();
                if (incomingConnectors.isPresent()) {
                    for (WFStatement.Connector connector : incomingConnectors.get()) {
                        if (connector.getSourceStatement().getId().equals(connectorSourceStatementId)) {
                            String pathId = connector.getPathId();
                            if (pathId != null) {
                                if (WFStatement.DEFAULT_PORTS.SUCCESS.equals(port.getPortType())) {
                                    successPathIds.add(pathId);
                                    //No need to check for failure.We will consider success over failure.
                                    break;
                                } else if (WFStatement.DEFAULT_PORTS.FAILURE.equals(port.getPortType())) {
                                    failurePathIds.add(pathId);
                                }
                            }
                            //Corresponding join connector id found. Hence path id also found.No need to check for other connectors.
                            break;
                        }
                    }
                }
            }
        }

        int successCount = successPathIds.size();
        int failureCount = failurePathIds.size();

        // The total is the number of outgoing connectors of the fork that this join closes. It
        // stays 0 when the fork has none.
        Optional<List<WFStatement.Connector>> outGoingForkConnectors = flowInstanceData.getFlowGraphData().getStatement(joinStatement.getForkId()).getAllOutgoingConnectors();
        int totalForkPaths = 0;
        if (outGoingForkConnectors.isPresent()) {
            totalForkPaths = outGoingForkConnectors.get().size();
        }

        WF_LOGGER.log("Setting : " + (joinStatement.getWaitForAllInputsToComplete() ? "Wait for all path." : "Atleast one path.") + ". [Total Forked Paths : " + totalForkPaths + "] Acutal connectors joined count for Success : " + successCount + ". | Failure : " + failureCount);

        // Wait-for-all: any failure chooses FAILURE. Otherwise success is chosen once the success
        // paths reach the fork total. Example: with 3 paths, 2 successes wait and a third chooses
        // SUCCESS.
        if (joinStatement.getWaitForAllInputsToComplete()) {
            if (failureCount > 0) {
                joinPortToExecuteNext = WFStatement.DEFAULT_PORTS.FAILURE;
            } else if (successCount >= totalForkPaths) {
                joinPortToExecuteNext = WFStatement.DEFAULT_PORTS.SUCCESS;
            }
        } else {
            // At least one: one success chooses SUCCESS. Failure is chosen only when failures
            // reach the total. Example: with 3 paths, 2 failures and no success, it keeps waiting.
            if (successCount > 0) {
                joinPortToExecuteNext = WFStatement.DEFAULT_PORTS.SUCCESS;
            } else if (failureCount >= totalForkPaths) {
                joinPortToExecuteNext = WFStatement.DEFAULT_PORTS.FAILURE;
            }
        }
        // If no rule is met, no port is set and the join waits for the next arrival.
        if (joinPortToExecuteNext != null) {
            flowInstanceData.setOutputPortToExecute(joinPortToExecuteNext);
        }
    }

    /**
     * Starts or continues the sub flow linked to this statement. It then uses a signal from that
     * sub flow instance to choose the port, or subscribes to its signals.
     */
    protected void executeSubProcess(WFStatement.SubProcessStatement subProcessStatement) throws Exception {
        Long subProcessFlowID = subProcessStatement.getSubProcessFlowId();
        // If this statement has already started a sub process, its instance id is passed so that
        // instance is reused rather than a new one being created.
        Optional<FlowInstanceData.FlowIdentifier> subProcess = flowInstanceData.getAssociatedSubProcess(subProcessStatement.getId());
        Class workFlowExecutorClass = workFlowExecutionIO.get().entityWorkFlowConfig.getWorkFlowExecutorClass();
        Long subProcessFlowInstanceID = subProcess.isPresent() ? subProcess.get().getFlowInstanceID() : null;
        // Identifies the parent flow, its instance, the initiating statement, the entity and the
        // portal, and is handed to the sub flow.
        FlowInstanceData.FlowIdentifier parentProcessFlowIdentifier = new FlowInstanceData.FlowIdentifier()
                .setFlowID(flowInstanceData.getFlowGraphData().getId()).setInitiatedStatementID(subProcessStatement.getId())
                .setFlowInstanceID(flowInstanceData.getFlowInstanceID()).setEntityID(entityID)
                .setEntityName(workFlowExecutionIO.get().currentEntityName).setPortalID(MDHThreadLocal.getHelpdesk());

        // The executor class comes from the config and is created through reflection with a
        // WorkFlowExecutionIO.
        FlowExecutor flowExecutor = (FlowExecutor) workFlowExecutorClass.getConstructor(WorkFlowExecutionIO.class).newInstance(workFlowExecutionIO.get());
        FlowInstanceData subProcessFlowInstanceData = flowExecutor.executeSubProcess(subProcessFlowID, subProcessFlowInstanceID, parentProcessFlowIdentifier);

        flowInstanceData.addToSubProcessMap(subProcessFlowID, subProcessFlowInstanceData);
        //Instance data is set inside sub flow transaction execution
        Optional<SignalCapsule> signalCapsule = this.getMatchingSignalOrRegister(APIContext.getAPIRequest(), "flow_instance", subProcessFlowInstanceData.getFlowInstanceID(), subProcessStatement.getId(), subProcessStatement.getAwaitingSignals());
        if (signalCapsule.isPresent()) {
            WFStatement.Port port = WFStatement.DEFAULT_PORTS.getValueForString(signalCapsule.get().getGeneratedSignal().toString());
            // If the signal name is not a default port, the "target_port" that the child's endFlow
            // stored in the signal data is used to build the port.
            if(port == null && signalCapsule.get().getSignalData() != null && !signalCapsule.get().getSignalData().isNull("target_port")){
                port = WFStatement.Port.constructPort(signalCapsule.get().getSignalData().getJSONObject("target_port"));
            }
            // The port can still be null here, in which case no port leads out.
            flowInstanceData.setOutputPortToExecute(port);
        }
    }

    /**
     * Uses the current helpdesk as the portal and passes no additional subscriber data.
     */
    protected Optional<SignalCapsule> getMatchingSignalOrRegister(APIRequest apiRequest, String entityName, Long entityId, Long statementID, List<Signal> awaitingSignals) {
        return this.getMatchingSignalOrRegister(apiRequest, entityName, entityId, MDHThreadLocal.getHelpdesk(), statementID, awaitingSignals, (JSONObject) null);
    }

    /**
     * Uses a matching signal that was already generated if one exists. Otherwise it registers a
     * subscription for this statement and returns empty, so the caller sets no port.
     */
    protected Optional<SignalCapsule> getMatchingSignalOrRegister(APIRequest apiRequest, String entityName, Long entityId, Long portalID, Long statementID, List<Signal> awaitingSignals, JSONObject additionalData) {
        // Matches by request, producer entity name and id, and the awaited signals.
        Optional<SignalCapsule> matchingSignal = SignalProcessor.getAndRemoveMatchingSignal(apiRequest, entityName, entityId, awaitingSignals);
        if (matchingSignal.isPresent()) {
            return matchingSignal;
        } else {
            // The subscriber carries this statement's id, and getExistingPortForAction relies on
            // that id to detect a pending wait.
            FlowInstanceData.FlowIdentifier subscriber = new FlowInstanceData.FlowIdentifier(workFlowExecutionIO.get(), flowInstanceData, statementID);
            Signal.newSubscription().setProducer(entityName, entityId, portalID)
                    .setFlowSubscriber(subscriber).addAwaitingSignals(awaitingSignals).addToSubscriberData(additionalData).register();
            return Optional.empty();
        }
    }

    /**
     * Builds "flow_statement_<type>_<graph id>_<target port>". For JOIN, the connector id is
     * appended, so each connector into the same join gets its own name.
     */
    @Override
    protected String getConfigNameForAction() {
        WFStatement statement = flowInstanceData.getConnectorToExecute().getTargetStatement();
        StringBuilder uniqueName = new StringBuilder();
        uniqueName.append("flow_statement").append("_").append(statement.getStatementType());
        uniqueName.append("_").append(flowInstanceData.getFlowGraphData().getId()).append("_").append(flowInstanceData.getConnectorToExecute().getTargetPort());
        if (statement.getStatementType() == WFStatement.STATEMENT_TYPES.JOIN) {
            uniqueName.append("_").append(flowInstanceData.getConnectorToExecute().getId());
        }
        return uniqueName.toString();
    }

    /**
     * When a sub flow with a parent association ends, it generates an ENDED signal for its own
     * instance, which the parent's executeSubProcess matches. Then subscriptions for the current
     * entity are deleted.
     */
    protected void endFlow(){
        if(flowInstanceData.isSubProcessData() && flowInstanceData.getParentProcessFlowAssociationData()!=null){
            SignalCapsule endSignal = new SignalCapsule(DefaultSignal.ENDED, Pair.of("flow_instance", flowInstanceData.getFlowInstanceID()));
            WFStatement.Port targetPort = flowInstanceData.getConnectorToExecute().getTargetPort();
            //Just to avoid storing redundant DEFAULT_PORTS.INPUT in the signal
            if(!targetPort.equals(WFStatement.DEFAULT_PORTS.INPUT)){
                endSignal.setSignalData(new JSONObject().put("target_port",targetPort.toJSONObject()));
            }
            SignalProcessor.registerGeneratedSignal(APIContext.getAPIRequest(),endSignal);

        }
        // This runs for every flow that ends, not only for sub processes.
        SignalProcessor.deleteSubscriber(workFlowExecutionIO.get().currentEntityName, new Long[]{workFlowExecutionIO.get().entityID});
    }

    /**
     * Finds the matching port for the given action statement. Finds the new job signal details from entity handlers or
     * gets the existing port for executed action.
     *
     * @param actionStatement
     * @return Pair containing Boolean and WFStatement.Port. Boolean - Waiting for signal subscription. Port is returned
     * if the action is already generated.
     *         Port can be null and it initially waits for the entity.
     */
    private Pair<Boolean, WFStatement.Port> getExistingPortForAction(WFStatement.ActionStatement actionStatement) {
        // The associated entity recorded for this statement by an earlier run, if there is one.
        Optional<FlowInstanceData.FlowIdentifier> flowIdentifier = flowInstanceData.getAssociatedEntityDetails(actionStatement.getId());
        List<Signal> awaitingSignals = actionStatement.getAwaitingSignals();
        boolean isWaitingForSignal = false;
        Signal generatedSignal = null;
        try {
            //Using entity+id isn't enough as Same entity job can have same ID. Hence we need to verify with the Statement ID.
            Map<Long, SignalSubscription> signalSubscriptions = SignalProcessor.findSubscriptions(workFlowExecutionIO.get().currentEntityName, workFlowExecutionIO.get().entityID, false);
            isWaitingForSignal = signalSubscriptions.values().stream().anyMatch(signalSubscription -> {
                return signalSubscription.getSubscriberData() != null && actionStatement.getId().equals(signalSubscription.getSubscriberData().optLong("statement_id"));
            });

            if (isWaitingForSignal) {
                return Pair.of(true, null);
            }

            // An associated entity with awaited signals is checked against its current state.
            if (flowIdentifier.isPresent() && awaitingSignals != null && !awaitingSignals.isEmpty()) {
                FlowInstanceData.FlowIdentifier wfIdentifier = flowIdentifier.get();
                String producerEntityName = wfIdentifier.getEntityName();
                long producerEntityId = wfIdentifier.getEntityID();
                //For approval_level producer, use the signal already stored in the instance data if present.
                if (producerEntityName.contains("approval_level")) {
                    String signalFromInstanceData = wfIdentifier.getSignal();
                    DefaultEntityHandler handler = (DefaultEntityHandler) Entity.getByName(producerEntityName).getHandlerInstance();
                    if (signalFromInstanceData != null && handler.isValidEntity(new Long[]{producerEntityId})) {
                        WF_LOGGER.log(" Signal from Instance Data - " + signalFromInstanceData);
                        return Pair.of(false, WFStatement.Port.constructPort(Signal.constructSignal(signalFromInstanceData)));
                    }
                }
                EntityBeanObject entityBeanObject = null;
                // The fetched entity is treated as an event. If no awaited signal matches, a
                // subscription is registered and waiting is reported. If one matches, that signal
                // becomes the port.
                InternalAPICallDetail.InternalAPICallResult apiCallResult = getEntityDetails(producerEntityName, producerEntityId, actionStatement);
                if (apiCallResult != null && apiCallResult.isAPICallSuccessfull()) {
                    entityBeanObject = (EntityBeanObject) apiCallResult.getOutputData();
                    EntityEvent event = new EntityEvent(apiCallResult.getApiRequest(), null, entityBeanObject, null);
                    Optional<Signal> matchingSignal = awaitingSignals.stream().filter(signal -> signal.isSignalMatch(event, null)).findAny();
                    if (matchingSignal.isEmpty()) {
                        FlowInstanceData.FlowIdentifier subscriber = new FlowInstanceData.FlowIdentifier(workFlowExecutionIO.get(), flowInstanceData, actionStatement.getId());
                        Signal.newSubscription().setProducer(producerEntityName, Long.valueOf(producerEntityId))
                                .setFlowSubscriber(subscriber)
                                .addAwaitingSignals(awaitingSignals).register();
                        isWaitingForSignal = true;
                    } else {
                        generatedSignal = matchingSignal.get();
                    }
                }
            } else if (flowIdentifier.isPresent()) {
                InternalAPICallDetail.InternalAPICallResult apiCallResult = getEntityDetails(flowIdentifier.get().getEntityName(), flowIdentifier.get().getEntityID(), actionStatement);
                WFStatement.Port port = null;
                if (apiCallResult != null) {
                    port = actionStatement.hasFailureOption() ? WFStatement.DEFAULT_PORTS.CREATED : WFStatement.DEFAULT_PORTS.OUTPUT;
                }
                return Pair.of(false, port);
            }
        } catch (Exception e) {
            WF_LOGGER.logSevere("Exception occurred while getting Is Waiting for Signal and Generated Signal.", e);
        }
        WF_LOGGER.log("Is waiting for signal - " + isWaitingForSignal + " Generated Signal - " + generatedSignal);
        // When no signal was found, the port is built from a null signal.
        return Pair.of(isWaitingForSignal, WFStatement.Port.constructPort(generatedSignal));
    }

    /**
     * Gets the entity details using internal API call.
     *
     * @param entityName        Producer entity name.
     * @param entityId          Producer entity ID
     * @param actionStatement   Source action statement.
     * @return The API call result, or null if the entity is not valid.
     * @throws Exception
     */
    private InternalAPICallDetail.InternalAPICallResult getEntityDetails(String entityName, Long entityId, WFStatement.ActionStatement actionStatement) throws Exception {

        // Fetches an entity through an internal GET call. It returns null, without a call, when
        // the handler says the entity id is not valid.
        InternalAPICallDetail.InternalAPICallResult apiCallResult = null;
        String currentEntityName = workFlowExecutionIO.get().currentEntityName;
        Entity currentEntity = Entity.getByName(currentEntityName);
        Entity entity = Entity.getByName(entityName);
        // The statement's portal id, which the finally block sets as the helpdesk id after the
        // call.
        Long currentHelpdeskId = actionStatement.getPortalID();

        try {
            DefaultEntityHandler handler = (DefaultEntityHandler) entity.getHandlerInstance();

            if (handler.isValidEntity(new Long[]{entityId})) {
                SDModule actionEntity = SDModuleUtil.getModuleDetails(entityName);
                NavigationInfo navigationInfo = null;
                // For a sub-entity module, navigation info points to the current entity and id, so
                // the path is built under that parent.
                if (actionEntity != null && CustomModuleConstants.CustomEntityType.SUB_ENTITY.equals(actionEntity.getCustomEntityType())) {
                    navigationInfo = new NavigationInfo(currentEntity, workFlowExecutionIO.get().entityID,null,null);
                }
                String url = APIFrameworkUtil.getPath(navigationInfo, entity, entityId);
                InternalAPICallDetail.InternalAPICallBuilder apiCallBuilder = InternalAPICallDetail.InternalAPICallBuilder.getBuilderForGetAPI(url);
                // For SDP invoke actions, the thread's helpdesk id is switched to the action's
                // portal data during the call.
                if(actionStatement.getAction() instanceof SDPActionDispatcher.SDPInvokeActionDetail){
                    MDHThreadLocal.setHelpdeskId(((SDPActionDispatcher.SDPInvokeActionDetail)actionStatement.getAction()).getPortalData());
                }
                // Marked as not coming from a client and skips authorization.
                apiCallResult = apiCallBuilder.setFromClient(false).setSkipAuthorization(true).buildAndInvoke();

                // Flags the result as a re-execution and stores the API result and the action on
                // this dispatcher's result for later use.
                this.actionResult.additionalInfo.put("is_reexecuted", true);
                this.actionResult.additionalInfo.put("apiResult", apiCallResult);
                this.actionResult.additionalInfo.put("actionDetail", actionStatement.getAction());
            }
        }finally {
            MDHThreadLocal.setHelpdeskId(currentHelpdeskId);
        }
        return apiCallResult;
    }
}
