/*
 * Carries what a scheduled workflow run needs to resume: entity, flow, instance, portal, user,
 * entity snapshots, statements and connector histories to skip, connectors still to run, the
 * triggering event and operation info. An instance is built either from a live WorkFlowExecutionIO
 * or from a JSON map, and toJSONObject writes under the same keys the JSON constructor reads.
 * Setters return this so calls can be chained. The nested ScheduleStatus enum maps numeric status
 * ids to queue states.
 */
package com.calvodex.sdpod.v3api.workflow.flow;

import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.workflow.WFLogger;
import com.calvodex.sdpod.v3api.workflow.WorkFlowExecutionIO;
import com.calvodex.sdpod.v3api.workflow.WorkFlowOperationInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.json.JSONArray;
import org.json.JSONObject;

public class FlowSchedulerData {
    private final static WFLogger WF_LOGGER = WFLogger.getLogger(FlowSchedulerData.class.getSimpleName());

    private Long entityID;

    private Long flowInstanceID;

    private Long flowID;

    private Long loginUserID;

    private Long portalID;

    private Long lastExecutedStatementID;

    private Long lastUpdatedTime;

    /**
     * Defaults to false; the JSON constructor overwrites it only when "is_sub_process" is present.
     */
    private Boolean isSubProcess = false;

    private FlowEvent flowEvent;

    private String entityName;

    private JSONObject newBean;
    private JSONObject oldBean;

    /**
     * Statement id mapped to a port string; null until the JSON constructor or a setter fills it.
     */
    private HashMap<Long, String> statementExecutionToBeSkipped = null;
    private ArrayList<Long> connectorHistoriesToBeSkipped = null;
    private Optional<WorkFlowOperationInfo> workFlowOperationInfo = Optional.empty();
    private boolean internalResumeWorkflow = false;
    /**
     * Starts empty so the JSON constructor can append to it and toJSONObject can call isEmpty
     * without a null check.
     */
    private List<WFStatement.Connector> connectorsToBeExecuted = new ArrayList<>();

	/**
	 * Queue states of a scheduled run, each tied to a fixed id from 1 to 6 used by getValueForId.
	 */
	public enum ScheduleStatus {
		NEW(1),
		IN_QUEUE(2),
		NEXT_JOB(3),
		IN_PROGRESS(4),
		COMPLETED(5),
		FAILED(6);

		private Integer statusID;

        /**
         * Filled once in the static block, after all constants exist, and wrapped so callers
         * cannot change the id lookup.
         */
        private static final Map<Integer, ScheduleStatus> STATUS_MAP;
        static {
            Map<Integer, ScheduleStatus> tempMap = new HashMap<>();
            for (ScheduleStatus status : ScheduleStatus.values()) {
                tempMap.put(status.statusID, status);
            }
            STATUS_MAP = Collections.unmodifiableMap(tempMap);
        }
		
		ScheduleStatus(Integer statusID) {
			this.statusID = statusID;
		}
		
		public Integer getStatusID() {
			return statusID;
		}

        /**
         * Matches by constant name after upper-casing, so "in_queue" gives IN_QUEUE; an unknown
         * name or null input throws inside, is logged, and yields null.
         */
        public static ScheduleStatus getValueForString(String type) {
            try {
                return ScheduleStatus.valueOf(type.toUpperCase());
            } catch (Exception e) {
                WF_LOGGER.logSevere("Exception occurred while getting Schedule Status.", e);
                return null;
            }
        }

        /**
         * An id with no constant, such as 7, or a null id simply returns null from the map lookup.
         */
        public static ScheduleStatus getValueForId(Integer id) {
            try {
                return STATUS_MAP.get(id);
            } catch (Exception e) {
                WF_LOGGER.logSevere("Exception occurred while getting Status Map ID.", e);
                return null;
            }
        }
    }
	
	public FlowSchedulerData() {
		
	}

	/**
	 * Takes entity, user and operation info from the running execution; flow, instance and portal
	 * ids stay null here.
	 */
	public FlowSchedulerData(WorkFlowExecutionIO workFlowExecutionIO){

		this.entityID = workFlowExecutionIO.entityID;
		this.entityName = workFlowExecutionIO.currentEntityName;
		this.loginUserID = workFlowExecutionIO.loginUserID;
		this.workFlowOperationInfo = workFlowExecutionIO.getWorkFlowOperationInfo();

		try {
			// Snapshots are kept only for a technician or when the new entity carries a non-null
			// "workflow" value; otherwise, or when a lookup throws, both beans stay null and
			// construction still succeeds.
			if (ServiceDeskUtil.getInstance().isTechnician() || !workFlowExecutionIO.bindings.getNewEntityObject().isNull("workflow")) {
				this.newBean = workFlowExecutionIO.bindings.getNewEntityObject();
				this.oldBean = workFlowExecutionIO.bindings.getOldEntityObject();
			}
		} catch (Exception e) {
			WF_LOGGER.logSevere("Exception while setting old and new bean in scheduler data", e);
		}
	}

