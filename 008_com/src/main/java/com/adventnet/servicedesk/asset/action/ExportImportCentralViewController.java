/*
 * Supplies the list view of centrally received data files by building the select query the view
 * retrieves, and gives the product name as the view title. Each received file row is joined to its
 * site so the site name shows next to the file's received and imported times, import status and
 * comments.
 */
package com.adventnet.servicedesk.asset.action;

import com.adventnet.client.view.web.ViewContext;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.calvodex.servicedesk.common.listview.SDTableRetrieverAction;

import java.util.logging.Level;
import java.util.logging.Logger;

public class ExportImportCentralViewController extends SDTableRetrieverAction
{
	private static Logger logger = Logger.getLogger(ExportImportCentralViewController.class.getName());

	@Override
	public SelectQuery fetchAndCacheSelectQuery(ViewContext viewCtx) throws Exception 
	{
		SelectQueryImpl sqImpl = new SelectQueryImpl(Table.getTable("CentralDataInfo"));
		String[] siteId = {"SITEID"};
		String[] orgId = {"ORG_ID"};
		// Joins CentralDataInfo.SITEID to SDOrganization.ORG_ID so each row can carry its site's
		// NAME.
		Join siteJoin = new Join("CentralDataInfo", "SDOrganization", siteId, orgId, 1);
		sqImpl.addJoin(siteJoin);
		sqImpl.addSelectColumn(Column.getColumn("CentralDataInfo", "CENTRALDATAID"));
		// The third argument is the column alias, which becomes the column name the view shows;
		// for example, DATA appears as File Name.
		sqImpl.addSelectColumn(Column.getColumn("CentralDataInfo", "DATA", "File Name"));
		sqImpl.addSelectColumn(Column.getColumn("CentralDataInfo", "RECEIVEDTIME", "Received Time"));
		sqImpl.addSelectColumn(Column.getColumn("CentralDataInfo", "IMPORTEDTIME", "Imported Time"));
		sqImpl.addSelectColumn(Column.getColumn("CentralDataInfo", "IMPORTSTATUS", "Status"));
		sqImpl.addSelectColumn(Column.getColumn("CentralDataInfo", "COMMENTS", "Comments"));
		sqImpl.addSelectColumn(Column.getColumn("SDOrganization", "NAME", "Site Name"));
		
		// The built query is passed through RelationalAPI for modification, and that returned
		// query is what gets logged and handed to the view framework.
		SelectQuery qry = (SelectQuery) RelationalAPI.getInstance().getModifiedQuery(sqImpl);
		RelationalAPI.getInstance().getSelectSQL(qry);
		logger.log(Level.FINE, "SelectQuery framed for fetching view : {0}", qry);
		return qry;
	}

	public String getTitle(ViewContext vc) 
	{
		return SDDataManager.getInstance().getProductName();
	}

}
