package com.adventnet.servicedesk.asset.util;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Query;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.cache.CacheManager;
import com.adventnet.servicedesk.common.util.CommonAssetUtil;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Asset helpers for network and domain scan configuration, audit history and software license
 * availability.
 */
public class AssetUtil {

	private static Logger logger;

	public DataObject getNetworkInfo() throws Exception{
		List tableNames  = new ArrayList();
		tableNames.add("DiscoveryConfiguration");
		DataObject nwDO  = (DataObject)CacheManager.getCacheRepository().getFromCache("NETWORKS_CONF",tableNames,true);
		if(nwDO == null){
			SelectQuery sq = new SelectQueryImpl(Table.getTable("DiscoveryConfiguration"));    
			sq.addSelectColumn(Column.getColumn("DiscoveryConfiguration",  "*"));		
			nwDO = DataAccessUtil.getInstance().get(sq);
			// Only a result holding DiscoveryConfiguration rows is cached, so with no networks
			// configured every call queries the database again.
			if(nwDO.containsTable("DiscoveryConfiguration"))
				CacheManager.getCacheRepository().addToCache("NETWORKS_CONF",nwDO,tableNames);
		}			 
		return nwDO;
	}//end of getNetworkInfo()
	public DataObject getNetworkInfo(Long id) throws Exception{
		DataObject nwDO = getNetworkInfo();
		Criteria c = new Criteria(Column.getColumn("DiscoveryConfiguration","NETWORKID"),id,0);
		Row dcRow = nwDO.getRow("DiscoveryConfiguration",c);
		List tableNames  = new ArrayList();
		tableNames.add("DiscoveryConfiguration");
		// Returns a data object holding only the matching row, taken from the shared cached
		// object.
		DataObject dObject = nwDO.getDataObject(tableNames,dcRow);
		logger.log(Level.FINE,"Details of the network : {0}", dObject);
		return dObject;
	}//end of getNetworkInfo(Long id)
	
	public DataObject getNetworkInfo(String netAdd) throws Exception{
		DataObject nwDO = getNetworkInfo();
		// The same lookup as by id, but matched on NETWORKADDRESS with a different comparison.
		Criteria c = new Criteria(Column.getColumn("DiscoveryConfiguration","NETWORKADDRESS"),netAdd,2);
		Row dcRow = nwDO.getRow("DiscoveryConfiguration",c);
		List tableNames  = new ArrayList();
		tableNames.add("DiscoveryConfiguration");
		DataObject dObject = nwDO.getDataObject(tableNames,dcRow);
		logger.log(Level.FINE,"Details of the network : {0}", dObject);		
		return dObject;
	}//end of getNetworkInfo(String netAdd)
	public void deleteDomains(List list) throws Exception{		
		if (list != null && list.size() != 0){
			Criteria c = null;
			for(int i = 0; i != list.size(); i++){
				Long domainId = (Long)list.get(i);
				Criteria c1 = new Criteria(Column.getColumn("DomainInfo","DOMAINID"), domainId , 0);
				if (c == null)
					c = c1;
				else
					c = c.or(c1);
				// A log entry is written for each id before the delete runs, so entries exist even
				// if the delete throws. Elements must be Long.
				ServiceDeskUtil.getInstance().populateSystemLog("Admin","Windows Domain Scan",
				"Windows domain scan Id :"+domainId+" deleted.","",2,3);
			}
			// All ids are ORed into one criteria so the rows go in a single delete call. A null or
			// empty list does nothing.
			ResourcesUtil.getInstance().delete(c);
		}//end of if
	}//end of deleteDomains(List list)

