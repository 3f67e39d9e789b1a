package com.adventnet.servicedesk.software.util;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.asset.util.AssetSelectQueryUtil;
import com.adventnet.servicedesk.asset.util.AssetUtil;
import com.adventnet.servicedesk.common.DateTime;
import com.adventnet.servicedesk.common.util.CommonAssetUtil;
import com.adventnet.servicedesk.software.form.SoftwareLicenseForm;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.framework.repository.Repository;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

public class SoftwareUtil extends Repository {


	private static Logger logger = Logger.getLogger(SoftwareUtil.class.getName());

	/**
	 *To get the related licenses
	 *<br> It returns the single level upgraded or downgraded related licenses
	 * <br>If the passed <b>licenseId</b> is a downgraded license, we returns the base license id
	 * 		<br> Also we append the downgraded licenses of the <b>baseLicenseId</b>
	 * <br>If the passed <b>licenseId</b> is a base license, we can directly get downgraded licenses
	 * @param licenseId Software License Id to get the identify the resources
	 * @return <b>List</b> the list of license ids
	 * @throws Exception if unable to execute the query
	 */
	private List getAllRelatedLicenses(Long licenseId) throws Exception {
		SelectQuery sql = new SelectQueryImpl(Table.getTable("DowngradeLicenses"));
		sql.addSelectColumn(Column.getColumn("DowngradeLicenses", "ULID"));
		sql.addSelectColumn(Column.getColumn("DowngradeLicenses", "BASELICENSEID"));
		Criteria cri = new Criteria(Column.getColumn("DowngradeLicenses", "DOWNGRADEDLICENSEID"), licenseId, 0);
		sql.setCriteria(cri);
		DataObject dObj = DataAccessUtil.getInstance().get(sql);
		List licenses = null;
		if (dObj.containsTable("DowngradeLicenses")) {
			// Only the first base license found is used.
			Long baseLicenseId = (Long) dObj.getFirstRow("DowngradeLicenses").get("BASELICENSEID");
			licenses = CommonAssetUtil.getInstance().getDowngradeLicenseIds(baseLicenseId);
			// The base id is appended to the list returned by getDowngradeLicenseIds, so that list
			// must accept additions.
			licenses.add(baseLicenseId);
		} else {
			licenses = CommonAssetUtil.getInstance().getDowngradeLicenseIds(licenseId);
			licenses.add(licenseId);
		}
		return licenses;
	}

