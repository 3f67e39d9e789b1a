/*
 * List view controller that feeds its table with the component select query from
 * AdminSelectQueryUtil and titles the view with the product name from SDDataManager. The view
 * context is not used to build the query.
 */
package com.adventnet.servicedesk.setup.action;

import com.adventnet.client.view.web.ViewContext;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.servicedesk.query.util.AdminSelectQueryUtil;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.calvodex.servicedesk.common.listview.SDTableRetrieverAction;

import java.util.logging.Logger;

public class ProductListViewController extends SDTableRetrieverAction {

	private static Logger logger = Logger.getLogger(ProductListViewController.class.getName());

	@Override
	public SelectQuery fetchAndCacheSelectQuery(ViewContext viewCtx) throws Exception {
		return AdminSelectQueryUtil.getInstance().getComponentSelectQuery();
	}

	/**
	 * Returns the same title for every view context.
	 */
	public String getTitle(ViewContext vc) {
		return SDDataManager.getInstance().getProductName();
	}

}
