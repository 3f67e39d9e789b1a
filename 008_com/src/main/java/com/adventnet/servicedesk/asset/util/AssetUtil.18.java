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
import com.adventnet.persistence.cache.CacheManager;
import com.adventnet.servicedesk.asset.rule.ComputerGroupAssigner;
import com.adventnet.servicedesk.common.AlphabeticSortImpl;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.servicedesk.security.XSSEncoder;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;
import javax.transaction.Transaction;

public class AssetUtil {

    private static Logger logger;

    /**
     * Holds this instance's lock, so two callers on the same instance cannot both miss the lookup
     * below and each insert the same name.
     */
    public synchronized Long getComponentDefId(String type, Long componentTypeId) throws Exception {
        Long componentDefId;
        DataObject productTypesDO = getAllComponentTypes();
        Criteria cr = null;
        if (componentTypeId != null) {
            cr = new Criteria(Column.getColumn("ComponentType", "COMPONENTTYPEID"), componentTypeId, 0);
            Row productTypesRow = productTypesDO.getRow("ComponentType", cr);
            String componentType = (String) productTypesRow.get("COMPONENTTYPENAME");
            // Workstation and Server are treated as one family: asking under either type matches a
            // definition recorded under either, so a model first seen as a workstation is reused
            // when it later shows up as a server.
            if (componentType.equals(getEditedProductType("Workstation")) || componentType.equals(getEditedProductType("Server"))) {
                cr = new Criteria(Column.getColumn("ComponentType", "COMPONENTTYPENAME"), getEditedProductType("Workstation"), 0);
                productTypesRow = productTypesDO.getRow("ComponentType", cr);
                Long workstationTypeId = (Long) productTypesRow.get("COMPONENTTYPEID");

                cr = new Criteria(Column.getColumn("ComponentType", "COMPONENTTYPENAME"), getEditedProductType("Server"), 0);
                productTypesRow = productTypesDO.getRow("ComponentType", cr);
                Long serverTypeId = (Long) productTypesRow.get("COMPONENTTYPEID");

                cr = new Criteria(Column.getColumn("ComponentDefinition", "COMPONENTTYPEID"), workstationTypeId, 0);
                cr = cr.or(new Criteria(Column.getColumn("ComponentDefinition", "COMPONENTTYPEID"), serverTypeId, 0));
            } else {
                cr = new Criteria(Column.getColumn("ComponentDefinition", "COMPONENTTYPEID"), componentTypeId, 0);
            }
        }

        DataObject productsDO = getAllProducts();

        // The name is trimmed before matching. With no type id the match is by name alone, across
        // all types.
        Criteria c = new Criteria(Column.getColumn("ComponentDefinition", "COMPONENTNAME"), type.trim(), 0, false);
        if (componentTypeId != null) {
            c = c.and(cr);
        }
        Row productRow = productsDO.getRow("ComponentDefinition", c);
        if (productRow != null) {
            componentDefId = (Long) productRow.get("COMPONENTID");
        } else {
            // Only users with the SDAdmin or AddingNewProduct role may create a missing
            // definition; anyone else gets null, so callers must handle a null id.
            if (ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin") || ServiceDeskUtil.getInstance().isUserContainsRole("AddingNewProduct")) {
                DataObject dObject = ResourcesUtil.getInstance().constructDataObject();
                Row cRow = new Row("ComponentDefinition");
                cRow.set("COMPONENTNAME", type);
                cRow.set("COMPONENTTYPEID", componentTypeId);
                dObject.addRow(cRow);
                // In IT helpdesk mode, new workstation and server definitions also get a computer
                // group row. The "Unknown Server" and "Unknown Workstation" names are checked
                // first (trimmed, case-insensitive), so they land in Desktop even when their type
                // is Workstation or Server. Other workstation and server models go to Others.
                if (MDHSettings.getInstance().isITHelpdesk()) {
                    Long wsComponentId = AssetUtil.getInstance().getComponentTypeId(AssetUtil.getInstance().getEditedProductType("Workstation"));
                    Long serverComponentId = AssetUtil.getInstance().getComponentTypeId(AssetUtil.getInstance().getEditedProductType("Server"));
                    if ("Unknown Server".equalsIgnoreCase(type.trim()) || "Unknown Workstation".equalsIgnoreCase(type.trim())) {
                        Row componentDefComputerRow = new Row("ComponentDefinitionComputer");
                        // The link row takes its id from the unsaved definition row, so both rows
                        // must go into the same add call.
                        componentDefComputerRow.set("COMPONENTID", cRow.get("COMPONENTID"));
                        componentDefComputerRow.set("COMPUTERGROUPID", ComputerGroupAssigner.getIdBasedOnComputerGroup("Desktop"));
                        dObject.addRow(componentDefComputerRow);
                    } else if (componentTypeId != null && (componentTypeId.equals(wsComponentId) || componentTypeId.equals(serverComponentId))) {
                        Row componentDefComputerRow = new Row("ComponentDefinitionComputer");
                        componentDefComputerRow.set("COMPONENTID", cRow.get("COMPONENTID"));
                        componentDefComputerRow.set("COMPUTERGROUPID", ComputerGroupAssigner.getIdBasedOnComputerGroup("Others"));
                        dObject.addRow(componentDefComputerRow);
                    }
                }
                dObject = ResourcesUtil.getInstance().add(dObject);
                // The id is read from the data object returned by add, not from the row built
                // above.
                componentDefId = (Long) dObject.getFirstRow("ComponentDefinition").get("COMPONENTID");
            } else {
                componentDefId = null;
            }
        }
        return componentDefId;
    }
      
