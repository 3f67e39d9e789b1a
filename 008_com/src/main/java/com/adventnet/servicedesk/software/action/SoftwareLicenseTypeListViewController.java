/*
 * Builds the list-view query of software license types, optionally narrowed by a manufacturer ID
 * from the SWMANUFACTURERID request parameter, and uses the product name as the view title.
 */
package com.adventnet.servicedesk.software.action;

import com.adventnet.client.view.web.ViewContext;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.servicedesk.query.util.AdminSelectQueryUtil;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.calvodex.servicedesk.common.listview.SDTableRetrieverAction;

import java.util.logging.Logger;

public class SoftwareLicenseTypeListViewController extends SDTableRetrieverAction {

    private static Logger logger = Logger.getLogger(SoftwareLicenseTypeListViewController.class.getName());

    @Override
    public SelectQuery fetchAndCacheSelectQuery(ViewContext viewCtx) throws Exception {
        Long swmfgId = null;
		// A missing or blank parameter leaves the ID null for the query builder. A non-numeric
		// value makes the Long constructor throw NumberFormatException.
		if (viewCtx.getRequest().getParameter("SWMANUFACTURERID") != null && !viewCtx.getRequest().getParameter("SWMANUFACTURERID").trim().equals("")) {
			swmfgId = new Long(viewCtx.getRequest().getParameter("SWMANUFACTURERID"));
		}
        SelectQuery sq = AdminSelectQueryUtil.getInstance().getSoftwareLicenseTypes(swmfgId);
        return sq;
    }

    public String getTitle(com.adventnet.client.view.web.ViewContext vc) {
        return SDDataManager.getInstance().getProductName();
	}
}
