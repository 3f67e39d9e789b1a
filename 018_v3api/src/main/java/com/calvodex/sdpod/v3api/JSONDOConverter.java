/*
 * Converts between API entity beans and persistence DataObjects in both directions, driven by each
 * entity's field metadata. convertToDO builds the rows for an add, and updateDOForEdit patches a
 * DataObject already loaded for an edit. Both walk the entity's fields, write plain values and
 * reference ids as columns, and hand related entities off as sub-requests on the APIRequest or as
 * immediate nested API calls. convertToJSON and converToJSONArray go the other way, reading a
 * single DataObject or raw query rows back into beans through the entity's transformer. Child and
 * relationship records are read by issuing GET requests through each entity's handler.
 */
package com.calvodex.sdpod.v3api;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Query;
import com.adventnet.ds.query.QueryConstructionException;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.PersistenceUtil;
import com.adventnet.persistence.Row;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.DynamicEntity;
import com.calvodex.sdpod.v3api.entity.DynamicField;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.entity.FieldType;
import com.calvodex.sdpod.v3api.entity.FieldTypes;
import com.calvodex.sdpod.v3api.entity.ManyToManyRelationship;
import com.calvodex.sdpod.v3api.handler.APIHandler;
import com.calvodex.sdpod.v3api.handler.EntityHandler;
import com.calvodex.sdpod.v3api.handler.EntityTransformer;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.handlerimpl.PreDefaultEntityHandler;
import com.calvodex.sdpod.v3api.handlerimpl.UDFValueHandler;
import com.calvodex.sdpod.v3api.interfaces.ApiInterfaceUtil;
import com.calvodex.sdpod.v3api.message.MessageType;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;
import com.calvodex.sdpod.v3api.utils.DButilities;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.calvodex.sdpod.v3api.utils.EntityBeanUtil;
import com.calvodex.sdpod.v3api.utils.SDPersonalityUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds no state besides the logger; every method is static and works only on the entity metadata,
 * request, bean and DataObject passed in.
 */
public class JSONDOConverter {

    private static final Logger LOGGER = Logger.getLogger(JSONDOConverter.class.getName());

    /**
     * Builds a fresh DataObject for adding the request's current input bean. The parent row comes
     * either from the personality template or from a newly added empty row. Each field is then
     * written as a column, written as one row per collection element, or queued as a sub-request
     * for the referenced entity.
     */
    public static DataObject convertToDO(APIRequest apiRequest) throws Exception {
        Entity entity = apiRequest.entity;
        EntityBeanObject inputJSON = apiRequest.inputData.getCurrentBeanObject();
        EntityTransformer transformer  = entity.getTransformer();
        NavigationInfo navigationInfo = apiRequest.navigationInfo;
        String personalityName = entity.getPersonalityName();

        DataObject dobj = null;
        // The identifier field decides which table holds the parent row. That row's id later feeds
        // UDF handling and the parent notification.
        List<Field> entityFields = EntityFields.getFields(entity);
        Iterator<Field> iter = entityFields.iterator();

        Field identifierField = EntityFields.getIdentifierField(entity);
        String parentTable = identifierField.getTableName();
        Row idRow = null;

        // With a personality, the template DataObject already holds the parent table, so its first
        // row is reused. Otherwise prerequisite rows are added first, and the parent row is
        // created only if addPreRows did not already add that table.
        if (personalityName != null) {
            dobj = SDPersonalityUtil.getNewDOForPersonality(personalityName);
            idRow = dobj.getFirstRow(parentTable);
        }
        else {
            dobj = DataAccessUtil.getInstance().constructDataObject();
            addPreRows(dobj, parentTable, entity);

            if (!dobj.containsTable(parentTable)) {
                idRow = new Row(parentTable);
                PersistenceUtil.addChildRowIntoDO(dobj, idRow);
            }
            else {
                idRow = dobj.getRow(parentTable);
            }
        }

        while (iter.hasNext()) {
            Field field = iter.next();
            Entity refEntity = field.getRefEntity();

            // A plain identifier field is never taken from the input on add. Identifier fields
            // that reference another entity still go through the loop.
            if (field.isIdentifier() && refEntity == null) {
                continue;
            }

            String tableName = field.getTableName();
            String colName = field.getColumnName();

            // Fields without a table are kept out of the column logic below. A UDF holder fills
            // its dynamic values into dobj through UDFValueHandler. Relationship-entity
            // collections and add-after references are passed whole to one sub-request, and an
            // empty array queues nothing.
            if (field.getTableName() == null) {
                if (field.isUDFFieldHolder()) {
                    UDFValueHandler.fillDOWithUDFValues(field, inputJSON, dobj, idRow.get(identifierField.getColumnName()), false, EntityOperation.ADD, apiRequest);
                }

                if (refEntity != null && refEntity.isRelationEntity() && (((field.isCollection() && !field.isStandaloneCRUD()) || (field.isAddRefEntityEnabled() && field.getAddRefEntity().equals("after"))) && inputJSON.has(field))) {
                    JSONArray refEntityArray = inputJSON.getJSONArray(field);

                    if (refEntityArray.length() > 0) {
                        InputData refEntityData = new InputData(refEntityArray, refEntity, null, apiRequest.requestPolicy.trackInputKeys);
                        apiRequest.addSubRequest(field, refEntityData, false);
                    }
                }
                continue;
            }

            Object inputValue = null;

            // Missing keys and explicit JSON nulls both leave inputValue null here. The difference
            // only matters later in checkAndSetValueInRow, which writes null when the key exists.
            if (inputJSON.has(field) && !inputJSON.isNull(field)) {
                // For HTML fields with a DFS module name, any exception while reading the value is
                // swallowed, and the value becomes an empty string instead of failing the add.
                if (field.isHtml() && (field.getDfsModuleName() != null)) {
                    try {
                        inputValue = inputJSON.opt(field);
                    }
                    catch (Exception ex) {
                        inputValue = "";
                    }
                }
                else {
                    inputValue = inputJSON.opt(field);
                }
            }

            Object valueToSet = inputValue;

            // Add-after references: each referenced bean becomes a sub-request. When search is
            // enabled and a bean matches an existing record by its unique values, that record's id
            // is written here and the bean is queued as an UPDATE carrying that id. Otherwise the
            // bean is queued for ADD and this branch writes no column.
            if (refEntity != null && field.isAddRefEntityEnabled() && field.getAddRefEntity().equals("after")) {
                if (inputJSON.has(field) && !inputJSON.isNull(field)) {
                    if (field.isCollection()) {
                        // Collection elements are split. Matched elements write one mapping row
                        // per id through convertToDOHelper, where collection fields always get a
                        // new row, and go to the edit list; the rest go to the add list. For
                        // example, three beans of which one matches id 12 yield a row holding 12,
                        // an UPDATE sub-request with one bean and an ADD sub-request with two.
                        JSONArray arr = (JSONArray)inputJSON.optJSONArray(field);
                        JSONArray dataToBeAdded = new JSONArray();
                        JSONArray dataToBeEdited = new JSONArray();
                        for (int i = 0; i < arr.length(); i++) {
                            EntityBeanObject tempObj = (EntityBeanObject)arr.opt(i);

                            Long refEntityId = field.isAddRefEntitySearchRequired() ? APIFrameworkUtil.getIDForUniqueValue(refEntity, tempObj) : null;
                            if (refEntityId == null) {
                                dataToBeAdded.put(tempObj);
                            }
                            else {
                                valueToSet = refEntityId;
                                convertToDOHelper(entity, dobj, inputJSON, valueToSet, field, identifierField, tableName, colName, personalityName);
                                tempObj.setId(refEntityId);
                                dataToBeEdited.put(tempObj);
                            }
                        }
                        if (dataToBeAdded.length() > 0) {
                            InputData inputData = new InputData(dataToBeAdded, refEntity, null, apiRequest.requestPolicy.trackInputKeys);
                            apiRequest.addSubRequest(field, inputData, apiRequest.requestPolicy.skipBasicValidation);
                        }
                        if (dataToBeEdited.length() > 0) {
                            InputData inputData = new InputData(dataToBeEdited, refEntity, null, apiRequest.requestPolicy.trackInputKeys);
                            // The operation is set on the sub-request object returned by
                            // addSubRequest, marking these beans for update.
                            apiRequest.addSubRequest(field, inputData, apiRequest.requestPolicy.skipBasicValidation).operation = EntityOperation.UPDATE;
                        }
                    }
                    else {
                        EntityBeanObject tempObj = (EntityBeanObject)inputJSON.opt(field);
                        Long refEntityId = field.isAddRefEntitySearchRequired() ? APIFrameworkUtil.getIDForUniqueValue(refEntity, tempObj) : null;
                        InputData refEntityData = null;
                        if (refEntityId == null) {
                            refEntityData = new InputData(tempObj, refEntity, (Long)null, apiRequest.requestPolicy.trackInputKeys);
                            apiRequest.addSubRequest(field, refEntityData, false);
                        }
                        else {
                            valueToSet = refEntityId;
                            refEntityData = new InputData(tempObj, refEntity, refEntityId, apiRequest.requestPolicy.trackInputKeys);
                            apiRequest.addSubRequest(field, refEntityData, false).operation = EntityOperation.UPDATE;
                            convertToDOHelper(entity, dobj, inputJSON, valueToSet, field, identifierField, tableName, colName, personalityName);
                        }
                    }
                }
            }
            else if (field.isCollection() && !field.isStandaloneCRUD() && !field.isImage()) {
                if (valueToSet != null) {
                    JSONArray arr = (JSONArray)valueToSet;

                    int len = arr.length();
                    for (int i = 0; i < len; i++) {
                        valueToSet = arr.get(i);
                        if (refEntity != null) {
                            Object refObj = arr.opt(i);
                            if (refObj != null && refObj != JSONObject.NULL) {
                                Long refEntityId = ((EntityBeanObject)refObj).getId();
                                valueToSet = refEntityId;
                            }
                            else {
                                valueToSet = null;
                            }
                        }
                        else if (field.getType() != null) {
                            valueToSet = transformer.getValueToStore(field, valueToSet);
                        }

                        // addPreRows runs for every element but only adds tables that are still
                        // missing, so prerequisite rows are created at most once.
                        addPreRows(dobj, tableName, entity);
                        Row row = new Row(tableName);
                        SDPersonalityUtil.addChildRowIntoDO(dobj, row);
                        row.set(colName, valueToSet);
                        setAdditionalValue(row, field);
                        dobj.updateRow(row);
                    }
                }
            }
            else if (!field.isStandaloneCRUD()) {
                // A sequence-number field is written only on import, and only when the input
                // supplies a number. The given number is stored and the field's next sequence
                // value is set one past it, so 41 stores 41 and sets 42. In every other case the
                // field is skipped and no column is set. The cast requires the transformer to
                // yield a Long.
                if (FieldType.SEQUENCE_NUMBER.equals(field.getFieldType())) {
                    Object valueInJson = transformer.getValueToStore(field, valueToSet);

                    if (valueInJson != null && apiRequest.requestPolicy.isImport) {
                        long currentValue = (Long)valueInJson;
                        long nextValue = currentValue + 1;
                        APIFrameworkUtil.updateNextSequenceValue(field, nextValue);
                        valueToSet = currentValue;
                    }
                    else {
                        continue;
                    }
                }
                else {
                    // Typed fields are converted to their stored form by the transformer. An
                    // untyped reference given as an object is reduced to an id. Add-before
                    // references first run a nested add or update through handleAddRefEntityBefore
                    // and use the id it returns; other references use the bean's own id.
                    if (field.getType() != null) {
                        valueToSet = transformer.getValueToStore(field, valueToSet);
                    }
                    else if (refEntity != null && (valueToSet != null) && (valueToSet instanceof JSONObject)) {
                        if (field.isAddRefEntityEnabled() && field.getAddRefEntity().equals("before")) {
                            // Unique-value search runs on the raw input object. When it finds
                            // nothing, the id inside the referenced bean, if any, is used instead.
                            Long refEntityId = field.isAddRefEntitySearchRequired() ? APIFrameworkUtil.getIDForUniqueValue(refEntity, inputJSON.optJSONObject(field)) : null;
                            EntityBeanObject refBean = (EntityBeanObject)inputJSON.opt(field);
                            if (refEntityId == null && refBean != null) {
                                refEntityId = refBean.getId();
                            }
                            refEntityId = handleAddRefEntityBefore(refBean, field, refEntity, refEntityId, apiRequest);
                            valueToSet = refEntityId;
                        }
                        else {
                            Long refEntityId = ((EntityBeanObject)valueToSet).getId();
                            valueToSet = refEntityId;
                        }
                    }
                }

                // All non-standalone single-value paths end here, which reuses the table's
                // existing row or creates one as needed.
                convertToDOHelper(entity, dobj, inputJSON, valueToSet, field, identifierField, tableName, colName, personalityName);
            }
        }
        // When the add happens under a parent entity and the referring field is single-valued,
        // mapping rows already stored for the parent id are loaded and merged in. The parent is
        // then told about the new record using the id held in the parent row.
        if (navigationInfo != null && navigationInfo.getParentEntity() != null) {
            if (!navigationInfo.getRefField().isCollection()) {
                Field parentId = navigationInfo.getParentEntity().getIdentifierField();
                String mappingTable = navigationInfo.getRefField().getTableName();
                String parentCol = SDPMetaDataUtil.getReferringColumnName(parentId.getTableName(), mappingTable, navigationInfo.getParentEntity());
                Criteria crit = new Criteria(Column.getColumn(mappingTable, parentCol), navigationInfo.getParentId(), 0);
                DataObject parentMappingDO = DataAccessUtil.getInstance().get(mappingTable, crit);
                if (parentMappingDO.containsTable(mappingTable)) {
                    dobj.merge(parentMappingDO);
                }
            }
            navigationInfo.notifyParent(dobj, entity, idRow.get(identifierField.getColumnName()), EntityOperation.ADD);
        }
        return dobj;
    }

