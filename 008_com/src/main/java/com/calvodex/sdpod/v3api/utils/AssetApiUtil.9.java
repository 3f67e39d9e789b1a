package com.calvodex.sdpod.v3api.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import java.util.ArrayList;
import java.util.Iterator;

public class AssetApiUtil {
	/**
	 * This returns TOTALCOST from the first ResourceToCost row for resourceId. It returns null
	 * when the resource has no cost row, so callers must check for null before unboxing.
	 */
	public Double getTotalCostOfResource(Long resourceId) throws Exception {
        DataObject dob = com.calvodex.sdpod.v3api.utils.DataAccessUtil.getInstance().get("ResourceToCost",new Criteria(Column.getColumn("ResourceToCost","RESOURCEID"),resourceId,QueryConstants.EQUAL));
        if(dob.containsTable("ResourceToCost")) {
        	// If more than one cost row matched, only the first is used and the rest are ignored.
        	Row row = dob.getFirstRow("ResourceToCost");
        	Double totalcost = (Double)row.get("TOTALCOST");
        	return totalcost;
        }
        return null;
    }

    /**
     * This returns the CATEGORY of the resource category linked to the component type. It returns
     * null when no component type has that id. Because of the inner join, it also returns null
     * when the type has no matching ResourceCategory row.
     */
    public static String getResourceCategoryForComponentType(Long componentTypeID) throws Exception{
        String returnValue = null;

        SelectQueryImpl sqImpl = new SelectQueryImpl(Table.getTable("ComponentType"));

        String[] resourceCategoryId = {"RESOURCECATEGORYID"};

        // With an INNER join, a component type whose RESOURCECATEGORYID has no ResourceCategory
        // row yields nothing at all. The method then returns null rather than a partial result.
        Join join_ResourceType = new Join("ComponentType","ResourceCategory",resourceCategoryId,resourceCategoryId, Join.INNER_JOIN);
        sqImpl.addJoin(join_ResourceType);

        Criteria criteria = new Criteria(Column.getColumn("ComponentType","COMPONENTTYPEID"),componentTypeID,QueryConstants.EQUAL);
        sqImpl.setCriteria(criteria);

        sqImpl.addSelectColumn(Column.getColumn("ComponentType","*"));
        sqImpl.addSelectColumn(Column.getColumn("ResourceCategory","*"));

        DataObject  resourceCategoryDO = com.calvodex.sdpod.v3api.utils.DataAccessUtil.getInstance().get(sqImpl);
        // When the query matches nothing, the DataObject lacks the ResourceCategory table, and
        // this check keeps getFirstRow from being called on it.
        if(resourceCategoryDO.containsTable("ResourceCategory"))
        {
            Row categoryRow = resourceCategoryDO.getFirstRow("ResourceCategory");
            returnValue = (String)categoryRow.get("CATEGORY");
        }

        return returnValue;
    }

