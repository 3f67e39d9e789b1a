/*
 * Provides one shared instance of software-asset helpers that read and change license, suite,
 * site, custom-field, product and compliance tables through DataAccessUtil and ResourcesUtil.
 * License availability starts in getAvailableSoftwareLicenses. It builds per-license purchased
 * counts from getLicensesPurchasedSQL, which is filtered by updateCriteria, and subtracts
 * per-license install counts from getInstalledSoftwareSQL. The result lists each license id once
 * per free seat. Site moves go through allocateLicenseToSite, which filters the caller's list,
 * appends downgrade licenses, rewrites ResourceLocation rows and maintains OrganizationLicenses
 * rows. The single instance also holds mutable state that all callers share: the running-scan map
 * and its lock file, the loaded compliance-enabled type and software ids, and the map of one-time
 * agent tokens.
 */
package com.adventnet.servicedesk.common.util;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Query;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.DeleteUtil;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.cache.CacheManager;
import com.adventnet.servicedesk.UDFForm;
import com.adventnet.servicedesk.asset.util.AssetUtil;
import com.adventnet.servicedesk.common.DateTime;
import com.adventnet.servicedesk.setup.form.SetUpCommonForm;
import com.adventnet.servicedesk.setup.util.ResourceStateInfoUtil;
import com.adventnet.servicedesk.software.SoftwareConstants;
import com.adventnet.servicedesk.software.repository.SoftwareRepository;
import com.adventnet.servicedesk.tools.ConnectionUtil;
import com.adventnet.servicedesk.util.CacheUtil;
import com.adventnet.servicedesk.util.RememberMeUtil;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.taskengine.Scheduler;
import com.calvodex.framework.dto.DataTransferObject;
import com.calvodex.mdh.MDHSettings;

import java.io.File;
import java.lang.management.ManagementFactory;
import java.lang.management.ThreadInfo;
import java.lang.management.ThreadMXBean;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.action.ActionForm;
import org.json.JSONObject;

/**
 * Every query goes through DataAccessUtil or ResourcesUtil, so the class keeps no connection of
 * its own. Its instance fields are shared by every caller because getInstance hands out the same
 * object.
 */
public class CommonAssetUtil {
	/**
	 * Holds the single instance. It is assigned once, inside the synchronized getInstance.
	 */
	private static CommonAssetUtil util = null;
	private static Logger logger = Logger.getLogger(CommonAssetUtil.class.getName());

	/**
	 * Maps a scan id to its scan time, keeping insertion order. It is not synchronized, and its
	 * emptiness decides whether removeRunningScanDetail deletes the lock file.
	 */
	private Map<String, String> runningScanDetails = new LinkedHashMap<>();
	/**
	 * Set by addRunningScanDetail. removeRunningScanDetail deletes this same handle when the last
	 * running scan is removed.
	 */
	private File            file               = null;
	/**
	 * Filled by isComplianceCalculationEnabled with the SOFTWARETYPEID of every SoftwareType row
	 * selected by the ENABLESOFTWARECOMPLIANCE condition. It stays null until that method has
	 * loaded at least one such row.
	 */
	private Long[]			enabledSoftwareTypeIds = null;
	/**
	 * Ids of SoftwareList rows whose type is in enabledSoftwareTypeIds. addSoftwareIdToCache and
	 * removeSoftwareIdFromCache edit it directly, so it must have been loaded first.
	 */
	private List			enabledSoftwareIds = null;
	/**
	 * Cache key whose entry marks the two fields above as loaded. When CacheUtil returns no entry
	 * for it, isComplianceCalculationEnabled reloads both fields and recomputes compliance.
	 */
	private static String 	isSoftwareTypeUpdated = "IS_SOFTWARE_TYPE_UPDATED";
	private CommonAssetUtil() throws Exception {

	}

	/**
	 * Synchronized so that two threads making the first call at once still create only one
	 * instance. Later calls just return the stored one.
	 */
	public static synchronized CommonAssetUtil getInstance() throws Exception {
		if (util == null) {
			util = new CommonAssetUtil();
		}
		return util;
	}
	/**
	 * Returns the usedlicense count
	 * @param licenseId
	 * @return
	 * @throws Exception
	 */
	public Long getUsedLicenseCount(Long licenseId) throws Exception {
		// Counts installations against the whole license family, not just the given id. If base 10
		// has downgrade 11, and three SoftwareInfo rows carry 11 while two carry 10, the count is
		// 5.
		Long usedLicenses = 0L;
		// The family list always contains licenseId itself, so the array passed to the criteria is
		// never empty.
		List availbleLicenses = getAssociatedLicenses(licenseId);
		Criteria cri = new Criteria(Column.getColumn("SoftwareInfo", "LICENSEID"), availbleLicenses.toArray(), 8);
		DataObject dObj = DataAccessUtil.getInstance().get("SoftwareInfo",cri);
		// An absent table means no matching installation, and the count stays 0.
		if(dObj.containsTable("SoftwareInfo")){
			usedLicenses = new Long (dObj.size("SoftwareInfo"));
		}
		return usedLicenses;
	}

	/**
	 * Returns the software the given upgraded license was upgraded from.
	 * @param licenseId
	 * @return
	 * @throws Exception
	 */
	public Long getUpgradedFromSoftware(Long licenseId) throws Exception {
		// Delegates to getUpgradedFromSoftwareRow and unwraps UPGRADEDFROM. It returns null when
		// licenseId is not the upgraded side of any UpgradeLicenses row.
		Row row = getUpgradedFromSoftwareRow(licenseId);
		if (row != null) {
			return (Long)row.get("UPGRADEDFROM");
		}
		return null;
	}

	/**
	 * Looks up the UpgradeLicenses link whose UPGRADEDLICENSEID is licenseId. When several rows
	 * match, only the first row is returned.
	 */
	public Row getUpgradedFromSoftwareRow(Long licenseId) throws Exception {
		Criteria cri = new Criteria(Column.getColumn("UpgradeLicenses", "UPGRADEDLICENSEID"), licenseId,0);
		DataObject dObj = DataAccessUtil.getInstance().get("UpgradeLicenses",cri);
		if(dObj.containsTable("UpgradeLicenses")){
			return dObj.getFirstRow("UpgradeLicenses");
		}
		return null;
	}

	/**
	 * Returns the software the given downgraded license was downgraded from.
	 * @param licenseId
	 * @return
	 * @throws Exception
	 */
	public Long getDowngradedFromSoftware(Long licenseId) throws Exception {
		// Same lookup as the upgrade case but on DowngradeLicenses. It reads DOWNGRADEDFROM of the
		// first row whose DOWNGRADEDLICENSEID matches.
		Criteria cri = new Criteria(Column.getColumn("DowngradeLicenses", "DOWNGRADEDLICENSEID"), licenseId,0);
		DataObject dObj = DataAccessUtil.getInstance().get("DowngradeLicenses",cri);
		if(dObj.containsTable("DowngradeLicenses")){
			return (Long)dObj.getFirstRow("DowngradeLicenses").get("DOWNGRADEDFROM");
		}
		return null;
	}

	/**
	 * Returns the license together with its related upgrade and downgrade licenses.
	 * @param licenseId
	 * @return
	 * @throws Exception
	 */
	public List getAssociatedLicenses(Long licenseId) throws Exception {
		// Builds the license family in four steps: upgraded ids and base of links touching
		// licenseId, downgraded ids and base of downgrade links touching it, every downgrade
		// sibling of that base, then licenseId itself. Duplicates are kept. For example, with base
		// 10 and downgrades 11 and 12, calling with 11 yields [11, 10, 11, 12, 11].
		ArrayList availbleLicenses = new ArrayList();
		// The OR makes the query match whether licenseId is the base or the upgraded side of a
		// link.
		Criteria upgradeCri = new Criteria(Column.getColumn("UpgradeLicenses", "BASELICENSEID"), licenseId,0);
		upgradeCri = upgradeCri.or(Column.getColumn("UpgradeLicenses", "UPGRADEDLICENSEID"), licenseId,0);
		DataObject upgradeDO = DataAccessUtil.getInstance().get("UpgradeLicenses",upgradeCri);
		if(upgradeDO.containsTable("UpgradeLicenses")){
			Row row = null;
			Iterator it = upgradeDO.getRows("UpgradeLicenses");
			while(it.hasNext()){
				row = (Row)it.next();
				availbleLicenses.add(row.get("UPGRADEDLICENSEID"));
			}
			// The base id is read from the first returned row only, and it is added once after all
			// upgraded ids.
			availbleLicenses.add(upgradeDO.getFirstRow("UpgradeLicenses").get("BASELICENSEID"));
		}

		Criteria downgradeCri = new Criteria(Column.getColumn("DowngradeLicenses", "BASELICENSEID"), licenseId,0);
		downgradeCri = downgradeCri.or(Column.getColumn("DowngradeLicenses", "DOWNGRADEDLICENSEID"), licenseId,0);
		DataObject downgradeDO = DataAccessUtil.getInstance().get("DowngradeLicenses",downgradeCri);
		if(downgradeDO.containsTable("DowngradeLicenses")){
			Row row = null;
			Iterator it = downgradeDO.getRows("DowngradeLicenses");
			while(it.hasNext()){
				row = (Row)it.next();
				availbleLicenses.add(row.get("DOWNGRADEDLICENSEID"));
			}
			availbleLicenses.add(downgradeDO.getFirstRow("DowngradeLicenses").get("BASELICENSEID"));
			//adding the downgraded licenseid of baselicenseid
			downgradeCri = new Criteria(Column.getColumn("DowngradeLicenses", "BASELICENSEID"), downgradeDO.getFirstRow("DowngradeLicenses").get("BASELICENSEID"),0);
			downgradeDO = DataAccessUtil.getInstance().get("DowngradeLicenses",downgradeCri);
			if(downgradeDO.containsTable("DowngradeLicenses")){
				Iterator it1 = downgradeDO.getRows("DowngradeLicenses");
				while(it1.hasNext()){
					row = (Row)it1.next();
					availbleLicenses.add(row.get("DOWNGRADEDLICENSEID"));
				}
			}
		}
		// Adding licenseId last guarantees a non-empty list even when no upgrade or downgrade link
		// exists.
		availbleLicenses.add(licenseId);
		return availbleLicenses;

	}
	/**
	 * Returns the BASELICENSEID of the first DowngradeLicenses row whose downgraded side is
	 * licenseId, or null when the license is not a downgrade. updatePurchasedAndAvailableLicenses
	 * uses it to find whose installations a downgrade license shares.
	 */
	public Long getDowngradeBaseLicenseId(Long licenseId) throws Exception {
		SelectQuery query = new SelectQueryImpl(Table.getTable("DowngradeLicenses"));
		query.addSelectColumn(Column.getColumn("DowngradeLicenses", "ULID"));
		query.addSelectColumn(Column.getColumn("DowngradeLicenses", "BASELICENSEID"));
		Criteria cri = new Criteria(Column.getColumn("DowngradeLicenses", "DOWNGRADEDLICENSEID"), licenseId,0);
		query.setCriteria(cri);
		DataObject dObj = DataAccessUtil.getInstance().get(query);
		if(dObj.containsTable("DowngradeLicenses")){
			return (Long)dObj.getFirstRow("DowngradeLicenses").get("BASELICENSEID");
		}
		return null;
	}
	/**
	 * Upgrade counterpart of getDowngradeBaseLicenseId, used the same way for licenses flagged
	 * ISUPGRADELICENSE. It returns null when no UpgradeLicenses row names licenseId as the
	 * upgraded license.
	 */
	public Long getUpgradeBaseLicenseId(Long licenseId) throws Exception {
		SelectQuery query = new SelectQueryImpl(Table.getTable("UpgradeLicenses"));
		query.addSelectColumn(Column.getColumn("UpgradeLicenses", "ULID"));
		query.addSelectColumn(Column.getColumn("UpgradeLicenses", "BASELICENSEID"));
		Criteria cri = new Criteria(Column.getColumn("UpgradeLicenses", "UPGRADEDLICENSEID"), licenseId,0);
		query.setCriteria(cri);
		DataObject dObj = DataAccessUtil.getInstance().get(query);
		if(dObj.containsTable("UpgradeLicenses")){
			return (Long)dObj.getFirstRow("UpgradeLicenses").get("BASELICENSEID");
		}
		return null;
	}
	/**
	 * Return true if it is allocated else false.
	 * @param licenseId
	 * @return
	 * @throws Exception
	 */
	public Boolean isUDLicenseAllocated(Long licenseId) throws Exception {
		SelectQueryImpl downgradeSQL = new SelectQueryImpl(Table.getTable("DowngradeLicenses"));
		downgradeSQL.addSelectColumn(Column.getColumn("DowngradeLicenses", "DOWNGRADEDLICENSEID"));
		// Wrapping the subquery in a DerivedColumn lets it be used as the value of a Criteria
		// below. The subquery runs inside the outer SQL rather than as a separate fetch.
		Column downgradeSubQuery = new DerivedColumn("DOWNGRADEDLICENSEID" , downgradeSQL);
		downgradeSQL.setCriteria( new Criteria(Column.getColumn("DowngradeLicenses", "BASELICENSEID"), licenseId, 0));

		SelectQueryImpl upgradeSQL = new SelectQueryImpl(Table.getTable("UpgradeLicenses"));
		upgradeSQL.addSelectColumn(Column.getColumn("UpgradeLicenses", "UPGRADEDLICENSEID"));
		Column upgradeSubQuery = new DerivedColumn("UPGRADEDLICENSEID" , upgradeSQL);
		upgradeSQL.setCriteria( new Criteria(Column.getColumn("UpgradeLicenses", "UPGRADEDLICENSEID"), licenseId, 0));


		Criteria cri = new Criteria(Column.getColumn("SoftwareLicenses", "RESOURCEID"), downgradeSubQuery, 8);
		cri = cri.or(Column.getColumn("SoftwareLicenses", "RESOURCEID"), upgradeSubQuery, 8);
		cri = cri.or(Column.getColumn("SoftwareLicenses", "RESOURCEID"), licenseId, 0);
		DataObject dObj = DataAccessUtil.getInstance().get("SoftwareInfo",cri);
		if(dObj.containsTable("SoftwareInfo")){
			return Boolean.TRUE;
		}
		return Boolean.FALSE;
	}
	/**
	 * Return true if the license is allocated or
	 * already being used.
	 * @param resourceId
	 * @return
	 * @throws Exception
	 */
	public Boolean isLicenseAllocated(Long resourceId) throws Exception {
		// Only rows whose LICENSEID is this exact id are checked. Upgrade and downgrade relatives
		// are not considered, unlike getUsedLicenseCount.
		Criteria cri = new Criteria(Column.getColumn("SoftwareInfo", "LICENSEID"), resourceId,0);
		DataObject dObj = DataAccessUtil.getInstance().get("SoftwareInfo",cri);
		if(dObj.containsTable("SoftwareInfo")){
			return Boolean.TRUE;
		}
		return Boolean.FALSE;
	}

	/**
	 * Filters the cached suite DataObject in memory, so no query runs when the cache is warm. It
	 * is true only when the id appears as a suite (SUITESOFTWAREID).
	 */
	public boolean isSuiteSoftware(Long softwareId) throws Exception {

		Criteria criteria = new Criteria(Column.getColumn("SuiteSoftwares", "SUITESOFTWAREID"),softwareId,0);
		Row suiteRow = getSuiteDetails().getRow("SuiteSoftwares",criteria);
		if(suiteRow != null)
			return true;
		else
			return false;
	}

	/**
	 * True when the id is either a suite or a component of one, because the criteria ORs the
	 * SUITESOFTWAREID and SOFTWAREID columns.
	 */
	public boolean isSuiteFamily(Long softwareId) throws Exception {

		Criteria criteria = new Criteria(Column.getColumn("SuiteSoftwares", "SUITESOFTWAREID"),softwareId,0);
		criteria = criteria.or(Column.getColumn("SuiteSoftwares", "SOFTWAREID"),softwareId,0);
		Row suiteRow = getSuiteDetails().getRow("SuiteSoftwares",criteria);
		if(suiteRow != null)
			return true;
		else
			return false;
	}

	/**
	 * Matches only the SOFTWAREID column, so it is true for components and false for a suite that
	 * is not itself listed as a component.
	 */
	public boolean isSuiteComponentSoftware(Long softwareId) throws Exception {

		Criteria criteria = new Criteria(Column.getColumn("SuiteSoftwares", "SOFTWAREID"), softwareId, 0);
		Row suiteRow = getSuiteDetails().getRow("SuiteSoftwares", criteria);
		if (suiteRow != null)
			return true;
		else
			return false;
	}

