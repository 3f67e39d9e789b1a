/*
 * Holds the runtime state of one flow-builder instance as it walks a FlowGraphData. The part that
 * is saved lives in StoredData, and the in-memory working part lives on FlowInstanceData itself:
 * the connector to run, the queues, fork bookkeeping, skip lists and sub-process instances. The
 * setters that write StoredData compare against the current value and raise StoredData's
 * isDataModified only on a real change, so callers can tell whether the instance must be saved.
 * StoredData loads from a JSON string, or from a database Row plus fork rows through
 * getNewStoredData, and toJSONObject writes it back with the same snake_case keys. FlowIdentifier
 * links the instance to entities, sub-processes and a parent process, and is serialized inside
 * StoredData. Many lookups resolve ids through flowGraphData, so it must be set before any method
 * that turns an id into a statement or connector.
 */
package com.calvodex.sdpod.v3api.workflow.flow;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.workflow.WorkFlowExecutionIO;
import com.calvodex.sdpod.v3api.workflow.action.AbstractActionDetail;
import com.calvodex.sdpod.v3api.workflow.config.FlowBuilderConfig;
import com.calvodex.sdpod.v3api.workflow.config.WorkFlowConfig;
import com.calvodex.sdpod.v3api.workflow.flow.WFStatement.Connector;
import com.calvodex.sdpod.v3api.workflow.flow.WFStatement.State;
import com.calvodex.sdpod.v3api.workflow.flow.WFStatement.TransitionConnector;
import com.calvodex.sdpod.v3api.workflow.flow.WFStatement.VirtualConnector;
import com.calvodex.sdpod.v3api.workflow.flow.WFStatement.VirtualTransition;
import com.calvodex.sdpod.v3api.workflow.util.ConnectorExecutionHistory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import org.apache.commons.lang3.tuple.Pair;
import org.json.JSONArray;
import org.json.JSONObject;

import static com.calvodex.sdpod.v3api.workflow.flow.WFStatement.VOID_STATEMENT;

/**
 * Every setter returns this so that calls can be chained. The constructor fixes the inherited
 * action type to FLOW_BUILDER.
 */
public class FlowInstanceData extends AbstractActionDetail<FlowInstanceData> {
    /**
     * Kept outside StoredData, so StoredData.toJSONObject never writes it. It is copied into
     * FlowIdentifier snapshots through getFlowInstanceID.
     */
    private Long flowInstanceID;
    /**
     * In-memory only. The snapshot constructor of FlowIdentifier copies it, and
     * resetNodeInExecution sets it back to null.
     */
    private Long nodeInExecution;
    /**
     * Starts as an empty StoredData whose status is YET_TO_START. setStoredData replaces the whole
     * object, for example with one loaded from JSON, so anything written here before that call is
     * dropped.
     */
    private FlowInstanceData.StoredData storedData = new FlowInstanceData.StoredData();
    private FlowGraphData flowGraphData;
    /**
     * Set either to a bare VirtualConnector through setStatementToExecute or to a graph-resolved
     * connector through setConnectorToExecute.
     */
    private Connector connectorToExecute;
    /**
     * FIFO LinkedList: addConnectorsToQueue appends at the tail. getConnectorsToExecuteQueue hands
     * out this live queue rather than a copy, so callers consume it in place.
     */
    private Queue<Connector> connectorsToExecuteQueue = new LinkedList<>();
    /**
     * Only ever holds the graph's own TransitionConnector for a given id, never the object passed
     * in; see setNewExecutedTransition.
     */
    private TransitionConnector newExecutedTransition;
    private Optional<WFStatement.Port> outputPortToExecute = Optional.empty();
    private Optional<WFStatement.Port> sourceStatementPort = Optional.empty();
    /**
     * Defaults to true and only changes through setExecuteInSchedule; it is not persisted.
     */
    private boolean executeInSchedule = true;
    private boolean skipFlowInstanceHistory = false;
    private boolean hasFlowExecutionJumped = false;
    private Optional<DataObject> flowInstanceDO = Optional.empty();
    /**
     * Its presence alone decides isForkedExecution. It is set together with forkedConnectors and
     * cleared together with forkedConnectors and joinConnectorToExecuteAfterFork.
     */
    private Optional<WFStatement.ForkStatement> forkStatementUnderExecution = Optional.empty();
    /**
     * Maps a statement id to a port name string. It stays null until the first
     * addStatementToBeSkipped, and a later add for the same statement replaces its port.
     */
    private HashMap<Long, String> statementExecutionToBeSkipped = null;
    /**
     * Null until the first add. Duplicates are kept, because addConnectorHistoriesToBeSkipped
     * appends without checking.
     */
    private ArrayList<Long> connectorHistoriesToBeSkipped = null;
    private Optional<Queue<Connector>> forkedConnectors = Optional.empty();
    private Optional<Connector> joinConnectorToExecuteAfterFork = Optional.empty();
    /**
     * Sub-process instances keyed by flow id, created lazily on the first add. Being a
     * ConcurrentHashMap, it throws NullPointerException on a null key or value. StoredData does
     * not persist it.
     */
    private ConcurrentHashMap<Long, FlowInstanceData> subProcessMap = null;
    /**
     * Created lazily by getExecutionHistory and then reused for the life of this object.
     */
    private ConnectorExecutionHistory executionHistory = null;
    /**
     * Append-only list. getConnectorsToSchedule returns it live, so the caller decides when it is
     * drained.
     */
    private List<Connector> connectorsToSchedule = new ArrayList<>();

    public FlowInstanceData(String module, Class actionDispatcherClass) {
        this.module = module;
        this.actionDispatcherClass = actionDispatcherClass;
        actionType = WorkFlowConfig.ActionType.FLOW_BUILDER;
    }

    /**
     * The history is created on the first call that passes a non-null performedById and reused
     * afterwards; the arguments of later calls are ignored. If every call so far passed a null
     * performedById, the result is null.
     */
    public ConnectorExecutionHistory getExecutionHistory(Long flowInstanceId, Long performedById, FlowBuilderConfig flowBuilderConfig, WorkFlowExecutionIO workFlowExecutionIO) {
        if (executionHistory == null && performedById != null) {
            executionHistory = new ConnectorExecutionHistory(flowInstanceId, performedById, flowBuilderConfig, workFlowExecutionIO);
        }
        return executionHistory;
    }

