package com.adventnet.servicedesk.asset.util;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.ActionInfo;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.ServiceDeskException;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.asset.util.DCBundlingUtil;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Helpers that merge agent scan data into a workstation's stored asset records.
 */
public class AssetUtil {

        private static Logger logger;

    /**
     * updates the old DataObject with the given new one
     *
     * @param agentData The hashtable conatining the details of additional,
     * updation, deletion. which shld be applied on the old DO to get the new DO
     * @param wsId The workstation ID of the resource to be updated
     * @return the actions recorded for the audit history
     */
    public Vector updateWorkstation(Hashtable agentData, Long wsId,String auditToken, Row auditHistoryRow,String siteId,Long scanTypeId,Long scanModeId) throws Exception {

        // Collects one ActionInfo per audited change, in the order deletes, updates, adds.
        Vector actionsVector = new Vector();
        try {
            if (agentData != null && !agentData.isEmpty()) {
                DataObject addedDO = (DataObject) agentData.get("ADDED");
                DataObject updatedDO = (DataObject) agentData.get("UPDATED");
                DataObject deletedDO = (DataObject) agentData.get("DELETED");
                DataObject sysDO = (DataObject) agentData.get("AGENTTASKINFO");
                // Without the SystemInfo row of AGENTTASKINFO there is nothing to compare against,
                // so the whole update is rejected. This check runs only when agentData is
                // non-empty.
                if (sysDO == null || !sysDO.containsTable("SystemInfo")) {
                    ServiceDeskException sde = new ServiceDeskException("Failed to update Workstation because no data to compare.");
                    sde.setErrorCode(ServiceDeskUtil.getInstance().getAdventNetErrorCode("ER_NO_AGENTTASKINFO"));
                    throw sde;
                }
                logger.log(Level.FINE, "DataObject to update agent information while doing the Delta scan : {0}", sysDO);
                ResourcesUtil.getInstance().constructDataObject();
                Row atRow = sysDO.getFirstRow("SystemInfo");
                logger.log(Level.FINE, "AGENTTASK INFO ROW : {0}", atRow);
                UpdateQuery uq = new UpdateQueryImpl("SystemInfo");
                uq.setCriteria(new Criteria(Column.getColumn("SystemInfo", "WORKSTATIONID"), wsId, 0));
                String tmpStr = (String) agentData.get("CURRSCANTIME");
                // LASTAGENTSCANTIME is written only when the scan time is supplied; otherwise no
                // SystemInfo update runs at all.
                if (tmpStr != null) {
                    uq.setUpdateColumn("LASTAGENTSCANTIME", tmpStr);
                }
                Long ap = (Long) atRow.get("AGENTPORT"); // No I18N
                if (tmpStr != null) {
                    ResourcesUtil.getInstance().update(uq);
                }
                List tableNames = null;
                int tableLength = 0;
                Row row = null;
                if (deletedDO != null && !deletedDO.isEmpty()) {
                    logger.log(Level.FINE, "DataObject to delete while doing the Delta scan : {0}", deletedDO);
                    tableNames = deletedDO.getTableNames();
                    tableLength = tableNames.size();
                    row = null;
                    for (int j = 0; j < tableLength; j++) {
                        String tableName = (String) tableNames.get(j);
                        Iterator iterator = deletedDO.getRows(tableName);
                        while (iterator.hasNext()) {
                            row = (Row) iterator.next();
                            boolean isexcludedTable = isExcludedForHistory(tableName);
                            // History-excluded tables plus SystemInfo, Resources and
                            // ResourceStateHistory get no delete action, but their rows stay in
                            // deletedDO and are still deleted below.
                            isexcludedTable = isexcludedTable || tableName.equalsIgnoreCase("SystemInfo") || tableName.equalsIgnoreCase("Resources") || tableName.equalsIgnoreCase("ResourceStateHistory");
                            if (isexcludedTable) {
                                continue;
                            }
                            // For a removed VM, its CI is deleted as well
                            if (tableName.equalsIgnoreCase("VMInfo")) {
                                Long vmid = (Long) row.get("WORKSTATIONID");
                                Long ciId = this.getCIIDForResourceId(vmid);
                                Criteria ciCriteria = new Criteria(Column.getColumn("CI", "CIID"), ciId, 0);
                                DataObject ciDO = DataAccessUtil.getInstance().get("CI", ciCriteria);
                                if (ciDO.containsTable("CI")) {
                                    Row ciRow = ciDO.getFirstRow("CI");// NO I18N
                                    // The VM's CI row is put into deletedDO so deleteRowsofDO
                                    // removes it together with the VM.
                                    deletedDO.addRow(ciRow);
                                }
                            }
                            // Action codes used here: 3 for deleted rows, 2 for updated rows, 1
                            // for added rows.
                            ActionInfo ai = new ActionInfo(3, row);
                            actionsVector.add(ai);
                        }
                    }
                    deletedDO = setWorkstationId(deletedDO, wsId, null, true);
                    logger.log(Level.FINE, "deletedDO : " + deletedDO);
                    deleteRowsofDO(deletedDO);
                }
                if (updatedDO != null && !updatedDO.isEmpty()) {
                    updatedDO = setWorkstationId(updatedDO, wsId, null, true);
                    logger.log(Level.FINE, "DataObject to update  while doing the Delta scan : {0}", updatedDO);
                    tableNames = updatedDO.getTableNames();
                    tableLength = tableNames.size();
                    // These three tables are dropped from the list that drives both getCurrentDO
                    // and the update loop. tableLength is reduced alongside so the loop bound
                    // stays equal to the list size.
                    if (tableNames.contains("ResourceStateHistory")) // No I18N
                    {
                        tableNames.remove("ResourceStateHistory"); // No I18N
                        tableLength--;
                    }
                    if (tableNames.contains("CIRelationships")) //No I18N
                    {
                        tableNames.remove("CIRelationships");  //No I18N
                        tableLength--;
                    }
                    if (tableNames.contains("CIRelationshipsHierarchy"))     //No I18N
                    {
                        tableNames.remove("CIRelationshipsHierarchy");   //No I18N
                        tableLength--;
                    }

                    DataObject currDO = getCurrentDO(wsId, tableNames);
                    logger.log(Level.FINE, "currentDOOOOOOOOOOO : {0}", currDO);
                    // Checking for existens of table.
                    if (currDO.containsTable("Resources") && updatedDO.containsTable("Resources")) {
                        // Checking delta scan Stock logic for Unknown
                        // workstation
                        Row curResRow = currDO.getFirstRow("Resources");
                        Row agentResRow = updatedDO.getFirstRow("Resources");
                        Object currentValue = curResRow.get("RESOURCESTATEID");
                        logger.log(Level.FINE, "Curret stateeeeeee :" + currentValue);
                        // Resource state and the loanable flag always stay as stored; the agent's
                        // values are discarded.
                        agentResRow.set("RESOURCESTATEID", currentValue);
                        currentValue = curResRow.get("ISLOANABLE");
                        agentResRow.set("ISLOANABLE", currentValue);
                        // updating the model
                        Long unknownWSId = getComponentDefIdForDiscovery("Unknown Workstation", null, getComponentTypeId(getEditedProductType("Workstation")));
                        Long agentCompId = (Long) agentResRow.get("COMPONENTID");
                        // The model is reverted only when the scan reports "Unknown Workstation";
                        // a recognised model from the scan replaces the stored one.
                        if (agentCompId != null && unknownWSId != null && agentCompId.equals(unknownWSId)) {
                            currentValue = curResRow.get("COMPONENTID");
                            logger.log(Level.FINE, "Curret modelllllll :" + currentValue);
                            agentResRow.set("COMPONENTID", currentValue);
                            updatedDO.updateRow(agentResRow);
                        }
                        updatedDO.updateRow(agentResRow);

                    }

                    Row curSysRow = currDO.getFirstRow("SystemInfo");
                    Row agentSysRow = updatedDO.getFirstRow("SystemInfo");
                    if (curSysRow != null && agentSysRow != null) {
                        // ISSERVER is always kept from the stored row.
                        String[] columnsList1 = {"ISSERVER"};
                        int length1 = columnsList1.length;
                        for (int j = 0; j < length1; j++) {
                            String columnName = columnsList1[j];
                            Object currentValue = curSysRow.get(columnName);
                            agentSysRow.set(columnName, currentValue);
                        }
                        String[] copyIfNullColumnsList = {"SERVICETAG", "LOGGEDUSER"};
                        int length2 = copyIfNullColumnsList.length;
                        for (int k = 0; k < length2; k++) {
                            String columnName = copyIfNullColumnsList[k];
                            String scannedValueStr = (String) agentSysRow.get(columnName);
                            // SERVICETAG and LOGGEDUSER fall back to the stored value when the
                            // scan gives null, blank or "-".
                            if (scannedValueStr == null || "-".equals(scannedValueStr.trim()) || "".equals(scannedValueStr.trim())) {
                                agentSysRow.set(columnName, curSysRow.get(columnName));
                            }
                        }
                        // A delta scan always marks the agent as installed.
                        agentSysRow.set("ISAGENTINSTALLED", Boolean.TRUE);
                        updatedDO.updateRow(agentSysRow);
                    }

                    if (currDO.containsTable("VMHosts") && updatedDO.containsTable("VMHosts")) {
                        Row curResRow = currDO.getFirstRow("VMHosts");
                        Row vmHostsRow = updatedDO.getFirstRow("VMHosts");
                        if (curResRow != null) {
                            // The VMHosts row keeps the stored WORKSTATIONID rather than the
                            // scanned one.
                            vmHostsRow.set("WORKSTATIONID", curResRow.get("WORKSTATIONID"));
                            updatedDO.updateRow(vmHostsRow);
                        }
                    }
                    int j = 0;
                    for (j = 0; j < tableLength; j++) {
                        Criteria c = null;
                        String tableName = (String) tableNames.get(j);
                        boolean isexcludedTable = isExcludedForHistory(tableName);
                        // History-excluded tables are not diffed, except Resources, whose state
                        // and model were merged above.
                        if (isexcludedTable && !tableName.equals("Resources")) {
                            logger.log(Level.INFO, "Do not update diff for the table " + tableName);
                            continue;
                        }

                        Iterator iterator = updatedDO.getRows(tableName);
                        while (iterator.hasNext()) {
                            row = (Row) iterator.next();
                            String secPk = AuditUtil.getInstance().getSecPKColumn(tableName);
                            // Tables with a secondary key are matched row by row on that key.
                            // SystemInfo, Resources and tables without one are matched on the
                            // workstation itself (RESOURCEID for Resources, WORKSTATIONID
                            // otherwise), and secPk is cleared so only the primary key and
                            // WORKSTATIONID are protected below.
                            if (!tableName.equals("SystemInfo") && !tableName.equals("Resources") && secPk != null) {
                                c = new Criteria(Column.getColumn(tableName, secPk), row.get(secPk), 0);
                            } else {
                                if (tableName.equals("Resources")) {
                                    c = new Criteria(Column.getColumn(tableName, "RESOURCEID"), wsId, 0);
                                } else {
                                    c = new Criteria(Column.getColumn(tableName, "WORKSTATIONID"), wsId, 0);
                                }
                                // since system info is a single table - setting
                                // sec pk as null since we are setting the
                                // pk column as workstationid
                                secPk = null;
                            }
                            Row existRow = currDO.getRow(tableName, c);
                            // Scanned rows with no stored counterpart are ignored here; new rows
                            // only arrive through the ADDED data.
                            if (existRow != null) {
                                Row clonedRow = (Row) existRow.clone();
                                List pkColumns = existRow.getPKColumns();
                                List columnsList = existRow.getColumns();
                                int i = 0;
                                int colCount = columnsList.size();
                                Row newRow = updatedDO.getRow(tableName, c);
                                if (newRow != null) {
                                    for (i = 0; i < colCount; i++) {
                                        String column = (String) columnsList.get(i);
                                        // Key columns and WORKSTATIONID are never copied from the
                                        // scan, so a matched row keeps its identity.
                                        if (pkColumns.contains(column) || (secPk != null && secPk.equalsIgnoreCase(column.trim())) || "WORKSTATIONID".equalsIgnoreCase(column)) {
                                            logger.log(Level.FINE, "pkColumn so skip to set while updating : " + column);
                                            continue;
                                        }
                                        Object val = newRow.get(column);
                                        String valStr = null;
                                        if (val != null) {
                                            valStr = val.toString().trim();
                                        }
                                        // Blank or "-" values from the scan never overwrite a
                                        // stored value, so a delta scan cannot clear a column; it
                                        // can only replace it with a non-empty one.
                                        if (valStr == null || "".equals(valStr) || "-".equals(valStr)) //No I18N
                                        {
                                            continue;
                                        }
                                        // These columns keep their stored values on a delta scan
                                        // even when the scan reports a different one.
                                        if (column.equalsIgnoreCase("RESOURCENAME") || column.equalsIgnoreCase("WORKSTATIONNAME") ||
                                                column.equalsIgnoreCase("PROCESSORCOUNT") || column.equalsIgnoreCase("SPEED") ||
                                                column.equalsIgnoreCase("ISDEFAULTPRINTER") || column.equalsIgnoreCase("CAPACITY") || // No I18N
                                                column.equalsIgnoreCase("FREESPACE") || column.equalsIgnoreCase("CAPACITY") || // No I18N
                                                column.equalsIgnoreCase("FREESPACE") || column.equalsIgnoreCase("VIDEOCARDMEMORY") ||
                                                column.equalsIgnoreCase("MOUSEBUTTONS")) // No I18N
                                        {
                                            logger.log(Level.INFO, "donot update the column :" + column + " in delta scan");
                                            continue;
                                        }
                                        // For SoftwareInfo only FILEVERSION and LICENSEID are
                                        // taken over; every other scanned column is ignored.
                                        if (!tableName.equals("SoftwareInfo")) {
                                            logger.log(Level.FINE, "update the column :" + column + " with the value :" + valStr);
                                            existRow.set(column, val);
                                        } else {
                                            // For software rows only the file version and license are taken over
                                            if (column.equals("FILEVERSION") || column.equals("LICENSEID")) {
                                                existRow.set(column, val);
                                            }
                                        }

                                        if (!tableName.equals("SoftwareInfo")) {
                                            // clonedRow starts as the stored row and receives the
                                            // same values, so the audit entry shows the row after
                                            // the change. SoftwareInfo is left out because it is
                                            // not audited here.
                                            clonedRow.set(column, val);
                                            logger.log(Level.FINE, "updated column is :" + column + " and value is :" + val);
                                        }
                                    }
                                }
                                // The row is marked updated even when no column changed; all
                                // changes are written together after the loop.
                                currDO.updateRow(existRow);
                                // Software and Resources changes are written but produce no update
                                // action for the history.
                                if (!tableName.equals("SoftwareInfo") && !tableName.equals("Resources")) {
                                    ActionInfo ai = new ActionInfo(2, clonedRow);
                                    actionsVector.add(ai);
                                }
                            }
                        }
                    }
                    ResourcesUtil.getInstance().update(currDO);
                }

                if (addedDO != null && !addedDO.isEmpty()) {

                    logger.log(Level.FINE, "DataObject to add while doing the Delta scan : {0}", addedDO);
                    addedDO = setWorkstationId(addedDO, wsId, null, true);

                    tableNames = addedDO.getTableNames();
                    tableLength = tableNames.size();
                    row = null;
                    for (int j = 0; j < tableLength; j++) {
                        String tableName = (String) tableNames.get(j);
                        Iterator iterator = addedDO.getRows(tableName);
                        while (iterator.hasNext()) {
                            row = (Row) iterator.next();
                            boolean isexcludedTable = isExcludedForHistory(tableName);
                            isexcludedTable = isexcludedTable || tableName.equalsIgnoreCase("SystemInfo") || tableName.equalsIgnoreCase("Resources") || tableName.equalsIgnoreCase("ResourceStateHistory");
                            if (isexcludedTable) {
                                continue;
                            }
                            ActionInfo ai = new ActionInfo(1, row);
                            actionsVector.add(ai);
                        }
                    }
                    // A VMHosts row among the added data links the guest VMs to this host's CI.
                    Row vmHostRow = addedDO.getRow("VMHosts");
                    if (vmHostRow != null) {
                        logger.log(Level.INFO, "handleVMGuestRelationships for Add");
                        addedDO = handleVMGuestRelationships(addedDO, "Add", getCIIDForResourceId(wsId));
                        logger.log(Level.FINE, "addedDO : " + addedDO);
                        logger.log(Level.INFO, "DEBUG : SYSTEMINFI.HOST changes");
                    }
                    addRowsofDO(addedDO);
                }

            }
            // Count the VMs installed on this host
            DataObject vmHostDO = DataAccessUtil.getInstance().get("VMHosts", new Criteria(Column.getColumn("VMHosts", "WORKSTATIONID"), wsId, 0));
            if (vmHostDO.containsTable("VMHosts")) {
                Row finalvmHostRow = vmHostDO.getFirstRow("VMHosts");
                DataObject finalVmDO = DataAccessUtil.getInstance().get("VMInfo", new Criteria(Column.getColumn("VMInfo", "HOSTID"), wsId, 0));
                long count = finalVmDO.size("VMInfo");
                if (count != -1) {
                    logger.log(Level.INFO, "vmcount :: " + count);
                    finalvmHostRow.set("INSTALLEDVMS", new Long(count));
                }
            }

        } catch (Exception e) {
            // The failure is logged and rethrown, so processor count, site and audit updates run
            // only after a successful merge.
            logger.log(Level.SEVERE, "Exception while Updating workstation : {0}", wsId);
            throw e;
        }
        updateProcessorCount(wsId);
        updateSiteInformation(siteId,wsId);
	    // An audit failure is only logged; the merge is kept and the actions are still returned.
	    try{
	        handleHistoryAudit(wsId, actionsVector,auditToken, auditHistoryRow,scanTypeId,scanModeId,true);
	    }catch(Exception auditE){
			String message = "Exception while adding audit history for the workstation with id : "+wsId;//no i18n
            logger.log(Level.SEVERE, message, auditE);
		}
        return actionsVector;
    }