	/**
	 * Same pattern as deleteDomains, applied to DiscoveryConfiguration rows by NETWORKID.
	 */
	public void deleteNetworks(List list) throws Exception{		
		if (list != null && list.size() != 0){
			Criteria c = null;
			for(int i = 0; i != list.size(); i++){
				Long networkId = (Long)list.get(i);
				Criteria c1 = new Criteria(Column.getColumn("DiscoveryConfiguration","NETWORKID"), networkId , 0);
				if (c == null)
					c = c1;
				else
					c = c.or(c1);
				ServiceDeskUtil.getInstance().populateSystemLog("Admin","Network Scan",("Deleted the network scan, NetworkID: "+networkId),"",2,3);
			}
			ResourcesUtil.getInstance().delete(c);
		}//end of if
	}//end of deleteNetworks(List list)
	/**
	 * Gets the Complete Audit History for the Asset (including HW and SW audit)
	 * startIndex should start from 1.
	 * 1 - 15, 16- 30, 31- 45 etc.
	 */
	public DataObject getCompleteAuditHistory(int startIndex , Long wsId) throws Exception{
		String tableName = "AuditHistory";
		String hwTableName = "HwAuditHistory";
		SelectQuery sq = new SelectQueryImpl(Table.getTable(tableName));
		// Pages hold 15 rows and startIndex is 1-based, so page three starts at 31.
		Range range = new Range(startIndex, 15);
		sq.setRange(range);
		sq.addSelectColumn(Column.getColumn(tableName, "*"));
		sq.addSortColumn(new SortColumn(Column.getColumn(tableName, "AUDITID"), false));
		Criteria c = new Criteria(Column.getColumn(tableName, "WORKSTATIONID"),wsId, 0);
		sq.setCriteria(c);
		logger.log(Level.FINE, "History Audit SelectQuery ==> "+ RelationalAPI.getInstance().getSelectSQL(sq));
		DataObject dObject =  DataAccessUtil.getInstance().get(sq);
		List auditIds = new ArrayList();
		if (dObject.containsTable("AuditHistory")){
			Iterator auditHistoryRows = dObject.getRows("AuditHistory");
			while(auditHistoryRows.hasNext()){
				Row auditHistoryRow = (Row)auditHistoryRows.next();
				Long auditId = (Long)auditHistoryRow.get("AUDITID");
				auditIds.add(auditId);
			}
			// Hardware and software history are fetched only for the audit ids on this page, so
			// the children match the parent rows. With no parent rows, both queries are skipped.
			sq = new SelectQueryImpl(Table.getTable("HwAuditHistory"));
			sq.addSelectColumn(Column.getColumn("HwAuditHistory", "*"));
			sq.addSortColumn(new SortColumn(Column.getColumn(hwTableName, "TABLENAME"), true));
			c = new Criteria(Column.getColumn("HwAuditHistory", "AUDITID"), auditIds.toArray(), 8);
			sq.setCriteria(c);
			DataObject hwdObject = DataAccessUtil.getInstance().get(sq);
			// merge adds the child rows to the same data object that is returned.
			dObject.merge(hwdObject);
			sq = new SelectQueryImpl(Table.getTable("SwAuditHistory"));
			sq.addSelectColumn(Column.getColumn("SwAuditHistory", "*"));
			sq.addSelectColumn(Column.getColumn("SoftwareList", "*"));
			String[] base = {"SOFTWAREID"};
			String[] derived = {"SOFTWAREID"};
			Join j2 = new Join("SwAuditHistory","SoftwareList",base,derived,1);
			sq.addJoin(j2);
			sq.addSortColumn(new SortColumn(Column.getColumn("SwAuditHistory", "OPERATION"), false));
			c = new Criteria(Column.getColumn("SwAuditHistory", "AUDITID"), auditIds.toArray(), 8);
			sq.setCriteria(c);
			DataObject swdObject = DataAccessUtil.getInstance().get(sq);
			dObject.merge(swdObject);  
		}
		logger.log(Level.INFO, "@@@@@@@@@@@@@@@@@@@@@@@@@@ Audit DataObject - "+dObject);
		return dObject;
	}//end of getCompleteAuditHistory(int startIndex , Long wsId)
	
	/**
	 * Gets the list of available license keys for this software and site
	 */
	public List getAvailableSoftwareLicenses(Long swId , Long selectedSiteId) throws Exception {
		return getAvailableSoftwareLicenses(swId,selectedSiteId,null);
	}
	
