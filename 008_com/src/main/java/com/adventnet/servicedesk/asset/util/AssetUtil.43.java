package com.adventnet.servicedesk.asset.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.ServiceDeskException;
import com.adventnet.servicedesk.asset.discovery.NodeDiscovery;
import com.adventnet.servicedesk.cmdb.util.CMDBUtil;
import com.adventnet.servicedesk.common.util.CommonAssetUtil;
import com.adventnet.servicedesk.util.CacheUtil;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.SDPAPIException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Asset helpers: component-type lookups, part-number pick lists, IP and comma-separated column
 * filling, and copying an asset into new resources.
 */
public class AssetUtil {
    private DBUtilities dbUtils;
    private static Logger logger;

    /**
     * Returns null without touching the cache when no edited name exists for the Software product
     * type.
     */
    public Long getSoftwareComponentTypeId() throws Exception {
        String editedSoftwareName = this.getEditedProductType("Software");
        if (editedSoftwareName == null) {
            return null;
        }
        // The id is cached under a fixed key and registered against the InternalComponentType
        // table.
        Long swComponentTypeID = (Long)CacheUtil.getFromCache("SOFTWARE_COMPONENTTYPE_ID");
        if (swComponentTypeID == null) {
            // The reversed map is keyed by component type name, so the edited Software name finds
            // its id.
            Map assetCompMap = ServiceDeskUtil.getInstance().reverseMap(this.getAllComponentType());
            swComponentTypeID = (Long)assetCompMap.get(editedSoftwareName);
            ArrayList<String> tableNames = new ArrayList<String>();
            tableNames.add("InternalComponentType");
            CacheUtil.addToCache("SOFTWARE_COMPONENTTYPE_ID", swComponentTypeID, tableNames);
        }
        return swComponentTypeID;
    }

    public void updateCItoWorkstationIfRequired(Long resId, Long componentDefId) throws Exception {
        if (resId == null || componentDefId == null) {
            return;
        }
        Long componentTypeId = this.getComponentTypeId(componentDefId);
        Long currentCITypeId = CMDBUtil.getInstance().getCITypeIdForResource(resId);
        SelectQuery networkDevicesSQL = AssetSelectQueryUtil.getInstance().getNetworkDevicesSelectQuery(null, resId, currentCITypeId);
        DataObject assetDO = DataAccessUtil.getInstance().get(networkDevicesSQL);
        Row prevComponentDefRow = assetDO.getFirstRow("ComponentDefinition");
        Long prevComponentDefId = (Long)prevComponentDefRow.get("COMPONENTID");
        String componentType = getInstance().getComponentTypeByName(componentTypeId);
        Long ciTypeId = CMDBUtil.getInstance().getCITypeId(componentType);
        String oldComponentType = getInstance().getComponentType(prevComponentDefId);
        // The definition is switched only when it differs and the previous type is neither the
        // edited Workstation nor the edited Server type.
        if (!prevComponentDefId.equals(componentDefId) && !oldComponentType.equals(getInstance().getEditedProductType("Workstation")) && !oldComponentType.equals(getInstance().getEditedProductType("Server"))) {
            CMDBUtil.getInstance().updateComponentId(assetDO, componentDefId, prevComponentDefId, ciTypeId);
            logger.log(Level.INFO, "Asset with same name but different CI type found. Updating CI type for CI with resource Id" + resId);
            ResourcesUtil.getInstance().update(assetDO);
        }
    }

    public Long getWorkstationIdForUuid(String instanceUuid, Long hostId) throws Exception {
        Long wsId = null;
        // A blank or "-" uuid counts as absent, and the method returns null without querying.
        if (instanceUuid != null && !"".equals(instanceUuid.trim()) && !"-".equals(instanceUuid.trim())) {
            Criteria cr = new Criteria(Column.getColumn("VMInfo", "INSTANCEUUID"), (Object)instanceUuid, 0, false);
            cr = cr.and(new Criteria(Column.getColumn("VMInfo", "HOSTID"), (Object)hostId, 0));
            wsId = (Long)this.dbUtils.getResultObject("VMInfo", cr, "WORKSTATIONID");
        }
        return wsId;
    }

