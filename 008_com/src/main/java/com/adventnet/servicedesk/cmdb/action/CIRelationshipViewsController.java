/*
 * Builds the select queries behind a CI relationship list view. fetchAndCacheSelectQuery reads ids
 * and flags from view-state parameters or request parameters and writes them back into view state
 * so later requests keep them. It then picks one of three queries: relationships recorded locally
 * on a CI, a software-installation query from CMDBUtil, or a list of candidate CIs that can still
 * be related. In each branch the query goes through RelationalAPI.getModifiedQuery and its select
 * columns are replaced by MAX aggregates. The candidate branch also adds site, department, user
 * and relationship-attribute filters and columns, and puts the relationship attribute details on
 * the request for the view.
 */
package com.adventnet.servicedesk.cmdb.action;

import com.adventnet.client.view.web.ViewContext;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.cmdb.util.CMDBUtil;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.servicedesk.common.listview.SDTableRetrieverAction;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Table-retriever action for the relationship view; fetchAndCacheSelectQuery supplies the rows and
 * getTitle the heading.
 */
public class CIRelationshipViewsController extends SDTableRetrieverAction {

    private static Logger logger = Logger.getLogger(CIRelationshipViewsController.class.getName());

    @Override
    public SelectQuery fetchAndCacheSelectQuery(ViewContext viewCtx) throws Exception  {
        logger.log(Level.INFO, "Fetching select query called.");
        Long ciId = null;
        // Each id is looked up in view state first and falls back to the request parameter only
        // when state has none, so a value stored by an earlier request wins over a new request
        // value. Unlike the later ids, ciId has no check for the text "null"; any non-numeric
        // value makes new Long throw NumberFormatException.
        String ciIdStr = (String)viewCtx.getStateParameter("ciId");
        if(ciIdStr == null) {
            ciIdStr = viewCtx.getRequest().getParameter("ciId");
        }
        if(ciIdStr != null) {
            ciId = new Long(ciIdStr);
            viewCtx.setStateParameter("ciId", ciIdStr);
        }
        Long relationshipTypeId = null;
        String relationshipTypeIdStr = (String)viewCtx.getStateParameter("relationshipTypeId");
        if(relationshipTypeIdStr == null) {
            relationshipTypeIdStr = viewCtx.getRequest().getParameter("relationshipTypeId");
        }
        // The literal text "null" is treated like an absent parameter: the id stays null and
        // nothing is stored in state.
        if(relationshipTypeIdStr != null && !relationshipTypeIdStr.equals("null")) {
            relationshipTypeId = new Long(relationshipTypeIdStr);
            viewCtx.setStateParameter("relationshipTypeId", relationshipTypeIdStr);
        }

        Long ciTypeId2 = null;
        String ciTypeId2Str = (String)viewCtx.getStateParameter("ciTypeID2");
        if(ciTypeId2Str == null) {
            ciTypeId2Str = viewCtx.getRequest().getParameter("ciTypeID2");
        }
        if(ciTypeId2Str != null && !ciTypeId2Str.equals("null")) {
            ciTypeId2 = new Long(ciTypeId2Str);
            viewCtx.setStateParameter("ciTypeID2", ciTypeId2Str);
        }

        Long relationshipId = null;
        String relationshipIdStr = (String)viewCtx.getStateParameter("relationshipId");
        if(relationshipIdStr == null) {
            relationshipIdStr = viewCtx.getRequest().getParameter("relationshipId");
        }
        if(relationshipIdStr != null && !relationshipIdStr.equals("null")) {
            relationshipId = new Long(relationshipIdStr);
            viewCtx.setStateParameter("relationshipId", relationshipIdStr);
        }
        
        boolean isLocal = false;
        // isLocal works the other way round: a request parameter, when present, overrides the
        // state value and is saved back. For example, state "true" with request "false" yields
        // false and stores "false". Any text other than "true" counts as false.
        if(viewCtx.getStateParameter("isLocal") != null) {
           if(viewCtx.getStateParameter("isLocal").equals("true")) {
               isLocal = Boolean.TRUE;
           } else {
               isLocal = Boolean.FALSE;
           }
        }
        if(viewCtx.getRequest().getParameter("isLocal") != null) {
           if(viewCtx.getRequest().getParameter("isLocal").equals("true")) {
               isLocal = Boolean.TRUE;
           } else {
               isLocal = Boolean.FALSE;
           }
           viewCtx.setStateParameter("isLocal", isLocal+"");
        }

        SelectQuery qry = null;
        SelectQuery sqI = null;
        List colsList = null;
        Column col = null;

        if(isLocal) {

           viewCtx.setStateParameter("isLocal","true");

           // Local branch: relationships of ciId that have no RELATIONSHIPID, returned with no
           // site or user filtering.
           sqI = getLocalRelationshipQuery(ciId);

           sqI = (SelectQuery)RelationalAPI.getInstance().getModifiedQuery(sqI);
           colsList = sqI.getSelectColumns();

           col = null;
           Column cc1 = null;

           // Each select column is removed and re-added as its MAX aggregate through
           // ServiceDeskUtil; the helper's sort on the maximum of CINAME already uses the same
           // form.
           for ( Iterator itr = colsList.iterator(); itr.hasNext();) {
               col = (Column)itr.next();
               sqI.removeSelectColumn(col);
               cc1 = ServiceDeskUtil.getInstance().addMaxAggregateFunction(col);
               sqI.addSelectColumn(cc1);
           }

           logger.log(Level.INFO, "Select Query framed to get CIRealtionshipView1 : {0}", RelationalAPI.getInstance().getSelectSQL(sqI));

           qry = sqI;
           return qry;

        }
        
        CMDBUtil.getInstance().getParentCITypeIds(ciTypeId2,null);
        String swStr = "Software";
        String serverStr = "Server";
        String worstationStr = "Workstation";
        String software = CMDBUtil.getInstance().getEditedCIType(swStr);
        Long swCITypeId = CMDBUtil.getInstance().getCITypeId(software);
        Long ciTypeID = CMDBUtil.getInstance().getCITypeId(ciId);
        String server = CMDBUtil.getInstance().getEditedCIType(serverStr);
        CMDBUtil.getInstance().getCITypeId(server);
        String workstation = CMDBUtil.getInstance().getEditedCIType(worstationStr);
        CMDBUtil.getInstance().getCITypeId(workstation);
        // Decides whether the CI's type and the chosen relationship form a software-installation
        // relation, which uses a dedicated query from CMDBUtil instead of the candidate list.
        boolean isSwIns = CMDBUtil.getInstance().checkForSWInstallationRelation(ciTypeID,swCITypeId,relationshipId);
       
        col = null;
        if(isSwIns) {
            logger.log(Level.FINE, " isSWIns  {0}", "");
	    Vector relationshipTypeValue = null;
            // These request attributes tell the view to render the software-installation layout
            // with the relationship's attribute details.
            viewCtx.getRequest().setAttribute("isSWIns" , "true");
            relationshipTypeValue = CMDBUtil.getInstance().getRelAttributeDetails(relationshipId);
            viewCtx.getRequest().setAttribute("relAttributeVec", relationshipTypeValue);
            
	    sqI = CMDBUtil.getInstance().getSWRelationshipQuery1(ciId,ciTypeId2);
	    sqI = (SelectQuery)RelationalAPI.getInstance().getModifiedQuery(sqI);
	    colsList = sqI.getSelectColumns();

	   
	    for ( Iterator itr = colsList.iterator(); itr.hasNext();) {
    		col = (Column)itr.next();
                sqI.removeSelectColumn(col);
                // Columns whose text contains CURRENTLYMETERED are removed and not added back, so
                // they drop out of the software view while every other column becomes a MAX
                // aggregate.
                if(!(col.toString().contains("CURRENTLYMETERED"))) {    
                    Column cc1 = ServiceDeskUtil.getInstance().addMaxAggregateFunction(col);
                    sqI.addSelectColumn(cc1);
	        }
            }
      
            logger.log(Level.INFO, "Select Query framed to get CIRealtionshipView2 : {0}", RelationalAPI.getInstance().getSelectSQL(sqI));

            qry = sqI;

            return qry;
	}

        logger.log(Level.FINE, " relationshipTypeId passed to get CIRealtionshipView : {0}", relationshipTypeIdStr);
        logger.log(Level.FINE, " ciId passed to get CIRealtionshipView : {0}", ciId);
        logger.log(Level.FINE, " relationshipTypeIdStr get from getStateParameter : {0}", relationshipTypeIdStr);
               
	// General branch: CIs that may still be related to ciId, with attribute columns and user or
	// department filters added in getSelectQuery.
	SelectQuery sqImpl = getSelectQuery(ciId, relationshipTypeId, relationshipId, ciTypeId2,viewCtx);

        sqImpl = (SelectQuery)RelationalAPI.getInstance().getModifiedQuery(sqImpl);
	   List colsL = sqImpl.getSelectColumns();

	   Column columnObj = null;
	   Column columnObj1 = null;

	   for ( Iterator itr = colsL.iterator(); itr.hasNext();) {
    	columnObj = (Column)itr.next();
        sqImpl.removeSelectColumn(columnObj);
        columnObj1 = ServiceDeskUtil.getInstance().addMaxAggregateFunction(columnObj);
        sqImpl.addSelectColumn(columnObj1);
    }

       
       Long siteId = null;
       // Site is read from the request first and from state second, the opposite order to the ids
       // above. The values work like this: "-1" adds no site filter, "null" keeps CIs whose SITEID
       // equals null, and a number such as "3" keeps SITEID = 3.
       String siteIdStr=viewCtx.getRequest().getParameter("siteId");
        if(siteIdStr==null){
            siteIdStr = (String) viewCtx.getStateParameter("siteId");
        }
        if(siteIdStr != null){
          viewCtx.setStateParameter("siteId",siteIdStr);
        }
        if(siteIdStr!=null&&!siteIdStr.equals("null") && !siteIdStr.equals("-1")){
         siteId = new Long(siteIdStr);
       }
       logger.log(Level.FINE, "Filtered site is : {0}", siteId);
       Criteria filterCri=null;
       if(siteId!=null){
           filterCri=new Criteria( Column.getColumn("CI", "SITEID"),siteId, QueryConstants.EQUAL);
       }else if(siteIdStr!=null && siteIdStr.equals("null")){
           filterCri=new Criteria( Column.getColumn("CI", "SITEID"),null, QueryConstants.EQUAL);
       }
       // The site filter is ANDed onto the criteria from getSelectQuery, so the type, exclusion
       // and user conditions stay in force.
       if(filterCri!=null){
           Criteria cr=sqImpl.getCriteria();
           if(cr!= null){
               cr = cr.and(filterCri);
               sqImpl.setCriteria(cr);
           }else{
             sqImpl.setCriteria(filterCri);
           }
       }
       
     
       // For users with restricted access, ServiceDeskUtil adds a site criterion for the current
       // user on the CI table.
       if(ServiceDeskUtil.getInstance().isRestrictedAccess())
       {
            ServiceDeskUtil.getInstance().addSiteCriteria(sqImpl,null,ServiceDeskUtil.getInstance().getUserId(),"CI",false);
       }
        
        SelectQuery qry1 = (SelectQuery)RelationalAPI.getInstance().getModifiedQuery(sqImpl);

        qry = qry1;

        RelationalAPI.getInstance().getSelectSQL(qry);

        return qry;

    }

