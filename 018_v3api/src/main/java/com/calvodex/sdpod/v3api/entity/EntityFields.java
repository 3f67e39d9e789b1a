/*
 * Looks up, filters and caches lists of an entity's field definitions. Each category of fields,
 * such as identifier, unique, grouped, reference or UDF-holder fields, is described by a
 * FieldProperty constant. FieldProperty.getFieldsForProperty builds the list from the entity's
 * fields on the first request and stores it in EntityMetaDataHolder under the constant's name.
 * Later calls return that stored list. Dynamic entities are never stored, so their lists are
 * rebuilt on every call. Name and column lookups fall back to the dynamic fields held inside
 * UDF-holder fields, which are resolved through UDFValueHandler.
 */
package com.calvodex.sdpod.v3api.entity;

import com.calvodex.sdpod.v3api.handlerimpl.UDFValueHandler;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;

public class EntityFields {

    protected static final Logger LOGGER = Logger.getLogger(EntityFields.class.getName());

    public static List<Field> getFields(Entity entity) {
        return entity.getFields();
    }

    public static Map<String, Field> getFieldMap(Entity entity) {
        return entity.getFieldMap();
    }



    /**
     * Tests only whether a list is stored under the key, so a stored empty list still counts as
     * present and is not rebuilt.
     */
    private static boolean hasEntityFieldProperty(Entity entity, String property) {
        List<Field> fields = EntityMetaDataHolder.getFromFieldPropertyMap(entity, property);
        if (fields == null) {
            return false;
        }

        return true;
    }

    private static List<Field> getEntityFieldsForProperty(Entity entity, String property) {
        return EntityMetaDataHolder.getFromFieldPropertyMap(entity, property);
    }

    /**
     * Dynamic entities are skipped, so every cached lookup for them recomputes its list. Callers
     * must not rely on the list they get back being kept.
     */
    private static void putEntityFieldProperty(Entity entity, String property, List<Field> fields) {
        if (entity.isDynamicEntity()) return;
        EntityMetaDataHolder.addToFieldPropertyMap(entity, property, fields);
    }

    /**
     * Returns the first collection field of the parent, in definition order, whose referenced
     * entity equals the child. Returns null when none matches.
     */
    public static Field getCollectionFieldFromParentEntity(Entity childEntity, Entity parentEntity)
    {
        List<Field> fields = getFields(parentEntity);
        for(Field field : fields)
        {
            if(field.getRefEntity() != null && field.getRefEntity().equals(childEntity) && field.isCollection())
            {
                return field;
            }
        }
        return null;
    }

    /**
     * Unlike getCollectionFieldFromParentEntity, any field referencing entity2 matches, collection
     * or not, and the first in entity1's definition order wins.
     */
    @Deprecated
    public static Field getRelationshipField(Entity entity1, Entity entity2) {
        List<Field> fields = getFields(entity1);
        for (Field field : fields) {
            Entity refEntity = field.getRefEntity();
            if (refEntity != null && refEntity.equals(entity2)) {
                return field;
            }
        }

        return null;
    }

    /**
     * The entity's own fields are checked first. Only when that fails is each UDF holder asked in
     * turn, and the first holder that resolves the name wins. The result is null when neither
     * finds it.
     */
    public static Field getFieldByName(Entity entity, String fieldName) {
        Field field = entity.getFieldByName(fieldName);
        if (field == null) {
            List<Field> fields = getUDFHolderFields(entity);
            Field dynamicField = null;

            for (Field tempField : fields) {
                dynamicField = UDFValueHandler.getDynamicField(tempField, fieldName);
                if (dynamicField != null) return dynamicField;
            }
        }
        return field;
    }

