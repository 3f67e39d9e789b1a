/*
 * Runs timer stage rules when the current API request's internal entity event is a
 * TimerActionDispatcher.TimerStageEvent. Before the database write, the stage's during rules run
 * on the new entity object, and an SDPAPIException aborts the request if they changed nothing.
 * After the write, the stage's actions run, wrapped as one rule, or else its after rules. Both
 * phases go through execute, which hands the chosen rule to the inherited executor through a
 * lambda, and flags on the stage event keep each phase from running twice for one event.
 */
package com.calvodex.sdpod.v3api.workflow.timer;

import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.utils.EntityBeanUtil;
import com.calvodex.sdpod.v3api.workflow.WFLogger;
import com.calvodex.sdpod.v3api.workflow.WorkFlowException;
import com.calvodex.sdpod.v3api.workflow.WorkFlowExecutionIO;
import com.calvodex.sdpod.v3api.workflow.WorkFlowOperationInfo;
import com.calvodex.sdpod.v3api.workflow.WorkFlowTransientObject;
import com.calvodex.sdpod.v3api.workflow.action.ActionDetail;
import com.calvodex.sdpod.v3api.workflow.action.TimerActionDispatcher;
import com.calvodex.sdpod.v3api.workflow.config.WorkFlowConfig;
import com.calvodex.sdpod.v3api.workflow.rule.WorkFlowRule;
import com.calvodex.sdpod.v3api.workflow.util.WorkFlowHistory;
import com.calvodex.sdpod.v3api.workflow.util.WorkFlowRuleUtil;
import com.calvodex.sdpod.v3api.workflow.workflow_rule.WorkFlowRulesExecutor;
import com.calvodex.servicedesk.v3api.utils.APICodes;

import java.util.List;
import java.util.Map;
import java.util.Optional;

public class TimerRulesExecutor extends WorkFlowRulesExecutor
{
	private final static WFLogger WF_LOGGER = WFLogger.getLogger(TimerRulesExecutor.class.getSimpleName()); 
	
	public TimerRulesExecutor(WorkFlowExecutionIO workFlowExecutionIO) throws Exception
	{
		super(workFlowExecutionIO);
	}
	
	/**
	 * Left empty, so timer events add no authorization step.
	 */
	@Override
	public void executeAuthorizationFlows() throws Exception
	{
		
	}
	