	/**
	 * optLong returns 0 for missing keys, so absent ids arrive as 0 rather than null.
	 */
	public FlowSchedulerData(JSONObject flowSchedulerJSON) {
		
		this.entityID = flowSchedulerJSON.optLong("entity_id");
		this.portalID = flowSchedulerJSON.optLong("portal_id");
		this.flowID = flowSchedulerJSON.optLong("workflow_id");
		this.flowInstanceID = flowSchedulerJSON.optLong("flow_instance_id");
		this.lastExecutedStatementID = flowSchedulerJSON.optLong("last_executed_statement_id");
		this.lastUpdatedTime = flowSchedulerJSON.optLong("last_updated_time");
		this.entityName = flowSchedulerJSON.optString("entity");
		this.newBean = flowSchedulerJSON.optJSONObject("new_bean");
		this.oldBean = flowSchedulerJSON.optJSONObject("old_bean");
		if (flowSchedulerJSON.has("is_sub_process")) {
			this.isSubProcess = flowSchedulerJSON.optBoolean("is_sub_process");
		}
		this.loginUserID = flowSchedulerJSON.optLong("LOGIN_USER_ID");
		this.internalResumeWorkflow = flowSchedulerJSON.optBoolean("resume_workflow");
		// A missing LOGIN_USER_ID reads as 0 and is replaced by the system user; if that lookup
		// fails the id stays 0.
		if (this.loginUserID.equals(0l)) {
			try {
				this.loginUserID = ServiceDeskUtil.getInstance().getSystemUser();
			} catch (Exception e) {
				WF_LOGGER.logSevere("Exception occurred while getting system user.", e);
			}
		}

		// Get Connector to Execute, If Connector Found...
		JSONObject connectorToExecute = flowSchedulerJSON.optJSONObject("connector_to_execute_json");
		// The single connector key is read first and the array second, so a single connector ends
		// up at the head of the list.
		if(connectorToExecute != null) {
			this.connectorsToBeExecuted.add(getConnectorFromJSON(connectorToExecute));
		}

		JSONArray connectorsToBeExecutedJSONArray = flowSchedulerJSON.optJSONArray("connectors_to_be_executed_json");
		if(connectorsToBeExecutedJSONArray != null) {
			connectorsToBeExecutedJSONArray.forEach(connectorJSON -> {
				// Each element must be a JSON object; any other element type throws
				// ClassCastException and aborts construction.
				JSONObject connectorToExecuteJSON = (JSONObject) connectorJSON;
				connectorsToBeExecuted.add(getConnectorFromJSON(connectorToExecuteJSON));
			});
		}
		
		// Always a fresh map here, so an instance built from JSON never has a null skip map.
		statementExecutionToBeSkipped = new HashMap<Long, String>();
		// Keys are statement ids as text and values port strings, so {"42":"yes"} becomes 42L to
		// "yes"; a non-numeric key throws NumberFormatException.
		if (flowSchedulerJSON.has("statements_to_be_skipped") && (!flowSchedulerJSON.getJSONObject("statements_to_be_skipped").isEmpty())) {
			Map<String, Object> statementsToBeSkipped = flowSchedulerJSON.getJSONObject("statements_to_be_skipped").toMap();
			statementsToBeSkipped.forEach((statement, port) -> {
				this.statementExecutionToBeSkipped.put(Long.parseLong(statement), (String) port);
			});
		}

		connectorHistoriesToBeSkipped = new ArrayList<>();
		if (flowSchedulerJSON.has("connector_histories_to_be_skipped")) {
			// Going through toString accepts both numeric and string ids, so 7 and "7" both become
			// 7L.
			flowSchedulerJSON.getJSONArray("connector_histories_to_be_skipped").toList().forEach(connectorId->{
				this.connectorHistoriesToBeSkipped.add(Long.parseLong(connectorId.toString()));
			});
		}

		// isNull is true both for a missing key and for an explicit JSON null, so either leaves
		// flowEvent null.
		if(!flowSchedulerJSON.isNull("flow_event")) {

			this.flowEvent = new FlowEvent(flowSchedulerJSON.getJSONObject("flow_event"));
		}
		// A failure while building the info is logged and leaves the Optional empty.
		if (!flowSchedulerJSON.isNull("WORKFLOW_OPERATION_INFO")) {
			try {
				this.workFlowOperationInfo = Optional.of(new WorkFlowOperationInfo(flowSchedulerJSON.optJSONObject("WORKFLOW_OPERATION_INFO")));
			} catch (Exception e) {
				WF_LOGGER.logSevere("Exception occurred while setting WorkFlowOperationInfo.", e);
			}
		}
		
	}