    @Override
    public FlowInstanceData markAsReadOnly(boolean readonly) {
        return this;
    }

    public Long getFlowInstanceID(){
        return flowInstanceID;
    }

    public FlowInstanceData setFlowInstanceID(Long flowInstanceID){
        this.flowInstanceID = flowInstanceID;
        return this;
    }

    public FlowInstanceData setParentProcessFlowAssociationData(FlowIdentifier parentProcessFlowIdentifier) {
        // Stored in StoredData, so toJSONObject persists it under
        // parent_process_flow_association_data.
        storedData.parentProcessFlowIdentifier = parentProcessFlowIdentifier;
        return this;
    }

    public FlowIdentifier getParentProcessFlowAssociationData() {
        return storedData.parentProcessFlowIdentifier;
    }

    public StoredData getStoredData(){
        return storedData;
    }

    public FlowInstanceData setStoredData(StoredData storedData) {
        this.storedData = storedData;
        return this;
    }

    public FlowGraphData getFlowGraphData(){
        return flowGraphData;
    }

    public FlowInstanceData setFlowGraphData(FlowGraphData flowGraphData){
        this.flowGraphData = flowGraphData;
        return this;
    }

    public FlowInstanceData setNodeInExecution(Long nodeInExecution) {
        this.nodeInExecution = nodeInExecution;
        return this;
    }

    public FlowInstanceData resetNodeInExecution() {
        this.nodeInExecution = null;
        return this;
    }

    public FlowInstanceData setSkipFlowInstanceHistory(boolean skipFlowInstanceHistory){
        this.skipFlowInstanceHistory = skipFlowInstanceHistory;
        return this;
    }

    public boolean getskipFlowInstanceHistory(){
        return skipFlowInstanceHistory;
    }

    public FlowInstanceData setFlowExecutionJumped(boolean flowExecutionJumped){
        this.hasFlowExecutionJumped = flowExecutionJumped;
        return this;
    }

    public boolean isFlowExecutionJumped(){
        return hasFlowExecutionJumped;
    }

    public Long getNodeInExecution(){
        return nodeInExecution;
    }

    public WFStatement getLastExecutedStatement() {
        // Resolves the stored id through flowGraphData on every call, so flowGraphData must
        // already be set.
        return flowGraphData.getStatement(storedData.lastExecutedStatementID);
    }

    public FlowInstanceData setLastExecutedStatement(WFStatement lastExecutedStatement) {

        // Objects.equals lets a null stored id be compared without error. The dirty flag rises
        // only when the id actually changes: with stored 12 and new 12 nothing is touched, with
        // stored 12 and new 15 the id and the flag both change.
        if(!Objects.equals(storedData.lastExecutedStatementID, lastExecutedStatement.getId())) {
            this.storedData.lastExecutedStatementID = lastExecutedStatement.getId();
            this.storedData.isDataModified = true;
        }
        return this;
    }

    public WFStatement getWaitingOnStatement() {
        return flowGraphData.getStatement(storedData.waitingOnStatementID);
    }

    public FlowInstanceData resetWaitingOnStatement() {
        // Clearing an id that is already null does not mark the data modified.
        if(storedData.waitingOnStatementID != null) {
            storedData.waitingOnStatementID = null;
            this.storedData.isDataModified = true;
        }
        return this;
    }

    public FlowInstanceData setWaitingOnStatement(WFStatement waitingOnStatement) {
        // equals is called on the new statement's id, so that id must not be null. An unchanged id
        // leaves isDataModified as it was.
        if(!waitingOnStatement.getId().equals(storedData.waitingOnStatementID)) {
            this.storedData.waitingOnStatementID = waitingOnStatement.getId();
            this.storedData.isDataModified = true;
        }
        return this;
    }

    public Optional<List<Long>> getWaitingOnForkedStatementIds() {
        return Optional.ofNullable(storedData.waitingOnForkedStatementIds);
    }

    public FlowInstanceData addWaitingOnForkedStatement(WFStatement waitingOnForkedStatement) {
        // The list is created lazily and appended to without a duplicate check, so adding the same
        // statement twice stores its id twice. The data is marked modified on every add.
        if (storedData.waitingOnForkedStatementIds == null) {
            storedData.waitingOnForkedStatementIds = new ArrayList<>();
        }
        storedData.waitingOnForkedStatementIds.add(waitingOnForkedStatement.getId());
        this.storedData.isDataModified = true;
        return this;
    }

    public FlowInstanceData clearWaitingOnForkedStatement() {
        storedData.waitingOnForkedStatementIds = null;
        return this;
    }

    public FlowInstanceData setStatementToExecute(WFStatement statementToExecute) {
        // Wraps the statement in a VirtualConnector directly, without the graph lookup that
        // setConnectorToExecute performs through getCompleteConnectorDetails.
        this.connectorToExecute = new VirtualConnector(statementToExecute);
        return this;
    }

    public FlowInstanceData setStatementToExecute(WFStatement statementToExecute, WFStatement.Port port) {
        this.connectorToExecute = new VirtualConnector(statementToExecute, port);
        return this;
    }

    public Connector getLastExecutedConnector() {
        return flowGraphData.getFlowConnector(storedData.lastExecutedConnectorID);
    }

    public FlowInstanceData setLastExecutedConnector(Connector lastExecutedConnector) {
        // VirtualConnectors are never recorded, so lastExecutedConnectorID only points at
        // connectors that have graph ids. equals is called on the argument's id before the
        // instanceof test, so that id must be non-null even for a VirtualConnector.
        if(!lastExecutedConnector.getId().equals(storedData.lastExecutedConnectorID) && !(lastExecutedConnector instanceof VirtualConnector)) {
            this.storedData.lastExecutedConnectorID = lastExecutedConnector.getId();
            this.storedData.isDataModified = true;
        }
        return this;
    }

    public Connector getConnectorToExecute(){
        return connectorToExecute;
    }

    public FlowInstanceData resetConnectorToExecute(){
        connectorToExecute = null;
        return this;
    }

    public FlowInstanceData setConnectorToExecute(Connector connectorToExecute) {
        // Partial or id-less connectors are resolved against the graph before being stored, so
        // later readers see full statement objects.
        this.connectorToExecute = getCompleteConnectorDetails(connectorToExecute);
        return this;
    }

