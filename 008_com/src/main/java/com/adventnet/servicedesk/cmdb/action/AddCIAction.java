/*
 * Handles the create-and-edit workflow for configuration items (CIs) as a Struts action, and also
 * answers one small JSON lookup. execute first decides access from the HTTP method, the mode
 * parameter and the user's roles and enabled modules, then sets the tab label. It then either
 * answers the software/workstation lookup directly or branches on mode. Those branches fill
 * request attributes and forward to dialogs or forms, or persist a CI through CMDBUtil, link
 * uploaded attachments and forward on. Before a CI form is shown, updateAdditionalAttributes adds
 * name, site and description rows to the attribute vectors that the form renders.
 */
package com.adventnet.servicedesk.cmdb.action;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.asset.util.AssetUtil;
import com.adventnet.servicedesk.cmdb.form.AddCIForm;
import com.adventnet.servicedesk.cmdb.util.CMDBUtil;
import com.adventnet.servicedesk.kbase.util.AttachmentUtil;
import com.adventnet.servicedesk.software.util.SoftwareUtil;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.json.JSONObject;

/**
 * Struts action whose only entry point is execute; every outcome is an ActionForward or, for the
 * JSON lookup, null after writing the response body itself.
 */
public class AddCIAction extends Action {

    private Logger logger = Logger.getLogger(AddCIAction.class.getName());

    /**
     * Reassigned from AssetUtil.getInstance() at the start of each execute call, then read by the
     * asset dialog branch and the showForm product-type comparisons.
     */
    private AssetUtil autil = null;

