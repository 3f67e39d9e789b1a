/*
 * Buffers connector execution history for one flow instance in memory and writes it to the history
 * table that the flow builder config names. After a statement runs, the static
 * storeConnectorExecutionHistory decides whether the traversed connector gets a new record or an
 * update of a pending one, and records it on the ConnectorExecutionHistory returned by
 * FlowInstanceData.getExecutionHistory. New records go to one list; updates for rows that are only
 * in the database go to another. persistToDb inserts the first list and applies the second to the
 * newest stored row of each connector. bulkUpdateExecutionStatusByTargetStatementID closes pending
 * histories for target statements, in memory when they are still buffered and in the database
 * otherwise. Time spent comes from a reflectively loaded bridge and is zero outside a service desk
 * build.
 */
package com.calvodex.sdpod.v3api.workflow.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.util.AeSdpBridgeInterface;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.workflow.WFLogger;
import com.calvodex.sdpod.v3api.workflow.WorkFlowExecutionIO;
import com.calvodex.sdpod.v3api.workflow.action.ActionResult;
import com.calvodex.sdpod.v3api.workflow.config.FlowBuilderConfig;
import com.calvodex.sdpod.v3api.workflow.flow.ConnectorExecutionResult;
import com.calvodex.sdpod.v3api.workflow.flow.FlowExecutionStatus;
import com.calvodex.sdpod.v3api.workflow.flow.FlowInstanceData;
import com.calvodex.sdpod.v3api.workflow.flow.WFStatement;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.logging.Level;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.json.JSONObject;

/**
 * An instance holds inserts and updates for a single flow instance until persistToDb writes them.
 * Writing does not empty the buffers; clearAllWorkFlowExecutions does that.
 */
public class ConnectorExecutionHistory {

    private static final WFLogger WF_LOGGER = WFLogger.getLogger(ConnectorExecutionHistory.class.getSimpleName());

    /**
     * Written as MANUAL_TRANSITION_PERFORMED_BY, and only on inserted rows that have a manual
     * transition end time.
     */
    private final long performedBy;
    /**
     * Details for new history rows, written in one add call by executeInsertions. In-memory
     * updates also land here while a detail is still unpersisted.
     */
    private final ArrayList<ConnectorExecutionHistoryDetail> workflowExecutionsToBeAdded;
    /**
     * Updates for connectors with no buffered detail, so their row is expected in the database.
     * executeUpdates matches them by connector id.
     */
    private final ArrayList<ConnectorExecutionHistoryDetail> workflowExecutionsToBeUpdated;
    private final FlowBuilderConfig flowBuilderConfig;
    /**
     * Set by storeConnectorExecutionHistory only when it receives a start time.
     * recordNewExecutionHistory reads it only when its caller allows the fallback.
     */
    private Long lastNodeExecutionStartTime;
    private Long flowInstanceId; //non-final
    /**
     * Cache of stored history rows for this flow instance. getFlowExecutionsHistoryDO loads it at
     * most once, on first use.
     */
    private DataObject flowExecutionsHistoryDO;
    /**
     * Read by calculateTimeSpent, which takes the site and group ids from the bindings' new entity
     * object.
     */
    private WorkFlowExecutionIO workFlowExecutionIO;

    /**
     * lastNodeExecutionStartTime starts as null, so the fallback in recordNewExecutionHistory
     * yields null until a start time has been stored.
     */
    public ConnectorExecutionHistory(Long flowInstanceId, long performedBy, FlowBuilderConfig flowBuilderConfig, WorkFlowExecutionIO workFlowExecutionIO) {
        this.flowInstanceId = flowInstanceId;
        this.performedBy = performedBy;
        this.workflowExecutionsToBeAdded = new ArrayList<>();
        this.workflowExecutionsToBeUpdated = new ArrayList<>();
        this.flowBuilderConfig = flowBuilderConfig;
        this.lastNodeExecutionStartTime = null;
        this.workFlowExecutionIO = workFlowExecutionIO;
    }

