package com.adventnet.servicedesk.asset.notification;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.cmdb.util.CMDBUtil;
import com.adventnet.servicedesk.common.util.CommonAssetUtil;
import com.adventnet.servicedesk.software.repository.SoftwareRepository;
import com.adventnet.servicedesk.software.util.SoftwareUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.logging.Level;
import java.util.logging.Logger;

public class NotificationServiceUtil {

    private Logger logger = Logger.getLogger(NotificationServiceUtil.class.getName());
    /**
     * Compared against SOFTWAREUSAGE to pick which usage counter moves; the match is exact and
     * case-sensitive.
     */
    private String frequentlyUsed = "Frequently";
    private String rarelyUsed = "Rarely";
    private String occasionallyUsed = "Occasionally";

    private void updateComplianceForSoftwareInstallation(Long softwareId, Long allocatedWorkstationId, Long allocatedLicenseId, Boolean isSuiteComponentInstallation, Row swUsageRow, boolean isInstalled) throws Exception {
        try {
            DataObject suiteDetails = CommonAssetUtil.getInstance().getSuiteDetails();

            if (isSuiteComponentInstallation != null && isSuiteComponentInstallation) {
                // For a suite component, the counts below are kept against the suite, so
                // softwareId is swapped for the suite's id before any compliance update.
                Criteria cri = new Criteria(Column.getColumn("SuiteSoftwares", "SOFTWAREID"), softwareId, 0);
                Row tmpRow = suiteDetails.getRow("SuiteSoftwares", cri);
                if (tmpRow != null) {
                    softwareId = (Long) tmpRow.get("SUITESOFTWAREID");

                    if (!isInstalled) {
                        List<Long> otherSuiteSoftwareIds = new SoftwareRepository().getSuiteComponentSoftwareIds(softwareId);
                        if (otherSuiteSoftwareIds != null && otherSuiteSoftwareIds.size() > 0) {
                            cri = new Criteria(Column.getColumn("SoftwareInfo", "SOFTWAREID"), otherSuiteSoftwareIds.toArray(), 8);
                            cri = cri.and(Column.getColumn("SoftwareInfo", "WORKSTATIONID"), allocatedWorkstationId, 0);
                            cri = cri.and(Column.getColumn("SoftwareInfo", "ISSUITEINSTALLATION"), Boolean.TRUE, 0);
                            DataObject tmpObj = ResourcesUtil.getInstance().getPersistenceLite().get("SoftwareInfo", cri);
                            if (tmpObj.containsTable("SoftwareInfo")) {
                                // With softwareId null, the compliance counts are skipped, but the
                                // allocated-license count from the block at the end still changes.
                                softwareId = null;//Making it as null, since the user has some other suite installations, which has this component installed
                            } else {
                                // The license id is looked up again for the suite on this
                                // workstation, replacing the one passed in, and is used for every
                                // later license update.
                                allocatedLicenseId = new SoftwareUtil().getAllocatedLicenseId(softwareId, allocatedWorkstationId);
                                cri = new Criteria(Column.getColumn("SoftwareInfo", "SOFTWAREID"), softwareId, 0);
                                cri = cri.and(Column.getColumn("SoftwareInfo", "WORKSTATIONID"), allocatedWorkstationId, 0);
                                DataObject dObj = ResourcesUtil.getInstance().getPersistenceLite().get("SoftwareInfo", cri);
                                if (dObj.containsTable("SoftwareInfo")) {
                                    Long ciid = (Long) dObj.getFirstRow("SoftwareInfo").get("CIID");
                                    ResourcesUtil.getInstance().getPersistenceLite().delete(cri);
                                    CMDBUtil.getInstance().deleteCI(ciid);//Deleting CI along with suite component software. // No I18N
                                } else {
                                    softwareId = null;//Already installation removed //No need to update same count again
                                }
                            }
                        }
                    }
                }
            } else if (!isInstalled) {
                // Uninstalling a suite itself removes the SoftwareInfo rows and CIs of its
                // components that were installed as part of a suite on this workstation.
                Criteria cri = new Criteria(Column.getColumn("SuiteSoftwares", "SUITESOFTWAREID"), softwareId, 0);
                Row tmpRow = suiteDetails.getRow("SuiteSoftwares", cri);
                if (tmpRow != null) {
                    List<Long> otherSuiteSoftwareIds = new SoftwareRepository().getSuiteComponentSoftwareIds(softwareId);
                    if (otherSuiteSoftwareIds != null && otherSuiteSoftwareIds.size() > 0) {
                        cri = new Criteria(Column.getColumn("SoftwareInfo", "SOFTWAREID"), otherSuiteSoftwareIds.toArray(), 8);
                        cri = cri.and(Column.getColumn("SoftwareInfo", "WORKSTATIONID"), allocatedWorkstationId, 0);
                        cri = cri.and(Column.getColumn("SoftwareInfo", "ISSUITEINSTALLATION"), Boolean.TRUE, 0);
                        DataObject dObj = ResourcesUtil.getInstance().getPersistenceLite().get("SoftwareInfo", cri);
                        if (dObj.containsTable("SoftwareInfo")) {
                            ResourcesUtil.getInstance().getPersistenceLite().delete(cri);
                            // The rows were read before the delete, so their CIIDs are still
                            // available here.
                            Iterator it = dObj.getRows("SoftwareInfo");
                            while (it.hasNext()) {
                                Long ciid = (Long) ((Row) it.next()).get("CIID");
                                CMDBUtil.getInstance().deleteCI(ciid);//Deleting CI along with suite component software. // No I18N
                            }
                        }
                    }
                }
            }

            if (softwareId != null) {
                Criteria cri = new Criteria(Column.getColumn("SWComplianceDetails", "SOFTWAREID"), softwareId, 0);
                DataObject dObj = ResourcesUtil.getInstance().getPersistenceLite().get("SWComplianceDetails", cri); // No I18N
                if (dObj.containsTable("SWComplianceDetails")) { // No I18N
                    Row row = dObj.getRow("SWComplianceDetails"); // No I18N
                    Long purchased = (Long) row.get("PURCHASED"); // No I18N
                    Long installed = (Long) row.get("INSTALLED"); // No I18N
                    Long allocated = (Long) row.get("ALLOCATED"); // No I18N
                    Long existingAvailable = (Long) row.get("AVAILABLE"); // just needed if downgrade software get's uninstalled
                    Long allocatedToOtherSW = (Long) row.get("ALLOCATEDTODOWNGRADESW"); // just for updating
                    Long frequentlyUsedCount = (Long) row.get("FREQUENTLYUSED");
                    Long rarelyUsedCount = (Long) row.get("RARELYUSED");
                    Long occasionallyUsedCount = (Long) row.get("OCCASIONALLYUSED");

                    // A usage value matching none of the three names, or a null one, leaves all
                    // usage counters unchanged.
                    if (swUsageRow != null) {
                        String swUsage = (String) swUsageRow.get("SOFTWAREUSAGE");
                        if (frequentlyUsed.equals(swUsage)) {
                            if (isInstalled) {
                                frequentlyUsedCount += 1;
                            } else if (frequentlyUsedCount > 0) {
                                frequentlyUsedCount -= 1;
                            }
                        } else if (occasionallyUsed.equals(swUsage)) {
                            if (isInstalled) {
                                occasionallyUsedCount += 1;
                            } else if (occasionallyUsedCount > 0) {
                                occasionallyUsedCount -= 1;
                            }
                        } else if (rarelyUsed.equals(swUsage)) {
                            if (isInstalled) {
                                rarelyUsedCount += 1;
                            } else if (rarelyUsedCount > 0) {
                                rarelyUsedCount -= 1;
                            }
                        }
                    }

                    if (isInstalled) {
                        installed += 1;
                    } else if (installed > 0) {
                        installed -= 1;
                    }
                    // ALLOCATED moves only when a license was allocated to this installation.
                    if (allocatedLicenseId != null && !isInstalled) {
                        if (allocated > 0) {
                            allocated -= 1;
                        }
                    } else if (allocatedLicenseId != null && isInstalled) {
                        allocated += 1;
                    }
                    //handling the available after downgrade software get's uninstalled
                    Long availableLicenses = null;
                    if (!isInstalled && allocatedLicenseId != null) {
                        DataObject tmpObj = getLicenseDetails(allocatedLicenseId);
                        if (tmpObj.containsTable("SoftwareLicenses")) {
                            // A downgrade license keeps AVAILABLE as is, while any other license
                            // frees one seat; for example 3 becomes 4.
                            if (((Boolean) tmpObj.getRow("SoftwareLicenses").get("ISDOWNGRADELICENSE"))) {
                                availableLicenses = existingAvailable;
                            } else {
                                availableLicenses = existingAvailable + 1;
                            }
                        }
                    }

                    updateSoftwareComplianceType(-1L, softwareId, purchased, installed, allocated, allocatedToOtherSW, frequentlyUsedCount, occasionallyUsedCount, rarelyUsedCount, availableLicenses);

                    if (allocatedWorkstationId != null) {
                        updateSiteComplianceForInstallChanges(softwareId, allocatedWorkstationId, allocatedLicenseId, swUsageRow, isInstalled);
                    }
                }
            }

            if (allocatedLicenseId != null) {
                // Stays -1 for an uninstall and becomes 1 for an install; the same delta goes to
                // the license and, for a downgrade license, to its base license.
                Long allocatedCount = -1L;
                if (isInstalled) {
                    allocatedCount = 1L;
                }
                updateAllocatedCount(allocatedLicenseId, allocatedCount);

                //Updating downgrade software available, if this installed/uninstalled software is a downgrade product
                DataObject dObject = getLicenseDetails(allocatedLicenseId);
                if (dObject.containsTable("SoftwareLicenses")) {
                    Long baseSoftwareId = null, baseLicenseId = null;
                    Boolean isDowngradeLicense = false, isUnlimitedInstallationAllowed = false;

                    Row licenseRow = dObject.getFirstRow("SoftwareLicenses"); // No I18N
                    isDowngradeLicense = (Boolean) licenseRow.get("ISDOWNGRADELICENSE"); // No I18N
                    // A null INSTALLATIONSCOUNT is read as unlimited installations.
                    if (licenseRow.get("INSTALLATIONSCOUNT") == null) { // No I18N
                        isUnlimitedInstallationAllowed = true;
                    }
                    if (isDowngradeLicense) {
                        DataObject baseSWDetails = getBaseLicenseForDowngrade(allocatedLicenseId);
                        if (baseSWDetails.containsTable("SoftwareLicenses")) { // No I18N
                            baseLicenseId = (Long) baseSWDetails.getFirstRow("SoftwareLicenses").get("RESOURCEID");
                        }
                        if (baseSWDetails.containsTable("ComponentDefinitionSoftware")) { // No I18N
                            baseSoftwareId = (Long) baseSWDetails.getFirstRow("ComponentDefinitionSoftware").get("SOFTWAREID"); // No I18N
                        }
                        // The base license is updated only when both its license id and its
                        // software id were found.
                        if (baseSoftwareId != null && baseLicenseId != null) {
                            updateComplianceDetails(getSiteId(allocatedWorkstationId), baseLicenseId, allocatedWorkstationId, baseSoftwareId, isUnlimitedInstallationAllowed, allocatedCount, Boolean.valueOf(false));
                        }
                    }
                }
            }

        } catch (Exception exp) {
            // Failures anywhere in this method are logged and not rethrown, so callers never see
            // an exception from it despite the throws clause.
            exp.printStackTrace();
            logger.log(Level.SEVERE, "Error while updating software compliance : " + exp.getMessage(), exp);
        }
    }