    /**
     * Writes one column value and picks the row to write it to. Non-collection fields reuse the
     * row already in the DataObject for that table, while collection fields always start from a
     * new row. A new row is created only when the input has the key or a value exists. It is
     * attached only when its table differs from the identifier table; with a personality, empty
     * rows for that table's child tables in the personality are attached too.
     */
    private static void convertToDOHelper(Entity entity, DataObject dobj, EntityBeanObject inputJSON, Object valueToSet, Field field, Field identifierField, String tableName, String colName, String personalityName) throws Exception {
        Row row = null;

        if (!field.isCollection()) {
            row = dobj.getRow(tableName);
        }

        if (row == null && (inputJSON.has(field) || valueToSet != null)) {
            row = new Row(tableName);
            checkAndSetValueInRow(row, colName, valueToSet, field, inputJSON);

            if (!tableName.equals(identifierField.getTableName())) {
                SDPersonalityUtil.addChildRowIntoDO(dobj, row);
                checkAndSetValueInRow(row, colName, valueToSet, field, inputJSON);

                if (personalityName != null) {
                    List<String> tablesInPersonality = SDPersonalityUtil.getTablesForPersonality(entity, personalityName);
                    List<String> childTables = SDPersonalityUtil.getChildTables(tableName, tablesInPersonality);

                    for (String childTable : childTables) {
                        Row row1 = new Row(childTable);
                        SDPersonalityUtil.addChildRowIntoDO(dobj, row1);
                    }
                }
            }
        }
        else {
            checkAndSetValueInRow(row, colName, valueToSet, field, inputJSON);
            if (row != null) {
                dobj.updateRow(row);
            }
        }
    }

    /**
     * Adds an empty row for each prerequisite table the entity's handler lists for childTableName,
     * skipping blank names and tables already present, so repeated calls add nothing new. Handlers
     * other than PreDefaultEntityHandler contribute no tables. A child table named EscalateToN
     * also gets an EscalateToMediator row if none exists.
     */
    private static void addPreRows(DataObject dobj, String childTableName, Entity entity) throws Exception {
        EntityHandler handler = (EntityHandler)entity.getHandlerInstance();
        if (handler instanceof PreDefaultEntityHandler) {
            List<String> preRequisiteTables = ((PreDefaultEntityHandler)handler).getPreRequisiteTables(childTableName);
            for (String tableName : preRequisiteTables) {
                if (!tableName.trim().isEmpty() && !dobj.containsTable(tableName)) {
                    Row row = new Row(tableName);
                    PersistenceUtil.addChildRowIntoDO(dobj, row);
                }
            }
        }

        if ("EscalateToN".equals(childTableName) && !dobj.containsTable("EscalateToMediator")) {
            Row row = new Row("EscalateToMediator");
            PersistenceUtil.addChildRowIntoDO(dobj, row);
        }
    }


    /**
     * The to, cc and bcc fields share one table. Each row is tagged with the upper-cased field
     * name in TO_CC_BCC, which getAdditionalCriteria later matches so each field reads and deletes
     * only its own rows.
     */
    private static void setAdditionalValue(Row row, Field field) {
        if (                                        //NO I18N
                (field.getName()).equals("to")
                        || (field.getName()).equals("cc")
                        || (field.getName()).equals("bcc")) {

            row.set("TO_CC_BCC",  field.getName().toUpperCase());
        }
    }

    /**
     * Sets the column unless the value is null and the key is absent from the input. An explicit
     * JSON null therefore clears the column, while an omitted key leaves it untouched.
     */
    private static void checkAndSetValueInRow(Row row, String colName, Object valueToSet, Field fieldName, EntityBeanObject inputJSON) throws Exception {
        if (valueToSet == null && inputJSON.has(fieldName)) {
            row.set(colName, valueToSet);
        }
        else if (valueToSet != null) {
            row.set(colName, valueToSet);
        }
    }

