package com.adventnet.servicedesk.asset.notification;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.asset.util.AssetUtil;
import com.adventnet.servicedesk.common.util.CommonAssetUtil;
import com.adventnet.servicedesk.software.repository.SoftwareRepository;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import java.util.Iterator;
import java.util.Map;

public class NotificationServiceUtil {
	
	/**
	 * SOFTWAREUSAGE must equal one of these labels exactly; any other value changes no usage
	 * counter.
	 */
	private String frequentlyUsed = "Frequently";
	private String rarelyUsed = "Rarely";
	private String occasionallyUsed = "Occasionally";


	private void updateComplianceBySiteForLicenseChange(Long siteId, Long softwareId, Long purchasedCount, Long availableCount) throws Exception {
		// Only positive site ids are handled; other values return without writing.
		if(siteId != null && siteId > 0){
			purchasedCount = purchasedCount == null ? 0 : purchasedCount;
			Criteria cri = new Criteria(Column.getColumn("SWComplianceBySite", "SITEID"), siteId, QueryConstants.EQUAL);
			cri = cri.and(Column.getColumn("SWComplianceBySite", "SOFTWAREID"), softwareId, QueryConstants.EQUAL);
			DataObject dObj = ResourcesUtil.getInstance().getPersistenceLite().get("SWComplianceBySite", cri);
			if(dObj.containsTable("SWComplianceBySite")){
				dObj.getRow("SWComplianceBySite");
				Long installed = (Long) dObj.getFirstValue("SWComplianceBySite", "INSTALLED");
				Long purchased = (Long) dObj.getFirstValue("SWComplianceBySite", "TOTALSITELICENSES");
				Long allocated = (Long) dObj.getFirstValue("SWComplianceBySite", "ALLOCATED");
				Long available = (Long) dObj.getFirstValue("SWComplianceBySite","AVAILABLE");
				Long allocatedToOtherSW = (Long) dObj.getFirstValue("SWComplianceBySite", "ALLOCATEDTODOWNGRADESW");
				// -1 marks an unlimited purchase, so added licenses change neither purchased nor
				// available. Example: purchased 5, available 2, adding 3 gives 8 and 5.
				if(purchased != -1) {
					purchased += purchasedCount;
					available += purchasedCount;
				}
				// A zero count resets purchased to 0 even when it was -1.
				if(purchasedCount == 0) {
					purchased = 0L;
				}
				
				if(siteId != null && siteId == -1L) {
					siteId = null;
				}
				updateSoftwareComplianceType(siteId, softwareId, purchased, installed, allocated, allocatedToOtherSW, null, null, null,available);
			}
			else{
				if(purchasedCount == null || purchasedCount == 0){
					return;
				}
				// With no existing row, an unlimited (-1) purchase starts as Compliant and a
				// limited one as OverLicensed, since nothing is installed yet.
				Long complianceType = getOverLicenseId();
				if(purchasedCount == -1l){
					complianceType = getCompliantId();
				}
				DataObject siteObj= ResourcesUtil.getInstance().getPersistenceLite().constructDataObject();
				Row siteRow = new Row("SWComplianceBySite");
				siteRow.set("SOFTWAREID", softwareId);
				siteRow.set("SITEID", siteId);
				siteRow.set("TOTALSITELICENSES", purchasedCount);
				siteRow.set("AVAILABLE", purchasedCount);
				if(CommonAssetUtil.getInstance().isComplianceCalculationEnabled(softwareId)) {
					siteRow.set("SWCOMPLIANCETYPEID", complianceType);
				}
				siteObj.addRow(siteRow);
				ResourcesUtil.getInstance().getPersistenceLite().add(siteObj);
			}
		}
	}	

	public void updateSiteComplianceForInstallChanges(Long softwareId, Long workstationId, Long allocatedLicenseId, Row swUsageRow, boolean isInstalled) throws Exception {
		updateSiteComplianceForInstallChanges(null, softwareId, workstationId, allocatedLicenseId, swUsageRow, isInstalled);
	}

