/*
 * Struts action behind the add, edit, save, "save and add another" and cancel buttons of the
 * workstation and server form. execute first checks the setup mode, the user's create or modify
 * role, the license count for a new add, and the per-resource restriction. It then loads
 * user-defined fields and CI attribute metadata into the request and picks a branch from whichever
 * button property on the form is non-null. The add and save branches collect the indexed network,
 * processor, disk and monitor rows from request parameters, hand the form to CMDBUtil to add or
 * update the CI, and apply depreciation settings. With no button pressed, fillWSDetails fills the
 * form from stored data for editing, or a blank add form is shown. The helpers read the autil
 * field, so execute must assign it before any of them runs.
 */
package com.adventnet.servicedesk.asset.action;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.ServiceDeskException;
import com.adventnet.servicedesk.asset.form.AddWorkstationForm;
import com.adventnet.servicedesk.asset.util.AssetUtil;
import com.adventnet.servicedesk.asset.util.DepreciationUtil;
import com.adventnet.servicedesk.cmdb.util.CMDBUtil;
import com.adventnet.servicedesk.common.DateTime;
import com.adventnet.servicedesk.common.util.CommonAssetUtil;
import com.adventnet.servicedesk.purchase.util.POUtil;
import com.adventnet.servicedesk.setup.util.ResourceStateInfoUtil;
import com.adventnet.servicedesk.utils.CurrencyUtil;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.Select2Util;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.servicedesk.asset.util.AssetCostUtil;
import com.calvodex.servicedesk.asset.util.BarcodeUtil;
import com.calvodex.servicedesk.security.XSSEncoder;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.TreeMap;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.json.JSONObject;

/**
 * Each execute call assigns both instance fields before the private helpers use them. The helpers
 * return the same form they receive after filling it, so callers reassign userForm from their
 * results.
 */
public class AddWorkstationAction extends Action {

    private static Logger logger = Logger.getLogger(com.adventnet.servicedesk.asset.action.AddWorkstationAction.class.getName());
    private Long userID = null;
    /**
     * Assigned from AssetUtil.getInstance() at the start of every execute call. fillWSDetails,
     * GetDomainEntry, getDomainList and the model and vendor list lookups all read it, so none of
     * them can run before execute has set it.
     */
    private AssetUtil autil = null;

