package com.adventnet.servicedesk.software.util;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.common.util.CommonAssetUtil;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.framework.repository.Repository;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Site-based software license compliance queries. Site ids follow one convention throughout: a
 * positive id is a single site, -2 means resources with no site, and -1 or null means all sites.
 */
public class SoftwareUtil extends Repository {
    private static Logger logger;

    /**
     * Returns -1 when the software has a PURCHASED -1 compliance record, or when any counted
     * license has a null or -1 installation count. Otherwise it sums installation count minus
     * allocated over the non-disposed licenses not tracked by CAL, and returns 0 if there are
     * none. Example: licenses with counts 10/4 and 5/5 give 6.
     */
    private Long getOrganizationLicenseCount(final Long softwareId) throws Exception {
        SelectQuery sql = (SelectQuery)new SelectQueryImpl(Table.getTable("SWComplianceDetails"));
        sql.addSelectColumn(Column.getColumn("SWComplianceDetails", "SOFTWAREID"));
        sql.addSelectColumn(Column.getColumn("SWComplianceDetails", "PURCHASED"));
        Criteria criteria = new Criteria(Column.getColumn("SWComplianceDetails", "SOFTWAREID"), (Object)softwareId, 0);
        criteria = criteria.and(Column.getColumn("SWComplianceDetails", "PURCHASED"), (Object)(-1L), 0);
        sql.setCriteria(criteria);
        final DataObject dObject = DataAccessUtil.getInstance().get(sql);
        if (dObject.containsTable("SWComplianceDetails")) {
            return -1L;
        }
        sql = (SelectQuery)new SelectQueryImpl(Table.getTable("ComponentDefinitionSoftware"));
        final String[] componentId = { "COMPONENTID" };
        final Join resources = new Join("ComponentDefinitionSoftware", "Resources", componentId, componentId, 1);
        sql.addJoin(resources);
        final String[] resourceId = { "RESOURCEID" };
        final Join softwareLicenses = new Join("Resources", "SoftwareLicenses", resourceId, resourceId, 1);
        sql.addJoin(softwareLicenses);
        final String[] licenseTypeId = { "LICENSETYPEID" };
        final Join licenseType = new Join("SoftwareLicenses", "SoftwareLicenseTypes", licenseTypeId, licenseTypeId, 1);
        sql.addJoin(licenseType);
        final String[] trackById = { "TRACKBYID" };
        final Join trackBy = new Join("SoftwareLicenseTypes", "SoftwareComplianceTracking", trackById, trackById, 1);
        sql.addJoin(trackBy);
        final Join organizationLicense = new Join("SoftwareLicenses", "OrganizationLicenses", resourceId, resourceId, 2);
        sql.addJoin(organizationLicense);
        sql.addSelectColumn(Column.getColumn("SoftwareLicenses", "RESOURCEID"));
        sql.addSelectColumn(Column.getColumn("SoftwareLicenses", "INSTALLATIONSCOUNT"));
        sql.addSelectColumn(Column.getColumn("SoftwareLicenses", "ALLOCATED"));
        Criteria cri = new Criteria(Column.getColumn("ComponentDefinitionSoftware", "SOFTWAREID"), (Object)softwareId, 0);
        cri = cri.and(Column.getColumn("SoftwareComplianceTracking", "TRACKBY"), (Object)"CAL", 1);
        cri = cri.and(Column.getColumn("SoftwareLicenses", "STATUSID"), (Object)CommonAssetUtil.getInstance().getLicenseStatusId("Disposed"), 1);
        sql.setCriteria(cri);
        // This call follows setCriteria, because another setCriteria afterwards would replace
        // whatever this call changed.
        CommonAssetUtil.getInstance().updateCriteriaToIgnoreDowngradedLicenses(sql);
        final DataObject dObj = DataAccessUtil.getInstance().get(sql);
        if (dObj.containsTable("SoftwareLicenses")) {
            Row row = null;
            Long purchased = 0L;
            Long allocated = 0L;
            Long available = 0L;
            final Iterator it = dObj.getRows("SoftwareLicenses");
            while (it.hasNext()) {
                row = (Row)it.next();
                purchased = (Long)row.get("INSTALLATIONSCOUNT");
                allocated = (Long)row.get("ALLOCATED");
                // One license without a fixed count makes the whole total -1, so the remaining
                // rows are skipped.
                if (purchased == null || purchased == -1L) {
                    return -1L;
                }
                available += purchased - allocated;
            }
            return available;
        }
        return 0L;
    }

