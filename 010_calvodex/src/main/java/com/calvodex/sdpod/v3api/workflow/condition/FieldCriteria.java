/*
 * Decides whether a workflow runs by evaluating a parsed Rule against entity bindings, and it has
 * a separate mode that checks user references instead. When the class is built with a list of
 * user-reference field paths, evaluate ignores the rule and returns whether the logged-in user
 * appears in any of those fields on the new bean. Otherwise evaluate sets the transient
 * fetchValueForWorkFlow flag, treats a missing rule as satisfied, and evaluates the rule once, on
 * old-object bindings, or as a first-time match across two rebuilt holders. criteriaArray and rule
 * are kept in step by reparsing, and the setters go through the interface's read-only guard.
 */
package com.calvodex.sdpod.v3api.workflow.condition;

import com.calvodex.mdh.MDHUsers;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.rule.Rule;
import com.calvodex.sdpod.v3api.rule.RuleParser;
import com.calvodex.sdpod.v3api.rule.VariableHolder;
import com.calvodex.sdpod.v3api.rulevalidator.RuleValidator;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;
import com.calvodex.sdpod.v3api.workflow.EntityDOHolder;
import com.calvodex.sdpod.v3api.workflow.WFLogger;
import com.calvodex.sdpod.v3api.workflow.WorkFlowExecutionIO;
import com.calvodex.sdpod.v3api.workflow.WorkFlowTransientObject;
import com.calvodex.sdpod.v3api.workflow.util.WorkFlowRuleUtil;

import java.util.List;
import java.util.Optional;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * <p>
 * This class represents field criteria for workflow
 * (i.e., Workflow will be executed if request satisfies these conditions)
 * </p>
 */