    public LinkedHashMap getAllPartNoToSelect(Long vendorId, String category, Long componentTypeId, Integer rowCount, String serachedPartNo, int pagesToSkip) throws Exception {
        // Insertion order keeps the PARTNO sort order of the query for the caller.
        LinkedHashMap<Long, String> hashmap = new LinkedHashMap<Long, String>();
        // Only "Services" and "Assets" are handled. A null or other category returns an empty map.
        if (category != null && "Services".equals(category)) {
            SelectQueryImpl sql = new SelectQueryImpl(new Table("ServiceVendor"));
            Join serviceInfoJoin = new Join("ServiceVendor", "ServiceInfo", new String[]{"SERVICEINFOID"}, new String[]{"SERVICEINFOID"}, 1);
            sql.addJoin(serviceInfoJoin);
            sql.addSelectColumn(new Column("ServiceVendor", "*"));
            sql.addSelectColumn(new Column("ServiceInfo", "*"));
            Criteria criteria = new Criteria(Column.getColumn("ServiceVendor", "VENDORID"), (Object)vendorId, 0);
            criteria = criteria.and(new Criteria(Column.getColumn("ServiceInfo", "ISDELETED"), (Object)Boolean.FALSE, 0));
            // Part numbers that are null, empty or "-" are never offered.
            criteria = criteria.and(new Criteria(new Column("ServiceInfo", "PARTNO"), null, 1));
            criteria = criteria.and(new Criteria(new Column("ServiceInfo", "PARTNO"), (Object)"", 1));
            criteria = criteria.and(new Criteria(new Column("ServiceInfo", "PARTNO"), (Object)"-", 1));
            if (serachedPartNo != null && !"".equals(serachedPartNo)) {
                // The "*" on both sides matches the searched text anywhere in the part number.
                criteria = criteria.and(new Criteria(Column.getColumn("ServiceInfo", "PARTNO"), (Object)("*" + serachedPartNo + "*"), 2, false));
            }
            sql.setCriteria(criteria);
            if (rowCount != null) {
                // The range start is 1-based. With rowCount 25 and pagesToSkip 2, rows 51 to 75
                // are returned.
                Range range = new Range(pagesToSkip * rowCount + 1, rowCount.intValue());
                sql.setRange(range);
            }
            sql.addSortColumn(new SortColumn(Column.getColumn("ServiceInfo", "PARTNO"), true));
            DataObject serviceDO = DataAccessUtil.getInstance().get(sql);
            Iterator iterator = serviceDO.getRows("ServiceInfo");
            while (iterator.hasNext()) {
                Row row = (Row)iterator.next();
                hashmap.put((Long)row.get("SERVICEINFOID"), (String)row.get("PARTNO"));
            }
        } else if (category != null && "Assets".equals(category)) {
            SelectQueryImpl sql = new SelectQueryImpl(new Table("ComponentVendor"));
            Join componentDefJoin = new Join("ComponentVendor", "ComponentDefinition", new String[]{"COMPONENTID"}, new String[]{"COMPONENTID"}, 1);
            sql.addJoin(componentDefJoin);
            Criteria criteria = new Criteria(new Column("ComponentVendor", "VENDORID"), (Object)vendorId, 0);
            criteria = criteria.and(new Criteria(new Column("ComponentDefinition", "PARTNO"), null, 1));
            criteria = criteria.and(new Criteria(new Column("ComponentDefinition", "PARTNO"), (Object)"", 1));
            criteria = criteria.and(new Criteria(new Column("ComponentDefinition", "PARTNO"), (Object)"-", 1));
            // A componentTypeId of -1 means no type filter.
            if (componentTypeId != null && componentTypeId != -1L) {
                criteria = criteria.and(new Criteria(new Column("ComponentDefinition", "COMPONENTTYPEID"), (Object)componentTypeId, 0));
            }
            if (serachedPartNo != null && !"".equals(serachedPartNo)) {
                criteria = criteria.and(new Criteria(Column.getColumn("ComponentDefinition", "PARTNO"), (Object)("*" + serachedPartNo + "*"), 2, false));
            }
            sql.setCriteria(criteria);
            sql.addSelectColumn(new Column("ComponentVendor", "*"));
            sql.addSelectColumn(new Column("ComponentDefinition", "*"));
            sql.addSortColumn(new SortColumn(Column.getColumn("ComponentDefinition", "PARTNO"), true));
            if (rowCount != null) {
                // Same 1-based paging as the Services branch: pagesToSkip * rowCount + 1.
                Range range = new Range(pagesToSkip * rowCount + 1, rowCount.intValue());
                sql.setRange(range);
            }
            DataObject dataobject = DataAccessUtil.getInstance().get(sql);
            Iterator iterator = dataobject.getRows("ComponentDefinition");
            while (iterator.hasNext()) {
                Row row = (Row)iterator.next();
                hashmap.put((Long)row.get("COMPONENTID"), (String)row.get("PARTNO"));
            }
        }
        return hashmap;
    }