    public FlowInstanceData addConnectorsToQueue(Connector connector) {
        connectorsToExecuteQueue.add(connector);
        return this;
    }

    public Queue<Connector> getConnectorsToExecuteQueue() {
        return connectorsToExecuteQueue;
    }

    public Optional<WFStatement.Port> getOutputPortToExecute(){
        return outputPortToExecute;
    }

    public FlowInstanceData setOutputPortToExecute(WFStatement.Port outputPortToExecute) {
        // A null port becomes Optional.empty, the same state that resetOutputPortToExecute
        // produces.
        this.outputPortToExecute = Optional.ofNullable(outputPortToExecute);
        return this;
    }

    public FlowInstanceData setOutputPortToExecute(Optional<WFStatement.Port> outputPortToExecute) {
        this.outputPortToExecute = outputPortToExecute;
        return this;
    }

    public FlowInstanceData resetOutputPortToExecute(){
        outputPortToExecute = Optional.empty();
        return this;
    }

    public Optional<WFStatement.Port> getSourceStatementPort() {
        return sourceStatementPort;
    }

    public FlowInstanceData setSourceStatementPort(Optional<WFStatement.Port> sourceStatementPort) {
        this.sourceStatementPort = sourceStatementPort;
        return this;
    }

    public boolean canExecuteInSchedule() {
        return executeInSchedule;
    }

    public FlowInstanceData setExecuteInSchedule(boolean executeInSchedule) {
        this.executeInSchedule = executeInSchedule;
        return this;
    }

    public FlowInstanceData updateLastExecutedStatement(WFStatement oldExecutedStatement, WFStatement newExecutedStatement) {
        // Works like a compare-and-set. The new id is written only when nothing is stored yet,
        // when no old statement is given, or when the stored id equals the old statement's id.
        // With stored 7 and old 7 it moves to the new statement; with stored 7 and old 9 it stays
        // 7. Nothing happens while flowGraphData is null.
        if(flowGraphData != null && (storedData.lastExecutedStatementID == null || oldExecutedStatement == null || storedData.lastExecutedStatementID.equals(oldExecutedStatement.getId()))) {
            this.storedData.lastExecutedStatementID = newExecutedStatement.getId();
        }
        return this;
    }

    public Optional<DataObject> getFlowInstanceDO() {
        return this.flowInstanceDO;
    }

    public void setFlowInstanceDO(DataObject flowInstanceDO) {
        this.flowInstanceDO = Optional.ofNullable(flowInstanceDO);
    }

    /**
     * Returns the argument unchanged when flowGraphData or the connector is null, or when a
     * connector with a positive id is not partial.
     */
    public Connector getCompleteConnectorDetails(Connector connector) {
        if(flowGraphData != null && connector != null) {
            // A positive id marks a connector stored in the graph. A partial one is replaced by
            // the graph's full copy for that id.
            if(connector.getId() != null && connector.getId() > 0) {
                if(connector.isPartialActionData()) {
                    connector = flowGraphData.getFlowConnector(connector.getId());
                    // If that full copy is a transition whose source is not the current state, it
                    // is wrapped in a VirtualTransition whose source is the current state.
                    // getCurrentStateNodeStatement casts to State, so currentStateID must resolve
                    // to a State statement.
                    if(connector instanceof TransitionConnector && !connector.getSourceStatement().equals(getCurrentStateNodeStatement())) {
                        connector = new VirtualTransition((TransitionConnector) connector, getCurrentStateNodeStatement());
                    }
                }
            }
            else if(connector.getTargetStatement().getId() != null) {
                WFStatement sourceStatement = connector.getSourceStatement() != null ? flowGraphData.getStatement(connector.getSourceStatement().getId()) : VOID_STATEMENT,
                targetStatement = flowGraphData.getStatement(connector.getTargetStatement().getId());
                connector = new VirtualConnector(sourceStatement, connector.getSourcePort(), targetStatement, connector.getTargetPort());
            }
        }
        return connector;
    }

    public TransitionConnector getNewExecutedTransition() {
        return newExecutedTransition;
    }

    public FlowInstanceData setNewExecutedTransition(TransitionConnector transition) {
        // Ignored when flowGraphData or the transition's id is null, so the previous value stays.
        // Otherwise the graph's instance for that id is kept in place of the argument.
        if(this.flowGraphData != null && transition.getId() != null) {
            this.newExecutedTransition = (TransitionConnector) flowGraphData.getFlowConnector(transition.getId());
        }
        return this;
    }

    public boolean isForkedExecution() {
        return forkStatementUnderExecution.isPresent();
    }

    public Optional<Queue<Connector>> getForkedConnectors() {
        return forkedConnectors;
    }

    public Optional<WFStatement.ForkStatement> getForkStatementUnderExecution() {
        return forkStatementUnderExecution;
    }

    public FlowInstanceData setForkStatementExecution(WFStatement.ForkStatement forkStatement) {
        forkStatementUnderExecution = Optional.of(forkStatement);
        // Copies the fork's connectors into a fresh LinkedList, so polling this queue leaves the
        // ForkStatement's own collection untouched. Calling the method again restarts the queue
        // from the full list.
        forkedConnectors = Optional.of(new LinkedList(forkStatement.getForkedConnectors()));
        return this;
    }

    public Optional<Connector> getJoinConnectorToExecuteAfterFork() {
        return this.joinConnectorToExecuteAfterFork;
    }

    public FlowInstanceData setJoinConnectorToExecuteAfterFork(Connector joinConnectorToExecuteAfterFork) {
        this.joinConnectorToExecuteAfterFork = Optional.ofNullable(joinConnectorToExecuteAfterFork);
        return this;
    }

    /**
     * Clears all three fork fields together. The persisted waitingOnForkedStatementIds is cleared
     * separately, through clearWaitingOnForkedStatement.
     */
    public FlowInstanceData resetForkedExecutions() {
        forkStatementUnderExecution = Optional.empty();
        forkedConnectors = Optional.empty();
        joinConnectorToExecuteAfterFork = Optional.empty();

        return this;
    }

    public boolean isSubProcessData() {
        // Reads the flag straight from the graph, so flowGraphData must be set.
        return getFlowGraphData().isSubProcess;
    }

    public Optional<FlowInstanceData> getSubProcessInstanceData(Long subProcessFlowID) {
        if (subProcessMap != null) {
            // An unknown flow id yields Optional.empty, because ConcurrentHashMap.get returns null
            // for it.
            return Optional.ofNullable(subProcessMap.get(subProcessFlowID));
        }
        return Optional.empty();
    }

