/*
 * Holds one field of an entity as parsed from its JSON definition, and answers what other code
 * asks about it: its type, flags, table and column, constraints, validation rules and API meta
 * information. A constructor given a definition runs init, which reads each key into fields and
 * derives others, such as the form-field flag and the per-event rule map. updateField merges new
 * keys into the same JSON object and runs init again. Several getters read the stored definition
 * directly on each call instead of a parsed field. A clone made for another entity re-parses that
 * same JSON object and only swaps the owning entity.
 */
package com.calvodex.sdpod.v3api.entity;

import com.adventnet.ds.query.Table;
import com.calvodex.sdpod.v3api.interfaces.ApiInterfaceUtil;
import com.calvodex.sdpod.v3api.rule.Rule;
import com.calvodex.sdpod.v3api.rule.RuleParser;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class Field implements EntityFieldConstants {

	private String name;
	private String singularFieldName;
	private String type;
	private String displayName = null;
	private String displayType;
	private String regex;
	private String maxLen;
	private String minLen;
	private String maxPrecision;
	private String minPrecision;
	private String range;

	/**
	 * Name of the entity a lookup field refers to, from the "entity" key; when no explicit type is
	 * given, a non-null value makes the field type REFERED_FIELD.
	 */
	private String refEntityName;
	/**
	 * Set only by the constructor given an entity and by clone; it stays null for a field built
	 * from JSON alone.
	 */
	private String entityName;
	private Entity entity;
	private boolean editable = true;
	/**
	 * The raw "constraints" object, or the "security" object when "constraints" is absent.
	 */
	private JSONObject securityAttr;
	private JSONArray dependsOn;

	private String tableName;
	private String columnName;
	private boolean identifier;
	private boolean unique;
	private boolean defaultFieldInListView = true;
	private boolean internal = false;
	private boolean partialField = false;
	private boolean collection;
	/**
	 * Derived in init from editable, readonly and form_field in that order, then forced to false
	 * by the override at the end of init.
	 */
	private boolean formField = true;

	private boolean nullable = true;

	private boolean standaloneCRUD = false;
	private String defaultValue;
	private boolean hasDefaultValue = false;
	private String addReferenceEntity;
	private boolean addReferenceEntitySearch = true;
	private String dfsModuleName;
	private boolean createIndex;
	private boolean readOnly;
	private boolean deleteCascade = false;
	private String onEdit;
	private boolean fillAllowedValues = false;
	private boolean publishSubURL = false;

	private boolean groupHolder = false;
	private String group;

	private JSONObject relCriteria = null;
	private int trimLength;
	private JSONArray validationRules = null;
	/**
	 * Validation rules keyed by each event named in a rule's "on" array, or by "default"; null
	 * unless validation_rules has at least one entry.
	 */
	private Map<String, List<Rule>> rules = null;
	private String suffix;
	private boolean allow_inactive_value = false;
	private boolean collectionDiff = false;
	// UDF FIELD HOLDER
	private String udfModuleName = null;
	private String udfModuleExtended = null;
	private String udfTemplateTable = null;
	private String udfTemplateTablePK = null;
	protected boolean isDynamicField = false;

	/**
	 * The definition object itself: init writes rule fields into it, updateField merges keys into
	 * it, and clones are built from the same object.
	 */
	private JSONObject fieldJSON;

	private String deletePriority = null;
	/**
	 * One Constraint per key of securityAttr; a key whose Constraint cannot be built is left out.
	 */
	private Map<String, Constraint> constraints = null;
	private boolean isGSearchField = false;


	/**
	 * Sets only the owner; no definition is parsed, so name, fieldJSON and every flag keep their
	 * declared defaults until init runs.
	 */
	protected Field(Entity entity) {
		this.entity = entity;
	}

	public Field(Entity entity, JSONObject fieldJSON) {
		this.entity = entity;
		entityName = entity.getName();
		init(fieldJSON);
	}

	public Field(JSONObject fieldJSON) {
		init(fieldJSON);
	}

	/**
	 * Lazily filled by getFieldType; field initializers run before a constructor body, so it is
	 * still null when init first calls getFieldType.
	 */
	private FieldType fieldType = null;

	/**
	 * Keys checked with has keep their declared default when missing, while identifier and unique
	 * are always overwritten, with false when absent. Order matters: formField is set in turn by
	 * editable, readonly, form_field and the final override, and collection is forced by the
	 * multi-select check after the explicit key. name is required, and getString or getJSONObject
	 * throw when a key holds another type.
	 */
	public void init(JSONObject fieldJSON) {
		this.fieldJSON = fieldJSON;
		this.name = fieldJSON.getString("name");
		identifier = fieldJSON.optBoolean("identifier");
		if (fieldJSON.has("constraints") || fieldJSON.has("security")) {
			// When both keys exist, "constraints" wins and "security" is ignored.
			JSONObject secObj = fieldJSON.has("constraints") ? fieldJSON.getJSONObject("constraints") : fieldJSON.getJSONObject("security");
			securityAttr = secObj;
			if (secObj.has("regex")) {
				regex = secObj.getString("regex");
			}
			if (secObj.has("max-len")) {
				maxLen = secObj.getString("max-len");
			}
			if (secObj.has("min-len")) {
				minLen = secObj.getString("min-len");
			}
			if (secObj.has("num_range")) {
				range = secObj.getString("num_range");
			}
			if (secObj != null) {
				constraints = new HashMap<>();
				// Every key becomes a Constraint, including regex and the lengths already read
				// above; a key whose Constraint constructor throws is dropped silently.
				Iterator<String> keys = secObj.keys();
				while (keys.hasNext()) {
					String name = keys.next();
					try {
						constraints.put(name, new Constraint(name, secObj.get(name)));
					} catch (Exception e) {

					}
				}
			}
		}
		if (fieldJSON.has("entity")) {
			refEntityName = fieldJSON.getString("entity");
		}
		if (fieldJSON.has("type")) {
			type = fieldJSON.getString("type");
		}
		if (fieldJSON.has("display_name")) {
			displayName = fieldJSON.getString("display_name");
		}
		if (fieldJSON.has("display_type")) {
			displayType = fieldJSON.getString("display_type");
		}
		if (fieldJSON.has("listview_default")) {
			defaultFieldInListView = fieldJSON.optBoolean("listview_default");
		}
		if (fieldJSON.has("editable")) {
			editable = fieldJSON.optBoolean("editable");
			formField = editable;
		}
		unique = fieldJSON.optBoolean("unique");

		if (fieldJSON.has("internal")) {
			internal = fieldJSON.optBoolean("internal");
		}
		if (fieldJSON.has("partial_field")) {
			partialField = fieldJSON.optBoolean("partial_field");
		}
		if (fieldJSON.has("collection")) {
			collection = fieldJSON.optBoolean("collection");
		}

		// Evaluates and caches the type from the type or entity keys read above, so a multi-select
		// field is a collection even when "collection" says false.
		if(getFieldType() == FieldType.MULTI_SELECT) {
			collection = true;
		}

		if (fieldJSON.has("nullable")) {
			nullable = fieldJSON.optBoolean("nullable");
		}

		if (fieldJSON.has("standalone_crud")) {
			standaloneCRUD = fieldJSON.optBoolean("standalone_crud");
		}

		if (fieldJSON.has("default")) {
			defaultValue = fieldJSON.getString("default");
			hasDefaultValue = true;
		}

		if (fieldJSON.has("add_reference_entity")) {
			addReferenceEntity = fieldJSON.optString("add_reference_entity");
		}
		if (fieldJSON.has("readonly")) {
			readOnly = fieldJSON.optBoolean("readonly");
			formField = !readOnly;
		}
		if (fieldJSON.has("delete")) {
			if (fieldJSON.optString("delete").equals("cascade")) {
				deleteCascade = true;
			}
		}
		if (fieldJSON.has("on_edit")) {
			onEdit = fieldJSON.optString("on_edit");
		}
		if (fieldJSON.has("fill_allowed_values")) {
			fillAllowedValues = fieldJSON.optBoolean("fill_allowed_values");
		}
		if (fieldJSON.has("group_holder")) {
			groupHolder = true;
		}
		if (fieldJSON.has("group")) {
			group = fieldJSON.optString("group");
		}
		if (fieldJSON.has("allow_inactive_value")) {
			allow_inactive_value = fieldJSON.optBoolean("allow_inactive_value");
		}
		if (fieldJSON.has("udf_module_name")) {
			udfModuleName = fieldJSON.getString("udf_module_name");
		}
		if (fieldJSON.has("udf_module_extension")) {
			udfModuleExtended = fieldJSON.getString("udf_module_extension");
		}
		if (fieldJSON.has("udf_template_table_name")) {
			udfTemplateTable = fieldJSON.getString("udf_template_table_name");
		}
		if (fieldJSON.has("udf_template_table_pk")) {
			udfTemplateTablePK = fieldJSON.getString("udf_template_table_pk");
		}

		// optString gives an empty string for a missing key, so only a present mapping is split,
		// at its first dot: "Request.TITLE" gives table Request and column TITLE. A mapping
		// without a dot makes substring throw.
		String relMapping = fieldJSON.optString("relational_mapping");
		if (relMapping != null && relMapping.length() > 0) {
			int indexOfDot = relMapping.indexOf('.');
			tableName = relMapping.substring(0, indexOfDot);
			columnName = relMapping.substring(indexOfDot + 1);
		}
		// An explicit column_name replaces the column taken from the mapping but keeps its table.
		if (fieldJSON.has("column_name")) {
			columnName = fieldJSON.getString("column_name");
		}

		if (fieldJSON.has("dfs_module_name")) {
			// file
			dfsModuleName = fieldJSON.getString("dfs_module_name");
		}
		if (fieldJSON.has("create_index")) {
			// db
			createIndex = fieldJSON.optBoolean("create_index");
		}

		if (fieldJSON.has("singular_name")) {
			singularFieldName = fieldJSON.getString("singular_name");
		}

		if (fieldJSON.has("publish_api")) {
			publishSubURL = fieldJSON.getBoolean("publish_api");
		}

		if (fieldJSON.has("trim_length")) {
			trimLength = fieldJSON.optInt("trim_length");
		}
		// Each key and value become a criteria object through RuleParser, combined with AND in key
		// iteration order: keys a then b give combine(criteria(a), criteria(b), "AND").
		if (fieldJSON.has("relational_criteria")) {
			JSONObject obj = fieldJSON.getJSONObject("relational_criteria");
			Iterator iter = obj.keys();
			JSONObject cri = null;
			while (iter.hasNext()) {
				String key = iter.next().toString();
				Object value = obj.get(key);
				JSONObject temp = RuleParser.getCriteriaObject(key, value, 0);
				cri = cri != null ? RuleParser.combine(cri, temp, "AND") : temp;
			}
			if (cri != null) {
				relCriteria = cri;
			}
		}

		// A rule with no "field" key is given this field's name, written into the definition JSON
		// itself. A rule with an "on" array is appended to the list of each event it names, so one
		// rule can sit under several events.
		if (fieldJSON.has("validation_rules")) {
			validationRules = fieldJSON.optJSONArray("validation_rules");
			int len = validationRules.length();
			if (len > 0) {
				// For an empty array rules stays null.
				rules = new HashMap<>();
			}
			for (int i = 0; i < len; i++) {
				JSONObject ruleJSON = (JSONObject) validationRules.get(i);
				if (!(ruleJSON.has("field"))) {
					ruleJSON.put("field", this.name);
				}
				Rule rule = RuleParser.getRule(ruleJSON);
				JSONArray validateEvents = null;
				if (ruleJSON.has("on")) {
					validateEvents = ruleJSON.optJSONArray("on");
					int l = validateEvents.length();
					for (int j = 0; j < l; j++) {
						String ev = validateEvents.getString(j);
						if (!rules.containsKey(ev)) {
							rules.put(ev, new ArrayList<>());
						}
						rules.get(ev).add(rule);
					}
				} else {
					// A rule without events is stored under "default" in a fixed-size one-element
					// list.
					rules.put("default", Arrays.asList(rule));
				}
			}

		}

		if (fieldJSON.has("suffix")) {
			suffix = fieldJSON.optString("suffix");
		}

		// form_field overrides editable/readonly; stand-alone CRUD, read-only, internal and identifier fields are never form fields
		if (fieldJSON.has("form_field")) {
			formField = fieldJSON.getBoolean("form_field");
		}

		// A standalone CRUD field is excluded when add_reference_entity is absent or non-blank;
		// with a blank add_reference_entity it keeps the flag set above.
		if (((standaloneCRUD && (addReferenceEntity == null || !addReferenceEntity.trim().isEmpty())) || readOnly) || internal || identifier) {
			formField = false;
		}

		if (fieldJSON.has("depends_on")) {
			dependsOn = fieldJSON.getJSONArray("depends_on");
		}

		if (fieldJSON.has("delete_priority")) {
			deletePriority = fieldJSON.getString("delete_priority");
		}

		if (fieldJSON.has("add_ref_entity_search_required")) {
			addReferenceEntitySearch = fieldJSON.getBoolean("add_ref_entity_search_required");
		}
		if (fieldJSON.has("gsearch")) {
			isGSearchField = fieldJSON.getBoolean("gsearch");
		}
	}

	/**
	 * Re-parses the source field's own definition object, so both fields hold the same JSON.
	 */
	protected Field(Field field) {
		this(field.entity, field.fieldJSON);
	}

	/**
	 * Package-private copy for another entity; only entity and entityName differ from the source.
	 */
	Field clone(Entity forEntity) {
		Field newField = new Field(this);
		newField.entity = forEntity;
		newField.entityName = forEntity.getName();
		return newField;
	}

	public boolean isIdentifier() {
		return identifier;
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof Field)) {
			return false;
		}
		Field f = (Field) obj;
		// Equal when both the entity name and the field name match; hashCode uses the name alone,
		// which stays consistent with this.
		if (entityName.equals(f.entityName) && name.equals(f.name)) {
			return true;
		}
		return false;
	}

	@Override
	public int hashCode() {
		return name.hashCode();
	}

	@Override
	public String toString() {
		return entityName + ":" + name + ", partial:" + partialField + ", id:" + identifier;
	}

	public String getName() {
		return name;
	}

	public String getType() {
		return type;
	}

	public String getDisplay_name() {
		return displayName;
	}

	public String getDisplayType() {
		return displayType;
	}

	public String getRegex() {
		return regex;
	}

	public Map<String, Constraint> getConstraints() {
		return constraints;
	}

	public JSONObject getSecurityAttr() {
		return securityAttr;
	}

	public String getMaxLen() {
		// Reported only for string and html fields; getFieldType throws for a type string that
		// names no FieldType constant.
		if (!getFieldType().equals(FieldType.STRING) && !getFieldType().equals(FieldType.HTML)) {
			return null;
		}
		// A blank max-len is returned as null.
		if (maxLen != null && (maxLen == null || maxLen.trim().isEmpty())) {
			return null;
		}
		return maxLen;
	}

	public String getMinLen() {
		// Unlike getMaxLen, a blank value is returned as it is.
		if (!getFieldType().equals(FieldType.STRING) && !getFieldType().equals(FieldType.HTML)) {
			return null;
		}
		return minLen;
	}

	public String getMinPrecision() {
		return minPrecision;
	}

	public String getMaxPrecision() {
		return maxPrecision;
	}

	public String getRange() {
		return range;
	}

	public String getDefaultValue() {
		return defaultValue;
	}

	public boolean hasDefaultValue() {
		return hasDefaultValue;
	}

	/**
	 * Resolved by name through Entity.getByName on each call, not cached.
	 */
	public Entity getRefEntity() {

		if (refEntityName == null) {
			return null;
		}
		return Entity.getByName(refEntityName);
	}

	public String getTableName() {
		return tableName;
	}

	public String getColumnName() {
		return columnName;
	}

	public boolean isDefaultFieldInListView() {
		return defaultFieldInListView;
	}

	public boolean isUnique() {
		return unique;
	}

	public boolean isEditable() {
		return editable;
	}

	public boolean isInternal() {
		return internal;
	}

	public boolean isPartialField() {
		return partialField;
	}

	public boolean isCollection() {
		return collection;
	}

	/**
	 * List view needs a real column and a single value.
	 */
	public boolean isFieldForListView() {
		return getTableName() != null && !isCollection();
	}

	/**
	 * A field without relational_mapping has no table and so no column of its own.
	 */
	public boolean isDummyColumn() {
		return getTableName() == null;
	}

	public boolean isNullable() {
		return nullable;
	}

	public boolean isStandaloneCRUD() {
		return standaloneCRUD;
	}

	public Entity getEntity() {
		return entity;
	}

	/**
	 * True for any present add_reference_entity, even an empty string.
	 */
	public boolean isAddRefEntityEnabled() {
		return addReferenceEntity != null;
	}

	public String getAddRefEntity() {
		return addReferenceEntity;
	}

	public boolean isHtml() {

		String type = getType();
		if (type != null) {
			return getType().equals("html");
		}

		return false;

	}

	public String getDfsModuleName() {
		return dfsModuleName;
	}

	public boolean needIndex() {
		return createIndex;
	}

	public boolean isReadOnly() {
		return readOnly;
	}

	public boolean deleteOnCascade() {
		return deleteCascade;
	}

	public boolean appendOnEdit() {
		if (onEdit != null && onEdit.equals("append")) {
			return true;
		}
		return false;
	}

	public boolean canFillAllowedValues() {
		return fillAllowedValues;
	}

	/**
	 * Computed once. The type string is upper-cased, so "multi_select" gives MULTI_SELECT; with no
	 * type, a referred entity gives REFERED_FIELD, and otherwise UNKNOWN. Enum valueOf throws
	 * IllegalArgumentException for a name that is not a constant.
	 */
	public FieldType getFieldType() {
		if (fieldType == null) {
			if (type != null) {
				fieldType = FieldType.valueOf(type.toUpperCase());
			} else if (refEntityName != null) {
				fieldType = FieldType.REFERED_FIELD;
			}
			if (fieldType == null) {
				fieldType = FieldType.UNKNOWN;
			}
		}
		return fieldType;
	}

	public String getGroup() {
		return group;
	}

	public boolean isGroupHolder() {
		return groupHolder;
	}

	/**
	 * Falls back to the referred entity's name when singular_name is absent.
	 */
	public String getSingularFieldName() {
		if (singularFieldName != null) {
			return singularFieldName;
		}
		return refEntityName;
	}

	public String getRefEntityName() {
		return refEntityName;
	}

	public JSONObject getRelationCriteria() {
		return relCriteria;
	}

	public JSONArray getValidationRules() {
		return validationRules;
	}

	public Map<String, List<Rule>> getRules() {
		return rules;
	}

	/**
	 * Date, date-time and time-difference fields are grouped here with the number types.
	 */
	public boolean isNumericInDB() {
		FieldType type = getFieldType();
		switch (type) {
			case INT:
			case LONG:
			case FLOAT:
			case DOUBLE:
			case DATE:
			case DATETIME:
			case TIMEDIFF:
				return true;
			default:
				return false;
		}
	}

	public boolean isStringInDB() {
		FieldType type = getFieldType();
		switch (type) {
			case STRING:
			case HTML:
				return true;
			default:
				return false;
		}
	}

	public boolean isSubAPIPublished() {
		return publishSubURL;
	}

	public int getTrimLength() {
		return trimLength;
	}

	public String getHtmlSuffix() {
		return suffix;
	}

	public boolean allowInactiveValue() {
		return allow_inactive_value;
	}

	public boolean isCollectionDiffEnabled() {
		return collectionDiff;
	}

	public boolean isSearchableColumn() {
		// Excluded when it has no column, is internal, or is a lookup that is both a collection
		// and standalone CRUD; failing any one of those last three conditions keeps it searchable.
		return !isDummyColumn() && !isInternal() && (getRefEntity() == null || !isCollection() || !isStandaloneCRUD());
	}

	public boolean isSortableColumn() {
		// Besides the checks of isSearchableColumn, boolean and html fields are never sortable,
		// and a collection that is standalone CRUD is excluded whether or not it is a lookup.
		return !isDummyColumn() && !isInternal() && !(isCollection() && isStandaloneCRUD()) && !(getFieldType().equals(FieldType.BOOLEAN)) && !isHtml();
	}

	public boolean isSelfReferencing() {
		if (entityName != null && refEntityName != null && entityName.equals(refEntityName)) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * returns udf module name
	 *
	 * @return String
	 */
	public String getUdfModuleName() {
		return udfModuleName;
	}

	/**
	 * returns udf module extension
	 *
	 * @return String
	 */
	public String getUdfModuleExtension() {
		return udfModuleExtended;
	}

	/**
	 * returns udf template table name
	 *
	 * @return String
	 */
	public String getUdfTemplateTableName() {
		return udfTemplateTable;
	}

	/**
	 * returns udf template table primary key
	 *
	 * @return String
	 */
	public String getUdfTemplateTablePK() {
		return udfTemplateTablePK;
	}

	/**
	 * returns true if field is UDF holder
	 *
	 * @return boolean
	 */
	public boolean isUDFFieldHolder() {
		return udfModuleName != null && udfModuleName.length() > 0;
	}

	/**
	 * return true if field is dynamic field
	 */
	public boolean isDynamicField() {
		return isDynamicField;
	}

	public boolean isFormField() {
		return formField;
	}

	public JSONArray getDependsOnFields() {
		return dependsOn;
	}

	/**
	 * Merges the new keys into the stored definition, replacing same-named ones, then re-parses
	 * it; keys missing from newfieldJSON keep their old values. Clones built from the same JSON
	 * see the merged keys but keep their parsed state until their own init runs.
	 */
	void updateField(JSONObject newfieldJSON) {

		Iterator iter = newfieldJSON.keys();
		while (iter.hasNext()) {
			String key = (String) iter.next();
			this.fieldJSON.put(key, newfieldJSON.get(key));
		}
		init(fieldJSON);

	}

	public boolean isDeletePriorityHighest() {
		if ("highest".equals(deletePriority)) {
			return true;
		} else {
			return false;
		}
	}

	public boolean isAddRefEntitySearchRequired() {
		return addReferenceEntitySearch;
	}
	
	public boolean isGlobalSearchField() {
		if(isGSearchField && !"boolean".equalsIgnoreCase(type) && !"datetime".equalsIgnoreCase(type) && !isStandaloneCRUD()){
			return true;
		}
		return isGSearchField;
	}

	/**
	 * Keys come from each Constraint's field constraint name, not from the map key. Returns null
	 * without a constraints object, and an empty object when none of its keys gave a Constraint.
	 */
	public JSONObject getConstraintsForMetaInfo() {
		JSONObject  constraintsJson = null;
		if(constraints != null ){
			constraintsJson = new JSONObject();
			for (Map.Entry<String, Constraint> fieldEntry : constraints.entrySet()){
				Constraint constraint = fieldEntry.getValue();
				constraintsJson.put(constraint.getFieldConstraint().getName(), constraint.getConstaintValueToSend());
			}
		}
		return constraintsJson;
	}


	/**
	 * The field's definition as read from its entity's definition file.
	 */
	public JSONObject getFieldJSON() {
		return fieldJSON;
	}

	/**
	 * Null both for a missing key and for a JSON null, where JSONObject.optString alone would give
	 * an empty string for a missing key.
	 */
	private String optString(String key) {
		return fieldJSON == null || fieldJSON.isNull(key) ? null : fieldJSON.optString(key);
	}

	public boolean isEncrypted() {
		return fieldJSON != null && fieldJSON.optBoolean("encrypted");
	}

	public boolean isImage() {
		return "image".equals(getType());
	}

	public boolean isPIIField() {
		return fieldJSON != null && fieldJSON.optBoolean("pii");
	}

	/**
	 * A field whose values are picked from a list: a lookup of another entity or a pick list.
	 */
	public boolean isSelectable() {
		return getRefEntityName() != null || getAllowedValues() != null;
	}

	/** The id of a field that is defined in the database (a field of a custom module); null for a field of the definition files. */
	public Long getId() {
		// getLong throws when "id" holds something that is not a number.
		return fieldJSON != null && fieldJSON.has("id") ? fieldJSON.getLong("id") : null;
	}

	public JSONArray getAllowedValues() {
		return fieldJSON == null ? null : fieldJSON.optJSONArray("allowed_values");
	}

	/** An html field whose content is kept as an attachment. */
	public boolean saveAsAttchment() {
		return fieldJSON != null && fieldJSON.optBoolean("save_as_attachment");
	}

	/** The sequence that numbers the field; the field's absolute name when none is named. */
	public String getSequenceName() {
		String seq = optString("sequence_name");
		return seq != null ? seq : EntityFields.getAbsoluteName(this);
	}

	/** The key of the field's display name in the resource bundle. */
	public String getDisplayKey() {
		return optString("display_key");
	}

	/**
	 * Prefers display_key, then display_name, and looks the chosen one up as a message key; only
	 * when neither exists is the raw name returned, without lookup.
	 */
	public String getDisplayValue() {
		String key = getDisplayKey() != null ? getDisplayKey() : getDisplay_name();
		return key == null ? getName() : ApiInterfaceUtil.getApiInterfaceImpl().getI18nMsg(key);
	}

	/** The field of the referred entity that a lookup shows. */
	public String getReferenceField() {
		return optString("reference_field");
	}

	/** The field of this field's entity that relates it to the parent it is reached from. */
	public Field getRelationalField() {
		String rel = optString("relational_field");
		// The relation field is looked up on the entity returned by getRefEntity, not on this
		// field's own entity.
		return rel == null ? null : EntityFields.getFieldByName(getRefEntity(), rel);
	}

	public List<TupleProperty> getTuplePropertyList() {
		// Null when the definition has no tuple_properties.
		return fieldJSON == null || !fieldJSON.has("tuple_properties") ? null : TupleProperty.parse(fieldJSON.get("tuple_properties"), true);
	}

	/** The error code given when a validation rule of the field fails. */
	public int getValidationRuleErrorCode() {
		// Falls back to 4001 when the key is absent or no definition was parsed.
		return fieldJSON == null ? 4001 : fieldJSON.optInt("validation_rule_error_code", 4001);
	}

	public Object getConstraintValue(String constraintStr) {
		Constraint constraint = constraints == null ? null : constraints.get(constraintStr);
		return constraint == null ? null : constraint.getValue();
	}

	public Map<String, Object> getConstraintValues(String... constraintStrs) {
		Map<String, Object> values = new HashMap<>();
		for (String constraintStr : constraintStrs) {
			// Every requested name gets an entry, with null for a constraint the field lacks.
			values.put(constraintStr, getConstraintValue(constraintStr));
		}
		return values;
	}

	/**
	 * The field's meta information: its type, flags and constraints, each left out when it has the
	 * value a client assumes for a missing key. A lookup names its entity and the href of its
	 * allowed values under apiReqFieldPath.
	 */
	public JSONObject getMetaInfo(String apiReqFieldPath) throws Exception {
		JSONObject toRet = new JSONObject();
		// UDF and group holders return only their type and an empty fields object, skipping every
		// other key.
		if (isUDFFieldHolder()) {
			toRet.put("type", "udf");
			toRet.put("fields", new JSONObject());
			return toRet;
		}
		if (isGroupHolder()) {
			toRet.put("type", "group");
			toRet.put("fields", new JSONObject());
			return toRet;
		}
		// Base type from the enum name, so REFERED_FIELD becomes "refered_field"; a lookup
		// overwrites it below.
		toRet.put("type", getFieldType().name().toLowerCase());
		putInMetaInfo(toRet, "display_name", getDisplayValue(), null);
		putInMetaInfo(toRet, "display_type", getDisplayType(), null);
		// An identifier is reported as read-only even without readonly in its definition.
		putInMetaInfo(toRet, "read_only", isReadOnly() || isIdentifier(), Boolean.FALSE);
		putInMetaInfo(toRet, "editable", isEditable(), Boolean.TRUE);
		putInMetaInfo(toRet, "searchable", isSearchableColumn(), Boolean.TRUE);
		putInMetaInfo(toRet, "sortable", isSortableColumn(), Boolean.TRUE);
		// mandatory inverts nullable, so the key appears only for a non-nullable field.
		putInMetaInfo(toRet, "mandatory", !isNullable(), Boolean.FALSE);
		putInMetaInfo(toRet, "multiple", isCollection(), Boolean.FALSE);
		putInMetaInfo(toRet, "identifier", isIdentifier(), Boolean.FALSE);
		putInMetaInfo(toRet, "unique", isUnique(), Boolean.FALSE);
		putInMetaInfo(toRet, "form_field", isFormField(), Boolean.TRUE);
		putInMetaInfo(toRet, "depends_on", getDependsOnFields(), null);
		putInMetaInfo(toRet, "partial_field", isPartialField(), Boolean.FALSE);
		JSONObject constraintsJson = getConstraintsForMetaInfo();
		if (constraintsJson != null && constraintsJson.length() > 0) {
			toRet.put("constraints", constraintsJson);
		}
		// href joins the path and the field name with no separator added, so path "fields/" and
		// name "status" give "fields/status".
		if (getRefEntity() != null) {
			toRet.put("type", "lookup");
			toRet.put("lookup_entity", getRefEntityName());
			// Without reference_field the lookup shows the referred entity's "name" field.
			toRet.put("lookup_field", getReferenceField() != null ? getReferenceField() : "name");
			toRet.put("href", apiReqFieldPath + getName());
		}
		return toRet;
	}

	/**
	 * Skips null values and values equal to ignoreIf, the value a client assumes for a missing
	 * key; a boxed false equals Boolean.FALSE, so false flags with that default are omitted.
	 */
	private static void putInMetaInfo(JSONObject obj, String name, Object value, Object ignoreIf) {
		if (value != null && !value.equals(ignoreIf)) {
			obj.put(name, value);
		}
	}

	/**
	 * The field's part in translation, from "kind" in its definition: "translated" for a field whose
	 * text is translated per language, "translated_placeholder" for the column-less field (such as
	 * translated_name) that carries the translated text of the entity's translated field, and
	 * "translation_holder" for the holder of the per-language translation fields. A definition
	 * without the key gives none of them.
	 */
	private boolean isKind(String kind) {
		// Calling equals on the literal handles a null from optString, so a missing kind gives
		// false.
		return kind.equals(optString("kind"));
	}

	public boolean isTranslatedField() {
		return isKind("translated");
	}

	public boolean isTranslatedPlaceHolder() {
		return isKind("translated_placeholder");
	}

	public boolean isTranslationHolder() {
		return isKind("translation_holder");
	}

	/** The data layer's table of the field's table name; null for a field without a column. */
	public Table getTable() {
		return getTableName() == null ? null : Table.getTable(getTableName());
	}
}