    /**
     * Reuses any definition with this name, whatever its type or manufacturer, and creates one
     * without a role check.
     */
    public synchronized Long getComponentDefIdForDiscovery(String discoveredModel, String manufacturer, Long componentTypeId) throws Exception {
        Long componentDefId;
        Criteria c = new Criteria(Column.getColumn("ComponentDefinition", "COMPONENTNAME"), discoveredModel.trim(), 0, false);
        componentDefId = (Long) DBUtilities.getInstance().getResultObject("ComponentDefinition", c, "COMPONENTID");
        if (componentDefId != null) {
            return componentDefId;
        }
        DataObject dObject = ResourcesUtil.getInstance().constructDataObject();
        Row cRow = new Row("ComponentDefinition");
        cRow.set("COMPONENTNAME", discoveredModel);
        cRow.set("COMPONENTTYPEID", componentTypeId);
        if (manufacturer != null) {
            cRow.set("MANUFACTURERNAME", manufacturer);
        }
        dObject.addRow(cRow);
        if (MDHSettings.getInstance().isITHelpdesk()) {
            Long wsComponentId = AssetUtil.getInstance().getComponentTypeId(AssetUtil.getInstance().getEditedProductType("Workstation"));
            Long serverComponentId = AssetUtil.getInstance().getComponentTypeId(AssetUtil.getInstance().getEditedProductType("Server"));
            if ("Unknown Server".equalsIgnoreCase(discoveredModel.trim()) || "Unknown Workstation".equalsIgnoreCase(discoveredModel.trim())) {
                Row componentDefComputerRow = new Row("ComponentDefinitionComputer");
                componentDefComputerRow.set("COMPONENTID", cRow.get("COMPONENTID"));
                componentDefComputerRow.set("COMPUTERGROUPID", ComputerGroupAssigner.getIdBasedOnComputerGroup("Desktop"));
                dObject.addRow(componentDefComputerRow);
            } else if (componentTypeId != null && (componentTypeId.equals(wsComponentId) || componentTypeId.equals(serverComponentId))) {
                Row componentDefComputerRow = new Row("ComponentDefinitionComputer");
                componentDefComputerRow.set("COMPONENTID", cRow.get("COMPONENTID"));
                componentDefComputerRow.set("COMPUTERGROUPID", ComputerGroupAssigner.getIdBasedOnComputerGroup("Others"));
                dObject.addRow(componentDefComputerRow);
            }
        }

        // The current transaction is suspended while the component is added and resumed afterwards
        Transaction txn1 = null;
        logger.log(Level.INFO, "Transction is being suspended to avoid dead lock .....");
        // The insert runs outside the caller's transaction and commits on its own, so a later
        // rollback by the caller leaves the new definition in place.
        txn1 = ResourcesUtil.getInstance().getUserTransaction().suspend();
        try {
            dObject = ResourcesUtil.getInstance().add(dObject);
        } catch (Exception e) {
            // A failed add is logged, not rethrown. The finally block still resumes the caller's
            // transaction.
            logger.log(Level.INFO, "Error while Adding Component : " + e.getMessage());
        } finally {
            if (txn1 != null) {
                ResourcesUtil.getInstance().getUserTransaction().resume(txn1);
                logger.log(Level.INFO, "Transaction is being resumed .....");
            }
        }
        componentDefId = (Long) dObject.getFirstRow("ComponentDefinition").get("COMPONENTID");
        return componentDefId;
    }
    
