package com.adventnet.servicedesk.asset.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.ActionInfo;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.asset.discovery.NodeDiscovery;
import com.adventnet.servicedesk.cmdb.util.CMDBUtil;
import com.adventnet.servicedesk.common.util.CommonAssetUtil;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Asset helper covering duplicate and invalid service tag handling, suite installation
 * lookup, site and owner updates for resources, and audit history registration.
 */
public class AssetUtil {
    private DBUtilities dbUtils;
    private String idColumn = "WORKSTATIONID";

    private static Logger logger;
    private float ignorableFreeSpace = 0F;

    public void updateDuplicateServiceTags(String currentWsName, String agentWsName, String serviceTag, String macAddress) throws Exception {
        // The pair is looked up in both orders, so (A, B) and (B, A) count as one entry and only
        // one row is ever added for it.
        Criteria c1 = new Criteria(Column.getColumn("DuplicateServiceTags", "MATCHEDWSNAME"), agentWsName, 0);
        c1=c1.and(Column.getColumn("DuplicateServiceTags", "SCANNEDWSNAME"), currentWsName, 0);
        Criteria c2 = new Criteria(Column.getColumn("DuplicateServiceTags", "MATCHEDWSNAME"), currentWsName, 0);
        c2=c2.and(Column.getColumn("DuplicateServiceTags", "SCANNEDWSNAME"), agentWsName, 0);
        DataObject dObj = DataAccessUtil.getInstance().get("DuplicateServiceTags", c1.or(c2));
        if (!dObj.containsTable("DuplicateServiceTags")) {
            DataObject doNew = ResourcesUtil.getInstance().constructDataObject();
            Row row = new Row("DuplicateServiceTags");
            // New rows store the current name as MATCHEDWSNAME and the agent name as
            // SCANNEDWSNAME.
            row.set("MATCHEDWSNAME", currentWsName);
            row.set("SCANNEDWSNAME", agentWsName);
            row.set("SERVICETAG", serviceTag);
            row.set("MACADDRESS", macAddress);
            doNew.addRow(row);
            ResourcesUtil.getInstance().add(doNew);
        }
    }

    public boolean isDuplicateServiceTagAvail()throws Exception{
        SelectQueryImpl sqImpl = new SelectQueryImpl(Table.getTable("DuplicateServiceTags"));
        sqImpl.addSelectColumn(Column.getColumn("DuplicateServiceTags", "*"));
        DataObject dObj = DataAccessUtil.getInstance().get(sqImpl);
        // True as soon as the table holds any row at all, whichever tags it holds.
        if(dObj.containsTable("DuplicateServiceTags")){
            return true;
        }
        return false;
    }

    public DataObject getDuplicateServiceTag() throws Exception {
      Criteria c = new Criteria(Column.getColumn("DuplicateServiceTags","SERVICETAG"),null,1);
      DataObject dObj = DataAccessUtil.getInstance().get("DuplicateServiceTags", c);
      return dObj;
    }

    public void removeDuplicateServiceTag(String []serviceTags) throws Exception {
        // One delete is issued per tag. A null array throws before any delete.
        for(int i=0;i<serviceTags.length;i++){
            Criteria c = new Criteria(Column.getColumn("DuplicateServiceTags","SERVICETAG"),serviceTags[i],0);
            ResourcesUtil.getInstance().delete(c);
        }
    }

     /**
     * To insert a invalid service tag in InvalidServiceTagList.
     * @param serviceTags
     * @throws Exception
     */
    public void addInvalidServiceTag(String[] serviceTags) throws Exception{
        DataObject servicetagDO = ResourcesUtil.getInstance().constructDataObject();
        // The set drops repeated tags from the input, and null tags are skipped inside the loop.
        Set<String> stags =new HashSet<String>(Arrays.asList(serviceTags));
        Iterator<String> sTagIter = stags.iterator();
        while (sTagIter.hasNext()) {
               String serviceTag = sTagIter.next();
             int flag = 0;
               if (serviceTag != null) {
                   Criteria c = new Criteria(Column.getColumn("InvalidServiceTagList", "SERVICETAG"), serviceTag, 0);
                   DataObject invalidServiceTagListDO =  DataAccessUtil.getInstance().get("InvalidServiceTagList", c);
                   // Tags already in InvalidServiceTagList are not added again.
                   if(invalidServiceTagListDO != null && invalidServiceTagListDO.containsTable("InvalidServiceTagList")){
                       continue;
                   }
                   Row servicetagRow = new Row("InvalidServiceTagList");
                   servicetagRow.set("SERVICETAG", serviceTag);
                   servicetagDO.addRow(servicetagRow);
               }
           }
         // All new tags are added in one call; this call still runs when every tag was skipped.
         ResourcesUtil.getInstance().add(servicetagDO);
    }



