/*
 * Returns the list-view query for software installations without a given service pack, as the log
 * message describes. The hotfix id comes from the saved view state first and otherwise from a
 * request attribute. It is saved back into the state, passed to the repository query, run through
 * RelationalAPI.getModifiedQuery, and the resulting SQL is logged.
 */
package com.adventnet.servicedesk.software.action;

import com.adventnet.client.view.web.ViewContext;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.servicedesk.software.repository.SoftwareRepository;
import com.calvodex.servicedesk.common.listview.SDTableRetrieverAction;

import java.util.logging.Level;
import java.util.logging.Logger;

public class HfWsToInstallListViewController extends SDTableRetrieverAction{

	private static Logger logger = Logger.getLogger(HfWsToInstallListViewController.class.getName());
    public SelectQuery fetchAndCacheSelectQuery(
               ViewContext viewCtx) throws Exception {
    	
    	String forwardedFrom = (String)viewCtx.getRequest().getAttribute("forwardedFrom");
    	if (forwardedFrom == null) {
    		forwardedFrom = (String)viewCtx.getStateParameter("forwardedFrom");
    	}
    	
    	Long hotfixId = null;
    	// The state is checked before the request attribute. So once a hotfix id is stored, a
    	// different id set as a request attribute does not replace it.
    	String hotfixIdStr = (String) viewCtx.getStateParameter("hotfixId");
    	if(hotfixIdStr == null && viewCtx.getRequest().getAttribute("hotfixId") != null){
    		hotfixIdStr = viewCtx.getRequest().getAttribute("hotfixId").toString();
    	}
    	if(hotfixIdStr != null){
    		viewCtx.setStateParameter("hotfixId", hotfixIdStr);
    		hotfixId = Long.valueOf(hotfixIdStr);
    	}
    	
    	// hotfixId is still null when neither the state nor the request supplies one, and null is
    	// then passed to the repository as is.
    	SelectQuery query = new SoftwareRepository().getServicePackNotInstalledSQL(hotfixId);
    	query = (SelectQuery)RelationalAPI.getInstance().getModifiedQuery(query);

        logger.log(Level.INFO, "Select Query framed to get sw Installations without SP : {0}", RelationalAPI.getInstance().getSelectSQL(query));
    	return query;
    }
}
