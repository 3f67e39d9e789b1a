/*
 * Servlet that answers browser AJAX calls and a small v3 API surface. service() sends any URI
 * containing /api/v3/app_resources to handleV3Call; every other URI goes through the normal
 * doGet/doPost dispatch. doPost and doGet each read the action parameter and walk a long chain of
 * string matches. Most branches write a complete response (plain text, XML from Do2XmlConverter,
 * HTML fragments or JSON) and return; branches that only assign value fall through to a shared
 * tail that prints it, or redirects to the auth error page when it is null. Private helpers build
 * SelectQuery objects and render users, software, products, departments and mail ids as <ul><li>
 * autocomplete lists of about ten entries. Shared state lives outside the servlet: session
 * attributes, the static CalculateCompliance.complianceCalculatedCount, and user preferences and
 * global config written through ServiceDeskUtil and GlobalConfigUtil.
 */
package com.adventnet.servicedesk.servlet;

import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.utils.CurrencyUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.servicedesk.utils.AuthenticationUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;
import java.io.IOException;
import java.util.List;
import java.util.logging.Logger;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import org.json.JSONArray;
import org.json.JSONObject;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.iam.security.SecurityUtil;
import com.adventnet.iam.security.UploadedFileItem;
import com.adventnet.model.table.CVTableModel;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.xml.Do2XmlConverter;
import com.adventnet.servicedesk.ServiceDeskException;
import com.adventnet.servicedesk.asset.OUImporter;
import com.adventnet.servicedesk.asset.discovery.NodeDiscovery;
import com.adventnet.servicedesk.asset.util.AssetUtil;
import com.adventnet.servicedesk.asset.util.DiscoveryUtil;
import com.adventnet.servicedesk.asset.util.ExportImportUtil;
import com.adventnet.servicedesk.asset.util.VendorServicesUtil;
import com.adventnet.servicedesk.asset.util.WebRemoteUtil;
import com.adventnet.servicedesk.cmdb.util.CMDBUtil;
import com.adventnet.servicedesk.common.util.CommonAssetUtil;
import com.adventnet.servicedesk.home.util.LicenseReminderUtil;
import com.adventnet.servicedesk.notification.util.NotificationFactory;
import com.adventnet.servicedesk.purchase.util.POUtil;
import com.adventnet.servicedesk.setup.form.VendorDefForm;
import com.adventnet.servicedesk.setup.util.ADUtil;
import com.adventnet.servicedesk.setup.util.SoftwareInfoUtil;
import com.adventnet.servicedesk.software.core.SoftwareFactory;
import com.adventnet.servicedesk.software.repository.SoftwareLicenseRepository;
import com.adventnet.servicedesk.software.repository.SoftwareRepository;
import com.adventnet.servicedesk.software.util.CalculateCompliance;
import com.adventnet.servicedesk.software.util.ComplianceCalculationUtil;
import com.adventnet.servicedesk.software.util.SoftwareUtil;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.tools.prevalent.Wield;
import com.calvodex.servicedesk.asset.dc.DCAPIChannel;
import com.calvodex.servicedesk.asset.dc.DCAPIException;
import com.calvodex.servicedesk.asset.util.DCBundlingUtil;
import com.calvodex.servicedesk.compliance.pii.PIIUtil;
import com.calvodex.servicedesk.purchase.repository.PurchaseRequestRepository;
import com.calvodex.servicedesk.reports.utils.DefaultReports;
import com.calvodex.servicedesk.reports.utils.WidgetUtil;
import com.calvodex.servicedesk.security.XSSEncoder;
import com.calvodex.servicedesk.setup.util.CSSUtil;
import com.calvodex.servicedesk.setup.util.SecuritySettingsUtil;
import com.calvodex.servicedesk.setup.util.VendorUtil;
import com.calvodex.servicedesk.util.XLSParser;
import java.io.File;
import java.io.PrintWriter;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import javax.servlet.RequestDispatcher;
import javax.servlet.http.HttpSession;
import com.adventnet.client.util.web.JSUtil;
import com.adventnet.servicedesk.asset.util.DepreciationUtil;
import com.adventnet.servicedesk.common.StringUtil;
import com.adventnet.servicedesk.notification.util.NotificationStringParser;
import com.adventnet.servicedesk.setup.util.AdminOperationalUtil;
import com.calvodex.servicedesk.common.listview.MickeyListViewUtil;
import com.calvodex.servicedesk.utils.CommonUtil;
import com.calvodex.servicedesk.utils.HeaderUtil;
import com.calvodex.zrmeinteg.config.ConfigurationInterface;
import java.io.BufferedReader;
import java.io.FileReader;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.LinkedHashMap;
import java.util.Set;
import java.util.TimeZone;
import com.adventnet.ds.query.Join;
import com.adventnet.servicedesk.setup.util.UserAdminUtil;
import java.io.BufferedWriter;
import java.io.StringWriter;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import org.w3c.dom.Element;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.servicedesk.common.AlphabeticSortImpl;
import com.adventnet.servicedesk.orgroles.util.RoleUtils;
import com.adventnet.servicedesk.utils.DBUtilities;
import java.util.HashMap;
import java.util.TreeMap;
import com.adventnet.customview.CustomViewManager;
import com.adventnet.customview.CustomViewRequest;
import com.adventnet.customview.ViewData;
import com.adventnet.servicedesk.reports.utils.ReportUtil;
import java.util.Collection;
import com.adventnet.servicedesk.kbase.util.AttachmentUtil;
import com.adventnet.servicedesk.util.AeSdpBridgeInterface;
import com.calvodex.servicedesk.dashboard.util.DashBoardUtil;
import com.calvodex.servicedesk.dashboard.util.DashBoardWidgetDetailsEnum;
import com.calvodex.servicedesk.dashboard.util.ManagerialDashBoardUtil;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.ResourceBundle;
import org.apache.commons.io.FileUtils;

/**
 * Holds no per-request fields. The only field is the static logger, so one servlet instance serves
 * concurrent requests and every branch keeps its working data in locals. The two inner classes at
 * the end are plain counter holders and are not touched by the request paths shown here.
 */
public class AJaxServlet extends HttpServlet {

  /**
   * One logger for the whole class. Branches log their action at FINE or INFO, so raising this
   * logger's level shows which action each request took.
   */
  private static Logger logger = Logger.getLogger(AJaxServlet.class.getName());

  /**
   * Routes on the URI before any HTTP-method dispatch. A URI containing /api/v3/app_resources goes
   * to handleV3Call whatever the method, so such calls never reach doGet or doPost. Any other URI
   * takes the inherited HttpServlet.service path, which picks doGet or doPost by method.
   */
  @Override
  protected void service(final HttpServletRequest request, final HttpServletResponse response) throws ServletException, IOException {
    if(request.getRequestURI().contains("/api/v3/app_resources")) {
      handleV3Call(request,response);
    }
    else {
      super.service(request,response);
    }
  }

  /**
   * Resolves the operation name through AuthenticationUtil and serves two operations. build_info
   * is open to any caller; post_login_props is served only when the requestFrom header is
   * sdpmobilenative. Refused and unknown operations are raised as SDPAPIException with distinct
   * codes and a message naming the operation, and the catch blocks turn them into the error
   * response. Any other exception is printed and answered with a generic SDPAPIException(4004), so
   * nothing escapes to the container.
   */
  public void handleV3Call(HttpServletRequest request, HttpServletResponse response) {
    try {
      String operation = AuthenticationUtil.getOperationName(request);
      if ("build_info".equals(operation)) {
        handleBuildInfoCall(request, response);
      }
      else if("post_login_props".equals(operation)) {
        // Only supported for requests coming from the mobile native app
        if("sdpmobilenative".equals(request.getHeader("requestFrom"))) {
          handlePostLoginPropsCall(request, response);
        }
        else {
          // A caller other than the mobile app gets code 4510, not the unknown-operation code.
          // Clients can therefore tell a known but refused operation from a misspelled one.
          throw new SDPAPIException(4510, new JSONObject().put("message", "Operation : '" + operation + "' is not supported"));
        }
      }
      else {
        // A null operation also lands here. Both equals checks are written constant-first, so a
        // null name does not throw.
        throw new SDPAPIException(4001, new JSONObject().put("message", "Unknown Operation : '" + operation + "'"));
      }
    }
    catch (SDPAPIException ex) {
      // SDPAPIException already carries its code and JSON body, so it is written out unchanged.
      // The generic branch below wraps other failures the same way.
      AuthenticationUtil.writeResponse(response, ex);
    }
    catch (Exception e) {
      e.printStackTrace();
      AuthenticationUtil.writeResponse(response, new SDPAPIException(4004));
    }
  }

  /**
   * Writes a two-field JSON object: build_number and product_name, both from the SDDataManager
   * singleton. It reads no request data and no user, so it can answer before login.
   */
  public static void handleBuildInfoCall(HttpServletRequest request, HttpServletResponse response) {
    JSONObject resultJson = new JSONObject();
    String buildNumber = SDDataManager.getInstance().getBuildNumber();
    resultJson.put("build_number",buildNumber);
    resultJson.put("product_name",SDDataManager.getInstance().getProductName());
    AuthenticationUtil.writeResponse(response,resultJson);
  }

  /**
   * Builds the post_login_props JSON for the current user id from ServiceDeskUtil. It holds base
   * currency with exchange rate, build number, the user's default portal, selected fields of the
   * user record fetched through an internal v3 GET, and the user's role names. Blocks are
   * optional: currency is left out when there is no base currency, and the user fields when the
   * internal call's status code is not 2000. Exceptions propagate to handleV3Call, which answers
   * with the generic error.
   */
  public static void handlePostLoginPropsCall(HttpServletRequest request, HttpServletResponse response) throws Exception {
    Long userId = ServiceDeskUtil.getInstance().getUserId();
    JSONObject resultJson = new JSONObject();

    CurrencyUtil currencyUtil = new CurrencyUtil();
    // getBaseCurrencyJson may return null, and then the whole base_currency key is omitted.
    // Otherwise the exchange rate is looked up by the base currency code.
    JSONObject baseCurrency = currencyUtil.getBaseCurrencyJson();
    if (baseCurrency != null)
    {
      Double exchangeRate = currencyUtil.getAssociatedExchangeRate(baseCurrency.getString("baseCurrencyCode"));
      JSONObject currencyJson = new JSONObject();
        // Keys are renamed from the baseCurrency* form to short names: name, symbol, code and
        // exchange_rate. getString on the code throws if that key is absent; the other values are
        // copied with get.
        currencyJson.put("name", baseCurrency.get("baseCurrencyName"))
          .put("symbol", baseCurrency.get("baseCurrencySymbol"))
          .put("code", baseCurrency.getString("baseCurrencyCode"))
          .put("exchange_rate", exchangeRate);
      resultJson.put("base_currency", currencyJson);
    }

    String buildNumber = SDDataManager.getInstance().getBuildNumber();
    resultJson.put("build_number", buildNumber);
    // portal_id is the user's default helpdesk, as MDHSettings resolves it for this user and
    // request.
    resultJson.put("portal_id",MDHSettings.getInstance().getUserDefaultHelpdesk(userId,request));

    //Get the logged-in user's values
    APIRequest apiRequest = SDPAPIUtil.invokeAPICall("user", userId, EntityOperation.GET, null, null, null, Boolean.FALSE, userId, Boolean.valueOf(false), null);
    JSONObject apiJson = apiRequest.er.getResultJSON(EntityOperation.GET);
    // optLong yields 0 when status_code is missing, so such a response is treated like a failure
    // and the user fields are skipped. A missing response_status object would throw instead, since
    // getJSONObject requires it.
    if (Long.valueOf(apiJson.getJSONObject("response_status").optLong("status_code")) == 2000L)
    {
      JSONObject user = apiJson.getJSONObject("user");
      resultJson.put("name", user.get("name"));
      resultJson.put("email_id", user.get("email_id"));
      resultJson.put("is_technician", user.get("is_technician"));
      resultJson.put("department", user.get("department"));
      // id uses opt, so a missing id just leaves that key out; putting a null value in an org.json
      // object removes the key. The four get calls above throw when their key is absent.
      resultJson.put("id", user.opt("id"));
    }

    // The role list from ServiceDeskUtil is extended in place. CloseComment is appended when this
    // is not an asset build and close confirmation is enabled in the sdpapi SDPAPIUtil, which is a
    // different class from the v3 SDPAPIUtil imported at the top.
    List<String> userRoles = ServiceDeskUtil.getInstance().getUserRolesForApi(userId);
    if((!ServiceDeskUtil.getInstance().isAssetBuild()) && com.calvodex.servicedesk.sdpapi.util.SDPAPIUtil.getInstance().isCloseConfirmationEnabled()){
      userRoles.add("CloseComment");
    }
    // Roles are copied into a JSONArray in list order, so the client sees them in the order
    // getUserRolesForApi returned them.
    JSONArray rolesJson = new JSONArray();
    for(String role : userRoles) {
      rolesJson.put(role);
    }
    resultJson.put("roles", rolesJson);

    AuthenticationUtil.writeResponse(response,resultJson);
  }


