package com.adventnet.servicedesk.asset.notification;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.common.util.CommonAssetUtil;
import com.adventnet.servicedesk.software.repository.SoftwareRepository;
import com.adventnet.servicedesk.utils.ResourcesUtil;

public class NotificationServiceUtil{

	/**
	 * Marks unlimited installations for the software. PURCHASED and TOTALSITELICENSES become -1,
	 * AVAILABLE becomes 0, and the rows are set compliant. Both updates filter on SOFTWAREID
	 * alone, so every site row of the software changes, not just one site.
	 */
	private void updateUnlimitedInstallationPurchase(Long softwareId) throws Exception {
	    UpdateQuery update = new UpdateQueryImpl("SWComplianceDetails");
	    update.setCriteria( new Criteria(Column.getColumn("SWComplianceDetails", "SOFTWAREID"), softwareId, 0));
	    update.setUpdateColumn("SWCOMPLIANCETYPEID", getCompliantId());
	    update.setUpdateColumn("PURCHASED", -1L);
	    update.setUpdateColumn("AVAILABLE", 0L);
        ResourcesUtil.getInstance().getPersistenceLite().update(update);

        update = new UpdateQueryImpl("SWComplianceBySite");
        Criteria cri = new Criteria(Column.getColumn("SWComplianceBySite", "SOFTWAREID"), softwareId, 0);
        update.setCriteria(cri);
        update.setUpdateColumn("SWCOMPLIANCETYPEID", getCompliantId());
        update.setUpdateColumn("TOTALSITELICENSES", -1L);
        update.setUpdateColumn("AVAILABLE", 0L);
        ResourcesUtil.getInstance().getPersistenceLite().update(update);
	}
	/**
     * Edit CAL license. Updates the CAL purchase count
     * @param softwareId
     * @param modifiedLicenseCount
     * @param licenseId
	 * @throws Exception 
     */
    private void updateComplianceForEditCALLicense (Long softwareId, Long modifiedLicenseCount, Long licenseId) throws Exception {
        // modifiedLicenseCount is a difference added to the stored CALCOUNT, not a new total: a
        // stored 10 with -3 gives 7. A stored -1 (unlimited) is written back unchanged. Nothing
        // happens when the software has no overall compliance row.
        Long purchasedCount = null;

        Criteria cri = new Criteria(Column.getColumn("SWComplianceDetails", "SOFTWAREID"), softwareId, 0);
        DataObject dObj = ResourcesUtil.getInstance().getPersistenceLite().get("SWComplianceDetails", cri);
        if (dObj.containsTable("SWComplianceDetails")) {
            purchasedCount = (Long)dObj.getFirstValue("SWComplianceDetails", "CALCOUNT");
            // CALCOUNT must be non-null here, because the comparison unboxes it.
            if(purchasedCount != -1L) { // if unlimitedCAl is not already purchased
                purchasedCount = purchasedCount + modifiedLicenseCount;
            }
            UpdateQuery update = new UpdateQueryImpl("SWComplianceDetails");
            update.setCriteria(cri);
            update.setUpdateColumn("CALCOUNT", purchasedCount);
            ResourcesUtil.getInstance().getPersistenceLite().update(update);

            //After updating CAL purchase count in overall compliance table, update to SWComplianceBySite table.
            Long siteId =  getSiteId(licenseId);
            // The site row gets the same difference. When the license has no site, only the
            // overall row changes.
            if (siteId != null) {
                updateComplianceBySiteForCALChange(siteId, softwareId, modifiedLicenseCount);
            }
        }
    }
    /**
     * Edit installation license. Updates purchased and available counts
     * @param softwareId
     * @param modifiedLicenseCount
     * @param licenseId
     */
    private void updateComplianceForEditLicense(Long softwareId, Long modifiedLicenseCount, Long licenseId ) throws Exception {
        // PURCHASED and AVAILABLE both move by modifiedLicenseCount: 10 purchased and 4 available
        // with +5 gives 15 and 9. With unlimited (-1) purchase, both values are passed on as read.
        // The site update runs even when getSiteId returns null.
        Long installedLicenseCount;
        Long purchasedCount;
        Long allocatedLicenseCount;
        Long available;
        Long softwareId1 = softwareId;
        Long allocatedToOtherSW;

        Criteria cri = new Criteria(Column.getColumn("SWComplianceDetails", "SOFTWAREID"), softwareId1, 0);
        DataObject dObj = ResourcesUtil.getInstance().getPersistenceLite().get("SWComplianceDetails", cri);

        if (dObj.containsTable("SWComplianceDetails")) {
            installedLicenseCount = (Long)dObj.getFirstValue("SWComplianceDetails", "INSTALLED");
            purchasedCount = (Long)dObj.getFirstValue("SWComplianceDetails", "PURCHASED");
            allocatedLicenseCount = (Long)dObj.getFirstValue("SWComplianceDetails", "ALLOCATED");
            available = (Long)dObj.getFirstValue("SWComplianceDetails", "AVAILABLE");
            allocatedToOtherSW = (Long)dObj.getFirstValue("SWComplianceDetails", "ALLOCATEDTODOWNGRADESW");
            //Updating purchased and available counts
            if(purchasedCount != -1L) { // if unlimitedInstallation is not already purchased
                purchasedCount = purchasedCount + modifiedLicenseCount;
                available = available + modifiedLicenseCount;
            }
            updateSoftwareComplianceType(-1L,softwareId1,purchasedCount, installedLicenseCount, allocatedLicenseCount,allocatedToOtherSW,null,null,null, available);
            
            //----After this updating compliance by site----
            updateComplianceBySiteForLicenseChange(getSiteId(licenseId), softwareId, modifiedLicenseCount);
        }
    }
    /**
     * Adds the new license's INSTALLATIONSCOUNT to the overall CALCOUNT. When CALCOUNT is already
     * -1, nothing is written, neither overall nor per site.
     */
    private void updateComplianceForAddCALLicense(Long softwareId, Row resourceRow, Row licenseRow, Row orgLicenseRow) 
    		throws Exception {
        Long calCount = null;
        Long softwareId1 = softwareId;

        Criteria cri = new Criteria(Column.getColumn("SWComplianceDetails", "SOFTWAREID"), softwareId1, 0);
        DataObject dObj = ResourcesUtil.getInstance().getPersistenceLite().get("SWComplianceDetails", cri);

        if (dObj.containsTable("SWComplianceDetails")) {
            calCount = (Long)dObj.getFirstValue("SWComplianceDetails", "CALCOUNT");
            //Calculating new total CAL purchased count
            if(calCount != -1L) { // if unlimitedCAl is not already purchased
              calCount = calCount +    (Long) licenseRow.get("INSTALLATIONSCOUNT");

              UpdateQuery update = new UpdateQueryImpl("SWComplianceDetails");
              update.setCriteria(cri);
              update.setUpdateColumn("CALCOUNT", calCount);
              ResourcesUtil.getInstance().getPersistenceLite().update(update);
              
	          // The site row is updated only when no orgLicenseRow is given. Its site comes from
	          // the resource's RESOURCEID.
	          if(orgLicenseRow == null) {
	              Long resourceId = (Long) resourceRow.get("RESOURCEID");
	              Long siteId =  getSiteId(resourceId);
	              updateComplianceBySiteForCALChange(siteId, softwareId, (Long) licenseRow.get("INSTALLATIONSCOUNT"));
	          }
            }
        }
    }
    /**
     * Inserts a new site compliance row, and a null purchase count is taken as unlimited (-1). For
     * a positive site with a nonzero count, TOTALSITELICENSES takes that count. With no site and
     * unlimited purchase, the row gets -1 licenses, 0 available and is compliant. Any other input
     * inserts a row holding only SOFTWAREID and SITEID.
     */
    private void addSiteCompliance(Long siteId, Long softwareId2, Long purchasedCount1,
			Long available) throws Exception {
		DataObject siteObj;
		//Installed Count and Allocated Count will be 0. So no need to Calculate over licenses
		//Checking here for compliance of site alone. no need external join for compliance type id.
    	purchasedCount1 = (purchasedCount1 == null) ? -1L : purchasedCount1;
        siteObj = ResourcesUtil.getInstance().getPersistenceLite().constructDataObject();
        Row siteRow = new Row("SWComplianceBySite");
        siteRow.set("SOFTWAREID", softwareId2);
        siteRow.set("SITEID", siteId);
        if(siteId != null && siteId > 0l  && purchasedCount1 != null && purchasedCount1 != 0L ) {
            siteRow.set("TOTALSITELICENSES", purchasedCount1);
            if (available != null ) {
                siteRow.set("AVAILABLE", available);
            }
            //Compliance type of the new row depends only on purchased and available counts
            if( CommonAssetUtil.getInstance().isComplianceCalculationEnabled(softwareId2)) {            	
            	 // A limited purchase with licenses left, or with no available count, is
            	 // over-licensed. Unlimited purchase or zero available is compliant. The type
            	 // stays unset when compliance calculation is off for the software.
            	 if((purchasedCount1 != -1L) && (available == null || available != 0L)) {
 	                siteRow.set("SWCOMPLIANCETYPEID", getOverLicenseId());
 	            } else {
 	                siteRow.set("SWCOMPLIANCETYPEID", getCompliantId());
 	            }
            }
            siteRow.set("AVAILABLE", purchasedCount1);
        }  else if (siteId == null && purchasedCount1 == -1L) {
            siteRow.set("AVAILABLE", 0L);
            siteRow.set("TOTALSITELICENSES", -1L);
            //Unlimited purchase is always compliant
            if( CommonAssetUtil.getInstance().isComplianceCalculationEnabled(softwareId2)) {
        		siteRow.set("SWCOMPLIANCETYPEID", getCompliantId());
     	    }           
        }
        siteObj.addRow(siteRow);
        ResourcesUtil.getInstance().getPersistenceLite().add(siteObj);
	}
	/**
	 * Gets the overall compliance row of the software, unless unlimited installations are purchased
	 * @param softwareId
	 * @return
	 */
	private DataObject getComplianceRow(Long softwareId) throws Exception {
		// The PURCHASED != -1 filter gives an empty DataObject when unlimited installations are
		// purchased, so callers skip the overall update then.
		Criteria criteria;
		DataObject dObj;
		
		 SelectQuery sql = new SelectQueryImpl(Table.getTable("SWComplianceDetails"));
			
			 sql.addSelectColumn(Column.getColumn("SWComplianceDetails", "SOFTWAREID"));  
			 sql.addSelectColumn(Column.getColumn("SWComplianceDetails", "PURCHASED"));
			 sql.addSelectColumn(Column.getColumn("SWComplianceDetails", "AVAILABLE"));
			 sql.addSelectColumn(Column.getColumn("SWComplianceDetails", "ALLOCATEDTODOWNGRADESW"));
			 criteria = new Criteria(Column.getColumn("SWComplianceDetails", "SOFTWAREID"), softwareId, 0);
			 criteria = criteria.and(Column.getColumn("SWComplianceDetails", "PURCHASED"), -1L, 1);
			 sql.setCriteria(criteria);
			 dObj = ResourcesUtil.getInstance().getPersistenceLite().get(sql);
	     return dObj;
	}


