/*
 * Evaluates a workflow condition by running an external custom function script and reading its
 * verdict. evaluate builds executor data through the WorkFlowRuleUtil instance for the run's base
 * entity, passing the stored action detail. It then runs a new CustomFunctionScriptExecutor and
 * reads the returned "message" as the boolean result. The read-only flag is only stored and
 * reported here.
 */
package com.calvodex.sdpod.v3api.workflow.condition;

import com.calvodex.sdpod.v3api.rule.VariableHolder;
import com.calvodex.sdpod.v3api.workflow.EntityDOHolder;
import com.calvodex.sdpod.v3api.workflow.WorkFlowExecutionIO;
import com.calvodex.sdpod.v3api.workflow.action.ExternalActionDispatcher;
import com.calvodex.sdpod.v3api.workflow.util.WorkFlowRuleUtil;
import com.calvodex.servicedesk.actionplugin.CustomFunctionScriptExecutor;
import com.calvodex.servicedesk.actionplugin.executor.ExternalActionExecutorData;

import java.util.Optional;

import org.json.JSONObject;

public class ExternalCriteria implements WorkFlowCondition {
	protected ExternalActionDispatcher.ExternalActionDetail externalActionDetail = null;
	protected boolean isReadOnly = false;

	public ExternalCriteria(ExternalActionDispatcher.ExternalActionDetail externalActionDetail) throws Exception {
		this.externalActionDetail = externalActionDetail;
	}

	@Override
	public boolean evaluate(WorkFlowExecutionIO workFlowExecutionIO, VariableHolder bindings) throws Exception {
		ExternalActionExecutorData externalActionExecutorData = getExecutorData(workFlowExecutionIO, bindings);
		CustomFunctionScriptExecutor externalActionExecutor = new CustomFunctionScriptExecutor();
		JSONObject returnObject = externalActionExecutor.execute(externalActionExecutorData);
		// A null result, or one without "message", gives false.
		if (returnObject != null && returnObject.has("message")) {
			// The match ignores case, so "TRUE" or "True" give true, and any other text such as
			// "yes" gives false.
			return Boolean.TRUE.toString().equalsIgnoreCase(returnObject.get("message").toString());
		}
		return false;
	}

	protected ExternalActionExecutorData getExecutorData(WorkFlowExecutionIO workFlowExecutionIO, VariableHolder bindings) throws Exception {
		// With no util instance for the entity, null executor data is handed to the executor.
		if (WorkFlowRuleUtil.getInstance(workFlowExecutionIO.baseEntityName).isPresent()) {
			// bindings must be an EntityDOHolder, or this cast throws ClassCastException.
			return WorkFlowRuleUtil.getInstance(workFlowExecutionIO.baseEntityName).get().getExecutorData(Optional.of(workFlowExecutionIO), (EntityDOHolder) bindings, externalActionDetail);
		}
		return null;
	}

	@Override
	public ExternalCriteria markAsReadOnly(boolean readOnly) {
		isReadOnly = readOnly;
		return this;
	}

	@Override
	public boolean isReadOnly() {
		return isReadOnly;
	}

	@Override
	public String toString() {
		return toJSONObject().toString();
	}
}
