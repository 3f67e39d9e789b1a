package com.adventnet.servicedesk.asset.util;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.cache.CacheManager;
import com.adventnet.servicedesk.UDFForm;
import com.adventnet.servicedesk.common.util.CommonAssetUtil;
import com.adventnet.servicedesk.util.CacheUtil;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.struts.action.ActionForm;

public class AssetUtil {

    private static Logger logger;
    /**
     * Static, so one flag is shared by all users and instances.
     */
    public static boolean showAgentUpgradeMsg = false;

    /**
     * Fills form fields that are still null with the values already stored in the row of
     * tableName, so fields the user did not submit keep their saved values.
     */
    public void updateAssetDefaultUDFFieldsInForm(ActionForm af, DataObject dObject, String tableName, Vector assudfVector, boolean populateAssetFormFields) throws Exception {
        // assudfVector holds the UDF column names at index 3 and their default values at index 6,
        // in matching order.
        UDFForm udfForm = (UDFForm) af;
        Vector columnVector = (Vector) assudfVector.get(3);
        Vector defaultValuesVec = (Vector) assudfVector.get(6);
        HashMap<String, String> udfColumnFormMapping = new HashMap<String, String>() {
            {
                put("UDF_LONG1", "UdfName1");
                put("UDF_LONG2", "UdfName2");
                put("UDF_CHAR1", "UdfName3");
                put("UDF_CHAR2", "UdfName4");
                put("UDF_CHAR3", "UdfName5");
                put("UDF_CHAR4", "UdfName6");
                put("UDF_CHAR5", "UdfName7");
                put("UDF_CHAR6", "UdfName8");
                put("UDF_DATE1", "UdfName9");
                put("UDF_DATE2", "UdfName10");
                put("UDF_LONG3", "UdfName11");
                put("UDF_LONG4", "UdfName12");
                put("UDF_CHAR7", "UdfName13");
                put("UDF_CHAR8", "UdfName14");
                put("UDF_CHAR9", "UdfName15");
                put("UDF_CHAR10", "UdfName16");
                put("UDF_CHAR11", "UdfName17");
                put("UDF_CHAR12", "UdfName18");
                put("UDF_DATE3", "UdfName19");
                put("UDF_DATE4", "UdfName20");
                put("UDF_CHAR13", "UdfName21");
                put("UDF_CHAR14", "UdfName22");
                put("UDF_CHAR15", "UdfName23");
                put("UDF_CHAR16", "UdfName24");
                put("UDF_CHAR17", "UdfName25");
                put("UDF_CHAR18", "UdfName26");
                put("UDF_CHAR19", "UdfName27");
                put("UDF_CHAR20", "UdfName28");
                put("UDF_CHAR21", "UdfName29");
                put("UDF_CHAR22", "UdfName30");
                put("UDF_CHAR23", "UdfName31");
                put("UDF_CHAR24", "UdfName32");
                put("UDF_DATE5", "UdfName33");
                put("UDF_DATE6", "UdfName34");
                put("UDF_DATE7", "UdfName35");
                put("UDF_DATE8", "UdfName36");
                put("UDF_LONG5", "UdfName37");
                put("UDF_LONG6", "UdfName38");
                put("UDF_LONG7", "UdfName39");
                put("UDF_LONG8", "UdfName40");
                put("UDF_LONG9", "UdfName41");
                put("UDF_LONG10", "UdfName42");
                put("UDF_DATE9", "UdfName43");
                put("UDF_DATE10", "UdfName44");
            }
        };
        HashMap<String, String> columnFormMappingForAssets = new HashMap<String, String>() {
            {
                put("UDF_LONG1", "AssetudfName1");
                put("UDF_LONG2", "AssetudfName2");
                put("UDF_CHAR1", "AssetudfName3");
                put("UDF_CHAR2", "AssetudfName4");
                put("UDF_CHAR3", "AssetudfName5");
                put("UDF_CHAR4", "AssetudfName6");
                put("UDF_CHAR5", "AssetudfName7");
                put("UDF_CHAR6", "AssetudfName8");
                put("UDF_DATE1", "AssetudfName9");
                put("UDF_DATE2", "AssetudfName10");
                put("UDF_LONG3", "AssetudfName11");
                put("UDF_LONG4", "AssetudfName12");
                put("UDF_CHAR7", "AssetudfName13");
                put("UDF_CHAR8", "AssetudfName14");
                put("UDF_CHAR9", "AssetudfName15");
                put("UDF_CHAR10", "AssetudfName16");
                put("UDF_CHAR11", "AssetudfName17");
                put("UDF_CHAR12", "AssetudfName18");
                put("UDF_DATE3", "AssetudfName19");
                put("UDF_DATE4", "AssetudfName20");
                put("UDF_CHAR13", "AssetudfName21");
                put("UDF_CHAR14", "AssetudfName22");
                put("UDF_CHAR15", "AssetudfName23");
                put("UDF_CHAR16", "AssetudfName24");
                put("UDF_CHAR17", "AssetudfName25");
                put("UDF_CHAR18", "AssetudfName26");
                put("UDF_CHAR19", "AssetudfName27");
                put("UDF_CHAR20", "AssetudfName28");
                put("UDF_CHAR21", "AssetudfName29");
                put("UDF_CHAR22", "AssetudfName30");
                put("UDF_CHAR23", "AssetudfName31");
                put("UDF_CHAR24", "AssetudfName32");
                put("UDF_DATE5", "AssetudfName33");
                put("UDF_DATE6", "AssetudfName34");
                put("UDF_DATE7", "AssetudfName35");
                put("UDF_DATE8", "AssetudfName36");
                put("UDF_LONG5", "AssetudfName37");
                put("UDF_LONG6", "AssetudfName38");
                put("UDF_LONG7", "AssetudfName39");
                put("UDF_LONG8", "AssetudfName40");
                put("UDF_LONG9", "AssetudfName41");
                put("UDF_LONG10", "AssetudfName42");
                put("UDF_DATE9", "AssetudfName43");
                put("UDF_DATE10", "AssetudfName44");
            }
        };
        for (int ind = 0; ind < defaultValuesVec.size(); ind++) {
            String columnValue = (String) defaultValuesVec.get(ind);
            // Only columns that have a default value are considered.
            if (columnValue != null) {
                String columnName = (String) columnVector.get(ind);
                // Every such column name must be a key in the selected map; the getter and setter
                // names are built from the mapped form field name, e.g. UDF_CHAR1 gives
                // getUdfName3 or getAssetudfName3.
                String methodName = populateAssetFormFields == true ? "get".concat(columnFormMappingForAssets.get(columnName)) : "get".concat(udfColumnFormMapping.get(columnName));
                Method udfMethod = UDFForm.class.getMethod(methodName, new Class[0]);
                String formValue = (String) udfMethod.invoke(udfForm, new Object[0]);
                // A form value that is already set, even an empty string, is never overwritten.
                if (formValue == null && dObject.containsTable(tableName)) {
                    Row udfRow = dObject.getRow(tableName);
                    Object currentValue = udfRow.get(columnName);
                    if (currentValue != null) {
                        methodName = populateAssetFormFields == true ? "set".concat(columnFormMappingForAssets.get(columnName)) : "set".concat(udfColumnFormMapping.get(columnName));
                        udfMethod = UDFForm.class.getMethod(methodName, new Class[]{String.class});
                        udfMethod.invoke(udfForm, new Object[]{currentValue.toString()});
                    }
                }
            }
        }
    }