    /**
     * Any Exception in here is logged and swallowed, so a history failure does not reach the flow
     * execution. originalSourceStatement, when given, replaces the connector's own source
     * statement in the record. nodeExecutionStartTime, when given, is also kept on the instance
     * for later calls.
     */
    public static void storeConnectorExecutionHistory(WorkFlowExecutionIO workFlowExecutionIO, FlowInstanceData flowInstanceData,
                                                      ActionResult statementActionResult,
                                                      WFStatement.Connector executedConnector, WFStatement.Connector prevExecutedConnector,
                                                      WFStatement originalSourceStatement, Long nodeExecutionStartTime) {
        try {
            WFStatement waitingOnStatement = flowInstanceData.getWaitingOnStatement();
            // On a FORK or JOIN several branches can be waiting at once. The later waiting check
            // then uses the set of forked statement ids instead of the single waiting statement.
            boolean isForkedPath = waitingOnStatement != null && Arrays.asList(WFStatement.STATEMENT_TYPES.FORK, WFStatement.STATEMENT_TYPES.JOIN).contains(waitingOnStatement.getStatementType());
            // Stays true unless a pending stored row is found below, in which case the existing
            // row is updated instead of a new one being added.
            boolean isInitialTrigger = true;
            FlowBuilderConfig flowBuilderConfig = (FlowBuilderConfig) workFlowExecutionIO.entityWorkFlowConfig;
            String historyTable = flowBuilderConfig.getExecutionHistoryTableName();
            // Only history already loaded into the flow instance's data object is consulted. If
            // that table is absent, the execution counts as an initial trigger.
            if (flowInstanceData.getFlowInstanceDO().isPresent() && flowInstanceData.getFlowInstanceDO().get().containsTable(historyTable)) {
                DataObject executionHistory = flowInstanceData.getFlowInstanceDO().get();
                List<Long> executionStatuses = new ArrayList<>();
                executionStatuses.addAll(FlowExecutionStatus.getPendingExecutionStatusIds());
                executionStatuses.addAll(FlowExecutionStatus.getFailureExecutionStatusIds());
                Criteria statementCrit = new Criteria(Column.getColumn(historyTable, "TARGET_STATEMENT_ID"), executedConnector.getTargetStatement().getId(), QueryConstants.EQUAL);
                // Matches stored rows for the same target statement that are either pending or
                // failed. A pending match turns this into an update, while a failed match keeps
                // isInitialTrigger true, so a re-run after a failure gets a fresh row.
                Criteria pendingStatusCrit = new Criteria(Column.getColumn(historyTable, "EXECUTION_STATUS"), executionStatuses.toArray(), QueryConstants.IN);
                Row row = executionHistory.getRow(historyTable, statementCrit.and(pendingStatusCrit));
                if (row != null) {
                    isInitialTrigger = !FlowExecutionStatus.getPendingExecutionStatusIds().contains(row.getLong("EXECUTION_STATUS"));
                    // When the executed connector's id does not resolve in the current flow graph,
                    // the connector recorded in the stored row is looked up instead. That lookup
                    // may return null, which the next check handles.
                    if (flowInstanceData.getFlowGraphData().getFlowConnector(executedConnector.getId()) == null) {
                        executedConnector = flowInstanceData.getFlowGraphData().getFlowConnector(row.getLong("CONNECTOR_ID"));
                    }
                }
            }

            // Connectors that cannot be resolved, have no source statement, or start at a VOID
            // statement are never recorded.
            if (executedConnector == null || executedConnector.getSourceStatement() == null || WFStatement.STATEMENT_TYPES.VOID.equals(executedConnector.getSourceStatement().getStatementType())) {
                WF_LOGGER.logFine("Executed connector is not present in graph. Connector might be deleted or could be virtual connector");
                return;
            }
            WFStatement sourceStatement = originalSourceStatement != null ? originalSourceStatement : executedConnector.getSourceStatement();
            WFStatement executedStatement = executedConnector.getTargetStatement();
            Long performedById = workFlowExecutionIO.loginUserID;
            ConnectorExecutionHistory executionHistory = flowInstanceData.getExecutionHistory(flowInstanceData.getFlowInstanceID(), performedById, (FlowBuilderConfig) workFlowExecutionIO.entityWorkFlowConfig, workFlowExecutionIO);
            // Only a non-null value overwrites the stored start time, so an earlier value survives
            // calls that pass null.
            if (nodeExecutionStartTime != null) {
                executionHistory.lastNodeExecutionStartTime = nodeExecutionStartTime;
            }
            JSONObject additionalInfo = executionHistory.getAdditionInfoJSON(executedConnector, isInitialTrigger, statementActionResult);
            // True when the flow is still paused at the statement just executed. For forked paths
            // this means the statement id is in the waiting set.
            boolean isFlowWaitingOnCurrentStatement = isForkedPath ? (flowInstanceData.getWaitingOnForkedStatementIds().isPresent() && flowInstanceData.getWaitingOnForkedStatementIds().get().contains(executedStatement.getId()))
                    : executedStatement.equals(waitingOnStatement);
            ConnectorExecutionResult executionResult = executedStatement.getStatementType().constructConnectorExecutionResultAfterExecution(statementActionResult, additionalInfo, isFlowWaitingOnCurrentStatement, isInitialTrigger);
            // A non-initial trigger is written as an update only once the flow has moved past the
            // statement. While the flow still waits there, nothing is recorded.
            if (isInitialTrigger) {
                // Auto connectors get no manual transition end time, which leaves every manual
                // transition column of the inserted row null.
                Long manualTransitionEndTime = executedConnector.isAuto() ? null : System.currentTimeMillis();
                // false disables the fallback to lastNodeExecutionStartTime. A null start time
                // therefore becomes the current time in the detail constructor.
                executionHistory.recordNewExecutionHistory(executedConnector, prevExecutedConnector, executionResult, sourceStatement, executedStatement, manualTransitionEndTime, nodeExecutionStartTime, false);
            } else if (!isFlowWaitingOnCurrentStatement) {
                executionHistory.recordExecutionHistoryUpdate(executedConnector, executedConnector.getTargetStatement().getId(), executionResult);
            }
        } catch (Exception e) {
            WF_LOGGER.logSevere("Exception occurred while storing connector execution history.", e);
        }
    }

