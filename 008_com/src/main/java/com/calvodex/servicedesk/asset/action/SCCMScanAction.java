/*
 * Serves an admin page for SCCM connection configurations: `execute` reads the `action` request
 * parameter and either runs one of five JSON handlers (save, test, delete, list all, get one) or
 * forwards to a page view. Every path first requires the Assets module to be enabled and
 * `MDHSettings` to report IT helpdesk mode; otherwise the request goes to `AuthError`. The JSON
 * handlers write straight to the response writer and `execute` returns null for them, so Struts
 * renders no view. Storage, scheduling and deletion go through `SCCMUtil`, and connection checks
 * go through a `DBConnectorUtil` built from the stored connection properties.
 */
package com.calvodex.servicedesk.asset.action;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.servicedesk.asset.util.DBConnectorUtil;
import com.calvodex.servicedesk.asset.util.SCCMUtil;

import java.io.IOException;
import java.io.PrintWriter;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.Properties;
import java.util.ResourceBundle;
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

public class SCCMScanAction extends Action {

    /**
     * Used only by `sendSCCMConfigData`, to log the JSON it built for the list view.
     */
    private Logger logger = Logger.getLogger(SCCMScanAction.class.getName());

    @Override
    public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response)
            throws Exception {
        // Both conditions must hold, so a disabled Assets module blocks the JSON handlers as well
        // as the page views.
        if (ServiceDeskUtil.getInstance().isModuleEnabled("Assets") && MDHSettings.getInstance().isITHelpdesk()) {
            // Set before dispatching, so the attribute is on the request even for the JSON
            // branches that never reach a view.
            request.setAttribute("tabName", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.header.admin"));
            final String action = request.getParameter("action");
            String forwardTo = "sccmhome";
            // A save sent with any method other than POST is forwarded to `AuthError` and no
            // settings are written; delete keeps the same rule, but test, getAll and get accept
            // any method.
            if ("save".equals(action)) {
                if (request.getMethod().equals("POST")) {
                    addAndScheduleSCCM(request, response);
                    return null;
                } else {
                    return mapping.findForward("AuthError");
                }
            }
            else if ("test".equals(action)) {
                testSCCMConnection(request, response);
                return null;
            }
            else if ("delete".equals(action)) {
                if (request.getMethod().equals("POST")) {
                    deleteSCCMConnection(request, response);
                    return null;
                } else {
                    return mapping.findForward("AuthError");
                }
            }
            else if ("getAll".equals(action)) {
                sendSCCMConfigData(request, response);
                return null;
            }
            else if ("get".equals(action)) {
                getSCCMConfigById(request, response);
                return null;
            }
            // This is a plain `if`, not another `else if`, but it is reached only when none of the
            // branches above matched, because each of them returns. A missing or unknown action
            // keeps the default `sccmhome` forward.
            if ("showSCCMpopUp".equals(action)) {
                forwardTo = "sccmadd";
                // The `editSCCM` value is copied to a request attribute only when present, so the
                // add page can tell an edit from a new entry.
                if ((request.getParameter("editSCCM") != null)) {
                    request.setAttribute("editSCCM", request.getParameter("editSCCM"));
                }
            }
            return (mapping.findForward(forwardTo));
        } else {
            return mapping.findForward("AuthError");
        }
    }

    /**
     * Builds one configuration's JSON from `SCCMUtil.getSCCMDetailsDO`, which supplies rows from
     * `SCCMConfigInfo` and `Credentials`. It then reads the linked schedule from `Periodic` by the
     * stored `SCHEDULE_ID`.
     */
    private void getSCCMConfigById(HttpServletRequest request, HttpServletResponse response) throws Exception {
        JSONObject jsonObj = new JSONObject();
        response.setContentType("text/JSON");
        response.setCharacterEncoding("UTF-8");
        final PrintWriter pout = response.getWriter();
        String sccmid = request.getParameter("sccmid");
        // Parsed outside the try, so a missing or non-numeric `sccmid` throws out of `execute`
        // before any JSON is written.
        long sccmId = Long.parseLong(sccmid);
        // Any failure in this block is only printed. The object filled so far is still sent, so
        // the client can receive a subset of the keys, or `{}`.
        try {
            DataObject sccmEditDO = SCCMUtil.getSCCMDetailsDO(sccmId);
            String sccmName = (String) sccmEditDO.getFirstValue("SCCMConfigInfo", "NAME");
            String sccmDesc = (String) sccmEditDO.getFirstValue("SCCMConfigInfo", "DESCRIPTION");
            String hostName = (String) sccmEditDO.getFirstValue("SCCMConfigInfo", "HOSTNAME");
            String dbName = (String) sccmEditDO.getFirstValue("SCCMConfigInfo", "DBNAME");
            long port = (long) sccmEditDO.getFirstValue("SCCMConfigInfo", "PORT");
            long credId = (long) sccmEditDO.getFirstValue("SCCMConfigInfo", "CREDENTIALID");
            long schId = (long) sccmEditDO.getFirstValue("SCCMConfigInfo", "SCHEDULE_ID");
            String credName = (String) sccmEditDO.getFirstValue("Credentials", "NAME");
            long siteId = -1;
            // A null column or the literal string "null" both count as no site, which leaves the
            // -1 marker that selects the localized no-site label below.
            if (!(sccmEditDO.getFirstValue("SCCMConfigInfo", "ASSOCIATEDTOSITE") == null) && !"null".equals(sccmEditDO.getFirstValue("SCCMConfigInfo", "ASSOCIATEDTOSITE"))) {
                siteId = (long) sccmEditDO.getFirstValue("SCCMConfigInfo", "ASSOCIATEDTOSITE");
            }
            jsonObj.put("SCCMID", sccmId);
            jsonObj.put("SCCMNAME", sccmName);
            jsonObj.put("DESCRIPTION", sccmDesc);
            jsonObj.put("HOSTNAME", hostName);
            jsonObj.put("DBNAME", dbName);
            jsonObj.put("PORT", port);
            jsonObj.put("CREDID", credId);
            jsonObj.put("SITEID", siteId);
            jsonObj.put("CREDNAME", credName);
            if (siteId != -1) {
                jsonObj.put("SITENAME", ServiceDeskUtil.getInstance().getSiteName(Long.valueOf(siteId)));
            }
            else{
                jsonObj.put("SITENAME", ResourcesUtil.getInstance().getResourceBundle(request).getString("common.site.nosite"));
            }
            final SelectQuery periodicQuery = (SelectQuery) new SelectQueryImpl(Table.getTable("Periodic"));
            periodicQuery.addSelectColumn(Column.getColumn("Periodic", "*"));
            final Criteria cc = new Criteria(Column.getColumn("Periodic", "SCHEDULE_ID"), schId, 0);
            periodicQuery.setCriteria(cc);
            DataObject teDO = DataAccessUtil.getInstance().get(periodicQuery);
            // `getFirstValue` on the `Periodic` result assumes a matching schedule row; with none,
            // the exception lands in the catch above and the schedule keys are left out.
            long startSch = ((Timestamp) teDO.getFirstValue("Periodic", "START_DATE")).getTime();
            long repeatFreq = (long) teDO.getFirstValue("Periodic", "TIME_PERIOD");
            // Integer division truncates, so a stored period of 48 gives 2 and 36 gives 1.
            repeatFreq = repeatFreq / 24;
            SimpleDateFormat dateFormat = new SimpleDateFormat("dd MMM yyyy, HH:mm:ss");
            String displayTime = dateFormat.format(startSch);
            // Both forms are sent: `SCHTIME` as epoch milliseconds for the form fields, and
            // `SCHTIMEDISPLAY` in a fixed pattern using the server's default time zone.
            jsonObj.put("SCHTIME", startSch);
            jsonObj.put("REPEATFREQ", repeatFreq);
            jsonObj.put("SCHTIMEDISPLAY", displayTime);
        } catch (Exception e) {
            e.printStackTrace();
        }
        pout.print(jsonObj.toString());
        pout.close();
    }


    /**
     * Lists every configuration from one `DataObject` returned by `SCCMUtil.getAllSCCMDO`. All
     * per-configuration data, including the `Task_Input` schedule, the `SCCMLastScanMap` link and
     * the `SCCMScanAudit` result, is looked up in memory with `getRow` rather than by further
     * queries.
     */
    private void sendSCCMConfigData(HttpServletRequest request, HttpServletResponse response) throws Exception {
        response.setContentType("text/JSON");
        response.setCharacterEncoding("UTF-8");
        final PrintWriter pout = response.getWriter();
        ResourceBundle bnd = ResourcesUtil.getInstance().getResourceBundle(request);
        DataObject allSCCMDO = SCCMUtil.getAllSCCMDO();
        Iterator sccmRows = allSCCMDO.getRows("SCCMConfigInfo");
        // The ids are collected and sorted so entries come out in ascending `SCCMID` order,
        // whatever order the rows have in the `DataObject`.
        ArrayList<Long> allIds = new ArrayList<Long>();
        while (sccmRows.hasNext()) {
            Row row = (Row) sccmRows.next();
            allIds.add((Long) row.get("SCCMID"));
        }
        Collections.sort(allIds);
        Iterator<Long> sccmIds = allIds.iterator();
        JSONObject sccmObj = new JSONObject();
        JSONArray allSCCMs = new JSONArray();
        int count = 0;
        while (sccmIds.hasNext()) {
            Long currId = sccmIds.next();
            JSONObject currObj = new JSONObject();
            currObj.put("SCCMID", currId);
            Criteria sccmCriteria = new Criteria(Column.getColumn("SCCMConfigInfo", "SCCMID"), currId, 0);
            Row sccmRow = allSCCMDO.getRow("SCCMConfigInfo", sccmCriteria);
            currObj.put("NAME", (String) sccmRow.get("NAME"));
            currObj.put("DESCRIPTION",(String) sccmRow.get("DESCRIPTION"));
            currObj.put("HOSTNAME", (String) sccmRow.get("HOSTNAME"));
            // `PORT` is sent as a string here, while the single-config response sends it as a
            // number.
            currObj.put("PORT", Long.toString((long) sccmRow.get("PORT")));
            currObj.put("DBNAME", (String) sccmRow.get("DBNAME"));
            String siteName = bnd.getString("common.site.nosite");
            if ((!(sccmRow.get("ASSOCIATEDTOSITE") == null)) && !"null".equals(sccmRow.get("ASSOCIATEDTOSITE"))) {
                siteName = ServiceDeskUtil.getInstance().getSiteName((Long) sccmRow.get("ASSOCIATEDTOSITE"));
            }
            currObj.put("SITENAME", siteName);
            Long currSchId = (Long) sccmRow.get("SCHEDULE_ID");
            // The next scan time comes from the `Task_Input` row that shares this configuration's
            // `SCHEDULE_ID`.
            Criteria teCriteria = new Criteria(Column.getColumn("Task_Input", "SCHEDULE_ID"), currSchId, 0);
            Row teRow = allSCCMDO.getRow("Task_Input", teCriteria);
            // The pattern comes from the current user's date-format preference, so list times
            // follow the user's setting, unlike the fixed pattern in `getSCCMConfigById`.
            SimpleDateFormat dateFormat = new SimpleDateFormat(ResourcesUtil.getInstance().getUserDateFormat(ServiceDeskUtil.getInstance().getUserId()));
            currObj.put("NEXTSCANTIME", dateFormat.format((((Timestamp) teRow.get("SCHEDULE_TIME")).getTime())));
            Criteria mapCriteria = new Criteria(Column.getColumn("SCCMLastScanMap", "SCCMID"), currId, 0);
            Row mapRow = allSCCMDO.getRow("SCCMLastScanMap", mapCriteria);
            // A null `AUDITID` in the last-scan map means no scan has run yet, so placeholder
            // values and the localized first-scan text are sent instead of audit data.
            if (!(mapRow.get("AUDITID") == null)) {
                Long currAuditId = (Long) mapRow.get("AUDITID");
                Criteria auditCriteria = new Criteria(Column.getColumn("SCCMScanAudit", "AUDITID"), currAuditId, 0);
                Row auditRow = allSCCMDO.getRow("SCCMScanAudit", auditCriteria);
                currObj.put("TOTALSCANNEDCOUNT", String.valueOf((Long) auditRow.get("DEVICESUCCESSCOUNT")) );
                currObj.put("NEWWS", (String) auditRow.get("LASTSCANADDED"));
                currObj.put("REMOVEDWS", (String) auditRow.get("LASTSCANREMOVED"));
                currObj.put("SCANSTATUS", String.valueOf((Boolean) auditRow.get("SCANSTATUS")));
                currObj.put("SCANDESC", (String) auditRow.get("COMMENT"));
                currObj.put("LASTSCANID",currAuditId.toString());
                currObj.put("STARTTIME",  dateFormat.format(((Timestamp) auditRow.get("STARTTIME")).getTime()) );
                currObj.put("ISRUNNING", String.valueOf((Boolean) auditRow.get("ISRUNNING")));
                currObj.put("ISFIRSTSCAN", String.valueOf((Boolean) auditRow.get("ISFIRSTSCAN")));
            }
            else{
                // The placeholder branch leaves out `TOTALSCANNEDCOUNT`, `ISRUNNING` and
                // `ISFIRSTSCAN`. It also sends `SCANSTATUS` as a boolean, whereas the audit branch
                // sends it as a string.
                currObj.put("NEWWS", "");
                currObj.put("REMOVEDWS", "");
                currObj.put("SCANSTATUS", Boolean.FALSE);
                currObj.put("SCANDESC", bnd.getString("sdp.discovery.sccm.firstscan"));
                currObj.put("LASTSCANID","0");
                currObj.put("STARTTIME"," -");
            }
            allSCCMs.put(currObj);
            count++;
        }
        sccmObj.put("SCCMDETAILS", allSCCMs);
        // `LENGTH` equals the number of objects placed in `SCCMDETAILS`.
        sccmObj.put("LENGTH", count);
        logger.log(Level.INFO, "The sccmjson is: " + sccmObj);
        pout.print(sccmObj.toString());
        pout.close();
    }

    /**
     * Deletes one configuration through `SCCMUtil.deleteSCCMConfiguration` and reports `ACTION`
     * and an upper-case `STATUS` key.
     */
    private void deleteSCCMConnection(HttpServletRequest request, HttpServletResponse response) throws Exception {

        JSONObject jsonObj = new JSONObject();
        response.setContentType("text/JSON");
        response.setCharacterEncoding("UTF-8");
        final PrintWriter pout = response.getWriter();
        String sccmName = "";
        try {
            // Parsed inside the try, so a bad or missing id produces a FAILURE response rather
            // than an exception.
            Long sccmId = Long.parseLong(request.getParameter("sccmid"));
            jsonObj.put("ACTION", "DELETE");
            SCCMUtil.deleteSCCMConfiguration(sccmId);
            jsonObj.put("STATUS", "SUCCESS");
        } catch (Exception e) {
            e.printStackTrace();
            jsonObj.put("ACTION", "DELETE");
            jsonObj.put("STATUS", "FAILURE");
            // A failed delete is also written to the system log with fixed category and level
            // arguments.
            ServiceDeskUtil.getInstance().populateSystemLog("Scan", "SCCM", "Failed to delete the SCCM: " + sccmName, "INFO", 2, 3);
        }

        pout.print(jsonObj.toString());
        pout.close();
    }


    /**
     * Opens a test connection for a stored configuration and reports SUCCESS or FAILURE under
     * `STATUS`.
     */
    private void testSCCMConnection(HttpServletRequest request, HttpServletResponse response) throws IOException {

        JSONObject jsonObj = new JSONObject();
        response.setContentType("text/JSON");
        response.setCharacterEncoding("UTF-8");
        final PrintWriter pout = response.getWriter();
        String sccmid = request.getParameter("sccmid");
        jsonObj.put("ACTION", "TESTCONN");
        // Unlike in delete, the parse sits outside the try. A bad id throws
        // `NumberFormatException` out of the method, and the JSON already built is never written.
        long sccmId = Long.parseLong(sccmid);
        try {
            Properties prop = SCCMUtil.getSCCMConnectionDetails(sccmId);
            DBConnectorUtil sccmConn = new DBConnectorUtil(prop, false);
            if (sccmConn.testConnection() == true) {
                jsonObj.put("STATUS", "SUCCESS");
            } else {
                jsonObj.put("STATUS", "FAILURE");

            }
        } catch (Exception e) {
            // A failure to load the properties and a failure to connect give the same FAILURE
            // result; only the stack trace tells them apart.
            jsonObj.put("STATUS", "FAILURE");
            e.printStackTrace();
        }
        pout.print(jsonObj.toString());
        pout.close();
    }


    /**
     * Handles both adding and updating. `sccmConf` must be a JSON object whose own `sccmConf`
     * field holds an array of name/value pairs, which are flattened into `addObject` before being
     * passed to `SCCMUtil`. This handler reports a lower-case `status` key, unlike the test and
     * delete handlers.
     */
    private void addAndScheduleSCCM(HttpServletRequest request, HttpServletResponse response) throws IOException {
        JSONObject jsonObj = new JSONObject();
        response.setContentType("text/JSON");
        response.setCharacterEncoding("UTF-8");
        final PrintWriter pout = response.getWriter();
        DataObject sccmDO = null;
        Boolean validData = true;
        try {
            String sccmId = request.getParameter("sccmid");
            String rawConfig = request.getParameter("sccmConf");

            JSONObject sccmConfig = new JSONObject(rawConfig);
            // The field is turned into a string and parsed again, so it may hold either an array
            // or a string containing the array's JSON.
            JSONArray sccmConf = new JSONArray(sccmConfig.get("sccmConf").toString());
            JSONObject addObject = new JSONObject();
            for (int i = 0; i < sccmConf.length(); i++) {
                JSONObject tempObj = sccmConf.getJSONObject(i);
                String propertyName = tempObj.getString("name");
                String propertyValue = tempObj.getString("value");
                // Every field except `description` must be non-blank. For example, a pair whose
                // value is "hostname" with a blank value stops the loop, and the response is
                // `status` FAILED with nothing saved. A pair with no `value` key makes `getString`
                // throw, which the outer catch handles.
                if ((propertyValue == null || "".equals(propertyValue.trim())) && !"description".equals(propertyName)) {
                    validData = false;
                    break;
                }
                addObject.put(propertyName, propertyValue);
            }

            if (validData) {
                // A non-empty `sccmid` selects an update and is added to the settings as `sccmId`;
                // otherwise a new configuration is added.
                if ((sccmId != null) && !"".equals(sccmId)) {
                    addObject.put("sccmId", sccmId);
                    sccmDO = SCCMUtil.updateSCCMSettings(addObject);
                    jsonObj.put("ACTION", "UPDATE");

                } else {
                    sccmDO = SCCMUtil.addSCCMSettings(addObject);
                    jsonObj.put("ACTION", "ADD");
                }
                // Success is judged only by the returned `DataObject` holding a `SCCMConfigInfo`
                // table; a null result is reported as FAILED.
                if (sccmDO != null && sccmDO.containsTable("SCCMConfigInfo")) {
                    jsonObj.put("status", "SUCCESS");
                    Long sccmFinalId = (Long) sccmDO.getFirstValue("SCCMConfigInfo", "SCCMID");
                    String sccmName = (String) sccmDO.getFirstValue("SCCMConfigInfo", "NAME");
                    jsonObj.put("SCCMID", sccmFinalId);
                    jsonObj.put("SCCMNAME", sccmName);
                    String testNow = "";
                    if ((request.getParameter("testNow") != null)) {
                        testNow = request.getParameter("testNow");
                    }
                    // The optional test runs only when `testNow` is exactly "true". Its outcome
                    // goes in `TESTNOW` and never changes the saved `status`.
                    if (testNow.equals("true")) {
                        try {
                            Properties prop = SCCMUtil.getSCCMConnectionDetails(sccmFinalId);
                            DBConnectorUtil sccmConn = new DBConnectorUtil(prop, false);
                            if (sccmConn.testConnection() == true) {
                                jsonObj.put("TESTNOW", "SUCCESS");
                            } else {
                                jsonObj.put("TESTNOW", "FAILURE");

                            }
                        } catch (Exception e) {
                            jsonObj.put("TESTNOW", "FAILURE");
                        }
                    }
                } else {
                    jsonObj.put("status", "FAILED");
                }
            } else {
                jsonObj.put("status", "FAILED");
            }
        } catch (Exception e) {
            e.printStackTrace();
            jsonObj.put("status", "FAILED");
            // If the exception has no cause, org.json's `put` with a null value leaves no
            // `message` key.
            jsonObj.put("message", e.getCause());
        }

        pout.print(jsonObj.toString());
        pout.close();
    }

}