	/**
	 * Looks up a status by exact STATUSNAME. updateCriteria and getSiteLicenses use it with
	 * "Disposed" and "Expired", which must exist as LicenseStatus rows.
	 */
	public Long getLicenseStatusId(String statusName) throws Exception {
		return (Long)DataAccessUtil.getInstance().get("LicenseStatus",new Criteria(Column.getColumn("LicenseStatus", "STATUSNAME"),statusName,0)).getFirstRow("LicenseStatus").get("STATUSID");
	}
	/**
	 * Counts SoftwareInfo rows joined to SoftwareLicenses where the license is licenseId or one of
	 * its downgrade licenses (through the subquery on BASELICENSEID). Unlike getUsedLicenseCount,
	 * upgrade licenses are not included.
	 */
	public Long getAllocatedCount(Long licenseId) throws Exception {

		SelectQuery query = new SelectQueryImpl(Table.getTable("SoftwareLicenses"));

		//Sub Query for Downgrade Licenses
		SelectQueryImpl downgradeSQL = new SelectQueryImpl(Table.getTable("DowngradeLicenses"));
		downgradeSQL.addSelectColumn(Column.getColumn("DowngradeLicenses", "DOWNGRADEDLICENSEID"));
		downgradeSQL.setCriteria( new Criteria(Column.getColumn("DowngradeLicenses", "BASELICENSEID"), licenseId, 0));
		// The DerivedColumn is created after setCriteria here, while isUDLicenseAllocated creates
		// it before. Both wrap the same SelectQueryImpl object, so the criteria set on it is part
		// of the subquery either way.
		Column downgradeSubQuery = new DerivedColumn("DOWNGRADEDLICENSEID" , downgradeSQL);

		Criteria cri = new Criteria(Column.getColumn("SoftwareLicenses", "RESOURCEID"), downgradeSubQuery, 8);
		cri = cri.or(Column.getColumn("SoftwareLicenses", "RESOURCEID"), licenseId, 0);
		String[] resId = { "RESOURCEID" };
		String[] licId = { "LICENSEID" };
		Join join = new Join("SoftwareLicenses", "SoftwareInfo", resId, licId, 1);
		query.addJoin(join);
		query.addSelectColumn(Column.getColumn("SoftwareInfo", "SOFTWAREINFOID"));
		query.setCriteria(cri);

		DataObject dObj = DataAccessUtil.getInstance().get(query);
		return new Long(dObj.size("SoftwareInfo"));
	}

	/**
	 * Builds the filter for getLicensesPurchasedSQL. It applies conditions on STATUSID against the
	 * Disposed and Expired status ids and on TRACKBY against "CAL", then narrows to one software
	 * or one license, adds site and user-site rules, and finally ORs in an extra branch when
	 * siteId is null. It must run after all joins are in place, because its criteria reference
	 * SoftwareList, SoftwareComplianceTracking and ResourceLocation.
	 */
	private void updateCriteria(SelectQuery query,Long softwareId,Long siteId,Long licenseId) throws Exception {
		Criteria criteria = new Criteria(Column.getColumn("SoftwareLicenses", "STATUSID"), getLicenseStatusId("Disposed"), 1);
		criteria = criteria.and(Column.getColumn("SoftwareLicenses", "STATUSID"), getLicenseStatusId("Expired"), 1);
		// SoftwareList is joined only when licenseId is null (see getLicensesPurchasedSQL), so
		// this branch always matches the tables actually present in the query.
		if(licenseId == null){
			criteria = criteria.and(Column.getColumn("SoftwareList", "SOFTWAREID"), softwareId, 0);
		}
		else {
			criteria = criteria.and(Column.getColumn("SoftwareLicenses", "RESOURCEID"), licenseId, 0);
		}
		criteria = criteria.and(Column.getColumn("SoftwareComplianceTracking", "TRACKBY"), "CAL", 1);
		query.setCriteria(criteria);

		// Adds the ResourceLocation tables keyed on the license RESOURCEID. The criteria is then
		// re-read from the query so that the site conditions below extend whatever the query holds
		// after this call.
		ServiceDeskUtil.getInstance().addSiteTables(query, "RESOURCEID", "SoftwareLicenses");
		criteria = query.getCriteria();
		// A positive siteId keeps licenses at that site or with no site. For example, siteId 5
		// gives SITEID 5 OR SITEID null. Zero and -2 keep only licenses without a site, and -1
		// does the same only when a single licenseId is given. A null siteId adds no site
		// condition here.
		if(siteId != null && siteId > 0){
			Criteria tmpCri = new Criteria(Column.getColumn("ResourceLocation", "SITEID"), siteId, 0);
			tmpCri = tmpCri.or(Column.getColumn("ResourceLocation", "SITEID"), null, 0);
			criteria = criteria.and(tmpCri);
			query.setCriteria(criteria);
		}
		else if(siteId != null && siteId.longValue() == 0L){
			criteria = criteria.and(Column.getColumn("ResourceLocation", "SITEID"), null, 0);
			query.setCriteria(criteria);
		}
		else if(siteId != null && siteId.longValue() == -2L){
			criteria = criteria.and(Column.getColumn("ResourceLocation", "SITEID"), null, 0);
			query.setCriteria(criteria);
		}
		if(siteId !=null && siteId.longValue() == -1L && licenseId !=null)
		{
			criteria = criteria.and(Column.getColumn("ResourceLocation", "SITEID"), null, 0);
			query.setCriteria(criteria);
		}
		// For restricted users, the condition is on the user's site ids plus a null entry. If the
		// user has no sites, it is narrowed to licenses without a site only when the user holds
		// the "Resources not in any site" role. Otherwise no extra condition is added.
		if(ServiceDeskUtil.getInstance().isRestrictedAccess()){
			Map siteDetails = ServiceDeskUtil.getInstance().getUserSites(ServiceDeskUtil.getInstance().getUserId());
			if(siteDetails !=null && siteDetails.size() > 0 ){
				ArrayList userSites = new ArrayList(siteDetails.size());
				Iterator it = siteDetails.keySet().iterator();
				while(it.hasNext())
					userSites.add(it.next());
				userSites.add(null);

				Criteria criTemp = new Criteria(Column.getColumn("ResourceLocation", "SITEID"), userSites.toArray(), 8);
				criteria = criteria.and(criTemp);
			}
			else {
				if(ServiceDeskUtil.getInstance().isUserContainsRole("Resources not in any site")){
					criteria = criteria.and(Column.getColumn("ResourceLocation", "SITEID"), null, 0);
				}
			}
			query.setCriteria(criteria);
		}
		// Only when no site is given, a second branch for the same software is ORed onto the
		// complete criteria. It takes licenses whose installation type is "Unlimited", or those
		// matching the CAL tracking condition together with the OrganizationLicenses condition.
		// Rows matching this branch are included independently of the status and user-site
		// conditions above.
		if(siteId == null)
		{
			Criteria addcri = new Criteria(Column.getColumn("SoftwareList", "SOFTWAREID"), softwareId, 0);
			Criteria enterorg = new Criteria(Column.getColumn("SoftwareInstallationTypes", "NAME"), "Unlimited",0);
			Criteria cal = new Criteria(Column.getColumn("SoftwareComplianceTracking", "TRACKBY"), "CAL",1);
			cal = cal.and(Column.getColumn("OrganizationLicenses", "RESOURCEID"),null,1);
			enterorg = enterorg.or(cal);
			addcri = addcri.and(enterorg);
			Criteria cri = query.getCriteria();
			cri = cri.or(addcri);
			query.setCriteria(cri);
		}
	}

	/**
	 * Narrows a caller's SelectQuery to licenses that still have free seats, ANDing onto any
	 * existing criteria. siteId must be non-null because it is unboxed. The value -1 is turned
	 * into null, so updateCriteria applies no site filter and adds its null-site OR branch.
	 * Duplicates in the id list come from multi-seat licenses and do not change the condition.
	 */
	public void updateSiteCriteria(SelectQuery query, Long softwareId, Long siteId) throws Exception {
		Long tempSiteId = null;
		if(siteId.longValue() != -1L) {
			tempSiteId = siteId;
		}
		List availableLicenses = getAvailableSoftwareLicenses(softwareId, tempSiteId);
		Criteria cri = new Criteria(Column.getColumn("SoftwareLicenses", "RESOURCEID"), availableLicenses.toArray(), 8);
		Criteria exist = query.getCriteria();
		if(exist == null){
			exist = cri;
		}
		else {
			exist = exist.and(cri);
		}
		query.setCriteria(exist);
	}

	/**
	 * Restricted users get the user-aware variant. Otherwise a positive siteId uses
	 * addSiteCriteria, -2 adds a ResourceLocation.SITEID null condition, and every other value
	 * (null, 0, -1) leaves the query untouched. The -2 branch references ResourceLocation, so the
	 * caller's query must already join it.
	 */
	public void updateSiteCriteria(SelectQuery query, Long siteId) throws Exception {
		if(ServiceDeskUtil.getInstance().isRestrictedAccess()){
			updateCriteriaForRestrictedAccess(query, siteId);
		}
		else {
			if(siteId != null && siteId > 0){
				ServiceDeskUtil.getInstance().addSiteCriteria(query,siteId);
			}
			else if(siteId != null && siteId.longValue() == -2L){
				Criteria criteria = query.getCriteria();
				if(criteria == null) {
					criteria = new Criteria(Column.getColumn("ResourceLocation", "SITEID"), null, 0);
				}
				else {
					criteria = criteria.and(Column.getColumn("ResourceLocation", "SITEID"), null, 0);
				}
				query.setCriteria(criteria);
			}
		}
	}

	/**
	 * Same -2 handling as the unrestricted path. The difference is the final branch: any other
	 * siteId, null included, falls back to the sites visible to the current user.
	 */
	private void updateCriteriaForRestrictedAccess(SelectQuery query, Long siteId) throws Exception {
		if(siteId != null && siteId > 0){
			//criteria for the individual site. (Selected)
			ServiceDeskUtil.getInstance().addSiteCriteria(query, siteId);
		}
		else if(siteId != null && siteId.longValue() == -2L){
			//criteria for the assets which aren't associated to any site. (None)
			Criteria criteria = query.getCriteria();
			if(criteria == null) {
				criteria = new Criteria(Column.getColumn("ResourceLocation", "SITEID"), null, 0);
			}
			else {
				criteria = criteria.and(Column.getColumn("ResourceLocation", "SITEID"), null, 0);
			}
			query.setCriteria(criteria);
		}
		else {
			//criteria for the assets that are associated to a site for which the user is authorised to view at least some of those assets. (Any)
			ServiceDeskUtil.getInstance().addSiteCriteria(query, null, ServiceDeskUtil.getInstance().getUserId());
		}
	}

	/**
	 * Collects software-list filters only when searchText is absent or literally "NIL"; any other
	 * search text returns an empty map. Each numeric filter that is missing or not positive falls
	 * back to its "swlist_" cookie, unless fromSoftwareHome is present. Non-numeric values make
	 * Long.valueOf throw NumberFormatException.
	 */
	public Map getParameterValues(HttpServletRequest request) throws Exception{
		Map params=new LinkedHashMap();
		String searchText = "NIL";
		if (request.getParameter("searchText") != null) {
			searchText = request.getParameter("searchText");
		}
		if (searchText.equals("NIL")) {
			String fromSoftwareHome=request.getParameter("fromSoftwareHome");
			String softwareManufacturer = request.getParameter("softwareManufacturer");
			// Long.valueOf runs only when the parameter is non-null, because the || short-circuits
			// on null.
			if ((softwareManufacturer == null || Long.valueOf(softwareManufacturer) <= 0) && fromSoftwareHome==null) {
				softwareManufacturer = getCookieValue(request, "swlist_softwareManufacturer");
			}
			if (softwareManufacturer != null) {
				params.put("softwareManufacturer",softwareManufacturer);
			}

			String swType = request.getParameter("swType");
			if ((swType == null || Long.valueOf(swType) <= 0) && fromSoftwareHome==null) {
				swType = getCookieValue(request, "swlist_swType");
			}
			if (swType != null) {
				params.put("swType",swType);
			}

			String swComplianceType = request.getParameter("swComplianceType");
			if ((swComplianceType == null || Long.valueOf(swComplianceType) <= 0) && fromSoftwareHome==null) {
				swComplianceType = getCookieValue(request, "swlist_swComplianceType");
			}
			// The compliance filter is kept only when swType, from the request or cookie, equals
			// the id of the "Managed" software type. It is dropped for every other type even if a
			// value was supplied.
			if (swComplianceType != null && (swType != null && Long.valueOf(swType).longValue() == new SoftwareRepository().getSoftwareTypeId("Managed").longValue())) {
				params.put("swComplianceType",swComplianceType);
			}
			String siteId=request.getParameter("siteId");
			// Read as siteId null, or (value not positive and not -2), because && binds tighter
			// than ||. So "-2" from the request is kept, while "0" or "-1" are replaced by the
			// cookie value.
			if ((siteId == null || Long.valueOf(siteId) <= 0 && Long.valueOf(siteId).longValue() != -2L) && fromSoftwareHome==null) {
           		siteId= getCookieValue(request,"swlist_siteId");
	        }
			if (siteId != null) {
				params.put("siteId",siteId);
			}
		}
		return params;
	}
	
	/**
	 * Creates a new RememberMeUtil on each call and returns its cookie lookup unchanged. Missing
	 * cookies come back as whatever that helper returns, and callers above only store non-null
	 * results.
	 */
	public String getCookieValue(HttpServletRequest request,String name) throws Exception {
		return new RememberMeUtil().getCookieValue(request, name);
	}

	/**
	 * Cached under "SuiteSoftwares" and registered with both table names. On a miss, it loads
	 * every SuiteSoftwares row joined to SoftwareList on SUITESOFTWAREID = SOFTWAREID, so the
	 * SoftwareList columns describe the suite itself, not its components.
	 */
	public DataObject getSuiteDetails() throws Exception {
		List tableName = new ArrayList(1);
		tableName.add("SuiteSoftwares");
		tableName.add("SoftwareList");
		DataObject suites = (DataObject) CacheManager.getCacheRepository().getFromCache("SuiteSoftwares", tableName, false);
		if(suites == null) {
			SelectQueryImpl query = new SelectQueryImpl(Table.getTable("SuiteSoftwares"));
			query.addSelectColumn(Column.getColumn("SuiteSoftwares", "*"));

			query.addSelectColumn(Column.getColumn("SoftwareList", "SOFTWAREID"));
			query.addSelectColumn(Column.getColumn("SoftwareList", "SOFTWARENAME"));
			query.addSelectColumn(Column.getColumn("SoftwareList", "SWMANUFACTURERID"));

			String[] softwareId = { "SOFTWAREID" };
			String[] suiteSoftwareId = { "SUITESOFTWAREID" };
			Join suiteJoin = new Join("SuiteSoftwares", "SoftwareList", suiteSoftwareId, softwareId, 1);
			query.addJoin(suiteJoin);
			suites = DataAccessUtil.getInstance().get(query);

			CacheManager.getCacheRepository().addToCache("SuiteSoftwares", suites, tableName);
		}
		return suites;
	}

	/**
	 * Returns RULEVALUE of the first cached SuiteScanRule row for the suite, or 0 when the suite
	 * has no rule.
	 */
	public Long getSuiteScanRuleValue(Long suiteSoftwareId) throws Exception {
		DataObject ruleObj = getSuiteScanRules();
		Criteria cri = new Criteria(Column.getColumn("SuiteScanRule", "SOFTWAREID"), suiteSoftwareId, 0);
		Iterator it = ruleObj.getRows("SuiteScanRule", cri);
		if (it.hasNext()) {
			return (Long) ((Row) it.next()).get("RULEVALUE");
		} else {
			return 0L;
		}
	}

	/**
	 * Loads the whole SuiteScanRule table once and keeps it in the cache under the same name.
	 * getSuiteScanRuleValue filters it in memory.
	 */
	public DataObject getSuiteScanRules() throws Exception {
		List tableName = new ArrayList(1);
		tableName.add("SuiteScanRule");
		DataObject rules = (DataObject) CacheManager.getCacheRepository().getFromCache("SuiteScanRule", tableName, true);
		if(rules == null) {
			SelectQueryImpl query = new SelectQueryImpl(Table.getTable("SuiteScanRule"));
			query.addSelectColumn(Column.getColumn("SuiteScanRule", "*"));
			rules = DataAccessUtil.getInstance().get(query);
			CacheManager.getCacheRepository().addToCache("SuiteScanRule", rules, tableName);
		}
		return rules;
	}

	/**
	 * Convenience overload that works per software rather than per license, by passing a null
	 * licenseId.
	 */
	public List getAvailableSoftwareLicenses(Long softwareId, Long siteId) throws Exception {
		return getAvailableSoftwareLicenses(softwareId, siteId,null);
	}