    /**
     * The caller's statementIds list is modified, so it must be mutable. The returned ids cover
     * only connectors updated in the database, not those updated in memory.
     */
    public static List<Long> updateConnectorExecutionHistoryForStatements(WorkFlowExecutionIO workFlowExecutionIO, FlowInstanceData flowInstanceData, List<Long> statementIds, FlowExecutionStatus flowExecutionStatus) {
        FlowBuilderConfig flowBuilderConfig = (FlowBuilderConfig) workFlowExecutionIO.entityWorkFlowConfig;
        ConnectorExecutionHistory executionHistory = flowInstanceData.getExecutionHistory(flowInstanceData.getFlowInstanceID(), workFlowExecutionIO.loginUserID,
                flowBuilderConfig, workFlowExecutionIO);
        return executionHistory.bulkUpdateExecutionStatusByTargetStatementID(statementIds, flowExecutionStatus, null);
    }

    /**
     * Builds the execution details only for an initial trigger; for a later trigger an empty
     * object is returned. A non-auto connector is cast to TransitionConnector, so every non-auto
     * connector reaching here must be one.
     */
    public JSONObject getAdditionInfoJSON(WFStatement.Connector executedConnector, boolean isInitialTrigger, ActionResult statementActionResult) {
        JSONObject additionalInfo = new JSONObject();
        if (isInitialTrigger) {
            if (!executedConnector.isAuto()) {
                additionalInfo.put("link_name", ((WFStatement.TransitionConnector) executedConnector).getTransitionName());
            }
            if (statementActionResult != null) {
                // A failed action stores its message as error_message even when it is null or
                // empty. A successful action stores message only when it has text.
                if (statementActionResult.isActionFailed) {
                    additionalInfo.put("error_message", statementActionResult.actionResultMessage);
                } else if (statementActionResult.actionResultMessage != null && !statementActionResult.actionResultMessage.isEmpty()) {
                    additionalInfo.put("message", statementActionResult.actionResultMessage);
                }
            }

            WFStatement.Port sourcePort = executedConnector.getSourcePort();
            if (sourcePort != null) {
                if (sourcePort instanceof WFStatement.FieldPort) {
                    // The double-brace form creates an anonymous JSONObject subclass whose
                    // initializer fills the two keys.
                    JSONObject sourcePortInfo = new JSONObject() {{
                        put("display_name", ((WFStatement.FieldPort) sourcePort).getFieldDisplayName());
                        put("value", sourcePort.getPortValue());
                    }};
                    additionalInfo.put("source_port", sourcePortInfo);
                } else if (sourcePort instanceof WFStatement.DEFAULT_PORTS && !WFStatement.DEFAULT_PORTS.OUTPUT.equals(sourcePort)) {
                    JSONObject sourcePortInfo = new JSONObject() {{
                        put("is_default", true);
                        put("value", sourcePort.getPortValue());
                    }};
                    WFStatement sourceStatement = executedConnector.getSourceStatement();
                    // On a switch's DEFAULT port, display_name is added only when the default
                    // option was renamed. For example, "Other" is stored, while "default" matches
                    // DEFAULT.name() ignoring case and is omitted.
                    if (WFStatement.STATEMENT_TYPES.SWITCH.equals(sourceStatement.getStatementType()) && WFStatement.DEFAULT_PORTS.DEFAULT.equals(sourcePort)) {
                        String defaultOptionName = ((WFStatement.SwitchStatement) sourceStatement).getDefaultOption();
                        if (defaultOptionName != null && !WFStatement.DEFAULT_PORTS.DEFAULT.name().equalsIgnoreCase(defaultOptionName)) {
                            sourcePortInfo.put("display_name", defaultOptionName);
                        }
                    }
                    additionalInfo.put("source_port", sourcePortInfo);
                }
            }

            WFStatement.Port targetPort = executedConnector.getTargetPort();
            // Only default target ports other than INPUT are recorded, so field target ports never
            // produce target_port.
            if (targetPort instanceof WFStatement.DEFAULT_PORTS && !WFStatement.DEFAULT_PORTS.INPUT.equals(targetPort)) {
                JSONObject targetPortInfo = new JSONObject() {{
                    put("is_default", true);
                    put("value", targetPort.getPortValue());
                }};
                additionalInfo.put("target_port", targetPortInfo);
            }
        }
        return additionalInfo;
    }

