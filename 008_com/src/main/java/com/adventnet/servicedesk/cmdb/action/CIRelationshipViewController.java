/*
 * Builds the list-view query of the CIs related to one CI. fetchAndCacheSelectQuery reads each
 * filter value from the view state first and falls back to the request, writing what it finds back
 * into the state so a later call on the same context still has it. getSelectQuery joins
 * CIRelationships to the target CI, that CI's SoftwareInfo and two aliased copies of
 * CIRelAttributes, then filters by relationship type, source CI and target CI type. The caller
 * then adds an optional name search and a suite-installation filter and passes the result through
 * RelationalAPI.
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
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.calvodex.servicedesk.common.listview.SDTableRetrieverAction;

import java.util.logging.Level;
import java.util.logging.Logger;

public class CIRelationshipViewController extends SDTableRetrieverAction{

    private static Logger logger = Logger.getLogger(CIRelationshipViewController.class.getName());    
    
    @Override
    public SelectQuery fetchAndCacheSelectQuery(ViewContext viewCtx) throws Exception {
       logger.log(Level.INFO, "Fetching select query called.");
       Long ciId = null;
       // The state value wins over the request, so an id stored by an earlier call is kept even
       // when the request carries a different one.
       String ciIdStr = (String) viewCtx.getStateParameter("ciId");
       if(ciIdStr == null)
           ciIdStr = viewCtx.getRequest().getParameter("ciId");
       if(ciIdStr != null) {
           // Unlike the other parameters, ciId is not checked against the literal "null"; any
           // non-null value must parse as a long or NumberFormatException is thrown.
           ciId = new Long(ciIdStr);
           viewCtx.setStateParameter("ciId", ciIdStr);
       }
       Long relationshipTypeId = null;
       String relationshipTypeIdStr = (String) viewCtx.getStateParameter("relationshipTypeId");
       if(relationshipTypeIdStr == null)
           relationshipTypeIdStr = viewCtx.getRequest().getParameter("relationshipTypeId");
       // The literal string "null" counts as absent, so relationshipTypeId=null in the request
       // leaves the Long null and stores nothing.
       if(relationshipTypeIdStr != null && !relationshipTypeIdStr.equals("null")) {
           relationshipTypeId = new Long(relationshipTypeIdStr);
           viewCtx.setStateParameter("relationshipTypeId", relationshipTypeIdStr);
       }
	   Long ciTypeId2 = null;
       String ciTypeId2Str = (String) viewCtx.getStateParameter("ciTypeID2");
       if(ciTypeId2Str == null)
           ciTypeId2Str = viewCtx.getRequest().getParameter("ciTypeID2");
       // The same "null" handling applies here; a value such as "7" is parsed and stored under the
       // "ciTypeID2" key.
       if(ciTypeId2Str != null && !ciTypeId2Str.equals("null")) {
           ciTypeId2 = new Long(ciTypeId2Str);
           viewCtx.setStateParameter("ciTypeID2", ciTypeId2Str);
       }
       String workstationIdStr = (String) viewCtx.getStateParameter("workstationId");
       if(workstationIdStr == null)
           workstationIdStr = viewCtx.getRequest().getParameter("workstationId");
       if(workstationIdStr != null && !workstationIdStr.equals("null")) {
           viewCtx.setStateParameter("workstationId", workstationIdStr);
       }
       
        Long relationshipId = null;
       String relationshipIdStr = (String) viewCtx.getStateParameter("relationshipId");
       if(relationshipIdStr == null)
           relationshipIdStr = viewCtx.getRequest().getParameter("relationshipId");
       if(relationshipIdStr != null && !relationshipIdStr.equals("null")) {
           relationshipId = new Long(relationshipIdStr);
           viewCtx.setStateParameter("relationshipId", relationshipIdStr);
       }
       
       String searchStr = (String) viewCtx.getStateParameter("searchStr");
        if(searchStr == null)
            searchStr = viewCtx.getRequest().getParameter("searchStr");
        // Any non-null search text is stored, including an empty string.
        if(searchStr != null) {
            viewCtx.setStateParameter("searchStr", searchStr);
        }


       SelectQuery sqImpl = getSelectQuery(ciId, relationshipTypeId, ciTypeId2);
       
       // This reuses the criteria built in getSelectQuery, so the search and suite filters are
       // ANDed onto the type, CI and CI-type filters.
       Criteria cr = sqImpl.getCriteria();

        if(searchStr != null){
	  	// The text is wrapped in asterisks on both sides, so "web" becomes the pattern "*web*"
	  	// matched against CINAME.
	  	cr=cr.and(new Criteria(Column.getColumn("CI","CINAME"),"*"+searchStr+"*",2,false));
        }
        
        Criteria suiteCri = new Criteria(Column.getColumn("SoftwareInfo","ISSUITEINSTALLATION"),Boolean.FALSE,0);
        // The FALSE comparison and the null comparison on ISSUITEINSTALLATION are ORed into one
        // group before being ANDed to the rest.
        suiteCri = suiteCri.or(new Criteria(Column.getColumn("SoftwareInfo","ISSUITEINSTALLATION"), null, 0));
        cr = cr.and(suiteCri);
        
        sqImpl.setCriteria(cr);
   
        // The query returned is the one RelationalAPI hands back, not sqImpl itself.
        SelectQuery qry = (SelectQuery) RelationalAPI.getInstance().getModifiedQuery(sqImpl);
        
        logger.log(Level.INFO,"CiRelationships qryyyyyyyyyyyyyy " +RelationalAPI.getInstance().getSelectSQL(qry) );

	return qry;
    }

    private SelectQuery getSelectQuery(Long ciId,Long relationshipTypeId,Long ciTypeId2) throws Exception {
		SelectQuery sq = new SelectQueryImpl(Table.getTable("CIRelationships"));
       
        String[] ciBase = {"CIID2"};
		String[] ciDerived = {"CIID"};
		// CIRelationships rows are matched to CI through CIID2, so the CI columns describe the
		// related CI, not the one given by ciId.
		Join j1 = new Join("CIRelationships","CI", ciBase, ciDerived, 1);
                
        sq.addJoin(j1);

        String[] base = {"CIID2"};
        String[] ref = {"CIID"};
        // SoftwareInfo is joined from CI on CIID, so the suite filter in the caller reads the
        // software record of the related CI.
        Join swInfo_Join = new Join("CI","SoftwareInfo", ref, ref,1);
        sq.addJoin(swInfo_Join);
        
                        
                		
		String[] ciRelBase = {"CIRELATIONSHIPID"};
		String[] ciRelDerived = {"RELDID1"};
		// CIRelAttributes is joined twice under separate aliases, once on RELDID1 and once on
		// RELDID2, so both matches can be selected in the same row.
		Join j2 = new Join("CIRelationships", "CIRelAttributes", ciRelBase, ciRelDerived, "CIRelationships", "CIRelationshipAttributes1", 1);
		sq.addJoin(j2);
		String[] ciRelDerived2 = {"RELDID2"};
		Join j3 = new Join("CIRelationships", "CIRelAttributes", ciRelBase, ciRelDerived2, "CIRelationships", "CIRelationshipAttributes2", 1);
		sq.addJoin(j3);
                		
		// Each of the three filters uses the value as passed, which may be null when the parameter
		// was missing or "null".
		Criteria cr= new Criteria(Column.getColumn("CIRelationships","RELATIONSHIPTYPEID"),relationshipTypeId,0);
        cr=cr.and(new Criteria(Column.getColumn("CIRelationships","CIID"),ciId,0));
		cr=cr.and(new Criteria(Column.getColumn("CI","CITYPEID"),ciTypeId2,0));
		sq.setCriteria(cr);
  
		Column col=new Column("CIRelationships","CIRELATIONSHIPID");
        sq.addSelectColumn(col);
        
	Column cc=new Column("CI","CIID");
        // The alias CI_CIID keeps this CIID separate from the CIID of CIRelationships.
        cc.setColumnAlias("CI_CIID");
                sq.addSelectColumn(cc);
                
        cc=new Column("CI","CINAME");
        cc.setColumnAlias("CINAME");
        // The same CINAME column is both sorted on and selected, so rows come back in name order.
        SortColumn sc = new SortColumn(cc ,true);
        sq.addSortColumn(sc);
        sq.addSelectColumn(cc);
        
        cc=new Column("CIRelationships","RELATIONSHIPID");
        // RELATIONSHIPID is exposed under the alias ATTRIBUTES, not under its own name.
        cc.setColumnAlias("ATTRIBUTES");
        sq.addSelectColumn(cc);
        
        cc=new Column("CIRelationships","RELATIONSHIPTEXT");
        cc.setColumnAlias("RELATIONSHIPTEXT");
        sq.addSelectColumn(cc);
        
        Column c = new Column("CIRelationshipAttributes2","PRIMARYKEYID");
        // The PRIMARYKEYID of each attribute join is selected under its own alias,
        // AttributesAvailable2 and AttributesAvailable1.
        c.setColumnAlias("AttributesAvailable2");
        sq.addSelectColumn(c);
        
        c = new Column("CIRelationshipAttributes1","PRIMARYKEYID");
        c.setColumnAlias("AttributesAvailable1");
        sq.addSelectColumn(c);

        // The range is fixed here and nothing in the caller changes it.
        Range range = new Range(0,10);
        sq.setRange(range);
        return sq;
    }
    
    /**
     * The view title is the product name, as in the relationship list controller.
     */
    public String getTitle(ViewContext vc) {
        return SDDataManager.getInstance().getProductName();
    }
    
   

}
