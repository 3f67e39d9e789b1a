/*
 * Base of rule expression tree nodes: a symbol with left and right operands, plus factories that
 * map operator text to concrete nodes. getInstance picks And, Or or Equals(true) for "and", "or"
 * and "are" and otherwise goes through Conditions.getConditions and createNewInstance. parse
 * implementations build the tree on a shared Stack<Expression>, and parseChild walks a JSON
 * children array, handing each child to the node chosen for it.
 */
package com.calvodex.sdpod.v3api.rule;

import com.adventnet.ds.query.Criteria;
import com.calvodex.sdpod.v3api.rulevalidator.RuleValidator;

import java.util.Stack;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public abstract class Operation implements Expression
{
	protected static final Logger LOGGER= Logger.getLogger(Operation.class.getName());
	protected String symbol;
	protected Expression leftOperand = null;
	protected Expression rightOperand = null;
	
	public Operation(String symbol)
	{
		this.symbol = symbol;
	}
	public abstract Operation copy();
	public String getSymbol()
	{
		return symbol;
	}
	protected Object getValueFromRule(JSONObject rule)
	{
		// "values" is preferred over "value"; null is returned only when neither key is present.
		Object toRet = rule.opt("values");	//No I18N
		if(toRet == null)
		{
			toRet = rule.opt("value");	//No I18N
		}
		return toRet;
	}
	public abstract Criteria getCriteria(CriteriaRuleConvertor conv);
	public abstract void parse(JSONObject rule, Stack<Expression> stack) throws RuleParserException;
	public abstract void parse(JSONObject rule, Stack<Expression> stack, RuleValidator validator) throws RuleParserException;
	
	/**
	 * The first child parses its "condition" and its own children, and its "logical_operator"
	 * decides the operation returned to the caller. Each later child must carry logical_operator, which chooses the
	 * operation that parses it; if it is missing or null, parsing throws 402. A null array returns
	 * null.
	 */
	public Operation parseChild(JSONArray childs, Stack<Expression> stack, RuleValidator validator) throws RuleParserException {
		Operation operationToReturn = null;
		if(childs!=null)
		{
			for(int i=0;i<childs.length();i++)
			{
				JSONObject childObject=childs.getJSONObject(i);
				Operation op = null;
				if(i==0){
					// The first child's "condition" picks the node that parses it, while its
					// "logical_operator" only chooses the returned node.
					op = getInstance(childObject.optString("condition"));	//No I18N
					operationToReturn = getInstance(childObject.optString("logical_operator"));	//No I18N
				} else {
					// isNull is true both when the key is absent and when it holds JSON null.
					if(childObject.isNull("logical_operator")) { //No I18N
						LOGGER.log(Level.INFO, "logical_operator not given in child rule. Hence parsing is stopped");
						throw new RuleParserException(402);
					} else {
						op = getInstance(childObject.optString("logical_operator"));	//No I18N
					}
				}
				if(op!=null)
				{
					op.parse(childObject,stack,validator);
					// Nested children are followed only for the first child; the node returned by
					// the recursive call is discarded and only its effect on the stack remains.
					if(i==0 && childObject.has("children")) {	//No I18N
						parseChild(childObject.getJSONArray("children"), stack, validator);	//No I18N
					}
				}
			}
		}
		return operationToReturn;
	}

	public void parseChild(JSONArray childs, Stack<Expression> stack) throws RuleParserException
	{
		parseChild(childs, stack, null);
	}

	protected boolean isVariableRepresentation(String str)
	{
		// "${" anywhere in the string counts, so "a${x}b" is treated as a variable.
		if( str.indexOf("${") > -1 )
		{
			return true;
		}
		return false;
	}
	public static enum Conditions
	{
		/**
		 * The second argument is the query constant; getCondition maps these numbers back to
		 * constants.
		 */
		IS("is",0),IS_NOT("is not",1),GT("greater than",5),GTE("greater or equal",4),LT("lesser than",7),LTE("lesser or equal",6),
		BETWEEN("between",14),NOT_BETWEEN("not between",15),SW("starts with",10),EW("ends with",11),
		LIKE("contains",12), NOTLIKE("not contains",13), IN("in",8),NOTIN("not in",9);
		final String key;
		final int query_constants;
		Conditions(String key, int constants)
		{
			this.key = key;
			this.query_constants = constants;
		}
		public Operation createNewInstance ()
		{
			// Paired constants share one class and differ by the flag: LT gives GreaterThan(true)
			// and GT gives GreaterThan(false). IN and NOTIN reuse Equals and NotEquals.
			switch(this)
			{
				case IS:
				case IN:
					return new Equals();
				case IS_NOT:
				case NOTIN:
					return new NotEquals();
				case LIKE:
					return new Like();
				case NOTLIKE: 
					return new NotLike();
				case GT:
				case LT:
					return new GreaterThan(this == LT);
				case GTE:
				case LTE:
					return new GreaterEqual(this ==  LTE);
				case BETWEEN:
				case NOT_BETWEEN:
					return new Between(this == NOT_BETWEEN);
				case SW:
				case EW:
					return new BeginOrEndsWith(this == EW);
				default:	//No I18N
					return null;
			}
			
		}
		public String getKey()
		{
			return this.key;
		}
		public int getQueryConstants()
		{
			return query_constants;
		}
		public static Conditions getCondition ( int queryCosntans )
		{
			// The mapping is not a full inverse: 8 (IN) and any unknown number fall to IS, 9
			// (NOTIN) gives IS_NOT, and 2 and 3 give LIKE and NOTLIKE although no constant carries
			// them.
			switch(queryCosntans)
			{
				case 0 : 
					return IS;
				case 1 : 
				case 9 : 
					return IS_NOT;
				case 2 : 
				case 12 : 
					return LIKE;
				case 3 : 
				case 13 : 
					return NOTLIKE;
				case 14 : 
					return BETWEEN;
				case 15 : 
					return NOT_BETWEEN;
				case 4:
					return GTE;
				case 5:
					return GT;
				case 6:
					return LTE;
				case 7:
					return LT;
				case 10 :
					return SW;
				case 11 :
					return EW;
				default : 
					return IS;
			}
		}
		public static Conditions getConditions ( String oper ) throws RuleParserException
		{
			// Aliases are tried in this order, case-insensitively except "=" and "!=". "in" yields
			// IS rather than IN, and "on" and "not on" yield BETWEEN and NOT_BETWEEN.
			if ( oper.equals("=") || oper.equalsIgnoreCase("EQ") || oper.equalsIgnoreCase("is") || oper.equalsIgnoreCase("in") )	//No I18N
			{
				return IS;
			}
			if ( oper.equals("!=") || oper.equalsIgnoreCase("NEQ") || oper.equalsIgnoreCase("is not") || oper.equalsIgnoreCase("not in") )	//No I18N
			{
				return IS_NOT;
			}
			if ( oper.equalsIgnoreCase("like") || oper.equalsIgnoreCase("contains") )	//No I18N
			{
				return LIKE;
			}
			if ( oper.equalsIgnoreCase("notlike") || oper.equalsIgnoreCase("not contains") )	//No I18N
			{
				return NOTLIKE;
			}
			if ( oper.equalsIgnoreCase(GT.key) || oper.equalsIgnoreCase("gt") || oper.equalsIgnoreCase("after") )	//No I18N
			{
				return GT;
			}
			if ( oper.equalsIgnoreCase(LT.key) || oper.equalsIgnoreCase("lt") || oper.equalsIgnoreCase("before") )	//No I18N
			{
				return LT;
			}
			if ( oper.equalsIgnoreCase(GTE.key) || oper.equalsIgnoreCase("gte") || oper.equalsIgnoreCase("on or after") )	//No I18N
			{
				return GTE;
			}
			if ( oper.equalsIgnoreCase(LTE.key) || oper.equalsIgnoreCase("lte") || oper.equalsIgnoreCase("on or before") )	//No I18N
			{
				return LTE;
			}
			if ( oper.equalsIgnoreCase(BETWEEN.key) || oper.equalsIgnoreCase("on") )	//No I18N
			{
				return BETWEEN;
			}
			if ( oper.equalsIgnoreCase(NOT_BETWEEN.key) || oper.equalsIgnoreCase("not on") )	//No I18N
			{
				return NOT_BETWEEN;
			}
			if ( oper.equalsIgnoreCase(SW.key) )
			{
				return SW;
			}
			if ( oper.equalsIgnoreCase(EW.key) )
			{
				return EW;
			}
			try
			{
				// Any remaining text is matched as an upper-cased constant name, so "notin" gives
				// NOTIN and "not_between" gives NOT_BETWEEN; anything else, including an empty
				// string, is logged and raises 403.
				return valueOf(oper.toUpperCase());
			}
			catch(Exception ex)
			{
				LOGGER.log(Level.INFO, "invalid condition given ,condition: {0}", oper);
				throw new RuleParserException(403);
			}
		}
	}

	public static Operation getInstance(String oper) throws RuleParserException
	{
		if(oper != null)
		{
			// Trimming lets " and " or "is " match; a null operator returns null instead of
			// throwing.
			oper = oper.trim();
			if(oper.equalsIgnoreCase("and"))	//No I18N
			{
				return new And();
			}
			else if(oper.equalsIgnoreCase("or"))	//No I18N
			{
				return new Or();
			}
			else if(oper.equalsIgnoreCase("are"))	//No I18N
			{
				// "are" builds Equals with its flag set to true, unlike "is", which builds the
				// plain Equals.
				return new Equals(true);
			}
			return Conditions.getConditions(oper).createNewInstance();
		}
		return null;
	}
	public Expression getLeftOperand() {
		return leftOperand;
	}
	public Expression getRightOperand() {
		return rightOperand;
	}
}
