/*
 * Keeps software compliance data in step with changes to software, installations, licenses, sites
 * and computer states. Changes enter through updateModifiedDetails, either as a DataObject with
 * the tables it touched or as a single row with its operations. They are dispatched by table to
 * handlers that adjust INSTALLED, ALLOCATED, PURCHASED, TOTALSITELICENSES, AVAILABLE, CALCOUNT and
 * the usage counters on the overall SWComplianceDetails row and the per-site SWComplianceBySite
 * rows, then recompute the Compliant, Under Licensed or Over Licensed type. When scheduled
 * calculation is on, scan-driven changes only queue software ids in the ComplianceCalculationUtil
 * modified list. A count of -1 means an unlimited purchase, and a site id of -1 means no site.
 * Separate helpers record purchase request history, sync user-defined list view columns and stop
 * technician timers.
 */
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
import com.adventnet.servicedesk.common.util.CommonAssetUtil;
import com.adventnet.servicedesk.software.repository.SoftwareRepository;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Join;
import com.adventnet.servicedesk.software.core.SoftwareLicenseFactory;
import java.util.ArrayList;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.servicedesk.cmdb.util.CMDBUtil;
import java.util.Objects;
import com.adventnet.servicedesk.util.AeSdpBridgeInterface;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.framework.sqlbuilder.AQBManager;
import com.calvodex.framework.sqlbuilder.ColumnDetails;
import com.calvodex.framework.sqlbuilder.TableDetails;
import java.util.HashMap;
import java.util.LinkedHashMap;

/**
 * All state lives on the single instance returned by getInstance: the lazily cached compliance
 * type ids, the suite installation id list and its loaded flag. Every caller shares them.
 */
public class NotificationServiceUtil {
    
    private Logger logger = Logger.getLogger(NotificationServiceUtil.class.getName());
    /**
     * Usage labels matched against the SOFTWAREUSAGE value of a WmiSWUsageInfo row to pick which
     * of the FREQUENTLYUSED, OCCASIONALLYUSED or RARELYUSED counters an install or uninstall
     * moves; a value matching none of them leaves all three counters unchanged.
     */
    private String frequentlyUsed = "Frequently";
    private String rarelyUsed = "Rarely";
    private String occasionallyUsed = "Occasionally";
    /**
     * Ids of the Compliant, Under Licensed and Over Licensed compliance types, filled on first use
     * by their getters; null means not looked up yet.
     */
    private Long compliantId = null;
    private Long violatedId = null;
    private Long overLicenseId = null;
  
    /**
     * SOFTWAREINFOID values of installations flagged as suite installations. Stays null until the
     * first updateModifiedDetails call loads it; after that handleSoftwareInstallation adds or
     * removes ids as the flag flips, and isSuiteComponentInstallation reads it to skip counting
     * such installs a second time.
     */
    public List<Long> suiteInstallations = null;
    /**
     * Set after the first load of suiteInstallations so that the query in loadSuiteInstalltions
     * runs once per instance.
     */
    private Boolean isCacheDataLoaded = Boolean.FALSE;

    
    /**
     * Single shared instance, created on demand by getInstance.
     */
    private static NotificationServiceUtil nsutil = null; 
    private static String isSoftwareUpdated = "IS_SOFTWARE_UPDATED";
        
    /**
     * Private, so instances come only from getInstance.
     */
    private NotificationServiceUtil(){
    }
    /**
     * Creates the instance on the first call and returns the same object on every later call.
     */
    public static NotificationServiceUtil  getInstance(){
        if(nsutil==null){
        	nsutil=new NotificationServiceUtil();
        }
        return nsutil;
    }
    
 
    
    /**
     * Looks up the Compliant type id by name on first use and reuses it afterwards; if the lookup
     * yields null, the next call queries again. The two getters below follow the same pattern.
     */
    private Long getCompliantId() throws Exception {
    	if(compliantId == null) {
    		compliantId = new SoftwareUtil().getSWComplianceTypeId("Compliant");
    	}
    	return compliantId;
    }
    
    /**
     * Id of the type chosen wherever installations outnumber allocated licenses.
     */
    private Long getViolatedId() throws Exception {
    	if(violatedId == null) {
    		violatedId = new SoftwareUtil().getSWComplianceTypeId("Under Licensed");
    	}
    	return violatedId;
    }
    
