package com.calvodex.sdpod.v3api.handlerimpl;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.ListResponse;
import com.calvodex.sdpod.v3api.SDPMetaDataUtil;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.AbstractEntityHandler;
import com.calvodex.sdpod.v3api.handler.EntityTransformer;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.interfaces.ApiInterfaceUtil;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;
import com.calvodex.sdpod.v3api.utils.DButilities;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.calvodex.sdpod.v3api.utils.SDPersonalityUtil;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

public abstract class PreDefaultEntityHandler extends AbstractEntityHandler {

    protected static final Logger LOGGER = Logger.getLogger(PreDefaultEntityHandler.class.getName());

    protected Map<String, String> historyColumns = new HashMap();

    /**
     * The field is looked up by name or by column, depending on the entity, with a dynamic field
     * as fallback. If none is found, the raw name is reported. A transform that throws or returns
     * null keeps the untransformed value.
     */
    protected JSONObject getJSONForDiffRow(String fieldOrColName, Object curVal, Object prevVal) throws Exception {
        EntityTransformer transformer = entity.getTransformer();
        String fieldName = null;
        Field diffField;

        if (entity.isFieldNameInHistoryDiff()) {
            diffField = EntityFields.getFieldByName(entity, fieldOrColName);
        } else {
            diffField = EntityFields.getFieldByColumnName(entity, fieldOrColName);
        }
        if (diffField == null) {
            diffField = APIFrameworkUtil.getDynamicField(fieldOrColName, entity);
        }
        JSONObject diffObj = new JSONObject();
        if (diffField != null) {
            fieldName = diffField.getName();
            if (prevVal != null) {
                Object temp = null;
                try {
                    temp = transformer.getTransformedValue(diffField, prevVal, null);
                } catch (Exception e) {
                } finally {
                    if (temp != null) {
                        prevVal = temp;
                    }
                }
            }
            if (curVal != null) {
                Object temp = null;
                try {
                    temp = transformer.getTransformedValue(diffField, curVal, null);
                } catch (Exception e) {
                } finally {
                    if (temp != null) {
                        curVal = temp;
                    }
                }
            }
            diffObj.put("field", fieldName);
        } else {
            diffObj.put("field", fieldOrColName);
        }

        // JSONObject.NULL keeps the key present; putting a Java null would remove it.
        if (prevVal != null) {
            diffObj.put("previous_value", prevVal);
        } else {
            diffObj.put("previous_value", JSONObject.NULL);
        }
        if (curVal != null) {
            diffObj.put("current_value", curVal);
        } else {
            diffObj.put("current_value", JSONObject.NULL);
        }
        return diffObj;

    }

    /**
     * This hook receives the raw diff row for subclasses; by default the row is ignored.
     */
    protected JSONObject getJSONForDiffRow(String fieldOrColName, Object curVal, Object prevVal, Row row) throws Exception {
        return getJSONForDiffRow(fieldOrColName, curVal, prevVal);
    }

    protected Object transformHistoryDiffRow(Row rowData, String operationName, String fieldOrColumnName, Object previousValue, Object currentValue, boolean isEncrypted) throws Exception {
        return transformHistoryDiffRow(operationName, fieldOrColumnName, previousValue, currentValue, isEncrypted);
    }

    /**
     * Returns a JSONObject with COLUMNNAME, PREV_VALUE and CURRENT_VALUE. getHistoryJSON also
     * accepts a JSONArray of such objects, which splits one diff row into several. Any other
     * return type is dropped.
     */
    protected Object transformHistoryDiffRow(String operationName, String fieldOrColumnName, Object previousValue, Object currentValue, boolean isEncrypted) {
        JSONObject obj = new JSONObject();
        obj.put("COLUMNNAME", fieldOrColumnName);

        try {
            if (isEncrypted) {
                if (previousValue != null) {
                    previousValue = ApiInterfaceUtil.getApiInterfaceImpl().decrypt(previousValue.toString());
                }
                if (currentValue != null) {
                    currentValue = ApiInterfaceUtil.getApiInterfaceImpl().decrypt(currentValue.toString());
                }
            }
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Decrypting failed in history", ex);
        }

        // A null value removes the key, so callers read it back with opt and get null.
        obj.put("PREV_VALUE", previousValue);
        obj.put("CURRENT_VALUE", currentValue);
        return obj;
    }