    public void handleSoftware(DataObject dObj) throws Exception {
        Iterator it = dObj.getRows("SoftwareList"); // No I18N
        Row row = null;
        DataObject tmpObj = ResourcesUtil.getInstance().getPersistenceLite().constructDataObject();
        // New compliance rows are collected in tmpObj and written in one add after the loop.
        while (it.hasNext()) {
            row = (Row) it.next();
            Long softwareId = (Long) row.get("SOFTWAREID"); // No I18N
            // operation index: 1 = added, 2 = updated, 3 = deleted
            if (row.getOperationIndex() == 1) {
                Row scrow = new Row("SWComplianceDetails");
                scrow.set("SOFTWAREID", softwareId);
                // When calculation is off for the type, the row is added without a compliance type
                // and the id is not cached.
                if (CommonAssetUtil.getInstance().isComplianceCalculationEnabledForType((Long) row.get("SOFTWARETYPEID"))) {
                    scrow.set("SWCOMPLIANCETYPEID", getCompliantId());
                    CommonAssetUtil.getInstance().addSoftwareIdToCache(softwareId);
                }

                tmpObj.addRow(scrow);
            } else if (row.getOperationIndex() == 2) {
                Long orginalTypeId = (Long) row.getOriginalValue("SOFTWARETYPEID"); // No I18N
                Long currentTypeId = (Long) row.get("SOFTWARETYPEID");

                // Counts are reset only when the software type actually changed; other updates
                // leave compliance untouched.
                if (!Objects.equals(orginalTypeId, currentTypeId)) {
                    // This one update object is reused for both passes, so the zeroed counts apply
                    // to every row it touches; only the criteria and SWCOMPLIANCETYPEID change
                    // between passes.
                    UpdateQuery update = new UpdateQueryImpl("SWComplianceDetails");
                    update.setUpdateColumn("PURCHASED", 0L);
                    update.setUpdateColumn("AVAILABLE", 0L);
                    update.setUpdateColumn("ALLOCATED", 0L);
                    update.setUpdateColumn("ALLOCATEDTODOWNGRADESW", 0L);
                    update.setUpdateColumn("CALCOUNT", 0L);
                    Criteria softwareCriteria = new Criteria(Column.getColumn("SWComplianceDetails", "SOFTWAREID"), (Object) softwareId, 0);
                    if (CommonAssetUtil.getInstance().isComplianceCalculationEnabledForType(currentTypeId)) {
                        // The first pass marks rows with INSTALLED equal to 0 as compliant; the
                        // second pass compares INSTALLED against 0 with operator 5 and marks the
                        // rows it matches as violated.
                        update.setCriteria(softwareCriteria.and(Column.getColumn("SWComplianceDetails", "INSTALLED"), (Object) 0, 0));
                        update.setUpdateColumn("SWCOMPLIANCETYPEID", getCompliantId());
                        ResourcesUtil.getInstance().getPersistenceLite().update(update);

                        update.setCriteria(softwareCriteria.and(Column.getColumn("SWComplianceDetails", "INSTALLED"), (Object) 0, 5));
                        update.setUpdateColumn("SWCOMPLIANCETYPEID", getViolatedId());
                        ResourcesUtil.getInstance().getPersistenceLite().update(update);
                        CommonAssetUtil.getInstance().addSoftwareIdToCache(softwareId);
                    } else {
                        // With calculation off, the type is cleared on every row of this software,
                        // whatever its INSTALLED value.
                        update.setCriteria(softwareCriteria);
                        update.setUpdateColumn("SWCOMPLIANCETYPEID", null);
                        ResourcesUtil.getInstance().getPersistenceLite().update(update);
                        CommonAssetUtil.getInstance().removeSoftwareIdFromCache(softwareId);
                    }

                    //Site compliance
                    update = new UpdateQueryImpl("SWComplianceBySite");
                    update.setUpdateColumn("TOTALSITELICENSES", 0L);
                    update.setUpdateColumn("ALLOCATED", 0L);
                    update.setUpdateColumn("ALLOCATEDTODOWNGRADESW", 0L);
                    update.setUpdateColumn("AVAILABLE", 0L);
                    update.setUpdateColumn("CALCOUNT", 0L);
                    softwareCriteria = new Criteria(Column.getColumn("SWComplianceBySite", "SOFTWAREID"), (Object) softwareId, 0);
                    if (CommonAssetUtil.getInstance().isComplianceCalculationEnabled(softwareId)) {
                        update.setCriteria(softwareCriteria.and(Column.getColumn("SWComplianceBySite", "INSTALLED"), (Object) 0, 0));
                        update.setUpdateColumn("SWCOMPLIANCETYPEID", getCompliantId());
                        ResourcesUtil.getInstance().getPersistenceLite().update(update);

                        update.setCriteria(softwareCriteria.and(Column.getColumn("SWComplianceBySite", "INSTALLED"), (Object) 0, 5));
                        update.setUpdateColumn("SWCOMPLIANCETYPEID", getViolatedId());
                        ResourcesUtil.getInstance().getPersistenceLite().update(update);
                    } else {
                        update.setCriteria(softwareCriteria);
                        update.setUpdateColumn("SWCOMPLIANCETYPEID", null);
                        ResourcesUtil.getInstance().getPersistenceLite().update(update);
                    }
                }
            } else if (row.getOperationIndex() == 3) {
                // A deleted software only needs its id dropped from the cache.
                logger.log(Level.FINE, "No need to do any action");
                CommonAssetUtil.getInstance().removeSoftwareIdFromCache(softwareId);
            }
        }
        // The add runs only when at least one row was added in this batch.
        if (tmpObj.containsTable("SWComplianceDetails")) {
            ResourcesUtil.getInstance().getPersistenceLite().add(tmpObj);
        }
    }

