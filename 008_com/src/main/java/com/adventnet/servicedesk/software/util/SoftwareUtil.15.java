package com.adventnet.servicedesk.software.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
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
import com.calvodex.servicedesk.utils.CommonUtil;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;

public class SoftwareUtil extends Repository {
    /**
     * This method returns the details of software
     */
    public Properties getSoftwareCount(Long softwareId, Long selectedSiteId) throws Exception {
        // Every branch below sets exactly one of AVAILABLE, AVAILABLE_DOWNGRADE or
        // AVAILABLE_COMPANYWIDE_LICENSES. They are tried in this order: the compliance AVAILABLE
        // count, then organization licenses, then downgrade licenses for the site, then downgrade
        // licenses for resources in no site.
        SelectQuery sqImpl = getSoftwareCompleteQuery(softwareId, selectedSiteId);
        DataObject dObj = DataAccessUtil.getInstance().get(sqImpl);
        Properties prop = new Properties();
        prop.put("ISREMOTESERVER", CommonAssetUtil.getInstance().isRemoteServer());
        if (!dObj.containsTable("SoftwareList")) {
            // From here on dObj holds the basic query result, so the suite, name, type, category
            // and attachment checks further down read that result instead.
            sqImpl = getSoftwareBasicQuery(softwareId);
            dObj = DataAccessUtil.getInstance().get(sqImpl);
            prop.put("COMPLIANCETYPE", "Compliant");
            prop.put("INSTALLED", 0L);
            prop.put("INSTALLATIONSCOUNT", 0L);
            Long organizationLicenseCount = getOrganizationLicenseCount(softwareId);
            if (organizationLicenseCount != 0L) {
                // A -1 organization count is copied into INSTALLATIONSCOUNT as well, the same -1
                // that getSoftwareBasicCount reports when any site row has a negative license
                // count.
                if (organizationLicenseCount == -1L) {
                    prop.put("INSTALLATIONSCOUNT", -1L);
                }
                prop.put("AVAILABLE_COMPANYWIDE_LICENSES", organizationLicenseCount);
            } else {
                Long availableDowngrades = getDowngradeLicenseCount(softwareId, selectedSiteId);
                // The second lookup with -2 happens only for users with the 'Resources not in any
                // site' role, and is skipped when -2 was already the selected site.
                if (ServiceDeskUtil.getInstance().isUserContainsRole("Resources not in any site") && availableDowngrades == 0 && selectedSiteId != -2L) {   //If user is belongs to 'Resources not in any site' role, the available downgrade licenses are counted here by considering the softwares installed in machines with clientsite = null too.
                    availableDowngrades = getDowngradeLicenseCount(softwareId, -2L);
                }
                if (availableDowngrades != 0L) {
                    if (availableDowngrades == -1L) {
                        prop.put("AVAILABLE_DOWNGRADE", -1L);
                    } else {
                        prop.put("AVAILABLE_DOWNGRADE", availableDowngrades);
                    }
                } else {
                    prop.put("AVAILABLE", 0L);
                }
            }
        } else {
            // Without a SWComplianceType table COMPLIANCETYPE is left unset on this path. A null
            // type is stored as "NA".
            if (dObj.containsTable("SWComplianceType")) {
                Row scomp = dObj.getFirstRow("SWComplianceType");
                String complianceType = (String) scomp.get("COMPLIANCETYPE");
                prop.put("COMPLIANCETYPE", complianceType == null ? "NA" : complianceType);
            }
            if (dObj.containsTable("SWComplianceDetails")) {
                Row swcomp = dObj.getFirstRow("SWComplianceDetails");
                prop.put("INSTALLED", swcomp.get("INSTALLED"));
                prop.put("INSTALLATIONSCOUNT", swcomp.get("PURCHASED"));
                if ((Long) swcomp.get("AVAILABLE") != 0L) {   //if available already calc license available return it
                    prop.put("AVAILABLE", swcomp.get("AVAILABLE"));
                } else { //else downgrade licenses available 
                    Long availableDowngrades = getDowngradeLicenseCount(softwareId, selectedSiteId);
                    // Unlike the role-gated lookups in the other branches, this fallback to -2
                    // runs for every user.
                    if (availableDowngrades == 0) {   //none found, so also count the downgrade licenses of machines with site = null
                        availableDowngrades = getDowngradeLicenseCount(softwareId, -2L);
                    }
                    if (availableDowngrades != 0L) {
                        if (availableDowngrades == -1L) {
                            prop.put("AVAILABLE_DOWNGRADE", -1L);
                        } else {
                            prop.put("AVAILABLE_DOWNGRADE", availableDowngrades);
                        }
                    } else {
                        prop.put("AVAILABLE", 0L);
                    }
                }
            } else if (dObj.containsTable("SWComplianceBySite")) {
                Row swcomp = dObj.getFirstRow("SWComplianceBySite");
                Long availableLicenses =  ((Long) swcomp.get("AVAILABLE")).longValue();
                // Under restricted access the first SWComplianceBySite row is not used. INSTALLED,
                // INSTALLATIONSCOUNT and availableLicenses are rebuilt by summing only the rows
                // the user's sites allow.
                if(!ServiceDeskUtil.getInstance().isRestrictedAccess()) {
                    prop.put("INSTALLED", swcomp.get("INSTALLED"));
                    prop.put("INSTALLATIONSCOUNT", swcomp.get("TOTALSITELICENSES"));
                }
                else {
                    Map data = getSoftwareBasicCount(softwareId, selectedSiteId);
                    prop.put("INSTALLED", data.get("INSTALLED"));
                    prop.put("INSTALLATIONSCOUNT", data.get("TOTALSITELICENSES"));
                    availableLicenses = (Long) data.get("AVAILABLE");
                }
                if (availableLicenses != 0L) {   //if available site based license count available return it
                    prop.put("AVAILABLE", availableLicenses);
                } else {    //else organization licenses available
                    Long organizationLicenseCount = getOrganizationLicenseCount(softwareId);
                    if (organizationLicenseCount != 0L) {
                        if (organizationLicenseCount == -1L) {
                            prop.put("INSTALLATIONSCOUNT", -1L);
                        }
                        prop.put("AVAILABLE_COMPANYWIDE_LICENSES", organizationLicenseCount);
                    } else {   //else downgrade license available
                        Long availableDowngrades = getDowngradeLicenseCount(softwareId, selectedSiteId);
                        if (availableDowngrades == 0) {   //none found, so also count the downgrade licenses of machines with site = null
                            availableDowngrades = getDowngradeLicenseCount(softwareId, -2L);
                        }
                        if (availableDowngrades != 0) {
                            if (availableDowngrades == -1L) {
                                prop.put("AVAILABLE_DOWNGRADE", -1L);
                            } else {
                                prop.put("AVAILABLE_DOWNGRADE", availableDowngrades);
                            }
                        } else {
                            prop.put("AVAILABLE", 0L);
                        }
                    }
                }
            } else {
                // With neither compliance table, installed and purchased counts are reported as 0
                // before the license fallbacks run.
                prop.put("INSTALLED", 0L);
                prop.put("INSTALLATIONSCOUNT", 0L);
                Long organizationLicenseCount = getOrganizationLicenseCount(softwareId);
                if (organizationLicenseCount != 0L) {
                    if (organizationLicenseCount == -1L) {
                        prop.put("INSTALLATIONSCOUNT", -1L);
                    }
                    prop.put("AVAILABLE_COMPANYWIDE_LICENSES", organizationLicenseCount);
                } else {
                    Long availableDowngrades = getDowngradeLicenseCount(softwareId, selectedSiteId);
                    if (ServiceDeskUtil.getInstance().isUserContainsRole("Resources not in any site") && availableDowngrades == 0 && selectedSiteId != -2L) {   //If user is belongs to 'Resources not in any site' role, the available downgrade licenses are counted here by considering the softwares installed in machines with clientsite = null too.
                        availableDowngrades = getDowngradeLicenseCount(softwareId, -2L);
                    }
                    if (availableDowngrades == 0L && availableDowngrades != -1L) {
                        prop.put("AVAILABLE", 0L);
                    } else if (availableDowngrades == -1L) {
                        prop.put("AVAILABLE_DOWNGRADE", -1L);
                    } else {
                        prop.put("AVAILABLE_DOWNGRADE", availableDowngrades);
                    }
                }
            }
        }
        prop.put("SOFTWAREID", softwareId);
        prop.put("ISSUITESOFTWARE", Boolean.FALSE);
        // When the software is itself a suite, its component rows come from a separate query;
        // otherwise it is checked for membership in a suite.
        if (dObj.containsTable("SuiteSoftwares")) {
            prop.put("ISSUITESOFTWARE", Boolean.TRUE);
            prop.put("SUITECOMPONENTSOFTWARES", getSuiteSoftwares(softwareId).getRows("SoftwareList"));
        } else {
            // ISSUITEMEMBER and the suite keys are set only when a suite id is found, and are left
            // absent otherwise.
            Long suiteId = getSuiteSoftwareId(softwareId);
            if (suiteId != null) {
                prop.put("ISSUITEMEMBER", Boolean.TRUE);
                prop.put("SUITENAME", CommonAssetUtil.getInstance().getSoftwareName(suiteId));
                prop.put("SUITEID", suiteId);
                prop.put("COMPONENTINSTALLEDCOUNT", getComponentSoftwareInstalledCount(softwareId, selectedSiteId));
            }
        }
        if (dObj.containsTable("SoftwareList")) {
            Row slist = (Row) dObj.getFirstRow("SoftwareList");
            prop.put("SOFTWARENAME", (String) slist.get("SOFTWARENAME"));
            if (dObj.containsTable("SoftwareManufacturer")) {
                Row manufacturerRow = (Row) dObj.getFirstRow("SoftwareManufacturer");
                prop.put("SWMANUFACTURERID", (Long) manufacturerRow.get("SWMANUFACTURERID"));
                prop.put("MANUFACTURERNAME", (String) manufacturerRow.get("NAME"));
                prop.put("LOGO", (String) manufacturerRow.get("LOGO"));
            }
            String description = (String) slist.get("DESCRIPTION");
            // A missing description is shown as "-".
            if (description == null) {
                description = "-";
            }
            prop.put("DESCRIPTION", description);
            // COST is added, formatted by the global number configuration, only when the
            // ServiceCatalog module is enabled.
            if (ServiceDeskUtil.getInstance().isModuleEnabled("ServiceCatalog")) {
                prop.put("COST", CommonUtil.getDoubleAsStringBasedOnGlobalConfig((Double) slist.get("COST")));
            }
        }
        if (dObj.containsTable("SoftwareType")) {
            Row stype = (Row) dObj.getFirstRow("SoftwareType");
            prop.put("SOFTWARETYPEID", stype.get("SOFTWARETYPEID"));
            prop.put("SOFTWARETYPE", stype.get("SOFTWARETYPE"));
        }
        if (dObj.containsTable("SoftwareCategory")) {
            Row scat = (Row) dObj.getFirstRow("SoftwareCategory");
            prop.put("SOFTWARECATEGORY", scat.get("SOFTWARECATEGORY"));
            prop.put("SOFTWARECATEGORYID", scat.get("SOFTWARECATEGORYID"));
        }

        // The presence of SoftwareAttachment only decides ISATTACHED; the attachment rows
        // themselves are loaded by a separate join query.
        if (dObj.containsTable("SoftwareAttachment")) {
            prop.put("SDeskAttachment", getSoftwareAttachments(softwareId).getRows("SDeskAttachment"));
            prop.put("ISATTACHED", Boolean.TRUE);
        } else {
            prop.put("ISATTACHED", Boolean.FALSE);
        }
        prop.put("LICENCEDCOUNT", getLicensedInstallationsCount(softwareId, selectedSiteId));
        prop.put("ISRESTRICTEDACCESS", ServiceDeskUtil.getInstance().isRestrictedAccess());
        return prop;
    }

