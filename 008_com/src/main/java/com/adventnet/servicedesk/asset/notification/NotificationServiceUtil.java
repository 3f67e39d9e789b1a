package com.adventnet.servicedesk.asset.notification;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.ActionInfo;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.asset.discovery.DiscoverDetails;
import com.adventnet.servicedesk.asset.util.AssetUtil;
import com.adventnet.servicedesk.software.repository.SoftwareLicenseRepository;
import com.adventnet.servicedesk.software.util.ComplianceCalculationUtil;
import com.adventnet.servicedesk.software.util.SoftwareUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Singleton that turns persistence change notifications on software, license, workstation, site
 * and CAL tables into compliance updates, either right away or by queueing software ids for the
 * scheduled calculation.
 */
public class NotificationServiceUtil {
    
    private Logger logger = Logger.getLogger(NotificationServiceUtil.class.getName());
    private String frequentlyUsed = "Frequently";
    private String rarelyUsed = "Rarely";
    private String occasionallyUsed = "Occasionally";
    /**
     * These ids are looked up by compliance type name on first use and cached; a null result is
     * looked up again on the next call.
     */
    private Long compliantId = null;
    private Long violatedId = null;
    private Long overLicenseId = null;
  
    public List<Long> suiteInstallations = null;
    private Boolean isCacheDataLoaded = Boolean.FALSE;

    
    private static NotificationServiceUtil nsutil = null; 
    private static String isSoftwareUpdated = "IS_SOFTWARE_UPDATED";
        
    private NotificationServiceUtil(){
    }
    public static NotificationServiceUtil  getInstance(){
        if(nsutil==null){
        	nsutil=new NotificationServiceUtil();
        }
        return nsutil;
    }
    
 
    
    private Long getCompliantId() throws Exception {
    	if(compliantId == null) {
    		compliantId = new SoftwareUtil().getSWComplianceTypeId("Compliant");
    	}
    	return compliantId;
    }
    
    private Long getViolatedId() throws Exception {
    	if(violatedId == null) {
    		violatedId = new SoftwareUtil().getSWComplianceTypeId("Under Licensed");
    	}
    	return violatedId;
    }
    