    /**
     * Links a child record to its parent through the referring field's table. This happens only
     * when the child entity has no relationship field pointing at the parent: the referring
     * table's row is created, or its first row updated, with the parent's id columns from
     * setIDValuesInRow and the child id in the referring column. A dummy referring column or an
     * existing relationship field only logs; a missing referring field logs and throws
     * SDPAPIException 4007.
     */
    public static void addMappingRowInMappingTable(NavigationInfo navigationInfo, Entity entity, DataObject entityDO, Object idValue) throws Exception {
        Entity parentEntity = navigationInfo.getParentEntity();
        Long parentEntityId = navigationInfo.getParentId();
        String parentTable = EntityFields.getIdentifierField(parentEntity).getTableName();
        Field referringField = navigationInfo.getRefField();

        if (referringField != null) {
            if (!referringField.isDummyColumn()) {
                Field relationshipField = EntityFields.getRelationshipField(entity, parentEntity);
                if (relationshipField == null) {
                    String tableName = referringField.getTableName();
                    Row row = null;

                    if (!entityDO.containsTable(tableName)) {
                        row = new Row(tableName);
                        APIFrameworkUtil.setIDValuesInRow(parentTable, tableName, parentEntityId, row, referringField);
                        row.set(referringField.getColumnName(), idValue);
                        entityDO.addRow(row);
                    }
                    else {
                        row = entityDO.getFirstRow(tableName);
                        APIFrameworkUtil.setIDValuesInRow(parentTable, tableName, parentEntityId, row, referringField);
                        row.set(referringField.getColumnName(), idValue);
                        entityDO.updateRow(row);
                    }
                }
                else {
                    LOGGER.info("One to many relationship - Column already present in child entity");
                }
            }
            else {
                LOGGER.info("no relation ship is there with child entity");
            }
        }
        else {
            LOGGER.log(Level.INFO, "Parent entity does not have a Collection field of type : {0}", entity); //No I18N
            throw new SDPAPIException(4007);
        }
    }

    /**
     * Deletes rows of the field's table whose column value matches no element of arr, comparing
     * both sides by their string form, so 5L and "5" match. Reference elements are compared by
     * their id key, which optLong reads as 0 when missing. Rows are read from a clone so deleting
     * from dobj does not disturb the iteration. With rows a, b, c and arr [a, c], only b is
     * deleted; an empty arr deletes every row that passes the additional criteria.
     */
    public static void handleDelete(JSONArray arr, Field field, DataObject dobj) throws Exception {
        int len = arr.length();
        DataObject clonedDO = (DataObject)dobj.clone();
        Iterator iter = clonedDO.getRows(field.getTableName(), getAdditionalCriteria(field));

        while (iter.hasNext()) {
            boolean toDelete = true;
            Row row = (Row)iter.next();
            Object valueInDB = row.get(field.getColumnName());
            for (int i = 0; i < len; i++) {
                Object value = arr.get(i);
                if (field.getRefEntity() != null) {
                    Object obj = arr.get(i);
                    if (obj != JSONObject.NULL) {
                        JSONObject refJSON = arr.getJSONObject(i);
                        value = refJSON.optLong("id");
                    }
                    else {
                        value = obj;
                    }
                }
                if (String.valueOf(value).equals(String.valueOf(valueInDB))) {
                    toDelete = false;
                    break;
                }
            }
            if (toDelete) {
                dobj.deleteRow(row);
            }
        }
    }

