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
import com.adventnet.servicedesk.asset.discovery.NodeDiscovery;
import com.adventnet.servicedesk.common.util.CommonAssetUtil;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

public class AssetUtil {
    private DBUtilities dbUtils;
    
    private static Logger logger;
    
    /**
     * Returns resource id mapped to name for the site assets query, in query order.
     */
    public Map getSiteAssetListToSelect(Object[] siteId, Long ignoreAssetId, Integer noOfSitesToFetch, String searchText, String selectedElementIds) throws Exception {
        Map assets = new LinkedHashMap();
        DataObject assetDO = (DataObject) DataAccessUtil.getInstance().get(getInstance().getSiteAssetsQuery(siteId, ignoreAssetId, noOfSitesToFetch, searchText, selectedElementIds));
        
        if(assetDO != null){
            Iterator it = assetDO.getRows("Resources");
            while(it.hasNext()){
                Row row = (Row)it.next();
                // Rows whose name is empty or only whitespace are dropped. The LinkedHashMap keeps
                // the query's row order for display.
                if(!("".equals(((String)row.get("RESOURCENAME")).trim()))){
                    assets.put((Long)row.get("RESOURCEID"),(String)row.get("RESOURCENAME"));
                }
            }
        }
        return assets;
    }

    
    public Long getResourceSite(Long resourceId) throws Exception{
        return (Long)getResultObject("ResourceLocation","SITEID","RESOURCEID",resourceId);
    }

    public HashMap getSiteDeptList(Long userId) throws Exception {
        return getSiteDeptList(userId, null);
    }

    /**
     * With siteId given, only that site is used instead of the user's associated sites.
     */
    public HashMap getSiteDeptList(Long userId, Long siteId) throws Exception {
        Vector sites = null;
        DataObject dObj = null;
        if (userId != null) {
            if (siteId == null) {
                sites = ServiceDeskUtil.getInstance().getAssociatedSites(userId);
            }
            else {
                sites = new Vector(1);
                sites.add(siteId);
            }
            if(!ServiceDeskUtil.getInstance().isAssetBuild()){
                // Adding a null entry makes the array at least two long, so the multi-value branch
                // of getSiteCriteriaForDepartment is used and the null entry rides along with the
                // site ids. If the user has no associated sites, the array is just one null, and
                // no site filter is applied.
                sites.add(null);
            }
            dObj = getSiteDeptList(sites.toArray());
        }
        else {
            // A null userId means no site restriction at all.
            dObj = getSiteDeptList((Object[])null);
        }
        HashMap hash = new LinkedHashMap();
        if (dObj.containsTable("DepartmentDefinition")) {
            Map allsites = getAllSites();
            Iterator it = dObj.getRows("DepartmentDefinition");
            while (it.hasNext()) {
                Row row = (Row) it.next();
                // The label is the department name, with ", site" appended when the site is among
                // the active sites. For example, department "HR" in site "North" gives "HR,
                // North". Departments with no site or an inactive site show the name alone.
                hash.put((Long) row.get("DEPTID"), (allsites.get((Long) row.get("SITEID")) == null ? (String)row.get("DEPTNAME") : row.get("DEPTNAME") + ", " + allsites.get((Long) row.get("SITEID"))));
            }
        }
        return hash;
    }
    
    public DataObject getSiteDeptList(Object[] siteID) throws Exception {
        SelectQueryImpl sq = new SelectQueryImpl(Table.getTable("DepartmentDefinition"));
        sq.addSelectColumn(Column.getColumn("DepartmentDefinition", "DEPTID"));
        sq.addSelectColumn(Column.getColumn("DepartmentDefinition", "DEPTNAME"));
        sq.addSelectColumn(Column.getColumn("DepartmentDefinition", "SITEID"));
        sq.addSortColumn(new SortColumn(Column.getColumn("DepartmentDefinition", "DEPTNAME"), true));
        Criteria c = getSiteCriteriaForDepartment(siteID);
        sq.setCriteria(c);
        return (DataObject) DataAccessUtil.getInstance().get(sq);
    }
    