    /**
     * Rebuilds Resources.IPADDRESSES from the NetworkInfo rows of the resource and saves it. With
     * no NetworkInfo rows the column becomes "".
     */
    public void copyIpAddressesToResources(Long resourceId) throws Exception {
        DataObject dataObject = DataAccessUtil.getInstance().get(Arrays.asList("Resources", "NetworkInfo"), new Criteria(Column.getColumn("Resources", "RESOURCEID"), (Object)resourceId, 0));
        Row row = dataObject.getRow("Resources");
        String ipAddresses = "";
        Iterator<Row> nwInfoItr = dataObject.getRows("NetworkInfo", row);
        while (nwInfoItr.hasNext()) {
            String ipAddress = (String)nwInfoItr.next().get("IPADDRESS");
            // Addresses equal to "-" after trimming are left out.
            if ("-".equals(ipAddress.trim())) continue;
            ipAddresses = ipAddresses + ipAddress;
            // The comma is added whenever another NetworkInfo row follows, before that row is
            // checked.
            if (!nwInfoItr.hasNext()) continue;
            ipAddresses = ipAddresses + ",";
        }
        row.set("IPADDRESSES", (Object)ipAddresses);
        dataObject.updateRow(row);
        DataAccessUtil.getInstance().update(dataObject);
    }

    /**
     * Joins the non-null, non-empty values with commas into the given column. {"a", "", "b"} gives
     * "a,b", and a null or all-empty array gives "". Only the row in the data object is updated,
     * not the database.
     */
    public void assignValuesInCommaSeparated(DataObject dataObject, Row row, String columnName, String[] values) throws Exception {
        String commaSeparatedString = "";
        if (values != null) {
            for (int i = 0; i < values.length; ++i) {
                if (values[i] == null || "".equals(values[i])) continue;
                commaSeparatedString = commaSeparatedString + values[i] + ",";
            }
            if (!"".equals(commaSeparatedString)) {
                // Drops the trailing comma left by the loop.
                commaSeparatedString = commaSeparatedString.substring(0, commaSeparatedString.length() - 1);
            }
        }
        row.set(columnName, (Object)commaSeparatedString);
        dataObject.updateRow(row);
    }

    /**
     * Returns the RESOURCEID of the first mapping for the app id and scan type, or null when none
     * exists.
     */
    public Long getResourceIdForOtherAppId(Long otherAppId, Long scanTypeId) throws Exception {
        Long resId = null;
        SelectQuery resQuery = new SelectQueryImpl(Table.getTable("Resources_OtherAppsMap"));
        resQuery.addSelectColumn(new Column("Resources_OtherAppsMap", "MAPPINGID"));
        resQuery.addSelectColumn(new Column("Resources_OtherAppsMap", "RESOURCEID"));
        resQuery.addSelectColumn(new Column("Resources_OtherAppsMap", "OTHERAPPID"));
        Criteria c = new Criteria(Column.getColumn("Resources_OtherAppsMap", "OTHERAPPID"), (Object)otherAppId, 0);
        c = c.and(new Criteria(Column.getColumn("Resources_OtherAppsMap", "SCANTYPE"), (Object)scanTypeId, 0));
        resQuery.setCriteria(c);
        DataObject resMap = DataAccessUtil.getInstance().get(resQuery);
        if (!resMap.isEmpty()) {
            Row mappingRow = resMap.getFirstRow("Resources_OtherAppsMap");
            resId = (Long)mappingRow.get("RESOURCEID");
        }
        return resId;
    }

    /**
     * An asset counts as coming from DC when it has an other-app id for "DC Agent".
     */
    public Boolean isAssetFromDC(Long resourceId) throws Exception {
        if (NodeDiscovery.getInstance().getOtherAppIdForAsset(resourceId, "DC Agent") != null) {
            return Boolean.TRUE;
        }
        return Boolean.FALSE;
    }