    /**
     * Finds the suite software of the given software and returns its id when exactly one
     * suite installation of it is found.
     *
     * @return the suite software id, or null otherwise
     */
    public Long removeSuiteInstallation(Long suiteSwID) throws Exception {
        DataObject dObj = DataAccessUtil.getInstance().get("SuiteSoftwares", new Criteria(Column.getColumn("SuiteSoftwares", "SOFTWAREID"), suiteSwID, 0));
        if (dObj.containsTable("SuiteSoftwares")) {
            Row row = dObj.getFirstRow("SuiteSoftwares");
            Long softwareId = (Long) row.get("SUITESOFTWAREID");
            SelectQuery sql = new SelectQueryImpl(Table.getTable("SuiteSoftwares"));
            String swId[] = {"SOFTWAREID"};
            Join join = new Join("SuiteSoftwares", "SoftwareInfo", swId, swId, 1);
            sql.addJoin(join);
            Criteria cri = new Criteria(Column.getColumn("SuiteSoftwares", "SUITESOFTWAREID"), softwareId, 0);
            cri = cri.and(Column.getColumn("SoftwareInfo", "ISSUITEINSTALLATION"), Boolean.TRUE, 0);
            sql.addSelectColumn(Column.getColumn("SoftwareInfo", "SOFTWAREINFOID"));
            dObj = DataAccessUtil.getInstance().get(sql);
            // The software id is returned only when the query yields exactly one SoftwareInfo row.
            // No rows, or more than one, gives null.
            if (dObj.size("SoftwareInfo") == 1) {
                return softwareId;
            }
        }
        return null;
    }



    /**
     * Edits the given data object in memory only; the caller must persist it. A resource that has
     * an owner gets no location change.
     */
    private void updateSiteInformation(DataObject dObject, String site, Object resourceId) throws Exception {
        /**
         * * If the site id is not as "-1", then the site information can be updated * Brfore that we check that, whether the resource is having any owner or not.
         * If that resource is having owner then it must be not be added in the site.
         */
        if (site == null || site.equals("-1")) {
            return;
        }
        if (!dObject.containsTable("ResourceOwner")) {
            if (dObject.containsTable("ResourceLocation")) {
                Row resLoc = dObject.getFirstRow("ResourceLocation");
                // A site that is not numeric throws NumberFormatException here.
                Long siteId = new Long(site);
                resLoc.set("REGIONID", CommonAssetUtil.getInstance().getRegionID(siteId));
                resLoc.set("SITEID", siteId);
                dObject.updateRow(resLoc);
            } else {
                Row resLoc = new Row("ResourceLocation");
                resLoc.set("RESOURCEID", resourceId);
                Long siteId = new Long(site);
                resLoc.set("REGIONID", CommonAssetUtil.getInstance().getRegionID(siteId));
                resLoc.set("LOCATION", "-");
                resLoc.set("SITEID", siteId);
                dObject.addRow(resLoc);
            }
        }
    }

