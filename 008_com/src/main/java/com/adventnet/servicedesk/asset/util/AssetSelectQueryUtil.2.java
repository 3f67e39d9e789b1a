package com.adventnet.servicedesk.asset.util;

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
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Builds and adjusts select queries for workstations, software meters,
 * domains and software licenses.
 */
public class AssetSelectQueryUtil 
{
    private Logger logger = Logger.getLogger(AssetSelectQueryUtil.class.getName());
	
	/**
	 * Adds to the given query every join the workstation list and detail views read from, and
	 * returns the same query object. Nearly all joins are LEFT joins, so a workstation with no
	 * owner, location, domain or cost row still yields a row, with nulls in those columns.
	 */
	public SelectQuery getWSBaseQuery(SelectQuery sqImpl) throws Exception
    {
        String tableName = "SystemInfo";
        Table.getTable(tableName);
        String[] baseColumns = {"WORKSTATIONID"};
        // The OsInfo check further down tests this list, which comes from the query as passed in.
        List tablesList = sqImpl.getTableList();
        
        //join Resources to ResourceOwner
        String baseTableName = "Resources";
        String referencedTableName = "ResourceOwner";
        String[] referencedTableColumns = {"RESOURCEID"};
        // Both sides share one array, so Resources.RESOURCEID is matched to
        // ResourceOwner.RESOURCEID.
        String[] baseTableColumns = referencedTableColumns; // RESOURCEID
        int joinType = Join.LEFT_JOIN;
        Join join_resourceOwner = new Join(baseTableName, referencedTableName,
                baseTableColumns, referencedTableColumns, joinType);
        sqImpl.addJoin(join_resourceOwner);
        
        //Joins with ComputerGroups in order to find the Domain
        
        //join Resources to ComponentDefinitionComputer
        baseTableName = "Resources";
        referencedTableName = "ComponentDefinitionComputer";
        String[] baseTableColumns2 = { "COMPONENTID" };
        String[] referencedTableColumns2 = { "COMPONENTID" };
        Join join_compDefComputer = new Join(baseTableName,
                referencedTableName, baseTableColumns2, referencedTableColumns2, joinType);
        sqImpl.addJoin(join_compDefComputer);
        
        //join ComputerGroups to ComponentDefinitionComputer Table 
        //to find the Domain name
        baseTableName = "ComponentDefinitionComputer";
        String[] baseTableColumns3 = { "COMPUTERGROUPID" };
        String[] referencedTableColumns3 = { "ID" };
        Join join_systemInfo = new Join(baseTableName, "ComputerGroups",
                baseTableColumns3, referencedTableColumns3, joinType);
        sqImpl.addJoin(join_systemInfo);
        
        //Join with ChassisTypes to find the CHASSIS TYPE
        String[] baseTableColumns17 = {"CHASSISTYPEID"};
        String[] referencedTableColumns17 = {"ID"};
        Join join_chassistype = new Join("Resources", "ChassisTypes",
                baseTableColumns17, referencedTableColumns17, joinType);
        sqImpl.addJoin(join_chassistype);
        
        //join ResourceOwner to ResourceAssociation table
        baseTableName = "ResourceOwner";
        referencedTableName = "ResourceAssociation";
        String[] baseTableColumns4 = { "RESOURCEOWNERID" };
        String[] referencedTableColumns4 = baseTableColumns4;
        Join join_resourceAssociation = new Join(baseTableName,
                referencedTableName, baseTableColumns4, referencedTableColumns4, joinType);
        sqImpl.addJoin(join_resourceAssociation);
        
        //join with Resources to include assttoresourceid
        baseTableName = "ResourceAssociation";        
        referencedTableName = "Resources";
        String owner_table_name = "OwnerResource";
        baseTableColumns4 = new String[] {"ASSTTORESOURCEID"};
        referencedTableColumns4 = new String[] {"RESOURCEID"};
        // Resources is joined a second time under the alias OwnerResource, so the associated
        // resource's columns stay apart from the asset's own Resources row.
        Join join_ownerResource = new Join(baseTableName, referencedTableName, baseTableColumns4, referencedTableColumns4,baseTableName,owner_table_name, Join.LEFT_JOIN);
        sqImpl.addJoin(join_ownerResource);
        
        //join ResourceOwner to AaaUser
        baseTableName = "ResourceOwner";
        referencedTableName = "AaaUser";
        String base_join = "USERID";
        String referenced_join = "USER_ID";
        Join join_aaauser = new Join(baseTableName, referencedTableName, new String[]{base_join}, new String[]{referenced_join}, joinType);
        sqImpl.addJoin(join_aaauser);
        
        //join AaaUser to SDUser
        baseTableName = "AaaUser";
        referencedTableName = "SDUser";
        baseTableColumns = new String[] {"USER_ID"};
        referencedTableColumns = new String[] {"USERID"};
        
        Join join_aaauser4 = new Join(baseTableName, referencedTableName, baseTableColumns, referencedTableColumns, joinType);
        sqImpl.addJoin(join_aaauser4);
        
        //department join
        baseTableName = "ResourceOwner";
        referencedTableName = "DepartmentDefinition";
        referencedTableColumns = new String[] {"DEPTID"};
        // DEPTID names the column on both sides.
        Join join_department = new Join(baseTableName, referencedTableName, referencedTableColumns, referencedTableColumns, Join.LEFT_JOIN);
        sqImpl.addJoin(join_department);
                
        baseTableName = "Resources";
        referencedTableName = "ResourceLocation";
        referencedTableColumns = new String[] {"RESOURCEID"};
        Join join_loc = new Join(baseTableName,referencedTableName,
                referencedTableColumns,referencedTableColumns, Join.LEFT_JOIN);
        sqImpl.addJoin(join_loc);
        
        baseTableColumns=new String[]{"SITEID"};
        referencedTableColumns=new String[]{"SITEID"};
        baseTableName="ResourceLocation";
        referencedTableName="SiteDefinition";
        Join join_site=new Join(baseTableName, referencedTableName, baseTableColumns, referencedTableColumns, Join.LEFT_JOIN);
        sqImpl.addJoin(join_site);
        
        //join site To organization
        baseTableColumns=new String[]{"SITEID"};
        // The site's SITEID is matched against SDOrganization.ORG_ID, so a site's organization row
        // shares the site's id.
        referencedTableColumns=new String[]{"ORG_ID"};
        baseTableName="SiteDefinition";
        referencedTableName="SDOrganization";
        Join joinSite = new Join(baseTableName, referencedTableName,
                baseTableColumns, referencedTableColumns, Join.LEFT_JOIN);
        sqImpl.addJoin(joinSite);
        
        //join site to region
        baseTableColumns = new String[]{"REGIONID"};
        referencedTableColumns = new String[]{"REGIONID"};
        baseTableName="SiteDefinition";
        referencedTableName="RegionDefinition";
        Join join_region = new Join(baseTableName,referencedTableName,baseTableColumns,referencedTableColumns, Join.LEFT_JOIN);
        sqImpl.addJoin(join_region);

        //join Resources to ResourceState
        baseTableColumns = new String[] {"RESOURCESTATEID"};
        referencedTableColumns = new String[] {"RESOURCESTATEID"};        
        baseTableName = "Resources";
        referencedTableName="ResourceState";
        Join join_as_asState = new Join(baseTableName, referencedTableName, baseTableColumns, referencedTableColumns, Join.LEFT_JOIN);
        sqImpl.addJoin(join_as_asState);
        
        //join Resources to the vendor organization
        baseTableColumns = new String[] {"VENDORID"};
        referencedTableColumns=new String[] {"ORG_ID"};
        baseTableName = "Resources";
        referencedTableName="SDOrganization";
        owner_table_name="Vendorname";
        // SDOrganization is already joined through SiteDefinition above; the vendor join needs its
        // own alias, Vendorname, so the two organization rows do not collide.
        Join join_Vendor_name = new Join(baseTableName, referencedTableName, baseTableColumns, referencedTableColumns,baseTableName,owner_table_name, Join.LEFT_JOIN);
        sqImpl.addJoin(join_Vendor_name);
        
        //join WS to SystemInfoDomain and DomainInfo
        baseColumns = new String[]{"WORKSTATIONID"};
        Join j2a = new Join(tableName, "SystemInfoDomain", baseColumns, baseColumns,Join.LEFT_JOIN);
        sqImpl.addJoin(j2a);
        baseColumns = new String[] {"DOMAINID"};
        Join j3 = new Join("SystemInfoDomain","DomainInfo",baseColumns,baseColumns,Join.LEFT_JOIN);
        sqImpl.addJoin(j3);
        
        //join Barcodes and its corresponding table 
        String baseRefColumn = "BARCODEID";
        Join join_barcodes = new Join("Resources", "Barcodes", new String[]{baseRefColumn}, new String[]{baseRefColumn}, Join.LEFT_JOIN);
        
        //add the Barcodes join only if the query does not have it yet
        Boolean isBarcodesJoined = false;
        List<Join> joins =  sqImpl.getJoins();
        for (Join join : joins) {
            if ("Barcodes".equals(join.getReferencedTableName())) {
                isBarcodesJoined = true;
                break;
            }
        }
        if ( ! isBarcodesJoined) {
            sqImpl.addJoin(join_barcodes);
        }
        
        //Join WS to OsInfo
        if(!tablesList.contains(Table.getTable("OsInfo"))) {  
            baseColumns = new String[] {"WORKSTATIONID"};
            Join j4 = new Join(tableName, "OsInfo", baseColumns, baseColumns,Join.LEFT_JOIN);
            sqImpl.addJoin(j4);
        }
        
        //join WS to VMHosts
        baseColumns = new String[] {"WORKSTATIONID"};  
        
        // VMHosts is referenced under the alias VMHOSTDEVICES.
        Join j5 = new Join(tableName, "VMHosts", baseColumns, baseColumns, tableName, "VMHOSTDEVICES", Join.LEFT_JOIN);
        sqImpl.addJoin(j5);
        
        
        baseColumns = new String[] {"WORKSTATIONID"};
        String[] derivedColumns = new String[] {"WORKSTATIONID"};
        Join j9 = new Join("SystemInfo", "Workstation_Fields",
                baseColumns, derivedColumns, Join.LEFT_JOIN);
        sqImpl.addJoin(j9);
        
        baseColumns = new String[] {"WORKSTATIONID"};
        Join j10 = new Join("SystemInfo", "AgentInfo", baseColumns,
                baseColumns, Join.LEFT_JOIN);
        sqImpl.addJoin(j10);
        
        baseColumns = new String[] {"WORKSTATIONID"};
        String[] derivedColumns1 = new String[] {"RESOURCEID"};
        
        baseTableColumns = new String[] {"RESOURCEID"};
        Join j11 = new Join("Resources", "Resource_Fields",
                baseTableColumns, derivedColumns1, Join.LEFT_JOIN);
        sqImpl.addJoin(j11);
        // display cost on detail view
        referencedTableColumns = baseTableColumns;
        baseTableName = "Resources";
        referencedTableName = "ResourceToCost";
        Join cost_join = new Join(baseTableName, referencedTableName,
                baseTableColumns, referencedTableColumns, joinType);
        sqImpl.addJoin(cost_join);
        return sqImpl;
    }
	
