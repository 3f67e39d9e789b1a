/*
 * Runs SelectQuery objects on a connection from RelationalAPI and returns either one long value or
 * all rows as object arrays. Each method closes its DataSet and connection in a finally block
 * through safeClose.
 */
package com.calvodex.sdpod.v3api.utils;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.SelectQuery;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

public class DButilities {

	/**
	 * Created lazily and without synchronization; the instance holds no state.
	 */
	private static DButilities dbUtilities = null;
	private static Logger logger = Logger.getLogger(DButilities.class.getName());

	public static DButilities getInstance() {
		if (dbUtilities == null) {
			dbUtilities = new DButilities();
		}
		return dbUtilities;
	}

	/**
	 * Closes each non-null resource in argument order and swallows any exception, so one failed
	 * close does not stop the rest. Pass null for resources not in use.
	 */
	public static void safeClose(DataSet ds, ResultSet rs, Statement stmt, Connection conn) {
		if (ds != null) {
			try {
				ds.close();
			} catch (Exception e) {
			}
		}
		if (rs != null) {
			try {
				rs.close();
			} catch (Exception e) {
			}
		}
		if (stmt != null) {
			try {
				stmt.close();
			} catch (Exception e) {
			}
		}
		if (conn != null) {
			try {
				conn.close();
			} catch (Exception e) {
			}
		}
	}

	public long executeAndGetCountFromDB(SelectQuery sqImpl, int col) throws Exception {
		Connection c = null;
		DataSet ds = null;
		long value = 0;
		try {
			c = RelationalAPI.getInstance().getConnection();
			ds = RelationalAPI.getInstance().executeQuery(sqImpl, c);
			// Reads column col of the first row only; no row or a null value leaves 0. The value
			// is parsed from its string form, so 42 gives 42L, while text that is not an integer
			// throws NumberFormatException.
			if (ds.next() && ds.getValue(col) != null) {
				value = Long.parseLong(ds.getValue(col) + "");
			}
		} finally {
			safeClose(ds, null, null, c);
		}
		return value;
	}

	public List<Object[]> executeAndGetValueFromDB(SelectQuery sqImpl, boolean withHeader) throws Exception {
		ArrayList<Object[]> toRet = new ArrayList<>();

		Connection c = null;
		DataSet ds = null;

		try {
			c = RelationalAPI.getInstance().getConnection();
			ds = RelationalAPI.getInstance().executeQuery(sqImpl, c);
			int colCount = ds.getColumnCount();

			// With withHeader set, the first array holds the column names, so data rows start at
			// list index 1.
			if (withHeader) {
				Object[] row = new Object[colCount];
				for (int i = 0; i < colCount; i++) {
					row[i] = ds.getColumnName(i + 1);
				}
				toRet.add(row);
			}

			while (ds.next()) {
				Object[] row = new Object[colCount];
				// DataSet columns are read with 1-based indexes, hence i + 1.
				for (int i = 0; i < ds.getColumnCount(); i++) {
					row[i] = ds.getValue(i + 1);
				}
				toRet.add(row);
			}

		} finally {
			safeClose(ds, null, null, c);
		}
		return toRet;
	}
}
