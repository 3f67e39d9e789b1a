/*
 * Builds the query behind the site list view and filters it on SiteDefinition.ISDELETED. The
 * isActive value comes from the request or, failing that, from view state, and is written back to
 * view state so later pages keep the same filter. Listing deleted sites resets paging and, in an
 * MDH setup for non-org-admins, joins site associations so the edit transformer can offer Modify
 * Associations.
 */
package com.adventnet.servicedesk.setup.action;

import com.adventnet.client.view.web.ViewContext;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.servicedesk.common.listview.SDTableRetrieverAction;

import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

public class SiteListViewController extends SDTableRetrieverAction 
{
    private static Logger logger = Logger.getLogger(SiteListViewController.class.getName());

    public SelectQuery fetchAndCacheSelectQuery(ViewContext viewCtx) throws Exception {
	DataObject tableViewDO = viewCtx.getModel().getViewConfiguration();
	Object customViewId = tableViewDO.getFirstValue("ACTableViewConfig", "CVNAME");
	SelectQuery query = getSelectQuery(customViewId, viewCtx);
	HttpServletRequest request = viewCtx.getRequest();
	// The request parameter overrides the stored state; the value found is saved back so paging
	// requests without the parameter keep it.
	String active = request.getParameter("isActive");
	 if(active == null){
	       active = (String)viewCtx.getStateParameter("isActive");
	 }
	 if(active != null){
	      viewCtx.setStateParameter("isActive", active );
	 }
	 boolean isActive = false;
	// Only the string "false" selects deleted sites: the local isActive holds the ISDELETED value
	// searched, so "false" queries ISDELETED = true. Any other value, or none, lists sites with
	// ISDELETED = false.
	if(active!=null && "false".equals(active)){
	    Object PageLengthStr = viewCtx.getStateParameter("_PL");
	    isActive = true;
	    // Sets the start index to 1 so the switch starts at the first page, and rewrites the
	    // current page length into state.
	    viewCtx.setStateParameter("_FI", "1");
	    viewCtx.setStateParameter("_PL", PageLengthStr );
	    if(MDHSettings.getInstance().isMDHSetup() && !ServiceDeskUtil.getInstance().isUserContainsRole("SDOrgAdmin")){
	    	 // A left join keeps sites without an association; their ASSOCIATED_SITEID is then
	    	 // null.
	    	 query.addJoin(new Join("SiteDefinition","SiteAssociation",new String[] {"SITEID"}, new String[] {"ASSOCIATED_SITEID"}, Join.LEFT_JOIN));
	    	 query.addSelectColumn(Column.getColumn("SiteAssociation", "ASSOCIATED_SITEID"));
	    	 query.addSelectColumn(Column.getColumn("SiteAssociation", "HELPDESKID"));
	    }
	 }
	    Criteria isActiveSite = new Criteria(Column.getColumn("SiteDefinition", "ISDELETED"), Boolean.valueOf(isActive),QueryConstants.EQUAL);
	    query.setCriteria(isActiveSite);
	return query;
    }

    /**
     * The view title is the product name.
     */
    public String getTitle(ViewContext vc) {
	return SDDataManager.getInstance().getProductName();
    }
}
