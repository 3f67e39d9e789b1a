package com.adventnet.servicedesk.contract.action;

import com.adventnet.ds.query.SelectQuery;
import com.adventnet.model.table.CVTableModelImpl;
import com.adventnet.servicedesk.query.util.SelectQueryUtil;

import org.apache.struts.action.Action;

/**
 * The contracts' list page (ContractView.do, not in the tree, so not mapped): here only the model of one of its
 * views, which the asset home's contract summary counts (AssetDashboardUtil).
 */
public class ContractViewAction extends Action {

	/**
	 * The main contracts of a list view by its name ("Recent_Expired_Contract", "Contract_Expiring_In_7days",
	 * "Contract_Expiring_In_30days", "Open_Contract", ...), as the contract list view selects them
	 * (ContractListViewController.getSelectQuery, no search or category); null for a null name.
	 */
	public CVTableModelImpl getDisplayModel(String status) throws Exception {
		SelectQuery query = new ContractListViewController().getSelectQuery(status, null, null);
		if (query == null) {
			return null;
		}
		return (CVTableModelImpl) SelectQueryUtil.getInstance().getTableModel(query);
	}
}