    /**
     * Process incoming HTTP POST requests
     */
    public void doPost(HttpServletRequest request,
            HttpServletResponse response) {
        // Handles every POSTed AJAX action by comparing the action parameter against a fixed
        // chain; the first matching branch wins. Most branches set their own content type, write,
        // close the writer and return. Branches that only assign value fall through to the tail,
        // which prints value or redirects to AuthError.jsp when it is null. These include the
        // search* lists, loadOUsTree, deleteSwInstallation, the privacy settings and
        // update_globalconfig. An exception escaping any branch is printed by the outer catch and
        // the response is left as it stands.
        logger.log(Level.INFO, " AJaxServlet's doPost called ... ");
        try {

            String action = request.getParameter("action");
            logger.log(Level.INFO, " AJaxServlet's action = " + action);
            // The raw query string is kept for searchEditors. That branch reads reqName from it
            // through getFromParam instead of from the parsed parameters.
            String param = request.getQueryString();
            String value = null;
            // search is shared by the search* branches. Several of them replace it, when it is
            // empty, with a differently named field such as reqName, oboName, techName or
            // deptName.
            String search = request.getParameter("search");
            response.setCharacterEncoding("UTF-8");
            // When ServiceDeskUtil reports user id -1, credentials are reloaded from the request
            // before any action runs. If reloading fails, the session is invalidated and the
            // request ends with no body written.
            if (ServiceDeskUtil.getInstance().getUserId().longValue() == -1) {
                if (!ServiceDeskUtil.getInstance().reloadCredentials(request)) {
                    logger.log(Level.SEVERE, "AjaxFilter - unable to reload user credential - NOT proceeding further");
                    request.getSession().invalidate();
                    return;
                }
            }
            // Returns the remote sites JSON from ExportImportUtil. If building it throws, the
            // trace is printed and control leaves the chain with value still null, so the shared
            // tail answers with the auth-error redirect.
            if (action != null && action.trim().equals("getRemoteSites")) {
                try {
                    JSONObject sites = ExportImportUtil.getInstance().getRemoteSites();
                    response.setContentType("text/json");
                    PrintWriter out = response.getWriter();
                    out.print(sites);
                    out.close();
                    return;
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            } else if (action != null && action.trim().equals("showADImportProgress")) {
                // Hands back the script text held in the session attribute ADI_PROGRESS and
                // removes it under a lock on the session object. Each stored piece is therefore
                // read by one poll only, even when polls overlap. A null attribute is concatenated
                // as the text null, giving <script>null</script>.
                response.setContentType("text/xml");
                response.setCharacterEncoding("UTF-8");
                String operations = "";
                HttpSession httpsession = request.getSession();
                synchronized (httpsession) {
                    operations = (String) httpsession.getAttribute("ADI_PROGRESS");
                    httpsession.removeAttribute("ADI_PROGRESS");
                }
                String scripts = "<script>" + operations + "</script>";
                logger.log(Level.FINE, "showADImportProgress >> SCRIPTS : " + scripts);
                PrintWriter out = response.getWriter();
                out.print(scripts);
                out.close();
            } else if ("filterTechnicianBySite".equals(action)) {
                // Renders the technician <li> list for a site as HTML. A missing siteId, or any
                // failure such as a non-numeric id, prints the localized fetch-technician error
                // text instead. The writer is closed in both cases.
                response.setContentType("text/html");
                response.setCharacterEncoding("UTF-8");
                PrintWriter out = response.getWriter();
                try {
                    if (request.getParameter("siteId") != null) {
                        Long siteId = Long.valueOf(request.getParameter("siteId"));
                        // siteId -2 is passed on as null, which getAllTechnician receives instead
                        // of a site id. The comparison unboxes the Long.
                        if (siteId == -2) {
                            siteId = null;
                        }
                        // Repeated alreadyAddedTechnicianIds values are collected in request order
                        // and parsed to Long, so contains() in filterTechnicianBySite can match
                        // them. The list stays null when none are sent, which means nothing is
                        // skipped.
                        String[] tempTechIds = request.getParameterValues("alreadyAddedTechnicianIds");
                        List alreadyAddedTechnicians = null;
                        if (tempTechIds != null && tempTechIds.length > 0) {
                            alreadyAddedTechnicians = new ArrayList(tempTechIds.length);
                            for (int i = 0; i < tempTechIds.length; i++) {
                                alreadyAddedTechnicians.add(Long.valueOf(tempTechIds[i]));
                            }
                        }
                        out.print(filterTechnicianBySite(siteId, alreadyAddedTechnicians));
                    } else {
                        out.print(new SDResourceBundle(request).getString("sdp.admin.technician.error.fetchtechniciandetails"));
                    }
                } catch (Exception e) {
                    out.print(new SDResourceBundle(request).getString("sdp.admin.technician.error.fetchtechniciandetails"));
                }
                out.close();
                return;
            } else if (action != null && action.trim().equals("calculateSoftwareCompliance")) {
                // Starts a compliance recalculation unless the scheduled one is running; in that
                // case the body is compliance_running. The three steps run in order: allocated
                // details, suite scan rule, overall compliance. The static
                // CalculateCompliance.complianceCalculatedCount is shared with
                // getSoftwareComplianceProgress, so this request and later progress polls
                // communicate through it.
                response.setContentType("text/plain");
                response.setCharacterEncoding("UTF-8");
                try {
                    if (ComplianceCalculationUtil.getInstance().isScheduleComplianceRunning()) {
                        value = "compliance_running";
                    } else {
                        CalculateCompliance compliance = new CalculateCompliance();
                        // The counter is reset before any work, so a progress poll made while this
                        // request runs starts from 0 rather than from the previous run's value.
                        CalculateCompliance.complianceCalculatedCount = 0;
                        // Boolean.valueOf of a missing or non-true parameter gives false, so the
                        // per-software path is the default.
                        Boolean calculateForAllSoftware = Boolean.valueOf(request.getParameter("allsoftware"));
                        Long[] softwareIds = null;
                        // With allsoftware false and no softwareId values, softwareIds stays null.
                        // updateAllocatedDetails then receives null, the same argument the
                        // all-software path passes.
                        if (!calculateForAllSoftware) {
                            String[] tempSoftwareIds = request.getParameterValues("softwareId");
                            if (tempSoftwareIds != null && tempSoftwareIds.length > 0) {
                                int i = 0;
                                softwareIds = new Long[tempSoftwareIds.length];
                                for (String tempSoftwareId : tempSoftwareIds) {
                                    softwareIds[i++] = Long.parseLong(tempSoftwareId);
                                }
                            }

                            compliance.updateAllocatedDetails(softwareIds);
                        } else {
                            compliance.updateAllocatedDetails(null);
                        }

                        // Both later steps always receive softwareIds, which is null on the
                        // all-software path.
                        compliance.applySuiteScanRule(softwareIds);
                        compliance.updateOverallSoftwareCompliance(softwareIds);
                        value = "started";
                    }
                } catch (Exception exp) {
                    exp.printStackTrace();
                    // On failure value stays null, so print writes the text null. The counter -1
                    // lets the progress poll see the failure.
                    CalculateCompliance.complianceCalculatedCount = -1;
                }
                PrintWriter out = response.getWriter();
                out.print(value);
                out.close();
                return;
            } else if (action != null && action.trim().equalsIgnoreCase("deleteSwInstallation")) {
                // Removes one software from a comma-separated list of workstations. With either
                // parameter missing, value is the string null, which the tail prints as text
                // instead of redirecting. Otherwise AssetUtil.deleteSoftwareForWs decides true or
                // false, and that result also goes out through the tail.
                String swId = request.getParameter("swId");
                String wsIdsStr = request.getParameter("wsIds");
                value = "null";

                if ((swId != null) && (wsIdsStr != null)) {
                    // Each entry is trimmed before parsing, so "4, 5" works. An empty entry such
                    // as 4,,5 makes parseLong throw into the outer catch, and then no body is
                    // written.
                    String[] wsIdsArr = wsIdsStr.split(",");
                    Long[] wsIds = new Long[wsIdsArr.length];
                    for (int i = 0; i < wsIdsArr.length; i++) {
                        wsIds[i] = Long.parseLong(wsIdsArr[i].trim());
                        // Under restricted access the permission check runs inside the parse loop.
                        // The first workstation the user may not see forwards to AuthError.jsp
                        // before anything is deleted, and ids after it are never parsed.
                        if (ServiceDeskUtil.getInstance().isRestrictedAccess()) {
                            boolean isUserAllowedToViewAsset = false;
                            isUserAllowedToViewAsset = AssetUtil.getInstance().isUserAllowed(
                                    ServiceDeskUtil.getInstance().getUserId(),
                                    wsIds[i]);
                            if (!isUserAllowedToViewAsset) {
                                RequestDispatcher requestDispatcher = request.getRequestDispatcher("/jsp/AuthError.jsp");
                                requestDispatcher.forward(request, response);
                                logger.log(Level.INFO, "Forwarded to auth error");
                                return;
                            }
                        }
                    }

                    value = AssetUtil.getInstance().deleteSoftwareForWs(wsIds, Long.valueOf(swId)) ? "true" : "false";
                }

            } else if (action != null && action.trim().equals("getSoftwareSiteCompliance")) {
                // Runs the per-site compliance step for the selected software, or for all when
                // allsoftware is true, in which case softwareIds stays null. The body is always
                // started, even when siteCount is 0 or the work failed; failures show only as
                // counter -1. siteCount is parsed before the try, so a missing or non-numeric
                // siteCount goes to the outer catch and nothing is written.
                response.setContentType("text/plain");
                response.setCharacterEncoding("UTF-8");
                Integer siteCount = Integer.valueOf(request.getParameter("siteCount"));
                try {
                    CalculateCompliance.complianceCalculatedCount = 0;
                    Boolean calculateForAllSoftware = Boolean.valueOf(request.getParameter("allsoftware"));
                    Long[] softwareIds = null;
                    if (!calculateForAllSoftware) {
                        String[] tempSoftwareIds = request.getParameterValues("softwareId");
                        if (tempSoftwareIds != null && tempSoftwareIds.length > 0) {
                            int i = 0;
                            softwareIds = new Long[tempSoftwareIds.length];
                            for (String tempSoftwareId : tempSoftwareIds) {
                                softwareIds[i++] = Long.parseLong(tempSoftwareId);
                            }
                        }
                    }

                    // Site compliance runs only for a positive siteCount, which is handed to
                    // updateSoftwareComplianceForSite unchanged.
                    if (siteCount > 0) {
                        new CalculateCompliance().updateSoftwareComplianceForSite(softwareIds, siteCount);
                    }
                } catch (Exception exp) {
                    exp.printStackTrace();
                    CalculateCompliance.complianceCalculatedCount = -1;
                }
                PrintWriter out = response.getWriter();
                out.print("started");
                out.close();
                return;
            } else if (action != null && action.trim().equals("getSoftwareComplianceProgress")) {
                // Reports progress from the shared static counter. While the scheduled run is
                // active the answer is compliance_running; otherwise it is the counter, where -1
                // marks a failed run started by one of the compliance branches above.
                response.setContentType("text/plain");
                response.setCharacterEncoding("UTF-8");
                PrintWriter out = response.getWriter();
                if (ComplianceCalculationUtil.getInstance().isScheduleComplianceRunning()) {
                    out.print("compliance_running");
                } else {
                    out.print(CalculateCompliance.complianceCalculatedCount);
                }
                out.close();
                return;
            } else if (action != null && action.trim().equals("getWorkstationScanProgress")) {
                // Same read-and-clear pattern as showADImportProgress. The session key is
                // WS_SCAN_PROGRESS_ plus the key parameter, so several scans report separately; a
                // null key gives the attribute name WS_SCAN_PROGRESS_null.
                String key = request.getParameter("key");
                logger.log(Level.FINE, "AjaxServlet >> getWorkstationScanProgress key " + key);
                String operations = "";
                HttpSession httpsession = request.getSession();
                synchronized (httpsession) {
                    operations = (String) httpsession.getAttribute("WS_SCAN_PROGRESS_" + key);
                    httpsession.removeAttribute("WS_SCAN_PROGRESS_" + key);
                }
                String scripts = "<script>" + operations + "</script>";
                logger.log(Level.FINE, "getWorkstationScanProgress >> SCRIPTS : " + scripts);
                response.setContentType("text/html");
                PrintWriter out = response.getWriter();
                out.print(scripts);
                out.close();
                return;
            } else if (action != null && action.trim().equals("checkReferSite")) {
                // Only for users with SDAdmin, SDSiteAdmin or HelpdeskConfig: asks which site the
                // chosen site's configuration refers to. The JSON is built only when
                // getReferedSiteID returns a different site; it then carries both ids and names.
                // In every other case, including non-admins, the object stays null and print
                // writes the text null.
                String siteIDStr = request.getParameter("siteID");
                String configIDStr = request.getParameter("configID");
                int configID = 0;
                Long siteID = null;
                JSONObject object = null;
                if (ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin") || ServiceDeskUtil.getInstance().isUserContainsRole("SDSiteAdmin") || ServiceDeskUtil.getInstance().isUserContainsRole("HelpdeskConfig")) {
                    // The literal string null counts as a missing value for both ids. configID 0
                    // or siteID -1 skips the lookup entirely.
                    if (configIDStr != null && !"null".equalsIgnoreCase(configIDStr)) {
                        configID = Integer.parseInt(configIDStr);
                    }
                    if (siteIDStr != null && !"null".equalsIgnoreCase(siteIDStr)) {
                        siteID = Long.parseLong(siteIDStr);
                    }
                    Long choosenSiteID = siteID;
                    boolean isReferredSite = false;
                    if (siteID != null && siteID != -1 && configID != 0) {
                        siteID = ServiceDeskUtil.getInstance().getReferedSiteID(siteID, configID);
                        // choosenSiteID keeps the value from before the lookup. Chosen 5 and
                        // referred 2 sets isReferredSite, while referred 5 leaves the object null.
                        // A null referred id also counts as different, because equals(null) is
                        // false.
                        if (!choosenSiteID.equals(siteID)) {
                            isReferredSite = true;
                        }
                    }
                    if (isReferredSite) {
                        String siteName = null;
                        String choosenSiteName = null;
                        String siteStatus = null;
                        if (siteID != null) {
                            siteName = ServiceDeskUtil.getInstance().getSiteName(siteID);
                            choosenSiteName = ServiceDeskUtil.getInstance().getSiteName(choosenSiteID);
                            // A referred site that is absent from getAllSite(true) is reported
                            // with parentSiteStatus InActive. The key is only added when the
                            // status is set.
                            siteStatus = (ServiceDeskUtil.getInstance().getAllSite(true).get(siteID) == null) ? "InActive" : null;
                        } else {
                            // When the referred id is null, the answer uses -1 and the localized
                            // default-setting label in place of a site.
                            siteID = -1L;
                            siteName = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.common.defaultsetting");
                            choosenSiteName = ServiceDeskUtil.getInstance().getSiteName(choosenSiteID);
                        }
                        object = new JSONObject();
                        object.put("CHOOSENSITEID", choosenSiteID);
                        object.put("SITEREFERID", siteID);
                        object.put("CHOOSENSITENAME", choosenSiteName);
                        object.put("SITEREFERNAME", siteName);
                        if (siteStatus != null) {
                            object.put("parentSiteStatus", siteStatus);
                        }
                    }
                }
                response.setContentType("application/json");
                PrintWriter out = response.getWriter();
                out.print(object);
                out.close();
                return;
            } else if (action != null && action.trim().equals("searchSoftware")) {
                // Autocomplete for managed software names. The search text comes from whichever
                // parameter name contains item_name_; when several do, the last one in enumeration
                // order wins. getAllMatchingSoftware returns a <ul> list, and its empty marker
                // <ul><li></li></ul> is replaced by one item echoing the search text,
                // HTML-encoded.
                logger.log(Level.FINE, " Action : searchSoftware ");
                String searchParameter = null;
                Enumeration e = request.getParameterNames();
                while (e.hasMoreElements()) {
                    searchParameter = (String) e.nextElement();
                    if (searchParameter.indexOf("item_name_") >= 0) {
                        search = request.getParameter(searchParameter);
                    }
                }
                value = getAllMatchingSoftware(search);
                if (value != null && value.equals("<ul><li></li></ul>")) {
                    value = "<ul><li>" + XSSEncoder.getInstance().encodeHTML(search) + "</li></ul>";
                }

            } else if (action != null && action.trim().equals("searchProduct")) {
                // Like searchSoftware, but a parameter whose name contains unknownItemType_
                // supplies a product type id. This branch writes the list itself instead of using
                // the tail. A non-numeric type value throws and ends the request with nothing
                // written.
                response.setContentType("text/plain");
                response.setCharacterEncoding("UTF-8");

                logger.log(Level.FINE, " Action : searchProduct ");
                String searchParameter = null;
                Long productTypeId = null;
                Enumeration e = request.getParameterNames();
                while (e.hasMoreElements()) {
                    searchParameter = (String) e.nextElement();
                    if (searchParameter.indexOf("item_name_") >= 0) {
                        search = request.getParameter(searchParameter);
                    } else if (searchParameter.indexOf("unknownItemType_") >= 0) {
                        productTypeId = Long.valueOf(request.getParameter(searchParameter));
                    }
                }
                value = getAllMatchingProducts(search, productTypeId);
                if (value != null && value.equals("<ul><li></li></ul>")) {
                    value = "<ul><li>" + XSSEncoder.getInstance().encodeHTML(search) + "</li></ul>";
                }
                PrintWriter out = response.getWriter();
                out.print(value);
                out.close();
                return;
            } else if (action != null && action.trim().equals("searchUser") && hasPermission(request)) {
                logger.log(Level.FINE, " Action : searchUser ");
                String requestFrom = request.getParameter("requestFrom");
                String siteBasedSearch = request.getParameter("siteBased");
                if (search == null || search.equals("")) {
                    String[] reqName = request.getParameterValues("reqName");
                    // When search is empty, several reqName values may be posted and only the last
                    // one is searched.
                    search = reqName[reqName.length - 1];
                }
                response.setContentType("text/xml");
                response.setCharacterEncoding("UTF-8");
                if ((requestFrom != null && "purchaseOrder".equals(requestFrom)) || (siteBasedSearch != null && "true".equals(siteBasedSearch))) {
                    value = getAllMatchingUsers(search, request);
                } else {
                    value = getMatchingUsers(search, false, false, requestFrom);
                }
                if (value != null && value.equals("<ul><li></li></ul>")) {
                    value = "<ul><li>" + XSSEncoder.getInstance().encodeHTML(search) + "</li></ul>";
                }
            } else if (action != null && action.trim().equals("searchOBOUser")) {
                // Only requesters may search here, and only when ON_BEHALF_OF_USERFIELD under
                // RequesterFeatures is true. Technicians get the no-permission text and everyone
                // else the disabled text, both through the tail. If reading the config or user
                // type throws, both stay empty strings, so the disabled message is the answer.
                logger.log(Level.FINE, " Action : searchOBOUser ");
                logger.log(Level.FINE, "checking for userrole to searchOBOUser access");
                response.setContentType("text/xml");
                response.setCharacterEncoding("UTF-8");
                String showOBOUserField = "";
                String uType = "";
                try {
                    showOBOUserField = GlobalConfigUtil.getInstance().getGlobalConfigValue("ON_BEHALF_OF_USERFIELD", "RequesterFeatures");
                    uType = ServiceDeskUtil.getInstance().getUserType();
                } catch (Exception ex) {
                    logger.log(Level.FINE, "Error while checking status of OBOUserField");
                    ex.printStackTrace();
                }
                if ("true".equalsIgnoreCase(showOBOUserField) && uType.equalsIgnoreCase("Requester")) {
                    if (search == null || search.equals("")) {
                        // The last oboName value is used when search is empty. oboUserSearch true
                        // makes getMatchingUsers use getMatchingOBOUsersSQL instead of the normal
                        // user query.
                        String oboName[] = request.getParameterValues("oboName");
                        search = oboName[oboName.length - 1];
                    }
                    value = getMatchingUsers(search, false, true);
                    if (value != null && value.equals("<ul><li></li></ul>")) {
                        value = "<ul><li>" + XSSEncoder.getInstance().encodeHTML(search) + "</li></ul>";
                    }
                } else if (uType.equalsIgnoreCase("technician")) {
                    value = new SDResourceBundle(request).getString("sdp.api.change.get.nopermission");
                } else {
                    value = new SDResourceBundle(request).getString("sdp.common.obouser.disabled");
                }
            } else if (action != null && action.trim().equals("searchEditors")) {
                // Approver/editor autocomplete. An empty search falls back to reqName parsed from
                // the raw query string with getFromParam, so only a reqName sent in the URL
                // counts, not one in the form body.
                logger.log(Level.FINE, " Action : searchEditors ");
                if (search == null || search.equals("")) {
                    String reqName = getFromParam(param, "reqName");
                    search = reqName;
                }
                response.setContentType("text/xml");
                response.setCharacterEncoding("UTF-8");
                // For requesters, getMatchingApprovers narrows the list further according to the
                // ShowRequesters setting.
                value = getMatchingApprovers(search);
                if (value != null && value.equals("<ul><li></li></ul>")) {
                    value = "<ul><li>" + XSSEncoder.getInstance().encodeHTML(search) + "</li></ul>";
                }
            } else if (action != null && action.trim().equals("searchMailId")) {
                // Not served to requesters: for them value stays null and the tail redirects. The
                // term is the to field, or ccAddress when to is empty. Only the text after the
                // last comma, or the last semicolon when there is no comma, is matched; typing
                // alpha,be searches be.
                if (!"Requester".equals(ServiceDeskUtil.getInstance().getUserType())) {
                    logger.log(Level.FINE, " Action : searchMailId ");
                    response.setContentType("text/xml");
                    response.setCharacterEncoding("UTF-8");
                    String to = request.getParameter("to");
                    if (to != null && !to.equals("")) {
                        search = to;
                    } else {
                        String ccAddress = request.getParameter("ccAddress");
                        search = ccAddress;
                    }
                    logger.log(Level.FINE, " Search for {0} ", search);
                    // With both to and ccAddress missing, search is null and lastIndexOf throws
                    // into the outer catch, leaving no body.
                    int index = search.lastIndexOf(",");
                    if (index == -1) {
                        index = search.lastIndexOf(";");
                    }
                    // A separator at the very end leaves an empty search. getMatchingMailId then
                    // returns the empty marker, which is swapped for the encoded empty text.
                    if (index != -1 && index != search.length()) {
                        search = search.substring(index + 1, search.length());
                    }
                    value = getMatchingMailId(search);
                    if (value != null && value.equals("<ul><li></li></ul>")) {
                        value = "<ul><li>" + XSSEncoder.getInstance().encodeHTML(search) + "</li></ul>";
                    }
                }
            } else if ("edit_software_license_type".equals(action)) {
                // SDAdmin only; others get an empty response. Returns a license type and its
                // options as XML, with headers: licenseTypeId always, licensetypeusage true when
                // any SoftwareLicenses row uses the type, and unusedoptions listing option ids no
                // license uses. A type whose CREATEDBY is null is refused with HTTP 500 and no
                // body.
                if (ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin")) {
                    Long licenseTypeId = new Long(request.getParameter("licenseTypeId"));
                    DataObject ltypeObj = new SoftwareLicenseRepository().getSoftwareLicenseTypeDetails(licenseTypeId);
                    DataObject loption = new SoftwareUtil().getSoftwareLicenseOptions(licenseTypeId);
                    ArrayList list = null;
                    if (ltypeObj.containsTable("SoftwareLicenseTypes")) {
                        Row row = ltypeObj.getRow("SoftwareLicenseTypes");
                        Long createdBy = (Long) row.get("CREATEDBY");
                        if (createdBy == null) {
                            response.setStatus(500);
                            response.setContentType("text/html");
                            response.setCharacterEncoding("UTF-8");
                            return;
                        }
                    }
                    if (loption.containsTable("SoftwareLicenseOptions")) {
                        Row row = null;
                        list = new ArrayList();
                        // Collects every option id of the type. The list stays null when the type
                        // has no options, which skips the usage query and the unusedoptions
                        // header.
                        Iterator it = loption.getRows("SoftwareLicenseOptions");
                        while (it.hasNext()) {
                            row = (Row) it.next();
                            list.add((Long) row.get("LICENSEOPTIONID"));
                        }
                    }
                    if (list != null) {
                        // All option ids are looked up in SoftwareLicenses in one query. Each
                        // option found in a license is removed from the list, so what remains are
                        // options no license references.
                        DataObject tmpoptions = DataAccessUtil.getInstance().get("SoftwareLicenses", new Criteria(Column.getColumn("SoftwareLicenses", "LICENSEOPTIONID"), list.toArray(), 8));
                        if (tmpoptions.containsTable("SoftwareLicenses")) {
                            Row row = null;
                            Iterator it = tmpoptions.getRows("SoftwareLicenses");
                            while (it.hasNext()) {
                                row = (Row) it.next();
                                if (list.contains((Long) row.get("LICENSEOPTIONID"))) {
                                    list.remove(list.indexOf((Long) row.get("LICENSEOPTIONID")));
                                }
                            }
                        }
                    }
                    if (list != null && list.size() > 0) {
                        // The header value is wrapped in commas. Options 4 and 7 give ,,4,7, with
                        // a leading double comma and a trailing comma.
                        String listValue = ",";
                        for (Object obj : list) {
                            listValue += "," + obj;
                        }
                        listValue += ",";
                        response.addHeader("unusedoptions", listValue);
                    }
                    response.addHeader("licenseTypeId", licenseTypeId.toString());
                    DataObject tmptypeused = DataAccessUtil.getInstance().get("SoftwareLicenses", new Criteria(Column.getColumn("SoftwareLicenses", "LICENSETYPEID"), licenseTypeId, 0));
                    if (tmptypeused.containsTable("SoftwareLicenses")) {
                        response.addHeader("licensetypeusage", "true");
                    }
                    response.setContentType("text/xml");
                    response.setCharacterEncoding("UTF-8");
                    // The options are merged into the type DataObject so one XML document carries
                    // both tables. Nothing is written when the type row is missing.
                    ltypeObj.merge(loption);
                    if (ltypeObj.containsTable("SoftwareLicenseTypes")) {
                        Do2XmlConverter.transform(ltypeObj, response.getOutputStream(), "data", true);
                    }
                }
                return;
            } else if ("add_additional_field".equals(action)) {
                // SoftwareUtil parses the form and creates the field. The Boolean result is
                // wrapped as <status>true</status> or <status>false</status>.
                Boolean status = new SoftwareUtil().createNewAdditionalField(request);
                response.setContentType("text/plain");
                response.setCharacterEncoding("UTF-8");
                PrintWriter out = response.getWriter();
                out.print("<status>" + status + "</status>");
                out.close();
                return;
            } else if ("add_software_license_type".equals(action)) {
                // SDAdmin only. In edit mode the stored type is loaded first, and a type with null
                // CREATEDBY is refused with <status>500</status> in the body rather than an HTTP
                // status. mode add creates a type; any other mode updates licenseTypeId, which
                // stays -1 unless edit mode supplied one.
                String licenseType = request.getParameter("licenseType");
                Long licenseTypeId = -1L;
                if (ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin")) {
                    if (request.getParameter("licenseTypeId") != null && "edit".equalsIgnoreCase(request.getParameter("mode"))) {
                        licenseTypeId = new Long(request.getParameter("licenseTypeId"));
                        DataObject ltypeObj = new SoftwareLicenseRepository().getSoftwareLicenseTypeDetails(licenseTypeId);
                        ArrayList list = null;
                        if (ltypeObj.containsTable("SoftwareLicenseTypes")) {
                            Row row = ltypeObj.getRow("SoftwareLicenseTypes");
                            Long createdBy = (Long) row.get("CREATEDBY");
                            if (createdBy == null) {
                                response.setContentType("text/plain");
                                response.setCharacterEncoding("UTF-8");
                                PrintWriter out = response.getWriter();
                                out.print("<status>" + 500 + "</status>");
                                out.close();
                                return;
                            }
                        }
                    }
                    // Manufacturer, installation type and compliance type are required and parsed
                    // with the Long constructor. A missing one throws into the outer catch before
                    // anything is saved.
                    Long swManufacturer = new Long(request.getParameter("swManufacturer"));
                    Long swInstallationType = new Long(request.getParameter("swInstallationType"));
                    Long swComplianceType = new Long(request.getParameter("swComplianceType"));
                    Long userAccessType = null;
                    // userAccessType is read only for compliance type 2. Blank, unparseable, zero
                    // or negative values all end as null.
                    if (request.getParameter("userAccessType") != null && !request.getParameter("userAccessType").trim().equals("") && swComplianceType.longValue() == 2L) {
                        try {
                            userAccessType = new Long(request.getParameter("userAccessType"));
                        } catch (Exception e) {
                            userAccessType = null;
                        }

                        if (userAccessType != null && userAccessType <= 0L) {
                            userAccessType = null;
                        }
                    }
                    // The three flags test only for presence: isPerpetual=false still gives TRUE.
                    Boolean isPerpetual = request.getParameter("isPerpetual") == null ? Boolean.FALSE : Boolean.TRUE;
                    Boolean isFree = request.getParameter("isFree") == null ? Boolean.FALSE : Boolean.TRUE;
                    Boolean isNodeLocked = request.getParameter("isNodeLocked") == null ? Boolean.FALSE : Boolean.TRUE;
                    String mode = request.getParameter("mode");
                    String licenseOptions[] = request.getParameterValues("swLicenseOption");
                    DataObject dObject = null;
                    if ("add".equals(mode)) {
                        dObject = new SoftwareUtil().addSoftwareLicenseType(licenseType, swManufacturer, swInstallationType, userAccessType, swComplianceType, isPerpetual, isFree, isNodeLocked, licenseOptions);
                    } else {
                        dObject = new SoftwareUtil().updateSoftwareLicenseType(licenseTypeId, licenseType, swManufacturer, swInstallationType, userAccessType, swComplianceType, isPerpetual, isFree, isNodeLocked, licenseOptions);
                    }
                    response.setContentType("text/xml");
                    response.setCharacterEncoding("UTF-8");
                    // The stored rows are echoed as XML only when the SoftwareLicenseTypes table
                    // came back.
                    if (dObject.containsTable("SoftwareLicenseTypes")) {
                        Do2XmlConverter.transform(dObject, response.getOutputStream(), "data", true);
                    }
                }
                return;
            } else if ("add_sw_mfg".equals(action)) {
                // Creates a software manufacturer from name, vendor id and description and echoes
                // the stored rows as XML. swvendor must be numeric, or the Long constructor throws
                // to the outer catch.
                String swMfgName = request.getParameter("name");
                Long vendor = new Long(request.getParameter("swvendor"));
                String description = request.getParameter("description");
                DataObject dObj = new SoftwareUtil().addSoftwareManufacturer(swMfgName, vendor, description);
                response.setContentType("text/xml");
                response.setCharacterEncoding("UTF-8");
                if (dObj.containsTable("SoftwareManufacturer")) {
                    Do2XmlConverter.transform(dObj, response.getOutputStream(), "data", true);
                }
                return;
            } else if ("get_installed_ws".equals(action)) {
                // Lists workstations that have a product installed. A non-positive productId
                // returns with an empty body.
                Long productId = new Long(request.getParameter("productId"));
                if (productId == null || productId <= 0) {
                    return;
                }
                Long siteId = new Long(request.getParameter("siteId"));
                DataObject dObj = null;
                // siteId -1 under restricted access expands to all of the user's sites from
                // SoftwareUtil.getUserSites. If the user has none, -1 is passed on as it is.
                if (siteId == -1 && ServiceDeskUtil.getInstance().isRestrictedAccess()) {
                    Map userSites = new SoftwareUtil().getUserSites();
                    if (userSites.size() > 0) {
                        Long allSites[] = new Long[userSites.size()];
                        int i = 0;
                        Iterator it = userSites.keySet().iterator();
                        while (it.hasNext()) {
                            allSites[i++] = (Long) it.next();
                        }
                        dObj = new SoftwareUtil().getInstalledWorkstations(productId, allSites);
                    } else {
                        dObj = new SoftwareUtil().getInstalledWorkstations(productId, siteId);
                    }
                } else {
                    dObj = new SoftwareUtil().getInstalledWorkstations(productId, siteId);
                }
                response.setContentType("text/xml");
                response.setCharacterEncoding("UTF-8");
                if (dObj.containsTable("Resources")) {
                    Do2XmlConverter.transform(dObj, response.getOutputStream(), "data", true);
                }
                return;
            } else if ("fetchManagedSoftwares".equals(action)) {
                // Returns the manufacturer's managed software as XML. When the SoftwareList table
                // is empty, a <data> element holds the localized no-software message instead.
                Long swManufacturer = new Long(request.getParameter("swManufacturer"));
                DataObject dObj = new SoftwareUtil().getAllManagedSoftwaresAsDObject(swManufacturer);
                response.setContentType("text/xml");
                response.setCharacterEncoding("UTF-8");
                if (dObj.size("SoftwareList") > 0) {
                    Do2XmlConverter.transform(dObj, response.getOutputStream(), "data", true);
                    return;
                } else {
                    SDResourceBundle bnd = new SDResourceBundle(request);
                    PrintWriter out = response.getWriter();
                    out.print("<data>" + bnd.getString("sdp.inventory.listview.nosoftwaremessage") + "</data>");
                    out.close();
                    return;
                }
            } else if ("fetchLicenseTypes".equals(action)) {
                // Lists a manufacturer's license types, passing null as the second filter
                // argument.
                Long swManufacturer = new Long(request.getParameter("swManufacturer"));
                DataObject dObj = new SoftwareUtil().getSoftwareLicenseType(swManufacturer, null);

                if (dObj.containsTable("SoftwareLicenseTypes")) {
                    Row row = null;
                    String i18n = null;
                    SDResourceBundle bnd = new SDResourceBundle(request);
                    Iterator it = dObj.getRows("SoftwareLicenseTypes");
                    while (it.hasNext()) {
                        row = (Row) it.next();
                        // Each DISPLAYNAME is treated as a resource bundle key and replaced by its
                        // translation. A key the bundle lacks throws, and the stored name is kept.
                        try {
                            i18n = bnd.getString((String) row.get("DISPLAYNAME"));
                        } catch (Exception e) {
                            i18n = (String) row.get("DISPLAYNAME");
                        }
                        row.set("DISPLAYNAME", i18n);
                        dObj.updateRow(row);
                    }
                }
                response.setContentType("text/xml");
                response.setCharacterEncoding("UTF-8");
                if (dObj.size("SoftwareLicenseTypes") > 0) {
                    Do2XmlConverter.transform(dObj, response.getOutputStream(), "data", true);
                    return;
                } else {
                    SDResourceBundle bnd = new SDResourceBundle(request);
                    PrintWriter out = response.getWriter();
                    out.print("<data>" + bnd.getString("sdp.admin.swlicensetypes.notypefound") + "</data>");
                    out.close();
                    return;
                }
            } else if ("fetchLicenseOption".equals(action)) {
                // Merges a type's options with the type row, so the XML is written when either
                // table has rows. Only when both are empty does the not-found message go out.
                Long licenseTypeId = new Long(request.getParameter("licenseTypeId"));
                DataObject dObj = new SoftwareUtil().getSoftwareLicenseOptions(licenseTypeId);
                DataObject dObjlt = new SoftwareLicenseRepository().getSoftwareLicenseTypeDetails(licenseTypeId);

                dObj.merge(dObjlt);
                response.setContentType("text/xml");
                response.setCharacterEncoding("UTF-8");
                if (dObj.size("SoftwareLicenseOptions") > 0 || dObj.size("SoftwareLicenseTypes") > 0) {
                    Do2XmlConverter.transform(dObj, response.getOutputStream(), "data", true);
                    return;
                } else {
                    SDResourceBundle bnd = new SDResourceBundle(request);
                    PrintWriter out = response.getWriter();
                    out.print("<data>" + bnd.getString("sdp.admin.swlicenseoptions.notfound") + "</data>");
                    out.close();
                    return;
                }

            } else if ("change_as_managed_software".equals(action)) {
                // Moves one software to the type named Managed when the user has the
                // ModifyInventoryWS permission. The body is success, the access-denied text, or
                // Failure: with the move-failed text. swId is parsed before the try, so a bad id
                // reaches the outer catch with no body.
                Long swId = new Long(request.getParameter("softwareId"));
                response.setContentType("text/xml");
                response.setCharacterEncoding("UTF-8");
                PrintWriter out = response.getWriter();
                SDResourceBundle bnd = new SDResourceBundle(request);
                try {
                    if (ServiceDeskUtil.getSDAuthorizationUtil().isUserPermitted(request, "ModifyInventoryWS")) {
                        new SoftwareFactory().updateSoftwareType(new SoftwareRepository().getSoftwareTypeId("Managed"), new Long[]{swId});
                        out.print("success");
                    } else {
                        out.print(bnd.getString("sdp.robo.messages.accessdenied"));
                    }
                } catch (Exception exp) {
                    exp.printStackTrace();
                    out.print("Failure : " + bnd.getString("sdp.inventory.softwareAction.moveFailMsg"));
                }
                out.close();
                return;
            } else if ("delete_license_types".equals(action)) {
                // SDAdmin only. Every id is checked first, and one type with null CREATEDBY fails
                // the whole request with HTTP 500 before anything is deleted. All ids are then
                // deleted in one call: <status>200</status>, or 400 with a localized message when
                // the delete throws. An empty id list or a non-admin caller gets an empty
                // response.
                String licenseTypeIds[] = request.getParameterValues("licenseTypeId");
                response.setContentType("text/xml");
                response.setCharacterEncoding("UTF-8");
                if (ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin")) {
                    SDResourceBundle bnd = new SDResourceBundle(request);
                    if (licenseTypeIds != null && licenseTypeIds.length > 0) {
                        for (int i = 0; i < licenseTypeIds.length; i++) {
                            DataObject ltypeObj = new SoftwareLicenseRepository().getSoftwareLicenseTypeDetails(Long.valueOf(licenseTypeIds[i]));
                            if (ltypeObj.containsTable("SoftwareLicenseTypes")) {
                                Row row = ltypeObj.getRow("SoftwareLicenseTypes");
                                Long createdBy = (Long) row.get("CREATEDBY");
                                if (createdBy == null) {
                                    response.setStatus(500);
                                    response.setContentType("text/html");
                                    response.setCharacterEncoding("UTF-8");
                                    return;
                                }
                            }
                        }
                        PrintWriter out = response.getWriter();
                        out.print("<data>");
                        try {
                            new SoftwareUtil().deleteLicenseTypes(licenseTypeIds);
                            out.print("<status>200</status>");
                        } catch (Exception ex) {
                            out.print("<status>400</status>");
                            out.print("<message>" + bnd.getString("sdp.admin.software.licensetype.deleteltype") + "</message>");
                        }
                        out.print("</data>");
                        out.close();
                        return;
                    }

                }
                return;
            } else if ("update_software_desc".equals(action)) {
                // Sets SoftwareList.DESCRIPTION for one software id with a direct UpdateQuery. The
                // body is success, or Failure: followed by the exception message.
                Long swId = new Long(request.getParameter("swId"));
                String desc = request.getParameter("description");
                response.setContentType("text/plain");
                response.setCharacterEncoding("UTF-8");
                PrintWriter out = response.getWriter();
                try {
                    UpdateQuery uquery = new UpdateQueryImpl("SoftwareList");
                    uquery.setCriteria(new Criteria(Column.getColumn("SoftwareList", "SOFTWAREID"), swId, 0));
                    uquery.setUpdateColumn("DESCRIPTION", desc);
                    ResourcesUtil.getInstance().update(uquery);
                    out.print("success");
                } catch (Exception e) {
                    e.printStackTrace();
                    out.print("Failure : " + e.getMessage());
                }
                out.close();
                return;
            } else if ("get_site_associated_dept".equals(action)) {
                // Returns the site rows for a department as UTF-8 XML. An empty result gives an
                // empty body.
                Long dept_id = new Long(request.getParameter("deptid"));
                DataObject dObj = AssetUtil.getInstance().getSitesDataObject(dept_id);
                if (dObj != null && !dObj.isEmpty()) {
                    response.setContentType("text/xml");
                    response.setCharacterEncoding("UTF-8");
                    Do2XmlConverter.transform(dObj, response.getOutputStream(), "data", true, null, true, "UTF-8");
                }
                return;
            } else if ("isAssetCIType".equals(action)) {
                // Answers yes or no from CMDBUtil.isAsset for the posted CI type id.
                response.setContentType("text/plain");
                response.setCharacterEncoding("UTF-8");
                PrintWriter out = response.getWriter();
                if (CMDBUtil.getInstance().isAsset(new Long(request.getParameter("ciTypeId")))) {
                    out.print("yes");
                } else {
                    out.print("no");
                }
                out.close();
                return;
            } else if ("get_associated_site_users".equals(action)) {
                Long siteId = null;
                // A blank or missing siteId passes null to getSiteUsersList instead of a
                // one-element array. The cast selects the Long[] overload for the null.
                if ((request.getParameter("siteId") != null) && (!"".equals(request.getParameter("siteId")))) {
                    siteId = new Long(request.getParameter("siteId"));
                }
                DataObject dObj = null;
                if (siteId != null) {
                    dObj = AssetUtil.getInstance().getSiteUsersList(new Long[]{siteId});
                } else {
                    dObj = AssetUtil.getInstance().getSiteUsersList((Long[]) null);
                }
                if (dObj != null && !dObj.isEmpty()) {
                    response.setContentType("text/xml");
                    response.setCharacterEncoding("UTF-8");
                    Do2XmlConverter.transform(dObj, response.getOutputStream(), "data", true);
                }
                return;
            } else if ("get_associated_site_depts".equals(action)) {
                // Unlike the branch above, an empty siteId string is parsed here and throws. Only
                // a missing siteId means all sites.
                Long sites[] = null;
                if (request.getParameter("siteId") != null) {
                    Long siteId = new Long(request.getParameter("siteId"));
                    sites = new Long[]{siteId};
                }
                DataObject dObj = AssetUtil.getInstance().getSiteDeptList(sites);
                if (dObj != null && !dObj.isEmpty()) {
                    Iterator it = dObj.getRows("DepartmentDefinition");
                    String deptName = "";
                    while (it.hasNext()) {
                        Row row = (Row) it.next();
                        deptName = (String) row.get("DEPTNAME");
                        // The site name is appended after a comma when SITEID is set and not 0.
                        // Finance at site 3 becomes Finance plus ", " plus the name of site 3.
                        // Rows are updated in the DataObject before it is written.
                        if ((row.get("SITEID") != null) && ((Long) row.get("SITEID")) != 0) {
                            deptName = deptName + ", " + ServiceDeskUtil.getInstance().getSiteName((Long) row.get("SITEID"));
                        }
                        row.set("DEPTNAME", deptName);
                        dObj.updateRow(row);
                    }
                    response.setContentType("text/xml");
                    response.setCharacterEncoding("UTF-8");
                    Do2XmlConverter.transform(dObj, response.getOutputStream(), "data", true, null, false, null);
                }
                return;
            } else if ("get_associated_user_dept".equals(action)) {
                // Department rows for a user, optionally within a site. userId is required; a
                // missing one throws before anything is written.
                Long userId = new Long(request.getParameter("userId"));
                Long siteId = null;
                if ((request.getParameter("siteId") != null) && (!"".equals(request.getParameter("siteId")))) {
                    siteId = new Long(request.getParameter("siteId"));
                }
                DataObject dObj = AssetUtil.getInstance().getUserDepartment(userId, siteId);
                response.setContentType("text/xml");
                response.setCharacterEncoding("UTF-8");
                if (!dObj.isEmpty()) {
                    Do2XmlConverter.transform(dObj, response.getOutputStream(), "data", true, null, true, "UTF-8");
                }
                return;
            } else if ("get_unlicensed_sw_installations".equals(action) || "search_user_or_workstation".equals(action)) {
                // Both actions share this body. licenseID is required; department and site are
                // optional. With swId, the option named Per Seat - User lists unlicensed users and
                // any other option, or none, lists unlicensed installations. Without swId, compId
                // is mapped to a software id first. XML goes out only when AaaUser or Resources
                // rows came back; every other outcome prints the no-data message inside <data>.
                DataObject dObj = null;
                Long swId = null;
                Long siteId = null;
                Long deptId = request.getParameter("department") == null ? null : new Long(request.getParameter("department"));
                Long licenseID = new Long(request.getParameter("licenseID"));
                SDResourceBundle bnd = new SDResourceBundle(request);
                if (request.getParameter("site") != null) {
                    siteId = new Long(request.getParameter("site"));
                }
                if (request.getParameter("swId") != null) {
                    // serverSWProduct must accompany swId, since both are parsed here. A server
                    // software product is refused with a localized message before the license
                    // option is looked at.
                    if (new SoftwareUtil().isServerSoftware(new Long(request.getParameter("swId")), new Long(request.getParameter("serverSWProduct")))) {
                        PrintWriter out = response.getWriter();
                        out.print("<data>" + bnd.getString("sdp.software.CALDetails.ServerSoftware.notAllowed.search") + "</data>");
                        out.close();
                        return;
                    }
                    swId = new Long(request.getParameter("swId"));
                    if (request.getParameter("licenseOption") != null && swId != null) {
                        Long licenseOption = new Long(request.getParameter("licenseOption"));
                        // The option is matched by its stored English name, so the exact text Per
                        // Seat - User decides which list is returned.
                        if ("Per Seat - User".equals(new SoftwareUtil().getLicenseOptionName(licenseOption))) {
                            dObj = new SoftwareUtil().getUnLicensedUsers(swId, deptId, siteId, licenseID, request.getParameter("searchText"));
                        } else {
                            dObj = new SoftwareUtil().getUnLicensedInstallations(swId, deptId, siteId, licenseID, request.getParameter("searchText"));
                        }
                    } else if (swId != null) {
                        dObj = new SoftwareUtil().getUnLicensedInstallations(swId, deptId, siteId, licenseID, request.getParameter("searchText"));
                    }
                } else if (request.getParameter("compId") != null) {
                    swId = new SoftwareUtil().getSoftwareId(new Long(request.getParameter("compId")));
                    if (swId != null) {
                        dObj = new SoftwareUtil().getUnLicensedInstallations(swId, deptId, siteId, licenseID, request.getParameter("searchText"));
                    }
                }
                if (dObj != null && !dObj.isEmpty()) {
                    response.setContentType("text/xml");
                    response.setCharacterEncoding("UTF-8");
                    if (dObj.containsTable("AaaUser") || dObj.containsTable("Resources")) {
                        Do2XmlConverter.transform(dObj, response.getOutputStream(), "data", true, null, false, "UTF-8");
                        return;
                    } else {
                        PrintWriter out = response.getWriter();
                        out.print("<data>" + bnd.getString("sdp.inventory.addNewSWLicense.filter.nodatafoundmsg") + "</data>");
                        out.close();
                        return;
                    }
                } else {
                    PrintWriter out = response.getWriter();
                    out.print("<data>" + bnd.getString("sdp.inventory.addNewSWLicense.filter.nodatafoundmsg") + "</data>");
                    out.close();
                    return;
                }
            } else if ("fetchVendorCurrency".equals(action)) {
                // Prints the vendor's currency JSON. A null result prints the text null.
                JSONObject currencyDetails = new CurrencyUtil().getVendorCurrencyInfo(new Long(request.getParameter("vendorId")));
                response.setContentType("application/json");
                response.setCharacterEncoding("UTF-8");
                PrintWriter out = response.getWriter();
                out.print(currencyDetails);
                out.close();
                return;
            } else if ("fetchBaseCurrency".equals(action)) {
                // Prints the base currency JSON, the same object post_login_props reads for its
                // base_currency block.
                JSONObject baseCurrencyJson = new CurrencyUtil().getBaseCurrencyJson();
                response.setContentType("application/json");
                response.setCharacterEncoding("UTF-8");
                PrintWriter out = response.getWriter();
                out.print(baseCurrencyJson);
                out.close();
                return;
            } else if ("add_new_vendor".equals(action)) {
                // Only for users with the AddingNewVendor permission; others fall through to the
                // tail with value null and are redirected. On success, the new SDOrganization
                // row's id and its XML-encoded name are returned inside <result> with status 200.
                if (ServiceDeskUtil.getSDAuthorizationUtil().isUserPermitted(request, "AddingNewVendor")) {
                    response.setContentType("text/xml");
                    response.setCharacterEncoding("UTF-8");
                    PrintWriter out = response.getWriter();
                    out.print("<result>");
                    try {
                        String vendor = request.getParameter("vendorName");
                        String vendorCurrencyID = request.getParameter("vendorCurrency");
                        // With currencyDiv set to otherCurrencyDiv, the chosen currency is first
                        // added as a frequent currency with the posted symbol and exchange rate. A
                        // failure here lands in the catch below, so the vendor is not created.
                        if ("otherCurrencyDiv".equals(request.getParameter("currencyDiv"))) {
                            new CurrencyUtil().addNewFrequentCurrency(Long.valueOf(vendorCurrencyID), request.getParameter("currencySymbol"), Double.valueOf(request.getParameter("currencyExchangeRate")));
                        }
                        String door = request.getParameter("doorNo");
                        String street = request.getParameter("street");
                        String landmark = request.getParameter("landMark");
                        String city = request.getParameter("city");
                        String pcode = request.getParameter("postalCode");
                        String state = request.getParameter("state");
                        String country = request.getParameter("country");
                        String contactPerson = request.getParameter("contactPerson");
                        String phone = request.getParameter("phone");
                        String fax = request.getParameter("fax");
                        String emailId = request.getParameter("email");
                        VendorDefForm vendorForm = new VendorDefForm();
                        // Each address and contact field is copied only when the parameter is
                        // present; the description is always set to an empty string.
                        if (vendor != null) {
                            vendorForm.setOrganizationName(vendor);
                        }
                        if (vendorCurrencyID != null) {
                            vendorForm.setVendorCurrency(vendorCurrencyID);
                        }
                        if (door != null) {
                            vendorForm.setDoorNumber(door);
                        }
                        if (street != null) {
                            vendorForm.setStreet(street);
                        }
                        if (landmark != null) {
                            vendorForm.setLandmark(landmark);
                        }
                        if (city != null) {
                            vendorForm.setCity(city);
                        }
                        if (pcode != null) {
                            vendorForm.setPostalCode(pcode);
                        }
                        if (state != null) {
                            vendorForm.setState(state);
                        }
                        if (country != null) {
                            vendorForm.setCountry(country);
                        }
                        if (emailId != null) {
                            vendorForm.setOrganizationEmail(emailId);
                        }
                        if (phone != null) {
                            vendorForm.setOrganizationPhone(phone);
                        }
                        if (fax != null) {
                            vendorForm.setOrganizationFax(fax);
                        }
                        if (contactPerson != null) {
                            vendorForm.setContactPerson(contactPerson);
                        }
                        vendorForm.setOrganizationDesc("");
                        DataObject vendorObj = VendorUtil.getInstance().addVendorInfo(vendorForm);
                        if (vendorObj.containsTable("SDOrganization")) {
                            Row orgRow = vendorObj.getFirstRow("SDOrganization");
                            out.print("<status>200</status>");
                            out.print("<org_id>" + orgRow.get("ORG_ID") + "</org_id>");
                            value = (String) orgRow.get("NAME");
                            value = XSSEncoder.getInstance().encodeXML(value);
                            out.print("<org_name>" + value + "</org_name>");
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        String message = ex.getMessage();
                        SDResourceBundle bnd = new SDResourceBundle(request);
                        // Only an exception whose message contains this insert phrase is reported
                        // with the vendor-exists text. Anything else gets the generic error; both
                        // use status 500.
                        if (message != null && message.indexOf("Exception occured while inserting rows") >= 0) {
                            message = bnd.getString("sdp.purchase.newvendor.exists");
                        } else {
                            message = bnd.getString("sdp.purchase.newvendor.errmsg");
                        }
                        out.print("<status>500</status>");
                        out.print("<error>" + message + "</error>");
                    }
                    out.print("</result>");
                    out.close();
                    return;
                }
            } else if ("get_swtype_details".equals(action)) {
                // Software type details by id string, written as XML even when empty.
                String sttypeid = request.getParameter("swtypeid");
                DataObject data = new SoftwareInfoUtil().getSwTypeDetails(sttypeid);
                response.setContentType("text/xml");
                response.setCharacterEncoding("UTF-8");
                Do2XmlConverter.transform(data, response.getOutputStream(), "data", true);
                return;
            } else if ("get_swcategory_details".equals(action)) {
                // Software category details by id string, written the same way as the type details
                // above.
                String swcategoryid = request.getParameter("swcategoryid");
                DataObject data = new SoftwareInfoUtil().getSWCategoryDetails(swcategoryid);
                response.setContentType("text/xml");
                response.setCharacterEncoding("UTF-8");
                Do2XmlConverter.transform(data, response.getOutputStream(), "data", true);
                return;
            } else if ("loadOUsTree".equals(action)) {
                // Reads the stored server name, login name and password for the domain and starts
                // an OU import with them. Each value starts as an empty string and is filled from
                // its row when the DataObject has it. The text startOUImport returns goes out
                // through the tail.
                response.setContentType("text/html");
                response.setCharacterEncoding("UTF-8");
                String domainName = request.getParameter("domainName");
                boolean isRefresh = Boolean.valueOf(request.getParameter("isRefresh"));
                String objectType = request.getParameter("objectType");
                String serverName = "";
                String userName = "";
                String userPassword = "";
                DataObject dObject = AssetUtil.getInstance().getDomainInfo(domainName);
                if (!dObject.isEmpty()) {
                    if (dObject.containsTable("SDActiveDirectoryInfo")) {
                        Row row = dObject.getFirstRow("SDActiveDirectoryInfo");
                        serverName = (String) row.get("SERVER_NAME");

                    }
                    if (dObject.containsTable("PasswordInfo")) {
                        Row row = dObject.getFirstRow("DomainLoginInfo");
                        userName = (String) row.get("DOMAINLOGINNAME");

                    }
                    if (dObject.containsTable("PasswordInfo")) {
                        Row row = dObject.getFirstRow("PasswordInfo");
                        userPassword = (String) row.get("DOMAINPASSWORD");

                    }
                }
                OUImporter ouImporter = new OUImporter(domainName, serverName, userName, userPassword, objectType, isRefresh);
                value = ouImporter.startOUImport();
            } else if (action.equalsIgnoreCase("hideAgentUpgradeMsg")) {
                response.setContentType("text/xml");
                response.setCharacterEncoding("UTF-8");
                PrintWriter out = response.getWriter();
                try {
                    AssetUtil.getInstance().hideAgentUpgradeMsgForCurrentUser();
                    out.print("success");
                } catch (Exception e) {
                    e.printStackTrace();
                    out.print("Failure : " + e.getMessage());
                }
                out.close();
                return;
            } else if (action.equalsIgnoreCase("hideAgenthttpsModeMsg")) {
                response.setContentType("text/xml");
                response.setCharacterEncoding("UTF-8");
                PrintWriter out = response.getWriter();
                try {
                    AssetUtil.getInstance().hideAgenthttpsMsgForCurrentUser();
                    out.print("success");
                } catch (Exception e) {
                    e.printStackTrace();
                    out.print("Failure : " + e.getMessage());
                }
                out.close();
                return;
            } else if (action != null && action.trim().equals("searchTech")) {
                // Technician autocomplete. search falls back to techName, and getMatchingUsers
                // with isForTech true adds the PortalUsers/PortalTechnicians joins and criteria.
                logger.log(Level.FINE, " Action : searchTech ");
                if (search == null || search.equals("")) {
                    String techName = request.getParameter("techName");
                    search = techName;
                }
                logger.log(Level.INFO, " Search for {0} ", search);
                response.setContentType("text/xml");
                response.setCharacterEncoding("UTF-8");
                value = getMatchingUsers(search, true, false);
                if (value != null && value.equals("<ul><li></li></ul>")) {
                    value = "<ul><li>" + XSSEncoder.getInstance().encodeHTML(search) + "</li></ul>";
                }
            } else if (action != null && action.trim().equals("get_allCITypes")) {
                logger.log(Level.FINE, " Action : get_allCITypes ");
                response.setContentType("text/xml");
                response.setCharacterEncoding("UTF-8");
                // Passes a criterion on TYPENAME Base Element to getAllCITypesDO and writes the
                // result as XML.
                Criteria baseEleCr = new Criteria(Column.getColumn("CIType", "TYPENAME"), "Base Element", 1);
                DataObject data = CMDBUtil.getInstance().getAllCITypesDO(baseEleCr);
                Do2XmlConverter.transform(data, response.getOutputStream(), "data", true);
                return;
            } else if (action != null && action.trim().equals("get_associated_deptsite_users")) {
                // Under restricted access, only departments of the logged-in user's sites are
                // listed, and that site map also supplies the site names. Otherwise sites is null
                // and setDepartmentWithSites loads every site name itself. Nothing is written when
                // no department comes back.
                logger.log(Level.FINE, " Action : get_associated_deptsite_users ");
                response.setContentType("text/xml");
                response.setCharacterEncoding("UTF-8");
                Object[] sites = null;
                Map keyMap = null;
                if (ServiceDeskUtil.getInstance().isRestrictedAccess()) {
                    keyMap = AssetUtil.getInstance().getUserSites(ServiceDeskUtil.getInstance().getLoggedInUserID(request));
                    sites = keyMap.keySet().toArray();
                }
                DataObject data = AssetUtil.getInstance().getSiteDeptList(sites);
                logger.log(Level.INFO, ": data dept {0} {1}", new Object[]{data, sites});
                if (!data.isEmpty()) {
                    setDepartmentWithSites(data, keyMap, response);
                }
                return;
            } else if (action != null && action.trim().equals("get_associated_region_users")) {
                // The logged-in user's regions as XML. An empty result writes nothing.
                logger.log(Level.FINE, " Action : get_associated_region_users ");
                response.setContentType("text/xml");
                response.setCharacterEncoding("UTF-8");
                DataObject data = AssetUtil.getInstance().getUserRegionsAsDo(ServiceDeskUtil.getInstance().getLoggedInUserID(request));
                logger.log(Level.INFO, ": Data Region{0}", new Object[]{data});
                if (!data.isEmpty()) {
                    Do2XmlConverter.transform(data, response.getOutputStream(), "data", true);
                }
                return;
            } else if (action != null && action.trim().equals("get_associated_sites_users")) {
                // The logged-in user's sites for the Assets module as XML, written even when
                // empty.
                logger.log(Level.FINE, " Action : get_associated_sites_users ");
                response.setContentType("text/xml");
                response.setCharacterEncoding("UTF-8");
                DataObject data = ServiceDeskUtil.getInstance().getUserSitesAsDo(ServiceDeskUtil.getInstance().getLoggedInUserID(request), "Assets");
                Do2XmlConverter.transform(data, response.getOutputStream(), "data", true);
                return;
            } else if (action != null && action.trim().equals("getWOListViewCount")) {
                // Turns the list query stored in the session under WOLISTVIEW_COUNT_QUERY into a
                // count query and prints the count as plain text. The session object itself is
                // changed, so any later reader of that attribute sees the count form.
                String countValue = "false";
                HttpSession httpsession = request.getSession();
                SelectQuery countSql = (SelectQuery) httpsession.getAttribute("WOLISTVIEW_COUNT_QUERY");
                logger.log(Level.INFO, "countSql : " + countSql);
                List tableList = countSql.getTableList();
                Column countCol = null;
                // The count column comes from the first table that is WORKORDER (counting
                // wo.WORKORDERID) or AaaUserContactInfo (counting AaaUser.USER_ID).
                for (int i = 0; i < tableList.size(); i++) {
                    Table sqlTable = (Table) tableList.get(i);
                    if (sqlTable.getTableName().equalsIgnoreCase("WORKORDER")) {
                        countCol = new Column("wo", "WORKORDERID").count();
                        break;
                    } else if (sqlTable.getTableName().equalsIgnoreCase("AaaUserContactInfo")) {
                        countCol = Column.getColumn("AaaUser", "USER_ID").count();
                        break;
                    }
                }

                List selectColumns = countSql.getSelectColumns();
                // Removal runs from the last index down, so the remaining indexes stay valid while
                // columns are dropped. Select, sort and group-by columns are all cleared before
                // the count becomes the only select column.
                for (int i = selectColumns.size() - 1; i >= 0; i--) {
                    countSql.removeSelectColumn(i);
                }
                List sortColumns = countSql.getSortColumns();
                for (int i = sortColumns.size() - 1; i >= 0; i--) {
                    countSql.removeSortColumn(i);
                }
                List groupByColumns = countSql.getGroupByColumns();
                for (int i = groupByColumns.size() - 1; i >= 0; i--) {
                    countSql.removeGroupByColumn(i);
                }
                countCol.setColumnAlias("Count");
                countSql.addSelectColumn(countCol);
                countSql.setRange(new Range(1, 0));
                logger.log(Level.INFO, "countSql : " + RelationalAPI.getInstance().getSelectSQL(countSql));
                // getTableModel runs the query through the CustomViewManager, and cell 0,0 holds
                // the count. A null model leaves the count at 0.
                CVTableModel model = this.getTableModel(countSql);
                Integer totalCount = 0;
                if (model != null) {
                    totalCount = (Integer) model.getValueAt(0, 0);
                }
                countValue = Integer.toString(totalCount);
                logger.log(Level.INFO, "getWOListViewCount : " + countValue);
                response.setCharacterEncoding("UTF-8");
                response.setContentType("text/plain");
                PrintWriter out = response.getWriter();
                out.print(countValue);
                out.close();
                return;
            } else if (action != null && action.trim().equals("getDefaultReportQuery")) {
                // Returns the SQL text DefaultReports builds for the report id and date range, as
                // plain text.
                String reportID = request.getParameter("reportID");
                DefaultReports reportObject = new DefaultReports();
                String fromDate = request.getParameter("fromDate");
                String toDate = request.getParameter("toDate");
                String sqlString = reportObject.processReportRequest(reportID, fromDate, toDate);
                response.setCharacterEncoding("UTF-8");
                response.setContentType("text/plain");
                PrintWriter out = response.getWriter();
                out.print(sqlString);
                out.close();
                return;
            } else if (action != null && action.trim().equals("fetchWSNameForServiceTag")) {
                // Looks up the workstation name for a service tag through POUtil and prints it; a
                // null result prints null.
                response.setContentType("text/plain");
                response.setCharacterEncoding("UTF-8");
                PrintWriter out = response.getWriter();
                String scannedWSName = new POUtil().fetchValidWsNameForServiceTag(request.getParameter("ser_Tag"));
                out.print(scannedWSName);
                out.close();
                return;
            } else if (action != null && action.trim().equals("fetchSerTagForScanWS")) {
                // Reverse lookup: the service tag recorded for a scanned workstation name.
                response.setContentType("text/plain");
                response.setCharacterEncoding("UTF-8");
                PrintWriter out = response.getWriter();
                String ser_Tag = new POUtil().getSerTagForWSName(request.getParameter("scan_wsName"));
                out.print(ser_Tag);
                out.close();
                return;
            } else if (action != null && action.trim().equals("serTagCheckForReceive")) {
                // Prints the duplicate service tags in Vector.toString form, such as [A1, B2], or
                // an empty body when there are none.
                response.setContentType("text/plain");
                response.setCharacterEncoding("UTF-8");
                PrintWriter out = response.getWriter();
                String str = "";
                Vector duplicateSerTags = new POUtil().getAllDuplicateSerTags(request.getParameter("serTags"));
                if (duplicateSerTags.size() > 0) {
                    str = duplicateSerTags.toString();
                }
                out.print(str);
                out.close();
                return;
            } else if (action != null && action.trim().equals("checkInactiveServices")) {
                // The list's toString is stripped of every whitespace character and of the
                // brackets. [Mail Relay, Backup] becomes MailRelay,Backup, so spaces inside names
                // are removed too.
                response.setContentType("text/plain");
                response.setCharacterEncoding("UTF-8");
                PrintWriter out = response.getWriter();
                String str = "";
                ArrayList<String> inactiveServicesName = VendorServicesUtil.getInstance().getAllInActiveServices((String[]) request.getParameterValues("serviceNames"));
                if (inactiveServicesName != null && inactiveServicesName.size() > 0) {
                    str = inactiveServicesName.toString().replaceAll("[\\s\\[\\]]", "");
                }
                out.print(str);
                out.close();
                return;
            } else if (action != null && action.trim().equals("checkUnManagedSoftware")) {
                // Same output format as checkInactiveServices, for software names not marked as
                // managed by PurchaseRequestRepository.
                response.setContentType("text/plain");
                response.setCharacterEncoding("UTF-8");
                PrintWriter out = response.getWriter();
                String str = "";
                ArrayList<String> unManagedSoftwareName = new PurchaseRequestRepository().getUnManagedSoftware((String[]) request.getParameterValues("softwareNames"));
                if (unManagedSoftwareName != null && unManagedSoftwareName.size() > 0) {
                    str = unManagedSoftwareName.toString().replaceAll("[\\s\\[\\]]", "");
                }
                out.print(str);
                out.close();
                return;
            } else if (action != null && action.trim().equals("deleteWidgetFromDashboard")) {
                // Deletes a widget by widget and report id. The body is Success, or the exception
                // message, which is printed as null when the exception has none.
                Long reportID = Long.valueOf(request.getParameter("reportId"));
                Long widgetId = Long.valueOf(request.getParameter("widgetId"));
                String msg = "Success";
                try {
                    WidgetUtil.getInstance().deleteWidget(widgetId, reportID);
                } catch (Exception ex) {
                    msg = ex.getMessage();
                    ex.printStackTrace();
                }
                response.setCharacterEncoding("UTF-8");
                response.setContentType("text/plain");
                PrintWriter out = response.getWriter();
                out.print(msg);
                out.close();
                return;
            } else if (action != null && action.trim().equals("check_if_attachment_path_exists")) {
                // Answers JSON text, sent with a text/xml content type, with two flags; value goes
                // out through the tail. pathAccessible also needs the path to exist and a
                // checkForPresence folder to be creatable inside it. That folder is deleted again
                // right away.
                String attachmentPath = request.getParameter("attchPath");
                File attachmentPathFile = new File(attachmentPath);
                boolean isValidPath = false;
                String defaultAttachmentPath = ServiceDeskUtil.getInstance().getServerHomeDir();
                String newCanonicalPath = attachmentPathFile.getCanonicalPath().toLowerCase() + File.separator;
                String serverCanonicalPath = new File(defaultAttachmentPath).getCanonicalPath().toLowerCase() + File.separator;
                String attachPattern = "^(?!.*\\.\\.).*$";//Server will always relative to the home dir of the server,  ".." should not be allowed
                // The canonical paths are lower-cased and end in a separator. With home /opt/sd,
                // both /opt/sd itself and /data/att pass, while /opt/sd/files fails because its
                // canonical form starts with the home prefix.
                if (SecurityUtil.matchPattern(attachmentPath, attachPattern) && (newCanonicalPath.equals(serverCanonicalPath) || (!(newCanonicalPath.indexOf(serverCanonicalPath) == 0)))) {
                    isValidPath = true;
                }
                String testFile = "checkForPresence";
                Boolean pathAccessible = false;
                File checkIfPresent = null;
                try {
                    checkIfPresent = new File(attachmentPath + File.separator + testFile);
                    // mkdirs returns false when the folder already exists or cannot be made, so a
                    // leftover checkForPresence folder makes the check report false.
                    if (isValidPath && attachmentPathFile.exists() && checkIfPresent.mkdirs()) {
                        checkIfPresent.delete();
                        pathAccessible = true;
                    } else {
                        pathAccessible = false;
                    }
                } catch (Exception e) {
                    pathAccessible = false;
                }
                response.setContentType("text/xml");
                response.setCharacterEncoding("UTF-8");
                value = "{\"status\":" + pathAccessible + ",\"isValidPath\":" + isValidPath + "}";//No I18N
            } else if ("hideReportInfoPanel".equals(action)) {
                // Sets the Hide_Report_Info_Panel preference to true unless it already is. value
                // is not assigned here, so the tail answers with the redirect.
                String isInfoPanelHidden = ServiceDeskUtil.getInstance().getUserPreference(request, "Hide_Report_Info_Panel");//No I18N
                if (!"true".equals(isInfoPanelHidden)) {
                    ServiceDeskUtil.getInstance().setUserPreference(request, "Hide_Report_Info_Panel", "true");//No I18N
                }
            } else if ("saveAD".equals(action)) {
                // Saves the full-sync schedule and, only if that returns status Success, the
                // delta-sync schedule. Both results are merged into one JSON. A failed
                // validateInput, or any exception, gives status Failure with a localized message.
                JSONObject FulljsonResponse = new JSONObject();
                JSONObject DeljsonResponse = new JSONObject();
                JSONObject mergedJSON = new JSONObject();
                if (ADUtil.getInstance().validateInput("saveAD", request)) {//No i18N
                    try {
                        String scheduleStr = request.getParameter("schedule");
                        Boolean schedule = Boolean.parseBoolean(scheduleStr);
                        String dateStr = null;
                        Long date = null;
                        String startdate = null;
                        // scheduleDays and scheduleDate are read only when schedule is exactly the
                        // string true. Otherwise both stay null for the full-sync save.
                        if ("true".equals(scheduleStr)) {
                            dateStr = request.getParameter("scheduleDays");
                            date = Long.parseLong(dateStr);
                            startdate = request.getParameter("scheduleDate");
                        }
                        FulljsonResponse = ADUtil.getInstance().updateSchedule(schedule, date, startdate, request, "ADFullUserSyncTemplate", "ADFullUserSyncSchedule");
                        if (FulljsonResponse.has("status") && FulljsonResponse.get("status").equals("Success")) {//No I18N
                            // The delta save reuses the same on/off flag but passes no day count
                            // or start date.
                            DeljsonResponse = ADUtil.getInstance().updateSchedule(schedule, null, null, request, "ADDeltaUserSyncTemplate", "ADDeltaUserSyncSchedule");
                        }
                        // mergedJSON starts as a copy of the full-sync keys. The delta keys are
                        // then written over it, so a key present in both ends with the delta
                        // value.
                        mergedJSON = new JSONObject(FulljsonResponse, JSONObject.getNames(FulljsonResponse));
                        // DeljsonResponse is still the empty object when the full save did not
                        // report Success, so only the full-sync keys are returned.
                        if (!DeljsonResponse.isEmpty()) {
                            for (String key : JSONObject.getNames(DeljsonResponse)) {
                                mergedJSON.put(key, DeljsonResponse.get(key));
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        mergedJSON.put("status", "Failure");//No i18N
                        mergedJSON.put("message", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.adschedule.save.failure"));
                    }
                } else {
                    mergedJSON.put("status", "Failure");//No i18N
                    mergedJSON.put("message", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.common.param.missing"));
                }
                response.setContentType("application/json");
                PrintWriter out = response.getWriter();
                out.print(mergedJSON);
                out.close();
                return;
            } else if ("userDeleteSettings".equals(action)) {
                // Validated like saveAD, then passes the delete-sync flag, the delete option and
                // the delete schedule to ADUtil. Any exception becomes a Failure JSON with the
                // delete-settings message.
                JSONObject jsonResponse = new JSONObject();
                if (ADUtil.getInstance().validateInput("userDeleteSettings", request)) {
                    try {
                        String deleteSyncStr = request.getParameter("deleteSync");
                        Boolean deleteSync = Boolean.parseBoolean(deleteSyncStr);
                        String deleteOption = request.getParameter("deleteOption");
                        String delSchedule = request.getParameter("delSchedule");
                        String delScheduleDays = request.getParameter("delScheduleDays");
                        String delScheduleDate = request.getParameter("delScheduleDate");
                        jsonResponse = ADUtil.getInstance().updateDeleteUserSettings(deleteSync, deleteOption, request,
                                Boolean.parseBoolean(delSchedule), delScheduleDays, delScheduleDate);
                    } catch (Exception e) {
                        e.printStackTrace();
                        jsonResponse.put("status", "Failure");//No i18N
                        jsonResponse.put("message", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.addelete.save.failure"));
                    }
                } else {
                    jsonResponse.put("status", "Failure");//No i18N
                    jsonResponse.put("message", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.common.param.missing"));
                }
                response.setContentType("application/json");
                PrintWriter out = response.getWriter();
                out.print(jsonResponse);
                out.close();
                return;
            } else if ("saveLdapSchedule".equals(action)) {
                // Passes the schedule flag, days and date to ADUtil as strings. A failure gives a
                // Failure JSON with the same delete-settings message used by userDeleteSettings.
                JSONObject jsonResponse = new JSONObject();
                response.setCharacterEncoding("UTF-8");
                try {
                    String ldapSchedule = request.getParameter("ldapSchedule");
                    String ldapScheduleDays = request.getParameter("ldapScheduleDays");
                    String ldapScheduleDate = request.getParameter("ldapScheduleDate");
                    jsonResponse = ADUtil.getInstance().updateLdapSchedule(request, Boolean.parseBoolean(ldapSchedule), ldapScheduleDays, ldapScheduleDate);
                } catch (Exception e) {
                    e.printStackTrace();
                    jsonResponse.put("status", "Failure");//No i18N
                    jsonResponse.put("message", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.addelete.save.failure"));
                }
                response.setContentType("application/json");
                PrintWriter out = response.getWriter();
                out.print(jsonResponse);
                out.close();
                return;
            } else if ("disable_ADScheduleUpdateBanner".equals(action)) {
                // Sets SHOW_BANNER to false in the AD config. Failures are only logged, and no
                // body is written either way.
                try {
                    ADUtil.getInstance().updateADConfig("SHOW_BANNER", "false"); //No i18N
                } catch (Exception e) {
                    logger.log(Level.INFO, "Exception occured while disabling schedule banner");
                    e.printStackTrace();
                }
                return;
            } else if ("saveSSO".equals(action)) {
                // ADUtil reads the SSO fields from the request itself. This branch only turns
                // failures into a Failure JSON with the SSO message.
                JSONObject jsonResponse = new JSONObject();
                response.setContentType("application/json");//No I18N
                response.setCharacterEncoding("UTF-8");//No I18N
                try {
                    jsonResponse = ADUtil.getInstance().saveSSO(request);
                } catch (Exception e) {
                    e.printStackTrace();
                    jsonResponse.put("status", "Failure");//No i18N
                    jsonResponse.put("message", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.adsso.save.failure"));
                }
                PrintWriter out = response.getWriter();
                out.print(jsonResponse);
                out.close();
                return;
            } else if ("resetPwd".equals(action)) {
                // After validateInput, ADUtil.resetPassword fills in and returns the JSON object
                // passed to it.
                JSONObject jsonResponse = new JSONObject();
                response.setContentType("application/json");//No I18N
                response.setCharacterEncoding("UTF-8");//No I18N
                if (ADUtil.getInstance().validateInput("resetPwd", request)) {//No i18N
                    try {
                        jsonResponse = ADUtil.getInstance().resetPassword(request, jsonResponse);
                    } catch (Exception e) {
                        e.printStackTrace();
                        jsonResponse.put("status", "Failure");//No i18N
                        jsonResponse.put("message", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.adsso.resetpwd.save.failure"));
                    }
                } else {
                    jsonResponse.put("status", "Failure");//No i18N
                    jsonResponse.put("message", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.common.param.missing"));
                }
                PrintWriter out = response.getWriter();
                out.print(jsonResponse);
                out.close();
                return;
            } else if ("searchDept".equals(action.trim()) && hasPermission(request)) {
                if ((search == null) || ("".equals(search))) {
                    search = request.getParameter("deptName");
                }
                response.setContentType("text/xml");
                response.setCharacterEncoding("UTF-8");
                value = getMatchingDepartments(search);
                if (value != null && value.equals("<ul></ul>")) {
                    value = "<ul><li>" + XSSEncoder.getInstance().encodeHTML(search) + "</li></ul>";
                }
            } else if (action.equalsIgnoreCase("hidePortUsedMsg")) {
                // Stores true under the preference name held in WebRemoteUtil.wrPortUsed.
                response.setContentType("text/xml");
                response.setCharacterEncoding("UTF-8");
                PrintWriter out = response.getWriter();
                try {
                    ServiceDeskUtil.getInstance().setUserPreference(request, WebRemoteUtil.wrPortUsed, "true");
                    out.print("success");
                } catch (Exception e) {
                    e.printStackTrace();
                    out.print("Failure : " + e.getMessage());
                }
                out.close();
                return;
            } else if ("laPassSettings".equals(action)) {
                // ServiceDeskUtil reads and applies the local auth password settings from the
                // request and returns the JSON printed here.
                JSONObject jsonResponse = new JSONObject();
                response.setContentType("application/json");//No I18N
                response.setCharacterEncoding("UTF-8");//No I18N
                jsonResponse = ServiceDeskUtil.getInstance().getUpdateLocalAuthPass(request);
                PrintWriter out = response.getWriter();
                out.print(jsonResponse);
                out.close();
                return;
            } else if ("reconcile".equals(action)) {
                // Merges two assets given as CI ids; the CI ids are mapped to resource ids before
                // AssetUtil.reconcile. On failure the exception message is looked up as a bundle
                // key and returned with status 500 inside <result>.
                response.setContentType("text/xml");
                response.setCharacterEncoding("UTF-8");
                PrintWriter pout = response.getWriter();
                String r1 = request.getParameter("resource1");
                String r2 = request.getParameter("resource2");
                String assetType = request.getParameter("assetType");
                SDResourceBundle bnd = new SDResourceBundle(request);
                try {
                    if (ServiceDeskUtil.getInstance().isRestrictedAccess()) {
                        Boolean isUserAllowedToViewAsset1 = CMDBUtil.getInstance().isUserAllowedForCI(ServiceDeskUtil.getInstance().getUserId(), new Long(r1));
                        Boolean isUserAllowedToViewAsset2 = CMDBUtil.getInstance().isUserAllowedForCI(ServiceDeskUtil.getInstance().getUserId(), new Long(r2));
                        // The non-short-circuit & evaluates both permission results. The exception
                        // text user.permission.reconcile.site is later used as a bundle key for
                        // the error message.
                        if (!(isUserAllowedToViewAsset1 & isUserAllowedToViewAsset2)) {
                            throw new Exception("user.permission.reconcile.site");
                        }
                    }
                    Long resource1 = CMDBUtil.getInstance().getResourceID(Long.parseLong(r1));
                    Long resource2 = CMDBUtil.getInstance().getResourceID(Long.parseLong(r2));
                    AssetUtil.getInstance().reconcile(resource1, resource2, assetType);
                } catch (Exception e) {
                    e.printStackTrace();
                    String message = e.getMessage();//No I18N
                    try {
                        // A message that is not a bundle key throws here and is kept unchanged.
                        message = bnd.getString(message);
                    } catch (Exception e1) {

                    }
                    pout.print("<result>");
                    pout.print("<status>500</status>");
                    pout.print("<error>" + message + "</error>");
                    pout.print("</result>");
                    pout.close();
                }
                pout.print("<result>");
                pout.print("<status>200</status>");
                pout.print("<message>" + bnd.getString("ae.po.reconcile.success") + "</message>");
                pout.print("</result>");
                pout.close();
            } else if ("sendAMSRenewalMail".equalsIgnoreCase(action.trim())) {
                // SDAdmin only; others get Not Authorized. Builds an HTML table of license details
                // and mails it with the posted cc list. Type updateAMS asks for the AMS XML file;
                // renewAMS asks for renewal. The body is success, failed, or null when no message
                // id came back or the type was neither.
                response.setContentType("text/plain");
                if (ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin")) {
                    String cause = "-", message = "-", logTitle = "";
                    int type = 0;
                    Wield wield = Wield.getInstance();
                    // The technician and node counts in the table come from the license properties
                    // map under NoOfUsers and NoOfDevices.
                    ConcurrentHashMap users = ServiceDeskUtil.getInstance().getLicenseProperties();
                    Properties licenseDetails = Wield.getInstance().getModuleProperties("LicenseDetails");
                    String licensedetails = "", messageID = null, contentType = "text/html", toAddress = "renewals@vendor.example";
                    String comments = request.getParameter("notes");
                    String emails = request.getParameter("mail");
                    String mailType = request.getParameter("type");
                    licensedetails = "<br><table><tr><th align=\"left\"><b>LicenseID</th><td>:</td><td>" + licenseDetails.getProperty("LicenseID") + "</td></tr>";//No I18N
                    licensedetails += "<tr><th align=\"left\"><b>Name</th><td>:</td><td>" + Wield.getInstance().getUserName() + "</td></tr>";//No I18N
                    licensedetails += "<tr><th align=\"left\"><b>EmailID</th><td>:</td><td>" + licenseDetails.getProperty("PrimaryContact") + "</td></tr>";//No I18N
                    licensedetails += "<tr><th align=\"left\"><b>CompanyName</th><td>:</td><td>" + wield.getCompanyName() + "</td></tr>";//No I18N
                    licensedetails += "<tr><th align=\"left\"><b>Number Of Technicians</th><td>:</td><td>" + users.get("NoOfUsers") + "</td></tr>";//No I18N
                    licensedetails += "<tr><th align=\"left\"><b>Number Of Nodes</th><td>:</td><td>" + users.get("NoOfDevices") + "</td></tr>";//No I18N
                    licensedetails += "<tr><th align=\"left\"><b>Edition</th><td>:</td><td>" + wield.getLicenseTypeString() + "</td></tr>";//No I18N
                    licensedetails += "<tr><th align=\"left\"><b>Add-Ons</th><td>:</td><td>" + LicenseReminderUtil.getInstance().getAddOns() + "</td></tr>";//No I18N
                    licensedetails += "<tr style='vertical-align:top;'><th align=\"left\"><b>Comments</th><td style='vertical-align:top;'>:</td><td style='word-wrap: break-word; width: 40em; vertical-align:top;'>" + comments + "</td></tr></table>";//No I18N
                    if ("updateAMS".equals(mailType)) {
                        String title = "Need AMS as XML for ServiceDeskPlus";//No I18N
                        String description = "<html><head></head><body> Hi, <br><br>&nbsp;&nbsp;&nbsp;&nbsp;&nbsp; We are willing to get AMS as XML file. Consider this email as a request for AMS XML file and provide us the AMS. Mentioned below are our license details.<br>";//No I18N
                        description += licensedetails + "</body></html>";//No I18N
                        try {
                            messageID = NotificationFactory.getInstance().sendMailNotification(toAddress, title, description, emails, contentType);
                            if (messageID != null) {
                                value = "success";
                                type = 2;
                                message = "Request for AMS XML file has been sent successfully.\n";
                            }
                        } catch (ServiceDeskException sde) {
                            logger.log(Level.INFO, "Exception occured while sending mail", new Object[]{sde.getErrorCode(), sde.getMessage()});
                            sde.printStackTrace();
                            value = "failed";
                            type = 1;
                            cause = sde.getLocalizedMessage();
                            message = "Request for AMS XML file has failed to send.\n";
                        } catch (Exception ex) {
                            logger.log(Level.INFO, "Exception occured", ex.getMessage());//No I18N
                            value = "failed";
                            type = 1;
                            cause = ex.getLocalizedMessage();
                            message = "Request for AMS XML file has failed to send.\n";
                        }
                        message += "CC Address : " + emails + ",\nComments : " + comments;
                        logTitle = "Update AMS";//No I18N
                    } else if ("renewAMS".equals(mailType)) {
                        try {
                            String days = String.valueOf(wield.getRemainingDaysForModule("AMS"));
                            String messageContent;
                            // The wording follows the days left. Positive gives is about to expire
                            // in N days, 0 gives expires today, negative gives has expired; 12
                            // yields is about to expire in 12 days.
                            if (Integer.valueOf(days) > 0) {
                                messageContent = "is about to expire in " + days + " days";
                            } else if (Integer.valueOf(days) == 0) {
                                messageContent = "expires today";
                            } else {
                                messageContent = "has expired";
                            }
                            String title = "AMS Renewal for ServiceDesk Plus ";//No I18N
                            String description = "<html><head></head><body> Hi, <br><br>&nbsp;&nbsp;&nbsp;&nbsp;&nbsp; AMS license for our ServiceDesk Plus application " + messageContent + ". We would like to renew the license for the same. Mentioned below are our license details.<br>";//No I18N
                            description += licensedetails + "</body></html>";//No I18N
                            messageID = NotificationFactory.getInstance().sendMailNotification(toAddress, title, description, emails, contentType);
                            if (messageID != null) {
                                value = "success";
                                type = 2;
                                message = "AMS License Renewal Request has been sent successfully.\n";
                            }
                        } catch (ServiceDeskException sde) {
                            logger.log(Level.INFO, "Exception occured while sending mail", new Object[]{sde.getErrorCode(), sde.getMessage()});
                            sde.printStackTrace();
                            value = "failed";
                            type = 1;
                            cause = sde.getLocalizedMessage();
                            message = "AMS License Renewal Request has failed to send.\n";
                        } catch (Exception ex) {
                            logger.log(Level.INFO, "Exception occured", ex.getMessage());//No I18N
                            value = "failed";
                            type = 1;
                            cause = ex.getLocalizedMessage();
                            message = "AMS License Renewal Request has failed to send.\n";
                        }
                        message += "CC Address : " + emails + ",\nComments : " + comments;
                        logTitle = "AMS Renewal";//No I18N
                    }
                    // Runs for both mail types and also for an unknown type, which logs an empty
                    // title and the message -. The log type is 2 after a sent mail, 1 after an
                    // exception, and 0 when neither happened.
                    ServiceDeskUtil.getInstance().populateSystemLog(logTitle, "-", message, cause, type, 4);
                } else {
                    value = "Not Authorized";
                }
                PrintWriter out = response.getWriter();
                out.print(value);
                out.close();
                return;
            } else if ("hideAMSUpdateBand".equals(action.trim())) {
                // SDAdmin sets AMSUpdateBand under LicenseReminder to false. A failed update
                // leaves value null, which prints as null.
                response.setContentType("text/plain");
                if (ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin")) {
                    try {
                        GlobalConfigUtil.getInstance().addOrUpdateGlobalConfig("AMSUpdateBand", "LicenseReminder", "false");
                        value = "success";
                    } catch (Exception ex) {
                        logger.log(Level.INFO, "Exception occurs while updating AMSUpdateBand parameter in DB");
                        ex.printStackTrace();
                    }
                } else {
                    value = "Not Authorized";
                }
                PrintWriter out = response.getWriter();
                out.print(value);
                out.close();
                return;
            } else if ("getPrivacySettings".equals(action)) {
                // Wraps the GDPR status as {GDPR:{GDPR_COMPLIANCE_ENABLED:...}} and sends it
                // through the tail.
                JSONObject jsonResponse = new JSONObject();
                JSONObject gdprObj = new JSONObject();
                gdprObj.put("GDPR_COMPLIANCE_ENABLED", PIIUtil.getInstance().getGDPRStatus_User());
                jsonResponse.put("GDPR", gdprObj);
                value = jsonResponse.toString();
            } else if ("getFileProtectionSettings".equals(action)) {
                // Same GDPR wrapper holding the protection flag, parsed from PIIUtil's string, and
                // the common protect password as PIIUtil returns it.
                JSONObject jsonResponse = new JSONObject();
                JSONObject gdprObj = new JSONObject();
                gdprObj.put("FILE_PROTECTION_ENABLED", Boolean.parseBoolean(PIIUtil.getInstance().isFileProtectionRequired()));
                gdprObj.put("FILE_PROTECTION_PASSWORD", PIIUtil.getInstance().getCommonFileProtectPassword());
                jsonResponse.put("GDPR", gdprObj);
                value = jsonResponse.toString();
            } else if ("updatePrivacySettings".equals(action)) {
                // Expects PrivacySettings shaped {PRIVACYSETTINGS:{GDPR:{...}}}. A missing level
                // throws before the try and ends in the outer catch with no body. A failed update
                // answers {STATUS:false}.
                JSONObject statusObj = new JSONObject();
                String privacySettings = request.getParameter("PrivacySettings");
                JSONObject privacyObj = new JSONObject(privacySettings);
                privacyObj = privacyObj.getJSONObject("PRIVACYSETTINGS");
                JSONObject gdprObj = privacyObj.getJSONObject("GDPR");
                try {
                    statusObj.put("STATUS", PIIUtil.getInstance().updateGDPRSettings(gdprObj));
                } catch (Exception e) {
                    statusObj.put("STATUS", false);
                }
                value = statusObj.toString();
            } else if ("updateFileProtectionSettings".equals(action)) {
                // FILE_PROTECTION_PASSWORD arrives RSA-encrypted and is replaced in the object by
                // its decrypted text before the whole object is saved. The body is {status:
                // success} or {status: failure}.
                String filePrtoectSettings = request.getParameter("FileProtectionSettings");
                JSONObject fileProtect = new JSONObject(filePrtoectSettings);
                fileProtect.put("FILE_PROTECTION_PASSWORD", com.calvodex.servicedesk.security.SecurityUtil.getInstance().decryptDataWithRSA(fileProtect.getString("FILE_PROTECTION_PASSWORD")));
                boolean fileProtectStatus;
                try {
                    PIIUtil.getInstance().saveFileProtectData(fileProtect);
                    fileProtectStatus = true;
                } catch (Exception e) {
                    fileProtectStatus = false;
                    logger.log(Level.SEVERE, "Exception while updating file protection settings");
                    e.printStackTrace();
                }
                JSONObject responseObj = new JSONObject();
                if (fileProtectStatus) {
                    responseObj.put("status", "success");
                } else {
                    responseObj.put("status", "failure");
                }
                response.setContentType("application/json");
                response.setCharacterEncoding("UTF-8");
                PrintWriter out = response.getWriter();
                out.write(responseObj.toString());
                out.close();
            } else if (action != null && action.trim().equals("fetchProductWithDoubleValue")) {
                // Passes the requestIds values to POUtil and prints its message as plain text.
                response.setContentType("text/plain");
                response.setCharacterEncoding("UTF-8");
                PrintWriter out = response.getWriter();
                String message = new POUtil().fetchProductWithDoubleValue(request.getParameterValues("requestIds"));
                out.print(message);
                out.close();
                return;
            } else if (action != null && action.trim().equals("add_new_product")) {
                // componentName and componentType are required. Without them the answer is status
                // 500 with the mandatory-value message under the key mesage. Otherwise the JSON
                // returned by CommonAssetUtil.addNewProduct is printed as it is.
                logger.log(Level.INFO, " Action : add_new_product ");
                response.setContentType("application/json");
                response.setCharacterEncoding("UTF-8");
                PrintWriter out = response.getWriter();
                JSONObject jsonResponse = new JSONObject();
                if (request.getParameter("componentName") != null && request.getParameter("componentType") != null) {
                    String componentManufacturer = null;
                    Long componentTypeId = Long.valueOf(request.getParameter("componentType"));
                    if (request.getParameter("manufacturer") != null && request.getParameter("manufacturer") != "") {
                        componentManufacturer = request.getParameter("manufacturer");
                    }
                    jsonResponse = CommonAssetUtil.getInstance().addNewProduct(request.getParameter("componentName"), componentTypeId, componentManufacturer);
                    out.print(jsonResponse.toString());
                    out.close();
                    return;
                } else {
                    jsonResponse.put("status", "500");//No i18N
                    SDResourceBundle bnd = new SDResourceBundle(request);
                    jsonResponse.put("mesage", bnd.getString("ae.addproduct.mandatoryvalue.message"));
                    out.print(jsonResponse.toString());
                    out.close();
                    return;
                }
            } else if ("update_globalconfig".equals(action)) {
                // SDAdmin only; others get the operation-auth error text through the tail. A
                // missing input_data leaves value null and leads to the redirect.
                boolean isSDAdmin = ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin");
                if (isSDAdmin) {
                    String data = request.getParameter("input_data");
                    if (data != null) {
                        JSONObject inputObj = new JSONObject(data);
                        try {
                            // input_data holds {global_config:[{category, parameter, value},
                            // ...]}. Entries missing any of the three keys are skipped. One
                            // failure reports failure for the whole batch, while entries updated
                            // before it stay updated.
                            JSONArray globalConfigArray = inputObj.getJSONArray("global_config");
                            int len = globalConfigArray.length();
                            for (int i = 0; i < len; i++) {
                                JSONObject globalConfigObj = globalConfigArray.getJSONObject(i);
                                if (globalConfigObj.has("category") && globalConfigObj.has("parameter") && globalConfigObj.has("value")) {
                                    Criteria crit1 = new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"), globalConfigObj.get("category").toString(), 0);
                                    Criteria crit2 = new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), globalConfigObj.get("parameter").toString(), 0);
                                    Criteria criteria = crit1.and(crit2);
                                    // The cached GlobalConfig only decides whether the
                                    // category/parameter pair exists, so no new parameters are
                                    // created. The update itself goes to the database through
                                    // ResourcesUtil.
                                    DataObject globaConfigDO = ServiceDeskUtil.getInstance().getGlobalConfigCache();
                                    Row globalConfigRow = globaConfigDO.getRow("GlobalConfig", criteria);
                                    if (globalConfigRow != null) {
                                        UpdateQueryImpl updateSql = new UpdateQueryImpl("GlobalConfig");
                                        updateSql.setCriteria(criteria);
                                        updateSql.setUpdateColumn("PARAMVALUE", globalConfigObj.get("value").toString());
                                        ResourcesUtil.getInstance().update(updateSql);
                                    }
                                }
                            }
                            value = "success";
                        } catch (Exception e) {
                            e.printStackTrace();
                            value = "failure";
                        }
                    }
                } else {
                    SDResourceBundle bnd = new SDResourceBundle(request);
                    value = bnd.getString("sdp.common.operation.autherror");
                }
            } else if ("convertExcelToJson".equals(action)) {
                response.setContentType("application/json");
                response.setCharacterEncoding("UTF-8");
                // Takes the first file from the request attribute MULTIPART_FORM_REQUEST and
                // returns its sheets as {sheets:[...]}. With no upload or no file the response is
                // empty.
                List<UploadedFileItem> uploadedFiles = (ArrayList) request.getAttribute("MULTIPART_FORM_REQUEST");
                if (uploadedFiles != null) {
                    UploadedFileItem uploadedItem = uploadedFiles.get(0);//No I18N    
                    File excelFile = uploadedItem.getUploadedFile();
                    if (excelFile != null) {
                        JSONArray sheetsJSON = XLSParser.parseXLSToJSON(excelFile);
                        JSONObject toRet = new JSONObject().put("sheets", sheetsJSON);//No I18N
                        PrintWriter out = response.getWriter();
                        out.print(toRet);
                        return;
                    }
                }
                return;
            } else if ("hideSLANonProcessedMsg".equalsIgnoreCase(action)) {
                // Stores true under the preference hideSLANonProcessedMsg for the current user.
                response.setContentType("text/xml");
                response.setCharacterEncoding("UTF-8");
                PrintWriter out = response.getWriter();
                try {
                    ServiceDeskUtil.getInstance().setUserPreference(request, "hideSLANonProcessedMsg", "true");
                    out.print("success");
                } catch (Exception e) {
                    e.printStackTrace();
                    out.print("Failure : " + e.getMessage());
                }
                out.close();
                return;
            } else if ("hideSLAEscMigrationMsg".equalsIgnoreCase(action)) {
                // Stores true under the preference hideSLAEscMigrationMsg for the current user.
                response.setContentType("text/xml");
                response.setCharacterEncoding("UTF-8");
                PrintWriter out = response.getWriter();
                try {
                    ServiceDeskUtil.getInstance().setUserPreference(request, "hideSLAEscMigrationMsg", "true");
                    out.print("success");
                } catch (Exception e) {
                    e.printStackTrace();
                    out.print("Failure : " + e.getMessage());
                }
                out.close();
                return;
            } else if ("savePrimary".equals(action)) {
                // Saves the primary replication server's address, user name and password. Allowed
                // only for POST, only for an org admin or SDAdmin, and only with the Fos module or
                // an asset build; each refusal is a plain-text message. Success and failure are
                // both written to the system log.
                logger.log(Level.INFO, "inside save primary");
                response.setContentType("text/plain");
                PrintWriter out = response.getWriter();
                try {
                    if ("POST".equals(request.getMethod())) {
                        if (!MDHSettings.getInstance().isOrganizationAdmin() && !ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin")) {
                            logger.log(Level.INFO, "Not SDOrgAdmin login savePrimary");
                            value = "Unauthorized access - Only SDOrgAdmin can access";
                        } else if (!ServiceDeskUtil.getInstance().isModuleEnabled("Fos") && !ServiceDeskUtil.getInstance().isAssetBuild()) {
                            logger.log(Level.INFO, "No FOS license");
                            value = "Unauthorized access - Apply FOS License";
                        } else {
                            String uNameMaster = request.getParameter("unMaster");
                            String pwdMaster = request.getParameter("pwdMaster");
                            String ipMaster = request.getParameter("ipMaster");
                            boolean showMsg = false;
                            // If both fields contain a double quote, the password message is the
                            // one returned, because it is assigned last.
                            if ((uNameMaster != null) && (uNameMaster.contains("\""))) {
                                value = "Username should not contain the character (\") since it is vulnerable.";
                                showMsg = true;
                            }
                            if ((pwdMaster != null) && (pwdMaster.contains("\""))) {
                                value = "Password should not contain the character (\") since it is vulnerable.";
                                showMsg = true;
                            }
                            if (showMsg) {
                                out.print(value);
                                out.close();
                                return;
                            }
                            DataObject fosDO = ServiceDeskUtil.getInstance().getFosReplDetails();
                            Criteria primary = new Criteria(Column.getColumn("FOSReplicationDetails", "SERVER"), "primary", 0);
                            Row fosRow = fosDO.getRow("FOSReplicationDetails", primary);
                            // An existing primary row is updated, keeping its old address when
                            // ipMaster is missing. Otherwise a new row is inserted with SERVER
                            // primary.
                            if (fosRow != null) {
                                if (ipMaster != null) {
                                    fosRow.set("INTERNETPROTOCOL", ipMaster);
                                }
                                fosRow.set("USERNAME", uNameMaster);
                                fosRow.set("PASSWORD", pwdMaster);
                                fosDO.updateRow(fosRow);
                                ResourcesUtil.getInstance().update(fosDO);
                            } else {
                                DataObject fosDO1 = ResourcesUtil.getInstance().constructDataObject();
                                fosRow = new Row("FOSReplicationDetails");
                                fosRow.set("INTERNETPROTOCOL", ipMaster);
                                fosRow.set("SERVER", "primary");
                                fosRow.set("USERNAME", uNameMaster);
                                fosRow.set("PASSWORD", pwdMaster);
                                fosDO1.addRow(fosRow);
                                ResourcesUtil.getInstance().add(fosDO1);
                            }
                            value = "Success";
                            ServiceDeskUtil.getInstance().populateSystemLog("Fail Over Service", "FOS Replication", "Machine 1 details updated", "", 2, 4);
                        }
                    } else {
                        logger.log(Level.INFO, "Not a POST operation in savePrimary");
                        value = "Unauthorized access - Only POST method access";
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    value = "Failure";
                    String cause = e.getLocalizedMessage();
                    ServiceDeskUtil.getInstance().populateSystemLog("Fail Over Service", "FOS Replication", "Error updating Machine 1 details", cause, 1, 4);
                }
                out.print(value);
                out.close();
                return;
            } else if ("saveSecondary".equals(action)) {
                // Same as savePrimary for the secondary row, read from unSlave, pwdSlave and
                // ipSlave. The double-quote check runs only when a user name or password was sent.
                logger.log(Level.INFO, "inside save secondary");
                response.setContentType("text/plain");
                PrintWriter out = response.getWriter();
                try {
                    if ("POST".equals(request.getMethod())) {
                        if (!MDHSettings.getInstance().isOrganizationAdmin() && !ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin")) {
                            logger.log(Level.INFO, "Not SDAOrgdmin login saveSecondary");
                            value = "Unauthorized access - Only SDOrgAdmin can access";
                        } else if (!ServiceDeskUtil.getInstance().isModuleEnabled("Fos") && !ServiceDeskUtil.getInstance().isAssetBuild()) {
                            logger.log(Level.INFO, "No FOS license");
                            value = "Unauthorized access - Apply FOS License";
                        } else {
                            String uNameMaster = request.getParameter("unSlave");
                            String pwdMaster = request.getParameter("pwdSlave");
                            String ipMaster = request.getParameter("ipSlave");
                            if ((uNameMaster != null) || (pwdMaster != null)) {
                                boolean showMsg = false;
                                if ((uNameMaster != null) && uNameMaster.contains("\"")) {
                                    value = "Username should not contain the character (\") since it is vulnerable.";
                                    showMsg = true;
                                }
                                if ((pwdMaster != null) && pwdMaster.contains("\"")) {
                                    value = "Password should not contain the character (\") since it is vulnerable.";
                                    showMsg = true;
                                }
                                if (showMsg) {
                                    out.print(value);
                                    out.close();
                                    return;
                                }
                            }
                            DataObject fosDO = ServiceDeskUtil.getInstance().getFosReplDetails();
                            Criteria primary = new Criteria(Column.getColumn("FOSReplicationDetails", "SERVER"), "secondary", 0);
                            Row fosRow = fosDO.getRow("FOSReplicationDetails", primary);
                            if (fosRow != null) {
                                if (ipMaster != null) {
                                    fosRow.set("INTERNETPROTOCOL", ipMaster);
                                }
                                fosRow.set("USERNAME", uNameMaster);
                                fosRow.set("PASSWORD", pwdMaster);
                                fosDO.updateRow(fosRow);
                                ResourcesUtil.getInstance().update(fosDO);
                            } else {
                                DataObject fosDO1 = ResourcesUtil.getInstance().constructDataObject();
                                fosRow = new Row("FOSReplicationDetails");
                                fosRow.set("INTERNETPROTOCOL", ipMaster);
                                fosRow.set("SERVER", "secondary");
                                fosRow.set("USERNAME", uNameMaster);
                                fosRow.set("PASSWORD", pwdMaster);
                                fosDO1.addRow(fosRow);
                                ResourcesUtil.getInstance().add(fosDO1);
                            }
                            value = "Success";
                            ServiceDeskUtil.getInstance().populateSystemLog("Fail Over Service", "FOS Replication", "Machine 2 details updated", "", 2, 4);
                        }
                    } else {
                        logger.log(Level.INFO, "Not a POST operation in saveSecondary");
                        value = "Unauthorized access - Only POST method access";
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    value = "Failure";
                    String cause = e.getLocalizedMessage();
                    ServiceDeskUtil.getInstance().populateSystemLog("Fail Over Service", "FOS Replication", "Error updating Machine 2 details", cause, 1, 4);
                }
                out.print(value);
                out.close();
                return;
            } else if ("getAvailMDHLicense".equals(action)) {
                // Org admins and SDAdmin get the available license JSON; others fall through to
                // the redirect.
                if (MDHSettings.getInstance().isOrganizationAdmin() || ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin")) {
                    JSONObject jsonResponse = ServiceDeskUtil.getInstance().getAvailableLicense();
                    response.setContentType("application/json");
                    response.setCharacterEncoding("UTF-8");
                    PrintWriter out = response.getWriter();
                    out.print(jsonResponse);
                    out.close();
                    return;
                }
            } else if ("getLicenseDetails".equals(action)) {
                // helpdeskID is optional and parsed when present. The license key and helpdesk id
                // go to ServiceDeskUtil.getLicenseDetails.
                if (MDHSettings.getInstance().isOrganizationAdmin() || ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin")) {
                    String licenseKey = request.getParameter("license_key");
                    String portalID = request.getParameter("helpdeskID");
                    Long helpdeskID = null;
                    if (portalID != null) {
                        helpdeskID = Long.parseLong(request.getParameter("helpdeskID"));
                    }
                    JSONObject jsonResponse = ServiceDeskUtil.getInstance().getLicenseDetails(licenseKey, helpdeskID);
                    response.setContentType("application/json");
                    response.setCharacterEncoding("UTF-8");
                    PrintWriter out = response.getWriter();
                    out.print(jsonResponse);
                    out.close();
                    return;
                }
            } else if ("updatePwdPolicy".equals(action)) {
                response.setContentType("application/json");
                response.setCharacterEncoding("UTF-8");

                // input_data is the policy JSON; SecuritySettingsUtil applies it and returns the
                // JSON printed here.
                JSONObject pwd_Policy = new JSONObject(request.getParameter("input_data"));
                SecuritySettingsUtil securitySettingsUtil = new SecuritySettingsUtil();
                JSONObject jsonResponse = securitySettingsUtil.getUpdatePasswordPolicy(pwd_Policy);
                PrintWriter out = response.getWriter();
                out.print(jsonResponse);
                out.close();
                return;
            } else if ("hideDCContentMsg".equals(action)) {
                // Sets SHOW_HEADER_SUCCESS to false. The writer is opened and closed, so the
                // response ends with an empty body.
                PrintWriter out = response.getWriter();
                try {
                    DCBundlingUtil.getInstance().setDCParameter("SHOW_HEADER_SUCCESS", "false");
                } catch (Exception e) {
                    e.printStackTrace();
                }
                out.close();
                return;
            } else if ("closeDCHeaderMsg".equals(action)) {
                try {
                    // The preference name comes straight from the operation parameter and is set
                    // to false; no body is written.
                    String operation = request.getParameter("operation");
                    ServiceDeskUtil.getInstance().setUserPreference(request, operation, "false");
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return;
            } else if ("saveThemes".equals(action)) {
                // Applies the posted color JSON only when MDHSettings allows helpdesk DB
                // operations. Otherwise value stays null and the tail redirects.
                if (MDHSettings.getInstance().canAllowHelpdeskDBOperations()) {
                    response.setCharacterEncoding("UTF-8");
                    JSONObject colors = new JSONObject(request.getParameter("input_data"));
                    value = CSSUtil.getInstance().applyCustomizedCssSettings(colors);
                }
            } else if ("updateWidgetFilter".equals(action)) {
                // Saves the widget preference, then answers an empty JSON object through the tail.
                updateWidgetFilter(request);
                value = new JSONObject().toString();
            } else if ("updateHeaderImage".equals(action)) {
                // The {success, message} JSON from updateHeaderImage goes out through the tail.
                value = updateHeaderImage(request).toString();
            } else if ("deleteCI".equals(action)) {
                // Deletes CIs listed as a JSON array in ids; a missing or empty ids parameter
                // skips everything and reaches the tail's redirect. handleSoftwareDeleteInCIHis
                // and the In Store moves run before the DC step, so a DC failure leaves them done
                // while the CIs are kept. On success the answer is 202 with status_code 2000.
                JSONObject responseObj = null;//No I18N
                String ciIdStr = request.getParameter("ids");
                String[] ciIds = null;
                if ((ciIdStr != null) && !ciIdStr.equals("")) {
                    JSONArray ciIdArray = new JSONArray(ciIdStr);
                    ciIds = new String[ciIdArray.length()];
                    try {
                        if ((null != ciIdArray) && (ciIdArray.length() > 0)) {
                            String ciidStr = null;
                            ArrayList<String> correctedList = new ArrayList();
                            Long userId = ServiceDeskUtil.getInstance().getLoggedInUserID(request);
                            // Under restricted access, a user without SDAdmin keeps only the CIs
                            // CMDBUtil allows; refused ids are dropped without failing the
                            // request. Without restriction, or for SDAdmin, every id is kept.
                            for (int i = 0; i < ciIdArray.length(); i++) {
                                ciidStr = ciIdArray.optString(i);
                                // A non-numeric id throws NumberFormatException, which the generic
                                // handler below reports as a delete failure with status 400.
                                Long ciid = Long.parseLong(ciidStr);
                                if (ServiceDeskUtil.getInstance().isRestrictedAccess()) {
                                    if (!ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin")) {
                                        if (CMDBUtil.getInstance().isUserAllowedForCI(ServiceDeskUtil.getInstance().getLoggedInUserID(request), ciid)) {
                                            correctedList.add(ciidStr);
                                        }
                                    } else {
                                        correctedList.add(ciidStr);
                                    }
                                } else {
                                    correctedList.add(ciidStr);
                                }
                            }
                            String[] arr = (String[]) correctedList.toArray(new String[correctedList.size()]);
                            ciIds = arr;
                        }
                        if (ciIds != null) {
                            CMDBUtil.getInstance().handleSoftwareDeleteInCIHis(ciIds);
                        }
                        ArrayList associatedResourcesIds = new ArrayList();
                        AssetUtil assetUtilObj = AssetUtil.getInstance();
                        ArrayList<Long> resIdsInDC = new ArrayList();
                        // Associated resources are gathered across all assets before any state
                        // change. Each asset's id in the DC Agent app is recorded when it has one.
                        for (int i = 0; i < ciIds.length; i++) {
                            Long assetId = new Long(ciIds[i]);
                            associatedResourcesIds.addAll(assetUtilObj.getAssociatedResources(CMDBUtil.getInstance().getResourceID(assetId)));
                            Long resId = CMDBUtil.getInstance().getResourceID(assetId);
                            Long dcResId = NodeDiscovery.getInstance().getOtherAppIdForAsset(resId, "DC Agent");
                            if (dcResId != null) {
                                resIdsInDC.add(dcResId);
                            }
                        }
                        Long inStoreStateId = CommonAssetUtil.getInstance().getAssetStateId("In Store");
                        // Every associated resource moves to the In Store state under the current
                        // user, with a fixed history message.
                        for (int i = 0; i < associatedResourcesIds.size(); i++) {
                            Long rId = (Long) associatedResourcesIds.get(i);
                            assetUtilObj.handleState(rId, inStoreStateId, ServiceDeskUtil.getInstance().getUserId(), true, "After deleting main asset the associated resources are moved to In Store state.");
                        }
                        try {
                            // DC cleanup runs only when at least one asset has a DC Agent id. It
                            // then requires the DC side to be deployed and configured, or fails
                            // with a DCAPIException.
                            if (resIdsInDC.size() > 0) {
                                DCAPIChannel apiChannel = new DCAPIChannel();
                                if (!DCBundlingUtil.getInstance().isDCDeployed()) {
                                    throw new DCAPIException("Cannot Delete Asset as Desktop Central is not deployed.", null);
                                }
                                if (!DCBundlingUtil.getInstance().isDCConfigured()) {
                                    throw new DCAPIException("Cannot Delete Asset as Desktop Central is unreachable.", null);
                                }
                                try {
                                    String apiKey = apiChannel.getAPIKeyOfDCForUser();
                                    ArrayList resultlist = new ArrayList();
                                    JSONObject resp = apiChannel.deleteWorkstationinDC(resIdsInDC, apiKey);
                                    if (resp != null) {
                                        // A false workstationStatus.status is reported as a DC
                                        // delete failure. retainedComputerIDs are DC ids mapped
                                        // back to CI ids and put on the scan-exclude list for the
                                        // current user.
                                        if (!resp.getJSONObject("workstationStatus").getBoolean("status")) {
                                            throw new DCAPIException("Failed to delete the asset in desktop central", null);
                                        } else {
                                            JSONArray retainedComputerIDs = resp.getJSONObject("workstationStatus").getJSONArray("retainedComputerIDs");
                                            Iterator<Object> idIter = retainedComputerIDs.iterator();
                                            ArrayList<java.lang.String> excludeListFromDC = new ArrayList<java.lang.String>();
                                            while (idIter.hasNext()) {
                                                Long dcId = Long.parseLong((String) idIter.next());
                                                Long sdpciid = NodeDiscovery.getInstance().getCIIDForOtherAppId(dcId, "DC Agent");
                                                excludeListFromDC.add(sdpciid.toString());
                                            }
                                            String[] holder = new String[excludeListFromDC.size()];
                                            Long currentLoginId = ServiceDeskUtil.getInstance().getUserId();
                                            DiscoveryUtil.getInstance().handleAddScanExclude(excludeListFromDC.toArray(holder), currentLoginId);
                                            logger.log(Level.SEVERE, "Asset deleted in DC. proceeding to delete in SDP");
                                        }

                                    }
                                } catch (DCAPIException dce) {
                                    dce.printStackTrace();
                                    // This one message is passed through unchanged to the
                                    // response; every other DC error is replaced by the generic
                                    // failure text.
                                    if ("Requested user is not present in DesktopCentral".equals(dce.getMessage())) {
                                        throw dce;
                                    }
                                    throw new DCAPIException("Failed to delete the asset in desktop central", null);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    throw new DCAPIException("Failed to delete the asset in desktop central", null);
                                }

                            } else {
                                logger.log(Level.INFO, "No DC workstations ,proceeding to normal delete");
                            }

                        } catch (DCAPIException dce) {
                            // A DC failure answers 400 with status_code 4001 and returns before
                            // CMDBUtil.deleteCI runs.
                            responseObj = new JSONObject().put("response_status", new JSONObject().put("status_code", "4001").put("status", "Failed").put("message", dce.getMessage()));//No I18N
                            response.setStatus(HttpServletResponse.SC_BAD_REQUEST);//No I18N
                            response.setContentType("application/json");//No I18N
                            PrintWriter out = response.getWriter();
                            out.print(responseObj);
                            out.close();
                            dce.printStackTrace();
                            return;
                        }
                        CMDBUtil.getInstance().deleteCI(ciIds);
                        response.setStatus(HttpServletResponse.SC_ACCEPTED);//No I18N
                        responseObj = new JSONObject().put("response_status", new JSONObject().put("status_code", "2000").put("status", "success"));//No I18N
                    } catch (DataAccessException dae) {
                        String msg = null;
                        // A data-access failure with a message reports it as 4001 JSON. Without a
                        // message responseObj stays null, so the body is the text null, still with
                        // status 400.
                        if (dae.getMessage() != null) {
                            msg = dae.getMessage();
                            responseObj = new JSONObject().put("response_status", new JSONObject().put("status_code", "4001").put("status", "Failed").put("message", msg));//No I18N
                        }
                        response.setStatus(HttpServletResponse.SC_BAD_REQUEST);//No I18N
                        dae.printStackTrace();
                    } catch (Exception innerE) {
                        // Other failures use the inventory delete-error text, switched to the ae
                        // bundle key on asset builds.
                        String message = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.inventory.assetListAction.deletException");
                        if (ServiceDeskUtil.getInstance().isAssetBuild()) {
                            message = ResourcesUtil.getInstance().getResourceBundle(request).getString("ae.inventory.assetListAction.deletException");
                        }

                        responseObj = new JSONObject().put("response_status", new JSONObject().put("status_code", "4001").put("status", "Failed").put("message", message));//No I18N
                        response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
                        innerE.printStackTrace();
                    }

                    response.setContentType("application/json");
                    PrintWriter out = response.getWriter();
                    out.print(responseObj);
                    out.close();
                    return;
                }
            }
            // Shared tail for branches that only set value. A non-null value is printed as it is;
            // a null value redirects to AuthError.jsp with the invalid-param key.
            logger.log(Level.FINE, " Search Result :: {0}", value);

            PrintWriter out = response.getWriter();
            if (value != null) {
                out.print(value);
            } else {
                SDResourceBundle bnd = new SDResourceBundle(request);
                response.sendRedirect("/jsp/AuthError.jsp?ErrorMsg=sdp.admin.invalidparam");
            }
            out.close();
            return;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return;
    }

    /**
     * Scans a raw query string for a pair whose text starts with the given name and returns its
     * URL-decoded value; the last match wins. Matching is by prefix, so reqName also matches
     * reqNameX. A pair without a value after = is skipped, and for a=b=c only b is used. A
     * decoding error is logged and the value found so far, or null, is returned.
     */
    protected String getFromParam(String param, String value) {
        String retValue = null;
        try {
            if (param != null) {
                String[] params = param.split("&");
                if (params != null) {
                    for (int i = 0; i < params.length; i++) {
                        if (params[i].startsWith(value)) {
                            String[] split = params[i].split("=");
                            if ((split != null) && (split.length >= 2)) {
                                retValue = URLDecoder.decode(split[1], "UTF-8");
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            logger.log(Level.SEVERE, "Exception while trying to parse parameter values");
        }
        return retValue;
    }

    /**
     * GET counterpart of doPost with its own action chain. Unlike doPost it does not reload
     * credentials first. Some branches write and return; others set value and continue through
     * later independent if blocks (search-based actions, isQGroupMailExists, the file and export
     * chain, getZRIntegrationStatus, readExcelFile). The final tail then prints value or
     * redirects.
     */
    public void doGet(HttpServletRequest request, HttpServletResponse response) {
        try {
            String action = request.getParameter("action");
            request.getQueryString();
            String search = request.getParameter("search");
            String value = null;
            response.setCharacterEncoding("UTF-8");
            if (action != null && action.equals("GetHeaderDetails")) {
                // The writer is taken before the content type is set, so the charset chosen at the
                // top applies. The header JSON comes from HeaderUtil for this request.
                PrintWriter out = response.getWriter();
                JSONObject headerDetails = HeaderUtil.getInstance().getHeaderJSON(request);
                response.setContentType("application/json");
                out.print(headerDetails);
                out.close();
                return;
            } else if (action != null && action.equals("GetRecentItems")) {
                PrintWriter out = response.getWriter();
                JSONArray recentItems = HeaderUtil.getInstance().getRecentItems(request);
                response.setContentType("application/json");
                out.print(recentItems);
                out.close();
                return;
            }else if("calculateSoftwareCompliance".equals(action)){
            	// value is set only when the scheduled run is active. Otherwise, with softwareId
            	// values, the four compliance steps run synchronously, ending with site compliance
            	// for siteCount 1, and value stays null so the tail redirects. Unlike the POST
            	// version, the static progress counter is not touched.
            	if(ComplianceCalculationUtil.getInstance().isScheduleComplianceRunning()){
            		value = "compliance_running";
            	}else{
		            String[] tempSoftwareIds = request.getParameterValues("softwareId");
		            Long[] softwareIds = null;
		            if(tempSoftwareIds != null && tempSoftwareIds.length > 0){
		            	int i=0;
		            	softwareIds = new Long[tempSoftwareIds.length];
		            	for (String tempSoftwareId : tempSoftwareIds) {
							softwareIds[i++] = Long.parseLong(tempSoftwareId);
						}
		            	CalculateCompliance compliance = new CalculateCompliance();
		            	compliance.updateAllocatedDetails(softwareIds);
		                compliance.applySuiteScanRule(softwareIds);
			            compliance.updateOverallSoftwareCompliance(softwareIds);
			            compliance.updateSoftwareComplianceForSite(softwareIds, 1);
		            }
            	}
            } else if (action != null && action.trim().equals("searchUser") && hasPermission(request)) {
                // Same selection as the POST searchUser branch: last reqName when search is empty,
                // site-scoped list for purchaseOrder or siteBased, full list otherwise.
                logger.log(Level.FINE, " Action : searchUser ");
                String requestFrom = request.getParameter("requestFrom");
                String siteBasedSearch = request.getParameter("siteBased");
                if (search == null || search.equals("")) {
                    String reqName[] = request.getParameterValues("reqName");
                    search = reqName[reqName.length - 1];
                }
                response.setContentType("text/xml");
                response.setCharacterEncoding("UTF-8");
                if((requestFrom != null && "purchaseOrder".equals(requestFrom)) || (siteBasedSearch != null && "true".equals(siteBasedSearch))) {
                	value = getAllMatchingUsers(search,request);
                } else {
                	value = getMatchingUsers(search, false, false, requestFrom);
                }
                if (value != null && value.equals("<ul><li></li></ul>")) {
                    value = "<ul><li>" + XSSEncoder.getInstance().encodeHTML(search) + "</li></ul>";
                }
            } else if (action != null && action.trim().equals("usertimezoneoffset")) {
                // Returns the zone's offset in milliseconds at the given epoch-millisecond
                // instant, so daylight saving applies for that date. A missing zone uses the
                // server default. Europe/Berlin gives 7200000 at a July instant and 3600000 in
                // January; an unknown id falls back to GMT per TimeZone.getTimeZone, giving 0.
                response.setContentType("text/plain");
                response.setCharacterEncoding("UTF-8");
                String usertimezone = request.getParameter("user_timezone");
                String selecteddate = request.getParameter("selected_date");
                long l_selecteddate = Long.parseLong(selecteddate);
                if (usertimezone == null) {
                    TimeZone defaultTime = TimeZone.getDefault();
                    usertimezone = defaultTime.getID();
                }
                TimeZone stm = TimeZone.getTimeZone(usertimezone);
                GregorianCalendar gC = new GregorianCalendar(stm);
                gC.setTime(new Date(l_selecteddate));
                long offset_value = stm.getOffset(gC.getTimeInMillis());
                logger.log(Level.FINE, "usertimezoneOffsetvalue" + offset_value);
                value = String.valueOf(offset_value);
            }
            // Runs after the chain above for any action and needs a non-blank search. Only the
            // actions checked inside it (checkUser, isUserExists, getUserDetails, getReportData,
            // getTicketData) change value here.
            if (search != null && !search.trim().equals("")) {
                // On non-asset builds answers a small JSON text with USER_PRESENT and, when the
                // user exists, IN_SITE. When absent, ADD_REQUESTER is true only outside MDH setups
                // for users with the CreateRequester role. Asset builds get plain true or false.
                if (action != null && action.trim().equals("checkUser")) {
                    Long userID = ServiceDeskUtil.getInstance().getUserID(search);
                    search = JSUtil.getEscapedString(search);
                    if (!ServiceDeskUtil.getInstance().isAssetBuild()) {
                        StringBuffer result = new StringBuffer("{ ");
                        if (userID != null) {
                            result.append("\"USER_PRESENT\": \"true\"");
                            String requestFrom = request.getParameter("requestFrom");
                            // IN_SITE is true for Change and Problem callers and for
                            // non-technicians. For a technician it is true only if the name
                            // appears in the autocomplete query.
                            if (requestFrom != null && ("Change".equalsIgnoreCase(requestFrom) || "Problem".equalsIgnoreCase(requestFrom))) {
                                result.append(", \"IN_SITE\": \"true\"");
                            } else if ("Technician".equals(ServiceDeskUtil.getInstance().getUserType())) {
                                // The technician check reuses the autocomplete query, so the site
                                // and requester-only filters that limit suggestions also decide
                                // IN_SITE.
                                SelectQuery sq = getMatchingUsersSQL(search, false, requestFrom);
                                DataObject reqDO = DataAccessUtil.getInstance().get(sq);
                                if (reqDO.containsTable("AaaUser")) {
                                    result.append(", \"IN_SITE\": \"true\"");
                                } else {
                                    result.append(", \"IN_SITE\": \"false\"");
                                }
                            } else {
                                result.append(", \"IN_SITE\": \"true\"");
                            }
                        } else {
                        	result.append("\"USER_PRESENT\": \"false\"");
                            result.append(", \"ADD_REQUESTER\": \"" +(!MDHSettings.getInstance().isMDHSetup() && ServiceDeskUtil.getInstance().isUserContainsRole("CreateRequester"))+ "\"");
                        }
                        result.append(" }");
                        value = result.toString();
                    } else {
                        if (userID != null) {
                            value = "true";
                        } else {
                            value = "false";
                        }
                    }
                } else if (action != null && action.trim().equals("isUserExists")) {
                    // Technicians on non-asset builds only; everyone else leaves value null and
                    // gets the redirect. IN_SITE reflects whether the technician-scoped user query
                    // returned an AaaUser row, whose id then becomes USER_ID.
                    String uName = null;
                    String searchUserid = request.getParameter("searchUserid");
                    if (searchUserid != null && !"".equals(searchUserid)) {
                        uName = ServiceDeskUtil.getInstance().getUserName(new Long(searchUserid));
                        uName = JSUtil.getEscapedString(uName);
                    }
                    search = JSUtil.getEscapedString(search);
                    if (!ServiceDeskUtil.getInstance().isAssetBuild() && "Technician".equals(ServiceDeskUtil.getInstance().getUserType())) {
                        JSONObject jsonUserObj = new JSONObject();
                        // When searchUserid names a user whose escaped name equals the escaped
                        // search, that exact id is checked. Otherwise the name is resolved with
                        // getUserID and the first matching row supplies USER_ID.
                        if (uName != null && uName.equals(search)) {
                            jsonUserObj.put("USER_PRESENT", true);
                            SelectQuery sq = getMatchingUsersSQL(search, true);
                            Criteria cr = sq.getCriteria();
                            if (cr != null) {
                                // The id condition is added on top of the query's existing
                                // criteria, so only that one user can match.
                                cr = cr.and(Column.getColumn("AaaUser", "USER_ID"), searchUserid, 0);
                                sq.setCriteria(cr);
                            }
                            DataObject reqDO = DataAccessUtil.getInstance().get(sq);
                            if (reqDO.containsTable("AaaUser")) {
                                Row reqRow = reqDO.getFirstRow("AaaUser");
                                Long Userid = (Long) reqRow.get("USER_ID");
                                jsonUserObj.put("IN_SITE", true);
                                jsonUserObj.put("USER_ID", Userid.toString());
                            } else {
                                jsonUserObj.put("IN_SITE", false);
                                jsonUserObj.put("USER_ID", JSONObject.NULL);
                            }
                        } else {
                            Long userID = ServiceDeskUtil.getInstance().getUserID(search);
                            if (userID != null) {
                                jsonUserObj.put("USER_PRESENT", true);
                                SelectQuery sq = getMatchingUsersSQL(search, true);
                                DataObject reqDO = DataAccessUtil.getInstance().get(sq);
                                if (reqDO.containsTable("AaaUser")) {
                                    Row reqRow = reqDO.getFirstRow("AaaUser");
                                    Long Userid = (Long) reqRow.get("USER_ID");
                                    jsonUserObj.put("IN_SITE", true);
                                    jsonUserObj.put("USER_ID", Userid.toString());
                                } else {
                                    jsonUserObj.put("IN_SITE", false);
                                    jsonUserObj.put("USER_ID", JSONObject.NULL);
                                }
                            } else {
                                jsonUserObj.put("USER_PRESENT", false);
                            }
                        }
                        value = jsonUserObj.toString();
                    }
                } else if (action != null && action.trim().equals("getUserDetails")) {
                    // mappedId selects the hidden-div HTML format instead of the brace-wrapped
                    // text. reqId is the user id the caller already has, used to tell apart users
                    // with the same name.
                    String mappedId = request.getParameter("mappedId");
                    String reqId = request.getParameter("reqId");
                    response.setContentType("text/plain");
                    response.setCharacterEncoding("UTF-8");
                    value = getUserDetails(search, mappedId, reqId, false);
                } else if (action != null && action.trim().equals("getReportData")) {
                    // Flattens the drill-down map into key~value& pairs, such as
                    // Mode~{...}&Stat~{...}&, and stores the search in the session as
                    // Flash_MainCrit.
                    response.setContentType("text/xml");
                    response.setCharacterEncoding("UTF-8");
                    String val = "";
                    LinkedHashMap result = getReportData(search);
                    request.getSession().setAttribute("Flash_MainCrit", search);
                    Set set = result.keySet();
                    Iterator itr = set.iterator();
                    while (itr.hasNext()) {
                        Object obj = itr.next();
                        val = val + obj.toString() + "~" + (String) result.get(obj) + "&";
                    }
                    value = val;
                } else if (action != null && action.trim().equals("getTicketData")) {
                    // Requires the ViewReports permission. The parsed ticket list is put on the
                    // request as TICKETS and ViewTickets.jsp renders it.
                    if (ServiceDeskUtil.getSDAuthorizationUtil().isUserPermitted(request, "ViewReports")) {
                        response.setContentType("text/html");
                        response.setCharacterEncoding("UTF-8");
                        String val = "";
                        ArrayList list = getTicketData(search);
                        request.setAttribute("TICKETS", list);
                        javax.servlet.RequestDispatcher dispatch = request.getRequestDispatcher("/reports/flash/ViewTickets.jsp");
                        dispatch.forward(request, response);
                        return;
                    } else {
                        response.sendRedirect("/jsp/AuthError.jsp");
                    }
                }
            }
            // Splits the comma list, dropping spaces around commas, and asks AdminOperationalUtil
            // which addresses are valid for the queue. If any are rejected, EMail_Exists is true
            // and the JSON lists Valid_EMail and the remainder as Invalid_EMail; three addresses
            // with one rejected give two valid and one invalid.
            if (action != null && action.equals("isQGroupMailExists")) {
                response.setContentType("application/json");
                String groupEmailID = request.getParameter("qGroupEmailID");
                String queueID = request.getParameter("queueID");
                ArrayList QGrpMailList = new ArrayList(Arrays.asList(groupEmailID.trim().split("\\s*,\\s*")));
                ArrayList validQGrpMailList = AdminOperationalUtil.getInstance().getValidQGroupEmailIDs(QGrpMailList, queueID);
                JSONObject qGrpMailJSON = new JSONObject();
                // Only the list sizes are compared, so a duplicate address in the input counts
                // separately.
                if (QGrpMailList.size() != validQGrpMailList.size()) {
                    qGrpMailJSON.put("EMail_Exists", true);
                    qGrpMailJSON.put("Valid_EMail", validQGrpMailList);
                    QGrpMailList.removeAll(validQGrpMailList);
                    qGrpMailJSON.put("Invalid_EMail", QGrpMailList);
                } else {
                    qGrpMailJSON.put("EMail_Exists", false);
                }
                PrintWriter out = response.getWriter();
                out.print(qGrpMailJSON);
                out.close();
                return;
            }
            if (action != null && action.trim().equals("getSMSConfigJSON")) {
            	String defautJsonFileName = "sms-integrations.json";
            	String customJsonFileName = "custom-sms-integrations.json";
            	String defaultSmsConf = System.getProperty("user.dir") + File.separator + ".." + File.separator + "conf" + File.separator + defautJsonFileName;
            	JSONObject defaultSmsProvider = CommonUtil.getInstance().readJSONFile(defaultSmsConf);
            	
            	String customSmsConf = System.getProperty("user.dir") + File.separator + ".." + File.separator + "custom" + File.separator + "conf" + File.separator + customJsonFileName;
            	JSONObject customSmsProvider = CommonUtil.getInstance().readJSONFile(customSmsConf);
            	
            	if(defaultSmsProvider == null && customSmsProvider == null) {
            		value = "{}";
            	}
            	else
            	{
            		// With only the custom file, an empty default object holding an empty
            		// configuration array is made first, so the append below has a target.
            		if(defaultSmsProvider == null) {
            			defaultSmsProvider = new JSONObject();
            			JSONArray config = new JSONArray();
            			defaultSmsProvider.put("configuration",config);
            		}
            		try {
            			if(customSmsProvider != null) {
                			JSONArray defaultSmsProviderArray =  defaultSmsProvider.getJSONArray("configuration");
                			if(customSmsProvider.has("configuration")) {
                				JSONArray customSmsProviderArray = customSmsProvider.getJSONArray("configuration");
                				int len = customSmsProviderArray.length();
                				for(int i = 0; i<len; i++)
                				{
                					defaultSmsProviderArray.put(customSmsProviderArray.getJSONObject(i));
                				}
                			}
                			defaultSmsProvider.put("configuration",defaultSmsProviderArray);
                		}
            		}catch(Exception e){
            			e.printStackTrace();
            		}
            		value = defaultSmsProvider.toString();
            	}
            	response.setContentType("application/json");
            } else if (action != null && action.trim().equals("getJSONFromFile")) {
            	// Reads a file from custom/conf only when the text after the first dot is exactly
            	// json, so a.b.json is refused. The content is parsed and re-serialized as compact
            	// JSON; for a refused name, value stays null and the tail redirects.
            	String jsonFileName = request.getParameter("file_name");
                String format = jsonFileName.substring(jsonFileName.indexOf('.')+1);
                if(format.equals("json")) {
                	String filepath = System.getProperty("user.dir") + File.separator + ".." + File.separator + "custom" + File.separator + "conf" + File.separator + jsonFileName;
                	BufferedReader br = new BufferedReader(new FileReader(filepath)); 
                	StringBuilder sb = new StringBuilder();
                	String line = br.readLine();
                	while (line != null) {
                		sb.append(line);
                		line = br.readLine();
                	}
                	String result = sb.toString();
                	JSONObject smsprovider = new JSONObject(result);
                	value = smsprovider.toString();
                	response.setContentType("application/json");
                }
            } else if("exportMickeyList".equals(action)) {
            	// Marks the request with isExportOperation=true, then lets MickeyListViewUtil
            	// write the whole export response for the file type and state.
            	String fileType = request.getParameter("file_type");
            	JSONObject stateData = new JSONObject(request.getParameter("stateData"));
            	request.setAttribute("isExportOperation","true");
            	MickeyListViewUtil.getInstance().export(request,response,fileType,stateData);
            	return;
            } else if("getMickeyListExportInfo".equals(action)) {
            	// The helpdesk is the default one unless the view name contains _HD_. Then the
            	// text after the last underscore is the helpdesk id, so list_HD_12 gives 12. Users
            	// without access to that portal are redirected.
            	String viewName = request.getParameter("viewName");
            	Long helpdeskId = MDHSettings.getInstance().getDefaultHelpdeskId();
            	if(viewName.contains("_HD_")) {
            		int index = viewName.lastIndexOf("_") + 1;
            		String helpdeskIdStr = viewName.substring(index);	
	            		if(helpdeskIdStr!=null) {
	            		   helpdeskId =Long.valueOf(helpdeskIdStr);
	            		}
            	}
            	if(MDHSettings.getInstance().hasUserAccessToThisPortal(helpdeskId)){                        		
            		value = MickeyListViewUtil.getInstance().getExportInfo(request, viewName).toString();
            	}else {
                	new com.adventnet.servicedesk.utils.SDResourceBundle(request);
                    response.sendRedirect("/jsp/AuthError.jsp");
                }
            	response.setContentType("application/json");
            	response.setCharacterEncoding("UTF-8");
            } else if(action!=null && action.trim().equalsIgnoreCase("healthmeter")){
            	// Loads SystemInfoUtil by reflection and calls getSystemProperties with prop, or
            	// ALLINFO when prop is absent, plus the request. When the class or method is
            	// missing, the later invoke fails, is logged, and the user is redirected with the
            	// invalid-param error.
            	JSONObject propertyJSON = null;
            	String properties = request.getParameter("prop");
            	logger.log(Level.FINE,"properties parameter entered is ::"+properties);
            	Method getSystemPropertiesMethod = null;
            	Object utilObject = null;
        		Class argTypes[] = new Class[2];
        		argTypes[0] = String.class;
        		argTypes[1] = HttpServletRequest.class;
        		Object args[] = new Object[2];
	        	try{
	        		Class SystemInfoUtil = Class.forName("com.calvodex.servicedesk.tools.SystemInfoUtil");
		        	Method getInstanceMethod = SystemInfoUtil.getMethod("getInstance");
		        	utilObject = getInstanceMethod.invoke(SystemInfoUtil);
		        	getSystemPropertiesMethod = SystemInfoUtil.getMethod("getSystemProperties",argTypes);
	        	}catch (ClassNotFoundException ex) {
				  logger.log(Level.INFO,"SystemInfoUtil class is not found");
	        	}catch (NoSuchMethodException ex){
	        	  logger.log(Level.INFO,"getSystemProperties method is not found");
	        	}
	        	if(properties == null){
	        		args[0] = new String("ALLINFO");
	        	}else{
	        		args[0] = new String(properties);
	        	}
	        	try{
	        		args[1] = request;	        		
	        		propertyJSON = (JSONObject)getSystemPropertiesMethod.invoke(utilObject, args);
	        	}catch (Exception ex){
	        		logger.log(Level.INFO,"Exception while getting the properties");
	        		ex.printStackTrace();
	        	}
	        	response.setContentType("application/json");
	    		PrintWriter out = response.getWriter();
	    		if(propertyJSON!=null){
		    		out.print(propertyJSON);
	    		}else{
	    			response.sendRedirect("/jsp/AuthError.jsp?ErrorMsg=sdp.admin.invalidparam");
	    		}
	    		out.close();
	    		return;
            } else if(action!=null && action.trim().equalsIgnoreCase("doesSwHaveSameMfg")){
            	// For comma-separated software ids, prints the shared manufacturer id, or the
            	// string null when they differ or none were sent.
            	String swIds = request.getParameter("softwareId");
            	value = "null";
            	if(swIds != null){
            		String[] swIdsArr = swIds.split(",");
            		Long manufacturerId = SoftwareFactory.isSameManufacturer(swIdsArr);
            		if(manufacturerId != null){
            			value = String.valueOf(manufacturerId);
            		}
            	}
            }else if("fetchDepreciation".equals(action)){
            	// A usable componentId is taken directly. A blank, missing or literal null id
            	// makes the branch look the component up by componentName.
            	Long compId;
            	if(request.getParameter("componentId") != null && !request.getParameter("componentId").trim().equals("") && !request.getParameter("componentId").equals("null")){
            		compId = new Long(request.getParameter("componentId"));
            	}else{
            		compId = CommonAssetUtil.getInstance().getComponentID(request.getParameter("componentName"));
            	}
            	DataObject data = AssetUtil.getInstance().getProductDetails(compId);
            	response.setContentType("text/xml");
                response.setCharacterEncoding("UTF-8");
                Do2XmlConverter.transform(data, response.getOutputStream(), "data", true);
                return;
            } else if("fetchProductDepreciation".equals(action)){
            	// A non-numeric ciId from addNewAssetPage is a component name. A numeric ciId from
            	// that page is a component id, and from anywhere else it is a CI id resolved to
            	// its component through DepreciationUtil.
            	DataObject data = null;
            	if(!StringUtil.isNumeric(request.getParameter("ciId")) && request.getParameter("isFrom").trim().equals("addNewAssetPage")){
            		Long componentID = CommonAssetUtil.getInstance().getComponentID(request.getParameter("ciId"));
            		data = AssetUtil.getInstance().getProductDetails(componentID);
            	}else{
            		if(request.getParameter("isFrom").trim().equals("addNewAssetPage")) {
            			data = AssetUtil.getInstance().getProductDetails(new Long(request.getParameter("ciId")));
            		} else {
	            		data = AssetUtil.getInstance().getProductDetails(new DepreciationUtil().getComponentId(new Long(request.getParameter("ciId"))));
            		}
            	}
            	response.setContentType("text/xml");
                response.setCharacterEncoding("UTF-8");
                Do2XmlConverter.transform(data, response.getOutputStream(), "data", true);
                return;
            }else if("fetchResourceDepreciation".equals(action)){
            	// Depreciation details of one resource by CI id, as XML.
            	DataObject data = new DepreciationUtil().getResourceDepreciationInfo(new Long(request.getParameter("ciId")));
            	response.setContentType("text/xml");
                response.setCharacterEncoding("UTF-8");
                Do2XmlConverter.transform(data, response.getOutputStream(), "data", true);
                return;
            }else if("fetchCIType".equals(action)){
            	// Prints the CI type id for a product's component, or 0 when it has none.
            	response.setContentType("text/plain");
            	response.setCharacterEncoding("UTF-8");
            	PrintWriter out = response.getWriter();
            	CMDBUtil.getInstance();
				Long ciTypeId = CMDBUtil.getCITypeIdForComponent(new Long(request.getParameter("productId")));
				if(ciTypeId != null){
					out.print(ciTypeId);
				}else{
					out.print("0");
				}
				out.close();
				return;
            }else if("fetchVendorDetails".equals(action)){
            	// The vendor XML for a component is built entirely by DepreciationUtil and printed
            	// as it is.
            	String vendorString = new DepreciationUtil().getXMLResponseOfCompVendorList(new Long(request.getParameter("componentId")));
            	response.setContentType("text/xml");
            	response.setCharacterEncoding("UTF-8");
            	PrintWriter out = response.getWriter();
            	out.print(vendorString);
				out.close();
				return;
            }else if("fetchComponentIdForName".equals(action)){
            	// Prints the component id for a name, or null when no component matches.
            	Long componentId = CommonAssetUtil.getInstance().getComponentID(request.getParameter("componentName"));
            	response.setContentType("text/xml");
            	response.setCharacterEncoding("UTF-8");
            	PrintWriter out = response.getWriter();
            	out.print(componentId);
				out.close();
				return;
            }else if("fetchComponentTypeDetails".equals(action)){
            	// Prints the resource type that AssetUtil maps to the component type id.
            	response.setContentType("text/plain");
            	response.setCharacterEncoding("UTF-8");
            	PrintWriter out = response.getWriter();
            	String componenType = AssetUtil.getInstance().getResourceTypeForComponentTypeId(new Long(request.getParameter("componentTypeId")));
            	out.print(componenType);
				out.close();
				return;
            }else if("select_site_associated_asset".equals(action)){
            	// Site rows for an asset as XML. An empty result writes nothing.
            	Long asset_id = new Long(request.getParameter("assetid"));
            	DataObject dObj = AssetUtil.getInstance().getSitesDataObjectForAsset(asset_id);
            	if(dObj!=null && !dObj.isEmpty()){
            		response.setContentType("text/xml");
                    response.setCharacterEncoding("UTF-8");
                    Do2XmlConverter.transform(dObj, response.getOutputStream(), "data", true);
            	}
                return;
            }else if("select_site_associated_dept".equals(action)){
            	// GET twin of get_site_associated_dept: the department's sites as UTF-8 XML.
            	Long dept_id = new Long(request.getParameter("deptid"));
            	DataObject dObj = AssetUtil.getInstance().getSitesDataObject(dept_id);
            	if(dObj!=null && !dObj.isEmpty()){
            		response.setContentType("text/xml");
                    response.setCharacterEncoding("UTF-8");
                    Do2XmlConverter.transform(dObj, response.getOutputStream(), "data", true, null, true, "UTF-8");
            	}
                return;
            } else if ("get_associated_dept_users".equals(action)) {
                // Users of a department, optionally within a site, as the logged-in user may see
                // them.
                Long dept_id = new Long(request.getParameter("deptId"));
                Long siteId = null;
                if (request.getParameter("siteId") != null && !"".equals(request.getParameter("siteId"))) {
                    siteId = new Long(request.getParameter("siteId"));
                }
                DataObject dObj = AssetUtil.getInstance().getUsersList(ServiceDeskUtil.getInstance().getLoggedInUserID(request), siteId, dept_id);
                response.setContentType("text/xml");
                response.setCharacterEncoding("UTF-8");
                if(!dObj.isEmpty()){
                    Do2XmlConverter.transform(dObj, response.getOutputStream(), "data", true);
                }
                return;
            } else if ("get_associated_site_assets".equals(action)) {
                // Lists assets over all sites associated with the logged-in user. The asset given
                // in ignoreAssetId is left out when it parses; a bad value is ignored.
                Long siteId = null;
                if (request.getParameter("siteId") != null && !"".equals(request.getParameter("siteId"))) {
                    siteId = new Long(request.getParameter("siteId"));
                }
                Long ignoreAsset = null;
                if (request.getParameter("ignoreAssetId") != null && !request.getParameter("ignoreAssetId").trim().equals("")) {
                    try {
                        ignoreAsset = new Long(request.getParameter("ignoreAssetId"));
                    } catch (Exception e) {
                    }
                }
                Object[] sites = ServiceDeskUtil.getInstance().getAssociatedSites(ServiceDeskUtil.getInstance().getLoggedInUserID(request)).toArray();
                DataObject dObj = AssetUtil.getInstance().getSiteAssetList(sites, ignoreAsset);
                if (dObj != null && !dObj.isEmpty()) {
                    response.setContentType("text/xml");
                    response.setCharacterEncoding("UTF-8");
                    Do2XmlConverter.transform(dObj, response.getOutputStream(), "data", true);
                }
                return;
            } else if("getCITypeIds".equals(action)){
            	// Maps each citypename value to its internal CI type id in one JSON object keyed
            	// by name.
            	String ciTypeNames[] = (String[])request.getParameterValues("citypename");
            	JSONObject respObj =  new JSONObject();
            	for (int i = 0; i<ciTypeNames.length; i++) {
            		Long id = CMDBUtil.getInstance().getInternalCITypeId(ciTypeNames[i]);
            		respObj.put(ciTypeNames[i],id);
            	}
            	response.setContentType("application/json");
            	response.setCharacterEncoding("UTF-8");
            	value = respObj.toString();
            }else if(action != null && "checkLoginNotification_Outgoing".equalsIgnoreCase(action)){
		// failure when the requester login-info notification is enabled but the default helpdesk
		// has no outgoing mail configured; success otherwise.
		JSONObject jsonResponse =new JSONObject();
                jsonResponse.put("status","success");
                if(NotificationStringParser.getInstance().isNotificationEnabled("EMail_Requester_On_Login_Info") && !ServiceDeskUtil.getInstance().isDefaultHelpDeskOutgoingMailConfigured()){
                        jsonResponse.put("status","failure");
                    }
                response.setContentType("application/json");
                PrintWriter out = response.getWriter();
                out.print(jsonResponse);
                out.close();
                return;
            }else if("getPwdPolicy".equals(action)){
            	response.setContentType("application/json");
            	response.setCharacterEncoding("UTF-8");
            	// Returns the current password policy JSON from SecuritySettingsUtil.
            	JSONObject jsonResponse = SecuritySettingsUtil.getPasswordPolicy();
            	PrintWriter out = response.getWriter();
        		out.print(jsonResponse);
                out.close();
                return;
            }else if("checkNewPwd".equals(action)){
            	// Validates input_data against the password policy and answers Success or Failure.
            	JSONObject jsonResponse = new JSONObject();
            	response.setContentType("application/json");
            	response.setCharacterEncoding("UTF-8");
            	JSONObject jsonObject = new JSONObject(request.getParameter("input_data"));
            	if(SecuritySettingsUtil.validateNewPassword(jsonObject)) {
            		jsonResponse.put("status", "Success");
            	}else {
            		jsonResponse.put("status", "Failure");
            	}
            	PrintWriter out = response.getWriter();
        		out.print(jsonResponse);
                out.close();
                return;
            } else if("getFOSDetails".equals(action)) {
                // For org admins or SDAdmin with Fos enabled or an asset build, returns each
                // replication row's address and user name keyed by server name plus IP or
                // UserName, such as primaryIP and secondaryUserName. Passwords are not included.
                // Refusals are plain-text messages.
                if (!MDHSettings.getInstance().isOrganizationAdmin()
                        && !ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin")) {
                    logger.log(Level.INFO, "SDOrgAdmin access only allowed. ");
                    value = "Unauthorized access - Only SDOrgAdmin can access";
                } else {
                    if (ServiceDeskUtil.getInstance().isModuleEnabled("Fos") || ServiceDeskUtil.getInstance().isAssetBuild()) {
                        JSONObject json = new JSONObject();
                        DataObject fosDO = ServiceDeskUtil.getInstance().getFosReplDetails();
                        if (fosDO.containsTable("FOSReplicationDetails")) {
                            Iterator it = fosDO.getRows("FOSReplicationDetails");
                            while (it.hasNext()) {
                                Row r = (Row) it.next();
                                if (r != null) {
                                    json.put((String) r.get("SERVER") + "IP", (String) r.get("INTERNETPROTOCOL"));
                                    json.put((String) r.get("SERVER") + "UserName", (String) r.get("USERNAME"));
                                }
                            }
                        }
                        response.setContentType("application/json");
                        PrintWriter out = response.getWriter();
                        out.print(json);
                        out.close();
                        return;
                    } else {
                        logger.log(Level.INFO, "No FOS license");
                        value = "Unauthorized access - Apply FOS License";
                    }
                }
                response.setContentType("text/plain");
                PrintWriter out = response.getWriter();
                out.print(value);
                out.close();
                return;
            }
            // Independent check after the chain: the status from ConfigurationInterface is printed
            // by the tail.
            if ("getZRIntegrationStatus".equals(action)) {
                value = String.valueOf(ConfigurationInterface.getInstance().getZRIntegrationStatus());
            }
            // Passes filename through removeDirectoryTraversalChars and parses it only when it
            // ends in .xls and exists under the integration/conf folder of the root directory.
            // Otherwise the body is {}.
            if ("readExcelFile".equals(action)) {
                response.setContentType("application/json");
                response.setCharacterEncoding("UTF-8");
                String excelFile = request.getParameter("filename");
                excelFile = com.calvodex.servicedesk.security.SecurityUtil.getInstance().removeDirectoryTraversalChars(excelFile);
                JSONObject returnObj = new JSONObject();
                if (excelFile.endsWith(".xls")) {
                    String base_path = SDDataManager.getInstance().getRootDir() + "integration" + File.separator + "conf";
                    if (CommonUtil.getInstance().isFileExist(excelFile, base_path)) {
                        String file_path = base_path + File.separator + excelFile;
                        JSONArray sheetsJSON = com.calvodex.servicedesk.util.XLSParser.parseXLSToJSON(new File(file_path));
                        returnObj.put("sheets", sheetsJSON);
                    }
                }
                PrintWriter out = response.getWriter();
                out.print(returnObj);
                return;
            }
            // Final tail: a non-null value is printed; a null value redirects with the
            // invalid-param key.
            PrintWriter out = response.getWriter();
            if (value != null) {
                out.print(value);
            } else {
                new com.adventnet.servicedesk.utils.SDResourceBundle(request);
                response.sendRedirect("/jsp/AuthError.jsp?ErrorMsg=sdp.admin.invalidparam");
            }
            out.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

	/**
	 * Serializes a DOM element to indented XML text through a JAXP Transformer with output
	 * encoding ISO-8859-1. The output goes through a BufferedWriter into a StringWriter with an
	 * initial capacity of 32000 characters.
	 */
	public static String getString(Element root) throws Exception 
	{
		StringWriter strWriter = new StringWriter(32000);
            	BufferedWriter writer = new BufferedWriter(strWriter); 
            	String encoding = "ISO-8859-1";   
            
            	TransformerFactory tFactory = TransformerFactory.newInstance();
           	Transformer transformer = tFactory.newTransformer();
           
           	DOMSource source = new DOMSource(root);
           	StreamResult result = new StreamResult(writer);
           
           	Properties prop = new Properties();
           	prop.put("indent","yes");
           	prop.put("encoding",encoding);
           	prop.put("method","xml");
           	transformer.setOutputProperties(prop);
           	transformer.transform(source, result);
           
           	return strWriter.toString();
    	}

	/**
	 * Builds the searchSoftware list: a match on SOFTWARENAME against the trimmed text plus *,
	 * limited to the Managed software type. The filter is applied to the rows of
	 * AssetUtil.getAllSoftware. Each <li> carries the software id and the HTML-encoded name; no
	 * match gives <ul><li></li></ul>.
	 */
	private String getAllMatchingSoftware(String searchText)throws Exception
	{
		String productDetails = null;
		Criteria criteria=null;
		if (searchText!= null && !searchText.equals("")) {
            		searchText = searchText.trim() + "*";
			criteria=new Criteria(Column.getColumn("SoftwareList", "SOFTWARENAME"),searchText,2,false);
			criteria=criteria.and(Column.getColumn("SoftwareList", "SOFTWARETYPEID"),(Long)CommonAssetUtil.getInstance().getSoftwareTypes().get("Managed"),0);
			
		}
		DataObject dObj = AssetUtil.getInstance().getAllSoftware();
        Iterator it = dObj.getRows("SoftwareList",criteria);
        // count starts at 1 and the loop breaks once the increment passes 10, so at most 10 rows
        // are rendered.
        int count=1;
		while (it.hasNext()) {
			Row row = (Row) it.next();
			 if(row == null) continue;
			if(productDetails != null) productDetails += "<li id='"+row.get("SOFTWAREID")+"'>"+XSSEncoder.getInstance().encodeHTML(row.get("SOFTWARENAME").toString())+"</li>";
                	else productDetails = "<ul><li id='"+row.get("SOFTWAREID")+"'>"+XSSEncoder.getInstance().encodeHTML(row.get("SOFTWARENAME").toString())+"</li>";
			if(++count>10)break;
		}

		if(productDetails!= null) productDetails+="</ul>";
		else productDetails = "<ul><li></li></ul>";
		return productDetails;
		
	}

	/**
	 * Fills up to 10 suggestions from three sources in turn: product definitions whose name
	 * matches *text*, then managed software in IT helpdesks, then services. A later source is
	 * consulted only while count is below 10, so if products already gave 9 items, nothing more is
	 * added.
	 */
	private String getAllMatchingProducts(String searchText, Long productTypeId)throws Exception
	{
		String componentDefinition = "ComponentDefinition";
		String componentName = "COMPONENTNAME";
		String componentId = "COMPONENTID";
		String componentTypeId = "COMPONENTTYPEID";
		
		String productDetails = null;
		Criteria criteria=null;
		if (searchText!= null && !searchText.equals("")) {
            		searchText = "*" + searchText.trim() + "*";
			criteria=new Criteria(Column.getColumn(componentDefinition, componentName),searchText,2,false);
			
			if(productTypeId!=null && productTypeId>0)
			{
				criteria=criteria.and(Column.getColumn(componentDefinition, componentTypeId),productTypeId,0);
			}
		}
		DataObject dObj = AssetUtil.getInstance().getAllProducts();
        Iterator it = dObj.getRows(componentDefinition,criteria);
        int count=1;
		while (it.hasNext()) {
			Row row = (Row) it.next();
			 if(row == null) continue;
			if(productDetails != null) productDetails += "<li id='"+row.get(componentId)+"'>"+XSSEncoder.getInstance().encodeHTML(row.get(componentName).toString())+"</li>";
           else productDetails = "<ul><li id='"+row.get(componentId)+"'>"+XSSEncoder.getInstance().encodeHTML(row.get(componentName).toString())+"</li>";
			if(++count>10)break;
		}
		
		if(MDHSettings.getInstance().isITHelpdesk())
		{
			String softwareList = "SoftwareList";
			String softwareName = "SOFTWARENAME";
			String softwareId = "SOFTWAREID";
			String softwareTypeId = "SOFTWARETYPEID";
			
			// searchText keeps growing across blocks. mon becomes *mon* for products, then *mon**
			// for software, and *mon*** for services when the software block ran. Software rows
			// use the component id mapped from the software id as their <li> id.
			if(count<10){
				criteria=null;
				if (searchText!= null && !searchText.equals("")) {
					searchText = searchText.trim() + "*";
					criteria=new Criteria(Column.getColumn(softwareList,softwareName),searchText,2,false);
					
			if(CommonAssetUtil.getInstance().getSoftwareTypes()!=null && CommonAssetUtil.getInstance().getSoftwareTypes().get("Managed")!=null){
				criteria=criteria.and(Column.getColumn(softwareList, softwareTypeId),(Long)CommonAssetUtil.getInstance().getSoftwareTypes().get("Managed"),0);
				}
				}
				dObj = AssetUtil.getInstance().getAllSoftware();
				it = dObj.getRows(softwareList,criteria);
				while (it.hasNext()) {
					Row row = (Row) it.next();
					// The skip is a substring test on the HTML built so far. A name contained in
					// an earlier one, such as Office inside Office Suite, is skipped too.
					if(row == null) continue;
					// names already listed are skipped
					if(productDetails != null && productDetails.indexOf(row.get(softwareName).toString())<0) productDetails += "<li id='"+CommonAssetUtil.getInstance().getComponentId((Long)row.get(softwareId))+"'>"+XSSEncoder.getInstance().encodeHTML(row.get(softwareName).toString())+"</li>";
					else if(productDetails == null) productDetails = "<ul><li id='"+CommonAssetUtil.getInstance().getComponentId((Long)row.get(softwareId))+"'>"+XSSEncoder.getInstance().encodeHTML(row.get(softwareName).toString())+"</li>";
					if(++count>10)break;
				}
			}
		} 
		String serviceInfo = "ServiceInfo";
		String serviceName = "SERVICENAME";
		String serviceId = "SERVICEINFOID";
		String serviceTypeId = "VENDORSERVICESTYPEID";
			
		// Services use the same pattern. productTypeId filters on VENDORSERVICESTYPEID here, while
		// the software block ignores it.
		if(count<10){
			criteria=null;
			if (searchText!= null && !searchText.equals("")) {
				searchText = searchText.trim() + "*";
				criteria=new Criteria(Column.getColumn(serviceInfo, serviceName),searchText,2,false);
				if(productTypeId!=null && productTypeId>0)
				{
					criteria=criteria.and(Column.getColumn(serviceInfo, serviceTypeId),productTypeId,0);
				}
			}
			
			dObj = VendorServicesUtil.getInstance().getAllServicesInfo();
			it = dObj.getRows(serviceInfo,criteria);
			while (it.hasNext()) {
				Row row = (Row) it.next();
				if(row == null) continue;
				// names already listed are skipped
				if(productDetails != null && productDetails.indexOf(row.get(serviceName).toString())<0) productDetails += "<li id='"+row.get(serviceId)+"'>"+XSSEncoder.getInstance().encodeHTML((String)row.get(serviceName))+"</li>";
				else if(productDetails == null) productDetails = "<ul><li id='"+row.get(serviceId)+"'>"+XSSEncoder.getInstance().encodeHTML((String)row.get(serviceName))+"</li>";
				if(++count>10)break;
			}
		}
		if(productDetails!= null) productDetails+="</ul>";
		else productDetails = "<ul><li></li></ul>";
		return productDetails;
		
	}

	/**
	 * Serves purchaseOrder and siteBased searches. Users from AssetUtil.getUsersList for the
	 * logged-in user, with site and department passed as null, are filtered by FIRST_NAME against
	 * the text plus *. At most 10 <li id=userId> items are returned.
	 */
	protected String getAllMatchingUsers(String searchText, HttpServletRequest request)throws Exception
	{
		String userDetails = null;
		Criteria criteria=null;
		
		if (searchText!= null && !searchText.equals("")) {
            		searchText = searchText.trim() + "*";
			criteria=new Criteria(Column.getColumn("AaaUser", "FIRST_NAME"),searchText,2,false);
		}
		DataObject dObj = AssetUtil.getInstance().getUsersList(ServiceDeskUtil.getInstance().getLoggedInUserID(request),null,null);
        Iterator it = dObj.getRows("AaaUser",criteria);
        int count=1;
		while (it.hasNext()) {
			Row row = (Row) it.next();
			if(row == null) continue;
			Long userId = (Long) row.get("USER_ID");
			String usrName =(String) row.get("FIRST_NAME");
			// The name is HTML-encoded before the VIP icon markup is added, so the icon markup
			// itself stays unencoded.
			usrName =XSSEncoder.getInstance().encodeHTML(usrName);
			Row vipRow = dObj.getRow("SDUser",new Criteria(Column.getColumn("SDUser", "USERID"),userId,0));
			if(vipRow != null){
				usrName = UserAdminUtil.getInstance().getRequesterNameWithVIPIcon(usrName,(Boolean)vipRow.get("ISVIPUSER"));
			}
			if(userDetails != null) userDetails += "<li id='"+userId+"'>"+usrName+"</li>";
                	else userDetails = "<ul><li id='"+userId+"'>"+usrName+"</li>";
			if(++count>10)break;
		}

		if(userDetails!= null) userDetails+="</ul>";
		else userDetails = "<ul><li></li></ul>";
		return userDetails;
		
	}

	/**
	 * Convenience overload that passes no module, so the Request-module and Change-module cases in
	 * getMatchingUsersSQL do not apply.
	 */
	protected String getMatchingUsers(String searchText, boolean isForTech, boolean oboUserSearch) throws Exception
	{
		return getMatchingUsers(searchText, isForTech, oboUserSearch, null );
	}

	/**
	 * Renders up to 10 users as <li id=userId> items with name plus VIP icon, e-mail, department
	 * and a hidden id span. Normal searches use getMatchingUsersSQL with the module; OBO searches
	 * use getMatchingOBOUsersSQL in typing mode. For technician searches it adds joins to
	 * PortalUsers and PortalTechnicians, with criteria on PortalTechnicians.ID and on
	 * PortalUsers.STATUS ACTIVE.
	 */
	protected String getMatchingUsers(String searchText, boolean isForTech, boolean oboUserSearch, String module) throws Exception
	{
		String userDetails = null;
		SelectQuery sq = null;
		if(!oboUserSearch){
			sq = getMatchingUsersSQL(searchText, isForTech,module);
		}
		else{
			sq = getMatchingOBOUsersSQL(searchText, false);
		}
		// setRange caps the rows fetched. The loop below also caps the rendered items at 10.
		sq.setRange(new Range(0,10));
		
		if(isForTech)
		{
			String[] joinColumns = {"USERID"};
		    sq.addJoin(new Join("SDUser","PortalUsers",joinColumns,new String[]{"USERID"},1));
		    sq.addJoin(new Join("PortalUsers","PortalTechnicians",new String[]{"ID"},new String[]{"ID"},2));
		    Criteria c1 = sq.getCriteria();
            Criteria cri = new Criteria(Column.getColumn("PortalTechnicians", "ID"),(Object) null,1);
            cri = cri.and(new Criteria(Column.getColumn("PortalUsers", "STATUS"),"ACTIVE",0));
            c1 = c1.and(cri);
            sq.setCriteria(c1);
            sq.addSelectColumn(Column.getColumn("PortalTechnicians", "ID"));
		    sq.addSelectColumn(Column.getColumn("PortalUsers", "ID"));
		    sq.addSelectColumn(Column.getColumn("SDUser", "USERID"));
		}
		// ISVIPUSER is selected because the loop reads it for each row. sdUserRow is used without
		// a null check, so each returned user needs its SDUser row.
		sq.addSelectColumn(Column.getColumn("SDUser", "USERID"));
		sq.addSelectColumn(Column.getColumn("SDUser", "ISVIPUSER"));
		DataObject reqDO = DataAccessUtil.getInstance().get(sq);
		Iterator it = reqDO.getRows("AaaUser");
		int count=1;
		while (it.hasNext()) {
			Row row = (Row) it.next();
			if(row == null) continue;
			Row contactInfoRow = null;
			String mail = "";
			String dept = "";
			Long userId = (Long) row.get("USER_ID");
			String usrName =(String) row.get("FIRST_NAME");
			// Mail and department come from the related rows in the same DataObject, matched by
			// id. A missing link leaves an empty string.
			Row contactLinkRow =  reqDO.getRow("AaaUserContactInfo", new Criteria(Column.getColumn("AaaUserContactInfo", "USER_ID"), (Long)row.get("USER_ID"),0));
			if(contactLinkRow != null && contactLinkRow.get("CONTACTINFO_ID") != null)
			{
				contactInfoRow =  reqDO.getRow("AaaContactInfo", new Criteria(Column.getColumn("AaaContactInfo", "CONTACTINFO_ID"), (Long) contactLinkRow.get("CONTACTINFO_ID"), 0));
				if(contactInfoRow!=null)
				{
					mail = (String) contactInfoRow.get("EMAILID");
				}
			}
			Row deptLinkRow =  reqDO.getRow("UserDepartment", new Criteria(Column.getColumn("UserDepartment", "USERID"), (Long)row.get("USER_ID"),0));
			if(deptLinkRow != null && deptLinkRow.get("DEPTID") != null)
			{
				Row deptRow =  reqDO.getRow("DepartmentDefinition", new Criteria(Column.getColumn("DepartmentDefinition", "DEPTID"), (Long) deptLinkRow.get("DEPTID"), 0));
				if(deptRow!=null)
				{
					dept = (String) deptRow.get("DEPTNAME");
				}
			}
			if(mail==null)
			{
				mail = "";
			}
			if(dept==null)
			{
				dept = "";
			}
			usrName =XSSEncoder.getInstance().encodeHTML(usrName);
			Row sdUserRow = reqDO.getRow("SDUser", new Criteria(Column.getColumn("SDUser", "USERID"), (Long)row.get("USER_ID"),0));
			usrName = UserAdminUtil.getInstance().getRequesterNameWithVIPIcon(usrName,(Boolean)sdUserRow.get("ISVIPUSER"));
			dept =XSSEncoder.getInstance().encodeHTML(dept);
			mail =XSSEncoder.getInstance().encodeHTML(mail);
			if(userDetails != null) userDetails += "<li id='"+userId+"'>"+usrName+"<span class=\"informal\">"+mail+"</span><span class=\"informal\">"+dept+"</span><span class=\"informal\"><b class='hide'>"+userId+"</b></span>"+"</li>";
			else userDetails = "<ul><li id='"+userId+"'>"+usrName+"<span class=\"informal\">"+mail+"</span><span class=\"informal\">"+dept+"</span><span class=\"informal\"><b class='hide'>"+userId+"</b></span>"+"</li>";
			if(++count>10)break;
		}

		if(userDetails!= null) userDetails+="</ul>";
		else userDetails = "<ul><li></li></ul>";
		return userDetails;
	}

	/**
	 * Same technician-scoped list as getMatchingUsers but without the VIP icon or the li id
	 * attribute. Every text part, including the mail and department, is HTML-encoded.
	 */
	private String getMatchingReportingToUsers(String searchText) throws Exception
	{
		String userDetails = null;
		SelectQuery sq = getMatchingUsersSQL(searchText,true);
		sq.setRange(new Range(0,10));
		
		DataObject reqDO = DataAccessUtil.getInstance().get(sq);
		Iterator it = reqDO.getRows("AaaUser");
		int count=1;
		while (it.hasNext()) {
			Row row = (Row) it.next();
			if(row == null) continue;
			Row contactInfoRow = null;
			String mail = "";
			String dept = "";
			Long userId = (Long) row.get("USER_ID");
			String usrName =(String) row.get("FIRST_NAME");
			Row contactLinkRow =  reqDO.getRow("AaaUserContactInfo", new Criteria(Column.getColumn("AaaUserContactInfo", "USER_ID"), userId,0));
			if(contactLinkRow != null && contactLinkRow.get("CONTACTINFO_ID") != null)
			{
				contactInfoRow =  reqDO.getRow("AaaContactInfo", new Criteria(Column.getColumn("AaaContactInfo", "CONTACTINFO_ID"), (Long) contactLinkRow.get("CONTACTINFO_ID"), 0));
				if(contactInfoRow!=null)
				{
					mail = (String) contactInfoRow.get("EMAILID");
				}
			}
			Row deptLinkRow =  reqDO.getRow("UserDepartment", new Criteria(Column.getColumn("UserDepartment", "USERID"), (Long)row.get("USER_ID"),0));
			if(deptLinkRow != null && deptLinkRow.get("DEPTID") != null)
			{
				Row deptRow =  reqDO.getRow("DepartmentDefinition", new Criteria(Column.getColumn("DepartmentDefinition", "DEPTID"), (Long) deptLinkRow.get("DEPTID"), 0));
				if(deptRow!=null)
				{
					dept = (String) deptRow.get("DEPTNAME");
				}
			}
			if(mail==null)
			{
				mail = "";
			}
			if(dept==null)
			{
				dept = "";
			}
			if(userDetails != null) userDetails += "<li>"+XSSEncoder.getInstance().encodeHTML(usrName)+"<span class=\"informal\">"+XSSEncoder.getInstance().encodeHTML(mail)+"</span><span class=\"informal\">"+XSSEncoder.getInstance().encodeHTML(dept)+"</span><span class=\"informal\"><b class='hide'>"+userId+"</b></span>"+"</li>";
			else userDetails = "<ul><li>"+XSSEncoder.getInstance().encodeHTML(usrName)+"<span class=\"informal\">"+XSSEncoder.getInstance().encodeHTML(mail)+"</span><span class=\"informal\">"+XSSEncoder.getInstance().encodeHTML(dept)+"</span><span class=\"informal\"><b class='hide'>"+userId+"</b></span>"+"</li>";
			if(++count>10)break;
		}

		if(userDetails!= null) userDetails+="</ul>";
		else userDetails = "<ul><li></li></ul>";
		return userDetails;
	}

	/**
	 * Overload for a non-technician search with no module.
	 */
	protected SelectQuery getMatchingUsersSQL(String searchText) throws Exception 
	{
		return getMatchingUsersSQL(searchText,false);
	}

	/**
	 * Overload that passes no module, so neither the Request nor the Change special case applies.
	 */
	protected SelectQuery getMatchingUsersSQL(String searchText,boolean isForTech) throws Exception 
	{
		return getMatchingUsersSQL(searchText, isForTech, null);
	}

    /**
     * Builds the user autocomplete query from AaaUser joined to SDUser, contact info, department
     * and its definition, and PortalUsers. It always requires PortalUsers.STATUS ACTIVE and, with
     * search text, a FIRST_NAME match on the text plus *. The RequesterSearch setting under
     * RequesterFeatures picks one of two filter shapes; the results are sorted by FIRST_NAME.
     */
    private SelectQuery getMatchingUsersSQL(String searchText, boolean isForTech, String module) throws Exception {
        Long loggedUserID = ServiceDeskUtil.getInstance().getUserId();
        DataObject globalConfigDO = ServiceDeskUtil.getInstance().getGlobalConfigCache();
        Criteria criteria=new Criteria(Column.getColumn("GlobalConfig","CATEGORY"),"RequesterFeatures",0);
        criteria=criteria.and(new Criteria(Column.getColumn("GlobalConfig","PARAMETER"),"RequesterSearch",0));
        String userSearchFltr = (String) globalConfigDO.getValue("GlobalConfig", "PARAMVALUE",criteria);
        Criteria c1 = new Criteria(Column.getColumn("PortalUsers", "STATUS"), "ACTIVE", 0);
        if(searchText != null && !searchText.equals("") ) {
            searchText =searchText.trim() + "*";
            Criteria nameCriteria = new Criteria(Column.getColumn("AaaUser","FIRST_NAME"),searchText,2,false);
            c1 = c1.and(nameCriteria);
        }

        String[] joinCol1   = {"USER_ID"};
        String[] joinCol2   = {"USERID"};
        SelectQuery sq = new SelectQueryImpl(Table.getTable("AaaUser"));
        Join userJoin = new Join("AaaUser", "SDUser", joinCol1, joinCol2, 2);
        sq.addJoin(userJoin);

        String[] joinCol21   = {"USER_ID"};
        String[] joinCol22   = {"USER_ID"};
        Join contactJoin = new Join("AaaUser", "AaaUserContactInfo", joinCol21, joinCol22, 1);
        sq.addJoin(contactJoin);

        String[] joinCol31 = {"CONTACTINFO_ID"};
        String[] joinCol32 = {"CONTACTINFO_ID"};
        Join contactInfoJoin = new Join("AaaUserContactInfo", "AaaContactInfo", joinCol31, joinCol32, 1);
        sq.addJoin(contactInfoJoin);

        String[] joinCol41 = {"USERID"};
        String[] joinCol42 = {"USERID"};
        Join deptJoin = new Join("SDUser", "UserDepartment", joinCol41, joinCol42, 1);
        sq.addJoin(deptJoin);

        sq.addJoin(new Join("SDUser", "PortalUsers", new String[]{"USERID"}, new String[]{"USERID"}, 1));

        String[] joinCol51 = {"DEPTID"};
        String[] joinCol52 = {"DEPTID"};
        Join deptDefJoin = new Join("UserDepartment", "DepartmentDefinition", joinCol51, joinCol52, 1);
        sq.addJoin(deptDefJoin);

        Criteria siteCriteria = null;
        // Site filtering applies only outside asset builds, with sites enabled and restricted
        // access for SDP_REQUEST, and never for the Change module.
        if(!ServiceDeskUtil.getInstance().isAssetBuild() && ServiceDeskUtil.getInstance().isSiteEnabled() && ServiceDeskUtil.getInstance().isRestrictedAccess("SDP_REQUEST") &&!"Change".equals(module)){
            siteCriteria = ServiceDeskUtil.getInstance().getSiteCriteria(loggedUserID,"DepartmentDefinition","SITEID","SDP_REQUEST");
            // Users with ViewRequestsNotInAnySite also match users whose department has no site.
            if(ServiceDeskUtil.getInstance().isUserContainsRole("ViewRequestsNotInAnySite")){
                if(siteCriteria != null){
                    siteCriteria = siteCriteria.or(new Criteria(Column.getColumn("DepartmentDefinition","SITEID") , null ,  0));
                }else{
                    siteCriteria = new Criteria(Column.getColumn("DepartmentDefinition","SITEID") , null , 0);
                }
            }
            logger.log(Level.FINE, "siteCriteria added "+siteCriteria);
        }
        Criteria viewCrit = null; 
        // RequesterOnly shape for non-technician searches: a PortalTechnicians condition, then the
        // site criterion.
        if(userSearchFltr!=null && userSearchFltr.equals("RequesterOnly") && !isForTech) {
            String[] joinCol61   = {"USERID"};
            sq.addJoin(new Join("PortalUsers", "PortalTechnicians", new String[]{"ID"}, new String[]{"ID"}, 1));
            Criteria techCriteria = new Criteria(Column.getColumn("PortalTechnicians", "ID"), null, 0);
            c1 = c1.and(techCriteria);
            techCriteria = null;
            if("Request".equals(module)){
                techCriteria = new Criteria(Column.getColumn("PortalUsers", "USERID"), loggedUserID, 0);//Adding logged user
                }
            if(techCriteria != null){
                // The logged-in user is ORed with everything built so far, so for the Request
                // module that user is returned even when the name text does not match.
                c1 = c1.or(techCriteria);
            }
            c1=c1.and(siteCriteria);
        }
        else {
            // Other shape: the MDH user criteria apply. With sites restricted, a user must match
            // the site criterion or be one of the associated technicians.
            c1 = c1.and(MDHSettings.getInstance().getUserCriteria("SDUser"));
            if(!ServiceDeskUtil.getInstance().isAssetBuild() && ServiceDeskUtil.getInstance().isSiteEnabled() && ServiceDeskUtil.getInstance().isRestrictedAccess("SDP_REQUEST") && !"Change".equals(module)) {
                // techList holds user ids from getAllAssociatedTechnicians for RequesterList. An
                // empty list leaves viewCrit null.
                ArrayList techList = ServiceDeskUtil.getInstance().getAllAssociatedTechnicians((Long)null,"RequesterList");
                if(techList.size() != 0) {
                     viewCrit = new Criteria(Column.getColumn("SDUser", "USERID"), techList.toArray(), 8);
                }
                if(siteCriteria != null){
                    c1 = c1.and((siteCriteria).or(viewCrit));
                } else {
                    c1 = c1.and(viewCrit);
                }
            }
        }
        //Select Columns
        sq.addSelectColumn(Column.getColumn("AaaUser", "USER_ID"));
        sq.addSelectColumn(Column.getColumn("AaaUser", "FIRST_NAME"));
        sq.addSelectColumn(Column.getColumn("AaaUserContactInfo", "USER_ID"));
        sq.addSelectColumn(Column.getColumn("AaaUserContactInfo", "CONTACTINFO_ID"));
        sq.addSelectColumn(Column.getColumn("AaaContactInfo", "CONTACTINFO_ID"));
        sq.addSelectColumn(Column.getColumn("AaaContactInfo", "EMAILID"));
        sq.addSelectColumn(Column.getColumn("UserDepartment", "USERID"));
        sq.addSelectColumn(Column.getColumn("UserDepartment", "DEPTID"));
        sq.addSelectColumn(Column.getColumn("DepartmentDefinition", "DEPTID"));
        sq.addSelectColumn(Column.getColumn("DepartmentDefinition", "DEPTNAME"));
        sq.addSelectColumn(Column.getColumn("PortalUsers", "ID"));
        sq.setCriteria(c1);
        sq.addSortColumn(new SortColumn(Column.getColumn("AaaUser", "FIRST_NAME"), true));
        logger.log(Level.FINE,"getMatchingUsersSQL >>> Select query is "+sq);
        return sq;
    }

    /**
     * Overload without an explicit subject, so the logged-in user is the subject.
     */
    private SelectQuery getMatchingOBOUsersSQL(String searchText,boolean isFormSubmit) throws Exception {
        return this.getMatchingOBOUsersSQL(searchText,isFormSubmit,null);
    }

    /**
     * Query for users a requester may act on behalf of: active portal users with a
     * PortalTechnicians.ID null criterion, narrowed by SHOW_OBOUSERS to the subject's site or
     * department, plus a USERID criterion against the subject. The subject is oboReqID when given,
     * else the logged-in user. Form submits match the exact trimmed name; typing matches the
     * JS-escaped text plus *.
     */
    private SelectQuery getMatchingOBOUsersSQL(String searchText,boolean isFormSubmit,String oboReqID) throws Exception {
        Long loggedUserID = ServiceDeskUtil.getInstance().getUserId();
        String userSearchFltr = GlobalConfigUtil.getInstance().getGlobalConfigValue("SHOW_OBOUSERS", "RequesterFeatures");
        Criteria c1 = new Criteria(Column.getColumn("PortalUsers", "STATUS"), "ACTIVE", 0);
        if(searchText != null && !searchText.equals("") ) {
            Criteria nameCriteria = null;
            if(isFormSubmit){ //No i18N
                searchText = searchText.trim(); //No i18N
                nameCriteria = new Criteria(Column.getColumn("AaaUser","FIRST_NAME"),searchText,0); //No i18N
            }
            else{
                searchText = JSUtil.getEscapedString(searchText); //No i18N 

                searchText =searchText.trim() + "*"; //No i18N
                nameCriteria = new Criteria(Column.getColumn("AaaUser","FIRST_NAME"),searchText,2,false);
            }
            c1 = c1.and(nameCriteria);
        }

        String[] joinCol1   = {"USER_ID"};
        String[] joinCol2   = {"USERID"};
        SelectQuery sq = new SelectQueryImpl(Table.getTable("AaaUser"));

        Join userJoin = new Join("AaaUser", "SDUser", joinCol1, joinCol2, 2);
        sq.addJoin(userJoin);

        String[] joinCol21   = {"USER_ID"};
        String[] joinCol22   = {"USER_ID"};
        Join contactJoin = new Join("AaaUser", "AaaUserContactInfo", joinCol21, joinCol22, 1);
        sq.addJoin(contactJoin);

        String[] joinCol31 = {"CONTACTINFO_ID"};
        String[] joinCol32 = {"CONTACTINFO_ID"};
        Join contactInfoJoin = new Join("AaaUserContactInfo", "AaaContactInfo", joinCol31, joinCol32, 1);
        sq.addJoin(contactInfoJoin);

        String[] joinCol41 = {"USERID"};
        String[] joinCol42 = {"USERID"};
        Join deptJoin = new Join("SDUser", "UserDepartment", joinCol41, joinCol42, 1);
        sq.addJoin(deptJoin);

        String[] joinCol51 = {"DEPTID"};
        String[] joinCol52 = {"DEPTID"};
        Join deptDefJoin = new Join("UserDepartment", "DepartmentDefinition", joinCol51, joinCol52, 1);
        sq.addJoin(deptDefJoin);

        String[] joinCol61 = {"USERID"};
        String[] joinCol62 = {"USERID"};
        sq.addJoin(new Join("SDUser", "PortalUsers", joinCol61, joinCol62, 1));
        sq.addJoin(new Join("PortalUsers", "PortalTechnicians", new String[]{"ID"}, new String[]{"ID"}, 1));
        c1 = c1.and(new Criteria(Column.getColumn("PortalTechnicians", "ID"), null, 0));


        // With the Site setting, a subject site of null, 0 or -1 switches the criterion to SITEID
        // null. Any other value must equal the department's SITEID.
        if(userSearchFltr.equalsIgnoreCase("Site")){
          Long reqSiteId = null;
          if(oboReqID != null){// No I18N
          reqSiteId = ServiceDeskUtil.getInstance().getRequesterSite(Long.parseLong(oboReqID));
            }
          else{
          reqSiteId = ServiceDeskUtil.getInstance().getRequesterSite(loggedUserID);
            }

          if(reqSiteId != null && !(reqSiteId.equals(0L))&& !reqSiteId.equals(-1L)){ //No I18N
              c1 = c1.and(new Criteria(Column.getColumn("DepartmentDefinition", "SITEID"), reqSiteId, 0));
              }
              else{
              c1 = c1.and(new Criteria(Column.getColumn("DepartmentDefinition", "SITEID"), null, 0));
              }
        }
            else if(userSearchFltr.equalsIgnoreCase("Department")){
                Long deptId = null;
                if(oboReqID != null){// No I18N
                deptId = ServiceDeskUtil.getInstance().getUserDeptID(Long.parseLong(oboReqID));
                }
                else{
                deptId = ServiceDeskUtil.getInstance().getUserDeptID(loggedUserID);
                }

                // With the Department setting, the subject's department id must equal DEPTID.
                c1 = c1.and(new Criteria(Column.getColumn("DepartmentDefinition", "DEPTID"), deptId, 0));
            
        }
                 if(oboReqID != null){// No I18N
                 c1 = c1.and(new Criteria(Column.getColumn("SDUser", "USERID"), Long.valueOf(Long.parseLong(oboReqID)) , 1));
             }
              else{
                 c1 = c1.and(new Criteria(Column.getColumn("SDUser", "USERID"), loggedUserID, 1));
             }

        //Select Columns
        sq.addSelectColumn(Column.getColumn("AaaUser", "USER_ID"));
        sq.addSelectColumn(Column.getColumn("AaaUser", "FIRST_NAME"));
        sq.addSelectColumn(Column.getColumn("AaaUserContactInfo", "USER_ID"));
        sq.addSelectColumn(Column.getColumn("AaaUserContactInfo", "CONTACTINFO_ID"));
        sq.addSelectColumn(Column.getColumn("AaaContactInfo", "CONTACTINFO_ID"));
        sq.addSelectColumn(Column.getColumn("AaaContactInfo", "EMAILID"));
        sq.addSelectColumn(Column.getColumn("UserDepartment", "USERID"));
        sq.addSelectColumn(Column.getColumn("UserDepartment", "DEPTID"));
        sq.addSelectColumn(Column.getColumn("DepartmentDefinition", "DEPTID"));
        sq.addSelectColumn(Column.getColumn("DepartmentDefinition", "DEPTNAME"));
        sq.addSelectColumn(Column.getColumn("PortalUsers", "ID"));

        sq.setCriteria(c1);
        sq.addSortColumn(new SortColumn(Column.getColumn("AaaUser", "FIRST_NAME"), true));

        return sq;
    }

	/**
	 * Method to get the user details from DB ...
	 **/
	
	protected String getUserDetails(String user, String mappedId, String userID, boolean forOBOUser) throws Exception
	{
		// Builds requester details for a typed name in two formats. With mappedId, hidden HTML
		// divs are produced; without it, a brace-wrapped list of unquoted KEY: value pairs whose
		// strings are quoted with JSONObject.quote. Details are given only to technicians, or to
		// OBO lookups when that field is enabled. A technician who cannot see the requester's site
		// gets the reduced form.
		StringBuffer userDetails = new StringBuffer();
		if(mappedId != null && !"".equals(mappedId.trim())) {
				userDetails.append("<div class='hide' id='userIdDiv'> -1 </div>");
		}
		else {
			userDetails.append("{");
		}

		// The name is first resolved with getUserID. The step below may override it with the id
		// the caller passed.
		Long requesterID = ServiceDeskUtil.getInstance().getUserID(user);
		Long loggedUserID = ServiceDeskUtil.getInstance().getUserId();
		logger.log(Level.FINE, "in getUserDetails loggedUserID: {0}", loggedUserID);
		DataObject loggedUserDO = null;
		if(loggedUserID != null){
			loggedUserDO = ServiceDeskUtil.getInstance().getUserFromLRUCache(loggedUserID);
			logger.log(Level.FINE, "in getUserDetails logged-in loggedUserDO: {0}", loggedUserDO);
		}
		// When the caller passes an id whose cached user name equals the typed name, that id
		// replaces the name lookup, so two users with the same name resolve to the chosen one.
		if(userID != null && !"".equals(userID)){
			DataObject userDO = ServiceDeskUtil.getInstance().getUserFromLRUCache(userID);
			if(!userDO.isEmpty()){
				String userName = (String)userDO.getFirstValue("AaaUser", "FIRST_NAME");
				if(userName != null && userName.equals(user)){
					requesterID = new Long(userID);
				}
			}
		}
		Vector loggedUserSites = null;
		if(loggedUserID != null){
			loggedUserSites = ServiceDeskUtil.getInstance().getAllUserSites(loggedUserID, "SDP_REQUEST");
			logger.log(Level.FINE,"in getUserDetails logged-in userid:"+loggedUserID+" loggedUserSites: "+loggedUserSites);
		}
		
		if(requesterID != null && (ServiceDeskUtil.getInstance().isTechnician() || (forOBOUser && ServiceDeskUtil.getInstance().getGlobalConfigParamValueAsBooleanLiteral("RequesterFeatures", "ON_BEHALF_OF_USERFIELD"))))
		{
			boolean getUserDetails = true;
			DataObject reqDO = ServiceDeskUtil.getInstance().getUserFromLRUCache(requesterID);
                        if(forOBOUser)
                        {
                            // The OBO query runs with an empty search, so this checks membership
                            // in the whole allowed set. A user outside it gets a plain error
                            // string instead of details.
                            SelectQuery oboSQL = getMatchingOBOUsersSQL("",false);
                            DataObject oboAllowedDO=DataAccessUtil.getInstance().get(oboSQL);
                            if(oboAllowedDO.getRow("AaaUser", new Criteria(Column.getColumn("AaaUser", "USER_ID"), new Long(requesterID), 0))==null)
                            {
                               return "Invalid user id provided";
                            }
                        }
			if(reqDO.containsTable("AaaUser")){
				Row row = null;
				// The cached record may hold several AaaUser rows. The passed id picks one;
				// otherwise the first row is used.
				if(reqDO.size("AaaUser") > 1){
					if(userID != null && !"".equals(userID)){
						row = reqDO.getRow("AaaUser",new Criteria(Column.getColumn("AaaUser","USER_ID"), new Long(userID), 0));
					}
					else{
						row = reqDO.getFirstRow("AaaUser");
					}
				}
				else{
					row = reqDO.getRow("AaaUser");
				}
				if(row != null)
				{
					String contactNo="",dept="";
					Long site = new Long(0);
					Long deptHeadId = new Long(0);
					String siteName = "";
					String reportingToUser = "";
					String reportingToEmail = "";
					String deptHeadUser = "";
					String deptHeadEmail = "";
					String reportingToDept = "";
					String deptHeadUserDept = "" ;
                                        String email = "";
					String jobTitle = "";
					String userId = row.get("USER_ID")+"";
					String usrName = (String)row.get("FIRST_NAME");
					Row r1 = reqDO.getRow("AaaUserContactInfo",new Criteria(Column.getColumn("AaaUserContactInfo","USER_ID"),(Long)row.get("USER_ID"),0));
					if(r1 != null && r1.get("CONTACTINFO_ID")!=null){
						Row r2 = reqDO.getRow("AaaContactInfo",new Criteria(Column.getColumn("AaaContactInfo","CONTACTINFO_ID"),(Long)r1.get("CONTACTINFO_ID"),0));
						if(r2 != null)
						{
							contactNo = (String)r2.get("LANDLINE");
                                                        email = (String)r2.get("EMAILID");
						}
					}
					Row r3 = reqDO.getRow("UserDepartment",new Criteria(Column.getColumn("UserDepartment","USERID"),(Long)row.get("USER_ID"),0));
					if(r3 != null && r3.get("DEPTID")!=null){
						Row r4 = reqDO.getRow("DepartmentDefinition",new Criteria(Column.getColumn("DepartmentDefinition","DEPTID"),(Long)r3.get("DEPTID"),0));
						if(r4 != null){
							logger.log(Level.FINE, "departmentdefinition  "+r4);
							dept = (String)r4.get("DEPTNAME");
							site = (Long)r4.get("SITEID");
							deptHeadId = (Long)r4.get("DEPTHEADID");
							deptHeadUser = ServiceDeskUtil.getInstance().getUserName(deptHeadId);
							deptHeadEmail = ServiceDeskUtil.getInstance().getUserEMailID(deptHeadId);
							deptHeadUserDept = ServiceDeskUtil.getInstance().getUserDeptName(deptHeadId);
							// When the looked-up user is a requester, the site name is always
							// filled. Otherwise, for a logged-in technician, the requester's site,
							// with null counted as 0, must be in loggedUserSites, or only the
							// reduced details are returned.
							if(UserAdminUtil.getInstance().isRequester(requesterID) || (loggedUserDO != null && loggedUserDO.containsTable("PortalTechnicians"))){ // Requester can see his own details
								if(UserAdminUtil.getInstance().isRequester(requesterID) || loggedUserSites.contains(site==null?0L:site.longValue())){
									logger.log(Level.FINE,"(Typed)Requester's site is available in logged-in tech's site.");
									siteName = ServiceDeskUtil.getInstance().getSiteName(site);
								}
								else{
									logger.log(Level.FINE,"(Typed)Requester's site is NOT available in logged-in tech's site.");
									getUserDetails = false;
								}
							}
						}
					}
					else {
						// With no department link the site stays 0, and details are full only if
						// the logged-in user's sites include 0.
						logger.log(Level.FINE, "dept is null for technician.");
						if(loggedUserSites != null && loggedUserSites.contains(new Long(0))){
							logger.log(Level.FINE,"(Typed)Requester's not in any site is available in logged-in tech's site.");
							siteName = ServiceDeskUtil.getInstance().getSiteName(site);
						}
						else {
							logger.log(Level.FINE,"(Typed)Requester's not in any site is NOT available in logged-in tech's site.");
							getUserDetails = false;
						}
					}	
					// Job title and reporting-to name, e-mail and department come from the SDUser
					// row. A null REPORTINGTO passes null to the name lookups.
					Row r5 = reqDO.getRow("SDUser",new Criteria(Column.getColumn("SDUser","USERID"),(Long)row.get("USER_ID"),0));
					if(r5 != null){
						logger.log(Level.FINE, "JobTitle "+r5);
						jobTitle = (String)r5.get("JOBTITLE");
						Long reportingToUserid = (Long)r5.get("REPORTINGTO");
						reportingToUser = ServiceDeskUtil.getInstance().getUserName(reportingToUserid);
						reportingToEmail = ServiceDeskUtil.getInstance().getUserEMailID(reportingToUserid);
						reportingToDept = ServiceDeskUtil.getInstance().getUserDeptName(reportingToUserid);
					}
					// The user's assets are embedded as raw JSON under USER_ASSET.
					JSONObject userAssets = CMDBUtil.getInstance().getAssetCIsByUserAsJSON(new Long(userId));
					if(contactNo == null){
						contactNo = "";
					}
					if(email == null){
						email = "";
					}
					if(dept == null){
						dept = "";
					}
					if(site == null){
						site = new Long(0);
					}
					// An empty site name becomes NOT_IN_SITE, as for a requester without a
					// department.
					if(siteName == null || "".equals(siteName)){
						siteName = "NOT_IN_SITE";
					}
					if(jobTitle == null){
						jobTitle = "";
					}
					if(reportingToUser == null){
						reportingToUser = "";
					}
					if(reportingToEmail == null){
						reportingToEmail = "";
					}
					if(reportingToDept == null){
						reportingToDept = "";
					}
					if(deptHeadUser == null){
						deptHeadUser = "";
					}
					if(deptHeadEmail == null){
						deptHeadEmail = "";
					}
					if(deptHeadUserDept == null){
						deptHeadUserDept = "";
					}
					// Div form: only id, contact, department and site are written; contact and
					// department are HTML-encoded.
					if(mappedId != null && !"".equals(mappedId.trim())) {
						userDetails.append("<div class='hide' id='userId'>"+userId+"</div>");
						userDetails.append("<div class='hide' id='contactDiv'>"+XSSEncoder.getInstance().encodeHTML(contactNo)+"</div>");
						userDetails.append("<div class='hide' id='deptDiv'>"+XSSEncoder.getInstance().encodeHTML(dept)+"</div>");
						userDetails.append("<div class='hide' id='siteDiv'>"+site+"</div>");
					}
					else if(getUserDetails) {
						// Full text form: each string is JSON-quoted. The user id and site id are
						// wrapped in plain quotes.
						userDetails.append("USER_CONTACT: "+JSONObject.quote(contactNo));
						userDetails.append(", USER_USERID: \""+userId+"\"");
						userDetails.append(", USER_EMAIL: "+JSONObject.quote(email));
						userDetails.append(", USER_ASSET: "+ userAssets.toString());
						userDetails.append(", USER_DEPT: "+JSONObject.quote(dept));
						userDetails.append(", USER_SITEID: \""+site+"\"");
						userDetails.append(", USER_SITENAME: "+JSONObject.quote(siteName));
						userDetails.append(", USER_JOBTITLE: "+JSONObject.quote(jobTitle));
						userDetails.append(", USER_REPORTUSER: "+JSONObject.quote(reportingToUser));
						userDetails.append(", USER_REPORTUSEREMAIL: "+JSONObject.quote(reportingToEmail));
						userDetails.append(", USER_REPORTUSERDEPT: "+JSONObject.quote(reportingToDept));
						userDetails.append(", USER_DEPTHEADUSER : "+JSONObject.quote(deptHeadUser));
						userDetails.append(", USER_DEPTHEADEMAIL: "+JSONObject.quote(deptHeadEmail));
						userDetails.append(", USER_DEPTHEADUSERDEPT: "+JSONObject.quote(deptHeadUserDept));
					}
					else {
						// Reduced form: the same fields without a site name, and USER_SITEID fixed
						// to NOT_IN_SITE.
						userDetails.append("USER_CONTACT: "+JSONObject.quote(contactNo));
						userDetails.append(", USER_USERID: \""+userId+"\"");
						userDetails.append(", USER_EMAIL: "+JSONObject.quote(email));
						userDetails.append(", USER_ASSET: "+ userAssets.toString());
						userDetails.append(", USER_DEPT: "+JSONObject.quote(dept));
						userDetails.append(", USER_SITEID: \"NOT_IN_SITE\"");
						userDetails.append(", USER_JOBTITLE: "+JSONObject.quote(jobTitle));
						userDetails.append(", USER_REPORTUSER: "+JSONObject.quote(reportingToUser));
						userDetails.append(", USER_REPORTUSEREMAIL:  "+JSONObject.quote(reportingToEmail));
						userDetails.append(", USER_REPORTUSERDEPT: "+JSONObject.quote(reportingToDept));
						userDetails.append(", USER_DEPTHEADUSER : "+JSONObject.quote(deptHeadUser));
						userDetails.append(", USER_DEPTHEADEMAIL: "+JSONObject.quote(deptHeadEmail));
						userDetails.append(", USER_DEPTHEADUSERDEPT: "+JSONObject.quote(deptHeadUserDept));
					}
					HashMap<Long,Long> roleMap = new HashMap<Long,Long>();
					// Org roles are resolved only when the caller passed a user id. Each role maps
					// to [name] [email] [dept], with the e-mail and department parts left out when
					// empty.
					if(userID != null && !"".equals(userID)){
						roleMap = getUserIdForOrgRole(Long.parseLong(userID));
					}
					HashMap roleDefnMap = new HashMap<Long, String>();
					for(Long key : roleMap.keySet())
					{
						if(roleMap.get(key) != null){
							Long value = roleMap.get(key);
							String orgUser = "["+ServiceDeskUtil.getInstance().getUserName(value)+"]";
							String orgUserEmail = ServiceDeskUtil.getInstance().getUserEMailID(value);
							if(orgUserEmail != null && !"".equals(orgUserEmail)){
								orgUserEmail = " ["+orgUserEmail+"]";
							}
							else{
							    orgUserEmail = "";
							}
							String orgUserDept = ServiceDeskUtil.getInstance().getUserDeptName(value);
							if(orgUserDept != null && !"".equals(orgUserDept)){
							    orgUserDept = " ["+orgUserDept+"]";
							}
							else{
							    orgUserDept = "";
							}
							roleDefnMap.put(key,orgUser+orgUserEmail+orgUserDept);	
						}
					}
					JSONObject orgRoleJson = new JSONObject(roleDefnMap);
					// The role JSON is HTML-encoded inside the div form and inserted raw in the
					// text form.
					if(mappedId != null && !"".equals(mappedId)) {
						userDetails.append("<div class='hide' id='user_orgRoles'>"+XSSEncoder.getInstance().encodeHTML(orgRoleJson.toString())+"</div>");
					}
					else {
						userDetails.append(", USER_ORGROLES: "+orgRoleJson.toString());
					}
				}
			}
		}
		else{
			// Without requester details, technicians on non-asset builds in text mode get
			// USER_SITEID NOT_IN_SITE. Non-technicians get {User does not have permissions to
			// view.}.
			if(!ServiceDeskUtil.getInstance().isAssetBuild() && (mappedId == null || mappedId.equals("")) && ServiceDeskUtil.getInstance().isTechnician()){
				userDetails.append("USER_SITEID: \"NOT_IN_SITE\"");
			}
			if(!ServiceDeskUtil.getInstance().isTechnician())
				userDetails.append("User does not have permissions to view.");
		}
		// The div form ends with the encoded mappedId; the text form closes the brace opened at
		// the start.
		if(mappedId != null && !"".equals(mappedId.trim())) {
				userDetails.append("<div class='hide' id='mappedIdDiv'>"+XSSEncoder.getInstance().encodeHTML(mappedId)+"</div>");
		}
		else {
				userDetails.append("}");
		}
		logger.log(Level.FINE, "returning from getUserDetails with :"+userDetails.toString());
		return userDetails.toString();
	}

	/**
	 * Walks every OrgRoles row sorted by name. For role ids above 2 it maps the role id to the
	 * first user RoleUtils returns for that user and role; roles without a user are logged and
	 * left out.
	 */
	private HashMap getUserIdForOrgRole(long userid) throws Exception{
	    
		HashMap roleUserMp = new HashMap();
		Long roleUserID=null;
		SelectQuery sq = new SelectQueryImpl(Table.getTable("OrgRoles"));
		sq.addSelectColumn(Column.getColumn("OrgRoles", "*"));
		sq.addSortColumn(new SortColumn(Column.getColumn("OrgRoles", "ORGROLENAME"),Boolean.TRUE));
		DataObject desigListDO = DataAccessUtil.getInstance().get(sq);
		Iterator itr = desigListDO.getRows("OrgRoles");
		while(itr.hasNext()){
			Row row = (Row)itr.next();
			Long orgRoleID = (Long)row.get("ORGROLEID");	
			if(orgRoleID > 2){
				ArrayList<Long> roleUserIds = RoleUtils.getInstance().getOrgRoleUserFor(userid, orgRoleID, null);
				if(roleUserIds.size() > 0){
					roleUserMp.put(orgRoleID,((Object)roleUserIds.get(0))); 
					logger.log(Level.INFO, "sssssssorgrolesssss--2::{0}", roleUserMp) ;
				}
				else{
					logger.log(Level.WARNING, "Reportingto : No orgRole user found for the user's Role ");
				}
			}
		}
		return roleUserMp;
    	}

        /**
         * Returns user id to first name for active users whose name matches str plus *, in a
         * TreeMap ordered by AlphabeticSortImpl. With the RequesterSearch value RequesterOnly it
         * joins PortalUsers and PortalTechnicians; otherwise the MDH user criteria apply.
         */
        public TreeMap getUserNames(String str) throws Exception{
		
		TreeMap allUserName = new TreeMap(new AlphabeticSortImpl());
        Criteria criteria = new Criteria(Column.getColumn("GlobalConfig","CATEGORY"),"RequesterFeatures",0);
        criteria=criteria.and(new Criteria(Column.getColumn("GlobalConfig","PARAMETER"),"RequesterSearch",0));
        String userSearchFltr = (String)DBUtilities.getInstance().getResultObject("GlobalConfig",criteria,"PARAMVALUE");
        Criteria c1 = new Criteria(Column.getColumn("PortalUsers","STATUS"),"ACTIVE",0);
        if(str!=null && !str.equals("")){
                str = str+"*";
                Criteria c = new Criteria(Column.getColumn("AaaUser","FIRST_NAME"),str, 2,false);
                c1 = c1.and(c);
        }

        String joinCol1[] = {"USER_ID"};
        String joinCol2[] = {"USERID"};
        SelectQuery sq = new SelectQueryImpl(Table.getTable("AaaUser"));
        Join j = new Join("AaaUser","SDUser",joinCol1,joinCol2,2);
        sq.addJoin(j);
        if(userSearchFltr!=null && userSearchFltr.equals("RequesterOnly")){
	        sq.addJoin(new Join("SDUser","PortalUsers" , joinCol2,joinCol2, 1));
    	    sq.addJoin(new Join("PortalUsers","PortalTechnicians", new String[] { "ID" }, new String[] { "ID" }, 1));
        }
		else{
			c1 = c1.and(MDHSettings.getInstance().getUserCriteria("SDUser"));
		}
        sq.addSelectColumn(Column.getColumn("AaaUser", "FIRST_NAME"));
        sq.addSelectColumn(Column.getColumn("AaaUser", "USER_ID"));
        sq.setCriteria(c1);
	sq.addSortColumn(new SortColumn(Column.getColumn("AaaUser","FIRST_NAME"),true));
        DataObject reqDO = DataAccessUtil.getInstance().get(sq);
        Iterator it = reqDO.getRows("AaaUser");
        while(it.hasNext()){
                Row row = (Row)it.next();
                if(row!=null){
			allUserName.put((Long)row.get("USER_ID"),(String)row.get("FIRST_NAME"));
                }
        }
        return allUserName;
	}

	/**
	 * Renders the map's values in key order as <ul><li> items, each HTML-encoded. If encoding
	 * throws, the raw value is kept because it was assigned first. An empty map gives
	 * <ul><li></li></ul>.
	 */
	protected String getAsString(TreeMap allUserName) {
		String reqNames = null;
		Set set = allUserName.keySet();
		Collection col = allUserName.values();
		Iterator it = set.iterator();
		Iterator it2 = col.iterator();
		String encodedText = null;

		while(it2.hasNext()) {
			try {
				encodedText = (String) it2.next();
				encodedText = XSSEncoder.getInstance().encodeHTML(encodedText);
			} catch (Exception e) {
			}
			if(reqNames == null){
				reqNames = "<ul><li>" + encodedText + "</li>";
			}
			else {
				reqNames = reqNames + "<li>" + encodedText + "</li>";
			}
		}
		if(reqNames != null) {
			reqNames = reqNames + "</ul>";
		}
		else {
			reqNames = "<ul><li></li></ul>";
		}
		return reqNames;
	}

	/**
	 * Matches EMAILID against the search text plus * for ACTIVE SDUser users within the MDH user
	 * criteria, reading at most 10 rows, and renders them through getAsString. A blank search
	 * returns the empty marker.
	 */
	public String getMatchingMailId(String searchText) throws Exception
	{
		String eMailID = null;
		TreeMap mailIDTree = new TreeMap(new AlphabeticSortImpl());
		if(searchText!=null && !searchText.equals(""))
		{

			searchText = searchText + "*";
			Criteria criteria = new Criteria(Column.getColumn("AaaContactInfo","EMAILID"), searchText, 2, false);
			criteria = criteria.and(new Criteria(Column.getColumn("SDUser", "STATUS"),"ACTIVE",0));
			criteria = criteria.and(MDHSettings.getInstance().getUserCriteria("SDUser"));
			String[] joinCol1 = {"USER_ID"};
			String[] joinCol2 = {"USERID"};
			SelectQuery sq = new SelectQueryImpl(Table.getTable("AaaUser"));
			Join j = new Join("AaaUser","SDUser",joinCol1,joinCol2, 2);
			sq.addJoin(j);
			String[] joinCol21 = {"USER_ID"};
			String[] joinCol22 = {"USER_ID"};
			Join j2 = new Join("AaaUser","AaaUserContactInfo",joinCol21,joinCol22, 1);
			sq.addJoin(j2);
			String[] joinCol31 = {"CONTACTINFO_ID"};
			String[] joinCol32 = {"CONTACTINFO_ID"};
			Join j3 = new Join("AaaUserContactInfo","AaaContactInfo",joinCol31,joinCol32, 1);
			sq.addJoin(j3);
			sq.setCriteria(criteria);
			sq.addSelectColumn(Column.getColumn("AaaUser", "USER_ID"));
			sq.addSelectColumn(Column.getColumn("AaaUserContactInfo", "CONTACTINFO_ID"));
			sq.addSelectColumn(Column.getColumn("AaaContactInfo","CONTACTINFO_ID"));
			sq.addSelectColumn(Column.getColumn("AaaContactInfo","EMAILID"));
			sq.setRange(new Range(0, 10));
			DataObject emailDO = DataAccessUtil.getInstance().get(sq);

			Iterator it = emailDO.getRows("AaaContactInfo");
			int count = 1;
			while(it.hasNext()) {
				Row row = (Row) it.next();
				String val = (String) row.get("EMAILID");
				// Key and value are the same address, so each address appears once and the list
				// follows AlphabeticSortImpl order.
				if(!(mailIDTree.containsValue(val))){
					mailIDTree.put(val, val);
				}
				count++;
				if(count > 10) {
					break;
				}
			}
		}
		eMailID = getAsString(mailIDTree);
		return eMailID;
	}

	/**
	 * Asks ReportUtil for drill-down data in four fixed categories (Mode, Stat, Technician, SLA)
	 * and stores each map's toString under its name, in that order. A failure part way keeps the
	 * categories gathered so far.
	 */
	public LinkedHashMap getReportData(String value) throws Exception
	{
		String reportDetails ="";
		List list = new ArrayList(3);
		list.add("Mode");
		list.add("Stat");
		list.add("Technician");
		list.add("SLA");
		LinkedHashMap linkedHM = new LinkedHashMap();
		LinkedHashMap resultHM = new LinkedHashMap();
		try{
			for(int i =0; i < list.size(); i++)
			{
				linkedHM = ReportUtil.getInstance().getData4DrillDownRpt(list.get(i).toString(),value);

				resultHM.put(list.get(i), linkedHM.toString());

			}
		}
		catch(Exception e)
		{
			e.printStackTrace();

		}
		return resultHM;
	}

	/**
	 * Parses value as key@value pairs separated by -: Mode@Web-Stat@Open gives {Mode=Web,
	 * Stat=Open}. Tokens without exactly one @ are dropped, and a - inside a value splits it. Any
	 * failure, including a null value, returns an empty list.
	 */
	public ArrayList getTicketData(String value) throws Exception
	{
		String[] tokens = null;
		String[] pair = null;
		LinkedHashMap resultHM = new LinkedHashMap();  
		ArrayList result = new ArrayList();
		try{
			tokens = value.split("-");
			for(int i = 0; i < tokens.length ; i++)
			{
				pair = tokens[i].split("@");
				if(pair.length ==2)
				{
					resultHM.put(pair[0],pair[1]);
				}
			}
			result = ReportUtil.getInstance().getTicketDetails(resultHM);
		}catch(Exception e)
		{
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Suggests up to 10 workstations whose name matches the search plus *. Workstations that
	 * already hold the software are left out, and under restricted access only the user's sites
	 * are searched. Each <li> shows the encoded name and a hidden id.
	 */
	private String getMatchingWorkstation(String searchText,Long swId) throws Exception
	{
		SelectQuery sq = null;
		sq = new SelectQueryImpl(Table.getTable("SystemInfo"));
		String[] ws_Id = {"WORKSTATIONID"};
		String[] resId = {"RESOURCEID"};
	    Join res_join = new Join("SystemInfo","Resources",ws_Id,resId,2);
	    sq.addJoin(res_join);
	    String[] ciId = {"CIID"};
	    Join ci_join = new Join("Resources","CI",ciId,ciId,2);
	    sq.addJoin(ci_join);
        sq.addSelectColumn(Column.getColumn("SystemInfo","*"));
        logger.log(Level.INFO,": Inside the Matching Workstation{0}{1}",new Object[]{swId ,searchText});
        Criteria c = new Criteria(new Column("SoftwareInfo", "SOFTWAREID"), swId, 0);
        Vector alreadyExistingWS = DBUtilities.getInstance().getResultVector("SoftwareInfo", c, "WORKSTATIONID");
        Criteria searchCr = new Criteria(Column.getColumn("SystemInfo", "WORKSTATIONNAME"), searchText.trim()+"*", 2, false);
        // Leave out workstations that already have this software
        if (!(alreadyExistingWS.isEmpty())) {
            // One existing workstation uses a single-value criterion, several use a list
            // criterion.
            if (alreadyExistingWS.size()>1) {
                searchCr = searchCr.and(new Criteria(Column.getColumn("SystemInfo", "WORKSTATIONID"), alreadyExistingWS.toArray(), 9));
            } else {
                searchCr = searchCr.and(new Criteria(Column.getColumn("SystemInfo", "WORKSTATIONID"), alreadyExistingWS.get(0), 1));
            }
        }
        sq.setCriteria(searchCr);
        if (ServiceDeskUtil.getInstance().isRestrictedAccess()) {
            ServiceDeskUtil.getInstance().addSiteCriteria(sq, null, ServiceDeskUtil.getInstance().getUserId(),"CI",false);
        }
		String wsDetails = null;
		DataObject wsObj = ResourcesUtil.getInstance().get(sq);
        logger.log(Level.INFO,": wsObj{0}",new Object[]{wsObj});
		Iterator it = wsObj.getRows("SystemInfo");
		int count = 1;

		while(it.hasNext()) {
            Row row = (Row) it.next();
            if(row == null) {
                continue;
            }
            String wsName = null;
            Long wsId = null;
            wsName = (String) row.get("WORKSTATIONNAME");
            wsId = (Long) row.get("WORKSTATIONID");
            if(wsDetails != null) {
                wsDetails = wsDetails + "<li>"+ XSSEncoder.getInstance().encodeHTML(wsName) +"<span class=\"informal\"><b class='hide'>"+ wsId +"</b></span></li>";
            }
            else {
                wsDetails = "<ul><li>"+ XSSEncoder.getInstance().encodeHTML(wsName) +"<span class=\"informal\"><b class='hide'>"+ wsId +"</b></span></li>";
            }
			count++;
			if(count > 10) {
				break;
			}
		}
		if(wsDetails != null) {
			wsDetails = wsDetails + "</ul>";
		}
		else {
			wsDetails = "<ul><li></li></ul>";
		}
		return wsDetails;
	}

    /**
     * Writes an XML <response> of DepartmentDefinition elements with deptid, deptname and siteid
     * attributes; departments with blank names are skipped. With sitesMap null, every site name is
     * loaded from AssetUtil.
     */
    public void setDepartmentWithSites(DataObject deptDO, Map sitesMap, HttpServletResponse response) throws Exception{
        if(sitesMap == null){
            sitesMap = AssetUtil.getInstance().getAllSites();
        }
        StringBuffer sb = new StringBuffer();
        sb.append("<?xml version=\"1.0\" encoding=\"iso-8859-1\"?>");
        sb.append("<response>");
        Iterator itr = deptDO.getRows("DepartmentDefinition");
        while(itr.hasNext()) {
            Row deptRow = (Row)itr.next();
            String deptName = (String)deptRow.get("DEPTNAME");
            Long deptId = (Long)deptRow.get("DEPTID");
            if(deptName!=null && !"".equals(deptName)){
                Long siteId = (Long)deptRow.get("SITEID");
                String site = "";
                if(sitesMap != null && siteId != null){
                    site = (String)sitesMap.get(siteId);
                }
                if(site == null){
                    site = "";
                }
                // A found site name is appended after a comma: Finance at site 3 named North gives
                // Finance,North. siteid is left out for departments without a site.
                deptName = "".equals(site.trim()) ? deptName : deptName+","+site;
                if(siteId != null){
                    sb.append("<DepartmentDefinition deptid=\""+deptId+"\" deptname=\""+XSSEncoder.getInstance().encodeHTML(deptName)+"\" siteid=\""+siteId+"\"/>");
                }else{
                    sb.append("<DepartmentDefinition deptid=\""+deptId+"\" deptname=\""+XSSEncoder.getInstance().encodeHTML(deptName)+"\"/>");
                }
            }
        }
        sb.append("</response>");
        String value  = sb.toString();
        logger.log(Level.INFO,"response XML for getting department : "+sb);
        PrintWriter out = response.getWriter();
        out.print(value);
        out.close();
    }

    /**
     * Runs a SelectQuery through the CustomViewManager and returns the resulting CVTableModel.
     * getWOListViewCount reads cell 0,0 of it as the count.
     */
    public CVTableModel getTableModel(SelectQuery sqImpl) throws Exception {
        logger.entering("HdSelectQueryUtil", "getTableModel", new Object[]{sqImpl});
        CVTableModel model = null;
        CustomViewManager cvMgr = ResourcesUtil.getInstance().getCustomViewManager();
        CustomViewRequest cvReq = new CustomViewRequest(sqImpl);
        ViewData viewData = cvMgr.getData(cvReq);
        logger.log(Level.FINEST, "View Data : {0}", viewData);
        model = (CVTableModel) viewData.getModel();
        logger.exiting("HdSelectQueryUtil", "getTableModel", model);
        return model;
    }

	/**
	 * For requesters, narrows getMatchingApproversSQL by ShowRequesters under RequestFeatures,
	 * defaulting to Approver when unset. Rows render as up to 10 encoded <li> items with mail,
	 * department and a hidden id.
	 */
	private String getMatchingApprovers(String searchText) throws Exception
	{
		String userDetails = null;
		SelectQuery sq = getMatchingApproversSQL(searchText);
		if(ServiceDeskUtil.getInstance().getUserType().equals("Requester")){
			String filter = "Approver";
			DataObject daob = ServiceDeskUtil.getInstance().getGlobalConfigCache();
			Criteria crt1 = new Criteria(new Column("GlobalConfig","CATEGORY"), "RequestFeatures", 0);
			Criteria crt2 = new Criteria(new Column("GlobalConfig","PARAMETER"), "ShowRequesters", 0);
			crt1 = crt1.and(crt2);
			Row gc = daob.getRow("GlobalConfig",crt1);
			if(gc!=null)
				filter = (String)gc.get("PARAMVALUE");
			Long loggedUserID = ServiceDeskUtil.getInstance().getUserId();
			Criteria userCrit = sq.getCriteria();
			// Site keeps users of the requester's site. With ViewRequestsNotInAnySite, users whose
			// department has no site are ORed in.
			if(filter.equalsIgnoreCase("Site")){
				Long reqSiteId = ServiceDeskUtil.getInstance().getRequesterSite(loggedUserID);
				// A requester site of 0 or -1 is turned into null before the SITEID criterion is
				// built.
				if(reqSiteId.equals(0l) || reqSiteId.equals(-1l))
					reqSiteId = null;
				if(userCrit!= null)
					userCrit = userCrit.and(new Criteria(Column.getColumn("DepartmentDefinition", "SITEID"), reqSiteId, 0));
				else
					userCrit =  new Criteria(Column.getColumn("DepartmentDefinition", "SITEID"), reqSiteId, 0);
				if(ServiceDeskUtil.getInstance().isUserContainsRole("ViewRequestsNotInAnySite")){
					if(userCrit!= null)
						userCrit = userCrit.or(new Criteria(Column.getColumn("DepartmentDefinition", "SITEID"), null, 0));
					else
						userCrit =  new Criteria(Column.getColumn("DepartmentDefinition", "SITEID"), null, 0);

				}

			}
			else if(filter.equalsIgnoreCase("Department")){
				// Department keeps users of the requester's own department.
				Long deptId = ServiceDeskUtil.getInstance().getUserDeptID(loggedUserID);
				if(userCrit!= null)
					userCrit = userCrit.and(new Criteria(Column.getColumn("DepartmentDefinition", "DEPTID"), deptId, 0));
				else
					userCrit =  new Criteria(Column.getColumn("DepartmentDefinition", "DEPTID"), deptId, 0);
			}
			else if(filter.equalsIgnoreCase("Approver")){
				// Approver keeps users listed with APPROVERSTATUS true in SRApproverDetails.
				Criteria activeApprovers = new Criteria(Column.getColumn("SRApproverDetails","APPROVERSTATUS"),true,0);
				DataObject dob = DataAccessUtil.getInstance().get("SRApproverDetails",activeApprovers);
				Iterator it = dob.getRows("SRApproverDetails");
				ArrayList<Long> list = new ArrayList<Long>();
				while(it.hasNext()){
					Row r = (Row)it.next();
					list.add((Long)r.get("APPROVER"));
				}
				if(userCrit == null)
					userCrit =  new Criteria(Column.getColumn("SDUser", "USERID"), list.toArray(), 8);
				else
					userCrit = userCrit.and(new Criteria(Column.getColumn("SDUser", "USERID"), list.toArray(), 8));
			}
			sq.setCriteria(userCrit);
		}
		DataObject reqDO = DataAccessUtil.getInstance().get(sq);

		Iterator it = reqDO.getRows("AaaUser");
		int count = 1;

		while(it.hasNext()) {
			Row row = (Row) it.next();
			if(row == null) {
				continue;
			}
			String usrName = null;
			String mail = "";
			String dept = "";
			Long userId = null;
			userId = (Long) row.get("USER_ID");
			usrName = (String) row.get("FIRST_NAME");
			Row r1 = reqDO.getRow("AaaUserContactInfo",new Criteria(Column.getColumn("AaaUserContactInfo", "USER_ID"),(Long) row.get("USER_ID"),0));
			if(r1!=null && r1.get("CONTACTINFO_ID")!=null){
				Row r2 = reqDO.getRow("AaaContactInfo",new Criteria(Column.getColumn("AaaContactInfo","CONTACTINFO_ID"),(Long) r1.get("CONTACTINFO_ID"),0));
				if(r2!=null){
					mail = (String) r2.get("EMAILID");
				}	
			}
			Row r3 = reqDO.getRow("UserDepartment",new Criteria(Column.getColumn("UserDepartment","USERID"),(Long) row.get("USER_ID"),0));
			if(r3!=null && r3.get("DEPTID")!=null){
				Row r4 = reqDO.getRow("DepartmentDefinition",new Criteria(Column.getColumn("DepartmentDefinition","DEPTID"),(Long) r3.get("DEPTID"),0));
				if(r4!=null){
					dept = (String) r4.get("DEPTNAME");
				}	
			}
			if(mail == null){
				mail = "";
			}
			if(dept == null){
				dept = "";
			}
			if(userDetails != null) {
				userDetails = userDetails + "<li>"+ XSSEncoder.getInstance().encodeHTML(usrName) +"<span class=\"informal\">"+ XSSEncoder.getInstance().encodeHTML(mail) +"</span><span class=\"informal\">"+ XSSEncoder.getInstance().encodeHTML(dept)+"</span><span class=\"informal\"><b class='hide'>"+ userId +"</b></span></li>";
			}
			else {
				userDetails = "<ul><li>"+ XSSEncoder.getInstance().encodeHTML(usrName) +"<span class=\"informal\">"+ XSSEncoder.getInstance().encodeHTML(mail) +"</span><span class=\"informal\">"+ XSSEncoder.getInstance().encodeHTML(dept)+"</span><span class=\"informal\"><b class='hide'>"+ userId +"</b></span></li>";
			}
			count++;
			if(count > 10) {
				break;
			}
		}
		if(userDetails != null) {
			userDetails = userDetails + "</ul>";
		}
		else {
			userDetails = "<ul><li></li></ul>";
		}
		return userDetails;
	}	

    /**
     * Same join shape as getMatchingUsersSQL, plus PortalUsers.COSTPERHOUR and SDUser.USERID in
     * the select list. For requesters the filter setting is read from RequesterSearch under
     * EditorFeature instead of RequesterFeatures. Results are sorted by FIRST_NAME.
     */
    private SelectQuery getMatchingApproversSQL(String searchText) throws Exception {
        Long loggedUserID = ServiceDeskUtil.getInstance().getUserId();
        DataObject gDO = ServiceDeskUtil.getInstance().getGlobalConfigCache();
        Criteria criteria = new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"), "RequesterFeatures", 0);
        criteria =  criteria.and(new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), "RequesterSearch", 0));
        String userSearchFltr = (String)gDO.getValue("GlobalConfig","PARAMVALUE",criteria);
        Criteria  c1 = new Criteria(Column.getColumn("PortalUsers", "STATUS"), "ACTIVE", 0);
        if (searchText != null && !searchText.equals("")) {
            searchText = searchText.trim()+"*";
            Criteria  c = new Criteria(Column.getColumn("AaaUser", "FIRST_NAME"), searchText, 2, false);
            c1 = c1.and(c);            
        }   

        String [] joinCol1 = {"USER_ID"};
        String [] joinCol2 =  {"USERID"};
        SelectQuery sq = new SelectQueryImpl(Table.getTable("AaaUser"));
        Join j = new Join ("AaaUser","SDUser",joinCol1,joinCol2,2);
        sq.addJoin(j);

        String [] joinCol21 = {"USER_ID"};
        String [] joinCol22 =  {"USER_ID"};
        Join j2 = new Join ("AaaUser","AaaUserContactInfo",joinCol21,joinCol22,1);
        sq.addJoin(j2);

        String [] joinCol31 = {"CONTACTINFO_ID"};
        String [] joinCol32 =  {"CONTACTINFO_ID"};
        Join j3 = new Join ("AaaUserContactInfo","AaaContactInfo",joinCol31,joinCol32,1);
        sq.addJoin(j3);

        String [] joinCol41 = {"USERID"};
        String [] joinCol42 =  {"USERID"};
        Join j4 = new Join ("SDUser","UserDepartment",joinCol41,joinCol42,1);
        sq.addJoin(j4);

        sq.addSelectColumn(Column.getColumn("PortalUsers","ID"));
        sq.addJoin(new Join(("SDUser"), ("PortalUsers"), new String[]{"USERID"}, new String[]{"USERID"}, 1));
        String [] joinCol51 = {"DEPTID"};
        String [] joinCol52 =  {"DEPTID"};
        Join j5 = new Join ("UserDepartment","DepartmentDefinition",joinCol51, joinCol52, 1);
        sq.addJoin(j5);        
        Criteria siteCriteria = null;
        if(!ServiceDeskUtil.getInstance().isAssetBuild() && ServiceDeskUtil.getInstance().isSiteEnabled() && ServiceDeskUtil.getInstance().isRestrictedAccess("SDP_REQUEST")) {
            siteCriteria = ServiceDeskUtil.getInstance().getSiteCriteria(loggedUserID, "DepartmentDefinition", "SITEID", "SDP_REQUEST");
            if(ServiceDeskUtil.getInstance().isUserContainsRole("ViewRequestsNotInAnySite")) {
        	if(siteCriteria != null) {
        	    siteCriteria = siteCriteria.or(new Criteria(Column.getColumn("DepartmentDefinition", "SITEID"), null, 0));
        	} else {
        	    siteCriteria = new Criteria(Column.getColumn("DepartmentDefinition", "SITEID"), null, 0);
        	}
            }
            logger.log(Level.FINE, "siteCriteria added "+siteCriteria);
        }
        if (ServiceDeskUtil.getInstance().getUserType().equals("Requester")) {
            userSearchFltr = GlobalConfigUtil.getInstance().getGlobalConfigValue("RequesterSearch", "EditorFeature");
        }
        // RequesterOnly: a PortalTechnicians condition plus the site criterion.
        if(userSearchFltr != null && userSearchFltr.equalsIgnoreCase("RequesterOnly")){
            sq.addJoin(new Join("PortalUsers", "PortalTechnicians",
                    new String[]{"ID"}, new String[]{"ID"}, 1));
            c1 = c1.and(new Criteria(Column.getColumn("PortalTechnicians", "ID"), null, 0));
            c1 =  c1.and(siteCriteria);
        }
        else{
            c1.and(MDHSettings.getInstance().getUserCriteria("SDUser"));
            if(!ServiceDeskUtil.getInstance().isAssetBuild() && ServiceDeskUtil.getInstance().isSiteEnabled() && ServiceDeskUtil.getInstance().isRestrictedAccess("SDP_REQUEST")) {
                // In the other branch, with sites restricted, a technician's results are limited
                // to the site criterion or to users mapped in UserSiteMapping to the technician's
                // RequesterList sites.
                if(ServiceDeskUtil.getInstance().isTechnicianCheck(loggedUserID)){
                    Criteria viewCrit = ServiceDeskUtil.getInstance().getSiteCriteria(loggedUserID, "UserSiteMapping", "SITEID", "RequesterList");
                    if(ServiceDeskUtil.getInstance().isUserContainsRole("ViewRequestsNotInAnySite")){
                	if(viewCrit != null){
                	    viewCrit = viewCrit.or(new Criteria(Column.getColumn("UserSiteMapping", "SITEID"), null, 0));
                	}else{
                	    viewCrit = new Criteria(Column.getColumn("UserSiteMapping", "SITEID"), null, 0);
                	}

                    }
                    // Mapped user ids go into a set, so each appears once in the USERID criterion.
                    HashSet set1 = new HashSet();
                    DataObject dob = DataAccessUtil.getInstance().get("UserSiteMapping", viewCrit);
                    logger.log(Level.INFO, "UsersiteMapping DO>>>{0}", dob);
                    Iterator itr = dob.getRows("UserSiteMapping");
                    while(itr.hasNext()) {
                        Row row = (Row)itr.next();
                        set1.add(row.get("USERID"));
                    }
                    if(set1.size() != 0) {
                        viewCrit = new Criteria(Column.getColumn("SDUser", "USERID"),  set1.toArray(), 8);
                    }
                    if(siteCriteria != null) {
                        c1 = c1.and(siteCriteria.or(viewCrit));
                    }else{
                        c1 = c1.and(viewCrit);
                    }
                }                    
            }          
        }
        sq.addSelectColumn(Column.getColumn("AaaUser", "USER_ID"));
        sq.addSelectColumn(Column.getColumn("AaaUser", "FIRST_NAME"));
        sq.addSelectColumn(Column.getColumn("AaaUserContactInfo", "USER_ID"));
        sq.addSelectColumn(Column.getColumn("AaaUserContactInfo", "CONTACTINFO_ID"));
        sq.addSelectColumn(Column.getColumn("AaaContactInfo", "CONTACTINFO_ID"));
        sq.addSelectColumn(Column.getColumn("AaaContactInfo", "EMAILID"));
        sq.addSelectColumn(Column.getColumn("UserDepartment", "USERID"));
        sq.addSelectColumn(Column.getColumn("UserDepartment", "DEPTID"));
        sq.addSelectColumn(Column.getColumn("DepartmentDefinition", "DEPTID"));
        sq.addSelectColumn(Column.getColumn("DepartmentDefinition", "DEPTNAME"));
        sq.addSelectColumn(Column.getColumn("SDUser","USERID"));
        sq.addSelectColumn(Column.getColumn("PortalUsers", "COSTPERHOUR"));
        sq.setCriteria(c1);
        sq.addSortColumn(new SortColumn(Column.getColumn("AaaUser", "FIRST_NAME"),true));
        logger.log(Level.FINE,"getMatchingUsersSQL >>> Select query is "+sq);
        return sq;
    }

    /**
     * Builds <li> HTML for technicians of a site: first a Select All entry, then one entry per
     * technician not already added, with id, encoded name and encoded e-mail. Any failure returns
     * what was built so far. With no technicians the result is an empty string.
     */
    private String filterTechnicianBySite(Long siteId,List<Long> alreadyAddedTechnicians) throws Exception{
        StringBuffer buffer = new StringBuffer();
        try{
            Hashtable technicians = ServiceDeskUtil.getInstance().getAllTechnician(siteId);
            String template = null;
            String techDetails = null;
            if(technicians != null && technicians.size() > 0){
                Long userId = null;
                String mailId = null;
                SDResourceBundle bnd = new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId());
                techDetails = "<li data-divid='showInTemplate' class='tmpthdr mTLi' style='background-color: transparent;'><span class='mArw fr hide'>&nbsp;</span> <span class='inrHtml'>"+bnd.getString("ae.cmdb.cirelationships.selectAll")+"</span></li>";
                buffer.append(techDetails);
                Iterator it = technicians.keySet().iterator();
                while(it.hasNext()){
                    // The template is rebuilt each pass because the no-email case edits it. A
                    // technician without e-mail shows the no-email text and loses
                    // hasvalidmailid='true'.
                    template = "<li value='USERID' id='temp1' hasvalidmailid='true' data-divid='showInTemplate' class='ADD_CLASS mTLi' style='background-color: transparent;'><span class='mArw fr hide'>&nbsp;</span><span class='inrHtml'>USERNAME<i>- EMAILID</i> </span></li>";
                    userId = (Long)it.next();
                    if(alreadyAddedTechnicians != null && alreadyAddedTechnicians.contains(userId)){
                        //if technician is already added don't append again
                        continue;
                    }
                        mailId = ServiceDeskUtil.getInstance().getUserEMailID(userId);
                        if((mailId == null) || (mailId.equals(""))){
                            mailId = bnd.getString("sdp.purchase.request.admin.settings.noemail");
                            template = template.replaceAll("hasvalidmailid='true'", "");
                        }
                        techDetails = template.replaceAll("USERID", userId.toString()).replaceAll("USERNAME", XSSEncoder.getInstance().encodeHTML((String)technicians.get(userId))).replaceAll("EMAILID", XSSEncoder.getInstance().encodeHTML(mailId)).replaceAll("ADD_CLASS", "");
                        buffer.append(techDetails);
                }
            }
        }catch(Exception e){
            e.printStackTrace();
        }
        return buffer.toString();
    }

    /**
     * Returns up to 50 users as {id, text} objects. With isExcludeTech, the criteria are replaced
     * outright by ACTIVE status and a PortalTechnicians condition, which also drops the name
     * filter.
     */
    private JSONArray getMatchingUsersForSurveyFilter(String searchText, boolean isExcludeTech) throws Exception {
        JSONArray users = new JSONArray();
        SelectQuery sq = null;
        sq = getMatchingUsersSQL(searchText,true);
        if (isExcludeTech) {
            sq.addJoin(new Join(("SDUser"), ("PortalUsers"), new String[]{"USERID"}, new String[]{"USERID"}, 1));
            sq.addJoin(new Join(("PortalUsers"), ("PortalTechnicians"), new String[]{"ID"}, new String[]{"ID"}, 1));
            Criteria cri = new Criteria(Column.getColumn("PortalUsers", "STATUS"), "ACTIVE", 0);
            cri = cri.and(new Criteria(Column.getColumn("PortalTechnicians", "ID"), null, 0));
            sq.setCriteria(cri);
            logger.log(Level.INFO, "Excluded Technicians");
        }
        sq.setRange(new Range(0,50));
        DataObject reqDO = DataAccessUtil.getInstance().get(sq);
        Iterator it = reqDO.getRows("AaaUser");
        Long userId = null;
        String usrName = null;
        Row row = null;
        JSONObject userobj = null;
        int count = 1;
        while(it.hasNext()) {
            row = (Row) it.next();
            if (row == null) {
                continue;
            }
            userId = (Long) row.get("USER_ID");
            usrName = (String) row.get("FIRST_NAME");
            userobj = new JSONObject();
            userobj.put("id", userId);
            userobj.put("text", usrName);
            users.put(userobj);
            if (++count > 50) {
                break;
            }
        }
        return users;
    }

    /**
     * Department autocomplete from getDeptSiteList, filtered by name plus *, sorted by name
     * through AlphabeticSortImpl and capped at 10. The TreeMap is keyed by the name, so two
     * departments with the same display name collapse to one entry.
     */
    private String getMatchingDepartments(String searchText) throws Exception {
        String deptDetails = "<ul>";
        if(searchText != null && !"".equals(searchText.trim())) {
        	searchText = searchText.trim()+"*";
        }
        HashMap deptMap = ServiceDeskUtil.getInstance().getDeptSiteList(new Criteria(Column.getColumn("DepartmentDefinition", "DEPTNAME"), searchText, 2, false));
        TreeMap sortedMap = new TreeMap(new AlphabeticSortImpl());
        for (Object key : deptMap.keySet()) {
            sortedMap.put(deptMap.get(key), key);
        }
        Iterator iterKeys = sortedMap.keySet().iterator();
        Iterator iterVals = sortedMap.values().iterator();
        String deptName = null;
        Long deptId = null;
        int count = 1 ;
        while(iterKeys.hasNext()){
            deptName = (String)iterKeys.next();
            deptId = (Long)iterVals.next();
            deptDetails=deptDetails + "<li id='"+deptId+"'>"+XSSEncoder.getInstance().encodeHTML(deptName)+"<span class=\"informal\"><b class='hide'>"+deptId+"</b></span></li>";
            if(++count > 10){
                break;
            }
        }
        deptDetails += "</ul>";
        return deptDetails;
    }

    /**
     * Technicians always pass. Others pass only when a projectid parameter is present and the
     * bridge class, loaded by name, says the user may add or edit that project. The literal string
     * null is passed as a null project id.
     */
    private boolean hasPermission(HttpServletRequest request) throws Exception {
        if(ServiceDeskUtil.getInstance().isTechnician()) {
            return true;
        }
        if(request.getParameter("projectid") != null) {
            String projectId = request.getParameter("projectid");
            AeSdpBridgeInterface sdpBridge = (AeSdpBridgeInterface)Class.forName("com.adventnet.servicedesk.utils.AeSdpBridgeImpl").newInstance();
            return sdpBridge.canUserAddOrEditProject("null".equals(projectId) ? null : Long.parseLong(projectId));  
        }
        return false;
    }    

    /**
     * Maps a dashboard widget to a graph slot before saving the preference. When the widget has a
     * name, the slot comes from its enum (All_Assets first, PO or contract summary second,
     * WorkStations third, Software fourth) and the value becomes the widget name. Without a name,
     * only AssetSummary moves to firstGraph.
     */
    public void updateWidgetFilter(HttpServletRequest request) throws Exception{
        String prefName = request.getParameter("prefName");
        String prefValue = request.getParameter("prefValue");
        String widgetId = request.getParameter("widgetId");
        // widgetId -1 with prefName widgetId takes the real id from prefValue.
        if(("-1".equals(widgetId)) && ("widgetId".equals(prefName))){
            widgetId = prefValue;
        }
        String widgetName = DashBoardUtil.getInstance().getWidgetName(widgetId);
        if(widgetName!=null){
            DashBoardWidgetDetailsEnum widEnum = ManagerialDashBoardUtil.getInstance().getWidgetEnumOfReport(widgetName);
            if(DashBoardWidgetDetailsEnum.All_Assets == widEnum){
                prefName = "firstGraph";
            }
            else if((DashBoardWidgetDetailsEnum.POSummaryDetails == widEnum) || (DashBoardWidgetDetailsEnum.ContractSummaryDetails == widEnum)){
                prefName = "secondGraph";
            }
            else if(DashBoardWidgetDetailsEnum.WorkStations == widEnum){
                prefName = "thirdGraph";
            }
            else if(DashBoardWidgetDetailsEnum.Software == widEnum){
                prefName = "fourthGraph";
            }
            prefValue = widgetName;
        }else{
            if("AssetSummary".equals(prefValue)){
                prefName = "firstGraph";
            }
        }
        ServiceDeskUtil.getInstance().setUserPreference(request, prefName,prefValue);
    }

    /**
     * Saves the first uploaded file as the header logo when its content type is image/png or
     * image/gif. The old file of that type is removed, the upload is copied to
     * ../custom/customimages/Custom_HeadLogo.png or .gif, and the format is recorded in
     * FILE_FORMAT under HEADER_IMAGE. An upload error carries its mapped message; any other type
     * gives success false with an empty message.
     */
    private JSONObject updateHeaderImage(HttpServletRequest request) throws Exception {
        boolean isSuccess=false;
        String message="";
        try {
            String filePath="";
            ArrayList<UploadedFileItem> fileList=(ArrayList)request.getAttribute("MULTIPART_FORM_REQUEST");
            UploadedFileItem uploadedFileItem=fileList.get(0);
            if(uploadedFileItem.getException()!=null) {
                message=AttachmentUtil.getInstance().getErrorMessage(uploadedFileItem.getException().getErrorCode());
            }
            else {
                // image/PNG lower-cases to png; image/jpeg gives jpeg and is not saved.
                String fileType=uploadedFileItem.getRequestContentType().toLowerCase().replace("image/", "");
                if("png".equals(fileType) || "gif".equals(fileType)) {
                    filePath= ".."+File.separator+"custom"+File.separator+"customimages"+File.separator+"Custom_HeadLogo."+fileType;
                    new File(filePath).delete();
                    FileUtils.copyFile(uploadedFileItem.getUploadedFile(),new File(filePath));
                    GlobalConfigUtil.getInstance().addOrUpdateGlobalConfig("FILE_FORMAT", "HEADER_IMAGE", fileType);
                    isSuccess=true;
                }
            }
        } 
        catch (Exception ex) {
            ex.printStackTrace();
            ResourceBundle resourceBundle = ResourcesUtil.getInstance().getResourceBundle(request);
            message=resourceBundle.getString("sdp.admin.SettingsAction.failure.headLogo")+"\n"+resourceBundle.getString("sdp.common.file.notmoved");
        }
        JSONObject result=new JSONObject();
        result.put("success", isSuccess);
        result.put("message", message);
        return result;
    }

	/**
	 * Holder of per-software counters; every counter starts at 0 and the id at null.
	 */
	class SoftwareDetails {
	    private Long softwareId=null;
        private Long purchased=0l;
	    private Long installed=0l;
	    private Long allocated=0l;
	    private Long directlyallocated=0l;
	    private Long allocatedtoothers=0l;
	    private Long frequentlyUsed=0l;
	    private Long occasionallyUsed=0l;
	    private Long rarelyUsed=0l;
	    private Long cal=0l;
	}

	/**
	 * Same counters, also keyed by site. toString prints only site, software and purchased, such
	 * as " siteId = 3, softwareId = 7, purchased = 0".
	 */
	class SiteSoftwareDetails {
	    private Long siteId=null;
	    private Long softwareId=null;
        private Long purchased=0l;
	    private Long installed=0l;
	    private Long allocated=0l;
	    private Long directlyallocated=0l;
	    private Long allocatedtoothers=0l;
	    private Long frequentlyUsed=0l;
	    private Long occasionallyUsed=0l;
	    private Long rarelyUsed=0l;
	    private Long cal=0l;
	    @Override
	    public String toString()
	    {
	    	StringBuilder ret = new StringBuilder();
	    	ret.append(" siteId = ").append(this.siteId).append(", softwareId = ");
	    	ret.append(this.softwareId).append(", purchased = ").append(this.purchased);
	    	return ret.toString();
	    }
	}
}
