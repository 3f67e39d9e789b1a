/*
 * Builds the change module's queries through one shared instance, running each through
 * DataAccessUtil and returning the DataObject it gives.
 */
package com.calvodex.servicedesk.change.db;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;

/** The queries of the change module. */
public class CMQueryUtil
{
	/**
	 * Created once when the class loads, so getInstance needs no locking and always returns this
	 * same object.
	 */
	private static final CMQueryUtil INSTANCE = new CMQueryUtil();

	public static CMQueryUtil getInstance()
	{
		return INSTANCE;
	}

	/** The change templates (ChangeTemplate rows) in name order. */
	public DataObject getChTpltDO() throws Exception
	{
		SelectQuery query = new SelectQueryImpl(Table.getTable("ChangeTemplate"));
		query.addSelectColumn(Column.getColumn("ChangeTemplate", "*"));
		// The true flag sorts ascending, so names run A to Z.
		query.addSortColumn(new SortColumn("ChangeTemplate", "NAME", true));
		return DataAccessUtil.getInstance().get(query);
	}
}