    /**
     * Returns the ids of users who still have to see the agent upgrade message, reading the
     * ShowAgentUpgrade table when the cache has no entry.
     */
    public ArrayList getShowAgentUpgradeUserList() {
        ArrayList showAgentUpgradeUserList = new ArrayList();
        try {
            showAgentUpgradeUserList = (ArrayList) CacheUtil.getFromCache("AGENT_UPGRADE_SDADMINS");
            if (showAgentUpgradeUserList == null) {
                showAgentUpgradeUserList = new ArrayList();
                DataObject showAgentUpgradeDO = DataAccessUtil.getInstance().get("ShowAgentUpgrade", (Criteria) null);
                if ((showAgentUpgradeDO != null) && (showAgentUpgradeDO.containsTable("ShowAgentUpgrade"))) {
                    Iterator iter = showAgentUpgradeDO.getRows("ShowAgentUpgrade");
                    while (iter.hasNext()) {
                        Row row = (Row) iter.next();
                        showAgentUpgradeUserList.add(row.get("USER_ID"));
                    }
                }
                // Only a non-empty list is cached, so an empty table is queried again on every
                // call.
                if (showAgentUpgradeUserList != null && showAgentUpgradeUserList.size() > 0) {
                    ArrayList tableNames = new ArrayList();
                    tableNames.add("ShowAgentUpgrade");
                    // The cache entry is tied to the ShowAgentUpgrade table.
                    CacheManager.getCacheRepository().addToCache("AGENT_UPGRADE_SDADMINS", showAgentUpgradeUserList, tableNames);
                }
            }
            // With no users left, the shared message flag is turned off for everyone.
            if (showAgentUpgradeUserList == null || showAgentUpgradeUserList.size() < 1) {
                showAgentUpgradeMsg = false;
            }
        } catch (DataAccessException e) {
            // Errors are printed and not thrown; the caller then gets whatever list was built so
            // far.
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return showAgentUpgradeUserList;
    }

    /**
     * Deletes the current user's ShowAgentUpgrade row and drops the id from the list just read, so
     * the flag is cleared once the last user is removed.
     */
    public void hideAgentUpgradeMsgForCurrentUser() throws Exception {
        ArrayList al = getShowAgentUpgradeUserList();
        Long userId = ServiceDeskUtil.getInstance().getUserId();
        logger.log(Level.INFO, "Hide Agent Upgrade Msg for the user :" + userId);
        if ((userId != null) && al != null && al.contains(userId)) {
            Row row = new Row("ShowAgentUpgrade");
            row.set("USER_ID", userId);
            ResourcesUtil.getInstance().delete(row);
            al.remove(userId);
            if (al.size() == 0) {
                showAgentUpgradeMsg = false;
            }
        }
    }

    /**
     * The user id must not be null; the preference is stored as the string "false".
     */
    public void hideAgenthttpsMsgForCurrentUser() throws Exception {
        Long userId = ServiceDeskUtil.getInstance().getUserId();
        ServiceDeskUtil.getInstance().setUserPreference(userId.longValue(), "showHttpsModeMsg", new String("false"));
    }

    public Boolean isAgentUpMsgForCurrentUser() throws Exception {
        ArrayList al = getShowAgentUpgradeUserList();
        Long userId = ServiceDeskUtil.getInstance().getUserId();
        if ((userId != null) && al != null && al.contains(userId)) {
            return true;
        }
        return false;
    }

    /**
     * A missing preference means the message is not shown; only the exact value "true" shows it.
     */
    public Boolean displayHttpsModeMsgForCurrentUser() throws Exception {
        Long accountId = ServiceDeskUtil.getInstance().getUserId();
        String showHttpsModeMsg = ServiceDeskUtil.getInstance().getUserPreference(accountId.longValue(), "showHttpsModeMsg");
        logger.log(Level.INFO, "showHttpsModeMsg for user:" + showHttpsModeMsg);
        if (showHttpsModeMsg == null) {
            return false;
        } else {
            return "true".equals(showHttpsModeMsg);
        }
    }

    /**
     * Sets PROCESSORCOUNT on every ProcessorInfo row of the workstation to the number of those
     * rows; for example, 4 rows for a workstation all get 4.
     */
    public void updateProcessorCount(Long wsId) throws Exception {
        Criteria c = new Criteria(Column.getColumn("ProcessorInfo", "WORKSTATIONID"), wsId, QueryConstants.EQUAL);
        DataObject piDO = DataAccessUtil.getInstance().get("ProcessorInfo", c);
        Iterator itr = piDO.getRows("ProcessorInfo");
        int count = 0;
        while (itr.hasNext()) {
            logger.log(Level.INFO, "Log itrrrrrrr");
            itr.next();
            count++;
        }
        logger.log(Level.INFO, "Processorcount : " + count);

        UpdateQuery uq = new UpdateQueryImpl("ProcessorInfo");
        uq.setCriteria(c);
        uq.setUpdateColumn("PROCESSORCOUNT", Integer.valueOf(count));
        ResourcesUtil.getInstance().update(uq);
    }

    /**
     * Retains the old data when the corresponding attributes in the scan
     * give no data. For each table and column listed by AuditUtil as not to
     * be updated, an empty scanned value is replaced with the value stored
     * in the db; a table without scanned rows gets all its stored rows back.
     *
     * @param scanDO Data object representing the data received from scan
     * @param currDO Data object representing the old data available in db
     */
    public void keepPreviousData(DataObject scanDO, DataObject currDO) throws Exception {
        AuditUtil auObj = AuditUtil.getInstance();
        Hashtable copyIfNotScanHash = auObj.getNotUpdateColumns();
        Iterator itr = copyIfNotScanHash.keySet().iterator();
        // The workstation id comes from the stored SystemInfo row and serves as the lookup key
        // whenever a scanned row has no usable secondary key value.
        Object wsId = currDO.getValue("SystemInfo", "WORKSTATIONID", (Criteria) null);
        while (itr.hasNext()) {
            String tableName   = (String) itr.next();
            String[] colList   = (String[]) copyIfNotScanHash.get(tableName);
            int colListLen     = colList.length;
            Iterator rowItr    = scanDO.getRows(tableName);
            String secPkCol    = auObj.getSecPKColumn(tableName);

            if (rowItr.hasNext()) {
                while (rowItr.hasNext()) {
                    Row scanRow = (Row) rowItr.next();
                    // NetworkDnsInfo is always matched by WORKSTATIONID, even when AuditUtil names
                    // a secondary key column for it.
                    Object secPkVal = ((secPkCol != null) && !tableName.equals("NetworkDnsInfo")) ?  scanRow.get(secPkCol) : null;
                    int i = 0;
                    for (i = 0; i < colListLen; i++) {
                        String columnName  = colList[i];
                        Object scanVal     = scanRow.get(columnName);
                        String scanValStr  = (scanVal == null) ? null : scanVal.toString().trim();
                        boolean isUpdateScanDO = false;
                        // A scanned value counts as missing when it is null, or is empty or "-"
                        // after trimming; only missing values are replaced.
                        isUpdateScanDO = isUpdateScanDO || (scanValStr == null) || ("".equals(scanValStr)) || ("-".equals(scanValStr));
                        isUpdateScanDO = isUpdateScanDO || (columnName.equals("SPEED") && "0.0".equals(scanValStr));
                        isUpdateScanDO = isUpdateScanDO || (columnName.equals("NETWORK") && "0.0.0.0".equals(scanValStr));
                        if (isUpdateScanDO) {
                            Criteria tmpCri = null;
                            // A secondary key value that is empty or "-" cannot pick out the
                            // stored row, so the lookup falls back to the workstation id.
                            if ((secPkVal != null) && !("".equals(secPkVal.toString())) && !("-".equals(secPkVal.toString()))) {
                                tmpCri = new Criteria(Column.getColumn(tableName, secPkCol), secPkVal, QueryConstants.EQUAL, false);
                            } else {
                                tmpCri = new Criteria(Column.getColumn(tableName, "WORKSTATIONID"), wsId, QueryConstants.EQUAL, false);
                            }
                            Object currVal     = currDO.getValue(tableName, columnName, tmpCri);
                            // If no stored value is found, the scanned empty value stays as it is.
                            if (currVal != null) {
                                logger.log(Level.INFO, "The data " + columnName + " of " + tableName + " was not detected in scan , so keep the old value " + currVal);
                                scanRow.set(columnName, currVal);
                                scanDO.updateRow(scanRow);
                            }
                        }
                    }
                }
            } else {
                // A table with no scanned rows at all gets every stored row copied into the scan
                // data unchanged.
                logger.log(Level.INFO, "There was no data during scan in the table " + tableName + ", so retain the old values");
                rowItr = currDO.getRows(tableName);
                while (rowItr.hasNext()) {
                    Row currRow = (Row) rowItr.next();
                    scanDO.addRow(currRow);
                }
            }
        }
    }

    /**
     * Returns an empty list for a null type id or a type with no definitions.
     */
    public ArrayList getComponentIds(Long componentTypeId) throws Exception {
        ArrayList resList = new ArrayList();
        if (componentTypeId != null) {
            SelectQuery sq = new SelectQueryImpl(Table.getTable("ComponentDefinition"));
            sq.addSelectColumn(Column.getColumn("ComponentDefinition", "*"));
            sq.setCriteria(new Criteria(Column.getColumn("ComponentDefinition", "COMPONENTTYPEID"), componentTypeId, QueryConstants.EQUAL));
            DataObject cdDO = DataAccessUtil.getInstance().get(sq);
            Iterator itr = cdDO.getRows("ComponentDefinition");
            Row r = null;
            while (itr.hasNext()) {
                r = (Row) itr.next();
                Long componentId = (Long) r.get("COMPONENTID");
                resList.add(componentId);
            }
        }
        return resList;
    }

    /**
     * Removal runs from dependents up: resources of the type's components first, then the
     * component definitions, then the component type itself.
     */
    public void donotTrackAsAsset(Long compTypeId) throws Exception {

        ArrayList compIdList = getComponentIds(compTypeId);

        if (compIdList != null && compIdList.size() > 0) {
            Criteria c = new Criteria(Column.getColumn("Resources", "COMPONENTID"),
                    compIdList.toArray(), QueryConstants.IN);
            // The CIID of the matching resources is cleared before those resources are deleted.
            DBUtilities.getInstance().updateColumnStatus("Resources", "CIID", null, c);
            ResourcesUtil.getInstance().delete(c);
            ServiceDeskUtil.getInstance().populateSystemLog("Asset", "Asset",
                    "Deleted the assets, componentIds: " + compIdList,
                    "",
                    2,
                    3);


            Criteria c1 = new Criteria(Column.getColumn("ComponentDefinition", "COMPONENTID"),
                    compIdList.toArray(), QueryConstants.IN);

            ResourcesUtil.getInstance().delete(c1);
        }
        // The component type row is deleted even when it has no component definitions.
        if (compTypeId != null) {
            Criteria c2 = new Criteria(Column.getColumn("ComponentType", "COMPONENTTYPEID"),
                    compTypeId, QueryConstants.EQUAL);
            ResourcesUtil.getInstance().delete(c2);
        }
    }

    /**
     * With a workstation id, the existing NetworkInfo and ResourceLocation data is updated in the
     * db and null is returned; without one, the given data object is completed and added as a new
     * workstation.
     */
    public DataObject addOrUpdateFaieldWS(DataObject dObject, String wsName, Long wsId, Long siteId) throws Exception {
        Row niRow = new Row("NetworkInfo");
        String ipAddress = null;
        DataObject resDO = null;
        try {
            // Name resolution failure is logged and leaves ipAddress null, which skips the
            // NetworkInfo update for a known workstation.
            InetAddress inetAdd = InetAddress.getByName(wsName);
            ipAddress = inetAdd.getHostAddress();
            logger.log(Level.INFO, "ipaddress of the machine " + wsName + " is " + ipAddress);
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception occurred while getting the ipaddress of the machine " + wsName);
        }

        if (wsId != null) {

            if (ipAddress != null) {
                Criteria c = new Criteria(Column.getColumn("NetworkInfo", "WORKSTATIONID"),
                        wsId, QueryConstants.EQUAL);
                DataObject niDO = DataAccessUtil.getInstance().get("NetworkInfo", c);
                Long nwIdToUpdate = null;
                if (niDO.containsTable("NetworkInfo")) {
                    logger.log(Level.INFO, "Going to update the ipaddress in networkinfo table");
                    Iterator itr = niDO.getRows("NetworkInfo");
                    Row tmpRow = null;
                    Long tmpnwId = null;
                    String tmpIpAddress = null;
                    while (itr.hasNext()) {
                        tmpRow = (Row) itr.next();
                        tmpnwId = (Long) tmpRow.get("NETWORKID");
                        tmpIpAddress = (String) tmpRow.get("IPADDRESS");
                        // Only the first entry of a comma-separated IPADDRESS is compared; if any
                        // row already starts with the resolved address, nothing is updated.
                        if (tmpIpAddress != null && tmpIpAddress.split(",")[0].equals(ipAddress)) {
                            nwIdToUpdate = null;
                            break;
                        } else {
                            // Otherwise the first NetworkInfo row read is the one whose address is
                            // overwritten.
                            if (nwIdToUpdate == null) {
                                nwIdToUpdate = tmpnwId;
                            }
                        }
                    }
                    if (nwIdToUpdate != null) {
                        UpdateQuery uq = new UpdateQueryImpl("NetworkInfo");
                        uq.setCriteria(new Criteria(Column.getColumn("NetworkInfo", "NETWORKID"),
                                nwIdToUpdate, QueryConstants.EQUAL));
                        uq.setUpdateColumn("IPADDRESS", ipAddress);
                        logger.log(Level.INFO, "UpdateQuery is {0}", uq);
                        ResourcesUtil.getInstance().update(uq);
                        // Resources keeps its own copy of the addresses, so it is refreshed after
                        // every change to NetworkInfo.
                        copyIpAddressesToResources(wsId);
                    }
                } else {
                    logger.log(Level.INFO, "Going to add ipaddress for the machine " + wsName);
                    DataObject niDO1 = ResourcesUtil.getInstance().constructDataObject();
                    niRow.set("WORKSTATIONID", wsId);
                    niRow.set("IPADDRESS", ipAddress);
                    niDO1.addRow(niRow);
                    ResourcesUtil.getInstance().add(niDO1);
                    copyIpAddressesToResources(wsId);
                }
            }
            // The site is changed only for a resource without an owner.
            if (siteId != null && !isResourceHavingOwner(wsId)) {
                try {
                    ResourcesUtil.getInstance().getUserTransaction().begin();
                    DataObject res = DataAccessUtil.getInstance().get("ResourceLocation", new Criteria(Column.getColumn("ResourceLocation", "RESOURCEID"), wsId, QueryConstants.EQUAL));
                    // An existing location row has its region and site replaced; otherwise a new
                    // row is added with LOCATION "-".
                    if (res.containsTable("ResourceLocation") && !res.isEmpty()) {
                        Row resLoc = res.getRow("ResourceLocation");
                        resLoc.set("REGIONID", CommonAssetUtil.getInstance().getRegionID(siteId));
                        resLoc.set("SITEID", siteId);
                        res.updateRow(resLoc);
                        ResourcesUtil.getInstance().update(res);
                    } else {
                        Row resLoc = new Row("ResourceLocation");
                        resLoc.set("RESOURCEID", wsId);
                        resLoc.set("REGIONID", CommonAssetUtil.getInstance().getRegionID(siteId));
                        resLoc.set("SITEID", siteId);
                        resLoc.set("LOCATION", "-");
                        res.addRow(resLoc);
                        ResourcesUtil.getInstance().add(res);
                    }
                    // The CI linked to the resource through Resources.CIID gets the same site.
                    UpdateQuery uq = new UpdateQueryImpl("CI");
                    uq.setUpdateColumn("SITEID", siteId);
                    Long ciId = (Long)DBUtilities.getInstance().getResultObject("Resources", new Criteria(Column.getColumn("Resources", "RESOURCEID"), wsId, QueryConstants.EQUAL), "CIID");
                    uq.setCriteria(new Criteria(Column.getColumn("CI", "CIID"), ciId, QueryConstants.EQUAL));
                    ResourcesUtil.getInstance().update(uq);
                    ResourcesUtil.getInstance().getUserTransaction().commit();
                } catch (Exception e) {
                    throw e;
                } finally {
                    rollback();
                }
            }
        } else if (dObject != null) {
            // The data object must contain SystemInfo and Resources rows; a NetworkInfo row is
            // added only if none was supplied.
            if (!dObject.containsTable("NetworkInfo")) {
                if (ipAddress == null) {
                    // An unresolved name is stored as "-" in both NetworkInfo and
                    // Resources.IPADDRESSES.
                    ipAddress = "-";
                }
                niRow.set("IPADDRESS", ipAddress);
                Row siRow = dObject.getFirstRow("SystemInfo");
                niRow.set("WORKSTATIONID", siRow.get("WORKSTATIONID"));
                dObject.addRow(niRow);
                Row resourceRow = dObject.getFirstRow("Resources");
                resourceRow.set("IPADDRESSES", ipAddress);
                dObject.updateRow(resourceRow);
            }
            String siteIdStr = (siteId != null) ? (siteId + "") : null;
            resDO = addWorkstationInTransaction(dObject, siteIdStr);
        }
        return resDO;
    }

    /**
     * Same as the two-argument form with false as the second argument.
     */
    public Hashtable getSiteAssets(Criteria siteCrit) throws Exception {
        return getSiteAssets(siteCrit, Boolean.FALSE.booleanValue());
    }

}