    /**
     * Method execute.
     * @param mapping
     * @param form
     * @param request
     * @param response
     * @return ActionForward
     * @throws Exception
     */
    @Override
    public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {

        // execute runs in three phases: a permission gate that returns the AuthError forward on
        // any failed check, tab-label and site setup shared by every mode, and a mode dispatch. A
        // mode that matches no branch, or a branch that does not return, falls through to the list
        // view or asset component forward at the end.
        logger.log(Level.INFO, "Form passed is : {0}", form);
        // Default tab label; the fromTab parameter or the user's stored tab further down may
        // replace it.
        request.setAttribute("tabName", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.header.inventory"));
        String mode = null;
        // The cast assumes the mapping binds an AddCIForm; the form supplies the CI type, site and
        // CI id and carries the submitted attribute map into CMDBUtil.
        AddCIForm ciForm = (AddCIForm) form;
        logger.log(Level.INFO, "Form passed is : {0}", form);
        autil = AssetUtil.getInstance();

        /*Permission Checks*/
        String ciTypeID = request.getParameter("ciTypeID");
        // mode drives both the permission gate and the dispatch, while action reads the same
        // parameter and is used only for the searchWSForSWIns check.
        mode = request.getParameter("mode");
        String fromTab = request.getParameter("fromTab");
        String action = request.getParameter("mode");
        // Localised bundle used to build the error messages shown when adding or updating a CI
        // fails.
        SDResourceBundle bnd = new SDResourceBundle(request);

        // POST submissions are authorised by the CI type alone: asset or component types need the
        // CreateInventoryWS role with the Assets module, and all other types need EnableCMDB with
        // the CMDBModule.
        if ("POST".equals(request.getMethod())) {
            if (ciTypeID == null) {
                ciTypeID = request.getParameter("ciTypeId");
            }
            // Long.valueOf on a missing id throws NumberFormatException, which leaves execute, so
            // a POST without either ciTypeID or ciTypeId never reaches the forwards below.
            if (CMDBUtil.getInstance().isAssetOrComponent(Long.valueOf(ciTypeID))) {
                if (!ServiceDeskUtil.getInstance().isUserContainsRole("CreateInventoryWS") || !ServiceDeskUtil.getInstance().isModuleEnabled("Assets")) {
                    return mapping.findForward("AuthError");
                }
            } else if (!ServiceDeskUtil.getInstance().isUserContainsRole("EnableCMDB") || !ServiceDeskUtil.getInstance().isModuleEnabled("CMDBModule")) {
                return mapping.findForward("AuthError");
            }
        } else if ("GET".equals(request.getMethod()) && mode != null) {
            if (ciTypeID == null) {
                ciTypeID = request.getParameter("ciTypeId");
            }
            if ("showDialog".equals(mode)) {
                if (!ServiceDeskUtil.getInstance().isUserContainsRole("EnableCMDB") || !ServiceDeskUtil.getInstance().isModuleEnabled("CMDBModule")) {
                    return mapping.findForward("AuthError");
                }
            } else if ("showAssetDialog".equals(mode)) {
                if (!ServiceDeskUtil.getInstance().isUserContainsRole("CreateInventoryWS") || !ServiceDeskUtil.getInstance().isModuleEnabled("Assets")) {
                    return mapping.findForward("AuthError");
                }
            } else if ("showForm".equals(mode) && ciTypeID != null) {
                if (CMDBUtil.getInstance().isAssetOrComponent(Long.valueOf(ciTypeID))) {
                    if (!ServiceDeskUtil.getInstance().isUserContainsRole("CreateInventoryWS") || !ServiceDeskUtil.getInstance().isModuleEnabled("Assets")) {
                        return mapping.findForward("AuthError");
                    }
                } else {
                    // Resolves the id of the Support Group CI type so it can be compared as a
                    // string with the requested ciTypeID; for example, if sgTypeID is 7 and
                    // ciTypeID is "7", the admin exception applies.
                    Long sgTypeID = CMDBUtil.getInstance().getCITypeId(CMDBUtil.getInstance().getEditedCIType("Support Group"));
                    if (!(ServiceDeskUtil.getInstance().isUserContainsRole("EnableCMDB") && ServiceDeskUtil.getInstance().isModuleEnabled("CMDBModule"))) {
                        if (!(ciTypeID.equals(sgTypeID.toString()) && (ServiceDeskUtil.getInstance().isUserContainsRole("SDSiteAdmin") || ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin")))) {
                            if (!(ServiceDeskUtil.getInstance().isUserContainsRole("IncidentRequestConfig") && ServiceDeskUtil.getInstance().isModuleEnabled("ServiceCatalog"))) {
                                return mapping.findForward("AuthError");
                            }
                        }
                    }
                }
            } else if ("edit".equals(mode) && request.getParameter("ciId") != null) {
                // Edit decides access from the stored type of the CI being edited, not from a type
                // the caller supplies.
                Long ciid = Long.valueOf(request.getParameter("ciId"));
                if (CMDBUtil.getInstance().isAssetOrComponent(CMDBUtil.getInstance().getCITypeId(ciid))) {
                    if (!ServiceDeskUtil.getInstance().isUserContainsRole("CreateInventoryWS") || !ServiceDeskUtil.getInstance().isModuleEnabled("Assets")) {
                        return mapping.findForward("AuthError");
                    }
                } else {
                    // When no type id was sent, the CI's own type is used for the Support Group
                    // comparison below.
                    if (ciTypeID == null) {
                        ciTypeID = CMDBUtil.getInstance().getCITypeId(ciid).toString();
                    }
                    Long sgTypeID = CMDBUtil.getInstance().getCITypeId(CMDBUtil.getInstance().getEditedCIType("Support Group"));
                    if (!(ServiceDeskUtil.getInstance().isUserContainsRole("EnableCMDB") && ServiceDeskUtil.getInstance().isModuleEnabled("CMDBModule"))) {
                        if (!(ciTypeID.equals(sgTypeID.toString()) && (ServiceDeskUtil.getInstance().isUserContainsRole("SDSiteAdmin") || ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin")))) {
                            // Unlike showForm, the edit path accepts IncidentRequestConfig without
                            // also requiring the ServiceCatalog module.
                            if (!ServiceDeskUtil.getInstance().isUserContainsRole("IncidentRequestConfig")) {
                                return mapping.findForward("AuthError");
                            }
                        }
                    }
                }
            } else if ("searchWSForSWIns".equals(mode)) {
                // The software/workstation lookup only needs the CMDB module to be enabled, not
                // any particular role.
                if (!ServiceDeskUtil.getInstance().isModuleEnabled("CMDBModule")) {
                    return mapping.findForward("AuthError");
                }
            } else {
                return mapping.findForward("AuthError");
            }
        } else {
            return mapping.findForward("AuthError");
        }

        // An explicit fromTab wins and, for CMDB, is remembered per logged-in user in userTabMap.
        // Without fromTab, the remembered value picks the Admin or CMDB label, and anything else
        // keeps the inventory label set above.
        if (fromTab != null) {
            if ("CMDB".equals(fromTab)) {
                request.setAttribute("tabName", ResourcesUtil.getInstance().getResourceBundle(request).getString("ae.cmdb").trim());
                ServiceDeskUtil.userTabMap.put(ServiceDeskUtil.getInstance().getLoggedInUserID(request), "CMDB");
            } else if ("Admin".equals(fromTab)) {
                request.setAttribute("tabName", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.header.admin").trim());
            }
        } else if ("Admin".equals(ServiceDeskUtil.getInstance().getUserTabMapValue())) {
            request.setAttribute("tabName", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.header.admin").trim());
        } else if ("CMDB".equals(ServiceDeskUtil.getInstance().getUserTabMapValue())) {
            request.setAttribute("tabName", ResourcesUtil.getInstance().getResourceBundle(request).getString("ae.cmdb").trim());
        }

        // Lookup that reports whether a workstation already has a given software installed,
        // written straight to the response as a JSON object with a STATUS key.
        if (action != null && action.equals("searchWSForSWIns")) {
            logger.log(Level.INFO, " Inside the action : {0} ", action);
            String swId = request.getParameter("swName");
            String wsId = request.getParameter("wsId");
            String isSwAssociated = "";
            Long swIdL = null;
            // The literal string "null" is treated like an absent parameter, so such values are
            // never parsed here.
            if (swId != null && !swId.equals("null")) {
                swIdL = new Long(swId);
            }
            if (wsId != null && !wsId.equals("null")) {
                swIdL = new Long(wsId);
            }

            // The body is written to the response directly, so returning null below tells Struts
            // not to forward anywhere.
            response.setContentType("text/xml");
            response.setCharacterEncoding("UTF-8");
            PrintWriter pout = response.getWriter();
            String status = null;

            try {
                JSONObject jsonObjMain = new JSONObject();
                // Both ids are parsed here. A missing or non-numeric wsId or swName throws inside
                // the try, and the client then receives STATUS "Failed" instead of "Exists" or
                // "Not Exists".
                if (isWorkstationAssociatedToSoftware(new Long(wsId), new Long(swId))) {
                    jsonObjMain.put("STATUS", "Exists");
                } else {
                    jsonObjMain.put("STATUS", "Not Exists");
                }
                pout.print(jsonObjMain.toString());
                pout.close();

                return null;
            } catch (Exception e) {
                e.printStackTrace();
                JSONObject jsonObj = new JSONObject();
                jsonObj.put("STATUS", "Failed");
                pout.print(jsonObj.toString());
                pout.close();
                return null;
            }
        }

        // The type id falls back in order: the request parameters read earlier, then the form's
        // own value, then the ciTypeID parameter again. The first non-null value wins and is
        // written back to the form so later branches read the same type.
        if (ciTypeID == null) {
            ciTypeID = ciForm.getCiTypeId();
        }
        if (ciTypeID == null) {
            ciTypeID = request.getParameter("ciTypeID");
        }
        if (ciTypeID != null) {
            request.setAttribute("ciTypeName", CMDBUtil.getInstance().getCIType(new Long(ciTypeID)));
            ciForm.setCiTypeId(ciTypeID);
        }
        Map userSites = null;
        // With restricted access, only the logged-in user's sites are offered; otherwise all sites
        // are. The resulting map is exposed as usersites for every form this action renders.
        if (ServiceDeskUtil.getInstance().isRestrictedAccess()) {
            userSites = AssetUtil.getInstance().getUserSites(ServiceDeskUtil.getInstance().getLoggedInUserID(request));
        } else {
            userSites = AssetUtil.getInstance().getAllSites();
        }
        request.setAttribute("usersites", userSites);

        logger.log(Level.INFO, "Form ciTypeID is : {0}", ciTypeID);
        // showDialog lists the CI types to choose from. The criteria compares TYPENAME with the
        // edited name of the User type, and the result is exposed as the ciTypeList attribute.
        if (mode != null && mode.equals("showDialog")) {
            Criteria cr = new Criteria(Column.getColumn("CIType", "TYPENAME"), CMDBUtil.getInstance().getEditedCIType("User"), 1);
            Map ciTypes = CMDBUtil.getInstance().getAllCITypes(cr);
            ServiceDeskUtil.getAsArrayList(ciTypes, request, "ciTypeList");
            return mapping.findForward("showDialog");
        } else if (mode != null && mode.equals("showAssetDialog")) {
            String filter = request.getParameter("filter");
            // The type id is reset to "0" for the asset dialog; only the server filter replaces it
            // with the Server CI type id.
            ciForm.setCiTypeId("0");
            if ("allassetproducts".equals(filter)) {
                // The product and component-type lists leave out workstations and software, and
                // switch to the remote-server variants when AssetUtil.isRemote is set.
                if (AssetUtil.isRemote) {
                    request.setAttribute("products", ServiceDeskUtil.getInstance().getSortedHash(autil.getAllComponentWithoutWorkstationAndSWForRemoteServer()));
                } else {
                    request.setAttribute("products", ServiceDeskUtil.getInstance().getSortedHash(autil.getAllComponentWithoutWorkstationAndSW()));
                }
                if (AssetUtil.isRemote) {
                    ServiceDeskUtil.getAsArrayList(autil.getAllComponentTypeWithoutWorkstationAndSWForRemoteServer(), request, "componentTypeArrayList");
                } else {
                    ServiceDeskUtil.getAsArrayList(autil.getAllComponentTypeWithoutWorkstationAndSW(), request, "componentTypeArrayList");
                }
            } else if ("allworkstationproducts".equals(filter)) {
                request.setAttribute("products", autil.getAllWSModel(true));
            } else if ("allserverproducts".equals(filter)) {
                request.setAttribute("products", autil.getAllWSServerComponent());
                ciForm.setCiTypeId(CMDBUtil.getInstance().getCITypeId(CMDBUtil.getInstance().getEditedCIType("Server")).toString());
            }
            return mapping.findForward("showAssetDialog");
        } else if (mode != null && mode.equals("showForm")) {
            // showForm routes by the component type the CI type maps to. Workstation and server
            // types go to one form, other mapped components go to the asset component form, and
            // unmapped types are handled by OTHERMAPTO further down.
            String componentTypeName = CMDBUtil.getInstance().getCITypeMapTo(new Long(ciTypeID));
            Long typeId = (Long) DBUtilities.getInstance().getResultObject("CIType", new Criteria(Column.getColumn("CIType", "TYPEID"), new Long(ciTypeID), 0), "MAPTO");
            logger.log(Level.FINE, "typeId {0} componentTypeName is : {1} ciTypeID is : {2}", new Object[]{typeId, componentTypeName, ciTypeID});
            if (componentTypeName == null) {
                // An unmapped type inherits the mapping of the last id in its parent chain, which
                // the code treats as the top parent. For a vector [12, 7, 3], the lookups use 3. A
                // null vector, or one with a single element, leaves componentTypeName null.
                Vector parentCITypeIDVec = CMDBUtil.getInstance().getParentCITypeIds(new Long(ciTypeID), null);
                if (parentCITypeIDVec != null && parentCITypeIDVec.size() > 1) {
                    logger.log(Level.INFO, " parentCITypeIDVec : {0}", new Object[]{parentCITypeIDVec});
                    Long topParentId = (Long) parentCITypeIDVec.get(parentCITypeIDVec.size() - 1);
                    logger.log(Level.INFO, " topParentId : {0}", new Object[]{topParentId});
                    componentTypeName = CMDBUtil.getInstance().getCITypeMapTo(topParentId);
                    logger.log(Level.INFO, " parent cmpTypeName : {0}", new Object[]{componentTypeName});
                    typeId = (Long) DBUtilities.getInstance().getResultObject("CIType", new Criteria(Column.getColumn("CIType", "TYPEID"), topParentId, 0), "MAPTO");
                }
            }
            if (componentTypeName != null) {
                // Workstation and server share one forward; only the isServer flag separates them
                // in the query string.
                if (componentTypeName.equals(autil.getEditedProductType("Workstation"))) {
                    ActionForward af = mapping.findForward("showWSSerVerForm");
                    String path = af.getPath();
                    path = path + "?ciTypeId=" + ciTypeID;
                    af = new ActionForward(path);
                    return (af);
                } else if (componentTypeName.equals(autil.getEditedProductType("Server"))) {
                    ActionForward af = mapping.findForward("showWSSerVerForm");
                    String path = af.getPath();
                    // A supplied componentID is appended twice, as componentID and as wsModel, so
                    // the server form receives it under both names.
                    path = path + "?isServer=true&ciTypeId=" + ciTypeID;
                    if (request.getParameter("componentID") != null) {
                        path = path + "&componentID=" + request.getParameter("componentID");
                        path = path + "&wsModel=" + request.getParameter("componentID");
                    }
                    af = new ActionForward(path);
                    return (af);
                } else {
                    ActionForward af = mapping.findForward("showAssetComponentForm");
                    String path = af.getPath();
                    // The separator depends on whether the configured path already has a query
                    // string. For example, "/a.do?x=1" becomes "/a.do?x=1&ciTypeId=5&typeId=9" and
                    // "/a.do" becomes "/a.do?ciTypeId=5&typeId=9".
                    if (path.contains("?")) {
                        path = path + "&ciTypeId=" + ciTypeID + "&typeId=" + typeId;
                    } else {
                        path = path + "?ciTypeId=" + ciTypeID + "&typeId=" + typeId;
                    }
                    if (request.getParameter("componentID") != null) {
                        path = path + "&componentID=" + request.getParameter("componentID");
                    }
                    af = new ActionForward(path);
                    return (af);
                }
            } else {
                // OTHERMAPTO selects a special kind of CI: null for a plain CI, or Software
                // Installation, User, IT Service, groups or Department. Any other value returns
                // nothing here and falls through to the final forward.
                String othermapto = (String) DBUtilities.getInstance().getResultObject("CIType", new Criteria(Column.getColumn("CIType", "TYPEID"), new Long(ciTypeID), 0), "OTHERMAPTO");
                Vector ciInfo = new Vector();
                if (ciTypeID != null) {
                    ciInfo = CMDBUtil.getInstance().getCITypeAttributes(new Long(ciTypeID), request);
                }
                // Software Installation forms get no site row. updateAdditionalAttributes changes
                // ciInfo in place, so it runs before ciInfo is placed on the request.
                boolean addSite = (othermapto == null || !othermapto.equals("Software Installation"));
                updateAdditionalAttributes(request, ciInfo, addSite, othermapto);
                if (othermapto == null) {
                    if (ciInfo.size() > 0) {
                        request.setAttribute("CIInfoProp", ciInfo);
                    }
                    ActionForward af = mapping.findForward("showCIForm");
                    String path = af.getPath();
                    path = path + "?ciTypeId=" + ciTypeID + "&typeId=" + typeId;
                    af = new ActionForward(path);
                    return (af);
                } else if (othermapto.equals("Software Installation")) {
                    logger.log(Level.INFO, "Forwarding SW Instalation Def Page: {0}", new Object[]{ciTypeID});
                    request.setAttribute("isSWIns", "true");
                    Hashtable swList = AssetUtil.getInstance().getAllManagedSW(new Long(ciTypeID));
                    HashMap swList1 = ServiceDeskUtil.getInstance().getSortedHash(swList);
                    request.setAttribute("swList", swList1);
                    Hashtable swmanfList = new SoftwareUtil().getSWManufacturerListForCI();
                    request.setAttribute("swmanfList", swmanfList);
                    Hashtable wsList = AssetUtil.getInstance().getAllWorkstation(null);
                    HashMap wsList1 = ServiceDeskUtil.getInstance().getSortedHash(wsList);
                    request.setAttribute("wsList", wsList1);
                    if (ciInfo.size() > 0) {
                        request.setAttribute("CIInfoProp", ciInfo);
                    }
                    ActionForward af = mapping.findForward("showCIForm");
                    String path = af.getPath();
                    path = path + "?ciTypeId=" + ciTypeID + "&typeId=" + typeId;
                    af = new ActionForward(path);
                    return (af);
                } else if (othermapto.equals("User")) {

                     // Adding a User-type CI opens the requester form under the Admin tab, and
                     // Admin is remembered as this user's tab for later requests without fromTab.
                     request.setAttribute("tabName", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.header.admin").trim());
                            ServiceDeskUtil.userTabMap.put(ServiceDeskUtil.getInstance().getLoggedInUserID(request),"Admin");
                    ActionForward af = mapping.findForward("showAdminCIForms");
                    String path = af.getPath();
                    path = path + "?forwardTo=requester&isUser=true&viewType=add";
                    af = new ActionForward(path);
                    return (af);
                } else if (othermapto.equals("IT Service")) {
                    ActionForward af = mapping.findForward("showAdminCIForms");
                    String path = af.getPath();
                    path = path + "?ciTypeId=" + ciTypeID + "&forwardTo=service&showForm=true";
                    af = new ActionForward(path);
                    return (af);
                } else if (othermapto.equals("groups")) {
                    ActionForward af = mapping.findForward("showAdminCIForms");
                    String path = af.getPath();
                    path = path + "?ciTypeId=" + ciTypeID + "&forwardTo=queues&showForm=true";
                    af = new ActionForward(path);
                    return (af);
                } else if (othermapto.equals("Department")) {
                    ActionForward af = mapping.findForward("showAdminCIForms");
                    String path = af.getPath();
                    path = path + "?ciTypeId=" + ciTypeID + "&forwardTo=department&showForm=true";
                    af = new ActionForward(path);
                    return (af);
                }
            }
        } else if (mode != null && mode.equals("addCI")) {
            // addCI reads which submit button was pressed: the first non-empty one among save,
            // saveAndAddnew, update, updateAndAddNew and Cancel chooses the branch. If none is
            // non-empty, control falls through to the final forward.
            String save = request.getParameter("save");
            String saveAndAddNew = request.getParameter("saveAndAddnew");
            String cancel = request.getParameter("Cancel");
            String update = request.getParameter("update");
            String updateAndAddNew = request.getParameter("updateAndAddNew");
            String siteId = ciForm.getCiSite();
            // Non-admins under restricted access may only save into one of their own sites. Saving
            // with no site, or the literal "null", needs the "Resources not in any site" role.
            if (!ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin")) {
                if (ServiceDeskUtil.getInstance().isRestrictedAccess()) {
                    if (siteId != null && !"null".equals(siteId)) {
                        Map siteDetails = ServiceDeskUtil.getInstance().getUserSites(ServiceDeskUtil.getInstance().getUserId());
                        if (siteId != null) {
                            // Site map keys are Long, so the form's site string is converted
                            // before the lookup; a non-numeric site id throws here.
                            if (!siteDetails.containsKey(Long.valueOf(siteId))) {
                                return mapping.findForward("AuthError");
                            }
                        }
                    } else {
                        if (!ServiceDeskUtil.getInstance().isUserContainsRole("Resources not in any site")) {
                            return mapping.findForward("AuthError");
                        }
                    }
                }
            }
            // Save: the submitted attribute values are collected into the form, and CMDBUtil
            // creates the CI.
            if (save != null && !save.equals("")) {
                HashMap dataMap = CMDBUtil.getInstance().getCIAttributeValuesAsHashMap(request);

                ciForm.setAllCIDataHash(dataMap);
                DataObject ciDo = null;
                try {
                    // Any failure leaves ciDo null. A DataAccessException is mapped by its error
                    // code to a duplicate-key, missing-reference, empty-mandatory or generic
                    // message; other exceptions add the generic failure message.
                    ciDo = CMDBUtil.getInstance().handleAddCI(ciForm);
                } catch (DataAccessException dae) {
                    Hashtable ht = new Hashtable();

                    String msg_1 = bnd.getString("ae.cmdb.relationshipmap.quickrelationships.uniqueKeyError");
                    ht.put("ER_DUP_ENTRY", msg_1);

                    String msg_2 = bnd.getString("sdp.inventory.CIDefAction.noRefObject");
                    ht.put("ER_NO_REFERENCED_ROW", msg_2);

                    String msg_3 = bnd.getString("sdp.api.errormessage.mandatory.isempty");
                    ht.put("ER_BAD_NULL_ERROR", msg_3);

                    String msg_4 = bnd.getString("sdp.inventory.CIDefAction.dbException");
                    ht.put("Default_Message", msg_4);

                    AssetUtil.handleException(dae.getErrorCode(), request, ht);
                } catch (Exception ex) {
                    String message = bnd.getString("sdp.inventory.CIDefAction.dbException");
                    ServiceDeskUtil.addFailureMessage(request, message, true);
                }
                // After a failed save, the form is rebuilt for the same type with the error
                // messages already on the request. Unlike the other branches, here the extra rows
                // are added only when the type has attributes.
                if (ciDo == null) {
                    String ciTypeId = ciForm.getCiTypeId();
                    String othermapto = (String) DBUtilities.getInstance().getResultObject("CIType", new Criteria(Column.getColumn("CIType", "TYPEID"), ciTypeId, 0), "OTHERMAPTO");
                    boolean addSite = (othermapto == null || !othermapto.equals("Software Installation"));
                    if (othermapto != null && othermapto.equals("Software Installation")) {
                        logger.log(Level.INFO, "Forwarding SW Instalation Def Page: {0}", new Object[]{ciTypeID});
                        request.setAttribute("isSWIns", "true");
                        Hashtable swList = AssetUtil.getInstance().getAllManagedSW(new Long(ciTypeID));
                        HashMap swList1 = ServiceDeskUtil.getInstance().getSortedHash(swList);
                        request.setAttribute("swList", swList1);
                        Hashtable swmanfList = new SoftwareUtil().getSWManufacturerListForCI();
                        request.setAttribute("swmanfList", swmanfList);
                        Hashtable wsList = AssetUtil.getInstance().getAllWorkstation(null);
                        HashMap wsList1 = ServiceDeskUtil.getInstance().getSortedHash(wsList);
                        request.setAttribute("wsList", wsList1);
                    }

                    if (ciTypeId != null) {
                        Vector ciInfo = CMDBUtil.getInstance().getCITypeAttributes(new Long(ciTypeId), request);
                        if (ciInfo.size() > 0) {
                            updateAdditionalAttributes(request, ciInfo, addSite, othermapto);
                            request.setAttribute("CIInfoProp", ciInfo);
                        }
                    }
                    ActionForward af = mapping.findForward("showCIForm");
                    String path = af.getPath();
                    path = path + "?ciTypeId=" + ciForm.getCiTypeId();
                    af = new ActionForward(path);
                    return (af);
                }
                // On success, the new CI's id comes from the first CI row of the returned
                // DataObject; without a CI table this branch returns nothing and the final forward
                // applies.
                if (ciDo.containsTable("CI")) {
                    Row ciRow = ciDo.getFirstRow("CI");
                    Long ciId = (Long) ciRow.get("CIID");
                    //STORE Attachments
                    if (request.getParameter("attId") != null) {
                        String[] attachments = request.getParameterValues("attId");
                        logger.log(Level.INFO,"file attachments : "+attachments);
                        ArrayList <Long> attIdsList = new ArrayList();
                        for(int i=0;i<attachments.length;i++){
                            attIdsList.add(Long.valueOf(attachments[i]));
                        }
                        // Uploaded attachment ids are bound to the new CI under its attachments
                        // path; for CI 42 the path is "cis/42/attachments". A non-numeric attId
                        // makes Long.valueOf throw.
                        String reqPath = "cis/" + ciId.toString() + "/attachments";
                        AttachmentUtil.getInstance().associateAttachments(reqPath,attIdsList);
                    }

                    ActionForward af = mapping.findForward("CI Info");
                    String path = af.getPath();
                    // Redirects rather than forwards to the new CI's details with the
                    // add-relationship form open; fromcmdbadd marks that the page was reached from
                    // an add.
                    path = path + "?showAddRelationshipForm=true&ciId=" + ciId + "&fromcmdbadd=add";
                    af = new ActionForward(path);
                    af.setRedirect(true);
                    return (af);
                }
            } else if (saveAndAddNew != null && !saveAndAddNew.equals("")) {
                HashMap dataMap = CMDBUtil.getInstance().getCIAttributeValuesAsHashMap(request);
                ciForm.setAllCIDataHash(dataMap);
                // Save-and-add-new builds the DataObject through the two-argument handleAddCI
                // outside the try, then stores it with ResourcesUtil.add inside an explicit user
                // transaction.
                DataObject ciDo = CMDBUtil.getInstance().handleAddCI(ciForm, null);
                try {
                    ResourcesUtil.getInstance().getUserTransaction().begin();
                    ciDo = ResourcesUtil.getInstance().add(ciDo);
                    ResourcesUtil.getInstance().getUserTransaction().commit();
                } catch (DataAccessException dae) {
                    // Every failure rolls the transaction back before the error message is chosen,
                    // using the same error-code mapping as save.
                    AssetUtil.getInstance().rollback();
                    Hashtable ht = new Hashtable();

                    String msg_1 = bnd.getString("ae.cmdb.relationshipmap.quickrelationships.uniqueKeyError");
                    ht.put("ER_DUP_ENTRY", msg_1);

                    String msg_2 = bnd.getString("sdp.inventory.CIDefAction.noRefObject");
                    ht.put("ER_NO_REFERENCED_ROW", msg_2);

                    String msg_3 = bnd.getString("sdp.api.errormessage.mandatory.isempty");
                    ht.put("ER_BAD_NULL_ERROR", msg_3);

                    String msg_4 = bnd.getString("sdp.inventory.CIDefAction.dbException");
                    ht.put("Default_Message", msg_4);

                    AssetUtil.handleException(dae.getErrorCode(), request, ht);
                } catch (Exception ex) {
                    AssetUtil.getInstance().rollback();
                    String message = bnd.getString("sdp.inventory.CIDefAction.dbException");
                    ServiceDeskUtil.addFailureMessage(request, message, true);
                }

                // When nothing was stored, the form is rebuilt for the same type so the user can
                // correct the input.
                if (ciDo == null) {
                    String ciTypeId = ciForm.getCiTypeId();
                    Vector ciInfo = new Vector();
                    if (ciTypeId != null) {
                        ciInfo = CMDBUtil.getInstance().getCITypeAttributes(new Long(ciTypeId), request);
                    }
                    String othermapto = (String) DBUtilities.getInstance().getResultObject("CIType", new Criteria(Column.getColumn("CIType", "TYPEID"), ciTypeId, 0), "OTHERMAPTO");
                    boolean addSite = (othermapto == null || !othermapto.equals("Software Installation"));
                    if (othermapto != null && othermapto.equals("Software Installation")) {
                        logger.log(Level.INFO, "Forwarding SW Instalation Def Page: {0}", new Object[]{ciTypeID});
                        request.setAttribute("isSWIns", "true");
                        Hashtable swList = AssetUtil.getInstance().getAllManagedSW(new Long(ciTypeID));
                        HashMap swList1 = ServiceDeskUtil.getInstance().getSortedHash(swList);
                        request.setAttribute("swList", swList1);
                        Hashtable swmanfList = new SoftwareUtil().getSWManufacturerListForCI();
                        request.setAttribute("swmanfList", swmanfList);
                        Hashtable wsList = AssetUtil.getInstance().getAllWorkstation(null);
                        HashMap wsList1 = ServiceDeskUtil.getInstance().getSortedHash(wsList);
                        request.setAttribute("wsList", wsList1);
                    }
                    updateAdditionalAttributes(request, ciInfo, addSite, othermapto);
                    if (ciInfo.size() > 0) {
                        request.setAttribute("CIInfoProp", ciInfo);
                    }
                    ActionForward af = mapping.findForward("showCIForm");
                    String path = af.getPath();
                    path = path + "?ciTypeId=" + ciTypeId;
                    af = new ActionForward(path);
                    return (af);
                }
                // After a successful add, the type id is taken from the stored CI row rather than
                // the form, and an empty form for that type is shown with operation_success set.
                if (ciDo.containsTable("CI")) {
                    Row ciRow = ciDo.getFirstRow("CI");
                    Long ciTypeId = (Long) ciRow.get("CITYPEID");
                    Long ciId = (Long) ciRow.get("CIID");
                    //STORE Attachments
                    if (request.getParameter("attId") != null) {
                        String[] attachments = request.getParameterValues("attId");
                        logger.log(Level.INFO,"file attachments : "+attachments);
                        ArrayList <Long> attIdsList = new ArrayList();
                        for(int i=0;i<attachments.length;i++){
                            attIdsList.add(Long.valueOf(attachments[i]));
                        }
                        String reqPath = "cis/" + ciId.toString() + "/attachments";
                        AttachmentUtil.getInstance().associateAttachments(reqPath,attIdsList);
                    }

                    Vector ciInfo = new Vector();
                    if (ciTypeId != null) {
                        ciInfo = CMDBUtil.getInstance().getCITypeAttributes(new Long(ciTypeId.longValue()), request);
                    }
                    String othermapto = (String) DBUtilities.getInstance().getResultObject("CIType", new Criteria(Column.getColumn("CIType", "TYPEID"), ciTypeId, 0), "OTHERMAPTO");
                    boolean addSite = (othermapto == null || !othermapto.equals("Software Installation"));
                    if (othermapto != null && othermapto.equals("Software Installation")) {
                        logger.log(Level.INFO, "Forwarding SW Instalation Def Page: {0}", new Object[]{ciTypeID});
                        request.setAttribute("isSWIns", "true");
                        Hashtable swList = AssetUtil.getInstance().getAllManagedSW(new Long(ciTypeID));
                        HashMap swList1 = ServiceDeskUtil.getInstance().getSortedHash(swList);
                        request.setAttribute("swList", swList1);
                        Hashtable swmanfList = new SoftwareUtil().getSWManufacturerListForCI();
                        request.setAttribute("swmanfList", swmanfList);
                        Hashtable wsList = AssetUtil.getInstance().getAllWorkstation(null);
                        HashMap wsList1 = ServiceDeskUtil.getInstance().getSortedHash(wsList);
                        request.setAttribute("wsList", wsList1);
                    }
                    updateAdditionalAttributes(request, ciInfo, addSite, othermapto);
                    if (ciInfo.size() > 0) {
                        request.setAttribute("CIInfoProp", ciInfo);
                    }
                    ActionForward af = mapping.findForward("showCIForm");
                    String path = af.getPath();
                    path = path + "?ciTypeId=" + ciTypeId;
                    request.setAttribute("operation_success", bnd.getString("ae.cmdb.manualaddition.successMSG"));
                    af = new ActionForward(path);
                    return (af);
                }
            } else if (update != null && !update.equals("")) {
                // Update: the same attribute collection as save, but the form's CI id names an
                // existing CI.
                HashMap ciDetailsHash = CMDBUtil.getInstance().getCIAttributeValuesAsHashMap(request);
                ciForm.setAllCIDataHash(ciDetailsHash);
                String ciIdString = ciForm.getCiId();
                // Restricted non-admins may only update CIs they are allowed to see. The CI id is
                // parsed without a null check, so a missing id throws.
                if (!ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin")) {
                    if (ServiceDeskUtil.getInstance().isRestrictedAccess()) {
                        boolean isUserAllowedToViewAsset = CMDBUtil.getInstance().isUserAllowedForCI(ServiceDeskUtil.getInstance().getUserId(), new Long(ciIdString));
                        if (!isUserAllowedToViewAsset) {
                            return mapping.findForward("AuthError");
                        }
                    }
                }
                DataObject ciDo = null;
                try {
                    // updateCIDetails failures use the same error-code mapping as the add paths
                    // and leave ciDo null, which re-renders the form.
                    ciDo = CMDBUtil.getInstance().updateCIDetails(ciForm);
                } catch (DataAccessException dae) {
                    Hashtable ht = new Hashtable();

                    String msg_1 = bnd.getString("ae.cmdb.relationshipmap.quickrelationships.uniqueKeyError");
                    ht.put("ER_DUP_ENTRY", msg_1);

                    String msg_2 = bnd.getString("sdp.inventory.CIDefAction.noRefObject");
                    ht.put("ER_NO_REFERENCED_ROW", msg_2);

                    String msg_3 = bnd.getString("sdp.api.errormessage.mandatory.isempty");
                    ht.put("ER_BAD_NULL_ERROR", msg_3);

                    String msg_4 = bnd.getString("sdp.inventory.CIDefAction.dbException");
                    ht.put("Default_Message", msg_4);

                    AssetUtil.handleException(dae.getErrorCode(), request, ht);
                } catch (Exception ex) {
                    String message = bnd.getString("sdp.inventory.CIDefAction.dbException");
                    ServiceDeskUtil.addFailureMessage(request, message, true);
                }
                if (ciDo == null) {
                    String ciTypeId = ciForm.getCiTypeId();
                    Vector ciInfo = new Vector();
                    if (ciTypeId != null) {
                        ciInfo = CMDBUtil.getInstance().getCITypeAttributes(new Long(ciTypeId), request);
                    }
                    String othermapto = (String) DBUtilities.getInstance().getResultObject("CIType", new Criteria(Column.getColumn("CIType", "TYPEID"), ciTypeId, 0), "OTHERMAPTO");
                    boolean addSite = (othermapto == null || !othermapto.equals("Software Installation"));
                    if (othermapto != null && othermapto.equals("Software Installation")) {
                        logger.log(Level.INFO, "Forwarding SW Instalation Def Page: {0}", new Object[]{ciTypeID});
                        request.setAttribute("isSWIns", "true");
                        Hashtable swList = AssetUtil.getInstance().getAllManagedSW(new Long(ciTypeID));
                        HashMap swList1 = ServiceDeskUtil.getInstance().getSortedHash(swList);
                        request.setAttribute("swList", swList1);
                        Hashtable swmanfList = new SoftwareUtil().getSWManufacturerListForCI();
                        request.setAttribute("swmanfList", swmanfList);
                        Hashtable wsList = AssetUtil.getInstance().getAllWorkstation(null);
                        HashMap wsList1 = ServiceDeskUtil.getInstance().getSortedHash(wsList);
                        request.setAttribute("wsList", wsList1);
                    }
                    updateAdditionalAttributes(request, ciInfo, addSite, othermapto);
                    if (ciInfo.size() > 0) {
                        request.setAttribute("CIInfoProp", ciInfo);
                    }
                    ActionForward af = mapping.findForward("showCIForm");
                    String path = af.getPath();
                    path = path + "?ciTypeId=" + ciTypeId;
                    af = new ActionForward(path);
                    return (af);
                }
                if (ciDo.containsTable("CI")) {
                    Row ciRow = ciDo.getFirstRow("CI");
                    Long ciId = (Long) ciRow.get("CIID");
                    //STORE Attachments
                    if (request.getParameter("attId") != null) {
                        String[] attachments = request.getParameterValues("attId");
                        logger.log(Level.INFO,"file attachments : "+attachments);
                        ArrayList <Long> attIdsList = new ArrayList();
                        for(int i=0;i<attachments.length;i++){
                            attIdsList.add(Long.valueOf(attachments[i]));
                        }
                        String reqPath = "cis/" + ciId.toString() + "/attachments";
                        AttachmentUtil.getInstance().associateAttachments(reqPath,attIdsList);
                    }


                    // A successful update goes to the CI's details page with a plain forward; only
                    // the save branch redirects.
                    ActionForward af = mapping.findForward("CI Info");
                    String path = af.getPath();
                    path = path + "?ciId=" + ciId;
                    af = new ActionForward(path);
                    return (af);
                }
            } else if (updateAndAddNew != null && !updateAndAddNew.equals("")) {

                // Update-and-add-new applies the same access rule and update as update, then
                // prepares a blank form for the CI's type.
                HashMap ciDetailsHash = CMDBUtil.getInstance().getCIAttributeValuesAsHashMap(request);
                ciForm.setAllCIDataHash(ciDetailsHash);
                String ciIdString = ciForm.getCiId();
                if (!ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin")) {
                    if (ServiceDeskUtil.getInstance().isRestrictedAccess()) {
                        boolean isUserAllowedToViewAsset = CMDBUtil.getInstance().isUserAllowedForCI(ServiceDeskUtil.getInstance().getUserId(), new Long(ciIdString));
                        if (!isUserAllowedToViewAsset) {
                            return mapping.findForward("AuthError");
                        }
                    }
                }
                DataObject ciDo = null;
                try {
                    ciDo = CMDBUtil.getInstance().updateCIDetails(ciForm);
                } catch (DataAccessException dae) {
                    Hashtable ht = new Hashtable();

                    String msg_1 = bnd.getString("ae.cmdb.relationshipmap.quickrelationships.uniqueKeyError");
                    ht.put("ER_DUP_ENTRY", msg_1);

                    String msg_2 = bnd.getString("sdp.inventory.CIDefAction.noRefObject");
                    ht.put("ER_NO_REFERENCED_ROW", msg_2);

                    String msg_3 = bnd.getString("sdp.api.errormessage.mandatory.isempty");
                    ht.put("ER_BAD_NULL_ERROR", msg_3);

                    String msg_4 = bnd.getString("sdp.inventory.CIDefAction.dbException");
                    ht.put("Default_Message", msg_4);

                    AssetUtil.handleException(dae.getErrorCode(), request, ht);
                } catch (Exception ex) {
                    String message = bnd.getString("sdp.inventory.CIDefAction.dbException");
                    ServiceDeskUtil.addFailureMessage(request, message, true);
                }
                if (ciDo == null) {
                    String ciTypeId = ciForm.getCiTypeId();
                    Vector ciInfo = new Vector();
                    if (ciTypeId != null) {
                        ciInfo = CMDBUtil.getInstance().getCITypeAttributes(new Long(ciTypeId), request);
                    }
                    String othermapto = (String) DBUtilities.getInstance().getResultObject("CIType", new Criteria(Column.getColumn("CIType", "TYPEID"), ciTypeId, 0), "OTHERMAPTO");
                    boolean addSite = (othermapto == null || !othermapto.equals("Software Installation"));
                    if (othermapto != null && othermapto.equals("Software Installation")) {
                        logger.log(Level.INFO, "Forwarding SW Instalation Def Page: {0}", new Object[]{ciTypeID});
                        request.setAttribute("isSWIns", "true");
                        Hashtable swList = AssetUtil.getInstance().getAllManagedSW(new Long(ciTypeID));
                        HashMap swList1 = ServiceDeskUtil.getInstance().getSortedHash(swList);
                        request.setAttribute("swList", swList1);
                        Hashtable swmanfList = new SoftwareUtil().getSWManufacturerListForCI();
                        request.setAttribute("swmanfList", swmanfList);
                        Hashtable wsList = AssetUtil.getInstance().getAllWorkstation(null);
                        HashMap wsList1 = ServiceDeskUtil.getInstance().getSortedHash(wsList);
                        request.setAttribute("wsList", wsList1);
                    }
                    updateAdditionalAttributes(request, ciInfo, addSite, othermapto);
                    if (ciInfo.size() > 0) {
                        request.setAttribute("CIInfoProp", ciInfo);
                    }
                    ActionForward af = mapping.findForward("showCIForm");
                    String path = af.getPath();
                    path = path + "?ciTypeId=" + ciTypeId;
                    af = new ActionForward(path);
                    return (af);
                }
                if (ciDo.containsTable("CI")) {
                    Row ciRow = ciDo.getFirstRow("CI");
                    Long ciId = (Long) ciRow.get("CIID");
                    Long ciTypeId = (Long) ciRow.get("CITYPEID");

                    // Attachments marked for removal are deleted only when isValidAttachment
                    // confirms that they belong to this CI, so ids naming another CI's files are
                    // skipped.
                    String[] toBeDeleted = request.getParameterValues("toBeDeleted");
                    if (toBeDeleted != null) {
                        for (int cn = 0; cn < toBeDeleted.length; cn++) {
                            String attId = toBeDeleted[cn];
                            if (CMDBUtil.getInstance().isValidAttachment(ciId, new Long(attId))) {
                                AttachmentUtil.getInstance().deleteAttachments(new Long(attId));
                            }
                        }
                    }
                    //STORE Attachments
                    if (request.getParameter("attId") != null) {
                        String[] attachments = request.getParameterValues("attId");
                        logger.log(Level.INFO,"file attachments : " + attachments);
                        ArrayList<Long> attIdsList = new ArrayList();
                        for(int i=0;i<attachments.length;i++){
                            attIdsList.add(Long.valueOf(attachments[i]));
                        }
                        String reqPath = "cis/" + ciId.toString() + "/attachments";
                        AttachmentUtil.getInstance().associateAttachments(reqPath,attIdsList);
                    }


                    Vector ciInfo = new Vector();
                    if (ciTypeId != null) {
                        ciInfo = CMDBUtil.getInstance().getCITypeAttributes(new Long(ciTypeId.longValue()), request);
                    }
                    String othermapto = (String) DBUtilities.getInstance().getResultObject("CIType", new Criteria(Column.getColumn("CIType", "TYPEID"), ciTypeId, 0), "OTHERMAPTO");
                    boolean addSite = (othermapto == null || !othermapto.equals("Software Installation"));
                    if (othermapto != null && othermapto.equals("Software Installation")) {
                        logger.log(Level.INFO, "Forwarding SW Instalation Def Page: {0}", new Object[]{ciTypeID});
                        request.setAttribute("isSWIns", "true");
                        Hashtable swList = AssetUtil.getInstance().getAllManagedSW(new Long(ciTypeID));
                        HashMap swList1 = ServiceDeskUtil.getInstance().getSortedHash(swList);
                        request.setAttribute("swList", swList1);
                        Hashtable swmanfList = new SoftwareUtil().getSWManufacturerListForCI();
                        request.setAttribute("swmanfList", swmanfList);
                        Hashtable wsList = AssetUtil.getInstance().getAllWorkstation(null);
                        HashMap wsList1 = ServiceDeskUtil.getInstance().getSortedHash(wsList);
                        request.setAttribute("wsList", wsList1);
                    }
                    updateAdditionalAttributes(request, ciInfo, addSite, othermapto);
                    if (ciInfo.size() > 0) {
                        request.setAttribute("CIInfoProp", ciInfo);
                    }
                    // ciId is cleared on the request and sent as the literal "null" in the path,
                    // so the next submit from the form is treated as a new CI rather than an edit
                    // of this one.
                    request.setAttribute("ciId", null);
                    ActionForward af = mapping.findForward("showCIForm");
                    String path = af.getPath();
                    path = path + "?ciId=null&ciTypeId=" + ciTypeId;
                    af = new ActionForward(path);
                    return (af);
                }
            } else if (cancel != null && !cancel.equals("")) {
                // Cancel goes back to the CI list when CMDB is enabled, otherwise to the asset
                // component form.
                if (CMDBUtil.getInstance().isCMDBEnabled(request)) {
                    return mapping.findForward("showListView");
                } else {
                    return mapping.findForward("showAssetComponentForm");
                }
            }
        } else if (mode != null && mode.equals("edit")) {
            // Edit parses ciId before the restricted-access check; the gate already required this
            // parameter for GET requests.
            String ciIdStr = request.getParameter("ciId");
            Long ciId = new Long(ciIdStr);
            if (!ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin")) {
                if (ServiceDeskUtil.getInstance().isRestrictedAccess()) {
                    if (ciIdStr != null && !"null".equals(ciIdStr) && !"".equals(ciIdStr)) {
                        boolean isUserAllowedToViewAsset = CMDBUtil.getInstance().isUserAllowedForCI(ServiceDeskUtil.getInstance().getUserId(), new Long(ciIdStr));
                        if (!isUserAllowedToViewAsset) {
                            return mapping.findForward("AuthError");
                        }
                    }
                }
            }
            // Edit works from the CI's stored type, which replaces any type id from the request
            // for the forwards below.
            Long ciTypeId = CMDBUtil.getInstance().getCITypeId(ciId);
            ciTypeID = ciTypeId.toString();
            DataObject ciTypesDo = CMDBUtil.getInstance().getAllCITypes();
            // OTHERMAPTO is read from the DataObject of all CI types, not from a single-row query
            // as in the other branches.
            String othermapto = (String) ciTypesDo.getValue("CIType", "OTHERMAPTO", new Criteria(Column.getColumn("CIType", "TYPEID"), ciTypeId, 0));
            String ciTypeName = CMDBUtil.getInstance().getCIType(ciTypeId);
            request.setAttribute("ciTypeName", ciTypeName);
            // Unlike the add paths, the attribute vectors arrive with this CI's current values
            // filled in before the extra rows are added.
            Vector ciInfo = CMDBUtil.getInstance().getCITypeAttributesWithValues(ciTypeId, request, ciId);
            boolean addSite = (othermapto == null || !othermapto.equals("Software Installation"));
            updateAdditionalAttributes(request, ciInfo, addSite, othermapto);

            // All InstanceAttributes rows for this CI are loaded and exposed as CIInstanceAttrDO
            // for the edit form.
            SelectQueryImpl sqImpl = new SelectQueryImpl(new Table("InstanceAttributes"));
            sqImpl.addSelectColumn(Column.getColumn("InstanceAttributes", "*"));
            Criteria c = new Criteria(Column.getColumn("InstanceAttributes", "CIID"), ciId, 0);
            sqImpl.setCriteria(c);
            DataObject CIInstanceAttrDO = DataAccessUtil.getInstance().get(sqImpl);
            request.setAttribute("CIInstanceAttrDO", CIInstanceAttrDO);

            request.setAttribute("CIInfoProp", ciInfo);
            // IT Service and groups CIs are edited in the admin forms, addressed by the service id
            // or queue id linked to the CI.
            if (othermapto != null && othermapto.equals("IT Service")) {
                Long serviceID = (Long) DBUtilities.getInstance().getResultObject("ServiceDefinition", new Criteria(Column.getColumn("ServiceDefinition", "CIID"), ciId, 0), "SERVICEID");
                ActionForward af = mapping.findForward("showAdminCIForms");
                String path = af.getPath();
                path = path + "?ciTypeId=" + ciTypeID + "&forwardTo=service&mode=edit&editForm=true&COMMONID=" + serviceID;
                af = new ActionForward(path);
                return (af);
            } else if (othermapto != null && othermapto.equals("groups")) {
                Long qID = (Long) DBUtilities.getInstance().getResultObject("QueueDefinition", new Criteria(Column.getColumn("QueueDefinition", "CIID"), ciId, 0), "QUEUEID");
                ActionForward af = mapping.findForward("showAdminCIForms");
                String path = af.getPath();
                path = path + "?ciTypeId=" + ciTypeID + "&forwardTo=queues&modename=editCI&editForm=true&qID=" + qID;
                // fromTab is passed on only to the queue form, so it can keep the tab the user
                // came from.
                if (fromTab != null) {
                    path = path + "&fromTab=" + fromTab;
                }
                af = new ActionForward(path);
                return (af);
            } else {
                // A CI whose parent chain includes the Software CI type is edited as a software
                // installation and gets the same software, manufacturer and workstation lists as
                // the add form.
                Long swInsCITypeId = CMDBUtil.getInstance().getCITypeId(CMDBUtil.getInstance().getEditedCIType("Software"));
                Vector parentCITypeIDVec = CMDBUtil.getInstance().getParentCITypeIds(ciTypeId, null);

                if (parentCITypeIDVec.contains(swInsCITypeId)) {
                    logger.log(Level.INFO, "Forwarding SW Instalation Def Page: {0}", new Object[]{swInsCITypeId});
                    request.setAttribute("isSWIns", "true");
                    Hashtable swList = AssetUtil.getInstance().getAllManagedSW(ciTypeId);
                    HashMap swList1 = ServiceDeskUtil.getInstance().getSortedHash(swList);
                    request.setAttribute("swList", swList1);
                    Hashtable swmanfList = new SoftwareUtil().getSWManufacturerListForCI();
                    request.setAttribute("swmanfList", swmanfList);
                    Hashtable wsList = AssetUtil.getInstance().getAllWorkstation(null);
                    HashMap wsList1 = ServiceDeskUtil.getInstance().getSortedHash(wsList);
                    request.setAttribute("wsList", wsList1);
                }
                ActionForward af = mapping.findForward("showCIForm");
                String path = af.getPath();
                path = path + "?ciTypeId=" + ciTypeId;
                af = new ActionForward(path);
                return (af);
            }
        }

        // Reached by modes that do not return above, such as an addCI submit with no button, a
        // save that produced no CI table, or an unhandled OTHERMAPTO value.
        if (CMDBUtil.getInstance().isCMDBEnabled(request)) {
            return mapping.findForward("showListView");
        } else {
            return mapping.findForward("showAssetComponentForm");
        }
    }

    /**
     * Used only by the searchWSForSWIns lookup; queries SoftwareInfo for a row that ties the given
     * software to the given workstation.
     */
    private boolean isWorkstationAssociatedToSoftware(Long wsID, Long swID) throws Exception {

        boolean isAssociated = false;
        // Both conditions must hold, so a row for the same software on another workstation does
        // not count.
        Criteria cri = new Criteria(Column.getColumn("SoftwareInfo", "SOFTWAREID"), (Object) swID, 0);
        cri = cri.and(Column.getColumn("SoftwareInfo", "WORKSTATIONID"), (Object) wsID, 0);

        SelectQuery sql = new SelectQueryImpl(new Table("SoftwareInfo"));
        sql.addSelectColumn(Column.getColumn("SoftwareInfo", "SOFTWAREINFOID"));
        sql.addSelectColumn(Column.getColumn("SoftwareInfo", "SOFTWAREID"));
        sql.addSelectColumn(Column.getColumn("SoftwareInfo", "WORKSTATIONID"));
        sql.setCriteria(cri);

        DataObject swDO = DataAccessUtil.getInstance().get(sql);

        // The result is true only when the returned DataObject contains the SoftwareInfo table,
        // which the code takes as proof that a matching row exists.
        if (swDO.containsTable("SoftwareInfo")) {
            isAssociated = true;
        }

        return isAssociated;
    }

    /**
     * Adds the standard CI fields to the attribute description in ciInfo, in place, so the form
     * renders them like ordinary attributes. Callers pass addSite false exactly when othermapto is
     * Software Installation.
     */
    protected void updateAdditionalAttributes(HttpServletRequest request, Vector ciInfo, boolean addSite, String othermapto) throws Exception {
        SDResourceBundle bnd = new SDResourceBundle(request);
        // ciInfo must hold at least one element, whose first entry is a vector of parallel
        // vectors: positions 0 to 5 and 7 and 12 are per-field lists, and position 6 is the
        // pick-list map. An empty ciInfo makes get(0) throw.
        Vector ciInfoProp = (Vector) ciInfo.get(0);
        Vector nameVec = (Vector) ciInfoProp.get(0);
        Vector typeVec = (Vector) ciInfoProp.get(1);
        Vector fieldTypeVec = (Vector) ciInfoProp.get(2);
        Vector srcMapIdVec = (Vector) ciInfoProp.get(3);
        Vector operatorVec = (Vector) ciInfoProp.get(4);
        Vector defValueVec = (Vector) ciInfoProp.get(5);
        // Every row added below is added to all eight parallel vectors at the same index, so the
        // same position in each vector keeps describing the same field.
        Vector isAttachmentVec = (Vector) ciInfoProp.get(7);
        Vector titleVec = (Vector) ciInfoProp.get(12);

        // A name row goes first unless the CI is a software installation. Its default comes from
        // the ciName request attribute, or is empty when that attribute is absent.
        if (othermapto == null || !othermapto.equals("Software Installation")) {
            nameVec.add(0, bnd.getString("sdp.common.name"));
            typeVec.add(0, "String");
            fieldTypeVec.add(0, "single-line");
            srcMapIdVec.add(0, "ciName");
            operatorVec.add(0, "");
            defValueVec.add(0, (request.getAttribute("ciName") == null) ? "" : request.getAttribute("ciName"));
            titleVec.add(0, "");
            isAttachmentVec.add(0, false);
        }
        // The description row is always appended last as a multi-line field, so it ends up after
        // every type-specific attribute.
        nameVec.add(nameVec.size(), bnd.getString("sdp.requests.common.desc"));
        typeVec.add(typeVec.size(), "String");
        fieldTypeVec.add(fieldTypeVec.size(), "multi-line");
        srcMapIdVec.add(srcMapIdVec.size(), "ciDescription");
        operatorVec.add(operatorVec.size(), "");
        defValueVec.add(defValueVec.size(), (request.getAttribute("ciDescription") == null) ? "" : request.getAttribute("ciDescription"));
        titleVec.add(titleVec.size(), "");
        isAttachmentVec.add(isAttachmentVec.size(), false);
        // The site row is inserted at index 1, after the name row. For attributes [A, B], the
        // order becomes [Name, A, B, Desc], then [Name, Site, A, B, Desc].
        if (addSite) {
            Map pickListValues = (Map) ciInfoProp.get(6);
            // The site pick-list is keyed by the localised site label and holds only the logged-in
            // user's sites, so the site field lists only sites the user belongs to.
            pickListValues.put(bnd.getString("sdp.requests.common.site"), ServiceDeskUtil.getInstance().getUserSites(ServiceDeskUtil.getInstance().getLoggedInUserID(request)));
            nameVec.add(1, bnd.getString("sdp.requests.common.site"));
            typeVec.add(1, "String");
            fieldTypeVec.add(1, "pick-list");
            srcMapIdVec.add(1, "ciSite");
            operatorVec.add(1, "");
            // The site default uses toString on the ciSite attribute, so non-string values still
            // become a string; an absent attribute gives an empty default.
            defValueVec.add(1, (request.getAttribute("ciSite") == null) ? "" : request.getAttribute("ciSite").toString());
            titleVec.add(1, "");
            isAttachmentVec.add(1, false);
        }
    }
}