    /**
     * Sums the SWComplianceBySite rows for the software over the requested sites. siteId is
     * compared unboxed, so it must be non-null.
     */
    private Map getSoftwareBasicCount(Long softwareId, Long siteId) throws Exception {
        SelectQuery sql = new SelectQueryImpl(Table.getTable("SWComplianceBySite"));
        sql.addSelectColumn(Column.getColumn("SWComplianceBySite", "SWCOMPID"));
        sql.addSelectColumn(Column.getColumn("SWComplianceBySite", "TOTALSITELICENSES"));
        sql.addSelectColumn(Column.getColumn("SWComplianceBySite", "INSTALLED"));
        sql.addSelectColumn(Column.getColumn("SWComplianceBySite", "AVAILABLE"));
        Criteria criteria = new Criteria(Column.getColumn("SWComplianceBySite", "SOFTWAREID"), softwareId, 0);
        // Zero or any negative id other than -2 means all sites of the user. If the user has no
        // sites and lacks the role, no site filter is added at all.
        if(siteId <= 0 && siteId != -2L) { // all sites of the user
            Map siteDetails = ServiceDeskUtil.getInstance().getUserSites(ServiceDeskUtil.getInstance().getUserId());
            if(siteDetails != null && siteDetails.size() > 0) {
                ArrayList userSites = new ArrayList(siteDetails.size());
                Iterator it = siteDetails.keySet().iterator();
                while(it.hasNext()) {
                    userSites.add(it.next());
                }
                Criteria criTemp = new Criteria(Column.getColumn("SWComplianceBySite", "SITEID"), userSites.toArray(), 8);
                if (ServiceDeskUtil.getInstance().isUserContainsRole("Resources not in any site")) {
                    criTemp = criTemp.or(Column.getColumn("SWComplianceBySite", "SITEID"), null, 0);
                }
                criteria = criteria.and(criTemp);
            } 
            else {
                if (ServiceDeskUtil.getInstance().isUserContainsRole("Resources not in any site")) {
                    criteria = criteria.and(Column.getColumn("SWComplianceBySite", "SITEID"), null, 0);
                }
            }
        }
        else {
            // -2 selects the rows whose SITEID is null; any positive id selects that one site.
            criteria = criteria.and(Column.getColumn("SWComplianceBySite", "SITEID"), (siteId == -2L ? null : siteId), 0);
        }
        sql.setCriteria(criteria);
        DataObject dObj = DataAccessUtil.getInstance().get(sql);
        Boolean isUnlimitedLicenseAvailable = Boolean.FALSE;
        Long purchased = 0L;
        Long installed = 0L;
        Long available = 0L;
        Long purchasedCount;
        // A negative TOTALSITELICENSES on any row makes the total -1 and forces AVAILABLE to 0.
        // For example, rows (licenses 5, installed 3, available 2) and (-1, 2, 0) give INSTALLED
        // 5, TOTALSITELICENSES -1, AVAILABLE 0. Rows (5, 3, 2) and (10, 4, 6) give 5+10=15
        // licenses, 3+4=7 installed and 2+6=8 available.
        if(dObj.containsTable("SWComplianceBySite")) {
            Row row = null;
            Iterator it = dObj.getRows("SWComplianceBySite");
            while(it.hasNext()) {
                row = (Row) it.next();
                purchasedCount = (Long) row.get("TOTALSITELICENSES");
                installed += (Long) row.get("INSTALLED");
                if(purchasedCount < 0) {
                    isUnlimitedLicenseAvailable = Boolean.TRUE;
                }
                else {
                    purchased += purchasedCount;
                }
                available += (Long) row.get("AVAILABLE");
            }
            if (isUnlimitedLicenseAvailable) {
                available = 0L;
            }
        }
        Map data = new LinkedHashMap();
        data.put("INSTALLED", installed);
        if(isUnlimitedLicenseAvailable) {
            data.put("TOTALSITELICENSES", -1L);
        }
        else {
            data.put("TOTALSITELICENSES", (Long) purchased);
        }
        data.put("AVAILABLE", available);
        return data;
    }

