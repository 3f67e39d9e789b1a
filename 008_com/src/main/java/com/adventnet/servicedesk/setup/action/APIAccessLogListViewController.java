/*
 * List-view controller for the API access log table, built on the shared table retriever. Its
 * select-query hook returns null, and the view title is the configured product name.
 */
package com.adventnet.servicedesk.setup.action;

import com.adventnet.client.view.web.ViewContext;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.calvodex.servicedesk.common.listview.SDTableRetrieverAction;

import java.util.logging.Logger;

public class APIAccessLogListViewController extends SDTableRetrieverAction {

	private static Logger logger = Logger
			.getLogger(APIAccessLogListViewController.class.getName());
	
	@Override
	public SelectQuery fetchAndCacheSelectQuery(ViewContext viewCtx)
			throws Exception {
		return null;
	}
	public String getTitle( ViewContext vc ) {
		return SDDataManager.getInstance().getProductName();
	}
}
