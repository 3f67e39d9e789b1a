package com.adventnet.servicedesk.asset.notification;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.common.util.CommonAssetUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps software compliance counters in step when a license is allocated to or released from a
 * workstation. It updates the global SWComplianceDetails row, the per-site SWComplianceBySite row
 * and SoftwareLicenses.ALLOCATED.
 */
public class NotificationServiceUtil {

    /**
     * Counts this workstation's SoftwareInfo rows whose SOFTWAREID is in the given list and that
     * have no LICENSEID.
     */
    private Long getInstallationCount(Long workstationId,List suiteComponentSoftwareIds)throws Exception{
        Criteria cri = new Criteria(Column.getColumn("SoftwareInfo", "WORKSTATIONID"), workstationId, QueryConstants.EQUAL);
        cri = cri.and(Column.getColumn("SoftwareInfo", "SOFTWAREID"), suiteComponentSoftwareIds.toArray(), QueryConstants.IN);
        cri = cri.and(Column.getColumn("SoftwareInfo", "LICENSEID"), null, QueryConstants.EQUAL);
        return Long.valueOf((long)ResourcesUtil.getInstance().getPersistenceLite().get("SoftwareInfo", cri).size("SoftwareInfo"));
    }

    /**
     * Every join is a LEFT join, so OrganizationLicenses or ResourceLocation appear in the result
     * only when the license has a linked row there. updateComplianceDetails uses that presence to
     * tell a company-wide license from a site license.
     */
    private DataObject getLicenseDetails(Long licenseId) throws Exception{
        SelectQuery sql = new SelectQueryImpl(Table.getTable("SoftwareLicenses"));
        String[] resId = {"RESOURCEID"};
        Join join = new Join("SoftwareLicenses","OrganizationLicenses",resId,resId,Join.LEFT_JOIN);
        sql.addJoin(join);
        Join resjoin = new Join("SoftwareLicenses","ResourceLocation",resId,resId,Join.LEFT_JOIN);
        sql.addJoin(resjoin);
        sql.addSelectColumn(Column.getColumn("SoftwareLicenses", "RESOURCEID"));
        sql.addSelectColumn(Column.getColumn("SoftwareLicenses", "INSTALLATIONSCOUNT"));
        sql.addSelectColumn(Column.getColumn("SoftwareLicenses", "STATUSID"));
        sql.addSelectColumn(Column.getColumn("OrganizationLicenses", "RESOURCEID"));
        sql.addSelectColumn(Column.getColumn("SoftwareLicenses", "ISUPGRADELICENSE"));
        sql.addSelectColumn(Column.getColumn("SoftwareLicenses", "ISDOWNGRADELICENSE"));
        sql.addSelectColumn(Column.getColumn("ResourceLocation", "RESOURCEID"));
        sql.addSelectColumn(Column.getColumn("ResourceLocation", "SITEID"));
        sql.setCriteria((new Criteria(Column.getColumn("SoftwareLicenses","RESOURCEID"),licenseId,QueryConstants.EQUAL)));
        return ResourcesUtil.getInstance().getPersistenceLite().get(sql);

    }

    private void updateComplianceForLicenseAllocation(Long workstationSiteId,Long allocatedLicenseId,Long allocatedWorkstationId,Long softwareId,Boolean isUnlimitedInstallationAllowed) throws Exception{
        // A negative site id is turned into null before the site lookup. Allocation passes +1 as
        // the change.
        workstationSiteId = (workstationSiteId != null && workstationSiteId <0)?null:workstationSiteId;
        updateComplianceDetails(workstationSiteId, allocatedLicenseId, allocatedWorkstationId, softwareId, isUnlimitedInstallationAllowed, 1L,true);
    }

    private void updateComplianceForLicenseDeAllocation(Long workstationSiteId,Long allocatedLicenseId,Long allocatedWorkstationId,Long softwareId,Boolean isUnlimitedInstallationAllowed) throws Exception{
        // Same normalisation as for allocation, but -1 is passed so every counter moves back down.
        workstationSiteId = (workstationSiteId != null && workstationSiteId <0)?null:workstationSiteId;
        updateComplianceDetails(workstationSiteId, allocatedLicenseId, allocatedWorkstationId, softwareId, isUnlimitedInstallationAllowed, -1L,true);
    }