    /**
     * Returns the SDeskAttachment rows linked to the software through SoftwareAttachment on
     * ATTACHMENTID.
     */
    private DataObject getSoftwareAttachments(Long softwareId) throws Exception {
        SelectQuery sql = new SelectQueryImpl(Table.getTable("SoftwareAttachment"));
        sql.addSelectColumn(Column.getColumn("SDeskAttachment", "ATTACHMENTID"));
        sql.addSelectColumn(Column.getColumn("SDeskAttachment", "ATTACHMENTNAME"));
        sql.addSelectColumn(Column.getColumn("SDeskAttachment", "ATTACHMENTSIZE"));
        sql.addSelectColumn(Column.getColumn("SDeskAttachment", "ATTACHMENTKEY"));
        String[] attachId = {"ATTACHMENTID"};
        Join join = new Join("SoftwareAttachment", "SDeskAttachment", attachId, attachId, 1);
        sql.addJoin(join);
        Criteria attachCri = new Criteria(Column.getColumn("SoftwareAttachment", "SOFTWAREID"), softwareId, 0);
        sql.setCriteria(attachCri);
        DataObject dObject = (DataObject) DataAccessUtil.getInstance().get(sql);
        return dObject;
    }

    public Long getLicensedInstallationsCount(Long softwareId, Long siteId) throws Exception {
        SelectQuery sql = new SelectQueryImpl(Table.getTable("SoftwareInfo"));
        sql.addSelectColumn(Column.getColumn("SoftwareInfo", "SOFTWAREINFOID"));
        Criteria criteria = new Criteria(Column.getColumn("SoftwareInfo", "SOFTWAREID"), softwareId, 0);
        // Only SoftwareInfo rows whose LICENSEID meets this null criterion are counted as licensed
        // installations.
        criteria = criteria.and(Column.getColumn("SoftwareInfo", "LICENSEID"), null, 1);
        // Under restricted access the site tables are always joined. A null id, or one that is not
        // positive, -1 or -2, then adds no site filter.
        if (ServiceDeskUtil.getInstance().isRestrictedAccess()) { // restricted site access
            ServiceDeskUtil.getInstance().addSiteTables(sql, "WORKSTATIONID", "SoftwareInfo");
            if (siteId != null && siteId > 0) { // a specific site
                criteria = criteria.and(Column.getColumn("ResourceLocation", "SITEID"), siteId, 0);
            } else if (siteId != null && siteId == -2) { // resources not in any site
                criteria = criteria.and(Column.getColumn("ResourceLocation", "SITEID"), null, 0);
            } else if (siteId != null && siteId == -1) { // All sites
                Map siteDetails = ServiceDeskUtil.getInstance().getUserSites(ServiceDeskUtil.getInstance().getUserId());
                if (siteDetails != null && siteDetails.size() > 0) {
                    ArrayList userSites = new ArrayList(siteDetails.size());
                    Iterator it = siteDetails.keySet().iterator();
                    while (it.hasNext()) {
                        userSites.add(it.next());
                    }
                    Criteria criTemp = new Criteria(Column.getColumn("ResourceLocation", "SITEID"), userSites.toArray(), 8);
                    if (ServiceDeskUtil.getInstance().isUserContainsRole("Resources not in any site")) {
                        criTemp = criTemp.or(Column.getColumn("ResourceLocation", "SITEID"), null, 0);
                    }
                    criteria = criteria.and(criTemp);
                } else {
                    if (ServiceDeskUtil.getInstance().isUserContainsRole("Resources not in any site")) {
                        criteria = criteria.and(Column.getColumn("ResourceLocation", "SITEID"), null, 0);
                    }
                }
            }
        } else {
            // Without restricted access, a null id, -1 or any other non-positive id except -2
            // skips the site join and counts installations across the whole organization.
            if (siteId != null && siteId > 0) {
                ServiceDeskUtil.getInstance().addSiteTables(sql, "WORKSTATIONID", "SoftwareInfo");
                criteria = criteria.and(Column.getColumn("ResourceLocation", "SITEID"), siteId, 0);
            } else if (siteId != null && siteId == -2) {
                ServiceDeskUtil.getInstance().addSiteTables(sql, "WORKSTATIONID", "SoftwareInfo");
                criteria = criteria.and(Column.getColumn("ResourceLocation", "SITEID"), null, 0);
            }
        }
        sql.setCriteria(criteria);
        DataObject dObj = DataAccessUtil.getInstance().get(sql);
        if (dObj.containsTable("SoftwareInfo")) {
            // The count is the number of SoftwareInfo rows returned; no rows gives 0.
            return new Long(dObj.size("SoftwareInfo"));
        }
        return 0L;
    }

