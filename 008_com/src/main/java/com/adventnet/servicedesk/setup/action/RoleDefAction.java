/*
 * Struts action behind the role administration screen: it lists technicians and integration keys
 * tied to a role, loads a role's permissions into the form for editing, prepares and performs role
 * deletion, and saves edited or new roles. execute reads the RoleDefForm and the "id" and "mode"
 * request parameters, then runs one branch per mode. Add, update, delete and cancel require a
 * POST. A role's permissions are AaaImpliedRole rows linking the role to other AaaRole rows.
 * addPermissionsIntoRoleDO turns checked permission names into those rows, and
 * setPermissionsInForm turns stored rows back into form arrays by matching substrings of their
 * names. Unless a branch returns early, every request ends by setting the view section and the
 * role list data and forwarding to the chosen page.
 */
package com.adventnet.servicedesk.setup.action;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.ServiceDeskException;
import com.adventnet.servicedesk.admin.util.AdminUtil;
import com.adventnet.servicedesk.notification.util.NotificationFactory;
import com.adventnet.servicedesk.orgroles.util.RoleUtils;
import com.adventnet.servicedesk.setup.form.RoleDefForm;
import com.adventnet.servicedesk.setup.util.UserAdminUtil;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.common.util.IntegrationKeyUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.mdh.MDHUsers;
import com.calvodex.servicedesk.asset.thread.DCBundlingThread;
import com.calvodex.servicedesk.security.XSSEncoder;
import com.calvodex.servicedesk.utils.ApplicationsUtil;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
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
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stateless apart from the static logger; all per-request data lives in locals, the request
 * attributes and the session-scoped form bean, which carries checkbox selections and button
 * markers between requests.
 */
public class RoleDefAction extends Action {

    private static Logger logger = Logger.getLogger(RoleDefAction.class.getName());