    /**
     * allocatedCount is the signed change (+1 or -1). updateAllocatedColumn is true for the
     * license's own software. It is false only on the recursive call for a downgrade license's
     * base software, where the change goes into ALLOCATEDTODOWNGRADESW instead of ALLOCATED.
     */
    private void updateComplianceDetails(Long workstationSiteId, Long allocatedLicenseId, Long allocatedWorkstationId, Long softwareId, Boolean isUnlimitedInstallationAllowed,Long allocatedCount,Boolean updateAllocatedColumn) throws Exception{
        Boolean isDowngradeLicense = Boolean.FALSE;
        Boolean isCompanyWideLicense = Boolean.FALSE;
        DataObject licDetails = getLicenseDetails(allocatedLicenseId);
        // Used as the status when the license row is not found.
        Long licenseStatusId = CommonAssetUtil.getInstance().getLicenseStatusId("Active");
        if(licDetails.containsTable("SoftwareLicenses")){
            Row row = licDetails.getFirstRow("SoftwareLicenses");
            isDowngradeLicense = (Boolean) row.get("ISDOWNGRADELICENSE");
            licenseStatusId = (Long) row.get("STATUSID");
        }
        // The loop below only ever sees the workstation's site, which may be null.
        ArrayList<Long> sites = new ArrayList();
        sites.add(workstationSiteId);
        Long licenseSiteId = null;
        // A company-wide link wins over a location, so licenseSiteId stays null for company-wide
        // licenses.
        if(licDetails.containsTable("OrganizationLicenses")){
            isCompanyWideLicense = Boolean.TRUE;
        }else if(licDetails.containsTable("ResourceLocation")){
            licenseSiteId = (Long) licDetails.getFirstRow("ResourceLocation").get("SITEID");
        }
        Criteria cri = new Criteria(Column.getColumn("SWComplianceDetails","SOFTWAREID"),softwareId,QueryConstants.EQUAL);
        DataObject dObj = ResourcesUtil.getInstance().getPersistenceLite().get("SWComplianceDetails", cri);
        if(dObj.containsTable("SWComplianceDetails")){
            Row row = dObj.getFirstRow("SWComplianceDetails");
          UpdateQuery update =new UpdateQueryImpl("SWComplianceDetails");
          update.setCriteria(cri);
          Long allocated = (Long) row.get("ALLOCATED");
          if(updateAllocatedColumn){
              allocated = allocated + allocatedCount;
          }
          // Clamping also zeroes allocatedCount, and the variable is reused after this point. A
          // release when ALLOCATED is already 0 therefore leaves AVAILABLE untouched here, in the
          // site row, in the downgrade recursion and in SoftwareLicenses.ALLOCATED.
          if(allocated < 0){
              allocated = 0L;
              allocatedCount = 0L;
          }
          Long allocatedtodowngradesw = (Long) row.get("ALLOCATEDTODOWNGRADESW");
          Long available = (Long) row.get("AVAILABLE");
          // Downgrade, disposed and unlimited licenses never consume availability. Example:
          // AVAILABLE 5 with an allocation gives 4, and a release of that license gives 6.
          if(!isDowngradeLicense && !CommonAssetUtil.getInstance().getLicenseStatusId("Disposed").equals(licenseStatusId) && !isUnlimitedInstallationAllowed){
              available = available - allocatedCount;
          }
          if(available < 0){
              available =0L;
          }
          Long installed = (Long) row.get("INSTALLED");
          Long purchased = (Long) row.get("PURCHASED");
          // The compliance type is left alone when PURCHASED is -1 or calculation is off for this
          // software. The checks run on the new ALLOCATED and AVAILABLE values.
          if(purchased != -1L && CommonAssetUtil.getInstance().isComplianceCalculationEnabled(softwareId)){
              // The order matters. installed > allocated means violated. If they are equal, spare
              // availability means over-licensed, otherwise compliant. Example: installed 3,
              // allocated 3, available 2 gives over-licensed.
              if(installed > allocated){
                 update.setUpdateColumn("SWCOMPLIANCETYPEID", getViolatedId());
              }else if(installed.longValue() == allocated.longValue() && available > 0){
                  update.setUpdateColumn("SWCOMPLIANCETYPEID", getOverLicenseId());
              }else if(installed.longValue() == allocated.longValue()){
                update.setUpdateColumn("SWCOMPLIANCETYPEID", getCompliantId());
              }else if(allocated > installed){   // Installed < Allocated
                    if(available == 0)  {       //If available is zero the device is compliant
                        update.setUpdateColumn("SWCOMPLIANCETYPEID", getCompliantId());
                    }
                    else{
                        update.setUpdateColumn("SWCOMPLIANCETYPEID", getOverLicenseId());
                    }
                }
            }
          if(updateAllocatedColumn){
            update.setUpdateColumn("ALLOCATED", allocated);
          }else{
              // For base software of a downgrade license, only the downgrade counter moves, and it
              // is clamped at 0.
              allocatedtodowngradesw = allocatedtodowngradesw + allocatedCount;
              allocatedtodowngradesw = (allocatedtodowngradesw < 0 ) ? 0L :allocatedtodowngradesw;
              update.setUpdateColumn("ALLOCATEDTODOWNGRADESW", allocatedtodowngradesw);
          }
          // AVAILABLE is written under exactly the conditions in which it was changed above, so a
          // value that was only clamped is not saved.
          if(!isDowngradeLicense && !isUnlimitedInstallationAllowed && !CommonAssetUtil.getInstance().getLicenseStatusId("Disposed").equals(licenseStatusId)){
                update.setUpdateColumn("AVAILABLE", available);
          }
          ResourcesUtil.getInstance().getPersistenceLite().update(update);
        }
        for(Long siteId : sites){
            cri = new Criteria(Column.getColumn("SWComplianceBySite","SITEID"),siteId,QueryConstants.EQUAL);
            cri = cri.and(Column.getColumn("SWComplianceBySite","SOFTWAREID"),softwareId,QueryConstants.EQUAL);
            dObj = ResourcesUtil.getInstance().getPersistenceLite().get("SWComplianceBySite", cri);
            if(dObj.containsTable("SWComplianceBySite")){
                Row row = dObj.getFirstRow("SWComplianceBySite");
                  UpdateQuery update =new UpdateQueryImpl("SWComplianceBySite");
                  update.setCriteria(cri);
                  Long allocated = (Long) row.get("ALLOCATED");
                  if(updateAllocatedColumn){
                     allocated = allocated + allocatedCount;
                  }
                  if(allocated < 0){
                      allocated = 0L;
                      allocatedCount = 0L;
                  }
                  Long allocatedtodowngradesw = (Long) row.get("ALLOCATEDTODOWNGRADESW");
                  Long available = (Long) row.get("AVAILABLE");
                  // A company-wide license does not consume a site's availability.
                  if(!isDowngradeLicense && !isUnlimitedInstallationAllowed && !CommonAssetUtil.getInstance().getLicenseStatusId("Disposed").equals(licenseStatusId) && !isCompanyWideLicense){
                      available = available - allocatedCount;
                  }
                  if(available < 0){
                      available =0L;
                  }
                  Long installed = (Long) row.get("INSTALLED");
                  Long purchased = (Long) row.get("TOTALSITELICENSES");
                  // A site with zero site licenses always shows nothing available, whatever the
                  // stored count.
                  if(purchased != null && purchased == 0L){
                      available = 0L;
                  }
                  if(purchased != -1L && CommonAssetUtil.getInstance().isComplianceCalculationEnabled(softwareId)){
                      if(installed > allocated){
                         update.setUpdateColumn("SWCOMPLIANCETYPEID", getViolatedId());
                      }else if(installed.longValue() == allocated.longValue() && available > 0){
                          update.setUpdateColumn("SWCOMPLIANCETYPEID", getOverLicenseId());
                      }else if(installed.longValue() == allocated.longValue()){
                        update.setUpdateColumn("SWCOMPLIANCETYPEID", getCompliantId());
                      }else if(allocated > installed){   // Installed < Allocated
                            if(available == 0)  {       //If available is zero the device is compliant
                                update.setUpdateColumn("SWCOMPLIANCETYPEID", getCompliantId());
                            }
                            else{
                                update.setUpdateColumn("SWCOMPLIANCETYPEID", getOverLicenseId());
                            }
                        }
                    }
                available = (available <= 0 ) ? 0L :available;
                Boolean updateAvailableCount = Boolean.FALSE;
                // AVAILABLE is written only on the site row that matches the license's own site.
                if(licenseSiteId != null && (siteId != null && licenseSiteId.longValue() == siteId.longValue())){
                    updateAvailableCount = Boolean.TRUE;
                }
                  if(!isDowngradeLicense && !isUnlimitedInstallationAllowed &&  updateAvailableCount){
                        update.setUpdateColumn("AVAILABLE", available);
                  }
                  if(updateAllocatedColumn){
                    update.setUpdateColumn("ALLOCATED", allocated);
                  }else if(licenseSiteId != null){
                    allocatedtodowngradesw = allocatedtodowngradesw + allocatedCount;
                    allocatedtodowngradesw = (allocatedtodowngradesw < 0 ) ? 0L :allocatedtodowngradesw;
                    update.setUpdateColumn("ALLOCATEDTODOWNGRADESW", allocatedtodowngradesw);
                  }
                  // The row is saved only if a counter column was set. A compliance type change on
                  // its own is not written.
                  if(updateAllocatedColumn || licenseSiteId != null || (!isDowngradeLicense && !isUnlimitedInstallationAllowed &&  updateAvailableCount)){
                    ResourcesUtil.getInstance().getPersistenceLite().update(update);
                  }
            }
        }
        // Has to consider downgradation license
        Long baseLicenseId = null;
        Long baseSoftwareId = null;
        // For a downgrade license, the same change is applied to the software of the base license
        // it was downgraded from. Through that recursive call, the base license's
        // SoftwareLicenses.ALLOCATED changes as well.
        if(isDowngradeLicense){                            
            DataObject baseSWDetails =  getBaseLicenseForDowngrade(allocatedLicenseId);
            if(baseSWDetails.containsTable("SoftwareLicenses")){
                baseLicenseId = (Long) baseSWDetails.getFirstRow("SoftwareLicenses").get("RESOURCEID");
            }
            if(baseSWDetails.containsTable("ComponentDefinitionSoftware")){                        
                baseSoftwareId = (Long) baseSWDetails.getFirstRow("ComponentDefinitionSoftware").get("SOFTWAREID");
            }
            if(baseSoftwareId != null && baseLicenseId != null){
                updateComplianceDetails(workstationSiteId, baseLicenseId, allocatedWorkstationId, baseSoftwareId, isUnlimitedInstallationAllowed, allocatedCount, false);        
            }                       
        }
        // Runs even when no compliance rows exist for the software.
        updateAllocatedCount(allocatedLicenseId,allocatedCount);
    }  

