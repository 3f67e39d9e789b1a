package com.adventnet.servicedesk.asset.util;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.model.table.CVTableModel;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

// Asset and workstation search helpers that build select queries and criteria for global search.
public class AssetSelectQueryUtil {

	private Logger logger = Logger.getLogger(AssetSelectQueryUtil.class.getName());

    public CVTableModel getDomainCVModel() throws Exception {

        SelectQuery sqImpl = getSelectQuery("domain");
        CVTableModel model = getCVModel(sqImpl);

        return model;
    }
	
	/**
	 * Returns the VMs related to host workstation wsId, together with their VM, system and OS
	 * rows, as one DataObject.
	 */
	public DataObject getVMsData(Long wsId) throws Exception {
		String[] columns={"CIID"};
        SelectQueryImpl sqImpl = new SelectQueryImpl(Table.getTable("Resources"));
        Join join = new Join("Resources", "CIRelationships",columns,columns, 1);
        sqImpl.addJoin(join);
        
        String[] columns1 = {"CIID2"};
        // Joins Resources a second time under the alias RESOURCES_VMS, reached through CIID2, so
        // the related VM resources stay apart from the host row in the base Resources table.
        Join join1 = new Join("CIRelationships", "Resources", columns1, columns, "CIRelationships", "RESOURCES_VMS", 1);
        sqImpl.addJoin(join1);
		
		String[] column_resource = {"RESOURCEID"};
        String[] column_workstation = {"WORKSTATIONID"};
        
        // VMInfo hangs off the RESOURCES_VMS alias, so its rows describe the related VMs rather
        // than the host; changing the alias here would change whose VM data is returned.
        Join join2 = new Join("Resources", "VMInfo", column_resource, column_workstation, "RESOURCES_VMS", "VMInfo", 1);
		sqImpl.addJoin(join2);    
		
		// This join starts from the base Resources table, the one restricted to wsId, not from the
		// alias.
		Join join3 = new Join("Resources", "SystemInfo", column_resource, column_workstation, 1);
		sqImpl.addJoin(join3);
		
		// OsInfo is reached through VMInfo, so OS rows follow the VM rows.
		Join join4 = new Join("VMInfo", "OsInfo", column_workstation,new String[] {"WORKSTATIONID"}, 1);
		sqImpl.addJoin(join4);
		
        // Both conditions apply to the same query: the relationship text must match and the base
        // resource must be wsId.
        Criteria criteria = new Criteria(Column.getColumn("CIRelationships", "RELATIONSHIPTEXT"),"VMHOST_VMS_SCAN",0);
		criteria = criteria.and(new Criteria(Column.getColumn("Resources", "RESOURCEID"),wsId,0));
        sqImpl.setCriteria(criteria);
		// Selects from the alias, not the base Resources table, so the VM resources are what
		// callers read under RESOURCES_VMS.
		sqImpl.addSelectColumn(Column.getColumn("RESOURCES_VMS", "*"));
		sqImpl.addSelectColumn(Column.getColumn("VMInfo", "*"));
		sqImpl.addSelectColumn(Column.getColumn("SystemInfo", "*"));		
		sqImpl.addSelectColumn(Column.getColumn("OsInfo", "*"));
		
		DataObject vmsDO = DataAccessUtil.getInstance().get(sqImpl);
		
		return vmsDO;
	}
	
