package com.adventnet.servicedesk.software.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.framework.repository.Repository;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Builds select queries that read one software entry along with its manufacturer, type, category,
 * suite, attachment and license compliance data.
 */
public class SoftwareUtil extends Repository {

    /**
     * Returns a grouped query for one software, with license figures either totalled or per site
     * depending on access mode and the site chosen. selectedSiteId: null, 0 or -1 mean all sites,
     * -2 means no site, and a positive value means that site.
     */
    private SelectQuery getSoftwareCompleteQuery(Long softwareId, Long selectedSiteId) throws Exception {

        Table tb = Table.getTable("SoftwareList");
        SelectQueryImpl sqImpl = new SelectQueryImpl(tb);
        Range range = new Range(1, 0);

        sqImpl.setRange(range);

        ServiceDeskUtil sutil = ServiceDeskUtil.getInstance();

        // Every column is wrapped in MAX and grouped by SOFTWAREID so the one-to-many joins
        // (suites, attachments, site rows) fold into a single row per software. Each MAX is taken
        // on its own, so two values in the result can come from different joined rows.
        sqImpl.addSelectColumn(sutil.addMaxAggregateFunction(Column.getColumn("SoftwareList", "SOFTWAREID")));
        sqImpl.addSelectColumn(sutil.addMaxAggregateFunction(Column.getColumn("SoftwareList", "SOFTWARENAME")));
        sqImpl.addSelectColumn(sutil.addMaxAggregateFunction(Column.getColumn("SoftwareList", "DESCRIPTION")));
        // COST is present only when ServiceCatalog is enabled. Every later column shifts by one
        // position, so code reading results by index must check the same flag.
        if (ServiceDeskUtil.getInstance().isModuleEnabled("ServiceCatalog")) {
            sqImpl.addSelectColumn(sutil.addMaxAggregateFunction(Column.getColumn("SoftwareList", "COST")));
        }
        sqImpl.addSelectColumn(sutil.addMaxAggregateFunction(Column.getColumn("SoftwareManufacturer", "SWMANUFACTURERID")));
        sqImpl.addSelectColumn(sutil.addMaxAggregateFunction(Column.getColumn("SoftwareManufacturer", "NAME")));
        sqImpl.addSelectColumn(sutil.addMaxAggregateFunction(Column.getColumn("SoftwareManufacturer", "LOGO")));
        sqImpl.addSelectColumn(sutil.addMaxAggregateFunction(Column.getColumn("SoftwareType", "SOFTWARETYPEID")));


        sqImpl.addSelectColumn(sutil.addMaxAggregateFunction(Column.getColumn("SoftwareType", "SOFTWARETYPE")));
        sqImpl.addSelectColumn(sutil.addMaxAggregateFunction(Column.getColumn("SWComplianceType", "COMPLIANCETYPE")));
        sqImpl.addSelectColumn(sutil.addMaxAggregateFunction(Column.getColumn("SWComplianceType", "SWCOMPLIANCETYPEID")));
        sqImpl.addSelectColumn(sutil.addMaxAggregateFunction(Column.getColumn("SoftwareCategory", "SOFTWARECATEGORYID")));
        sqImpl.addSelectColumn(sutil.addMaxAggregateFunction(Column.getColumn("SoftwareCategory", "SOFTWARECATEGORY")));
        sqImpl.addSelectColumn(sutil.addMaxAggregateFunction(Column.getColumn("SuiteSoftwares", "SWSUITEID")));
        sqImpl.addSelectColumn(sutil.addMaxAggregateFunction(Column.getColumn("SoftwareAttachment", "ATTACHMENTID")));
        //License by Site condition
        if ((!ServiceDeskUtil.getInstance().isRestrictedAccess()) && (selectedSiteId == null || selectedSiteId == -1L || selectedSiteId == 0L)) {
            sqImpl.addSelectColumn(sutil.addMaxAggregateFunction(Column.getColumn("SWComplianceDetails", "SOFTWAREID")));
            sqImpl.addSelectColumn(sutil.addMaxAggregateFunction(Column.getColumn("SWComplianceDetails", "INSTALLED")));
            sqImpl.addSelectColumn(sutil.addMaxAggregateFunction(Column.getColumn("SWComplianceDetails", "PURCHASED")));
            sqImpl.addSelectColumn(sutil.addMaxAggregateFunction(Column.getColumn("SWComplianceDetails", "ALLOCATEDTODOWNGRADESW")));
            sqImpl.addSelectColumn(sutil.addMaxAggregateFunction(Column.getColumn("SWComplianceDetails", "ALLOCATED")));
            sqImpl.addSelectColumn(sutil.addMaxAggregateFunction(Column.getColumn("SWComplianceDetails", "AVAILABLE")));
            sqImpl.addSelectColumn(sutil.addMaxAggregateFunction(Column.getColumn("SWComplianceDetails", "FREQUENTLYUSED")));
            sqImpl.addSelectColumn(sutil.addMaxAggregateFunction(Column.getColumn("SWComplianceDetails", "RARELYUSED")));
            sqImpl.addSelectColumn(sutil.addMaxAggregateFunction(Column.getColumn("SWComplianceDetails", "OCCASIONALLYUSED")));
            sqImpl.addSelectColumn(sutil.addMaxAggregateFunction(Column.getColumn("SWComplianceDetails", "CALCOUNT")));
            sqImpl.addSelectColumn(sutil.addMaxAggregateFunction(Column.getColumn("SWComplianceDetails", "SWCOMPLIANCETYPEID")));
        } else {
            sqImpl.addSelectColumn(sutil.addMaxAggregateFunction(Column.getColumn("SWComplianceBySite", "SWCOMPID")));
            sqImpl.addSelectColumn(sutil.addMaxAggregateFunction(Column.getColumn("SWComplianceBySite", "SITEID")));
            sqImpl.addSelectColumn(sutil.addMaxAggregateFunction(Column.getColumn("SWComplianceBySite", "SOFTWAREID")));
            sqImpl.addSelectColumn(sutil.addMaxAggregateFunction(Column.getColumn("SWComplianceBySite", "INSTALLED")));
            sqImpl.addSelectColumn(sutil.addMaxAggregateFunction(Column.getColumn("SWComplianceBySite", "TOTALSITELICENSES")));
            sqImpl.addSelectColumn(sutil.addMaxAggregateFunction(Column.getColumn("SWComplianceBySite", "ALLOCATEDTODOWNGRADESW")));
            sqImpl.addSelectColumn(sutil.addMaxAggregateFunction(Column.getColumn("SWComplianceBySite", "ALLOCATED")));
            sqImpl.addSelectColumn(sutil.addMaxAggregateFunction(Column.getColumn("SWComplianceBySite", "AVAILABLE")));
            sqImpl.addSelectColumn(sutil.addMaxAggregateFunction(Column.getColumn("SWComplianceBySite", "FREQUENTLYUSED")));
            sqImpl.addSelectColumn(sutil.addMaxAggregateFunction(Column.getColumn("SWComplianceBySite", "RARELYUSED")));
            sqImpl.addSelectColumn(sutil.addMaxAggregateFunction(Column.getColumn("SWComplianceBySite", "OCCASIONALLYUSED")));
            sqImpl.addSelectColumn(sutil.addMaxAggregateFunction(Column.getColumn("SWComplianceBySite", "CALCOUNT")));
            sqImpl.addSelectColumn(sutil.addMaxAggregateFunction(Column.getColumn("SWComplianceBySite", "SWCOMPLIANCETYPEID")));
        }
        String[] baseTableColumns;
        String[] swId = {"SOFTWAREID"};
        String[] suiteSoftwareId = {"SUITESOFTWAREID"};
        Join j1_ext = new Join("SoftwareList", "SuiteSoftwares", swId, suiteSoftwareId, 1);
        sqImpl.addJoin(j1_ext);
        String[] componentId = {"COMPONENTID"};
        String[] resourceId = {"RESOURCEID"};
        baseTableColumns = new String[]{"SOFTWARETYPEID"};
        //Softwaretypeid join
        Join j2 = new Join("SoftwareList", "SoftwareType", baseTableColumns, baseTableColumns, 1);
        sqImpl.addJoin(j2);
        String[] swCategoryId = {"SOFTWARECATEGORYID"};
        Join j20 = new Join("SoftwareList", "SoftwareCategory", swCategoryId, swCategoryId, 1);
        sqImpl.addJoin(j20);
        Join softattach = new Join("SoftwareList", "SoftwareAttachment", swId, swId, 1);
        sqImpl.addJoin(softattach);
        //License by Site condition
        if ((!ServiceDeskUtil.getInstance().isRestrictedAccess()) && (selectedSiteId == null || selectedSiteId == -1L || selectedSiteId == 0L)) {
            Join j6 = new Join("SoftwareList", "SWComplianceDetails", swId, swId, 1);
            sqImpl.addJoin(j6);
            baseTableColumns = new String[]{"SWCOMPLIANCETYPEID"};
            // The join to SWComplianceType hangs off the compliance table joined just above and
            // needs that table to be in the query.
            Join join7 = new Join("SWComplianceDetails", "SWComplianceType", baseTableColumns, baseTableColumns, 1);
            sqImpl.addJoin(join7);
        } else {
            Join j6 = new Join("SoftwareList", "SWComplianceBySite", swId, swId, 1);
            sqImpl.addJoin(j6);
            baseTableColumns = new String[]{"SWCOMPLIANCETYPEID"};
            Join join7 = new Join("SWComplianceBySite", "SWComplianceType", baseTableColumns, baseTableColumns, 1);
            sqImpl.addJoin(join7);
        }
        baseTableColumns = new String[]{"SWMANUFACTURERID"};
        Join join8 = new Join("SoftwareList", "SoftwareManufacturer", baseTableColumns, baseTableColumns, 1);
        sqImpl.addJoin(join8);
        Criteria criteria = new Criteria(Column.getColumn("SoftwareList", "SOFTWAREID"), softwareId, 0);

        //License by Site condition
        if (ServiceDeskUtil.getInstance().isRestrictedAccess()) {
            // Restricted access always joins SWComplianceBySite. A null or 0 site adds no site
            // filter here; -1 narrows to the current user's sites.
            if (selectedSiteId != null && selectedSiteId > 0L) {
                criteria = criteria.and(Column.getColumn("SWComplianceBySite", "SITEID"), selectedSiteId, 0);
            } else if (selectedSiteId != null && selectedSiteId == -2L) {
                criteria = criteria.and(Column.getColumn("SWComplianceBySite", "SITEID"), null, 0);
            } else if (selectedSiteId != null && selectedSiteId == -1L) {

                Map siteDetails = ServiceDeskUtil.getInstance().getUserSites(ServiceDeskUtil.getInstance().getUserId());

                if (siteDetails != null && siteDetails.size() > 0) {
                    List userSites = new ArrayList(siteDetails.size());
                    for (Iterator it = siteDetails.keySet().iterator(); it.hasNext(); ) {
                        userSites.add(it.next());
                    }
                    // The keys of the user's site map are the site IDs matched against
                    // SWComplianceBySite.SITEID.
                    Criteria criTemp = new Criteria(Column.getColumn("SWComplianceBySite", "SITEID"), userSites.toArray(), 8);

                    // Holders of this role also see compliance rows that belong to no site, so
                    // null SITEID is OR-ed with the user's sites.
                    if (ServiceDeskUtil.getInstance().isUserContainsRole("Resources not in any site")) {
                        criTemp = criTemp.or(Column.getColumn("SWComplianceBySite", "SITEID"), null, 0);
                    }
                    criteria = criteria.and(criTemp);
                } else if (ServiceDeskUtil.getInstance().isUserContainsRole("Resources not in any site")) {
                    criteria = criteria.and(Column.getColumn("SWComplianceBySite", "SITEID"), null, 0);
                }
            }
        } else {
            // Without restricted access, only a positive site or -2 reaches the SWComplianceBySite
            // join. Null, 0 and -1 use SWComplianceDetails and need no site filter.
            if (selectedSiteId != null && selectedSiteId > 0L) {
                criteria = criteria.and(Column.getColumn("SWComplianceBySite", "SITEID"), selectedSiteId, 0);
            } else if (selectedSiteId != null && selectedSiteId == -2L) {
                criteria = criteria.and(Column.getColumn("SWComplianceBySite", "SITEID"), null, 0);
            }
        }
        sqImpl.setCriteria(criteria);
        // Grouping by SOFTWAREID alone works only because every selected column is an aggregate.
        List list = new ArrayList(1);
        list.add(Column.getColumn("SoftwareList", "SOFTWAREID"));
        GroupByClause gbc = new GroupByClause(list);
        sqImpl.setGroupByClause(gbc);
        return sqImpl;
    }

