/*
 * A Struts action that changes the product (component) assigned to assets, chosen by the "mode"
 * request parameter. In "checkWsOrServer" it answers with plain text saying whether a product maps
 * to a workstation or server CI type. In "save" it applies the form's componentId to one asset
 * (wsId) or to a semicolon-separated list, then updates depreciation, asset costs, SystemInfo and
 * the CI type, and adds a localized success message. In "get" it fills the form and a product list
 * for the selection page. Errors are logged and shown as a failure message, and the page is then
 * rendered through the "modifyType" forward.
 */
package com.adventnet.servicedesk.asset.action;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.asset.form.ModifyDeviceTypeForm;
import com.adventnet.servicedesk.asset.util.AssetUtil;
import com.adventnet.servicedesk.asset.util.DepreciationUtil;
import com.adventnet.servicedesk.cmdb.util.CMDBUtil;
import com.adventnet.servicedesk.common.StringUtil;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.asset.util.AssetCostUtil;
import com.calvodex.servicedesk.security.XSSEncoder;

import java.io.PrintWriter;
import java.util.Hashtable;
import java.util.List;
import java.util.ResourceBundle;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class ModifyDeviceTypeAction extends Action {

    private Logger logger = Logger.getLogger(ModifyDeviceTypeAction.class.getName());

    private StringUtil strUtil = new StringUtil();

    /**
     * The form supplies the save flag, wsId, resourceIds and componentId. The method returns null
     * when it has written the response itself, and otherwise a forward.
     */
    public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request,
            HttpServletResponse response) {
        ModifyDeviceTypeForm f = (ModifyDeviceTypeForm) form;
        String save = f.getSave();
        // Set when no single wsId is given; it selects the bulk message keys and the resource-ID
        // mapping step.
        boolean isBulk = false;
        String msg = null;
        // Only filled on single-asset save, where it is also put on the request as a string.
        Long ciId = null;

        try {
            String newComponentId = null;
            String mode = request.getParameter("mode");
            if ("checkWsOrServer".equals(mode)) {
                PrintWriter pout = response.getWriter();
                response.setContentType("text/plain");
                response.setCharacterEncoding("UTF-8");
                newComponentId = request.getParameter("newProductId");
                // Without newProductId, nothing is written and control falls through to the other
                // mode checks.
                if(newComponentId != null){
                	Long citypeId = CMDBUtil.getCITypeIdForComponent(new Long(newComponentId));
	                Boolean isWsORServerType = false;
	                // If the product has no CI type, the response is "false".
	                if(citypeId != null){
	                	isWsORServerType = CMDBUtil.getInstance().isWSORServerType(citypeId);
	                }
	                pout.print(isWsORServerType);
	                // Returning null stops Struts from forwarding, because the body has already
	                // been written.
	                pout.close();
					return null;                	
                }
                
            }
            // Saving needs both a non-null save field on the form and mode "save".
            if (save != null && mode.equals("save")) {
                
                String resourceIds = null;
                String wsId = f.getWsId();
                // Single-asset path: wsId is a resource ID, and its CI ID is looked up so the
                // result page can use it.
                if (wsId != null && !wsId.equals("")) {
                    resourceIds = wsId;
                    ciId = CMDBUtil.getInstance().getConfigurationItemID(new Long(resourceIds));
                    request.setAttribute("ciId", ciId + "");
                } else {
                    resourceIds = f.getResourceIds();
                    isBulk = true;
                }
                Vector resourcesIDs = new Vector();
                if (resourceIds != null) {
                    // For example, "101;102" gives "101" and "102". Under restricted access each
                    // is parsed as a Long, and a non-numeric entry throws into the catch below.
                    String[] tmp = resourceIds.split(";");

                    for (int i = 0; i < tmp.length; i++) {
                        boolean isUserAllowedToViewAsset = true;
                        // Under restricted access, IDs the current user may not reach are dropped
                        // without notice; otherwise every ID is kept.
                        if (ServiceDeskUtil.getInstance().isRestrictedAccess()) {
                            isUserAllowedToViewAsset = CMDBUtil.getInstance().isUserAllowedForCI(ServiceDeskUtil.getInstance().getUserId(),
                                    new Long(tmp[i]));
                        }
                        if (isUserAllowedToViewAsset) {
                            resourcesIDs.add(tmp[i]);
                        }
                    }

                }

                if (isBulk) {
                    // Bulk IDs are replaced by what getResourceIDVec returns; the loop below still
                    // casts each entry to String.
                    resourcesIDs = CMDBUtil.getInstance().getResourceIDVec(resourcesIDs);
                }
                logger.log(Level.INFO, "resourcesIDs : {0}", resourcesIDs);
                int size = resourcesIDs.size();
                logger.log(Level.INFO, "sizeeeee :" + size);
                // assetId keeps the parsed IDs in the same order as resourcesIDs.
                Long[] assetId = new Long[size];
                boolean isAssetTypeChange = false;
                newComponentId = f.getComponentId();
                String newAssetType = AssetUtil.getInstance().getCategoryForComponentDefinition(new Long(newComponentId));
                // Only products whose category is "Component" switch to the asset-type message
                // keys.
                if ("Component".equals(newAssetType)) {
                    isAssetTypeChange = true;
                }
                for (int i = 0; i < size; i++) {
                    Long rId = new Long((String) resourcesIDs.get(i));
                    assetId[i] = rId;
                    // Loads the resource's row by RESOURCEID, so its current component can be
                    // compared with the new one.
                    Criteria criteria = new Criteria(Column.getColumn("Resources", "RESOURCEID"), rId, 0);
                    DataObject wsDO = ResourcesUtil.getInstance().getForPersonality("Resources", criteria);
                    Row resourceRow = null;
                    // Cleared when this loop has just changed the component, so the CI type
                    // conversion below then runs only for workstations whose component was
                    // unchanged or whose row was not found.
                    boolean handleCITypeChange = true;
                    if (wsDO.containsTable("Resources")) {
                    	resourceRow = wsDO.getFirstRow("Resources");
                        Long oldComponentId = (Long) resourceRow.get("COMPONENTID");
                        // The IDs are compared by their int values, so an equal product skips the
                        // whole update block.
                        if (new Long(newComponentId).intValue() != oldComponentId.intValue()) {
                        	// The parent and the associated resources are read before the update,
                        	// so their costs can be recalculated afterwards.
                        	Long associatedAssetId = AssetUtil.getInstance().getParentResourceID(rId);
							List associatedAssets = AssetUtil.getInstance().getAssociatedResources(rId);
                     CMDBUtil.getInstance().updateComponentId(wsDO, new Long(newComponentId), oldComponentId, null);
                ResourcesUtil.getInstance().update(wsDO);
                // Depreciation is recomputed only when it is configured for this asset.
                Boolean isDepreciationConfigured= new DepreciationUtil().getResourceTableInfo(assetId[i]);
                
                if(isDepreciationConfigured){
                    new DepreciationUtil().depreciationCalculation(assetId[i]);
                }
                // A parent's costs are refreshed when one exists, and this asset's own costs when
                // other resources are attached to it.
                if (associatedAssetId != null) {
				AssetCostUtil.getInstance().updateAssetCosts(associatedAssetId, true);
					}
					if (associatedAssets.size() > 0) {
						AssetCostUtil.getInstance().updateAssetCosts(rId, true);
					}
                 	   handleCITypeChange = false;                 	
                        }
                    }
                    // For workstations, SystemInfo gets MODEL set to the new product's name and
                    // ISSERVER set from the product type, and the row is marked as manually
                    // updated.
                    if(AssetUtil.getInstance().isWorkstation(rId))
                    {
                        Criteria c = new Criteria(Column.getColumn("SystemInfo", "WORKSTATIONID"), rId, 0);
                        DataObject systemInfoDO = DataAccessUtil.getInstance().get("SystemInfo", c);
                            if (systemInfoDO.containsTable("SystemInfo")) {
                                Row systemInfoRow = systemInfoDO.getFirstRow("SystemInfo");
                                String compName = AssetUtil.getInstance().getComponentName(new Long(newComponentId));
                                systemInfoRow.set("MODEL", compName);
                                String newComponentType = AssetUtil.getInstance().getComponentType(new Long(newComponentId));
                                // ISSERVER is true only when the new type equals the edited name
                                // of the "Server" product type; any other type gives false.
                                if (newComponentType.equals(AssetUtil.getInstance().getEditedProductType("Server"))) {
                                    systemInfoRow.set("ISSERVER", (Boolean.TRUE));
                                } else {
                                    systemInfoRow.set("ISSERVER", (Boolean.FALSE));
                                }
                                systemInfoRow.set("ISMANUALLYUPDATED",(Boolean.TRUE));
                                systemInfoDO.updateRow(systemInfoRow);
                                logger.log(Level.INFO, "DEBUG : systemInfoRow - {0}",systemInfoRow);
                                ResourcesUtil.getInstance().update(systemInfoDO);
                                // Uses resourceRow from the Resources lookup above to find the
                                // asset's CI.
                                if(handleCITypeChange){
                                	Long ciIdRes = (Long) resourceRow.get("CIID");
                                	DataObject dObject = CMDBUtil.getInstance().getCIDetailsDo(ciIdRes);      	
                                	Long newComponentTypeId = AssetUtil.getInstance().getComponentTypeId(newComponentType);
             	                    // The target CI type is the CIType row whose MAPTO equals the
             	                    // new component type ID; its TYPEID drives handleCITypeChange.
             	                    Criteria cr= new Criteria(Column.getColumn("CIType","MAPTO"),newComponentTypeId,0);
             	                    Long ciTypeId = (Long) DBUtilities.getInstance().getResultObject("CIType",cr,"TYPEID");
             	                    DataObject ciDo = CMDBUtil.getInstance().handleCITypeChange(ciIdRes, ciTypeId, dObject);
             	                    ResourcesUtil.getInstance().update(ciDo);
     	                    	 	// Relationship details are refreshed after the CI has been
     	                    	 	// converted and saved.
     	                    	 	CMDBUtil.getInstance().updateCIRelationshipDetails(ciIdRes);
                                }
                            }
                            
                    }
                    // Called on every pass with the whole assetId array, in which only the entries
                    // up to index i are filled at that point.
                    AssetUtil.getInstance().updateLastAgentScanTime(assetId);
                }
                // Tells the "modifyType" page that a change was saved.
                request.setAttribute("typeModified", "true");
                SDResourceBundle bndle = new SDResourceBundle(request);
                // The product name is HTML-encoded before it goes into the message. For asset-type
                // changes, the bulk key overrides the single key that was set first.
                if (isAssetTypeChange) {
                    msg = bndle.getString("ae.asset.modifytype.assettype.success",
                            new Object[] { XSSEncoder.getInstance().encodeHTML(AssetUtil.getInstance().getComponentName(new Long(
                                    newComponentId))) });
                        if (isBulk) {
                            msg = bndle.getString("ae.asset.modifytype.assettype.bulksuccess",
                                    new Object[] { XSSEncoder.getInstance().encodeHTML(AssetUtil.getInstance().getComponentName(
                                            new Long(newComponentId))) });
                        }
                } else {
                    if (isBulk) {
                        msg = bndle.getString("ae.asset.modifytype.bulksuccess",
                                new Object[] {XSSEncoder.getInstance().encodeHTML(AssetUtil.getInstance().getComponentName(new Long(newComponentId))) });
                    } else {
                        msg = bndle.getString("ae.asset.modifytype.success", new Object[] { XSSEncoder.getInstance().encodeHTML(AssetUtil
                                .getInstance().getComponentName(new Long(newComponentId))) });
                    }
                }
                ServiceDeskUtil.addSuccessMessage(request, msg);
                return mapping.findForward("modifyType");
            }
            // The "get" mode builds the selection page. With a wsId it shows all non-consumable
            // products and preselects the asset's current one.
            if (mode.equals("get")) {
                String wsId = (request.getParameter("wsId"));
                Hashtable allComponent = null;
                if (wsId != null) {
                    boolean isUserAllowedToViewAsset = true;
                    if (ServiceDeskUtil.getInstance().isRestrictedAccess()) {
                        isUserAllowedToViewAsset = AssetUtil.getInstance().isUserAllowed(ServiceDeskUtil.getInstance().getUserId(),
                                new Long(wsId));
                    }
                    // A user without access to this asset is sent to the "AuthError" forward
                    // before anything is loaded.
                    if (!isUserAllowedToViewAsset) {
                        return mapping.findForward("AuthError");
                    }
                    allComponent = CMDBUtil.getInstance().getComponentWithoutConsumable();
                    f.setWsId(wsId);
                    Criteria criteria = new Criteria(Column.getColumn("Resources", "RESOURCEID"), wsId, 0);
                    DataObject wsDO = ResourcesUtil.getInstance().getForPersonality("Resources", criteria);
                    if (wsDO.containsTable("Resources")) {
                        Row resourceRow = wsDO.getFirstRow("Resources");
                        Long oldComponentId = (Long) resourceRow.get("COMPONENTID");
                        f.setComponentId(oldComponentId.toString());
                    }
                } else {
                    // With no wsId, the "modifyType" parameter selects the full product list;
                    // otherwise only server-type products are offered and ChangeAsServer is
                    // flagged.
                    if (request.getParameter("modifyType") != null) {
                        allComponent = CMDBUtil.getInstance().getComponentWithoutConsumable();
                        request.setAttribute("modifyType", "true");
                    } else {
                        allComponent = CMDBUtil.getInstance().getComponentWithoutConsumable(
                                AssetUtil.getInstance().getEditedProductType("Server"));
                        request.setAttribute("ChangeAsServer", "true");
                    }
                }
                String chooseProdMsg = ResourceBundle.getBundle("resources/ApplicationResources", request.getLocale()).getString(
                        "sdp.inventory.assetDefAction.chooseProdMsg");
                // Key 0 carries the localized "choose product" prompt inside the same map as the
                // real products.
                allComponent.put(new Long(0), chooseProdMsg);
                getAsArrayList(allComponent, request, "componentArrayList");
            }
        } catch (Exception e) {
            String message = "Error while trying to modify the type of the workstation.";
            logger.log(Level.SEVERE, message, e);
            ServiceDeskUtil.addFailureMessage(request, message, true);
        }
        return mapping.findForward("modifyType");
    }

    /**
     * Passes the map to ServiceDeskUtil, which exposes it on the request under arrayName for the
     * page.
     */
    private void getAsArrayList(Hashtable hash, HttpServletRequest request, String arrayName) {
        ServiceDeskUtil.getAsArrayList(hash, request, arrayName);
    }
}