    /**
     * Creates count copies of the asset. Each copy is "In Store", carries the first Purchase Cost,
     * the cost summary, the user-defined fields and the CI type attributes, and gets its own CI
     * when the source has a CI type.
     */
    public void copyAsset(Long assetId, int count, Long userId, APIRequest apiRequest) throws SDPAPIException {
        try {
            DataObject assetDO = this.getAssetDataObjectToCopy(new Long(assetId));
            String assetName = "";
            // No Resources row means the asset id matched nothing.
            if (!assetDO.containsTable("Resources")) {
                throw new SDPAPIException("", 4001);
            }
            Row assetRow = assetDO.getFirstRow("Resources");
            Row switchRow = null;
            Row printerRow = null;
            Row routerRow = null;
            Row networkRow = null;
            // The CI type and its attribute rows are read once and reused for every copy.
            Long ciTypeId = CMDBUtil.getInstance().getCITypeId((Long)assetRow.get("CIID"));
            DataObject ciTypeDO = CMDBUtil.getInstance().getCITypesAttributesDO((Long)assetRow.get("CIID"), ciTypeId);
            if (assetDO.containsTable("NetworkInfo")) {
                networkRow = assetDO.getFirstRow("NetworkInfo");
            }
            Long componentId = (Long)assetRow.get("COMPONENTID");
            assetName = (String)assetRow.get("RESOURCENAME");
            boolean isITResource = AssetUtil.getInstance().isITResource(new Long(componentId));
            for (int i = 0; i < count; ++i) {
                Row assetRowNew = new Row("Resources");
                DataObject tempDO = ResourcesUtil.getInstance().constructDataObject();
                logger.log(Level.FINE, "DO before fetching generated values : {0}", tempDO);
                tempDO.addRow(assetRowNew);
                // Generated values are fetched first because the new RESOURCEID goes into the name
                // and into every child row. For id 301 and source "PC1" the name becomes "Copy of
                // PC1-301".
                tempDO = DataAccessUtil.getInstance().fillGeneratedValues(tempDO);
                logger.log(Level.FINE, "DO after fetching generated values : {0}", tempDO);
                assetRowNew = tempDO.getFirstRow("Resources");
                Long newAssetId = (Long)assetRowNew.get("RESOURCEID");
                String name = "Copy of " + assetName + "-" + newAssetId;
                assetRowNew.set("RESOURCENAME", (Object)name);
                assetRowNew.set("ASSETTAG", assetRow.get("ASSETTAG"));
                assetRowNew.set("SERIALNO", assetRow.get("SERIALNO"));
                assetRowNew.set("ACQUISITIONDATE", assetRow.get("ACQUISITIONDATE"));
                assetRowNew.set("EXPIRYDATE", assetRow.get("EXPIRYDATE"));
                assetRowNew.set("WARRANTYEXPIRY", assetRow.get("WARRANTYEXPIRY"));
                assetRowNew.set("VENDORID", assetRow.get("VENDORID"));
                assetRowNew.set("COMPONENTID", assetRow.get("COMPONENTID"));
                // Every copy starts "In Store" whatever the state of the source.
                assetRowNew.set("RESOURCESTATEID", CommonAssetUtil.getInstance().getAssetStateId("In Store"));
                tempDO.updateRow(assetRowNew);
                Long ciID = null;
                // No CI is created when the source has no CI type, and ciID then stays null for
                // the attribute rows below.
                if (ciTypeId != null) {
                    Row newCIRow = new Row("CI");
                    newCIRow.set("CINAME", (Object)name);
                    newCIRow.set("CITYPEID", (Object)ciTypeId);
                    tempDO.addRow(newCIRow);
                    // Generated values are fetched a second time to obtain the new CIID.
                    tempDO = DataAccessUtil.getInstance().fillGeneratedValues(tempDO);
                    ciID = (Long)tempDO.getFirstValue("CI", "CIID");
                    assetRowNew.set("CIID", (Object)ciID);
                }
                // The state history opens with the same "In Store" state at the current time,
                // attributed to userId.
                Long asStateId = CommonAssetUtil.getInstance().getAssetStateId("In Store");
                Row asStateHisRow = new Row("ResourceStateHistory");
                asStateHisRow.set("RESOURCEID", assetRowNew.get("RESOURCEID"));
                asStateHisRow.set("RESOURCESTATEID", (Object)asStateId);
                asStateHisRow.set("STARTTIME", new Long(System.currentTimeMillis()));
                asStateHisRow.set("USERID", (Object)userId);
                tempDO.addRow(asStateHisRow);
                if (assetDO.containsTable("ResourceCost")) {
                    Row rCostRow;
                    Long costFactorId = CommonAssetUtil.getInstance().getCostFactorId("Purchase Cost");
                    Criteria criteria_costFactor = new Criteria(Column.getColumn("ResourceCost", "RESOURCECOSTFACTORID"), (Object)costFactorId, 0);
                    Iterator costFactorRows = assetDO.getRows("ResourceCost", criteria_costFactor);
                    // Only the first Purchase Cost row is copied, and it is dated now, not with
                    // the source date.
                    if (costFactorRows.hasNext()) {
                        rCostRow = (Row)costFactorRows.next();
                        Double price = (Double)rCostRow.get("COST");
                        Row resourceCostRow = new Row("ResourceCost");
                        resourceCostRow.set("RESOURCEID", assetRowNew.get("RESOURCEID"));
                        resourceCostRow.set("RESOURCECOSTFACTORID", (Object)costFactorId);
                        resourceCostRow.set("COST", (Object)price);
                        resourceCostRow.set("DATE", new Long(System.currentTimeMillis()));
                        tempDO.addRow(resourceCostRow);
                    }
                }
                if (assetDO.containsTable("ResourceToCost")) {
                    Iterator<?> rows = assetDO.getRows("ResourceToCost");
                    while (rows.hasNext()) {
                        Row rCostRow = (Row)rows.next();
                        Double purchaseCost = (Double)rCostRow.get("PURCHASECOST");
                        Double currentCost = (Double)rCostRow.get("CURRENTCOST");
                        Row resourceToCostRow = new Row("ResourceToCost");
                        resourceToCostRow.set("RESOURCEID", assetRowNew.get("RESOURCEID"));
                        resourceToCostRow.set("PURCHASECOST", (Object)purchaseCost);
                        resourceToCostRow.set("CURRENTCOST", (Object)currentCost);
                        resourceToCostRow.set("OPERATIONALCOST", null);
                        // The total cost starts at the purchase cost, and any operational cost is
                        // cleared.
                        resourceToCostRow.set("TOTALCOST", (Object)purchaseCost);
                        tempDO.addRow(resourceToCostRow);
                    }
                }
                if (assetDO.containsTable("Resource_Fields")) {
                    Row assetfRow = assetDO.getFirstRow("Resource_Fields");
                    Row assetfRowNew = new Row("Resource_Fields");
                    assetfRowNew.set("RESOURCEID", (Object)newAssetId);
                    String udfChar = "UDF_CHAR";
                    // Copies UDF_CHAR1 to UDF_CHAR12, UDF_LONG1 to UDF_LONG4 and UDF_DATE1 to
                    // UDF_DATE4 only.
                    for (int j = 1; j <= 12; ++j) {
                        assetfRowNew.set(udfChar + j, assetfRow.get(udfChar + j));
                    }
                    String udfLong = "UDF_LONG";
                    for (int j = 1; j <= 4; ++j) {
                        assetfRowNew.set(udfLong + j, assetfRow.get(udfLong + j));
                    }
                    String udfDate = "UDF_DATE";
                    for (int j = 1; j <= 4; ++j) {
                        assetfRowNew.set(udfDate + j, assetfRow.get(udfDate + j));
                    }
                    tempDO.addRow(assetfRowNew);
                }
                Boolean isDepreciationConfigured = (Boolean)assetRow.get("ISDEPRECIATIONCONFIGURED");
                if (isDepreciationConfigured.booleanValue()) {
                    if (assetDO.containsTable("ResourceDepreciation")) {
                        // DepreciationDetails comes from the join through ResourceDepreciation, so
                        // the copy reuses the source's DEPRECIATIONID.
                        Row depDetailRow = assetDO.getFirstRow("DepreciationDetails");
                        Row resDepRowNew = new Row("ResourceDepreciation");
                        resDepRowNew.set("RESOURCEID", (Object)newAssetId);
                        resDepRowNew.set("DEPRECIATIONID", depDetailRow.get("DEPRECIATIONID"));
                        tempDO.addRow(resDepRowNew);
                    }
                    assetRowNew = tempDO.getFirstRow("Resources");
                    assetRowNew.set("ISDEPRECIATIONCONFIGURED", (Object)Boolean.valueOf(true));
                    tempDO.updateRow(assetRowNew);
                }
                ServiceDeskUtil.getInstance();
                if (ServiceDeskUtil.isMSPLicense()) {
                    // Relies on the CI row added above, which exists only when ciTypeId is not
                    // null.
                    Row CIRowToUpdateSiteId = tempDO.getFirstRow("CI");
                    CIRowToUpdateSiteId.set("SITEID", assetRow.get("SITEID"));
                    tempDO.updateRow(CIRowToUpdateSiteId);
                    Row resLoc = new Row("ResourceLocation");
                    resLoc.set("RESOURCEID", (Object)newAssetId);
                    resLoc.set("SITEID", assetRow.get("SITEID"));
                    tempDO.addRow(resLoc);
                }
                List tableNames = ciTypeDO.getTableNames();
                int tableLength = tableNames.size();
                for (int j = 0; j < tableLength; ++j) {
                    String tableName = (String)tableNames.get(j);
                    Iterator ciTypeDOItr = ciTypeDO.getRows(tableName);
                    while (ciTypeDOItr.hasNext()) {
                        Row ciTypeRow = (Row)ciTypeDOItr.next();
                        // The attribute rows are re-pointed to the CIID of the current copy before
                        // being added.
                        ciTypeRow.set("CIID", (Object)ciID);
                        tempDO.addRow(ciTypeRow);
                    }
                }
                logger.log(Level.FINE, "Copy asset tempDO ::::::" + tempDO);
                // IT resources are added through addWorkstationInTransaction. Other resources are
                // added in a transaction opened on apiRequest.
                if (isITResource) {
                    getInstance().addWorkstationInTransaction(tempDO);
                } else {
                    try {
                        apiRequest.beginTxn();
                        ResourcesUtil.getInstance().add(tempDO);
                        apiRequest.commitTxn();
                    }
                    catch (Exception ex) {
                        throw ex;
                    }
                }
                // Depreciation is calculated only after the copy has been added.
                if (!isDepreciationConfigured.booleanValue()) continue;
                new DepreciationUtil().depreciationCalculation(newAssetId);
            }
        }
        catch (ServiceDeskException sde) {
            ServiceDeskUtil.rollback("Exception while trying to rollback transaction, copy asset");
            // Only error code 18021 is reported, as 7001. Other codes end the method without an
            // exception once the rollback is done.
            int errorCode = sde.getErrorCode();
            if (errorCode == 18021) {
                throw new SDPAPIException("sdp.inventory.itasset.licViolation", 7001);
            }
        }
        catch (Exception e) {
            ServiceDeskUtil.rollback("Exception while trying to rollback transaction, copy asset");
            throw new SDPAPIException("sdp.inventory.itasset.licViolation", 7001);
        }
    }

