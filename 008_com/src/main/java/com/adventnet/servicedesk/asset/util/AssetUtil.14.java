package com.adventnet.servicedesk.asset.util;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.ServiceDeskException;
import com.adventnet.servicedesk.cmdb.util.CMDBUtil;
import com.adventnet.servicedesk.common.util.CommonAssetUtil;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.asset.util.AssetCostUtil;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class AssetUtil {

    /**
     * If workstationIds is non-null it is the only filter and userIds is ignored. The user filter
     * also keeps only ACTIVE portal users. With both null, every row of the base software query is
     * returned.
     */
    public DataObject getUsersOfSw(Long softwareId, Long[] workstationIds, Long[] userIds) throws Exception {
        SelectQuery sq = AssetSelectQueryUtil.getInstance().getSelectQueryForSW(softwareId);
        if (workstationIds != null) {
            Criteria cri = sq.getCriteria();
            if (cri != null) {
                // Adds to any criteria the base query already has instead of replacing them.
                cri = cri.and(Column.getColumn("SystemInfo", "WORKSTATIONID"), workstationIds, 8);
            } else {
                cri = new Criteria(Column.getColumn("SystemInfo", "WORKSTATIONID"), workstationIds, 8);
            }
            sq.setCriteria(cri);
        } else if (userIds != null) {
            Criteria cri = sq.getCriteria();
            if (cri != null) {
                cri = cri.and(Column.getColumn("PortalUsers", "CIID"), userIds, 8);
            } else {
                cri = new Criteria(Column.getColumn("PortalUsers", "CIID"), userIds, 8);
            }
            cri = cri.and(new Criteria(Column.getColumn("PortalUsers", "STATUS"), "ACTIVE", 0));
            sq.setCriteria(cri);
        }
        DataObject dObject = DataAccessUtil.getInstance().get(sq);
        logger.log(Level.FINE, "Software discovered in workstations : {0}", dObject);
        return dObject;
    }

    /**
     * Returns "" for null. Longer strings are cut to length chars plus "...", so the result can be
     * length + 3 chars long, for example ("Workstation", 4) gives "Work...". A negative length
     * makes substring throw.
     */
    public String trimTo(String str, int length) {
        if (str == null) {
            return "";
        }
        if (str.length() > length) {
            return str.substring(0, length) + "...";
        }
        return str;
    }

    public DataObject getSoftwareForWS(Long wsId) throws Exception {
        String tableName1 = "SoftwareInfo";
        String tableName2 = "WmiSWUsageInfo";
        String tableName3 = "SWInstallationKeyInfo";
        String tableName4 = "MaxUsedSwInfo";
        SelectQuery sq = new SelectQueryImpl(Table.getTable(tableName1));
        sq.addSelectColumn(Column.getColumn(tableName1, "*"));
        sq.addSelectColumn(Column.getColumn(tableName2, "*"));
        sq.addSelectColumn(Column.getColumn(tableName3, "*"));
        sq.addSelectColumn(Column.getColumn(tableName4, "*"));
        String[] baseColumns = {"SOFTWAREINFOID"};
        String[] referenceColumns = {"SOFTWAREINFOID"};
        Join j1 = new Join(tableName1, tableName2, baseColumns, referenceColumns, 1);
        sq.addJoin(j1);
        baseColumns = new String[]{"SOFTWAREINFOID"};
        Join j3 = new Join(tableName1, tableName3, baseColumns, baseColumns, 1);
        sq.addJoin(j3);
        baseColumns = new String[]{"SOFTWAREINFOID"};
        // MaxUsedSwInfo is joined through WmiSWUsageInfo, not through SoftwareInfo.
        Join j4 = new Join(tableName2, tableName4, baseColumns, baseColumns, 1);
        sq.addJoin(j4);
        Criteria c = new Criteria(Column.getColumn(tableName1, "WORKSTATIONID"), wsId, 0);
        sq.setCriteria(c);
        DataObject returnDO = DataAccessUtil.getInstance().get(sq);
        return returnDO;
    }

    /**
     * Returns null when resourceId is null, when no Resources row matches, or when that row has no
     * CIID. Otherwise it uses the first matching row.
     */
    public Long getCIIDForResourceId(Long resourceId) throws Exception {
        Long ciid = null;
        if (resourceId != null) {
            Criteria resourcesCriteria = new Criteria(Column.getColumn("Resources", "RESOURCEID"), resourceId, 0);
            DataObject resourcesDO = DataAccessUtil.getInstance().get("Resources", resourcesCriteria);
            if (resourcesDO.containsTable("Resources")) {
                Row resourceRow = resourcesDO.getFirstRow("Resources");
                ciid = (Long) resourceRow.get("CIID");
            }
        }
        return ciid;
    }

    private DataObject setWorkstationId(DataObject dObject, Object wsId, String excludeTable, boolean isFromScan) throws Exception {
        List hwTableNames = dObject.getTableNames();
        int tableSize = hwTableNames.size();
        for (int k = 0; k < tableSize; k++) {
            String hwTableName = (String) hwTableNames.get(k);
            // For a scan, VMInfo rows take the id as HOSTID instead of WORKSTATIONID. Without
            // isFromScan they fall through to the WORKSTATIONID branch.
            if (isFromScan && hwTableName.equals("VMInfo")) {
                dObject.set(hwTableName, "HOSTID", wsId);
                logger.log(Level.INFO, "DEBUG : hostid set before the update");
            } else if (!hwTableName.equals("SoftwareList") && !hwTableName.equals("WmiSWUsageInfo") && !hwTableName.equals("SWInstallationKeyInfo") && !hwTableName.equals("MaxUsedSwInfo") && !hwTableName.equals("Resource_Fields") && !hwTableName.equals("Workstation_Fields") && !hwTableName.equals("CI") && !hwTableName.equals("CIRelationships") && !hwTableName.equals("CIRelationshipsHierarchy")) {
                if (!hwTableName.equals(excludeTable) && (hwTableName.equals("ResourceStateHistory") || hwTableName.equals("ResourceCost") || hwTableName.equals("Resources") || hwTableName.equals("ResourceLocation") || hwTableName.equals("ResourceToCost"))) {
                    dObject.set(hwTableName, "RESOURCEID", wsId);
                } else if (isFromScan && hwTableName.equals("Resources")) {
                    dObject.set(hwTableName, "RESOURCEID", wsId);
                    Long ciid = getCIIDForResourceId((Long) wsId);
                    logger.log(Level.INFO, "Ciid ::" + ciid);
                    if (ciid != null) {
                        dObject.set(hwTableName, "CIID", ciid);
                    }
                } else if (!hwTableName.equals(excludeTable)) {
                    dObject.set(hwTableName, "WORKSTATIONID", wsId);
                }
            }
        }
        return dObject;
    }

    public void handleCopyWorkstation(Long wsId, int count, Long userId) throws Exception {
        DataObject dObject = this.getWorkstationInfo(wsId);
        logger.log(Level.FINE, "Workstation hardware details to be copied : {0}", dObject);
        // An empty result means the workstation no longer exists, so nothing is copied.
        if (dObject.isEmpty()) {
            ServiceDeskException se = new ServiceDeskException("Workstation details does not exist in the system. The workstation could be deleted");
            se.setErrorCode(ServiceDeskUtil.getInstance().getAdventNetErrorCode("ER_NO_DATA_EXISTS"));
            throw se;
        }
        String[] vmTablesArray = {"VMHosts", "VMInfo"};
        DataObject vmDO = getHWInfo(vmTablesArray, wsId);
        logger.log(Level.INFO, "DEBUG :vmDO {0}", vmDO);
        // VM host and VM info rows are merged in so they are copied along with the hardware
        // tables.
        if (!vmDO.isEmpty()) {
            dObject.merge(vmDO);
        }
        // Only the first ResourceOwner row is removed, so that owner is not attached to the
        // copies.
        if (dObject.containsTable("ResourceOwner")) {
            Row resourceOwnerRow = dObject.getFirstRow("ResourceOwner");
            dObject.deleteRow(resourceOwnerRow);
        }
        Row resourceRowToBeCopied = dObject.getFirstRow("Resources");
        String name = (String) resourceRowToBeCopied.get("RESOURCENAME");
        Long acdDate = (Long) resourceRowToBeCopied.get("ACQUISITIONDATE");
        Long warrentExpiry = (Long) resourceRowToBeCopied.get("WARRANTYEXPIRY");
        Long expiryDate = (Long) resourceRowToBeCopied.get("EXPIRYDATE");
        Long componentId = (Long) resourceRowToBeCopied.get("COMPONENTID");
        String assetTag = (String) resourceRowToBeCopied.get("ASSETTAG");
        String serialNo = (String) resourceRowToBeCopied.get("SERIALNO");
        Long purchaseLotId = (Long) resourceRowToBeCopied.get("PURCHASELOTID");
        Long vendorId = (Long) resourceRowToBeCopied.get("VENDORID");
        Boolean isDepreciationConfigured = (Boolean) resourceRowToBeCopied.get("ISDEPRECIATIONCONFIGURED");
        String ipAddresses = (String) resourceRowToBeCopied.get("IPADDRESSES");
        Long chassisNo = (Long) resourceRowToBeCopied.get("CHASSISTYPEID");
        Long inStoreStateId = CommonAssetUtil.getInstance().getAssetStateId("In Store");
        Long siteId = null;
        if (dObject.containsTable("ResourceLocation")) {
            siteId = (Long) dObject.getFirstRow("ResourceLocation").get("SITEID");
        }
        Long ciId = (Long) resourceRowToBeCopied.get("CIID");
        DataObject ciDO = CMDBUtil.getInstance().getCIDetailsDo(ciId);
        DataObject ciTypeDO = null;
        if (ciDO.containsTable("CIType")) {
            Row ciTypeRow = ciDO.getFirstRow("CIType");
            Long ciTypeId = (Long) ciTypeRow.get("TYPEID");
            ciTypeDO = CMDBUtil.getInstance().getParentCITypesDO(ciTypeId, null);
        }
        // Only the Purchase Cost entry of the source is carried over. Copies get it dated now,
        // with TOTALCOST equal to that price.
        Long costFactorId = CommonAssetUtil.getInstance().getCostFactorId("Purchase Cost");
        Criteria criteria_costFactor = new Criteria(Column.getColumn("ResourceCost", "RESOURCECOSTFACTORID"), costFactorId, 0);
        criteria_costFactor = criteria_costFactor.and(new Criteria(Column.getColumn("ResourceCost", "RESOURCEID"), wsId, 0));
        DataObject costFactorDO = DataAccessUtil.getInstance().get("ResourceCost", criteria_costFactor);
        Double price = null;
        if (costFactorDO.containsTable("ResourceCost")) {
            Row resourceCostRow = costFactorDO.getFirstRow("ResourceCost");
            price = (Double) resourceCostRow.get("COST");
        }
        DataObject assetAdditonal = DataAccessUtil.getInstance().get("Resource_Fields", new Criteria(Column.getColumn("Resource_Fields", "RESOURCEID"), wsId, 0));
        DataObject wsAdditonal = DataAccessUtil.getInstance().get("Workstation_Fields", new Criteria(Column.getColumn("Workstation_Fields", "WORKSTATIONID"), wsId, 0));
        // Number of UDF_CHAR, UDF_LONG and UDF_DATE columns copied: 24/10/10, or 12/4/4 in an
        // asset build. For example, UDF_CHAR1..UDF_CHAR24.
        int char_add_fields = 24;
        int num_add_fileds = 10;
        int date_add_fileds = 10;
        if (ServiceDeskUtil.getInstance().isAssetBuild()) {
            char_add_fields = 12;
            num_add_fileds = 4;
            date_add_fileds = 4;
        }
        Long ciTypeId = CMDBUtil.getInstance().getCITypeId((Long) resourceRowToBeCopied.get("CIID"));
        // Depreciation info of the source is read once and reused for every copy.
        DataObject resourceDO = new DepreciationUtil().getResourceDepreciationInfo(wsId);
        // A count of zero or less makes no copies, but the reads above still run.
        for (int i = 0; i < count; i++) {
            Long ciID = null;
            DataObject toAddDo = ResourcesUtil.getInstance().constructDataObject();
            Row resourceRow = new Row("Resources");
            // Gives, for example, "Copy of PC1-42" when the source is PC1 and
            // getAllWorkstationCount returns 42. The same expression is evaluated again for the
            // SystemInfo name.
            String wsName = "Copy of " + name + "-" + this.getAllWorkstationCount();
            resourceRow.set("RESOURCENAME", wsName);
            resourceRow.set("ACQUISITIONDATE", acdDate);
            resourceRow.set("WARRANTYEXPIRY", warrentExpiry);
            resourceRow.set("EXPIRYDATE", expiryDate);
            resourceRow.set("COMPONENTID", componentId);
            resourceRow.set("ASSETTAG", assetTag);
            resourceRow.set("SERIALNO", serialNo);
            resourceRow.set("PURCHASELOTID", purchaseLotId);
            resourceRow.set("VENDORID", vendorId);
            resourceRow.set("IPADDRESSES", ipAddresses);
            resourceRow.set("CHASSISTYPEID", chassisNo);
            resourceRow.set("RESOURCESTATEID", CommonAssetUtil.getInstance().getAssetStateId("In Store"));
            toAddDo.addRow(resourceRow);
            if (assetAdditonal.containsTable("Resource_Fields")) {
                Row dataRow = assetAdditonal.getFirstRow("Resource_Fields");
                Row assetAdditionalRow = new Row("Resource_Fields");
                // All child rows take RESOURCEID from the new Resources row, so every row of one
                // copy refers to the same new resource.
                assetAdditionalRow.set("RESOURCEID", resourceRow.get("RESOURCEID"));
                String udfChar = "UDF_CHAR";
                for (int j = 1; j <= char_add_fields; ++j) {
                    assetAdditionalRow.set(udfChar + j, dataRow.get(udfChar + j));
                }
                String udfLong = "UDF_LONG";
                for (int j = 1; j <= num_add_fileds; ++j) {
                    assetAdditionalRow.set(udfLong + j, dataRow.get(udfLong + j));
                }
                String udfDate = "UDF_DATE";
                for (int j = 1; j <= date_add_fileds; ++j) {
                    assetAdditionalRow.set(udfDate + j, dataRow.get(udfDate + j));
                }
                toAddDo.addRow(assetAdditionalRow);
            }
            if (wsAdditonal.containsTable("Workstation_Fields")) {
                Row dataRow = wsAdditonal.getFirstRow("Workstation_Fields");
                Row assetAdditionalRow = new Row("Workstation_Fields");
                assetAdditionalRow.set("WORKSTATIONID", resourceRow.get("RESOURCEID"));
                String udfChar = "UDF_CHAR";
                for (int j = 1; j <= char_add_fields; ++j) {
                    assetAdditionalRow.set(udfChar + j, dataRow.get(udfChar + j));
                }
                String udfLong = "UDF_LONG";
                for (int j = 1; j <= num_add_fileds; ++j) {
                    assetAdditionalRow.set(udfLong + j, dataRow.get(udfLong + j));
                }
                String udfDate = "UDF_DATE";
                for (int j = 1; j <= date_add_fileds; ++j) {
                    assetAdditionalRow.set(udfDate + j, dataRow.get(udfDate + j));
                }
                toAddDo.addRow(assetAdditionalRow);
            }
            if (price != null) {
                Row resourceCostRow = new Row("ResourceCost");
                resourceCostRow.set("RESOURCEID", resourceRow.get("RESOURCEID"));
                resourceCostRow.set("RESOURCECOSTFACTORID", costFactorId);
                resourceCostRow.set("COST", price);
                resourceCostRow.set("DATE", new Long(System.currentTimeMillis()));
                toAddDo.addRow(resourceCostRow);
                Row resourceToCostRow = new Row("ResourceToCost");
                resourceToCostRow.set("RESOURCEID", resourceRow.get("RESOURCEID"));
                resourceToCostRow.set("PURCHASECOST", price);
                resourceToCostRow.set("CURRENTCOST", AssetCostUtil.getInstance().getAssetCostsAsHashMap(wsId).get("CurrentCost"));
                resourceToCostRow.set("OPERATIONALCOST", null);
                resourceToCostRow.set("TOTALCOST", price);
                toAddDo.addRow(resourceToCostRow);
            }
            Row resStateHisRow = new Row("ResourceStateHistory");
            resStateHisRow.set("RESOURCEID", resourceRow.get("RESOURCEID"));
            resStateHisRow.set("RESOURCESTATEID", inStoreStateId);
            resStateHisRow.set("STARTTIME", new Long(System.currentTimeMillis()));
            resStateHisRow.set("USERID", userId);
            toAddDo.addRow(resStateHisRow);
            List tableNames = dObject.getTableNames();
            int tableLength = tableNames.size();
            for (int j = 0; j < tableLength; ++j) {
                String tableName = (String) tableNames.get(j);
                // Resources is built above, and the other listed tables are never copied.
                if (!tableName.equals("Resources") && !tableName.equals("Barcodes") && !tableName.equals("ChassisTypes") && !tableName.equals("ComputerGroups") && !tableName.equals("ComponentDefinition") && !tableName.equals("ComponentDefinitionComputer")) {
                    Iterator iterator = dObject.getRows(tableName);
                    while (iterator.hasNext()) {
                        Row newRow = new Row(tableName);
                        Row row = (Row) iterator.next();
                        logger.log(Level.FINE, "Row details : {0}", row);
                        List columns = row.getColumns();
                        int count1 = columns.size();
                        List pkColumns = row.getPKColumns();
                        for (int k = 0; k < count1; ++k) {
                            String colName = (String) columns.get(k);
                            // Primary key columns are left unset so the copy gets new keys instead
                            // of the source's.
                            if (!pkColumns.contains(colName)) {
                                Object obj = row.get(colName);
                                if (tableName.equals("SystemInfo") && colName.equals("WORKSTATIONNAME")) {
                                    obj = "Copy of " + name + "-" + this.getAllWorkstationCount();
                                }
                                // Columns that identify the original machine are not copied
                                boolean isEscapeColumn = (tableName.equals("SystemInfo") && colName.equals("AGENTID")) || (tableName.equals("SystemInfo") && colName.equals("SERVICETAG")) || (tableName.equals("NetworkInfo") && colName.equals("MACADDRESS"));
                                boolean isCopyColumn = !isEscapeColumn;
                                if (isCopyColumn) {
                                    newRow.set(colName, obj);
                                }
                            }
                        }
                        if (tableName.equals("SystemInfo")) {
                            newRow.set("WORKSTATIONID", resourceRow.get("RESOURCEID"));
                        }
                        logger.log(Level.FINE, "Copied row : {0}", newRow);
                        toAddDo.addRow(newRow);
                    }
                }
            }
            Row sysRow = toAddDo.getFirstRow("SystemInfo");
            Object wsIdObj = sysRow.get("WORKSTATIONID");
            logger.log(Level.FINE, "Hardware copied dataobject : {0}", toAddDo);
            DataObject swDo = getSoftwareForWS(wsId);
            logger.log(Level.FINE, "Workstation software details to be copied : {0}", swDo);
            Iterator iterator = swDo.getRows("SoftwareInfo");
            while (iterator.hasNext()) {
                Row row = (Row) iterator.next();
                Row swRow = new Row("SoftwareInfo");
                List pkColumns = row.getPKColumns();
                List columns = row.getColumns();
                for (int m = 0; m < columns.size(); ++m) {
                    String colName = (String) columns.get(m);
                    // LICENSEID is left out, so the copied software rows carry no license of their
                    // own.
                    if (!pkColumns.contains(colName) && !colName.equalsIgnoreCase("LICENSEID")) {
                        swRow.set(colName, row.get(colName));
                    }
                }
                toAddDo.addRow(swRow);
            }
            // wsIdObj is the new resource's RESOURCEID, copied into SystemInfo earlier. SystemInfo
            // is excluded because it already holds that value, and every other copied row is
            // pointed at it. This relies on the source having a SystemInfo row.
            this.setWorkstationId(toAddDo, wsIdObj, "SystemInfo", false);
            // Rows reading RESOURCEID or CIID after this point see the values filled in here. That
            // is why the depreciation row is built only after this call.
            toAddDo = DataAccessUtil.getInstance().fillGeneratedValues(toAddDo);
            // ISDEPRECIATIONCONFIGURED is set on the copy only here. It is left unset when the
            // source has no depreciation.
            if (isDepreciationConfigured) {
                if (resourceDO.containsTable("ResourceDepreciation")) {
                    Row depDetailRow = resourceDO.getFirstRow("DepreciationDetails");
                    Row resDepRowNew = new Row("ResourceDepreciation");
                    resDepRowNew.set("RESOURCEID", resourceRow.get("RESOURCEID"));
                    resDepRowNew.set("DEPRECIATIONID", depDetailRow.get("DEPRECIATIONID"));
                    toAddDo.addRow(resDepRowNew);
                }
                resourceRow = toAddDo.getFirstRow("Resources");
                resourceRow.set("ISDEPRECIATIONCONFIGURED", Boolean.valueOf(true));
                toAddDo.updateRow(resourceRow);
            }
            logger.log(Level.FINE, "Copied workstation details Before CI addition: {0}", toAddDo);
            this.handleCIInfo("add", toAddDo, null, null, null, ciTypeId, siteId != null ? siteId.toString() : null);
            logger.log(Level.FINE, "Copied workstation details After CI Addition: {0}", toAddDo);
            // The copy's CIID is read only after handleCIInfo, so the CI type rows below are
            // matched against the new CI, not the source's.
            Row toAddResourceRow = toAddDo.getFirstRow("Resources");
            Object toAddCIID = toAddResourceRow.get("CIID");
            // For each table of the source CI type and its parent types, copies the source CI's
            // non-key columns onto the copy's row with the same CIID. Tables missing from either
            // side are skipped.
            if (!ciTypeDO.isEmpty()) {
                List tableNames_ciType = ciTypeDO.getTableNames();
                int tableLength_ciType = tableNames_ciType.size();
                for (int j = 0; j < tableLength_ciType; ++j) {
                    String tableName_ciType = (String) tableNames_ciType.get(j);
                    Iterator iterator_ciType = ciTypeDO.getRows(tableName_ciType);
                    while (iterator_ciType.hasNext()) {
                        Row ciTypeRow = (Row) iterator_ciType.next();
                        String tableName = (String) ciTypeRow.get("TABLENAME");
                        if (ciDO.containsTable(tableName)) {
                            Row tableRow = ciDO.getFirstRow(tableName);
                            if (toAddDo.containsTable(tableName)) {
                                Criteria toAddCriteria = new Criteria(new Column(tableName, "CIID"), toAddCIID, 0);
                                Row toAddRow = toAddDo.getRow(tableName, toAddCriteria);
                                List columns = tableRow.getColumns();
                                int count1 = columns.size();
                                List pkColumns = tableRow.getPKColumns();
                                for (int k = 0; k < count1; ++k) {
                                    String colName = (String) columns.get(k);
                                    if (!pkColumns.contains(colName)) {
                                        Object obj = tableRow.get(colName);
                                        toAddRow.set(colName, obj);
                                    }
                                }
                                toAddDo.updateRow(toAddRow);
                            }
                        }
                    }
                }
            }
            // Each copy is committed in its own transaction. If copy i fails, only that copy is
            // rolled back and the earlier copies stay in place.
            try {
                ResourcesUtil.getInstance().getUserTransaction().begin();
                if (isDepreciationConfigured) {
                    this.addWorkstation(toAddDo, null, Boolean.valueOf(true));
                } else {
                    this.addWorkstation(toAddDo, null, Boolean.valueOf(false));
                }
                ResourcesUtil.getInstance().getUserTransaction().commit();
            } catch (Exception e) {
                AssetUtil.rollback();
                throw e;
            }
        }
    }

    /**
     * Deletes in batches of count. For example, 250 ids with count 100 give batches of 100, 100
     * and 50. With count zero or less, size never equals count, so everything goes in one final
     * batch. An empty list deletes nothing.
     */
    public void deleteSoftwareForWsByCount(List swIdList, int count) throws Exception {
        if (swIdList.size() > 0) {
            ArrayList tempSWInfoIds = new ArrayList();
            for (int i = 0; i < swIdList.size(); ++i) {
                tempSWInfoIds.add((Long) swIdList.get(i));
                if (tempSWInfoIds.size() == count) {
                    this.deleteInstalledCount(tempSWInfoIds);
                    tempSWInfoIds.clear();
                }
            }
            if (tempSWInfoIds.size() > 0) {
                this.deleteInstalledCount(tempSWInfoIds);
            }
        }
    }

    public void deleteSoftwareForWs(Long wsId, List swIdList) throws Exception {
        Long ciId = CMDBUtil.getInstance().getConfigurationItemID(wsId);
        ArrayList array = new ArrayList(swIdList);
        // The history entry is written before the rows are deleted, from a copy of the id list.
        CMDBUtil.getInstance().handleAddDeleteCIhistory(null, null, ciId, "SoftwareList", 3, null, array, null);
        this.deleteSoftwareForWsByCount(swIdList, 100);
    }

    private static Logger logger;
}
