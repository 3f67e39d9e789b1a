/*
 * Builds the database query behind a list view of configuration items (CIs).
 * fetchAndCacheSelectQuery reads request values, falling back to state saved on the view context,
 * and chooses one of three paths: a keyword search, a list of all CIs, or a list for one CI type
 * that can be narrowed to one software id. The search and all-CI paths share getSearchSelectQuery,
 * which joins many related tables and groups rows per CI. That query is also filtered on
 * portal-user status and on CI ids taken from deleted queue definitions. Both query builders cap
 * the range at 25 rows, sort by CI name, and add a site restriction when access is restricted.
 * Each returns the query as rewritten by RelationalAPI.getModifiedQuery.
 */
package com.adventnet.servicedesk.cmdb.action;

import com.adventnet.client.view.web.ViewContext;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.cmdb.util.CMDBUtil;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.servicedesk.common.listview.SDTableRetrieverAction;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * List-view action that overrides the table retriever's query creation and title for CI lists.
 */
public class CIListViewsController extends SDTableRetrieverAction{
    private static Logger logger = Logger.getLogger(CIListViewsController.class.getName());

    @Override
    public SelectQuery fetchAndCacheSelectQuery(ViewContext vc) throws Exception {
        // Clears the model's compiled COLUMN_OBJECTS entry before any query is chosen, on every
        // path, including the ones that end in an exception.
        vc.getModel().addCompiledData("COLUMN_OBJECTS", null);
        logger.log(Level.FINE,"Fetching select query called.123s1");
        logger.log(Level.FINE,"citypeId==="+vc.getRequest().getParameter("ciTypeId"));
        // The search text comes from the request attribute first and then from the saved state
        // parameter. Writing it back to state keeps later requests without the attribute on the
        // same search.
        String forwardedFrom = (String) vc.getRequest().getAttribute("forwardedFrom");
        logger.log(Level.INFO,"forwardedFrom."+forwardedFrom);
        if(forwardedFrom == null){
            forwardedFrom = (String) vc.getStateParameter("forwardedFrom");
        }

        if(forwardedFrom != null){
            vc.setStateParameter("forwardedFrom", forwardedFrom);
            return getSearchSelectQuery(forwardedFrom);
        }
        
        // Only the presence of allCIs matters, whatever its value. State always stores "true", and
        // the search query is built with null text, so no keyword criteria and no software join
        // are added.
        String allCIs = vc.getRequest().getParameter("allCIs");
        if(allCIs == null){
            allCIs = (String) vc.getStateParameter("allCIs");
        }

        if(allCIs != null){
            vc.setStateParameter("allCIs", "true");
            return getSearchSelectQuery(null);
        }

        // Long.parseLong throws NumberFormatException when ciTypeId is missing or not numeric, so
        // a request that reaches this line must carry a numeric type id. Asset or component types
        // need the ViewInventoryWS role and all other types need EnableCMDB. Without the role an
        // exception is thrown before any query is built.
        Long ciTypeID =  Long.parseLong(vc.getRequest().getParameter("ciTypeId"));
        if(ciTypeID != null){
            if(CMDBUtil.getInstance().isAssetOrComponent(ciTypeID.longValue())){
                if(!ServiceDeskUtil.getInstance().isUserContainsRole("ViewInventoryWS")){
                    throw new Exception("User does not have this permission");
                }
            }else{
                if(!ServiceDeskUtil.getInstance().isUserContainsRole("EnableCMDB")){
                    throw new Exception("User does not have this permission");
                }
            }
        }

        String softwareId = vc.getRequest().getParameter("softwareId");
        logger.log(Level.FINE,"softwareId."+softwareId);
        Long softwareIdL = null;
        if(softwareId == null){
            softwareId = (String) vc.getStateParameter("softwareId");
        }

        // The literal string "null" counts as no software filter. For example, "null" leaves
        // softwareIdL null and saves nothing to state, while "42" is saved and parsed to 42.
        // Non-numeric text makes parseLong throw.
        if(softwareId!= null && !softwareId.equals("null")){
            vc.setStateParameter("softwareId", softwareId);
            softwareIdL =  Long.parseLong(softwareId);
        }
        return getSelectQuery(ciTypeID, softwareIdL);
    }

    /**
     * Returns the product name, whatever the view context holds.
     */
    public String getTitle(ViewContext vc) {
        return SDDataManager.getInstance().getProductName();
    }