    public FlowInstanceData addToSubProcessMap(Long subProcessFlowID, FlowInstanceData subProcessInstanceData) {
        if (subProcessMap == null) {
            subProcessMap = new ConcurrentHashMap<>();
        }
        subProcessMap.put(subProcessFlowID, subProcessInstanceData);
        return this;
    }

    /**
     * Returns a new list of the values in no defined order. When no sub-process was ever added it
     * returns null rather than an empty list.
     */
    public List<FlowInstanceData> getAllSubProcesses() {
        if (subProcessMap != null) {
            return subProcessMap.values().stream().collect(Collectors.toList());
        }
        return null;
    }

    /**
     * Records, for each join statement, which source statements have reached it and through which
     * port. A source already present for that join is not added again and keeps its first port:
     * adding (5, P1) and then (5, P2) to join 10 leaves [(5, P1)].
     */
    public void addToJoinStatementData(Long joinStatementID, Long sourceJoinedStatementId, WFStatement.Port joinPort) {
        if(storedData.joinData == null) {
            storedData.joinData = new ConcurrentHashMap<Long, ArrayList<Pair<Long, WFStatement.Port>>>();
        }
        ArrayList<Pair<Long, WFStatement.Port>> joinList = storedData.joinData.containsKey(joinStatementID) ? storedData.joinData.get(joinStatementID) : new ArrayList<Pair<Long, WFStatement.Port>>();

        if(!joinList.stream().anyMatch(joinedStatement -> joinedStatement.getLeft().equals(sourceJoinedStatementId))) {
            joinList.add(Pair.of(sourceJoinedStatementId,joinPort));
        }
        // The put matters only for a newly created list; an existing list is the same reference
        // and was already changed in place. isDataModified is raised even when nothing was added.
        storedData.joinData.put(joinStatementID, joinList);
        storedData.isDataModified = true;
    }

    public void addToAssociatedEntities(Long statementID, Long entityID, String entityName, Long portalID) {
        if(storedData.associatedEntities == null){
            storedData.associatedEntities = new ConcurrentHashMap<Long, FlowIdentifier>();
        }
        // Built through the identifier's setters, so the new FlowIdentifier has its own
        // isDataModified raised. Keying by statement id means a second call for the same statement
        // replaces the first entry.
        FlowIdentifier associatedEntity =  new FlowIdentifier().setEntityID(entityID).setEntityName(entityName).setPortalID(portalID).setInitiatedStatementID(statementID);
        storedData.associatedEntities.put(statementID, associatedEntity);
        storedData.isDataModified = true;
    }

    /**
     * Does not create the map, so addToAssociatedEntities or loaded associated_entities_data must
     * have populated it first. The given identifier is stored as it is.
     */
    public void updateAssociatedEntityData(Long statementId, FlowIdentifier associatedEntity) {
        storedData.associatedEntities.put(statementId, associatedEntity);
        storedData.isDataModified = true;
    }

    public void deleteFromAssociatedEntities(Long statementID) {
        if(storedData.associatedEntities != null) {
            storedData.associatedEntities.remove(statementID);
        }
        // Marked modified even when the map is absent or held no entry for the statement.
        storedData.isDataModified = true;
    }

    public Integer getAssociatedEntitiesCount() {
        if (storedData.associatedEntities != null) {
            // Returns 0, not null, when the map was never created.
            return storedData.associatedEntities.size();
        }
        return 0;
    }

    public void addToAssociatedSubProcesses(Long statementID, Long flowID, Long flowInstanceID) {
        if(storedData.associatedSubProcesses == null){
            storedData.associatedSubProcesses = new ConcurrentHashMap<Long, FlowIdentifier>();
        }
        // One sub-process per initiating statement: a later call for the same statement replaces
        // the earlier FlowIdentifier.
        FlowIdentifier subProcess =  new FlowIdentifier().setInitiatedStatementID(statementID).setFlowID(flowID).setFlowInstanceID(flowInstanceID);
        storedData.associatedSubProcesses.put(statementID, subProcess);
        storedData.isDataModified = true;
    }

    public void deleteFromAssociatedSubProcesses(Long statementID) {
        if(storedData.associatedSubProcesses != null) {
            storedData.associatedSubProcesses.remove(statementID);
        }
        storedData.isDataModified = true;
    }

    public Optional<FlowIdentifier> getAssociatedEntityDetails(Long statementID) {
        // A ConcurrentHashMap cannot hold null values, so once containsKey succeeds, Optional.of
        // always receives a non-null identifier.
        if(storedData.associatedEntities != null && storedData.associatedEntities.containsKey(statementID))
        {
            return Optional.of(storedData.associatedEntities.get(statementID));
        }
        return Optional.empty();
    }

    public ConcurrentHashMap<Long, FlowIdentifier> getAllAssociatedEntityDetails() {
        // Returns the live map, which is null when no entity was ever associated or loaded.
        return storedData.associatedEntities;
    }

    public Optional<FlowIdentifier> getAssociatedSubProcess(Long statementID) {
        if(storedData.associatedSubProcesses != null && storedData.associatedSubProcesses.containsKey(statementID))
        {
            return Optional.of(storedData.associatedSubProcesses.get(statementID));
        }
        return Optional.empty();
    }

    public Long getCurrentTransitionID() {
        return this.storedData.currentTransitionID;
    }

    public TransitionConnector getCurrentTransitionConnector() {
        // Resolved through the graph on every call; it yields null when the graph has no
        // transition for the stored id. The cast assumes the graph's result is a
        // TransitionConnector.
        return (TransitionConnector) getFlowGraphData().getTransitionConnector(this.storedData.currentTransitionID).orElse(null);
    }

    public FlowInstanceData setCurrentTransitionID(Long currentTransitionID) {
        if(!Objects.equals(storedData.currentTransitionID, currentTransitionID)) {
            this.storedData.currentTransitionID = currentTransitionID;
            this.storedData.isDataModified = true;
        }
        return this;
    }

    public Long getCurrentStateId() {
        return this.storedData.currentStateID;
    }

    public State getCurrentStateNodeStatement() {
        // The cast requires currentStateID to name a State statement in the graph.
        return (State) flowGraphData.getStatement(storedData.currentStateID);
    }

