/*
 * Turns JSON filter conditions into query Criteria for an entity. A JSON array alternates
 * condition objects with logical-operator strings and is folded left to right into one Criteria.
 * Each condition object names a field, an operator and a value. The field is resolved through the
 * entity's field metadata to a table column, and the operator is looked up in a table of numeric
 * comparator codes. A condition may also nest one further condition under "and" or "or". A single
 * lazily created instance holds the operator table.
 */
package com.calvodex.sdpod.v3api;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.entity.FieldTypes;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class CriteriaBuilder
{
	/**
	 * Maps each accepted operator spelling to the numeric code passed to Criteria; "=" and "=="
	 * share 0, "!=" and "<>" share 1. Lookups are exact, so "IN" is not the same as "in".
	 */
	private Map<String, Integer> operatorMap = new HashMap<String, Integer>();
	private static CriteriaBuilder instance;

	private CriteriaBuilder()
	{
		operatorMap.put("=", 0);
		operatorMap.put("==", 0);
		operatorMap.put("!=", 1);
		operatorMap.put("<>", 1);
		operatorMap.put(">", 5);
		operatorMap.put(">=", 4);
		operatorMap.put("in", 8);
		operatorMap.put("<", 7);
		operatorMap.put("<=", 6);
		operatorMap.put("like", 2);
		operatorMap.put("contains", 12);
		operatorMap.put("not_in", 9);
		operatorMap.put("not_like", 3);

	}

	/**
	 * Created on the first call and returned unchanged afterwards; the instance carries only the
	 * operator table.
	 */
	public static CriteriaBuilder getInstance()
	{
		if (instance != null)
		{
			return instance;
		}

		instance = new CriteriaBuilder();
		return instance;
	}

	/**
	 * Non-object elements are read as strings and remembered as the operator for the next
	 * condition. Only " AND " (with its spaces, any case) selects and; any other string selects
	 * or. There is no precedence: [c1, " AND ", c2, " OR ", c3] yields (c1 and c2) or c3. An empty
	 * array returns null.
	 */
	public Criteria getCriteria(JSONArray jsonArr, Entity entity) throws Exception
	{

		Criteria finalCriteria = null;
		int length = jsonArr.length();

		String logicalOp = null;

		for (int i = 0; i < length; i++)
		{
			JSONObject obj = jsonArr.optJSONObject(i);

			if (obj == null)
			{
				logicalOp = jsonArr.optString(i);
			}
			else
			{
				Criteria crit = getCriteria(obj, entity);

				if (logicalOp == null)
				{
					finalCriteria = crit;
				}
				else if (" AND ".equalsIgnoreCase(logicalOp))
				{
					finalCriteria = finalCriteria.and(crit);
				}
				else
				{
					finalCriteria = finalCriteria.or(crit);
				}
			}
		}

		return finalCriteria;
	}

	public Criteria getCriteria(JSONObject obj, Entity entity) throws Exception
	{

		String fieldName = obj.getString("field");
		String operator = obj.getString("operator");
		Object value = obj.get("value");

		// Both JSON null and the text "null" in any case become a Java null, so the condition
		// compares against null.
		if (String.valueOf(value).equalsIgnoreCase("null"))
		{
			value = null;
		}
		else
		{
			value = replacePlaceHolder(entity, value);
		}

		// Matching is case-insensitive unless "case_sensitive" is present and true.
		boolean caseSensitive = false;
		if (obj.has("case_sensitive"))
		{
			caseSensitive = obj.optBoolean("case_sensitive");
		}

		Field field = EntityFields.getFieldByName(entity, fieldName);

		// The raw JSON value is used as is when the field declares no type; otherwise FieldTypes
		// converts it for the column.
		if (field.getType() != null)
		{
			value = FieldTypes.valueOf(field, value);
		}

		Column col = Column.getColumn(field.getTableName(), field.getColumnName());

		Criteria crit = new Criteria(col, value, operatorMap.get(operator), caseSensitive);

		/*
		 * 
		 * { "and":{ "field":"rank_modified_at", "operator":">", "value":
		 * "${asset_purchase.rank_modified_at}" } }
		 */
		if (obj.has("and"))
		{
			// "and" wins if both keys are present. The nested condition is built by this same
			// method, so it can nest further.
			JSONObject inner = obj.getJSONObject("and");
			Criteria crit1 = getCriteria(inner, entity);
			crit = crit.and(crit1);
		}
		else if (obj.has("or"))
		{
			JSONObject inner = obj.getJSONObject("or");
			Criteria crit1 = getCriteria(inner, entity);
			crit = crit.or(crit1);
		}
		return crit;
	}

	/**
	 * Currently returns the value unchanged.
	 */
	private Object replacePlaceHolder(Entity entity, Object value) throws Exception
	{
		return value;
	}
}