	/**
	 * Gets the compliance row of the software for the site
	 * @param softwareId
	 * @param siteId
	 * @return
	 * @throws Exception
	 */
	private DataObject getSiteComplianceRow(Long softwareId, Long siteId) throws Exception {
		// Only SWCOMPID, SOFTWAREID, TOTALSITELICENSES and AVAILABLE are selected, and the
		// returned row is written back with just these.
		DataObject dObj;
		Criteria criteria;
		
		 SelectQuery sql = new SelectQueryImpl(Table.getTable("SWComplianceBySite"));
			
			 sql.addSelectColumn(Column.getColumn("SWComplianceBySite", "SWCOMPID"));  
			 sql.addSelectColumn(Column.getColumn("SWComplianceBySite", "SOFTWAREID")); 
			 sql.addSelectColumn(Column.getColumn("SWComplianceBySite", "TOTALSITELICENSES"));
			 sql.addSelectColumn(Column.getColumn("SWComplianceBySite", "AVAILABLE"));
			 criteria = new Criteria(Column.getColumn("SWComplianceBySite", "SOFTWAREID"), softwareId, 0);
			 criteria = criteria.and(Column.getColumn("SWComplianceBySite", "SITEID"), siteId, 0);
			 sql.setCriteria(criteria);
			 dObj = ResourcesUtil.getInstance().getPersistenceLite().get(sql);
		return dObj;
	}