    public FlowInstanceData setCurrentState(State currentStateStatement) {
        if(!Objects.equals(storedData.currentStateID, currentStateStatement.getId())) {
            this.storedData.currentStateID = currentStateStatement.getId();
            this.storedData.isDataModified = true;
        }
        return this;
    }

    public Long getLastUpdatedTime() {
        return this.storedData.lastUpdatedTime;
    }

    public FlowInstanceData setLastUpdatedTime(Long lastUpdatedTime) {
        // Same change-detecting pattern as the other StoredData setters: equal values, including
        // two nulls, leave isDataModified untouched.
        if(!Objects.equals(storedData.lastUpdatedTime, lastUpdatedTime)) {
            this.storedData.lastUpdatedTime = lastUpdatedTime;
            this.storedData.isDataModified = true;
        }
        return this;
    }

    public Long getFailedEventTime() {
        return this.storedData.failedEventTime;
    }

    public FlowInstanceData setFailedEventTime(Long failedEventTime) {
        if(!Objects.equals(storedData.failedEventTime, failedEventTime)) {
            this.storedData.failedEventTime = failedEventTime;
            this.storedData.isDataModified = true;
        }
        return this;
    }

    public ConcurrentHashMap<Long, ArrayList<Pair<Long, WFStatement.Port>>> getJoinData() {
        return storedData.joinData;
    }

    public FlowExecutionStatus getExecutionStatus() {
        return this.storedData.flowExecutionStatus;
    }

    public FlowInstanceData setExecutionStatus(FlowExecutionStatus flowExecutionStatus) {
        // A status equal to the current one, compared with Objects.equals, does not mark the data
        // modified.
        if(!Objects.equals(storedData.flowExecutionStatus, flowExecutionStatus)) {
            this.storedData.flowExecutionStatus = flowExecutionStatus;
            this.storedData.isDataModified = true;
        }
        return this;
    }

    public FlowInstanceData addStatementToBeSkipped(Long statementId, String port) {
        if(statementExecutionToBeSkipped == null) {
            statementExecutionToBeSkipped = new HashMap<>();
        }
        // A second call for the same statement replaces the port recorded earlier.
        statementExecutionToBeSkipped.put(statementId, port);
        return this;
    }

    public FlowInstanceData setStatementToBeSkipped(HashMap<Long,String> statementToBeSkipped) {
        // Replaces the whole map, and null is accepted, which returns the object to its unused
        // state.
        statementExecutionToBeSkipped = statementToBeSkipped;
        return this;
    }

    public HashMap<Long,String> getStatementsToBeSkipped() {
        return statementExecutionToBeSkipped;
    }

    public FlowInstanceData setConnectorHistoriesToBeSkipped(ArrayList<Long> connectorHistoriesToBeSkipped) {
        this.connectorHistoriesToBeSkipped = connectorHistoriesToBeSkipped;
        return this;
    }

    public FlowInstanceData addConnectorHistoriesToBeSkipped(Long connectorId) {
        if(connectorHistoriesToBeSkipped == null) {
            connectorHistoriesToBeSkipped = new ArrayList<>();
        }
        connectorHistoriesToBeSkipped.add(connectorId);
        return this;
    }

    public ArrayList<Long> getConnectorHistoriesToBeSkipped() {
        return connectorHistoriesToBeSkipped;
    }

    public List<Connector> getConnectorsToSchedule() {
        return connectorsToSchedule;
    }

    public FlowInstanceData addConnectorToSchedule(Connector connector) {
        connectorsToSchedule.add(connector);
        return this;
    }

    /**
     * The persistent part of a flow instance. The String constructor and toJSONObject share the
     * same snake_case keys. isDataModified is never serialized, so an instance freshly loaded from
     * JSON starts unmodified.
     */
    public static class StoredData {
        /**
         * Because this defaults to YET_TO_START, toJSONObject returns a non-null object unless the
         * status was explicitly set to null.
         */
        private FlowExecutionStatus flowExecutionStatus = FlowExecutionStatus.YET_TO_START;
        private boolean isDataModified = false;
        /**
         * Join statement id to the (source statement id, port) pairs that have reached it. It
         * stays null until the first join is recorded or loaded.
         */
        private ConcurrentHashMap<Long, ArrayList<Pair<Long, WFStatement.Port>>> joinData;
        private Long currentStateID = null;
        private Long currentTransitionID = null;
        private Long lastUpdatedTime = null;
        private Long failedEventTime = null;
        private Long lastExecutedStatementID = null;
        private Long waitingOnStatementID = null;
        private Long lastExecutedConnectorID = null;
        private List<Long> waitingOnForkedStatementIds;
        private FlowIdentifier parentProcessFlowIdentifier;
        private ConcurrentHashMap<Long, FlowIdentifier> associatedEntities;
        private ConcurrentHashMap<Long, FlowIdentifier> associatedSubProcesses;

        public StoredData() {}

