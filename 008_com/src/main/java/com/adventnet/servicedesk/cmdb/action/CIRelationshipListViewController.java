/*
 * Builds the list-view query for a single relationship definition. The request's relationshipID
 * feeds getSelectQuery, which joins Relationship to CIType twice and to RelationshipType and
 * selects display columns under readable aliases. It then passes the query through RelationalAPI
 * and, for restricted users, adds site criteria before returning it.
 */
package com.adventnet.servicedesk.cmdb.action;

import com.adventnet.client.view.web.ViewContext;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.common.listview.SDTableRetrieverAction;

import java.util.logging.Level;
import java.util.logging.Logger;

public class CIRelationshipListViewController extends SDTableRetrieverAction{

    private static Logger logger = Logger.getLogger(CIRelationshipListViewController.class.getName());
    
    @Override
    public SelectQuery fetchAndCacheSelectQuery(ViewContext viewCtx) throws Exception {
       logger.log(Level.INFO, "Fetching select query called.");
       logger.log(Level.INFO,"relationshipID==="+viewCtx.getRequest().getParameter("relationshipID"));
       // A missing or non-numeric relationshipID makes Long.valueOf throw NumberFormatException
       // before any query is built.
       Long relationshipID = Long.valueOf(viewCtx.getRequest().getParameter("relationshipID"));
       return getSelectQuery(relationshipID);

    }
    
    /**
     * The view title is the product name, not anything about the relationship.
     */
    public String getTitle(ViewContext vc) {
        return SDDataManager.getInstance().getProductName();
    }
	
    
    
	// Relationship joined with both CI types and the relationship type, filtered by relationship id
	private SelectQuery getSelectQuery(Long relationshipID) throws Exception {
		
		Table tb = new Table("Relationship");//No I18N
		SelectQueryImpl sqImpl = new SelectQueryImpl(tb);
		// The range is fixed, so no request value changes how many rows are fetched.
		Range range = new Range(1, 25);
		sqImpl.setRange(range);
		
	    
	    String[] baseTableColumns0 = {"CITYPEID1"}; //No I18N  
	    String[] childTableColumns0 = {"TYPEID"}; //No I18N
	    // CIType is joined twice, and the alias CITYPE1 marks the copy matched on CITYPEID1 so
	    // select columns can tell the two copies apart.
	    Join join_0 = new Join("Relationship", "CIType", baseTableColumns0,childTableColumns0, "Relationship", "CITYPE1", 1 );
	    sqImpl.addJoin(join_0);
	    
	    
	     String[] baseTableColumns1 = {"CITYPEID2"}; //No I18N  
	     String[] childTableColumns1 = {"TYPEID"}; //No I18N
	    // The second copy, alias CITYPE2, is matched on CITYPEID2; without distinct aliases the
	    // two joins would clash.
	    Join join_1 = new Join("Relationship", "CIType", baseTableColumns1,childTableColumns1, "Relationship", "CITYPE2", 1);
	    sqImpl.addJoin(join_1);
	    
	    
	    String[] baseTableColumns2 = {"RELATIONSHIPTYPEID"}; //No I18N  
	    String[] childTableColumns2 = {"RELATIONSHIPTYPEID"}; //No IN18
	    // RelationshipType is joined only once, so it needs no alias and is referenced by its
	    // table name.
	    Join join_2 = new Join("Relationship", "RelationshipType", baseTableColumns2,childTableColumns2, 1);
	    sqImpl.addJoin(join_2);
	    
		// Because the filter is on the RELATIONSHIPID key, the result describes one relationship.
		Criteria cr = new Criteria(new Column("Relationship","RELATIONSHIPID"),relationshipID,0);  //No I18N
		sqImpl.setCriteria(cr);

		
		sqImpl.addSelectColumn(new Column("Relationship", "RELATIONSHIPID",  "RELATIONSHIPID"));
		// The table alias picks which CIType copy supplies TYPENAME: CITYPE1 is shown as "Type
		// Name" and CITYPE2 as "CI Type".
		sqImpl.addSelectColumn(new Column("CITYPE1", "TYPENAME",  "Type Name"));
		sqImpl.addSelectColumn(new Column("RelationshipType", "RELATIONSHIP",  "Relationship Type"));
		sqImpl.addSelectColumn(new Column("CITYPE2", "TYPENAME",  "CI Type"));
                sqImpl.addSelectColumn(new Column("Relationship", "CARDINALITY",  "Cardinality"));
		
                  
	   System.out.println("sqImpl--- "+sqImpl);
       // Site criteria are added to this returned query rather than to sqImpl, so they are part of
       // what the caller receives.
       SelectQuery qry = (SelectQuery) RelationalAPI.getInstance().getModifiedQuery(sqImpl);
       
       System.out.println("qryyyyyyyyyyyyyy " +RelationalAPI.getInstance().getSelectSQL(qry));

		// For restricted users
		if(ServiceDeskUtil.getInstance().isRestrictedAccess())
		{
			// The restriction is tied to the current user id under the "CI" tag and applies only
			// when restricted access is on.
			ServiceDeskUtil.getInstance().addSiteCriteria(qry, null, ServiceDeskUtil.getInstance().getUserId(), "CI", false); //No I18N
		}
		

		return qry;
	}
	
}
