/*
 * Builds the license list query for one software. The software id comes from the view's state, or
 * from the request attribute on first load, and is saved back into the state so later requests on
 * the same view keep it. The site id defaults to -1 when absent, and the query from
 * AssetSelectQueryUtil passes through RelationalAPI.getModifiedQuery before being returned.
 */
package com.adventnet.servicedesk.software.action;

import com.adventnet.client.view.web.ViewContext;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.servicedesk.asset.util.AssetSelectQueryUtil;
import com.calvodex.servicedesk.common.listview.SDTableRetrieverAction;

import java.util.logging.Level;
import java.util.logging.Logger;

public class SoftwareLicenceListViewController extends SDTableRetrieverAction {

	private static Logger logger = Logger.getLogger(SoftwareLicenceListViewController.class.getName());

    	@Override
	public SelectQuery fetchAndCacheSelectQuery(ViewContext viewCtx) throws Exception  {
		String forwardedFrom  = (String)viewCtx.getRequest().getAttribute("forwardedFrom");
		 if(forwardedFrom == null){
		    forwardedFrom = (String)viewCtx.getStateParameter("forwardedFrom");
		 }
 		Long swId = null;
		
		
		String swIdStr = (String)viewCtx.getStateParameter("swId");
		
		 if(swIdStr == null) {
			swIdStr       = (String)viewCtx.getRequest().getAttribute("swId");
		}
		// When neither source has the id, swId stays null and null is passed to
		// getAllLicensesForSoftware.
		if(swIdStr != null) {
			swId = new Long(swIdStr);
			viewCtx.setStateParameter("swId",swIdStr);
		}
            	Long selectedSiteId = new Long(-1);
            	if(viewCtx.getRequest().getParameter("selectedSiteId") != null){
                	// A non-numeric selectedSiteId throws NumberFormatException out of this
                	// method.
                	selectedSiteId = new Long(viewCtx.getRequest().getParameter("selectedSiteId"));
           	}
            	SelectQuery sqImpl = AssetSelectQueryUtil.getInstance().getAllLicensesForSoftware(swId,selectedSiteId,"all");

		logger.log ( Level.FINE, "Select Query framed to get sw licences: {0}", sqImpl );

            	SelectQuery qry = (SelectQuery) RelationalAPI.getInstance().getModifiedQuery(sqImpl);

            	RelationalAPI.getInstance().getSelectSQL(qry);
        	return qry;
    	}
}