	/**
	 * A null siteId is resolved from the workstation's location; -1 means the company-wide row,
	 * stored with a null SITEID.
	 */
	public void updateSiteComplianceForInstallChanges(Long siteId, Long softwareId, Long workstationId, Long allocatedLicenseId, Row swUsageRow, Boolean isInstalled) throws Exception {

		if(siteId == null){
			siteId = getSiteId(workstationId);
		}else if(siteId == -1){
			siteId = null;
		}

		Criteria cri = new Criteria(Column.getColumn("SWComplianceBySite", "SITEID"), siteId, QueryConstants.EQUAL);
		cri = cri.and(Column.getColumn("SWComplianceBySite", "SOFTWAREID"), softwareId, QueryConstants.EQUAL);

		DataObject dObj = ResourcesUtil.getInstance().getPersistenceLite().get("SWComplianceBySite", cri);
		if(dObj.containsTable("SWComplianceBySite")){
			Row row = dObj.getRow("SWComplianceBySite");
			Long installed = (Long) dObj.getFirstValue("SWComplianceBySite", "INSTALLED");
			Long purchased = (Long) dObj.getFirstValue("SWComplianceBySite", "TOTALSITELICENSES");
			Long allocated = (Long) dObj.getFirstValue("SWComplianceBySite", "ALLOCATED");
			Long allocatedToOtherSW = (Long) dObj.getFirstValue("SWComplianceBySite", "ALLOCATEDTODOWNGRADESW");
			Long existingAvailable = (Long) dObj.getFirstValue("SWComplianceBySite", "AVAILABLE");
			Long frequentlyUsedCount = (Long) row.get("FREQUENTLYUSED");
			Long rarelyUsedCount = (Long) row.get("RARELYUSED");
			Long occasionallyUsedCount = (Long) row.get("OCCASIONALLYUSED");
			// Usage counters and installed and allocated are never decremented below zero.
			if(swUsageRow != null) {
				String swUsage = (String) swUsageRow.get("SOFTWAREUSAGE");
				if(frequentlyUsed.equals(swUsage)){
					if(isInstalled){
						frequentlyUsedCount++;
					}else if(frequentlyUsedCount > 0){
						frequentlyUsedCount--;
					}
				}
				else if(occasionallyUsed.equals(swUsage)){
					if(isInstalled){
						occasionallyUsedCount++;
					}else if(occasionallyUsedCount > 0){
						occasionallyUsedCount--;
					}
				}
				else if(rarelyUsed.equals(swUsage)){
					if(isInstalled){
						rarelyUsedCount++;
					}else if(rarelyUsedCount > 0){
						rarelyUsedCount--;
					}
				}
			}
			// A null isInstalled leaves installed and allocated as stored.
			if(isInstalled != null){
				if(isInstalled){
					installed++;
				}else if(installed> 0){
					installed--;
				}
				if(allocatedLicenseId != null){
					if(isInstalled){
						allocated++;
					}
					else if(allocated>0){
						allocated--;
					}
				}
			}
			
			if(siteId != null && siteId == -1L) {
				siteId = null;
			}
			// Null tells updateSoftwareComplianceType to derive AVAILABLE itself. On uninstalling
			// an allocated license that has a site, a non-downgrade license frees one seat
			// (existing + 1); a downgrade license, or one with no site, keeps the stored count.
			Long availableLicenseForSite = null;
			if(isInstalled != null && !isInstalled && allocatedLicenseId != null) {
				Long licenseSiteId = getSiteId(allocatedLicenseId);
				if(licenseSiteId != null) {
					DataObject tmpObj = getLicenseDetails(allocatedLicenseId);
					if(tmpObj.containsTable("SoftwareLicenses")) {
						if(((Boolean) tmpObj.getRow("SoftwareLicenses").get("ISDOWNGRADELICENSE"))) {
							availableLicenseForSite = existingAvailable;
						} else {
							availableLicenseForSite = existingAvailable+1;
						}
					}
				} else {
					availableLicenseForSite = existingAvailable;
				}
			}
			updateSoftwareComplianceType(siteId, softwareId, purchased, installed, allocated, allocatedToOtherSW, frequentlyUsedCount, occasionallyUsedCount, rarelyUsedCount, availableLicenseForSite);

		}
		else{
			// A new row starts as Violated and becomes Compliant only when the install comes with
			// an allocated license.
			Long complianceType = getViolatedId();
			Long installed = 0L;
			Long allocated = 0L;
			if(isInstalled){
				installed++;
			}
			if(allocatedLicenseId != null){
				if(isInstalled){
					allocated++;
					complianceType = getCompliantId();
				}
				else if(allocated > 0){
					allocated--;
				}
			}

			Long frequentlyUsedCount = 0L, rarelyUsedCount = 0L, occasionallyUsedCount = 0L;
			if(swUsageRow != null && isInstalled) {
				String swUsage = (String) swUsageRow.get("SOFTWAREUSAGE");
				if(frequentlyUsed.equals(swUsage)){
					frequentlyUsedCount++;
				} else if(occasionallyUsed.equals(swUsage)){
					occasionallyUsedCount++;
				} else if(rarelyUsed.equals(swUsage)){
					rarelyUsedCount++;
				}
			}
			// A row is created only for an install; an uninstall with no stored row writes
			// nothing.
			if(installed > 0){
				DataObject siteObj= ResourcesUtil.getInstance().getPersistenceLite().constructDataObject();
				Row siteRow = new Row("SWComplianceBySite");
				siteRow.set("SOFTWAREID", softwareId);
				siteRow.set("SITEID", siteId);
				siteRow.set("INSTALLED", installed);
				siteRow.set("ALLOCATED", allocated);
				siteRow.set("FREQUENTLYUSED", frequentlyUsedCount);
				siteRow.set("RARELYUSED", rarelyUsedCount);
				siteRow.set("OCCASIONALLYUSED", occasionallyUsedCount);
				// Unlimited installations store -1 as the total and force Compliant, whether or
				// not compliance calculation is enabled.
				if(new SoftwareRepository().isUnlimitedInstallationPurchased(softwareId)) {
					siteRow.set("TOTALSITELICENSES", -1L);
					siteRow.set("SWCOMPLIANCETYPEID", getCompliantId());
				}else if(CommonAssetUtil.getInstance().isComplianceCalculationEnabled(softwareId)) {
					siteRow.set("SWCOMPLIANCETYPEID", complianceType);
				}
				// CALCOUNT -1 marks a per-processor CAL purchase.
				if(isPerProcessorCALPurchased(softwareId)) {
					siteRow.set("CALCOUNT", -1L);
				}
				siteObj.addRow(siteRow);
				ResourcesUtil.getInstance().getPersistenceLite().add(siteObj);
			}
		}
	}

