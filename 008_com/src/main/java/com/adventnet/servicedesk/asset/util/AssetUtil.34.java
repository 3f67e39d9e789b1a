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
import com.adventnet.servicedesk.ServiceDeskException;
import com.adventnet.servicedesk.cmdb.util.CMDBUtil;
import com.adventnet.servicedesk.common.util.CommonAssetUtil;
import com.adventnet.servicedesk.util.CacheUtil;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

public class AssetUtil {
	
	private static Logger logger;
	
	public static Hashtable getViewNameForAsset(Long compTypeId) throws Exception {
		Hashtable ht = new Hashtable();
		String viewName = null;
		
		// An empty Hashtable comes back when no CI type maps to the component type.
		Criteria cr = new Criteria(Column.getColumn("CIType", "MAPTO"), compTypeId, 0);
		DataObject daob = CMDBUtil.getInstance().getAllCITypes();
		Row ciTypeRow = daob.getRow("CIType", cr);
		if ( ciTypeRow != null ) {
			Long ciTypeId = (Long) ciTypeRow.get("TYPEID");
			viewName = (String)ciTypeRow.get("VIEWNAME");
			Vector parVec = CMDBUtil.getInstance().getParentCITypeIds(ciTypeId, null);
			if( !(parVec.isEmpty()) ){
				// the top-most parent CI type decides the view
				ciTypeId = (Long)parVec.get(parVec.size()-1);
				Criteria typecr = new Criteria(Column.getColumn("CIType", "TYPEID"),ciTypeId, 0);
				viewName =(String) daob.getValue("CIType", "VIEWNAME", typecr);
			}
			// Once a parent exists, the stored id belongs to the top-most parent, not to the type
			// that matched.
			ht.put("ciTypeId", ciTypeId);
			ht.put("viewName", viewName);
		}
		
		return ht;
	}
	
	public Map getProductTypesForCMDB(String category, String type) throws Exception
	{
		List tableNames = new ArrayList();
		tableNames.add("ComponentType");

		// The cache key ignores category and type, so a cached DataObject is used as is and the
		// filters apply only when the query below runs.
		DataObject ptDO = (DataObject)CacheManager.getCacheRepository().getFromCache("PRODUCT_TYPESDO", tableNames, true);

		if(ptDO == null){

			SelectQuery sq = new SelectQueryImpl(new Table("ComponentType"));
			String [] resourceCategoryId= new String []{"RESOURCECATEGORYID"} ;
			Join categoryJoin = new Join("ComponentType","ResourceCategory",resourceCategoryId,resourceCategoryId,1);
			sq.addJoin(categoryJoin);
			String[] resourceTypeId = new String[] { "RESOURCETYPEID" };
			Join typeJoin = new Join("ComponentType", "ResourceType", resourceTypeId, resourceTypeId, 1);
			sq.addJoin(typeJoin);

			Criteria c = null;
			if(category != null){
                c = new Criteria(new Column("ResourceCategory", "CATEGORY"), category, 0);
			}
			if(type != null){
                if(c == null)
                {
                    c = new Criteria(new Column("ResourceType", "TYPE"), type, 0);
                }else{
                    c = c.and(new Criteria(new Column("ResourceType", "TYPE"), type, 0));
                }
			}
			if(c != null){
				sq.setCriteria(c);
			}

			sq.addSelectColumn(new Column("ComponentType", "*"));
			sq.addSortColumn(new SortColumn(new Column("ComponentType", "COMPONENTTYPENAME"), true));

			// The query result is not put back into the cache here.
			ptDO = DataAccessUtil.getInstance().get(sq);
		}

		// A LinkedHashMap keeps rows in the order the DataObject gives them, which for a fresh
		// query is by product type name.
		Map allProductTypes = new LinkedHashMap();
		if(ptDO != null)
		{
			Iterator it = ptDO.getRows("ComponentType");
			while(it.hasNext())
			{
				Row row = (Row)it.next();
				allProductTypes.put((Long)row.get("COMPONENTTYPEID"), (String)row.get("COMPONENTTYPENAME"));
			}
		}
		return allProductTypes;
	}

	public DataObject getUserRegionsAsDo(Long userid) throws Exception
	{
		DataObject orgDO = null;
		List tableNames = new ArrayList(3);
		tableNames.add("UserSiteMapping");
		tableNames.add("SDOrganization");
		tableNames.add("RegionDefinition");
		// Cached per user, so one user's site restrictions never feed another user's regions.
		orgDO = (DataObject)(CacheManager.getCacheRepository().getFromCache(userid+ "_USERREGIONSDO", tableNames, true));
		if(orgDO == null)
		{
			Object[] sites = null;
            if(ServiceDeskUtil.getInstance().isRestrictedAccess())
            {
			Map keyMap = getUserSites(userid);
			// The site filter applies only under restricted access; with no sites found, every
			// region is returned.
			sites = keyMap.keySet().toArray();
            }
			SelectQueryImpl sq = new SelectQueryImpl(Table.getTable("RegionDefinition"));
	
			String[] regId = { "REGIONID" };
			Join join = new Join("RegionDefinition", "SiteDefinition", regId, regId, 1);
			sq.addJoin(join);
	
			sq.addSelectColumn(Column.getColumn("RegionDefinition", "REGIONID"));
			Column col = Column.getColumn("RegionDefinition", "REGIONNAME");
			// The join gives one row per site; grouping by REGIONID with MAX on the name folds
			// these into one row per region.
			col = col.maximum();
			col.setColumnName("REGIONNAME");
			// The alias keeps the aggregated column readable as REGIONNAME.
			col.setColumnAlias("REGIONNAME");
			col.setTableAlias("RegionDefinition");
			sq.addSelectColumn(col);
			if (sites != null && sites.length > 0) {
				Criteria c = new Criteria(Column.getColumn("SiteDefinition", "SITEID"), sites, 8);
				sq.setCriteria(c);
			}
	
			List list = new ArrayList(1);
			list.add(Column.getColumn("RegionDefinition", "REGIONID"));
			GroupByClause gbc = new GroupByClause(list);
			sq.setGroupByClause(gbc);
	
	                orgDO = DataAccessUtil.getInstance().get(sq);
			CacheManager.getCacheRepository().addToCache(userid+"_USERREGIONSDO",orgDO,tableNames);
		}
		return orgDO;
	}