    private SelectQuery getSelectQueryForLicenseSummary(final Long softwareId, final Long siteId) throws Exception {
        final SelectQuery sql = (SelectQuery)new SelectQueryImpl(Table.getTable("SoftwareLicenses"));
        final String[] licTypeId = { "LICENSETYPEID" };
        final Join licenseType = new Join("SoftwareLicenses", "SoftwareLicenseTypes", licTypeId, licTypeId, 1);
        sql.addJoin(licenseType);
        final String[] resId = { "RESOURCEID" };
        final Join resJoin = new Join("SoftwareLicenses", "Resources", resId, resId, 1);
        sql.addJoin(resJoin);
        final Join resLocJoin = new Join("Resources", "ResourceLocation", resId, resId, 1);
        sql.addJoin(resLocJoin);
        final String[] compId = { "COMPONENTID" };
        final Join component = new Join("Resources", "ComponentDefinitionSoftware", compId, compId, 1);
        sql.addJoin(component);
        Criteria criteria = new Criteria(Column.getColumn("ComponentDefinitionSoftware", "SOFTWAREID"), (Object)softwareId, 0);
        criteria = criteria.and(Column.getColumn("SoftwareLicenses", "STATUSID"), (Object)CommonAssetUtil.getInstance().getLicenseStatusId("Disposed"), 1);
        sql.setCriteria(criteria);
        // Both helpers work on the criteria already set, so they must follow setCriteria.
        this.updateSiteCriteriaForSoftware(sql, siteId);
        CommonAssetUtil.getInstance().updateCriteriaToIgnoreDowngradedLicenses(sql);
        return sql;
    }

    /**
     * Returns one row per license type. Every other selected column is wrapped in MAX so the
     * grouping is valid. The summed INSTALLATIONSCOUNT keeps its own name and alias, so rows are
     * read as before. Example: two licenses of one type with counts 5 and 3 give a single row with
     * 8.
     */
    private SelectQuery getLicensesByTypeSQL(final Long softwareId, final Long siteId) throws Exception {
        final SelectQuery sql = this.getSelectQueryForLicenseSummary(softwareId, siteId);
        // -2 stands for resources not associated to any site
        if (siteId != null && siteId == -2L) {
            // For -2, only licenses tracked by Workstation or User are included.
            final String[] trackById = { "TRACKBYID" };
            final Join trackBy = new Join("SoftwareLicenseTypes", "SoftwareComplianceTracking", trackById, trackById, 1);
            sql.addJoin(trackBy);
            Criteria criteria = sql.getCriteria();
            criteria = criteria.and(Column.getColumn("SoftwareComplianceTracking", "TRACKBY"), (Object)new String[] { "Workstation", "User" }, 8);
            sql.setCriteria(criteria);
        }
        sql.addSelectColumn(ServiceDeskUtil.getInstance().addMaxAggregateFunction(Column.getColumn("SoftwareLicenses", "RESOURCEID")));
        final Column column = Column.getColumn("SoftwareLicenses", "INSTALLATIONSCOUNT").summation();
        column.setColumnName("INSTALLATIONSCOUNT");
        column.setColumnAlias("INSTALLATIONSCOUNT");
        column.setTableAlias("SoftwareLicenses");
        sql.addSelectColumn(column);
        sql.addSelectColumn(ServiceDeskUtil.getInstance().addMaxAggregateFunction(Column.getColumn("SoftwareLicenses", "LICENSETYPEID")));
        sql.addSelectColumn(ServiceDeskUtil.getInstance().addMaxAggregateFunction(Column.getColumn("SoftwareLicenseTypes", "LICENSETYPEID")));
        sql.addSelectColumn(ServiceDeskUtil.getInstance().addMaxAggregateFunction(Column.getColumn("SoftwareLicenseTypes", "LICENSETYPE")));
        sql.addSelectColumn(ServiceDeskUtil.getInstance().addMaxAggregateFunction(Column.getColumn("SoftwareLicenseTypes", "TRACKBYID")));
        final List list = new ArrayList(1);
        list.add(Column.getColumn("SoftwareLicenses", "LICENSETYPEID"));
        final GroupByClause gbc = new GroupByClause(list);
        sql.setGroupByClause(gbc);
        return sql;
    }