    public static Field getFieldByColumnName(Entity entity, String columnName) {
        List<Field> fields = getFields(entity);
        for (Field field : fields) {
            // Dummy-column fields never match directly, so the search continues to the next field
            // or into the UDF holders.
            if (!field.isDummyColumn() && columnName.equals(field.getColumnName())) {
                return field;
            }

            // A UDF holder whose own column did not match is opened, and its dynamic fields are
            // compared by column name.
            if (field.isUDFFieldHolder()) {
                try {
                    Map<String, Field> udfFields = UDFValueHandler.getDynamicFields(field);
                    if (udfFields == null) continue;
                    for (Field udf : udfFields.values()) {
                        if (columnName.equals(udf.getColumnName())) {
                            return udf;
                        }
                    }
                }
                catch (Exception exception) {
                    // A holder whose dynamic fields cannot be loaded is logged and skipped, so the
                    // search goes on with the remaining fields instead of failing.
                    LOGGER.log(Level.SEVERE, exception.getMessage(), exception);
                }
            }
        }

        return null;
    }

    /**
     * Collects, across all UDF holders, the dynamic fields that reference another entity and are
     * marked delete-on-cascade. Unlike getFieldByColumnName, a failure loading a holder's fields
     * is not caught here and reaches the caller.
     */
    public static List<Field> getDeleteOnCascadeUDFFields(Entity entity) throws Exception {
        List<Field> deleteCascadeUDFFields = new ArrayList<>();
        List<Field> udfHolders = getUDFHolderFields(entity);
        for(Field udfHolder : udfHolders) {
            Map<String, Field> udfFieldsMap = UDFValueHandler.getDynamicFields(udfHolder);
            for (Map.Entry<String, Field> map : udfFieldsMap.entrySet()) {
                Field field = map.getValue();
                if (field.getRefEntity() != null && field.deleteOnCascade()) {
                    deleteCascadeUDFFields.add(field);
                }
            }
        }
        return deleteCascadeUDFFields;
    }

    /**
     * Builds a new map on every call from the cached GROUP list, keyed by each field's group name.
     * Within a group, fields keep their definition order. For example, fields a and b in group
     * "details" give {"details" -> [a, b]}.
     */
    public static HashMap<String, ArrayList<Field>> getGroupFieldsWithGroupName(Entity entity) {
        List<Field> fieldGroups = getFieldsToBeGrouped(entity);
        HashMap<String, ArrayList<Field>> toRet = new HashMap<>();

        for(Field field : fieldGroups) {
            String group = field.getGroup();
            // The first field of a group creates its list, and later fields of that group are
            // appended to it.
            if (toRet.containsKey(group) && toRet.get(group) != null) {
                toRet.get(group).add(field);
            } else {
                ArrayList<Field> temp = new ArrayList<>();
                temp.add(field);
                toRet.put(group, temp);
            }
        }

        return toRet;
    }
    /**
     * The group holder's name is used as the key, so it must equal the group value stored on its
     * member fields.
     */
    public static Field getFieldFromGroup(Entity entity, Field groupField, String fieldName) {
        return getFieldFromGroup(entity, groupField.getName(), fieldName);
    }

    /**
     * Returns null when no field belongs to the named group or when the group has no field with
     * that name.
     */
    public static Field getFieldFromGroup(Entity entity, String groupFieldName, String fieldName) {
        List<Field> fields = getGroupFieldsWithGroupName(entity).get(groupFieldName);

        if (fields == null) return null;

        for(Field field : fields) {
            if (fieldName.equals(field.getName())) {
                return field;
            }
        }

        return null;
    }

    /**
     * Returns, in array order, each name from the JSON array that matches no field name in
     * addedFields. Repeated names in the array are returned repeatedly.
     */
    private static List<String>  getUnAddedDependsOnField(JSONArray dependsOnField, List<Field> addedFields) {
        List<String> nonAddedFields = new ArrayList<>();
        boolean isDependsOnAdded = false;
        for(int i = 0; i < dependsOnField.length(); i++){
            isDependsOnAdded = false;
            for(int j =  0; j < addedFields.size(); j++) {
                if(dependsOnField.getString(i).equals(addedFields.get(j).getName())) {
                    isDependsOnAdded = true;
                    break;
                }
            }

            if(!isDependsOnAdded){
                nonAddedFields.add(dependsOnField.getString(i));
            }
        }
        return nonAddedFields;
    }

