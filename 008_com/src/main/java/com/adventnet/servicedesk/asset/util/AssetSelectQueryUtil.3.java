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
 * Builds SelectQuery objects for software license listings; it only builds queries and does not
 * run them.
 */
public class AssetSelectQueryUtil {

    private Logger logger = Logger.getLogger(AssetSelectQueryUtil.class.getName());

    /**
     * Builds, but does not run, the license listing query. A null softwareId lists licenses of all
     * software and adds the InstalledCAL count; otherwise the rows are limited to that SOFTWAREID.
     * selectedSiteId is a site id, -2 for licenses without a site, or anything else for no
     * explicit site.
     */
    public SelectQuery searchAllLicensesForSoftware(Long softwareId, Long selectedSiteId) throws Exception {
        SelectQuery sq = new SelectQueryImpl(Table.getTable("ComponentDefinitionSoftware"));
        String[] componentId = {
            "COMPONENTID"
        };
        Join j_resource = new Join("ComponentDefinitionSoftware", "Resources", componentId, componentId, 1);
        sq.addJoin(j_resource);
        String[] resourceId = {
            "RESOURCEID"
        };
        Join j1 = new Join("Resources", "SoftwareLicenses", resourceId, resourceId, 2);
        sq.addJoin(j1);
        Join j2 = new Join("Resources", "ResourceLocation", resourceId, resourceId, 1);
        sq.addJoin(j2);
        String[] purchaseLotId = {
            "PURCHASELOTID"
        };
        Join p1 = new Join("Resources", "PurchaseLot", purchaseLotId, purchaseLotId, 1);
        sq.addJoin(p1);
        String[] poItemId = {
            "PURCHASEORDERITEMID"
        };
        Join p2 = new Join("PurchaseLot", "PurchaseOrderItem", poItemId, poItemId, 1);
        sq.addJoin(p2);
        String[] poOrdId = {
            "PURCHASEORDERID"
        };
        Join p3 = new Join("PurchaseOrderItem", "PurchaseOrder", poOrdId, poOrdId, 1);
        sq.addJoin(p3);
        String[] siteCol = {
            "SITEID"
        };
        String[] orgCol = {
            "ORG_ID"
        };
        // Sites are SDOrganization rows: ResourceLocation.SITEID is matched to ORG_ID.
        Join j3 = new Join("ResourceLocation", "SDOrganization", siteCol, orgCol, 1);
        sq.addJoin(j3);
        String[] regionId = {
            "REGIONID"
        };
        Join j4 = new Join("ResourceLocation", "RegionDefinition", regionId, regionId, 1);
        sq.addJoin(j4);
        String[] licenseId = {
            "LICENSEID"
        };
        // SoftwareInfo, UserLicenses, LAAssociation and SoftwareLicense_Fields store the license's
        // RESOURCEID in their LICENSEID column.
        Join j_swInfo = new Join("SoftwareLicenses", "SoftwareInfo", resourceId, licenseId, 1);
        sq.addJoin(j_swInfo);
        Join j_ulic = new Join("SoftwareLicenses", "UserLicenses", resourceId, licenseId, 1);
        sq.addJoin(j_ulic);
        String[] licenOp = {
            "LICENSEOPTIONID"
        };
        Join j22 = new Join("SoftwareLicenses", "SoftwareLicenseOptions", licenOp, licenOp, 1);
        sq.addJoin(j22);
        String[] resId = {
            "RESOURCEID"
        };
        String[] licId = {
            "LICENSEID"
        };
        Join join23 = new Join("SoftwareLicenses","LAAssociation", resId, licId, 1);
        sq.addJoin(join23);
        String[] aggId = {
            "AGREEMENTID"
        };
        Join join24 = new Join("LAAssociation", "LicenseAgreement", aggId, aggId, 1);
        sq.addJoin(join24);
        // If softwareId is not given then include the CALUsageInfo table in the query
        if (softwareId == null) {
            // The CALUsageInfo join and the InstalledCAL column further down are both guarded by
            // softwareId == null. Change them together, or the select column will refer to a table
            // that is not joined.
            Join cal = new Join("SoftwareLicenses", "CALUsageInfo", resourceId, licenseId, 1);
            sq.addJoin(cal);
        }
        String[] sId = {
            "SOFTWAREID"
        };
        Join j_swList = new Join("ComponentDefinitionSoftware", "SoftwareList", sId, sId, 1);
        sq.addJoin(j_swList);
        String[] licenseTypeId = {
            "LICENSETYPEID"
        };
        Join ltype = new Join("SoftwareLicenses", "SoftwareLicenseTypes", licenseTypeId, licenseTypeId, 1);
        sq.addJoin(ltype);
        String[] installationTypeId = {
            "INSTALLATIONTYPEID"
        };
        Join swtype = new Join("SoftwareLicenseTypes", "SoftwareInstallationTypes", installationTypeId, installationTypeId, 1);
        sq.addJoin(swtype);
        String[] trackId = {
            "TRACKBYID"
        };
        Join join_swList = new Join("SoftwareLicenseTypes", "SoftwareComplianceTracking", trackId, trackId, 1);
        sq.addJoin(join_swList);
        Join orglic = new Join("SoftwareLicenses", "OrganizationLicenses", resourceId, resourceId, 1);
        sq.addJoin(orglic);
        String[] udfbaseColumns = {"RESOURCEID"};
        String[] udfderivedColumns = {"LICENSEID"};
        Join j_udf = new Join("SoftwareLicenses", "SoftwareLicense_Fields", udfbaseColumns, udfderivedColumns, 1);
        sq.addJoin(j_udf);
        //Adding criterias
        Criteria c = new Criteria(Column.getColumn("SoftwareLicenses", "STATUSID"), CommonAssetUtil.getInstance().getLicenseStatusId("Disposed"), 1);
        if (softwareId != null) {
            c = c.and(Column.getColumn("ComponentDefinitionSoftware", "SOFTWAREID"), softwareId, 0);
        }
        if (c != null) {
            sq.setCriteria(c);
        }
        /*****Giving the select columns******/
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
        // This column is built with new Column instead of getColumn. The alias set below, "License
        // Purchased", is the one applied to the aggregate.
        Column col4a = new Column("SoftwareLicenses", "INSTALLATIONSCOUNT", "Installation(s) Allowed").maximum();
        col4a.setColumnName("INSTALLATIONSCOUNT");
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
        // col9, col22 and col24 get no alias, so they appear under their column names.
        Column col9 = Column.getColumn("SoftwareInfo", "SOFTWAREINFOID").maximum();
        col9.setColumnName("SOFTWAREINFOID");
        col9.setTableAlias("SoftwareInfo");
        sq.addSelectColumn(col9);
        // A distinct count is needed because the one-to-many joins multiply rows. For example, a
        // license with 2 SoftwareInfo rows and 3 UserLicenses rows yields 6 joined rows, but
        // Installed is still 2.
        Column col = Column.getColumn("SoftwareInfo", "SOFTWAREINFOID");
        col = col.distinct();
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
        Column col27 = Column.getColumn("Resources", "PURCHASELOTID", "PurchaseLotId").maximum();
        col27.setColumnName("PURCHASELOTID");
        col27.setColumnAlias("PurchaseLotId");
        col27.setTableAlias("Resources");
        sq.addSelectColumn(col27);
        // These are the user-defined license fields: 12 character, 4 long, 4 date and 4 cost
        // columns. They are max-aggregated through ServiceDeskUtil for the same grouping reason.
        Column u1=ServiceDeskUtil.getInstance().addMaxAggregateFunction(new Column("SoftwareLicense_Fields","UDF_CHAR1"));
        Column u2=ServiceDeskUtil.getInstance().addMaxAggregateFunction(new Column("SoftwareLicense_Fields","UDF_CHAR2"));
        Column u3=ServiceDeskUtil.getInstance().addMaxAggregateFunction(new Column("SoftwareLicense_Fields","UDF_CHAR3"));
        Column u4=ServiceDeskUtil.getInstance().addMaxAggregateFunction(new Column("SoftwareLicense_Fields","UDF_CHAR4"));
        Column u5=ServiceDeskUtil.getInstance().addMaxAggregateFunction(new Column("SoftwareLicense_Fields","UDF_CHAR5"));
        Column u6=ServiceDeskUtil.getInstance().addMaxAggregateFunction(new Column("SoftwareLicense_Fields","UDF_CHAR6"));
        Column u7=ServiceDeskUtil.getInstance().addMaxAggregateFunction(new Column("SoftwareLicense_Fields","UDF_CHAR7"));
        Column u8=ServiceDeskUtil.getInstance().addMaxAggregateFunction(new Column("SoftwareLicense_Fields","UDF_CHAR8"));
        Column u9=ServiceDeskUtil.getInstance().addMaxAggregateFunction(new Column("SoftwareLicense_Fields","UDF_CHAR9"));
        Column u10=ServiceDeskUtil.getInstance().addMaxAggregateFunction(new Column("SoftwareLicense_Fields","UDF_CHAR10"));
        Column u11=ServiceDeskUtil.getInstance().addMaxAggregateFunction(new Column("SoftwareLicense_Fields","UDF_CHAR11"));
        Column u12=ServiceDeskUtil.getInstance().addMaxAggregateFunction(new Column("SoftwareLicense_Fields","UDF_CHAR12"));
        Column u13=ServiceDeskUtil.getInstance().addMaxAggregateFunction(new Column("SoftwareLicense_Fields","UDF_LONG1"));
        Column u14=ServiceDeskUtil.getInstance().addMaxAggregateFunction(new Column("SoftwareLicense_Fields","UDF_LONG2"));
        Column u15=ServiceDeskUtil.getInstance().addMaxAggregateFunction(new Column("SoftwareLicense_Fields","UDF_LONG3"));
        Column u16=ServiceDeskUtil.getInstance().addMaxAggregateFunction(new Column("SoftwareLicense_Fields","UDF_LONG4"));
        Column u17=ServiceDeskUtil.getInstance().addMaxAggregateFunction(new Column("SoftwareLicense_Fields","UDF_DATE1"));
        Column u18=ServiceDeskUtil.getInstance().addMaxAggregateFunction(new Column("SoftwareLicense_Fields","UDF_DATE2"));
        Column u19=ServiceDeskUtil.getInstance().addMaxAggregateFunction(new Column("SoftwareLicense_Fields","UDF_DATE3"));
        Column u20=ServiceDeskUtil.getInstance().addMaxAggregateFunction(new Column("SoftwareLicense_Fields","UDF_DATE4"));
        Column u21=ServiceDeskUtil.getInstance().addMaxAggregateFunction(new Column("SoftwareLicense_Fields","UDF_COST1"));
        Column u22=ServiceDeskUtil.getInstance().addMaxAggregateFunction(new Column("SoftwareLicense_Fields","UDF_COST2"));
        Column u23=ServiceDeskUtil.getInstance().addMaxAggregateFunction(new Column("SoftwareLicense_Fields","UDF_COST3"));
        Column u24=ServiceDeskUtil.getInstance().addMaxAggregateFunction(new Column("SoftwareLicense_Fields","UDF_COST4"));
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

        // If softwareId is not given, then include computation of Installed CAL count in the select query
        if (softwareId == null) {
            // This is a distinct count for the same reason as Installed; it only exists when the
            // CALUsageInfo join was added.
            Column col13 = Column.getColumn("CALUsageInfo", "USAGEINFOID");
            col13 = col13.distinct();
            col13 = col13.count();
            col13.setColumnAlias("InstalledCAL");
            col13.setTableAlias("CALUsageInfo");
            sq.addSelectColumn(col13);
        }
        // One row per license
        List list = new ArrayList(2);
        // This is the only grouping key, so each row is one license. Adding a column here would
        // split a license into several rows.
        list.add(com.adventnet.ds.query.Column.getColumn("SoftwareLicenses", "RESOURCEID"));
        GroupByClause gbc = new GroupByClause(list);
        sq.setGroupByClause(gbc);

        if (ServiceDeskUtil.getInstance().isRestrictedAccess()) {
            if (selectedSiteId != null && selectedSiteId > 0) {
                ServiceDeskUtil.getInstance().addSiteCriteria(sq, selectedSiteId);
            } else if (selectedSiteId != null && selectedSiteId == -2L) {
                Criteria criteria = sq.getCriteria();
                criteria = criteria.and(Column.getColumn("ResourceLocation", "SITEID"), null, 0);
                sq.setCriteria(criteria);
            } else {
                // Any other value, including null, 0 or a negative value other than -2, restricts
                // to the sites of the current user.
                ServiceDeskUtil.getInstance().addSiteCriteria(sq, null, ServiceDeskUtil.getInstance().getUserId());
            }

            Criteria cri = sq.getCriteria();

            // In restricted mode, licenses of the Unlimited installation type, or those passing
            // the OrganizationLicenses.RESOURCEID check, are added on top of the rows of the
            // selected or permitted sites.
            Criteria addCri = new Criteria(com.adventnet.ds.query.Column.getColumn("SoftwareInstallationTypes", "NAME"), "Unlimited", 0);

            if (softwareId != null) {
                addCri = addCri.and(com.adventnet.ds.query.Column.getColumn("ComponentDefinitionSoftware", "SOFTWAREID"), softwareId, 0);
            }

            if (softwareId != null) {
                Criteria cds = new Criteria(com.adventnet.ds.query.Column.getColumn("ComponentDefinitionSoftware", "SOFTWAREID"), softwareId, 0);
                cds = cds.and(com.adventnet.ds.query.Column.getColumn("OrganizationLicenses", "RESOURCEID"), null, 1);
                addCri = addCri.or(cds);
            } else {
                addCri = addCri.or(new Column("OrganizationLicenses", "RESOURCEID"), null, 1);
            }

            if (cri != null) {
                // addCri is ORed with the whole site-filtered criteria, base criteria included.
                // That is why the SOFTWAREID check is repeated inside each branch of addCri;
                // without it, Unlimited licenses of every software would match when softwareId is
                // given.
                cri = cri.or(addCri);
            } else {
                cri = addCri;
            }
            sq.setCriteria(cri);
        } else {
            // Without restricted access, a site filter is only added for a positive site id or -2;
            // for null or other values, only the base criteria applies.
            if (selectedSiteId != null && selectedSiteId > 0) {

                ServiceDeskUtil.getInstance().addSiteCriteria(sq, selectedSiteId);

                Criteria cri = sq.getCriteria();

                Criteria addCri = new Criteria(com.adventnet.ds.query.Column.getColumn("SoftwareInstallationTypes", "NAME"), "Unlimited", 0);

                if (softwareId != null) {
                    addCri = addCri.and(com.adventnet.ds.query.Column.getColumn("ComponentDefinitionSoftware", "SOFTWAREID"), softwareId, 0);
                }

                if (softwareId != null) {
                    Criteria cds = new Criteria(com.adventnet.ds.query.Column.getColumn("ComponentDefinitionSoftware", "SOFTWAREID"), softwareId, 0);
                    cds = cds.and(com.adventnet.ds.query.Column.getColumn("OrganizationLicenses", "RESOURCEID"), null, 1);
                    addCri = addCri.or(cds);
                } else {
                    addCri = addCri.or(new Column("OrganizationLicenses", "RESOURCEID"), null, 1);
                }

                if (cri != null) {
                    cri = cri.or(addCri);
                } else {
                    cri = addCri;
                }
                sq.setCriteria(cri);

            } else if (selectedSiteId != null && selectedSiteId == -2L) {
                Criteria criteria = sq.getCriteria();
                // Here the base criteria is already set, so the else branch is the one that runs.
                if (criteria == null) {
                    criteria = new Criteria(Column.getColumn("ResourceLocation", "SITEID"), null, 0);
                } else {
                    criteria = criteria.and(Column.getColumn("ResourceLocation", "SITEID"), null, 0);

                }
                Criteria addCri = new Criteria(com.adventnet.ds.query.Column.getColumn("SoftwareInstallationTypes", "NAME"), "Unlimited", 0);

                if (softwareId != null) {
                    addCri = addCri.and(com.adventnet.ds.query.Column.getColumn("ComponentDefinitionSoftware", "SOFTWAREID"), softwareId, 0);
                }

                if (softwareId != null) {
                    Criteria cds = new Criteria(com.adventnet.ds.query.Column.getColumn("ComponentDefinitionSoftware", "SOFTWAREID"), softwareId, 0);
                    cds = cds.and(com.adventnet.ds.query.Column.getColumn("OrganizationLicenses", "RESOURCEID"), null, 1);
                    addCri = addCri.or(cds);
                } else {
                    addCri = addCri.or(new Column("OrganizationLicenses", "RESOURCEID"), null, 1);
                }

                criteria = criteria.or(addCri);
                sq.setCriteria(criteria);
            }
        }
        // Keep upgrade and standard licenses, leave out downgrade licenses
        Criteria upgradeLicenses = new Criteria(Column.getColumn("SoftwareLicenses", "ISUPGRADELICENSE"), true, 0);
        upgradeLicenses = upgradeLicenses.and(Column.getColumn("SoftwareLicenses", "ISDOWNGRADELICENSE"), false, 0);

        Criteria standardLicenses = new Criteria(Column.getColumn("SoftwareLicenses", "ISUPGRADELICENSE"), false, 0);
        standardLicenses = standardLicenses.and(Column.getColumn("SoftwareLicenses", "ISDOWNGRADELICENSE"), false, 0);
        upgradeLicenses = upgradeLicenses.or(standardLicenses);

        Criteria finalCriteria = sq.getCriteria();
        if (finalCriteria != null) {
            finalCriteria = finalCriteria.and(upgradeLicenses);
        } else {
            finalCriteria = upgradeLicenses;
        }

        sq.setCriteria(finalCriteria);

        logger.log(Level.FINE, "SelectQuery to fetch component name : {0}", sq);

        return sq;
    }

    // selectedSiteId can be a site id, or -2 for licenses without a site
    public SelectQuery getAllLicensesForSoftware(Long softwareId, Long selectedSiteId) throws Exception {
        return getAllLicensesForSoftware(softwareId, selectedSiteId, null, Boolean.TRUE);
    }

    /**
     * Same as the two-argument form, but passes the given licenseCategory.
     */
    public SelectQuery getAllLicensesForSoftware(Long softwareId, Long selectedSiteId, String licenseCategory) throws Exception {
        return getAllLicensesForSoftware(softwareId, selectedSiteId, licenseCategory, Boolean.TRUE);
    }

}