    /**
     * Loads the asset with its fields, costs, network info and depreciation in one data object.
     * copyAsset checks each table with containsTable before using it.
     */
    private DataObject getAssetDataObjectToCopy(Long assetID) throws Exception {
        SelectQuery sq = new SelectQueryImpl(Table.getTable("Resources"));
        String[] column = new String[]{"RESOURCEID"};
        Join j = new Join("Resources", "Resource_Fields", column, column, 1);
        sq.addJoin(j);
        j = new Join("Resources", "ResourceCost", column, column, 1);
        sq.addJoin(j);
        j = new Join("Resources", "ResourceToCost", column, column, 1);
        sq.addJoin(j);
        String[] wsId = new String[]{"WORKSTATIONID"};
        // NetworkInfo is keyed by WORKSTATIONID, matched here against RESOURCEID.
        j = new Join("Resources", "NetworkInfo", column, wsId, 1);
        sq.addJoin(j);
        j = new Join("Resources", "ResourceDepreciation", column, column, 1);
        sq.addJoin(j);
        String[] depreciationId = new String[]{"DEPRECIATIONID"};
        // DepreciationDetails is reached through ResourceDepreciation, not directly from
        // Resources.
        j = new Join("ResourceDepreciation", "DepreciationDetails", depreciationId, depreciationId, 1);
        sq.addJoin(j);
        Criteria criteria = new Criteria(Column.getColumn("Resources", "RESOURCEID"), (Object)assetID, 0);
        sq.setCriteria(criteria);
        sq.addSelectColumn(Column.getColumn("Resources", "*"));
        sq.addSelectColumn(Column.getColumn("ResourceCost", "*"));
        sq.addSelectColumn(Column.getColumn("Resource_Fields", "*"));
        sq.addSelectColumn(Column.getColumn("NetworkInfo", "*"));
        sq.addSelectColumn(Column.getColumn("ResourceDepreciation", "*"));
        sq.addSelectColumn(Column.getColumn("DepreciationDetails", "*"));
        sq.addSelectColumn(Column.getColumn("ResourceToCost", "*"));
        return DataAccessUtil.getInstance().get(sq);
    }
}
