package com.adventnet.servicedesk.asset.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.cache.CacheManager;
import com.adventnet.servicedesk.common.StringUtil;
import com.adventnet.servicedesk.common.util.CommonAssetUtil;
import com.adventnet.servicedesk.helpdesk.CommonListForm;
import com.adventnet.servicedesk.setup.util.ResourceStateInfoUtil;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

public class AssetUtil {

    private static Logger logger;

    /**
     * Builds the asset list query with one row per resource. Resources is joined to lease, state,
     * vendor, product, owner, associated asset, user, department, site, region and workstation
     * hardware tables, and every non-key column is aggregated under a display alias.
     */
    public SelectQueryImpl createDynamicGroupSQLByGroup() throws Exception {
        SelectQueryImpl sqImpl = new SelectQueryImpl(new Table("Resources"));
        String baseTable = "Resources";
        String derivedTable = "ResourceLease";
        String[] resourceId = {
            "RESOURCEID"
        };
        Join join = new Join(baseTable, derivedTable, resourceId, resourceId, 1);
        sqImpl.addJoin(join);
        // Join ResourceState
        baseTable = "Resources";
        derivedTable = "ResourceState";
        String[] resourceStateId = {
            "RESOURCESTATEID"
        };
        Join join_state = new Join(baseTable, derivedTable, resourceStateId, resourceStateId, 1);
        sqImpl.addJoin(join_state);
        // Join START
        baseTable = "Resources";
        derivedTable = "VendorDefinition";
        String[] vendorId = {
            "VENDORID"
        };
        Join join_vendor = new Join(baseTable, derivedTable, vendorId, vendorId, 1);
        sqImpl.addJoin(join_vendor);
        baseTable = "Resources";
        derivedTable = "ComponentDefinition";
        String[] componentId = {
            "COMPONENTID"
        };
        Join join_compDef = new Join(baseTable, derivedTable, componentId, componentId, 1);
        sqImpl.addJoin(join_compDef);
        baseTable = "ComponentDefinition";
        derivedTable = "ComponentType";
        String[] componentTypeId = {
            "COMPONENTTYPEID"
        };
        Join join_compType = new Join(baseTable, derivedTable, componentTypeId, componentTypeId, 1);
        sqImpl.addJoin(join_compType);
        //join END
        //join START
        baseTable = "Resources";
        derivedTable = "ResourceOwner";
        // ResourceOwner shares the RESOURCEID key, so the same array is reused. The associated
        // asset is then reached through RESOURCEOWNERID.
        Join join_AssetOwner = new Join(baseTable, derivedTable, resourceId, resourceId, 1);
        sqImpl.addJoin(join_AssetOwner);
        baseTable = "ResourceOwner";
        derivedTable = "ResourceAssociation";
        String[] assetOwnerId = {
            "RESOURCEOWNERID"
        };
        Join join_AssetToAsset = new Join(baseTable, derivedTable, assetOwnerId, assetOwnerId, 1);
        sqImpl.addJoin(join_AssetToAsset);
        baseTable = "ResourceAssociation";
        derivedTable = "Resources";
        String[] asstToResourceId = {
            "ASSTTORESOURCEID"
        };
        /**
         * The joined Resources table is given the alias AssetToAssetResource
         * so that it is kept apart from the base Resources table
         */
        Join join_Resources = new Join(baseTable, derivedTable, asstToResourceId, resourceId, "ResourceAssociation", "AssetToAssetResource", 1);
        sqImpl.addJoin(join_Resources);
        baseTable = "ResourceOwner";
        derivedTable = "SDUser";
        String[] userId = {
            "USERID"
        };
        Join join_sdUser = new Join(baseTable, derivedTable, userId, userId, 1);
        sqImpl.addJoin(join_sdUser);
        baseTable = "SDUser";
        derivedTable = "AaaUser";
        String[] user_Id = {
            "USER_ID"
        };
        // The key names differ on the two sides: SDUser.USERID is matched to AaaUser.USER_ID, so
        // two arrays are passed.
        Join join_aaaUser = new Join(baseTable, derivedTable, userId, user_Id, 1);
        sqImpl.addJoin(join_aaaUser);
        baseTable = "ResourceOwner";
        derivedTable = "DepartmentDefinition";
        String[] deptId = {
            "DEPTID"
        };
        Join join_dept = new Join(baseTable, derivedTable, deptId, deptId, 1);
        sqImpl.addJoin(join_dept);
//JOIN END
        // Join Site START
        baseTable = "Resources";
        derivedTable = "ResourceLocation";
        Join join_resloc = new Join(baseTable, derivedTable, resourceId, resourceId, 1);
        sqImpl.addJoin(join_resloc);
        baseTable = "ResourceLocation";
        derivedTable = "SiteDefinition";
        String[] siteId = {
            "SITEID"
        };
        Join join_site = new Join(baseTable, derivedTable, siteId, siteId, 1);
        sqImpl.addJoin(join_site);
        baseTable = "SiteDefinition";
        derivedTable = "SDOrganization";
        String[] orgId = {
            "ORG_ID"
        };
        // The site name is read from the SDOrganization row whose ORG_ID equals
        // SiteDefinition.SITEID.
        Join join_site_name = new Join(baseTable, derivedTable, siteId, orgId, 1);
        sqImpl.addJoin(join_site_name);

        //Join Site END
        //Join Region START
        baseTable = "SiteDefinition";
        derivedTable = "RegionDefinition";
        String[] regionId = {
            "REGIONID"
        };
        Join join_region = new Join(baseTable, derivedTable, regionId, regionId, 1);
        sqImpl.addJoin(join_region);
        //Join Region END
        //Join SystemInfo START
        baseTable = "Resources";
        derivedTable = "SystemInfo";
        String[] workstationId = {
            "WORKSTATIONID"
        };
        // SystemInfo is keyed by WORKSTATIONID, which holds the asset's RESOURCEID. The hardware
        // tables below hang off SystemInfo by the same key.
        Join join_SystemInfo = new Join(baseTable, derivedTable, resourceId, workstationId, 1);
        sqImpl.addJoin(join_SystemInfo);

        baseTable = "SystemInfo";
        derivedTable = "SystemInfoDomain";
        Join join_SystemInfoDomain = new Join(baseTable, derivedTable, workstationId, workstationId, 1);
        sqImpl.addJoin(join_SystemInfoDomain);

        baseTable = "SystemInfoDomain";
        derivedTable = "DomainInfo";
        String[] domainId = {
            "DOMAINID"
        };
        Join join_Domain = new Join(baseTable, derivedTable, domainId, domainId, 1);
        sqImpl.addJoin(join_Domain);

        baseTable = "SystemInfo";
        derivedTable = "MemoryInfo";
        Join join_MemInfo = new Join(baseTable, derivedTable, workstationId, workstationId, 1);
        sqImpl.addJoin(join_MemInfo);

        baseTable = "SystemInfo";
        derivedTable = "OsInfo";
        Join join_OsInfo = new Join(baseTable, derivedTable, workstationId, workstationId, 1);
        sqImpl.addJoin(join_OsInfo);

        baseTable = "SystemInfo";
        derivedTable = "ProcessorInfo";
        Join join_ProcessorInfo = new Join(baseTable, derivedTable, workstationId, workstationId, 1);
        sqImpl.addJoin(join_ProcessorInfo);

        baseTable = "SystemInfo";
        derivedTable = "MonitorInfo";
        Join join_MonitorInfo = new Join(baseTable, derivedTable, workstationId, workstationId, 1);
        sqImpl.addJoin(join_MonitorInfo);

        baseTable = "SystemInfo";
        derivedTable = "MouseInfo";
        Join join_MouseInfo = new Join(baseTable, derivedTable, workstationId, workstationId, 1);
        sqImpl.addJoin(join_MouseInfo);

        baseTable = "SystemInfo";
        derivedTable = "KeyboardInfo";
        Join join_KeyboardInfo = new Join(baseTable, derivedTable, workstationId, workstationId, 1);
        sqImpl.addJoin(join_KeyboardInfo);

        baseTable = "Resources";
        derivedTable = "NetworkInfo";
        // NetworkInfo is joined straight from Resources, matching RESOURCEID to WORKSTATIONID, not
        // through SystemInfo.
        Join join_networkInfo = new Join(baseTable, derivedTable, resourceId, workstationId, 1);
        sqImpl.addJoin(join_networkInfo);

        //Join SystemInfo END
        //Select Column Resources START
        sqImpl.addSelectColumn(new Column("Resources", "RESOURCEID", "ASSETID"));
        // Every selected column except the grouped RESOURCEID goes through maximum(). The query
        // groups by Resources.RESOURCEID, and SQL rejects a plain column outside the GROUP BY. The
        // owner, association, location and hardware joins can give several rows per asset, and MAX
        // folds them into one value each.
        Column c = new Column("Resources", "CIID", "CI_CIID").maximum();
        // maximum() returns the column that gets added to the query. The alias, table alias and
        // column name are set again on that column, so keep these three calls in step with the
        // constructor arguments when a column is edited.
        c.setColumnAlias("CI_CIID");
        c.setTableAlias("Resources");
        c.setColumnName("CIID");
        sqImpl.addSelectColumn(c);
        c = new Column("Resources", "RESOURCENAME", "AssetName").maximum();
        c.setColumnAlias("AssetName");
        c.setTableAlias("Resources");
        c.setColumnName("RESOURCENAME");
        sqImpl.addSelectColumn(c);
        // The sort uses the aggregated AssetName column c, not the raw RESOURCENAME. A grouped
        // query can only order by grouped or aggregated expressions.
        SortColumn sc = new SortColumn(c, true);
        sqImpl.addSortColumn(sc);
        //Select Column Resources END

        //Select Column ResourceLease START
        c = new Column("ResourceLease", "RESOURCEID", "IsLeased").maximum();
        c.setColumnAlias("IsLeased");
        c.setTableAlias("ResourceLease");
        c.setColumnName("RESOURCEID");
        sqImpl.addSelectColumn(c);
        c = new Column("ResourceLease", "ENDTIME", "LeaseEnd").maximum();
        c.setColumnAlias("LeaseEnd");
        c.setTableAlias("ResourceLease");
        c.setColumnName("ENDTIME");
        sqImpl.addSelectColumn(c);
        //Select Column ResourceLease END

        //Select Column ComponentDefinition START
        c = new Column("ComponentDefinition", "COMPONENTNAME", "ProductName").maximum();
        c.setColumnAlias("ProductName");
        c.setTableAlias("ComponentDefinition");
        c.setColumnName("COMPONENTNAME");
        sqImpl.addSelectColumn(c);
        //Select Column ComponentDefinition END

        //Select Column AssetToAssetResource START
        c = new Column("AssetToAssetResource", "RESOURCEID", "OwnerResourceId").maximum();
        c.setColumnAlias("OwnerResourceId");
        c.setTableAlias("AssetToAssetResource");
        c.setColumnName("RESOURCEID");
        sqImpl.addSelectColumn(c);
        c = new Column("AssetToAssetResource", "RESOURCENAME", "AssociatedTo").maximum();
        c.setColumnAlias("AssociatedTo");
        c.setTableAlias("AssetToAssetResource");
        c.setColumnName("RESOURCENAME");
        sqImpl.addSelectColumn(c);
        //Select Column AssetToAssetResource END

        //Select Column DepartmentDefinition START
        c = new Column("DepartmentDefinition", "DEPTID").maximum();
        c.setColumnAlias("DEPTID");
        c.setTableAlias("DepartmentDefinition");
        c.setColumnName("DEPTID");
        sqImpl.addSelectColumn(c);

        c = new Column("DepartmentDefinition", "DEPTNAME", "Department").maximum();
        c.setColumnAlias("Department");
        c.setTableAlias("DepartmentDefinition");
        c.setColumnName("DEPTNAME");
        sqImpl.addSelectColumn(c);
        //Select Column DepartmentDefinition END

        //Select Column SDOrganization START
        c = Column.getColumn("SDOrganization", "ORG_ID").maximum();
        c.setColumnName("ORG_ID");
        c.setTableAlias("SDOrganization");
        sqImpl.addSelectColumn(c);

        c = new Column("SDOrganization", "NAME", "Site").maximum();
        c.setColumnAlias("Site");
        c.setTableAlias("SDOrganization");
        c.setColumnName("NAME");
        sqImpl.addSelectColumn(c);
        //Select Column SDOrganization END

        //Select Column AaaUser START
        c = new Column("AaaUser", "USER_ID", "AllocatedTo").maximum();
        c.setColumnAlias("AllocatedTo");
        c.setTableAlias("AaaUser");
        c.setColumnName("USER_ID");
        sqImpl.addSelectColumn(c);
        c = new Column("AaaUser", "FIRST_NAME", "User").maximum();
        c.setColumnAlias("User");
        c.setTableAlias("AaaUser");
        c.setColumnName("FIRST_NAME");
        sqImpl.addSelectColumn(c);
        //Select Column AaaUser END

        //Select Column ResourceState START
        c = new Column("ResourceState", "DISPLAYSTATE", "AssetState").maximum();
        c.setColumnAlias("AssetState");
        c.setTableAlias("ResourceState");
        c.setColumnName("DISPLAYSTATE");
        sqImpl.addSelectColumn(c);
        //Select Column ResourceState END

        //Select Column ComponentType START
        c = new Column("ComponentType", "COMPONENTTYPENAME", "ComponentType").maximum();
        c.setColumnAlias("ComponentType");
        c.setTableAlias("ComponentType");
        c.setColumnName("COMPONENTTYPENAME");
        sqImpl.addSelectColumn(c);
//Select Column ComponentType END

        //Group By Column Resources START
        logger.log(Level.FINE, "Going to add Group by column for Asset id");
        // Only Resources.RESOURCEID is grouped. A new select column must be aggregated like the
        // others, or added to this list.
        List list = new ArrayList(2);
        list.add(new Column("Resources", "RESOURCEID"));
        GroupByClause gbc = new GroupByClause(list);
        sqImpl.setGroupByClause(gbc);
        //Group By Column Resources END

        return sqImpl;
    }

