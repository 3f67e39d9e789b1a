/*
 * Links AI predictions to the module records they concern through two levels of index.
 * addPredictionIndex writes a row in ZIA_Prediction_Index with the prediction name and the
 * module's entity id, then a row in the module's own index table pairing the new ZID with the
 * record's id. The lookups walk that chain back: getAllPredictionDetailsQuery joins a prediction
 * table to every module index table, and getZapIdsForEntity joins it to one. All methods share two
 * static maps, filled once at class load, that name the tables for each module and prediction.
 */
package com.calvodex.servicedesk.sdpai.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.calvodex.servicedesk.v3api.utils.SDModuleUtil;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Ties a prediction to the module's record it was made on: each prediction row holds a ZID, an entry of
 * ZIA_Prediction_Index (the prediction, the module's entity id) whose record id stands in the module's own index
 * table (ZID, ENTITY_ID).
 */
public class ZIAModuleMapper {

    private static final String INDEX_TABLE = "ZIA_Prediction_Index";
    /**
     * Keys are lowercase module names, matched after getModuleMapperTable lowercases its argument;
     * insertion order fixes the order of joins and extra columns in getAllPredictionDetailsQuery.
     */
    private static final Map<String, String> MAPPER_TABLES = new LinkedHashMap<>();
    private static final Map<String, String> PREDICTION_TABLES = new LinkedHashMap<>();
    private static ZIAModuleMapper instance = null;

    static {
        MAPPER_TABLES.put("request", "ZIA_Request_Prediction_Index");
        MAPPER_TABLES.put("change", "ZIA_Change_Prediction_Index");
        MAPPER_TABLES.put("release", "ZIA_Release_Prediction_Index");
        MAPPER_TABLES.put("purchase_order", "ZIA_PO_Prediction_Index");
        MAPPER_TABLES.put("purchase_request", "ZIA_PR_Prediction_Index");
        PREDICTION_TABLES.put("approvalprediction", "ZIA_ApprovalPrediction");
    }

    /**
     * Lazily created singleton; the instance holds no state of its own, and every lookup goes
     * through the static maps.
     */
    public static synchronized ZIAModuleMapper getInstance() {
        if (instance == null) {
            instance = new ZIAModuleMapper();
        }
        return instance;
    }

    /** The module's entity id, which the predictions' MODULEID holds. */
    public long getModuleIdForModule(String module) {
        Long moduleId = SDModuleUtil.getEntityID(module);
        // The result is a primitive long, so an unknown module becomes an IllegalArgumentException
        // here rather than a failure on unboxing.
        if (moduleId == null) {
            throw new IllegalArgumentException("No module " + module);
        }
        return moduleId;
    }

    public String getModuleName(Long moduleId) throws Exception {
        return SDModuleUtil.getEntityNameFromDB(moduleId);
    }

    public String getModuleMapperTable(long moduleId) throws Exception {
        // Resolves the id to its entity name from the database first, so the id must belong to one
        // of the five mapped modules or the lookup below throws.
        return getModuleMapperTable(getModuleName(moduleId));
    }

    /** The module's index table; a module without predictions has none. */
    public String getModuleMapperTable(String module) {
        // Lowercasing lets mixed-case names match, e.g. "Purchase_Order" gives
        // ZIA_PO_Prediction_Index; any module outside the five keys throws.
        String table = MAPPER_TABLES.get(module.toLowerCase());
        if (table == null) {
            throw new IllegalArgumentException("No prediction index for the module " + module);
        }
        return table;
    }

    /** Indexes the module's record for a prediction; the new ZID. */
    public Long addPredictionIndex(String prediction, String module, Long entityId) throws Exception {
        DataObject indexDO = ResourcesUtil.getInstance().constructDataObject();
        Row indexRow = new Row(INDEX_TABLE);
        indexRow.set("PREDICTION", prediction);
        indexRow.set("MODULEID", getModuleIdForModule(module));
        indexDO.addRow(indexRow);
        ResourcesUtil.getInstance().add(indexDO);
        // The ZID is read from the index row after its add, and the mapper row below needs it, so
        // the two adds must stay in this order.
        Long zid = indexRow.getLong("ZID");
        DataObject mapperDO = ResourcesUtil.getInstance().constructDataObject();
        Row mapperRow = new Row(getModuleMapperTable(module));
        mapperRow.set("ZID", zid);
        mapperRow.set("ENTITY_ID", entityId);
        mapperDO.addRow(mapperRow);
        ResourcesUtil.getInstance().add(mapperDO);
        return zid;
    }

    /** The prediction's rows (the given columns) with the record each was made on, from every module's index table. */
    public SelectQuery getAllPredictionDetailsQuery(String prediction, String[] columns) {
        String table = PREDICTION_TABLES.get(prediction);
        SelectQuery query = new SelectQueryImpl(Table.getTable(table));
        for (String column : columns) {
            query.addSelectColumn(Column.getColumn(table, column));
        }
        // Each of the five index tables is left-joined, so a prediction row is kept even where a
        // table has no entry for its ZID; each adds two columns, so with two columns given the
        // query selects 2 + 5×2 = 12.
        for (String mapperTable : MAPPER_TABLES.values()) {
            query.addJoin(new Join(table, mapperTable, new String[]{"ZID"}, new String[]{"ZID"}, QueryConstants.LEFT_JOIN));
            query.addSelectColumn(Column.getColumn(mapperTable, "ZID"));
            query.addSelectColumn(Column.getColumn(mapperTable, "ENTITY_ID"));
        }
        return query;
    }

    /** The ids of the approval predictions made on the module's record. */
    public Object[] getZapIdsForEntity(String module, long entityId) throws Exception {
        String mapperTable = getModuleMapperTable(module);
        String table = PREDICTION_TABLES.get("approvalprediction");
        SelectQuery query = new SelectQueryImpl(Table.getTable(table));
        query.addSelectColumn(Column.getColumn(table, "ID"));
        query.addSelectColumn(Column.getColumn(table, "ZID"));
        // The inner join keeps only predictions indexed in this module's table, and the criteria
        // narrows them to the one record.
        query.addJoin(new Join(table, mapperTable, new String[]{"ZID"}, new String[]{"ZID"}, QueryConstants.INNER_JOIN));
        query.setCriteria(new Criteria(Column.getColumn(mapperTable, "ENTITY_ID"), entityId, QueryConstants.EQUAL));
        DataObject dataObject = ResourcesUtil.getInstance().get(query);
        List<Object> ids = new ArrayList<>();
        // Only each row's ID is collected; a record without predictions gives an empty array.
        Iterator<Row> rows = dataObject.getRows(table);
        while (rows.hasNext()) {
            ids.add(rows.next().get("ID"));
        }
        return ids.toArray();
    }
}