    /**
     * Return purchased CAL count for the software, at site level when a site is given, else globally.
     *
     * @return purchased CAL count, or null when a license has no CAL count.
     *
     */
    private Long getPurchasedCALLicenseCount(Long siteId, Long softwareId) throws Exception {
        SelectQuery sql = new SelectQueryImpl(Table.getTable("ClientAccessLicense"));
        String[] resId = {"RESOURCEID"};
        String[] licId = {"LICENSEID"};
        String[] compId = {"COMPONENTID"};

        Join join1 = new Join("ClientAccessLicense", "SoftwareLicenses", licId, resId, 1);
        sql.addJoin(join1);
        Join join2 = new Join("SoftwareLicenses", "Resources", resId, resId, 1);
        sql.addJoin(join2);
        Join join3 = new Join("Resources", "ComponentDefinitionSoftware", compId, compId, 1);
        sql.addJoin(join3);

        Criteria cri = new Criteria(Column.getColumn("ComponentDefinitionSoftware", "SOFTWAREID"), softwareId, 0);
        if (siteId != null) {
            Join join4 = new Join("Resources", "ResourceLocation", resId, resId, 1);
            sql.addJoin(join4);
            // Without a siteId, no location join or site filter is added and all licenses of the
            // software are counted.
            siteId = siteId == -1 ? null : siteId; // -1 is matched as a null site
            cri = cri.and(Column.getColumn("ResourceLocation", "SITEID"), siteId, 0);
        }
        sql.setCriteria(cri);
        sql.addSelectColumn(Column.getColumn("Resources", "RESOURCEID"));
        sql.addSelectColumn(Column.getColumn("SoftwareLicenses", "RESOURCEID"));
        sql.addSelectColumn(Column.getColumn("ClientAccessLicense", "LICENSEID"));
        sql.addSelectColumn(Column.getColumn("ClientAccessLicense", "NOOFCAL"));
        sql.addSelectColumn(Column.getColumn("ClientAccessLicense", "PROCESSORCOUNT"));

        DataObject dObj = ResourcesUtil.getInstance().getPersistenceLite().get(sql);
        // The presence check is on Resources, but the sum is read from ClientAccessLicense rows.
        if (dObj.containsTable("Resources")) { // No I18N
            Iterator it = dObj.getRows("ClientAccessLicense"); // No I18N
            Long purchased = 0L, calCount = null;
            while (it.hasNext()) {
                Row row = (Row) it.next();
                calCount = (Long) row.get("NOOFCAL");
                // One license without a CAL count makes the whole result null, even if others have
                // counts.
                if (calCount == null) {
                    return null;
                }
                // Sums the CAL counts of all matching licenses; licenses with 10 and 5 give 15.
                purchased += (Long) row.get("NOOFCAL");
            }
            return purchased;
        }
        // 0 means no matching license was found, as distinct from null, which means a license had
        // no CAL count.
        return 0L;
    }

    /**
     * Return purchased and available count of the component globally.
     *
     * @return Map which contains the purchased and available counts.
     *
     */
    private Map<String, Long> getPurchasedAndAvailableCount(Long componentId) throws Exception {
        // Passing null and false asks for the global figure rather than a site-level one.
        return getPurchasedAndAvailableCount(null, componentId, false);
    }

}