	/**
	 * purchasedCount is added to the existing counts, and AVAILABLE gains that count clamped at 0.
	 * Adding 5 to 10 purchased and 2 available gives 15 and 7. Adding -3 lowers PURCHASED to 7 and
	 * leaves AVAILABLE at 2. Nothing changes with unlimited installations, since getComplianceRow
	 * then returns no row.
	 */
	private void updateLicensePurchaseCount(Long siteId, Long softwareId, Long baseLicenseId, 
			Long purchasedCount) throws Exception{

		try{
			UpdateQuery update;
			DataObject dObject;
			Row complianceRow;
			Long available = purchasedCount; 
			available = (available < 0) ? 0L : available;

		dObject = getComplianceRow(softwareId);
		if(dObject.containsTable("SWComplianceDetails")) {
			complianceRow = dObject.getFirstRow("SWComplianceDetails");
			// Get current Purchased Count 
			Long purchased = (Long) complianceRow.get("PURCHASED");
			Long existingAvailable = (Long) complianceRow.get("AVAILABLE");
			//Update purchased with  Purchased + (new)Purchased
			complianceRow.set("PURCHASED", purchased + purchasedCount);
			//Add available too
			complianceRow.set("AVAILABLE", existingAvailable + available);
			dObject.updateRow(complianceRow);
			ResourcesUtil.getInstance().getPersistenceLite().update(dObject);
			// Re-marks the overall row as over-licensed in two cases: nothing is installed yet
			// licenses are purchased, or every install is allocated and licenses remain available.
			// Other rows keep their compliance type.
			update = new UpdateQueryImpl("SWComplianceDetails");
			if(CommonAssetUtil.getInstance().isComplianceCalculationEnabled(softwareId)) {
				update.setUpdateColumn("SWCOMPLIANCETYPEID", getOverLicenseId());
			}
				Criteria firstCriteria = new Criteria(Column.getColumn("SWComplianceDetails", "SOFTWAREID"), softwareId, 0);
				Criteria secondCriteria = new Criteria(Column.getColumn("SWComplianceDetails", "PURCHASED"), 0L, 5);
				secondCriteria = secondCriteria.and(Column.getColumn("SWComplianceDetails", "INSTALLED"), 0L, 0);
				//Handling if nothing is installed and aailable is purchased, as this might be a second time purchase after compliance type is updated as nothing installed
				//and now additionally purchased. scenario- inventory not run after install, purchase after
				Criteria thirdCriteria = new Criteria(Column.getColumn("SWComplianceDetails", "ALLOCATED"),Column.getColumn("SWComplianceDetails", "INSTALLED"), 0);
				thirdCriteria = thirdCriteria.and(Column.getColumn("SWComplianceDetails", "AVAILABLE"), 0L, 5);
				secondCriteria = secondCriteria.or(thirdCriteria);
				firstCriteria = firstCriteria.and(secondCriteria);
				update.setCriteria(firstCriteria);
				ResourcesUtil.getInstance().getPersistenceLite().update(update);
			//Same steps if site id is present
			siteId = (siteId != null && siteId == -1L)? null : siteId; //if site id is empty, siteid is -1L
			if (siteId != null) {
				//Ignoring purchase update if there is unlmited for the site already to avoid unnecessary updates
				dObject = getSiteComplianceRow(softwareId, siteId);
				//get current availble count
				if (dObject.containsTable("SWComplianceBySite")) {
					// the row is present
					complianceRow = dObject.getFirstRow("SWComplianceBySite");
					purchased = (Long) complianceRow.get("TOTALSITELICENSES");
					existingAvailable = (Long) complianceRow.get("AVAILABLE");
					// A site with unlimited (-1) or no TOTALSITELICENSES keeps its counts.
					if (purchased != null && purchased != -1L) {
						complianceRow.set("TOTALSITELICENSES", purchased + purchasedCount);
						complianceRow.set("AVAILABLE", existingAvailable + available);
						dObject.updateRow(complianceRow);
						ResourcesUtil.getInstance().getPersistenceLite().update(dObject);
						update = new UpdateQueryImpl("SWComplianceBySite");
						if(CommonAssetUtil.getInstance().isComplianceCalculationEnabled(softwareId)) {
							update.setUpdateColumn("SWCOMPLIANCETYPEID", getOverLicenseId());
						}
						firstCriteria = new Criteria(Column.getColumn("SWComplianceBySite", "SOFTWAREID"),softwareId, 0);
						firstCriteria = firstCriteria.and(Column.getColumn("SWComplianceBySite", "SITEID"), siteId, 0);
						secondCriteria = new Criteria(Column.getColumn("SWComplianceBySite", "TOTALSITELICENSES"), 0L,5);
						secondCriteria = secondCriteria.and(Column.getColumn("SWComplianceBySite", "INSTALLED"), 0L, 0);
						thirdCriteria = new Criteria(Column.getColumn("SWComplianceBySite", "ALLOCATED"),Column.getColumn("SWComplianceBySite", "INSTALLED"), 0);
						thirdCriteria = thirdCriteria.and(Column.getColumn("SWComplianceBySite", "AVAILABLE"), 0L,5);
						secondCriteria = secondCriteria.or(thirdCriteria);
						firstCriteria = firstCriteria.and(secondCriteria);
						update.setCriteria(firstCriteria);
						ResourcesUtil.getInstance().getPersistenceLite().update(update);
					}

				} else {
					// With no row for this site yet, one is inserted with this purchase as its
					// total.
					addSiteCompliance(siteId, softwareId, purchasedCount, available);
				}
			}
		}
		} catch (Exception e) {
			throw e;
		}

	} 
	
