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
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import java.util.Calendar;
import java.util.Locale;
import java.util.TreeMap;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.servicedesk.ServiceDeskException;
import com.adventnet.servicedesk.asset.util.DepreciationUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.bean.AssetBean;
import com.calvodex.servicedesk.v3api.utils.DBUtilitiesOP;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.InputData;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityLocator;
import com.calvodex.sdpod.v3api.handlerimpl.DefaultEntityHandler;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;
import java.util.HashSet;
import com.adventnet.ds.query.Range;
import com.calvodex.sdpod.v3api.EntityOrRelationshipResponse;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import java.util.logging.Level;
import com.adventnet.servicedesk.util.CacheUtil;
import com.adventnet.tools.prevalent.Wield;
import com.calvodex.servicedesk.security.XSSEncoder;
import com.calvodex.servicedesk.utils.ApplicationsUtil;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Map;
import java.util.Vector;
import com.adventnet.servicedesk.setup.util.DCCommonUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import java.util.LinkedHashMap;
import com.adventnet.servicedesk.asset.util.AuditUtil;
import com.adventnet.servicedesk.asset.util.MobileDiscoveryUtil;
import java.util.Set;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.persistence.cache.CacheManager;
import com.adventnet.db.persistence.metadata.MetaDataException;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;

/**
 * Mixes static helpers with instance methods. The instance methods keep no state of their own, so
 * the object from getInstance and a freshly built one behave the same.
 */
public class AssetApiUtil {

    protected static final Logger LOGGER = Logger.getLogger(AssetApiUtil.class.getName());
    private static String baseTable = "SystemInfo";
    /**
     * These are state names for getAssetStateId lookups. They must match STATEDESC values exactly,
     * because the local resource-state map is built with names kept case-sensitive.
     */
    public static final String IN_STORE = "In Store";
    public static final String IN_USE = "In Use";
    public static final String IN_REPAIR = "In Repair";
    public static final String EXPIRED = "Expired";
    public static final String DISPOSED = "Disposed";

    /**
     * Category names that are compared with ResourceCategory.CATEGORY values in the queries and in
     * the left navigation.
     */
    public static final String IT_CATEGORY = "IT";
    public static final String NON_IT_CATEGORY = "Non-IT";

    /**
     * Resource type names that match ResourceType.TYPE. "Asset" and "Component" are the two types
     * that the queries and the left navigation tell apart.
     */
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
     * Maps workstation sub-entity field names used by the API to the tables that store them. The
     * static block below fills it once, and hasRefFieldName only tests its keys.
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

    /**
     * Holds the instance handed out by getInstance. It stays null until the first call.
     */
    private static AssetApiUtil util = null;

    /**
     * Creates the instance on first use and returns that same one on every later call. The class
     * carries no state, so which instance a caller gets does not change any result.
     */
    public static AssetApiUtil getInstance() {
        if(util == null) {
            util = new AssetApiUtil();
        }
        return util;
    }