    /**
     * Adds one SOFTWAREID per matching SoftwareInfo row, so a software installed several times
     * appears several times in the list.
     */
    public ArrayList getLicensedSoftwares(Long componentId) throws Exception {
        ArrayList list = new ArrayList();
        SelectQuery sql = new SelectQueryImpl(Table.getTable("ComponentDefinitionSoftware"));
        sql.addSelectColumn(Column.getColumn("ComponentDefinitionSoftware", "COMPONENTID"));
        sql.addSelectColumn(Column.getColumn("SoftwareInfo", "SOFTWAREINFOID"));
        sql.addSelectColumn(Column.getColumn("SoftwareInfo", "SOFTWAREID"));
        String[] swId = {"SOFTWAREID"};
        Join sgm = new Join("ComponentDefinitionSoftware", "SoftwareList", swId, swId, 1);
        sql.addJoin(sgm);
        Join sinf = new Join("SoftwareList", "SoftwareInfo", swId, swId, 1);
        sql.addJoin(sinf);
        Criteria cri = new Criteria(Column.getColumn("SoftwareInfo", "LICENSEID"), null, 1);
        cri = cri.and(Column.getColumn("ComponentDefinitionSoftware", "COMPONENTID"), componentId, 0);
        sql.setCriteria(cri);
        DataObject dObj = DataAccessUtil.getInstance().get(sql);
        if (dObj.containsTable("SoftwareInfo")) {
            Iterator it = dObj.getRows("SoftwareInfo");
            while (it.hasNext()) {
                list.add((Long) ((Row) it.next()).get("SOFTWAREID"));
            }
        }
        return list;
    }

    /**
     * This method calls the method to return the CAL information of software.
     */
    public Properties getCALInformation(Long softwareId, Long selectedSiteId) throws Exception {
        // Delegates with null as the third argument.
        return getCALInformation(softwareId, selectedSiteId, null);
    }
}
