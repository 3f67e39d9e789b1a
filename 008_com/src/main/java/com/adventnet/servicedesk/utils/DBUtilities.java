package com.adventnet.servicedesk.utils;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Short-hand reads and writes of one table through the data layer: a value, a column's values, the
 * first row or the rows that match a criteria, and a column set on the matching rows.
 */
public class DBUtilities {

	private static final Logger LOGGER = Logger.getLogger(DBUtilities.class.getName());
	private static DBUtilities dbUtilities = null;

	public static synchronized DBUtilities getInstance() {
		if (dbUtilities == null) {
			dbUtilities = new DBUtilities();
		}
		return dbUtilities;
	}

	/**
	 * A connection of the data layer; the purpose is only logged.
	 */
	public Connection getConnection(String purpose) throws SQLException {
		LOGGER.log(Level.FINE, "Connection for: {0}", purpose);
		return RelationalAPI.getInstance().getConnection();
	}

	public void closeConnection(Connection connection) {
		closeQuietly(connection);
	}

	/**
	 * Closes a connection, statement, result set or data set, ignoring null and any failure.
	 */
	public static void closeQuietly(AutoCloseable closeable) {
		if (closeable != null) {
			try {
				closeable.close();
			} catch (Exception e) {
				LOGGER.log(Level.FINE, "Close failed", e);
			}
		}
	}

	public DataObject getRows(SelectQuery selectQuery) throws DataAccessException {
		return DataAccess.get(selectQuery);
	}

	public DataObject getRows(String tableName, Criteria criteria) throws DataAccessException {
		return DataAccess.get(tableName, criteria);
	}

	/**
	 * The matching rows sorted on one column; a count of -1 (or less than 1) returns them all.
	 */
	public DataObject getRows(String tableName, Criteria criteria, String sortColumn, boolean ascending, int count) throws DataAccessException {
		SelectQuery sq = new SelectQueryImpl(Table.getTable(tableName));
		sq.addSelectColumn(Column.getColumn(tableName, "*"));
		sq.setCriteria(criteria);
		sq.addSortColumn(new SortColumn(Column.getColumn(tableName, sortColumn), ascending));
		if (count > 0) {
			sq.setRange(new Range(1, count));
		}
		return DataAccess.get(sq);
	}

	/**
	 * The matching rows with only the given columns (and the table's key) read.
	 */
	public DataObject getSelectedDO(String tableName, Criteria criteria, List<String> columns) throws DataAccessException {
		SelectQuery sq = new SelectQueryImpl(Table.getTable(tableName));
		for (Object key : primaryKey(tableName)) {
			sq.addSelectColumn(Column.getColumn(tableName, (String) key));
		}
		for (String column : columns) {
			Column c = Column.getColumn(tableName, column);
			if (!sq.getSelectColumns().contains(c)) {
				sq.addSelectColumn(c);
			}
		}
		sq.setCriteria(criteria);
		return DataAccess.get(sq);
	}

	public DataObject getSelectedDO(String tableName, Criteria criteria, String... columns) throws DataAccessException {
		return getSelectedDO(tableName, criteria, java.util.Arrays.asList(columns));
	}

	private static List primaryKey(String tableName) throws DataAccessException {
		try {
			return com.adventnet.db.persistence.metadata.util.MetaDataUtil.getTableDefinitionByName(tableName).getPrimaryKey().getColumnList();
		} catch (Exception e) {
			throw new DataAccessException("No primary key for " + tableName, e);
		}
	}

	/**
	 * The first matching row, or null.
	 */
	public Row getTheFirstRow(String tableName, Criteria criteria) throws DataAccessException {
		DataObject dobj = DataAccess.get(tableName, criteria);
		return dobj.containsTable(tableName) ? dobj.getFirstRow(tableName) : null;
	}

	/**
	 * The column's value in the first matching row, or null when no row matches.
	 */
	public Object getResultObject(String tableName, Criteria criteria, String columnName) throws DataAccessException {
		Row row = getTheFirstRow(tableName, criteria);
		return row == null ? null : row.get(columnName);
	}

	public Object getResultObjectPP(String tableName, Criteria criteria, String columnName) throws DataAccessException {
		return getResultObject(tableName, criteria, columnName);
	}

	/**
	 * The column's values in the matching rows, in the order read.
	 */
	public Vector getResultVector(String tableName, Criteria criteria, String columnName) throws DataAccessException {
		Vector values = new Vector();
		Iterator it = DataAccess.get(tableName, criteria).get(tableName, columnName);
		while (it.hasNext()) {
			values.add(it.next());
		}
		return values;
	}

	/**
	 * The value column of the rows whose key column holds one of the keys (in the keys' order; a key no row
	 * holds is left out), among those that match the criteria; with no keys, of every matching row.
	 */
	public Vector getResultVector(String tableName, Criteria criteria, String keyColumn, String valueColumn, Vector keys) throws DataAccessException {
		if (keys == null || keys.isEmpty()) {
			return getResultVector(tableName, criteria, valueColumn);
		}
		Criteria keyCrit = new Criteria(Column.getColumn(tableName, keyColumn), keys.toArray(), 8);
		Hashtable keyToValue = getKeyValueListAsHashtable(tableName, criteria == null ? keyCrit : criteria.and(keyCrit), keyColumn, valueColumn);
		Hashtable byText = new Hashtable();
		for (Object key : keyToValue.keySet()) {
			byText.put(String.valueOf(key), keyToValue.get(key));
		}
		Vector values = new Vector();
		for (Object key : keys) {
			Object value = byText.get(String.valueOf(key).trim());
			if (value != null) {
				values.add(value);
			}
		}
		return values;
	}

	/**
	 * The matching rows as key column value to value column value.
	 */
	public Hashtable getKeyValueListAsHashtable(String tableName, Criteria criteria, String keyColumn, String valueColumn) throws DataAccessException {
		Hashtable table = new Hashtable();
		Iterator it = DataAccess.get(tableName, criteria).getRows(tableName);
		while (it.hasNext()) {
			Row row = (Row) it.next();
			if (row.get(keyColumn) != null && row.get(valueColumn) != null) {
				table.put(row.get(keyColumn), row.get(valueColumn));
			}
		}
		return table;
	}

	/**
	 * Sets the column to the value in every row of the table that matches the criteria.
	 */
	public void updateColumnStatus(String tableName, String columnName, Object value, Criteria criteria) throws DataAccessException {
		UpdateQuery uq = new UpdateQueryImpl(tableName);
		uq.setUpdateColumn(columnName, value);
		uq.setCriteria(criteria);
		DataAccess.update(uq);
	}

	/**
	 * Deletes the rows that match the criteria.
	 */
	public void deleteRecord(Criteria criteria) throws DataAccessException {
		DataAccess.delete(criteria);
	}

	/**
	 * The department of the user, from UserDepartment; null when the user has none.
	 */
	public Long getDepartmentOfRequester(Long userId) throws DataAccessException {
		return (Long) getResultObject("UserDepartment", new Criteria(Column.getColumn("UserDepartment", "USERID"), userId, 0), "DEPTID");
	}
}