    /**
     * Keeps server-side agent details that the scanned data leaves empty. If either argument is
     * null, agentDO is returned unchanged, possibly null.
     */
    public DataObject retainAgentInfo(DataObject currDO, DataObject agentDO) throws Exception {
        if (currDO == null || agentDO == null) {
            return agentDO;
        }
        //Server side ID retention.
        Row currSIRow = currDO.getRow("SystemInfo");
        Row newSIRow = agentDO.getRow("SystemInfo");
        if (currSIRow != null && newSIRow != null) {
            String agentId = (String) currSIRow.get("AGENTID");
            String newAgentId = (String) newSIRow.get("AGENTID");
            // A null or empty AGENTID in the scan keeps the stored one.
            if (newAgentId == null || "".equals(newAgentId)) //No I18N
            {
                newSIRow.set("AGENTID", agentId);
                agentDO.updateRow(newSIRow);
            }
            Long agentPort = (Long) currSIRow.get("AGENTPORT");
            Long newAgentPort = (Long) newSIRow.get("AGENTPORT");
            // A null or zero port keeps the stored port; the null check must come first, because
            // the comparison with 0 unboxes the Long.
            if (newAgentPort == null || newAgentPort == 0) //No I18N
            {
                newSIRow.set("AGENTPORT", agentPort);
                agentDO.updateRow(newSIRow);
            }

			//If agent info is not recieved from the Client side 
            //then Agent installed flag value is retained.	
            Boolean isAgentInstalled = (Boolean) newSIRow.get("ISAGENTINSTALLED");
            // A null or false flag from the scan is replaced by the stored status, so only a scan
            // reporting true can change it to true.
            if (isAgentInstalled == null || !isAgentInstalled) {
                Boolean currStatus = (Boolean) currSIRow.get("ISAGENTINSTALLED");
                newSIRow.set("ISAGENTINSTALLED", currStatus);
            }
            agentDO.updateRow(newSIRow);
        }
        Row currAIRow = currDO.getRow("AgentInfo");
        Row newAIRow = agentDO.getRow("AgentInfo");
        if (currAIRow != null) {
            if (newAIRow != null) {
                String agentVersion = (String) currAIRow.get("AGENTVERSION");
                String newAgentVersion = (String) newAIRow.get("AGENTVERSION");
                // An empty version is filled from the bundled agent version, not from the stored
                // row.
                if (newAgentVersion == null || "".equals(newAgentVersion)) //No I18N
                {
                    newAIRow.set("AGENTVERSION", DCBundlingUtil.getInstance().getAgentVersion());
                    agentDO.updateRow(newAIRow);
                }
                Boolean isRDSPrompt = (Boolean) currAIRow.get("IS_RDS_PROMPT");
                // IS_RDS_PROMPT always comes from the stored row.
                newAIRow.set("IS_RDS_PROMPT", isRDSPrompt);
            } else {
                // When the scan has no AgentInfo row, the stored one is carried over whole.
                agentDO.addRow(currAIRow);
            }
        }
        return agentDO;
    }
}
