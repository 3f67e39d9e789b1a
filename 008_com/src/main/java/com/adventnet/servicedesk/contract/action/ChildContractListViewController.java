/*
 * Builds the query behind the child-contract list for the contract whose id arrives in the
 * "contractID" request parameter. It logs the generated SQL at FINE level and returns the form of
 * the query that RelationalAPI modifies.
 */
package com.adventnet.servicedesk.contract.action;

import com.adventnet.client.view.web.ViewContext;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.SelectQuery;
import com.calvodex.servicedesk.common.listview.SDTableRetrieverAction;
import com.calvodex.servicedesk.contract.util.ContractUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

public class ChildContractListViewController extends SDTableRetrieverAction {
	private static Logger logger=Logger.getLogger(ChildContractListViewController.class.getName());

	public SelectQuery fetchAndCacheSelectQuery(ViewContext viewCtx) throws Exception{
		logger.log(Level.INFO, "Fetching select query called.");
		String contractIDSt = (String)viewCtx.getRequest().getParameter("contractID");
		SelectQuery sq =null;
                // The parameter must be a decimal id. A missing or non-numeric value makes the
                // Long constructor throw NumberFormatException, which leaves the method because it
                // declares Exception.
                sq = ContractUtil.getInstance().getChildDetail(new Long(contractIDSt));
		logger.log(Level.FINE,"Renew details Query"+ RelationalAPI.getInstance().getSelectSQL(sq));
		return (SelectQuery) RelationalAPI.getInstance().getModifiedQuery(sq);
	}
}