    /**
     * Only the id changes. Buffered details and the cached history data object are kept as they
     * are.
     */
    public void setFlowInstanceId(Long flowInstanceId) {
        if (!Objects.equals(this.flowInstanceId, flowInstanceId)) {
            this.flowInstanceId = flowInstanceId;
        }
    }

    /**
     * The start time is chosen in order: the explicit value, then lastNodeExecutionStartTime if
     * canUsePrevExecutionStartTime, then null. The constructor turns null into the current time.
     */
    public void recordNewExecutionHistory(WFStatement.Connector connector, WFStatement.Connector previousConnector,
    									  ConnectorExecutionResult executionResult, WFStatement sourceStatement, 
    									  WFStatement targetStatement, Long manualTransitionEndTime, Long nodeExecutionStartTime, boolean canUsePrevExecutionStartTime) {
    	Long finalNodeExecutionStartTime = nodeExecutionStartTime;
    	if (finalNodeExecutionStartTime == null && canUsePrevExecutionStartTime) {
    		finalNodeExecutionStartTime = this.lastNodeExecutionStartTime;
    	}
    	
        ConnectorExecutionHistoryDetail workflowExecution = new ConnectorExecutionHistoryDetail(connector, executionResult, previousConnector, sourceStatement, targetStatement, manualTransitionEndTime, finalNodeExecutionStartTime);
        // Nothing reaches the database until persistToDb. The constructor may still read the
        // previous connector's end time from the database.
        workflowExecutionsToBeAdded.add(workflowExecution);
    }

	/**
	 * The lookup uses the connector id when a connector is given, otherwise the target statement
	 * id. If nothing is found and no connector was given, the update is dropped.
	 */
	public void recordExecutionHistoryUpdate(WFStatement.Connector connector, Long targetStatementID, ConnectorExecutionResult executionResult) {
        Optional<ConnectorExecutionHistoryDetail> existingExecutionDetail = (connector != null) ? getExecutionDetailFromConnectorId(connector.getId()) : ((targetStatementID != null) ? getExecutionDetailFromStatementId(targetStatementID) : Optional.empty());
        if (existingExecutionDetail.isPresent()) {
            ConnectorExecutionHistoryDetail existingDetail = existingExecutionDetail.get();
            JSONObject existingAddnInfo = existingDetail.executionResult.getAdditionalInfo();
            if (existingAddnInfo != null && !existingAddnInfo.isEmpty()) {
                // Old keys are copied into the new result and win over new keys with the same
                // name. The new result must therefore carry a non-null additional info object
                // whenever the old one has entries.
                existingAddnInfo.keySet().forEach(key -> executionResult.getAdditionalInfo().put(key, existingAddnInfo.get(key)));
            }
            existingDetail.executionResult = executionResult;
            // A still-pending result clears the end time. For example, a detail queued for insert
            // then writes null END_TIME and TIME_SPENT.
            existingDetail.endTime = (executionResult.getStatus().isPendingStatus()) ? null : System.currentTimeMillis();
        } else if (connector != null) {
            // Only the connector id, result and end time of this detail are used later.
            // executeUpdates reads START_TIME from the stored row, not from here.
            ConnectorExecutionHistoryDetail workflowExecution = new ConnectorExecutionHistoryDetail(connector, executionResult, null, null, null, null, null);
            workflowExecutionsToBeUpdated.add(workflowExecution);
        }
    }