	/**
	 * To set the Software License Details on the form
	 * @param licenseInfo the Hashtable which holds the license details
	 * @param f the software license form to be filled
	 * @throws Exception if can not get license details
	 */
	public void setSWLicenseDetails(Hashtable licenseInfo, SoftwareLicenseForm f) throws Exception {

		if (licenseInfo.get("componentId") != null) {
			f.setComponentID((Long) licenseInfo.get("SoftwareId"));
		}

		String resourceName = (String) licenseInfo.get("ResourceName");
		if (resourceName != null) {
			f.setLicenseName(resourceName);
		}

		// renew license
		String acqDate = (String) licenseInfo.get("AcquisitionDate");
		String expiryDate = (String) licenseInfo.get("ExpiryDate");
		// "-" marks an unset date, and the other date fields use the same check. Set dates are
		// epoch milliseconds held as strings.
		if ((acqDate != null) && (!acqDate.equals("-"))) {
			if ("renew".equals(f.getOperation()) && (expiryDate != null) && !expiryDate.equals("-")) {
				// On renew the purchase date becomes the day after the old expiry (86400000 ms is
				// one day). This only happens when both dates are set, so a renewal without an
				// expiry keeps the acquisition date.
				f.setPurchaseDate(DateTime.longdateToString(Long.valueOf(expiryDate) + (86400000L), "yyyy-MM-dd"));
			} else {
				f.setPurchaseDate(DateTime.longdateToString(Long.valueOf(acqDate), "yyyy-MM-dd"));
			}

		}
		if ((expiryDate != null) && (!expiryDate.equals("-"))) {

			// renew only expiry date
			if ("renew".equals(f.getOperation()) && (acqDate != null) && (!acqDate.equals("-"))) {
				// On renew the new expiry adds the old term length again, so the renewed period
				// matches the old one. For example, acquisition at 0 and expiry at 365 days give a
				// new expiry at 730 days.
				Long diffDate = (Long.valueOf(expiryDate)) - (Long.valueOf(acqDate));
				f.setExpiryDate(DateTime.longdateToString(Long.valueOf(expiryDate) + (diffDate), "yyyy-MM-dd"));
			} else {
				f.setExpiryDate(DateTime.longdateToString(Long.valueOf(expiryDate), "yyyy-MM-dd"));

			}

		}

		String activeFromDate = (String) licenseInfo.get("activeFromDate");
		if ((activeFromDate != null) && !activeFromDate.equals("-")) {
			f.setActiveFromDate(DateTime.longdateToString(new Long(activeFromDate), "yyyy-MM-dd"));
		}

		String activeToDate = (String) licenseInfo.get("activeToDate");
		if ((activeToDate != null) && !activeToDate.equals("-")) {
			f.setActiveToDate(DateTime.longdateToString(new Long(activeToDate), "yyyy-MM-dd"));
		}

		String softwareName = (String) licenseInfo.get("SoftwareName");
		if (softwareName != null) {
			f.setSoftwareName(softwareName);
		}
		String licenseKey = (String) licenseInfo.get("LicenseKey");
		if (licenseKey != null) {
			f.setLicenseKey(licenseKey);
		}
		Long licenseTypeID = (Long) licenseInfo.get("LicenseTypeID");
		if (licenseTypeID != null) {
			f.setLicenseType(licenseTypeID);
		}

		String licenseCategory = (String) licenseInfo.get("licenseCategory");
		// A missing category is shown as "standard".
		licenseCategory = licenseCategory == null ? "standard" : licenseCategory;
		f.setLicenseCategory(licenseCategory);

		// For Upgraded and Downgraded Licenses
		Long licensedSoftware = (Long) licenseInfo.get("upgradedFrom");
		// upgradedFrom wins over downgradedFrom when both are present.
		licensedSoftware = (licensedSoftware == null) ? (Long) licenseInfo.get("downgradedFrom") : licensedSoftware;
		if (licensedSoftware != null) {
			f.setLicensedSoftware(licensedSoftware);
		}

		f.setTrackby(getComplianceTrack((Long) licenseInfo.get("TRACKBYID")));
		String installationType = null;
		if (licenseInfo.get("INSTALLATIONTYPEID") != null) {
			installationType = getInstallationType((Long) licenseInfo.get("INSTALLATIONTYPEID"));
			f.setInstallationType(installationType);
		} else {
			f.setInstallationType("NA");
		}

		// These flags are copied as they are, so an absent key sets null on the form.
		f.setIsperpetual((Boolean) licenseInfo.get("ISPERPETUAL"));
		f.setIsfreelicense((Boolean) licenseInfo.get("ISFREELICENSE"));
		f.setIsfreesupport((Boolean) licenseInfo.get("ISFREESUPPORT"));
		f.setIscompanylicense((Boolean) licenseInfo.get("ISCOMPANYWIDE"));
		f.setLicenseTypeName((String) licenseInfo.get("LICENSETYPE"));
		f.setIsnodelockedlicense((Boolean) licenseInfo.get("ISNODELOCKED"));
		f.setUserAccessType((Long) licenseInfo.get("USERACCESSTYPEID"));
		String poNumber = (String) licenseInfo.get("poNumber");
		f.setPoNumber(poNumber);
		String description = (String) licenseInfo.get("description");
		f.setDescription(description);
		Double cost = (Double) licenseInfo.get("Cost");
		if (cost != null) {
			f.setPurchaseCost(cost);
		}
		Long vendorId = (Long) licenseInfo.get("VendorId");
		if (vendorId != null) {
			f.setVendorID(vendorId);
		}
		f.setSite((Long) licenseInfo.get("site"));
		f.setDepartmentName((Long) licenseInfo.get("departmentId"));

		String licenseType = (String) licenseInfo.get("LicenseType");

		// installationType stays null when no INSTALLATIONTYPEID is given, so "NA" never matches
		// here and the stored installation count is used. Single and Unlimited always show a count
		// of 1.
		if ("Single".equals(installationType) || "Unlimited".equals(installationType)) {
			f.setInstallationCount(new Long(1));
		} else {
			if (licenseInfo.get("noOfInstallation") != null) {
				f.setInstallationCount((Long) licenseInfo.get("noOfInstallation"));
				// The same installation count also fills the CAL license count.
				f.setCalLicenseCount(new Long(licenseInfo.get("noOfInstallation").toString()));
			}
		}

		if (licenseInfo.get("licenseOptionId") != null) {
			f.setLicenseOption((Long) licenseInfo.get("licenseOptionId"));
		}
		if (licenseInfo.get("softwareManufacturerId") != null) {
			f.setSoftwareManufacturer((Long) licenseInfo.get("softwareManufacturerId"));
		}
		if (licenseInfo.get("noOfUsersAllowed") != null) {
			Long usersAllowed = (Long) licenseInfo.get("noOfUsersAllowed");
			// A stored -1 for users allowed is shown as 1.
			usersAllowed = (usersAllowed.longValue() == -1) ? 1L : usersAllowed;
			f.setNoOfUsersAllowed(usersAllowed);
		}

		if (licenseInfo.get("nodeLicenseAllocateTo") != null) {
			f.setAllocateToWorkstation((Long) licenseInfo.get("nodeLicenseAllocateTo"));
		}
		if (licenseInfo.get("namedLicenseUsedById") != null) {
			f.setNamedLicenseUsedBy((Long) licenseInfo.get("namedLicenseUsedById"));
		}
		if (licenseInfo.get("nodeLicenseOSName") != null) {
			f.setOSName((String) licenseInfo.get("nodeLicenseOSName"));
		}
		if (licenseInfo.get("nodeLicenseHostID") != null) {
			f.setHostID((String) licenseInfo.get("nodeLicenseHostID"));
		}
		// The processor count is parsed from its string form, and "-" means unset.
		if ((licenseInfo.get("noofprocessor") != null) && !licenseInfo.get("noofprocessor").toString().equals("-")) {
			f.setProcessorCount(new Integer(licenseInfo.get("noofprocessor").toString()));
		}
		if (licenseInfo.get("notifybefore") != null) {
			f.setNotifyBefore((Long) licenseInfo.get("notifybefore"));
			// Notify users are only read when notifybefore is set. An empty or null user list
			// leaves the form's list untouched.
			Long escalationId = (Long) licenseInfo.get("notifyto");
			if (escalationId != null) {
				Vector users = ServiceDeskUtil.getInstance().getNotifyUsers(escalationId);
				if (users != null && users.size() > 0) {
					int len = users.size();
					String[] userList = new String[len];
					for (int i = 0; i < len; i++) {
						userList[i] = users.get(i).toString();
					}
					f.setUserList(userList);
				}
			}
		}
		if (licenseInfo.get("softwareInfoId") != null) {
			Criteria cri = new Criteria(Column.getColumn("SoftwareInfo", "SOFTWAREINFOID"),
					licenseInfo.get("softwareInfoId"), 0);
			DataObject dObj = DataAccessUtil.getInstance().get("SoftwareInfo", cri);

			// Only the first matching SoftwareInfo row supplies the associated server.
			if (dObj.containsTable("SoftwareInfo")) {
				Row sinfo = dObj.getFirstRow("SoftwareInfo");
				f.setAssociatedServer((Long) sinfo.get("WORKSTATIONID"));
			}
		}

		// Additional fields are applied last, after every standard field.
		CommonAssetUtil.getInstance().setAdditionalFields(f, licenseInfo);

	}

