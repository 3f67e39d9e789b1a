package com.adventnet.servicedesk.asset.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.cmdb.util.CMDBUtil;
import com.adventnet.servicedesk.software.repository.SoftwareRepository;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Vector;

public class AssetSelectQueryUtil {

    /**
     * Builds, but does not run, a query for the workstations whose SystemHotFixInfo rows carry
     * hotfixId, along with the owner's name and the OS name.
     */
    public SelectQuery getWsListSelectQueryForHotfix(Long hotfixId) throws Exception {

        //Preparing Workstation query

        String tableName = "SystemInfo";
        Table tb =  Table.getTable(tableName);
        SelectQueryImpl sqImpl =  new SelectQueryImpl(tb);

        sqImpl.addSelectColumn(Column.getColumn(tableName, "WORKSTATIONID"));
        sqImpl.addSelectColumn(Column.getColumn(tableName, "WORKSTATIONNAME","Workstation"));
        sqImpl.addSelectColumn(Column.getColumn("AaaUser", "USER_ID"));
        sqImpl.addSelectColumn(Column.getColumn("AaaUser", "FIRST_NAME","FullName"));

        String[] baseColumns = {"WORKSTATIONID"};
        String[] derivedColumns = {"RESOURCEID"};
        // SystemInfo's WORKSTATIONID is matched against ResourceOwner's RESOURCEID.
        Join join1 = new Join("SystemInfo","ResourceOwner",baseColumns,derivedColumns,1);
        sqImpl.addJoin(join1);
        derivedColumns = new String[]{"USERID"};
        // USERID has the same name on both sides, so one array serves as both base and derived
        // columns.
        Join join2 = new Join("ResourceOwner", "SDUser", derivedColumns, derivedColumns, 1);
        sqImpl.addJoin(join2);
        baseColumns = new String[]{"USERID"};
        derivedColumns = new String[]{"USER_ID"};
        Join join3 = new Join("SDUser", "AaaUser", baseColumns, derivedColumns, 1);
        sqImpl.addJoin(join3);
        
        baseColumns = new String[]{"USER_ID"};
        Join join4 = new Join("AaaUser", "AaaUserContactInfo", baseColumns, baseColumns, 1);
        sqImpl.addJoin(join4);

        sqImpl.addSelectColumn(Column.getColumn("OsInfo", "OSNAME","OS"));
        baseColumns = new String[]{"WORKSTATIONID"};
        Join j5 = new Join(tableName,"OsInfo",baseColumns,baseColumns,1);
        sqImpl.addJoin(j5);

        sqImpl.addSelectColumn(Column.getColumn("SystemHotFixInfo","SYSTEMHOTFIXINFOID"));
        sqImpl.addSelectColumn(Column.getColumn("SystemHotFixInfo","HOTFIXID"));
        sqImpl.addSelectColumn(Column.getColumn("SystemHotFixInfo","INSTALLEDON","InstalledOn"));
        sqImpl.addSelectColumn(Column.getColumn("SystemHotFixInfo","INSTALLEDBY","InstalledBy"));

        baseColumns = new String[]{"WORKSTATIONID"};
        Join join5 = new Join("SystemInfo","SystemHotFixInfo",baseColumns,baseColumns,2);
        sqImpl.addJoin(join5);

        Criteria c = new Criteria(Column.getColumn("SystemHotFixInfo", "HOTFIXID"),hotfixId,0);
        sqImpl.setCriteria(c);
        
        // The site tables and site criteria are added only under restricted access, after the
        // hotfix criteria has been set.
        if(ServiceDeskUtil.getInstance().isRestrictedAccess()){
        	ServiceDeskUtil.getInstance().addSiteTables(sqImpl, "WORKSTATIONID", "SystemHotFixInfo");
            ServiceDeskUtil.getInstance().addSiteCriteria(sqImpl, null, ServiceDeskUtil.getInstance().getUserId());
        }

        return sqImpl;
    }

    /*
    Returns SelectQuery to get workstations that do not have service pack installed
     */