   /**
    * Builds the grouped CI query for both the search and the all-CI paths, with null searchStr
    * meaning no keyword filter. Every table named by getSearchCriteria must be joined here,
    * because that method only names columns and would otherwise refer to tables missing from the
    * query.
    */
   private SelectQuery getSearchSelectQuery(String searchStr) throws Exception {
        SelectQuery qry = new SelectQueryImpl(Table.getTable("CI"));
        qry.setRange(new Range(0,25)); 

        String[] ciTypeId= {"CITYPEID"};
        String[] typeId= {"TYPEID"};
        // Each join below passes the same trailing argument 1. The joins link CI to its type,
        // site, resource, component definition, portal users, user account, contact and login
        // details, impact definition and barcode.
        Join ciType_join = new Join("CI", "CIType",ciTypeId, typeId, 1);
        qry.addJoin(ciType_join);

        String[] site_id= {"SITEID"};
        String[] org_id= {"ORG_ID"};
        Join site_join = new Join("CI", "SDOrganization",site_id, org_id, 1);
        qry.addJoin(site_join);

        String[] ciId= {"CIID"};
        Join ci_join = new Join("CI","Resources",ciId, ciId, 1);
        qry.addJoin(ci_join);

        String[] compId= {"COMPONENTID"};
        Join comp_join = new Join("Resources","ComponentDefinition",compId, compId, 1);
        qry.addJoin(comp_join);

        Join portaluser_Join = new Join("CI", "PortalUsers",ciId, new String[]{"CIID"}, 1);
        qry.addJoin(portaluser_Join);

        Join sdUser_Join = new Join("PortalUsers", "SDUser",new String[]{"USERID"}, new String[]{"USERID"}, 1);
        qry.addJoin(sdUser_Join);

        String[] userId= {"USERID"};
        String[] user_Id= {"USER_ID"};
        Join aaaUser_Join = new Join("SDUser", "AaaUser",userId, user_Id, 1);
        qry.addJoin(aaaUser_Join);

        Join aaaUserContactInfo_join = new Join("AaaUser", "AaaUserContactInfo",user_Id, user_Id, 1);
        qry.addJoin(aaaUserContactInfo_join);

        String[] contactInfo_id= {"CONTACTINFO_ID"};
        Join aaaContactInfo_join = new Join("AaaUserContactInfo", "AaaContactInfo",contactInfo_id, contactInfo_id, 1);
        qry.addJoin(aaaContactInfo_join);

        Join aaaLogin_join = new Join("AaaUser", "AaaLogin",user_Id, user_Id, 1);
        qry.addJoin(aaaLogin_join);
        
        //Join includes for Impact
        Join baseelement_Join = new Join("CI", "BaseElement",ciId, ciId, 1);
        qry.addJoin(baseelement_Join);
        String[] impactId = {"IMPACTID"};
        Join impactDef_Join = new Join("BaseElement", "ImpactDefinition", impactId,impactId, 1);
        qry.addJoin(impactDef_Join);
        
        String[] barcodeId = {"BARCODEID"};
        Join barcode_Join = new Join("Resources", "Barcodes", barcodeId, barcodeId, 1);
        qry.addJoin(barcode_Join);

        // Collects the columns that are not aggregated, which become the GROUP BY keys. The
        // remaining CI columns are wrapped in maximum() so each group returns one value for them.
        // A CI therefore appears once for each distinct mix of id, name, type name, site name,
        // user id and VIP flag.
        ArrayList<Column> groupby_col_list = new ArrayList<Column>();

        Column col1 = new Column("CI", "CIID");
        col1.setColumnAlias("CI_CIID");            
        col1.setColumnName("CIID");
        col1.setTableAlias("CI");
        qry.addSelectColumn(col1);
        groupby_col_list.add(col1);


        // The same CIID is selected a second time under the alias VIEWRELATIONSHIPS, so the view
        // has two columns fed by the id. It is also added to the group keys, which does not change
        // the grouping.
        Column col2 = new Column("CI", "CIID");
        col2.setColumnAlias("VIEWRELATIONSHIPS");
        col2.setColumnName("CIID");
        col2.setTableAlias("CI");
        qry.addSelectColumn(col2);
        groupby_col_list.add(col2);

        Column col3 = new Column("CI", "CINAME");
        col3.setColumnAlias("CINAME");
        col3.setColumnName("CINAME");
        col3.setTableAlias("CI");
        qry.addSelectColumn(col3);
        groupby_col_list.add(col3);

        Column col4 = new Column("CI", "CREATEDDATE");
        // The result of maximum() is assigned back, so the alias and names are set on the
        // aggregate column that is actually added to the query.
        col4 = col4.maximum();
        col4.setColumnAlias("CREATEDDATE");
        col4.setColumnName("CREATEDDATE");
        col4.setTableAlias("CI");
        qry.addSelectColumn(col4);

        Column col5 = new Column("CI", "DESCRIPTION");
        col5 = col5.maximum();
        col5.setColumnAlias("DESCRIPTION");
        col5.setColumnName("DESCRIPTION");
        col5.setTableAlias("CI");
        qry.addSelectColumn(col5);

        Column col6 = new Column("CI", "LABEL");
        col6 = col6.maximum();
        col6.setColumnAlias("LABEL");
        col6.setColumnName("LABEL");
        col6.setTableAlias("CI");
        qry.addSelectColumn(col6);

        Column col7 = new Column("CI", "LASTMODIFIED");
        col7 = col7.maximum();
        col7.setColumnAlias("LASTMODIFIED");
        col7.setColumnName("LASTMODIFIED");
        col7.setTableAlias("CI");
        qry.addSelectColumn(col7);

        Column col8 = new Column("CI", "LIFECYCLEGROUPIDENTIFIER");
        col8 = col8.maximum();
        col8.setColumnAlias("LIFECYCLEGROUPIDENTIFIER");
        col8.setColumnName("LIFECYCLEGROUPIDENTIFIER");
        col8.setTableAlias("CI");
        qry.addSelectColumn(col8);

        Column col9 = new Column("CI", "VERSION");
        col9 = col9.maximum();
        col9.setColumnAlias("VERSION");
        col9.setColumnName("VERSION");
        col9.setTableAlias("CI");
        qry.addSelectColumn(col9);

        Column col10 = new Column("CIType", "TYPENAME");
        col10.setColumnAlias("TYPENAME");            
        col10.setColumnName("TYPENAME");
        col10.setTableAlias("CIType");
        qry.addSelectColumn(col10);
        groupby_col_list.add(col10);


        Column col11 = new Column("SDOrganization", "NAME");
        // The alias contains a space, so anything reading this value must use "Site Name" exactly.
        col11.setColumnAlias("Site Name");            
        col11.setColumnName("NAME");
        col11.setTableAlias("SDOrganization");
        qry.addSelectColumn(col11);
        groupby_col_list.add(col11);

        Column col12 = new Column("SDUser", "USERID");
        col12.setColumnAlias("USERID");            
        col12.setColumnName("USERID");
        col12.setTableAlias("SDUser");
        qry.addSelectColumn(col12);
        groupby_col_list.add(col12);

        //added for vip users start
       qry.addSelectColumn(Column.getColumn("SDUser", "ISVIPUSER", "ISVIPUSER"));
        //added for vip users end
        
        Criteria additionalCriteria=getActiveUserCriteria();
        // Keyword criteria are ANDed onto the portal-user criteria. updateSoftwareCriteria then
        // adds the SoftwareInfo join and wraps the whole condition, so that join exists only on
        // the search path.
        if(searchStr != null){
            Criteria searchCriteria = getSearchCriteria(searchStr);
            additionalCriteria=additionalCriteria.and(searchCriteria);
            additionalCriteria=updateSoftwareCriteria(qry,additionalCriteria);
        }
        ArrayList ciids=getInActiveGroupCiids();
            // The CI-id filter is added only when at least one deleted queue definition was found.
            // An empty list, which is also what a failed lookup returns, leaves the criteria
            // unchanged.
            if((ciids != null) && (!ciids.isEmpty())){
                Criteria groupCrit = new Criteria(Column.getColumn("CI", "CIID"),ciids.toArray(),9);
                additionalCriteria=additionalCriteria.and(groupCrit);
            }
            // Criteria are set before the site restriction is added, because addSiteCriteria works
            // on the query as it stands at that point.
            qry.setCriteria(additionalCriteria);


         groupby_col_list.add(new Column("SDUser", "ISVIPUSER")); 
            
        GroupByClause grpBy = new GroupByClause(groupby_col_list);
        qry.setGroupByClause(grpBy);
     
        
        if(ServiceDeskUtil.getInstance().isRestrictedAccess()){
            ServiceDeskUtil.getInstance().addSiteCriteria(qry, null, ServiceDeskUtil.getInstance().getUserId(), "CI", false);
        }
        Column cc = new Column("CI","CINAME");
        cc.setColumnAlias("CINAME");
        cc.setColumnName("CINAME");
        cc.setTableAlias("CI");
        qry.addSortColumn(new SortColumn(cc, true));
   // The rewritten query replaces the local one, so the logged SQL and the returned query both
   // reflect the rewrite.
   qry = (SelectQuery) RelationalAPI.getInstance().getModifiedQuery(qry);
        logger.log(Level.FINE, "Select query {0}", new Object[]{RelationalAPI.getInstance().getSelectSQL(qry)});
        return qry;
    }