    /**
     * This searches workstation details, including OS, IP address and custom text fields, for a
     * contains-match on searchStr. It returns at most 500 WORKSTATIONID values. The site
     * restriction is applied when the current user has restricted access.
     */
    private ArrayList<Long> getWsIDs_WsInfo(String searchStr) throws Exception {

        ArrayList toReturn = new ArrayList();
        String tableName = "SystemInfo";
        Column column = new Column(tableName,"WORKSTATIONID");

        SelectQueryImpl sqImpl= new SelectQueryImpl(Table.getTable(tableName));
        sqImpl.addSelectColumn(column);

        Table table =  Table.getTable(tableName);

        String[] baseColumns = {"WORKSTATIONID"};

        ArrayList tableList = sqImpl.getTableList();

         baseColumns = new String[] {"WORKSTATIONID"};
         Join join_OsInfo = new Join(tableName,"OsInfo",baseColumns,baseColumns, Join.LEFT_JOIN);
         sqImpl.addJoin(join_OsInfo);

        Join join_NetworkInfo = new Join("SystemInfo","NetworkInfo",baseColumns,baseColumns, Join.LEFT_JOIN);
        sqImpl.addJoin(join_NetworkInfo);

        String[] derivedColumns = new String[] {"WORKSTATIONID"};
        Join join_WorkstationField = new Join("SystemInfo","Workstation_Fields",baseColumns,derivedColumns, Join.LEFT_JOIN);
        sqImpl.addJoin(join_WorkstationField);

        // SystemInfo.WORKSTATIONID is joined to Resources.RESOURCEID, so a workstation's id is the
        // id of its resource row. The ResourceLocation join added under restricted access depends
        // on this Resources join being present.
        Join join_Resource = new Join("SystemInfo","Resources",baseColumns,new String[]{"RESOURCEID"}, Join.LEFT_JOIN);
        sqImpl.addJoin(join_Resource);

         // Wrapping the term in "*" on both sides makes every condition a contains-match. An empty
         // term becomes "**" and matches every non-null value. A null term becomes "*null*" by
         // Java string concatenation rather than failing.
         searchStr = "*" + searchStr + "*";
        String baseTable = "SystemInfo";


         // Every condition is joined by OR, so a workstation is returned when any single column
         // contains the term. Because all joins are LEFT joins, a missing OsInfo, NetworkInfo or
         // Workstation_Fields row does not remove the workstation. Its null columns simply never
         // match.
         Criteria c = new Criteria(Column.getColumn(baseTable, "WORKSTATIONNAME"), searchStr, QueryConstants.LIKE,false);
         Criteria c1 = new Criteria(Column.getColumn(baseTable, "SERVICETAG"), searchStr, QueryConstants.LIKE,false);
         c = c.or(c1);

        c1 = new Criteria(Column.getColumn(baseTable,"LOGGEDUSER"),searchStr, QueryConstants.LIKE,false);

        c = c.or(c1);

        c1 = new Criteria(Column.getColumn(baseTable,"MODEL"),searchStr, QueryConstants.LIKE,false);
        c = c.or(c1);

         c1 = new Criteria(Column.getColumn("OsInfo","OSNAME"),searchStr, QueryConstants.LIKE,false);
         c = c.or(c1);

         c1 = new Criteria(Column.getColumn("NetworkInfo","IPADDRESS"),searchStr, QueryConstants.LIKE,false);
         c = c.or(c1);

        //Workstation_Field Table fields
        c1= new Criteria(Column.getColumn("Workstation_Fields","UDF_CHAR1"),searchStr, QueryConstants.LIKE,false);
        c = c.or(c1);
        c1= new Criteria(Column.getColumn("Workstation_Fields","UDF_CHAR2"),searchStr, QueryConstants.LIKE,false);
        c = c.or(c1);
        c1= new Criteria(Column.getColumn("Workstation_Fields","UDF_CHAR3"),searchStr, QueryConstants.LIKE,false);
        c = c.or(c1);
        c1= new Criteria(Column.getColumn("Workstation_Fields","UDF_CHAR4"),searchStr, QueryConstants.LIKE,false);
        c = c.or(c1);
        c1= new Criteria(Column.getColumn("Workstation_Fields","UDF_CHAR5"),searchStr, QueryConstants.LIKE,false);
        c = c.or(c1);
        c1= new Criteria(Column.getColumn("Workstation_Fields","UDF_CHAR6"),searchStr, QueryConstants.LIKE,false);
        c = c.or(c1);
        c1= new Criteria(Column.getColumn("Workstation_Fields","UDF_CHAR7"),searchStr, QueryConstants.LIKE,false);
        c = c.or(c1);
        c1= new Criteria(Column.getColumn("Workstation_Fields","UDF_CHAR8"),searchStr, QueryConstants.LIKE,false);
        c = c.or(c1);
        c1= new Criteria(Column.getColumn("Workstation_Fields","UDF_CHAR9"),searchStr, QueryConstants.LIKE,false);
        c = c.or(c1);
        c1= new Criteria(Column.getColumn("Workstation_Fields","UDF_CHAR10"),searchStr, QueryConstants.LIKE,false);
        c = c.or(c1);
        c1= new Criteria(Column.getColumn("Workstation_Fields","UDF_CHAR11"),searchStr, QueryConstants.LIKE,false);
        c = c.or(c1);
        c1= new Criteria(Column.getColumn("Workstation_Fields","UDF_CHAR12"),searchStr, QueryConstants.LIKE,false);
        c = c.or(c1);
        c1= new Criteria(Column.getColumn("Workstation_Fields","UDF_CHAR13"),searchStr, QueryConstants.LIKE,false);
        c = c.or(c1);
        c1= new Criteria(Column.getColumn("Workstation_Fields","UDF_CHAR14"),searchStr, QueryConstants.LIKE,false);
        c = c.or(c1);
        c1= new Criteria(Column.getColumn("Workstation_Fields","UDF_CHAR15"),searchStr, QueryConstants.LIKE,false);
        c = c.or(c1);
        c1= new Criteria(Column.getColumn("Workstation_Fields","UDF_CHAR16"),searchStr, QueryConstants.LIKE,false);
        c = c.or(c1);
        c1= new Criteria(Column.getColumn("Workstation_Fields","UDF_CHAR17"),searchStr, QueryConstants.LIKE,false);
        c = c.or(c1);
        c1= new Criteria(Column.getColumn("Workstation_Fields","UDF_CHAR18"),searchStr, QueryConstants.LIKE,false);
        c = c.or(c1);
        c1= new Criteria(Column.getColumn("Workstation_Fields","UDF_CHAR19"),searchStr, QueryConstants.LIKE,false);
        c = c.or(c1);
        c1= new Criteria(Column.getColumn("Workstation_Fields","UDF_CHAR20"),searchStr, QueryConstants.LIKE,false);
        c = c.or(c1);
        c1= new Criteria(Column.getColumn("Workstation_Fields","UDF_CHAR21"),searchStr, QueryConstants.LIKE,false);
        c = c.or(c1);
        c1= new Criteria(Column.getColumn("Workstation_Fields","UDF_CHAR22"),searchStr, QueryConstants.LIKE,false);
        c = c.or(c1);
        c1= new Criteria(Column.getColumn("Workstation_Fields","UDF_CHAR23"),searchStr, QueryConstants.LIKE,false);
        c = c.or(c1);
        c1= new Criteria(Column.getColumn("Workstation_Fields","UDF_CHAR24"),searchStr, QueryConstants.LIKE,false);
        c = c.or(c1);



        //set the criteria
         sqImpl.setCriteria(c);

        // This caps the result at a window that starts at row 0 and holds 500 rows. Matches beyond
        // the window are dropped without notice, so callers cannot tell a full result from a
        // cut-off one.
        sqImpl.setRange(new Range(0,500));

        // ResourceLocation is joined only in this branch. It is joined before addSiteCriteria is
        // called, so the query already holds that table when the site criteria is added. The join
        // chain here is SystemInfo to Resources to ResourceLocation.
        if(ServiceDeskUtil.getInstance().isRestrictedAccess())
        {
            sqImpl.addJoin(new Join("Resources","ResourceLocation",new String[]{"RESOURCEID"},new String[]{"RESOURCEID"},Join.LEFT_JOIN));
            ServiceDeskUtil.getInstance().addSiteCriteria(sqImpl,null,ServiceDeskUtil.getInstance().getUserId());
        }
        // With restricted access, only the rows that pass the added site criteria reach this
        // DataObject.
        DataObject dObj = com.calvodex.sdpod.v3api.utils.DataAccessUtil.getInstance().get(sqImpl);
        // Only the SystemInfo rows of the result are read. The joined tables serve the criteria
        // alone and never add ids to the list.
        Iterator it = dObj.getRows("SystemInfo");
        while(it.hasNext()){
            Row row = (Row)it.next();
            // The cast assumes WORKSTATIONID comes back as a Long. Any other type fails here with
            // a ClassCastException.
            toReturn.add((Long)row.get("WORKSTATIONID"));
        }
        return toReturn;
    }