    protected String transformOperationName(String operationName, DataObject historyDiffDO) {
        return operationName;
    }

    /**
     * String.valueOf yields the text "null" for a null value.
     */
    protected String transformHistoryValue(String hisField, Object val) {

        return String.valueOf(val);
    }

    /**
     * Builds one JSON entry per history row. User objects are cached under "user_partial_data"
     * plus the user id, and entity summaries under the entity name, "_" and the id. Rows that
     * repeat a user or entity therefore reuse one JSONObject instance.
     */
    protected JSONArray getHistoryJSON(DataObject dob, String historyTable, String hisdiff, DataObject historyDiffDO, Long entityId, List<Field> partialFields) throws Exception {
        Iterator<Row> iter = dob.getRows(historyTable);
        JSONArray list = new JSONArray();
        Map<String, JSONObject> partialDataHolder = new HashMap();
        String historyFKColumnName = getHistoryFKColumnName();

        while (iter.hasNext()) {
            Row r = iter.next();
            JSONObject row = new JSONObject();
            String operationName = null;
            Map<String, String> historyCols = getHistoryColumns();
            Iterator<String> hisIter = historyCols.keySet().iterator();
            while (hisIter.hasNext()) {
                String hisField = hisIter.next();
                String colName = historyCols.get(hisField);
                Object val = r.get(colName);

                if (hisField.equals("by")) {
                    if (historyCols.get("by").equals(colName)) {
                        // The cast unboxes, so a null user id in the "by" column throws here.
                        long userId = (long) r.get(historyCols.get("by"));
                        if (partialDataHolder.get("user_partial_data" + userId) != null) {
                            val = partialDataHolder.get("user_partial_data" + userId);
                        } else {
                            val = getPartialObjForHistory(dob, historyTable, colName, r, null);

                            partialDataHolder.put("user_partial_data" + userId, (JSONObject) val);
                        }
                    } else {
                        val = getPartialObjForHistory(dob, historyTable, colName, r, null);
                    }
                } else if (hisField.contains("_entity")) {
                    Entity refEntity = APIFrameworkUtil.getRefEntityInHistory(hisField);
                    hisField = APIFrameworkUtil.getFieldNameForHistory(hisField);
                    val = getPartialObjForHistory(dob, historyTable, colName, r, refEntity);
                } else {
                    val = transformHistoryValue(hisField, val);
                }

                if (hisField.equals("operation")) {
                    operationName = (String) val;
                } else if (hisField.equals("time")) {
                    val = APIFrameworkUtil.getDateTimeObject(val);
                }
                // Null values are left out, but see transformHistoryValue: by default it turns
                // null into the text "null", which is kept.
                if (val != null) {
                    row.put(hisField, val);
                }
            }
            // partialFields is set only when listing without an entity id, so each row can carry a
            // summary of the entity it belongs to.
            if (partialFields != null) {
                Long id = (Long) r.get(historyFKColumnName);
                if (partialDataHolder.get(entity.getName() + "_" + id) != null) {
                    row.put(entity.getName(), partialDataHolder.get(entity.getName() + "_" + id));
                } else {
                    JSONObject tempObj = new JSONObject();
                    for (Field pField : partialFields) {
                        String pFieldTable = pField.getTableName();
                        String pFieldCol = pField.getColumnName();

                        Criteria partialDataCriteria = new Criteria(Column.getColumn(entity.getIdentifierField().getTableName(), entity.getIdentifierField().getColumnName()), r.get(entity.getHistoryFKCol()), 0);
                        Row pRow = dob.getRow(pFieldTable, partialDataCriteria);

                        if (pRow != null) {
                            Object tempVal = pRow.get(pFieldCol);
                            tempObj.put(pField.getName(), APIFrameworkUtil.convertDataType(tempVal));
                        }
                    }
                    // Only a non-empty summary is cached. An id with no matching rows is looked up
                    // again on each history row.
                    if (tempObj.length() > 0) {
                        row.put(entity.getName(), tempObj);
                        partialDataHolder.put(entity.getName() + "_" + id, tempObj);
                    }
                }
            }

            // Keys from ADDITIONAL_INFO replace same-named keys already in the row. A missing,
            // null or unparsable value is skipped silently.
            try {
                JSONObject additionalInfo = new JSONObject(r.get("ADDITIONAL_INFO").toString());
                Iterator keys = additionalInfo.keys();
                while (keys.hasNext()) {
                    String key = keys.next().toString();
                    row.put(key, additionalInfo.get(key));
                }
            } catch (Exception e) {
            }
            // This receives only the diff rows of this history id, or null when no diff table is
            // configured or it returned no rows.
            operationName = transformOperationName(operationName, (historyDiffDO != null && !historyDiffDO.isEmpty() ? historyDiffDO.getDataObject(hisdiff, new Criteria(Column.getColumn(hisdiff, "HISTORYID"), r.get("HISTORYID"), 0)) : null));
            // This is written after ADDITIONAL_INFO is merged, so the operation computed here
            // always wins over one from that JSON.
            row.put("operation", operationName);

            // When diff rows are read, operationName must be non-null, which means
            // getHistoryColumns must map "operation".
            if (historyDiffDO != null && !historyDiffDO.isEmpty()) {
                Iterator<Row> diffiter = historyDiffDO.getRows(hisdiff, r);
                JSONArray diff = null;
                // The check uses contains, so any operation name holding "_add", "_edit" or
                // "_delete" anywhere takes the child branch below. All other operations get a flat
                // per-field diff list.
                if (!operationName.contains("_add") && !operationName.contains("_edit") && !operationName.contains("_delete")) {
                    diff = new JSONArray();
                    while (diffiter.hasNext()) {

                        Row diffrow = diffiter.next();
                        String colName = (String) diffrow.get("COLUMNNAME");
                        Object prevVal = diffrow.get("PREV_VALUE");
                        Object curVal = diffrow.get("CURRENT_VALUE");
                        List<String> columns = diffrow.getColumns();
                        boolean isEncrypted = false;
                        if (columns.contains("ISENCRYPTED") && diffrow.get("ISENCRYPTED") != null) {
                            isEncrypted = (boolean) diffrow.get("ISENCRYPTED");
                        }
                        Object transformedObj = transformHistoryDiffRow(diffrow, operationName, colName, prevVal, curVal, isEncrypted);

                        if (transformedObj instanceof JSONObject) {
                            // The argument order here is current then previous, which is the
                            // reverse of the FieldDiff constructor below.
                            JSONObject dr = getJSONForDiffRow(((JSONObject) transformedObj).getString("COLUMNNAME"), ((JSONObject) transformedObj).opt("CURRENT_VALUE"), ((JSONObject) transformedObj).opt("PREV_VALUE"), diffrow);
                            if (dr != null) {
                                diff.put(dr);
                            }

                        } else if (transformedObj instanceof JSONArray) {
                            JSONArray tempArr = (JSONArray) transformedObj;
                            for (int i = 0; i < tempArr.length(); i++) {
                                JSONObject tempObj = tempArr.getJSONObject(i);
                                JSONObject dr = getJSONForDiffRow(tempObj.getString("COLUMNNAME"), tempObj.opt("CURRENT_VALUE"), tempObj.opt("PREV_VALUE"), diffrow);
                                if (dr != null) {
                                    diff.put(dr);
                                }
                            }
                        }
                    }
                } else {
                    List<FieldDiff> differingValues = new ArrayList();
                    while (diffiter.hasNext()) {
                        Row diffrow = diffiter.next();
                        String colName = (String) diffrow.get("COLUMNNAME");
                        Object prevVal = diffrow.get("PREV_VALUE");
                        Object curVal = diffrow.get("CURRENT_VALUE");
                        List<String> columns = diffrow.getColumns();
                        boolean isEncrypted = false;
                        if (columns.contains("ISENCRYPTED") && diffrow.get("ISENCRYPTED") != null) {
                            isEncrypted = (boolean) diffrow.get("ISENCRYPTED");
                        }
                        Object transformedObj = transformHistoryDiffRow(diffrow, operationName, colName, prevVal, curVal, isEncrypted);

                        if (transformedObj instanceof JSONObject) {
                            // FieldDiff takes previous before current.
                            FieldDiff fDiff = new FieldDiff(((JSONObject) transformedObj).getString("COLUMNNAME"), ((JSONObject) transformedObj).opt("PREV_VALUE"), ((JSONObject) transformedObj).opt("CURRENT_VALUE"));
                            differingValues.add(fDiff);

                        } else if (transformedObj instanceof JSONArray) {
                            JSONArray tempArr = (JSONArray) transformedObj;
                            for (int i = 0; i < tempArr.length(); i++) {
                                JSONObject tempObj = tempArr.getJSONObject(i);
                                FieldDiff fDiff = new FieldDiff(tempObj.getString("COLUMNNAME"), tempObj.opt("PREV_VALUE"), tempObj.opt("CURRENT_VALUE"));
                                differingValues.add(fDiff);
                            }
                        }
                    }

                    // operation names look like "<entity>_<action>"; the diff is built by the child entity's handler
                    int index = operationName.lastIndexOf('_');
                    // The index is never -1 here, because this branch requires an underscore. For
                    // example, "note_delete" gives the child entity name "note".
                    String childEntityName = operationName.substring(0, index);
                    Entity childEntity = Entity.getByName(childEntityName);
                    if (childEntity != null && childEntity.getHandlerInstance() instanceof PreDefaultEntityHandler) {
                        diff = ((PreDefaultEntityHandler) childEntity.getHandlerInstance()).getJSONForHistoryDiff(operationName, differingValues);
                    } else {
                        diff = this.getJSONForHistoryDiff(operationName, differingValues);

                    }
                }
                row.put("diff", diff);
            }

            list.put(transformHistoryJson(row, r));
        }
        return list;
    }

