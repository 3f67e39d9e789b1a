/*
 * Runs one workflow job from its JSON input. It points the thread's helpdesk at the job's
 * HELPDESKID, dispatches on job_type to a batched rule action, a module signal or a flow schedule,
 * then restores the previous helpdesk. A flow schedule is read from its FlowSchedule row, and that
 * row's RUNNING_STATUS is set to in progress, then to completed or failed.
 */
package com.calvodex.servicedesk.jobexecutors;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.calvodex.jobscheduler.JobInfoObject;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.workflow.flow.FlowSchedulerData;
import com.calvodex.sdpod.v3api.workflow.signal.SignalCapsule;
import com.calvodex.sdpod.v3api.workflow.signal.SignalProcessor;
import com.calvodex.sdpod.v3api.workflow.util.FlowBuilderUtil;
import com.calvodex.sdpod.v3api.workflow.util.WorkFlowRuleUtil;

import org.json.JSONObject;

/**
 * Runs the workflows' jobs (WORKFLOW_JOB) by their job_type, as their code runs them in its own thread
 * while no scheduler runs: a rule's next batched action (WorkFlowRuleUtil.scheduleSequentialActionExecution),
 * a module's signal (SignalProcessor.scheduleSignal) and a flow's schedule (FlowExecutor.scheduleFlow, its
 * FlowSchedule row marked in progress, then completed or failed).
 */
public class WorkFlowJobExecutor extends BaseJobExecutorImpl {

	public WorkFlowJobExecutor(JobInfoObject jobInfoObject) {
		super(jobInfoObject);
	}

	@Override
	public void execute() throws Exception {
		JSONObject input = jobInfoObject.getJobInput().toJSONObject();
		// The previous helpdesk is saved so the finally block can restore it, even when the job
		// throws.
		Long oldHelpdeskId = MDHThreadLocal.getHelpdesk();
		try {
			// Without HELPDESKID, the job runs under the helpdesk the thread already has.
			if (!input.isNull("HELPDESKID")) {
				MDHThreadLocal.setHelpdeskId(input.getLong("HELPDESKID"));
			}
			switch (WorkFlowRuleUtil.JOB_TYPES.getValueForString(input.optString("job_type"))) {
			case BATCHED_ACTION:
				// If no rule util exists for EXECUTOR_MODULE, nothing runs and no error is raised.
				WorkFlowRuleUtil.getInstance(input.optString("EXECUTOR_MODULE")).ifPresent(util -> util.executeSequentialActionsBatch(
						WorkFlowRuleUtil.getWorkFlowExecutionIOFromJobInput(input), input.getJSONArray("actions"), input.getJSONArray("appliedWorkFlowOperationList")));
				break;
			case SIGNAL:
				SignalProcessor.executeModuleSignal(new SignalCapsule(input.getJSONObject("signal_capsule")));
				break;
			case FLOW_BUILDER:
				executeFlowSchedule(input.getLong("flow_schedule_id"));
				break;
			default:
				// An unrecognised job_type fails the job instead of finishing silently.
				throw new IllegalArgumentException("No workflow job of type " + input.optString("job_type"));
			}
		} finally {
			MDHThreadLocal.setHelpdeskId(oldHelpdeskId);
		}
	}

	private void executeFlowSchedule(Long scheduleId) throws Exception {
		Criteria bySchedule = new Criteria(Column.getColumn("FlowSchedule", "SCHEDULE_ID"), scheduleId, 0);
		Row schedule = DBUtilities.getInstance().getTheFirstRow("FlowSchedule", bySchedule);
		// INPUTJSON is parsed before the status changes, so a bad or unreadable schedule leaves
		// its status as it was.
		FlowSchedulerData schedulerData = new FlowSchedulerData(new JSONObject((String) schedule.get("INPUTJSON")));
		setStatus(bySchedule, FlowSchedulerData.ScheduleStatus.IN_PROGRESS);
		try {
			FlowBuilderUtil.executeFlowBuilderScheduleData(schedulerData.getEntityName(), schedulerData, schedulerData.getWorkFlowOperationInfo());
		} catch (Exception e) {
			// The failure is recorded and then rethrown, so the job still counts as failed.
			setStatus(bySchedule, FlowSchedulerData.ScheduleStatus.FAILED);
			throw e;
		}
		// COMPLETED is written only after the flow returns without throwing.
		setStatus(bySchedule, FlowSchedulerData.ScheduleStatus.COMPLETED);
	}

	private static void setStatus(Criteria bySchedule, FlowSchedulerData.ScheduleStatus status) throws Exception {
		DBUtilities.getInstance().updateColumnStatus("FlowSchedule", "RUNNING_STATUS", status.getStatusID(), bySchedule);
	}
}