	/**
	 * Returns the SITEID of the first ResourceLocation row for the resource, or null when it has
	 * no location.
	 */
	private Long getSiteId(Long workstationId) throws Exception {
		DataObject dObj = ResourcesUtil.getInstance().getPersistenceLite().get("ResourceLocation", new Criteria(Column.getColumn("ResourceLocation", "RESOURCEID"), workstationId, QueryConstants.EQUAL));
		if(dObj.containsTable("ResourceLocation")){
			Row row = dObj.getFirstRow("ResourceLocation");
			return (Long) row.get("SITEID");
		}
		return null;
	}

	public void updateSoftwareComplianceType(Long siteId, Long softwareId, Long purchased, Long installed, Long allocated, Long allocatedToOtherSW, Long frequentlyUsedCount, Long occasionallyUsedCount, Long rarelyUsedCount, Long availableCount) throws Exception{

		Long complianceType = null;

		// Null or positive siteId selects the per-site table; zero or a negative siteId selects
		// the company-wide details table, which is matched on SOFTWAREID alone.
		String tableName="SWComplianceDetails";
		if(siteId == null || siteId > 0){
			tableName = "SWComplianceBySite";
		}
		// An explicit availableCount wins. Otherwise available is purchased minus both allocation
		// kinds, e.g. 10 - (4 + 2) = 4. It stays 0 for the null-site row, which never has that
		// column written.
		Long available = 0L;
		if(availableCount != null) {
			available = availableCount;
		} else if(purchased != null && purchased > (allocated+allocatedToOtherSW) && ("SWComplianceDetails".equals(tableName) || (siteId != null && siteId > 0))) {
			available = (purchased-(allocated+allocatedToOtherSW));
		}

		// Limited purchases whose allocations differ from installs are graded by seats: fewer
		// allocated than installed is Violated; more allocated is Compliant only when every
		// purchased seat is allocated. Example: purchased 10, allocated 5, installed 3 gives
		// OverLicensed; purchased 5 gives Compliant.
		if((purchased != null && purchased != -1) && (allocated == null || allocated.longValue() != installed.longValue())){
			if(tableName.equals("SWComplianceBySite")){
				if(allocated != null && allocated < installed) {
					complianceType = getViolatedId();
				} else if (allocated!=null && allocated.longValue() == installed.longValue() && purchased > allocated) {
					complianceType = getOverLicenseId();
				} else if (allocated!=null && allocated.longValue() == installed.longValue()) {
					complianceType = getCompliantId();
				} else if (allocated > installed){
					if((purchased - allocated) == 0){
						complianceType = getCompliantId();
					} else {
						complianceType = getOverLicenseId();
					}
				}
			}else{
				if(allocated != null && allocated < installed) {
					complianceType = getViolatedId();
				} else if (allocated!=null && allocated.longValue() == installed.longValue() && purchased > allocated) {
					complianceType = getOverLicenseId();
				} else if (allocated!=null && allocated.longValue() == installed.longValue()) {
					complianceType = getCompliantId();
				} else if (allocated > installed){
					if((purchased - allocated) == 0){
						complianceType = getCompliantId();
					} else {
						complianceType = getOverLicenseId();
					}
				}
			}

		}else if((purchased != null && purchased != -1) || installed != 0){
			if(purchased != null && purchased > 0 && installed == 0) {
				// with licenses purchased but nothing installed, only OverLicensed applies
				complianceType = getOverLicenseId();
			} else if(purchased != null && purchased > 0 && available > 0) {
				complianceType = getOverLicenseId();
			} else {
				complianceType = getCompliantId();
			}
		}else{
			complianceType = getCompliantId();
		}

		UpdateQuery update = new UpdateQueryImpl(tableName);
		Criteria cri = new Criteria(Column.getColumn(tableName, "SOFTWAREID"), softwareId, QueryConstants.EQUAL);
		if(siteId == null || siteId >0L) {
			cri = cri.and(Column.getColumn(tableName, "SITEID"), siteId, QueryConstants.EQUAL);
		}
		update.setCriteria(cri);
		// The compliance type is written only when calculation is enabled for this software; the
		// counts are always written.
		if(complianceType != null && CommonAssetUtil.getInstance().isComplianceCalculationEnabled(softwareId)) {
			update.setUpdateColumn("SWCOMPLIANCETYPEID", complianceType);
		}
		update.setUpdateColumn("INSTALLED", installed);
		if(siteId != null && siteId > 0){
			// A null purchase is stored as -1, the same marker used for unlimited.
			update.setUpdateColumn("TOTALSITELICENSES", purchased == null ? -1 : purchased);
		}else if(tableName.equals("SWComplianceDetails")){
			update.setUpdateColumn("PURCHASED", purchased == null ? -1 : purchased);

		}
		// Null or negative usage counts leave the stored values unchanged, so callers without
		// usage data pass null.
		if(frequentlyUsedCount != null && frequentlyUsedCount >= 0) {
			update.setUpdateColumn("FREQUENTLYUSED", frequentlyUsedCount);
		}
		if(occasionallyUsedCount != null && occasionallyUsedCount >= 0) {
			update.setUpdateColumn("OCCASIONALLYUSED", occasionallyUsedCount);
		}
		if(rarelyUsedCount != null && rarelyUsedCount >= 0) {
			update.setUpdateColumn("RARELYUSED", rarelyUsedCount);
		}
		if(siteId != null && siteId > 0){
			update.setUpdateColumn("AVAILABLE", available);
		}else if(tableName.equals("SWComplianceDetails")){
			update.setUpdateColumn("AVAILABLE", available);
		}
		update.setUpdateColumn("ALLOCATED", allocated);
		ResourcesUtil.getInstance().getPersistenceLite().update(update);
	}

