package com.calvodex.sdpod.v3api.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.asset.util.AssetUtil;
import com.adventnet.servicedesk.asset.util.DepreciationUtil;
import com.adventnet.servicedesk.cmdb.util.CMDBUtil;
import com.adventnet.servicedesk.setup.util.ResourceStateInfoUtil;
import com.adventnet.servicedesk.util.CacheUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.tools.prevalent.Wield;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.EntityOrRelationshipResponse;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.servicedesk.security.XSSEncoder;
import com.calvodex.servicedesk.utils.ApplicationsUtil;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Builds asset action links for the v3 API and wraps asset operations in API results with
 * localized messages.
 */
public class AssetApiUtil {
    protected static final Logger LOGGER = Logger.getLogger(AssetApiUtil.class.getName());

    /**
     * This function decides by the conditions whether an action is to be kept;
     * actions can be removed and modified with this function
     * @param apiRequest
     * @param action
     * @return
     * @throws Exception
     */
    private Boolean modifyActionByConditions(APIRequest apiRequest, JSONObject action) throws Exception {// NO I18N
        // Every action must have a "key", or getString throws before any rule is applied.
        String key = action.getString("key");
        Long resourceId = apiRequest.entityId;
        if (apiRequest.entity.getName().equals("assetci") || apiRequest.entity.getName().equals("workstationci")) {// NO I18N
            // For CI entities the incoming id is a CI id and is mapped to its resource id. If that
            // mapping gives null, the request is treated like a list and falls into the resourceId
            // == null branches below.
            resourceId = CMDBUtil.getInstance().getResourceID(resourceId);
        }
        // componentId may be null when resourceId is null; it is only used in branches that need a
        // resourceId.
        Long componentId = new DepreciationUtil().getComponentId(resourceId);
        AssetUtil assetUtil = AssetUtil.getInstance();
        // The "type" transient value must be set, because every branch below calls equals on it
        // and a null would throw.
        String operationName = (String) apiRequest.getTransientValue("type");// NO I18N
        com.adventnet.servicedesk.utils.SDResourceBundle bnd = new com.adventnet.servicedesk.utils.SDResourceBundle(ServiceDeskUtil.getInstance().getUserId());
        if (operationName.equals("it_asset_links") && (apiRequest.entity.getName().equals("workstation") || apiRequest.entity.getName().equals("workstationci")) && resourceId == null) { // NO I18N BEGIN
            // A workstation list in remote mode drops grouping, depreciation, department, state
            // and site actions.
            if (AssetUtil.isRemote && (key.equals("add_to_group") || key.equals("add_depreciation") || key.equals("assign_to_department") || key.equals("modify_state") || key.equals("assign_to_site"))) {// NO I18N
                return false;
            } else if (key.equals("assign_to_site") && !AssetUtil.isRemote && !ServiceDeskUtil.getInstance().isSiteEnabled()) {// NO I18N
                return false;
            } else if (key.equals("agent_remote_setting") && Wield.getInstance().getUserType().equals("F")) {// NO I18N
                return false;
            }
        } else if ((operationName.equals("common_links") || operationName.equals("asset_links") || operationName.equals("it_asset_links")) && resourceId == null) {// NO I18N
            // For list links in remote mode, only the scan-related keys survive and every other
            // key is dropped. Outside remote mode, only assign_to_site is checked, against site
            // support.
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
                if ((chilIds.size() > 1) || (parentIds.size() > 2) || (mapTo != null)) { // 2 excluding on custom ci terms and the selected ci type.
                    modifyCIType = true;
                }
            }
            return modifyCIType;
        } else if (resourceId != null) {
            // Scan credentials apply only to IT resources whose current state allows scanning.
            if ((key.equals("change_scan_credential")) && (!assetUtil.isITResource(componentId) || !ResourceStateInfoUtil.getInstance().isScanEnabled(assetUtil.getResourceStateId(resourceId)))) {// NO I18N
                return false;
            } else if ((key.equals("modify_state") || key.equals("modify_type")) && AssetUtil.isRemote) {// NO I18N
                return false;
            } else if (key.equals("copy_asset")) {// NO I18N
                // Workstations are relabeled as a server copy or a workstation copy. Other assets
                // keep their configured name.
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

                // Kept only for a workstation that has an agent installed and is neither disposed
                // nor expired. Every other path through this branch keeps the action.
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
                // User type "F", a disabled RemoteDesktop module, a non-workstation or a disposed
                // or expired asset hides all three actions.
                if (Wield.getInstance().getUserType().equals("F") || !ServiceDeskUtil.getInstance().isModuleEnabled("RemoteDesktop") || !assetUtil.isWorkstation(resourceId) || assetUtil.isDisposedORExpired(resourceId)) {
                    return false;
                } else if (key.equals("change_credential") && ResourceStateInfoUtil.getInstance().isScanEnabled(assetUtil.getResourceStateId(resourceId))) {// NO I18N
                    return true;
                } else if (key.equals("agent_remote_setting") && ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin", apiRequest.userId)) {// NO I18N
                    String osName = this.getOsName(resourceId);
                    // An unknown OS name counts as Windows here: null, empty or "-" keeps the
                    // action, as does any name containing "microsoft" or "windows",
                    // case-insensitive.
                    if (osName == null || "".equals(osName) || "-".equals(osName) || osName.toLowerCase().indexOf("microsoft") != -1 || osName.toLowerCase().indexOf("windows") != -1) {
                        return true;
                    }
                } else if (key.equals("help") && assetUtil.isAgentRemoteDesktopEnabled() && ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin", apiRequest.userId)) {// NO I18N
                    return true;
                }
                // In this group, any key that met none of the conditions above is dropped.
                return false;
            }
        }
        // Any key not rejected by a branch above is kept, so a new action key is shown unless a
        // rule is added for it here.
        return true;
    }

    private String getOsName(Long resourceId) throws Exception {
        DataObject dob = com.calvodex.sdpod.v3api.utils.DataAccessUtil.getInstance().get("OsInfo", new Criteria(Column.getColumn("OsInfo", "WORKSTATIONID"), resourceId, 0)); // NO I18N
        if (dob != null && dob.containsTable("OsInfo")) {
            // Only the first OsInfo row is read if several match.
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
        // The same "type" value picks which link groups are added below.
        String operationName = (String) apiRequest.getTransientValue("type");// NO I18N
        Long entityId = apiRequest.entityId;
        if (apiRequest.entity.getName().equals("assetci") || apiRequest.entity.getName().equals("workstationci")) {// NO I18N
            entityId = CMDBUtil.getInstance().getResourceID(entityId);
        }
        Long userId = apiRequest.userId;
        JSONArray actions = new JSONArray();
        if (entityId != null) {
            // Remote control links return early, so they never get the scan link added at the end.
            // The input JSON must carry "client_os", or getString throws.
            if (apiRequest.convenienceOperationName.equals("remote_control_links")) {
                String clientOSName = apiRequest.inputData.getInputJSON().getString("client_os");
                actions = this.getRDSLinks(clientOSName, entityId);
                return actions;
            }
            // Link groups add up by tier. Common links come first, then asset, then IT asset, then
            // workstation. For example, it_asset_links on a single asset returns COMMONLINKS +
            // ASSET_LINKS + IT_ASSET_LINKS. The workstation "_links" call gets all four groups
            // whatever the type is.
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
            // CI links are added only for lists, never for a single CI.
            if ((apiRequest.entity.getName().equals("assetci") || apiRequest.entity.getName().equals("workstationci")) && (operationName.equals("it_asset_links") || operationName.equals("asset_links"))) {// NO I18N
                actions = this.getUserLinks(actions, AssetConstants.LIST_CI_LINKS, userId);
            }
        }
        // The scan link is added last. For one asset it needs a scan-enabled state. For a list it
        // needs the create or modify inventory role and IsSasBuild returning false.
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
        Boolean isDCIntegrated = ApplicationsUtil.getInstance().isProductIntegrated("DesktopCentral");// NO I18N
        JSONArray actions = new JSONArray();
        String workstationName = AssetUtil.getInstance().getWorkstationName(workstationId);
        // All five gates must pass, or the result is an empty array.
        if (!Wield.getInstance().getUserType().equals("F") && ServiceDeskUtil.getInstance().isModuleEnabled("RemoteDesktop") && !AssetUtil.getInstance().isWSInExpiredDisposedState(workstationId) && this.checkGlobalRemoteRole() && ServiceDeskUtil.getInstance().isUserContainsRole("AERemoteControl")) {
            ArrayList remoteControlLinks = AssetUtil.getInstance().getRDSMethods(clientOSType, AssetUtil.getInstance().getOSName(workstationId));
            for (int i = 0; i < remoteControlLinks.size(); i++) {
                Hashtable link = (Hashtable) remoteControlLinks.get(i);
                Enumeration e = link.keys();
                // Each Hashtable maps a Long id to a display name, and each entry becomes one
                // method. Hashtable enumeration order is not defined, so the link order is not
                // fixed.
                while (e.hasMoreElements()) {
                    Long key = (Long) e.nextElement();
                    String name = (String) link.get(key);
                    JSONObject method = new JSONObject();
                    method.put("rdsId", key);// NO I18N
                    method.put("name", name);// NO I18N
                    String url = "";
                    // Web RDP always gets a URL and opens in a new window, whatever the
                    // installation type.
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
                                // The workstation name is URL-encoded because it is placed inside
                                // a quoted JavaScript string.
                                url = "javascript:NewWindow('DCToolsActions.do?operation=AssetAction&dcaction=remotecontrol&wsName=" + XSSEncoder.getInstance().encodeURL(workstationName) + "','Remote_Control','1100','650','no','center');"; // No I18N //NO I18N
                            }
                        }
                    }
                    // Methods with no URL are left out, so an empty array means no usable remote
                    // method.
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
        DataObject glbDO = (DataObject) CacheUtil.getFromCache("GLOBALCONFIG"); // NO I18N
        // Reload when the cache is missing or empty. The whole GlobalConfig table is cached
        // against that table name.
        if (glbDO == null || glbDO.isEmpty()) {
            glbDO = com.calvodex.sdpod.v3api.utils.DataAccessUtil.getInstance().get("GlobalConfig", (Criteria) null); // No I18N
            ArrayList tableLst = new ArrayList();
            tableLst.add("GlobalConfig");
            CacheUtil.addToCache("GLOBALCONFIG", glbDO, tableLst); // No I18N
        }
        Criteria crit11 = new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"), "Role", 0);
        Criteria crit22 = crit11.and(new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), "Allow Remote Control Access", 0));
        Row rowRol = glbDO.getRow("GlobalConfig", crit22);
        String rda = (String) rowRol.get("PARAMVALUE"); // NO I18N
        // A missing value means remote control is allowed. parseBoolean is true only for "true" in
        // any case: "TRUE" gives true, while "yes" or "1" gives false.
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
        // Each link needs "name", "key", "role" and "method", or getString throws. Matching
        // entries are appended to the array passed in, and that same array is returned.
        int length = links.length();
        // Names are localized with the session user's bundle, while the role check uses the userId
        // argument.
        com.adventnet.servicedesk.utils.SDResourceBundle bnd = new com.adventnet.servicedesk.utils.SDResourceBundle(ServiceDeskUtil.getInstance().getUserId());
        for (int i = 0; i < length; i++) {
            JSONObject link = (JSONObject) links.get(i);
            String name = link.getString("name"); // NO I18N
            String key = link.getString("key"); // NO I18N
            String role = link.getString("role"); // NO I18N
            String method = link.getString("method"); // NO I18N
            if (ServiceDeskUtil.getInstance().isUserContainsRole(role, userId)) {
                // "name" in the link is a resource bundle key; the output holds the localized
                // text.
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
        // Returns null when no state has this id. Only the first matching row is read.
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
        EntityMessages em = new EntityMessages();
        EntityOrRelationshipResponse er = new EntityOrRelationshipResponse("copy_workstation", false);
        JSONObject data = new JSONObject();
        // The success message is added only when the copy finishes. On failure the error is
        // recorded and rethrown, so the caller gets the exception, not the result. The finally
        // block attaches the messages either way.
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
        EntityMessages em = new EntityMessages();
        EntityOrRelationshipResponse er = new EntityOrRelationshipResponse("configure_depreciation", false);
        try {
            new DepreciationUtil().configureDepreciationForAsset(apiRequest, inputObj);
            em.addLocalizedSuccessMessage("sdp.admin.common.addedsuccessfully");
        } catch (Exception exception) {
            em.addFailure(exception);
            // Depreciation failures are logged at SEVERE before being rethrown, unlike the copy
            // handlers.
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
        EntityMessages em = new EntityMessages();
        EntityOrRelationshipResponse er = new EntityOrRelationshipResponse("configure_depreciation", false);
        try {
            // The bulk variant uses the same response name and success message as the single-asset
            // one.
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
        EntityMessages em = new EntityMessages();
        EntityOrRelationshipResponse er = new EntityOrRelationshipResponse("asset_left_nav", false);
        try {
            JSONObject data = this.getProductTypesForLeftNav();
            // The left-nav data is set only when building it succeeds; a failure is recorded and
            // rethrown.
            er.setData(data);
        } catch (Exception exception) {
            em.addFailure(exception);
            throw exception;
        } finally {
            er.addMessages(em);
        }
        return new APIResult(er);
    }
}
