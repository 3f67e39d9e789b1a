/*
 * Helpers for user-defined fields (UDFs) attached to a holder field of an entity. They write
 * incoming UDF values into a DataObject, add UDF tables and columns to select queries, and
 * validate values against field types and pick lists. Each path looks up the holder's UDFs through
 * getDynamicFields, which asks the API interface implementation and yields an empty map when none
 * is available, so UDF input and columns are then ignored. fillDOWithUDFValues may also queue
 * sub-requests on the APIRequest for referenced entities. On reads, appendTableToQuery relies on
 * getJoinForDynamicField to join each UDF table to the entity's identifier table.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.InputData;
import com.calvodex.sdpod.v3api.JSONDOConverter;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Constraint;
import com.calvodex.sdpod.v3api.entity.DynamicField;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.entity.FieldType;
import com.calvodex.sdpod.v3api.handler.APIHandler;
import com.calvodex.sdpod.v3api.handler.EntityTransformer;
import com.calvodex.sdpod.v3api.interfaces.ApiInterfaceUtil;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;
import com.calvodex.sdpod.v3api.utils.SDPersonalityUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class UDFValueHandler {

    private static final Logger LOGGER = Logger.getLogger(JSONDOConverter.class.getName());

    /**
     * Form Dataobject for Userdefined details
     *
     * @param fieldHolder
     * @param inputJSON
     * @param dobj
     * @param pkValue
     * @param isBulkEdit
     * @param operation
     * @throws Exception
     */
    public static void fillDOWithUDFValues(Field fieldHolder, JSONObject inputJSON, DataObject dobj, Object pkValue, boolean isBulkEdit, EntityOperation operation, APIRequest apiRequest) throws Exception {
        // Nothing happens unless the input carries an object under the holder field's name.
        if (inputJSON.has(fieldHolder.getName())) {
            Map<String, Field> fields = UDFValueHandler.getDynamicFields(fieldHolder);
            JSONObject jsonObj = inputJSON.getJSONObject(fieldHolder.getName());
            EntityTransformer transformer = fieldHolder.getEntity().getTransformer();
            Iterator iterator = jsonObj.keySet().iterator();
            while (iterator.hasNext()) {
                String key = (String) iterator.next(); //UDF field name
                Object value = null;
                // Explicit JSON null becomes Java null here; later checks with
                // JSONObject.NULL.equals also accept Java null, so both forms reach the same
                // branches.
                if (!jsonObj.isNull(key)) {
                    value = jsonObj.get(key); //UDF field value
                }
                Field udfField = fields.get(key); //UDF Field refered from fields 
                // Keys with no matching UDF definition, and UDFs marked standalone-CRUD, are
                // skipped here without error.
                if ((udfField != null && udfField.isStandaloneCRUD()) || ((udfField == null) || !jsonObj.has(key))) {
                    continue;
                }
                String tableName = udfField.getTableName();
                String columnName = udfField.getColumnName();
                if ((operation == EntityOperation.UPDATE)) {
                    if (!jsonObj.has(key)) {
                        continue;
                    }
                }
                Object valueToSet = value;
                Entity refEntity = udfField.getRefEntity();
                if (udfField.isCollection()) {
                    // A multi-select pick list is stored as one transformed value in the first row
                    // of its table, unlike referenced multi-selects, which use one row per
                    // selected id.
                    if (udfField.isSelectable() && (udfField.getRefEntity() == null)) { // Multi Select Pick List
                        valueToSet = transformer.getValueToStore(udfField, valueToSet);
                        if (dobj.containsTable(tableName)) {
                            Row row = dobj.getFirstRow(tableName);
                            row.set(columnName, valueToSet);
                            dobj.updateRow(row);
                        } else {
                            Row row = new Row(tableName);
                            // A new row is attached through SDPersonalityUtil before its column is
                            // set.
                            SDPersonalityUtil.addChildRowIntoDO(dobj, row); //SDP Personality specific
                            row.set(columnName, valueToSet);
                        }
                    } else { // Multi Select Reference, Multi Select Lookup
                        // Each array element is an EntityBeanObject whose id is the row's column
                        // value. A row is added only when no row with that id is already present,
                        // so ids already stored or repeated in the array add nothing. A null or
                        // absent value is treated as an empty array.
                        JSONArray arr = ((valueToSet == null) || (JSONObject.NULL.equals(valueToSet))) ? new JSONArray() : (JSONArray) valueToSet;
                        for (int i = 0; i < arr.length(); i++) {
                            Object refObj = (Object) arr.opt(i);
                            if (JSONObject.NULL.equals(refObj)) {
                                valueToSet = null;
                            } else {
                                valueToSet = ((EntityBeanObject) refObj).getId();
                            }
                            Column col = Column.getColumn(tableName, columnName);
                            Criteria crit = new Criteria(col, valueToSet, 0);
                            Row row = dobj.getRow(tableName, crit);
                            if (row == null) {
                                row = new Row(tableName);
                                SDPersonalityUtil.addChildRowIntoDO(dobj, row); // SDP Personality specific
                                row.set(columnName, valueToSet);
                                dobj.updateRow(row);
                            }
                        }
                        // The whole array, empty or not, goes to JSONDOConverter.handleDelete
                        // together with the field and DataObject.
                        JSONDOConverter.handleDelete(arr, udfField, dobj);
                    }
                    // Collection rows are already written, so the shared single-row write below
                    // must be skipped.
                    continue;
                } else {
                    if (refEntity != null) {				// Reference, Lookup, Subform
                        if (JSONObject.NULL.equals(valueToSet)) {
                            valueToSet = null;
                        } else {
                            EntityBeanObject refEntityData = (EntityBeanObject) valueToSet;
                            // With add-ref-entity set to "after", the referenced record is also
                            // queued as a sub-request: an add when it has no id, otherwise an
                            // update. If the row already holds a different id, a delete is queued
                            // for that old id; for example, stored 10 with input id 12 queues an
                            // update of 12 and a delete of 10.
                            if (udfField.isAddRefEntityEnabled() && "after".equals(udfField.getAddRefEntity())) {
                                InputData refEntityInputData = null;
                                if (refEntityData.getId() == null) {
                                    refEntityInputData = new InputData((EntityBeanObject) valueToSet, refEntity, (Long) null, apiRequest.requestPolicy.fromClient);
                                    apiRequest.addSubRequest(udfField, refEntityInputData, false);
                                } else {
                                    refEntityInputData = new InputData((EntityBeanObject) valueToSet, refEntity, refEntityData.getId(), apiRequest.requestPolicy.fromClient);
                                    apiRequest.addSubRequest(udfField, refEntityInputData, false).operation = EntityOperation.UPDATE;
                                    Long currentValueInDB = (Long) dobj.getFirstValue(udfField.getTableName(), udfField.getColumnName());
                                    if (currentValueInDB != null && !currentValueInDB.equals(refEntityData.getId())) {
                                        refEntityInputData = new InputData(refEntity);
                                        refEntityInputData.setEntityId(currentValueInDB);
                                        apiRequest.addSubRequest(udfField, refEntityInputData, false).operation = EntityOperation.DELETE;
                                    }
                                }
                            }
                            // Only the referenced id is stored in the column, whether or not a
                            // sub-request was queued.
                            valueToSet = refEntityData.getId();
                        }
                    } //Sequence Number 
                    else if (FieldType.SEQUENCE_NUMBER == udfField.getFieldType()) {
                        // Sequence numbers are assigned only on ADD and only for holders without a
                        // UDF module extension; in every other case the key is skipped, so input
                        // never sets a sequence value directly.
                        if ((fieldHolder.getUdfModuleExtension() == null) && (EntityOperation.ADD.equals(apiRequest.operation))) {
                            long existingValue = APIFrameworkUtil.getCurrentSequenceValue(udfField); // current Value in database
                            Long currentValue = null; // Next value to set for given field
                            Object customStartVal = udfField.getConstraintValue(Constraint.FieldConstraint.STARTING_NUM.getConstraintStr()); // Retrieve the value from defined constraint 
                            // A STARTING_NUM constraint takes effect only if it is above the
                            // current sequence value: with start 1000 and current 5, this row gets
                            // 1000 and the stored next value becomes 1001; with current 2000 the
                            // constraint is ignored.
                            if(customStartVal != null) { // check whether the Starting Num constraint value is set, else set default
                                // A non-numeric constraint value makes Long.valueOf throw
                                // NumberFormatException, which propagates to the caller.
                                long startVal = Long.valueOf(customStartVal.toString());
                                if(startVal > existingValue) {
                                    long nextValue = startVal + 1; // Value to be populated for next Row
                                    APIFrameworkUtil.updateNextSequenceValue(udfField, nextValue);
                                    currentValue = startVal;
                                }
                            }
                            if(currentValue == null){
                                currentValue = APIFrameworkUtil.getNextSequenceValue(udfField);
                            }
                            valueToSet = currentValue;
                        } else {
                            continue;
                        }
                    } //Normal Case
                    else if (udfField.getType() != null) {
                        valueToSet = transformer.getValueToStore(udfField, valueToSet);
                    }
                }
                // Single-valued UDFs in the same table share that table's first row: it is updated
                // if present, otherwise created.
                if (dobj.containsTable(tableName)) {
                    Row row = dobj.getFirstRow(tableName);
                    row.set(columnName, valueToSet);
                    dobj.updateRow(row);
                } else {
                    Row row = new Row(tableName);
                    SDPersonalityUtil.addChildRowIntoDO(dobj, row); // SDP Personality specific
                    row.set(columnName, valueToSet);
                }
            }
        }
    }

    /**
     * Retrieve the UDF field information if there is a match
     *
     * @param holder
     * @param fieldName
     * @return
     */
    public static Field getDynamicField(Field holder, String fieldName) {
        // Returns null both when the name is not a UDF of the holder and when loading the UDFs
        // throws; the exception is logged, not rethrown.
        try {
            Map<String, Field> fields = UDFValueHandler.getDynamicFields(holder);
            if (fields.get(fieldName) == null) {
                return null;
            } else {
                return fields.get(fieldName);
            }
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "error while forming dynamic fields..", ex);
        }
        return null;
    }

    /**
     * For Frame work retrieval Add the UDF Table information into Query
     *
     * @param selQuery
     * @param holder
     * @param includeInSelectColumns
     * @throws Exception
     */
    public static void appendTableToQuery(SelectQuery selQuery, Field holder, boolean includeInSelectColumns) throws Exception {
        // Adds every UDF of the holder through the per-field overload below.
        Map<String, Field> fields = UDFValueHandler.getDynamicFields(holder);
        for (Map.Entry<String, Field> fieldEntry : fields.entrySet()) {
            UDFValueHandler.appendTableToQuery(selQuery, holder, fieldEntry.getValue(), includeInSelectColumns);
        }
    }

    /**
     * Append UDF information of GET request based on conditions like
     * isCollection,getRefEntity
     *
     * @param selQuery
     * @param holder
     * @param dynamicField
     * @param includeInSelectColumns
     * @throws Exception
     */
    public static void appendTableToQuery(SelectQuery selQuery, Field holder, Field dynamicField, boolean includeInSelectColumns) throws Exception {
        // A null query is a no-op. Without a request in context, the call is treated as a list GET
        // and collection UDFs are left out.
        if (selQuery != null) {
            APIRequest apiRequest = APIContext.getAPIRequest();
            Boolean isGetList = apiRequest != null ? isGetListOperation(apiRequest) : true; //treated as a list request when apiRequest is null
            if (dynamicField != null) {
                // List GETs do not join collection UDF tables; they are joined only for other
                // requests.
                if (isGetList) {
                    if (dynamicField.isCollection()) {
                        return;
                    }
                }
                String tableName = dynamicField.getTableName();
                List selTableList = selQuery.getTableList();
                if (tableName != null) {
                    // The join is added once per UDF table, so several UDFs stored in one table
                    // share it.
                    if (!selTableList.contains(Table.getTable(tableName))) {
                        Join join = UDFValueHandler.getJoinForDynamicField((DynamicField) dynamicField);
                        selQuery.addJoin(join);
                        if (includeInSelectColumns) {
                            // Select the UDF table PK and the join column
                            Column col = Column.getColumn(join.getReferencedTableName(), join.getReferencedTableColumn(0));
                            String colName = (String) MetaDataUtil.getTableDefinitionByName(tableName).getPrimaryKey().getColumnList().get(0);
                            if (!colName.equals(col.getColumnName())) {
                                selQuery.addSelectColumn(Column.getColumn(join.getReferencedTableName(), colName));
                            }
                            selQuery.addSelectColumn(Column.getColumn(join.getReferencedTableName(), join.getReferencedTableColumn(0)));
                        }
                    }
                    if (includeInSelectColumns) {
                        Entity refEntity = dynamicField.getRefEntity();
                        if (refEntity != null) {
                            // Reference UDFs get partial-data columns from the entity handler for
                            // report requests, or for list GETs whose referenced entity is not
                            // cached. Otherwise only the id column is selected, aliased as
                            // "holder.udf", as for plain UDFs. A null request always takes the
                            // id-only path.
                            if (apiRequest != null && (apiRequest.requestPolicy.fromReport || (UDFValueHandler.isGetListOperation(apiRequest) && !APIFrameworkUtil.isEntityDataCached(refEntity)))) {
                                APIHandler handler = dynamicField.getEntity().getHandlerInstance();
                                ((PreDefaultEntityHandler) handler).addPartialDataColumnsForRefEntity(selQuery, refEntity, dynamicField);
                            } else {
                                selQuery.addSelectColumn(Column.getColumn(dynamicField.getTableName(), dynamicField.getColumnName(), holder.getName() + "." + dynamicField.getName()));
                            }
                        } else if (dynamicField.getTableName() != null && dynamicField.getColumnName() != null) {
                            selQuery.addSelectColumn(Column.getColumn(dynamicField.getTableName(), dynamicField.getColumnName(), holder.getName() + "." + dynamicField.getName()));
                        }
                    }
                }
            }
        }
    }

	/**
	 * Retrieve the join information based on UDF module features support
	 * 
	 * @param dynamicField
	 * @return
	 */
    public static Join getJoinForDynamicField(DynamicField dynamicField) {
        // The entity's identifier column is joined to the UDF table's column of the same name,
        // unless the holder names a UDF template primary key, which is then used on the UDF side.
        Field udfHolder = dynamicField.getUdfHolder();
        Entity entity = udfHolder.getEntity();
        Field identifierField = EntityFields.getIdentifierField(entity); // Module Identifier field
        String pkUDFPKColumn = identifierField.getColumnName();
        if (udfHolder.getUdfTemplateTablePK() != null) {
            pkUDFPKColumn = udfHolder.getUdfTemplateTablePK();
        }
        return new Join(identifierField.getTableName(), dynamicField.getTableName(), new String[]{identifierField.getColumnName()}, new String[]{pkUDFPKColumn}, 1);
    }

    /**
     * A list request is a GET with neither a convenience operation name nor an entity id.
     */
    private static boolean isGetListOperation(APIRequest apiRequest) {
        return EntityOperation.GET.equals(apiRequest.operation) && apiRequest.convenienceOperationName == null && apiRequest.entityId == null;
    }

    /**
     * Initialise UDF Field in object for further process
     *
     * @param udfHolder
     * @return
     * @throws Exception
     */
    public static Map<String, Field> getDynamicFields(Field udfHolder) throws Exception {
        // Empty when no interface implementation exists or it throws ClassNotFoundException; any
        // other exception propagates to the caller.
        Map<String, Field> udfFieldMap = new HashMap<>();
        try {
            if (ApiInterfaceUtil.getApiInterfaceImpl() != null) {
                udfFieldMap = ApiInterfaceUtil.getApiInterfaceImpl().getDynamicFields(udfHolder);
            }
        } catch (ClassNotFoundException cnf) {
        }
        return udfFieldMap;
    }

    /**
     * Verify whether the given value is valid as per the field information
     *
     * @param field
     * @param value
     * @return
     * @throws SDPAPIException
     * @throws Exception
     */
    public static boolean isValidValue(Field field, Object value) throws SDPAPIException, Exception
    {
        // Null is valid only for nullable fields. Non-encrypted values are first converted by the
        // field type, and a conversion failure means invalid. Encrypted values are checked as
        // given.
        if (null != value) {
            Object inputValue = value;

            try {
                if (!field.isEncrypted()) {
                    inputValue = field.getFieldType().valueOf(field, value);
                }
            } catch (Exception e) {
                return false;
            }
            // Fields without allowed values accept any value that converted successfully.
            return field.getAllowedValues() == null || isAllowedValueForPickList(field, inputValue, field.getAllowedValues());
        } else {
            return field.isNullable();
        }
    }

    private static boolean isAllowedValueForPickList(Field field, Object inputVal, JSONArray allowedValues) {
        // Null or blank values pass the pick-list check, so emptiness is governed only by
        // nullability above.
        if ((inputVal == null) || (inputVal == JSONObject.NULL) || inputVal.toString().trim().equals("")) {
            return true;
        }
        Set<String> pickSet = new HashSet();
        for (int i = 0; i < allowedValues.length(); i++) {
            // Allowed entries are objects whose "value" string forms the permitted set.
            pickSet.add(allowedValues.getJSONObject(i).getString("value"));
        }
        if (!field.isCollection()) {
            return pickSet.contains(inputVal);
        }
        // A collection field requires a JSON array whose elements are all allowed and distinct;
        // with allowed {A, B}, ["A", "B"] passes and ["A", "A"] fails at the second A.
        if (!(inputVal instanceof JSONArray)) {
            return false;
        }
        Set<String> values = new HashSet();
        JSONArray array = (JSONArray) inputVal;
        int length = array.length();
        for (int i = 0; i < length; i++) {
            String value = array.optString(i);
            if ((!pickSet.contains(value)) || (values.contains(value))) {
                return false;
            }
            values.add(value);
        }
        return true;
    }

    /**
     * Gathers the UDFs that reference another entity across every UDF holder of the entity, in
     * each holder map's iteration order, and returns them in a new list.
     */
    public static List<Field> getReferEntityUDFFields(Entity entity) throws Exception {
        List<Field> referEntityFields = new ArrayList();
        List<Field> udfHolders = EntityFields.getUDFHolderFields(entity);
        for (Field udfHolder : udfHolders) {
            Map<String, Field> udfFieldsMap = UDFValueHandler.getDynamicFields(udfHolder);
            for (Map.Entry<String, Field> map : udfFieldsMap.entrySet()) {
                if (map.getValue().getRefEntity() != null) {
                    referEntityFields.add(map.getValue());
                }
            }
        }
        return new ArrayList<>(referEntityFields);
    }
}