    /**
     * Adds the SoftwareInfo join to the given query as a side effect and returns a new criteria.
     * The result is (ISSUITEINSTALLATION compared with FALSE AND incoming) OR (ISSUITEINSTALLATION
     * compared with null AND incoming). The caller must set the returned criteria on the query, or
     * the join is left without its matching condition.
     */
    private Criteria updateSoftwareCriteria(SelectQuery query, Criteria additionalCriteria) throws Exception {
        String ciId[] = {"CIID"};
        Join softwareJoin = new Join("CI","SoftwareInfo",ciId, ciId, 1);
        query.addJoin(softwareJoin);

        Criteria suiteCriteria = new Criteria(Column.getColumn("SoftwareInfo", "ISSUITEINSTALLATION"), 
                Boolean.FALSE, 0);
        suiteCriteria = suiteCriteria.and(additionalCriteria);
        Criteria softwareCriteria = new Criteria(Column.getColumn("SoftwareInfo", "ISSUITEINSTALLATION"),                 
                null, 0);
        softwareCriteria = softwareCriteria.and(additionalCriteria);
        suiteCriteria = suiteCriteria.or(softwareCriteria);

        return suiteCriteria;
    }

    /**
     * The parameter holds the search text. It is wrapped in asterisks, so "dell" becomes "*dell*",
     * and the same comparison is applied to each listed column. All the column criteria are ORed,
     * so a match in any one column selects the row. Empty text gives "**".
     */
    private Criteria getSearchCriteria(String forwardedFrom) {
        Criteria criteria = null;

        String keyword = "*"+forwardedFrom+"*";
        Criteria c1 = new Criteria(Column.getColumn("CI", "CINAME"),keyword,2,false);
        criteria = c1;
        c1 = new Criteria(Column.getColumn("CI", "DESCRIPTION"),keyword,2,false);
        criteria = criteria.or(c1);
        c1 = new Criteria(Column.getColumn("CI", "LABEL"),keyword,2,false);
        criteria = criteria.or(c1);
        c1 = new Criteria(Column.getColumn("CI", "LIFECYCLEGROUPIDENTIFIER"),keyword,2,false);
        criteria = criteria.or(c1);
        c1 = new Criteria(Column.getColumn("CI", "VERSION"),keyword,2,false);
        criteria = criteria.or(c1);
        c1 = new Criteria(Column.getColumn("SDOrganization", "NAME"),keyword,2,false);
        criteria = criteria.or(c1);
        c1 = new Criteria(Column.getColumn("CIType", "TYPENAME"),keyword,2,false);
        criteria = criteria.or(c1);
        c1 = new Criteria(Column.getColumn("Resources", "RESOURCENAME"),keyword,2,false);
        criteria = criteria.or(c1);
        c1 = new Criteria(Column.getColumn("Resources", "ASSETTAG"),keyword,2,false);
        criteria = criteria.or(c1);
        c1 = new Criteria(Column.getColumn("Resources", "SERIALNO"),keyword,2,false);
        criteria = criteria.or(c1);
        c1 = new Criteria(Column.getColumn("Barcodes", "BARCODE"),keyword,2,false);
        criteria = criteria.or(c1);
        c1 = new Criteria(Column.getColumn("ComponentDefinition", "COMPONENTNAME"),keyword,2,false);
        criteria = criteria.or(c1);
        c1 = new Criteria(Column.getColumn("AaaUser", "FIRST_NAME"),keyword,2,false);
        Criteria c3 = new Criteria(Column.getColumn("AaaContactInfo", "EMAILID"),keyword,2,false);
        Criteria c4 = new Criteria(Column.getColumn("AaaContactInfo", "LANDLINE"),keyword,2,false);
        Criteria c5 = new Criteria(Column.getColumn("AaaContactInfo", "MOBILE"),keyword,2,false);
        Criteria c6 = new Criteria(Column.getColumn("SDUser", "JOBTITLE"),keyword,2,false);        
        Criteria c7 = new Criteria(Column.getColumn("SDUser", "EMPLOYEEID"),keyword,2,false);
        Criteria c21= new Criteria(new Column("AaaLogin", "DOMAINNAME"),keyword,2,false);
          criteria = criteria.or(c1);
          criteria = criteria.or(c3);
          criteria = criteria.or(c4);
          criteria = criteria.or(c5);
          criteria = criteria.or(c6);
          criteria = criteria.or(c7);
          criteria=criteria.or(c21);
        criteria = criteria.or(new Criteria(Column.getColumn("ImpactDefinition","NAME"),keyword,2,false));
        return criteria;
    }