    /**
     * By default this is the identifier column name, and it keys the entity summary cache.
     */
    protected String getHistoryFKColumnName() {
        return this.entity.getIdentifierField().getColumnName();
    }

    protected JSONObject transformHistoryJson(JSONObject historyJson, Row rowData) throws Exception {
        return historyJson;
    }

    /**
     * By default only the id is set; the DataObject is not read.
     */
    protected JSONObject getUserObject(DataObject dobj, Long userId) throws Exception {
        JSONObject obj = new JSONObject();
        obj.put("id", userId);
        return obj;
    }

    /**
     * For the "by" column this returns the user object. Otherwise refEntity must be given, and the
     * result is null when its main-table row is absent. Fields without a table are skipped, and
     * non-null values are stringified.
     */
    protected JSONObject getPartialObjForHistory(DataObject dobj, String historyTable, String historyCol, Row historyRow, Entity refEntity) throws Exception {
        JSONObject obj = new JSONObject();
        Map<String, String> historyCols = getHistoryColumns();
        if (historyCols.containsKey("by") && historyCols.get("by").equals(historyCol)) {
            Long userId = (Long) historyRow.get(historyCols.get("by"));
            obj = getUserObject(dobj, userId);
        } else {
            Field refEntityIdField = EntityFields.getIdentifierField(refEntity);
            Row row = dobj.getRow(refEntityIdField.getTableName(), historyRow);
            if (row == null) {
                return null;
            }
            List<Field> partialFields = EntityFields.getPartialFields(refEntity);
            for (Field field : partialFields) {
                if (field.getTableName() != null) {
                    Object val = row.get(field.getColumnName());
                    obj.put(field.getName(), val != null ? String.valueOf(val) : val);
                }
            }
        }
        return obj;
    }