	/**
	 * A null option sorts the result by workstation name.
	 */
	public HashMap getAllocatedUserAndAsset(Long licenseId) throws Exception {
		return getAllocatedUserAndAsset(licenseId, null);
	}
	
	/**
	 * Returns the users and workstations a license is allocated to, keyed by their id and valued
	 * by display name.
	 */
	public HashMap getAllocatedUserAndAsset(Long licenseId, Long licenseOption) throws Exception {
		String[] tmp = null;
		SelectQuery sql = new SelectQueryImpl(Table.getTable("CALUsageInfo"));
		sql.addSelectColumn(Column.getColumn("CALUsageInfo", "USAGEINFOID"));
		sql.addSelectColumn(Column.getColumn("CALUsageInfo", "LICENSEID"));
		sql.addSelectColumn(Column.getColumn("CALUsageInfo", "WORKSTATIONID"));
		sql.addSelectColumn(Column.getColumn("CALUsageInfo", "USERID"));
		sql.addSelectColumn(Column.getColumn("CALUsageInfo", "CLIENTSOFTWAREID"));
		sql.addSelectColumn(Column.getColumn("SystemInfo", "WORKSTATIONID"));
		sql.addSelectColumn(Column.getColumn("SystemInfo", "WORKSTATIONNAME"));
		sql.addSelectColumn(Column.getColumn("AaaUser", "USER_ID"));
		sql.addSelectColumn(Column.getColumn("AaaUser", "FIRST_NAME"));
		String[] sysId = { "WORKSTATIONID" };
		Join wsList = new Join("CALUsageInfo", "SystemInfo", sysId, sysId, 1);
		sql.addJoin(wsList);
		String[] userId1 = { "USER_ID" };
		String[] userId2 = { "USERID" };
		Join userList = new Join("CALUsageInfo", "AaaUser", userId2, userId1, 1);
		sql.addJoin(userList);
		Criteria cri = new Criteria(Column.getColumn("CALUsageInfo", "LICENSEID"), licenseId, 0);
		sql.setCriteria(cri);
		String licOptName = null;
		 
		try {
			String licOptId = null;
			SelectQuery licSql = new SelectQueryImpl(Table.getTable("SoftwareLicenses"));
			licSql.addSelectColumn(Column.getColumn("SoftwareLicenses", "RESOURCEID"));
			licSql.addSelectColumn(Column.getColumn("SoftwareLicenses", "LICENSEOPTIONID"));
			Criteria licCri = new Criteria(Column.getColumn("SoftwareLicenses", "RESOURCEID"), licenseId, 0);
			licSql.setCriteria(licCri);
			DataObject licDob = DataAccessUtil.getInstance().get(licSql);
			if(licDob.containsTable("SoftwareLicenses")) {
				Row licRow = licDob.getFirstRow("SoftwareLicenses");
				licOptId = licRow.get("LICENSEOPTIONID").toString();
				if(licOptId != null) {
					licOptName = new SoftwareUtil().getLicenseOptionName(Long.parseLong(licOptId));
				}
				
			}
		}
		catch(Exception e) {
			logger.log(Level.INFO, "Error while fetching license option name: "+e);
		}
		 
		// Option 2 is listed by user first name, and every other option or null by workstation
		// name.
		if (licenseOption != null && licenseOption == 2L) {
			sql.addSortColumn(new SortColumn(new Column("AaaUser", "FIRST_NAME"), true));	
		}
		else {
			sql.addSortColumn(new SortColumn(new Column("SystemInfo", "WORKSTATIONNAME"), true));
		}
		DataObject dObj = DataAccessUtil.getInstance().get(sql);
		// Returns an empty map when the license has no CALUsageInfo rows.
		HashMap data = new LinkedHashMap();

		if (dObj.containsTable("CALUsageInfo")) {
			Row row = null;
			Row urow = null;
			Row wsrow = null;
			Long wsId = null;
			Long swId = null;
			Long userId = null;
			Criteria crit = null;
			String allocatedId = null;
			String allocatedName = null;
			Iterator it = dObj.getRows("CALUsageInfo");

			while (it.hasNext()) {
				row = (Row) it.next();
				wsId = (Long) row.get("WORKSTATIONID");
				swId = (Long) row.get("CLIENTSOFTWAREID");
				userId = (Long) row.get("USERID");
				if (wsId != null) {
					crit = new Criteria(Column.getColumn("SystemInfo", "WORKSTATIONID"), wsId, 0);
					wsrow = dObj.getRow("SystemInfo", crit);
					if (wsrow != null) {
						// Rows are filtered by the current user's workstation access only for
						// these three option names. When the option name could not be read, no row
						// is filtered.
						if (licOptName != null
								&& ("Per Seat - Device".equals(licOptName) || "Per Server".equals(licOptName) || "Per Mailbox".equals(licOptName))) {
							if (ServiceDeskUtil.getInstance().isRestrictedAccess()) {
								// skip workstations the current user may not see
								if (!AssetUtil.getInstance().isUserAllowed(ServiceDeskUtil.getInstance().getUserId(),
										Long.parseLong(wsrow.get("WORKSTATIONID").toString()))) {
									continue;
								}
								allocatedId = wsrow.get("WORKSTATIONID").toString();
								allocatedName = (String) wsrow.get("WORKSTATIONNAME");
							} else {
								allocatedId = wsrow.get("WORKSTATIONID").toString();
								allocatedName = (String) wsrow.get("WORKSTATIONNAME");
							}
						} else {
							allocatedId = wsrow.get("WORKSTATIONID").toString();
							allocatedName = (String) wsrow.get("WORKSTATIONNAME");
						}
					}
				}
				if (userId != null) {
					crit = new Criteria(Column.getColumn("AaaUser", "USER_ID"), userId, 0);
					urow = dObj.getRow("AaaUser", crit);
					// A matching user overrides the workstation chosen above, so a row with both
					// yields the user.
					if (urow != null) {
						allocatedId = urow.get("USER_ID").toString();
						allocatedName = (String) urow.get("FIRST_NAME");
					}
				}

				if (swId != null) {
					// The client software id is appended as "id,swId" so the same user or
					// workstation can appear once for each client software.
					allocatedId = allocatedId + "," + swId;
				}
				// Keys keep the sorted query order because the map is a LinkedHashMap. A key that
				// repeats replaces the earlier name.
				data.put(allocatedId, allocatedName);
			}
		}
        return data;
	}

