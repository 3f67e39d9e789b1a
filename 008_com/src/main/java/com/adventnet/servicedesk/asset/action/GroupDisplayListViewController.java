/*
 * Builds the select query for a list view of the assets in one resource group.
 * fetchAndCacheSelectQuery finds the group id and keeps it in the view state, and getSelectQuery
 * reads the ResourceGroup row to pick a path. A static group gets a query built here: it starts
 * from StaticGroup, joins many asset tables, groups the rows per asset and returns at most 25. A
 * dynamic group keeps only the criteria of its stored query and puts them on a query from
 * AssetUtil. It then adds site criteria and, in IT helpdesk mode, changes workstation and server
 * type conditions to use the ISSERVER flag.
 */
package com.adventnet.servicedesk.asset.action;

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
import com.adventnet.ds.query.util.QueryUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.asset.util.AssetUtil;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.servicedesk.common.listview.SDTableRetrieverAction;

import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

public class GroupDisplayListViewController extends SDTableRetrieverAction
{
	private static Logger logger = Logger.getLogger(GroupDisplayListViewController.class.getName());
	
	/**
	 * The group id is looked up in order: the GROUPID request parameter, then the groupId request
	 * attribute, then the groupId view state parameter. If all three are null, the null is passed
	 * on, and new Long(null) in getSelectQuery throws NumberFormatException.
	 */
	@Override
	public SelectQuery fetchAndCacheSelectQuery(ViewContext viewCtx) throws Exception 
	{
		logger.log(Level.INFO, "Fetching select query called.");
		Criteria c = null;
		//Set the groupId param in the viewctx
		String groupId = (String) viewCtx.getRequest().getParameter("GROUPID");
	 	if(groupId == null)
	 	{
	 		groupId = (String) viewCtx.getRequest().getAttribute("groupId");
	 	}
	 	if(groupId == null)
	 	{
	 		groupId = (String) viewCtx.getStateParameter("groupId");
	 	}
	 	// Writing the id back to the view state lets a later request on the same view find it when
	 	// the request carries no parameter or attribute.
	 	if(groupId != null)
	 	{
	 		viewCtx.setStateParameter("groupId", groupId);
	 	}
		return getSelectQuery(groupId);
	}
	// Rewrites component type criteria on workstation/server so that the ISSERVER flag is taken into account
	private Criteria updateWSORServerCriteria(Criteria cri )throws Exception {
		if(cri !=null){
			if(cri.getOperator()!=null){
				String operator = cri.getOperator().trim();
				Criteria left_criteria = updateWSORServerCriteria(cri.getLeftCriteria());
				Criteria right_criteria = updateWSORServerCriteria(cri.getRightCriteria());
				// If both sides are null, the node is dropped. If one side is null, the other side
				// replaces the whole node, so the operator no longer applies.
				if(left_criteria==null && right_criteria==null)
					cri= null;
				else if(left_criteria==null)
					cri=right_criteria;
				else if(right_criteria==null)
					cri = left_criteria;
				else{
					if(operator.equalsIgnoreCase("or"))
						cri=left_criteria.or(right_criteria);
					else
						cri = left_criteria.and(right_criteria);
				}
			}
			else{
				if(cri.getColumn()!=null && cri.getColumn().getColumnAlias().equals("COMPONENTTYPEID")){
					if(cri.getValue()!=null){
						// Both type ids are looked up again for each matching leaf. The match uses
						// Long.equals, so a value stored as another type, such as an Integer or a
						// String, never matches and the leaf is left unchanged.
						Long wsTypeID = AssetUtil.getInstance().getComponentTypeId(AssetUtil.getInstance().getEditedProductType("Workstation"));
						Long serverTypeID = AssetUtil.getInstance().getComponentTypeId(AssetUtil.getInstance().getEditedProductType("Server"));
						int comparator = cri.getComparator();
						if(wsTypeID.equals(cri.getValue())){
							// Example: a workstation leaf with comparator 0 becomes leaf AND
							// ISSERVER=false, so servers stored under the workstation type drop
							// out. With any other comparator, rows that have the workstation type
							// and ISSERVER true are added back with OR.
							if(comparator != 0){
								cri=cri.or(new Criteria(Column.getColumn("ComponentType", "COMPONENTTYPEID"), wsTypeID,0).and(Column.getColumn("SystemInfo", "ISSERVER"), true,0));
							}else{
								cri = cri.and(Column.getColumn("SystemInfo", "ISSERVER"), false,0);
							}
						}
						else if(serverTypeID.equals(cri.getValue())){
							// For comparator 0, the server leaf is replaced by the workstation and
							// server type ids passed together with comparator 8, ANDed with
							// ISSERVER true. For other comparators, the leaf is ANDed with
							// ISSERVER null OR ISSERVER compared to true with comparator 1.
							Long[] producttypes = {wsTypeID,serverTypeID};
							if(comparator != 0){
								cri=cri.and(new Criteria(Column.getColumn("SystemInfo", "ISSERVER"), null,0).or(Column.getColumn("SystemInfo", "ISSERVER"), true,1));
							}else{
								cri = new Criteria(Column.getColumn("ComponentType", "COMPONENTTYPEID"), producttypes,8).and(Column.getColumn("SystemInfo", "ISSERVER"), true,0);
							}
						}
					}
				}
			}

		}
		return cri;

	}
	
