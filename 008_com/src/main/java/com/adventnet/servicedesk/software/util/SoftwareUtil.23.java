package com.adventnet.servicedesk.software.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.asset.util.AssetUtil;
import com.adventnet.servicedesk.common.util.CommonAssetUtil;
import com.adventnet.servicedesk.setup.util.ResourceStateInfoUtil;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.framework.repository.Repository;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Query helpers for software licenses, suite installations, compliance software and site
 * filtering.
 */
public class SoftwareUtil extends Repository
{
	private static Logger logger = Logger.getLogger(SoftwareUtil.class.getName());
	
	/**
	 * Returns the number of licenses which can be downgraded for a software, or -1 if any of them has no installation limit
	 * @param softwareId
	 */
	public Long getDowngradeLicenseCount(Long softwareId,Long selectedSiteId)throws Exception{
		SelectQuery sql = new SelectQueryImpl(Table.getTable("DowngradeLicenses"));
    	String[] resId = {"RESOURCEID"};
    	String[] downgradedId = {"BASELICENSEID"};
    	Join swLicense = new Join("DowngradeLicenses","SoftwareLicenses", downgradedId,resId,1);
    	sql.addJoin(swLicense);
    	
    	String[] statusId = {"STATUSID"};
    	Join status = new Join("SoftwareLicenses","LicenseStatus", statusId,statusId,1);
    	sql.addJoin(status);
    	
       	sql.addSelectColumn(Column.getColumn("SoftwareLicenses","RESOURCEID"));
    	sql.addSelectColumn(Column.getColumn("SoftwareLicenses", "INSTALLATIONSCOUNT"));
    	sql.addSelectColumn(Column.getColumn("SoftwareLicenses", "ALLOCATED"));
    	
    	Criteria cri = new Criteria(Column.getColumn("DowngradeLicenses","DOWNGRADEDTO"), softwareId , 0);
    	cri = cri.and(Column.getColumn("LicenseStatus","STATUSNAME"),"Active",0,false);
    	
    	sql.setCriteria(cri);
    	
    	// Under restricted access the site tables are always joined. A positive site ID keeps that
    	// site plus resources with no site. -2 keeps only resources with no site. Any other value
    	// falls back to the user's own sites.
    	if(ServiceDeskUtil.getInstance().isRestrictedAccess()){
			 ServiceDeskUtil.getInstance().addSiteTables(sql, "RESOURCEID","SoftwareLicenses");
				if(selectedSiteId!=null && selectedSiteId>0){
					Criteria existingCriteria=sql.getCriteria();
			    	existingCriteria=existingCriteria.and(Column.getColumn("ResourceLocation", "SITEID"), new Long[]{selectedSiteId,null}, 8);
			    	sql.setCriteria(existingCriteria);
				}
				else if(selectedSiteId!=null&&selectedSiteId==-2){
					Criteria criteria=sql.getCriteria();
					criteria=criteria.and(Column.getColumn("ResourceLocation", "SITEID"),null,0);
					sql.setCriteria(criteria);
				}
				else
				{
					Map restrictedSites=ServiceDeskUtil.getInstance().getUserSites(ServiceDeskUtil.getInstance().getUserId());
					if(restrictedSites!=null&&restrictedSites.size()>0){
						Criteria criteria=sql.getCriteria();
						ArrayList<Long> sites=new ArrayList<Long>(restrictedSites.size());
						for(Iterator it=restrictedSites.keySet().iterator();it.hasNext();){
							sites.add((Long)it.next());
						}
						// The null entry sits beside the user's site IDs so resources without a
						// site match too.
						sites.add(null);
						criteria=criteria.and(Column.getColumn("ResourceLocation", "SITEID"),sites.toArray(),8);
						sql.setCriteria(criteria);
					}
					else
					{
						// A user with no sites gets the no-site filter only when holding this
						// role. Otherwise no site criterion is added at all.
						if(ServiceDeskUtil.getInstance().isUserContainsRole("Resources not in any site")){
							Criteria criteria=sql.getCriteria();
							criteria=criteria.and(Column.getColumn("ResourceLocation", "SITEID"),null,0);
							sql.setCriteria(criteria);
						}
					}
				}
		}
		else{
			// Without restricted access, the site filter applies only for a positive ID or -2. A
			// null or other value joins no site tables and counts licenses from every site.
			if(selectedSiteId!=null&&selectedSiteId>0){
				ServiceDeskUtil.getInstance().addSiteTables(sql, "RESOURCEID","SoftwareLicenses");
				Criteria existingCriteria=sql.getCriteria();
		    	existingCriteria=existingCriteria.and(Column.getColumn("ResourceLocation", "SITEID"), new Long[]{selectedSiteId,null}, 8);
		    	sql.setCriteria(existingCriteria);
			}
			else if(selectedSiteId!=null&&selectedSiteId==-2){
				ServiceDeskUtil.getInstance().addSiteTables(sql, "RESOURCEID","SoftwareLicenses");
				Criteria criteria=sql.getCriteria();
				criteria=criteria.and(Column.getColumn("ResourceLocation", "SITEID"), null, 0);
				sql.setCriteria(criteria);
			}
		}
    	DataObject dObj = DataAccessUtil.getInstance().get(sql);
    	// Stays 0 when no active license downgrades to this software.
    	Long totalInstallationCount = 0L;
    	if(dObj.containsTable("SoftwareLicenses")){
    		Row row = null;
    		Long installationCount;
			for(Iterator it = dObj.getRows("SoftwareLicenses"); it.hasNext();) 
		    {
				row = (Row)it.next();
				installationCount = (Long)row.get("INSTALLATIONSCOUNT");
				// One license with no installation limit makes the whole total unlimited, so -1 is
				// returned at once and the remaining rows are not read.
				if(installationCount == null){
					totalInstallationCount = -1L;
					return totalInstallationCount;
				}
				// Each license adds its free installations. For example, licenses of 10 installs
				// with 4 allocated and 5 with 5 allocated give 6 + 0 = 6.
				totalInstallationCount = totalInstallationCount + (installationCount - (Long)row.get("ALLOCATED"));
			}	 
    	}
  
    	return totalInstallationCount;
	}
	public void updateSuiteScanSettings(Long siteId, Long suiteSoftwareId, Long suiteRuleId, Long[] workstationIds) throws Exception {

		// The rule is looked up by software alone, and only the first matching row is updated.
		DataObject dObject = DataAccessUtil.getInstance().get("SuiteScanRule", new Criteria(Column.getColumn("SuiteScanRule", "SOFTWAREID"), suiteSoftwareId, 0));

		if (dObject.containsTable("SuiteScanRule")) {
			Row row = dObject.getFirstRow("SuiteScanRule");
			//Updating existing rule value
			row.set("RULEVALUE", suiteRuleId);
			dObject.updateRow(row);
			ResourcesUtil.getInstance().update(dObject);
		}
		else {
			//Adding new rule value for software
			Row row = new Row("SuiteScanRule");
			row.set("SOFTWAREID", suiteSoftwareId);
			row.set("RULEVALUE", suiteRuleId);
			dObject.addRow(row);
			ResourcesUtil.getInstance().add(dObject);
		} 
        // A positive rule replaces the caller's workstation IDs with the ones discovered for the
        // rule. Otherwise the passed IDs are used as given.
        if(suiteRuleId > 0)
            {
                workstationIds = getSuiteInstallationIds(suiteSoftwareId, null, suiteRuleId);
            }
		if (workstationIds != null && workstationIds.length > 0) {
			updateAsSuiteInstallation(suiteSoftwareId, workstationIds);
		}
	}
	/**
	 * 
	 * @param suiteSoftwareId
	 * @param siteId - if not null, possible suite installations specific to that site will be mapped to the given suite software ID
	 * @throws Exception
	 */
	public void executeSuiteAutomaticDiscovery(Long suiteSoftwareId,Long siteId) throws Exception {

		// Failures are logged and swallowed, so callers never learn that discovery did not run.
		try {
		Long[] workstationIds = null;
		Long suiteRuleId = CommonAssetUtil.getInstance().getSuiteScanRuleValue(suiteSoftwareId);
			// A rule value of zero or less means no automatic discovery for this suite.
			if (suiteRuleId > 0) {
				workstationIds = getSuiteInstallationIds(suiteSoftwareId,siteId, suiteRuleId);
				if (workstationIds != null && workstationIds.length > 0) {
					updateAsSuiteInstallation(suiteSoftwareId, workstationIds);
				}
			}
		} catch (Exception exp) {
			exp.printStackTrace();
			logger.log(Level.INFO, "Error while discovering suite installation automatically : ", exp.getMessage());
		}

	}
	/**
	 * Collects the component software of the suite and looks up workstations that hold them under
	 * the given rule.
	 */
	public Long[] getSuiteInstallationIds(Long suiteSoftwareId, Long siteId,Long suiteRuleId) throws Exception
    {
         DataObject dObj = CommonAssetUtil.getInstance().getSuiteDetails();
		 Criteria cri = new Criteria(Column.getColumn("SuiteSoftwares", "SUITESOFTWAREID"), suiteSoftwareId, 0);
         ArrayList<Long> tempSuiteComponentIds=new ArrayList<Long>();
         for(Iterator it=dObj.getRows("SuiteSoftwares", cri);it.hasNext();){
               tempSuiteComponentIds.add((Long)((Row) it.next()).get("SOFTWAREID"));
            }
        // A suite with a single component is padded with -1, so the array passed on holds at least
        // two IDs. A suite with no components stays empty.
        if(tempSuiteComponentIds.size() == 1)
			tempSuiteComponentIds.add(-1L);
        Long[] suiteComponentIds = new Long[tempSuiteComponentIds.size()];
        int index = 0;
        for(Long componentId : tempSuiteComponentIds){
        	suiteComponentIds[index++] = componentId;
        }
         
        return getSuiteInstallationIds(suiteComponentIds, siteId,suiteRuleId);
    }
	/**
	 * Returns the DataObject of softwares from which the given parameter software is upgraded
	 * @param softwareId
	 * @throws Exception
	 */
	public DataObject getUpgradedFromSoftwares(Long softwareId)throws Exception{
		SelectQuery sql = new SelectQueryImpl(Table.getTable("UpgradeLicenses"));
		Join software = new Join("UpgradeLicenses", "SoftwareList", new String [] {"UPGRADEDFROM"}, new String [] {"SOFTWAREID"}, 1);
		sql.addJoin(software);
		sql.setCriteria(new Criteria(Column.getColumn("UpgradeLicenses", "UPGRADEDTO"), softwareId, 0));
		sql.addSelectColumn(Column.getColumn("SoftwareList", "SOFTWAREID"));
		sql.addSelectColumn(Column.getColumn("SoftwareList", "SOFTWARENAME"));
		return DataAccessUtil.getInstance().get(sql);
	}
	/**
	 * Returns the list of active technicians whose e-mail id is neither null nor empty
	 * @throws Exception
	 */
	public DataObject getUsersList()throws Exception{
		SelectQuery sql = new SelectQueryImpl(Table.getTable("PortalTechnicians"));
		sql.addJoin(new Join("PortalTechnicians","PortalUsers",new String[]{"ID"},new String[]{"ID"},1));
		sql.addJoin(new Join("PortalUsers","SDUser",new String[]{"USERID"},new String[]{"USERID"},1));
		
		String[] userId = {"USERID"};
    	String[] user_Id = {"USER_ID"};
    	Join sdu = new Join("SDUser", "AaaUser", userId, user_Id, 1);
    	sql.addJoin(sdu);

    	Join aau = new Join("AaaUser", "AaaUserContactInfo", user_Id, user_Id, 1);
    	sql.addJoin(aau);
    	
    	String[] contactInfoId = {"CONTACTINFO_ID"};
    	Join contact = new Join("AaaUserContactInfo", "AaaContactInfo", contactInfoId, contactInfoId, 2);
    	sql.addJoin(contact);


		Criteria cri = new Criteria(Column.getColumn("PortalUsers","STATUS"), "ACTIVE",0);

		sql.addSelectColumn(Column.getColumn("AaaUser","USER_ID")); 
    	sql.addSelectColumn(Column.getColumn("AaaUser","FIRST_NAME"));
		// Together with the next line, this leaves out contacts whose e-mail is null or empty.
		cri = cri.and(Column.getColumn("AaaContactInfo", "EMAILID"),(Object)null,1);
    	cri = cri.and(Column.getColumn("AaaContactInfo", "EMAILID"),(Object)"",1);
    	sql.setCriteria(cri);
		// Sorted by first name, ascending.
		sql.addSortColumn(new SortColumn(Column.getColumn("AaaUser","FIRST_NAME"),true));
		return DataAccessUtil.getInstance().get(sql);
	}
	/**
	 * To get the user sites
	 * @throws Exception
	 */
	public Map getUserSites() throws Exception {
		Map userSites = null;
	    // Restricted users see only their own sites, and everyone else sees all sites.
	    if (ServiceDeskUtil.getInstance().isRestrictedAccess()) {
	      userSites = AssetUtil.getInstance().getUserSites(ServiceDeskUtil.getInstance().getUserId());
	    }
	    else {
	      userSites = AssetUtil.getInstance().getAllSites();
	    } 
	    return userSites;
	}
	/**
	 * Returns the licenseid used for allocated for the particular software in the workstation  
	 * @param softwareId - Id of the software
	 * @param workstationId - Id of the workstation having the software
	 * @return - Returns the allocated license id if the software is allocated from the license or null
	 * then returned.
	 * @throws Exception
	 */
    public Long getAllocatedLicenseId(Long softwareId, Long workstationId) throws Exception {
    	SelectQuery sql = new SelectQueryImpl(Table.getTable("SoftwareInfo"));
    	Criteria criteria = new Criteria(Column.getColumn("SoftwareInfo", "WORKSTATIONID"), workstationId, 0);
    	criteria = criteria.and(Column.getColumn("SoftwareInfo", "SOFTWAREID"), softwareId, 0);
    	// Only installations tied to a license are considered. If several match, the first row's
    	// license is returned.
    	criteria = criteria.and(Column.getColumn("SoftwareInfo", "LICENSEID"), null, 1); 
    	sql.setCriteria(criteria);
    	sql.addSelectColumn(Column.getColumn("SoftwareInfo", "SOFTWAREINFOID"));
    	sql.addSelectColumn(Column.getColumn("SoftwareInfo", "LICENSEID"));
    	DataObject dObject = DataAccessUtil.getInstance().get(sql);
    	if(dObject.containsTable("SoftwareInfo")){
    		
    		return (Long)dObject.getFirstRow("SoftwareInfo").get("LICENSEID");
    	}
    	return null;
    }
	/**
	 * This method will return list of all softwares which are added for calculation from compliance application.
	 * @return - List of component software IDs from compliance calculation applications
	 * @throws Exception
	 */
	public List<Long> getComplianceCalculatedSoftwareIds() throws Exception {
		return getComplianceCalculatedSoftwareIds(null);
	}
	/**
	 * This method will return list of all softwares which are added for calculation from compliance application and those 
	 * all which are also available in the given list as parameter
	 * @param softwareIds
	 * @throws Exception
	 */
	public List<Long> getComplianceCalculatedSoftwareIds(Long[] softwareIds) throws Exception {
		List<Long> calculatedIds = new ArrayList<Long>();
		
		SelectQuery sql = new SelectQueryImpl(Table.getTable("SWComplianceDetails"));
		sql.addSelectColumn(Column.getColumn("SWComplianceDetails", "SOFTWAREID"));
		// A null array means no filter, so every software in the compliance details is returned. A
		// non-null array limits the result to those IDs.
		if (softwareIds != null) {
			sql.setCriteria(new Criteria(Column.getColumn("SWComplianceDetails", "SOFTWAREID"), softwareIds, 8));
		}
		DataObject dObject = DataAccessUtil.getInstance().get(sql);
		if(dObject.containsTable("SWComplianceDetails")){
			
			for(Iterator it = dObject.getRows("SWComplianceDetails"); it.hasNext();){
				calculatedIds.add((Long)((Row)it.next()).get("SOFTWAREID"));
			}
		}
		// Empty, never null, when nothing matches.
		return calculatedIds;
	}
	