    /**
     * Returns an ungrouped query for one software, using SWComplianceDetails with no site filter.
     * Because nothing is aggregated, several suites or attachments give one row per combination.
     */
    private SelectQuery getSoftwareBasicQuery(Long softwareId) throws Exception {

        SelectQuery sqImpl = new SelectQueryImpl(Table.getTable("SoftwareList"));

        sqImpl.addSelectColumn(Column.getColumn("SoftwareList", "SOFTWAREID"));
        sqImpl.addSelectColumn(Column.getColumn("SoftwareList", "SOFTWARENAME"));
        sqImpl.addSelectColumn(Column.getColumn("SoftwareList", "DESCRIPTION"));
        if (ServiceDeskUtil.getInstance().isModuleEnabled("ServiceCatalog")) {
            sqImpl.addSelectColumn(Column.getColumn("SoftwareList", "COST"));
        }
        sqImpl.addSelectColumn(Column.getColumn("SoftwareManufacturer", "SWMANUFACTURERID"));
        sqImpl.addSelectColumn(Column.getColumn("SoftwareManufacturer", "NAME"));
        sqImpl.addSelectColumn(Column.getColumn("SoftwareManufacturer", "LOGO"));
        sqImpl.addSelectColumn(Column.getColumn("SoftwareType", "SOFTWARETYPEID"));
        sqImpl.addSelectColumn(Column.getColumn("SoftwareType", "SOFTWARETYPE"));
        sqImpl.addSelectColumn(Column.getColumn("SoftwareCategory", "SOFTWARECATEGORYID"));
        sqImpl.addSelectColumn(Column.getColumn("SoftwareCategory", "SOFTWARECATEGORY"));
        sqImpl.addSelectColumn(Column.getColumn("SuiteSoftwares", "SWSUITEID"));

        sqImpl.addSelectColumn(Column.getColumn("SWComplianceType", "COMPLIANCETYPE"));
        sqImpl.addSelectColumn(Column.getColumn("SWComplianceType", "SWCOMPLIANCETYPEID"));
        // Every column of SWComplianceDetails is read here, while the grouped query lists its
        // columns one by one.
        sqImpl.addSelectColumn(Column.getColumn("SWComplianceDetails", "*"));
        sqImpl.addSelectColumn(Column.getColumn("SoftwareAttachment", "ATTACHMENTID"));
        String[] baseTableColumns;

        String[] swId = {"SOFTWAREID"};
        String[] suiteSoftwareId = {"SUITESOFTWAREID"};
        Join j1_ext = new Join("SoftwareList", "SuiteSoftwares", swId, suiteSoftwareId, 1);
        sqImpl.addJoin(j1_ext);
        baseTableColumns = new String[]{"SOFTWARETYPEID"};
        Join j2 = new Join("SoftwareList", "SoftwareType", baseTableColumns, baseTableColumns, 1);
        sqImpl.addJoin(j2);
        String[] swCategoryId = {"SOFTWARECATEGORYID"};
        Join j20 = new Join("SoftwareList", "SoftwareCategory", swCategoryId, swCategoryId, 1);
        sqImpl.addJoin(j20);

        baseTableColumns = new String[]{"SWMANUFACTURERID"};
        Join join8 = new Join("SoftwareList", "SoftwareManufacturer", baseTableColumns, baseTableColumns, 1);
        sqImpl.addJoin(join8);
        Join swComp = new Join("SoftwareList", "SWComplianceDetails", swId, swId, 1);
        sqImpl.addJoin(swComp);
        String[] swCompTypeId = {"SWCOMPLIANCETYPEID"};
        Join swCompType = new Join("SWComplianceDetails", "SWComplianceType", swCompTypeId, swCompTypeId, 1);
        sqImpl.addJoin(swCompType);
        Join softattach = new Join("SoftwareList", "SoftwareAttachment", swId, swId, 1);
        sqImpl.addJoin(softattach);

        Criteria criteria = new Criteria(Column.getColumn("SoftwareList", "SOFTWAREID"), softwareId, 0);
        sqImpl.setCriteria(criteria);
        return sqImpl;
    }
}
