package com.adventnet.servicedesk.asset.notification;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.ActionInfo;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.asset.util.AssetUtil;
import com.adventnet.servicedesk.software.core.SoftwareLicenseFactory;
import com.adventnet.servicedesk.software.util.ComplianceCalculationUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Keeps per-site software compliance in step when an asset's site changes.
 */
public class NotificationServiceUtil {

    private Logger logger = Logger.getLogger(NotificationServiceUtil.class.getName());

    /**
     * Scans the DataObject's operations for ResourceLocation rows and updates per-site compliance
     * for workstations and standard licenses. Other tables and other asset kinds are ignored.
     */
    public void updateSiteChanges(DataObject dObj) {
        try {
            List operations = dObj.getOperations();
            for (Object obj : operations) {
                ActionInfo actinfo = (ActionInfo) obj;
                Row involvedRow = actinfo.getValue();
                //Only site changes of active computers are handled
                if ("ResourceLocation".equals(involvedRow.getOriginalTableName()) && isActiveComputer((Long) involvedRow.get("RESOURCEID"))) {
                    Long assetId = (Long) involvedRow.get("RESOURCEID");
                    Long newSiteId = (Long) involvedRow.get("SITEID");
                    Long oldSiteId = (Long) involvedRow.getOriginalValue("SITEID");
                    // A computer is checked as a workstation first. The license query runs only
                    // for non-workstations.
                    boolean isWorkstation = AssetUtil.getInstance().isWorkstation(assetId);
                    boolean isStandardSoftwareLicense = false;
                    if (!isWorkstation) {
                        isStandardSoftwareLicense = isStandardLicense(assetId);
                    }
                    if (isWorkstation) {
                        if (involvedRow.getOperationIndex() == 1) { //--Insert Row
                            // An insert with no site is skipped. Update and delete pass a null
                            // site through, and the update methods treat it as "no site".
                            if (newSiteId == null) { // a Computer has no site associated with it.
                                logger.log(Level.FINE, "No need to do any action");
                                continue;
                            } else {
                                updateComplianceForWorkstationSiteChanges(assetId, newSiteId, null);
                            }
                        } else if (involvedRow.getOperationIndex() == 2) {//--Update Row
                            updateComplianceForWorkstationSiteChanges(assetId, newSiteId, oldSiteId);
                        } else if (involvedRow.getOperationIndex() == 3) {//--Delete Row
                            updateComplianceForWorkstationSiteChanges(assetId, null, oldSiteId);
                        }
                    } else if (isStandardSoftwareLicense) {
                        if (involvedRow.getOperationIndex() == 1) { //--Insert Row
                            if (newSiteId == null) { // a license has no site associated with it.
                                logger.log(Level.FINE, "No need to do any action");
                                continue;
                            } else {
                                updateComplianceForLicenseSiteChanges(assetId, newSiteId, null);
                            }
                        } else if (involvedRow.getOperationIndex() == 2) {//--Update Row
                            updateComplianceForLicenseSiteChanges(assetId, newSiteId, oldSiteId);
                        } else if (involvedRow.getOperationIndex() == 3) {//--Delete Row
                            updateComplianceForLicenseSiteChanges(assetId, null, oldSiteId);
                        }
                    }
                }
            }
        } catch (Exception exp) {
            // Errors are logged and not rethrown. Operations handled before the failure stay
            // applied, and the rest of the list is skipped.
            logger.log(Level.SEVERE, "Error while updating compliance type - updateSiteChanges() : " + exp.getMessage(), exp);
        }
    }

    /**
     * True only for a SoftwareLicenses row with this id that is not a downgrade license. Downgrade
     * licenses and any other asset give false, so their site changes are ignored.
     */
    private boolean isStandardLicense(Long licenseId) throws Exception {
        SelectQuery query = new SelectQueryImpl(Table.getTable("SoftwareLicenses"));
        query.addSelectColumn(Column.getColumn("SoftwareLicenses", "RESOURCEID"));
        Criteria criteria = new Criteria(Column.getColumn("SoftwareLicenses", "RESOURCEID"), licenseId, 0);
        criteria = criteria.and(Column.getColumn("SoftwareLicenses", "ISDOWNGRADELICENSE"), Boolean.FALSE, 0);
        query.setCriteria(criteria);
        DataObject dObject = ResourcesUtil.getInstance().getPersistenceLite().get(query);
        if (dObject.containsTable("SoftwareLicenses")) {
            return true;
        }
        return false;
    }

