/*
 * Supplies the LDAP list view's query and title. The query comes from the inherited
 * getSelectQuery, keyed by the CVNAME value in the view's ACTableViewConfig, and the title is the
 * product name.
 */
package com.adventnet.servicedesk.setup.action;

import com.adventnet.client.view.web.ViewContext;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.calvodex.servicedesk.common.listview.SDTableRetrieverAction;

import java.util.logging.Logger;

public class LDAPListViewController extends SDTableRetrieverAction {
	private static Logger logger = Logger.getLogger(LDAPListViewController.class.getName());
	
	@Override
	public SelectQuery fetchAndCacheSelectQuery(ViewContext viewCtx) throws Exception {
		DataObject tableViewDO = viewCtx.getModel().getViewConfiguration();
		Object customViewId = tableViewDO.getFirstValue("ACTableViewConfig", "CVNAME");
		SelectQuery query = getSelectQuery(customViewId, viewCtx);
		return query;
	}
	
	/**
	 * The title ignores the view context, as in the support-group list.
	 */
	public String getTitle(ViewContext vc)
    {
        String titleName = SDDataManager.getInstance().getProductName();
        return titleName;
    }

}