    private Long getOverLicenseId() throws Exception {
    	if(overLicenseId == null) {
    		overLicenseId = new SoftwareUtil().getSWComplianceTypeId("Over Licensed");
    	}
    	return overLicenseId;
    }
    
    
    /**
     * Queues a software id for scheduled compliance calculation. An id already queued only gets
     * its lastScanTime refreshed, so repeated changes to one software add no second entry.
     * Exceptions are printed and swallowed so that one failing id does not stop the caller's loop.
     */
    private void addSoftwareToModifiedList(Long softwareId) throws Exception 
    { 
    	try {
	    	Map modifiedSoftwareList = ComplianceCalculationUtil.getInstance().getModifiedSoftwareList();
	    	DiscoverDetails discoverDetails = (DiscoverDetails)modifiedSoftwareList.get(softwareId);
	    	if(discoverDetails != null) {
	    		discoverDetails.lastScanTime = System.currentTimeMillis();
	    	}
	    	else {
	    		discoverDetails = new DiscoverDetails(System.currentTimeMillis());
	    		ComplianceCalculationUtil.getInstance().addSoftwareToModifiedList(softwareId, discoverDetails, true);
	    	}
    	}
    	catch(Exception e) {
    		e.printStackTrace();
    	}
    }
 
    
    /**
     * Scheduled path: collects the software ids touched by a scan batch instead of recalculating.
     * SoftwareInfo rows count only for active computers. With no table names, only deleted
     * SoftwareInfo rows are taken, read from the operations list.
     */
    private void addToSchedule(DataObject dObj) throws Exception { 
    	if(dObj.containsTable("SoftwareList")) {
	    	Iterator it = dObj.getRows("SoftwareList");
	    	Row row = null; 
	    	ResourcesUtil.getInstance().getPersistenceLite().constructDataObject();
	    	while(it.hasNext()){ 
	    		row = (Row)it.next(); 
	    		addSoftwareToModifiedList((Long)row.get("SOFTWAREID"));
	    	}
    	}
    	if(dObj.containsTable("SoftwareInfo"))    
    	{ 
    		List involvedTables=dObj.getTableNames();
    		if(involvedTables.size()>0){
		    	Iterator it = dObj.getRows("SoftwareInfo");
		    	Row row = null;  
		    	while(it.hasNext()){   
		    		row = (Row) it.next(); 
		    		if(isActiveComputer((Long)row.get("WORKSTATIONID"))) {
			    		Long oldSoftwareId = (Long)row.getOriginalValue("SOFTWAREID");
			    		Long currentSoftwareId = (Long) row.get("SOFTWAREID"); 
			    		// operation index: 1 = insert, 2 = update, 3 = delete
			    		if(row.getOperationIndex() == 1 || row.getOperationIndex() == 3 || row.getOperationIndex() == 2){    
			    	  		addSoftwareToModifiedList(currentSoftwareId);							 
			  				// When an installation row is moved to another software, both counts
			  				// change: a row changed from software 10 to 12 queues 12 and then 10.
			  				if(oldSoftwareId!=null && currentSoftwareId.longValue()!=oldSoftwareId.longValue()) { 
			  					addSoftwareToModifiedList(oldSoftwareId);
			  				}
			    		}   		
		    		}
		    	}     			
    		}else{    
    	 		List operations=dObj.getOperations();      
            	for (Object obj : operations) {
            		ActionInfo actinfo = (ActionInfo) obj;
            		Row involvedRow = (Row)actinfo.getValue();
            		if(involvedRow.getOperationIndex() == 3 && involvedRow.getTableName().equals("SoftwareInfo")){
            			if(isActiveComputer((Long)involvedRow.get("WORKSTATIONID"))) {
							addSoftwareToModifiedList((Long)involvedRow.get("SOFTWAREID"));
            			}
            		}
            	} 
    		}  
    	}
    }
    
    /**
     * Single-row form of the scheduled path; only SoftwareInfo rows on active computers queue
     * their software id.
     */
    private void addToSchedule(Row involvedRow) throws Exception {
		String involvedTable = involvedRow.getOriginalTableName(); 
		if(involvedTable.equals("SoftwareInfo")) {
			if(isActiveComputer((Long)involvedRow.get("WORKSTATIONID"))) {
				addSoftwareToModifiedList((Long)involvedRow.get("SOFTWAREID")); 
			}
		}
    }
    
