package com.adventnet.servicedesk.software.util;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.common.util.CommonAssetUtil;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.framework.repository.Repository;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Query and delete helpers for software products, suites, downgrade licenses and the per-type
 * license summary.
 */
public class SoftwareUtil extends Repository
{

	/**
	 * Returns the licenses registered as downgrades of the given base license, each joined through
	 * its resource to its software definition.
	 */
	public DataObject getDowngradeLicenseDetails(Long licenseId)
	throws Exception
	{
		SelectQuery sql = new SelectQueryImpl(Table.getTable("DowngradeLicenses"));
		sql.setCriteria(new Criteria(Column.getColumn("DowngradeLicenses","BASELICENSEID"), licenseId, QueryConstants.EQUAL));
		String[] baseLicenseId = {"DOWNGRADEDLICENSEID"};
		String[] resId = {"RESOURCEID"};
		Join swlicense = new Join("DowngradeLicenses","SoftwareLicenses", baseLicenseId, resId, 1);
		sql.addJoin(swlicense);
		Join res = new Join("SoftwareLicenses","Resources", resId, resId, 1);
		sql.addJoin(res);
		String[] compId = {"COMPONENTID"};
		Join cds = new Join("Resources","ComponentDefinitionSoftware", compId, compId, 1);
		sql.addJoin(cds);
		sql.addSelectColumn(Column.getColumn("ComponentDefinitionSoftware", "*"));
		sql.addSelectColumn(Column.getColumn("SoftwareLicenses", "RESOURCEID"));
		sql.addSelectColumn(Column.getColumn("SoftwareLicenses", "LICENSEKEY"));
		sql.addSelectColumn(Column.getColumn("SoftwareLicenses", "ALLOCATED"));
		sql.addSelectColumn(Column.getColumn("Resources", "RESOURCEID"));
		sql.addSelectColumn(Column.getColumn("Resources", "COMPONENTID"));
		return DataAccessUtil.getInstance().get(sql);
	}

	public Long getDowngradeLicensesAllocatedCount(Long licenseId)
	throws Exception
	{
		SelectQuery sql = new SelectQueryImpl(Table.getTable("SoftwareInfo"));
		Column col = Column.getColumn("SoftwareInfo", "SOFTWAREINFOID").count();
		// The alias, name and table alias are set so the count can be read back at line 71 as
		// SoftwareInfo.SOFTWAREINFOID.
		col.setColumnAlias("SOFTWAREINFOID");
		col.setColumnName("SOFTWAREINFOID");
		col.setTableAlias("SoftwareInfo");
		sql.addSelectColumn(col);
		// installations whose license is one of the downgrades of the given base license
		SelectQuery subquery = new SelectQueryImpl(Table.getTable("DowngradeLicenses"));
		subquery.addSelectColumn(Column.getColumn("DowngradeLicenses", "DOWNGRADEDLICENSEID"));
		Criteria tmpCri = new Criteria(Column.getColumn("DowngradeLicenses", "BASELICENSEID"), licenseId, QueryConstants.EQUAL);
		subquery.setCriteria(tmpCri);
		Column dc = new DerivedColumn("DOWNGRADEDLICENSEID", subquery);
		Criteria criteria = new Criteria(Column.getColumn("SoftwareInfo", "LICENSEID"), dc, QueryConstants.IN);
		sql.setCriteria(criteria);
		DataObject dObj = DataAccessUtil.getInstance().get(sql);
		// When the result holds no SoftwareInfo row, the count is reported as 0.
		if (dObj.containsTable("SoftwareInfo"))
		{
			return Long.valueOf(dObj.getFirstRow("SoftwareInfo").get("SOFTWAREINFOID").toString());
		}
		return 0L;
	}

	private void removeSoftwareProduct(Long softwareId)throws Exception {
		DataObject dObj = DataAccessUtil.getInstance().get("ComponentDefinitionSoftware",new Criteria(Column.getColumn("ComponentDefinitionSoftware","SOFTWAREID"),softwareId,QueryConstants.EQUAL));
		// Deleting the product (Application) linked with the software
		if (!dObj.containsTable("ComponentDefinitionSoftware"))
		{
			return;
		}
		// Only the first linked component is deleted. Any further rows for the same software are
		// left in place.
		Long compId = (Long) dObj.getFirstRow("ComponentDefinitionSoftware").get("COMPONENTID");
		ResourcesUtil.getInstance().delete(new Criteria(Column.getColumn("ComponentDefinition","COMPONENTID"),compId,QueryConstants.EQUAL));
	}

