/*
 * Serves the web UI's background requests, dispatching on the "action", "module", "search" and
 * "from" request parameters. doGet covers read-style lookups: linked change, problem, project or
 * survey ids for a work order, suggestion details, template field JSON, "My Summary" counts,
 * language lists, log-file trees and widget HTML. doPost covers updates: admin settings and
 * notification templates, portal and login page files, catalog ordering, page-presence removal,
 * change detachment, menu actions and telephony. Each branch normally writes its own response and
 * returns, so a later branch is reached only when no earlier one matched. Requests that match
 * nothing print requestedId, which is 0 unless the lookup path set it. The private helpers read
 * mapping tables, parse id lists, build the log-file tree, stream widget files and list portal
 * images.
 */
package com.calvodex.servicedesk.servlet;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.iam.security.SecurityUtil;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.archive.util.SDArchiveWOUtil;
import com.adventnet.servicedesk.home.util.SelfServiceUtil;
import com.adventnet.servicedesk.kbase.util.SolutionUtil;
import com.adventnet.servicedesk.kbase.util.SuggestUtil;
import com.adventnet.servicedesk.notification.util.NotificationFactory;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.utils.AnnouncementUtil;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.MSPFactory;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WOTemplateUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.AllowedValues;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.utils.workorder.WorkOrderAPIUtil;
import com.calvodex.sdpod.v3api.workflow.action.InternalAPICallDetail;
import com.calvodex.servicedesk.actionplugin.util.ActionExecutionUtil;
import com.calvodex.servicedesk.actionplugin.workorder.util.RequestActionExecutionUtil;
import com.calvodex.servicedesk.authentication.saml.util.SDPSamlUtil;
import com.calvodex.servicedesk.change.ChangeWorkorderAssociationUtil;
import com.calvodex.servicedesk.change.auth.AccessTheChange;
import com.calvodex.servicedesk.common.util.PersonalizationUtil;
import com.calvodex.servicedesk.customfilter.util.CustomFilterUtil;
import com.calvodex.servicedesk.dashboard.util.ManagerialDashBoardUtil;
import com.calvodex.servicedesk.helpdesk.util.SDBackupApproverUtil;
import com.calvodex.servicedesk.integrations.PAMUtil;
import com.calvodex.servicedesk.loadbalancer.util.LoadbalancerUtil;
import com.calvodex.servicedesk.notification.realtimenotification.NotificationConfig;
import com.calvodex.servicedesk.notification.realtimenotification.websocket.Message;
import com.calvodex.servicedesk.notification.realtimenotification.websocket.NotificationServlet;
import com.calvodex.servicedesk.notification.realtimenotification.websocket.NotificationUtil;
import com.calvodex.servicedesk.notification.util.TechnicianSpaceUtil;
import com.calvodex.servicedesk.security.XSSEncoder;
import com.calvodex.servicedesk.ssl.framework.server.fileaccess.FileAccessAPI;
import com.calvodex.servicedesk.telephony.util.ZohoTelephonyUtil;
import com.calvodex.servicedesk.utils.ChatUtil;
import com.calvodex.servicedesk.utils.CommonUtil;
import com.calvodex.servicedesk.utils.ProductTourUtil;
import com.calvodex.servicedesk.utils.RebrandUtil;
import com.calvodex.servicedesk.utils.ServiceCatalogUtil;
import com.calvodex.servicedesk.utils.TimesheetUtil;
import com.calvodex.servicedesk.v3api.utils.AdminAuditHistoryUtil;
import com.calvodex.servicedesk.v3api.utils.AttachmentAPIUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;
import com.calvodex.servicedesk.v3api.utils.UserAuditUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.lang3.RegExUtils;
import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds no per-request fields, only a static logger and two string constants, so all request data
 * lives in locals of doGet and doPost and concurrent requests on the one servlet instance share
 * nothing mutable here.
 */
public class SDAjaxServlet extends HttpServlet {
    private static Logger logger = Logger.getLogger(SDAjaxServlet.class.getName());

    /**
     * Used as the "module" value of the user audit entry that getLogsDirectoryFilesList's caller
     * in doGet writes after sending a log-file listing; PERFORMANCE_COMMUNITY below fills
     * "sub_module" of the same entry.
     */
    public static final String PERFORMANCE="performance";
    public static final String PERFORMANCE_COMMUNITY="performance_community";
    