	/**
	 * A group id with no ResourceGroup row, or whose row has ISSTATICGROUP false, goes the dynamic
	 * path.
	 */
	private SelectQuery getSelectQuery(String groupId) throws Exception {
		
		Criteria criteria = new Criteria(Column.getColumn("ResourceGroup", "GROUPID"), new Long(groupId), 0);
		System.out.println("criteria " + criteria);
		DataObject resourceGroupDO = DataAccessUtil.getInstance().get("ResourceGroup", criteria);
		System.out.println("resourceGroupDO " + resourceGroupDO);
		
		if(resourceGroupDO.containsTable("ResourceGroup"))
		{
			Row resourceGroupRow = resourceGroupDO.getFirstRow("ResourceGroup");
			Boolean isStaticGroup = (Boolean) resourceGroupRow.get("ISSTATICGROUP");
			if(isStaticGroup)
			{
				return getStaticGroupSelectQuery(groupId);
			}
		}
		
		return getDynamicGroupSelectQuery(groupId);
	}
	
	/**
	 * All joins hang off StaticGroup through Resources, and every chain must be added after the
	 * table it starts from. The select list mixes plain columns that are grouped with columns that
	 * use maximum(), so each asset comes back as one row even when the joins match it more than
	 * once.
	 */
	private SelectQuery getStaticGroupSelectQuery(String groupId) throws Exception
	{
		logger.log(Level.INFO,"Before getting SelectQuery");
		Table tb = Table.getTable("StaticGroup");
		SelectQueryImpl sqImpl = new SelectQueryImpl(tb);
		
		String r_id[] = {"RESOURCEID"};	// NO I18N
		Join join_resources = new Join("StaticGroup", "Resources", r_id, r_id, 1); // NO I18N
		sqImpl.addJoin(join_resources);
		// The page is fixed at 25 rows starting from row 1, whatever paging the view asks for.
		Range range = new Range(1,25);
		sqImpl.setRange(range);
		String[] resId = { "RESOURCEID" }; // NO I18N

		Join join_sla1_pri0 = new Join("Resources", "ResourceOwner", resId, resId, 1); // NO I18N
		sqImpl.addJoin(join_sla1_pri0);

		String baseTableColumns1[] = { "COMPONENTID" }; // NO I18N
		String referencedTableColumns1[] = {"COMPONENTID" }; // NO I18N
		Join join_sla1_pri1 = new Join("Resources", "ComponentDefinition", baseTableColumns1, // NO I18N
				referencedTableColumns1, 1);
		sqImpl.addJoin(join_sla1_pri1);
		
		String compBase[] = { "COMPONENTTYPEID" };	//NO I18N
		String compRef[] = { "COMPONENTTYPEID" };	//NO I18N
		
		Join join_comp = new Join("ComponentDefinition", "ComponentType", compBase, compRef, 1);	//NO I18N
		sqImpl.addJoin(join_comp);
		
		String[] resTypeId = { "RESOURCETYPEID" };
		Join join_resourceType = new Join("ComponentType", "ResourceType", resTypeId, resTypeId, 1);	// NO I18N
		sqImpl.addJoin(join_resourceType);

		String[] roId = { "RESOURCEOWNERID" };

		
		
		Join join_sla2_cat2a = new Join("ResourceOwner", "ResourceAssociation",
				roId, roId, 1); // NO I18N
		sqImpl.addJoin(join_sla2_cat2a);

		String baseTableColumns2[] = { "ASSTTORESOURCEID" }; // NO I18N
		// Resources is joined a second time under the alias OwnerResource, through
		// ResourceAssociation.ASSTTORESOURCEID. That row is the resource the asset is associated
		// with, and col5 and col6 read from it rather than from the listed asset.
		Join join_sla2_cat2 = new Join("ResourceAssociation", "Resources", // NO I18N
				baseTableColumns2, r_id, "ResourceAssociation", "OwnerResource", // NO I18N
				1);
		sqImpl.addJoin(join_sla2_cat2);

		String baseTableColumns3[] = { "USERID" }; // NO I18N
		String referencedTableColumns3[] = { "USERID" }; // NO I18N
		Join join_sla3_aaauser3 = new Join("ResourceOwner", "SDUser", baseTableColumns3, // NO I18N
				referencedTableColumns3, 1);
		
		sqImpl.addJoin(join_sla3_aaauser3);

		String baseTableColumns4[] = { "USERID" }; // NO I18N
		String referencedTableColumns4[] = { "USER_ID" }; // NO I18N
		Join join_sla4_aaauser4 = new Join("SDUser", "AaaUser", baseTableColumns4, // NO I18N
				referencedTableColumns4, 1);
		
		sqImpl.addJoin(join_sla4_aaauser4);
		
		Join join_loc = new Join("Resources", "ResourceLocation", resId, resId, 1);	// NO I18N
		sqImpl.addJoin(join_loc);
		
		String siteId[] = { "SITEID" };		// NO I18N
		Join join_site = new Join("ResourceLocation", "SiteDefinition", siteId, siteId, 1);	// NO I18N
		sqImpl.addJoin(join_site);

		String baseTableColumns5[] = { "DEPTID" }; // NO I18N
		String referencedTableColumns5[] = { "DEPTID" }; // NO I18N
		Join join_sla2_cat5 = new Join("ResourceOwner","DepartmentDefinition",  baseTableColumns5, // NO I18N
				referencedTableColumns5, 1);
		sqImpl.addJoin(join_sla2_cat5);
		
		String regId[] = { "REGIONID" };	// NO I18N
		Join join_region = new Join("SiteDefinition", "RegionDefinition", regId, regId, 1);	// NO I18N
		sqImpl.addJoin(join_region);
		
		// SiteDefinition.SITEID is matched to SDOrganization.ORG_ID, so the site name shown is
		// taken from the organization table.
		String baseTableColumnsSite[] = { "SITEID" }; // NO I18N
		String referencedTableColumnsSite[] = { "ORG_ID" }; // NO I18N
		Join joinSite = new Join("SiteDefinition", "SDOrganization", baseTableColumnsSite, // NO I18N
				referencedTableColumnsSite, 1);
		sqImpl.addJoin(joinSite);

		String baseTableColumns6[] = { "RESOURCEID" }; // NO I18N
		String referencedTableColumns6[] = { "RESOURCEID" }; // NO I18N
		Join join_sla2_cat6 = new Join("Resources", "ContractDetails", baseTableColumns6, // NO I18N
				referencedTableColumns6, 1);
		sqImpl.addJoin(join_sla2_cat6);

		String baseTableColumns7[] = { "RESOURCEID" }; // NO I18N
		String referencedTableColumns7[] = { "RESOURCEID" }; // NO I18N
		Join join_as_udf = new Join("Resources", "Resource_Fields", baseTableColumns7, // NO I18N
				referencedTableColumns7, 1);
		sqImpl.addJoin(join_as_udf);

		String baseTableColumns8[] = { "RESOURCESTATEID" }; // NO I18N
		String referencedTableColumns8[] = { "RESOURCESTATEID" }; // NO I18N
		Join join_as_asState = new Join("Resources","ResourceState", baseTableColumns8, // NO I18N
				referencedTableColumns8, 1);
		sqImpl.addJoin(join_as_asState);
		
		// baseTableColumns6 (RESOURCEID) serves as the column on both sides of the lease join.
		Join join_as_al = new Join("Resources", "ResourceLease", baseTableColumns6, baseTableColumns6, 1);	// NO I18N
		sqImpl.addJoin(join_as_al);

		// Each select column that is not aggregated (col1, col4, col6, col8, col10, col11, plus
		// RESOURCEID and ISVIPUSER added below) goes into this list. A new plain select column
		// must be added here too, or the grouped query no longer matches its select list.
		ArrayList<Column> groupby_col_list = new ArrayList();
		// The distinct RESOURCEID is renamed ASSETID. It is covered by the Resources.RESOURCEID
		// group by entry added below.
		Column cc = Column.getColumn("Resources","RESOURCEID").distinct(); // NO I18N
		cc.setColumnName("ASSETID");											// No I18N
		cc.setTableAlias("Resources"); //NO I18N
		sqImpl.addSelectColumn(cc);
		
		Column ciId = Column.getColumn("Resources","CIID").maximum();
		ciId.setColumnName("CIID");
		ciId.setColumnAlias("CI_CIID");
		ciId.setTableAlias("Resources"); //NO I18N
		sqImpl.addSelectColumn(ciId);
		
		Column col1 = Column.getColumn("Resources", "RESOURCENAME", "AssetName"); // NO I18N
		sqImpl.addSelectColumn(col1);
		groupby_col_list.add(col1);

		SortColumn sc = new SortColumn(col1, true);
		sqImpl.addSortColumn(sc);

		// maximum() gives a function column. Its name, alias and table alias are set again so the
		// value is read back as IsLeased. Several lease rows for one asset collapse into one
		// value.
		Column col2 = Column.getColumn("ResourceLease", "RESOURCEID", "IsLeased").maximum(); // NO I18N
		col2.setColumnName("RESOURCEID"); // NO I18N
		col2.setColumnAlias("IsLeased"); // NO I18N
		col2.setTableAlias("ResourceLease"); //NO I18N
		sqImpl.addSelectColumn(col2);

		Column col3 = Column.getColumn("ResourceLease", "ENDTIME", "LeaseEnd").maximum(); // NO I18N
		col3.setColumnName("ENDTIME"); //NO I18N
		col3.setColumnAlias("LeaseEnd"); // NO I18N
		col3.setTableAlias("ResourceLease"); //NO I18N
		sqImpl.addSelectColumn(col3);

		Column col4 = Column.getColumn("ComponentDefinition", "COMPONENTNAME", // NO I18N
				"ProductName"); // NO I18N
		sqImpl.addSelectColumn(col4);
		groupby_col_list.add(col4);

		// The owner columns use the OwnerResource alias so they do not collide with the listed
		// asset's own Resources columns.
		Column col5 = Column.getColumn("OwnerResource", "RESOURCEID", "OwnerResourceId").maximum(); // NO I18N
		col5.setColumnAlias("OwnerResourceId"); // NO I18N
		col5.setColumnName("RESOURCEID");
		col5.setTableAlias("OwnerResource"); // NO I18N
		sqImpl.addSelectColumn(col5);
		
		Column col6 = Column.getColumn("OwnerResource", "RESOURCENAME", "AssociatedTo"); //NO I18N
		sqImpl.addSelectColumn(col6);
		groupby_col_list.add(col6);
		
		Column col7 = Column.getColumn("DepartmentDefinition", "DEPTID").maximum(); //NO I18N
		col7.setColumnName("DEPTID"); //NO I18N
		col7.setTableAlias("DepartmentDefinition"); //NO I18N
		sqImpl.addSelectColumn(col7);
		
		Column col8 = Column.getColumn("DepartmentDefinition", "DEPTNAME", "Department"); // NO I18N
		sqImpl.addSelectColumn(col8);
		groupby_col_list.add(col8);
		
		Column col20 = Column.getColumn("SDOrganization", "ORG_ID").maximum(); // NO I18N
		col20.setColumnName("ORG_ID"); // NO I18N
		col20.setTableAlias("SDOrganization"); //NO I18N
		sqImpl.addSelectColumn(col20);
		
		Column col21 = Column.getColumn("SDOrganization", "NAME", "Site").maximum(); // NO I18N
		col21.setColumnName("NAME");
		col21.setColumnAlias("Site"); //NO I18N
		col21.setTableAlias("SDOrganization"); //NO I18N
		sqImpl.addSelectColumn(col21);
		
		Column col9 = Column.getColumn("AaaUser", "USER_ID", "AllocatedTo").maximum(); //NO I18N
		col9.setColumnName("USER_ID"); //NO I18N
		col9.setColumnAlias("AllocatedTo"); //NO I18N
		col9.setTableAlias("AaaUser"); // NO I18N
		sqImpl.addSelectColumn(col9);
		
		Column col10 = Column.getColumn("AaaUser", "FIRST_NAME", "User"); // NO I18N
		sqImpl.addSelectColumn(col10);
		groupby_col_list.add(col10);

		Column col11 = Column.getColumn("ResourceState", "DISPLAYSTATE", "AssetState"); // NO I18N
		sqImpl.addSelectColumn(col11);
		groupby_col_list.add(col11);
		
		Column col12 = Column.getColumn("ComponentType","COMPONENTTYPENAME","ComponentType").maximum(); // NO I18N
		col12.setColumnName("COMPONENTTYPENAME"); //NO I18N
		col12.setColumnAlias("ComponentType");
		col12.setTableAlias("ComponentType"); //NO I18N
		sqImpl.addSelectColumn(col12);

		
		Column col13 = Column.getColumn("ContractDetails","CONTRACTID").maximum(); //NO I18N
		col13.setColumnName("CONTRACTID"); //NO I18N
		col13.setTableAlias("ContractDetails"); //NO I18N
		sqImpl.addSelectColumn(col13);
		
		Column col14 = Column.getColumn("SDUser","USERID").maximum();
		col14.setColumnName("USERID");
		col14.setColumnAlias("USERID"); //NO I18N
		sqImpl.addSelectColumn(col14);
		
		Column col15 = new Column("SDUser", "ISVIPUSER","ISVIPUSER");
	    sqImpl.addSelectColumn(col15);
		
		logger.log(Level.FINE,"Going to add Group by column for Asset id"); // NO I18N
		
		// RESOURCEID is grouped so that two assets with the same name and other grouped values
		// stay in separate rows.
		groupby_col_list.add(Column.getColumn("Resources", "RESOURCEID"));
		groupby_col_list.add(Column.getColumn("SDUser", "ISVIPUSER"));
		
		
		GroupByClause gbc = new GroupByClause(groupby_col_list);
		sqImpl.setGroupByClause(gbc);
		
		// Restricts rows to members of the requested group. When this method is reached from the
		// dynamic fallback, the group id is "0".
		Criteria criteria = new Criteria(Column.getColumn("StaticGroup", "GROUPID"), new Long(groupId), 0);
		sqImpl.setCriteria(criteria);
		
		// For users with restricted access, a site filter for the current user is added before the
		// query is finalised.
		if (ServiceDeskUtil.getInstance().isRestrictedAccess())
		   {
			   ServiceDeskUtil.getInstance().addSiteCriteria(sqImpl,null,ServiceDeskUtil.getInstance().getUserId() );
		   }
		logger.log(Level.FINE,"SelectQuery framed for fetching workorder view : {0}",sqImpl); //NO I18N
		// The query returned is the one from getModifiedQuery, not sqImpl itself.
		SelectQuery qry = (SelectQuery) RelationalAPI.getInstance().getModifiedQuery(sqImpl);
		System.out.println("static queryyyyyyyyy "+ RelationalAPI.getInstance().getSelectSQL(sqImpl));
		return qry;
		
		
	}
	/**
	 * Returns the product name whatever the view context holds.
	 */
	public String getTitle(ViewContext vc){
		return SDDataManager.getInstance().getProductName();
	}
	/**
	 * Returns null when the group has no DynamicGroup row, which makes the caller fall back to the
	 * static query.
	 */
	private Long getQueryId(String group) throws Exception
	{
		Long queryId = null;
		Criteria criteria = new Criteria(Column.getColumn("DynamicGroup", "GROUPID"),new Long( group), 0);
		DataObject dynamicGroupDO = DataAccessUtil.getInstance().get("DynamicGroup",criteria);
		if(dynamicGroupDO.containsTable("DynamicGroup"))
		{
			queryId = (Long) dynamicGroupDO.getFirstValue("DynamicGroup", "QUERYID");
		}
		
		return queryId;
	}
	/**
	 * Only the stored query's criteria are kept. They are captured before sq is replaced by
	 * AssetUtil's query, which supplies the columns and joins. Site criteria are added before the
	 * helpdesk rewrite, so the rewrite walks them too, though it changes only COMPONENTTYPEID
	 * leaves. Both steps are skipped when there are no criteria.
	 */
	private SelectQuery getDynamicGroupSelectQuery(String groupId) throws Exception
	{
		SelectQuery sq = null;
		Long queryId = getQueryId(groupId);
		if(queryId != null) {
			sq = QueryUtil.getSelectQuery(queryId);
			sq = (SelectQuery)RelationalAPI.getInstance().getModifiedQuery(sq);
            Criteria cri = sq.getCriteria();
			sq = AssetUtil.getInstance().createDynamicGroupSQLByGroup();
			if(cri != null){
			sq.setCriteria(cri);
			}
			   if (ServiceDeskUtil.getInstance().isRestrictedAccess()&& sq.getCriteria() != null)
			   {
				   String criteria = sq.getCriteria().toString();
			       ServiceDeskUtil.getInstance().addSiteCriteria(sq,null,ServiceDeskUtil.getInstance().getUserId(), true);
			       
			   }
	        if(MDHSettings.getInstance().isITHelpdesk()&& sq.getCriteria()!=null){
	        	cri = updateWSORServerCriteria(sq.getCriteria());
	        	sq.setCriteria(cri);
	        }
			// The SQL is logged before the range is set, so the logged statement has no 25-row
			// limit.
			logger.log(Level.FINE,"dynamic queryyyyyyyyy "+ RelationalAPI.getInstance().getSelectSQL(sq));
			Range range = new Range(1,25);
			sq.setRange(range);
		} else {
		   // Without a stored query, the static query for group "0" is returned instead.
		   return getStaticGroupSelectQuery("0");
		}
		return sq;
	}

}