	/**
	 * Update the SoftwareInfo table with the Software License details
	 * @param workstation identify the workstation to whom the license to be allocated
	 * @param softwareId the software id
	 * @param licenseId the license id
	 * @throws Exception if unable to update
	 */
	public void allocateSoftwareLicense(Long workstation, Long softwareId, Long licenseId) throws Exception {
		UpdateQuery uquery = new UpdateQueryImpl("SoftwareInfo");
		Criteria cri = new Criteria(Column.getColumn("SoftwareInfo", "SOFTWAREID"), softwareId, 0);
		cri = cri.and(Column.getColumn("SoftwareInfo", "WORKSTATIONID"), workstation, 0);
		uquery.setCriteria(cri);
		uquery.setUpdateColumn("LICENSEID", licenseId);
		ResourcesUtil.getInstance().update(uquery);
	}

	/**
	 * NodeLockedLicense de-allocation
	 * @param licenseId the license id
	 * @throws Exception if unable to delete
	 */
	public void deAllocateNodeLockedLicenses(Long licenseId) throws Exception {
		ResourcesUtil.getInstance().delete(new Criteria(new Column("NodeLockedLicenses", "LICENSEID"), licenseId, 0));
	}

	/**
	 * Removes every user allocation of the license.
	 */
	public void deAllocateUserLicenses(Long licenseId) throws Exception {
		ResourcesUtil.getInstance().delete(new Criteria(new Column("UserLicenses", "LICENSEID"), licenseId, 0));
	}

