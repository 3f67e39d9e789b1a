/*
 * List view controller that builds the component vendor query from AdminSelectQueryUtil, narrowed
 * by the request's itemID parameter when one is given. It titles the view with SDDataManager's
 * product name.
 */
package com.adventnet.servicedesk.setup.action;

import com.adventnet.client.view.web.ViewContext;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.servicedesk.query.util.AdminSelectQueryUtil;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.calvodex.servicedesk.common.listview.SDTableRetrieverAction;

import java.util.logging.Logger;

public class ProductVendorListViewController extends SDTableRetrieverAction {

	private static Logger logger = Logger.getLogger(ProductVendorListViewController.class.getName());

	@Override
	public SelectQuery fetchAndCacheSelectQuery(ViewContext viewCtx) throws Exception {
		Long productId = null;
		// A missing or whitespace-only itemID leaves productId null; any other value goes to the
		// Long constructor, which throws NumberFormatException for text that is not a plain
		// number.
		if (viewCtx.getRequest().getParameter("itemID") != null && !viewCtx.getRequest().getParameter("itemID").trim().equals("")) { // No I18N
			productId = new Long(viewCtx.getRequest().getParameter("itemID")); // No I18N
		}

		// The first argument is always null here; only the product ID varies.
		return AdminSelectQueryUtil.getInstance().getCompVendorSelectQuery(null, productId);
	}

	public String getTitle(ViewContext vc) {
		return SDDataManager.getInstance().getProductName();
	}

}
