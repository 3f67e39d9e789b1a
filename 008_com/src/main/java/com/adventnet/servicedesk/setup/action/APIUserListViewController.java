/*
 * List-view controller for the API-user table. It takes its rows from the shared API-user select
 * query and uses the configured product name as the view title.
 */
package com.adventnet.servicedesk.setup.action;

import com.adventnet.client.view.web.ViewContext;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.calvodex.servicedesk.common.listview.SDTableRetrieverAction;
import com.calvodex.servicedesk.sdpapi.util.SDPAPIUtil;

import java.util.logging.Logger;

public class APIUserListViewController extends SDTableRetrieverAction {

    private static Logger logger = Logger.getLogger(APIUserListViewController.class.getName());

	@Override
	public SelectQuery fetchAndCacheSelectQuery(ViewContext viewCtx)
			throws Exception {
		// This is the same query that the fetchapidetails action narrows to one login, so both
		// show the same user columns.
		return SDPAPIUtil.getInstance().getAPIUsersSelectQuery();
	}
	public String getTitle( ViewContext vc ) {
		return SDDataManager.getInstance().getProductName();
	}

}