    /**
     * Builds a criteria on Resources.RESOURCESTATEID against the ids of the states named "Expired"
     * and "Disposed". Names are matched exactly and case-sensitively, and if a name occurs twice
     * the later entry wins. A missing state leaves a null in the id array.
     */
    public Criteria getRemovedAssetCriteria() throws Exception {
        Long disposedId = null;
        Long expiredId = null;
        ArrayList list = getInstance().getResourceState();
        CommonListForm f = null;
        for (int i = 0; i < list.size(); i++) {
            f = (CommonListForm) list.get(i);
            if ("Expired".equals(f.getName())) {
                expiredId = new Long(f.getId());
            } else if ("Disposed".equals(f.getName())) {
                disposedId = new Long(f.getId());
            }
        }
        // The array order is expired id, then disposed id.
        return new Criteria(new Column("Resources", "RESOURCESTATEID"), new Long[]{expiredId, disposedId}, 9);
    }

    /**
     * Loads every Resources row whose product type has category "IT" and resource type "Asset",
     * then counts the loaded rows. The cost grows with the number of matching assets.
     */
    public long getAllWorkstationCount() throws Exception {
        logger.entering("AssetUtil", "getAllWorkstationCount");

        SelectQuery sq = new SelectQueryImpl(new Table("Resources"));

        String[] ressourceId = {
            "RESOURCEID"
        };
        String[] base = {
            "COMPONENTID"
        };
        String[] derived = {
            "COMPONENTID"
        };
        // The chain through ComponentDefinition and ComponentType to ResourceType and
        // ResourceCategory is needed so that the criteria below can refer to CATEGORY and TYPE.
        Join j1 = new Join("Resources", "ComponentDefinition", base, derived, 1);
        sq.addJoin(j1);

        String[] componentTypeId = {
            "COMPONENTTYPEID"
        };
        Join j2 = new Join("ComponentDefinition", "ComponentType", componentTypeId, componentTypeId, 1);
        sq.addJoin(j2);

        String[] resourceTypeId = {
            "RESOURCETYPEID"
        };
        Join j3 = new Join("ComponentType", "ResourceType", resourceTypeId, resourceTypeId, 1);
        sq.addJoin(j3);

        String[] resourceCategoryId = {
            "RESOURCECATEGORYID"
        };
        Join j4 = new Join("ComponentType", "ResourceCategory", resourceCategoryId, resourceCategoryId, 1);
        sq.addJoin(j4);

        Criteria wsCrit = new Criteria(new Column("ResourceCategory", "CATEGORY"), "IT", 0);
        wsCrit = wsCrit.and(new Criteria(new Column("ResourceType", "TYPE"), "Asset", 0));
        sq.setCriteria(wsCrit);

        // Only Resources columns are fetched, so size("Resources") counts resource rows, not
        // joined rows.
        sq.addSelectColumn(new Column("Resources", "*"));

        DataObject wsCountDO = DataAccessUtil.getInstance().get(sq);
        logger.log(Level.FINE, "wsCountDO : {0}", wsCountDO);
        long wsCount = wsCountDO.size("Resources");

        logger.log(Level.FINE, "No. of Workstation in DB : {0}", new Long(wsCount));
        logger.exiting("AssetUtil", "getAllWorkstationCount", new Long(wsCount));
        return wsCount;
    }