	/**
	 * Returns the number of distinct workstations, in the given site, that hold the software as a
	 * suite installation and are neither disposed nor expired.
	 */
	private int getComponentSoftwareInstalledCount(Long softwareId,Long siteId) throws Exception{
		SelectQuery sql = new SelectQueryImpl(Table.getTable("SoftwareInfo"));
		String[] wsId = {"WORKSTATIONID"};
		Join sysinfo = new Join("SoftwareInfo", "SystemInfo", wsId,wsId,1);
		sql.addJoin(sysinfo);
		String[] resId = {"RESOURCEID"};
		Join res = new Join("SystemInfo", "Resources", wsId,resId,1);
		sql.addJoin(res);
		Join resLoc = new Join("Resources", "ResourceLocation", resId,resId,1);
		sql.addJoin(resLoc);
		
		// The columns are aggregated, so the maximum primary key gives the result row an identity.
		// Resetting names and aliases lets the row be read back as a SoftwareInfo row.
		Column pkColumn = Column.getColumn("SoftwareInfo", "SOFTWAREINFOID").maximum();
		pkColumn.setColumnAlias("SOFTWAREINFOID");
		pkColumn.setColumnName("SOFTWAREINFOID");
		pkColumn.setTableAlias("SoftwareInfo");
		sql.addSelectColumn(pkColumn);
		// Counts each workstation once even when it has several matching SoftwareInfo rows.
		Column countColumn = Column.getColumn("SoftwareInfo", "WORKSTATIONID").distinct().count();
		countColumn.setColumnName("WORKSTATIONID");
		countColumn.setColumnAlias("WORKSTATIONID");
		countColumn.setTableAlias("SoftwareInfo");
		sql.addSelectColumn(countColumn);
		
		Criteria criteria = new Criteria(Column.getColumn("SoftwareInfo", "SOFTWAREID"), softwareId, 0);
		ArrayList expiredAndDisposedStates = ResourceStateInfoUtil.getInstance().getDisposedAndExpiredStates();
		// Resources in disposed or expired states are left out of the count.
		criteria = criteria.and(Column.getColumn("Resources", "RESOURCESTATEID"),expiredAndDisposedStates.toArray(),9);
		criteria = criteria.and(Column.getColumn("SoftwareInfo", "ISSUITEINSTALLATION"), Boolean.TRUE, 0);
		sql.setCriteria(criteria);
		// Site criteria are added only after the main criteria are set, so they build on them.
		CommonAssetUtil.getInstance().updateSiteCriteria(sql, siteId);
		DataObject dObject = DataAccessUtil.getInstance().get(sql);
		if(dObject.containsTable("SoftwareInfo")){
			// second selected column holds the distinct workstation count
			return (Integer)dObject.getFirstRow("SoftwareInfo").get(2);
		}
		// Zero when no suite installation matches.
		return 0;
	}

