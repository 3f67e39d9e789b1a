/*
 * Builds the query for the license agreement list view from three optional filters: a software id,
 * an expiry window in days and a manufacturer id. These are passed to
 * SoftwareUtil.getAllAgreements, and the result goes through RelationalAPI.getModifiedQuery before
 * it is returned.
 */
package com.adventnet.servicedesk.software.action;

import com.adventnet.client.view.web.ViewContext;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.software.util.SoftwareUtil;
import com.calvodex.servicedesk.common.listview.SDTableRetrieverAction;

import java.util.logging.Logger;

public class LicenseAgreementListViewController extends SDTableRetrieverAction
{
	private static Logger logger = Logger.getLogger(LicenseAgreementListViewController.class.getName());

	@Override
	public SelectQuery fetchAndCacheSelectQuery(ViewContext viewCtx) throws Exception
	{
		Long swId = null;
		if (viewCtx.getRequest().getParameter("softwareId") != null)
		{
			swId = Long.valueOf(viewCtx.getRequest().getParameter("softwareId"));
			// A negative softwareId is treated as no software filter.
			if (swId != null && swId < 0)
			{
				swId = null;
			}
		}
		// Without an expirein parameter the window is 0.
		Long expirein = 0L;
		if (viewCtx.getRequest().getParameter("expirein") != null)
		{
			expirein = Long.valueOf(viewCtx.getRequest().getParameter("expirein"));
		}
		// The manufacturer id is looked up first as a request attribute, then as a request
		// parameter, then in the saved view state. Any value found is written back to the state,
		// so later requests for the view keep the filter.
		String mfgId = (String)viewCtx.getRequest().getAttribute("mfgId");
		if (mfgId == null)
		{
			mfgId = viewCtx.getRequest().getParameter("mfgId");
		}
		if (mfgId == null)
		{
			mfgId = (String)viewCtx.getStateParameter("mfgId");
		}
		if (mfgId != null)
		{
			viewCtx.setStateParameter("mfgId", mfgId);
		}
		SelectQuery sqImpl = new SoftwareUtil().getAllAgreements(swId, expirein, mfgId);
		SelectQuery qry = (SelectQuery)RelationalAPI.getInstance().getModifiedQuery(sqImpl);
		RelationalAPI.getInstance().getSelectSQL(qry);
		return qry;
	}

	public String getTitle(ViewContext vc)
	{
		return SDDataManager.getInstance().getProductName();
	}
}
