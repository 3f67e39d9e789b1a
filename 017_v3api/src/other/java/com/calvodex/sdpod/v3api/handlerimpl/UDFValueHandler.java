/*
 * Static helpers for user-defined fields grouped under a holder field. fillDOWithUDFValues copies
 * the holder's nested JSON values into one row per UDF table in a DataObject. appendTableToQuery
 * joins UDF tables into a select query and can select their columns under holder-qualified
 * aliases. Field definitions come from getDynamicFields, which delegates to the API interface
 * implementation. The key column is the entity identifier's column unless the holder names a
 * template table PK.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.JSONDOConverter;
import com.calvodex.sdpod.v3api.entity.DynamicField;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.EntityTransformer;
import com.calvodex.sdpod.v3api.interfaces.ApiInterfaceUtil;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class UDFValueHandler {

    private static final Logger LOGGER = Logger.getLogger(JSONDOConverter.class.getName());

    public static void fillDOWithUDFValues(Field fieldHolder, JSONObject inputJSON, DataObject dObj, Object pkValue, boolean isBulkEdit, EntityOperation operation) throws Exception {
        // When the holder is absent from the input, the DataObject is left untouched.
        if (inputJSON.has(fieldHolder.getName())) {

            Map<String, Field> fields = getDynamicFields(fieldHolder);
            Field identifierField = EntityFields.getIdentifierField(fieldHolder.getEntity());

            JSONObject jsonObj = inputJSON.getJSONObject(fieldHolder.getName());

            EntityTransformer transformer = fieldHolder.getEntity().getTransformer();
            for (Iterator iterator = jsonObj.keySet().iterator(); iterator.hasNext();) {
                String key = (String) iterator.next();
                Object value = null;
                // Both JSON null and a missing value become Java null before transformation.
                if (jsonObj.get(key) != null && jsonObj.get(key) != JSONObject.NULL) {
                    value = jsonObj.get(key);
                }
                // Keys that match no dynamic field are ignored.
                Field udfField = fields.get(key);
                if (udfField != null && (jsonObj.has(key))) {
                    String udfTblName = udfField.getTableName();
                    String columnName = udfField.getColumnName();
                    String pkColumn = identifierField.getColumnName();
                    String defValue = ((DynamicField) udfField).getDefaultValue();
                    //to support udf columns in different table than default
                    if (fieldHolder.getUdfTemplateTablePK() !=  null) {
                        pkColumn =  fieldHolder.getUdfTemplateTablePK();
                    }

                    if (operation == EntityOperation.UPDATE && !jsonObj.has(key)) {
                        continue;
                    }
                    Row udfRow = null;
                    // Fields in the same table share one row. The first row is reused, and
                    // otherwise a new row keyed by pkValue is added so it links to the parent
                    // record.
                    if (dObj.containsTable(udfTblName)) {
                        udfRow = dObj.getFirstRow(udfTblName);
                    } else if (udfRow == null) {
                        udfRow = new Row(udfTblName);
                        udfRow.set(pkColumn, pkValue);
                        dObj.addRow(udfRow);
                    }
                    Object udfVal = jsonObj.has(key) ? value : defValue;
                    // The entity's transformer converts the value into its stored form before it
                    // is written.
                    udfVal = transformer.getValueToStore(udfField, udfVal);
                    udfRow.set(columnName, udfVal);
                    dObj.updateRow(udfRow);
                }
            }
        }
    }

    /**
     * Returns null both for an unknown name and when loading fails (the failure is logged as
     * SEVERE), so callers cannot tell the two cases apart.
     */
    public static Field getDynamicField(Field holder, String fieldName) {
        try {
            Map<String, Field> fields = getDynamicFields(holder);
            if (fields.get(fieldName) == null) {
                return null;
            } else {
                return fields.get(fieldName);
            }
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "error while forming dynamic fields..", ex);
            return null;
        }
    }

    public static void appendTableToQuery(SelectQuery selQuery, Field holder, boolean includeInSelectColumns) throws Exception {
        Map<String, Field> fields = getDynamicFields(holder);

        // Each table is joined only once because the per-field overload checks the query's table
        // list first.
        for (Map.Entry<String, Field> fieldEntry : fields.entrySet()) {
            appendTableToQuery(selQuery, holder, fieldEntry.getValue(), includeInSelectColumns);
        }
    }

    public static void appendTableToQuery(SelectQuery selQuery, Field holder, Field dynamicField, boolean includeInSelectColumns) {
        // A null query or a null dynamic field makes this a no-op.
        if (selQuery != null) {
            Entity entity = holder.getEntity();
            Field identifierField = EntityFields.getIdentifierField(entity);
            if (dynamicField != null) {
                String tableName = dynamicField.getTableName();
                List selTableList = selQuery.getTableList();

                String pkUDFPKColumn = identifierField.getColumnName();

                // The join and the key column are added only the first time a UDF table appears in
                // the query.
                if (!selTableList.contains(Table.getTable(tableName))) {
                    //to support udf columns in different table than default
                    if (holder.getUdfTemplateTablePK() !=  null) {
                        pkUDFPKColumn =  holder.getUdfTemplateTablePK();
                    }

                    // left join so rows without UDF values are kept
                    Join join = new Join(identifierField.getTableName(), tableName, new String[]{identifierField.getColumnName()}, new String[]{pkUDFPKColumn}, 1);
                    selQuery.addJoin(join);

                    if (includeInSelectColumns) {
                        selQuery.addSelectColumn(Column.getColumn(tableName, pkUDFPKColumn));
                    }
                }

                if (includeInSelectColumns) {
                    // The alias is the holder name, a dot, and the field name, so holder "udf" and
                    // field "txt1" give "udf.txt1".
                    selQuery.addSelectColumn(Column.getColumn(tableName, dynamicField.getColumnName(), holder.getName() + "." + dynamicField.getName()));
                }
            }
        }
    }

    public static Map<String, Field> getDynamicFields(Field udfHolder) throws Exception {
        // Each call asks the interface implementation afresh, with no caching here.
        return ApiInterfaceUtil.getApiInterfaceImpl().getDynamicFields(udfHolder);
    }

}