   public SelectQuery getSelectQueryForWsToInstallSp(Long hotfixId, Long swId) throws Exception {

        // The hotfix query runs right away, so the workstation ids are fixed into the returned
        // query as of the moment it is built. Under restricted access, that lookup is already
        // limited to the current user's sites.
        SelectQueryImpl wsSqImpl = (SelectQueryImpl)getWsListSelectQueryForHotfix(hotfixId);

        DataObject wsDO=DataAccessUtil.getInstance().get(wsSqImpl);
        // c0 stays null when the lookup returns SystemInfo rows but yields no ids. The software
        // filters below are then skipped too, because they are only combined into a non-null c0,
        // and the query keeps only the site restriction.
        Criteria c0 = null;
        if(!wsDO.isEmpty() && wsDO.containsTable("SystemInfo")) {
           ArrayList list = new ArrayList();
           Iterator wsItr=wsDO.get("SystemInfo","WORKSTATIONID");
           while(wsItr.hasNext()){
                // Every WORKSTATIONID value must be a Long, otherwise this cast throws
                // ClassCastException.
                Long str = (Long)wsItr.next();
                list.add(str);

           }
           if(list.size()>0){
            // The collected ids go in as an array value under comparator 9.
            c0 = new Criteria (Column.getColumn("SystemInfo","WORKSTATIONID"),list.toArray(),9);

           }
       }
        else{
            c0=new Criteria(Column.getColumn("SystemInfo","WORKSTATIONID"),-1,0);//return zero rows

        }

        // The result query is rebuilt from SystemInfo and does not reuse the hotfix query. Only
        // the ids found above carry over.
        String tableName = "SystemInfo";
        Table tb =  Table.getTable(tableName);
        SelectQueryImpl sqImpl =  new SelectQueryImpl(tb);

        sqImpl.addSelectColumn(Column.getColumn(tableName, "WORKSTATIONID"));
        sqImpl.addSelectColumn(Column.getColumn(tableName, "WORKSTATIONNAME","Workstation"));
        sqImpl.addSelectColumn(Column.getColumn("AaaUser", "USER_ID"));
        sqImpl.addSelectColumn(Column.getColumn("AaaUser", "FIRST_NAME","FullName"));

        String[] baseColumns = {"WORKSTATIONID"};
        String[] derivedColumns = {"RESOURCEID"};
        Join join1 = new Join("SystemInfo","ResourceOwner",baseColumns,derivedColumns,1);
        sqImpl.addJoin(join1);
        derivedColumns = new String[]{"USERID"};
        Join join2 = new Join("ResourceOwner", "SDUser", derivedColumns, derivedColumns, 1);
        sqImpl.addJoin(join2);
        baseColumns = new String[]{"USERID"};
        derivedColumns = new String[]{"USER_ID"};
        Join join3 = new Join("SDUser", "AaaUser", baseColumns, derivedColumns, 1);
        sqImpl.addJoin(join3);

        sqImpl.addSelectColumn(Column.getColumn("SoftwareInfo","SOFTWAREINFOID"));
        sqImpl.addSelectColumn(Column.getColumn("SoftwareInfo","SOFTWAREID"));
        sqImpl.addSelectColumn(Column.getColumn("SoftwareInfo","WORKSTATIONID"));
        baseColumns = new String[]{"WORKSTATIONID"};
        // Each workstation can have many SoftwareInfo rows, so a workstation may appear once per
        // installed software.
        Join join6 = new Join("SystemInfo","SoftwareInfo",baseColumns,baseColumns,2);
        sqImpl.addJoin(join6);

        sqImpl.addSelectColumn(Column.getColumn("SoftwareList", "SOFTWAREID"));
        sqImpl.addSelectColumn(Column.getColumn("SoftwareList", "SOFTWARENAME","Software"));
        baseColumns = new String[]{"SOFTWAREID"};
        Join join10 = new Join("SoftwareInfo", "SoftwareList", baseColumns, baseColumns, 1);
        sqImpl.addJoin(join10);

        sqImpl.addSelectColumn(Column.getColumn("WmiSWUsageInfo","SOFTWAREINFOID","Usage_ID"));
        sqImpl.addSelectColumn(Column.getColumn("WmiSWUsageInfo","SOFTWAREUSAGE","Software_Usage"));
        baseColumns = new String[]{"SOFTWAREINFOID"};
        Join join7 = new Join("SoftwareInfo","WmiSWUsageInfo",baseColumns,baseColumns,1);
        sqImpl.addJoin(join7);

        sqImpl.addSelectColumn(Column.getColumn("SWInstallationKeyInfo","SOFTWAREINFOID","Product_ID"));
        sqImpl.addSelectColumn(Column.getColumn("SWInstallationKeyInfo","PRODUCTID","Software_ID"));
        sqImpl.addSelectColumn(Column.getColumn("SWInstallationKeyInfo","PRODUCTKEY","Software_Key"));
        // The join reuses SOFTWAREINFOID from the previous join.
        Join join9 = new Join("SoftwareInfo","SWInstallationKeyInfo",baseColumns,baseColumns,1);
        sqImpl.addJoin(join9);

        sqImpl.addSelectColumn(Column.getColumn("OsInfo", "OSNAME","OS"));
        baseColumns = new String[]{"WORKSTATIONID"};
        Join j10 = new Join(tableName,"OsInfo",baseColumns,baseColumns,1);
        sqImpl.addJoin(j10);
        

        /*
        get softwareIds from hotfix which matches the sw id corresponding to the software installed on the workstation
         */
       if((swId!=null)) {
       Criteria c2 = new Criteria(Column.getColumn("SoftwareInfo", "SOFTWAREID"),swId,0);
       // The software id filter is only added when c0 is set. With a null c0, swId has no effect.
       if(c0!=null && c2!=null){
          c0 = c0.and(c2);
       }
        }
        else{
        // With no swId, the software ids are taken from the hotfix's own SoftwareList rows
        // instead.
        DataObject dataObject = new SoftwareRepository().getHotfixInfo(hotfixId);

        if(dataObject.containsTable("SoftwareList")){
        ArrayList swIdList = new ArrayList();
        Iterator itr = dataObject.get("SoftwareList", "SOFTWAREID");
        while(itr.hasNext()){
            // Every SOFTWAREID here must be a Long for this cast to succeed.
            Long str = (Long)itr.next();
            swIdList.add(str);
        }
           // If the hotfix lists no software ids, no software filter is added, and every software
           // row of the selected workstations is returned.
           if(swIdList.size()>0 && c0!=null){
        Criteria c2 = new Criteria(Column.getColumn("SoftwareInfo","SOFTWAREID"),swIdList.toArray(),8);
        c0 = c0.and(c2);
           }
        }

        }
       if(c0 != null){
       sqImpl.setCriteria(c0);
       }
       
       if(ServiceDeskUtil.getInstance().isRestrictedAccess()){
    	   ServiceDeskUtil.getInstance().addSiteTables(sqImpl, "WORKSTATIONID", "SystemInfo");
           ServiceDeskUtil.getInstance().addSiteCriteria(sqImpl, null, ServiceDeskUtil.getInstance().getUserId());
       }

        return sqImpl;

   }