    @Deprecated
    protected void modifyHistoryUserQuery(Map historyColumns, SelectQuery query) {
    }

    /**
     * For each history column that references an entity, this joins that entity's main table and
     * selects its partial columns. getPartialObjForHistory can then read them from the same
     * DataObject.
     */
    @Deprecated
    protected final void modifyHistoryQuery(SelectQuery query) {

        String historyTable = entity.getHistoryTable();
        Map<String, String> historyColumns = getHistoryColumns();
        Iterator<String> iter = historyColumns.keySet().iterator();
        while (iter.hasNext()) {
            String historyField = iter.next();
            Entity refEntity = APIFrameworkUtil.getRefEntityInHistory(historyField);
            if (refEntity != null) {
                Field refEntityIdField = EntityFields.getIdentifierField(refEntity);
                String refEntityMainTable = refEntityIdField.getTableName();
                String[] historyColumn = {historyColumns.get(historyField)};
                String[] refEntityJoinCol = {refEntityIdField.getColumnName()};
                Table table = Table.getTable(refEntityMainTable);
                // A table already in the query is not joined again, so only the first history
                // column referencing a given table gets a join.
                if (!query.getTableList().contains(table)) {
                    query.addJoin(new Join(historyTable, refEntityMainTable, historyColumn, refEntityJoinCol, 1));
                }
                List<Field> partialFields = EntityFields.getPartialFields(refEntity);
                for (Field field : partialFields) {
                    if (field.getTableName() != null) {
                        query.addSelectColumn(Column.getColumn(field.getTableName(), field.getColumnName()));
                    }
                }
            }
        }

        if (historyColumns.containsKey("by")) {
            modifyHistoryUserQuery(historyColumns, query);
        }
    }