    protected Criteria getSiteCriteriaForDepartment(Object[] siteID) throws Exception {
        Criteria c = null;

        // A single id filters by equality only when it is a positive Long. A null, zero or
        // negative id, a null array or an empty array leaves the site clause out, so departments
        // from every site qualify.
        if (siteID != null && siteID.length == 1) {
            if (siteID[0] != null && (Long) siteID[0] > 0) {
                c = new Criteria(Column.getColumn("DepartmentDefinition", "SITEID"), siteID[0], 0);
            }
        }
        else if (siteID != null && siteID.length > 1) {
            c = new Criteria(Column.getColumn("DepartmentDefinition", "SITEID"), siteID, 8);
        }

        // A non-admin user who has restricted site access but may see resources outside any site
        // also gets departments with no site.
        if ( !ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin") && 
              ServiceDeskUtil.getInstance().isUserContainsRole("Restrict site access") && 
              ServiceDeskUtil.getInstance().isUserContainsRole("Resources not in any site")) {
            if (c != null) {
                c = c.or(new Criteria(Column.getColumn("DepartmentDefinition", "SITEID"), null,
                        0));
            }
            else {
                c = new Criteria(Column.getColumn("DepartmentDefinition", "SITEID"), null,
                        0);
            }
        }

        // Exclude deleted departments from the list.
        if (c == null) {
            c = new Criteria(Column.getColumn("DepartmentDefinition", "ISDELETED"), false,
                    0);
        }
        else {
            // The deleted filter is ANDed on last so it covers every site clause built above,
            // including the null-site alternative. If it were added before that OR, deleted
            // departments with no site would be listed again.
            c = c.and(Column.getColumn("DepartmentDefinition", "ISDELETED"), false,
                    0);
        }
        return c;
    }

    public Map getUserSites(Long userid) throws Exception {
        return ServiceDeskUtil.getInstance().getUserSites(userid);        
    }
    
    /**
     * Returns the user's default site id, or -1 when none is found.
     */
    public Long getUserSite(Long userid) throws Exception
    {
	List tableNames = new ArrayList(4);
        tableNames.add("DepartmentDefinition");
        tableNames.add("SiteDefinition");
        tableNames.add("SDOrganization");
        tableNames.add("UserDepartment");
        // The cache entry is keyed per user and registered against these four tables.
        Long siteId = (Long) CacheManager.getCacheRepository().getFromCache(userid+"_DEFSITE", tableNames, true);
        // A cached -1 counts as a miss, so a user with no site is looked up again on every call
        // rather than being served from the cache.
        if(siteId==null || siteId.longValue()==-1)
        {
		// This stays -1 when the user belongs to no department with a site, and that -1 is what
		// gets cached and returned.
		siteId = new Long(-1);
		SelectQueryImpl sq = new SelectQueryImpl(Table.getTable("UserDepartment"));
		String[] baseCol1 = {"DEPTID"};
		Join join1 = new Join("UserDepartment","DepartmentDefinition",baseCol1,baseCol1,2);
		sq.addJoin(join1);
		String [] baseCol2 = {"SITEID"};
		Join join2 = new Join("DepartmentDefinition","SiteDefinition",baseCol2,baseCol2,2);
		sq.addJoin(join2);
		Criteria c = new Criteria(Column.getColumn("UserDepartment","USERID"),userid,0);
		sq.setCriteria(c);
		// Several department rows can match; only the first SiteDefinition row is used. The query
		// has no sort, so with more than one site the pick is not fixed.
		sq.addSelectColumn(Column.getColumn("SiteDefinition","*"));
		DataObject orgDO = (DataObject) DataAccessUtil.getInstance().get(sq);
		Iterator it = orgDO.getRows("SiteDefinition");
		if(it.hasNext())
		{
			Row row = (Row)it.next();
			siteId = (Long) row.get("SITEID");
		}
		CacheManager.getCacheRepository().addToCache(userid+"_DEFSITE", siteId, tableNames);
	}
	return siteId;
    }

    
    public Map getAllSites() throws Exception {
        return (ServiceDeskUtil.getInstance()).getAllActiveSites();
    }

    public String getAssetName(Long assetID) throws Exception {
        String name = null;
        name = (String) dbUtils.getResultObject("Resources", new Criteria(Column.getColumn("Resources", "RESOURCEID"), assetID, 0), "RESOURCENAME");
        return name;
    }
    
    public String getWorkstationName(Long wsID) throws Exception{
        String name = null;
        name = (String)dbUtils.getResultObject("Resources",new Criteria(Column.getColumn("Resources", "RESOURCEID"), wsID, 0),"RESOURCENAME");
        return name;
    }
    