	public SelectQuery getWSSelectQuery()throws Exception{
        return getWSSelectQuery(false, null, null);
    }
	
	public SelectQuery getWSSelectQuery(boolean fromListView)throws Exception
    {
        return getWSSelectQuery(fromListView, null, null);
    }

	/**
	 * Builds the workstation query. With fromListView it returns one row per joined combination,
	 * sorted by name. Otherwise it adds contract and lease joins and groups by WORKSTATIONID, so
	 * the detail view gets one row per workstation. A null ciTypeID is resolved from the edited
	 * "Workstation" CI type.
	 */
	public SelectQuery getWSSelectQuery(boolean fromListView, Long ciTypeID, String fromTab) throws Exception {
        String tableName = "SystemInfo";
        if (ciTypeID == null) {
            ciTypeID = CMDBUtil.getInstance().getCITypeId(CMDBUtil.getInstance().getEditedCIType("Workstation"));
        }
        List excludeTableList = new ArrayList();
        // SiteDefinition is kept out of the CI view query because getWSBaseQuery joins it itself
        // through ResourceLocation.
        excludeTableList.add(Table.getTable("SiteDefinition"));
        SelectQuery sqImpl = CMDBUtil.getInstance().getCIDetailsSQLForView(ciTypeID, excludeTableList);
        
        sqImpl = getWSBaseQuery(sqImpl);
        
        // The cast requires the CI view query to be a SelectQueryImpl; any other implementation
        // throws ClassCastException here.
        this.setRange((SelectQueryImpl) sqImpl);

        if (fromListView) { //Which means it is from Workstation list view
            this.addSelectColumnList(sqImpl);
        } else {
           this.addAggregateSelectColumn(sqImpl);
        }
        
        logger.log(Level.FINE, "Going to add distinct column for id.");
        // Contracts and leases can give several rows per workstation. They are joined only here,
        // where the GROUP BY below folds them back into one row.
        if (!fromListView) {
            //Join contractDetails
            String baseTableName = tableName;
            String referencedTableName = "ContractDetails";
            String[] baseTableColumns = { "WORKSTATIONID" };
            String[] referencedTableColumns = { "RESOURCEID" };
            int joinType = Join.LEFT_JOIN;
            Join join1 = new Join(baseTableName, referencedTableName, baseTableColumns, referencedTableColumns, joinType);
            sqImpl.addJoin(join1);
            baseTableColumns = new String[]{"WORKSTATIONID"};
            referencedTableName = "ResourceLease";
            referencedTableColumns = new String[] {"RESOURCEID"};
            Join join2 = new Join(tableName, referencedTableName, baseTableColumns, referencedTableColumns, Join.LEFT_JOIN);
            sqImpl.addJoin(join2);
        }
        Column col1 = new Column(tableName, "WORKSTATIONNAME", "Workstation");
        if (!fromListView) {
            // Under the GROUP BY each non-grouped column has to be aggregated, so the detail view
            // takes the maximum of the name.
            col1 = col1.maximum();
        }
        // The table alias, column name and "Workstation" alias are set again, so both branches end
        // with the same names.
        col1.setTableAlias(tableName);
        col1.setColumnName("WORKSTATIONNAME");
        col1.setColumnAlias("Workstation");
        sqImpl.addSelectColumn(col1);
        if (fromListView) {
            // Sorting by name applies only to the list view; the grouped detail query gets no sort
            // here.
            sqImpl.addSortColumn(new SortColumn(col1, true));
        }

        if (!fromListView) {
            List list = new ArrayList(2);
            list.add(Column.getColumn(tableName, "WORKSTATIONID"));
            GroupByClause gbc = new GroupByClause(list);
            sqImpl.setGroupByClause(gbc);
        }
        
        return sqImpl;
    }
	