    /**
     * Entry point for change notifications. A non-empty involvedTables list takes precedence over
     * involvedRow. Suite installations load once, before the first change is handled. Scan-thread
     * SoftwareInfo changes are only queued when scheduled calculation is enabled; every other
     * change is handled at once.
     */
    public void updateModifiedDetails(DataObject dObj, List involvedTables, Row involvedRow, List operations, boolean isScanThread) throws Exception {
    	if(!isCacheDataLoaded) {
    		loadSuiteInstalltions();
    		isCacheDataLoaded = Boolean.TRUE;
    	}
    	boolean isScheduledUpdate = ComplianceCalculationUtil.getInstance().isScheduleComplianceCalculationEnabled();
    	if(involvedTables!=null && involvedTables.size()>0) {
    		if(isScheduledUpdate && involvedTables.contains("SoftwareInfo") && isScanThread) {
    			addToSchedule(dObj);    
    			return;
    		}
    		
    		boolean isSoftwareChanges = involvedTables.contains("SoftwareList") || involvedTables.contains("SoftwareInfo") || involvedTables.contains("SoftwareType");
    		boolean isLicenseChanges = involvedTables.contains("SoftwareLicenses");    		
    		boolean isWorkstationChanges = involvedTables.contains("SystemInfo"); 
    		boolean isWorkstationStateChanges = involvedTables.contains("ResourceStateHistory");
    		boolean isSiteChanges = involvedTables.contains("ResourceLocation");
    		boolean isCALInstallationChanges = involvedTables.contains("CALUsageInfo");
    		
    		// Only the first matching branch runs, so the order sets the priority: a batch
    		// touching both SoftwareInfo and SoftwareLicenses is handled as a software change
    		// only.
    		if(isSoftwareChanges) {
    			handleSoftwareChanges(dObj);  
    		}
    		else if(isLicenseChanges) {
    			handleLicenseChanges(dObj);	
    		}
    		else if(isWorkstationChanges){
    			// SystemInfo together with ResourceLocation is a site move. SystemInfo alone leads
    			// only to a log entry.
    			if(isSiteChanges) {
    				updateSiteChanges(dObj);
    			}
    			else {
 					logger.log(Level.INFO, "No need to do anything, this block will get called if any new workstation/server is added.");    			
    			}
    		}  	
    		else if(isWorkstationStateChanges){
				handleWorkstationStateChanges(dObj);
    		}
    		else if(isSiteChanges) {
    			updateSiteChanges(dObj);
    		}
    		else if(isCALInstallationChanges){
    			updateCALAllocationDetails(dObj);
    		}    		
    	}
    	else if(involvedRow != null) {
    		String involvedTable = involvedRow.getOriginalTableName(); 
        	if(isScheduledUpdate && involvedTable.equals("SoftwareInfo") && isScanThread)
        	{
        		addToSchedule(involvedRow);
        		return; 
        	}
    		boolean isSoftwareChanges = involvedTable.equals("SoftwareList") || involvedTable.equals("SoftwareInfo");
    		boolean isLicenseChanges = involvedTable.equals("SoftwareLicenses");    		
    		boolean isWorkstationChanges = involvedTable.equals("SystemInfo");    		
    		boolean isCALInstallationChanges = involvedTable.equals("CALUsageInfo");

    		Long lastUpdatedId = -1L;
    		if(isSoftwareChanges) {
    			if(involvedTable.equals("SoftwareList")) {
    				logger.log(Level.FINE,"No need to do any action");
    			}
    			else if(involvedTable.equals("SoftwareInfo")) {
    				if(isActiveComputer((Long)involvedRow.get("WORKSTATIONID"))){
        				Row swUsageRow = getSoftwareUsageInformation(involvedRow, operations);
        				updateComplianceForSoftwareInstallation(involvedRow, swUsageRow, false);
	    			}
    			}
    		}
    		else if(isLicenseChanges){ 
    			// In single-row mode the related license rows come from the operations list. The
    			// license counts as CAL only if a ClientAccessLicense row for it is present there.
    			Long licenseId = (Long)involvedRow.get("RESOURCEID");
    			Row calRow = getTableRow(operations, "ClientAccessLicense", "LICENSEID", licenseId);
    			boolean isCAL = false;
    			if(calRow != null) {
    				isCAL = true;
    			}
    			Row resourceRow = getTableRow(operations, "Resources", "RESOURCEID", licenseId);
    			Row licenseSiteRow  =  getTableRow(operations, "ResourceLocation", "RESOURCEID", licenseId);
    			Row orgLicenseRow =  getTableRow(operations, "OrganizationLicenses", "RESOURCEID", licenseId);
    			
    			handleDeleteSoftwareLicenses(involvedRow, resourceRow, orgLicenseRow, licenseSiteRow,isCAL);
    		}
    		else if(isCALInstallationChanges){
    			Long calLicenseId = (Long)involvedRow.get("LICENSEID");
    			if(calLicenseId != null && calLicenseId.longValue() != lastUpdatedId.longValue()) {
    				updateCALDeAllocationDetails(calLicenseId);
    				lastUpdatedId = calLicenseId;
    			}
    		}
    		else if(isWorkstationChanges){ 
				logger.log(Level.FINE, "Yet to implement");
    		}
    	} 	
    }
    
    
   
    
    /**
     * Returns the first row of the given table whose compared column equals licenseId, or null.
     * licenseId must not be null, and every row of that table in operations must hold a non-null
     * value in the compared column.
     */
    public Row getTableRow(List operations, String tableName, String compareColumnName, Long licenseId) {
     	for (Object obj : operations) {
    		ActionInfo actinfo = (ActionInfo) obj;
    		Row row = (Row)actinfo.getValue();
    		if(tableName.equals(row.getOriginalTableName())) {
    			Long columnValue = (Long)row.get(compareColumnName);
    			if(licenseId.longValue() == columnValue.longValue()) {
    				return row;
    			}
    		}
    	} 
    	return null;
    }

    
    /**
     * Dispatches each license row by operation index. An exception is logged and not rethrown, and
     * it also ends processing of the remaining rows.
     */
    public void handleLicenseChanges(DataObject dObj) {
    	try {
    		if(dObj.containsTable("SoftwareLicenses")) {
    			
    			Iterator it = dObj.getRows("SoftwareLicenses");
    			Row row = null; 
		    	Row resourceRow = null; 
		    	Row orgLicenseRow = null; 
		    	Row calRow = null;
		    	Row licenseSiteRow = null;
		    	
    			while(it.hasNext()) {
    				row = (Row)it.next();
    				Long licenseId = (Long)row.get("RESOURCEID");
    				
    				calRow = dObj.getRow("ClientAccessLicense", new Criteria(Column.getColumn("ClientAccessLicense", "LICENSEID"), licenseId, 0));
    				boolean isCAL = false;
    				if(calRow != null) {
        				isCAL = true;
    				}
    				else {
    					// With no CAL row in this batch, the license still counts as CAL when its
    					// type tracks by CAL and this change left LICENSETYPEID as it was.
    					String trackBy = new SoftwareUtil().getTrackBy((Long) row.get("LICENSETYPEID"));
    					if("CAL".equals(trackBy) && ((Long) row.get("LICENSETYPEID")).longValue() == ((Long) row.getOriginalValue("LICENSETYPEID")).longValue()) {
        					isCAL = true;    						
    					}
    				}
    				resourceRow = dObj.getRow("Resources", new Criteria(Column.getColumn("Resources", "RESOURCEID"), licenseId, 0));
        			licenseSiteRow  =  dObj.getRow("ResourceLocation", new Criteria(Column.getColumn("ResourceLocation", "RESOURCEID"), licenseId, 0));
        			// Organization licenses are looked up only when the batch holds that table;
        			// otherwise orgLicenseRow stays null for every row.
        			if(dObj.containsTable("OrganizationLicenses")){
        				orgLicenseRow  = dObj.getRow("OrganizationLicenses", new Criteria(Column.getColumn("OrganizationLicenses", "RESOURCEID"), licenseId, 0));
        			}
        			
    				if(row.getOperationIndex() == 1){
    					// A renewed license is handled as an update of the license it was renewed
    					// from. That way its count replaces the old count instead of adding to it.
    					if((Boolean)row.get("ISRENEWED")){
    						Row oldLicenseRow = getRenewedFromLicenseRow(row);
   							handleUpdateSoftwareLicenses(oldLicenseRow, resourceRow, orgLicenseRow, licenseSiteRow, isCAL);
   						}
   						else{
	    					handleAddSoftwareLicenses(row, resourceRow, orgLicenseRow, licenseSiteRow, isCAL);
   						}
    				}
    				else if(row.getOperationIndex() == 2){ 
    					handleUpdateSoftwareLicenses(row, resourceRow, orgLicenseRow, licenseSiteRow, isCAL);
    				}
    				else if(row.getOperationIndex() == 3){
    					handleDeleteSoftwareLicenses(row, resourceRow, orgLicenseRow, licenseSiteRow, isCAL); 
					}
    			}
    		}
    	} catch(Exception exp) {
    		logger.log(Level.SEVERE, exp.getMessage(), exp);
    	}
    }

