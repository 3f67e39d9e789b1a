package com.adventnet.servicedesk.asset.util;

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
import com.adventnet.persistence.cache.CacheManager;
import com.adventnet.servicedesk.setup.util.ResourceStateInfoUtil;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

public class AssetUtil {

    private DBUtilities dbUtils;
    private static Logger logger;

    public Hashtable getAllComponentsForResourceType(String type,String category) throws Exception {
        Hashtable allComponent = new Hashtable();
        SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("ResourceType"));
        String[] resourceTypeId = {"RESOURCETYPEID"};
        Join resourceTypeJoin = new Join("ResourceType","ComponentType",
                resourceTypeId,resourceTypeId,1);
        sql.addJoin(resourceTypeJoin);

        String[] componentTypeId = {"COMPONENTTYPEID"};
        Join componentTypeJoin = new Join("ComponentType","ComponentDefinition",
                componentTypeId,componentTypeId,1);
        sql.addJoin(componentTypeJoin);

        String[] component = {"COMPONENTID"};
        Join res = new Join("ComponentDefinition","Resources",component,component,1);
        sql.addJoin(res);

        Criteria criteria = new Criteria(Column.getColumn("ResourceType","TYPE"),type,0);
        // The category join is added only when a category is given. A null category leaves the
        // components unrestricted by category.
        if(category != null){
            String[] resourceCategoryId = {"RESOURCECATEGORYID"};
            Join resourceCategoryJoin = new Join("ComponentType","ResourceCategory",
                    resourceCategoryId,resourceCategoryId,1);
            sql.addJoin(resourceCategoryJoin);
            criteria = criteria.and(new Criteria(Column.getColumn("ResourceCategory","CATEGORY"),category,0));
        }
        sql.setCriteria(criteria);
        // The site restriction is only applied in restricted-access mode. The site tables are
        // added before the site criteria that use them.
        if(ServiceDeskUtil.getInstance().isRestrictedAccess()){
            ServiceDeskUtil.getInstance().addSiteTables(sql,"RESOURCEID","Resources");
            ServiceDeskUtil.getInstance().addSiteCriteria(sql,null,ServiceDeskUtil.getInstance().getUserId());
        }
        sql.addSelectColumn(Column.getColumn("ComponentDefinition","*"));
        DataObject compVendorDO = DataAccessUtil.getInstance().get(sql);
        Iterator it = compVendorDO.getRows("ComponentDefinition");
        while(it.hasNext()){
            Row row = (Row)it.next();
            // Hashtable rejects null values, so a component with a null COMPONENTNAME throws
            // NullPointerException. A repeated COMPONENTID keeps the last name read.
            allComponent.put((Long)row.get("COMPONENTID"),(String)row.get("COMPONENTNAME"));
        }
        return allComponent;
    }


    public String getComponentName(Long compID) throws Exception {
        String compName = null;
        DataObject productsDO = getAllProducts();
        // The lookup is done on the already loaded product set rather than by a new query. The
        // name stays null when that set is empty.
        if(!productsDO.isEmpty()){
            Criteria c = new Criteria(new Column("ComponentDefinition","COMPONENTID"), compID,0);
            compName = (String) productsDO.getValue("ComponentDefinition", "COMPONENTNAME", c);
        }
        return compName;
    }

    public String getComponentType(Long componentId) throws Exception {
        String compoentTypeName = null;
        SelectQueryImpl sq = new SelectQueryImpl(Table.getTable("ComponentType"));
        String[] baseTableColumns = {"COMPONENTTYPEID"};
        Join join = new Join("ComponentType","ComponentDefinition",baseTableColumns,baseTableColumns,2);
        sq.addJoin(join);
        Criteria criteria = new Criteria(Column.getColumn("ComponentDefinition","COMPONENTID"),componentId,0);
        sq.setCriteria(criteria);
        sq.addSelectColumn(Column.getColumn("ComponentType","*"));
        DataObject componentTypeDO = DataAccessUtil.getInstance().get(sq);
        // When the type table is absent from the result, null is returned. Otherwise only the
        // first type row is read.
        if(componentTypeDO.containsTable("ComponentType")){
            Row componentTypeRow = componentTypeDO.getFirstRow("ComponentType");
            compoentTypeName = (String)componentTypeRow.get("COMPONENTTYPENAME");
        }
        return compoentTypeName;
    }
    public Hashtable getAllWorkstation() throws Exception {
        // -1 selects every workstation with no site filtering. Any other value, including null,
        // goes through the per-user site filter.
        return getAllWorkstation(new Long(-1));
    }
    public Hashtable getAllWorkstation(Long userId) throws Exception{
        logger.log(Level.FINE, "userId---->"+userId);
        Hashtable allWorkstation =new Hashtable();
        if(userId != null && userId.longValue() == -1)
            allWorkstation = dbUtils.getKeyValueListAsHashtable("SystemInfo",null,"WORKSTATIONID","WORKSTATIONNAME");
        else{
            // A null userId means the current session user.
            if(userId == null){
                userId = ServiceDeskUtil.getInstance().getUserId();
            }
            allWorkstation = getAllWorkstationListForUser(userId);
        }
        logger.log(Level.FINE, "allWorkstation---->"+allWorkstation);
        return allWorkstation;
    }
    public Hashtable getAllWorkstationListForUser(Long userId) throws Exception {
        Hashtable allWorkstation = new Hashtable();
        Vector vec = ServiceDeskUtil.getInstance().getSites(userId);
        SelectQuery sql = new SelectQueryImpl(Table.getTable("SystemInfo"));
        Join join1 = new Join("SystemInfo","ResourceLocation",
                new String[] {"WORKSTATIONID"}, new String[] {"RESOURCEID"}, 1);
        sql.addJoin(join1);
        Criteria c1 = null;
        if(vec.size() > 0){
            c1 = new Criteria(Column.getColumn("ResourceLocation", "SITEID"),vec.toArray(),8);
        }
        // Rows whose site is null are added when the user has the SDAdmin role, lacks "Restrict
        // site access", or holds "Resources not in any site". If none of these apply and the user
        // has no sites, c1 stays null.
        if(ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin") || !ServiceDeskUtil.getInstance().isUserContainsRole("Restrict site access") || ServiceDeskUtil.getInstance().isUserContainsRole("Resources not in any site")){
            if(c1 != null){
                c1 = c1.or(new Criteria(Column.getColumn("ResourceLocation", "SITEID"),null,0));
            }else{
                c1 = new Criteria(Column.getColumn("ResourceLocation", "SITEID"),null,0);
            }
        }
        sql.setCriteria(c1);
        sql.addSelectColumn(Column.getColumn("SystemInfo", "*"));
        sql.addSelectColumn(Column.getColumn("ResourceLocation", "*"));
        DataObject dob1 = DataAccessUtil.getInstance().get(sql);
        logger.log(Level.FINE, "dob1----->"+dob1);
        Iterator siteIter2 = dob1.getRows("SystemInfo");
        while(siteIter2.hasNext()) {
            Row row = (Row)siteIter2.next();
            // A null WORKSTATIONNAME or WORKSTATIONID throws NullPointerException in
            // Hashtable.put.
            allWorkstation.put(row.get("WORKSTATIONID"), row.get("WORKSTATIONNAME"));
        }
        return allWorkstation;
    }
    public LinkedHashMap<Long, String> getAllAssetListForUser(Long userId) throws Exception{
        return getAllAssetListForUser(userId, (Long)null);
    }
    
    public LinkedHashMap<Long, String> getAllAssetListForUser(Long userId, Long ciID) throws Exception{
    	return getAllAssetListForUser(userId, new Long[]{ciID});
    }
    
    public LinkedHashMap<Long, String> getAllAssetListForUser(Long userId, Long[] ciID) throws Exception{
    	return getAllAssetListForUser(userId, ciID, true);
    }
    
    public LinkedHashMap<Long, String> getAllAssetListForUser(Long userId, Long[] ciID, boolean includeTechSiteCriteria) throws Exception {
        LinkedHashMap<Long, String> allAssets = new LinkedHashMap<Long, String>();
        SelectQuery sql = new SelectQueryImpl(Table.getTable("Resources"));
        Join join1 = new Join("Resources", "ComponentDefinition", new String[] { "COMPONENTID" }, new String[] {
                "COMPONENTID" }, 2);
        sql.addJoin(join1);
        Join join2 = new Join("ComponentDefinition", "ComponentType", new String[] { "COMPONENTTYPEID" }, new String[] {
                "COMPONENTTYPEID" }, 2);
        sql.addJoin(join2);
        Join join3 = new Join("Resources", "ResourceLocation", new String[] { "RESOURCEID" }, new String[] {
                "RESOURCEID" }, 1);
        sql.addJoin(join3);

        Criteria c1 = null;
        if(includeTechSiteCriteria) {
	        Vector vec = ServiceDeskUtil.getInstance().getSites(userId);
	        if (vec.size() > 0) {
	            c1 = new Criteria(Column.getColumn("ResourceLocation", "SITEID"), vec.toArray(), 8);
	        }
	        // This uses the same role rule as getAllWorkstationListForUser. Rows with a null
	        // SITEID are OR-ed into the site list when any of the three role checks passes.
	        if (ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin")
	                || !ServiceDeskUtil.getInstance().isUserContainsRole("Restrict site access")
	                || ServiceDeskUtil.getInstance().isUserContainsRole("Resources not in any site")) {
	            if (c1 != null) {
	                c1 = c1.or(new Criteria(Column.getColumn("ResourceLocation", "SITEID"), null, 0));
	            }
	            else {
	                c1 = new Criteria(Column.getColumn("ResourceLocation", "SITEID"), null, 0);
	            }
	        }

	        // The component type name condition is always AND-ed in when site criteria are used,
	        // so c1 is non-null after this block even when the user has no sites.
	        Criteria c2 = new Criteria(Column.getColumn("ComponentType","COMPONENTTYPENAME"),getEditedProductType("Software"),1);
	        if(c1 != null){
	            c1 = c1.and(c2);
	        }else{
	            c1 = c2;
	        }
        }
        
        Criteria ciidCriteria = null;
        // A one-element array is compared as a single value and longer arrays as a list. Through
        // the (userId, Long) overload a null id arrives as a one-element array {null}.
        if (ciID != null && ciID.length > 0) {
        	  if(ciID.length == 1){
        		  ciidCriteria = new Criteria(Column.getColumn("Resources", "CIID"), (Object) ciID[0], 0);
        	 }
        	 else{
        		 ciidCriteria = new Criteria(Column.getColumn("Resources", "CIID"), (Object) ciID, 8);
        	 }
        }
        
        c1 = (c1 != null) ? (c1.and(ciidCriteria)) : ciidCriteria;
        sql.setCriteria(c1);
        sql.addSelectColumn(Column.getColumn("Resources", "*"));
        DataObject dob1 = DataAccessUtil.getInstance().get(sql);
        logger.log(Level.FINE, "dob1----->" + dob1);
        Iterator siteIter2 = dob1.getRows("Resources");
        while (siteIter2.hasNext()) {
            Row row = (Row) siteIter2.next();
            // RESOURCENAME must be non-null or toString() throws. Entries keep the order in which
            // the rows are iterated.
            allAssets.put((Long) row.get("CIID"), row.get("RESOURCENAME").toString());
        }
        logger.log(Level.FINE, "allAssets in getAllAssetListForUser is {0}", allAssets);
        return allAssets;
    }
    
    public Long getCIIDForAsset(Long userId, String assetName) throws Exception {
        Vector vec = ServiceDeskUtil.getInstance().getSites(userId);
        SelectQuery sql = new SelectQueryImpl(Table.getTable("Resources"));
        Join join1 = new Join("Resources", "ComponentDefinition", new String[] { "COMPONENTID" }, new String[] {
                "COMPONENTID" }, 2);
        sql.addJoin(join1);
        Join join2 = new Join("ComponentDefinition", "ComponentType", new String[] { "COMPONENTTYPEID" }, new String[] {
                "COMPONENTTYPEID" }, 2);
        sql.addJoin(join2);
        Join join3 = new Join("Resources", "ResourceLocation", new String[] { "RESOURCEID" }, new String[] {
                "RESOURCEID" }, 1);
        sql.addJoin(join3);

        Criteria c1 = null;
        if (vec.size() > 0) {
            c1 = new Criteria(Column.getColumn("ResourceLocation", "SITEID"), vec.toArray(), 8);
        }
        if (ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin")
                || !ServiceDeskUtil.getInstance().isUserContainsRole("Restrict site access")
                || ServiceDeskUtil.getInstance().isUserContainsRole("Resources not in any site")) {
            if (c1 != null) {
                c1 = c1.or(new Criteria(Column.getColumn("ResourceLocation", "SITEID"), null, 0));
            }
            else {
                c1 = new Criteria(Column.getColumn("ResourceLocation", "SITEID"), null, 0);
            }
        }

        Criteria c2 = new Criteria(Column.getColumn("ComponentType","COMPONENTTYPENAME"),getEditedProductType("Software"),1);
        if(c1 != null){
            c1 = c1.and(c2);
        }else{
            c1 = c2;
        }
        
        // c1 is never null here, because c2 was always assigned above. A null assetName drops the
        // name filter, and the lookup falls back to any visible non-matching-type asset.
        if(assetName != null)
        {
            c1 = c1.and(new Criteria(Column.getColumn("Resources","RESOURCENAME"), assetName,0,false));
        }
        
        sql.setCriteria(c1);
        sql.addSelectColumn(Column.getColumn("Resources", "*"));
        DataObject dob1 = DataAccessUtil.getInstance().get(sql);
        
        // Only one row is read, so a single CIID comes back even when several resources share the
        // name. Null is returned when nothing matches.
        Row resRow = dob1.getRow("Resources");
        if(resRow != null)
        {
            return (Long) resRow.get("CIID");
        }
        return null;
    }
   
   
    public Hashtable getAllAsset() throws Exception {
        Hashtable allAssets = new Hashtable();
        allAssets = dbUtils.getKeyValueListAsHashtable("Resources",null,"RESOURCEID","RESOURCENAME");
        return allAssets;
    }


    public Hashtable getAllRegions() throws Exception {
        Hashtable allRegions = new Hashtable();
        allRegions = dbUtils.getKeyValueListAsHashtable("RegionDefinition",null,"REGIONID","REGIONNAME");
        return allRegions;
    }

    public Hashtable getUserRegions(Long userid) throws Exception {
        List tables = new ArrayList(3);
        tables.add("UserSiteMapping");
        tables.add("SDOrganization");
        tables.add("RegionDefinition");
        // The result is cached per user under the key userid + "_USERREGIONS", tied to the three
        // tables listed above. A null userid still gets an entry, under "null_USERREGIONS".
        Hashtable userRegions = (Hashtable)CacheManager.getCacheRepository().getFromCache(userid+"_USERREGIONS", tables, true);
        if(userRegions == null) {
            Vector sites = ServiceDeskUtil.getInstance().getAssociatedSites(userid);
            userRegions = new Hashtable();
            SelectQueryImpl sq = new SelectQueryImpl(Table.getTable("RegionDefinition"));
            String[] regId = {"REGIONID"};
            Join join = new Join("RegionDefinition","SiteDefinition",regId,regId,1);
            sq.addJoin(join);
            sq.addSelectColumn(Column.getColumn("RegionDefinition","REGIONID"));
            Column col = Column.getColumn("RegionDefinition" ,"REGIONNAME");
            col=col.maximum();
            col.setColumnName("REGIONNAME");
            col.setColumnAlias("REGIONNAME");
            col.setTableAlias("RegionDefinition");
            sq.addSelectColumn(col);
            // With no associated sites, no criteria is set, so every region joined to a site is
            // returned.
            if(sites.size() > 0) {
                Criteria c = new Criteria(Column.getColumn("SiteDefinition","SITEID"), sites.toArray(), 8);
                sq.setCriteria(c);
            }
            List list = new ArrayList(1);
            list.add(Column.getColumn("RegionDefinition","REGIONID"));
            GroupByClause gbc = new GroupByClause(list);
            sq.setGroupByClause(gbc); 
            DataObject orgDO = DataAccessUtil.getInstance().get(sq);
            Iterator it = orgDO.getRows("RegionDefinition");
            while(it.hasNext()){
                Row row = (Row)it.next();
                // Hashtable.put fails on a null key or name, so each grouped region row must carry
                // both.
                userRegions.put((Long)row.get("REGIONID"),(String)row.get("REGIONNAME"));
            }
            CacheManager.getCacheRepository().addToCache(userid+"_USERREGIONS", userRegions, tables);
        }
        return userRegions;
    }
    
   
    
    
    public Long getSiteDepartment(Long deptid) throws Exception {
        Long siteId = null;
        if(deptid == null){
            return siteId;
        }
        DataObject siteObj = getSitesDataObject(deptid);
        if(siteObj.containsTable("SDOrganization")){
            Iterator rows = siteObj.getRows("SDOrganization");
            // Only the first organization row is used. A null deptid returns null without
            // querying.
            if(rows.hasNext()){
                Row row = (Row)rows.next();
                siteId = (Long)row.get("ORG_ID");
            }
        }
        return siteId;
    }
    public Hashtable getUserSiteDepartments(Long userid) throws Exception {
        Hashtable hash = new Hashtable();	
        Vector sites = ServiceDeskUtil.getInstance().getAssociatedSites(userid);
        DataObject dObj = getSiteDeptList(sites.toArray());
        if(dObj.containsTable("DepartmentDefinition")){
            Iterator rows = dObj.getRows("DepartmentDefinition");
            while(rows.hasNext()){
                Row row = (Row)rows.next();
                // Departments with a null DEPTNAME make Hashtable.put throw NullPointerException.
                hash.put((Long)row.get("DEPTID"),(String)row.get("DEPTNAME"));
            }
        }	
        return hash;
    }
    
    
    public DataObject getSitesDataObject(Long deptid) throws Exception {
        SelectQueryImpl sq =  new SelectQueryImpl(Table.getTable("SDOrganization"));
        String[] baseTableColumns = {"ORG_ID"};
        String[] referencedTableColumns = {"SITEID"};
        Join join = new Join("SDOrganization", "SiteDefinition",
                baseTableColumns, referencedTableColumns, 2);
        sq.addJoin(join);
        // A null deptid skips the department join, so every site organization is returned.
        if(deptid != null){
            Join join1 = new Join("SiteDefinition", "DepartmentDefinition",
                    new String[]{"SITEID"}, new String[]{"SITEID"}, 2);
            sq.addJoin(join1);
            Criteria c = new Criteria( Column.getColumn("DepartmentDefinition","DEPTID"),deptid,0);
            sq.setCriteria(c);
        }
        sq.addSelectColumn(Column.getColumn("SDOrganization", "ORG_ID"));
        sq.addSelectColumn(Column.getColumn("SDOrganization", "NAME"));
        DataObject dob = DataAccessUtil.getInstance().get(sq);
        return dob;
    }
    
    public DataObject getSitesDataObjectForAsset(Long assetid) throws Exception {
        SelectQueryImpl sq =  new SelectQueryImpl(Table.getTable("ResourceLocation"));
        String[] baseTableColumns = {"SITEID"};
        String[] referencedTableColumns = {"SITEID"};
        Join join = new Join("ResourceLocation", "SiteDefinition", baseTableColumns, referencedTableColumns,
                2);
        sq.addJoin(join);
        
        String[] siteColumn1 = {"ORG_ID"};
        Join join_SiteDetails = new Join("SiteDefinition","SDOrganization",referencedTableColumns,siteColumn1,2);
        sq.addJoin(join_SiteDetails);
        // A null assetid returns the site organization of every located resource.
        if(assetid != null){
            Criteria c = new Criteria( Column.getColumn("ResourceLocation","RESOURCEID"),assetid,0);
            sq.setCriteria(c);
        }
        sq.addSelectColumn(Column.getColumn("ResourceLocation", "SITEID"));
        sq.addSelectColumn(Column.getColumn("ResourceLocation", "RESOURCEID"));
        sq.addSelectColumn(Column.getColumn("SDOrganization", "*"));
        DataObject dob = DataAccessUtil.getInstance().get(sq);
        return dob;
    }
    
 
    
    /**
     * Returns the asset query for the given criteria along with the location. Result includes columns
     * 
     * Resources.*, ResourceAssociation.*, ResourceOwner.*
     */
    public SelectQueryImpl getSiteAssetsQuery(Object[] siteId, Long ignoreAssetId, Integer noOfResourcesToFetch, String searchText, String selectedElementIds) throws Exception {
        // The query is built here but not run. It selects assets that are not associated yet and
        // not in a disposed or expired state, sorted by name ascending. A null or empty siteId
        // applies no site filter, and a null ignoreAssetId excludes nothing.
        String[] componentId = { "COMPONENTID" };
        SelectQueryImpl sqImpl = new SelectQueryImpl(Table.getTable("Resources"));
        Join join = new Join("Resources", "ComponentDefinition", componentId, componentId, 1);
        sqImpl.addJoin(join);
        String[] resourceId = { "RESOURCEID" };
        Join location = new Join("Resources", "ResourceLocation", resourceId, resourceId, 1);
        sqImpl.addJoin(location);
        String[] componentTypeId = { "COMPONENTTYPEID" };
        Join join_compType = new Join("ComponentDefinition", "ComponentType", componentTypeId, componentTypeId,
                2);
        sqImpl.addJoin(join_compType);
        String[] resourceTypeId = { "RESOURCETYPEID" };
        Join join_resourceType = new Join("ComponentType", "ResourceType", resourceTypeId, resourceTypeId,
                2);
        sqImpl.addJoin(join_resourceType);

        /*Joined tables to exclude Assets already associated.*/
        String[] rId = { "RESOURCEID" };
        // These joins exist only so that the ResourceAssociation.RESOURCEID null check below can
        // drop assets that are already associated.
        Join join_resources = new Join("Resources", "ResourceOwner", rId, rId, 1);
        sqImpl.addJoin(join_resources);
        String[] resourceOwnerId = { "RESOURCEOWNERID" };
        Join join_resourceAssociation = new Join("ResourceOwner", "ResourceAssociation", resourceOwnerId,
                resourceOwnerId, 1);
        sqImpl.addJoin(join_resourceAssociation);

        Criteria criteria = new Criteria(Column.getColumn("ResourceType", "TYPE"), "Asset", 0);
        if (ignoreAssetId != null) {
            criteria = criteria.and(Column.getColumn("Resources", "RESOURCEID"), ignoreAssetId, 1);
        }
        if (siteId != null && siteId.length > 0) {
            criteria = criteria.and(Column.getColumn("ResourceLocation", "SITEID"), siteId, 8);
        }
        if (searchText != null && !"".equals(searchText)) {
            // The search text is wrapped in "*" on both sides so it matches anywhere in the name.
            // Null or empty text adds no condition.
            criteria = criteria.and(new Criteria(Column.getColumn("Resources", "RESOURCENAME"), "*" + searchText + "*",
                    2, false));
        }
        if (selectedElementIds != null && !"".equals(selectedElementIds)) {
            // The ids are split on commas with no trimming, so "1, 2" yields the element " 2".
            criteria = criteria.and(new Criteria(Column.getColumn("Resources", "RESOURCEID"), selectedElementIds.split(","),
                    9));
        }
        /* Exclude Asset already associated*/
        criteria = criteria.and(
                    new Criteria(Column.getColumn("ResourceAssociation", "RESOURCEID"), null, 0));
        
        /*Exclude Expired or Disposed Assets */
        
        criteria = criteria.and(
                new Criteria(Column.getColumn("Resources", "RESOURCESTATEID"),
                        ResourceStateInfoUtil.getInstance().getDisposedAndExpiredStates().toArray(), 9));
        
        if (noOfResourcesToFetch != null) {
            // The range starts at 1 and caps the result at noOfResourcesToFetch rows. Null fetches
            // everything.
            Range range = new Range(1, noOfResourcesToFetch);
            sqImpl.setRange(range);
        }
        sqImpl.setCriteria(criteria);

        // This runs after setCriteria, so nothing later in this method replaces the site
        // restriction it adds.
        if (ServiceDeskUtil.getInstance().isRestrictedAccess()) {
            ServiceDeskUtil.getInstance().addSiteCriteria(sqImpl, null, ServiceDeskUtil.getInstance().getUserId());
        }
        sqImpl.addSelectColumn(Column.getColumn("Resources", "*"));
        sqImpl.addSelectColumn(Column.getColumn("ResourceOwner", "*"));
        sqImpl.addSelectColumn(Column.getColumn("ResourceAssociation", "*"));
        sqImpl.addSortColumn(new SortColumn(Column.getColumn("Resources", "RESOURCENAME"), true));
        return sqImpl;
    }   
    
    
    /**
     * Returns the assets of the given sites that are not yet associated
     * 
     * @param siteId
     *            null or empty applies no site filter
     * @return DataObject containing Resources, ResourceOwner, ResourceAssociation
     * @throws Exception
     */
    public DataObject getSiteAssetList(Object[] siteId, Long ignoreAssetId) throws Exception {
        // Callers get the full unpaged list with no search or selection filter.
        return DataAccessUtil.getInstance().get(getInstance().getSiteAssetsQuery(siteId, ignoreAssetId, null, null, null));
    }
    
}
