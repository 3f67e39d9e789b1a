/*
 * Converts between API bean objects, which are JSON, and persistence DataObjects. It builds a new
 * DataObject for an add, applies an edit to a DataObject that was already fetched, and renders a
 * DataObject or a select query's result back into bean JSON. Add and edit walk the entity's fields
 * in order. Fields with no table become UDF fills or sub-requests queued on the APIRequest.
 * Collection fields get one row per element, and scalar fields are set on the first row of their
 * table. Reading goes back through the entity's transformer. The static methods share only the
 * logger, so calls can come in any order.
 */
package com.calvodex.sdpod.v3api;

import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.ForeignKeyColumnDefinition;
import com.adventnet.db.persistence.metadata.ForeignKeyDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Query;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.QueryConstructionException;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.PersistenceUtil;
import com.adventnet.persistence.Row;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.EntityLocator;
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
import com.calvodex.sdpod.v3api.utils.SDPersonalityUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stateless helper; every method is static and takes all of its context as parameters.
 */
public class JSONDOConverter {
    private static final Logger LOGGER = Logger.getLogger(JSONDOConverter.class.getName());

    /**
     * Builds the DataObject for an ADD from the request's current bean object. Work on related
     * entities is not written here: it is queued as sub-requests on apiRequest, except for
     * "before" reference fields, which are created right away. The parent is notified only after
     * every field has been processed, so it sees the complete DataObject.
     */
    public static DataObject convertToDO(APIRequest apiRequest) throws Exception {
        Entity entity = apiRequest.entity;
        EntityBeanObject inputJSON = apiRequest.inputData.getCurrentBeanObject();

        EntityTransformer transformer = entity.getTransformer();
        NavigationInfo navigationInfo = apiRequest.navigationInfo;
        String personalityName = entity.getPersonalityName();
        DataObject dobj = null;
        List<Field> entityFields = EntityFields.getFields(entity);
        Iterator<Field> iter = entityFields.iterator();
        Field identifierField = EntityFields.getIdentifierField(entity);
        String parentTable = identifierField.getTableName();
        Row idRow = null;
        // With a personality, the personality's DataObject template already holds the identifier
        // table, and idRow is its first row. Without one, an empty DataObject is built and the
        // identifier row is added by hand.
        if (personalityName != null) {
            dobj = SDPersonalityUtil.getNewDOForPersonality(personalityName);
            idRow = dobj.getFirstRow(parentTable);
        } else {
            dobj = DataAccessUtil.getInstance().constructDataObject();
            addPreRows(dobj, parentTable, entity);
            // addPreRows may already have added the identifier table as a prerequisite, so that
            // row is reused rather than a second one being added.
            if (!dobj.containsTable(parentTable)) {
                idRow = new Row(parentTable);
                PersistenceUtil.addChildRowIntoDO(dobj, idRow);
            } else {
                idRow = dobj.getRow(parentTable);
            }
        }
        while (iter.hasNext()) {
            Field field = iter.next();
            Entity refEntity = field.getRefEntity();
            // A plain identifier is not taken from the input on ADD. An identifier field that
            // refers to another entity is still processed like any other reference.
            if (field.isIdentifier() && refEntity == null) {
                continue;
            }
            String fieldName = field.getName();
            String tableName = field.getTableName();
            String colName = field.getColumnName();
            // A field with no table writes no column of its own. It is either a UDF holder, filled
            // through UDFValueHandler with whatever identifier value idRow holds at this point, or
            // a relation-entity field that becomes a sub-request.
            if (field.getTableName() == null) {
                if (field.isUDFFieldHolder()) {
                    UDFValueHandler.fillDOWithUDFValues(field, inputJSON, dobj, idRow.get(identifierField.getColumnName()), false, EntityOperation.ADD);
                }
                // Because && binds tighter than ||, this reads: relation entity, and
                // (non-standalone collection or add-ref mode "after"), and the input carries the
                // field. A non-empty array becomes one sub-request that carries the whole array;
                // an empty array queues nothing.
                if (refEntity != null && refEntity.isRelationEntity() && (field.isCollection() && !field.isStandaloneCRUD() || (field.isAddRefEntityEnabled() && field.getAddRefEntity().equals("after"))) && inputJSON.has(field)) {
                    JSONArray refEntityArray = inputJSON.getJSONArray(field);
                    if (refEntityArray.length() > 0) {
                        InputData refEntityData = new InputData(refEntityArray, refEntity, null, apiRequest.fromClient);
                        apiRequest.addSubRequest(field, refEntityData, true);
                    }
                }
                continue;
            }

            Object inputValue = null;

            // A missing key and a JSON null both leave inputValue null; the two cases are told
            // apart later through inputJSON.has.
            if (inputJSON.has(field) && !inputJSON.isNull(field)) {
                // HTML bodies stored through a DFS module are reduced to extracted, trimmed text.
                // On ADD, any failure during extraction stores an empty string instead of failing
                // the request.
                if (field.isHtml() && field.getDfsModuleName() != null) {
                    //Can throw exception
                    try {
                        inputValue = getInputValueForHtmlField(field, (String) inputJSON.opt(field));
                    } catch (Exception ex) {
                        inputValue = "";
                    }
                } else {
                    inputValue = inputJSON.opt(field);
                }
            }
            Object valueToSet = inputValue;
            // In "after" mode each referenced object is looked up by its unique values, if search
            // is enabled for the field. A match writes the existing id into this entity's column.
            // A miss queues an ADD sub-request for the referenced entity. The continue below means
            // the generic column write is skipped for these fields.
            if ((refEntity != null && field.isAddRefEntityEnabled() && field.getAddRefEntity().equals("after"))) {
                if (inputJSON.has(field)) {
                    if (field.isCollection()) {
                        JSONArray arr = inputJSON.optJSONArray(field);
                        for (int i = 0; i < arr.length(); i++) {
                            EntityBeanObject tempObj = (EntityBeanObject) arr.opt(i);
                            Long refEntityId = field.isAddRefEntitySearchRequired() ? APIFrameworkUtil.getIDForUniqueValue(refEntity, tempObj) : null;
                            if (refEntityId == null) {
                                InputData refEntityData = null;
                                refEntityData = new InputData(tempObj, refEntity, (Long) null, apiRequest.fromClient);
                                apiRequest.addSubRequest(field, refEntityData, true);
                            } else {
                                // For a collection field convertToDOHelper never reuses a row, so
                                // each resolved id gets its own row in the field's table.
                                valueToSet = refEntityId;
                                convertToDOHelper(entity, dobj, inputJSON, valueToSet, field, identifierField, tableName, colName, personalityName);
                            }
                        }
                    } else {
                        EntityBeanObject tempObj = (EntityBeanObject) inputJSON.opt(field);
                        Long refEntityId = field.isAddRefEntitySearchRequired() ? APIFrameworkUtil.getIDForUniqueValue(refEntity, tempObj) : null;
                        if (refEntityId == null) {
                            InputData refEntityData = null;
                            refEntityData = new InputData(tempObj, refEntity, (Long) null, apiRequest.fromClient);
                            apiRequest.addSubRequest(field, refEntityData, true);
                        } else {
                            valueToSet = refEntityId;
                            convertToDOHelper(entity, dobj, inputJSON, valueToSet, field, identifierField, tableName, colName, personalityName);
                        }
                    }
                }
                continue;
            }
            // Each element becomes its own row. For example, a reference collection given as
            // [{"id":5},{"id":9}] yields two rows of tableName with colName set to 5 and 9. Plain
            // values pass through the transformer's getValueToStore first.
            if (field.isCollection() && !field.isStandaloneCRUD()) {
                if (valueToSet != null) {
                    JSONArray arr = (JSONArray) valueToSet;
                    int len = arr.length();
                    for (int i = 0; i < len; i++) {
                        valueToSet = arr.get(i);
                        if (refEntity != null) {
                            Object refObj = arr.opt(i);
                            // A JSON null element still produces a row, with a null column value.
                            if (refObj != null && refObj != JSONObject.NULL) {
                                Long refEntityId = ((EntityBeanObject) refObj).getId();
                                valueToSet = refEntityId;
                            } else {
                                valueToSet = null;
                            }
                        } else if (field.getType() != null) {
                            valueToSet = transformer.getValueToStore(field, valueToSet);
                        }

                        // Prerequisite tables are ensured before each row is attached, so each new
                        // child row has its parent rows in the DataObject.
                        addPreRows(dobj, tableName, entity);
                        Row row = new Row(tableName);
                        SDPersonalityUtil.addChildRowIntoDO(dobj, row);
                        row.set(colName, valueToSet);
                        // Marks rows of the shared to/cc/bcc table with their recipient kind.
                        setAdditionalValue(row, field);
                        dobj.updateRow(row);
                    }
                }
            } else {
                // Standalone CRUD fields are handled through their own requests and are left out
                // of this DataObject.
                if (!field.isStandaloneCRUD()) {
                    // A typed field is converted to its stored form. An untyped reference given as
                    // an object is reduced to an id by the branches below.
                    if (field.getType() != null) {
                        valueToSet = transformer.getValueToStore(field, valueToSet);
                    } else if (refEntity != null && valueToSet != null && valueToSet instanceof JSONObject) {

                        // In "before" mode the referenced id comes from the first source that
                        // yields one: a unique-value search, then the object's "id" key, then
                        // creating the entity now through its handler. Because this happens before
                        // the write, the new id can go straight into this entity's column.
                        if ((field.isAddRefEntityEnabled() && field.getAddRefEntity().equals("before"))) {
                            Long refEntityId = field.isAddRefEntitySearchRequired() ? APIFrameworkUtil.getIDForUniqueValue(refEntity, inputJSON.optJSONObject(field)) : null;
                            if (refEntityId == null && inputJSON.optJSONObject(field) != null) {
                                // When the object has an "id" key its optLong value is used. When
                                // it has none, the id stays null and the entity is created.
                                refEntityId = inputJSON.optJSONObject(field).has("id") ? inputJSON.optJSONObject(field).optLong("id") : null;
                            }
                            if (refEntityId == null) {
                                InputData refEntityData = new InputData(inputJSON.getJSONObject(field), refEntity, (Long) null, false);
                                APIRequest req = APIRequest.getInstance(refEntityData, null, true, EntityOperation.ADD);
                                req.beginNewTxn = false;
                                APIHandler handler = EntityLocator.getEntityHandler(refEntity);
                                handler.handleAPICall(req);
                                // A failed nested add stops the whole conversion with error 4001
                                // for this field. The nested result JSON is attached only if the
                                // parent entity's handler asks for sub-request error messages;
                                // that handler is cast to PreDefaultEntityHandler here.
                                if (req.er.getFinalStatus() != MessageType.SUCCESS) {
                                    if (((PreDefaultEntityHandler) EntityLocator.getEntityHandler(apiRequest.entity)).isSubReqErrorMsgNeeded()) {
                                        throw new SDPAPIException(4001, field.getName(), req.er.getResultJSON(req.operation));
                                    } else {
                                        throw new SDPAPIException(4001, field.getName());
                                    }
                                }
                                JSONObject obj = req.result.er.getResultJSON(req.operation);
                                // The new id is read from the result object stored under the
                                // entity-or-relationship name, using the referenced entity's
                                // identifier field name as the key.
                                refEntityId = obj.getJSONObject(req.result.er.entityOrRelationshipName).optLong(EntityFields.getIdentifierField(refEntity).getName());
                            }
                            valueToSet = refEntityId;
                        } else {
                            // Outside "before" mode, a referenced object only contributes the id
                            // it already carries.
                            Long refEntityId = ((EntityBeanObject) valueToSet).getId();
                            valueToSet = refEntityId;
                        }
                    }

                    convertToDOHelper(entity, dobj, inputJSON, valueToSet, field, identifierField, tableName, colName, personalityName);

                }
            }
        }
        // The parent gets the identifier value held in idRow so it can link the child, for example
        // through addMappingRowInMappingTable.
        if (navigationInfo != null && navigationInfo.getParentEntity() != null) {
            navigationInfo.notifyParent(dobj, entity, idRow.get(identifierField.getColumnName()), EntityOperation.ADD);
        }
        return dobj;
    }