    /**
     * Resolves a product (ComponentDefinition) id to the TYPE of its resource type by joining
     * ComponentDefinition to ComponentType to ResourceType. Returns null when the joins produce no
     * ResourceType row, for example for an unknown id.
     */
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
        if(resourcetypeDO.containsTable("ResourceType")){
            Row resourceTypeRow = resourcetypeDO.getFirstRow("ResourceType");
            returnValue = (String) resourceTypeRow.get("TYPE");
        }
        return returnValue;
    }

    /**
     * Returns the cost factor of a single ResourceCost row, or null when the id matches nothing.
     * The factor is what tells purchase, disposal and operational costs apart in getAssetCosts.
     */
    public static Long getCostFactorIdForResourceCostId(Long costId) throws Exception {
        SelectQuery sq = new SelectQueryImpl(Table.getTable("ResourceCost"));
        sq.addSelectColumn(Column.getColumn("ResourceCost", "RESOURCECOSTID"));
        sq.addSelectColumn(Column.getColumn("ResourceCost", "RESOURCECOSTFACTORID"));
        sq.setCriteria(new Criteria(Column.getColumn("ResourceCost", "RESOURCECOSTID"), costId, 0));
        DataObject dObj = com.calvodex.sdpod.v3api.utils.DataAccessUtil.getInstance().get(sq);
        if (dObj != null && dObj.containsTable("ResourceCost")) {
            Row costRow = dObj.getFirstRow("ResourceCost");
            return (Long)costRow.get("RESOURCECOSTFACTORID");
        }
        return null;
    }

    /**
     * Moves a resource into stateId. Attached assets go back to In Store when the new state is In
     * Repair. An active loan is returned unless the caller handles loans itself (containsLoan).
     * The open state-history row is closed and a new one follows it. Returns the new history row's
     * STATEHISTORYID, or null when the resource has no open history row; in that case no history
     * is written.
     */
    public static Object handleStateChangeForOwnedAssets(boolean containsLoan, Long resourceId, Long stateId, Long userId, String comment) throws Exception {
        // One timestamp serves as the end of the old history row, the start of the new one and the
        // loan return time, so the two periods meet with no gap between them.
        Long time = System.currentTimeMillis();
        Object stHistoryId = null;
        ResourceStateInfoUtil.getInstance().isOwnershipEnabled(stateId);
        AssetUtil.getInstance().getParentResourceID(resourceId);
        // An open history row is one whose ENDTIME is still null. Only the first such row is
        // closed further down.
        Criteria criteria = new Criteria(Column.getColumn("ResourceStateHistory", "RESOURCEID"), resourceId, 0);
        criteria = criteria.and(new Criteria(Column.getColumn("ResourceStateHistory", "ENDTIME"), null, 0));
        DataObject resoStHistoryDO = com.calvodex.sdpod.v3api.utils.DataAccessUtil.getInstance().get("ResourceStateHistory",criteria);
        boolean isNotify                       = true;
        List associatedResources = AssetUtil.getInstance().getAssociateAssets(resourceId);
        // An asset going to repair moves its associated assets back to store
        Long lState = CommonAssetUtil.getInstance().getAssetStateId(AssetApiUtil.IN_REPAIR);
        // The state ids are compared with equals, so a null stateId simply skips the cascade. Each
        // associated resource is moved to In Store through AssetUtil.handleState with an empty
        // comment.
        if(lState.equals(stateId)){
            for(int i=0; i<associatedResources.size(); i++){
               Long rId = (Long)associatedResources.get(i);
               AssetUtil.getInstance().handleState(rId,CommonAssetUtil.getInstance().getAssetStateId(AssetApiUtil.IN_STORE),  userId, true, "");
            }
        }

        // containsLoan set to true means the caller's own update already deals with the loan, so
        // the loan is left untouched here.
        if(!containsLoan){
            Long loanId = AssetLoanUtil.getInstance().getActiveLoanId(resourceId);
            if(loanId != null){
                 AssetLoanUtil.getInstance().returnLoanedAsset(resourceId, stateId, time, userId, comment);
            }
        }

        // When there is no open history row, the method neither closes nor adds any history and
        // returns null.
        if(resoStHistoryDO.containsTable("ResourceStateHistory")){
            Row stHisRow = resoStHistoryDO.getFirstRow("ResourceStateHistory");
            // The state being left becomes PREVRESOURCESTATEID of the new history row.
            Long prevStateId = (Long)stHisRow.get("RESOURCESTATEID");
            // Stamping ENDTIME closes the current period before the new open row is added, and
            // both changes are saved by the single update below.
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
            // The id is read from the new row before the update saves it. This is the value handed
            // back to callers such as populateAssetOwnerHistory.
            stHistoryId = row.get("STATEHISTORYID");
            resoStHistoryDO = ResourcesUtil.getInstance().update(resoStHistoryDO);
        }
        return stHistoryId;
    }

    /**
     * Closes the resource's open owner-history row. For a state that keeps or requires an owner,
     * it then opens a new row for the given user or department. When stateHistoryId is null it
     * falls back to the STATEHISTORYID of the row being closed, so the new owner row still points
     * at a state period. A notification goes out whenever userId is set, even when no new owner
     * row is written, and its id is stored in ASSIGNNOTIFICATIONID.
     */
    public static void populateAssetOwnerHistory(Long resourceId, Object stateHistoryId, boolean isLease, Long taskUserId, Long userId,
												 Long deptId, Long usedByAssetId, Long resourceStateId, String comment) throws Exception{
        Long currentTime = System.currentTimeMillis();
        Criteria ownerCriteria = new Criteria(Column.getColumn("ResourceOwnerHistory", "RESOURCEID"), resourceId, 0);
        ownerCriteria = ownerCriteria.and(new Criteria(Column.getColumn("ResourceOwnerHistory", "ENDTIME"), null, 0));
        DataObject dObj = com.calvodex.sdpod.v3api.utils.DataAccessUtil.getInstance().get("ResourceOwnerHistory", ownerCriteria);
        // If several open owner rows exist, only the first one is closed.
        if (dObj != null && dObj.containsTable("ResourceOwnerHistory")) {
            Row existingRow = dObj.getFirstRow("ResourceOwnerHistory");
            existingRow.set("ENDTIME", currentTime);
            dObj.updateRow(existingRow);
            // The closed row is saved here, separately from the new row that is added later.
            ResourcesUtil.getInstance().update(dObj);
            if(stateHistoryId == null){
                stateHistoryId = (Long)existingRow.get("STATEHISTORYID");
            }
        }
        Long notificationId = null;
        if(userId != null) {
            notificationId = AssetNotificationUtil.getInstance().notifyAssignOwnerInfo(new Long[]{resourceId}, userId);
        }
        // Passing true gives the states that maintain ownership without making it mandatory;
        // passing false gives the states where an owner is mandatory. The two lists cannot
        // overlap, and together they cover every state that keeps an owner.
        ArrayList<Long> ownershipStates = getOwnerMandatoryStates(true);
        ArrayList<Long> ownerMandatedStates = getOwnerMandatoryStates(false);
        // Example: a state in the mandatory list with deptId set and userId null still gets an
        // owner row, with a null USERID. A state in neither list gets no row even when a user is
        // given.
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
     * Reports whether address is, or resolves to, an IPv6 address. InetAddress.getByName parses
     * literals directly and looks up host names. Any failure, such as an unknown host, gives
     * false. An IPv6 literal gives true and an IPv4 literal gives false.
     */
    public static boolean isIpv6Address(String address) {
        try {
            InetAddress inetAddr = InetAddress.getByName(address);
            return inetAddr instanceof Inet6Address;
        } catch (Exception exp) {
            return false;
        }
    }

    /**
     * Convenience overload. It reads the site of the asset being attached to, which is its
     * ResourceLocation.SITEID, or null when it has no location row. That site is passed to the
     * full overload as both the new and the previous site.
     */
    public static void handleAssociationChange(Long resourceId, String asset, Long taskUserId, Object stateHistoryId, String comment) throws Exception {
        // asset must be a numeric id string; new Long throws NumberFormatException for anything
        // else.
        Long assetId = new Long(asset);
        Criteria resoLocationCriteria = new Criteria(Column.getColumn("ResourceLocation", "RESOURCEID"), assetId, 0);
        DataObject resoLocationDO = com.calvodex.sdpod.v3api.utils.DataAccessUtil.getInstance().get("ResourceLocation", resoLocationCriteria);
        Long assetSiteID = null;
        if(resoLocationDO.containsTable("ResourceLocation")){
            Row siteRow = resoLocationDO.getFirstRow("ResourceLocation");
            assetSiteID = (Long)siteRow.get("SITEID");
        }
        handleAssociationChange(resourceId, asset, taskUserId, assetSiteID, assetSiteID, comment, stateHistoryId);
    }

    /**
     * Collects one detail list for each row of table tbname in attachDO, in row order. Rows for
     * which AttachmentUtil returns null are skipped. A null DataObject, or one without that table,
     * gives an empty list. entityid and modname are not read.
     */
    public static List<List> getAssetAttachmentsDetails(SDRequestWrapper request,String entityid , DataObject attachDO, String tbname,String modname) throws Exception{
        List<List> listOfAttachments = new ArrayList();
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

    /**
     * Finds the element of a bulk-operation input array whose "id" equals id. optLong gives 0 for
     * a missing id, so an element without one never matches a real id. When nothing matches,
     * inputObject keeps the last element examined, or null if that slot is not an object. An empty
     * array returns the initial empty object.
     */
    public static JSONObject getInputJSONForBulkOp(JSONArray inputArray, Long id) throws Exception {
        JSONObject inputObject = new JSONObject();
        for (int ind = 0; ind < inputArray.length(); ind++) {
            inputObject = inputArray.optJSONObject(ind);
            if (inputObject != null && id != null && id.equals(inputObject.optLong("id"))) {
                break;
            }
        }
        return inputObject;
    }

    /**
     * Records that resourceId is now attached to asset. It writes a new owner-history row carrying
     * the target asset's owner user and department, plus a ResourceAssociationHistory row that
     * links the two. It then refreshes the costs of the target asset and of resourceId's earlier
     * parent. Finally it repeats the change for every resource directly attached to resourceId, so
     * the whole subtree follows. The software site update with siteId runs before any rows are
     * built.
     */
    public static void handleAssociationChange(Long resourceId, String asset, Long taskUserId, Long siteId, Long previousSite, String changeComment, Object stateHistoryId) throws Exception{
        // This is read before anything is written, so it is the parent the resource had when the
        // call began. Its costs are refreshed below.
        Long parentId = AssetUtil.getInstance().getParentResourceID(resourceId);
        Long time = System.currentTimeMillis();
        Long assetId = new Long(asset);
        Long userId     = null,
                deptId     = null;
        DataObject newDO = ResourcesUtil.getInstance().constructDataObject();
        Criteria c = new Criteria(Column.getColumn("ResourceOwner", "RESOURCEID"), assetId,0);
        DataObject ownerDO = com.calvodex.sdpod.v3api.utils.DataAccessUtil.getInstance().get("ResourceOwner",c);
        // When the target asset has no owner, USERID and DEPTID of the history row stay null.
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
        // Both rows sit in the same DataObject and are saved by one update. The
        // association-history row takes RESOURCEOWNERID from the owner-history row built just
        // above.
        resoAssoHistoryRow.set("RESOURCEOWNERID",assetOwnerHistoryRow.get("RESOURCEOWNERID"));
        resoAssoHistoryRow.set("RESOURCEID",assetOwnerHistoryRow.get("RESOURCEID"));
        resoAssoHistoryRow.set("ASSTTORESOURCEID", assetId);
        resoAssoHistoryRow.set("COMMENTS", changeComment);
        newDO.addRow(resoAssoHistoryRow);
        ResourcesUtil.getInstance().update(newDO);
        // The new parent, the asset passed in, is refreshed first, then the parent read at the
        // start. Both refreshes pass true.
        AssetCostUtil.getInstance().updateAssetCosts(assetId,true);
        if(parentId != null) {
            AssetCostUtil.getInstance().updateAssetCosts(parentId, true);
        }
        // previousSite is handed to AssetUtil to select the immediate children. Each child is
        // re-associated to resourceId with its current state, so ownership and site follow down
        // the tree.
        List associatedResources = AssetUtil.getInstance().getImmediateAssociatedResources(resourceId, previousSite);
        for(int i=0; i<associatedResources.size(); i++){
            Long rId = (Long)associatedResources.get(i);
            Long stateID = AssetUtil.getInstance().getResourceStateId(rId);
            AssetUtil.getInstance().handleAssociationChange(rId, resourceId.toString(), stateID, taskUserId, siteId, previousSite, changeComment);
        }
    }

    // Builds the monthly depreciation rows of the resource, merges them into resourceDO and returns the
    // current book value; returns 0.0 when no schedule can be computed.
    public static Double depreciationCalculation(Object rId, TreeMap tm, DataObject resourceDO) throws Exception {

        // The TreeMap keys are the ones that getFormDepreciationInfoAsTreeMap fills, and every
        // value is a string. Missing or empty numbers leave the matching double at 0.0.
        String tempDepreciationTypeId = (String)tm.get("DepreciationTypeId");
        String tempDepreciationType = (String)tm.get("DepreciationType");
        String tempSalvageValue = (String)tm.get("SalvageValue");
        String tempDeclinePercent = (String)tm.get("DeclinePercent");
        String tempDepreciationPercent = (String)tm.get("DepreciationPercent");
        String tempUsefulLife = (String)tm.get("UsefulLife");

        double declinePercent = 0.0;
        double cost = 0.0;
        double depreciatedCost = 0.0;
        double depreciationValue = 0.0;
        double salvageValue = 0.0;
        double usefulLife = 0.0;
        double diffMonth = 0.0;
        double remainingLife =0.0;
        int day = 0;
        int month = 0;
        int year = 0;
        int currentMonth = 0;
        double totalDepreciation = 0.0;
        double depreciationPercent =0.0;
        double depreciatedPercent = 0.0;
        double purchaseCost = 0.0;
        Double resCost = 0.0;

        if (tempSalvageValue != null && !tempSalvageValue.equals("")) {
            salvageValue = Double.parseDouble(tempSalvageValue);
        }
        if (tempDeclinePercent != null && !tempDeclinePercent.equals("")) {
            declinePercent = Double.parseDouble(tempDeclinePercent);
        }
        if (tempDepreciationPercent != null && !tempDepreciationPercent.equals("")) {
            depreciationPercent = Double.parseDouble(tempDepreciationPercent);
        }
        if (tempUsefulLife != null && !tempUsefulLife.equals("")) {
            usefulLife = Double.parseDouble(tempUsefulLife);
        }
        // Both the type id and the type name are needed. Without either of them, or without a
        // Resources row in resourceDO, the method returns 0.0 and adds no rows.
        if (tempDepreciationTypeId != null && !tempDepreciationTypeId.equals("") && tempDepreciationType != null && !tempDepreciationType.equals("")) {
            if (!resourceDO.isEmpty() && resourceDO.containsTable("Resources")) {
                Row resourceRow = resourceDO.getFirstRow("Resources");
                Long acquisitionDate = (Long)resourceRow.get("ACQUISITIONDATE");
                // A missing or non-positive acquisition date leaves month and year at 0, and the
                // check further down then skips the schedule.
                if (acquisitionDate != null && acquisitionDate > 0) {
                    Calendar calendar = Calendar.getInstance(Locale.US);
                    calendar.setTimeInMillis(acquisitionDate);
                    month = calendar.get(Calendar.MONTH);
                    year = calendar.get(Calendar.YEAR);
                    day = calendar.get(Calendar.DAY_OF_MONTH);
                    // Example: an asset acquired on the 10th of March gets its first row for
                    // March. One acquired on the 20th of March starts in April. One acquired on
                    // the 20th of December rolls over to January of the next year.
                    if (day <= 15) {
                        currentMonth = month;// if the day is on or before the 15th then the current month will be considered.
                    } else {
                        if (month == 11) { // if the day is after the 15th then the next month will be considered.
                            currentMonth = 0;
                            year++;
                        } else {
                            currentMonth = month + 1;
                        }
                    }
                }
                // The schedule is based on whichever ResourceCost row comes first in resourceDO.
                // cost and purchaseCost stay 0.0 when its COST is null or not positive.
                if (resourceDO.containsTable("ResourceCost")) {
                    Row costRow = resourceDO.getFirstRow("ResourceCost");
                    resCost = (Double)costRow.get("COST");
                    if (resCost != null && resCost > 0) {
                        cost = (Double)costRow.get("COST");
                        purchaseCost = (Double)costRow.get("COST");
                    }
                }
                DataObject addCalDo = null;
                // All schedule rows collect in calDo. They reach resourceDO only through the merge
                // at the end, and nothing is saved here.
                DataObject calDo = DataAccessUtil.getInstance().constructDataObject();
                // A salvage value above the cost, a missing date or a non-positive cost skips the
                // schedule, and the method falls through to return 0.0.
                if (acquisitionDate != null && acquisitionDate != 0 && resCost != null && resCost > 0 && salvageValue <= cost) {
                    // fails with NumberFormatException when the type id is not numeric
                    Long depTypeId = new Long(tempDepreciationTypeId);
                    // The type name is matched exactly after trimming. A name that matches none of
                    // the four branches leaves calDo empty; the merge and the book-value lookup
                    // still run and return 0.0.
                    if (tempDepreciationType.trim().equals("Straight Line")) {
                        // With a useful life in months, cost minus salvage is spread evenly over
                        // that many monthly rows. Without one, the percentage form below is used.
                        if (tempUsefulLife != null && !tempUsefulLife.trim().equals("")) {
                            Boolean flag = false;
                            double lastBookValue = cost;
                            double lastTotalDepreciation = 0.0;
                            remainingLife = usefulLife;
                            // Worked example: cost 1200, salvage 0 and useful life 12 give 100 a
                            // month. Rows 1 to 11 carry book values from 1100 down to 100 and
                            // remaining life from 11 down to 1. Month 12 drops the book value to
                            // 0, which breaks the loop before a row is added, and the closing
                            // block writes that last month.
                            for (int i = 0; i < usefulLife; i++) {
                                Row calRow = new Row("ResourceDepreciationValue");
                                calRow.set("RESOURCEID", rId);
                                calRow.set("MONTH", new Integer(currentMonth));
                                calRow.set("YEAR", new Integer(year));
                                depreciationValue = ((cost) - (salvageValue)) / usefulLife;
                                calRow.set("DEPRECIATIONVALUE", new Double(depreciationValue));
                                totalDepreciation = totalDepreciation + depreciationValue;
                                calRow.set("TOTALDEPRECIATION", new Double(totalDepreciation));
                                depreciatedCost = (cost) - (totalDepreciation);
                                // Math.ceil rounds the new book value up before the test. The loop
                                // stops once that value would fall below the salvage value or land
                                // exactly on zero; the row for that month is dropped and replaced
                                // by the closing row.
                                if (Math.ceil(depreciatedCost) < salvageValue || Math.ceil(depreciatedCost) == 0) {
                                    flag = true;
                                    break;
                                } else {
                                    // Setting the month to -1 at December lets the increment below
                                    // turn it into 0, which is January of the incremented year.
                                    if (currentMonth == 11) {
                                        year++;
                                        currentMonth = -1;
                                    }
                                    lastBookValue = depreciatedCost;
                                    lastTotalDepreciation = totalDepreciation;
                                    calRow.set("BOOKVALUE", new Double(depreciatedCost));
                                    remainingLife--;
                                    calRow.set("REMAININGLIFE", new Integer((new Double(remainingLife)).intValue()));
                                    // This is the percent of the original purchase cost written
                                    // off so far; for example, 300 of 1200 gives 25.
                                    depreciatedPercent = totalDepreciation / purchaseCost * 100;
                                    calRow.set("DEPRECIATEDPERCENT", new Double(depreciatedPercent));
                                    currentMonth = currentMonth + 1;
                                    calDo.addRow(calRow);
                                }
                            }
                            // The closing row depreciates exactly from the last kept book value
                            // down to salvage, so a schedule that hits the floor ends on the
                            // salvage value. If the loop runs out without reaching the floor, flag
                            // stays false and no closing row is added.
                            if (flag) {
                                remainingLife--;
                                depreciationValue = (lastBookValue) - (salvageValue);
                                totalDepreciation = lastTotalDepreciation + depreciationValue;
                                depreciatedPercent = totalDepreciation / purchaseCost * 100;
                                // A remainder that is not positive adds no row. This happens, for
                                // example, when the last kept book value already equals salvage.
                                if (depreciationValue > 0) {
                                    Row calRow = new Row("ResourceDepreciationValue");
                                    calRow.set("RESOURCEID", rId);
                                    calRow.set("MONTH", new Integer(currentMonth));
                                    calRow.set("YEAR", new Integer(year));
                                    calRow.set("DEPRECIATIONVALUE", new Double(depreciationValue));
                                    calRow.set("TOTALDEPRECIATION", new Double(totalDepreciation));
                                    calRow.set("BOOKVALUE", new Double(salvageValue));
                                    calRow.set("REMAININGLIFE", new Integer((new Double(remainingLife)).intValue()));
                                    calRow.set("DEPRECIATEDPERCENT", new Double(depreciatedPercent));
                                    calDo.addRow(calRow);
                                }
                            }
                        } else {
                            Boolean flag = false;
                            double lastBookValue = cost;
                            double lastTotalDepreciation = 0.0;
                            // In the percentage form, the number of months is 1200 divided by the
                            // yearly percent, so 20 percent gives 60 months. Each month writes off
                            // (cost - salvage) * percent / 100 / 12, so a cost of 1200 with
                            // salvage 0 gives 20 a month.
                            diffMonth = 1200 / depreciationPercent;
                            remainingLife = Math.ceil(diffMonth);
                            depreciationValue = ((cost) - (salvageValue)) * ((depreciationPercent / 100)) / 12;
                            // diffMonth can be fractional. For example, 1200 / 7 is about 171.4,
                            // so the loop runs 172 times, which matches remainingLife =
                            // ceil(diffMonth).
                            for (int i = 0; i < diffMonth; i++) {
                                Row calRow = new Row("ResourceDepreciationValue");
                                calRow.set("RESOURCEID", rId);
                                calRow.set("MONTH", new Integer(currentMonth));
                                calRow.set("YEAR", new Integer(year));
                                calRow.set("DEPRECIATIONVALUE", new Double(depreciationValue));
                                totalDepreciation = totalDepreciation + depreciationValue;
                                calRow.set("TOTALDEPRECIATION", new Double(totalDepreciation));
                                depreciatedCost = (cost) - (totalDepreciation);
                                if (Math.ceil(depreciatedCost) < salvageValue || Math.ceil(depreciatedCost) == 0) {
                                    flag = true;
                                    break;
                                } else {
                                    if (currentMonth == 11) {
                                        year++;
                                        currentMonth = -1;
                                    }
                                    lastBookValue = depreciatedCost;
                                    lastTotalDepreciation = totalDepreciation;
                                    calRow.set("BOOKVALUE", new Double(depreciatedCost));
                                    remainingLife--;
                                    calRow.set("REMAININGLIFE", new Integer((new Double(remainingLife)).intValue()));
                                    depreciatedPercent = totalDepreciation / purchaseCost * 100;
                                    calRow.set("DEPRECIATEDPERCENT", new Double(depreciatedPercent));
                                    currentMonth = currentMonth + 1;
                                    calDo.addRow(calRow);
                                }
                            }
                            if (flag) {
                                remainingLife--;
                                depreciationValue = (lastBookValue) - (salvageValue);
                                totalDepreciation = lastTotalDepreciation + depreciationValue;
                                depreciatedPercent = totalDepreciation / purchaseCost * 100;
                                if (depreciationValue > 0) {
                                    Row calRow = new Row("ResourceDepreciationValue");
                                    calRow.set("RESOURCEID", rId);
                                    calRow.set("MONTH", new Integer(currentMonth));
                                    calRow.set("YEAR", new Integer(year));
                                    calRow.set("DEPRECIATIONVALUE", new Double(depreciationValue));
                                    calRow.set("TOTALDEPRECIATION", new Double(totalDepreciation));
                                    calRow.set("BOOKVALUE", new Double(salvageValue));
                                    calRow.set("REMAININGLIFE", new Integer((new Double(remainingLife)).intValue()));
                                    calRow.set("DEPRECIATEDPERCENT", new Double(depreciatedPercent));
                                    calDo.addRow(calRow);
                                }
                            }
                        }

                    } else if (tempDepreciationType.trim().equals("Double Declining Balance")) {
                        double totalDepOfYear = 0.0;
                        // The yearly rate is twice the straight-line rate for the life in years. A
                        // useful life of 60 months gives 5 years and a 20 percent straight-line
                        // rate, so the rate used is 40 percent a year.
                        double lifeYear = usefulLife / 12;
                        double straightLineDepRate = (1 / lifeYear) * 100;
                        double decPerYear = straightLineDepRate * 2;

                        Boolean flag = false;
                        double lastBookValue = cost;
                        double lastTotalDepreciation = 0.0;
                        remainingLife = usefulLife;
                        for (int i = 0; i < usefulLife; i++) {
                            Row calRow = new Row("ResourceDepreciationValue");
                            calRow.set("RESOURCEID", rId);
                            calRow.set("MONTH", new Integer(currentMonth));
                            calRow.set("YEAR", new Integer(year));
                            // Each month writes off one twelfth of the yearly rate applied to
                            // cost, and cost is reset to the book value every December. The charge
                            // is therefore flat within a calendar year and steps down at each year
                            // end. Example: cost 1200 at 40 percent starting in January gives 40 a
                            // month and ends the year at 720; the next year charges 24 a month.
                            depreciationValue = (cost) * ((decPerYear / 100)) / 12;
                            calRow.set("DEPRECIATIONVALUE", new Double(depreciationValue));
                            totalDepreciation = totalDepreciation + depreciationValue;
                            calRow.set("TOTALDEPRECIATION", new Double(totalDepreciation));
                            // totalDepOfYear holds only the write-off since the last December
                            // reset. So cost - totalDepOfYear is the current book value, while
                            // cost holds the value at the start of the year.
                            totalDepOfYear = totalDepOfYear + depreciationValue;
                            depreciatedCost = (cost) - (totalDepOfYear);
                            if (Math.ceil(depreciatedCost) < salvageValue || Math.ceil(depreciatedCost) == 0) {
                                flag = true;
                                break;
                            } else {
                                if (currentMonth == 11) {
                                    year++;
                                    currentMonth = -1;
                                    // The reset happens after depreciatedCost is computed, so the
                                    // BOOKVALUE written for December is unaffected.
                                    cost = depreciatedCost;
                                    totalDepOfYear = 0.0;
                                }
                                lastBookValue = depreciatedCost;
                                lastTotalDepreciation = totalDepreciation;
                                calRow.set("BOOKVALUE", new Double(depreciatedCost));
                                remainingLife--;
                                calRow.set("REMAININGLIFE", new Integer((new Double(remainingLife)).intValue()));
                                depreciatedPercent = totalDepreciation / purchaseCost * 100;
                                calRow.set("DEPRECIATEDPERCENT", new Double(depreciatedPercent));
                                calDo.addRow(calRow);
                                currentMonth = currentMonth + 1;
                            }
                        }
                        if (flag) {
                            remainingLife--;
                            depreciationValue = (lastBookValue) - (salvageValue);
                            totalDepreciation = lastTotalDepreciation + depreciationValue;
                            depreciatedPercent = totalDepreciation / purchaseCost * 100;
                            if (depreciationValue > 0) {
                                Row calRow = new Row("ResourceDepreciationValue");
                                calRow.set("RESOURCEID", rId);
                                calRow.set("MONTH", new Integer(currentMonth));
                                calRow.set("YEAR", new Integer(year));
                                calRow.set("DEPRECIATIONVALUE", new Double(depreciationValue));
                                calRow.set("TOTALDEPRECIATION", new Double(totalDepreciation));
                                calRow.set("BOOKVALUE", new Double(salvageValue));
                                calRow.set("REMAININGLIFE", new Integer((new Double(remainingLife)).intValue()));
                                calRow.set("DEPRECIATEDPERCENT", new Double(depreciatedPercent));
                                calDo.addRow(calRow);
                            }
                        }
                    } else if (tempDepreciationType.trim().equals("Sum Of The Years Digit")) {

                        Boolean flag = false;
                        Boolean nextYear = false;
                        double lastBookValue = cost;
                        double lastTotalDepreciation = 0.0;
                        // Here useful life is read in years. n counts the years left and m is the
                        // sum of the year digits, so 5 years gives m = 15. usefulLife is then
                        // turned into months for the loop and for remaining life.
                        double n = usefulLife;
                        double m = (n + 1) * n / 2;
                        int acquiMonth = currentMonth;
                        usefulLife = usefulLife * 12;
                        remainingLife = usefulLife;
                        for (int i = 0; i < usefulLife; i++) {
                            Row calRow = new Row("ResourceDepreciationValue");
                            calRow.set("RESOURCEID", rId);
                            calRow.set("MONTH", new Integer(currentMonth));
                            calRow.set("YEAR", new Integer(year));
                            if (!nextYear) {
                                // The (12 - acquiMonth) factors cancel, so every month of the
                                // first calendar year writes off (cost - salvage) * n / (12m).
                                // With a cost of 1500, salvage 0 and 5 years, that is 1500 * 5 /
                                // 180, about 41.67 a month.
                                depreciationValue = (((cost) - (salvageValue)) / (12 * m)) * (n * (12 - acquiMonth)) / (12 - acquiMonth);
                            } else if (n != 0) {
                                // After the first December, n has gone down by one for each year.
                                // The monthly charge is (cost - salvage) / (12m) * (n + acquiMonth
                                // / 12). For example, n = 4 with acquiMonth 0 gives 1500 / 180 *
                                // 4, about 33.33.
                                depreciationValue = (((cost) - (salvageValue)) / (12 * m)) * (12 * n + acquiMonth) / 12;
                            } else {
                                depreciationValue = (((cost) - (salvageValue)) / (12 * m)) * (12 * n + acquiMonth) / acquiMonth;
                            }
                            calRow.set("DEPRECIATIONVALUE", new Double(depreciationValue));
                            totalDepreciation = totalDepreciation + depreciationValue;
                            calRow.set("TOTALDEPRECIATION", new Double(totalDepreciation));
                            // Unlike the balance methods, this branch never resets cost, so the
                            // book value is the original cost minus everything written off so far.
                            depreciatedCost = (cost) - (totalDepreciation);
                            if (Math.ceil(depreciatedCost) < salvageValue || Math.ceil(depreciatedCost) == 0) {
                                flag = true;
                                break;
                            } else {
                                // Each December moves on to the next year of the digit sequence.
                                // nextYear stays true from then on.
                                if (currentMonth == 11) {
                                    year++;
                                    currentMonth = -1;
                                    n = n - 1;
                                    nextYear = true;
                                }
                                lastBookValue = depreciatedCost;
                                lastTotalDepreciation = totalDepreciation;
                                calRow.set("BOOKVALUE", new Double(depreciatedCost));
                                remainingLife--;
                                calRow.set("REMAININGLIFE", new Integer((new Double(remainingLife)).intValue()));
                                depreciatedPercent = totalDepreciation / purchaseCost * 100;
                                calRow.set("DEPRECIATEDPERCENT", new Double(depreciatedPercent));
                                currentMonth = currentMonth + 1;
                                calDo.addRow(calRow);
                            }
                        }
                        if (flag) {
                            remainingLife--;
                            depreciationValue = (lastBookValue) - (salvageValue);
                            totalDepreciation = lastTotalDepreciation + depreciationValue;
                            depreciatedPercent = totalDepreciation / purchaseCost * 100;
                            if (depreciationValue > 0) {
                                Row calRow = new Row("ResourceDepreciationValue");
                                calRow.set("RESOURCEID", rId);
                                calRow.set("MONTH", new Integer(currentMonth));
                                calRow.set("YEAR", new Integer(year));
                                calRow.set("DEPRECIATIONVALUE", new Double(depreciationValue));
                                calRow.set("TOTALDEPRECIATION", new Double(totalDepreciation));
                                calRow.set("BOOKVALUE", new Double(salvageValue));
                                calRow.set("REMAININGLIFE", new Integer((new Double(remainingLife)).intValue()));
                                calRow.set("DEPRECIATEDPERCENT", new Double(depreciatedPercent));
                                calDo.addRow(calRow);
                            }
                        }
                    } else if (tempDepreciationType.trim().equals("Declining Balance")) {

                        if (tempUsefulLife != null && !tempUsefulLife.trim().equals("")) {
                            double totalDepOfYear = 0.0;
                            // With a useful life, the yearly rate is the plain straight-line rate
                            // for the life in years, so 60 months gives 20 percent. It is applied
                            // to a cost that resets to the book value every December, as in the
                            // double declining branch.
                            double lifeYear = usefulLife / 12;
                            double decPerYear = (1 / lifeYear) * 100;
                            Boolean flag = false;
                            double lastBookValue = cost;
                            double lastTotalDepreciation = 0.0;
                            remainingLife = (new Double(usefulLife)).intValue();
                            for (int i = 0; i < usefulLife; i++) {
                                Row calRow = new Row("ResourceDepreciationValue");
                                calRow.set("RESOURCEID", rId);
                                calRow.set("MONTH", new Integer(currentMonth));
                                calRow.set("YEAR", new Integer(year));
                                depreciationValue = (cost) * ((decPerYear / 100)) / 12;
                                calRow.set("DEPRECIATIONVALUE", new Double(depreciationValue));
                                totalDepreciation = totalDepreciation + depreciationValue;
                                calRow.set("TOTALDEPRECIATION", new Double(totalDepreciation));

                                totalDepOfYear = totalDepOfYear + depreciationValue;
                                depreciatedCost = (cost) - (totalDepOfYear);
                                if (Math.ceil(depreciatedCost) < salvageValue || Math.ceil(depreciatedCost) == 0) {
                                    flag = true;
                                    break;
                                } else {
                                    if (currentMonth == 11) {
                                        year++;
                                        currentMonth = -1;
                                        cost = depreciatedCost;
                                        totalDepOfYear = 0.0;
                                    }
                                    lastBookValue = depreciatedCost;
                                    lastTotalDepreciation = totalDepreciation;
                                    calRow.set("BOOKVALUE", new Double(depreciatedCost));
                                    remainingLife--;
                                    calRow.set("REMAININGLIFE", new Integer((new Double(remainingLife)).intValue()));
                                    depreciatedPercent = totalDepreciation / purchaseCost * 100;
                                    calRow.set("DEPRECIATEDPERCENT", new Double(depreciatedPercent));
                                    currentMonth = currentMonth + 1;
                                    calDo.addRow(calRow);
                                }
                            }
                            if (flag) {
                                remainingLife--;
                                depreciationValue = (lastBookValue) - (salvageValue);
                                totalDepreciation = lastTotalDepreciation + depreciationValue;
                                depreciatedPercent = totalDepreciation / purchaseCost * 100;
                                if (depreciationValue > 0) {
                                    Row calRow = new Row("ResourceDepreciationValue");
                                    calRow.set("RESOURCEID", rId);
                                    calRow.set("MONTH", new Integer(currentMonth));
                                    calRow.set("YEAR", new Integer(year));
                                    calRow.set("DEPRECIATIONVALUE", new Double(depreciationValue));
                                    calRow.set("TOTALDEPRECIATION", new Double(totalDepreciation));
                                    calRow.set("BOOKVALUE", new Double(salvageValue));
                                    calRow.set("REMAININGLIFE", new Integer((new Double(remainingLife)).intValue()));
                                    calRow.set("DEPRECIATEDPERCENT", new Double(depreciatedPercent));
                                    calDo.addRow(calRow);
                                }
                            }
                        } else {
                            // Without a useful life, the yearly decline percent sets both the rate
                            // and the length. The schedule runs 1200 / declinePercent months, so
                            // 25 percent gives 48 months, charging cost * 0.25 / 12 a month on the
                            // balance at the start of each year.
                            double totalDepOfYear = 0.0;
                            double decPerYear = declinePercent / 100;
                            Boolean flag = false;
                            // lastBookValue starts at 0 here rather than at cost. If the very
                            // first month already reaches the floor, the closing remainder is not
                            // positive and no closing row is written.
                            double lastBookValue = 0.0;
                            double lastTotalDepreciation = 0.0;
                            diffMonth = 1200 / declinePercent;
                            remainingLife = Math.ceil(diffMonth);
                            for (int i = 0; i < diffMonth; i++) {
                                Row calRow = new Row("ResourceDepreciationValue");
                                calRow.set("RESOURCEID", rId);
                                calRow.set("MONTH", new Integer(currentMonth));
                                calRow.set("YEAR", new Integer(year));
                                depreciationValue = ((cost) * (decPerYear)) / 12;
                                calRow.set("DEPRECIATIONVALUE", new Double(depreciationValue));
                                totalDepreciation = totalDepreciation + depreciationValue;
                                calRow.set("TOTALDEPRECIATION", new Double(totalDepreciation));

                                totalDepOfYear = totalDepOfYear + depreciationValue;
                                depreciatedCost = (cost) - (totalDepOfYear);
                                // This branch stops when the rounded-up book value is at or below
                                // salvage. The other branches stop when it is strictly below
                                // salvage or exactly zero.
                                if (Math.ceil(depreciatedCost) <= salvageValue) {
                                    flag = true;
                                    break;
                                } else {
                                    if (currentMonth == 11) {
                                        year++;
                                        currentMonth = -1;
                                        cost = depreciatedCost;
                                        totalDepOfYear = 0.0;
                                    }
                                    lastBookValue = depreciatedCost;
                                    lastTotalDepreciation = totalDepreciation;
                                    calRow.set("BOOKVALUE", new Double(depreciatedCost));
                                    remainingLife--;
                                    calRow.set("REMAININGLIFE", new Integer((new Double(remainingLife)).intValue()));
                                    depreciatedPercent = totalDepreciation / purchaseCost * 100;
                                    calRow.set("DEPRECIATEDPERCENT", new Double(depreciatedPercent));
                                    currentMonth = currentMonth + 1;
                                    calDo.addRow(calRow);
                                }
                            }
                            if (flag) {
                                remainingLife--;
                                depreciationValue = (lastBookValue) - (salvageValue);
                                totalDepreciation = lastTotalDepreciation + depreciationValue;
                                depreciatedPercent = totalDepreciation / purchaseCost * 100;
                                if (depreciationValue > 0) {
                                    Row calRow = new Row("ResourceDepreciationValue");
                                    calRow.set("RESOURCEID", rId);
                                    calRow.set("MONTH", new Integer(currentMonth));
                                    calRow.set("YEAR", new Integer(year));
                                    calRow.set("DEPRECIATIONVALUE", new Double(depreciationValue));
                                    calRow.set("TOTALDEPRECIATION", new Double(totalDepreciation));
                                    calRow.set("BOOKVALUE", new Double(salvageValue));
                                    calRow.set("REMAININGLIFE", new Integer((new Double(remainingLife)).intValue()));
                                    calRow.set("DEPRECIATEDPERCENT", new Double(depreciatedPercent));
                                    calDo.addRow(calRow);
                                }
                            }
                        }
                    }
                    // The rows are merged into the caller's resourceDO, so the caller can save the
                    // schedule together with the resource. The value returned is the book value of
                    // the row for the current month, or 0.0 when the schedule does not cover this
                    // month.
                    resourceDO.merge(calDo);
                    return getCurentBookValueOfAsset(calDo);
                }
            }
        }
        return 0.0;
    }

	/**
	 * Adds a vendor price for a product only when that product–vendor pair has no ComponentVendor
	 * row yet and the vendor id and cost are set and non-zero. An existing pair keeps its price.
	 * Warranty years and months start at 0.
	 */
	public static void addComponentVendor(Long componentId,Long vendorId, Double cost) throws Exception{
        SelectQueryImpl sqImpl = new SelectQueryImpl(Table.getTable("ComponentVendor"));
        sqImpl.addSelectColumn(Column.getColumn("ComponentVendor", "*"));
        Criteria criteria = new Criteria(Column.getColumn("ComponentVendor", "COMPONENTID"),componentId,QueryConstants.EQUAL);
        criteria=criteria.and(Column.getColumn("ComponentVendor", "VENDORID"),vendorId,QueryConstants.EQUAL);
        sqImpl.setCriteria(criteria);
        DataObject componentVendorDO = com.calvodex.sdpod.v3api.utils.DataAccessUtil.getInstance().get(sqImpl);
        if(!componentVendorDO.containsTable("ComponentVendor")&&componentId!=null && vendorId!=null && vendorId!=0L && cost!=null && cost!=0.0){
            DataObject vendDo = com.calvodex.sdpod.v3api.utils.DataAccessUtil.getInstance().constructDataObject();
            Row vendRow = new Row("ComponentVendor");
            vendRow.set("COMPONENTID", componentId);
            vendRow.set("VENDORID", vendorId);
            vendRow.set("COMPONENTPRICE", cost);
            vendRow.set("WARRANTYPERIODYRS", 0L);
            vendRow.set("WARRANTYPERIODMTHS", 0L);
            vendDo.addRow(vendRow);
            ResourcesUtil.getInstance().update(vendDo);
        }

    }

	/**
	 * Looks in the given DataObject only, not the database, for the ResourceDepreciationValue row
	 * of the current month and year. These come from a US-locale Calendar in the default time
	 * zone. MONTH is 0-based as in Calendar.MONTH, matching the rows that depreciationCalculation
	 * writes. Returns 0.0 when there is no such row or table.
	 */
	public static Double getCurentBookValueOfAsset(DataObject dobj) throws Exception{
        Double currentBookValue = 0.0;
        Calendar calendar =  Calendar.getInstance(Locale.US);
        int month = calendar.get(Calendar.MONTH);
        int year = calendar.get(Calendar.YEAR);
        Criteria criteria = new Criteria(Column.getColumn("ResourceDepreciationValue", "YEAR"), year, QueryConstants.EQUAL);
        criteria = criteria.and(Column.getColumn("ResourceDepreciationValue", "MONTH"), month, QueryConstants.EQUAL);
        if(dobj.containsTable("ResourceDepreciationValue")){
            com.adventnet.persistence.Row resourceBookValueRow = dobj.getRow("ResourceDepreciationValue",criteria);
            if(resourceBookValueRow != null){
                currentBookValue = (Double) resourceBookValueRow.get("BOOKVALUE");
            }
        }
        return currentBookValue;
    }

	/**
	 * Reads ISSERVER from the workstation's SystemInfo row. An id with no SystemInfo row gives
	 * false.
	 */
	public boolean isServer(Long wsId)throws Exception{
        DataObject dob = com.calvodex.sdpod.v3api.utils.DataAccessUtil.getInstance().get("SystemInfo",new Criteria(Column.getColumn("SystemInfo","WORKSTATIONID"),wsId,QueryConstants.EQUAL));
        if(!dob.isEmpty()){
            Row  r = dob.getFirstRow("SystemInfo");
            return (Boolean) r.get("ISSERVER");
        }
        return false;
    }

	/**
	 * Builds an asset's cost summary from its ResourceCost rows. The purchase-cost row gives
	 * PurchaseCost, disposal-cost rows are summed into DisposalCost, and every other factor is
	 * summed into OperationalCost. Each amount is rounded to two decimals by getDouble2Dec before
	 * it is added. The map always holds all six keys. Any value that could not be computed is
	 * null, and so is every value when assetId is null.
	 */
	public static HashMap<String, Double> getAssetCosts(Long assetId) throws Exception {
        HashMap<String,Double> costs = new HashMap<String,Double>();
        Double purchaseCost=null;
        Double operationalCost=null;
        Double componentCost=null;
        Double disposalCost=null;
        Double currentCost=null;
        Double totalCost=null;
        DataObject resCostDO = null;
        if (assetId != null) {
            resCostDO = AssetUtil.getInstance().getResourceCosts(assetId);
	        if (resCostDO != null && resCostDO.containsTable("ResourceCost")) {
	        	Long purchaseCostFactor = null;
	        	Long disposalCostFactor = null;
	        	purchaseCostFactor = CommonAssetUtil.getInstance().getCostFactorId("Purchase Cost");
				disposalCostFactor = CommonAssetUtil.getInstance().getCostFactorId("Disposal Cost");
	            Criteria purchaseCostCri = new Criteria(Column.getColumn("ResourceCost", "RESOURCECOSTFACTORID"), purchaseCostFactor, QueryConstants.EQUAL);
	            Long[] costFactors = {purchaseCostFactor,disposalCostFactor};
	            // The criteria excludes both the purchase and the disposal factor ids, so any
	            // other cost factor, including a new one, counts as operational.
	            Criteria operationalCostCri = new Criteria(Column.getColumn("ResourceCost", "RESOURCECOSTFACTORID"), costFactors, QueryConstants.NOT_IN);
	            Criteria disposalCostCri = new Criteria(Column.getColumn("ResourceCost", "RESOURCECOSTFACTORID"), disposalCostFactor, QueryConstants.EQUAL);
	            Iterator operationalCostRows = resCostDO.getRows("ResourceCost",operationalCostCri);
	            Iterator disposalCostRows = resCostDO.getRows("ResourceCost",disposalCostCri);
	            // getRow returns a single row, so only one purchase-cost row is used.
	            Row purchaseCostRow = resCostDO.getRow("ResourceCost",purchaseCostCri);
	            if(purchaseCostRow != null) {
	            	Double purCost = (Double) purchaseCostRow.get("COST");
	                if (purCost != null) {
	                    purchaseCost = ServiceDeskUtil.getDouble2Dec(purCost);
	                }
	            }
	            while(operationalCostRows.hasNext()){
	            	Row opCostRow = (Row) operationalCostRows.next();
	            	Double opCost = (Double) opCostRow.get("COST");
	            	if (opCost != null) {
	            		if(operationalCost == null) {
	                		operationalCost = ServiceDeskUtil.getDouble2Dec(opCost);
	                	} else {
	                		operationalCost = operationalCost + ServiceDeskUtil.getDouble2Dec(opCost);
	                	}
	                }	
	            }
	            while(disposalCostRows.hasNext()){
	            	Row dispCostRow = (Row) disposalCostRows.next();
	            	Double dispCost = (Double) dispCostRow.get("COST");
	            	if (dispCost != null) {
	            		if(disposalCost == null) {
	            			disposalCost = ServiceDeskUtil.getDouble2Dec(dispCost);
	                	} else {
	                		disposalCost = disposalCost + ServiceDeskUtil.getDouble2Dec(dispCost);
	                	}
	                }	
	            }
	        }
	        // Current cost is only requested when a purchase cost exists. Component cost and total
	        // cost are computed either way, and totalCost receives parts that may be null.
	        if(purchaseCost != null) {
	        	currentCost = AssetCostUtil.getInstance().getCurrentCost(assetId);
	        }
	        componentCost = AssetCostUtil.getInstance().getComponentCost(assetId);
	        totalCost = AssetCostUtil.getInstance().getTotalCost(purchaseCost,operationalCost,disposalCost,componentCost);
        }
        costs.put("PurchaseCost", purchaseCost);
        costs.put("OperationalCost", operationalCost);
        costs.put("DisposalCost", disposalCost);
        costs.put("CurrentCost", currentCost);
        costs.put("ComponentCost", componentCost);
        costs.put("TotalCost", totalCost);
        return costs;
    }

	/**
	 * Points the Resources row at the Barcodes row in the same DataObject by copying BARCODEID,
	 * and marks the Resources row as updated. Both rows must already be in dObj. Nothing is saved,
	 * and resourceID is not read.
	 */
	public static DataObject addBarcodeRowToDO(DataObject dObj, Object resourceID) throws Exception {
        new com.adventnet.servicedesk.utils.SDResourceBundle(ServiceDeskUtil.getInstance().getUserId());
        com.adventnet.persistence.Row barcodeRow = dObj.getRow("Barcodes");
        com.adventnet.persistence.Row resourceRow = dObj.getRow("Resources");
        String barcode = (String) barcodeRow.get("BARCODE");
        resourceRow.set("BARCODEID", barcodeRow.get("BARCODEID"));
        dObj.updateRow(resourceRow);
		return dObj;
	}

	/**
	 * Loads the vendor through the OrganizationInfo personality. It throws a ServiceDeskException
	 * with the no-data error code when nothing is found, so callers can use the result without
	 * checking for empty.
	 */
	public static DataObject getVendorDetails(Long vendorID) throws Exception {
        Criteria criteria = new Criteria(Column.getColumn("SDOrganization", "ORG_ID"),vendorID,QueryConstants.EQUAL);
        DataObject vendorDO = ResourcesUtil.getInstance().getForPersonality("OrganizationInfo",criteria);
        if(vendorDO.isEmpty()&&!vendorDO.containsTable("SDOrganization"))
        {
            ServiceDeskException sde = new ServiceDeskException("Vendor does not exist.");
            sde.setErrorCode(ServiceDeskUtil.getInstance().getAdventNetErrorCode("ER_NO_DATA_EXISTS"));
            throw sde;
        }
        return vendorDO;
    }

	/**
	 * Relies on getVendorDetails to throw for an unknown vendor, so the first SDOrganization row
	 * is expected to be present here.
	 */
	public String getVendorName(Long vendorID) throws Exception {
        DataObject dobj = getVendorDetails(vendorID);
        Row row = dobj.getFirstRow("SDOrganization");
        return row.getString("NAME");
    }

	/**
	 * Switches an asset to another product in assetDO and reshapes the rows that depend on its
	 * product type. When the type changes, the old SystemInfo or MobileDevices row is loaded and
	 * marked deleted. A fresh row is added for a workstation, server, phone or tablet type, and
	 * network rows are dropped when the asset leaves the IT types. Depreciation is recomputed only
	 * when the type changed and depreciation was configured. Turning an asset into a component
	 * also moves its attached resources to In Store. The caller saves the assetDO changes; the
	 * utilities called here carry out the depreciation and state changes themselves.
	 */
	public static void updateComponentIdChanges(DataObject assetDO, Long newComponentId, Long oldComponentId,
			AssetBean currentBean) throws Exception {
		
        String newComponentType = AssetUtil.getInstance().getComponentType(newComponentId);
        String oldComponentType = AssetUtil.getInstance().getComponentType(oldComponentId);
        Row resourceRow = assetDO.getFirstRow("Resources");
        Long resourceId = (Long)resourceRow.get("RESOURCEID");
        String resourceName = (String) resourceRow.get("RESOURCENAME");
        // COMPONENTID is changed in memory first. The blocks below compare product types, not
        // product ids, so a move between two products of the same type touches no type-specific
        // rows.
        resourceRow.set("COMPONENTID", newComponentId);
        assetDO.updateRow(resourceRow);
        
        // This stays false when the type is unchanged, so depreciation is only recomputed after a
        // type change.
        Boolean isDepreciationConfigured = false ;
        
        if(!newComponentType.equals(oldComponentType)){
            isDepreciationConfigured = (Boolean) resourceRow.get("ISDEPRECIATIONCONFIGURED");
            if(oldComponentType.equals(AssetUtil.getInstance().getEditedProductType("Workstation")) || oldComponentType.equals(AssetUtil.getInstance().getEditedProductType("Server"))) {
                Criteria c = new Criteria(Column.getColumn("SystemInfo","WORKSTATIONID"),resourceId,QueryConstants.EQUAL);
                DataObject systemInfoDO = com.calvodex.sdpod.v3api.utils.DataAccessUtil.getInstance().get("SystemInfo",c);
                // Merging before deleting brings the stored row into assetDO. The delete is then
                // recorded there and applied when the caller saves assetDO.
                assetDO.merge(systemInfoDO);
                if(assetDO.containsTable("SystemInfo")){
                    Row systemInfoRow = assetDO.getFirstRow("SystemInfo");
                    assetDO.deleteRow(systemInfoRow);

                }    
            }
            else if(oldComponentType.equals(AssetUtil.getInstance().getEditedProductType("Smart Phone")) || oldComponentType.equals(AssetUtil.getInstance().getEditedProductType("Tablet"))) {
                Criteria mobileCriteria = new Criteria(Column.getColumn("MobileDevices","RESOURCEID"),resourceId,QueryConstants.EQUAL);
                DataObject mobileDO = com.calvodex.sdpod.v3api.utils.DataAccessUtil.getInstance().get("MobileDevices",mobileCriteria);
                assetDO.merge(mobileDO);
                if(assetDO.containsTable("MobileDevices")){
                    Row mobileRow = assetDO.getFirstRow("MobileDevices");
                    assetDO.deleteRow(mobileRow);
                }
            }
            if(newComponentType.equals(AssetUtil.getInstance().getEditedProductType("Smart Phone"))||newComponentType.equals(AssetUtil.getInstance().getEditedProductType("Tablet"))) {
                Row mobileRow = new Row("MobileDevices");
                mobileRow.set("RESOURCEID", resourceId);
                assetDO.addRow(mobileRow);

            }
            else if(newComponentType.equals(AssetUtil.getInstance().getEditedProductType("Workstation")) || newComponentType.equals(AssetUtil.getInstance().getEditedProductType("Server"))) {
                Row systemInfoRow = new Row("SystemInfo");
                systemInfoRow.set("WORKSTATIONID", resourceId);
                systemInfoRow.set("WORKSTATIONNAME", resourceName);
                if (newComponentType.equals(AssetUtil.getInstance().getEditedProductType("Server"))) {
                    systemInfoRow.set("ISSERVER", Boolean.TRUE);
                }
                
                systemInfoRow.set("ISMANUALLYUPDATED", Boolean.TRUE);
                assetDO.addRow(systemInfoRow);
            }
            if (!AssetUtil.getInstance().isITAssetComponentType(newComponentType) && AssetUtil.getInstance().isITAssetComponentType(oldComponentType)) { // moved out of IT assets: drop its network info
                // The NetworkInfo rows are fetched, marked deleted and merged, so they are removed
                // when assetDO is saved.
                Criteria cri = new Criteria(Column.getColumn("NetworkInfo", "WORKSTATIONID"), resourceId, QueryConstants.EQUAL);
                DataObject dob = com.calvodex.sdpod.v3api.utils.DataAccessUtil.getInstance().get("NetworkInfo", cri);
                if(dob != null && !dob.isEmpty()){
                    dob.deleteRows("NetworkInfo", (Criteria) null);
                    assetDO.merge(dob);
                }
            }
        }
        if(isDepreciationConfigured){ // Recalculating depreciation for the edited asset
            DepreciationUtil depr = new DepreciationUtil();
            depr.depreciationCalculation(resourceId);
        }
        /**
         * When an asset is turned into a component, its associated resources
         * are moved to In Store and its own state is handled again.
         */
         
         String newResTypeId = AssetUtil.getInstance().getCategoryForComponentDefinition(newComponentId);
         // The categories here are the resource types of the old and new products. Only a change
         // from Asset to Component triggers the block below.
         String oldResTypeId = AssetUtil.getInstance().getCategoryForComponentDefinition(oldComponentId);
         if("Component".equals(newResTypeId) && "Asset".equals(oldResTypeId)){
             List childResIds = AssetUtil.getInstance().getAssociatedResources(resourceId);
             for(int i=0;i<childResIds.size();i++){
                 Long rId = (Long) childResIds.get(i);
                 // Attached resources are moved to In Store one by one, each with the fixed
                 // comment, before the asset's own state is handled.
                 AssetUtil.getInstance().handleState(rId,CommonAssetUtil.getInstance().getAssetStateId("In Store"),ServiceDeskUtil.getInstance().getUserId(),true,"After changing the product type of the parent asset, the child assets are moved to In Store.");
             }
             /**
              * a state that keeps ownership is replaced by In Store
              */
             Long stateId = (Long) resourceRow.get("RESOURCESTATEID");
             if(ResourceStateInfoUtil.getInstance().isOwnershipEnabled(stateId)){
                 stateId = CommonAssetUtil.getInstance().getAssetStateId("In Store");
             }
             AssetUtil.getInstance().handleState(resourceId,stateId,ServiceDeskUtil.getInstance().getUserId(),true);
             
         }
    }

	/**
	 * Counts resources whose product's component type has RESOURCECATEGORYID 2. It uses a COUNT
	 * over RESOURCENAME, and the count returned by DBUtilitiesOP is narrowed to int.
	 */
	public static int getAssociatedAssetCountForITAssets() throws Exception{
		  		int associatedAssetCount = 0;
				SelectQuery sq = new SelectQueryImpl(new Table("Resources"));
				String[] col = {"COMPONENTID"};
				Join j = new Join("Resources","ComponentDefinition",col,col, 1);
				sq.addJoin(j);
				String[] col1 = {"COMPONENTTYPEID"};
				Join j2 = new Join("ComponentDefinition","ComponentType",col1,col1, 1);
				sq.addJoin(j2);
				sq.setCriteria(new Criteria(Column.getColumn("ComponentType","RESOURCECATEGORYID"),new Integer(2),QueryConstants.EQUAL));
				sq.addSelectColumn(Column.getColumn("Resources","RESOURCENAME").count());
				associatedAssetCount = (int) DBUtilitiesOP.getInstance().executeAndGetCountFromDB(sq, 1);
				return associatedAssetCount;
		  	}

		/**
		 * A resource counts as virtual when it appears in VMHosts or in VMInfo. VMHosts is checked
		 * first, and a match there returns at once.
		 */
		public static boolean isVirtualDevice(Long resId) throws Exception
		{
			DataObject dObj = com.calvodex.sdpod.v3api.utils.DataAccessUtil.getInstance().get("VMHosts",new Criteria(Column.getColumn("VMHosts","WORKSTATIONID"),resId,QueryConstants.EQUAL));
			if(dObj != null && dObj.containsTable("VMHosts")) {
				return true;
			}
			dObj = com.calvodex.sdpod.v3api.utils.DataAccessUtil.getInstance().get("VMInfo",new Criteria(Column.getColumn("VMInfo","WORKSTATIONID"),resId,QueryConstants.EQUAL));
			if(dObj != null && dObj.containsTable("VMInfo")){
				return true;
			}
			return false;
		}

		/**
		 * Same as the two-argument form with components included.
		 */
		public static List<Long> getImmediateAssociatedResources(Long resourceId) throws Exception {
			return getImmediateAssociatedResources(resourceId, false);
		}

		/**
		 * True only when compTypeId is the component type whose name equals the edited name of the
		 * Server type.
		 */
		public static boolean isServerProduct(Long compTypeId)throws Exception{
			Criteria c = new Criteria(Column.getColumn("ComponentType", "COMPONENTTYPEID"),compTypeId,QueryConstants.EQUAL);
			c = c.and(new Criteria(Column.getColumn("ComponentType", "COMPONENTTYPENAME"),AssetUtil.getInstance().getEditedProductType("Server"),QueryConstants.EQUAL));
			DataObject dob = com.calvodex.sdpod.v3api.utils.DataAccessUtil.getInstance().get("ComponentType",c);
			return !dob.isEmpty();
		}

		/**
		 * Sets ISRETURNED on the matching LoanResources row only and leaves the resource's state
		 * unchanged. A missing row is ignored.
		 */
		public static void returnLoanedAssetWithoutChangingState(Long resourceId, Long loanId) throws Exception {
			Criteria cri = new Criteria(Column.getColumn("LoanResources", "RESOURCEID"),resourceId,QueryConstants.EQUAL);
			cri = cri.and(Column.getColumn("LoanResources", "LOANID"),loanId,QueryConstants.EQUAL);
			DataObject dObj = com.calvodex.sdpod.v3api.utils.DataAccessUtil.getInstance().get("LoanResources",cri);
			if(dObj != null && dObj.containsTable("LoanResources")){
				Row loanRow = dObj.getFirstRow("LoanResources");
				loanRow.set("ISRETURNED",Boolean.valueOf(true));
				dObj.updateRow(loanRow);
				com.calvodex.sdpod.v3api.utils.DataAccessUtil.getInstance().update(dObj);
			}
		}

		/**
		 * Returns the state ids of one of two non-overlapping groups. false returns the states
		 * with ISOWNERSHIPMANDATORY set. true returns the states that maintain ownership while
		 * ownership is not mandatory.
		 */
		public static ArrayList<Long> getOwnerMandatoryStates(boolean maintainOwnershipOnly) throws Exception{
			Criteria cri = null;
				if (!maintainOwnershipOnly) {
					cri = new Criteria(Column.getColumn("ResourceState", "ISOWNERSHIPMANDATORY"), Boolean.valueOf(true),
							QueryConstants.EQUAL);
				} else {
					// only for the scenario when maintain ownership is
					// enabled, but Is Owner Mandatory is disabled.
					cri = new Criteria(Column.getColumn("ResourceState", "MAINTAINOWNERSHIP"), Boolean.valueOf(true),
							QueryConstants.EQUAL);
					cri = cri.and(new Criteria(Column.getColumn("ResourceState", "ISOWNERSHIPMANDATORY"),
							Boolean.valueOf(false), QueryConstants.EQUAL));
				}
				DataObject dob = com.calvodex.sdpod.v3api.utils.DataAccessUtil.getInstance().get("ResourceState", cri);
				ArrayList<Long> mandatoryOwnerList = new ArrayList<Long>();
				if (dob != null) {
					Iterator it = dob.getRows("ResourceState");
					while (it.hasNext()) {
						Row row = (Row) it.next();
						mandatoryOwnerList.add((Long) row.get("RESOURCESTATEID"));
					}
				}
				return mandatoryOwnerList;
			}

		/**
		 * Returns COMPONENTPRICE for the vendor–product pair, or 0 when the pair has no row.
		 */
		public static Double getPriceForVendor(Long vendorId,Long componentId)throws Exception{
			Criteria cri = new Criteria(Column.getColumn("ComponentVendor","VENDORID"),vendorId,QueryConstants.EQUAL);
			cri = cri.and(new Criteria(Column.getColumn("ComponentVendor","COMPONENTID"),componentId,QueryConstants.EQUAL));
			DataObject priceObj = com.calvodex.sdpod.v3api.utils.DataAccessUtil.getInstance().get("ComponentVendor",cri);
			if(priceObj != null && priceObj.containsTable("ComponentVendor")) {
				Row priceRow = priceObj.getFirstRow("ComponentVendor");
				return (Double) priceRow.get("COMPONENTPRICE");
			}
			return 0d;
		}

		/**
		 * Returns the resources attached directly to resourceId, meaning rows whose
		 * ASSTTORESOURCEID is resourceId, one level deep. excludeComponent drops those whose
		 * product has the Component resource type.
		 */
		public static List<Long> getImmediateAssociatedResources(Long resourceId, boolean excludeComponent) throws Exception {
			List<Long> associatedResources = new ArrayList<Long>();
			SelectQuery sql = new SelectQueryImpl(Table.getTable("ResourceAssociation"));
			sql.addSelectColumn(Column.getColumn(null, "*"));
			sql.addJoin(new Join("ResourceAssociation", "Resources", new String[] {"RESOURCEID"}, new String[] {"RESOURCEID"}, 1));
			sql.addJoin(new Join("Resources", "ComponentDefinition", new String[] {"COMPONENTID"}, new String[] {"COMPONENTID"}, 1));
			sql.addJoin(new Join("ComponentDefinition", "ComponentType", new String[] {"COMPONENTTYPEID"}, new String[] {"COMPONENTTYPEID"}, 1));
			sql.addJoin(new Join("ComponentType", "ResourceType", new String[] {"RESOURCETYPEID"}, new String[] {"RESOURCETYPEID"}, 1));
			Criteria criteria = new Criteria(Column.getColumn("ResourceAssociation", "ASSTTORESOURCEID"), resourceId,QueryConstants.EQUAL);
			if(excludeComponent) {
				criteria = criteria.and(new Criteria(Column.getColumn("ResourceType", "TYPE"), "Component", QueryConstants.NOT_EQUAL));
			}
			sql.setCriteria(criteria);
			DataObject resourceAssociationDO = com.calvodex.sdpod.v3api.utils.DataAccessUtil.getInstance().get(sql);
			if (resourceAssociationDO.containsTable("ResourceAssociation")) {
				Iterator<Row> it = resourceAssociationDO.getRows("ResourceAssociation");
				while (it.hasNext()) {
					Row resourceAssociationRow = it.next();
					Long rId = (Long) resourceAssociationRow.get("RESOURCEID");
					associatedResources.add(rId);
				}
			}
			return associatedResources;
		}

	public static boolean isNWAdapterAllowed(Long comTypeId) throws Exception {

		// Looks for the component type being a Non-IT category or a Component resource type;
		// adapters are allowed only when no such row is found.
		SelectQuery sq =  new SelectQueryImpl(Table.getTable("ComponentType"));
		sq.addSelectColumn(Column.getColumn("ComponentType","COMPONENTTYPEID"));
		sq.addSelectColumn(Column.getColumn("ResourceCategory","CATEGORY"));
		sq.addSelectColumn(Column.getColumn("ResourceType","TYPE"));
		
		Join join1=new Join("ComponentType","ResourceCategory",
				new String[] {"RESOURCECATEGORYID"},new String[] {"RESOURCECATEGORYID"},2);
		sq.addJoin(join1);
		
		Join join2=new Join("ComponentType","ResourceType",
				new String[] {"RESOURCETYPEID"},new String[] {"RESOURCETYPEID"},2);
		sq.addJoin(join2);
		

		
		Criteria cri =new Criteria(Column.getColumn("ComponentType","COMPONENTTYPEID"), comTypeId, 0);
		Criteria crit =new Criteria(Column.getColumn("ResourceCategory","CATEGORY"), "Non-IT", 0);
		crit = crit.or(new Criteria(Column.getColumn("ResourceType","TYPE"), "Component", 0));

		cri = cri.and(crit);
		sq.setCriteria(cri);
		DataObject dObj = com.calvodex.sdpod.v3api.utils.DataAccessUtil.getInstance().get(sq);
		// An id that matches no component type also finds no row, so it returns true as well.
		if (dObj != null && dObj.containsTable("ComponentType")) {
			return false;
		}
		return true;
	}

	/**
	 * Combines the ids from the unique-info, asset-info and owner-info searches, and the set
	 * collapses duplicates across them. Above 500 ids, the set is cut to the first 500 in HashSet
	 * iteration order, which has nothing to do with how well an id matched.
	 */
	public HashSet getOptimiedAssetSearchCriteriaForAssetAPI(String searchString) throws Exception{
		HashSet<Long> resourceIDs=new HashSet<Long>();
		resourceIDs.addAll(getAssetIDs_UniqueInfo(searchString));
		resourceIDs.addAll(getAssetIDs_AssetInfo(searchString));
		resourceIDs.addAll(getAssetIDs_OwnerInfo(searchString));

		if(resourceIDs.size()>500) {
			ArrayList<Long> ids=new ArrayList<Long>(resourceIDs);
			resourceIDs=new HashSet<Long>(ids.subList(0, 500));
		}		
		return resourceIDs;
	}

	/**
	 * Workstation counterpart of the asset search above. It combines the workstation-info,
	 * owner-info and asset-info results and applies the same 500-id cut.
	 */
	public HashSet<Long> getOptimiedWSSearchIdsForAssetAPI(String searchStr) throws Exception{
		HashSet<Long> toReturn=new HashSet<Long>();

		toReturn.addAll(getWsIDs_WsInfo(searchStr));
		toReturn.addAll(getWsIDs_OwnerInfo(searchStr));
		toReturn.addAll(getWsIDs_AssetInfo(searchStr));

		if(toReturn.size()>500) {
			ArrayList<Long> ids=new ArrayList<Long>(toReturn);
			toReturn=new HashSet<Long>(ids.subList(0, 500));
		}		
		return toReturn;
	}

	/**
	 * Returns the product's ComponentDefinition row, or null for an unknown id.
	 */
	public static Row getComponentRow(Long componentId) throws Exception{
		Criteria c=new Criteria(Column.getColumn("ComponentDefinition","COMPONENTID"),componentId,0);
		DataObject dob=com.calvodex.sdpod.v3api.utils.DataAccessUtil.getInstance().get("ComponentDefinition", c);
		if(!dob.isEmpty()){
			return dob.getRow("ComponentDefinition");
		}
		return null;
	}

	/**
	 * True when refFieldName is one of the workstation sub-entity keys in WORKSTATION_REF_ENTITY,
	 * such as "processors". The match is case-sensitive.
	 */
	public static boolean hasRefFieldName(String refFieldName){
			boolean criteria = false;
			if(WORKSTATION_REF_ENTITY.containsKey(refFieldName)){
				criteria = true;
			}
			return criteria;
	}

	/**
	 * Builds, without saving, the rows that record a new asset's owner from the API bean: a
	 * state-history row, an optional lease row, and either owner rows for an assigned user or
	 * department or association rows when another asset uses this one. The user, the department
	 * and the used-by asset may each be given by id or by name, and are resolved to ids first.
	 * When none of them resolves, the returned DataObject is empty.
	 */
	public static DataObject getAssetOwnerDetails(InputData inputData, Long userID, Row resourceRow) throws Exception {
		DataObject ownerDO = ResourcesUtil.getInstance().constructDataObject();
		AssetBean currentBean = (AssetBean)inputData.getCurrentBeanObject();
		String isLeased = null;
		// Any non-null loan_start marks the asset as leased. loan_end must then be present too,
		// because both values are read further down.
		if (!currentBean.isNull("loan_start")){
		 isLeased = "on";
		}
		boolean isLease = false;
		Long leaseStartLong = null;
		Long leaseEndLong = null;
		// used_by_asset decides the mode. With it, the asset is associated to another asset and
		// takes that asset's owner. Without it, the given user or department is assigned directly.
		String assignedType = null;
		if (!currentBean.isNull("used_by_asset")){
			assignedType = "Associate";
		} else {
			assignedType = "Assign";
		}
		String user = null;
		if (!currentBean.isNull("user")){
			JSONObject userObj = currentBean.optJSONObject("user");
			// An id wins over a name. A name is matched exactly against AaaUser.FIRST_NAME, and
			// the first match is used.
			if(!userObj.isNull("id")){
				Long userId = (Long)userObj.optLong("id");
				user = userId.toString();
			} else if(!userObj.isNull("name")){
				String userName = (String)userObj.optString("name");
				DataObject userObject = com.calvodex.sdpod.v3api.utils.DataAccessUtil.getInstance().get("AaaUser", new Criteria(Column.getColumn("AaaUser", "FIRST_NAME"), userName, 0));
				if(userObject != null){
					Row userRow = userObject.getFirstRow("AaaUser");
					Long userId = (Long)userRow.get("USER_ID");
					user = userId.toString();
				}
			}
		}
		String department = null;
		if (!currentBean.isNull("department")){
			JSONObject deptObj = currentBean.optJSONObject("department");
			if(!deptObj.isNull("id")){
				Long deptId = (Long)deptObj.optLong("id");
				department = deptId.toString();
			} else if(!deptObj.isNull("name")){
				// A department name is resolved within the given site when a site id or site name
				// is supplied, and by name alone through AssetUtil otherwise.
				String deptName = (String)deptObj.optString("name");
				String siteName = null;
				if(!deptObj.isNull("site")){
					JSONObject siteObj = deptObj.optJSONObject("site");
					if(!siteObj.isNull("id")){
						// A site id must resolve to an SDOrganization row; its name is then used
						// the same way as a site name given directly.
						Long siteId = (Long)siteObj.getLong("id");
						DataObject siteObject = com.calvodex.sdpod.v3api.utils.DataAccessUtil.getInstance().get("SDOrganization", new Criteria(Column.getColumn("SDOrganization", "ORG_ID"), siteId, 0));
						if(siteObject != null){
							Row siteRow = siteObject.getFirstRow("SDOrganization");
							siteName = (String)siteRow.get("NAME");
						}
					} else if(!siteObj.isNull("name")){
						siteName = (String)siteObj.optString("name");
					}
				}
				if(siteName != null){
					Long deptId = AssetUtil.getInstance().getDepartmentId(deptName,siteName);
					department = deptId.toString();
				} else {
					Long deptId = AssetUtil.getInstance().getDepartmentId(deptName);
					department = deptId.toString();
				}
			}
		}
		Long resourceStateId = (Long) resourceRow.get("RESOURCESTATEID");
		Long ownerUserId = null;
		Long deptId = null;
		if(user != null){
			ownerUserId = new Long(user);
		}
		if(department != null){
			deptId = new Long(department);
		}
		if (isLeased != null) {
			JSONObject startTime = (JSONObject)currentBean.optJSONObject("loan_start");
			JSONObject endTime = (JSONObject)currentBean.optJSONObject("loan_end");
			// The lease bounds are the "value" fields of the loan date objects.
			leaseStartLong = startTime.optLong("value");
			leaseEndLong =  endTime.optLong("value");
			isLease = true;
		}
		String asset = null;
		if (!currentBean.isNull("used_by_asset")){
			JSONObject assetObj = currentBean.optJSONObject("used_by_asset");
			JSONObject listInfo = new JSONObject();
			// Each key of used_by_asset becomes an "is" condition, but listInfo holds only one
			// search_criteria, so with several keys the last key iterated is the one searched. The
			// first asset found is used; if none is found, asset stays null.
			Object[] assetKeys = assetObj.keySet().toArray();
			for(int index = 0; index < assetKeys.length; index++){
				String field = (String)assetKeys[index];
				Object value = assetObj.get(field);
				JSONObject searchCriteria = new JSONObject();
				java.util.ArrayList<Object> list = new java.util.ArrayList<Object>();
				list.add(value);
				searchCriteria.put("field", field);
				searchCriteria.put("condition", "is");
				searchCriteria.put("values", list);
				listInfo.put("search_criteria", searchCriteria);
			}
			APIResult apiResult = SDPAPIUtil.invokeListAPICall("asset", listInfo, null, null, Boolean.valueOf(true), Boolean.valueOf(false)).result;
			JSONObject result = apiResult.getResultJSON(EntityOperation.GET);
			JSONArray assetList = result.getJSONArray("assets");
			if(assetList.length() > 0){
				Long assetID  = ((JSONObject) assetList.opt(0)).getLong("id");
				asset = assetID.toString();
			}
		}
		// Nothing is added unless at least one of owner user, department or used-by asset
		// resolved.
		if(ownerUserId != null || deptId != null || asset != null){
			Long time = System.currentTimeMillis();
			// All rows share one timestamp, and the owner-history row refers to this state-history
			// row's STATEHISTORYID, so the caller can save them together.
			Row resourceStateHistoryRow = new Row("ResourceStateHistory");
			resourceStateHistoryRow.set("RESOURCEID", resourceRow.get("RESOURCEID"));
			resourceStateHistoryRow.set("RESOURCESTATEID", resourceStateId);
			resourceStateHistoryRow.set("STARTTIME", time);
			resourceStateHistoryRow.set("USERID", userID);
			resourceStateHistoryRow.set("COMMENTS", currentBean.getStateComment());
			ownerDO.addRow(resourceStateHistoryRow);
			if(isLease){
				Row rlRow = new Row("ResourceLease");
				rlRow.set("RESOURCEID", resourceRow.get("RESOURCEID"));
				rlRow.set("STARTTIME", leaseStartLong);
				rlRow.set("ENDTIME", leaseEndLong);
				ownerDO.addRow(rlRow);
			}
			Row row = new Row("ResourceOwner");
			row.set("RESOURCEID", resourceRow.get("RESOURCEID"));
			Row assetOwnerHistoryRow = new Row("ResourceOwnerHistory");
			assetOwnerHistoryRow.set("RESOURCEID", resourceRow.get("RESOURCEID"));
			assetOwnerHistoryRow.set("STARTTIME", time);
			assetOwnerHistoryRow.set("STATEHISTORYID", resourceStateHistoryRow.get("STATEHISTORYID"));
			assetOwnerHistoryRow.set("ISLEASED", isLease);
			assetOwnerHistoryRow.set("TASKUSERID", userID);
			assetOwnerHistoryRow.set("COMMENTS", currentBean.getStateComment());
			// In Assign mode, the owner and owner-history rows are added only when a user or a
			// department is present.
			if(assignedType.equals("Assign") && (ownerUserId != null || deptId != null)){
				row.set("USERID", ownerUserId);
				row.set("DEPTID", deptId);
				assetOwnerHistoryRow.set("USERID", ownerUserId);
				assetOwnerHistoryRow.set("DEPTID", deptId);
				ownerDO.addRow(row);
				ownerDO.addRow(assetOwnerHistoryRow);
			}
			// In Associate mode, the owner comes from the used-by asset's ResourceOwner row rather
			// than from the request. If that asset has no owner, the new owner rows carry no user
			// or department.
			if(assignedType.equals("Associate")){
				Row resoAssoRow = new Row("ResourceAssociation");
				// The association row takes RESOURCEOWNERID from the owner row, and the
				// association-history row takes it from the owner-history row, so each pair is
				// linked when the DataObject is saved.
				resoAssoRow.set("RESOURCEOWNERID", row.get("RESOURCEOWNERID"));
				resoAssoRow.set("RESOURCEID", resourceRow.get("RESOURCEID"));
				resoAssoRow.set("ASSTTORESOURCEID", new Long(asset));
				ownerDO.addRow(resoAssoRow);
				DataObject associatedOwnerDO = com.calvodex.sdpod.v3api.utils.DataAccessUtil.getInstance().get("ResourceOwner", new Criteria(Column.getColumn("ResourceOwner", "RESOURCEID"), new Long(asset), 0));
				if (!associatedOwnerDO.isEmpty()){
					Row assoOwnerRow = associatedOwnerDO.getFirstRow("ResourceOwner");
					Long assoOwnerId = (Long) assoOwnerRow.get("USERID");
					Long assoDeptId = (Long) assoOwnerRow.get("DEPTID");
					row.set("USERID", assoOwnerId);
					row.set("DEPTID", assoDeptId);
					assetOwnerHistoryRow.set("USERID", assoOwnerId);
					assetOwnerHistoryRow.set("DEPTID", assoDeptId);
				}
				Row asOwnerHisRow = new Row("ResourceAssociationHistory");
				asOwnerHisRow.set("RESOURCEOWNERID", assetOwnerHistoryRow.get("RESOURCEOWNERID"));
				asOwnerHisRow.set("RESOURCEID", resourceRow.get("RESOURCEID"));
				asOwnerHisRow.set("ASSTTORESOURCEID", new Long(asset));
				ownerDO.addRow(asOwnerHisRow);
				ownerDO.addRow(row);
				ownerDO.addRow(assetOwnerHistoryRow);
			}
		}
		return ownerDO;
	}

	/**
	 * Same join as getResourceTypeForComponentId, but starting from a component type id. Returns
	 * null when the id is unknown.
	 */
	public static String getResourceTypeForComponentTypeId(Long componentTypeID) throws Exception {
		String returnValue=null;
		SelectQueryImpl sqImpl=new SelectQueryImpl(Table.getTable("ComponentType"));
		
		String[] resourceTypeId = { "RESOURCETYPEID" };
		Join join_ResourceType = new Join("ComponentType", "ResourceType",
				resourceTypeId, resourceTypeId, 2);
		sqImpl.addJoin(join_ResourceType);
		Criteria criteria=new Criteria(Column.getColumn("ComponentType", "COMPONENTTYPEID"), componentTypeID, 0);
		sqImpl.setCriteria(criteria);
		sqImpl.addSelectColumn(Column.getColumn("ComponentType", "*"));
		sqImpl.addSelectColumn(Column.getColumn("ResourceType", "*"));
		DataObject resourcetypeDO = com.calvodex.sdpod.v3api.utils.DataAccessUtil.getInstance().get(sqImpl);
		
		if(resourcetypeDO.containsTable("ResourceType")){
			Row resourceTypeRow = resourcetypeDO.getFirstRow("ResourceType");
			returnValue = (String)resourceTypeRow.get("TYPE");
		}
		return returnValue;
	}

	/**
	 * Fetches the asset's open state-history row together with its open owner-history row and any
	 * association history joined to it. Both ENDTIME conditions apply to the joined rows.
	 */
	public static DataObject getPreviousHistory(Long assetID) throws Exception{
		SelectQuery sql = new SelectQueryImpl(Table.getTable("ResourceStateHistory"));
		Column c = new Column(null,"*");
		sql.addSelectColumn(c);
		Join owner=new Join("ResourceStateHistory","ResourceOwnerHistory",new String[]{"STATEHISTORYID"},new String[]{"STATEHISTORYID"},1);
		sql.addJoin(owner);
		Join asso=new Join("ResourceOwnerHistory","ResourceAssociationHistory",new String[]{"RESOURCEOWNERID"},new String[]{"RESOURCEOWNERID"},1);
		sql.addJoin(asso);
		Criteria criteria = new Criteria(Column.getColumn("ResourceStateHistory", "RESOURCEID"), assetID, 0);
		criteria = criteria.and(new Criteria(Column.getColumn("ResourceStateHistory", "ENDTIME"), null, 0));
		criteria = criteria.and(new Criteria(Column.getColumn("ResourceOwnerHistory", "ENDTIME"), null, 0));
		sql.setCriteria(criteria);
		DataObject dob = com.calvodex.sdpod.v3api.utils.DataAccessUtil.getInstance().get(sql);
		return dob;
	} 

	/**
	 * Returns a resource's product id, or null when the resource does not exist.
	 */
	public static Long getComponentID(Long resourceID) throws Exception{
		SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("Resources"));
		sql.addSelectColumn(Column.getColumn("Resources","COMPONENTID"));
		sql.addSelectColumn(Column.getColumn("Resources","RESOURCEID"));
		Criteria c = new Criteria(Column.getColumn("Resources","RESOURCEID"),resourceID,0);
		sql.setCriteria(c);
		DataObject dob = com.calvodex.sdpod.v3api.utils.DataAccessUtil.getInstance().get(sql);
		if(!dob.isEmpty()){
			Row resourceRow = dob.getRow("Resources");
			return (Long)resourceRow.get("COMPONENTID");
		}
		return null;
	}

	/**
	 * Enforces the IT asset license limit when an asset comes back into use. It throws
	 * SDPAPIException 7001, naming the allowed count, when all of these hold: the new state is In
	 * Use, the open state-history row says Expired or Disposed, the asset is an IT resource, and
	 * no license count is left. The state checked is the one in the open history row; the value
	 * read from oldBean is replaced by it.
	 */
	public static void checkLicense(AssetBean oldBean,AssetBean newBean) throws Exception{
		Long activeStateId = CommonAssetUtil.getInstance().getAssetStateId("In Use");
		Long expiredStateId = CommonAssetUtil.getInstance().getAssetStateId("Expired");
		Long disposedStateId = CommonAssetUtil.getInstance().getAssetStateId("Disposed");
		Long assetID = newBean.getId();
		boolean isITResource = AssetUtil.getInstance().isITResource(assetID);
		Long newResourceStateId = newBean.getAssetStateId();
		
		
		DataObject historyDO = getPreviousHistory(assetID);
		Long prevStateId = oldBean==null?null:oldBean.getAssetStateId();
		if(activeStateId.equals(newResourceStateId)){
			if(historyDO.containsTable("ResourceStateHistory")){
				Row stHisRow = historyDO.getFirstRow("ResourceStateHistory");
				prevStateId = (Long)stHisRow.get("RESOURCESTATEID");
				if((prevStateId.equals(expiredStateId) || prevStateId.equals(disposedStateId))){
					if( isITResource && !AssetUtil.getInstance().isLicenseCountAvailable()){
						Long allowedWSCount = AssetUtil.getInstance().getWorkstationCount();
						throw new SDPAPIException("Your license type does not allow you to add or discover more than "+allowedWSCount+" IT assets.",7001);
					}
				}
			}
		}
	} 

	/**
	 * True when the resource's product has the Component resource type. An unknown resource gives
	 * false.
	 */
	public static boolean isComponentByResourceId(Long resourceId) throws Exception{
		String[] componentId = { "COMPONENTID" };
		SelectQueryImpl sqImpl = new SelectQueryImpl(Table
				.getTable("Resources"));
		Join join= new Join("Resources","ComponentDefinition",componentId,componentId,1);
		sqImpl.addJoin(join);
		String[] componentTypeId={"COMPONENTTYPEID"};
		Join join_componentType=new Join("ComponentDefinition","ComponentType",componentTypeId,componentTypeId,1);
		sqImpl.addJoin(join_componentType);
		String[] resourceTypeId = { "RESOURCETYPEID" };
		Join join_resourceType = new Join("ComponentType", "ResourceType",
				resourceTypeId, resourceTypeId, 1);
		sqImpl.addJoin(join_resourceType);
		Criteria c = new Criteria(Column.getColumn("Resources",
				"RESOURCEID"), resourceId, 0);
		sqImpl.setCriteria(c);
		Column column = Column.getColumn("ResourceType", "*");
		sqImpl.addSelectColumn(column);
		DataObject dO = com.calvodex.sdpod.v3api.utils.DataAccessUtil.getInstance().get(sqImpl);
		if(dO.containsTable("ResourceType")){
			Row resourceTypeRow = dO.getFirstRow("ResourceType");
			String resourceType = (String) resourceTypeRow.get("TYPE");
			if(resourceType.equals("Component")){
				return true;
			}
		}
		return false;
	}

	/**
	 * Counts the resource's NetworkInfo rows by walking through them, and returns 0 when there are
	 * none.
	 */
	public static int networkAdapterCount(long resId) throws Exception{
		SelectQuery sq = new SelectQueryImpl(Table.getTable("NetworkInfo"));
		sq.addSelectColumn(Column.getColumn("NetworkInfo", "NETWORKID"));
		sq.setCriteria(new Criteria(Column.getColumn("NetworkInfo", "WORKSTATIONID"), Long.valueOf(resId), 0));
		DataObject dObj =  com.calvodex.sdpod.v3api.utils.DataAccessUtil.getInstance().get(sq);
		int adapterCount = 0;
		if(dObj.containsTable("NetworkInfo")){
			Iterator it = dObj.getRows("NetworkInfo");
			while(it.hasNext()){
				adapterCount++;
				it.next();
			}
		}
		return adapterCount;
	}

	/**
	 * Recomputes the parent's costs with getAssetCosts and pushes them through the asset update
	 * API. A null parentId does nothing.
	 */
	public static void updateAssetData(Long parentId,boolean isTxn) throws Exception{
		if(parentId != null){
			HashMap<String, Double> cost = AssetApiUtil.getAssetCosts(parentId);
			AssetApiUtil.updateAssetData(parentId,cost,false,isTxn);
		}
	}

	/**
	 * Either deletes the asset's ResourceToCost rows, or sends valuesToSet as an asset update
	 * through the default entity handler. In the update, the map keys such as PurchaseCost and
	 * TotalCost become the JSON field names, and the asset id is added as "id". inTxn is not read.
	 */
	public static void updateAssetData(Long assetId,HashMap<String, Double> valuesToSet, boolean deleteResourceCost,boolean inTxn) throws Exception {
		if (deleteResourceCost) {
			Criteria crt=new Criteria(Column.getColumn("ResourceToCost", "RESOURCEID"),assetId,0);
			ResourcesUtil.getInstance().delete(crt);
		} else {
			JSONObject json = new JSONObject(valuesToSet);		
			json.put("id", assetId);	
			JSONObject assetData = new JSONObject();
			assetData.put("asset",json);	
			Entity e=Entity.getByName("asset");	
			DefaultEntityHandler reqhandler = (DefaultEntityHandler) EntityLocator
					.getEntityHandler(e);
			InputData data = new InputData(assetData, e, assetId);
			APIRequest request = APIRequest.getInstance(data, null,true,EntityOperation.UPDATE);
			request.operation = EntityOperation.UPDATE;
			reqhandler.handleAPICall(request);
		}
	}

	/**
	 * Maps a 0-based month index, as used by Calendar.MONTH, to its three-letter English name: 0
	 * gives "Jan" and 11 gives "Dec". Any other number gives null.
	 */
	public static String getMonth(int num) throws Exception{
		HashMap<Integer,String> monthMapping = new HashMap<Integer,String>();
		monthMapping.put(0, "Jan");
		monthMapping.put(1, "Feb");
		monthMapping.put(2, "Mar");
		monthMapping.put(3, "Apr");
		monthMapping.put(4, "May");
		monthMapping.put(5, "Jun");
		monthMapping.put(6, "Jul");
		monthMapping.put(7, "Aug");
		monthMapping.put(8, "Sep");
		monthMapping.put(9, "Oct");
		monthMapping.put(10, "Nov");
		monthMapping.put(11, "Dec");
		return monthMapping.get(num);
	}

	/**
	 * Returns a one-entry map from the resource id to its state description, or an empty map when
	 * the resource is unknown.
	 */
	public static HashMap<Long, String> getResourceStateAsMap(Long resourceid) throws Exception
	{
		HashMap<Long, String> resState = new HashMap<Long, String>();
		
		SelectQuery sql = new SelectQueryImpl(Table.getTable("Resources"));
		sql.addSelectColumn(Column.getColumn("Resources", "RESOURCEID"));
		sql.addSelectColumn(Column.getColumn("Resources", "RESOURCESTATEID"));
		sql.addSelectColumn(Column.getColumn("ResourceState","RESOURCESTATEID"));
		sql.addSelectColumn(Column.getColumn("ResourceState","STATEDESC"));
		
		sql.setCriteria(new Criteria(Column.getColumn("Resources","RESOURCEID"), resourceid, 0));
		sql.addJoin(new Join("Resources","ResourceState", new String[] {"RESOURCESTATEID"}, new String[] {"RESOURCESTATEID"}, 2));
		
		DataObject dob = com.calvodex.sdpod.v3api.utils.DataAccessUtil.getInstance().get(sql);
		if ( (dob != null) && (!dob.isEmpty()) ) {
			Row resRow = dob.getRow("ResourceState");
			resState.put(resourceid, (String) resRow.get("STATEDESC"));
		}
	
		return resState;
		
		
	}	

	/**
	 * Deletes the AuditHistory rows of the given workstations in pages. Each pass fetches the
	 * AUDITIDs within Range(1, 100) that still match and deletes them, and the loop ends when a
	 * fetch finds no AuditHistory rows.
	 */
	public static void removeAuditHistory(ArrayList<Long> workstationIds) throws Exception {
		SelectQuery sq=new SelectQueryImpl(Table.getTable("AuditHistory"));
		sq.addSelectColumn(Column.getColumn("AuditHistory", "AUDITID"));
		sq.setCriteria(new Criteria(Column.getColumn("AuditHistory", "WORKSTATIONID"), workstationIds.toArray(), 0));
		sq.setRange(new Range(1, 100));
		while(true) {
			DataObject dObj= com.calvodex.sdpod.v3api.utils.DataAccessUtil.getInstance().get(sq);
			List auditList=new ArrayList();
			if(!dObj.containsTable("AuditHistory")) {
				break;
			}
			Iterator it=dObj.getRows("AuditHistory");
			while(it.hasNext()) {
				Row row1=(Row)it.next();
				Long auditId=(Long)row1.get("AUDITID");
				auditList.add(auditId);
			}
			// The delete criteria is built from exactly the AUDITIDs fetched in this pass.
			Criteria delCri=new Criteria(Column.getColumn("AuditHistory", "AUDITID"), auditList.toArray(), 8);
			com.calvodex.sdpod.v3api.utils.DataAccessUtil.getInstance().delete(delCri);
		}
		
	}

	/**
	 * Builds a CI history entry for one hardware item or attachment. It adds a CIHistory header
	 * row when existingHistoryDO has none, and a CIHistoryDetails row whose ADDITIONALINFO
	 * summarises the item from dataObject. The result is a new DataObject that also merges in
	 * existingHistoryDO, so repeated calls for one operation share a single header. Nothing is
	 * saved.
	 */
	public static DataObject populateCiHistory(Long ciId,Long operationTime,JSONObject dataObject,String tableName, DataObject existingHistoryDO,String operationName) throws Exception{
		
		DataObject dObj= ResourcesUtil.getInstance().constructDataObject();
		DataObject operationDO=ResourcesUtil.getInstance().get("AuditOperation",new Criteria(Column.getColumn("AuditOperation", "OPERATIONSTRING"), operationName, 0));
		Long operationId=null;
		if(operationDO.containsTable("AuditOperation")) {
			operationId=(Long) operationDO.getFirstRow("AuditOperation").get("OPERATION");
			
		}
		// An operation name that is missing from AuditOperation stops the history build with an
		// exception.
		if(operationId==null) {
			LOGGER.log(Level.SEVERE, "Data inconsistency detected in the database in the table AuditOperation. There is no row corresponding to the operation string: Delete");
			throw new Exception("Data inconsistency detected in the database.");
		}
		
		String editMode="sdp.admin.api.key.head";
		Long userId=ServiceDeskUtil.getInstance().getUserId();
		String userName="-";
		// Without a current user, the row records user id 0 and the user name "-".
		if(userId==null) {
			userId=0l;
		}else{
			userName=ServiceDeskUtil.getInstance().getUserName(userId);
		}
		Row row =null;
		if(existingHistoryDO == null || !existingHistoryDO.containsTable("CIHistory"))
		{
			row=new Row("CIHistory");
			row.set("CIID", ciId);
			row.set("OPERATIONTIME", operationTime);
			row.set("EDITMODE", editMode);
			row.set("USERID", userId);
			row.set("USERNAME", userName);
		}
		Row historyRow = new Row("CIHistoryDetails");
		// The details row goes under the existing header when one is given, and under the new
		// header row created above otherwise.
		if(existingHistoryDO != null && existingHistoryDO.containsTable("CIHistory"))
		{
			historyRow.set("HISTORYID", existingHistoryDO.getFirstRow("CIHistory").get("HISTORYID"));
		}
		else
		{
			historyRow.set("HISTORYID", row.get("HISTORYID"));
		}

		String attribute ="";
		String additionalInfo="";
		String primaryKey="";
		// Each known table sets the attribute, the primary key and the summary text; an unknown
		// table leaves all three empty. A field error inside a branch is logged and keeps the
		// values set before the failure.
		if("NetworkInfo".equals(tableName)){
			attribute="Network";
				String macAddr="";
				String ipAddr="";
				String nic="";
				String gateway="";
				String dhcpServer="";
				if(dataObject != null){
					try
					{
						macAddr=(String) dataObject.get("mac_address");
						ipAddr=(String) dataObject.get("ip_address");
						nic=(String) dataObject.get("name");
						gateway=(String) dataObject.get("gateway");
						dhcpServer=(String) dataObject.get("dhcp_server");
						primaryKey=macAddr;
						additionalInfo="IP Address - "+ipAddr+",Mac Address - "+macAddr+",NIC - "+nic+",Default Gateway - "+gateway+", DHCP Server - "+dhcpServer;
					}
					catch(Exception e)
					{
						e.printStackTrace();
						LOGGER.log(Level.INFO, "Exception while fetching the CI history details...");
					}
			}
		}
		else if("ProcessorInfo".equals(tableName)){
			attribute="Processor";
			String processorName="";
			String manufacturer="";
			String cpu_Speed="";
			String coreCount="";
			Double cpuSpeed=null;
			if(dataObject != null){
				try
				{
					processorName=(String) dataObject.get("name");
					manufacturer=(String) dataObject.get("manufacturer");
					cpuSpeed= dataObject.getDouble("speed");
					if (cpuSpeed!=null){
						// The speed is divided by 1000 and labelled GHz; for example, 2400 becomes
						// 2.4.
						Double cpuSpeedInGHz=cpuSpeed/1000;
						cpu_Speed=cpuSpeedInGHz.toString();
					}
					if (!dataObject.isNull("number_of_cores")) {
							coreCount=(String) dataObject.get("number_of_cores");
					}
					else
					{
							coreCount="-";
					}
					primaryKey=processorName;
					additionalInfo="Processor Name - "+processorName+",Manufacturer - "+manufacturer+",CPU Speed - "+cpu_Speed+" GHz ,Number of Cores - "+coreCount;
				}
				catch(Exception e)
				{
					e.printStackTrace();
					LOGGER.log(Level.INFO, "Exception while fetching the CI history details...");
				}
			}
		}
		else if("HardDiskInfo".equals(tableName)){
			attribute="HardDisk";
			String model="";
			String serialNo="";
			Long capacity=null;
			if(dataObject != null){
				try
				{
					model=(String) dataObject.get("model");
					serialNo=(String) dataObject.get("serial_number");
					capacity=(Long) dataObject.getLong("capacity");
					// Capacity is divided by the float constant here to get the figure labelled
					// GB.
					Float capacityInGB=capacity.longValue()/1.0737418E09F;
					primaryKey=model;
					additionalInfo="Model -"+ model+" ,Serial Number -"+serialNo+" ,Capacity -"+capacityInGB.toString()+" GB";
				}
				catch(Exception e)
				{
					e.printStackTrace();
					LOGGER.log(Level.INFO, "Exception while fetching the CI history details...");
				}
			}
		}
		else if("MonitorInfo".equals(tableName)){
			attribute="Monitor";
			String monitorType="";
			String serialNo="";
			String manufacturer="";
			if(dataObject != null){
				try
				{
					monitorType=(String) dataObject.get("monitor_type");
					serialNo=(String) dataObject.get("serial_number");
					manufacturer=(String) dataObject.get("manufacturer");
					primaryKey=monitorType;
					additionalInfo="Monitor Type -"+monitorType+" ,Serial Number -"+serialNo+" ,Manufacturer -"+manufacturer;
				}
				catch(Exception e)
				{
					e.printStackTrace();
					LOGGER.log(Level.INFO, "Exception while fetching the CI history details...");
				}
			}
		}
		else if("MouseInfo".equals(tableName)){
			attribute="Mouse";
			String mouseType="";
			String serialNo="";
			String manufacturer="";
			if(dataObject != null){
				try
				{
					mouseType=(String) dataObject.get("mouse_type");
					serialNo=(String) dataObject.get("mouse_serial_number");
					manufacturer=(String) dataObject.get("mouse_manufacturer");
					primaryKey=mouseType;
					additionalInfo="Mouse Type -"+mouseType+" ,Serial Number -"+serialNo+" ,Manufacturer -"+manufacturer;
				}
				catch(Exception e)
				{
					e.printStackTrace();
					LOGGER.log(Level.INFO, "Exception while fetching the CI history details...");
				}
			}
		}
		else if("SoftwareInfo".equals(tableName)){
			attribute="Software";
			if(dataObject != null){
				try
				{
					// Software items get no primary key; only the software name is recorded.
					JSONObject swObject=(JSONObject) dataObject.get("software");
					String swName=(String) swObject.get("name");
					additionalInfo=swName;
				}
				catch(Exception e)
				{
					e.printStackTrace();
					LOGGER.log(Level.INFO, "Exception while fetching the CI history details...");
				}
			}
		}
		else if("PortInfo".equals(tableName)){
			attribute="Port";
			if(dataObject != null){
				try{
					additionalInfo=(String) dataObject.get("name");
				}catch(Exception e)
				{
					e.printStackTrace();
					LOGGER.log(Level.INFO, "Exception while fetching the CI history details...");
				}
			}
		}
		else if("SDeskAttachment".equals(tableName)){
			attribute="File attachment";
			if(dataObject != null){
				try{
					additionalInfo=(String) dataObject.get("name");
				}catch(Exception e)
				{
					e.printStackTrace();
					LOGGER.log(Level.INFO, "Exception while fetching the CI history details...");
				}
			}
		}
		// TABLENAME and ATTRIBUTE both receive the display attribute. The value fields are set to
		// "-" because the item is described in ADDITIONALINFO instead.
		historyRow.set("TABLENAME", attribute);
		historyRow.set("ATTRIBUTE", attribute);
		historyRow.set("CONVERSIONTYPE", "-");
		historyRow.set("NEWVALUE", "-");
		historyRow.set("OLDVALUE", "-");
		historyRow.set("PRIMARYKEY", primaryKey);
		historyRow.set("OPERATION", operationId);
		historyRow.set("ADDITIONALINFO", additionalInfo);
		if(row!=null)
		{
			dObj.addRow(row);
		}
		dObj.addRow(historyRow);
		if(existingHistoryDO != null)
		{
			dObj.merge(existingHistoryDO);
		}
		return dObj;
	}

	/**
	 * Deletes the RecentItems rows that point at the given assets. The AssetRI join finds them,
	 * and all the deletions are saved in one update.
	 */
	public static void removeRecentItems(ArrayList<Long> resourceIds) throws Exception
	{
		SelectQuery sq = new SelectQueryImpl(Table.getTable("AssetRI"));
		sq.addSelectColumn(Column.getColumn("AssetRI", "ASSETID"));
		sq.addSelectColumn(Column.getColumn("RecentItems", "ITEMID"));
		Join join=new Join("AssetRI","RecentItems",new String[]{"ITEMID"},new String[]{"ITEMID"},2);
		sq.addJoin(join);
		sq.setCriteria(new Criteria(Column.getColumn("AssetRI", "ASSETID"), resourceIds.toArray(), 0));
		DataObject dObj= com.calvodex.sdpod.v3api.utils.DataAccessUtil.getInstance().get(sq);
		if(dObj!=null && dObj.containsTable("RecentItems")){
			Iterator it=dObj.getRows("RecentItems");
			while(it.hasNext()) {
				Row row=(Row)it.next();
			dObj.deleteRow(row);
			}
			com.calvodex.sdpod.v3api.utils.DataAccessUtil.getInstance().update(dObj);
		}	
	
	}

	/**
	 * Returns one page of visible product types for a dropdown, built as a list API search.
	 * Visibility is always required. Optional Asset-type, name-like, IT-category and exclusion
	 * conditions are added as AND children. The default entry, when given, is placed first, and
	 * only on the first page.
	 */
	public static JSONArray getProductTypesToSelect(JSONObject defaultDropdownData, int dropdownLength, int pagesToSkip,
			String searchText, Boolean isAssetsAlone, JSONObject params) throws Exception{
		Boolean isITCategory = params.optBoolean("isITCategory");
		JSONObject search_criteria = new JSONObject(), childrenJSON = null;
		JSONArray children_criteria = new JSONArray();
		search_criteria.put("field","is_visible");
		search_criteria.put("value","true");
		search_criteria.put("condition","is");
		if (isAssetsAlone) {
			childrenJSON = new JSONObject();
			childrenJSON.put("field", "type.name");
			childrenJSON.put("value", "Asset");
			childrenJSON.put("condition", "is");
			childrenJSON.put("logical_operator", "AND");
			children_criteria.put(childrenJSON);
		}
		if (searchText != null && !"".equals(searchText.trim())) {
			childrenJSON = new JSONObject();
			childrenJSON.put("field", "name");
			childrenJSON.put("value", searchText);
			childrenJSON.put("condition", "like");
			childrenJSON.put("logical_operator", "AND");
			children_criteria.put(childrenJSON);
		}
		if(isITCategory) {
			childrenJSON = new JSONObject();
			childrenJSON.put("field", "category.name");
			childrenJSON.put("value", "IT");
			childrenJSON.put("condition", "is");
			childrenJSON.put("logical_operator", "AND");
			children_criteria.put(childrenJSON);
		}
		if (!params.isNull("Exclude_List")) {
			JSONArray exclude_List = params.getJSONArray("Exclude_List");
			for(int index = 0; index < exclude_List.length(); index++) {
				// Excluded names go through getEditedProductType, so built-in types are excluded
				// under their current display names.
				String editedProductTypeName = AssetUtil.getInstance().getEditedProductType(exclude_List.getString(index));
				childrenJSON = new JSONObject();
				childrenJSON.put("field", "name");
				childrenJSON.put("value", editedProductTypeName);
				childrenJSON.put("condition", "is not");
				childrenJSON.put("logical_operator", "AND");
				children_criteria.put(childrenJSON);
			}
		}
		JSONObject list_info = new JSONObject();
		if (children_criteria.length() > 0) {
			search_criteria.put("children", children_criteria);
		}
		list_info.put("search_criteria", search_criteria);
		list_info.put("row_count", dropdownLength);
		list_info.put("sort_field", "name");
		if (pagesToSkip > 0) {
			// Example: 20 rows per page with pagesToSkip 2 starts at index 41, the first row of
			// the third page.
			list_info.put("start_index", (dropdownLength*pagesToSkip)+1);
		}
		JSONArray fieldsReq = new JSONArray().put("id").put("name");
		list_info.put("fields_required", fieldsReq);
		JSONArray result = SDPAPIUtil.getJSONArrayForEntity("product_type", list_info, null, true, true);
		JSONArray product_types = new JSONArray();
		if (defaultDropdownData != null) {
			if (pagesToSkip == 0) {
				product_types.put(defaultDropdownData);
			}
			for (int i = 0; i < result.length(); i++) {
				product_types.put(result.optJSONObject(i));
			}
		} else {
			product_types = result;
		}
		return product_types;
	}

	/**
	 * Product counterpart of getProductTypesToSelect. The first condition present, checked in the
	 * order product type, Asset-only, name-like, becomes the root criterion, and later ones are
	 * added under it as AND children. With no condition at all, search_criteria stays null.
	 */
	public static JSONArray getProductsToSelect(JSONObject defaultDropdownData, Long componentTypeId, int dropdownLength,
			int pagesToSkip, String searchText, Boolean isAssetsAlone)
			throws Exception {
		JSONObject search_criteria = null;
		if(componentTypeId != null && componentTypeId != 0l && !"0".equals(componentTypeId)) {
			search_criteria = new JSONObject();
			search_criteria.put("field", "product_type.id").put("condition", "=").put("value",componentTypeId);
		}
		if(isAssetsAlone) {
			JSONObject isAssetCri = new JSONObject().put("field", "product_type.type.name").put("condition", "=")
					.put("value", "Asset");
			if(search_criteria == null) {
				search_criteria = isAssetCri;
			} else {
				isAssetCri.put("logical_operator", "AND");
				search_criteria.put("children", new JSONArray().put(isAssetCri));
			}
		}
		if (searchText != null && !"".equals(searchText.trim())) {
			JSONObject isAssetCri = new JSONObject().put("field", "name").put("condition", "like")
					.put("value", searchText);
			if(search_criteria == null) {
				search_criteria = isAssetCri;
			} else {
				isAssetCri.put("logical_operator", "AND");
				JSONArray children = new JSONArray();
				if(search_criteria.has("children")) {
					children = search_criteria.optJSONArray("children");
				}
				search_criteria.put("children", children.put(isAssetCri));
			}
		}
		JSONArray fieldsReq = new JSONArray().put("id").put("name");
		JSONObject list_info = new JSONObject().put("row_count", dropdownLength);
		if(pagesToSkip > 0) {
			list_info.put("start_index", (dropdownLength*pagesToSkip)+1);
		}
		list_info.put("search_criteria", search_criteria);
		list_info.put("fields_required", fieldsReq);
		JSONArray result = SDPAPIUtil.getJSONArrayForEntity("product", list_info, null, true, true);
		JSONArray products = new JSONArray();
		if (defaultDropdownData != null) {
			if (pagesToSkip == 0) {
				products.put(defaultDropdownData);
			}
			for (int i = 0; i < result.length(); i++) {
				products.put(result.optJSONObject(i));
			}
		} else {
			products = result;
		}
		return products;
	}

	    /**
	     * Builds the _links response for one asset or for the collection. The candidate actions
	     * from getActions are filtered through modifyActionByConditions. For a single entity, the
	     * links go under its id; for a collection, they are returned as a JSONObject array. On any
	     * error, the failure is added to the messages, links is set to an empty array and the
	     * error is logged. The messages are attached in every case.
	     */
	    public APIResult getLinks(APIRequest apiRequest) throws Exception {
	    EntityOrRelationshipResponse er = new EntityOrRelationshipResponse("_links");
	    EntityMessages messages = null;
	    JSONArray actions = new JSONArray();
	    try{
	    messages = new EntityMessages();
	    actions = getActions(apiRequest);
	    if(actions!=null){
	    if(apiRequest.entityId!=null){
	    JSONObject result = new JSONObject();
	    JSONArray links = new JSONArray();
	    Boolean add;
	    add = true;
	    for(int i=0;i<actions.length();i++){
	        // For remote_control_links, add stays true, so every action from getRDSLinks is kept
	        // without further checks.
	        if(!apiRequest.convenienceOperationName.equalsIgnoreCase("remote_control_links")){
	            add = modifyActionByConditions(apiRequest, actions.getJSONObject(i));
	        }
	        if (add) {
	                links.put(actions.getJSONObject(i));
	            }
	    }
	    result.put("id", apiRequest.entityId);
	    result.put("links", links);
	    er.setData(result);
	    }
	    else{
	        // Collection response: the permitted links are returned as a plain JSONObject array
	    int len = actions.length();
	    int index = 0;
	    JSONArray links = new JSONArray();
	    for(int i = 0; i < len; i++) {
	    Boolean add = modifyActionByConditions(apiRequest, actions.getJSONObject(i));
	    if(add) {
	        links.put(actions.getJSONObject(i));
	        index++;
	    }
	    }
	
	    // links holds only the kept actions, so index equals links.length() and the array is
	    // filled in the same order.
	    JSONObject[] modifiedLinks = new JSONObject[index];
	    for(int i = 0; i < index; i++) {
	        modifiedLinks[i] = links.getJSONObject(i);
	    }
	    er.setData(modifiedLinks);
	    }
	    }
	    }catch(Exception apiex){
	    messages.addFailure(apiex);
	    JSONObject data = new JSONObject();
	    JSONArray emptyLinksArray = new JSONArray();
	    data.put("links", emptyLinksArray);
	    er.setData(data);
	    LOGGER.log(Level.SEVERE,apiex.getMessage(), apiex);
	    }finally{
	    er.addMessages(messages);
	    }
	    return new APIResult(er);
	    }


    /**
     * This function decides by the conditions whether an action is to be kept;
     * actions can be removed and modified with this function
     * @param apiRequest
     * @param action
     * @return
     * @throws Exception
     */
    private Boolean modifyActionByConditions(APIRequest apiRequest, JSONObject action) throws Exception {// NO I18N
        // Decides, for each action key, whether the link is shown, and may rename copy_asset for
        // workstations and servers. CI entities are mapped to their resource id first. With no
        // resource id, the list-level rules for remote setups, sites and user type apply. For CI
        // entities, modify_ci_type depends on the CI type tree. With a resource id, the rules look
        // at the asset's state, type and agent. A key that no rule rejects is kept.
        String key = action.getString("key");
        Long resourceId = apiRequest.entityId;
        if (apiRequest.entity.getName().equals("assetci") || apiRequest.entity.getName().equals("workstationci")) {// NO I18N
            resourceId = CMDBUtil.getInstance().getResourceID(resourceId);
        }
        // componentId is looked up from the resource id. It is the value given to isITResource and
        // isComponent below.
        Long componentId = new DepreciationUtil().getComponentId(resourceId);
        AssetUtil assetUtil = AssetUtil.getInstance();
        String operationName = (String) apiRequest.getTransientValue("type");// NO I18N
        com.adventnet.servicedesk.utils.SDResourceBundle bnd = new com.adventnet.servicedesk.utils.SDResourceBundle(ServiceDeskUtil.getInstance().getUserId());
        // Workstation list rules: on remote setups, the group, depreciation, department, state and
        // site actions are removed. Site assignment also needs sites to be enabled, and
        // agent_remote_setting is dropped for user type "F".
        if (operationName.equals("it_asset_links") && (apiRequest.entity.getName().equals("workstation") || apiRequest.entity.getName().equals("workstationci")) && resourceId == null) { // NO I18N BEGIN
            if (AssetUtil.isRemote && (key.equals("add_to_group") || key.equals("add_depreciation") || key.equals("assign_to_department") || key.equals("modify_state") || key.equals("assign_to_site"))) {// NO I18N
                return false;
            } else if (key.equals("assign_to_site") && !AssetUtil.isRemote && !ServiceDeskUtil.getInstance().isSiteEnabled()) {// NO I18N
                return false;
            } else if (key.equals("agent_remote_setting") && Wield.getInstance().getUserType().equals("F")) {// NO I18N
                return false;
            }
        } else if ((operationName.equals("common_links") || operationName.equals("asset_links") || operationName.equals("it_asset_links")) && resourceId == null) {// NO I18N
            if (AssetUtil.isRemote) {
                if (key.equals("excluded_from_scan") || key.equals("change_scan_credential") || key.equals("scan_now") || key.equals("links_scan")) {// NO I18N
                    return true;
                } else {
                    return false;
                }
            } else if (key.equals("assign_to_site") && !ServiceDeskUtil.getInstance().isSiteEnabled()) {// NO I18N
                return false;
            }
        } else if ((apiRequest.entity.getName().equals("assetci") || apiRequest.entity.getName().equals("workstationci")) && key.equals("modify_ci_type")) {// NO I18N
            boolean modifyCIType = false;
            Map<String, String[]> ciType = apiRequest.inputData.getParams();
            String[] typeIds = ciType.get("id"); // NO I18N
            if (typeIds != null) {
                Long ciTypeId = Long.valueOf(typeIds[0]);
                Vector chilIds = CMDBUtil.getChildCITypeIds(ciTypeId, null);
                Vector parentIds = CMDBUtil.getInstance().getParentCITypeIds(ciTypeId, null);
                CMDBUtil.getInstance();
                Long mapTo = CMDBUtil.getCITypeMapToId(ciTypeId);
                if (mapTo != null) {
                    String resourceType = assetUtil.getResourceTypeForComponentTypeId(mapTo);
                    if (resourceType.equals("Component")) {// NO I18N
                        return modifyCIType;
                    }
                }
                // Example: two child ids, three parent ids, or any mapped product type that is not
                // a Component each allow the change. A mapped Component type always blocks it.
                if ((chilIds.size() > 1) || (parentIds.size() > 2) || (mapTo != null)) { // 2 excluding on custom ci terms and the selected ci type.
                    modifyCIType = true;
                }
            }
            return modifyCIType;
        } else if (resourceId != null) {
            // change_scan_credential needs an IT resource in a state where scanning is enabled.
            if ((key.equals("change_scan_credential")) && (!assetUtil.isITResource(componentId) || !ResourceStateInfoUtil.getInstance().isScanEnabled(assetUtil.getResourceStateId(resourceId)))) {// NO I18N
                return false;
            } else if ((key.equals("modify_state") || key.equals("modify_type")) && AssetUtil.isRemote) {// NO I18N
                return false;
            } else if (key.equals("copy_asset")) {// NO I18N
                // copy_asset is offered only outside remote setups and only for assets that are
                // neither disposed nor expired. For workstations, the label switches to the server
                // or workstation wording.
                if (!assetUtil.isDisposedORExpired(resourceId) && !AssetUtil.isRemote) {
                    if (assetUtil.isWorkstation(resourceId) && this.isServer(resourceId)) {
                        action.put("name", bnd.getString("sdp.inventory.wsRtPanel.copyServerTitle"));// NO I18N
                    } else if (assetUtil.isWorkstation(resourceId) && !this.isServer(resourceId)) {
                        action.put("name", bnd.getString("sdp.inventory.wsRtPanel.copyWS.title"));// NO I18N
                    }
                    return true;
                } else {
                    return false;
                }
            } else if (key.equals("add_software")) {// NO I18N
                if (assetUtil.isWorkstation(resourceId) && !assetUtil.isDisposedORExpired(resourceId) && !assetUtil.isVMHost(resourceId)) {
                    return true;
                } else {
                    return false;
                }
            } else if (key.equals("attach_asset") || key.equals("attach_component")) {// NO I18N
                // Components and disposed or expired assets cannot take attachments. attach_asset
                // also needs the asset to have no parent of its own.
                if (assetUtil.isComponent(componentId) || assetUtil.isDisposedORExpired(resourceId)) {
                    return false;
                } else if (!AssetUtil.isRemote && AssetUtil.getInstance().getParentResourceID(resourceId) == null && key.equals("attach_asset")) {// NO I18N
                    return true;
                } else if (!AssetUtil.isRemote && key.equals("attach_component")) {// NO I18N
                    return true;
                } else {
                    return false;
                }
            } else if (AssetUtil.isRemote && (key.equals("add_depreciation") || key.equals("attach_document"))) {// NO I18N
                return false;
            } else if (key.equals("uninstall_agent") || key.equals("upgrade_agent")) {// NO I18N

                // Agent actions need a workstation with an installed agent that is neither
                // disposed nor expired.
                if (!assetUtil.isWorkstation(resourceId) || !assetUtil.isAgentInstalled(assetUtil.getWorkstationName(resourceId)) || assetUtil.isDisposedORExpired(resourceId)) {
                    return false;
                } else {
                    if (assetUtil.isAgentInLatestVersion(resourceId) && key.equals("upgrade_agent")) {// NO I18N
                        return true;
                    } else if (key.equals("uninstall_agent")) {// NO I18N
                        return true;
                    }
                }
            } else if (operationName.equals("it_asset_links") && apiRequest.entity.getName().equals("workstation")
                    && (key.equals("change_credential") || key.equals("agent_remote_setting") || key.equals("help"))) {// NO I18N
                // These workstation keys need a user type other than "F", the RemoteDesktop
                // module, a workstation, and a state other than disposed or expired. Beyond that,
                // each key has its own extra rule, and a key that fails its rule returns false.
                if (Wield.getInstance().getUserType().equals("F") || !ServiceDeskUtil.getInstance().isModuleEnabled("RemoteDesktop") || !assetUtil.isWorkstation(resourceId) || assetUtil.isDisposedORExpired(resourceId)) {
                    return false;
                } else if (key.equals("change_credential") && ResourceStateInfoUtil.getInstance().isScanEnabled(assetUtil.getResourceStateId(resourceId))) {// NO I18N
                    return true;
                } else if (key.equals("agent_remote_setting") && ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin", apiRequest.userId)) {// NO I18N
                    String osName = this.getOsName(resourceId);
                    // agent_remote_setting is kept for SDAdmin users when the OS name is null,
                    // empty or "-", or when its lower-case form contains "microsoft" or "windows".
                    if (osName == null || "".equals(osName) || "-".equals(osName) || osName.toLowerCase().indexOf("microsoft") != -1 || osName.toLowerCase().indexOf("windows") != -1) {
                        return true;
                    }
                } else if (key.equals("help") && assetUtil.isAgentRemoteDesktopEnabled() && ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin", apiRequest.userId)) {// NO I18N
                    return true;
                }
                return false;
            }
        }
        return true;
    }

    /**
     * Returns OSNAME from the workstation's OsInfo row, or null when there is none.
     */
    private String getOsName(Long resourceId) throws Exception {
        DataObject dob = com.calvodex.sdpod.v3api.utils.DataAccessUtil.getInstance().get("OsInfo", new Criteria(Column.getColumn("OsInfo", "WORKSTATIONID"), resourceId, 0)); // NO I18N
        if (dob != null && dob.containsTable("OsInfo")) {
            return (String) (dob.getFirstRow("OsInfo").getString("OSNAME")); // NO I18N
        }
        return null;
    }

    /**
     * This function will build the actions list for the request
     * @param apiRequest
     * @return
     * @throws Exception
     */

    private JSONArray getActions(APIRequest apiRequest) throws Exception {
        // Builds the candidate actions in layers: common links, then asset links, then IT asset
        // links, then workstation links. Each layer is added only for the matching operation type
        // or for workstation _links requests, and uses the single-entity or list constants
        // depending on whether an entity id is present. Each layer keeps only the links the user's
        // roles allow, and the scan link is appended last.
        String operationName = (String) apiRequest.getTransientValue("type");// NO I18N
        Long entityId = apiRequest.entityId;
        if (apiRequest.entity.getName().equals("assetci") || apiRequest.entity.getName().equals("workstationci")) {// NO I18N
            entityId = CMDBUtil.getInstance().getResourceID(entityId);
        }
        Long userId = apiRequest.userId;
        JSONArray actions = new JSONArray();
        if (entityId != null) {
            // Remote-control requests skip the role layers and return the RDS methods for the
            // client OS given in client_os.
            if (apiRequest.convenienceOperationName.equals("remote_control_links")) {
                String clientOSName = apiRequest.inputData.getInputJSON().getString("client_os");
                actions = this.getRDSLinks(clientOSName, entityId);
                return actions;
            }
            if (operationName.equals("common_links") || operationName.equals("asset_links") || operationName.equals("it_asset_links")
                    || ((apiRequest.entity.getName().equals("workstation") || apiRequest.entity.getName().equals("workstationci")) && apiRequest.convenienceOperationName.equals("_links"))) {// NO I18N
                actions = this.getUserLinks(actions, AssetConstants.COMMONLINKS, userId);
            }
            if (operationName.equals("asset_links") || operationName.equals("it_asset_links")
                    || ((apiRequest.entity.getName().equals("workstation") || apiRequest.entity.getName().equals("workstationci")) && apiRequest.convenienceOperationName.equals("_links"))) {// NO I18N
                actions = this.getUserLinks(actions, AssetConstants.ASSET_LINKS, userId);
            }
            if (operationName.equals("it_asset_links")
                    || ((apiRequest.entity.getName().equals("workstation") || apiRequest.entity.getName().equals("workstationci")) && apiRequest.convenienceOperationName.equals("_links"))) {// NO I18N
                actions = this.getUserLinks(actions, AssetConstants.IT_ASSET_LINKS, userId);
            }
            if ((apiRequest.entity.getName().equals("workstation") || apiRequest.entity.getName().equals("workstationci")) && apiRequest.convenienceOperationName.equals("_links")) {// NO I18N
                actions = this.getUserLinks(actions, AssetConstants.WORKSTATION_LINKS, userId);
            }
        } else {
            if (operationName.equals("common_links") || operationName.equals("asset_links") || operationName.equals("it_asset_links")
                    || ((apiRequest.entity.getName().equals("workstation") || apiRequest.entity.getName().equals("workstationci")) && apiRequest.convenienceOperationName.equals("_links"))) {// NO I18N
                actions = this.getUserLinks(actions, AssetConstants.LIST_COMMONLINKS, userId);
            }
            if (operationName.equals("asset_links") || operationName.equals("it_asset_links")
                    || ((apiRequest.entity.getName().equals("workstation") || apiRequest.entity.getName().equals("workstationci")) && apiRequest.convenienceOperationName.equals("_links"))) {// NO I18N
                actions = this.getUserLinks(actions, AssetConstants.LIST_ASSET_LINKS, userId);
            }
            if (operationName.equals("it_asset_links")
                    || ((apiRequest.entity.getName().equals("workstation") || apiRequest.entity.getName().equals("workstationci")) && apiRequest.convenienceOperationName.equals("_links"))) { // NO I18N
                actions = this.getUserLinks(actions, AssetConstants.LIST_IT_ASSET_LINKS, userId);
            }
            if ((apiRequest.entity.getName().equals("workstation") || apiRequest.entity.getName().equals("workstationci")) && apiRequest.convenienceOperationName.equals("_links")) {// NO I18N
                actions = this.getUserLinks(actions, AssetConstants.LIST_WORKSTATION_LINKS, userId);
            }
            // CI list views get the CI links only for the asset_links and it_asset_links
            // operations.
            if ((apiRequest.entity.getName().equals("assetci") || apiRequest.entity.getName().equals("workstationci")) && (operationName.equals("it_asset_links") || operationName.equals("asset_links"))) {// NO I18N
                actions = this.getUserLinks(actions, AssetConstants.LIST_CI_LINKS, userId);
            }
        }
        // The scan link needs the Scan Now role. For a single entity, its state must allow
        // scanning. For the list, the user must be able to create or modify workstations and
        // IsSasBuild must be false.
        if (operationName.equals("it_asset_links") && ServiceDeskUtil.getInstance().isUserContainsRole("Scan Now", apiRequest.userId)) {// NO I18N
            JSONObject scanObj = new JSONObject().put("method", "get").put("name", "links_scan").put("key", "links_scan").put("href", "/assets/_links_scan");// NO I18N
            if (entityId != null && ResourceStateInfoUtil.getInstance().isScanEnabled(AssetUtil.getInstance().getResourceStateId(entityId))) {
                actions.put(scanObj);
            } else if (entityId == null && (ServiceDeskUtil.getInstance().isUserContainsRole("CreateInventoryWS", userId) || ServiceDeskUtil.getInstance().isUserContainsRole("ModifyInventoryWS", userId)) && !ServiceDeskUtil.getInstance().IsSasBuild()) {// NO I18N
                actions.put(scanObj);
            }
        }
        return actions;
    }

    /**
     * This function will get the Remote Control Actions
     * @param clientOSType
     * @param workstationId
     * @return
     * @throws Exception
     */
    private JSONArray getRDSLinks(String clientOSType, Long workstationId) throws Exception {
        // Builds the remote-control actions for one workstation. It requires that the user type is
        // not "F", RemoteDesktop is enabled, the workstation is neither expired nor disposed, the
        // global remote-control setting allows it, and the user has AERemoteControl. Each method
        // from getRDSMethods becomes an action with its rdsId, name and URL, and methods left
        // without a URL are dropped.
        Boolean isDCIntegrated = ApplicationsUtil.getInstance().isProductIntegrated("DesktopCentral");// NO I18N
        JSONArray actions = new JSONArray();
        String workstationName = AssetUtil.getInstance().getWorkstationName(workstationId);
        if (!Wield.getInstance().getUserType().equals("F") && ServiceDeskUtil.getInstance().isModuleEnabled("RemoteDesktop") && !AssetUtil.getInstance().isWSInExpiredDisposedState(workstationId) && this.checkGlobalRemoteRole() && ServiceDeskUtil.getInstance().isUserContainsRole("AERemoteControl")) {
            ArrayList remoteControlLinks = AssetUtil.getInstance().getRDSMethods(clientOSType, AssetUtil.getInstance().getOSName(workstationId));
            for (int i = 0; i < remoteControlLinks.size(); i++) {
                Hashtable link = (Hashtable) remoteControlLinks.get(i);
                Enumeration e = link.keys();
                while (e.hasMoreElements()) {
                    Long key = (Long) e.nextElement();
                    String name = (String) link.get(key);
                    JSONObject method = new JSONObject();
                    method.put("rdsId", key);// NO I18N
                    method.put("name", name);// NO I18N
                    String url = "";
                    if ("Web RDP".equals(name)) {// NO I18N
                        url = "WebRemote.do?wsId=" + workstationId + "&action=usercomment&actionFor=webremote&protocol=rdp"; // No I18N
                        method.put("target", "_blank"); // No I18N
                    } else if (!ServiceDeskUtil.getInstance().isRemoteServer()) { // Check for premises installation
                        if (!isDCIntegrated && name.equals("Desktop Central")) { // No I18N
                            url = "https://www.product-vendor.example/products/service-desk/desktop-central-system-tools-plugin.html?sdprds"; // No I18N //NO I18N
                            method.put("target", "_blank");// No I18N
                        } else {
                            HashMap<String, Boolean> operationAllowed = AssetUtil.getInstance().isDCOperationAllowedForNode(workstationId);
                            if (operationAllowed != null && operationAllowed.containsKey("showRC") && (operationAllowed.get("showRC"))) { // No I18N
                                url = "javascript:NewWindow('DCToolsActions.do?operation=AssetAction&dcaction=remotecontrol&wsName=" + XSSEncoder.getInstance().encodeURL(workstationName) + "','Remote_Control','1100','650','no','center');"; // No I18N //NO I18N
                            }
                        }
                    }
                    if (url != null && !url.equals("")) {
                        method.put("url", url);
                        actions.put(method);
                    }
                }
            }
        }
        return actions;
    }

    /**
     * This function will check whether the remote control access role is enabled or not
     * @return
     * @throws Exception
     */
    private boolean checkGlobalRemoteRole() throws Exception {
        // The whole GlobalConfig table is cached under GLOBALCONFIG. A missing or empty cache
        // entry triggers a reload of all rows.
        DataObject glbDO = (DataObject) CacheUtil.getFromCache("GLOBALCONFIG"); // NO I18N
        if (glbDO == null || glbDO.isEmpty()) {
            glbDO = com.calvodex.sdpod.v3api.utils.DataAccessUtil.getInstance().get("GlobalConfig", (Criteria) null); // No I18N
            ArrayList tableLst = new ArrayList();
            tableLst.add("GlobalConfig");
            CacheUtil.addToCache("GLOBALCONFIG", glbDO, tableLst); // No I18N
        }
        Criteria crit11 = new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"), "Role", 0);
        Criteria crit22 = crit11.and(new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), "Allow Remote Control Access", 0));
        Row rowRol = glbDO.getRow("GlobalConfig", crit22);
        // A missing PARAMVALUE defaults to allowed. Any other value goes through
        // Boolean.parseBoolean, so anything other than "true", in any case, means denied.
        String rda = (String) rowRol.get("PARAMVALUE"); // NO I18N
        boolean rdaCtrl = true;
        if (rda != null) {
            rdaCtrl = Boolean.parseBoolean(rda);
        }
        return rdaCtrl;
    }

    /**
     * This function will return the actions based on the user role
     * @param actions
     * @param links
     * @param userId
     * @return
     * @throws Exception
     */
    private JSONArray getUserLinks(JSONArray actions, JSONArray links, Long userId) throws Exception {
        // Appends to actions each link whose role the user holds, with its name resolved through
        // the user's resource bundle. The same array is returned, so successive calls add up.
        int length = links.length();
        com.adventnet.servicedesk.utils.SDResourceBundle bnd = new com.adventnet.servicedesk.utils.SDResourceBundle(ServiceDeskUtil.getInstance().getUserId());
        for (int i = 0; i < length; i++) {
            JSONObject link = (JSONObject) links.get(i);
            String name = link.getString("name"); // NO I18N
            String key = link.getString("key"); // NO I18N
            String role = link.getString("role"); // NO I18N
            String method = link.getString("method"); // NO I18N
            if (ServiceDeskUtil.getInstance().isUserContainsRole(role, userId)) {
                actions.put(new JSONObject().put("name", bnd.getString(name)).put("key", key).put("method", method)); // NO I18N
            }
        }
        return actions;
    }

    /**
     * This function will get the asset state description
     * @param stateId
     * @return
     * @throws Exception
     */
    public static String getAssetStateDesc(Long stateId) throws Exception {
        // Looks up the description in the full ResourceState DataObject from
        // ResourceStateInfoUtil, and returns null when the id is not there.
        String stateDesc = null;
        DataObject dataObject = ResourceStateInfoUtil.getInstance().getAllResourceStateDO();
        Criteria criDefaultTypes = new Criteria(new Column("ResourceState", "RESOURCESTATEID"), stateId, 0);// No I18N
        Iterator iterator = dataObject.getRows("ResourceState", criDefaultTypes);// No I18N
        if (iterator.hasNext()) {
            Row row = (Row) iterator.next();
            stateDesc = (String) row.get("STATEDESC");// No I18N
        }
        return stateDesc;
    }

    /**
     * This function will copy the details of the workstation
     * @param wsId
     * @param count
     * @param userId
     * @return
     * @throws Exception
     */

    public APIResult handleCopyWorkstation(Long wsId, int count, Long userId) throws Exception {
        // Wraps AssetUtil's copy in an API result. Success adds a localized message; a failure is
        // recorded and rethrown, so a result is only returned when the copy succeeded.
        EntityMessages em = new EntityMessages();
        EntityOrRelationshipResponse er = new EntityOrRelationshipResponse("copy_workstation", false);
        JSONObject data = new JSONObject();
        try {
            AssetUtil.getInstance().handleCopyWorkstation(wsId, count, userId);
            em.addLocalizedSuccessMessage("sdp.inventory.wsscan.success.copy");
        } catch (Exception exception) {
            em.addFailure(exception);
            throw exception;
        } finally {
            er.addMessages(em);
        }
        return new APIResult(er);
    }

    /**
     * This function will copy the details of the asset
     * @param assetId
     * @param noOfCopies
     * @param userId
     * @param apiRequest
     * @return
     * @throws Exception
     */

    public APIResult handleCopyAsset(Long assetId, int noOfCopies, Long userId, APIRequest apiRequest) throws Exception {
        // Same wrapper pattern as the workstation copy, applied to copying an asset noOfCopies
        // times.
        EntityMessages em = new EntityMessages();
        EntityOrRelationshipResponse er = new EntityOrRelationshipResponse("copy_asset", false);
        try {
            AssetUtil.getInstance().copyAsset(assetId, noOfCopies, userId, apiRequest);
            em.addLocalizedSuccessMessage("sdp.inventory.copyasset.success");
        } catch (Exception exception) {
            em.addFailure(exception);
            throw exception;
        } finally {
            er.addMessages(em);
        }
        return new APIResult(er);
    }

    /**
     * This function will configure the depreciation Information for the asset
     * @param apiRequest
     * @param inputObj
     * @return
     * @throws Exception
     */
    public APIResult configureDepreciationForAsset(APIRequest apiRequest, JSONObject inputObj) throws Exception {
        // Same wrapper pattern for one asset's depreciation settings, with the failure also logged
        // before it is rethrown.
        EntityMessages em = new EntityMessages();
        EntityOrRelationshipResponse er = new EntityOrRelationshipResponse("configure_depreciation", false);
        try {
            new DepreciationUtil().configureDepreciationForAsset(apiRequest, inputObj);
            em.addLocalizedSuccessMessage("sdp.admin.common.addedsuccessfully");
        } catch (Exception exception) {
            em.addFailure(exception);
            LOGGER.log(Level.SEVERE, exception.getMessage(), exception);
            throw exception;
        } finally {
            er.addMessages(em);
        }
        return new APIResult(er);
    }

    /**
     * This function will configure the depreciation information for the Assets
     * @param apiRequest
     * @param inputObj
     * @return
     * @throws Exception
     */
    public APIResult configureDepreciationForAssets(APIRequest apiRequest, JSONObject inputObj) throws Exception {
        // Bulk counterpart of configureDepreciationForAsset, with the same success message,
        // logging and rethrow.
        EntityMessages em = new EntityMessages();
        EntityOrRelationshipResponse er = new EntityOrRelationshipResponse("configure_depreciation", false);
        try {
            new DepreciationUtil().configureDepreciationForAssets(apiRequest, inputObj);
            em.addLocalizedSuccessMessage("sdp.admin.common.addedsuccessfully");
        } catch (Exception ex) {
            em.addFailure(ex);
            LOGGER.log(Level.SEVERE, ex.getMessage(), ex);
            throw ex;
        } finally {
            er.addMessages(em);
        }
        return new APIResult(er);
    }

    /**
     * This function will get the details for the product which are needed for the left panel
     * @return
     * @throws Exception
     */
    public APIResult getProductsAsJson() throws Exception {
        // Wraps the left-navigation data in an asset_left_nav response. Failures are recorded and
        // then rethrown.
        EntityMessages em = new EntityMessages();
        EntityOrRelationshipResponse er = new EntityOrRelationshipResponse("asset_left_nav", false);
        try {
            JSONObject data = this.getProductTypesForLeftNav();
            er.setData(data);
        } catch (Exception exception) {
            em.addFailure(exception);
            throw exception;
        } finally {
            er.addMessages(em);
        }
        return new APIResult(er);
    }

	/**
	 * Like getLinks, but returns the filtered links as a plain array for workstations. It adds a
	 * tools link when all of these hold: the plugin integration is active, the user has the
	 * DCAdmin or DCGuest role, the plugin option is "true", the workstation runs Windows, and the
	 * node allows showTools.
	 */
	public JSONArray getLinksForWorkstations(APIRequest apiRequest) throws Exception{
		JSONArray actions = new JSONArray();
		JSONArray links = new JSONArray();
		actions = getActions(apiRequest);
		if (apiRequest.entityId != null) {
			Long entityId = apiRequest.entityId;
			// A CI id is mapped to its resource id before the Windows check.
			if (apiRequest.entity.getName().equals("workstationci")) {
				entityId = CMDBUtil.getInstance().getResourceID(entityId);
			}
			Boolean add = true;
			for (int i = 0; i < actions.length(); i++) {
				if(!apiRequest.convenienceOperationName.equalsIgnoreCase("remote_control_links")){
					add = modifyActionByConditions(apiRequest, actions.getJSONObject(i));
				}
				if (add) links.put(actions.getJSONObject(i));	
			}
			
			boolean isDCIntegratedMode = ApplicationsUtil.getInstance().isProductIntegrated("DesktopCentral");
			
			if(isDCIntegratedMode && !apiRequest.convenienceOperationName.equalsIgnoreCase("remote_control_links")){
				String isDCPluginMode = DCCommonUtil.getInstance().getDCPluginOption();
				
				boolean isWindowsWorkstation = AssetUtil.getInstance().isWindowsWorkstation(entityId);
				
				if(!ServiceDeskUtil.getInstance().isRemoteServer() && (ServiceDeskUtil.getInstance().isUserContainsRole("DCAdmin") || (ServiceDeskUtil.getInstance().isUserContainsRole("DCGuest")))
						&& (isDCPluginMode != null) && (isDCPluginMode.equalsIgnoreCase("true")) && isWindowsWorkstation){
					
					HashMap<String,Boolean> operationAllowed = AssetUtil.getInstance().isDCOperationAllowedForNode(apiRequest.entityId);
					
					if(operationAllowed != null && operationAllowed.containsKey("showTools") && operationAllowed.get("showTools")){
						String displayName = new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId()).getString("sdp.dc.dcmenus.tools");

						JSONObject jObj = new JSONObject().put("method","get").put("name", displayName).put("key","tools");

						links.put(jObj);
					}	
				}
			}
		} else {
			int len = actions.length();
			for (int i = 0; i < len; i++) {
				Boolean add = modifyActionByConditions(apiRequest, actions.getJSONObject(i));
				if (add) links.put(actions.getJSONObject(i));
			}
		}
		return links;
	}

	/**
	 * Wraps ready-made links in a _links response: an object with id and links for one entity, or
	 * a JSONObject array for a collection. Errors give an empty links array.
	 */
	public APIResult getLinksResponse(APIRequest apiRequest, JSONArray links){
		EntityOrRelationshipResponse er = new EntityOrRelationshipResponse("_links");
		EntityMessages messages = null;
		try {
			messages = new EntityMessages();
			JSONObject result = new JSONObject();
			APIResult apiResult = new APIResult(er);
			if(apiRequest.entityId != null) {
				result.put("id", apiRequest.entityId);
				result.put("links",links);
				er.setData(result);
			} 
			else {
				JSONObject[] modifiedLinks = new JSONObject[links.length()];
				for(int i=0; i<links.length();i++){
					modifiedLinks[i] = links.getJSONObject(i);
				}
				apiResult.er.setData(modifiedLinks);
			}
		}
		catch(Exception apiex) {
			messages.addFailure(apiex);
			JSONObject data = new JSONObject();
			
			JSONArray emptyLinksArray = new JSONArray();
			data.put("links", emptyLinksArray); 
			er.setData(data);
			LOGGER.log(Level.SEVERE,apiex.getMessage(),apiex);
		}
		finally {
			er.addMessages(messages);
		}
		return new APIResult(er);
	}

	/**
	 * Merges extra links into an existing _links result. For one entity, the existing operations
	 * are appended after the new links. For a collection, the existing array entries are appended
	 * and the combined array replaces the result's data. The links array passed in is changed and
	 * reused.
	 */
	public APIResult getMergedLinksResponse(Long entityId, APIResult result, JSONArray links){
		if (entityId != null) {
			JSONObject data = (JSONObject)result.getResultJSON(EntityOperation.GET).opt("_links");
			JSONArray operations = data.getJSONArray("links");
			for (int i=0; i< operations.length(); i++) {
			links.put(operations.get(i));
			}
			data.put("links", links);
		} 
		else {	
			JSONObject[] data = ( (JSONObject[] )result.er.getResultJSON(EntityOperation.GET).opt("_links"));
			for (int i=0;i<data.length;i++) {
				links.put(data[i]);
			}
			JSONObject[] modifiedLinks = new JSONObject[links.length()];
			for(int i=0; i<links.length();i++){
				modifiedLinks[i] = links.getJSONObject(i);
			}
			result.er.setData(modifiedLinks);
		}
		return result;
	}

	/**
	 * Builds the left-navigation JSON. Each visible product type goes into it_assets,
	 * non_it_assets or components according to its resource type and category, with an href to the
	 * workstation or asset list for that type, and with children and order taken from the internal
	 * type constants. The other sections come from LEFT_NAV_OTHER_CATEEGORIES, filtered by build,
	 * remote mode and roles. Their display names are localized, and the groups section is extended
	 * with every asset group.
	 */
	private JSONObject getProductTypesForLeftNav() throws Exception{
		SDResourceBundle bnd = new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId());
		DataObject productDOB = getSortedComponentTypes();
		JSONArray itAssets = new JSONArray();
		JSONArray nonItAssets = new JSONArray();
		JSONArray components = new JSONArray();
		JSONObject data = new JSONObject();
		LinkedHashMap<String, JSONObject> internalComponentType = AssetConstants.INTERNAL_COMPONENTTYPE;
		Iterator iterator = productDOB.getRows("ComponentType");
		while (iterator.hasNext()) {
			Row row = (Row) iterator.next();
			String name = (String) row.get("COMPONENTTYPENAME");
			Long typeid = (Long) row.get("COMPONENTTYPEID");
			// The internal type, resource type and category rows are looked up in the same
			// DataObject from getSortedComponentTypes, not queried once per type.
			Row internalComponentTypeRow = productDOB.getRow("InternalComponentType",new Criteria(new Column("InternalComponentType", "COMPONENTTYPEID"), typeid, 0));
			Row resourceType = productDOB.getRow("ResourceType",new Criteria(new Column("ResourceType", "RESOURCETYPEID"), row.get("RESOURCETYPEID"), 0));
			Row resourceCategory = productDOB.getRow("ResourceCategory",new Criteria(new Column("ResourceCategory", "RESOURCECATEGORYID"), row.get("RESOURCECATEGORYID"), 0));
			
			JSONObject componentObject = new JSONObject();
			componentObject.put("display_name", name);
			componentObject.put("id", typeid);
			if(internalComponentTypeRow != null){
				String internalTypeName = internalComponentTypeRow.getString("COMPONENTTYPENAME"); 
				if(internalComponentType.containsKey(internalTypeName)){
					JSONObject productDetails = internalComponentType.get(internalTypeName);
					if(productDetails.has("children")){
						JSONArray childrenArray = new JSONArray();
						for(int i=0;i<productDetails.getJSONArray("children").length();i++){
							JSONObject childObject = productDetails.getJSONArray("children").getJSONObject(i);
							JSONObject child = new JSONObject();
							Iterator itr = childObject.keys();
							while(itr.hasNext()){
								String key = (String)itr.next();
								String value = childObject.getString(key);
								if(key.equalsIgnoreCase("href")){
									child.put(key, value+"&TypeID="+typeid); //Link to the workstation collections based on the component type.
								}else{
									child.put(key,value);
								}
							}
							childrenArray.put(child);
						}
						componentObject.put("children", childrenArray);
					}
					componentObject.put("order", productDetails.get("order"));
				}
				// Workstation and Server types point at the workstation list, and is_server tells
				// the two apart. Types that still have no href get the asset list as their
				// default.
				if(internalTypeName.equals("Workstation") || internalTypeName.equals("Server")){
					String href = "/Assets.do?module=workstations&TypeID="+typeid+"&is_server=";
					href +=(internalTypeName.equals("Server") ? "true" : "false");
					componentObject.put("href", href);
				}
			}
			if(!componentObject.has("href")){
				componentObject.put("href", "/Assets.do?module=assets&TypeID="+typeid); //Link to the asset collection based on the component type.
			}
			
			// A type that is neither an IT or Non-IT Asset nor a Component ends up in none of the
			// three lists.
			if(((String)resourceType.get("TYPE")).equals("Asset") && resourceCategory.get("CATEGORY").equals("IT")){
				itAssets.put(componentObject);
			}else if(((String)resourceType.get("TYPE")).equals("Asset") && resourceCategory.get("CATEGORY").equals("Non-IT")){
				nonItAssets.put(componentObject);
			}else if(((String)resourceType.get("TYPE")).equals("Component")){
				components.put(componentObject);
			}
		}
		// IT assets are shown only for IT help desk or asset builds. Non-IT assets and components
		// are shown only outside remote mode.
		if(MDHSettings.getInstance().isITHelpdesk() || ServiceDeskUtil.getInstance().isAssetBuild()){
			data.put("it_assets", itAssets);
		}
		if(!AssetUtil.isRemote){
			data.put("non_it_assets", nonItAssets);
			data.put("components", components);
		}
		JSONObject others = AssetConstants.LEFT_NAV_OTHER_CATEEGORIES;
		Iterator keys = others.keys();
		while(keys.hasNext()){
			String key = (String)keys.next();
			// summary is copied as it is, without localization, and only for IT help desk outside
			// remote mode.
			if(key.equals("summary")){
				if(MDHSettings.getInstance().isITHelpdesk() && !AssetUtil.isRemote){
					data.put(key, others.optJSONObject(key));	
				}
				continue;
			}
			// In remote mode, whole sections rejected by isKeyExcluded are dropped before their
			// items are examined.
			if(AssetUtil.isRemote && isKeyExcluded(key,null)){
				continue;
			}
			
			// The constant is copied through its string form, so the localized names written below
			// do not change the shared constant.
			JSONArray value = new JSONArray(others.optJSONArray(key).toString());
			JSONArray personalizeValue = new JSONArray();
			for(int i = 0; i<value.length();i++){
				JSONObject obj = (JSONObject)value.opt(i);
				if(key.equals("software") && ServiceDeskUtil.getInstance().isAssetBuild() && isKeyExcluded(key, obj)){
					continue;
				}
				if ((key.equals("virtual_hosts_VMs") || key.equals("software")) && !MDHSettings.getInstance().isITHelpdesk() && !ServiceDeskUtil.getInstance().isAssetBuild()) {
					continue;	
				}
				if(AssetUtil.isRemote && key.equals("software") && obj.optString("display_name").equals("sdp.inventory.lhsViews.sl")){
					continue;
				}
				if(AssetUtil.isRemote && key.equals("software") && obj.optString("display_name").equals("sdp.inventory.lhsViews.sl")){
					continue;
				}
				if(AssetUtil.isRemote && key.equals("software") && obj.optString("display_name").equals("sdp.software.license.agreement.linkname")){
					continue;
				}
				if(isKeyExcluded(key,obj)){ //For Remote Functionalities always false.
					continue;
				}
				// Display names in the constant are bundle keys, and are replaced here with the
				// user's localized text.
				obj.put("display_name", bnd.getString((String)obj.get("display_name")));
				personalizeValue.put(obj);
				
			}
			// groups is the only section that is extended with data from the database.
			if(key.equalsIgnoreCase("groups")){
				personalizeValue = leftNavGroups(personalizeValue);
			}
			data.put(key, personalizeValue);	
		}
		return data;
	}

	/**
	 * Appends one entry per asset group. It reads the asset_group list API in pages of 100, moving
	 * start_index forward by 100, until has_more_rows is false. Each entry links to the group list
	 * view by id.
	 */
	private JSONArray leftNavGroups(JSONArray groups) throws Exception{
		new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId());
		ServiceDeskUtil.getInstance().getUserId();
		APIRequest apiRequest = null;
		long startIndex = 1;
		long rowCount = 100;
		do{
			apiRequest = SDPAPIUtil.invokeListAPICall("asset_group",new JSONObject().put("row_count", rowCount).put("start_index", startIndex),null, null,false,false);
			JSONArray groupList = apiRequest.er.getResultJSON(EntityOperation.GET).optJSONArray("asset_groups");
			for(int i=0;i<groupList.length();i++)
			{
				JSONObject obj = groupList.getJSONObject(i);
				JSONObject gObj = new JSONObject();
				gObj.put("id", obj.get("id"));
				gObj.put("display_name", (String)obj.get("name"));
				gObj.put("href", "/GroupListView.do?mode=get&Group="+obj.get("id"));
				groups.put(gObj);
			}
			startIndex +=rowCount;
		}while((Boolean)apiRequest.inputData.listInfoObj.getListInfo().get("has_more_rows"));
		return groups;
	}

	/**
	 * Decides whether a left-navigation section or item is hidden. Barcode is hidden without
	 * create or modify rights. Groups are hidden for MSP licenses, account managers, or missing
	 * view or create rights. In remote mode, groups, asset_loan and barcode are hidden entirely.
	 * Some software and VM items depend on the build. obj is null when a whole section is being
	 * checked.
	 */
	private boolean isKeyExcluded(String key, JSONObject obj) throws Exception{
		if(!AssetUtil.isRemote && key.equals("barcode")){
			if(!ServiceDeskUtil.getInstance().isUserContainsRole("CreateInventoryWS") && !ServiceDeskUtil.getInstance().isUserContainsRole("ModifyInventoryWS")){
				return true;
			}	
		}
		
		if(!AssetUtil.isRemote && key.equals("groups")){
			if(ServiceDeskUtil.getInstance().isMSPLicense() || (ServiceDeskUtil.getInstance().isUserContainsRole("SDAccountManager")) || 
					(obj.optString("display_name").equals("sdp.inventory.breadcrumb.managegroups") && 
							!ServiceDeskUtil.getInstance().isUserContainsRole("ViewInventoryWS")) ||
							(obj.optString("display_name").equals("sdp.inventory.breadcrumb.newgroups") && 
							!ServiceDeskUtil.getInstance().isUserContainsRole("CreateInventoryWS"))){
				return true;
			}
		}
		
		if(AssetUtil.isRemote && (key.equals("groups") || key.equals("asset_loan") || key.equals("barcode"))){
			return true;
		}
		
		// Operator precedence groups this as (software on an asset build and the software item) or
		// (a software or VM section outside IT help desk and asset builds).
		if((key.equals("software") && ServiceDeskUtil.getInstance().isAssetBuild())
				&& (obj != null && obj.optString("display_name").equals("sdp.inventory.breadcrumb.software")) || ((key.equals("virtual_hosts_VMs") || key.equals("software")) && !MDHSettings.getInstance().isITHelpdesk() && !ServiceDeskUtil.getInstance().isAssetBuild())){	
			return true;
		}
		
		if (AssetUtil.isRemote && key.equals("software") && (obj != null
				&& (obj.optString("display_name").equals("sdp.inventory.lhsViews.sl")
						|| obj.optString("display_name").equals("sdp.inventory.lhsViews.sl")
						|| obj.optString("display_name").equals("sdp.software.license.agreement.linkname")))) {
			return true;
		}

		return false;	
	}

	/**
	 * Joins the non-empty values of key with commas, skipping "" and "-"; optString returns "" for
	 * a missing key. Example: the values "a", "b", "" build "a,b," in the loop, and the trailing
	 * comma is then cut to give "a,b".
	 */
	public String getConcatenatedString(JSONArray inputData,String key){
		String data = "";
		for(int i =0; i< inputData.length();i++){
			JSONObject object = inputData.getJSONObject(i);
			if((object.optString(key) != null) && (!object.optString(key).equals("")) && (!object.optString(key).equals("-"))){
				data= data+ object.getString(key); 
				data = data + (i != inputData.length()-1 ? ",": "");
			}
		}
		data = !(data.equals("")) && (data.charAt((data.length()-1)) == ',') ? data.substring(0,data.length()-1) :data;
		return data;
	}

	/**
	 * Keeps only the requested top-level fields of the bean, plus id; a dotted request such as
	 * "user.name" keeps the whole "user" field. Keys are read from a clone, so removing them from
	 * entityJSON does not disturb the iteration. A null or empty list leaves the bean unchanged.
	 */
	public void removeExtraFields(EntityBeanObject entityJSON,List<String> list) throws CloneNotSupportedException{
		if(list != null){
			ArrayList<String> requiredFields = getTrimmedList(list);
			if(requiredFields != null && !(requiredFields.isEmpty())){
				EntityBeanObject eob = (EntityBeanObject)entityJSON.clone();
				Iterator itr = eob.keys();
				while(itr.hasNext()){
					String key=(String)itr.next();
					if(!requiredFields.contains(key) && !key.equalsIgnoreCase("id")){  //skipping id as id is needed all the time.
						entityJSON.remove(key);
					}
				}
			}
		}
	}

	/**
	 * Cuts each name at its first dot, so "product.type.name" becomes "product". Duplicates are
	 * kept.
	 */
	private ArrayList<String> getTrimmedList(List<String> list){
		ArrayList<String> requiredFields = new ArrayList<String>();
		Iterator iterator = list.iterator();
		while(iterator.hasNext()){
			String key = (String)iterator.next();
			if(key.contains(".")){
				key = key.substring(0,key.indexOf('.'));
			}
			requiredFields.add(key);
		}
		return requiredFields;
	}

	/**
	 * True when the resource's product type is an Asset of the IT category. Components, Non-IT
	 * assets and unknown ids give false.
	 */
	public static boolean isITResource(Long assetID) throws Exception{
		SelectQueryImpl sqImpl = new SelectQueryImpl(Table.getTable("ComponentType"));

		String componentTypeId[] = {"COMPONENTTYPEID"};
		Join join = new Join("ComponentType", "ComponentDefinition", componentTypeId, componentTypeId, 2);
		sqImpl.addJoin(join);
		
		String componentId[] = {"COMPONENTID"};
		Join join_resource = new Join("ComponentDefinition","Resources",componentId,componentId,2);
		sqImpl.addJoin(join_resource);
		
		String resourceTypeId[] = {"RESOURCETYPEID"};
		Join join_ResourceType = new Join("ComponentType", "ResourceType", resourceTypeId, resourceTypeId, 2);
		sqImpl.addJoin(join_ResourceType);
		
		String resourceCategoryId[] = {"RESOURCECATEGORYID"};
		Join join_ResourceCategory = new Join("ComponentType", "ResourceCategory", resourceCategoryId, resourceCategoryId, 2);
		sqImpl.addJoin(join_ResourceCategory);
		
		Criteria criteria = new Criteria(Column.getColumn("ResourceType", "TYPE"),"Asset",0);
		criteria = criteria.and(new Criteria(Column.getColumn("ResourceCategory", "CATEGORY"),"IT",0));
		criteria = criteria.and(new Criteria(Column.getColumn("Resources", "RESOURCEID"),assetID,0));
		
		sqImpl.setCriteria(criteria);
		sqImpl.addSelectColumn(Column.getColumn("ComponentType","*"));
		
		DataObject componentDO = DataAccessUtil.getInstance().get(sqImpl);
		if((componentDO).containsTable("ComponentType")){
			return true;
		}
		return false;
	}

	/**
	 * Returns the cached two-way map of resource states, id to name and name to id, building it
	 * once when the cache is empty. "In Store" is moved to the front of a LinkedHashMap in both
	 * directions so it comes first when iterated; the other entries follow in their HashMap order.
	 */
	private static HashMap<Object,Object> getResourceStates() throws Exception{
		HashMap<Object,Object> hmap = (HashMap<Object,Object>) CacheUtil.getFromCache("RESOURCESTATE_LIST");
		if (hmap == null) {
			// Column positions 2 and 1 of ResourceState are read as name and id. The map goes both
			// ways and keeps the case of names.
			hmap = constructIDVsNameMap("ResourceState", 2, 1, true, null, true);
			Object inStoreKey = hmap.remove("In Store");
			hmap.remove(inStoreKey);
			HashMap map = new LinkedHashMap();
			map.put("In Store", inStoreKey);
			map.put(inStoreKey, "In Store");
			map.putAll(hmap);
			hmap = map;
			ArrayList<String> tableNames = new ArrayList<String>();
			tableNames.add("ResourceState");
			CacheUtil.addToCache("RESOURCESTATE_LIST", hmap, tableNames);
		}
		return hmap;
	}

	/**
	 * Looks up a state name in the cached map. The match is case-sensitive, and an unknown name
	 * gives null.
	 */
	public static Long getAssetStateId(String assetState) throws Exception{
		HashMap hmap=getResourceStates();
		return (Long) hmap.get(assetState);
	}

	/**
	 * Reads the rows of tableName that match c and maps each id to its name. With viceVersa, it
	 * also maps each name back to its id, lower-casing the name unless caseSensitive is set. Rows
	 * with a null name are skipped, and when two rows share a name, the later row owns the reverse
	 * entry.
	 */
	public static HashMap<Object,Object> constructIDVsNameMap(String tableName,int nameColumn,int idColumn,boolean viceVersa,Criteria c,boolean caseSensitive)throws Exception{
		HashMap<Object,Object> hmap = new HashMap<Object,Object>();
		DataObject dObject = DataAccessUtil.getInstance().get(tableName, c);
		if(!dObject.isEmpty()){
			Iterator<Row> it = dObject.getRows(tableName);
			while(it.hasNext()){
				Row row = it.next();
				String cName = (String) row.get(nameColumn);
				Long cId = (Long)row.get(idColumn);
				if(cName != null)
				{
					hmap.put(cId,cName);
					if(viceVersa)
					{
						hmap.put(caseSensitive ? cName : cName.toLowerCase(),cId);
					}
				}
			}
		}
		return hmap;
	}

	/**
	 * When type is "product", saves depreciation settings for each product id and recomputes
	 * depreciation for every resource that DepreciationUtil returns for that product. Software and
	 * consumable products get a 4001 failure instead. Each id gets its own message entry, and any
	 * other type returns a response with no messages.
	 */
	public APIResult configureDepreciation(Long[] ids,JSONObject inputData,String type) throws Exception{
		EntityMessages em = null;
		SDResourceBundle bnd = new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId());
		EntityOrRelationshipResponse er = new EntityOrRelationshipResponse("configure_depreciation", true);
		Long globalResourceId = null;

		if ("product".equalsIgnoreCase(type)) {
			for (int id = 0; id < ids.length; id++) {
				em = new EntityMessages();
				TreeMap<String, String> tm = new TreeMap<String, String>();
				if(!new DepreciationUtil().isSwOrConsumableType(ids[id])){
					// The form is parsed once per eligible product. An invalid form throws, which
					// ends the whole loop at the first product that is not software or a
					// consumable.
					tm = getFormDepreciationInfoAsTreeMap(inputData);
					new DepreciationUtil().saveProductDepreciationInfo(ids[id], tm);
					DataObject resDO = new DepreciationUtil().getDepreciationResourceIdForGlobal(ids[id]);
					if (resDO.containsTable("Resources")) {
						Iterator iterator = resDO.getRows("Resources");
						while (iterator.hasNext()) {
							Row row = (Row) iterator.next();
							globalResourceId = (Long) (Long) row.get("RESOURCEID");
							new DepreciationUtil().addConfigureDepreciationEntryInResources(globalResourceId,true);
							new DepreciationUtil().depreciationCalculation(globalResourceId,tm);
						}
					}
					em.setEntityID(ids[id]);
				}else{
					em.setEntityID(ids[id]);
					em.addFailure(new SDPAPIException(bnd.getString("product.depreciation.errormessage"),4001,"id"));
				}
				er.addMessages(em);	
			}
		}

		return new APIResult(er);
	}

	/**
	 * Turns the API's depreciation form into the TreeMap keys that the depreciation code reads.
	 * depreciation_type.id is required and must resolve to a type name. Straight Line accepts a
	 * percent without a useful life, and Declining Balance accepts a decline percent without one.
	 * In every other case useful_life is required, and when present it wins over any percent.
	 * Example: Straight Line with depreciation_percent 20 gives DepreciationTypeId,
	 * DepreciationType, DepreciationPercent "20.0", plus SalvageValue if one was sent.
	 */
	public TreeMap<String, String> getFormDepreciationInfoAsTreeMap(JSONObject configData) throws Exception {
		TreeMap<String, String> tm = new TreeMap<String, String>();
		DepreciationUtil depreciationUtil= new DepreciationUtil();
		String depreciationTypeId =null;
		String salvageValue =null;
		String declinePercent =null;
		String depreciationPercent =null;
		String usefulLife =null;
		String depreciationType = null;
		if(configData.has("depreciation_type")) {
			JSONObject jsonObject=configData.getJSONObject("depreciation_type");
			Long depTypeId= jsonObject.getLong("id");
			depreciationType = depreciationUtil.getDepreciationType(depTypeId);
			if (depreciationType != null) {
				depreciationTypeId = depTypeId+"";
			} else {
				throw new SDPAPIException("Depreciation type id is invalid",4001,"depreciation_type");
			}
			tm.put("DepreciationTypeId", depreciationTypeId);
			tm.put("DepreciationType", depreciationType);
			if (configData.has("salvage_value")) {
				salvageValue = configData.getDouble("salvage_value")+"";
			}
			if(configData.has("decline_percent")){
				declinePercent = configData.getDouble("decline_percent")+"";
			}
			if(configData.has("depreciation_percent")){
				depreciationPercent = configData.getDouble("depreciation_percent")+"";
			}
			if(configData.has("useful_life")){
				// useful_life is read as a whole number, so it is stored without decimals, for
				// example "60".
				usefulLife= configData.getLong("useful_life")+"";
			}
			
		} else {
			throw new SDPAPIException("Please provide depreciation type id",4001,"depreciation_type");
		}
		
		if (salvageValue != null && !salvageValue.equals("")) {
			tm.put("SalvageValue", salvageValue);
		}
		
		 if (depreciationType.trim().equalsIgnoreCase("Straight Line")) {
			if (depreciationPercent != null&&(usefulLife == null)) {
				declinePercent = null;
				usefulLife = null;
				tm.put("DepreciationPercent", depreciationPercent);
				return tm;
			}
			else if(usefulLife==null){
				throw new SDPAPIException("Please provide either of depreciation percent or useful life",4001);
			}
		} else if (depreciationType.trim().equalsIgnoreCase("Declining Balance")) {
			  if (declinePercent != null&&(usefulLife == null)) {
				depreciationPercent = null;
				usefulLife = null;
				tm.put("DeclinePercent", declinePercent);
				return tm;
			  }
			else if(usefulLife==null){
				throw new SDPAPIException("Please provide either of decline percent or useful life",4001);
			}
		}
		if (usefulLife != null ) {						
			depreciationPercent = null;
			declinePercent = null;
			tm.put("UsefulLife", usefulLife);
		}
		else{
			throw new SDPAPIException("Please provide useful life value",4001);
		}
		
		return tm;
	}

	/**
	 * Returns the component type's name and expects the id to exist.
	 */
	public static String getProductType(Long productTypeId) throws Exception {
		return (String)com.calvodex.sdpod.v3api.utils.DataAccessUtil.getInstance().get("ComponentType", new Criteria(Column.getColumn("ComponentType", "COMPONENTTYPEID"), productTypeId, 0)).getFirstRow("ComponentType").get("COMPONENTTYPENAME");
	}

	/**
	 * Reports how many products and assets depend on a product type. The asset count comes from
	 * the CI popup JSON of the mapped CI type, and the product count from AssetUtil's products
	 * map.
	 */
	public APIResult getAssociatedProductsAssetCount(APIRequest apiRequest) throws Exception{
		new EntityMessages();
		EntityOrRelationshipResponse er=new  EntityOrRelationshipResponse("get_dependencies_count",false);
		Long ciTypeId = CMDBUtil.getInstance().getCITypeIdForComponentTypeID(apiRequest.entityId);
		JSONObject popupJSON=CMDBUtil.getInstance().getCITypePopUpJSON(ciTypeId);
		int assetCount=popupJSON.getInt("ci");
		Map<String, String> productList=AssetUtil.getInstance().getProductsMap(apiRequest.entityId);
		JSONObject jsonObj=new JSONObject();
		jsonObj.put("products", productList.size());
		jsonObj.put("assets", assetCount);
		er.setData(jsonObj);	
		return new APIResult(er);
	}

	/**
	 * Copies the array elements into a raw list. An empty array gives null rather than an empty
	 * list.
	 */
	public static ArrayList convertJSONArrayToList(JSONArray jArray) {
		ArrayList toReturn = null;
		if (jArray.length() > 0) {
			toReturn = new ArrayList();
			for (int i = 0; i < jArray.length(); i++) {
				toReturn.add(jArray.get(i));
			}
		}
		return toReturn;
	}

	/**
	 * Deletes the stored SystemInfo and NetworkInfo rows, or the MobileDevices row, for the old
	 * type directly in the database, then adds a fresh row for the new type. Unlike
	 * updateComponentIdChanges, it writes to the database itself and leaves depreciation and
	 * states alone. The final add runs even when the types are equal, with an empty DataObject.
	 */
	public static void updateComponentTypeIdChanges(Long resourceId,String resourceName , String newComponentType,String oldComponentType) throws Exception{
		DataObject assetDO = ResourcesUtil.getInstance().constructDataObject();
	
		if(!newComponentType.equals(oldComponentType)){
			if(oldComponentType.equals(AssetUtil.getInstance().getEditedProductType("Workstation"))|| oldComponentType.equals(AssetUtil.getInstance().getEditedProductType("Server"))){
				Criteria c = new Criteria(Column.getColumn("SystemInfo", "WORKSTATIONID"), resourceId, 0);
				ResourcesUtil.getInstance().delete(c);				
				c = new Criteria(Column.getColumn("NetworkInfo", "WORKSTATIONID"), resourceId, 0);
				ResourcesUtil.getInstance().delete(c);
			}
			else if(oldComponentType.equals(AssetUtil.getInstance().getEditedProductType("Smart Phone"))|| oldComponentType.equals(AssetUtil.getInstance().getEditedProductType("Tablet"))){
				Criteria mobileCriteria = new Criteria(Column.getColumn("MobileDevices", "RESOURCEID"), resourceId, 0);
				ResourcesUtil.getInstance().delete(mobileCriteria);	
			}
			if(newComponentType.equals(AssetUtil.getInstance().getEditedProductType("Smart Phone")) || newComponentType.equals(AssetUtil.getInstance().getEditedProductType("Tablet"))){
				Row mobileRow =new Row("MobileDevices");
				mobileRow.set("RESOURCEID", resourceId);
				assetDO.addRow(mobileRow);
			}else if(newComponentType.equals(AssetUtil.getInstance().getEditedProductType("Workstation"))||newComponentType.equals(AssetUtil.getInstance().getEditedProductType("Server"))){
				Row systemInfoRow = new Row("SystemInfo");
				systemInfoRow.set("WORKSTATIONID", resourceId);
				systemInfoRow.set("WORKSTATIONNAME", resourceName);
				systemInfoRow.set("ISMANUALLYUPDATED", true);
				if(newComponentType.equals(AssetUtil.getInstance().getEditedProductType("Server"))){
					systemInfoRow.set("ISSERVER", true);
				}
				assetDO.addRow(systemInfoRow);
			}
		}
		ResourcesUtil.getInstance().add(assetDO);
	}

	/**
	 * True when any Resources row matches assetName under the criteria built here. No other table
	 * is checked.
	 */
	public boolean isAssetExist(String assetName) throws Exception {
		DataObject assetDO = com.calvodex.sdpod.v3api.utils.DataAccessUtil.getInstance().get("Resources", new Criteria(Column.getColumn("Resources", "RESOURCENAME"), assetName, 2, Boolean.FALSE));
		if (assetDO.containsTable("Resources")) {
			return true;
		}
		return false;
	}

	/**
	 * Refreshes an asset's ResourceToCost summary inside dobj. An existing summary is updated;
	 * otherwise a new row is built. Either way, rows are only merged into dobj for the caller to
	 * save. A null assetId does nothing.
	 */
	public void updateAssetCosts(DataObject dobj, Long assetId , Boolean updateAllCosts) throws Exception {
		if (assetId != null) {
			if (AssetCostUtil.getInstance().isCostCalculated(assetId)) {
				updateCostsOfAsset(dobj, assetId, updateAllCosts);
			}else {
				addCostsOfAsset(dobj, assetId);
			}
		}
	}

	/**
	 * Expects the asset to have a ResourceToCost row, as isCostCalculated reported. updateAllCosts
	 * rewrites all four totals; otherwise only the current cost is refreshed. For a resource that
	 * is not an asset, a full update also moves up to its parent, so a change to a component
	 * reaches the asset it belongs to.
	 */
	private void updateCostsOfAsset(DataObject dobj,Long assetId , Boolean updateAllCosts) throws Exception {
		if (assetId != null) {
			SelectQuery query = new SelectQueryImpl(new Table("ResourceToCost"));
			query.addSelectColumn(Column.getColumn("ResourceToCost", "*"));
			Criteria criteria = new Criteria(Column.getColumn("ResourceToCost", "RESOURCEID"), assetId, 0);
			query.setCriteria(criteria);
			DataObject costObj = com.calvodex.sdpod.v3api.utils.DataAccessUtil.getInstance().get(query);
			Row costRow = costObj.getFirstRow("ResourceToCost");
			if (updateAllCosts) {
				HashMap<String, Double> costs = getAssetCosts(assetId);
				Double purchaseCost = costs.get("PurchaseCost");
				Double operationalCost = costs.get("OperationalCost");
				Double currentCost = costs.get("CurrentCost");
				Double totalCost = costs.get("TotalCost");
				costRow.set("PURCHASECOST", purchaseCost);
				costRow.set("OPERATIONALCOST", operationalCost);
				costRow.set("CURRENTCOST", currentCost);
				costRow.set("TOTALCOST", totalCost);
			}else {
				Double currentCost = AssetCostUtil.getInstance().getCurrentCost(assetId);
				costRow.set("CURRENTCOST", currentCost);
			}
			costObj.updateRow(costRow);
			dobj.merge(costObj);
			
			Boolean isAsset = AssetUtil.getInstance().isAsset(assetId);
			if (!isAsset && updateAllCosts) {
				Long parentId = AssetUtil.getInstance().getParentResourceID(assetId);
				if (parentId != null) {
					// The parent goes through updateAssetCosts, so a parent without a summary row
					// gets one created.
					updateAssetCosts(dobj, parentId, true);
				}
			}
		}
	}

	/**
	 * Builds a new ResourceToCost row from getAssetCosts. Disposal and component costs are not
	 * stored as separate values here; they only count toward the total.
	 */
	private void addCostsOfAsset(DataObject dobj, Long assetId) throws Exception {
		HashMap<String, Double> costs = getAssetCosts(assetId);
		Double purchaseCost = costs.get("PurchaseCost");
		Double operationalCost = costs.get("OperationalCost");
		Double currentCost = costs.get("CurrentCost");
		Double totalCost = costs.get("TotalCost");
		DataObject costObj = ResourcesUtil.getInstance().constructDataObject();
		Row costRow = new Row("ResourceToCost");
		costRow.set("RESOURCEID", assetId);
		costRow.set("PURCHASECOST", purchaseCost);
		costRow.set("OPERATIONALCOST", operationalCost);
		costRow.set("CURRENTCOST", currentCost);
		costRow.set("TOTALCOST", totalCost);
		costObj.addRow(costRow);
		dobj.merge(costObj);
	}

	/**
	 * Changes the site of a resource and, recursively, of everything attached to it, merging
	 * ResourceLocation changes into dobj for the caller to save. isUpdateResLocOnly decides
	 * whether the location row is touched at all. A non-null site sets SITEID and its region,
	 * creating a row with LOCATION "-" if none exists, while a null site clears both. Workstations
	 * also move their software, and a CI history entry records the new and previous site when
	 * requested.
	 */
	public void handleSiteChange(DataObject dobj,Long resourceId,Long siteId,Long previousSite,boolean isUpdateResLocOnly,boolean isCiHistoryForParentNeeded) throws Exception{
		Long regionId = null;
		if(siteId!=null){
		regionId = CommonAssetUtil.getInstance().getRegionID(siteId);
		}
		if(isUpdateResLocOnly){
		if(siteId != null){
		Criteria cr = new Criteria(Column.getColumn("ResourceLocation", "RESOURCEID"), resourceId, 0);
	
		DataObject resLocationDo = com.calvodex.sdpod.v3api.utils.DataAccessUtil.getInstance().get("ResourceLocation", cr);
		if(resLocationDo.containsTable("ResourceLocation")){
		Row resourceLocationRow = resLocationDo.getFirstRow("ResourceLocation");
		resourceLocationRow.set("SITEID", siteId);
		// The region comes from the site through CommonAssetUtil and stays null when siteId is
		// null.
		resourceLocationRow.set("REGIONID", regionId);
		resLocationDo.updateRow(resourceLocationRow);
		dobj.merge(resLocationDo);
		}else{
		DataObject resLoc = ResourcesUtil.getInstance().constructDataObject();
		Row row = new Row("ResourceLocation");
		row.set("RESOURCEID", resourceId);
		row.set("SITEID", siteId);
		row.set("REGIONID", regionId);
		row.set("LOCATION", "-");
	
		resLoc.addRow(row);
		dobj.merge(resLoc);
		}
		}
		else{
		Criteria cr = new Criteria(Column.getColumn("ResourceLocation", "RESOURCEID"), resourceId, 0);
	
		DataObject resLocationDo = com.calvodex.sdpod.v3api.utils.DataAccessUtil.getInstance().get("ResourceLocation", cr);
		if(resLocationDo.containsTable("ResourceLocation")){
		Row resourceLocationRow = resLocationDo.getFirstRow("ResourceLocation");
		resourceLocationRow.set("SITEID", null);
		resourceLocationRow.set("REGIONID", null);
		resLocationDo.updateRow(resourceLocationRow);
		dobj.merge(resLocationDo);
		}
		}
		}
		//if the asset is workstation handling software too
		if(AssetUtil.getInstance().isWorkstation(resourceId)){
			CMDBUtil.getInstance().updateSiteForSoftware(siteId, resourceId);
		}
		if(isCiHistoryForParentNeeded){
		Long ciId = CMDBUtil.getInstance().getConfigurationItemID(resourceId);
		ArrayList array = new ArrayList();
		array.add(siteId);
		array.add(previousSite);
		CMDBUtil.getInstance().handleAddDeleteCIhistory(null, null, ciId,"SDOrganization",2, null,array,null);
		}
		// Children are found using previousSite and are called with isUpdateResLocOnly and CI
		// history both set to true. Each attached resource therefore gets its location changed and
		// its own history entry, whatever flags the top-level call used.
		List associatedResources = AssetUtil.getInstance().getImmediateAssociatedResources(resourceId,previousSite);
		for(int i=0;i<associatedResources.size();i++){
				Long rId = (Long)associatedResources.get(i);
				handleSiteChange(dobj, rId, siteId, previousSite, true, true);
			//call the same method for all ci's
		}
	}

	/**
	 * Sums the values of key across the array as longs. Entries without the key are skipped, and
	 * each value's string form must parse as a long; for example, 2 and "3" give 5.
	 */
	public long getTotal(JSONArray jsonArray, String key) {
		 long total=0;
	     for(int i=0;i<jsonArray.length();i++){
	    	 	if(((JSONObject)jsonArray.get(i)).opt(key)!=null)
	    	 		total += Long.valueOf(((JSONObject)jsonArray.get(i)).opt(key).toString());
		} 
	     return total;
	}

	/**
	 * Turns a processor list into distinct names, adding a count suffix for repeats: ["A", "A",
	 * "B"] gives "A (2)" and "B". Without repeats, the distinct set is returned as it is. The
	 * order follows the HashSet, not the input.
	 */
	public ArrayList<String> getUniqueProcessorList(ArrayList<String> processorList) {
		Set<String> uniqueProcessorSet = new HashSet<String>(processorList);
		int defaultCount = 1;
		ArrayList<String> uniqueProcessorList = new ArrayList<String>();
		if(processorList.size() != uniqueProcessorSet.size()) {
			HashMap<String,Integer> duplicateProcessors = new HashMap<String,Integer>();
			uniqueProcessorSet = new HashSet<String>();
			for(String processorName : processorList) {	
				if(uniqueProcessorSet.add(processorName)) {
					duplicateProcessors.put(processorName, defaultCount);
				}else {
					int count = duplicateProcessors.get(processorName);
					duplicateProcessors.put(processorName, count+1);
				}
			}
			for(String processorName : uniqueProcessorSet) {
				int count = duplicateProcessors.get(processorName);
				if(count != 1) {
					uniqueProcessorList.add((processorName + " (" + count +")").toString());
				}else {
					uniqueProcessorList.add(processorName);
				}
			}
		}else {
			uniqueProcessorList = new ArrayList(uniqueProcessorSet);
		}
		return uniqueProcessorList;
	} 

	/**
	 * Reads the error code of the asset's last audit failure and returns either its error string
	 * or its message, depending on isErrorString. Returns null when the last audit has no failure
	 * info.
	 */
	public String getErrorMessage(Long assetId, Boolean isErrorString) throws Exception{
		DataObject lastAuditData = AuditUtil.getInstance().getLastAuditHistory(assetId);
		if(lastAuditData != null && !lastAuditData.isEmpty()){
		if(lastAuditData.containsTable("AuditFailureInfo")){
			Row errorRow = lastAuditData.getRow("AuditFailureInfo");
			int errorCode = (Integer)errorRow.get("ERRORCODE");
			if(isErrorString){
				String errorString = ServiceDeskUtil.getInstance().getAdventNetErrorString(errorCode);
				return errorString;
			}else{
				String errorMessage = ServiceDeskUtil.getInstance().getAdventNetErrorMsg(errorCode);
				return errorMessage;
			}
		}
		}
		return null;
	}

	/**
	 * Returns TYPENAME for a discovery type id. The id must exist.
	 */
	public String getDiscoveryTypeName(Long id) throws Exception{
		DataObject discoveryObject = com.calvodex.sdpod.v3api.utils.DataAccessUtil.getInstance().get("DiscoveryTypeConstants", new Criteria(Column.getColumn("DiscoveryTypeConstants", "TYPEID"), id, 0));
		Row typeRow = discoveryObject.getFirstRow("DiscoveryTypeConstants");
		String name = typeRow.getString("TYPENAME");
		return name;
	}

	/**
	 * Builds the ordered detail-page tabs for an asset: the info tab, applications for mobile
	 * devices, relationships, the workstation tabs (hardware, software, virtual machines, system),
	 * history, associations, contracts and financials. Each tab is subject to module, role,
	 * remote-mode and device checks. CI entities are mapped to their resource id first.
	 */
	public JSONArray getHeaderTabs(APIRequest apiRequest)  throws Exception {
		JSONArray tabsArray = new JSONArray();
		JSONObject field = null;
		Long entityId = apiRequest.entityId;
		String entityName = apiRequest.entity.getName();
		if(entityId != null && (apiRequest.entity.getName().equals("assetci") || apiRequest.entity.getName().equals("workstationci"))) {
			entityId =  CMDBUtil.getInstance().getResourceID(apiRequest.entityId);
		}
		com.adventnet.servicedesk.utils.SDResourceBundle bnd = new com.adventnet.servicedesk.utils.SDResourceBundle(ServiceDeskUtil.getInstance().getUserId());
        if (entityName.equals("assetci") || entityName.equals("workstationci")) {
        	if(ServiceDeskUtil.getInstance().isModuleEnabled("CMDBModule") && ServiceDeskUtil.getInstance().isUserContainsRole("EnableCMDB")) {
				field = new JSONObject().put("name", "ciinfo").put("display_name", bnd.getString("ae.cmdb.inventory.ciInfo"));
        	}
        }else {
			field = new JSONObject().put("name", "ciinfo").put("display_name", bnd.getString("sdp.inventory.ws.detail.resdetails"));
        }
        tabsArray.put(field);
        if (MobileDiscoveryUtil.getInstance().isMobileDevice(entityId)) {
            		field = new JSONObject().put("name", "applications").put("display_name", bnd.getString("ae.mdm.detailsPage.applications.header"));
            		tabsArray.put(field);
        	}
		// Components get a relationships tab only with CMDB enabled and the EnableCMDB role. Other
		// resources get it whenever the setup is not remote. The two conditions exclude each
		// other, so the tab appears at most once.
		if (isComponentByResourceId(entityId) && !AssetUtil.isRemote && ServiceDeskUtil.getInstance().isModuleEnabled("CMDBModule") && ServiceDeskUtil.getInstance().isUserContainsRole("EnableCMDB")) {
				field = new JSONObject().put("name", "relationship").put("display_name", bnd.getString("sdp.inventory.ws.detail.relationships"));
				tabsArray.put(field);
		}
		if(!isComponentByResourceId(entityId) && !AssetUtil.isRemote)  {
			field = new JSONObject().put("name", "relationship").put("display_name", bnd.getString("sdp.inventory.ws.detail.relationships"));
			tabsArray.put(field);
		}
       if (AssetUtil.getInstance().isWorkstation(entityId)) {
    	   field = new JSONObject().put("name", "hardwares").put("display_name", bnd.getString("sdp.inventory.wsDetailView.tabHeader.hardware"));
           tabsArray.put(field);
           // The software tab is hidden only for a VM host that does not run Windows.
           if (!AssetUtil.getInstance().isVMHost(entityId) || !AssetUtil.getInstance().isNonWindowOS(entityId)) {
        	   field = new JSONObject().put("name", "softwares").put("display_name", bnd.getString("sdp.inventory.wsDetailView.tabHeader.software"));
               tabsArray.put(field);
           }
           if (AssetUtil.getInstance().isVMHost(entityId)) {
        	   field = new JSONObject().put("name", "virtual_machines").put("display_name", bnd.getString("sdp.inventory.wsDetailView.ws.virtualmachines"));
               tabsArray.put(field);
           }
           if (!AssetUtil.getInstance().isNonWindowOS(entityId)) {
        	   field = new JSONObject().put("name", "system").put("display_name", bnd.getString("sdp.reports.customReport.systemuser"));
               tabsArray.put(field);
           }
        }
       field = new JSONObject().put("name", "history").put("display_name", bnd.getString("sdp.inventory.wsDetailView.tabHeader.history"));
       tabsArray.put(field);
       if (!ServiceDeskUtil.getInstance().isAssetBuild() && ServiceDeskUtil.getInstance().isUserContainsRole("ViewRequests")) {
    	   field = new JSONObject().put("name", "associations").put("display_name", bnd.getString("asset.header.associations"));
           tabsArray.put(field);
       }
		if (!AssetUtil.isRemote && ServiceDeskUtil.getInstance().isModuleEnabled("Contracts") && ServiceDeskUtil.getInstance().isUserContainsRole("ViewContract")) {
	        field = new JSONObject().put("name", "contracts").put("display_name", bnd.getString("sdp.header.contracts"));
	        tabsArray.put(field);
        }
       if (!AssetUtil.isRemote) {
       field = new JSONObject().put("name", "financials").put("display_name", bnd.getString("sdp.inventory.detailAsset.Financials"));
       tabsArray.put(field);
       }
       return tabsArray;
	}

	/**
	 * Returns TOTALCOST from the resource's ResourceToCost row, or null when no summary row
	 * exists.
	 */
	public Double getTotalCostOfResource(Long resourceId) throws Exception {
        DataObject dob = com.calvodex.sdpod.v3api.utils.DataAccessUtil.getInstance().get("ResourceToCost",new Criteria(Column.getColumn("ResourceToCost","RESOURCEID"),resourceId,QueryConstants.EQUAL));
        if(dob.containsTable("ResourceToCost")) {
        	Row row = dob.getFirstRow("ResourceToCost");
        	Double totalcost = (Double)row.get("TOTALCOST");
        	return totalcost;
        }
        return null;
    }

    /**
     * Returns a component type's category name through an inner join with ResourceCategory.
     * Returns null when the id is unknown.
     */
    public static String getResourceCategoryForComponentType(Long componentTypeID) throws Exception{
        String returnValue = null;

        SelectQueryImpl sqImpl = new SelectQueryImpl(Table.getTable("ComponentType"));

        String[] resourceCategoryId = {"RESOURCECATEGORYID"};

        Join join_ResourceType = new Join("ComponentType","ResourceCategory",resourceCategoryId,resourceCategoryId, Join.INNER_JOIN);
        sqImpl.addJoin(join_ResourceType);

        Criteria criteria = new Criteria(Column.getColumn("ComponentType","COMPONENTTYPEID"),componentTypeID,QueryConstants.EQUAL);
        sqImpl.setCriteria(criteria);

        sqImpl.addSelectColumn(Column.getColumn("ComponentType","*"));
        sqImpl.addSelectColumn(Column.getColumn("ResourceCategory","*"));

        DataObject  resourceCategoryDO = com.calvodex.sdpod.v3api.utils.DataAccessUtil.getInstance().get(sqImpl);
        if(resourceCategoryDO.containsTable("ResourceCategory"))
        {
            Row categoryRow = resourceCategoryDO.getFirstRow("ResourceCategory");
            returnValue = (String)categoryRow.get("CATEGORY");
        }

        return returnValue;
    }

    /**
     * Finds workstations whose name, service tag, logged user, model, OS name, IP address or any
     * of the 24 Workstation_Fields text columns matches searchStr wrapped in * on both sides.
     * Results are capped by Range(0, 500), and the site criteria applies under restricted access.
     */
    private ArrayList<Long> getWsIDs_WsInfo(String searchStr) throws Exception {

        ArrayList toReturn = new ArrayList();
        String tableName = "SystemInfo";
        Column column = new Column(tableName,"WORKSTATIONID");

        SelectQueryImpl sqImpl= new SelectQueryImpl(Table.getTable(tableName));
        sqImpl.addSelectColumn(column);

        Table table =  Table.getTable(tableName);

        String[] baseColumns = {"WORKSTATIONID"};

        ArrayList tableList = sqImpl.getTableList();

         baseColumns = new String[] {"WORKSTATIONID"};
         Join join_OsInfo = new Join(tableName,"OsInfo",baseColumns,baseColumns, Join.LEFT_JOIN);
         sqImpl.addJoin(join_OsInfo);

        Join join_NetworkInfo = new Join("SystemInfo","NetworkInfo",baseColumns,baseColumns, Join.LEFT_JOIN);
        sqImpl.addJoin(join_NetworkInfo);

        String[] derivedColumns = new String[] {"WORKSTATIONID"};
        Join join_WorkstationField = new Join("SystemInfo","Workstation_Fields",baseColumns,derivedColumns, Join.LEFT_JOIN);
        sqImpl.addJoin(join_WorkstationField);

        Join join_Resource = new Join("SystemInfo","Resources",baseColumns,new String[]{"RESOURCEID"}, Join.LEFT_JOIN);
        sqImpl.addJoin(join_Resource);

         searchStr = "*" + searchStr + "*";
        String baseTable = "SystemInfo";


         Criteria c = new Criteria(Column.getColumn(baseTable, "WORKSTATIONNAME"), searchStr, QueryConstants.LIKE,false);
         Criteria c1 = new Criteria(Column.getColumn(baseTable, "SERVICETAG"), searchStr, QueryConstants.LIKE,false);
         c = c.or(c1);

        c1 = new Criteria(Column.getColumn(baseTable,"LOGGEDUSER"),searchStr, QueryConstants.LIKE,false);

        c = c.or(c1);

        c1 = new Criteria(Column.getColumn(baseTable,"MODEL"),searchStr, QueryConstants.LIKE,false);
        c = c.or(c1);

         c1 = new Criteria(Column.getColumn("OsInfo","OSNAME"),searchStr, QueryConstants.LIKE,false);
         c = c.or(c1);

         c1 = new Criteria(Column.getColumn("NetworkInfo","IPADDRESS"),searchStr, QueryConstants.LIKE,false);
         c = c.or(c1);

        //Workstation_Field Table fields
        c1= new Criteria(Column.getColumn("Workstation_Fields","UDF_CHAR1"),searchStr, QueryConstants.LIKE,false);
        c = c.or(c1);
        c1= new Criteria(Column.getColumn("Workstation_Fields","UDF_CHAR2"),searchStr, QueryConstants.LIKE,false);
        c = c.or(c1);
        c1= new Criteria(Column.getColumn("Workstation_Fields","UDF_CHAR3"),searchStr, QueryConstants.LIKE,false);
        c = c.or(c1);
        c1= new Criteria(Column.getColumn("Workstation_Fields","UDF_CHAR4"),searchStr, QueryConstants.LIKE,false);
        c = c.or(c1);
        c1= new Criteria(Column.getColumn("Workstation_Fields","UDF_CHAR5"),searchStr, QueryConstants.LIKE,false);
        c = c.or(c1);
        c1= new Criteria(Column.getColumn("Workstation_Fields","UDF_CHAR6"),searchStr, QueryConstants.LIKE,false);
        c = c.or(c1);
        c1= new Criteria(Column.getColumn("Workstation_Fields","UDF_CHAR7"),searchStr, QueryConstants.LIKE,false);
        c = c.or(c1);
        c1= new Criteria(Column.getColumn("Workstation_Fields","UDF_CHAR8"),searchStr, QueryConstants.LIKE,false);
        c = c.or(c1);
        c1= new Criteria(Column.getColumn("Workstation_Fields","UDF_CHAR9"),searchStr, QueryConstants.LIKE,false);
        c = c.or(c1);
        c1= new Criteria(Column.getColumn("Workstation_Fields","UDF_CHAR10"),searchStr, QueryConstants.LIKE,false);
        c = c.or(c1);
        c1= new Criteria(Column.getColumn("Workstation_Fields","UDF_CHAR11"),searchStr, QueryConstants.LIKE,false);
        c = c.or(c1);
        c1= new Criteria(Column.getColumn("Workstation_Fields","UDF_CHAR12"),searchStr, QueryConstants.LIKE,false);
        c = c.or(c1);
        c1= new Criteria(Column.getColumn("Workstation_Fields","UDF_CHAR13"),searchStr, QueryConstants.LIKE,false);
        c = c.or(c1);
        c1= new Criteria(Column.getColumn("Workstation_Fields","UDF_CHAR14"),searchStr, QueryConstants.LIKE,false);
        c = c.or(c1);
        c1= new Criteria(Column.getColumn("Workstation_Fields","UDF_CHAR15"),searchStr, QueryConstants.LIKE,false);
        c = c.or(c1);
        c1= new Criteria(Column.getColumn("Workstation_Fields","UDF_CHAR16"),searchStr, QueryConstants.LIKE,false);
        c = c.or(c1);
        c1= new Criteria(Column.getColumn("Workstation_Fields","UDF_CHAR17"),searchStr, QueryConstants.LIKE,false);
        c = c.or(c1);
        c1= new Criteria(Column.getColumn("Workstation_Fields","UDF_CHAR18"),searchStr, QueryConstants.LIKE,false);
        c = c.or(c1);
        c1= new Criteria(Column.getColumn("Workstation_Fields","UDF_CHAR19"),searchStr, QueryConstants.LIKE,false);
        c = c.or(c1);
        c1= new Criteria(Column.getColumn("Workstation_Fields","UDF_CHAR20"),searchStr, QueryConstants.LIKE,false);
        c = c.or(c1);
        c1= new Criteria(Column.getColumn("Workstation_Fields","UDF_CHAR21"),searchStr, QueryConstants.LIKE,false);
        c = c.or(c1);
        c1= new Criteria(Column.getColumn("Workstation_Fields","UDF_CHAR22"),searchStr, QueryConstants.LIKE,false);
        c = c.or(c1);
        c1= new Criteria(Column.getColumn("Workstation_Fields","UDF_CHAR23"),searchStr, QueryConstants.LIKE,false);
        c = c.or(c1);
        c1= new Criteria(Column.getColumn("Workstation_Fields","UDF_CHAR24"),searchStr, QueryConstants.LIKE,false);
        c = c.or(c1);



        //set the criteria
         sqImpl.setCriteria(c);

        sqImpl.setRange(new Range(0,500));

        // Under restricted access, ResourceLocation is joined so that the criteria addSiteCriteria
        // adds for the current user can refer to it.
        if(ServiceDeskUtil.getInstance().isRestrictedAccess())
        {
            sqImpl.addJoin(new Join("Resources","ResourceLocation",new String[]{"RESOURCEID"},new String[]{"RESOURCEID"},Join.LEFT_JOIN));
            ServiceDeskUtil.getInstance().addSiteCriteria(sqImpl,null,ServiceDeskUtil.getInstance().getUserId());
        }
        DataObject dObj = com.calvodex.sdpod.v3api.utils.DataAccessUtil.getInstance().get(sqImpl);
        Iterator it = dObj.getRows("SystemInfo");
        while(it.hasNext()){
            Row row = (Row)it.next();
            toReturn.add((Long)row.get("WORKSTATIONID"));
        }
        return toReturn;
    }

    /**
     * Finds workstations by location, owner first name or owner department. Unlike the other
     * searches, it sets no row range, and it joins ResourceLocation only once because that join is
     * already in place.
     */
    public ArrayList<Long> getWsIDs_OwnerInfo(String searchStr) throws Exception{

        ArrayList toReturn = new ArrayList();
        String tableName = "SystemInfo";
        Column column = new Column(tableName,"WORKSTATIONID");
        SelectQueryImpl sqImpl= new SelectQueryImpl(Table.getTable(tableName));
        sqImpl.addSelectColumn(column);

        Table table =  Table.getTable(tableName);

        String[] baseColumns = {"WORKSTATIONID"};

        ArrayList tableList = sqImpl.getTableList();
        String[] resourceId = {"RESOURCEID"};
        Join join_Resource  = new Join("SystemInfo","Resources",baseColumns,resourceId, Join.LEFT_JOIN);
        sqImpl.addJoin(join_Resource);

        Join join_ResourceOwner = new Join("Resources","ResourceOwner",resourceId,resourceId, Join.LEFT_JOIN);
        sqImpl.addJoin(join_ResourceOwner);

        String[] referencedTableColumns3 = {"USERID"};
        String[] referencedTableColumns4 = {"USER_ID"};
        Join join_Users = new Join("ResourceOwner","AaaUser",referencedTableColumns3,referencedTableColumns4, Join.LEFT_JOIN);
        sqImpl.addJoin(join_Users);

        String[] referencedTableColumns5 = {"DEPTID"};
        Join join_department = new Join("ResourceOwner","DepartmentDefinition",referencedTableColumns5,referencedTableColumns5, Join.LEFT_JOIN);
        sqImpl.addJoin(join_department);


        Join join_loc = new Join("Resources","ResourceLocation",resourceId,resourceId,Join.LEFT_JOIN);
        sqImpl.addJoin(join_loc);

        searchStr = "*" + searchStr + "*";

        Criteria c = new Criteria(Column.getColumn("ResourceLocation", "LOCATION"), searchStr, QueryConstants.LIKE,false);

        Criteria c1 = new Criteria(Column.getColumn("AaaUser", "FIRST_NAME"),searchStr, QueryConstants.LIKE,false);
        c = c.or(c1);

        c1 = new Criteria(Column.getColumn("DepartmentDefinition", "DEPTNAME"),searchStr, QueryConstants.LIKE,false);
        c = c.or(c1);

        sqImpl.setCriteria(c);

        if(ServiceDeskUtil.getInstance().isRestrictedAccess())
        {
            ServiceDeskUtil.getInstance().addSiteCriteria(sqImpl,null,ServiceDeskUtil.getInstance().getUserId());
        }
        DataObject dObj = com.calvodex.sdpod.v3api.utils.DataAccessUtil.getInstance().get(sqImpl);
        Iterator it = dObj.getRows("SystemInfo");
        while(it.hasNext()){
            Row row = (Row)it.next();
            toReturn.add((Long)row.get("WORKSTATIONID"));
        }
        return toReturn;
    }

    /**
     * Finds workstations by Resource_Fields text columns 2 to 24, barcode, asset tag, serial
     * number or state description, capped by Range(0, 500).
     */
    private ArrayList<Long> getWsIDs_AssetInfo(String searchStr) throws Exception{
        ArrayList toReturn = new ArrayList();
        String tableName = "SystemInfo";
        Column column = new Column(tableName,"WORKSTATIONID");
        SelectQueryImpl sqImpl= new SelectQueryImpl(Table.getTable(tableName));
        sqImpl.addSelectColumn(column);

        Table table =  Table.getTable(tableName);

        String[] baseColumns = {"WORKSTATIONID"};

        ArrayList tableList = sqImpl.getTableList();

        String[] resourceId = {"RESOURCEID"};
        Join join_Resource = new Join("SystemInfo","Resources",baseColumns,resourceId, Join.LEFT_JOIN);
        sqImpl.addJoin(join_Resource);

        String[] derivedColumns1 = {"RESOURCEID"};
        Join j11 = new Join("Resources","Resource_Fields",resourceId,derivedColumns1, Join.LEFT_JOIN);
        sqImpl.addJoin(j11);

        String[] barcodeId = {"BARCODEID"};
        Join join_barcodes = new Join("Resources","Barcodes",barcodeId,barcodeId, Join.LEFT_JOIN);
        sqImpl.addJoin(join_barcodes);

        Join j = new Join("Resources","ResourceState",new String[]{"RESOURCESTATEID"},new String[]{"RESOURCESTATEID"}, Join.LEFT_JOIN);
        sqImpl.addJoin(j);

         searchStr = "*" + searchStr + "*";


        // add the searching columns
        Criteria c = new Criteria(Column.getColumn("Resource_Fields","UDF_CHAR2"), searchStr, QueryConstants.LIKE,false);
        Criteria c1 = new Criteria(Column.getColumn("Resource_Fields","UDF_CHAR3"), searchStr, QueryConstants.LIKE,false);
        c = c.or(c1);
        c1 = new Criteria(Column.getColumn("Resource_Fields","UDF_CHAR4"), searchStr, QueryConstants.LIKE,false);
        c = c.or(c1);
        c1 = new Criteria(Column.getColumn("Resource_Fields","UDF_CHAR5"), searchStr, QueryConstants.LIKE,false);
        c = c.or(c1);
        c1 = new Criteria(Column.getColumn("Resource_Fields","UDF_CHAR6"), searchStr, QueryConstants.LIKE,false);
        c = c.or(c1);
        c1 = new Criteria(Column.getColumn("Resource_Fields","UDF_CHAR7"), searchStr, QueryConstants.LIKE,false);
        c = c.or(c1);
        c1 = new Criteria(Column.getColumn("Resource_Fields","UDF_CHAR8"), searchStr, QueryConstants.LIKE,false);
        c = c.or(c1);
        c1 = new Criteria(Column.getColumn("Resource_Fields","UDF_CHAR9"), searchStr, QueryConstants.LIKE,false);
        c = c.or(c1);
        c1 = new Criteria(Column.getColumn("Resource_Fields","UDF_CHAR10"), searchStr, QueryConstants.LIKE,false);
        c = c.or(c1);
        c1 = new Criteria(Column.getColumn("Resource_Fields","UDF_CHAR11"), searchStr, QueryConstants.LIKE,false);
        c = c.or(c1);
        c1 = new Criteria(Column.getColumn("Resource_Fields","UDF_CHAR12"), searchStr, QueryConstants.LIKE,false);
        c = c.or(c1);
        c1 = new Criteria(Column.getColumn("Resource_Fields","UDF_CHAR13"), searchStr, QueryConstants.LIKE,false);
        c = c.or(c1);
        c1 = new Criteria(Column.getColumn("Resource_Fields","UDF_CHAR14"), searchStr, QueryConstants.LIKE,false);
        c = c.or(c1);
        c1 = new Criteria(Column.getColumn("Resource_Fields","UDF_CHAR15"), searchStr, QueryConstants.LIKE,false);
        c = c.or(c1);
        c1 = new Criteria(Column.getColumn("Resource_Fields","UDF_CHAR16"), searchStr, QueryConstants.LIKE,false);
        c = c.or(c1);
        c1 = new Criteria(Column.getColumn("Resource_Fields","UDF_CHAR17"), searchStr, QueryConstants.LIKE,false);
        c = c.or(c1);
        c1 = new Criteria(Column.getColumn("Resource_Fields","UDF_CHAR18"), searchStr, QueryConstants.LIKE,false);
        c = c.or(c1);
        c1 = new Criteria(Column.getColumn("Resource_Fields","UDF_CHAR19"), searchStr, QueryConstants.LIKE,false);
        c = c.or(c1);
        c1 = new Criteria(Column.getColumn("Resource_Fields","UDF_CHAR20"), searchStr, QueryConstants.LIKE,false);
        c = c.or(c1);
        c1 = new Criteria(Column.getColumn("Resource_Fields","UDF_CHAR21"), searchStr, QueryConstants.LIKE,false);
        c = c.or(c1);
        c1 = new Criteria(Column.getColumn("Resource_Fields","UDF_CHAR22"), searchStr, QueryConstants.LIKE,false);
        c = c.or(c1);
        c1 = new Criteria(Column.getColumn("Resource_Fields","UDF_CHAR23"), searchStr, QueryConstants.LIKE,false);
        c = c.or(c1);
        c1 = new Criteria(Column.getColumn("Resource_Fields","UDF_CHAR24"), searchStr, QueryConstants.LIKE,false);
        c = c.or(c1);
        c1  = new Criteria(Column.getColumn("Barcodes","BARCODE"),searchStr,QueryConstants.LIKE,false);
        c = c.or(c1);
        c1 = new Criteria(Column.getColumn("Resources","ASSETTAG"),searchStr,QueryConstants.LIKE,false);
        c = c.or(c1);
        c1 = new Criteria(Column.getColumn("Resources", "SERIALNO"), searchStr, QueryConstants.LIKE,false);
        c = c.or(c1);
        c1 = new Criteria(Column.getColumn("ResourceState", "STATEDESC"), searchStr, QueryConstants.LIKE,false);
        c = c.or(c1);

        //set the criteria
        sqImpl.setCriteria(c);

        sqImpl.setRange(new Range(0,500));

        if(ServiceDeskUtil.getInstance().isRestrictedAccess())
        {
            sqImpl.addJoin(new Join("Resources","ResourceLocation",new String[]{"RESOURCEID"},new String[]{"RESOURCEID"},Join.LEFT_JOIN));
            ServiceDeskUtil.getInstance().addSiteCriteria(sqImpl,null,ServiceDeskUtil.getInstance().getUserId());
        }
        DataObject dObj = com.calvodex.sdpod.v3api.utils.DataAccessUtil.getInstance().get(sqImpl);
        Iterator it = dObj.getRows("SystemInfo");
        while(it.hasNext()){
            Row row = (Row)it.next();
            toReturn.add((Long)row.get("WORKSTATIONID"));
        }
        return toReturn;

    }

    /**
     * Finds resources by name, IP address, service tag, barcode or state description, capped by
     * Range(0, 500). The left joins keep resources that have no network, system or barcode row.
     */
    private ArrayList<Long> getAssetIDs_UniqueInfo(String searchString) throws Exception {
        ArrayList<Long> resourceIDs = new ArrayList<Long>();
        String tableName = "Resources";

        SelectQueryImpl sqImpl = new SelectQueryImpl(Table.getTable(tableName));

        sqImpl.addSelectColumn(new Column(tableName,"RESOURCEID"));

        String[] resourceId = {"RESOURCEID"}; 
        
        Join join1 = new Join("Resources","NetworkInfo",new String[]{"RESOURCEID"},new String[]{"WORKSTATIONID"},Join.LEFT_JOIN);
        sqImpl.addJoin(join1);

        join1 = new Join("Resources","SystemInfo",new String[]{"RESOURCEID"},new String[]{"WORKSTATIONID"},Join.LEFT_JOIN);
        sqImpl.addJoin(join1);

        join1 = new Join("Resources","Barcodes",new String[]{"BARCODEID"},new String[]{"BARCODEID"},Join.LEFT_JOIN);
        sqImpl.addJoin(join1);

        join1 = new Join("Resources","ResourceState",new String[]{"RESOURCESTATEID"},new String[]{"RESOURCESTATEID"},Join.LEFT_JOIN);
        sqImpl.addJoin(join1);

        searchString = "*"+searchString+"*";
        
        Criteria criteria = new Criteria(Column.getColumn("Resources","RESOURCENAME"),searchString,QueryConstants.LIKE,false);
        Criteria c1 = new Criteria(Column.getColumn("NetworkInfo","IPADDRESS"),searchString,QueryConstants.LIKE,false);
        criteria = criteria.or(c1);

        c1 = new Criteria(Column.getColumn("SystemInfo","SERVICETAG"),searchString,QueryConstants.LIKE,false);
        criteria = criteria.or(c1);

        c1 = new Criteria(Column.getColumn("Barcodes","BARCODE"),searchString,QueryConstants.LIKE,false);
        criteria = criteria.or(c1);

        c1 = new Criteria(Column.getColumn("ResourceState","STATEDESC"),searchString,QueryConstants.LIKE,false);
        criteria = criteria.or(c1);

        sqImpl.setCriteria(criteria);
        sqImpl.setRange(new Range(0,500));

        if(ServiceDeskUtil.getInstance().isRestrictedAccess())
        {
            sqImpl.addJoin(new Join("Resources","ResourceLocation",new String[]{"RESOURCEID"},new String[]{"RESOURCEID"},Join.LEFT_JOIN));
            ServiceDeskUtil.getInstance().addSiteCriteria(sqImpl,null,ServiceDeskUtil.getInstance().getUserId());
        }
        DataObject dObj = com.calvodex.sdpod.v3api.utils.DataAccessUtil.getInstance().get(sqImpl);
        Iterator it = dObj.getRows("Resources");
        while(it.hasNext()){
            Row row = (Row)it.next();
            resourceIDs.add((Long)row.get("RESOURCEID"));
         }
        return resourceIDs;
    }


	/**
	 * Finds resources by owner first name, owner department or product name. When the mobile
	 * device integration is present, it also matches mobile IMEI or serial number. Results are
	 * capped by Range(0, 500).
	 */
	private ArrayList<Long> getAssetIDs_OwnerInfo(String searchString) throws Exception {
        ArrayList<Long> resourceIDs = new ArrayList<Long>();
        String tableName = "Resources";
        SelectQueryImpl sqImpl = new SelectQueryImpl(Table.getTable(tableName));
        sqImpl.addSelectColumn(new Column(tableName, "RESOURCEID"));
        String rcID[] = {"RESOURCEID"};
        sqImpl.addJoin(new Join("Resources", "ResourceOwner", rcID, rcID, 1));
        sqImpl.addJoin(new Join("ResourceOwner", "AaaUser", new String[] {"USERID"}, new String[] {"USER_ID"}, 1));
        sqImpl.addJoin(new Join("ResourceOwner", "DepartmentDefinition", new String[] {"DEPTID"}, new String[] {"DEPTID"}, 1));
        sqImpl.addJoin(new Join("Resources", "ComponentDefinition", new String[] {"COMPONENTID"}, new String[] {"COMPONENTID"}, 1));
        searchString = "*" + searchString + "*";
        Criteria c = new Criteria(Column.getColumn("AaaUser", "FIRST_NAME"), searchString, 2, false);

        Criteria c1 = new Criteria(Column.getColumn("DepartmentDefinition", "DEPTNAME"), searchString, 2, false);
        c = c.or(c1);

        c1 = new Criteria(Column.getColumn("ComponentDefinition", "COMPONENTNAME"), searchString, 2, false);
        c = c.or(c1);
        //Need to join if MDM is available
        if (ApplicationsUtil.getInstance().isProductIntegrated("Mobile Device Manager Plus")) {
            sqImpl.addJoin(new Join("Resources", "MobileDevices", new String[] {"RESOURCEID"}, new String[] {"RESOURCEID"}, 1));
            c = c.or(new Criteria(Column.getColumn("MobileDevices", "IMEI"), searchString, 2, false));
            c = c.or(new Criteria(Column.getColumn("MobileDevices", "SERIALNUMBER"), searchString, 2, false));
        }
        sqImpl.setCriteria(c);
        sqImpl.setRange(new Range(0, 500));
        if (ServiceDeskUtil.getInstance().isRestrictedAccess()) {
            sqImpl.addJoin(new Join("Resources", "ResourceLocation", rcID, rcID, 1));
            ServiceDeskUtil.getInstance().addSiteCriteria(sqImpl, null, ServiceDeskUtil.getInstance().getUserId());
        }
        DataObject dObj = DataAccessUtil.getInstance().get(sqImpl);
        Iterator it = dObj.getRows("Resources");
        while (it.hasNext()) {
            Row row = (Row) it.next();
            resourceIDs.add((Long) row.get("RESOURCEID"));
        }
        return resourceIDs;
    }

	/**
	 * Finds resources by asset tag, serial number or any of the 24 Resource_Fields text columns.
	 * This search sets no row range.
	 */
	private ArrayList<Long> getAssetIDs_AssetInfo(String searchString) throws Exception {
        ArrayList<Long> resourceIDs = new ArrayList<Long>();
        String tableName = "Resources";
        SelectQueryImpl sqImpl = new SelectQueryImpl(Table.getTable(tableName));
        sqImpl.addSelectColumn(new Column(tableName, "RESOURCEID"));
        String rcID[] = {"RESOURCEID"};
        sqImpl.addJoin(new Join("Resources", "Resource_Fields", rcID, rcID, 1));
        searchString = "*" + searchString + "*";
        Criteria c = new Criteria(Column.getColumn("Resources", "ASSETTAG"), searchString, 2, false);

        Criteria c1 = new Criteria(Column.getColumn("Resources", "SERIALNO"), searchString, 2, false);
        c = c.or(c1);

        c1 = new Criteria(Column.getColumn("Resource_Fields", "UDF_CHAR1"), searchString, 2, false);
        c = c.or(c1);
        c1 = new Criteria(Column.getColumn("Resource_Fields", "UDF_CHAR2"), searchString, 2, false);
        c = c.or(c1);
        c1 = new Criteria(Column.getColumn("Resource_Fields", "UDF_CHAR3"), searchString, 2, false);
        c = c.or(c1);
        c1 = new Criteria(Column.getColumn("Resource_Fields", "UDF_CHAR4"), searchString, 2, false);
        c = c.or(c1);
        c1 = new Criteria(Column.getColumn("Resource_Fields", "UDF_CHAR5"), searchString, 2, false);
        c = c.or(c1);
        c1 = new Criteria(Column.getColumn("Resource_Fields", "UDF_CHAR6"), searchString, 2, false);
        c = c.or(c1);
        c1 = new Criteria(Column.getColumn("Resource_Fields", "UDF_CHAR7"), searchString, 2, false);
        c = c.or(c1);
        c1 = new Criteria(Column.getColumn("Resource_Fields", "UDF_CHAR8"), searchString, 2, false);
        c = c.or(c1);
        c1 = new Criteria(Column.getColumn("Resource_Fields", "UDF_CHAR9"), searchString, 2, false);
        c = c.or(c1);
        c1 = new Criteria(Column.getColumn("Resource_Fields", "UDF_CHAR10"), searchString, 2, false);
        c = c.or(c1);
        c1 = new Criteria(Column.getColumn("Resource_Fields", "UDF_CHAR11"), searchString, 2, false);
        c = c.or(c1);
        c1 = new Criteria(Column.getColumn("Resource_Fields", "UDF_CHAR12"), searchString, 2, false);
        c = c.or(c1);
        c1 = new Criteria(Column.getColumn("Resource_Fields", "UDF_CHAR13"), searchString, 2, false);
        c = c.or(c1);
        c1 = new Criteria(Column.getColumn("Resource_Fields", "UDF_CHAR14"), searchString, 2, false);
        c = c.or(c1);
        c1 = new Criteria(Column.getColumn("Resource_Fields", "UDF_CHAR15"), searchString, 2, false);
        c = c.or(c1);
        c1 = new Criteria(Column.getColumn("Resource_Fields", "UDF_CHAR16"), searchString, 2, false);
        c = c.or(c1);
        c1 = new Criteria(Column.getColumn("Resource_Fields", "UDF_CHAR17"), searchString, 2, false);
        c = c.or(c1);
        c1 = new Criteria(Column.getColumn("Resource_Fields", "UDF_CHAR18"), searchString, 2, false);
        c = c.or(c1);
        c1 = new Criteria(Column.getColumn("Resource_Fields", "UDF_CHAR19"), searchString, 2, false);
        c = c.or(c1);
        c1 = new Criteria(Column.getColumn("Resource_Fields", "UDF_CHAR20"), searchString, 2, false);
        c = c.or(c1);
        c1 = new Criteria(Column.getColumn("Resource_Fields", "UDF_CHAR21"), searchString, 2, false);
        c = c.or(c1);
        c1 = new Criteria(Column.getColumn("Resource_Fields", "UDF_CHAR22"), searchString, 2, false);
        c = c.or(c1);
        c1 = new Criteria(Column.getColumn("Resource_Fields", "UDF_CHAR23"), searchString, 2, false);
        c = c.or(c1);
        c1 = new Criteria(Column.getColumn("Resource_Fields", "UDF_CHAR24"), searchString, 2, false);
        c = c.or(c1);
        sqImpl.setCriteria(c);
        
        if (ServiceDeskUtil.getInstance().isRestrictedAccess()) {
            sqImpl.addJoin(new Join("Resources", "ResourceLocation", rcID, rcID, 1));
            ServiceDeskUtil.getInstance().addSiteCriteria(sqImpl, null, ServiceDeskUtil.getInstance().getUserId());
        }
        
        DataObject dObj = DataAccessUtil.getInstance().get(sqImpl);
        Iterator it = dObj.getRows("Resources");
        while (it.hasNext()) {
            Row row = (Row) it.next();
            resourceIDs.add((Long) row.get("RESOURCEID"));
        }
        return resourceIDs;
    }

	/**
	 * Returns the InternalComponentType name of a component type, or null for a type that has
	 * none.
	 */
	public String getInternalProductTypeName( Long componentTypeID )throws Exception
    {
        Criteria criteria = new Criteria( Column.getColumn("InternalComponentType", "COMPONENTTYPEID"), componentTypeID, 0);
		DataObject dObj = DataAccessUtil.getInstance().get("InternalComponentType", criteria);
		if(dObj != null && dObj.containsTable("InternalComponentType")){
			Row row = dObj.getFirstRow("InternalComponentType");
			return (String)row.get("COMPONENTTYPENAME");
		}
		return null;
    }

	/**
	 * Reads filter_by.id from the list info as the component type filter. Returns null when either
	 * filter_by or its id is missing.
	 */
	public Long getFilterByData(JSONObject listInfo){
		if(listInfo != null && listInfo.has("filter_by")){
			if(listInfo.getJSONObject("filter_by").has("id")){
				Long componentTypeID = listInfo.getJSONObject("filter_by").getLong("id");
				return componentTypeID;
			}
		}
		return null;
	}

	/**
	 * Returns the CI's DESCRIPTION. The CI must exist.
	 */
	public String getCIDescription(Long ciId) throws Exception {
		String tableName = "CI";
		DataObject dObj = DataAccessUtil.getInstance().get(tableName,new Criteria(Column.getColumn("CI", "CIID"),ciId,0));
		Row row = dObj.getFirstRow(tableName);
		return row.getString("DESCRIPTION");
	}

	/**
	 * True when the resource has a VMInfo row.
	 */
	public boolean isVirtualMachine(Long resourceID) throws Exception {
		DataObject dObj = DataAccessUtil.getInstance().get("VMInfo",new Criteria(Column.getColumn("VMInfo", "WORKSTATIONID"),resourceID,0));
		if(!dObj.isEmpty()){
			return true;
		}
		return false;
	}

	/**
	 * Adds up the capacity strings of all hard disks and divides the total by 1024*1024*1024; for
	 * example, two disks of 536870912 give 1.0. A zero total gives null.
	 */
	public Double getTotalDiskSpace(JSONArray hardDiskInfo) {
        Double diskSpace = new Double(0);
        for(int i = 0; i < hardDiskInfo.length(); i++){
    		JSONObject jObj = hardDiskInfo.getJSONObject(i);
    		Double capacity = new Double(jObj.optString("capacity"));
            if(capacity != null)
                diskSpace += capacity;
    	}
        if(diskSpace != 0){
			return diskSpace/(1024*1024*1024);
        }
        else
        	return null;
    }

	/**
	 * Builds a derived column over the ids of resources whose state description matches
	 * "Disposed".
	 */
	public Column getDisposedDerivedColumn() throws Exception {
        SelectQuery subQuery = new SelectQueryImpl(Table.getTable("Resources"));
        subQuery.addJoin(new Join("Resources", "ResourceState", new String[] {"RESOURCESTATEID"}, new String[] {"RESOURCESTATEID"}, 1));
        subQuery.addSelectColumn(Column.getColumn("Resources", "RESOURCEID"));
        Criteria resourceCriteria=new Criteria(Column.getColumn("ResourceState", "STATEDESC"),"Disposed",2);
		subQuery.setCriteria(resourceCriteria);

        Column resState = new DerivedColumn("RESOURCEID", subQuery);

        return resState;
    }

	/**
	 * Returns the visible product types sorted by name, with their internal type, resource type
	 * and category rows. The result is cached under LEFTNAVIGATIONPRODUCTTYPESDO against the four
	 * source tables and loaded from the database on a cache miss.
	 */
	private DataObject getSortedComponentTypes() throws Exception {
		List tableNames = new ArrayList();
		tableNames.add("ComponentType");
		tableNames.add("ResourceType");
		tableNames.add("InternalComponentType");
		tableNames.add("ResourceCategory");
		DataObject productTypesDO = (DataObject) CacheManager.getCacheRepository().getFromCache("LEFTNAVIGATIONPRODUCTTYPESDO", tableNames, true);
		
		
		if (productTypesDO == null) {
			SelectQueryImpl sql = new SelectQueryImpl(new Table("ComponentType"));
			String typeId[] = { "COMPONENTTYPEID" };
			Join typeJoin = new Join("ComponentType", "InternalComponentType", typeId, typeId, 1);
			sql.addJoin(typeJoin);
			sql.addSelectColumn(Column.getColumn("ComponentType", "*"));
			sql.addSelectColumn(Column.getColumn("InternalComponentType", "*"));
			String resourceTypeId[] = { "RESOURCETYPEID" };
			Join resourceTypeJoin = new Join("ComponentType", "ResourceType", resourceTypeId, resourceTypeId, 1);
			sql.addJoin(resourceTypeJoin);
			String resourceCategoryId[] = { "RESOURCECATEGORYID" };
			Join resourceCategoryJoin = new Join("ComponentType", "ResourceCategory", resourceCategoryId, resourceCategoryId, 1);
			sql.addJoin(resourceCategoryJoin);
			sql.addSelectColumn(Column.getColumn("ResourceCategory", "*"));
			sql.addSelectColumn(Column.getColumn("ResourceType", "*"));
			sql.setCriteria(new Criteria(Column.getColumn("ComponentType", "ISVISIBLE"), true, 0));
			sql.addSortColumn(new SortColumn(Column.getColumn("ComponentType", "COMPONENTTYPENAME"), true));
			productTypesDO = DataAccessUtil.getInstance().get(sql);
			CacheManager.getCacheRepository().addToCache("LEFTNAVIGATIONPRODUCTTYPESDO", productTypesDO, tableNames);
		}

		return productTypesDO;
	}

	/**
	 * Passes the SOFTWAREINFOIDs of the given workstations to AssetUtil.deleteInstalledCount in
	 * batches of 100; for example, 250 ids go in calls of 100, 100 and 50. Any exception is
	 * printed and swallowed, so callers are not told about a failure.
	 */
	public void deleteInstalledSoftwares(ArrayList<Long> resourceIds) throws Exception {
		try{
		LOGGER.log(Level.INFO,"Delete software List, WorkStation id is -----> "+ resourceIds);
		SelectQuery query = new SelectQueryImpl(Table.getTable("SoftwareInfo"));
		query.addSelectColumn(Column.getColumn("SoftwareInfo","SOFTWAREINFOID"));
		query.addSelectColumn(Column.getColumn("SoftwareInfo","CIID"));
		query.addSelectColumn(Column.getColumn("SoftwareInfo","WORKSTATIONID"));
		query.setCriteria(new Criteria(Column.getColumn("SoftwareInfo","WORKSTATIONID"), resourceIds.toArray(),0));
		DataObject dObject = DataAccessUtil.getInstance().get(query);
		if(dObject.containsTable("SoftwareInfo")){
			ArrayList swInfoIds = new ArrayList();
			Row rowObj = null;
			for (Iterator it = dObject.getRows("SoftwareInfo"); it.hasNext();) {
				rowObj = (Row) it.next();
				swInfoIds.add((Long)rowObj.get("SOFTWAREINFOID"));
			}
			if(swInfoIds.size() > 0){
				ArrayList tempSWInfoIds = new ArrayList();
				for(int i=0;i<swInfoIds.size();i++){
					tempSWInfoIds.add((Long)swInfoIds.get(i));
					if(tempSWInfoIds.size() == 100){
						AssetUtil.getInstance().deleteInstalledCount(tempSWInfoIds);
						tempSWInfoIds.clear();
					}
				}
				if(tempSWInfoIds.size() > 0){
					AssetUtil.getInstance().deleteInstalledCount(tempSWInfoIds);
				}
			}
		}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * True when AssetUtil finds any software for the workstation.
	 */
	public boolean isSoftwarePresent(Long wsId) throws Exception {
		DataObject dob = AssetUtil.getInstance().getSoftwareForWS(wsId);
		if(dob.isEmpty()){
			return false;
		}
		return true;
	}

	/**
	 * Builds input constraints for a custom field. Single-line and numeric fields read their
	 * ColumnAliases row: a fixed length other than -1 becomes number_only, otherwise single-line
	 * fields get max_length 3500. A numeric-only single-line field then gets number_only set to
	 * true, replacing any length value. Multi-line fields always get max_length 3500.
	 */
	public JSONObject getUDFConstraints(String fieldName, String tableName, String columnName) throws Exception{
		JSONObject constraintObj = new JSONObject();
		if(fieldName.startsWith("udf_sline_") || fieldName.startsWith("udf_long_")){
			DataObject udfDO = ServiceDeskUtil.getInstance().getUDFDO(tableName);
			if(udfDO.containsTable("ColumnAliases")){
				Criteria udfCriteria = new Criteria(Column.getColumn("ColumnAliases", "COLUMNNAME"), columnName, 0);
				Row udfRow = udfDO.getRow("ColumnAliases", udfCriteria);
				if(udfRow != null){
					int fixed_length = (Integer) udfRow.get("FIXED_LENGTH");
					Boolean onlyNumeric = (Boolean)udfRow.get("ONLY_NUMERIC");
					if(fixed_length != -1){
						constraintObj.put("number_only", String.valueOf(fixed_length));
					}
					else if(fieldName.startsWith("udf_sline_")){
						constraintObj.put("max_length", "3500");
					}
					if(fieldName.startsWith("udf_sline_") && onlyNumeric){
						constraintObj.put("number_only", onlyNumeric);
					}
				}
			}
		}
		if(fieldName.startsWith("udf_mline_")){
			constraintObj.put("max_length", "3500");
		}
		return constraintObj;
	}

	//DYNAMIC FIELD NAMES
	public String getDynamicFieldName(String fieldType, Long columnAliasesId) throws Exception {
		// The prefix follows how the field type starts; for example, "Numeric" with alias id 12
		// gives "udf_long_12", and an unknown type gives "udf_12". getUDFConstraints relies on
		// these prefixes.
		String fieldName = "udf_"+columnAliasesId;
		if (fieldType.startsWith("Single Line")) {
			fieldName = "udf_sline_"+columnAliasesId;
		}
		else if (fieldType.startsWith("Multi Line")) {
			fieldName = "udf_mline_"+columnAliasesId;
		}
		else if (fieldType.startsWith("Pick List")) {
			fieldName = "udf_pick_"+columnAliasesId;
		}
		else if (fieldType.startsWith("Numeric")) {
			fieldName = "udf_long_"+columnAliasesId;
		}
		else if (fieldType.startsWith("Date/Time")) {
			fieldName = "udf_date_"+columnAliasesId;
		}
		return fieldName;
	}

	/**
	 * Reads ISVISIBLE of the component type. An unknown id or any error gives false.
	 */
	public boolean isVisibleProduct(Long componentTypeID) {
		try {
			DataObject dob = DataAccessUtil.getInstance().get("ComponentType", new Criteria(
					new Column("ComponentType", "COMPONENTTYPEID"), componentTypeID, 0));
			if (dob.isEmpty()) {
				return false;
			}
			return dob.getFirstRow("ComponentType").getBoolean("ISVISIBLE");
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Returns the id of the first visible component type as a string, in whatever order the
	 * DataObject yields. Returns null when there is none or on any error.
	 */
	public String getFirstComponentID() {
		try {
			DataObject dob = DataAccessUtil.getInstance().get("ComponentType", new Criteria(
					new Column("ComponentType", "ISVISIBLE"), true, 0));
			if (dob == null || dob.isEmpty()) {
				return null;
			}
			Row row = dob.getFirstRow("ComponentType");
			return row.get("COMPONENTTYPEID").toString();
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Replaces the byte counts of the three free-memory attributes in obj with AssetUtil's display
	 * strings, keyed by each attribute's API name. Other attributes are left alone, and errors are
	 * only printed.
	 */
	public void getConvertedResultObj(JSONObject obj, String tableName, Long ciTypeId){
		try{
			DataObject attrObj = getCIAttributeObject(ciTypeId, tableName);
			if(attrObj != null && !attrObj.isEmpty()){
				Iterator itr = attrObj.getRows("Attributes");
				while(itr.hasNext()){
					Row row = (Row) itr.next();
					String dataType = CMDBUtil.getInstance().getDataType((Integer) row.get("DATATYPEID"));
					String fieldType = row.get("TYPEOFFIELD").toString();
					String apiKeyName = CMDBApiUtil.getInstance().getAPIKeyName(dataType, fieldType, (Long) row.get("ATTRIBUTEID"), row.get("SOURCEFIELDID"));
					String value = obj.optString(apiKeyName);
					String attrColumnName = (String) row.get("COLUMNNAME");
					if((attrColumnName.equals("SYSTEMFREEMEMORY") || attrColumnName.equals("JAVAHEAPFREEMEMORY") || attrColumnName.equals("JAVAPOOLFREEMEMORY")) && value != null){
						value = AssetUtil.getInstance().convertByteIntoDisplayString(new Long(value)); 
						obj.put(apiKeyName, value);
					}
				}
			}
		}
		catch(Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * Selects the CI type's own attributes, those with no source field, whose column is one of the
	 * three free-memory columns.
	 */
	private DataObject getCIAttributeObject(Long ciTypeId, String tableName) throws Exception {
		SelectQuery sql = new SelectQueryImpl(new Table("Attributes"));
		sql.addJoin(new Join("Attributes","CITypeAttribute",new String[]{"ATTRIBUTEID"},new String[]{"ATTRIBUTEID"},1));
		Criteria criteria = new Criteria(Column.getColumn("CITypeAttribute", "CITYPEID"), ciTypeId, 0);
		criteria = criteria.and(new Criteria(Column.getColumn("Attributes", "SOURCEFIELDID"), null, 0));
		criteria = criteria.and(getCITypeCriteriaColumns(tableName));
		sql.setCriteria(criteria);
		sql.addSelectColumn(Column.getColumn("Attributes", "*"));
		DataObject dob = DataAccessUtil.getInstance().get(sql);
		return dob;
	}

    private Criteria getCITypeCriteriaColumns(String tableName){
        ArrayList<String> columns = new ArrayList<String>();
        columns.add("SYSTEMFREEMEMORY");
        columns.add("JAVAHEAPFREEMEMORY");
        columns.add("JAVAPOOLFREEMEMORY");
        Criteria criteria = new Criteria(Column.getColumn("Attributes","COLUMNNAME"),columns.toArray(),8);
        return criteria;
    }

    /**
     * Clears the resource's stored IPADDRESSES and deletes all its NetworkInfo rows in a single
     * update. When the query returns no Resources row, nothing changes.
     */
    public void removeNetworkInfo(Long resourceID) throws Exception {
        SelectQuery sql = new SelectQueryImpl(new Table("Resources"));
        sql.addJoin(new Join("Resources","NetworkInfo",new String[]{"RESOURCEID"},new String[]{"WORKSTATIONID"},1));
        sql.addSelectColumn(Column.getColumn("Resources","RESOURCEID"));
        sql.addSelectColumn(Column.getColumn("Resources", "IPADDRESSES"));
        sql.addSelectColumn(Column.getColumn("NetworkInfo","*"));
        Criteria criteria = new Criteria(Column.getColumn("NetworkInfo","WORKSTATIONID"),resourceID,0);
        sql.setCriteria(criteria);
        DataObject dob = com.calvodex.sdpod.v3api.utils.DataAccessUtil.getInstance().get(sql);
        if (dob.containsTable("Resources")) {
            Row row = dob.getFirstRow("Resources");
            row.set("IPADDRESSES", null);
            dob.updateRow(row);
            if (dob.containsTable("NetworkInfo")) {
                dob.deleteRows("NetworkInfo", (Criteria) null);
            }
            ResourcesUtil.getInstance().update(dob);
        }
    }

    /**
     * Turns CI search input into column conditions grouped by table. Each key has the form
     * section.udf_type_id: "ci_default_fields.udf_sline_123" gives the section ci_default_fields,
     * the data type sline and the attribute 123. The section is mapped to its table through
     * getTableMap, and the attribute id to its column. Text types become string, long becomes
     * numeric, and pickref becomes a reference carrying its source table and column.
     */
    public JSONObject getSearchDetails(JSONObject jsonObject, Long ciTypeID) throws Exception {
        HashMap<String,String> map = getTableMap(ciTypeID);
        JSONObject result = new JSONObject();
        Iterator itr = jsonObject.keys();
        while(itr.hasNext()){
            String fieldName = (String) itr.next();
            String key = fieldName.split("\\.")[0];
            String attributeStr =  fieldName.split("\\.")[1];
            String attributeID = attributeStr.substring(attributeStr.lastIndexOf('_') + 1,attributeStr.length());
            String dataType = attributeStr.substring(attributeStr.indexOf('_') + 1,attributeStr.lastIndexOf('_'));
            String columnName = CMDBUtil.getInstance().getAttributeColumnName(Long.parseLong(attributeID));
            String tableName = map.get(key);
            JSONObject jObj = new JSONObject();
            if(dataType.equals("sline") || dataType.equals("mline") || dataType.equals("pick")){
                jObj.put("type","string");
            }else if(dataType.equals("long")){
                jObj.put("type","numeric");
            }
            if (dataType.equals("pickref")) {
                Map<String, String> tableDetails = getSourceFieldsDetails(Long.parseLong(attributeID));
                jObj.put("refTable", tableDetails.get("table"));
                jObj.put("refColumn", tableDetails.get("column"));
                jObj.put("type","reference");
            }
            // Conditions for the same table are gathered in one array under the table name.
            if(result.has(tableName)){
                JSONArray arrObj = result.optJSONArray(tableName);
                jObj.put("column",columnName).put("value",jsonObject.getString(fieldName));
                arrObj.put(jObj);
                result.put(tableName,arrObj);
            }else {
                jObj.put("column",columnName).put("value",jsonObject.getString(fieldName));
                result.put(tableName,new JSONArray().put(jObj));
            }
        }
        return result;
    }

    /**
     * Returns the source table and column behind a reference attribute. The attribute must have a
     * source field row.
     */
    private Map<String, String> getSourceFieldsDetails(Long attributeID) throws Exception {
        Map details = new HashMap<>();
        SelectQuery query = new SelectQueryImpl(Table.getTable("Attributes"));
        query.addSelectColumn(Column.getColumn("Attributes","ATTRIBUTEID"));
        query.addJoin(new Join("Attributes","SourceFields",new String[]{"SOURCEFIELDID"},new String[]{"SOURCEFIELDID"},1));
        query.addSelectColumn(Column.getColumn("SourceFields","SOURCEFIELDID"));
        query.addSelectColumn(Column.getColumn("SourceFields","COLUMNNAME"));
        query.addSelectColumn(Column.getColumn("SourceFields","TABLENAME"));
        Criteria criteria = new Criteria(Column.getColumn("Attributes","ATTRIBUTEID"),attributeID,0);
        query.setCriteria(criteria);
        Row row = com.calvodex.sdpod.v3api.utils.DataAccessUtil.getInstance().get(query).getFirstRow("SourceFields");
        details.put("table",row.getString("TABLENAME"));
        details.put("column",row.getString("COLUMNNAME"));
        return details;
    }

    /**
     * Maps each CI type in the parent chain to its search section key: BaseElement becomes
     * ci_default_fields, and any other table becomes ci_<lower-case name>_fields. Outside IT help
     * desk, table names are cut at the first underscore, so "Server_x" becomes "Server" with the
     * key ci_server_fields.
     */
    public HashMap<String,String> getTableMap(Long ciTypeID) throws Exception {
        HashMap<String,String> map = new HashMap<>();
        Vector vec = CMDBUtil.getInstance().getParentCITypeIds(ciTypeID,null);
        for(int i = 0; i < vec.size(); i++){
            String tableName = CMDBUtil.getInstance().getCITypeTableName((Long)vec.get(i));
            if(!MDHSettings.getInstance().isITHelpdesk()){
                tableName = tableName.split("_")[0];
            }
            if (tableName.equals("BaseElement")) {
                map.put("ci_default_fields", tableName);
            } else {
                map.put("ci_" + tableName.toLowerCase() + "_fields", tableName);
            }
        }
        return map;
    }

    /**
     * Adds the search conditions to the query with AND. Tables not yet in the query are joined to
     * CI on CIID. String values are matched wrapped in * on both sides, and numeric values are
     * matched as given. Reference values join the referenced table on its primary key and match
     * the source column. The query passed in is changed and returned.
     */
    public SelectQuery getModifiedSearchQuery(SelectQuery origQuery, JSONObject searchDetails) throws MetaDataException {
        Criteria criteria = origQuery.getCriteria();
        if(searchDetails.length() > 0){
            List<String> tablesList = getQueryTable(origQuery);
            Iterator itr = searchDetails.keys();
            while (itr.hasNext()){
                String tableName = (String) itr.next();
                if(!tablesList.contains(tableName)) {
                    origQuery.addJoin(new Join("CI", tableName.toUpperCase(), new String[]{"CIID"}, new String[]{"CIID"}, 1));
                }
                JSONArray jArray = searchDetails.getJSONArray(tableName);
                for(int i=0 ; i < jArray.length(); i++){
                    JSONObject jObj = (JSONObject) jArray.get(i);
                    String columnName = (String) jObj.get("column");
                    String value = (String) jObj.get("value");
                    String type = (String) jObj.get("type");
                    Criteria cri = null;
                    if(type.equals("string")){
                        cri = new Criteria(Column.getColumn(tableName.toUpperCase(),columnName.toUpperCase()), "*" + value + "*", 2,false);
                    }else if(type.equals("numeric")){
                        cri = new Criteria(Column.getColumn(tableName.toUpperCase(),columnName.toUpperCase()),value,0);
                    }else if(type.equals("reference")){
                        // refTable is added to tablesList once it is joined, so two conditions on
                        // the same reference table share a single join.
                        String refTable = jObj.optString("refTable").toUpperCase();
                        String refPKColumn = (String) MetaDataUtil.getTableDefinitionByName(refTable).getPrimaryKey().getColumnList().get(0);
                        String refColumn = jObj.optString("refColumn").toUpperCase();
                        if(!tablesList.contains(refTable)) {
                            tablesList.add(refTable);
                            origQuery.addJoin(new Join(tableName.toUpperCase(),refTable,new String[]{columnName.toUpperCase()},new String[]{refPKColumn.toUpperCase()},1));
                        }
                        cri = new Criteria(Column.getColumn(refTable,refColumn),"*" + value + "*", 2,false);
                    }
                    // Each new condition is combined with AND onto the query's existing criteria,
                    // or becomes the criteria when the query had none.
                    criteria= criteria==null?cri:criteria.and(cri);
                }
            }
        }
        origQuery.setCriteria(criteria);
        return origQuery;
    }

    private List<String> getQueryTable(SelectQuery origQuery) {
        List<Table> tableList = origQuery.getTableList();
        List<String> tables = new ArrayList<>();
        for(Table table : tableList){
            tables.add(table.getTableName());
        }
        return tables;
    }

    /**
     * Joins the strings with commas and drops the trailing comma: ["a", "b"] gives "a,b", and an
     * empty list gives "".
     */
    public String getCombinedIPAddress(ArrayList<String> networkInfoList) {
        String ipAddresses="";
        for (String ipAddress : networkInfoList) {
            ipAddresses = ipAddresses.concat(ipAddress+",");
        }
        if (!ipAddresses.isEmpty()) {
            ipAddresses=ipAddresses.substring(0,ipAddresses.length()-1);
        }
        return ipAddresses;
    }

    /**
     * Returns the ids of all products, or only those of one product type when typeId is positive,
     * as strings taken from AssetUtil's components DataObject.
     */
    public static String[] getProductsMap(Long typeId) throws Exception{
        DataObject componentDO = AssetUtil.getInstance().getAllComponentsDO();
        Criteria cr = null;
        if(typeId != null && typeId > 0){
            cr = new Criteria(Column.getColumn("ComponentDefinition","COMPONENTTYPEID"),typeId,0);
        }
        Iterator iter2 =  componentDO.getRows("ComponentDefinition",cr);
        ArrayList<String> products = new ArrayList<String>();
        while(iter2.hasNext()){
            Row comRow = (Row)iter2.next();
            Long key = (Long)comRow.get("COMPONENTID");
            products.add(key.toString());
        }
        String[] productIds = products.toArray(new String[products.size()]);
        return productIds;
    }

    /**
     * Lists the products not yet linked to a vendor. It pages through the vendor's product–vendor
     * associations 100 at a time, finding the vendor by id or otherwise by name, and collects
     * their product ids. It then runs the product list with the caller's list_info and an "is not"
     * condition on those ids. Any search_criteria already in the caller's list_info is replaced.
     */
    public APIResult getUnassociatedProductsforVendor(APIRequest apiRequest) throws Exception {

        new EntityMessages();
        EntityOrRelationshipResponse er = new EntityOrRelationshipResponse("get_unassociated_products", false);

        APIResult apiResult = null;
        Long vendorId = null;
        String vendorName = null;
        JSONObject inputData = apiRequest.inputData.getInputJSON();

        if (inputData.has("vendor") && inputData.get("vendor") != JSONObject.NULL) {
            JSONObject vendor = inputData.getJSONObject("vendor");

            if(vendor.has("id") && vendor.get("id") != JSONObject.NULL){
                vendorId =  inputData.getJSONObject("vendor").getLong("id");
            }

            if(vendor.has("name") && vendor.get("name") != JSONObject.NULL){
                vendorName= (String) inputData.getJSONObject("vendor").get("name");

            }

        }

        JSONArray productIdsList = new JSONArray();
        JSONObject resultObject = null;
        Long start_index = 1L;

        do {
            JSONObject listinfo = new JSONObject();
            listinfo.put("fields_required", new JSONArray().put("product"));
            listinfo.put("start_index", start_index).put("sort_order", "asc").put("sort_field", "id").put("row_count", 100);
             apiResult = null;
            if (vendorId != null) {

                listinfo.put("search_criteria", new JSONObject().put("field", "vendor.id").put("condition", "is").put("values", new JSONArray().put(vendorId)));

                 apiResult = SDPAPIUtil.invokeListAPICall("product_vendor_association",listinfo,null,null,true,false).result;

            } else if (vendorName != null) {

                listinfo.put("search_criteria", new JSONObject().put("field", "vendor.name").put("condition", "=").put("values", new JSONArray().put(vendorName)));

                apiResult = SDPAPIUtil.invokeListAPICall("product_vendor_association",listinfo,null,null,true,false).result;

            }

            resultObject = apiResult.getResultJSON(EntityOperation.GET);

            JSONArray productList = resultObject.getJSONArray("product_vendor_associations");

            for (int count = 0; count < productList.length(); count++) {

                JSONObject productObj = productList.getJSONObject(count).getJSONObject("product");

                productIdsList.put(productObj.getLong("id"));

            }

            // start_index advances by the page size only while more rows remain, and the loop
            // repeats on the same flag.
            if (resultObject.getJSONObject("list_info").getBoolean("has_more_rows")) {
                start_index = start_index + 100;

            }
        } while (resultObject.getJSONObject("list_info").getBoolean("has_more_rows"));

        JSONObject listInfo = null;

        if (inputData.has("list_info") && inputData.get("list_info") != JSONObject.NULL) {
            listInfo = inputData.getJSONObject("list_info");
        }

        listInfo.put("search_criteria",new JSONObject().put("field", "id").put("condition", "is not").put("values", productIdsList));

        apiResult = SDPAPIUtil.invokeListAPICall("product",listInfo,null,null,true,false).result;
        JSONObject productObject = apiResult.getResultJSON(EntityOperation.GET);

        er.setData(productObject);
        return new APIResult(er);

    }

    /**
     * Mirror of getUnassociatedProductsforVendor that lists the vendors not yet linked to a
     * product, finding the product by id or otherwise by name.
     */
    public APIResult getUnassociatedVendorsforProduct(APIRequest apiRequest) throws Exception {

        new EntityMessages();
        EntityOrRelationshipResponse er = new EntityOrRelationshipResponse("get_unassociated_vendors", false);

        APIResult apiResult = null;
        Long productId = null;
        String productName = null;
        JSONObject inputData = apiRequest.inputData.getInputJSON();

        if (inputData.has("product") && inputData.get("product") != JSONObject.NULL) {
            JSONObject vendor = inputData.getJSONObject("product");

            if(vendor.has("id") && vendor.get("id") != JSONObject.NULL){
                productId =  inputData.getJSONObject("product").getLong("id");
            }

            if(vendor.has("name") && vendor.get("name") != JSONObject.NULL){
                productName= (String) inputData.getJSONObject("product").get("name");

            }

        }

        JSONArray vendorIdsList = new JSONArray();
        JSONObject resultObject = null;
        Long start_index = 1L;

        do {
            JSONObject listinfo = new JSONObject();
            listinfo.put("fields_required", new JSONArray().put("vendor"));
            listinfo.put("start_index", start_index).put("sort_order", "asc").put("sort_field", "id").put("row_count", 100);
            apiResult = null;
            if (productId != null) {

                listinfo.put("search_criteria", new JSONObject().put("field", "product.id").put("condition", "is").put("values", new JSONArray().put(productId)));

                apiResult = SDPAPIUtil.invokeListAPICall("product_vendor_association",listinfo,null,null,true,false).result;

            } else if (productName != null) {

                listinfo.put("search_criteria", new JSONObject().put("field", "product.name").put("condition", "=").put("values", new JSONArray().put(productName)));

                apiResult = SDPAPIUtil.invokeListAPICall("product_vendor_association",listinfo,null,null,true,false).result;

            }

            resultObject = apiResult.getResultJSON(EntityOperation.GET);

            JSONArray vendorList = resultObject.getJSONArray("product_vendor_associations");

            for (int count = 0; count < vendorList.length(); count++) {

                JSONObject vendorObj = vendorList.getJSONObject(count).getJSONObject("vendor");

                vendorIdsList.put(vendorObj.getLong("id"));

            }

            if (resultObject.getJSONObject("list_info").getBoolean("has_more_rows")) {
                start_index = start_index + 100;

            }
        } while (resultObject.getJSONObject("list_info").getBoolean("has_more_rows"));

        JSONObject listInfo = null;

        if (inputData.has("list_info") && inputData.get("list_info") != JSONObject.NULL) {
            listInfo = inputData.getJSONObject("list_info");
        }

        listInfo.put("search_criteria",new JSONObject().put("field", "id").put("condition", "is not").put("values", vendorIdsList));

        apiResult = SDPAPIUtil.invokeListAPICall("vendor",listInfo,null,null,true,false).result;
        JSONObject vendorObject = apiResult.getResultJSON(EntityOperation.GET);

        er.setData(vendorObject);
        return new APIResult(er);

    }
}