	/**
	 * Returns workstation id to name for VM hosts. serverTypeId must not be null because
	 * longValue() is called on it, and 0 means no server-type filter. A null hostName skips the
	 * name filter.
	 */
	public HashMap getVMHostsMap(String hostName, Long serverTypeId) throws Exception {
		HashMap<Long, String> resMap = new HashMap<Long, String>();
		SelectQuery sq = new SelectQueryImpl(Table.getTable("VMHosts"));
		
		String[] wsIdCol = new String[]{"WORKSTATIONID"};
		Join viJoinSI = new Join("VMHosts", "SystemInfo", wsIdCol, wsIdCol, 2);
		sq.addJoin(viJoinSI);
		sq.addSelectColumn(Column.getColumn("SystemInfo","WORKSTATIONID"));
		sq.addSelectColumn(Column.getColumn("SystemInfo","WORKSTATIONNAME"));
		
		if(serverTypeId.longValue() != 0L) {
			sq.setCriteria(new Criteria(Column.getColumn("VMHosts", "SERVERTYPEID"),serverTypeId,0));
		}
		if(hostName != null) {
			// The name is wrapped in '*' on both sides, so "web" becomes "*web*".
			sq.setCriteria(new Criteria(Column.getColumn("SystemInfo", "WORKSTATIONNAME"),"*"+hostName+"*",2,false));
		}
		// Caps the query with Range(1,25), so the map never holds more rows than that range
		// allows.
		sq.setRange(new Range(1,25));
		logger.log(Level.INFO, "DEBUG : vmhost query - {0}", (RelationalAPI.getInstance().getSelectSQL(sq)));
		DataObject dObj = DataAccessUtil.getInstance().get(sq);
		// An empty result can lack the SystemInfo table, and the map is then returned empty rather
		// than iterating.
		if (dObj.containsTable("SystemInfo")) {
			Iterator<Row> siRows = dObj.getRows("SystemInfo");
			while(siRows.hasNext()) {
				Row siRow = siRows.next();
				Long wsId = (Long) siRow.get("WORKSTATIONID");
				String wsName = (String) siRow.get("WORKSTATIONNAME");
				
				// The map is keyed by WORKSTATIONID, so a repeated id keeps the last name read.
				resMap.put(wsId, wsName);
			}
		}
		return resMap;
	}
	
    /**
     * Builds one criteria over SystemInfo.WORKSTATIONID from the ids matched by the workstation,
     * owner and asset lookups. Each lookup runs its own query, so one search costs three round
     * trips.
     */
    public Criteria getOptimiedWSSearchCriteria(String searchStr) throws Exception {
        // A set, so an id matched by more than one lookup appears only once in the criteria
        // values.
        HashSet<Long> toReturn = new HashSet<Long>();

        // WS info

        toReturn.addAll(getWsIDs_WsInfo(searchStr));

        // Owner info

        toReturn.addAll(getWsIDs_OwnerInfo(searchStr));

        toReturn.addAll(getWsIDs_AssetInfo(searchStr));

        return (new Criteria(Column.getColumn("SystemInfo", "WORKSTATIONID"), (Object[])toReturn.toArray(), 8));
    }
    
