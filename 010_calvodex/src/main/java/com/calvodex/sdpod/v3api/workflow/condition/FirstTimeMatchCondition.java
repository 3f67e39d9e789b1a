package com.calvodex.sdpod.v3api.workflow.condition;

import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.rule.VariableHolder;
import com.calvodex.sdpod.v3api.workflow.EntityDOHolder;
import com.calvodex.sdpod.v3api.workflow.WFLogger;
import com.calvodex.sdpod.v3api.workflow.WorkFlowExecutionIO;
import com.calvodex.sdpod.v3api.workflow.WorkFlowTransientObject;
import com.calvodex.sdpod.v3api.workflow.util.WorkFlowRuleUtil;

import java.util.Optional;

import org.json.JSONObject;

/**
 * <p>
 * This condition is set to first time entry on newBean is true.
 * </p>
 */

public
class FirstTimeMatchCondition
  implements WorkFlowCondition
{
	private static final WFLogger WF_LOGGER = WFLogger.getLogger (FirstTimeMatchCondition.class.getSimpleName ());
	//~ Class variables ---------------------------------------------------------------------------

	WorkFlowCondition condition;

	//condition will not be READ ONLY.
	Boolean isReadOnly = false;

	//to inverse the condition
	Boolean inverse = false;

	//~ Constructor Details -----------------------------------------------------------------------

	/**
	 * Initializes first time match condition.
	 *
	 * @param   condition  Work flow condition.
	 *
	 * @throws  Exception  Exception.
	 */
	public
	FirstTimeMatchCondition (WorkFlowCondition condition)
	  throws Exception
	{
		this.condition = condition;
	}

	public
	FirstTimeMatchCondition (WorkFlowCondition condition, boolean inverse)
	  throws Exception
	{
		this.condition = condition;
		this.inverse   = inverse;
	}

	//~ Method Details ----------------------------------------------------------------------------

	@Override
	public
	boolean evaluate (WorkFlowExecutionIO workFlowExecutionIO, VariableHolder bindings)
	  throws Exception
	{
		// The flag set below is cleared in the finally block on every exit.
		WorkFlowTransientObject workFlowTransientObject = WorkFlowRuleUtil.getWorkFlowTransientObjFromAPIRequest (APIContext.getAPIRequest ());

		try
		{
			workFlowTransientObject.fetchValueForWorkFlow = Optional.of (Boolean.TRUE);

			// With an old object, the condition runs on two copies. One holds the old object in
			// both slots; the other holds the old and the new object.
			if ((bindings instanceof EntityDOHolder) && (((EntityDOHolder) bindings).getOldEntityObject () != null) )
			{
				EntityDOHolder  inputBindings = (EntityDOHolder) bindings;
				// Reflective construction keeps the runtime class of bindings, which needs a
				// public (Entity, JSONObject, JSONObject) constructor.
				VariableHolder  oldBindings   = bindings.getClass ().getConstructor (Entity.class, JSONObject.class, JSONObject.class).newInstance (inputBindings.getEntity (), inputBindings.getOldEntityObject (), inputBindings.getOldEntityObject ());
				VariableHolder  newBindings   = bindings.getClass ().getConstructor (Entity.class, JSONObject.class, JSONObject.class).newInstance (inputBindings.getEntity (), inputBindings.getOldEntityObject (), inputBindings.getNewEntityObject ());

				// && short-circuits, so when the first evaluation settles the result the inner
				// condition is not run a second time, and its side effects happen once.
				if (!inverse)
				{
					//check only if condition is not satisfied on OLD object and satisfied on NEW object.
					return(!condition.evaluate (workFlowExecutionIO, oldBindings) && condition.evaluate (workFlowExecutionIO, newBindings));
				}

				// The inverse form is true only when the condition held before the change and no
				// longer holds after it.
				return condition.evaluate (workFlowExecutionIO, oldBindings) && !condition.evaluate (workFlowExecutionIO, newBindings);
			}

			// Without an old object, such as bindings that are not an EntityDOHolder, the
			// condition is evaluated once and inverse simply negates it.
			Boolean retVal = condition.evaluate (workFlowExecutionIO, bindings);
			WF_LOGGER.logFine ("Evaluated first time match condition. Inverse - {0}, condition matched? - {1}", new Object[]{inverse, retVal});
			return (inverse ? !retVal : retVal);
		}

		finally
		{
			workFlowTransientObject.fetchValueForWorkFlow = Optional.empty ();
		}
	}

	@Override
	public
	WorkFlowCondition markAsReadOnly (boolean readonly)
	{
		this.isReadOnly = readonly;

		return this;
	}

	@Override
	public
	boolean isReadOnly ()
	{
		return this.isReadOnly;
	}

	/**
	 * Set Condition
	 *
	 * @param   condition  Work flow condition.
	 *
	 * @return  this Object.
	 *
	 * @throws  Exception  Exception.
	 */
	public
	FirstTimeMatchCondition setWorkFlowCondition (WorkFlowCondition condition)
	  throws Exception
	{
		checkAndThrowReadOnlyError ();
		this.condition = condition;

		return this;
	}

	/**
	 * Return the Condition
	 *
	 * @return  Condition.
	 */
	public
	WorkFlowCondition getCondition ()
	{
		return condition;
	}

	/**
	 * Inverse the condition.
	 *
	 * @return  this Object.
	 *
	 * @throws  Exception  Exception.
	 */
	public
	FirstTimeMatchCondition inverse ()
	  throws Exception
	{
		checkAndThrowReadOnlyError ();
		// Toggles the flag, so calling inverse() twice restores the original sense.
		this.inverse = !inverse;

		return this;
	}

	@Override
	public
	String toString ()
	{
		return toJSONObject ().toString ();
	}
}
