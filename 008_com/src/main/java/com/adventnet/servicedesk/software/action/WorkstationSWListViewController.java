/*
 * List-view controller for a workstation's software list, optionally narrowed by a software type.
 * It resolves the workstation id and swType from the view state first and then from the request.
 * Each value it finds is written back to the view state, so paging through the list keeps it. Both
 * values, together with the forwardedFrom source, go to AssetSelectQueryUtil to build the query,
 * and setRange removes the page limit for print preview.
 */
package com.adventnet.servicedesk.software.action;

import com.adventnet.client.ClientException;
import com.adventnet.client.view.web.ViewContext;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.servicedesk.asset.util.AssetSelectQueryUtil;
import com.adventnet.servicedesk.asset.util.AssetUtil;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.common.listview.SDTableRetrieverAction;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

public class WorkstationSWListViewController extends SDTableRetrieverAction
{
	private static Logger logger = Logger.getLogger(WorkstationSWListViewController.class.getName());
	
	@Override
	public SelectQuery fetchAndCacheSelectQuery(ViewContext viewCtx) throws Exception
	{
		// forwardedFrom comes from a request attribute, or else from the view state parameter of
		// the same name, and is passed to the query builder unchanged, even when it is null.
		String forwardedFrom = (String)viewCtx.getRequest().getAttribute("forwardedFrom");
		if(forwardedFrom == null )
		{
			forwardedFrom = (String)viewCtx.getStateParameter("forwardedFrom");
		}
		HttpServletRequest request = viewCtx.getRequest();
		String isPrintPreview = (String)request.getAttribute("isPrintPreview");
		if(isPrintPreview == null)
		{
			isPrintPreview = request.getParameter("isPrintPreview");
		}
		Long wsId = null;
		// The id is looked up in the state parameter wsId, then in the request attributes wsIdStr
		// and wsId. When access is restricted, the user's right to the workstation is checked
		// before the id is stored in the state.
		String  wsIdStr = (String)viewCtx.getStateParameter("wsId");
		
        if(wsIdStr == null)
        {
        	wsIdStr = (String)viewCtx.getRequest().getAttribute("wsIdStr");
        }
        if(wsIdStr == null){
        	wsIdStr = (String)viewCtx.getRequest().getAttribute("wsId");
        }
        if(wsIdStr!=null){
        	wsId = new Long(wsIdStr) ;
        	if(ServiceDeskUtil.getInstance().isRestrictedAccess() )
        	{
        		if(!AssetUtil.getInstance().isUserAllowed(ServiceDeskUtil.getInstance().getUserId() , wsId))
        		{
        			logger.log(Level.INFO, "User doesnot have access to this Asset");
        			throw new Exception("User doesnot have access to this Asset");
        		}
        	}
        	viewCtx.setStateParameter("wsId", wsIdStr);
        }
        Long swTypeInt = null;
		// swType is read from the view state, or else from the request parameter. A non-numeric
		// value makes new Long throw NumberFormatException, and a null value leaves swTypeInt
		// null.
		String swType = (String) viewCtx.getStateParameter("swType");
		if (swType == null) {
			swType = viewCtx.getRequest().getParameter("swType");
		}
		if (swType != null) {
			viewCtx.setStateParameter("swType", swType);
		}
	    if (swType != null ) {
			viewCtx.setStateParameter("swType", swType);
		}
	    if(swType != null)
        	swTypeInt = new Long(swType);
	    SelectQuery sqImpl = AssetSelectQueryUtil.getInstance().getSWCVModel( wsId, swTypeInt, forwardedFrom);
        Range rg = new Range(0, 25);
        sqImpl.setRange(rg);
        SelectQuery qry = (SelectQuery)RelationalAPI.getInstance().getModifiedQuery(sqImpl);
        RelationalAPI.getInstance().getSelectSQL(qry);
        return qry;
	}
	
	public String getTitle(ViewContext vc) throws Exception
	{
		return SDDataManager.getInstance().getProductName();
	}
	
	// Print preview shows the full list instead of one page
	@Override
	public void setRange(SelectQuery sqImpl, ViewContext viewCtx) throws DataAccessException, ClientException
    {
    	HttpServletRequest request = viewCtx.getRequest();
    	// The request attribute takes precedence over the request parameter. Only the exact
    	// lowercase string true selects the full range; any other value, or none, keeps the parent
    	// class's paging.
    	String isPrintPreview = (String)request.getAttribute("isPrintPreview");
    	if(isPrintPreview == null)
    	{
    		isPrintPreview = request.getParameter("isPrintPreview");
    	}
    	if(isPrintPreview != null && isPrintPreview.equals("true"))
        {
        	Range fullRange1 = new Range(0, -1);
        	sqImpl.setRange(fullRange1);
        }
    	else{
    		super.setRange(sqImpl, viewCtx);
    	}
    }	
}