        /**
         * A null string leaves every field at its default. Each key is read only when it is
         * present and not JSON null, so missing keys also keep the defaults. A key holding the
         * wrong type makes getLong or getJSONObject throw JSONException.
         */
        public StoredData(String instanceData) {
            JSONObject instanceDataJSON = instanceData != null ? new JSONObject(instanceData) : null;
            if(instanceDataJSON != null) {
                if(!instanceDataJSON.isNull("instance_join_data")) {
                    JSONObject joinStatementData = instanceDataJSON.getJSONObject("instance_join_data");
                    this.joinData = new ConcurrentHashMap<Long, ArrayList<Pair<Long, WFStatement.Port>>>();
                    for (String key : joinStatementData.keySet()) {
                        JSONArray singleJoinStatementData = joinStatementData.getJSONArray(key);
                        ArrayList<Pair<Long, WFStatement.Port>> joinList = new ArrayList<Pair<Long, WFStatement.Port>>();
                        // The list is registered before it is filled; the map holds the same
                        // reference, so the entries added below are visible through joinData.
                        // Object keys must be numeric text, since new Long throws
                        // NumberFormatException otherwise.
                        joinData.put(new Long(key), joinList);

                        long singleJoinStatementDataLen = singleJoinStatementData.length();
                        for (int i = 0; i < singleJoinStatementDataLen; i++) {
                            JSONObject joinStatement = singleJoinStatementData.getJSONObject(i);
                            // Each entry's id becomes the left side of the pair. Its result string
                            // is mapped to a port through DEFAULT_PORTS, and optString keeps a
                            // missing result from throwing here.
                            joinList.add(Pair.of(joinStatement.getLong("id"), WFStatement.DEFAULT_PORTS.getValueForString(joinStatement.optString("result"))));
                        }
                    }
                }
                if(!instanceDataJSON.isNull("last_executed_statement_id")) {
                    lastExecutedStatementID = instanceDataJSON.getLong("last_executed_statement_id");
                }
                if(!instanceDataJSON.isNull("waiting_on_statement_id")) {
                    waitingOnStatementID = instanceDataJSON.getLong("waiting_on_statement_id");
                }
                if(!instanceDataJSON.isNull("waiting_on_forked_statement_ids")) {
                    JSONArray waitingOnForkedStatements = instanceDataJSON.getJSONArray("waiting_on_forked_statement_ids");
                    // optLong turns an entry that is not a number into 0 instead of throwing.
                    waitingOnForkedStatementIds = IntStream.range(0, waitingOnForkedStatements.length())
                            .mapToObj(waitingOnForkedStatements::optLong)
                            .collect(Collectors.toList());
                }
                if(!instanceDataJSON.isNull("last_executed_connector_id")) {
                    lastExecutedConnectorID = instanceDataJSON.getLong("last_executed_connector_id");
                }
                if(!instanceDataJSON.isNull("current_transition_id")) {
                    currentTransitionID = instanceDataJSON.getLong("current_transition_id");
                }
                if(!instanceDataJSON.isNull("current_state_id")) {
                    currentStateID = instanceDataJSON.getLong("current_state_id");
                }
                if(!instanceDataJSON.isNull("last_updated_time")) {
                    lastUpdatedTime = instanceDataJSON.getLong("last_updated_time");
                }
                if(!instanceDataJSON.isNull("failure_event_time")) {
                    failedEventTime = instanceDataJSON.getLong("failure_event_time");
                }
                if(!instanceDataJSON.isNull("parent_process_flow_association_data")) {
                    parentProcessFlowIdentifier = new FlowIdentifier(instanceDataJSON.getJSONObject("parent_process_flow_association_data"));
                }
                if(!instanceDataJSON.isNull("associated_entities_data")) {
                    JSONObject associatedEntitiesJSON = instanceDataJSON.getJSONObject("associated_entities_data");
                    associatedEntities = new ConcurrentHashMap<>();
                    for(String key : associatedEntitiesJSON.keySet()) {
                        JSONObject associatedEntity = associatedEntitiesJSON.getJSONObject(key);
                        associatedEntities.put(new Long(key), new FlowIdentifier(associatedEntity));
                    }
                }
                if(!instanceDataJSON.isNull("associated_sub_process")) {
                    JSONObject associatedSubProcessJSON = instanceDataJSON.getJSONObject("associated_sub_process");
                    associatedSubProcesses = new ConcurrentHashMap<>();
                    for(String key : associatedSubProcessJSON.keySet()) {
                        JSONObject subProcess = associatedSubProcessJSON.getJSONObject(key);
                        associatedSubProcesses.put(new Long(key), new FlowIdentifier(subProcess));
                    }
                }
                if(!instanceDataJSON.isNull("execution_status")) {
                    // The status is stored as a numeric id and turned back into the enum through
                    // getFlowExecutionStatusById.
                    this.flowExecutionStatus = FlowExecutionStatus.getFlowExecutionStatusById(instanceDataJSON.getLong("execution_status"));
                }
            }

        }

        /**
         * Overlays the row's columns onto its INSTANCE_DATA JSON and parses the result with the
         * String constructor. Column values replace same-named keys. For a null column, org.json's
         * put removes the key, so that field ends up null even if INSTANCE_DATA carried a value.
         * failure_event_time has no column and comes only from INSTANCE_DATA.
         */
        public static StoredData getNewStoredData(Row instanceRow, Stream<Row> forkRow) {
            final JSONObject instanceDataJson = new JSONObject(instanceRow.getString("INSTANCE_DATA"));
            instanceDataJson.put("execution_status", instanceRow.getLong("EXECUTION_STATUS"));
            instanceDataJson.put("current_state_id", instanceRow.getLong("CURRENT_STATE_ID"));
            instanceDataJson.put("waiting_on_statement_id", instanceRow.getLong("WAITING_ON_STATEMENT_ID"));
            instanceDataJson.put("last_executed_connector_id", instanceRow.getLong("LAST_EXECUTED_CONNECTOR_ID"));
            instanceDataJson.put("last_executed_statement_id", instanceRow.getLong("LAST_EXECUTED_STATEMENT_ID"));
            instanceDataJson.put("current_transition_id", instanceRow.getLong("CURRENT_TRANSITION_ID"));
            instanceDataJson.put("last_updated_time", instanceRow.getLong("LAST_UPDATED_TIME"));
            // The STATEMENT_ID of each fork row becomes one list entry, and the stream is consumed
            // here. An empty stream gives an empty list, not null.
            instanceDataJson.put("waiting_on_forked_statement_ids", forkRow.map(row -> row.getLong("STATEMENT_ID")).collect(Collectors.toList()));
            return new StoredData(instanceDataJson.toString());
        }