    public TreeMap getGroups() throws Exception {
        return getGroups(null);
    }

    /**
     * Returns the groups map ordered alphabetically.
     */
    public TreeMap getGroups(Long loggedUser) throws Exception {
        List tableNames = new ArrayList(1);
        tableNames.add("ResourceGroup");
        TreeMap tm = null;
        if (!ServiceDeskUtil.isIT360()) {
            tm = (TreeMap) CacheManager.getCacheRepository().getFromCache(loggedUser + "_GROUPS", tableNames, true);
        }
        if (tm == null) {
            // Keyed by group name, so if two groups share a name, the row read later replaces the
            // earlier one.
            tm = new TreeMap(new AlphabeticSortImpl());
            DataObject groupDO = null;
            // Restricted access limits the list to groups created by this user or by any user
            // mapped to one of this user's sites.
            if (ServiceDeskUtil.getInstance().isRestrictedAccess() && loggedUser != null) {
                SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("ResourceGroup"));
                sql.addSelectColumn(Column.getColumn("ResourceGroup", "*"));
                String[] base = {"CREATEDBY"};
                String[] ref = {"USERID"};
                // The left join keeps groups whose creator has no site mapping, so the user's own
                // groups still pass the CREATEDBY test.
                Join join = new Join("ResourceGroup", "UserSiteMapping", base, ref, 1);
                sql.addJoin(join);
                Criteria cri = new Criteria(Column.getColumn("ResourceGroup", "CREATEDBY"), loggedUser, 0);
                Map usersites = getUserSites(loggedUser);
                // Without site mappings, only groups the user created are returned.
                if (usersites != null && usersites.size() > 0) {
                    // Operator 8 is IN over the site ids; 0 elsewhere is an equality test.
                    cri = cri.or(Column.getColumn("UserSiteMapping", "SITEID"), usersites.keySet().toArray(), 8);
                }
                sql.setCriteria(cri);
                groupDO = DataAccessUtil.getInstance().get(sql);
            } else {
                groupDO = DataAccessUtil.getInstance().get("ResourceGroup", (Criteria) null);
            }
            if (groupDO.containsTable("ResourceGroup")) {
                Iterator it = groupDO.getRows("ResourceGroup");
                while (it.hasNext()) {
                    Row resourceGroupRow = (Row) it.next();
                    Long gId = (Long) resourceGroupRow.get("GROUPID");
                    String groupName = (String) resourceGroupRow.get("GROUPNAME");
                    Boolean isStaticGroup = (Boolean) resourceGroupRow.get("ISSTATICGROUP");
                    Properties prop = new Properties();
                    prop.put("GroupId", gId);
                    prop.put("IsStaticGroup", isStaticGroup);
                    tm.put(groupName, prop);
                }
            }
            if (!ServiceDeskUtil.isIT360()) {
                CacheManager.getCacheRepository().addToCache(loggedUser + "_GROUPS", tm, tableNames);
            }
        }
        return tm;
    }
    
    /**
     * A null category or null type drops that filter. With both null, every component type is
     * listed. Maps each type name to the list page URL for that type.
     */
    public TreeMap getProductTypes(String category, String type) throws Exception {
        TreeMap compTypeHt = new TreeMap();
        Criteria c = null;
        if (category != null) {
            Long resourceCategoryId = getCategoryId(category);
            c = new Criteria(Column.getColumn("ComponentType", "RESOURCECATEGORYID"), resourceCategoryId, 0);
        }
        if (type != null) {
            Long resourceTypeId = getResourceTypeId(type);
            if (c == null) {
                c = new Criteria(Column.getColumn("ComponentType", "RESOURCETYPEID"), resourceTypeId, 0);
            } else {
                c = c.and(new Criteria(Column.getColumn("ComponentType", "RESOURCETYPEID"), resourceTypeId, 0));
            }
        }
        DataObject componentTypeDO = getAllComponentTypes();
        Iterator rows = componentTypeDO.getRows("ComponentType", c);
        while (rows.hasNext()) {
            Row row = (Row) rows.next();
            String componentTypeName = (String) row.get("COMPONENTTYPENAME");
            Long componentTypeId = (Long) row.get("COMPONENTTYPEID");
            // Workstation, Server and Software have their own list pages. Every other type gets
            // the generic asset list with its id and URL-encoded name.
            if (componentTypeName.equals(getEditedProductType("Workstation"))) {
                compTypeHt.put(componentTypeName, "/WorkstationListView.do?mode=get&isServer=false");
            } else if (componentTypeName.equals(getEditedProductType("Server"))) {
                compTypeHt.put(componentTypeName, "/WorkstationListView.do?mode=get&isServer=true");
            } else if (componentTypeName.equals(getEditedProductType("Software"))) {
                compTypeHt.put(componentTypeName, "/SoftwareListView.do");
            } else {
                Hashtable ht = AssetUtil.getViewNameForAsset(componentTypeId);
                if (!ht.isEmpty()) {
                    compTypeHt.put(componentTypeName, "/AssetListView.do?mode=get&TypeID=" + componentTypeId + "&Type=" + XSSEncoder.getInstance().encodeURL(componentTypeName) + "&isFirst=true");
                } else {
                    compTypeHt.put(componentTypeName, "/AssetListView.do?mode=get&TypeID=" + componentTypeId + "&Type=" + XSSEncoder.getInstance().encodeURL(componentTypeName) + "&isFirst=true");
                }
            }
        }
        return compTypeHt;
    }
    
    public Hashtable getAllAssets() throws Exception {
        Hashtable ht = new Hashtable();
        SelectQueryImpl sqImpl = (SelectQueryImpl) getAllAssetsSQL();
        sqImpl.addSelectColumn(Column.getColumn("Resources", "*"));
        sqImpl.addSortColumn(new SortColumn(Column.getColumn("Resources", "RESOURCENAME"), true));
        DataObject resourceDO = DataAccessUtil.getInstance().get(sqImpl);
        Iterator it = resourceDO.getRows("Resources");

        while (it.hasNext()) {
            Row row = (Row) it.next();
            Long resourceId = (Long) row.get("RESOURCEID");
            String resourceName = (String) row.get("RESOURCENAME");
            // Hashtable rejects null values, so a resource with no name throws here.
            ht.put(resourceId, resourceName);
        }
        return ht;
    }
    
    public Hashtable getAssetsByUser(Long userID) throws Exception {
        Hashtable ht = new Hashtable();
        DataObject resourceDO = getAssetsDOByUser(userID);
        Iterator it = resourceDO.getRows("Resources");
        while (it.hasNext()) {
            Row row = (Row) it.next();
            Long resourceId = (Long) row.get("RESOURCEID");
            String resourceName = (String) row.get("RESOURCENAME");
            ht.put(resourceId, resourceName);
        }
        logger.log(Level.FINE, "getAssetsByUser >>> Assets owned by User "+userID+"  >>>> {0}", ht);
        return ht;
    }
    
    private DataObject getAssetsDOByUser(Long userID) throws Exception {
        SelectQueryImpl sqImpl = (SelectQueryImpl) getAllAssetsOwnedSQL();
        // The inner join from getAllAssetsOwnedSQL leaves out resources with no owner row.
        Criteria criteria = new Criteria(Column.getColumn("ResourceOwner", "USERID"), userID, 0);
        sqImpl.setCriteria(criteria);
        sqImpl.addSelectColumn(Column.getColumn("Resources", "*"));
        sqImpl.addSortColumn(new SortColumn(Column.getColumn("Resources", "RESOURCENAME"), false));
        DataObject resourceDO = DataAccessUtil.getInstance().get(sqImpl);
        logger.log(Level.FINE, "getAssetsDOByUser >>>> Assets owned by user  DO >>> ", resourceDO);
        return resourceDO;
    }
    
    public Hashtable getAssetsByDept(Long deptID) throws Exception {
        Hashtable ht = new Hashtable();
        DataObject resourceDO = getAssetsDOByDept(deptID);
        Iterator it = resourceDO.getRows("Resources");
        while (it.hasNext()) {
            Row row = (Row) it.next();
            Long resourceId = (Long) row.get("RESOURCEID");
            String resourceName = (String) row.get("RESOURCENAME");
            ht.put(resourceId, resourceName);
        }

        logger.log(Level.FINE, "getAssetsByDept >>> Assets owned by Dept "+deptID+"  >>>> {0}", ht);
        return ht;
    }
    
    private DataObject getAssetsDOByDept(Long deptID) throws Exception {
        SelectQueryImpl sqImpl = (SelectQueryImpl) getAllAssetsOwnedSQL();
        Criteria criteria = new Criteria(Column.getColumn("ResourceOwner", "DEPTID"), deptID, 0);
        sqImpl.setCriteria(criteria);
        sqImpl.addSelectColumn(Column.getColumn("Resources", "*"));
        sqImpl.addSortColumn(new SortColumn(Column.getColumn("Resources", "RESOURCENAME"), false));
        DataObject resourceDO = DataAccessUtil.getInstance().get(sqImpl);
        logger.log(Level.FINE, "getAssetsDOByDept >>>> Assets owned by user  DO >>> ", resourceDO);
        return resourceDO;
    }

    /**
     * componentType must not be null. A Long filters by type id and a String by type name; any
     * other class, such as Integer, adds no type filter.
     */
    public Hashtable getAllAssetsByComponentType(Object componentType) throws Exception {
        Hashtable ht = new Hashtable();
        SelectQueryImpl sqImpl = (SelectQueryImpl) getAllAssetsSQL();
        Criteria criteria = null;

        if (componentType.getClass().getName().equals("java.lang.Long")) {
            criteria = new Criteria(Column.getColumn("ComponentType", "COMPONENTTYPEID"), componentType, 0);
            Long compLongVal = (Long) componentType;
            String compTypeName = getComponentTypeByName(compLongVal);
            // In IT helpdesk mode, Server and Workstation are told apart by SystemInfo.ISSERVER.
            // The inner join drops resources that have no SystemInfo row.
            if (MDHSettings.getInstance().isITHelpdesk() && (getEditedProductType("Server").equals(compTypeName) || getEditedProductType("Workstation").equals(compTypeName))) {
                String[] workstationId = {"WORKSTATIONID"};
                String[] resourceId = {"RESOURCEID"};
                Join join_SystemInfo = new Join("Resources", "SystemInfo", resourceId, workstationId, 2);
                sqImpl.addJoin(join_SystemInfo);
                if (getEditedProductType("Server").equals(compTypeName)) {
                    // OR widens Server to include machines flagged as servers under any type id,
                    // e.g. a box recorded under Workstation with ISSERVER true.
                    criteria = criteria.or(Column.getColumn("SystemInfo", "ISSERVER"), Boolean.TRUE, 0);
                } else {
                    // AND narrows Workstation, leaving out workstation-type machines flagged as
                    // servers.
                    criteria = criteria.and(Column.getColumn("SystemInfo", "ISSERVER"), Boolean.FALSE, 0);
                }
            }
        } else if (componentType.getClass().getName().equals("java.lang.String")) {
            criteria = new Criteria(Column.getColumn("ComponentType", "COMPONENTTYPENAME"), componentType, 0);
        } else {
            logger.log(Level.INFO, "Conponent Type[{0}] is neither String or Integer so criteria will be NULL", componentType);
        }
        if (criteria != null) {
            sqImpl.setCriteria(criteria);
        }
        sqImpl.addSelectColumn(Column.getColumn("Resources", "*"));
        sqImpl.addSortColumn(new SortColumn(Column.getColumn("Resources", "RESOURCENAME"), false));
        DataObject resourceDO = DataAccessUtil.getInstance().get(sqImpl);

        Iterator it = resourceDO.getRows("Resources");
        while (it.hasNext()) {
            Row row = (Row) it.next();
            Long resourceId = (Long) row.get("RESOURCEID");
            String resourceName = (String) row.get("RESOURCENAME");
            ht.put(resourceId, resourceName);
        }
        return ht;
    }
       
    public SelectQuery getAllAssetsOwnedSQL() {
        SelectQueryImpl sqImpl = (SelectQueryImpl) getAllAssetsSQL();
        // Inner join: only resources with at least one owner row are returned.
        Join joinOwner = new Join("Resources", "ResourceOwner", new String[]{"RESOURCEID"}, new String[]{"RESOURCEID"}, 2);
        sqImpl.addJoin(joinOwner);
        logger.log(Level.FINE, "getAllAssetsOwnedSQL >> " + sqImpl);
        return sqImpl;
    }
        
    public SelectQuery getAllAssetsSQL() {
        SelectQueryImpl sqImpl = (SelectQueryImpl) getAllResourcesSQL();
        // Only resources whose resource type is "Asset". A later setCriteria call on this query
        // decides whether this filter is kept.
        Criteria criteria = new Criteria(Column.getColumn("ResourceType", "TYPE"), "Asset", 0);
        sqImpl.setCriteria(criteria);
        logger.log(Level.FINE, "All assets SQL >>> " + sqImpl);
        return sqImpl;
    }
    
    /**
     * Base query for resources. The definition, component type and resource type joins are inner,
     * so a resource missing any link in that chain is left out. The barcode join is left, so
     * resources without a barcode stay in.
     */
    public SelectQuery getAllResourcesSQL() {
        String[] componentId = {"COMPONENTID"};
        SelectQueryImpl sqImpl = new SelectQueryImpl(Table.getTable("Resources"));
        Join join = new Join("Resources", "ComponentDefinition", componentId, componentId, 2);
        sqImpl.addJoin(join);
        String[] componentTypeId = new String[]{"COMPONENTTYPEID"};
        Join join_compType = new Join("ComponentDefinition", "ComponentType", componentTypeId, componentTypeId, 2);
        sqImpl.addJoin(join_compType);
        String[] resourceTypeId = {"RESOURCETYPEID"};
        Join join_resourceType = new Join("ComponentType", "ResourceType", resourceTypeId, resourceTypeId, 2);
        sqImpl.addJoin(join_resourceType);
        String[] barcodeId = {"BARCODEID"};
        Join join_barcodes = new Join("Resources", "Barcodes", barcodeId, barcodeId, 1);
        sqImpl.addJoin(join_barcodes);
        return sqImpl;
    }
}