    /**
     * Loads the license this one was renewed from and gives it the renewed license's
     * INSTALLATIONSCOUNT. For example, a base license with 50 and a renewal with 80 gives a row
     * with 80. If no base license is found, the new row is returned unchanged.
     */
    private Row getRenewedFromLicenseRow(Row rowObj) throws Exception{
    	DataObject dObject = new SoftwareLicenseRepository().getBasicSoftwareLicenseDetails(getRenewedFromLicenseId((Long)rowObj.get("RESOURCEID")));
    	if(dObject.containsTable("SoftwareLicenses")){
    		Row oldLicenseRow = dObject.getFirstRow("SoftwareLicenses");
    		Long previousLicenseCount = (Long)oldLicenseRow.get("INSTALLATIONSCOUNT");
    		Long latestLicenseCount = (Long)rowObj.get("INSTALLATIONSCOUNT");
    		oldLicenseRow.set("INSTALLATIONSCOUNT", latestLicenseCount);
    		dObject.updateRow(oldLicenseRow);
    		return  oldLicenseRow;
    	}
			
    	return rowObj;
    }
    
    /**
     * Returns BASELICENSEID of the first history row whose RENEWEDLICENSEID matches, or null when
     * there is none.
     */
    private Long getRenewedFromLicenseId(Long licenseId) throws Exception{
    	SelectQuery sql = new SelectQueryImpl(Table.getTable("LicenseRenewalHistory"));
    		sql.addSelectColumn(Column.getColumn("LicenseRenewalHistory", "HISTORYID"));
    		sql.addSelectColumn(Column.getColumn("LicenseRenewalHistory", "BASELICENSEID"));
    		sql.setCriteria(new Criteria(Column.getColumn("LicenseRenewalHistory", "RENEWEDLICENSEID"), licenseId, 0));
    		DataObject dObject = ResourcesUtil.getInstance().getPersistenceLite().get(sql);
    	if(dObject.containsTable("LicenseRenewalHistory")){
    		return (Long)dObject.getFirstRow("LicenseRenewalHistory").get("BASELICENSEID");
    	}
    	return null;
    }
    public void handleAddSoftwareLicenses(Row licenseRow, Row resourceRow, Row orgLicenseRow, Row licenseSiteRow, boolean isCAL) throws Exception{ 
    	Long softwareId = getSoftwareId((Long)resourceRow.get("COMPONENTID"));
		Long licenseId = null;
		if(resourceRow != null) {
			licenseId = (Long)resourceRow.get("RESOURCEID");
		}
		else if(licenseRow != null){
			licenseId = (Long)licenseRow.get("RESOURCEID");
		}
		
		// The site comes from the ResourceLocation row. The stored site is looked up when there is
		// no such row, or when its SITEID is null and the license is not an organization license.
		Long siteId = null;			
		if(licenseSiteRow != null){
			siteId = (Long) licenseSiteRow.get("SITEID");
			if(siteId == null && orgLicenseRow == null){
				siteId = getSiteId(licenseId);
			}
		}
		else{
			siteId = getSiteId(licenseId);			
		}
	
		if(isCAL && softwareId != null) { // For CAL Licenses		
			String licenseOptionName = new SoftwareUtil().getLicenseOptionName((Long) licenseRow.get("LICENSEOPTIONID"));
			// A "Per Processor" CAL is recorded as unlimited; any other CAL option adds to the CAL
			// count.
			if("Per Processor".equals(licenseOptionName)) {
				updateComplianceForUnlimitedCAL(softwareId, siteId);
			}
			else {
					updateComplianceForAddCALLicense(softwareId, resourceRow, licenseRow, orgLicenseRow);
			}
		}
		else if(!isCAL && softwareId != null) { // For Simple Software Licenses
			Boolean isUpgradeLicense = (Boolean)licenseRow.get("ISUPGRADELICENSE");
			Boolean isDowngradeLicense = (Boolean)licenseRow.get("ISDOWNGRADELICENSE");
			Long baseLicenseId = null;
						
			// Downgrade licenses change no purchase counts.
			if(isDowngradeLicense) {
				return;
			}
			
			// For an upgrade license, the base software's compliance is recalculated overall and
			// per site. A purchased count of -1 skips this.
			if(isUpgradeLicense) {
				DataObject baseSWDetails = getBaseLicenseForUpgrade(licenseId);
				Long baseSoftwareId = null;
				if(baseSWDetails.containsTable("SoftwareLicenses")){						
					baseLicenseId = (Long) baseSWDetails.getFirstRow("SoftwareLicenses").get("RESOURCEID");
				}
				if(baseSWDetails.containsTable("ComponentDefinitionSoftware")){						
					baseSoftwareId = (Long) baseSWDetails.getFirstRow( "ComponentDefinitionSoftware" ).get("SOFTWAREID");
				}
				
				if(baseSoftwareId != null && baseLicenseId != null) {
					Map data = getPurchasedAndAvailableCount(null, baseSoftwareId, true);
	    			Long purchasedCount = (Long)data.get("PURCHASED");
	    			if(purchasedCount != -1){
		    			Long allocatedToOtherSW = 0L;
		    			updateComplianceDetails(baseSoftwareId, purchasedCount, (Long) data.get("AVAILABLE"), allocatedToOtherSW);					
						if(siteId != null && licenseRow.get("INSTALLATIONSCOUNT") != null) {
				    		data = getPurchasedAndAvailableCount(siteId, baseSoftwareId, true);
				    		updateSoftwareSiteCompliance(siteId, baseSoftwareId, (Long) data.get("PURCHASED"), (Long) data.get("AVAILABLE"), allocatedToOtherSW);
				        }
				        // With no installation count, the site-less entry is reset to zero and
				        // then every site is recalculated.
				        if(licenseRow.get("INSTALLATIONSCOUNT") == null) {
    						updateSoftwareSiteCompliance(null, baseSoftwareId, 0L, 0L, 0L);
        					Map allsites = AssetUtil.getInstance().getAllSites();
				        		Long tempSiteId = null;
   				        	for (Iterator it = allsites.keySet().iterator(); it.hasNext();) {
   				        		tempSiteId = (Long) it.next();
				        		data = getPurchasedAndAvailableCount(tempSiteId, baseSoftwareId, true);
				        		updateSoftwareSiteCompliance(tempSiteId, baseSoftwareId, (Long) data.get("PURCHASED"), (Long) data.get("AVAILABLE"), 0L);
   				        	}
    					}
					}
				}

			}
			
			if(licenseRow.get("INSTALLATIONSCOUNT") == null) { // Unlimited Installation Count
    			updateUnlimitedInstallationPurchase(softwareId);	
			}
			else {
    			// baseLicenseId is non-null only for an upgrade license whose base license was
    			// found.
    			updateLicensePurchaseCount(siteId, softwareId, baseLicenseId, (Long)licenseRow.get("INSTALLATIONSCOUNT"));
			}
		}
		else { 
			logger.log(Level.INFO, "No software found for the product [ " + resourceRow.get("COMPONENTID") + " ]");
		}
	
    }
    
	/**
	 * Writes -1 as CALCOUNT for the software overall and for the site.
	 */
	private void updateComplianceForUnlimitedCAL(Long softwareId,Long siteId) throws Exception{
		UpdateQuery update = new UpdateQueryImpl("SWComplianceDetails");
		update.setCriteria(new Criteria(Column.getColumn("SWComplianceDetails", "SOFTWAREID"), softwareId, 0));
		update.setUpdateColumn("CALCOUNT", -1L);
		ResourcesUtil.getInstance().getPersistenceLite().update(update);
		updateComplianceBySiteForCALChange(siteId, softwareId, Long.valueOf(-1L), Boolean.TRUE);
	}


    private Persistence proxy = null;
    public void setPersistenceObject(Persistence proxy) {
    	this.proxy = proxy;
    } 
    
}
