/*
 * Builds the select query for the CAL list view. It reads a software id, a site id, an optional
 * license id and a "calrequest" marker, taking each from the request parameter first and otherwise
 * from the view's saved state. It writes each value back into the state, so a later request to the
 * same view without these parameters can rebuild the query. When the marker is "fromListview" it
 * returns the per-user detail query. Otherwise it returns the summary query and also puts a map of
 * usage counts per license into the request attribute "InstalledCAL".
 */
package com.adventnet.servicedesk.software.action;

import com.adventnet.client.view.web.ViewContext;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.model.table.CVTableModel;
import com.adventnet.servicedesk.asset.util.AssetSelectQueryUtil;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.software.util.SoftwareUtil;
import com.calvodex.servicedesk.common.listview.SDTableRetrieverAction;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

public class CALListViewController extends SDTableRetrieverAction{

	private static Logger logger = Logger.getLogger(CALListViewController.class.getName());
    public SelectQuery fetchAndCacheSelectQuery(
               ViewContext viewCtx) throws Exception {
    	
    	// swId and siteId are required. When neither the request nor the state holds one, the
    	// toString call on the null state value throws NullPointerException, and a non-numeric
    	// value throws NumberFormatException.
    	Long swId=null;
    	if(viewCtx.getRequest().getParameter("swId")!=null){
    	swId=new Long(viewCtx.getRequest().getParameter("swId"));
    	}
    	else{
        	swId= new Long(viewCtx.getStateParameter("swId").toString());
    	}
    		
    	viewCtx.setStateParameter("swId", swId.toString());
    	
    	
    	Long siteId=null;
    	if(viewCtx.getRequest().getParameter("siteId")!=null){
       	siteId=new Long(viewCtx.getRequest().getParameter("siteId"));
    	}
    else{
    			siteId= new Long(viewCtx.getStateParameter("siteId").toString());
    	}
    viewCtx.setStateParameter("siteId", siteId.toString());
    
    // licenseId is optional. When neither source has it, it stays null and the state is not
    // written, so a license id saved by an earlier request stays in the state.
    Long licenseId=null;
    if(viewCtx.getRequest().getParameter("licenseId")!=null){
   			licenseId=new Long(viewCtx.getRequest().getParameter("licenseId"));
    }
    else if(viewCtx.getStateParameter("licenseId")!=null){
    			licenseId= new Long(viewCtx.getStateParameter("licenseId").toString());
    	}
    	if(licenseId!=null) { 
    		viewCtx.setStateParameter("licenseId", licenseId.toString());
    	}
    
    	// calrequest is required in the same way as swId: with no request parameter and no state
    	// value, toString throws.
    	String requestFrom= viewCtx.getRequest().getParameter("calrequest");
    		
    	if(requestFrom==null) {
    			requestFrom=viewCtx.getStateParameter("calrequest").toString();
    	}
    			
    	viewCtx.setStateParameter("calrequest", requestFrom);
    	System.out.println(" requestFrom = "+ requestFrom);
    	System.out.println(" swId = "+ swId);
    	System.out.println(" siteId = "+ siteId);
    	System.out.println(" licenseId = "+ licenseId);
    	SelectQuery sql = null;
    	// The constant is on the left of equals, so a null marker cannot throw here, and any value
    	// other than "fromListview" selects the summary branch.
    	if("fromListview".equals(requestFrom)){
    		 sql = new SoftwareUtil().getCALUserDetails(swId, siteId, licenseId);
    	
    	}
    	else {
    		sql = new SoftwareUtil().getCALSummaryDetails(swId, siteId);
    		// Only the summary branch sets "InstalledCAL"; the per-user view gets no usage counts.
    		setCALInstallationCount(viewCtx.getRequest(),swId);
    	}

    	return sql;
    }

   /**
    * Runs one grouped query over CALUsageInfo for the given software and returns one row per
    * LICENSEID, holding the maximum USAGEINFOID and the number of usage rows. It stores license id
    * to count in the request. For example, three usage rows for license 7 and one for license 9
    * give {7=3, 9=1}.
    */
   private void setCALInstallationCount(HttpServletRequest request, Long swId) throws Exception {
      
	   SelectQuery sqImpl = new SelectQueryImpl(Table.getTable("CALUsageInfo"));
       java.util.List list;
       Column c = Column.getColumn("CALUsageInfo","USAGEINFOID");
       c = c.maximum();
       // The aggregate column is renamed back to USAGEINFOID so the result model reports it under
       // a plain column name instead of an expression.
       c.setColumnName("USAGEINFOID");
       c.setColumnAlias("USAGEINFOID");
       c.setTableAlias("CALUsageInfo");
       sqImpl.addSelectColumn(c);
       
       c = new Column("CALUsageInfo", "USAGEINFOID", "usageCount").count();
       c.setColumnAlias("usageCount");
       c.setTableAlias("CALUsageInfo");
       // The name "usageCount" is what the row loop below matches with getColumnName to find the
       // count cell.
       c.setColumnName("usageCount");
       sqImpl.addSelectColumn(c);
       
       sqImpl.addSelectColumn(Column.getColumn("CALUsageInfo","LICENSEID"));
       Criteria criteria = new Criteria(Column.getColumn("CALUsageInfo", "SOFTWAREID"), swId, QueryConstants.EQUAL);
       sqImpl.setCriteria(criteria);
       
       list=new ArrayList(1);
       list.add(Column.getColumn("CALUsageInfo","LICENSEID"));
       GroupByClause gbc = new GroupByClause(list);
       sqImpl.setGroupByClause(gbc);
       
       System.out.println("SQL = "+ RelationalAPI.getInstance().getSelectSQL(sqImpl));
       
       // LinkedHashMap keeps the licenses in the order the result rows arrive.
       HashMap calins = new LinkedHashMap();
       CVTableModel cvModel = (CVTableModel)AssetSelectQueryUtil.getInstance().getCVModel(sqImpl);
       int rowCount = cvModel.getRowCount();
       
       for(int i=0; i < rowCount ; i++){
    	   HashMap row = (HashMap)cvModel.getRow(i);
    	   Set set1 = row.entrySet();
           java.util.Iterator it1  = set1.iterator();
           Long licenseId = null;
           Integer licenseCount = null;
           // Cells are matched by column name, not by position, so the maximum USAGEINFOID cell is
           // skipped. A row without a LICENSEID cell is stored under a null key.
           while(it1.hasNext()) {
                Map.Entry entry1 = (Map.Entry) it1.next();
                Column theCol1 = (Column) entry1.getKey();
                String colName = theCol1.getColumnName();
                if ( colName.equals("LICENSEID")) {
                	licenseId = (Long) row.get(theCol1);
                }
                else if(colName.equals("usageCount")){
                	licenseCount = (Integer) row.get(theCol1);
                }
           }
           calins.put(licenseId, licenseCount);
       }
       request.setAttribute("InstalledCAL", calins);
       
   }
   /**
    * The view title is always the product name, whatever the view context holds.
    */
   public String getTitle(ViewContext vc) {
       return SDDataManager.getInstance().getProductName();
   }
}