    /**
     * Returns 0 when either time is null, outside a service desk build, or when any exception
     * occurs. Otherwise the bridge computes the duration using the site and group found on the
     * entity.
     */
    private long calculateTimeSpent(Long startTime, Long endTime) {
    	long timeSpent = 0L;
        if (startTime != null && endTime != null) {
            try {
            	if (!ServiceDeskUtil.getInstance().isServiceDeskBuild()) {
					return 0L;
				}
                // The bridge class is loaded and instantiated by name on every call.
                AeSdpBridgeInterface sdpBridge = (AeSdpBridgeInterface) Class.forName("com.adventnet.servicedesk.utils.AeSdpBridgeImpl").newInstance();
				Long siteId = null;
				Long groupId = null;

				// Site and group ids stay null unless a site field name is configured and the new
				// entity object is non-empty. Each id is taken only from a nested object that has
				// an "id" key.
				if (flowBuilderConfig.getSiteFieldName() != null
					&& workFlowExecutionIO != null
					&& workFlowExecutionIO.bindings != null
					&& !workFlowExecutionIO.bindings.getNewEntityObject().isEmpty()) {
					JSONObject siteObject =
						workFlowExecutionIO.bindings.getNewEntityObject()
							.optJSONObject(flowBuilderConfig.getSiteFieldName());
					if (siteObject != null && siteObject.has("id")) {
						siteId = siteObject.getLong("id");
					}
					JSONObject groupObject =
						workFlowExecutionIO.bindings.getNewEntityObject()
							.optJSONObject(flowBuilderConfig.getGroupFieldName());
					if (groupObject != null && groupObject.has("id")) {
						groupId = groupObject.getLong("id");
					}
				}

                return sdpBridge.getTimeDuration(startTime, endTime, siteId, groupId, false, false, false);
            }
            catch (Exception e) {
            	WF_LOGGER.logSevere("Exception occurred while calculating time spent for connector execution history.", e);
            }
        }
		return timeSpent;
    }

    /**
     * Replaces the result of every buffered detail in both lists whose status is pending.
     * Non-pending details keep theirs, and endTime is left as it was.
     */
    public void updateExecutionResultForWorkFlowExecutions(ConnectorExecutionResult connectorExecutionResult) {
        workflowExecutionsToBeAdded.forEach(connectorExecutionHistoryDetail -> {
            if (connectorExecutionHistoryDetail.executionResult.getStatus().isPendingStatus()) {
                connectorExecutionHistoryDetail.executionResult = connectorExecutionResult;
            }
        });
        workflowExecutionsToBeUpdated.forEach(connectorExecutionHistoryDetail -> {
            if (connectorExecutionHistoryDetail.executionResult.getStatus().isPendingStatus()) {
                connectorExecutionHistoryDetail.executionResult = connectorExecutionResult;
            }
        });
    }

    /**
     * Picks the detail with the earliest node execution start time across both lists. The
     * constructor never leaves that time null; returns null only when both lists are empty.
     */
    public ConnectorExecutionResult getFirstExecutedConnectorResult() {
        ConnectorExecutionHistoryDetail executionHistoryDetail = Stream.concat(workflowExecutionsToBeAdded.stream(), workflowExecutionsToBeUpdated.stream())
                .min(Comparator.comparing(detail -> detail.nodeExecutionStartTime)).orElse(null);
        if (executionHistoryDetail != null) {
            return executionHistoryDetail.executionResult;
        }
        return null;
    }

    /**
     * lastNodeExecutionStartTime and the cached history data object survive this call.
     */
    public void clearAllWorkFlowExecutions() {
        workflowExecutionsToBeAdded.clear();
        workflowExecutionsToBeUpdated.clear();
    }

    /**
     * The insert list is searched before the update list. With duplicates, findAny returns any one
     * of the matches.
     */
    private Optional<ConnectorExecutionHistoryDetail> getExecutionDetailFromConnectorId(Long connectorId) {
        Optional<ConnectorExecutionHistoryDetail> existingExecutionDetail = workflowExecutionsToBeAdded.stream().filter(historyDetail -> historyDetail.connectorId == connectorId).findAny();
        if (!existingExecutionDetail.isPresent()) {
            existingExecutionDetail = workflowExecutionsToBeUpdated.stream().filter(historyDetail -> historyDetail.connectorId == connectorId).findAny();
        }
        return existingExecutionDetail;
    }

    /**
     * Details in the update list carry no target statement id, so only a null id could match them
     * here.
     */
    private Optional<ConnectorExecutionHistoryDetail> getExecutionDetailFromStatementId(Long statementID) {
        Optional<ConnectorExecutionHistoryDetail> existingExecutionDetail = workflowExecutionsToBeAdded.stream().filter(historyDetail -> Objects.equals(historyDetail.targetStatementId, statementID)).findAny();
        if (!existingExecutionDetail.isPresent()) {
            existingExecutionDetail = workflowExecutionsToBeUpdated.stream().filter(historyDetail -> Objects.equals(historyDetail.targetStatementId, statementID)).findAny();
        }
        return existingExecutionDetail;
    }

