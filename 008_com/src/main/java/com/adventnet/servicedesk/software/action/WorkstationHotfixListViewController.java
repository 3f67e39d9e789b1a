/*
 * List-view controller that builds the query for one workstation's hotfix list. It finds the
 * workstation id in the view state or in request attributes and checks it when access is
 * restricted. It then keeps the id in the view state so later requests for the same view reuse it.
 * The query comes from AssetSelectQueryUtil, gets a fixed range and is passed through
 * RelationalAPI before it is returned.
 */
package com.adventnet.servicedesk.software.action;

import com.adventnet.client.view.web.ViewContext;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.servicedesk.asset.util.AssetSelectQueryUtil;
import com.adventnet.servicedesk.asset.util.AssetUtil;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.common.listview.SDTableRetrieverAction;

import java.util.logging.Level;
import java.util.logging.Logger;

public class WorkstationHotfixListViewController extends SDTableRetrieverAction
{
	private static Logger logger = Logger.getLogger(WorkstationHotfixListViewController.class.getName());
	
	@Override
	public SelectQuery fetchAndCacheSelectQuery(ViewContext viewCtx) throws Exception
	{
		logger.log(Level.INFO, "Fetching select query called.");
		SelectQuery sq = null;
		String forwardedFrom = (String)viewCtx.getRequest().getAttribute("forwardedFrom");
		if(forwardedFrom == null )
		{
			forwardedFrom = (String)viewCtx.getStateParameter("forwardedFrom");
		}
		
		Long wsId = null;
		// The id is looked up in this order: the view state parameter wsId, then the request
		// attributes wsIdStr and wsId. The first non-null value wins, and if all are null, wsId
		// stays null and is passed on as null.
		String  wsIdStr = (String)viewCtx.getStateParameter("wsId");
		
        if(wsIdStr == null)
        {
        	wsIdStr = (String)viewCtx.getRequest().getAttribute("wsIdStr");
        }
        if(wsIdStr == null){
        	wsIdStr = (String)viewCtx.getRequest().getAttribute("wsId");
        }
        if(wsIdStr!=null){
        	// A non-numeric id makes new Long throw NumberFormatException, which is not caught
        	// here.
        	wsId = new Long(wsIdStr) ;
        	if(ServiceDeskUtil.getInstance().isRestrictedAccess() )
        	{
        		// When access is restricted and the user may not see this workstation, an
        		// exception is thrown and no query is built.
        		if(!AssetUtil.getInstance().isUserAllowed(ServiceDeskUtil.getInstance().getUserId() , wsId))
        		{
        			logger.log(Level.INFO, "User doesnot have access to this Asset");
        			throw new Exception("User doesnot have access to this Asset");
        		}
        	}
        	viewCtx.setStateParameter("wsId", wsIdStr);
        }
        
        sq = AssetSelectQueryUtil.getInstance().getHotfixListQueryForWs(wsId);
		Range range = new Range(1, 25);
		sq.setRange(range);
		// The modified query is the one returned; its SQL text is built only for the log line.
		SelectQuery qry = (SelectQuery)RelationalAPI.getInstance().getModifiedQuery(sq);
		String query = RelationalAPI.getInstance().getSelectSQL(qry);
		logger.log(Level.INFO, "Select Query framed to get Hotfix for workstation : {0}",query);
		return qry;
	}
	public String getTitle(ViewContext vc){

			return SDDataManager.getInstance().getProductName();

	}
}
