package com.calvodex.sdpod.v3api.entity;

import com.calvodex.sdpod.v3api.handlerimpl.UDFValueHandler;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * Has methods to fetch fields based on different criteria such as whether a field is partial field or not,
 * is unique etc.. Results are computed from the fields defined for an entity and cached per entity.
 *
 */
public class EntityFields {

	/**
	 * Cached lists are handed out as the same instances that are stored. A caller that adds to or
	 * removes from a returned list changes what later calls for that entity return.
	 */
	protected static final Logger LOGGER = Logger.getLogger(EntityFields.class.getName());
	

	/**
	 * Gets all the fields for the supplied entity from its definition.
	 * 
	 * @param entity
	 *            Entity Object
	 * @return List of Fields for the entity.
	 */
	public static List<Field> getFields(Entity entity) {
		return entity.getFields();
	}

	/**
	 * Gets all the fields for the supplied entity in a Map.
	 * 
	 */
	public static Map<String, Field> getFieldMap(Entity entity) {
		return entity.getFieldMap();
	}

	/**
	 * Per-entity cache: entity -> property key -> list of matching fields. Entries are only ever
	 * added. No method in this class removes or replaces one, including the field and entity
	 * add/update/delete methods below.
	 */
	private static Map<Entity, Map<String, List<Field>>> entityFieldPropertyMap = new HashMap<Entity, Map<String, List<Field>>>();

	private static final String ID = "id";
	private static final String NOT_NULLABLE = "not_nullable";
	private static final String PARTIAL = "partial";
	private static final String UNIQUE = "unique";
	private static final String LISTVIEW_DEFAULT = "listview_default";
	private static final String AUTOFILL = "auto_fill";
	private static final String DELETE_CASCADE = "delete_cascade";
	private static final String HTML = "html";
	private static final String GROUP = "group";
	private static final String INTERNAL = "internal";
	private static final String REF_ENTITY = "ref_entity";
	private static final String STANDALONE_CRUD = "standalone_crud";
	private static final String FILL_ALLOWED_VALUES = "fill_allowed_values";
	private static final String UDF = "udf";
	private static final String VALIDATE = "validate";
	private static final String NON_EDITABLE = "non_editable";