    /**
     * Checks run in a fixed order: first the module+search id lookup, then the module+from
     * suggestion path, then a chain of action checks; most end with return, and anything left
     * falls to the final print of requestedId. Any exception reaching the outer catch is only
     * printed, so the client then gets whatever was written before it, often an empty body.
     */
    public void doGet(HttpServletRequest request, HttpServletResponse response) {
        try {
            // text/xml and UTF-8 are only defaults; most branches switch to JSON before printing,
            // while the closing fallback prints a bare number under this type.
            response.setContentType("text/xml");
            response.setCharacterEncoding("UTF-8");
            String action = request.getParameter("action");
            String module = request.getParameter("module");
            String search = request.getParameter("search");
            String from = request.getParameter("from");

            String tokenValue = request.getParameter("tokenValue");
            // The final fallback prints this value; getMappedID and getOwnerID return null when no
            // row is found, and PrintWriter.print then writes the text "null" instead of 0.
            Long requestedId = 0l;
            // In doGet this id gates only the solution and announcement detail branches, which
            // return an empty body when it is null.
            Long loggedInUser = HdServiceDeskUtil.getInstance().getUserId();
            // A non-blank module opens two paths: with a non-blank search it is the work-order id
            // lookup, otherwise with a non-blank from it is the suggestion path; with neither,
            // control drops to the action chain after this block.
            if (module != null && !module.trim().equals("")) {
                logger.log(Level.FINE, "SDAjaxServlet>>> module :" + module);
                if (search != null && !search.trim().equals("")) {
                    logger.log(Level.FINE, "SDAjaxServlet>>> Search :" + search);
                    // Only action "getRequestedID" does the lookup; with any other action the
                    // block ends without a return and the action chain below is tried, leaving
                    // requestedId at 0.
                    if (action != null && action.trim().equals("getRequestedID")) {
                        logger.log(Level.FINE, "SDAjaxServlet>>> action :" + action);
                        // Change-linked lookups are refused before any access check when the
                        // change module is disabled, answering with the localized license message
                        // instead of an id.
                        if (("change".equalsIgnoreCase(module) || "causedbychange".equalsIgnoreCase(module)) && !HdServiceDeskUtil.getInstance().isModuleEnabled("ChangeModule")) {
                            PrintWriter out = response.getWriter();
                            ResourceBundle bnd = ResourcesUtil.getInstance().getResourceBundle(request);
                            String message = bnd.getString("sdp.change.license.error");
                            out.print("{status :'failure',msg:'" + message + "'}");
                            out.close();
                            return;
                        }
                        boolean canAccess = false;
                        // Archive modules are checked against archived work orders through
                        // SDArchiveWOUtil, all others through WorkOrderUtil. search must be
                        // numeric here; a non-numeric value throws NumberFormatException, which
                        // the outer catch only prints, so nothing is written.
                        if (!("arcproblem".equalsIgnoreCase(module) || "arcchange".equalsIgnoreCase(module) || "arccausedbychange".equalsIgnoreCase(module) || "arcwoproject".equalsIgnoreCase(module))) {
                            canAccess = WorkOrderUtil.getInstance().checkUserAccessPersmission(Long.valueOf(search));
                        } else {
                            canAccess = SDArchiveWOUtil.getInstance().checkUserAccessPersmission(Long.valueOf(search));
                        }
                        // A user without access to the work order is redirected to the auth-error
                        // page rather than getting an id.
                        if (!canAccess) {
                            response.sendRedirect("/jsp/AuthError.jsp");
                            return;

                        }
                        // Each module picks a mapping table and the id column to return.
                        // getMappedID matches rows on WORKORDERID against search and hands back
                        // the first row's id column, so module "problem" with search "42" returns
                        // PROBLEMID from a ProblemToIncidentMapping row matched for work order 42,
                        // or null if none exists.
                        if (module.equalsIgnoreCase("change")) {
                            requestedId = getMappedID("IncidentToChangeMapping", "WORKORDERID", "CHANGEID", search);
                        } else if (module.equalsIgnoreCase("causedbychange")) {
                            requestedId = getMappedID("IncidentCausedByChange", "WORKORDERID", "CHANGEID", search);

                        } else if (module.equalsIgnoreCase("problem")) {
                            requestedId = getMappedID("ProblemToIncidentMapping", "WORKORDERID", "PROBLEMID", search);
                        } else if (module.equalsIgnoreCase("arcproblem")) {
                            requestedId = getMappedID("Arc_ProbToIncidentMapping", "WORKORDERID", "PROBLEMID", search);
                        } else if (module.equalsIgnoreCase("arcchange")) {
                            requestedId = getMappedID("Arc_InciToChangeMapping", "WORKORDERID", "CHANGEID", search);
                        } else if (module.equalsIgnoreCase("arccausedbychange")) {
                            requestedId = getMappedID("Arc_InciCausedByChange", "WORKORDERID", "CHANGEID", search);
                        } else if (module.equalsIgnoreCase("survey")) {
                            requestedId = getMappedID("SurveyResponseRequestMapping", "WORKORDERID", "RESPONSEID", search);
                        } else if (module.equalsIgnoreCase("request")) {
                            // For module "request", from=form returns technician details for the
                            // work order as a JSON attachment and stops; any other from value sets
                            // requestedId to the work order's owner instead.
                            if (from != null && "form".equals(from)) {
                                PrintWriter out = response.getWriter();
                                response.setContentType("application/json");
                                response.setHeader("Content-disposition", "attachment; filename=GetTechnicianDetails.json");
                                out.print(WorkOrderAPIUtil.getInstance().getTechnicianDetails(new Long(search)));
                                out.close();
                                return;

                            } else {
                                requestedId = getOwnerID(search);
                            }
                        }else if (module.equalsIgnoreCase("project")) {
                        	// Project links use WOToProjects and archived ones Arc_WOToProjects,
                        	// both returning PROJECTID; an unlisted module leaves requestedId at
                        	// 0.
                        	requestedId = getMappedID("WOToProjects", "WORKORDERID", "PROJECTID", search);
                        } else if (module.equalsIgnoreCase("arcwoproject")) {
                        	requestedId = getMappedID("Arc_WOToProjects", "WORKORDERID", "PROJECTID", search);
                        }
                    }
                } else if (from != null && !from.trim().equals("")) {
                    // solnids may be a plain comma list or a bracketed one such as "[3, 8]";
                    // getIdsAsArrayList turns either into Long values. A blank list or no
                    // logged-in user returns an empty body.
                    if (module.equalsIgnoreCase("solution") && action.equalsIgnoreCase("getDetails")) {
                        String solnids = request.getParameter("solnids");
                        logger.log(Level.FINE, "solnids: {0}", solnids);
                        if (solnids != null && !solnids.trim().equals("") && loggedInUser != null) {
                            JSONObject details = SuggestUtil.getInstance().getSolutionDetailsAsJSON(getIdsAsArrayList(solnids), loggedInUser);
                            logger.log(Level.FINE, details.toString());
                            response.setContentType("application/json");
                            response.getWriter().print(details);
                        }
                        return;
                    } else if (module.equalsIgnoreCase("announcement") && action.equalsIgnoreCase("getDetails")) {
                        String announceids = request.getParameter("announceids");
                        if (announceids != null && !announceids.trim().equals("") && loggedInUser != null) {
                            ArrayList announceIdList = getIdsAsArrayList(announceids);
                            // The requested announcement ids are first narrowed to those
                            // AnnouncementUtil reports as viewable for this requester, with the
                            // list size as the second argument; if none remain the body stays
                            // empty.
                            ArrayList viewableAnnounceIds = AnnouncementUtil.getInstance().getViewableAnnounceIdsForRequester(announceIdList, announceIdList.size(), loggedInUser);
                            if (viewableAnnounceIds != null && !viewableAnnounceIds.isEmpty()) {
                                JSONObject details = SuggestUtil.getInstance().getAnnouncementDetailsAsJSON(viewableAnnounceIds, false);
                                logger.log(Level.FINE, details.toString());
                                response.setContentType("application/json");
                                response.getWriter().print(details);
                                return;
                            }
                        }
                        return;
                    } else if ((module.equalsIgnoreCase("solution") || module.equalsIgnoreCase("announcement")) && action.equalsIgnoreCase("noteTime")) {
                        Long currenttime = Long.parseLong(request.getParameter("currenttime"));
                        boolean result = SuggestUtil.getInstance().setRequestCancellationTime(currenttime, module);
                        logger.log(Level.FINE, "Time noted:{0}", Boolean.toString(result));
                        response.getWriter().write(Boolean.toString(result));
                        return;
                    }
                    return;
                }

            }
            // The constant is compared first, so a null action just fails this test.
            // notificationType goes straight to NotificationFactory and its content configuration
            // is printed as JSON.
            if ("getSurveyContent".equals(action)) {
                String notificationType = null;
                notificationType = request.getParameter("notificationType");
                PrintWriter out = response.getWriter();
                response.setContentType("application/json");
                out.print(NotificationFactory.getInstance().getContentConfiguration(notificationType));
                out.close();
                return;
            }
            // templateId must parse as a long when present. Failures inside getFieldJSON are
            // logged, and the empty JSONObject created above is still sent, so the client always
            // gets an object here.
            if (action != null && action.equals("GetAllowedValues")) {
                PrintWriter out = response.getWriter();
                JSONObject allowedValues = new JSONObject();
                String templateIdStr = request.getParameter("templateId");
                if (module != null && templateIdStr != null) {
                    Long templateId = Long.parseLong(templateIdStr);
                    try {
                        allowedValues = WOTemplateUtil.getInstance().getFieldJSON(module, templateId, request);
                    } catch (Exception ex) {
                        logger.log(Level.SEVERE, "Exception occured while fetching allowed values for the request");
                        ex.printStackTrace();
                    }
                }
                response.setContentType("application/json");
                response.setHeader("Content-disposition", "attachment; filename=repsonse.json");
                out.print(allowedValues);
                out.close();
                return;
            }
            // Both action names share one handler; WOTemplateUtil reads whatever it needs from the
            // request itself, so this branch only writes the returned rules as a JSON attachment.
            if (action != null && (action.equals("getTemplateRulesJson") || action.equals("getTemplateRules"))) {
                PrintWriter out = response.getWriter();
                JSONObject ruleJson = WOTemplateUtil.getInstance().getTemplateRulesAction(request);
                response.setContentType("application/json");
                response.setHeader("Content-disposition", "attachment; filename=response.json");
                out.print(ruleJson);
                out.close();
                return;
            }
            // Same pattern as the template rules branch: two accepted action names, the whole
            // request handed to WOTemplateUtil, and its JSON result returned as an attachment.
            if (action != null && (action.equals("getFieldJson") || action.equals("getFieldsJson"))) {
                PrintWriter out = response.getWriter();
                JSONObject fieldJson = WOTemplateUtil.getInstance().getFieldJsonAction(request);
                response.setContentType("application/json");
                response.setHeader("Content-disposition", "attachment; filename=response.txt");
                out.print(fieldJson);
                out.close();
                return;
            }
            // Resource JSON comes from WOTemplateUtil using the full request; the servlet only
            // wraps it in a JSON attachment response.
            if (action != null && action.equals("getResourceJson")) {
                PrintWriter out = response.getWriter();
                JSONObject fieldJson = WOTemplateUtil.getInstance().getResourcesJsonAction(request);
                response.setContentType("application/json");
                response.setHeader("Content-disposition", "attachment; filename=response.txt");
                out.print(fieldJson);
                out.close();
                return;
            }
            // Both action names share one handler; serviceName holds the first fixed string and is
            // switched only for the Pmp-named action, and PAMUtil receives it unchanged together
            // with resource_name.
            if (action != null && (action.equals("GetPam360RdpAccounts") || action.equals("GetPmpRdpAccounts"))) {
                PrintWriter out = response.getWriter();
                String resourceName = request.getParameter("resource_name");
                String serviceName = "PAM360";
                if (action.equals("GetPmpRdpAccounts")) {
                    serviceName = "Password Manager Pro";
                }
                JSONObject responseJson = PAMUtil.getInstance().getResourceRDPAccounts(resourceName, serviceName);
                response.setContentType("application/json");
                response.setHeader("Content-Disposition", "attachment; filename=response.json");
                out.print(responseJson);
                out.close();
                return;
            }
            // The data parameter must be a JSON object with resource_id, account_id, reason and
            // ticket_id. Ids are taken with get().toString(), so numbers and strings both work,
            // while reason must be a string. Without data the response body is empty.
            if (action != null && (action.equals("GetPmpRemoteURL") || action.equals("GetPam360RemoteURL"))) {
                if (request.getParameter("data") != null) {
                    String data = request.getParameter("data");
                    JSONObject dataJson = new JSONObject(data);
                    PrintWriter out = response.getWriter();
                    String resourceId = dataJson.get("resource_id").toString();
                    String accountId = dataJson.get("account_id").toString();
                    String reason = dataJson.getString("reason");
                    // reason is URL-decoded once more after the container's own parameter
                    // decoding, so a client must encode it an extra time; for example
                    // "disk%20check" inside the JSON becomes "disk check".
                    reason = URLDecoder.decode(reason, "UTF-8");
                    String ticket = dataJson.get("ticket_id").toString();
                    String serviceName = "PAM360";
                    if (action.equals("GetPmpRemoteURL")) {
                        serviceName = "Password Manager Pro";
                    }
                    JSONObject remoteURLJson = PAMUtil.getInstance().getRemoteURL(resourceId, accountId, reason, ticket, serviceName);
                    response.setContentType("application/json");
                    response.setHeader("Content-Disposition", "attachment; filename=response.json");
                    out.print(remoteURLJson);
                    out.close();
                }
                return;
            }
            // Builds counts for the technician home summary. The filter names come from saved
            // personalization or, failing that, defaults chosen by the user's permissions. Each
            // name is looked up in three criteria maps and answered with one total-count API call,
            // giving entries of the form {id, count, module}.
            if (action != null && action.equals("GetMySummary")) {
                PrintWriter out = response.getWriter();
                Long userID = HdServiceDeskUtil.getInstance().getUserId();
                JSONObject finalRes = new JSONObject();
                String userType = ServiceDeskUtil.getInstance().getUserType();
                // Only users whose type is "Technician" get counts; everyone else gets
                // userPermitted false with status failure and no countData.
                if (userType != null && userType.equals("Technician")) {
                    finalRes.put("userPermitted", true);
                    // Request filters are either a named server-side filter under filter_by or an
                    // explicit search_criteria array. Placeholder strings such as
                    // "$(logged_in_user)" and "$(is_pending)" are sent as literal values inside
                    // list_info; nothing in this servlet substitutes them.
                    HashMap<String, JSONObject> requestCriMap = new HashMap<>();
                    requestCriMap.put("My_Pending_Clarification", new JSONObject().put("filter_by", new JSONObject().put("name", "My_Pending_Clarification")));
                    requestCriMap.put("Open_User", new JSONObject().put("filter_by", new JSONObject().put("name", "Open_User")));
                    requestCriMap.put("Overdue_User", new JSONObject().put("filter_by", new JSONObject().put("name", "Overdue_User")));
                    requestCriMap.put("Unassigned_System", new JSONObject().put("filter_by", new JSONObject().put("name", "Unassigned_System")));
                    requestCriMap.put("Due_Today_User", new JSONObject().put("filter_by", new JSONObject().put("name", "Due_Today_User")));
                    requestCriMap.put("All_Pending_User", new JSONObject().put("filter_by", new JSONObject().put("name", "All_Pending_User")));
                    // Multi-condition criteria join their second element to the first with
                    // logical_operator "and", so Closed_User counts requests whose technician is
                    // the logged-in user and whose status is in the closed set.
                    requestCriMap.put("Closed_User", new JSONObject()
                            .put("search_criteria", new JSONArray().put(new JSONObject().put("field", "technician").put("condition", "is").put("value", "$(logged_in_user)")).put(new JSONObject().put("field", "status").put("condition", "in").put("values", new JSONArray().put("$(closed_status)")).put("logical_operator", "and"))));
                    requestCriMap.put("Unapproved_user", new JSONObject()
                            .put("search_criteria", new JSONArray().put(new JSONObject().put("field", "approval_status").put("condition", "is").put("value", "$(unapproved)")).put(new JSONObject().put("field", "status").put("condition", "in").put("values", new JSONArray().put("$(is_pending)")).put("logical_operator", "and"))));
                    requestCriMap.put("Approved_user", new JSONObject()
                            .put("search_criteria", new JSONArray().put(new JSONObject().put("field", "approval_status").put("condition", "is").put("value", "$(approved)")).put(new JSONObject().put("field", "status").put("condition", "is_not").put("values", new JSONArray().put("$(is_completed)")).put("logical_operator", "and"))));
                    requestCriMap.put("Due_Tomorrow_User", new JSONObject()
                            .put("search_criteria", new JSONArray().put(new JSONObject().put("field", "due_by_time").put("condition", "is").put("value", "$(tomorrow)")).put(new JSONObject().put("field", "status").put("condition", "in").put("values", new JSONArray().put("$(is_pending)")).put("logical_operator", "and"))));
                    // Single-condition criteria are a plain object rather than an array, for
                    // example Resolved_User matching status.internal_name "Resolved".
                    requestCriMap.put("Resolved_User", new JSONObject().put("search_criteria", new JSONObject().put("field", "status.internal_name").put("condition", "is").put("value", "Resolved")));
                    requestCriMap.put("Response_Due_User", new JSONObject().put("search_criteria", new JSONObject().put("field", "is_first_response_overdue").put("condition", "is").put("value", true)));
                    HashMap<String, JSONObject> changeCriMap = new HashMap<>();
                    changeCriMap.put("my_approved_changes", new JSONObject().put("filter_by", new JSONObject().put("name", "my_approved_changes")));
                    changeCriMap.put("my_unapproved_changes", new JSONObject().put("filter_by", new JSONObject().put("name", "my_unapproved_changes")));
                    // The PENDING and OPEN entries must be put before my_pending_problems and
                    // my_open_problems, because those two copy the base criteria out of this map
                    // and append a technician.id condition for userID.
                    HashMap<String, JSONObject> problemCriMap = new HashMap<>();
                    problemCriMap.put("PENDING", new JSONObject().put("search_criteria", new JSONObject().put("field", "status.in_progress").put("condition", "is").put("value", "true")));
                    // Example: for userID 15, my_pending_problems is [status.in_progress is
                    // "true", technician.id is 15 with "and"]. Because PENDING and OPEN stay in
                    // the map, a saved filter with either name counts all matching problems, not
                    // just the user's.
                    problemCriMap.put("my_pending_problems", new JSONObject().put("search_criteria", new JSONArray().put(problemCriMap.get("PENDING").getJSONObject("search_criteria")).put(new JSONObject().put("field", "technician.id").put("condition", "is").put("value", userID).put("logical_operator", "and"))));
                    problemCriMap.put("unassigned_problems", new JSONObject().put("search_criteria", new JSONObject().put("field", "technician").put("condition", "is").put("value", JSONObject.NULL)));
                    problemCriMap.put("OPEN", new JSONObject().put("search_criteria", new JSONObject().put("field", "status.internal_name").put("condition", "is").put("value", "Open")));
                    problemCriMap.put("my_open_problems", new JSONObject().put("search_criteria", new JSONArray().put(problemCriMap.get("OPEN").getJSONObject("search_criteria")).put(new JSONObject().put("field", "technician.id").put("condition", "is").put("value", userID).put("logical_operator", "and"))));
                    // Problems need both the ViewProblems role and the problem module; changes
                    // need common-operation rights and the change module. Each flag gates both the
                    // defaults and the count loop below.
                    boolean viewRequests = ServiceDeskUtil.getInstance().isUserContainsRole("ViewRequests");
                    boolean viewProblems = ServiceDeskUtil.getInstance().isUserContainsRole("ViewProblems") && ServiceDeskUtil.getInstance().isModuleEnabled("ProblemModule");
                    boolean viewChanges = AccessTheChange.getInstance().isCommonOperationsAllowed() && ServiceDeskUtil.getInstance().isModuleEnabled("ChangeModule");
                    // The personalization key comes from the request; a null result means nothing
                    // is saved and the defaults are built instead.
                    JSONObject selectedFilters = PersonalizationUtil.getInstance().getPersonalization(request.getParameter("personalize_key"));
                    // Default filters follow the flags: a technician with only ViewRequests gets
                    // four request filters, and one with all three rights gets eight, added in
                    // request, change, problem order.
                    if (selectedFilters == null) {
                        selectedFilters = new JSONObject();
                        JSONArray defFilters = new JSONArray();
                        if (viewRequests) {
                            defFilters.put("My_Pending_Clarification");
                            defFilters.put("Overdue_User");
                            defFilters.put("Due_Today_User");
                            defFilters.put("All_Pending_User");
                        }
                        if (viewChanges) {
                            defFilters.put("my_approved_changes");
                            defFilters.put("my_unapproved_changes");
                        }
                        if (viewProblems) {
                            defFilters.put("my_pending_problems");
                            defFilters.put("unassigned_problems");
                        }
                        selectedFilters.put("filters", defFilters);
                    } else if (selectedFilters.length() > 10) {
                        throw new Exception("My Summary personalize limit exceeded.");
                    }
                    // The saved personalization must carry a "filters" JSONArray of names; the
                    // cast fails for any other shape.
                    JSONArray filters = (JSONArray) selectedFilters.get("filters");
                    JSONArray countData = new JSONArray();
                    int numberOfFilters = filters.length();
                    // Results keep the order of the filters array, so the client can show counts
                    // in the user's chosen order.
                    for (int i = 0; i < numberOfFilters; i++) {
                        String filt = filters.getString(i);
                        // Maps are checked problem first, then request, then change. A name found
                        // in none of them, or found only in a map whose module the user cannot
                        // view, is skipped without an entry. optLong gives 0 when the problems
                        // count is missing from the result.
                        if (problemCriMap.containsKey(filt) && viewProblems) {
                            long count = SDPAPIUtil.invokeConvenienceOperation("problem", null, "/problems/_total_count", EntityOperation.GET, new JSONObject().put("list_info", problemCriMap.get(filt)), userID, "_total_count", null, false, false, false, false, null, Boolean.FALSE).result.er.getResultJSON(EntityOperation.GET).getJSONObject("_total_count").optLong("problems");
                            countData.put(new JSONObject().put("id", filt).put("count", count).put("module", "problem"));
                        } else if (requestCriMap.containsKey(filt) && viewRequests) {
                            JSONObject criteria = requestCriMap.get(filt);
                            long count = SDPAPIUtil.invokeConvenienceOperation("request", null, "/requests/_total_count", EntityOperation.GET, new JSONObject().put("list_info", criteria), userID, "_total_count", null, false, false, false, false, null, Boolean.FALSE).result.er.getResultJSON(EntityOperation.GET).getJSONObject("_total_count").optLong("requests");
                            countData.put(new JSONObject().put("id", filt).put("count", count).put("module", "request").put("criteria", criteria));
                        } else if (changeCriMap.containsKey(filt) && viewChanges) {
                            JSONObject criteria = changeCriMap.get(filt);
                            long count = SDPAPIUtil.invokeConvenienceOperation("change", null, "/changes/_total_count", EntityOperation.GET, new JSONObject().put("list_info", criteria), userID, "_total_count", null, false, false, false, false, null, Boolean.FALSE).result.er.getResultJSON(EntityOperation.GET).getJSONObject("_total_count").optLong("changes");
                            countData.put(new JSONObject().put("id", filt).put("count", count).put("module", "change").put("criteria", criteria).put("filterId", CustomFilterUtil.getInstance().getFilterIDFromName("change", filt)));
                        }
                    }
                    finalRes.put("countData", countData);
                    finalRes.put("status", "success");
                } else {
                    finalRes.put("userPermitted", false);
                    finalRes.put("status", "failure");
                }
                response.setContentType("application/json");
                response.setHeader("Content-disposition", "attachment; filename=GetMySummary.json");
                out.print(finalRes);
                out.close();
                return;

            }

            // Allowed timesheet start dates are offered only when ServiceDeskUtil.isMSPOrSCP() and
            // the timesheet flag are both true and module/action are timesheet/getStartDates. The
            // result nests as {"timesheet":{"start_dates":{"allowed_values":[...]}}}.
            if (ServiceDeskUtil.isMSPOrSCP() && ServiceDeskUtil.IS_TIMESHEET_ENABLED && (module != null && action != null) && (module.equals("timesheet") && action.equals("getStartDates"))) {
                PrintWriter out = response.getWriter();

                ArrayList allowedDates = TimesheetUtil.getInstance().getAllowedStartDates();
                JSONObject returnObj = new JSONObject();
                JSONObject timesheetJson = new JSONObject();
                timesheetJson.put("start_dates", new JSONObject().put("allowed_values", allowedDates));
                returnObj.put("timesheet", timesheetJson);

                response.setContentType("application/json");
                out.print(returnObj);
                out.close();
                return;
            }
            if (ServiceDeskUtil.isMSPOrSCP() && ServiceDeskUtil.IS_TIMESHEET_ENABLED && (module != null && action != null) && (module.equals("timesheet") && action.equals("getStartDates"))) {
                PrintWriter out = response.getWriter();

                ArrayList allowedDates = TimesheetUtil.getInstance().getAllowedStartDates();
                JSONObject returnObj = new JSONObject();

                JSONObject timesheetJson = new JSONObject();
                timesheetJson.put("start_dates", new JSONObject().put("allowed_values", allowedDates));
                returnObj.put("timesheet", timesheetJson);

                response.setContentType("application/json");
                out.print(returnObj);
                out.close();
                return;

            }
            // Returns {"ssp_images":[names]} from getSSPImagesList; RemoveSSPImage in doPost
            // checks a name against this same list before deleting.
            if (action != null && action.equals("GetSSPImagesList")) {
                PrintWriter out = response.getWriter();
                JSONObject sspImagesList = getSSPImagesList();
                response.setContentType("application/json");
                response.setHeader("Content-disposition", "attachment; filename=GetSSPImagesList.json");
                out.print(sspImagesList);
                out.close();
                return;

            }

            // Registers the current session as viewing a page so other viewers can be notified.
            // Only technicians are handled; for others, or after any exception in the try, the
            // client still receives pageObject, which may be empty or partly filled.
            if ("register_page_user".equals(action)) {
                PrintWriter out = response.getWriter();
                JSONObject pageObject = new JSONObject();
                Long userID = HdServiceDeskUtil.getInstance().getUserId();
                try {
                    if ("Technician".equals(ServiceDeskUtil.getInstance().getUserType(userID))) {
                        String moduleid = request.getParameter("moduleid");
                        String page_module = request.getParameter("module");
                        // Under an SCP license without RequestCollaboration, request pages get a
                        // fixed failure message and no registration takes place.
                        if (ServiceDeskUtil.isSCPLicense() && "request".equalsIgnoreCase(page_module) && !ServiceDeskUtil.getInstance().isModuleEnabled("RequestCollaboration")) {
                            response.setContentType("application/json");
                            out.print("{'status': 'failure' , 'message' : 'Under-licensed to perform this operation' }");
                            return;
                        }
                        // For request pages with a non-empty moduleid, the user must have access
                        // to that work order, otherwise they are redirected to the auth-error
                        // page.
                        if (page_module != null && moduleid != null && "request".equalsIgnoreCase(page_module) && !"".equalsIgnoreCase(moduleid) && !WorkOrderUtil.getInstance().checkUserAccessPersmission(Long.valueOf(moduleid))) {
                            response.sendRedirect("/jsp/AuthError.jsp");
                            return;
                        }

                        HttpSession session = request.getSession();
                        // Registration is keyed by user id and session id, so the same user in two
                        // sessions counts as two page users. The returned array lists the page's
                        // users and goes back to the client.
                        JSONArray usersArray = NotificationUtil.getInstance().registerNewPageUser(moduleid, page_module, userID.toString(), session.getId());
                        pageObject.put("users", usersArray);
                        int usersLen = usersArray.length();
                        // A "newPageUser" message is sent only when the returned users array is
                        // non-empty.
                        if (usersLen > 0) {
                            Message newUserMessage = new Message(ServiceDeskUtil.getInstance().getUserName(userID), 5000L, userID.toString(), page_module, "newPageUser", moduleid);
                            NotificationServlet.sendUserPageMessage(userID.toString(), newUserMessage, page_module, moduleid);
                        }
                        // This session attribute is set after every technician registration that
                        // passes the checks above.
                        session.setAttribute("isReqViewPageOpened", "true");
                        //chatUtil
                        if (ChatUtil.getInstance().isCollaboratorsChatEnabled() && usersLen > 0) {
                            // Collaborator chat is attached only when chat is enabled and other
                            // users were returned; moduleid must then parse as a long.
                            JSONObject chatObj = ChatUtil.getInstance().getEntityChatJSON(new Long(moduleid), "collaborators_chat");
                            pageObject.put("chat", chatObj);
                        }
                        // When technician space is on and a notification count object exists,
                        // notifications for this module id are marked read before the fresh unread
                        // count below is taken. This needs a numeric moduleid.
                        if (TechnicianSpaceUtil.getInstance().isTSEnabled()) {
                            JSONObject notifJSON = TechnicianSpaceUtil.getInstance().getNotificationCount(userID);

                            if (notifJSON != null) {
                                TechnicianSpaceUtil.getInstance().markAllModeuleIdRead(Long.valueOf(moduleid), module);
                            }
                        }
                        // unread_count is filled even when technician space is off, from the same
                        // getNotificationCount call.
                        pageObject.put("unread_count", TechnicianSpaceUtil.getInstance().getNotificationCount(userID));

                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                response.setContentType("application/json");
                response.setHeader("Content-disposition", "attachment; filename=registerPageUser.json");
                out.print(pageObject);
                out.close();
                return;
            }

            // Lists image files kept for the custom login page. Only the extension after the last
            // dot is compared, without regard to case, so "bg.PNG" is listed and "notes.txt" is
            // not. If the folder is missing, listFiles returns null, the loop throws, and nothing
            // is written.
            if (action != null && action.equals("getCustomizeLoginPageImageList")) {
                File folder = new File(SDDataManager.getInstance().getRootDir() + "custom" + File.separator + "login");
                File[] listOfFiles = folder.listFiles();
                JSONArray imageList = new JSONArray();

                for (int i = 0; i < listOfFiles.length; i++) {
                    String name = listOfFiles[i].getName();
                    // When a name has no dot, lastIndexOf returns -1 and substring(0) yields the
                    // whole name, which is then compared as if it were the extension.
                    String contentType = name.substring(name.lastIndexOf('.') + 1);
                    if (contentType.equalsIgnoreCase("jpg") || contentType.equalsIgnoreCase("jpeg") || contentType.equalsIgnoreCase("png") || contentType.equalsIgnoreCase("bmp") || contentType.equalsIgnoreCase("gif")) {
                        imageList.put(name);
                    }
                }

                response.setContentType("text/json");
                PrintWriter out = response.getWriter();
                out.print(imageList);
                out.close();
                return;
            }
            // The broadcast id decides which helpdesk context is loaded on this thread before the
            // API call, so the message is read within the helpdesk it belongs to. On any failure
            // the client receives an empty JSON object.
            if ("get_broadcast_message".equals(action)) {
                JSONObject responseObj = new JSONObject();
                try {
                    String broadCastId = request.getParameter("broadcastid");
                    Long helpdeskID = MDHSettings.getInstance().getHelpdeskId(new Long(broadCastId));
                    MDHThreadLocal.loadHelpdeskDetails(helpdeskID);
                    response.setContentType("application/json");
                    response.setCharacterEncoding("UTF-8");
                    response.setHeader("Content-disposition", "attachment; filename=" + "get_broadcast_message" + ".json");
                    APIRequest apiRequest = SDPAPIUtil.invokeAPICall("broadcast_message", new Long(broadCastId), EntityOperation.GET, null, null, false, null);
                    responseObj = apiRequest.er.getResultJSON(EntityOperation.GET);
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    // The helpdesk context is removed in finally, so it never stays on the pooled
                    // request thread, even after a failed lookup.
                    MDHThreadLocal.remove();
                }
                PrintWriter out = response.getWriter();
                out.print(responseObj);
                out.close();
                return;
            }
            // An approver counts as unavailable when SDBackupApproverUtil reports a backup for
            // them. Example: ids "5,7" where only 7 has backup 9 and user 9 has no email gives
            // is_approver_available false, a message naming user 7, and a no-email message naming
            // user 9.
            if ("checkForApproverAvailability".equals(action)) {
                String approverIdsStr = request.getParameter("approverIds");
                // approverIds is a required comma-separated list of numeric ids; a missing
                // parameter or a non-numeric entry throws, and the outer catch leaves the body
                // empty.
                String[] approverIds = approverIdsStr.split(",");
                String unavailableApprovers = null;
                String backupApproversNoEmail = null;
                for (int i = 0; i < approverIds.length; i++) {
                    Long backupApproverId = SDBackupApproverUtil.getInstance().getBackupApproverID(Long.valueOf(approverIds[i]));
                    if (backupApproverId != null) {
                        String approverName = ServiceDeskUtil.getInstance().getUserName(Long.valueOf(approverIds[i]));
                        // Names are joined with ", " in input order, starting from null so the
                        // first name carries no leading separator.
                        unavailableApprovers = unavailableApprovers == null ? approverName : unavailableApprovers + ", " + approverName;
                        String emailId = ServiceDeskUtil.getInstance().getUserEMailID(backupApproverId);
                        if (emailId == null || "".equals(emailId.trim())) {
                            String backupApprover = ServiceDeskUtil.getInstance().getUserName(backupApproverId);
                            backupApproversNoEmail = backupApproversNoEmail == null ? backupApprover : backupApproversNoEmail + ", " + backupApprover;
                        }
                    }
                }
                JSONObject responseObject = new JSONObject();
                SDResourceBundle bnd = new SDResourceBundle(request);
                if (unavailableApprovers == null) {
                    responseObject.put("is_approver_available", true);
                } else {
                    responseObject.put("is_approver_available", false);
                    // The joined names are HTML-encoded before being placed into the localized
                    // message, because the client may show the message as HTML.
                    responseObject.put("unavailable_approvers_info", bnd.getString("sdp.backupapprover.approver.unavailable", new String[]{XSSEncoder.getInstance().encodeHTML(unavailableApprovers)}));
                }
                if (backupApproversNoEmail != null) {
                    responseObject.put("no_email_for_backup_approver", true);
                    responseObject.put("no_email_info", bnd.getString("sdp.approval.backup.approver.no.email.error", new String[]{XSSEncoder.getInstance().encodeHTML(backupApproversNoEmail)}));
                }
                // The charset is set inside the Content-Type header value rather than through
                // setContentType.
                response.setHeader("Content-Type", "application/json;charset=utf-8");
                PrintWriter out = response.getWriter();
                out.print(responseObject);
                out.close();
                return;
            }
            //get all the files list under logs directory
            if (action != null && "getLogsDirectoryFilesList".equals(action.trim())) {
                // Returns a JSON tree of log files from the accesslogs folder and then the logs
                // folder under the server.home system property. After sending it, a user audit
                // entry is written with module PERFORMANCE and the action name.
                response.setContentType("application/json");
                response.setHeader("Content-disposition", "attachment; filename=logsfileslist.json");
                response.setCharacterEncoding("UTF-8");
                PrintWriter pw = response.getWriter();
                JSONArray items = new JSONArray();
                String serverHome = System.getProperty("server.home");
                Long serverID = null;
                // serverid is only read when load balancing is enabled; getLogsDirectoryFilesList
                // then adds it to each file path so a download can target that server.
                if(LoadbalancerUtil.getInstance().isEnabled() && request.getParameter("serverid") != null) {
                	serverID = Long.valueOf(request.getParameter("serverid").toString());
                }
                // The two trees share one id sequence: the logs tree starts one past the index
                // returned for accesslogs. Ids stay unique across the whole list but can have
                // gaps.
                int lastIndex = getLogsDirectoryFilesList(new File(serverHome+File.separator + "accesslogs"), items, 0,"",serverID);
                getLogsDirectoryFilesList(new File(serverHome+File.separator + "logs"), items, lastIndex+1,"",serverID);
                pw.println(items);
                pw.close();
                // The audit entry is written after the writer is closed, so a failure while
                // auditing does not change what the client already received.
                JSONObject userAuditObject = new JSONObject();
                userAuditObject.put("module",PERFORMANCE);
                userAuditObject.put("sub_module",PERFORMANCE_COMMUNITY);
                userAuditObject.put("action", "GET");
                userAuditObject.put("name", action.trim());
                userAuditObject.put("mode", "application");
                UserAuditUtil.getInstance().addUserAuditLogs(userAuditObject, request);
                return;
            }
            if ("getWidgetContent".equals(action)) {
                getWidgetContent(request, response);
            }
            // id must be a long; the widget name JSON from SelfServiceUtil is returned as an
            // attachment.
            if ("getSSPWidgetName".equals(action)) {
                JSONObject titleString = SelfServiceUtil.getInstance().fetchWidgetName(Long.parseLong(request.getParameter("id")));
                PrintWriter pw = response.getWriter();
                response.setContentType("application/json");
                response.setHeader("Content-disposition", "attachment; filename=" + "getSSPWidgetName" + ".json");
                pw.println(titleString);
                pw.close();
                return;
            }
            if ("getTourSettings".equals(action)) {
                response.setContentType("application/json");
                response.setHeader("Content-Disposition", "attachment; filename=tourSettings.json");
                response.setCharacterEncoding("UTF-8");
                PrintWriter pw = response.getWriter();
                // Both tour values are read as strings from the SSP_Tour config and returned
                // as-is, so a missing entry appears as whatever GlobalConfigUtil returns for it.
                String flag = GlobalConfigUtil.getInstance().getGlobalConfigValue("SSP_Tour", "tour_in_help");
                String waitingTime = GlobalConfigUtil.getInstance().getGlobalConfigValue("SSP_Tour", "waiting_time");
                JSONObject returnJSONObj = new JSONObject();
                returnJSONObj.put("tour_in_help", flag);
                returnJSONObj.put("waiting_time", waitingTime);
                pw.println(returnJSONObj);
                pw.close();
                return;
            }
            // Returns language display names sorted alphabetically together with their codes in
            // matching positions. For example {"fr_FR":"French","en_US":"English"} gives
            // sortedValues [English, French] and sortedKeys [en_US, fr_FR]; languageJson is the
            // full code-to-name map.
            if ("getLanguages".equals(action)) {
                response.setContentType("application/json");
                response.setHeader("Content-Disposition", "attachment; filename=tourLanguages.json");
                response.setCharacterEncoding("UTF-8");
                PrintWriter pw = response.getWriter();
                JSONObject selectedLanguages = new JSONObject();
                JSONObject languageToCode = new JSONObject();
                ArrayList<String> sortedValues = new ArrayList<>();
                ArrayList<String> sortedKeys = new ArrayList<>();
                if (ResourcesUtil.getInstance().isLocalizationSupported()) {
                    // getSelectedLanguages must yield something the JSONObject constructor
                    // accepts, with language codes as keys and display names as values.
                    selectedLanguages = new JSONObject(ServiceDeskUtil.getInstance().getSelectedLanguages());
                    JSONArray keys = selectedLanguages.names();
                    // When rebranded, only the allowed language codes are iterated, but each must
                    // still be a key of selectedLanguages because getString is called for it;
                    // languageJson still carries the full map.
                    if (RebrandUtil.getInstance().isRebrand()) {
                        keys = new JSONArray(new ArrayList(Arrays.asList(RebrandUtil.getInstance().getAllowedLanguages())));
                    }
                    // languageToCode maps display name back to code so that, once the names are
                    // sorted, each name can find its code for sortedKeys.
                    int keyslen = keys.length();
                    for (int i = 0; i < keyslen; i++) {
                        String key = keys.getString(i);
                        languageToCode.put(selectedLanguages.getString(key), key);
                        sortedValues.add(selectedLanguages.getString(key));
                    }
                    Collections.sort(sortedValues);

                    ArrayList<JSONObject> sortedJson = new ArrayList<>();

                    for (String key : sortedValues) {
                        JSONObject obj = new JSONObject();
                        obj.put(languageToCode.getString(key), key);
                        sortedJson.add(obj);
                        sortedKeys.add(languageToCode.getString(key));
                    }
                } else {
                    // Without localization support the reply is fixed to English with code en_US.
                    sortedValues.add("English");
                    sortedKeys.add("en_US");
                    selectedLanguages.put("en_US", "English");
                }
                // The reply is assembled as text from the two lists' toString forms and reparsed
                // with JSONObject, whose lenient parser accepts the unquoted list items and single
                // quotes.
                pw.println(new JSONObject("{'sortedValues':" + sortedValues + ",'sortedKeys':" + sortedKeys + ",'languageJson':" + selectedLanguages + "}"));
                pw.close();
                return;
            }
            if ("getResCheckBoxLimit".equals(action)) {
                response.setContentType("application/json");
                response.setHeader("Content-disposition", "attachment; filename=repsonse.json");
                response.setCharacterEncoding("UTF-8");
                PrintWriter pw = response.getWriter();
                // The limit is returned as the raw config string, not as a number.
                String maxLimit = GlobalConfigUtil.getInstance().getGlobalConfigValue("MAX_OPTIONS_SELECTED", ("CheckBox_Resource_Question"));
                JSONObject returnJSONObj = new JSONObject();
                returnJSONObj.put("maxLimit", maxLimit);
                pw.println(returnJSONObj);
                pw.close();
                return;
            }


            // Lists request templates that the work order's requester may switch to. input_data is
            // optional JSON whose list_info, if present, is passed to the list call.
            if (action != null && action.equals("allowed_templates_for_user")) {
                response.setContentType("application/json");
                response.setHeader("Content-disposition", "attachment; filename=response.json");
                response.setCharacterEncoding("UTF-8");
                String inputStr = request.getParameter("input_data");
                JSONObject inputJson = null;
                if (inputStr != null) {
                    inputJson = new JSONObject(inputStr);
                }
                JSONObject listInfo = null;
                if (inputJson != null && inputJson.has("list_info")) {
                    listInfo = inputJson.optJSONObject("list_info");
                }
                // woId is required and must be numeric; the access check returns the work order
                // DataObject, or null when the caller may not see it.
                Long woId = new Long(request.getParameter("woId"));

                DataObject woDO = WorkOrderUtil.getInstance().checkUserAccessPersmission(woId, null, null, null, false);
                if (woDO == null) {
                    response.sendRedirect("/jsp/AuthError.jsp");
                    return;
                }
                // The allowed values are computed for the work order's requester, not for the
                // caller, once the caller's own access has been confirmed.
                Long userId = (Long) woDO.getFirstValue("WorkOrder", "REQUESTERID");

                // The internal list API is called for request_template with the URL
                // /requests/{woId}/template and the allowed_values convenience operation, and its
                // result is cast to AllowedValues to read the JSON.
                InternalAPICallDetail.InternalAPICallResult internalAPICallResult = InternalAPICallDetail.InternalAPICallBuilder.getBuilderForGetListAPI(Entity.getByName("request_template"), listInfo).setUserId(userId).setAPIURL("/requests/" + woId + "/template").setConvenienceOperation("allowed_values").buildAndInvoke();
                PrintWriter out = response.getWriter();
                out.print(((AllowedValues) internalAPICallResult.getApiResult().er).getResultJSON(EntityOperation.GET));
                out.close();
                return;
            }

            // Reached when no branch returned: prints requestedId, which is 0, the looked-up id,
            // or "null" from the id lookup path.
            PrintWriter out = response.getWriter();
            out.print(requestedId);
            out.close();
            logger.log(Level.INFO, "SDAjaxSevlet process is completed");
            return;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shares its shape with doGet: parameter extraction, a module-scoped block of admin and
     * solution actions, then an action chain, then the requestedId fallback. Several of the later
     * branches do not return, so one request can pass through more than one of them before the
     * fallback print.
     */
    public void doPost(HttpServletRequest request, HttpServletResponse response) {
        try {
            response.setContentType("text/xml");
            response.setCharacterEncoding("UTF-8");
            String action = request.getParameter("action");
            String module = request.getParameter("module");
            String search = request.getParameter("search");
            String from = request.getParameter("from");
            // tokenValue holds the template or token text for the admin save actions; each of them
            // URL-decodes it once more before storing it.
            String tokenValue = request.getParameter("tokenValue");    //used for saveAutoSuggestToken action
            Long requestedId = 0l;
            Long loggedInUser = HdServiceDeskUtil.getInstance().getUserId();
            if (module != null && !module.trim().equals("")) {
                logger.log(Level.FINE, "SDAjaxServlet>>> module :" + module);
                // Stores the auto-suggest token text under
                // AutoSuggestToken/ShowSuggestionsToRequesters. The one-argument URLDecoder.decode
                // uses the platform default charset. The reply is plain "true" or "false".
                if ("admin".equalsIgnoreCase(module) && "saveAutoSuggestToken".equals(action.trim())) {
                    response.setContentType("text/plain");
                    boolean result = true;
                    try {
                        tokenValue = URLDecoder.decode(tokenValue);
                        logger.log(Level.FINE, "tokenValue: {0}", tokenValue);
                        GlobalConfigUtil.getInstance().updateGlobalConfigValue("AutoSuggestToken", "ShowSuggestionsToRequesters", tokenValue);
                    } catch (Exception e) {
                        logger.log(Level.SEVERE, "Exception occured while saving $AutoSuggest token content:: {0}", e);
                        result = false;
                    }
                    response.getWriter().write(Boolean.toString(result));
                    return;
                } else if ("admin".equalsIgnoreCase(module) && "savePrintPreviewSettings".equals(action)) {
                    boolean result = true;
                    try {
                        response.setContentType("text/plain");
                        String selectedSections = request.getParameter("selectedSections");
                        // A missing selectedSections makes split throw; the catch turns that into
                        // a false reply.
                        String[] sections = selectedSections.split(",");
                        String[] validSections = {"request_details", "requester_details", "history", "conversations", "resolution", "worklog", "notes", "approvals", "checklists", "share_request", "time_analysis", "cost_details", "association"};
                        List<String> sectionsList = Arrays.asList(validSections);
                        for (int s = 0; s < sections.length; s++) {
                            if (!sectionsList.contains(sections[s])) {
                                logger.log(Level.SEVERE, "Error: Invalid data sent to savePrintPreviewSettings");
                                result = false;
                            }
                        }
                        // Saving and the system log entry happen only when every section passed,
                        // so a partly valid list never replaces the stored view.
                        if (result) {
                            ServiceDeskUtil.getInstance().addOrUpdateGlobalConfig("PrintPreview", "DEFAULT_VIEW", selectedSections);
                            ServiceDeskUtil.getInstance().populateSystemLog("Admin", "Self-Service Portal Settings", "Request print preview customization: " + selectedSections, "", 2, 2);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        result = false;
                    }
                    response.setHeader("Content-Disposition", "attachment; filename=response.json");
                    response.getWriter().write(Boolean.toString(result));
                    return;
                } else if ("admin".equalsIgnoreCase(module) && "saveApprovalPreviewSettings".equals(action)) {
                    boolean result = true;
                    try {
                        String selectedSections = request.getParameter("selectedSections");
                        String[] sections = selectedSections.split(",");
                        String[] validSections = {"request_details", "requester_details", "conversations", "share_request", "cost_details"};
                        List<String> sectionsList = Arrays.asList(validSections);
                        for (int s = 0; s < sections.length; s++) {
                            if (!sectionsList.contains(sections[s])) {
                                logger.log(Level.SEVERE, "Error: Invalid data sent to saveApprovalPreviewSettings");
                                result = false;
                            }
                        }
                        if (result) {
                            ServiceDeskUtil.getInstance().addOrUpdateGlobalConfig("ApprovalPreview", "DEFAULT_VIEW", selectedSections);
                            ServiceDeskUtil.getInstance().populateSystemLog("Admin", "Self-Service Portal Settings", "Request approval preview customization: " + selectedSections, "", 2, 2);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        result = false;
                    }
                    response.setHeader("Content-Disposition", "attachment; filename=response.json");
                    response.getWriter().write(Boolean.toString(result));
                    return;
                } else if (from != null && !from.trim().equals("")) {//solution functionalities
                    // Solution search for the suggestion box. SuggestUtil returns the literal text
                    // "null" when there are no matches, and the body is then left empty.
                    // from=submit returns full details as JSON; any other from returns the raw id
                    // string for a later getDetails call.
                    if (module.equalsIgnoreCase("solution") && action.equalsIgnoreCase("getIds")) {
                        String searchstr = request.getParameter("searchstr");
                        if (searchstr != null && !searchstr.trim().equals("") && loggedInUser != null) {
                            // The third argument 3 is passed as the result limit to
                            // SuggestUtil.getSolutionIds together with the from value.
                            String result = SuggestUtil.getInstance().getSolutionIds(from, searchstr, new Integer(3), loggedInUser);
                            logger.log(Level.FINE, result);
                            if (!result.equals("null")) {
                                if (from.equalsIgnoreCase("submit")) {
                                    JSONObject details = SuggestUtil.getInstance().getSolutionDetailsAsJSON(getIdsAsArrayList(result), loggedInUser);
                                    logger.log(Level.FINE, details.toString());
                                    response.setContentType("application/json");
                                    response.getWriter().print(details);
                                    return;
                                } else {
                                    response.setContentType("text/plain");
                                    response.getWriter().write(result);
                                }
                            }
                        }
                        return;
                    } else if (module.equalsIgnoreCase("announcement") && action.equalsIgnoreCase("getIds")) {
                        // Announcement search mirrors solution search but always answers with
                        // details JSON; the boolean passed is false for from=submit and true
                        // otherwise.
                        String searchstr = request.getParameter("searchstr");
                        if (searchstr != null && !searchstr.trim().equals("") && loggedInUser != null) {
                            ArrayList<Long> result = SuggestUtil.getInstance().getAnnouncementIds(searchstr, new Integer(3), loggedInUser);
                            logger.log(Level.FINE, "{0}", result);
                            if (result != null && !result.isEmpty()) {
                                JSONObject details;
                                if (from.equalsIgnoreCase("submit")) {
                                    details = SuggestUtil.getInstance().getAnnouncementDetailsAsJSON(result, false);
                                } else {
                                    details = SuggestUtil.getInstance().getAnnouncementDetailsAsJSON(result, true);
                                }

                                response.setContentType("application/json");
                                response.getWriter().print(details);
                                return;
                            }
                        }
                        return;
                    } else if (module.equalsIgnoreCase("solution") && action.equalsIgnoreCase("getsolutionsettings")) {
                        // Returns the current solution settings; this branch needs from to be
                        // non-blank like every other branch in this block.
                        JSONObject details = SolutionUtil.getInstance().getSolutionSettingsAsJSON();
                        response.setContentType("application/json");
                        response.getWriter().print(details);
                        return;
                    } else if (module.equalsIgnoreCase("solution") && action.equalsIgnoreCase("savesolutionsettings")) {
                        // solutionsettings must be a JSON object string; it is trimmed, parsed and
                        // passed whole to saveSolutionSettings, and the resulting JSON is
                        // returned.
                        String solutionsettingsString = request.getParameter("solutionsettings");
                        JSONObject jObject = new JSONObject(solutionsettingsString.trim());
                        JSONObject details = SolutionUtil.getInstance().saveSolutionSettings(jObject);
                        response.setContentType("application/json");
                        response.getWriter().print(details);
                        return;
                    } else if (module.equalsIgnoreCase("solution") && action.equalsIgnoreCase("makeSolutionActive")) {
                        // Despite the variable name, the solutionId parameter is parsed as a JSON
                        // object, not as a plain number, before SolutionUtil marks the solution
                        // active.
                        String solutionsettingsString = request.getParameter("solutionId");
                        JSONObject jObject = new JSONObject(solutionsettingsString.trim());
                        JSONObject details = SolutionUtil.getInstance().updateSolutionAsActive(jObject);
                        response.setContentType("application/json");
                        response.getWriter().print(details);
                        return;

                    } else if (module.equalsIgnoreCase("solution") && action.equalsIgnoreCase("makeSolutionExpired")) {
                        String solutionsettingsString = request.getParameter("solutionId");
                        JSONObject jObject = new JSONObject(solutionsettingsString.trim());
                        JSONObject details = SolutionUtil.getInstance().updateSolutionAsExpired(jObject);
                        response.setContentType("application/json");
                        response.getWriter().print(details);
                        return;
                    }
                    return;
                } else if (module.equalsIgnoreCase("admin") && action != null && action.trim().equals("saveApprovalReminderDesc")) {
                    // The reminder template is picked by approval_module: "clarification" updates
                    // ApprovalClarificationReminder, anything else updates ApprovalReminder. Both
                    // the body and the subject are URL-decoded.
                    boolean result = true;
                    try {
                        tokenValue = URLDecoder.decode(tokenValue);
                        String subject = URLDecoder.decode(request.getParameter("subjectVal"));
                        String approval_module = request.getParameter("approval_module");
                        String notifType = "clarification".equals(approval_module) ? "ApprovalClarificationReminder" : "ApprovalReminder";
                        logger.log(Level.FINE, "tokenValue: {0}", tokenValue);
                        // A blank body leaves the template unchanged but still replies "true".
                        if (tokenValue != null && !"".equals(tokenValue.trim())) {
                            NotificationFactory.getInstance().updateNotificationContent(notifType, subject, tokenValue);
                        }
                    } catch (Exception e) {
                        logger.log(Level.SEVERE, "Exception occured while saving Approval Reminder description :: {0}", e);
                        result = false;
                    }

                    response.getWriter().write(Boolean.toString(result));
                    return;
                } else if (module.equalsIgnoreCase("admin") && action != null && action.trim().equals("saveApprovalTokenValue")) {
                    // The token is stored under the category given by notifyType with key
                    // ApprovalEmailReplyAction. The reply echoes the token, encoded for an HTML
                    // attribute, plus status success or failure.
                    boolean result = true;
                    String status = "success";
                    try {
                        tokenValue = URLDecoder.decode(tokenValue);
                        String notifyType = request.getParameter("notifyType");
                        logger.log(Level.FINE, "tokenValue: {0}", tokenValue);
                        GlobalConfigUtil.getInstance().updateGlobalConfigValue(notifyType, "ApprovalEmailReplyAction", tokenValue);
                    } catch (Exception e) {
                        logger.log(Level.SEVERE, "Exception occured while saving $AutoSuggest token content:: {0}", e);
                        result = false;
                        status = "failure";
                    }
                    JSONObject responseJSON = new JSONObject();
                    // If decoding failed, tokenValue still holds the undecoded text, and that is
                    // what is echoed.
                    responseJSON.put("token", XSSEncoder.getInstance().encodeHTMLAttribute(tokenValue));
                    responseJSON.put("status", status);
                    PrintWriter out = response.getWriter();
                    out.print(responseJSON);
                    out.close();
                    return;
                } else if (module.equalsIgnoreCase("admin") && action != null && action.trim().equals("saveApprovalAcknowledgement")) {
                    // Updates an approval acknowledgement template named by notificationtype, then
                    // writes an admin audit entry and a system log line. Any exception, including
                    // a missing notificationtype, gives a false reply.
                    boolean result = true;
                    try {
                        String notificaitontype = request.getParameter("notificationtype");
                        tokenValue = URLDecoder.decode(tokenValue);
                        String subject = URLDecoder.decode(request.getParameter("subjectVal"));
                        logger.log(Level.FINE, "tokenValue: {0}", tokenValue);
                        if (tokenValue != null && !"".equals(tokenValue.trim())) {
                            NotificationFactory.getInstance().updateNotificationContent(notificaitontype, subject, tokenValue);
                        }
                        String message = "Approval action acknowledgement template is updated";
                        // Three known notification types each add one audit field; any other type
                        // leaves the diff list empty, and the audit and system log calls still
                        // run.
                        ArrayList<FieldDiff> fieldDiffArrayList = new ArrayList<>();
                        if (notificaitontype.equalsIgnoreCase("ZiaAcknowledgement_ApprovalAction")) {
                            fieldDiffArrayList.add(new FieldDiff("zia_approval_template", null, true));
                        } else if (notificaitontype.equalsIgnoreCase("ZiaAcknowledgement_AlreadyApproved")) {
                            fieldDiffArrayList.add(new FieldDiff("zia_already_approved_template", null, true));
                        } else if (notificaitontype.equalsIgnoreCase("ZiaAcknowledgement_InconclusiveAction")) {
                            message = "Acknowledgement template when Zia couldn't predict is updated";
                            fieldDiffArrayList.add(new FieldDiff("zia_inconclusive_approval_template", null, true));
                        }
                        HashMap<String, Object> paramMap = AdminAuditHistoryUtil.getParamMapForAdminAudit("edit", "application_setting", 1l, null);
                        AdminAuditHistoryUtil.getInstance().populateAdminAuditHistory(fieldDiffArrayList, null, paramMap);
                        ServiceDeskUtil.getInstance().populateSystemLog("Admin", "Approval_By_Email", message, "", 2, 2);
                    } catch (Exception e) {
                        logger.log(Level.SEVERE, "Exception occured while saving Approval Action Acknowledgement :: {0}", e);
                        result = false;
                    }

                    response.getWriter().write(Boolean.toString(result));
                    return;
                }
            }


            // Turns off the header notice about invalid request rules. Only users with the SDAdmin
            // or HelpdeskConfig role may do so; others are redirected to the auth-error page. The
            // response body stays empty either way.
            if (action != null && action.trim().equals("disable_ShowInvalidRequestRulesInfo")) {
                logger.log(Level.INFO, "Going to disable global config for ShowInvalidRequestRulesInfo");
                try {
                    if (!ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin") && !ServiceDeskUtil.getInstance().isUserContainsRole("HelpdeskConfig")) {
                        logger.log(Level.INFO, "User are not allowed to close invalid request rules info");
                        response.sendRedirect("/jsp/AuthError.jsp");
                        return;
                    }
                    GlobalConfigUtil.getInstance().updateGlobalConfigValue("ShowInvalidRequestRulesInfo", "header", "false");
                } catch (Exception e) {
                    logger.log(Level.INFO, "Exception occurred while trying to update ShowInvalidRequestRulesInfo global config");
                    e.printStackTrace();
                }
                return;
            }
            // Saves or publishes the custom portal page, or switches the canvas builder. The demo
            // build answers with a refusal message. Otherwise only SDOrgAdmin users pass, and the
            // others are redirected.
            if (action != null && action.equals("portalCustomization")) {
                JSONObject resultJSON = new JSONObject();
                PrintWriter out = response.getWriter();
                if (SDDataManager.getInstance().isDemoBuild()) {
                    resultJSON.put("status", "Portal customization is not allowed in the demo build.");
                } else {
                    if (!ServiceDeskUtil.getInstance().isUserContainsRole("SDOrgAdmin")) {
                        response.sendRedirect("/jsp/AuthError.jsp");
                        return;
                    }
                    ArrayList<FieldDiff> fieldDiffArrayList = new ArrayList<>();
                    String data = request.getParameter("data");
                    String portalFileName = "portalDraft.html";
                    String portalType = request.getParameter("portalType");
                    // All portal files live in custom/esm under the root dir; portalFileName
                    // starts as the draft file and is changed to the publish file only for
                    // portalType "publish".
                    String rootPath = SDDataManager.getInstance().getRootDir() + "custom" + File.separator + "esm" + File.separator;
                    // portalType is required: "esm_publish", "canvas" and "basic" count as canvas
                    // types and write no HTML file; "publish" and "draft" write the posted data. A
                    // null portalType throws here.
                    Boolean forcanvas = portalType.equals("esm_publish") || portalType.equals("canvas") || portalType.equals("basic");
                    SDResourceBundle bnd = new SDResourceBundle(request);
                    // Publishing deletes the draft file, writes the published file, and turns the
                    // canvas builder off.
                    if (portalType.equals("publish")) {
                        CommonUtil.getInstance().deleteFile(rootPath + portalFileName);
                        portalFileName = "portalPublish.html";
                        fieldDiffArrayList.add(new FieldDiff("customize_esm_portal", "", "Changes published"));
                        GlobalConfigUtil.getInstance().addOrUpdateGlobalConfig("CANVAS_BUILDER_ENABLED", "ESM", Boolean.toString(false));
                    } else if (portalType.equals("draft")) {
                        fieldDiffArrayList.add(new FieldDiff("customize_esm_portal", "", "Changes saved as draft"));
                    } else if (forcanvas) {
                        // Canvas types audit a localized "published" message naming basic or
                        // advanced editing, and set CANVAS_BUILDER_ENABLED to true for esm_publish
                        // or canvas and to false for basic.
                        fieldDiffArrayList.add(new FieldDiff("customize_esm_portal", "", bnd.getString("publish.success", new String[]{bnd.getString(portalType.equals("basic") ? "esm.basicedit" : "esm.advedit")})));
                        GlobalConfigUtil.getInstance().addOrUpdateGlobalConfig("CANVAS_BUILDER_ENABLED", "ESM", Boolean.toString(portalType.equals("esm_publish") || portalType.equals("canvas")));
                    }
                    // Only publish and draft write data to disk; the write is then logged with the
                    // file size, the request path, the user and the client IP.
                    if (!forcanvas) {
                        CommonUtil.getInstance().writeFile(rootPath + portalFileName, data, rootPath);
                        File portalFile = new File(rootPath + portalFileName);
                        SDPAPIUtil.logFileIO(SecurityUtil.getRequestPath(request), portalFileName, portalFile.length(), rootPath, ServiceDeskUtil.getInstance().getUserId(), module, SDPAPIUtil.getClientIP(request) , true);
                    }
                    response.setHeader("Content-Disposition", "attachment; filename=response.json");
                    // The audit params name the entity portalcustomizations with id 1; the "name"
                    // key is put twice, so the value stored is portalType.
                    Map paramap = new HashMap();
                    paramap.put("module", "portalcustomizations");
                    paramap.put("entityId", 1L);
                    paramap.put("operation", "edit");
                    paramap.put("name", "Portal Customizations have been successfully updated.");
                    paramap.put("name", portalType);
                    AdminAuditHistoryUtil.getInstance().populateAdminAuditHistory(fieldDiffArrayList, null, paramap);
                    resultJSON.put("status", "success");
                }
                response.setContentType("application/json");
                response.setHeader("Content-disposition", "attachment; filename=portalCustomizationJSON.json");
                out.print(resultJSON);
                out.close();
                return;
            }

            // Writes the posted login page HTML into custom/login. The response body stays empty
            // and only the content type is set.
            if (action != null && action.equals("loginCustomization")) {
                String data = request.getParameter("data");
                String rootPath = SDDataManager.getInstance().getRootDir() + "custom" + File.separator + "login" + File.separator;
                // Under an MSP license persistentAccountId picks the file. isClean, a non-positive
                // id, or the MSP organization's own id rewrite the shared Login.html and
                // custom.html. Any other account gets its own "<id>_custom.html". The id must
                // parse as a long.
                if (ServiceDeskUtil.getInstance().isMSPLicense()) {
                    Long accountId = new Long(request.getParameter("persistentAccountId"));
                    boolean isClean = Boolean.parseBoolean(request.getParameter("isClean"));
                    if (isClean || accountId == null || accountId <= 0 || MSPFactory.getAccountUtil().getMSPOrganization().equals(accountId)) {
                        CommonUtil.getInstance().writeFile(rootPath + "Login.html", data, rootPath);
                        CommonUtil.getInstance().writeFile(rootPath + "custom.html", data, rootPath);
                        // A clean save for a specific account also deletes that account's own
                        // file, so the account falls back to the shared page.
                        if (isClean && accountId != null && accountId > 0 && !MSPFactory.getAccountUtil().getMSPOrganization().equals(accountId)) {
                            CommonUtil.getInstance().deleteFile(rootPath + accountId + "_custom.html");
                        }
                    } else {
                        CommonUtil.getInstance().writeFile(rootPath + accountId + "_custom.html", data, rootPath);
                    }
                } else {
                    // Without MSP both shared files get the same content, in the opposite order to
                    // the MSP branch.
                    CommonUtil.getInstance().writeFile(rootPath + "custom.html", data, rootPath);
                    CommonUtil.getInstance().writeFile(rootPath + "Login.html", data, rootPath);
                }
                HashMap<String, Object> paramMap = AdminAuditHistoryUtil.getParamMapForAdminAudit("edit", "application_setting", 1l, null);
                ArrayList<FieldDiff> fieldDiffArrayList = new ArrayList<>();
                fieldDiffArrayList.add(new FieldDiff("login_page_customization", null, true));
                try {
                    // The isCommonNotification flag is set on the thread only around the audit
                    // call and removed in finally, so it cannot leak into later work on a pooled
                    // thread.
                    MDHThreadLocal.setAdditionalInfo("isCommonNotification", "true");
                    AdminAuditHistoryUtil.getInstance().populateAdminAuditHistory(fieldDiffArrayList, null, paramMap);
                } finally {
                    MDHThreadLocal.removeAdditionalInfo("isCommonNotification");
                }
                // After the files are written, SDPSamlUtil checks the SAML styling in the
                // customized login page.
                SDPSamlUtil.getInstance().checkSamlCssInCustomizedLoginPage();
                response.setContentType("text/json");

                return;
            }

            // Reorders service catalog categories and, optionally, the templates under one
            // category. A failure answers with HTTP 500 and status failure.
            if ("organize_request_catalog".equalsIgnoreCase(action)) {
                String categorySortIndexJSONStr = request.getParameter("categorySortOrder");
                String templateSortIndexJSONStr = request.getParameter("templateSortOrder");
                // serviceCategoryId is parsed before the try, so a missing or non-numeric value
                // escapes to the outer catch and writes nothing, not even the failure JSON.
                Long parentServiceId = Long.parseLong(request.getParameter("serviceCategoryId"));
                DataObject sortDO = null;
                JSONObject result = new JSONObject();
                try {
                    JSONObject categorySortIndexJSON = new JSONObject(categorySortIndexJSONStr);
                    JSONObject templateSortIndexJSON = new JSONObject(templateSortIndexJSONStr);

                    // An empty category order is refused with "Invalid Input"; the template order
                    // may be empty, and then only the categories are reordered.
                    if (categorySortIndexJSON.length() == 0) {
                        throw new Exception("Invalid Input");
                    }
                    ServiceCatalogUtil.getInstance().reorderServiceCategories(categorySortIndexJSON);
                    if (templateSortIndexJSON.length() != 0) {
                        ServiceCatalogUtil.getInstance().reorderTemplates(parentServiceId, templateSortIndexJSON);
                    }
                    result.put("status", "success");
                } catch (Exception e) {
                    e.printStackTrace();
                    response.setStatus(500);
                    result.put("status", "failure");
                }

                response.setContentType("application/json");
                response.getWriter().print(result);
                return;
            }

            if (action != null && "mark_announcement_as_read".equals(action.trim())) {
                // Marks one technician-space notification read for the current user; this branch
                // does not return, so later checks still run and the fallback prints 0.
                Long dynamicNotifId = Long.parseLong(request.getParameter("dynamicNotifId"));
                TechnicianSpaceUtil.getInstance().markNotificationAsRead(dynamicNotifId, ServiceDeskUtil.getInstance().getUserId());
            }

            // Only SDAdmin users pass; for anyone else the action is ignored and the request falls
            // through the remaining checks. The two values are stored as strings exactly as posted
            // and then echoed back.
            if ("updateTourSettings".equals(action) && ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin")) {
                String watingTime = request.getParameter("waiting_time");
                String flag = request.getParameter("tour_in_help");
                GlobalConfigUtil.getInstance().addOrUpdateGlobalConfig("SSP_Tour", "waiting_time", watingTime, "Saving waiting time to show tour again if skipped in milliseconds ");
                GlobalConfigUtil.getInstance().addOrUpdateGlobalConfig("SSP_Tour", "tour_in_help", flag, "flag to show help tour option in profile settings ");
                JSONObject returnJSONObj = new JSONObject();
                returnJSONObj.put("tour_in_help", flag);
                returnJSONObj.put("waiting_time", watingTime);
                response.setContentType("application/json");
                response.setHeader("Content-disposition", "attachment; filename=tourSettingsUpdate.json");
                response.setCharacterEncoding("UTF-8");
                PrintWriter pw = response.getWriter();
                pw.println(returnJSONObj);
                pw.close();
                return;
            }

            // ProductTourUtil reads the progress data from the request and the updated progress
            // JSON is returned as an attachment.
            if ("update_tour_progress".equals(action)) {
                PrintWriter out = response.getWriter();
                JSONObject progressObj = ProductTourUtil.getInstance().updateUserTourProgress(request);
                response.setContentType("application/json");
                response.setHeader("Content-disposition", "attachment; filename=tourProgressUpdate.json");
                out.print(progressObj);
                out.close();
                return;
            }

            // Removes this user and session from a page's viewers. The count returned by
            // removePageUser is sent back, and a "removePageUser" message is broadcast only when
            // that count is 0. On an exception the client receives an empty object.
            if ("remove_page_user".equals(action)) {
                PrintWriter out = response.getWriter();
                JSONObject countObj = new JSONObject();
                try {
                    String moduleid = request.getParameter("moduleid");
                    String page_module = request.getParameter("module");
                    Long userID = HdServiceDeskUtil.getInstance().getUserId();
                    HttpSession session = request.getSession();
                    int count = NotificationUtil.getInstance().removePageUser(userID.toString(), session.getId(), page_module, moduleid);
                    if (count == 0) {
                        Message removeUserMessage = new Message(ServiceDeskUtil.getInstance().getUserName(userID), 5000L, userID.toString(), page_module, "removePageUser", moduleid);
                        NotificationServlet.sendUserPageMessage(userID.toString(), removeUserMessage, page_module, moduleid);
                    }
                    countObj.put("count", count);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                response.setContentType("application/json");
                response.setHeader("Content-disposition", "attachment; filename=removePageUser.json");
                out.print(countObj);
                out.close();
                return;
            }

            if ("admin".equalsIgnoreCase(module) && "saveRequestCloseNotification".equals(action.trim())) {
                response.setContentType("text/plain");
                String result = "true";
                try {
                    tokenValue = URLDecoder.decode(tokenValue);
                    logger.log(Level.FINE, "tokenValue: {0}", tokenValue);
                    tokenValue = RegExUtils.replaceAll(tokenValue, "http://", "");
                    NotificationFactory.getInstance().updateNotificationContent("SurveyLink_RequestClose_Notification", "Surveylink for request close notification template", tokenValue);
                } catch (Exception e) {
                    logger.log(Level.SEVERE, "Exception occured while updating a $SurveyContent token content:: {0}", e);
                    result = e.getMessage();
                }

                response.getWriter().write(result);
                return;
            }

            // Same handling as the close notification, but it writes the request-resolve
            // survey-link template.
            if ("admin".equalsIgnoreCase(module) && "saveRequestResolveNotification".equals(action.trim())) {
                response.setContentType("text/plain");
                String result = "true";
                try {
                    tokenValue = URLDecoder.decode(tokenValue);
                    logger.log(Level.FINE, "tokenValue: {0}", tokenValue);
                    tokenValue = RegExUtils.replaceAll(tokenValue, "http://", "");
                    NotificationFactory.getInstance().updateNotificationContent("SurveyLink_RequestResolve_Notification", "Survey link for request resolve notification template", tokenValue);
                } catch (Exception e) {
                    logger.log(Level.SEVERE, "Exception occured while updating a $SurveyContent token content:: {0}", e);
                    result = e.getMessage();
                }

                response.getWriter().write(result);
                return;
            }


            // Detaches requests from a change. search carries the work order id, and its full list
            // of values is passed as the requests to dissociate.
            if (action != null && action.trim().equals("detach")) {
                logger.log(Level.INFO, "SDAjaxServlet>>> detach mappedId");
                String[] incidents = request.getParameterValues("search");
                // When search is present the caller must have access to that work order; otherwise
                // the reply is 401 with no body.
                if (search == null || (search != null && WorkOrderUtil.getInstance().checkUserAccessPersmission(Long.valueOf(Long.parseLong(search))))) {
                    // The change id comes from the mapping table that matches the module:
                    // IncidentToChangeMapping for "change", IncidentCausedByChange for
                    // "causedbychange". A dissociation failure answers 401 and stops.
                    if ("change".equalsIgnoreCase(module)) {
                        requestedId = getMappedID("IncidentToChangeMapping", "WORKORDERID", "CHANGEID", search);
                        try {
                            ChangeWorkorderAssociationUtil.getInstance().dissociateIncidentsFromChange(requestedId.toString(), incidents, ServiceDeskUtil.getInstance().getUserId(), module);
                        } catch (Exception ex) {
                            response.setStatus(401);
                            return;
                        }
                    } else if ("causedbychange".equalsIgnoreCase(module)) {
                        requestedId = getMappedID("IncidentCausedByChange", "WORKORDERID", "CHANGEID", search);
                        try {
                            ChangeWorkorderAssociationUtil.getInstance().dissociateIncidentsFromChange(requestedId.toString(), incidents, ServiceDeskUtil.getInstance().getUserId(), module);
                        } catch (Exception ex) {
                            response.setStatus(401);
                            return;
                        }
                    }
                    // The audit entry records a detach on the request; sub_module tells caused-by
                    // from initiated changes. This branch does not return, so unless a later
                    // branch matches, the fallback prints the change id held in requestedId.
                    JSONObject userAuditObject = new JSONObject();
                    userAuditObject.put("module", "request");
                    userAuditObject.put("module_id", Long.valueOf(search));
                    userAuditObject.put("action", "DETACHED");
                    userAuditObject.put("sub_module", ("causedbychange".equalsIgnoreCase(module)) ? "request_caused_by_change" : "request_initiated_change");
                    userAuditObject.put("sub_module_id", requestedId);
                    userAuditObject.put("mode", "application");
                    UserAuditUtil.getInstance().addUserAuditLogs(userAuditObject, request);
                } else {//if not authorized
                    response.setStatus(401);
                    return;
                }
            }

            // Revokes the stored API key for the service chosen from the action name, using the
            // same two fixed service strings as the doGet handlers, and returns PAMUtil's JSON.
            if (action != null && (action.equals("revokePamAPIKey") || action.equals("revokePmpAPIKey"))) {
                PrintWriter out = response.getWriter();
                String serviceName = "PAM360";
                if (action.equals("revokePmpAPIKey")) {
                    serviceName = "Password Manager Pro";
                }
                JSONObject revokeAPIResponse = PAMUtil.getInstance().revokePamAPIKey(serviceName);
                response.setContentType("application/json");
                response.setHeader("Content-Disposition", "attachment; filename=response.json");
                out.print(revokeAPIResponse);
                out.close();
                return;
            }

            if(action != null && action.equals("RemoveSSPImage")) {
            	
            	// Deleting is refused for helpdesks that disallow DB operations; the thrown
            	// DataAccessException reaches the outer catch, so no JSON is written.
            	if (!MDHSettings.getInstance().canAllowHelpdeskDBOperations()) {
                    logger.log(Level.WARNING, "DB operation is not allowed in 'Retired'/'License Expired' helpdesk instance.");
                    throw new DataAccessException("DB_OPERATIONS_NOT_ALLOWED");
                }
            	
            		JSONObject result = new JSONObject();
            		String imageName = request.getParameter("imageName");
            		// Directory traversal characters are stripped first, and the name must then
            		// exactly match one of the listed image names, so only files that
            		// getSSPImagesList reports can be deleted.
            		imageName = com.calvodex.servicedesk.security.SecurityUtil.getInstance().removeDirectoryTraversalChars(imageName);
            		JSONArray sspImages = getSSPImagesList().getJSONArray("ssp_images");
            		
            		for(int i=0 ; i < sspImages.length() ; i++) {
            			if(imageName.equals(sspImages.getString(i))){
            				// Before deleting, CreatorDashboard rows are searched by STRUCTURE for
            				// the image name using the comparator code 12 without case
            				// sensitivity; any match blocks the delete and returns a localized
            				// "image in use" failure.
            				Criteria imageCri = new Criteria(Column.getColumn("CreatorDashboard", "STRUCTURE"),imageName,12,false);
            				DataObject dobj = MDHSettings.getInstance().getAllHelpdeskData("CreatorDashboard", imageCri);
            				if(dobj.containsTable("CreatorDashboard")) {
            					result.put("failure",new JSONObject().put("message", ResourcesUtil.getInstance().getResourceBundle(request).getString("zc.settings.builder.images.used")));
            				}
            				else {
            					// The path is relative to the process working directory, going
            					// through custom/widgets/SSP/images. The result object carries the
            					// boolean from FileAccessAPI.deleteFile under "success".
            					boolean isSuccess = FileAccessAPI.getInstance().deleteFile(".."+File.separator+"custom"+File.separator+"widgets"+File.separator+"SSP"+File.separator+"images"+File.separator+imageName);
            					result.put("success",isSuccess);
            				}
            				break;
            			}
            		}
					// A name with no match in the list returns an empty JSON object, with neither
					// success nor failure.
					PrintWriter out = response.getWriter();
					response.setContentType("application/json");
					response.setHeader("Content-disposition", "attachment; filename=RemoveSSPImage.json");
					out.print(result);
					out.close();
					return;
            }
            // Runs a custom menu action on a request for technicians. Under an SCP license without
            // AutomationBundle the reply is 403. This branch does not return after writing, so
            // later checks still run before the method ends.
            if ("EXECUTE_MENU_ACTION".equals(action) && "Technician".equals(ServiceDeskUtil.getInstance().getUserType())) {

            	if (ServiceDeskUtil.isSCPLicense() && !ServiceDeskUtil.getInstance().isModuleEnabled("AutomationBundle")) {
                    response.sendError(403);
                    return;
                }
            	
                // woid and menuid must both be numeric; the work order's template limits which
                // menus may run.
                Long requestID = Long.parseLong(request.getParameter("woid"));
                Long menuID = Long.parseLong(request.getParameter("menuid"));

                Long templateId = WOTemplateUtil.getInstance().getTemplateForWorkOrder(requestID.toString());
                HashMap additionalProps = new HashMap();
                additionalProps.put("TEMPLATEID", templateId);

                JSONObject allowedMenusJSON = ActionExecutionUtil.getInstance().getAllowedMenus("Request", additionalProps);
                JSONObject menuJSON = RequestActionExecutionUtil.getInstance().getMenuDetails(menuID);
                JSONObject responseJSON = new JSONObject();
                // All four checks must pass: the menu is allowed for the template, the user can
                // access the request, the menu allows this request, and checkTrash approves it.
                // Otherwise a localized auth-error message with result failure is returned.
                if (allowedMenusJSON.has(menuID.toString()) && WorkOrderUtil.getInstance().checkUserAccessPersmission(requestID) && RequestActionExecutionUtil.getInstance().isAllowedMenu(menuJSON, requestID.toString()) && WorkOrderUtil.getInstance().checkTrash(requestID)) {

                    menuJSON.put("module", "Request");
                    menuJSON.put("itemid", requestID);
                    responseJSON = ActionExecutionUtil.getInstance().invokeAction(menuJSON);
                    // "operation" is dropped from the action result; the message is HTML-encoded
                    // and the result is lowercased, so "SUCCESS" arrives as "success".
                    responseJSON.remove("operation");
                    String message = responseJSON.get("message").toString();
                    responseJSON.put("message", XSSEncoder.getInstance().encodeHTML(message));
                    responseJSON.put("result", responseJSON.get("result").toString().toLowerCase());
                    logger.log(Level.INFO, "MENU_ACTION response : {0}", responseJSON);
                } else {
                    responseJSON.put("message", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.common.operation.autherror"));
                    responseJSON.put("result", "failure");
                }
                PrintWriter out = response.getWriter();
                response.setContentType("application/json");
                response.setHeader("Content-disposition", "attachment; filename=response.json");
                out.print(responseJSON);
                out.close();
            }

            // Tells other viewers of a request page that this user started replying. Request pages
            // are access-checked first, and the message is sent only when page notifications are
            // enabled. The reply is the text "success" or "failure".
            if (action != null && action.equals("notification-invoke")) {
                String moduleid = request.getParameter("moduleid");
                String page_module = request.getParameter("module");
                PrintWriter out = response.getWriter();
                response.setContentType("text/plain");
                response.setCharacterEncoding("UTF-8");
                try {
                    if (page_module != null && moduleid != null && "request".equalsIgnoreCase(page_module) && !"".equalsIgnoreCase(moduleid) && !WorkOrderUtil.getInstance().checkUserAccessPersmission(Long.valueOf(moduleid))) {
                        response.sendRedirect("/jsp/AuthError.jsp");
                        return;
                    }
                    if (NotificationConfig.getInstance().isPageNotificationsEnabled()) {
                        Message messageObj = new Message(ServiceDeskUtil.getInstance().getUserName(), 5000L, ServiceDeskUtil.getInstance().getUserId().toString(), "request", "reply-start", moduleid.toString());
                        NotificationServlet.sendUserPageMessage(ServiceDeskUtil.getInstance().getUserId().toString(), messageObj, "request", moduleid);
                    }
                    out.print("success");
                } catch (Exception ex) {
                    ex.printStackTrace();
                    out.print("failure");
                }
                out.close();

                return;
            }

            // Telephony control: "startDMS" restarts the connection by killing the old one before
            // starting a new one; "UserSync" syncs one user with an optional JSON details object.
            // Any other action answers "failure", sent as bare text despite the JSON content type.
            if (module != null && action != null && "telephony".equals(module)) {
                String response_text = "failure";
                if ("startDMS".equals(action)) {
                    ZohoTelephonyUtil.getInstance().killDMSConnection();
                    ZohoTelephonyUtil.getInstance().startDMSConnection();
                    response_text = "success";
                } else if ("UserSync".equals(action)) {
                    // userID must be numeric; operation is passed through unchecked to
                    // externalSyncUser.
                    Long userID= Long.valueOf(request.getParameter("userID"));
                    String operation = request.getParameter("operation");
                    JSONObject details = null;
                    if(request.getParameterMap().containsKey("details")) {
                    	details = new JSONObject(request.getParameter("details"));
                    }
                    ZohoTelephonyUtil.getInstance().externalSyncUser(userID, operation, details);
                    response_text = "success";
                }
                PrintWriter out = response.getWriter();
                response.setContentType("application/json");
                response.setHeader("Content-disposition", "attachment; filename=telephonyUpdate.json");
                out.print(response_text);
                out.close();

                return;
            }



            PrintWriter out = response.getWriter();
            out.print(requestedId);
            out.close();
            logger.log(Level.INFO, "SDAjaxSevlet process is completed");
            return;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the reqColumn value of the first tableName row whose mapColumn matches search under
     * comparator 0, parsed as a Long through its string form. Returns null when the table has no
     * match; callers put that null into requestedId.
     */
    private Long getMappedID(String tableName, String mapColumn, String reqColumn, String search) throws Exception {
        logger.log(Level.INFO, "Inside getting the " + reqColumn + " for " + mapColumn + " from " + tableName);
        DataObject mappedFieldsDO = DataAccessUtil.getInstance().get(tableName, new Criteria(Column.getColumn(tableName, mapColumn), search, 0));
        if (mappedFieldsDO.containsTable(tableName)) {
            Row rowMappedField = mappedFieldsDO.getFirstRow(tableName);
            return new Long(rowMappedField.get(reqColumn).toString());
        }
        return null;
    }

    private Long getOwnerID(String workorderID) throws Exception {
        // Only WORKORDERID and OWNERID are selected, since the owner is the only value read; the
        // first matching row wins and null is returned when there is none.
        SelectQueryImpl sqi = new SelectQueryImpl(Table.getTable("WorkOrderStates"));
        Criteria criteria = new Criteria(Column.getColumn("WorkOrderStates", "WORKORDERID"), workorderID, 0);
        sqi.setCriteria(criteria);
        sqi.addSelectColumn(Column.getColumn("WorkOrderStates", "WORKORDERID"));
        sqi.addSelectColumn(Column.getColumn("WorkOrderStates", "OWNERID"));
        DataObject woDO = DataAccessUtil.getInstance().get(sqi);
        if (woDO.containsTable("WorkOrderStates")) {
            Iterator iter = woDO.getRows("WorkOrderStates");
            if (iter.hasNext()) {
                Row row = (Row) iter.next();
                Long ownerID = (Long) row.get("OWNERID");
                return ownerID;
            }
        }
        return null;
    }

    /**
     * Parses an id list such as "[12, 15]" or "12,15" into an ArrayList of Long [12, 15].
     * Surrounding brackets are optional, entries are trimmed, and a trailing comma is ignored by
     * split. An empty or non-numeric entry throws NumberFormatException.
     */
    private ArrayList getIdsAsArrayList(String ids) {
        if (ids.startsWith("[") && ids.endsWith("]")) {
            ids = ids.substring(1, ids.length() - 1);
        }
        String[] idParts = ids.split(",");
        Object[] idValues = new Long[idParts.length];
        for (int i = 0; i < idParts.length; i++) {
            idValues[i] = Long.parseLong(idParts[i].trim());
        }
        return new ArrayList(Arrays.asList(idValues));
    }
 
    /**
     * Adds node to items as a tree leaf with id index, recursing into directories, and returns the
     * last index used so the caller continues the sequence. Only .txt, .xml, .log, .zip, .props
     * and .json files and directories are considered; anything else returns index unchanged.
     */
    private int getLogsDirectoryFilesList(File node, JSONArray items, int index, String path, Long serverID) throws Exception {
    	String fileName = node.getName();
    	// path grows one "/name" per level from the empty string, so a file under the accesslogs
    	// root gets a path like "/accesslogs/access.log".
    	path = path+"/"+fileName;
    	if(fileName.endsWith(".txt") || fileName.endsWith(".xml") ||fileName.endsWith(".log") || fileName.endsWith(".zip") || fileName.endsWith(".props") || fileName.endsWith(".json") || node.isDirectory()) {
        	
        	// Only file paths get the "?serverid=" suffix; directory paths stay plain.
        	if(serverID != null && !node.isDirectory()) {
        		path = path +"?serverid="+serverID;
        	}
        	JSONObject leaf = new JSONObject();
            leaf.put("id", index);
            // The displayed text is HTML-encoded while the tooltip keeps the raw name.
            leaf.put("text", XSSEncoder.getInstance().encodeHTML(fileName));
            leaf.put("tooltip", fileName);
            JSONObject userdata = new JSONObject();
            userdata.put("name", "path");
            userdata.put("content", path);
            leaf.put("userdata", new JSONArray().put(userdata));
        	if(node.isDirectory()) {
        		// These four directory names are pruned with all their contents, and their own
        		// leaf is never added.
        		if(fileName.equals("WEB-INF") || fileName.equals("UEM logs") || fileName.equals("logs_archive") || fileName.equals("access")) {
        			return index;
        		}
               String[] subNodeNames = node.list();
               JSONArray childNode = new JSONArray();
               for(String filename : subNodeNames) {
            	   // Each child gets the next index before the call, and the returned value
            	   // carries forward; a filtered-out child still uses up its index, which is where
            	   // gaps in the ids come from.
            	   index = getLogsDirectoryFilesList(new File(node, filename), childNode, ++index, path,serverID);
               }
               leaf.put("item", childNode);
               leaf.put("child", childNode.length());
               // A directory is listed only when at least one child survived, so empty or fully
               // filtered folders disappear; the extra increment moves past the ids already used.
               if(childNode.length() > 0) {
            	   items.put(leaf);
            	   index++;
               }
            } else {
            	// Integration logs are kept only for the current helpdesk: with helpdesk 7 the
            	// name must contain "zrmeinteglog_-7_", the id multiplied by -1.
            	if(fileName.contains("zrmeinteglog_") && !fileName.contains("zrmeinteglog_"+(-1*MDHThreadLocal.getHelpdesk())+"_")) {
            		return index;
            	}
            	if(fileName.contains("upmgrlog.props")) {
            		return index;
            	}
            	items.put(leaf);
            }
    	} 
    	return index;
        
    }

    /**
     * Streams widget HTML to the client from one of three sources: an uploaded temporary
     * attachment, a portal search-widget theme file, or the URL of a cached external widget row
     * after a view-type permission check. The file is sent line by line with each ${{sdpNonce}}
     * token replaced by the request's CSP nonce.
     */
    private void getWidgetContent(HttpServletRequest request, HttpServletResponse response) throws Exception {
        // isValidReq is set only by the view-type checks of the cached-widget path; the attachment
        // and search-widget paths do not use it.
        boolean isValidReq = false;
        String viewType = "";
        String widgetUrl = "";
        String widgetId = request.getParameter("id");
        String separator = File.separator;
        boolean isDefaultHelpDesk = MDHSettings.getInstance().isDefaultHelpdesk(MDHThreadLocal.getHelpdesk());
        String from = request.getParameter("from");
        File file = null;
        try {
            if ("attachment".equals(from)) {
            	Long loggedInUser = HdServiceDeskUtil.getInstance().getUserId();
            	try {
            		// The temporary file is fetched for the logged-in user under the
            		// widget_dashboard type; any failure, such as a non-numeric id, answers 401
            		// with no body.
            		file = AttachmentAPIUtil.getInstance().getUploadedTmpFile(Long.valueOf(Long.parseLong(widgetId)), loggedInUser, "widget_dashboard", false);
            	}
            	catch(Exception ex) {
            		response.setStatus(401);
                    return;
            	}
            } else if ("SSP_SEARCH".equals(widgetId)) {
                String themeName = request.getParameter("themeName");
                // The theme name is stripped of traversal characters before it becomes part of a
                // file path.
                themeName = com.calvodex.servicedesk.security.SecurityUtil.getInstance().removeDirectoryTraversalChars(themeName);
                String isPublished = request.getParameter("isPublished");
                String portalId = "";
                if (isPublished != null) {
                    // isPublished "true" gives "published_<theme>", any other value gives
                    // "<theme>_draft". When isPublished is absent the theme name is used unchanged
                    // and no helpdesk suffix is added.
                    themeName = Boolean.valueOf(isPublished) ? "published_" + themeName : themeName + "_draft";
                     // Outside the IT helpdesk, the folder gets a "_<helpdesk id>" suffix unless
                     // the instance is MSP or SCP and this is the default helpdesk. For example,
                     // theme "blue" published in helpdesk 3 gives
                     // /custom/widgets/SSP/search_widget_3/published_blue.html.
                     if (!MDHSettings.getInstance().isITHelpdesk()) {
                        if (!ServiceDeskUtil.getInstance().isMSPOrSCP() || !isDefaultHelpDesk) {
                            portalId = "_" + MDHThreadLocal.getHelpdesk().toString();
                        }
                    }
                }
                widgetUrl = separator + "custom" + separator + "widgets" + separator + "SSP" + separator + "search_widget" + portalId + separator + themeName + ".html";
            } else {
                // The widget row is looked up by EXTWIDGETID in the cached SSP data. Its URLINFO
                // JSON supplies the file URL and VIEWNAME the view type used for authorization.
                // With no row both stay empty strings.
                DataObject dobj = SelfServiceUtil.getInstance().getSSPDataObjectFromCache();
                Criteria viewCriteria = new Criteria(new Column("ExternalWidgetDetail", "EXTWIDGETID"), widgetId, 0, false);
                Iterator itr = dobj.getRows("ExternalWidgetDetail", viewCriteria);
                if (itr.hasNext()) {
                    Row r = (Row) itr.next();
                    String urlInfo = (String) r.get("URLINFO");
                    viewType = (String) r.get("VIEWNAME");
                    widgetUrl = new JSONObject(urlInfo).getString("url");
                }
                // for checking whether the dashboard is published or draft
                if (!isValidReq) {
                    // View-type rules: tech_default needs a technician; tech_published_<id> needs
                    // a technician who can open that home tab; ssp_published and ssp_html_snippet
                    // need a requester or SDAdmin; ssp_draft needs SDAdmin; esm_published needs an
                    // MDH setup.
                    if (viewType.startsWith("tech_default")) {
                        if ("Technician".equals(ServiceDeskUtil.getInstance().getUserType())) {
                            isValidReq = true;
                        }
                    } else if (viewType.startsWith("tech_published")) {
                        // The home page id is whatever remains after removing "tech_published_",
                        // so "tech_published_12" checks tab 12; a non-numeric rest throws and ends
                        // in 404.
                        Long homepageId = Long.parseLong(StringUtils.replace(viewType, "tech_published_", ""));
                        if ("Technician".equals(ServiceDeskUtil.getInstance().getUserType()) && ManagerialDashBoardUtil.getInstance().isHomeTabAccessible(homepageId)) {
                            isValidReq = true;
                        }
                    } else if ("ssp_published".equals(viewType) || "ssp_html_snippet".equals(viewType)) {
                        if ("Requester".equals(ServiceDeskUtil.getInstance().getUserType()) || ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin")) {
                            isValidReq = true;
                        }
                    } else if ("ssp_draft".equals(viewType)) {
                        if (ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin")) {
                            isValidReq = true;
                        }
                    } else if ("esm_published".equals(viewType)) {
                        if (MDHSettings.getInstance().isMDHSetup()) {
                            isValidReq = true;
                        }
                    } else {
                        // Any other view type is treated as a dashboard view: the "DashboardView_"
                        // prefix is removed, the id is mapped through getDVDID, and the result
                        // must be in the user's permitted view ids.
                        if (viewType.startsWith("DashboardView_")) {
                            viewType = viewType.replace("DashboardView_", "");
                        }
                        List<String> allViewIds = ManagerialDashBoardUtil.getInstance().getUserPermittedAllViewIdList();
                        viewType = ManagerialDashBoardUtil.getInstance().getDVDID(viewType);
                        if (allViewIds.contains(viewType)) {
                            isValidReq = true;
                        }
                    }
                }
                // A widget that fails its view-type rule is redirected to the auth-error page
                // before any file is opened.
                if (!isValidReq) {
                    response.sendRedirect("/jsp/AuthError.jsp");
                    return;
                }
            }
            response.setContentType("text/html");
            PrintWriter out = response.getWriter();
            FileInputStream fis = null;
            BufferedReader in = null;
            try {
            	if("attachment".equals(from)) {
            		fis = new FileInputStream(file);
            	}
            	else {
	                // Widget URLs are resolved against the process working directory by prefixing
	                // "..", giving a path under the root dir's custom folder.
	                widgetUrl = ".." + widgetUrl;
	                String canonicalPath = new File(widgetUrl).getCanonicalPath();
	                String customWidgetsDirpath = new File(SDDataManager.getInstance().getRootDir() + "custom" + File.separator + "widgets" + File.separator).getCanonicalPath();
	                // The canonical path must sit inside custom/widgets and end in .html or .htm;
	                // for example "/custom/widgets/../conf/a.html" canonicalizes outside that
	                // folder and is rejected, which ends in 404.
	                if (!canonicalPath.startsWith(customWidgetsDirpath) || !(canonicalPath.toLowerCase().endsWith(".html") || canonicalPath.toLowerCase().endsWith(".htm"))) {
	                    throw new Exception("Invalid File Access " + widgetUrl);
	                }
	                fis = new FileInputStream(widgetUrl);
            	}
                in = new BufferedReader(new InputStreamReader(fis));
                String str;
                // The nonce is fetched once per request; every occurrence of the literal
                // ${{sdpNonce}} on each line is replaced, so inline scripts in the widget match
                // this response's CSP nonce.
                String nonce = com.calvodex.servicedesk.security.SecurityUtil.getInstance().getCSPNonce(request);
                while ((str = in.readLine()) != null) {
                    str =  str.replaceAll("\\$\\{\\{sdpNonce\\}\\}", nonce);
               	 	out.println(str);
                }
            } catch (Exception fnf) {
                // Any read or path failure sets 404; the writer is still closed in finally, so
                // whatever was already written stays in the response.
                fnf.printStackTrace();
                response.setStatus(404);
            } finally {
                if (in != null) {
                    in.close();
                }
                out.close();
                if (fis != null) {
                    fis.close();
                }
            }
        } catch (Exception ex) {
            // Failures outside the streaming block, such as a non-numeric tech_published id, also
            // end in 404.
            ex.printStackTrace();
            response.setStatus(404);
        } finally {
        	// A temporary attachment file is deleted after every attempt, whether it succeeded or
        	// failed, once it has been fetched.
        	if("attachment".equals(from) && file != null && file.exists()) {
        		AttachmentAPIUtil.getInstance().deleteTmpFile(file);
        	}
        }

    }


    /**
     * Lists every file under custom/widgets/SSP/images recursively, keeping only each file's name;
     * getFileName drops the folders, so images in subfolders appear by bare name.
     */
    private JSONObject getSSPImagesList() throws Exception {
        FileAccessAPI fileAccess = FileAccessAPI.getInstance();
        ArrayList<String> imagesList =  fileAccess.getFilesListWithRecursion(SDDataManager.getInstance().getRootDir() + "custom" + File.separator + "widgets" + File.separator+ "SSP"+File.separator+"images" , null);
        JSONArray fileNames = new JSONArray();
        for( String filePath : imagesList ) {
        	fileNames.put(fileAccess.getFileName(filePath));
        }
        JSONObject result = new JSONObject();
        // The single key "ssp_images" is what GetSSPImagesList returns to the client and what
        // RemoveSSPImage reads back to check names.
        result.put("ssp_images", fileNames);
        return result;
    }

}