    /**
     * Keeps dependencies ahead of the fields that depend on them. With insertPosn -1 the field is
     * appended. Each level of dependency is inserted at size-1-insertPosn. Example: with [A, B], C
     * is appended to give [A, B, C]. C's missing dependency D (insertPosn 0) goes in at index 2,
     * giving [A, B, D, C]. D's missing dependency E (insertPosn 1, size 4) goes in at index 2,
     * giving [A, B, E, D, C].
     */
    private static void addRefFieldToList(List<Field> refEntityFields, Field field, Entity entity, int insertPosn)
    {
        if (!refEntityFields.contains(field)) {
            if(insertPosn ==-1 || refEntityFields.size() == 0){
                refEntityFields.add(field);
            } else {
                refEntityFields.add(refEntityFields.size()-1-insertPosn, field);
            }
        }

        // Dependencies are resolved with entity.getFieldByName, so only the entity's own fields
        // are looked up, not dynamic UDF fields.
        if (field.getDependsOnFields() != null){
            List<String> nonAddedFields = getUnAddedDependsOnField(field.getDependsOnFields(), refEntityFields);
            nonAddedFields.forEach(fieldName -> {
                Field unAddedField = entity.getFieldByName(fieldName);
                addRefFieldToList(refEntityFields, unAddedField, entity, insertPosn + 1);
            });
        }
    }

    /**
     * A null type gives null rather than an empty list. Results are cached under the type's string
     * form, in the same store that holds the FieldProperty lists.
     */
    public static List<Field> getFieldsByType(Entity entity, FieldType type) {
        if(type == null) return null;

        String typeName = type.getTypeAsStr();
        // The check and the store are not done under a lock, so concurrent first calls may each
        // build and store the list.
        if(!hasEntityFieldProperty(entity, typeName))
        {
            List<Field> fields = getFields(entity);
            List<Field> toRet = new ArrayList<>();
            for(Field field : fields) {
                if(field.getFieldType() == type) {
                    toRet.add(field);
                }
            }
            putEntityFieldProperty(entity, typeName, toRet);

            return toRet;
        }
        return getEntityFieldsForProperty(entity, typeName);
    }

    /*
        Entity Data
     */

    public static Field getIdentifierField(Entity entity) {
        // Takes the first identifier field in definition order from the cached ID list.
        return FieldProperty.getFieldForProperty(FieldProperty.ID, entity);
    }

    public static List<Field> getNotNullableFields(Entity entity) {
        return FieldProperty.getFieldsForProperty(FieldProperty.NOT_NULLABLE, entity);
    }

    public static List<Field> getPartialFields(Entity entity) {
        List<Field> partialFields = FieldProperty.getFieldsForProperty(FieldProperty.PARTIAL, entity);
        // The cached PARTIAL list is copied so that adding UDF fields below does not change the
        // list kept in the store.
        List<Field> partialFieldsClone = new ArrayList<>(partialFields);

        /*
            For dynamic entities, the partial fields inside UDF holders
            are always selected as well.
         */
        for(Field field : partialFields) {
            if (field.isUDFFieldHolder() && entity.isDynamicEntity()) {
                Collection<Field> udfFields = new ArrayList<>();
                try {
                    // If the holder's dynamic fields cannot be fetched, the empty collection set
                    // above stays in place, so that holder adds nothing.
                    udfFields = UDFValueHandler.getDynamicFields(field).values();
                } catch (Exception e) {
                    LOGGER.log(Level.SEVERE, "Cannot fetch dynamic fields from holder", e);
                }
                for (Field udfField : udfFields) {
                    if (udfField.isPartialField()) partialFieldsClone.add(udfField);
                }
            }
        }

        return partialFieldsClone;
    }

    public static List<Field> getUniqueFields(Entity entity) {
        return FieldProperty.getFieldsForProperty(FieldProperty.UNIQUE, entity);
    }

    public static List<Field> getDefaultFieldsForListView(Entity entity) {
        return FieldProperty.getFieldsForProperty(FieldProperty.LISTVIEW_DEFAULT, entity);
    }

    public static List<Field> getAutoFillFields(Entity entity) {
        return FieldProperty.getFieldsForProperty(FieldProperty.AUTOFILL_FIELDS, entity);
    }

    public static List<Field> getDeleteOnCascadeFields(Entity entity) {
        return FieldProperty.getFieldsForProperty(FieldProperty.DELETE_CASCADE, entity);
    }

