package com.adventnet.servicedesk.query.util;

import com.adventnet.ds.query.SelectQuery;
import com.adventnet.model.table.CVTableModel;
import com.adventnet.servicedesk.asset.util.AssetSelectQueryUtil;

/** The help desk's admin queries. */
public class HdAdminSelectQueryUtil
{
	private static final HdAdminSelectQueryUtil INSTANCE = new HdAdminSelectQueryUtil();

	public static HdAdminSelectQueryUtil getInstance()
	{
		return INSTANCE;
	}

	/** The query's rows as a table model, as the custom view manager gives them (AssetSelectQueryUtil.getCVModel). */
	public CVTableModel getCVModel(SelectQuery query) throws Exception
	{
		return AssetSelectQueryUtil.getInstance().getCVModel(query);
	}
}
