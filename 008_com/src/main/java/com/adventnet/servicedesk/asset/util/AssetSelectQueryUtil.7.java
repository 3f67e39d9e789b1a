package com.adventnet.servicedesk.asset.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

/**
 * Builds select columns for asset queries. Methods here add to a SelectQuery that the caller
 * creates and passes in. The class holds no state of its own.
 */
public class AssetSelectQueryUtil
{
    
    /*
     * Adds the aggregate (max) select columns for asset, workstation, user, location, cost and
     * user-defined field data to the given select query.
     */
    private void addAggregateSelectColumn(final SelectQuery sqImpl) throws Exception {
        // The query passed in must already join every table named below, or the generated SQL
        // refers to unknown tables. These are SystemInfo, DomainInfo, OsInfo, OwnerResource,
        // DepartmentDefinition, AaaUser, ResourceState, Barcodes, SDOrganization,
        // RegionDefinition, Resources, ResourceLocation, ChassisTypes, ComputerGroups,
        // Workstation_Fields, Resource_Fields and ResourceToCost.
        final String tableName = "SystemInfo";
        // This is the only column here not wrapped in MAX. SQL allows a plain column next to
        // aggregates only when the query groups on it, so the caller must group by
        // SystemInfo.WORKSTATIONID. The result is then one row per workstation.
        final Column column = new Column(tableName, "WORKSTATIONID");
        sqImpl.addSelectColumn(column);
        // Every other column goes through addMaxAggregateFunction so that joins giving several
        // rows per workstation collapse into one value. MAX picks the greatest value, not the
        // newest row. It skips NULLs, so an outer-joined table with no matching row yields NULL in
        // that column.
        final Column col1 = ServiceDeskUtil.getInstance().addMaxAggregateFunction(new Column(tableName, "WORKSTATIONNAME", "Workstation"));
        sqImpl.addSelectColumn(col1);
        final Column col2 = ServiceDeskUtil.getInstance().addMaxAggregateFunction(new Column(tableName, "MODEL", "AssetModel" ));
        sqImpl.addSelectColumn(col2);
        final Column col3 = ServiceDeskUtil.getInstance().addMaxAggregateFunction(new Column(tableName, "MANUFACTURER","Manufacturer" ));
        sqImpl.addSelectColumn(col3);
        final Column col4 = ServiceDeskUtil.getInstance().addMaxAggregateFunction(new Column("DomainInfo", "DOMAINNAME","Domain"));
        sqImpl.addSelectColumn(col4);
        final Column col5 = ServiceDeskUtil.getInstance().addMaxAggregateFunction(new Column(tableName, "SERVICETAG","AssetServiceTag"));
        sqImpl.addSelectColumn(col5);
        final Column col51 = ServiceDeskUtil.getInstance().addMaxAggregateFunction(new Column(tableName, "LOGGEDUSER", "LastLoggedInUser"));
        sqImpl.addSelectColumn(col51);
        // DOMAINID has no alias, unlike DOMAINNAME above, and the same holds for DEPTID and
        // ORG_ID. Code that reads these by name depends on the name addMaxAggregateFunction gives
        // them, not on one set in this file.
        final Column col6 = ServiceDeskUtil.getInstance().addMaxAggregateFunction(new Column("DomainInfo", "DOMAINID"));
        sqImpl.addSelectColumn(col6);
        final Column col7 = ServiceDeskUtil.getInstance().addMaxAggregateFunction(new Column("OsInfo", "OSNAME", "OS"));
        sqImpl.addSelectColumn(col7);
        // Ids and names are maximised independently, so a pair can mix rows. If a workstation
        // joins owner rows (7, "B") and (9, "A"), OwnerResourceId is 9 but AssociatedTo is "B".
        final Column col9 = ServiceDeskUtil.getInstance().addMaxAggregateFunction(new Column("OwnerResource", "RESOURCEID", "OwnerResourceId"));
        sqImpl.addSelectColumn(col9);
        final Column col10 = ServiceDeskUtil.getInstance().addMaxAggregateFunction(new Column("OwnerResource", "RESOURCENAME", "AssociatedTo"));
        sqImpl.addSelectColumn(col10);
        final Column col11 = ServiceDeskUtil.getInstance().addMaxAggregateFunction(new Column("DepartmentDefinition", "DEPTID"));
        sqImpl.addSelectColumn(col11);
        final Column col12 = ServiceDeskUtil.getInstance().addMaxAggregateFunction(new Column("DepartmentDefinition", "DEPTNAME", "Department"));
        sqImpl.addSelectColumn(col12);
        // USER_ID and FIRST_NAME are maximised separately, so AllocatedTo and User may come from
        // different rows when several users match.
        final Column col13 = ServiceDeskUtil.getInstance().addMaxAggregateFunction(new Column("AaaUser", "USER_ID", "AllocatedTo"));
        sqImpl.addSelectColumn(col13);
        final Column col14 = ServiceDeskUtil.getInstance().addMaxAggregateFunction(new Column("AaaUser", "FIRST_NAME", "User"));
        sqImpl.addSelectColumn(col14);
        final Column col15 = ServiceDeskUtil.getInstance().addMaxAggregateFunction(new Column("ResourceState", "DISPLAYSTATE", "AssetState"));
        sqImpl.addSelectColumn(col15);
        // With two Barcodes rows "A1" and "B2" for one workstation, Barcode comes back as "B2".
        final Column col151 = ServiceDeskUtil.getInstance().addMaxAggregateFunction(new Column("Barcodes", "BARCODE", "Barcode"));
        sqImpl.addSelectColumn(col151);
        final Column col16 = ServiceDeskUtil.getInstance().addMaxAggregateFunction(new Column("SDOrganization", "ORG_ID" ));
        sqImpl.addSelectColumn(col16);
        final Column col17 = ServiceDeskUtil.getInstance().addMaxAggregateFunction(new Column("SDOrganization", "NAME", "Site" ));
        sqImpl.addSelectColumn(col17);
        final Column col18 = ServiceDeskUtil.getInstance().addMaxAggregateFunction(new Column("RegionDefinition", "REGIONNAME", "Region" ));
        sqImpl.addSelectColumn(col18);
        sqImpl.addSelectColumn(ServiceDeskUtil.getInstance().addMaxAggregateFunction(Column.getColumn("Resources", "ASSETTAG", "AssetTag")));
        // For date columns MAX returns the latest date among the joined rows.
        sqImpl.addSelectColumn(ServiceDeskUtil.getInstance().addMaxAggregateFunction(Column.getColumn("Resources", "ACQUISITIONDATE", "AcquisitionDate")));
        sqImpl.addSelectColumn(ServiceDeskUtil.getInstance().addMaxAggregateFunction(Column.getColumn("Resources", "EXPIRYDATE", "ExpiryDate")));
        sqImpl.addSelectColumn(ServiceDeskUtil.getInstance().addMaxAggregateFunction(Column.getColumn("Resources", "WARRANTYEXPIRY", "WarrantyExpiryDate")));
        sqImpl.addSelectColumn(ServiceDeskUtil.getInstance().addMaxAggregateFunction(Column.getColumn("ResourceLocation", "LOCATION", "Location")));
        // The alias is the same as the column name, so this value is read as SERIALNO, unlike the
        // mixed-case aliases around it.
        sqImpl.addSelectColumn(ServiceDeskUtil.getInstance().addMaxAggregateFunction(Column.getColumn("Resources", "SERIALNO", "SERIALNO")));
        sqImpl.addSelectColumn(ServiceDeskUtil.getInstance().addMaxAggregateFunction(Column.getColumn("SystemInfo", "BIOSDATE", "BiosDate" )));
        sqImpl.addSelectColumn(ServiceDeskUtil.getInstance().addMaxAggregateFunction(Column.getColumn("ChassisTypes", "NAME", "ChassisType" )));
        sqImpl.addSelectColumn(ServiceDeskUtil.getInstance().addMaxAggregateFunction(Column.getColumn("ComputerGroups", "NAME", "ComputerGroup" )));
        // The 44 workstation user-defined fields are built first and then added in the same
        // sequence: CHAR1-12, LONG1-4, DATE1-4, CHAR13-24, LONG5-10, DATE5-10. That order, not the
        // numeric suffix, decides their position in the result. None of them is given an alias.
        final Column u1 = ServiceDeskUtil.getInstance().addMaxAggregateFunction(new Column("Workstation_Fields", "UDF_CHAR1"));
        final Column u2 = ServiceDeskUtil.getInstance().addMaxAggregateFunction(new Column("Workstation_Fields", "UDF_CHAR2"));
        final Column u3 = ServiceDeskUtil.getInstance().addMaxAggregateFunction(new Column("Workstation_Fields", "UDF_CHAR3"));
        final Column u4 = ServiceDeskUtil.getInstance().addMaxAggregateFunction(new Column("Workstation_Fields", "UDF_CHAR4"));
        final Column u5 = ServiceDeskUtil.getInstance().addMaxAggregateFunction(new Column("Workstation_Fields", "UDF_CHAR5"));
        final Column u6 = ServiceDeskUtil.getInstance().addMaxAggregateFunction(new Column("Workstation_Fields", "UDF_CHAR6"));
        final Column u7 = ServiceDeskUtil.getInstance().addMaxAggregateFunction(new Column("Workstation_Fields", "UDF_CHAR7"));
        final Column u8 = ServiceDeskUtil.getInstance().addMaxAggregateFunction(new Column("Workstation_Fields", "UDF_CHAR8"));
        final Column u9 = ServiceDeskUtil.getInstance().addMaxAggregateFunction(new Column("Workstation_Fields", "UDF_CHAR9"));
        final Column u10 = ServiceDeskUtil.getInstance().addMaxAggregateFunction(new Column("Workstation_Fields", "UDF_CHAR10"));
        final Column u11 = ServiceDeskUtil.getInstance().addMaxAggregateFunction(new Column("Workstation_Fields", "UDF_CHAR11"));
        final Column u12 = ServiceDeskUtil.getInstance().addMaxAggregateFunction(new Column("Workstation_Fields", "UDF_CHAR12"));
        final Column u13 = ServiceDeskUtil.getInstance().addMaxAggregateFunction(new Column("Workstation_Fields", "UDF_LONG1"));
        final Column u14 = ServiceDeskUtil.getInstance().addMaxAggregateFunction(new Column("Workstation_Fields", "UDF_LONG2"));
        final Column u15 = ServiceDeskUtil.getInstance().addMaxAggregateFunction(new Column("Workstation_Fields", "UDF_LONG3"));
        final Column u16 = ServiceDeskUtil.getInstance().addMaxAggregateFunction(new Column("Workstation_Fields", "UDF_LONG4"));
        final Column u17 = ServiceDeskUtil.getInstance().addMaxAggregateFunction(new Column("Workstation_Fields", "UDF_DATE1"));
        final Column u18 = ServiceDeskUtil.getInstance().addMaxAggregateFunction(new Column("Workstation_Fields", "UDF_DATE2"));
        final Column u19 = ServiceDeskUtil.getInstance().addMaxAggregateFunction(new Column("Workstation_Fields", "UDF_DATE3"));
        final Column u20 = ServiceDeskUtil.getInstance().addMaxAggregateFunction(new Column("Workstation_Fields", "UDF_DATE4"));
        final Column u21 = ServiceDeskUtil.getInstance().addMaxAggregateFunction(new Column("Workstation_Fields", "UDF_CHAR13"));
        final Column u22 = ServiceDeskUtil.getInstance().addMaxAggregateFunction(new Column("Workstation_Fields", "UDF_CHAR14"));
        final Column u23 = ServiceDeskUtil.getInstance().addMaxAggregateFunction(new Column("Workstation_Fields", "UDF_CHAR15"));
        final Column u24 = ServiceDeskUtil.getInstance().addMaxAggregateFunction(new Column("Workstation_Fields", "UDF_CHAR16"));
        final Column u25 = ServiceDeskUtil.getInstance().addMaxAggregateFunction(new Column("Workstation_Fields", "UDF_CHAR17"));
        final Column u26 = ServiceDeskUtil.getInstance().addMaxAggregateFunction(new Column("Workstation_Fields", "UDF_CHAR18"));
        final Column u27 = ServiceDeskUtil.getInstance().addMaxAggregateFunction(new Column("Workstation_Fields", "UDF_CHAR19"));
        final Column u28 = ServiceDeskUtil.getInstance().addMaxAggregateFunction(new Column("Workstation_Fields", "UDF_CHAR20"));
        final Column u29 = ServiceDeskUtil.getInstance().addMaxAggregateFunction(new Column("Workstation_Fields", "UDF_CHAR21"));
        final Column u30 = ServiceDeskUtil.getInstance().addMaxAggregateFunction(new Column("Workstation_Fields", "UDF_CHAR22"));
        final Column u31 = ServiceDeskUtil.getInstance().addMaxAggregateFunction(new Column("Workstation_Fields", "UDF_CHAR23"));
        final Column u32 = ServiceDeskUtil.getInstance().addMaxAggregateFunction(new Column("Workstation_Fields", "UDF_CHAR24"));
        final Column u33 = ServiceDeskUtil.getInstance().addMaxAggregateFunction(new Column("Workstation_Fields", "UDF_LONG5"));
        final Column u34 = ServiceDeskUtil.getInstance().addMaxAggregateFunction(new Column("Workstation_Fields", "UDF_LONG6"));
        final Column u35 = ServiceDeskUtil.getInstance().addMaxAggregateFunction(new Column("Workstation_Fields", "UDF_LONG7"));
        final Column u36 = ServiceDeskUtil.getInstance().addMaxAggregateFunction(new Column("Workstation_Fields", "UDF_LONG8"));
        final Column u37 = ServiceDeskUtil.getInstance().addMaxAggregateFunction(new Column("Workstation_Fields", "UDF_LONG9"));
        final Column u38 = ServiceDeskUtil.getInstance().addMaxAggregateFunction(new Column("Workstation_Fields", "UDF_LONG10"));
        final Column u39 = ServiceDeskUtil.getInstance().addMaxAggregateFunction(new Column("Workstation_Fields", "UDF_DATE5"));
        final Column u40 = ServiceDeskUtil.getInstance().addMaxAggregateFunction(new Column("Workstation_Fields", "UDF_DATE6"));
        final Column u41 = ServiceDeskUtil.getInstance().addMaxAggregateFunction(new Column("Workstation_Fields", "UDF_DATE7"));
        final Column u42 = ServiceDeskUtil.getInstance().addMaxAggregateFunction(new Column("Workstation_Fields", "UDF_DATE8"));
        final Column u43 = ServiceDeskUtil.getInstance().addMaxAggregateFunction(new Column("Workstation_Fields", "UDF_DATE9"));
        final Column u44 = ServiceDeskUtil.getInstance().addMaxAggregateFunction(new Column("Workstation_Fields", "UDF_DATE10"));
        // Columns are added in the order they were built above. Code that reads the result by
        // position relies on that order.
        sqImpl.addSelectColumn(u1);
        sqImpl.addSelectColumn(u2);
        sqImpl.addSelectColumn(u3);
        sqImpl.addSelectColumn(u4);
        sqImpl.addSelectColumn(u5);
        sqImpl.addSelectColumn(u6);
        sqImpl.addSelectColumn(u7);
        sqImpl.addSelectColumn(u8);
        sqImpl.addSelectColumn(u9);
        sqImpl.addSelectColumn(u10);
        sqImpl.addSelectColumn(u11);
        sqImpl.addSelectColumn(u12);
        sqImpl.addSelectColumn(u13);
        sqImpl.addSelectColumn(u14);
        sqImpl.addSelectColumn(u15);
        sqImpl.addSelectColumn(u16);
        sqImpl.addSelectColumn(u17);
        sqImpl.addSelectColumn(u18);
        sqImpl.addSelectColumn(u19);
        sqImpl.addSelectColumn(u20);
        sqImpl.addSelectColumn(u21);
        sqImpl.addSelectColumn(u22);
        sqImpl.addSelectColumn(u23);
        sqImpl.addSelectColumn(u24);
        sqImpl.addSelectColumn(u25);
        sqImpl.addSelectColumn(u26);
        sqImpl.addSelectColumn(u27);
        sqImpl.addSelectColumn(u28);
        sqImpl.addSelectColumn(u29);
        sqImpl.addSelectColumn(u30);
        sqImpl.addSelectColumn(u31);
        sqImpl.addSelectColumn(u32);
        sqImpl.addSelectColumn(u33);
        sqImpl.addSelectColumn(u34);
        sqImpl.addSelectColumn(u35);
        sqImpl.addSelectColumn(u36);
        sqImpl.addSelectColumn(u37);
        sqImpl.addSelectColumn(u38);
        sqImpl.addSelectColumn(u39);
        sqImpl.addSelectColumn(u40);
        sqImpl.addSelectColumn(u41);
        sqImpl.addSelectColumn(u42);
        sqImpl.addSelectColumn(u43);
        sqImpl.addSelectColumn(u44);
        // Resource_Fields uses the same UDF column names as Workstation_Fields. The ASSET_ alias
        // prefix keeps, for example, the two UDF_CHAR1 columns from coming back under one name.
        // Keep this block in the same order as the Workstation_Fields block.
        final Column au1 = ServiceDeskUtil.getInstance().addMaxAggregateFunction(Column.getColumn("Resource_Fields", "UDF_CHAR1","ASSET_UDF_CHAR1"));
        final Column au2 = ServiceDeskUtil.getInstance().addMaxAggregateFunction(Column.getColumn("Resource_Fields", "UDF_CHAR2", "ASSET_UDF_CHAR2"));
        final Column au3 = ServiceDeskUtil.getInstance().addMaxAggregateFunction(Column.getColumn("Resource_Fields", "UDF_CHAR3", "ASSET_UDF_CHAR3"));
        final Column au4 = ServiceDeskUtil.getInstance().addMaxAggregateFunction(Column.getColumn("Resource_Fields", "UDF_CHAR4","ASSET_UDF_CHAR4"));
        final Column au5 = ServiceDeskUtil.getInstance().addMaxAggregateFunction(Column.getColumn("Resource_Fields", "UDF_CHAR5","ASSET_UDF_CHAR5"));
        final Column au6 = ServiceDeskUtil.getInstance().addMaxAggregateFunction(Column.getColumn("Resource_Fields", "UDF_CHAR6","ASSET_UDF_CHAR6"));
        final Column au7 = ServiceDeskUtil.getInstance().addMaxAggregateFunction(Column.getColumn("Resource_Fields", "UDF_CHAR7","ASSET_UDF_CHAR7"));
        final Column au8 = ServiceDeskUtil.getInstance().addMaxAggregateFunction(Column.getColumn("Resource_Fields", "UDF_CHAR8","ASSET_UDF_CHAR8"));
        final Column au9 = ServiceDeskUtil.getInstance().addMaxAggregateFunction(Column.getColumn("Resource_Fields", "UDF_CHAR9","ASSET_UDF_CHAR9"));
        final Column au10 = ServiceDeskUtil.getInstance().addMaxAggregateFunction(Column.getColumn("Resource_Fields", "UDF_CHAR10","ASSET_UDF_CHAR10"));
        final Column au11 = ServiceDeskUtil.getInstance().addMaxAggregateFunction(Column.getColumn("Resource_Fields", "UDF_CHAR11","ASSET_UDF_CHAR11"));
        final Column au12 = ServiceDeskUtil.getInstance().addMaxAggregateFunction(Column.getColumn("Resource_Fields", "UDF_CHAR12","ASSET_UDF_CHAR12"));
        final Column au13 = ServiceDeskUtil.getInstance().addMaxAggregateFunction(Column.getColumn("Resource_Fields", "UDF_LONG1","ASSET_UDF_LONG1"));
        final Column au14 = ServiceDeskUtil.getInstance().addMaxAggregateFunction(Column.getColumn("Resource_Fields", "UDF_LONG2","ASSET_UDF_LONG2"));
        final Column au15 = ServiceDeskUtil.getInstance().addMaxAggregateFunction(Column.getColumn("Resource_Fields", "UDF_LONG3","ASSET_UDF_LONG3"));
        final Column au16 = ServiceDeskUtil.getInstance().addMaxAggregateFunction(Column.getColumn("Resource_Fields", "UDF_LONG4","ASSET_UDF_LONG4"));
        final Column au17 = ServiceDeskUtil.getInstance().addMaxAggregateFunction(Column.getColumn("Resource_Fields", "UDF_DATE1","ASSET_UDF_DATE1"));
        final Column au18 = ServiceDeskUtil.getInstance().addMaxAggregateFunction(Column.getColumn("Resource_Fields", "UDF_DATE2","ASSET_UDF_DATE2"));
        final Column au19 = ServiceDeskUtil.getInstance().addMaxAggregateFunction(Column.getColumn("Resource_Fields", "UDF_DATE3","ASSET_UDF_DATE3"));
        final Column au20 = ServiceDeskUtil.getInstance().addMaxAggregateFunction(Column.getColumn("Resource_Fields", "UDF_DATE4","ASSET_UDF_DATE4"));
        final Column au21 = ServiceDeskUtil.getInstance().addMaxAggregateFunction(Column.getColumn("Resource_Fields", "UDF_CHAR13","ASSET_UDF_CHAR13"));
        final Column au22 = ServiceDeskUtil.getInstance().addMaxAggregateFunction(Column.getColumn("Resource_Fields", "UDF_CHAR14","ASSET_UDF_CHAR14"));
        final Column au23 = ServiceDeskUtil.getInstance().addMaxAggregateFunction(Column.getColumn("Resource_Fields", "UDF_CHAR15","ASSET_UDF_CHAR15"));
        final Column au24 = ServiceDeskUtil.getInstance().addMaxAggregateFunction(Column.getColumn("Resource_Fields", "UDF_CHAR16","ASSET_UDF_CHAR16"));
        final Column au25 = ServiceDeskUtil.getInstance().addMaxAggregateFunction(Column.getColumn("Resource_Fields", "UDF_CHAR17","ASSET_UDF_CHAR17"));
        final Column au26 = ServiceDeskUtil.getInstance().addMaxAggregateFunction(Column.getColumn("Resource_Fields", "UDF_CHAR18","ASSET_UDF_CHAR18"));
        final Column au27 = ServiceDeskUtil.getInstance().addMaxAggregateFunction(Column.getColumn("Resource_Fields", "UDF_CHAR19","ASSET_UDF_CHAR19"));
        final Column au28 = ServiceDeskUtil.getInstance().addMaxAggregateFunction(Column.getColumn("Resource_Fields", "UDF_CHAR20","ASSET_UDF_CHAR20"));
        final Column au29 = ServiceDeskUtil.getInstance().addMaxAggregateFunction(Column.getColumn("Resource_Fields", "UDF_CHAR21","ASSET_UDF_CHAR21"));
        final Column au30 = ServiceDeskUtil.getInstance().addMaxAggregateFunction(Column.getColumn("Resource_Fields", "UDF_CHAR22","ASSET_UDF_CHAR22"));
        final Column au31 = ServiceDeskUtil.getInstance().addMaxAggregateFunction(Column.getColumn("Resource_Fields", "UDF_CHAR23","ASSET_UDF_CHAR23"));
        final Column au32 = ServiceDeskUtil.getInstance().addMaxAggregateFunction(Column.getColumn("Resource_Fields", "UDF_CHAR24","ASSET_UDF_CHAR24"));
        final Column au33 = ServiceDeskUtil.getInstance().addMaxAggregateFunction(Column.getColumn("Resource_Fields", "UDF_LONG5","ASSET_UDF_LONG5"));
        final Column au34 = ServiceDeskUtil.getInstance().addMaxAggregateFunction(Column.getColumn("Resource_Fields", "UDF_LONG6","ASSET_UDF_LONG6"));
        final Column au35 = ServiceDeskUtil.getInstance().addMaxAggregateFunction(Column.getColumn("Resource_Fields", "UDF_LONG7","ASSET_UDF_LONG7"));
        final Column au36 = ServiceDeskUtil.getInstance().addMaxAggregateFunction(Column.getColumn("Resource_Fields", "UDF_LONG8","ASSET_UDF_LONG8"));
        final Column au37 = ServiceDeskUtil.getInstance().addMaxAggregateFunction(Column.getColumn("Resource_Fields", "UDF_LONG9","ASSET_UDF_LONG9"));
        final Column au38 = ServiceDeskUtil.getInstance().addMaxAggregateFunction(Column.getColumn("Resource_Fields", "UDF_LONG10","ASSET_UDF_LONG10"));
        final Column au39 = ServiceDeskUtil.getInstance().addMaxAggregateFunction(Column.getColumn("Resource_Fields", "UDF_DATE5","ASSET_UDF_DATE5"));
        final Column au40 = ServiceDeskUtil.getInstance().addMaxAggregateFunction(Column.getColumn("Resource_Fields", "UDF_DATE6","ASSET_UDF_DATE6"));
        final Column au41 = ServiceDeskUtil.getInstance().addMaxAggregateFunction(Column.getColumn("Resource_Fields", "UDF_DATE7","ASSET_UDF_DATE7"));
        final Column au42 = ServiceDeskUtil.getInstance().addMaxAggregateFunction(Column.getColumn("Resource_Fields", "UDF_DATE8","ASSET_UDF_DATE8"));
        final Column au43 = ServiceDeskUtil.getInstance().addMaxAggregateFunction(Column.getColumn("Resource_Fields", "UDF_DATE9","ASSET_UDF_DATE9"));
        final Column au44 = ServiceDeskUtil.getInstance().addMaxAggregateFunction(Column.getColumn("Resource_Fields", "UDF_DATE10","ASSET_UDF_DATE10"));
        // There are 29 select columns before the user-defined blocks. So u1 is the 30th column and
        // u44 the 73rd, au1 is the 74th and au44 the 117th. The five cost columns below take
        // positions 118 to 122.
        sqImpl.addSelectColumn(au1);
        sqImpl.addSelectColumn(au2);
        sqImpl.addSelectColumn(au3);
        sqImpl.addSelectColumn(au4);
        sqImpl.addSelectColumn(au5);
        sqImpl.addSelectColumn(au6);
        sqImpl.addSelectColumn(au7);
        sqImpl.addSelectColumn(au8);
        sqImpl.addSelectColumn(au9);
        sqImpl.addSelectColumn(au10);
        sqImpl.addSelectColumn(au11);
        sqImpl.addSelectColumn(au12);
        sqImpl.addSelectColumn(au13);
        sqImpl.addSelectColumn(au14);
        sqImpl.addSelectColumn(au15);
        sqImpl.addSelectColumn(au16);
        sqImpl.addSelectColumn(au17);
        sqImpl.addSelectColumn(au18);
        sqImpl.addSelectColumn(au19);
        sqImpl.addSelectColumn(au20);
        sqImpl.addSelectColumn(au21);
        sqImpl.addSelectColumn(au22);
        sqImpl.addSelectColumn(au23);
        sqImpl.addSelectColumn(au24);
        sqImpl.addSelectColumn(au25);
        sqImpl.addSelectColumn(au26);
        sqImpl.addSelectColumn(au27);
        sqImpl.addSelectColumn(au28);
        sqImpl.addSelectColumn(au29);
        sqImpl.addSelectColumn(au30);
        sqImpl.addSelectColumn(au31);
        sqImpl.addSelectColumn(au32);
        sqImpl.addSelectColumn(au33);
        sqImpl.addSelectColumn(au34);
        sqImpl.addSelectColumn(au35);
        sqImpl.addSelectColumn(au36);
        sqImpl.addSelectColumn(au37);
        sqImpl.addSelectColumn(au38);
        sqImpl.addSelectColumn(au39);
        sqImpl.addSelectColumn(au40);
        sqImpl.addSelectColumn(au41);
        sqImpl.addSelectColumn(au42);
        sqImpl.addSelectColumn(au43);
        sqImpl.addSelectColumn(au44);
        // MAX over costs gives the largest value, not a total. Costs of 100 and 250 for one
        // workstation give 250. This RESOURCEID has no alias. The four cost columns after it use
        // lower camel case aliases, unlike the rest of this method.
        sqImpl.addSelectColumn(ServiceDeskUtil.getInstance().addMaxAggregateFunction(Column.getColumn("ResourceToCost","RESOURCEID")));
        sqImpl.addSelectColumn(ServiceDeskUtil.getInstance().addMaxAggregateFunction(Column.getColumn("ResourceToCost","TOTALCOST","assetTCO")));
        sqImpl.addSelectColumn(ServiceDeskUtil.getInstance().addMaxAggregateFunction(Column.getColumn("ResourceToCost","PURCHASECOST","purchaseCost")));
        sqImpl.addSelectColumn(ServiceDeskUtil.getInstance().addMaxAggregateFunction(Column.getColumn("ResourceToCost","CURRENTCOST","currentCost")));
        sqImpl.addSelectColumn(ServiceDeskUtil.getInstance().addMaxAggregateFunction(Column.getColumn("ResourceToCost","OPERATIONALCOST","operationalCost")));
    }
    
}