    /**
     * Builds the per-type query from CMDBUtil's view query, passing an empty list as its second
     * argument. For the type whose name matches the edited "User" type, it filters on ACTIVE
     * SDUser status plus the MDH user criteria.
     */
    private SelectQuery getSelectQuery(Long ciTypeID, Long softwareId) throws Exception {
        logger.log(Level.FINE, "ciInfo View called for ciTypeID : {0}", ciTypeID);

        SelectQuery qry = CMDBUtil.getInstance().getCIDetailsSQLForView(ciTypeID, new ArrayList());
        Criteria cr = null;
        String ciType = CMDBUtil.getInstance().getCIType(ciTypeID);
        if (ciType!=null && CMDBUtil.getInstance().getEditedCIType("User").equalsIgnoreCase(ciType)) {
                cr = new Criteria(Column.getColumn("SDUser", "STATUS"), "ACTIVE", 0);
                cr = cr.and(MDHSettings.getInstance().getUserCriteria("SDUser"));
        }
        // A software id replaces the earlier criteria instead of being ANDed with them. For a User
        // type with a software id, only the SoftwareList condition is kept.
        if(softwareId != null){
            cr = new Criteria(Column.getColumn("SoftwareList", "SOFTWAREID"), softwareId, 0);
        }
        if(cr != null){
            qry.setCriteria(cr);
        }

        // Uses the same 25-row cap as the search query. Here the sort column carries no alias,
        // unlike in the search query.
        qry.setRange(new Range(0,25));
        if(ServiceDeskUtil.getInstance().isRestrictedAccess()){
            ServiceDeskUtil.getInstance().addSiteCriteria(qry, null, ServiceDeskUtil.getInstance().getUserId(), "CI", false);
        }
        Column cc = new Column("CI", "CINAME");
        qry.addSortColumn(new SortColumn(cc, true));
        qry = (SelectQuery) RelationalAPI.getInstance().getModifiedQuery(qry);
        logger.log(Level.INFO, "ciInfo Query For View: {0}", RelationalAPI.getInstance().getSelectSQL(qry));
        return qry;
    }