	/**
	 * Returns false both when nothing is cached and when the cached list is empty. An entity with,
	 * for example, no unique fields is rescanned on every call rather than served from the cache.
	 */
	private static boolean hasEntityFieldProperty(Entity entity, String property) {
		Map<String, List<Field>> fieldPropertyMap = entityFieldPropertyMap.get(entity);
		if (fieldPropertyMap != null && !fieldPropertyMap.isEmpty()) {
			if (fieldPropertyMap.containsKey(property)) {
				List<Field> fieldList = fieldPropertyMap.get(property);
				if (fieldList != null && !fieldList.isEmpty()) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Null when the entity or the property has no entry. Callers that skip the computing branch
	 * rely on an entry already existing.
	 */
	private static List<Field> getEntityFieldsForProperty(Entity entity, String property) {
		Map<String, List<Field>> fieldPropertyMap = entityFieldPropertyMap.get(entity);
		if (fieldPropertyMap != null) {
			return fieldPropertyMap.get(property);
		}
		return null;
	}

	/**
	 * The first list stored under a property is kept. If one already exists, even an empty one,
	 * the passed list is not stored, although the caller still returns its own freshly built list.
	 */
	private static void putEntityFieldProperty(Entity entity, String property, List<Field> fields) {
		Map<String, List<Field>> fieldPropertyMap = entityFieldPropertyMap.get(entity);
		if (fieldPropertyMap == null) {
			fieldPropertyMap = new HashMap<String, List<Field>>();
		}
		List<Field> fieldList = fieldPropertyMap.get(property);
		if (fieldList == null) {
			fieldList = fields;
		}
		fieldPropertyMap.put(property, fieldList);
		entityFieldPropertyMap.put(entity, fieldPropertyMap);
	}

	private static void putEntityFieldProperty(Entity entity, String property, Field field) {

		putEntityFieldProperty(entity, property, new ArrayList<Field>(Arrays.asList(field)));
	}

	/**
	 * Gets the field which is the identifier of the supplied entity object.
	 * 
	 * @param entity
	 *            Entity object
	 * @return The identifier field of the entity.
	 */
	public static Field getIdentifierField(Entity entity) {
		// The entity must have a field with isIdentifier(). Otherwise nothing is stored under ID,
		// and the final lookup finds no list to take the first element from.
		if (!hasEntityFieldProperty(entity, ID)) {
			List<Field> fields = getFields(entity);
			if (fields != null) {
				for (Field field : fields) {
					if (field.isIdentifier()) {
						putEntityFieldProperty(entity, ID, field);
						return field;
					}
				}
			}
		}
		return getEntityFieldsForProperty(entity, ID).get(0);
	}

	/**
	 * Fetches all the fields of the supplied entity which doesn't allow null value.
	 * 
	 * @param entity
	 *            Entity Object
	 * @return List of fields which has the property of not allowing null.
	 */
	public static List<Field> getNotNullableFields(Entity entity) {
		if (!hasEntityFieldProperty(entity, NOT_NULLABLE)) {
			List<Field> fields = getFields(entity);
			List<Field> nonNullableFields = new ArrayList<Field>();
			for (Field field : fields) {
				if (!field.isNullable()) {
					nonNullableFields.add(field);
				}
			}
			putEntityFieldProperty(entity, NOT_NULLABLE, nonNullableFields);
			return nonNullableFields;
		}
		return getEntityFieldsForProperty(entity, NOT_NULLABLE);
	}

	/**
	 * Fetches all the partial fields of the supplied entity object.
	 * 
	 * @param entity
	 *            Entity object
	 * @return List of Field's which has the property of partial.
	 */
	public static List<Field> getPartialFields(Entity entity) {
		if (!hasEntityFieldProperty(entity, PARTIAL)) {
			List<Field> fields = getFields(entity);
			List<Field> partialFields = new ArrayList<Field>();
			// The identifier always comes first and is skipped in the loop so it is not added
			// twice. With fields [id(partial), name(partial), notes] the result is [id, name].
			partialFields.add(getIdentifierField(entity));
			for (Field field : fields) {
				if (field.isPartialField() && !field.isIdentifier()) {
					partialFields.add(field);

				}
			}
			putEntityFieldProperty(entity, PARTIAL, partialFields);
			return partialFields;
		}
		return getEntityFieldsForProperty(entity, PARTIAL);
	}

	/**
	 * Gets all the fields of the supplied entity which has the property of being unique.
	 * 
	 * @param entity
	 *            Entity object
	 * @return List of unique fields of the supplied entity.
	 */
	public static List<Field> getUniqueFields(Entity entity) {
		if (!hasEntityFieldProperty(entity, UNIQUE)) {
			List<Field> fields = getFields(entity);
			List<Field> uniqueFields = new ArrayList<Field>();
			if (fields != null) {
				for (Field field : fields) {
					if (field.isUnique()) {
						uniqueFields.add(field);
					}
				}
				// When getFields returns null nothing is stored, and the lookup below returns null
				// instead of an empty list.
				putEntityFieldProperty(entity, UNIQUE, uniqueFields);
				return uniqueFields;
			}
		}
		return getEntityFieldsForProperty(entity, UNIQUE);
	}

	/**
	 * Gets all the fields of the supplied entity which are to be used to show in list view by default.
	 * 
	 * @param entity
	 *            Entity object
	 * @return List of fields which has the property of being listview_default set to true
	 */
	public static List<Field> getDefaultFieldsForListView(Entity entity) {
		if (!hasEntityFieldProperty(entity, LISTVIEW_DEFAULT)) {
			List<Field> fields = getFields(entity);
			List<Field> listViewDefaultFields = new ArrayList<Field>();
			if (fields != null) {
				for (Field field : fields) {
					if (field.isDefaultFieldInListView()) {
						String group = field.getGroup();
						if (group != null) {
							Field groupField = getFieldByName(entity, group);
							// A sub-field is shown only if its group field is also a list view
							// default. With group "address" not default, "address.city" is dropped
							// even if it is default itself. The group name must resolve to a field
							// of this entity.
							if (!groupField.isDefaultFieldInListView()) {
								continue;
							}
						}
						listViewDefaultFields.add(field);
					}
				}
				putEntityFieldProperty(entity, LISTVIEW_DEFAULT, listViewDefaultFields);
				return listViewDefaultFields;
			}
		}
		return getEntityFieldsForProperty(entity, LISTVIEW_DEFAULT);
	}

	/**
	 * Gets the collection field from the parent entity. An entity can be related to another entity in three way, i.e
	 * single value, multi value and as a collection. Collection field represents the children entity of the parent
	 * where as the multi value field represents the parent of the child entity. Here, we are asking with respect to the
	 * parent entity.
	 * 
	 * @param childEntity
	 *            Collection entity. Entity object.
	 * @param parentEntity
	 *            Parent Entity which has the child entity as it's collection. Entity object
	 * @return Collection field entity of parent entity.
	 */
	public static Field getCollectionFieldFromParentEntity(Entity childEntity, Entity parentEntity) {
		List<Field> fields = getFields(parentEntity);
		for (Field field : fields) {
			// The first field, in definition order, that references the child and is a collection
			// wins. Single or multi value references to the same child are passed over.
			if (field.getRefEntity() != null && field.getRefEntity().equals(childEntity)) {
				if (field.isCollection()) {
					return field;
				}
			}
		}
		return null;
	}

	/**
	 * Gets the relationship field between two entities.
	 * 
	 * @param entity1
	 *            Entity object
	 * @param entity2
	 *            Entity object
	 * @return Corresponding field in entity1.
	 */
	public static Field getRelationshipField(Entity entity1, Entity entity2) {
		List<Field> fields = getFields(entity1);
		for (Field field : fields) {
			Entity refEntity = field.getRefEntity();
			// Returns the first field referencing entity2, whatever its kind. If several fields
			// point to entity2, definition order decides which one is returned.
			if (refEntity != null && refEntity.equals(entity2)) {
				return field;
			}
		}
		return null;
	}

	/**
	 * Gets the field from the supplied entity by the supplied name.
	 * 
	 * @param entity
	 *            Entity object
	 * @param fieldName
	 *            Name of Field
	 * @return The required field.
	 */
	public static Field getFieldByName(Entity entity, String fieldName) {
		return entity.getFieldByName(fieldName);
	}

	/**
	 * Gets the field from the supplied entity by the supplied column name.
	 * 
	 * @param entity
	 *            Entity object
	 * @param columnName
	 *            Name of the column
	 * @return The required Field object
	 */
	public static Field getFieldByColumnName(Entity entity, String columnName) {
		List<Field> fields = getFields(entity);
		for (Field field : fields) {
			// Dummy-column fields are not matched by their own column name, but they are still
			// searched below if they hold UDFs. columnName must be non-null because equals is
			// called on it.
			if (!field.isDummyColumn()) {
				if (columnName.equals(field.getColumnName())) {
					return field;
				}
			}
			if (field.isUDFFieldHolder()) {
				try {
					Map<String, Field> udfFields = UDFValueHandler.getDynamicFields(field);
					if (udfFields == null) {
						continue;
					}
					for (Field udf : udfFields.values()) {
						if (columnName.equals(udf.getColumnName())) {
							return udf;
						}
					}
				} catch (Exception e) {
					LOGGER.log(Level.SEVERE, e.getMessage(), e);
				}
			}
		}
		return null;
	}

	/**
	 * Fetches all fields which has default value set.
	 * 
	 * @param entity
	 *            Entity Object
	 * @return List of all the fields which has the property of fetching default value.
	 */
	public static List<Field> getAutoFillFields(Entity entity) {
		if (!hasEntityFieldProperty(entity, AUTOFILL)) {
			List<Field> fields = getFields(entity);
			List<Field> autoFillFields = new ArrayList<Field>();
			for (Field field : fields) {
				if (field.hasDefaultValue()) {
					autoFillFields.add(field);
				}
			}
			putEntityFieldProperty(entity, AUTOFILL, autoFillFields);
			return autoFillFields;
		}
		return getEntityFieldsForProperty(entity, AUTOFILL);
	}

	/**
	 * While deleting an entity, lets say entity A, all the entity instances of other entities which are pointing to the
	 * entity instances of entity A will be dangling. Hence it's required to delete all the entity instances of other
	 * entities too. which has it's reference to entity instances of A.
	 * 
	 * @param entity
	 *            Entity Object
	 * @return The fields of the entity which has the property of deleteOnCascade.
	 */
	public static List<Field> getDeleteOnCascadeFields(Entity entity) {
		if (!hasEntityFieldProperty(entity, DELETE_CASCADE)) {
			List<Field> fields = getFields(entity);
			List<Field> deleteCascadeFields = new ArrayList<Field>();
			for (Field field : fields) {
				if (field.deleteOnCascade()) {
					deleteCascadeFields.add(field);
				}
			}
			putEntityFieldProperty(entity, DELETE_CASCADE, deleteCascadeFields);
			return deleteCascadeFields;
		}
		return getEntityFieldsForProperty(entity, DELETE_CASCADE);
	}

	/**
	 * Checks if the supplied entity has any fields which contains Html.
	 * 
	 * @param entity
	 *            Entity Object
	 * @return boolean value.
	 */
	public static boolean hasHtmlFields(Entity entity) {
		// The list is cached only to answer yes or no. As noted for the cache check, an entity
		// with no HTML fields rescans on each call.
		if (!hasEntityFieldProperty(entity, HTML)) {
			List<Field> fields = getFields(entity);
			List<Field> htmlFields = new ArrayList<Field>();
			for (Field field : fields) {
				if (field.isHtml()) {
					htmlFields.add(field);
				}
			}
			putEntityFieldProperty(entity, HTML, htmlFields);
		}
		List<Field> htmlFields = getEntityFieldsForProperty(entity, HTML);
		if (htmlFields != null && !htmlFields.isEmpty()) {
			return true;
		}
		return false;
	}

	/**
	 * Gets fields which has Group property set. Said fields would be the sub fields of some grouping field.
	 * 
	 * @param entity
	 *            Entity object
	 * @return All the fields which has Group property set.
	 */
	public static List<Field> getFieldsToBeGrouped(Entity entity) {
		if (!hasEntityFieldProperty(entity, GROUP)) {
			List<Field> fields = getFields(entity);
			List<Field> groupFields = new ArrayList<Field>();
			for (Field field : fields) {
				if (field.getGroup() != null) {
					groupFields.add(field);
				}
			}
			putEntityFieldProperty(entity, GROUP, groupFields);
			return groupFields;
		}
		return getEntityFieldsForProperty(entity, GROUP);
	}

	/**
	 * Gets the fields having group name as key and actual fields as it's collection.
	 * 
	 * @param entity
	 *            Entity object
	 * @return All the fields which has Group property set in a HashMap based on group name.
	 */
	public static HashMap<String, ArrayList<Field>> getGroupFieldsWithGroupName(Entity entity) {
		// Built fresh on each call and not cached. Fields keep definition order within a group.
		// For example, a(group g), b(group h), c(group g) gives {g=[a, c], h=[b]}.
		List<Field> fieldGroups = getFieldsToBeGrouped(entity);
		HashMap<String, ArrayList<Field>> toRet = new HashMap<String, ArrayList<Field>>();
		for (Field field : fieldGroups) {
			String group = field.getGroup();
			if (toRet.containsKey(group) && toRet.get(group) != null) {
				toRet.get(group).add(field);
			} else {
				ArrayList<Field> temp = new ArrayList<Field>();
				temp.add(field);
				toRet.put(group, temp);
			}
		}
		return toRet;
	}

	/**
	 * Gets all the fields in the supplied entity which has Validation rules set.
	 * 
	 * @param entity
	 *            Entity object
	 * @return All the fields in the supplied entity which has Validation rules set.
	 */
	public static List<Field> getFieldsToValidate(Entity entity) {
		if (!hasEntityFieldProperty(entity, VALIDATE)) {
			List<Field> fields = getFields(entity);
			List<Field> validateFields = new ArrayList<Field>();
			for (Field field : fields) {
				if (field.getValidationRules() != null) {
					validateFields.add(field);
				}
			}
			putEntityFieldProperty(entity, VALIDATE, validateFields);
			return validateFields;
		}
		return getEntityFieldsForProperty(entity, VALIDATE);
	}

	/**
	 * Gets all the fields of the supplied entity which points to another entity.
	 * 
	 * @param entity
	 *            Entity object
	 * @return All the fields of the supplied entity which points to another entity.
	 */
	public static List<Field> getRefEntityFields(Entity entity) {
		if (!hasEntityFieldProperty(entity, REF_ENTITY)) {
			List<Field> fields = getFields(entity);
			List<Field> refEntityFields = new ArrayList<Field>();
			for (Field field : fields) {
				if (field.getRefEntity() != null) {
					refEntityFields.add(field);
				}
			}
			putEntityFieldProperty(entity, REF_ENTITY, refEntityFields);
			return refEntityFields;
		}
		return getEntityFieldsForProperty(entity, REF_ENTITY);
	}

	/**
	 * Gets all the fields of the supplied entity which are marked internal. Actually every entity object
	 * would be converted to a corresponding xml ot json object while responding and some fields wouldn't want to be
	 * converted. So the internal fields shall point out that.
	 * 
	 * @param entity
	 *            Entity object
	 * @return All the fields of the supplied entity which are marked internal.
	 */
	public static List<Field> getInternalFields(Entity entity) {
		if (!hasEntityFieldProperty(entity, INTERNAL)) {
			List<Field> fields = getFields(entity);
			List<Field> internalFields = new ArrayList<Field>();
			for (Field field : fields) {
				if (field.isInternal()) {
					internalFields.add(field);
				}
			}
			putEntityFieldProperty(entity, INTERNAL, internalFields);
			return internalFields;
		}
		return getEntityFieldsForProperty(entity, INTERNAL);
	}

	/**
	 * Gets all the fields of the supplied entity which will have standalone_crud attribute set.
	 * 
	 * @param entity
	 *            Entity object
	 * @return All the fields which will have standalone_crud attribute set.
	 */
	public static List<Field> getStandaloneCrudFields(Entity entity) {
		if (!hasEntityFieldProperty(entity, STANDALONE_CRUD)) {
			// Only fields that reference another entity are considered. This also fills the
			// REF_ENTITY cache entry as a side effect.
			List<Field> fields = getRefEntityFields(entity);
			List<Field> toRet = new ArrayList<Field>();
			for (Field field : fields) {
				if (field.isStandaloneCRUD()) {
					toRet.add(field);
				}
			}
			putEntityFieldProperty(entity, STANDALONE_CRUD, toRet);
			return toRet;
		}
		return getEntityFieldsForProperty(entity, STANDALONE_CRUD);
	}

	/**
	 * Gets the fields in the supplied entity which should be grabbed the allowed values from some other entity.
	 * 
	 * @param entity
	 *            Entity object
	 * @return All the fields in the supplied entity which should be grabbed the allowed values from some other entity.
	 */
	public static List<Field> getFieldsToFillAllowedValues(Entity entity) {
		if (!hasEntityFieldProperty(entity, FILL_ALLOWED_VALUES)) {
			List<Field> fields = getFields(entity);
			List<Field> toRet = new ArrayList<Field>();
			for (Field field : fields) {
				// A field qualifies only if it either references an entity or holds UDFs, and also
				// allows filling allowed values.
				if (field.getRefEntity() != null || field.isUDFFieldHolder()) {
					if (field.canFillAllowedValues()) {
						toRet.add(field);
					}
				}
			}
			putEntityFieldProperty(entity, FILL_ALLOWED_VALUES, toRet);
			return toRet;
		}
		return getEntityFieldsForProperty(entity, FILL_ALLOWED_VALUES);
	}

	/**
	 * Gets all the fields of the supplied entity in which the UDF should reside.
	 * 
	 * @param entity
	 *            Entity object
	 * @return All the fields of the supplied entity in which the UDF should reside.
	 */
	public static List<Field> getUDFHolderFields(Entity entity) {
		if (!hasEntityFieldProperty(entity, UDF)) {
			List<Field> fields = getFields(entity);
			List<Field> toRet = new ArrayList<Field>();
			for (Field field : fields) {
				if (field.isUDFFieldHolder()) {
					toRet.add(field);
				}
			}
			putEntityFieldProperty(entity, UDF, toRet);
			return toRet;
		}
		return getEntityFieldsForProperty(entity, UDF);
	}

	/**
	 * Gets the fields in the supplied entity based on the type provided.
	 * 
	 * @param entity
	 *            Entity object
	 * @param type
	 *            The field type to be fetched.
	 * @return All the fields in the supplied entity by its type.
	 */
	public static List<Field> getFieldsByType(Entity entity, FieldType type) {
		if(type == null){
			return null;
		}
		String typeName = type.getTypeAsStr();
		// Cached under the type's string form in the same map as the named property keys above. A
		// type string equal to one of those keys would share their entry.
		if (!hasEntityFieldProperty(entity, typeName)) {
			List<Field> fields = getFields(entity);
			List<Field> toRet = new ArrayList<Field>();
			for (Field field : fields) {
				if (field.getFieldType() == type)
					toRet.add(field);

			}
			putEntityFieldProperty(entity, typeName, toRet);
			return toRet;
		}
		return getEntityFieldsForProperty(entity, typeName);
	}

	/**
	 * Returns all non-editable fields in the entity
	 * 
	 * @param entity
	 *            Entity object
	 * @return All the fields of the entity which are non-editable
	 * */
	public static List<Field> getNonEditableFields(Entity entity) {
		if (!hasEntityFieldProperty(entity, NON_EDITABLE)) {
			List<Field> fields = getFields(entity);
			List<Field> nonEditableFields = new ArrayList<Field>();
			for (Field field : fields) {
				if (!field.isEditable()) {
					nonEditableFields.add(field);
				}
			}
			putEntityFieldProperty(entity, NON_EDITABLE, nonEditableFields);
		}
		List<Field> nonEditableFields = getEntityFieldsForProperty(entity, NON_EDITABLE);
		return nonEditableFields;
	}

	/////// DYNAMIC ENTITY METHODS /////////
	/**
	 * Adds a dynamic entity based on the definition provided
	 * 
	 * @param entityJson
	 * @throws Exception
	 */
	public static void addDynamicEntity(JSONObject entityJson) throws Exception {
		// These delegate to Entity and leave entityFieldPropertyMap untouched, so lists already
		// cached for an entity keep their earlier contents.
		Entity.addDynamicEntity(entityJson);
	}

	/**
	 * Deletes the specified Dynamic entity
	 * 
	 * @param entityName
	 * @throws Exception
	 */

	public static void deleteDynamicEntity(String entityName) throws Exception {
		Entity.deleteDynamicEntity(entityName);
	}

	/// DYNAMIC FIELD OPERATIONS ///

	/**
	 * Adds a field to the entity
	 * 
	 * @param entityName
	 * @param fieldJSON
	 * @throws Exception
	 */
	public static void addField(String entityName, JSONObject fieldJSON) throws Exception {
		Entity.addField(entityName, fieldJSON);
	}

	/**
	 * Deletes the field from an entity
	 * 
	 * @param entityName
	 * @param fieldName
	 * @throws Exception
	 */
	public static void deleteField(String entityName, String fieldName) throws Exception {
		Entity.deleteField(entityName, fieldName);
	}

	/**
	 * Updates the field in an entity
	 * 
	 * @param entityName
	 * @param fieldName
	 * @param fieldJSON
	 * @throws Exception
	 */
	public static void updateField(String entityName, String fieldName, JSONObject fieldJSON) throws Exception {
		Entity.updateField(entityName, fieldName, fieldJSON);
	}

}