	/**
	 * Splits license rows into two outputs. "Standard" licenses have their INSTALLATIONSCOUNT
	 * summed per id into purchased, with a null count stored as -1. The other licenses have their
	 * remaining seats added straight to availableLicenses, once per seat. The upgrade/downgrade
	 * table check looks at the whole result, not the current row. When neither table is present,
	 * the row's ISUPGRADELICENSE or ISDOWNGRADELICENSE flag decides. When either table is present,
	 * every row subtracts its own family usage.
	 */
	private void updatePurchasedAndAvailableLicenses(DataObject dObject, Hashtable purchased, List availableLicenses) throws Exception {
		if(dObject.containsTable("SoftwareLicenses")) {
			Row row = null;
			Long licenseCount = null;
			Long tempLicenseId = null;
			Long purchasedCount = null;
			Iterator it = dObject.getRows("SoftwareLicenses");
			while(it.hasNext()){
				row = (Row)it.next();
				tempLicenseId = (Long)row.get("RESOURCEID");
				purchasedCount = (Long)row.get("INSTALLATIONSCOUNT");
				boolean isStandardLicense = true;
				if (!(dObject.containsTable("UpgradeLicenses") || dObject.containsTable("DowngradeLicenses"))) {
					if (row.get("ISUPGRADELICENSE") != null && (Boolean)row.get("ISUPGRADELICENSE")) {
						if (purchasedCount != null) {
							// An upgrade license shares seats with its base. For example, count 5
							// with 2 installations in the base's family leaves 3, and the id is
							// added three times below.
							purchasedCount = purchasedCount - getInstance().getUsedLicenseCount(getInstance().getUpgradeBaseLicenseId(tempLicenseId));
							// Clamped so that an over-used license adds no seats instead of
							// driving the loop with a negative bound.
							if (purchasedCount < 0L ) {
								purchasedCount = 0L;
							}
							isStandardLicense = false;
						}
						else {
							// A flagged license with no count stays standard and goes into
							// purchased as -1. getAvailableSoftwareLicenses then adds it exactly
							// once.
							purchasedCount = -1L;
						}
					}
					else if (row.get("ISDOWNGRADELICENSE") != null && (Boolean)row.get("ISDOWNGRADELICENSE")) {
							if (purchasedCount != null) {
							purchasedCount = purchasedCount - getInstance().getUsedLicenseCount(getInstance().getDowngradeBaseLicenseId(tempLicenseId));
							if (purchasedCount < 0L ) {
								purchasedCount = 0L;
							}
							isStandardLicense = false;
						}
						else {
							purchasedCount = -1L;
						}
					}
				}
				else {
					if (purchasedCount != null) {
						// The used count comes from getUsedLicenseCount, which already includes
						// upgrade and downgrade relatives. The seats left after this are final,
						// and getAvailableSoftwareLicenses does not subtract installations again
						// for these ids.
						purchasedCount = purchasedCount - getInstance().getUsedLicenseCount(tempLicenseId);
						if (purchasedCount < 0L ) {
							purchasedCount = 0L;
						}
						isStandardLicense = false;
					}
					else {
						purchasedCount = -1L;
					}
				}
				if (isStandardLicense) {
					licenseCount = (Long)purchased.get(tempLicenseId);
					if(licenseCount != null){
						// Rows repeating a license id are summed. For example, counts 3 and 2 give
						// 5. A -1 from a null count is also added in, so mixing -1 with a real
						// count shifts the total by one.
						licenseCount =  licenseCount + purchasedCount;
						purchased.put(tempLicenseId,licenseCount);
					}
					else {
						licenseCount = purchasedCount;
						if (licenseCount == null) {
							licenseCount = -1L;
						}
						purchased.put(tempLicenseId,licenseCount);
					}
				}
				else {
					// Zero remaining seats adds nothing. Each free seat adds one copy of the id.
					if (purchasedCount > 0L ) {
						for (int i=0; i<purchasedCount; i++ ) {
							availableLicenses.add(tempLicenseId);
						}
					}
				}
			}
		}
	}

	/**
	 * Runs the purchase query after passing it through RelationalAPI.getModifiedQuery. It fills
	 * availableLicenses for non-standard licenses as a side effect and returns the standard
	 * licenses' counts keyed by license id.
	 */
	private Hashtable getPurchasedLicensesCount(Long softwareId, Long siteId,Long licenseId,List availableLicenses) throws Exception {
		SelectQuery query = getLicensesPurchasedSQL(softwareId, siteId, licenseId);
		Query q = query;
		q = RelationalAPI.getInstance().getModifiedQuery(q);
		query = (SelectQuery) q;
		DataObject dObject = DataAccessUtil.getInstance().get(query);
		Hashtable purchased = new Hashtable();
		updatePurchasedAndAvailableLicenses(dObject,purchased,availableLicenses);
		return purchased;
	}

	/**
	 * The returned list holds each license id once per free seat, or once when its count is -1.
	 * For example, purchased {10:5, 11:-1} and installed {10:2, 11:7} give [10, 10, 10, 11] in
	 * Hashtable key order. Purchased counts are gathered first because that call also seeds the
	 * list with non-standard licenses.
	 */
	public List getAvailableSoftwareLicenses(Long softwareId, Long siteId, Long licenseId) throws Exception {
		List availableLicenses = new ArrayList();
		Hashtable purchased = getPurchasedLicensesCount(softwareId, siteId, licenseId,availableLicenses);
		Hashtable installed = getLicenseAllocatedCount(softwareId, siteId, licenseId);
		Long tempLicenseId = null;
		Long installedCount = null;
		Long purchasedCount = null;
		Iterator it = purchased.keySet().iterator();
		while(it.hasNext()){
			tempLicenseId = (Long)it.next();
			// Installed ids that are absent from purchased are never visited, so they do not
			// affect the result.
			if(installed.containsKey(tempLicenseId)){
				installedCount = (Long)installed.get(tempLicenseId);
				purchasedCount = (Long)purchased.get(tempLicenseId);
				// When installations equal or exceed a real count, nothing is added. A -1 count is
				// still added once, whatever the installs.
				if(installedCount < purchasedCount){
					for(int i=0;i<(purchasedCount-installedCount);i++){
						availableLicenses.add(tempLicenseId);
					}
				}
				else if(purchasedCount.longValue() == -1L){
					availableLicenses.add(tempLicenseId);
				}
			}
			else {
				purchasedCount = (Long)purchased.get(tempLicenseId);

				/* If the number of purchased licenses for the software is -1 ( i.e., unlimited), add the license ID to the list (only once)*/
				if(purchasedCount.longValue() == -1L){
					availableLicenses.add(tempLicenseId);
				}
				else {
					/*  Otherwise add the license ID to the list as many times as the purchased count.
					 *  For example, if the purchased count is 3, add the license ID thrice */
					for(int i=0;i<purchasedCount;i++){
						availableLicenses.add(tempLicenseId);
					}
				}
			}
		}
		return availableLicenses;
	}

	/**
	 * Counts SoftwareInfo rows per LICENSEID. For example, three rows with license 10 and one with
	 * 12 give {10:3, 12:1}.
	 */
	private Hashtable getLicenseAllocatedCount(Long softwareId, Long siteId,Long licenseId) throws Exception {
		SelectQuery query = getInstalledSoftwareSQL(softwareId, siteId, licenseId);
		DataObject dObject = DataAccessUtil.getInstance().get(query);
		Hashtable installed = new Hashtable();
		if(dObject.containsTable("SoftwareInfo")){
			Row row = null;
			Long tempLicenseId = null;
			Long licenseCount = null;
			Iterator it = dObject.getRows("SoftwareInfo");
			while(it.hasNext()){
				row = (Row)it.next();
				tempLicenseId = (Long)row.get("LICENSEID");
				licenseCount = (Long)installed.get(tempLicenseId);
				if(licenseCount != null){
					installed.put(tempLicenseId,licenseCount+new Long(1));
				}
				else {
					installed.put(tempLicenseId,new Long(1));
				}
			}
		}
		return installed;
	}

	/**
	 * Selects installations of the software joined to OrganizationLicenses through the license.
	 * Site handling mirrors updateCriteria, but the site tables are keyed on
	 * SoftwareInfo.WORKSTATIONID. A site therefore filters by the workstation's location, not the
	 * license's.
	 */
	private SelectQuery getInstalledSoftwareSQL(Long softwareId, Long siteId,Long licenseId) throws Exception {
		SelectQuery query = new SelectQueryImpl(Table.getTable("SoftwareList"));

		String[] swIds = {"SOFTWAREID"};

		Join swgm = new Join("SoftwareList","SoftwareInfo",swIds,swIds,1);
		query.addJoin(swgm);
		query.addSelectColumn(Column.getColumn("SoftwareInfo", "SOFTWAREINFOID"));
		query.addSelectColumn(Column.getColumn("SoftwareInfo", "WORKSTATIONID"));
		query.addSelectColumn(Column.getColumn("SoftwareInfo", "LICENSEID"));


		String[] licId = { "LICENSEID" };
		String[] resourceId = { "RESOURCEID" };
		Join orglic = new Join("SoftwareInfo", "OrganizationLicenses", licId, resourceId, 1);
		query.addJoin(orglic);

		Criteria criteria = new Criteria(Column.getColumn("SoftwareList", "SOFTWAREID"), softwareId, 0);
		criteria = criteria.and(Column.getColumn("SoftwareInfo", "LICENSEID"), null, 1);
		query.setCriteria(criteria);
     	if (siteId != null && siteId >0) {
	        ServiceDeskUtil.getInstance().addSiteTables(query, "WORKSTATIONID", "SoftwareInfo");
	        ServiceDeskUtil.getInstance().addSiteCriteria(query, siteId);
	    }
	    else if (siteId != null && siteId.longValue() == 0L) {
	        ServiceDeskUtil.getInstance().addSiteTables(query, "WORKSTATIONID", "SoftwareInfo");
	        Criteria criteria1 = query.getCriteria();
	        criteria1 = criteria1.and(Column.getColumn("ResourceLocation", "SITEID"), null, 0);
	        query.setCriteria(criteria1);
	    }
	    else if (siteId !=null && siteId.longValue() == -2L) {
	        ServiceDeskUtil.getInstance().addSiteTables(query, "WORKSTATIONID", "SoftwareInfo");
	        Criteria criteria1 = query.getCriteria();
	        criteria1 = criteria1.and(Column.getColumn("ResourceLocation", "SITEID"), null, 0);
	        query.setCriteria(criteria1);
	    }
		// The local criteria still holds only the software and LICENSEID conditions. The branch
		// built here therefore carries no site condition, and rows matching it are counted
		// whatever the workstation's site.
		criteria = criteria.and(Column.getColumn("OrganizationLicenses", "RESOURCEID"),null,1);
		criteria = query.getCriteria().or(criteria);
		query.setCriteria(criteria);
		return query;
	}

	/**
	 * With no licenseId, the query starts from SoftwareList and joins through
	 * ComponentDefinitionSoftware and Resources (on COMPONENTID) to SoftwareLicenses. With a
	 * licenseId, it starts at SoftwareLicenses directly. updateCriteria relies on this choice when
	 * it picks its SOFTWAREID or RESOURCEID condition.
	 */
	private SelectQuery getLicensesPurchasedSQL(Long softwareId, Long siteId,Long licenseId) throws Exception {

		SelectQuery query = null;
		if(licenseId == null) {
			query = new SelectQueryImpl(Table.getTable("SoftwareList"));
			String[] tempSoftwareId = { "SOFTWAREID" };
			Join component = new Join("SoftwareList", "ComponentDefinitionSoftware", tempSoftwareId, tempSoftwareId, 1);
			query.addJoin(component);
			String[] componentId = { "COMPONENTID" };
			Join resources = new Join("ComponentDefinitionSoftware", "Resources", componentId, componentId, 1);
			query.addJoin(resources);

			String[] resourceId = { "RESOURCEID" };
			Join licenses = new Join("Resources", "SoftwareLicenses", resourceId, resourceId, 1);
			query.addJoin(licenses);
		}
		else {
			query = new SelectQueryImpl(Table.getTable("SoftwareLicenses"));
		}
		String[] licenseTypeId = {"LICENSETYPEID"};
		Join licenseType = new Join("SoftwareLicenses","SoftwareLicenseTypes",licenseTypeId,licenseTypeId,1);
		query.addJoin(licenseType);

		String[] trackbyId = {"TRACKBYID"};
		Join trackby = new Join("SoftwareLicenseTypes","SoftwareComplianceTracking",trackbyId,trackbyId,1);
		query.addJoin(trackby);

		String[] installTypeId = {"INSTALLATIONTYPEID"};
		Join installType = new Join("SoftwareLicenseTypes","SoftwareInstallationTypes",installTypeId,installTypeId,1);
		query.addJoin(installType);

		String[] resourceId = { "RESOURCEID" };
		Join orglicense = new Join("SoftwareLicenses", "OrganizationLicenses", resourceId, resourceId, 1);
		query.addJoin(orglicense);

		// UpgradeLicenses and DowngradeLicenses are joined on RESOURCEID = BASELICENSEID. Their
		// tables appear in the result only when a selected license is the base of such a link, and
		// that presence decides the branch in updatePurchasedAndAvailableLicenses.
		String[] baseLicenseId = { "BASELICENSEID" };
		Join upgradeLicense = new Join("SoftwareLicenses", "UpgradeLicenses", resourceId, baseLicenseId, 1);
		query.addJoin(upgradeLicense);

		Join downgradeLicense = new Join("SoftwareLicenses", "DowngradeLicenses", resourceId, baseLicenseId, 1);
		query.addJoin(downgradeLicense);



		query.addSelectColumn(Column.getColumn("SoftwareLicenses", "RESOURCEID"));
		Column installColumn = Column.getColumn("SoftwareLicenses", "INSTALLATIONSCOUNT");
		query.addSelectColumn(installColumn);
		Column licenseKeyColumn = Column.getColumn("SoftwareLicenses", "LICENSEKEY");
		query.addSelectColumn(licenseKeyColumn);
		Column licenseTypeColumn = Column.getColumn("SoftwareLicenseTypes", "LICENSETYPE");
		query.addSelectColumn(licenseTypeColumn);
		Column productIdColumn = Column.getColumn("SoftwareLicenses", "PRODUCTID");
		query.addSelectColumn(productIdColumn);

		// Selecting each ULID brings the UpgradeLicenses and DowngradeLicenses rows into the
		// DataObject, which is what containsTable later tests.
		Column upgradeUniqueId = new Column("UpgradeLicenses", "ULID");
		query.addSelectColumn(upgradeUniqueId);

		Column downgradeUniqueId = new Column("DowngradeLicenses", "ULID");
		query.addSelectColumn(downgradeUniqueId);

		Column upgradeLicenseColumn = new Column("SoftwareLicenses", "ISUPGRADELICENSE");
		query.addSelectColumn(upgradeLicenseColumn);

		Column downgradeLicenseColumn = new Column("SoftwareLicenses", "ISDOWNGRADELICENSE");
		query.addSelectColumn(downgradeLicenseColumn);

		// Called last because its criteria refer to tables joined above, and it adds the
		// ResourceLocation tables itself.
		updateCriteria(query, softwareId, siteId, licenseId);
		return query;
	}

