package com.adventnet.servicedesk.asset.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.DeleteUtil;
import com.adventnet.persistence.ErrorCodes;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.cmdb.form.AddCIForm;
import com.adventnet.servicedesk.cmdb.util.CMDBUtil;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class AssetUtil {

  private DBUtilities dbUtils;
  private static Logger logger;

  public boolean cleanupAuditRecords() throws Exception {

    try {
      logger.log(Level.INFO, "CleanupAuditRecords task started");
      Criteria crit = null;
      //get the cleanup interval from AuditConfiguration
      DataObject dObject = DataAccessUtil.getInstance().get("AuditConfiguration",crit);
      // With no configuration row nothing is deleted, an error row is stored and true is still
      // returned.
      if(dObject.isEmpty()) {
        String msg = "Audit clean up interval data is not available.  Hence cannot clean audit records.";
        logger.log(Level.SEVERE, msg);
        dObject = ResourcesUtil.getInstance().constructDataObject();
        Row row = getErrorRow(msg, "Inventory", "-");
        dObject.addRow(row);
        addErrorLog(dObject);
        return true;
      }
      Row row = dObject.getFirstRow("AuditConfiguration");
      // A null CLEANUPINTERVAL throws at longValue(); the outer catch records an error row and
      // rethrows.
      Long cleanupInterval = (Long)row.get("CLEANUPINTERVAL");
      long cleanUp = convertDaysIntoMillis(cleanupInterval.longValue());
      // The cutoff is now minus the interval: a CLEANUPINTERVAL of 30 subtracts 30 * 86,400,000 =
      // 2,592,000,000 ms from the current time.
      cleanUp = System.currentTimeMillis() - cleanUp;
      cleanupInterval = new Long(cleanUp);
      // audits older than the cleanup interval (7 = less than)
      crit = new Criteria(Column.getColumn("AuditHistory", "AUDITTIME"),cleanupInterval,7);
      SelectQueryImpl sqImpl = new SelectQueryImpl(Table.getTable("AuditHistory"));
      sqImpl.addSelectColumn(Column.getColumn("AuditHistory" , "*"));

      SelectQueryImpl sqImpl1 = new SelectQueryImpl(Table.getTable("LastAuditInfo"));
      sqImpl1.addSelectColumn(Column.getColumn("LastAuditInfo" , "LAST_AUDITID"));

      // For last audit id
      Column dc1 = new DerivedColumn("LAST_AUDITID", (SelectQuery) sqImpl1);

      SelectQueryImpl sqImpl2 = new SelectQueryImpl(Table.getTable("LastAuditInfo"));
      sqImpl2.addSelectColumn(Column.getColumn("LastAuditInfo" , "LAST_SUCCESS_AUDITID"));

      // Only non-null LAST_SUCCESS_AUDITID values feed the exclusion below; in SQL a null inside a
      // NOT IN list makes the test match no row, so one workstation without a successful audit
      // would block all cleanup.
      Criteria tmpCri = new Criteria(Column.getColumn("LastAuditInfo" , "LAST_SUCCESS_AUDITID"), null, 1);
      sqImpl2.setCriteria(tmpCri);

      // For last success audit id
      Column dc2 = new DerivedColumn("LAST_SUCCESS_AUDITID", (SelectQuery) sqImpl2);

      // keep the last audit and the last successful audit of each workstation
      crit = crit.and(Column.getColumn("AuditHistory", "AUDITID"), dc1, 9);
      crit = crit.and(Column.getColumn("AuditHistory", "AUDITID"), dc2, 9);
      sqImpl.setCriteria(crit);      
      
      Range range = new Range(1, 100);
      sqImpl.setRange(range);

      DataObject dOb = null;
      List auditList = null;
      Iterator it = null;
      // delete in batches of 100 until no matching audit is left
      while(true)
      {
    	// The query is cloned each pass and always asks for rows 1 to 100; progress relies on the
    	// previous batch having been deleted, and the loop ends only when no AuditHistory row
    	// matches.
    	dOb = DataAccessUtil.getInstance().get((SelectQuery) sqImpl.clone());
    	logger.log(Level.INFO, "CleanupAuditRecords audit history rows " + dOb);    	
        auditList = new ArrayList();

        if(dOb.containsTable("AuditHistory"))
        {
          it = dOb.getRows("AuditHistory");
          while(it.hasNext())
          {
        	Row row1 = (Row) it.next();
            Long auditId = (Long) row1.get("AUDITID");
            auditList.add(auditId);
          }       
          try{
        	  Criteria delCri = new Criteria(Column.getColumn("AuditHistory", "AUDITID"),auditList.toArray() ,8);
              logger.log(Level.INFO, "Clean up audit records - delete query being executed {0}", delCri);
              DataAccessUtil.getInstance().delete(delCri);
	      }
	      catch(Exception ex){
	    	  ex.printStackTrace();
	      }
        }
        else
        	break;
      }
      logger.log(Level.INFO, "Audit records cleaned up.");
      
      logger.log(Level.FINE, "Going to clean up audit records with the criteria : {0}", crit);
      return true;
    }catch(Exception e) {
      DataObject dObject = ResourcesUtil.getInstance().constructDataObject();
      String msg = "Problem while deleting audit records.";
      logger.log(Level.SEVERE, msg, e);
      Row row = getErrorRow(msg, "Inventory", "-");
      dObject.addRow(row);
      addErrorLog(dObject);
      throw e;
    }
  }
  
  /**
   * Multiplies in long, so one day is 86,400,000 ms and overflow needs more than about 106 billion
   * days; negative days give a negative result.
   */
  public static long convertDaysIntoMillis(long days) {
    return days * 24 * 60 * 60 * 1000;
  }
  
  /**
   * Adds the error log into database.
   * @param row
   */
  public void addErrorLog(Row row) {

    // A null row is ignored and any failure is only logged.
    if(row != null) {
      try {
        DataObject dObject = ResourcesUtil.getInstance().constructDataObject();
        dObject.addRow(row);
        addErrorLog(dObject);
      }catch(Exception e) {
        logger.log(Level.SEVERE, "Exception while adding error log.", e);
      }
    }
  }
  
  /**
   * Adds the error log rows of the dataobject errorLog into the database
   * @param errorLog
   */
  public void addErrorLog(DataObject errorLog) {

    // errorLog must not be null, since the emptiness check runs outside the try; storage failures
    // are logged, not thrown.
    if(!errorLog.isEmpty()) {
      try{
        ResourcesUtil.getInstance().add(errorLog);
      }catch(Exception e) {
        String em = "Exception while adding error log messages into database : "+errorLog;
        logger.log(Level.SEVERE, em, e);
      }
    }
  }
  
  public void addErrorLog(String message, String module, String cause) {

    try {
      Row errorLogRow = ServiceDeskUtil.getInstance().getErrorRow(message,module,cause);
      DataObject errorDOB = ResourcesUtil.getInstance().constructDataObject();
      errorDOB.addRow(errorLogRow);
      ResourcesUtil.getInstance().add(errorDOB);
    } catch (Exception ee) {
      // Failures are logged without a stack trace and never reach the caller.
      logger.log(Level.SEVERE, "Exception while adding error log:: "+ee.getMessage());
    }
  }
  
  public Row getErrorRow(String message, String module, String probableCause) throws Exception {
    return ServiceDeskUtil.getInstance().getErrorRow(message,module,probableCause);
  }

  public void addLastAuditInfo(Long wsId, Long lastAuditId, String auditStatus) throws Exception {

    // A null workstation id or audit id makes this a no-op.
    if(wsId != null && lastAuditId != null) {
      Criteria c = new Criteria(Column.getColumn("LastAuditInfo", "WORKSTATIONID"), wsId, 0);
      boolean addLastAuditInfo = false;
      DataObject lastAuditDO = DataAccessUtil.getInstance().get("LastAuditInfo", c);
      Row lastAuditRow;

      // One LastAuditInfo row per workstation: created on its first audit, overwritten afterwards.
      if(lastAuditDO.isEmpty()) {
        addLastAuditInfo = true;
        lastAuditDO = ResourcesUtil.getInstance().constructDataObject();
        lastAuditRow = new Row("LastAuditInfo");
      } else {
        lastAuditRow = lastAuditDO.getRow("LastAuditInfo");
      }

      lastAuditRow.set("WORKSTATIONID", wsId);
      lastAuditRow.set("LAST_AUDITID", lastAuditId);

      // LAST_SUCCESS_AUDITID moves only on a trimmed "SUCCESS" status, so after failures it still
      // names the last successful audit; a first audit that is not a success leaves it unset.
      if(auditStatus != null && "SUCCESS".equals(auditStatus.trim())) {
        lastAuditRow.set("LAST_SUCCESS_AUDITID", lastAuditId);
      }

      if(addLastAuditInfo) {
        lastAuditDO.addRow(lastAuditRow);
        lastAuditDO = ResourcesUtil.getInstance().add(lastAuditDO);
      } else {
        lastAuditDO.updateRow(lastAuditRow);
        lastAuditDO = ResourcesUtil.getInstance().update(lastAuditDO);
      }
    }
  }

  /**
   * This method is used to add audit history after successful/failed auditing
   * @param wsId WorkstationId
   * @param status AuditStatus
   * @param comments
   * @param errorCode
   * @return DataObject
   * @throws Exception
   */
  public DataObject addAudit(Long wsId, String status, String comments,int errorCode) throws Exception {

    DataObject dObject = ResourcesUtil.getInstance().constructDataObject();
    Row row = new Row("AuditHistory");
    row.set("WORKSTATIONID", wsId);
    row.set("AUDITTIME", new Long(System.currentTimeMillis()));
    row.set("AUDITSTATUS", status);
    row.set("COMMENTS", comments);
    dObject.addRow(row);

    if("FAILED".equals(status)) {
      Row failureRow = new Row("AuditFailureInfo");
      failureRow.set("AUDITID", row.get("AUDITID"));
      if(errorCode==0){
        errorCode = ServiceDeskUtil.getInstance().getAdventNetErrorCode("ER_DISCOVERY_FAILURE");
      }
      failureRow.set("ERRORCODE", new Integer(errorCode));
      dObject.addRow(failureRow);
    }

    logger.log(Level.INFO, "Adding Audit History : {0}", dObject);
    DataObject addedObject = ResourcesUtil.getInstance().add(dObject);
    // AUDITID is read from the DataObject returned by add, which carries the stored id, and is
    // then recorded as the workstation's latest audit.
    Row addedRow = addedObject.getRow("AuditHistory");
    Long auditId = (Long)addedRow.get("AUDITID");
    addLastAuditInfo(wsId, auditId, status);
    // Returns the DataObject as built, not the one returned by add.
    return dObject;
  }
  
  public DataObject addAudit(Long wsId, String status, String comments,String auditToken,int errorCode,Long scanType,Long scanMode) throws Exception {
    DataObject dObject = null;
    // A null wsId skips everything and returns null; status must not be null, since it is compared
    // with equals and trimmed.
    if(wsId!=null) {
    dObject = ResourcesUtil.getInstance().constructDataObject();
    Row row = new Row("AuditHistory");
    row.set("WORKSTATIONID", wsId);
    row.set("AUDITTIME", new Long(System.currentTimeMillis()));
    row.set("AUDITSTATUS", status);
    row.set("AUDITTOKEN", auditToken);
    String commentsEng = null;
    // Any status other than "SUCCESS" takes its comment from the error code's message key, after
    // an errorCode of 0 is replaced by the discovery-failure code.
    if(status.equals("SUCCESS")){
    commentsEng = ServiceDeskUtil.getInstance().getI18nMessage("sdp.asset.scan.inventory.success");
    } else {
      if(errorCode==0) {
        errorCode = ServiceDeskUtil.getInstance().getAdventNetErrorCode("ER_DISCOVERY_FAILURE");
      }
      ErrorCodes.AdventNetErrorCode aec= (ErrorCodes.AdventNetErrorCode)ErrorCodes.getErrorCodeMap("AdventNetErrorCode").get(errorCode);
      String i18nKey = aec.getErrorMessage();
      commentsEng = ServiceDeskUtil.getInstance().getI18nMessage(i18nKey);
    }
    row.set("COMMENTS", commentsEng);
    row.set("SCANTYPE",scanType);
    row.set("SCANMODE",scanMode);
    dObject.addRow(row);
    

    if("FAILED".equals(status)) {
      Row failureRow = new Row("AuditFailureInfo");
      failureRow.set("AUDITID", row.get("AUDITID"));
      if(errorCode==0){
        errorCode = ServiceDeskUtil.getInstance().getAdventNetErrorCode("ER_DISCOVERY_FAILURE");
      }
      failureRow.set("ERRORCODE", new Integer(errorCode));
      dObject.addRow(failureRow);
    }

    logger.log(Level.INFO, "Adding Audit History : {0}", dObject);
    DataObject addedObject = ResourcesUtil.getInstance().add(dObject);
    Row addedRow = addedObject.getRow("AuditHistory");
    Long auditId = (Long)addedRow.get("AUDITID");
    addLastAuditInfo(wsId, auditId, status);
    // The audit id is handed to notification only for non-failed audits that carry a non-blank
    // token.
    if(!"FAILED".equals(status.trim())){
      if(auditToken != null && !"".equals(auditToken.trim())){
        AssetNotificationUtil anuObj = AssetNotificationUtil.getInstance();
        anuObj.addAuditIdToList(auditToken,auditId);        
      }
    }
    }
      return dObject;
  }

  private void removeNonScanData(DataObject currentHWData) throws Exception {
    String[]  tableArray = {"ResourceOwner"};
    for(int i=0; i<tableArray.length; i++) {
      String table = tableArray[i];
      if(currentHWData.containsTable(table)) {
        Criteria c = null;
        currentHWData.deleteRows(table, c);
      }
    }
  }

  /**
   * This method can be used to get the workstationId for an agent
   * @param agentId
   * @return WorkstationId
   * @throws Exception
   */
  public Long getWorkstationIdForAgentId(String agentId) throws Exception {
    Long wsId = null;
    
    // Null, blank and "-" agent ids count as absent and give null without a query.
    if(agentId != null && (!"".equals(agentId.trim())) && (!"-".equals(agentId.trim()))) {
      wsId = (Long) dbUtils.getResultObject("SystemInfo",
                                            new Criteria(Column.getColumn("SystemInfo", "AGENTID"), agentId, 2,
                                            false), "WORKSTATIONID");
    }

    return wsId;
  }
  
  /**
   * This method can be used to get the workstationId for a servicetag
   * @param serviceTag
   * @return WorkstationId
   * @throws Exception
   */
  public Long getWorkstationIdForServiceTag(String serviceTag) throws Exception {
    Long wsId = null;
    
    // Null, blank and "-" service tags count as absent and give null without a query.
    if(serviceTag != null && (!"".equals(serviceTag.trim())) && (!"-".equals(serviceTag.trim()))) {
      wsId = (Long) dbUtils.getResultObject("SystemInfo",
                                            new Criteria(Column.getColumn("SystemInfo", "SERVICETAG"), serviceTag, 0,
                                            false), "WORKSTATIONID");
    }

    return wsId;
  }
  
  /**
   * This method checks if the table needs to be excluded from history.
   * @param tableName
   * @return Boolean
   * @throws Exception
   */
  private boolean isExcludedForHistory(String tableName) throws Exception {
    boolean excludedTable = false;
    excludedTable  = excludedTable || tableName.equals("UnInsSoftwareInfo");
    excludedTable  = excludedTable || tableName.equals("Resources");
    excludedTable  = excludedTable || tableName.equals("WmiSWUsageInfo");
    excludedTable  = excludedTable || tableName.equals("SWInstallationKeyInfo");
    excludedTable  = excludedTable || tableName.equals("MaxUsedSwInfo");
    excludedTable  = excludedTable || tableName.equals("SystemADOUInfo");
    excludedTable  = excludedTable || tableName.equals("SystemHotFixInfo");
    excludedTable  = excludedTable || tableName.equals("ResourceLocation");
    return excludedTable;
  }

  /**
   * This method queries the database and gets the info and consolidates it in the DataObject
   * @param wsId workstation id
   * @param tableNames list of tables to be queried
   * @return DataObject containing information for the given workstationId and table names
   * @throws Exception
   */
  public DataObject getCurrentDO(Long wsId, List tableNames) throws Exception {
    DataObject resDO = ResourcesUtil.getInstance().constructDataObject();
    int tableCount = tableNames.size();
    if (tableCount > 0) {
      int i = 0;
      int maxJoin = 0;
      DataObject tempDO = null;
      ArrayList tempList = new ArrayList();
      String tableName = null;
      // query the tables in groups of three
      for(i = 0; i < tableCount; i++ ){
        tableName = (String)tableNames.get(i);
        if (!tableName.equalsIgnoreCase("SystemInfo")) {
          tempList.add(tableName);
          maxJoin++;
          if (maxJoin == 3) {
            tempDO = getHWInfo(tempList.toArray(), wsId);
            if (tempDO != null && !tempDO.isEmpty()) {
              resDO.merge(tempDO);
              maxJoin = 0;
              tempList = new ArrayList();
            }
          }
        }
      }
        // The tables left over after the last full group of three are queried here.
        if(tempList != null) {
          tempDO = getHWInfo(tempList.toArray(), wsId);
          if (tempDO != null && !tempDO.isEmpty()) {
            resDO.merge(tempDO);
          }
        }
    }
    return resDO;
  }

  /**
   * This method deletes the rows in the DataObject
   * @param dObject
   * @throws Exception
   */
  public void deleteRowsofDO(DataObject dObject) throws Exception {
    if (dObject != null && !dObject.isEmpty()) {
      List tableNames = dObject.getTableNames();
      int j = 0;
      int tableLength = tableNames.size();
      for (j = 0; j < tableLength; j++) {
        String tableName = (String)tableNames.get(j);
        logger.log(Level.INFO,"table Name : "+tableName);
        // These tables are never deleted here, whatever rows the DataObject carries.
        if (!tableName.equalsIgnoreCase("SystemInfo") && !tableName.equalsIgnoreCase("Resources") && !tableName.equalsIgnoreCase("ResourceStateHistory") && !tableName.equalsIgnoreCase("CIRelationshipsHierarchy") && !tableName.equalsIgnoreCase("CIRelationships") && !tableName.equalsIgnoreCase("VMHosts")) {
          Iterator itr = dObject.getRows(tableName);
          Criteria c = null;
          Row row = null;
          while (itr.hasNext()) {
            row = (Row)itr.next();
            String secPk = AuditUtil.getInstance().getSecPKColumn(tableName);
            logger.log(Level.INFO,"secPK : " + secPk);
            // CI rows are matched on CIID alone and are deleted below without a workstation
            // filter.
            if(tableName.equalsIgnoreCase("CI")){
              secPk = "CIID";
            }
            // Tables without a secondary key are cleared row by row on WORKSTATIONID, and those
            // rows add nothing to the OR criteria.
            if (secPk == null) {
              Criteria deleteCriteria = new Criteria(new Column(tableName,"WORKSTATIONID"), row.get("WORKSTATIONID"), 0);
              DeleteUtil.executeDelete(tableName, deleteCriteria);
              continue;
            }
            Criteria c1 = new Criteria(new Column(tableName,secPk), row.get(secPk), 0, false);
            if (c == null) {
              c = c1;
              continue;
            }
            c = c.or(c1);
          }
          if(c!=null){
          if(tableName.equalsIgnoreCase("ProcessorInfo")){
            // The workstation filter takes WORKSTATIONID from the last row read, so all rows of
            // one table are expected to belong to the same workstation. For ProcessorInfo only the
            // first matching row is deleted.
            c = c.and(new Criteria(new Column(tableName,"WORKSTATIONID"), row.get("WORKSTATIONID"), 0));
            DataObject cpuDO = DataAccessUtil.getInstance().get("ProcessorInfo",c);
            if(cpuDO.containsTable("ProcessorInfo")){
              Row tmpRow = cpuDO.getFirstRow("ProcessorInfo");
              ResourcesUtil.getInstance().delete(tmpRow);
            }
          }else if(tableName.equalsIgnoreCase("CI")){
            DeleteUtil.executeDelete(tableName, c);
          } else {
            c = c.and(new Criteria(new Column(tableName,"WORKSTATIONID"), row.get("WORKSTATIONID"), 0));
            DeleteUtil.executeDelete(tableName, c);
          }
          }
        } else {
          logger.log(Level.INFO,"do not delete systeminfo,resources,resourceStateHistory,CIRELATIONSHIPSHIERARCHY,CIRELATIONSHIP,vmhosts tables while updating delta scan..");
        }
      }
    }
  }

  /**
   * This method adds the rows in the DataObject
   * @param dObject
   * @throws Exception
   */
  public void addRowsofDO(DataObject dObject) throws Exception {
    DataObject vmDO = dObject.getDataObject("VMInfo",(Criteria)null);
    if (dObject != null && !dObject.isEmpty()) {
      List tableNames = dObject.getTableNames();
      int j = 0;
      int tableLength = tableNames.size();
      DataObject doToAdd = ResourcesUtil.getInstance().constructDataObject();
      for (j = 0; j < tableLength; j++) {
        String tableName = (String)tableNames.get(j);
        // These tables are never inserted here; rows of every other table are added, updated in
        // place or turned into CIs.
        boolean isexcludedToAdd = tableName.equalsIgnoreCase("SystemInfo") || tableName.equalsIgnoreCase("Resources") || tableName.equalsIgnoreCase("ResourceStateHistory");
        if(isexcludedToAdd){
          logger.log(Level.INFO,"do not insert SYSTEMINFO,RESOURCES,RESOURCESTATEHISTORY,SOUNDCARDINFO,KEYBOARDINFO,MONITORINFO tables while updating delta scan..");
        } else {
          Long workstationCIID = null;
          Long ciTypeId = null;
          Long resourceId = null;
          String resourceName = null;
          DataObject allSoftwareDO = null;
          boolean isSoftware = Boolean.FALSE;
          if(tableName.equalsIgnoreCase("SoftwareInfo")) {
            isSoftware = Boolean.TRUE;
            // SoftwareInfo handling relies on dObject carrying a SystemInfo row to supply the
            // workstation id.
            Row sysInfoRow = dObject.getFirstRow("SystemInfo");
            resourceId = (Long)sysInfoRow.get("WORKSTATIONID");
            SelectQueryImpl sqImpl = new SelectQueryImpl(Table.getTable("Resources"));
            String[] cols = {"CIID"};
            Join join = new Join("Resources","CI",cols,cols,1);
            sqImpl.addJoin(join);
            Criteria criteria = new Criteria(Column.getColumn("Resources", "RESOURCEID"), resourceId, 0);
            sqImpl.setCriteria(criteria);
            sqImpl.addSelectColumn(Column.getColumn("Resources", "*"));
            sqImpl.addSelectColumn(Column.getColumn("CI", "*"));
            DataObject workstationDO = DataAccessUtil.getInstance().get(sqImpl);
            // If the workstation has no CI, workstationCIID, ciTypeId and resourceName stay null
            // and are passed on as null.
            if (workstationDO.containsTable("CI")) {
              Row ciRow = workstationDO.getFirstRow("CI");
              workstationCIID = (Long) ciRow.get("CIID");
              ciTypeId =  (Long)ciRow.get("CITYPEID");
              resourceName = (String) ciRow.get("CINAME");
            }
            allSoftwareDO = getAllSoftware();
          }
          
          Iterator itr = dObject.getRows(tableName);
          Row row = null;
          while (itr.hasNext()) {
            row = (Row)itr.next();
            if(isSoftware){
              Long softwareId = (Long) row.get("SOFTWAREID");
              Criteria swCriteria = new Criteria(Column.getColumn("SoftwareList", "SOFTWAREID"), softwareId, 0);
              Row softwareRow = allSoftwareDO.getRow("SoftwareList", swCriteria);
              if(softwareRow != null) {
              Long swCITypeId = (Long) softwareRow.get("CITYPEID");
                // Only software whose SoftwareList row has a CITYPEID gets an installation CI; the
                // new CI's id is written into the SoftwareInfo row before that row is queued.
                if(swCITypeId != null) {
                  // add a software installation CI for the workstation
                  String softwareName = (String) softwareRow.get("SOFTWARENAME");
                  AddCIForm swInsForm = new AddCIForm();
                  // The CI name joins software and workstation, e.g. software "Editor" on
                  // workstation CI "WS-01" gives "Editor (WS-01)".
                  swInsForm.setCiName(softwareName + " (" + resourceName + ")");
                  swInsForm.setCiTypeId(swCITypeId.toString());
                  HashMap swInsMap = new HashMap();
                  swInsMap.put("isSWIns", "true");
                  swInsMap.put("CI_SoftwareInfo_SOFTWAREID", softwareId.toString());
                  swInsMap.put("SWWorkstationId", resourceId);
                  swInsMap.put("SWWorkstationCIID", workstationCIID);
                  swInsMap.put("SWWorkstationCITypeId", ciTypeId);
                  swInsMap.put("SoftwareInfoAdded", "true");
                  swInsForm.setAllCIDataHash(swInsMap);
                  DataObject cidObject = CMDBUtil.getInstance().handleAddCI(swInsForm,null,true);
                  Object swCIID = (Object) cidObject.getFirstValue("CI", "CIID");
                  row.set("CIID",swCIID);
                  doToAdd.merge(cidObject);
                }
              }
            } else if(tableName.equalsIgnoreCase("VMHosts")){
              Long hostId = (Long)row.get("WORKSTATIONID");
			  DataObject vmHostDO = DataAccessUtil.getInstance().get("VMHosts",new Criteria(Column.getColumn("VMHosts", "WORKSTATIONID"), hostId, 0));
              // An existing VMHosts row for the host is updated and not re-added; otherwise the
              // row falls through to the insert batch.
              if(vmHostDO.containsTable("VMHosts")){
                vmHostDO.updateRow(row);
				DataAccessUtil.getInstance().update(vmHostDO);
                continue;
              }
            } else if(tableName.equalsIgnoreCase("VMInfo")){
              // VMInfo rows are always applied as updates to vmDO and never inserted.
              vmDO.updateRow(row);
              continue;
            }
            doToAdd.addRow(row);
          }
        }
      }
	  // VMInfo updates are written before the batched insert of all other rows.
	  if(vmDO.containsTable("VMInfo")){
          ResourcesUtil.getInstance().update(vmDO);
      }
      if(doToAdd != null && !doToAdd.isEmpty()){
		ResourcesUtil.getInstance().add(doToAdd);
      }
    }
  }
}