	/**
	 * Deletes the given softwares along with their products and suite installations
	 * @param softwareList ids of the softwares to delete
	 */
	public void deleteSoftwares(ArrayList<Long> softwareList)
	throws Exception
	{
		if (softwareList == null || softwareList.size() <= 0)
		{
			return;
		}
		Criteria cri = null;
		for (Long softwareId : softwareList)
		{
			cri = new Criteria(Column.getColumn("SoftwareList","SOFTWAREID"), softwareId, QueryConstants.EQUAL);
			// The product is removed before the SoftwareList row is deleted at line 119.
			removeSoftwareProduct(softwareId);
			List<Long> suiteComponentSoftwares = null;
			// Suite members are collected before the SoftwareList row is deleted, so the lookup
			// sees the suite as it stood.
			if (CommonAssetUtil.getInstance().isSuiteSoftware(softwareId))
			{
				suiteComponentSoftwares = new ArrayList<Long>();
				DataObject dObject = CommonAssetUtil.getInstance().getSuiteDetails();
				if (dObject.containsTable("SuiteSoftwares"))
				{
					Row row = null;
					Iterator it = dObject.getRows("SuiteSoftwares", new Criteria(Column.getColumn("SuiteSoftwares", "SUITESOFTWAREID"), softwareId, QueryConstants.EQUAL));
					while(it.hasNext())
					{
						row = (Row) it.next();
						suiteComponentSoftwares.add((Long) row.get("SOFTWAREID"));
					}
				}
			}
			ResourcesUtil.getInstance().delete(cri);
			if (suiteComponentSoftwares != null && suiteComponentSoftwares.size() > 0)
			{
				// Only the members' suite installations are deleted (ISSUITEINSTALLATION true).
				// Their standalone installations are kept.
				removeSuiteInstallation(suiteComponentSoftwares);
			}
		}
	}
	private void removeSuiteInstallation(List<Long> suiteComponentSoftwares)
	throws Exception
	{
		// This keeps an empty IN list from reaching the delete.
		if (suiteComponentSoftwares.size() > 0)
		{
			Criteria criteria = new Criteria(Column.getColumn("SoftwareInfo", "SOFTWAREID"), suiteComponentSoftwares.toArray(), QueryConstants.IN);
			criteria = criteria.and(Column.getColumn("SoftwareInfo", "ISSUITEINSTALLATION"), Boolean.TRUE, QueryConstants.EQUAL);
			ResourcesUtil.getInstance().delete(criteria);
		}
	}
	public DataObject getSuiteSoftwares(Long softwareId)
	throws Exception
	{
		SelectQuery sql = new SelectQueryImpl(Table.getTable("SuiteSoftwares"));
		String[] swId = {"SOFTWAREID"};
		Join join = new Join("SuiteSoftwares","SoftwareList", swId, swId, 1);
		sql.addJoin(join);
		// With a null softwareId no criteria is set, and the memberships of every suite are
		// returned.
		if (softwareId != null)
		{
			Criteria cri = new Criteria(Column.getColumn("SuiteSoftwares","SUITESOFTWAREID"), softwareId, QueryConstants.EQUAL);
			sql.setCriteria(cri);
		}
		sql.addSelectColumn(Column.getColumn("SoftwareList", "SOFTWAREID"));
		sql.addSelectColumn(Column.getColumn("SoftwareList", "SOFTWARENAME"));
		sql.addSelectColumn(Column.getColumn("SoftwareList", "FILEVERSION"));
		sql.addSelectColumn(Column.getColumn("SoftwareList", "PRODUCTVERSION"));
		return DataAccessUtil.getInstance().get(sql);
	}