    public static List<Field> getHtmlFields(Entity entity) {
        return FieldProperty.getFieldsForProperty(FieldProperty.HTML, entity);
    }

    public static boolean hasHtmlFields(Entity entity) {
        return !FieldProperty.getFieldsForProperty(FieldProperty.HTML, entity).isEmpty();
    }

    public static boolean hasImageFields(Entity entity) {
        return !FieldProperty.getFieldsForProperty(FieldProperty.IMAGE, entity).isEmpty();
    }

    public static List<Field> getImageFields(Entity entity) {
        return FieldProperty.getFieldsForProperty(FieldProperty.IMAGE, entity);
    }

    public static List<Field> getFieldsToBeGrouped(Entity entity) {
        return FieldProperty.getFieldsForProperty(FieldProperty.GROUP, entity);
    }

    public static List<Field> getFieldsToValidate(Entity entity) {
        return FieldProperty.getFieldsForProperty(FieldProperty.VALIDATE, entity);
    }

    public static List<Field> getRefEntityFields(Entity entity) {
        return FieldProperty.getFieldsForProperty(FieldProperty.REF_ENTITY, entity);
    }

    public static List<Field> getInternalFields(Entity entity) {
        return FieldProperty.getFieldsForProperty(FieldProperty.INTERNAL, entity);
    }

    public static List<Field> getStandaloneCrudFields(Entity entity) {
        return FieldProperty.getFieldsForProperty(FieldProperty.STANDALONE_CRUD, entity);
    }

    public static List<Field> getFieldsToFillAllowedValues(Entity entity) {
        return FieldProperty.getFieldsForProperty(FieldProperty.FILL_ALLOWED_VALUES, entity);
    }

    public static List<Field> getUDFHolderFields(Entity entity) {
        return FieldProperty.getFieldsForProperty(FieldProperty.UDF_HOLDER, entity);
    }

    public static List<Field> getNonEditableFields(Entity entity) {
        return FieldProperty.getFieldsForProperty(FieldProperty.NON_EDITABLE, entity);
    }

    public static List<Field> getPIIFields(Entity entity) {
        return FieldProperty.getFieldsForProperty(FieldProperty.PII, entity);
    }

    /**
     * Each constant either overrides isFieldCanBeFilteredForProperty, to be used by the default
     * filtering getFieldsForProperty, or replaces getFieldsForProperty entirely, as
     * LISTVIEW_DEFAULT and REF_ENTITY do. The constant's name() is the cache key.
     */
    private enum FieldProperty {
        ID {
            @Override
            protected boolean isFieldCanBeFilteredForProperty(Field field) {
                return field.isIdentifier();
            }
        },

        NOT_NULLABLE {
            @Override
            protected boolean isFieldCanBeFilteredForProperty(Field field) {
                return !field.isNullable();
            }
        },

        PARTIAL {
            @Override
            protected boolean isFieldCanBeFilteredForProperty(Field field) {
                // Identifiers always count as partial, so a partial selection always includes the
                // record's id.
                return field.isPartialField() || field.isIdentifier();
            }
        },

        UNIQUE {
            @Override
            protected boolean isFieldCanBeFilteredForProperty(Field field) {
                return field.isUnique();
            }
        },

        /**
         * A grouped field is listed only when its group holder is also a list-view default.
         * Otherwise the whole group is left out even if the member field is marked.
         */
        LISTVIEW_DEFAULT {
            @Override
            protected Object getFieldsForProperty(Entity entity) {
                List<Field> fields = getFields(entity);
                List<Field> listViewDefaultFields = new ArrayList<>();
                if(fields != null) {
                    for(Field field : fields) {
                        if(field.isDefaultFieldInListView()) {
                            String group = field.getGroup();
                            if(group != null) {
                                Field groupField = getFieldByName(entity, group);
                                if(!groupField.isDefaultFieldInListView()) continue;
                            }
                            listViewDefaultFields.add(field);
                        }
                    }
                }
                return listViewDefaultFields;
            }
        },