    public boolean isValidIp(String ip) {
        boolean correctFormat = ip.matches("^[\\d]{1,3}\\.[\\d]{1,3}\\.[\\d]{1,3}\\.[\\d]{1,3}$");
        if (correctFormat) {
            boolean validIp = true;
            String[] values = ip.split("\\.");
            for (int k = 0; k < values.length; k++) {
                short v = Short.valueOf(values[k]).shortValue();
                if (v < 0 || v > 255) {
                    validIp = false;
                    break;
                }
            }
            return validIp;
        }
        return false;
    }

    public Long getWorkstationId(String wsName) throws Exception {
        return getWorkstationId(wsName, null);
    }
    
    public Long getWorkstationId(String wsName, String siteId) throws Exception{
        return getWorkstationId(wsName,siteId,Boolean.TRUE);
    }
    
    /**
     * Exact name lookup first. The name-based fallbacks run only when toBePinged is true.
     */
    public Long getWorkstationId(String wsName,String siteId,Boolean toBePinged) throws Exception {
        Long wsId = null;

        if (wsName != null) {
            wsName = wsName.trim();
        }

        wsId = (Long)dbUtils.getResultObject("SystemInfo", new Criteria(Column.getColumn("SystemInfo","WORKSTATIONNAME"), wsName, 0, false), "WORKSTATIONID");
        
        // Not found by exact name: try the short host name, a domain-qualified match, or the IP's host name.
        if (wsId == null && toBePinged) {
            try {
                // An IP is resolved to a host name. A dotted name is cut to its first label, so
                // "pc01.corp.local" becomes "pc01". A bare name is retried with ".*" appended.
                if (!isValidIp(wsName)) {
                    if (wsName.contains(".")) {
                        StringTokenizer st = new StringTokenizer(wsName, ".");
                        if (st.hasMoreTokens()) {
                            String simpleName = (String) st.nextElement();
                            simpleName = simpleName.trim();
                            wsId = (Long)dbUtils.getResultObject("SystemInfo", new Criteria(Column.getColumn("SystemInfo","WORKSTATIONNAME"), simpleName, 0, false), "WORKSTATIONID");
                        }
                    }
                    else {
                        String fqdn = wsName + ".*";                        
                        wsId = (Long)dbUtils.getResultObject("SystemInfo", new Criteria(Column.getColumn("SystemInfo","WORKSTATIONNAME"), fqdn, 2, false), "WORKSTATIONID");
                    }
                }
                else {
                    InetAddress ip = InetAddress.getByName(wsName);
                    // InetAddress.getHostName returns the address text itself when reverse lookup
                    // fails, so the lookup then uses the IP string.
                    String tmpWS = ip.getHostName();
                    logger.log(Level.INFO, "Canonical name of the IP " + wsName + " is " + tmpWS);
                    wsId = (Long) dbUtils.getResultObject("SystemInfo", new Criteria(Column.getColumn("SystemInfo","WORKSTATIONNAME"), tmpWS, 0), "WORKSTATIONID");
                }
            }
            catch (Exception e) {
                logger.log(Level.SEVERE, "Exception while get FQDN from host name: " + e.getMessage());
                wsId = null;
            }
        }
        return wsId;
    }
    
