/*
 * Feeds the domain list view: its rows come from the shared asset query utility's "domain" query,
 * and its title is the product name.
 */
package com.adventnet.servicedesk.asset.action;

import com.adventnet.client.view.web.ViewContext;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.servicedesk.asset.util.AssetSelectQueryUtil;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.calvodex.servicedesk.common.listview.SDTableRetrieverAction;

import java.util.logging.Logger;

public class DomainListViewController extends SDTableRetrieverAction {
	
	private static Logger logger = Logger.getLogger(DomainListViewController.class.getName());
	@Override
	public SelectQuery fetchAndCacheSelectQuery(ViewContext vc) throws Exception {
		AssetSelectQueryUtil selectUtil = AssetSelectQueryUtil.getInstance();
		// The query is returned unchanged, so any filter or column change for this list belongs in
		// the utility's "domain" query.
		SelectQuery sq = selectUtil.getSelectQuery("domain");
		return sq;
	}

	public String getTitle(ViewContext vc) {
		return SDDataManager.getInstance().getProductName();
	}
}