	@Override
	public void executePreDBFlows() throws Exception
	{
		WorkFlowTransientObject workFlowTransObj = WorkFlowRuleUtil.getWorkFlowTransientObjFromAPIRequest(APIContext.getAPIRequest());
		
		try
		{
			if((workFlowTransObj.entityInternalEvent.isPresent())) // Check if it belongs to timer
			{
				if(workFlowTransObj.entityInternalEvent.get() instanceof TimerActionDispatcher.TimerStageEvent) // If internal event is timer stage event, check whether it is timer during rules or not
				{
					TimerActionDispatcher.TimerStageEvent stageEvent = (TimerActionDispatcher.TimerStageEvent) workFlowTransObj.entityInternalEvent.get();
					
					if(stageEvent.isEventFromDuringRules() && !stageEvent.isStageDuringRulesExecuted()) // Only executed if it belongs to during rules and not executed already
					{
						// The new entity is cloned before the rules run, so checkForDiff can
						// compare the state before and after them.
						final EntityBeanObject clonedBean = (EntityBeanObject) ((EntityBeanObject)bindings.getNewEntityObject()).clone();
						
						try
						{
							execute(true, stageEvent);
						}
						finally
						{
							// Set in finally, so the during phase counts as done even when execute
							// throws, and it is not rerun for this event.
							stageEvent.setStageDuringRulesAsExecuted();
						}
						
						// Reached only if execute returned normally; an unchanged entity makes
						// checkForDiff throw, which the first catch below handles.
						checkForDiff(clonedBean, (EntityBeanObject) bindings.getNewEntityObject());
					}
				}
			}
		}
		catch(SDPAPIException sdpAPIException) //On a no-diff abort, the after rules of the stage are marked as executed
		{
			// On error code 4510 for a timer stage event, the after phase is flagged too, so
			// executePostDBFlows skips the stage's actions and after rules; the exception is
			// rethrown in every case.
			if((sdpAPIException.getErrorCode() == 4510) && workFlowTransObj.entityInternalEvent.isPresent() && workFlowTransObj.entityInternalEvent.get() instanceof TimerActionDispatcher.TimerStageEvent)
			{
				TimerActionDispatcher.TimerStageEvent stageEvent = (TimerActionDispatcher.TimerStageEvent) workFlowTransObj.entityInternalEvent.get();
				
				stageEvent.setStageAfterRulesAsExecuted();
			}
			
			throw sdpAPIException;
		}
		catch (WorkFlowException wfe) //check whether exception has SDP Exception
		{
			WF_LOGGER.logSevere("Exception occurred while executing Pre db workflows \n",wfe);
			
			// Only a WorkFlowException wrapping an SDPAPIException is rethrown, unwrapped and with
			// the same 4510 handling; any other WorkFlowException is logged and swallowed.
			if(wfe.hasExceptionToBeThrown() && (wfe.getException().get() instanceof SDPAPIException))
			{
				if(((SDPAPIException)wfe.getException().get()).getErrorCode() == 4510)
				{
					if(workFlowTransObj.entityInternalEvent.isPresent() && workFlowTransObj.entityInternalEvent.get() instanceof TimerActionDispatcher.TimerStageEvent)
					{
						TimerActionDispatcher.TimerStageEvent stageEvent = (TimerActionDispatcher.TimerStageEvent) workFlowTransObj.entityInternalEvent.get();
						
						stageEvent.setStageAfterRulesAsExecuted();
					}
				}
				
				throw (SDPAPIException) wfe.getException().get();
			}
		}
		catch (Exception e)
		{
			// Any other exception is only logged, so the request goes on past the during phase.
			WF_LOGGER.logSevere("Exception occured while executing timer during rules \n",e);
		}
	}
	
	/**
	 * A null or empty map from getDiff counts as no change; workflow history entries are then
	 * persisted, when history is kept, before the throw ends the flow.
	 */
	protected void checkForDiff(EntityBeanObject modifiedBean, EntityBeanObject originalBean) throws SDPAPIException, Exception
	{
		Map<String,FieldDiff> fieldDiffMap = EntityBeanUtil.getDiff(modifiedBean,originalBean);
		
		if(fieldDiffMap == null || fieldDiffMap.isEmpty())
		{
			if(workFlowExecutionIO.getWorkFlowHistory().isPresent())
			{
				workFlowExecutionIO.getWorkFlowHistory().get().persistHistoryEntries(null);
			}
			
			throw new SDPAPIException(APICodes.CodeEnum.NO_DIFF_ABORT.getCode());
		}
	}
	
	/**
	 * Runs for any timer stage event whose after phase is unflagged, not only those from during
	 * rules; exceptions from execute propagate here, and the flag is set only after execute
	 * returns normally.
	 */
	@Override
	public void executePostDBFlows() throws Exception
	{
		WorkFlowTransientObject workFlowTransObj = WorkFlowRuleUtil.getWorkFlowTransientObjFromAPIRequest(APIContext.getAPIRequest());
		
		if((workFlowTransObj.entityInternalEvent.isPresent())) // Check if it belongs to timer
		{
			if (workFlowTransObj.entityInternalEvent.get() instanceof TimerActionDispatcher.TimerStageEvent) // If internal event is timer stage event, check whether it is timer after rules or not
			{
				TimerActionDispatcher.TimerStageEvent stageEvent = (TimerActionDispatcher.TimerStageEvent) workFlowTransObj.entityInternalEvent.get();
				
				if (!stageEvent.isStageAfterRulesExecuted()) // Only executed if it not executed already
				{
					execute(false, stageEvent);
					
					stageEvent.setStageAfterRulesAsExecuted();
				}
			}
		}
	}
	