        /**
         * The JSON object is created on the first field that is set; if every field is null, the
         * method returns null. Null fields and an empty forked-ids list are left out, so a round
         * trip through the String constructor restores them as null.
         */
        public JSONObject toJSONObject() {
            JSONObject flowDetailsInstanceDataJSON = null;
            if(joinData != null) {
                flowDetailsInstanceDataJSON = new JSONObject();
                JSONObject joinStatementData = new JSONObject();
                for (Long id : this.joinData.keySet()) {
                    ArrayList<Pair<Long, WFStatement.Port>> singleJoinStatementData = this.joinData.get(id);
                    JSONArray singleJoinStatementArr = new JSONArray();

                    long singleJoinStatementDataLen = singleJoinStatementData.size();
                    for (int i = 0; i < singleJoinStatementDataLen; i++) {
                        // Each join entry is written as its id plus the port type from getPortType
                        // under result, which is the key the String constructor reads back.
                        singleJoinStatementArr.put(
                                new JSONObject()
                                        .put("id", singleJoinStatementData.get(i).getLeft())
                                        .put("result", singleJoinStatementData.get(i).getRight().getPortType())
                        );
                    }
                    joinStatementData.put(id.toString(), singleJoinStatementArr);
                }
                flowDetailsInstanceDataJSON.putOpt("instance_join_data", joinStatementData);
            }
            if(this.lastExecutedStatementID != null) {
                flowDetailsInstanceDataJSON = (flowDetailsInstanceDataJSON == null) ? new JSONObject() : flowDetailsInstanceDataJSON;
                flowDetailsInstanceDataJSON.putOpt("last_executed_statement_id", this.lastExecutedStatementID);
            }
            if(this.waitingOnStatementID != null) {
                flowDetailsInstanceDataJSON = (flowDetailsInstanceDataJSON == null) ? new JSONObject() : flowDetailsInstanceDataJSON;
                flowDetailsInstanceDataJSON.putOpt("waiting_on_statement_id", this.waitingOnStatementID);
            }
            if (this.waitingOnForkedStatementIds != null && !this.waitingOnForkedStatementIds.isEmpty()) {
               flowDetailsInstanceDataJSON = Optional.ofNullable(flowDetailsInstanceDataJSON).orElseGet(JSONObject::new);
               flowDetailsInstanceDataJSON.put("waiting_on_forked_statement_ids", this.waitingOnForkedStatementIds);
            }
            if(this.lastExecutedConnectorID != null) {
                flowDetailsInstanceDataJSON = (flowDetailsInstanceDataJSON == null) ? new JSONObject() : flowDetailsInstanceDataJSON;
                flowDetailsInstanceDataJSON.putOpt("last_executed_connector_id", this.lastExecutedConnectorID);
            }
            if(this.currentTransitionID != null) {
                flowDetailsInstanceDataJSON = (flowDetailsInstanceDataJSON == null) ? new JSONObject() : flowDetailsInstanceDataJSON;
                flowDetailsInstanceDataJSON.putOpt("current_transition_id", this.currentTransitionID);
            }
            if(this.currentStateID != null) {
                flowDetailsInstanceDataJSON = (flowDetailsInstanceDataJSON == null) ? new JSONObject() : flowDetailsInstanceDataJSON;
                flowDetailsInstanceDataJSON.putOpt("current_state_id", this.currentStateID);
            }
            if(this.lastUpdatedTime != null) {
                flowDetailsInstanceDataJSON = (flowDetailsInstanceDataJSON == null) ? new JSONObject() : flowDetailsInstanceDataJSON;
                flowDetailsInstanceDataJSON.putOpt("last_updated_time", this.lastUpdatedTime);
            }
            if(this.failedEventTime != null) {
                flowDetailsInstanceDataJSON = (flowDetailsInstanceDataJSON == null) ? new JSONObject() : flowDetailsInstanceDataJSON;
                flowDetailsInstanceDataJSON.putOpt("failure_event_time", this.failedEventTime);
            }
            if(this.parentProcessFlowIdentifier != null) {
                flowDetailsInstanceDataJSON = (flowDetailsInstanceDataJSON == null) ? new JSONObject() : flowDetailsInstanceDataJSON;
                flowDetailsInstanceDataJSON.put("parent_process_flow_association_data", this.parentProcessFlowIdentifier.toJSONObject());
            }
            if(this.associatedEntities != null) {
                flowDetailsInstanceDataJSON = (flowDetailsInstanceDataJSON == null) ? new JSONObject() : flowDetailsInstanceDataJSON;
                JSONObject associatedEntitiesDataJSON = new JSONObject();
                for(Long id : this.associatedEntities.keySet()) {
                    associatedEntitiesDataJSON.put(id.toString(), this.associatedEntities.get(id).toJSONObject());
                }
                flowDetailsInstanceDataJSON.putOpt("associated_entities_data", associatedEntitiesDataJSON);
            }
            if(this.associatedSubProcesses != null) {
                flowDetailsInstanceDataJSON = (flowDetailsInstanceDataJSON == null) ? new JSONObject() : flowDetailsInstanceDataJSON;
                JSONObject associatedSubProcessJSON = new JSONObject();
                for(Long id : this.associatedSubProcesses.keySet()) {
                    associatedSubProcessJSON.put(id.toString(), this.associatedSubProcesses.get(id).toJSONObject());
                }
                flowDetailsInstanceDataJSON.putOpt("associated_sub_process", associatedSubProcessJSON);
            }
            if(this.flowExecutionStatus != null) {
                flowDetailsInstanceDataJSON = (flowDetailsInstanceDataJSON == null) ? new JSONObject() : flowDetailsInstanceDataJSON;
                flowDetailsInstanceDataJSON.put("execution_status",this.flowExecutionStatus);
            }
            return flowDetailsInstanceDataJSON;
        }

        @Override
        public String toString() {
            // toJSONObject can return null, and that case is turned into an empty string rather
            // than the text null.
            final JSONObject json = toJSONObject();
            return json != null ? json.toString(): "";
        }

        /**
         * Raised by FlowInstanceData's change-detecting setters and join and association helpers.
         * Nothing in these classes lowers it again, so a reloaded StoredData is the way to start
         * clean.
         */
        public boolean isDataModified() {
            return this.isDataModified;
        }

        public FlowIdentifier getParentProcessFlowAssociatedData() {
            return parentProcessFlowIdentifier;
        }
    }

    /**
     * Identifies a flow instance together with the entity or statement it relates to. It is used
     * for associated entities, associated sub-processes and the parent process link.
     * isDataModified starts false after either constructor and is raised by most setters, but
     * setSignal and setNodeInExecution leave it alone.
     */
    public static class FlowIdentifier {
        Long entityID;
        Long portalID;
        Long flowID;
        Long flowInstanceID;
        Long initiatedStatementID;
        Long nodeInExecution;
        Long connectorInExecution;
        Long currentTransition;
        String entityName;
        String signal;
        String flowName;
        /**
         * Null means the value is unknown. toJSONObject then omits is_sub_process, and the JSON
         * constructor leaves it null again.
         */
        Boolean isSubProcess = null;
        boolean isDataModified = false;

        public FlowIdentifier() {

        }