    /**
     * Returns (PortalUsers.CIID compared with null under code 1 AND STATUS "ACTIVE") OR
     * (PortalUsers.CIID compared with null under code 0). Only the first branch checks the status.
     */
    private Criteria getActiveUserCriteria() throws Exception {
        Criteria criteria2=null;

        Criteria criteria = new Criteria(Column.getColumn("PortalUsers", "CIID"),null,1);
        criteria=criteria.and(new Criteria(Column.getColumn("PortalUsers", "STATUS"), "ACTIVE", 0));
        Criteria criteria1 = new Criteria(Column.getColumn("PortalUsers", "CIID"),null,0);
        criteria2=criteria.or(criteria1);

        return criteria2;
    }

    /**
     * Reads every QueueDefinition row marked ISDELETED TRUE and collects its CIID as a Long. A
     * null CIID is added as null.
     */
    private ArrayList getInActiveGroupCiids() {
        ArrayList ciids = new ArrayList();
        try{
            Criteria cr = new Criteria(Column.getColumn("QueueDefinition", "ISDELETED"), Boolean.TRUE, 0);
            DataObject dob = ResourcesUtil.getInstance().get("QueueDefinition", cr);

            Iterator it = dob.getRows("QueueDefinition");
            while(it.hasNext()){
                Row row = (Row) it.next();
                Long ciid = (Long) row.get("CIID");
                ciids.add(ciid);
            }
        }catch(Exception ex){
            // Any failure is logged at INFO and the list gathered so far, often empty, is
            // returned, so the caller carries on without the group filter. The doubled apostrophe
            // is MessageFormat escaping, and {0} receives the exception.
            logger.log(Level.INFO," Error while getting Active ciid''s from support Group{0}",ex);
        }
        return ciids;
    }
}
