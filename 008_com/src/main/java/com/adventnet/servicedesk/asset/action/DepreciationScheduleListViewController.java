/*
 * Builds the list view query for an asset's depreciation schedule and controls its paging.
 * fetchAndCacheSelectQuery reads the wsId and format parameters and gets the matching schedule
 * query from DepreciationUtil, while setRange replaces the paging for print preview.
 */
package com.adventnet.servicedesk.asset.action;

import com.adventnet.client.ClientException;
import com.adventnet.client.view.web.ViewContext;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.servicedesk.asset.util.DepreciationUtil;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.calvodex.servicedesk.common.listview.SDTableRetrieverAction;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

public class DepreciationScheduleListViewController extends SDTableRetrieverAction{

	private static Logger logger = Logger.getLogger(DepreciationScheduleListViewController.class.getName());
    
    /**
     * A missing format, or the literal null, selects format 1; formats 1 and 2 are passed on as
     * given, and no other value builds a query. A non-numeric format or wsId throws
     * NumberFormatException.
     */
    public SelectQuery fetchAndCacheSelectQuery(ViewContext viewCtx)
                                                        throws Exception {
		logger.log(Level.INFO, "Fetching select query called.");
		Integer scheduleFormat = 0;
		 String wsIdSt= viewCtx.getRequest().getParameter("wsId");
		String format = viewCtx.getRequest().getParameter("format");
		SelectQuery sq = null;
		if(format != null && !format.equals("null"))
		{
			scheduleFormat = Integer.parseInt(format);
		if (scheduleFormat == 1) {
			sq = new DepreciationUtil().resourceDepreciationSchedule(Long
					.valueOf(wsIdSt), scheduleFormat);
		}
		if (scheduleFormat == 2) {
			sq = new DepreciationUtil().resourceDepreciationSchedule(Long
					.valueOf(wsIdSt), scheduleFormat);
		}
    }
	else
	{
		scheduleFormat = 1;
		sq = new DepreciationUtil().resourceDepreciationSchedule(Long
                .valueOf(wsIdSt), scheduleFormat);
	}

		Range rg = new Range(0, 25);
		sq.setRange(rg);
		logger.log(Level.FINE,"Audit change Query"+RelationalAPI.getInstance().getSelectSQL(sq));
		return (SelectQuery) RelationalAPI.getInstance().getModifiedQuery(sq);
	}

	/**
	 * isPrintPreview comes from a request attribute or, failing that, a parameter; when it is true
	 * the range becomes start 0 with count -1, otherwise the superclass applies its normal paging.
	 */
	public void setRange(SelectQuery sq, ViewContext viewCtx) throws DataAccessException, ClientException {
		HttpServletRequest request = viewCtx.getRequest();
		String isPrintPreview = (String) request.getAttribute("isPrintPreview");
		if (isPrintPreview == null) {
			isPrintPreview = request.getParameter("isPrintPreview");
		}
		if (isPrintPreview != null && isPrintPreview.equals("true")) {
			Range fullRange = new Range(0, -1);
			sq.setRange(fullRange);
		} else {
			super.setRange(sq, viewCtx);
		}
	}
    
    public String getTitle(ViewContext vc)
{
  return SDDataManager.getInstance().getProductName();
}

}