    /**
     * Writes one value into the row for tableName. A non-collection field reuses that table's
     * existing row. A collection field always starts a new row. A row is created only when the
     * input named the field or there is a value, so absent fields add no empty rows.
     */
    private static void convertToDOHelper(Entity entity, DataObject dobj, EntityBeanObject inputJSON, Object valueToSet, Field field, Field identifierField, String tableName, String colName, String personalityName) throws Exception {
        Row row = null;
        if (!field.isCollection()) {
            row = dobj.getRow(tableName);
        }
        if (row == null && (inputJSON.has(field) || valueToSet != null)) {
            row = new Row(tableName);
            checkAndSetValueInRow(row, colName, valueToSet, field, inputJSON);
            // New rows are attached only for tables other than the identifier table, whose row the
            // caller already placed in the DataObject. With a personality, an empty row is also
            // added for each child table of this table that belongs to the personality.
            if (!tableName.equals(identifierField.getTableName())) {
                SDPersonalityUtil.addChildRowIntoDO(dobj, row);
                checkAndSetValueInRow(row, colName, valueToSet, field, inputJSON);
                if (personalityName != null) {
                    List<String> tablesInPersonality = SDPersonalityUtil.getTablesForPersonality(entity, personalityName);
                    List<String> childTables = SDPersonalityUtil.getChildTables(tableName, tablesInPersonality);
                    for (String childTable : childTables) {
                        Row childRow = new Row(childTable);
                        SDPersonalityUtil.addChildRowIntoDO(dobj, childRow);
                    }
                }
            }
        } else {
            // This branch also runs when row is null. That only happens when the input lacks the
            // field and valueToSet is null, so checkAndSetValueInRow sets nothing and the update
            // is skipped.
            checkAndSetValueInRow(row, colName, valueToSet, field, inputJSON);
            if (row != null) {
                dobj.updateRow(row);
            }
        }
    }