    /**
     * Paging runs in two passes. The first query pages over distinct HISTORYID values, and the
     * second loads every column and diff row for just those ids. Diff rows multiply the joined
     * rows per history, so paging the joined query directly would cut a history's diffs apart.
     */
    protected ListResponse handleHistoryGet(ListInfo input, Long entityId, NavigationInfo navigationInfo) {
        EntityMessages messages = new EntityMessages();
        ListResponse response = null;

        try {
            String historyTable = entity.getHistoryTable();
            String hisdiff = entity.getHistoryDiffTable();
            Field field = EntityFields.getIdentifierField(entity);
            List<String> tlist = new ArrayList<>();
            tlist.add(historyTable);
            if (hisdiff != null && !"".equals(hisdiff)) {
                tlist.add(hisdiff);
            }
            SelectQuery histIdQuery = SDPMetaDataUtil.getSelectQueryWithoutSelectColumns(tlist);
            histIdQuery.addSelectColumn(Column.getColumn(historyTable, "HISTORYID").distinct());
            Criteria c = null;
            if (entityId != null) {
                c = new Criteria(Column.getColumn(historyTable, entity.getHistoryFKCol()), entityId, 0);
            }
            Criteria histC = getHistoryFilterCriteria(input, entityId, navigationInfo);
            c = APIFrameworkUtil.mergeCriteria(c, histC);
            if (c != null) {
                histIdQuery.setCriteria(c);
            }
            Range range = getRange(input, true);
            histIdQuery.setRange(range);
            // The sort is applied in both queries, because the second query is not ordered by the
            // id list from the first.
            if (input.getSortField() != null) {
                String histColName = this.getHistoryColmnName(input.getSortField());
                if (histColName != null) {
                    histIdQuery.addSortColumn(new SortColumn(Column.getColumn(historyTable, histColName), input.isAscending()));
                }
            }
            List<Object[]> resultObj = DButilities.getInstance().executeAndGetValueFromDB(histIdQuery, false);
            Iterator<Object[]> idRows = resultObj.iterator();
            // An empty page returns at once with zero rows and no more rows, which skips the
            // detail query.
            if (resultObj.size() == 0) {
                return new ListResponse("history", new JSONArray(), input, messages, 0, false);
            }
            Long[] histIds = new Long[resultObj.size()];
            int i = 0;
            while (idRows.hasNext()) {
                // Going through String accepts whatever numeric type the driver returns.
                histIds[i++] = Long.parseLong(String.valueOf(idRows.next()[0]));
            }
            Criteria histIDSCriteria = new Criteria(Column.getColumn(historyTable, "HISTORYID"), histIds, 8);

            tlist.add(field.getTableName());
            SelectQuery histDiffQuery = getHistoryDiffSelectQuery(entity);
            histDiffQuery.addSelectColumn(Column.getColumn(historyTable, "*"));
            if (hisdiff != null && !"".equals(hisdiff)) {
                histDiffQuery.addSelectColumn(Column.getColumn(hisdiff, "*"));
            }

            modifyHistoryQuery(histDiffQuery);
            List<Field> partialFields = null;
            // Partial columns of the entity itself are needed only when no entity id narrows the
            // listing.
            if (entityId == null) {
                partialFields = EntityFields.getPartialFields(entity);
                for (Field pField : partialFields) {
                    if (!pField.getTableName().equals(field.getTableName())) {
                        tlist.add(pField.getTableName());
                    }
                    histDiffQuery.addSelectColumn(Column.getColumn(pField.getTableName(), pField.getColumnName()));
                }
            }
            Criteria origCriteria = histDiffQuery.getCriteria();
            origCriteria = APIFrameworkUtil.mergeCriteria(origCriteria, histIDSCriteria);
            if (origCriteria != null) {
                histDiffQuery.setCriteria(origCriteria);
            }

            if (input.getSortField() != null) {
                String histColName = this.getHistoryColmnName(input.getSortField());
                if (histColName != null) {
                    histDiffQuery.addSortColumn(new SortColumn(Column.getColumn(historyTable, histColName), input.isAscending()));
                }
            }

            // The same DataObject serves as the diff source when a diff table exists. Otherwise
            // diff processing is skipped.
            DataObject dob = DataAccessUtil.getInstance().get(histDiffQuery);
            DataObject historyDiffDO = null;
            if (hisdiff != null && !"".equals(hisdiff)) {
                historyDiffDO = dob;
            }
            JSONArray list = getHistoryJSON(dob, historyTable, hisdiff, historyDiffDO, entityId, partialFields);
            try {
                // a full page means more rows exist; the extra last row is dropped
                int limit = range.getNumberOfObjects();
                int historyRowCount = list.length();
                boolean hasMoreRows = false;
                // This relies on one list entry per history row. For example, a limit of 11 with
                // 11 entries returns 10 and flags more rows.
                if (historyRowCount == limit) {
                    hasMoreRows = true;
                    list.remove(historyRowCount - 1);
                    historyRowCount--;
                }
                response = new ListResponse("history", list, input, messages, historyRowCount, hasMoreRows);
                if (input.getTotalCount()) {
                    long total = getTotalCount(histIdQuery, Column.getColumn(historyTable, "HISTORYID").distinct());
                    response.setTotalCount(total);
                }
            } catch (Exception e) {
                LOGGER.log(Level.SEVERE, e.getMessage(), e);
            }
        } catch (Exception ex) {
            // Earlier failures yield an empty list, with the error recorded in messages.
            response = new ListResponse("history", new JSONArray(), input, messages, 0, false);
            messages.addFailure(ex);
        }

        return response;
    }

