package com.calvodex.sdpod.v3api.workflow.event;

import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.servicedesk.utils.JSONUtil;

import java.lang.reflect.Field;
import java.util.Stack;

import org.json.JSONObject;

/**
 * Represents an Event that can be considered as an Action with respect to EntityOperation or an Internal Event with respect to an Entity Operation
 * Implementations provide the details used for event criteria evaluation in workflows.
 */
public interface WorkFlowEvent {

    /** Returns a string representing the Event
     */
    String getWorkFlowEventAsString();

    /**
     * Returns the EntityOperation associated with this WorkFlowEvent
     */
    EntityOperation getEntityOperation();

    /** Returns a string defining the convenience operation, with which the EntityOperation is associated
     */
    String getConvenienceOperationName();

    /**
     * The internal event the workflow event is limited to; empty when it applies to any.
     */
    default String getInternalEventName() {
        return "";
    }

    /** Returns the associated module names, for which this WorkFlowEvent is defined
     */
    Stack<String> getModuleInfoForEvent();   //parent module associated to the event if available

    /**
     * Returns a JSONObject representation of the WorkflowEvent, which lists the details for its fields
     */
    default JSONObject toJSONObject() {
        // JSONUtil does the serialization. The lambda sends each field back through
        // convertClassFieldToJSON, so an implementation can override that method to change how
        // individual fields are written.
        return JSONUtil.getInstance().toJSONObject(this, (outputJSON, objectClass, field) -> convertClassFieldToJSON(outputJSON, objectClass,field));
    }

    /**
     * convert class field attributes to JSON(except  JSONObject attributes inside the class)
     */
    default void convertClassFieldToJSON(JSONObject outputJSON, Class objectClass, Field field){
        // Passes this event as the instance whose field values are read.
        JSONUtil.getInstance().convertClassFieldToJSON(outputJSON, objectClass, field, this);
    }

}
