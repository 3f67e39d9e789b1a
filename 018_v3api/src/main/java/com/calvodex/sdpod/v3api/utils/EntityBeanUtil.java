package com.calvodex.sdpod.v3api.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.QueryConstructor;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Constraint;
import com.calvodex.sdpod.v3api.entity.DynamicField;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.entity.FieldTypes;
import com.calvodex.sdpod.v3api.handler.EntityTransformer;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.handlerimpl.PreDefaultEntityHandler;
import com.calvodex.sdpod.v3api.handlerimpl.UDFValueHandler;
import com.calvodex.sdpod.v3api.interfaces.ApiInterfaceUtil;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.sdpod.v3api.message.MessageType;
import com.calvodex.sdpod.v3api.rule.Rule;
import com.calvodex.sdpod.v3api.workflow.EntityDOHolder;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class EntityBeanUtil {

	/**
	 * A placeholder bean carries only the id. It is marked partial and not filled, so its other
	 * fields are not treated as given.
	 */
	public static EntityBeanObject getTempObject(Entity entity, Long id) throws Exception {
		EntityBeanObject toRet = entity.getNewBeanObject();
		toRet.setPartialObject(true);
		toRet.setNotFilled(true);
		toRet.setId(id);
		return toRet;
	}

	public static EntityBeanObject getTempObject(String entity, Long id) throws Exception {
		return getTempObject(Entity.getByName(entity), id);
	}

	/**
	 * Do nullable check for all the non-nullable fields.
	 * 
	 * @param entity - Entity Name
	 * @param inputJSON
	 * @return
	 * @throws Exception
	 */
	public static boolean checkNullableFields(Entity entity, EntityBeanObject inputJSON) throws SDPAPIException {
		List<Field> nonNullableFields = EntityFields.getNotNullableFields(entity);
		for (Field field : nonNullableFields) {
			if (!doNullableCheck(field, inputJSON)) {
				throw new SDPAPIException(4012, field.getName());
			}
		}
		return true;
	}

	/**
	 * Actual nullable check implemented here
	 * 
	 * @param field
	 * @param inputJSON
	 * @return
	 */
	public static boolean doNullableCheck(Field field, EntityBeanObject inputJSON) {
		if (field.isNullable()) {
			return true;
		}
		// The type-specific null test runs first. Collections and dates then get stricter
		// emptiness rules.
		if (field.getFieldType().isNull(field, inputJSON)) {
			return false;
		}
		if (field.isCollection()) {
			// An empty collection counts as missing for a non-nullable field.
			return inputJSON.optJSONArray(field).length() != 0;
		}
		if ("date".equals(field.getType()) || "datetime".equals(field.getType())) {
			// A date whose "value" is 0, or has no "value" key, counts as missing.
			return inputJSON.optJSONObject(field).optLong("value") != 0L;
		}
		return true;
	}

	/**
	 * Do internal field check for the field which was given to the API
	 * 
	 * @param entity - Entity Name
	 * @param inputJSON
	 * @return
	 * @throws Exception
	 */
	public static boolean checkInternalFields(Entity entity, EntityBeanObject inputJSON) throws SDPAPIException {
		Iterator keys = inputJSON.keys();
		while (keys.hasNext()) {
			String fieldName = (String) keys.next();
			Field field = EntityFields.getFieldByName(entity, fieldName);
			if (!doInternalFieldCheck(field, inputJSON)) {
				throw new SDPAPIException(4010, field.getName());
			}
		}
		return true;
	}

	/**
	 * Do internal field check for the field
	 * 
	 * @param field - Field Name
	 * @param inputJSON
	 * @return
	 * @throws Exception
	 */
	public static boolean doInternalFieldCheck(Field field, EntityBeanObject inputJSON) {
		// An internal field is rejected only when it is present and the user gave it. Values
		// filled in by the server pass.
		return !field.isInternal() || !inputJSON.has(field) || !inputJSON.isUserGivenField(field.getName());
	}

	/**
	 * Do ReadOnly check for all the fields which has the attribute read-only.
	 * 
	 * @param entity    - Entity Name
	 * @param inputJSON
	 * @return
	 * @throws Exception
	 */
	public static boolean checkReadOnlyFields(Entity entity, EntityBeanObject inputJSON) throws SDPAPIException {
		Iterator keys = inputJSON.keys();
		while (keys.hasNext()) {
			String fieldName = (String) keys.next();
			Field field = EntityFields.getFieldByName(entity, fieldName);
			if (!doReadOnlyCheck(field, inputJSON)) {
				throw new SDPAPIException(4014, fieldName);
			}
		}
		return true;
	}

	/**
	 * Actual ReadOnly check implemented here
	 * 
	 * @param field
	 * @param inputJSON
	 * @return
	 * @throws Exception
	 */
	public static boolean doReadOnlyCheck(Field field, EntityBeanObject inputJSON) {
		String fieldName = field.getName();
		// A read-only field fails only when the user supplied it. Values filled in by the server
		// are allowed.
		return !(inputJSON.has(field) && inputJSON.isUserGivenField(fieldName) && field.isReadOnly());
	}

	/**
	 * Check the Unique fields in the DB and raise exception if Unique Field value
	 * not valid for ADD or UPDATE operation
	 * 
	 * @param entity          - Entity Name
	 * @param inputJSON
	 * @return
	 * @throws Exception
	 */
	public static boolean checkUniqueFields(Entity entity, EntityBeanObject inputJSON) throws Exception {
		return checkUniqueFields(entity, inputJSON, null);
	}

	/**
	 * Check the Unique fields in the DB and raise exception if Unique Field value
	 * not valid for ADD or UPDATE operation
	 * 
	 * @param entity          - Entity Name
	 * @param inputJSON
	 * @param diff
	 * @return
	 * @throws Exception
	 */
	public static boolean checkUniqueFields(Entity entity, EntityBeanObject inputJSON, Map<String, FieldDiff> diff) throws Exception {
		// The individual check throws on its first duplicate. The combined check therefore runs
		// only after every individual unique field has passed.
		return (checkIndividualUniqueFields(entity, inputJSON, diff) && checkCombinedUniqueFields(entity, inputJSON, diff));
	}

	/**
	 * Check the Individual Unique fields in the DB and raise exception if Unique
	 * Field value not valid for ADD or UPDATE operation
	 * 
	 * @param entity          - Entity Name
	 * @param inputJSON
	 * @return
	 * @throws Exception
	 */
	public static boolean checkIndividualUniqueFields(Entity entity, EntityBeanObject inputJSON) throws Exception {
		return checkIndividualUniqueFields(entity, inputJSON, null);
	}

	/**
	 * Check the Individual Unique fields in the DB and raise exception if Unique
	 * Field value not valid for ADD or UPDATE operation
	 * 
	 * @param entity          - Entity Name
	 * @param inputJSON
	 * @param diff
	 * @return
	 * @throws Exception
	 */
	public static boolean checkIndividualUniqueFields(Entity entity, EntityBeanObject inputJSON, Map<String, FieldDiff> diff) throws Exception {
		List<Field> uniqueFields = EntityFields.getUniqueFields(entity);
		for (Field field : uniqueFields) {
			if (!doIndividualUniqueCheck(entity, inputJSON.getId(), field, inputJSON, diff)) {
				throw new SDPAPIException(4001, field.getName());
			}
		}
		return true;
	}

	/**
	 * Actual Unique check implemented here
	 * 
	 * @param entity          - Entity Name
	 * @param entityID
	 * @param field
	 * @param inputJSON
	 * @param diff
	 * @return
	 * @throws Exception
	 */
	public static boolean doIndividualUniqueCheck(Entity entity, Long entityID, Field field, EntityBeanObject inputJSON, Map<String, FieldDiff> diff) throws DataAccessException, Exception {
		Entity referencedEntity = field.getRefEntity();
		SelectQuery sq;
		Criteria crit = null;
		Field identifierField = EntityFields.getIdentifierField(entity);
		Object fieldValue = inputJSON.opt(field);
		if (referencedEntity != null) {
			Object currentValueForRefEntity = null;
			if (diff != null) {
				currentValueForRefEntity = EntityBeanUtil.getCurrentValueInDB(diff, referencedEntity, field);
			}
			Long refEntityId = (fieldValue == null || fieldValue == JSONObject.NULL) ? null : (((EntityBeanObject) fieldValue).getId());
			fieldValue = refEntityId;
			// An unchanged reference needs no query. If the given id equals the old id from the
			// diff, the row already holds it. An id stored as Integer or String in the diff will
			// not equal this Long, and the query still runs.
			if (fieldValue != null && fieldValue.equals(currentValueForRefEntity)) {
				return true;
			}
		} else {
			fieldValue = FieldTypes.valueOf(field, fieldValue);
		}

		Column col = Column.getColumn(field.getTableName(), field.getColumnName());
		// A null or JSON-null value is never checked for uniqueness.
		if (fieldValue == null || fieldValue == JSONObject.NULL) {
			return true;
		} else {
			crit = new Criteria(col, fieldValue, 0, false);
		}
		// The record's own id is excluded only on UPDATE. When entityID is set, APIContext must
		// hold a current request, or this line throws.
		if (entityID != null && APIContext.getAPIRequest().operation.equals(EntityOperation.UPDATE)) {
			col = Column.getColumn(identifierField.getTableName(), identifierField.getColumnName());
			Criteria tempCrit = new Criteria(col, entityID, 1);
			crit = crit.and(tempCrit);
		}
		if (crit == null) {
			return true;
		}
		DataObject dobj;
		// The query source is picked in this order: personality, then the dynamic-field join, then
		// the field's own table.
		if (entity.getPersonalityName() != null) {
			sq = QueryConstructor.getForPersonality(entity.getPersonalityName(), crit);
		} else if (field.isDynamicField()) {
			sq = QueryConstructor.get(identifierField.getTableName(), new String[] { "*" });
			UDFValueHandler.appendTableToQuery(sq, ((DynamicField) field).getUdfHolder(), true);
			// appendTableToQuery may already have set criteria on sq. The value criterion is ANDed
			// onto it so that criteria is kept.
			crit = (sq.getCriteria() != null) ? (sq.getCriteria().and(crit)) : crit;
			sq.setCriteria(crit);
		} else {
			sq = QueryConstructor.get(field.getTableName(), crit);
		}
		((PreDefaultEntityHandler) (entity.getHandlerInstance())).applyEntityScope(sq);
		dobj = DataAccessUtil.getInstance().get(sq);
		// Any matching row means the value is already taken. The caller turns false into error
		// 4001.
		if (!dobj.isEmpty()) {
			return false;
		}
		return true;
	}

	/**
	 * Do Individual Unique check only for the fields that has unique as true in api
	 * schema
	 * 
	 * @param entity    - Entity Name
	 * @param field     - Field Name
	 * @param inputJSON
	 * @param diff
	 * @return
	 * @throws Exception
	 */
	public static boolean doIndividualUniqueCheck(Entity entity, Field field, EntityBeanObject inputJSON, Map<String, FieldDiff> diff) throws DataAccessException, Exception {
		// Fields not marked unique pass without a query.
		if (!field.isUnique()) {
			return true;
		}
		return doIndividualUniqueCheck(entity, inputJSON.getId(), field, inputJSON, diff);
	}

	/**
	 * Do Individual Unique check for the given field
	 * 
	 * @param entity    - Entity Name
	 * @param field     - Field Name
	 * @param inputJSON
	 * @return
	 * @throws Exception
	 */
	public static boolean doIndividualUniqueCheck(Entity entity, Field field, EntityBeanObject inputJSON) throws DataAccessException, Exception {
		return doIndividualUniqueCheck(entity, inputJSON.getId(), field, inputJSON, null);
	}

	/**
	 * Do Combined Unique check only for the fields that are given as
	 * combined_unique in api schema
	 * 
	 * @param entity    - Entity Name
	 * @param inputJSON
	 * @return
	 * @throws Exception
	 */
	public static boolean doCombinedUniqueCheck(Entity entity, EntityBeanObject inputJSON) throws Exception {
		// checkCombinedUniqueFields throws on a duplicate. False comes back only when the
		// reference lookup raised 4001.
		if (!checkCombinedUniqueFields(entity, inputJSON, null)) {
			return false;
		}
		return true;
	}

	/**
	 * Actual Combined Unique check implemented here
	 * 
	 * @param entity    - Entity Name
	 * @param inputJSON
	 * @param diff
	 * @return
	 * @throws Exception
	 */
	public static boolean checkCombinedUniqueFields(Entity entity, EntityBeanObject inputJSON, Map<String, FieldDiff> diff, List<Field> uniqueFields, boolean appendInactiveValueCriteria) throws Exception {
		Long entityId = inputJSON.getId();
		List<String> fields = new ArrayList<String>();
		DataObject dobj = null;
		EntityTransformer transformer = entity.getTransformer();
		// A null field list means the entity has no combined-unique rule, and no query runs.
		if (uniqueFields != null) {
			Criteria crit = null;
			Field idField = EntityFields.getIdentifierField(entity);
			Iterator<Field> fieldItr = uniqueFields.iterator();
			String fieldType = null;
			SelectQuery sq = null;
			while (fieldItr.hasNext()) {
				Field field = fieldItr.next();
				fields.add(field.getName());
				Entity referencedEntity = field.getRefEntity();
				Criteria tmpCrit = null;
				if (referencedEntity != null) {
					Long refEntityId = null;
					Object fieldValue;
					Object currentValueForRefEntity = null;
					if (diff != null) {
						currentValueForRefEntity = EntityBeanUtil.getCurrentValueInDB(diff, referencedEntity, field);
					}
					try {
						// Only a 4001 from the allowed-value lookup counts as a duplicate and
						// returns false. Any other exception is swallowed, refEntityId stays null,
						// and the criterion is built with that null.
						refEntityId = APIFrameworkUtil.checkAllowedValueAndGetId(entity, field, entityId, inputJSON.optJSONObject(field), (currentValueForRefEntity == null) ? null : (Long.valueOf(currentValueForRefEntity.toString())));
					} catch (Exception ex) {
						if (ex instanceof SDPAPIException && ((SDPAPIException) ex).getErrorCode() == 4001) {
							return false;
						}
					}
					Column col = Column.getColumn(field.getTableName(), field.getColumnName());
					fieldValue = refEntityId;
					tmpCrit = new Criteria(col, fieldValue, 0, false);
				} else {
					fieldType = field.getType();
					Object fieldValue;
					if (fieldType != null) {
						fieldValue = transformer.getValueToStore(field, inputJSON.opt(field));
					} else {
						// A field with no type must hold a String here, or the cast throws
						// ClassCastException.
						fieldValue = (String) inputJSON.opt(field);
					}
					Column col = Column.getColumn(field.getTableName(), field.getColumnName());
					tmpCrit = new Criteria(col, fieldValue, 0, false);
				}

				// The first dynamic field creates a query over the identifier field's table. Every
				// dynamic field then appends its UDF table to that same query.
				if (field.isDynamicField()) {
					if (sq == null) {
						sq = new SelectQueryImpl(Table.getTable(idField.getTableName()));
						sq.addSelectColumn(Column.getColumn(idField.getTableName(), "*"));
					}
					UDFValueHandler.appendTableToQuery(sq, ((DynamicField) field).getUdfHolder(), true);
				}

				// All combined fields are ANDed, so a row is a duplicate only when every field
				// matches. For example, fields a and b give a=x AND b=y.
				if (crit == null) {
					crit = tmpCrit;
				} else {
					crit = crit.and(tmpCrit);
				}
			}

			// Unlike the individual check, the own-id exclusion here applies whenever the bean has
			// an id, whatever the operation.
			if (entityId != null) {
				Column col = Column.getColumn(idField.getTableName(), idField.getColumnName());
				crit = crit.and(new Criteria(col, entityId, 1));
			}

			// The added criterion uses the negated deleted value, so only rows not marked deleted
			// are matched as duplicates.
			if (appendInactiveValueCriteria) {
				Field deleted = APIFrameworkUtil.getInactiveField(entity);
				if (deleted != null) {
					crit = crit.and(new Criteria(Column.getColumn(deleted.getTableName(), deleted.getColumnName()), !APIFrameworkUtil.getDeletedFieldColumnValue(deleted), 0));
				}
			}

			// The query source is chosen in this order: personality first, then the joined UDF
			// query, then a plain lookup on the identifier table.
			if (entity.getPersonalityName() != null) {
				dobj = DataAccessUtil.getInstance().getForPersonality(entity.getPersonalityName(), crit);
			} else if (sq != null) {
				sq.setCriteria(crit);
				dobj = DataAccessUtil.getInstance().get(sq);
			} else {
				dobj = DataAccessUtil.getInstance().get(idField.getTableName(), crit);
			}

			if (!dobj.isEmpty()) {
				// A duplicate throws with the entity's "unique" error code and the names of all
				// combined fields. A false return comes only from the 4001 path above.
				throw new SDPAPIException(entity.getErrorCode("unique").intValue(), fields);
			}
		}
		return true;
	}

	/**
	 * Actual Combined Unique check implemented here
	 * 
	 * @param entity    - Entity Name
	 * @param inputJSON
	 * @param diff
	 * @return
	 * @throws Exception
	 */
	public static boolean checkCombinedUniqueFields(Entity entity, EntityBeanObject inputJSON, Map<String, FieldDiff> diff) throws Exception {
		return checkCombinedUniqueFields(entity, inputJSON, diff, entity.getCombinedUniqueFields(), false);
	}

	/**
	 * Check the Non Editable fields in the DB and raise exception if Non Editable
	 * Field value not valid for ADD or UPDATE operation
	 * 
	 * @param entity
	 * @param inputJSON
	 * @param diff
	 * @param op
	 * @return
	 * @throws Exception
	 */
	public static boolean checkNonEditableFields(Entity entity, EntityBeanObject inputJSON, Map<String, FieldDiff> diff, EntityOperation op) throws Exception {
		// Without a diff there is no old value to compare against, so non-editable fields are not
		// enforced.
		if (diff == null) {
			return true;
		}
		List<Field> nonEditableFields = EntityFields.getNonEditableFields(entity);
		for (Field field : nonEditableFields) {
			if (!doNonEditableCheck(field, inputJSON, diff)) {
				throw new SDPAPIException(4009, field.getName());
			}
		}
		return true;
	}

	/**
	 * Actual Non Editable check implemented here
	 * 
	 * @param field
	 * @param inputJSON
	 * @param diff
	 * @return
	 * @throws Exception
	 */
	public static boolean doNonEditableCheck(Field field, EntityBeanObject inputJSON, Map<String, FieldDiff> diff) throws Exception {
		if (diff == null) {
			return true;
		}
		String fieldName = field.getName();
		boolean nonEditable = !field.isEditable();
		// A change is detected only by the field being present in both the input and the diff.
		boolean valueChanged = inputJSON.has(field) && diff.containsKey(fieldName);
		return !(nonEditable && valueChanged);

	}

	/**
	 * Evaluate all the Validation rules defined in the Schema
	 * 
	 * @param entity
	 * @param inputJSON
	 * @param diff
	 * @param op
	 * @return
	 * @throws Exception
	 */
	public static boolean evaluateValidationRules(Entity entity, EntityBeanObject inputJSON, Map<String, FieldDiff> diff, EntityOperation op) throws Exception {
		List<Field> fieldsToValidate = EntityFields.getFieldsToValidate(entity);
		if (fieldsToValidate != null) {
			EntityDOHolder holder = new EntityDOHolder(entity, null, inputJSON);
			for (Field field : fieldsToValidate) {
				String fieldName = field.getName();
				// Absent or null fields skip their validation rules.
				if (inputJSON.has(field)) {
					if (!inputJSON.isNull(field)) {
						Map<String, List<Rule>> rules = field.getRules();
						if (rules != null && (!evaluateForEvent(rules, diff, field, holder, op))) {
							throw new SDPAPIException(field.getValidationRuleErrorCode(), fieldName);
						}
					}
				}
			}
		}
		return true;
	}

	/**
	 * Evaluate Validation rules for the add, edit, edit_with_diff and default events
	 * 
	 * @param ruleMap
	 * @param diff
	 * @param field
	 * @param holder
	 * @param op
	 * @return
	 */
	private static boolean evaluateForEvent(Map<String, List<Rule>> ruleMap, Map<String, FieldDiff> diff, Field field, EntityDOHolder holder, EntityOperation op) {
		String fieldName = field.getName();
		String key = null;
		// Operations other than ADD and UPDATE leave key null, so only the "default" rules can
		// apply. "edit_with_diff" is used only when this field changed.
		if (op.equals(EntityOperation.ADD)) {
			key = "add";
		} else if (op.equals(EntityOperation.UPDATE)) {
			key = "edit";
			if (diff.containsKey(fieldName)) {
				key = "edit_with_diff";
			}
		}
		List<Rule> rules = ruleMap.get(key);
		// "default" is a fallback used only when there is no list for the event key. An empty list
		// for the key means no rules apply, and the field is valid.
		if (rules == null) {
			rules = ruleMap.get("default");
		}
		boolean valid = true;
		if (rules != null) {
			for (Rule rule : rules) {
				// Once a rule fails, the later rules are not evaluated.
				valid = valid && rule.eval(holder);
			}
		}
		return valid;
	}

	/**
	 * Fill the Reference Entity fields from the NavigationInfo
	 * 
	 * @param entity
	 * @param inputJSON
	 * @param info
	 * @throws Exception
	 */
	public static void fillRefEntityDataFromNavigationInfo(Entity entity, EntityBeanObject inputJSON, NavigationInfo info) throws Exception {
		if (info == null) {
			return;
		}
		Entity parentEntity = info.getParentEntity();
		Field refField = info.getRefField();
		if (parentEntity == null) {
			return;
		}
		Long parentID = info.getParentId();
		Field relField = null;

		if (refField != null) {
			relField = refField.getRelationalField();
		}

		// The navigation reference field's relational field takes precedence. The entity-to-parent
		// relationship is the fallback.
		if (relField == null) {
			relField = EntityFields.getRelationshipField(entity, parentEntity);
		}

		if (relField != null) {
			// An existing non-null relation value is kept. Otherwise the parent from the
			// navigation path is filled in.
			if (!inputJSON.has(relField) || inputJSON.isNull(relField)) {
				EntityBeanObject refEntityBean = EntityBeanObject.getNewBeanObject(parentEntity, constructInputJSONForID(parentID));
				inputJSON.put(relField, refEntityBean);
			}
		}
	}

	public static JSONObject constructInputJSONForID(Long id) {
		JSONObject toRet = new JSONObject();
		// With org.json, putting a null id removes the key, so a null id gives an empty object.
		toRet.put("id", id);
		return toRet;
	}

	/**
	 * Fills all Default Values at the time of ADD and Stamp Values at the time of
	 * ADD/ UPDATE
	 * 
	 * @param inputJSON
	 * @throws Exception
	 */
	public static void fillPlaceHolderValues(EntityBeanObject inputJSON) throws Exception {
		fillPlaceHolderValues(inputJSON, null);
	}

	/**
	 * Fills Default Value According to the Operation
	 * 
	 * @param inputJSON
	 * @param op
	 * @throws Exception
	 */
	public static void fillPlaceHolderValues(EntityBeanObject inputJSON, EntityOperation op) throws Exception {
		fillPlaceHolderValues(inputJSON, op, null);
	}

	/**
	 * Fills Default Value According to the Operation
	 * 
	 * @param inputJSON
	 * @param op
	 * @param oldBean
	 * @throws Exception
	 */
	public static void fillPlaceHolderValues(EntityBeanObject inputJSON, EntityOperation op, EntityBeanObject oldBean) throws Exception {
		fillPlaceHolderValues(inputJSON, op, oldBean, Boolean.FALSE);
	}

	/**
	 * Fills Default Value According to the Operation
	 * 
	 * @param inputJSON
	 * @param op
	 * @param oldBean
	 * @param isImport
	 * @throws Exception
	 */
	public static void fillPlaceHolderValues(EntityBeanObject inputJSON, EntityOperation op, EntityBeanObject oldBean, Boolean isImport) throws Exception {
		Entity entity = Entity.getByName(inputJSON.getEntityOrRelationName());
		List<Field> autoFillFields = EntityFields.getAutoFillFields(entity);

		for (Field field : autoFillFields) {
			String placeHolderString = field.getDefaultValue();
			// Given values are kept, except that '$' placeholders overwrite them on UPDATE
			if ((placeHolderString.charAt(0) != '$' && EntityOperation.UPDATE.equals(op) && inputJSON.has(field) && (!inputJSON.isNull(field)))
					|| !ApiInterfaceUtil.getApiInterfaceImpl().hasValueForOperation(placeHolderString, op)
					|| (EntityOperation.ADD.equals(op) && inputJSON.has(field) && (!inputJSON.isNull(field)))) {
				// A field is left alone when its placeholder has no value for this operation. It
				// is also left alone when it already holds a non-null value on ADD.
				continue;
			}
			Object replaceVal = null;
			replaceVal = ApiInterfaceUtil.getApiInterfaceImpl().getPlaceHolderReplaceValue(placeHolderString, field, op);
			inputJSON.put(field, replaceVal);
		}
	}

	/**
	 * For all the Reference Entity fields passed in the input JSON, fill the
	 * respective Reference ID's.
	 * 
	 * @param inputJSON
	 * @param entity
	 * @param op
	 * @param info
	 * @throws Exception
	 */
	public static void checkAndFillRefEntityIDs(EntityBeanObject inputJSON, Entity entity, EntityOperation op, NavigationInfo info) throws Exception {
		checkAndFillRefEntityIDs(inputJSON, entity, op, info, null);
	}

	/**
	 * For all the Reference Entity fields passed in the input JSON, fill the
	 * respective Reference ID's.
	 * 
	 * @param inputJSON
	 * @param entity
	 * @param op
	 * @param info
	 * @param oldBean
	 * @throws Exception
	 */
	public static void checkAndFillRefEntityIDs(EntityBeanObject inputJSON, Entity entity, EntityOperation op, NavigationInfo info, EntityBeanObject oldBean) throws Exception {

		List<Field> refEntityFields = new ArrayList<>(EntityFields.getRefEntityFields(entity));
		refEntityFields.addAll(UDFValueHandler.getReferEntityUDFFields(entity));

		for (Field field : refEntityFields) {
			boolean isCollection = field.isCollection();
			if (!(field.isStandaloneCRUD()) && field.getTableName() != null && field.getAddRefEntity() == null && inputJSON.has(field) && !inputJSON.isNull(field)) {
				Long id = null;
				if (isCollection) {
					JSONArray arr = inputJSON.optJSONArray(field);
					ArrayList<Long> refEntityCurrentValues = new ArrayList<>();
					int len = arr.length();

					// An empty array is left as given, with no allowed-value check.
					if (len > 0) {
						for (int i = 0; i < len; i++) {
							EntityBeanObject entityBeanObject = (EntityBeanObject) arr.opt(i);
							if (entityBeanObject != null && entityBeanObject.getId() != null) {

								// Ids found both in the input and in the old bean's array are
								// passed as current values. The checker can then accept references
								// the record already holds.
								if (oldBean != null && oldBean.optJSONArray(field.getName()) != null) {
									JSONArray jsonArray = oldBean.optJSONArray(field.getName());
									for (int j = 0; j < jsonArray.length(); j++) {
										JSONObject jsonObject = jsonArray.optJSONObject(j);
										// optLong gives 0 for an entry without an "id", so such an
										// entry never matches a non-zero input id.
										if (jsonObject != null && entityBeanObject.getId().equals(jsonObject.optLong("id"))) {
											refEntityCurrentValues.add(jsonObject.optLong("id"));
											break;
										}
									}
								}

							}
						}

						JSONArray jsonArray = APIFrameworkUtil.checkAllowedValuesAndGetIDs(entity, field, inputJSON.getId(), arr, refEntityCurrentValues);
						inputJSON.put(field, jsonArray);
					}
					// Collection fields skip the single-reference handling below.
					continue;
				}

				EntityBeanObject refEntityJSON = inputJSON.getEntityBeanObject(field);

				// The old value comes from oldBean, not from a diff, and is converted to Long
				// through its string form.
				Object currentValueInDB = EntityBeanUtil.getCurrentValueInDB(oldBean, entity, field);
				id = APIFrameworkUtil.checkAllowedValueAndGetId(entity, field, inputJSON.getId(), refEntityJSON, (currentValueInDB == null) ? null : (Long.valueOf(currentValueInDB.toString())));
				if (refEntityJSON != null) {
					refEntityJSON.setId(id);
					// After its id is set, a full object is marked partial and not filled, so only
					// the id is carried. Objects that are already partial keep their flags.
					if (!refEntityJSON.isPartialObject()) {
						refEntityJSON.setPartialObject(Boolean.TRUE);
						refEntityJSON.setNotFilled(Boolean.TRUE);
					}
					inputJSON.put(field, refEntityJSON);
				}
			}

		}
	}

	/**
	 * Computes the field differences between the old and the new bean.
	 * 
	 * @param oldBean
	 * @param newBean
	 * @return
	 * @throws Exception
	 */
	public static Map<String, FieldDiff> getDiff(EntityBeanObject oldBean, EntityBeanObject newBean) throws Exception {
		return FieldDiff.getDiff(oldBean, newBean);
	}

	/**
	 * Gives the Current Value in DB of the identifier field in Diff for the
	 * passed Entity
	 * 
	 * @param diff
	 * @param entity
	 * @return
	 * @throws Exception
	 */
	public static Object getCurrentValueInDB(Map<String, FieldDiff> diff, Entity entity) throws Exception {
		return getCurrentValueInDB(diff, entity, EntityFields.getIdentifierField(entity));
	}

	/**
	 * Gives the Current Value in DB for the respective fields
	 * 
	 * @param oldBean
	 * @param entity
	 * @param field
	 * @return
	 * @throws Exception
	 */
	public static Object getCurrentValueInDB(EntityBeanObject oldBean, Entity entity, Field field) throws Exception {
		if (oldBean == null || !oldBean.has(field) || oldBean.isNull(field)) {
			return null;
		}
		// Plain and collection fields return the raw stored value. A single reference returns only
		// its id.
		if (field.getRefEntity() == null || field.isCollection()) {
			return oldBean.opt(field);
		}
		EntityBeanObject ebj = oldBean.getEntityBeanObject(field);
		return ebj != null ? ebj.getId() : null;
	}

	/**
	 * Gives the Current Value in DB for the respective fields
	 * 
	 * @param diff
	 * @param entity
	 * @param field
	 * @return
	 * @throws Exception
	 */
	public static Object getCurrentValueInDB(Map<String, FieldDiff> diff, Entity entity, Field field) throws Exception {
		if (diff == null) {
			return null;
		}
		String fieldName = field.getName();
		if (diff.containsKey(fieldName)) {
			FieldDiff fieldDiff = diff.get(fieldName);
			if (fieldDiff != null) {
				Object toRet = fieldDiff.getOldValue();
				// For reference fields the old value is reduced to the id. An id from a JSONObject
				// keeps whatever type it was stored with. The combined check converts it through
				// toString.
				if (field.getRefEntity() != null) {
					if (toRet instanceof EntityBeanObject) {
						return ((EntityBeanObject) toRet).getId();
					} else if (toRet instanceof JSONObject) {
						return ((JSONObject) toRet).opt("id");
					}
				}
				return toRet;
			}
		}
		return null;
	}

	/**
	 * Removes the Identifier field during the ADD operation if given by user
	 * 
	 * @param ebo
	 */
	public static void snipIdForAdd(EntityBeanObject ebo) {
		// Any identifier the user supplied is dropped on ADD, so the caller cannot choose the new
		// record's id.
		Field idField = EntityFields.getIdentifierField(Entity.getByName(ebo.getEntityOrRelationName()));
		if (ebo.has(idField)) {
			ebo.remove(idField);
		}
	}

	/**
	 * Validates the Constraints defined in the schema for the respective fields
	 * 
	 * @param field
	 * @param value
	 * @throws SDPAPIException
	 */
	public static void doFieldConstraintsCheck(Field field, Object value) throws SDPAPIException {
		boolean isDynamicField = field instanceof DynamicField;
		// Only dynamic fields are validated. Every other field returns here unchecked.
		if (!isDynamicField) {
			return;
		}

		try {
			// Encrypted values skip format parsing. A parse failure here reports 4001 with the
			// field name.
			if (value != null && !field.isEncrypted()) {
				field.getFieldType().valueOf(field, value); // Validate value format
			}
		} catch (Exception e) {
			throw new SDPAPIException(4001, field.getName());
		}

		Object formattedValue = null;
		try {
			// A null value skips the first parse but is parsed here. A failure here reports 4004,
			// not 4001.
			formattedValue = field.isEncrypted() ? value : field.getFieldType().valueOf(field, value);
		} catch (Exception e) {
			throw new SDPAPIException(4004);
		}

		formattedValue = ApiInterfaceUtil.getApiInterfaceImpl().getFormattedValueForValidation(field, value, formattedValue);

		// Null, JSON null, or blank formatted values skip the constraint checks.
		if ((formattedValue != null) && (formattedValue != JSONObject.NULL) && !formattedValue.toString().trim().equals("")) {

			doFieldConstraintsCheck(field.getConstraints(), value, formattedValue, field);
		}
	}

	/**
	 * Validates the Constraints defined in the schema for the respective fields
	 * 
	 * @param constraints
	 * @param value
	 * @param formattedValue
	 * @param field
	 * @throws SDPAPIException
	 */
	public static void doFieldConstraintsCheck(Map<String, Constraint> constraints, Object value, Object formattedValue, Field field) throws SDPAPIException {
		doFieldConstraintsCheck(constraints, value, formattedValue, field, false);
	}

	/**
	 * Validates the Constraints defined in the schema for the respective fields
	 * 
	 * @param constraints
	 * @param value
	 * @param formattedValue
	 * @param field
	 * @param bulkValued
	 * @throws SDPAPIException
	 */
	public static void doFieldConstraintsCheck(Map<String, Constraint> constraints, Object value, Object formattedValue, Field field, boolean bulkValued) throws SDPAPIException {
		if ((formattedValue != null) && (formattedValue != JSONObject.NULL) && !formattedValue.toString().trim().equals("")) {
			if (constraints != null) {
				Set<Map.Entry<String, Constraint>> fieldEntrySet = constraints.entrySet();
				Iterator<Map.Entry<String, Constraint>> fieldEntryItr = fieldEntrySet.iterator();
				while (fieldEntryItr.hasNext()) {
					Map.Entry<String, Constraint> fieldEntry = fieldEntryItr.next();
					Constraint constraint = fieldEntry.getValue();
					// A constraint with no value set is ignored.
					if (constraint.getValue() != null && constraint.getValue() != JSONObject.NULL) {
						Constraint.FieldConstraint fieldConstraint = constraint.getFieldConstraint();
						// The atomic flag is written onto the Constraint object taken from the map
						// on every call. It keeps the value from the latest call.
						constraint.setAtomic(bulkValued);
						fieldConstraint.validate(field, constraint, value, formattedValue);
					}
				}
			}
		}
	}

	public static List<Long> getSuccessIdsFromResponse(APIRequest apiRequest) {
		List<Long> successfullyExecutedIdsList = new ArrayList<>(1);
		List<EntityMessages> messages = apiRequest.er.getMessages();
		if (messages != null) {
			for (EntityMessages em : messages) {
				// Only messages whose final status is SUCCESS contribute ids. A message with a
				// null final status throws NullPointerException here.
				if (em.getFinalStatus().equals(MessageType.SUCCESS)) {
					successfullyExecutedIdsList.add(em.getEntityId());
				}
			}

		}
		return successfullyExecutedIdsList;
	}

}
