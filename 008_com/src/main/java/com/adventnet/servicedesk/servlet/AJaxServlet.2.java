package com.adventnet.servicedesk.servlet;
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
import com.adventnet.servicedesk.utils.CurrencyUtil;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.tools.prevalent.Wield;
import com.calvodex.mdh.MDHSettings;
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
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.RequestDispatcher;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import org.json.JSONArray;
import org.json.JSONObject;

public class AJaxServlet extends HttpServlet {

    private static Logger logger = Logger.getLogger(AJaxServlet.class.getName());

    /**
     * Process incoming HTTP POST requests
     */
    public void doPost(HttpServletRequest request,
            HttpServletResponse response) {
        logger.log(Level.INFO, " AJaxServlet's doPost called ... ");
        try {

            String action = request.getParameter("action");
            logger.log(Level.INFO, " AJaxServlet's action = " + action);
            String param = request.getQueryString();
            String value = null;
            String search = request.getParameter("search");
            response.setCharacterEncoding("UTF-8");
            if (ServiceDeskUtil.getInstance().getUserId().longValue() == -1) {
                if (!ServiceDeskUtil.getInstance().reloadCredentials(request)) {
                    logger.log(Level.SEVERE, "AjaxFilter - unable to reload user credential - NOT proceeding further");
                    request.getSession().invalidate();
                    return;
                }
            }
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
                response.setContentType("text/html");
                response.setCharacterEncoding("UTF-8");
                PrintWriter out = response.getWriter();
                try {
                    if (request.getParameter("siteId") != null) {
                        Long siteId = Long.valueOf(request.getParameter("siteId"));
                        if (siteId == -2) {
                            siteId = null;
                        }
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
                response.setContentType("text/plain");
                response.setCharacterEncoding("UTF-8");
                try {
                    if (ComplianceCalculationUtil.getInstance().isScheduleComplianceRunning()) {
                        value = "compliance_running";
                    } else {
                        CalculateCompliance compliance = new CalculateCompliance();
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

                            compliance.updateAllocatedDetails(softwareIds);
                        } else {
                            compliance.updateAllocatedDetails(null);
                        }

                        compliance.applySuiteScanRule(softwareIds);
                        compliance.updateOverallSoftwareCompliance(softwareIds);
                        value = "started";
                    }
                } catch (Exception exp) {
                    exp.printStackTrace();
                    CalculateCompliance.complianceCalculatedCount = -1;
                }
                PrintWriter out = response.getWriter();
                out.print(value);
                out.close();
                return;
            } else if (action != null && action.trim().equalsIgnoreCase("deleteSwInstallation")) {
                String swId = request.getParameter("swId");
                String wsIdsStr = request.getParameter("wsIds");
                value = "null";

                if ((swId != null) && (wsIdsStr != null)) {
                    String[] wsIdsArr = wsIdsStr.split(",");
                    Long[] wsIds = new Long[wsIdsArr.length];
                    for (int i = 0; i < wsIdsArr.length; i++) {
                        wsIds[i] = Long.parseLong(wsIdsArr[i].trim());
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
                String siteIDStr = request.getParameter("siteID");
                String configIDStr = request.getParameter("configID");
                int configID = 0;
                Long siteID = null;
                JSONObject object = null;
                if (ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin") || ServiceDeskUtil.getInstance().isUserContainsRole("SDSiteAdmin") || ServiceDeskUtil.getInstance().isUserContainsRole("HelpdeskConfig")) {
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
                            siteStatus = (ServiceDeskUtil.getInstance().getAllSite(true).get(siteID) == null) ? "InActive" : null;
                        } else {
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
                logger.log(Level.FINE, " Action : searchEditors ");
                if (search == null || search.equals("")) {
                    String reqName = getFromParam(param, "reqName");
                    search = reqName;
                }
                response.setContentType("text/xml");
                response.setCharacterEncoding("UTF-8");
                value = getMatchingApprovers(search);
                if (value != null && value.equals("<ul><li></li></ul>")) {
                    value = "<ul><li>" + XSSEncoder.getInstance().encodeHTML(search) + "</li></ul>";
                }
            } else if (action != null && action.trim().equals("searchMailId")) {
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
                    int index = search.lastIndexOf(",");
                    if (index == -1) {
                        index = search.lastIndexOf(";");
                    }
                    if (index != -1 && index != search.length()) {
                        search = search.substring(index + 1, search.length());
                    }
                    value = getMatchingMailId(search);
                    if (value != null && value.equals("<ul><li></li></ul>")) {
                        value = "<ul><li>" + XSSEncoder.getInstance().encodeHTML(search) + "</li></ul>";
                    }
                }
            } else if ("edit_software_license_type".equals(action)) {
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
                        Iterator it = loption.getRows("SoftwareLicenseOptions");
                        while (it.hasNext()) {
                            row = (Row) it.next();
                            list.add((Long) row.get("LICENSEOPTIONID"));
                        }
                    }
                    if (list != null) {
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
                    ltypeObj.merge(loption);
                    if (ltypeObj.containsTable("SoftwareLicenseTypes")) {
                        Do2XmlConverter.transform(ltypeObj, response.getOutputStream(), "data", true);
                    }
                }
                return;
            } else if ("add_additional_field".equals(action)) {
                Boolean status = new SoftwareUtil().createNewAdditionalField(request);
                response.setContentType("text/plain");
                response.setCharacterEncoding("UTF-8");
                PrintWriter out = response.getWriter();
                out.print("<status>" + status + "</status>");
                out.close();
                return;
            } else if ("add_software_license_type".equals(action)) {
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
                    Long swManufacturer = new Long(request.getParameter("swManufacturer"));
                    Long swInstallationType = new Long(request.getParameter("swInstallationType"));
                    Long swComplianceType = new Long(request.getParameter("swComplianceType"));
                    Long userAccessType = null;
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
                    if (dObject.containsTable("SoftwareLicenseTypes")) {
                        Do2XmlConverter.transform(dObject, response.getOutputStream(), "data", true);
                    }
                }
                return;
            } else if ("add_sw_mfg".equals(action)) {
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
                Long productId = new Long(request.getParameter("productId"));
                if (productId == null || productId <= 0) {
                    return;
                }
                Long siteId = new Long(request.getParameter("siteId"));
                DataObject dObj = null;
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
                Long swManufacturer = new Long(request.getParameter("swManufacturer"));
                DataObject dObj = new SoftwareUtil().getSoftwareLicenseType(swManufacturer, null);

                if (dObj.containsTable("SoftwareLicenseTypes")) {
                    Row row = null;
                    String i18n = null;
                    SDResourceBundle bnd = new SDResourceBundle(request);
                    Iterator it = dObj.getRows("SoftwareLicenseTypes");
                    while (it.hasNext()) {
                        row = (Row) it.next();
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
                Long dept_id = new Long(request.getParameter("deptid"));
                DataObject dObj = AssetUtil.getInstance().getSitesDataObject(dept_id);
                if (dObj != null && !dObj.isEmpty()) {
                    response.setContentType("text/xml");
                    response.setCharacterEncoding("UTF-8");
                    Do2XmlConverter.transform(dObj, response.getOutputStream(), "data", true, null, true, "UTF-8");
                }
                return;
            } else if ("isAssetCIType".equals(action)) {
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
                    if (new SoftwareUtil().isServerSoftware(new Long(request.getParameter("swId")), new Long(request.getParameter("serverSWProduct")))) {
                        PrintWriter out = response.getWriter();
                        out.print("<data>" + bnd.getString("sdp.software.CALDetails.ServerSoftware.notAllowed.search") + "</data>");
                        out.close();
                        return;
                    }
                    swId = new Long(request.getParameter("swId"));
                    if (request.getParameter("licenseOption") != null && swId != null) {
                        Long licenseOption = new Long(request.getParameter("licenseOption"));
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
                JSONObject currencyDetails = new CurrencyUtil().getVendorCurrencyInfo(new Long(request.getParameter("vendorId")));
                response.setContentType("application/json");
                response.setCharacterEncoding("UTF-8");
                PrintWriter out = response.getWriter();
                out.print(currencyDetails);
                out.close();
                return;
            } else if ("fetchBaseCurrency".equals(action)) {
                JSONObject baseCurrencyJson = new CurrencyUtil().getBaseCurrencyJson();
                response.setContentType("application/json");
                response.setCharacterEncoding("UTF-8");
                PrintWriter out = response.getWriter();
                out.print(baseCurrencyJson);
                out.close();
                return;
            } else if ("add_new_vendor".equals(action)) {
                if (ServiceDeskUtil.getSDAuthorizationUtil().isUserPermitted(request, "AddingNewVendor")) {
                    response.setContentType("text/xml");
                    response.setCharacterEncoding("UTF-8");
                    PrintWriter out = response.getWriter();
                    out.print("<result>");
                    try {
                        String vendor = request.getParameter("vendorName");
                        String vendorCurrencyID = request.getParameter("vendorCurrency");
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
                String sttypeid = request.getParameter("swtypeid");
                DataObject data = new SoftwareInfoUtil().getSwTypeDetails(sttypeid);
                response.setContentType("text/xml");
                response.setCharacterEncoding("UTF-8");
                Do2XmlConverter.transform(data, response.getOutputStream(), "data", true);
                return;
            } else if ("get_swcategory_details".equals(action)) {
                String swcategoryid = request.getParameter("swcategoryid");
                DataObject data = new SoftwareInfoUtil().getSWCategoryDetails(swcategoryid);
                response.setContentType("text/xml");
                response.setCharacterEncoding("UTF-8");
                Do2XmlConverter.transform(data, response.getOutputStream(), "data", true);
                return;
            } else if ("loadOUsTree".equals(action)) {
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
                Criteria baseEleCr = new Criteria(Column.getColumn("CIType", "TYPENAME"), "Base Element", 1);
                DataObject data = CMDBUtil.getInstance().getAllCITypesDO(baseEleCr);
                Do2XmlConverter.transform(data, response.getOutputStream(), "data", true);
                return;
            } else if (action != null && action.trim().equals("get_associated_deptsite_users")) {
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
                logger.log(Level.FINE, " Action : get_associated_sites_users ");
                response.setContentType("text/xml");
                response.setCharacterEncoding("UTF-8");
                DataObject data = ServiceDeskUtil.getInstance().getUserSitesAsDo(ServiceDeskUtil.getInstance().getLoggedInUserID(request), "Assets");
                Do2XmlConverter.transform(data, response.getOutputStream(), "data", true);
                return;
            } else if (action != null && action.trim().equals("getWOListViewCount")) {
                String countValue = "false";
                HttpSession httpsession = request.getSession();
                SelectQuery countSql = (SelectQuery) httpsession.getAttribute("WOLISTVIEW_COUNT_QUERY");
                logger.log(Level.INFO, "countSql : " + countSql);
                List tableList = countSql.getTableList();
                Column countCol = null;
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
                response.setContentType("text/plain");
                response.setCharacterEncoding("UTF-8");
                PrintWriter out = response.getWriter();
                String scannedWSName = new POUtil().fetchValidWsNameForServiceTag(request.getParameter("ser_Tag"));
                out.print(scannedWSName);
                out.close();
                return;
            } else if (action != null && action.trim().equals("fetchSerTagForScanWS")) {
                response.setContentType("text/plain");
                response.setCharacterEncoding("UTF-8");
                PrintWriter out = response.getWriter();
                String ser_Tag = new POUtil().getSerTagForWSName(request.getParameter("scan_wsName"));
                out.print(ser_Tag);
                out.close();
                return;
            } else if (action != null && action.trim().equals("serTagCheckForReceive")) {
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
                String attachmentPath = request.getParameter("attchPath");
                File attachmentPathFile = new File(attachmentPath);
                boolean isValidPath = false;
                String defaultAttachmentPath = ServiceDeskUtil.getInstance().getServerHomeDir();
                String newCanonicalPath = attachmentPathFile.getCanonicalPath().toLowerCase() + File.separator;
                String serverCanonicalPath = new File(defaultAttachmentPath).getCanonicalPath().toLowerCase() + File.separator;
                String attachPattern = "^(?!.*\\.\\.).*$";//Server will always relative to the home dir of the server,  ".." should not be allowed
                if (SecurityUtil.matchPattern(attachmentPath, attachPattern) && (newCanonicalPath.equals(serverCanonicalPath) || (!(newCanonicalPath.indexOf(serverCanonicalPath) == 0)))) {
                    isValidPath = true;
                }
                String testFile = "checkForPresence";
                Boolean pathAccessible = false;
                File checkIfPresent = null;
                try {
                    checkIfPresent = new File(attachmentPath + File.separator + testFile);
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
                String isInfoPanelHidden = ServiceDeskUtil.getInstance().getUserPreference(request, "Hide_Report_Info_Panel");//No I18N
                if (!"true".equals(isInfoPanelHidden)) {
                    ServiceDeskUtil.getInstance().setUserPreference(request, "Hide_Report_Info_Panel", "true");//No I18N
                }
            } else if ("saveAD".equals(action)) {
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
                        if ("true".equals(scheduleStr)) {
                            dateStr = request.getParameter("scheduleDays");
                            date = Long.parseLong(dateStr);
                            startdate = request.getParameter("scheduleDate");
                        }
                        FulljsonResponse = ADUtil.getInstance().updateSchedule(schedule, date, startdate, request, "ADFullUserSyncTemplate", "ADFullUserSyncSchedule");
                        if (FulljsonResponse.has("status") && FulljsonResponse.get("status").equals("Success")) {//No I18N
                            DeljsonResponse = ADUtil.getInstance().updateSchedule(schedule, null, null, request, "ADDeltaUserSyncTemplate", "ADDeltaUserSyncSchedule");
                        }
                        mergedJSON = new JSONObject(FulljsonResponse, JSONObject.getNames(FulljsonResponse));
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
                try {
                    ADUtil.getInstance().updateADConfig("SHOW_BANNER", "false"); //No i18N
                } catch (Exception e) {
                    logger.log(Level.INFO, "Exception occured while disabling schedule banner");
                    e.printStackTrace();
                }
                return;
            } else if ("saveSSO".equals(action)) {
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
                JSONObject jsonResponse = new JSONObject();
                response.setContentType("application/json");//No I18N
                response.setCharacterEncoding("UTF-8");//No I18N
                jsonResponse = ServiceDeskUtil.getInstance().getUpdateLocalAuthPass(request);
                PrintWriter out = response.getWriter();
                out.print(jsonResponse);
                out.close();
                return;
            } else if ("reconcile".equals(action)) {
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
                response.setContentType("text/plain");
                if (ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin")) {
                    String cause = "-", message = "-", logTitle = "";
                    int type = 0;
                    Wield wield = Wield.getInstance();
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
                    ServiceDeskUtil.getInstance().populateSystemLog(logTitle, "-", message, cause, type, 4);
                } else {
                    value = "Not Authorized";
                }
                PrintWriter out = response.getWriter();
                out.print(value);
                out.close();
                return;
            } else if ("hideAMSUpdateBand".equals(action.trim())) {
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
                JSONObject jsonResponse = new JSONObject();
                JSONObject gdprObj = new JSONObject();
                gdprObj.put("GDPR_COMPLIANCE_ENABLED", PIIUtil.getInstance().getGDPRStatus_User());
                jsonResponse.put("GDPR", gdprObj);
                value = jsonResponse.toString();
            } else if ("getFileProtectionSettings".equals(action)) {
                JSONObject jsonResponse = new JSONObject();
                JSONObject gdprObj = new JSONObject();
                gdprObj.put("FILE_PROTECTION_ENABLED", Boolean.parseBoolean(PIIUtil.getInstance().isFileProtectionRequired()));
                gdprObj.put("FILE_PROTECTION_PASSWORD", PIIUtil.getInstance().getCommonFileProtectPassword());
                jsonResponse.put("GDPR", gdprObj);
                value = jsonResponse.toString();
            } else if ("updatePrivacySettings".equals(action)) {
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
                response.setContentType("text/plain");
                response.setCharacterEncoding("UTF-8");
                PrintWriter out = response.getWriter();
                String message = new POUtil().fetchProductWithDoubleValue(request.getParameterValues("requestIds"));
                out.print(message);
                out.close();
                return;
            } else if (action != null && action.trim().equals("add_new_product")) {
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
                boolean isSDAdmin = ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin");
                if (isSDAdmin) {
                    String data = request.getParameter("input_data");
                    if (data != null) {
                        JSONObject inputObj = new JSONObject(data);
                        try {
                            JSONArray globalConfigArray = inputObj.getJSONArray("global_config");
                            int len = globalConfigArray.length();
                            for (int i = 0; i < len; i++) {
                                JSONObject globalConfigObj = globalConfigArray.getJSONObject(i);
                                if (globalConfigObj.has("category") && globalConfigObj.has("parameter") && globalConfigObj.has("value")) {
                                    Criteria crit1 = new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"), globalConfigObj.get("category").toString(), 0);
                                    Criteria crit2 = new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), globalConfigObj.get("parameter").toString(), 0);
                                    Criteria criteria = crit1.and(crit2);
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

                JSONObject pwd_Policy = new JSONObject(request.getParameter("input_data"));
                SecuritySettingsUtil securitySettingsUtil = new SecuritySettingsUtil();
                JSONObject jsonResponse = securitySettingsUtil.getUpdatePasswordPolicy(pwd_Policy);
                PrintWriter out = response.getWriter();
                out.print(jsonResponse);
                out.close();
                return;
            } else if ("hideDCContentMsg".equals(action)) {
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
                    String operation = request.getParameter("operation");
                    ServiceDeskUtil.getInstance().setUserPreference(request, operation, "false");
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return;
            } else if ("saveThemes".equals(action)) {
                if (MDHSettings.getInstance().canAllowHelpdeskDBOperations()) {
                    response.setCharacterEncoding("UTF-8");
                    JSONObject colors = new JSONObject(request.getParameter("input_data"));
                    value = CSSUtil.getInstance().applyCustomizedCssSettings(colors);
                }
            } else if ("updateWidgetFilter".equals(action)) {
                updateWidgetFilter(request);
                value = new JSONObject().toString();
            } else if ("updateHeaderImage".equals(action)) {
                value = updateHeaderImage(request).toString();
            } else if ("deleteCI".equals(action)) {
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
                            for (int i = 0; i < ciIdArray.length(); i++) {
                                ciidStr = ciIdArray.optString(i);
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
                        for (int i = 0; i < associatedResourcesIds.size(); i++) {
                            Long rId = (Long) associatedResourcesIds.get(i);
                            assetUtilObj.handleState(rId, inStoreStateId, ServiceDeskUtil.getInstance().getUserId(), true, "After deleting main asset the associated resources are moved to In Store state.");
                        }
                        try {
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
                        if (dae.getMessage() != null) {
                            msg = dae.getMessage();
                            responseObj = new JSONObject().put("response_status", new JSONObject().put("status_code", "4001").put("status", "Failed").put("message", msg));//No I18N
                        }
                        response.setStatus(HttpServletResponse.SC_BAD_REQUEST);//No I18N
                        dae.printStackTrace();
                    } catch (Exception innerE) {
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


}
