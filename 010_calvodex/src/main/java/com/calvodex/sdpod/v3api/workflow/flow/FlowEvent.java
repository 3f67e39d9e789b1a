/*
 * Represents a flow-builder workflow run as an internal event, carrying the flow id, instance id,
 * current statement, flow name and, where set, the triggering entity's flow identifier, a signal
 * capsule and a virtual signal subscription. Four constructors build it in memory from ids, a
 * signal or an identifier, and a fifth rebuilds it from the JSON that toJSONObject writes, tagged
 * with the class name. Every constructor and getWorkFlowType fix the workflow type to
 * FLOW_BUILDER. The log and operation-description methods read the flow name, the triggering
 * identifier and the signal capsule.
 */
package com.calvodex.sdpod.v3api.workflow.flow;

import com.calvodex.sdpod.v3api.workflow.config.WorkFlowConfig;
import com.calvodex.sdpod.v3api.workflow.internal_event.WorkFlowInternalEvent;
import com.calvodex.sdpod.v3api.workflow.signal.SignalCapsule;
import com.calvodex.sdpod.v3api.workflow.signal.SignalSubscription;

import org.json.JSONObject;

public class FlowEvent extends WorkFlowInternalEvent {
    Long flowID;
    /**
     * currentStatementID is set only through its setter or the JSON constructor; none of the other
     * constructors fill it.
     */
    Long currentStatementID;
    Long flowInstanceID;
    String flowName;
    FlowInstanceData.FlowIdentifier triggeringEntityFlowIdentifier = null;

    SignalCapsule signalCapsule;

    /**
     * Held only in memory: neither the JSON constructor nor toJSONObject handles it, so it is lost
     * when the event is serialized and rebuilt.
     */
    SignalSubscription virtualSignalSubscription;

    public FlowEvent(Long flowInstanceID, Long flowID, String flowName)
    {
        this.flowID = flowID;
        this.flowName = flowName;
        this.flowInstanceID = flowInstanceID;
        this.workFlowType = WorkFlowConfig.WorkFlowType.FLOW_BUILDER;
    }

    /**
     * signalingEntityDetails must be non-null, since flowID and flowName are copied from it;
     * currentStatementID stays null.
     */
    public FlowEvent(Long flowInstanceID, SignalCapsule signalCapsule, FlowInstanceData.FlowIdentifier signalingEntityDetails) {
        this.signalCapsule = signalCapsule;
        this.flowInstanceID = flowInstanceID;
        this.triggeringEntityFlowIdentifier = signalingEntityDetails;
        this.flowID = signalingEntityDetails.getFlowID();
        this.flowName = signalingEntityDetails.getFlowName();
        this.workFlowType = WorkFlowConfig.WorkFlowType.FLOW_BUILDER;
    }

    /**
     * Leaves flowInstanceID null; both the flow id and name come from the identifier, which must
     * be non-null.
     */
    public FlowEvent(FlowInstanceData.FlowIdentifier triggeringEntityFlowIdentifier) {
        this.triggeringEntityFlowIdentifier = triggeringEntityFlowIdentifier;
        this.flowID = triggeringEntityFlowIdentifier.getFlowID();
        this.flowName = triggeringEntityFlowIdentifier.getFlowName();
        this.workFlowType = WorkFlowConfig.WorkFlowType.FLOW_BUILDER;
    }

    public FlowEvent(SignalSubscription virtualSignalSubscription, FlowInstanceData.FlowIdentifier triggeringEntityFlowIdentifier) {
        this.virtualSignalSubscription = virtualSignalSubscription;
        this.triggeringEntityFlowIdentifier = triggeringEntityFlowIdentifier;
        this.flowID = triggeringEntityFlowIdentifier.getFlowID();
        this.flowName = triggeringEntityFlowIdentifier.getFlowName();
        this.workFlowType = WorkFlowConfig.WorkFlowType.FLOW_BUILDER;
    }

    /**
     * super runs first so the shared fields are read before these; each key is copied only if
     * present and not JSON null, so a missing key leaves the field at its default.
     */
    public FlowEvent(JSONObject flowEventJSON){
        super(flowEventJSON);
        if(!flowEventJSON.isNull("flow_instance_id"))
        {
            this.flowInstanceID = flowEventJSON.getLong("flow_instance_id");
        }
        if(!flowEventJSON.isNull("workflow_id"))
        {
            this.flowID = flowEventJSON.getLong("workflow_id");
        }
        if(!flowEventJSON.isNull("current_statement_id") )
        {
            this.currentStatementID = flowEventJSON.getLong("current_statement_id");
        }
        if(!flowEventJSON.isNull("name"))
        {
            this.flowName= flowEventJSON.optString("name");
        }
        if(!flowEventJSON.isNull("triggering_entity_flow_details")){
            triggeringEntityFlowIdentifier = new FlowInstanceData.FlowIdentifier(flowEventJSON.getJSONObject("triggering_entity_flow_details"));
        }
        if(!flowEventJSON.isNull("signal_capsule")) {
            this.signalCapsule = new SignalCapsule(flowEventJSON.getJSONObject("signal_capsule"));
        }
        this.workFlowType = WorkFlowConfig.WorkFlowType.FLOW_BUILDER;
    }