	/**
	 * forDuring picks the phase: true returns the stage's during rules, false its actions or after
	 * rules. The event's JSON is put on the new entity object as current_scheduled_timer for the
	 * inherited execute and removed after it returns.
	 */
	protected void execute(boolean forDuring, TimerActionDispatcher.TimerStageEvent timerEvent) throws Exception
	{
		final WorkFlowTransientObject workFlowTransientObject = WorkFlowRuleUtil.getWorkFlowTransientObjFromAPIRequest(APIContext.getAPIRequest());

		if(workFlowTransientObject.entityInternalEvent.isPresent() && workFlowTransientObject.entityInternalEvent.get() instanceof TimerActionDispatcher.TimerStageEvent)
		{
			workFlowExecutionIO.bindings.getNewEntityObject().putOpt("current_scheduled_timer", ((TimerActionDispatcher.TimerStageEvent)workFlowTransientObject.entityInternalEvent.get()).getAsJSON()); //NO I18N
		}
		
		// The supplier returns Optional.empty when the phase is already flagged, when no TIMER
		// action config exists for the base entity, when the stage ID is unknown, when the chosen
		// rules are null, or when an exception occurs, which is logged.
		super.execute(() -> {
			try
			{
				if((forDuring && !timerEvent.isStageDuringRulesExecuted()) || (!forDuring && !timerEvent.isStageAfterRulesExecuted()))
				{
					Optional<WorkFlowConfig.ActionConfig> actionConf = WorkFlowConfig.ActionConfig.getActionConf(workFlowExecutionIO.baseEntityName, WorkFlowConfig.ActionType.TIMER);
					
					if(actionConf.isPresent())
					{
						// The configured factory class is instantiated reflectively through its
						// WorkFlowExecutionIO constructor.
						TimerActionFactory timerFactory = (TimerActionFactory)actionConf.get().getActionFactory().getConstructor(WorkFlowExecutionIO.class).newInstance(workFlowExecutionIO);
						
						TimerActionDispatcher.TimerActionData timerData = timerFactory.getTimerActionData(timerEvent.getTimerID()); // Get timer data from timer factory
						
						WorkFlowOperationInfo info = constructWorkFlowOperationInfo();
						
						info.addOperationInfo(workFlowType, "TimerAction", timerData.getTimerID(), timerData.getName(), WorkFlowConfig.ActionType.TIMER.toString(), Optional.empty()); //NO I18N
						
						Optional<TimerActionDispatcher.TimerStageData> stage = timerData.getTimerStage(timerEvent.getStageID()); // Get stage from stage id 
						
						if(stage.isPresent())
						{
							if(forDuring) //return during rules if it is for during
							{
								return Optional.ofNullable(stage.get().getDuringRules());
							}
							else if(!stage.get().getActions().isEmpty()) // construct a rule from the stage actions if stage has action
							{
								List<ActionDetail> allActions = stage.get().getActions();
								
								// The rule uses the current entity's default rule class and the
								// timer factory for its actions; this branch never returns the
								// after rules, so a stage with actions runs only those actions.
								WorkFlowRule.WorkFlowRuleDetail timerAction = new WorkFlowRule.WorkFlowRuleDetail(workFlowExecutionIO.currentEntityName, WorkFlowConfig.getEntityDefaultConf(workFlowExecutionIO.currentEntityName).get().getWorkFlowRuleClass());
								
								timerAction.setActionFactoryClass(actionConf.get().getActionFactory());
								
								timerAction.addAllActions(allActions);
								
								return Optional.of(timerAction);
							}
							else //return after rules if stage has no action
							{
								return Optional.ofNullable(stage.get().getAfterRules());
							}
						}
					}
				}
			}
			catch (Exception e)
			{
				WF_LOGGER.logSevere("Exception occurred while executing timer during/after rules. \n",e);
			}
			
			return Optional.empty();
		});

		workFlowExecutionIO.bindings.getNewEntityObject().remove("current_scheduled_timer"); //NO I18N
	}
}
