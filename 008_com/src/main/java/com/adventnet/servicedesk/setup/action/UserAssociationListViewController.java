/*
 * Builds the list-view query of assets currently associated with one user, taking the user id from
 * the request or the view's state. fetchAndCacheSelectQuery resolves and remembers the user id and
 * passes it to getSelectQuery. getSelectQuery joins ResourceOwner to Resources,
 * ComponentDefinition, ComponentType and ResourceOwnerHistory. It selects asset, time, product and
 * type columns and filters by user and history end time. When access is restricted, site tables
 * and criteria are added before RelationalAPI returns the final query.
 */
package com.adventnet.servicedesk.setup.action;

import com.adventnet.client.view.web.ViewContext;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.common.listview.SDTableRetrieverAction;

import java.util.logging.Level;
import java.util.logging.Logger;

public class UserAssociationListViewController extends SDTableRetrieverAction{
    private static Logger logger = Logger.getLogger(UserAssociationListViewController.class.getName());
	
	 public SelectQuery fetchAndCacheSelectQuery(ViewContext vc) throws Exception {
		 	Criteria c = null;
		 	// A request attribute takes precedence over the stored state parameter. Storing the id
		 	// back into state keeps it available on later requests that carry only state, such as
		 	// paging. When neither source has it, the state is left untouched and a null id goes
		 	// into the query.
		 	String user_id = (String)vc.getRequest().getAttribute("userID"); 
			if ( user_id == null ) {
				user_id = (String)vc.getStateParameter("userID");
			}
			if ( user_id != null ) {
				vc.setStateParameter("userID", user_id);
			}
	        logger.log(Level.FINE, "userId : {0}", user_id);
	        // c is always null here, so only the user and end-time filters apply.
	        return getSelectQuery( c,user_id);
	 }
	 
	 
		
		 private SelectQuery getSelectQuery( Criteria c ,String uId) throws Exception {
		        
		        Table tb = Table.getTable("ResourceOwner");
		        
		        SelectQueryImpl sqImpl = new SelectQueryImpl(tb);
		        
		        String baseTableColumns1[] = new String[]{"RESOURCEID"};
		        String referencedTableColumns1[] = new String[]{"RESOURCEID"};
		         
		        Join join_sla1_pri1 = new Join("ResourceOwner", "Resources",baseTableColumns1, referencedTableColumns1, 1);            
		        sqImpl.addJoin(join_sla1_pri1);
		        
		        String baseTableColumns11[] = new String[]{"COMPONENTID"};
		        String referencedTableColumns11[] = new String[]{"COMPONENTID"};
		         
		        Join join_sla1_pri11 = new Join("Resources", "ComponentDefinition",baseTableColumns11, referencedTableColumns11, 1);            
		        sqImpl.addJoin(join_sla1_pri11);
		        
		        String baseTableColumns12[] = new String[]{"COMPONENTTYPEID"};
		        String referencedTableColumns12[] = new String[]{"COMPONENTTYPEID"};
		        
		       Join  join_comp = new Join("ComponentDefinition", "ComponentType",baseTableColumns12, referencedTableColumns12, 1);            
		        sqImpl.addJoin(join_comp);
		        
		        
		        String baseTableColumns2[] = new String[]{"RESOURCEOWNERID"};
		        String referencedTableColumns2[] = new String[]{"RESOURCEOWNERID"};
		         
		        Join join_history = new Join("ResourceOwner", "ResourceOwnerHistory",baseTableColumns2, referencedTableColumns2, 1);            
		        sqImpl.addJoin(join_history);
		        
		        
		        
                String baseTableColumns3[] = new String[]{"RESOURCEID"};
               
                // The distinct resource id is renamed to ASSETID through setColumnName rather than
                // given an alias like the other columns.
                Column cc = Column.getColumn("Resources", "RESOURCEID").distinct();
                cc.setColumnName("ASSETID");
		        sqImpl.addSelectColumn(cc);
		        
		        
		       
		        Column col1 = Column.getColumn("Resources","RESOURCENAME","AssetName");
		        sqImpl.addSelectColumn(col1);
		        
		        Column col2 = Column.getColumn("ResourceOwnerHistory", "STARTTIME","AssociatedTime");
		        sqImpl.addSelectColumn(col2);
		        
		   	      
		        Column col4 = Column.getColumn("ComponentDefinition","COMPONENTNAME","ProductName");
		        sqImpl.addSelectColumn(col4);
		        
		        Column col5 = Column.getColumn("ComponentType", "COMPONENTTYPENAME", "ProductType");
		        sqImpl.addSelectColumn(col5);
		        
		         // Rows are sorted by asset name, and the range limits the fetch to 25 rows
		         // starting at index 1.
		         SortColumn sc = new SortColumn(col1, true); 
	        sqImpl.addSortColumn(sc); 
	        Range range = new Range(1,25);
	        sqImpl.setRange(range);
		        
		        
		        
		        // USERID is compared with uId and ResourceOwnerHistory.ENDTIME with null, and the
		        // two are combined with AND. An extra criteria is ANDed on only when one is
		        // passed.
		        Criteria cri = new Criteria(Column.getColumn("ResourceOwner", "USERID"), uId,0);		       
		        cri = cri.and( new Criteria(Column.getColumn("ResourceOwnerHistory", "ENDTIME"), null,0));
		      
		       if(c!=null){
		        	cri = cri.and(c);
		        }
		        
		        sqImpl.setCriteria(cri);		
		        // Restricted access joins site tables on Resources.RESOURCEID and adds site
		        // criteria for the logged-in user, narrowing the list to that user's sites.
		        if(ServiceDeskUtil.getInstance().isRestrictedAccess()){
		            ServiceDeskUtil.getInstance().addSiteTables(sqImpl, "RESOURCEID", "Resources");
		            ServiceDeskUtil.getInstance().addSiteCriteria(sqImpl, null, ServiceDeskUtil.getInstance().getUserId());

		          }
		        SelectQuery qry = (SelectQuery)(RelationalAPI.getInstance().getModifiedQuery(sqImpl));
		         logger.log(Level.FINE, "SelectQuery framed for fetching view : {0}", qry); 
		         System.out.println("USER QUERY = "+RelationalAPI.getInstance().getSelectSQL(qry));
		        return qry;

		   }
					
				
		 /**
		  * The view title is always the product name, whatever the context.
		  */
		 public String getTitle(ViewContext vc)
		    {
		        return SDDataManager.getInstance().getProductName();
		    }
}
