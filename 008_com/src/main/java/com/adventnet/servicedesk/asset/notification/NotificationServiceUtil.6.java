package com.adventnet.servicedesk.asset.notification;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.ActionInfo;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.common.util.CommonAssetUtil;
import com.adventnet.servicedesk.software.repository.SoftwareRepository;
import com.adventnet.servicedesk.software.util.ComplianceCalculationUtil;
import com.adventnet.servicedesk.software.util.SoftwareUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Reacts to change sets for workstation state history and software tables. It updates software
 * compliance directly, or only records the affected software when compliance is calculated on a
 * schedule.
 */
public class NotificationServiceUtil
{	
    private Logger logger = Logger.getLogger(NotificationServiceUtil.class.getName());
	/**
	 * SOFTWAREINFOID values of installations flagged as part of a suite. loadSuiteInstalltions
	 * fills this list, and ISSUITEINSTALLATION updates in handleSoftwareInstallation keep it in
	 * step.
	 */
	public List<Long> suiteInstallations=null;
	/**
	 * Expired and Disposed count as one group. Only a move into or out of that group changes
	 * compliance. Any exception is logged and ends the loop, so later operations in the same
	 * change set are not handled.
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
				// Only inserted history rows with no ENDTIME are used, meaning the state a
				// resource is entering now.
				if ("ResourceStateHistory".equals(involvedRow.getOriginalTableName()) 
						&& involvedRow.getOperationIndex()==1
						&& involvedRow.get("ENDTIME")==null){
					//lets see if resource is deleted anywhere in prev,current
					Long previousStateId=(Long) involvedRow.get("PREVRESOURCESTATEID");
					// A resource with no previous state becomes -1. This avoids unboxing null and
					// treats the resource as coming from an active state, assuming -1 is neither
					// state id.
					previousStateId = (previousStateId == null) ? -1L : previousStateId;
					Long currentStateId = (Long) involvedRow.get("RESOURCESTATEID");
					// Leaving Expired or Disposed makes every installation on the computer count
					// again, so true is passed below.
					if( (previousStateId.longValue() == expired.longValue() || previousStateId.longValue() == disposed.longValue() ) && (currentStateId.longValue() != expired.longValue() && currentStateId.longValue() != disposed.longValue()) )
					{
						//the resource is moved out of the expired/disposed state.
						//get all the installed software details for computer.
						SelectQuery sql = new SelectQueryImpl(Table.getTable("SoftwareInfo"));
						String[] swInfoID = new String[]{"SOFTWAREINFOID"};
						// A left join keeps installations that have no usage row. For those the
						// usage row below stays null.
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
						// A computer with no installations is left out of the expired computers
						// list.
						if(swInstallObj.containsTable("SoftwareInfo")) {
							ComplianceCalculationUtil.getInstance().removeExpiredComputersList((Long)involvedRow.get("RESOURCEID"));
							Row rowObj = null;
							Row swUsageRow = null;
							Iterator it = swInstallObj.getRows("SoftwareInfo");
							while (it.hasNext()) {
								rowObj = (Row) it.next();
								// In scheduled mode only the software id is noted, and compliance
								// is worked out later. Otherwise each installation is recounted
								// now.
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
							// A move from Expired to Disposed or back leaves the counts as they
							// are.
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
								// Entering Expired or Disposed takes every installation on the
								// computer out of the counts, so false is passed below.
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
	 * Only the first matching table is handled, in this order: SoftwareList, then SoftwareInfo,
	 * then SoftwareType. Errors are logged, not rethrown.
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
	 * Operation index 1 is handled as an added row, 3 as a removed one and 2 as a modified one.
	 * Rows on inactive computers are skipped.
	 */
	public void handleSoftwareInstallation(final DataObject dObj) throws Exception{		
		List involvedTables = dObj.getTableNames();
		// With no tables, only removed SoftwareInfo rows are taken from the operations list. Their
		// usage rows are looked up in that same list.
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
					// A changed SOFTWAREID takes precedence over the operation index. The old
					// software is counted out with the old license, and the new software is
					// counted in with the current license. The license steps below then do not run
					// for this row.
					if(oldSoftwareId != null && oldSoftwareId.longValue() != currentSoftwareId.longValue())
					{
						Long existingLicenseId = (Long) row.get("LICENSEID");
						Long oldLicenseId = (Long) row.getOriginalValue("LICENSEID");
						updateComplianceForSoftwareInstallation(oldSoftwareId, (Long) row.get("WORKSTATIONID"),oldLicenseId,(Boolean)row.get("ISSUITEINSTALLATION"),swUsageRow, false);
						updateComplianceForSoftwareInstallation(currentSoftwareId, (Long) row.get("WORKSTATIONID"),existingLicenseId,(Boolean)row.get("ISSUITEINSTALLATION"),swUsageRow, true);
					} else if(row.getOperationIndex() == 1)
					{
						// Components already covered by a suite installation are neither counted
						// alone nor passed to the suite scan rule.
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
						// A null ISSUITEINSTALLATION is treated as false on both sides.
						Boolean isPreviouslySuiteInstalled =  (Boolean) row.getOriginalValue("ISSUITEINSTALLATION");
						if(isPreviouslySuiteInstalled == null) {
							isPreviouslySuiteInstalled = false;
						}
						Boolean isCurrentlySuiteInstalled = (Boolean)row.get("ISSUITEINSTALLATION");
						if(isCurrentlySuiteInstalled == null) {
							isCurrentlySuiteInstalled = false;
						}
						if(isPreviouslySuiteInstalled != isCurrentlySuiteInstalled)
						{
							// Becoming part of a suite removes the standalone count, and leaving a
							// suite restores it. False is passed as the suite flag in both calls.
							if(isCurrentlySuiteInstalled) {
								updateComplianceForSoftwareInstallation((Long)row.get("SOFTWAREID"),(Long)row.get("WORKSTATIONID"),(Long)row.get("LICENSEID"),false, swUsageRow, false);
								suiteInstallations.add(softwareInfoId);
							}
							else {
								updateComplianceForSoftwareInstallation((Long)row.get("SOFTWAREID"),(Long)row.get("WORKSTATIONID"),(Long)row.get("LICENSEID"),false, swUsageRow, true);
								suiteInstallations.remove(softwareInfoId);
							}

						}
						// The license change is split into deallocate and allocate steps. With old
						// 5 and new 7, the pairs are (allocated null, deallocated 5), then (7,
						// null). With only one side set, there is a single pair. With both null,
						// nothing happens.
						Long allocatedLicenseId = (Long)row.get("LICENSEID");
						Long oldLicenseId = (Long)row.getOriginalValue("LICENSEID");
						Long[] allocatedArray=null;
						Long[] deAllocatedArray=null;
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
								// A license id with no SoftwareLicenses row is ignored.
								if(licObj.containsTable("SoftwareLicenses")) {
									Row licenseRow = licObj.getFirstRow("SoftwareLicenses");
									Long workstationId = (Long)row.get("WORKSTATIONID");
									Long softwareId = (Long)row.get("SOFTWAREID");
									Long siteId = this.getSiteId(workstationId);
									Long installationsAllowed = ((Long) licenseRow.get("INSTALLATIONSCOUNT"));
									// A license with no INSTALLATIONSCOUNT is passed with the flag
									// set to true.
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
			  // The suite scan runs only after every row is counted, and only for rows added in
			  // this call.
			  if(validInstallDetails.size()>0)
		         {
						for(Row rowObj : validInstallDetails){
							this.executeSuiteScanRule((Long) rowObj.get("SOFTWAREID"), (Long)rowObj.get("WORKSTATIONID"));
						}
		          }
			
		} else {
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
				// Compliance for the type is recalculated only when ENABLESOFTWARECOMPLIANCE
				// actually changed.
				if(Boolean.valueOf(originalIsComplianceCalculation).compareTo(Boolean.valueOf(currentIsComplianceCalculation))!=0){
					List swTypeIdArray = new ArrayList();
					swTypeIdArray.add((Long)row.get("SOFTWARETYPEID"));
					CommonAssetUtil.getInstance().updateComplianceCalculationForSWType(swTypeIdArray,currentIsComplianceCalculation);
				}
		}
 
	}
	}
	