	/**
	 * siteId -1 selects all sites, -2 selects resources in no site, and a positive value selects
	 * one site. The result is -1 for unlimited and 0 when no row matches.
	 */
	private Long getPurchasedCALCount(Long softwareId, Long siteId)
	throws Exception
	{
		Long calPurchaseCount = 0L;
		// An unrestricted all-sites request reads the single aggregate row from
		// SWComplianceDetails instead of summing per-site rows.
		if (siteId != null && siteId == -1L && !ServiceDeskUtil.getInstance().isRestrictedAccess())
		{
			SelectQuery sql = new SelectQueryImpl(Table.getTable("SWComplianceDetails"));
			sql.addSelectColumn(Column.getColumn("SWComplianceDetails","SOFTWAREID"));
			sql.addSelectColumn(Column.getColumn("SWComplianceDetails","CALCOUNT"));
			sql.setCriteria(new Criteria(Column.getColumn("SWComplianceDetails","SOFTWAREID"), softwareId, QueryConstants.EQUAL));
			DataObject dObject = DataAccessUtil.getInstance().get(sql);
			if (dObject.containsTable("SWComplianceDetails"))
			{
				calPurchaseCount = (Long) dObject.getFirstRow("SWComplianceDetails").get("CALCOUNT");
			}
		}
		else
		{
			if (siteId != null && siteId == -2)
			{
				// -2 becomes null, the same SITEID value used below for resources not in any site.
				siteId = null;
			}
			SelectQuery sql = new SelectQueryImpl(Table.getTable("SWComplianceBySite"));
			sql.addSelectColumn(Column.getColumn("SWComplianceBySite","SWCOMPID"));
			sql.addSelectColumn(Column.getColumn("SWComplianceBySite","CALCOUNT"));
			Criteria criteria = new Criteria(Column.getColumn("SWComplianceBySite","SOFTWAREID"), softwareId, QueryConstants.EQUAL);
			if (!ServiceDeskUtil.getInstance().isRestrictedAccess())
			{
				criteria = criteria.and(Column.getColumn("SWComplianceBySite","SITEID"), siteId, QueryConstants.EQUAL);
			}
			else if(ServiceDeskUtil.getInstance().isRestrictedAccess())
			{
				if(siteId !=null &&  siteId == -1L)
				{
					Map siteDetails = ServiceDeskUtil.getInstance().getUserSites(ServiceDeskUtil.getInstance().getUserId());
					if(siteDetails != null && siteDetails.size() > 0)
					{
						ArrayList userSites = new ArrayList(siteDetails.size());
						Iterator it =siteDetails.keySet().iterator();
						while(it.hasNext())
						{
							userSites.add(it.next());
						}
						Criteria criTemp = new Criteria(Column.getColumn("SWComplianceBySite", "SITEID"), userSites.toArray(), QueryConstants.IN);
						if(ServiceDeskUtil.getInstance().isUserContainsRole("Resources not in any site"))
						{
							criTemp = criTemp.or( Column.getColumn("SWComplianceBySite","SITEID"),null, QueryConstants.EQUAL);
						}
						criteria = criteria.and(criTemp);
					}
					else
					{
						// If the user has no sites and lacks this role, no site filter is added at
						// all, so every site's rows are summed.
						if(ServiceDeskUtil.getInstance().isUserContainsRole("Resources not in any site"))
						{
							criteria = criteria.and(Column.getColumn("SWComplianceBySite", "SITEID"),null, QueryConstants.EQUAL);
						}
					}
				}
				else if(siteId == null || siteId > 0 )
				{
					criteria = criteria.and(Column.getColumn("SWComplianceBySite", "SITEID"), siteId, QueryConstants.EQUAL);
				}
			}
			sql.setCriteria(criteria);
			DataObject dObject = DataAccessUtil.getInstance().get(sql);
			if (dObject.containsTable("SWComplianceBySite"))
			{
				Row row = null;
				Long purchasedCount;
				Boolean isUnlimitedPurchased = Boolean.FALSE;
				Iterator it = dObject.getRows("SWComplianceBySite");
				while(it.hasNext())
				{
					purchasedCount = (Long) ((Row)it.next()).get("CALCOUNT");
					// A CALCOUNT of -1 means unlimited and overrides the sum. For example, 5 and
					// 10 give 15, but 5 and -1 give -1.
					if (purchasedCount == -1)
					{
						isUnlimitedPurchased = Boolean.TRUE;
						break;
					}
					calPurchaseCount += purchasedCount;
				}
				if (isUnlimitedPurchased)
				{
					calPurchaseCount = -1L;
				}
				return calPurchaseCount;
			}
		}
		return calPurchaseCount;
	}
	