    /**
     * Adds an empty row for each prerequisite table that the entity's handler lists for
     * childTableName. Blank names and tables already present are skipped, so repeated calls add
     * nothing twice. Only a PreDefaultEntityHandler supplies prerequisites; with any other handler
     * only the special case below can add a row.
     */
    private static void addPreRows(DataObject dobj, String childTableName, Entity entity) throws Exception {
        EntityHandler handler = (EntityHandler) EntityLocator.getEntityHandler(entity);
        if (handler instanceof PreDefaultEntityHandler) {
            List<String> preRequisiteTables = ((PreDefaultEntityHandler) handler).getPreRequisiteTables(childTableName);
            for (String tableName : preRequisiteTables) {
                if (!tableName.trim().isEmpty()) {
                    if (!dobj.containsTable(tableName)) {
                        Row row = new Row(tableName);
                        PersistenceUtil.addChildRowIntoDO(dobj, row);
                    }
                }
            }
        }
        // An EscalateToN row needs an EscalateToMediator row in the same DataObject, whatever the
        // handler reports.
        if ("EscalateToN".equals(childTableName) && !dobj.containsTable("EscalateToMediator")) {
            Row row = new Row("EscalateToMediator");
            PersistenceUtil.addChildRowIntoDO(dobj, row);
        }
    }

    private static void setAdditionalValue(Row row, Field field) {
        // The to, cc and bcc fields share one table. The TO_CC_BCC column holds the upper-cased
        // field name, so "cc" is stored as "CC", and getAdditionalCriteria filters on the same
        // value when reading.
        if (field.getName().equals("to") || field.getName().equals("cc") || field.getName().equals("bcc")) {
            row.set("TO_CC_BCC", field.getName().toUpperCase());
        }
    }

    private static void checkAndSetValueInRow(Row row, String colName, Object valueToSet, Field fieldName, EntityBeanObject inputJSON) throws Exception {
        // A null is written only when the input named the key explicitly. With {"site": null} the
        // column is set to null, while an absent "site" leaves the column untouched.
        if (valueToSet == null && inputJSON.has(fieldName)) {
            row.set(colName, valueToSet);
        } else if (valueToSet != null) { //No need to make the value null explicitly during new request
            row.set(colName, valueToSet);
        }
    }

    /**
     * Links a child entity to its parent when the child is created through navigation. Without a
     * referring field it fails with 4007. A dummy column only logs. When the child already has a
     * relationship field to the parent, the foreign key sits in the child and nothing is written.
     * Otherwise the referring field's table gets a row that carries the parent's key columns and
     * the child's id.
     */
    public static void addMappingRowInMappingTable(NavigationInfo navigationInfo, Entity entity, DataObject entityDO, Object idValue) throws Exception {

        Entity parentEntity = navigationInfo.getParentEntity();
        Long parentEntityId = navigationInfo.getParentId();
        String parentTable = EntityFields.getIdentifierField(parentEntity).getTableName();
        Field referringField = navigationInfo.getRefField();
        if (referringField != null) {
            if (!referringField.isDummyColumn()) { //Parent has One to many relationship
                Field relationshipField = EntityFields.getRelationshipField(entity, parentEntity);
                if (relationshipField == null) {
                    String tableName = referringField.getTableName();
                    Row row = null;
                    // The mapping table's first existing row is reused if present, so at most one
                    // mapping row is added per call.
                    if (!entityDO.containsTable(tableName)) {
                        row = new Row(tableName);
                        setIDValuesInRow(parentTable, tableName, parentEntityId, row);
                        row.set(referringField.getColumnName(), idValue);
                        entityDO.addRow(row);
                    } else {
                        row = entityDO.getFirstRow(tableName);
                        setIDValuesInRow(parentTable, tableName, parentEntityId, row);
                        row.set(referringField.getColumnName(), idValue);
                        entityDO.updateRow(row);
                    }
                } else {
                    LOGGER.info("One to many relationship - Column already present in child entity");
                }
            } else {
                LOGGER.info("no relation ship is there with child entity");//Parent has no relationship with child
            }
        } else {
            LOGGER.info("Parent entity does not have a Collection field of type : " + entity.getName());
            throw new SDPAPIException(4007);
        }
    }

    /**
     * Only the first foreign key between the parent and child tables is used. Every local column
     * of that key is set to parentId, so a key with several columns gets the same id in each. When
     * no foreign key exists the row is left unchanged.
     */
    private static void setIDValuesInRow(String parentTable, String childTable, Long parentId, Row childRow) throws Exception {
        List<ForeignKeyDefinition> foreignKeys = MetaDataUtil.getForeignKeys(parentTable, childTable);
        Iterator iter = foreignKeys.iterator();
        if (iter.hasNext()) {
            ForeignKeyDefinition fkdef = (ForeignKeyDefinition) iter.next();
            List<ForeignKeyColumnDefinition> fkcolDefList = fkdef.getForeignKeyColumns();
            iter = fkcolDefList.iterator();
            while (iter.hasNext()) {
                ForeignKeyColumnDefinition fkcolDef = (ForeignKeyColumnDefinition) iter.next();
                ColumnDefinition localCol = fkcolDef.getLocalColumnDefinition();
                ColumnDefinition refCol = fkcolDef.getReferencedColumnDefinition();
                String localColName = localCol.getColumnName();
                String refColName = refCol.getColumnName();
                childRow.set(localColName, parentId);
            }
        }
    }