    /**
     * Returns one SiteBasedCompliance for each matching site row of the software. Rows are
     * filtered by compliance type and, under restricted access, by the user's sites.
     */
    public ArrayList getSiteBasedCompliance(final Long softwareId, final String filterBy) throws Exception {
        final SelectQuery sql = (SelectQuery)new SelectQueryImpl(Table.getTable("SWComplianceBySite"));
        sql.addSelectColumn(Column.getColumn("SWComplianceBySite", "SWCOMPID"));
        sql.addSelectColumn(Column.getColumn("SWComplianceBySite", "SITEID"));
        sql.addSelectColumn(Column.getColumn("SWComplianceBySite", "SOFTWAREID"));
        sql.addSelectColumn(Column.getColumn("SWComplianceBySite", "TOTALSITELICENSES"));
        sql.addSelectColumn(Column.getColumn("SWComplianceBySite", "INSTALLED"));
        sql.addSelectColumn(Column.getColumn("SWComplianceBySite", "ALLOCATED"));
        sql.addSelectColumn(Column.getColumn("SWComplianceBySite", "ALLOCATEDTODOWNGRADESW"));
        sql.addSelectColumn(Column.getColumn("SDOrganization", "ORG_ID"));
        sql.addSelectColumn(Column.getColumn("SDOrganization", "NAME"));
        final String[] siteId = { "SITEID" };
        final Join siteDef = new Join("SWComplianceBySite", "SiteDefinition", siteId, siteId, 1);
        sql.addJoin(siteDef);
        final String[] orgId = { "ORG_ID" };
        final Join org = new Join("SiteDefinition", "SDOrganization", siteId, orgId, 1);
        sql.addJoin(org);
        Criteria cri = new Criteria(Column.getColumn("SWComplianceBySite", "SOFTWAREID"), (Object)softwareId, 0);
        // "violatedsites" selects compliance type 2. Any other value, including null, selects type
        // 3.
        if ("violatedsites".equals(filterBy)) {
            cri = cri.and(Column.getColumn("SWComplianceBySite", "SWCOMPLIANCETYPEID"), (Object)2L, 0);
        }
        else {
            cri = cri.and(Column.getColumn("SWComplianceBySite", "SWCOMPLIANCETYPEID"), (Object)3L, 0);
        }
        if (ServiceDeskUtil.getInstance().isRestrictedAccess()) {
            final Map siteDetails = ServiceDeskUtil.getInstance().getUserSites(ServiceDeskUtil.getInstance().getUserId());
            if (siteDetails != null && siteDetails.size() > 0) {
                final ArrayList userSites = new ArrayList(siteDetails.size());
                final Iterator it = siteDetails.keySet().iterator();
                while (it.hasNext()) {
                    userSites.add(it.next());
                }
                Criteria criTemp = new Criteria(Column.getColumn("SWComplianceBySite", "SITEID"), (Object)userSites.toArray(), 8);
                if (ServiceDeskUtil.getInstance().isUserContainsRole("Resources not in any site")) {
                    criTemp = criTemp.or(Column.getColumn("SWComplianceBySite", "SITEID"), (Object)null, 0);
                }
                cri = cri.and(criTemp);
            }
            else if (ServiceDeskUtil.getInstance().isUserContainsRole("Resources not in any site")) {
                cri = cri.and(Column.getColumn("SWComplianceBySite", "SITEID"), (Object)null, 0);
            }
        }
        sql.setCriteria(cri);
        final DataObject dObj = DataAccessUtil.getInstance().get(sql);
        final ArrayList swComplianceDetails = new ArrayList();
        if (dObj.containsTable("SWComplianceBySite")) {
            Row row = null;
            long available = 0L;
            final Iterator it2 = dObj.getRows("SWComplianceBySite");
            while (it2.hasNext()) {
                row = (Row)it2.next();
                final SiteBasedCompliance obj = new SiteBasedCompliance();
                obj.siteId = (Long)row.get("SITEID");
                if (obj.siteId != null) {
                    // The name comes from the SDOrganization row whose ORG_ID equals the site id.
                    // This holds because the join above pairs SiteDefinition.SITEID with
                    // SDOrganization.ORG_ID.
                    obj.siteName = (String)dObj.getRow("SDOrganization", new Criteria(Column.getColumn("SDOrganization", "ORG_ID"), (Object)row.get("SITEID"), 0)).get("NAME");
                }
                else {
                    // A missing site becomes -2 so callers and the count helpers share one marker
                    // for resources with no site. The helpers turn -2 back into null before they
                    // query.
                    obj.siteId = -2L;
                    obj.siteName = "Not associated to any site";
                }
                obj.purchased = (Long)row.get("TOTALSITELICENSES");
                obj.installed = (Long)row.get("INSTALLED");
                obj.allocated = (Long)row.get("ALLOCATED");
                obj.orglicensesallocatedcount = this.getAllocatedOrganizationLicenseCount(obj.siteId, (Long)row.get("SOFTWAREID"));
                obj.allocatedDowngradeLicenseCount = this.getAllocatedDowngradeLicenseCount(obj.siteId, (Long)row.get("SOFTWAREID"));
                // Without a site license total the difference is left unset, but the row is still
                // returned.
                if (obj.purchased != null) {
                    if ("violatedsites".equals(filterBy)) {
                        // For violated sites the difference is allocated minus installed, so a
                        // shortfall is negative. Example: allocated 5 and installed 8 give -3.
                        available = obj.allocated - obj.installed;
                        obj.difference = available;
                    }
                    else {
                        // Purchased minus net allocations: allocations to downgrade software are
                        // added, and installations covered by organization licenses or by
                        // downgrade licenses are taken back out. Example: purchased 10, allocated
                        // 4, allocated to downgrade 2, organization 1, downgrade 1 gives 10 - (4 +
                        // 2 - 1 - 1) = 6.
                        available = obj.purchased - (obj.allocated + (Long)row.get("ALLOCATEDTODOWNGRADESW") - obj.orglicensesallocatedcount.intValue() - obj.allocatedDowngradeLicenseCount.intValue());
                        obj.difference = available;
                    }
                }
                swComplianceDetails.add(obj);
            }
        }
        return swComplianceDetails;
    }

