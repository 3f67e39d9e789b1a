/*
 * Evaluates a workflow condition by running a configured custom function script and reading the
 * "message" key of the JSON it returns. During a run, evaluate sets the request-scoped transient
 * object's fetchValueForWorkFlow flag and clears it in a finally block. It skips inactive
 * functions, builds executor data through the WorkFlowRuleUtil instance for the base entity, and
 * times the script. The read-only state is only a flag, and toString uses the toJSONObject default
 * that WorkFlowCondition supplies.
 */
package com.calvodex.sdpod.v3api.workflow.condition;

import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.rule.VariableHolder;
import com.calvodex.sdpod.v3api.utils.customfunction.CustomFunctionUtil;
import com.calvodex.sdpod.v3api.workflow.EntityDOHolder;
import com.calvodex.sdpod.v3api.workflow.WFLogger;
import com.calvodex.sdpod.v3api.workflow.WorkFlowExecutionIO;
import com.calvodex.sdpod.v3api.workflow.WorkFlowTransientObject;
import com.calvodex.sdpod.v3api.workflow.action.ExternalActionDispatcher;
import com.calvodex.sdpod.v3api.workflow.util.WorkFlowRuleUtil;
import com.calvodex.servicedesk.actionplugin.CustomFunctionScriptExecutor;
import com.calvodex.servicedesk.actionplugin.executor.ExternalActionExecutorData;

import java.util.Optional;

import org.json.JSONObject;

/**
 * <p>
 * This class represents external criteria. It will evaluate condition using custom function.
 * </p>
 */
public
class ExternalCriteria
  implements WorkFlowCondition
{
	private static final WFLogger WF_LOGGER = WFLogger.getLogger (ExternalCriteria.class.getSimpleName ());

	//~ Class variables ---------------------------------------------------------------------------

	protected ExternalActionDispatcher.ExternalActionDetail externalActionDetail = null;

	//criteria will not be READ ONLY by default.
	protected boolean isReadOnly = false;

	//~ Constructor Details -----------------------------------------------------------------------

	/**
	 * Initialise external criteria.
	 *
	 * @param   externalActionDetail  External action detail.
	 *
	 * @throws  Exception  Exception.
	 */
	public
	ExternalCriteria (ExternalActionDispatcher.ExternalActionDetail externalActionDetail)
	  throws Exception
	{
		// Kept by reference, and evaluate reads the custom function ID from it on every call.
		this.externalActionDetail = externalActionDetail;
	}

	//~ Method Details ----------------------------------------------------------------------------

	@Override
	public
	boolean evaluate (WorkFlowExecutionIO workFlowExecutionIO, VariableHolder bindings)
	  throws Exception
	{
		WorkFlowTransientObject workFlowTransientObject = WorkFlowRuleUtil.getWorkFlowTransientObjFromAPIRequest (APIContext.getAPIRequest ());

		try
		{
			// The flag is set before any lookup so that it also covers the activity check and the
			// script run. The finally block resets it on every exit, including the early false
			// returns and exceptions.
			workFlowTransientObject.fetchValueForWorkFlow = Optional.of (Boolean.TRUE);

			Long criteriaCustomFunctionID = externalActionDetail.getCustomFunctionID ();

			// A null ID skips the activity check, and the script still runs.
			if (criteriaCustomFunctionID != null)
			{
				JSONObject actionCustomFunctionObj = CustomFunctionUtil.getCustomFunctionByID (criteriaCustomFunctionID);
				// optBoolean gives false when "is_active" is absent or not a boolean, so such a
				// function makes the criteria fail without running.
				boolean isActive = actionCustomFunctionObj.optBoolean ("is_active");

				if (!isActive)
				{
					return false;
				}
			}

			// The measured time covers building the executor data as well as running the script.
			long startTime = System.currentTimeMillis ();

			ExternalActionExecutorData externalActionExecutorData = getExecutorData (workFlowExecutionIO,bindings);

			JSONObject returnObject = new CustomFunctionScriptExecutor ().execute (externalActionExecutorData);
			long timeTaken = System.currentTimeMillis () - startTime;

			// Runs over 10000 ms are logged at normal level; for example, 12000 ms is logged
			// there, while 800 ms goes only to fine logging.
			if (timeTaken > 10000)
			{
				WF_LOGGER.log ("Criteria custom function took more than 10 seconds to execute - {0} ms", new Object[]{timeTaken});
			}

			else
			{
				WF_LOGGER.logFine ("Time Taken to execute Criteria Custom function - {0} ms", new Object[]{timeTaken});
			}

			// A script that returns nothing counts as an unsatisfied criteria.
			if (returnObject == null)
			{
				return false;
			}

			WF_LOGGER.logFine ("Return Object - {0}", new Object[]{returnObject});

			return checkAndReturnMessage (returnObject);
		}

		finally
		{
			workFlowTransientObject.fetchValueForWorkFlow = Optional.empty ();
		}
	}

	/**
	 * Delegates to the WorkFlowRuleUtil instance registered for the base entity name, or returns
	 * null when none exists. The bindings are cast to EntityDOHolder, so any other VariableHolder
	 * throws ClassCastException.
	 */
	protected
	ExternalActionExecutorData getExecutorData (WorkFlowExecutionIO workFlowExecutionIO, VariableHolder bindings)
		throws Exception
	{
		if (WorkFlowRuleUtil.getInstance (workFlowExecutionIO.baseEntityName).isPresent ())
		{
			return WorkFlowRuleUtil.getInstance (workFlowExecutionIO.baseEntityName).get ().getExecutorData(
				Optional.of (workFlowExecutionIO),
				(EntityDOHolder) bindings,
				externalActionDetail
			);
		}

		return null;
	}

	private
	boolean checkAndReturnMessage (JSONObject object)
	{
		// A result without a "message" key counts as not satisfied.
		if (!object.has ("message"))
		{
			return false;
		}

		// Compares the value's string form with "true" ignoring case. A boolean true, "TRUE" or
		// "True" passes, while "yes" or 1 fails.
		return Boolean.TRUE.toString ().equalsIgnoreCase (object.get ("message").toString ());
	}

	@Override
	public
	ExternalCriteria markAsReadOnly (boolean readonly)
	{
		// Only records the flag, because this class has no setters that consult it.
		isReadOnly = readonly;

		return this;
	}

	@Override
	public
	boolean isReadOnly ()
	{
		return isReadOnly;
	}

	@Override
	public
	String toString ()
	{
		return toJSONObject ().toString ();
	}
}