    /**
     * This searches the owner's first name, the owner's department and the resource location for a
     * contains-match. It returns the matching WORKSTATIONID values without a row limit. The owner
     * and department both come from ResourceOwner, reached through Resources.
     */
    public ArrayList<Long> getWsIDs_OwnerInfo(String searchStr) throws Exception{

        ArrayList toReturn = new ArrayList();
        String tableName = "SystemInfo";
        Column column = new Column(tableName,"WORKSTATIONID");
        SelectQueryImpl sqImpl= new SelectQueryImpl(Table.getTable(tableName));
        sqImpl.addSelectColumn(column);

        Table table =  Table.getTable(tableName);

        String[] baseColumns = {"WORKSTATIONID"};

        ArrayList tableList = sqImpl.getTableList();
        String[] resourceId = {"RESOURCEID"};
        Join join_Resource  = new Join("SystemInfo","Resources",baseColumns,resourceId, Join.LEFT_JOIN);
        sqImpl.addJoin(join_Resource);

        Join join_ResourceOwner = new Join("Resources","ResourceOwner",resourceId,resourceId, Join.LEFT_JOIN);
        sqImpl.addJoin(join_ResourceOwner);

        String[] referencedTableColumns3 = {"USERID"};
        String[] referencedTableColumns4 = {"USER_ID"};
        // ResourceOwner.USERID is matched against AaaUser.USER_ID, so the column names differ on
        // the two sides of this join.
        Join join_Users = new Join("ResourceOwner","AaaUser",referencedTableColumns3,referencedTableColumns4, Join.LEFT_JOIN);
        sqImpl.addJoin(join_Users);

        String[] referencedTableColumns5 = {"DEPTID"};
        Join join_department = new Join("ResourceOwner","DepartmentDefinition",referencedTableColumns5,referencedTableColumns5, Join.LEFT_JOIN);
        sqImpl.addJoin(join_department);


        // ResourceLocation is always joined here because LOCATION is one of the search columns.
        // For that reason the restricted-access branch below only adds the site criteria and does
        // not join the table a second time.
        Join join_loc = new Join("Resources","ResourceLocation",resourceId,resourceId,Join.LEFT_JOIN);
        sqImpl.addJoin(join_loc);

        searchStr = "*" + searchStr + "*";

        Criteria c = new Criteria(Column.getColumn("ResourceLocation", "LOCATION"), searchStr, QueryConstants.LIKE,false);

        Criteria c1 = new Criteria(Column.getColumn("AaaUser", "FIRST_NAME"),searchStr, QueryConstants.LIKE,false);
        c = c.or(c1);

        c1 = new Criteria(Column.getColumn("DepartmentDefinition", "DEPTNAME"),searchStr, QueryConstants.LIKE,false);
        c = c.or(c1);

        sqImpl.setCriteria(c);

        // Unlike the other searches, this query sets no Range. Every matching workstation is
        // returned, however many there are.
        if(ServiceDeskUtil.getInstance().isRestrictedAccess())
        {
            ServiceDeskUtil.getInstance().addSiteCriteria(sqImpl,null,ServiceDeskUtil.getInstance().getUserId());
        }
        DataObject dObj = com.calvodex.sdpod.v3api.utils.DataAccessUtil.getInstance().get(sqImpl);
        Iterator it = dObj.getRows("SystemInfo");
        while(it.hasNext()){
            Row row = (Row)it.next();
            toReturn.add((Long)row.get("WORKSTATIONID"));
        }
        return toReturn;
    }