    /**
     * Returns the workstation names whose resources are not in an Expired or Disposed state. Names
     * for which getWorkstationId gives null are always kept.
     */
    public String[] filterExpiredDisposedResources(String[] workstations) throws Exception {
        logger.log(Level.FINE, "filterExpiredDisposedResources : {0}", workstations);
        // This starts as the input array and is only reassigned from removeStrFromArray when a
        // match is found. If nothing is filtered, the input array itself is returned.
        String[] filteredWSStr = workstations;
        // check whether the ws is in Expired/Disposed state
        Vector vActualWS = new Vector();
        Vector vResourceStateNamesFound = new Vector();
        StringUtil strutil = new StringUtil();
        for (int j = 0; j < workstations.length; j++) {
            Long wsId = getWorkstationId(workstations[j]);
            if (wsId != null) {
                boolean isWSInExpiredDisposedState = isWSInExpiredDisposedState(wsId);
                if (isWSInExpiredDisposedState) {
                    //ignore the ws
                    filteredWSStr = strutil.removeStrFromArray(filteredWSStr, workstations[j]);
                }
            }
        }
        logger.log(Level.FINE, "filterExpiredDisposedResources : {0}", filteredWSStr);
        return filteredWSStr;
    }

    /**
     * Returns false when no Resources row has this id or the row has no state id. Otherwise
     * ResourceStateInfoUtil decides from the state id.
     */
    public boolean isWSInExpiredDisposedState(Long wSId) throws Exception {
        boolean isWSInExpiredDisposedState = false;
        Criteria cri = new Criteria(new Column("Resources", "RESOURCEID"), wSId, 0);
        DataObject dObj = DataAccessUtil.getInstance().get("Resources", cri);

        if (dObj.containsTable("Resources")) {
            Row row = dObj.getFirstRow("Resources");
            Long resStateId = (Long) row.get("RESOURCESTATEID");
            if (resStateId != null) {
                //now check whether state is Disposed / Expired
                isWSInExpiredDisposedState = ResourceStateInfoUtil.getInstance().isDisposedORExpiredStateId(resStateId);
            }
        }
        return isWSInExpiredDisposedState;
    }

