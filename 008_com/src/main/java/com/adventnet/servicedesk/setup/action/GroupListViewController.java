/*
 * Builds the query behind the support-group list view from a site id, an active or inactive filter
 * and a CI type. It takes the CI details query for that type, joins QueueDefinition and the
 * organization table, then adds the group columns, filters and sort. The site id comes from the
 * SITEID request parameter, else from the admin's saved site preference mapped through
 * getReferedSiteID, else from a SiteId request attribute. showView is carried between requests in
 * the view's state parameters. Outside asset builds, the chosen site is written back as a
 * personalization and also used to filter groups by site.
 */
package com.adventnet.servicedesk.setup.action;

import com.adventnet.client.view.web.ViewContext;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.servicedesk.cmdb.util.CMDBUtil;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.setup.util.AdminOperationalUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.common.listview.SDTableRetrieverAction;
import com.calvodex.servicedesk.common.util.PersonalizationUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class GroupListViewController extends SDTableRetrieverAction {
	private static Logger logger = Logger.getLogger(GroupListViewController.class.getName());

	/**
	 * Uses the product name as the list view title and ignores the view context.
	 */
	public String getTitle(ViewContext vc)
    {
        String titleName = SDDataManager.getInstance().getProductName();
        return titleName;
    }

	@Override
    public SelectQuery fetchAndCacheSelectQuery(ViewContext viewCtx) throws Exception {
        // An explicit SITEID parameter wins; the saved preference is consulted only when it is
        // absent.
        String siteIDStr = viewCtx.getRequest().getParameter("SITEID");
        String referSiteID = (String) viewCtx.getStateParameter("referSiteID");
        if(siteIDStr == null){
            siteIDStr = PersonalizationUtil.getInstance().getUserPersonalization("ADMIN_USERSITEPREFERENCE_"+ServiceDeskUtil.getInstance().getUserId(), "id");
            // A stored "-1" means no site was chosen, so it becomes null and the referral step is
            // skipped.
            if("-1".equals(siteIDStr)){
                siteIDStr = null;
            }
            if(siteIDStr != null){
                // The preferred site is replaced by the site it refers to. When no such site is
                // found the preference is dropped, leaving siteID to the request attribute below.
                Long temp = AdminOperationalUtil.getInstance().getReferedSiteID(new Long(siteIDStr), 4);
                if(temp != null){
                    siteIDStr = temp.toString();
                }
                else{
                    siteIDStr = null;
                }
            }
        }
       Long siteID = null;
       String showView = (String) viewCtx.getRequest().getParameter("showView");
       // The literal string "null" counts as missing, so for example SITEID=null falls through to
       // the SiteId request attribute.
       if(siteIDStr != null && !siteIDStr.equals("null")){
            siteID = Long.valueOf(siteIDStr);
       }
       else if(viewCtx.getRequest().getAttribute("SiteId") != null){
        	siteID = Long.valueOf((String)viewCtx.getRequest().getAttribute("SiteId"));
        }

        // Without a showView parameter, the value saved in the view state is reused. Any value
        // found is stored back so later requests without the parameter keep the same filter.
        if(showView == null){
        	showView = (String) viewCtx.getStateParameter("showView");
        }
        if(showView != null){
        	viewCtx.setStateParameter("showView", showView);
        }
        Long ciTypeID = null;
        if(viewCtx.getRequest().getParameter("ciTypeId") != null){
        	ciTypeID = new Long(viewCtx.getRequest().getParameter("ciTypeId"));
        }
        
        // Without a ciTypeId parameter, the CI type configured for "Support Group" is looked up
        // instead.
        if(ciTypeID == null) {
        	ciTypeID = CMDBUtil.getInstance().getCITypeId(CMDBUtil.getInstance().getEditedCIType("Support Group"));
        }
        
        // Starts from the CI details query for that type with an empty extra-column list.
        // QueueDefinition is then joined on CIID so each row pairs a CI with its group definition.
        SelectQuery sqImpl  =CMDBUtil.getInstance().getCIDetailsSQLForView(ciTypeID , new ArrayList());
       
        String[] base_join = { "CIID" };
        Join join_CIBaseEl = new Join("CI","QueueDefinition",base_join,base_join,2);
        sqImpl.addJoin(join_CIBaseEl);
        
        String[] site_join1 = { "SITEID" };
        String[] site_join2 = { "ORG_ID" };
        // SDOrganization is aliased as AaaOrg here, which is the alias the NAME column below is
        // read from.
        Join join_siteBaseEl = new Join("QueueDefinition","SDOrganization",site_join1,site_join2,"QueueDefinition", "AaaOrg", 1);
        sqImpl.addJoin(join_siteBaseEl); 

        // QUEUEID is exposed under the column alias Edit rather than its own name.
        sqImpl.addSelectColumn(Column.getColumn("QueueDefinition", "QUEUEID", "Edit"));        
        sqImpl.addSelectColumn(Column.getColumn("QueueDefinition", "QUEUENAME", "QUEUENAME"));
        sqImpl.addSelectColumn(Column.getColumn("CI", "DESCRIPTION", "QUEUEDESCRIPTION"));
        sqImpl.addSelectColumn(Column.getColumn("QueueDefinition", "SITEID", "SITEID"));
        sqImpl.addSelectColumn(Column.getColumn("QueueDefinition", "ISDELETED", "ISDELETED"));
        sqImpl.addSelectColumn(Column.getColumn("AaaOrg", "NAME"));
        
        // Active groups (ISDELETED false) are the default; only showView "Inactive", in any letter
        // case, switches to deleted groups.
        Criteria cr = new Criteria(Column.getColumn("QueueDefinition", "ISDELETED"),Boolean.FALSE,0);
        if("Inactive".equalsIgnoreCase(showView)){
            cr = new Criteria(Column.getColumn("QueueDefinition", "ISDELETED"),Boolean.TRUE,0);
        }
        
        if(!ServiceDeskUtil.getInstance().isAssetBuild()){
            JSONObject inputData = new JSONObject();
            JSONObject data = new JSONObject();
            // The saved preference is the referSiteID state value if set, else the resolved
            // siteID, else "-1", the same value read back above as no site.
            if(referSiteID != null && !referSiteID.equals("null")){
                data.put("id", referSiteID);
            }
            else if(siteID != null){
            	data.put("id", siteID.toString());
            }
            else{
            	data.put("id", "-1");
            }
            inputData.put("data", data.toString());
            inputData.put("key", "ADMIN_USERSITEPREFERENCE");
            inputData.put("is_userbased", "true");
            inputData.put("is_portalspecific", "true");

            // The site filter uses siteID, not referSiteID, so the saved preference and the
            // filtered site can differ when referSiteID is set.
            SDPAPIUtil.invokeAddAPI("personalization", null, inputData, null, false, false, false, false, null, false);
            cr = cr.and(new Criteria(Column.getColumn("QueueDefinition", "SITEID"), siteID, 0));
        }
        
        sqImpl.setCriteria(cr);
        // Restricted-access users also get the site restriction for their user id applied on the
        // CI table.
        if(ServiceDeskUtil.getInstance().isRestrictedAccess()){
            ServiceDeskUtil.getInstance().addSiteCriteria(sqImpl, null, ServiceDeskUtil.getInstance().getUserId(), "CI", false);
        }
        
        Column cc = new Column("CI","CINAME");
		sqImpl.addSortColumn(new SortColumn(cc,true));
		
		// The query handed back is the one returned by getModifiedQuery, not sqImpl itself; its
		// SQL is rendered for the fine-level log.
		SelectQuery qry = (SelectQuery) RelationalAPI.getInstance().getModifiedQuery(sqImpl);
        RelationalAPI.getInstance().getSelectSQL(qry);
        logger.log(Level.FINE,"Support group Query :" + RelationalAPI.getInstance().getSelectSQL(qry));
        return qry;
    }
}