	public DataObject getResourceLocationDO(Long wsID) throws Exception {
    	SelectQueryImpl sqImpl = new SelectQueryImpl(Table.getTable("ResourceLocation"));
    	// A null ID adds no criteria and returns every ResourceLocation row.
    	if(wsID != null){
    		Criteria cri = new Criteria (Column.getColumn("ResourceLocation", "RESOURCEID"), wsID, 0);
    		sqImpl.setCriteria(cri);
    	}
    	sqImpl.addSelectColumn(new Column("ResourceLocation", "*"));
    	DataObject dobj = DataAccessUtil.getInstance().get(sqImpl);
		return dobj;
    }
    
    public Object getWorkstationSite(Long wsId) throws Exception{
         DataObject dobj = getResourceLocationDO(wsId);
         // With a null ID this returns the site of whichever row comes first.
         if(dobj.containsTable("ResourceLocation")){
             return dobj.getFirstValue("ResourceLocation", "SITEID");
         }
         // Null when the workstation has no location row.
         return null;
     }
    
	
	/**
	 * This method will return the software details object for the given software IDs with their installation
	 * and suite scan rule details.
	 * @param softwareIds
	 * @throws Exception
	 */
    public DataObject getSoftwareDetails(Long[] softwareIds) throws Exception {
    	SelectQuery sql = new SelectQueryImpl(Table.getTable("SoftwareList"));
    	Join swInfoJoin = new Join("SoftwareList", "SoftwareInfo", new String[]{"SOFTWAREID"}, new String[]{"SOFTWAREID"}, 1);
    	sql.addJoin(swInfoJoin);
		Join swSuiteJoin = new Join("SoftwareList", "SuiteScanRule", new String[]{"SOFTWAREID"}, new String[]{"SOFTWAREID"}, 1);
		sql.addJoin(swSuiteJoin);
    	sql.addSelectColumn(Column.getColumn("SoftwareList", "*"));
		sql.addSelectColumn(Column.getColumn("SoftwareInfo", "*"));
		sql.addSelectColumn(Column.getColumn("SuiteScanRule", "*"));

    	// A null array returns all software with their installations and suite rules.
    	if (softwareIds != null) {
    		Criteria criteria = new Criteria (Column.getColumn("SoftwareList", "SOFTWAREID"), softwareIds, 8);
    		sql.setCriteria(criteria);
    	}
		return DataAccessUtil.getInstance().get(sql);
    }
}