    //This will filter out the InStore assets from the given list
    private void filterInStoreResources(Vector resIds) throws Exception {

        SelectQuery sql = new SelectQueryImpl(Table.getTable("Resources"));
        sql.addSelectColumn(Column.getColumn("Resources", "RESOURCEID"));
        // toArray copies the ids into the criteria, so clearing resIds after the query has run
        // does not change what was asked.
        Criteria cri = new Criteria(Column.getColumn("Resources", "RESOURCEID"), resIds.toArray(), 8);
        cri = cri.and(Column.getColumn("Resources", "RESOURCESTATEID"), CommonAssetUtil.getInstance().getAssetStateId("In Store"), 0);
        sql.setCriteria(cri);
        DataObject dObj = DataAccessUtil.getInstance().get(sql);
        // This clear must stay after the query has run. Moving it earlier would query with
        // whatever resIds held at that point.
        resIds.clear();
        if (dObj.containsTable("Resources")) {

            Iterator res = dObj.getRows("Resources");
            while (res.hasNext()) {
                Row row = (Row) res.next();
                resIds.add((Long) row.get("RESOURCEID"));
            }
        }

    }

    /**
     * Returns the Component name of the given component type id
     *
     * @param componentTypeID - Long
     * @return String - the component type name of the given id
     */
    public String getComponentTypeByName(Long componentTypeID) {
        String componentName = null;
        try {

            Criteria c = new Criteria(Column.getColumn("ComponentType", "COMPONENTTYPEID"), componentTypeID, 0);
            DataObject componentTypeDo = getAllComponentTypes();
            componentName = (String) componentTypeDo.getValue("ComponentType", "COMPONENTTYPENAME", c);
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while get FQDN from host name: ");
            e.printStackTrace();
        }
        return componentName;
    }