    /**
     * Returns ids of workstations whose own fields, OS name, IP address or workstation UDF_CHAR1
     * to UDF_CHAR24 contain searchStr. The list may repeat an id; the caller removes duplicates.
     */
    public ArrayList<Long> getWsIDs_WsInfo(String searchStr) throws Exception {
        ArrayList<Long> toReturn = new ArrayList<Long>();
    
        String tableName = "SystemInfo";
        Column column = new Column(tableName,"WORKSTATIONID");
        SelectQueryImpl sqImpl = new SelectQueryImpl(Table.getTable(tableName));
        sqImpl.addSelectColumn(column);
    
        Table table = Table.getTable(tableName);
    
        String[] baseColumns = new String[]{"WORKSTATIONID"};
        sqImpl.getTableList();
        baseColumns = new String[]{"WORKSTATIONID"};
        // Every table named in the criteria below must be joined here, or the query would refer to
        // a table missing from the FROM list.
        sqImpl.addJoin(new Join(tableName, "OsInfo", baseColumns, baseColumns, 1));
        sqImpl.addJoin(new Join("SystemInfo", "NetworkInfo", baseColumns, baseColumns, 1));
        String[] derivedColumns = new String[] {"WORKSTATIONID"};
        sqImpl.addJoin(new Join("SystemInfo", "Workstation_Fields", baseColumns, derivedColumns, 1));

        // Wraps the text for a contains-style match: "dell" becomes "*dell*". A null searchStr
        // becomes "*null*" through string concatenation.
        searchStr = "*"+searchStr+"*";
        //Construct the search query
        String baseTable = "SystemInfo";
        Criteria c = new Criteria(Column.getColumn(baseTable, "WORKSTATIONNAME"), searchStr, 2,false);
        Criteria c1 = new Criteria(Column.getColumn(baseTable, "SERVICETAG"), searchStr, 2,false);
        c = c.or(c1);
        c1 = new Criteria(Column.getColumn(baseTable, "LOGGEDUSER"), searchStr, 2,false);
        c = c.or(c1);
        c1 = new Criteria(Column.getColumn(baseTable, "MODEL"), searchStr, 2,false);
        c = c.or(c1);
        c1 = new Criteria(Column.getColumn("OsInfo", "OSNAME"), searchStr, 2,false);
        c = c.or(c1);
        c1 = new Criteria(Column.getColumn("NetworkInfo", "IPADDRESS"), searchStr, 2,false);
        c = c.or(c1);
	    
	    c1 = new Criteria(Column.getColumn("Workstation_Fields", "UDF_CHAR1"), searchStr, 2,false);
        c = c.or(c1);
        c1 = new Criteria(Column.getColumn("Workstation_Fields", "UDF_CHAR2"), searchStr, 2,false);
        c = c.or(c1);
        c1 = new Criteria(Column.getColumn("Workstation_Fields", "UDF_CHAR3"), searchStr, 2,false);
        c = c.or(c1);
        c1 = new Criteria(Column.getColumn("Workstation_Fields", "UDF_CHAR4"), searchStr, 2,false);
        c = c.or(c1);
        c1 = new Criteria(Column.getColumn("Workstation_Fields", "UDF_CHAR5"), searchStr, 2,false);
        c = c.or(c1);
        c1 = new Criteria(Column.getColumn("Workstation_Fields", "UDF_CHAR6"), searchStr, 2,false);
        c = c.or(c1);
        c1 = new Criteria(Column.getColumn("Workstation_Fields", "UDF_CHAR7"), searchStr, 2,false);
        c = c.or(c1);
        c1 = new Criteria(Column.getColumn("Workstation_Fields", "UDF_CHAR8"), searchStr, 2,false);
        c = c.or(c1);
        c1 = new Criteria(Column.getColumn("Workstation_Fields", "UDF_CHAR9"), searchStr, 2,false);
        c = c.or(c1);
        c1 = new Criteria(Column.getColumn("Workstation_Fields", "UDF_CHAR10"), searchStr, 2,false);
        c = c.or(c1);
        c1 = new Criteria(Column.getColumn("Workstation_Fields", "UDF_CHAR11"), searchStr, 2,false);
        c = c.or(c1);
        c1 = new Criteria(Column.getColumn("Workstation_Fields", "UDF_CHAR12"), searchStr, 2,false);
        c = c.or(c1);
        c1 = new Criteria(Column.getColumn("Workstation_Fields", "UDF_CHAR13"), searchStr, 2,false);
        c = c.or(c1);
        c1 = new Criteria(Column.getColumn("Workstation_Fields", "UDF_CHAR14"), searchStr, 2,false);
        c = c.or(c1);
        c1 = new Criteria(Column.getColumn("Workstation_Fields", "UDF_CHAR15"), searchStr, 2,false);
        c = c.or(c1);
        c1 = new Criteria(Column.getColumn("Workstation_Fields", "UDF_CHAR16"), searchStr, 2,false);
        c = c.or(c1);
        c1 = new Criteria(Column.getColumn("Workstation_Fields", "UDF_CHAR17"), searchStr, 2,false);
        c = c.or(c1);
        c1 = new Criteria(Column.getColumn("Workstation_Fields", "UDF_CHAR18"), searchStr, 2,false);
        c = c.or(c1);
        c1 = new Criteria(Column.getColumn("Workstation_Fields", "UDF_CHAR19"), searchStr, 2,false);
        c = c.or(c1);
        c1 = new Criteria(Column.getColumn("Workstation_Fields", "UDF_CHAR20"), searchStr, 2,false);
        c = c.or(c1);
        c1 = new Criteria(Column.getColumn("Workstation_Fields", "UDF_CHAR21"), searchStr, 2,false);
        c = c.or(c1);
        c1 = new Criteria(Column.getColumn("Workstation_Fields", "UDF_CHAR22"), searchStr, 2,false);
        c = c.or(c1);
        c1 = new Criteria(Column.getColumn("Workstation_Fields", "UDF_CHAR23"), searchStr, 2,false);
        c = c.or(c1);
        c1 = new Criteria(Column.getColumn("Workstation_Fields", "UDF_CHAR24"), searchStr, 2,false);
        c = c.or(c1);

        sqImpl.setCriteria(c);

		logger.log(Level.FINE, "GLOBAL SEARCH (Workstation) : sql query (getWsIDs_WsInfo) : ", (RelationalAPI.getInstance().getSelectSQL(sqImpl)));
        DataObject dObj = DataAccessUtil.getInstance().get(sqImpl);
        // Only the SystemInfo rows are read; the joined tables serve the criteria alone.
        Iterator it = dObj.getRows("SystemInfo");
        while(it.hasNext()) {
            Row row = (Row)it.next();
            toReturn.add((Long) row.get("WORKSTATIONID"));
        }
        logger.log(Level.FINE, "GLOBAL SEARCH (Workstation) : to Return ids : ", toReturn.toString());
        return toReturn;
    }