public
class FieldCriteria
  implements WorkFlowCondition
{
	private static final WFLogger WF_LOGGER = WFLogger.getLogger(FieldCriteria.class.getSimpleName());

	//~ Class Variables ---------------------------------------------------------------------------

	protected
	Rule rule;

	/**
	 * When true and an old object exists, the rule must turn from false to true between the two
	 * holders built in evaluate.
	 */
	protected
	boolean evaluateForFirstMatch;

	/**
	 * The JSON source of rule, which clone and setCriteriaArray reparse.
	 */
	protected
	JSONArray criteriaArray;

	//criteria will not be READ ONLY.
	protected
	boolean isReadOnly = false;

	//The expression will be applied on old bean and evaluated
	protected
	boolean applyOnOldBean = false;

	/**
	 * Passed to RuleParser.getRule each time the criteria array is parsed. It stays null for the
	 * Rule and field-list constructors.
	 */
	protected
	RuleValidator validator = null;

	/**
	 * A non-null list switches evaluate into the logged-in-user check.
	 */
	protected List<String> userReferFieldsForLoginCheck = null;
	//~ Constructor Details -----------------------------------------------------------------------

	/**
	 * Initializes field criteria.
	 *
	 * @param   ruleJSONArray          Rule JSON array.
	 * @param   evaluateForFirstMatch  Evaluate for first match.
	 * @param validator rule validator
	 *
	 * @throws  Exception  Exception.
	 */
	public
	FieldCriteria (JSONArray ruleJSONArray, boolean evaluateForFirstMatch, RuleValidator validator)
	  throws Exception
	{
		this.evaluateForFirstMatch = evaluateForFirstMatch;
		this.validator = validator;
		// A null array leaves rule null, so evaluate then returns true.
		if (ruleJSONArray != null) {
			this.criteriaArray = ruleJSONArray;
			this.rule = RuleParser.getRule (ruleJSONArray,validator);
		}
	}

	public
	FieldCriteria (Rule rule, boolean evaluateForFirstMatch)
	  throws Exception
	{
		this.rule                  = rule;
		this.evaluateForFirstMatch = evaluateForFirstMatch;
	}

	/**
	 * Leaves rule null and evaluateForFirstMatch false; only the login check in evaluate uses this
	 * instance.
	 */
	public FieldCriteria(List<String> userReferFields) {
		this.userReferFieldsForLoginCheck = userReferFields;
	}
	//~ Method Details ----------------------------------------------------------------------------

	/**
	 * Get rule.
	 *
	 * @return  rule.
	 */
	public
	Rule getRule ()
	{
		return rule;
	}

	/**
	 * Is evaluate for first time match.
	 *
	 * @return  Evaluate for first match.
	 */
	public
	boolean isEvaluateForFirstMatch ()
	{
		return evaluateForFirstMatch;
	}

	@Override
	public
	boolean evaluate (WorkFlowExecutionIO workFlowExecutionIO, VariableHolder bindings)
	  throws Exception
	{
		// Checks the fields in order and returns true on the first field that references the
		// logged-in user. An empty list or no match gives false.
		if(userReferFieldsForLoginCheck != null) {
			boolean retVal = false;
			for(String userReferField : this.userReferFieldsForLoginCheck) {
				// Resolves the path against the entity of workFlowExecutionIO.bindings, not
				// against the bindings argument.
				Field field = APIFrameworkUtil.getFieldForXPath(workFlowExecutionIO.bindings.getEntity(), userReferField);
				// Only fields whose referenced entity is orguser or one of its descendants are
				// checked; other fields leave retVal unchanged.
				if(field != null && field.getRefEntity().isDescendantOf(Entity.getByName("orguser"))) {
					EntityBeanObject newBean = (EntityBeanObject) workFlowExecutionIO.bindings.getNewEntityObject();
					if(!newBean.isNull(field)) {
						Long loggedInUserID = MDHUsers.getInstance().getUserId();
						// For a collection, each element is cast to EntityBeanObject and compared
						// by ID until one matches.
						if(field.isCollection()) {
							JSONArray arr = newBean.getJSONArray(field);
							for (Object user:arr) {
								// retVal is overwritten for each element, so the break is what
								// keeps a true result.
								retVal = loggedInUserID.equals(((EntityBeanObject)user).getId());
								if(retVal) {
									break;
								}
							}
						} else {
							retVal = loggedInUserID.equals(((EntityBeanObject)newBean.getJSONObject(field)).getId());
						}
					}
				}
				if(retVal) {
					return retVal;
				}
			}
			return retVal;
		}
		WorkFlowTransientObject workFlowTransientObject = WorkFlowRuleUtil.getWorkFlowTransientObjFromAPIRequest(APIContext.getAPIRequest());
		// Defaults to true, so a missing rule means the criteria is satisfied.
		Boolean critEval = true;
		WF_LOGGER.logFine("Evaluating field criteria");
		try
		{
			workFlowTransientObject.fetchValueForWorkFlow = Optional.of(Boolean.TRUE);
			if (rule == null)
			{
				WF_LOGGER.logFine("rule object is empty, hence returning true.");
				return critEval;
			}

			// Needs an EntityDOHolder with an old object. Without one, for example when no old
			// object exists, first-match falls through to a plain evaluation.
			if (evaluateForFirstMatch && (bindings instanceof EntityDOHolder) && (((EntityDOHolder) bindings).getOldEntityObject() != null) )
			{
				EntityDOHolder inputBindings = (EntityDOHolder) bindings;
				// Builds the holders by reflection, so the runtime bindings class must expose a
				// public (Entity, JSONObject, JSONObject) constructor. The two holders swap the
				// new and old objects between the last two arguments.
				VariableHolder oldBindings = bindings.getClass().getConstructor(Entity.class, JSONObject.class, JSONObject.class).newInstance(inputBindings.getEntity(), inputBindings.getNewEntityObject(), inputBindings.getOldEntityObject());
				VariableHolder newBindings = bindings.getClass().getConstructor(Entity.class, JSONObject.class, JSONObject.class).newInstance(inputBindings.getEntity(), inputBindings.getOldEntityObject(), inputBindings.getNewEntityObject());

				// True only when the rule fails on the first holder and passes on the second. A
				// result of false then true gives true, while true then true gives false.
				critEval = !rule.eval(oldBindings) && rule.eval(newBindings);
			}
			else {
				// This cast is unconditional, so applyOnOldBean with bindings that are not an
				// EntityDOHolder throws ClassCastException. The rebuilt holder carries the old
				// object in both slots.
				if(applyOnOldBean){
					EntityDOHolder inputBindings = (EntityDOHolder) bindings;
					bindings = bindings.getClass().getConstructor(Entity.class, JSONObject.class, JSONObject.class).newInstance(inputBindings.getEntity(), inputBindings.getOldEntityObject(),inputBindings.getOldEntityObject());
				}
				critEval = rule.eval(bindings);
			}

			WF_LOGGER.logFine((critEval ? "Criteria Satisfied : " : "Criteria not satisfied : ") + rule);
			return critEval;
		}

		finally
		{
			// The login-check path returns before the flag is touched, so only rule evaluation is
			// wrapped.
			workFlowTransientObject.fetchValueForWorkFlow = Optional.empty();
		}
	}

	@Override
	public
	WorkFlowCondition markAsReadOnly (boolean readonly)
	{
		isReadOnly = readonly;

		return this;
	}

	@Override
	public
	boolean isReadOnly ()
	{
		return isReadOnly;
	}

	/**
	 * Get criteria as JSON array.
	 *
	 * @return  JSON array of rules.
	 */
	public
	JSONArray getCriteriaArray ()
	{
		return criteriaArray;
	}

	/**
	 * Set criteria as JSON array.
	 *
	 * @param   criteriaArray  Criteria array.
	 *
	 * @return  FieldCriteria object.
	 * @throws  Exception  Exception.
	 */
	public
	FieldCriteria setCriteriaArray (JSONArray criteriaArray)
	  throws Exception
	{
		// The guard runs first so that a read-only instance is left unchanged. The rule is then
		// reparsed with the stored validator to match the new array.
		checkAndThrowReadOnlyError ();
		this.criteriaArray = criteriaArray;
		this.rule = RuleParser.getRule (criteriaArray,validator);

		return this;
	}

	/**
	 * Set evaluate for first time match.
	 *
	 * @param   evaluateForFirstMatch  Evaluate for first match.
	 *
	 * @return  Fieldcriteria object.
	 * @throws  Exception  Exception.
	 */
	public
	FieldCriteria setEvaluateForFirstMatch (boolean evaluateForFirstMatch)
	  throws Exception
	{
		// Same read-only guard as setCriteriaArray.
		checkAndThrowReadOnlyError ();
		this.evaluateForFirstMatch = evaluateForFirstMatch;

		return this;
	}

	/**
	 * Set apply on old bean.
	 *
	 * @param   applyOnOldBean  The expression will be applied on old bean and evaluated.
	 *
	 * @return  Fieldcriteria object.
	 *
	 * @throws  Exception  Exception.
	 */
	public
	FieldCriteria setApplyOnOldBean (boolean applyOnOldBean)
	  throws Exception
	{
		// Same read-only guard; the flag takes effect only when first-match evaluation does not
		// apply.
		checkAndThrowReadOnlyError ();
		this.applyOnOldBean = applyOnOldBean;

		return this;
	}

	@Override
	public
	String toString ()
	{
		return toJSONObject ().toString ();
	}

	@Override
	public
	FieldCriteria clone ()
	  throws CloneNotSupportedException
	{
		try
		{
			// A string round trip gives the copy its own array, and the copy's rule is reparsed
			// from it. Without an array, the copy shares the same Rule object instead.
			JSONArray     jsonArr   = criteriaArray != null ? new JSONArray(criteriaArray.toString()) : new JSONArray();
			// The array branch carries over the first-match flag and validator. The Rule branch
			// carries over only the first-match flag, and the read-only flag is copied after
			// either branch.
			FieldCriteria newCritEq = criteriaArray != null ? new FieldCriteria (jsonArr, evaluateForFirstMatch, validator) : new FieldCriteria (rule, evaluateForFirstMatch);
			newCritEq.isReadOnly = isReadOnly;

			return newCritEq;
		}

		catch (Exception e)
		{
			// Any failure, including a parse error, is logged and rethrown as
			// CloneNotSupportedException with the same message.
			WF_LOGGER.logSevere ("Exception occurred while cloning field criteria. \n ", e);
			throw new CloneNotSupportedException (e.getMessage ());
		}
	}
}
