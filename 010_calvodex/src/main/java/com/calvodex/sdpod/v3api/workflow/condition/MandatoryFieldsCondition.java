/*
 * Checks that every listed field path is filled in the bindings by building type-specific JSON
 * criteria for each path, parsing them into a Rule and evaluating it. The protected steps form a
 * chain: evaluate calls isMandatoryFieldCriteriaSatisfied, which gets its criteria from
 * getMandatoryCriteriaForField, which in turn calls constructMandatoryCriteriaForField. Each
 * unfilled field is recorded on the WorkFlowExecutionIO under the name returned by
 * getModifiedFieldName. The condition always reports itself read-only, and evaluate sets and
 * clears the transient fetchValueForWorkFlow flag around its work.
 */
package com.calvodex.sdpod.v3api.workflow.condition;

import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.entity.FieldType;
import com.calvodex.sdpod.v3api.listener.EntityEvent;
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
 * Represents condition for checking mandatory fields in the input entity bean
 * </p>
 */
public
class MandatoryFieldsCondition
  implements WorkFlowCondition
{
	private static final WFLogger WF_LOGGER = WFLogger.getLogger (MandatoryFieldsCondition.class.getSimpleName ());

	//~ Class Variables ---------------------------------------------------------------------------

	/**
	 * List of xpath string for mandatory fields.
	 */
	protected
	List<String> mandatoryFieldList;

	/**
	 * Passed to RuleParser.getRule for each field; it is null when the single-argument constructor
	 * is used.
	 */
	protected
	RuleValidator validator = null;

	//~ Constructor Details -----------------------------------------------------------------------

	/**
	 * Initializes mandatory fields condition.
	 *
	 * @param   mandatoryFieldList  List of xpath string for mandatory fields.
	 */
	public
	MandatoryFieldsCondition (List<String> mandatoryFieldList)
	{
		// validator stays null here.
		this.mandatoryFieldList = mandatoryFieldList;
	}

	/**
	 * Initializes mandatory fields condition.
	 *
	 * @param   fieldList  Field list.
	 * @param   validator  Rule validator.
	 * @throws  Exception  Exception.
	 */
	public
	MandatoryFieldsCondition (List<String> fieldList, RuleValidator validator)
	  throws Exception
	{
		this.mandatoryFieldList = fieldList;
		this.validator          = validator;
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
			workFlowTransientObject.fetchValueForWorkFlow = Optional.of (Boolean.TRUE);

			// Starts true, so a null or empty list passes.
			boolean isMandatoryFieldsFilled = true;

			if (mandatoryFieldList != null)
			{
				for (String fieldName : mandatoryFieldList)
				{
					boolean fieldSatisfied = this.isMandatoryFieldCriteriaSatisfied (workFlowExecutionIO, bindings, fieldName);
					// The check runs before the AND and the loop never stops early, so every
					// unfilled field is reported. For example, with fields a, b and c where b and
					// c are empty, the result is false and both b and c are recorded.
					isMandatoryFieldsFilled = isMandatoryFieldsFilled && fieldSatisfied;
					WF_LOGGER.logFine ("isMandatoryFieldsFilled - {0}, fieldSatisfied - {1}", new Object[]{isMandatoryFieldsFilled, fieldSatisfied});
					if (!fieldSatisfied)
					{
						workFlowExecutionIO.addFailedMandatoryField (this, this.getModifiedFieldName (fieldName));
					}
				}
			}

			return isMandatoryFieldsFilled;
		}

		finally
		{
			workFlowTransientObject.fetchValueForWorkFlow = Optional.empty ();
		}
	}

	/**
	 * Returns the path unchanged here; its result is the name recorded for a failed field.
	 */
	protected
	String getModifiedFieldName (String fieldName)
	{
		return fieldName;
	}

	/**
	 * Check whether mandatory field criteria is satisfied or not.
	 *
	 * @param   workFlowExecutionIO  Work flow execution IO.
	 * @param   bindings             Bindings.
	 * @param   fieldName            Field name.
	 *
	 * @throws  Exception  Exception.
	 */
	protected
	boolean isMandatoryFieldCriteriaSatisfied (WorkFlowExecutionIO workFlowExecutionIO, VariableHolder bindings, String fieldName)
	  throws Exception
	{
		Rule      rule         = null;

		JSONArray mandatoryCrit = getMandatoryCriteriaForField (workFlowExecutionIO, bindings, fieldName);

		// An empty array, from an unresolved path or an unhandled field type, leaves rule null.
		if ( (mandatoryCrit != null) && (mandatoryCrit.length () > 0) )
		{
			rule = RuleParser.getRule (mandatoryCrit, validator);
		}

		// Without a rule, the field counts as not filled.
		return (rule != null) ? rule.eval (bindings) : false;
	}

	/**
	 * Get mandatory criteria for a field.
	 *
	 * @param   workFlowExecutionIO  Work flow execution IO.
	 * @param   bindings             Bindings.
	 * @param   fieldName            Field name.
	 *
	 * @return  Mandatory criteria.
	 *
	 * @throws  Exception  Exception.
	 */
	protected
	JSONArray getMandatoryCriteriaForField (WorkFlowExecutionIO workFlowExecutionIO, VariableHolder bindings, String fieldName)
	  throws Exception
	{
		JSONArray mandatoryCriteria = null;

		if (fieldName != null)
		{
			Entity entity = null;

			// When an event is present it must be an EntityEvent. Otherwise the entity comes from
			// the new bean's name, which requires an EntityDOHolder whose new object is an
			// EntityBeanObject.
			if (workFlowExecutionIO.getEvent ().isPresent ())
			{
				entity = ((EntityEvent) workFlowExecutionIO.getEvent ().get ()).getEntity ();
			}

			else
			{
				entity = Entity.getByName (((EntityBeanObject) ((EntityDOHolder) bindings).getNewEntityObject ()).getEntityOrRelationName ());
			}

			// A null fieldName yields null, while any other name yields an array that may be
			// empty.
			mandatoryCriteria = new JSONArray ();
			// The path is resolved with its original case; only the criteria built later use the
			// lowercased form.
			Field     field             = APIFrameworkUtil.getFieldForXPath (entity, fieldName);
			JSONArray fieldCriteria     = null;

			if(field!=null){
				fieldCriteria = constructMandatoryCriteriaForField (entity, field, fieldName);
			}

			if (fieldCriteria != null)
			{
				// Copies the entries one by one into the result array.
				for (int j = 0; j < fieldCriteria.length (); j++)
				{
					mandatoryCriteria.put (fieldCriteria.get (j));
				}
			}
		}

		WF_LOGGER.logFine ("Mandatory Criteria for {0} field - {1}", new Object[]{fieldName, mandatoryCriteria});

		return mandatoryCriteria;
	}

	/**
	 * Construct mandatory criteria for field.
	 *
	 * @param   entity     Entity.
	 * @param   field      Field.
	 * @param   fieldName  Field name.
	 *
	 * @return  Mandatory criteria for field.
	 *
	 * @throws  Exception  Exception.
	 */
	protected
	JSONArray constructMandatoryCriteriaForField (Entity entity, Field field, String fieldName)
	  throws Exception
	{
		JSONArray mandatoryCriteria = null;

		if (field != null)
		{
			mandatoryCriteria = new JSONArray ();
			// The lowercased path becomes the field key in every criteria object built below.
			fieldName         = fieldName.toLowerCase ();
			FieldType    fieldType    = field.getFieldType ();

			if (fieldType != null)
			{
				// Field types without a case add nothing, which makes such fields fail the
				// mandatory check.
				switch (fieldType)
				{
					case STRING:
					case HTML: {
						// STRING and HTML fields get two criteria on the path, one with a null
						// value and one with an empty string, each marked with logical operator
						// AND.
						JSONObject nullCrit = RuleParser.getCriteriaObject (fieldName, null, 1);
						// JSONObject.NULL is used because org.json's put with a Java null would
						// not store the key.
						nullCrit.put ("value", JSONObject.NULL);
						// Trimming " AND " gives "AND".
						nullCrit.put ("logical_operator", " AND ".trim ());
						mandatoryCriteria.put (nullCrit);

						JSONObject emptyCrit = RuleParser.getCriteriaObject (fieldName, "", 1);
						emptyCrit.put ("logical_operator", " AND ".trim ());
						mandatoryCriteria.put (emptyCrit);
						break;
					}

					case DATE:
					case DATETIME: {
						// The cast makes the value a Long zero rather than an Integer.
						JSONObject greaterThanZeroCrit = RuleParser.getCriteriaObject (fieldName, (long)0, 5);
						greaterThanZeroCrit.put ("logical_operator", " AND ".trim ());
						mandatoryCriteria.put (greaterThanZeroCrit);
						break;
					}

					case MULTI_SELECT:
					case REFERED_FIELD:
					case LONG:
					case DOUBLE:
					case BOOLEAN: {
						// Multi-select, reference, numeric and boolean fields get a single
						// criteria with a JSON null value.
						JSONObject nullCrit = RuleParser.getCriteriaObject (fieldName, null, 1);
						nullCrit.put ("value", JSONObject.NULL);
						nullCrit.put ("logical_operator", " AND ".trim ());
						mandatoryCriteria.put (nullCrit);
						break;
					}
				}
			}
		}

		return mandatoryCriteria;
	}

	@Override
	public
	WorkFlowCondition markAsReadOnly (boolean readonly)
	{
		// Ignores the argument, so this condition cannot be made writable and isReadOnly stays
		// true.
		return this;
	}

	@Override
	public
	boolean isReadOnly ()
	{
		return true;
	}

	/**
	 * Get mandatory field list.
	 *
	 * @return  Mandatory field list.
	 */
	public
	List<String> getFieldList ()
	{
		return mandatoryFieldList;
	}

	@Override
	public
	String toString ()
	{
		return toJSONObject ().toString ();
	}
}