	private boolean isSuiteComponentInstallation(Long softwareInfoId) throws Exception{
		return suiteInstallations.contains(softwareInfoId);
	}
	/**
	 * The list is replaced before the query, so if the query fails it is left empty rather than
	 * stale. The failure is only printed.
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
	 * The suite scan rule applies only when the software belongs to exactly one suite. If it
	 * belongs to none, nothing happens. If it belongs to more than one, the case is ambiguous and
	 * only logged.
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
			// A rule value of 0 or less turns the scan off. With a value of 3, the suite is marked
			// once 3 or more component installations are counted. A count of 2 does nothing.
			if(suiteScanRuleValue>0 && !isSuiteAlreadyDiscovered)
			{
				List<Long> suiteComponentSoftwareIds=new SoftwareRepository().getSuiteComponentSoftwareIds(suiteSoftwareId);
				Long installationCount=getInstallationCount(workstationId, suiteComponentSoftwareIds);
				if(installationCount >= suiteScanRuleValue)
				{
					new SoftwareUtil().updateAsSuiteInstallation(suiteSoftwareId,new Long[]{workstationId});
				}
			}
			else if(suiteScanRuleValue>0 && isSuiteAlreadyDiscovered && (suiteSoftwareId.longValue()!=softwareId.longValue()))
			{
				// This runs only when the suite is already discovered and the new installation is
				// a component, not the suite itself. Licensed rows and rows already flagged are
				// left unchanged.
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
}