    /**
     * Id of the type chosen when licenses exceed what installations need, for example purchased
     * above installed or available above zero.
     */
    private Long getOverLicenseId() throws Exception {
    	if(overLicenseId == null) {
    		overLicenseId = new SoftwareUtil().getSWComplianceTypeId("Over Licensed");
    	}
    	return overLicenseId;
    }
    
    
    /**
     * Marks a software for the scheduled compliance calculation instead of computing now. If the
     * shared modified-software map already holds it, only its lastScanTime moves to now; otherwise
     * a new DiscoverDetails stamped with the current time is registered. Any exception is printed
     * and swallowed, so a loop over many software ids carries on after one failure.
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
     * Scheduled-mode counterpart of handleSoftwareChanges: it only queues the software ids touched
     * by the change. Every SoftwareList row queues its software; SoftwareInfo rows queue theirs
     * only for computers that are still active.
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
    		// A DataObject that lists no table names still carries its operations, so in that case
    		// deleted SoftwareInfo rows are read from the operation list in the else branch.
    		List involvedTables=dObj.getTableNames();
    		if(involvedTables.size()>0){
		    	Iterator it = dObj.getRows("SoftwareInfo");
		    	Row row = null;  
		    	while(it.hasNext()){   
		    		row = (Row) it.next(); 
		    		// Installations on computers in the expired list are not queued, since they
		    		// are not counted towards compliance.
		    		if(isActiveComputer((Long)row.get("WORKSTATIONID"))) {
			    		Long oldSoftwareId = (Long)row.getOriginalValue("SOFTWAREID");
			    		Long currentSoftwareId = (Long) row.get("SOFTWAREID"); 
			    		// operation index: 1 = insert, 2 = update, 3 = delete
			    		if(row.getOperationIndex() == 1 || row.getOperationIndex() == 3 || row.getOperationIndex() == 2){    
			    	  		addSoftwareToModifiedList(currentSoftwareId);							 
			  				// When an update moved the installation to another software, the
			  				// software that lost it is queued too. Example: SOFTWAREID changed
			  				// from 40 to 41 queues 41 and then 40.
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
            		// Only delete operations on SoftwareInfo matter here; other operations in the
            		// list are passed over.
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
     * Single-row variant: queues the row's software when it is a SoftwareInfo row of an active
     * computer; rows of other tables are ignored.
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
     * Entry point for change notifications. Callers pass either the list of touched tables with
     * their DataObject, or a single changed row with the operation list it came from;
     * involvedTables wins when both are given. isScanThread marks changes coming from inventory
     * scans, which are only queued when scheduled calculation is on.
     */
    public void updateModifiedDetails(DataObject dObj, List involvedTables, Row involvedRow, List operations, boolean isScanThread) throws Exception {
    	// The first call loads the ids of suite installations. handleSoftwareInstallation reads
    	// and edits that list, so this load has to happen before any installation is handled.
    	if(!isCacheDataLoaded) {
    		loadSuiteInstalltions();
    		isCacheDataLoaded = Boolean.TRUE;
    	}
    	boolean isScheduledUpdate = ComplianceCalculationUtil.getInstance().isScheduleComplianceCalculationEnabled();
    	if(involvedTables!=null && involvedTables.size()>0) {
    		// Scan-driven installation changes are only queued when calculation is scheduled; the
    		// counts are rebuilt later by the scheduled job, so nothing else runs for this change.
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
    		
    		// Only the first matching category is handled. Example: a DataObject touching both
    		// SoftwareInfo and SoftwareLicenses is handled as a software change only, and
    		// ResourceLocation changes reach updateSiteChanges only when no software or license
    		// table is involved.
    		if(isSoftwareChanges) {
    			handleSoftwareChanges(dObj);  
    		}
    		else if(isLicenseChanges) {
    			handleLicenseChanges(dObj);	
    		}
    		else if(isWorkstationChanges){
    			// A SystemInfo change alone is a newly added computer and needs no compliance
    			// work; together with ResourceLocation it is a site assignment.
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
    		// Single-row path, used when the change arrives as one row plus its operation list.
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

    		// Local and reset to -1 on each call, so the check below skips only a null license id
    		// or -1.
    		Long lastUpdatedId = -1L;
    		if(isSoftwareChanges) {
    			if(involvedTable.equals("SoftwareList")) {
    				logger.log(Level.FINE,"No need to do any action");
    			}
    			else if(involvedTable.equals("SoftwareInfo")) {
    				// The usage row is looked up among the deleted WmiSWUsageInfo rows in the same
    				// operations, and the installation is counted out with isInstalled false,
    				// whatever the row's operation.
    				if(isActiveComputer((Long)involvedRow.get("WORKSTATIONID"))){
        				Row swUsageRow = getSoftwareUsageInformation(involvedRow, operations);
        				updateComplianceForSoftwareInstallation(involvedRow, swUsageRow, false);
	    			}
    			}
    		}
    		else if(isLicenseChanges){ 
    			// On this path a SoftwareLicenses row is handled as a deletion; its RESOURCEID is
    			// the license id used to find the related rows in the same operations.
    			Long licenseId = (Long)involvedRow.get("RESOURCEID");
    			// The license counts as CAL when a ClientAccessLicense row for it is part of the
    			// same operations.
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
    			// A CALUsageInfo row on this path resets the ALLOCATED count of its license to 0
    			// through updateCALDeAllocationDetails.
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
     * Scans the operations in order and returns the first row of tableName whose compareColumnName
     * equals licenseId, or null if none does. The column value is unboxed, so every row of that
     * table reached before a match must carry a value in it.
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
     * Applies each added, edited or deleted SoftwareLicenses row of a change to the compliance
     * tables. For every license it gathers the related Resources, ResourceLocation,
     * OrganizationLicenses and ClientAccessLicense rows from the same DataObject, decides whether
     * it is a CAL license, then dispatches by operation. Exceptions are logged and not rethrown,
     * so a failure here does not reach the caller.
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
    				
    				// A ClientAccessLicense row for this license in the same change makes it a CAL
    				// license.
    				calRow = dObj.getRow("ClientAccessLicense", new Criteria(Column.getColumn("ClientAccessLicense", "LICENSEID"), licenseId, 0));
    				boolean isCAL = false;
    				if(calRow != null) {
        				isCAL = true;
    				}
    				else {
    					// Without such a row, the license still counts as CAL when its type is
    					// tracked by CAL and LICENSETYPEID is unchanged. A type that just switched
    					// into CAL tracking stays non-CAL here, so handleUpdateSoftwareLicenses
    					// sees the switch through isChangesInCAL and adjusts both sides.
    					String trackBy = new SoftwareUtil().getTrackBy((Long) row.get("LICENSETYPEID"));
    					if("CAL".equals(trackBy) && ((Long) row.get("LICENSETYPEID")).longValue() == ((Long) row.getOriginalValue("LICENSETYPEID")).longValue()) {
        					isCAL = true;    						
    					}
    				}
    				resourceRow = dObj.getRow("Resources", new Criteria(Column.getColumn("Resources", "RESOURCEID"), licenseId, 0));
        			licenseSiteRow  =  dObj.getRow("ResourceLocation", new Criteria(Column.getColumn("ResourceLocation", "RESOURCEID"), licenseId, 0));
        			// An OrganizationLicenses row marks a company-wide license, which the handlers
        			// treat as not bound to one site.
        			if(dObj.containsTable("OrganizationLicenses")){
        				orgLicenseRow  = dObj.getRow("OrganizationLicenses", new Criteria(Column.getColumn("OrganizationLicenses", "RESOURCEID"), licenseId, 0));
        			}
        			
    				if(row.getOperationIndex() == 1){
    					// A renewal is applied as an edit of the base license: the base count is
    					// replaced by the renewed count, so only the difference is added.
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
     * Loads the base license recorded in LicenseRenewalHistory, sets its INSTALLATIONSCOUNT to the
     * renewed license's count and marks the row updated. handleUpdateSoftwareLicenses then reads
     * the current and original counts of that row and applies their difference. Example: base 10
     * and renewal 15 give current 15 and original 10, so 5 are added.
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
			
    	// Without a base license in the history, the renewed row itself is returned and handled as
    	// an edit of itself.
    	return rowObj;
    }
    
    /**
     * Returns BASELICENSEID of the first LicenseRenewalHistory row whose RENEWEDLICENSEID is the
     * given license, or null when the license is not a renewal.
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
    /**
     * Adds a new license's counts to the compliance tables. CAL licenses raise CALCOUNT, or make
     * it unlimited for the Per Processor option; other licenses raise PURCHASED and AVAILABLE
     * overall and for the license's site, or make the software unlimited when the license has no
     * installation count. Downgrade licenses change nothing here.
     */
    public void handleAddSoftwareLicenses(Row licenseRow, Row resourceRow, Row orgLicenseRow, Row licenseSiteRow, boolean isCAL) throws Exception{ 
    	// The software is found from the license's COMPONENTID through
    	// ComponentDefinitionSoftware; without a mapping the final else branch only logs.
    	Long softwareId = getSoftwareId((Long)resourceRow.get("COMPONENTID"));
		Long licenseId = null;
		if(resourceRow != null) {
			licenseId = (Long)resourceRow.get("RESOURCEID");
		}
		else if(licenseRow != null){
			licenseId = (Long)licenseRow.get("RESOURCEID");
		}
		
		// The site comes from the license's ResourceLocation row in the change; when that row is
		// missing, or has no site and the license is not company-wide, it is read from the stored
		// ResourceLocation.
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
			// The Per Processor option makes the CAL count unlimited (-1) overall and on the site
			// rows.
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
						
			// Downgrade licenses are counted against their base license when installations are
			// allocated, not when they are bought.
			if(isDowngradeLicense) {
				return;
			}
			
			// An upgrade license consumes a base license, so the base software's purchased and
			// available counts are rebuilt from its remaining licenses, overall and per site,
			// before the new license itself is added below.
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
					// PURCHASED comes back as -1 when any active license of the base software is
					// unlimited; that case is left untouched.
					Map data = getPurchasedAndAvailableCount(null, baseSoftwareId, true);
	    			Long purchasedCount = (Long)data.get("PURCHASED");
	    			if(purchasedCount != -1){
		    			// Zero means nothing is subtracted from the stored ALLOCATEDTODOWNGRADESW.
		    			Long allocatedToOtherSW = 0L;
		    			updateComplianceDetails(baseSoftwareId, purchasedCount, (Long) data.get("AVAILABLE"), allocatedToOtherSW);					
						// A limited upgrade license only needs its own site rebuilt.
						if(siteId != null && licenseRow.get("INSTALLATIONSCOUNT") != null) {
				    		data = getPurchasedAndAvailableCount(siteId, baseSoftwareId, true);
				    		updateSoftwareSiteCompliance(siteId, baseSoftwareId, (Long) data.get("PURCHASED"), (Long) data.get("AVAILABLE"), allocatedToOtherSW);
				        }
				        // An unlimited upgrade license resets the no-site row and rebuilds every
				        // site row, since it is not tied to one site.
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
			
			// A null INSTALLATIONSCOUNT is an unlimited license: the software becomes unlimited
			// and Compliant overall and on all its site rows.
			if(licenseRow.get("INSTALLATIONSCOUNT") == null) { // Unlimited Installation Count
    			updateUnlimitedInstallationPurchase(softwareId);	
			}
			else {
    			// baseLicenseId stays null unless this is an upgrade license whose base license
    			// was found.
    			updateLicensePurchaseCount(siteId, softwareId, baseLicenseId, (Long)licenseRow.get("INSTALLATIONSCOUNT"));
			}
		}
		else { 
			logger.log(Level.INFO, "No software found for the product [ " + resourceRow.get("COMPONENTID") + " ]");
		}
	
    }
    
	/**
	 * Marks the software's overall CALCOUNT as unlimited (-1), then passes -1 to the site update
	 * as an already computed value; since the result is -1 that update drops the site filter, so
	 * every site row of the software gets -1. The overall update has to run first: a row inserted
	 * for a site without one checks the overall CALCOUNT to decide on -1.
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
    

	/**
	 * Applies an unlimited installation license: the overall row and every site row of the
	 * software get purchased -1, available 0 and the Compliant type.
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
        Long purchasedCount = null;

        Criteria cri = new Criteria(Column.getColumn("SWComplianceDetails", "SOFTWAREID"), softwareId, 0);
        DataObject dObj = ResourcesUtil.getInstance().getPersistenceLite().get("SWComplianceDetails", cri);
        if (dObj.containsTable("SWComplianceDetails")) {
            purchasedCount = (Long)dObj.getFirstValue("SWComplianceDetails", "CALCOUNT");
            if(purchasedCount != -1L) { // if unlimitedCAl is not already purchased
                purchasedCount = purchasedCount + modifiedLicenseCount;
            }
            UpdateQuery update = new UpdateQueryImpl("SWComplianceDetails");
            update.setCriteria(cri);
            update.setUpdateColumn("CALCOUNT", purchasedCount);
            ResourcesUtil.getInstance().getPersistenceLite().update(update);

            //After updating CAL purchase count in overall compliance table, update to SWComplianceBySite table.
            Long siteId =  getSiteId(licenseId);
            // Licenses without a site leave the site rows as they are.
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
            // A site id of -1 selects the SWComplianceDetails table in
            // updateSoftwareComplianceType.
            updateSoftwareComplianceType(-1L,softwareId1,purchasedCount, installedLicenseCount, allocatedLicenseCount,allocatedToOtherSW,null,null,null, available);
            
            //----After this updating compliance by site----
            updateComplianceBySiteForLicenseChange(getSiteId(licenseId), softwareId, modifiedLicenseCount);
        }
    }

    /**
     * Adds a new CAL license's INSTALLATIONSCOUNT to the overall CALCOUNT. When CALCOUNT is
     * already -1, neither the overall row nor any site row changes. Company-wide licenses, those
     * with an OrganizationLicenses row, skip the site update.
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
              
	          if(orgLicenseRow == null) {
	              Long resourceId = (Long) resourceRow.get("RESOURCEID");
	              Long siteId =  getSiteId(resourceId);
	              updateComplianceBySiteForCALChange(siteId, softwareId, (Long) licenseRow.get("INSTALLATIONSCOUNT"));
	          }
            }
        }
    }

    /**
     * Inserts a SWComplianceBySite row for a software and site that have none. A null purchased
     * count is taken as unlimited (-1). A real site with a nonzero count gets that count as
     * TOTALSITELICENSES and, when compliance is calculated, Over Licensed for a limited count with
     * available not zero, else Compliant. The no-site row with an unlimited count gets total -1,
     * available 0 and Compliant. Any other case inserts the row with only the two ids set.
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
            	 if((purchasedCount1 != -1L) && (available == null || available != 0L)) {
 	                siteRow.set("SWCOMPLIANCETYPEID", getOverLicenseId());
 	            } else {
 	                siteRow.set("SWCOMPLIANCETYPEID", getCompliantId());
 	            }
            }
            // The stored AVAILABLE ends up as the purchased count, replacing the value set above.
            // Example: site 5, purchased 10, available 4 store total 10, type Over Licensed and
            // available 10.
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
		Criteria criteria;
		DataObject dObj;
		
		 SelectQuery sql = new SelectQueryImpl(Table.getTable("SWComplianceDetails"));
			
			 sql.addSelectColumn(Column.getColumn("SWComplianceDetails", "SOFTWAREID"));  
			 sql.addSelectColumn(Column.getColumn("SWComplianceDetails", "PURCHASED"));
			 sql.addSelectColumn(Column.getColumn("SWComplianceDetails", "AVAILABLE"));
			 sql.addSelectColumn(Column.getColumn("SWComplianceDetails", "ALLOCATEDTODOWNGRADESW"));
			 criteria = new Criteria(Column.getColumn("SWComplianceDetails", "SOFTWAREID"), softwareId, 0);
			 // Callers such as updateLicensePurchaseCount then get an empty result for unlimited
			 // software and change nothing.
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
		DataObject dObj;
		Criteria criteria;
		
		 // Only the id and count columns are fetched; callers change TOTALSITELICENSES and
		 // AVAILABLE on the returned row and write it back.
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
	 * Adds a newly bought limited license of purchasedCount installations to the software's
	 * overall row and to its site row, then marks rows Over Licensed through a conditional bulk
	 * update. Nothing happens for unlimited software, whose overall row getComplianceRow leaves
	 * out. Exceptions are rethrown unchanged.
	 */
	private void updateLicensePurchaseCount(Long siteId, Long softwareId, Long baseLicenseId, 
			Long purchasedCount) throws Exception{

		try{
			UpdateQuery update;
			DataObject dObject;
			Row complianceRow;
			Long available = purchasedCount; 
			// Available never grows by a negative amount. Example: purchasedCount 8 adds 8 to both
			// PURCHASED and AVAILABLE; purchasedCount -2 adds -2 to PURCHASED and 0 to AVAILABLE.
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
			// The new totals are stored before the conditional update below, whose criteria read
			// them.
			ResourcesUtil.getInstance().getPersistenceLite().update(dObject);
			update = new UpdateQueryImpl("SWComplianceDetails");
			// The type column is set only when compliance is calculated for the software.
			if(CommonAssetUtil.getInstance().isComplianceCalculationEnabled(softwareId)) {
				update.setUpdateColumn("SWCOMPLIANCETYPEID", getOverLicenseId());
			}
				// The criteria limit the Over Licensed update to this software and to rows
				// matching either the PURCHASED and INSTALLED pair of conditions or the
				// ALLOCATED-equals-INSTALLED and AVAILABLE pair.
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
					// Site rows that are already unlimited (-1) or have no total are not
					// increased.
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
					// No row for this site yet, so one is inserted holding the new license's
					// count.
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
	 * Applies a CAL count to SWComplianceBySite. For a real site with a row, the count is added to
	 * the stored CALCOUNT, or replaces it when isPurchasedCalulated is true; -1 is kept as
	 * unlimited and 0 resets to 0. A site without a row gets a new row. Without a site, only the
	 * no-site rows are reset, or every row of the software is set to -1 when calCount is -1.
	 */
	public void updateComplianceBySiteForCALChange (Long siteId, Long softwareId, Long calCount, Boolean isPurchasedCalulated) throws Exception {
        DataObject dObj;
        Row siteRow;
        siteId = (siteId != null && siteId == -1L) ? null : siteId; //if site id is empty, siteid is -1L
        // A null count is read as unlimited (-1).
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

				// Example: stored 8 with calCount 4 gives 12 in add mode and 4 when
				// isPurchasedCalulated is true; a stored -1 stays -1 in add mode.
				if ( !isPurchasedCalulated ) {
					if(purchased != -1L) { // if unlimitedCAl is not already purchased
						purchased = purchased + calCount;
					}
				} else {
					purchased = calCount;
				}
				// A zero count resets the site to 0 in both modes.
				if (calCount == 0) {
					purchased = 0L;
				}
				UpdateQuery update = new UpdateQueryImpl("SWComplianceBySite");

				cri = new Criteria(Column.getColumn("SWComplianceBySite", "SOFTWAREID"), softwareId, 0);
				// siteId is positive in this branch, so only the purchased value decides whether
				// the site filter is added; an unlimited result is written to every site row of
				// the software.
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
				// A new site row inherits unlimited CAL when the overall CALCOUNT is -1, whatever
				// calCount says.
				if(isPerProcessorCALPurchased(softwareId)) {
					//if Installation is cal within site then copy cal as unlimited
					siteRow.set("CALCOUNT", -1L);
				} else {
					siteRow.set("CALCOUNT", calCount);
				}
				// It also inherits an unlimited installation purchase, marked with total -1 and
				// Compliant.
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
            // With a real count, only rows whose SITEID is null are touched; unless
            // isPurchasedCalulated is set, an extra CALCOUNT condition against -1 is added.
            if (calCount != -1) {
    			cri = cri.and(Column.getColumn("SWComplianceBySite", "SITEID"), null, 0);
    			if (!isPurchasedCalulated) {
    				cri = cri.and(Column.getColumn("SWComplianceBySite", "CALCOUNT"), -1L, 1);
    			}
			}
            update.setCriteria(cri);
            // Any count other than -1 writes 0 on the no-site rows; only -1 is carried over, and
            // then to every row of the software.
            if(calCount == -1) {
            	update.setUpdateColumn("CALCOUNT", -1L);
            } else {
            	update.setUpdateColumn("CALCOUNT", 0L);
            }
            ResourcesUtil.getInstance().getPersistenceLite().update(update);
        }
    }

	/**
	 * True when the overall row of the software holds CALCOUNT -1, the marker written for Per
	 * Processor CAL licenses; new site rows copy it.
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
		updateComplianceBySiteForLicenseChange(siteId, softwareId, purchasedCount, null);
	}

	/**
	 * Applies a signed change of purchased licenses to one site; a null or non-positive site is
	 * ignored. An existing row gets the change added to TOTALSITELICENSES and AVAILABLE unless it
	 * is unlimited, then its compliance type recomputed; a zero change resets the total to 0. A
	 * missing row is inserted only for a nonzero change, as Over Licensed, or Compliant for -1.
	 */
	private void updateComplianceBySiteForLicenseChange(Long siteId, Long softwareId, Long purchasedCount, Long availableCount) throws Exception {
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
				// Example: total 10 and available 2 with a change of +5 become 15 and 7; a total
				// of -1 keeps both values.
				if(purchased != -1) {
					purchased += purchasedCount;
					available += purchasedCount;
				}
				if(purchasedCount == 0) {
					purchased = 0L;
				}
				
				if(siteId != null && siteId == -1L) {
					siteId = null;
				}
				// The freshly computed available is passed in, so updateSoftwareComplianceType
				// writes it instead of deriving its own.
				updateSoftwareComplianceType(siteId, softwareId, purchased, installed, allocated, allocatedToOtherSW, null, null, null,available);
			}
			else{
				if(purchasedCount == null || purchasedCount == 0){
					return;
				}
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

	/**
	 * Finds the site from the workstation's location before updating.
	 */
	public void updateSiteComplianceForInstallChanges(Long softwareId, Long workstationId, Long allocatedLicenseId, Row swUsageRow, boolean isInstalled) throws Exception {
		updateSiteComplianceForInstallChanges(null, softwareId, workstationId, allocatedLicenseId, swUsageRow, isInstalled);
	}

	/**
	 * Moves one installation in or out of a site's counts. A null siteId means the workstation's
	 * site; -1 means the row without a site. An existing row has its usage counter, INSTALLED and,
	 * for an allocated license, ALLOCATED moved by one, never below zero, before the type is
	 * recomputed. Without a row, one is inserted only for an install. isInstalled null leaves
	 * INSTALLED and ALLOCATED as they are.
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
			if(swUsageRow != null) {
				String swUsage = (String) swUsageRow.get("SOFTWAREUSAGE");
				if(frequentlyUsed.equals(swUsage)){
					// Example: a Frequently used install raises FREQUENTLYUSED from 2 to 3, its
					// uninstall lowers it back, and a counter at 0 stays at 0.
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
			if(isInstalled != null){
				if(isInstalled){
					installed++;
				}else if(installed> 0){
					installed--;
				}
				// ALLOCATED changes only when the installation holds a license. Example: INSTALLED
				// 3 and ALLOCATED 2 with a licensed install become 4 and 3.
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
			// Stays null unless a licensed installation is removed, so
			// updateSoftwareComplianceType derives available itself.
			Long availableLicenseForSite = null;
			if(isInstalled != null && !isInstalled && allocatedLicenseId != null) {
				// A removed installation returns its license to this site's available count when
				// the license is bound to a site and is not a downgrade license; a license without
				// a site leaves the count as it is.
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
			// New rows start as Under Licensed, since an install without a license is not covered.
			Long complianceType = getViolatedId();
			Long installed = 0L;
			Long allocated = 0L;
			if(isInstalled){
				installed++;
			}
			// A licensed install makes the new row Compliant with one allocation.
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
			// An uninstall on a site with no row leaves installed at 0, so nothing is inserted.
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
				// An unlimited purchase overrides the type chosen above with total -1 and
				// Compliant.
				if(new SoftwareRepository().isUnlimitedInstallationPurchased(softwareId)) {
					siteRow.set("TOTALSITELICENSES", -1L);
					siteRow.set("SWCOMPLIANCETYPEID", getCompliantId());
				}else if(CommonAssetUtil.getInstance().isComplianceCalculationEnabled(softwareId)) {
					siteRow.set("SWCOMPLIANCETYPEID", complianceType);
				}
				if(isPerProcessorCALPurchased(softwareId)) {
					siteRow.set("CALCOUNT", -1L);
				}
				siteObj.addRow(siteRow);
				ResourcesUtil.getInstance().getPersistenceLite().add(siteObj);
			}
		}
	}

	/**
	 * Returns the SITEID of a resource's first ResourceLocation row, or null when it has none or
	 * its site is empty. Workstations and licenses are both resources, so callers use it for
	 * either.
	 */
	private Long getSiteId(Long workstationId) throws Exception {
		DataObject dObj = ResourcesUtil.getInstance().getPersistenceLite().get("ResourceLocation", new Criteria(Column.getColumn("ResourceLocation", "RESOURCEID"), workstationId, QueryConstants.EQUAL));
		if(dObj.containsTable("ResourceLocation")){
			Row row = dObj.getFirstRow("ResourceLocation");
			return (Long) row.get("SITEID");
		}
		return null;
	}

	/**
	 * Recomputes and writes counts and compliance type for one row. A siteId that is null or
	 * positive selects SWComplianceBySite, null being the no-site row; any other value, callers
	 * pass -1, selects SWComplianceDetails. INSTALLED and ALLOCATED are always written; PURCHASED
	 * or TOTALSITELICENSES become -1 when null; usage counts are written only when given and not
	 * negative; AVAILABLE is written for real sites and the overall row.
	 */
	public void updateSoftwareComplianceType(Long siteId, Long softwareId, Long purchased, Long installed, Long allocated, Long allocatedToOtherSW, Long frequentlyUsedCount, Long occasionallyUsedCount, Long rarelyUsedCount, Long availableCount) throws Exception{

		Long complianceType = null;

		String tableName="SWComplianceDetails";
		if(siteId == null || siteId > 0){
			tableName = "SWComplianceBySite";
		}
		// A given availableCount wins. Otherwise available is what remains after allocations, for
		// the overall row and real sites only, and 0 when nothing remains or for the no-site row.
		// Example: purchased 10, allocated 6 and allocatedToOtherSW 1 give 3.
		Long available = 0L;
		if(availableCount != null) {
			available = availableCount;
		} else if(purchased != null && purchased > (allocated+allocatedToOtherSW) && ("SWComplianceDetails".equals(tableName) || (siteId != null && siteId > 0))) {
			available = (purchased-(allocated+allocatedToOtherSW));
		}

		// With a limited purchase and ALLOCATED different from INSTALLED: fewer allocations than
		// installs is Under Licensed; more is Compliant when they use up every purchased license
		// and Over Licensed otherwise. Example: installed 5 and allocated 3 give Under Licensed;
		// installed 2 and allocated 4 give Compliant with purchased 4 and Over Licensed with
		// purchased 6. Both tables follow the same rules.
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
		// For the site table the row is picked by software and site; a null siteId selects the row
		// without a site.
		if(siteId == null || siteId >0L) {
			cri = cri.and(Column.getColumn(tableName, "SITEID"), siteId, QueryConstants.EQUAL);
		}
		update.setCriteria(cri);
		// The type is written only when one was found and compliance is calculated for the
		// software; otherwise the stored type stays.
		if(complianceType != null && CommonAssetUtil.getInstance().isComplianceCalculationEnabled(softwareId)) {
			update.setUpdateColumn("SWCOMPLIANCETYPEID", complianceType);
		}
		update.setUpdateColumn("INSTALLED", installed);
		if(siteId != null && siteId > 0){
			update.setUpdateColumn("TOTALSITELICENSES", purchased == null ? -1 : purchased);
		}else if(tableName.equals("SWComplianceDetails")){
			update.setUpdateColumn("PURCHASED", purchased == null ? -1 : purchased);

		}
		// Callers pass null usage counts to leave the stored counters untouched.
		if(frequentlyUsedCount != null && frequentlyUsedCount >= 0) {
			update.setUpdateColumn("FREQUENTLYUSED", frequentlyUsedCount);
		}
		if(occasionallyUsedCount != null && occasionallyUsedCount >= 0) {
			update.setUpdateColumn("OCCASIONALLYUSED", occasionallyUsedCount);
		}
		if(rarelyUsedCount != null && rarelyUsedCount >= 0) {
			update.setUpdateColumn("RARELYUSED", rarelyUsedCount);
		}
		// The no-site row keeps its stored AVAILABLE.
		if(siteId != null && siteId > 0){
			update.setUpdateColumn("AVAILABLE", available);
		}else if(tableName.equals("SWComplianceDetails")){
			update.setUpdateColumn("AVAILABLE", available);
		}
		update.setUpdateColumn("ALLOCATED", allocated);
		ResourcesUtil.getInstance().getPersistenceLite().update(update);
	}

	/**
	 * Returns the SOFTWAREID mapped to a component through ComponentDefinitionSoftware, or null
	 * when the component has no software.
	 */
	private Long getSoftwareId(Long componentId) throws Exception {
		DataObject dObj = ResourcesUtil.getInstance().getPersistenceLite().get("ComponentDefinitionSoftware", new Criteria(Column.getColumn("ComponentDefinitionSoftware", "COMPONENTID"), componentId, QueryConstants.EQUAL));
		Long softwareId = null;
		if(dObj.containsTable("ComponentDefinitionSoftware")){
			softwareId = (Long) dObj.getFirstValue("ComponentDefinitionSoftware", "SOFTWAREID");
		}
		return softwareId;
	}

	/**
	 * Removes a deleted license's counts from the compliance tables. Downgrade licenses are
	 * skipped, as their purchase was not counted. CAL totals and non-CAL purchased and available
	 * counts are rebuilt from the remaining licenses rather than subtracted, overall first and
	 * then for the affected sites.
	 */
	public void handleDeleteSoftwareLicenses(Row licenseRow, Row resourceRow, Row orgLicenseRow, Row licenseSiteRow, boolean isCAL) throws Exception {
		if(((Boolean) licenseRow.get("ISDOWNGRADELICENSE"))) {
			return;
		}
		Long softwareId = getSoftwareId((Long)resourceRow.get("COMPONENTID"));
		if(isCAL && softwareId != null){
			DataObject dObj = ResourcesUtil.getInstance().getPersistenceLite().get("SWComplianceDetails", new Criteria(Column.getColumn("SWComplianceDetails", "SOFTWAREID"), softwareId, QueryConstants.EQUAL));
			if(dObj.containsTable("SWComplianceDetails")){
				// getPurchasedCALLicenseCount returns null as soon as a remaining CAL license has
				// no NOOFCAL; that is read as -1 and the stored counts are left alone.
				Long calCount = getPurchasedCALLicenseCount(null, softwareId);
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
					// A limited license with a site rebuilds only that site's CALCOUNT.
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
			// Purchased and available are rebuilt from the software's active licenses, found
			// through the license's component.
			Map data = getPurchasedAndAvailableCount((Long)resourceRow.get("COMPONENTID"));
			Long purchased = (Long) data.get("PURCHASED");
			if(purchased != null) {
				Long siteId = null;
				if(licenseSiteRow != null){
					siteId = (Long) licenseSiteRow.get("SITEID");
				}
				Boolean isCompanyWideLicense = false;
				// A license is company-wide when it has an OrganizationLicenses row or no site.
				if(orgLicenseRow != null || siteId == null){
					isCompanyWideLicense = true;
				}
				updateComplianceForDeleteLicense(siteId, softwareId, purchased, (Long) data.get("AVAILABLE"),(Long)licenseRow.get("INSTALLATIONSCOUNT"), isCompanyWideLicense);
			}
		}
	}

	/**
	 * Writes the rebuilt overall counts, then fixes site rows. A deleted unlimited company-wide or
	 * site-less license resets the no-site row and rebuilds every site. A deleted limited site
	 * license has its count subtracted from that site's total and available, clamped at 0, and its
	 * type recomputed; a site without a row gets one from rebuilt counts. Exceptions are rethrown
	 * unchanged.
	 */
	private void updateComplianceForDeleteLicense(Long siteId, Long softwareId, Long purchased, Long available,Long installationsAllowed, Boolean isCompanyWideLicense) throws Exception {

		try {
			updateComplianceDetails(softwareId,  purchased, available,0L);
			if ((isCompanyWideLicense  ||  siteId == null) && installationsAllowed == null) {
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
					if (alreadyPurchased!= -1) { // If already purchased unlimited no need to discount the quantity
						// Example: total 10 and available 4 with a deleted license of 5 give total
						// 5 and available 0.
						Long totalLicenses = alreadyPurchased - installationsAllowed;
						totalLicenses = totalLicenses < 0 ? 0 : totalLicenses;
						row.set("TOTALSITELICENSES", totalLicenses);

						Long availableLicenses = ((Long) row.get("AVAILABLE")) - installationsAllowed;
						availableLicenses = availableLicenses < 0 ? 0 : availableLicenses;

						Long complianceTypeId = null;
						// More installs than allocations is Under Licensed; equal counts are
						// Compliant unless the remaining total exceeds the installs; more
						// allocations than installs is Compliant only with nothing available.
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
						// Counts are saved even when the type is not calculated for this software.
						if(CommonAssetUtil.getInstance().isComplianceCalculationEnabled(softwareId)){
							row.set("SWCOMPLIANCETYPEID", complianceTypeId);
						}
						row.set("AVAILABLE", availableLicenses);
						
                        dObj.updateRow(row);
                        ResourcesUtil.getInstance().getPersistenceLite().update(dObj);
					}
				} else {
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
	 * Writes given purchased and available counts to one site row and recomputes its type from the
	 * stored INSTALLED and ALLOCATED. allocatedToOtherSW is subtracted from the stored
	 * ALLOCATEDTODOWNGRADESW, so callers pass 0 to keep it. A null purchased count is taken as -1.
	 * The no-site row, or any site id that is not positive, gets available, total and downgrade
	 * counts reset to 0. A missing row is inserted through addSiteCompliance.
	 */
	private void updateSoftwareSiteCompliance(Long siteId,Long softwareId,Long purchased,Long available,Long allocatedToOtherSW) throws Exception{
		purchased = purchased == null ? -1:purchased;
		Criteria cri = new Criteria(Column.getColumn("SWComplianceBySite", "SOFTWAREID"), softwareId, 0);
        cri = cri.and(Column.getColumn("SWComplianceBySite", "SITEID"), siteId, 0);  
		DataObject dObj = ResourcesUtil.getInstance().getPersistenceLite().get("SWComplianceBySite", cri);
		
        if (dObj.containsTable("SWComplianceBySite")) {
        	Row swcompliancerow = dObj.getFirstRow("SWComplianceBySite");
        	Long installed = (Long) swcompliancerow.get("INSTALLED");
			Long allocated = (Long) swcompliancerow.get("ALLOCATED");
			allocatedToOtherSW = ((Long) swcompliancerow.get("ALLOCATEDTODOWNGRADESW")) - allocatedToOtherSW;
			allocatedToOtherSW = (allocatedToOtherSW<=0L? 0L: allocatedToOtherSW);
			
			available = (available<=0L? 0L: available);

			Long complianceTypeId = null;
			
			// Example: installed 3, allocated 3 and purchased 5 give Over Licensed; installed 3
			// and allocated 4 with available 0 give Compliant.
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
        	addSiteCompliance(siteId, softwareId, purchased, available);
        }
	}

	/**
	 * Writes rebuilt overall purchased and available counts and recomputes the type from the given
	 * installed and allocated counts, with available clamped at 0. Example: installed 4, allocated
	 * 4, purchased 4 give Compliant; purchased 8 gives Over Licensed; allocated 6 with purchased 6
	 * gives Compliant.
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

	/**
	 * Writes rebuilt overall purchased and available counts when the software has an overall row,
	 * using its stored INSTALLED and ALLOCATED for the type. allocatedToOtherSW is subtracted from
	 * the stored ALLOCATEDTODOWNGRADESW and clamped at 0, so callers pass 0 to keep it. With more
	 * allocations than installs, available 0 means Compliant.
	 */
	private void updateComplianceDetails(Long softwareId, Long purchased, Long available,Long allocatedToOtherSW) throws Exception {
		Criteria cri = new Criteria(Column.getColumn("SWComplianceDetails", "SOFTWAREID"), softwareId, 0);
		DataObject dObj = ResourcesUtil.getInstance().getPersistenceLite().get("SWComplianceDetails", cri);
		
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

	/**
	 * Applies an edited license to the compliance tables from the row's current and original
	 * INSTALLATIONSCOUNT and LICENSETYPEID. CAL licenses move CALCOUNT; other licenses move
	 * PURCHASED and AVAILABLE. A previous count of null, an unlimited license, forces a full
	 * rebuild from all licenses, while two known counts only apply their difference.
	 */
	public void handleUpdateSoftwareLicenses(Row licenseRow,Row resourceRow,Row orgLicenseRow,Row licenseSiteRow,boolean isCAL) throws Exception{
		 Long latestCount = (Long)licenseRow.get("INSTALLATIONSCOUNT");
		 Long previousCount = (Long)licenseRow.getOriginalValue("INSTALLATIONSCOUNT");
		 Long licenseTypeId = (Long)licenseRow.get("LICENSETYPEID");
		 Long previousLicenseTypeId = (Long)licenseRow.getOriginalValue("LICENSETYPEID");
		 
		 // For a CAL license whose type changed: moving into CAL tracking sets the previous count
		 // to 0 so the whole new count is added; moving out sets it to null and a null new count
		 // to 0, which forces a rebuild.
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
		 
		 // Without the Resources row in the change, the component is read from the stored
		 // Resources row.
		 if(resourceRow != null){
			 componentId = (Long)resourceRow.get("COMPONENTID");
			 licenseId = (Long)resourceRow.get("RESOURCEID");
		 }else {
			 componentId = (Long)ResourcesUtil.getInstance().getPersistenceLite().get("Resources",new Criteria(Column.getColumn("Resources", "RESOURCEID"),licenseRow.get("RESOURCEID"),0)).getFirstValue("Resources","COMPONENTID");
			 licenseId = (Long)licenseRow.get("RESOURCEID");
		 }
		 Long softwareId = getSoftwareId(componentId);
		 
		 if(isCAL && softwareId != null ){
			 Long siteId = null;
			 if(licenseSiteRow != null ){
				 siteId = (Long)licenseSiteRow.get("SITEID");
				 if(siteId == null && orgLicenseRow == null){
					siteId = getSiteId(licenseId);
				 }
			 }else {
				siteId = getSiteId(licenseId);
			 }
			 
			 // A null count makes the CAL count unlimited.
			 if(latestCount == null){
				 updateComplianceForUnlimitedCAL(softwareId,siteId);
			 }else if(latestCount != previousCount){
				// From unlimited back to a limited count: the overall CALCOUNT and each site's
				// CALCOUNT are recomputed from all CAL licenses and stored as computed values,
				// after the no-site rows are reset to 0.
				if(previousCount == null){
					Long calCount = getPurchasedCALLicenseCount(null,softwareId);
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
					// Example: a CAL license edited from 10 to 25 adds 15 overall and on its site.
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
				// isChangesInCAL notes a type change into or out of CAL tracking; the CAL side is
				// handled by the recursive call at the end.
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
				// Downgrade licenses, and a missing flag, change no purchased counts.
				if(isDowngradeLicense != null && !isDowngradeLicense){
					// trackBy is set only when the type changed, so with an unchanged type a null
					// count takes this branch.
					if(!"CAL".equals(trackBy) && latestCount == null){
						updateUnlimitedInstallationPurchase(softwareId);
					}else if(latestCount != previousCount || isChangesInCAL){
						// A limited count replacing an unlimited one, or a CAL tracking change,
						// rebuilds purchased and available overall and for every site from the
						// active licenses; if any of them is still unlimited, nothing is written.
						if(previousCount == null || isChangesInCAL){
							Map data =  getPurchasedAndAvailableCount(null,softwareId,true);
							purchased = (Long)data.get("PURCHASED");
							available = (Long)data.get("AVAILABLE");
							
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
							// Example: a count edited from 10 to 12 adds 2 to purchased and
							// available, overall and on the license's site.
							updateComplianceForEditLicense(softwareId, (latestCount - previousCount), licenseId);
						}
						
					}
				}
				
				// Runs the CAL branch for the same row so CALCOUNT follows the tracking change as
				// well.
				if(isChangesInCAL){
					handleUpdateSoftwareLicenses(licenseRow,resourceRow,orgLicenseRow,licenseSiteRow,true);
				}
			 }
		 }else {
			 logger.log(Level.INFO,"No software found for the product [ "+componentId+" ]");
		 }
	}

	/**
	 * Resets the ALLOCATED count of a license to 0. Errors are printed and logged, not thrown.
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

	/**
	 * Sets a license's ALLOCATED to the number of its stored CALUsageInfo rows, taking the license
	 * of the first CALUsageInfo row in the change. Example: 7 usage rows store 7. Errors are
	 * printed and logged, not thrown.
	 */
	public void updateCALAllocationDetails(DataObject dObject) throws Exception {
		try {
			if (dObject.containsTable("CALUsageInfo")) {
				Long licenseId = (Long) dObject.getFirstRow("CALUsageInfo").get("LICENSEID");
				Criteria c = new Criteria(Column.getColumn("CALUsageInfo", "LICENSEID"), licenseId, 0);
				DataObject calUsage = ResourcesUtil.getInstance().getPersistenceLite().get("CALUsageInfo", c);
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


    /**
     * Handles ResourceLocation operations for active assets. Workstations move their installations
     * between site rows; standard, non-downgrade licenses move their counts between site rows.
     * Inserts without a site need nothing, updates pass the new and old site, deletes pass only
     * the old site. Errors are logged, not thrown.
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
                    boolean isWorkstation = AssetUtil.getInstance().isWorkstation(assetId);
                    boolean isStandardSoftwareLicense = false;
                    // The license check only runs for assets that are not workstations.
                    if (!isWorkstation) {
                        isStandardSoftwareLicense = isStandardLicense(assetId);
                    }
                    if (isWorkstation) {
                        if (involvedRow.getOperationIndex() == 1) { //--Insert Row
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
            logger.log(Level.SEVERE, "Error while updating compliance type - updateSiteChanges() : " + exp.getMessage(), exp);
        }
    }

    /**
     * True when a SoftwareLicenses row with this id exists and is not a downgrade license; false
     * for any other resource.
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
     * Reads a license's count together with the software of its component, joining through
     * Resources and ComponentDefinitionSoftware.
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
     * True when the license has a ClientAccessLicense row.
     */
    private boolean isCALLicense(Long licenseId) throws Exception {
        DataObject dObj = ResourcesUtil.getInstance().getPersistenceLite().get("ClientAccessLicense", new Criteria(Column.getColumn("ClientAccessLicense", "LICENSEID"), licenseId, 0));
        if (dObj.containsTable("ClientAccessLicense")) {
            return true;
        }
        return false;
    }

    /**
     * Moves a limited license's count from its old site to its new one. CAL licenses go through
     * the CAL site update, which for a null new site resets the no-site rows; other licenses add
     * the count to the new site and subtract it from the old. Example: a license of 10 moved from
     * site 2 to site 3 adds 10 on site 3 and subtracts 10 on site 2.
     */
    private void updateComplianceForLicenseSiteChanges(Long licenseId, Long newSiteId, Long oldSiteId) throws Exception {
        newSiteId = newSiteId == null ? -1 : newSiteId;
        oldSiteId = oldSiteId == null ? -1 : oldSiteId;
        DataObject dObj = getSoftwareLicenseDetails(licenseId);
        if (dObj.containsTable("SoftwareLicenses")) {
            Long installationsAllowed = (Long) dObj.getFirstValue("SoftwareLicenses", "INSTALLATIONSCOUNT");
            Long swId = (Long) dObj.getFirstValue("ComponentDefinitionSoftware", "SOFTWAREID");

            // The -1 markers set above turn back into null before use.
            oldSiteId = oldSiteId == -1 ? null : oldSiteId;
            newSiteId = newSiteId == -1 ? null : newSiteId;

            if (installationsAllowed != null) {
                boolean isCAL = isCALLicense(licenseId);
                if (isCAL) {
                    updateComplianceBySiteForCALChange(newSiteId, swId, installationsAllowed);
                    if (oldSiteId != null) {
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
     * Moves every installation of a workstation from its old site row to its new one, with any
     * license allocation; in scheduled mode it only queues the software ids. -1 stands for no
     * site: old -1 with a new site is an insert, an old site with new -1 a delete, and two sites
     * an update. Suite component installs are skipped.
     */
    private void updateComplianceForWorkstationSiteChanges(Long workstationId, Long newSiteId, Long oldSiteId) throws Exception {
        SelectQuery sql = new SelectQueryImpl(Table.getTable("SoftwareInfo"));
        //selecting actual installations on the workstation
        String[] swInfoID = {"SOFTWAREINFOID"};
        // The joins fetch each install's usage row, its license and any company-wide marker in one
        // query.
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
            newSiteId = newSiteId == null ? -1 : newSiteId;
            oldSiteId = oldSiteId == null ? -1 : oldSiteId;
            boolean isScheduledUpdate = ComplianceCalculationUtil.getInstance().isScheduleComplianceCalculationEnabled();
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
                    if(dObj.containsTable("SoftwareLicenses")) {
                        Row tmpRow = dObj.getRow("SoftwareLicenses",new Criteria(Column.getColumn("SoftwareLicenses","RESOURCEID"),allocatedLicenseId,0));
                        // An unlimited license is handled like a company-wide one, so its
                        // allocation moves to the new site instead of being released.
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
                    
                    // The no-site row loses the install first; with -1,
                    // updateSiteComplianceForInstallChanges uses the row whose SITEID is null.
                    if (oldSiteId == -1 && newSiteId > 0) {  // It is a Call to Insert
                        //Decrement the old site usage
                        updateSiteComplianceForInstallChanges(oldSiteId, swId, workstationId, null, swUsageRow, false);
                        if (allocatedLicenseId != null) {
                            if(!isOrganizationLicenseAllocated) {
                                // A site-bound license does not follow the workstation, so it is
                                // released and the install is added to the new site without a
                                // license.
                                new SoftwareLicenseFactory().deAllocateLicenses(workstationId, swId, allocatedLicenseId);
                                updateComplianceForLicenseDeAllocation(oldSiteId, allocatedLicenseId, workstationId, swId, isUnlimitedInstallationAllowed);
                                //Increment the new site usage, this should go after the deallocation
                                updateSiteComplianceForInstallChanges(newSiteId, swId, workstationId, null, swUsageRow, true);
                            } else {
                                updateComplianceForLicenseDeAllocation(oldSiteId, allocatedLicenseId, workstationId, swId, isUnlimitedInstallationAllowed);
                                //Increment the new site usage, this should go after the deallocation
                                updateSiteComplianceForInstallChanges(newSiteId, swId, workstationId, null, swUsageRow, true);
                                // A company-wide license follows the workstation: released at the
                                // old site and allocated again at the new one.
                                updateComplianceForLicenseAllocation(newSiteId, allocatedLicenseId, workstationId, swId, isUnlimitedInstallationAllowed);
                            }
                        } else {
                            //Increment the new site usage
                            updateSiteComplianceForInstallChanges(newSiteId, swId, workstationId, null, swUsageRow, true);
                        }
                    } else if (oldSiteId > 0 && newSiteId == -1) {//It  is a Call to Delete
                        // Delete case: the install is added to the no-site row first and removed
                        // from the old site last.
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
                        // Update case: the same order, new site first and old site last.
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


	/**
	 * Reacts to new open ResourceStateHistory rows, inserted with no ENDTIME. A computer leaving
	 * Expired or Disposed is removed from the expired list and its installations counted in again;
	 * a computer entering either state is added to the list and its installations counted out.
	 * Moves between those two states, or between other states, change nothing. In scheduled mode
	 * the software ids are only queued. Errors are logged.
	 */
	public void handleWorkstationStateChanges(final DataObject dObj) {
   	 try
		{
   		 	boolean isScheduledUpdate=ComplianceCalculationUtil.getInstance().isScheduleComplianceCalculationEnabled();
   		 	Long expired=CommonAssetUtil.getInstance().getAssetStateId("Expired");
   		 	Long disposed=CommonAssetUtil.getInstance().getAssetStateId("Disposed");
   		 	List operations = dObj.getOperations();
   		 	for(Object obj: operations){
				ActionInfo actinfo = (ActionInfo) obj;
				Row involvedRow = actinfo.getValue();
				if ("ResourceStateHistory".equals(involvedRow.getOriginalTableName()) 
						&& involvedRow.getOperationIndex()==1
						&& involvedRow.get("ENDTIME")==null){
					//lets see if resource is deleted anywhere in prev,current
					Long previousStateId=(Long) involvedRow.get("PREVRESOURCESTATEID");
					// A missing previous state becomes -1, which matches neither Expired nor
					// Disposed.
					previousStateId = (previousStateId == null) ? -1L : previousStateId;
					Long currentStateId = (Long) involvedRow.get("RESOURCESTATEID");
					// Example: a previous state of Disposed and a current state other than Expired
					// or Disposed count the computer's installations in again.
					if( (previousStateId.longValue() == expired.longValue() || previousStateId.longValue() == disposed.longValue() ) && (currentStateId.longValue() != expired.longValue() && currentStateId.longValue() != disposed.longValue()) )
					{
						//the resource is moved out of the expired/disposed state.
						//get all the installed software details for computer.
						SelectQuery sql = new SelectQueryImpl(Table.getTable("SoftwareInfo"));
						String[] swInfoID = new String[]{"SOFTWAREINFOID"};
						Join join = new Join("SoftwareInfo", "WmiSWUsageInfo",swInfoID,swInfoID, Join.LEFT_JOIN);
						sql.addJoin(join);
						sql.addSelectColumn(Column.getColumn("SoftwareInfo", "SOFTWAREINFOID"));
						sql.addSelectColumn(Column.getColumn("SoftwareInfo", "ISSUITEINSTALLATION"));
						sql.addSelectColumn(Column.getColumn("SoftwareInfo", "SOFTWAREID"));
						sql.addSelectColumn(Column.getColumn("SoftwareInfo", "WORKSTATIONID"));
						sql.addSelectColumn(Column.getColumn("WmiSWUsageInfo", "SOFTWAREINFOID"));
						sql.addSelectColumn(Column.getColumn("WmiSWUsageInfo", "SOFTWAREUSAGE"));
						sql.setCriteria(new Criteria(Column.getColumn("SoftwareInfo", "WORKSTATIONID"), (Long)involvedRow.get("RESOURCEID"),QueryConstants.EQUAL));
						DataObject swInstallObj = ResourcesUtil.getInstance().getPersistenceLite().get(sql);
						if(swInstallObj.containsTable("SoftwareInfo")) {
							// Called before the recount, as the computer leaves the expired state.
							ComplianceCalculationUtil.getInstance().removeExpiredComputersList((Long)involvedRow.get("RESOURCEID"));
							Row rowObj = null;
							Row swUsageRow = null;
							Iterator it = swInstallObj.getRows("SoftwareInfo");
							while (it.hasNext()) {
								rowObj = (Row) it.next();
								if(isScheduledUpdate)
									addSoftwareToModifiedList((Long) rowObj.get("SOFTWAREID"));
									else {
										swUsageRow = null;
										if(swInstallObj.containsTable("WmiSWUsageInfo"))
										swUsageRow = swInstallObj.getRow("WmiSWUsageInfo", new Criteria(Column.getColumn("WmiSWUsageInfo", "SOFTWAREINFOID"), (Long) rowObj.get("SOFTWAREINFOID"),QueryConstants.EQUAL));
										updateComplianceForSoftwareInstallation(rowObj, swUsageRow, true);
									}

									
								}
								
							}

						} 
						else if((previousStateId.longValue() == expired.longValue() || previousStateId.longValue() == disposed.longValue()) && (currentStateId.longValue() == expired.longValue() || currentStateId.longValue() == disposed.longValue()))
						{
							continue;

						} else if((previousStateId.longValue() != expired.longValue() && previousStateId.longValue() != disposed.longValue()) && (currentStateId.longValue() == expired.longValue() || currentStateId.longValue() == disposed.longValue())){
							// the resource is added to expired state.
							//get all the installed software details for computer.
							SelectQuery sql = new SelectQueryImpl(Table.getTable("SoftwareInfo"));
							String[] swInfoID = new String[]{"SOFTWAREINFOID"};
							Join join = new Join("SoftwareInfo", "WmiSWUsageInfo",swInfoID,swInfoID, Join.LEFT_JOIN);
							sql.addJoin(join);
							sql.addSelectColumn(Column.getColumn("SoftwareInfo", "SOFTWAREINFOID"));
							sql.addSelectColumn(Column.getColumn("SoftwareInfo", "ISSUITEINSTALLATION"));
							sql.addSelectColumn(Column.getColumn("SoftwareInfo", "SOFTWAREID"));
							sql.addSelectColumn(Column.getColumn("SoftwareInfo", "WORKSTATIONID"));
							sql.addSelectColumn(Column.getColumn("WmiSWUsageInfo", "SOFTWAREINFOID"));
							sql.addSelectColumn(Column.getColumn("WmiSWUsageInfo", "SOFTWAREUSAGE"));
							sql.setCriteria(new Criteria(Column.getColumn("SoftwareInfo", "WORKSTATIONID"), (Long)involvedRow.get("RESOURCEID"),QueryConstants.EQUAL));
							DataObject swInstallObj = ResourcesUtil.getInstance().getPersistenceLite().get(sql);
							if(swInstallObj.containsTable("SoftwareInfo")) {
								// Called as the computer enters Expired or Disposed, before its
								// installations are counted out.
								ComplianceCalculationUtil.getInstance().addExpiredComputersList((Long)involvedRow.get("RESOURCEID"));
								Row rowObj = null;
								Row swUsageRow = null;
								Iterator it = swInstallObj.getRows("SoftwareInfo");
								while (it.hasNext()) {
									rowObj = (Row) it.next();
									if(isScheduledUpdate)
										addSoftwareToModifiedList((Long) rowObj.get("SOFTWAREID"));
										else {
											swUsageRow = null;
											if(swInstallObj.containsTable("WmiSWUsageInfo"))
											swUsageRow = swInstallObj.getRow("WmiSWUsageInfo", new Criteria(Column.getColumn("WmiSWUsageInfo", "SOFTWAREINFOID"), (Long) rowObj.get("SOFTWAREINFOID"),QueryConstants.EQUAL));
											updateComplianceForSoftwareInstallation(rowObj, swUsageRow, false);
										}


									}

								}

							}

					}

				}
			}
   	 	catch(Exception exp){
			logger.log(Level.SEVERE,exp.getMessage(),exp);
   	 	}
	}

	/**
	 * Dispatches to one handler only, checked in the order SoftwareList, SoftwareInfo,
	 * SoftwareType. Errors are printed and logged, not thrown.
	 */
	public void handleSoftwareChanges(final DataObject dObj) {
		try {
            if (dObj.containsTable("SoftwareList")) {
                this.handleSoftware(dObj);
            }
            else if (dObj.containsTable("SoftwareInfo")) {
            	this.handleSoftwareInstallation(dObj);
            }
            else if (dObj.containsTable("SoftwareType")) {
                this.handleSoftwareType(dObj);
            }
        }
        catch (final Exception exp) {
        	exp.printStackTrace();
            logger.log(Level.SEVERE, "ERROR WHILE UPDATING THE SOFTWARE INSTALLATION..." + exp.getMessage(), exp);
        }
	}

	/**
	 * Counts SoftwareInfo changes of active computers into the compliance tables. A change of
	 * software moves the install from the old software to the new one; an insert not already known
	 * as a suite component counts it in; a delete counts it out; an update handles a flip of the
	 * suite flag and a change of license. After the loop, the suite scan rule runs for each
	 * counted insert.
	 */
	public void handleSoftwareInstallation(final DataObject dObj) throws Exception{		
		List involvedTables = dObj.getTableNames();
		if (involvedTables.size() > 0) {
			Iterator it = dObj.getRows("SoftwareInfo");
			Row row = null;
			List<Row> validInstallDetails=new ArrayList<Row>();
			while (it.hasNext()) {
				row = (Row) it.next();
				if (isActiveComputer((Long) row.get("WORKSTATIONID"))) {
					Long oldSoftwareId = (Long)row.getOriginalValue("SOFTWAREID");
					Long currentSoftwareId = (Long)row.get("SOFTWAREID");
					Long softwareInfoId = (Long) row.get("SOFTWAREINFOID");
					Row swUsageRow=null;
					if(dObj.containsTable("WmiSWUsageInfo")){
						swUsageRow = dObj.getRow("WmiSWUsageInfo", new Criteria(Column.getColumn("WmiSWUsageInfo", "SOFTWAREINFOID"), softwareInfoId,QueryConstants.EQUAL));
					}
					// Example: SOFTWAREID changed from 40 to 41 counts the install out of 40 with
					// its old license and into 41 with its current one.
					if(oldSoftwareId != null && oldSoftwareId.longValue() != currentSoftwareId.longValue())
					{
						Long existingLicenseId = (Long) row.get("LICENSEID");
						Long oldLicenseId = (Long) row.getOriginalValue("LICENSEID");
						updateComplianceForSoftwareInstallation(oldSoftwareId, (Long) row.get("WORKSTATIONID"),oldLicenseId,(Boolean)row.get("ISSUITEINSTALLATION"),swUsageRow, false);
						updateComplianceForSoftwareInstallation(currentSoftwareId, (Long) row.get("WORKSTATIONID"),existingLicenseId,(Boolean)row.get("ISSUITEINSTALLATION"),swUsageRow, true);
					} else if(row.getOperationIndex() == 1)
					{
						// Inserts listed in suiteInstallations are counted through their suite
						// instead.
						if(!isSuiteComponentInstallation(softwareInfoId))
						{
							updateComplianceForSoftwareInstallation(row, swUsageRow, true);
							validInstallDetails.add(row);
						}
					}						
					else if (row.getOperationIndex() ==3)
					{
						updateComplianceForSoftwareInstallation(row,swUsageRow, false);
					}
					else if(row.getOperationIndex() == 2)
					{
						Boolean isPreviouslySuiteInstalled =  (Boolean) row.getOriginalValue("ISSUITEINSTALLATION");
						if(isPreviouslySuiteInstalled == null) {
							isPreviouslySuiteInstalled = false;
						}
						Boolean isCurrentlySuiteInstalled = (Boolean)row.get("ISSUITEINSTALLATION");
						if(isCurrentlySuiteInstalled == null) {
							isCurrentlySuiteInstalled = false;
						}
						// Becoming a suite component counts the install out of the component's own
						// counts; leaving the suite counts it back in. The false suite argument
						// makes the component, not its suite, carry the change.
						if(isPreviouslySuiteInstalled != isCurrentlySuiteInstalled)
						{
							if(isCurrentlySuiteInstalled) {
								updateComplianceForSoftwareInstallation((Long)row.get("SOFTWAREID"),(Long)row.get("WORKSTATIONID"),(Long)row.get("LICENSEID"),false, swUsageRow, false);
								suiteInstallations.add(softwareInfoId);
							}
							else {
								updateComplianceForSoftwareInstallation((Long)row.get("SOFTWAREID"),(Long)row.get("WORKSTATIONID"),(Long)row.get("LICENSEID"),false, swUsageRow, true);
								suiteInstallations.remove(softwareInfoId);
							}

						}
						Long allocatedLicenseId = (Long)row.get("LICENSEID");
						Long oldLicenseId = (Long)row.getOriginalValue("LICENSEID");
						Long[] allocatedArray=null;
						Long[] deAllocatedArray=null;
						// A license swap needs two steps, releasing the old license and then
						// allocating the new one. Example: LICENSEID 11 changed to 12 gives the
						// pairs (null, 11) and then (12, null).
						if(allocatedLicenseId != null && oldLicenseId != null)
						{
							allocatedArray=new Long[2];
							deAllocatedArray=new Long[2];
							allocatedArray[0]=null;
							deAllocatedArray[0]=oldLicenseId;

							allocatedArray[1]=allocatedLicenseId;
							deAllocatedArray[1]=null;

						}
						else{
							allocatedArray=new Long[1];
							deAllocatedArray=new Long[1];
							allocatedArray[0]=allocatedLicenseId;
							deAllocatedArray[0]=oldLicenseId;
						}
						for(int i=0;i<allocatedArray.length;i++)
						{
							allocatedLicenseId=allocatedArray[i];
							oldLicenseId = deAllocatedArray[i];
							if(allocatedLicenseId != null && oldLicenseId == null) {
								DataObject licObj = getLicenseDetails(allocatedLicenseId);
								if(licObj.containsTable("SoftwareLicenses")) {
									Row licenseRow = licObj.getFirstRow("SoftwareLicenses");
									Long workstationId = (Long)row.get("WORKSTATIONID");
									Long softwareId = (Long)row.get("SOFTWAREID");
									Long siteId = this.getSiteId(workstationId);
									Long installationsAllowed = ((Long) licenseRow.get("INSTALLATIONSCOUNT"));
									// A null INSTALLATIONSCOUNT is an unlimited license, which
									// leaves available counts alone during allocation.
									if(installationsAllowed == null)
									{
										updateComplianceForLicenseAllocation(siteId, allocatedLicenseId, workstationId,softwareId,true);
									}
									else
									{
										updateComplianceForLicenseAllocation(siteId, allocatedLicenseId, workstationId,softwareId,false);
									}
								}
							}
							else if(allocatedLicenseId == null && oldLicenseId != null) {
								DataObject licObj = getLicenseDetails(oldLicenseId);
								if(licObj.containsTable("SoftwareLicenses")) {
									Row licenseRow = licObj.getFirstRow("SoftwareLicenses");
									Long installationsAllowed = ((Long) licenseRow.get("INSTALLATIONSCOUNT"));
									Long workstationId = (Long)row.get("WORKSTATIONID");
									Long softwareId = (Long)row.get("SOFTWAREID");
									Long siteId = this.getSiteId(workstationId);
									if(installationsAllowed == null)
									{
										updateComplianceForLicenseDeAllocation(siteId, oldLicenseId, workstationId,softwareId,true);
									}
									else {
										updateComplianceForLicenseDeAllocation(siteId, oldLicenseId, workstationId,softwareId,false);
									}
								}
							}
						}

					}

				}
			}
			  // Runs after every row is counted, so the scan rule sees the new installs.
			  if(validInstallDetails.size()>0)
		         {
						for(Row rowObj : validInstallDetails){
							this.executeSuiteScanRule((Long) rowObj.get("SOFTWAREID"), (Long)rowObj.get("WORKSTATIONID"));
						}
		          }
			
		} else {
			// Without table names, deleted SoftwareInfo rows are taken from the operations, each
			// with its deleted usage row.
			List operations = dObj.getOperations();
			for(Object obj: operations){
				ActionInfo actinfo = (ActionInfo) obj;
				Row involvedRow = actinfo.getValue();
				if (involvedRow.getOperationIndex() ==3 &&  involvedRow.getTableName().equals("SoftwareInfo") && isActiveComputer((Long) involvedRow.get("WORKSTATIONID"))){
					Row swUsageRow = getSoftwareUsageInformation(involvedRow, operations);
					updateComplianceForSoftwareInstallation(involvedRow,swUsageRow, false);
				}
			}

		}
	}

	/**
	 * When an edited SoftwareType switches ENABLESOFTWARECOMPLIANCE, the new setting is pushed to
	 * its software through CommonAssetUtil. Inserted or deleted types, and edits that keep the
	 * flag, change nothing.
	 */
	public void handleSoftwareType(DataObject dO) throws Exception{
		
		Iterator it =dO.getRows("SoftwareType");
		Row row=null;
		ResourcesUtil.getInstance().getPersistenceLite().constructDataObject();
		
		while(it.hasNext())
		{
			row = (Row)it.next();
			if(row.getOperationIndex()==2) {
				boolean currentIsComplianceCalculation =  (Boolean) row.get("ENABLESOFTWARECOMPLIANCE");
				boolean originalIsComplianceCalculation =  (Boolean) row.getOriginalValue("ENABLESOFTWARECOMPLIANCE");
				if(Boolean.valueOf(originalIsComplianceCalculation).compareTo(Boolean.valueOf(currentIsComplianceCalculation))!=0){
					List swTypeIdArray = new ArrayList();
					swTypeIdArray.add((Long)row.get("SOFTWARETYPEID"));
					CommonAssetUtil.getInstance().updateComplianceCalculationForSWType(swTypeIdArray,currentIsComplianceCalculation);
				}
		}
 
	}
	}

	/**
	 * Relies on suiteInstallations having been loaded by updateModifiedDetails.
	 */
	private boolean isSuiteComponentInstallation(Long softwareInfoId) throws Exception{
		return suiteInstallations.contains(softwareInfoId);
	}

	/**
	 * Replaces the list with the ids of all installations flagged as suite installations. On
	 * failure the exception is printed and the list stays empty.
	 */
	private void loadSuiteInstalltions()
	{
		suiteInstallations=new ArrayList<Long>();
		try
		{
			 SelectQuery sql = new SelectQueryImpl(Table.getTable("SoftwareInfo"));		
			 sql.addSelectColumn(Column.getColumn("SoftwareInfo", "SOFTWAREINFOID"));
			 Criteria criteria=new Criteria(Column.getColumn("SoftwareInfo", "ISSUITEINSTALLATION"), Boolean.TRUE,QueryConstants.EQUAL);
			 sql.setCriteria(criteria);
			 DataObject dObject=ResourcesUtil.getInstance().getPersistenceLite().get(sql);
			 if(dObject.containsTable("SoftwareInfo"))
			 {
				 Iterator it=dObject.getRows("SoftwareInfo");
				 while(it.hasNext())
				 {
					 suiteInstallations.add((Long) ((Row)it.next()).get("SOFTWAREINFOID"));
				 }
			 }
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Applies the suite scan rule after an install; the software must belong to exactly one suite.
	 * If the suite is not yet recorded on the workstation and its rule value is positive, the
	 * suite is recorded once the number of unlicensed component installs reaches that value. If it
	 * is already recorded and the software is one of its components, all unlicensed, non-suite
	 * component installs on the workstation are flagged as suite installations.
	 */
	private void executeSuiteScanRule(Long softwareId,Long workstationId) throws Exception
	{
		DataObject suiteDetails=CommonAssetUtil.getInstance().getSuiteDetails();
		Criteria cri=new Criteria(Column.getColumn("SuiteSoftwares", "SOFTWAREID"), softwareId,QueryConstants.EQUAL);
		int noOfOccurences=0;
		Long suiteSoftwareId=null;
		Iterator it=suiteDetails.getRows("SuiteSoftwares", cri);
		while(it.hasNext())
		{
			suiteSoftwareId=(Long) ((Row)it.next()).get("SUITESOFTWAREID");
			noOfOccurences++;
		}
		if(noOfOccurences==1)
		{
			Long suiteScanRuleValue=CommonAssetUtil.getInstance().getSuiteScanRuleValue(suiteSoftwareId);
			Boolean isSuiteAlreadyDiscovered=new SoftwareRepository().isAlreadyDiscovered(suiteSoftwareId, workstationId);
			if(suiteScanRuleValue>0 && !isSuiteAlreadyDiscovered)
			{
				List<Long> suiteComponentSoftwareIds=new SoftwareRepository().getSuiteComponentSoftwareIds(suiteSoftwareId);
				Long installationCount=getInstallationCount(workstationId, suiteComponentSoftwareIds);
				// Example: a rule value of 3 with three unlicensed component installs records the
				// suite; two do not.
				if(installationCount >= suiteScanRuleValue)
				{
					new SoftwareUtil().updateAsSuiteInstallation(suiteSoftwareId,new Long[]{workstationId});
				}
			}
			else if(suiteScanRuleValue>0 && isSuiteAlreadyDiscovered && (suiteSoftwareId.longValue()!=softwareId.longValue()))
			{
				List<Long> suiteComponentSoftwareIds=new SoftwareRepository().getSuiteComponentSoftwareIds(suiteSoftwareId);
				//mark the unlicensed components on this workstation as suite installations.
				 UpdateQuery update=new UpdateQueryImpl("SoftwareInfo");
				 Criteria criteria=new Criteria(Column.getColumn("SoftwareInfo", "SOFTWAREID"), suiteComponentSoftwareIds.toArray(),QueryConstants.IN);
				 criteria=criteria.and(Column.getColumn("SoftwareInfo", "WORKSTATIONID"), workstationId,QueryConstants.EQUAL);
				 criteria=criteria.and(Column.getColumn("SoftwareInfo", "LICENSEID"),null,QueryConstants.EQUAL);
				 criteria=criteria.and(Column.getColumn("SoftwareInfo", "ISSUITEINSTALLATION"),false,QueryConstants.EQUAL);
				 update.setCriteria(criteria);
				 update.setUpdateColumn("ISSUITEINSTALLATION", Boolean.TRUE);
				 ResourcesUtil.getInstance().update(update);
			}
		}
		else if(noOfOccurences>1)
		{
			logger.log(Level.INFO, "The software id '"+softwareId+"' is presented more than one suite so automatic suite scan failed.");
		}
	}


    /**
     * Counts the workstation's installs of the given software that hold no license.
     */
    private Long getInstallationCount(Long workstationId,List suiteComponentSoftwareIds)throws Exception{
        Criteria cri = new Criteria(Column.getColumn("SoftwareInfo", "WORKSTATIONID"), workstationId, QueryConstants.EQUAL);
        cri = cri.and(Column.getColumn("SoftwareInfo", "SOFTWAREID"), suiteComponentSoftwareIds.toArray(), QueryConstants.IN);
        cri = cri.and(Column.getColumn("SoftwareInfo", "LICENSEID"), null, QueryConstants.EQUAL);
        return Long.valueOf((long)ResourcesUtil.getInstance().getPersistenceLite().get("SoftwareInfo", cri).size("SoftwareInfo"));
    }

    /**
     * Reads a license's count, status, upgrade and downgrade flags, company-wide marker and site.
     * The left joins keep the license when it has no OrganizationLicenses or ResourceLocation row,
     * and callers test those tables' presence to tell company-wide and site-bound licenses apart.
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

    /**
     * Counts one allocation of a license; a negative site id is treated as no site.
     */
    private void updateComplianceForLicenseAllocation(Long workstationSiteId,Long allocatedLicenseId,Long allocatedWorkstationId,Long softwareId,Boolean isUnlimitedInstallationAllowed) throws Exception{
        workstationSiteId = (workstationSiteId != null && workstationSiteId <0)?null:workstationSiteId;
        updateComplianceDetails(workstationSiteId, allocatedLicenseId, allocatedWorkstationId, softwareId, isUnlimitedInstallationAllowed, 1L,true);
    }

    /**
     * Counts one released allocation, with the same site handling.
     */
    private void updateComplianceForLicenseDeAllocation(Long workstationSiteId,Long allocatedLicenseId,Long allocatedWorkstationId,Long softwareId,Boolean isUnlimitedInstallationAllowed) throws Exception{
        workstationSiteId = (workstationSiteId != null && workstationSiteId <0)?null:workstationSiteId;
        updateComplianceDetails(workstationSiteId, allocatedLicenseId, allocatedWorkstationId, softwareId, isUnlimitedInstallationAllowed, -1L,true);
    }

    /**
     * Moves allocation counts by allocatedCount on the overall row, the workstation's site row and
     * the license itself. With updateAllocatedColumn true, ALLOCATED changes; with false, used for
     * the base of a downgrade, ALLOCATEDTODOWNGRADESW changes instead. AVAILABLE moves the
     * opposite way only for active, non-downgrade, limited licenses, and on a site row only when
     * the license belongs to that site and is not company-wide. Types are recomputed unless the
     * purchase is unlimited or compliance is not calculated.
     */
    private void updateComplianceDetails(Long workstationSiteId, Long allocatedLicenseId, Long allocatedWorkstationId, Long softwareId, Boolean isUnlimitedInstallationAllowed,Long allocatedCount,Boolean updateAllocatedColumn) throws Exception{
        Boolean isDowngradeLicense = Boolean.FALSE;
        Boolean isCompanyWideLicense = Boolean.FALSE;
        DataObject licDetails = getLicenseDetails(allocatedLicenseId);
        // Defaults to Active when the license row is missing.
        Long licenseStatusId = CommonAssetUtil.getInstance().getLicenseStatusId("Active");
        if(licDetails.containsTable("SoftwareLicenses")){
            Row row = licDetails.getFirstRow("SoftwareLicenses");
            isDowngradeLicense = (Boolean) row.get("ISDOWNGRADELICENSE");
            licenseStatusId = (Long) row.get("STATUSID");
        }
        // The list holds only the workstation's site, which may be null for the no-site row.
        ArrayList<Long> sites = new ArrayList();
        sites.add(workstationSiteId);
        Long licenseSiteId = null;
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
          // When the allocation would drop below 0, the count change is cancelled as well, so
          // AVAILABLE is not raised.
          if(allocated < 0){
              allocated = 0L;
              allocatedCount = 0L;
          }
          Long allocatedtodowngradesw = (Long) row.get("ALLOCATEDTODOWNGRADESW");
          Long available = (Long) row.get("AVAILABLE");
          // Example: ALLOCATED 4 and AVAILABLE 2 with one allocation become 5 and 1.
          if(!isDowngradeLicense && !CommonAssetUtil.getInstance().getLicenseStatusId("Disposed").equals(licenseStatusId) && !isUnlimitedInstallationAllowed){
              available = available - allocatedCount;
          }
          if(available < 0){
              available =0L;
          }
          Long installed = (Long) row.get("INSTALLED");
          Long purchased = (Long) row.get("PURCHASED");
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
          if(updateAllocatedColumn){
            update.setUpdateColumn("ALLOCATED", allocated);
          }else{
              allocatedtodowngradesw = allocatedtodowngradesw + allocatedCount;
              allocatedtodowngradesw = (allocatedtodowngradesw < 0 ) ? 0L :allocatedtodowngradesw;
              update.setUpdateColumn("ALLOCATEDTODOWNGRADESW", allocatedtodowngradesw);
          }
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
                  if(!isDowngradeLicense && !isUnlimitedInstallationAllowed && !CommonAssetUtil.getInstance().getLicenseStatusId("Disposed").equals(licenseStatusId) && !isCompanyWideLicense){
                      available = available - allocatedCount;
                  }
                  if(available < 0){
                      available =0L;
                  }
                  Long installed = (Long) row.get("INSTALLED");
                  Long purchased = (Long) row.get("TOTALSITELICENSES");
                  // A site with TOTALSITELICENSES 0 has nothing available.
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
                // Available only moves on the site the license belongs to.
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
                  // The site row is written only when there is a column to set.
                  if(updateAllocatedColumn || licenseSiteId != null || (!isDowngradeLicense && !isUnlimitedInstallationAllowed &&  updateAvailableCount)){
                    ResourcesUtil.getInstance().getPersistenceLite().update(update);
                  }
            }
        }
        // Has to consider downgradation license
        Long baseLicenseId = null;
        Long baseSoftwareId = null;
        // A downgrade install consumes a license of the base software, so the base software's
        // downgrade allocation moves by the same count, and the base license's ALLOCATED too
        // through the recursive call.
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
        updateAllocatedCount(allocatedLicenseId,allocatedCount);
    }  

    /**
     * Moves a license's ALLOCATED by allocatedCount, clamped at 0, and writes it only when the
     * license is unlimited or the result stays within INSTALLATIONSCOUNT; a license already above
     * its count is left unchanged. Example: count 5 and allocated 5: +1 gives 6 and is not
     * written, -1 gives 4 and is written.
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
     * Finds the base license of an upgrade license through UpgradeLicenses, and the base's
     * software through Resources and ComponentDefinitionSoftware. The result has no
     * SoftwareLicenses rows when the license upgrades nothing.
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
     * Same lookup for a downgrade license, through DowngradeLicenses.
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
     * Takes software, workstation, license and suite flag from a SoftwareInfo row.
     */
    public void updateComplianceForSoftwareInstallation(Row softwareRow, Row swUsageRow, boolean isInstalled) throws Exception{
        updateComplianceForSoftwareInstallation((Long) softwareRow.get("SOFTWAREID"), (Long) softwareRow.get("WORKSTATIONID"), (Long) softwareRow.get("LICENSEID"),(Boolean) softwareRow.get("ISSUITEINSTALLATION"), swUsageRow, isInstalled);
    }

    /**
     * Counts one install in or out of the overall and site compliance rows, then moves the
     * license's ALLOCATED by one. A suite component install is counted against its suite; when a
     * component is removed, the suite's own install is removed only if no other component on that
     * workstation is still flagged as suite. Removing a suite software removes its flagged
     * components and their CIs. Errors are printed and logged, not thrown.
     */
    private void updateComplianceForSoftwareInstallation(Long softwareId, Long allocatedWorkstationId, Long allocatedLicenseId, Boolean isSuiteComponentInstallation, Row swUsageRow, boolean isInstalled) throws Exception {
        try {
            DataObject suiteDetails = CommonAssetUtil.getInstance().getSuiteDetails();

            if (isSuiteComponentInstallation != null && isSuiteComponentInstallation) {
                Criteria cri = new Criteria(Column.getColumn("SuiteSoftwares", "SOFTWAREID"), softwareId, 0);
                Row tmpRow = suiteDetails.getRow("SuiteSoftwares", cri);
                if (tmpRow != null) {
                    // From here softwareId is the suite's id, so the counts below move on the
                    // suite.
                    softwareId = (Long) tmpRow.get("SUITESOFTWAREID");

                    if (!isInstalled) {
                        List<Long> otherSuiteSoftwareIds = new SoftwareRepository().getSuiteComponentSoftwareIds(softwareId);
                        if (otherSuiteSoftwareIds != null && otherSuiteSoftwareIds.size() > 0) {
                            cri = new Criteria(Column.getColumn("SoftwareInfo", "SOFTWAREID"), otherSuiteSoftwareIds.toArray(), 8);
                            cri = cri.and(Column.getColumn("SoftwareInfo", "WORKSTATIONID"), allocatedWorkstationId, 0);
                            cri = cri.and(Column.getColumn("SoftwareInfo", "ISSUITEINSTALLATION"), Boolean.TRUE, 0);
                            DataObject tmpObj = ResourcesUtil.getInstance().getPersistenceLite().get("SoftwareInfo", cri);
                            if (tmpObj.containsTable("SoftwareInfo")) {
                                softwareId = null;//Making it as null, since the user has some other suite installations, which has this component installed
                            } else {
                                // The suite's license is looked up before its install row is
                                // deleted together with its CI.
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
                // Removing the suite software itself also removes its component installs flagged
                // as suite on this workstation, and their CIs.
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

                    // Example: INSTALLED 9 and ALLOCATED 7 with a licensed uninstall become 8 and
                    // 6.
                    if (isInstalled) {
                        installed += 1;
                    } else if (installed > 0) {
                        installed -= 1;
                    }
                    if (allocatedLicenseId != null && !isInstalled) {
                        if (allocated > 0) {
                            allocated -= 1;
                        }
                    } else if (allocatedLicenseId != null && isInstalled) {
                        allocated += 1;
                    }
                    //handling the available after downgrade software get's uninstalled
                    Long availableLicenses = null;
                    // A removed licensed install returns one license to AVAILABLE unless it is a
                    // downgrade license; otherwise null lets updateSoftwareComplianceType derive
                    // available.
                    if (!isInstalled && allocatedLicenseId != null) {
                        DataObject tmpObj = getLicenseDetails(allocatedLicenseId);
                        if (tmpObj.containsTable("SoftwareLicenses")) {
                            if (((Boolean) tmpObj.getRow("SoftwareLicenses").get("ISDOWNGRADELICENSE"))) {
                                availableLicenses = existingAvailable;
                            } else {
                                availableLicenses = existingAvailable + 1;
                            }
                        }
                    }

                    // A site id of -1 selects the overall row.
                    updateSoftwareComplianceType(-1L, softwareId, purchased, installed, allocated, allocatedToOtherSW, frequentlyUsedCount, occasionallyUsedCount, rarelyUsedCount, availableLicenses);

                    // The site row follows only when the workstation is known.
                    if (allocatedWorkstationId != null) {
                        updateSiteComplianceForInstallChanges(softwareId, allocatedWorkstationId, allocatedLicenseId, swUsageRow, isInstalled);
                    }
                }
            }

            // The license's own allocation moves by one in either direction, even when softwareId
            // was cleared above.
            if (allocatedLicenseId != null) {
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
                    if (licenseRow.get("INSTALLATIONSCOUNT") == null) { // No I18N
                        isUnlimitedInstallationAllowed = true;
                    }
                    // A downgrade license also moves the base software's downgrade allocation
                    // through updateComplianceDetails with the column flag off.
                    if (isDowngradeLicense) {
                        DataObject baseSWDetails = getBaseLicenseForDowngrade(allocatedLicenseId);
                        if (baseSWDetails.containsTable("SoftwareLicenses")) { // No I18N
                            baseLicenseId = (Long) baseSWDetails.getFirstRow("SoftwareLicenses").get("RESOURCEID");
                        }
                        if (baseSWDetails.containsTable("ComponentDefinitionSoftware")) { // No I18N
                            baseSoftwareId = (Long) baseSWDetails.getFirstRow("ComponentDefinitionSoftware").get("SOFTWAREID"); // No I18N
                        }
                        if (baseSoftwareId != null && baseLicenseId != null) {
                            updateComplianceDetails(getSiteId(allocatedWorkstationId), baseLicenseId, allocatedWorkstationId, baseSoftwareId, isUnlimitedInstallationAllowed, allocatedCount, Boolean.valueOf(false));
                        }
                    }
                }
            }

        } catch (Exception exp) {
            exp.printStackTrace();
            logger.log(Level.SEVERE, "Error while updating software compliance : " + exp.getMessage(), exp);
        }
    }

    /**
     * Keeps SWComplianceDetails in step with SoftwareList. A new software gets an overall row,
     * marked Compliant and cached when its type calculates compliance; those rows are added in one
     * batch at the end. A changed type resets all counts overall and per site and sets the type
     * from the new setting. A deleted software is dropped from the cache.
     */
    public void handleSoftware(DataObject dObj) throws Exception {
        Iterator it = dObj.getRows("SoftwareList"); // No I18N
        Row row = null;
        DataObject tmpObj = ResourcesUtil.getInstance().getPersistenceLite().constructDataObject();
        while (it.hasNext()) {
            row = (Row) it.next();
            Long softwareId = (Long) row.get("SOFTWAREID"); // No I18N
            // operation index: 1 = added, 2 = updated, 3 = deleted
            if (row.getOperationIndex() == 1) {
                Row scrow = new Row("SWComplianceDetails");
                scrow.set("SOFTWAREID", softwareId);
                if (CommonAssetUtil.getInstance().isComplianceCalculationEnabledForType((Long) row.get("SOFTWARETYPEID"))) {
                    scrow.set("SWCOMPLIANCETYPEID", getCompliantId());
                    CommonAssetUtil.getInstance().addSoftwareIdToCache(softwareId);
                }

                tmpObj.addRow(scrow);
            } else if (row.getOperationIndex() == 2) {
                Long orginalTypeId = (Long) row.getOriginalValue("SOFTWARETYPEID"); // No I18N
                Long currentTypeId = (Long) row.get("SOFTWARETYPEID");

                // The two updates split rows by an INSTALLED condition against 0: the first writes
                // Compliant, the second Under Licensed.
                if (!Objects.equals(orginalTypeId, currentTypeId)) {
                    UpdateQuery update = new UpdateQueryImpl("SWComplianceDetails");
                    update.setUpdateColumn("PURCHASED", 0L);
                    update.setUpdateColumn("AVAILABLE", 0L);
                    update.setUpdateColumn("ALLOCATED", 0L);
                    update.setUpdateColumn("ALLOCATEDTODOWNGRADESW", 0L);
                    update.setUpdateColumn("CALCOUNT", 0L);
                    Criteria softwareCriteria = new Criteria(Column.getColumn("SWComplianceDetails", "SOFTWAREID"), (Object) softwareId, 0);
                    if (CommonAssetUtil.getInstance().isComplianceCalculationEnabledForType(currentTypeId)) {
                        update.setCriteria(softwareCriteria.and(Column.getColumn("SWComplianceDetails", "INSTALLED"), (Object) 0, 0));
                        update.setUpdateColumn("SWCOMPLIANCETYPEID", getCompliantId());
                        ResourcesUtil.getInstance().getPersistenceLite().update(update);

                        update.setCriteria(softwareCriteria.and(Column.getColumn("SWComplianceDetails", "INSTALLED"), (Object) 0, 5));
                        update.setUpdateColumn("SWCOMPLIANCETYPEID", getViolatedId());
                        ResourcesUtil.getInstance().getPersistenceLite().update(update);
                        CommonAssetUtil.getInstance().addSoftwareIdToCache(softwareId);
                    } else {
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
                    // The site rows get the same resets; their type choice uses
                    // isComplianceCalculationEnabled for the software rather than the type check
                    // used above.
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
                logger.log(Level.FINE, "No need to do any action");
                CommonAssetUtil.getInstance().removeSoftwareIdFromCache(softwareId);
            }
        }
        // Nothing is added when no software was inserted.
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
        // Sums NOOFCAL over the matching CAL licenses, returning null at the first license without
        // a count. Example: 5 and 10 give 15; no matching license gives 0.
        if (dObj.containsTable("Resources")) { // No I18N
            Iterator it = dObj.getRows("ClientAccessLicense"); // No I18N
            Long purchased = 0L, calCount = null;
            while (it.hasNext()) {
                Row row = (Row) it.next();
                calCount = (Long) row.get("NOOFCAL");
                if (calCount == null) {
                    return null;
                }
                purchased += (Long) row.get("NOOFCAL");
            }
            return purchased;
        }
        return 0L;
    }

    /**
     * Return purchased and available count of the component globally.
     *
     * @return Map which contains the purchased and available counts.
     *
     */
    private Map<String, Long> getPurchasedAndAvailableCount(Long componentId) throws Exception {
        return getPurchasedAndAvailableCount(null, componentId, false);
    }

	/**
	 * Rebuilds purchased and available counts from a software's licenses, or from a component's
	 * software when isSoftware is false. Conditions on STATUSID against Disposed, on TRACKBY
	 * against CAL and on ISDOWNGRADELICENSE false limit the licenses read. A positive siteId
	 * restricts to that site, -1 to licenses without a site, and null applies no site filter.
	 */
	private Map<String,Long> getPurchasedAndAvailableCount(Long siteId,Long componentId,boolean isSoftware) throws Exception 
	{
	    Map data = new LinkedHashMap();
	    Long softwareId = null;
	    Long purchased = 0L;
	    Long available = 0L;
	    
	    if(isSoftware){ softwareId = componentId; }
	    else{ softwareId = getSoftwareId(componentId); }
	    
	    SelectQuery sql = new SelectQueryImpl(Table.getTable("SoftwareLicenses"));
	    String[] resId  = new String[] { "RESOURCEID" };
	    
	    Join join1 = new Join("SoftwareLicenses", "Resources", resId, resId, 1);
	    sql.addJoin(join1);
	    
	    String[] licenseTypeId  = new String[] { "LICENSETYPEID" };
	    Join join2 = new Join("SoftwareLicenses", "SoftwareLicenseTypes", licenseTypeId, licenseTypeId, 1);
	    sql.addJoin(join2);
	    
	    String[] installationTypeId  = new String[] { "INSTALLATIONTYPEID" };
	    Join join3 = new Join("SoftwareLicenseTypes", "SoftwareInstallationTypes", installationTypeId, installationTypeId, 1);
	    sql.addJoin(join3);
	    
	    String[] trackById  = new String[] { "TRACKBYID" };
	    Join trackBy = new Join("SoftwareLicenseTypes", "SoftwareComplianceTracking", trackById, trackById, 1);
	    sql.addJoin(trackBy);
	    
	    
	    String[] compId  = new String[] { "COMPONENTID" };
	    Join join4 = new Join("Resources", "ComponentDefinitionSoftware", compId, compId, 1);
	    sql.addJoin(join4);
	    
	    Criteria cri = new Criteria(Column.getColumn("ComponentDefinitionSoftware", "SOFTWAREID"), softwareId, 0);
	    cri = cri.and(Column.getColumn("SoftwareLicenses", "STATUSID"), CommonAssetUtil.getInstance().getLicenseStatusId("Disposed"), 1);
	    
	    if(siteId != null && siteId > 0L)
	    {
	        Join resLoc = new Join("Resources", "ResourceLocation", resId, resId, 1);
	        sql.addJoin(resLoc);
	        cri = cri.and(Column.getColumn("ResourceLocation", "SITEID"), siteId, 0);
	    }
	    else if(siteId != null && siteId.longValue() == -1L)
	    {
	        Join resLoc = new Join("Resources", "ResourceLocation", resId, resId, 1);
	        sql.addJoin(resLoc);
	        cri = cri.and(Column.getColumn("ResourceLocation", "SITEID"), null, 0);
	    }
	    cri = cri.and(Column.getColumn("SoftwareComplianceTracking", "TRACKBY"), "CAL", 1);
	    cri = cri.and(Column.getColumn("SoftwareLicenses", "ISDOWNGRADELICENSE"), Boolean.FALSE, 0);
	    sql.setCriteria(cri);
	    sql.addSelectColumn(Column.getColumn("Resources", "RESOURCEID"));
	    sql.addSelectColumn(Column.getColumn("SoftwareInstallationTypes", "INSTALLATIONTYPEID"));
	    sql.addSelectColumn(Column.getColumn("SoftwareInstallationTypes", "NAME"));
	    sql.addSelectColumn(Column.getColumn("SoftwareLicenses", "RESOURCEID"));
	    sql.addSelectColumn(Column.getColumn("SoftwareLicenses", "INSTALLATIONSCOUNT"));
	    sql.addSelectColumn(Column.getColumn("SoftwareLicenses", "ALLOCATED"));
	    
	    
	    DataObject dObj = ResourcesUtil.getInstance().getPersistenceLite().get(sql);
	    if(dObj.containsTable("Resources"))
	    {
	        
	        // Any license with the Unlimited installation type makes the result unlimited:
	        // PURCHASED -1 and AVAILABLE 0.
	        Row insType = dObj.getRow("SoftwareInstallationTypes",new Criteria(Column.getColumn("SoftwareInstallationTypes","NAME"),"Unlimited",0));
	        if(insType == null){
	            
	            Iterator it = dObj.getRows("SoftwareLicenses");
	            while(it.hasNext())
	            {
	                Row row = (Row)it.next();
	                
	                Long liceInstallCount = (Long)row.get("INSTALLATIONSCOUNT");
	                Long liceAllocated = (Long)row.get("ALLOCATED");
	                
	                // Example: licenses of 10 with 7 allocated and 5 with 5 allocated give
	                // PURCHASED 15 and AVAILABLE 3; a license without a count adds nothing.
	                if(liceInstallCount != null)
	                {
	                    purchased = purchased +liceInstallCount;
	                }
	                if(liceInstallCount != null && liceAllocated != null)
	                {
	                    available = available + (liceInstallCount - liceAllocated);
	                }
	            }
	            
	            data.put("PURCHASED", purchased);	
	            data.put("AVAILABLE", available);
	            
	        }
	        else{
	            
	            
	            data.put("PURCHASED", -1L);	//Unlimited
	            
	            data.put("AVAILABLE", available);
	        }
	    }
	    else{
	        // No matching license gives 0 and 0.
	        data.put("PURCHASED", purchased);	
	        data.put("AVAILABLE", available);
	    }
	    return data;
	    
	}

	/**
	 * Returns the deleted WmiSWUsageInfo row of the same installation from the operations, or null
	 * when there is none or on error.
	 */
	public Row getSoftwareUsageInformation(Row swInfoRow,List operations)
	{
		try {
			Long swInfoId = (Long) swInfoRow.get("SOFTWAREINFOID");
			for (Object obj : operations) {
				ActionInfo actinfo = (ActionInfo) obj;
				Row involvedRow = (Row) actinfo.getValue();
				if (involvedRow.getOperationIndex() == 3) 
				{
					String involvedTable = involvedRow.getOriginalTableName();
					if ("WmiSWUsageInfo".equals(involvedTable)) 
					{
						Long usageSwInfoID = (Long)involvedRow.get("SOFTWAREINFOID");
						if(usageSwInfoID.longValue() == swInfoId.longValue())
						{
							return involvedRow;
						}
					}
				}
			}
			return null;
		}
		catch (Exception exp) 
		{
			exp.printStackTrace();
			logger.log(Level.SEVERE, "Error while getting software usage information : "+exp.getMessage(), exp);
			return null;
		}
	}

	/**
	 * Records that a purchase request was detached from a purchase order: a PRHistory row with the
	 * current user, time and a localized comment, and a PRHistoryDiff row linked to it by
	 * HISTORYID that stores the order id with its custom id. Both rows go in one add. Errors are
	 * printed, not thrown.
	 */
	public void updatePurchaseRequestHistory(Row involvedRow) throws Exception
	{
		try 
		{
			DataObject dObj = ResourcesUtil.getInstance().getPersistenceLite().constructDataObject();
			
			Row prhistory = new Row("PRHistory");
			prhistory.set("REQUESTID", involvedRow.get("REQUESTID"));
			prhistory.set("OPERATIONOWNERID", ServiceDeskUtil.getInstance().getUserId());
			prhistory.set("OPERATIONTIME", System.currentTimeMillis());
			prhistory.set("COMMENTS", new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId())
					.getString("sdp.purchase.request.history.detached.frompo",new Object[]{involvedRow.get("PURCHASEORDERID")}));
			
			dObj.addRow(prhistory);
			
			Row prhistorydiff = new Row("PRHistoryDiff");
			prhistorydiff.set("HISTORYID", prhistory.get("HISTORYID"));
			prhistorydiff.set("COLUMNNAME", "PURCHASEORDERID");
			prhistorydiff.set("CURRENT_VALUE", involvedRow.get("PURCHASEORDERID"));
			prhistorydiff.set("OPERATION", "R");
			prhistorydiff.set("RELATIVECOLUMN", "POCUSTOMID");
			prhistorydiff.set("RELATIVECOLUMN_VALUE", getPOCustomID((Long) involvedRow.get("PURCHASEORDERID")));
			dObj.addRow(prhistorydiff);
			
			ResourcesUtil.getInstance().getPersistenceLite().add(dObj);
			
		}
		catch(Exception exp)
		{
			exp.printStackTrace();
		}
	}

	/**
	 * Returns POCUSTOMID of a purchase order, or null when the order does not exist.
	 */
	private String getPOCustomID(Long purchaseOrderId) throws Exception
	{
		SelectQuery query = new SelectQueryImpl(Table.getTable("PurchaseOrder"));
		query.addSelectColumn(Column.getColumn("PurchaseOrder", "PURCHASEORDERID"));
		query.addSelectColumn(Column.getColumn("PurchaseOrder", "POCUSTOMID"));
		query.setCriteria(new Criteria(Column.getColumn("PurchaseOrder", "PURCHASEORDERID"), purchaseOrderId, 0));
		DataObject dObject = ResourcesUtil.getInstance().getPersistenceLite().get(query);
		if(dObject.containsTable("PurchaseOrder"))
		{
			return (String) dObject.getFirstRow("PurchaseOrder").get("POCUSTOMID");
		}
		return null;
	}

	/**
	 * When a ColumnAliases row of PurchaseQuotes is deleted, its column is removed from the quotes
	 * module's udf_fields in AQBManager. The lowercased name matches the alias under which
	 * updateFrameworkCache registers columns.
	 */
	public void updateAdditionalFieldsInListview(Row deletedRow)
	throws Exception
	{
		if ("ColumnAliases".equals(deletedRow.getTableName())) {
			Row row = null;
			
			String tableName = (String) deletedRow.get("TABLENAME");
			//If its additional fields in filter view
			if("PurchaseQuotes".equals(tableName))
			{
				AQBManager.getInstance().removeColumn("quotes", "udf_fields",
						((String) deletedRow.get("COLUMNNAME")).toLowerCase());
			}
		}
	}

	public void updateFrameworkCache(Row deletedRow) 
	throws Exception 
	{
	}

	/**
	 * This method is used to add modified udf columns into framework cache.
	 */
	public void updateFrameworkCache(DataObject dObj)
        throws Exception
    {
        try{
            Row row = null;
            List addedColumns = null;
            
            String tableName = (String) dObj.getFirstRow("ColumnAliases").get("TABLENAME");
            
            // Only purchase request and quote fields are mirrored; the table name picks the
            // module.
            if("PurchaseRequest_Fields".equals(tableName) || "PurchaseQuotes".equals(tableName))
            {
                String moduleName = "PurchaseRequest_Fields".equals(tableName) ? "purchaseRequest" : "quotes";
                addedColumns = new ArrayList();
                
                // A single changed alias is appended; several mean a full redefinition, so every
                // registered udf column is removed before all of them are added again.
                if((dObj.size("ColumnAliases") == 1))
                {
                    row = dObj.getFirstRow("ColumnAliases");
                    
                    ColumnDetails colObj = new ColumnDetails();
                    colObj.name = (String)row.get("COLUMNNAME");
                    colObj.alias = colObj.name.toLowerCase();    
                    colObj.displayname = (String)row.get("ALIASNAME");
                    colObj.inputField = colObj.alias;
                    
                    // Fields whose ADMINLABEL contains Date are registered with the date type.
                    if(row.get("ADMINLABEL").toString().indexOf("Date") >= 0){
                        colObj.type = "date";
                    }
                    addedColumns.add(colObj);
                }
                else
                {
                    TableDetails tableObj = (TableDetails)AQBManager.getInstance().getModuleDetails(moduleName).tableDetails.get("udf_fields");
                    if(tableObj.columns != null)
                    {
                        ColumnDetails columnObj = null;
                        // Iterates over a copy of the column keys while each column is removed
                        // from the manager.
                        LinkedHashMap new_hash_map = new LinkedHashMap();
                        new_hash_map.putAll(tableObj.columns);
                        
                        Iterator itr = new_hash_map.keySet().iterator();
                        while(itr.hasNext())
                        {
                            AQBManager.getInstance().removeColumn(moduleName,"udf_fields",(String)itr.next());
                        }
                    }
                    
                    Iterator it = dObj.getRows("ColumnAliases");
                    while(it.hasNext())
                    {
                        row = (Row)it.next();
                        
                        ColumnDetails colObj = new ColumnDetails();
                        colObj.name = (String)row.get("COLUMNNAME");
                        colObj.alias = colObj.name.toLowerCase();    
                        colObj.displayname = (String)row.get("ALIASNAME");
                        colObj.inputField = colObj.alias;
                        
                        if(row.get("ADMINLABEL").toString().indexOf("Date") >= 0){
                            colObj.type = "date";
                        }
                        addedColumns.add(colObj);
                    }
                }
                
                if(addedColumns.size() > 0){
                    AQBManager.getInstance().addNewColumn(moduleName,"udf_fields", addedColumns);
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds the full column-to-alias map and syncs FlexiColumn rows with it. For
     * PurchaseRequest_Fields with a single changed alias, the existing aliases are loaded first so
     * the map holds every field; the changed rows are put last and override them.
     */
    public void updateAdditionalFieldsInListview(DataObject dObj) throws Exception {
        
        Iterator it = null;
        Row row = null;
        
        String tableName = (String) dObj.getFirstRow("ColumnAliases").get("TABLENAME");
        HashMap<String, String> latestColumns = new LinkedHashMap<String, String>(dObj.size("ColumnAliases"));
        
        if("PurchaseRequest_Fields".equals(tableName) && (dObj.size("ColumnAliases") == 1))
        {
            DataObject existingDO = ServiceDeskUtil.getInstance().getUDFDO(tableName);
            it = existingDO.getRows("ColumnAliases");
            while(it.hasNext()) 
            {
                row = (Row)it.next();
                latestColumns.put((String)row.get("COLUMNNAME"), (String)row.get("ALIASNAME"));
            }
        }
        
        it = dObj.getRows("ColumnAliases");
        while(it.hasNext())
        {
            row = (Row)it.next();
            latestColumns.put((String)row.get("COLUMNNAME"), (String)row.get("ALIASNAME"));
        }
        
        updateModifiedColumns(tableName, latestColumns);
    }

    /**
     * Syncs the FlexiColumn rows of every FlexiTable with this name against latestColumns:
     * differing display names are updated, matching ones kept, and columns missing from the map
     * deleted. Names left over are added as hidden columns on each FlexiTable, with a hidden
     * DisplayColumnDetails entry for each user who personalized the view. All changes go out in
     * one update.
     */
    private void updateModifiedColumns(String tableName, HashMap<String, String> latestColumns)
            throws Exception {
        SelectQuery sql = (SelectQuery) new SelectQueryImpl(Table.getTable("FlexiTable"));

        String[] flexiTableId = new String[] { "FLEXITABLEID" };
        Join column = new Join("FlexiTable", "FlexiColumn", flexiTableId, flexiTableId, 1);
        sql.addJoin(column);

        Criteria cri = new Criteria(Column.getColumn("FlexiTable", "NAME"), tableName, 0, false);

        sql.setCriteria(cri);
        sql.addSelectColumn(Column.getColumn("FlexiTable", "FLEXITABLEID"));
        sql.addSelectColumn(Column.getColumn("FlexiTable", "VIEWID"));
        sql.addSelectColumn(Column.getColumn("FlexiColumn", "FLEXICOLUMNID"));
        sql.addSelectColumn(Column.getColumn("FlexiColumn", "FLEXITABLEID"));
        sql.addSelectColumn(Column.getColumn("FlexiColumn", "NAME"));
        sql.addSelectColumn(Column.getColumn("FlexiColumn", "DISPLAYNAME"));

        DataObject dObj = (DataObject) ResourcesUtil.getInstance().getPersistenceLite().get(sql);
        if (dObj.containsTable("FlexiTable")) {
            Long tableId = null;
            Long viewId = null;
            String columnName = null;
            String displayName = null;
            Row row = null;
            Iterator it = null;

            ArrayList<String> updatedColumns = new ArrayList<String>();

            it = dObj.getRows("FlexiTable");
            while (it.hasNext()) {
                row = (Row) it.next();
                tableId = (Long) row.get("FLEXITABLEID");
                viewId = (Long) row.get("VIEWID");

                //Existing columns get and update
                cri = new Criteria(Column.getColumn("FlexiColumn", "FLEXITABLEID"), tableId, 0);
                Iterator itObj = dObj.getRows("FlexiColumn", cri);
                while (itObj.hasNext()) {
                    row = (Row) itObj.next();
                    columnName = (String) row.get("NAME");
                    displayName = (String) row.get("DISPLAYNAME");

                    if (latestColumns != null && latestColumns.containsKey(columnName)
                            && !(latestColumns.get(columnName).toString().equals(displayName))) {
                        row.set("DISPLAYNAME", latestColumns.get(columnName));
                        dObj.updateRow(row);
                        if (!updatedColumns.contains(columnName)) {
                            updatedColumns.add(columnName);
                        }
                    }
                    else if (latestColumns != null && latestColumns.containsKey(columnName)) {
                        if (!updatedColumns.contains(columnName)) {
                            updatedColumns.add(columnName);
                        }
                    }
                    else {
                        dObj.deleteRow(row);
                    }
                }
            }

            //New columns
            for (String name : updatedColumns) {
                latestColumns.remove(name);
            }

            // Names still in the map after the removals above are the new columns.
            if (latestColumns != null && latestColumns.size() > 0) {
                // viewId is the one from the last FlexiTable row read above.
                ArrayList<Long> personalizedUsers = getPersonalizedUsers(viewId);

                it = dObj.getRows("FlexiTable");
                while (it.hasNext()) {
                    row = (Row) it.next();
                    tableId = (Long) row.get("FLEXITABLEID");

                    Iterator itr = latestColumns.keySet().iterator();
                    while (itr.hasNext()) {
                        columnName = (String) itr.next();
                        displayName = latestColumns.get(columnName);

                        Row rowObj = new Row("FlexiColumn");
                        rowObj.set("FLEXITABLEID", tableId);
                        rowObj.set("NAME", columnName);
                        rowObj.set("DISPLAYNAME", displayName);
                        // Column names containing DATE are marked as date columns and not
                        // searchable.
                        if (columnName.indexOf("DATE") >= 0) {
                            rowObj.set("SEARCHABLE", Boolean.valueOf(false));
                            rowObj.set("ISDATECOLUMN", Boolean.valueOf(true));
                        }
                        rowObj.set("ISVISIBLE", Boolean.valueOf(false));
                        dObj.addRow(rowObj);

                        if (personalizedUsers != null) {
                            for (Long personalizedUserId : personalizedUsers) {
                                addToPersonalizedColumn(dObj, rowObj, viewId, personalizedUserId,
                                        columnName, displayName);
                            }
                        }
                    }
                }
            }

            ResourcesUtil.getInstance().update(dObj);
        }
    }

    /**
     * Returns the users with display column details for the view, one per USERID through grouping
     * with the highest PKCOLUMNID selected, or null when there are none.
     */
    private ArrayList getPersonalizedUsers(Long viewId) throws Exception {
        java.util.ArrayList usersList = null;

        SelectQuery sql = (SelectQuery) new SelectQueryImpl(
                Table.getTable("DisplayColumnDetails"));

        Column userColumn = Column.getColumn("DisplayColumnDetails", "USERID");
        sql.addSelectColumn(userColumn);

        Column column = Column.getColumn("DisplayColumnDetails", "PKCOLUMNID").maximum();
        column.setColumnName("PKCOLUMNID");
        column.setColumnAlias("PKCOLUMNID");
        column.setTableAlias("DisplayColumnDetails");

        sql.setCriteria(new Criteria(Column.getColumn("DisplayColumnDetails", "VIEWID"), viewId, 0));

        sql.addSelectColumn(column);
        sql.addGroupByColumn(userColumn);

        DataObject dObj = (DataObject) ResourcesUtil.getInstance().getPersistenceLite().get(sql);
        if (dObj.containsTable("DisplayColumnDetails")) {
            usersList = new ArrayList(dObj.size("DisplayColumnDetails"));
            Iterator it = dObj.getRows("DisplayColumnDetails");
            while (it.hasNext()) {
                usersList.add(((Row) it.next()).get("USERID"));
            }
        }
        return usersList;
    }

    /**
     * Adds a hidden DisplayColumnDetails entry for one user, pointing at the new FlexiColumn row.
     */
    private void addToPersonalizedColumn(DataObject dObj, Row rowObj, Long viewId, Long userId,
            String columnName, String displayName) throws Exception {

        Row row = new Row("DisplayColumnDetails");
        row.set("VIEWID", viewId);
        row.set("USERID", userId);
        row.set("COLUMNID", rowObj.get("FLEXICOLUMNID"));
        row.set("ISVISIBLE", Boolean.valueOf(false));
        dObj.addRow(row);
    }

    /**
     * A computer is active unless the expired list of ComplianceCalculationUtil contains it;
     * handleWorkstationStateChanges calls addExpiredComputersList and removeExpiredComputersList
     * as computers enter or leave Expired and Disposed.
     */
    public Boolean isActiveComputer(Long workstationId)
        throws Exception
    {
        return !(ComplianceCalculationUtil.getInstance().getExpiredComputersList().contains(workstationId));
    }

    /**
     * Once an update of WorkOrderStates appears among the operations, stops the technician mark
     * timer for the request and status of each WorkOrderStates row in the change that has a
     * status. The row iterator is created once and shared across operations, so the rows are
     * processed once in total even with several such updates.
     */
    public void techTimerUpdate(DataObject dObj)throws Exception{
    	
    	List operations=dObj.getOperations();
    	Iterator iter=dObj.getRows("WorkOrderStates");
    	for(Object obj:operations)
		{
			ActionInfo actinfo = (ActionInfo)obj;
			Row involvedRow = (Row)actinfo.getValue();
			if(involvedRow.getOperationIndex() == 2)
			{
				String involvedTable = involvedRow.getOriginalTableName();
				if(involvedTable.equals("WorkOrderStates"))
				{
					// Stop the technician mark timer for every request state carrying a status
	    			AeSdpBridgeInterface sdpBridge = (AeSdpBridgeInterface)Class.forName("com.adventnet.servicedesk.utils.AeSdpBridgeImpl").newInstance();
					while(iter.hasNext()){
						Row workorderStatesRow=(Row)iter.next();
						Long statusId=(Long)workorderStatesRow.get("STATUSID");
						if(statusId!=null){
							Long reqId=(Long) workorderStatesRow.get("WORKORDERID");
	        			    sdpBridge.stopTechMarkTimer(reqId,statusId);
						}
					}
				}
			}
    	}
    }
}
