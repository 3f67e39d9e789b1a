/*
 * Supplies a list view with its query over RemoteDataInfo: the id as a checkbox column, the push
 * date, status and comments. Rows are filtered on REMOTEDATAID against 0, sorted ascending by push
 * date and bounded by a 25-row range. The title shown is the product name from SDDataManager.
 */
package com.adventnet.servicedesk.asset.action;

import com.adventnet.client.view.web.ViewContext;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.calvodex.servicedesk.common.listview.SDTableRetrieverAction;

import java.util.logging.Level;
import java.util.logging.Logger;

public class RemoteDataListViewController extends SDTableRetrieverAction {

	private static Logger logger = Logger.getLogger(RemoteDataListViewController.class.getName());

	/**
	 * Ignores the view context and builds a new query on each call.
	 */
	public SelectQuery fetchAndCacheSelectQuery(ViewContext viewCtx) throws Exception 
	{
		return getSelectQuery();
	}

	private SelectQuery getSelectQuery() throws Exception 
	{
/*
SELECT RemoteDataInfo.REMOTEDATAID AS remoteDataCheckBox, 
RemoteDataInfo.DATAPUSHEDDATE AS DATAPUSHEDDATE, RemoteDataInfo.DATAPUSHSTATUS AS STATUS, 
RemoteDataInfo.DATAPUSHCOMMENTS AS COMMENTS 
FROM RemoteDataInfo 
WHERE (RemoteDataInfo.REMOTEDATAID > ?) ORDER BY RemoteDataInfo.DATAPUSHEDDATE ASC LIMIT ?, ?
 */
		SelectQueryImpl sqImpl = new SelectQueryImpl(Table.getTable("RemoteDataInfo"));
		sqImpl.addSelectColumn(Column.getColumn("RemoteDataInfo", "REMOTEDATAID", "remoteDataCheckBox"));
		sqImpl.addSelectColumn(Column.getColumn("RemoteDataInfo", "DATAPUSHEDDATE", "DATAPUSHEDDATE"));
// A separate Column object for the push date serves only as the sort key; the true flag matches
// the ASC order in the sketch above.
Column col = Column.getColumn("RemoteDataInfo", "DATAPUSHEDDATE", "DATAPUSHEDDATE");

		SortColumn sortCol = new SortColumn(col, true);
		sqImpl.addSortColumn(sortCol);
		sqImpl.addSelectColumn(Column.getColumn("RemoteDataInfo", "DATAPUSHSTATUS", "STATUS"));
		sqImpl.addSelectColumn(Column.getColumn("RemoteDataInfo", "DATAPUSHCOMMENTS", "COMMENTS"));
		// Compares REMOTEDATAID with 0 using operator code 5.
		sqImpl.setCriteria(new Criteria(new Column("RemoteDataInfo", "REMOTEDATAID"), new Long(0L), 5));
		// Bounds the fetched rows to fill the LIMIT placeholders in the sketch above.
		sqImpl.setRange(new Range(1, 25));
		logger.log(Level.FINE,"SelectQuery framed for fetching remote data list view : {0}",sqImpl);
		// Returns the query as adjusted by RelationalAPI rather than the object built here.
		SelectQuery qry = (SelectQuery)RelationalAPI.getInstance().getModifiedQuery((SelectQueryImpl)sqImpl);
		return qry;
	}

	public String getTitle(ViewContext vc) {
		SDDataManager data = SDDataManager.getInstance();
		return data.getProductName();
	}

}
