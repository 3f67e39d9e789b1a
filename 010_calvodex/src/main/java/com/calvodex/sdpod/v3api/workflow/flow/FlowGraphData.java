/*
 * Holds one flow's graph in memory: its statements and connectors keyed by id, the main start and
 * end statements, the state statements and an optional auto-association condition. It also keeps
 * flow-level values such as the state field name, mode and a settings JSON. Mutators return this
 * for chaining, and most first call checkAndThrowReadOnlyError, so building has to finish before
 * markAsReadOnly(true) is applied. Lookups find the connector between two statements by port,
 * resolve a transition by its id, and map a state value back to its state statement.
 */
package com.calvodex.sdpod.v3api.workflow.flow;

import com.calvodex.sdpod.v3api.workflow.action.AbstractActionDetail;
import com.calvodex.sdpod.v3api.workflow.condition.WorkFlowCondition;
import com.calvodex.sdpod.v3api.workflow.config.WorkFlowConfig;
import com.calvodex.sdpod.v3api.workflow.config.WorkFlowConfig.ActionType;
import com.calvodex.sdpod.v3api.workflow.config.WorkFlowConfig.WorkFlowInvocationType;
import com.calvodex.sdpod.v3api.workflow.flow.WFStatement.Connector;
import com.calvodex.sdpod.v3api.workflow.flow.WFStatement.EndStatement;
import com.calvodex.sdpod.v3api.workflow.flow.WFStatement.Port;
import com.calvodex.sdpod.v3api.workflow.flow.WFStatement.StartStatement;
import com.calvodex.sdpod.v3api.workflow.flow.WFStatement.State;
import com.calvodex.sdpod.v3api.workflow.flow.WFStatement.TransitionConnector;
import com.calvodex.sdpod.v3api.workflow.flow.WFStatement.VirtualTransition;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.json.JSONObject;

public class FlowGraphData extends AbstractActionDetail<FlowGraphData> {

	protected boolean isSubProcess = false;

	// Statement ID is the key
	protected ConcurrentHashMap<Long, WFStatement> statements = new ConcurrentHashMap<>();
	
	protected ConcurrentHashMap<Long, Connector> flowConnectors = new ConcurrentHashMap<>();
	
	protected StartStatement startStatement;

	protected EndStatement endStatement;

	/**
	 * Keyed by each State's own getId(), as set in addStateStatement, not by its state value.
	 */
	protected ConcurrentHashMap<Long, State> stateStatements = new ConcurrentHashMap<>();

	protected Optional<WorkFlowCondition> autoAssociateCondition = Optional.empty();

	protected String stateFieldName;
	
	protected String flowMode;
	
	protected JSONObject settings;

	public FlowGraphData(String module, Long id) {
		// The dispatcher class comes from the module's flow-builder workflow config for POST_DB
		// invocation. Optional.get() throws NoSuchElementException if the module has no such
		// config.
		super(module, WorkFlowConfig.ActionType.FLOW_BUILDER, WorkFlowConfig.getWorkflowConf(module, WorkFlowConfig.WorkFlowType.FLOW_BUILDER).get().getActionDispatcherClass(ActionType.FLOW_BUILDER, WorkFlowInvocationType.POST_DB));
		this.id = id;
	}

	@Override
	public String toString() {
		StringBuilder str = new StringBuilder();
		// Id, flow mode, sub-process flag and settings are appended only when set, while
		// statements, connectors and the state field name always appear.
		if(this.id != null) {
			str.append("ID : ").append(this.id);
		}
		str.append("\n-- Statements : ").append(statements.toString());

		str.append("\n-- Connectors : ").append(flowConnectors.toString());

		str.append("\n-- StateFieldName : ").append(stateFieldName);
		
		if(this.flowMode != null) {
			str.append(" -- flowMode : ").append(this.flowMode);
		}
		
		if(this.isSubProcess) {
			str.append(" -- isSubProcess : ").append(this.isSubProcess);
		}
		if(this.settings != null) {
			str.append(" -- settings : ").append(this.settings);
		}
		return str.toString();
	}

