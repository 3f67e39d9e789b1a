/*
 * Contract for recording workflow history, with one call per executed action and one for the whole
 * run.
 */
package com.calvodex.sdpod.v3api.workflow.util;

import com.calvodex.sdpod.v3api.workflow.WorkFlowExecutionIO;
import com.calvodex.sdpod.v3api.workflow.WorkFlowOperationInfo;
import com.calvodex.sdpod.v3api.workflow.action.ActionDetail;
import com.calvodex.sdpod.v3api.workflow.action.ActionResult;

import java.util.Optional;

public interface WorkFlowHistory {
    /**
     * The optional arguments let callers record an action without execution IO or operation
     * detail.
     */
    public void handleHistoryForAction(Long ruleId, ActionDetail actionDetail, boolean isNoOp, ActionResult actionResult, Optional<WorkFlowExecutionIO> historyExecutionIO, Optional<WorkFlowOperationInfo.OperationDetail> operationType);
    public void handleHistoryForWorkFlow(WorkFlowExecutionIO executionIO, WorkFlowOperationInfo workFlowOperationInfo);
}