    /**
     * Lists the hotfixes recorded for one workstation, with their software and that workstation's
     * install of it.
     */
    public SelectQuery getHotfixListQueryForWs(Long wsId) throws Exception {

        String tableName = "SystemHotFixInfo";
        Table tb =  Table.getTable(tableName);
        SelectQueryImpl sqImpl =  new SelectQueryImpl(tb);
        sqImpl.addSelectColumn(Column.getColumn("SystemHotFixInfo", "SYSTEMHOTFIXINFOID"));
        sqImpl.addSelectColumn(Column.getColumn("SystemHotFixInfo", "HOTFIXID"));
        sqImpl.addSelectColumn(Column.getColumn("SystemHotFixInfo", "WORKSTATIONID"));
        sqImpl.addSelectColumn(Column.getColumn("SystemHotFixInfo", "INSTALLEDON","InstalledOn"));
        sqImpl.addSelectColumn(Column.getColumn("SystemHotFixInfo", "INSTALLEDBY","InstalledBy"));

        sqImpl.addSelectColumn(Column.getColumn("HotFixList", "HOTFIXNAME","Hotfix"));
        sqImpl.addSelectColumn(Column.getColumn("HotFixSoftwareInfo", "SOFTWAREID"));

        sqImpl.addSelectColumn(Column.getColumn("SoftwareList", "SOFTWAREID"));
        sqImpl.addSelectColumn(Column.getColumn("SoftwareList", "SOFTWARENAME","Software"));
        sqImpl.addSelectColumn(Column.getColumn("SoftwareInfo", "SOFTWAREINFOID"));
        sqImpl.addSelectColumn(Column.getColumn("SoftwareInfo", "SOFTWAREID"));
        sqImpl.addSelectColumn(Column.getColumn("SoftwareInfo", "WORKSTATIONID"));

        String[] base={"HOTFIXID"};
        String[] derived={"HOTFIXID"};
        Join j1=new Join("SystemHotFixInfo","HotFixList",base,derived,1);
        sqImpl.addJoin(j1);
        base=new String[]{"HOTFIXID"};
        derived = new String[]{"HOTFIXID"};
        Join j2=new Join("HotFixList","HotFixSoftwareInfo",base,derived,1);
        sqImpl.addJoin(j2);
        base =new String[]{"SOFTWAREID"};
        derived=new String[]{"SOFTWAREID"};
        Join j3=new Join("HotFixSoftwareInfo","SoftwareList",base,derived,1);
        sqImpl.addJoin(j3);

        base =new String[]{"SOFTWAREID"};
        derived=new String[]{"SOFTWAREID"};
        Join j4=new Join("SoftwareList","SoftwareInfo",base,derived,1);
        sqImpl.addJoin(j4);

        Criteria c = new Criteria(Column.getColumn("SystemHotFixInfo", "WORKSTATIONID"),wsId,0);
        // SoftwareInfo is joined to SoftwareList by SOFTWAREID alone, which matches installs on
        // every workstation. This test keeps the rows to this workstation's own install; the null
        // branch is ORed in so rows whose SoftwareInfo.WORKSTATIONID is null are not dropped.
        Criteria c0= new Criteria(Column.getColumn("SoftwareInfo","WORKSTATIONID"),wsId,0);
        Criteria c1 = new Criteria(Column.getColumn("SoftwareInfo","WORKSTATIONID"),null,0);
        c0 = c0.or(c1);
        c = c.and(c0);
        sqImpl.setCriteria(c);
        // Rows are ordered by hotfix name.
        sqImpl.addSortColumn(new SortColumn(Column.getColumn("HotFixList","HOTFIXNAME"),true));
        return sqImpl;

    }

