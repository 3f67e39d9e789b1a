package com.calvodex.servicedesk.dashboard.query.util;

import com.adventnet.ds.query.SelectQuery;

/**
 * The MSP edition's queries of the help desk dashboard, which no file of the tree held: the help desk
 * dashboard's queries, as the SCP edition's SCPHdDashBoardQueryUtil extends them. Its own member (a widget's
 * period, by the widget's type) comes with the MSP licence, which this program does not have: it refuses, as
 * the edition's AccountUtil does.
 */
public class MSPHdDashBoardQueryUtil extends HdDashBoardQueryUtil {

	protected MSPHdDashBoardQueryUtil() {
	}

	/** The query kept to the period of the widget's type on the table's date column. */
	protected SelectQuery setFilterCriteria(String type, String tableName, String columnName, SelectQuery query) throws Exception {
		throw new IllegalStateException("The MSP edition is not licensed");
	}
}
