/*
 * Rule action that writes a fixed value into one field of the entity's new JSON snapshot when it
 * is fired with an EntityDOHolder.
 */
package com.calvodex.sdpod.v3api.workflow.action;

import com.calvodex.sdpod.v3api.rule.ActionDispatcher;
import com.calvodex.sdpod.v3api.rule.VariableHolder;
import com.calvodex.sdpod.v3api.workflow.EntityDOHolder;

public class UpdateFieldActionDispatcher implements ActionDispatcher {

    /**
     * When false, the value is written only if the field is missing or JSON null, so an existing
     * input value is kept.
     */
    boolean isOverrideValue = false;
    String attributeName = null;
    Object valueToSet = null;

    /**
     * THis class represents the action for updating the DataObject based on the
     * condition rule
     *
     * @param fieldName
     * @param value
     */
    public UpdateFieldActionDispatcher(String fieldName, Object value, boolean isoverride) {
        attributeName = fieldName;
        valueToSet = value;
        isOverrideValue = isoverride;
    }

    @Override
    public void fire(VariableHolder bindings) {
        // A null field name, or any VariableHolder that is not an EntityDOHolder, makes firing a
        // no-op.
        if (attributeName != null) {
            if (bindings instanceof EntityDOHolder) {
                EntityDOHolder handler = (EntityDOHolder) bindings;
                handler.updateField(attributeName, valueToSet, isOverrideValue, null);
            }

        }
    }
}