        AUTOFILL_FIELDS {
            @Override
            protected boolean isFieldCanBeFilteredForProperty(Field field) {
                return field.hasDefaultValue() && !field.isImage();
            }
        },

        DELETE_CASCADE {
            @Override
            protected boolean isFieldCanBeFilteredForProperty(Field field) {
                return field.deleteOnCascade();
            }
        },

        HTML {
            @Override
            protected boolean isFieldCanBeFilteredForProperty(Field field) {
                return field.isHtml();
            }
        },

        IMAGE {
            @Override
            protected boolean isFieldCanBeFilteredForProperty(Field field) {
                return field.isImage();
            }
        },

        GROUP {
            @Override
            protected boolean isFieldCanBeFilteredForProperty(Field field) {
                return field.getGroup() != null;
            }
        },

        VALIDATE {
            @Override
            protected boolean isFieldCanBeFilteredForProperty(Field field) {
                return field.getValidationRules() != null;
            }
        },

        /**
         * A LinkedList is used because addRefFieldToList inserts dependencies in the middle of the
         * list. The field's dependencies may also be added even when they are not reference fields
         * themselves.
         */
        REF_ENTITY {
            @Override
            protected Object getFieldsForProperty(Entity entity) {
                List<Field> fields = getFields(entity);

                List<Field> refEntityFields = new LinkedList<>();

                for (Field field : fields) {
                    if (field.getRefEntityName() != null) {
                        addRefFieldToList(refEntityFields, field, entity, -1);
                    }
                }

                return refEntityFields;
            }
        },

        INTERNAL {
            @Override
            protected boolean isFieldCanBeFilteredForProperty(Field field) {
                return field.isInternal();
            }
        },

        STANDALONE_CRUD {
            @Override
            protected boolean isFieldCanBeFilteredForProperty(Field field) {
                return field.isStandaloneCRUD();
            }
        },

        FILL_ALLOWED_VALUES {
            @Override
            protected boolean isFieldCanBeFilteredForProperty(Field field) {
                // Only reference fields or UDF holders can have their allowed values filled, and
                // then only when the field allows it.
                return (field.getRefEntity() != null || field.isUDFFieldHolder()) && field.canFillAllowedValues();
            }
        },

        UDF_HOLDER {
            @Override
            protected boolean isFieldCanBeFilteredForProperty(Field field) {
                return field.isUDFFieldHolder();
            }
        },

        NON_EDITABLE {
            @Override
            protected boolean isFieldCanBeFilteredForProperty(Field field) {
                return !field.isEditable();
            }
        },

        PII {
            @Override
            protected boolean isFieldCanBeFilteredForProperty(Field field) {
                return field.isPIIField();
            }
        };

        /**
         * With this default, a constant that overrides neither method matches no field.
         */
        protected boolean isFieldCanBeFilteredForProperty(Field field) {
            return false;
        }

        /**
         * Keeps the entity's definition order. The return type is Object so that an override may
         * return a single Field, which the static lookup wraps into a list.
         */
        protected Object getFieldsForProperty(Entity entity) {
            List<Field> fields = getFields(entity);
            List<Field> filteredFields = new ArrayList<>();
            for(Field field : fields) {
                if(isFieldCanBeFilteredForProperty(field)) {
                    filteredFields.add(field);
                }
            }
            return filteredFields;
        }

        /**
         * Double-checked lookup. The unlocked read serves cached lists, and the second read under
         * the class lock stops two threads from building and storing the same list.
         */
        public static List<Field> getFieldsForProperty(FieldProperty fieldProperty, Entity entity) {
            List<Field> fieldsList = getEntityFieldsForProperty(entity, fieldProperty.name());
            if(fieldsList == null)
            {
                synchronized (EntityFields.class)
                {
                    fieldsList = getEntityFieldsForProperty(entity, fieldProperty.name());
                    if (fieldsList == null)
                    {
                        // The list is built while the lock is held. For dynamic entities nothing
                        // is stored, so every call for them passes through this locked block.
                        Object objectReturned = fieldProperty.getFieldsForProperty(entity);
                        if (objectReturned instanceof Field) {
                            fieldsList = new ArrayList(Arrays.asList((Field) objectReturned));
                        } else {
                            fieldsList = (List<Field>) objectReturned;
                        }
                        putEntityFieldProperty(entity, fieldProperty.name(), fieldsList);
                        return fieldsList;
                    }
                }
            }
            return fieldsList;
        }