    /**
     * Loads the license with its software definition. The result has no SoftwareLicenses table
     * when the id is not a license.
     */
    private DataObject getSoftwareLicenseDetails(Long licenseId) throws Exception {
        SelectQuery sql = new SelectQueryImpl(Table.getTable("SoftwareLicenses"));

        String[] resId = {"RESOURCEID"};
        Join res = new Join("SoftwareLicenses", "Resources", resId, resId, 1);
        sql.addJoin(res);

        String[] compId = {"COMPONENTID"};
        Join comp = new Join("Resources", "ComponentDefinitionSoftware", compId, compId, 1);
        sql.addJoin(comp);

        sql.addSelectColumn(Column.getColumn("SoftwareLicenses", "RESOURCEID"));
        sql.addSelectColumn(Column.getColumn("SoftwareLicenses", "INSTALLATIONSCOUNT"));
        sql.addSelectColumn(Column.getColumn("ComponentDefinitionSoftware", "*"));
        sql.setCriteria(new Criteria(Column.getColumn("SoftwareLicenses", "RESOURCEID"), licenseId, 0));
        return ResourcesUtil.getInstance().getPersistenceLite().get(sql);
    }

    /**
     * True when a ClientAccessLicense row refers to this license id.
     */
    private boolean isCALLicense(Long licenseId) throws Exception {
        DataObject dObj = ResourcesUtil.getInstance().getPersistenceLite().get("ClientAccessLicense", new Criteria(Column.getColumn("ClientAccessLicense", "LICENSEID"), licenseId, 0));
        if (dObj.containsTable("ClientAccessLicense")) {
            return true;
        }
        return false;
    }

    /**
     * Moves a license's installation count from the old site to the new one. A null site means the
     * license had no site, or has none now.
     */
    private void updateComplianceForLicenseSiteChanges(Long licenseId, Long newSiteId, Long oldSiteId) throws Exception {
        newSiteId = newSiteId == null ? -1 : newSiteId;
        oldSiteId = oldSiteId == null ? -1 : oldSiteId;
        DataObject dObj = getSoftwareLicenseDetails(licenseId);
        if (dObj.containsTable("SoftwareLicenses")) {
            Long installationsAllowed = (Long) dObj.getFirstValue("SoftwareLicenses", "INSTALLATIONSCOUNT");
            Long swId = (Long) dObj.getFirstValue("ComponentDefinitionSoftware", "SOFTWAREID");

            // The values cannot be null here because of the -1 substitution above, so these
            // comparisons unbox safely. Afterwards a missing site is null again.
            oldSiteId = oldSiteId == -1 ? null : oldSiteId;
            newSiteId = newSiteId == -1 ? null : newSiteId;

            // A null INSTALLATIONSCOUNT is an unlimited license, and its site changes leave
            // compliance untouched.
            if (installationsAllowed != null) {
                boolean isCAL = isCALLicense(licenseId);
                if (isCAL) {
                    // For CAL licenses the new site is updated even when newSiteId is null, for
                    // example on delete.
                    updateComplianceBySiteForCALChange(newSiteId, swId, installationsAllowed);
                    if (oldSiteId != null) {
                        // The old site gets the negated count. For example, a 10-seat license
                        // moved from site 3 to site 5 gives +10 at 5 and -10 at 3.
                        updateComplianceBySiteForCALChange(oldSiteId, swId, installationsAllowed * (-1));
                    }
                } else {
                    if (newSiteId != null) {
                        updateComplianceBySiteForLicenseChange(newSiteId, swId, installationsAllowed);
                    }
                    if (oldSiteId != null) {
                        updateComplianceBySiteForLicenseChange(oldSiteId, swId, installationsAllowed * (-1));
                    }
                }
            } else {
                // Unlimited installation licenses are not handled here
                logger.log(Level.FINE, "Need to handle");
            }
        }
    }