    /**
     * Unlike the overload above, this one also treats the string "null" as no site, persists the
     * location itself and then moves the resource's software to the new site.
     */
    private void updateSiteInformation(String site, Long resId) throws Exception {
        /**
         * * If the site id is not as "-1", then the site information can be updated * Brfore that we check that, whether the resource is having any owner or not.
         * If that resource is having owner then it must be not be added in the site.
         */
        if (site == null || site.equals("-1") || site.equals("null")) {
            return;
        }
        // If the owner lookup fails, it counts as no owner, so the site is still updated.
        if (!isResourceHavingOwner(resId)) {
            DataObject res = DataAccessUtil.getInstance().get("ResourceLocation", new Criteria(Column.getColumn("ResourceLocation", "RESOURCEID"), resId, 0));
            if (res.containsTable("ResourceLocation") && !res.isEmpty()) {
                Row resLoc = res.getFirstRow("ResourceLocation");
                Long siteId = new Long(site);
                resLoc.set("REGIONID", CommonAssetUtil.getInstance().getRegionID(siteId));
                resLoc.set("SITEID", siteId);
                res.updateRow(resLoc);
                ResourcesUtil.getInstance().update(res);
            } else {
                Row resLoc = new Row("ResourceLocation");
                resLoc.set("RESOURCEID", resId);
                Long siteId = new Long(site);
                resLoc.set("REGIONID", CommonAssetUtil.getInstance().getRegionID(siteId));
                resLoc.set("LOCATION", "-");
                resLoc.set("SITEID", siteId);
                res.addRow(resLoc);
                ResourcesUtil.getInstance().add(res);
            }
            Long siteId = ((site != null) && (!site.equals("-1"))) ? new Long(site) : null;
            CMDBUtil.getInstance().updateSiteForSoftware(siteId, resId);
        }
    }

    /**
     * Returns true only when a joined ResourceOwner row exists with a non-null RESOURCEOWNERID.
     * Any exception is logged and reported as false.
     */
    public boolean isResourceHavingOwner(Long resId) throws Exception {
        try {
            SelectQueryImpl sqImpl = new SelectQueryImpl(Table.getTable("Resources"));
            sqImpl.addSelectColumn(Column.getColumn("ResourceOwner", "RESOURCEOWNERID"));
            String cols[] = {"RESOURCEID"};
            Join join = new Join("Resources", "ResourceOwner", cols, cols, 1);
            sqImpl.addJoin(join);
            Criteria criteria = new Criteria(Column.getColumn("Resources", "RESOURCEID"), resId, 0);
            sqImpl.setCriteria(criteria);
            DataObject astObjects = DataAccessUtil.getInstance().get(sqImpl);
            if (!astObjects.containsTable("ResourceOwner")) {
                return false;
            }
            Row resOwn = astObjects.getFirstRow("ResourceOwner");
            if (resOwn.get("RESOURCEOWNERID") == null){
                 return false;
            }
           } catch (Exception e) {
            logger.log(Level.SEVERE, "Unable to fetch resource Owner details {0}", e);
            return false;
        }
        return true;
    }

    /**
     * Checks whether the given table can be updated in the history or not. Updates of the OS table are not recorded.
     *
     * @param tableName The table to be checked
     * @param operation, the operation performed on the table
     * @return true If this table needs to be updated false otherwise
     * @throws Exception Exception
     */
    public boolean isUpdateHistory(String tableName, int operation) throws Exception {
        return isUpdateHistory(tableName, null, null, null, operation);
    }

    /**
     * Checks whether the given column can be updated in the history or not.
     *
     * @param columnName The name of the column to be checked
     * @return true If this column needs to be updated false otherwise
     * @throws Exception Exception
     */
    public boolean isUpdateHistory(String columnName) throws Exception {
        return isUpdateHistory(null, columnName, null, null, -1);
    }

    /**
     * Checks whether the given column can be updated in the history or not.
     *
     * @param columnName The name of the column to be checked
     * @return true If this column needs to be updated false otherwise
     * @throws Exception Exception
     */
    public boolean isUpdateHistory(String columnName, Object oldValue, Object newValue, int operation) throws Exception {
        return isUpdateHistory(null, columnName, oldValue, newValue, operation);
    }