	/**
	 * A positive or zero "id" yields a connector known only by id; without one, an id-less
	 * connector is assembled from target statement and port plus an optional source.
	 */
	private WFStatement.Connector getConnectorFromJSON(JSONObject connectorToExecuteJSON){
		WFStatement.Connector connectorToExecute = null;

		if (!connectorToExecuteJSON.isNull("id")) {
			connectorToExecute = new WFStatement.Connector(connectorToExecuteJSON.getLong("id"));
		} else {
			Long sourceStatementID = null;
			JSONObject sourcePortJSON = null;
			// The source port is read only when a source statement id is present, so a port
			// without a statement is ignored.
			if(!connectorToExecuteJSON.isNull("source_statement_id")) {
				sourceStatementID = connectorToExecuteJSON.optLong("source_statement_id");
				sourcePortJSON = connectorToExecuteJSON.optJSONObject("source_port");
			}

			// A missing target id reads as 0 via optLong.
			Long targetStatementID = connectorToExecuteJSON.optLong("target_statement_id");
			JSONObject targetPortJSON = connectorToExecuteJSON.optJSONObject("target_port");

			connectorToExecute = new WFStatement.Connector(null);

			if(sourceStatementID != null) {
				connectorToExecute.setSourceStatement(new WFStatement(sourceStatementID));
				if(sourcePortJSON != null) {
					connectorToExecute.setSourcePort(WFStatement.Port.constructPort(sourcePortJSON));
				}
			}
			connectorToExecute.setTargetPort(WFStatement.Port.constructPort(targetPortJSON));
			connectorToExecute.setTargetStatement(new WFStatement(targetStatementID));
		}


		return connectorToExecute;
	}
	
	public Long getFlowInstanceID() {
		return this.flowInstanceID;
	}

	public Long getFlowID() {
		return this.flowID;
	}

	public Long getLastExecutedStatementID() {
		return this.lastExecutedStatementID;
	}
	
	/**
	 * Setters store the given reference as-is and return this for chaining.
	 */
	public FlowSchedulerData setLastExecutedStatementID(Long lastExecutedStatementID) {
		this.lastExecutedStatementID = lastExecutedStatementID;
		return this;
	}
	
	public FlowSchedulerData setStatementsToBeSkipped(HashMap<Long, String> statementExecutionToBeSkipped) {
		this.statementExecutionToBeSkipped = statementExecutionToBeSkipped;
		return this;
	}
	
	/**
	 * Returns the live map, so changes made by a caller show up in later serialization.
	 */
	public HashMap<Long, String> getStatementExecutionToBeSkipped() {
		return statementExecutionToBeSkipped;
	}

	public FlowSchedulerData setConnectorHistoriesToBeSkipped(ArrayList<Long> connectorHistoriesToBeSkipped) {
		this.connectorHistoriesToBeSkipped = connectorHistoriesToBeSkipped;
		return this;
	}

	public ArrayList<Long> getConnectorHistoriesToBeSkipped() {
		return connectorHistoriesToBeSkipped;
	}

	public Long getEntityID() {
		return this.entityID;
	}

	public FlowSchedulerData setEntityID(Long entityID) {
		this.entityID = entityID;
		return this;
	}
	
	public FlowSchedulerData setFlowInstanceID(Long flowInstanceID) {
		this.flowInstanceID = flowInstanceID;
		return this;
	}

	public FlowSchedulerData setFlowID(Long flowID) {
		this.flowID = flowID;
		return this;
	}
	
	public Long getPortalID() {
		return this.portalID;
	}

	public FlowSchedulerData setPortalID(Long portalID) {
		this.portalID = portalID;
		return this;
	}

	public Long getLoginUserID() {
		return loginUserID;
	}

	public FlowSchedulerData setLoginUserID(Long loginUserID) {
		this.loginUserID = loginUserID;
		return this;
	}

	public Optional<WorkFlowOperationInfo> getWorkFlowOperationInfo() {
		return workFlowOperationInfo;
	}

	public FlowSchedulerData setWorkFlowOperationInfo(Optional<WorkFlowOperationInfo> workFlowOperationInfo) {
		this.workFlowOperationInfo = workFlowOperationInfo;
		return this;
	}

	public String getEntityName() {
		return this.entityName;
	}

	public FlowSchedulerData setEntityName(String entityName) {
		this.entityName = entityName;
		return this;
	}

	public JSONObject getNewBean() {
		return newBean;
	}

	public FlowSchedulerData setNewBean(JSONObject newBean) {
		this.newBean = newBean;
		return this;
	}

	public JSONObject getOldBean() {
		return oldBean;
	}

	public FlowSchedulerData setOldBean(JSONObject oldBean) {
		this.oldBean = oldBean;
		return this;
	}

	public FlowEvent getFlowEvent() {
		return this.flowEvent;
	}