    /**
     * Returns the input's keys as edited field names. A group holder key is replaced by the keys
     * of its nested object, looked up in the same field map, recursively.
     */
    private static List<String> getFieldsEdited(Map<String, Field> fieldMap, JSONObject inputJSON) {
        List<String> keys = new ArrayList<>();
        Iterator iter = inputJSON.keys();
        while (iter.hasNext()) {
            String fieldName = (String) iter.next();
            Field field = fieldMap.get(fieldName);
            if (field != null && field.isGroupHolder()) {
                keys.addAll(getFieldsEdited(fieldMap, inputJSON.getJSONObject(fieldName)));
            }
            else {
                keys.add(fieldName);
            }
        }
        return keys;
    }
    /**
     * Applies the current input bean to a DataObject already loaded for the record being edited,
     * touching only fields whose names appear among the input's keys. Relationship collections are
     * diffed against stored records, reference children are queued by whether they carry an id,
     * plain collections are synced row by row, and single values are written only when they differ
     * from the stored value. A missing input bean leaves dobj unchanged.
     */
    public static void updateDOForEdit(APIRequest apiRequest, DataObject dobj) throws Exception {
        Entity entity = apiRequest.entity;
        EntityTransformer transformer = entity.getTransformer();

        EntityBeanObject inputJSON = apiRequest.inputData.getCurrentBeanObject();
        if (inputJSON == null) {
            return;
        }
        Long entityId = apiRequest.inputData.getCurrentEntityID();
        Map<String, Field> fieldMap = EntityFields.getFieldMap(entity);
        Field identifierField = EntityFields.getIdentifierField(entity);
        String parentTable = identifierField.getTableName();
        Row idRow = dobj.getFirstRow(parentTable);

        String personalityName = entity.getPersonalityName();
        List<String> fieldsEdited = getFieldsEdited(fieldMap,inputJSON);
        List<Field> entityFields = EntityFields.getFields(entity);
        Iterator<Field> iter = entityFields.iterator();

        EntityBeanObject oldBean = apiRequest.authInfo.oldBean;
        // The diff against the old bean lets an add-after reference field be processed even when
        // the user did not set it directly.
        Map<String, FieldDiff> diff = EntityBeanUtil.getDiff(oldBean, inputJSON);

        while (iter.hasNext()) {
            Field field = (Field)iter.next();

            if (!fieldsEdited.contains(field.getName())) {
                continue;
            }

            Entity refEntity = field.getRefEntity();

            if (field.isIdentifier()) {
                continue;
            }

            // For table-less fields, relationship collections are split by
            // getRelationshipArrForUpdateOperation into records to delete, add and update. Each
            // non-empty part becomes a sub-request with that operation. A UDF holder updates its
            // dynamic values in dobj.
            if (field.getTableName() == null) {
                if (refEntity != null && refEntity.isRelationEntity() && ((field.isCollection() && !field.isStandaloneCRUD()) || (field.isAddRefEntityEnabled() && field.getAddRefEntity().equals("after")))) {
                    if (inputJSON.has(field)) {
                        JSONArray refEntityArray = inputJSON.getJSONArray(field);
                        HashMap<String, JSONArray> tempMap = getRelationshipArrForUpdateOperation(entity, refEntity, refEntityArray, entityId);
                        JSONArray toDelete = tempMap.get("delete");
                        JSONArray toAdd = tempMap.get("add");
                        JSONArray toUpdate = tempMap.get("update");
                        if (toDelete != null && toDelete.length() > 0) {
                            InputData refEntityData = new InputData(toDelete, refEntity, null, apiRequest.requestPolicy.trackInputKeys);
                            apiRequest.addSubRequest(field, refEntityData, false).operation = EntityOperation.DELETE;
                        }
                        if (toAdd != null && toAdd.length() > 0) {
                            InputData refEntityData = new InputData(toAdd, refEntity, null, apiRequest.requestPolicy.trackInputKeys);
                            apiRequest.addSubRequest(field, refEntityData, false).operation = EntityOperation.ADD;
                        }
                        if (toUpdate != null && toUpdate.length() > 0) {
                            InputData refEntityData = new InputData(toUpdate, refEntity, null, apiRequest.requestPolicy.trackInputKeys);
                            apiRequest.addSubRequest(field, refEntityData, false).operation = EntityOperation.UPDATE;
                        }
                    }
                    continue;
                }
                else if (field.isUDFFieldHolder()) {
                    UDFValueHandler.fillDOWithUDFValues(field, inputJSON, dobj, idRow.get(identifierField.getColumnName()), false, EntityOperation.UPDATE, apiRequest);
                }
                continue;
            }
            // A read-only or internal field is processed only when the user did not supply it, so
            // user values for such fields are not applied.
            if (!(field.isReadOnly() || field.isInternal()) || !inputJSON.isUserGivenField(field.getName())) {
                String tableName = field.getTableName();
                String colName = field.getColumnName();

                Object inputValue = null;

                if (inputJSON.has(field) && !inputJSON.isNull(field)) {
                    if (field.isHtml() && (field.getDfsModuleName() != null)) {
                        inputValue = inputJSON.opt(field);
                    }
                    else {
                        inputValue = inputJSON.opt(field);
                    }
                }

                Object valueToSet = inputValue;

                boolean isAddRefEntityBefore = "before".equals(field.getAddRefEntity());
                // Add-after references, meaning anything not marked before, are acted on only when
                // a value is present and either the user gave the field or it differs from the old
                // bean.
                if (refEntity != null && (field.isAddRefEntityEnabled() && !isAddRefEntityBefore)) {
                    if (inputValue != null && (inputJSON.isUserGivenField(field.getName()) || diff.containsKey(field.getName()))) {
                        InputData refEntityData = null;
                        InputData refEditEntityData = null;
                        InputData refEntityDeleteData = null;
                        Long refEntityId = null;
                        // Children without an id are queued for ADD and children with ids for
                        // edit. The ids kept are passed to getRefEntityIdsToDelete to find linked
                        // records absent from the input. For children with ids 4 and 9 plus one
                        // new bean, the new bean is added, 4 and 9 are edited, and any other
                        // linked id is queued for delete unless the field appends on edit.
                        if (field.isCollection()) {
                            JSONArray addArr = new JSONArray();
                            JSONArray editArr = new JSONArray();
                            List<Long> ids = new ArrayList(2);
                            JSONArray arr = (JSONArray)valueToSet;
                            int len = arr.length();

                            for (int i = 0; i < len; i++) {
                                EntityBeanObject child = (EntityBeanObject)arr.get(i);
                                if (child.getId() == null) {
                                    addArr.put(child);
                                }
                                else {
                                    ids.add(child.getId());
                                    editArr.put(child);
                                }
                            }
                            if (addArr.length() > 0) {
                                refEntityData = new InputData(addArr, refEntity, null, apiRequest.requestPolicy.trackInputKeys);
                            }
                            if (editArr.length() > 0) {
                                refEditEntityData = new InputData(editArr, refEntity, ids.toArray(new Long[ids.size()]), apiRequest.requestPolicy.trackInputKeys);
                            }
                            Long[] refEntityToDelete = getRefEntityIdsToDelete(entity, entityId, refEntity, field, ids);
                            if (refEntityToDelete.length > 0) {
                                refEntityDeleteData = new InputData(null, refEntity, refEntityToDelete);
                            }
                        }
                        else {
                            // A single child is always sent as one sub-request. Its id comes from
                            // the identifier key in the object when present, otherwise from
                            // unique-value search if enabled. A null id makes it an ADD; any other
                            // id is set on the input data.
                            refEntityData = new InputData((JSONObject)valueToSet, refEntity, (Long)null, true);
                            Field idField = EntityFields.getIdentifierField(refEntity);
                            if (!((JSONObject)valueToSet).has(idField.getName())) {
                                refEntityId = field.isAddRefEntitySearchRequired() ? APIFrameworkUtil.getIDForUniqueValue(refEntity, (JSONObject)valueToSet) : null;
                            }
                            else {
                                refEntityId = ((JSONObject)valueToSet).optLong(idField.getName());
                            }
                        }

                        if (refEntityData != null) {
                            if (refEntityId == null) {
                                apiRequest.addSubRequest(field, refEntityData, false).operation = EntityOperation.ADD;
                            }
                            else {
                                refEntityData.setEntityId(refEntityId);
                                apiRequest.addSubRequest(field, refEntityData, false);
                            }
                        }
                        if (refEditEntityData != null) {
                            apiRequest.addSubRequest(field, refEditEntityData, false);
                        }
                        // Delete sub-requests are skipped for append-on-edit fields and may be
                        // flagged to run with highest priority.
                        if (refEntityDeleteData != null && !field.appendOnEdit()) {
                            boolean isHighestPriorty = false;
                            if (field.isDeletePriorityHighest()) {
                                isHighestPriorty = true;
                            }
                            apiRequest.addSubRequest(field, refEntityDeleteData, false, isHighestPriorty).operation = EntityOperation.DELETE;
                        }
                    }
                }
                else if (field.isCollection() && !field.isStandaloneCRUD() && !field.isImage()) {
                    JSONArray arr = inputJSON.getJSONArray(field);
                    int len = arr.length();
                    JSONArray tempArr = new JSONArray(arr.toString());
                    for (int i = 0; i < len; i++) {
                        valueToSet = arr.get(i);
                        if (refEntity != null) {
                            Object refEntityObj = arr.opt(i);
                            Long refEntityId = null;
                            if (refEntityObj != null && refEntityObj != JSONObject.NULL) {
                                refEntityId = ((EntityBeanObject)arr.opt(i)).getId();
                            }
                            else {
                                refEntityId = null;
                            }
                            valueToSet = refEntityId;
                        }
                        else if (field.getType() != null) {
                            valueToSet = transformer.getValueToStore(field, valueToSet);
                        }

                        Column col = Column.getColumn(tableName, colName);
                        Criteria crit = new Criteria(col, valueToSet, 0);
                        Criteria addCrit = getAdditionalCriteria(field);
                        if (addCrit != null && crit != null) {
                            crit = crit.and(addCrit);
                        }
                        Row row = dobj.getRow(tableName, crit);
                        if (row == null) {
                            row  = new Row(tableName);
                            SDPersonalityUtil.addChildRowIntoDO(dobj, row);
                            row.set(colName, valueToSet);
                            setAdditionalValue(row, field);
                            dobj.updateRow(row);
                        }
                    }

                    handleDelete(tempArr, field, dobj);
                }
                else if (!field.isStandaloneCRUD()) {
                    // The stored value is taken from the first row of the field's table, or null
                    // when that table is absent.
                    Object currentValueInDB = null;
                    if (dobj != null && dobj.containsTable(field.getTableName())) {
                        currentValueInDB = dobj.getFirstValue(field.getTableName(), field.getColumnName());
                    }
                    if (refEntity != null) {
                        if ((valueToSet instanceof JSONObject)) {
                            Long refEntityId = ((EntityBeanObject)valueToSet).getId();
                            if (isAddRefEntityBefore) {
                                refEntityId = handleAddRefEntityBefore((JSONObject)valueToSet, field, refEntity, refEntityId, apiRequest);
                            }
                            valueToSet = refEntityId;
                        }
                    }
                    else if (field.getType() != null) {
                        valueToSet = transformer.getValueToStore(field, valueToSet);
                    }
                    // Unchanged values are skipped by comparing string forms. Stored 5L and input
                    // 5 count as equal, and null against null is skipped too.
                    if (valueToSet == null && currentValueInDB == null || String.valueOf(valueToSet).equals(String.valueOf(currentValueInDB))) {
                        continue;
                    }

                    // For personality entities, a missing table is created with empty rows for its
                    // child tables before the value is written, but only for a non-null single
                    // value.
                    if (personalityName != null && (valueToSet != null) && !field.isCollection()) {
                        List<String> tablesInPersonality = SDPersonalityUtil.getTablesForPersonality(entity, personalityName);
                        if (!dobj.containsTable(tableName)) {
                            Row row1 = new Row(tableName);
                            PersistenceUtil.addChildRowIntoDO(dobj, row1);
                            List<String> childTables = SDPersonalityUtil.getChildTables(tableName, tablesInPersonality);

                            for (String childTable : childTables) {
                                Row row2 = new Row(childTable);
                                PersistenceUtil.addChildRowIntoDO(dobj, row2);
                            }
                        }
                    }

                    Row row = null;

                    // An existing table has its first row updated. Otherwise a new row is
                    // attached, except that no new row is made for the parent table.
                    if (dobj.containsTable(tableName)) {
                        row = dobj.getFirstRow(tableName);
                        row.set(colName, valueToSet);
                        dobj.updateRow(row);
                    }
                    else if (!tableName.equals(parentTable)) {
                        row = new Row(tableName);
                        SDPersonalityUtil.addChildRowIntoDO(dobj, row);
                        row.set(colName, valueToSet);
                    }
                }
            }
        }
    }

    /**
     * Diffs relationship records for one entity. Stored records are fetched first. Input beans
     * lacking the back-reference field get one pointing at relEntityID, so their unique keys are
     * built like the stored ones. Keys in both sets become updates taken from the input,
     * stored-only keys become deletes taken from the stored list, and input-only keys become adds.
     * With stored keys {A, B} and input keys {B, C}, the result is update B, delete A, add C.
     */
    private static HashMap<String, JSONArray> getRelationshipArrForUpdateOperation(Entity entity, Entity relationship, JSONArray input, Long relEntityID) throws Exception {
        JSONArray arrFromDB = getChildRelationshipList(relationship, entity, relEntityID);
        Field relField = EntityFields.getRelationshipField(relationship, entity);
        // A dynamic entity with no direct relationship field falls back to the field defined
        // against its template entity.
        if (relField == null && entity.isDynamicEntity()) {
            relField = EntityFields.getRelationshipField(relationship,  ((DynamicEntity) entity).getTemplateEntity());
        }
        for (Object bean : input) {
            EntityBeanObject beanObj = (EntityBeanObject)bean;
            if (!beanObj.has(relField)) {
                beanObj.put(relField, EntityBeanObject.getNewBeanObject(entity).put("id", relEntityID));
            }
        }
        TreeSet<String> inDB = getUniqueValueList((ManyToManyRelationship)relationship, arrFromDB);
        TreeSet<String> curr = getUniqueValueList((ManyToManyRelationship)relationship, input);
        TreeSet<String> inDBClone = new TreeSet<>(inDB);
        TreeSet<String> currClone = new TreeSet<>(curr);
        TreeSet<String> temp = new TreeSet<>(inDBClone);
        temp.retainAll(currClone);
        JSONArray toUpdate = getRelationshipArrForUpdateOperationHelper((ManyToManyRelationship) relationship, input, temp);
        // inDB loses the input keys first, so the second removeAll must use inDBClone, the
        // untouched stored set. Using inDB there would leave shared keys in the add set.
        inDB.removeAll(curr);
        curr.removeAll(inDBClone);
        JSONArray toDelete = getRelationshipArrForUpdateOperationHelper((ManyToManyRelationship) relationship, arrFromDB, inDB);
        JSONArray toAdd = getRelationshipArrForUpdateOperationHelper((ManyToManyRelationship) relationship, input, curr);
        HashMap<String, JSONArray> toRet = new HashMap<>();
        toRet.put("delete", toDelete);
        toRet.put("add", toAdd);
        toRet.put("update", toUpdate);
        return toRet;
    }