    /**
     * Returns ids of workstations whose owner first name, department name or resource location
     * contains searchStr.
     */
    public ArrayList<Long> getWsIDs_OwnerInfo(String searchStr) throws Exception {

        ArrayList<Long> toReturn = new ArrayList<Long>();

        String tableName = "SystemInfo";
        Column column = new Column(tableName,"WORKSTATIONID");
        SelectQueryImpl sqImpl = new SelectQueryImpl(Table.getTable(tableName));
        sqImpl.addSelectColumn(column);

        Table table = Table.getTable(tableName);

        String[] baseColumns = new String[]{"WORKSTATIONID"};
        sqImpl.getTableList();
        String[] resourceId = new String[] {"RESOURCEID"};
        // Links SystemInfo.WORKSTATIONID to Resources.RESOURCEID, so a workstation id has to equal
        // its resource id for a match.
        sqImpl.addJoin(new Join(tableName, "Resources", baseColumns, resourceId, 1));

        sqImpl.addJoin(new Join("Resources", "ResourceOwner", resourceId, resourceId, 1));

        String[] referencedTableColumns3 = new String[]{"USERID"};
        String[] referencedTableColumns4 = new String[]{"USER_ID"};
        // The owner's USERID joins to AaaUser.USER_ID; the column names differ on the two sides.
        sqImpl.addJoin(new Join("ResourceOwner", "AaaUser", referencedTableColumns3, referencedTableColumns4, 1));

        String[] referencedTableColumns5 = new String[]{"DEPTID"};
        Join join_department = new Join("ResourceOwner", "DepartmentDefinition", referencedTableColumns5, referencedTableColumns5, 1);
        sqImpl.addJoin(join_department);

        Join join_loc = new Join("Resources", "ResourceLocation",resourceId, resourceId, 1);
        sqImpl.addJoin(join_loc);



        // Same wrapping as the other lookups: "sales" becomes "*sales*".
        searchStr= "*"+searchStr+"*";
        //Construct the search query
        Criteria c = new Criteria(Column.getColumn("ResourceLocation", "LOCATION"), searchStr, 2,false);
        Criteria c1 = new Criteria(Column.getColumn("AaaUser", "FIRST_NAME"), searchStr, 2,false);
        c = c.or(c1);
        c1 = new Criteria(Column.getColumn("DepartmentDefinition", "DEPTNAME"), searchStr, 2,false);
        c = c.or(c1);

        sqImpl.setCriteria(c);


		logger.log(Level.FINE, "GLOBAL SEARCH (Workstation) : sql query (getWsIDs_OwnerInfo) : ", (RelationalAPI.getInstance().getSelectSQL(sqImpl)));

        DataObject dObj = DataAccessUtil.getInstance().get(sqImpl);
        Iterator it = dObj.getRows("SystemInfo");

        while(it.hasNext()) {
            Row row = (Row)it.next();
            toReturn.add( (Long) row.get("WORKSTATIONID"));
        }

		logger.log(Level.FINE, "GLOBAL SEARCH (Workstation) : to Return ids : ", toReturn.toString());
        return toReturn;
    }