    /**
     * Counts license-linked, non-suite installations of the software at the site whose license is
     * a downgrade license. Any failure is logged and yields 0, so no query exception reaches the
     * caller.
     */
    private Integer getAllocatedDowngradeLicenseCount(Long siteId, final Long softwareId) throws Exception {
        Integer allocatedCount = 0;
        // -2 goes back to null because the SITEID criterion below compares against null to match
        // installations with no site location.
        siteId = ((siteId != null && siteId == -2L) ? null : siteId);
        try {
            final SelectQuery query = (SelectQuery)new SelectQueryImpl(Table.getTable("SoftwareInfo"));
            final Column columnObj = Column.getColumn("SoftwareInfo", "SOFTWAREINFOID").count();
            columnObj.setColumnName("SOFTWAREINFOID");
            columnObj.setColumnAlias("SOFTWAREINFOID");
            columnObj.setTableAlias("SoftwareInfo");
            query.addSelectColumn(columnObj);
            final String[] resId = { "RESOURCEID" };
            final Join swLicense = new Join("SoftwareInfo", "SoftwareLicenses", new String[] { "LICENSEID" }, resId, 2);
            query.addJoin(swLicense);
            final Join resource = new Join("SoftwareInfo", "Resources", new String[] { "WORKSTATIONID" }, resId, 1);
            query.addJoin(resource);
            final Join resourceLocation = new Join("Resources", "ResourceLocation", resId, resId, 1);
            query.addJoin(resourceLocation);
            Criteria criteria = new Criteria(Column.getColumn("SoftwareInfo", "SOFTWAREID"), (Object)softwareId, 0);
            criteria = criteria.and(Column.getColumn("SoftwareInfo", "LICENSEID"), (Object)null, 1);
            criteria = criteria.and(Column.getColumn("SoftwareInfo", "ISSUITEINSTALLATION"), (Object)Boolean.FALSE, 0);
            criteria = criteria.and(Column.getColumn("ResourceLocation", "SITEID"), (Object)siteId, 0);
            criteria = criteria.and(Column.getColumn("SoftwareLicenses", "ISDOWNGRADELICENSE"), (Object)Boolean.TRUE, 0);
            query.setCriteria(criteria);
            final DataObject dObject = DataAccessUtil.getInstance().get(query);
            if (dObject.containsTable("SoftwareInfo")) {
                // COUNT yields a single row, and the value is read under the alias set above.
                allocatedCount = (Integer)dObject.getFirstRow("SoftwareInfo").get("SOFTWAREINFOID");
            }
        }
        catch (final Exception exp) {
            SoftwareUtil.logger.log(Level.INFO, "Error while fetching org license allocated workstation count : " + exp.getMessage());
        }
        return allocatedCount;
    }