    /**
     * Returns copies, rebuilt from each object's text, of the elements whose unique key is in set.
     * Several elements with the same key are all returned, even though the set holds that key
     * once.
     */
    private static JSONArray getRelationshipArrForUpdateOperationHelper(ManyToManyRelationship relationship, JSONArray input, TreeSet<String> set) {
        JSONArray toRet = new JSONArray();
        int len = input.length();
        for (int i = 0; i < len; i++) {
            JSONObject obj = input.optJSONObject(i);
            String uniqueValue = getUniqueValueString(relationship, obj);
            if (set.contains(uniqueValue)) {
                toRet.put(new JSONObject(obj.toString()));
            }
        }
        return toRet;
    }

    /**
     * Collects the unique key of each element; duplicates collapse, and the TreeSet keeps the keys
     * sorted.
     */
    private static TreeSet<String> getUniqueValueList(ManyToManyRelationship relationship, JSONArray input) {
        TreeSet<String> toRet = new TreeSet<>();
        int len = input.length();

        for (int i = 0; i < len; i++) {
            JSONObject obj = input.optJSONObject(i);
            toRet.add(getUniqueValueString(relationship, obj));
        }
        return toRet;
    }

    /**
     * Builds a match key from the relationship's combined unique fields in order, appending each
     * field's part followed by an underscore even when the field is absent or null. A reference
     * contributes its identifier as a long (0 when missing), a reference collection contributes
     * all ids with no separator, and any other field its string form. For a reference with id 12
     * and a text field x, the key is 12_x_.
     */
    private static String getUniqueValueString(ManyToManyRelationship relationship, JSONObject obj) {
        StringBuilder builder = new StringBuilder();
        List<Field> uniqueFields = relationship.getCombinedUniqueFields();
        for (Field field : uniqueFields) {
            String fieldName = field.getName();
            Entity refEntity = field.getRefEntity();
            if (obj.has(fieldName) && !obj.isNull(fieldName)) {
                if (refEntity != null) {
                    if (field.isCollection()) {
                        JSONArray arr = obj.optJSONArray(fieldName);
                        for (int i = 0; i < arr.length(); i++) {
                            JSONObject refObj = arr.optJSONObject(i);
                            String idFieldName = EntityFields.getIdentifierField(refEntity).getName();
                            builder.append(String.valueOf(refObj.optLong(idFieldName)));
                        }
                    }
                    else {
                        JSONObject refObj = obj.optJSONObject(fieldName);
                        String idFieldName = EntityFields.getIdentifierField(refEntity).getName();
                        builder.append(String.valueOf(refObj.optLong(idFieldName)));
                    }

                }
                else {
                    builder.append(String.valueOf(obj.opt(fieldName)));
                }
            }
            builder.append("_");
        }
        return builder.toString();
    }

    /**
     * Selects mapping-table rows for this entity's id, combined with a criterion over idsPresent.
     * When the referenced entity has an inactive field, that handler's inactive-field criterion is
     * added too. Returns the referenced column of each selected row; updateDOForEdit queues these
     * ids for delete. Both handlers must be PreDefaultEntityHandler instances.
     */
    public static Long[] getRefEntityIdsToDelete(Entity entity, Long entityId, Entity refEntity, Field referringField, List<Long> idsPresent) throws Exception {
        String mappingTable = referringField.getTableName();
        PreDefaultEntityHandler handler = (PreDefaultEntityHandler)entity.getHandlerInstance();
        String thisEntityReferringCol = handler.getReferringColumnName(referringField);
        String refEntityReferringCol = referringField.getColumnName();

        Criteria crit1 = new Criteria(Column.getColumn(mappingTable, thisEntityReferringCol), entityId, 0);
        Criteria crit2 = new Criteria(Column.getColumn(mappingTable, refEntityReferringCol), idsPresent.toArray(new Long[0]), 9);
        Criteria crit3 = null;

        Field deleted = APIFrameworkUtil.getInactiveField(refEntity);
        if (deleted != null) {
            PreDefaultEntityHandler refEntityHandler = (PreDefaultEntityHandler)refEntity.getHandlerInstance();
            crit3 = refEntityHandler.getInActiveFieldCriteria(deleted);
            crit2 = crit2.and(crit3);
        }

        DataObject dobj = DataAccessUtil.getInstance().get(mappingTable, crit1.and(crit2));
        List<Long> idsToDelete = new ArrayList<>();

        Iterator<Row> iter = dobj.getRows(mappingTable);
        while (iter.hasNext()) {
            Row row = iter.next();
            idsToDelete.add((Long)row.get(refEntityReferringCol));
        }
        return idsToDelete.toArray(new Long[0]);
    }

    /**
     * Fetches all child records through the referenced entity's GET list handler in pages of 100,
     * advancing start_index by 100 while has_more_rows is true. For example, 250 records take
     * pages starting at 1, 101 and 201. A supplied listInfo is modified in place: its start_index
     * and row_count are overwritten.
     */
    public static JSONArray getChildEntityList(Entity refEntity, NavigationInfo ninfo, JSONObject listInfo) throws Exception {
        APIHandler handler = refEntity.getHandlerInstance();
        JSONObject info = listInfo != null ? listInfo : new JSONObject();
        info.put("start_index", 1);
        info.put("row_count", 100);
        JSONArray toRet = new JSONArray();
        JSONArray resultArr = null;
        boolean fetchMore = false;

        do {
            InputData data = new InputData(refEntity, info);
            APIRequest req = APIRequest.getInstance(data, ninfo, true, EntityOperation.GET);
            req.operation = EntityOperation.GET;
            handler.handleAPICall(req);

            if (req.er.getFinalStatus() == MessageType.SUCCESS) {
                JSONObject resultObj = req.result.er.getResultJSON(req.operation);
                resultArr = resultObj.getJSONArray(req.result.er.entityOrRelationshipName);
            }
            fetchMore = req.result.er.getResultJSON(req.operation).getJSONObject("list_info").optBoolean("has_more_rows");

            int len = resultArr.length();
            for (int i = 0; i < len; i++) {
                JSONObject obj = resultArr.optJSONObject(i);
                toRet.put(obj);
            }
            if (fetchMore) {
                int next = info.getInt("start_index") + 100;
                info.put("start_index", next);
            }
        } while (fetchMore);

        return toRet;
    }

    /**
     * Fetches one child record by id through its handler's GET and returns the resulting bean, or
     * null when the call does not succeed.
     */
    public static EntityBeanObject getChildEntityBean(Entity childEntity, Long childId, NavigationInfo navigationInfo) throws Exception {
        EntityBeanObject childBean = null;
        APIHandler handler = childEntity.getHandlerInstance();
        InputData data = new InputData(null, childEntity, childId);
        APIRequest req  = APIRequest.getInstance(data, navigationInfo, true, EntityOperation.GET);
        handler.handleAPICall(req);
        if (req.er.getFinalStatus() == MessageType.SUCCESS) {
            JSONObject resultObj = req.result.er.getResultJSON(req.operation);
            childBean = (EntityBeanObject)(resultObj.getJSONObject(req.result.er.entityOrRelationshipName));
        }
        return childBean;
    }

    /**
     * Fetches relationship records under the given parent through a GET list request navigated
     * from the parent's collection field. Only the first page, up to 100 records, is requested,
     * and a failed call yields an empty array.
     */
    public static JSONArray getChildRelationshipList(Entity relationship, Entity parentEntity, Long parentId) throws Exception
    {
        APIHandler handler = relationship.getHandlerInstance();
        JSONObject info = new JSONObject("{\"start_index\":\"1\", \"row_count\": \"100\"}");
        InputData data = new InputData(relationship, info);

        Field field = EntityFields.getCollectionFieldFromParentEntity(relationship, parentEntity);
        NavigationInfo navInfo = new NavigationInfo(parentEntity, parentId, field, null);
        APIRequest req = APIRequest.getInstance(data, navInfo, true, EntityOperation.GET);
        req.operation = EntityOperation.GET;
        handler.handleAPICall(req);
        if (req.er.getFinalStatus() == MessageType.SUCCESS) {
            JSONObject obj = req.result.er.getResultJSON(req.operation);
            return obj.getJSONArray(req.result.er.entityOrRelationshipName);
        }
        else {
            return new JSONArray();
        }
    }