    /**
     * A buffered detail wins even if its end time is null because it is still pending. Otherwise
     * the end time comes from the last stored row for the connector in the cached data object.
     * Returns null when there is no row or the lookup fails.
     */
    private Long getConnectorExecutionEndTime(Long connectorId) {
        Optional<ConnectorExecutionHistoryDetail> executionHistoryDetail = getExecutionDetailFromConnectorId(connectorId);
        if (executionHistoryDetail.isPresent()) {
            return executionHistoryDetail.get().endTime;
        }

        try {
            String executionHistoryTableName = flowBuilderConfig.getExecutionHistoryTableName();
            Criteria connectorCriteria = new Criteria(Column.getColumn(executionHistoryTableName, "CONNECTOR_ID"), connectorId, QueryConstants.EQUAL);
            DataObject flowExecutionsDO = getFlowExecutionsHistoryDO();
            Row connectorRow = flowExecutionsDO.getDataObject(executionHistoryTableName, connectorCriteria).getLastRow(executionHistoryTableName);
            if (connectorRow == null) {
                return null;
            }
            return connectorRow.getLong("END_TIME");
        } catch (Exception e) {
            WF_LOGGER.logSevere("Exception occurred while fetching workflow execution history DO to get end time of the Connector " + connectorId, e);
            return null;
        }
    }

    /**
     * Loaded lazily with the flow instance id current at first use.
     */
    private DataObject getFlowExecutionsHistoryDO() throws Exception {
        if (flowExecutionsHistoryDO == null) {
            flowExecutionsHistoryDO = FlowBuilderUtil.getExecutionHistoryDO(flowBuilderConfig.getExecutionHistoryTableName(), flowInstanceId);
        }
        return flowExecutionsHistoryDO;
    }

    /**
     * Insertions run first; if they throw, updates are skipped. Neither step clears the buffers.
     */
    public void persistToDb() throws Exception {
        executeInsertions();
        executeUpdates();
    }

    /**
     * A detail whose row cannot be built is logged and left out. The remaining rows are still
     * added in a single call.
     */
    private void executeInsertions() throws Exception {
        if (workflowExecutionsToBeAdded.isEmpty()) {
            return;
        }
        DataObject wfExecutionDataObject = DataAccessUtil.getInstance().constructDataObject();
        workflowExecutionsToBeAdded.forEach(connectorExecutionHistoryDetail -> {
            try {
                Row wfExecutionRow = connectorExecutionHistoryDetail.getAsRowForInsertQuery(flowBuilderConfig.getExecutionHistoryTableName());
                wfExecutionDataObject.addRow(wfExecutionRow);
            } catch (Exception e) {
                WF_LOGGER.logSevere("Exception while trying to persist workflow execution history.", e);
            }
        });

        DataAccessUtil.getInstance().add(wfExecutionDataObject);
    }

    private void executeUpdates() throws Exception {
        if (workflowExecutionsToBeUpdated.isEmpty()) {
            return;
        }
        String executionHistoryTableName = flowBuilderConfig.getExecutionHistoryTableName();
        // Several queued details for one connector resolve to the same stored row and are applied
        // in queue order, so the last one's values end up in the row.
        Long[] connectorIdsToBeUpdated = workflowExecutionsToBeUpdated.stream().map(connectorExecutionHistoryDetail -> connectorExecutionHistoryDetail.connectorId).toArray(Long[]::new);
        Criteria flowInstanceCriteria = new Criteria(Column.getColumn(executionHistoryTableName, "FLOW_INSTANCE_ID"),flowInstanceId,QueryConstants.EQUAL);
        Criteria connectorCriteria = new Criteria(Column.getColumn(executionHistoryTableName, "CONNECTOR_ID"), connectorIdsToBeUpdated, QueryConstants.IN);
        DataObject existingWorkflowExecutions = DataAccessUtil.getInstance().get(executionHistoryTableName, connectorCriteria.and(flowInstanceCriteria));

        // The false argument makes the order descending, which the loop below relies on.
        existingWorkflowExecutions.sortRows(executionHistoryTableName,
                new SortColumn(Column.getColumn(executionHistoryTableName, "EXECUTION_HISTORY_ID"), false));
        Map<Long, Row> rowsToBeUpdatedMap = new HashMap<>();

        // Rows are sorted newest first, so only the latest row per connector is kept
        existingWorkflowExecutions.getRowsAsStream(executionHistoryTableName).forEachOrdered(row -> {
            long connectorId = row.getLong("CONNECTOR_ID");
            if (!rowsToBeUpdatedMap.containsKey(connectorId)) {
                rowsToBeUpdatedMap.put(connectorId, row);
            }
        });

        workflowExecutionsToBeUpdated.forEach(connectorExecutionHistoryDetail -> {
            Row rowToBeUpdated = rowsToBeUpdatedMap.get(connectorExecutionHistoryDetail.connectorId);

            // A queued update with no stored row for its connector in this flow instance is logged
            // and skipped, not inserted.
            if (rowToBeUpdated == null) {
                WF_LOGGER.log(Level.SEVERE, "Unable to find the connectorExecutionHistory for the connectorId :: {0}", new Object[]{connectorExecutionHistoryDetail.connectorId});
                return;
            }

            connectorExecutionHistoryDetail.updateRowForUpdateQuery(rowToBeUpdated);
            try {
                existingWorkflowExecutions.updateRow(rowToBeUpdated);
            } catch (Exception e) {
                WF_LOGGER.logSevere("Exception while trying to persist workflow execution history.", e);
            }
        });
        // All changed rows are written in one update call.
        DataAccessUtil.getInstance().update(existingWorkflowExecutions);
    }