    /**
     * Moves the compliance of every installation on the workstation from the old site to the new
     * one. A workstation with no SoftwareInfo rows leaves everything unchanged.
     */
    private void updateComplianceForWorkstationSiteChanges(Long workstationId, Long newSiteId, Long oldSiteId) throws Exception {
        SelectQuery sql = new SelectQueryImpl(Table.getTable("SoftwareInfo"));
        //selecting actual installations on the workstation
        String[] swInfoID = {"SOFTWAREINFOID"};
        Join join = new Join("SoftwareInfo", "WmiSWUsageInfo", swInfoID, swInfoID, 1);
        sql.addJoin(join);

        String[] resId = {"RESOURCEID"};
        String[] licId = {"LICENSEID"};
        Join licenseJoin = new Join("SoftwareInfo", "SoftwareLicenses", licId, resId, 1);
        sql.addJoin(licenseJoin);

        Join orgLicenseJoin = new Join("SoftwareLicenses", "OrganizationLicenses", resId, resId, 1);
        sql.addJoin(orgLicenseJoin);

        sql.addSelectColumn(Column.getColumn("SoftwareInfo", "SOFTWAREINFOID"));
        sql.addSelectColumn(Column.getColumn("SoftwareInfo", "SOFTWAREID"));
        sql.addSelectColumn(Column.getColumn("SoftwareInfo", "LICENSEID"));
        sql.addSelectColumn(Column.getColumn("SoftwareInfo", "ISSUITEINSTALLATION"));
        sql.addSelectColumn(Column.getColumn("WmiSWUsageInfo", "*"));
        sql.addSelectColumn(Column.getColumn("SoftwareLicenses", "RESOURCEID"));
        sql.addSelectColumn(Column.getColumn("SoftwareLicenses", "INSTALLATIONSCOUNT"));
        sql.addSelectColumn(Column.getColumn("OrganizationLicenses", "*"));

        sql.setCriteria(new Criteria(Column.getColumn("SoftwareInfo", "WORKSTATIONID"), workstationId, 0));

        DataObject dObj = ResourcesUtil.getInstance().getPersistenceLite().get(sql);
        if (dObj.containsTable("SoftwareInfo")) {
            Row swInfo = null;
            Row swUsageRow = null;
            Long swId = null;
            Long swInfoId = null;
            Long usedCompanyWideLicense = null;
            Long allocatedLicenseId = null;
            // From here on, -1 stands for "no site". The branches below test for -1 and for ids
            // above zero, so an update where both sites are null, or any site id of zero, matches
            // no branch and changes nothing.
            newSiteId = newSiteId == null ? -1 : newSiteId;
            oldSiteId = oldSiteId == null ? -1 : oldSiteId;
            boolean isScheduledUpdate = ComplianceCalculationUtil.getInstance().isScheduleComplianceCalculationEnabled();
            // In scheduled mode no per-site numbers change. Every software id on the workstation,
            // suites included, is only queued for the later calculation.
            if (isScheduledUpdate) {
                Row row = null;
                Iterator it = dObj.getRows("SoftwareInfo");
                while (it.hasNext()) {
                    row = (Row) it.next();
                    addSoftwareToModifiedList((Long) row.get("SOFTWAREID"));
                }
            } else {
                Iterator it = dObj.getRows("SoftwareInfo");
                while (it.hasNext()) {
                    swInfo = (Row) it.next();
                    swId = (Long) swInfo.get("SOFTWAREID");
                    swInfoId = (Long) swInfo.get("SOFTWAREINFOID");
                    allocatedLicenseId = (Long)swInfo.get("LICENSEID");
                    //If it is bundled , skip compliance calc
                    if ((Boolean) swInfo.get("ISSUITEINSTALLATION")) {
                        continue;
                    }

                    swUsageRow = dObj.getRow("WmiSWUsageInfo", new Criteria(Column.getColumn("WmiSWUsageInfo", "SOFTWAREINFOID"), swInfoId, 0));
                    Boolean isUnlimitedInstallationAllowed = false;
                    Boolean isOrganizationLicenseAllocated = false;
                    // With no license rows at all, both flags stay false, so an allocated license
                    // is handled as site-bound.
                    if(dObj.containsTable("SoftwareLicenses")) {
                        Row tmpRow = dObj.getRow("SoftwareLicenses",new Criteria(Column.getColumn("SoftwareLicenses","RESOURCEID"),allocatedLicenseId,0));
                        // A license with no INSTALLATIONSCOUNT (unlimited) counts as
                        // organization-wide too, so it keeps its allocation when the workstation
                        // moves.
                        if(tmpRow != null && tmpRow.get("INSTALLATIONSCOUNT") == null) {
                            isUnlimitedInstallationAllowed = true;
                            isOrganizationLicenseAllocated = true;
                        } else {
                            tmpRow = dObj.getRow("OrganizationLicenses", new Criteria(Column.getColumn("OrganizationLicenses","RESOURCEID"),allocatedLicenseId,0));
                            if(tmpRow != null) {
                                isOrganizationLicenseAllocated = true;
                            }
                        }
                    }
                    
                    // On insert, oldSiteId is -1, so the "no site" value is what gets decremented.
                    if (oldSiteId == -1 && newSiteId > 0) {  // It is a Call to Insert
                        //Decrement the old site usage
                        updateSiteComplianceForInstallChanges(oldSiteId, swId, workstationId, null, swUsageRow, false);
                        if (allocatedLicenseId != null) {
                            if(!isOrganizationLicenseAllocated) {
                                // A site-bound license is taken off the workstation and charged
                                // back to the old site. It is not reallocated at the new site.
                                new SoftwareLicenseFactory().deAllocateLicenses(workstationId, swId, allocatedLicenseId);
                                updateComplianceForLicenseDeAllocation(oldSiteId, allocatedLicenseId, workstationId, swId, isUnlimitedInstallationAllowed);
                                //Increment the new site usage, this should go after the deallocation
                                updateSiteComplianceForInstallChanges(newSiteId, swId, workstationId, null, swUsageRow, true);
                            } else {
                                // An organization-wide license stays allocated, and only its
                                // compliance moves from the old site to the new one.
                                updateComplianceForLicenseDeAllocation(oldSiteId, allocatedLicenseId, workstationId, swId, isUnlimitedInstallationAllowed);
                                //Increment the new site usage, this should go after the deallocation
                                updateSiteComplianceForInstallChanges(newSiteId, swId, workstationId, null, swUsageRow, true);
                                updateComplianceForLicenseAllocation(newSiteId, allocatedLicenseId, workstationId, swId, isUnlimitedInstallationAllowed);
                            }
                        } else {
                            //Increment the new site usage
                            updateSiteComplianceForInstallChanges(newSiteId, swId, workstationId, null, swUsageRow, true);
                        }
                    } else if (oldSiteId > 0 && newSiteId == -1) {//It  is a Call to Delete
                        // On delete, newSiteId is -1 here, so this increment goes to the "no site"
                        // value. The old site's usage is decremented last.
                        updateSiteComplianceForInstallChanges(newSiteId, swId, workstationId, null, swUsageRow, true);
                        if (allocatedLicenseId != null) {
                            if(!isOrganizationLicenseAllocated) {
                                new SoftwareLicenseFactory().deAllocateLicenses(workstationId, swId, allocatedLicenseId);
                                updateComplianceForLicenseDeAllocation(oldSiteId, allocatedLicenseId, workstationId, swId, isUnlimitedInstallationAllowed);
                            } else {
                                updateComplianceForLicenseDeAllocation(oldSiteId,allocatedLicenseId,workstationId,swId,isUnlimitedInstallationAllowed);
                                updateComplianceForLicenseAllocation(newSiteId, allocatedLicenseId, workstationId, swId, isUnlimitedInstallationAllowed);
                            }
                        }
                        updateSiteComplianceForInstallChanges(oldSiteId, swId, workstationId, null, swUsageRow, false);
                    } else if (oldSiteId > 0 && newSiteId > 0) {// IT is a Call to Update
                        updateSiteComplianceForInstallChanges(newSiteId, swId, workstationId, null, swUsageRow, true);
                        if (allocatedLicenseId != null) {
                            if(!isOrganizationLicenseAllocated) {
                                new SoftwareLicenseFactory().deAllocateLicenses(workstationId, swId, allocatedLicenseId);
                                updateComplianceForLicenseDeAllocation(oldSiteId, allocatedLicenseId, workstationId, swId, isUnlimitedInstallationAllowed);
                            } else {
                                updateComplianceForLicenseDeAllocation(oldSiteId,allocatedLicenseId,workstationId,swId,isUnlimitedInstallationAllowed);
                                updateComplianceForLicenseAllocation(newSiteId, allocatedLicenseId, workstationId, swId, isUnlimitedInstallationAllowed);
                            }
                        }
                        updateSiteComplianceForInstallChanges(oldSiteId, swId, workstationId, null, swUsageRow, false);
                    }
                }
            }
        }
    }

}
