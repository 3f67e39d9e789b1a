/*
 * Handles the admin screens for support groups, each kept as a QueueDefinition row tied to a CI,
 * with technicians, escalation notices and group e-mail addresses. execute first checks the
 * caller's role, then builds the CI attribute metadata and technician lists that the form pages
 * read from request attributes. After that it runs whichever action the request asks for: a form
 * add or save through CMDBUtil, or one of the AJAX modes that write an XML or JSON reply and
 * return null. The private helpers build DataObjects of QueueDefinition, QueueEscalation,
 * EscalateToMediator, EscalateToN, Queue_Technician and Queue_Email rows and persist them inside a
 * user transaction. When a group belongs to the default site, the helpers then copy or update the
 * matching groups in the sites that refer to the default settings.
 */
package com.adventnet.servicedesk.setup.action;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.ServiceDeskException;
import com.adventnet.servicedesk.action.CommonAction;
import com.adventnet.servicedesk.cmdb.util.CMDBUtil;
import com.adventnet.servicedesk.common.StringUtil;
import com.adventnet.servicedesk.orgroles.util.RoleUtils;
import com.adventnet.servicedesk.setup.form.QueueDefForm;
import com.adventnet.servicedesk.setup.util.AdminOperationalUtil;
import com.adventnet.servicedesk.util.AeSdpBridgeInterface;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.security.XSSEncoder;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.io.PrintWriter;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Main class for managing the Queues, deletion, updation and retriving operations takes place in this server side class.
 */
public class QueueDefAction extends CommonAction {

    /**
     * Shared by every method here; most messages are at FINE, so they only show when that level is
     * enabled for this class.
     */
    private static Logger logger = Logger.getLogger(QueueDefAction.class.getName());