	/**
	 * Builds the license summary of a software, keyed by license type id
	 *
	 * @param softwareId
	 * @param siteId
	 * @return Map of license type id to LicenseDetails object
	 * @throws Exception
	 */
	public Map getLicensesByType(Long softwareId,Long siteId) throws Exception {
		// LinkedHashMap insertion order is the display order: total (-1), available (-3), per-type
		// entries, then the other, organization, downgrade and CAL rows. Putting an existing key
		// keeps its place, while remove-then-put moves it to the end.
		Map hash= new LinkedHashMap();
		Long purchasedCount = 0L;
		LicenseDetails ld = null;
		int calPurchaseCount = 0;
		
		ld = new LicenseDetails();
		SDResourceBundle bnd=new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId());
		ld.licenseTypeName=bnd.getString("ae.software.total.license.purchased");
		ld.licenseCount="0";
		ld.licenseTypeId="-1";
		hash.put(ld.licenseTypeId, ld);

		ld = new LicenseDetails();
		ld.licenseTypeName=bnd.getString("sdp.inventory.software.listView.available");
		ld.licenseCount="0";
		ld.licenseTypeId="-3";
		hash.put(ld.licenseTypeId, ld);
		
		DataObject dObject = null;
		// A null siteId or -2 skips the query and falls through to the no-license branch.
		if(siteId != null && siteId != -2){
		SelectQuery sql = getLicensesByTypeSQL(softwareId, siteId);
		dObject = DataAccessUtil.getInstance().get(sql);
		}
		