    /**
     * A null INSTALLATIONSCOUNT means no cap. Otherwise the write happens only if the stored
     * ALLOCATED is within the cap and the new value stays within it. Example: cap 5, ALLOCATED 5,
     * +1 gives 6, which is not written; -1 writes 4.
     */
    private void updateAllocatedCount(Long allocatedLicenseId,Long allocatedCount) throws Exception{
        Criteria cri = new Criteria(Column.getColumn("SoftwareLicenses","RESOURCEID"),allocatedLicenseId,QueryConstants.EQUAL);
        DataObject dObj = ResourcesUtil.getInstance().getPersistenceLite().get("SoftwareLicenses", cri);
        if(dObj.containsTable("SoftwareLicenses")){
            Row row = dObj.getFirstRow("SoftwareLicenses");
            Long allocated = (Long) row.get("ALLOCATED");
            Long purchased = (Long) row.get("INSTALLATIONSCOUNT");
            if(purchased == null || (purchased != null && purchased >= allocated) ){
                allocated = allocated + allocatedCount;
                allocated = (allocated <0 )? 0L : allocated;
                if(purchased == null || allocated <= purchased){
                    UpdateQuery update =new UpdateQueryImpl("SoftwareLicenses");
                    update.setCriteria(cri);
                    update.setUpdateColumn("ALLOCATED", allocated);
                    ResourcesUtil.getInstance().getPersistenceLite().update(update);
                }
            }
        }

    }

