/*
 * List view controller that picks one of two AdminSelectQueryUtil queries from the configured view
 * name, and titles the view with SDDataManager's product name.
 */
package com.adventnet.servicedesk.setup.action;

import com.adventnet.client.view.web.ViewContext;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.servicedesk.query.util.AdminSelectQueryUtil;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.calvodex.servicedesk.common.listview.SDTableRetrieverAction;

import java.util.logging.Logger;

public class ProductTypeListViewController extends SDTableRetrieverAction {

	private static Logger logger = Logger.getLogger(ProductTypeListViewController.class.getName());

	@Override
	public SelectQuery fetchAndCacheSelectQuery(ViewContext viewCtx) throws Exception {
		// The view name comes from the first ViewConfiguration row of the view's model.
		String viewname = (String) viewCtx.getModel().getViewConfiguration().getFirstRow("ViewConfiguration").get("VIEWNAME"); // No I18N
		SelectQuery sq = null;
		// This is a substring match, so any view name containing HiddenProductTypeView gets the
		// hidden component type query; a null or other name gets the regular one.
		if (viewname != null && viewname.contains("HiddenProductTypeView")) {
			sq = AdminSelectQueryUtil.getInstance().getHiddenComponentTypeSelectQuery();
		} else {
			sq = AdminSelectQueryUtil.getInstance().getComponentTypeSelectQuery();
		}
		return sq;
	}

	public String getTitle(ViewContext vc) {
		return SDDataManager.getInstance().getProductName();
	}

}