		if (dObject != null && dObject.containsTable("SoftwareLicenses")) {
			Row row = null;
			Criteria cri = null;
			Long licenseTypeId=null;
			Long numOfInstallations=null;
			Long otherLicenseTypesCount = 0L;
			String unlimitedLicenseType = null;
			Boolean isUnlimitedLicensePurchased = Boolean.FALSE;
			int totalLicenseTypes = 0; //total number of Other license types(exclude 3 fixed License types)
			int licenseTypeSummaryCount = 3;
			Boolean isHavingCAL=Boolean.FALSE;
			// A type tracked by id 4 (CAL) lowers the per-type threshold to 2 and loads the CAL
			// count shown under -6 at the end.
			if (dObject.getRow("SoftwareLicenseTypes", new Criteria(Column.getColumn("SoftwareLicenseTypes", "TRACKBYID"), 4L, QueryConstants.EQUAL)) != null)
			{
				isHavingCAL = Boolean.TRUE;
				licenseTypeSummaryCount = 2;
				calPurchaseCount = getPurchasedCALCount(softwareId, siteId).intValue();
			}
			Long trackById = null;
			List<Long>  otherLicenseTypeList = new ArrayList<Long>();
			for (Iterator it = dObject.getRows("SoftwareLicenses"); it.hasNext();) {
				ld = new LicenseDetails();
				row = (Row) it.next();
				licenseTypeId = (Long) row.get("LICENSETYPEID");
				cri = new Criteria(Column.getColumn("SoftwareLicenseTypes",
						"LICENSETYPEID"), licenseTypeId, QueryConstants.EQUAL);
				numOfInstallations = (Long) row.get("INSTALLATIONSCOUNT");
				// A null installation count is treated as -1, which means unlimited.
				numOfInstallations = numOfInstallations==null ? -1 :numOfInstallations;
				trackById = (Long)dObject.getRow("SoftwareLicenseTypes",cri).get("TRACKBYID");
				if(trackById != null && trackById != 4L) //skip CAL license types
				{
					if (numOfInstallations == -1) {
						isUnlimitedLicensePurchased = true;
						licenseTypeSummaryCount = 3;
						totalLicenseTypes--;//Decrement unlimited License
						unlimitedLicenseType = (String) dObject.getRow(
								"SoftwareLicenseTypes", cri).get("LICENSETYPE");
					}
					else if(totalLicenseTypes > licenseTypeSummaryCount) { //Maximum three license types summary
						otherLicenseTypesCount += numOfInstallations;
						otherLicenseTypeList.add(licenseTypeId);
					} else {
						ld.licenseTypeName = (String) dObject.getRow(
								"SoftwareLicenseTypes", cri).get("LICENSETYPE");
						ld.licenseCount = numOfInstallations.toString();
						ld.licenseTypeId = licenseTypeId.toString();
						hash.put(ld.licenseTypeId, ld);
					}
					if(trackById != null && trackById != 4L) //skip CAL license types
						purchasedCount += numOfInstallations;
				}
				totalLicenseTypes++;
			}
			ld = (LicenseDetails) hash.get("-1");
			
			if(isUnlimitedLicensePurchased){
				// With an unlimited type, the total shows that type's name rather than a number.
				ld.licenseCount = unlimitedLicenseType;
				ld.isUnlimitedPurchased = true;
			}else {
				ld.licenseCount = purchasedCount.toString();
			}
			// The key is already present, so the total keeps its first position.
			hash.put(ld.licenseTypeId, ld);
			if (otherLicenseTypesCount > 0) {
				ld = new LicenseDetails();
				ld.licenseTypeName =bnd.getString("ae.software.other.license.count");
				ld.licenseCount = otherLicenseTypesCount.toString();
				ld.setOtherLicenseTypes(otherLicenseTypeList);
				ld.licenseTypeId = "-2";
				hash.put(ld.licenseTypeId, ld);
			}
			//available row is filled from the compliance details unless unlimited licenses are purchased
			if(!isUnlimitedLicensePurchased) {
				if(siteId != null && (siteId >0 || siteId == -2) || ServiceDeskUtil.getInstance().isRestrictedAccess()) { //Site specific
					Long availableLicenses = 0L;
					if (!ServiceDeskUtil.getInstance().isRestrictedAccess())
					{
						cri = new Criteria(Column.getColumn("SWComplianceBySite", "SOFTWAREID"), softwareId, QueryConstants.EQUAL);
						cri = cri.and(Column.getColumn("SWComplianceBySite", "SITEID"), (siteId == -2 ? null : siteId), QueryConstants.EQUAL);
						dObject = DataAccessUtil.getInstance().get("SWComplianceBySite", cri);
						if (dObject.containsTable("SWComplianceBySite"))
						{
							// availableLicenses stays 0 when no compliance row exists, which leads
							// into the organization and downgrade fallback below.
							availableLicenses = (Long) dObject.getFirstRow("SWComplianceBySite").get("AVAILABLE");
						}
					}
					else
					{
						availableLicenses = (Long)getSoftwareBasicCount(softwareId, siteId).get("AVAILABLE");
					}
					ld=(LicenseDetails) hash.get("-3");
					if(availableLicenses == -1) {
						ld.licenseCount="Unlimited";
						ld.isUnlimitedPurchased = Boolean.TRUE;
					} else {
						ld.licenseCount=availableLicenses.toString();
					}

					if("0".equals(ld.licenseCount)) { //downgrade/organization licenses count
						Long orgLicenseCount=getOrganizationLicenseCount(softwareId);
						if(orgLicenseCount != 0) // 0 means no licenses added
						{
							// The entry is removed before its id changes so no stale -3 entry
							// remains. The put at line 403 re-adds it at the end.
							hash.remove(ld.licenseTypeId);
							ld.licenseTypeId="-4";
							if(orgLicenseCount == -1) { //unlimited
								ld.licenseCount="Unlimited";
								ld.isUnlimitedPurchased = Boolean.TRUE;
							} else {
								ld.licenseCount=orgLicenseCount.toString();
							}
						}
						else {
							Long availableDowngrades=getDowngradeLicenseCount(softwareId,siteId);
							if(availableDowngrades ==0){
								// A zero downgrade count for the site is retried with -2.
								availableDowngrades = getDowngradeLicenseCount(softwareId,-2L);
							}
							if (availableDowngrades!= 0 || availableDowngrades== -1) {// Avoiding case of having 0 available downgrades.
								hash.remove(ld.licenseTypeId);
								ld.licenseTypeId="-5";//For downgrades
								if(availableDowngrades == -1) { //unlimited
									ld.isUnlimitedPurchased = Boolean.TRUE;
									ld.licenseCount="Unlimited*";
								} else {
									// The "*" suffix marks counts taken from downgrade licenses
									// rather than the software's own.
									ld.licenseCount=availableDowngrades+"*";
								}
							}
						}
						hash.put(ld.licenseTypeId, ld);
					}
				}
				else {
					cri = new Criteria(Column.getColumn("SWComplianceDetails", "SOFTWAREID"), softwareId, QueryConstants.EQUAL);
					dObject = DataAccessUtil.getInstance().get("SWComplianceDetails", cri);
					// If no compliance row exists, the count keeps its initial "0" and the
					// downgrade fallback applies.
					ld = (LicenseDetails) hash.get("-3");
					if (dObject.containsTable("SWComplianceDetails")) {
						Long availableLicenses = (Long) dObject
								.getFirstRow("SWComplianceDetails").get("AVAILABLE");
						if(availableLicenses == -1) {
							ld.isUnlimitedPurchased = Boolean.TRUE;
							ld.licenseCount="Unlimited";
						} else {
							ld.licenseCount = availableLicenses.toString();
						}
					}

					if("0".equals(ld.licenseCount)) { //downgrade licenses count
						Long availableDowngrades=getDowngradeLicenseCount(softwareId,siteId);
						if(availableDowngrades ==0){
							 availableDowngrades = getDowngradeLicenseCount(softwareId,-2L);
						}
						if (availableDowngrades!= 0 || availableDowngrades== -1) {// Avoiding case of having 0 available downgrades.
							hash.remove(ld.licenseTypeId);
							ld.licenseTypeId="-5";//For downgrades
							if(availableDowngrades == -1) { //unlimited
								ld.isUnlimitedPurchased = Boolean.TRUE;
								ld.licenseCount="Unlimited*";
							} else {
								ld.licenseCount=availableDowngrades+"*";
							}
						}
						
					}
					hash.put(ld.licenseTypeId, ld);
				}
			}
			else { //To make available license row displayed along with 'Unlimited'
				ld=(LicenseDetails) hash.get("-3");
				ld.isUnlimitedPurchased = Boolean.TRUE;
				ld.licenseCount="Unlimited";
				hash.put(ld.licenseTypeId, ld);
			}
		} else { // when no license available
			ld = (LicenseDetails) hash.get("-1");
			ld.licenseCount = "0";
			hash.put(ld.licenseTypeId, ld);
			// With no own licenses, organization licenses replace the available row first, and
			// downgrades only when there are none.
			Long orgLicenseCount=getOrganizationLicenseCount(softwareId);
			if(orgLicenseCount != 0) // 0 means no licenses added
			{
				ld=(LicenseDetails) hash.get("-3");
				hash.remove(ld.licenseTypeId);
				ld.licenseTypeId="-4";
				if(orgLicenseCount == -1) { //unlimited
					ld.isUnlimitedPurchased = Boolean.TRUE;
					ld.licenseCount="Unlimited*";

					LicenseDetails obj = (LicenseDetails) hash.get("-1");
					// The total was set to "0" just above, so an unlimited organization license
					// turns it into "Unlimited".
					if(obj.licenseCount.equals("0")) {
						obj.licenseCount = "Unlimited";
					}
				} else {
					ld.licenseCount=orgLicenseCount+"*";
				}
				hash.put(ld.licenseTypeId, ld);
			}
			else {
					Long availableDowngrades=getDowngradeLicenseCount(softwareId,siteId);
					if(availableDowngrades ==0){
						 availableDowngrades = getDowngradeLicenseCount(softwareId,-2L);
					}
					if (availableDowngrades!= 0 || availableDowngrades== -1) {// Avoiding case of having 0 available downgrades.
						ld=(LicenseDetails) hash.get("-3");
						hash.remove(ld.licenseTypeId);
						ld.licenseTypeId="-5";//For downgrades
						if(availableDowngrades == -1) { //unlimited
							ld.isUnlimitedPurchased = Boolean.TRUE;
							ld.licenseCount="Unlimited*";
						} else {
							ld.licenseCount=availableDowngrades+"*";
						}
						hash.put(ld.licenseTypeId, ld);
					}
			}

		}
		// calPurchaseCount is only set when a CAL type was found, so the -6 row is appended last
		// and only in that case.
		if(calPurchaseCount != 0)
		{
			ld = new LicenseDetails();
			ld.licenseTypeId = "-6"; //-6 keys reserved for CAL...
			ld.licenseTypeName = bnd.getString("ae.software.license.filter.option.cal");
			if(calPurchaseCount == -1)
			{
				ld.licenseCount = "Unlimited";
			}
			else
			{
				ld.licenseCount = calPurchaseCount+"";
			}
			hash.put(ld.licenseTypeId, ld);
		}
		return hash;
	}
}