    /**
     * Finds the base licenses recorded in UpgradeLicenses for this upgraded license. The second
     * join adds the software definition of each base license's component.
     */
    private DataObject getBaseLicenseForUpgrade(Long upgradeLicenseId) throws Exception{
        SelectQuery sql = new SelectQueryImpl(Table.getTable("SoftwareLicenses"));
        String[] resId = {"RESOURCEID"};
        Join resJoin = new Join("SoftwareLicenses","Resources",resId,resId,Join.LEFT_JOIN);
        sql.addJoin(resJoin);
        String[] compId = {"COMPONENTID"};
        Join cds = new Join("Resources","ComponentDefinitionSoftware",compId,compId,Join.LEFT_JOIN);
        sql.addJoin(cds);
        SelectQuery subquery = new SelectQueryImpl(Table.getTable("UpgradeLicenses"));
        subquery.addSelectColumn(Column.getColumn("UpgradeLicenses","BASELICENSEID"));
        Criteria tmpCri = new Criteria(Column.getColumn("UpgradeLicenses","UPGRADEDLICENSEID"),upgradeLicenseId,QueryConstants.EQUAL);
        subquery.setCriteria(tmpCri);
        Column dc = new DerivedColumn("UPGRADEDLICENSEID",subquery);
        Criteria criteria = new Criteria(Column.getColumn("SoftwareLicenses", "RESOURCEID"), dc,QueryConstants.IN);
        sql.setCriteria(criteria);
        sql.addSelectColumn(Column.getColumn("SoftwareLicenses", "RESOURCEID"));
        sql.addSelectColumn(Column.getColumn("ComponentDefinitionSoftware", "*"));
        return ResourcesUtil.getInstance().getPersistenceLite().get(sql);
    }