	@Override
	public FlowGraphData markAsReadOnly(boolean readOnly) {
		// Sets the flag here first, then passes the same value to every statement, every connector
		// and the condition if present, so passing false clears it on them as well.
		this.readOnly = readOnly;
		
		// Side-effects
		statements.values().forEach(statement -> statement.markAsReadOnly(readOnly));
		
		flowConnectors.values().forEach(connector -> connector.markAsReadOnly(readOnly));
		
		autoAssociateCondition.ifPresent(workFlowCondition -> workFlowCondition.markAsReadOnly(readOnly));
		
		return this;
	}
	
	// Statements
	
	public Map<Long, WFStatement> getStatements() {
		// Read-only view over the live map, so later addStatement calls show through it.
		return Collections.unmodifiableMap(statements);
	}

	public FlowGraphData addStatement(Long id, WFStatement statement) {
		checkAndThrowReadOnlyError();
		statements.put(id, statement);
		
		return this;
	}
	
	public WFStatement getStatement(Long id) {
		// ConcurrentHashMap does not accept null keys, so a null id is answered with null instead
		// of being looked up.
		if(id != null) {
			return statements.get(id);
		}
		return null;
	}

	// Flow Connectors
	
	public Map<Long, Connector> getFlowConnectors() {
		return Collections.unmodifiableMap(flowConnectors);
	}

	public FlowGraphData addFlowConnector(Long id, Connector connector) {
		checkAndThrowReadOnlyError();
		flowConnectors.put(id, connector);
		
		return this;
	}
	
	public Connector getFlowConnector(Long id) {
		if(id != null) {
			return flowConnectors.get(id);
		}
		return null;
	}

	// Main start/end statements
	
	public FlowGraphData addMainStartStatement(StartStatement startStatement) {
		checkAndThrowReadOnlyError();
		this.startStatement = startStatement;
		
		return this;
	}
	
    public StartStatement getStartStatement() {
		return startStatement;
	}

	public FlowGraphData addEndStatement(EndStatement endStatement) {
		checkAndThrowReadOnlyError();
		this.endStatement = endStatement;
		
		return this;
	}
	
	public EndStatement getEndStatement() {
		return endStatement;
	}

	// State Statements
	
	public Map<Long, State> getAllStateStatements() {
		return Collections.unmodifiableMap(stateStatements);
	}

	public FlowGraphData addStateStatement(State stateStatement) {
		checkAndThrowReadOnlyError();
		// A second State with the same id replaces the first.
		stateStatements.put(stateStatement.getId(), stateStatement);
		
		return this;
	}

	public State getStateStatementForEntity(Long statementID) {
		return stateStatements.get(statementID);
	}

	public Optional<State> getStateStatementForRefEntityValue(Long stateID) {
		// Matches on the state value rather than the statement id. If several states share a
		// value, which one is returned is not fixed, because the order of the map's values is
		// unspecified.
		return stateStatements.values().stream().filter(state -> state.getStateValue().equals(stateID)).findFirst();
	}
	
	public List<Long> getAllValuesFromStateStatements() {
		// Returns null, not an empty list, when no state field is set. With a field set but no
		// states added, the list is empty.
		if(stateFieldName != null) {
			return stateStatements.values().stream().map(state -> state.getStateValue()).collect(Collectors.toList());
		}
		return null;
	}

	// Auto association condition
	
	public Optional<WorkFlowCondition> getAutoAssociationCondition() {
		return this.autoAssociateCondition;
	}

	public FlowGraphData addAutoAssociationCondition(WorkFlowCondition condition) {
		checkAndThrowReadOnlyError();
		// Passing null resets the condition to an empty Optional.
		this.autoAssociateCondition = Optional.ofNullable(condition);
		
		return this;
	}
	
	// Utils

	public Optional<Connector> getConnectorBetweenStatements(WFStatement source, WFStatement target) {
		
		// Uses the default ports, from the source's OUTPUT to the target's INPUT.
		return getConnectorBetweenStatements(source, WFStatement.DEFAULT_PORTS.OUTPUT, target, WFStatement.DEFAULT_PORTS.INPUT);
	}

