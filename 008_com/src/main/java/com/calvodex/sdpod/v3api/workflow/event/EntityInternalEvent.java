package com.calvodex.sdpod.v3api.workflow.event;

import org.json.JSONObject;

/**  Interface to define different events specific to each Entity.
 * For eg, Request has two events for LifeCycle system
 * - To identify the Ticket Owner has updated a node
 * - To identify the Node Entity has been cancelled
 * Similarly, each module can define their event to identify actions like this and can be used in Workflow Trigger.
 */
public interface EntityInternalEvent {

    /** Returns a string representing the custom enum value.
     * This is to be returned via WorkFlowEvent.getWorkFlowEventAsString().
     * Based on this, when a workflow associated with a trigger is being executed, then the right internal event is provided.
     * This event also helps to identify the right event context object like TicketOwner to evaluate criteria like  $TICKET_OWNER_ + "." + $CRITERIA_FIELDS etc to be valid or not.
     */
    public String getEntityInternalEventAsString();

    /** I18N Key for an English Description of the operation for display when naming a set of selected workflows etc */
    public String getI18NKeyForOperationDescription();

    /** The parameter of the operation description's I18N string (e.g. the timer's or flow's name); null when it has none. */
    public default String getParamsForOperationDescription() {
        return null;
    }

    /** The event as the workflow log writes it. */
    public default String getEntityInternalEventForLog() {
        return getEntityInternalEventAsString();
    }

    /** Details of the entity that triggered the event, for the workflow log; null when there are none. */
    public default String getTriggeringEntityDetailsForLog() {
        return null;
    }

    /**
     * The event as JSON, in the form that WorkFlowRuleUtil.getEntityInternalEventForString reads back:
     * an enum event by its class_name and value.
     */
    public default JSONObject toJSONObject() {
        JSONObject json = new JSONObject().put("value", getEntityInternalEventAsString());
        if(getClass().isEnum()) {
            json.put("class_name", getClass().getName());
        }
        return json;
    }

    /**
     * Returns EntityInternalEvent object
     */
    public static EntityInternalEvent getEntityInternalEventObject(String entityInternalEventString, String i18nStrForDescription) {
        return getEntityInternalEventObject(entityInternalEventString, i18nStrForDescription, null);
    }

    /**
     * Returns EntityInternalEvent object whose operation description takes the given parameter
     */
    public static EntityInternalEvent getEntityInternalEventObject(String entityInternalEventString, String i18nStrForDescription, String paramsForDescription) {
        // The returned instance holds the two arguments exactly as given, with no check for null,
        // empty or duplicate values. It does not override equals, so two calls with the same
        // strings give objects that compare unequal.
        return new EntityInternalEvent() {

            /** Returns a string representing the custom enum value.
             * This is to be returned via WorkFlowEvent.getWorkFlowEventAsString().
             * Based on this, when a workflow associated with a trigger is being executed, then the right internal event is provided.
             * This event also helps to identify the right event context object like TicketOwner to evaluate criteria like  $TICKET_OWNER_ + "." + $CRITERIA_FIELDS etc to be valid or not.
             */
            @Override
            public String getEntityInternalEventAsString() {
                // Returns the captured argument unchanged, so a null passed in at creation comes
                // back here as null.
                return entityInternalEventString;
            }

            /** I18N Key for an English Description of the operation for display when naming a set of selected workflows etc */
            @Override
            public String getI18NKeyForOperationDescription() {
                return i18nStrForDescription;
            }

            @Override
            public String getParamsForOperationDescription() {
                return paramsForDescription;
            }
        };
    }
}