	/**
	 * Returns the cached name when present. On PostgreSQL it joins VendorDefinition and
	 * SiteDefinition on ORG_ID and tests both ids against null. On MS SQL it instead tests ORG_ID
	 * against the two subquery columns from getVendorSiteInformation. Other servers apply no
	 * condition. The first row's NAME is cached. "NA" is returned when nothing matches, and it is
	 * not cached, so the next call queries again.
	 */
	public String getOrganizationName() throws Exception{
		List tableName = new ArrayList(1);
		tableName.add("SDOrganization");
		String orgName = (String)CacheManager.getCacheRepository().getFromCache("ORGNAME");
		if(orgName == null) {
			SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("SDOrganization"));
			sql.addSelectColumn(Column.getColumn("SDOrganization", "*"));
			if("postgres".equalsIgnoreCase(ConnectionUtil.getActiveDBServer())){
				String[] sdorganisation = {"ORG_ID"};
				String[] vendordefinition = {"VENDORID"};
				Join j1 = new Join("SDOrganization","VendorDefinition",sdorganisation,vendordefinition,1);
				String[] sitedefinition = {"SITEID"};
				Join j2 = new Join("SDOrganization","SiteDefinition",sdorganisation,sitedefinition,1);
				sql.addJoin(j1);
				sql.addJoin(j2);
				Criteria c = new Criteria(Column.getColumn("VendorDefinition","VENDORID"),null,0).and(new Criteria(Column.getColumn("SiteDefinition","SITEID"),null,0));
				sql.setCriteria(c);
			}
			else if("mssql".equalsIgnoreCase(ConnectionUtil.getActiveDBServer())){
				List<DerivedColumn> list = getVendorSiteInformation();
				// Relies on getVendorSiteInformation's order: index 0 is the SITEID subquery and
				// index 1 the VENDORID subquery.
				Criteria cri = new Criteria(Column.getColumn("SDOrganization", "ORG_ID"), list.get(0), 9).and(new Criteria(Column.getColumn("SDOrganization", "ORG_ID"), list.get(1), 9));
				sql.setCriteria(cri);
			}
			DataObject dObject = DataAccessUtil.getInstance().get(sql);
			if(dObject.containsTable("SDOrganization")) {
				Iterator it = dObject.getRows("SDOrganization");
				if(it.hasNext()){
					Row userRow = (Row)it.next();
					orgName = (String)userRow.get("NAME");
					CacheManager.getCacheRepository().addToCache("ORGNAME",orgName,tableName);
				}
			}
			if (orgName == null) {
				orgName = "NA";
			}
		}
		return orgName;
	}

	/**
	 * Gets the site id and vendor id sub-query columns
	 * @return List
	 * @throws Exception
	 */
	public List<DerivedColumn> getVendorSiteInformation() throws Exception {
		// Returns two subquery columns in a fixed order, all site ids first and all vendor ids
		// second. getOrganizationName reads them by position.
		List<DerivedColumn> list = new ArrayList<DerivedColumn>();

		SelectQueryImpl sq1 = new SelectQueryImpl(Table.getTable("SiteDefinition"));
		sq1.addSelectColumn(Column.getColumn("SiteDefinition", "SITEID"));

		SelectQueryImpl sq2 = new SelectQueryImpl(Table.getTable("VendorDefinition"));
		sq2.addSelectColumn(Column.getColumn("VendorDefinition", "VENDORID"));
		list.add(new DerivedColumn("SITEID", sq1));
		list.add(new DerivedColumn("VENDORID", sq2));

		return list;
	}

	/**
	 * Walks PortalTechnicians to PortalUsers, SDUser, AaaUser and contact info. It keeps SDUser
	 * STATUS "ACTIVE" and applies conditions on EMAILID against null and "". Results are sorted by
	 * FIRST_NAME and hold USER_ID and FIRST_NAME.
	 */
	public DataObject getTechnicianList() throws Exception{
		SelectQuery sql = new SelectQueryImpl(Table.getTable("PortalTechnicians"));
		sql.addSelectColumn(Column.getColumn("AaaUser", "USER_ID"));
		sql.addSelectColumn(Column.getColumn("AaaUser", "FIRST_NAME"));

		sql.addSortColumn(new SortColumn(Column.getColumn("AaaUser","FIRST_NAME"), true));
		String[] userId = {"USERID"};
		String[] technicianId = {"TECHNICIANID"};
		String[] id = {"ID"};
		Join portalTechniciansJoin =new Join("PortalTechnicians","PortalUsers",id,id,1);
		sql.addJoin(portalTechniciansJoin);

		Join helpCrew =new Join("PortalUsers","SDUser",userId,userId,1);
		sql.addJoin(helpCrew);

		String user_Id[] = {"USER_ID"};
		Join sduser = new Join("SDUser","AaaUser",userId,user_Id,1);
		sql.addJoin(sduser);

		Join aasuser = new Join("AaaUser","AaaUserContactInfo",user_Id,user_Id,1);
		sql.addJoin(aasuser);

		String[] contactInfoId = {"CONTACTINFO_ID"};
		Join contact = new Join("AaaUserContactInfo","AaaContactInfo",contactInfoId,contactInfoId,
			2);
		sql.addJoin(contact);
		Criteria cri = new Criteria(Column.getColumn("SDUser","STATUS"),"ACTIVE",0);
		cri = cri.and(Column.getColumn("AaaContactInfo","EMAILID"),null,1);
		cri = cri.and(Column.getColumn("AaaContactInfo","EMAILID"),"",1);
		sql.setCriteria(cri);

		return DataAccessUtil.getInstance().get(sql);
	}

	public void setAdditionalFields(UDFForm udfForm,Hashtable fieldDetails)throws Exception{
		// Passing null makes the three-argument version reflect on the form's superclass.
		setAdditionalFields(udfForm,fieldDetails,null);
	}


	/**
	 * Copies custom-field values into a form by reflection. It calls set<KEY>(String) for each
	 * present key among UDF_CHAR1-12, UDF_LONG1-4, UDF_DATE1-4 and UDF_COST1-4. getDeclaredMethod
	 * sees only methods declared on classObject itself, so the default is the superclass of the
	 * form's runtime class. A missing setter raises NoSuchMethodException.
	 */
	public void setAdditionalFields(UDFForm udfForm,Hashtable fieldDetails,Class classObject)throws Exception{
		if(classObject==null){
			classObject=((Object)udfForm).getClass().getSuperclass();
		}
		Class[] param_types={Class.forName("java.lang.String")};
		// One argument array is reused for every call, and its single slot is overwritten before
		// each invoke.
		Object[] param_values=new Object[1];

		String udfChar = "UDF_CHAR",udfLong = "UDF_LONG",udfDate = "UDF_DATE",udfCost = "UDF_COST";
		for(int i=1;i<=12;i++){
			if(fieldDetails.get(udfChar+i)!=null){
				param_values[0]=fieldDetails.get(udfChar+i).toString();
				classObject.getDeclaredMethod("set"+udfChar+i,param_types).invoke(udfForm,param_values);
			}
		}
		for(int i=1;i<=4;i++){
			if(fieldDetails.get(udfLong+i)!= null){
				param_values[0]=fieldDetails.get(udfLong+i).toString();
				classObject.getDeclaredMethod("set"+udfLong+i,param_types).invoke(udfForm,param_values);
			}
		}
		Long dateValue = null;
		for(int i=1;i<=4;i++){
			if(fieldDetails.get(udfDate+i)!= null){
				// Date values must parse as a long of epoch milliseconds. A positive value is
				// formatted as yyyy-MM-dd. Zero or a negative value is shown as "-".
				dateValue=new Long(fieldDetails.get(udfDate+i).toString());
				if(dateValue>0){
					param_values[0]=new SimpleDateFormat("yyyy-MM-dd").format(new Date(dateValue));
				}else{
					param_values[0]="-";
				}
				classObject.getDeclaredMethod("set"+udfDate+i,param_types).invoke(udfForm,param_values);
			}
		}
		for(int i=1;i<=4;i++){
			if(fieldDetails.get(udfCost+i)!= null){
				param_values[0]=fieldDetails.get(udfCost+i).toString();
				classObject.getDeclaredMethod("set"+udfCost+i,param_types).invoke(udfForm,param_values);
			}
		}
	}



	/**
	 * Writes a form's custom fields into a row of tableName inside dObj. In edit mode with an
	 * existing row, the first row is updated. Otherwise a new row is created with the primary key
	 * set. Only dObj is changed; the caller must persist it.
	 */
	public void addAdditionalFields(String tableName, String pkColumnName, UDFForm additionalFieldForm, Object pkColumnValue, DataObject dObj, boolean isAddMode, Class classObj) throws Exception {
		// create the row.
		Row tableRow = null;
		boolean isAlreadyAdded = false;
		if (dObj.containsTable(tableName) && (!isAddMode)) {
			isAlreadyAdded = true;
			tableRow = dObj.getFirstRow(tableName);
		}
		else {
			tableRow = new Row(tableName);
			tableRow.set(pkColumnName, pkColumnValue);
		}
		Class[] parameterTypes = null;
		Object[] parameterValues = null;
		for (int i = 1; i <= 12; i++) {
			String text = (String) classObj.getDeclaredMethod("getUDF_CHAR" + i, parameterTypes).invoke(additionalFieldForm, parameterValues);
			// Null, blank and "-1" values are skipped, so the column keeps its previous value
			// rather than being cleared.
			if (text != null && !(text.trim().equals("")) && !(text.trim().equals("-1"))) {
				tableRow.set("UDF_CHAR"+i, text);
			}
		}
		for (int i = 1; i <= 4; i++) {
			String text = (String) classObj.getDeclaredMethod("getUDF_LONG" + i, parameterTypes).invoke(additionalFieldForm, parameterValues);
			if (text != null && !(text.trim().equals("")) && !(text.trim().equals("-1"))) {
				tableRow.set("UDF_LONG"+i, text);
			}
		}
		for (int i = 1; i <= 4; i++) {
			String text = (String) classObj.getDeclaredMethod("getUDF_DATE" + i, parameterTypes).invoke(additionalFieldForm, parameterValues);
			// A numeric date is stored as milliseconds. Otherwise the text is parsed as
			// yyyy-MM-dd. "-" and "-1" leave the column unchanged, while null or exactly "" clears
			// it. A string of only spaces matches neither case and also leaves it unchanged.
			if (text != null && !(text.trim().equals("")) && !(text.trim().equals("-1")) && !(text.trim().equals("-"))) {
				try{
					tableRow.set("UDF_DATE"+i, new Long(text));
				}catch(Exception e){
					tableRow.set("UDF_DATE"+i,new Long(DateTime.dateInLong(text,"yyyy-MM-dd")));
				}
			}else if(text == null || text.equals("")){
				tableRow.set("UDF_DATE"+i, null);
			}
		}
		for (int i = 1; i <= 4 ; i++) {
			String text = (String) classObj.getDeclaredMethod("getUDF_COST" + i, parameterTypes).invoke(additionalFieldForm, parameterValues);
			if (text != null && !(text.trim().equals("")) && !(text.trim().equals("-1"))) {
				tableRow.set("UDF_COST"+i, text);
			}
		}
		if(isAlreadyAdded){
			dObj.updateRow(tableRow);
		}else{
			dObj.addRow(tableRow);
		}
	}

	/**
	 * Returns every ColumnAliases row for one table, which holds the custom-field definitions read
	 * alongside these UDF columns.
	 */
	public DataObject getAdditionalFields(String tableName) throws Exception {
		SelectQuery sql = new SelectQueryImpl(Table.getTable("ColumnAliases"));
		sql.addSelectColumn(Column.getColumn("ColumnAliases","*"));
		Criteria criteria = new Criteria(Column.getColumn("ColumnAliases", "TABLENAME"), tableName, 0);
		sql.setCriteria(criteria);
		return DataAccessUtil.getInstance().get(sql);
	}

	/**
	 * The two table names come from MDHSettings at call time, so the aliases follow whatever
	 * dynamic names that setting returns.
	 */
	public DataObject getIncidentRequestAdditionalFields() throws Exception {
		SelectQuery sql = new SelectQueryImpl(Table.getTable("ColumnAliases"));
		sql.addSelectColumn(Column.getColumn("ColumnAliases","*"));

		ArrayList incidentUDFTables =new ArrayList(2);
		incidentUDFTables.add(MDHSettings.getInstance().getDynamicTableName("WorkOrder_Fields"));
		incidentUDFTables.add(MDHSettings.getInstance().getDynamicTableName("WorkOrder_Multi_Fields"));

		Criteria criteria = new Criteria(Column.getColumn("ColumnAliases", "TABLENAME"), incidentUDFTables.toArray(), 8);
		sql.setCriteria(criteria);
		return DataAccessUtil.getInstance().get(sql);
	}


	/**
	 * Reads DowngradeLicenses: from the downgrade links of baseLicenseId, it returns the
	 * DOWNGRADEDLICENSEID whose DOWNGRADEDTO is the given software. It returns null when no such
	 * link exists.
	 */
	public Long getUpgradedFromLicenseId(Long baseLicenseId,Long upgradedFromSoftwareId) throws Exception {
		SelectQuery sql = new SelectQueryImpl(Table.getTable("DowngradeLicenses"));
		sql.addSelectColumn(Column.getColumn("DowngradeLicenses", "ULID"));
		sql.addSelectColumn(Column.getColumn("DowngradeLicenses", "DOWNGRADEDLICENSEID"));
		Criteria criteria = new Criteria(Column.getColumn("DowngradeLicenses", "BASELICENSEID"), baseLicenseId, 0);
		criteria = criteria.and(Column.getColumn("DowngradeLicenses", "DOWNGRADEDTO"), upgradedFromSoftwareId, 0);
		sql.setCriteria(criteria);
		DataObject dObject = DataAccessUtil.getInstance().get(sql);
		if(dObject.containsTable("DowngradeLicenses")) {
			return (Long)dObject.getFirstRow("DowngradeLicenses").get("DOWNGRADEDLICENSEID");
		}
		return null;
	}

	/**
	 * Same lookup as getUpgradeBaseLicenseId: the base of the first UpgradeLicenses row whose
	 * upgraded side is the given id.
	 */
	public Long getBaseLicenseId(Long upgradedLicenseId) throws Exception {
		SelectQuery sql = new SelectQueryImpl(Table.getTable("UpgradeLicenses"));
		sql.addSelectColumn(Column.getColumn("UpgradeLicenses", "ULID"));
		sql.addSelectColumn(Column.getColumn("UpgradeLicenses", "BASELICENSEID"));
		Criteria criteria = new Criteria(Column.getColumn("UpgradeLicenses", "UPGRADEDLICENSEID"), upgradedLicenseId, 0);
		sql.setCriteria(criteria);
		DataObject dObject = DataAccessUtil.getInstance().get(sql);
		if(dObject.containsTable("UpgradeLicenses")) {
			return (Long)dObject.getFirstRow("UpgradeLicenses").get("BASELICENSEID");
		}
		return null;
	}

	/**
	 * Deletes licenses only when two checks pass. First, no workstation may use any license in the
	 * expanded downgrade set. Second, no agreement (LAAssociation) may reference the selected ids.
	 * It then removes renewal-history rows and finally the Resources rows. Failures are reported
	 * through the returned object's status and message instead of being thrown, and a null or
	 * empty array gives NO_CHANGES.
	 */
	public DataTransferObject deleteLicenses(Long[] softwareLicenseIds) {
		DataTransferObject resObj = new DataTransferObject();
		try {
			if(softwareLicenseIds != null && softwareLicenseIds.length >0){
				ArrayList<Long> licenseList = getAllDowngradeLicenses(softwareLicenseIds);
				Criteria crit = new Criteria(Column.getColumn("SoftwareInfo", "LICENSEID"), licenseList.toArray(), 8);
				DataObject dob = DataAccessUtil.getInstance().get("SoftwareInfo", crit);
				if(dob.containsTable("SoftwareInfo")){
					resObj.statusCode = SoftwareConstants.LICENSES_USEDBY_WORKSTATIONS;
					resObj.message = "ae.software.license.delete.errormsg1";
					return resObj;
				}

				// The agreement check uses the ids as passed in, not the expanded downgrade set
				// used by the workstation check above.
				Criteria crit1 = new Criteria(Column.getColumn("LAAssociation", "LICENSEID"), softwareLicenseIds, 8);
				dob = DataAccessUtil.getInstance().get("LAAssociation", crit1);
				if(dob.containsTable("LAAssociation")){
					resObj.statusCode = SoftwareConstants.LICENSES_ASSOCIATEDTO_AGREEMENTS;
					resObj.message = "ae.software.license.delete.errormsg2";
					return resObj;
				}
				for(Long licenseId : licenseList){
				// Renewal-history rows pointing at a license are removed before the license's
				// Resources row is deleted.
				ResourcesUtil.getInstance().getPersistenceLite().delete(new Criteria(Column.getColumn("LicenseRenewalHistory", "RENEWEDLICENSEID"),licenseId, 0));
				}

				for(Long licenseId : licenseList){
					ResourcesUtil.getInstance().delete(new Criteria(Column.getColumn("Resources", "RESOURCEID"), licenseId, 0));
				}

				resObj.statusCode = SoftwareConstants.SUCCESS;
				resObj.message = "sdp.admin.common.deletedsuccessfully";
				return resObj;
			}
			else {
				resObj.statusCode = SoftwareConstants.NO_CHANGES;
			}
		}
		catch (DataAccessException dae) {
			dae.printStackTrace();
			resObj.statusCode = SoftwareConstants.DATABASE_EXCEPTION;
			resObj.message = "Database exception while deleting software licenses.";
			resObj.nativeErrorMessage = dae.getMessage();
			resObj.nativeErrorCode = dae.getErrorCode();
		}
		catch(Exception e) {
			e.printStackTrace();
			resObj.statusCode = SoftwareConstants.UNKNOWN_EXCEPTION;
			resObj.message = "Exception while deleting software licenses.";
			resObj.nativeErrorMessage = e.getMessage();
		}
		return resObj;
	}

	/**
	 * When downgrade links exist for the selected bases, the list is built from the returned rows'
	 * downgraded and base ids, each kept once. For example, base 10 with downgrades 11 and 12
	 * gives [11, 10, 12]. With no links, the selected ids are returned without duplicates.
	 */
	private ArrayList<Long> getAllDowngradeLicenses(Long[] licenseIds) throws Exception {
		SelectQuery sql = new SelectQueryImpl(Table.getTable("DowngradeLicenses"));
		Criteria cri = new Criteria(Column.getColumn("DowngradeLicenses", "BASELICENSEID"), licenseIds, 8);
		sql.setCriteria(cri);
		sql.addSelectColumn(Column.getColumn("DowngradeLicenses", "ULID"));
		sql.addSelectColumn(Column.getColumn("DowngradeLicenses", "DOWNGRADEDLICENSEID"));
		sql.addSelectColumn(Column.getColumn("DowngradeLicenses", "BASELICENSEID"));
		DataObject dObj = DataAccessUtil.getInstance().get(sql);
		ArrayList<Long> licenseList = new ArrayList<Long>();
		Long licenseId = null;
		if(dObj.containsTable("DowngradeLicenses")){
			Row row = null;
			Iterator it = dObj.getRows("DowngradeLicenses");
			while(it.hasNext()){
				row = (Row)it.next();
				licenseId = (Long)row.get("DOWNGRADEDLICENSEID");
				if(!licenseList.contains(licenseId)){
					licenseList.add(licenseId);
				}
				licenseId = (Long)row.get("BASELICENSEID");
				if(!licenseList.contains(licenseId)){
					licenseList.add(licenseId);
				}
			}
		}
		else {
			for(Long licId : licenseIds){
				if(!licenseList.contains(licId)){
					licenseList.add(licId);
				}
			}
		}
		return licenseList;
	}

	/**
	 * Accepts either epoch milliseconds or a yyyy-MM-dd string. A date string is taken at 23:59 so
	 * that the end of a range covers the whole day. Null or blank input returns null.
	 */
	public Long getEndDateLongValue(String dateString) throws Exception {
		Long dateInMillis = null;
		if(dateString != null && !dateString.trim().equals("")) {
			try {
				dateInMillis = Long.valueOf(dateString);
			}
			catch(Exception ex) {
				dateInMillis = new Long(DateTime.dateInLong(dateString+" 23:59","yyyy-MM-dd HH:mm"));
			}
		}
		return dateInMillis;
	}

	/**
	 * Start-of-range counterpart: a yyyy-MM-dd string is taken at 00:00, and numeric input is used
	 * as-is.
	 */
	public Long getStartDateLongValue(String dateString) throws Exception {
		Long dateInMillis = null;
		if(dateString != null && !dateString.trim().equals("")) {
			try {
				dateInMillis = Long.valueOf(dateString);
			}
			catch(Exception ex) {
				dateInMillis = new Long(DateTime.dateInLong(dateString+" 00:00","yyyy-MM-dd HH:mm"));
			}
		}
		return dateInMillis;
	}

	/**
	 * Returns OSNAME of the workstation's first OsInfo row, or "-" when it has none.
	 */
	public String getOSName(Long workstationId) throws Exception {
		DataObject dObject = DataAccessUtil.getInstance().get("OsInfo", new Criteria(Column.getColumn("OsInfo", "WORKSTATIONID"), workstationId, 0));
		if(dObject.containsTable("OsInfo")) {
			return (String) dObject.getFirstRow("OsInfo").get("OSNAME");
		}
		return "-";
	}

	/**
	 * Returns the first MACADDRESS of the workstation that passes the condition against the "-"
	 * placeholder. It falls back to that same "-" when no NetworkInfo row qualifies.
	 */
	public String getMACAddress(Long workstationId) throws Exception{
		SelectQuery sql = new SelectQueryImpl(Table.getTable("NetworkInfo"));
		sql.addSelectColumn(Column.getColumn("NetworkInfo", "NETWORKID"));
		sql.addSelectColumn(Column.getColumn("NetworkInfo", "MACADDRESS"));
		Criteria criteria = new Criteria(Column.getColumn("NetworkInfo", "WORKSTATIONID"), workstationId, 0);
		criteria = criteria.and(Column.getColumn("NetworkInfo", "MACADDRESS"), "-", 1);
		sql.setCriteria(criteria);
		DataObject dObject = DataAccessUtil.getInstance().get(sql);
		if(dObject.containsTable("NetworkInfo")) {
			return (String) dObject.getFirstRow("NetworkInfo").get("MACADDRESS");
		}
		return "-";
	}

	/**
	 * Returns the description for a cost-factor id, or null when the id is unknown.
	 * getCostFactorId performs the reverse lookup.
	 */
	public String getCostFactor(Long costFactorId) throws Exception{
		String costFactor = null;
		Criteria criteria = new Criteria(Column.getColumn("ResourceCostFactor", "RESOURCECOSTFACTORID"), costFactorId, 0);
		DataObject costDO = DataAccessUtil.getInstance().get("ResourceCostFactor", criteria);
		if (costDO.containsTable("ResourceCostFactor")) {
			Row row = costDO.getFirstRow("ResourceCostFactor");
			costFactor = (String)row.get("COSTFACTORDESC");
		}
		return costFactor;
	}

	/**
	 * Matches COSTFACTORDESC exactly and returns the first matching id, or null.
	 */
	public Long getCostFactorId(String costFactor) throws Exception{
		Long cfid=null;
		Criteria c = new Criteria(Column.getColumn("ResourceCostFactor", "COSTFACTORDESC"), costFactor, 0);
		DataObject cfDo = DataAccessUtil.getInstance().get("ResourceCostFactor", c);
		if (cfDo.containsTable("ResourceCostFactor")) {
			Row cfRow = cfDo.getFirstRow("ResourceCostFactor");
			cfid = (Long)cfRow.get("RESOURCECOSTFACTORID");
		}
		return cfid;
	}

	/**
	 * Returns null both when the site does not exist and when its REGIONID is null.
	 * allocateLicenseToSite stores this value next to the site id.
	 */
	public Long getRegionID(Long siteId) throws Exception {
		SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("SiteDefinition"));
		Criteria criteria = new Criteria(Column.getColumn("SiteDefinition", "SITEID"), siteId, 0);
		sql.setCriteria(criteria);
		sql.addSelectColumn(Column.getColumn("SiteDefinition","SITEID"));
		sql.addSelectColumn(Column.getColumn("SiteDefinition","REGIONID"));
		DataObject dObject = DataAccessUtil.getInstance().get(sql);
		if(dObject.containsTable("SiteDefinition")) {
			Iterator it = dObject.getRows("SiteDefinition");
			if(it.hasNext()){
				return (Long)((Row)it.next()).get("REGIONID");
			}
		}
		return null;
	}

	/**
	 * Looks the name up in the resource-state DataObject in memory rather than querying. The
	 * criteria carries an extra false flag. The name "-1" is treated as no selection and returns
	 * null.
	 */
	public Long getAssetStateId(String assetStateName) throws Exception {
		Long assetStateId = null;
		DataObject resourceStateDO = ResourceStateInfoUtil.getInstance().getAllResourceStateDO();
		if (resourceStateDO != null && !"-1".equals(assetStateName)) {
			Criteria criteria = new Criteria(Column.getColumn("ResourceState", "STATEDESC"), assetStateName, 0, false);
			assetStateId = (Long) resourceStateDO.getValue("ResourceState", "RESOURCESTATEID", criteria);
		}
		return assetStateId;
	}

	/**
	 * Returns null both for a resource with no ResourceLocation row and for one whose SITEID is
	 * null.
	 */
	public Long getAssetSiteId(Long resourceId) throws Exception {
		Long siteId  = null;
		SelectQueryImpl queryObj = new SelectQueryImpl(Table.getTable("ResourceLocation"));
		queryObj.addSelectColumn(Column.getColumn("ResourceLocation", "RESOURCEID"));
		queryObj.addSelectColumn(Column.getColumn("ResourceLocation", "SITEID"));
		Criteria criteria = new Criteria(Column.getColumn("ResourceLocation", "RESOURCEID"), resourceId, 0);
		queryObj.setCriteria(criteria);
		DataObject dObj = DataAccessUtil.getInstance().get(queryObj);
		if(dObj.containsTable("ResourceLocation")) {
			Iterator rows = dObj.getRows("ResourceLocation");
			if (rows.hasNext()) {
				siteId = (Long) ((Row)rows.next()).get("SITEID");
			}
		}
		return siteId;
	}

	/**
	 * Every requested id appears in the result; a missing location or a null SITEID becomes -1.
	 * For example, ids [1, 2, 3] with rows (1, 5) and (2, null) give {1:5, 2:-1, 3:-1}. Found rows
	 * come first, then missing ids in input order.
	 */
	public Map<Long, Long> getAssetsSite(final Long[] resourceIds) throws Exception {
		SelectQueryImpl queryObj = new SelectQueryImpl(Table.getTable("ResourceLocation"));
		queryObj.addSelectColumn(Column.getColumn("ResourceLocation", "RESOURCEID"));
		queryObj.addSelectColumn(Column.getColumn("ResourceLocation", "SITEID"));
	   	Criteria criteria = new Criteria(Column.getColumn("ResourceLocation", "RESOURCEID"), resourceIds, 8);
	   	queryObj.setCriteria(criteria);
	   	DataObject dObj = DataAccessUtil.getInstance().get(queryObj);
	   	Map resourceSites = null;
	   	if(dObj.containsTable("ResourceLocation")) {
	   		resourceSites = new LinkedHashMap(dObj.size("ResourceLocation"));
	   		Long siteId = null;
	   		Iterator rows = dObj.getRows("ResourceLocation");
	   		while (rows.hasNext()) {
				Row row = (Row)rows.next();
				siteId = (Long)row.get("SITEID");
				siteId = siteId == null ? -1L : siteId.longValue();
				resourceSites.put((Long) row.get("RESOURCEID"), siteId);
			}
	   	}
	   	if (resourceSites == null) {
	   		resourceSites = new LinkedHashMap();
	   	}
	   	for (Long resourceId : resourceIds) {
			if(!resourceSites.containsKey(resourceId)) {
				resourceSites.put(resourceId, -1L);
			}
		}
	   	return resourceSites;
	}

	/**
	 * Loads the whole ComponentDefinition table once under "PRODUCTMAP", registered with that
	 * table name. getComponentID and getComponentTypeId search it in memory.
	 */
	public DataObject getAllProducts() throws Exception {
		List tableNames=new ArrayList();
		tableNames.add("ComponentDefinition");
		DataObject compDefDO = (DataObject)CacheUtil.getFromCache("PRODUCTMAP", tableNames, true);

		if(compDefDO==null){
			compDefDO = DataAccessUtil.getInstance().get("ComponentDefinition", (Criteria)null);
			if(compDefDO!=null){
				CacheUtil.addToCache("PRODUCTMAP",compDefDO,tableNames);
			}
		}
		return compDefDO;
	}

	/**
	 * Matches COMPONENTNAME exactly against the cached products. It returns null when no product
	 * has that name.
	 */
	public Long getComponentID(String componentName) throws Exception {
		DataObject dObject = getAllProducts();
		Row rowObj = dObject.getRow("ComponentDefinition", new Criteria(Column.getColumn("ComponentDefinition", "COMPONENTNAME"), componentName, 0));
		if(rowObj != null){
			return (Long) rowObj.get("COMPONENTID");
		}
		return null;
	}

	/**
	 * Creates a ComponentType row from a setup form and records an admin system-log entry after
	 * the add returns. In IT helpdesk mode, the category comes from the form and must be numeric.
	 * Otherwise the "Non-IT" category id is used. The resource type must also parse as a long.
	 */
	public DataObject addProductTypeInfo(ActionForm form) throws Exception {
		logger.entering("ProductTypeDefAction", "addProductTypeInfo", new Object[] { form });
		SetUpCommonForm f = (SetUpCommonForm) form;
		StringBuffer prodtypeBuf = new StringBuffer();
		String name = f.getName();
		String description = f.getDescription();
		String resourceType = f.getResourceType();
		Long categoryId = null;
		if(MDHSettings.getInstance().isITHelpdesk()) {
			String category = f.getCategory();
			categoryId = new Long(category);	
		}
		else {
			categoryId = AssetUtil.getInstance().getCategoryId("Non-IT");
		}
		Long resourceTypeId = new Long(resourceType);
		logger.log(Level.FINEST, "description : {0}", description);
		DataObject addModDO = null;
		DataObject dobj1 = ResourcesUtil.getInstance().constructDataObject();
		Row r_productType = new Row("ComponentType");
		r_productType.set("COMPONENTTYPENAME", name);
		r_productType.set("DESCRIPTION", description);
		r_productType.set("RESOURCECATEGORYID", categoryId);
		r_productType.set("RESOURCETYPEID", resourceTypeId);
		dobj1.addRow(r_productType);
		prodtypeBuf.append("Product type added - \n");
		prodtypeBuf.append("Name: \"" + name + "\"");
		prodtypeBuf.append(", Type ID: \"" + resourceTypeId + "\"");
		prodtypeBuf.append(", Category ID: \"" + categoryId + "\"");
		prodtypeBuf.append(", Description: \"" + description + "\"");
		addModDO = ResourcesUtil.getInstance().add(dobj1);
		ServiceDeskUtil.getInstance().populateSystemLog("Admin", "Product Type",
				prodtypeBuf.toString(), "", 2, 1);
		logger.exiting("ProductTypeDefAction",
				"addProductTypeInfo", addModDO);
		return addModDO;
	}

	/**
	 * True when a ResourceType row matches the id together with the two TYPE conditions on
	 * "Consumable" and "Software". False when the query returns nothing.
	 */
	public boolean creatableCIType(Long resourceTypeId) throws Exception {
		Criteria criteria = new Criteria(Column.getColumn("ResourceType", "RESOURCETYPEID"), resourceTypeId, 0);
		criteria = criteria.and(new Criteria(Column.getColumn("ResourceType", "TYPE"), "Consumable", 1));
		criteria = criteria.and(new Criteria(Column.getColumn("ResourceType", "TYPE"), "Software", 1));
		DataObject resourceTypeDO =  DataAccessUtil.getInstance().get("ResourceType", criteria);
		if(resourceTypeDO.isEmpty()){
			return false;
		}
		return true;
	}

	/**
	 * Returns the first UpgradeLicenses row in which licenseId is the base, with all columns, or
	 * null when it has no upgrades.
	 */
	public Row getUpgradedLicenseRow(Long licenseId) throws Exception {
		SelectQuery query = new SelectQueryImpl(Table.getTable("UpgradeLicenses"));
		query.addSelectColumn(Column.getColumn("UpgradeLicenses", "*"));
		Criteria cri = new Criteria(Column.getColumn("UpgradeLicenses", "BASELICENSEID"), licenseId,0);
		query.setCriteria(cri);
		DataObject dObj = DataAccessUtil.getInstance().get(query);
		if(dObj.containsTable("UpgradeLicenses")){
			return dObj.getFirstRow("UpgradeLicenses");
		}
		return null;
	}

	/**
	 * Returns "-" instead of null for an unknown software id, matching getOSName and
	 * getMACAddress.
	 */
	public String getSoftwareName(Long softwareId) throws Exception{
		SelectQueryImpl query = new SelectQueryImpl(Table.getTable("SoftwareList"));
		query.addSelectColumn(Column.getColumn("SoftwareList", "SOFTWAREID"));
		query.addSelectColumn(Column.getColumn("SoftwareList", "SOFTWARENAME"));
		Criteria criteria = new Criteria(Column.getColumn("SoftwareList", "SOFTWAREID"), softwareId, 0);
		query.setCriteria(criteria);
		DataObject dObject = DataAccessUtil.getInstance().get(query);
		if(dObject.containsTable("SoftwareList")) {
			return (String) dObject.getFirstRow("SoftwareList").get("SOFTWARENAME");
		}
		return "-";

	}
	/**
	 * Returns the component linked to a software. When the link is missing, it creates one: it
	 * reuses a product with the same name from the cached list, or else adds a new
	 * ComponentDefinition of the software component type. It then adds the
	 * ComponentDefinitionSoftware link and reads COMPONENTID from the add result. Any exception,
	 * including an unknown software id, is logged and yields null.
	 */
	public Long getComponentId(Long softwareId) throws Exception{
		Long componentId = null;
		try{
			SelectQuery query = new SelectQueryImpl(Table.getTable("SoftwareList"));
			String[] softId = { "SOFTWAREID" };
			Join cds = new Join("SoftwareList", "ComponentDefinitionSoftware",softId, softId,1);
			query.addJoin(cds);
			query.addSelectColumn(Column.getColumn("ComponentDefinitionSoftware", "*"));
			query.addSelectColumn(Column.getColumn("SoftwareList", "*"));
			Criteria criteria = new Criteria(Column.getColumn("SoftwareList", "SOFTWAREID"), softwareId, 0);
			query.setCriteria(criteria);
			DataObject softwareDO = DataAccessUtil.getInstance().get(query);
			if(softwareDO.containsTable("ComponentDefinitionSoftware")){
				Row compRow = softwareDO.getFirstRow("ComponentDefinitionSoftware");
				componentId = (Long)compRow.get("COMPONENTID");
			}
			else{
				//Updating Missing Software Components..
				Row swListRow = softwareDO.getFirstRow("SoftwareList");
				String swName = (String)swListRow.get("SOFTWARENAME");
				DataObject dobj1 = ResourcesUtil.getInstance().constructDataObject();
				Object compId = getComponentID(swName);
				if(compId == null){
					Row componentRow = new Row("ComponentDefinition");
					componentRow.set("COMPONENTNAME", swName);
					componentRow.set("COMPONENTTYPEID", getSoftwareTypeId());
					dobj1.addRow(componentRow);
					compId = componentRow.get("COMPONENTID");
				}
				Row compDefSWRow = new Row("ComponentDefinitionSoftware");
				compDefSWRow.set("COMPONENTID", compId);
				compDefSWRow.set("SOFTWAREID", softwareId);
				dobj1.addRow(compDefSWRow);
				DataObject compDO = ResourcesUtil.getInstance().add(dobj1);
				componentId = (Long)compDO.getFirstValue("ComponentDefinition", "COMPONENTID");
			}
		}
		catch(Exception exp) {
			logger.log(Level.SEVERE, "Error while fetching software component ID.");
		}
		return componentId;
	}

	/**
	 * Returns the first ComponentType whose ResourceType TYPE is "Software", or null.
	 * getComponentId uses it when it has to create a component.
	 */
	public Long getSoftwareTypeId() throws Exception {
		Long softwareTypeId = null;
		SelectQuery query = new SelectQueryImpl(Table.getTable("ComponentType"));		
		query.addSelectColumn(Column.getColumn("ComponentType", "COMPONENTTYPEID"));
		String[] resourceTypeId = {"RESOURCETYPEID"};
		Join resourceType = new Join("ComponentType","ResourceType",resourceTypeId,resourceTypeId,1);
		query.addJoin(resourceType);
		query.setCriteria(new Criteria(Column.getColumn("ResourceType","TYPE"),"Software",0));
		DataObject componentTypeDO = DataAccessUtil.getInstance().get(query);
		if(componentTypeDO.containsTable("ComponentType")){
			softwareTypeId = (Long)componentTypeDO.getFirstValue("ComponentType", "COMPONENTTYPEID");
		}
		return softwareTypeId;
	}

	/**
	 * Caches the whole SoftwareManufacturer table under "SWMFGLIST", sorted by NAME when loaded.
	 */
	public DataObject getSoftwareManufacturerList() throws Exception {
		List tableName = new ArrayList(1);
		tableName.add("SoftwareManufacturer");
		DataObject manufacturerDO = (DataObject)CacheManager.getCacheRepository().getFromCache("SWMFGLIST", tableName, true);
		if(manufacturerDO == null) {
			SelectQuery sql = new SelectQueryImpl(Table.getTable("SoftwareManufacturer"));
			sql.addSelectColumn(Column.getColumn("SoftwareManufacturer", "*"));
			sql.addSortColumn(new SortColumn(new Column("SoftwareManufacturer","NAME"),true));
			manufacturerDO = DataAccessUtil.getInstance().get(sql);
			CacheManager.getCacheRepository().addToCache("SWMFGLIST", manufacturerDO, tableName);
		}
		return manufacturerDO;
	}

	/**
	 * Wraps a single id in a list so that both overloads share one query.
	 */
	public DataObject getDowngradeLicenses(Long licenseId) throws Exception {
		List<Long> licenseIds = new ArrayList<Long>(1);
		licenseIds.add(licenseId);

		return getDowngradeLicenses(licenseIds);
	}

	/**
	 * Returns every downgrade link whose base is one of the given ids, with both ends and the
	 * DOWNGRADEDFROM and DOWNGRADEDTO software columns. An empty DataObject means no links.
	 */
	public DataObject getDowngradeLicenses(List<Long> licenseIds) throws Exception {
		SelectQuery sql = new SelectQueryImpl(Table.getTable("DowngradeLicenses"));
		sql.setCriteria(new Criteria(Column.getColumn("DowngradeLicenses", "BASELICENSEID"), licenseIds.toArray(), 8));
		sql.addSelectColumn(Column.getColumn("DowngradeLicenses", "ULID"));
		sql.addSelectColumn(Column.getColumn("DowngradeLicenses", "BASELICENSEID"));
		sql.addSelectColumn(Column.getColumn("DowngradeLicenses", "DOWNGRADEDLICENSEID"));
		sql.addSelectColumn(Column.getColumn("DowngradeLicenses", "DOWNGRADEDFROM"));
		sql.addSelectColumn(Column.getColumn("DowngradeLicenses", "DOWNGRADEDTO"));

		return DataAccessUtil.getInstance().get(sql);
	}

	/**
	 * Returns an empty list, never null, when the license has no downgrade licenses.
	 */
	public List<Long> getDowngradeLicenseIds(Long licenseId) throws Exception {
		DataObject dObj = getDowngradeLicenses(licenseId);
		List<Long> downgradedLicenses = new ArrayList<Long>();
		if(dObj.containsTable("DowngradeLicenses")){
			Row row = null;
			Iterator it = dObj.getRows("DowngradeLicenses");
			while(it.hasNext()){
				row = (Row)it.next();
				downgradedLicenses.add((Long)row.get("DOWNGRADEDLICENSEID"));
			}
		}
		return downgradedLicenses;
	}

	/**
	 * ANDs onto any existing criteria two ORed pairs: upgrade flag TRUE with downgrade flag FALSE,
	 * or both flags FALSE. A row flagged as a downgrade fits neither pair and is left out.
	 */
	public void updateCriteriaToIgnoreDowngradedLicenses(SelectQuery query) throws Exception {
		Criteria upgradeLicenses = new Criteria(Column.getColumn("SoftwareLicenses", "ISUPGRADELICENSE"), Boolean.TRUE, 0);
		upgradeLicenses = upgradeLicenses.and(Column.getColumn("SoftwareLicenses", "ISDOWNGRADELICENSE"), Boolean.FALSE, 0);
		Criteria standardLicenses = new Criteria(Column.getColumn("SoftwareLicenses", "ISUPGRADELICENSE"), Boolean.FALSE, 0);
		standardLicenses = standardLicenses.and(Column.getColumn("SoftwareLicenses", "ISDOWNGRADELICENSE"), Boolean.FALSE, 0);

		upgradeLicenses = upgradeLicenses.or(standardLicenses);

		Criteria finalCriteria = query.getCriteria();


		if (finalCriteria != null) {
			finalCriteria = finalCriteria.and(upgradeLicenses);
		}
		else {
			finalCriteria = upgradeLicenses;
		}

		query.setCriteria(finalCriteria);
	}

	/**
	 * Returns the licenses located at the site, after the Disposed status condition and with
	 * downgrade licenses filtered out. It returns null, not an empty list, when none match.
	 */
	public List<Long> getSiteLicenses(Long siteId) throws Exception {
		SelectQuery query = new SelectQueryImpl(Table.getTable("SoftwareLicenses"));

		query.addSelectColumn(Column.getColumn("SoftwareLicenses", "RESOURCEID"));

		String[] resourceId = {"RESOURCEID"};
		Join resourceLocation =new Join("SoftwareLicenses","ResourceLocation",resourceId,resourceId,1);
		query.addJoin(resourceLocation);
		Criteria criteria = new Criteria(Column.getColumn("SoftwareLicenses", "STATUSID"), getLicenseStatusId("Disposed"), 1);
		criteria = criteria.and(Column.getColumn("ResourceLocation","SITEID"),siteId,0);
		query.setCriteria(criteria);
		updateCriteriaToIgnoreDowngradedLicenses(query);
		DataObject dObj = DataAccessUtil.getInstance().get(query);
		List<Long> siteLicenses = null;
		if(dObj.containsTable("SoftwareLicenses")){
			siteLicenses = new ArrayList<Long>(dObj.size("SoftwareLicenses"));
			Iterator it = dObj.getRows("SoftwareLicenses");
			while(it.hasNext()){
				siteLicenses.add((Long)((Row)it.next()).get("RESOURCEID"));
			}
		}
		return siteLicenses;
	}

	/**
	 * Needs the CreateInventoryWS role and throws otherwise. It clears LICENSEID on every
	 * installation using the given ids and saves them in one update. It then deletes CAL usage,
	 * server CAL, node-locked and user-license rows for each id. The ids are used as given, with
	 * no downgrade expansion.
	 */
	public void deAllocateLicenses(List<Long> licenseIds) throws Exception {
		if(ServiceDeskUtil.getInstance().isUserContainsRole("CreateInventoryWS")) {
			DataObject dObj = getAllocatedDetails(licenseIds);
			if(dObj.containsTable("SoftwareInfo")){
				Row row = null;
				Iterator it = dObj.getRows("SoftwareInfo");
				while(it.hasNext()){
					row = (Row)it.next();
					row.set("LICENSEID", null);
					dObj.updateRow(row);
				}
				ResourcesUtil.getInstance().update(dObj);
			}
			for (Long licenseId : licenseIds) {
				removeOtherLicenseAssociation(licenseId);
			}
		}
		else {
			throw new Exception("You do not have permission to do this operation.");
		}
	}

	/**
	 * Unlike the list version, this has no role check, expands the id to its downgrade licenses,
	 * and only clears LICENSEID. It does not touch the other association tables.
	 */
	public void deAllocateLicenses(Long licenseId) throws Exception {
		List downgradeLicenses = getDowngradeLicenseIds(licenseId);
		downgradeLicenses.add(licenseId);
		DataObject dObj = getAllocatedDetails(downgradeLicenses);
		if(dObj.containsTable("SoftwareInfo")){
			Row row = null;
			Iterator it = dObj.getRows("SoftwareInfo");
			while(it.hasNext()){
				row = (Row)it.next();
				row.set("LICENSEID", null);
				dObj.updateRow(row);
			}
			ResourcesUtil.getInstance().update(dObj);
		}
	}

	/**
	 * Each DataAccessUtil.delete takes its target table from the column in the criteria, so each
	 * call empties one table for this license.
	 */
	private void removeOtherLicenseAssociation(Long licenseId) throws Exception {
		//Removing license from the CALUsageInfo table and ServerCALInfo, NodeLockedLicenses, UserLicenses
		Criteria criteria = new Criteria(Column.getColumn("CALUsageInfo", "LICENSEID"), licenseId, 0);
		DataAccessUtil.getInstance().delete(criteria);
		criteria = new Criteria(Column.getColumn("ServerCALInfo", "LICENSEID"), licenseId, 0);
		DataAccessUtil.getInstance().delete(criteria);
		criteria = new Criteria(Column.getColumn("NodeLockedLicenses", "LICENSEID"), licenseId, 0);
		DataAccessUtil.getInstance().delete(criteria);
		criteria = new Criteria(Column.getColumn("UserLicenses", "LICENSEID"), licenseId, 0);
		DataAccessUtil.getInstance().delete(criteria);
	}

	/**
	 * Selects every SoftwareInfo column so that rows changed by the deallocation methods can be
	 * written back whole.
	 */
	public DataObject getAllocatedDetails(List licenseIds) throws Exception {
		SelectQuery query = new SelectQueryImpl(Table.getTable("SoftwareInfo"));
		query.addSelectColumn(Column.getColumn("SoftwareInfo", "*"));
		query.setCriteria(new Criteria(Column.getColumn("SoftwareInfo", "LICENSEID"), licenseIds.toArray(), 8));
		return DataAccessUtil.getInstance().get(query);
	}

	/**
	 * Does nothing and returns false for site -1. The caller's list is changed in place: ids are
	 * removed by the filters and by updateLicensesToSite, and downgrade ids are appended. Without
	 * deAllocateLicense, licenses filtered out by getUnAllocatedSWLicenses are skipped. With it,
	 * their allocations are cleared first, and any failure returns false. selectedSiteId must be
	 * non-null.
	 */
	public boolean allocateLicenseToSite(List<Long> selectedSWLicenses,Long selectedSiteId,boolean deAllocateLicense) throws Exception{
		boolean allocated = false;
		if(selectedSiteId.longValue() != -1L) {
			List <Long> applicableSWlicenses=null;
			if(!deAllocateLicense){
				//removing swLicenses associated to assets & removing swLicenses which already contains a site association.
				applicableSWlicenses=getUnAllocatedSWLicenses(selectedSWLicenses);
			}
			else{
				applicableSWlicenses=selectedSWLicenses;
				try{
				deAllocateLicenses(applicableSWlicenses);
				}catch(Exception exp){
					exp.printStackTrace();
					return false;
				}
			}

			if(applicableSWlicenses.size()>0) {
				DataObject downgradeDO = getDowngradeLicenses(applicableSWlicenses);
				if(downgradeDO.containsTable("DowngradeLicenses")){
					Iterator it = downgradeDO.getRows("DowngradeLicenses");
					while(it.hasNext()){
						// Downgrade licenses of the chosen bases are moved along with them, so a
						// base and its downgrades end up at the same site.
						applicableSWlicenses.add((Long)((Row)it.next()).get("DOWNGRADEDLICENSEID"));
					}
				}

				Long regionId = getRegionID(selectedSiteId);
				// updateLicensesToSite handles ids that already have a ResourceLocation row and
				// removes them from the list. The loop below therefore mostly creates rows for the
				// ids that remain.
				allocated = updateLicensesToSite(applicableSWlicenses,selectedSiteId,regionId);
				//Updating all licenses which doesnt have entry in ResourceLocation table.
				DataObject newLicenses = ResourcesUtil.getInstance().constructDataObject();
				int size = applicableSWlicenses.size();
				if(size > 0) {
					allocated = true;
					for(int i=0;i<size;i++){
						Criteria cri = new Criteria(new Column("OrganizationLicenses","RESOURCEID"),applicableSWlicenses.get(i),0);
						new DeleteUtil();
						// Any OrganizationLicenses row for the license is deleted first. A new one
						// is added below only when the license ends up with no site.
						DeleteUtil.executeDelete("OrganizationLicenses", cri);
					DataObject resLocDO = getResourceLocationData(applicableSWlicenses.get(i));
						if(resLocDO.containsTable("ResourceLocation")){
							Row resLocRow=resLocDO.getRow("ResourceLocation");
							resLocRow.set("SITEID", null);
							resLocRow.set("REGIONID", null);
							resLocDO.updateRow(resLocRow);
							ResourcesUtil.getInstance().update(resLocDO);
							Row orgLicense= new Row("OrganizationLicenses");
							orgLicense.set("RESOURCEID", applicableSWlicenses.get(i));
							newLicenses.addRow(orgLicense);
						}
						else{
							Row loc = new Row("ResourceLocation");
		  					loc.set("RESOURCEID",applicableSWlicenses.get(i));
				  			// For -2 the new location has no site or region and gets an
				  			// OrganizationLicenses row. Any other site stores the site and its
				  			// region.
				  			if(selectedSiteId.longValue() != -2L){
				  				loc.set("SITEID",selectedSiteId);
		  					loc.set("REGIONID",regionId);
		  					}
				  			else{
				  				loc.set("SITEID",null);
				  				loc.set("REGIONID",null);
				  				Row orgLicense= new Row("OrganizationLicenses");
								orgLicense.set("RESOURCEID", applicableSWlicenses.get(i));
								newLicenses.addRow(orgLicense);
				  			}
				  			newLicenses.addRow(loc);
						}
					}
					// All new ResourceLocation and OrganizationLicenses rows are added in one call
					// after the loop.
					ResourcesUtil.getInstance().add(newLicenses);
				}
			}
		}
		return allocated;
	}
	/**
	 * Removes from the caller's list every selected license returned by a query joining
	 * SoftwareInfo and license types. Its extra condition combines SoftwareInfo.LICENSEID against
	 * null with the "Unlimited" installation type id. Bases whose downgrade licenses are in use
	 * are then removed too. The same list object is returned.
	 */
	private List <Long> getUnAllocatedSWLicenses(List selectedSWLicenses) throws Exception
	{
		//Removing swLicenses associated with assets
	 	SelectQuery sq = new SelectQueryImpl(Table.getTable("SoftwareLicenses"));
	 	String[] base = { "RESOURCEID" };
		String[] ref = { "LICENSEID" };
		Join j3 = new Join("SoftwareLicenses", "SoftwareInfo",base, ref,1);
	 	sq.addJoin(j3);
	 	sq.addSelectColumn(Column.getColumn("SoftwareLicenses", "RESOURCEID"));
	 	Criteria cri=new Criteria(Column.getColumn("SoftwareLicenses", "RESOURCEID"),selectedSWLicenses.toArray(),8);

	 	String[] typeId = { "LICENSETYPEID" };
		Join join2 = new Join("SoftwareLicenses", "SoftwareLicenseTypes", typeId, typeId, 1);
		sq.addJoin(join2);
		Criteria addCriteria = new Criteria(Column.getColumn("SoftwareInfo", "LICENSEID"), null, 1);
		addCriteria = addCriteria.or(Column.getColumn("SoftwareLicenseTypes", "INSTALLATIONTYPEID"), getInstallationTypeId("Unlimited"), 0);
		cri = cri.and(addCriteria);
	 	sq.setCriteria(cri);
		DataObject licenseDO = DataAccessUtil.getInstance().get(sq);
		if (licenseDO.containsTable("SoftwareLicenses")) {
			Iterator licenseRows = licenseDO.getRows("SoftwareLicenses");
			Row licenseRow = null;
			while (licenseRows.hasNext()) {
		    	licenseRow = (Row) licenseRows.next();
		    	// The (Long) cast selects List.remove(Object). Without it the call would resolve
		    	// to remove(int) and drop an element by position.
		    	selectedSWLicenses.remove((Long)licenseRow.get("RESOURCEID"));
			}
		}
		selectedSWLicenses=removeAllocatedDowngradeLicenses((List)selectedSWLicenses);
		return selectedSWLicenses;
	}

	/**
	 * Joins downgrade links to SoftwareInfo through DOWNGRADEDLICENSEID and removes each matching
	 * BASELICENSEID from the list. A base thus stays out when the LICENSEID condition finds its
	 * downgrade in use.
	 */
	private List<Long> removeAllocatedDowngradeLicenses(List selectedSWLicenses) throws Exception{
		SelectQuery sq = new SelectQueryImpl(Table.getTable("DowngradeLicenses"));
		sq.addSelectColumn(Column.getColumn("DowngradeLicenses", "ULID"));
		sq.addSelectColumn(Column.getColumn("DowngradeLicenses", "BASELICENSEID"));
		sq.addSelectColumn(Column.getColumn("DowngradeLicenses", "DOWNGRADEDLICENSEID"));

		String[] base = { "DOWNGRADEDLICENSEID" };
		String[] ref = { "LICENSEID" };
		Join join=new Join("DowngradeLicenses", "SoftwareInfo", base, ref, 1);
		sq.addJoin(join);

		Criteria cri=new Criteria(Column.getColumn("DowngradeLicenses", "BASELICENSEID"),selectedSWLicenses.toArray(),8);
		cri = cri.and(Column.getColumn("SoftwareInfo", "LICENSEID"), null, 1);
		sq.setCriteria(cri);

		DataObject dObject=DataAccessUtil.getInstance().get(sq);
		if(dObject.containsTable("DowngradeLicenses")) {
			Iterator licenseRows = dObject.getRows("DowngradeLicenses");
			Row licenseRow = null;
			while (licenseRows.hasNext()) {
		    	licenseRow = (Row) licenseRows.next();
		    	selectedSWLicenses.remove((Long) licenseRow.get("BASELICENSEID"));
			}
		}
		return selectedSWLicenses;
	}
	/**
	 * Loads the ResourceLocation rows of the given ids together with any OrganizationLicenses
	 * rows. Site -2 clears site and region and ensures an OrganizationLicenses row exists; any
	 * other site sets site and region and deletes that row. Each handled id is removed from the
	 * caller's list, and all changes are saved in one update. It returns true when at least one
	 * row was handled.
	 */
	private boolean updateLicensesToSite(List applicableSWlicenses, Long selectedSite, Long regionId) throws Exception {
		boolean swlicenseAdded = false;
		SelectQuery sql = new SelectQueryImpl(Table.getTable("ResourceLocation"));
		sql.addSelectColumn(Column.getColumn("ResourceLocation", "*"));
		sql.addSelectColumn(Column.getColumn("OrganizationLicenses", "*"));
		Criteria criteria = new Criteria(Column.getColumn("ResourceLocation", "RESOURCEID"), applicableSWlicenses.toArray(), 8);
		sql.setCriteria(criteria);
		String[] resourceId = {"RESOURCEID"};
		Join j3 = new Join("ResourceLocation", "OrganizationLicenses",resourceId, resourceId, 1);
		sql.addJoin(j3);

		DataObject licenseDO = DataAccessUtil.getInstance().get(sql);
		if (licenseDO.containsTable("ResourceLocation")) {
			Iterator licenseRows = licenseDO.getRows("ResourceLocation");
			Row licenseRow = null;
			Row orgLicense = null;
			while (licenseRows.hasNext()) {
		    	licenseRow = (Row) licenseRows.next();
				
		    	if(selectedSite.longValue() == -2L){
					licenseRow.set("SITEID", null);
					licenseRow.set("REGIONID", null);
					if(licenseDO.getRow("OrganizationLicenses", new Criteria(Column.getColumn("ResourceLocation", "RESOURCEID"), (Long)licenseRow.get("RESOURCEID"), 0)) == null){
						orgLicense = new Row("OrganizationLicenses");
			    		orgLicense.set("RESOURCEID", licenseRow.get("RESOURCEID"));
			    		licenseDO.addRow(orgLicense);
					}
				}
				else{
		    		licenseRow.set("SITEID",  selectedSite);
					licenseRow.set("REGIONID", regionId);
				  	orgLicense = licenseDO.getRow("OrganizationLicenses", new Criteria(Column.getColumn("OrganizationLicenses", "RESOURCEID"), (licenseRow.get("RESOURCEID")), 0));
					if(orgLicense != null){
				   		licenseDO.deleteRow(orgLicense);
					}
				}
				licenseDO.updateRow(licenseRow);
				// Removing the handled id here tells allocateLicenseToSite which licenses still
				// need a new ResourceLocation row. The (Long) cast keeps this a remove by value.
				applicableSWlicenses.remove((Long)licenseRow.get("RESOURCEID"));
				swlicenseAdded = true;
			}
			ResourcesUtil.getInstance().update(licenseDO);
		}
		return swlicenseAdded;
	}

	/**
	 * Looks up by exact NAME. getUnAllocatedSWLicenses uses it with "Unlimited", which must exist.
	 */
	public Long getInstallationTypeId(String installationType) throws Exception{
		return (Long)DataAccessUtil.getInstance().get("SoftwareInstallationTypes", new Criteria(Column.getColumn("SoftwareInstallationTypes", "NAME"), installationType, 0)).getFirstRow("SoftwareInstallationTypes").get("INSTALLATIONTYPEID");
	}

	/**
	 * Caches a name-to-id map of all compliance types under "SWComplianceType_List". On a miss, it
	 * builds the map, picks the requested id along the way, and stores the map only when the table
	 * has rows. Unknown names return null.
	 */
	public Long getSWComplianceTypeId(String swComplianceType) throws Exception {
		Long swComplianceTypeId = null;
		List tableNames = new ArrayList();
		tableNames.add("SWComplianceType");
		Hashtable swCompTypeHash = (Hashtable)CacheManager.getCacheRepository().getFromCache("SWComplianceType_List", tableNames, true);
		if(swCompTypeHash != null) {
			swComplianceTypeId = (Long)swCompTypeHash.get(swComplianceType);
			return swComplianceTypeId;
		}
		DataObject swCompTypeDo = DataAccessUtil.getInstance().get("SWComplianceType", (Criteria)null);
		if(swCompTypeDo.containsTable("SWComplianceType")) {
			Hashtable swCompHash = new Hashtable();
			for(Iterator swCompTypeRows = swCompTypeDo.getRows("SWComplianceType"); swCompTypeRows.hasNext();) {
				Row swCompTypeRow = (Row)swCompTypeRows.next();
				Long swCompTypeId = (Long)swCompTypeRow.get("SWCOMPLIANCETYPEID");
				String compType = (String)swCompTypeRow.get("COMPLIANCETYPE");
				if(compType.equals(swComplianceType))
					swComplianceTypeId = swCompTypeId;
				swCompHash.put(compType, swCompTypeId);
			}
			CacheManager.getCacheRepository().addToCache("SWComplianceType_List", swCompHash, tableNames);
		}
		return swComplianceTypeId;
	}


	public Long getCALUsageCount(Long licenseId) throws Exception {
		Integer count = 0;
		SelectQuery sql = new SelectQueryImpl(Table.getTable("CALUsageInfo"));
		// The count column is given back the USAGEINFOID name and the CALUsageInfo table alias, so
		// the result row exposes the count under that column of that table.
		Column col = Column.getColumn("CALUsageInfo", "USAGEINFOID").count();
		col.setColumnAlias("USAGEINFOID");
		col.setColumnName("USAGEINFOID");
		col.setTableAlias("CALUsageInfo");
		sql.addSelectColumn(col);
		Criteria cri = new Criteria(Column.getColumn("CALUsageInfo", "LICENSEID"), licenseId,0);
        sql.setCriteria(cri);
        DataObject dObj = DataAccessUtil.getInstance().get(sql);
        if(dObj.containsTable("CALUsageInfo")){
			// The aggregate is read as an Integer and widened to Long. With no result table the
			// count stays 0.
			count = (Integer)dObj.getFirstRow("CALUsageInfo").get("USAGEINFOID");
		}
		return (new Long(count.intValue()));
	}

	/**
	 * Records the scan, then creates "assetscanrunning.lck" in the process's working directory if
	 * it is not already there. The file exists while at least one scan is registered.
	 */
	public void addRunningScanDetail(String scanId, String scanTime) throws Exception {
		runningScanDetails.put(scanId, scanTime);
		file = new File("assetscanrunning.lck");
		if (!file.exists()) {
		   file.createNewFile();
		}
	}

	/**
	 * Deletes the lock file only when the last scan is removed. It uses the handle set by an
	 * earlier addRunningScanDetail on this instance.
	 */
	public void removeRunningScanDetail(String scanId) {
		runningScanDetails.remove(scanId);
		if (getRunningScanDetails().isEmpty()) {
			file.delete();
		}
	}

	/**
	 * Returns the shared map itself, so changes by the caller affect what removeRunningScanDetail
	 * sees.
	 */
	public Map getRunningScanDetails() {
		return runningScanDetails;
	}

	/**
	 * Queues the ComplianceCalculationTemplate task on the task engine to run asynchronously, and
	 * logs the trigger at SEVERE. Exceptions are printed, not passed on, so callers cannot tell
	 * whether scheduling worked.
	 */
	public void executeComplianceSchedule(String triggerBy){
		try {
			logger.log(Level.SEVERE, "ExecuteComplianceSchedule is Trigger BY :"+triggerBy);
			ResourcesUtil rUtil = ResourcesUtil.getInstance();
			// get the instance of the scheduling API
			Scheduler sc = rUtil.getTaskEngine();
			// run the compliance calculation task asynchronously
			sc.executeAsynchronously(rUtil.getTaskClassName("ComplianceCalculationTemplate"), 10L, null, null, new Integer(1800), null, "AssetNotification");
		}catch (Exception e) {
		    e.printStackTrace();
		}
	}

	public boolean isOtherChildThreadRunning(String scanType) {
	    ThreadMXBean threadBean = ManagementFactory.getThreadMXBean();
	    long[] tids = threadBean.getAllThreadIds();
	    // Integer.MAX_VALUE asks for full stack traces, although only each thread's name and state
	    // are read below.
	    ThreadInfo[] tinfos = threadBean.getThreadInfo(tids, Integer.MAX_VALUE);
	    for (ThreadInfo ti : tinfos) {
	    	// The name must contain scanType at an index above 0. For scanType "Scan",
	    	// "Asset-Scan-1" counts but "Scan-1" does not. A matching thread counts as running
	    	// unless its state is exactly WAITING, so TIMED_WAITING and BLOCKED threads return
	    	// true.
	    	if(ti.getThreadName().indexOf(scanType)>0){
	    		if(!"WAITING".equals(ti.getThreadState().toString()))
	    			return true;
	    	}
	    }
	    return false;
	}

	/**
	 * Builds a subquery of all software ids of the given types. When the flag is set, it sets
	 * Compliant where INSTALLED matches 0 and Under Licensed under the other INSTALLED condition
	 * on 0, in both SWComplianceDetails and SWComplianceBySite. Without the flag, both tables get
	 * a null compliance type, since swComplianceTypeId is never assigned on that path. A null list
	 * does nothing, and errors are printed only.
	 */
	public void updateComplianceCalculationForSWType(List swTypeIds, boolean isComplianceCalculation) {
		try {
			logger.log(Level.INFO, "Inside of updateComplianceCalculationForSWType....");
			if(swTypeIds != null) {
				Long swComplianceTypeId = null;
				Long swUnderLicensedTypeId = null;
				SelectQuery subQuery = new SelectQueryImpl(Table.getTable("SoftwareList"));
				subQuery.addSelectColumn(Column.getColumn("SoftwareList", "SOFTWAREID"));
				subQuery.setCriteria(new Criteria(Column.getColumn("SoftwareList", "SOFTWARETYPEID"), swTypeIds.toArray(), 8));
				DerivedColumn swCondtlColumn = new DerivedColumn("SOFTWARETYPEID", subQuery);

				if(isComplianceCalculation) {
					swComplianceTypeId = getInstance().getSWComplianceTypeId("Compliant");
					swUnderLicensedTypeId = getInstance().getSWComplianceTypeId("Under Licensed");
					UpdateQuery update = new UpdateQueryImpl("SWComplianceDetails");
					update.setUpdateColumn("SWCOMPLIANCETYPEID", swComplianceTypeId);
					Criteria cri = new Criteria(Column.getColumn("SWComplianceDetails", "SOFTWAREID"), swCondtlColumn, 8);
					cri = cri.and(Column.getColumn("SWComplianceDetails", "INSTALLED"), (Long)0L, 0);
					update.setCriteria(cri);
					ResourcesUtil.getInstance().getPersistenceLite().update(update);

					update = new UpdateQueryImpl("SWComplianceDetails");
					update.setUpdateColumn("SWCOMPLIANCETYPEID", swUnderLicensedTypeId);
					cri = new Criteria(Column.getColumn("SWComplianceDetails", "SOFTWAREID"), swCondtlColumn,8);
					cri = cri.and(Column.getColumn("SWComplianceDetails", "INSTALLED"), (Long)0L, 5);
					update.setCriteria(cri);
					ResourcesUtil.getInstance().getPersistenceLite().update(update);

					update = new UpdateQueryImpl("SWComplianceBySite");
					update.setUpdateColumn("SWCOMPLIANCETYPEID", swComplianceTypeId);
					cri = new Criteria(Column.getColumn("SWComplianceBySite", "SOFTWAREID"), swCondtlColumn, 8);
					cri = cri.and(Column.getColumn("SWComplianceBySite", "INSTALLED"), (Long)0L, 0);
					update.setCriteria(cri);
					ResourcesUtil.getInstance().getPersistenceLite().update(update);

					update = new UpdateQueryImpl("SWComplianceBySite");
					update.setUpdateColumn("SWCOMPLIANCETYPEID", swUnderLicensedTypeId);
					cri = new Criteria(Column.getColumn("SWComplianceBySite", "SOFTWAREID"), swCondtlColumn, 8);
					cri = cri.and(Column.getColumn("SWComplianceBySite", "INSTALLED"), (Long)0L, 5);
					update.setCriteria(cri);
					ResourcesUtil.getInstance().getPersistenceLite().update(update);
				}
				else {
					UpdateQuery update = new UpdateQueryImpl("SWComplianceDetails");
					update.setUpdateColumn("SWCOMPLIANCETYPEID", swComplianceTypeId);
					update.setCriteria(new Criteria(Column.getColumn("SWComplianceDetails", "SOFTWAREID"), swCondtlColumn, 8));
					ResourcesUtil.getInstance().getPersistenceLite().update(update);

					update = new UpdateQueryImpl("SWComplianceBySite");
					update.setUpdateColumn("SWCOMPLIANCETYPEID", swComplianceTypeId);
					update.setCriteria(new Criteria(Column.getColumn("SWComplianceBySite", "SOFTWAREID"), swCondtlColumn, 8));
					ResourcesUtil.getInstance().getPersistenceLite().update(update);
				}
			}
		}
		catch(Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Clears the compliance type in both compliance tables for the software selected by the
	 * subquery built from enabledSoftwareTypeIds. Any error is printed rather than thrown.
	 */
	public void resetSoftwareCompliance() {
		try {
			logger.log(Level.INFO, "Inside of resetSoftwareCompliance...");
			if(enabledSoftwareIds != null) {
				SelectQuery subQuery = new SelectQueryImpl(Table.getTable("SoftwareList"));
				subQuery.addSelectColumn(Column.getColumn("SoftwareList", "SOFTWAREID"));
				subQuery.setCriteria(new Criteria(Column.getColumn("SoftwareList", "SOFTWARETYPEID"), enabledSoftwareTypeIds, 9));
				DerivedColumn swCondtlColumn = new DerivedColumn("SOFTWARETYPEID", subQuery);

				UpdateQuery update = new UpdateQueryImpl("SWComplianceDetails");
				update.setUpdateColumn("SWCOMPLIANCETYPEID", null);
				update.setCriteria(new Criteria(Column.getColumn("SWComplianceDetails", "SOFTWAREID"), swCondtlColumn, 8));
				ResourcesUtil.getInstance().getPersistenceLite().update(update);

				update = new UpdateQueryImpl("SWComplianceBySite");
				update.setUpdateColumn("SWCOMPLIANCETYPEID", null);
				update.setCriteria(new Criteria(Column.getColumn("SWComplianceBySite", "SOFTWAREID"), swCondtlColumn, 8));
				ResourcesUtil.getInstance().getPersistenceLite().update(update);
			}
		}catch(Exception e) {
			e.printStackTrace();
		}
	}


	/**
	 * Loads the enabled types on first use through isComplianceCalculationEnabled(null), then
	 * scans the array linearly.
	 */
	public boolean isComplianceCalculationEnabledForType(Long softwareTypeId) throws Exception {
		logger.log(Level.INFO, "Inside of isComplianceCalculationEnabledForType...");
		if(enabledSoftwareTypeIds == null) {
			isComplianceCalculationEnabled(null);
		}
		if(enabledSoftwareTypeIds != null) {
			for(Long typeId : enabledSoftwareTypeIds) {
				if(typeId.equals(softwareTypeId)) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * When the cache flag is missing, it reloads the enabled type ids and marks the flag. It
	 * rebuilds enabledSoftwareIds from AssetUtil's software list and resets compliance. It then
	 * recomputes compliance for every enabled type other than "Managed". So a call with a cold
	 * cache writes to the compliance tables before answering. The answer is membership of
	 * softwareId in enabledSoftwareIds, and a null id gives false.
	 */
	public boolean isComplianceCalculationEnabled(Long softwareId) throws Exception {
		logger.log(Level.INFO, "Inside of isComplianceCalculationEnabled...");
		List softwareTypeTable = new ArrayList();
		softwareTypeTable.add("SoftwareType");
		Boolean isSoftwareTypeCacheCleared = (Boolean)CacheUtil.getFromCache(isSoftwareTypeUpdated,softwareTypeTable,true);
		if(isSoftwareTypeCacheCleared == null) {
			SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("SoftwareType"));
			sql.addSelectColumn(Column.getColumn("SoftwareType", "SOFTWARETYPEID"));
			Criteria c = new Criteria(Column.getColumn("SoftwareType", "ENABLESOFTWARECOMPLIANCE"),Boolean.TRUE,0);
			sql.setCriteria(c);
			sql.addSortColumn(new SortColumn(Column.getColumn("SoftwareType","SOFTWARETYPEID"), false));
			DataObject swTypeDO = DataAccessUtil.getInstance().get(sql);
			if(swTypeDO.containsTable("SoftwareType")) {
				int i = 0;
				enabledSoftwareTypeIds = new Long[swTypeDO.size("SoftwareType")];
				for(Iterator it = swTypeDO.getRows("SoftwareType"); it.hasNext(); ++i) {
					Row rowObj = (Row) it.next();
					Long swTypeId = (Long)rowObj.get("SOFTWARETYPEID");
					enabledSoftwareTypeIds[i] = swTypeId;
				}
			}
			// The flag is cached before the software list and compliance updates run. An exception
			// later in this block leaves the flag set, and the fields are not reloaded on the next
			// call.
			CacheUtil.addToCache(isSoftwareTypeUpdated, Boolean.TRUE, softwareTypeTable);
			enabledSoftwareIds = new ArrayList();
			DataObject allSoftwareDO = AssetUtil.getInstance().getAllSoftware();
			for(Iterator it = allSoftwareDO.getRows("SoftwareList",new Criteria(Column.getColumn("SoftwareList", "SOFTWARETYPEID"), enabledSoftwareTypeIds, 8)); it.hasNext(); ) {
				enabledSoftwareIds.add((Long)((Row) it.next()).get("SOFTWAREID"));
			}
			resetSoftwareCompliance();
			List swTypeIdsArray = new ArrayList();
			Long managedSWTypeId = new SoftwareRepository().getSoftwareTypeId("Managed");
			for(Long typeId : enabledSoftwareTypeIds) {
				if(!typeId.equals(managedSWTypeId)) {
					swTypeIdsArray.add(typeId);
				}
			}
			updateComplianceCalculationForSWType(swTypeIdsArray, true);
		}
		if(enabledSoftwareIds != null && softwareId != null) {
			return enabledSoftwareIds.contains(softwareId);
		}
		return false;
	}

	/**
	 * Edits only the in-memory list; no table changes. It needs enabledSoftwareIds to have been
	 * loaded by isComplianceCalculationEnabled.
	 */
	public void addSoftwareIdToCache(Long softwareId) throws Exception {
		enabledSoftwareIds.add(softwareId);
	}

	/**
	 * The parameter is a Long, so List.remove(Object) runs and removes the first equal id, not an
	 * index.
	 */
	public void removeSoftwareIdFromCache(Long softwareId) throws Exception {
		enabledSoftwareIds.remove(softwareId);
	}

	/**
	 * Same in-memory name lookup as getComponentID, returning COMPONENTTYPEID instead.
	 */
	public Long getComponentTypeId(String componentName) throws Exception {
		DataObject dObject = getAllProducts();
		Row rowObj = dObject.getRow("ComponentDefinition", new Criteria(Column.getColumn("ComponentDefinition", "COMPONENTNAME"), componentName, 0));
		if(rowObj != null){
			return (Long) rowObj.get("COMPONENTTYPEID");
		}
		return null;
	}

	/**
	 * Caches the whole SoftwareList table under "SOFTWAREMAP", registered with that table name.
	 */
	public DataObject getAllSoftware() throws Exception {
		List tableNames=new ArrayList();
		tableNames.add("SoftwareList");
		DataObject softwareDO = (DataObject)CacheUtil.getFromCache("SOFTWAREMAP", tableNames, true);
		if(softwareDO == null){
			softwareDO = DataAccessUtil.getInstance().get("SoftwareList",(Criteria)null);
			if(softwareDO!=null){
				CacheUtil.addToCache("SOFTWAREMAP",softwareDO,tableNames);
			}
		}
		return softwareDO;
	}

	/**
	 * Delegates to ServiceDeskUtil, where the flag is actually stored; isRemoteServer reads it
	 * back from there.
	 */
	public void setRemoteServer(boolean isRemoteServer) throws Exception {
		ServiceDeskUtil.getInstance().setRemoteServer(isRemoteServer);
	}

	public boolean isRemoteServer() throws Exception {
		return ServiceDeskUtil.getInstance().isRemoteServer();
	}

	// Get all Component Types
	public DataObject getAllComponentTypes() throws Exception {
		List tableNames = new ArrayList();
		tableNames.add("ComponentType");
		tableNames.add("ResourceType");
		tableNames.add("InternalComponentType");
		tableNames.add("ResourceCategory");

		// Cached under "PRODUCTTYPESDO" and registered with all four tables whose columns it
		// holds. On a miss, it loads only component types with ISVISIBLE true, with their internal
		// type, resource type and category columns.
		DataObject productTypesDO = (DataObject) CacheManager.getCacheRepository().getFromCache("PRODUCTTYPESDO", tableNames, true);
		if (productTypesDO == null) {
			SelectQueryImpl sql = new SelectQueryImpl(new Table("ComponentType"));
			String[] typeId = { "COMPONENTTYPEID" };
			Join typeJoin = new Join("ComponentType", "InternalComponentType", typeId, typeId, 1);
			sql.addJoin(typeJoin);
			sql.addSelectColumn(Column.getColumn("ComponentType", "*"));
			sql.addSelectColumn(Column.getColumn("InternalComponentType", "*"));
			String[] resourceTypeId = { "RESOURCETYPEID" };
			Join resourceTypeJoin = new Join("ComponentType", "ResourceType", resourceTypeId, resourceTypeId, 1);
			sql.addJoin(resourceTypeJoin);
			String[] resourceCategoryId = { "RESOURCECATEGORYID" };
			Join resourceCategoryJoin = new Join("ComponentType", "ResourceCategory", resourceCategoryId, resourceCategoryId, 1);
			sql.addJoin(resourceCategoryJoin);
			sql.addSelectColumn(Column.getColumn("ResourceCategory", "*"));
			sql.addSelectColumn(Column.getColumn("ResourceType", "*"));

			// Filter Product Types
			sql.setCriteria(new Criteria(Column.getColumn("ComponentType", "ISVISIBLE"), Boolean.valueOf(true), 0));
			productTypesDO = DataAccessUtil.getInstance().get(sql);

			CacheManager.getCacheRepository().addToCache("PRODUCTTYPESDO", productTypesDO, tableNames);
		}
		return productTypesDO;
	}

	// Get All Software Types
	public Map<String, Long> getSoftwareTypes() throws Exception {
		List tables = new ArrayList();
		tables.add("SoftwareType");
		Map cachedSoftwareType = (Map) CacheManager.getCacheRepository().getFromCache("cachedSoftwareTypeList", tables, true);
		if(cachedSoftwareType == null) {
			SelectQuery sql = new SelectQueryImpl(Table.getTable("SoftwareType"));
			sql.addSelectColumn(Column.getColumn("SoftwareType", "SOFTWARETYPEID"));
			sql.addSelectColumn(Column.getColumn("SoftwareType", "SOFTWARETYPE"));
			sql.addSortColumn(new SortColumn(new Column("SoftwareType", "SOFTWARETYPE"), true));
			DataObject typeObject = DataAccessUtil.getInstance().get(sql);
			if(typeObject.containsTable("SoftwareType")) {
				cachedSoftwareType = new LinkedHashMap(typeObject.size("SoftwareType"));
				Iterator softwareTypeRows = typeObject.getRows("SoftwareType");
				while(softwareTypeRows.hasNext()) {
					Row softwareTypeRow = (Row) softwareTypeRows.next();
					cachedSoftwareType.put((String) softwareTypeRow.get("SOFTWARETYPE"), (Long) softwareTypeRow.get("SOFTWARETYPEID"));
				}
				CacheManager.getCacheRepository().addToCache("cachedSoftwareTypeList", cachedSoftwareType, tables);
			}
		}
		return cachedSoftwareType;
	}

	// Get Software Category ID
	public Long getSoftwareCategoryId(String softwareCategoryName) throws Exception {
		SelectQuery query = new SelectQueryImpl(Table.getTable("SoftwareCategory"));
		query.addSelectColumn(Column.getColumn("SoftwareCategory", "SOFTWARECATEGORYID"));
		// Matches the category name with the extra false flag on the criteria, and returns the
		// first id or null.
		query.setCriteria(new Criteria(Column.getColumn("SoftwareCategory", "SOFTWARECATEGORY"), softwareCategoryName, 0, false));

		DataObject dObject = DataAccessUtil.getInstance().get(query);
		if(dObject.containsTable("SoftwareCategory")) {
			return (Long) dObject.getFirstRow("SoftwareCategory").get("SOFTWARECATEGORYID");
		}
		return null;
	}

	public Long getSiteId(String siteName) throws Exception {
		return ServiceDeskUtil.getInstance().getSiteId(siteName);
	}

	/**
	 * The DataObject is cached under "ALLVENDORS", not the map, so the ORG_ID-to-NAME map is
	 * rebuilt on every call in NAME order. Both branches fill it the same way.
	 */
	public HashMap getAllVendor() throws Exception{
  	 	List tableNames=new ArrayList(2);
  	 	tableNames.add("VendorDefinition");
  	 	tableNames.add("SDOrganization");
  	 	DataObject orgDO=(DataObject) CacheManager.getCacheRepository().getFromCache("ALLVENDORS",tableNames,true);
  	 	HashMap hash = new LinkedHashMap();
  	 	if(orgDO==null){
  	 		SelectQueryImpl sq = new SelectQueryImpl(Table.getTable("SDOrganization"));
			String[] baseTableColumns = { "ORG_ID" };
			String[] referencedTableColumns = { "VENDORID" };
			Join join = new Join("SDOrganization","VendorDefinition", baseTableColumns, referencedTableColumns, 2);
			sq.addJoin(join);
			sq.addSelectColumn(Column.getColumn("SDOrganization", "ORG_ID"));
			sq.addSelectColumn(Column.getColumn("SDOrganization", "NAME"));
			sq.addSortColumn(new SortColumn(Column.getColumn("SDOrganization","NAME"), true));
			orgDO = DataAccessUtil.getInstance().get(sq);
			Iterator it = orgDO.getRows("SDOrganization");
			while(it.hasNext()){
				Row row = (Row)it.next();
				hash.put((Long)row.get("ORG_ID"),(String)row.get("NAME"));
			}
  	 		CacheManager.getCacheRepository().addToCache("ALLVENDORS", orgDO, tableNames);
  	 	}else{
  	 		Iterator it = orgDO.getRows("SDOrganization");
			while(it.hasNext()){
				Row row = (Row)it.next();
				hash.put((Long)row.get("ORG_ID"),(String)row.get("NAME"));
			}
  	 	}
  	 	return hash;
  	}

	/**
	 * Maps token plus task to the token's creation time in milliseconds. The ConcurrentHashMap
	 * lets generation, validation and cleanup run from different threads on this shared instance.
	 */
	private Map taskDetails = new ConcurrentHashMap();
	/**
	 * Used only as the map name in manageMapSize's log messages.
	 */
	private String agentServerAuthToken = "AGENT_SERVER_AUTH_TOKEN";
	private static final int CLEANUP_TIME_IN_MINUTES = 5;

    /**
     * Returns null for a null or empty task. Otherwise it makes a random UUID token, trims the map
     * by size first, and stores the token with the task appended. For example, token "abc" for
     * task "scan" is stored as "abcscan", so the token only validates for that task.
     */
    public String generateAgentServerAuthToken(String task) throws Exception {
        if (task == null || "".equals(task)) {
            return null;
        }
        String serverAuthToken = UUID.randomUUID().toString();
        manageMapSize(agentServerAuthToken, taskDetails);
        logger.log(java.util.logging.Level.INFO, " Generated Authtoken for task : "+task);
        taskDetails.put(serverAuthToken.concat(task), System.currentTimeMillis());
        return serverAuthToken;
    }
    
    /**
     * A token validates once: validateToken removes the entry, so a second check with the same
     * token and task returns false.
     */
    public boolean validateAgentServerAuthToken(String serverAuthToken, String task) throws Exception {
        logger.log(java.util.logging.Level.INFO, " Validating authtoken for task :  "+task);
        if (serverAuthToken == null || task == null) {
            return false;
        }
        return validateToken(taskDetails, serverAuthToken.concat(task));
    }

    /**
     * Map.remove returns the previous value, so non-null means the key was present and has now
     * been consumed.
     */
    private static boolean validateToken(Map<String, Long> map, String key) {
        if (key == null) {
            logger.log(java.util.logging.Level.WARNING, "Authtoken is null");
            return false;
        }
        if (map.remove(key) != null) {
            return true;
        }
        return false;
    }
    
    private static void removeOlderEntries(String name, Map<String, Long> map,
			int mins) {

		logger.log(java.util.logging.Level.WARNING, "Before cleanup " + name
				+ " size is " + map.size());
		// The cutoff is now minus mins converted to milliseconds. For example, 5 minutes is 300000
		// ms, so entries created more than five minutes ago are removed through the iterator.
		Long time = System.currentTimeMillis() - (mins * 60 * 1000);
		Iterator<Map.Entry<String, Long>> it = map.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry<String, Long> entry = it.next();
			if (entry.getValue() < time) {
				it.remove();
			}
		}
		logger.log(java.util.logging.Level.WARNING, "After cleanup " + name
				+ "size is " + map.size());
    }
    
    /**
     * Below 500 entries nothing happens. From 500 to 5000, entries older than five minutes are
     * dropped (3000 and above is logged at SEVERE). Above 5000 the map is cleared, which makes
     * every outstanding token fail validation.
     */
    private static void manageMapSize(String mapName, Map<String, Long> map) {
        int mapSize = map.size();
        if (mapSize > 5000) {
            logger.log(java.util.logging.Level.SEVERE, "Map " + mapName + " size is  " + mapSize + " which is really critical.. check the system for errors. Clearing the all the entries.");

            map.clear();
        } else if (mapSize >= 3000) {
            logger.log(java.util.logging.Level.SEVERE, "Map " + mapName + " size is  " + mapSize + " which is really critical.. check the system for errors. Clearing " + 5 + " mins older entries ");

            removeOlderEntries(mapName, map, 5);
        } else if (mapSize >= 500) {
            logger.log(java.util.logging.Level.WARNING, "Map " + mapName + " size is " + mapSize + " which is a abnormal value. Check for system errors.");
            removeOlderEntries(mapName, map, 5);
        }
    }

	/**
	 * Returns the resource's ResourceLocation rows with all columns. allocateLicenseToSite updates
	 * a found row and writes it back.
	 */
	private DataObject getResourceLocationData(Long resourceId) throws Exception {
      	Criteria criteria = new Criteria(Column.getColumn("ResourceLocation", "RESOURCEID"), resourceId, 0);
	   	SelectQuery sq = new SelectQueryImpl(Table.getTable("ResourceLocation"));
	   	sq.setCriteria(criteria);
	   	sq.addSelectColumn(Column.getColumn("ResourceLocation", "*"));
	   	return DataAccessUtil.getInstance().get(sq);
	}
	
	/**
	 * Adds a ComponentDefinition row within a user transaction and returns JSON with status "200",
	 * the new componentid and componentname. A DataAccessException whose error string is
	 * "ER_DUP_ENTRY" gives status "500" with message "duplicate_product"; other errors give "500"
	 * with the exception message. If the add result lacks a ComponentDefinition table, the JSON is
	 * returned empty.
	 */
	public JSONObject addNewProduct(String componentName, Long componentTypeId, String componentManufacturer) throws Exception {
		JSONObject jsonResponse = new JSONObject();
		DataObject addProdDO = ResourcesUtil.getInstance().constructDataObject();
		Row componentRow = new Row("ComponentDefinition");
		componentRow.set("COMPONENTNAME", componentName);
		componentRow.set("COMPONENTTYPEID", componentTypeId);
		componentRow.set("MANUFACTURERNAME", componentManufacturer);
		addProdDO.addRow(componentRow);
		try {
			// Begin a transaction
			ResourcesUtil.getInstance().getUserTransaction().begin();
			addProdDO = ResourcesUtil.getInstance().add(addProdDO);
			// Commit the transaction
			ResourcesUtil.getInstance().getUserTransaction().commit();
			if (addProdDO.containsTable("ComponentDefinition")) {
				Row row = addProdDO.getFirstRow("ComponentDefinition");
				jsonResponse.put("status", "200");
				jsonResponse.put("componentid", ((Long)row.get("COMPONENTID")).toString());
				jsonResponse.put("componentname", (String)row.get("COMPONENTNAME"));
			}
		} catch (DataAccessException ex) {
			ex.printStackTrace();
			jsonResponse.put("status", "500");
			String message = "ER_DUP_ENTRY".equals(ex.getErrorString())? "duplicate_product":ex.getMessage();
			jsonResponse.put("message", message);
			return jsonResponse;
		} catch (Exception e) {
			e.printStackTrace();
			jsonResponse.put("status", "500");
			String message = e.getMessage();
			jsonResponse.put("message", message);
			return jsonResponse;
		} finally {
			ServiceDeskUtil.rollback("Rolling back transaction for add new product operation.");
		}
		return jsonResponse;
	}
}