	/**
	 * Update by site with CAL count
	 * @param siteId
	 * @param softwareId
	 * @param calCount
	 * @throws Exception
	 */
    public void updateComplianceBySiteForCALChange(Long siteId,Long softwareId, Long calCount) throws Exception {
		updateComplianceBySiteForCALChange(siteId,softwareId, calCount,false);
	}

	/**
	 * If isPurchasedCalulated is true, calCount is the new absolute CAL count; if false, calCount
	 * is added to the stored count. A null calCount means unlimited (-1). isPurchasedCalulated
	 * must be non-null, since it is unboxed.
	 */
	public void updateComplianceBySiteForCALChange (Long siteId, Long softwareId, Long calCount, Boolean isPurchasedCalulated) throws Exception {
        DataObject dObj;
        Row siteRow;
        siteId = (siteId != null && siteId == -1L) ? null : siteId; //if site id is empty, siteid is -1L
        calCount = (calCount == null) ? -1L : calCount;
        if(siteId != null && siteId > 0) {
        	//Get the record for this site along with CALCOUNT to decide what to update
			Criteria cri = new Criteria(Column.getColumn("SWComplianceBySite", "SOFTWAREID"), softwareId, 0);
			cri = cri.and(Column.getColumn("SWComplianceBySite", "SITEID"), siteId, 0);
			dObj = ResourcesUtil.getInstance().getPersistenceLite().get("SWComplianceBySite", cri);
			//If rows already present for the site update the count
			if(dObj.containsTable("SWComplianceBySite")) {
				siteRow = dObj.getRow("SWComplianceBySite");
				Long purchased = (Long)  dObj.getFirstValue("SWComplianceBySite", "CALCOUNT");

				if ( !isPurchasedCalulated ) {
					if(purchased != -1L) { // if unlimitedCAl is not already purchased
						purchased = purchased + calCount;
					}
				} else {
					purchased = calCount;
				}
				// A zero calCount resets the site's CALCOUNT to 0, whatever was stored or added.
				if (calCount == 0) {
					purchased = 0L;
				}
				UpdateQuery update = new UpdateQueryImpl("SWComplianceBySite");

				cri = new Criteria(Column.getColumn("SWComplianceBySite", "SOFTWAREID"), softwareId, 0);
				if (siteId == null || siteId > 0) {
					// Unlimited CAL count is updated for all sites of the software
					if (purchased != -1) {
						cri = cri.and(Column.getColumn("SWComplianceBySite", "SITEID"), siteId, 0);
					}
				}
				update.setCriteria(cri);
				update.setUpdateColumn("CALCOUNT", purchased);
				ResourcesUtil.getInstance().getPersistenceLite().update(update);
			}
			else  {
				//if rows are not updated add site row
				DataObject siteObj = ResourcesUtil.getInstance().getPersistenceLite().constructDataObject();
				siteRow = new Row("SWComplianceBySite");
				siteRow.set("SOFTWAREID", softwareId);
				siteRow.set("SITEID", siteId);
				// With unlimited CAL on the overall row, the new site row is unlimited too.
				// Otherwise calCount is stored as given, even in the additive mode.
				if(isPerProcessorCALPurchased(softwareId)) {
					//if Installation is cal within site then copy cal as unlimited
					siteRow.set("CALCOUNT", -1L);
				} else {
					siteRow.set("CALCOUNT", calCount);
				}
				// Unlimited installations also make the new site row unlimited and compliant.
				if(new SoftwareRepository().isUnlimitedInstallationPurchased(softwareId)) {
					siteRow.set("TOTALSITELICENSES",-1L);
					siteRow.set("SWCOMPLIANCETYPEID", getCompliantId());
				}
				siteObj.addRow(siteRow);
	            ResourcesUtil.getInstance().getPersistenceLite().add(siteObj);
			} 
		} 
        else {
			// No site given: update the CAL count of the rows without a site,
			// or of all rows of the software when unlimited CAL is purchased
            UpdateQuery update = new UpdateQueryImpl("SWComplianceBySite");
			Criteria cri = new Criteria(Column.getColumn("SWComplianceBySite", "SOFTWAREID"), softwareId,
					0);
            // A finite calCount touches only rows without a site, and the additive mode leaves
            // unlimited ones out. The matched rows get 0; only -1 is written as given.
            if (calCount != -1) {
    			cri = cri.and(Column.getColumn("SWComplianceBySite", "SITEID"), null, 0);
    			if (!isPurchasedCalulated) {
    				cri = cri.and(Column.getColumn("SWComplianceBySite", "CALCOUNT"), -1L, 1);
    			}
			}
            update.setCriteria(cri);
            if(calCount == -1) {
            	update.setUpdateColumn("CALCOUNT", -1L);
            } else {
            	update.setUpdateColumn("CALCOUNT", 0L);
            }
            ResourcesUtil.getInstance().getPersistenceLite().update(update);
        }
    }

	/**
	 * True when the software's overall row has CALCOUNT -1.
	 */
	private boolean isPerProcessorCALPurchased(Long softwareId) throws Exception {
		Criteria cri = new Criteria(Column.getColumn("SWComplianceDetails", "SOFTWAREID"), softwareId, 0);
		cri = cri.and(Column.getColumn("SWComplianceDetails", "CALCOUNT"), -1L, 0);
		DataObject dObj = ResourcesUtil.getInstance().getPersistenceLite().get("SWComplianceDetails", cri);
		if (dObj.containsTable("SWComplianceDetails")) {
			return true;
		}
		return false;
	}
    
    /*
     * Overloaded method without a previous default available count
     */
	private void updateComplianceBySiteForLicenseChange(Long siteId, Long softwareId,Long purchasedCount) throws Exception {
		// Passes null as the available count.
		updateComplianceBySiteForLicenseChange(siteId, softwareId, purchasedCount, null);
	}

}
