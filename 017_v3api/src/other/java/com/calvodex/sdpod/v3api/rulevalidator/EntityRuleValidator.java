/*
 * Checks rule expressions against an entity's fields. A variable is valid when its dotted path
 * resolves to a field, and an operator is valid when it fits that field's type. getFieldForXPath
 * resolves paths by walking tokens from the entity through referenced entities, UDF holders and
 * field groups, and it caches each resolved path in xPathFields. The entity and bean passed to the
 * constructor are only held and returned by the getters.
 */
package com.calvodex.sdpod.v3api.rulevalidator;

import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.DynamicField;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.entity.FieldType;
import com.calvodex.sdpod.v3api.handlerimpl.UDFValueHandler;
import com.calvodex.sdpod.v3api.rule.Expression;
import com.calvodex.sdpod.v3api.rule.Operation;
import com.calvodex.sdpod.v3api.rule.Variable;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class EntityRuleValidator implements RuleValidator {

	private static final Logger LOGGER = Logger.getLogger(EntityRuleValidator.class.getName());

	private Entity entity = null;
	private EntityBeanObject beanObject = null;
	/**
	 * Maps a full variable path to its resolved field. Failed lookups return before anything is
	 * stored, so they are resolved again on every call.
	 */
	private HashMap<String, Field> xPathFields = new HashMap<>();

	public EntityRuleValidator(Entity entity, EntityBeanObject beanObject) {
		this.entity = entity;
		this.beanObject = beanObject;
	}

	@Override
	public Entity getEntity() {
		return this.entity;
	}

	@Override
	public EntityBeanObject getBeanObject() {
		return this.beanObject;
	}

	@Override
	public boolean isVariableValid(Variable var) {
		String varName = var.getName();
		Field field = getFieldForXPath(varName);
		return field != null;
	}

	protected Field getFieldForXPath(String varName) {
		Field prev = xPathFields.get(varName);
		if(prev != null) {
			return prev;
		}
		// The tokens "old" and "new" are skipped wherever they appear, so "old.status" and
		// "status" resolve to the same field.
		String[] tokens = varName.split("\\.");
		for (int i = 0; i < tokens.length; i++) {
			if (tokens[i].equals("old") || tokens[i].equals("new")) {
				continue;
			}
			// The first remaining token must name a field of the validator's own entity.
			if (prev == null) {
				Field currentField = EntityFields.getFieldByName(entity, tokens[i]);
				if (currentField == null) {
					return null;
				}
				prev = currentField;
			} else {
				// After a UDF holder, the next token is looked up among its dynamic fields and
				// ends the walk at once. Any later tokens are ignored, so "udf.x.y" resolves to
				// the dynamic field x.
				if(prev.isUDFFieldHolder()) {
					try {
						Map<String, Field> dynamicFields = UDFValueHandler.getDynamicFields(prev);
						if (dynamicFields == null || (dynamicFields != null && !dynamicFields.keySet().contains(tokens[i]))) {
							return null;
						} else {
							DynamicField f = (DynamicField) dynamicFields.get(tokens[i]);
							xPathFields.put(varName, f);
							return f;
						}
					} catch (Exception e) {
						// If the dynamic-field lookup throws, the exception is logged and the walk
						// continues with the reference and group rules below.
						LOGGER.log(Level.INFO, e.getMessage(), e);
					}
				}
				Entity parentEntity = prev.getRefEntity();
				// A token that follows a field which is neither a reference nor a group holder
				// cannot resolve.
				if (parentEntity == null && !prev.isGroupHolder()) {
					return null;
				}
				if (parentEntity != null) {
					Field currentField = EntityFields.getFieldByName(parentEntity, tokens[i]);
					if (currentField == null) {
						return null;
					}
					prev = currentField;
				} else {
					// For a group holder, the next token must be a field of the same entity whose
					// group names that holder.
					Field currentField = EntityFields.getFieldByName(prev.getEntity(), tokens[i]);
					if (currentField == null) {
						return null;
					}
					if(!prev.equals(EntityFields.getFieldByName(prev.getEntity(), currentField.getGroup()))) {
						return null;
					}
					prev = currentField;
				}
			}
		}
		xPathFields.put(varName, prev);
		return prev;
	}

	/**
	 * Allowed operator symbols for each family of field types; isOperatorValid picks a list by the
	 * variable's field type.
	 */
	protected static final List<String> NUMERIC_SYMBOLS = Arrays.asList("=", "!=", ">", "<", "gt", "lt", "between",
			"not between", ">=", "<=");
	protected static final List<String> DATE_SYMBOLS = Arrays.asList("=", "!=", ">", "<", "between", "not between",
			">=", "<=", "lt", "gt");
	protected static final List<String> COLLECTION_SYMBOLS = Arrays.asList("=", "!=");
	protected static final List<String> TEXT_SYMBOLS = Arrays.asList("=", "!=", "like", "nl", "sw", "ew");
	protected static final List<String> BOOLEAN_SYMBOLS = Arrays.asList("=", "!=");
	protected static final List<String> REFERENCE_SYMBOLS = Arrays.asList("=", "!=");

	@Override
	public boolean isOperatorValid(Expression exp, Operation operator) {
		if (exp instanceof Variable) {
			Field field = getFieldForXPath(((Variable) exp).getName());
			if (field == null) {
				return false;
			}
			FieldType fieldType = field.getFieldType();
			String opSymbol = operator.getSymbol();
			switch (fieldType) {
			case INT:
			case FLOAT:
			case DOUBLE:
			case LONG:
				return NUMERIC_SYMBOLS.contains(opSymbol);
			case BOOLEAN:
				return BOOLEAN_SYMBOLS.contains(opSymbol);
			case STRING:
			case MULTI_SELECT:
			case COLOR:
			case HTML:
			case PASSWORD:
				return TEXT_SYMBOLS.contains(opSymbol);
			case DATE:
			case DATETIME:
				return DATE_SYMBOLS.contains(opSymbol);
			case REFERED_FIELD:
				return REFERENCE_SYMBOLS.contains(opSymbol);
			}
			// Field types not handled by the switch allow only "=".
			return opSymbol.equals("=");
		} else if (exp instanceof Operation) {
			String opSymbol = operator.getSymbol();
			return opSymbol.equals("and") || opSymbol.equals("or");
		}
		return false;
	}
}