	/**
	 * Null when the component has no software mapping; callers then skip all compliance updates.
	 */
	private Long getSoftwareId(Long componentId) throws Exception {
		DataObject dObj = ResourcesUtil.getInstance().getPersistenceLite().get("ComponentDefinitionSoftware", new Criteria(Column.getColumn("ComponentDefinitionSoftware", "COMPONENTID"), componentId, QueryConstants.EQUAL));
		Long softwareId = null;
		if(dObj.containsTable("ComponentDefinitionSoftware")){
			softwareId = (Long) dObj.getFirstValue("ComponentDefinitionSoftware", "SOFTWAREID");
		}
		return softwareId;
	}

	public void handleDeleteSoftwareLicenses(Row licenseRow, Row resourceRow, Row orgLicenseRow, Row licenseSiteRow, boolean isCAL) throws Exception {
		// Downgrade licenses never change compliance counts.
		if(((Boolean) licenseRow.get("ISDOWNGRADELICENSE"))) {
			return;
		}
		Long softwareId = getSoftwareId((Long)resourceRow.get("COMPONENTID"));
		if(isCAL && softwareId != null){
			DataObject dObj = ResourcesUtil.getInstance().getPersistenceLite().get("SWComplianceDetails", new Criteria(Column.getColumn("SWComplianceDetails", "SOFTWAREID"), softwareId, QueryConstants.EQUAL));
			if(dObj.containsTable("SWComplianceDetails")){
				Long calCount = getPurchasedCALLicenseCount(null, softwareId);
				// A null CAL count becomes -1, and -1 skips every CALCOUNT update.
				calCount = calCount == null ? -1 : calCount;

				if(calCount != -1){
					UpdateQuery update = new UpdateQueryImpl("SWComplianceDetails");
					update.setCriteria(new Criteria(Column.getColumn("SWComplianceDetails", "SOFTWAREID"), softwareId, QueryConstants.EQUAL));
					update.setUpdateColumn("CALCOUNT", calCount);
					ResourcesUtil.getInstance().getPersistenceLite().update(update);

					Long siteId = null;
					if(licenseSiteRow != null){
						siteId = (Long) licenseSiteRow.get("SITEID");	
					}
					// A site-bound license with an installation count refreshes only its own
					// site's CALCOUNT.
					if(siteId != null  && licenseRow.get("INSTALLATIONSCOUNT") != null){
						calCount = getPurchasedCALLicenseCount(siteId, softwareId);
						update = new UpdateQueryImpl("SWComplianceBySite");
						Criteria cri = new Criteria(Column.getColumn("SWComplianceBySite", "SOFTWAREID"), softwareId, QueryConstants.EQUAL);
						cri = cri.and(Column.getColumn("SWComplianceBySite", "SITEID"), siteId, QueryConstants.EQUAL);
						update.setCriteria(cri);
						update.setUpdateColumn("CALCOUNT", calCount);
						ResourcesUtil.getInstance().getPersistenceLite().update(update);
					}else if(licenseRow.get("INSTALLATIONSCOUNT") == null){
						update = new UpdateQueryImpl("SWComplianceBySite");
						Criteria cri = new Criteria(Column.getColumn("SWComplianceBySite", "SOFTWAREID"), softwareId, QueryConstants.EQUAL);
						cri = cri.and(Column.getColumn("SWComplianceBySite", "SITEID"), null, QueryConstants.EQUAL);
						update.setCriteria(cri);
						update.setUpdateColumn("CALCOUNT", 0L);
						ResourcesUtil.getInstance().getPersistenceLite().update(update);
						Map allsites = AssetUtil.getInstance().getAllSites();
						Long tempSiteId = null;
						for(Iterator it = allsites.keySet().iterator(); it.hasNext(); ) {
							tempSiteId = (Long) it.next();
							calCount = getPurchasedCALLicenseCount(tempSiteId, softwareId);
							update = new UpdateQueryImpl("SWComplianceBySite");
							cri = new Criteria(Column.getColumn("SWComplianceBySite", "SOFTWAREID"), softwareId, QueryConstants.EQUAL);
							cri = cri.and(Column.getColumn("SWComplianceBySite", "SITEID"), tempSiteId, QueryConstants.EQUAL);
							update.setCriteria(cri);
							update.setUpdateColumn("CALCOUNT", calCount);
							ResourcesUtil.getInstance().getPersistenceLite().update(update);
						}
					}
				}
			}
		}
		else if(!isCAL && softwareId != null){
			Map data = getPurchasedAndAvailableCount((Long)resourceRow.get("COMPONENTID"));
			Long purchased = (Long) data.get("PURCHASED");
			if(purchased != null) {
				Long siteId = null;
				if(licenseSiteRow != null){
					siteId = (Long) licenseSiteRow.get("SITEID");
				}
				// A license linked to the organisation, or having no site, is treated as
				// company-wide.
				Boolean isCompanyWideLicense = false;
				if(orgLicenseRow != null || siteId == null){
					isCompanyWideLicense = true;
				}
				updateComplianceForDeleteLicense(siteId, softwareId, purchased, (Long) data.get("AVAILABLE"),(Long)licenseRow.get("INSTALLATIONSCOUNT"), isCompanyWideLicense);
			}
		}
	}
}