	public Long getDeptIdForImport(String deptName, String siteName) throws Exception
	{
		Long deptId = null;
		logger.log(Level.INFO, "the deptName==" + deptName + "=siteName=" + siteName);
		// A null or blank department name returns null and creates nothing.
		if (deptName != null && !"".equals(deptName.trim())) {
			deptId = AssetUtil.getInstance().getDepartmentId(deptName, siteName);
			Long siteId = null;
			siteId = AssetUtil.getInstance().getSiteId(siteName);
			logger.log(Level.INFO, "site Id {0}", siteId);
			if (deptId == null) {
				if (siteId == null) {
					// create site 
					DataObject siteDO = ResourcesUtil.getInstance().constructDataObject();
					Row sdOrgRow = new Row("SDOrganization");
					sdOrgRow.set("NAME", siteName);
					sdOrgRow.set("CREATEDTIME", new Long(System.currentTimeMillis()));
					siteDO.addRow(sdOrgRow);
					Row siteDefRow = new Row("SiteDefinition");
					// The site row takes its SITEID from the new organization row, so both rows
					// are added in one DataObject.
					siteDefRow.set("SITEID", sdOrgRow.get("ORG_ID"));
					siteDO.addRow(siteDefRow);
					logger.log(Level.INFO, "before site do:: {0}", siteDO);
					DataObject newsiteDO = ResourcesUtil.getInstance().add(siteDO);
					logger.log(Level.INFO, "after site do:: {0}", newsiteDO);
					Row newSiteRow = newsiteDO.getFirstRow("SiteDefinition");
					siteId = (Long) newSiteRow.get("SITEID");
				}
				// create Department if not exists
				DataObject deptDO = ResourcesUtil.getInstance().constructDataObject();
				Row deptRow = new Row("DepartmentDefinition");
				deptRow.set("DEPTNAME", deptName);
				deptRow.set("SITEID", siteId);
				deptDO.addRow(deptRow);
				DataObject newDeptDO = ResourcesUtil.getInstance().add(deptDO);
				Row newDeptRow = newDeptDO.getFirstRow("DepartmentDefinition");
				deptId = (Long) newDeptRow.get("DEPTID");
			}
		}
		return deptId;
	}
	
	public DataObject checkLicenseAndaddWorkstation(DataObject dObject) throws Exception {
		ConcurrentHashMap licenseProps = ServiceDeskUtil.getInstance().getLicenseProperties();		
		String allowedWS = (String) licenseProps.get("NoOfDevices");
		// Any casing of "unlimited" skips the count check; any other value must parse as a long or
		// the parse throws.
		if(!allowedWS.equalsIgnoreCase("unlimited")) {
			long allowedWSCount = Long.parseLong(allowedWS);
			long wsCount = getWorkstationCount();
			// The check uses <=, so adding is refused once the count reaches the limit: with a
			// limit of 50 and 50 workstations, this throws error code 18021.
			if(allowedWSCount<=wsCount) { 
				ServiceDeskException sde = new ServiceDeskException("Your license type does not allow you to add or discover more than "+allowedWSCount+" Workstations.");
				sde.setErrorCode(18021);
				throw sde;
			}
		}
		logger.log(Level.FINE, "Going to add workstation : {0}", dObject);
		// The DataObject comes back unchanged; this method only checks the limit and adds nothing
		// itself.
		return dObject;
	}
	
	public Long getComponentTypeId(Long componentId) throws Exception {
		Long componentTypeId = null;
		DataObject compDefDO = getAllProducts();
		// Returns null for a null id or a component not in the product list.
		if(compDefDO !=null && componentId != null) {
			Criteria compDefCriteria = new Criteria(new Column("ComponentDefinition","COMPONENTID"), componentId, 0);
			Row compDefRow = compDefDO.getRow("ComponentDefinition", compDefCriteria);
			if(compDefRow != null) {
				componentTypeId = (Long) compDefRow.get("COMPONENTTYPEID");
			}
		}
		return componentTypeId;
	}

	public DataObject getAllProducts() throws Exception{
		return CommonAssetUtil.getInstance().getAllProducts();
	}
	/*Caching DiscoveryRules DO object*/
	public DataObject getAllDiscoveryRules() throws Exception{
		List tableList = new ArrayList();
		tableList.add("DiscoveryRules");
		DataObject discoveryRulesDO=(DataObject)CacheUtil.getFromCache("DISCOVERYRULES",tableList,true);
		if(discoveryRulesDO ==null){
			discoveryRulesDO=DataAccessUtil.getInstance().get("DiscoveryRules",(Criteria)null);
			// A null result is not cached, so the next call queries again.
			if(discoveryRulesDO !=null){
				CacheUtil.addToCache("DISCOVERYRULES",discoveryRulesDO,tableList);
			}
		}
		return discoveryRulesDO;
	}
	
	public DataObject getAllSoftware() throws Exception{
		return CommonAssetUtil.getInstance().getAllSoftware();
	}
	
}
