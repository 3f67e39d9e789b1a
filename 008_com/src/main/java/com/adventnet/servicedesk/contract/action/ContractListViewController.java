/*
 * Builds the query behind the contract list view. fetchAndCacheSelectQuery chooses a list name (or
 * a keyword search) from request attributes, request parameters and view state parameters. It
 * writes those choices back into the view state so later requests on the same view can recover
 * them. It then hands the list name, search text and optional category id to getSelectQuery. For
 * any non-null list name, getSelectQuery adds the category filter when one is given and the
 * ISMAINCONTRACT flag to a status, end-date or keyword criteria, then passes the result through
 * the asset query helper and RelationalAPI.
 */
package com.adventnet.servicedesk.contract.action;

import com.adventnet.client.view.web.ViewContext;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.servicedesk.asset.util.AssetSelectQueryUtil;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.calvodex.servicedesk.common.listview.SDTableRetrieverAction;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ContractListViewController extends SDTableRetrieverAction
{

    
    /*
     * ViewContext vc - Contains View Information Subclass this method to provide your data source for the Table View.
     * Use ViewContext to obtain any request or view specific information. Returns the select query against which records
     * are to be fetched.
     */
	private static Logger logger = Logger.getLogger(ContractListViewController.class.getName());
	/**
	 * Search text comes from the forwardedFrom request attribute, or else from view state. A
	 * non-empty category id or viewName parameter cancels that search and falls back to a named
	 * list. For example, forwardedFrom "abc" with neither parameter yields list "SearchContract"
	 * and search text "abc".
	 */
	public SelectQuery fetchAndCacheSelectQuery(ViewContext viewCtx) throws Exception
    {
    	logger.log(Level.INFO,"Fetching select query called.");
        Criteria c= null;
        HashMap values = new HashMap();
        String forwardedFrom = (String)viewCtx.getRequest().getAttribute("forwardedFrom");
        if(forwardedFrom == null)
        {
        	forwardedFrom = (String)viewCtx.getStateParameter("forwardedFrom");
        }
        logger.log(Level.FINE," forwardedFrom {0}",forwardedFrom);
        if(forwardedFrom != null)
        {
        	// Keeping the search text in view state lets later requests on this view that lack the
        	// attribute still find it through the state fallback above.
        	viewCtx.setStateParameter("forwardedFrom", forwardedFrom);
        }
        
        String dataFor = null;
        Long categoryIDLong = null;
        // contractCategoryID is preferred, and categoryID is read only when it is absent.
        String categoryID =   viewCtx.getRequest().getParameter("contractCategoryID");
        if(categoryID == null)
        {
        	categoryID =   viewCtx.getRequest().getParameter("categoryID");
        }
        
        // The literal string "null" and the empty string count as no category. A non-numeric value
        // makes Long.valueOf throw NumberFormatException, which propagates out of this method.
        if(categoryID != null && !categoryID.equals("null") && !categoryID.equals(""))
        {
        	categoryIDLong = Long.valueOf(categoryID);
        	forwardedFrom=null;
        }
        
        dataFor =   viewCtx.getRequest().getParameter("viewName");
        if(dataFor != null && !dataFor.equals("null") && !dataFor.equals(""))
        {
        	forwardedFrom = null;
        }
        
        if(forwardedFrom==null)
        {
        	// The list name is resolved in this order: request attribute, request parameter, view
        	// state, status parameter, and finally the All_Contracts default. An attribute value
        	// is used as is and skips every later check.
        	dataFor = (String) viewCtx.getRequest().getAttribute("viewName");
            logger.log(Level.INFO,"DataFor as attrib : {0}",dataFor);
            if (dataFor == null)
            {
                dataFor =   viewCtx.getRequest().getParameter("viewName");
                logger.log(Level.INFO,"DataFor as param : {0}",dataFor);
                if (dataFor == null)
                {
                	dataFor = (String) viewCtx.getStateParameter("viewName");
                }
                logger.log(Level.INFO,"DataFor as state : {0}",dataFor);
                // A SearchNWorkOrder name left over in state is dropped, so the status parameter
                // or the All_Contracts default takes its place.
                if("SearchNWorkOrder".equals(dataFor))
                {
                	dataFor = null;
                }
                if (dataFor == null)
                    {
                        dataFor = viewCtx.getRequest().getParameter("status");
                    }
                if (dataFor == null)
                    {
                        dataFor="All_Contracts";
                    }
            }
            // The resolved name is saved so the state fallback finds it on the next request. The
            // search branch below does not update this state entry.
            viewCtx.setStateParameter("viewName", dataFor);
        }
        else
        {
        	// In this branch the search text from forwardedFrom reaches getSelectQuery as its
        	// searchString argument.
        	dataFor = "SearchContract";
        	values.put("SearchStr",forwardedFrom);
        }

        return getSelectQuery(dataFor,forwardedFrom,categoryIDLong);
    }

    /*
     * ViewContext vc - Contains View Information Title is the name that is displayed at the top of the Table View.
     */
    public String getTitle(ViewContext vc)
    {
        // The title uses the product name and ignores the view context.
        return SDDataManager.getInstance().getProductName();
    }

    /**
     * Returns null when status is null. Each list name is tested in its own if block, and since
     * the names differ, at most one block sets criteria. An unrecognised name leaves criteria
     * null, so only the category and ISMAINCONTRACT filters apply.
     */
    public SelectQuery getSelectQuery(String status, String searchString,Long categoryID) throws Exception
    {
        Criteria criteria = null;
        if (status == null)
        {
            return null;
        }
        if(status.equals("Open_Contract")){
        	// Looks up the STATUSID of the ContractStatus row named Active and restricts contracts
        	// to that status.
        	Long statusID = (Long)DBUtilities.getInstance().getResultObject("ContractStatus",new Criteria(
                    Column.getColumn("ContractStatus", "STATUSNAME"), "Active", 0), "STATUSID");
        	criteria = new Criteria(
                    Column.getColumn("MaintenanceContract", "STATUSID"), statusID, 0);
        }
        if(status.equals("All_Expired_Contract")){
        	Long statusID = (Long)DBUtilities.getInstance().getResultObject("ContractStatus",new Criteria(
                    Column.getColumn("ContractStatus", "STATUSNAME"), "Expired", 0), "STATUSID");
        	criteria = new Criteria(
                    Column.getColumn("MaintenanceContract", "STATUSID"), statusID, 0);
        }
        if(status.equals("Recent_Expired_Contract")){
                Calendar cal = Calendar.getInstance(Locale.US);
                logger.log(Level.FINE,"DAY_OF_MONTH "+cal.get(Calendar.DAY_OF_MONTH));
                // The Calendar keeps the current time of day and normalises an out-of-range day
                // into the previous month. For example, on March 3 the value 3 - 7 = -4 resolves
                // to February 24 in a non-leap year.
                cal.set(Calendar.DAY_OF_MONTH, cal.get(Calendar.DAY_OF_MONTH)-7);
                long time=cal.getTimeInMillis();
                logger.log(Level.FINE,"Date : "+cal.getTime());
                Long statusID = (Long)DBUtilities.getInstance().getResultObject("ContractStatus",new Criteria(
                        Column.getColumn("ContractStatus", "STATUSNAME"), "Expired", 0), "STATUSID");
                criteria = new Criteria(
                        Column.getColumn("MaintenanceContract", "STATUSID"), statusID, 0);
                // Combines the Expired status with a TODATE comparison (comparator 5) against the
                // cutoff from seven days back.
                Criteria criteria1 = new Criteria(Column.getColumn("MaintenanceContract","TODATE"),new Long(time),5);
                criteria=criteria.and(criteria1);
        }
        if(status.equals("Contract_Expiring_In_7days")){
                Calendar cal = Calendar.getInstance(Locale.US);
                logger.log(Level.FINE,"DAY_OF_MONTH "+cal.get(Calendar.DAY_OF_MONTH));
                // Days past the month's end roll into the next month. For example, on the 28th of
                // a 30-day month the value 35 resolves to the 5th of the following month.
                cal.set(Calendar.DAY_OF_MONTH, cal.get(Calendar.DAY_OF_MONTH)+7);
                long time=cal.getTimeInMillis();
                logger.log(Level.FINE,"Date : "+cal.getTime());
                Long statusID = (Long)DBUtilities.getInstance().getResultObject("ContractStatus",new Criteria(
                        Column.getColumn("ContractStatus", "STATUSNAME"), "Active", 0), "STATUSID");
                criteria = new Criteria(
                        Column.getColumn("MaintenanceContract", "STATUSID"), statusID, 0);
                // Active contracts whose TODATE meets comparator 7 against the cutoff seven days
                // ahead.
                Criteria criteria1 = new Criteria(Column.getColumn("MaintenanceContract","TODATE"),new Long(time),7);
                criteria=criteria.and(criteria1);
        }
        if(status.equals("Contract_Expiring_In_30days")){
                Calendar cal = Calendar.getInstance(Locale.US);
                logger.log(Level.FINE,"DAY_OF_MONTH "+cal.get(Calendar.DAY_OF_MONTH));
                // Same rollover as the seven-day case, but thirty days ahead. For example, on
                // January 15 the value 45 resolves to February 14.
                cal.set(Calendar.DAY_OF_MONTH, cal.get(Calendar.DAY_OF_MONTH)+30);
                long day=cal.getTimeInMillis();
                logger.log(Level.FINE,"Date : "+cal.getTime());
                Long statusID = (Long)DBUtilities.getInstance().getResultObject("ContractStatus",new Criteria(
                        Column.getColumn("ContractStatus", "STATUSNAME"), "Active", 0), "STATUSID");
                criteria = new Criteria(
                        Column.getColumn("MaintenanceContract", "STATUSID"), statusID, 0);
                // Uses the same comparator 7 as the seven-day list, so the two lists differ only
                // in their cutoff time.
                Criteria criteria1 = new Criteria(Column.getColumn("MaintenanceContract","TODATE"),new Long(day),7);
                criteria=criteria.and(criteria1);
        }
        if(status.equals("SearchContract")){
        	 // The search text is wrapped in asterisks, so "abc" becomes "*abc*". A null
        	 // searchString would produce "*null*".
        	 String keyword = "*" + searchString + "*";
        	criteria = new Criteria(Column.getColumn("MaintenanceContract", "CUSTOMCONTRACTID"),
        			keyword, 2, false);
        	Criteria c1 = new Criteria(Column.getColumn("MaintenanceContract", "CONTRACTNAME"),
        			keyword, 2, false);
        	// A row matches if any one of the ORed columns matches. The columns from
        	// ContractCategory, ContractStatus, SDOrganization, AaaUser and Contract_Fields must
        	// belong to tables in the query built by getContractSelectQuery.
        	criteria = criteria.or(c1);
        	 c1 = new Criteria(Column.getColumn("ContractCategory", "CATEGORYNAME"),
        			 keyword, 2, false);
        	criteria = criteria.or(c1);
         	 c1 = new Criteria(Column.getColumn("ContractStatus", "STATUSNAME"),
         			keyword, 2, false);
         	criteria = criteria.or(c1);
         	 c1 = new Criteria(Column.getColumn("SDOrganization", "NAME"),
         			keyword, 2, false);
         	criteria = criteria.or(c1);
         	 c1 = new Criteria(Column.getColumn("AaaUser", "FIRST_NAME"),
         			keyword, 2, false);
         	criteria = criteria.or(c1);
         	// The twelve user-defined text columns UDF_CHAR1 to UDF_CHAR12 are each added to the
         	// same OR chain.
         	c1 = new Criteria(Column.getColumn("Contract_Fields", "UDF_CHAR1"),
         			keyword, 2, false);
         	criteria = criteria.or(c1);
         	c1 = new Criteria(Column.getColumn("Contract_Fields", "UDF_CHAR2"),
         			keyword, 2, false);
         	criteria = criteria.or(c1);
         	c1 = new Criteria(Column.getColumn("Contract_Fields", "UDF_CHAR3"),
         			keyword, 2, false);
         	criteria = criteria.or(c1);
         	c1 = new Criteria(Column.getColumn("Contract_Fields", "UDF_CHAR4"),
         			keyword, 2, false);
         	criteria = criteria.or(c1);
         	c1 = new Criteria(Column.getColumn("Contract_Fields", "UDF_CHAR5"),
         			keyword, 2, false);
         	criteria = criteria.or(c1);
         	c1 = new Criteria(Column.getColumn("Contract_Fields", "UDF_CHAR6"),
         			keyword, 2, false);
         	criteria = criteria.or(c1);
         	c1 = new Criteria(Column.getColumn("Contract_Fields", "UDF_CHAR7"),
         			keyword, 2, false);
         	criteria = criteria.or(c1);
         	c1 = new Criteria(Column.getColumn("Contract_Fields", "UDF_CHAR8"),
         			keyword, 2, false);
         	criteria = criteria.or(c1);
         	c1 = new Criteria(Column.getColumn("Contract_Fields", "UDF_CHAR9"),
         			keyword, 2, false);
         	criteria = criteria.or(c1);
         	c1 = new Criteria(Column.getColumn("Contract_Fields", "UDF_CHAR10"),
         			keyword, 2, false);
         	criteria = criteria.or(c1);
         	c1 = new Criteria(Column.getColumn("Contract_Fields", "UDF_CHAR11"),
         			keyword, 2, false);
         	criteria = criteria.or(c1);
         	c1 = new Criteria(Column.getColumn("Contract_Fields", "UDF_CHAR12"),
         			keyword, 2, false);
         	criteria = criteria.or(c1);
        }
        
        // The final filter is the list criteria AND the category AND ISMAINCONTRACT = true, with
        // missing parts left out. For example, Open_Contract with category 5 gives active status
        // AND CATEGORYID 5 AND ISMAINCONTRACT true. An unknown list with no category gives
        // ISMAINCONTRACT true alone.
        if(criteria==null)
        {
        	if(categoryID != null )
        	{
        		criteria=new Criteria(Column.getColumn("MaintenanceContract","CATEGORYID"), categoryID, 0);
        	}

        	if(criteria == null)
        	{
        		criteria=new Criteria(Column.getColumn("MaintenanceContract","ISMAINCONTRACT"), true, 0);
        	}
        	else
        	{
        		Criteria c1 = new Criteria(Column.getColumn("MaintenanceContract","ISMAINCONTRACT"), true, 0);
        		criteria = criteria.and(c1);
        	}
        }
        else
        {
        	if(categoryID != null )
        	{
        		Criteria c1 = new Criteria(Column.getColumn("MaintenanceContract","CATEGORYID"), categoryID, 0);
        		criteria = criteria.and(c1);
        	}
        	Criteria c1 = new Criteria(Column.getColumn("MaintenanceContract","ISMAINCONTRACT"), true, 0);
        	criteria = criteria.and(c1);
        }
        // The query returned is the one produced by RelationalAPI.getModifiedQuery from the
        // helper's contract query.
        SelectQuery query = AssetSelectQueryUtil.getInstance().getContractSelectQuery(criteria);
        SelectQuery query1 = (SelectQuery)RelationalAPI.getInstance().getModifiedQuery(query);
        RelationalAPI.getInstance().getSelectSQL(query1);
        return query1;
    }
	
}