    /**
     * This searches the custom resource fields, barcode, asset tag, serial number and state
     * description for a contains-match. It returns at most 500 WORKSTATIONID values. Only
     * resources that have a SystemInfo row can appear, because SystemInfo is the base table.
     */
    private ArrayList<Long> getWsIDs_AssetInfo(String searchStr) throws Exception{
        ArrayList toReturn = new ArrayList();
        String tableName = "SystemInfo";
        Column column = new Column(tableName,"WORKSTATIONID");
        SelectQueryImpl sqImpl= new SelectQueryImpl(Table.getTable(tableName));
        sqImpl.addSelectColumn(column);

        Table table =  Table.getTable(tableName);

        String[] baseColumns = {"WORKSTATIONID"};

        ArrayList tableList = sqImpl.getTableList();

        String[] resourceId = {"RESOURCEID"};
        Join join_Resource = new Join("SystemInfo","Resources",baseColumns,resourceId, Join.LEFT_JOIN);
        sqImpl.addJoin(join_Resource);

        String[] derivedColumns1 = {"RESOURCEID"};
        Join j11 = new Join("Resources","Resource_Fields",resourceId,derivedColumns1, Join.LEFT_JOIN);
        sqImpl.addJoin(j11);

        String[] barcodeId = {"BARCODEID"};
        Join join_barcodes = new Join("Resources","Barcodes",barcodeId,barcodeId, Join.LEFT_JOIN);
        sqImpl.addJoin(join_barcodes);

        Join j = new Join("Resources","ResourceState",new String[]{"RESOURCESTATEID"},new String[]{"RESOURCESTATEID"}, Join.LEFT_JOIN);
        sqImpl.addJoin(j);

         searchStr = "*" + searchStr + "*";


        // add the searching columns
        Criteria c = new Criteria(Column.getColumn("Resource_Fields","UDF_CHAR2"), searchStr, QueryConstants.LIKE,false);
        Criteria c1 = new Criteria(Column.getColumn("Resource_Fields","UDF_CHAR3"), searchStr, QueryConstants.LIKE,false);
        c = c.or(c1);
        c1 = new Criteria(Column.getColumn("Resource_Fields","UDF_CHAR4"), searchStr, QueryConstants.LIKE,false);
        c = c.or(c1);
        c1 = new Criteria(Column.getColumn("Resource_Fields","UDF_CHAR5"), searchStr, QueryConstants.LIKE,false);
        c = c.or(c1);
        c1 = new Criteria(Column.getColumn("Resource_Fields","UDF_CHAR6"), searchStr, QueryConstants.LIKE,false);
        c = c.or(c1);
        c1 = new Criteria(Column.getColumn("Resource_Fields","UDF_CHAR7"), searchStr, QueryConstants.LIKE,false);
        c = c.or(c1);
        c1 = new Criteria(Column.getColumn("Resource_Fields","UDF_CHAR8"), searchStr, QueryConstants.LIKE,false);
        c = c.or(c1);
        c1 = new Criteria(Column.getColumn("Resource_Fields","UDF_CHAR9"), searchStr, QueryConstants.LIKE,false);
        c = c.or(c1);
        c1 = new Criteria(Column.getColumn("Resource_Fields","UDF_CHAR10"), searchStr, QueryConstants.LIKE,false);
        c = c.or(c1);
        c1 = new Criteria(Column.getColumn("Resource_Fields","UDF_CHAR11"), searchStr, QueryConstants.LIKE,false);
        c = c.or(c1);
        c1 = new Criteria(Column.getColumn("Resource_Fields","UDF_CHAR12"), searchStr, QueryConstants.LIKE,false);
        c = c.or(c1);
        c1 = new Criteria(Column.getColumn("Resource_Fields","UDF_CHAR13"), searchStr, QueryConstants.LIKE,false);
        c = c.or(c1);
        c1 = new Criteria(Column.getColumn("Resource_Fields","UDF_CHAR14"), searchStr, QueryConstants.LIKE,false);
        c = c.or(c1);
        c1 = new Criteria(Column.getColumn("Resource_Fields","UDF_CHAR15"), searchStr, QueryConstants.LIKE,false);
        c = c.or(c1);
        c1 = new Criteria(Column.getColumn("Resource_Fields","UDF_CHAR16"), searchStr, QueryConstants.LIKE,false);
        c = c.or(c1);
        c1 = new Criteria(Column.getColumn("Resource_Fields","UDF_CHAR17"), searchStr, QueryConstants.LIKE,false);
        c = c.or(c1);
        c1 = new Criteria(Column.getColumn("Resource_Fields","UDF_CHAR18"), searchStr, QueryConstants.LIKE,false);
        c = c.or(c1);
        c1 = new Criteria(Column.getColumn("Resource_Fields","UDF_CHAR19"), searchStr, QueryConstants.LIKE,false);
        c = c.or(c1);
        c1 = new Criteria(Column.getColumn("Resource_Fields","UDF_CHAR20"), searchStr, QueryConstants.LIKE,false);
        c = c.or(c1);
        c1 = new Criteria(Column.getColumn("Resource_Fields","UDF_CHAR21"), searchStr, QueryConstants.LIKE,false);
        c = c.or(c1);
        c1 = new Criteria(Column.getColumn("Resource_Fields","UDF_CHAR22"), searchStr, QueryConstants.LIKE,false);
        c = c.or(c1);
        c1 = new Criteria(Column.getColumn("Resource_Fields","UDF_CHAR23"), searchStr, QueryConstants.LIKE,false);
        c = c.or(c1);
        c1 = new Criteria(Column.getColumn("Resource_Fields","UDF_CHAR24"), searchStr, QueryConstants.LIKE,false);
        c = c.or(c1);
        c1  = new Criteria(Column.getColumn("Barcodes","BARCODE"),searchStr,QueryConstants.LIKE,false);
        c = c.or(c1);
        c1 = new Criteria(Column.getColumn("Resources","ASSETTAG"),searchStr,QueryConstants.LIKE,false);
        c = c.or(c1);
        c1 = new Criteria(Column.getColumn("Resources", "SERIALNO"), searchStr, QueryConstants.LIKE,false);
        c = c.or(c1);
        c1 = new Criteria(Column.getColumn("ResourceState", "STATEDESC"), searchStr, QueryConstants.LIKE,false);
        c = c.or(c1);

        //set the criteria
        sqImpl.setCriteria(c);

        sqImpl.setRange(new Range(0,500));

        if(ServiceDeskUtil.getInstance().isRestrictedAccess())
        {
            sqImpl.addJoin(new Join("Resources","ResourceLocation",new String[]{"RESOURCEID"},new String[]{"RESOURCEID"},Join.LEFT_JOIN));
            ServiceDeskUtil.getInstance().addSiteCriteria(sqImpl,null,ServiceDeskUtil.getInstance().getUserId());
        }
        DataObject dObj = com.calvodex.sdpod.v3api.utils.DataAccessUtil.getInstance().get(sqImpl);
        Iterator it = dObj.getRows("SystemInfo");
        while(it.hasNext()){
            Row row = (Row)it.next();
            toReturn.add((Long)row.get("WORKSTATIONID"));
        }
        return toReturn;

    }
    
