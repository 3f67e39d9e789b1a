/*
 * Builds the query behind the auto-assign list: workstations that have no owner and are not in a
 * disposed or expired state, each with the user logged in on it and that user's suggested
 * department. fetchAndCacheSelectQuery makes the filter, and getSelectQuery extends the shared
 * asset query with user and department columns joined through a chain of left joins. Every column
 * the loop revisits ends up wrapped in a MAX aggregate, and ISVIRTUAL is dropped. Under restricted
 * access the view is narrowed to the current user's sites, and the list title is the product name.
 */
package com.adventnet.servicedesk.asset.action;

import com.adventnet.client.view.web.ViewContext;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.servicedesk.asset.util.AssetSelectQueryUtil;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.setup.util.ResourceStateInfoUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.common.listview.SDTableRetrieverAction;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class AutoAssignListViewController extends SDTableRetrieverAction {
        
        private static Logger logger = Logger.getLogger(AutoAssignListViewController.class.getName());
        
    //Implementing the method to include criteria
    @Override
    public SelectQuery fetchAndCacheSelectQuery(ViewContext viewCtx) throws Exception {
    	logger.log(Level.INFO, "Fetching select query called.");
            //Creating the Criteria
        ArrayList stateIds = ResourceStateInfoUtil.getInstance().getDisposedAndExpiredStates();
        Criteria criteria = new Criteria(Column.getColumn("ResourceOwner", "RESOURCEID"), null, QueryConstants.EQUAL);//Resource has no owner
        criteria = criteria.and(new Criteria(Column.getColumn("ResourceState", "RESOURCESTATEID"), stateIds.toArray(), QueryConstants.NOT_IN));//State is not of Disposed / Expired
       
            //Returning look-up
            return getSelectQuery(criteria);
    }
    
    /**
     * Method that returns the SelectQuery built with the given criteria.
     *
     *@param c The Criteria object built in fetchAndCacheSelectQuery method
     *@return The SelectQuery object built
     *@throws Exception
     */
    private SelectQuery getSelectQuery(Criteria c) throws Exception
    {
            SelectQuery sq = null;
                logger.log(Level.INFO, "Before getting SelectQuery");
                //Using the AssetSelectQueryUtil to obtain the current list and its associated tables
                sq = AssetSelectQueryUtil.getInstance().getSelectQuery((Criteria) null);
                sq.setCriteria(c);
                AssetSelectQueryUtil.getInstance().setRange(sq, 100);
                logger.log(Level.FINE, "SelectQuery framed for fetching workstation view : {0}", sq);
                // Each added column is wrapped in maximum(), matching the MAX wrapping the loop
                // below gives the other columns. The name and alias are set again on the aggregate
                // so the transformer can read it as userId, User, SuggestedTo, SuggestedUser or
                // SuggestedDept.
                Column col1 = Column.getColumn("SystemInfo", "LOGGEDUSER").maximum();
                col1.setColumnName("LOGGEDUSER");
                sq.addSelectColumn(col1);
                Column col2 = Column.getColumn("AaaLogin","USER_ID", "userId").maximum();
                col2.setColumnName("USER_ID");
                col2.setColumnAlias("userId");
                sq.addSelectColumn(col2);
                Column col3 = Column.getColumn("AaaLogin", "NAME").maximum();
                col3.setColumnName("NAME");
                col3.setColumnAlias("User");
                sq.addSelectColumn(col3);
                
                String[] baseCol = { "LOGGEDUSER" };
                String[] refCol = { "NAME" };
                // LOGGEDUSER is matched to AaaLogin.NAME with a left join, so a workstation whose
                // logged user has no login still appears, with its user columns null.
                Join j0 = new Join("SystemInfo", "AaaLogin", baseCol, refCol,
                                Join.LEFT_JOIN);
                sq.addJoin(j0);
                
                Column col4 = Column.getColumn("SUGGESTED_AAAUSER", "USER_ID", "SuggestedTo").maximum();
                col4.setTableAlias("SUGGESTED_AAAUSER");
                col4.setColumnName("USER_ID");
                col4.setColumnAlias("SuggestedTo");
                sq.addSelectColumn(col4);
                
                Column col5 = Column.getColumn("SUGGESTED_AAAUSER", "FIRST_NAME", "SuggestedUser").maximum();
                col5.setTableAlias("SUGGESTED_AAAUSER");
                col5.setColumnName("FIRST_NAME");
                col5.setColumnAlias("SuggestedUser");
                sq.addSelectColumn(col5);
                               
                baseCol = new String[] {"USER_ID"};
                refCol = new String[] {"USER_ID"};
                // The suggestion chain runs from login to user to department to department
                // definition under the SUGGESTED_ aliases. Each link is a left join, so a break at
                // any link leaves the columns of the later tables null.
                Join j1 = new Join("AaaLogin", "AaaUser", baseCol, refCol, "AaaLogin", "SUGGESTED_AAAUSER", Join.LEFT_JOIN);
                sq.addJoin(j1);
                
                Column col6 = Column.getColumn("SUGGESTED_USERDEPT", "USERID", "Suggested_UserDept_USERID").maximum();
                col6.setTableAlias("SUGGESTED_USERDEPT");
                col6.setColumnName("USERID");
                col6.setColumnAlias("Suggested_UserDept_USERID");
                sq.addSelectColumn(col6);
                
                Column col7 = Column.getColumn("SUGGESTED_USERDEPT", "DEPTID", "Suggested_UserDept_DEPTID").maximum();
                col7.setTableAlias("SUGGESTED_USERDEPT");
                col7.setColumnName("DEPTID");
                col7.setColumnAlias("Suggested_UserDept_DEPTID");
                sq.addSelectColumn(col7);
                
                baseCol = new String[]{"USER_ID"};
                refCol = new String[]{"USERID"};
                Join j2 = new Join("AaaUser", "UserDepartment", baseCol, refCol, "SUGGESTED_AAAUSER", "SUGGESTED_USERDEPT", Join.LEFT_JOIN);
                sq.addJoin(j2);
                
                Column col8 = Column.getColumn("SUGGESTED_DEPT","DEPTID", "SuggestedDeptId").maximum();
                col8.setTableAlias("SUGGESTED_DEPT");
                col8.setColumnName("DEPTID");
                col8.setColumnAlias("SuggestedDeptId");
                sq.addSelectColumn(col8);
                
                Column col9 = Column.getColumn("SUGGESTED_DEPT","DEPTNAME", "SuggestedDept").maximum();
                col9.setTableAlias("SUGGESTED_DEPT");
                col9.setColumnName("DEPTNAME");
                col9.setColumnAlias("SuggestedDept");
                sq.addSelectColumn(col9);
                
                baseCol = new String[]{"DEPTID"};
                refCol = new String[]{"DEPTID"};
                Join j3 = new Join("UserDepartment", "DepartmentDefinition", baseCol, refCol, "SUGGESTED_USERDEPT", "SUGGESTED_DEPT", Join.LEFT_JOIN);
                sq.addJoin(j3);
                
                logger.log(Level.FINE, "SelectQuery framed for fetching workorder view : {0}", sq);

                //Restricting the list to the sites the current user can view
                if(ServiceDeskUtil.getInstance().isRestrictedAccess())
                {
                    ServiceDeskUtil.getInstance().addSiteCriteria(sq,null, ServiceDeskUtil.getInstance().getUserId());
                }
                
                // The relational layer's modified form of the query is taken first, so the loop
                // below rewrites the columns it actually returns.
                sq = (SelectQuery)RelationalAPI.getInstance().getModifiedQuery(sq);
                List colsList = sq.getSelectColumns();
                Iterator itr  =colsList.iterator();
                // Each column is removed and added back as a MAX aggregate. ISVIRTUAL is removed
                // and never added back, so it drops out of the select.
                while(itr.hasNext()){
                	Column col = (Column)itr.next();
                	sq.removeSelectColumn(col);               
                	if("ISVIRTUAL".equals(col.getColumnName()))
                        {
                            continue;
                        }
                        Column cc1 = ServiceDeskUtil.getInstance().addMaxAggregateFunction(col);
                        sq.addSelectColumn(cc1);
                }
                
                
                // The query is modified once more after its columns change, and this form is what
                // the list view receives.
                SelectQuery qry = (SelectQuery)RelationalAPI.getInstance().getModifiedQuery(sq);
                
                RelationalAPI.getInstance().getSelectSQL(qry);

                return qry;
    }//End Method getSelectQuery
    
        /**
         * Every list built by this controller is titled with the product name rather than a
         * view-specific title.
         */
        public String getTitle(ViewContext vc) {
        	return SDDataManager.getInstance().getProductName(); 
	}

}