    /**
     * Entry point for every support-group request. The order of steps is fixed: access check,
     * request and form setup, the add-button branch, the save-button branch, editCI loading, then
     * the mode dispatch. Modes that write their own XML or JSON reply return null so the framework
     * renders nothing further. Every other path ends in the forward chosen at the bottom, which
     * depends on whether the CMDB tab was picked. The add and save branches can also return early
     * with a redirect or a forward.
     */
    @Override
    public ActionForward execute(ActionMapping mapping, ActionForm form,
            HttpServletRequest request, HttpServletResponse response)
            throws Exception {
        // Holds the configuration ids a site admin is allowed to change. The test below looks for
        // id 4, the same id passed to getSiteConfigSetting and getCopyDefaultSettingsSites later
        // in this method.
        HashSet permittedConfigs = ServiceDeskUtil.getInstance().getSiteAdminPermittedSettings();
        // SDAdmin users always pass. SDSiteAdmin users pass only when configuration 4 is in their
        // permitted set. Anyone else gets the AuthError forward before any data is read. The empty
        // first branch lets permitted users fall through to the rest of the method.
        if (request.isUserInRole("SDAdmin") || (request.isUserInRole("SDSiteAdmin") && permittedConfigs.contains(4))) {
        } else {
            return mapping.findForward("AuthError");
        }
        // Any exception from the base action is printed and swallowed, so processing carries on
        // even if the common setup fails.
        try {
            super.execute(mapping, form, request, response);
        } catch (Exception e) {
            e.printStackTrace();
        }
        logger.log(Level.FINE, "Inside QueueDefAction ......... ");
        Boolean isCMDBTab = Boolean.FALSE;
        // An explicit fromTab parameter wins. Without it, the tab last stored for this user is
        // used.
        String tab = request.getParameter("fromTab");
        if (tab == null) {
            tab = ServiceDeskUtil.getInstance().getUserTabMapValue();
        }
        // The request is treated as coming from the CMDB tab unless it names the Admin tab, and
        // then only in an asset build or when the license type is not Standard. isCMDBTab later
        // decides the final forward.
        if (!"Admin".equals(tab) && (ServiceDeskUtil.getInstance().isAssetBuild() || !"Standard".equalsIgnoreCase(ServiceDeskUtil.getInstance().getLicenseType()))) {
            request.setAttribute("tabName", ResourcesUtil.getInstance().getResourceBundle(request).getString("ae.cmdb").trim());
            isCMDBTab = Boolean.TRUE;
        } else {
            // Records Admin as this user's current tab in the static userTabMap, keyed by
            // logged-in user id, so a later request without fromTab reads it back at the lookup
            // above.
            ServiceDeskUtil.userTabMap.put(ServiceDeskUtil.getInstance().getLoggedInUserID(request), "Admin");
            request.setAttribute("tabName", "Admin");
        }
        QueueDefForm userForm = (QueueDefForm) form;
        logger.log(Level.FINE, "userForm.getAddButton()++" + userForm.getAddButton());
        String divToShow = "listView";
        String message = null, status = null;
        // id normally names a support group. In GetTechniciansForSite mode it names a site
        // instead. A qID parameter, read further down, replaces it.
        String id = request.getParameter("id");
        // The "modename" parameter takes precedence over "mode".
        String mode = request.getParameter("modename");
        if (mode == null) {
            mode = request.getParameter("mode");
        }
        String ciTypeId = request.getParameter("ciTypeId");
        if (ciTypeId == null) {
            ciTypeId = (String) request.getAttribute("ciTypeId");
        }
        // When editing an existing group, the CI type comes from the group's own CI and overrides
        // any ciTypeId the request carried. The id must parse as a Long here.
        if (id != null && !id.equals("null") && mode.equals("edit")) {
            Long ciId = CMDBUtil.getInstance().getCIIDForSupportGroup(new Long(id));
            Long ciTypeIdL = CMDBUtil.getInstance().getCITypeId(ciId);
            ciTypeId = ciTypeIdL.toString();
        }
        // If the CI type is still unknown, it falls back to the CI type of the edited type named
        // "Support Group". After this step ciTypeId is a numeric string.
        if (ciTypeId == null || ciTypeId.equals("null")) {
            Long ciTypeIdL = CMDBUtil.getInstance().getCITypeId(CMDBUtil.getInstance().getEditedCIType("Support Group"));
            ciTypeId = ciTypeIdL.toString();
        }
        logger.log(Level.FINE, "ciTypeIdL" + ciTypeId);
        if (ciTypeId != null && !ciTypeId.equals("null")) {
            // Exposed for the JSP and for the editCI path, which reads ciTypeId from the request
            // again.
            request.setAttribute("ciTypeId", ciTypeId);
            Vector ciInfo = new Vector();

            // qID replaces id for the rest of the method. That covers the editCI loading and the
            // id used in rollback messages and the "ID" attribute.
            String qID = request.getParameter("qID");
            if (qID != null) {
                id = qID;
            }
            // For editCI, this loads every InstanceAttributes row of the group's CI so the page
            // can show the stored attribute values. The block after it sets the same attribute
            // again for edit and editCI.
            if (mode != null && mode.equals("editCI") && qID != null) {

                Long ciId = CMDBUtil.getInstance().getCIIDForSupportGroup(new Long(qID));
                SelectQueryImpl sqImpl = new SelectQueryImpl(new Table("InstanceAttributes"));
                sqImpl.addSelectColumn(Column.getColumn("InstanceAttributes", "*"));
                Criteria c = new Criteria(Column.getColumn("InstanceAttributes", "CIID"), ciId, 0);
                sqImpl.setCriteria(c);
                DataObject CIInstanceAttrDO = DataAccessUtil.getInstance().get(sqImpl);
                request.setAttribute("CIInstanceAttrDO", CIInstanceAttrDO);
            }

            // Existing groups, in edit or editCI mode, get attribute metadata filled with the CI's
            // current values. Any other request gets the bare attribute metadata of the CI type.
            if (id != null && mode != null && (mode.equals("edit") || mode.equals("editCI"))) {

                Long ciId = CMDBUtil.getInstance().getCIIDForSupportGroup(new Long(id));
                ciInfo = CMDBUtil.getInstance().getCITypeAttributesWithValues(new Long(ciTypeId), request, ciId);

                SelectQueryImpl sqImpl = new SelectQueryImpl(new Table("InstanceAttributes"));
                sqImpl.addSelectColumn(Column.getColumn("InstanceAttributes", "*"));
                Criteria c = new Criteria(Column.getColumn("InstanceAttributes", "CIID"), ciId, 0);
                sqImpl.setCriteria(c);
                DataObject CIInstanceAttrDO = DataAccessUtil.getInstance().get(sqImpl);
                request.setAttribute("CIInstanceAttrDO", CIInstanceAttrDO);
            } else {
                ciInfo = CMDBUtil.getInstance().getCITypeAttributes(new Long(ciTypeId), request);
            }

            SDResourceBundle bnd = new SDResourceBundle(request); //No I18N

            // The first element of ciInfo is a vector of parallel columns: 0 names, 1 data types,
            // 2 field types, 3 source-map ids, 4 operators, 5 default values, 6 a pick-list map
            // and 12 titles. Every column must get an entry at the same position, or the form's
            // fields go out of line.
            Vector ciInfoProp = (Vector) ciInfo.get(0);
            Vector nameVec = (Vector) ciInfoProp.get(0);
            // Name goes first and Description last in every column. For type attributes [A, B] the
            // names become [Name, A, B, Description]. Once Site is added below they become [Name,
            // Site, A, B, Description].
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
            // Default values come from request attributes that an earlier failed submit may have
            // left. Without them, empty strings are used, so each column keeps one entry per
            // field.
            defValueVec.add(0, request.getAttribute("ciName") == null ? "" : request.getAttribute("ciName"));
            defValueVec.add(defValueVec.size(), request.getAttribute("ciDescription") == null ? "" : request.getAttribute("ciDescription"));
            Vector titleVec = (Vector) ciInfoProp.get(12);
            titleVec.add(0, "");
            titleVec.add(titleVec.size(), "");
            Map pickListValues = (Map) ciInfoProp.get(6);
            // The Site pick list is keyed by the same localised label that is used as the field
            // name. Its values are the sites the logged-in user is mapped to.
            pickListValues.put(bnd.getString("sdp.requests.common.site"), ServiceDeskUtil.getInstance().getUserSites(ServiceDeskUtil.getInstance().getLoggedInUserID(request)));
            // Site is inserted at index 1 in every column, so it must come after the Name
            // insertion at index 0 and sits between Name and the type's own attributes.
            nameVec.add(1, bnd.getString("sdp.requests.common.site"));
            typeVec.add(1, "String");
            fieldTypeVec.add(1, "pick-list");
            srcMapIdVec.add(1, "ciSite");
            operatorVec.add(1, "");
            defValueVec.add(1, request.getAttribute("ciSite") == null ? "" : request.getAttribute("ciSite").toString());
            titleVec.add(1, "");

            // ciInfo has already been read at index 0, so it is non-empty by this point. The check
            // only decides whether to log and publish it.
            if (ciInfo.size() > 0) {
                logger.log(Level.FINE, "ciTypeIdL" + ciInfo);
                request.setAttribute("CIInfoProp", ciInfo);
            }
            // A missing siteId, or the literal "null", leaves siteValue null. That asks
            // getAllTechnician for the technicians without a site filter.
            String siteId = request.getParameter("siteId");
            Long siteValue = null;
            if (siteId != null && !siteId.equals("null")) {
                siteValue = new Long(siteId);
            }
            Hashtable techList = ServiceDeskUtil.getInstance().getAllTechnician(siteValue);
            Set techSet = techList.keySet();
            Iterator avaiTechItr = techSet.iterator();
            // Copying into a TreeMap orders the technicians by their Long id before they are
            // turned into the "avaiTechList" request list. An empty result publishes nothing.
            TreeMap avaitechList = new TreeMap();
            while (avaiTechItr.hasNext()) {
                Long avaiTechId = (Long) (avaiTechItr.next());
                avaitechList.put(avaiTechId, techList.get(avaiTechId));
            }
            if (avaitechList.size() > 0) {
                ServiceDeskUtil.getAsArrayList(avaitechList, request, "avaiTechList");
            }
            // The page label defaults to the localised default-settings text. It becomes the
            // site's name when a site was chosen.
            String siteName = bnd.getString("sdp.common.defaultsetting");
            if (siteValue != null) {
                siteName = ServiceDeskUtil.getInstance().getSiteName(siteValue);
            }
            request.setAttribute("siteName", siteName);
        }
        // Form add. addButton is non-null only when the add button was submitted with the form.
        if (userForm.getAddButton() != null) {
            // starts adding the data.
            try {
                // Adding changes data, so any request that is not a POST is turned away with
                // AuthError before anything is written.
                if (!"POST".equals(request.getMethod())) {
                    return mapping.findForward("AuthError");
                }

                logger.log(Level.FINE, "Addition Of QueueDefinition ++");
                // Collects the submitted CI attribute values so handleAddCI can store them with
                // the new CI.
                HashMap dataMap = CMDBUtil.getInstance().getCIAttributeValuesAsHashMap(request);
                userForm.setAllCIDataHash(dataMap);

                QueueDefForm queueFormForCI = (QueueDefForm) userForm;
                String siteid = queueFormForCI.getQueueSITEID();
                Long siteValue = null;
                if (siteid != null && !siteid.equals("null")) {
                    siteValue = new Long(siteid);
                }
                // Reads the chosen site's setting for configuration 4. A specific site whose
                // setting is "refer" takes the default site's groups, so adding a group there is
                // refused. The user is sent back to the CMDB support-group list with a failure
                // message.
                String siteSettingDetail = ServiceDeskUtil.getInstance().getSiteConfigSetting(siteValue, 4);
                if (siteValue != null && "refer".equals(siteSettingDetail)) {
                    message = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.api.errormessage.operation.notsupported"); //No I18N
                    ServiceDeskUtil.getInstance().addFailureMessage(request, message, false);
                    ActionForward af = mapping.findForward("addQueueUnderCMDB"); //No i18N
                    String path = af.getPath();
                    path = path + "?ciTypeId=" + ciTypeId + "&task=queues&forwardTo=queues"; //No i18N
                    af = new ActionForward(path);
                    return af;
                }

                DataObject dataDo = null;
                DataObject fullDo = null;
                // A concrete site id creates one CI and group for that site. An id that is null,
                // "-1", "null", blank or "undefined" is treated as the default site, and the group
                // is then also copied to every site that refers to the defaults.
                if (queueFormForCI.getQueueSITEID() != null && !queueFormForCI.getQueueSITEID().equals("-1") && !queueFormForCI.getQueueSITEID().equals("null") && !queueFormForCI.getQueueSITEID().trim().equals("") &&
                        !queueFormForCI.getQueueSITEID().trim().equals("undefined")) //No i18N
                {
                    userForm.setCiSite(queueFormForCI.getQueueSITEID());
                    dataDo = CMDBUtil.getInstance().handleAddCI(userForm);
                    dataDo = addQueueDetails(dataDo, userForm);
                    // Role associations need the new QUEUEID, so they are linked only when the
                    // returned object holds a QueueDefinition row.
                    if (dataDo.containsTable("QueueDefinition")) {
                        Row row = dataDo.getFirstRow("QueueDefinition");
                        Long queueID = (Long) row.getLong("QUEUEID");
                        associateUsersToGroupRoles(userForm, queueID);
                    }
                    if (dataDo != null) {
                        // fullDo gathers the rows of every group created by this request. It
                        // starts as a clone, so later merges do not alter dataDo.
                        fullDo = (DataObject) dataDo.clone();
                    }
                } else {

                    dataDo = CMDBUtil.getInstance().handleAddCI(userForm);
                    dataDo = addQueueDetails(dataDo, userForm);
                    if (dataDo.containsTable("QueueDefinition")) {
                        Row row = dataDo.getFirstRow("QueueDefinition");
                        Long queueID = (Long) row.getLong("QUEUEID");
                        associateUsersToGroupRoles(userForm, queueID);
                    }
                    if (dataDo != null) {
                        fullDo = (DataObject) dataDo.clone();
                    }

                    // These are the sites that copy the default settings of configuration 4. Each
                    // one gets its own CI and group built from the same form values.
                    ArrayList refSites = AdminOperationalUtil.getInstance().getCopyDefaultSettingsSites(new Integer(4));
                    for (int i = 0; i < refSites.size(); i++) {
                        // queueFormForCI, queueForm and userForm are one object under different
                        // casts. Setting the site here changes it for every later call, and after
                        // the loop the form holds the last referring site's id.
                        queueFormForCI.setCiSite(String.valueOf(refSites.get(i)));
                        // The two extra flags and addEmailInDB=false separate these copies from
                        // the default-site add above.
                        dataDo = CMDBUtil.getInstance().handleAddCI(queueFormForCI, true, false);
                        QueueDefForm queueForm = (QueueDefForm) userForm;
                        queueForm.setQueueSITEID(String.valueOf(refSites.get(i)));
                        dataDo = addQueueDetails(dataDo, queueForm, false);
                        if (dataDo.containsTable("QueueDefinition")) {
                            Row row = dataDo.getFirstRow("QueueDefinition");
                            Long queueID = (Long) row.getLong("QUEUEID");
                            associateUsersToGroupRoles(userForm, queueID);
                        }

                        // Each site's rows are merged into fullDo. If nothing was collected yet,
                        // the first non-null result is cloned in its place.
                        if (fullDo != null && dataDo != null) {
                            fullDo.merge(dataDo);
                        } else if (dataDo != null) {
                            fullDo = (DataObject) dataDo.clone();
                        }
                    }
                }

                // One system-log entry is written per add request, however many sites received a
                // copy.
                ServiceDeskUtil.getInstance().populateSystemLog("Admin", "Support Groups", "Support Group : " + queueFormForCI.getQueueName() + " is added by technician " + ServiceDeskUtil.getInstance().getLoggedInUserName(request), "", 2, 1); //No I18N
                ServiceDeskUtil.getInstance().addSuccessMessage(request, MessageFormat.format(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.common.add.success"), ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.requests.common.queue")));
                // With CMDB enabled, the user is redirected to the info page of the first CI in
                // the combined result, with the add-relationship form open. Otherwise the success
                // forward is used.
                if (fullDo.containsTable("CI") && CMDBUtil.getInstance().isCMDBEnabled(request)) {
                    Row ciRow = fullDo.getFirstRow("CI"); //No i18N
                    Long ciId = (Long) ciRow.get("CIID"); //No i18N
                    ActionForward af = mapping.findForward("CI Info"); //No i18N
                    String path = af.getPath();
                    path = path + "?showAddRelationshipForm=true&ciId=" + ciId; //No i18N
                    af = new ActionForward(path);
                    af.setRedirect(true);
                    return af;
                }
                return mapping.findForward("success");
            } catch (DataAccessException dae) {
                ServiceDeskUtil.getInstance().rollback("Exception while rolling back transaction, add new queue ."); //No I18N
                Hashtable ht = new Hashtable();
                String errFld = "sdp.requests.common.queue"; //No I18N
                String da = dae.toString();
                if (da.contains("Queue_Email")) { //No I18N
                    errFld = "sdp.requests.common.queuemail"; //No I18N
                }
                ht.put("ER_DUP_ENTRY", MessageFormat.format(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.common.failure.duplicate"), ResourcesUtil.getInstance().getResourceBundle(request).getString(errFld))); //No I18N
                ht.put("ER_NO_REFERENCED_ROW", MessageFormat.format(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.common.add.failure.noreference"), ResourcesUtil.getInstance().getResourceBundle(request).getString(errFld))); //No I18N
                ht.put("ER_BAD_NULL_ERROR", MessageFormat.format(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.common.add.failure.nullvalue"), ResourcesUtil.getInstance().getResourceBundle(request).getString(errFld))); //No I18N
                ht.put("Default_Message", MessageFormat.format(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.common.add.failure.defaulterror"), ResourcesUtil.getInstance().getResourceBundle(request).getString(errFld))); //No I18N
                ServiceDeskUtil.getInstance().handleException(dae.getErrorCode(), request, ht);
                logger.log(Level.SEVERE, "Exception while adding the queue details ", dae);
                message = "Exception while adding the department details " + dae.getMessage();
                // Error code -9999 gets the dedicated "queue name exists" message on top of the
                // one handleException chose.
                if (dae.getErrorCode() == -9999) {
                    message = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.queue.queuenameexists");
                    ServiceDeskUtil.getInstance().addFailureMessage(request, message, false);
                }
                // message and status are only written out by the AJAX modes, so on this form path
                // they just record the failure.
                status = "400";//No i18N
                logger.log(Level.FINE, "fail");
                // Without CMDB the success forward is returned straight away. With CMDB, control
                // falls through to the later checks and the final forward to the CMDB page.
                if (!CMDBUtil.getInstance().isCMDBEnabled(request)) {
                    return mapping.findForward("success");
                }
            } catch (Exception e) {
                ServiceDeskUtil.getInstance().rollback("Exception while rolling back transaction, add new queue ."); //No I18N
                ServiceDeskUtil.getInstance().addFailureMessage(request, MessageFormat.format(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.common.add.failure.defaulterror"), ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.requests.common.queue")), true);
                logger.log(Level.SEVERE, " Exception while adding the queue details : ", e);
                message = "Exception while adding the department details " + e.getMessage();
                status = "400";//No i18N
                logger.log(Level.FINE, "fail1");
            }
        }
        // Form save of an existing group. It uses the same site checks as add, then updates the
        // group through updateCIDetails.
        if (userForm.getSaveButton() != null) {
            // starts updating the data.
            try {
                logger.log(Level.FINE, "updation Of QueueDefinition ++");
                // The bridge is loaded by class name at run time. A missing class surfaces as an
                // exception in the generic catch below.
                AeSdpBridgeInterface sdpBridge = (AeSdpBridgeInterface) Class.forName("com.adventnet.servicedesk.utils.AeSdpBridgeImpl").newInstance();
                Hashtable oldUsersTable = null;
                // The technician list before the update is captured only in service-desk builds.
                // It is compared with the list after the update to adjust group chat membership.
                if (ServiceDeskUtil.getInstance().isServiceDeskBuild()) {
                    oldUsersTable = sdpBridge.getQueueTechnicians(userForm.getQueueID());
                }
                QueueDefForm queueFormForCI = (QueueDefForm) userForm;
                String siteid = queueFormForCI.getQueueSITEID();
                Long siteValue = null;
                if (siteid != null && !siteid.equals("null")) {
                    siteValue = new Long(siteid);
                }
                String siteSettingDetail = ServiceDeskUtil.getInstance().getSiteConfigSetting(siteValue, 4);
                if (siteValue != null && "refer".equals(siteSettingDetail)) {
                    message = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.api.errormessage.operation.notsupported"); //No I18N
                    ServiceDeskUtil.getInstance().addFailureMessage(request, message, false);
                    ActionForward af = mapping.findForward("addQueueUnderCMDB"); //No i18N
                    String path = af.getPath();
                    path = path + "?ciTypeId=" + ciTypeId + "&task=queues&forwardTo=queues"; //No i18N
                    af = new ActionForward(path);
                    return af;
                }

                HashMap dataMap = CMDBUtil.getInstance().getCIAttributeValuesAsHashMap(request);
                userForm.setAllCIDataHash(dataMap);

                // Saves the CI and the group from the form, then rewrites the role associations
                // for the group id held in the form. queueID must be a numeric string for
                // Long.valueOf.
                DataObject dataDo = CMDBUtil.getInstance().updateCIDetails(userForm, true);
                associateUsersToGroupRoles(userForm, Long.valueOf(userForm.getQueueID()));


                ServiceDeskUtil.getInstance().addSuccessMessage(request, MessageFormat.format(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.common.save.success"), ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.requests.common.queue")));
                ServiceDeskUtil.getInstance().populateSystemLog("Admin", "Support Groups", "Support Group : " + userForm.getQueueName() + " is updated by technician " + ServiceDeskUtil.getInstance().getLoggedInUserName(request), "", 2, 2); //No I18N
                // Old and new technician tables go to updateUsersForGroupChat together with the
                // acting user. A failure here still lands in the catch blocks below and rolls
                // back.
                if (ServiceDeskUtil.getInstance().isServiceDeskBuild()) {
                    Hashtable newUsersTable = sdpBridge.getQueueTechnicians(userForm.getQueueID());
                    sdpBridge.updateUsersForGroupChat(new Long(userForm.getQueueID()), ServiceDeskUtil.getInstance().getLoggedInUserID(request), oldUsersTable, newUsersTable);
                }
                // With CMDB enabled, the user is sent to the CI's info page. This forward is not
                // marked as a redirect, unlike the one after add.
                if (dataDo.containsTable("CI") && CMDBUtil.getInstance().isCMDBEnabled(request)) {
                    Row ciRow = dataDo.getFirstRow("CI");
                    Long ciId = (Long) ciRow.get("CIID");
                    ActionForward af = mapping.findForward("CI Info");
                    String path = af.getPath();
                    path = path + "?ciId=" + ciId;
                    af = new ActionForward(path);
                    return af;
                }
            } catch (ServiceDeskException sde) {
                // The rollback text includes the group id, which may be the qID override. The
                // localised messages are keyed by the error names that handleException looks up.
                ServiceDeskUtil.getInstance().rollback("Exception while rolling back transaction, updation of queue : " + id); //No i18N
                Hashtable ht = new Hashtable();
                ht.put("ER_NO_DATA_EXISTS", MessageFormat.format(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.common.failure.nodata"), ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.requests.common.queue"))); //No I18N
                ht.put("Default_Message", MessageFormat.format(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.common.save.failure.defaulterror"), ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.requests.common.queue"))); //No I18N
                ServiceDeskUtil.getInstance().handleException(sde.getErrorCode(), request, ht);
                logger.log(Level.SEVERE, "Exception while saving the queue.", sde);
                message = "sdp.admin.queue.updatefailuremessage";
                status = "400";//No i18N
                logger.log(Level.FINE, "fail");
            } catch (DataAccessException dae) {
                ServiceDeskUtil.getInstance().rollback("Exception while rolling back transaction, updation of queue : " + id); //No i18N
                Hashtable ht = new Hashtable();
                ht.put("ER_DUP_ENTRY", MessageFormat.format(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.common.failure.duplicate"), ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.requests.common.queue"))); //No I18N
                ht.put("ER_NO_REFERENCED_ROW", MessageFormat.format(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.common.save.failure.noreference"), ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.requests.common.queue"))); //No I18N
                ht.put("ER_BAD_NULL_ERROR", MessageFormat.format(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.common.save.failure.nullvalue"), ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.requests.common.queue"))); //No I18N
                ht.put("Default_Message", MessageFormat.format(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.common.save.failure.defaulterror"), ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.requests.common.queue"))); //No I18N
                ServiceDeskUtil.getInstance().handleException(dae.getErrorCode(), request, ht);
                logger.log(Level.SEVERE, "Exception while saving the queue details ", dae);
                // The "ID" attribute lets the page reopen the group that failed to save.
                request.setAttribute("ID", id);
                message = "sdp.admin.queue.updatefailuremessage";
                // The same -9999 code handled in the add branch shows the "queue name exists"
                // message here as well.
                if (dae.getErrorCode() == -9999) {
                    message = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.queue.queuenameexists");
                    ServiceDeskUtil.getInstance().addFailureMessage(request, message, false);
                }
                status = "400";//No i18N
                logger.log(Level.FINE, "fail");
            } catch (Exception e) {
                ServiceDeskUtil.getInstance().rollback("Exception while rolling back transaction, updation of queue : " + id); //No i18N
                ServiceDeskUtil.getInstance().addFailureMessage(request, MessageFormat.format(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.common.save.failure.defaulterror"), ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.requests.common.queue")), true);
                logger.log(Level.SEVERE, " Exception while saving the queue details : ", e);
                request.setAttribute("ID", id);
                message = "sdp.admin.queue.updatefailuremessage";
                status = "400";//No i18N
                logger.log(Level.FINE, "fail");
            }

        }
        // For editCI, the group's stored values are loaded into the form and the role associations
        // are published. id must hold a numeric group id, usually from qID.
        if (mode != null && mode.equals("editCI")) {
            logger.log(Level.FINE, "edit Of QueueDefinition ++");
            QueueDefForm frm = (QueueDefForm) userForm;
            setQInfoInForm(new Long(id), frm, request);
            getGroupDetails(new Long(id), ((QueueDefForm) userForm));
        }
        if (mode != null) {
            // AJAX lookup of the technicians of a site. Here id is a site id, and a missing id or
            // the literal "null" means no site filter. The reply is JSON of the form
            // {"TechniciansForSite":[{...}]} wrapping the sorted map. It is sent as text/html.
            if (mode.equals("GetTechniciansForSite")) {// getting all the techs of the given site id.
                try {
                    Hashtable siteTechs = null;
                    if (id != null && !id.equals("null")) {
                        siteTechs = ServiceDeskUtil.getInstance().getAllTechnician(new Long(id));
                    } else {
                        siteTechs = ServiceDeskUtil.getInstance().getAllTechnician(null);
                    }
                    response.setHeader("Content-Type", "text/html;charset=UTF-8"); //No I18N
                    response.setCharacterEncoding("UTF-8");
                    PrintWriter pout = response.getWriter();
                    JSONObject techJSON = new JSONObject();
                    String finalStr = techJSON.put("TechniciansForSite", new JSONArray().put(new JSONObject(ServiceDeskUtil.getInstance().getSortedMap(siteTechs)))).toString();
                    pout.print(finalStr);
                    pout.close();
                    // Returning null tells the framework that the reply has already been written.
                    return null;
                } catch (Exception dae) {
                    // On failure no reply is written. A message is queued and control falls
                    // through to the final forward.
                    ServiceDeskUtil.getInstance().rollback("Exception while rolling back transaction, Exception while trying to get the Technicians List ."); //No I18N
                    ServiceDeskUtil.getInstance().addFailureMessage(request, ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.common.listtechnicians.failure"), true);
                    logger.log(Level.SEVERE, " Exception while trying to get the Technicians List.", dae);
                }
            } else if (mode.equals("add")) {
                logger.log(Level.FINE, "inside add operation1 ");
                response.setHeader("Content-Type", "text/xml;charset=UTF-8"); //No I18N
                response.setCharacterEncoding("UTF-8");
                PrintWriter pout = response.getWriter();
                pout.print("<result>");
                DataObject addedCatg = null;
                try {
                    // On success, message holds a resource key. On failure it holds either raw
                    // exception text or a resolved message. Either way it is XML-encoded when
                    // written.
                    addedCatg = addQInfo(request);
                    // successfully added.
                    message = "sdp.admin.group.add.success";
                    status = "200";//No i18N
                    logger.log(Level.FINE, "sucess");
                } catch (DataAccessException dae) {
                    ServiceDeskUtil.getInstance().rollback("Exception while rolling back transaction, add new queue ."); //No I18N
                    Hashtable ht = new Hashtable();
                    String errFld = "sdp.requests.common.queue"; //No I18N
                    String da = dae.toString();
                    if (da.contains("Queue_Email")) { //No I18N
                        errFld = "sdp.requests.common.queuemail"; //No I18N
                    }
                    ht.put("ER_DUP_ENTRY", MessageFormat.format(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.common.failure.duplicate"), ResourcesUtil.getInstance().getResourceBundle(request).getString(errFld))); //No I18N
                    ht.put("ER_NO_REFERENCED_ROW", MessageFormat.format(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.common.add.failure.noreference"), ResourcesUtil.getInstance().getResourceBundle(request).getString(errFld))); //No I18N
                    ht.put("ER_BAD_NULL_ERROR", MessageFormat.format(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.common.add.failure.nullvalue"), ResourcesUtil.getInstance().getResourceBundle(request).getString(errFld))); //No I18N
                    ht.put("Default_Message", MessageFormat.format(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.common.add.failure.defaulterror"), ResourcesUtil.getInstance().getResourceBundle(request).getString(errFld))); //No I18N
                    ServiceDeskUtil.getInstance().handleException(dae.getErrorCode(), request, ht);
                    logger.log(Level.SEVERE, "Exception while adding the queue details ", dae);
                    message = "Exception while adding the department details " + dae.getMessage();
                    if (dae.getErrorCode() == -9999) {
                        message = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.queue.queuenameexists");
                        ServiceDeskUtil.getInstance().addFailureMessage(request, message, false);
                    }
                    status = "400";//No i18N
                    logger.log(Level.FINE, "fail");
                } catch (Exception e) {
                    ServiceDeskUtil.getInstance().rollback("Exception while rolling back transaction, add new queue ."); //No I18N
                    ServiceDeskUtil.getInstance().addFailureMessage(request, MessageFormat.format(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.common.add.failure.defaulterror"), ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.requests.common.queue")), true);
                    logger.log(Level.SEVERE, " Exception while adding the queue details : ", e);
                    message = "Exception while adding the department details " + e.getMessage();
                    status = "400";//No i18N
                    logger.log(Level.FINE, "fail1");
                }
                // The success message goes on the request only when addQInfo returned its object,
                // so it cannot appear together with a failure from the same call.
                if (addedCatg != null) {
                    ServiceDeskUtil.getInstance().addSuccessMessage(request, MessageFormat.format(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.common.add.success"), ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.requests.common.queue")));
                }
                pout.print("<STATUS>" + status + "</STATUS>");
                pout.print("<MESSAGE>" + XSSEncoder.getInstance().encodeXML(message) + "</MESSAGE>");
                pout.print("</result>");
                logger.log(Level.FINE, "going out add operation1 ");
                pout.close();
                return null;
            } else if ("edit".equals(mode)) {
                logger.log(Level.FINE, "inside edit operation1 ");
                response.setHeader("Content-Type", "text/xml;charset=UTF-8"); //No I18N
                response.setCharacterEncoding("UTF-8");
                PrintWriter pout = response.getWriter();
                pout.print("<result>");
                HashMap queueHM = new HashMap();
                try {
                    // The single-argument variant fills a map for this XML reply. The form variant
                    // is used for editCI.
                    queueHM = setQInfoInForm(new Long(id), request);
                    request.setAttribute("queueID", id);
                    divToShow = "detView";
                    message = "sdp.inventory.asset.autoassign.successmsg";
                    status = "200";//No i18N
                    logger.log(Level.FINE, "sucess");
                } catch (ServiceDeskException sde) {
                    ServiceDeskUtil.getInstance().rollback("Exception while rolling back transaction, add new queue ."); //No I18N
                    Hashtable ht = new Hashtable();
                    ht.put("ER_NO_DATA_EXISTS", MessageFormat.format(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.common.failure.nodata"), ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.requests.common.queue"))); //No I18N
                    ht.put("Default_Message", MessageFormat.format(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.common.failure.defaulterror"), ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.requests.common.queue"))); //No I18N
                    ServiceDeskUtil.getInstance().handleException(sde.getErrorCode(), request, ht);
                    logger.log(Level.SEVERE, "Exception while fetching the queue details ", sde);
                    message = "sdp.admin.queue.failureonretrivation";
                    status = "400";//No i18N
                    logger.log(Level.FINE, "fail");
                } catch (DataAccessException dae) {
                    ServiceDeskUtil.getInstance().rollback("Exception while rolling back transaction, add new queue ."); //No I18N
                    Hashtable ht = new Hashtable();
                    ht.put("Default_Message", MessageFormat.format(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.common.failure.defaulterror"), ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.requests.common.queue"))); //No I18N
                    ServiceDeskUtil.getInstance().handleException(dae.getErrorCode(), request, ht);
                    logger.log(Level.SEVERE, "Exception while fetching the queue details ", dae);
                    message = "sdp.admin.queue.failureonretrivation";
                    status = "400";//No i18N
                    logger.log(Level.FINE, "fail1");
                } catch (Exception e) {
                    ServiceDeskUtil.getInstance().rollback("Exception while rolling back transaction, add new queue ."); //No I18N
                    ServiceDeskUtil.getInstance().addFailureMessage(request, MessageFormat.format(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.common.failure.defaulterror"), ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.requests.common.queue")), true);
                    logger.log(Level.SEVERE, " Exception while trying to get the queue details : ", e);
                    message = "sdp.admin.queue.failureonretrivation";
                    status = "400";//No i18N
                    logger.log(Level.FINE, "fail2");
                }
                pout.print("<STATUS>" + status + "</STATUS>");
                pout.print("<MESSAGE>" + XSSEncoder.getInstance().encodeXML(message) + "</MESSAGE>");
                // Text fields pass through XSSEncoder.encodeXML. Numeric ids and the "on" flags
                // are written as they are.
                pout.print("<itemID>" + queueHM.get("itemID") + "</itemID>");
                pout.print("<QName>" + XSSEncoder.getInstance().encodeXML((String) queueHM.get("QName")) + "</QName>");
                pout.print("<QDescription>" + XSSEncoder.getInstance().encodeXML((String) queueHM.get("QDescription")) + "</QDescription>");
                pout.print("<SITEID>" + queueHM.get("SITEID") + "</SITEID>");
                pout.print("<notifyReqAdd>" + queueHM.get("notifyReqAdd") + "</notifyReqAdd>");
                pout.print("<escalateAfterMinutes>" + queueHM.get("escalateAfterMinutes") + "</escalateAfterMinutes>");
                pout.print("<escalateAfterHours>" + queueHM.get("escalateAfterHours") + "</escalateAfterHours>");
                pout.print("<escalateAfterDays>" + queueHM.get("escalateAfterDays") + "</escalateAfterDays>");
                pout.print("<notifyUnpickedReqToTechID>" + queueHM.get("notifyUnpickedReqToTechID") + "</notifyUnpickedReqToTechID>");
                pout.print("<notifyUnpickedReqTechList>" + XSSEncoder.getInstance().encodeXML((String) queueHM.get("notifyUnpickedReqTechList")) + "</notifyUnpickedReqTechList>");
                pout.print("<notifyAddReqToTechID>" + queueHM.get("notifyAddReqToTechID") + "</notifyAddReqToTechID>");
                pout.print("<notifyAddReqTechList>" + XSSEncoder.getInstance().encodeXML((String) queueHM.get("notifyAddReqTechList")) + "</notifyAddReqTechList>");
                pout.print("<techIDs>" + queueHM.get("techIDs") + "</techIDs>");
                pout.print("<groupEMail>" + XSSEncoder.getInstance().encodeXML((String) queueHM.get("groupEMail")) + "</groupEMail>");
                pout.print("<groupEMailId>" + XSSEncoder.getInstance().encodeXML((String) queueHM.get("groupEMailId")) + "</groupEMailId>");
                pout.print("<senderName>" + XSSEncoder.getInstance().encodeXML((String) queueHM.get("senderName")) + "</senderName>");
                pout.print("<replyAddress>" + XSSEncoder.getInstance().encodeXML((String) queueHM.get("replyAddress")) + "</replyAddress>");
                // Appends the CI attribute values that the request setup left on the request.
                CMDBUtil.getInstance().addCIAttributeValuesToResponseXML(pout, request);
                pout.print("</result>");
                logger.log(Level.FINE, "going out edit operation1 ");
                pout.close();
                return null;
            } else if ("update".equals(mode)) {
                logger.log(Level.FINE, "inside update operation1 ");
                response.setHeader("Content-Type", "text/xml;charset=UTF-8"); //No I18N
                response.setCharacterEncoding("UTF-8");
                PrintWriter pout = response.getWriter();
                pout.print("<result>");
                try {
                    saveQInfo(request);
                    ServiceDeskUtil.getInstance().addSuccessMessage(request, MessageFormat.format(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.common.save.success"), ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.requests.common.queue")));
                    message = "sdp.admin.queue.updatesuccessmessage";
                    status = "200";//No i18N
                    logger.log(Level.FINE, "sucess");
                } catch (ServiceDeskException sde) {
                    ServiceDeskUtil.getInstance().rollback("Exception while rolling back transaction, updation of queue : " + id); //No i18N
                    Hashtable ht = new Hashtable();
                    ht.put("ER_NO_DATA_EXISTS", MessageFormat.format(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.common.failure.nodata"), ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.requests.common.queue"))); //No I18N
                    ht.put("Default_Message", MessageFormat.format(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.common.save.failure.defaulterror"), ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.requests.common.queue"))); //No I18N
                    ServiceDeskUtil.getInstance().handleException(sde.getErrorCode(), request, ht);
                    logger.log(Level.SEVERE, "Exception while saving the queue.", sde);
                    message = "sdp.admin.queue.updatefailuremessage";
                    status = "400";//No i18N
                    logger.log(Level.FINE, "fail");
                } catch (DataAccessException dae) {
                    ServiceDeskUtil.getInstance().rollback("Exception while rolling back transaction, updation of queue : " + id); //No i18N
                    Hashtable ht = new Hashtable();
                    ht.put("ER_DUP_ENTRY", MessageFormat.format(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.common.failure.duplicate"), ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.requests.common.queue"))); //No I18N
                    ht.put("ER_NO_REFERENCED_ROW", MessageFormat.format(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.common.save.failure.noreference"), ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.requests.common.queue")));//No I18N
                    ht.put("ER_BAD_NULL_ERROR", MessageFormat.format(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.common.save.failure.nullvalue"), ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.requests.common.queue")));//No I18N
                    ht.put("Default_Message", MessageFormat.format(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.common.save.failure.defaulterror"), ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.requests.common.queue"))); //No I18N
                    ServiceDeskUtil.getInstance().handleException(dae.getErrorCode(), request, ht);
                    logger.log(Level.SEVERE, "Exception while saving the queue details ", dae);
                    request.setAttribute("ID", id);
                    message = "sdp.admin.queue.updatefailuremessage";
                    if (dae.getErrorCode() == -9999) {
                        message = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.queue.queuenameexists");
                        ServiceDeskUtil.getInstance().addFailureMessage(request, message, false);
                    }
                    status = "400";//No i18N
                    logger.log(Level.FINE, "fail");
                } catch (Exception e) {
                    ServiceDeskUtil.getInstance().rollback("Exception while rolling back transaction, updation of queue : " + id); //No i18N
                    ServiceDeskUtil.getInstance().addFailureMessage(request, MessageFormat.format(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.common.save.failure.defaulterror"), ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.requests.common.queue")), true);
                    logger.log(Level.SEVERE, " Exception while saving the queue details : ", e);
                    request.setAttribute("ID", id);
                    message = "sdp.admin.queue.updatefailuremessage";
                    status = "400";//No i18N
                    logger.log(Level.FINE, "fail");
                }
                pout.print("<STATUS>" + status + "</STATUS>");
                pout.print("<MESSAGE>" + XSSEncoder.getInstance().encodeXML(message) + "</MESSAGE>");
                pout.print("</result>");
                logger.log(Level.FINE, "going out edit operation1 ");
                pout.close();
                return null;
            } else if ("delete".equals(mode)) {

                logger.log(Level.FINE, "inside update operation1 ");
                response.setHeader("Content-Type", "text/xml;charset=UTF-8"); //No I18N
                response.setCharacterEncoding("UTF-8");
                PrintWriter pout = response.getWriter();
                pout.print("<result>");
                String[] queues = request.getParameterValues("queueID");
                // deletes the CIs of the selected support groups
                message = CMDBUtil.getInstance().deleteGroupCIs(queues, request);
                String opertionStatus = "success";
                // The outcome is read from request attributes. A failure marker wins over a
                // warning marker, and STATUS is always 200, whatever the outcome.
                if (request.getAttribute("operation_failed") != null) {
                    opertionStatus = "failure";
                } else if (request.getAttribute("operation_warning") != null) {
                    opertionStatus = "warning";
                }
                pout.print("<OPERATION_STATUS>" + opertionStatus + "</OPERATION_STATUS>");
                pout.print("<STATUS>200</STATUS>");//No i18N
                pout.print("<MESSAGE>" + XSSEncoder.getInstance().encodeXML(message) + "</MESSAGE>");
                pout.print("</result>");
                logger.log(Level.FINE, "going out edit operation1 ");
                pout.close();
                return null;
            } else if ("markAsActiveGroup".equals(mode)) {

                logger.log(Level.FINE, "inside marking Group as Active ");
                response.setHeader("Content-Type", "text/xml;charset=UTF-8"); //No I18N
                response.setCharacterEncoding("UTF-8");
                PrintWriter pout = response.getWriter();
                pout.print("<result>");
                String[] queues = request.getParameterValues("queueID");
                // message and status are overwritten on each pass, so the reply reflects only the
                // last id. For ids [5, 7] where 5 succeeds and 7 fails, the reply has status 300
                // and the failure key, and OPERATION_STATUS is failure.
                for (int i = 0; i < queues.length; i++) {
                    message = markAsActiveGroup(request, queues[i]);
                    if ("sdp.admin.queue.active.successmessage".equals(message)) {
                        status = "200";//No i18N
                    } else {
                        logger.log(Level.WARNING, "Support Group not marked as active {0}", queues[i]);
                        status = "300";//No i18N
                    }
                }
                String operationStatus = "success";
                // Only a key containing "failuremessage" marks the operation as failed. The
                // success key leaves it as success.
                if (message != null && message.contains("failuremessage")) {
                    operationStatus = "failure";
                }
                pout.print("<STATUS>" + status + "</STATUS>");
                pout.print("<MESSAGE>" + XSSEncoder.getInstance().encodeXML(message) + "</MESSAGE>");
                pout.print("<OPERATION_STATUS>" + operationStatus + "</OPERATION_STATUS>");
                pout.print("</result>");
                logger.log(Level.FINE, "going out edit operation1 ");
                pout.close();
                return null;
            }
        }
        // Requests from the CMDB tab go back to the CMDB support-group list for this CI type. All
        // others take the plain success forward.
        if (isCMDBTab) {
            ActionForward af = mapping.findForward("addQueueUnderCMDB"); //No i18N
            String path = af.getPath();
            path = path + "?ciTypeId=" + ciTypeId + "&task=queues&forwardTo=queues"; //No i18N
            af = new ActionForward(path);
            return af;
        }
        return mapping.findForward("success");
    }

    /**
     * Reactivates one group. itemID is matched against QueueDefinition.CIID, so callers pass the
     * group's CI id, not its QUEUEID. The method returns the success key, or the delete-failure
     * key when access is denied or any step throws.
     */
    public String markAsActiveGroup(HttpServletRequest request, String itemID) {
        String mess = null;
        try {
            Criteria crit = new Criteria(new Column("QueueDefinition", "CIID"), new Long(itemID), 0); //No I18N
            SelectQueryImpl sqlimpl = new SelectQueryImpl(Table.getTable("QueueDefinition")); //No I18N
            sqlimpl.addSelectColumn(Column.getColumn("QueueDefinition", "*")); //No I18N
            sqlimpl.setCriteria(crit);
            DataObject queueDO = DataAccessUtil.getInstance().get(sqlimpl);
            // getRow takes the first matching QueueDefinition row. If there is no match, the null
            // row fails on the next line and is reported through the catch.
            Row queueRow = queueDO.getRow("QueueDefinition"); //No I18N
            Long siteId = (Long) queueRow.get("SITEID");
            // Site admins may only reactivate groups of their own sites. A group with no site
            // needs SDAdmin.
            if (!checkAccessForSupportGroup(siteId)) {
                return "sdp.admin.queue.deletefailuremessage";
            }
            // Clearing ISDELETED marks the group active. The change goes through updateRow so the
            // data object records it for the update call.
            queueRow.set("ISDELETED", false);
            queueDO.updateRow(queueRow);
            ResourcesUtil.getInstance().update(queueDO);
            // A CI history entry is added for the reactivated group's CI.
            CMDBUtil.getInstance().handleAddDeleteCIhistory(null, null, (Long) queueRow.get("CIID"), "QueueDefinition", 2, null, null, null);

            ServiceDeskUtil.getInstance().populateSystemLog("Admin", "Support Groups", "Support Group : " + queueRow.get("QUEUENAME") + " is marked as Active by technician "+ServiceDeskUtil.getInstance().getUserName(), "", 2, 1); //NO I18N
            // A group with no site is a default-site group. The groups with the same name in
            // referring sites are reactivated with it.
            if (siteId == null) {
                crit = new Criteria(new Column("QueueDefinition", "QUEUENAME"), queueDO.getFirstValue("QueueDefinition", "QUEUENAME"), 0); //No I18N
                CMDBUtil.getInstance().activateReferingSiteGroups(crit);
            }
            mess = "sdp.admin.queue.active.successmessage";

        } catch (Exception ex) {
            // Any failure, including a non-numeric itemID, is printed and reported with the
            // failure key. Nothing is rethrown.
            ex.printStackTrace();
            mess = "sdp.admin.queue.deletefailuremessage";
        }
        return mess;
    }

    /**
     * This method adds the queue details to Database.
     */
    @SuppressWarnings("empty-statement")
    private DataObject addQInfo(HttpServletRequest request) throws Exception {
        // Builds a complete new group from request parameters and adds it in one transaction. The
        // steps run in a fixed order: rows, duplicate check, e-mail rows, CI creation, linking the
        // CI, then the add. Any exception goes back to execute, which rolls back.
        logger.entering("request", "addQInfo", new Object[]{request});
        String name = request.getParameter("NAME");
        logger.log(Level.FINE, "name : {0}", name);
        String description = request.getParameter("DESCRIPTION");
        logger.log(Level.FINE, "description : {0}", description);
        String[] defaultTech = request.getParameterValues("TECHS");
        logger.log(Level.FINE, "defaultTech : {0}", defaultTech);
        String notifyUnpickedReq = request.getParameter("notifyUnpickedReq");
        logger.log(Level.FINE, "notifyUnpickedReq : {0}", notifyUnpickedReq);
        String notifyUnpickedReqToTechID = request.getParameter("notifyUnpickedReqToTechID");
        logger.log(Level.FINE, "notifyUnpickedReqToTechID: {0}", notifyUnpickedReqToTechID);
        String notifyReqAdd = request.getParameter("notifyReqAdd");
        logger.log(Level.FINE, "notifyReqAdd : {0}", notifyReqAdd);
        String notifyAddReqToTechID = request.getParameter("notifyAddReqToTechID");
        logger.log(Level.FINE, "notifyAddReqToTechID : {0}", notifyAddReqToTechID);
        String escalateAfterMinutes = request.getParameter("escalateAfterMinutes");
        logger.log(Level.FINE, "escalateAfterMinutes : {0}", escalateAfterMinutes);
        String escalateAfterHours = request.getParameter("escalateAfterHours");
        logger.log(Level.FINE, "escalateAfterHours : {0}", escalateAfterHours);
        String escalateAfterDays = request.getParameter("escalateAfterDays");
        logger.log(Level.FINE, "escalateAfterDays : {0}", escalateAfterDays);
        String siteId = request.getParameter("SITEID"); //No i18N
        logger.log(Level.FINE, "siteId=" + siteId);
        String groupEmail = request.getParameter("groupEMail"); //No i18N
        logger.log(Level.FINE, "groupEmail : {0}", groupEmail);
        String senderName = request.getParameter("senderName"); //No i18N
        logger.log(Level.FINE, "senderName : {0}", senderName);
        String senderMail = request.getParameter("senderEMail"); //No i18N
        logger.log(Level.FINE, "senderMail : {0}", senderMail);
        String[] mail = new String[0];
        if (groupEmail != null && !groupEmail.equals("")) {
            mail = groupEmail.split(",");
        }
        for (int i = 0; i < mail.length; i++) {
            mail[i] = mail[i].trim();
        }
        DataObject addQDO = null;
        // Every row for the new group goes into this one data object. The child rows copy QUEUEID
        // and ESCALATETOID from the parent Row objects built here, so they must be added together.
        DataObject dobj1 = ResourcesUtil.getInstance().constructDataObject();
        Row r_q = new Row("QueueDefinition");
        r_q.set("QUEUENAME", name);
        r_q.set("QUEUEDESCRIPTION", description);
        // SITEID handling: a numeric id is stored as given. "-1" leaves SITEID unset, which marks
        // a default-site group. A missing parameter or the literal "null" stores the default site
        // id.
        if (siteId != null && !"null".equals(siteId)) {
            if (!"-1".equals(siteId)) {
                r_q.set("SITEID", new Long(siteId));
            }
        } else {
            r_q.set("SITEID", ServiceDeskUtil.getInstance().getDefaultSiteId());
        }
        // Sender name and reply address are stored only when a non-blank sender address was sent.
        // Otherwise both stay unset, even if a sender name was given.
        if (senderMail != null && !senderMail.trim().equals("")) {
            r_q.set("SENDERNAME", senderName);
            r_q.set("REPLYADDRESS", senderMail);
        }
        dobj1.addRow(r_q);
        // Asset builds keep only the name, site and e-mail rows. All other builds also add
        // technicians and two QueueEscalation rows, one for unpicked requests and one for newly
        // added requests.
        if (!ServiceDeskUtil.getInstance().isAssetBuild()) {
            dobj1 = AdminOperationalUtil.getInstance().addTechsToQDO(dobj1, r_q.get("QUEUEID"), defaultTech);
            Row qEscRow = new Row("QueueEscalation");
            qEscRow.set("QUEUEID", r_q.get("QUEUEID"));
            qEscRow.set("CATEGORY", "NOTIFY_UNPICK_REQ_IN_QUEUE");
            // Any value of the checkbox parameter enables the notice. Without it, the escalation
            // row is still added, but with no ESCALATETOID.
            if (notifyUnpickedReq != null) {
                // Each enabled notice gets its own EscalateToMediator row. Its ESCALATETOID links
                // the escalation row to the EscalateToN recipient rows.
                Row escMediatorRow = new Row("EscalateToMediator");
                dobj1.addRow(escMediatorRow);
                qEscRow.set("ESCALATETOID", escMediatorRow.get("ESCALATETOID"));
                // Days, hours and minutes are each optional. A non-numeric value throws
                // NumberFormatException, which execute reports as a generic add failure.
                if (escalateAfterDays != null && !escalateAfterDays.equals("")) {
                    qEscRow.set("ESCAFTERDAYS", Long.valueOf(escalateAfterDays));
                }
                if (escalateAfterHours != null && !escalateAfterHours.equals("")) {
                    qEscRow.set("ESCAFTERHOURS", Long.valueOf(escalateAfterHours));
                }
                if (escalateAfterMinutes != null && !escalateAfterMinutes.equals("")) {
                    qEscRow.set("ESCAFTERMINUTES", Long.valueOf(escalateAfterMinutes));
                }
                logger.log(Level.FINE, " notifyUnpickedReq " + notifyUnpickedReq);
                Vector notifyList = new Vector();
                // Recipient ids come as a comma-separated list. "12,15" yields two EscalateToN
                // rows with USERID 12 and 15, and each id must parse as a Long.
                if (notifyUnpickedReqToTechID != null && !notifyUnpickedReqToTechID.trim().equals("")) {
                    notifyList = StringUtil.getInstance().makeVector(notifyUnpickedReqToTechID, ",");
                }
                if (notifyList.size() > 0) {

                    for (int j = 0; j < notifyList.size(); j++) {
                        logger.log(Level.FINE, " USER_ID " + (String) notifyList.get(j));
                        Row escalateToNRow = new Row("EscalateToN");
                        escalateToNRow.set("ESCALATETOID", escMediatorRow.get("ESCALATETOID"));
                        escalateToNRow.set("USERID", new Long((String) notifyList.get(j)));
                        dobj1.addRow(escalateToNRow);
                    }
                    logger.log(Level.FINE, " escalateToNRow ---> dobj1" + dobj1);
                }
            }

            // The unpicked-request escalation row is added whether or not the notice was enabled,
            // so both categories always exist for a non-asset group.
            dobj1.addRow(qEscRow);
            Row qAddEscRow = new Row("QueueEscalation");
            qAddEscRow.set("QUEUEID", r_q.get("QUEUEID"));
            qAddEscRow.set("CATEGORY", "NOTIFY_REQ_ADD_IN_QUEUE");
            if (notifyReqAdd != null) {
                Row escMediatorRow = new Row("EscalateToMediator");
                dobj1.addRow(escMediatorRow);
                qAddEscRow.set("ESCALATETOID", escMediatorRow.get("ESCALATETOID"));
                logger.log(Level.FINE, " notifyUnpickedReq " + notifyUnpickedReq);
                Vector notifyList = new Vector();
                if (notifyAddReqToTechID != null && !notifyAddReqToTechID.trim().equals("")) {
                    notifyList = StringUtil.getInstance().makeVector(notifyAddReqToTechID, ",");
                }
                if (notifyList.size() > 0) {

                    for (int j = 0; j < notifyList.size(); j++) {
                        logger.log(Level.FINE, " USER_ID " + (String) notifyList.get(j));
                        Row escalateToNRow = new Row("EscalateToN");
                        escalateToNRow.set("ESCALATETOID", escMediatorRow.get("ESCALATETOID"));
                        escalateToNRow.set("USERID", new Long((String) notifyList.get(j)));
                        dobj1.addRow(escalateToNRow);
                    }
                    logger.log(Level.FINE, " escalateToNRow ---> dobj1" + dobj1);
                }
            }
            dobj1.addRow(qAddEscRow);
        }
        // Default-site groups have no SITEID, so a unique key may not catch a repeated name. This
        // query looks for an existing null-site group with the same name. A match throws a
        // DataAccessException, which execute's add handlers report.
        if (dobj1.getValue("QueueDefinition", "SITEID", (Criteria) null) == null) {  //Duplication check for default queues (null site id)
            Criteria nullDup = new Criteria(new Column("QueueDefinition", "SITEID"), null, 0);
            nullDup = nullDup.and(new Criteria(new Column("QueueDefinition", "QUEUENAME"), dobj1.getValue("QueueDefinition", "QUEUENAME", (Criteria) null), 0)); //No I18N
            if (DataAccessUtil.getInstance().get("QueueDefinition", nullDup).containsTable("QueueDefinition")) {
                throw new DataAccessException("Duplicate entry for key");
            }
        }
        // One Queue_Email row per trimmed address, all pointing at the new group's QUEUEID.
        if (mail.length > 0) {
            for (int k = 0; k < mail.length; k++) {
                Row grpMailRow = new Row("Queue_Email");
                grpMailRow.set("QUEUEID", r_q.get("QUEUEID"));
                grpMailRow.set("EMAIL", mail[k]);
                dobj1.addRow(grpMailRow);
            }
        }
        HashMap otherDetails = new HashMap();
        Long ciId = null;
        // The group's CI is created before the transaction begins. Its CIID, or null when no CI
        // row came back, is stored on the queue row.
        DataObject ciDo = CMDBUtil.getInstance().addCIInfo(request, (Long) (null), otherDetails);
        if (ciDo.containsTable("CI")) {
            Row ciRow = ciDo.getFirstRow("CI");
            ciId = (Long) ciRow.get("CIID");
        }
        if (dobj1.containsTable("QueueDefinition")) {
            Row queueRow = dobj1.getFirstRow("QueueDefinition");
            queueRow.set("CIID", ciId);
            // updateRow records the changed CIID in the data object before the add.
            dobj1.updateRow(queueRow);
        }

        // Start Transaction
        ResourcesUtil.getInstance().getUserTransaction().begin();
        // The whole group is added in one step and committed. A failure before the commit leaves
        // the rollback to execute's catch blocks.
        addQDO = ResourcesUtil.getInstance().add(dobj1);
        ResourcesUtil.getInstance().getUserTransaction().commit();
        // Since "null".equals(siteId) already means siteId is non-null, this test passes whenever
        // a SITEID parameter was sent in a non-asset build. The new group is then looked up by
        // name and copied to the sites that refer to its settings.
        if (!ServiceDeskUtil.getInstance().isAssetBuild() && (siteId != null || "null".equals(siteId) || "-1".equals(siteId))) {
            Criteria crit1 = new Criteria(new Column("QueueDefinition", "QUEUENAME"), addQDO.getFirstValue("QueueDefinition", "QUEUENAME"), 0);
            DataObject dob = AdminOperationalUtil.getInstance().getQueueDefintionDO(null, crit1);
            AdminOperationalUtil.getInstance().addConfigToReferedSites(dob, "Queue", crit1);
        }
        logger.exiting("QueueDefAction", "addQInfo", addQDO);
        // The system-log entry is written only after a successful commit.
        ServiceDeskUtil.getInstance().populateSystemLog("Admin", "Support Group", "Support Group : " + name + " is added by technician " + ServiceDeskUtil.getInstance().getLoggedInUserName(request), "", 2, 1); //No I18N
        return addQDO;
    }

    /**
     * This method collects the requested queue details into a map.
     *
     * @param qID qID.
     * @param request request.
     */
    private HashMap setQInfoInForm(Long qID, HttpServletRequest request) throws Exception {
        // Collects one group's stored values into a map for the AJAX edit reply. It also puts the
        // name, id, deleted flag and technician list on the request. Keys are absent when their
        // table is missing, and the caller then writes "null".
        HashMap queueHM = new HashMap();

        logger.entering("QueueDefAction", "setQInfoInForm", new Object[]{qID, request});
        DataObject catgDO = AdminOperationalUtil.getInstance().getQDetails(qID);
        logger.log(Level.INFO, "The queue details : {0}", catgDO);
        //this is to set the queue details for the queue selected. So getting the First Row of the QueueDefinition Table.
        if (catgDO.containsTable("QueueDefinition")) {
            queueHM.put("itemID", qID.toString());
            queueHM.put("QName", (String) catgDO.getFirstValue("QueueDefinition", "QUEUENAME"));
            queueHM.put("QDescription", (String) catgDO.getFirstValue("QueueDefinition", "QUEUEDESCRIPTION"));
            queueHM.put("SITEID", (Long) catgDO.getFirstValue("QueueDefinition", "SITEID"));
            queueHM.put("senderName", (String) catgDO.getFirstValue("QueueDefinition", "SENDERNAME"));
            queueHM.put("replyAddress", (String) catgDO.getFirstValue("QueueDefinition", "REPLYADDRESS"));
            request.setAttribute("queueName", (String) catgDO.getFirstValue("QueueDefinition", "QUEUENAME"));
            request.setAttribute("itemID", qID.toString());
            request.setAttribute("ISDELETEDGROUP" , (Boolean) catgDO.getFirstValue("QueueDefinition", "ISDELETED"));
        }
        // Technician ids are joined in row order, for example rows 3 and 9 give "3,9". The same
        // string is used to look up the technicians published as "queueTechs".
        if (catgDO.containsTable("Queue_Technician")) {
            String str = null;
            Iterator it = catgDO.getRows("Queue_Technician"); //No I18N

            while (it.hasNext()) {
                Row qTech = (Row) it.next();
                if (str == null) {
                    str = ((Long) qTech.get("TECHNICIANID")).toString(); //No I18N
                } else {
                    str = str + "," + ((Long) qTech.get("TECHNICIANID")).toString(); //No I18N
                }
            }
            Hashtable hash = ServiceDeskUtil.getInstance().getTechnicians(str);
            queueHM.put("techIDs", str);
            ServiceDeskUtil.getInstance().getAsArrayList(hash, request, "queueTechs"); //No I18N
        }
        Long notifyAddReqEscID = null;
        Long notifyUnpickedReqEscID = null;
        if (catgDO.containsTable("QueueEscalation")) {
            // Both escalation categories are read by criteria. A group with QueueEscalation rows
            // is expected to have one row of each category.
            Row notifyAddReqRow = (Row) catgDO.getRow("QueueEscalation", new Criteria(new Column("QueueEscalation", "CATEGORY"), "NOTIFY_REQ_ADD_IN_QUEUE", 0)); //No I18N
            notifyAddReqEscID = (Long) notifyAddReqRow.get("ESCALATETOID"); //No I18N
            // A notice counts as enabled when its row has an ESCALATETOID. The map then carries
            // "on", matching a checked checkbox.
            if (notifyAddReqEscID != null) {
                queueHM.put("notifyReqAdd", "on");
            }
            Row notifyUnpickedReqRow = (Row) catgDO.getRow("QueueEscalation", new Criteria(new Column("QueueEscalation", "CATEGORY"), "NOTIFY_UNPICK_REQ_IN_QUEUE", 0)); //No I18N
            notifyUnpickedReqEscID = (Long) notifyUnpickedReqRow.get("ESCALATETOID"); //No I18N

            if (notifyUnpickedReqEscID != null) {
                queueHM.put("notifyUnpickedReq", "on");
            }
            // The escalation delay always comes from the unpicked-request row. Its days, hours and
            // minutes are sent as separate strings.
            queueHM.put("escalateAfterMinutes", ((Long) notifyUnpickedReqRow.get("ESCAFTERMINUTES")).toString());
            queueHM.put("escalateAfterHours", ((Long) notifyUnpickedReqRow.get("ESCAFTERHOURS")).toString());
            queueHM.put("escalateAfterDays", ((Long) notifyUnpickedReqRow.get("ESCAFTERDAYS")).toString());
        }

        // Recipient lists are built only for notices that are enabled and have EscalateToN rows.
        // Each notice gets its ids and its quoted names.
        if (notifyUnpickedReqEscID != null && catgDO.containsTable("EscalateToN")) {
            Hashtable techHash = getNotifyUserNames(catgDO, notifyUnpickedReqEscID);
            String names = getTechNamesAsString(techHash);
            String ids = getTechIdsAsString(techHash);
            queueHM.put("notifyUnpickedReqToTechID", ids);
            queueHM.put("notifyUnpickedReqTechList", names);
        }
        if (notifyAddReqEscID != null && catgDO.containsTable("EscalateToN")) {
            Hashtable techHash = getNotifyUserNames(catgDO, notifyAddReqEscID);
            String names = getTechNamesAsString(techHash);
            String ids = getTechIdsAsString(techHash);
            queueHM.put("notifyAddReqToTechID", ids);
            queueHM.put("notifyAddReqTechList", names);

        }
        // Addresses and their QUEUEEMAILID values are joined in the same row order, so the nth
        // address matches the nth id. For example "a@x,b@x" pairs with "11,12".
        if (catgDO.containsTable("Queue_Email")) {
            String email = null;
            String emailId = null;
            Iterator iter = catgDO.getRows("Queue_Email");
            while (iter.hasNext()) {
                Row qMail = (Row) iter.next();
                if (email == null) {
                    email = ((String) qMail.get("EMAIL")).toString();
                    emailId = ((Long) qMail.get("QUEUEEMAILID")).toString();
                } else {
                    email = email + "," + ((String) qMail.get("EMAIL")).toString();
                    emailId = emailId + "," + ((Long) qMail.get("QUEUEEMAILID")).toString();
                }
            }
            queueHM.put("groupEMail", email);
            queueHM.put("groupEMailId", emailId);
        }
        logger.exiting("QueueDefAction", "setQInfoInForm");
        return queueHM;
    }

    /**
     * Maps each recipient of one mediator to a first name. It reads the AaaUser rows from the same
     * data object, so the caller's object must already include them. A user listed twice keeps a
     * single entry.
     */
    public Hashtable getNotifyUserNames(DataObject catgDO, Long escalateToID) throws Exception {
        Row techList;
        Long userID;
        String username;
        Hashtable hash = new Hashtable();
        Iterator it = catgDO.getRows("EscalateToN", new Criteria(new Column("EscalateToN", "ESCALATETOID"), escalateToID, 0));
        while (it.hasNext()) {
            techList = (Row) it.next();
            userID = (Long) techList.get("USERID"); //No I18N
            username = (String) catgDO.getValue("AaaUser", "FIRST_NAME", new Criteria(new Column("AaaUser", "USER_ID"), userID, 0));
            hash.put(userID, username);
        }
        return hash;
    }

    /**
     * Joins the names as comma-separated quoted strings, for example "\"Ann\",\"Bo\"". The order
     * follows the Hashtable's key enumeration, not sorting. An empty table returns null, not an
     * empty string.
     */
    private String getTechNamesAsString(Hashtable techHash) {
        String technames = null;
        if (!techHash.isEmpty()) {
            Enumeration keyEnum = techHash.keys();
            while (keyEnum.hasMoreElements()) {
                Object id = keyEnum.nextElement();
                String username = (String) techHash.get(id);
                if (technames == null) {
                    technames = "\"" + username + "\"";
                } else {
                    technames = technames + "," + "\"" + username + "\"";
                }
            }
        }
        return technames;
    }

    /**
     * Joins the user ids with commas, in the Hashtable's key enumeration order. An empty table
     * returns null.
     */
    private String getTechIdsAsString(Hashtable techHash) {
        String id, techID;
        String ids = null;
        if (!techHash.isEmpty()) {
            Enumeration keyEnum = techHash.keys();
            while (keyEnum.hasMoreElements()) {
                id = ((Long) keyEnum.nextElement()).toString();
                techID = id;
                if (ids == null) {
                    ids = techID;
                } else {
                    ids = ids + "," + techID;
                }
            }
        }
        return ids;
    }

    /**
     * Method to save the queue details.
     * <p/>
     *
     * @param request request.
     */
    private void saveQInfo(HttpServletRequest request) throws Exception {
        // Rewrites an existing group from request parameters. itemID is its QUEUEID. Technician,
        // mediator, recipient and e-mail rows are deleted first and then rebuilt in the reloaded
        // data object. That object is updated in one transaction, and default-site changes are
        // then passed on to referring sites.
        logger.entering("QueueDefForm", "saveQInfo", new Object[]{request});
        String itemID = request.getParameter("itemID");
        logger.log(Level.FINE, "itemID : {0}", itemID);
        String name = request.getParameter("NAME"); //No I18N
        logger.log(Level.FINE, "name : {0}", name);
        String description = request.getParameter("DESCRIPTION"); //No I18N
        logger.log(Level.FINE, "description : {0}", description);
        String[] defaultTech = request.getParameterValues("TECHS"); //No I18N
        logger.log(Level.FINE, "defaultTech : {0}", defaultTech);
        String notifyUnpickedReq = request.getParameter("notifyUnpickedReq"); //No I18N
        logger.log(Level.FINEST, "notifyUnpickedReq : {0}", notifyUnpickedReq);
        String notifyUnpickedReqToTechID = request.getParameter("notifyUnpickedReqToTechID");
        logger.log(Level.FINEST, "notifyUnpickedReqToTechID: {0}", notifyUnpickedReqToTechID);
        String notifyReqAdd = request.getParameter("notifyReqAdd"); //No I18N
        logger.log(Level.FINEST, "notifyReqAdd : {0}", notifyReqAdd);
        String notifyAddReqToTechID = request.getParameter("notifyAddReqToTechID"); //No I18N
        logger.log(Level.FINEST, "notifyAddReqToTechID : {0}", notifyAddReqToTechID);
        String escalateAfterMinutes = request.getParameter("escalateAfterMinutes"); //No I18N
        logger.log(Level.FINEST, "escalateAfterMinutes : {0}", escalateAfterMinutes);
        String escalateAfterHours = request.getParameter("escalateAfterHours"); //No I18N
        logger.log(Level.FINEST, "escalateAfterHours : {0}", escalateAfterHours);
        String escalateAfterDays = request.getParameter("escalateAfterDays"); //No I18N
        logger.log(Level.FINEST, "escalateAfterDays : {0}", escalateAfterDays);
        String siteId = request.getParameter("SITEID"); //No i18N
        logger.log(Level.FINE, "siteId=" + siteId);
        String groupEmail = request.getParameter("groupEMail"); //No i18N
        logger.log(Level.FINE, "groupEmail : {0}", groupEmail);
        String senderName = request.getParameter("senderName"); //No i18N
        logger.log(Level.FINE, "senderName : {0}", senderName);
        // The sender address here is read from the "senderMail" parameter, while addQInfo reads
        // "senderEMail".
        String senderMail = request.getParameter("senderMail"); //No i18N
        logger.log(Level.FINE, "senderMail : {0}", senderMail);
        DataObject addQDO = null;
        DataObject queueBefUpdateDO = null;
        Criteria crit1 = null;
        Criteria crit2 = null;
        // For a default-site group, the row is read before it changes. After a rename, referring
        // sites can still be matched by the old name.
        if (siteId == null || "null".equals(siteId) || "-1".equals(siteId)) // Storing Queue of default site for updating the referred queues
        {
            crit1 = new Criteria(new Column("QueueDefinition", "QUEUEID"), itemID, 0);
            queueBefUpdateDO = AdminOperationalUtil.getInstance().getQueueDefintionDO(null, crit1);
        }
        // The current technician rows are removed before the group is reloaded. addTechsToQDO then
        // adds exactly the technicians submitted in TECHS.
        ResourcesUtil.getInstance().delete(new Criteria(new Column("Queue_Technician", "QUEUEID"), itemID, 0)); //No I18N
        DataObject dobj1 = AdminOperationalUtil.getInstance().getQDetails(new Long(itemID));
        if (dobj1.containsTable("QueueDefinition")) {
            dobj1.set("QueueDefinition", "QUEUENAME", name);
            dobj1.set("QueueDefinition", "QUEUEDESCRIPTION", description);
            // SITEID follows the add rules, except that "-1" leaves the stored SITEID unchanged
            // instead of clearing it.
            if (siteId != null && !"null".equals(siteId)) {
                if (!"-1".equals(siteId)) {
                    dobj1.set("QueueDefinition", "SITEID", new Long(siteId));
                }
            } else {
                dobj1.set("QueueDefinition", "SITEID", ServiceDeskUtil.getInstance().getDefaultSiteId());
            }
            // Unlike add, sender name and reply address are always overwritten, so a missing
            // parameter clears the stored value.
            dobj1.set("QueueDefinition", "SENDERNAME", senderName);
            dobj1.set("QueueDefinition", "REPLYADDRESS", senderMail);
        }
        if (!ServiceDeskUtil.getInstance().isAssetBuild()) {
            dobj1 = AdminOperationalUtil.getInstance().addTechsToQDO(dobj1, new Long(itemID), defaultTech);

            if (dobj1.containsTable("QueueEscalation")) {
                Row unpickNotifyRow = dobj1.getRow("QueueEscalation", new Criteria(new Column("QueueEscalation", "CATEGORY"), "NOTIFY_UNPICK_REQ_IN_QUEUE", 0));
                Long unpickNotifyEscToID = (Long) unpickNotifyRow.get("ESCALATETOID");
                // The notice's previous mediator and recipients are deleted before a new mediator
                // is created. The recipient list is therefore replaced, not merged.
                if (unpickNotifyEscToID != null) {
                    ResourcesUtil.getInstance().delete(new Criteria(new Column("EscalateToMediator", "ESCALATETOID"), unpickNotifyEscToID, 0)); //No I18N
                    ResourcesUtil.getInstance().delete(new Criteria(new Column("EscalateToN", "ESCALATETOID"), unpickNotifyEscToID, 0)); //No I18N
                }

                if (notifyUnpickedReq != null) {
                    Row escMediatorRow = new Row("EscalateToMediator");
                    dobj1.addRow(escMediatorRow);
                    unpickNotifyRow.set("ESCALATETOID", escMediatorRow.get("ESCALATETOID"));
                    if (escalateAfterDays != null && !escalateAfterDays.equals("")) {
                        unpickNotifyRow.set("ESCAFTERDAYS", new Long(escalateAfterDays));
                    }
                    if (escalateAfterHours != null && !escalateAfterHours.equals("")) {
                        unpickNotifyRow.set("ESCAFTERHOURS", new Long(escalateAfterHours));
                    }
                    if (escalateAfterMinutes != null && !escalateAfterMinutes.equals("")) {
                        unpickNotifyRow.set("ESCAFTERMINUTES", new Long(escalateAfterMinutes));
                    }
                    logger.log(Level.FINE, " notifyUnpickedReq " + notifyUnpickedReq);
                    Vector notifyList = new Vector();
                    if (notifyUnpickedReqToTechID != null && !notifyUnpickedReqToTechID.trim().equals("")) {
                        notifyList = StringUtil.getInstance().makeVector(notifyUnpickedReqToTechID, ",");
                    }
                    if (notifyList.size() > 0) {

                        for (int j = 0; j < notifyList.size(); j++) {
                            logger.log(Level.FINE, " USER_ID " + (String) notifyList.get(j));
                            Row escalateToNRow = new Row("EscalateToN");
                            escalateToNRow.set("ESCALATETOID", escMediatorRow.get("ESCALATETOID"));
                            escalateToNRow.set("USERID", new Long((String) notifyList.get(j)));
                            dobj1.addRow(escalateToNRow);
                        }
                        logger.log(Level.FINE, " escalateToNRow ---> dobj1" + dobj1);
                    }
                } else { //Resetting the escalation time when unpicked-request notification is unselected
                    unpickNotifyRow.set("ESCAFTERDAYS", new Long(0));
                    unpickNotifyRow.set("ESCAFTERHOURS", new Long(0));
                    unpickNotifyRow.set("ESCAFTERMINUTES", new Long(0));
                }
                // The changed escalation row must be marked with updateRow, or the update call
                // would not save it.
                dobj1.updateRow(unpickNotifyRow);
                Row addReqNotifyRow = dobj1.getRow("QueueEscalation", new Criteria(new Column("QueueEscalation", "CATEGORY"), "NOTIFY_REQ_ADD_IN_QUEUE", 0));
                Long addReqNotifyEscToID = (Long) addReqNotifyRow.get("ESCALATETOID");
                if (addReqNotifyEscToID != null) {
                    ResourcesUtil.getInstance().delete(new Criteria(new Column("EscalateToMediator", "ESCALATETOID"), addReqNotifyEscToID, 0));
                    ResourcesUtil.getInstance().delete(new Criteria(new Column("EscalateToN", "ESCALATETOID"), addReqNotifyEscToID, 0));
                }

                if (notifyReqAdd != null) {
                    Row escMediatorRow = new Row("EscalateToMediator");
                    dobj1.addRow(escMediatorRow);
                    addReqNotifyRow.set("ESCALATETOID", escMediatorRow.get("ESCALATETOID"));
                    Vector notifyList = new Vector();

                    if (notifyAddReqToTechID != null && !notifyAddReqToTechID.trim().equals("")) {
                        notifyList = StringUtil.getInstance().makeVector(notifyAddReqToTechID, ",");
                    }
                    if (notifyList.size() > 0) {

                        for (int j = 0; j < notifyList.size(); j++) {
                            logger.log(Level.FINE, " USER_ID " + (String) notifyList.get(j));
                            Row escalateToNRow = new Row("EscalateToN");
                            escalateToNRow.set("ESCALATETOID", escMediatorRow.get("ESCALATETOID"));
                            escalateToNRow.set("USERID", new Long((String) notifyList.get(j)));
                            dobj1.addRow(escalateToNRow);
                        }
                        logger.log(Level.FINE, " escalateToNRow ---> dobj1" + dobj1);
                    }

                }
                dobj1.updateRow(addReqNotifyRow);

            }

            // Existing addresses are removed with a database delete keyed by this group's id. New
            // Queue_Email rows are then built from the comma list.
            if (dobj1.containsTable("Queue_Email")) {
                Row tempQueueMailRow = dobj1.getRow("Queue_Email", new Criteria(new Column("Queue_Email", "QUEUEID"), itemID, 0));
                Long grpId = (Long) tempQueueMailRow.get("QUEUEID");
                if (grpId != null) {
                    ResourcesUtil.getInstance().delete(new Criteria(new Column("Queue_Email", "QUEUEID"), grpId, 0));
                }

            }
            Vector groupMail = new Vector();
            if (groupEmail != null && !groupEmail.trim().equals("")) {
                groupMail = StringUtil.getInstance().makeVector(groupEmail, ",");
            }
            if (groupMail.size() > 0) {
                for (int k = 0; k < groupMail.size(); k++) {
                    Row queueMailRow = new Row("Queue_Email");
                    queueMailRow.set("EMAIL", (String) groupMail.get(k));
                    queueMailRow.set("QUEUEID", new Long(itemID));
                    dobj1.addRow(queueMailRow);
                    logger.log(Level.FINE, " queueMailRow --->" + queueMailRow);
                }
            }
        }

        // Same duplicate-name check for default-site groups as in addQInfo. The extra QUEUEID
        // clause is built from this group's own id.
        if (dobj1.getValue("QueueDefinition", "SITEID", (Criteria) null) == null) {  //Duplication check for default queues (null site id)
            Criteria nullDup = new Criteria(new Column("QueueDefinition", "SITEID"), null, 0);
            nullDup = nullDup.and(new Criteria(new Column("QueueDefinition", "QUEUENAME"), dobj1.getValue("QueueDefinition", "QUEUENAME", (Criteria) null), 0)); //No I18N
            nullDup = nullDup.and(new Criteria(new Column("QueueDefinition", "QUEUEID"), dobj1.getValue("QueueDefinition", "QUEUEID", (Criteria) null), 1));
            if (DataAccessUtil.getInstance().get("QueueDefinition", nullDup).containsTable("QueueDefinition")) {
                throw new DataAccessException("Duplicate entry for key");
            }

        }
        HashMap otherDetails = new HashMap();

        // The CI's attributes are saved before the queue transaction begins.
        CMDBUtil.getInstance().saveCIInfo(request, otherDetails);

        // Start Transaction
        ResourcesUtil.getInstance().getUserTransaction().begin();
        addQDO = ResourcesUtil.getInstance().update(dobj1);
        ResourcesUtil.getInstance().getUserTransaction().commit();
        // Referring sites are updated only when the group was read as a default-site group and its
        // stored SITEID was null. crit1 selects the group by id, and crit2 selects the copies by
        // the old name.
        if (!ServiceDeskUtil.getInstance().isAssetBuild() && queueBefUpdateDO != null) {
            if (queueBefUpdateDO.getValue("QueueDefinition", "SITEID", (Criteria) null) == null) {
                crit2 = new Criteria(new Column("QueueDefinition", "QUEUENAME"), queueBefUpdateDO.getFirstValue("QueueDefinition", "QUEUENAME"), 0); //No I18N
                AdminOperationalUtil.getInstance().updateReferredSitesSettings(queueBefUpdateDO, "Queue", crit1, crit2, (SelectQueryImpl) null);
            }
        }
        logger.exiting("QueueDefAction", "addQInfo", addQDO);

    }

    /**
     * This method set the requested queue details to form.
     *
     * @param qID qID.
     * @param userForm userForm of Actionform.
     */
    private HashMap setQInfoInForm(Long qID, QueueDefForm userForm, HttpServletRequest request) throws Exception {
        // Fills the Struts form with one group's stored values for the editCI page. It also
        // publishes the selected and available technician lists and the role associations. The
        // returned map is always empty.
        HashMap queueHM = new HashMap();
        logger.entering("QueueDefAction", "setQInfoInForm", new Object[]{qID});
        DataObject catgDO = AdminOperationalUtil.getInstance().getQDetails(qID);
        logger.log(Level.INFO, "The queue details : {0}", catgDO);
        //this is to set the queue details for the queue selected. So getting the First Row of the QueueDefinition Table.
        if (catgDO.containsTable("QueueDefinition")) {
            userForm.setGroupId(qID.toString());
            userForm.setQueueName((String) catgDO.getFirstValue("QueueDefinition", "QUEUENAME"));
            // The CI name is copied from the group name only when CMDB is off.
            if (!CMDBUtil.getInstance().isCMDBEnabled(request)) {
                userForm.setCiName((String) catgDO.getFirstValue("QueueDefinition", "QUEUENAME"));
            }
            userForm.setDescription((String) catgDO.getFirstValue("QueueDefinition", "QUEUEDESCRIPTION"));
            // String concatenation turns a null SITEID into the text "null". The site checks in
            // execute treat that text as the default site.
            userForm.setQueueSITEID((catgDO.getFirstValue("QueueDefinition", "SITEID")) + "");
            userForm.setSenderName((String) catgDO.getFirstValue("QueueDefinition", "SENDERNAME"));
            userForm.setSenderEMail((String) catgDO.getFirstValue("QueueDefinition", "REPLYADDRESS"));
            // String.valueOf gives "true", "false" or "null" for the deleted flag.
            userForm.setIsDeleted(String.valueOf(catgDO.getFirstValue("QueueDefinition", "ISDELETED")));
            request.setAttribute("ISDELETEDGROUP" , (Boolean) catgDO.getFirstValue("QueueDefinition", "ISDELETED"));
        }
        if (catgDO.containsTable("Queue_Technician")) {
            Row tempRow;
            Long techValue;
            Iterator qTechItr = catgDO.getRows("Queue_Technician");
            // The first technician row is read before the loop, so the Queue_Technician table must
            // hold at least one row whenever it is present.
            tempRow = (Row) qTechItr.next();
            techValue = (Long) tempRow.get("TECHNICIANID");
            TreeMap seltechList = new TreeMap();
            TreeMap avaitechList = new TreeMap();
            // Names come from the technicians of the group's site. A selected technician who is
            // not in that list is kept with a null name.
            Hashtable techList = ServiceDeskUtil.getInstance().getAllTechnician((Long) (catgDO.getFirstValue("QueueDefinition", "SITEID")));
            Set techSet = techList.keySet();
            Iterator avaiTechItr = techSet.iterator();
            seltechList.put(techValue, techList.get(techValue));
            while (qTechItr.hasNext()) {
                tempRow = (Row) qTechItr.next();
                techValue = (Long) tempRow.get("TECHNICIANID");
                seltechList.put(techValue, techList.get(techValue));
            }//end of while
            if (seltechList.size() > 0) {
                ServiceDeskUtil.getInstance().getAsArrayList(seltechList, request, "selTechList");
            }
            // Available technicians are the site's technicians not already selected. For site
            // technicians {1, 2, 3} with 2 selected, selTechList is {2} and avaiTechList is {1,
            // 3}, both ordered by id.
            while (avaiTechItr.hasNext()) {
                Long avaiTechId = (Long) (avaiTechItr.next());
                if (!seltechList.containsKey(avaiTechId)) {
                    avaitechList.put(avaiTechId, techList.get(avaiTechId));
                }
            }//end of while
            ServiceDeskUtil.getInstance().getAsArrayList(avaitechList, request, "avaiTechList");
        }//end of if QueueTechnician
        //get orgrole details
        if (!ServiceDeskUtil.getInstance().isAssetBuild()) {
            logger.log(Level.FINE, "setting orgRole info in form.");
            JSONObject ipJson = new JSONObject();
            JSONObject result = new JSONObject();
            String entity = "support_group_role_association";

            // Role associations are fetched for this group id only: the first 100, starting at
            // index 0, sorted by role name.
            JSONObject search_criteria = new JSONObject();
            search_criteria.put("field", "support_group.id");
            search_criteria.put("condition", "is");
            search_criteria.put("value", userForm.getGroupId());

            JSONObject list_info = new JSONObject();
            list_info.put("row_count", 100);
            list_info.put("start_index", 0);
            list_info.put("search_criteria", search_criteria);
            list_info.put("sort_field", "group_role.name");
            ipJson.put("list_info", list_info);

            JSONArray associationArray = (JSONArray) SDPAPIUtil.getJSONArrayForEntity(entity, list_info, null, true, false);
            // A null result becomes an empty JSON array, so the page always gets a list.
            if (associationArray != null) {
                userForm.setRoleDetails(associationArray.toString());
                request.setAttribute("roleDetails", associationArray);
            } else {
                userForm.setRoleDetails("[]");
                request.setAttribute("roleDetails", new JSONArray());

            }
        }
        logger.exiting("QueueDefAction", "setQInfoInForm");
        return queueHM;
    }

    public DataObject addQueueDetails(DataObject dataDo, QueueDefForm userForm) {
        return dataDo;

    }

    public DataObject addQueueDetails(DataObject dataDo, QueueDefForm userForm, boolean addEmailInDB) {
        return dataDo;

    }

    public void getGroupDetails(Long queueId, QueueDefForm form) {
    }

    /**
     * Decides whether the current user may change a group of the given site. SDAdmin always may. A
     * site admin may only when the site is in their cached site list. A null site, which is a
     * default-site group, needs SDAdmin. Any exception is logged and treated as no access.
     */
    public boolean checkAccessForSupportGroup(Long siteId) {
        try {
            if (ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin")) {
                return true;
            }
            if (siteId != null && ServiceDeskUtil.getInstance().isUserContainsRole("SDSiteAdmin")) {
                Long userId = ServiceDeskUtil.getInstance().getUserId();
                Vector availableSites = ServiceDeskUtil.getInstance().getUserSiteMappingCache(userId);
                return availableSites.contains(siteId);
            } else if (siteId != null) {
                return false;
            }
        } catch (Exception ex) {
            logger.log(Level.INFO, "Exception occurs while checking user access permission for support group with siteid : {0} ..##  {1}", new Object[]{siteId, ex});
        }
        return false;
    }
    
    /**
     * Replaces the group's role associations in non-asset builds. The roleDetails JSON from the
     * form must contain a "grouproles" array. A null value changes nothing.
     */
    public void associateUsersToGroupRoles(QueueDefForm f, Long queueID) throws Exception {
        if (!ServiceDeskUtil.getInstance().isAssetBuild()) {
            logger.log(Level.FINE, "updating orgRoles");
            String roleObj = f.getRoleDetails();
            // The group's technician ids are the only users allowed to keep a role in this group.
            Long[] queueTechs = RoleUtils.getInstance().getLongArray(f.getQueueTechnicians());
            if (roleObj != null) {
                JSONObject roleJson = new JSONObject(roleObj);
                JSONArray inputArr = roleJson.getJSONArray("grouproles");
                //make sure users are present in grroup before associating roles to them.
                JSONArray updatedRoleDetailsJSON = new JSONArray();
                // Entries without a user, or whose user is not one of the group's technicians, are
                // dropped. With technicians [4, 6] and entries for users 4 and 9, only user 4's
                // entry is sent.
                for (int i = 0; i < inputArr.length(); i++) {
                    JSONObject associateObjt = inputArr.getJSONObject(i);
                    if (associateObjt.has("user")) {
                        Long userID = associateObjt.getJSONObject("user").getLong("id");
                        for (int j = 0; j < queueTechs.length; j++) {
                            if (queueTechs[j].equals(userID)) {
                                updatedRoleDetailsJSON.put(associateObjt);
                                break;
                            }
                        }
                    }
                }
                JSONObject supportGroupJson = new JSONObject();
                supportGroupJson.put("role_associations", updatedRoleDetailsJSON);
                // The filtered list is sent as role_associations for the support_group entity
                // identified by queueID.
                RoleUtils.getInstance().updateAdminEntity("support_group", queueID.longValue(), supportGroupJson);
            }
        }

    }

}
