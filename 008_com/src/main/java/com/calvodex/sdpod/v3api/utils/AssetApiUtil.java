package com.calvodex.sdpod.v3api.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.asset.util.AssetNotificationUtil;
import com.adventnet.servicedesk.asset.util.AssetUtil;
import com.adventnet.servicedesk.cmdb.util.CMDBUtil;
import com.adventnet.servicedesk.common.util.CommonAssetUtil;
import com.adventnet.servicedesk.kbase.util.AttachmentUtil;
import com.adventnet.servicedesk.setup.util.ResourceStateInfoUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.calvodex.servicedesk.asset.loan.util.AssetLoanUtil;
import com.calvodex.servicedesk.asset.util.AssetCostUtil;
import com.calvodex.servicedesk.framework.util.SDRequestWrapper;

import java.net.Inet6Address;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class AssetApiUtil {

    protected static final Logger LOGGER = Logger.getLogger(AssetApiUtil.class.getName());
    private static String baseTable = "SystemInfo";
    public static final String IN_STORE = "In Store";
    public static final String IN_USE = "In Use";
    public static final String IN_REPAIR = "In Repair";
    public static final String EXPIRED = "Expired";
    public static final String DISPOSED = "Disposed";

    public static final String IT_CATEGORY = "IT";
    public static final String NON_IT_CATEGORY = "Non-IT";

    public static final String ASSET_TYPE = "Asset";
    public static final String COMPONENT_TYPE = "Component";
    public static final String SOFTWARE_TYPE = "Software";
    public static final String ASSET_MODULE_NAME = "Assets";
    public static final String TYPE_WS = "Workstation";
    public static final String TYPE_PRINTER = "Printer";
    public static final String TYPE_SWITCH = "Switch";
    public static final String TYPE_ROUTER = "Router";
    public static final String TYPE_SERVERS = "Server";
    public static final String TYPE_AP = "Access Point";
    public static final String TYPE_SOFTWARE = "Software";
    public static final String TYPE_VM = "VM";
    public static final String CONSUMABLE_TYPE = "Consumable";
    public static final String TYPE_HOST_SERVER = "VMHOST";
    private static final String UNLIMITED = "Unlimited";
    private static final String CAL = "CAL";
    private static final String INSTALLATIONTYPEID = "INSTALLATIONTYPEID";

    /**
     * Maps the workstation detail keys used in the API to the tables that hold each kind of
     * hardware detail.
     */
    private static final HashMap<String, String> WORKSTATION_REF_ENTITY = new HashMap<String, String>();
    static {
        WORKSTATION_REF_ENTITY.put("processors", "ProcessorInfo");
        WORKSTATION_REF_ENTITY.put("memory_modules", "MemoryModuleInfo");
        WORKSTATION_REF_ENTITY.put("network_adapters", "NetworkInfo");
        WORKSTATION_REF_ENTITY.put("hard_disks", "HardDiskInfo");
        WORKSTATION_REF_ENTITY.put("logical_drives", "DriveInfo");
        WORKSTATION_REF_ENTITY.put("physical_drives", "PhysicalDriveInfo");
        WORKSTATION_REF_ENTITY.put("mouse", "MouseInfo");
        WORKSTATION_REF_ENTITY.put("multimedias", "MultiMediaInfo");
        WORKSTATION_REF_ENTITY.put("ports", "PortInfo");
        WORKSTATION_REF_ENTITY.put("usb_controllers", "UsbInfo");
        WORKSTATION_REF_ENTITY.put("printer_details", "PrinterInfo");
    }

    private static AssetApiUtil util = null;

    public static AssetApiUtil getInstance() {
        if(util == null) {
            util = new AssetApiUtil();
        }
        return util;
    }

    public static String getResourceTypeForComponentId(Long componentID) throws Exception {
        String returnValue = null;
        SelectQueryImpl sqImpl = new SelectQueryImpl(Table.getTable("ComponentDefinition"));
        String comptypeID = "COMPONENTTYPEID";
		String[] componentTypeId = {comptypeID};
        Join join_ComponentType = new Join("ComponentDefinition", "ComponentType", componentTypeId, componentTypeId, 2);
        sqImpl.addJoin(join_ComponentType);
        String resourceTypeID = "RESOURCETYPEID";
        String[] resourceTypeId = {resourceTypeID};

        Join join_ResourceType = new Join("ComponentType", "ResourceType", resourceTypeId, resourceTypeId, 2);
        sqImpl.addJoin(join_ResourceType);

        Criteria criteria = new Criteria(Column.getColumn("ComponentDefinition", "COMPONENTID"), componentID, 0);
        sqImpl.setCriteria(criteria);

        sqImpl.addSelectColumn(Column.getColumn("ComponentDefinition", "*"));
        sqImpl.addSelectColumn(Column.getColumn("ComponentType", "*"));
        sqImpl.addSelectColumn(Column.getColumn("ResourceType", "*"));
        DataObject resourcetypeDO = com.calvodex.sdpod.v3api.utils.DataAccessUtil.getInstance().get(sqImpl);
        // Only the first ResourceType row is read. Null is returned when the component has no
        // matching type.
        if(resourcetypeDO.containsTable("ResourceType")){
            Row resourceTypeRow = resourcetypeDO.getFirstRow("ResourceType");
            returnValue = (String) resourceTypeRow.get("TYPE");
        }
        return returnValue;
    }

    public static Long getCostFactorIdForResourceCostId(Long costId) throws Exception {
        SelectQuery sq = new SelectQueryImpl(Table.getTable("ResourceCost"));
        sq.addSelectColumn(Column.getColumn("ResourceCost", "RESOURCECOSTID"));
        sq.addSelectColumn(Column.getColumn("ResourceCost", "RESOURCECOSTFACTORID"));
        sq.setCriteria(new Criteria(Column.getColumn("ResourceCost", "RESOURCECOSTID"), costId, 0));
        DataObject dObj = com.calvodex.sdpod.v3api.utils.DataAccessUtil.getInstance().get(sq);
        // Null is returned when no ResourceCost row has this id.
        if (dObj != null && dObj.containsTable("ResourceCost")) {
            Row costRow = dObj.getFirstRow("ResourceCost");
            return (Long)costRow.get("RESOURCECOSTFACTORID");
        }
        return null;
    }

    public static Object handleStateChangeForOwnedAssets(boolean containsLoan, Long resourceId, Long stateId, Long userId, String comment) throws Exception {
        Long time = System.currentTimeMillis();
        Object stHistoryId = null;
        ResourceStateInfoUtil.getInstance().isOwnershipEnabled(stateId);
        AssetUtil.getInstance().getParentResourceID(resourceId);
        Criteria criteria = new Criteria(Column.getColumn("ResourceStateHistory", "RESOURCEID"), resourceId, 0);
        criteria = criteria.and(new Criteria(Column.getColumn("ResourceStateHistory", "ENDTIME"), null, 0));
        DataObject resoStHistoryDO = com.calvodex.sdpod.v3api.utils.DataAccessUtil.getInstance().get("ResourceStateHistory",criteria);
        boolean isNotify                       = true;
        List associatedResources = AssetUtil.getInstance().getAssociateAssets(resourceId);
        // An asset going to repair moves its associated assets back to store
        Long lState = CommonAssetUtil.getInstance().getAssetStateId(AssetApiUtil.IN_REPAIR);
        if(lState.equals(stateId)){
            for(int i=0; i<associatedResources.size(); i++){
               Long rId = (Long)associatedResources.get(i);
               AssetUtil.getInstance().handleState(rId,CommonAssetUtil.getInstance().getAssetStateId(AssetApiUtil.IN_STORE),  userId, true, "");
            }
        }

        // When the caller's flow has no loan, an active loan on the resource is returned under the
        // new state with the same timestamp and comment.
        if(!containsLoan){
            Long loanId = AssetLoanUtil.getInstance().getActiveLoanId(resourceId);
            if(loanId != null){
                 AssetLoanUtil.getInstance().returnLoanedAsset(resourceId, stateId, time, userId, comment);
            }
        }

        // History is written only when an open row exists; with none, no row is added and null is
        // returned.
        if(resoStHistoryDO.containsTable("ResourceStateHistory")){
            Row stHisRow = resoStHistoryDO.getFirstRow("ResourceStateHistory");
            Long prevStateId = (Long)stHisRow.get("RESOURCESTATEID");
            // The closed row's ENDTIME and the new row's STARTTIME share one timestamp, so
            // consecutive states leave no gap or overlap.
            stHisRow.set("ENDTIME", time);
            resoStHistoryDO.updateRow(stHisRow);

            Row row = new Row("ResourceStateHistory");
            row.set("RESOURCEID", resourceId);
            row.set("RESOURCESTATEID", stateId);
            row.set("PREVRESOURCESTATEID", prevStateId);
            row.set("USERID", userId);
            row.set("STARTTIME", time);
            row.set("COMMENTS", comment);
            resoStHistoryDO.addRow(row);
            // This is read from the new row before the DataObject is passed to update, and it is
            // null when no open history row was found.
            stHistoryId = row.get("STATEHISTORYID");
            resoStHistoryDO = ResourcesUtil.getInstance().update(resoStHistoryDO);
        }
        return stHistoryId;
    }

    public static void populateAssetOwnerHistory(Long resourceId, Object stateHistoryId, boolean isLease, Long taskUserId, Long userId,
												 Long deptId, Long usedByAssetId, Long resourceStateId, String comment) throws Exception{
        Long currentTime = System.currentTimeMillis();
        // Only the first open owner history row, matched on RESOURCEID and a null ENDTIME, is
        // closed.
        Criteria ownerCriteria = new Criteria(Column.getColumn("ResourceOwnerHistory", "RESOURCEID"), resourceId, 0);
        ownerCriteria = ownerCriteria.and(new Criteria(Column.getColumn("ResourceOwnerHistory", "ENDTIME"), null, 0));
        DataObject dObj = com.calvodex.sdpod.v3api.utils.DataAccessUtil.getInstance().get("ResourceOwnerHistory", ownerCriteria);
        if (dObj != null && dObj.containsTable("ResourceOwnerHistory")) {
            Row existingRow = dObj.getFirstRow("ResourceOwnerHistory");
            existingRow.set("ENDTIME", currentTime);
            dObj.updateRow(existingRow);
            ResourcesUtil.getInstance().update(dObj);
            // When no state history id is given, the new owner row reuses the one from the row
            // being closed.
            if(stateHistoryId == null){
                stateHistoryId = (Long)existingRow.get("STATEHISTORYID");
            }
        }
        Long notificationId = null;
        // Only user assignments send a notification; a department-only owner leaves
        // ASSIGNNOTIFICATIONID null.
        if(userId != null) {
            notificationId = AssetNotificationUtil.getInstance().notifyAssignOwnerInfo(new Long[]{resourceId}, userId);
        }
        ArrayList<Long> ownershipStates = getOwnerMandatoryStates(true);
        ArrayList<Long> ownerMandatedStates = getOwnerMandatoryStates(false);
        // A new owner row is written only for a state in either list, and only with a user or a
        // department. Otherwise ownership just ends at the closed row.
        if ((ownershipStates.contains(resourceStateId) && (userId != null || deptId != null)) || (ownerMandatedStates.contains(resourceStateId) && (userId != null || deptId != null))) {
            DataObject dataObject = com.calvodex.sdpod.v3api.utils.DataAccessUtil.getInstance().constructDataObject();
            Row row = new Row("ResourceOwnerHistory");
            row.set("RESOURCEID", resourceId);
            row.set("STATEHISTORYID", stateHistoryId);
            row.set("STARTTIME", currentTime);
            row.set("ISLEASED", isLease);
            row.set("TASKUSERID", taskUserId);
            row.set("USERID", userId);
            row.set("DEPTID", deptId);
            row.set("COMMENTS", comment);
            row.set("ASSIGNNOTIFICATIONID", notificationId);
            dataObject.addRow(row);
            ResourcesUtil.getInstance().add(dataObject);
        }
    }

    /**
     * A host name, not just a literal, is resolved through DNS and counts as IPv6 if it resolves
     * to an IPv6 address. Any failure, unknown hosts included, returns false.
     */
    public static boolean isIpv6Address(String address) {
        try {
            InetAddress inetAddr = InetAddress.getByName(address);
            return inetAddr instanceof Inet6Address;
        } catch (Exception exp) {
            return false;
        }
    }

    public static void handleAssociationChange(Long resourceId, String asset, Long taskUserId, Object stateHistoryId, String comment) throws Exception {
        // A non-numeric asset string throws NumberFormatException before anything is written.
        Long assetId = new Long(asset);
        Criteria resoLocationCriteria = new Criteria(Column.getColumn("ResourceLocation", "RESOURCEID"), assetId, 0);
        DataObject resoLocationDO = com.calvodex.sdpod.v3api.utils.DataAccessUtil.getInstance().get("ResourceLocation", resoLocationCriteria);
        Long assetSiteID = null;
        if(resoLocationDO.containsTable("ResourceLocation")){
            Row siteRow = resoLocationDO.getFirstRow("ResourceLocation");
            assetSiteID = (Long)siteRow.get("SITEID");
        }
        // The associated asset's site serves as both the new and the previous site, so the cascade
        // below finds resources at that site. It is null when the asset has no location row.
        handleAssociationChange(resourceId, asset, taskUserId, assetSiteID, assetSiteID, comment, stateHistoryId);
    }

    public static List<List> getAssetAttachmentsDetails(SDRequestWrapper request,String entityid , DataObject attachDO, String tbname,String modname) throws Exception{
        List<List> listOfAttachments = new ArrayList();
        // A null DataObject or one without the table gives an empty list, never null; attachments
        // whose details come back null are skipped.
        if(attachDO != null && attachDO.containsTable(tbname))
        {
            Iterator attachments = attachDO.getRows(tbname);
            if(attachments.hasNext())
            {
                while(attachments.hasNext())
                {
                    Row attRow = (Row)attachments.next();
                    ArrayList<Object> al = AttachmentUtil.getInstance().getAttachmentDetails(request, attachDO, attRow);
                    if(al != null){
                        listOfAttachments.add(al);
                    }
                }
            }
        }
        return listOfAttachments;
    }

    public static JSONObject getInputJSONForBulkOp(JSONArray inputArray, Long id) throws Exception {
        JSONObject inputObject = new JSONObject();
        for (int ind = 0; ind < inputArray.length(); ind++) {
            inputObject = inputArray.optJSONObject(ind);
            // optLong yields 0 when "id" is absent, so an id of 0 also matches entries that carry
            // no "id" at all.
            if (inputObject != null && id != null && id.equals(inputObject.optLong("id"))) {
                break;
            }
        }
        // With no match this returns the last array entry, or null if that entry is not an object;
        // an empty array gives a fresh empty object. For ids 5 and [{id:3},{id:4}], {id:4} is
        // returned.
        return inputObject;
    }

    public static void handleAssociationChange(Long resourceId, String asset, Long taskUserId, Long siteId, Long previousSite, String changeComment, Object stateHistoryId) throws Exception{
        Long parentId = AssetUtil.getInstance().getParentResourceID(resourceId);
        Long time = System.currentTimeMillis();
        Long assetId = new Long(asset);
        Long userId     = null,
                deptId     = null;
        DataObject newDO = ResourcesUtil.getInstance().constructDataObject();
        Criteria c = new Criteria(Column.getColumn("ResourceOwner", "RESOURCEID"), assetId,0);
        DataObject ownerDO = com.calvodex.sdpod.v3api.utils.DataAccessUtil.getInstance().get("ResourceOwner",c);
        // The owner of the associated asset, user or department, becomes the owner recorded in the
        // new history row of resourceId. Both stay null when it has no owner row.
        if(ownerDO.containsTable("ResourceOwner")){
          Row resourceOwnerRow = ownerDO.getFirstRow("ResourceOwner");
          userId = (Long)resourceOwnerRow.get("USERID");
          deptId = (Long)resourceOwnerRow.get("DEPTID");
        }
        CMDBUtil.getInstance().updateSiteForSoftware(siteId,resourceId);
        Row assetOwnerHistoryRow = new Row("ResourceOwnerHistory");
        assetOwnerHistoryRow.set("RESOURCEID", resourceId);
        assetOwnerHistoryRow.set("STARTTIME", time);
        assetOwnerHistoryRow.set("STATEHISTORYID", stateHistoryId);
        assetOwnerHistoryRow.set("TASKUSERID", taskUserId);
        assetOwnerHistoryRow.set("USERID", userId);
        assetOwnerHistoryRow.set("DEPTID",deptId);
        newDO.addRow(assetOwnerHistoryRow);

        Row resoAssoHistoryRow = new Row("ResourceAssociationHistory");
        // The association row takes RESOURCEOWNERID and RESOURCEID from the owner history row, so
        // that row must be built and added first, and both go in one update.
        resoAssoHistoryRow.set("RESOURCEOWNERID",assetOwnerHistoryRow.get("RESOURCEOWNERID"));
        resoAssoHistoryRow.set("RESOURCEID",assetOwnerHistoryRow.get("RESOURCEID"));
        resoAssoHistoryRow.set("ASSTTORESOURCEID", assetId);
        resoAssoHistoryRow.set("COMMENTS", changeComment);
        newDO.addRow(resoAssoHistoryRow);
        ResourcesUtil.getInstance().update(newDO);
        // Costs are recalculated for the associated asset and, when one exists, for the parent of
        // resourceId.
        AssetCostUtil.getInstance().updateAssetCosts(assetId,true);
        if(parentId != null) {
            AssetCostUtil.getInstance().updateAssetCosts(parentId, true);
        }
        // Immediate associations found at the previous site are cascaded with siteId, each keeping
        // its own current state, so a move carries down the association tree.
        List associatedResources = AssetUtil.getInstance().getImmediateAssociatedResources(resourceId, previousSite);
        for(int i=0; i<associatedResources.size(); i++){
            Long rId = (Long)associatedResources.get(i);
            Long stateID = AssetUtil.getInstance().getResourceStateId(rId);
            AssetUtil.getInstance().handleAssociationChange(rId, resourceId.toString(), stateID, taskUserId, siteId, previousSite, changeComment);
        }
    }
}