    /**
     * Checks whether the given table and column can be updated in the history or not.
     *
     * @param columnName The name of the column to be checked
     * @return true If this column needs to be updated false otherwise
     * @throws Exception Exception
     */
    private boolean isUpdateHistory(String tableName, String columnName, Object oldValue, Object newValue, int operation) throws Exception {
        // Every entry point reaches this method. With no column name, only OsInfo under operation
        // 2 is rejected. With no old and new values, the memory, speed and free space columns
        // always pass; only the fixed name list below can reject them.
        boolean isUpdate = true;
        if (((operation == 2) && (tableName != null))) {
            if (tableName.equals("OsInfo")) {
                isUpdate = false;
            }
        }
        if (isUpdate && columnName != null) {
            if (columnName.equalsIgnoreCase("TOTALMEMORY") || columnName.equalsIgnoreCase("VIRTUALMEMORY")) {
                /**
                 * * Memory sizes are compared in GBs; if the difference is within 0.05 GB,
                 * it is not updated in the audit history
                 */
                if ((oldValue != null) && (newValue != null)) {
                    try {
                        float ov = Float.parseFloat(oldValue.toString());
                        float nv = Float.parseFloat(newValue.toString());
                        // Values are bytes converted to GB (1024^3 = 1073741824, which fits in an
                        // int). Example: 4294967296 to 4320133120 is a 25165824-byte rise, 0.0234
                        // GB, which is within 0.05, so nothing is recorded.
                        float nvGB = (nv / (1024 * 1024 * 1024));
                        float ovGB = (ov / (1024 * 1024 * 1024));
                        float diffGB = Math.abs(nvGB - ovGB);
                        if (diffGB <= 0.05) {
                            isUpdate = false;
                        }
                    } catch (Exception e) {
                         isUpdate = true;
                    }
                }
            } else if (columnName.equalsIgnoreCase("SPEED")) {
                /**
                 * * If there are only minor differences in the CPU speed, then we need not update it in the history
                 */
                if ((oldValue != null) && (newValue != null)) {
                    try {
                        float ov = Float.parseFloat(oldValue.toString());
                        float nv = Float.parseFloat(newValue.toString());
                        float diff = Math.abs(nv - ov);
                        // Example: a speed going from 2400 to 2404 differs by 4 and is not
                        // recorded, while 2400 to 2406 is.
                        if (diff <= 5) {
                            isUpdate = false;
                        }
                    } catch (Exception e) {
                         isUpdate = true;
                    }
                }
            } else if (columnName.equalsIgnoreCase("FREESPACE") || columnName.equalsIgnoreCase("FREESPACE")) {
                /**
                 * * If the drive freespace differs by no more than the ignorable free space, then there is no need to update it in the audit history.
                 * * Default value is 0.0F
                 */
                if ((oldValue != null) && (newValue != null)) {
                    try {
                        float ov = Float.parseFloat(oldValue.toString());
                        float nv = Float.parseFloat(newValue.toString());

                        float diff = Math.abs(nv - ov);
                        // With the default of 0, only unchanged values are skipped; any real
                        // difference is recorded.
                        if (diff <= ignorableFreeSpace) {
                            isUpdate = false;
                        }
                    } catch (Exception e) {
                         isUpdate = true;
                    }
                }
            } else {
                /**
                 * * Agent, printer, network card, CPU and domain details listed below are not updated in the history.
                 */
                boolean res = columnName.equalsIgnoreCase("LASTAGENTSCANTIME") || columnName.equalsIgnoreCase("AGENTID") || columnName.equalsIgnoreCase("AGENTPORT") || columnName.equalsIgnoreCase("ISAGENTINSTALLED");
                res = res || columnName.equalsIgnoreCase("ISDEFAULTPRINTER") || columnName.equalsIgnoreCase("SERVERNAME");
                res = res || columnName.equalsIgnoreCase("NICDESCRIPTION") || columnName.equalsIgnoreCase("IPNETMASK") || columnName.equalsIgnoreCase("NICLEASE");
                res = res || columnName.equalsIgnoreCase("CPUMODEL") || columnName.equalsIgnoreCase("CPUVENDORINFO") || columnName.equalsIgnoreCase("CPUSTEPPING") || columnName.equalsIgnoreCase("PROCESSORCOUNT");
                 res = res || columnName.equalsIgnoreCase("MANUFACTURER");
                 res = res || columnName.equalsIgnoreCase("NETWORKID");
                 res = res || columnName.equalsIgnoreCase("DOMAINID");
                isUpdate = !res;
            }
        }
        if (isUpdate && operation == 2) {
            if (columnName != null && columnName.equalsIgnoreCase("FREQUENCY") ) {
                // On operation 2, a FREQUENCY going from null or "0" to a non-zero value is not
                // recorded. A change between two non-zero values is still recorded.
                if (  (oldValue == null || "0".equals(oldValue.toString()))  && ( newValue!=null && !"0".equals(newValue.toString()))  ){
                 isUpdate = false;
                }
            }
        }
        return isUpdate;
    }