    /**
     * For example, with ids [10, 20] where 10 is still buffered, 10 is updated in memory and only
     * 20 is queried. The returned list holds the connectors of 20's pending rows. Any exception
     * outside the per-row catch aborts the database part and returns the ids collected so far.
     */
    public List<Long> bulkUpdateExecutionStatusByTargetStatementID(List<Long> statementIds, FlowExecutionStatus executionStatus, JSONObject additionalInfo) {
        List<Long> updatedConnectorIds = new ArrayList<>();
        try {
            ConnectorExecutionResult connectorExecutionResult = ConnectorExecutionResult.getConnectorExecutionResult(executionStatus, additionalInfo);

            // Histories not yet persisted are updated in memory; the remaining statements are updated in the database.
            List<Long> historiesYetToBePersisted = statementIds.stream().filter(statementId -> getExecutionDetailFromStatementId(statementId).isPresent()).collect(Collectors.toList());
            // Passing a null connector forces the lookup by statement id. Only one buffered detail
            // per statement is updated, even if several target it.
            historiesYetToBePersisted.forEach(statementId -> recordExecutionHistoryUpdate(null, statementId, connectorExecutionResult));
            statementIds.removeAll(historiesYetToBePersisted);

            String executionHistoryTableName = flowBuilderConfig.getExecutionHistoryTableName();
            // Only pending rows are fetched, so completed or failed history for these statements
            // is left untouched.
            DataObject statementsDO = FlowBuilderUtil.getConnectorExecutionData(executionHistoryTableName, statementIds, this.flowInstanceId, FlowExecutionStatus.getPendingExecutionStatusIds());
            statementsDO.getRowsAsStream(executionHistoryTableName).forEach(connectorExecutionRow -> {
                try {
                    long connectorId = connectorExecutionRow.getLong("CONNECTOR_ID");
                    updatedConnectorIds.add(connectorId);
                    long startTime = connectorExecutionRow.getLong("START_TIME");
                    long endTime = System.currentTimeMillis();
                    // Here the caller's keys overwrite stored keys with the same name, the reverse
                    // of the in-memory merge in recordExecutionHistoryUpdate.
                    final JSONObject addnInfo = new JSONObject(Optional.ofNullable(connectorExecutionRow.getString("EXECUTION_DETAILS")).orElse("{}"));
                    if(additionalInfo != null) {
                        additionalInfo.keySet().forEach(key -> addnInfo.put(key, additionalInfo.get(key)));
                    }
                    connectorExecutionRow.setAll(new HashMap<String, Object>() {
                        {
                            put("TIME_SPENT", calculateTimeSpent(startTime, endTime));
                            put("END_TIME", endTime);
                            put("EXECUTION_STATUS", executionStatus.getId());
                            // An empty details object is stored as null.
                            put("EXECUTION_DETAILS", addnInfo.isEmpty() ? null : addnInfo);
                        }
                    });
                    statementsDO.updateRow(connectorExecutionRow);
                } catch (DataAccessException e1) {
                    WF_LOGGER.logSevere("Exception while trying to update workflow execution history for discarded statement results. FlowInstanceID :: " + flowInstanceId + " | statementIds :: " + statementIds, e1);
                }
            });
            DataAccessUtil.getInstance().update(statementsDO);
        } catch (Exception e) {
            WF_LOGGER.logSevere("Exception while trying to bulk-update workflow execution history by target statement ID. FlowInstanceID :: " + flowInstanceId + " | statementIds :: " + statementIds, e);
        }
        
        return updatedConnectorIds;
    }




    /**
     * Non-static, so rows it builds read flowInstanceId, performedBy and calculateTimeSpent from
     * the enclosing instance at build time.
     */
    private class ConnectorExecutionHistoryDetail {

        private final long connectorId;
        /**
         * When the connector's traversal began; it is the base for TIME_SPENT.
         * nodeExecutionStartTime is stored separately as NODE_EXECUTION_TIME.
         */
        private final Long startTime;
		private final Long nodeExecutionStartTime;
        private final Long previousConnectorId;
        private final Long sourceStatementId;
        private final Long targetStatementId;
        private final Long manualTransitionEndTime;
        /**
         * Null while the result is pending. recordExecutionHistoryUpdate can change it.
         */
        private Long endTime;
        private Long timeSpent;
        private ConnectorExecutionResult executionResult;