    /**
     * Reads a UDF holder's dynamic field values from dobj into the bean. A reference UDF whose
     * aliased table (UDF name, underscore, referenced identifier table) is present is filled field
     * by field from aliased rows of the referenced entity's partial fields. Other UDFs read their
     * own table: add-ref references fetch the full child bean, collections collect values, and
     * anything else takes the first value.
     */
    public static void handleUDFValuesAvailableInDO (Field udfHolder, DataObject dobj, EntityTransformer transformer, EntityBeanObject entityJSON) throws Exception {
        Map<String, Field> udfFields = UDFValueHandler.getDynamicFields(udfHolder);

        for (Map.Entry<String, Field> fieldEntry : udfFields.entrySet()) {
            Field udfField = fieldEntry.getValue();
            Entity refEntity = udfField.getRefEntity();
            Object value = null;
            if (refEntity != null && dobj.containsTable(udfField.getName() + "_" + refEntity.getIdentifierField().getTableName())) {
                List<Field> partialFields = EntityFields.getPartialFields(refEntity);
                Map<String, Row> tableVsRowMap = new HashMap<>();
                for (Field field : partialFields) {
                    if (!field.isCollection() && field.getColumnName() != null) {
                        value = null;
                        String column = field.getColumnName();
                        Row row = null;
                        String tableAlias = udfField.getName() + "_" + field.getTableName();
                        // Rows are cached per aliased table, so several partial fields from the
                        // same table read one row. A missing table or column gives a null value,
                        // which is still passed on.
                        if (tableVsRowMap.containsKey(tableAlias)) {
                            row = tableVsRowMap.get(tableAlias);
                        }
                        else if (dobj.containsTable(tableAlias)) {
                            row = dobj.getFirstRow(tableAlias);
                            tableVsRowMap.put(tableAlias, row);
                        }
                        if (row != null && row.getColumns().contains(column)) {
                            value = row.get(column);
                        }
                        refEntity.getTransformer().putRefObjectForListView(entityJSON, udfField, refEntity, field, value, null);
                    }
                }
            }
            else {
                value = null;
                if (dobj.containsTable(udfField.getTableName())) {
                    // An add-ref reference with a stored id is replaced by the full child bean,
                    // fetched with navigation nested under the current request's. A null id falls
                    // through and is written as null.
                    if (refEntity != null && udfField.isAddRefEntityEnabled()) {
                        Long childId = (Long) dobj.getFirstValue(udfField.getTableName(), udfField.getColumnName());
                        if (childId != null) {
                            APIRequest apiRequest = APIContext.getAPIRequest();
                            NavigationInfo info = apiRequest!= null ? apiRequest.navigationInfo : null;
                            info = new NavigationInfo(udfHolder.getEntity(), entityJSON.getId(), udfField, info);
                            EntityBeanObject childBean = getChildEntityBean(refEntity, childId, info);
                            entityJSON.put(udfField, childBean);
                            continue;
                        }

                    }
                    else if (udfField.isCollection()) {
                        Iterator iter = dobj.get(udfField.getTableName(), udfField.getColumnName());
                        // A collection without a reference keeps only its first non-null value.
                        // One with a reference keeps every non-null id, or null when there are
                        // none, which below becomes an empty array.
                        if (udfField.getRefEntity() == null) {
                            while (iter.hasNext()) {
                                value = iter.next();
                                if (value != null) {
                                    break;
                                }
                            }
                        }
                        else {
                            List<Long> values = new ArrayList<>();
                            while (iter.hasNext()) {
                                Long id = (Long)iter.next();
                                if (id != null) {
                                    values.add(id);
                                }
                            }
                            value = values.isEmpty() ? null : values;
                        }
                    }
                    else {
                        value = dobj.getFirstValue(udfField.getTableName(), udfField.getColumnName());
                    }
                }
                if (udfField.isCollection() && value == null) {
                    entityJSON.put(udfField, new JSONArray());
                    continue;
                }
                transformer.putInJSONObject(entityJSON, udfField, value, null);
            }
        }
    }

    /**
     * Builds a bean for the record held in dobj, reading each field by its kind, and takes the
     * record id from the first identifier value in dobj. The transformer then gets a final pass
     * with the request's navigation info.
     */
    public static EntityBeanObject convertToJSON(DataObject dobj, Entity entity, APIRequest apiRequest) throws Exception {
        EntityBeanObject entityJSON = (EntityBeanObject)entity.getNewBeanObject();
        EntityTransformer transformer = entity.getTransformer();
        Field idField = EntityFields.getIdentifierField(entity);

        Long id = (Long)dobj.getFirstValue(idField.getTableName(), idField.getColumnName());

        List<Field> fields = EntityFields.getFields(entity);
        for (Field field : fields) {
            Entity refEntity = field.getRefEntity();
            boolean isCollection = field.isCollection();

            if (field.getTableName() == null) {
                if (field.isUDFFieldHolder()) {
                    handleUDFValuesAvailableInDO(field, dobj, transformer, entityJSON);
                    continue;
                }
                else if (refEntity != null && isCollection && !field.isStandaloneCRUD() && refEntity.isRelationEntity()) {
                    // Relationship collections are not read from dobj; they are fetched through a
                    // GET for the record id.
                    JSONArray childArr = getChildRelationshipList(refEntity, entity, id);
                    entityJSON.put(field, childArr);
                }
                continue;
            }

            // Reference collections list the id of every row in the field's table, nulls included,
            // or an empty array. Single references give the first id or null. Standalone add-ref
            // references fetch their children through GET requests, and other standalone
            // references are left out.
            if (refEntity != null) {
                if (isCollection && !field.isStandaloneCRUD()) {
                    Iterator iter = dobj.getRows(field.getTableName());

                    if (iter.hasNext()) {
                        List<Long> ids = new ArrayList<>();

                        while (iter.hasNext()) {
                            Row row = (Row)iter.next();
                            Long refEntityId = (Long) row.get(field.getColumnName());
                            ids.add(refEntityId);
                        }
                        transformer.putInJSONArray(entityJSON, field, ids, null);
                    }
                    else {
                        entityJSON.put(field, new JSONArray());
                    }
                }
                else if (!field.isStandaloneCRUD()) {
                    if (!dobj.containsTable(field.getTableName())) {
                        transformer.putInJSONObject(entityJSON, field, null, null);
                    }
                    else {
                        Long refEntityId = (Long) dobj.getFirstValue(field.getTableName(), field.getColumnName());
                        transformer.putInJSONObject(entityJSON, field, refEntityId, null);
                    }
                }
                else if (field.isAddRefEntityEnabled()) {
                    NavigationInfo info = apiRequest != null ? apiRequest.navigationInfo : null;
                    info = new NavigationInfo(entity, id, field, info);
                    if (isCollection) {
                        JSONArray childarr = getChildEntityList(refEntity, info, null);
                        entityJSON.put(field, childarr);
                    }
                    else {
                        if (dobj.containsTable(field.getTableName())) {
                            Long childId = (Long) dobj.getFirstValue(field.getTableName(), field.getColumnName());
                            EntityBeanObject childBean = getChildEntityBean(refEntity, childId, info);
                            entityJSON.put(field, childBean);
                        }
                        else {
                            transformer.putInJSONObject(entityJSON,field,null,null);
                        }
                    }

                }
            }
            else if (field.isHtml() && (field.saveAsAttchment())) {
                String dbHtmlContent = null;
                if (dobj.containsTable(field.getTableName())) {
                    dbHtmlContent = (String) dobj.getFirstValue(field.getTableName(), field.getColumnName());
                }
                if (apiRequest == null || apiRequest.isFillHtml()) {
                    transformer.putHTMLDescription(dobj, entityJSON, field, id, dbHtmlContent);
                }
                else {
                    transformer.putInJSONObject(entityJSON, field, dbHtmlContent, null);
                }
            }
            else if (field.isCollection() && !field.isStandaloneCRUD() && !field.isImage()) {
                Iterator iter = dobj.getRows(field.getTableName(), getAdditionalCriteria(field));

                if (iter.hasNext()) {
                    while (iter.hasNext()) {
                        Row row = (Row)iter.next();
                        transformer.putInJSONArray(entityJSON, field, row.get(field.getColumnName()), null);
                    }
                }
                else {
                    entityJSON.put(field, new JSONArray());
                }
            }
            else if (!field.isStandaloneCRUD()) {
                Object value = transformer.getValueFromDOForField(field, dobj);

                if (value != null) {
                    transformer.putInJSONObject(entityJSON, field, value, null);
                }
                else {
                    transformer.putInJSONObject(entityJSON, field, null, null);
                }
            }
        }
        NavigationInfo navInfo = null;
        if (apiRequest != null) {
            navInfo = apiRequest.navigationInfo;
        }
        transformer.transformEntityJSON(entityJSON, null, null, navInfo);
        return entityJSON;
    }