    /**
     * Returns a forward chosen by the branch taken. Add redirects to the CI page, or forwards to
     * workstation details. Save forwards to the CI or workstation details page. Add-another and
     * every failure return to an add form. Cancel goes to a list view. A plain request with wsId
     * shows the form filled for editing. Messages and lists for the JSP are passed as request
     * attributes; the ActionForm carries the field values both ways.
     */
    public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException, Exception {
        
        // Every other path is refused here. When the setup is not in IT help desk mode, the user
        // gets the AuthError forward before any form or database work is done.
        if(!MDHSettings.getInstance().isITHelpdesk()){
            return mapping.findForward("AuthError");
        }
        // The tab label defaults to the inventory text. It is replaced by the CMDB label only when
        // the user's current tab is CMDB or Admin and CMDB is enabled for this request.
        request.setAttribute("tabName", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.header.inventory"));
        if(("CMDB".equals(ServiceDeskUtil.getInstance().getUserTabMapValue()) ||  "Admin".equals(ServiceDeskUtil.getInstance().getUserTabMapValue()) ) && CMDBUtil.getInstance().isCMDBEnabled(request)){
            request.setAttribute("tabName", ResourcesUtil.getInstance().getResourceBundle(request).getString("ae.cmdb").trim());
        }
        logger.log(Level.INFO, "AddWorkstationForm passed is : {0}", form);
        AddWorkstationForm userForm = (AddWorkstationForm) form;
        // Must stay ahead of every helper call below, because they dereference autil without
        // checking it.
        autil = AssetUtil.getInstance();
        // These three request parameters drive the rest of execute. ciIdStr and ciTypeId may still
        // be filled in from the workstation's CI further down when the request did not supply
        // them.
        String idStr = request.getParameter("wsId");
        String ciIdStr = request.getParameter("ciId");
        String ciTypeId = request.getParameter("ciTypeId");
        DepreciationUtil ded = new DepreciationUtil();
        ded.setDepreciationMethodName(request);
        // udfVector stays null until the try block below loads it. assudfVector starts empty so
        // that a size check on it cannot fail before loading. Both vectors are later handed to
        // fillWSDetails for the edit view.
        Vector udfVector = null;
        Vector assudfVector = new Vector();
        try {
            userID = ServiceDeskUtil.getInstance().getLoggedInUserID(request);

            String workstationId = userForm.getWorkstationId();
            // The license count is checked only for a fresh add, where neither the request nor the
            // form has a workstation id. A form id that is empty rather than null skips this check
            // but still takes the add path for user-defined fields below.
            if (idStr == null && workstationId == null) // has actually come from add
            {
                boolean isLicenseCountAvailable = autil.isLicenseCountAvailable();
                if (!isLicenseCountAvailable) {
                    request.setAttribute("license_failed", "true");
                    return mapping.findForward("displayLicenseError");
                }
            }

            // The request parameter wins over the form value. For example, wsId=12 in the URL with
            // 7 in the form gives "12"; no parameter and form "7" gives "7"; neither gives null.
            String wsId = null;
            if (idStr != null) {
                wsId = idStr;
            }
            if (wsId == null) {
                wsId = workstationId;
            }
            // A non-empty id means an existing workstation is being edited and needs the
            // ModifyInventoryWS role. Null or empty means a new one and needs CreateInventoryWS.
            // Either failure returns AuthError.
            if (wsId != null && !"".equals(wsId)) {
                boolean isPermitted = ServiceDeskUtil.getInstance().isUserContainsRole("ModifyInventoryWS");
                if (!isPermitted) {
                    return mapping.findForward("AuthError");
                }
            } else {
                boolean isPermitted = ServiceDeskUtil.getInstance().isUserContainsRole("CreateInventoryWS");
                if (!isPermitted) {
                    return mapping.findForward("AuthError");
                }
            }

            if (wsId != null && !"".equals(wsId)) {
                // Under restricted access the user must also be allowed on this particular
                // resource. wsId has to parse as a Long here. A refusal sets
                // technicianAllowed=false and the localized privilege message for the error page.
                if (ServiceDeskUtil.getInstance().isRestrictedAccess()) {
                    boolean isUserAllowed = AssetUtil.getInstance().isUserAllowed(ServiceDeskUtil.getInstance().getUserId(), new Long(wsId));
                    if (!isUserAllowed) {
                        String ErrorMsg = ResourceBundle.getBundle("resources/ApplicationResources", request.getLocale()).getString("sdp.common.userprivilege");

                        request.setAttribute("technicianAllowed", "false");
                        request.setAttribute("ErrorMsg", ErrorMsg);

                        return mapping.findForward("AuthError");
                    }
                }
            }

            // For an add, only the definitions of the workstation and resource user-defined fields
            // are loaded. For an edit, the definitions come with the stored values for this wsId,
            // so the form shows current data.
            if (idStr == null && (workstationId == null || workstationId.equals(""))) //from add
            {
                udfVector = ServiceDeskUtil.getInstance().getUserDefinedFields("Workstation_Fields");
                assudfVector = ServiceDeskUtil.getInstance().getUserDefinedFields("Resource_Fields");

            } else {
                udfVector = ServiceDeskUtil.getInstance().getUDFWithValues("Workstation_Fields", wsId);
                assudfVector = ServiceDeskUtil.getInstance().getUDFWithValues("Resource_Fields", wsId);
            }

            // Each attribute is set only when there is at least one field, so the JSP sees no
            // attribute at all rather than an empty vector.
            if (udfVector.size() > 0) {
                request.setAttribute("UDFProp", udfVector);
            }

            if (assudfVector.size() > 0) {
                request.setAttribute("AssUDFProp", assudfVector);
            }

            // When the request names no CI, the workstation's CI id and CI type are looked up from
            // wsId. If getCITypeId returns null, the concatenation yields the text "null", which
            // the next check treats the same as a missing type.
            if (ciTypeId == null && wsId != null && ciIdStr == null && !wsId.equals("")) {
                Long ciIDL = CMDBUtil.getInstance().getConfigurationItemID(new Long(wsId));
                if (ciIDL != null) {
                    ciIdStr = ciIDL + "";
                    Long ciTypeIdL = CMDBUtil.getInstance().getCITypeId(ciIDL);
                    ciTypeId = ciTypeIdL + "";
                }
            }

            // With no usable type, the edited Workstation CI type is used, or the Server type when
            // either the isServer parameter or the form's isServer value is exactly "true".
            if (ciTypeId == null || ciTypeId.equals("null")) {
                ciTypeId = CMDBUtil.getInstance().getCITypeId(CMDBUtil.getInstance().getEditedCIType("Workstation")) + "";
                if ((request.getParameter("isServer") != null && ("true").equals(request.getParameter("isServer")))
                        || (userForm.getIsServer() != null && userForm.getIsServer().equals("true"))) {
                    ciTypeId = CMDBUtil.getInstance().getCITypeId(CMDBUtil.getInstance().getEditedCIType("Server")) + "";
                }
            }
            // Skipped for add-another, because that branch calls updateDefaultValues itself after
            // saving, with the CI id of the record it just created and isSaveAndAdd set to true.
            if (ciTypeId != null && !ciTypeId.equals("null") && userForm.getAddAnotherButton() == null) {
                updateDefaultValues(request, userForm, ciTypeId, ciIdStr, false);
            }
        } catch (Exception e) {
            e.printStackTrace();
            String message = "Exception while fetching user defined fields.";
            logger.log(Level.SEVERE, message, e);
        }

        // Default Select2 selections for the site, asset, user and department pickers are built as
        // JSON-like strings from localized text. A site id of -1 stands for the organization
        // default entry. fillWSDetails builds its own copy for the edit view.
        SDResourceBundle bnd = new SDResourceBundle(request);
        JSONObject selectedDataForSelect2 = new JSONObject();
        String selectedSiteData = "{id : -1, text : \""+bnd.getString("sdp.admin.org.technician.organizationdefault")+"\"}";
        String defaultSiteText = bnd.getString("sdp.admin.technician.addtechnician.nosite");
        
        // Under an MSP license the empty site placeholder asks for an account instead of showing
        // the no-site text.
        if(ServiceDeskUtil.isMSPLicense()) {
            defaultSiteText = bnd.getString("sdp.admin.requesterImportWiz.selectAccount");
        }
        Long userId = ServiceDeskUtil.getInstance().getLoggedInUserID(request);
        // A restricted user without the "Resources not in any site" role gets the sites they may
        // pick preselected and an empty placeholder. This keeps the no-site choice away from them.
        if (ServiceDeskUtil.getInstance().isRestrictedAccess() && !ServiceDeskUtil.getInstance().isUserContainsRole("Resources not in any site")) {
            selectedSiteData = Select2Util.getInstance().constructJSONData( ServiceDeskUtil.getInstance().getAllSitesToSelect(userId, 1, null, null, true), true);
            defaultSiteText = "";
        }
        selectedDataForSelect2.put("selectedSiteData", selectedSiteData);
        selectedDataForSelect2.put("defaultSiteText", defaultSiteText );
        selectedDataForSelect2.put("selectedAssetData", "{id : 0, text : \""+bnd.getString("sdp.inventory.workstations.listview.selectassetmsg")+"\"}" );
        selectedDataForSelect2.put("selectedUserData", "{id : 0, name : \""+bnd.getString("sdp.inventory.workstations.listview.nojustselectdepartmentmsg")+"\"}" );
        selectedDataForSelect2.put("selectedDepartmentData", "{id : 0, text : \""+bnd.getString("sdp.inventory.workstations.listview.nojustselectusermsg")+"\"}" );
        request.setAttribute("selectedDataForSelect2", selectedDataForSelect2);
        
        // Add branch: resolve the model's component, optionally record vendor cost, build the CI
        // data, create the CI, apply depreciation, then leave for the new record's page. Every
        // failure is caught and sends the user back to the add form with lists refilled by
        // GetDomainEntry.
        if (userForm.getAddButton() != null) {
            logger.log(Level.INFO, "Workstation addition is invoked.");
            try {
                String newcompVendor = userForm.getVendor();
                String compId = null;
                // With CMDB on, the CI_SystemInfo_MODEL parameter already holds the component id.
                // Otherwise the wsModel parameter holds a model name, which getComponentID turns
                // into an id before it is made into a string.
                if (CMDBUtil.getInstance().isCMDBEnabled(request)) {
                    compId = request.getParameter("CI_SystemInfo_MODEL");
                } else {
                    compId = request.getParameter("wsModel");
                    compId = String.valueOf(CommonAssetUtil.getInstance().getComponentID(compId));
                }
                
                String purchaseCost = userForm.getAssetPrice();
                String modifyCost = request.getParameter("modifycost");
                // A vendor of null or "0" means none was picked and no vendor cost is stored.
                // Otherwise the price, or 0.0 when blank, is multiplied by the vendor currency's
                // EXCHANGERATE. For example, price "200" at a rate of 0.5 stores 100.0 against the
                // component with the modifycost flag. A non-numeric price throws and ends in the
                // generic failure handler.
                if (!(newcompVendor == null || "0".equals(newcompVendor))) {
                    Double Cost = new Double(0.0);
                    if (purchaseCost != null && !purchaseCost.equals("")) {
                        Cost = new Double(purchaseCost);
                    }
                    DataObject vendorCurrencyDO = new CurrencyUtil().getVendorCurrencyDO(Long.valueOf(newcompVendor));
                    Row vendorCurrencyRow = vendorCurrencyDO.getFirstRow("Currency");
                    Double exchangeRate = (Double) vendorCurrencyRow.get("EXCHANGERATE");
                    Cost = Cost * exchangeRate;
                    new DepreciationUtil().updateComponentVendor(new Long(compId), new Long(newcompVendor), Cost, modifyCost);
                }
                // With CMDB on, the CI attribute values come from the request. With CMDB off they
                // are replaced by an empty map, and the form itself carries the CI name (the
                // workstation name), the Workstation or Server CI type, and updateCiChanges=false.
                HashMap dataMap = CMDBUtil.getInstance().getCIAttributeValuesAsHashMap(request);
                if (!CMDBUtil.getInstance().isCMDBEnabled(request)) {
                    dataMap = new HashMap();
                    String tciTypeId = CMDBUtil.getInstance().getCITypeId(CMDBUtil.getInstance().getEditedCIType("Workstation")) + "";
                    if ((request.getParameter("isServer") != null && request.getParameter("isServer").equals("true"))
                            || (userForm.getIsServer() != null && userForm.getIsServer().equals("true"))) {
                        tciTypeId = CMDBUtil.getInstance().getCITypeId(CMDBUtil.getInstance().getEditedCIType("Server")) + "";
                    }

                    userForm.setCiName(userForm.getWsName());
                    userForm.setCiTypeId(tciTypeId);
                    userForm.setUpdateCiChanges(false);
                }
                userForm.setAllCIDataHash(dataMap);
                // Indexed rows are gathered from prefixed request parameters into form arrays
                // before the CI is created. false means no request attributes are set, because
                // this path ends in a redirect or a forward to another page.
                userForm = setIPAddressToForm(userForm, request, false);
                userForm = setProcDetailsToForm(userForm, request, false);
                userForm = setHDDDetailsToForm(userForm, request, false);
                userForm = setMonitorDetailsToForm(userForm, request, false);
                // handleAddCI returns the stored records. The first SystemInfo row's WORKSTATIONID
                // is the new asset's id, and the depreciation calls below key on it.
                DataObject wsDO = CMDBUtil.getInstance().handleAddCI(userForm);
                Row workstationRow = wsDO.getFirstRow("SystemInfo");
                Long wsAssetId = (Long) workstationRow.get("WORKSTATIONID");
                String enableDepreciation=request.getParameter("enableDepreciation");
                // Depreciation is applied only when the checkbox was sent as "on" and the new
                // record includes a Resources row. "assetLevel" saves the form's own settings
                // against this asset. Any other level reads the settings of the model's component,
                // found the same way as above. Either way the asset is then flagged as configured
                // and its depreciation is calculated from the chosen settings.
                if(enableDepreciation!=null && enableDepreciation.equals("on") && wsDO.containsTable("Resources")){
                    TreeMap tm = new TreeMap();
                    String depreciationLevel = request.getParameter("configureDepreciation");
                    if(depreciationLevel!=null && depreciationLevel.equals("assetLevel")){
                        tm = new DepreciationUtil().getFormDepreciationInfoAsTreeMap(userForm);
                        new DepreciationUtil().saveResourceDepreciationInfo(wsAssetId,tm);
                    }
                    else{
                        String componentId = null;
                        if (CMDBUtil.getInstance().isCMDBEnabled(request)) {
                            componentId = request.getParameter("CI_SystemInfo_MODEL");
                        } else {
                            componentId = request.getParameter("wsModel");
                            componentId = String.valueOf(CommonAssetUtil.getInstance().getComponentID(componentId));
                        }
                        tm = new DepreciationUtil().getComponentDepreciationInfoAsTreeMap(new Long(componentId));
                    }
                    new DepreciationUtil().addConfigureDepreciationEntryInResources(wsAssetId, true);
                    new DepreciationUtil().depreciationCalculation(wsAssetId,tm);
                }
                // The success text differs for a server, detected from either the request
                // parameter or the form, both compared to "true".
                String msg = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.inventory.addWSAction.wsAddSuccess");
                if ((request.getParameter("isServer") != null && request.getParameter("isServer").equals("true"))
                        || (userForm.getIsServer() != null && userForm.getIsServer().equals("true"))) {
                    msg = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.inventory.addWSAction.serverAddSuccess");
                }
                AssetUtil.addSuccessMessage(request, msg);

                // With a CI record and CMDB on, the user is redirected to the CI page with the
                // add-relationship form open, for example "?showAddRelationshipForm=true&ciId=42".
                // Otherwise a SystemInfo record gives a plain forward to the workstation details
                // with ?wsId=.
                if (wsDO.containsTable("CI") && CMDBUtil.getInstance().isCMDBEnabled(request)) {
                    Row ciRow = wsDO.getFirstRow("CI");
                    Long ciId = (Long) ciRow.get("CIID");
                    ActionForward af = mapping.findForward("CI Info");
                    String path = af.getPath();
                    path = path + "?showAddRelationshipForm=true" + "&ciId=" + ciId;
                    af = new ActionForward(path);
                    af.setRedirect(true);
                    return af;
                }else if (wsDO.containsTable("SystemInfo")) {
                    Row wsRow = wsDO.getFirstRow("SystemInfo");
                    Long workstationId = (Long) wsRow.get("WORKSTATIONID");
                    ActionForward af = mapping.findForward("showWsDetails");
                    String path = af.getPath();
                    path = path + "?wsId=" + workstationId;
                    af = new ActionForward(path);
                    return af;
                }
            } catch (ServiceDeskException sde) {
                sde.printStackTrace();
                logger.log(Level.SEVERE, "Exception occurred.", sde);
                Hashtable ht = new Hashtable();
                String msg = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.inventory.addWSAction.licViolationMsg");
                ht.put("ER_LICENSE_WSCOUNT_VIOLATION", msg);
                String msg2 = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.inventory.addWSAction.appExceptionMsg");
                ht.put("Default_Message", msg2);

                System.out.println("the error code=" + sde.getErrorCode());

                AssetUtil.handleException(sde.getErrorCode(), request, ht);
                String em = ServiceDeskUtil.getInstance().getAdventNetErrorString(new Integer(sde.getErrorCode()));

                if (em != null && "ER_WS_ALREADY_DISCOVERED".equals(em)) {
                    request.setAttribute("operation_failed", msg2 + "." + ServiceDeskUtil.getInstance().getAdventNetErrorMsg(em));
                }
                // Refills the domain, vendor, state and model lists so the add form can be shown
                // again with the user's input kept in the form.
                GetDomainEntry(request, userForm, idStr);
                return mapping.findForward("showAddFormAsCI");
            } catch (DataAccessException dae) {
                dae.printStackTrace();
                logger.log(Level.SEVERE, "Exception occurred.", dae);
                Hashtable ht = new Hashtable();
                String msg = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.inventory.addWSAction.noRefObjAddMsg");
                ht.put("ER_NO_REFERENCED_ROW", msg);
                String msg2 = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.inventory.addWSAction.nullMandatoryAddMsg");
                ht.put("ER_BAD_NULL_ERROR", msg2);
                String msg3 = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.inventory.addWSAction.dbAddException");
                ht.put("Default_Message", msg3);
                String msg4 = "";
                if ("true".equals(request.getParameter("isServer"))) {
                    msg4 = ResourcesUtil.getInstance().getResourceBundle(request).getString("ae.inventory.AddWorkstationAction.serverAlreadyExist");
                } else {
                    msg4 = ResourcesUtil.getInstance().getResourceBundle(request).getString("ae.inventory.AddWorkstationAction.workstationAlreadyExist");
                }
                // When a barcode was entered and isBarcodeAvail reports it, the duplicate message
                // is replaced by a barcode-specific one, with its own key under MDH setup.
                if ((userForm.getBarCode() != null) && !"".equals(userForm.getBarCode())) {
                    if(BarcodeUtil.getInstance().isBarcodeAvail(userForm.getBarCode())) {
                        msg4 = bnd.getString("ae.barcode.assetDefAction.barcodeAlreadyExist");                        
                        if(MDHSettings.getInstance().isMDHSetup()) {
                            msg4 = bnd.getString("esm.barcode.alreadyexists");
                        }
                    }
                }
                ht.put("ER_DUP_ENTRY", msg4);

                AssetUtil.handleException(dae.getErrorCode(), request, ht);
                GetDomainEntry(request, userForm, idStr);
                return mapping.findForward("showAddFormAsCI");
            } catch (Exception e) {
                e.printStackTrace();
                String message = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.inventory.addWSAction.dbAddException");
                if ("Asset state has mandated the ownership".equals(e.getLocalizedMessage())) {
                    message = bnd.getString("sdp.inventory.listview.state.ownermandatory");
                }
                AssetUtil.addFailureMessage(request, message);
                logger.log(Level.SEVERE, message, e);
                GetDomainEntry(request, userForm, idStr);
                return mapping.findForward("showAddFormAsCI");
            }
            // Reached only when the created record had neither a CI row with CMDB on nor a
            // SystemInfo row.
            return mapping.findForward("showAddFormAsCI");
        } else if (userForm.getCancelButton() != null) {
            if ("CMDB".equals(ServiceDeskUtil.getInstance().getUserTabMapValue())) {
                ActionForward af = mapping.findForward("showCMDBWSListview");
                String path = af.getPath();
                path = path + "&ciTypeId=" + CMDBUtil.getInstance().getCITypeId(CMDBUtil.getInstance().getEditedCIType("Workstation"));
                af = new ActionForward(path);
                return af;
            }
            return mapping.findForward("showListviewws");
        } else if (userForm.getSaveButton() != null) {
            try {
                String wsIdString = userForm.getWorkstationId();

                Long ciID = CMDBUtil.getInstance().getConfigurationItemID(wsIdString);

                // CI history data is built from the form before the form is changed and before
                // updateCIDetails runs. It is read back afterwards with getCiHisDetailsDO and
                // stored only if it is not empty.
                CMDBUtil.getInstance().constructDOForCIhistoryInfo(userForm, ciID);

                String newcompVendor = userForm.getVendor();
                userForm.getWsModel();
                String componentId = null;
                Long compId = null;
                // Unlike the add branch, the CMDB case parses the model parameter straight into a
                // Long, and the non-CMDB case keeps getComponentID's Long as is. compId is reused
                // below for vendor cost and product-level depreciation.
                if (CMDBUtil.getInstance().isCMDBEnabled(request)) {
                    componentId = request.getParameter("CI_SystemInfo_MODEL");
                    compId = new Long(componentId);
                } else {
                    componentId = request.getParameter("wsModel");
                    compId = CommonAssetUtil.getInstance().getComponentID(componentId);
                }
                
                String purchaseCost = userForm.getAssetPrice();
                String modifyCost = request.getParameter("modifycost");
                // Same vendor cost conversion as the add branch: blank price is 0.0 and the price
                // is multiplied by the vendor currency's exchange rate. For example, "80" at a
                // rate of 1.25 gives 100.0.
                if (!(newcompVendor == null || "0".equals(newcompVendor))) {
                    Double Cost = new Double(0.0);
                    if (purchaseCost != null && !purchaseCost.equals("")) {
                        Cost = new Double(purchaseCost);
                    }
                    DataObject vendorCurrencyDO = new CurrencyUtil().getVendorCurrencyDO(Long.valueOf(newcompVendor));
                    Row vendorCurrencyRow = vendorCurrencyDO.getFirstRow("Currency");
                    Double exchangeRate = (Double) vendorCurrencyRow.get("EXCHANGERATE");
                    Cost = Cost * exchangeRate;
                    new DepreciationUtil().updateComponentVendor(compId, new Long(newcompVendor), Cost, modifyCost);
                }
                HashMap ciDetailsHash = CMDBUtil.getInstance().getCIAttributeValuesAsHashMap(request);
                // Without CMDB the existing CI is found from the workstation id. Its own type is
                // kept rather than the default Workstation or Server type, so the update targets
                // the same CI.
                if (!CMDBUtil.getInstance().isCMDBEnabled(request)) {
                    ciDetailsHash = new HashMap();
                    String wsIdStr = userForm.getWorkstationId();
                    Long ciId = CMDBUtil.getInstance().getConfigurationItemID(wsIdStr);
                    Long tciTypeId = CMDBUtil.getInstance().getCITypeId(ciId);
                    userForm.setCiId(ciId + "");
                    userForm.setCiName(userForm.getWsName());
                    userForm.setCiTypeId(tciTypeId + "");
                    userForm.setUpdateCiChanges(false);
                }
                userForm.setAllCIDataHash(ciDetailsHash);
                // Detail rows are read from request parameters without request attributes, because
                // this branch leaves for a details page.
                userForm = setIPAddressToForm(userForm, request, false);
                userForm = setProcDetailsToForm(userForm, request, false);
                userForm = setHDDDetailsToForm(userForm, request, false);
                userForm = setMonitorDetailsToForm(userForm, request, false);
                CMDBUtil.getInstance().updateCIDetails(userForm);
                DataObject ciHisDetailsDO = userForm.getCiHisDetailsDO();
                String wsId = userForm.getWorkstationId();
                String enableDepreciation=request.getParameter("enableDepreciation");
                // With depreciation on, "assetLevel" stores the form's settings for this asset.
                // Any other level first deletes the asset's own ResourceDepreciation rows, so the
                // component's settings read next are the ones that apply. The asset is then
                // flagged configured and recalculated.
                if(enableDepreciation!=null && enableDepreciation.equals("on")){
                    TreeMap tm = new TreeMap();
                    String depreciationLevel = request.getParameter("configureDepreciation");
                    if(depreciationLevel!=null && depreciationLevel.equals("assetLevel")){
                        tm = new DepreciationUtil().getFormDepreciationInfoAsTreeMap(userForm);
                        new DepreciationUtil().saveResourceDepreciationInfo(new Long(wsId), tm);
                    }
                    else {
                        Criteria criteria=new Criteria(Column.getColumn("ResourceDepreciation","RESOURCEID"),new Long(wsId),QueryConstants.EQUAL);
                        DataAccessUtil.getInstance().delete(criteria);
                        tm = new DepreciationUtil().getComponentDepreciationInfoAsTreeMap(compId);
                    }
                    new DepreciationUtil().addConfigureDepreciationEntryInResources(new Long(wsId), true);
                    new DepreciationUtil().depreciationCalculation(new Long(wsId),tm);
                }
                else {    
                    // Turning depreciation off clears the calculated values and the asset's own
                    // settings. It clears both flags, each right after its table, and then
                    // recalculates the asset's costs without depreciation.
                    Criteria cr = new Criteria(Column.getColumn("ResourceDepreciationValue", "RESOURCEID"), new Long(wsId), QueryConstants.EQUAL);
                    DataAccessUtil.getInstance().delete(cr);
                    new DepreciationUtil().addCalculatedDepreciationEntryInResources(new Long(wsId), false);
                    Criteria criteria=new Criteria(Column.getColumn("ResourceDepreciation","RESOURCEID"),new Long(wsId),QueryConstants.EQUAL);
                    DataAccessUtil.getInstance().delete(criteria);
                    new DepreciationUtil().addConfigureDepreciationEntryInResources(new Long(wsId), false);
                    AssetCostUtil.getInstance().updateAssetCosts(new Long(wsId), false);
                }
                String msg = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.inventory.updateWSAction.wsUpdateSuccess");
                if ((request.getParameter("isServer") != null && request.getParameter("isServer").equals("true"))
                        || (userForm.getIsServer() != null && userForm.getIsServer().equals("true"))) {
                    msg = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.inventory.updateWSAction.serverUpdateSuccess");
                }
                AssetUtil.addSuccessMessage(request, msg);
                // The ciId request parameter decides where the user goes next. The history record
                // is added only when it has rows in both CIHistory and CIHistoryDetails.
                String ciid = request.getParameter("ciId");
                if ((ciHisDetailsDO != null) && !ciHisDetailsDO.isEmpty() && ciHisDetailsDO.containsTable("CIHistory") && ciHisDetailsDO.containsTable("CIHistoryDetails")) {
                    ResourcesUtil.getInstance().add(ciHisDetailsDO);
                }
                // Both outcomes are plain forwards with the id in the query: ?ciId= when a CI id
                // was posted and CMDB is on, otherwise ?wsId= with the form's workstation id.
                if (ciid != null && CMDBUtil.getInstance().isCMDBEnabled(request)) {
                    Long ciId = new Long(ciid);
                    ActionForward af = mapping.findForward("CI Info");
                    String path = af.getPath();
                    path = path + "?ciId=" + ciId;
                    af = new ActionForward(path);
                    return af;
                } else {

                    ActionForward af = mapping.findForward("showWsDetails");
                    String path = af.getPath();
                    path = path + "?wsId=" + wsId;
                    af = new ActionForward(path);
                    return af;
                }
            } catch (ServiceDeskException sde) {
                sde.printStackTrace();
                ActionForward actionForward = mapping.findForward("showAddFormAsCI");
                logger.log(Level.SEVERE, "Exception : ", sde);

                if (sde.getErrorCode() == 18021) {
                    request.setAttribute("license_failed", "true");

                    String actionURL = actionForward.getPath();
                    actionURL = actionURL + "&wsId=" + userForm.getWorkstationId();

                    actionForward = new ActionForward(actionURL);
                } else {
                    Hashtable ht = new Hashtable();
                    String msg2 = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.inventory.addWSAction.noWSMsg");
                    ht.put("ER_NO_DATA_EXISTS", msg2);
                    String msg2_1 = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.inventory.addWSAction.dbUpdateMsg");
                    ht.put("Default_Message", msg2_1);
                    AssetUtil.handleException(sde.getErrorCode(), request, ht);
                }
                GetDomainEntry(request, userForm, idStr);
                return actionForward;
            } catch (DataAccessException dae) {
                dae.printStackTrace();
                Hashtable ht = new Hashtable();
                String msg = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.inventory.addWSAction.noRefObjUpdateMsg");
                ht.put("ER_NO_REFERENCED_ROW", msg);
                String msg2 = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.inventory.addWSAction.nullMandatoryUpdateMsg");
                ht.put("ER_BAD_NULL_ERROR", msg2);
                String msg3 = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.inventory.addWSAction.dbUpdateMsg");
                ht.put("Default_Message", msg3);
                String msg4 = "";
                if ("true".equals(request.getParameter("isServer"))) {
                    msg4 = ResourcesUtil.getInstance().getResourceBundle(request).getString("ae.inventory.AddWorkstationAction.serverAlreadyExist");
                } else {
                    msg4 = ResourcesUtil.getInstance().getResourceBundle(request).getString("ae.inventory.AddWorkstationAction.workstationAlreadyExist");
                }
                if ((userForm.getBarCode() != null) && !"".equals(userForm.getBarCode())) {
                    if(BarcodeUtil.getInstance().isBarcodeAvail(userForm.getBarCode())) {
                        msg4 = bnd.getString("ae.barcode.assetDefAction.barcodeAlreadyExist");                        
                        if(MDHSettings.getInstance().isMDHSetup()) {
                            msg4 = bnd.getString("esm.barcode.alreadyexists");
                        }
                    }
                }
                ht.put("ER_DUP_ENTRY", msg4);
                AssetUtil.handleException(dae.getErrorCode(), request, ht);
                GetDomainEntry(request, userForm, idStr);
                return mapping.findForward("showAddFormAsCI");
            } catch (Exception e) {
                e.printStackTrace();
                logger.log(Level.INFO, "Exception while saving workstation details.", e);
                String msg = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.inventory.addWSAction.saveProblemMsg");
                if ("Asset state has mandated the ownership".equals(e.getLocalizedMessage())) {
                    msg = bnd.getString("sdp.inventory.listview.state.ownermandatory");                    
                    ServiceDeskUtil.addFailureMessage(request, msg, false);
                } else {
                    ServiceDeskUtil.addFailureMessage(request, msg, true);
                }
            }
        }
        // Prepares the lists any redisplayed form needs. Any isServer value other than "false"
        // after trimming counts as a server, so "1" or "FALSE" also marks the form as a server and
        // loads the server component list.
        try {
            String isServer = request.getParameter("isServer");

            if (isServer != null && !isServer.trim().equals("false")) {
                HashMap allComponent = autil.getAllWSServerComponent();
                userForm.setIsServer("true");
                ServiceDeskUtil.getAsArrayList(allComponent, request, "componentArrayList");

            }
            // Only the request parameter is used here, not the form's id. An existing resource
            // whose CI type is a server type also gets server models in its model list.
            Long wsId = null;
            if (idStr != null) {
                wsId = new Long(idStr);
            }
            ArrayList domainList = getDomainList(userForm);
            request.setAttribute("domainList", domainList);
            request.setAttribute("vendorList", autil.getAllVendor());
            request.setAttribute("ResourceStates", autil.getResourceState());
            request.setAttribute("resourceStateJSON", ResourceStateInfoUtil.getInstance().getAllResourceStatesAsJSON());
            request.setAttribute("isNewWorkstation", new Boolean(true));
            if ((isServer != null && !isServer.trim().equals("false"))
                    || (wsId != null && CMDBUtil.getInstance().isServerForCIType(CMDBUtil.getInstance().getCITypeIdForResource(wsId)))) {
                request.setAttribute("WSmodelList", autil.getAllWSAndServerModel());
            } else {
                request.setAttribute("WSmodelList", autil.getAllWSModel());
            }

            
            // Without add-another the ownership fields are reset to Asset and Assign. After
            // add-another, the posted assignment type is kept as the OwnershipType attribute,
            // Associate or otherwise Assign.
            if (userForm.getAddAnotherButton() == null) {
                userForm.setOwnerType("Asset");
                userForm.setAssignedType("Assign");
            }else{
                if(userForm.getAssignedType() != null && "Associate".equals(userForm.getAssignedType())){
                    request.setAttribute("OwnershipType", "Associate");
                }else{
                    request.setAttribute("OwnershipType", "Assign");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            logger.log(Level.INFO, "Exception while fetching domain list.", e);
            String msg = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.inventory.addWSAction.fetchDomainProblem");
            ServiceDeskUtil.addFailureMessage(request, msg, false);
        }

        // Add-another branch: a form id means the current record is updated first, otherwise a new
        // one is created. Either way the form is then cleared of its id and returned as a new add
        // form that keeps the vendor and model for the next entry.
        if (userForm.getAddAnotherButton() != null) 
        {
            String wsIdStr = userForm.getWorkstationId();
            String vendorId = userForm.getVendor();                      
            if (wsIdStr != null && !wsIdStr.equals("")) {
                try {
                    logger.log(Level.INFO, "wsid as parameter during update : {0}", request.getParameter("wsId"));
                    logger.log(Level.INFO, "Workstation save and new button is called.");
                    // Same CI data preparation as the save branch: without CMDB, the existing CI
                    // id and its type are looked up from the workstation id.
                    HashMap ciDetailsHash = CMDBUtil.getInstance().getCIAttributeValuesAsHashMap(request);
                    if (!CMDBUtil.getInstance().isCMDBEnabled(request)) {
                        ciDetailsHash = new HashMap();
                        String wsIdStr1 = userForm.getWorkstationId();
                        Long ciId = CMDBUtil.getInstance().getConfigurationItemID(wsIdStr1);
                        Long tciTypeId = CMDBUtil.getInstance().getCITypeId(ciId);
                        userForm.setCiId(ciId + "");
                        userForm.setCiName(userForm.getWsName());
                        userForm.setCiTypeId(tciTypeId + "");
                        userForm.setUpdateCiChanges(false);
                    }
                    userForm.setAllCIDataHash(ciDetailsHash);
                    // true copies the rows into request attributes as well, so the form shown
                    // again after this branch has them under the same names fillWSDetails uses.
                    // Monitor rows are not collected on this path.
                    userForm = setIPAddressToForm(userForm, request, true);
                    userForm = setProcDetailsToForm(userForm, request, true);
                    userForm = setHDDDetailsToForm(userForm, request, true);
                    DataObject wsDO = CMDBUtil.getInstance().updateCIDetails(userForm);
                    // The stored resource's state decides whether the ownership section is shown
                    // as active on the next form.
                    Long stateId = (Long) wsDO.getFirstValue("Resources", "RESOURCESTATEID");
                    Boolean isOwnershipEnabled = ResourceStateInfoUtil.getInstance().isOwnershipEnabled(stateId);
                    if (isOwnershipEnabled) {
                        request.setAttribute("isActive", "true");
                    }
                    // Clearing the id makes the next submission an add. compId preselects the same
                    // model, and SaveAndAddNew tells the view which mode it is in.
                    userForm.setWorkstationId(null);
                    String vendorID = userForm.getVendor();
                    request.setAttribute("SaveAndAddNew", "true");
                    request.setAttribute("compId", ((Long) wsDO.getFirstValue("Resources", "COMPONENTID")).toString());
                    if (!"0".equals(vendorID)) {
                        userForm.setVendor(vendorID);
                    } else {
                        userForm.setVendor("0");
                    }
                    // Needs a CI row in the updated data. The CI id is passed so the attribute
                    // defaults come from the record just saved, and true blanks the CI name.
                    updateDefaultValues(request, userForm, ciTypeId, wsDO.getFirstValue("CI", "CIID").toString(), true);
                } catch (ServiceDeskException sde) {
                    sde.printStackTrace();
                    logger.log(Level.SEVERE, "Exception : ", sde);

                    Hashtable ht = new Hashtable();
                    String msg = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.inventory.addWSAction.noWSMsg");
                    ht.put("ER_NO_DATA_EXISTS", msg);
                    String msg2 = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.inventory.addWSAction.dbUpdateMsg");
                    ht.put("Default_Message", msg2);
                    AssetUtil.handleException(sde.getErrorCode(), request, ht);
                } catch (DataAccessException dae) {
                    dae.printStackTrace();
                    Hashtable ht = new Hashtable();
                    String msg = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.inventory.addWSAction.noRefObjUpdateMsg");
                    ht.put("ER_NO_REFERENCED_ROW", msg);
                    String msg2 = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.inventory.addWSAction.nullMandatoryUpdateMsg");
                    ht.put("ER_BAD_NULL_ERROR", msg2);
                    String msg3 = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.inventory.addWSAction.dbUpdateMsg");
                    ht.put("Default_Message", msg3);
                    AssetUtil.handleException(dae.getErrorCode(), request, ht);
                } catch (Exception e) {
                    e.printStackTrace();
                    logger.log(Level.INFO, "Exception while saving workstation details.", e);
                    String msg = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.inventory.addWSAction.saveProblemMsg");
                    ServiceDeskUtil.addFailureMessage(request, msg, true);
                }
            } else {
                logger.log(Level.INFO, "Workstation addition and new is invoked.");
                try {
                    // Unlike the plain add branch, the non-CMDB map here also gets the CI type and
                    // name under the CI_CI_CITYPEID and CI_CI_CINAME keys, besides the form
                    // fields.
                    HashMap dataMap = CMDBUtil.getInstance().getCIAttributeValuesAsHashMap(request);
                    if (!CMDBUtil.getInstance().isCMDBEnabled(request)) {
                        dataMap = new HashMap();
                        String tciTypeId = CMDBUtil.getInstance().getCITypeId(CMDBUtil.getInstance().getEditedCIType("Workstation")) + "";
                        if ((request.getParameter("isServer") != null && request.getParameter("isServer").equals("true"))
                                || (userForm.getIsServer() != null && userForm.getIsServer().equals("true"))) {
                            tciTypeId = CMDBUtil.getInstance().getCITypeId(CMDBUtil.getInstance().getEditedCIType("Server")) + "";
                        }

                        userForm.setCiName(userForm.getWsName());
                        userForm.setCiTypeId(tciTypeId);
                        dataMap.put("CI_CI_CITYPEID", tciTypeId);
                        dataMap.put("CI_CI_CINAME", userForm.getWsName());
                    }
                    userForm.setAllCIDataHash(dataMap);
                    userForm = setIPAddressToForm(userForm, request, true);
                    userForm = setProcDetailsToForm(userForm, request, true);
                    userForm = setHDDDetailsToForm(userForm, request, true);
                    // Creates the CI. The state of the new resource then decides the ownership
                    // section and the success message, in the same way as in the update path
                    // above.
                    DataObject wsDO = CMDBUtil.getInstance().handleAddCI(userForm);
                    Long stateId = (Long) wsDO.getFirstValue("Resources", "RESOURCESTATEID");
                    Boolean isOwnershipEnabled = ResourceStateInfoUtil.getInstance().isOwnershipEnabled(stateId);
                    if (isOwnershipEnabled) {
                        request.setAttribute("isActive", "true");
                    }
                    String msg = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.inventory.addWSAction.wsAddSuccess");
                    if ((request.getParameter("isServer") != null && request.getParameter("isServer").equals("true"))
                            || (userForm.getIsServer() != null && userForm.getIsServer().equals("true"))) {
                        msg = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.inventory.addWSAction.serverAddSuccess");
                    }
                    AssetUtil.addSuccessMessage(request, msg);

                    // Resets the form for the next entry while keeping the vendor, and exposes the
                    // created model's component id as compId.
                    userForm.setWorkstationId(null);
                    String vendorID = userForm.getVendor();
                    request.setAttribute("SaveAndAddNew", "true");
                    request.setAttribute("compId", ((Long) wsDO.getFirstValue("Resources", "COMPONENTID")).toString());
                    if (!"0".equals(vendorID)) {
                        userForm.setVendor(vendorID);
                    } else {
                        userForm.setVendor("0");
                    }
                    Row workstationRow = wsDO.getFirstRow("SystemInfo");
                    Long wsAssetId = (Long) workstationRow.get("WORKSTATIONID");
                    String enableDepreciation = request.getParameter("enableDepreciation");
                    // Besides saving and calculating, this path copies the depreciation settings
                    // back onto the form and into enableDepreciation and isLevel attributes for
                    // the next entry. The product level always reads the CI_SystemInfo_MODEL
                    // parameter, whether or not CMDB is on.
                    if (enableDepreciation != null && enableDepreciation.equals("on") && wsDO.containsTable("Resources")) {
                        request.setAttribute("enableDepreciation", "true");
                        TreeMap tm = new TreeMap();
                        String depreciationLevel = request.getParameter("configureDepreciation");
                        if (depreciationLevel != null && depreciationLevel.equals("assetLevel")) {
                            tm = new DepreciationUtil().getFormDepreciationInfoAsTreeMap(userForm);
                            new DepreciationUtil().saveResourceDepreciationInfo(wsAssetId, tm);
                            request.setAttribute("isLevel", "assetLevel");
                        } else {
                            String componentId = request.getParameter("CI_SystemInfo_MODEL");
                            tm = new DepreciationUtil().getComponentDepreciationInfoAsTreeMap(new Long(componentId));
                            request.setAttribute("isLevel", "productLevel");
                        }
                        // The radio ends on the last non-null of DeclinePercent, UsefulLife and
                        // DepreciationPercent, checked in that order. For example, settings with
                        // UsefulLife "5" and DepreciationPercent "20" leave the radio on
                        // DepreciationPercent with both values on the form.
                        if (tm != null && tm.size() > 0) {
                            userForm.setDepreciationTypeId((String) tm.get("DepreciationTypeId"));
                            userForm.setSalvageValue((String) tm.get("SalvageValue"));
                            String declinePercent = (String) tm.get("DeclinePercent");
                            if (declinePercent != null) {
                                userForm.setDeclinePercent(declinePercent);
                                userForm.setDepreciationTypeRadio("DeclinePercent");
                                request.setAttribute("depreciationTypeRadio", "DeclinePercent");
                            }
                            String usefulLife = (String) tm.get("UsefulLife");
                            if (usefulLife != null) {
                                userForm.setUsefulLife(usefulLife);
                                userForm.setDepreciationTypeRadio("UsefulLife");
                                request.setAttribute("depreciationTypeRadio", "UsefulLife");
                            }
                            String depreciationPercent = (String) tm.get("DepreciationPercent");
                            if (depreciationPercent != null) {
                                userForm.setDepreciationPercent(depreciationPercent);
                                userForm.setDepreciationTypeRadio("DepreciationPercent");
                                request.setAttribute("depreciationTypeRadio", "DepreciationPercent");
                            }
                        }
                        new DepreciationUtil().addConfigureDepreciationEntryInResources(wsAssetId, true);
                        new DepreciationUtil().depreciationCalculation(wsAssetId, tm);
                    }
                    updateDefaultValues(request, userForm, ciTypeId, wsDO.getFirstValue("CI", "CIID").toString(), true);
                } catch (ServiceDeskException sde) {
                    sde.printStackTrace();
                    logger.log(Level.SEVERE, "Exception occurred.", sde);

                    Hashtable ht = new Hashtable();
                    String msg = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.inventory.addWSAction.licViolationMsg");
                    ht.put("ER_LICENSE_WSCOUNT_VIOLATION", msg);
                    String msg2 = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.inventory.addWSAction.appExceptionMsg");
                    ht.put("Default_Message", msg2);
                    AssetUtil.handleException(sde.getErrorCode(), request, ht);
                } catch (DataAccessException dae) {
                    dae.printStackTrace();
                    logger.log(Level.SEVERE, "Exception occurred.", dae);
                    Hashtable ht = new Hashtable();
                    String msg = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.inventory.addWSAction.noRefObjAddMsg");
                    ht.put("ER_NO_REFERENCED_ROW", msg);
                    String msg2 = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.inventory.addWSAction.nullMandatoryAddMsg");
                    ht.put("ER_BAD_NULL_ERROR", msg2);
                    String msg3 = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.inventory.addWSAction.dbAddException");
                    ht.put("Default_Message", msg3);
                    AssetUtil.handleException(dae.getErrorCode(), request, ht);
                } catch (Exception e) {
                    e.printStackTrace();
                    // The generic add failure text has a separate key for asset builds.
                    String message = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.inventory.addWSAction.addExceptionMsg");
                    if (ServiceDeskUtil.getInstance().isAssetBuild()) {
                        message = ResourcesUtil.getInstance().getResourceBundle(request).getString("ae.inventory.addWSAction.addExceptionMsg");
                    }
                    AssetUtil.addFailureMessage(request, message);
                    logger.log(Level.SEVERE, message, e);
                }
            }
            // The vendor read before saving is passed on as prevVendorId. A form isServer value of
            // any non-null text, even "false", picks the server form: with CMDB this is the CI
            // form with ?isServer=true, otherwise the dedicated server add form.
            request.setAttribute("prevVendorId", vendorId);
            String isServer = userForm.getIsServer();
            if (isServer != null) {
                if (CMDBUtil.getInstance().isCMDBEnabled(request)) {
                    ActionForward af = mapping.findForward("showAddFormAsCI");
                    String path = af.getPath();
                    path = path + "?isServer=true";
                    System.out.println(" PATH = " + path);
                    af = new ActionForward(path);
                    return af;
                }
                return mapping.findForward("showAddFormForServer");
            } else {
                return mapping.findForward("showAddFormAsCI");
            }
        }
        // A wsId parameter with no button opens the edit form. fillWSDetails fills the form and
        // attributes, and the forward carries the id in its query.
        String wsId = request.getParameter("wsId");
        if (wsId != null) {
            try {
                request.setAttribute("isNewWorkstation", new Boolean(false));
                request.setAttribute("assetID", wsId);
                fillWSDetails((AddWorkstationForm) form, wsId, udfVector, assudfVector, request);
                ActionForward af = mapping.findForward("showAddFormAsCI");
                String path = af.getPath();
                path = path + "?wsId=" + wsId;
                af = new ActionForward(path);
                return af;
            } catch (ServiceDeskException sde) {
                sde.printStackTrace();
                Hashtable ht = new Hashtable();
                String msg = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.inventory.addWSAction.noWSMsg");
                ht.put("ER_NO_DATA_EXISTS", msg);
                String msg2 = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.inventory.addWSAction.fetchDeptProblem");
                ht.put("Default_Message", msg2);
                AssetUtil.handleException(sde.getErrorCode(), request, ht);
            } catch (Exception e) {
                e.printStackTrace();
                logger.log(Level.SEVERE, "Exception while fetching workstation details.", e);
                String msg = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.inventory.addWSAction.fetchDeptProblem");
                ServiceDeskUtil.addFailureMessage(request, msg, true);
            }
        }
        // Fallback: the blank add form, with ?isServer=true under CMDB when either the parameter
        // or the form value is exactly "true".
        if (CMDBUtil.getInstance().isCMDBEnabled(request)) {
            ActionForward af = mapping.findForward("showAddFormAsCI");
            if ((request.getParameter("isServer") != null && request.getParameter("isServer").equals("true"))
                    || (userForm.getIsServer() != null && userForm.getIsServer().equals("true"))) {
                String path = af.getPath();
                path = path + "?isServer=true";
                af = new ActionForward(path);
            }
            return af;
        }
        return mapping.findForward("showAddFormAsCI");
    }

    /**
     * Loads a stored workstation into the form and the request for editing. Inventory rows are
     * merged into one DataObject, scalar values go onto the form, and repeated rows go into
     * parallel string arrays set on both the request and the form. It also sets depreciation,
     * cost, user-defined field, VM, state and ownership values, and the Select2 preselections.
     * Nothing happens when wsId is null.
     */
    private void fillWSDetails(AddWorkstationForm form, String wsId, Vector udfVector, Vector assudfVector, HttpServletRequest request) throws Exception {

        if (wsId != null) {
            SDResourceBundle bnd = new SDResourceBundle(request);
            // Placeholder selections, replaced below by JSON of the stored owner, department,
            // asset or site when those exist.
            String selectedUserData = "{id : 0, name : \""+bnd.getString("sdp.inventory.workstations.listview.nojustselectdepartmentmsg")+"\"}";
            String selectedDepartmentData = "{id : 0, text : \""+bnd.getString("sdp.inventory.workstations.listview.nojustselectusermsg")+"\"}";
            
            String selectedSiteData = "{id : -1, text : \""+bnd.getString("sdp.admin.org.technician.organizationdefault")+"\"}";
            String defaultSiteText = bnd.getString("sdp.admin.technician.addtechnician.nosite");
            String selectedAssetData = "{id : 0, text : \""+bnd.getString("sdp.inventory.workstations.listview.selectassetmsg")+"\"}";
            if (ServiceDeskUtil.isMSPLicense()) {
                defaultSiteText = bnd.getString("sdp.admin.requesterImportWiz.selectAccount");
            }
            Long loggedInUserId = ServiceDeskUtil.getInstance().getLoggedInUserID(request);
            if (ServiceDeskUtil.getInstance().isRestrictedAccess() && !ServiceDeskUtil.getInstance().isUserContainsRole("Resources not in any site")) {
                selectedSiteData = Select2Util.getInstance().constructJSONData(ServiceDeskUtil.getInstance().getAllSitesToSelect(loggedInUserId, 1, null, null, true), true);
                defaultSiteText = "";
            }
            
            // Workstation info, system-user and user-defined records, and hard disk rows are
            // merged. The emptiness check below only fires when all three sources return nothing.
            DataObject dObject = autil.getWorkstationInfo(new Long(wsId));

            String[] tableNames = {"SystemUserInfo", "Resource_Fields"};
            DataObject sysUserDO = AssetUtil.getInstance().getDetailsForTables(new Long(wsId));

            dObject.merge(sysUserDO);
            
            String[] hddTable = {"HardDiskInfo"};
            DataObject hddDO = AssetUtil.getInstance().getHWInfo(hddTable, new Long(wsId));
            dObject.merge(hddDO);

            if (dObject.isEmpty()) {
                ServiceDeskException sde = new ServiceDeskException("Data does not exist");
                sde.setErrorCode(ServiceDeskUtil.getInstance().getAdventNetErrorCode("ER_NO_DATA_EXISTS"));
                throw sde;
            }
            Long resourceId = null;
            // resourceId stays null when there is no Resources row. The location and cost lookups
            // below then run with a null id.
            if (dObject.containsTable("Resources")) {
                Row resourceRow = dObject.getFirstRow("Resources");
                form.setResourceTag((String) resourceRow.get("ASSETTAG"));
                form.setResourceSlNo((String) resourceRow.get("SERIALNO"));
                Long vendorId = (Long) resourceRow.get("VENDORID");
                resourceId = (Long) resourceRow.get("RESOURCEID");
                Long componentId = (Long) resourceRow.get("COMPONENTID");
                if (componentId != null) {
                    form.setComponentID(componentId.toString());
                }
                if (vendorId != null) {
                    form.setVendor(vendorId.toString());
                    request.setAttribute("AddedVendor", vendorId.toString());
                    request.setAttribute("prevVendorId", vendorId.toString());
                }
                Long acqDate = (Long) resourceRow.get("ACQUISITIONDATE");
                // A stored date of null or 0 counts as unset and leaves the form field empty.
                // Other values are formatted as yyyy-MM-dd, for example 2021-03-15.
                if (acqDate != null && acqDate != 0l) {
                    form.setAcqDate(DateTime.longdateToString(acqDate, "yyyy-MM-dd"));
                }
                Long expiryDate = (Long) resourceRow.get("EXPIRYDATE");
                if (expiryDate != null && expiryDate != 0l) {
                    form.setExpiryDate(DateTime.longdateToString(expiryDate, "yyyy-MM-dd"));
                }
                Long warrantyExpDate = (Long) resourceRow.get("WARRANTYEXPIRY");
                if (warrantyExpDate != null && warrantyExpDate != 0l) {
                    form.setWarrantyExpDate(DateTime.longdateToString(warrantyExpDate, "yyyy-MM-dd"));
                }
            }

            if(dObject.containsTable("Barcodes")) {
                form.setBarCode((String) dObject.getFirstValue("Barcodes", "BARCODE"));
            }
            
            
            // The stored site becomes both the current and the previous site on the form. The site
            // picker is preselected with a one-entry JSON of that site's id and name.
            Criteria c = new Criteria(Column.getColumn("ResourceLocation", "RESOURCEID"), resourceId, QueryConstants.EQUAL);
            DataObject resourceLocationDO = DataAccessUtil.getInstance().get("ResourceLocation", c);

            if (resourceLocationDO.containsTable("ResourceLocation")) {
                Row resourceLocationRow = resourceLocationDO.getFirstRow("ResourceLocation");
                Long siteId = (Long) resourceLocationRow.get("SITEID");
                if (siteId != null) {
                    Criteria c2 = new Criteria(Column.getColumn("SDOrganization", "ORG_ID"), siteId, QueryConstants.EQUAL);
                    DataObject sdOrgDO = DataAccessUtil.getInstance().get("SDOrganization", c2);
                    Row sdOrganizationRow = sdOrgDO.getFirstRow("SDOrganization");
                    String siteName = (String) sdOrganizationRow.get("NAME");
                    form.setSite(siteId.toString());
                    form.setPreviousSite(siteId.toString());
                    
                    HashMap<Long, String> selectedData = new HashMap<Long, String>();
                    selectedData.put(siteId, siteName);
                    selectedSiteData = Select2Util.getInstance().constructJSONData(selectedData, true);
                    request.setAttribute("selectedSiteId", siteId);
                    request.setAttribute("selectedSiteName", siteName);
                }
                // The domain list is set only when a location row exists for the resource.
                ArrayList domainList = getDomainList(form);
                request.setAttribute("domainList", domainList);
                String location = (String) resourceLocationRow.get("LOCATION");
                if (location != null) {
                    form.setLocation(location);
                }
            }
            Row tempRow = null;

            // For a workstation with a known component, the model shown is the component's name.
            // For a server, or when no component is known, the stored MODEL column is used. Both
            // are encoded for use in an HTML attribute.
            if (dObject.containsTable("SystemInfo")) {
                tempRow = dObject.getFirstRow("SystemInfo");
                form.setWsName((String) tempRow.get("WORKSTATIONNAME"));
                form.setWorkstationId(((Long) tempRow.get("WORKSTATIONID")).toString());
                System.out.println("Component ID++++" + form.getComponentID());
                Boolean isServer = (Boolean) tempRow.get("ISSERVER");
                if (form.getComponentID() != null && isServer == false) {
                    Long componentid = new Long(form.getComponentID());
                    form.setWsModel(XSSEncoder.getInstance().encodeHTMLAttribute(AssetUtil.getInstance().getComponentName(componentid)));
                }
                else {
                    form.setWsModel(XSSEncoder.getInstance().encodeHTMLAttribute((String) tempRow.get("MODEL")));
                }

                form.setServiceTag((String) tempRow.get("SERVICETAG"));
                form.setWsManufacturer((String) tempRow.get("MANUFACTURER"));
            }
            // The four processor arrays run parallel, one slot per ProcessorInfo row, and a null
            // column becomes "". Numeric cores and speed are turned into text with toString.
            if (dObject.containsTable("ProcessorInfo")) {
                String[] processorCore = new String[dObject.size("ProcessorInfo")];
                String[] processorType = new String[dObject.size("ProcessorInfo")];
                String[] processorSpeed = new String[dObject.size("ProcessorInfo")];
                String[] processorManufacturer = new String[dObject.size("ProcessorInfo")];
                Iterator itr = dObject.getRows("ProcessorInfo");
                int i = 0;
                while (itr.hasNext()) {
                    Row nwRow = (Row) itr.next();
                    processorCore[i] = nwRow.get("NUMBEROFCORES") != null ? nwRow.get("NUMBEROFCORES").toString() : "";
                    processorType[i] = nwRow.get("CPUNAME") != null ? (String) nwRow.get("CPUNAME") : "";
                    processorSpeed[i] = nwRow.get("SPEED") != null ? nwRow.get("SPEED").toString() : "";
                    processorManufacturer[i] = nwRow.get("VENDOR") != null ? (String) nwRow.get("VENDOR") : "";
                    i++;
                }
                request.setAttribute("processorCore", processorCore);
                request.setAttribute("processorType", processorType);
                request.setAttribute("processorManufacturer", processorManufacturer);
                request.setAttribute("processorSpeed", processorSpeed);
            }
            // Hard disk arrays are parallel by row. A null model or serial becomes "", but a null
            // capacity leaves that slot null. Capacities are converted by convertIntoGB.
            if (dObject.containsTable("HardDiskInfo")) {
                int noOfHardDisk = dObject.size("HardDiskInfo");
                if (noOfHardDisk > 0) {
                    String[] hddModel = new String[noOfHardDisk];
                    String[] hddSerialNumber=new String[noOfHardDisk];
                    String[] hddCapacity =new String[noOfHardDisk];
                    Iterator itr = dObject.getRows("HardDiskInfo");
                    int i = 0;
                    while (itr.hasNext()) {
                        Row hddRow = (Row) itr.next();
                        hddModel[i] = hddRow.get("MODELNUMBER") != null ? hddRow.get("MODELNUMBER").toString() : "";
                        hddSerialNumber[i] = hddRow.get("SERIALNUMBER") != null ? (String) hddRow.get("SERIALNUMBER") : "";
                        Long capacity = (Long) hddRow.get("CAPACITY");
                        if (capacity != null) {
                            hddCapacity[i] = autil.convertIntoGB(capacity);
                        }
                        i++;
                    }
                    request.setAttribute("hddModel", hddModel);
                    request.setAttribute("hddSerialNumber", hddSerialNumber);
                    request.setAttribute("hddCapacity", hddCapacity);
                }
            }
            // Only the first MemoryInfo row is read. Total and virtual memory are each converted
            // by convertIntoGB when present.
            if (dObject.containsTable("MemoryInfo")) {
                tempRow = dObject.getFirstRow("MemoryInfo");
                Long tempLong = (Long) tempRow.get("TOTALMEMORY");
                if (tempLong != null) {
                    form.setMemoryCapacity(autil.convertIntoGB(tempLong));
                }
                tempLong = (Long) tempRow.get("VIRTUALMEMORY");
                if (tempLong != null) {
                    form.setVirtualCapacity(autil.convertIntoGB(tempLong));
                }
            }
            if (dObject.containsTable("OsInfo")) {
                tempRow = dObject.getFirstRow("OsInfo");
                form.setOsName((String) tempRow.get("OSNAME"));
                form.setOsServicePack((String) tempRow.get("SERVICEPACK"));
            }
            // Network rows fill eight parallel arrays, which are set both as request attributes
            // and on the form so that a later save posts them back. ISDHCP is copied as stored and
            // may be null, unlike the other columns, which default to "".
            if (dObject.containsTable("NetworkInfo")) {
                String[] ipAddress = new String[dObject.size("NetworkInfo")];
                String[] macAddress = new String[dObject.size("NetworkInfo")];
                String[] nicInfo = new String[dObject.size("NetworkInfo")];
                String[] gateWay = new String[dObject.size("NetworkInfo")];
                String[] netAddress = new String[dObject.size("NetworkInfo")];
                String[] dhcpEnabled = new String[dObject.size("NetworkInfo")];
                String[] dhcpServer = new String[dObject.size("NetworkInfo")];
                String[] ipNetmask = new String[dObject.size("NetworkInfo")];
                Iterator itr = dObject.getRows("NetworkInfo");
                int i = 0;
                while (itr.hasNext()) {
                    Row nwRow = (Row) itr.next();
                    ipAddress[i] = nwRow.get("IPADDRESS") != null ? (String) nwRow.get("IPADDRESS") : "";
                    macAddress[i] = nwRow.get("MACADDRESS") != null ? (String) nwRow.get("MACADDRESS") : "";
                    nicInfo[i] = nwRow.get("NICNAME") != null ? (String) nwRow.get("NICNAME") : "";
                    gateWay[i] = nwRow.get("GATEWAY") != null ? (String) nwRow.get("GATEWAY") : "";
                    netAddress[i] = nwRow.get("NETWORK") != null ? (String) nwRow.get("NETWORK") : "";
                    dhcpEnabled[i] = (String) nwRow.get("ISDHCP");
                    dhcpServer[i] = nwRow.get("DHCPSERVER") != null ? (String) nwRow.get("DHCPSERVER") : "";
                    ipNetmask[i] = nwRow.get("IPNETMASK") != null ? (String) nwRow.get("IPNETMASK") : "";
                    i++;
                }
                request.setAttribute("ipAddress", ipAddress);
                request.setAttribute("macAddress", macAddress);
                request.setAttribute("nicInfo", nicInfo);
                request.setAttribute("gateWay", gateWay);
                request.setAttribute("netAddress", netAddress);
                request.setAttribute("dhcpEnabled", dhcpEnabled);
                request.setAttribute("dhcpServer", dhcpServer);
                request.setAttribute("ipNetmask", ipNetmask);

                form.setIpAddress(ipAddress);
                form.setMacAddress(macAddress);
                form.setNicInfo(nicInfo);
                form.setGateway(gateWay);
                form.setNetAddress(netAddress);
                form.setDhcpEnabled(dhcpEnabled);
                form.setDhcpServer(dhcpServer);
                form.setIpNetmask(ipNetmask);
            }
            // DNS servers come from their own table, so this array's length follows the
            // NetworkDnsInfo row count, not the network rows.
            if (dObject.containsTable("NetworkDnsInfo")) {
                String[] dnsServer = new String[dObject.size("NetworkDnsInfo")];
                Iterator itr = dObject.getRows("NetworkDnsInfo");
                int i = 0;
                while (itr.hasNext()) {
                    Row nwRow = (Row) itr.next();
                    dnsServer[i] = nwRow.get("DNSSERVERNAME") != null ? (String) nwRow.get("DNSSERVERNAME") : "";
                    i++;
                }
                form.setDnsServer(dnsServer);
                request.setAttribute("dnsServer", dnsServer);
            }
            // Monitor rows fill three parallel arrays on both the request and the form, with null
            // columns turned into "".
            if (dObject.containsTable("MonitorInfo")) {
                String[] monitorType = new String[dObject.size("MonitorInfo")];
                String[] monitorManufacturer = new String[dObject.size("MonitorInfo")];
                String[] monitorSerialNumber = new String[dObject.size("MonitorInfo")];
                Iterator itr = dObject.getRows("MonitorInfo");
                int i = 0;
                while (itr.hasNext()) {
                    Row nwRow = (Row) itr.next();
                    monitorType[i] = nwRow.get("MONITORTYPE") != null ? (String) nwRow.get("MONITORTYPE") : "";
                    monitorManufacturer[i] = nwRow.get("MANUFACTURER") != null ? (String) nwRow.get("MANUFACTURER") : "";
                    monitorSerialNumber[i] = nwRow.get("SERIALNUMBER") != null ? (String) nwRow.get("SERIALNUMBER") : "";
                    i++;
                }
                request.setAttribute("monitorType", monitorType);
                request.setAttribute("monitorManufacturer", monitorManufacturer);
                request.setAttribute("monitorSerialNumber", monitorSerialNumber);
                form.setMonitorType(monitorType);
                form.setMonitorManufacturer(monitorManufacturer);
                form.setMonitorSerialNumber(monitorSerialNumber);
            }
            // Keyboard and mouse use only the first stored row each, copied to the form as stored.
            if (dObject.containsTable("KeyboardInfo")) {
                tempRow = dObject.getFirstRow("KeyboardInfo");
                form.setKeyboardType((String) tempRow.get("KEYBOARDTYPE"));
                form.setKeyboardManufacturer((String) tempRow.get("MANUFACTURER"));
                form.setKeyboardSerialNumber((String) tempRow.get("KEYBOARDSERIALNUMBER"));
            }
            if (dObject.containsTable("MouseInfo")) {
                tempRow = dObject.getFirstRow("MouseInfo");
                form.setMouseType((String) tempRow.get("MOUSETYPE"));
                form.setMouseManufacturer((String) tempRow.get("MOUSEMANUFACTURER"));
                form.setMouseSerialNumber((String) tempRow.get("MOUSESERIALNUMBER"));
            }
            if (dObject.containsTable("SystemUserInfo")) {
                tempRow = dObject.getFirstRow("SystemUserInfo");
                form.setComments((String) tempRow.get("COMMENTS"));
            }
            if (dObject.containsTable("SystemInfoDomain")) {
                tempRow = dObject.getFirstRow("SystemInfoDomain");
                form.setDomain(((Long) tempRow.get("DOMAINID")).toString());
            }
            // Depreciation is shown only when the resource is flagged as configured. The asset's
            // own ResourceDepreciation settings win, giving isLevel assetLevel. Otherwise the
            // settings of the resource's component give productLevel. Salvage is formatted by
            // POUtil with two decimals.
            DataObject editAssetDO=AssetUtil.getInstance().getResourceDetails(new Long(wsId));
            Row editAssetRow=editAssetDO.getFirstRow("Resources");
            Boolean isdepreciationConfigured=(Boolean)editAssetRow.get("ISDEPRECIATIONCONFIGURED");
            if(isdepreciationConfigured){
                if(editAssetDO.containsTable("ResourceDepreciation")){
                    request.setAttribute("isLevel","assetLevel");
                    Row depRow=editAssetDO.getFirstRow("DepreciationDetails");
                    Long depreciationTypeId=(Long)depRow.get("DEPRECIATIONTYPEID");
                    if(depreciationTypeId!=null){
                        request.setAttribute("enableDepreciation","true");
                        String DepreciationTypeId=depreciationTypeId.toString();
                        form.setDepreciationTypeId(DepreciationTypeId);
                        if(editAssetDO.containsTable("DepreciationType")){
                            Row deptRow=editAssetDO.getFirstRow("DepreciationType");
                            String depreciationType=(String)deptRow.get("DEPRECIATIONTYPE");
                            if(depreciationType!=null && !depreciationType.trim().equals("")){
                                Double SalvageValue=(Double)depRow.get("SALVAGEVALUE");
                                if(SalvageValue!=null){
                                    String salvageValue=SalvageValue.toString();
                                    form.setSalvageValue(new POUtil().format(new Double(salvageValue),2,2));
                                }
                                Long UsefulLife=(Long)depRow.get("USEFULLIFE");
                                // The radio defaults to UsefulLife. "Declining Balance" with a
                                // percent uses DeclinePercent, and "Straight Line" with a percent
                                // uses DepreciationPercent. For example, Straight Line, 20.0
                                // percent and useful life 5 give the DepreciationPercent radio
                                // with both values filled.
                                String depreciationTypeRadio="UsefulLife";
                                if(depreciationType.equals("Declining Balance") && (Double)depRow.get("DEPRECIATIONPERCENT")!=null){
                                    Double DeclinePercent=(Double)depRow.get("DEPRECIATIONPERCENT");
                                    if(DeclinePercent!=null){
                                        String declinePercent=AssetUtil.getInstance().getNumberInDecimalFormat(DeclinePercent);
                                        depreciationTypeRadio="DeclinePercent";
                                        form.setDeclinePercent(declinePercent);
                                    }
                                    if(UsefulLife!=null){
                                        String usefulLife=UsefulLife.toString();
                                        form.setUsefulLife(usefulLife);
                                    }
                                    form.setDepreciationTypeRadio(depreciationTypeRadio);
                                }
                                else if(depreciationType.equals("Straight Line") && (Double)depRow.get("DEPRECIATIONPERCENT")!=null){
                                    Double DepreciationPercent=(Double)depRow.get("DEPRECIATIONPERCENT");
                                    if(DepreciationPercent!=null){
                                        String depreciationPercent=AssetUtil.getInstance().getNumberInDecimalFormat(DepreciationPercent);
                                        depreciationTypeRadio="DepreciationPercent";
                                        form.setDepreciationPercent(depreciationPercent);
                                    }
                                    if(UsefulLife!=null){
                                        String usefulLife=((Long)depRow.get("USEFULLIFE")).toString();
                                        form.setUsefulLife(usefulLife);
                                    }
                                    form.setDepreciationTypeRadio(depreciationTypeRadio);
                                }else if(UsefulLife!=null){
                                    String usefulLife=UsefulLife.toString();
                                    form.setDepreciationTypeRadio(depreciationTypeRadio);
                                    form.setUsefulLife(usefulLife);
                                }
                                request.setAttribute("depreciationTypeRadio",depreciationTypeRadio);
                            }
                        }
                    }
                }
                else {
                    // Product-level settings are read from the component definition linked to this
                    // resource, following the same radio rules as the asset-level block.
                    Long resCompId=(Long)editAssetDO.getFirstValue("ComponentDefinition","COMPONENTID");
                    DataObject resourceCompDepDO = AssetUtil.getInstance().getProductDetails(resCompId);
                    if(resourceCompDepDO.containsTable("ComponentDepreciation")){
                        request.setAttribute("isLevel","productLevel");
                        Row depRow=resourceCompDepDO.getFirstRow("DepreciationDetails");
                        Long depreciationTypeId=(Long)depRow.get("DEPRECIATIONTYPEID");
                        if(depreciationTypeId!=null){
                            request.setAttribute("enableDepreciation","true");
                            String DepreciationTypeId=depreciationTypeId.toString();
                            form.setDepreciationTypeId(DepreciationTypeId);
                            if(resourceCompDepDO.containsTable("DepreciationType")){
                                Row deptRow=resourceCompDepDO.getFirstRow("DepreciationType");
                                String depreciationType=(String)deptRow.get("DEPRECIATIONTYPE");
                                if(depreciationType!=null && !depreciationType.trim().equals("")){
                                    Double SalvageValue=(Double)depRow.get("SALVAGEVALUE");
                                    if(SalvageValue!=null){
                                        String salvageValue=SalvageValue.toString();
                                        form.setSalvageValue(new POUtil().format(new Double(salvageValue),2,2));
                                    }
                                    Long UsefulLife=(Long)depRow.get("USEFULLIFE");
                                    String depreciationTypeRadio="UsefulLife";
                                    if(depreciationType.equals("Declining Balance") && (Double)depRow.get("DEPRECIATIONPERCENT")!=null){
                                        Double DeclinePercent=(Double)depRow.get("DEPRECIATIONPERCENT");
                                        if(DeclinePercent!=null){
                                            String declinePercent=AssetUtil.getInstance().getNumberInDecimalFormat(DeclinePercent);
                                            depreciationTypeRadio="DeclinePercent";
                                            form.setDeclinePercent(declinePercent);
                                        }
                                        if(UsefulLife!=null){
                                            String usefulLife=UsefulLife.toString();
                                            form.setUsefulLife(usefulLife);
                                        }
                                        form.setDepreciationTypeRadio(depreciationTypeRadio);
                                    }
                                    if(depreciationType.equals("Straight Line") && (Double)depRow.get("DEPRECIATIONPERCENT")!=null){
                                        Double DepreciationPercent=(Double)depRow.get("DEPRECIATIONPERCENT");
                                        if(DepreciationPercent!=null){
                                            String depreciationPercent=AssetUtil.getInstance().getNumberInDecimalFormat(DepreciationPercent);
                                            depreciationTypeRadio="DepreciationPercent";
                                            form.setDepreciationPercent(depreciationPercent);
                                        }
                                        if(UsefulLife!=null){
                                            String usefulLife=UsefulLife.toString();
                                            form.setUsefulLife(usefulLife);
                                        }
                                        form.setDepreciationTypeRadio(depreciationTypeRadio);
                                    }else if(UsefulLife!=null){
                                        String usefulLife = UsefulLife.toString();
                                        form.setDepreciationTypeRadio(depreciationTypeRadio);
                                        form.setUsefulLife(usefulLife);
                                    }
                                    request.setAttribute("depreciationTypeRadio",depreciationTypeRadio);
                                }
                            }
                       }
                    }
                }
            }
            // The purchase price is the ResourceCost row whose cost factor is "Purchase Cost" for
            // this resource. It is set both as the purchaseCost attribute and as the form's price,
            // in AssetUtil's decimal format.
            Long costFactorId = CommonAssetUtil.getInstance().getCostFactorId("Purchase Cost");
            Criteria criteria_costFactor = new Criteria(Column.getColumn("ResourceCost", "RESOURCECOSTFACTORID"), costFactorId, QueryConstants.EQUAL);
            criteria_costFactor = criteria_costFactor.and(new Criteria(Column.getColumn("ResourceCost", "RESOURCEID"), resourceId, QueryConstants.EQUAL));
            DataObject daob = DBUtilities.getInstance().getRows("ResourceCost", criteria_costFactor);
            if (daob.containsTable("ResourceCost")) {
                Row costRow = daob.getFirstRow("ResourceCost");
                Double assetPrice = (Double) costRow.get("COST");
                request.setAttribute("purchaseCost", AssetUtil.getInstance().getNumberInDecimalFormat(assetPrice));
                form.setAssetPrice(AssetUtil.getInstance().getNumberInDecimalFormat(assetPrice));
            }


            // Workstation fields are filled using resourceId, while resource fields use the
            // workstation id passed in.
            if (udfVector.size() > 0) {
                ServiceDeskUtil.getInstance().setUDFColumValues("Workstation_Fields", udfVector, resourceId, form);
            }
            if (assudfVector.size() > 0) {
                ServiceDeskUtil.getInstance().setAssetUDFColumValues("Resource_Fields", assudfVector, new Long(wsId), form);
            }
            // A VM host shows its allowed VM count. Otherwise a virtual machine shows its host's
            // id, and the host's workstation name is looked up for the picker.
            if (dObject.containsTable("VMHosts")) {
                form.setIsVMHost("true");
                Long allowedVMs = (Long) dObject.getFirstValue("VMHosts", "ALLOWEDVMS");
                if (allowedVMs != null) {
                    form.setAllowedVMs(allowedVMs + "");
                }
            } else if (dObject.containsTable("VMInfo")) {
                form.setIsVirtualMachine("true");
                Long hostId = (Long) dObject.getFirstValue("VMInfo", "HOSTID");
                if (hostId != null) {
                    form.setVmHost(hostId + "");
                    String hostName = (String) DBUtilities.getInstance().getResultObject("SystemInfo", new Criteria(Column.getColumn("SystemInfo", "WORKSTATIONID"), hostId, QueryConstants.EQUAL), "WORKSTATIONNAME");
                    form.setSelectedVMHost(hostName);
                }
            }
            
            // The current state id goes on the form. Owner details are loaded only when that state
            // has ownership enabled.
            DataObject resourceDO = autil.getResourceDetails(new Long(wsId));
            Long stateId = (Long) resourceDO.getFirstValue("ResourceState", "RESOURCESTATEID");
            request.setAttribute("ResourceStates", autil.getResourceState());
            request.setAttribute("resourceStateJSON", ResourceStateInfoUtil.getInstance().getAllResourceStatesAsJSON());
            form.setResourceState(stateId.toString());
            
            Boolean isOwnershipEnabled = ResourceStateInfoUtil.getInstance().isOwnershipEnabled(stateId);
            if (isOwnershipEnabled) {
                request.setAttribute("isActive", "true");

                if (resourceDO.containsTable("ResourceOwner")) {

                    Select2Util select2UtilObj = new Select2Util();
                    // A user owner is written with JSONObject, so the name is escaped. A
                    // department owner's label gets its site added, for example "Finance" with
                    // site "North" becomes "Finance, North".
                    if (resourceDO.containsTable("AaaUser")) {
                        
                        Row aaaUserRow = resourceDO.getFirstRow("AaaUser");
                        Long userId = (Long) aaaUserRow.get("USER_ID");
                        String userName = (String) aaaUserRow.get("FIRST_NAME");
                        form.setUser(userId.toString());
                        form.setAssignedType("Assign");
                        
                        JSONObject userMap = new JSONObject();
                        userMap.put("id", userId);
                        userMap.put("name", userName);
                        selectedUserData = userMap.toString();
                        
                        request.setAttribute("OwnershipType", "Assign");
                        request.setAttribute("isActive", "true");
                    }
                    
                    if (resourceDO.containsTable("DepartmentDefinition")) {
                        Row deptRow = resourceDO.getFirstRow("DepartmentDefinition");
                        Long deptId = (Long) deptRow.get("DEPTID");
                        form.setDepartment(deptId.toString());
                        String deptName = (String)deptRow.get("DEPTNAME");

                        HashMap<Long, String> selectedData = new HashMap<Long, String>();
                        if (resourceDO.containsTable("deptSite")) {
                            Row deptSiteRow = resourceDO.getFirstRow("deptSite");
                            String deptSiteName = (String) deptSiteRow.get("NAME");
                            if (deptSiteName != null && !"".equals(deptSiteName.trim())) {
                                deptName += ", " + deptSiteName;
                            }
                        }
                        selectedData.put(deptId, deptName);
                        selectedDepartmentData = select2UtilObj.constructJSONData(selectedData, true);
                        
                        form.setAssignedType("Assign");
                        request.setAttribute("OwnershipType", "Assign");
                        request.setAttribute("isActive", "true");
                    }
                    
                    System.out.println(" AssetToAssetResource***> "+ resourceDO.containsTable("AssetToAssetResource"));
                    // Checked after user and department, so an associated asset leaves the
                    // assignment type as Associate even when a user or department owner was also
                    // found.
                    if (resourceDO.containsTable("AssetToAssetResource")) {
                        Row assetRow = resourceDO.getFirstRow("AssetToAssetResource");
                        Long ownerRId = (Long) assetRow.get("RESOURCEID");
                        String ownerRName = (String) assetRow.get("RESOURCENAME");
                        form.setAsset(ownerRId.toString());
                        form.setAssignedType("Associate");
                        
                        HashMap<Long, String> selectedData = new HashMap<Long, String>();
                        selectedData.put(ownerRId, (String)assetRow.get("RESOURCENAME"));
                        selectedAssetData = select2UtilObj.constructJSONData(selectedData, true);
                        request.setAttribute("OwnershipType", "Associate");
                        request.setAttribute("isActive", "true");
                    }
                    Long siteId = null;
                    if (form.getSite() != null) {
                        siteId = new Long(form.getSite());
                    }
                    if ("Assign".equals(form.getAssignedType())) {
                        Long deptId = null;
                        if (form.getDepartment() != null) {
                            deptId = new Long(form.getDepartment());
                        }
                    }
                    // Lease start and end are shown as yyyy-MM-dd when present, and isLeased tells
                    // the view the asset is leased.
                    if (resourceDO.containsTable("ResourceLease")) {
                        request.setAttribute("isLeased", "true");
                        Row resourceLeaseRow = resourceDO.getFirstRow("ResourceLease");
                        Long startTime = (Long) resourceLeaseRow.get("STARTTIME");
                        Long endTime = (Long) resourceLeaseRow.get("ENDTIME");
                        form.setIsLeased("true");

                        if (startTime != null) {
                            String stratTimeSt = DateTime.longdateToString(startTime, "yyyy-MM-dd");
                            form.setLeaseStart(stratTimeSt);
                        }

                        if (endTime != null) {
                            String endTimeSt = DateTime.longdateToString(endTime, "yyyy-MM-dd");
                            form.setLeaseEnd(endTimeSt);
                        }

                    }
                }
            }

            // Exposed as the text "true" or "false" rather than a Boolean.
            boolean isAssetAttached = autil.isAssetAttached(new Long(wsId));
            request.setAttribute("isAssetAttached", String.valueOf(isAssetAttached));
            
            Long siteId = null;
            if (form.getSite() != null) {
                siteId = new Long(form.getSite());
                request.setAttribute("siteId", siteId);
            }
            
            // Collects the preselections, stored values or placeholders, into the one attribute
            // the pickers read.
            JSONObject selectedDataForSelect2 = new JSONObject();
            selectedDataForSelect2.put("selectedSiteData", selectedSiteData);
            selectedDataForSelect2.put("defaultSiteText", defaultSiteText );
            selectedDataForSelect2.put("selectedAssetData", selectedAssetData );
            selectedDataForSelect2.put("selectedUserData", selectedUserData );
            selectedDataForSelect2.put("selectedDepartmentData", selectedDepartmentData );
            request.setAttribute("selectedDataForSelect2", selectedDataForSelect2);
        }

    }

    /**
     * Refills the lists a redisplayed add form needs after a failed submit. The checks match the
     * list preparation in execute, and ownership is always reset to Asset and Assign. wsId must
     * parse as a Long when it is not null.
     */
    private void GetDomainEntry(HttpServletRequest request, AddWorkstationForm userForm, String wsId) throws Exception {
        String isServer = request.getParameter("isServer");

        if (isServer != null && !isServer.trim().equals("false")) {
            HashMap allComponent = autil.getAllWSServerComponent();
            userForm.setIsServer("true");
            ServiceDeskUtil.getAsArrayList(allComponent, request, "componentArrayList");

        }
        Long workstationId = null;
        if (wsId != null) {
            workstationId = new Long(wsId);
        }

        ArrayList domainList = getDomainList(userForm);
        request.setAttribute("domainList", domainList);
        request.setAttribute("vendorList", autil.getAllVendor());
        request.setAttribute("ResourceStates", autil.getResourceState());
        request.setAttribute("resourceStateJSON", ResourceStateInfoUtil.getInstance().getAllResourceStatesAsJSON());

        request.setAttribute("isNewWorkstation", new Boolean(true));
        if ((isServer != null && !isServer.trim().equals("false"))
                || (workstationId != null && CMDBUtil.getInstance().isServerForCIType(CMDBUtil.getInstance().getCITypeIdForResource(workstationId)))) {
            request.setAttribute("WSmodelList", autil.getAllWSAndServerModel());
        } else {
            request.setAttribute("WSmodelList", autil.getAllWSModel());
        }
        ServiceDeskUtil.getInstance().getLoggedInUserID(request);

        userForm.setOwnerType("Asset");
        userForm.setAssignedType("Assign");
    }

    /**
     * Returns AssetUtil's domain list, so autil must already be set by execute.
     */
    private ArrayList getDomainList(AddWorkstationForm form) throws Exception {
        ArrayList list = new ArrayList();
        list = autil.getDomains();
        return list;
    }

    private AddWorkstationForm setIPAddressToForm(AddWorkstationForm userForm, HttpServletRequest request, boolean isSetAttribute) throws Exception {
        Map map = request.getParameterMap();
        Vector ids = new Vector();
        for (Iterator it = map.keySet().iterator(); it.hasNext();) {
            String formElementName = (String) it.next();
            String[] values = (String[]) (String[]) map.get(formElementName);
            String value = "-";
            if (values != null) {
                value = values[0];
            }
            if ((formElementName.indexOf("ipAddress") != -1) && !value.equals("-") && !value.equals("")) {
                String[] tmpparams = formElementName.split("_");
                ids.add(tmpparams[1]);
            }
        }
        String[] ipAddress = new String[ids.size()];      
        String[] macAddress = new String[ids.size()];
        String[] nicInfo = new String[ids.size()];
        String[] dnsServer = new String[ids.size()];
        String[] gateway = new String[ids.size()];
        String[] dhcpEnabled = new String[ids.size()];
        String[] dhcpServer = new String[ids.size()];
        String[] netAddress = new String[ids.size()];
        String[] ipNetmask = new String[ids.size()];

        for (int i = 0; i < ids.size(); i++) {
            String id = (String) ids.get(i);
            String ipAddressStr = "ipAddress_" + id;
            String macAddressStr = "macAddress_" + id;
            String nicInfoStr = "nicInfo_" + id;
            String dnsServerStr = "dnsServer_" + id;
            String gatewayStr = "gateway_" + id;
            String dhcpEnabledStr = "dhcpEnabled_" + id;
            String dhcpServerStr = "dhcpServer_" + id;
            String netAddressStr = "netAddress_" + id;
            String ipNetmaskStr = "ipNetmask_" + id;
            ipAddress[i] = request.getParameter(ipAddressStr);
            ipNetmask[i] = request.getParameter(ipNetmaskStr);
            macAddress[i] = request.getParameter(macAddressStr);
            nicInfo[i] = request.getParameter(nicInfoStr);
            dnsServer[i] = request.getParameter(dnsServerStr);
            gateway[i] = request.getParameter(gatewayStr);
            // A DHCP flag that is present and not "false", such as a checkbox's "on", becomes
            // "true" and its server is read. Otherwise the flag is "false" and the server is
            // blanked to "".
            if (request.getParameter(dhcpEnabledStr) != null && !("false".equals(request.getParameter(dhcpEnabledStr)))) {
                dhcpEnabled[i] = "true";
                dhcpServer[i] = request.getParameter(dhcpServerStr);
            } else {
                dhcpEnabled[i] = "false";
                dhcpServer[i] = "";
            }
            netAddress[i] = request.getParameter(netAddressStr);
        }

        userForm.setIpAddress(ipAddress);
        userForm.setMacAddress(macAddress);
        userForm.setNicInfo(nicInfo);
        userForm.setDnsServer(dnsServer);
        userForm.setGateway(gateway);
        userForm.setDhcpEnabled(dhcpEnabled);
        userForm.setDhcpServer(dhcpServer);
        userForm.setNetAddress(netAddress);
        userForm.setIpNetmask(ipNetmask);
        // The attribute names, including "gateWay" with a capital W, match those fillWSDetails
        // sets, so the JSP reads rows the same way after either path.
        if (isSetAttribute) {
            request.setAttribute("ipAddress", ipAddress);
            request.setAttribute("macAddress", macAddress);
            request.setAttribute("nicInfo", nicInfo);
            request.setAttribute("dnsServer", dnsServer);
            request.setAttribute("gateWay", gateway);
            request.setAttribute("dhcpEnabled", dhcpEnabled);
            request.setAttribute("dhcpServer", dhcpServer);
            request.setAttribute("netAddress", netAddress);
            request.setAttribute("ipNetmask", ipNetmask);
        }
        return userForm;
    }
    
    /**
     * A processor row exists only when its processorType_<id> parameter has a value. Its core
     * count, speed and manufacturer are read for the same id and stay null when not posted.
     */
    private AddWorkstationForm setProcDetailsToForm(AddWorkstationForm userForm, HttpServletRequest request, boolean isSetAttribute) throws Exception {
        Map map = request.getParameterMap();
        Vector ids = new Vector();
        for (Iterator it = map.keySet().iterator(); it.hasNext();) {
            String formElementName = (String) it.next();
            String[] values = (String[]) (String[]) map.get(formElementName);
            String value = "-";
            if (values != null) {
                value = values[0];
            }
            if ((formElementName.indexOf("processorType") != -1) && !value.equals("-") && !value.equals("")) {
                String[] tmpparams = formElementName.split("_");
                ids.add(tmpparams[1]);
            }
        }
        String[] processorCore = new String[ids.size()];
        String[] processorType = new String[ids.size()];
        String[] processorSpeed = new String[ids.size()];
        String[] processorManufacturer = new String[ids.size()];
          
         for (int i = 0; i < ids.size(); i++) {
            String id = (String) ids.get(i);
            String processorCoreStr = "processorCore_" + id;
            String processorTypeStr = "processorType_" + id;
            String processorSpeedStr = "processorSpeed_" + id;
            String processorManufacturerStr = "processorManufacturer_" + id;
            processorCore[i] = request.getParameter(processorCoreStr);          
            processorType[i] = request.getParameter(processorTypeStr);
            processorSpeed[i] = request.getParameter(processorSpeedStr);
            processorManufacturer[i] = request.getParameter(processorManufacturerStr);
         }
      
         userForm.setProcessorCore(processorCore);
         userForm.setProcessorType(processorType);
         userForm.setProcessorSpeed(processorSpeed);
         userForm.setProcessorManufacturer(processorManufacturer);
          if (isSetAttribute) {
            request.setAttribute("processorCore", processorCore);
            request.setAttribute("processorType", processorType);
            request.setAttribute("processorSpeed", processorSpeed);
            request.setAttribute("processorManufacturer", processorManufacturer);
          }
         return userForm;
    }
    
    /**
     * Disk rows are keyed on the hardDiskCapacity_<id> parameter, so a disk with only a model or
     * serial is dropped. The attributes use the hdd names that fillWSDetails sets.
     */
    private AddWorkstationForm setHDDDetailsToForm(AddWorkstationForm userForm, HttpServletRequest request, boolean isSetAttribute) throws Exception {
        Map map = request.getParameterMap();
        Vector ids = new Vector();
        for (Iterator it = map.keySet().iterator(); it.hasNext();) {
            String formElementName = (String) it.next();
            String[] values = (String[]) (String[]) map.get(formElementName);
            String value = "-";
            if (values != null) {
                value = values[0];
            }
            if ((formElementName.indexOf("hardDiskCapacity") != -1) && !value.equals("-") && !value.equals("")) {
                String[] tmpparams = formElementName.split("_");
                ids.add(tmpparams[1]);
            }
        }
        
        String[] hardDiskModel = new String[ids.size()];
        String[] hardDiskSerialNumber = new String[ids.size()];
        String[] hardDiskCapacity = new String[ids.size()];       
        
        for (int i = 0; i < ids.size(); i++) {
            String id = (String) ids.get(i);
            String hardDiskModelStr = "hardDiskModel_" + id;
            String hardDiskSerialNumberStr = "hardDiskSerialNumber_" + id;
            String hardDiskCapacityStr = "hardDiskCapacity_" + id;         
            hardDiskModel[i] = request.getParameter(hardDiskModelStr);
            hardDiskSerialNumber[i] = request.getParameter(hardDiskSerialNumberStr);
            hardDiskCapacity[i] = request.getParameter(hardDiskCapacityStr);
        }
        userForm.setHardDiskModel(hardDiskModel);
        userForm.setHardDiskSerialNumber(hardDiskSerialNumber);
        userForm.setHardDiskCapacity(hardDiskCapacity);
        if (isSetAttribute) {
            request.setAttribute("hddModel", hardDiskModel);
            request.setAttribute("hddSerialNumber", hardDiskSerialNumber);
            request.setAttribute("hddCapacity", hardDiskCapacity);
        }
        return userForm;
    }

    /**
     * Monitor rows are keyed on monitorType_<id>. Only the add branch calls this helper.
     */
    private AddWorkstationForm setMonitorDetailsToForm(AddWorkstationForm userForm, HttpServletRequest request, boolean isSetAttribute) throws Exception {
        Map map = request.getParameterMap();
        Vector ids = new Vector();
        for (Iterator it = map.keySet().iterator(); it.hasNext();) {
            String formElementName = (String) it.next();
            String[] values = (String[]) (String[]) map.get(formElementName);
            String value = "-";
            if (values != null) {
                value = values[0];
            }
            if ((formElementName.indexOf("monitorType") != -1) && !value.equals("-") && !value.equals("")) {
                String[] tmpparams = formElementName.split("_");
                ids.add(tmpparams[1]);
            }
        }
        String[] monitorType = new String[ids.size()];
        String[] monitorManufacturer = new String[ids.size()];
        String[] monitorSerialNumber = new String[ids.size()];
        
        for (int i = 0; i < ids.size(); i++) {
            String id = (String) ids.get(i);
            String monitorTypeStr = "monitorType_" + id;
            String monitorManufacturerStr = "monitorManufacturer_" + id;           
            String monitorSerialNumberStr = "monitorSerialNumber_" + id;         
            monitorType[i] = request.getParameter(monitorTypeStr);
            monitorManufacturer[i] = request.getParameter(monitorManufacturerStr);
            monitorSerialNumber[i] = request.getParameter(monitorSerialNumberStr);
        }
        userForm.setMonitorType(monitorType);
        userForm.setMonitorManufacturer(monitorManufacturer);
        userForm.setMonitorSerialNumber(monitorSerialNumber);
        if (isSetAttribute) {
            request.setAttribute("monitorType", monitorType);
            request.setAttribute("monitorManufacturer", monitorManufacturer);
            request.setAttribute("monitorSerialNumber", monitorSerialNumber);
        }
        return userForm;
    }

    /**
     * Builds the CI attribute layout for the form. With an existing CI id, values come from that
     * CI and its InstanceAttributes rows are set as an attribute; otherwise only the type's
     * attribute definitions are loaded. ar is a fixed list of column names passed to both lookups.
     * ciTypeId must parse as a Long.
     */
    private void updateDefaultValues(HttpServletRequest request, AddWorkstationForm userForm, String ciTypeId, String ciIdStr, boolean isSaveAndAdd) throws Exception {
        ArrayList ar = new ArrayList();
        ar.add("CPUNAME");
        ar.add("SPEED");
        ar.add("IPADDRESS");
        ar.add("PROCESSORCOUNT");
        ar.add("MACADDRESS");
        ar.add("CAPACITY");
        ar.add("SERIALNO");
        ar.add("IPNETMASK");

        Vector ciInfo = new Vector();
        if (ciIdStr != null && !ciIdStr.equals("null")) {
            Long ciId = new Long(ciIdStr);
            ciInfo = CMDBUtil.getInstance().getCITypeAttributesWithValues(new Long(ciTypeId), request, ciId, ar, true);
            SelectQueryImpl sqImpl = new SelectQueryImpl(new Table("InstanceAttributes"));
            sqImpl.addSelectColumn(Column.getColumn("InstanceAttributes", "*"));
            Criteria c = new Criteria(Column.getColumn("InstanceAttributes", "CIID"), ciId, QueryConstants.EQUAL);
            sqImpl.setCriteria(c);
            DataObject CIInstanceAttrDO = DataAccessUtil.getInstance().get(sqImpl);
            request.setAttribute("CIInstanceAttrDO", CIInstanceAttrDO);
        } else {
            ciInfo = CMDBUtil.getInstance().getCITypeAttributes(new Long(ciTypeId), request, ar);
        }
        // On save-and-add the ciName attribute is blanked here, before it is read into the default
        // values below, so the new entry starts with an empty name.
        if (isSaveAndAdd == true) {
            request.setAttribute("ciName", "");
        }
        SDResourceBundle bnd = new SDResourceBundle(request);
        // The first group is a list of parallel vectors. Index 0 holds labels, 1 types, 2 field
        // kinds, 3 source ids, 4 operators, 5 defaults and 12 titles. Each gets a Name entry in
        // front and a Description entry at the end, so positions stay aligned across these seven
        // vectors. Adding to one without the others would shift every later column.
        Vector ciInfoProp = (Vector) ciInfo.get(0);
        Vector nameVec = (Vector) ciInfoProp.get(0);
        nameVec.add(0, bnd.getString("sdp.common.name"));
        nameVec.add(nameVec.size(), bnd.getString("sdp.requests.common.desc"));

        Vector typeVec = (Vector) ciInfoProp.get(1);
        typeVec.add(0, "String");
        typeVec.add(typeVec.size(), "String");

        Vector fieldTypeVec = (Vector) ciInfoProp.get(2);
        fieldTypeVec.add(0, "single-line");
        fieldTypeVec.add(fieldTypeVec.size(), "multi-line");

        Vector srcMapIdVec = (Vector) ciInfoProp.get(3);
        srcMapIdVec.add(0, "ciName");
        srcMapIdVec.add(srcMapIdVec.size(), "ciDescription");

        Vector operatorVec = (Vector) ciInfoProp.get(4);
        operatorVec.add(0, "");
        operatorVec.add(operatorVec.size(), "");

        Vector defValueVec = (Vector) ciInfoProp.get(5);
        // The default for the name slot is the ciName attribute and the default for the
        // description slot is ciDescription, each "" when not set.
        defValueVec.add(0, request.getAttribute("ciName") == null ? "" : request.getAttribute("ciName"));
        defValueVec.add(defValueVec.size(), request.getAttribute("ciDescription") == null ? "" : request.getAttribute("ciDescription"));
        Vector titleVec = (Vector) ciInfoProp.get(12);
        titleVec.add(0, "");
        titleVec.add(titleVec.size(), "");

        // With a form-name mapping on the form, the map is built from the source-id vector (index
        // 3) of each group. The first group's result replaces the empty map and later groups are
        // merged into it.
        if (ciInfo.size() > 0) {
            request.setAttribute("CIInfoProp", ciInfo);
            if (userForm.getFormNameVsTableName() != null) {
                HashMap formNameVsDBColumns = new HashMap();
                for (int index = 0; index < ciInfo.size(); index++) {
                    Vector mainVec = (Vector) ciInfo.get(index);
                    if (index == 0) {
                        formNameVsDBColumns = CMDBUtil.getInstance().getFormNameVsTableName(userForm.getFormNameVsTableName(), (Vector) mainVec.get(3));
                    } else {
                        formNameVsDBColumns.putAll(CMDBUtil.getInstance().getFormNameVsTableName(userForm.getFormNameVsTableName(), (Vector) mainVec.get(3)));
                    }
                }
                request.setAttribute("formNameVsDBColumns", formNameVsDBColumns);
            }
        }
        // Sets the type name, type id and CI id for the view. ciId may be null or "null" for a new
        // record.
        request.setAttribute("ciTypeName", CMDBUtil.getInstance().getCIType(new Long(ciTypeId)));
        request.setAttribute("ciTypeId", ciTypeId);
        request.setAttribute("ciId", ciIdStr);
    }
}
