package com.calvodex.servicedesk.v3api.utils;

import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.SelectQuery;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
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
	/**
	 * Logs under the parent DButilities name, not this class.
	 */
	private static Logger logger = Logger.getLogger(DButilities.class.getName());

	public static DBUtilitiesOP getInstance() {
		if (dbUtilities == null) {
			dbUtilities = new DBUtilitiesOP();
		}
		return dbUtilities;
	}

	/**
	 * Gets the aggregate function values from the database
	 *
	 * @param sqImpl Select query containing an aggregate function in SELECT clause
	 * @param col SELECT query column index for which the value has to be fetched
	 * @return Value of an aggregate function
	 * @throws Exception none
	 *
	 * @see DBUtilitiesOP#executeAndGetValueFromDB(SelectQuery sqImpl, boolean withHeader)
 	 */
	@SuppressWarnings("deprecation")
	@Override
    public long executeAndGetCountFromDB(SelectQuery sqImpl, int col) throws Exception {
        APIRequest apiRequest = APIContext.getAPIRequest();
        // Helpdesk criteria are skipped only when a request has list info asking for a total count
        // and its convenience operation is not "_total_count". With no API request, as outside an
        // API call, they are always applied.
        if (apiRequest == null || apiRequest.inputData.getListInfo() == null || !apiRequest.inputData.getListInfo().getTotalCount() || "_total_count".equals(apiRequest.convenienceOperationName) ) {
            MDHSettings.getInstance().updateHelpdeskCriteria(sqImpl);
        }
        return SDQueryExecutor.execQuery(sqImpl, new SDQueryExecutor.SDDataSetTransformer<Long>() {
             @Override
             public Long transform(DataSet ds) throws SQLException {
                 Long value = 0L;
                 // Only the first row is read. No rows, or a null value, gives 0.
                 if (ds.next() && ds.getValue(col) != null) {
                     // Goes through the value's string form, e.g. Integer 12 becomes "12", then
                     // 12L. A non-integral value such as "2.5" throws NumberFormatException.
                     value = Long.parseLong("" + String.valueOf(ds.getValue(col)));
                 }
                 return value;
           }
        });
    }




	/**
	 * Gets the data from the database for the given SelectQuery and converts it into a List of Object array
	 *
	 * @param sqImpl Select query
	 * @param withHeader {@code true}, if the ArrayList has to contain column names as a row, {@code false} otherwise
	 * @return List of Object array containing the values from the database
	 * @throws Exception none
	 *
	 * @see DBUtilitiesOP#executeAndGetValueFromDB(SelectQuery sqImpl, String pkColumnName)
	 * @see DBUtilitiesOP#executeAndGetCountFromDB(SelectQuery sqImpl, int col)
	 */	
	@SuppressWarnings("deprecation")
	@Override
	public List<Object[]> executeAndGetValueFromDB(SelectQuery sqImpl, boolean withHeader) throws Exception {
		// Unlike the count query, helpdesk criteria are always applied here.
		MDHSettings.getInstance().updateHelpdeskCriteria(sqImpl);
		return SDQueryExecutor.execQuery(sqImpl, new SDQueryExecutor.SDDataSetTransformer<ArrayList<Object[]>>() {
			@Override
			public ArrayList<Object[]> transform(DataSet ds) throws SQLException {
				ArrayList<Object[]> list = new ArrayList<>();
				int colCount = ds.getColumnCount();
				if (withHeader) {
					Object[] row = new Object[colCount];
					for (int i=0; i<colCount; i++) {
						// DataSet columns are 1-based and the row array is 0-based.
						row[i] = ds.getColumnName(i+1);
					}
					list.add(row);
				}
				while (ds.next()) {
					Object[] row = new Object[colCount];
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
	 * Gets the data from the database for the given SelectQuery and converts it into a Map
	 *
	 * @param sqImpl Select query
	 * @param pkColumnName Table's Primary key column name
	 * @return Map containing the key and value as Primary key column value and the row values respectively; key 0 holds the column names
	 * @throws Exception none
	 *
	 * @see DBUtilitiesOP#executeAndGetValueFromDB(SelectQuery sqImpl, boolean withHeader)
	 */
	@SuppressWarnings("deprecation")
	public Map<Long, Object[]> executeAndGetValueFromDB(SelectQuery sqImpl, String pkColumnName) throws Exception {
		MDHSettings.getInstance().updateHelpdeskCriteria(sqImpl);
		return SDQueryExecutor.execQuery(sqImpl, new SDQueryExecutor.SDDataSetTransformer<LinkedHashMap<Long, Object[]>>() {
			@Override
			public LinkedHashMap<Long, Object[]> transform(DataSet ds) throws SQLException {
				LinkedHashMap<Long, Object[]> dataMap = new LinkedHashMap<>();
				int pkColumnIndex = -1;
				int colCount = ds.getColumnCount();
				// This header row is stored under key 0. A data row whose primary key is 0
				// replaces it.
				Object[] row = new Object[colCount];

				for (int i=0; i<colCount; i++) {
					String colName = ds.getColumnName(i +1);
					row[i] = colName;
					// If no column matches, pkColumnIndex stays -1 and the first data row throws
					// ArrayIndexOutOfBoundsException. A result with no rows returns only the
					// header.
					if(pkColumnName.equals(colName)) {
						pkColumnIndex = i;
					}
				}
				dataMap.put(0L, row);
				while (ds.next()) {
					// A fresh array is needed per row because the map keeps each array by
					// reference.
					row = new Object[colCount];
					for (int i = 0; i < ds.getColumnCount(); i++) {
						row[i] = ds.getValue(i + 1);
					}
					// The key column must hold Long values, or this throws ClassCastException. A
					// repeated key replaces the earlier row but keeps its original position in the
					// map.
					Long pkVal = (Long) row[pkColumnIndex];
					dataMap.put(pkVal, row);
				}
				return dataMap;
			}
		});
	}
}