	/**
	 * Builds the search query over workstations and servers, grouped per workstation and cost row.
	 * A null criteria leaves the query without a filter and skips addWorkstationJoin.
	 */
	public SelectQuery getSearchWSAndServerSelectQuery(Criteria c) throws Exception {
	    String tableName  = "SystemInfo";
	    SelectQuery sqImpl = new SelectQueryImpl(Table.getTable(tableName));
	    String[] resBase_join = {"RESOURCEID"};
        String[] resBase = {"WORKSTATIONID"};
	    Join resJoin = new Join("SystemInfo", "Resources", resBase, resBase_join, Join.LEFT_JOIN);
        sqImpl.addJoin(resJoin);
        String[] resBase_join1 = {"CIID"};
        // The INNER join drops every workstation whose resource has no CI row.
        Join join_Resource = new Join("Resources", "CI", resBase_join1, resBase_join1, Join.INNER_JOIN);
        sqImpl.addJoin(join_Resource);
        sqImpl.setRange(new Range(0, 25));
        // CIID is selected twice, under CI_CIID and VIEWRELATIONSHIPS. The CI columns are wrapped
        // in MAX because the query is grouped.
        Column ciidcol = ServiceDeskUtil.getInstance().addMaxAggregateFunction(new Column("CI", "CIID", "CI_CIID"));
        sqImpl.addSelectColumn(ciidcol);
        Column cirelcol = ServiceDeskUtil.getInstance().addMaxAggregateFunction(new Column("CI", "CIID", "VIEWRELATIONSHIPS"));
        sqImpl.addSelectColumn(cirelcol);
        Column cicol = ServiceDeskUtil.getInstance().addMaxAggregateFunction(new Column("CI", "CINAME"));
        sqImpl.addSelectColumn(cicol);
        // The CI joins are added before getWSBaseQuery appends its own joins.
        sqImpl = getWSBaseQuery(sqImpl);
        
        this.setRange((SelectQueryImpl) sqImpl);
        this.addAggregateSelectColumn(sqImpl);
        logger.log(Level.FINE, "Going to add distinct column for id.");
        List list = new ArrayList(2);
        list.add(Column.getColumn(tableName, "WORKSTATIONID"));
        // ResourceToCost.RESOURCEID is grouped as well, so each distinct cost-row value gives its
        // own output row.
        list.add(Column.getColumn("ResourceToCost", "RESOURCEID"));
        GroupByClause gbc = new GroupByClause(list);
        sqImpl.setGroupByClause(gbc);
        if (c != null) {
            sqImpl.setCriteria(c);
            // Called after setCriteria, with the same criteria.
            addWorkstationJoin(sqImpl, c);
        }
        return sqImpl;
    }
	