    /**
     * Starts from the entity's main table. When no join to the history table is known, it joins on
     * the FK column, assuming the same name on both sides. The diff table is joined only when one
     * is configured.
     */
    private SelectQuery getHistoryDiffSelectQuery(Entity entity) throws Exception {
        String historyTable = entity.getHistoryTable();
        String historyDiffTable = entity.getHistoryDiffTable();
        Field idField = EntityFields.getIdentifierField(entity);
        String historyFkCol = entity.getHistoryFKCol();
        SelectQuery historyDiffQuery = new SelectQueryImpl(Table.getTable(idField.getTableName()));
        Join historyTableJoin = SDPersonalityUtil.getJoinBetweenTwoTables(idField.getTableName(), historyTable);
        if (historyTableJoin == null) {
            historyDiffQuery.addJoin(new Join(idField.getTableName(), historyTable, new String[]{historyFkCol}, new String[]{historyFkCol}, 1));
        } else {
            historyDiffQuery.addJoin(historyTableJoin);
        }
        if (historyDiffTable != null) {
            historyDiffQuery.addJoin(SDPersonalityUtil.getJoinBetweenTwoTables(historyTable, historyDiffTable));
        }
        return historyDiffQuery;
    }

    /**
     * Returns no extra filter by default. The result is merged with the entity id criterion.
     */
    public Criteria getHistoryFilterCriteria(ListInfo input, Long entityId, NavigationInfo navigationInfo) throws Exception {

        return null;
    }

    protected JSONObject getAdditionalInfoForHistory(Long entityId) throws Exception {
        return null;
    }


    private boolean isCollectionValueDiffers(ArrayList oldList, ArrayList newList) {
        Object temp;
        Iterator oldlistIterator = oldList.iterator();
        while (oldlistIterator.hasNext()) {
            temp = oldlistIterator.next();
            if (!newList.contains(temp)) {
                return true;
            }
        }
        Iterator newlistIterator = newList.iterator();
        while (newlistIterator.hasNext()) {
            temp = newlistIterator.next();
            if (!oldList.contains(temp)) {
                return true;
            }
        }
        return false;
    }

    public void applyScopingRulesForSelectQuery(SelectQuery query, APIRequest apiRequest) throws Exception {}
}