    /**
     * Builds the query for relationships stored against ciID with no relationship definition. It
     * takes the CIRelationships rows for that CI, left-joins the related CI (CIID2), its CIType
     * and its RelationshipType, and limits the result to the first five rows. It returns the
     * relationship id, the related CI id aliased CI_CIID, the CI name, the relationship name and
     * the type name.
     */
    private SelectQuery getLocalRelationshipQuery(Long ciID)	throws Exception {

        Table tb = new Table("CIRelationships");

        SelectQueryImpl sqImpl= new SelectQueryImpl(tb);
        Range range = new Range(1,5);
        sqImpl.setRange(range);

        String[] baseTableColumns12 = {"CIID2"};
        String[] referencedTableColumns12 = {"CIID"};

        Join join_12 = new Join("CIRelationships","CI",baseTableColumns12,referencedTableColumns12,Join.LEFT_JOIN);

        sqImpl.addJoin(join_12);

        String[] baseTableColumns2 = {"CITYPEID"};
        String[] referencedTableColumns2 = {"TYPEID"};

        Join join_2 = new Join("CI","CIType",baseTableColumns2,referencedTableColumns2,Join.LEFT_JOIN);

        sqImpl.addJoin(join_2);

        String[] baseTableColumns22 = {"RELATIONSHIPTYPEID"};
        String[] referencedTableColumns22 = {"RELATIONSHIPTYPEID"};

        Join join_22 = new Join("CIRelationships","RelationshipType",baseTableColumns22,referencedTableColumns22,Join.LEFT_JOIN);

        sqImpl.addJoin(join_22);

        Criteria c = new Criteria(Column.getColumn("CIRelationships", "CIID"), ciID, QueryConstants.EQUAL);

        // Only rows with a null RELATIONSHIPID count as local relationships.
        c = c.and ( new Criteria(Column.getColumn("CIRelationships", "RELATIONSHIPID"),null,QueryConstants.EQUAL ) );

        sqImpl.setCriteria(c);

        Column col = Column.getColumn("CIRelationships", "CIRELATIONSHIPID");
        sqImpl.addSelectColumn(col);

	// The alias CI_CIID keeps the related CI's id apart from the CIID column of CIRelationships.
	Column cc = new Column("CI", "CIID");

	cc.setColumnAlias("CI_CIID");

	sqImpl.addSelectColumn(cc);

	col = Column.getColumn("CI", "CINAME");
        sqImpl.addSelectColumn(col);

	// The sort is ascending on MAX(CINAME), which matches the aggregated columns the caller
	// creates.
	col = col.maximum();
	sqImpl.addSortColumn(new SortColumn(col, true));

        col = Column.getColumn("RelationshipType", "RELATIONSHIP");
        sqImpl.addSelectColumn(col);

        col = Column.getColumn("CIType", "TYPENAME");
        sqImpl.addSelectColumn(col);

	SelectQuery qry = (SelectQuery)RelationalAPI.getInstance().getModifiedQuery(sqImpl);

	return qry;
    }

    
    /**
     * Builds the candidate list for relating ciID. It keeps CIs whose type is in the list returned
     * by getChildCITypeIds for ciTypeId2, leaving out ciID itself and every CIID2 of its existing
     * relationships. Results are capped at ten rows, grouped by CI id and sorted by name. It also
     * joins the relationship attribute tables named by getRelAttributeDetails and, for a plain
     * User CI type, keeps only active portal users. ciTypeId2 is expected to match a row in the CI
     * types from getAllCITypes.
     */
    private SelectQuery getSelectQuery(Long ciID, Long relationshipTypeId, Long relationshipId, Long ciTypeId2,ViewContext viewCtx)	throws Exception {

        DataObject ciTypesDO = CMDBUtil.getAllCITypes();
        Criteria userCheckCr = new Criteria(Column.getColumn("CIType", "TYPEID"), ciTypeId2, QueryConstants.EQUAL);
        Row citype2Row = ciTypesDO.getRow("CIType", userCheckCr);
        Object otherMapto = citype2Row.get("OTHERMAPTO");
        String type2Name = (String)citype2Row.get("TYPENAME");
        // The user filter applies only when the type has no OTHERMAPTO value and its name equals
        // the edited name of the "User" CI type.
        boolean addUserCriteria = otherMapto==null? type2Name.equals(CMDBUtil.getInstance().getEditedCIType("User")):false;

        Vector<Long> childCITypeVec = CMDBUtil.getInstance().getChildCITypeIds(ciTypeId2, null);
        System.out.println("CITypeID2===="+ciTypeId2+"=relationshipId="+relationshipId+"=ciID="+ciID);

        SelectQuery sq = new SelectQueryImpl(new Table("CIRelationships"));
        sq.addSelectColumn(Column.getColumn("CIRelationships", "*"));
        Criteria cr = new Criteria(Column.getColumn("CIRelationships", "CIID"), ciID, QueryConstants.EQUAL);

        sq.setCriteria(cr);

        Vector v = new Vector();

        DataObject ciRelsDO = com.calvodex.sdpod.v3api.utils.DataAccessUtil.getInstance().get(sq);
       
        if(!ciRelsDO.isEmpty())
        {

          // Collects the CIs already related to ciID, skipping null CIID2 values. For example,
          // ciID 5 related to 7 and 9 gives v = [7, 9, 5] once ciID is appended.
          for (Iterator it = ciRelsDO.getRows("CIRelationships"); it.hasNext();) {
           Row row = (Row)it.next();
            if((Long)row.get("CIID2")!=null){
             v.add((Long)row.get("CIID2"));
            }
          } 
        }
        // Adding ciID keeps a CI from being offered as related to itself. It also makes v
        // non-empty, so the NOT IN criterion is always added.
        v.add(ciID);

         System.out.println("CIID v===="+v);
        
        Table tb = new Table("CI");
        
        SelectQueryImpl sqImpl= new SelectQueryImpl(tb);
        Range range = new Range(1,10);
        sqImpl.setRange(range);
        String[] baseTableColumns4 = {"CIID"};
        String[] referencedTableColumns4 = {"CIID"};
    
        Join join_4 = new Join("CI","CIRelationships",baseTableColumns4,referencedTableColumns4,Join.LEFT_JOIN);
        
        sqImpl.addJoin(join_4);
        
        
        Criteria c = new Criteria(Column.getColumn("CI", "CITYPEID"), childCITypeVec.toArray(), QueryConstants.IN);
        if(!v.isEmpty()){
         c = c.and ( new Criteria(Column.getColumn("CI", "CIID"),v.toArray(),QueryConstants.NOT_IN));
        }
        // For CI types mapped to departments, candidates are joined through PortalDepartments to
        // DepartmentDefinition, and deleted departments are left out.
        if("Department".equals(CMDBUtil.getInstance().getCITypeOtherMapTo(ciTypeId2))){
         sqImpl.addJoin(new Join("CI","PortalDepartments", new String[]{"CIID"}, new String[]{"CIID"},Join.LEFT_JOIN));
         sqImpl.addJoin(new Join("PortalDepartments","DepartmentDefinition", new String[]{"DEPTID"}, new String[]{"DEPTID"},Join.LEFT_JOIN));
         c=c.and(new Criteria(Column.getColumn("DepartmentDefinition", "ISDELETED"),false, QueryConstants.EQUAL));
        }
        
        sqImpl.setCriteria(c);
   
        Column col = new Column("CIRelationships", "CIRELATIONSHIPID");
        
        sqImpl.addSelectColumn(col);
        
        Column col2 = new Column("CI", "CINAME");
   
        col2.setColumnAlias("CINAME");
        
        sqImpl.addSelectColumn(col2);
        
        Column col1 = new Column("CI", "CITYPEID");
      
        sqImpl.addSelectColumn(col1);
        
        Column cc = new Column("CI", "CIID");
      
        cc.setColumnAlias("CI_CIID");
      
        sqImpl.addSelectColumn(cc);
      
        col2 = col2.maximum();
      
        sqImpl.addSortColumn(new SortColumn(col2, true));
	   
        List list = new ArrayList(1);
      
        list.add(cc);
      
        // Grouping by CI_CIID collapses the several CIRelationships rows of one CI into one row,
        // so the other select columns must be aggregated; the caller does this with MAX.
        GroupByClause gbc = new GroupByClause(list);
        
        sqImpl.setGroupByClause(gbc);
        
        Vector relAttributeDetails = CMDBUtil.getInstance().getRelAttributeDetails(relationshipId);
        
        // The attribute details are set on the request even when null, so the view always sees the
        // current relationship's values.
        viewCtx.getRequest().setAttribute("relAttributeVec", relAttributeDetails);
        
        if(relAttributeDetails != null) {
            // Entries 7 and 8 of the details vector are vectors whose first elements name the
            // attribute table and its join column; entry 4 lists the attribute column names.
            String table = (String)((Vector)relAttributeDetails.get(7)).get(0);
            String join_columnName = (String)((Vector)relAttributeDetails.get(8)).get(0);
            
            Vector columnVec = (Vector)relAttributeDetails.get(4);
            if(table != null && join_columnName != null && columnVec != null) {
                String[] relAttrCol = {"CIRELATIONSHIPID"};
                // CIRelationships links to CIRelAttributes through CIRELATIONSHIPID, and
                // CIRelAttributes links to the attribute table through PRIMARYKEYID, so each
                // attribute column is read per relationship.
                Join attributeBaseTable = new Join("CIRelationships","CIRelAttributes",relAttrCol,new String[]{join_columnName},Join.LEFT_JOIN);
                sqImpl.addJoin(attributeBaseTable);
                String[] fkCol = {"PRIMARYKEYID"};
                Join relAttributeJoin = new Join("CIRelAttributes", table, fkCol, fkCol, Join.LEFT_JOIN);
                sqImpl.addJoin(relAttributeJoin);

                for(int colItr=0;colItr<columnVec.size();colItr++){
                    String columnName = (String)columnVec.get(colItr);
                    Column relColumn = Column.getColumn(table,columnName);
                    sqImpl.addSelectColumn(relColumn);
                }
            }
        }
        // user_mapping_filter
        if(addUserCriteria){
         // PortalUsers is joined on CIID, reusing the column arrays of the CI-to-CIRelationships
         // join.
         Join userJoin = new Join("CI","PortalUsers", baseTableColumns4, baseTableColumns4,Join.LEFT_JOIN);
         sqImpl.addJoin(userJoin);
         Criteria userCr = new Criteria(Column.getColumn("PortalUsers", "STATUS"),"ACTIVE",QueryConstants.EQUAL);
         // When the type maps to "User", SDUser and PortalTechnicians are joined in. Otherwise the
         // MDHSettings user criterion for SDUser is ANDed onto the active-status check.
         if("User".equals(CMDBUtil.getInstance().getCITypeOtherMapTo(ciTypeId2))){
             sqImpl.addJoin(new Join("SDUser", "PortalUsers", new String[]{"USERID"}, new String[]{"USERID"}, Join.LEFT_JOIN));
             sqImpl.addJoin(new Join("PortalUsers","PortalTechnicians", new String[]{"ID"}, new String[]{"ID"},Join.LEFT_JOIN));
         }else{
          userCr= userCr.and(MDHSettings.getInstance().getUserCriteria("SDUser"));
         }
         // The user criterion is ANDed with the existing type and exclusion criteria rather than
         // replacing them.
         Criteria existingCr=sqImpl.getCriteria();
         if(existingCr!=null){
          existingCr=existingCr.and(userCr);
         }else{
          existingCr=userCr;
         }
         sqImpl.setCriteria(existingCr);
        }//user_mapping_filter
        SelectQuery qry = (SelectQuery)RelationalAPI.getInstance().getModifiedQuery(sqImpl);
        
        if(ServiceDeskUtil.getInstance().isRestrictedAccess())
        {
          ServiceDeskUtil.getInstance().addSiteCriteria(sq,null,ServiceDeskUtil.getInstance().getUserId(),"CI",false); 
        }
        
        
        return qry;
    }
    