    /**
     * Counts license-linked, non-suite installations at the site whose license is an organization
     * license and not a downgrade license. Errors are logged and yield 0.
     */
    private Integer getAllocatedOrganizationLicenseCount(Long siteId, final Long softwareId) throws Exception {
        Integer allocatedCount = 0;
        siteId = ((siteId != null && siteId == -2L) ? null : siteId);
        try {
            final SelectQuery query = (SelectQuery)new SelectQueryImpl(Table.getTable("SoftwareInfo"));
            final Column columnObj = Column.getColumn("SoftwareInfo", "SOFTWAREINFOID").count();
            columnObj.setColumnName("SOFTWAREINFOID");
            columnObj.setColumnAlias("SOFTWAREINFOID");
            columnObj.setTableAlias("SoftwareInfo");
            query.addSelectColumn(columnObj);
            Criteria criteria = new Criteria(Column.getColumn("SoftwareInfo", "SOFTWAREID"), (Object)softwareId, 0);
            criteria = criteria.and(Column.getColumn("SoftwareInfo", "LICENSEID"), (Object)null, 1);
            criteria = criteria.and(Column.getColumn("SoftwareInfo", "ISSUITEINSTALLATION"), (Object)Boolean.FALSE, 0);
            criteria = criteria.and(Column.getColumn("ResourceLocation", "SITEID"), (Object)siteId, 0);
            criteria = criteria.and(Column.getColumn("OrganizationLicenses", "RESOURCEID"), (Object)null, 1);
            criteria = criteria.and(Column.getColumn("SoftwareLicenses", "ISDOWNGRADELICENSE"), (Object)Boolean.TRUE, 1);
            // Setting criteria before the joins is fine, because the query runs only after all
            // joins are added.
            query.setCriteria(criteria);
            final String[] resId = { "RESOURCEID" };
            final Join orgLicense = new Join("SoftwareInfo", "OrganizationLicenses", new String[] { "LICENSEID" }, resId, 2);
            query.addJoin(orgLicense);
            final Join swLicense = new Join("OrganizationLicenses", "SoftwareLicenses", resId, resId, 2);
            query.addJoin(swLicense);
            final Join resourceLoc = new Join("SoftwareInfo", "ResourceLocation", new String[] { "WORKSTATIONID" }, new String[] { "RESOURCEID" }, 1);
            query.addJoin(resourceLoc);
            final DataObject dObject = DataAccessUtil.getInstance().get(query);
            if (dObject.containsTable("SoftwareInfo")) {
                allocatedCount = (Integer)dObject.getFirstRow("SoftwareInfo").get("SOFTWAREINFOID");
            }
        }
        catch (final Exception exp) {
            SoftwareUtil.logger.log(Level.INFO, "Error while fetching org license allocated workstation count : " + exp.getMessage());
        }
        return allocatedCount;
    }

    public HashMap getSiteBasedCompliance(final Long softwareId) throws Exception {
        // -1 selects every site, because it passes neither site filter in the overload.
        // Long.valueOf makes the Long overload the only match. A bare null second argument would
        // fit both overloads and would not compile without a cast.
        return this.getSiteBasedCompliance(softwareId, Long.valueOf(-1L));
    }

