/*
 * Builds the select query for a workstation and server list view used for both search and full
 * listing. fetchAndCacheSelectQuery reads forwardedFrom, displayAll, displayScannedWSAlone and the
 * asset type from request attributes, falling back to view state parameters. It writes the chosen
 * values back to state, so a later request without attributes keeps the same mode. getSelectQuery
 * builds the grouped base query with site restriction and user columns. The mode then adds
 * asset-type criteria or a join on audit data. getTitle supplies the product name as the view
 * title.
 */
package com.adventnet.servicedesk.asset.action;

import com.adventnet.client.view.web.ViewContext;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.servicedesk.asset.util.AssetSelectQueryUtil;
import com.adventnet.servicedesk.asset.util.AssetUtil;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.common.listview.SDTableRetrieverAction;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * This class constructs a select query of tables which have to be displayed in the table view,and for search,from a particular criteria
 */
public class SearchWsAndServerListViewController extends SDTableRetrieverAction
{
    private static Logger logger = Logger.getLogger(SearchWsAndServerListViewController.class.getName());

    @Override
	public SelectQuery fetchAndCacheSelectQuery(ViewContext viewCtx)throws Exception 
    {
	logger.log(Level.INFO, "============================SSL Fetching select query called.");
	Criteria c = null;
	viewCtx.getModel().addCompiledData("COLUMN_OBJECTS", null);
	String forwardedFrom = (String) viewCtx.getRequest().getAttribute("forwardedFrom");
	String displayAll = (String) viewCtx.getRequest().getAttribute("displayAll");
	String displayScannedWSAlone = (String) viewCtx.getRequest().getAttribute("displayScannedWSAlone");
	String assetType = (String) viewCtx.getRequest().getAttribute("SelectedAssetType");
	boolean search = false;
	boolean isDisplayAll = false;

	// Request attributes take precedence; state parameters are used only when the attribute is
	// absent.
	if (forwardedFrom == null) 
	{
		forwardedFrom = (String) viewCtx.getStateParameter("forwardedFrom");
	}

	if (displayAll == null) 
	{
		displayAll = (String) viewCtx.getStateParameter("displayAll");
	}

	if(displayScannedWSAlone == null)
	{
		displayScannedWSAlone = (String) viewCtx.getStateParameter("displayScannedWSAlone");
	}

	// The request attribute is SelectedAssetType, but the state parameter is assetType.
	if(assetType == null)
	{
		assetType = (String) viewCtx.getStateParameter("assetType");
	}
	// forwardedFrom wins over displayAll and turns the request into a search with criteria derived
	// from its value.
	if (forwardedFrom != null) 
	{
		viewCtx.setStateParameter("forwardedFrom", forwardedFrom);
		c = AssetSelectQueryUtil.getInstance().getOptimiedWSSearchCriteria(forwardedFrom);
		search = true;
	} 
	else if (displayAll != null)
	{
		viewCtx.setStateParameter("displayAll", displayAll);
		isDisplayAll = true;
	}
	logger.log(Level.INFO, "forwarded from : {0}", forwardedFrom);
	// displayAll is stored as "true" in state on every call, so later state-based requests take
	// the display-all path. The local displayAll variable is not changed for this call.
	viewCtx.setStateParameter("displayAll", "true");
	SelectQuery sql = null;
	// With neither a search nor displayAll, sql stays null and null is returned. A non-null
	// displayAll always sets one of the two flags, so sql is non-null in the block below.
	if (search || isDisplayAll)
	{
		sql = this.getSelectQuery(c);
	}
	if (displayAll != null) 
	{
		String[] baseCol = {"WORKSTATIONID"};
		String[] refCol = {"WORKSTATIONID"};
		// Any asset type other than "0" replaces the query's criteria, including search criteria,
		// with the asset-type criteria.
		if (assetType != null && !"0".equals(assetType)) 
		{
			viewCtx.setStateParameter("assetType", assetType);
			c = AssetUtil.getCriteriaForAssetType(assetType);
			sql.setCriteria(c);
		}
		else if("true".equals(displayScannedWSAlone)) 
		{
			viewCtx.setStateParameter("displayScannedWSAlone", displayScannedWSAlone);
			// The scanned-only mode joins LastAuditInfo on WORKSTATIONID and filters on
			// LAST_SUCCESS_AUDITID. Restricted-access users then get the site criteria applied
			// again after setCriteria.
			c = new Criteria(Column.getColumn("LastAuditInfo", "LAST_SUCCESS_AUDITID"),null,1);
			Join j1 = new Join("SystemInfo","LastAuditInfo",baseCol,refCol,1);
			sql.addJoin(j1);
			sql.setCriteria(c);
			if(ServiceDeskUtil.getInstance().isRestrictedAccess())
			{
				ServiceDeskUtil.getInstance().addSiteCriteria(sql, null, ServiceDeskUtil.getInstance().getUserId());
			}
		}
		else if("false".equals(displayScannedWSAlone)) 
		{
			// With "false", only the LastAuditInfo join is added and the criteria is left as it
			// was.
			viewCtx.setStateParameter("displayScannedWSAlone", displayScannedWSAlone);
			Join j1 = new Join("SystemInfo","LastAuditInfo",baseCol,refCol,1);
			sql.addJoin(j1);
		}
	}
	return sql;
}
private SelectQuery getSelectQuery(Criteria c) throws Exception 
{
    logger.log(Level.INFO, "Before getting SelectQuery");
    SelectQuery sq = AssetSelectQueryUtil.getInstance().getSearchWSAndServerSelectQuery(c);			
    logger.log(Level.INFO, "SelectQuery framed for fetching workorder view : {0}", sq);

    // The site restriction is added to the modified query returned by RelationalAPI, not to the
    // original sq.
    SelectQuery qry = (SelectQuery) RelationalAPI.getInstance().getModifiedQuery(sq);
    if(ServiceDeskUtil.getInstance().isRestrictedAccess())
    {
        ServiceDeskUtil.getInstance().addSiteCriteria(qry, null, ServiceDeskUtil.getInstance().getUserId());
    }
       // Rows are grouped by workstation id and ISVIPUSER, so the user id is selected as
       // MAX(SDUser.USERID). This gives one row per workstation and VIP-flag pair.
       Column userIdCol = ServiceDeskUtil.getInstance().addMaxAggregateFunction(new Column("SDUser", "USERID"));
       qry.addSelectColumn(userIdCol);

	//to get the ISVIPUSER column in the query
    qry.addSelectColumn(new Column("SDUser", "ISVIPUSER", "ISVIPUSER"));
   
    List list = new ArrayList(2);
    list.add(Column.getColumn("SystemInfo", "WORKSTATIONID"));
    list.add(Column.getColumn("SDUser", "ISVIPUSER"));
    GroupByClause gbc = new GroupByClause(list);
    
    qry.setGroupByClause(gbc);    
    logger.log(Level.INFO, "SelectQuery framed for fetching workorder view-111 : {0}", RelationalAPI.getInstance().getSelectSQL(qry));
    return qry;
}
/**
 * @param vc,ViewContext corresponding to a view
 * @return String,the product name used as the title of the table view
 */
public String getTitle(ViewContext vc)
{        
	  String title = SDDataManager.getInstance().getProductName();        
	  return title;
}  
}