	/**
	 * One row per meter entry. The LEFT joins keep entries whose software or workstation has no
	 * match, leaving Software or Workstation null.
	 */
	private SelectQuery getSWMeterSelectQuery() throws Exception
    {
        String tableName = "SWMeter";
        Table tb = Table.getTable(tableName);
        SelectQueryImpl sqImpl = new SelectQueryImpl(tb);
        
        
        this.setRange(sqImpl);
        sqImpl.addSelectColumn(Column.getColumn(tableName, "SWMETERID"));
        sqImpl.addSelectColumn(Column.getColumn("SoftwareList", "SOFTWARENAME", "Software"));
        sqImpl.addSelectColumn(Column.getColumn("SystemInfo", "WORKSTATIONNAME","Workstation"));
        
        // SWMETER is exposed under the alias Usage_in_millis.
        sqImpl.addSelectColumn(Column.getColumn(tableName, "SWMETER", "Usage_in_millis"));
        
        //Join 1 SWMeter to SoftwareList
        String[] baseTableColumns = {"SOFTWAREID"};
        Join join1 = new Join(tableName, "SoftwareList", baseTableColumns, baseTableColumns, Join.LEFT_JOIN);
        sqImpl.addJoin(join1);
        baseTableColumns=new String[]{"WORKSTATIONID"};
        Join join2 = new Join(tableName, "SystemInfo", baseTableColumns, baseTableColumns, Join.LEFT_JOIN);
        sqImpl.addJoin(join2);
       
        return sqImpl;
    }
	