    @Override
    public String getI18NKeyForOperationDescription() {
        return "invoked.from.workflow";
    }

    @Override
    public String getParamsForOperationDescription() {
        // Returns the flow name as the parameter for the invoked.from.workflow description; it can
        // be null when no name was given.
        return flowName;
    }

    @Override
    public String getEntityInternalEventAsString() {
        // The base factory compares this string with a workflow event's internal event name, so
        // for a FlowEvent that match needs the whole JSON text.
        return toString();
    }

    /**
     * Empty string when neither a triggering identifier nor a signal capsule is set.
     */
    @Override
    public String getTriggeringEntityDetailsForLog() {
        StringBuilder builder = new StringBuilder();
        if(triggeringEntityFlowIdentifier != null) {
            builder.append("Triggering Entity Details : ").append(triggeringEntityFlowIdentifier.toJSONObject()).append(". ");
        }
        if(signalCapsule != null) {
            builder.append("Signal Details").append(signalCapsule.toJSONObject()).append(".");
        }
        return builder.toString();
    }

    @Override
    public String getEntityInternalEventForLog() {
        StringBuilder builder = new StringBuilder();

        builder.append("FlowEvent. ");

        // With no name the result is just "FlowEvent. ".
        if(flowName != null) {
            builder.append("Name : ").append(flowName);
        }

        return builder.toString();
    }

    @Override
    public String toString() {
        return toJSONObject().toString();
    }

    @Override
    public JSONObject toJSONObject() {
        // super's keys are written first and class_name replaces any class_name key it put;
        // org.json's put drops a key whose value is null, so for example a null currentStatementID
        // leaves no current_statement_id key, which the JSON constructor then skips.
        JSONObject json = super.toJSONObject();
        json.put("class_name", FlowEvent.class.getName());
        json.put("workflow_id", flowID);
        json.put("flow_instance_id",flowInstanceID);
        json.put("current_statement_id",currentStatementID);
        json.put("name", flowName);
        if(triggeringEntityFlowIdentifier != null) {
            json.put("triggering_entity_flow_details", triggeringEntityFlowIdentifier.toJSONObject());
        }
        if(signalCapsule != null) {
            json.put("signal_capsule", signalCapsule.toJSONObject());
        }
        return json;
    }

    public Long getFlowID() {
        return flowID;
    }

    public void setFlowID(Long flowID) {
        this.flowID = flowID;
    }

    public Long getCurrentStatementID() {
        return currentStatementID;
    }

    public void setCurrentStatementID(Long currentStatementID) {
        this.currentStatementID = currentStatementID;
    }

    public Long getFlowInstanceID() {
        return flowInstanceID;
    }

    public void setFlowInstanceID(Long flowInstanceID) {
        this.flowInstanceID = flowInstanceID;
    }

    public String getFlowName() {
        return flowName;
    }

    public void setFlowName(String flowName) {
        this.flowName = flowName;
    }

    /**
     * Same field as getTriggeringEntityFlowIdentifier; both getter pairs read and write
     * triggeringEntityFlowIdentifier.
     */
    public FlowInstanceData.FlowIdentifier getTriggeringEntityFlowAssociationData() {
        return triggeringEntityFlowIdentifier;
    }

    public void setTriggeringEntityFlowAssociationData(FlowInstanceData.FlowIdentifier triggeringEntityFlowIdentifier) {
        this.triggeringEntityFlowIdentifier = triggeringEntityFlowIdentifier;
    }

    public SignalCapsule getSignalCapsule() {
        return signalCapsule;
    }

    public void setSignalCapsule(SignalCapsule signalCapsule) {
        this.signalCapsule = signalCapsule;
    }

    public SignalSubscription getVirtualSignalSubscription() {
        return virtualSignalSubscription;
    }

    public void setVirtualSignalSubscription(SignalSubscription virtualSignalSubscription) {
        this.virtualSignalSubscription = virtualSignalSubscription;
    }

    public FlowInstanceData.FlowIdentifier getTriggeringEntityFlowIdentifier() {
        return triggeringEntityFlowIdentifier;
    }

    public void setTriggeringEntityFlowIdentifier(FlowInstanceData.FlowIdentifier triggeringEntityFlowIdentifier) {
        this.triggeringEntityFlowIdentifier = triggeringEntityFlowIdentifier;
    }

    /**
     * Always FLOW_BUILDER, whatever value the inherited workFlowType field holds.
     */
    @Override
    public WorkFlowConfig.WorkFlowType getWorkFlowType() {
        return WorkFlowConfig.WorkFlowType.FLOW_BUILDER;
    }
}