    public HashMap getSiteBasedCompliance(final Long softwareId, final Long siteId) throws Exception {
        final SelectQuery sql = (SelectQuery)new SelectQueryImpl(Table.getTable("SWComplianceBySite"));
        sql.addSelectColumn(Column.getColumn("SWComplianceBySite", "SWCOMPID"));
        sql.addSelectColumn(Column.getColumn("SWComplianceBySite", "SWCOMPLIANCETYPEID"));
        sql.addSelectColumn(Column.getColumn("SWComplianceBySite", "INSTALLED"));
        sql.addSelectColumn(Column.getColumn("SWComplianceBySite", "SOFTWAREID"));
        sql.addSelectColumn(Column.getColumn("SWComplianceBySite", "TOTALSITELICENSES"));
        Criteria cri = new Criteria(Column.getColumn("SWComplianceBySite", "SOFTWAREID"), (Object)softwareId, 0);
        // A positive id filters to one site and -2 filters to rows with no site. Any other value,
        // including null and -1, leaves all sites in.
        if (siteId != null && siteId > 0L) {
            cri = cri.and(Column.getColumn("SWComplianceBySite", "SITEID"), (Object)siteId, 0);
        }
        else if (siteId != null && siteId == -2L) {
            cri = cri.and(Column.getColumn("SWComplianceBySite", "SITEID"), (Object)null, 0);
        }
        // Restricted users see only rows for their own sites. They also see rows with no site when
        // they hold the "Resources not in any site" role.
        if (ServiceDeskUtil.getInstance().isRestrictedAccess()) {
            final Map siteDetails = ServiceDeskUtil.getInstance().getUserSites(ServiceDeskUtil.getInstance().getUserId());
            if (siteDetails != null && siteDetails.size() > 0) {
                final ArrayList userSites = new ArrayList(siteDetails.size());
                final Iterator it = siteDetails.keySet().iterator();
                while (it.hasNext()) {
                    userSites.add(it.next());
                }
                Criteria criTemp = new Criteria(Column.getColumn("SWComplianceBySite", "SITEID"), (Object)userSites.toArray(), 8);
                if (ServiceDeskUtil.getInstance().isUserContainsRole("Resources not in any site")) {
                    criTemp = criTemp.or(Column.getColumn("SWComplianceBySite", "SITEID"), (Object)null, 0);
                }
                cri = cri.and(criTemp);
            }
            else if (ServiceDeskUtil.getInstance().isUserContainsRole("Resources not in any site")) {
                cri = cri.and(Column.getColumn("SWComplianceBySite", "SITEID"), (Object)null, 0);
            }
        }
        sql.setCriteria(cri);
        final DataObject dObj = DataAccessUtil.getInstance().get(sql);
        int underLicensed = 0;
        int overLicensed = 0;
        if (dObj.containsTable("SWComplianceBySite")) {
            Long purchased = 0L;
            // Only the all-sites view (null or -1) checks the software-wide PURCHASED -1 record.
            // When that record exists, both counts stay 0 and the result reports the software as
            // compliant.
            if (siteId == null || siteId == -1L) {
                cri = new Criteria(Column.getColumn("SWComplianceDetails", "SOFTWAREID"), (Object)softwareId, 0);
                cri = cri.and(Column.getColumn("SWComplianceDetails", "PURCHASED"), (Object)(-1L), 0);
                if (DataAccessUtil.getInstance().get("SWComplianceDetails", cri).containsTable("SWComplianceDetails")) {
                    purchased = -1L;
                }
            }
            if (purchased != -1L) {
                cri = new Criteria(Column.getColumn("SWComplianceBySite", "SOFTWAREID"), (Object)softwareId, 0);
                cri = cri.and(Column.getColumn("SWComplianceBySite", "SWCOMPLIANCETYPEID"), (Object)2L, 0);
                // Rows are counted from the already-fetched DataObject, filtered in memory by
                // compliance type: 2 counts under-licensed sites and 3 counts over-licensed sites.
                final Iterator it = dObj.getRows("SWComplianceBySite", cri);
                while (it.hasNext()) {
                    it.next();
                    underLicensed++;
                }
                cri = new Criteria(Column.getColumn("SWComplianceBySite", "SOFTWAREID"), (Object)softwareId, 0);
                cri = cri.and(Column.getColumn("SWComplianceBySite", "SWCOMPLIANCETYPEID"), (Object)3L, 0);
                final Iterator it1 = dObj.getRows("SWComplianceBySite", cri);
                while (it1.hasNext()) {
                    it1.next();
                    overLicensed++;
                }
            }
        }
        // keyed by compliance type id: 2 = under licensed, 3 = over licensed, 1 = compliant
        final HashMap data = new LinkedHashMap(2);
        data.put(2L, underLicensed);
        data.put(3L, overLicensed);
        // Key 1 is added only when no site is under or over licensed, and that includes the case
        // where no rows matched at all. Values under 2 and 3 are Integer, while the value under 1
        // is Long.
        if (underLicensed == 0 && overLicensed == 0) {
            data.put(1L, 1L);
        }
        return data;
    }

    static {
        SoftwareUtil.logger = Logger.getLogger(SoftwareUtil.class.getName());
    }
}
