package com.calvodex.sdpod.v3api.utils;

import com.adventnet.ds.query.Column;

/**
 * The shared base of the data object utilities: what they read from a query's columns.
 */
public class CommonDO {

	/**
	 * The column of the table that a select column reads: the column an aggregate (count, ...) is taken over,
	 * else the column itself; null for none.
	 */
	public Column getBaseColumn(Column column) {
		if (column != null && column.getFunctionName() != null && column.getColumn() != null) {
			return column.getColumn();
		}
		return column;
	}
}
