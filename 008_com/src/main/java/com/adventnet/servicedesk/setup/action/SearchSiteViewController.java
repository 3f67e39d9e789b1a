/*
 * Builds the select query for a site list view by starting from the configured view query and
 * adding the request's search text, the user's site mapping and per-configuration filters, all
 * combined into one criteria set at the end. A request attribute or saved state parameter supplies
 * the search text, while the configID and userConfigID request parameters pick the joins and
 * filters. Role checks decide whether the list is narrowed to the sites mapped to the user. Steps
 * run in a fixed order because later filters use the SiteConfigSettings join added earlier.
 */
package com.adventnet.servicedesk.setup.action;

import com.adventnet.client.view.web.ViewContext;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.common.listview.SDTableRetrieverAction;

import java.util.logging.Level;
import java.util.logging.Logger;

public class SearchSiteViewController extends SDTableRetrieverAction {
	private static Logger logger = Logger.getLogger(SearchSiteViewController.class.getName());

	@Override
	public SelectQuery fetchAndCacheSelectQuery(ViewContext viewCtx) throws Exception {
		Criteria searchSiteCrit=null;
		Criteria critConfig = null;
		Integer configID=0;
		DataObject tableViewDO = viewCtx.getModel().getViewConfiguration();
	    Object customViewId=(Object)tableViewDO.getFirstValue("ACTableViewConfig","CVNAME");
	    SelectQuery listViewSiteQuery=getSelectQuery(customViewId,viewCtx);
		// The request must carry configID and userConfigID as numeric strings, or parsing throws
		// before any criteria are built.
		configID=new Integer(viewCtx.getRequest().getParameter("configID").toString());
		// Values above 8 other than 101 and 102 fall back to 0: 9 becomes 0, while 101 is kept;
		// values up to 8, including negatives, pass unchanged.
		if(configID > 8 && (configID!=102 && configID!=101)){
			configID=0;
		}
		Long userConfigID=new Long(viewCtx.getRequest().getParameter("userConfigID").toString());
		String contextSearch=(String)viewCtx.getRequest().getAttribute("forwardedFrom");
        // The request attribute takes priority; the state parameter saved below lets a later call
        // without the attribute reuse the same search text.
        if(contextSearch == null){
                contextSearch=(String)viewCtx.getStateParameter("forwardedFrom");
        }
        if(contextSearch != null){
        	contextSearch = contextSearch.trim();
        	viewCtx.setStateParameter("forwardedFrom", contextSearch);
        	searchSiteCrit=getSiteSearchCriteria(contextSearch);
		}
                
		critConfig=new Criteria(Column.getColumn("SiteDefinition", "ISDELETED"),false , 0);
		// Only when these role and configID conditions hold is the list narrowed to the sites
		// mapped to userConfigID through UserSiteMapping.
		if((!ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin") && configID != 0 && configID !=102) || ((configID == 0 || configID==101 ) && ServiceDeskUtil.getInstance().isUserContainsRole("ViewAssociatedSiteData"))){
			if((ServiceDeskUtil.getInstance().isUserContainsRole("SDSiteAdmin") && !ServiceDeskUtil.getInstance().isUserContainsRole("HelpdeskConfig")) || (!ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin") && ServiceDeskUtil.getInstance().isUserContainsRole("HelpdeskConfig") && (configID<=4 || configID>=7)))
			      {
			listViewSiteQuery.addJoin(new Join("SiteDefinition","UserSiteMapping",new String[]{"SITEID"},new String[]{"SITEID"},2));
			if(critConfig!=null){
				critConfig=critConfig.and(new Criteria(Column.getColumn("UserSiteMapping", "USERID"),userConfigID, 0));
			}else{
				critConfig=new Criteria(Column.getColumn("UserSiteMapping", "USERID"), userConfigID, 0);
			}
		  }
		}
		if(critConfig!=null)
		{
			searchSiteCrit=critConfig.and(searchSiteCrit);
		
		}
		
		logger.log(Level.FINE, "searchSiteCrit:::::{0} ",searchSiteCrit);
		logger.log(Level.FINE, "critConfig:::::{0} ",critConfig);
		
		// For configID 1 to 8 or 101, SiteConfigSettings is joined and filtered by CONFIGID, so
		// configID 3 filters on 3 while 101 filters on 7.
		if((userConfigID!=null) && configID !=0 && configID !=102){
			listViewSiteQuery.addJoin(new Join("SiteDefinition","SiteConfigSettings",new String[]{"SITEID"},new String[]{"SITEID"},2));
			listViewSiteQuery.addSelectColumn(Column.getColumn("SiteConfigSettings", "*"));
			if(configID==101) {
				critConfig=new Criteria(Column.getColumn("SiteConfigSettings", "CONFIGID"),7, 0);
			}
			else {
				critConfig=new Criteria(Column.getColumn("SiteConfigSettings", "CONFIGID"),configID, 0);
			}
			
			searchSiteCrit=critConfig.and(searchSiteCrit);
			}
		// These filters reference SiteConfigSettings, which the block above joins for every
		// configID in 1 to 8 and for 101, so this must stay after that join.
		if(!ServiceDeskUtil.getInstance().isAssetBuild() && !ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin") && (configID>0 && configID<9)){
			if(ServiceDeskUtil.getInstance().isUserContainsRole("SDSiteAdmin") && !ServiceDeskUtil.getInstance().isUserContainsRole("HelpdeskConfig") || (!ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin") && ServiceDeskUtil.getInstance().isUserContainsRole("HelpdeskConfig") && (configID<=4 || configID>=7))){
				
					Criteria cri1=null,cri2=null;
					cri1=new Criteria(Column.getColumn("SiteConfigSettings", "SETTINGDETAIL"), "refer", 0);
					cri1=cri1.and(new Criteria(Column.getColumn("SiteConfigSettings", "REFER_TO_SITE_ID"), null , 1));
					cri2=new Criteria(Column.getColumn("SiteConfigSettings", "SETTINGDETAIL"), "refer", 1);
					// Keeps rows matching either the "refer" value together with the
					// REFER_TO_SITE_ID test, or the other comparison against "refer".
					searchSiteCrit=searchSiteCrit.and(cri1.or(cri2));
				}
			}
		else if(!ServiceDeskUtil.getInstance().isAssetBuild() && configID==101) {
			Criteria cri1=null;
			cri1=new Criteria(Column.getColumn("SiteConfigSettings", "SETTINGDETAIL"), "refer", 1);
			searchSiteCrit=searchSiteCrit.and(cri1);
			}
		
		listViewSiteQuery.setCriteria(searchSiteCrit);
		
		return listViewSiteQuery;
	}

	
	/**
	 * Wraps the text in asterisks, so "east" becomes "*east*", and matches it against the AaaOrg
	 * NAME column.
	 */
	private Criteria getSiteSearchCriteria(String searchText) throws Exception{
		String siteKeyword = "*"+searchText+"*";
		Criteria siteNameCrit=new Criteria(Column.getColumn("AaaOrg", "NAME"),siteKeyword , 2,false);
		
		logger.log(Level.INFO,"Criteria - getSiteSearchCriteria ::::{0}", siteNameCrit);

        return siteNameCrit;
    }

	/**
	 * The view title is the product name, whatever the context.
	 */
	public String getTitle(ViewContext vc){
		return SDDataManager.getInstance().getProductName(); 
	}
}