        /**
         * Snapshots the running instance: the portal comes from MDHThreadLocal for the current
         * thread, the flow id and name from the graph, and the node, connector and transition from
         * the instance's working state. flowGraphData and getConnectorToExecute are both
         * dereferenced, so neither may be null.
         */
        public FlowIdentifier(WorkFlowExecutionIO workFlowExecutionIO, FlowInstanceData flowInstanceData, Long initiatedStatementID) {
            this.entityID = workFlowExecutionIO.entityID;
            this.portalID = MDHThreadLocal.getHelpdesk();
            this.flowID = flowInstanceData.flowGraphData.getId();
            this.flowName = flowInstanceData.getFlowGraphData().getName();
            this.flowInstanceID = flowInstanceData.getFlowInstanceID();
            this.isSubProcess = flowInstanceData.isSubProcessData();
            this.nodeInExecution = flowInstanceData.getNodeInExecution();
            this.connectorInExecution = flowInstanceData.getConnectorToExecute().getId();
            this.currentTransition = flowInstanceData.getCurrentTransitionID();
            this.initiatedStatementID = initiatedStatementID;

            this.entityName = workFlowExecutionIO.currentEntityName;
        }

        /**
         * Reads the keys that toJSONObject writes: statement_id fills initiatedStatementID,
         * flow_builder_name fills flowName and entity fills entityName. Absent or JSON-null keys
         * leave the field null, and isDataModified stays false.
         */
        public FlowIdentifier(JSONObject entityFlowJSON) {
            if(!entityFlowJSON.isNull("flow_instance_id")) {
                this.flowInstanceID = entityFlowJSON.getLong("flow_instance_id");
            }

            if(!entityFlowJSON.isNull("entity_id")) {
                this.entityID = entityFlowJSON.getLong("entity_id");
            }

            if(!entityFlowJSON.isNull("portal_id")) {
                this.portalID = entityFlowJSON.getLong("portal_id");
            }

            if(!entityFlowJSON.isNull("flow_id")) {
                this.flowID = entityFlowJSON.getLong("flow_id");
            }

            if(!entityFlowJSON.isNull("flow_builder_name")) {
                this.flowName = entityFlowJSON.getString("flow_builder_name");
            }

            if(!entityFlowJSON.isNull("statement_id")) {
                this.initiatedStatementID = entityFlowJSON.getLong("statement_id");
            }
            if(!entityFlowJSON.isNull("entity")) {
                this.entityName = entityFlowJSON.getString("entity");
            }
            if(!entityFlowJSON.isNull("is_sub_process")) {
                // optBoolean yields false for a value that is not a boolean, instead of throwing.
                this.isSubProcess = entityFlowJSON.optBoolean("is_sub_process");
            }
            if(!entityFlowJSON.isNull("signal")) {
                this.signal = entityFlowJSON.getString("signal");
            }
            if(!entityFlowJSON.isNull("node_in_execution")) {
                this.nodeInExecution = entityFlowJSON.getLong("node_in_execution");
            }
            if(!entityFlowJSON.isNull("connector_in_execution")) {
                this.connectorInExecution = entityFlowJSON.getLong("connector_in_execution");
            }
            if(!entityFlowJSON.isNull("current_transition_id")) {
                this.currentTransition = entityFlowJSON.getLong("current_transition_id");
            }
        }

        public boolean isDataModified() {
            return this.isDataModified;
        }

        public Long getEntityID() {
            return this.entityID;
        }

        public FlowIdentifier setEntityID(Long entityID) {
            this.entityID = entityID;
            this.isDataModified = true;
            return this;
        }

        public Long getPortalID() {
            return this.portalID;
        }

        public FlowIdentifier setPortalID(Long portalID) {
            this.portalID = portalID;
            this.isDataModified = true;
            return this;
        }

        public Long getFlowID() {
            return this.flowID;
        }

        public FlowIdentifier setFlowID(Long flowID) {
            this.flowID = flowID;
            this.isDataModified = true;
            return this;
        }

        public String getFlowName() {
            return flowName;
        }

        public FlowIdentifier setFlowName(String flowName) {
            this.flowName = flowName;
            this.isDataModified = true;
            return this;
        }

        public Long getFlowInstanceID() {
            return this.flowInstanceID;
        }

        public FlowIdentifier setFlowInstanceID(Long flowInstanceID) {
            this.flowInstanceID = flowInstanceID;
            this.isDataModified = true;
            return this;
        }

        public Long getInitiatedStatementID() {
            return this.initiatedStatementID;
        }

        public FlowIdentifier setInitiatedStatementID(Long initiatedStatementID) {
            this.initiatedStatementID = initiatedStatementID;
            this.isDataModified = true;
            return this;
        }

        public String getEntityName() {
            return this.entityName;
        }

        public FlowIdentifier setEntityName(String entityName) {
            this.entityName = entityName;
            this.isDataModified = true;
            return this;
        }

        public Boolean isSubProcess() {
            return this.isSubProcess;
        }

        public FlowIdentifier setIsSubProcess(Boolean isSubProcess) {
            this.isSubProcess = isSubProcess;
            this.isDataModified = true;
            return this;
        }

        public String getSignal() {
            return this.signal;
        }

        public FlowIdentifier setSignal(String signal) {
            this.signal = signal;
            return this;
        }

        public Long getNodeInExecution() {
            return nodeInExecution;
        }

        public FlowIdentifier setNodeInExecution(Long nodeInExecution) {
            this.nodeInExecution = nodeInExecution;
            return this;
        }

        public Long getConnectorInExecution() {
            return connectorInExecution;
        }

        public Long getCurrentTransition() {
            return currentTransition;
        }

        /**
         * org.json's put removes a key whose value is null, so null fields are simply absent and
         * the JSON constructor reads them back as null. isSubProcess gets an explicit guard, and
         * isDataModified is not written.
         */
        public JSONObject toJSONObject() {
            JSONObject json = new JSONObject();

            json.put("entity", this.entityName);
            json.put("entity_id", this.entityID);
            json.put("flow_instance_id", this.flowInstanceID);
            json.put("statement_id", this.initiatedStatementID);
            json.put("node_in_execution", this.nodeInExecution);
            json.put("connector_in_execution", this.connectorInExecution);
            json.put("current_transition_id", this.currentTransition);
            json.put("flow_id", this.flowID);
            json.put("flow_builder_name", this.flowName);
            json.put("portal_id", this.portalID);
            json.put("signal", this.signal);
            if(this.isSubProcess != null) {
                json.put("is_sub_process", this.isSubProcess);
            }
            return json;
        }
    }
}