    /**
     * Gives the row filter that separates fields sharing a table. To, cc and bcc match their
     * upper-cased name in TO_CC_BCC, and a dynamic reference collection gets a criterion on its
     * column against null. All other fields get null, meaning no filter.
     */
    private static Criteria getAdditionalCriteria(Field field) {

        Criteria addCri = null;
        if ((field.getName().equals("to")
                || field.getName().equals("cc")
                || field.getName().equals("bcc"))) {
            addCri = new Criteria(Column.getColumn(field.getTableName(), "TO_CC_BCC"), (Object)(field.getName().toUpperCase()), 0);
        }
        else if (field.isDynamicField() && field.isCollection() && field.getRefEntity() != null) {
            addCri = new Criteria(Column.getColumn(field.getTableName(),field.getColumnName()), null, 1);
        }
        return addCri;
    }

    /**
     * Runs a select query and turns each result row into a bean. The first result entry holds the
     * column headers, which are parsed once into FieldInfo objects. Each row's values are then
     * filled column by column, and the bean gets a final transformer pass with any unmatched
     * columns as additional info. Query errors mentioning Improper value become SDPAPIException
     * 4001; any other failure becomes 4004.
     */
    public static JSONArray converToJSONArray(Query query, Entity entity, ListInfo listInfo, APIRequest apiRequest) throws Exception {
        JSONArray list = null;
        try {
            EntityTransformer transformer = entity.getTransformer();
            Map<String, Map> udfHolderVsFields = new HashMap<>();
            Iterator it = null;
            Object[] headers = null;
            // For GET list requests without GROUP BY, results are keyed by primary key and the
            // headers sit under key 0L. The transformer receives an unmodifiable view of that map,
            // so the header entry removed next also disappears from its view.
            boolean isGetList = (apiRequest != null && apiRequest.authInfo != null && apiRequest.authInfo.isGetList && ((SelectQuery) query).getGroupByClause() == null);
            if (isGetList) {
                String pkColumn = entity.getIdentifierField().getName();
                Map<Long , Object[]> resultObj = DButilities.getInstance().executeAndGetValueFromDB((SelectQuery) query, pkColumn);
                transformer.initListRendering(apiRequest, Collections.unmodifiableMap(resultObj));
                headers = resultObj.remove(0L);
                it = resultObj.entrySet().iterator();
            }
            else {
                List<Object[]> resultObj = DButilities.getInstance().executeAndGetValueFromDB((SelectQuery) query, true);
                headers = resultObj.remove(0);
                it = resultObj.iterator();
            }


            list = new JSONArray();

            // One FieldInfo per header in header order, so fieldDetails.get(i) matches the i-th
            // value of every row.
            List<FieldInfo> fieldDetails = new ArrayList<>(headers.length);
            for (Object header : headers) {
                FieldInfo fieldInfo = FieldInfo.constructFieldInfo(entity, (String) header, udfHolderVsFields);
                fieldDetails.add(fieldInfo);
            }

            while (it.hasNext()) {
                Object resultSet = it.next();
                Object[] result = isGetList ? (Object[]) ((Map.Entry)resultSet).getValue() : (Object[]) resultSet;
                Map additionalInfo = new HashMap();
                EntityBeanObject row = (EntityBeanObject)entity.getNewBeanObject();
                int colCount = result.length;
                for (int i = 0; i < colCount; i++) {
                    Object value = result[i];
                    fillData(entity, fieldDetails.get(i), row, value, transformer, listInfo, additionalInfo);
                }
                // Beans are marked partial when there is no request. They are also marked not
                // filled when the request comes neither from a client nor a report.
                if (apiRequest == null) {
                    row.setPartialObject(true);
                }
                else if (!apiRequest.requestPolicy.fromClient && !apiRequest.requestPolicy.fromReport) {
                    row.setNotFilled(true);
                    row.setPartialObject(true);
                }

                if (apiRequest != null) {
                    if (additionalInfo != null && !additionalInfo.isEmpty()) {
                        transformer.transformEntityJSON(row, listInfo, additionalInfo, apiRequest.navigationInfo);
                    }
                    else {
                        transformer.transformEntityJSON(row, listInfo, null, apiRequest.navigationInfo);
                    }
                }
                list.put(row);
            }
        }
        catch (QueryConstructionException qex) {
            LOGGER.log(Level.SEVERE, qex.getMessage(), qex);
            if (qex.getMessage().contains("Improper value")) {
                throw new SDPAPIException(4001);
            }
            throw new SDPAPIException(4004);
        }
        catch (Exception e) {
            LOGGER.log(Level.SEVERE, e.getMessage(), e);
            throw new SDPAPIException(4004);
        }
        return list;
    }

    /**
     * Places one column value in the bean according to its FieldInfo kind. Function columns are
     * stored under the qualified display name: as a plain string for count, day and date or
     * datetime fields, and transformed otherwise. Reference columns go through the list-view
     * helpers, primitives through the transformer, and dotted paths walk reference entities to the
     * final field. Columns matching no field go into additionalInfo under their alias.
     */
    private static void fillData(Entity entity, FieldInfo fieldInfo, EntityBeanObject row, Object value, EntityTransformer transformer, ListInfo listInfo, Map additionalInfo) throws Exception {
        if(fieldInfo.isFunction) {
            Field field = fieldInfo.field;
            if ("count".equals(fieldInfo.functionName) || "day".equals(fieldInfo.functionName) || field.getFieldType() == FieldType.DATETIME || field.getFieldType() == FieldType.DATE) {
                row.put(fieldInfo.displayName, value != null ? String.valueOf(value) : value);
            }
            else {
                row.put(fieldInfo.displayName, transformer.getTransformedValue(field, value, listInfo));
            }
        }
        else if (fieldInfo.isRefEntityField) {
            if (fieldInfo.childInfo == null) {
                handleRefEntityData(row, entity, value, listInfo, fieldInfo.field, fieldInfo.refEntityField);
            }
            else {
                handleNestedRefEntityData(row, value, listInfo, fieldInfo.field, fieldInfo.childInfo, additionalInfo);
            }
        }
        else if (fieldInfo.isPrimitiveField) {
            transformer.putInJSONObject(row, fieldInfo.field, value, listInfo);
        }
        else {
            Field f = fieldInfo.field ;
            if (f != null) {
                if(f.isDynamicField()) {
                    transformer.putInJSONObject(row, f, value, listInfo);
                }
                else {
                    // Walks the dotted path from the second segment. For a.b.c, the entity becomes
                    // a's referenced entity and the field becomes b within it, then b's referenced
                    // entity and field c. The value is stored as a string under the full alias.
                    Entity childEnt = f.getRefEntity();
                    String[] fNames = fieldInfo.subCols;
                    for (int sub = 1; sub < fNames.length; sub++) {
                        childEnt = f != null ? f.getRefEntity() : childEnt;
                        f = EntityFields.getFieldByName(childEnt, fNames[sub]);
                    }
                    if (childEnt != null && f!= null) {
                        putInJSONObject(row, fieldInfo.aliasName, childEnt.getTransformer().getTransformedValue(f, value, listInfo));
                    }
                }
            }
            else {
                additionalInfo.put(fieldInfo.aliasName, value);
            }
        }
    }

    /**
     * Parsed description of one result column header, deciding how fillData places its value.
     */
    private static class FieldInfo {
        /**
         * The header exactly as returned by the query; also the key for dotted-path and unmatched
         * values.
         */
        private String aliasName;
        private String fieldName;
        /**
         * Text after the colon for function columns.
         */
        private String functionName;
        private String displayName;
        /**
         * Dot-separated segments of a path header.
         */
        private String[] subCols;
        private boolean isFunction = false;
        private boolean isRefEntityField = false;
        private boolean isPrimitiveField = false;

        private Field field;
        private Field refEntityField;
        /**
         * Set when the part after # is not a field of the referenced entity and must itself be
         * parsed as a header inside that entity.
         */
        private FieldInfo childInfo;