    /**
     * Same as the upgrade lookup, but through DowngradeLicenses. updateComplianceDetails reads
     * only the first row of each table.
     */
    private DataObject getBaseLicenseForDowngrade(Long downgradeLicenseId) throws Exception{
        SelectQuery sql = new SelectQueryImpl(Table.getTable("SoftwareLicenses"));
        String[] resId = {"RESOURCEID"};
        Join resJoin = new Join("SoftwareLicenses","Resources",resId,resId,Join.LEFT_JOIN);
        sql.addJoin(resJoin);
        String[] compId = {"COMPONENTID"};
        Join cds = new Join("Resources","ComponentDefinitionSoftware",compId,compId,Join.LEFT_JOIN);
        sql.addJoin(cds);

        SelectQuery subquery = new SelectQueryImpl(Table.getTable("DowngradeLicenses"));
        subquery.addSelectColumn(Column.getColumn("DowngradeLicenses","BASELICENSEID"));
        Criteria tmpCri = new Criteria(Column.getColumn("DowngradeLicenses","DOWNGRADEDLICENSEID"),downgradeLicenseId,QueryConstants.EQUAL);
        subquery.setCriteria(tmpCri);
        Column dc = new DerivedColumn("DOWNGRADEDLICENSEID",subquery);
        Criteria criteria = new Criteria(Column.getColumn("SoftwareLicenses", "RESOURCEID"), dc,QueryConstants.IN);

        sql.setCriteria(criteria);
        sql.addSelectColumn(Column.getColumn("SoftwareLicenses", "RESOURCEID"));
        sql.addSelectColumn(Column.getColumn("ComponentDefinitionSoftware", "*"));

        return ResourcesUtil.getInstance().getPersistenceLite().get(sql);
    }
    
    /**
     * Unpacks the SoftwareInfo-style row and passes its columns to the overload that takes ids.
     */
    public void updateComplianceForSoftwareInstallation(Row softwareRow, Row swUsageRow, boolean isInstalled) throws Exception{
        updateComplianceForSoftwareInstallation((Long) softwareRow.get("SOFTWAREID"), (Long) softwareRow.get("WORKSTATIONID"), (Long) softwareRow.get("LICENSEID"),(Boolean) softwareRow.get("ISSUITEINSTALLATION"), swUsageRow, isInstalled);
    }

}