	/**
     * 
     * @return select query for domain details
     * @throws Exception
     */
    private SelectQuery getDomainSelectQuery() throws Exception {
        String tableName = "DomainInfo";
        Table tb = Table.getTable(tableName);
        SelectQueryImpl sqImpl = new SelectQueryImpl(tb);
        this.setRange(sqImpl);
        //Sort column for ascending order sort. 
        SortColumn sc = new SortColumn(Column.getColumn("DomainInfo","DOMAINNAME"), true);
        SortColumn sc1 = new SortColumn(Column.getColumn("DomainInfo","ISPUBLIC"), true);
        // ISPUBLIC is added first, so rows are ordered by it and then by DOMAINNAME within each
        // value.
        sqImpl.addSortColumn(sc1);
        sqImpl.addSortColumn(sc);
        sqImpl.addSelectColumn(Column.getColumn(tableName, "DOMAINID"));
        sqImpl.addSelectColumn(Column.getColumn(tableName, "DOMAINNAME","DomainName"));
        sqImpl.addSelectColumn(Column.getColumn("SDActiveDirectoryInfo", "SERVER_NAME", "DomainController"));
        sqImpl.addSelectColumn(Column.getColumn(tableName, "COMMENTS","Comments"));
        sqImpl.addSelectColumn(Column.getColumn("DomainInfo", "ISPUBLIC", "Is_Public"));
        sqImpl.addSelectColumn(Column.getColumn(tableName, "DISCOVERYSTATUS","Discovery_Status"));
        sqImpl.addSelectColumn(Column.getColumn("DomainLoginInfo", "DOMAINLOGINNAME", "Login_Name"));
        
        
        String[] baseColumns = {"DOMAINID"};
        String[] referencedColumns = {"DOMAIN_ID"};
        // DomainInfo.DOMAINID matches SDActiveDirectoryInfo.DOMAIN_ID. DomainLoginInfo below uses
        // DOMAINID on both sides.
        Join join1 = new Join(tableName, "SDActiveDirectoryInfo", baseColumns, referencedColumns, Join.LEFT_JOIN);
        sqImpl.addJoin(join1);
        
        Join join2 = new Join(tableName, "DomainLoginInfo", baseColumns, baseColumns, Join.LEFT_JOIN);
        sqImpl.addJoin(join2);
        
        return sqImpl;
    }