	public Optional<Connector> getConnectorBetweenStatements(WFStatement sourceStatement, Port sourcePort, WFStatement targetStatement, Port targetPort) {
		
		Optional<List<Connector>> outGoingSourceConnectors = sourceStatement.getOutgoingConnectors(sourcePort);
		// A source port with no outgoing connectors yields an empty result.
		if (!outGoingSourceConnectors.isPresent()) {
			return Optional.empty();
		}
		
		Predicate<? super Connector> matchesTargetStatementAndPort = connector -> connector.getTargetStatement().equals(targetStatement) && connector.getTargetPort().equals(targetPort);
		
		// Both target statement and target port must match. If several connectors qualify, findAny
		// may return any one of them.
		Optional<Connector> result = outGoingSourceConnectors.get().stream().filter(matchesTargetStatementAndPort).map(connector -> {
			
			// The source's connector list can hold a transition whose recorded source is another
			// statement. Such a transition is wrapped in a VirtualTransition that carries the
			// requested source, so the caller gets a connector starting at sourceStatement. Other
			// connector types are returned as stored.
			if (connector instanceof TransitionConnector && !connector.getSourceStatement().equals(sourceStatement)) {
				return new VirtualTransition((TransitionConnector) connector, sourceStatement);
			}
			
			return connector;
		}).findAny();							
				
		return result;
	}

	public boolean isSubProcess() {
		return isSubProcess;
	}

	public FlowGraphData setSubProcess(boolean subProcess) {
		checkAndThrowReadOnlyError();
		this.isSubProcess = subProcess;
		
		return this;
	}

	public String getFlowMode() {
		return this.flowMode;
	}

	public FlowGraphData setFlowMode(String mode) {
		this.flowMode = mode;
		
		return this;
	}
	
	public Optional<TransitionConnector> getTransitionConnector(Long transitionID) {
		
		if (transitionID == null) {
			return Optional.empty();
		}
		
		// Only non-auto connectors are considered, and each is cast to TransitionConnector. This
		// relies on every non-auto connector being one, since another type would raise
		// ClassCastException.
		return flowConnectors.values().stream()
			.filter(connector -> !connector.isAuto() && transitionID.equals(((TransitionConnector)connector).getTransitionID()))
			.map(c -> (TransitionConnector)c)
			.findFirst();
	}

	public String getStateFieldName() {
		return stateFieldName;
	}

	public boolean hasStateField() {
		return stateFieldName != null;
	}

	public FlowGraphData setStateFieldName(String stateFieldName) {
		checkAndThrowReadOnlyError();
		this.stateFieldName = stateFieldName;
		
		return this;
	}

	public FlowGraphData updateSettings(String settingName, Object value) {
		checkAndThrowReadOnlyError();
		// Settings are created lazily on the first update, so a flow with no settings keeps null
		// here until then.
		if(settings == null) {
			settings = new JSONObject();
		}
		this.settings.put(settingName, value);
		
		return this;
	}

	public FlowGraphData addSettingsJSON(JSONObject settingsJSON) {
		checkAndThrowReadOnlyError();
		// Replaces the whole settings object with the passed reference, so later updateSettings
		// calls write into that same JSONObject.
		this.settings = settingsJSON;
		return this;
	}

	public Optional<Boolean> getApplyOnlyFlowApprovalSetting() {
		// isNull is true both for a missing key and for an explicit JSON null, so either gives
		// empty. getBoolean accepts a boolean or the strings true and false, and throws
		// JSONException for any other value.
		if(settings != null && !settings.isNull("apply_only_flow_approval")) {
			return Optional.of(settings.getBoolean("apply_only_flow_approval"));
		}
		return Optional.empty();
	}
	
	public Optional<Boolean> getAssignTechAfterApprovalSetting() {
		// Follows the same rules as the apply_only_flow_approval setting, read from the
		// assign_tech_after_approval key.
		if(settings != null && !settings.isNull("assign_tech_after_approval")) {
			return Optional.of(settings.getBoolean("assign_tech_after_approval"));
		}
		return Optional.empty();
	}
}
