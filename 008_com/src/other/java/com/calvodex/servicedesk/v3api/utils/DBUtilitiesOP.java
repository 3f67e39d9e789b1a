/*
 * Runs select queries and turns the result set into a count, a list of rows or a map of rows by
 * key. Each method first passes the caller's query to updateHelpdeskCriteria. It then executes the
 * query through SDQueryExecutor with a transformer that reads the DataSet.
 */
package com.calvodex.servicedesk.v3api.utils;

import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.SelectQuery;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.sdpod.v3api.utils.DButilities;
import com.calvodex.servicedesk.utils.SDQueryExecutor;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

public class DBUtilitiesOP extends DButilities {
    private static DBUtilitiesOP dbUtilities = null;
    private static Logger logger = Logger.getLogger(DButilities.class.getName());
    /**
     * Creates the shared instance on first call and reuses it.
     */
    public static DBUtilitiesOP getInstance() {
        if (dbUtilities == null) {
            dbUtilities = new DBUtilitiesOP();
        }
        return dbUtilities;
    }
    @Override
    public long executeAndGetCountFromDB(SelectQuery sqImpl, final int col) throws Exception {
        MDHSettings.getInstance().updateHelpdeskCriteria(sqImpl);
        return (Long) SDQueryExecutor.execQuery(sqImpl, new SDQueryExecutor.SDDataSetTransformer<Long>() {
            @Override
            public Long transform(DataSet ds) throws SQLException {
                Long value = 0L;
                // Reads only the first row; no rows or a null value yields 0. The value is parsed
                // from its string form, so an Integer 42 becomes "42" and then 42L, while a value
                // such as "4.5" would throw NumberFormatException.
                if (ds.next() && ds.getValue(col) != null) {
                    value = Long.parseLong(ds.getValue(col) + "");
                }
                return value;
            }
        });
    }

    @Override
    public List<Object[]> executeAndGetValueFromDB(SelectQuery sqImpl, boolean withHeader) throws Exception {
        MDHSettings.getInstance().updateHelpdeskCriteria(sqImpl);
        return (List<Object[]>) SDQueryExecutor.execQuery(sqImpl, new SDQueryExecutor.SDDataSetTransformer<ArrayList<Object[]>>() {
            @Override
            public ArrayList<Object[]> transform(DataSet ds) throws SQLException {
                ArrayList<Object[]> list = new ArrayList<>();
                Object[] row = null;
                int colCount = ds.getColumnCount();
                // With withHeader, the first array holds the column names, so data rows start at
                // index 1 of the list.
                if (withHeader) {
                    row = new Object[colCount];
                    for (int i = 0; i < colCount; i++) {
                        row[i] = ds.getColumnName(i + 1);
                    }
                    list.add(row);
                }
                // DataSet columns are read by 1-based position while the arrays are 0-based, hence
                // i + 1.
                while (ds.next()) {
                    row = new Object[colCount];
                    for (int i = 0; i < colCount; i++) {
                        row[i] = ds.getValue(i + 1);
                    }
                    list.add(row);
                }
                return list;
            }
        });
    }

    /**
     * Returns rows in query order, keyed by the value of pkColumnName. pkColumnName must match a
     * result column name exactly, and that column must hold Long values, or the lookup of
     * row[pkColumnIndex] fails.
     */
    public Map<Long, Object[]> executeAndGetValueFromDB(SelectQuery sqImpl, String pkColumnName) throws Exception {
        MDHSettings.getInstance().updateHelpdeskCriteria(sqImpl);
        return (Map<Long, Object[]>) SDQueryExecutor.execQuery(sqImpl, new SDQueryExecutor.SDDataSetTransformer<LinkedHashMap<Long, Object[]>>() {
            @Override
            public LinkedHashMap<Long, Object[]> transform(DataSet ds) throws SQLException {
                LinkedHashMap<Long, Object[]> dataMap = new LinkedHashMap<>();
                Object[] row = null;
                int pkColumnIndex = -1;
                int colCount = ds.getColumnCount();
                row = new Object[colCount];
                for (int i = 0; i < colCount; i++) {
                    String colName = ds.getColumnName(i + 1);
                    row[i] = colName;
                    if (pkColumnName.equals(colName)) {
                        pkColumnIndex = i;
                    }
                }
                // The header row is stored under key 0
                dataMap.put(0L, row);
                while (ds.next()) {
                    row = new Object[colCount];
                    for (int i = 0; i < ds.getColumnCount(); i++) {
                        row[i] = ds.getValue(i + 1);
                    }
                    // A repeated key replaces the earlier row in place, and a key of 0 would
                    // replace the header row.
                    Long pkVal = (Long) row[pkColumnIndex];
                    dataMap.put(pkVal, row);
                }
                return dataMap;
            }
        });
    }
}