    /**
     * Finds where the relationships in sq store their attribute value and adds that column to sq.
     * The first Relationship row gives the attribute table and join column, and the first
     * Attributes row gives the column name. When that name is null, both column and table come
     * from the first SourceFields row. The table is then left-joined on CIRelationships.CIID and
     * its column added. sqForRelCol and sqMain are the same object as sq, so the lookup joins,
     * grouping and Relationship and Attributes columns stay on the returned query. With no
     * Relationship rows, no attribute join is added.
     */
    public SelectQueryImpl addRelAttributeColumns(SelectQueryImpl sq) throws Exception {
        SelectQueryImpl sqMain =  sq;
        SelectQueryImpl sqForRelCol =   sq;
        
        
        String[] base = {"RELATIONSHIPID"};
        Join j = new Join("CIRelationships", "Relationship", base, base, Join.LEFT_JOIN);
        sqForRelCol.addJoin(j);
        String[] base1 = {"RELATIONSHIPID"};
        j = new Join("Relationship", "RelationshipAttributes", base1, base1, Join.LEFT_JOIN);
        sqForRelCol.addJoin(j);
        String[] base2 = {"ATTRIBUTEID"};
        j = new Join("RelationshipAttributes", "Attributes", base2, base2, Join.LEFT_JOIN);
        sqForRelCol.addJoin(j);
        String[] base3 = {"SOURCEFIELDID"};
        j = new Join("Attributes", "SourceFields", base3, base3, Join.LEFT_JOIN);
        sqForRelCol.addJoin(j);

        Column col = Column.getColumn("CIRelationships", "RELATIONSHIPID");
        List groupList = new ArrayList(1);
        groupList.add(col);
        GroupByClause gbc = new GroupByClause(groupList);
        sqForRelCol.setGroupByClause(gbc);

        col = Column.getColumn("Relationship", "*");
        sqForRelCol.addSelectColumn(col);

        col = Column.getColumn("Attributes", "*");
        sqForRelCol.addSelectColumn(col);
        
        DataObject dObject = DataAccessUtil.getInstance().get(sqForRelCol);
        Row r1 = null, r2 = null;
        String table = null,join_column[] = new String[1],columnName = null;
        if(!dObject.isEmpty() && dObject.containsTable("Relationship")){
            r1 = dObject.getFirstRow("Relationship");

            table = (String)r1.get("RELATTRIBUTETABLENAME");
            join_column[0] = (String)r1.get("RELATTRIBUTECOLUMNNAME");

            r1 = dObject.getFirstRow("Attributes");

            columnName = (String)r1.get("COLUMNNAME");
            if(columnName == null ){
                r2 = dObject.getFirstRow("SourceFields");
                columnName = (String)r2.get("COLUMNNAME");
                table = (String)r2.get("TABLENAME");
            }
        }

        if(table != null && columnName != null && join_column != null)  {
                String[] relAttrCol = {"CIID"};
                Join relAttributeJoin = new Join("CIRelationships",table,relAttrCol,join_column,Join.LEFT_JOIN);
                sq.addJoin(relAttributeJoin);
                Column relColumn = Column.getColumn(table,columnName);
                sq.addSelectColumn(relColumn);
         }

        return sq;
    }
    
    /**
     * The title is the product name from SDDataManager and does not depend on the view context.
     */
    public String getTitle(ViewContext vc){
        return SDDataManager.getInstance().getProductName();
    }
    
    
}