    /**
     * Get all component types
     *
     * @return DataObject of component type details
     */
    public static DataObject getAllComponentTypes() throws Exception {
        return CommonAssetUtil.getInstance().getAllComponentTypes();
    }

    /**
     * Served from the cache under "ALLPRODUCTTYPESDO", and the query is only built and run on a
     * miss. The lookup and the store use the same key and table list, so change them together.
     */
    public DataObject getComponentTypes() throws Exception {

        List tableNames = new ArrayList();
        tableNames.add("ComponentType");
        tableNames.add("ResourceType");
        tableNames.add("InternalComponentType");
        tableNames.add("ResourceCategory");
        DataObject productTypesDO = (DataObject) CacheManager.getCacheRepository().getFromCache("ALLPRODUCTTYPESDO", tableNames, true);
        if (productTypesDO == null) {
            SelectQueryImpl sql = new SelectQueryImpl(new Table("ComponentType"));
            String[] typeId = {
                "COMPONENTTYPEID"
            };
            Join typeJoin = new Join("ComponentType", "InternalComponentType", typeId, typeId, 1);
            sql.addJoin(typeJoin);
            sql.addSelectColumn(Column.getColumn("ComponentType", "*"));
            sql.addSelectColumn(Column.getColumn("InternalComponentType", "*"));
            String[] resourceTypeId = {
                "RESOURCETYPEID"
            };
            Join resourceTypeJoin = new Join("ComponentType", "ResourceType", resourceTypeId, resourceTypeId, 1);
            sql.addJoin(resourceTypeJoin);
            String[] resourceCategoryId = {
                "RESOURCECATEGORYID"
            };
            Join resourceCategoryJoin = new Join("ComponentType", "ResourceCategory", resourceCategoryId, resourceCategoryId, 1);
            sql.addJoin(resourceCategoryJoin);
            sql.addSelectColumn(Column.getColumn("ResourceCategory", "*"));
            sql.addSelectColumn(Column.getColumn("ResourceType", "*"));
            productTypesDO = DataAccessUtil.getInstance().get(sql);
            CacheManager.getCacheRepository().addToCache("ALLPRODUCTTYPESDO", productTypesDO, tableNames);
        }
        return productTypesDO;
    }