        public static Field getFieldForProperty(FieldProperty fieldProperty, Entity entity) {
            List<Field> fieldList = getFieldsForProperty(fieldProperty, entity);

            // Only the first element is returned, so this suits properties such as ID where one
            // field is expected.
            return fieldList != null ? fieldList.get(0) : null;
        }
    }

    /**
     * Prefixes the UDF holder's name for dynamic fields, or the group name for grouped fields,
     * separated by a dot. For example, field cost in group details gives "details.cost". A dynamic
     * field's holder takes precedence over any group.
     */
    @Deprecated
    public static String getAbsoluteName(Field field) {
        StringBuilder builder = new StringBuilder();
        builder.append(field.getName());
        if (field.isDynamicField()) {
            Field udfHolder = ((DynamicField) field).getUdfHolder();
            builder.insert(0, ".");
            builder.insert(0, udfHolder.getName());
        }
        else if(field.getGroup() != null) {
            String groupName = field.getGroup();
            builder.insert(0, ".");
            builder.insert(0, groupName);
        }

        return builder.toString();
    }

    @Deprecated
    public static Field getFieldByAbsoluteName(Entity entity, String absoluteFieldName) {
        // Splits at the first dot only, so "h.a.b" looks for the field "a.b" inside holder h.
        if (absoluteFieldName.contains(".")) {
            int dotIndex = absoluteFieldName.indexOf(".");
            String holderName = absoluteFieldName.substring(0, dotIndex);
            Field holder = getFieldByName(entity, holderName);
            if (holder == null) return null;
            String fieldName = absoluteFieldName.substring(dotIndex + 1);
            Field field = null;
            // A holder that is neither a UDF holder nor a group holder leaves field null, so the
            // dotted name resolves to nothing.
            if (holder.isUDFFieldHolder()) {
                field = UDFValueHandler.getDynamicField(holder, fieldName);
            }
            else if (holder.isGroupHolder()) {
                field = getFieldFromGroup(entity, holder, fieldName);
            }

            return field;
        }

        return getFieldByName(entity, absoluteFieldName);
    }

    /**
     * The entity's fields that pass the test, kept under the property name like the other lists
     * (rebuilt on every call for dynamic entities).
     */
    private static List<Field> getFieldsFor(Entity entity, String property, Predicate<Field> test) {
        // A stored list is returned even if it is empty, so the test runs once per non-dynamic
        // entity.
        if (hasEntityFieldProperty(entity, property)) {
            return getEntityFieldsForProperty(entity, property);
        }
        List<Field> toRet = new ArrayList<>();
        for (Field field : getFields(entity)) {
            if (test.test(field)) {
                toRet.add(field);
            }
        }
        putEntityFieldProperty(entity, property, toRet);
        return toRet;
    }

    /** The fields whose definition marks them as translated, in definition order. */
    public static List<Field> getTranslatedFields(Entity entity) {
        return getFieldsFor(entity, "TRANSLATED", Field::isTranslatedField);
    }

    /** The fields whose definition marks them as holders of the per-language translation fields. */
    public static List<Field> getTranslationHolderFields(Entity entity) {
        return getFieldsFor(entity, "TRANSLATION_HOLDER", Field::isTranslationHolder);
    }

    /**
     * The sub-entities that are translated along with the entity: its stand-alone collections
     * (reached under the entity's path, such as a category's subcategories or a field's options)
     * of another entity that has translated fields.
     */
    public static List<Field> getTranslatedSubEntityFields(Entity entity) {
        // The referenced entity's translated fields are looked up through the same cache.
        // Self-referencing collections are excluded, so an entity is never counted as its own
        // translated sub-entity.
        return getFieldsFor(entity, "TRANSLATED_SUB_ENTITY", field -> field.getRefEntity() != null && field.isCollection()
                && field.isStandaloneCRUD() && !field.isSelfReferencing() && !getTranslatedFields(field.getRefEntity()).isEmpty());
    }
}