    /**
     * Method execute
     *
     * @param mapping class ActionMapping Instance
     * @param form class ActionForm Instance
     * @param request class HttpServletRequest Instance
     * @param response class HttpServletResponse Instance
     */
    public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response)
            throws Exception {

        // With respect check if remote server then redirect
        if (ServiceDeskUtil.getInstance().isRemoteServer()) {
            // On a remote server every mode is refused before the form is even read, so no branch
            // below can run there.
            return mapping.findForward("AuthError");
        }
        logger.log(Level.INFO, "Inside RoleDefAction ......... ");
        request.setAttribute("tabName", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.header.admin"));
        // Every later form access goes through f; a mapping that supplies another form type fails
        // here with a ClassCastException before any branch runs.
        RoleDefForm f = (RoleDefForm) form;
        // roleID comes from the form and is used only by the update path; the view, edit, fetch
        // and delete paths use rolID from the "id" request parameter instead.
        String roleID = f.getItemID();
        logger.log(Level.FINEST, "roleID : {0}", roleID);
        String roleName = f.getName();
        logger.log(Level.FINEST, "roleName : {0}", roleName);
        String roleDesc = f.getDescription();

        String woControl[] = f.getWoControl();
        String woFGAAddControl[] = f.getWoFGAAddControl();
        String woFGAEditControl[] = f.getWoFGAEditControl();
        String woFGADeleteControl[] = f.getWoFGADeleteControl();
        String assetControl[] = f.getAssetControl();
        String wsControl[] = f.getWsControl();
        String prControl[] = f.getPrControl();
        String chControl[] = f.getChControl();
        String relControl[] = f.getRelControl();
        String purchaseControl[] = f.getPurchaseControl();
        String purchaseRequestControl[] = f.getPurchaseRequestControl();
        String assetFGAAddControl[] = f.getAssetFGAAddControl();
        String contractControl[] = f.getContractControl();
        String solutionControl[] = f.getSolutionControl();
        String reportsControl[] = f.getReportsControl();
        String announcementControl[] = f.getAnnouncementControl();
        String purchaseFGAControl[] = f.getPurchaseFGAControl();
        String wsFGAEditControl[] = f.getWsFGAEditControl();
        // The add and update paths call equals on this value directly. The form must therefore
        // always carry a scope value; setFormValuesNull resets it to "All" rather than null for
        // that reason.
        String showAssignedRequests = f.getShowAssignedRequests();

        // These button values only serve as markers. The add and update paths read updateAndAddNew
        // and addAndAddNew to stay on the detail view, and clear all of them on the form
        // afterwards.
        String updateButton = f.getUpdateButton();
        logger.log(Level.FINEST, "updateButton : {0}", updateButton);
        String updateAndAddNew = f.getUpdateAndAddNew();
        logger.log(Level.FINEST, "updateAndAddNew : {0}", updateAndAddNew);
        String cancel = f.getCancel();
        logger.log(Level.FINEST, "cancel : {0}", cancel);
        String addButton = f.getAddButton();
        logger.log(Level.FINEST, "addButton : {0}", addButton);
        String addAndAddNew = f.getAddAndAddNew();
        logger.log(Level.FINEST, "addAndAddNew : {0}", addAndAddNew);
        // Field level Access control for Discovery
        String discoveryFGAControl[] = f.getDiscoveryFGAControl();
        logger.log(Level.FINEST, "discoveryFGAControl : {0} ", discoveryFGAControl);
        String reportsFGAControl[] = f.getReportsFGAControl();
        logger.log(Level.FINE, "reportsFGAControl : {0} ", reportsFGAControl);
        // Starts on the list; it is switched to "detView" by a successful edit load, by the "and
        // add new" buttons, and by every save or add failure so the user sees the form again.
        String divToShow = "listView";

        // For enabling or disabling CMDB access
        String cmdbRole = f.getEnableCMDB();
        logger.log(Level.FINEST, "cmdbRole : {0}", cmdbRole);

        // Because the first branch needs both rolID and mode, the update, add and cancel modes
        // below are reached only when no "id" parameter is sent. With an id present, only the four
        // id-based modes are matched.
        String rolID = request.getParameter("id");
        String mode = request.getParameter("mode");
        String confirm_delete = null;
        confirm_delete = request.getParameter("confirm_delete");

        //Added for role notification
        boolean enableMailNotify = f.getEnableMailNotify();
        // Only the fetch_tech_dtls mode changes this to "techPage". The viewRoleToTech mode and
        // the POST and permission refusals return their own forwards before reaching the final
        // forward.
        String retPage = "rolePage";
        // Collects a readable record of the saved role, such as the id, name, description and each
        // checked permission group, which is written to the system log after a successful add or
        // update.
        StringBuffer roleBuf = new StringBuffer();

        logger.log(Level.INFO, "Role id : {0}, Mode : {1}", new Object[]{rolID, mode});

        // Holds role ids as strings so they can be compared directly with the string ids from the
        // request and the form; a Long compared against these would never match.
        Vector defaultRoleIds = getDefaultRoleIds();

        // Holds role names, not ids, so it is checked against names such as the submitted roleName
        // or the name read from the database.
        Vector mandatoryPermissions = ServiceDeskUtil.getMandatoryRoles();
        request.setAttribute("mandatoryPermissions", mandatoryPermissions);

        boolean isOutgoingMailConfigured = ServiceDeskUtil.getInstance().isOutgoingMailConfigured();

        // Deleting or viewing an existing role needs both an id and a mode. Every other mode is
        // handled in the else-if chain that follows this block.
        if (rolID != null && mode != null) {

            if (mode.equalsIgnoreCase("viewRoleToTech")) {
                // role is associated to a technician(s), so display the associated technicians.
                Long roleId = new Long(rolID);
                DataObject dobj = UserAdminUtil.getInstance().getTechniciansWithRole(roleId);
                // setTechnicianNames publishes the quoted, comma-joined first names and their
                // count as TechNames and TechCount for the roletotech page.
                setTechnicianNames(dobj, request);

                // Integration key names are gathered only outside the asset build. Keys "A" and
                // "B" become the string "A", "B", each name in double quotes and joined by a comma
                // and a space, in the map's iteration order.
                if (!ServiceDeskUtil.getInstance().isAssetBuild()) {
                    Map<Long, String> integKeyObj = IntegrationKeyUtil.getInstance().getIntegrationKeysAssociatedToRole(roleId);
                    if (integKeyObj != null && integKeyObj.size() > 0) {
                        String integratioKeyNames = null;
                        for (Long integrationKeyID : integKeyObj.keySet()) {
                            if (integratioKeyNames == null) {
                                integratioKeyNames = "\"" + integKeyObj.get(integrationKeyID) + "\"";
                            } else {
                                integratioKeyNames = integratioKeyNames + ", \"" + integKeyObj.get(integrationKeyID) + "\"";
                            }
                        }
                        request.setAttribute("INTEGRATION_KEY_NAMES", integratioKeyNames);
                        request.setAttribute("INTEGRATION_KEY_COUNTS", integKeyObj.size());
                    }
                }

                // Returns directly, so the default page, the view-section flag and the role list
                // data set at the end of execute are not prepared for this page.
                return mapping.findForward("roletotech");

            } else if (mode.equals("edit")) {

                // role is selected. so display the permissions associated to that role.
                try {
                    // Default roles, whose ids come from UVHValues, cannot be opened for editing.
                    // The single exception is the site-admin role found by getSDSiteAdminRoleId.
                    if (defaultRoleIds.contains(rolID) && (!rolID.equals(getSDSiteAdminRoleId().toString()))) {
                        return mapping.findForward("AuthError");
                    }
                    // getRoleDetails throws ServiceDeskException carrying the ER_NO_DATA_EXISTS
                    // code when no AaaRole row matches. The first catch below turns that into the
                    // "no data" message.
                    DataObject roleDO = getRoleDetails(new Long(rolID));
                    logger.log(Level.FINEST, "The Role - Permission DO  is {0}", roleDO);
                    setPermissionsInForm(request, roleDO, form);
                    f.setItemID(rolID);
                    // Both the form and a request attribute carry the id, so the detail view can
                    // post it back as itemID when the role is saved.
                    request.setAttribute("roleID", rolID);

                    divToShow = "detView";

                } catch (ServiceDeskException sde) {
                    // The table maps error names to localized messages and is handed to
                    // handleException together with the exception's own code, so the message shown
                    // depends on which error the lookup raised.
                    Hashtable ht = new Hashtable();
                    ht.put("ER_NO_DATA_EXISTS", MessageFormat.format(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.common.failure.nodata"), ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.role")));
                    ht.put("Default_Message",MessageFormat.format(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.common.failure.defaulterror"),ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.role")));
                    ServiceDeskUtil.getInstance().handleException(sde.getErrorCode(), request, ht);
                    logger.log(Level.SEVERE, "Exception while fetching the role details ", sde);
                } catch (DataAccessException dae) {
                    Hashtable ht = new Hashtable();
                    ht.put("Default_Message",MessageFormat.format(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.common.failure.defaulterror"),ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.role")));
                    ServiceDeskUtil.getInstance().handleException(dae.getErrorCode(), request, ht);
                    logger.log(Level.SEVERE, "Exception while fetching the role details ", dae);
                } catch (Exception e) {
                    // Any other failure adds a generic failure message. divToShow stays "listView"
                    // in every error case of this branch.
                    ServiceDeskUtil.addFailureMessage(request, MessageFormat.format(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.common.failure.defaulterror"),ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.role")), true);
                    logger.log(Level.SEVERE, " Exception while trying to get the role details : ", e);
                }
            } else if (mode.equals("fetch_tech_dtls")) {
                // get all the technicians associated with the selected role. 
                try {
                    // Prepares the delete confirmation page: it lists technicians and integration
                    // key owners to notify, and prefills the most recent role-delete notification
                    // title and body.
                    Hashtable ht = null;
                    String title = "";
                    String content = "";
                    if (checkifRoleisAssigned(new Long(rolID))) {// if role is associated
                        // Besides returning user id to name entries, getUsersforRole stores a
                        // comma-terminated email list in the "userEMailId" request attribute. The
                        // integration-key block below reads and extends that list.
                        ht = getUsersforRole(new Long(rolID), request);
                        if (ht.size() > 0) {
                            // An empty table adds no "techArrayList" attribute at all, rather than
                            // an empty list.
                            ServiceDeskUtil.getAsArrayList(ht, request, "techArrayList");
                        }
                    }

                    if (IntegrationKeyUtil.getInstance().isRoleAssignedToIntegrationKey(new Long(rolID))) {
                        Map<Long, String> integKeyObj = IntegrationKeyUtil.getInstance().getIntegrationKeysAssociatedToRole(new Long(rolID));
                        if (integKeyObj.size() > 0) {
                            request.setAttribute("INTEGRATION_KEY_DETAILS", integKeyObj);
                            String userEMailId = (String) request.getAttribute("userEMailId");
                            List<String> userEMailIdsArray = new ArrayList<String>();
                            // split on a trailing-comma list drops the empty last piece, so
                            // "a@x,b@x," becomes ["a@x","b@x"]. When no technician list was set,
                            // the list starts as an empty string.
                            if (userEMailId != null) {
                                userEMailIdsArray = Arrays.asList(userEMailId.split(","));
                            } else {
                                userEMailId = "";
                            }
                            ArrayList<String> emailIDs = new ArrayList<String>();
                            Long ownerID = null;
                            String emailID = null;
                            for (Long integrationKeyID : integKeyObj.keySet()) {
                                ownerID = IntegrationKeyUtil.getInstance().getIntegrationKeyOwnerID(integrationKeyID);
                                if (ownerID != null) {
                                    emailID = ServiceDeskUtil.getInstance().getUserEMailID(ownerID);
                                    // An owner's email is added only once and only if it is not
                                    // already in the technician list. With "a@x,b@x," and owners
                                    // b@x and c@x, the result is "a@x,b@x,c@x,", keeping the
                                    // trailing comma format.
                                    if (emailID != null && (!emailIDs.contains(emailID)) && (!userEMailIdsArray.contains(emailID))) {
                                        emailIDs.add(emailID);
                                        userEMailId = userEMailId + emailID + ",";
                                    }
                                }
                            }
                            request.setAttribute("userEMailId", userEMailId);
                        }
                    }

                    // Finds earlier notifications of type ROLE_DELETE, the same type the delete
                    // branch records when it mails. Their stored title and description prefill the
                    // confirmation mail form.
                    Criteria crit = new Criteria(Column.getColumn("Notification", "NOTIFICATIONTYPE"), "ROLE_DELETE", 0);
                    SelectQueryImpl sqi = new SelectQueryImpl(Table.getTable("Notification"));
                    sqi.addSelectColumn(Column.getColumn("Notification", "NOTIFICATIONID"));
                    Join descJoin = new Join("Notification", "NotificationToDesc", new String[]{"NOTIFICATIONID"}, new String[]{"NOTIFICATIONID"}, 1);
                    sqi.addJoin(descJoin);
                    sqi.addSelectColumn(Column.getColumn("NotificationToDesc", "NOTIFICATIONID"));
                    sqi.addSelectColumn(Column.getColumn("NotificationToDesc", "DESCRIPTION"));
                    sqi.addSelectColumn(Column.getColumn("Notification", "NOTIFICATIONTITLE"));
                    // The sort on NOTIFICATIONID decides which stored notification getFirstRow
                    // returns below, so changing it changes which earlier mail is offered as the
                    // template.
                    sqi.addSortColumn(new SortColumn(Column.getColumn("Notification", "NOTIFICATIONID"), false));
                    sqi.setCriteria(crit);

                    DataObject dataObj = DataAccessUtil.getInstance().get(sqi);
                    // With no earlier notification, title and content stay empty strings, so the
                    // page always receives both attributes.
                    if (dataObj != null && !dataObj.isEmpty()) {
                        Row notifyRow = dataObj.getFirstRow("Notification");
                        title = (String) notifyRow.get("NOTIFICATIONTITLE");
                        Row notifyDesc = dataObj.getFirstRow("NotificationToDesc");
                        content = (String) notifyDesc.get("DESCRIPTION");
                    }

                    request.setAttribute("notificationTitle", title);
                    request.setAttribute("notificationContent", content);
                } catch (Exception e) {
                    logger.log(Level.SEVERE, "Exception occurred while fetching tecnicians.", e);
                    ServiceDeskUtil.addFailureMessage(request, MessageFormat.format(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.common.delete.failure.defaulterror"),ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.role")), true);
                }
                // Tells the confirmation page whether the mail option can be offered; deletion
                // itself checks the same flag again before sending.
                if (isOutgoingMailConfigured) {
                    request.setAttribute("MailConfigured", "true");
                }
                retPage = "techPage";

            } else if (mode.equals("delete")) {

                // Validate request method. Proceed only if it is a POST request.
                if (!"post".equalsIgnoreCase(request.getMethod())) {
                    response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
                    return mapping.findForward("AuthError");
                }

                try {
                    boolean ret = false;
                    boolean isRoleAssignedToIntegrationKey = false;
                    Map<Long, String> integKeyObj = null;
                    String delSuccess = "false";
                    // The first request, without confirm_delete, only checks usage. If the role is
                    // assigned to a technician or to an integration key, ret becomes true and
                    // nothing is deleted. The integration-key check runs second, so it overwrites
                    // ASSIGED_FOR when both apply.
                    if (confirm_delete == null) {
                        ret = checkifRoleisAssigned(new Long(rolID));
                        if (ret) {
                            request.setAttribute("ASSIGED_FOR", "TECHNICIAN");
                        }
                        isRoleAssignedToIntegrationKey = IntegrationKeyUtil.getInstance().isRoleAssignedToIntegrationKey(new Long(rolID));
                        if (isRoleAssignedToIntegrationKey) {
                            ret = true;
                            request.setAttribute("ASSIGED_FOR", "INTEGRATION_KEY");
                            integKeyObj = IntegrationKeyUtil.getInstance().getIntegrationKeysAssociatedToRole(new Long(rolID));
                        }
                    } else {
                        // Once confirm_delete is present, ret stays false, so the role is deleted
                        // even when still assigned. The integration keys are still loaded so they
                        // can be deactivated after the delete.
                        isRoleAssignedToIntegrationKey = IntegrationKeyUtil.getInstance().isRoleAssignedToIntegrationKey(new Long(rolID));
                        integKeyObj = IntegrationKeyUtil.getInstance().getIntegrationKeysAssociatedToRole(new Long(rolID));
                    }
                    // The page reads isRoleAssigned and ROLE_ID to decide whether to show the
                    // confirmation or the result.
                    request.setAttribute("isRoleAssigned", ret);
                    request.setAttribute("ROLE_ID", new Long(rolID));
                    if (!ret) {

                        // The name is read through the SDRoles join, so only roles that have an
                        // SDRoles row get a name. Without one, roleName1 stays null and the
                        // refusal branch is taken.
                        SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("SDRoles"));
                        sql.addSelectColumn(Column.getColumn("AaaRole", "ROLE_ID"));
                        sql.addSelectColumn(Column.getColumn("AaaRole", "NAME"));
                        Join join = new Join("SDRoles", "AaaRole", new String[]{"ROLE_ID"}, new String[]{"ROLE_ID"}, 1);
                        sql.addJoin(join);
                        Criteria roleCrit = new Criteria(Column.getColumn("AaaRole", "ROLE_ID"), new Long(rolID), 0);
                        sql.setCriteria(roleCrit);
                        DataObject dobj = DataAccessUtil.getInstance().get(sql);
                        String roleName1 = null;
                        if (dobj.containsTable("AaaRole")) {
                            roleName1 = (String) dobj.getFirstRow("AaaRole").get("NAME");
                        }
                        // Mandatory roles, matched by name, and default roles, matched by id, are
                        // never deleted; they get the failure message built with the HTML-encoded
                        // name instead.
                        if (roleName1 != null && !mandatoryPermissions.contains(roleName1) && !defaultRoleIds.contains(rolID)) {
                            RoleUtils ru = RoleUtils.getInstance();
                            // The implied roles and the role's users must be read before the
                            // delete, because the AaaImpliedRole and assignment data are gone
                            // afterwards. The user list is gathered only when the role grants
                            // ViewInventoryWS or AERemoteControl.
                            ArrayList<String> impliedRoles = ru.getImpliedRolesForList(new JSONArray().put(new JSONObject().put("id", new Long(rolID))));
                            ArrayList<Long> userList = null;
                            if ((impliedRoles != null && (impliedRoles.contains("ViewInventoryWS") || impliedRoles.contains("AERemoteControl")))) {

                                ArrayList roleNames = new ArrayList();
                                roleNames.add(roleName1);
                                userList = ru.getAllUserForRole(roleNames, new ArrayList());
                            }
                            // Deletes by AaaRole ROLE_ID; dependent rows are handled by the
                            // persistence layer. A referenced-row failure raises
                            // DataAccessException, which is mapped to ER_ROW_IS_REFERENCED below.
                            ResourcesUtil.getInstance().delete(new Criteria(Column.getColumn("AaaRole", "ROLE_ID"), new Long(rolID), 0));
                            ServiceDeskUtil.addSuccessMessage(request, MessageFormat.format(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.common.delete.success"),ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.role")));
                            ServiceDeskUtil.getInstance().populateSystemLog("Admin", "Role", "Role Id: \"" + rolID + "\" has deleted.", "", 2, 3);
                            delSuccess = "true";
                            request.setAttribute("deleteSuccess", delSuccess);
                            // Mail goes out only when the user ticked the notify option and
                            // outgoing mail is configured. The addresses, subject and body come
                            // straight from the confirmation form, and the send is recorded as a
                            // ROLE_DELETE notification, which is what fetch_tech_dtls later reads
                            // back as the template.
                            if (enableMailNotify && isOutgoingMailConfigured) {
                                String mailToAddress = f.getMailToAddress();
                                String mailccAddress = f.getMailccAddress();
                                String mailSubject = f.getMailSubject();
                                String mailDescription = f.getMailDescription();

                                Long userID = ServiceDeskUtil.getInstance().getLoggedInUserID(request);
                                NotificationFactory notifFactory = NotificationFactory.getInstance();
                                String messageId = notifFactory.sendMailNotification(mailToAddress, mailSubject, mailDescription, mailccAddress);
                                notifFactory.populateNotificationTable(null, userID, mailSubject, mailDescription, "ROLE_DELETE", messageId, mailToAddress, mailccAddress, null, null);
                            }

                            // Each integration key that used the role is marked inactive. The
                            // system log entry and the bell notification are produced only for
                            // keys whose owner id is found.
                            if (isRoleAssignedToIntegrationKey && (integKeyObj != null && integKeyObj.size() > 0)) {
                                Long ownerID = null;
                                for (Long integrationKeyID : integKeyObj.keySet()) {
                                    IntegrationKeyUtil.getInstance().markAsInActive(integrationKeyID);
                                    ownerID = IntegrationKeyUtil.getInstance().getIntegrationKeyOwnerID(integrationKeyID);
                                    if (ownerID != null) {
                                        ServiceDeskUtil.getInstance().populateSystemLog("Admin", "Role", "Role [ ID : \"" + rolID + "\", NAME : \"" + roleName1 + "\" ] associated with the integration key [ \"" + integKeyObj.get(integrationKeyID) + "\"] is deleted. The integration key's status is moved to inactive status.", "", 2, 3);
                                        IntegrationKeyUtil.getInstance().sendIntegrationKeyBellNotification("role_delete", integrationKeyID, ownerID);
                                    }
                                }
                            }
                            // A failure while starting the background push is logged and
                            // swallowed, so the successful delete and its message stand.
                            try {
                                if (userList != null) {
                                    DCBundlingThread deleteThread = new DCBundlingThread("6");
                                    deleteThread.setUserList(userList);
                                    deleteThread.start();
                                }
                            } catch (Exception e) {
                                logger.log(Level.SEVERE, "Exception while pushing users to DC based on role changes :: " + e.getMessage());
                            }
                        } else {
                            ServiceDeskUtil.addFailureMessage(request, MessageFormat.format(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.roles.deleterole.failure.mandatory"), XSSEncoder.getInstance().encodeHTML(roleName1)), false);
                        }
                    }
                } catch (DataAccessException dae) {
                    // The ER_ROW_IS_REFERENCED entry covers a role that other data still points
                    // to; the other two entries cover a missing role and any other code.
                    logger.log(Level.SEVERE, "Exception occurred while deleting role.", dae);
                    Hashtable ht = new Hashtable();
                    ht.put("ER_NO_DATA_EXISTS", MessageFormat.format(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.common.failure.nodata"), ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.role")));
                    ht.put("ER_ROW_IS_REFERENCED", MessageFormat.format(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.common.delete.failure.referenced"), ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.role")));
                    ht.put("Default_Message",MessageFormat.format(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.common.delete.failure.defaulterror"),ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.role")));
                    ServiceDeskUtil.getInstance().handleException(dae.getErrorCode(), request, ht);

                } catch (Exception e) {
                    // Any other exception is only logged; no failure message is added, so the page
                    // shows neither success nor failure.
                    logger.log(Level.SEVERE, "Exception occurred while deleting role.", e);
                }
            }
        } else if ("update".equals(mode)) {
            // Validate request method. Proceed only if it is a POST request.
            if (!"post".equalsIgnoreCase(request.getMethod())) {
                // Saving changes data, so only POST is accepted; any other method gets a 400
                // status plus the AuthError forward.
                response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
                return mapping.findForward("AuthError");
            }
            Long sdSiteAdminRoleId = getSDSiteAdminRoleId();
            // Mandatory role names and default role ids may not be edited, except the site-admin
            // role. A null site-admin id refuses every such role. The redirect is written to the
            // response directly, so execute returns null and Struts forwards nowhere.
            if (mandatoryPermissions.contains(roleName) || defaultRoleIds.contains(roleID)) {
                if(sdSiteAdminRoleId == null || !sdSiteAdminRoleId.toString().equals(roleID)){
                    response.sendRedirect("/jsp/AuthError.jsp");
                    return null;
                }
            }

            DataObject aaaRoleTbl = null;

            try {
                // The whole AaaRole table is loaded once so addPermissionsIntoRoleDO can resolve
                // each permission name to its ROLE_ID without a query per name.
                SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("AaaRole"));
                sql.addSelectColumn(Column.getColumn("AaaRole", "*"));
                aaaRoleTbl = DataAccessUtil.getInstance().get(sql);
            } catch (Exception e) {
                logger.log(Level.SEVERE, " Exception while trying to get the aaa role table's DO : ", e);
            }

            // "Update and add new" keeps the detail form open after saving; a plain update returns
            // to the list unless an error switches the view.
            if (updateAndAddNew != null) {
                divToShow = "detView";
            }

            // role is updated
            if (aaaRoleTbl != null) {


                try {
                    // The transaction begins before the old state is read, so the read, the delete
                    // of old permissions and the update form one unit; each catch below rolls it
                    // back.
                    ResourcesUtil.getInstance().getUserTransaction().begin();
                    // Snapshot of the role and its permissions before any change. The later diff
                    // against the rebuilt DO decides whether logged-in users' sessions must be
                    // reset.
                    DataObject roleDO_Old = getRoleDetails(new Long(roleID));

                    ArrayList<Long> userList = null;
                    RoleUtils ru = RoleUtils.getInstance();
                    boolean oldRoleHasAESubRole = false;
                    if (roleDO_Old.containsTable("AaaRole")) {
                        String role = (String) roleDO_Old.getFirstValue("AaaRole", "NAME");
                        request.setAttribute("roleName", role);
                        ArrayList roleNames = new ArrayList();
                        roleNames.add(role);
                        ArrayList<String> impliedRoles = ru.getImpliedRolesForList(new JSONArray().put(new JSONObject().put("id", new Long(roleID))));
                        ArrayList<Long> allUserList = null;

                        // If the role currently grants ViewInventoryWS or AERemoteControl, all its
                        // users are kept for a possible removal push. Otherwise only users who do
                        // not already get AERemoteControl, ViewInventoryWS, DCAdmin or DCGuest
                        // through another role are kept, because only they would newly gain
                        // access.
                        if ((impliedRoles != null && (impliedRoles.contains("ViewInventoryWS") || impliedRoles.contains("AERemoteControl")))) {
                            oldRoleHasAESubRole = true;
                            userList = ru.getAllUserForRole(roleNames, new ArrayList());
                        } else {
                            allUserList = ru.getAllUserForRole(roleNames, new ArrayList());
                            userList = new ArrayList<Long>();
                            for (Long usr : allUserList) {
                                ArrayList<String> userRoles = ru.getImpliedRolesForUserId(usr);
                                // users holding these roles through another role are skipped
                                if ((userRoles != null && (userRoles.contains("AERemoteControl") || userRoles.contains("ViewInventoryWS") || userRoles.contains("DCAdmin") || userRoles.contains("DCGuest")))) {

                                } else {
                                    userList.add(usr);
                                }
                            }
                        }

                    }
                    // All current permissions are deleted and the role reloaded, so roleDO starts
                    // with only the role and its SDRoles row. Every permission must then come from
                    // the submitted form; a category whose array is null ends up with no
                    // permissions.
                    Criteria crit = new Criteria(Column.getColumn("AaaImpliedRole", "ROLE_ID"), new Long(roleID), 0);
                    ResourcesUtil.getInstance().delete(crit);

                    DataObject roleDO = getRoleDetails(new Long(roleID));
                    // modifying the role
                    if (roleDO.containsTable("AaaRole")) {
                        // The site-admin role keeps its fixed name whatever was typed; every other
                        // role takes the submitted name.
                        if(sdSiteAdminRoleId != null && roleID.equals(sdSiteAdminRoleId.toString())) {
                            roleDO.set("AaaRole", "NAME", "SDSiteAdmin");
                        }else{
                            roleDO.set("AaaRole", "NAME", roleName);
                        }
                        roleDO.set("AaaRole", "DESCRIPTION", roleDesc);
                    }

                    Long id = (Long) roleDO.getFirstValue("AaaRole", "ROLE_ID");
                    // Under an MSP license, a role saved with the name SDAccountAdmin also implies
                    // SDSiteAdmin.
                    if (ServiceDeskUtil.getInstance().isMSPLicense() && "SDAccountAdmin".equals(roleName)) {
                        roleDO = addPermissionsIntoRoleDO(aaaRoleTbl, roleDO, id, new String[]{"SDSiteAdmin"});
                    }
                    // A role submitted with the name SDSiteAdmin always receives a fixed set of
                    // department and technician permissions. The service desk build adds two
                    // configuration permissions, and other builds add requester permissions
                    // instead.
                    if ("SDSiteAdmin".equals(roleName)) {
                        String defaultRoles[] = null;
                        if (ServiceDeskUtil.getInstance().isServiceDeskBuild()) {
                            defaultRoles = new String[]{"ViewDept", "CreateDept", "ModifyDept", "DeleteDept", "ViewTechnician", "CreateTechnician", "DeleteTechnician","IncidentBusinessRuleConfig","ServiceLevelAgreementConfig"};
                        } else {
                            defaultRoles = new String[]{"ViewDept", "CreateDept", "ModifyDept", "DeleteDept", "ViewTechnician", "CreateTechnician", "DeleteTechnician", "ViewRequester", "CreateRequester", "ModifyRequester", "DeleteRequester"};
                        }
                        roleDO = addPermissionsIntoRoleDO(aaaRoleTbl, roleDO, id, defaultRoles);
                    }

                    // Starts the system-log text. For id 5 named "Helpdesk" the buffer begins Id:
                    // "5", then Name: "Helpdesk" and Description on new lines, followed by one
                    // line per permission group added below.
                    roleBuf.append("Id: \"" + id + "\"");
                    roleBuf.append("\nName: \"" + roleName + "\"");
                    roleBuf.append("\nDescription: \"" + roleDesc + "\"");
                    // Eventhogh role description is not a permission, for the logging purpose am appending the role info also onto the permission data buffer.


                    if (assetControl != null) {
                        roleDO = addPermissionsIntoRoleDO(aaaRoleTbl, roleDO, id, assetControl);
                    }

                    if (wsControl != null) {
                        roleDO = addPermissionsIntoRoleDO(aaaRoleTbl, roleDO, id, wsControl);
                        roleBuf.append("\nInventory: \"");

                        // Joins the checked values with ", ":
                        // ["ViewInventoryWS","ModifyInventoryWS"] gives Inventory:
                        // "ViewInventoryWS, ModifyInventoryWS". The same loop shape repeats for
                        // every group below.
                        for (int i = 0; i < wsControl.length; i++) {
                            if (i == 0) {
                                roleBuf.append(wsControl[i]);
                            } else {
                                roleBuf.append(", " + wsControl[i]);
                            }
                        }
                        roleBuf.append("\"");
                    }

                    if (purchaseControl != null) {
                        roleDO = addPermissionsIntoRoleDO(aaaRoleTbl, roleDO, id, purchaseControl);
                        roleBuf.append("\nPurchase: \"");

                        for (int i = 0; i < purchaseControl.length; i++) {
                            if (i == 0) {
                                roleBuf.append(purchaseControl[i]);
                            } else {
                                roleBuf.append(", " + purchaseControl[i]);
                            }
                        }
                        roleBuf.append("\"");
                    }

                    // Purchase request permissions are stored only while that feature is enabled;
                    // with it disabled, submitted values are dropped.
                    if (purchaseRequestControl != null && ServiceDeskUtil.getInstance().isPurchaseRequestEnabled()) {
                        roleDO = addPermissionsIntoRoleDO(aaaRoleTbl, roleDO, id, purchaseRequestControl);
                        roleBuf.append("\nPurchaseRequest: \"");

                        for (int i = 0; i < purchaseRequestControl.length; i++) {
                            if (i == 0) {
                                roleBuf.append(purchaseRequestControl[i]);
                            } else {
                                roleBuf.append(", " + purchaseRequestControl[i]);
                            }
                        }
                        roleBuf.append("\"");
                    }
                    if (assetFGAAddControl != null) {
                        roleDO = addPermissionsIntoRoleDO(aaaRoleTbl, roleDO, id, assetFGAAddControl);
                        roleBuf.append("\nPurchase Advance Permission: \"");

                        for (int i = 0; i < assetFGAAddControl.length; i++) {
                            if (i == 0) {
                                roleBuf.append(assetFGAAddControl[i]);
                            } else {
                                roleBuf.append(", " + assetFGAAddControl[i]);
                            }
                        }
                        roleBuf.append("\"");
                    }
                    if (purchaseFGAControl != null) {
                        roleDO = addPermissionsIntoRoleDO(aaaRoleTbl, roleDO, id, purchaseFGAControl);
                        roleBuf.append("\nPurchase Advance Permission: \"");

                        for (int i = 0; i < purchaseFGAControl.length; i++) {
                            if (i == 0) {
                                roleBuf.append(purchaseFGAControl[i]);
                            } else {
                                roleBuf.append(", " + purchaseFGAControl[i]);
                            }
                        }
                        roleBuf.append("\"");
                    }

                    if (contractControl != null) {
                        roleDO = addPermissionsIntoRoleDO(aaaRoleTbl, roleDO, id, contractControl);
                        roleBuf.append("\nContract: \"");

                        for (int i = 0; i < contractControl.length; i++) {
                            if (i == 0) {
                                roleBuf.append(contractControl[i]);
                            } else {
                                roleBuf.append(", " + contractControl[i]);
                            }
                        }
                        roleBuf.append("\"");
                    }

                    if (reportsControl != null) {
                        roleDO = addPermissionsIntoRoleDO(aaaRoleTbl, roleDO, id, reportsControl);
                        roleBuf.append("\nReport: \"");

                        for (int i = 0; i < reportsControl.length; i++) {
                            if (i == 0) {
                                roleBuf.append(reportsControl[i]);
                            } else {
                                roleBuf.append(", " + reportsControl[i]);
                            }
                        }
                        roleBuf.append("\"");
                    }

                    if (announcementControl != null) {
                        roleDO = addPermissionsIntoRoleDO(aaaRoleTbl, roleDO, id, announcementControl);
                        roleBuf.append("\nAnnouncement: \"");

                        for (int i = 0; i < announcementControl.length; i++) {
                            if (i == 0) {
                                roleBuf.append(announcementControl[i]);
                            } else {
                                roleBuf.append(", " + announcementControl[i]);
                            }
                        }
                        roleBuf.append("\"");
                    }
                    // Account scope includes site scope. The value is rewritten to "Site", so the
                    // next check also adds ViewAssociatedSiteData and Restrict site access. As a
                    // result, "Account" yields three implied permissions and can no longer match
                    // "Owned" or "Queue" later.
                    if (showAssignedRequests.equals("Account")) {
                        roleDO = addPermissionsIntoRoleDO(aaaRoleTbl, roleDO, id, new String[]{"ViewAssociatedAccountData"});
                        showAssignedRequests = "Site";
                    }
                    if (showAssignedRequests.equals("Site")) {
                        roleDO = addPermissionsIntoRoleDO(aaaRoleTbl, roleDO, id, new String[]{"ViewAssociatedSiteData", "Restrict site access"}); //No I18N
                    }
                    // to enable or disable CMDB access for the role
                    if(cmdbRole != null && cmdbRole.equals("EnableCMDB")) {
                        roleDO = addPermissionsIntoRoleDO(aaaRoleTbl, roleDO, id, new String[]{"EnableCMDB"});
                    }

                    // Discovery permissions are stored only when the helpdesk is an IT helpdesk,
                    // as reported by MDHSettings.
                    if (discoveryFGAControl != null && MDHSettings.getInstance().isITHelpdesk()) {
                        roleDO = addPermissionsIntoRoleDO(aaaRoleTbl, roleDO, id, discoveryFGAControl);
                        roleBuf.append("\nDiscovery Advance Permission: \"");
                        for (int i = 0; i < discoveryFGAControl.length; i++) {
                            if (i == 0) {
                                roleBuf.append(discoveryFGAControl[i]);
                            } else {
                                roleBuf.append(", " + discoveryFGAControl[i]);
                            }
                        }
                        roleBuf.append("\"");
                    }

                    if (reportsFGAControl != null) {
                        roleDO = addPermissionsIntoRoleDO(aaaRoleTbl, roleDO, id, reportsFGAControl);
                        roleBuf.append("\nReports Advance Permission: \"");
                        for (int i = 0; i < reportsFGAControl.length; i++) {
                            if (i == 0) {
                                roleBuf.append(reportsFGAControl[i]);
                            } else {
                                roleBuf.append(", " + reportsFGAControl[i]);
                            }
                        }
                        roleBuf.append("\"");
                    }

                    // Request, problem, change, release and solution permissions, plus the Owned
                    // and Queue scopes, are stored only outside the asset build; there the
                    // submitted values are ignored.
                    if (!ServiceDeskUtil.getInstance().isAssetBuild()) {
                        if (woControl != null) {
                            roleDO = addPermissionsIntoRoleDO(aaaRoleTbl, roleDO, id, woControl);
                            roleBuf.append("\nRequest: \"");

                            for (int i = 0; i < woControl.length; i++) {
                                if (i == 0) {
                                    roleBuf.append(woControl[i]);
                                } else {
                                    roleBuf.append(", " + woControl[i]);
                                }
                            }
                            roleBuf.append("\"");
                        }

                        if (woFGAAddControl != null) {
                            roleDO = addPermissionsIntoRoleDO(aaaRoleTbl, roleDO, id, woFGAAddControl);
                            roleBuf.append("\nAdd Request Advance Permission: \"");

                            for (int i = 0; i < woFGAAddControl.length; i++) {
                                if (i == 0) {
                                    roleBuf.append(woFGAAddControl[i]);
                                } else {
                                    roleBuf.append(", " + woFGAAddControl[i]);
                                }
                            }
                            roleBuf.append("\"");
                        }

                        if (woFGAEditControl != null) {
                            roleDO = addPermissionsIntoRoleDO(aaaRoleTbl, roleDO, id, woFGAEditControl);
                            roleBuf.append("\nEdit Request Advance Permission: \"");

                            for (int i = 0; i < woFGAEditControl.length; i++) {
                                if (i == 0) {
                                    roleBuf.append(woFGAEditControl[i]);
                                } else {
                                    roleBuf.append(", " + woFGAEditControl[i]);
                                }
                            }
                            roleBuf.append("\"");
                        }

                        if (woFGADeleteControl != null) {
                            roleDO = addPermissionsIntoRoleDO(aaaRoleTbl, roleDO, id, woFGADeleteControl);
                            roleBuf.append("\nDelete Request Advance Permission: \"");

                            for (int i = 0; i < woFGADeleteControl.length; i++) {
                                if (i == 0) {
                                    roleBuf.append(woFGADeleteControl[i]);
                                } else {
                                    roleBuf.append(", " + woFGADeleteControl[i]);
                                }
                            }
                            roleBuf.append("\"");
                        }

                        if (prControl != null) {
                            roleDO = addPermissionsIntoRoleDO(aaaRoleTbl, roleDO, id, prControl);
                            roleBuf.append("\nProblem: \"");

                            for (int i = 0; i < prControl.length; i++) {
                                if (i == 0) {
                                    roleBuf.append(prControl[i]);
                                } else {
                                    roleBuf.append(", " + prControl[i]);
                                }
                            }
                            roleBuf.append("\"");
                        }

                        if (chControl != null) {
                            roleDO = addPermissionsIntoRoleDO(aaaRoleTbl, roleDO, id, chControl);
                            roleBuf.append("\nChange: \"");


                            for (int i = 0; i < chControl.length; i++) {
                                if (i == 0) {
                                    roleBuf.append(chControl[i]);
                                } else {
                                    roleBuf.append(", " + chControl[i]);
                                }
                            }
                            roleBuf.append("\"");
                        }


                        if (relControl != null) {
                            roleDO = addPermissionsIntoRoleDO(aaaRoleTbl, roleDO, id, relControl);
                            roleBuf.append("\nRelease: \"");

                            for (int i = 0; i < relControl.length; i++) {
                                if (i == 0) {
                                    roleBuf.append(relControl[i]);
                                } else {
                                    roleBuf.append(", " + relControl[i]);
                                }
                            }
                            roleBuf.append("\"");
                        }

                        if (wsFGAEditControl != null) {
                            roleDO = addPermissionsIntoRoleDO(aaaRoleTbl, roleDO, id, wsFGAEditControl);
                            roleBuf.append("\nInstall / Uninstall Permission: \"");
                            roleBuf.append("\"");
                        }

                        if (solutionControl != null) {
                            roleDO = addPermissionsIntoRoleDO(aaaRoleTbl, roleDO, id, solutionControl);
                            roleBuf.append("\nSolution: \"");

                            for (int i = 0; i < solutionControl.length; i++) {
                                if (i == 0) {
                                    roleBuf.append(solutionControl[i]);
                                } else {
                                    roleBuf.append(", " + solutionControl[i]);
                                }
                            }
                            roleBuf.append("\"");
                        }

                        // Owned and Queue scopes each add their own view permission plus the site
                        // restriction pair. setPermissionsInForm relies on this pairing when it
                        // reads the scope back.
                        if (showAssignedRequests.equals("Owned")) {
                            roleDO = addPermissionsIntoRoleDO(aaaRoleTbl, roleDO, id, new String[]{"ViewScopedReq", "Restrict site access", "ViewAssociatedSiteData"}); //No I18N
                        } else if (showAssignedRequests.equals("Queue")) {
                            roleDO = addPermissionsIntoRoleDO(aaaRoleTbl, roleDO, id, new String[]{"ViewQueueReq", "Restrict site access", "ViewAssociatedSiteData"}); //No I18N
                        }
                    }
                    // every role carries the common role
                    roleDO = addPermissionsIntoRoleDO(aaaRoleTbl, roleDO, id, new String[]{"CommonRole"});
                    // By this point CommonRole, which every role receives, has been appended after
                    // all form-driven permissions.
                    logger.log(Level.FINEST, "Role DO before updation is {0}", roleDO);
                    // The home page and summary configuration permissions are granted to every
                    // role outside the asset build.
                    if (!ServiceDeskUtil.getInstance().isAssetBuild()) {
                        roleDO = addPermissionsIntoRoleDO(aaaRoleTbl, roleDO, id, new String[]{"MySummaryConfig", "HomePageTaskConfig", "HomePageConfig"});
                    }

                    /*
                     * The permissions available for the associated technicians of the role id is stored in the hashtable.
                     * The session of the technicians are destroyed here
                     */
                    if (!roleDO.diff(roleDO_Old).isEmpty() || !roleDO_Old.diff(roleDO).isEmpty()) {
                        // The diff is checked in both directions so that both added and removed
                        // permissions count. Only then are the sessions and cached roles of every
                        // account holding the role cleared, forcing them to reload permissions;
                        // saving with no change leaves users logged in.
                        DataObject techForRoleDO = ServiceDeskUtil.getInstance().getUsersforRoleDO(id);
                        if (techForRoleDO.containsTable("SDAuthorizedRole")) {
                            Iterator itr = techForRoleDO.get("SDAuthorizedRole", "ACCOUNT_ID");
                            Long accountId = null;
                            while (itr.hasNext()) {
                                accountId = (Long) itr.next();
                                UserAdminUtil.getInstance().invalidateSessions(accountId);
                                MDHUsers.getInstance().removeUserRolesFromLRU(accountId, MDHThreadLocal.getHelpdesk());
                            }
                        }
                    }

                    // The new permission rows are persisted and the transaction committed. The
                    // success message and system log entry are written only after the commit
                    // succeeds.
                    DataObject updatedRoleDO = ResourcesUtil.getInstance().update(roleDO);
                    ResourcesUtil.getInstance().getUserTransaction().commit();
                    logger.log(Level.FINEST, "Role DO after updation is {0}", updatedRoleDO);
                    ServiceDeskUtil.addSuccessMessage(request, MessageFormat.format(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.common.save.success"),ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.role")));
                    ServiceDeskUtil.getInstance().populateSystemLog("Admin", "Role", roleBuf.toString(), "", 2, 2);
                    // Compares the implied roles before and after saving. A background push starts
                    // only when access to ViewInventoryWS or AERemoteControl is lost or gained,
                    // each direction with its own thread code; no change starts nothing. Failures
                    // here are logged and do not undo the committed save.
                    if (userList != null) {
                        try {
                            ArrayList<String> impliedRoles = ru.getImpliedRolesForList(new JSONArray().put(new JSONObject().put("id", new Long(roleID))));
                            boolean newRoleHasAESubRole = false;
                            if ((impliedRoles != null && (impliedRoles.contains("ViewInventoryWS") || impliedRoles.contains("AERemoteControl")))) {
                                newRoleHasAESubRole = true;
                            }

                            if (oldRoleHasAESubRole && !newRoleHasAESubRole) {
                                DCBundlingThread deleteThread = new DCBundlingThread("6");
                                deleteThread.setUserList(userList);
                                deleteThread.start();
                            } else if (!oldRoleHasAESubRole && newRoleHasAESubRole) {
                                DCBundlingThread deleteThread = new DCBundlingThread("7");
                                deleteThread.setUserList(userList);
                                deleteThread.start();
                            }
                        } catch (Exception e) {
                            logger.log(Level.SEVERE, "Exception while pushing users to DC based on role changes :: " + e.getMessage());
                        }
                    }

                    // Clearing the form after success lets the next screen start blank instead of
                    // showing the role just saved.
                    setFormValuesNull(f);

                } catch (ServiceDeskException sde) {
                    // Every failure path rolls back the transaction begun above, so the deleted
                    // permissions are restored and the role keeps its old set.
                    ServiceDeskUtil.rollback("Exception while rolling back transaction, updation of Role.");
                    Hashtable ht = new Hashtable();
                    ht.put("ER_NO_DATA_EXISTS", MessageFormat.format(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.common.save.failure.nodata"), ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.role")));
                    ht.put("Default_Message", MessageFormat.format(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.common.save.failure.defaulterror"), ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.role")));
                    ServiceDeskUtil.getInstance().handleException(sde.getErrorCode(), request, ht);
                    logger.log(Level.SEVERE, "Exception while saving the role.", sde);
                    divToShow = "detView";
                } catch (DataAccessException dae) {
                    ServiceDeskUtil.rollback("Exception while rolling back transaction, updation of Role.");
                    Hashtable ht = new Hashtable();
                    // Save errors are mapped by code: a duplicate role name, a missing reference,
                    // a null value, or the generic save failure.
                    ht.put("ER_DUP_ENTRY", MessageFormat.format(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.common.failure.duplicate"), ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.role")));
                    ht.put("ER_NO_REFERENCED_ROW", MessageFormat.format(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.common.save.failure.noreference"), ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.role")));
                    ht.put("ER_BAD_NULL_ERROR", MessageFormat.format(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.common.save.failure.nullvalue"), ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.role")));
                    ht.put("Default_Message",MessageFormat.format(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.common.save.failure.defaulterror"),ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.role")));
                    ServiceDeskUtil.getInstance().handleException(dae.getErrorCode(), request, ht);
                    logger.log(Level.SEVERE, "Exception while saving the role details ", dae);
                    // Keeps the id on the request so the detail view can show the role that failed
                    // to save.
                    request.setAttribute("roleID", roleID);
                    divToShow = "detView";
                } catch (Exception e) {
                    ServiceDeskUtil.rollback("Exception while rolling back transaction, updation of Role.");
                    ServiceDeskUtil.addFailureMessage(request, MessageFormat.format(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.common.save.failure.defaulterror"),ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.role")), true);
                    logger.log(Level.SEVERE, " Exception while saving the role details : ", e);
                    request.setAttribute("roleID", roleID);
                    divToShow = "detView";
                }
            }
            // Button markers are cleared whether the save succeeded, failed or was skipped, so a
            // later request is not mistaken for another update click.
            f.setUpdateButton(null);
            f.setUpdateAndAddNew(null);
        } // Role addition
        else if ("add".equals(mode)) {
            // Validate request method. Proceed only if it is a POST request.
            if (!"post".equalsIgnoreCase(request.getMethod())) {
                // Adding changes data, so only POST is accepted; any other method gets a 400
                // status plus the AuthError forward.
                response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
                return mapping.findForward("AuthError");
            }
            DataObject aaaRoleTbl = null;

            try {
                // Same full AaaRole load as the update path, used to resolve permission names to
                // ids. If it fails, nothing is added and only a log entry records it.
                SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("AaaRole"));
                sql.addSelectColumn(Column.getColumn("AaaRole", "*"));
                aaaRoleTbl = DataAccessUtil.getInstance().get(sql);
            } catch (Exception e) {
                logger.log(Level.SEVERE, " Exception while trying to get the aaa role table's DO : ", e);
            }

            if (addAndAddNew != null) {
                divToShow = "detView";
            }

            if (aaaRoleTbl != null) {
                try {
                    // The new role is built entirely in memory: an AaaRole row, an SDRoles row and
                    // the implied-permission rows. It is written in one add call below.
                    DataObject roleDO = ResourcesUtil.getInstance().constructDataObject();
                    Row roleRow = new Row("AaaRole");
                    roleRow.set("NAME", roleName);
                    roleRow.set("DESCRIPTION", roleDesc);
                    // The role is tied to the service id returned by getAaaServiceID before it is
                    // stored.
                    Long serID = ServiceDeskUtil.getInstance().getAaaServiceID();
                    roleRow.set("SERVICE_ID", serID);
                    roleBuf.append("Name: \"" + roleName + "\"");
                    roleBuf.append("\nDescription: \"" + roleDesc + "\"");

                    roleDO.addRow(roleRow);

                    Row sdRole = new Row("SDRoles");
                    // The SDRoles row and every implied row below use the same ROLE_ID value read
                    // from roleRow, so all of them refer to the one new role when persisted
                    // together.
                    sdRole.set("ROLE_ID", roleRow.get("ROLE_ID"));
                    roleDO.addRow(sdRole);

                    if (assetControl != null) {

                        // As in the update path, asset permissions are stored but not written into
                        // the log text.
                        roleDO = addPermissionsIntoRoleDO(aaaRoleTbl, roleDO, roleRow.get("ROLE_ID"), assetControl);

                    }

                    if (wsControl != null) {

                        roleDO = addPermissionsIntoRoleDO(aaaRoleTbl, roleDO, roleRow.get("ROLE_ID"), wsControl);
                        roleBuf.append("\nInventory: \"");

                        for (int i = 0; i < wsControl.length; i++) {
                            if (i == 0) {
                                roleBuf.append(wsControl[i]);
                            } else {
                                roleBuf.append(", " + wsControl[i]);
                            }
                        }
                        roleBuf.append("\"");
                    }
                    if (purchaseControl != null) {

                        roleDO = addPermissionsIntoRoleDO(aaaRoleTbl, roleDO, roleRow.get("ROLE_ID"), purchaseControl);
                        roleBuf.append("\nPurchase: \"");

                        for (int i = 0; i < purchaseControl.length; i++) {
                            if (i == 0) {
                                roleBuf.append(purchaseControl[i]);
                            } else {
                                roleBuf.append(", " + purchaseControl[i]);
                            }
                        }
                        roleBuf.append("\"");

                    }
                    // Purchase request permissions are stored only while that feature is enabled.
                    if (purchaseRequestControl != null && ServiceDeskUtil.getInstance().isPurchaseRequestEnabled()) {

                        roleDO = addPermissionsIntoRoleDO(aaaRoleTbl, roleDO, roleRow.get("ROLE_ID"), purchaseRequestControl);
                        roleBuf.append("\nPurchaseRequest: \"");
                        for (int i = 0; i < purchaseRequestControl.length; i++) {
                            if (i == 0) {
                                roleBuf.append(purchaseRequestControl[i]);
                            } else {
                                roleBuf.append(", " + purchaseRequestControl[i]);
                            }
                        }
                        roleBuf.append("\"");
                    }
                    if (assetFGAAddControl != null) {
                        roleDO = addPermissionsIntoRoleDO(aaaRoleTbl, roleDO, roleRow.get("ROLE_ID"), assetFGAAddControl);
                        roleBuf.append("\nPurchase Advance Permission: \"");
                        for (int i = 0; i < assetFGAAddControl.length; i++) {
                            if (i == 0) {
                                roleBuf.append(assetFGAAddControl[i]);
                            } else {
                                roleBuf.append(", " + assetFGAAddControl[i]);
                            }
                        }
                        roleBuf.append("\"");
                    }
                    if (purchaseFGAControl != null) {
                        roleDO = addPermissionsIntoRoleDO(aaaRoleTbl, roleDO, roleRow.get("ROLE_ID"), purchaseFGAControl);
                        roleBuf.append("\nPurchase Advance Permission: \"");
                        for (int i = 0; i < purchaseFGAControl.length; i++) {
                            if (i == 0) {
                                roleBuf.append(purchaseFGAControl[i]);
                            } else {
                                roleBuf.append(", " + purchaseFGAControl[i]);
                            }
                        }
                        roleBuf.append("\"");
                    }
                    if (contractControl != null) {

                        roleDO = addPermissionsIntoRoleDO(aaaRoleTbl, roleDO, roleRow.get("ROLE_ID"), contractControl);
                        roleBuf.append("\nContract: \"");
                        for (int i = 0; i < contractControl.length; i++) {
                            if (i == 0) {
                                roleBuf.append(contractControl[i]);
                            } else {
                                roleBuf.append(", " + contractControl[i]);
                            }
                        }
                        roleBuf.append("\"");
                    }

                    if (reportsControl != null) {

                        roleDO = addPermissionsIntoRoleDO(aaaRoleTbl, roleDO, roleRow.get("ROLE_ID"), reportsControl);
                        roleBuf.append("\nReport: \"");
                        for (int i = 0; i < reportsControl.length; i++) {
                            if (i == 0) {
                                roleBuf.append(reportsControl[i]);
                            } else {
                                roleBuf.append(", " + reportsControl[i]);
                            }
                        }
                        roleBuf.append("\"");
                    }

                    if (announcementControl != null) {

                        roleDO = addPermissionsIntoRoleDO(aaaRoleTbl, roleDO, roleRow.get("ROLE_ID"), announcementControl);
                        roleBuf.append("\nAnnouncement: \"");

                        for (int i = 0; i < announcementControl.length; i++) {
                            if (i == 0) {
                                roleBuf.append(announcementControl[i]);
                            } else {
                                roleBuf.append(", " + announcementControl[i]);
                            }
                        }
                        roleBuf.append("\"");
                    }
                    // Account scope is rewritten to Site so the following check adds the site
                    // permissions too, exactly as in the update path.
                    if (showAssignedRequests.equals("Account")) {
                        roleDO = addPermissionsIntoRoleDO(aaaRoleTbl, roleDO, roleRow.get("ROLE_ID"), new String[]{"ViewAssociatedAccountData"});
                        showAssignedRequests = "Site";
                    }
                    if (showAssignedRequests.equals("Site")) {
                        roleDO = addPermissionsIntoRoleDO(aaaRoleTbl, roleDO, roleRow.get("ROLE_ID"), new String[]{"ViewAssociatedSiteData", "Restrict site access"}); //No I18N
                    }
                    // to enable or disable CMDB access for the role
                    if(cmdbRole != null && cmdbRole.equals("EnableCMDB")) {
                        roleDO = addPermissionsIntoRoleDO(aaaRoleTbl, roleDO, roleRow.get("ROLE_ID"), new String[]{"EnableCMDB"});
                    }
                    // Request-side permissions and the Owned and Queue scopes are added only
                    // outside the asset build. The groups are added in a different order than in
                    // the update path, which changes only the order of the log text.
                    if (!ServiceDeskUtil.getInstance().isAssetBuild()) {
                        if (woControl != null) {
                            roleDO = addPermissionsIntoRoleDO(aaaRoleTbl, roleDO, roleRow.get("ROLE_ID"), woControl);
                            roleBuf.append("\nRequest: \"");

                            for (int i = 0; i < woControl.length; i++) {
                                if (i == 0) {
                                    roleBuf.append(woControl[i]);
                                } else {
                                    roleBuf.append(", " + woControl[i]);
                                }
                            }
                            roleBuf.append("\"");
                        }

                        if (woFGAAddControl != null) {
                            roleDO = addPermissionsIntoRoleDO(aaaRoleTbl, roleDO, roleRow.get("ROLE_ID"), woFGAAddControl);
                            roleBuf.append("\nAdd Request Advance Permission: \"");

                            for (int i = 0; i < woFGAAddControl.length; i++) {
                                if (i == 0) {
                                    roleBuf.append(woFGAAddControl[i]);
                                } else {
                                    roleBuf.append(", " + woFGAAddControl[i]);
                                }
                            }
                            roleBuf.append("\"");
                        }

                        if (woFGAEditControl != null) {
                            roleDO = addPermissionsIntoRoleDO(aaaRoleTbl, roleDO, roleRow.get("ROLE_ID"), woFGAEditControl);
                            roleBuf.append("\nEdit Request Advance Permission: \"");

                            for (int i = 0; i < woFGAEditControl.length; i++) {
                                if (i == 0) {
                                    roleBuf.append(woFGAEditControl[i]);
                                } else {
                                    roleBuf.append(", " + woFGAEditControl[i]);
                                }
                            }
                            roleBuf.append("\"");
                        }

                        if (woFGADeleteControl != null) {
                            roleDO = addPermissionsIntoRoleDO(aaaRoleTbl, roleDO, roleRow.get("ROLE_ID"), woFGADeleteControl);
                            roleBuf.append("\nDelete Request Advance Permission: \"");

                            for (int i = 0; i < woFGADeleteControl.length; i++) {
                                if (i == 0) {
                                    roleBuf.append(woFGADeleteControl[i]);
                                } else {
                                    roleBuf.append(", " + woFGADeleteControl[i]);
                                }
                            }
                            roleBuf.append("\"");
                        }

                        if (wsFGAEditControl != null) {
                            roleDO = addPermissionsIntoRoleDO(aaaRoleTbl, roleDO, roleRow.get("ROLE_ID"), wsFGAEditControl);
                            roleBuf.append("\nInstall / Uninstall Permission: \"");
                            roleBuf.append("\"");
                        }

                        if (solutionControl != null) {
                            roleDO = addPermissionsIntoRoleDO(aaaRoleTbl, roleDO, roleRow.get("ROLE_ID"), solutionControl);
                            roleBuf.append("\nSolution: \"");

                            for (int i = 0; i < solutionControl.length; i++) {
                                if (i == 0) {
                                    roleBuf.append(solutionControl[i]);
                                } else {
                                    roleBuf.append(", " + solutionControl[i]);
                                }
                            }
                            roleBuf.append("\"");
                        }

                        if (prControl != null) {
                            roleDO = addPermissionsIntoRoleDO(aaaRoleTbl, roleDO, roleRow.get("ROLE_ID"), prControl);
                            roleBuf.append("\nProblem: \"");

                            for (int i = 0; i < prControl.length; i++) {
                                if (i == 0) {
                                    roleBuf.append(prControl[i]);
                                } else {
                                    roleBuf.append(", " + prControl[i]);
                                }
                            }
                            roleBuf.append("\"");
                        }

                        if (chControl != null) {
                            roleDO = addPermissionsIntoRoleDO(aaaRoleTbl, roleDO, roleRow.get("ROLE_ID"), chControl);
                            roleBuf.append("\nChange: \"");

                            for (int i = 0; i < chControl.length; i++) {
                                if (i == 0) {
                                    roleBuf.append(chControl[i]);
                                } else {
                                    roleBuf.append(", " + chControl[i]);
                                }
                            }
                            roleBuf.append("\"");
                        }


                        if (relControl != null) {
                            roleDO = addPermissionsIntoRoleDO(aaaRoleTbl, roleDO, roleRow.get("ROLE_ID"), relControl);
                            roleBuf.append("\nRelease: \"");


                            for (int i = 0; i < relControl.length; i++) {
                                if (i == 0) {
                                    roleBuf.append(relControl[i]);
                                } else {
                                    roleBuf.append(", " + relControl[i]);
                                }
                            }

                            roleBuf.append("\"");
                        }

                        // Owned and Queue each add their own view permission plus
                        // ViewAssociatedSiteData and Restrict site access.
                        if (showAssignedRequests.equals("Owned")) {
                            roleDO = addPermissionsIntoRoleDO(aaaRoleTbl, roleDO, roleRow.get("ROLE_ID"), new String[]{"ViewScopedReq", "Restrict site access", "ViewAssociatedSiteData"}); //No I18N
                        }

                        if (showAssignedRequests.equals("Queue")) {
                            roleDO = addPermissionsIntoRoleDO(aaaRoleTbl, roleDO, roleRow.get("ROLE_ID"), new String[]{"ViewQueueReq", "Restrict site access", "ViewAssociatedSiteData"}); //No I18N
                        }
                    }
                    // Discovery and report advanced permissions are added regardless of build;
                    // discovery also requires an IT helpdesk.
                    if (discoveryFGAControl != null && MDHSettings.getInstance().isITHelpdesk()) {
                        roleDO = addPermissionsIntoRoleDO(aaaRoleTbl, roleDO, roleRow.get("ROLE_ID"), discoveryFGAControl);
                        roleBuf.append("\nDiscovery Advance Permission: \"");
                        for (int i = 0; i < discoveryFGAControl.length; i++) {
                            if (i == 0) {
                                roleBuf.append(discoveryFGAControl[i]);
                            } else {
                                roleBuf.append(", " + discoveryFGAControl[i]);
                            }
                        }
                        roleBuf.append("\"");
                    }
                    if (reportsFGAControl != null) {
                        roleDO = addPermissionsIntoRoleDO(aaaRoleTbl, roleDO, roleRow.get("ROLE_ID"), reportsFGAControl);
                        roleBuf.append("\nReports Advance Permission: \"");
                        for (int i = 0; i < reportsFGAControl.length; i++) {
                            if (i == 0) {
                                roleBuf.append(reportsFGAControl[i]);
                            } else {
                                roleBuf.append(", " + reportsFGAControl[i]);
                            }
                        }
                        roleBuf.append("\"");
                    }
                    // default permission has to be added for the new roles also. this will take care of adding the privileges associated to the common role.
                    roleDO = addPermissionsIntoRoleDO(aaaRoleTbl, roleDO, roleRow.get("ROLE_ID"), new String[]{"CommonRole"});

                    // New roles receive the same home page and summary configuration permissions
                    // as updated roles outside the asset build.
                    if (!ServiceDeskUtil.getInstance().isAssetBuild()) {
                        roleDO = addPermissionsIntoRoleDO(aaaRoleTbl, roleDO, roleRow.get("ROLE_ID"), new String[]{"MySummaryConfig", "HomePageTaskConfig", "HomePageConfig"});
                    }
                    logger.log(Level.FINEST, "The role DO being passed for being addition is {0}", roleDO);

                    // The transaction covers only the single add call; the DO was built beforehand
                    // without touching the database.
                    ResourcesUtil.getInstance().getUserTransaction().begin();

                    DataObject addedRoleDO = ResourcesUtil.getInstance().add(roleDO);
                    ResourcesUtil.getInstance().getUserTransaction().commit();
                    logger.log(Level.FINEST, "The role DO returned after addition is {0}", addedRoleDO);

                    // Success is reported with a fixed message, and the system log entry uses the
                    // same role buffer as the update path.
                    ServiceDeskUtil.addSuccessMessage(request, ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.roles.addrole.msg.success"));
                    ServiceDeskUtil.getInstance().populateSystemLog("Admin", "Role", roleBuf.toString(), "", 2, 1);
                    setFormValuesNull(f);
                } catch (DataAccessException dae) {

                    // Rollback runs on any failure, including one thrown while the DO was being
                    // built before the transaction began.
                    ServiceDeskUtil.rollback("Exception while rolling back transaction, add new Role.");
                    Hashtable ht = new Hashtable();
                    // Add errors are mapped by code like the save errors, with add-specific
                    // messages for the missing reference, null value and default cases.
                    ht.put("ER_DUP_ENTRY", MessageFormat.format(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.common.failure.duplicate"), ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.role")));
                    ht.put("ER_NO_REFERENCED_ROW", MessageFormat.format(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.common.add.failure.noreference"), ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.role")));
                    ht.put("ER_BAD_NULL_ERROR", MessageFormat.format(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.common.add.failure.nullvalue"), ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.role")));
                    ht.put("Default_Message", MessageFormat.format(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.common.add.failure.defaulterror"), ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.role")));
                    ServiceDeskUtil.getInstance().handleException(dae.getErrorCode(), request, ht);

                    logger.log(Level.SEVERE, "Exception while adding the role details ", dae);
                    divToShow = "detView";
                } catch (Exception e) {
                    ServiceDeskUtil.rollback("Exception while rolling back transaction, add new Role.");
                    ServiceDeskUtil.addFailureMessage(request, MessageFormat.format(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.common.add.failure.defaulterror"),ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.role")), true);
                    logger.log(Level.SEVERE, " Exception while adding the role details : ", e);

                    divToShow = "detView";
                }
            }
            // Clears the add button markers whatever the outcome, mirroring the update path.
            f.setAddButton(null);
            f.setAddAndAddNew(null);
        } //cancel
        else if ("cancel".equals(mode)) {
            // Validate request method. Proceed only if it is a POST request.
            if (!"post".equalsIgnoreCase(request.getMethod())) {
                // Cancelling also requires a POST; a GET gets a 400 status and the AuthError
                // forward.
                response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
                return mapping.findForward("AuthError");
            }
            // Clears the cancel marker and every field, so the next view of the screen starts from
            // an empty form.
            f.setCancel(null);
            // dont forget to null the already set form values.
            setFormValuesNull(f);
        }

        // Every path that reaches here, including error paths, shows the role list. A failure
        // while loading it adds a list-view failure message but still forwards.
        f.setDivToShow(divToShow);
        try {
            AdminUtil.getInstance().setCVToRequest("role", request);

            // The page uses MailConfigured to decide whether to show the mail notification option.
            if (isOutgoingMailConfigured) {
                request.setAttribute("MailConfigured", "true");
            }
        } catch (Exception dae) {
            ServiceDeskUtil.addFailureMessage(request, MessageFormat.format(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.common.listview.failure"),ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.role")), true);
            logger.log(Level.SEVERE, " Exception while trying to get the roles List.", dae);
        }

        // Forwards to rolePage, or to techPage after fetch_tech_dtls.
        return mapping.findForward(retPage);
    }

    /**
     * Reads every UVHValues row whose PATTERN matches the AaaRole role-id pattern and returns
     * their GENVALUES as strings. A GENVALUES of 301 becomes "301", and no matching rows gives an
     * empty vector, so no role counts as default.
     */
    private Vector getDefaultRoleIds() throws Exception {
        Vector<String> defaultRoleIds = new Vector();
        Criteria cri = new Criteria(Column.getColumn("UVHValues", "PATTERN"), "AaaRole:role_id:*", 2);
        DataObject dObject = DataAccessUtil.getInstance().get("UVHValues", cri);
        if (dObject.containsTable("UVHValues")) {
            Row rowObj = null;
            Iterator it = dObject.getRows("UVHValues");
            while (it.hasNext()) {
                rowObj = (Row) it.next();
                defaultRoleIds.add(((Long) rowObj.get("GENVALUES")).toString());
            }
        }
        return defaultRoleIds;
    }
    
    /**
     * Looks up one UVHValues row, using a pattern chosen by whether this is the asset build, and
     * returns its GENVALUES. When no row matches it returns null, which the update path treats as
     * "no site-admin exception".
     */
    private Long getSDSiteAdminRoleId() throws Exception {
        Long roleId = null;
        Criteria cri = null;
        if (ServiceDeskUtil.getInstance().isAssetBuild()) {
            cri = new Criteria(Column.getColumn("UVHValues", "PATTERN"), "AaaRole:role_id:35", 2);
        } else {
            cri = new Criteria(Column.getColumn("UVHValues", "PATTERN"), "AaaRole:role_id:38", 2);
        }
        DataObject dObject = DataAccessUtil.getInstance().get("UVHValues", cri);
        if (dObject.containsTable("UVHValues")) {
            Row uvhRow = dObject.getFirstRow("UVHValues");
            roleId = (Long) uvhRow.get("GENVALUES");
        }
        return roleId;
    }

    /**
     * Loads a role together with its AaaImpliedRole and SDRoles rows through joins on ROLE_ID,
     * selecting every column. An empty result is turned into a ServiceDeskException carrying the
     * ER_NO_DATA_EXISTS code, so callers never receive an empty DO.
     */
    private DataObject getRoleDetails(Long id) throws Exception {
        logger.entering("RoleAction", "getRoleDetails", id);

        SelectQueryImpl sq = new SelectQueryImpl(Table.getTable("AaaRole"));
        Criteria crit = new Criteria(Column.getColumn("AaaRole", "ROLE_ID"), id, 0);
        sq.setCriteria(crit);

        String baseTableColumns[] = {"ROLE_ID"};
        String referencedTableColumns[] = {"ROLE_ID"};
        Join join = new Join("AaaRole", "AaaImpliedRole", baseTableColumns, referencedTableColumns, 1);
        sq.addJoin(join);

        Join sdroles = new Join("AaaRole", "SDRoles", baseTableColumns, baseTableColumns, 1);
        sq.addJoin(sdroles);

        sq.addSelectColumn(Column.getColumn(null, "*"));

        DataObject roleDO = DataAccessUtil.getInstance().get(sq);

        if (roleDO.isEmpty()) {
            ServiceDeskException sde = new ServiceDeskException("Role does not exist.");
            sde.setErrorCode(ServiceDeskUtil.getInstance().getAdventNetErrorCode("ER_NO_DATA_EXISTS"));
            throw sde;
        }
        logger.exiting("RoleAction", "getRoleDetails", roleDO);
        return roleDO;
    }

    /**
     * Reverses addPermissionsIntoRoleDO for the edit screen. It resolves each implied role id to
     * its name through the full AaaRole table, sorts the names into the form's checkbox arrays by
     * substring, and sets the scope, CMDB and "full control" flags the page uses to pre-tick its
     * select-all boxes.
     */
    private void setPermissionsInForm(HttpServletRequest request, DataObject roleDO, ActionForm form) throws Exception {

        logger.entering("RoleAction", "setPermissionsInForm", new Object[]{roleDO, form});

        Vector mandatoryPermissions = ServiceDeskUtil.getMandatoryRoles();
        RoleDefForm f = (RoleDefForm) form;

        DataObject aaaRoleDO = null;

        if (roleDO.containsTable("AaaRole")) {
            String name = (String) roleDO.getFirstValue("AaaRole", "NAME");
            f.setName(name);
            request.setAttribute("roleName", name);
            String desc = (String) roleDO.getFirstValue("AaaRole", "DESCRIPTION");
            f.setDescription(desc);
            // CMDB access starts as disabled and is switched on only if an EnableCMDB permission
            // is found among the rows below.
            f.setEnableCMDB("DisableCMDB");
            if (roleDO.containsTable("AaaImpliedRole")) {
                // Woking with the permissions.
                Iterator it = roleDO.getRows("AaaImpliedRole");
                ArrayList woArray = new ArrayList();
                ArrayList woFGAAddArray = new ArrayList();
                ArrayList woFGAEditArray = new ArrayList();
                ArrayList woFGADeleteArray = new ArrayList();
                ArrayList prArray = new ArrayList();
                ArrayList chArray = new ArrayList();
                ArrayList relArray = new ArrayList();
                ArrayList assetArray = new ArrayList();
                ArrayList wsArray = new ArrayList();
                ArrayList purchaseArray = new ArrayList();
                ArrayList purchaseRequestArray = new ArrayList();
                ArrayList purchaseFGAAddArray = new ArrayList();
                ArrayList contractArray = new ArrayList();
                ArrayList solutionArray = new ArrayList();
                ArrayList reportsArray = new ArrayList();
                ArrayList announcementArray = new ArrayList();
                ArrayList discoveryFGAControl = new ArrayList();
                ArrayList reportFGAControl = new ArrayList();
                ArrayList purchasePermissionArray = new ArrayList();
                ArrayList wsFGAEditArray = new ArrayList();

                try {
                    SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("AaaRole"));
                    sql.addSelectColumn(Column.getColumn("AaaRole", "*"));
                    // The full AaaRole table is read once per call so each implied role id can be
                    // turned into a name without a query per row; a failure is logged and rethrown
                    // to the edit branch.
                    aaaRoleDO = DataAccessUtil.getInstance().get(sql);
                } catch (Exception e) {
                    logger.log(Level.SEVERE, " Exception while trying to get the aaa role table's DO : ", e);
                    throw e;
                }

                while (it.hasNext()) {


                    Row aceRow = (Row) it.next();
                    Long permissionID = (Long) aceRow.get("IMPLIEDROLE_ID");
                    Criteria permissionCrit = new Criteria(Column.getColumn("AaaRole", "ROLE_ID"), permissionID, 0);
                    // The name is looked up by id in the preloaded table; every later check works
                    // on this name alone.
                    String permissionName = (String) aaaRoleDO.getValue("AaaRole", "NAME", permissionCrit);
                    logger.log(Level.INFO, "The permission id : {0} and permission name : {1}", new Object[]{permissionID, permissionName});

                    //sorting of each Array
                    if (permissionName.indexOf("Requests") != -1 || permissionName.equals("ShareRequest")) {
                        woArray.add(permissionName);
                    }

                    if (permissionName.indexOf("Requests") != -1 || permissionName.equals("TaskTechnicianViewRequest")) {
                        woArray.add(permissionName);
                    }

                    if (permissionName.indexOf("Requests") != -1 || permissionName.equals("TaskGroupTechnicianViewRequest")) {
                        woArray.add(permissionName);
                    }

                    if (permissionName.indexOf("Requests") != -1 || permissionName.equals("MoveRequest")) {
                        woArray.add(permissionName);
                    }

                    // The matching is by substring, so one name can fall into several groups. For
                    // example, AddingNewVendorService contains AddingNewVendor and so lands in
                    // both the purchase add group and the purchase permission group.
                    if (permissionName.indexOf("AddingRequestTasks") != -1 || permissionName.indexOf("CreateRequester") != -1) {
                        woFGAAddArray.add(permissionName);
                    }
                    if (permissionName.indexOf("ResolvingRequest") != -1 || permissionName.indexOf("ClosingRequest") != -1 || permissionName.indexOf("ReOpeningRequest") != -1
                            || permissionName.indexOf("DisablingStopTimer") != -1 || permissionName.indexOf("ModifyingDueTime") != -1 || permissionName.indexOf("AssigningTechnician") != -1
                            || permissionName.indexOf("MergingRequests") != -1 || permissionName.indexOf("ModifyResolution") != -1 || permissionName.indexOf("ModifyRequester") != -1
                            || permissionName.indexOf("EditClosedRequest") != -1 || permissionName.indexOf("AddReqApproval") != -1 || permissionName.indexOf("DeleteReqApproval") != -1
                            || permissionName.indexOf("CancelRequest") != -1) {
                        woFGAEditArray.add(permissionName);
                    }

                    if (permissionName.indexOf("DeletingOthersNotes") != -1 || permissionName.indexOf("DeletingOthersTimeEntry") != -1 || permissionName.indexOf("DeletingRequestTasks") != -1
                            || permissionName.indexOf("EditDeleteOwnNotes") != -1) {
                        woFGADeleteArray.add(permissionName);
                    }

                    if (permissionName.indexOf("Problems") != -1) {
                        prArray.add(permissionName);
                    }

                    if (permissionName.indexOf("Changes") != -1) {
                        chArray.add(permissionName);
                    }

                    if (permissionName.indexOf("Releases") != -1) {
                        relArray.add(permissionName);
                    }
                    if (permissionName.indexOf("InventoryAssets") != -1) {
                        assetArray.add(permissionName);
                    }
                    if (permissionName.indexOf("InventoryWS") != -1) {
                        wsArray.add(permissionName);
                    }
                    if (permissionName.indexOf("InstallAndUnInstall") != -1) {
                        wsFGAEditArray.add(permissionName);
                    }
                    if (permissionName.indexOf("RunScript") != -1) {
                        woFGAEditArray.add(permissionName);
                    }

                    // Every name containing "Purchase" goes into the purchase group, except
                    // CancelPurchaseOrder, which goes into the separate purchase permission group
                    // together with AddingNewVendorService.
                    if (permissionName.indexOf("Purchase") != -1) {
                        if (!"CancelPurchaseOrder".equals(permissionName)) {
                            purchaseArray.add(permissionName);
                        } else {
                            purchasePermissionArray.add(permissionName);
                        }
                    }
                    if (permissionName.indexOf("AddingNewVendorService") != -1) {
                        purchasePermissionArray.add(permissionName);
                    }
                    if (permissionName.indexOf("PR") != -1) {
                        purchaseRequestArray.add(permissionName);
                    }
                    if (permissionName.indexOf("AddingNewProduct") != -1 || permissionName.indexOf("AddingNewVendor") != -1) {
                        purchaseFGAAddArray.add(permissionName);
                    }

                    if (permissionName.indexOf("Scan Now") != -1) {
                        discoveryFGAControl.add(permissionName);
                    }

                    if (permissionName.indexOf("Contract") != -1) {
                        contractArray.add(permissionName);
                    }

                    if (permissionName.indexOf("Solutions") != -1) {
                        solutionArray.add(permissionName);
                    }

                    if (permissionName.indexOf("Reports") != -1) {
                        reportsArray.add(permissionName);
                    }

                    if (permissionName.indexOf("Announcement") != -1) {
                        announcementArray.add(permissionName);
                    }

                    if (permissionName.indexOf("CreateQueryReport") != -1) {
                        reportFGAControl.add(permissionName);
                    }

                    // Rows arrive in no fixed order, and Owned, Queue and Account roles also carry
                    // ViewAssociatedSiteData. Site scope is therefore set only when none of those
                    // three was seen first, while a later Owned, Queue or Account row still
                    // overrides Site.
                    if (permissionName.equals("ViewScopedReq")) {
                        f.setShowAssignedRequests("Owned");
                    } else if (permissionName.equals("ViewQueueReq")) {
                        f.setShowAssignedRequests("Queue");
                    } else if (permissionName.equals("ViewAssociatedAccountData")) {
                        f.setShowAssignedRequests("Account");
                    } else if (permissionName.equals("ViewAssociatedSiteData") && !f.getShowAssignedRequests().equals("Owned") && !f.getShowAssignedRequests().equals("Queue") && !f.getShowAssignedRequests().equals("Account")) {
                        f.setShowAssignedRequests("Site");
                    }

                    // to enable or disable CMDB access for the role
                    if(permissionName.equals("EnableCMDB")) {
                        f.setEnableCMDB("EnableCMDB");
                    }
                }

                // Permissions are sorted, sepearted and made to available in seperate arrays.

                logger.log(Level.FINEST, "Request Permissions are : {0}", woArray);
                logger.log(Level.FINEST, "Request FGA Add Permissions are : {0}", woFGAAddArray);
                logger.log(Level.FINEST, "Request FGA Edit Permissions are : {0}", woFGAEditArray);
                logger.log(Level.FINEST, "Request FGA Delete Permissions are : {0}", woFGADeleteArray);
                logger.log(Level.FINEST, "Problem Permissions are : {0}", prArray);
                logger.log(Level.FINEST, "Change Permissions are : {0}", chArray);
                logger.log(Level.FINEST, "Release Permissions are : {0}", relArray);
                logger.log(Level.FINEST, "Asset Permissions are : {0}", assetArray);
                logger.log(Level.FINEST, "Workstation Permissions are : {0}", wsArray);
                logger.log(Level.FINEST, "Purchase Permissions are : {0}", purchaseArray);
                logger.log(Level.FINEST, "Purchase FGA Permissions are : {0}", purchaseFGAAddArray);
                logger.log(Level.FINEST, "Purchase Permissions (CancelPurchaseOrder & AddNewVendorService) are : {0}", purchasePermissionArray);
                logger.log(Level.FINEST, "Discovery FGA Permissions are : {0}", discoveryFGAControl);
                logger.log(Level.FINEST, "Contract Permissions are : {0}", contractArray);
                logger.log(Level.FINEST, "Solution Permissions are : {0}", solutionArray);
                logger.log(Level.FINEST, "Reports Permissions are : {0}", reportsArray);
                logger.log(Level.FINEST, "Announcement Permissions are : {0}", announcementArray);

                // passing the role permissions from Db to the Form.
                f.setWoControl((String[]) woArray.toArray(new String[0]));
                f.setPrControl((String[]) prArray.toArray(new String[0]));
                f.setChControl((String[]) chArray.toArray(new String[0]));
                f.setRelControl((String[]) relArray.toArray(new String[0]));
                f.setAssetControl((String[]) assetArray.toArray(new String[0]));
                f.setWsControl((String[]) wsArray.toArray(new String[0]));
                f.setPurchaseControl((String[]) purchaseArray.toArray(new String[0]));
                f.setPurchaseRequestControl((String[]) purchaseRequestArray.toArray(new String[0]));
                f.setPurchaseFGAControl((String[]) purchasePermissionArray.toArray(new String[0]));
                f.setContractControl((String[]) contractArray.toArray(new String[0]));
                f.setSolutionControl((String[]) solutionArray.toArray(new String[0]));
                f.setReportsControl((String[]) reportsArray.toArray(new String[0]));
                f.setAnnouncementControl((String[]) announcementArray.toArray(new String[0]));
                f.setWoFGAAddControl((String[]) woFGAAddArray.toArray(new String[0]));
                f.setWoFGAEditControl((String[]) woFGAEditArray.toArray(new String[0]));
                f.setWoFGADeleteControl((String[]) woFGADeleteArray.toArray(new String[0]));
                f.setWsFGAEditControl((String[]) wsFGAEditArray.toArray(new String[0]));
                f.setAssetFGAAddControl((String[]) purchaseFGAAddArray.toArray(new String[0]));
                f.setDiscoveryFGAControl((String[]) discoveryFGAControl.toArray(new String[0]));
                f.setReportsFGAControl((String[]) reportFGAControl.toArray(new String[0]));
                // Line by line checking starts from here. [Check if selected the all checkbox of usual FGA + if selected normal/familiar filed in the Request FGA Edit Permission List ]

                boolean isDCintegrated = ApplicationsUtil.getInstance().isProductIntegrated("DesktopCentral");
                if (isDCintegrated) {
                    if (woFGAAddArray.size() == 2 && woFGAEditArray.size() == 14 && woFGADeleteArray.size() == 4) {
                        f.setWoFullControl("woFullControl");
                    }
                    if (woFGAEditArray.size() == 14) {
                        f.setDuplicatedModifyRequests("duplicatedModifyRequests");
                    }
                } else if (woFGAEditArray.contains("RunScript")) {
                    if (woFGAAddArray.size() == 2 && woFGAEditArray.size() == 14 && woFGADeleteArray.size() == 4) {
                        f.setWoFullControl("woFullControl");
                    }
                    if (woFGAEditArray.size() == 14) {
                        f.setDuplicatedModifyRequests("duplicatedModifyRequests");
                    }
                } else {
                    if (woFGAAddArray.size() == 2 && woFGAEditArray.size() == 13 && woFGADeleteArray.size() == 4) {
                        f.setWoFullControl("woFullControl");
                    }
                    if (woFGAEditArray.size() == 13) {
                        f.setDuplicatedModifyRequests("duplicatedModifyRequests");
                    }
                }

                // These flags are set independently of full control, one per group whose count
                // matches its fixed size.
                if (woFGAAddArray.size() == 2) {
                    f.setDuplicatedCreateRequests("duplicatedCreateRequests");
                }
                if (woFGADeleteArray.size() == 4) {
                    f.setDuplicatedDeleteRequests("duplicatedDeleteRequests");
                }

                if (wsFGAEditArray.size() == 1) {
                    f.setWsFullControl("wsFullControl");
                }

                if (wsArray.contains("ModifyInventoryWS")) {
                    f.setDuplicatedModifyInventory("duplicatedModifyInventory");
                }
                // Full purchase control needs 3 add entries, 4 purchase entries and at least one
                // permission entry, with CancelPurchaseOrder among them.
                if (purchaseFGAAddArray.size() == 3 && purchaseArray.size() == 4 && purchasePermissionArray.size() >= 1 && purchasePermissionArray.contains("CancelPurchaseOrder")) {
                    f.setPurchaseFullControl("purchaseFullControl");
                }

                if (purchaseArray.contains("CreatePurchaseOrder")) {
                    f.setDuplicatedCreatePurchaseOrder("duplicatedCreatePurchaseOrder");
                }
            }
            // Marks mandatory roles, by name, so the page can treat them specially.
            if (mandatoryPermissions.contains(name)) {
                request.setAttribute("mandatoryRole", "true");
            }

        }

        logger.exiting("RoleAction", "setPermissionsInForm");

    }

    /**
     * Method addPermissionsIntoRoleDO
     *
     * @param aaaRoleTbl class DataObject Instance
     * @param doToBeUpdated class DataObject Instance
     * @param roleID class Object Instance
     * @param permissionArray This is the array of permissions as string for the respective checkbox tick and is added with this method
     * @return DataObject doToBeUpdated it will be an instance with the added permissions.
     *
     */
    private DataObject addPermissionsIntoRoleDO(DataObject aaaRoleTbl, DataObject doToBeUpdated, Object roleID, String[] permissionArray) throws Exception {

        // Appends one AaaImpliedRole row per permission name to the given DO and returns that same
        // DO, so reassigning the result in callers keeps the same object. Each name is resolved to
        // a ROLE_ID against the preloaded AaaRole table, and an empty array leaves the DO
        // unchanged.
        logger.entering("RoleAction", "addPermissionsIntoRoleDO", new Object[]{doToBeUpdated, roleID});


        for (int i = 0; i < permissionArray.length; i++) {
            logger.log(Level.INFO, "permissionArray element {0} is {1}", new Object[]{new Integer(i), permissionArray[i]});
            Criteria c = new Criteria(Column.getColumn("AaaRole", "NAME"), permissionArray[i], 0);
            // The lookup matches names exactly against the preloaded table; a name with no
            // matching row yields a null permission id on the new row.
            Long permissionID = (Long) aaaRoleTbl.getValue("AaaRole", "ROLE_ID", c);

            Row aceRow = new Row("AaaImpliedRole");
            aceRow.set("IMPLIEDROLE_ID", permissionID);
            // roleID is typed Object because the add path passes the value read from the unsaved
            // roleRow, while the update path passes the stored Long.
            aceRow.set("ROLE_ID", roleID);

            doToBeUpdated.addRow(aceRow);

        }

        logger.exiting("RoleAction", "addPermissionsIntoRoleDO", doToBeUpdated);

        return doToBeUpdated;
    }

    /**
     * Returns true when at least one SDAuthorizedRole row links any account to this role id, and
     * false when none does.
     */
    private boolean checkifRoleisAssigned(Long id) throws Exception {
        boolean isRoleAssigned = false;
        SelectQueryImpl sq = new SelectQueryImpl(Table.getTable("SDAuthorizedRole"));
        Criteria crit = new Criteria(Column.getColumn("SDAuthorizedRole", "ROLE_ID"), id, 0);
        sq.setCriteria(crit);

        sq.addSelectColumn(Column.getColumn("SDAuthorizedRole", "ACCOUNT_ID"));
        sq.addSelectColumn(Column.getColumn("SDAuthorizedRole", "ROLE_ID"));
        sq.addSelectColumn(Column.getColumn("SDAuthorizedRole", "SDROLEID"));

        DataObject roleDO = DataAccessUtil.getInstance().get(sq);
        if (roleDO.containsTable("SDAuthorizedRole")) {
            int size = roleDO.size("SDAuthorizedRole");
            if (size > 0) {
                isRoleAssigned = true;
            }
        }

        return isRoleAssigned;
    }

    /**
     * Returns a table keyed by user id with first names as values, and stores the users' emails in
     * "userEMailId" as a comma-terminated list, such as "a@x,b@x,". It then re-keys every user
     * whose account holds only this one role, so the confirmation page can tell apart users who
     * would be left with no role.
     */
    public Hashtable getUsersforRole(Long id, HttpServletRequest request) throws Exception {
        Hashtable techDetails = new Hashtable();
        String userEMail = "";
        String userMail = "";
        DataObject techDO = UserAdminUtil.getInstance().getTechniciansWithRole(id);

        if (techDO.containsTable("AaaUser")) {
            Iterator techDtls = techDO.getRows("AaaUser");
            while (techDtls.hasNext()) {
                Row row = (Row) techDtls.next();
                Long usrId = (Long) row.get("USER_ID");
                String usrName = (String) row.get("FIRST_NAME");
                techDetails.put(usrId, usrName);
                userMail = ServiceDeskUtil.getInstance().getUserEMailID(usrId);
                // Users without an email are skipped, so the list can be shorter than the
                // technician count, and it stays an empty string when none has one.
                if (userMail != null) {
                    userEMail = userEMail + userMail + ",";
                }
            }
            request.setAttribute("userEMailId", userEMail);

            // For each account holding the role, every role of that account is queried. One row
            // means this is the account's only role.
            Iterator iter = techDO.get("SDAuthorizedRole", "ACCOUNT_ID");
            while (iter.hasNext()) {
                Object obj = iter.next();
                Criteria acctCrit = new Criteria(Column.getColumn("SDAuthorizedRole", "ACCOUNT_ID"), obj, 0);
                SelectQueryImpl sqi = new SelectQueryImpl(Table.getTable("SDAuthorizedRole"));
                sqi.addSelectColumn(Column.getColumn("SDAuthorizedRole", "ROLE_ID"));
                sqi.addSelectColumn(Column.getColumn("SDAuthorizedRole", "ACCOUNT_ID"));
                sqi.addSelectColumn(Column.getColumn("SDAuthorizedRole", "SDROLEID"));
                sqi.setCriteria(acctCrit);

                DataObject dataObj = DataAccessUtil.getInstance().get(sqi);
                // technicians holding only this role are marked with the "_1" suffix
                if (dataObj.size("SDAuthorizedRole") == 1) {
                    Iterator techDtls1 = dataObj.getRows("SDAuthorizedRole");
                    while (techDtls1.hasNext()) {
                        Row row = (Row) techDtls1.next();
                        Long accountId = (Long) row.get("ACCOUNT_ID");
                        // Maps the account back to its user through the AaaAccount and AaaLogin
                        // rows returned with the technicians. The entry is moved from key 12 to
                        // the string key "12_1", so the table mixes Long and String keys.
                        Long loginId = (Long) techDO.getValue("AaaAccount", "LOGIN_ID", new Criteria(Column.getColumn("AaaAccount", "ACCOUNT_ID"), accountId, 0));
                        Long userId = (Long) techDO.getValue("AaaLogin", "USER_ID", new Criteria(Column.getColumn("AaaLogin", "LOGIN_ID"), loginId, 0));
                        String userName = (String) techDetails.remove(userId);
                        techDetails.put(userId + "_1", userName);
                    }
                }
            }
        }
        return techDetails;
    }

    /**
     * Method setFormValuesNull
     *
     * @param f RoleDefForm Instance
     *
     */
    private void setFormValuesNull(RoleDefForm f) {
        //setting form values to null
        f.setName(null);
        // Resets every field and flag the edit screen uses. The scope is set to "All" rather than
        // null because the add and update paths compare it with equals.
        f.setItemID(null);
        f.setDescription(null);
        f.setWoControl(null);
        f.setAssetControl(null);
        f.setWsControl(null);
        f.setPurchaseControl(null);
        f.setPurchaseRequestControl(null);
        f.setContractControl(null);
        f.setSolutionControl(null);
        f.setReportsControl(null);
        f.setAnnouncementControl(null);
        f.setShowAssignedRequests("All");
        f.setChControl(null);
        f.setRelControl(null);
        f.setPrControl(null);
        f.setWoFGAAddControl(null);
        f.setWoFGAEditControl(null);
        f.setWoFGADeleteControl(null);
        f.setWoFullControl(null);
        f.setDuplicatedCreateRequests(null);
        f.setDuplicatedModifyRequests(null);
        f.setDuplicatedDeleteRequests(null);
        f.setPurchaseFullControl(null);
        f.setPurchaseRequestFullControl(null);
        f.setDuplicatedCreatePurchaseOrder(null);
        f.setAssetFGAAddControl(null);
        f.setWsFullControl(null);
        f.setWsFGAEditControl(null);
        f.setDuplicatedCreatePurchaseOrder(null);
        f.setEnableCMDB(null);
        f.setPurchaseFGAControl(null);
        f.setDiscoveryFGAControl(null);
        f.setReportsFGAControl(null);

    }

    /**
     * Publishes the first names of the users in the DO as a quoted, comma-separated string plus
     * their count. Users "A" and "B" give TechNames "A", "B" and TechCount 2; an empty DO gives an
     * empty string and 0.
     */
    public void setTechnicianNames(DataObject dobj, HttpServletRequest request) throws Exception {
        int i = 0;
        StringBuffer sb = new StringBuffer();
        if (!dobj.isEmpty()) {
            Iterator iter = dobj.getRows("AaaUser");
            while (iter.hasNext()) {
                Row row = (Row) iter.next();
                String name = (String) row.get("FIRST_NAME");
                if (i != 0) {
                    sb.append(", ");
                }
                sb.append("\"").append(name).append("\"");
                i++;
            }
        }
        request.setAttribute("TechCount", i);
        request.setAttribute("TechNames", sb.toString());
    }
}
