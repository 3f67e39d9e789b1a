/*
 * Pairs a FlowExecutionStatus with a JSON object of extra details to report how a connector step
 * ended. The constructor is package-private, so callers outside the package go through the static
 * factories, which fix the status; the flow-jump and SDP-action variants also write marker keys
 * into the details.
 */
package com.calvodex.sdpod.v3api.workflow.flow;

import com.calvodex.sdpod.v3api.entity.Entity;

import org.json.JSONObject;

public class ConnectorExecutionResult {

    private final FlowExecutionStatus status;

    private final JSONObject additionalInfo;

    ConnectorExecutionResult(FlowExecutionStatus status, JSONObject additionalInfo){
        this.status = status;
        this.additionalInfo = additionalInfo;
    }

    public Long getStatusId(){
        return status.getId();
    }

    public FlowExecutionStatus getStatus() {
        return status;
    }

    public JSONObject getAdditionalInfo() {
        return additionalInfo;
    }

    /**
     * The message comes only from the status looked up by id; the JSON argument does not change
     * it.
     */
    public static String getConnectorExecutionMessage(Long statusId, JSONObject additionalInfo){
        return FlowExecutionStatus.getFlowExecutionStatusById(statusId).getFlowExecutionMessage();
    }

    public static ConnectorExecutionResult getConnectorExecutionResult(FlowExecutionStatus flowExecutionStatus, JSONObject additionalInfo){
        return new ConnectorExecutionResult(flowExecutionStatus, additionalInfo);
    }

    public static ConnectorExecutionResult getCompletedResult(JSONObject additionalInfo){
        return new ConnectorExecutionResult(FlowExecutionStatus.COMPLETED, additionalInfo);
    }

    public static ConnectorExecutionResult getDiscardedResult(JSONObject additionalInfo){
        return new ConnectorExecutionResult(FlowExecutionStatus.DISCARDED, additionalInfo);
    }

    public static ConnectorExecutionResult getFailedResult(JSONObject additionalInfo){
        return new ConnectorExecutionResult(FlowExecutionStatus.FAILED, additionalInfo);
    }

    public static ConnectorExecutionResult getInProgressResult(JSONObject additionalInfo){
        return new ConnectorExecutionResult(FlowExecutionStatus.IN_PROGRESS, additionalInfo);
    }

    public static ConnectorExecutionResult getFlowJumpedResult(JSONObject additionalInfo){
        // A null input gets a new object; otherwise the caller's object is changed in place, and
        // the result still reports COMPLETED, told apart only by IS_FLOW_JUMPED.
        additionalInfo = additionalInfo == null ? new JSONObject() : additionalInfo;
        additionalInfo.put("IS_FLOW_JUMPED", true);
        return new ConnectorExecutionResult(FlowExecutionStatus.COMPLETED, additionalInfo);
    }

    /**
     * IN_PROGRESS while the referenced entity action is still running; the completed variant below
     * carries the same keys with COMPLETED.
     */
    public static ConnectorExecutionResult getWaitingForSDPActionCompletion(Long entityId, Entity module, Long portalId, JSONObject additionalInfo){
        additionalInfo = getSDPActionAdditionalInfo(entityId, module, portalId, additionalInfo);
        return new ConnectorExecutionResult(FlowExecutionStatus.IN_PROGRESS, additionalInfo);
    }

    public static ConnectorExecutionResult getSDPActionCompletedResult(Long entityId, Entity module, Long portalId, JSONObject additionalInfo){
        additionalInfo = getSDPActionAdditionalInfo(entityId, module, portalId, additionalInfo);
        return new ConnectorExecutionResult(FlowExecutionStatus.COMPLETED, additionalInfo);
    }

    /**
     * module must be non-null because its name is read; the three keys overwrite any same-named
     * keys already in the caller's object, which is reused rather than copied.
     */
    private static JSONObject getSDPActionAdditionalInfo(Long entityId, Entity module, Long portalId, JSONObject additionalInfo){
        additionalInfo = additionalInfo == null ? new JSONObject() : additionalInfo;
        additionalInfo.put("entity_id", entityId);
        additionalInfo.put("module", module.getName());
        additionalInfo.put("portal_id", portalId);

        return additionalInfo;
    }
}