    /**
     * True only when the name matches a component type, that type's ResourceType.TYPE is exactly
     * "Asset", and its ResourceCategory.CATEGORY is exactly "IT". A null argument, a missing row
     * or a null field gives false.
     */
    public boolean isITAssetComponentType(String componentType) throws Exception {

        boolean isITAssetComponentType = false;

        if (componentType != null) {

            Criteria criteria = new Criteria(Column.getColumn("ComponentType", "COMPONENTTYPENAME"), componentType, 0);

            // All three lookups run against this one DataObject, so it must hold ResourceType and
            // ResourceCategory rows as well as ComponentType rows.
            DataObject componentTypesDO = getAllComponentTypes();

            Row componentTypeRow = componentTypesDO.getRow("ComponentType", criteria);

            if (componentTypeRow != null) {

                Long resourceTypeId = (Long) componentTypeRow.get("RESOURCETYPEID");

                Long resourceCategoryId = (Long) componentTypeRow.get("RESOURCECATEGORYID");

                criteria = new Criteria(Column.getColumn("ResourceType", "RESOURCETYPEID"), resourceTypeId, 0);

                Row resourceTypeRow = componentTypesDO.getRow("ResourceType", criteria);

                if (resourceTypeRow != null) {

                    String resourceType = (String) resourceTypeRow.get("TYPE");

                    if (resourceType != null && resourceType.equals("Asset")) {

                        criteria = new Criteria(Column.getColumn("ResourceCategory", "RESOURCECATEGORYID"), resourceCategoryId, 0);

                        Row resourceCategoryRow = componentTypesDO.getRow("ResourceCategory", criteria);

                        if (resourceCategoryRow != null) {

                            String resourceCategory = (String) resourceCategoryRow.get("CATEGORY");

                            if (resourceCategory != null && resourceCategory.equals("IT")) {

                                return true;
                            }
                        }
                    }
                }
            }
        }

        return isITAssetComponentType;
    }