    public Long getResourceIdForScan(String resName,String siteId,Boolean toBePinged) throws Exception {
        Long resId = null;

        if (resName != null) {
            resName = resName.trim();
        }

        resId = (Long)dbUtils.getResultObject("Resources", new Criteria(Column.getColumn("Resources","RESOURCENAME"), resName, 0, false), "RESOURCEID");
        
        // Not found by exact name: try the short host name, a domain-qualified match, or the IP's host name.
        if (resId == null && toBePinged) {
            try {
                // This uses the same fallback rules as getWorkstationId, applied to
                // Resources.RESOURCENAME instead of SystemInfo.
                if (!isValidIp(resName)) {
                    if (resName.contains(".")) {
                        StringTokenizer st = new StringTokenizer(resName, ".");
                        if (st.hasMoreTokens()) {
                            String simpleName = (String) st.nextElement();
                            simpleName = simpleName.trim();
                            resId = (Long)dbUtils.getResultObject("Resources", new Criteria(Column.getColumn("Resources","RESOURCENAME"), simpleName, 0, false), "RESOURCEID");
                        }
                    }
                    else {
                        String fqdn = resName + ".*";                        
                        resId = (Long)dbUtils.getResultObject("Resources", new Criteria(Column.getColumn("Resources","RESOURCENAME"), fqdn, 2, false), "RESOURCEID");
                    }
                }
                else {
                    InetAddress ip = InetAddress.getByName(resName);
                    String tmpWS = ip.getHostName();
                    logger.log(Level.INFO, "Canonical name of the IP " + resName + " is " + tmpWS);
                    resId = (Long) dbUtils.getResultObject("Resources", new Criteria(Column.getColumn("Resources","RESOURCENAME"), tmpWS, 0), "RESOURCEID");
                }
            }
            catch (Exception e) {
                logger.log(Level.SEVERE, "Exception while get FQDN from host name: " + e.getMessage());
                resId = null;
            }
        }
        return resId;
    }
    public HashMap getAllVendor() throws Exception {
        return CommonAssetUtil.getInstance().getAllVendor();
    }
    public HashMap getAllWSModel() throws Exception {
        return getAllWSModel(false);
    }
    public HashMap getAllWSModel(boolean addProductId) throws Exception {
        List tableNames = new ArrayList(2);
        tableNames.add("ComponentDefinition");
        // The raw DataObject is cached rather than the map, so both key modes are built from the
        // same cached rows.
        DataObject orgDO = (DataObject) CacheManager.getCacheRepository().getFromCache("ALLWSMODELS",tableNames,true);
        if(orgDO == null)
        {
            SelectQueryImpl sq = new SelectQueryImpl(Table.getTable("ComponentDefinition"));
            String [] componentTypeId = {"COMPONENTTYPEID"};        
            Join j1 = new Join("ComponentDefinition","ComponentType",componentTypeId,componentTypeId,1);
            sq.addJoin(j1);
            Criteria c = new Criteria(Column.getColumn("ComponentType","COMPONENTTYPENAME"),getEditedProductType("Workstation"),0);
            sq.setCriteria(c);
            sq.addSelectColumn(Column.getColumn("ComponentDefinition","COMPONENTID"));
            sq.addSelectColumn(Column.getColumn("ComponentDefinition","COMPONENTNAME"));
            sq.addSelectColumn(Column.getColumn("ComponentDefinition","MANUFACTURERNAME"));
            sq.addSortColumn(new SortColumn(Column.getColumn("ComponentDefinition","COMPONENTNAME"), true));
            orgDO = (DataObject) DataAccessUtil.getInstance().get(sq);
            CacheManager.getCacheRepository().addToCache("ALLWSMODELS",orgDO, tableNames);
        }
        HashMap hash = new LinkedHashMap(); 
        Iterator it = orgDO.getRows("ComponentDefinition");
        while (it.hasNext()) {
            Row row = (Row) it.next();
            if(addProductId){
                hash.put((Long)row.get("COMPONENTID"),(String)row.get("COMPONENTNAME"));
            }
            else{
                String manufacturer = null;
                if(row.get("MANUFACTURERNAME") != null){
                    manufacturer = (String)row.get("MANUFACTURERNAME");
                }
                else{
                    manufacturer = "-";
                }
                // Keyed by model name, so two components with the same name collapse into one
                // entry and the later row wins. A missing manufacturer is shown as "-".
                hash.put((String)row.get("COMPONENTNAME"),manufacturer);
            }
        }
        return hash;
    }
    public HashMap getAllWSAndServerModel() throws Exception {
        List tableNames = new ArrayList(2);
        tableNames.add("ComponentDefinition");
        // Unlike getAllWSModel, the finished map itself is cached under its own key.
        HashMap hash = (HashMap) CacheManager.getCacheRepository().getFromCache("ALLWSANDSERVERMODELS",tableNames,true);
        if(hash == null)
        {   
            hash = new LinkedHashMap(); 
            SelectQueryImpl sq = new SelectQueryImpl(new Table("ComponentDefinition"));
            String [] componentTypeId = {"COMPONENTTYPEID"};        
            Join j1 = new Join("ComponentDefinition","ComponentType",componentTypeId,componentTypeId,1);
            sq.addJoin(j1);
            Criteria c = new Criteria(Column.getColumn("ComponentType","COMPONENTTYPENAME"),getEditedProductType("Server"),0);
            // Server and workstation models are merged into one map keyed by name. A name present
            // in both types keeps only one manufacturer.
            c = c.or(new Criteria(Column.getColumn("ComponentType", "COMPONENTTYPENAME"), getEditedProductType("Workstation"), 0));
            sq.setCriteria(c);
            sq.addSelectColumn(Column.getColumn("ComponentDefinition","COMPONENTID"));
            sq.addSelectColumn(Column.getColumn("ComponentDefinition","COMPONENTNAME"));
            sq.addSelectColumn(Column.getColumn("ComponentDefinition","MANUFACTURERNAME"));
            sq.addSortColumn(new SortColumn(Column.getColumn("ComponentDefinition","COMPONENTNAME"), true));
            DataObject orgDO = (DataObject) DataAccessUtil.getInstance().get(sq);
            Iterator it = orgDO.getRows("ComponentDefinition");
            while (it.hasNext()) {
                Row row = (Row) it.next();
                String manufacturer = null;
                if(row.get("MANUFACTURERNAME") != null){
                    manufacturer = (String)row.get("MANUFACTURERNAME");
                }
                else{
                    manufacturer = "-";
                }
                hash.put((String)row.get("COMPONENTNAME"),manufacturer);
            }
            CacheManager.getCacheRepository().addToCache("ALLWSANDSERVERMODELS", hash, tableNames);
        }
        return hash;
    }
    public DataObject getAssets(Criteria c) throws Exception {
        SelectQuery sq = new SelectQueryImpl(Table.getTable("Resources"));
        sq.addSelectColumn(Column.getColumn("Resources", "RESOURCEID"));
        sq.addSelectColumn(Column.getColumn("Resources", "RESOURCENAME"));
        sq.addSelectColumn(Column.getColumn("ResourceOwner", "RESOURCEID"));
        sq.addSelectColumn(Column.getColumn("ResourceOwner", "RESOURCEOWNERID"));
        sq.addSelectColumn(Column.getColumn("ResourceAssociation", "RESOURCEOWNERID"));
        sq.addSelectColumn(Column.getColumn("ResourceAssociation", "ASSTTORESOURCEID"));
        // A null criteria returns every resource. The criteria may refer to columns of the joined
        // ResourceOwner and ResourceAssociation tables.
        if (c != null) {
            sq.setCriteria(c);
        }
        String[] resource = { "RESOURCEID" };
        Join j1 = new Join("Resources", "ResourceOwner", resource, resource, 1);
        sq.addJoin(j1);
        String [] base = {"RESOURCEOWNERID"};
        String [] derived = {"RESOURCEOWNERID"};
        Join j2 = new Join("ResourceOwner","ResourceAssociation",base,derived,1);
        sq.addJoin(j2);
        logger.log(Level.FINE, "SelectQuery for fetching Asset details : {0}", sq);
        DataObject dO = DataAccessUtil.getInstance().get(sq);
        return dO;
    }
    public DataObject getDataForTables(Long wsId, String[] tableNames) throws Exception {

        SelectQuery sq = new SelectQueryImpl(Table.getTable("SystemInfo"));
        Criteria c = new Criteria(Column.getColumn("SystemInfo", "WORKSTATIONID"), wsId, 0);
        sq.setCriteria(c);
        sq.addSelectColumn(Column.getColumn("SystemInfo", "*"));

        String[] baseTableColumns = { "WORKSTATIONID" };
        String[] refTableColumns = { "WORKSTATIONID" };
        // Every listed table must have a WORKSTATIONID column to join on. An empty array fetches
        // only the SystemInfo row.
        for (int i = 0; i < tableNames.length; i++) {
            Join join = new Join("SystemInfo", tableNames[i], baseTableColumns, refTableColumns, 1);
            sq.addJoin(join);
            sq.addSelectColumn(Column.getColumn(tableNames[i], "*"));
        }

        DataObject systemData = (DataObject) DataAccessUtil.getInstance().get(sq);

        logger.log(Level.FINE, "DO to be returned for id : {0} : {1}", new Object[] { wsId, systemData });

        return systemData;

    }
    public boolean isNodeAlreadyDiscovered(String nodeName) throws Exception{
        return NodeDiscovery.getInstance().isNodeAlreadyDiscovered(nodeName);
    }
    public boolean isNetworkAlreadyDiscovered(String networkName) throws Exception{
        return NodeDiscovery.getInstance().isNetworkAlreadyDiscovered(networkName);
    }
}
