package com.calvodex.servicedesk.utils;

import java.sql.SQLException;
import java.util.LinkedHashMap;

import com.adventnet.ds.query.DataSet;

/**
 * The rows of a query's result by their key, the column selected under the alias "id" (else the
 * first column), each row's values by column name, in the result's order.
 */
public class HashDSTransformer implements SDQueryExecutor.SDDataSetTransformer<LinkedHashMap<Long, RowMap<String, Object>>> {

    private static final HashDSTransformer TRANSFORMER = new HashDSTransformer();

    public static HashDSTransformer getTransformer() {
        return TRANSFORMER;
    }

    @Override
    public LinkedHashMap<Long, RowMap<String, Object>> transform(DataSet ds) throws SQLException {
        LinkedHashMap<Long, RowMap<String, Object>> rows = new LinkedHashMap<>();
        int count = ds.getColumnCount();
        while (ds.next()) {
            RowMap<String, Object> row = new RowMap<>();
            for (int i = 1; i <= count; i++) {
                row.put(ds.getColumnName(i), ds.getValue(i));
            }
            Object key = row.get("id");
            if (key == null && count > 0) {
                key = ds.getValue(1);
            }
            rows.put(key == null ? null : ((Number) key).longValue(), row);
        }
        return rows;
    }
}