    public void handleHistoryAudit(Long wsId, Vector actionsVector, String auditToken, Row auditHistoryRow) throws Exception {
         handleHistoryAudit(wsId,  actionsVector, auditToken,  auditHistoryRow);
    }

    /**
     * Writes one AuditHistory row for the workstation, then for an already scanned workstation
     * adds software and hardware history rows taken from the action vector. Returns without
     * writing anything if the vector is null.
     */
    public void handleHistoryAudit(Long wsId, Vector actionsVector, String auditToken, Row auditHistoryRow, Long scanTypeId, Long scanModeId, boolean isDeltaScan) throws Exception {
        logger.log(Level.INFO, "@@@@ Going to register history of the Audit - {0}", wsId);
        if (actionsVector == null) {
             return;
        }
        // When there is no audit history row, a distributed asset scan is dropped before anything
        // is written. Other scan types continue and use the current time as AUDITTIME.
        if (auditHistoryRow == null) {
              NodeDiscovery.getInstance();
              if (scanTypeId == NodeDiscovery.getDiscoveryTypeConstant("Distributed asset scan")) {
                logger.log(Level.INFO, "Distributed scan: no audit info present hence not adding auditinfo");
                return;
            }
        }
        boolean isAlreadyScanned = true;
        Long lastSuccessAuditId = (Long) dbUtils.getResultObject("LastAuditInfo", new Criteria(Column.getColumn("LastAuditInfo", "WORKSTATIONID"), wsId, 0), "LAST_SUCCESS_AUDITID");
        if (lastSuccessAuditId == null) {
            logger.log(Level.INFO, "Workstation Audited For the Firstime : {0}", wsId);
            isAlreadyScanned = false;
        }
        logger.log(Level.INFO, "Workstation Already Scanned: {0}", lastSuccessAuditId);
        String historyTableName = "AuditHistory";
        DataObject auditDO = ResourcesUtil.getInstance().constructDataObject();
        Row historyRow = new Row(historyTableName);
        long auditTime = System.currentTimeMillis();
        historyRow.set(idColumn, wsId);
        historyRow.set("SCANTYPE", scanTypeId);
        historyRow.set("SCANMODE", scanModeId);
        if(isDeltaScan)
        {
            historyRow.set("ISDELTASCAN",Boolean.TRUE);
        }
        historyRow.set("AUDITTOKEN", auditToken);
        if (auditHistoryRow != null) {
            Long auTime = (Long) auditHistoryRow.get("AUDITTIME");
            String auStatus = (String) auditHistoryRow.get("AUDITSTATUS");
            historyRow.set("AUDITTIME", auTime);
            historyRow.set("AUDITSTATUS", auStatus);
        } else {
            historyRow.set("AUDITTIME", new Long(auditTime));
        }
        if ("SUCCESS".equals(historyRow.get("AUDITSTATUS"))) {
            historyRow.set("COMMENTS", "Workstation scanned successfully and added as an asset");
        }
        auditDO.addRow(historyRow);

        // On a first audit there is no LAST_SUCCESS_AUDITID, so only the AuditHistory row is
        // stored and the action rows are not diffed.
        if (isAlreadyScanned) {
            // All child rows share the AUDITID of the unsaved history row and go into the same
            // data object, which is added in a single call below.
            Object auditId = historyRow.get("AUDITID");
            int length = actionsVector.size();
            for (int i = 0; i < length; i++) {
                ActionInfo ai = (ActionInfo) actionsVector.get(i);
                Row row = ai.getValue();
                int operation = ai.getOperation();
                String tableName = row.getTableName();
                if (tableName.equals("UnInsSoftwareInfo")) {
                    // uninstalled software is not recorded in the history
                } else if (tableName.equals("SoftwareInfo")) {
                    Row swRow = new Row("SwAuditHistory");
                    swRow.set("AUDITID", auditId);
                    String tempStr = null;
                    Long swId = (Long) row.get("SOFTWAREID");
                    if (swId != null) {
                        swRow.set("SOFTWAREID", swId);
                    }
                    tempStr = (String) row.get("LOCATION");
                    if (tempStr != null) {
                        swRow.set("LOCATION", tempStr);
                    }
                    tempStr = (String) row.get("FILESIZE");
                    if (tempStr != null) {
                        swRow.set("FILESIZE", tempStr);
                    }
                    Long tmpLong = (Long) row.get("FILECREATEDTIME");
                    if (tmpLong != null) {
                        // SwAuditHistory keeps FILECREATEDTIME as the decimal string of the long
                        // value.
                        tempStr = tmpLong + "";
                        swRow.set("FILECREATEDTIME", tempStr);
                    }
                    swRow.set("OPERATION", new Long(operation));
                    logger.log(Level.FINE, "Going to add the SW row into Audit History : {0}", swRow);
                    auditDO.addRow(swRow);
                } else if (tableName.equals("Resources")) {
                    logger.log(Level.FINE, "No Operation to be performed");
                } else if (operation == 2) {
                    if (isUpdateHistory(tableName, 2)) {
                        List colIndices = row.getChangedColumnIndices();
                        List columnList = row.getColumns();
                        if (colIndices != null) {
                            int length1 = colIndices.size();
                            for (int j = 0; j < length1; j++) {
                                Integer integer = (Integer) colIndices.get(j);
                                // Changed column indices are 1-based: the name comes from the
                                // 0-based column list at index-1, while getOriginalValue and get
                                // take the index unchanged.
                                String columnName = (String) columnList.get(integer.intValue() - 1);
                                String oldValue = null;
                                String newValue = null;
                                Object oldValueObj = row.getOriginalValue(integer.intValue());
                                Object newValueObj = row.get(integer.intValue());
                                // Skipped columns go through the same tolerance rules as the
                                // memory, speed and free space checks, so small drifts leave no
                                // history row.
                                if (!isUpdateHistory(columnName, oldValueObj, newValueObj, 2)) {
                                    logger.log(Level.INFO, "N0 need of update history for the column :" + columnName);
                                    continue;
                                }
                                if (oldValueObj != null) {
                                    oldValue = oldValueObj.toString();
                                }
                                if (newValueObj != null) {
                                    newValue = newValueObj.toString();
                                }
                                // A change is recorded only if at least one side is non-null,
                                // non-empty and not "-". "-" is also the LOCATION placeholder
                                // written for new resource locations, so a change between "" and
                                // "-" leaves no trace.
                                if (((oldValue != null) && (!"".equals(oldValue)) && (!"-".equals(oldValue))) || ((newValue != null) && (!"".equals(newValue)) && (!"-".equals(newValue)))) {
                                    Row hwRow = new Row("HwAuditHistory");
                                    hwRow.set("AUDITID", auditId);
                                    hwRow.set("TABLENAME", tableName);
                                    hwRow.set("COLUMNNAME", columnList.get(integer.intValue() - 1));
                                    if (newValueObj != null) {
                                        hwRow.set("COLUMNVALUE", newValue);
                                    }
                                    if (oldValueObj != null) {
                                        hwRow.set("COLUMNOLDVALUE", oldValue);
                                    }
                                    String secPKCol = AuditUtil.getInstance().getSecPKColumn(tableName);
                                    if (secPKCol != null) {
                                        logger.log(Level.INFO, "#### Sec PK Col : {0}  Table - " + tableName, secPKCol);
                                        String secPKVal = (String) row.get(secPKCol);
                                        if (secPKVal != null) {
                                            hwRow.set("SECPKVALUE", secPKVal);
                                        }
                                    }
                                    hwRow.set("OPERATION", new Long(2L));
                                    logger.log(Level.FINE, "Going to add the HW row into Audit History : {0}", hwRow);
                                    auditDO.addRow(hwRow);
                                } else {
                                    logger.log(Level.INFO, "There was no changes in the column " + columnName + ", so no need to update the history.");
                                }
                            }
                        }
                    }
                } else if ((operation == 1) || (operation == 3)) {
                    List columnsList = row.getColumns();
                    int length1 = columnsList.size();
                    for (int j = 0; j < length1; j++) {
                        String columnName = (String) columnsList.get(j);
                        // The single-argument check sees no values, so only the name list filters
                        // columns here; FREQUENCY and the tolerance checks do not apply.
                        if (!isUpdateHistory(columnName)) {
                            logger.log(Level.INFO, "N0 need of update history for the column :" + columnName);
                            continue;
                        }
                        Object columnValue = row.get(columnName);
                        Row hwRow = new Row("HwAuditHistory");
                        hwRow.set("AUDITID", auditId);
                        hwRow.set("TABLENAME", tableName);
                        hwRow.set("COLUMNNAME", columnName);
                        if (columnValue != null) {
                            hwRow.set("COLUMNVALUE", columnValue.toString());
                        }
                        String secPKCol = AuditUtil.getInstance().getSecPKColumn(tableName);
                        if (secPKCol != null) {
                            logger.log(Level.INFO, "#### Sec PK Col : {0}  Table - " + tableName, secPKCol);
                            String secPKVal = (String) row.get(secPKCol);
                            if (secPKVal != null) {
                                hwRow.set("SECPKVALUE", secPKVal);
                            }
                        }
                        hwRow.set("OPERATION", new Long(operation));
                        logger.log(Level.FINE, "Going to add the HW row into Audit History : {0}", hwRow);
                        auditDO.addRow(hwRow);
                    }
                } else {
                    // Any other operation code is logged and skipped, and the rest of the audit
                    // still goes ahead.
                    logger.log(Level.INFO, "Unexpected operation id is received : {0}", new Long(operation));
                }
            }
        }
        logger.log(Level.FINE, "Going to add Audit History : {0}", auditDO);
        DataObject addedObject = ResourcesUtil.getInstance().add(auditDO);
        // Without an audit history row the status defaults to SUCCESS.
        String status = "SUCCESS";
        if (auditHistoryRow != null) {
            status = (String) auditHistoryRow.get("AUDITSTATUS");
        }

        // The AUDITID is read back from the added object, and that id is the one passed to the
        // last audit info and the notification list.
        Row addedRow = addedObject.getRow("AuditHistory");
        Long addedAuditId = (Long) addedRow.get("AUDITID");
        addLastAuditInfo(wsId, addedAuditId, status);
        // Notifications are queued only for non-FAILED audits that carry a non-blank token.
        if (!"FAILED".equals(status.trim()) && (auditToken != null && !"".equals(auditToken.trim()))) {
            AssetNotificationUtil anuObj = AssetNotificationUtil.getInstance();
            anuObj.addAuditIdToList(auditToken, addedAuditId);
        }
    }

    /**
     * Returns the SoftwareInfo rows of d2 whose SOFTWAREID has no match in d1, keeping d2's order.
     * The contains check keeps a row from being listed twice.
     */
    private Vector getSWDiff(DataObject d1, DataObject d2) throws Exception {
        String swTable = "SoftwareInfo";
        Iterator iterator = d2.getRows(swTable);
        Column column1 = Column.getColumn(swTable, "SOFTWAREID");
        Vector returnVector = new Vector();
        while (iterator.hasNext()) {
            Row row = (Row) iterator.next();
            Long swId = (Long) row.get("SOFTWAREID");
            Criteria c1 = new Criteria(column1, swId, 0);
            Iterator resultIterator = d1.getRows(swTable, c1);
            boolean available = false;
            // One matching row in d1 is enough to exclude the d2 row.
            if (resultIterator.hasNext()) {
                available = true;
            }
            if (! available) {
                if (! returnVector.contains(row)) {
                    returnVector.add(row);
                }
            }
        }
        return returnVector;
    }
}
