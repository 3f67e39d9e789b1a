package com.adventnet.servicedesk.asset.notification;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.asset.util.AssetUtil;
import com.adventnet.servicedesk.common.util.CommonAssetUtil;
import com.adventnet.servicedesk.software.util.SoftwareUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class NotificationServiceUtil {
	private Logger logger = Logger.getLogger(NotificationServiceUtil.class.getName());

	/**
	 * Adjusts the software-level and site-level compliance rows after a license is deleted.
	 */
	private void updateComplianceForDeleteLicense(Long siteId, Long softwareId, Long purchased, Long available,Long installationsAllowed, Boolean isCompanyWideLicense) throws Exception {

		try {
			updateComplianceDetails(softwareId,  purchased, available,0L);
			// isCompanyWideLicense must not be null, since it is unboxed here. A company-wide or
			// site-less license with no installation count cannot be taken off one site, so every
			// site is recomputed from its remaining purchases.
			if ((isCompanyWideLicense  ||  siteId == null) && installationsAllowed == null) {
				// The site-less row is reset to zero before the per-site rows are rebuilt.
				updateSoftwareSiteCompliance(null, softwareId, 0L, 0L,0L);
				Map allsites = AssetUtil.getInstance().getAllSites();
				Long tempSiteId = null;
				for(Iterator it = allsites.keySet().iterator();it.hasNext();){
					tempSiteId = (Long)it.next();
					Map data = getPurchasedAndAvailableCount(tempSiteId, softwareId,true);
					purchased = (Long) data.get("PURCHASED");
					updateSoftwareSiteCompliance(tempSiteId, softwareId, purchased, (Long) data.get("AVAILABLE"),0L);
				}
			}

			else if (siteId != null) {

				Criteria criteria = new Criteria(Column.getColumn("SWComplianceBySite", "SOFTWAREID"), softwareId, 0);
				criteria = criteria.and(Column.getColumn("SWComplianceBySite", "SITEID"), siteId, 0);
				DataObject dObj = ResourcesUtil.getInstance().getPersistenceLite().get("SWComplianceBySite", criteria);
				if (dObj.containsTable("SWComplianceBySite")) {
					Row row = dObj.getFirstRow("SWComplianceBySite");
					Long alreadyPurchased = (Long) row.get("TOTALSITELICENSES");
					Long installed = (Long) row.get("INSTALLED");
					Long allocated = (Long) row.get("ALLOCATED");
					// TOTALSITELICENSES of -1 marks an unlimited purchase, so removing a license
					// leaves the row untouched.
					if (alreadyPurchased!= -1) { // If already purchased unlimited no need to discount the quantity
						// Both counts are reduced by the deleted license's installations and
						// floored at zero, e.g. 10 purchased minus 4 gives 6, while 3 minus 4
						// gives 0.
						Long totalLicenses = alreadyPurchased - installationsAllowed;
						totalLicenses = totalLicenses < 0 ? 0 : totalLicenses;
						row.set("TOTALSITELICENSES", totalLicenses);

						Long availableLicenses = ((Long) row.get("AVAILABLE")) - installationsAllowed;
						availableLicenses = availableLicenses < 0 ? 0 : availableLicenses;

						Long complianceTypeId = null;
						if (installed > allocated) {
							complianceTypeId = getViolatedId();
						} else if (allocated.longValue() == installed.longValue()) {
							complianceTypeId = getCompliantId();
							if (totalLicenses > installed) {
								complianceTypeId = getOverLicenseId();
							}
						} else if (allocated > installed) {
							if (availableLicenses.longValue() == 0) {
								complianceTypeId = getCompliantId();
							} else {
								complianceTypeId = getOverLicenseId();
							}
						}
						// The compliance type is written only when compliance calculation is on
						// for this software; the counts are written either way.
						if(CommonAssetUtil.getInstance().isComplianceCalculationEnabled(softwareId)){
							row.set("SWCOMPLIANCETYPEID", complianceTypeId);
						}
						row.set("AVAILABLE", availableLicenses);
						
                        dObj.updateRow(row);
                        ResourcesUtil.getInstance().getPersistenceLite().update(dObj);
					}
				} else {
					// No site row exists yet, so one is created from the purchases still left for
					// that site.
					Map data = getPurchasedAndAvailableCount(siteId, softwareId,true);
					purchased = (Long) data.get("PURCHASED");
					available = (Long) data.get("AVAILABLE");
				    addSiteCompliance(siteId, softwareId, purchased, available);
				}
			}

		} catch (Exception e) {

			throw e;
		}
	}
	
	/**
	 * Recomputes one site's compliance row, or the site-less row when siteId is null.
	 */
	private void updateSoftwareSiteCompliance(Long siteId,Long softwareId,Long purchased,Long available,Long allocatedToOtherSW) throws Exception{
		// A null purchase count is stored as -1, the same value other code here treats as
		// unlimited.
		purchased = purchased == null ? -1:purchased;
		Criteria cri = new Criteria(Column.getColumn("SWComplianceBySite", "SOFTWAREID"), softwareId, 0);
        cri = cri.and(Column.getColumn("SWComplianceBySite", "SITEID"), siteId, 0);  
		DataObject dObj = ResourcesUtil.getInstance().getPersistenceLite().get("SWComplianceBySite", cri);
		
        if (dObj.containsTable("SWComplianceBySite")) {
        	Row swcompliancerow = dObj.getFirstRow("SWComplianceBySite");
        	Long installed = (Long) swcompliancerow.get("INSTALLED");
			Long allocated = (Long) swcompliancerow.get("ALLOCATED");
			// The passed amount is taken off the stored downgrade allocation, floored at zero,
			// e.g. 5 stored minus 2 gives 3, and 5 minus 8 gives 0.
			allocatedToOtherSW = ((Long) swcompliancerow.get("ALLOCATEDTODOWNGRADESW")) - allocatedToOtherSW;
			allocatedToOtherSW = (allocatedToOtherSW<=0L? 0L: allocatedToOtherSW);
			
			available = (available<=0L? 0L: available);

			Long complianceTypeId = null;
			
			// Classification: more installed than allocated is violated. Equal counts are
			// compliant unless licenses or availability exceed installs, which is over-licensed.
			// More allocated than installed is compliant only when nothing is available.
			if (installed > allocated) {
				complianceTypeId = getViolatedId();
			} else if (allocated.longValue() == installed.longValue()) {
				complianceTypeId = getCompliantId();
				if (purchased > installed || available > 0L) {
					complianceTypeId = getOverLicenseId();
				}
			} else if (allocated > installed) {
				if (available.longValue() == 0) {
					complianceTypeId = getCompliantId();
				} else {
					complianceTypeId = getOverLicenseId();
				}
			}
			UpdateQuery upObj =  new UpdateQueryImpl("SWComplianceBySite");
			upObj.setCriteria(cri);
				// A row with no real site always keeps zero counts here; only its compliance type
				// can change.
				if(siteId == null || siteId <=0L){
					upObj.setUpdateColumn("AVAILABLE", 0L);
					upObj.setUpdateColumn("TOTALSITELICENSES", 0L);
					upObj.setUpdateColumn("ALLOCATEDTODOWNGRADESW",0L);
				}else{
					upObj.setUpdateColumn("AVAILABLE", available);
					upObj.setUpdateColumn("TOTALSITELICENSES", purchased);
					upObj.setUpdateColumn("ALLOCATEDTODOWNGRADESW", allocatedToOtherSW);
				}
			if(CommonAssetUtil.getInstance().isComplianceCalculationEnabled(softwareId)){
				upObj.setUpdateColumn("SWCOMPLIANCETYPEID",complianceTypeId);
			}
			ResourcesUtil.getInstance().getPersistenceLite().update(upObj);
        } else {
        	// A missing site row is inserted instead of updated.
        	addSiteCompliance(siteId, softwareId, purchased, available);
        }
	}
	
	/**
	 * Overwrites the software-level row without reading it, using the counts passed in.
	 */
	private void updateSoftwareCompliance(Long softwareId,Long purchased,Long installed,Long allocated, Long available) throws Exception{
		Long complianceTypeId = null;
		if (installed > allocated) {
			complianceTypeId = getViolatedId();
		} else if (allocated.longValue() == installed.longValue()) {
			complianceTypeId = getCompliantId();
			if (purchased > installed) {
				complianceTypeId = getOverLicenseId();
			}
		} else if (allocated > installed) {
			// With more allocated than installed, it is compliant only when every purchased
			// license is allocated.
			if ((purchased - allocated) == 0) {
				complianceTypeId = getCompliantId();
			} else {
				complianceTypeId = getOverLicenseId();
			}
		}
		Criteria cri = new Criteria(Column.getColumn("SWComplianceDetails", "SOFTWAREID"), softwareId, 0);
        UpdateQuery upObj =  new UpdateQueryImpl("SWComplianceDetails");
        upObj.setCriteria(cri);
        if(CommonAssetUtil.getInstance().isComplianceCalculationEnabled(softwareId)){
		upObj.setUpdateColumn("SWCOMPLIANCETYPEID",complianceTypeId);
        }
        upObj.setUpdateColumn("PURCHASED", purchased);
        available = (available<=0L? 0L: available);
        upObj.setUpdateColumn("AVAILABLE", available);
        ResourcesUtil.getInstance().getPersistenceLite().update(upObj);
	}
	
	private void updateComplianceDetails(Long softwareId, Long purchased, Long available,Long allocatedToOtherSW) throws Exception {
		Criteria cri = new Criteria(Column.getColumn("SWComplianceDetails", "SOFTWAREID"), softwareId, 0);
		DataObject dObj = ResourcesUtil.getInstance().getPersistenceLite().get("SWComplianceDetails", cri);
		
        // Nothing is written when the software has no compliance row.
        if (dObj.containsTable("SWComplianceDetails")) {
        	Row swcompliancerow = dObj.getFirstRow("SWComplianceDetails");
        	Long installed = (Long) swcompliancerow.get("INSTALLED");
			Long allocated = (Long) swcompliancerow.get("ALLOCATED");
			allocatedToOtherSW = ((Long) swcompliancerow.get("ALLOCATEDTODOWNGRADESW")) - allocatedToOtherSW;
			allocatedToOtherSW = (allocatedToOtherSW<=0L? 0L: allocatedToOtherSW);
			available = (available<=0L? 0L: available);
			Long complianceTypeId = null;
			if (installed > allocated) {
				complianceTypeId = getViolatedId();
			} else if (allocated.longValue() == installed.longValue()) {
				complianceTypeId = getCompliantId();
				if (purchased > installed) {
					complianceTypeId = getOverLicenseId();
				}
			} else if (allocated > installed) {
				if (available == 0L) {
					complianceTypeId = getCompliantId();
				} else {
					complianceTypeId = getOverLicenseId();
				}
			}
			UpdateQuery upObj =  new UpdateQueryImpl("SWComplianceDetails");
			upObj.setCriteria(cri);
			if(CommonAssetUtil.getInstance().isComplianceCalculationEnabled(softwareId)){
				upObj.setUpdateColumn("SWCOMPLIANCETYPEID",complianceTypeId);
			}
			upObj.setUpdateColumn("PURCHASED", purchased);
			upObj.setUpdateColumn("AVAILABLE", available);
			upObj.setUpdateColumn("ALLOCATEDTODOWNGRADESW", allocatedToOtherSW);
			ResourcesUtil.getInstance().getPersistenceLite().update(upObj);
        }		   
	}
	
	public void handleUpdateSoftwareLicenses(Row licenseRow,Row resourceRow,Row orgLicenseRow,Row licenseSiteRow,boolean isCAL) throws Exception{
		 Long latestCount = (Long)licenseRow.get("INSTALLATIONSCOUNT");
		 // The original value is the count before this edit, and is used to work out the change.
		 Long previousCount = (Long)licenseRow.getOriginalValue("INSTALLATIONSCOUNT");
		 Long licenseTypeId = (Long)licenseRow.get("LICENSETYPEID");
		 Long previousLicenseTypeId = (Long)licenseRow.getOriginalValue("LICENSETYPEID");
		 
		 // On a license type change, a new CAL type counts the whole new quantity as added. Any
		 // other type forces a full recount through a null previous count, and a null new count
		 // becomes 0 so it is not read as unlimited.
		 if(isCAL && licenseTypeId.longValue() != previousLicenseTypeId.longValue()){
			 String trackBy = new SoftwareUtil().getTrackBy(licenseTypeId);
			 if("CAL".equals(trackBy)){
				 previousCount = 0L;
			 }else {
				 previousCount = null;
				 if(latestCount == null){
					 latestCount = 0L;
				 }
			 }
		 }
		 
		 Long componentId = null;
		 Long licenseId = null;
		 
		 if(resourceRow != null){
			 componentId = (Long)resourceRow.get("COMPONENTID");
			 licenseId = (Long)resourceRow.get("RESOURCEID");
		 }else {
			 // Without a resource row, the component is looked up through the license's
			 // RESOURCEID.
			 componentId = (Long)ResourcesUtil.getInstance().getPersistenceLite().get("Resources",new Criteria(Column.getColumn("Resources", "RESOURCEID"),licenseRow.get("RESOURCEID"),0)).getFirstValue("Resources","COMPONENTID");
			 licenseId = (Long)licenseRow.get("RESOURCEID");
		 }
		 Long softwareId = getSoftwareId(componentId);
		 
		 if(isCAL && softwareId != null ){
			 Long siteId = null;
			 if(licenseSiteRow != null ){
				 siteId = (Long)licenseSiteRow.get("SITEID");
				 // A null site on the site row is resolved from the license only when there is no
				 // org license row; otherwise siteId stays null.
				 if(siteId == null && orgLicenseRow == null){
					siteId = getSiteId(licenseId);
				 }
			 }else {
				siteId = getSiteId(licenseId);
			 }
			 
			 if(latestCount == null){
				 updateComplianceForUnlimitedCAL(softwareId,siteId);
			 }else if(latestCount != previousCount){
				// With no previous count, the totals are rebuilt: first the software-wide CAL
				// count, then the site-less row, then every site.
				if(previousCount == null){
					Long calCount = getPurchasedCALLicenseCount(null,softwareId);
					// If no CAL purchase count is returned, nothing is updated.
					if(calCount != null ){
						UpdateQuery update = new UpdateQueryImpl("SWComplianceDetails");
						update.setUpdateColumn("CALCOUNT", calCount);
						update.setCriteria(new Criteria(Column.getColumn("SWComplianceDetails", "SOFTWAREID"), softwareId,0));
						ResourcesUtil.getInstance().getPersistenceLite().update(update);
						updateComplianceBySiteForCALChange(null,softwareId ,0L,true);
						Map allsites = AssetUtil.getInstance().getAllSites();
						Long tempSiteId = null;
						Iterator itr = allsites.keySet().iterator();
						while(itr.hasNext()){
							tempSiteId = (Long)itr.next();
							Long purchasedCALCount = getPurchasedCALLicenseCount(tempSiteId,softwareId);
							updateComplianceBySiteForCALChange(tempSiteId,softwareId ,
									 purchasedCALCount,true);
						}
					}
				}else {
					// Only the difference is applied, e.g. 15 now and 10 before applies +5.
					updateComplianceForEditCALLicense(softwareId, (latestCount - previousCount), licenseId);
				}
			 }
		 }else if(!isCAL && softwareId != null ){
			 Boolean isUpgradeLicense = (Boolean)licenseRow.get("ISUPGRADELICENSE");
			 Boolean isDowngradeLicense =  (Boolean)licenseRow.get("ISDOWNGRADELICENSE");
			 DataObject dObj = ResourcesUtil.getInstance().getPersistenceLite().get("SWComplianceDetails",new Criteria(Column.getColumn("SWComplianceDetails", "SOFTWAREID"),softwareId,0));
			 if (dObj.containsTable("SWComplianceDetails")){
				boolean isChangesInCAL = false;
				String trackBy = null;
				if(licenseTypeId.longValue() != previousLicenseTypeId.longValue()){
					trackBy = new SoftwareUtil().getTrackBy(licenseTypeId);
					if("CAL".equals(trackBy)){
						isChangesInCAL = true;
					}else {
						String preTrackBy = new SoftwareUtil().getTrackBy(previousLicenseTypeId);
						if("CAL".equals(preTrackBy)){
							isChangesInCAL = true;
						}
					}
				}
				
				Long purchased = null,available = null;
				// Only rows explicitly marked as non-downgrade change purchase counts; a null flag
				// skips this block.
				if(isDowngradeLicense != null && !isDowngradeLicense){
					// trackBy is set only when the type changed, so an unchanged type with a null
					// count is treated as unlimited.
					if(!"CAL".equals(trackBy) && latestCount == null){
						updateUnlimitedInstallationPurchase(softwareId);
					}else if(latestCount != previousCount || isChangesInCAL){
						if(previousCount == null || isChangesInCAL){
							Map data =  getPurchasedAndAvailableCount(null,softwareId,true);
							purchased = (Long)data.get("PURCHASED");
							available = (Long)data.get("AVAILABLE");
							
							// A purchased count of -1 means unlimited, and the recount is skipped.
							if(purchased != -1L ){

								Long installed = (Long) dObj.getFirstValue("SWComplianceDetails", "INSTALLED");
								Long allocated = (Long) dObj.getFirstValue("SWComplianceDetails", "ALLOCATED");

								updateSoftwareCompliance(softwareId, purchased, installed, allocated, available);
								
								updateSoftwareSiteCompliance(null, softwareId, 0L, 0L,0L);
								Map allsites = AssetUtil.getInstance().getAllSites();
								Long tempSiteId = null;
								Iterator itr = allsites.keySet().iterator();
								while(itr.hasNext()){
									tempSiteId = (Long)itr.next();
									data =  getPurchasedAndAvailableCount(tempSiteId,softwareId,true);
									purchased = (Long)data.get("PURCHASED");
									updateSoftwareSiteCompliance(tempSiteId,softwareId, purchased,(Long)data.get("AVAILABLE"),0L);
								}
							}
						}else {
							updateComplianceForEditLicense(softwareId, (latestCount - previousCount), licenseId);
						}
						
					}
				}
				
				// When CAL tracking is involved on either side of the type change, the CAL figures
				// are also recalculated. That call takes the CAL branch, which never recurses
				// again.
				if(isChangesInCAL){
					handleUpdateSoftwareLicenses(licenseRow,resourceRow,orgLicenseRow,licenseSiteRow,true);
				}
			 }
		 }else {
			 logger.log(Level.INFO,"No software found for the product [ "+componentId+" ]");
		 }
	}
	
	/**
	 * Failures are logged and not rethrown, despite the throws clause.
	 */
	public void updateCALDeAllocationDetails(Long licenseId) throws Exception{
		try {
			UpdateQuery update = new UpdateQueryImpl("SoftwareLicenses");
			update.setUpdateColumn("ALLOCATED", 0L);
			update.setCriteria(new Criteria(Column.getColumn("SoftwareLicenses", "RESOURCEID"), licenseId,0));
			ResourcesUtil.getInstance().getPersistenceLite().update(update);
		} catch (Exception exp) {
			exp.printStackTrace();
			logger.log(Level.SEVERE,"Error while updating CAL allocation count : " + exp.getMessage(), exp);
		}
	}
	
	public void updateCALAllocationDetails(DataObject dObject) throws Exception {
		try {
			if (dObject.containsTable("CALUsageInfo")) {
				// The license id comes from the first row only, so the object is expected to
				// describe a single license.
				Long licenseId = (Long) dObject.getFirstRow("CALUsageInfo").get("LICENSEID");
				Criteria c = new Criteria(Column.getColumn("CALUsageInfo", "LICENSEID"), licenseId, 0);
				DataObject calUsage = ResourcesUtil.getInstance().getPersistenceLite().get("CALUsageInfo", c);
				// ALLOCATED becomes the number of usage rows stored for the license, e.g. 3 rows
				// give 3.
				int allocated = calUsage.size("CALUsageInfo");
				UpdateQuery update = new UpdateQueryImpl("SoftwareLicenses");
				update.setUpdateColumn("ALLOCATED", (long) allocated);
				update.setCriteria(new Criteria(Column.getColumn("SoftwareLicenses", "RESOURCEID"), licenseId,0));
				ResourcesUtil.getInstance().getPersistenceLite().update(update);
			}
		} catch (Exception exp) {
			exp.printStackTrace();
			logger.log(Level.SEVERE,"Error while updating CAL allocation count : " + exp.getMessage(), exp);
		}
	}
}
