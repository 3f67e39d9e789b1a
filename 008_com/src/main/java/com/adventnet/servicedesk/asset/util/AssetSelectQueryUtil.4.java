package com.adventnet.servicedesk.asset.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.servicedesk.common.util.CommonAssetUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Assembles SelectQuery objects for asset license listings. Queries are returned to the caller and
 * only logged at FINE here.
 */
@SuppressWarnings("unchecked")
public class AssetSelectQueryUtil {

	private Logger logger = Logger.getLogger(AssetSelectQueryUtil.class.getName());
    
    /**
     * Builds, without executing, a query of software licenses with their software, site, region,
     * agreement, purchase order and UDF values. A null softwareId covers all software and adds the
     * CAL joins and the InstalledCAL count. A null or "all" licenseCategory adds the upgrade and
     * downgrade columns.
     */
    public SelectQuery getAllLicensesForSoftware(Long softwareId, Long selectedSiteId, String licenseCategory,
			Boolean showOrganizationLicense) throws Exception {
		SelectQuery sq = new SelectQueryImpl(Table.getTable("ComponentDefinitionSoftware"));
		String[] componentId = { "COMPONENTID" };
		// Every join hangs off a table joined earlier, for example PurchaseOrderItem after
		// PurchaseLot and LicenseAgreement after LAAssociation. Keep that order when adding joins.
		Join j_resource = new Join("ComponentDefinitionSoftware", "Resources", componentId, componentId, 1);
		sq.addJoin(j_resource);
		String[] resourceId = { "RESOURCEID" };
		// SoftwareLicenses is the only join built with type 2; all others use type 1.
		Join j1 = new Join("Resources", "SoftwareLicenses", resourceId, resourceId, 2);
		sq.addJoin(j1);
		// Associate Purchase Items to Software Association
		String[] purchaseLotId = { "PURCHASELOTID" };
		Join p1 = new Join("Resources", "PurchaseLot", purchaseLotId, purchaseLotId, 1);
		sq.addJoin(p1);

		String[] poItemId = { "PURCHASEORDERITEMID" };
		Join p2 = new Join("PurchaseLot", "PurchaseOrderItem", poItemId, poItemId, 1);
		sq.addJoin(p2);

		String[] poOrdId = { "PURCHASEORDERID" };
		Join p3 = new Join("PurchaseOrderItem", "PurchaseOrder", poOrdId, poOrdId, 1);
		sq.addJoin(p3);
		Join j2 = new Join("Resources", "ResourceLocation", resourceId, resourceId, 1);
		sq.addJoin(j2);
		String[] siteCol = { "SITEID" };
		String[] orgCol = { "ORG_ID" };
		// ResourceLocation.SITEID is matched to SDOrganization.ORG_ID, so the Site column holds
		// the organisation name of the resource's location.
		Join j3 = new Join("ResourceLocation", "SDOrganization", siteCol, orgCol, 1);
		sq.addJoin(j3);
		String[] regionId = { "REGIONID" };
		Join j4 = new Join("ResourceLocation", "RegionDefinition", regionId, regionId, 1);
		sq.addJoin(j4);
		String[] licenseId = { "LICENSEID" };
		// SoftwareLicenses.RESOURCEID is matched against LICENSEID in the license detail tables
		// joined from here on.
		Join j_swInfo = new Join("SoftwareLicenses", "SoftwareInfo", resourceId, licenseId, 1);
		sq.addJoin(j_swInfo);
		Join j_ulic = new Join("SoftwareLicenses", "UserLicenses", resourceId, licenseId, 1);
		sq.addJoin(j_ulic);
		String[] licenOp = { "LICENSEOPTIONID" };
		Join j22 = new Join("SoftwareLicenses", "SoftwareLicenseOptions", licenOp, licenOp, 1);
		sq.addJoin(j22);
		String[] resId = { "RESOURCEID" };
		String[] licId = { "LICENSEID" };
		// Associate Agreements to Software Association
		Join join23 = new Join("SoftwareLicenses", "LAAssociation", resId, licId, 1);
		sq.addJoin(join23);
		String[] aggId = { "AGREEMENTID" };
		Join join24 = new Join("LAAssociation", "LicenseAgreement", aggId, aggId, 1);
		sq.addJoin(join24);
		// These joins exist only when softwareId is null. The InstalledCAL column added further
		// down reads CALUsageInfo, so both guards must change together.
		if (softwareId == null) {
			Join j11 = new Join("SoftwareLicenses", "ClientAccessLicense", resourceId, licenseId, 1);
			sq.addJoin(j11);
			Join cal = new Join("SoftwareLicenses", "CALUsageInfo", resourceId, licenseId, 1);
			sq.addJoin(cal);
		}
		// The upgrade and downgrade tables are joined under the same condition that later selects
		// their columns. Selecting those columns without these joins would name a table that is
		// not in the query.
		if (licenseCategory == null || "all".equals(licenseCategory)) {
			String[] baseLicId = { "BASELICENSEID" };
			Join upgradeJoin = new Join("SoftwareLicenses", "UpgradeLicenses", resourceId, baseLicId, 1);
			sq.addJoin(upgradeJoin);
			Join downgradeJoin = new Join("SoftwareLicenses", "DowngradeLicenses", resourceId, baseLicId, 1);
			sq.addJoin(downgradeJoin);
		}
		String[] sId = { "SOFTWAREID" };
		Join j_swList = new Join("ComponentDefinitionSoftware", "SoftwareList", sId, sId, 1);
		sq.addJoin(j_swList);
		String[] licenseTypeId = { "LICENSETYPEID" };
		Join ltype = new Join("SoftwareLicenses", "SoftwareLicenseTypes", licenseTypeId, licenseTypeId, 1);
		sq.addJoin(ltype);
		String[] installationTypeId = { "INSTALLATIONTYPEID" };
		Join swtype = new Join("SoftwareLicenseTypes", "SoftwareInstallationTypes", installationTypeId, installationTypeId, 1);
		sq.addJoin(swtype);
		String[] trackId = { "TRACKBYID" };
		Join join_swList = new Join("SoftwareLicenseTypes", "SoftwareComplianceTracking", trackId, trackId, 1);
		sq.addJoin(join_swList);
		Join orglic = new Join("SoftwareLicenses", "OrganizationLicenses", resourceId, resourceId, 1);
		// To check whether Organisation Wide.
		sq.addJoin(orglic);
		String[] udfbaseColumns = { "RESOURCEID" };
		String[] udfderivedColumns = { "LICENSEID" };
		Join j_udf = new Join("SoftwareLicenses", "SoftwareLicense_Fields", udfbaseColumns, udfderivedColumns, 1);
		sq.addJoin(j_udf);
		// This Disposed status criteria is always created, so the query has criteria from here on.
		Criteria c = new Criteria(Column.getColumn("SoftwareLicenses", "STATUSID"), CommonAssetUtil.getInstance().getLicenseStatusId("Disposed"), 1);
		if (softwareId != null) {
			// With a software id, rows are limited to that SOFTWAREID and to a TRACKBY condition
			// against "CAL" with comparator 1.
			c = c.and(Column.getColumn("ComponentDefinitionSoftware", "SOFTWAREID"), softwareId, 0);
			c = c.and(Column.getColumn("SoftwareComplianceTracking", "TRACKBY"), "CAL", 1);
		}
		if (c != null) {
			sq.setCriteria(c);
		}
		// The name, alias and table alias are set again on the column returned by maximum(), so
		// the aggregate carries them into the result.
		Column col1 = Column.getColumn("Resources", "RESOURCEID", "ASSETID").maximum();
		col1.setColumnName("RESOURCEID");
		col1.setColumnAlias("ASSETID");
		col1.setTableAlias("Resources");
		sq.addSelectColumn(col1);
		Column col2 = Column.getColumn("Resources", "RESOURCENAME", "AssetName").maximum();
		col2.setColumnName("RESOURCENAME");
		col2.setColumnAlias("AssetName");
		col2.setTableAlias("Resources");
		sq.addSelectColumn(col2);
		Column col3 = Column.getColumn("SoftwareLicenseTypes", "DISPLAYNAME", "License Type").maximum();
		col3.setColumnName("DISPLAYNAME");
		col3.setColumnAlias("License Type");
		col3.setTableAlias("SoftwareLicenseTypes");
		sq.addSelectColumn(col3);
		Column col31 = Column.getColumn("SoftwareLicenseOptions", "OPTIONNAME", "License Option").maximum();
		col31.setColumnName("OPTIONNAME");
		col31.setColumnAlias("License Option");
		col31.setTableAlias("SoftwareLicenseOptions");
		sq.addSelectColumn(col31);
		Column col4 = Column.getColumn("SoftwareLicenses", "LICENSEKEY", "LicenseKey").maximum();
		col4.setColumnName("LICENSEKEY");
		col4.setColumnAlias("LicenseKey");
			col4.setTableAlias("SoftwareLicenses");
		sq.addSelectColumn(col4);
		Column col4a = new Column("SoftwareLicenses", "INSTALLATIONSCOUNT", "Installation(s) Allowed").maximum();
		col4a.setColumnName("INSTALLATIONSCOUNT");
		// setColumnAlias runs after the constructor, so this column reaches the result as "License
		// Purchased", not "Installation(s) Allowed".
		col4a.setColumnAlias("License Purchased");
		col4a.setTableAlias("SoftwareLicenses");
		sq.addSelectColumn(col4a);
		Column col5 = Column.getColumn("SoftwareLicenses", "PRODUCTID", "ProductID").maximum();
		col5.setColumnName("PRODUCTID");
		col5.setColumnAlias("ProductID");
		col5.setTableAlias("SoftwareLicenses");
		sq.addSelectColumn(col5);
		Column col7 = Column.getColumn("SoftwareList", "SOFTWARENAME", "SoftwareName").maximum();
		col7.setColumnName("SOFTWARENAME");
		col7.setColumnAlias("SoftwareName");
			col7.setTableAlias("SoftwareList");
		sq.addSelectColumn(col7);
		Column col8 = Column.getColumn("SoftwareList", "SOFTWAREID", "SOFTWAREID").maximum();
		col8.setColumnName("SOFTWAREID");
		col8.setColumnAlias("SOFTWAREID");
		col8.setTableAlias("SoftwareList");
		sq.addSelectColumn(col8);
		Column col9 = Column.getColumn("SoftwareInfo", "SOFTWAREINFOID").maximum();
		col9.setColumnName("SOFTWAREINFOID");
		col9.setTableAlias("SoftwareInfo");
		sq.addSelectColumn(col9);
		Column col = Column.getColumn("SoftwareInfo", "SOFTWAREINFOID");
		col = col.distinct();
		// Counted distinct because the optional joins to agreements, purchase items and upgrade or
		// downgrade licenses can repeat a license row. A plain count would multiply the installed
		// total by those matches.
		col = col.count();
		col.setColumnAlias("Installed");
		col.setColumnName("SOFTWAREINFOID");
		sq.addSelectColumn(col);
		Column col10 = Column.getColumn("SDOrganization", "NAME", "Site").maximum();
		col10.setColumnName("NAME");
		col10.setColumnAlias("Site");
		col10.setTableAlias("SDOrganization");
		sq.addSelectColumn(col10);
		Column col11 = Column.getColumn("RegionDefinition", "REGIONNAME", "Region").maximum();
		col11.setColumnName("REGIONNAME");
		col11.setColumnAlias("Region");
		col11.setTableAlias("RegionDefinition");
		sq.addSelectColumn(col11);
		Column col22 = Column.getColumn("LicenseAgreement", "AGREEMENTID").maximum();
		col22.setColumnName("AGREEMENTID");
		col22.setTableAlias("LicenseAgreement");
		sq.addSelectColumn(col22);
		Column col23 = Column.getColumn("LicenseAgreement", "AGREEMENTNUMBER").maximum();
		col23.setColumnName("AGREEMENTNUMBER");
		col23.setColumnAlias("agreementNumber");
			col23.setTableAlias("LicenseAgreement");
		sq.addSelectColumn(col23);
		Column col24 = Column.getColumn("LicenseAgreement", "SWMANUFACTURERID").maximum();
		col24.setColumnName("SWMANUFACTURERID");
		col24.setTableAlias("LicenseAgreement");
		sq.addSelectColumn(col24);
		Column col25 = Column.getColumn("UserLicenses", "LICENSEID").maximum();
		col25.setColumnName("LICENSEID");
		col25.setColumnAlias("UserLicenseId");
		col25.setTableAlias("UserLicenses");
		sq.addSelectColumn(col25);
		Column col26 = Column.getColumn("UserLicenses", "NOOFUSERS").maximum();
		col26.setColumnName("NOOFUSERS");
		col26.setColumnAlias("Users");
		col26.setTableAlias("UserLicenses");
		sq.addSelectColumn(col26);
		Column col27 = Column.getColumn("PurchaseOrder", "POCUSTOMID", "POCUSTOMID").maximum();
		col27.setColumnName("POCUSTOMID");
		col27.setColumnAlias("POCUSTOMID");
		col27.setTableAlias("PurchaseOrder");
		sq.addSelectColumn(col27);
		// UDF columns go through addMaxAggregateFunction so that they fit the single-column GROUP
		// BY like the rest.
		Column u1 = ServiceDeskUtil.getInstance().addMaxAggregateFunction(new Column("SoftwareLicense_Fields", "UDF_CHAR1"));
		Column u2 = ServiceDeskUtil.getInstance().addMaxAggregateFunction(new Column("SoftwareLicense_Fields", "UDF_CHAR2"));
		Column u3 = ServiceDeskUtil.getInstance().addMaxAggregateFunction(new Column("SoftwareLicense_Fields", "UDF_CHAR3"));
		Column u4 = ServiceDeskUtil.getInstance().addMaxAggregateFunction(new Column("SoftwareLicense_Fields", "UDF_CHAR4"));
		Column u5 = ServiceDeskUtil.getInstance().addMaxAggregateFunction(new Column("SoftwareLicense_Fields", "UDF_CHAR5"));
		Column u6 = ServiceDeskUtil.getInstance().addMaxAggregateFunction(new Column("SoftwareLicense_Fields", "UDF_CHAR6"));
		Column u7 = ServiceDeskUtil.getInstance().addMaxAggregateFunction(new Column("SoftwareLicense_Fields", "UDF_CHAR7"));
		Column u8 = ServiceDeskUtil.getInstance().addMaxAggregateFunction(new Column("SoftwareLicense_Fields", "UDF_CHAR8"));
		Column u9 = ServiceDeskUtil.getInstance().addMaxAggregateFunction(new Column("SoftwareLicense_Fields", "UDF_CHAR9"));
		Column u10 = ServiceDeskUtil.getInstance().addMaxAggregateFunction(new Column("SoftwareLicense_Fields", "UDF_CHAR10"));
		Column u11 = ServiceDeskUtil.getInstance().addMaxAggregateFunction(new Column("SoftwareLicense_Fields", "UDF_CHAR11"));
		Column u12 = ServiceDeskUtil.getInstance().addMaxAggregateFunction(new Column("SoftwareLicense_Fields", "UDF_CHAR12"));
		Column u13 = ServiceDeskUtil.getInstance().addMaxAggregateFunction(new Column("SoftwareLicense_Fields", "UDF_LONG1"));
		Column u14 = ServiceDeskUtil.getInstance().addMaxAggregateFunction(new Column("SoftwareLicense_Fields", "UDF_LONG2"));
		Column u15 = ServiceDeskUtil.getInstance().addMaxAggregateFunction(new Column("SoftwareLicense_Fields", "UDF_LONG3"));
		Column u16 = ServiceDeskUtil.getInstance().addMaxAggregateFunction(new Column("SoftwareLicense_Fields", "UDF_LONG4"));
		Column u17 = ServiceDeskUtil.getInstance().addMaxAggregateFunction(new Column("SoftwareLicense_Fields", "UDF_DATE1"));
		Column u18 = ServiceDeskUtil.getInstance().addMaxAggregateFunction(new Column("SoftwareLicense_Fields", "UDF_DATE2"));
		Column u19 = ServiceDeskUtil.getInstance().addMaxAggregateFunction(new Column("SoftwareLicense_Fields", "UDF_DATE3"));
		Column u20 = ServiceDeskUtil.getInstance().addMaxAggregateFunction(new Column("SoftwareLicense_Fields", "UDF_DATE4"));
		Column u21 = ServiceDeskUtil.getInstance().addMaxAggregateFunction(new Column("SoftwareLicense_Fields", "UDF_COST1"));
		Column u22 = ServiceDeskUtil.getInstance().addMaxAggregateFunction(new Column("SoftwareLicense_Fields", "UDF_COST2"));
		Column u23 = ServiceDeskUtil.getInstance().addMaxAggregateFunction(new Column("SoftwareLicense_Fields", "UDF_COST3"));
		Column u24 = ServiceDeskUtil.getInstance().addMaxAggregateFunction(new Column("SoftwareLicense_Fields", "UDF_COST4"));
		sq.addSelectColumn(u1);
		sq.addSelectColumn(u2);
		sq.addSelectColumn(u3);
		sq.addSelectColumn(u4);
		sq.addSelectColumn(u5);
		sq.addSelectColumn(u6);
		sq.addSelectColumn(u7);
		sq.addSelectColumn(u8);
		sq.addSelectColumn(u9);
		sq.addSelectColumn(u10);
		sq.addSelectColumn(u11);
		sq.addSelectColumn(u12);
		sq.addSelectColumn(u13);
		sq.addSelectColumn(u14);
		sq.addSelectColumn(u15);
		sq.addSelectColumn(u16);
		sq.addSelectColumn(u17);
		sq.addSelectColumn(u18);
		sq.addSelectColumn(u19);
		sq.addSelectColumn(u20);
		sq.addSelectColumn(u21);
		sq.addSelectColumn(u22);
		sq.addSelectColumn(u23);
		sq.addSelectColumn(u24);
		if (softwareId == null) {
			Column col12 = Column.getColumn("SoftwareLicenseOptions", "OPTIONNAME", "License Option").maximum();
			col12.setColumnName("OPTIONNAME");
			col12.setColumnAlias("License Option");
				col12.setTableAlias("SoftwareLicenseOptions");
			sq.addSelectColumn(col12);
			Column col13 = Column.getColumn("CALUsageInfo", "USAGEINFOID");
			col13 = col13.distinct();
			col13 = col13.count();
			col13.setColumnAlias("InstalledCAL");			
			col13.setTableAlias("CALUsageInfo");			
			sq.addSelectColumn(col13);
		}
		if (licenseCategory == null || "all".equals(licenseCategory)) {
			Column upgrade = Column.getColumn("UpgradeLicenses", "UPGRADEDLICENSEID").maximum();
			upgrade.setColumnName("UPGRADEDLICENSEID");
			upgrade.setColumnAlias("UPGRADEDLICENSEID");
			upgrade.setTableAlias("UpgradeLicenses");
			sq.addSelectColumn(upgrade);
			Column downgrade = Column.getColumn("DowngradeLicenses", "DOWNGRADEDLICENSEID").maximum();
			downgrade.setColumnName("DOWNGRADEDLICENSEID");
			downgrade.setColumnAlias("DOWNGRADEDLICENSEID");
			downgrade.setTableAlias("DowngradeLicenses");
			sq.addSelectColumn(downgrade);
		}
		Column isupgrade = Column.getColumn("SoftwareLicenses", "ISUPGRADELICENSE").maximum();
		isupgrade.setColumnName("ISUPGRADELICENSE");
		isupgrade.setColumnAlias("ISUPGRADELICENSE");
		isupgrade.setTableAlias("SoftwareLicenses");
		sq.addSelectColumn(isupgrade);
		Column isdowngrade = Column.getColumn("SoftwareLicenses", "ISDOWNGRADELICENSE").maximum();
		isdowngrade.setColumnName("ISDOWNGRADELICENSE");
		isdowngrade.setColumnAlias("ISDOWNGRADELICENSE");
		isdowngrade.setTableAlias("SoftwareLicenses");
		sq.addSelectColumn(isdowngrade);
		List list = new ArrayList(2);
		list.add(Column.getColumn("SoftwareLicenses", "RESOURCEID"));
		GroupByClause gbc = new GroupByClause(list);
		// Grouping is by SoftwareLicenses.RESOURCEID alone, so the result has one row per license.
		// Every other selected column must be aggregated, which is why each one is wrapped in
		// maximum() or count().
		sq.setGroupByClause(gbc);
		if (ServiceDeskUtil.getInstance().isRestrictedAccess()) {
			// A positive id filters by that site, and -2 compares ResourceLocation.SITEID with
			// null. Any other value, null included, falls back to the sites of the current user.
			if (selectedSiteId != null && selectedSiteId > 0) {
			    ServiceDeskUtil.getInstance().addSiteCriteria(sq, selectedSiteId);
			} else if (selectedSiteId != null && selectedSiteId == -2) {
				// Never null here: the status criteria is always set above, so and() is called
				// without a check.
				Criteria criteria = sq.getCriteria();
				criteria = criteria.and(Column.getColumn("ResourceLocation", "SITEID"), null, 0);
				sq.setCriteria(criteria);
			} else {
			    ServiceDeskUtil.getInstance().addSiteCriteria(sq, null, ServiceDeskUtil.getInstance().getUserId());
			}
           
			Criteria cri = sq.getCriteria();
			// Licenses whose installation type NAME is "Unlimited" are added back, limited to the
			// given software when softwareId is set.
			Criteria addCri = new Criteria(Column.getColumn("SoftwareInstallationTypes", "NAME"), "Unlimited", 0);
			if(softwareId!=null){
				addCri = addCri.and(Column.getColumn("ComponentDefinitionSoftware", "SOFTWAREID"), softwareId, 0);
			}              
			// showOrganizationLicense is unboxed here, so a null value throws NullPointerException
			// whenever this branch runs.
			if (showOrganizationLicense) {
				if(softwareId!=null){
					// For a given software, organisation-wide licenses are added only together
					// with the TRACKBY condition, that software and the OrganizationLicenses
					// condition.
					Criteria cds = new Criteria(Column.getColumn("SoftwareComplianceTracking", "TRACKBY"), "CAL", 1);
					cds = cds.and(Column.getColumn("ComponentDefinitionSoftware", "SOFTWAREID"), softwareId, 0);
					cds = cds.and(Column.getColumn("OrganizationLicenses", "RESOURCEID"), null, 1);
					addCri = addCri.or(cds);
				} else {
					addCri = addCri.or(new Column("OrganizationLicenses", "RESOURCEID"), null, 1);
				}
			}             
			if (cri != null) {
				// The extra terms are ORed with everything set so far. A row matching addCri is
				// therefore kept even when it fails the site condition or the Disposed status
				// condition.
				cri = cri.or(addCri);
			} else {
				cri = addCri;
			}
			sq.setCriteria(cri);
			
		} else {
			// Without restricted access, a null or non-positive site id other than -2 adds no site
			// filter and none of the unlimited or organisation-wide terms.
			if (selectedSiteId != null && selectedSiteId > 0) {
				ServiceDeskUtil.getInstance().addSiteCriteria(sq, selectedSiteId);
				Criteria cri = sq.getCriteria();
				Criteria addCri = new Criteria(Column.getColumn("SoftwareInstallationTypes", "NAME"), "Unlimited", 0);
				if(softwareId!=null){
					addCri = addCri.and(Column.getColumn("ComponentDefinitionSoftware", "SOFTWAREID"), softwareId, 0);
				}              
				if (showOrganizationLicense) {
					if(softwareId!=null){
						Criteria cds = new Criteria(Column.getColumn("SoftwareComplianceTracking", "TRACKBY"), "CAL", 1);
						cds = cds.and(Column.getColumn("ComponentDefinitionSoftware", "SOFTWAREID"), softwareId, 0);
						cds = cds.and(Column.getColumn("OrganizationLicenses", "RESOURCEID"), null, 1);
						addCri = addCri.or(cds);
					} else {
						addCri = addCri.or(new Column("OrganizationLicenses", "RESOURCEID"), null, 1);
					}
				}             
				if (cri != null) {
					cri = cri.or(addCri);
				} else {
					cri = addCri;
				}
				sq.setCriteria(cri);
			} else if (selectedSiteId != null && selectedSiteId == -2) {
				Criteria criteria = sq.getCriteria();
				// Kept as a guard, although the Disposed criteria set above makes this branch
				// unreachable with the shown code.
				if (criteria == null) {
					criteria = new Criteria(Column.getColumn("ResourceLocation", "SITEID"), null, 0);
				} else {
					criteria = criteria.and(Column.getColumn("ResourceLocation", "SITEID"), null, 0);
				}
				Criteria addCri = new Criteria(Column.getColumn("SoftwareInstallationTypes", "NAME"), "Unlimited", 0);
				if(softwareId!=null){
					addCri = addCri.and(Column.getColumn("ComponentDefinitionSoftware", "SOFTWAREID"), softwareId, 0);
				}              
				if (showOrganizationLicense) {
					if(softwareId!=null){
						Criteria cds = new Criteria(Column.getColumn("SoftwareComplianceTracking", "TRACKBY"), "CAL", 1);
						cds = cds.and(Column.getColumn("ComponentDefinitionSoftware", "SOFTWAREID"), softwareId, 0);
						cds = cds.and(Column.getColumn("OrganizationLicenses", "RESOURCEID"), null, 1);
						addCri = addCri.or(cds);
					} else {
						addCri = addCri.or(new Column("OrganizationLicenses", "RESOURCEID"), null, 1);
					}
				}             
				criteria = criteria.or(addCri);
				sq.setCriteria(criteria);
			}
		}
		// This is ANDed onto the whole criteria built above, including the OR with the unlimited
		// and organisation-wide terms, so it must stay after the site handling to filter every
		// row. It keeps rows with ISDOWNGRADELICENSE false and ISUPGRADELICENSE either true or
		// false.
		if (softwareId == null && (licenseCategory == null || "all".equals(licenseCategory))) {
			Criteria upgradeLicenses = new Criteria(Column.getColumn("SoftwareLicenses", "ISUPGRADELICENSE"), Boolean.TRUE, 0);
			upgradeLicenses = upgradeLicenses.and(Column.getColumn("SoftwareLicenses", "ISDOWNGRADELICENSE"), Boolean.FALSE, 0);
			Criteria standardLicenses = new Criteria(Column.getColumn("SoftwareLicenses", "ISUPGRADELICENSE"), Boolean.FALSE, 0);
			standardLicenses = standardLicenses.and(Column.getColumn("SoftwareLicenses", "ISDOWNGRADELICENSE"), Boolean.FALSE, 0);
			upgradeLicenses = upgradeLicenses.or(standardLicenses);
			Criteria finalCriteria = sq.getCriteria();
			if (finalCriteria != null) {
				finalCriteria = finalCriteria.and(upgradeLicenses);
			} else {
				finalCriteria = upgradeLicenses;
			}
			sq.setCriteria(finalCriteria);
		}
		logger.log(Level.FINE,"SelectQuery to fetch component name : {0}",sq);
		return sq;
	}
    
}