    /**
     * Deletes the field's rows whose stored value matches no element of arr, comparing string
     * forms. The iteration runs over a clone, so deleting from dobj does not disturb the iterator.
     * For example, stored 3 and 7 with input [{"id":7}] deletes the row holding 3.
     */
    private static void handleDelete(JSONArray arr, Field field, DataObject dobj) throws Exception {
        int len = arr.length();
        DataObject clonedDobj = (DataObject) dobj.clone();
        Iterator iter = clonedDobj.getRows(field.getTableName(), getAdditionalCriteria(field));
        while (iter.hasNext()) {
            boolean toDelete = true;
            Row row = (Row) iter.next();
            Object value = null;
            Object valueInDB = row.get(field.getColumnName());
            //search
            for (int i = 0; i < len; i++) {
                value = arr.get(i);
                // Reference elements are compared by their "id"; optLong gives 0 when "id" is
                // missing. A JSON null element is compared as the text "null".
                if (field.getRefEntity() != null) {
                    Object obj = arr.get(i);
                    if (obj != JSONObject.NULL) {
                        JSONObject refObj = arr.getJSONObject(i);
                        value = refObj.optLong("id");
                    } else {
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
     * Flattens the input keys into field names. Group-holder objects are expanded recursively, so
     * their nested fields count as edited. Keys with no matching field are kept as they are.
     */
    private static List<String> getFieldsEdited(Map<String, Field> fieldMap, JSONObject inputJSON) {
        List<String> keys = new ArrayList<>(); //Instead of using keySet
        Iterator iter = inputJSON.keys();
        while (iter.hasNext()) {
            String fieldName = (String) iter.next();
            Field field = fieldMap.get(fieldName);
            if (field != null && field.isGroupHolder()) {
                keys.addAll(getFieldsEdited(fieldMap, inputJSON.getJSONObject(fieldName)));
            } else {
                keys.add(fieldName);
            }
        }
        return keys;
    }

    /**
     * Applies the edited fields of the request's bean object to a DataObject that already holds
     * the entity's stored rows. Only fields named in the input are processed. Related entities are
     * again handled through sub-requests. Scalar columns are written only when their value
     * changes.
     */
    public static void updateDOForEdit(APIRequest apiRequest, DataObject dobj) throws Exception {
        NavigationInfo navigationInfo = apiRequest.navigationInfo;
        Entity entity = apiRequest.entity;
        EntityTransformer transformer = entity.getTransformer();
        EntityBeanObject inputJSON = apiRequest.inputData.getCurrentBeanObject();

        if (inputJSON == null) {
            return; // may be request entry condition is false
        }

        Long entityId = apiRequest.inputData.getCurrentEntityID();

        Map<String, Field> fieldMap = EntityFields.getFieldMap(entity);
        Field identifierField = EntityFields.getIdentifierField(entity);
        String parentTable = identifierField.getTableName();
        Row idRow = dobj.getFirstRow(parentTable);
        String personalityName = entity.getPersonalityName();
        // Built once so the contains check below is a lookup in a single list, which includes
        // fields nested inside group holders.
        List<String> fieldsEdited = getFieldsEdited(fieldMap, inputJSON);

        List<Field> entityFields = EntityFields.getFields(entity);
        Iterator<Field> iter = entityFields.iterator();
        while (iter.hasNext()) {
            Field field = iter.next();
            if (!fieldsEdited.contains(field.getName())) {
                continue;
            }
            Entity refEntity = field.getRefEntity();
            if (field.isIdentifier()) {
                continue; // Avoid Id Edit
            }
            if (field.getTableName() == null) {
                // A relation-entity array is compared with the stored relationship list by
                // combined unique values. The differences are queued as DELETE, ADD and UPDATE
                // sub-requests, in that order.
                if (refEntity != null && refEntity.isRelationEntity() && (field.isCollection() && !field.isStandaloneCRUD() || (field.isAddRefEntityEnabled() && field.getAddRefEntity().equals("after")))) {
                    if (inputJSON.has(field)) {
                        JSONArray refEntityArray = inputJSON.getJSONArray(field);
                        HashMap<String, JSONArray> tempMap = getRelationshipArrForUpdateOperation(entity, refEntity, refEntityArray, entityId);
                        JSONArray toDelete = tempMap.get("delete");
                        JSONArray toAdd = tempMap.get("add");
                        JSONArray toUpdate = tempMap.get("update");
                        //TODO FIX FROM CLIENT info
                        if (toDelete != null && toDelete.length() > 0) {
                            InputData refEntityData = new InputData(toDelete, refEntity, null, apiRequest.fromClient);
                            apiRequest.addSubRequest(field, refEntityData, true).operation = EntityOperation.DELETE;
                        }
                        if (toAdd != null && toAdd.length() > 0) {
                            InputData refEntityData = new InputData(toAdd, refEntity, null, apiRequest.fromClient);
                            apiRequest.addSubRequest(field, refEntityData, true).operation = EntityOperation.ADD;
                        }
                        if (toUpdate != null && toUpdate.length() > 0) {
                            InputData refEntityData = new InputData(toUpdate, refEntity, null, apiRequest.fromClient);
                            apiRequest.addSubRequest(field, refEntityData, true).operation = EntityOperation.UPDATE;
                        }
                    }
                }else if (field.isUDFFieldHolder()) {
                    // UDF values are filled with the UPDATE operation and the stored identifier
                    // from the first identifier row.
                    UDFValueHandler.fillDOWithUDFValues(field, inputJSON, dobj, idRow.get(identifierField.getColumnName()), false, EntityOperation.UPDATE);
                }
                continue;
            }
            // Read-only or internal fields that the user supplied are skipped silently rather than
            // rejected.
            if ((field.isReadOnly() || field.isInternal()) && inputJSON.isUserGivenField(field.getName())) {
                continue;
            }
            String tableName = field.getTableName();
            String colName = field.getColumnName();

            Object inputValue = null;
            if (inputJSON.has(field) && !inputJSON.isNull(field)) {
                if (field.isHtml() && field.getDfsModuleName() != null) {
                    // Unlike ADD, a failure while extracting HTML text propagates and fails the
                    // edit.
                    inputValue = getInputValueForHtmlField(field, inputJSON.optString(field));//Can throw exception
                } else {
                    inputValue = inputJSON.opt(field);
                }
            }
            Object valueToSet = inputValue;

            // Applies to reference fields in either add-ref mode. Work is queued only when a value
            // is present and the key is among the bean's tracked keys. Array elements without an
            // id are added, elements with an id are edited under their ids, and stored references
            // missing from the input are collected for deletion.
            if (refEntity != null && field.isAddRefEntityEnabled()) {
                if (inputValue != null && inputJSON.getTrackedJSONKeys().contains(field.getName())) {
                    InputData refEntityData = null;
                    InputData refEditEntityData = null;
                    InputData refEntityDeleteData = null;
                    Long refEntityId = null;
                    if (field.isCollection()) {
                        JSONArray addArr = new JSONArray();
                        JSONArray editArr = new JSONArray();
                        List<Long> ids = new ArrayList(2);
                        JSONArray arr = (JSONArray) valueToSet;
                        int len = arr.length();
                        for (int i = 0; i < len; i++) {
                            EntityBeanObject child = (EntityBeanObject) arr.get(i);
                            if (child.getId() == null) {
                                addArr.put(child);
                            } else {
                                ids.add(child.getId());
                                editArr.put(child);
                            }
                        }
                        if (addArr.length() > 0) {
                            refEntityData = new InputData(addArr, refEntity, null, apiRequest.fromClient);
                        }
                        if (editArr.length() > 0) {
                            refEditEntityData = new InputData(editArr, refEntity, ids.toArray(new Long[ids.size()]), apiRequest.fromClient);
                        }
                        //get Existed IDs except commingg ids
                        Long[] refEntityToDelete = getRefEntityIdsToDelete(entity, entityId, refEntity, field, ids);
                        // The ids still present are excluded from the delete list. For example,
                        // stored 3, 5 and 8 with incoming id 5 leaves 3 and 8 to delete.
                        if (refEntityToDelete.length > 0) {
                            refEntityDeleteData = new InputData(null, refEntity, refEntityToDelete);
                        }
                    } else {
                        refEntityData = new InputData((JSONObject) valueToSet, refEntity, (Long) null, true);
                        Field idField = EntityFields.getIdentifierField(refEntity);
                        // A single referenced object uses the id it carries. Without one, a
                        // unique-value search is tried if enabled; a null result makes it an ADD.
                        if (!((JSONObject) valueToSet).has(idField.getName())) {
                            refEntityId = (field.isAddRefEntitySearchRequired()) ? APIFrameworkUtil.getIDForUniqueValue(refEntity, (JSONObject) valueToSet) : null;
                        } else {
                            refEntityId = ((JSONObject) valueToSet).optLong(idField.getName());
                        }
                    }
                    if (refEntityData != null) {
                        if (refEntityId == null) {
                            // Only new objects get an explicit ADD. A sub-request given an entity
                            // id keeps whatever operation addSubRequest assigns.
                            apiRequest.addSubRequest(field, refEntityData, true).operation = EntityOperation.ADD;
                        } else {
                            refEntityData.setEntityId(refEntityId);
                            apiRequest.addSubRequest(field, refEntityData, true);
                        }
                    }
                    if (refEditEntityData != null) {
                        apiRequest.addSubRequest(field, refEditEntityData, true);
                    }
                    // Deletion is skipped when the field appends on edit. Otherwise the field's
                    // highest-delete-priority flag decides how the DELETE sub-request is queued.
                    if (refEntityDeleteData != null && !field.appendOnEdit()) {
                        boolean isHighestPriorty = false;
                        if (field.isDeletePriorityHighest()) {
                            isHighestPriorty = true;
                        }
                        apiRequest.addSubRequest(field, refEntityDeleteData, true, isHighestPriorty).operation = EntityOperation.DELETE;
                    }
                }
                continue;
            }
            // Rows are matched by value, plus the to/cc/bcc kind. Missing ones are added, and
            // handleDelete then drops stored rows not in the input. For example, stored 4 and 5
            // with input [5, 6] adds 6 and deletes 4.
            if (field.isCollection() && !field.isStandaloneCRUD()) {
                JSONArray arr = inputJSON.getJSONArray(field);
                int len = arr.length();
                // A re-parsed copy of the raw array, so handleDelete reads plain JSON objects and
                // their "id" keys.
                JSONArray tempArr = new JSONArray(arr.toString());
                for (int i = 0; i < len; i++) {
                    valueToSet = arr.get(i);
                    if (refEntity != null) {
                        Object refEntityObj = arr.opt(i);
                        Long refEntityId = null;
                        if (refEntityObj != null && refEntityObj != JSONObject.NULL) {
                            refEntityId = ((EntityBeanObject) arr.opt(i)).getId();
                        } else {
                            refEntityId = null;
                        }
                        valueToSet = refEntityId;
                    } else if (field.getType() != null) {
                        valueToSet = transformer.getValueToStore(field, valueToSet);
                    }
                    Column col = Column.getColumn(tableName, colName);
                    Criteria crit = new Criteria(col, valueToSet, QueryConstants.EQUAL);
                    Criteria addCrit = getAdditionalCriteria(field);
                    if (addCrit != null && crit != null) {
                        crit = crit.and(addCrit);
                    }
                    Row row = dobj.getRow(tableName, crit);
                    if (row == null) {
                        row = new Row(tableName);
                        SDPersonalityUtil.addChildRowIntoDO(dobj, row);
                        row.set(colName, valueToSet);
                        setAdditionalValue(row, field);
                        dobj.updateRow(row);
                    }
                }
                handleDelete(tempArr, field, dobj);
                continue;
            }
            if (field.isStandaloneCRUD()) {
                continue;
            }
            //For non collection Columns
            Object currentValueInDB = null;
            // Only the first row of the field's table is compared, which matches how scalar fields
            // are written.
            if (dobj != null && dobj.containsTable(field.getTableName())) {
                currentValueInDB = dobj.getFirstValue(field.getTableName(), field.getColumnName());
            }
            if (refEntity != null) {
                if (valueToSet instanceof JSONObject) {
                    Long refEntityId = ((EntityBeanObject) valueToSet).getId();
                    valueToSet = refEntityId;
                }
            } else if (field.getType() != null) {
                valueToSet = transformer.getValueToStore(field, valueToSet);
            }
            // Comparing string forms treats input 5 and a stored 5L as equal, so unchanged values
            // and null-to-null cause no row update.
            if ((valueToSet == null && currentValueInDB == null) || String.valueOf(valueToSet).equals(String.valueOf(currentValueInDB))) {
                continue;
            }
            // A personality DataObject may lack this table. The table and its child tables within
            // the personality are then added before the write, but only for non-null values.
            if (personalityName != null && valueToSet != null && !field.isCollection()) {//personality fetch ignored for collection fields
                List<String> tablesInPersonality = SDPersonalityUtil.getTablesForPersonality(entity, personalityName);
                if (!dobj.containsTable(tableName)) {
                    Row tableRow = new Row(tableName);
                    PersistenceUtil.addChildRowIntoDO(dobj, tableRow);
                    List<String> childTables = SDPersonalityUtil.getChildTables(tableName, tablesInPersonality);
                    for (String childTable : childTables) {
                        Row childRow = new Row(childTable);
                        PersistenceUtil.addChildRowIntoDO(dobj, childRow);
                    }
                }
            }
            Row row = null;
            // An existing row is updated in place. A missing table gets a new row, except the
            // identifier table, which is never created here.
            if (dobj.containsTable(tableName)) {
                row = dobj.getFirstRow(tableName);
                row.set(colName, valueToSet);
                dobj.updateRow(row);
            } else if (!tableName.equals(parentTable)) {
                row = new Row(tableName);
                SDPersonalityUtil.addChildRowIntoDO(dobj, row);
                row.set(colName, valueToSet);
            }
        }
    }

    /**
     * Splits elements into update, delete and add sets by unique-value string. For example, stored
     * keys {A_, B_} and input keys {B_, C_} give update B taken from the input, delete A taken
     * from the stored array, and add C taken from the input. Copies are made because removeAll
     * changes the sets, and curr must subtract the original stored set.
     */
    private static HashMap<String, JSONArray> getRelationshipArrForUpdateOperation(Entity entity, Entity relationship, JSONArray input, Long relEntityID) throws Exception {
        JSONArray arrFromDB = getChildRelationshipList(relationship, entity, relEntityID);
        TreeSet<String> inDB = getUniqueValueList((ManyToManyRelationship) relationship, arrFromDB);
        TreeSet<String> curr = getUniqueValueList((ManyToManyRelationship) relationship, input);
        TreeSet<String> inDBClone = new TreeSet<String>(inDB);
        TreeSet<String> currClone = new TreeSet<String>(curr);
        TreeSet<String> temp = new TreeSet<String>(inDBClone);
        temp.retainAll(currClone);
        JSONArray toUpdate = getRelationshipArrForUpdateOperationHelper((ManyToManyRelationship) relationship, input, temp);
        inDB.removeAll(curr); //Delete
        curr.removeAll(inDBClone); //Add
        JSONArray toDelete = getRelationshipArrForUpdateOperationHelper((ManyToManyRelationship) relationship, arrFromDB, inDB);
        JSONArray toAdd = getRelationshipArrForUpdateOperationHelper((ManyToManyRelationship) relationship, input, curr);
        HashMap<String, JSONArray> toRet = new HashMap();
        toRet.put("delete", toDelete);
        toRet.put("add", toAdd);
        toRet.put("update", toUpdate);
        return toRet;
    }

    /**
     * Emits every array element whose key is in the set, so elements sharing a key all come
     * through. Each one is re-parsed into an independent JSONObject.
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
     * A sorted set, so elements with equal keys collapse into one entry.
     */
    private static TreeSet<String> getUniqueValueList(ManyToManyRelationship relationship, JSONArray input) {
        TreeSet<String> toRet = new TreeSet();
        int len = input.length();
        for (int i = 0; i < len; i++) {
            JSONObject obj = input.optJSONObject(i);
            toRet.add(getUniqueValueString(relationship, obj));
        }
        return toRet;
    }

    /**
     * Joins the relationship's combined unique fields, each followed by "_". A reference
     * contributes its identifier value, with collections concatenated without a separator. A
     * missing or null field contributes only the "_". For example, fields [user, role] with
     * {"user":{"id":4},"role":"x"} give "4_x_".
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
                    } else {
                        JSONObject refObj = obj.optJSONObject(fieldName);
                        String idFieldName = EntityFields.getIdentifierField(refEntity).getName();
                        builder.append(String.valueOf(refObj.optLong(idFieldName)));
                    }
                } else {
                    builder.append(String.valueOf(obj.opt(fieldName)));
                }
            }
            builder.append("_");
        }
        return builder.toString();
    }

    /**
     * Reads the mapping table for rows that carry entityId in this entity's referring column and a
     * referenced id outside idsPresent. Those referenced ids are returned in row order.
     */
    public static Long[] getRefEntityIdsToDelete(Entity entity, Long entityId, Entity refEntity, Field referringField, List<Long> idsPresent) throws Exception {
        String tableName = EntityFields.getIdentifierField(entity).getTableName();
        String mappingTable = referringField.getTableName();
        PreDefaultEntityHandler handler = (PreDefaultEntityHandler) EntityLocator.getEntityHandler(entity);
        String thisEntityReferringCol = handler.getReferringColumnName(referringField);
        String refEntityReferringCol = referringField.getColumnName();
        Criteria crit1 = new Criteria(Column.getColumn(mappingTable, thisEntityReferringCol), entityId, QueryConstants.EQUAL);
        Criteria crit2 = new Criteria(Column.getColumn(mappingTable, refEntityReferringCol), idsPresent.toArray(new Long[0]), QueryConstants.NOT_IN);
        DataObject dobj = DataAccessUtil.getInstance().get(mappingTable, crit1.and(crit2));
        List<Long> idsToDelete = new ArrayList();
        Iterator<Row> iter = dobj.getRows(mappingTable);
        while (iter.hasNext()) {
            Row row = iter.next();
            idsToDelete.add((Long) row.get(refEntityReferringCol));
        }
        return idsToDelete.toArray(new Long[0]);
    }

    /**
     * Lists children through the referenced entity's handler, 100 rows a page, with start_index 1,
     * 101, 201 and so on until has_more_rows is false. A listInfo passed in is modified in place
     * with the paging keys.
     */
    public static JSONArray getChildEntityList(Entity refEntity, NavigationInfo ninfo, JSONObject listInfo) throws Exception {
        APIHandler handler = EntityLocator.getEntityHandler(refEntity);
        JSONObject info = (listInfo != null) ? listInfo : new JSONObject();
        info.put("start_index", 1);
        info.put("row_count", 100);
        JSONArray toRet = new JSONArray();
        JSONArray resultArr = null;
        InputData data = new InputData(refEntity, info);
        APIRequest req = APIRequest.getInstance(data, ninfo, true, EntityOperation.GET);
        req.operation = EntityOperation.GET;
        boolean fetchMore = false;
        do {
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
     * Makes a single GET call of up to 100 rows on the relationship. It navigates from the parent
     * through the parent's collection field, and returns an empty array when the call does not
     * succeed.
     */
    public static JSONArray getChildRelationshipList(Entity relationship, Entity parentEntity, Long parentId) throws Exception {
        APIHandler handler = EntityLocator.getEntityHandler(relationship);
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
        return new JSONArray();
    }

    /**
     * Puts a value for every dynamic UDF field into the bean. The value is the first one in the
     * field's table, or null when that table is absent from the DataObject.
     */
    public static void handleUDFValuesAvailableInDO(Field udfHolder, DataObject dobj, EntityTransformer transformer, EntityBeanObject entityJSON) throws Exception {
        Map<String, Field> udfFields = UDFValueHandler.getDynamicFields(udfHolder);
        for (Map.Entry<String, Field> fieldEntry : udfFields.entrySet()) {
            Field udfField = fieldEntry.getValue();
            Object value = null;
            if (dobj.containsTable(udfField.getTableName())) {
                value = dobj.getFirstValue(udfField.getTableName(), udfField.getColumnName());
            }
            transformer.putInJSONObject(entityJSON, udfField, value, null);

        }
    }

    /**
     * Renders the entity's DataObject as a bean object. The id comes from the first identifier row
     * and is needed for relation lists, child lists and HTML descriptions. Each field is read by
     * its category, and the entity's transformer gets the last pass over the whole object.
     */
    public static EntityBeanObject convertToJSON(DataObject dobj, Entity entity, APIRequest apiRequest) throws Exception {
        EntityBeanObject entityJSON = entity.getNewBeanObject();
        EntityTransformer transformer = entity.getTransformer();
        Field idField = EntityFields.getIdentifierField(entity);
        Long id = (Long) dobj.getFirstValue(idField.getTableName(), idField.getColumnName());
        List<Field> fields = EntityFields.getFields(entity);
        for (Field field : fields) {
            Entity refEntity = field.getRefEntity();
            boolean isCollection = field.isCollection();
            if (field.getTableName() == null) {
                if (field.isUDFFieldHolder()) {
                    handleUDFValuesAvailableInDO(field, dobj, transformer, entityJSON);
                } else if (refEntity != null && isCollection && !field.isStandaloneCRUD() && refEntity.isRelationEntity()) {
                    //Needs to be handled separately for relationship fields, shoould cover the case for other entities 
                    JSONArray childArr = getChildRelationshipList(refEntity, entity, id);
                    entityJSON.put(field, childArr);
                }
            } else if (refEntity != null) {
                if (isCollection && !field.isStandaloneCRUD()) {
                    Iterator iter = dobj.getRows(field.getTableName());
                    if (iter.hasNext()) {
                        while (iter.hasNext()) {
                            Row row = (Row) iter.next();
                            Long refEntityId = (Long) row.get(field.getColumnName());
                            transformer.putInJSONArray(entityJSON, field, refEntityId, null);
                        }
                    } else {
                        // A reference collection with no rows is still emitted, as an empty array.
                        entityJSON.put(field, new JSONArray());
                    }
                } else if (!field.isStandaloneCRUD()) {
                    if (!dobj.containsTable(field.getTableName())) {
                        transformer.putInJSONObject(entityJSON, field, null, null);
                    } else {
                        Long refEntityId = (Long) dobj.getFirstValue(field.getTableName(), field.getColumnName());
                        transformer.putInJSONObject(entityJSON, field, refEntityId, null);
                    }
                } else if (field.isAddRefEntityEnabled()) {
                    // Standalone add-ref children are fetched through navigation from this entity.
                    // The new navigation step is chained onto the current context's navigation
                    // info.
                    NavigationInfo info = APIContext.getNavigationInfo();
                    info = new NavigationInfo(entity, id, field, info);
                    JSONArray childarr = getChildEntityList(refEntity, info, null);
                    if (childarr != null) {
                        entityJSON.put(field, childarr);
                    }
                }
            } else {
                if (field.isHtml() && field.getDfsModuleName() != null) {
                    String dbHtmlContent = null;
                    if (dobj.containsTable(field.getTableName())) {
                        dbHtmlContent = (String) dobj.getFirstValue(field.getTableName(), field.getColumnName());
                    }
                    // HTML fields are handed to the transformer with the entity id and the stored
                    // text, which may be null when the table is absent.
                    transformer.putHTMLDescription(entityJSON, field, id, dbHtmlContent);
                } else {
                    if (field.isCollection() && !field.isStandaloneCRUD()) {
                        Iterator iter = dobj.getRows(field.getTableName(), getAdditionalCriteria(field));
                        while (iter.hasNext()) {
                            Row row = (Row) iter.next();
                            transformer.putInJSONArray(entityJSON, field, row.get(field.getColumnName()), null);
                        }
                    } else if (!field.isStandaloneCRUD()) {
                        Object value = transformer.getValueFromDOForField(field, dobj);
                        if (value != null) {
                            transformer.putInJSONObject(entityJSON, field, value, null);
                        } else {
                            transformer.putInJSONObject(entityJSON, field, null, null);
                        }
                    }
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
     * Mirrors setAdditionalValue: it returns a TO_CC_BCC filter for the to, cc and bcc fields and
     * null for every other field.
     */
    private static Criteria getAdditionalCriteria(Field field) {
        Criteria addCri = null;
        if (field.getName().equals("to") || field.getName().equals("cc") || field.getName().equals("bcc")) {
            addCri = new Criteria(Column.getColumn(field.getTableName(), "TO_CC_BCC"), field.getName().toUpperCase(), QueryConstants.EQUAL);
        }
        return addCri;
    }

    /**
     * Runs the select. The first result row holds the headers and is removed; each remaining row
     * becomes one bean. A header may be a field name, "field:function", "field#refField" or a
     * dotted path. Unknown names go into additionalInfo. QueryConstructionException becomes 4001
     * when its message mentions an improper value, otherwise 4004; any other exception also
     * becomes 4004.
     */
    public static JSONArray converToJSONArray(Query query, Entity entity, ListInfo listInfo, APIRequest apiRequest) throws Exception {
        JSONArray list = new JSONArray();
        try {
            EntityTransformer transformer = entity.getTransformer();
            Set<Field> refFields = new HashSet();
            List<Object[]> resultObj = DButilities.getInstance().executeAndGetValueFromDB((SelectQuery)query, true);
            Object[] headers = resultObj.get(0);
            resultObj.remove(0);
            for (Object[] result : resultObj) {
                Map additionalInfo = null;
                EntityBeanObject row = entity.getNewBeanObject();
                if (!refFields.isEmpty()) {
                    refFields.clear();
                }
                int colCount = result.length;
                for (int i = 0; i < colCount; i++) {
                    String colName = (String) headers[i];
                    String fun = null;
                    int idx = colName.indexOf(":");
                    if (idx > -1) {
                        fun = colName.substring(idx + 1);
                        colName = colName.substring(0, idx);
                    }
                    Object value = result[i];
                    Field field = EntityFields.getFieldByName(entity, colName);
                    if (field != null) {
                        if (fun == null) {
                            transformer.putInJSONObject(row, field, value, listInfo);
                        } else if (fun.equals("count") || fun.equals("day") || field.getFieldType() == FieldType.DATETIME || field.getFieldType() == FieldType.DATE) {
                            row.put(colName + ":" + fun, value != null ? String.valueOf(value) : value);
                        } else {
                            row.put(colName + ":" + fun, transformer.getTransformedValue(field, value, listInfo));
                        }
                    } else if (colName.contains("#")) {
                        handleRefEntityData(row, entity, colName, value, listInfo);
                    } else {
                        // A dotted path walks reference entities. For "a.b.c", a is found on this
                        // entity, then b on a's referenced entity, then c on b's. The value is
                        // transformed by the last entity's transformer and stored as a string
                        // under the full dotted key. A UDF holder instead resolves its dynamic
                        // field from the second segment.
                        String[] subCols = colName.split("\\.");
                        Field subField = EntityFields.getFieldByName(entity, subCols[0]);
                        if (subField != null) {
                            if (subField.isUDFFieldHolder()) {
                                Field udfField = UDFValueHandler.getDynamicField(subField, subCols[1]);
                                transformer.putInJSONObject(row, udfField, value, listInfo);
                            } else {
                                Entity childEnt = subField.getRefEntity();
                                for (int sub = 1; sub < subCols.length; sub++) {
                                    childEnt = (subField != null) ? subField.getRefEntity() : childEnt;
                                    subField = EntityFields.getFieldByName(childEnt, subCols[sub]);
                                }
                                if (childEnt != null && subField != null) {
                                    putInJSONObject(row, colName, childEnt.getTransformer().getTransformedValue(subField, value, listInfo));
                                }
                            }
                        } else {
                            additionalInfo = (additionalInfo != null) ? additionalInfo : new HashMap();
                            additionalInfo.put(colName, value);
                        }
                    }
                }
                // Beans built for server-side calls are flagged as partial and not filled.
                if (!apiRequest.fromClient) {
                    row.setNotFilled(true);
                    row.setPartialObject(true);
                }
                if ((additionalInfo != null) && !additionalInfo.isEmpty()) {
                    transformer.transformEntityJSON(row, listInfo, additionalInfo, apiRequest.navigationInfo);
                } else {
                    transformer.transformEntityJSON(row, listInfo, null, apiRequest.navigationInfo);
                }
                list.put(row);
            }
        } catch (QueryConstructionException qex) {
            LOGGER.log(Level.SEVERE, qex.getMessage(), qex);
            if (qex.getMessage().contains("Improper value")) {
                throw new SDPAPIException(4001);
            } else {
                throw new SDPAPIException(4004);
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, e.getMessage(), e);
            throw new SDPAPIException(4004);
        }
        return list;
    }

    /**
     * Splits "field#refField" at the first '#'. The first part is looked up on this entity, the
     * second on its referenced entity, and the transformer builds the reference object for the
     * list view.
     */
    private static void handleRefEntityData(EntityBeanObject entityJSON, Entity entity, String colName, Object value, ListInfo listInfo) throws Exception {
        final int hashIndex = colName.indexOf('#');
        String fieldName = colName.substring(0, hashIndex);
        String refEntityFieldName = colName.substring(hashIndex + 1);
        Field currentField = EntityFields.getFieldByName(entity, fieldName);
        Entity refEntity = currentField.getRefEntity();
        Field refEntityField = EntityFields.getFieldByName(refEntity, refEntityFieldName);
        entity.getTransformer().putRefObjectForListView(entityJSON, currentField, refEntity, refEntityField, value, listInfo);
    }

    private static Field getRefField(Entity entity, String colName) {
        final int hashIndex = colName.indexOf('#');
        String fieldName = colName.substring(0, hashIndex);
        return EntityFields.getFieldByName(entity, fieldName);
    }

    /**
     * Stores the value's string form, or JSONObject.NULL, so the key is present even for a null
     * value.
     */
    private static void putInJSONObject(JSONObject obj, String key, Object val) throws JSONException {
        if (val != null) {
            obj.put(key, val.toString());
        } else {
            obj.put(key, JSONObject.NULL);
        }
    }

    /**
     * Overwrites every not-nullable field with its type's default value, whether or not the input
     * already set it, and returns the same object it was given.
     */
    public static JSONObject fillNonNullableFields(JSONObject inputJSON, Entity entity) throws Exception {
        List<Field> nonNullableFields = EntityFields.getNotNullableFields(entity);
        for (Field field : nonNullableFields) {
            inputJSON.put(field.getName(), FieldTypes.getDefaultValue(field.getType()));
        }
        return inputJSON;
    }

    /**
     * Extracts text from HTML and cuts it to the field's trim length, where 0 means 64000. For
     * example, a trim length of 10 and 25 characters of text keep the first 10.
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
            inputValue = inputValue.substring(0, trimLength);
        }
        return inputValue;
    }

}