    /**
     * Method to get the product type name for the given asset record
     *
     * @param assetID (Long)
     * @return String - the product type name of a valid assetid passed
     */
    public String getProductTypeName(Long assetID) {
        String productTypeName = null;
        try {
            SelectQuery sql = new SelectQueryImpl(Table.getTable("Resources"));
            sql.addSelectColumn(Column.getColumn("Resources", "RESOURCEID"));
            sql.addSelectColumn(Column.getColumn("ComponentDefinition", "COMPONENTID"));
            sql.addSelectColumn(Column.getColumn("ComponentType", "COMPONENTTYPEID"));
            sql.addSelectColumn(Column.getColumn("ComponentType", "COMPONENTTYPENAME"));
            String[] componentId = {
                "COMPONENTID"
            };
            String[] rcompId = {
                "COMPONENTID"
            };
            Join proJoin = new Join("Resources", "ComponentDefinition", rcompId, componentId, 1);
            sql.addJoin(proJoin);
            String[] componentTypeId = {
                "COMPONENTTYPEID"
            };
            String[] compTypeId = {
                "COMPONENTTYPEID"
            };
            Join comJoin = new Join("ComponentDefinition", "ComponentType", componentTypeId, compTypeId, 1);
            sql.addJoin(comJoin);
            Criteria c = new Criteria(Column.getColumn("Resources", "RESOURCEID"), assetID, 0);
            sql.setCriteria(c);
            DataObject dObj = DataAccessUtil.getInstance().get(sql);

            if (dObj.containsTable("ComponentType")) {
                Row compRow = dObj.getFirstRow("ComponentType");
                productTypeName = (String) compRow.get("COMPONENTTYPENAME");
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while get FQDN from host name: ");
            e.printStackTrace();
        }
        return productTypeName;
    }

    /**
     * Checks whether the current user holds the "Restrict site access" role.
     *
     * @return - boolean
     * @throws Exception
     */
    public boolean isRestrictedAccess() throws Exception {
        return ServiceDeskUtil.getInstance().isUserContainsRole("Restrict site access");
    }

    /**
     * Counts SoftwareList rows by loading them. A null softwaretypeid counts every row, and an
     * empty result gives 0.
     */
    public int getTotalScannedSoftwareCount(Long softwaretypeid) throws Exception {
        int SWCount = 0;
        SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("SoftwareList"));
        sql.addSelectColumn(Column.getColumn("SoftwareList", "SOFTWAREID"));
        if (softwaretypeid != null) {
            Criteria swc = new Criteria(Column.getColumn("SoftwareList", "SOFTWARETYPEID"), softwaretypeid, 0);
            sql.setCriteria(swc);
        }
        DataObject dObj = DataAccessUtil.getInstance().get(sql);
        if (dObj.containsTable("SoftwareList")) {
            SWCount = dObj.size("SoftwareList");
        }
        return SWCount;
    }
}