    /**
     * This searches the resource name, IP address, service tag, barcode and state for a
     * contains-match. Resources is the base table, so resources without a SystemInfo or
     * NetworkInfo row can still match. It returns at most 500 RESOURCEID values.
     */
    private ArrayList<Long> getAssetIDs_UniqueInfo(String searchString) throws Exception {
        ArrayList<Long> resourceIDs = new ArrayList<Long>();
        String tableName = "Resources";

        SelectQueryImpl sqImpl = new SelectQueryImpl(Table.getTable(tableName));

        sqImpl.addSelectColumn(new Column(tableName,"RESOURCEID"));

        String[] resourceId = {"RESOURCEID"}; 
        
        // Resources.RESOURCEID is joined to NetworkInfo.WORKSTATIONID, which relies on the same id
        // being shared by a resource and its workstation.
        Join join1 = new Join("Resources","NetworkInfo",new String[]{"RESOURCEID"},new String[]{"WORKSTATIONID"},Join.LEFT_JOIN);
        sqImpl.addJoin(join1);

        join1 = new Join("Resources","SystemInfo",new String[]{"RESOURCEID"},new String[]{"WORKSTATIONID"},Join.LEFT_JOIN);
        sqImpl.addJoin(join1);

        join1 = new Join("Resources","Barcodes",new String[]{"BARCODEID"},new String[]{"BARCODEID"},Join.LEFT_JOIN);
        sqImpl.addJoin(join1);

        join1 = new Join("Resources","ResourceState",new String[]{"RESOURCESTATEID"},new String[]{"RESOURCESTATEID"},Join.LEFT_JOIN);
        sqImpl.addJoin(join1);

        searchString = "*"+searchString+"*";
        
        Criteria criteria = new Criteria(Column.getColumn("Resources","RESOURCENAME"),searchString,QueryConstants.LIKE,false);
        Criteria c1 = new Criteria(Column.getColumn("NetworkInfo","IPADDRESS"),searchString,QueryConstants.LIKE,false);
        criteria = criteria.or(c1);

        c1 = new Criteria(Column.getColumn("SystemInfo","SERVICETAG"),searchString,QueryConstants.LIKE,false);
        criteria = criteria.or(c1);

        c1 = new Criteria(Column.getColumn("Barcodes","BARCODE"),searchString,QueryConstants.LIKE,false);
        criteria = criteria.or(c1);

        c1 = new Criteria(Column.getColumn("ResourceState","STATEDESC"),searchString,QueryConstants.LIKE,false);
        criteria = criteria.or(c1);

        sqImpl.setCriteria(criteria);
        sqImpl.setRange(new Range(0,500));

        if(ServiceDeskUtil.getInstance().isRestrictedAccess())
        {
            sqImpl.addJoin(new Join("Resources","ResourceLocation",new String[]{"RESOURCEID"},new String[]{"RESOURCEID"},Join.LEFT_JOIN));
            ServiceDeskUtil.getInstance().addSiteCriteria(sqImpl,null,ServiceDeskUtil.getInstance().getUserId());
        }
        DataObject dObj = com.calvodex.sdpod.v3api.utils.DataAccessUtil.getInstance().get(sqImpl);
        Iterator it = dObj.getRows("Resources");
        while(it.hasNext()){
            Row row = (Row)it.next();
            resourceIDs.add((Long)row.get("RESOURCEID"));
         }
        return resourceIDs;
    }
}