        /**
         * The parameter named connectorId is the connector itself and must be non-null, since its
         * id is read at once.
         */
        public ConnectorExecutionHistoryDetail(WFStatement.Connector connectorId, ConnectorExecutionResult executionResult,
                WFStatement.Connector previousConnector, WFStatement sourceStatement, WFStatement targetStatement, Long manualTransitionEndTime, Long nodeExecutionStartTime) {
            this.connectorId = connectorId.getId();
            this.sourceStatementId = (sourceStatement != null) ? sourceStatement.getId() : null;
            this.targetStatementId = (targetStatement != null) ? targetStatement.getId() : null;
            this.previousConnectorId = (previousConnector != null) ? previousConnector.getId() : null;
            long currentTime = System.currentTimeMillis();
			this.nodeExecutionStartTime = (nodeExecutionStartTime != null) ? nodeExecutionStartTime : currentTime;
            // Example: if the previous connector ended at 1000 and now is 5000, a transition
            // starts at 1000, so the wait before the manual move is counted. The end-time lookup
            // may query the database.
            this.startTime = ((previousConnector != null) && (connectorId instanceof WFStatement.TransitionConnector)) ? Optional.ofNullable(getConnectorExecutionEndTime(previousConnector.getId())).orElse(currentTime) : currentTime; //For a manual transition, start from the previous connector's end time
            // All timestamps taken in this constructor share one clock read, so a finished detail
            // has endTime equal to its start unless the start came from elsewhere.
            this.endTime = executionResult.getStatus().isPendingStatus() ? null : currentTime;
            this.manualTransitionEndTime = manualTransitionEndTime;
            this.executionResult = executionResult;

        }

        /**
         * TIME_SPENT is set only for finished executions. The three manual transition columns are
         * set only when a manual transition end time exists.
         */
        private Row getAsRowForInsertQuery(String tableName) throws Exception {
            Row executionHistory = new Row(tableName);
            executionHistory.setAll(new HashMap<String, Object>() {
                {
                    put("FLOW_INSTANCE_ID", flowInstanceId);
                    put("CONNECTOR_ID", connectorId);
                    put("PREVIOUS_CONNECTOR_ID", previousConnectorId);
                    put("SOURCE_STATEMENT_ID", sourceStatementId);
                    put("TARGET_STATEMENT_ID", targetStatementId);
                    put("START_TIME", startTime);
					put("NODE_EXECUTION_TIME", nodeExecutionStartTime);
                    put("TIME_SPENT",  (endTime != null) ? calculateTimeSpent(startTime, endTime) : null);
                    put("END_TIME", endTime);
                    put("MANUAL_TRANSITION_END_TIME", manualTransitionEndTime);
                    // Measured from the connector's start time, so for a transition it includes
                    // the time since the previous connector ended.
                    put("TIME_SPENT_ON_MANUAL_TRANSITION", (manualTransitionEndTime != null) ? calculateTimeSpent(startTime, manualTransitionEndTime) : null);
                    put("MANUAL_TRANSITION_PERFORMED_BY", (manualTransitionEndTime != null) ? performedBy : null);
                    put("EXECUTION_STATUS", executionResult.getStatusId());
                    JSONObject additionalInfo = executionResult.getAdditionalInfo();
                    put("EXECUTION_DETAILS", (additionalInfo != null) && (!additionalInfo.isEmpty()) ? additionalInfo : null);
                }
            });
            return executionHistory;
        }

        /**
         * Time spent is measured from the row's stored START_TIME. New detail keys overwrite
         * stored ones, and a still-pending result writes null END_TIME and TIME_SPENT.
         */
        private void updateRowForUpdateQuery(Row rowToBeUpdated) {
            long startTime = rowToBeUpdated.getLong("START_TIME");
            JSONObject newAdditionalInfo = executionResult.getAdditionalInfo();
            final JSONObject finalAdditionalInfo = new JSONObject(Optional.ofNullable(rowToBeUpdated.getString("EXECUTION_DETAILS")).orElse("{}"));
            if(newAdditionalInfo != null && !newAdditionalInfo.isEmpty()) {
                newAdditionalInfo.keySet().forEach(key -> finalAdditionalInfo.put(key, newAdditionalInfo.get(key)));
            }

            rowToBeUpdated.setAll(new HashMap<String, Object>() {
                {
                    put("TIME_SPENT", (endTime != null) ? calculateTimeSpent(startTime, endTime) : null);
                    put("END_TIME", endTime);
                    put("EXECUTION_STATUS", executionResult.getStatusId());
                    put("EXECUTION_DETAILS", finalAdditionalInfo.isEmpty() ? null : finalAdditionalInfo);
                }
            });
        }

    }
}
