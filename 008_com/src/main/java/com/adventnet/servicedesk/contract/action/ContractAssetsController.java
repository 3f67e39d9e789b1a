/*
 * Builds the query for the contract-asset list from request parameters: product type, product,
 * search string, contract id (read from "fromPage") and a comma-separated list of selected asset
 * ids. fetchAndCacheSelectQuery picks which of these filters go to ContractUtil.getContractAssets,
 * then logs the SQL and returns the form RelationalAPI modifies. setCriteria then merges the
 * table's spot-search criteria into the query's existing criteria.
 */
package com.adventnet.servicedesk.contract.action;

import com.adventnet.client.components.table.web.TableUtil;
import com.adventnet.client.view.web.ViewContext;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.calvodex.servicedesk.common.listview.SDTableRetrieverAction;
import com.calvodex.servicedesk.contract.util.ContractUtil;

import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ContractAssetsController extends SDTableRetrieverAction {
	private static Logger logger=Logger.getLogger(ChildContractListViewController.class.getName());

	public SelectQuery fetchAndCacheSelectQuery(ViewContext viewCtx) throws Exception{
		logger.log(Level.INFO, "Fetching select query called.");
		String productType = (String)viewCtx.getRequest().getParameter("productTypeID");
		String product = (String)viewCtx.getRequest().getParameter("productID");
		String searchString = (String)viewCtx.getRequest().getParameter("searchString");
		String contractID = (String)viewCtx.getRequest().getParameter("fromPage");
		String selectedAssets = (String)viewCtx.getRequest().getParameter("selectedAssets");
		SelectQuery sq =null;
                Long productTypeLong = null;
                Long productLong = null;
                Long contractIDLong = null;
                // The literal text "null" counts as absent, the same as a missing parameter, so
                // the filter stays a null Long.
                if((productType!=null)&&(!productType.equals("null"))){
                    productTypeLong=new Long(productType);
                }
               
                if((product!=null)&&(!product.equals("null"))){
                    productLong = new Long(product);
                }
                // When a contract id is present, selectedAssets is never read, and the query gets
                // null in place of an asset array.
                if((contractID!=null)&&((!contractID.equals("null")))) {
                     contractIDLong = new Long(contractID);
                     sq = ContractUtil.getInstance().getContractAssets(productTypeLong,productLong,searchString,contractIDLong,null);
                }
                else{
                    // Parsing example: "12,15" becomes {12L, 15L}. Each piece must be a bare
                    // decimal, so "12, 15" throws NumberFormatException on " 15". An empty string
                    // or "null" falls to the branch with no asset array.
                    if((selectedAssets!=null)&&((!selectedAssets.equals("")))&&((!selectedAssets.equals("null")))){
                        String[] selectedAsset = selectedAssets.split(",");
                        Long[] selectedAssetsLong = new Long[selectedAsset.length];
                        for(int i=0; i<selectedAsset.length;i++){
                            selectedAssetsLong[i] = new Long(selectedAsset[i]);
                        }
                     sq = ContractUtil.getInstance().getContractAssets(productTypeLong,productLong,searchString,contractIDLong,selectedAssetsLong);
                    }
                    else{
                     // Here contractIDLong is still null, so every filter except product type,
                     // product and search string is null.
                     sq = ContractUtil.getInstance().getContractAssets(productTypeLong,productLong,searchString,contractIDLong,null);
                    }
                }
		logger.log(Level.FINE,"Contract Assets Query"+ RelationalAPI.getInstance().getSelectSQL(sq));
		return (SelectQuery) RelationalAPI.getInstance().getModifiedQuery(sq);
	}
        
        /**
         * Builds a Column array as long as the select list. Only slots whose column has a positive
         * function code are filled, each with a plain copy that keeps the table alias, column
         * name, column alias and type but drops the function. All other slots stay null.
         * TableUtil.spotSearchCriteria combines this array and the view context with the existing
         * criteria.
         */
        @Override
        public void setCriteria(SelectQuery query, ViewContext viewCtx) {
        Criteria criteria = query.getCriteria();
        String[] comboValues = null;
        try
        {
            List selectColumns = query.getSelectColumns();
            int size = selectColumns.size();
            Column[] selColumn = new Column[size];
            for (int i = 0; i < size; ++i)
            {
                Column col1 = (Column) selectColumns.get(i);
                final int function = col1.getFunction();
                if (function > 0) {
                    final int type = col1.getType();
                    // The rebuilt Column is created without the function, so setType must run
                    // afterwards to carry the original type across.
                    col1 = new Column(col1.getTableAlias(), col1.getColumnName(), col1.getColumnAlias());
                    col1.setType(type);
                    selColumn[i] = col1;
                }
            }
            criteria = TableUtil.spotSearchCriteria(viewCtx, selColumn, criteria);
            query.setCriteria(criteria);

        } catch (Exception e) {
            // Any failure is only printed. The query then keeps whatever criteria it had before
            // the failing step.
            e.printStackTrace();
        }
    }
}