	public FlowSchedulerData setFlowEvent(FlowEvent flowEvent) {
		this.flowEvent = flowEvent;
		return this;
	}

	public Boolean isSubProcess() {
		return this.isSubProcess;
	}

	public FlowSchedulerData setIsSubProcess(Boolean subProcess) {
		this.isSubProcess = subProcess;
		return this;
	}

	public Long getLastUpdatedTime(){
		return lastUpdatedTime;
	}

	public FlowSchedulerData setLastUpdatedTime(Long lastUpdatedTime){
		this.lastUpdatedTime = lastUpdatedTime;
		return this;
	}

	public List<WFStatement.Connector> getConnectorsToBeExecuted() {
		return connectorsToBeExecuted;
	}

	public FlowSchedulerData setConnectorsToBeExecuted(List<WFStatement.Connector> connectorsToBeExecuted) {
		this.connectorsToBeExecuted = connectorsToBeExecuted;
		return this;
	}

	/**
	 * Produces the map the JSON constructor reads back; keys written unconditionally include
	 * entity, ids, beans, flags, skip lists and the connector array.
	 */
	public JSONObject toJSONObject() {
		JSONObject json = new JSONObject();
		json.put("entity_id", this.entityID);
		json.put("portal_id", this.portalID);
		json.put("workflow_id", this.flowID);
		json.put("flow_instance_id", this.flowInstanceID);
		json.put("last_executed_statement_id", this.lastExecutedStatementID);
		json.put("entity",this.entityName);
		json.put("new_bean",this.newBean);
		json.put("old_bean",this.oldBean);
		json.put("is_sub_process", this.isSubProcess);
		json.put("resume_workflow", this.internalResumeWorkflow);
		json.put("statements_to_be_skipped", this.statementExecutionToBeSkipped);
		json.put("connector_histories_to_be_skipped", this.connectorHistoriesToBeSkipped);
		json.put("last_updated_time",this.lastUpdatedTime);
		// flow_event is written only when set, matching the constructor's isNull check.
		if(flowEvent != null) {
			json.put("flow_event",this.flowEvent.toJSONObject());
		}
		// Left out when null; the reading side then sees 0 and substitutes the system user.
		if(this.loginUserID != null) {
			json.put("LOGIN_USER_ID", loginUserID);
		}

		JSONArray connectorsToBeExecutedJSONArray = new JSONArray();
		if (!this.connectorsToBeExecuted.isEmpty()) {
			this.connectorsToBeExecuted.forEach(connectorToExecute -> {
				JSONObject connectorToExecuteJSON = null;
				// A positive id takes precedence, so even a virtual connector with an id is
				// written as {"id": n} only.
				if (connectorToExecute != null && connectorToExecute.getId() != null && connectorToExecute.getId() > 0) {
					connectorToExecuteJSON = new JSONObject().put("id", connectorToExecute.getId());
				} else if (connectorToExecute instanceof WFStatement.VirtualConnector) {
					connectorToExecuteJSON = new JSONObject();
					connectorToExecuteJSON.put("target_statement_id", connectorToExecute.getTargetStatement().getId());
					connectorToExecuteJSON.put("target_port", connectorToExecute.getTargetPort().toJSONObject());
					// The source statement and its port are optional, mirroring how
					// getConnectorFromJSON reads them back.
					if (connectorToExecute.getSourceStatement() != null) {
						connectorToExecuteJSON.put("source_statement_id", connectorToExecute.getSourceStatement().getId());
						if (connectorToExecute.getSourcePort() != null) {
							connectorToExecuteJSON.put("source_port", connectorToExecute.getSourcePort().toJSONObject());
                        }
                    }
                }

				if (connectorToExecuteJSON != null) {
					connectorsToBeExecutedJSONArray.put(connectorToExecuteJSON);
                }
            });
		}

		// The array is always written, possibly empty, so readers find the key even with nothing
		// pending.
		json.put("connectors_to_be_executed_json", connectorsToBeExecutedJSONArray);
		// Operation info is written only when present, matching the constructor's isNull check on
		// the same key.
		if(workFlowOperationInfo.isPresent()) {
			json.put("WORKFLOW_OPERATION_INFO", workFlowOperationInfo.get().toJSONObject());
		}
		
		return json;
	}
	
	@Override
	public String toString() {
		// Serializes the full JSON, including both entity snapshots, each time the object is
		// printed.
		return toJSONObject().toString();
	}

    /**
     * Serialized under "resume_workflow" and read back from the same key.
     */
    public boolean isInternalResumeWorkflow() {
        return internalResumeWorkflow;
    }

    public FlowSchedulerData setInternalResumeWorkflow(boolean internalResumeWorkflow) {
        this.internalResumeWorkflow = internalResumeWorkflow;
        return this;
    }
}
