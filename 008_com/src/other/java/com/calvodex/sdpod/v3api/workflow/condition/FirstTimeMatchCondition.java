/*
 * Wraps another condition so it matches only when a record changes from not matching to matching,
 * or from matching to not matching when inverted. evaluate builds two bindings of the same runtime
 * class. The first sees the old object as both old and new, and the second pairs the old object
 * with the new. The wrapped condition is evaluated against each. Without an old object, the
 * wrapped condition is evaluated once and negated when inverted.
 */
package com.calvodex.sdpod.v3api.workflow.condition;

import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.rule.VariableHolder;
import com.calvodex.sdpod.v3api.workflow.EntityDOHolder;
import com.calvodex.sdpod.v3api.workflow.WorkFlowExecutionIO;

import org.json.JSONObject;

public class FirstTimeMatchCondition implements WorkFlowCondition {

	WorkFlowCondition condition;
	Boolean isReadOnly = false;
	Boolean inverse = false;

	public FirstTimeMatchCondition(WorkFlowCondition condition) throws Exception {
		this.condition = condition;
	}

	public FirstTimeMatchCondition(WorkFlowCondition condition, boolean inverse) throws Exception {
		this.condition = condition;
		this.inverse = inverse;
	}


	@Override
	public boolean evaluate(WorkFlowExecutionIO workFlowExecutionIO, VariableHolder bindings) throws Exception {
		if ((bindings instanceof EntityDOHolder) && ((EntityDOHolder)bindings).getOldEntityObject() != null) {
			EntityDOHolder inputBindings = (EntityDOHolder) bindings;
			// getConstructor only finds a public (Entity, JSONObject, JSONObject) constructor.
			// Without one, it throws NoSuchMethodException.
			VariableHolder oldBindings = bindings.getClass().getConstructor(Entity.class, JSONObject.class, JSONObject.class).newInstance(inputBindings.getEntity(), inputBindings.getOldEntityObject(), inputBindings.getOldEntityObject());
			VariableHolder newBindings = bindings.getClass().getConstructor(Entity.class, JSONObject.class, JSONObject.class).newInstance(inputBindings.getEntity(), inputBindings.getOldEntityObject(), inputBindings.getNewEntityObject());
			if(!inverse) {
				// If the old state is false and the new state is true, the result is true. If both
				// states match, the result is false. When the old state matches, the new one is
				// not evaluated.
				return !condition.evaluate(workFlowExecutionIO, oldBindings) && condition.evaluate(workFlowExecutionIO, newBindings);
			} else {
				return condition.evaluate(workFlowExecutionIO, oldBindings) && !condition.evaluate(workFlowExecutionIO, newBindings);
			}
		} else {
			Boolean retVal = condition.evaluate(workFlowExecutionIO, bindings);
			return inverse ? !retVal : retVal;
		}
	}

	@Override
	public WorkFlowCondition markAsReadOnly(boolean readOnly) {
		this.isReadOnly = readOnly;
		return this;
	}

	@Override
	public boolean isReadOnly() {
		return isReadOnly;
	}

	public FirstTimeMatchCondition setWorkFlowCondition(WorkFlowCondition condition) throws Exception {
		checkAndThrowReadOnlyError();
		this.condition = condition;
		return this;
	}

	public WorkFlowCondition getCondition() {
		return this.condition;
	}

	public FirstTimeMatchCondition inverse() throws Exception {
		checkAndThrowReadOnlyError();
		// This toggles the flag, so calling it twice restores the earlier mode.
		this.inverse = !inverse;
		return this;
	}

	@Override
	public String toString() {
		return toJSONObject().toString();
	}
}