    /**
     * Returns ids of workstations whose resource UDF fields, barcode, asset tag or serial number
     * contain searchStr.
     */
    public ArrayList<Long> getWsIDs_AssetInfo(String searchStr) throws Exception {

        ArrayList<Long> toReturn = new ArrayList<Long>();

        String tableName = "SystemInfo";
        Column column = new Column(tableName,"WORKSTATIONID");
        SelectQueryImpl sqImpl = new SelectQueryImpl(Table.getTable(tableName));
        sqImpl.addSelectColumn(column);

        Table table = Table.getTable(tableName);

        String[] baseColumns = new String[]{"WORKSTATIONID"};
        sqImpl.getTableList();
        String[] resourceId = new String[] {"RESOURCEID"};
        sqImpl.addJoin(new Join(tableName, "Resources", baseColumns, resourceId, 1));

        String[] derivedColumns1 = new String[] {"RESOURCEID"};
        Join j11 = new Join("Resources", "Resource_Fields", resourceId, derivedColumns1, 1);
        sqImpl.addJoin(j11);
		
		String[] barcodeId = new String[] {"BARCODEID"};
		// Barcodes are matched through Resources.BARCODEID, so a resource without a barcode id can
		// match only on its other fields.
		Join join_barcodes = new Join("Resources", "Barcodes", barcodeId, barcodeId, 1);
		sqImpl.addJoin(join_barcodes);

        searchStr= "*"+searchStr+"*";
        // The resource field list starts at UDF_CHAR2; UDF_CHAR1 of Resource_Fields is not
        // searched.
        Criteria c = new Criteria(Column.getColumn("Resource_Fields", "UDF_CHAR2"), searchStr, 2,false);
        Criteria c1 = new Criteria(Column.getColumn("Resource_Fields", "UDF_CHAR3"), searchStr, 2,false);
        c = c.or(c1);
        c1 = new Criteria(Column.getColumn("Resource_Fields", "UDF_CHAR4"), searchStr, 2,false);
        c = c.or(c1);
        c1 = new Criteria(Column.getColumn("Resource_Fields", "UDF_CHAR5"), searchStr, 2,false);
        c = c.or(c1);
        c1 = new Criteria(Column.getColumn("Resource_Fields", "UDF_CHAR6"), searchStr, 2,false);
        c = c.or(c1);
        c1 = new Criteria(Column.getColumn("Resource_Fields", "UDF_CHAR7"), searchStr, 2,false);
        c = c.or(c1);
        c1 = new Criteria(Column.getColumn("Resource_Fields", "UDF_CHAR8"), searchStr, 2,false);
        c = c.or(c1);
        c1 = new Criteria(Column.getColumn("Resource_Fields", "UDF_CHAR9"), searchStr, 2,false);
        c = c.or(c1);
        c1 = new Criteria(Column.getColumn("Resource_Fields", "UDF_CHAR10"), searchStr, 2,false);
        c = c.or(c1);
        c1 = new Criteria(Column.getColumn("Resource_Fields", "UDF_CHAR11"), searchStr, 2,false);
        c = c.or(c1);
        c1 = new Criteria(Column.getColumn("Resource_Fields", "UDF_CHAR12"), searchStr, 2,false);
        c = c.or(c1);
        c1 = new Criteria(Column.getColumn("Resource_Fields", "UDF_CHAR13"), searchStr, 2,false);
        c = c.or(c1);
        c1 = new Criteria(Column.getColumn("Resource_Fields", "UDF_CHAR14"), searchStr, 2,false);
        c = c.or(c1);
        c1 = new Criteria(Column.getColumn("Resource_Fields", "UDF_CHAR15"), searchStr, 2,false);
        c = c.or(c1);
        c1 = new Criteria(Column.getColumn("Resource_Fields", "UDF_CHAR16"), searchStr, 2,false);
        c = c.or(c1);
        c1 = new Criteria(Column.getColumn("Resource_Fields", "UDF_CHAR17"), searchStr, 2,false);
        c = c.or(c1);
        c1 = new Criteria(Column.getColumn("Resource_Fields", "UDF_CHAR18"), searchStr, 2,false);
        c = c.or(c1);
        c1 = new Criteria(Column.getColumn("Resource_Fields", "UDF_CHAR19"), searchStr, 2,false);
        c = c.or(c1);
        c1 = new Criteria(Column.getColumn("Resource_Fields", "UDF_CHAR20"), searchStr, 2,false);
        c = c.or(c1);
        c1 = new Criteria(Column.getColumn("Resource_Fields", "UDF_CHAR21"), searchStr, 2,false);
        c = c.or(c1);
        c1 = new Criteria(Column.getColumn("Resource_Fields", "UDF_CHAR22"), searchStr, 2,false);
        c = c.or(c1);
        c1 = new Criteria(Column.getColumn("Resource_Fields", "UDF_CHAR23"), searchStr, 2,false);
        c = c.or(c1);
        c1 = new Criteria(Column.getColumn("Resource_Fields", "UDF_CHAR24"), searchStr, 2,false);
        c = c.or(c1);
		
		c1 = new Criteria(Column.getColumn("Barcodes", "BARCODE"), searchStr, 2,false);
        c = c.or(c1);
		
		c1 = new Criteria(Column.getColumn("Resources", "ASSETTAG"), searchStr, 2,false);
        c = c.or(c1);
		
		c1 = new Criteria(Column.getColumn("Resources", "SERIALNO"), searchStr, 2,false);
        c = c.or(c1);

        sqImpl.setCriteria(c);

		logger.log(Level.FINE, "GLOBAL SEARCH (Workstation) : sql query (getWsIDs_AssetInfo) : ", (RelationalAPI.getInstance().getSelectSQL(sqImpl)));

        DataObject dObj = DataAccessUtil.getInstance().get(sqImpl);
        Iterator it = dObj.getRows("SystemInfo");
        while(it.hasNext()) {
            Row row = (Row)it.next();
            toReturn.add((Long) row.get("WORKSTATIONID"));
        }

		logger.log(Level.FINE, "GLOBAL SEARCH (Workstation) : to Return ids : ", toReturn.toString());
        return toReturn;
    }
	
	/**
	 * Builds one criteria over Resources.RESOURCEID from the unique-info, asset-info and
	 * owner-info id lookups.
	 */
	public Criteria getOptimiedAssetSearchCriteria(String searchString)throws Exception
	{
		// Unlike the workstation variant, this is a list, so an id found by several lookups is
		// repeated in the criteria values.
		ArrayList<Long> resourceIDs = new ArrayList<Long>();
		
		resourceIDs.addAll(getAssetIDs_UniqueInfo(searchString));
		
		resourceIDs.addAll(getAssetIDs_AssetInfo(searchString)) ;
		
		resourceIDs.addAll(getAssetIDs_OwnerInfo(searchString));
		
		Criteria criteria = new Criteria(Column.getColumn("Resources","RESOURCEID"),resourceIDs.toArray(),8);
		return criteria;
	}
}