    /**
     * The caller's criteria is applied as given. Its columns must refer to RouterCI or CI.
     */
    public SelectQuery getRouterSelectQuery(Criteria criteria) throws Exception {
        SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("RouterCI"));
        String[] ciId = {"CIID"};
        Join resourceTypeJoin = new Join("RouterCI","CI",ciId,ciId,1);
        sql.addJoin(resourceTypeJoin);
        sql.setCriteria(criteria);
        sql.addSelectColumn(Column.getColumn("RouterCI", "*"));
        sql.addSelectColumn(Column.getColumn("CI", "*"));



        return  sql;
    }

    public SelectQuery getSwitchSelectQuery(Criteria criteria) throws Exception {
        SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("SwitchCI"));
        String[] ciId = {"CIID"};
        Join switchJoin = new Join("SwitchCI","CI",ciId,ciId,1);
        sql.addJoin(switchJoin);


        // SwitchPort is joined on the switch's CIID, so a switch with several ports can produce
        // several rows.
        Join switchPortJoin = new Join("SwitchCI", "SwitchPort", ciId, ciId, 1);
        sql.addJoin(switchPortJoin);
        sql.setCriteria(criteria);
        sql.addSelectColumn(Column.getColumn("SwitchCI", "*"));
        sql.addSelectColumn(Column.getColumn("CI", "*"));
        sql.addSelectColumn(Column.getColumn("SwitchPort", "*"));



        return  sql;
    }

    /**
     * Builds a resource query joined to CI. When ciTypeId is given, the CI subtype table and its
     * SNMP mapping tables are joined as well.
     */
    public SelectQuery getNetworkDevicesSelectQuery(String resourceName, Long resId, Long ciTypeId) throws Exception {
        SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("Resources"));
        String[] resourceId = {"RESOURCEID"};
        String[] ciId = {"CIID"};
        Join resourcesJoin = new Join("Resources", "CI", ciId, ciId, 1);
        sql.addJoin(resourcesJoin);


        if (ciTypeId != null) {
            // The whole mapping table is read once. It is filtered in memory by component type
            // when the SNMP tables are joined.
            DataObject productTypeSnmpMappingDO = DataAccessUtil.getInstance().get("ProductTypeToSnmpMapping", (Criteria) null);

            Vector ciTypeIdsVec = CMDBUtil.getInstance().getParentCITypeIds(ciTypeId, null);

            // This name is used as is only in the final else branch. The Switch, Router and
            // Printer branches replace it.
            String ciTypeTableName = CMDBUtil.getInstance().getCITypeTableName(ciTypeId);            
            Long componentTypeId = CMDBUtil.getInstance().getComponentTypeIdForCITypeId(ciTypeId);

            // The test is made against the parent chain of ciTypeId, so a type derived from
            // Switch, Router or Printer also uses that fixed subtype table.
            if (ciTypeIdsVec.contains(CMDBUtil.getInstance().getCITypeId(CMDBUtil.getInstance().getEditedCIType("Switch")))) {
                Join switchJoin = new Join("CI", "SwitchCI", ciId, ciId, 1);
                sql.addJoin(switchJoin);

                sql.addSelectColumn(Column.getColumn("SwitchCI", "*"));
                // The chosen subtype table becomes the join base for the SNMP mapping tables
                // below.
                ciTypeTableName = "SwitchCI";
            } else if (ciTypeIdsVec.contains(CMDBUtil.getInstance().getCITypeId(CMDBUtil.getInstance().getEditedCIType("Router")))) {
                Join resourceTypeJoin = new Join("CI", "RouterCI", ciId, ciId, 1);
                sql.addJoin(resourceTypeJoin);

                //adding RouterCI table details
                sql.addSelectColumn(Column.getColumn("RouterCI", "*"));
                ciTypeTableName = "RouterCI";
            }
            else if (ciTypeIdsVec.contains(CMDBUtil.getInstance().getCITypeId(CMDBUtil.getInstance().getEditedCIType("Printer")))) {
                Join printerJoin = new Join("CI", "PrinterCI", ciId, ciId, 1);
                sql.addJoin(printerJoin);

                //adding PrinterCI table details
                sql.addSelectColumn(Column.getColumn("PrinterCI", "*"));
                ciTypeTableName = "PrinterCI";
            }
            else {
            	 Join otherCIJoin = new Join("CI", ciTypeTableName, ciId, ciId, 1);
                 sql.addJoin(otherCIJoin);
                 sql.addSelectColumn(Column.getColumn(ciTypeTableName, "*"));
            }


            Criteria snmpMappingCriteria = new Criteria(Column.getColumn("ProductTypeToSnmpMapping","COMPONENTTYPEID"), componentTypeId, 0);
            Iterator snmpMappingRows = productTypeSnmpMappingDO.getRows("ProductTypeToSnmpMapping", snmpMappingCriteria);

            while (snmpMappingRows.hasNext()) {
                Row snmpMappingRow = (Row)snmpMappingRows.next();
                String tableName = (String)snmpMappingRow.get("TABLENAME");

                // Table names come from the mapping rows, and each mapped table joins on CIID from
                // the CI subtype table chosen above.
                Join snmpCIJoin = new Join(ciTypeTableName, tableName, ciId, ciId, 1);
                sql.addJoin(snmpCIJoin);
                sql.addSelectColumn(Column.getColumn(tableName, "*"));
            }
        }


        String[] workstationId = {"WORKSTATIONID"};
        // Here Resources.RESOURCEID is matched against WORKSTATIONID, so a resource's id doubles
        // as its workstation id in these tables.
        Join networkInfoJoin = new Join("Resources", "NetworkInfo", resourceId, workstationId, 1);
        sql.addJoin(networkInfoJoin);

        Join columnaliasesJoin = new Join("Resources", "Resource_Fields", new String[]{"RESOURCEID"}, new String[]{"RESOURCEID"}, 1);
        sql.addJoin(columnaliasesJoin);

        Join systemInfoNetworkJoin = new Join("Resources", "SystemInfoNetwork",resourceId, workstationId, 1);
        sql.addJoin(systemInfoNetworkJoin);

        Join resourceOwnerJoin = new Join("Resources", "ResourceOwner", resourceId, resourceId, 1);
        sql.addJoin(resourceOwnerJoin);

        Join resourceLocationJoin = new Join("Resources", "ResourceLocation", resourceId, resourceId, 1);
        sql.addJoin(resourceLocationJoin);

        String[] componentId = {"COMPONENTID"};
        Join componentDefJoin = new Join("Resources", "ComponentDefinition", componentId, componentId, 1);
        sql.addJoin(componentDefJoin);

        String[] compTypeId = {"COMPONENTTYPEID"};
        Join componentTypeJoin = new Join("ComponentDefinition", "ComponentType", compTypeId, compTypeId, 1);
        sql.addJoin(componentTypeJoin);

        Join lastAuditInfoJoin = new Join("Resources","LastAuditInfo",resourceId,workstationId,1);
        sql.addJoin(lastAuditInfoJoin);

        // BaseElement hangs off CI, not Resources, so it shares CI's CIID.
        Join baseElementJoin = new Join("CI","BaseElement",new String[]{"CIID"},new String[]{"CIID"},1);
        sql.addJoin(baseElementJoin);
        
        Criteria criteria = null;
        if (resId != null) {
            criteria = new Criteria(Column.getColumn("Resources", "RESOURCEID"), resId, 0);
        }
        if (resourceName != null) {
            // If both resId and resourceName are given, this assignment replaces the id filter
            // rather than adding to it, so only the name is matched.
            criteria = new Criteria(Column.getColumn("Resources", "RESOURCENAME"), resourceName, 0);
        }
        // The CI type filter is ANDed onto whichever resource filter was set before.
        if (ciTypeId != null) {
            if (criteria == null) {
                criteria = new Criteria(Column.getColumn("CI", "CITYPEID"), ciTypeId, 0);
            } else {
                criteria = criteria.and(new Criteria(Column.getColumn("CI", "CITYPEID"), ciTypeId, 0));
            }
        }
        // With no arguments set, no criteria is applied.
        if (criteria != null) {
            sql.setCriteria(criteria);
        }
        sql.addSelectColumn(Column.getColumn("Resources", "*"));
        sql.addSelectColumn(Column.getColumn("ComponentDefinition", "*"));
        sql.addSelectColumn(Column.getColumn("ComponentType", "*"));
        sql.addSelectColumn(new Column("ResourceOwner", "*"));
        sql.addSelectColumn(new Column("ResourceLocation", "*"));
        sql.addSelectColumn(Column.getColumn("NetworkInfo", "*"));
        sql.addSelectColumn(Column.getColumn("SystemInfoNetwork", "*"));
        sql.addSelectColumn(Column.getColumn("LastAuditInfo", "*"));

        sql.addSelectColumn(Column.getColumn("CI", "*"));
        sql.addSelectColumn(Column.getColumn("Resource_Fields", "*"));
        sql.addSelectColumn(Column.getColumn("BaseElement", "*"));

        return sql;
    }


}