        /**
         * Parses a header into one of four forms: name:function, a plain field name,
         * field#refField, or a dotted path. Function headers get a display name qualified by group
         * or UDF holder plus the function, for example g.f:count. A dotted path whose first
         * segment names no field leaves field null, which fillData routes to additionalInfo.
         */
        public static FieldInfo constructFieldInfo (Entity entity, String aliasName, Map<String,Map> udfHolderVsFields) throws Exception {
            FieldInfo fieldInfo = new FieldInfo();
            fieldInfo.aliasName = aliasName;
            fieldInfo.fieldName = aliasName;

            // A colon marks a function column. The part before it may be group.field or
            // udfholder.field, where the part after the dot resolves inside the group or UDF
            // holder.
            int idx = fieldInfo.fieldName.indexOf(":");
            if (idx > -1) {
                fieldInfo.functionName = fieldInfo.fieldName.substring(idx + 1);
                fieldInfo.fieldName = fieldInfo.fieldName.substring(0, idx);

                int index = fieldInfo.fieldName.indexOf(".");
                if (index > -1) {
                    String temp = fieldInfo.fieldName.substring(index + 1);
                    fieldInfo.fieldName = fieldInfo.fieldName.substring(0, index);
                    fieldInfo.field = EntityFields.getFieldByName(entity, fieldInfo.fieldName);

                    if(fieldInfo.field.isGroupHolder()) {
                        fieldInfo.field = EntityFields.getFieldByName(entity, temp);
                    }
                    else if(fieldInfo.field.isUDFFieldHolder()) {
                        fieldInfo.field = getDynamicFieldFromMap(udfHolderVsFields, fieldInfo.field, temp);
                    }
                }
                else {
                    fieldInfo.field = EntityFields.getFieldByName(entity, fieldInfo.fieldName);
                }

                fieldInfo.displayName = fieldInfo.field.getName();
                if(fieldInfo.field.getGroup() != null) {
                    fieldInfo.displayName = fieldInfo.field.getGroup()+"."+fieldInfo.field.getName();
                }
                else if (fieldInfo.field.isDynamicField()) {
                    fieldInfo.displayName = ((DynamicField)fieldInfo.field).getUdfHolder().getName()+"."+fieldInfo.field.getName();
                }
                fieldInfo.displayName = fieldInfo.displayName +":"+fieldInfo.functionName;
                fieldInfo.isFunction = true;

                return fieldInfo;
            }
            fieldInfo.field = EntityFields.getFieldByName(entity, fieldInfo.fieldName);
            if (fieldInfo.field != null) {
                fieldInfo.isPrimitiveField = true;
                return fieldInfo;
            }

            // For a#b#c, the part after the first # is b#c; if that is not a field of a's
            // referenced entity, it is parsed recursively against that entity. A field before #
            // that is not found directly is tried as a UDF holder plus a dynamic field name.
            if (aliasName.contains("#")) {
                int hashIndex = aliasName.indexOf('#');
                String fieldName = aliasName.substring(0, hashIndex);
                String refEntityFieldName = aliasName.substring(hashIndex + 1);
                fieldInfo.field = EntityFields.getFieldByName(entity, fieldName);
                if (fieldInfo.field == null) {
                    int holderPos = fieldName.indexOf(".");
                    Field f = EntityFields.getFieldByName(entity, fieldName.substring(0, holderPos));
                    if (f != null && f.isUDFFieldHolder()) {
                        fieldInfo.field = getDynamicFieldFromMap(udfHolderVsFields, f, fieldName.substring(holderPos + 1));
                    }
                }
                fieldInfo.refEntityField = EntityFields.getFieldByName(fieldInfo.field.getRefEntity(), refEntityFieldName);
                if (fieldInfo.refEntityField == null) {
                    fieldInfo.childInfo = constructFieldInfo(fieldInfo.field.getRefEntity(), refEntityFieldName, new HashMap());
                }
                fieldInfo.isRefEntityField = true;
            }
            else {
                fieldInfo.subCols = aliasName.split("\\.");
                Field f = EntityFields.getFieldByName(entity, fieldInfo.subCols[0]);
                if(f != null) {
                    if(f.isUDFFieldHolder()) {
                        Field udfField = getDynamicFieldFromMap(udfHolderVsFields, f, fieldInfo.subCols[1]);
                        fieldInfo.field =udfField;
                    }
                    else {
                        fieldInfo.field = f;
                    }
                }
            }
            return fieldInfo;
        }
    }

    /**
     * Caches each UDF holder's dynamic fields by holder name in the map passed in, so one list
     * conversion looks them up once per holder. Returns null when the name is not among them.
     */
    private static Field getDynamicFieldFromMap(Map<String, Map> udfFieldHolderMap, Field udfHolder, String fieldName) throws Exception {
        Map<String, Field> udfFields = null;
        if(!udfFieldHolderMap.containsKey(udfHolder.getName())) {
            udfFields = UDFValueHandler.getDynamicFields(udfHolder);
            udfFieldHolderMap.put(udfHolder.getName(), udfFields);
        }
        else {
            udfFields = (Map<String, Field>)udfFieldHolderMap.get(udfHolder.getName());
        }
        return udfFields != null ? udfFields.get(fieldName) : null;
    }

    private static void handleRefEntityData(EntityBeanObject entityJSON, Entity entity, Object value, ListInfo listInfo, Field field, Field refEntityField) throws Exception {
        Entity refEntity = field.getRefEntity();
        entity.getTransformer().putRefObjectForListView(entityJSON, field, refEntity, refEntityField, value, listInfo);
    }

    /**
     * Descends one reference level per call, creating an empty bean for the field if the row has
     * none yet. At the last FieldInfo in the chain, the value is filled into the innermost bean
     * with the referenced entity's transformer.
     */
    private static void handleNestedRefEntityData(EntityBeanObject entityJSON, Object value, ListInfo listInfo, Field field, FieldInfo childInfo, Map additionalInfo) throws Exception {
        Entity refEntity = field.getRefEntity();
        if (!entityJSON.has(field)) {
            entityJSON.put(field, EntityBeanObject.getNewBeanObject(refEntity));
        }
        EntityBeanObject refEntityJSON = entityJSON.getEntityBeanObject(field);
        if (refEntityJSON == null) {
            return;
        }
        if (childInfo.childInfo == null) {
            fillData(refEntity, childInfo, refEntityJSON, value, refEntity.getTransformer(), listInfo, additionalInfo);
        }
        else {
            handleNestedRefEntityData(refEntityJSON, value, listInfo, childInfo.field, childInfo.childInfo, additionalInfo);
        }
    }

    /**
     * Resolves the field named before the first # of colName. colName must contain #; otherwise
     * substring receives an end index of -1 and throws.
     */
    private static Field getRefField(Entity entity, String colName) {
        int hashIndex = colName.indexOf('#');
        String fieldName = colName.substring(0, hashIndex);
        return EntityFields.getFieldByName(entity, fieldName);
    }

    /**
     * Stores the value's string form, or JSONObject.NULL so the key is still present when the
     * value is null.
     */
    private static void putInJSONObject(JSONObject obj, String key, Object val) throws JSONException {
        if (val != null) {
            obj.put(key, val.toString());
        }
        else {
            obj.put(key, JSONObject.NULL);
        }
    }

    /**
     * Overwrites every non-nullable field of the entity in inputJSON with its type's default
     * value, whether or not a value was already there, and returns the same object.
     */
    public static JSONObject fillNonNullableFields(JSONObject inputJSON, Entity entity) throws Exception {
        List<Field> nonNullableFields = EntityFields.getNotNullableFields(entity);

        for (Field field : nonNullableFields) {
            inputJSON.put(field.getName(), FieldTypes.getDefaultValue(field.getType()));
        }
        return inputJSON;
    }

    /**
     * Returns the text extracted from the HTML, cut to the field's trim length. A trim length of 0
     * means 64000 characters, so 70000 characters of text come back as 64000. A null input gives
     * an empty string.
     */
    public static String getInputValueForHtmlField(Field field, String htmlValue) throws Exception {
        if (htmlValue == null) {
            return "";
        }

        String inputValue = ApiInterfaceUtil.getApiInterfaceImpl().extractTextFromHTML(htmlValue);
        int trimLength = field.getTrimLength();
        if (trimLength == 0) {
            trimLength = 64000;
        }
        if (inputValue.length() > trimLength) {
            inputValue = inputValue.substring(0,trimLength);
        }
        return inputValue;
    }

    /**
     * Runs the referenced entity's add, or its update when an id is known, immediately rather than
     * as a sub-request, with beginNewTxn cleared and the parent request's transient values copied
     * in. On success it returns the identifier from the result, or 0 if absent. On failure it
     * throws SDPAPIException 4001 for the field, attaching the nested result when the current
     * entity's handler asks for sub-request error messages; that handler must be a
     * PreDefaultEntityHandler.
     */
    private static Long handleAddRefEntityBefore(JSONObject input, Field field, Entity refEntity, Long refEntityId, APIRequest apiRequest) throws Exception {
        InputData refEntityData = new InputData(input, refEntity, refEntityId, true);
        APIRequest req = APIRequest.getInstance(refEntityData, null, true, EntityOperation.ADD);
        if (refEntityId != null) {
            req.operation = EntityOperation.UPDATE;
        }
        req.beginNewTxn = false;
        APIHandler handler = refEntity.getHandlerInstance();
        req.appendTransientValuesFrom(apiRequest);
        handler.handleAPICall(req);

        if (req.er.getFinalStatus() == MessageType.SUCCESS) {
            JSONObject obj = req.result.er.getResultJSON(req.operation);
            return obj.getJSONObject(req.result.er.entityOrRelationshipName).optLong(EntityFields.getIdentifierField(refEntity).getName());
        }
        else {
            if (((PreDefaultEntityHandler)apiRequest.entity.getHandlerInstance()).isSubReqErrorMsgNeeded()) {
                throw new SDPAPIException(4001, field.getName(), req.er.getResultJSON(req.operation));
            }
            else {
                throw new SDPAPIException(4001, field.getName());
            }
        }
    }
}