    /**
     * 
     * @param swId
     * @return SW license select query
     * @throws Exception
     */
    public SelectQuery getSelectQueryForSWLicense(Long swId)
            throws Exception {
        // First reads the workstations that have software swId in SoftwareInfo. Their ids then
        // limit the license query to licenses associated with one of those workstations. When no
        // SoftwareInfo row matches, the IN list below is empty.
        Criteria c = new Criteria(Column.getColumn("SoftwareInfo", "SOFTWAREID"), swId, QueryConstants.EQUAL);
        DataObject swInfoDO = DataAccessUtil.getInstance().get("SoftwareInfo", c);
        List wsIdList = new ArrayList();
        SelectQuery sq;
        if(swInfoDO.containsTable("SoftwareInfo")) {
            long count = swInfoDO.size("SoftwareInfo");
            Iterator rows = swInfoDO.getRows("SoftwareInfo");
            while(rows.hasNext()) {
                Row swInfoRow = (Row) rows.next();
                Long wsId = (Long)swInfoRow.get("WORKSTATIONID");
                wsIdList.add(wsId);
            }
        }
        sq = new SelectQueryImpl(Table.getTable("ComponentDefinitionSoftware"));
        
        String[] componentId = {"COMPONENTID"};
        Join j_resource = new Join("ComponentDefinitionSoftware", "Resources", componentId, componentId, Join.LEFT_JOIN);
        sq.addJoin(j_resource);
        
        String[] resourceId = {"RESOURCEID"};
        // The INNER joins here keep only software resources that have a license row, an owner row
        // and an association to another resource.
        Join j1 = new Join("Resources", "SoftwareLicenses", resourceId, resourceId, Join.INNER_JOIN);
        sq.addJoin(j1);
        
        Join j9 = new Join("Resources", "ResourceOwner", resourceId, resourceId, Join.INNER_JOIN);
        sq.addJoin(j9);
        String[] baseColumns = { "RESOURCEOWNERID" };
        Join j_resourceOwner = new Join("ResourceOwner", "ResourceAssociation", baseColumns, baseColumns, Join.INNER_JOIN);
        sq.addJoin(j_resourceOwner);
        
        String[] asstToResourceId = {"ASSTTORESOURCEID"};
        // OwnerResource is the associated resource; its id and name are returned as WORKSTATIONID
        // and WORKSTATIONNAME.
        Join resourceJoin = new Join("ResourceAssociation","Resources",asstToResourceId, resourceId, "ResourceAssociation","OwnerResource", Join.INNER_JOIN);
        sq.addJoin(resourceJoin);
        
        Criteria c1 = new Criteria(Column.getColumn("ComponentDefinitionSoftware", "SOFTWAREID"), swId, QueryConstants.EQUAL);
                // The association target has to be one of the workstations collected above, and
                // the component has to belong to swId.
                c1 = c1.and(new Criteria(Column.getColumn("ResourceAssociation", "ASSTTORESOURCEID"), wsIdList.toArray(), QueryConstants.IN));
        
        sq.addSelectColumn(Column.getColumn("Resources", "RESOURCEID", "RESOURCEID"));
        sq.addSelectColumn(Column.getColumn("Resources", "RESOURCENAME", "RESOURCENAME"));
        sq.addSelectColumn(Column.getColumn("OwnerResource", "RESOURCEID", "WORKSTATIONID"));
        sq.addSelectColumn(Column.getColumn("OwnerResource", "RESOURCENAME", "WORKSTATIONNAME"));
        sq.addSelectColumn(Column.getColumn("SoftwareInfo", "SOFTWAREINFOID"));
        
        String[] baseColumns1 = {"RESOURCEID"};
        String[] swInfoColumns = {"WORKSTATIONID"};
        // SoftwareInfo is reached from the associated workstation, so the usage and key columns
        // come from that workstation's installation rows.
        Join j10 = new Join("OwnerResource", "SoftwareInfo", baseColumns1,swInfoColumns,Join.LEFT_JOIN);
        sq.addJoin(j10);
        
        sq.addSelectColumn(Column.getColumn("WmiSWUsageInfo", "SOFTWAREINFOID", "Usage_ID"));
        sq.addSelectColumn(Column.getColumn("WmiSWUsageInfo", "SOFTWAREUSAGE", "Software_Usage"));
        sq.addSelectColumn(Column.getColumn("SWInstallationKeyInfo", "SOFTWAREINFOID", "Key_ID"));
        sq.addSelectColumn(Column.getColumn("SWInstallationKeyInfo", "PRODUCTID", "Software_ID"));
        sq.addSelectColumn(Column.getColumn("SWInstallationKeyInfo", "PRODUCTKEY", "Software_Key"));
        
        baseColumns = new String[]{"SOFTWAREINFOID"};
        // Usage and key rows are LEFT joined, so an installation without them still shows up, with
        // null usage and key columns.
        Join j11 = new Join("SoftwareInfo","WmiSWUsageInfo",baseColumns,baseColumns,Join.LEFT_JOIN);
        sq.addJoin(j11);
        Join j12 = new Join("SoftwareInfo","SWInstallationKeyInfo",baseColumns,baseColumns,Join.LEFT_JOIN);
        sq.addJoin(j12);
        
        sq.setCriteria(c1);
       
        this.logger.log(Level.FINE,"SelectQuery to fetch authorized sw installations : {0}", sq);
        
        return sq;
    }
}