	/**
	 * Gets the list of available license keys for this software and site
	 * or
	 * Gets the available count, if it is a standard license
	 * @param selectedLicenseId if it is not null, then get the available count if it is a standard license
	 */
	public List getAvailableSoftwareLicenses(Long swId , Long selectedSiteId, Long selectedLicenseId) throws Exception {
		List licensesList = new ArrayList();
		SelectQuery sq = null;
		// With a license id, the query starts from SoftwareLicenses and is filtered by that id.
		// Otherwise it reaches the licenses from SoftwareList through the component and resource
		// joins and is filtered by software id.
		if (selectedLicenseId != null) {
			sq = new SelectQueryImpl(Table.getTable("SoftwareLicenses"));			
		}
		else {
			//Creation of SelectQuery for generating the SelectQuery
			sq = new SelectQueryImpl(Table.getTable("SoftwareList"));

			String[] softwareId = {"SOFTWAREID"};
			Join j_swGM= new Join("SoftwareList","ComponentDefinitionSoftware",softwareId,softwareId,1);
			sq.addJoin(j_swGM);

			String[] componentId = {"COMPONENTID"};
			Join j3 = new Join("ComponentDefinitionSoftware","Resources",componentId,componentId,1);
			sq.addJoin(j3);

			String[] resourceId = {"RESOURCEID"};
			Join j_resource= new Join("Resources","SoftwareLicenses",resourceId,resourceId,1);
			sq.addJoin(j_resource);
		}
		
		String[] licenseTypeId = {"LICENSETYPEID"};
		Join ltype= new Join("SoftwareLicenses","SoftwareLicenseTypes",licenseTypeId,licenseTypeId,1);
		sq.addJoin(ltype);
		String[] trackbyId = {"TRACKBYID"};
		Join track= new Join("SoftwareLicenseTypes","SoftwareComplianceTracking",trackbyId,trackbyId,1);
		sq.addJoin(track);
		String[] insId = {"INSTALLATIONTYPEID"};
		Join ins= new Join("SoftwareLicenseTypes","SoftwareInstallationTypes",insId,insId,1);
		sq.addJoin(ins);
		
		String[] resourceId = {"RESOURCEID"};
		Join orglic= new Join("SoftwareLicenses","OrganizationLicenses",resourceId,resourceId,1);
		sq.addJoin(orglic);

		// To get upgrade licenses to which the license is used as base license
		String[] baseLicenseId = {"BASELICENSEID"};
		Join upjoin = new Join("SoftwareLicenses","UpgradeLicenses",resourceId,baseLicenseId,1);
		sq.addJoin(upjoin);

		// To get downgrade licenses to which the license is used as base license
		Join downjoin = new Join("SoftwareLicenses","DowngradeLicenses",resourceId,baseLicenseId,1);
		sq.addJoin(downjoin);
					
		Column col1 = Column.getColumn("SoftwareLicenses","RESOURCEID");
		Column col2 = Column.getColumn("SoftwareLicenses","INSTALLATIONSCOUNT");
		// The query groups by license RESOURCEID, so INSTALLATIONSCOUNT is summed and the other
		// columns take their maximum. Each aggregate is renamed back to its plain column name so
		// the rows below read it under SoftwareLicenses.
		col2 = col2.summation();
		col2.setTableAlias("SoftwareLicenses");
		col2.setColumnName("INSTALLATIONSCOUNT");
		Column col3 = Column.getColumn("SoftwareLicenses","LICENSEKEY").maximum();
		col3.setColumnName("LICENSEKEY");
		Column col4 = Column.getColumn("SoftwareLicenseTypes","LICENSETYPE").maximum();
		col4.setColumnName("LICENSETYPE");
		Column col5 = Column.getColumn("SoftwareLicenses","PRODUCTID").maximum();
		col5.setColumnName("PRODUCTID");

		// The table alias keeps this aggregate under UpgradeLicenses (and col7 under
		// DowngradeLicenses), so containsTable on those names tells whether any such join matched.
		Column col6 = new Column("UpgradeLicenses","ULID").maximum();
		col6.setColumnName("ULID");
		col6.setColumnAlias("ULID");
		col6.setTableAlias("UpgradeLicenses");

		Column col7 = new Column("DowngradeLicenses","ULID").maximum();
		col7.setColumnName("ULID");
		col7.setColumnAlias("ULID");
		col7.setTableAlias("DowngradeLicenses");

		sq.addSelectColumn(col1);
		sq.addSelectColumn(col2);
		sq.addSelectColumn(col3);
		sq.addSelectColumn(col4);
		sq.addSelectColumn(col5);
		sq.addSelectColumn(col6);
		sq.addSelectColumn(col7);

		Column col8 = new Column("SoftwareLicenses","ISUPGRADELICENSE").maximum();
		col8.setColumnName("ISUPGRADELICENSE");
		col8.setColumnAlias("ISUPGRADELICENSE");
		col8.setTableAlias("SoftwareLicenses");
		sq.addSelectColumn(col8);

		Column col9 = new Column("SoftwareLicenses","ISDOWNGRADELICENSE").maximum();
		col9.setColumnName("ISDOWNGRADELICENSE");
		col9.setColumnAlias("ISDOWNGRADELICENSE");
		col9.setTableAlias("SoftwareLicenses");
		sq.addSelectColumn(col9);
		
		List list = new ArrayList(2);
		list.add(Column.getColumn("SoftwareLicenses","RESOURCEID"));
		GroupByClause gbc = new GroupByClause(list);
		sq.setGroupByClause(gbc);
		sq.setRange(new Range(1,0));
		
		Criteria criteria = new Criteria(Column.getColumn("SoftwareLicenses","STATUSID"),CommonAssetUtil.getInstance().getLicenseStatusId("Disposed"),1);
		if (selectedLicenseId == null) {
			criteria = criteria.and(Column.getColumn("SoftwareList","SOFTWAREID"),swId,0);
		}
		else {
			criteria = criteria.and(Column.getColumn("SoftwareLicenses","RESOURCEID"),selectedLicenseId,0);
		}
		criteria = criteria.and(Column.getColumn("SoftwareComplianceTracking","TRACKBY"),"CAL",1);
		sq.setCriteria(criteria);
		// A positive site is ORed with a null SITEID condition. Site 0, -2 and -1 keep only the
		// null SITEID condition. A null site adds no site tables.
		if(selectedSiteId != null && selectedSiteId > 0 ){
			ServiceDeskUtil.getInstance().addSiteTables(sq,"RESOURCEID","SoftwareLicenses");
			criteria = sq.getCriteria();
			Criteria tmpCri = new Criteria(Column.getColumn("ResourceLocation", "SITEID"),selectedSiteId,0);
			tmpCri = tmpCri.or(Column.getColumn("ResourceLocation", "SITEID"), null, 0);
			criteria = criteria.and(tmpCri);
			sq.setCriteria(criteria);
		}
		else if(selectedSiteId != null && selectedSiteId == 0){
			ServiceDeskUtil.getInstance().addSiteTables(sq,"RESOURCEID","SoftwareLicenses");
			criteria = sq.getCriteria();
			criteria = criteria.and(Column.getColumn("ResourceLocation", "SITEID"), null, 0);
			sq.setCriteria(criteria);
		}
		else if(selectedSiteId != null && selectedSiteId == -2){
			ServiceDeskUtil.getInstance().addSiteTables(sq,"RESOURCEID","SoftwareLicenses");
			criteria = sq.getCriteria();
			criteria = criteria.and(Column.getColumn("ResourceLocation", "SITEID"), null, 0);
			sq.setCriteria(criteria);
		}
		if(selectedSiteId != null && selectedSiteId == -1){
			ServiceDeskUtil.getInstance().addSiteTables(sq,"RESOURCEID","SoftwareLicenses");
			criteria = sq.getCriteria();
			criteria = criteria.and(Column.getColumn("ResourceLocation", "SITEID"), null, 0);
			sq.setCriteria(criteria);
		}
		if (selectedSiteId == null) {
			Criteria addcri= new Criteria(Column.getColumn("SoftwareList","SOFTWAREID"),swId,0);	
			Criteria enterorg= new Criteria(Column.getColumn("SoftwareInstallationTypes","NAME"),"Unlimited",0);
			Criteria cal= new Criteria(Column.getColumn("SoftwareComplianceTracking","TRACKBY"),"CAL",1);
			cal = cal.and(Column.getColumn("OrganizationLicenses","RESOURCEID"),null,1);
			enterorg = enterorg.or(cal);
			addcri = addcri.and(enterorg);
			Criteria cri = sq.getCriteria();
			// With no site given, a second condition on the same software is ORed onto everything
			// built so far, so a license can qualify through either branch.
			cri = cri.or(addcri);
			sq.setCriteria(cri);
		}
		Query q = sq;
		q = RelationalAPI.getInstance().getModifiedQuery(q);
		sq = (SelectQuery)q;				
		DataObject dObject = DataAccessUtil.getInstance().get(sq);
		Hashtable purchased = new Hashtable();
		Hashtable installed = new Hashtable();
		if (dObject.containsTable("SoftwareLicenses")) {
			Row row = null;
			Long licenseCount = null;
			Long licenseId = null;
			Long purchasedCount = null;
			for (Iterator it = dObject.getRows("SoftwareLicenses"); it.hasNext();) {
				row = (Row) it.next();
				licenseId = (Long) row.get("RESOURCEID");
				purchasedCount = (Long) row.get("INSTALLATIONSCOUNT");
				boolean isStandardLicense = true;
				// This checks the whole result, not this row, so once any license joined an
				// upgrade or downgrade row, every row takes this branch. The count loses the units
				// already used and is not clamped, and only positive counts are expanded below.
				if (dObject.containsTable("UpgradeLicenses") || dObject.containsTable("DowngradeLicenses")) {
					if (purchasedCount != null) {
						purchasedCount -= CommonAssetUtil.getInstance().getUsedLicenseCount(licenseId);
						isStandardLicense = false;
					}
					else {
						purchasedCount = -1l;
					}
				}
				else {
					if (row.get("ISUPGRADELICENSE") != null && (boolean)row.get("ISUPGRADELICENSE")) {
						if (purchasedCount != null) {
							// An upgrade license draws on its base license, so the units used by
							// the base are subtracted and the result is clamped at 0. For example,
							// 5 purchased with 7 used on the base leaves 0.
							purchasedCount -= CommonAssetUtil.getInstance().getUsedLicenseCount(CommonAssetUtil.getInstance().getUpgradeBaseLicenseId(licenseId));
							if (purchasedCount < 0) {
								purchasedCount = 0l;
							}
							isStandardLicense = false;
						}
						else {
							purchasedCount = -1l;
						}
					}
					else if (row.get("ISDOWNGRADELICENSE") != null && (boolean)row.get("ISDOWNGRADELICENSE")) {
						if (purchasedCount != null) {
							purchasedCount -= CommonAssetUtil.getInstance().getUsedLicenseCount(CommonAssetUtil.getInstance().getDowngradeBaseLicenseId(licenseId));
							if (purchasedCount < 0) {
								purchasedCount = 0l;
							}
							isStandardLicense = false;
						}
						else {
							purchasedCount = -1l;
						}
					}
				}
				if (isStandardLicense) {
					licenseCount =	(Long) purchased.get(licenseId); 
					if(licenseCount != null){
						licenseCount = licenseCount +purchasedCount ;
						purchased.put(licenseId,licenseCount);
					}
					else{						
						licenseCount = purchasedCount;
						if (licenseCount == null) {
							// -1 marks a standard license without a purchased count. The final
							// loop adds such a license once instead of once per free unit.
							licenseCount = -1l;
						}
						purchased.put(licenseId,licenseCount);
					}
				}
				else {
					if (purchasedCount > 0) {
						// Non-standard licenses are listed here once per remaining unit and never
						// enter the purchased table.
						for (int i=0; i<purchasedCount; i++) {
							licensesList.add(licenseId);
						}						
					}
				}
			}	
		}
		sq = new SelectQueryImpl(Table.getTable("SoftwareList"));
		String[] swIds = {"SOFTWAREID"};
		Join swgm= new Join("SoftwareList","SoftwareInfo",swIds,swIds,1);
		sq.addJoin(swgm);
		sq.addSelectColumn(Column.getColumn("SoftwareInfo","SOFTWAREINFOID"));
		sq.addSelectColumn(Column.getColumn("SoftwareInfo","WORKSTATIONID"));
		sq.addSelectColumn(Column.getColumn("SoftwareInfo","LICENSEID"));
		String[] licId = {"LICENSEID"};
		orglic= new Join("SoftwareInfo","OrganizationLicenses",licId,resourceId,1);
		sq.addJoin(orglic);
		criteria = new Criteria(Column.getColumn("SoftwareList","SOFTWAREID"),swId,0);
		criteria = criteria.and(Column.getColumn("SoftwareInfo","LICENSEID"),null,1);
		sq.setCriteria(criteria);
		// The installation count uses the same site rules as the license query, joined through
		// SoftwareInfo WORKSTATIONID.
		if(selectedSiteId != null && selectedSiteId > 0 ){
			ServiceDeskUtil.getInstance().addSiteTables(sq,"WORKSTATIONID","SoftwareInfo");
			ServiceDeskUtil.getInstance().addSiteCriteria(sq,selectedSiteId);
		}
		else if(selectedSiteId != null && selectedSiteId == 0){
			ServiceDeskUtil.getInstance().addSiteTables(sq,"WORKSTATIONID","SoftwareInfo");
			Criteria criteria1 = sq.getCriteria();
			criteria1 = criteria1.and(Column.getColumn("ResourceLocation", "SITEID"), null, 0);
			sq.setCriteria(criteria1);
		}
		else if(selectedSiteId != null && selectedSiteId == -2){
			ServiceDeskUtil.getInstance().addSiteTables(sq,"WORKSTATIONID","SoftwareInfo");
			Criteria criteria1 = sq.getCriteria();
			criteria1 = criteria1.and(Column.getColumn("ResourceLocation", "SITEID"), null, 0);
			sq.setCriteria(criteria1);
		}
		criteria = criteria.and(Column.getColumn("OrganizationLicenses","RESOURCEID"),null,1);
		// The site-free criteria, extended with an OrganizationLicenses condition, is ORed onto
		// the site-filtered one. Installations matching it are counted whatever their site.
		criteria = sq.getCriteria().or(criteria);
		sq.setCriteria(criteria);
		dObject = DataAccessUtil.getInstance().get(sq);
		Row row = null;
		Long licenseId = null;
		Long licenseCount = null;
		if (dObject.containsTable("SoftwareInfo")) {
			for (Iterator it = dObject.getRows("SoftwareInfo"); it.hasNext();) {
				row = (Row) it.next();
				licenseId = (Long) row.get("LICENSEID");
				// Installations are counted per LICENSEID, one per SoftwareInfo row.
				licenseCount = (Long) installed.get(licenseId);
				if (licenseCount != null) {
					installed.put(licenseId, licenseCount + new Long(1));
				}
				else {
					installed.put(licenseId, new Long(1));
				}
			}
			
		}
		Long installedCount = null;
		Long purchasedCount = null;
		for (Iterator it = purchased.keySet().iterator(); it.hasNext();) {
			licenseId = (Long)it.next();
			if (installed.containsKey(licenseId)) {
				installedCount = (Long) installed.get(licenseId);
				purchasedCount = (Long) purchased.get(licenseId);
				// Each free unit adds one entry: 5 purchased and 3 installed add the id twice.
				// When installations reach the purchased count, nothing is added.
				if (installedCount < purchasedCount) {
					for (int i=0; i<(purchasedCount-installedCount); i++) {
						licensesList.add(licenseId);
					}
				}
				else if (purchasedCount == -1l) {
					licensesList.add(licenseId);
				}
			}
			else {
				purchasedCount = (Long) purchased.get(licenseId);
				if (purchasedCount == -1l) {
					licensesList.add(licenseId);
				}
				else {
					for (int i=0; i<purchasedCount; i++) {
						licensesList.add(licenseId);
					}
				}
			}
		}
		return licensesList;
	}
	
	public DataObject getUsersOfSw(Long swId) throws Exception {
		return getUsersOfSw(swId,null,null);
	}
	
	public DataObject getSWName(Long[] sw) throws Exception {
		logger.log(Level.FINE,"To get the SW names matching the SW ids");
		String tableName = "SoftwareList";
		Criteria c= null;
		// sw must not be null. The ids are ORed into one criteria for a single fetch.
		for (int i = 0; i < sw.length; i++) {
			Criteria tempC = new Criteria(Column.getColumn(tableName,"SOFTWAREID"), sw[i],0);
			if (c == null)
				c = tempC;
			else
				c = c.or(tempC);
		}
		return DataAccessUtil.getInstance().get(tableName, c);
	}
}//End of class
