package com.adventnet.servicedesk.asset.util;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.ActionInfo;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.asset.discovery.NodeDiscovery;
import com.adventnet.servicedesk.common.util.CommonAssetUtil;
import com.adventnet.servicedesk.software.util.SoftwareUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.TreeMap;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Merges a scanned workstation into its stored asset data and records the history of what changed.
 */
public class AssetUtil {

    private static Logger logger;

       /**
        * Updates the stored information of the workstation described by currentHWData with the
        * scanned data in agentHWData, applies the changes in one transaction and records the
        * resulting audit history.
        *
        * @param currentHWData
        * @param agentHWData
        * @param auditToken
        * @param auditHistoryRow
        * @param siteId
        * @param scanTypeId
        * @param scanModeId
        * @return the actions recorded for the audit history
        */
       public Vector updateWorkstation(DataObject currentHWData, DataObject agentHWData, String auditToken, Row auditHistoryRow, String siteId,Long scanTypeId, Long scanModeId) throws Exception
       {
       		logger.log(Level.FINE,"currentHWData - {0}",currentHWData);
       		logger.log(Level.FINE,"agentHWData - {0}",agentHWData);

               Row row=agentHWData.getFirstRow("SystemInfo");
               Row tempRow=currentHWData.getFirstRow("SystemInfo");
               Long wsId=(Long)tempRow.get("WORKSTATIONID");
               // The scanned rows get the stored workstation id so they line up with the stored
               // rows. The SoftwareInfo filter at 53 depends on this.
               agentHWData=setWorkstationId(agentHWData,wsId,null,true);             //Set Workstationid on the scanned data

               agentHWData=retainAgentInfo(currentHWData,agentHWData);
               
       		DataObject swInfo=getSoftwareForWS(wsId);                       //Existing SW data
               logger.log(Level.FINE,"Existing SW data : {0} ",swInfo);

               Criteria tempCriteria= new Criteria(Column.getColumn("SoftwareInfo","WORKSTATIONID"),wsId,0);
               Iterator tempIterator=agentHWData.getRows("SoftwareInfo",tempCriteria);
               DataObject scannedSwInfo = ResourcesUtil.getInstance().constructDataObject();
               while(tempIterator.hasNext())
               {
                       row=(Row)tempIterator.next();
                       scannedSwInfo.addRow(row);
               }
               logger.log(Level.FINE,"Scanned SW data : {0} ",scannedSwInfo);

       	
       		Vector actionsVector=new Vector() ;                       //Vector to store added/changed rows

               ArrayList umArrayList = new ArrayList();
               Criteria unModifiedSWCriteriaTmp = null;
               Criteria unModifiedSWCriteria = null;
               Criteria deletedSWKeyCriteria = null;
               Criteria delMaxUsedSWCriteria = null;
               ArrayList delSWIds = new ArrayList();
               ArrayList deletedSwArray=new ArrayList();
               Criteria delSystemHotFixInfoCriteria = null;
       // With a null wsId, the SystemHotFixInfo delete is skipped.
       if(wsId != null)
               {
                       //delSystemHotFixInfoCriteria to delete the systemhotfixinfo
                       delSystemHotFixInfoCriteria = new Criteria(Column.getColumn("SystemHotFixInfo","WORKSTATIONID"),wsId,0); 
               }

               NodeDiscovery.getInstance().updateSQLEditions(scannedSwInfo,swInfo,(String)agentHWData.getFirstValue("SystemInfo","WORKSTATIONNAME"));

               Vector added=getSWDiff(swInfo, scannedSwInfo);                       //Software getting added in agentHWData
               Vector deleted=getSWDiff(scannedSwInfo, swInfo);                       //Software getting deleted from currentHW
               // Reconciliation runs only for a "DC Agent" scan of a workstation whose last scan
               // was of another type. A null scanTypeId or a null last scan type skips it.
               if (scanTypeId != null &&  "DC Agent".equals(NodeDiscovery.getInstance().getDiscoveryConstantString(scanTypeId)))
               {
                       Long LastScanTypeId = getLastScanType(wsId);
                       if(LastScanTypeId != null && !"DC Agent".equals(NodeDiscovery.getInstance().getDiscoveryConstantString(LastScanTypeId)))
                       {
                               logger.log(Level.INFO,"Auto-reconcile validation started");
                               SoftwareUtil.getInstance().OSReconcile(currentHWData,agentHWData,wsId);
                               SoftwareUtil.getInstance().SwReconcileForSimilarName(added, deleted);
                               // Reconciliation can change the stored software, so both diffs are
                               // recomputed from a fresh read.
                               swInfo=getSoftwareForWS(wsId);                      
                               added=getSWDiff(swInfo, scannedSwInfo);         
                               deleted=getSWDiff(scannedSwInfo, swInfo);      
                       }
               }
          
       	int length=added.size();
       	if(length>0)
       	{
       		long addedSwArray[]=new long[length];
               for(int i=0;i<length;i++)
                {
               		row=(Row)added.get(i);
                       logger.log(Level.INFO,"Software newly added : {0}",row);
                       ActionInfo ai=new ActionInfo(1,row);
                       actionsVector.add(ai);
                       Long swId = (Long) row.get("SOFTWAREID");
                       addedSwArray[i]=swId;
               }
               // Built from the ids of the added software. The rows this criteria selects are
               // walked at 139 as unmodified software.
               unModifiedSWCriteriaTmp = new Criteria(Column.getColumn("SoftwareInfo", "SOFTWAREID"),addedSwArray, 9);
       	}

       	
       	length=deleted.size();
               if (length > 0)
               {
                       for(int i=0;i<length;i++)
                       {
                               row=(Row)deleted.get(i);
                               // Only software without ADDEDBY that is not suite software is
                               // recorded as removed and queued for installed-count deletion.
                               // Other rows missing from the scan are left alone.
                               if(row.get("ADDEDBY") == null && !CommonAssetUtil.getInstance().isSuiteSoftware((Long)row.get("SOFTWAREID")))
                               {
                                       ActionInfo ai=new ActionInfo(3,row);
                                       actionsVector.add(ai);
                                       deletedSwArray.add((Long)row.get("SOFTWAREID"));
                                       if((Boolean)row.get("ISSUITEINSTALLATION"))
                                       {
                                               // Removing a suite installation can free one more
                                               // software id, which is queued with the others.
                                               Long removedSuiteSwID = removeSuiteInstallation((Long)row.get("SOFTWAREID"));
                                               if(removedSuiteSwID != null)
                                               {
                                                       deletedSwArray.add(removedSuiteSwID);
                                               }
                                       }
                               }
                       }
               }

       	
       	Iterator unModifiedSWItr = agentHWData.getRows("SoftwareInfo",unModifiedSWCriteriaTmp);
       	ArrayList deletedSwKeyArray = new ArrayList();

       	while(unModifiedSWItr.hasNext())
       	{
       		Row unModifiedSWRow= (Row)unModifiedSWItr.next();
               Row usageRow=agentHWData.getRow("WmiSWUsageInfo",unModifiedSWRow);
               Row keyRow=agentHWData.getRow("SWInstallationKeyInfo",unModifiedSWRow);

               Long swId = (Long) unModifiedSWRow.get("SOFTWAREID");
               Criteria umSWCrit = new Criteria(Column.getColumn("SoftwareInfo","SOFTWAREID"), swId, 0);
               /* Here we have to get the softwareinfoid form softwareinfo table based on softwareid */

               Row swInfoRowWithID = swInfo.getRow("SoftwareInfo",umSWCrit);
               // Scanned software with no stored SoftwareInfo row is skipped entirely. No usage,
               // key, MaxUsedSwInfo or history handling happens for it.
               if (swInfoRowWithID == null) {
                   continue;
               }
               Long swInfoId = (Long) swInfoRowWithID.get("SOFTWAREINFOID");

               if(usageRow!=null)
               {
                   Row maxUsedRow=agentHWData.getRow("MaxUsedSwInfo",usageRow);
                   if (maxUsedRow != null)
                   {
                       // The MaxUsedSwInfo row is taken out before its SOFTWAREINFOID is changed
                       // and added back afterwards, so it is not updated in place.
                       agentHWData.deleteRow(maxUsedRow);
                       maxUsedRow.set("SOFTWAREINFOID", swInfoId);
                       agentHWData.addRow(maxUsedRow);
                   }
                   usageRow.set("SOFTWAREINFOID", swInfoId);
                   Row curUsageRow = swInfo.getRow("WmiSWUsageInfo", usageRow);
                   if(curUsageRow != null)
                   {
                       // The stored usage row is copied into currentHWData so the diff at 402
                       // compares it with the scanned row. The scanned row is only marked updated
                       // when a stored row exists.
                       currentHWData.addRow(curUsageRow);
                       agentHWData.updateRow(usageRow);
                   }
               }



               // Every stored software walked here has its MaxUsedSwInfo rows deleted inside the
               // transaction at 732.
               delSWIds.add(swInfoId);

               if(keyRow!=null)
               {
                   keyRow.set("SOFTWAREINFOID", swInfoId);
                   Row curKeyRow = swInfo.getRow("SWInstallationKeyInfo", keyRow);
                   if(curKeyRow != null)
                   {
                       currentHWData.addRow(curKeyRow);
                       String newProductID = (String)keyRow.get("PRODUCTID");
                       String oldProductID = (String)curKeyRow.get("PRODUCTID");
                       // "-" is treated as no value. A stored product ID or key is kept when the
                       // scan brings none.
                       boolean isOldData = (oldProductID != null && !oldProductID.equals("-"));
                       boolean isNewData = ( newProductID != null && !newProductID.equals("-") );
                       if(isOldData && !isNewData) 
                       {
                           keyRow.set("PRODUCTID",oldProductID);
                       }
                       String newProductKEY = (String)keyRow.get("PRODUCTKEY");
                       String oldProductKEY = (String)curKeyRow.get("PRODUCTKEY");
                       isOldData = (oldProductKEY != null && !oldProductKEY.equals("-"));
                       isNewData = ( newProductKEY != null && !newProductKEY.equals("-") );
                       if(isOldData && !isNewData) 
                       {
                           keyRow.set("PRODUCTKEY",oldProductKEY);
                       }
                       String swName = CommonAssetUtil.getInstance().getSoftwareName(new Long(swId.longValue()));

                       // isOldData and isNewData were reassigned above and now refer to the
                       // product key, so the product ID enters only through its old value. The
                       // scanned key row is written when any stored ID, stored key or scanned key
                       // has a real value, when the name is unknown or "-", or when the name
                       // contains neither "Microsoft Office" nor "Microsoft Windows". Otherwise
                       // its stored key row is queued for deletion.
                       if( (oldProductID != null && !oldProductID.equals("-")) || isOldData || isNewData || (swName == null) || (swName.equals("-")) ||  (!swName.contains("Microsoft Office") && !swName.contains("Microsoft Windows")))
                       {
                           agentHWData.updateRow(keyRow);
                       }
                       else
                       {
                           deletedSwKeyArray.add(swInfoId);
                       }
                   }
               }       
               else
               {
                   // Without a scanned key row, an Office or Windows software whose stored ID and
                   // key are both empty or "-" has its key rows deleted.
                   Row curKeyRow = swInfo.getRow("SWInstallationKeyInfo", keyRow);
                   String oldProductID = null;
                   String oldProductKEY = null;
                   if(curKeyRow != null)
                   {
                       oldProductID = (String)curKeyRow.get("PRODUCTID");
                       oldProductKEY = (String)curKeyRow.get("PRODUCTKEY");
                   }
                   String swName = CommonAssetUtil.getInstance().getSoftwareName(new Long(swId.longValue()));

                   if( (oldProductID == null || "-".equals(oldProductID)) && (oldProductKEY == null || "-".equals(oldProductKEY)) && (swName != null) && !(swName.equals("-")) &&  (swName.contains("Microsoft Office") || swName.contains("Microsoft Windows")))
                   {
                       deletedSwKeyArray.add(swInfoId);
                   }
               }
               // The row counts as modified in three cases: a license appears where none was
               // stored, the file version differs or appears for the first time, or a stored
               // ADDEDBY is cleared by the scan.
               boolean isSoftwareInfoModified = false;
               Long newLicId = (Long)unModifiedSWRow.get("LICENSEID");
               Long oldLicId = (Long)swInfoRowWithID.get("LICENSEID");
               if( oldLicId == null && newLicId != null )
               {
                   isSoftwareInfoModified = true;
               }
               String newFileVersion = (String)unModifiedSWRow.get("FILEVERSION");
               String oldFileVersion = (String)swInfoRowWithID.get("FILEVERSION");
               if( (newFileVersion != null && oldFileVersion != null && !newFileVersion.equals(oldFileVersion)) || ( oldFileVersion == null && newFileVersion != null ) )
               {
                   isSoftwareInfoModified = true;
               }

               Long newCreatedBy = (Long)unModifiedSWRow.get("ADDEDBY");
               Long oldCreatedBy = (Long)swInfoRowWithID.get("ADDEDBY");
               if( oldCreatedBy != null && newCreatedBy == null )
               {
                   isSoftwareInfoModified = true;
               }
               if(isSoftwareInfoModified)
               {
                   // The stored row is copied into currentHWData, and the stored SOFTWAREINFOID,
                   // LICENSEID, CIID and ISSUITEINSTALLATION are carried over. The diff at 402
                   // then reports only the scanned changes, and ADDEDBY is cleared.
                   currentHWData.addRow(swInfoRowWithID);
                   unModifiedSWRow.set("SOFTWAREINFOID",swInfoId);
                   unModifiedSWRow.set("LICENSEID", swInfoRowWithID.get("LICENSEID"));
                   unModifiedSWRow.set("CIID",swInfoRowWithID.get("CIID"));
                   unModifiedSWRow.set("ISSUITEINSTALLATION", swInfoRowWithID.get("ISSUITEINSTALLATION"));
                   unModifiedSWRow.set("ADDEDBY", null);
                   agentHWData.updateRow(unModifiedSWRow);
               }
               else
               {
                   // Software with none of the above changes is removed from the scanned data at
                   // 286, so the diff at 402 yields no operation for it.
                   umArrayList.add(swId);
               }
       	}

               int arraySwKeySize = deletedSwKeyArray.size();

           // The key deletion criteria is only built when at least one key row was queued.
           if (arraySwKeySize > 0)
           {
               deletedSWKeyCriteria = new Criteria(Column.getColumn("SWInstallationKeyInfo", "SOFTWAREINFOID"),deletedSwKeyArray.toArray(), 8);
           }
               // Built from every SOFTWAREINFOID collected at 178.
               delMaxUsedSWCriteria = new Criteria(Column.getColumn("MaxUsedSwInfo", "SOFTWAREINFOID"),delSWIds.toArray(), 8);

               int arraySize = umArrayList.size();
               if (arraySize > 0)
               {
                   long[] longArray = new long[arraySize];
                   for (int idx = 0; idx < arraySize; idx++)
                       {
                               Long swLong = (Long)umArrayList.get(idx);
                               longArray[idx] = swLong;
                       }
                unModifiedSWCriteria = new Criteria(Column.getColumn("SoftwareInfo", "SOFTWAREID"),longArray, 8);
                agentHWData.deleteRows("SoftwareInfo",unModifiedSWCriteria);
           }

       // Only the first ResourceStateHistory row of the scan is dropped before the diff.
       if(agentHWData.containsTable("ResourceStateHistory"))
       {
            Row resourceStateRow = agentHWData.getFirstRow("ResourceStateHistory");
            agentHWData.deleteRow(resourceStateRow);
        }

       	// This runs before the diff at 402, which compares currentHWData as left by this call.
       	removeNonScanData(currentHWData);
       	logger.log(Level.FINE,"After Removing Non-Scanning Data : {0}",currentHWData);

               if(currentHWData.containsTable("SystemInfo") && agentHWData.containsTable("SystemInfo"))
               {
                       Row curSysRow= currentHWData.getFirstRow("SystemInfo");
                       Row agentSysRow = agentHWData.getFirstRow("SystemInfo");

                       // For a manually updated workstation, ISSERVER and ISMANUALLYUPDATED keep
                       // their stored values instead of the scanned ones.
                       boolean isManuallyUpdated = (Boolean)curSysRow.get("ISMANUALLYUPDATED");
                       if ( isManuallyUpdated )
                       {
                               String[] columnsList = {"ISSERVER","ISMANUALLYUPDATED"};
                               for (String columnName : columnsList )
                               {
                                       Object currentValue = curSysRow.get(columnName);
                                       agentSysRow.set(columnName,currentValue);
                               }
                       }

                       //If model name is not detected as part of system scan and it is available in existing database,
                       //then do not override it. making old data as persistent
                       String agentModel=(String)agentSysRow.get("MODEL");
                       if((agentModel != null) && agentModel.equals("-")) // No I18N
                       {
                               Object currentValue = curSysRow.get("MODEL");
                               logger.log(Level.FINE,"set the systeminfo.model as \"{0}\" because it was not detected in scan.",currentValue);
                               agentSysRow.set("MODEL",currentValue);
                       }
                       agentHWData.updateRow(agentSysRow);
               }
               keepPreviousData(agentHWData,currentHWData);

               if(currentHWData.containsTable("Resources") && agentHWData.containsTable("Resources"))
               {
                       
                       Row curResRow = currentHWData.getFirstRow("Resources");
                       Row agentResRow = agentHWData.getFirstRow("Resources");

                       List columnsList = agentResRow.getColumns();
                       int length1 = columnsList.size();
                       for (int j=0;j<length1;j++)
                       {
                               String columnName=(String)columnsList.get(j);
                               Object currentValue = curResRow.get(columnName);
                               Object scannedValue = agentResRow.get(columnName);
                               boolean modifyResourceState = columnName.equals("RESOURCESTATEID");
                               boolean isDepreciationConfiguredColumn = columnName.equals("ISDEPRECIATIONCONFIGURED");
                               boolean isDepreciationCalculatedColumn = columnName.equals("ISDEPRECIATIONCALCULATED");
                               boolean modifyDataLogic = (scannedValue == null && currentValue != null);
                               if (columnName.equals("ISLOANABLE"))
                               {
                                   agentResRow.set(columnName,currentValue);
                               }
                               // Three kinds of column keep their stored values: columns the scan
                               // left null while a stored value exists, RESOURCESTATEID, and the
                               // two depreciation flags. ISLOANABLE is always kept above.
                               if (modifyDataLogic || modifyResourceState || isDepreciationConfiguredColumn || isDepreciationCalculatedColumn)
                               {
                                       Boolean isDepreciationConfigured = (Boolean) curResRow.get("ISDEPRECIATIONCONFIGURED");
                                       Long scannedCompId =  (Long) agentResRow.get("COMPONENTID");
                                       Long currentCompId =  (Long) curResRow.get("COMPONENTID");
                                      agentResRow.set(columnName,currentValue);
                                       // This applies when the component changed and the resource
                                       // has no ResourceDepreciation rows yet. Depreciation is
                                       // calculated from the new component's settings, and the
                                       // flag ends up true only if that component has any
                                       // depreciation entries. Otherwise it stays false.
                                       if(!scannedCompId.equals(currentCompId) && isDepreciationConfiguredColumn){    //model changed
                                               Long depResId = (Long)curResRow.get("RESOURCEID");
                                               DataObject depResDO  = new DepreciationUtil().getResourceDepreciationInfo(depResId);
                                               if(!depResDO.containsTable("ResourceDepreciation"))
                                               {
                                                       TreeMap tm = new DepreciationUtil().getComponentDepreciationInfoAsTreeMap(scannedCompId);
                                                       agentResRow.set(columnName,Boolean.valueOf(false));
                                                       new DepreciationUtil().depreciationCalculation(depResId,tm);
                                                       if(tm.size()!=0){
                                                               agentResRow.set(columnName,Boolean.valueOf(true));
                                                       }
                                               }
                                       }
                               }
                       }
                       /*
                        * if the component detected is the Unknown Workstation Component,
                        * keep the existing component
                        */

                       Long unknownWSId = getComponentDefIdForDiscovery("Unknown Workstation", null,getComponentTypeId(getEditedProductType("Workstation")));
                       Long agentCompId = (Long) agentResRow.get("COMPONENTID");

                       // A scan that only detected the Unknown Workstation component keeps the
                       // stored COMPONENTID. This runs after the loop above, so the comparison at
                       // 354 still sees the scanned id.
                       if(agentCompId != null && unknownWSId != null && agentCompId.equals(unknownWSId))
                       {
                               Object currentValue = curResRow.get("COMPONENTID");
                               logger.log(Level.FINE,"set the model as {0} because it was not detected in scan.",currentValue);
                               agentResRow.set("COMPONENTID",currentValue);
                       }
                       agentHWData.updateRow(agentResRow);
               }

               // When the scan lacks SystemInfoDomain, the stored row is carried into the scanned
               // data so the diff does not report it as removed.
               boolean res1 = currentHWData.containsTable("SystemInfoDomain");
               boolean res2 = agentHWData.containsTable("SystemInfoDomain");
               if(res1 && !res2)
               {
                       Row systemDomainRow = (Row)(currentHWData.getFirstRow("SystemInfoDomain"));
                       agentHWData.addRow(systemDomainRow);
               }

               // The same carry-over applies to SystemInfoNetwork.
               res1 = currentHWData.containsTable("SystemInfoNetwork");
               res2 = agentHWData.containsTable("SystemInfoNetwork");
               if(res1 && !res2)
               {
                       Row systemNetworkRow = (Row)(currentHWData.getFirstRow("SystemInfoNetwork"));
                       agentHWData.addRow(systemNetworkRow);
               }

               // All merging into agentHWData must be finished before this line. Everything after
               // works on the operations computed here.
               DataObject updatedDO=currentHWData.diff(agentHWData);
               List operations=updatedDO.getOperations();
               length=operations.size();

               // Operations on the excluded tables never produce history here. Software history
               // comes only from the actions added at 107 and 124.
               for(int i=0;i<length;i++)
               {
                       ActionInfo ai=(ActionInfo)operations.get(i);
                       logger.log(Level.FINE,"Operation : {0}",new Integer(ai.getOperation()));
                       row=ai.getValue();
                       String tableName=row.getTableName();
                       boolean excludeTable=false;
                       excludeTable = excludeTable||tableName.equals("SoftwareInfo");
                       excludeTable = excludeTable||tableName.equals("UnInsSoftwareInfo");
                       excludeTable = excludeTable||tableName.equals("Resources");
                       excludeTable = excludeTable||tableName.equals("WmiSWUsageInfo");
                       excludeTable = excludeTable||tableName.equals("SWInstallationKeyInfo");
                       excludeTable = excludeTable||tableName.equals("MaxUsedSwInfo");
                       excludeTable = excludeTable||tableName.equals("SystemADOUInfo");
                       excludeTable = excludeTable||tableName.equals("SystemHotFixInfo");
                       excludeTable = excludeTable||tableName.equals("ResourceLocation");
                       excludeTable = excludeTable||tableName.equals("AgentInfo");
                       excludeTable = excludeTable||tableName.equals("VMInfo");
                       excludeTable = excludeTable||tableName.equals("VMHosts");
                       if(!excludeTable)
                       {
                       // Tables that appear only in the scan get history only when the
                       // workstation's last audit info has a LAST_SUCCESS_AUDITID. Otherwise the
                       // operation is skipped.
                       if(!currentHWData.containsTable(tableName) && agentHWData.containsTable(tableName)) {
                               //Newly added tables get history only if the workstation already has a successful audit
                               Boolean skipHistoryUpdate = true;
                               if(currentHWData.containsTable("SystemInfo")) {
                                       Row sysRow = currentHWData.getFirstRow("SystemInfo");
                                       if(sysRow != null) {
                                               Long WorkstationId = (Long)sysRow.get("WORKSTATIONID");
                                               if(WorkstationId != null) {
                                                       DataObject lastAuditDO = AuditUtil.getInstance().getLastAuditHistory(WorkstationId);
                                                       if(lastAuditDO.containsTable("LastAuditInfo")) {
                                                               Row lsAuditRow = lastAuditDO.getFirstRow("LastAuditInfo");
                                                               if(lsAuditRow != null) {
                                                                       Long lastSussessAuditId = (Long) lsAuditRow.get("LAST_SUCCESS_AUDITID");
                                                                       if(lastSussessAuditId != null) {
                                                                               skipHistoryUpdate = false;
                                                                       }
                                                               }
                                                       }
                                               }
                                       }
                               }
                               if(skipHistoryUpdate) {
                                       logger.log(Level.INFO,"Do not update the history for newly added data :{0}",tableName);
                                       continue;
                               }
                       }

                               List columnsList=row.getColumns();
                               if(ai.getOperation()==2)
                               {
                                       if(isUpdateHistory(tableName, 2))                 //Check Whether Necessary tables are modified
                                       {
                                               logger.log(Level.FINE,"Going to enumerate updated values for row {0}",row);

                                               List colIndices=row.getChangedColumnIndices();
                                               if(colIndices != null)                                         //Proceed only if it is usable
                                               {
                                                       int length1=colIndices.size();
                                                       for(int j=0;j<length1;j++)
                                                       {
                                                               Integer integer=(Integer)colIndices.get(j);
                                                               // The changed column indices are used 1-based with
                                                               // row.get and getOriginalValue, and 0-based into
                                                               // columnsList, hence the minus 1.
                                                               String columnName = (String)columnsList.get(integer.intValue()-1);
                                                               String oldValue = null;
                                                               String newValue = null;
                                                               Object oldValueObj = row.getOriginalValue(integer.intValue());
                                                               if(oldValueObj != null)
                                                                       oldValue = oldValueObj.toString();
                                                               Object newValueObj = row.get(integer.intValue());
                                                               if(newValueObj != null)
                                                                       newValue = newValueObj.toString();
                                                               if(!isUpdateHistory(columnName, oldValue, newValue, 2))                                         //Proceed only if column is modified
                                                               {
                                                                       logger.log(Level.INFO,"For the column :"+columnName+", no need of handling history");
                                                               }
                                                               else
                                                               {
                                                                        boolean valueChanged = true;
                                                                       logger.log(Level.FINE,"Going to compare oldValue :{0}: with newValue :{1}:",new Object[]{oldValue,newValue});
                                                                        // A null on either side counts as a change. Values
                                                                        // that differ only in case do not.
                                                                        if(oldValue == null || newValue == null)
                                                                        {
                                                                                valueChanged = true; // value has changed to null or from null
                                                                        }else if (oldValue.equalsIgnoreCase(newValue)) // Two different scan data can be same
                                                                        {
                                                                                valueChanged = false;
                                                                        }
                                                                    if(valueChanged)
                                                                    {
                                                                            logger.log(Level.FINE,"Value for {0}.{1} changed from :{2}: to :{3}:",new Object[]{row.getTableName(),columnsList.get(integer.intValue()-1),row.getOriginalValue(integer.intValue()),row.get(integer.intValue())});
                                                                            // One cloned action is recorded per row, at the
                                                                            // first column that really changed. The remaining
                                                                            // columns are not checked.
                                                                            actionsVector.add(ai.clone());
                                                                            break;
                                                                    }
                                                               }
                                                       }
                                               }
                                       }
                               }
                               else if(ai.getOperation()==1 || ai.getOperation()==3)
                               {
                                       List pkColumns=row.getPKColumns();
                                       int pkLength=columnsList.size();

                                       Criteria c=null,secC=null;                                             //Which Row needs to be compared?
                                       boolean available=true;
                                       String secPKCol = AuditUtil.getInstance().getSecPKColumn(tableName);
                                       if(secPKCol != null)
                                       {
                                           secC = new Criteria(Column.getColumn(tableName,secPKCol),row.get(secPKCol),0);
                                           String dMsg = "Secondary Criteria for Table - "+tableName+" secPKCol - "+secPKCol+"{0}";
                                           logger.log(Level.FINE,dMsg,secC);
                                       }
                                       else
                                       {
                                         String dMsg = "secPKCol is NULL in table - "+tableName;
                                         logger.log(Level.INFO,"{0}",dMsg);
                                       }

                                       // Builds c by ANDing equality on every non-PK column. A row
                                       // is then matched by content, not by key, so a row whose
                                       // only change is its key produces no history. If every
                                       // column is a PK column, c stays null and the operation
                                       // records nothing.
                                       for(int i1=0;i1<pkLength;i1++)
                                       {
                                               String column=(String)columnsList.get(i1);
                                               if(!pkColumns.contains(column))
                                               {
                                                       Criteria c1=new Criteria(Column.getColumn(tableName,column),row.get(column),0);
                                                       if(c==null)
                                                       {
                                                               c=c1;
                                                       }
                                                       else
                                                       {
                                                               c=c.and(c1);
                                                       }
                                               }
                                       }
                                       logger.log(Level.FINE,"Criteria to be applied :{0}",c);
                                       if(c!=null)
                                       {
                                               if(ai.getOperation()==1)
                                               {
                                                       // Insert history uses the same table check as
                                                       // updates.
                                                       if(isUpdateHistory(tableName, 2))
                                                       {
                                                                       Iterator iterator=currentHWData.getRows(tableName,c);
                                                                       if(iterator.hasNext())
                                                                       {
                                                                               logger.log(Level.FINE,"Row is not newly added, but already exists :{0}",row);
                                                                       }
                                                                       else
                                                                       {
                                                                           // When the stored data and the scan both hold a row
                                                                           // with this secondary key value, the operation is
                                                                           // recorded as operation 2 on a clone of the stored
                                                                           // row. Only non-PK columns whose trimmed string
                                                                           // values differ, ignoring case, are overwritten with
                                                                           // the scanned value. A null on either side leaves
                                                                           // the stored value in place.
                                                                           ActionInfo tmpAI = (ActionInfo)ai.clone();
                                                                           if( secC != null )
                                                                           {
                                                                               Row tmpHWRow = currentHWData.getRow(tableName,secC);
                                                                               Row tmpAgentRow = agentHWData.getRow(tableName,secC);
                                                                               if( tmpHWRow != null && tmpAgentRow != null )
                                                                               {
                                                                                       Row clonedRow = (Row)tmpHWRow.clone();
                                                                               int colLength = columnsList.size();
                                                                                       for ( int cl=0; cl<colLength; cl++ )
                                                                                       {
                                                                                               String column=(String)columnsList.get(cl);
                                                                                               Object nValue = row.get(column); // new Value, new data from agent
                                                                                               Object cValue = tmpHWRow.get(column); // current value from hw db
                                                                                               if(!isUpdateHistory(column, cValue, nValue, 2))
                                                                                               {
                                                                                                       logger.log(Level.INFO,"no need of handling history for the column :"+column);
                                                                                               }
                                                                                               else if(!pkColumns.contains(column))
                                                                                           {
                                                                                                   String nValueStr = null, cValueStr = null;
                                                                                                   if( nValue != null )
                                                                                                 {    
                                                                                                             nValueStr = nValue.toString().trim();
                                                                                                   }
                                                                                                   if( cValue != null ) 
                                                                                                   {
                                                                                                             cValueStr = cValue.toString().trim();
                                                                                                   }
                                                                                                   if( nValueStr != null && cValueStr != null && !nValueStr.equalsIgnoreCase(cValueStr) )
                                                                                                   {
                                                                                                               clonedRow.set(column,nValue);
                                                                                                   }
                                                                                           }
                                                                                       }
                                                                                       tmpAI = new ActionInfo(2,clonedRow);
                                                                               }
                                                                               else if( tableName.equals("UsersAccountInfo") ) //No I18N
                                                                               {
                                                                                       Criteria uaC = null;
                                                                                       for(int k=0;k<pkLength;k++)
                                                                                       {
                                                                                               String column=(String)columnsList.get(k);
                                                                                               if(!pkColumns.contains(column) && !column.equals(secPKCol))
                                                                                               {
                                                                                                       Criteria uaC1=new Criteria(Column.getColumn(tableName,column),row.get(column),0);
                                                                                                       if(uaC==null)
                                                                                                       {
                                                                                                               uaC=uaC1;
                                                                                                       }
                                                                                                       else
                                                                                                       {
                                                                                                               uaC=uaC.and(uaC1);
                                                                                                       }
                                                                                               }
                                                                                       }
                                                                                       if( uaC != null && secPKCol != null )
                                                                                       {
                                                                                               Row uaRow = currentHWData.getRow(tableName, uaC);
                                                                                               if ( uaRow != null )
                                                                                               {
                                                                                                       String secPKValue = (String)uaRow.get(secPKCol);
                                                                                                       if(secPKValue == null || "".equals(secPKValue) || "-".equals(secPKValue)) //No I18N
                                                                                                       {
                                                                                                               // This continue skips the current diff operation in
                                                                                                               // the loop at 406, so no history action is recorded
                                                                                                               // for it. It happens when the stored
                                                                                                               // UsersAccountInfo row that matches on the other
                                                                                                               // columns has a null, empty or "-" secondary key
                                                                                                               // value.
                                                                                                               continue;
                                                                                                       }
                                                                                               }
                                                                                       }
                                                                               }
                                                                           }
                                                                           logger.log(Level.INFO,"INSERT Operation ActionInfo added to ActionVector - {0}",tmpAI);
                                                                           actionsVector.add(tmpAI);
                                                                       }
                                               }
                                               }
                                               else if(ai.getOperation()==3)
                                               {
                                                       Iterator iterator=agentHWData.getRows(tableName,c);
                                                       if(iterator.hasNext())
                                                       {
                                                               logger.log(Level.FINE,"Row is not deleted, but still exists :{0}",row);
                                                       }
                                                       else
                                                       {
                                                           boolean addAction = true;
                                                           if( secC != null )
                                                           {
                                                                   Row tmpHWRow = currentHWData.getRow(tableName,secC);
                                                                   Row tmpAgentRow = agentHWData.getRow(tableName,secC);
                                                                   if( tmpHWRow != null && tmpAgentRow != null )
                                                                   {
                                                                           // When both sides still hold a row with this
                                                                           // secondary key value, the row is treated as
                                                                           // changed, not removed, and no removal action is
                                                                           // recorded.
                                                                           addAction = false;
                                                                   }
                                                                   else if( tableName.equals("UsersAccountInfo") ) //No I18N
                                                                   {
                                                                           Criteria uaC = null;
                                                                           for(int k=0;k<pkLength;k++)
                                                                           {
                                                                                   String column=(String)columnsList.get(k);
                                                                                   if(!pkColumns.contains(column) && !column.equals(secPKCol))
                                                                                   {
                                                                                           Criteria uaC1=new Criteria(Column.getColumn(tableName,column),row.get(column),0);
                                                                                           if(uaC==null)
                                                                                           {
                                                                                                   uaC=uaC1;
                                                                                           }
                                                                                           else
                                                                                           {
                                                                                                   uaC=uaC.and(uaC1);
                                                                                           }
                                                                                   }
                                                                           }
                                                                           if( uaC != null && secPKCol != null )
                                                                           {
                                                                                   Row uaRow = currentHWData.getRow(tableName, uaC);
                                                                                   if ( uaRow != null )
                                                                                   {
                                                                                           String secPKValue = (String)uaRow.get(secPKCol);
                                                                                           if(secPKValue == null || "".equals(secPKValue) || "-".equals(secPKValue)) //No I18N
                                                                                           {
                                                                                                   // This continue drops the operation from the loop at
                                                                                                   // 406 without a history action. The rule is the same
                                                                                                   // one used for UsersAccountInfo inserts above.
                                                                                                   continue;
                                                                                           }
                                                                                   }
                                                                           }
                                                                   }
                                                           }
                                                           if( addAction ) {
                                                                   actionsVector.add(ai);
                                                           }
                                                       }
                                               }
                                       }
                               }
                       }
               }
               length=actionsVector.size();
               for(int i=0;i<length;i++)
               {
                       ActionInfo ai=(ActionInfo)actionsVector.get(i);
                       logger.log(Level.FINE,"Row {0}, Operation {1}",new Object[]{ai.getValue(),new Integer(ai.getOperation())});
               }
               logger.log(Level.FINE,"Going to delete SoftwareInfo for workstation id {0}", wsId);

           // All deletes, the CI handling, the VM relationships and the update share one
           // transaction. Any exception rolls back, is logged and rethrown, so site and history
           // updates never run after a failed update.
           try
               {
               ResourcesUtil.getInstance().getUserTransaction().begin();

               //First delete SystemHotFixInfo
               
               if(delSystemHotFixInfoCriteria != null)
               {
                       // Deletes every SystemHotFixInfo row of the workstation inside the
                       // transaction. It is skipped when wsId is null.
                       ResourcesUtil.getInstance().delete(delSystemHotFixInfoCriteria);
               }
           if(deletedSwArray.size()>0)
           {
               ArrayList tempSWInfoIds = new ArrayList();

               // Delete installed counts in batches of 100
               for(int i=0;i<deletedSwArray.size();i++)
               {
                       tempSWInfoIds.add((Long)deletedSwArray.get(i));
                       if(tempSWInfoIds.size() == 100)
                       {
                               deleteInstalledCount(tempSWInfoIds,wsId);
                               tempSWInfoIds.clear();
                       }
               }
               // Delete the remaining ones
               if(tempSWInfoIds.size() > 0)
               {
                       deleteInstalledCount(tempSWInfoIds,wsId);
               }
           }
               if(deletedSWKeyCriteria != null)
               {
                       ResourcesUtil.getInstance().delete(deletedSWKeyCriteria);
               }
               if(delMaxUsedSWCriteria != null)
               {
                       ResourcesUtil.getInstance().delete(delMaxUsedSWCriteria);
               }
               // CI information is handled from the diff and the added software before the diff is
               // written.
               handleCIInfo("update", updatedDO, agentHWData, added ,currentHWData.getFirstRow("Resources"),null,null);

               Row vmHostRow = agentHWData.getRow("VMHosts");
               if(vmHostRow != null)
               {
                       // The VM guest relationships are adjusted in updatedDO only when the scan
                       // holds a VMHosts row, before the update at 743.
                       updatedDO = handleVMGuestRelationships(updatedDO,"Update");
                       logger.log(Level.INFO,"DEBUG : SYSTEMINFI.HOST changes");
               }

               updatedDO=ResourcesUtil.getInstance().update(updatedDO);                //Update the values into database
               ResourcesUtil.getInstance().getUserTransaction().commit();
          }
          catch(Exception ee)
          {
             rollback();
              String message="Exception while updating Workstation with id : "+wsId;             //No I18N
              logger.log(Level.SEVERE,message,ee);
             throw ee;
          }
               // Runs after the commit and outside the transaction. A failure here propagates
               // although the workstation update is already stored.
               updateSiteInformation(siteId,wsId);
               // History failures are only logged. The committed update stands, and the actions
               // are still returned.
               try {
               handleHistoryAudit(wsId,actionsVector,auditToken,auditHistoryRow,scanTypeId,scanModeId,false);
               }catch(Exception auditE)
               {
                       String message="Exception while adding audit history for the workstation with id : "+wsId;             //No I18N
                       logger.log(Level.SEVERE,message,auditE);
               }
               return actionsVector;
       }

}