	/**
	 * Returns one aggregated row set of purchased licenses for the software and site, leaving out
	 * downgraded and Disposed licenses.
	 */
	public DataObject getPurchasedLicensesDetails(Long softwareId, Long siteId) throws Exception {
		SelectQuery sq = AssetSelectQueryUtil.getInstance().getAllLicensesForSoftware(softwareId, siteId, null, Boolean.valueOf(false));
		List<Column> columnList = sq.getSelectColumns();
		// The base query's columns are dropped and replaced with maximum() aggregates, so each
		// output column comes from an aggregate.
		for (Column col : columnList) {
			sq.removeSelectColumn(col);
		}
		Column col1 = Column.getColumn("Resources", "RESOURCEID", "RESID").maximum();
		// The name, alias and table alias are set again on the aggregate so the results can be
		// read under the aliases given here.
		col1.setColumnName("RESOURCEID");
		col1.setColumnAlias("RESID");
		col1.setTableAlias("Resources");
		sq.addSelectColumn(col1);

		Column col1a = Column.getColumn("Resources", "RESOURCENAME").maximum();
		col1a.setColumnName("RESOURCENAME");
		col1a.setColumnAlias("RESOURCENAME");
		col1a.setTableAlias("Resources");
		sq.addSelectColumn(col1a);

		Column col2 = Column.getColumn("Resources", "ACQUISITIONDATE", "AcqDate").maximum();
		col2.setColumnName("ACQUISITIONDATE");
		col2.setColumnAlias("AcqDate");
		col2.setTableAlias("Resources");
		sq.addSelectColumn(col2);
		Column col3 = Column.getColumn("Resources", "EXPIRYDATE", "ExpDate").maximum();
		col3.setColumnName("EXPIRYDATE");
		col3.setColumnAlias("ExpDate");
		col3.setTableAlias("Resources");
		sq.addSelectColumn(col3);

		Column col4 = Column.getColumn("SoftwareLicenseTypes", "LICENSETYPEID", "LicenseTypeID").maximum();
		col4.setColumnName("LICENSETYPEID");
		col4.setColumnAlias("LicenseTypeID");
		col4.setTableAlias("SoftwareLicenseTypes");
		sq.addSelectColumn(col4);

		Column col4a = Column.getColumn("SoftwareLicenseTypes", "DISPLAYNAME", "License Type").maximum();
		col4a.setColumnName("DISPLAYNAME");
		col4a.setColumnAlias("License Type");
		col4a.setTableAlias("SoftwareLicenseTypes");
		sq.addSelectColumn(col4a);

		Column col5 = Column.getColumn("SoftwareLicenses", "RESOURCEID", "ASSETID").maximum();
		col5.setColumnName("RESOURCEID");
		col5.setColumnAlias("ASSETID");
		col5.setTableAlias("SoftwareLicenses");
		sq.addSelectColumn(col5);
		Column col6 = Column.getColumn("SoftwareLicenses", "LICENSEKEY", "LicenseKey").maximum();
		col6.setColumnName("LICENSEKEY");
		col6.setColumnAlias("LicenseKey");
		col6.setTableAlias("SoftwareLicenses");
		sq.addSelectColumn(col6);

		Column col6a = Column.getColumn("SoftwareLicenses", "LICENSETYPEID").maximum();
		col6a.setColumnName("LICENSETYPEID");
		col6a.setColumnAlias("LICENSETYPEID");
		col6a.setTableAlias("SoftwareLicenses");
		sq.addSelectColumn(col6a);

		Column col6d = Column.getColumn("SoftwareLicenses", "ALLOCATED").maximum();
		col6d.setColumnName("ALLOCATED");
		col6d.setColumnAlias("ALLOCATED");
		col6d.setTableAlias("SoftwareLicenses");
		sq.addSelectColumn(col6d);

		Column col6b = Column.getColumn("ResourceLocation", "RESOURCEID").maximum();
		col6b.setColumnName("RESOURCEID");
		col6b.setColumnAlias("RESOURCEID");
		col6b.setTableAlias("ResourceLocation");
		sq.addSelectColumn(col6b);

		Column col6c = Column.getColumn("ResourceLocation", "SITEID").maximum();
		col6c.setColumnName("SITEID");
		col6c.setColumnAlias("SITEID");
		col6c.setTableAlias("ResourceLocation");
		sq.addSelectColumn(col6c);

		Column col7 = new Column("SoftwareLicenses", "INSTALLATIONSCOUNT", "Installation(s) Allowed").maximum();
		col7.setColumnName("INSTALLATIONSCOUNT");
		// This alias differs from the one passed when the column is built, and results carry the
		// alias set here.
		col7.setColumnAlias("License Purchased");
		col7.setTableAlias("SoftwareLicenses");
		sq.addSelectColumn(col7);

		Column col8 = Column.getColumn("SDOrganization", "ORG_ID").maximum();
		col8.setColumnName("ORG_ID");
		col8.setColumnAlias("ORG_ID");
		col8.setTableAlias("SDOrganization");
		sq.addSelectColumn(col8);

		Column col9 = Column.getColumn("SDOrganization", "NAME", "Site").maximum();
		col9.setColumnName("NAME");
		col9.setColumnAlias("Site");
		col9.setTableAlias("SDOrganization");
		sq.addSelectColumn(col9);

		// Ignore downgraded licenses
		CommonAssetUtil.getInstance().updateCriteriaToIgnoreDowngradedLicenses(sq);
		// Ignore Disposed licenses
		Criteria existCriteria = sq.getCriteria();
		// The Disposed filter is ANDed onto any existing criteria, or becomes the only criteria
		// when there is none.
		if (existCriteria != null) {
			existCriteria = existCriteria
					.and(Column.getColumn("SoftwareLicenses", "STATUSID"), CommonAssetUtil.getInstance().getLicenseStatusId("Disposed"), 1);
		} else {
			existCriteria = new Criteria(Column.getColumn("SoftwareLicenses", "STATUSID"), CommonAssetUtil.getInstance().getLicenseStatusId("Disposed"), 1);
		}
		sq.setCriteria(existCriteria);
		DataObject reqData = DataAccessUtil.getInstance().get(sq);
		return reqData;
	}

}
