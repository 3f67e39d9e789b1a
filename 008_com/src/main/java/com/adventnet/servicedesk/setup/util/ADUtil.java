package com.adventnet.servicedesk.setup.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.admin.util.AdminUtil;
import com.adventnet.servicedesk.admin.util.CSVAssetUtil;
import com.adventnet.servicedesk.admin.util.CSVUtil;
import com.adventnet.servicedesk.asset.util.AssetUtil;
import com.adventnet.servicedesk.cmdb.util.CMDBUtil;
import com.adventnet.servicedesk.security.Encoder;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.util.CacheUtil;
import com.adventnet.servicedesk.utils.ADAuthenticationUtil;
import com.adventnet.servicedesk.utils.CSVWriteUtil;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ErrorLogUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.MSPFactory;
import com.adventnet.servicedesk.utils.MSPThreadLocal;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.taskengine.Scheduler;
import com.adventnet.taskengine.util.PersistenceUtil;
import com.calvodex.ads.fw.adsync.ADSyncUtil;
import com.calvodex.ads.fw.domain.ADSDomainHandler;
import com.calvodex.ads.fw.jni.ADSNativeHandler;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.mdh.MDHUsers;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.sdpod.v3api.message.MessageType;
import com.calvodex.servicedesk.additionalfields.AdditionalFieldUtil;
import com.calvodex.servicedesk.security.SecurityUtil;
import com.calvodex.servicedesk.utils.CustomModuleUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Enumeration;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.TimeZone;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.json.JSONArray;
import org.json.JSONObject;

public class ADUtil {

    /**
     * The single instance handed out by getInstance. It is created on the first request and is
     * only assigned there. ADUtil keeps no per-instance fields, so every caller works on the
     * static state below.
     */
    private static ADUtil adUtil = null;
    private static Logger logger = Logger.getLogger(ADUtil.class.getName());
    /**
     * Third value of SDUser.IS_IN_AD beside "true" and "false". updateImportingStatus writes it
     * for a domain's active users before an import. processUserData overwrites it with "true" for
     * each user it handles, and getUserListToCheck treats it like "false" when collecting users to
     * look up again.
     */
    public static final String IMPORTING = "importing";
    public static final String FALSE = "false";
    public static final String TRUE = "true";
    /**
     * Names of directory imports currently in progress. The list is static, so it is shared by
     * every thread. Entries are added and removed only through
     * updateProgressToCurrentADImportList, and getCurrentADProgressList returns this same list
     * rather than a snapshot.
     */
    private static List<String> currentADProgressList = new ArrayList<String>();
    /**
     * NOTIFYTYPE values stored by updateUserOpNotify. USERDELETE is used when requesters were
     * actually deleted in auto delete mode and REQCOUNT when deleted requesters were only
     * reported. TECHCOUNT is used for technicians found deleted in the directory.
     */
    public static final String USERDELETE = "user-delete";
    public static final String REQCOUNT = "req-count";
    public static final String TECHCOUNT = "tech-count";

    /**
     * Synchronized so that two threads asking at the same moment cannot each build their own
     * instance. Later calls return the stored instance without creating anything.
     */
    public static synchronized ADUtil getInstance() throws Exception {
        if (adUtil == null) {
            adUtil = new ADUtil();
        }
        return adUtil;
    }

    /**
     * Enables or disables one directory sync schedule and returns JSON with a status ("Success",
     * "Failure" or "Info") and a localized message. When schedule is true, every schedule except
     * ADDeltaUserSyncSchedule has its day count checked, turned into hours and given a start time
     * that must lie in the future. The values then go to CalendarScheduler.handleADScheduling
     * together with the current schedule rows. When schedule is false, the task is suspended only
     * if it is enabled. Any exception becomes a Failure response instead of propagating.
     */
    public JSONObject updateSchedule(Boolean schedule, Long days, String date, HttpServletRequest request, String taskTemplateName, String scheduleName) throws Exception {
        JSONObject jsonResponse = new JSONObject();
        logger.log(Level.INFO, "inside updateSchedule {0} {1} {2} {3} {4}", new Object[]{schedule, days, date, taskTemplateName, scheduleName});
        try {
            if (schedule) {
                HashMap hash = new HashMap();
                Long time = 0L;
                Long time_period = days;
                // The delta schedule skips the checks and the time handling. It is saved with the
                // day count passed in as its interval, not multiplied by 24, and with a start
                // timestamp of 0 milliseconds.
                if (!"ADDeltaUserSyncSchedule".equals(scheduleName)) {
                    boolean isFullSync = "ADFullUserSyncSchedule".equals(scheduleName);
                    // The checks run in this order: zero gets its own message, the full sync
                    // schedule needs at least 7 days, and every schedule needs 0 to 365 days.
                    // Because && binds tighter than ||, the test reads (isFullSync && days < 7) ||
                    // days < 0 || days > 365. So a 5-day interval fails only for the full sync
                    // schedule, while 400 days fails for all of them.
                    if (time_period == 0) {
                        jsonResponse.put("status", "Failure");
                        jsonResponse.put("message", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.adschedule.days.zero"));
                        return jsonResponse;
                    } else if (isFullSync && time_period < 7 || time_period < 0 || time_period > 365) {
                        jsonResponse.put("status", "Failure");
                        jsonResponse.put("message", ResourcesUtil.getInstance().getResourceBundle(request).getString(isFullSync ? "sdp.fullSyncSchedule.interval.invalid" : "sdp.adschedule.interval.invalid"));
                        return jsonResponse;
                    }
                    //Dealing with in hours. 
                    time_period = time_period * 24;
                    // In other builds conversionFactor stays 0, so the typed time is taken as
                    // server time. time_period is already in hours here: 7 days became 168, the
                    // figure that scheduleBannerNeeded compares and that getLDAPScheduleDetails
                    // divides back by 24.
                    Long conversionFactor = 0L;
                    // The typed date is parsed in the server's default zone, so adding (server
                    // offset minus client offset) moves it to the instant the user meant. With
                    // both offsets in milliseconds, a server at 0 and a user at +3600000 give
                    // -3600000. A "10:00 AM" typed by that user then becomes 09:00 in server time.
                    if (ServiceDeskUtil.getInstance().isServiceDeskBuild()) {
                        TimeZone timezone = TimeZone.getDefault(); //server timezone
                        Long serverTimeZoneOffset = new Long(timezone.getOffset(new Date().getTime()));
                        Long clientTimeZoneOffset = getClientTimeZoneOffset();
                        conversionFactor = serverTimeZoneOffset - clientTimeZoneOffset;
                        logger.log(Level.FINE, "SERVER " + serverTimeZoneOffset + " cliend " + clientTimeZoneOffset + " convF " + conversionFactor);
                    }
                    GregorianCalendar cal = new GregorianCalendar(Locale.US);
                    SimpleDateFormat format = new SimpleDateFormat("MMM dd, yyyy hh:mm a");
                    // The date must match the pattern "MMM dd, yyyy hh:mm a": a month
                    // abbreviation, a 12-hour clock and an AM/PM marker, parsed with the default
                    // locale. Text that does not match throws a ParseException, which the outer
                    // catch turns into a Failure response.
                    cal.setTime(format.parse(date));
                    //Shift the given time from the user's timezone to the server timezone.
                    time = cal.getTime().getTime() + conversionFactor;
                    // The comparison uses the shifted time, so a first run that falls before the
                    // current server time is refused with the "time must be greater" message.
                    if (time < new Date().getTime()) {
                        jsonResponse.put("status", "Failure");
                        jsonResponse.put("message", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.adschedule.time.greater"));
                        return jsonResponse;
                    }
                }
                // These four keys are what CalendarScheduler.handleADScheduling receives.
                // START_DATE wraps the shifted epoch milliseconds. schedule_interval carries the
                // hour count, or the raw day value for the delta schedule.
                hash.put("schedule_name", scheduleName);
                hash.put("taskTemplateName", taskTemplateName);
                hash.put("schedule_interval", time_period);
                hash.put("START_DATE", new Timestamp(time));
                String sysLogMessage = scheduleName + " : Time_Interval : " + time_period + " start_date : " + time;
                ErrorLogUtil.getInstance().populateCommonSystemLog("Admin", "Active Directory Schedule", sysLogMessage, "", 2, 2);
                // The Schedule, Task_Input and Periodic rows currently stored under this name are
                // passed along with the new values. getScheduleObject yields null if its query
                // fails.
                CalendarScheduler.handleADScheduling(hash, getScheduleObject(scheduleName));
                jsonResponse.put("status", "Success");
                jsonResponse.put("message", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.SettingsAction.success.save"));
            } else {
                //Condition for unschedule
                if (AdminUtil.getInstance().isScheduleEnabled(taskTemplateName)) {
                    // Only an enabled template is suspended and written to the system log. A
                    // disable request for a template that is already off changes nothing and
                    // answers Info with the no-changes message.
                    AdminUtil.getInstance().suspendTask(taskTemplateName);
                    ErrorLogUtil.getInstance().populateCommonSystemLog("Admin", "Active Directory Schedule", scheduleName + " disabled.", "", 2, 2);
                    jsonResponse.put("status", "Success");
                    jsonResponse.put("message", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.SettingsAction.success.save"));
                } else {
                    jsonResponse.put("status", "Info");
                    jsonResponse.put("message", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.common.nochangestosave"));
                }
            }
            // Runs after both enabling and disabling, so the response also carries the next run
            // time, keyed by schedule name, whenever the template is still enabled. The early
            // validation returns above skip this step.
            populateScheduleDetInJson(jsonResponse, scheduleName, taskTemplateName);
        } catch (Exception e) {
            e.printStackTrace();
            jsonResponse.put("status", "Failure");
            jsonResponse.put("message", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.adschedule.failure"));
        }
        return jsonResponse;
    }

    /**
     * Adds the next run time of scheduleName to the response, formatted with the current user's
     * time pattern. It does so only when the schedule has a Task_Input row and its template is
     * enabled. SCHEDULE_TIME of the first Task_Input row is the value used. Any failure, a null
     * schedule object included, is only logged, so the caller's response is kept.
     */
    private void populateScheduleDetInJson(JSONObject responseJSON, String scheduleName, String taskTemplateName) {
        try {
            DataObject dob = getScheduleObject(scheduleName);
            if (dob.containsTable("Task_Input") && AdminUtil.getInstance().isScheduleEnabled(taskTemplateName)) {
                Date date = new Date(((Timestamp) dob.getFirstValue("Task_Input", "SCHEDULE_TIME")).getTime());
                String timeFormat = ServiceDeskUtil.getTimeFormatForUser(ServiceDeskUtil.getInstance().getUserId());
                String personalizedNxtSch = new SimpleDateFormat(timeFormat).format(date);
                responseJSON.put(scheduleName, personalizedNxtSch);
            }
        } catch (Exception e) {
            logger.log(Level.INFO, "Exception in setting the schedule details in json for schedule " + scheduleName + ". Message: " + e.getMessage());
        }

    }

    /**
     * Checks only that the request carries the parameters an action needs, not their values, and
     * returns false when one is missing. "saveAD" needs schedule, plus scheduleDays and
     * scheduleDate when schedule is "true". "userDeleteSettings" needs deleteSync and
     * deleteOption, and "resetPwd" needs domainName, newPwd and acct. Any other check name returns
     * true.
     */
    public boolean validateInput(String check, HttpServletRequest request) throws Exception {
        boolean mandatory = true;

        if ("saveAD".equals(check)) {
            // A missing schedule parameter fails the check. A schedule value other than "true"
            // passes without needing the day and date parameters.
            String schedule = request.getParameter("schedule");
            if (schedule != null) {
                if ("true".equals(schedule)) {
                    String days = request.getParameter("scheduleDays");
                    String date = request.getParameter("scheduleDate");
                    logger.log(Level.FINE, "{0} ; {1} ; {2}; {3}", new Object[]{days, date});

                    if (days == null || date == null) {
                        mandatory = false;
                    }
                }
            } else {
                mandatory = false;
            }
        } else if ("userDeleteSettings".equals(check)) {
            String deleteSync = request.getParameter("deleteSync");
            String deleteOption = request.getParameter("deleteOption");
            logger.log(Level.FINE, "{0} ; {1} ", new Object[]{deleteSync, deleteOption});
            if (deleteSync == null || deleteOption == null) {
                mandatory = false;
            }
        } else if ("resetPwd".equals(check)) {
            String domainName = request.getParameter("domainName");
            String newPwd = request.getParameter("newPwd");
            String compAcct = request.getParameter("acct");
            if (!(domainName != null && newPwd != null && compAcct != null)) {
                mandatory = false;
            } else {
                mandatory = true;
            }
        }
        return mandatory;
    }

    /**
     * Returns the GMTOFFSET of the time zone definition that matches the TIMEZONEID in the current
     * user's profile. If the profile row exists but no definition matches, the result is 0. If
     * there is no profile row, the server's current offset in milliseconds is returned, which
     * makes updateSchedule's conversion factor 0.
     */
    public Long getClientTimeZoneOffset() throws Exception {
        Long cl = 0L;
        Integer clInt = new Integer(0);
        Long userId = ServiceDeskUtil.getInstance().getUserId();
        Row row = ResourcesUtil.getInstance().getSDUserProfileRow(userId);
        Long timeZone = 0L;
        if (row != null) {
            timeZone = (Long) row.get("TIMEZONEID");
            logger.log(Level.FINE, "OBTAINED TIMEZONEID IS " + timeZone);
            HashMap hmmm = ResourcesUtil.getInstance().getTimeZoneDefinitions();
            Row r = (Row) hmmm.get(timeZone);
            if (r != null) {
                clInt = (Integer) r.get("GMTOFFSET");
            }
            cl = Long.parseLong(String.valueOf(clInt));
        } else { //if the user profile row is missing.
            TimeZone timezone = TimeZone.getDefault(); //server timezone
            cl = new Long(timezone.getOffset(new Date().getTime()));
        }
        return cl;
    }

    /**
     * Saves the "sync deleted users" settings and, optionally, the DeleteSyncADUserSchedule. With
     * deleteSync on, SYNC_DELETED_USER and DELETE_USER_TYPE are written only when they differ from
     * the stored ADConfig values, and each write sets a Success answer. With deleteSync off,
     * SYNC_DELETED_USER is set to "false" without comparing. The schedule is suspended whenever
     * deleteSync and delSchedule are not both true. Exceptions become a Failure response.
     */
    public JSONObject updateDeleteUserSettings(Boolean deleteSync, String deleteOption, HttpServletRequest request, Boolean delSchedule, String delScheduleDays, String delScheduleDate) throws Exception {
        logger.log(Level.INFO, "inside updateDeleteUserSettings {0} {1}", new Object[]{deleteSync, deleteOption});
        JSONObject jsonResponse = new JSONObject();
        try {
            String taskTemplateName = "DeleteSyncADUserTemplate";
            String scheduleName = "DeleteSyncADUserSchedule";
            if (deleteSync) {
                HashMap hm = getADConfigDetails();
                // Compares the string form of the Boolean, "true", with the stored value. A stored
                // value in another case or a missing entry counts as a change.
                if (!String.valueOf(deleteSync).equals(hm.get("SYNC_DELETED_USER"))) {
                    updateADConfig("SYNC_DELETED_USER", "true");
                    jsonResponse.put("status", "Success");
                    jsonResponse.put("message", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.SettingsAction.success.save"));
                }

                // deleteOption must not be null here. Elsewhere in this class only "auto" triggers
                // real deletion in checkDeletedUsersInSDUser, and any other stored value means
                // report only.
                if (!deleteOption.equals(hm.get("DELETE_USER_TYPE"))) {
                    updateADConfig("DELETE_USER_TYPE", deleteOption);
                    jsonResponse.put("status", "Success");
                    jsonResponse.put("message", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.SettingsAction.success.save"));
                }
                String sysLogMessage = "Deleted Users Settings in AD page changed to : " + deleteSync + " : " + deleteOption;
                ErrorLogUtil.getInstance().populateCommonSystemLog("Admin", "Active Directory", sysLogMessage, "", 2, 2);
                logger.log(Level.FINE, "DELETE SYNC IS CHECKED. {0}", deleteOption);
                // When a delete schedule is requested, updateSchedule's result replaces the whole
                // response, so the Success set above for changed settings gives way to the
                // schedule outcome. delScheduleDays must parse as a long.
                if (delSchedule) {
                    Long date = Long.parseLong(delScheduleDays);
                    jsonResponse = getInstance().updateSchedule(deleteSync, date, delScheduleDate, request, taskTemplateName, scheduleName);
                }
            } else {
                updateADConfig("SYNC_DELETED_USER", "false");
                String sysLogMessage = "Deleted Users Settings in AD page changed to : " + deleteSync + " : " + deleteOption;
                ErrorLogUtil.getInstance().populateCommonSystemLog("Admin", "Active Directory", sysLogMessage, "", 2, 2);
                logger.log(Level.FINE, "DELETE SYNC IS UNCHECKED. {0}", deleteSync);
                jsonResponse.put("status", "Success");
                jsonResponse.put("message", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.SettingsAction.success.save"));
            }
            // Reached when delete sync is off, and when it is on without a schedule. An enabled
            // template is suspended. Otherwise the Info no-changes answer is used only when no
            // status was set earlier, which happens only with delete sync on and both stored
            // values already equal.
            if (!(deleteSync && delSchedule)) {
                //Condition for unschedule
                if (AdminUtil.getInstance().isScheduleEnabled(taskTemplateName)) {
                    AdminUtil.getInstance().suspendTask(taskTemplateName);
                    ErrorLogUtil.getInstance().populateCommonSystemLog("Admin", "Active Directory Schedule", "AD Delete sync disabled.", "", 2, 2);
                    jsonResponse.put("status", "Success");
                    jsonResponse.put("message", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.SettingsAction.success.save"));
                } else if (!jsonResponse.has("status")) {
                    jsonResponse.put("status", "Info");
                    jsonResponse.put("message", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.common.nochangestosave"));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            jsonResponse.put("status", "Failure");
            jsonResponse.put("message", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.adschedule.failure"));
        }
        return jsonResponse;
    }

    /**
     * Converts the LDAP full sync form values for updateSchedule, using the
     * LDAPFullUserSyncTemplate and LDAPFullUserSyncSchedule pair. A blank or missing day count is
     * passed as null.
     */
    public JSONObject updateLdapSchedule(HttpServletRequest request, Boolean ldapSchedule, String ldapScheduleDays, String ldapScheduleDate) throws Exception {
        logger.log(Level.INFO, "inside updateLdapSchedule {0} {1} {2}", new Object[]{ldapSchedule, ldapScheduleDays, ldapScheduleDate});
        JSONObject jsonResponse = new JSONObject();
        try {
            String taskTemplateName = "LDAPFullUserSyncTemplate";
            String scheduleName = "LDAPFullUserSyncSchedule";
            Long date = ldapScheduleDays != null && !ldapScheduleDays.isEmpty() ? Long.parseLong(ldapScheduleDays) : null;
            jsonResponse = ADUtil.getInstance().updateSchedule(ldapSchedule, date, ldapScheduleDate, request, taskTemplateName, scheduleName);
        } catch (Exception e) {
            e.printStackTrace();
            jsonResponse.put("status", "Failure");
            jsonResponse.put("message", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.adschedule.failure"));
        }
        return jsonResponse;
    }

    /**
     * Returns false only when the stored SYNC_DELETED_USER equals the string form of deleteSync
     * and the stored DELETE_USER_TYPE equals deleteOption. Any difference, a missing stored value
     * included, returns true.
     */
    private Boolean valueChangedForDeleteSettings(Boolean deleteSync, String deleteOption) throws Exception {
        HashMap hash = getADConfigDetails();
        boolean result = true;
        if (String.valueOf(deleteSync).equals(hash.get("SYNC_DELETED_USER")) && deleteOption.equals(hash.get("DELETE_USER_TYPE"))) {
            result = false;
        }
        return result;
    }

    /**
     * Returns the ADConfig table as a map from PARAMETER to PARAMVALUE. When the cache has no
     * "ADCONFIG" entry, every ADConfig row is read and the new map is stored there; otherwise the
     * cached map is returned. A parameter with no row is simply absent, so callers get null from
     * get().
     */
    public HashMap getADConfigDetails() throws Exception {
        HashMap hm = (HashMap) CacheUtil.getFromCache("ADCONFIG");
        HashMap returnhm = new HashMap();
        if (hm == null) {
            SelectQuery sq = new SelectQueryImpl(Table.getTable("ADConfig"));
            sq.addSelectColumn(Column.getColumn("ADConfig", "*"));
            DataObject d = DataAccessUtil.getInstance().get(sq);
            logger.log(Level.FINE, "DATAOBJECT INTO CACHE IS " + d);
            ArrayList tableNames = new ArrayList();
            tableNames.add("ADConfig");
            Iterator i = d.getRows("ADConfig");
            while (i.hasNext()) {
                Row r = (Row) i.next();
                returnhm.put((String) r.get("PARAMETER"), (String) r.get("PARAMVALUE"));
            }
            logger.log(Level.FINE, "Hashmap  adding to cache is " + returnhm.toString());
            // The cache entry is stored together with a list naming the ADConfig table.
            // updateADConfig itself never calls CacheUtil.
            CacheUtil.addToCache("ADCONFIG", returnhm, tableNames);
            hm = returnhm;
        } else {
            logger.log(Level.FINE, "Hashmap from cache is " + hm.toString());
        }
        return hm;
    }

    /**
     * Saves pass-through authentication settings for one domain. It reads and decrypts the
     * computer account form fields and requires domain, account, bind string and DNS server. It
     * then looks up the domain's stored controller and login credentials and runs
     * CreateComputerAccount.vbs when the domain or account changed. Finally it replaces the
     * SSOConfiguration rows with thirteen property rows. Outcomes go into the ssoStatus and
     * ssoMessage keys of result, while an exception is reported under status and message instead.
     */
    private JSONObject setSSODetails(HttpServletRequest request, JSONObject result) throws Exception {
        try {
            String domainController = null,
                    domainLoginName = null,
                    password = null;
            Long domainId = null;

            String domainName = request.getParameter("domainName");
            String compAcct = request.getParameter("compacctname");
            String acctPwd = request.getParameter("acctpassword");
            // The password arrives RSA-encrypted from the form and is decrypted only when it is
            // non-blank; a blank value stays as sent.
            if (acctPwd != null && !"".equals(acctPwd.trim())) {
                acctPwd = SecurityUtil.getInstance().decryptDataWithRSA(acctPwd);
            }
            String dnsServerIP = request.getParameter("dnsServerIP");
            String bindStr = request.getParameter("bindStr");
            String site = request.getParameter("site");
            String pwdChanged = request.getParameter("changePwd");
            String domainChanged = request.getParameter("domainchanged");
            String compAcctChanged = request.getParameter("compacctchanged");
            String logLevel = "3";
            String enableLog = request.getParameter("enableDebugger");
            if ("true".equals(enableLog)) {
                logLevel = "5";
            }

            // These trims expect every one of these parameters to be present; a missing one
            // throws, and the outer catch reports a Failure. site is neither trimmed nor checked.
            domainName = domainName.trim();
            compAcct = compAcct.trim();
            acctPwd = acctPwd.trim();
            dnsServerIP = dnsServerIP.trim();
            bindStr = bindStr.trim();
            String enctAcctPwd = "";
            String fullAcctName = "";

            if ("".equals(domainName) || "".equals(compAcct) || "".equals(bindStr) || "".equals(dnsServerIP)) {//If any of the above fields is missing, report failure
                result.put("ssoStatus", "Failure");
                result.put("ssoMessage", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.ad.sso.mandatory"));
                return result;
            } else {
                DataObject dObject = AssetUtil.getInstance().getDomainInfo(domainName);
                // Loads all SSOConfiguration rows. When some exist, the stored encoded password
                // and account name are read, so an unchanged form keeps the old credentials.
                DataObject jespaConfigDO = DataAccessUtil.getInstance().get("SSOConfiguration", (Criteria) null);
                //Check if credentials available in DB
                if (jespaConfigDO.size("SSOConfiguration") > 0) {
                    Criteria cr = new Criteria(Column.getColumn("SSOConfiguration", "PROP"), "jespa.service.password", QueryConstants.EQUAL);
                    enctAcctPwd = (String) jespaConfigDO.getValue("SSOConfiguration", "VALUE", cr);
                    Criteria cr1 = new Criteria(Column.getColumn("SSOConfiguration", "PROP"), "jespa.service.acctname", QueryConstants.EQUAL);
                    fullAcctName = (String) jespaConfigDO.getValue("SSOConfiguration", "VALUE", cr1);
                }//New creds, so encrypt the passwd
                else if (jespaConfigDO.size("SSOConfiguration") == -1) {
                    // When size reports -1 for SSOConfiguration, the typed password is encoded
                    // right away. A size of 0 leaves enctAcctPwd empty unless the change flag
                    // below is set.
                    enctAcctPwd = Encoder.convertToNewBase(acctPwd.trim());
                }
                //If New password ,encrypt it            
                logger.log(Level.INFO, "is password changed :" + pwdChanged);
                // The changePwd flag makes the typed password be encoded, overriding the value
                // read from the stored rows. A missing flag or the value "false" leaves the stored
                // value in use.
                if (pwdChanged != null && pwdChanged != "" && !pwdChanged.equals("false") && acctPwd != null) {
                    enctAcctPwd = Encoder.convertToNewBase(acctPwd.trim());
                }

                // Pass-through needs the domain to have both directory server information and
                // login information stored; otherwise a failure is returned and nothing is saved.
                if (!dObject.isEmpty() && dObject.containsTable("SDActiveDirectoryInfo") && dObject.containsTable("DomainLoginInfo")) {
                    if (dObject.containsTable("DomainInfo")) {
                        Row domainRow = dObject.getFirstRow("DomainInfo");
                        domainId = (Long) domainRow.get("DOMAINID");
                    }
                    if (dObject.containsTable("SDActiveDirectoryInfo")) {
                        Row row = dObject.getFirstRow("SDActiveDirectoryInfo");
                        domainController = (String) row.get("SERVER_NAME");
                    }
                    if (dObject.containsTable("DomainLoginInfo")) {
                        Row row = dObject.getFirstRow("DomainLoginInfo");
                        domainLoginName = (String) row.get("DOMAINLOGINNAME");
                        if (dObject.containsTable("PasswordInfo")) {
                            row = dObject.getFirstRow("PasswordInfo");    //get password from password info
                            password = (String) row.get("DOMAINPASSWORD");
                        }
                    }

                    // The script's argument slots are fixed by position: 0 computer account, 1 new
                    // account password, 2 domain name, 3 domain controller, 4 domain login name, 5
                    // stored domain password. A null or empty value leaves its slot null, and the
                    // positions never shift.
                    String[] args = new String[6];
                    int j = 0;
                    args[j++] = compAcct;
                    if (domainName != null && !domainName.equals("")) {
                        args[2] = domainName;
                    }
                    if (domainController != null && !domainController.equals("")) {
                        args[3] = domainController;
                    }
                    if (domainLoginName != null && !domainLoginName.equals("")) {
                        args[4] = domainLoginName;
                    }
                    for (int p = 0; p < args.length; p++) {
                        logger.log(Level.FINE, "args is : " + args[p]);
                    }
                    if (acctPwd != null && !acctPwd.equals("")) {//New password for account                        
                        args[1] = acctPwd;
                    }
                    if (password != null && !password.equals("")) {//Password for the domainloginname                        
                        args[5] = password;
                    }

                    // The script path is the configuration directory plus
                    // scripts/CreateComputerAccount.vbs. resetCompAcctPwd builds its path from the
                    // root directory and conf instead.
                    String vbsFile = SDDataManager.getInstance().getConfDir() + "scripts" + File.separator + "CreateComputerAccount.vbs";
                    boolean ret = false;
                    // The script runs only when the form says the domain or the computer account
                    // changed. Otherwise ret is true and only the stored properties are rewritten.
                    if ((domainChanged != null && domainChanged != "" && !domainChanged.equals("false")) || (compAcctChanged != null && compAcctChanged != "" && !compAcctChanged.equals("false"))) {
                        logger.log(Level.INFO, "domain or computer acct changed..hence calling vb script");
                        ret = executeVbsFile(vbsFile, args, request, result);
                    } else {
                        ret = true;
                    }
                    logger.log(Level.INFO, "Return from VBScript is:" + ret);
                    ArrayList keyList = new ArrayList(8);
                    ArrayList valueList = new ArrayList(8);
                    List tableName = new ArrayList(1);
                    // Principal name of the service account: the account name, then "$@", then the
                    // bind string in upper case. For example, "websrv" and "corp.local" give
                    // "websrv$@CORP.LOCAL".
                    fullAcctName = compAcct + "$@" + bindStr.toUpperCase();
                    if (fullAcctName == null || fullAcctName == "") {
                        result.put("ssoStatus", "Failure");
                        result.put("ssoMessage", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.activedirectory.sso.failure"));
                        return result;
                    }
                    keyList.add(0, "jespa.bindstr");
                    keyList.add(1, "jespa.service.acctname");
                    keyList.add(2, "jespa.service.password");
                    keyList.add(3, "jespa.dns.servers");
                    keyList.add(4, "jespa.account.canonicalForm");
                    keyList.add(5, "jespa.log.level");
                    keyList.add(6, "jespa.domainname");
                    keyList.add(7, "jespa.fallback.location");
                    keyList.add(8, "jespa.dns.site");
                    keyList.add(9, "jespa.msrpc.useNamedPipe");
                    keyList.add(10, "jespa.log.path");
                    keyList.add(11, "provider.classname");
                    keyList.add(12, "fallback.location");

                    valueList.add(0, bindStr);
                    valueList.add(1, fullAcctName);
                    valueList.add(2, enctAcctPwd);
                    valueList.add(3, dnsServerIP);
                    valueList.add(4, "3");
                    valueList.add(5, logLevel);
                    valueList.add(6, domainName);
                    valueList.add(7, "jsp/index.jsp");
                    valueList.add(8, site);
                    valueList.add(9, "false");
                    valueList.add(10, "sso.log");
                    valueList.add(11, "com.adventnet.servicedesk.authentication.CustomNTLMV2SecurityProvider");
                    valueList.add(12, "/jsp/index.jsp?logoutSkipNV2Filter=true");

                    tableName.add("SSOConfiguration");
                    // Existing rows are deleted and that deletion is persisted first; then all
                    // thirteen rows are added as new rows. A save therefore replaces the property
                    // set rather than merging into it.
                    if (jespaConfigDO.size("SSOConfiguration") > 0) {
                        jespaConfigDO.deleteRows("SSOConfiguration", (Criteria) null);
                        ResourcesUtil.getInstance().update(jespaConfigDO);
                    }
                    // Index i pairs keyList and valueList, so the two lists must stay in step.
                    // Index 4 holds the fixed string "3", and index 5 holds the log level from
                    // enableDebugger: "5" when it is "true", otherwise "3".
                    for (int i = 0; i <= 12; i++) {
                        Row jespaCredRow = new Row("SSOConfiguration");
                        jespaCredRow.set("PROP", keyList.get(i));
                        jespaCredRow.set("VALUE", valueList.get(i));
                        jespaConfigDO.addRow(jespaCredRow);
                    }
                    // The property-change flag is raised and the rows are added even when the
                    // script step reported a failure.
                    ServiceDeskUtil.isPropModified = true;
                    ResourcesUtil.getInstance().add(jespaConfigDO);
                    // Success is written only when the script step succeeded or was skipped. On a
                    // script failure, executeVbsFile has already put the failure keys into result,
                    // although the properties were still saved above.
                    if (ret) {
                        result.put("ssoStatus", "Success");
                        result.put("ssoMessage", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.ad.sso.enable.success"));
                    }

                } else {
                    logger.log(Level.FINE, "Domain : " + domainName);
                    String msg = "No Data available";
                    logger.log(Level.INFO, msg);
                    result.put("ssoStatus", "Failure");
                    result.put("ssoMessage", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.ad.sso.importreq.failure"));
                    return result;
                }

            }
        } catch (Exception e) {
            e.printStackTrace();
            result.put("status", "Failure");
            result.put("message", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.adschedule.failure"));
        }
        return result;
    }

    /**
     * Turns pass-through on or off in the GlobalConfig SSO category and mirrors the state in the
     * session attribute SSO_ENABLED. Any operation other than "disable" enables it, and disabling
     * also removes LOGGED_USER and LOGGED_DOMAIN from the session. An existing row is updated in
     * place. Otherwise a new STATUS row is inserted inside a user transaction that is rolled back
     * and rethrown on failure.
     */
    public void updateSSO(String operation, HttpSession session) throws Exception {
        Criteria ouCriteria = new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"), "SSO", QueryConstants.EQUAL);
        DataObject ssoDO = DataAccessUtil.getInstance().get("GlobalConfig", ouCriteria);
        ErrorLogUtil.getInstance().populateCommonSystemLog("Admin", "SSO", "User: trying to " + operation + "  Pass-through Authentication", "", 2, 2);
        // Only the first GlobalConfig row of the SSO category is changed, whatever its PARAMETER,
        // while getSSOStatus reads the STATUS parameter by name.
        if (ssoDO.containsTable("GlobalConfig") && !ssoDO.isEmpty()) {
            Row ssoRow = ssoDO.getFirstRow("GlobalConfig");
            if ("disable".equals(operation)) {
                ssoRow.set("PARAMVALUE", "false");
                session.setAttribute("SSO_ENABLED", "false");
                session.removeAttribute("LOGGED_USER");
                session.removeAttribute("LOGGED_DOMAIN");
            } else {
                ssoRow.set("PARAMVALUE", "true");
                session.setAttribute("SSO_ENABLED", "true");
            }
            ssoDO.updateRow(ssoRow);
            ResourcesUtil.getInstance().update(ssoDO);
        } else {
            Row globalRow = new Row("GlobalConfig");
            globalRow.set("CATEGORY", "SSO");
            globalRow.set("PARAMETER", "STATUS");
            if ("disable".equals(operation)) {
                globalRow.set("PARAMVALUE", "false");
                session.setAttribute("SSO_ENABLED", "false");
                session.removeAttribute("LOGGED_USER");
                session.removeAttribute("LOGGED_DOMAIN");
            } else {
                globalRow.set("PARAMVALUE", "true");
                session.setAttribute("SSO_ENABLED", "true");
            }
            ssoDO.addRow(globalRow);
            try {
                ResourcesUtil.getInstance().getUserTransaction().begin();
                ResourcesUtil.getInstance().add(ssoDO);
                ResourcesUtil.getInstance().getUserTransaction().commit();
            } catch (Exception e) {
                e.printStackTrace();
                AssetUtil.rollback();
                throw e;
            }
        }
    }

    /**
     * True only when the stored SSO STATUS value is exactly "true"; a missing value or any other
     * text gives false.
     */
    public boolean getSSOStatus() throws Exception {
        String result = GlobalConfigUtil.getInstance().getGlobalConfigValue("STATUS", "SSO");
        logger.log(Level.FINE, "RESULT OF THE SSO STATUS " + result);
        if ("true".equals(result)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Applies the authentication form. With ADAuthEnabled "true", directory authentication is
     * switched on if it is off, and pass-through is then configured and enabled or disabled
     * according to ssoEnabled. Otherwise directory authentication and pass-through are both turned
     * off if they are active. The returned JSON can hold a status/message pair for authentication
     * and an ssoStatus/ssoMessage pair for pass-through at the same time.
     */
    public JSONObject saveSSO(HttpServletRequest request) throws Exception {
        JSONObject result = new JSONObject();
        try {
            String adAuth = request.getParameter("ADAuthEnabled");
            if ("true".equals(adAuth)) {
                // Replaces result with the authentication outcome, which is a Failure when no
                // public domain exists. The pass-through steps below still run in that case.
                if (!ADAuthenticationUtil.getInstance().isADAuthenticationEnabled()) {
                    result = saveADAuthSettings(request);
                }
                String ssoEnabled = request.getParameter("ssoEnabled");
                if ("true".equals(ssoEnabled)) {
                    // Enabling follows setSSODetails without looking at the ssoStatus it reported.
                    result = setSSODetails(request, result);
                    try {
                        getInstance().updateSSO("enable", request.getSession());
                        // Deletes every RememberMeDetails row whose REMEMBERMEID is not null,
                        // clearing the stored remember-me entries once pass-through is enabled.
                        Criteria c = new Criteria(Column.getColumn("RememberMeDetails", "REMEMBERMEID"), null, QueryConstants.NOT_EQUAL);
                        DataAccessUtil.getInstance().delete(c);
                    } catch (Exception e) {
                        e.printStackTrace();
                        result.put("status", "Failure");
                        result.put("message", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.ad.sso.dbupdate.fail"));
                    }
                } else {//sso disabled
                    // Pass-through is disabled only when it is currently on. If it is already off,
                    // Info is returned unless the authentication step above has already set a
                    // status.
                    if (getSSOStatus()) {
                        try {
                            getInstance().updateSSO("disable", request.getSession());
                            result.put("ssoStatus", "Success");
                            result.put("ssoMessage", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.ad.sso.disable.success"));
                        } catch (Exception e) {
                            e.printStackTrace();
                            result.put("status", "Failure");
                            result.put("message", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.ad.sso.disable.failed"));
                        }
                    } else if (!result.has("status")) { // if status is not already set by adAuth scenario
                        result.put("status", "Info");
                        result.put("message", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.common.nochangestosave"));
                    }
                }
            } else {//auth is disabled we need to remove all of this.
                // Going back to default authentication also switches off pass-through when it is
                // enabled. A failure in that step is reported only in the ssoStatus keys, and the
                // authentication Success stays.
                if (ADAuthenticationUtil.getInstance().isADAuthenticationEnabled()) {
                    ADAuthenticationUtil.getInstance().enableDefaultAuthentication();
                    ErrorLogUtil.getInstance().populateCommonSystemLog("Admin", "Active Directory", "User: trying to disable Active Directory Authentication", "", 2, 2);
                    result.put("status", "Success");
                    result.put("message", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.ad.adauth.disable.success"));
                    try {
                        if (getSSOStatus()) {
                            getInstance().updateSSO("disable", request.getSession());
                            result.put("ssoStatus", "Success");
                            result.put("ssoMessage", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.ad.sso.disable.success"));
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        result.put("ssoStatus", "Failure");
                        result.put("ssoMessage", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.ad.sso.disable.failed"));
                    }
                } else {
                    result.put("status", "Info");
                    result.put("message", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.common.nochangestosave"));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            result.put("status", "Failure");
            result.put("message", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.adschedule.failure"));
        }
        return result;
    }

    /**
     * Returns the public domains (DomainInfo.ISPUBLIC true) joined with their
     * SDActiveDirectoryInfo rows. The result is cached under "PUBLIC_DOMAIN_INFO" with both table
     * names and is handed to the cache even when it is empty.
     */
    public DataObject getPublicDomainDO() throws Exception {
        DataObject dObject = (DataObject) CacheUtil.getFromCache("PUBLIC_DOMAIN_INFO");
        if (dObject == null) {
            String tableName = "DomainInfo";
            String tableName1 = "SDActiveDirectoryInfo";
            SelectQuery sq = new SelectQueryImpl(Table.getTable(tableName));
            sq.addSelectColumn(Column.getColumn(tableName, "DOMAINID"));
            sq.addSelectColumn(Column.getColumn(tableName, "ISPUBLIC"));
            sq.addSelectColumn(Column.getColumn(tableName1, "AD_ID"));
            sq.addSelectColumn(Column.getColumn(tableName1, "DOMAIN_ID"));
            sq.addSelectColumn(Column.getColumn(tableName1, "SERVER_NAME"));
            String[] baseColumns = {"DOMAINID"};
            String[] referenceColumns = {"DOMAIN_ID"};
            Join j1 = new Join(tableName, tableName1, baseColumns, referenceColumns, 2);
            sq.addJoin(j1);
            Boolean isPublic = true;
            Criteria c = new Criteria(Column.getColumn("DomainInfo", "ISPUBLIC"), isPublic, QueryConstants.EQUAL);
            sq.setCriteria(c);
            dObject = DataAccessUtil.getInstance().get(sq);
            ArrayList tableNames = new ArrayList();
            tableNames.add("DomainInfo");
            tableNames.add("SDActiveDirectoryInfo");
            CacheUtil.addToCache("PUBLIC_DOMAIN_INFO", dObject, tableNames);
        }
        return dObject;
    }

    /**
     * Enables directory authentication only when getPublicDomainDO finds at least one public
     * domain. Otherwise it returns a Failure about the domain controller and changes nothing.
     */
    private JSONObject saveADAuthSettings(HttpServletRequest request) throws Exception {
        JSONObject result = new JSONObject();
        DataObject dObject = getPublicDomainDO();
        if (dObject.isEmpty()) {
            result.put("status", "Failure");
            result.put("message", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.activedirectory.enable.failure.incorrectdomaincontroller"));
        } else {
            StringBuffer delBuf = new StringBuffer();
            delBuf.append("User: trying to enable Active Directory Authentication\n");
            ErrorLogUtil.getInstance().populateCommonSystemLog("Admin", "Active Directory", delBuf.toString(), "", 2, 2);
            logger.log(Level.INFO, "Trying to enable Active Directory Authentication by :::: " + delBuf.toString());
            ADAuthenticationUtil.getInstance().enableADAuthentication();
            result.put("status", "Success");
            result.put("message", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.activedirectory.enable.success"));
        }
        return result;
    }

    private boolean executeVbsFile(String vbsFile, String[] args, HttpServletRequest request, JSONObject result) throws Exception {
        boolean isSuccess = true;

        try {
            // The three fixed words come first and the six argument slots are copied after them,
            // giving nine command elements.
            String[] command = new String[args.length + 3];
            command[0] = "cscript";
            command[1] = "//Nologo";
            command[2] = vbsFile;
            if (args != null) {
                System.arraycopy(args, 0, command, 3, args.length);
            }
            Process process = Runtime.getRuntime().exec(command, null);
            String acctName = "";
            String acct = "";
            String bndString = "";
            String scriptOutput = readInputStream(process);
            logger.log(Level.FINE, "script output is :" + scriptOutput);
            // The checks form an if/else chain, so only the first matching case sets isSuccess.
            // The already-exists case is accepted both inside the "Error" branch and on its own.
            if (scriptOutput.indexOf("Error") != -1) {
                if (scriptOutput.contains("80071392") || scriptOutput.contains("The object already exists.")) {
                    logger.log(Level.INFO, ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.ad.sso.acctexists.failure"));
                    isSuccess = true;//Error while creating account since the account already exists.So we proceed with the other steps.
                } else {
                    result.put("ssoStatus", "Failure");
                    result.put("ssoMessage", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.ad.sso.acct.failure"));
                    isSuccess = false;
                }
            } else if (scriptOutput.contains("The server is not operational")) {
                result.put("ssoStatus", "Failure");
                result.put("ssoMessage", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.ad.sso.adserver.failure"));
                isSuccess = false;
            } else if (scriptOutput.contains("The object already exists.")) {
                logger.log(Level.INFO, ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.ad.sso.acctexists.failure"));
                isSuccess = true;//Error while creating account since the account already exists.So we proceed with the other steps.
            } else if (scriptOutput.contains("General access denied error") || scriptOutput.contains("Logon failure")) {
                result.put("ssoStatus", "Failure");
                result.put("ssoMessage", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.ad.sso.noaccess"));
                isSuccess = false;
            } else if (scriptOutput.contains("(null)") || scriptOutput.contains("CreateComputerAccount.vbs")) {//No creds entered
                result.put("ssoStatus", "Failure");
                result.put("ssoMessage", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.ad.sso.acct.failure"));
                isSuccess = false;
            }
            // The password is decrypted again from the request because the reset call and the
            // command lines below need its plain form.
            String acctPwd = request.getParameter("acctpassword");
            if (acctPwd != null && !"".equals(acctPwd.trim())) {
                acctPwd = SecurityUtil.getInstance().decryptDataWithRSA(acctPwd);
            }
            // For an existing account, the password is reset through resetCompAcctPwd without
            // touching the stored properties (updateDB false). The manual reset command is added
            // only if that reset fails.
            if (scriptOutput.contains("The object already exists.")) {
                isSuccess = true;//Error while creating account since the account already exists.So we proceed with the other steps.  
                String compacctname = request.getParameter("compacctname");
                String bndstr = request.getParameter("bindStr");
                String domain = request.getParameter("domainName");
                if (bndstr != null) {
                    bndstr = bndstr.toUpperCase();
                }
                logger.log(Level.INFO, "Computer account with same name already exists, hence calling resetpassword script to reset the password in AD alone..");
                boolean ret1 = resetCompAcctPwd(request, domain, compacctname, acctPwd, false, result);
                isSuccess = ret1;
                if (!isSuccess) {
                    result.put("resetCommand", "cscript SetComputerPass.vbs " + compacctname + " /p " + acctPwd + " /d " + domain);
                }
            } else {
                // For every other outcome, success included, both manual command lines are added
                // to result.
                String compacctname = request.getParameter("compacctname");
                String domain = request.getParameter("domainName");
                result.put("resetCommand", "cscript SetComputerPass.vbs " + compacctname + " /p " + acctPwd + " /d " + domain);
                result.put("createCommand", "cscript NewComputerAccount.vbs " + compacctname + " /p " + acctPwd + " /d " + domain);
            }
            // Output such as "SUCCESS#<account>$@<realm>#<bind>" is split on "#", giving the
            // account as the second field and the bind string as the third. The account is then
            // split on "$@", and its first part is kept.
            if (scriptOutput.contains("SUCCESS#")) {
                String[] out1 = scriptOutput.split("#");
                String[] out2 = scriptOutput.split("#");
                if (out1 != null) {
                    acct = out1[1];
                    bndString = out1[2];
                }
                if (bndString != null && bndString != "") {
                    bndString = bndString.toLowerCase();
                }
                if (acct != null && acct != "") {
                    out2 = acct.split("\\$\\@");
                }
                acctName = out2[0];
            }

        } catch (IOException ioe) {
            logger.log(Level.INFO, "Execption while executing vb script - " + ioe.getMessage());
            ioe.printStackTrace();
            isSuccess = false;

        }
        return isSuccess;
    }

    /**
     * Starts one reader thread for the process's standard output and one for its standard error,
     * then polls their completed flags every 10 seconds. After 31 sleeps (310 seconds) without
     * both finishing, it appends a timeout note, leaves the loop and stops the readers still
     * alive. The returned text is any note, then everything read from standard output, then
     * standard error. An exception is appended as text instead of being thrown.
     */
    private String readInputStream(Process proc) {
        String output = "";

        try {
            // The empty output string is only each thread's starting text; the results come back
            // through it.output and et.output after the wait.
            InputStreamThread it = new InputStreamThread(proc, output);
            it.start();
            ErrorStreamThread et = new ErrorStreamThread(proc, output);
            et.start();
            int count = 0;
            while (it.completed != true || et.completed != true) {
                //wait for the stream readers, giving up after about five minutes
                if (count++ <= 30) {
                    try {
                        Thread.sleep(10000);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    output = output + " Script thread not responding..Hence quitting the thread.";
                    break;
                }
            }
            if (it.isAlive()) {
                it.stop();
            }
            if (et.isAlive()) {
                et.stop();
            }
            output = output + it.output;
            output = output + et.output;
        } catch (Exception e) {
            output = output + "\n Exception caught while executing the process : " + e.getMessage();
            e.printStackTrace();
        }

        return output;
    }

    /**
     * Reads the process's standard output line by line into its own output field, ending each line
     * with "\n". completed is set in finally, so readInputStream stops waiting even when reading
     * fails.
     */
    private static class InputStreamThread extends Thread {

        Process p;
        String output;
        boolean completed = false;

        public InputStreamThread(Process p, String output) {
            this.p = p;
            this.output = output;
        }

        @Override
        public void run() {
            try {
                BufferedReader reader = new BufferedReader(new InputStreamReader(p.getInputStream()));
                String line = null;
                while ((line = reader.readLine()) != null) {
                    output = output + line + "\n";
                }
                reader.close();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                completed = true;
            }
        }
    }

    /**
     * Same as InputStreamThread but for standard error. Reading both streams on separate threads
     * keeps the child process from blocking on a full pipe while the other stream is being read.
     */
    private static class ErrorStreamThread extends Thread {

        Process p;
        String output;
        boolean completed = false;

        public ErrorStreamThread(Process p, String output) {
            this.p = p;
            this.output = output;
        }

        @Override
        public void run() {
            try {
                BufferedReader err = new BufferedReader(new InputStreamReader(p.getErrorStream()));
                String line = null;
                while ((line = err.readLine()) != null) {
                    output = output + line + "\n";
                }
                err.close();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                completed = true;
            }
        }
    }

    //function to reset the computer acct password in case it already exists  
    private boolean resetCompAcctPwd(HttpServletRequest request, String domainName, String compAcct, String newPwd, boolean updateDB, JSONObject result) throws Exception {
        // Resets a computer account's password in the directory with ResetComputerPwd.vbs, using
        // the domain's stored controller and login credentials. Domain, account and new password
        // must be non-empty. If one is empty, or the domain lacks directory data, a failure goes
        // into result and false is returned. With updateDB true, the encoded service password
        // stored in SSOConfiguration is replaced too. Returns true only when the script output
        // contains "SUCCESS#".
        String domainController = null,
                domainLoginName = null,
                domainPassword = null;
        Long domainId = null;

        String enctAcctPwd = "";
        domainName = domainName.trim();
        compAcct = compAcct.trim();
        // domainName and compAcct are trimmed first, so an all-blank value counts as empty. newPwd
        // is compared untrimmed, so a password of spaces passes this check.
        if ("".equals(domainName) || "".equals(compAcct) || "".equals(newPwd)) {//If any of the above fields is missing, report failure
            result.put("ssoStatus", "Failure");
            result.put("ssoMessage", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.ad.sso.mandatory"));
            return false;
        } else {
            // The encoded form is used only in the database update below, while the script gets
            // the plain password in slot 1.
            enctAcctPwd = Encoder.convertToNewBase(newPwd.trim());
            DataObject dObject = AssetUtil.getInstance().getDomainInfo(domainName);
            if (!dObject.isEmpty() && dObject.containsTable("SDActiveDirectoryInfo") && dObject.containsTable("DomainLoginInfo")) {

                if (dObject.containsTable("DomainInfo")) {
                    Row domainRow = dObject.getFirstRow("DomainInfo");
                    domainId = (Long) domainRow.get("DOMAINID");
                }
                if (dObject.containsTable("SDActiveDirectoryInfo")) {
                    Row row = dObject.getFirstRow("SDActiveDirectoryInfo");
                    domainController = (String) row.get("SERVER_NAME");
                }
                if (dObject.containsTable("DomainLoginInfo")) {
                    Row row = dObject.getFirstRow("DomainLoginInfo");
                    domainLoginName = (String) row.get("DOMAINLOGINNAME");
                    if (dObject.containsTable("PasswordInfo")) {
                        row = dObject.getFirstRow("PasswordInfo");    //get password from password info
                        domainPassword = (String) row.get("DOMAINPASSWORD");
                    }
                }
                // Same six positional slots as in setSSODetails: account, new password, domain,
                // controller, login name and stored domain password.
                String[] args = new String[6];
                int j = 0;
                args[j++] = compAcct;
                if (newPwd != null && !newPwd.equals("")) {
                    args[1] = newPwd;
                }
                if (domainName != null && !domainName.equals("")) {
                    args[2] = domainName;
                }
                if (domainController != null && !domainController.equals("")) {
                    args[3] = domainController;
                }
                if (domainLoginName != null && !domainLoginName.equals("")) {
                    args[4] = domainLoginName;
                }

                if (domainPassword != null && !domainPassword.equals("")) {
                    args[5] = domainPassword;
                }
                // The path is the root directory plus conf/scripts/ResetComputerPwd.vbs.
                String vbsFile = SDDataManager.getInstance().getRootDir() + "conf" + File.separator + "scripts" + File.separator + "ResetComputerPwd.vbs";
                boolean ret = false;

                String[] command = new String[args.length + 3];
                command[0] = "cscript";
                command[1] = "//Nologo";
                command[2] = vbsFile;
                if (args != null) {
                    System.arraycopy(args, 0, command, 3, args.length);
                }
                Process process = Runtime.getRuntime().exec(command, null);
                String scriptOutput = readInputStream(process);
                if (scriptOutput.contains("SUCCESS#")) {
                    ret = true;
                }

                if (updateDB) {
                    Criteria criteria = new Criteria(Column.getColumn("SSOConfiguration", "PROP"), "jespa.service.password", QueryConstants.EQUAL);
                    DataObject jespaConfigDO = DataAccessUtil.getInstance().get("SSOConfiguration", (Criteria) null);
                    // The stored password row is replaced only when more than one SSOConfiguration
                    // row exists, such as the thirteen written by setSSODetails; with zero or one
                    // row nothing is written.
                    if (jespaConfigDO.size("SSOConfiguration") > 1) {
                        jespaConfigDO.deleteRows("SSOConfiguration", criteria);
                        ResourcesUtil.getInstance().update(jespaConfigDO);
                        //now we need to update our configs with the new password
                        Row jespaCredRow = new Row("SSOConfiguration");
                        jespaCredRow.set("PROP", "jespa.service.password");
                        jespaCredRow.set("VALUE", enctAcctPwd);
                        jespaConfigDO.addRow(jespaCredRow);
                        ResourcesUtil.getInstance().update(jespaConfigDO);
                        ServiceDeskUtil.isPropModified = true;
                    }

                    Criteria cr = new Criteria(Column.getColumn("SSOConfiguration", "PROP"), "jespa.dns.servers", QueryConstants.EQUAL);
                    Criteria cr1 = new Criteria(Column.getColumn("SSOConfiguration", "PROP"), "jespa.bindstr", QueryConstants.EQUAL);
                    Criteria cr2 = new Criteria(Column.getColumn("SSOConfiguration", "PROP"), "jespa.service.acctname", QueryConstants.EQUAL);
                }

                // A failed reset writes the generic password-reset failure into result. Callers
                // add the manual command themselves.
                if (!ret) {
                    result.put("ssoStatus", "Failure");
                    result.put("ssoMessage", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.robo.messages.passwordreset.failure"));
                }
                return ret;
            } else {
                String msg = "Domain : " + domainName + " - No Data available";
                logger.log(Level.INFO, msg);
                result.put("ssoStatus", "Failure");
                result.put("ssoMessage", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.ad.sso.importreq.failure"));
                return false;
            }
        }

    }

    /**
     * Sets PARAMVALUE of the ADConfig row whose PARAMETER matches. No row is inserted when the
     * parameter is absent, and the map cached by getADConfigDetails is not changed here.
     */
    public void updateADConfig(String parameter, String paramvalue) throws Exception {
        UpdateQuery uq = new UpdateQueryImpl("ADConfig");
        uq.setCriteria(new Criteria(Column.getColumn("ADConfig", "PARAMETER"), parameter, QueryConstants.EQUAL));
        uq.setUpdateColumn("PARAMVALUE", paramvalue);
        ResourcesUtil.getInstance().update(uq);
    }

    /**
     * Deletes the given requesters in batches and records each outcome in two CSV attachments, one
     * for successes and one for failures, both using the thirteen headers below. The batch size
     * comes from the USER_DELETE_BATCH_COUNT setting. It returns successCount and failedCount as
     * strings, and attDetails as the merged file maps of both writers.
     */
    public HashMap writeCSVfile(ArrayList userIdAL, String domainName) throws Exception {
        int successUserCount = 0, failedUserCount = 0;
        CSVWriteUtil cwS = new CSVWriteUtil();
        CSVWriteUtil cwF = new CSVWriteUtil();
        String basefileName = "Requesters_" + domainName + "_Deletion";
        ArrayList headers = new ArrayList();
        headers.add("ciid");
        headers.add("userid");
        headers.add("loginName");
        headers.add("firstName");
        headers.add("lastname");
        headers.add("middleName");
        headers.add("jobtitle");
        headers.add("email");
        headers.add("mobile");
        headers.add("phone");
        headers.add("sitename");
        headers.add("departmentName");
        headers.add("domainName");
        cwS.initializeObject(basefileName + "_Success", "SystemLog", headers);
        cwF.initializeObject(basefileName + "_Failure", "SystemLog", headers);
        HashMap adconfig = getADConfigDetails();
        
        // USER_DELETE_BATCH_COUNT must be present and numeric. For example, 250 ids with a batch
        // of 100 run as [0,100), [100,200) and [200,250), the last end clamped to the list size.
        Integer batch = Integer.parseInt((String) adconfig.get("USER_DELETE_BATCH_COUNT"));
        String[] userArray = (String[]) userIdAL.toArray(new String[userIdAL.size()]);
        
        for (int i = 0; i < userArray.length; i += batch) {
            int j = i + batch;
            if (userArray.length <= (i + batch)) {
                j = userArray.length;
            }
            String[] userTempArray = Arrays.copyOfRange(userArray, i, j);
            
            // The ids are expected as numeric strings. They are parsed to Long for the detail
            // lookup, while the delete call receives the same batch as strings.
            ArrayList userTempAL = new ArrayList(userIdAL.subList(i, j));
            Long[] delUserIdArray = new Long[userTempAL.size()];
            for (int id = 0; id < userTempAL.size(); id++) {
                delUserIdArray[id] = Long.parseLong((String) userTempAL.get(id));
            }
            
            // Details are fetched before the delete call and keyed by id string, so each response
            // entry can be matched to its CSV row.
            HashMap userDetails = getUserDetails(delUserIdArray);
            int k=0;
            ArrayList contentSuccess = new ArrayList();
            ArrayList contentFailure = new ArrayList();
            JSONObject delResult = new JSONObject();
        
            try {
                // An exception from the delete call is only printed, and delResult stays an empty
                // object.
                delResult = UserAdminUtil.getInstance().deleteRequestersFromAD(userTempAL);
            } catch (Exception e) {
                e.printStackTrace();
            }
                // Each response_status entry carries id and status. "failed" counts as a failure;
                // every other status counts as a success and is also written to the system log.
                JSONArray result = delResult.getJSONArray("response_status");
                for (; k < result.length(); k++) {
                    JSONObject res = (JSONObject) result.getJSONObject(k);
                    String status = res.getString("status");
                    String uid = res.getString("id");
                    HashMap hm = (HashMap) userDetails.get(uid);
                    if ("failed".equals(status)) {
                        failedUserCount++;
                        contentFailure.add(hm);
                    } else {
                        successUserCount++;
                        ErrorLogUtil.getInstance().populateCommonSystemLog("Admin", "AD User Delete Sync", hm.get("name") + " - user got deleted during delte sync", "", 2, 3);
                        contentSuccess.add(hm);
                    }
                }
            if (!contentSuccess.isEmpty()) {
                cwS.write(contentSuccess);
            }

            if (!contentFailure.isEmpty()) {
                cwF.write(contentFailure);
            }
        }
        // The two file maps are merged with putAll, failure second, so a key present in both keeps
        // the failure writer's entry.
        HashMap successFile = new HashMap();
        successFile = cwS.getFileMap();
        HashMap failureFile = new HashMap();
        failureFile = cwF.getFileMap();
        logger.log(Level.FINE, "SUCCESS file name in hm " + successFile.toString());
        HashMap fileMap = new HashMap();
        fileMap.putAll(successFile);
        fileMap.putAll(failureFile);

        HashMap deleteResult = new HashMap();
        deleteResult.put("failedCount", String.valueOf(failedUserCount));
        deleteResult.put("successCount", String.valueOf(successUserCount));
        deleteResult.put("attDetails", fileMap);

        return deleteResult;
    }
    
    /**
     * Writes one CSV per map key, named "Failed_Users_<key>", with a single sAMAccountName column
     * listing that key's accounts. All files are then attached to the system log entry errorId.
     * One CSVWriteUtil is re-initialized for each key, and its file map is merged after each key.
     * Any exception logs the whole failed-user map instead of attaching it.
     */
    public void addFailedUsersAsCSV(HashMap<String, List<String>> failedUsersMap, Long errorId){
        try{
        CSVWriteUtil csF = new CSVWriteUtil();
        HashMap fileMap = new HashMap();
        
            for(String key: failedUsersMap.keySet()){
                String fileName = "Failed_Users_"+key;
            
                ArrayList headers = new ArrayList();
                headers.add("sAMAccountName");
                csF.initializeObject(fileName, "SystemLog", headers);
            
                ArrayList content = new ArrayList();
                List<String> value = failedUsersMap.get(key);
                for(String sam: value){
                    HashMap map = new HashMap();
                    map.put("sAMAccountName", sam);
                    content.add(map);
                }
                if(!content.isEmpty()){
                    try{
                        csF.write(content);
                    }catch (Exception e) {
                        logger.log(Level.FINE, "Error writing data to file");
                        }    
                }
                fileMap.putAll(csF.getFileMap());
        }
        HashMap failedUsersResult = new HashMap();
        failedUsersResult.put("attDetails", fileMap);
        // The merged file map is wrapped under attDetails, the same shape writeCSVfile returns,
        // before the attachment ids are created and mapped to errorId.
        ArrayList attachid = ErrorLogUtil.getInstance().addAndRetAttachmentIdCommon(errorId, failedUsersResult);
            if (attachid != null) {
                ErrorLogUtil.getInstance().addErroidAttachmentMapping(errorId, attachid);
            }
        }catch(Exception e){
            logger.log(Level.INFO, "Error while converting failed users list to CSV. Hence Failed users are printed here : "+failedUsersMap.toString());
            e.printStackTrace();
        }
    }

    /**
     * Looks up the users through the entity API list call with an "id =" search criterion over the
     * array. It returns a map from id string to the CSV row built by getUserDetailsAsHM, and the
     * list request asks for at most 100 rows. Errors are printed, and whatever was collected so
     * far is returned.
     */
    public HashMap getUserDetails(Long[] delUserIdArray) {
        //data for updating in csvwrite object
        HashMap userDetails = new HashMap();
        try {
            JSONObject search_criteria = new JSONObject();
            search_criteria.put("field", "id");
            search_criteria.put("condition", "=");
            search_criteria.put("values", delUserIdArray);
            JSONObject listInfo = new JSONObject().put("search_criteria", search_criteria);
            listInfo.put("row_count", 100);
            JSONArray usersJSON = null;
            // In an MDH setup the "orguser" entity is queried. Otherwise "user" is queried with
            // the org-admin operation flag set to FALSE for the call and set to TRUE afterwards.
            if (MDHSettings.getInstance().isMDHSetup()) {
                usersJSON = SDPAPIUtil.getJSONArrayForEntity("orguser", listInfo, null, false, false);
            } else {
                MDHThreadLocal.setOrgAdminOperation(Boolean.FALSE);
                usersJSON = SDPAPIUtil.getJSONArrayForEntity("user", listInfo, null, false, false);
                MDHThreadLocal.setOrgAdminOperation(Boolean.TRUE);
            }
            for (int i = 0; i < usersJSON.length(); i++) {
                JSONObject user = (JSONObject) usersJSON.get(i);
                String userid = (String) user.get("id");
                HashMap userDet = getUserDetailsAsHM(user);
                userDetails.put(userid, userDet);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return userDetails;
    }

    /**
     * Flattens an API user object into the keys used as CSV headers in writeCSVfile, plus "name"
     * for log messages; JSON nulls become Java nulls. Department and site names are read from the
     * nested department object and the domain name from domain. A missing nested object leaves its
     * keys out of the map.
     */
    public HashMap getUserDetailsAsHM(JSONObject user) {
        HashMap hm = new HashMap();
        hm.put("userid", user.isNull("id") ? null :user.get("id"));
        hm.put("firstName", user.isNull("first_name") ? null :user.get("first_name"));
        hm.put("middleName", user.isNull("middle_name") ? null :user.get("middle_name"));
        hm.put("lastname", user.isNull("last_name") ? null :user.get("last_name"));
        hm.put("jobtitle", user.isNull("jobtitle") ? null :user.get("jobtitle"));
        hm.put("email", user.isNull("email_id") ? null :user.get("email_id"));
        hm.put("mobile", user.isNull("mobile") ? null :user.get("mobile"));
        hm.put("phone", user.isNull("phone") ? null :user.get("phone"));
        hm.put("loginName", user.isNull("login_name") ? null :user.get("login_name"));
        hm.put("name", user.isNull("name") ?null : user.get("name"));
        if (!user.isNull("department")) {
            hm.put("departmentName", user.getJSONObject("department").isNull("name") ? null : user.getJSONObject("department").get("name"));
            if (!user.getJSONObject("department").isNull("site")) {
                hm.put("sitename", user.getJSONObject("department").getJSONObject("site").isNull("name") ? null : user.getJSONObject("department").getJSONObject("site").get("name"));
            }
        }
        if (!user.isNull("domain")) {
            hm.put("domainName", user.getJSONObject("domain").isNull("name") ? null : user.getJSONObject("domain").get("name"));
        }
        return hm;
    }

    /**
     * Records who ran the last import in ADConfig LAST_IMPORTED_BY. When no current user id is
     * available, user id 1 is recorded. Exceptions are only logged.
     */
    public void updateADImportUser() {
        try {
            Long userid = ServiceDeskUtil.getInstance().getUserId();
            if (userid == null) {
                userid = new Long(1);
            }
            updateADConfig("LAST_IMPORTED_BY", String.valueOf(userid));
            logger.log(Level.FINE, "Imported by user is  {0}", new Object[]{userid});
        } catch (Exception e) {
            logger.log(Level.INFO, "Exception while saving the imported by user details. " + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Stores the current epoch milliseconds, as a string, in ADConfig LAST_IMPORTED_AT. Exceptions
     * are only logged.
     */
    public void updateADImportTime() {
        try {
            Long currentTime = System.currentTimeMillis();
            updateADConfig("LAST_IMPORTED_AT", String.valueOf(currentTime));
        } catch (Exception e) {
            logger.log(Level.INFO, "!!! Exception while updating Last Ad Info " + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Sets SDUser.IS_IN_AD for every user matching crit. The update runs through
     * MDHSettings.updateAllHelpdeskData rather than as a plain update.
     */
    public void updateISINAD(Criteria crit, String paramvalue) throws Exception {
        UpdateQuery uqi = new UpdateQueryImpl("SDUser");
        uqi.setCriteria(crit);
        uqi.setUpdateColumn("IS_IN_AD", paramvalue);
        logger.log(Level.FINE, "Update query to be passed is " + uqi);
        MDHSettings.getInstance().updateAllHelpdeskData(uqi);
    }

    /**
     * Sets IS_IN_AD for a list of user ids in IN-clause batches. The batch size is 10000 unless
     * ADConfig BATCH_VALUE overrides it, and a null or empty list does nothing.
     */
    public void updateISINAD(ArrayList userid, String paramvalue) throws Exception {
        int div_number = 10000;
        if (userid != null && !userid.isEmpty()) {
            logger.log(Level.FINE, "UPDATING THE USER STATUS AS TRUE" + userid);
            HashMap adconfigvalues = ADUtil.getInstance().getADConfigDetails();
            if (adconfigvalues.containsKey("BATCH_VALUE")) {
                div_number = Integer.parseInt((String) adconfigvalues.get("BATCH_VALUE"));
            }
            int orig_size = 0;
            int flag = div_number;
            // Worked example with 25000 ids and a batch of 10000. The first window is [0,10000);
            // 20000 < 25000 moves it to [10000,20000); 30000 is not below 25000, so the last
            // window ends at the list size, [20000,25000). Reaching the size ends the loop, and
            // exactly 10000 ids give a single batch.
            if (userid.size() >= div_number) {
                //update in batches of div_number users
                while (div_number <= userid.size()) {
                    List result_userid = new ArrayList();
                    result_userid = userid.subList(orig_size, div_number);
                    UpdateQuery uqi = new UpdateQueryImpl("SDUser");
                    uqi.setCriteria(new Criteria(Column.getColumn("SDUser", "USERID"), result_userid.toArray(), QueryConstants.IN));
                    uqi.setUpdateColumn("IS_IN_AD", paramvalue);
                    logger.log(Level.FINE, "Update query to be passed is " + uqi);
                    MDHSettings.getInstance().updateAllHelpdeskData(uqi);
                    if (div_number == userid.size()) {
                        break;
                    } else if ((div_number + flag) < userid.size()) {
                        orig_size = orig_size + flag;
                        div_number = div_number + flag;
                    } else {

                        orig_size = orig_size + flag;
                        div_number = userid.size();
                    }
                }
            } else {
                UpdateQuery uqi = new UpdateQueryImpl("SDUser");
                uqi.setCriteria(new Criteria(Column.getColumn("SDUser", "USERID"), userid.toArray(), QueryConstants.IN));
                uqi.setUpdateColumn("IS_IN_AD", paramvalue);
                logger.log(Level.FINE, "Update query to be passed is " + uqi);
                MDHSettings.getInstance().updateAllHelpdeskData(uqi);
            }
        }
    }

    /**
     * Inserts one UserOpNotification row linking the system log entry errorid to a domain and a
     * notify type. The count is stored in MESSAGEID.
     */
    public void updateUserOpNotify(Long errorid, Long domainid, String notifyType, int count) throws Exception {
        DataObject ADNotifyDO = ResourcesUtil.getInstance().constructDataObject();
        Row ADNotifyRow = new Row("UserOpNotification");
        ADNotifyRow.set("ERRORLOGID", errorid);
        ADNotifyRow.set("NOTIFYTYPE", notifyType);
        ADNotifyRow.set("MESSAGEID", count);
        ADNotifyRow.set("DOMAINID", domainid);
        ADNotifyDO.addRow(ADNotifyRow);
        ResourcesUtil.getInstance().add(ADNotifyDO);
    }

    /**
     * Returns the DOMAINID of the first DomainInfo row with exactly this name, or null when there
     * is none.
     */
    public Long getDomainID(String domainName) throws Exception {
        DataObject domainDO = DataAccessUtil.getInstance().get("DomainInfo", new Criteria(Column.getColumn("DomainInfo", "DOMAINNAME"), domainName, QueryConstants.EQUAL));
        Long domainID = null;
        if (domainDO.containsTable("DomainInfo")) {
            Row domainRow = domainDO.getFirstRow("DomainInfo");
            domainID = (Long) domainRow.get("DOMAINID");
        }
        return domainID;
    }

    /**
     * Marks every active user of the domain, within MDHSettings' user criteria, as IS_IN_AD
     * "importing" before an import. Users the import then processes become "true" in
     * processUserData.
     */
    public void updateImportingStatus(Long domainID) throws Exception {
        Criteria crit = new Criteria(Column.getColumn("SDUser", "DOMAIN_ID"), domainID, QueryConstants.EQUAL);
        crit = crit.and(new Criteria(Column.getColumn("SDUser", "STATUS"), "ACTIVE", QueryConstants.EQUAL));
        crit = crit.and(MDHSettings.getInstance().getUserCriteria("SDUser"));
        updateISINAD(crit, ADUtil.IMPORTING);
    }

    /**
     * Resets the computer account password from the form and also updates the stored service
     * password (updateDB true). On failure the manual SetComputerPass.vbs command line is added;
     * on success ssoStatus is set to Success. newPwd must be present, and a non-blank value is
     * RSA-decrypted first.
     */
    public JSONObject resetPassword(HttpServletRequest request, JSONObject jsonResponse) throws Exception {
        String domainName = request.getParameter("domainName");
        String newPwd = request.getParameter("newPwd");
        if (!"".equals(newPwd.trim())) {
            newPwd = SecurityUtil.getInstance().decryptDataWithRSA(newPwd);
        }
        String compAcct = request.getParameter("acct");
        Boolean ret = resetCompAcctPwd(request, domainName, compAcct, newPwd, true, jsonResponse);
        if (!ret) {
            jsonResponse.put("resetCommand", "cscript SetComputerPass.vbs " + compAcct + " /p " + newPwd + " /d " + domainName);
        } else {
            jsonResponse.put("ssoStatus", "Success");
            jsonResponse.put("ssoMessage", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.compacct.resetpwd.success"));
        }    
        return jsonResponse;
    }

    /**
     * Turns a braced GUID string into the backslash-escaped byte sequence used in the objectGUID
     * LDAP filter of checkDeletedUsersInSDUser. The braces are stripped. The first group's four
     * bytes are reversed, the second and third groups each have their two bytes swapped, and the
     * last two groups keep their order. Example: "{00112233-4455-6677-8899-AABBCCDDEEFF}" becomes
     * "\33\22\11\00\55\44\77\66\88\99\AA\BB\CC\DD\EE\FF". Input shorter than 38 characters throws.
     */
    public String mendObjectGUIDForSearch(String objGUID) {
        String objGUID1 = null;
        objGUID = objGUID.substring(1, objGUID.length() - 1);
        logger.log(Level.FINE, "OBJ 1 IS {0}", objGUID);
        String backSlash = "\\";

        objGUID1 = backSlash + objGUID.substring(6, 8) + backSlash + objGUID.substring(4, 6) + backSlash + objGUID.substring(2, 4) + backSlash + objGUID.substring(0, 2);
        objGUID1 += (backSlash + objGUID.substring(11, 13) + backSlash + objGUID.substring(9, 11) + backSlash + objGUID.substring(16, 18) + backSlash + objGUID.substring(14, 16));
        objGUID1 += (backSlash + objGUID.substring(19, 21) + backSlash + objGUID.substring(21, 23));
        objGUID1 += (backSlash + objGUID.substring(24, 26) + backSlash + objGUID.substring(26, 28) + backSlash + objGUID.substring(28, 30) + backSlash + objGUID.substring(30, 32));
        objGUID1 += (backSlash + objGUID.substring(32, 34) + backSlash + objGUID.substring(34, 36));
        logger.log(Level.FINE, "OBJECT FOR NATIVE {0}", objGUID1);
        return objGUID1;
    }

    /**
     * Computes the search form of objectGUID, stores it in ADUserProps.LOOKUP_OGUID for the user
     * and returns it. userID must be a numeric string.
     */
    public String modifyAndUpdateOGUID(String userID, String objectGUID) throws Exception {
        logger.log(Level.INFO, "modify and update objectguid " + userID + ": oguid :" + objectGUID);
        String lookUpOGUID = getInstance().mendObjectGUIDForSearch(objectGUID);
        UpdateQuery uq = new UpdateQueryImpl("ADUserProps");
        uq.setCriteria(new Criteria(Column.getColumn("ADUserProps", "USERID"), Long.parseLong(userID), QueryConstants.EQUAL));
        uq.setUpdateColumn("LOOKUP_OGUID", lookUpOGUID);
        ResourcesUtil.getInstance().update(uq);
        return lookUpOGUID;
    }

    /**
     * Collects the domain's active users whose IS_IN_AD is "false" or "importing". Each user's
     * lookup GUID is added to the caller's listObjGUID, which this method modifies. The returned
     * map goes from lookup GUID to user id string, and a null domainID returns an empty map and
     * leaves the list untouched.
     */
    public HashMap getUserListToCheck(Long domainID, ArrayList listObjGUID) throws Exception {
        HashMap<String, String> userList = new HashMap<String, String>();
        if (domainID != null) {
            Criteria crit = new Criteria(Column.getColumn("SDUser", "DOMAIN_ID"), domainID, QueryConstants.EQUAL);
            crit = crit.and(new Criteria(Column.getColumn("SDUser", "IS_IN_AD"), new String[]{"false", ADUtil.IMPORTING}, QueryConstants.IN));
            crit = crit.and(new Criteria(Column.getColumn("SDUser", "STATUS"), "ACTIVE", QueryConstants.EQUAL));
            SelectQueryImpl sql = new SelectQueryImpl(new Table("SDUser"));
            sql.addSelectColumn(new Column("SDUser", "USERID"));
            sql.addSelectColumn(new Column("SDUser", "IS_IN_AD"));
            sql.addSelectColumn(new Column("SDUser", "STATUS"));
            sql.addSelectColumn(new Column("ADUserProps", "USERID"));
            sql.addSelectColumn(new Column("ADUserProps", "OBJECTGUID"));
            sql.addSelectColumn(new Column("ADUserProps", "LOOKUP_OGUID"));
            Join j = new Join("SDUser", "ADUserProps", new String[]{"USERID"}, new String[]{"USERID"}, 1);
            sql.addJoin(j);
            sql.setCriteria(crit);

            DataObject userDO = MDHSettings.getInstance().getAllHelpdeskData(sql);
            Iterator iter = userDO.getRows("ADUserProps");
            while (iter.hasNext()) {
                Row r = (Row) iter.next();
                String userID = String.valueOf((Long) r.get("USERID"));
                String objectGUID = (String) r.get("LOOKUP_OGUID");
                // Rows without a lookup GUID get it computed and saved on first use, so later
                // calls read it directly.
                if (objectGUID == null) {
                    objectGUID = modifyAndUpdateOGUID(userID, (String) r.get("OBJECTGUID"));
                }
                listObjGUID.add(objectGUID);
                userList.put(objectGUID, userID);
            }
        }
        return userList;
    }

    /**
     * Converts the numeric string into epoch milliseconds, returned as a string and kept within a
     * fixed range. Example: "116444736010000000" divided by 10000 is 11644473601000, and
     * subtracting 11644473600000 gives 1000. "116444736000000000" gives 0, which is raised to
     * 66600000. Non-numeric input throws NumberFormatException.
     */
    public String convertToDateFormat(String value) {
        Long time = (Long.parseLong(value) / 10000) - (11644473600L * 1000);//Windows file time (100ns units since 1601) to epoch milliseconds
        // The literal "0" goes to the upper value, not to the floor.
        if (time >= (253402281000L * 1000) || "0".equals(value)) { //cap at the maximum supported date
            time = 253402280999L * 1000;
        } else {
            if (time <= 0) { //floor for dates before the epoch
                time = 66600 * 1000L;
            }
        }
        return String.valueOf(time);
    }

    /**
     * Removes each organization admin's id, compared as a string, from the caller's delUserID and
     * returns that same list. List.remove drops one occurrence per admin.
     */
    public ArrayList removeOrgAdminUsers(ArrayList delUserID) {
        ArrayList orgAdminUsers = MDHSettings.getInstance().getAllOrganizationAdmins();
        for (int i = 0; i < orgAdminUsers.size(); i++) {
            delUserID.remove(String.valueOf(orgAdminUsers.get(i)));
        }
        return delUserID;
    }
    /**
     * With add true the entry is appended, and duplicates are allowed; with add false its first
     * occurrence is removed.
     */
    public static void updateProgressToCurrentADImportList(String progress,boolean add){
        
        if(add){
            currentADProgressList.add(progress);
        }else{
            currentADProgressList.remove(progress);
        }
    }
    /**
     * Returns the live static list, so callers see later additions and removals.
     */
    public static List getCurrentADProgressList(){
        return currentADProgressList;
    }
    /**
     * Maps one directory user's attributes onto the user API and adds or updates that user. It
     * then stores the GUID and DN data, marks the user IS_IN_AD "true" and links the manager.
     * userProp maps attribute names to value lists and must carry sAMAccountName and objectGUID;
     * sdadProps maps field keys to directory attributes. A non-zero userid means this call imports
     * the manager of that user. On a normal return the map holds userStatus ("Not assigned",
     * "added", "updated" or "failed"), plus either managerid or manager_dn and userid when a
     * manager remains to be imported.
     */
    public static HashMap processUserData(Properties userProp, Long domainId, String domainName , Properties sdadProps, ArrayList <String> allTechs, Long userid, RequestersCountUpdater rcUpdater) throws Exception {
        HashMap result = new HashMap();
        String userStatus = "Not assigned";
        SDADMappingUtil mapUtil = SDADMappingUtil.getInstance();
        boolean isUserAlreadyAvailable = false ;
        Long addeduserid = null;
        JSONObject userInputData = new JSONObject();
        if (userProp != null && !userProp.isEmpty()) {
            logger.log(Level.FINE, "OUTPUT : " + ((List) userProp.get("sAMAccountName")).get(0) + " :: " + userProp);
            String fullName = null;
            String firstName = null;
            String middleName = null;
            String lastName = null;
            String employeeid = null;
            fullName = (userProp.get("displayName") != null) ? (String) ((List) userProp.get("displayName")).get(0) : null;
            firstName = (userProp.get("givenName") != null) ? (String) ((List) userProp.get("givenName")).get(0) : null;
            middleName = (userProp.get("middleName") != null) ? (String) ((List) userProp.get("middleName")).get(0) : null;
            lastName = (userProp.get("sn") != null) ? (String) ((List) userProp.get("sn")).get(0) : null;
            String userName = null;
            String userPwd = null;
            // sAMAccountName is lower-cased and becomes the login name. Every other attribute uses
            // only its first value.
            userName = ((String) ((List) userProp.get("sAMAccountName")).get(0)).toLowerCase();
            // The password from getUserExactPassword is given to each new user, and to existing
            // users that have no login name yet.
            userPwd = ServiceDeskUtil.getInstance().getUserExactPassword();
            String emailAddress = null;
            String telephoneNumber = null;
            String mobile = null;

            // Contact fields go through the SDADMappingUtil mapping, so a field whose mapped
            // attribute is absent stays null and is not sent.
            emailAddress = (userProp.get(mapUtil.getADFieldName("email", sdadProps)) != null) ? (String) ((List) userProp.get(mapUtil.getADFieldName("email", sdadProps))).get(0) : null;
            telephoneNumber = (userProp.get(mapUtil.getADFieldName("phone", sdadProps)) != null) ? (String) ((List) userProp.get(mapUtil.getADFieldName("phone", sdadProps))).get(0) : null;
            mobile = (userProp.get(mapUtil.getADFieldName("mobile", sdadProps)) != null) ? (String) ((List) userProp.get(mapUtil.getADFieldName("mobile", sdadProps))).get(0) : null;
            employeeid = (userProp.get(mapUtil.getADFieldName("employeeid", sdadProps)) != null) ? (String) ((List) userProp.get(mapUtil.getADFieldName("employeeid", sdadProps))).get(0) : null;

            // Site and department are imported only when a directory attribute is mapped for them.
            // moveAssetsAlso is true only when MoveAssociatedAssetsTo has a mapping. Blank
            // department or site values become null below.
            Boolean officeEnabledForImport = false, deptEnabledForImport = false, moveAssetsAlso = false;
            String adFieldName = mapUtil.getADFieldName("site", sdadProps);
            if (!mapUtil.isNullOrEmpty(adFieldName)) {
                officeEnabledForImport = true;
            }
            adFieldName = mapUtil.getADFieldName("department", sdadProps);
            if (!mapUtil.isNullOrEmpty(adFieldName)) {
                deptEnabledForImport = true;
            }
            adFieldName = mapUtil.getADFieldName("MoveAssociatedAssetsTo", sdadProps);
            if (!mapUtil.isNullOrEmpty(adFieldName)) {
                moveAssetsAlso = true;
            }
            String department = null;
            String office = null;

            if (deptEnabledForImport) {
                department = (userProp.get(mapUtil.getADFieldName("department", sdadProps)) != null) ? (String) ((List) userProp.get(mapUtil.getADFieldName("department", sdadProps))).get(0) : null;
                if (department != null) {
                    department = department.trim();
                    if ("".equals(department)) {
                        department = null;
                    }
                }
            }
            if (officeEnabledForImport) {
                office = (userProp.get(mapUtil.getADFieldName("site", sdadProps)) != null) ? (String) ((List) userProp.get(mapUtil.getADFieldName("site", sdadProps))).get(0) : null;
                if (office != null) {
                    office = office.trim();
                    if ("".equals(office)) {
                        office = null;
                    }
                }
            }
            String title = null;
            title = (userProp.get(mapUtil.getADFieldName("jobTitle", sdadProps)) != null) ? (String) ((List) userProp.get(mapUtil.getADFieldName("jobTitle", sdadProps))).get(0) : null;
            String dateFormat = ServiceDeskUtil.getInstance().getADFieldDateFormat();
            // A user without displayName is named after the account name.
            if (fullName == null) {
                fullName = (String) ((List) userProp.get("sAMAccountName")).get(0);
            }

            if (fullName != null) {
                userInputData.put("name", fullName);
            } else {
                userInputData.put("name", fullName);
            }
            if (firstName != null) {
                userInputData.put("first_name", firstName);
            }
            if (middleName != null) {
                userInputData.put("middle_name", middleName);
            }
            if (lastName != null) {
                userInputData.put("last_name", lastName);
            }
            if (employeeid != null) {
                userInputData.put("employee_id", employeeid);
            }
            if (emailAddress != null) {
                userInputData.put("email_id", emailAddress);
            }
            if (telephoneNumber != null) {
                userInputData.put("phone", telephoneNumber);
            }
            if (mobile != null) {
                userInputData.put("mobile", mobile);
            }
            if (title != null) {
                userInputData.put("jobtitle", title);
            }
            JSONObject domainJSON = new JSONObject();
            // The domain id is sent both as a nested domain object and as domain_id, and isFrom
            // "AD" marks the source.
            domainJSON.put("id", CSVAssetUtil.getInstance().getDomainId(domainName, true));
            userInputData.put("domain", domainJSON);
            userInputData.put("isFrom", "AD");
            userInputData.put("domain_id", domainJSON.get("id") );

            JSONObject additionalFieldJSON = new JSONObject();

            //Datatype of each configured user additional field, keyed by column name.
            ArrayList<JSONObject> userAdditionalFields = SDADMappingUtil.getInstance().getConfiguredUserAdditionalFields(sdadProps,domainName);
            // Column name to datatype id for each configured user additional field; used below to
            // decide on date conversion.
            HashMap <String,String> fieldDatatypeMap = new HashMap();
            Iterator itr = userAdditionalFields.iterator();
            while(itr.hasNext()){
              JSONObject fieldJSON = (JSONObject)itr.next();
              String dataTypeID = fieldJSON.getString("dataTypeID");
              String columnName = fieldJSON.getString("columnName");
              fieldDatatypeMap.put(columnName, dataTypeID);
            }   
            
            // Every mapping key is processed, including those already read above, so the standard
            // fields also pass through setAttributeNameAndValueInJSON.
            if (sdadProps != null) {
                Enumeration sdadPropEnum = sdadProps.keys();
                while (sdadPropEnum.hasMoreElements()) {
                    String key = (String) sdadPropEnum.nextElement();

                    //Multi valued attribute handling. If the key in userProp has multiple values, all of them are joined
                    List<String> values = (userProp.get(mapUtil.getADFieldName(key, sdadProps)) != null) ? (List) userProp.get(mapUtil.getADFieldName(key, sdadProps)) : null;
                    String value = null;
                    // Example: the values "a", "b" and "c" give "a,b,c". After trimming, a blank
                    // result becomes null.
                    if (values != null) {
                        for (int i = 0; i < values.size(); i++) {
                            if (i == 0) {
                                value = values.get(i);
                            } else {
                                value = value + "," + values.get(i);
                            }
                        }
                    }

                    if (value != null) {
                        value = value.trim();
                        if ("".equals(value)) {
                            value = null;
                        }
                    }
                    
                    String datatype = fieldDatatypeMap.get(key); 
                    // Only fields whose datatype id is "3" and whose value is all digits are
                    // converted with convertToDateFormat; other values pass through unchanged.
                    if ("3".equals(datatype) && value != null && value.matches("\\d*")) {
                        value = getInstance().convertToDateFormat(value);
                    }
                    //Picklist validation
                    try {
                        // For picklist fields, a value not yet among the options is added as a new
                        // option through updateCIAttribute before the user is saved. A null value
                        // never adds an option. Errors here are logged, and the field is still
                        // processed below.
                        if (key.startsWith("udf_pick")) {
                            Long attributeId = getAttributeId(key);
                            Long templateId = CustomModuleUtil.getCustomTemplateId("User");
                            JSONObject jsonobj = new JSONObject();
                            try {
                                jsonobj = AdditionalFieldUtil.getAttributeProperties(attributeId, templateId);
                            } catch (Exception e) {
                                logger.log(Level.INFO, "Error obtained while getting the picklist values");
                                e.printStackTrace();
                            }

                            ArrayList<String> pickListValues = new ArrayList(Arrays.asList((String[]) jsonobj.get("values")));
                            logger.log(Level.FINE, "The picklist values are "+pickListValues);
                            if (!pickListValues.contains(value) && (value != null)) {
                                HashMap<String, String> map = new HashMap();
                                map.put("attDescription", String.valueOf(jsonobj.get("description")));
                                map.put("templateId", String.valueOf(jsonobj.get("templateId")));
                                map.put("attributeId", String.valueOf(attributeId));
                                map.put("attName", String.valueOf(jsonobj.get("fieldName")));
                                map.put("attDefaultValue", String.valueOf(jsonobj.get("defaultValue")));
                                map.put("fieldType", String.valueOf(jsonobj.get("fieldType")));
                                map.put("addPick", value.toString());
                                Long uid = AdditionalFieldUtil.updateCIAttribute(map);
                                if (uid == -1) {
                                    logger.log(Level.INFO, "Failed while updating the picklist");
                                }
                            }
                        }
                    } catch (Exception e) {
                        logger.log(Level.INFO, "Exception occured while handling picklist field");
                        e.printStackTrace();
                    }
                    try {
                        // setAttributeNameAndValueInJSON places the fields it handles into
                        // userInputData. A udf_ field it did not place goes into user_udf_fields,
                        // and multi-line fields get CRLF line ends turned into LF.
                        Boolean isUpdated = CMDBUtil.getInstance().setAttributeNameAndValueInJSON("COLUMNNAME", key, value, false, userInputData, dateFormat, CMDBUtil.getInstance().getCITypeId(CMDBUtil.getInstance().getEditedCIType("User")));
                        if (!isUpdated && key.startsWith("udf_") && (value != null)) {
                            if (key.startsWith("udf_mline")) {
                                value = value.replaceAll("\\r\\n", "\n");
                            }
                            additionalFieldJSON.put(key, value);
                        }
                    } catch (Exception e) {
                        logger.log(Level.SEVERE, "Exception when trying to additional field name for {0}. Proceeding with next field", new Object[]{key});
                        e.printStackTrace();
                        // Rethrowing makes one bad field abort this user: the exception leaves
                        // processUserData before any add or update.
                        throw e;
                    }
                }
            } else {
                logger.log(Level.INFO, "SD AD Map is null. Processing only default fields in AD import");
            }
            if (additionalFieldJSON.length() > 0) {
                userInputData.put("user_udf_fields", additionalFieldJSON);
            }

            // objectGUID is read without a null check, so userProp must carry it.
            String objectGUID = (String) ((List) userProp.get("objectGUID")).get(0);
            boolean userUpdatedBasedOnGUID = false;
            if (userName != null) {
                Long userId = null;
                if (userId == null) {
                    // The user is matched first by objectGUID. Only when that finds nobody is
                    // getUserIdToUpdate tried with email, login name and domain.
                    // userUpdatedBasedOnGUID records which match was used and is passed on with
                    // the GUID data below.
                    userId = UserAdminUtil.getInstance().getUserIdBasedOnObjectGUID(objectGUID);
                    addeduserid = userId;
                }
                
                if(userId!=null){
                    userUpdatedBasedOnGUID = true;
                }

                if (userId == null) {
                    userId = UserAdminUtil.getInstance().getUserIdToUpdate(emailAddress, userName, domainName);
                    addeduserid = userId;
                }
                
                Long accountId = null;
                String defSiteName = null;
                // Under an MSP license, a shared domain takes its account from the thread-local
                // MSP map (key "1"); any other domain uses its own account. That account's default
                // site name serves as the office when none is given.
                if (ServiceDeskUtil.getInstance().isMSPLicense()) {
                    Long domainID = (Long)DBUtilities.getInstance().getResultObject("DomainInfo", new Criteria(Column.getColumn("DomainInfo", "DOMAINNAME"), domainName, QueryConstants.EQUAL),"DOMAINID");
                    boolean sharedDom = MSPFactory.getMSPAssetUtil().isSharedDomain(domainID);
                    if(sharedDom){
                        String accid = (String)MSPThreadLocal.get().get("1");
                        accountId = Long.parseLong(accid);
                    }
                    else{
                        accountId = MSPFactory.getMSPAssetUtil().getAccountForDomain(domainID);
                    }
                    defSiteName = ServiceDeskUtil.getInstance().getSiteName(MSPFactory.getAccountUtil().getDefaultSiteForAccount(accountId));
                }
                
                JSONObject deptJSON = new JSONObject();
                // For a new user, the department id is resolved from the department and office
                // names. Login name and password are set only when the user CI type id is known.
                if (userId == null) {
                    if (ServiceDeskUtil.getInstance().isMSPLicense()) {
                        if ((office == null) || office.equals("") || (office.equals("-1"))) {
                            office = defSiteName;
                        }
                        deptJSON.put("id", CSVUtil.getInstance().getDepartmentID(department, office, String.valueOf(accountId)));
                    } else {
                        deptJSON.put("id", CSVUtil.getInstance().getDepartmentID(department, office));
                    }
                    Long userCITypeId = CMDBUtil.getInstance().getCITypeId(CMDBUtil.getInstance().getEditedCIType("User"));
                    if (userCITypeId != null) {
                        userInputData.put("citype_id", userCITypeId);
                        userInputData.put("login_name", userName);
                        userInputData.put("password", userPwd);
                    }
                } else { //Updation part:
                    // For an existing user, the id, CI type and moveAssetsAlso are sent. A missing
                    // department or office falls back to the user's current department and site.
                    isUserAlreadyAvailable=true;
                    Long userCiId = CMDBUtil.getInstance().getCIIDForUser(userId);
                    Long userCITypeId = CMDBUtil.getInstance().getCITypeId(userCiId);
                    userInputData.put("id", userId);
                    userInputData.put("citype_id", userCITypeId);
                    userInputData.put("moveAssetsAlso", moveAssetsAlso);
                    Long userPreSiteID = ServiceDeskUtil.getInstance().getRequesterSite(userId);
                    String userPreSite = (String) ServiceDeskUtil.getInstance().getAllSite().get(userPreSiteID);
                    String userPreDept = ServiceDeskUtil.getInstance().getUserDeptName(userId);
                    if (department == null && userPreDept != null && !userPreDept.equals("")) {
                        department = userPreDept;
                    }

                    // The department object is built only if an office or a department is known
                    // after the fallback. An office of "" or "-1" uses the current site instead.
                    if ((office != null) || (department != null)) {
                        if ((office != null) && (!office.equals("")) && (!office.equals("-1"))) {
                            if (ServiceDeskUtil.getInstance().isMSPLicense()) {
                                deptJSON.put("id", CSVUtil.getInstance().getDepartmentID(department, office, String.valueOf(accountId)));
                            } else {
                                deptJSON.put("id", CSVUtil.getInstance().getDepartmentID(department, office));
                            }
                        } else {
                            if (ServiceDeskUtil.getInstance().isMSPLicense()) {
                                deptJSON.put("id", CSVUtil.getInstance().getDepartmentID(department, userPreSite, String.valueOf(accountId)));
                            } else {
                                deptJSON.put("id", CSVUtil.getInstance().getDepartmentID(department, userPreSite));
                            }
                        }
                    }
                    // The login name, and the password when the user has no login yet, are sent
                    // for users not in allTechs. They are also sent for technicians that already
                    // have an AaaLogin name.
                    if (!allTechs.contains(userId.toString()) || DBUtilities.getInstance().getResultObject("AaaLogin", new Criteria(Column.getColumn("AaaLogin", "USER_ID"), userId, QueryConstants.EQUAL), "NAME") != null) {
                        userInputData.put("login_name", userName);
                        String loginNameFor = ServiceDeskUtil.getInstance().getLoginNameFor(userId);
                        if (loginNameFor == null) {
                            userInputData.put("password", userPwd);
                        }
                    }
                    
                }
                // A department id of "None" from getDepartmentID is not sent.
                if ((deptJSON.length() > 0) && !("None".equals(deptJSON.get("id")))) {
                    userInputData.put("department", deptJSON);
                }
            }

            // Add and update choose the entity the same way. An MDH setup with either the
            // SDOrgAdmin role or a scheduled run ("isSchedule" "true") uses "orguser". Any other
            // MDH case throws, which counts as a failure, and without MDH the "user" entity is
            // used.
            if (!isUserAlreadyAvailable) {
                try {
                    APIRequest apiRequest = null;
                    Object isSchedule = MDHThreadLocal.getAdditionalInfo("isSchedule");
                    userInputData.put("dataFrom", "ADHandler");
                    if ((MDHUsers.getInstance().isUserContainsRole("SDOrgAdmin") && MDHSettings.getInstance().isMDHSetup()) || (MDHSettings.getInstance().isMDHSetup() && (isSchedule!= null && "true".equals(isSchedule)))) {
                        apiRequest = SDPAPIUtil.invokeAPICall("orguser", null, EntityOperation.ADD, userInputData, null, null, null, false, false, false, MDHThreadLocal.getUserId(), true, null, true);
                    }
                    else if(MDHSettings.getInstance().isMDHSetup()){
                        throw new Exception("User cannot be added ");
                    }
                    else{
                        apiRequest = SDPAPIUtil.invokeAPICall("user", null, EntityOperation.ADD, userInputData, null, null, null, false, false, false, MDHThreadLocal.getUserId(), true, null, true);
                    }
                    JSONObject status = apiRequest.er.getResultJSON(EntityOperation.ADD);
                    // A final status other than SUCCESS is turned into an exception so the catch
                    // records the user as failed. The response JSON holds the new user under
                    // "orguser" or "user".
                    if (!apiRequest.er.getFinalStatus().equals(MessageType.SUCCESS)) {
                        logger.log(Level.INFO, "User import failed in AD import");
                        logger.log(Level.INFO, "Error while import user :" + ((EntityMessages) apiRequest.er.getMessages().get(0)).getMessagesJSON(null, false).optJSONArray("messages") );
                         //Throw exception manually to get a proper error message in exception file
                            throw new Exception("Exception occured while importing User : "+userInputData.getString("login_name")+"So, User is not imported");
                    }
                    JSONObject userResponseJSON = (JSONObject) status.opt("orguser");
                    if (userResponseJSON == null) {
                        userResponseJSON = (JSONObject) status.opt("user");
                    }
                    Long userID = userResponseJSON.getLong("id");
                    addeduserid = userID;
                    userStatus = "added";
                    if (rcUpdater != null) {
                        rcUpdater.upDateAddedRequestersCount(userName);
                    }
                } catch (Exception ettn) {
                    logger.log(Level.INFO, "Error in Importing User (ADD)");
                    logger.log(Level.FINE, " - " + userName);
                    logger.log(Level.INFO, "Continuing");
                    ettn.printStackTrace();
                    userStatus = "failed";
                    // A failed add is rolled back and counted as failed. Processing then continues
                    // with the GUID and manager steps below, with addeduserid still null.
                    ServiceDeskUtil.getInstance().rollback("Exception in rollback while adding AD users");
                    if (rcUpdater != null) {
                        rcUpdater.upDateFailedRequestersCount(userName);
                    }
                }
            } else { //User is already there.
                try {
                    // The id is removed from the body and passed as the record id of the update
                    // call.
                    Long userId = userInputData.getLong("id");
                    userInputData.remove("id");
                    userInputData.put("dataFrom", "ADHandler");
                    APIRequest apiRequest = null;
                    Object isSchedule = MDHThreadLocal.getAdditionalInfo("isSchedule");
                    if ((MDHUsers.getInstance().isUserContainsRole("SDOrgAdmin") && MDHSettings.getInstance().isMDHSetup()) || (MDHSettings.getInstance().isMDHSetup() && isSchedule != null  &&  "true".equals(isSchedule) )) {
                        apiRequest = SDPAPIUtil.invokeAPICall("orguser", userId, EntityOperation.UPDATE, userInputData, null, null, null, false, false, false, MDHThreadLocal.getUserId(), true, null, true);
                    }
                    else if(MDHSettings.getInstance().isMDHSetup()){
                            throw new Exception("User cannot be updated");
                    }
                    else{
                        apiRequest = SDPAPIUtil.invokeAPICall("user", userId, EntityOperation.UPDATE, userInputData, null, null, null, false, false, false, MDHThreadLocal.getUserId(), true, null, true);
                    }
                    if (!apiRequest.er.getFinalStatus().equals(MessageType.SUCCESS)) {
                        logger.log(Level.INFO, "User updation failed in AD import");
                        logger.log(Level.INFO, "Error while import user :" + ((EntityMessages) apiRequest.er.getMessages().get(0)).getMessagesJSON(null, false).optJSONArray("messages") );
                        //Throw exception manually to get a proper error message in exception file
                        throw new Exception("Exception occured while importing User : "+userInputData.getString("login_name")+"So, User is not imported");
                    } 
                    logger.log(Level.INFO,"user Updated Successfully using API");
                    userStatus = "updated";
                    if (rcUpdater != null) {
                        rcUpdater.upDateOverWrittenRequestersCount(userName);
                    }
                } catch (Exception epn) {
                    logger.log(Level.INFO, "Error in Importing User (UPDATE)");
                    logger.log(Level.FINE, " - " + userName);
                    logger.log(Level.INFO, "Continuing");
                    epn.printStackTrace();
                    userStatus = "failed";
                    if (rcUpdater != null) {
                        rcUpdater.upDateFailedRequestersCount(userName);
                    }

                }
            }
            // The steps below run after an add, an update or a failure alike. Exceptions in them
            // are only logged, so userStatus stays as set above.
            try {
                //When this user was imported as the manager of another user, set it as that user's reporting-to
                if ((userid != 0) && (addeduserid != null)) {
                    result.put("managerid", addeduserid);
                    UserAdminUtil.getInstance().assignReportingToField(userid, addeduserid);
                }
                // DN and UPN are optional. The GUID data is stored only when distinguishedName has
                // a first value, together with the lookup form from mendObjectGUIDForSearch.
                String disN = (userProp.get("distinguishedName") != null) ? (String) ((List) userProp.get("distinguishedName")).get(0) : null;
                String upn  = (userProp.get("userPrincipalName") != null) ? (String) ((List) userProp.get("userPrincipalName")).get(0) : null;
                /*Store the objectGUID and distinguished name details for the user*/
                if (objectGUID != null && ((List) userProp.get("distinguishedName")).get(0) != null) {
                    String lookupObjectGUID = ADUtil.getInstance().mendObjectGUIDForSearch(objectGUID);
                    UserAdminUtil.getInstance().addingObjectGUIDForUser(addeduserid, objectGUID, disN, lookupObjectGUID,upn,userUpdatedBasedOnGUID);
                }
                // Marking IS_IN_AD "true" separates users seen in this import from those still
                // "importing".
                if (addeduserid != null) {
                    ArrayList aluserid = new ArrayList();
                    aluserid.add(addeduserid);
                    ADUtil.getInstance().updateISINAD(aluserid, "true");
                }
                // Managers are linked only when the user has a manager attribute and the mapping
                // has reportingTo; manager_dn is preferred over manager when both are present.
                if (userProp.get("manager") != null && sdadProps.get("reportingTo") != null) {
                    String managerDisN = null;
                    if (userProp.get("manager_dn") != null) {
                        managerDisN = (String) ((List) userProp.get("manager_dn")).get(0);
                    } else {
                        managerDisN = (String) ((List) userProp.get("manager")).get(0);
                    }
                    // A user who is their own manager reports to themselves. Otherwise an
                    // already-imported manager is linked. When the manager is not yet imported,
                    // its DN and this user's id are returned for managerFieldUpdate.
                    if (managerDisN.equals(disN)) {
                        UserAdminUtil.getInstance().assignReportingToField(addeduserid, addeduserid);
                    } else {
                        boolean isManagerAssigned = true;
                        isManagerAssigned = UserAdminUtil.getInstance().checkAndAssignReportingTo(managerDisN, addeduserid);
                        if (!isManagerAssigned) {    //When manager is not yet added
                            result.put("manager_dn", managerDisN);
                            result.put("userid", addeduserid);
                        }

                    }
                }
            } 
            catch (Exception e) {
                logger.log(Level.INFO, "Error while adding the manager property.");
                e.printStackTrace();
            }
        }
        result.put("userStatus",userStatus);
        return result;
    }
    
    
    /**
     * Only reads: returns a map from distinguished name to user id for the active users, within
     * MDHSettings' user criteria, whose ADUserProps DISTINGUISHEDNAME is among managerDisN. Names
     * not found are absent, and an error leaves the map empty or partly filled.
     */
    public static HashMap checkAndAssignReportingTo(Object[] managerDisN) {

        HashMap managerUserIds = new HashMap();
        try {//collect the user ids of managers already present in db
            SelectQueryImpl sq = new SelectQueryImpl(Table.getTable("SDUser"));
            sq.addSelectColumn(Column.getColumn("ADUserProps", "*"));
            sq.addSelectColumn(Column.getColumn("SDUser", "*"));
            Join j = new Join("SDUser", "ADUserProps", new String[]{"USERID"}, new String[]{"USERID"}, 1);
            sq.addJoin(j);
            Criteria crit = new Criteria(Column.getColumn("ADUserProps", "DISTINGUISHEDNAME"), managerDisN, QueryConstants.IN);
            crit = crit.and(new Criteria(Column.getColumn("SDUser", "STATUS"), "ACTIVE", QueryConstants.EQUAL));
            crit = crit.and(MDHSettings.getInstance().getUserCriteria("SDUser"));
            sq.setCriteria(crit);
            DataObject getUserIDForDisN = DataAccessUtil.getInstance().get(sq);
            if (!getUserIDForDisN.isEmpty() && getUserIDForDisN.containsTable("ADUserProps")) {
                Iterator itr = getUserIDForDisN.getRows("ADUserProps");
                while(itr.hasNext()) {
                        Row row = (Row) itr.next();
                        managerUserIds.put((String)row.get("DISTINGUISHEDNAME"),(Long)row.get("USERID"));
                }
            }
        } catch (Exception e) {
            logger.log(Level.INFO, "Exception while checkingandAssigning the manager based on DisN {0}", e.getMessage());
            e.printStackTrace();
        }
        return managerUserIds;
    }
    /**
     * Visits every help desk in the cached HelpDeskDetails, loading each into the thread-local
     * context with user validation skipped during the check. In delete mode it logs and notifies a
     * technician count per help desk and returns an empty list. Otherwise it returns the ids from
     * processList that are technicians, appended help desk by help desk. The originally loaded
     * help desk is restored at the end.
     */
    public ArrayList updateList(ArrayList processList, String domainName, Long domainID, boolean isDelTechSync) throws Exception{
        ArrayList<String> allTechs = new ArrayList<String>();
        DataObject dobj=MDHSettings.getInstance().getHelpDeskDetailsDOCache();
        if (!dobj.isEmpty()) {
           Long presentHelpDesk= MDHThreadLocal.getHelpdesk();
           Iterator iter=dobj.getRows("HelpDeskDetails");
            while (iter.hasNext()) {
                Row row=(Row)iter.next();
                Long portalId=(Long) row.get("ID");
                MDHThreadLocal.loadHelpdeskDetails(portalId);
                Long techCount = 0L;
                try {
                    // Validation is skipped only around the technician check and is reset to false
                    // in finally, even when the check fails.
                    MDHThreadLocal.setUserSkipValidation(true);
                    if (isDelTechSync) {//now delete tech sync
                        techCount = (long) UserAdminUtil.getInstance().isTechList(processList).size();
                        if (techCount != 0) {
                            Long errorid = ErrorLogUtil.getInstance().populateSystemLogRetID("Admin", "AD User Delete Sync", techCount + " Technician(s) were found to be deleted in Domain Controller when importing Users from domain : " + domainName, "No Exception", 2, 2);
                            getInstance().updateUserOpNotify(errorid, domainID, TECHCOUNT, techCount.intValue());
                        }
                    }
                    else{
                        allTechs.addAll(UserAdminUtil.getInstance().isTechList(processList));
                    } 
                } catch(Exception e){
                    logger.log(Level.SEVERE, "Error when getting deleted technician count for the portal:",portalId);
                    e.printStackTrace();
                } 
                finally{
                    MDHThreadLocal.setUserSkipValidation(false);
                }
            }
            MDHThreadLocal.loadHelpdeskDetails(presentHelpDesk);
        }
        return allTechs;
    }
    
    /**
     * Links users to managers given as parallel lists: managerDN.get(i) is the manager of
     * associatedUser.get(i). Managers already in the database are assigned directly. Others are
     * fetched from the directory by DN and imported with processUserData, which receives the
     * subordinate's id so that it sets reporting-to. Because the loop reads managerDN.size() on
     * each pass, managers found along the way are appended and handled in the same run.
     */
    public void managerFieldUpdate(ArrayList <String> managerDN, ArrayList <Long> associatedUser,ArrayList objectAttrib,String domainName,Long domainId,Properties selectedProps,ArrayList <String> allTechs) throws Exception{
            HashMap<String,Long> managerUserIds=getInstance().checkAndAssignReportingTo(managerDN.toArray());
            if (objectAttrib.contains("manager")) {//To make sure native call returns manager_dn
                objectAttrib.add("manager_dn");
            }
            //Assign Reporting to Field
            for(int i=0;i<managerDN.size();i++){
                if(managerUserIds.containsKey(managerDN.get(i))){//Manager entry available in DB
                    UserAdminUtil.getInstance().assignReportingToField(associatedUser.get(i), managerUserIds.get(managerDN.get(i)));
                }
                else{//Manager entry not available
                    // Example: A's manager B is missing, so B is imported with userid A and A
                    // reports to B. If B's own manager C is also missing, C's DN and B's id are
                    // appended and handled later in this loop.
                    Properties userProperties = ADSyncUtil.getObjectWithDN(domainName, managerDN.get(i), objectAttrib); //fetch the manager's AD object by its DN and import it
                    HashMap result = new HashMap();
                    // The new manager id is recorded, so later entries with the same DN are
                    // assigned without another import.
                    result=processUserData(userProperties, domainId, domainName, selectedProps, allTechs,associatedUser.get(i),null);
                    //Get the new manager userid which is used to assign Reporting to field.
                    if((Long)result.get("managerid")!=null){
                        managerUserIds.put(managerDN.get(i), (Long)result.get("managerid"));
                    }
                    if((String) result.get("manager_dn")!=null && (Long)result.get("userid")!=null){
                        managerDN.add((String) result.get("manager_dn"));
                        associatedUser.add((Long)result.get("userid"));
                    }
                    
                }
            }            
    }
    
    /**
     * Registers a domain in the directory framework's tables. It builds the credentials and a
     * one-entry controller list and asks the controller for the default naming context. When
     * oldDomainName is given and differs, the framework entry is renamed first. The domain is then
     * added when oldDomainName is null and the domain is not yet known; otherwise it is updated.
     */
    public void addOrUpdateDomainDetailsInFWTable(String domainName,String userName,String password,String serverName,String oldDomainName)throws Exception{
            Properties domainDetails=new Properties();
            domainDetails.setProperty("DOMAIN_NAME",domainName);
            domainDetails.setProperty("IS_AUTHENTICATION_REQUIRED", "true");
            domainDetails.setProperty("USER_DISTINGUISHED_NAME",userName);
            domainDetails.setProperty("PASSWORD", password); 
            ArrayList dcList = new ArrayList();
            Properties dcs = new Properties();
            dcs.setProperty("DOMAIN_CONTROLLER_NAME",serverName);
            dcList.add(dcs);
            domainDetails.put("DOMAIN_CONTROLLER_LIST",dcList);

            String defaultNamingcontext = getDefaultNamingContext(domainDetails,domainName,userName,serverName);
            if (defaultNamingcontext != null) {
                domainDetails.put("DEFAULT_NAMING_CONTEXT", defaultNamingcontext );
            }
            if(oldDomainName!=null && !oldDomainName.equals(domainName)){
                Long domainId = ADSDomainHandler.getDomainId(oldDomainName);
                ADSDomainHandler.updateDomainName(String.valueOf(domainId), oldDomainName, domainName, defaultNamingcontext);
            }
            if(oldDomainName==null && !com.calvodex.ads.fw.common.domain.ADSDomainHandler.checkDomainExists(domainName)){
                com.calvodex.ads.fw.common.domain.ADSDomainHandler.addDomainDetails(domainDetails, new boolean[]{false});
                logger.log(Level.INFO, "New domain added in MEOne fw table");
            }
            else{
                com.calvodex.ads.fw.common.domain.ADSDomainHandler.updateDomainDetails(domainDetails,new boolean[0]);
                logger.log(Level.INFO, domainName+" - domain details updated");
            }
    }
    /**
     * Asks the controller for the domain's default naming context and returns it, or null when the
     * answer lacks it. The properties are cloned so that USER_DOMAIN_NAME, USER_NAME,
     * NAME_TRANSLATE and a controller list of plain names do not replace entries in the caller's
     * properties.
     */
    public String getDefaultNamingContext(Properties domainDetails,String domainName,String userName,String serverName) throws Exception{
            Properties domainProperties = (Properties) domainDetails.clone();
            domainProperties.setProperty("USER_DOMAIN_NAME", domainName);
            domainProperties.setProperty("USER_NAME", userName);
            ArrayList dcList1 = new ArrayList();
            dcList1.add(serverName);
            domainProperties.put("DOMAIN_CONTROLLER_LIST",dcList1);
            domainProperties.put("NAME_TRANSLATE", "false");

            Properties details = ADSNativeHandler.getDomainDetails(domainProperties);
            return details.getProperty("DEFAULT_NAMING_CONTEXT");
    }

    /**
     * True only when the schedule has task input, its admin status is 3 and a Schedule_Audit row
     * shows TASK_EXECUTION_STATUS "PROCESSING". Errors give false.
     */
    public boolean isScheduleRunning(String scheduleName, String templateName) {
        try {
            Scheduler scheduler = ResourcesUtil.getInstance().getTaskEngine();
            if (scheduler.getAllTaskInput(scheduleName, templateName).size() > 0 && scheduler.getScheduledTaskAdminStatus(scheduleName, templateName) == 3) {
                Long scheduleID = PersistenceUtil.getIDByNameForSchedule(scheduleName);
                Criteria cri = new Criteria(Column.getColumn("Schedule_Audit", "SCHEDULE_ID"), scheduleID, QueryConstants.EQUAL);
                cri = cri.and(Column.getColumn("Schedule_Audit", "TASK_EXECUTION_STATUS"), "PROCESSING", QueryConstants.EQUAL);
                DataObject dObj = ResourcesUtil.getInstance().get("Schedule_Audit", cri);
                return dObj.size("Schedule_Audit") > 0;
            } else {
                return false;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Returns the first Task_Input row of the named schedule, or null when the schedule is missing
     * or the lookup fails.
     */
    public Row getTaskInputTableRow(String scheduleName) {
        try {
            DataObject dObject = getScheduleObject(scheduleName);
            if (dObject == null || dObject.isEmpty()) {
                return null;
            }
            Row row = dObject.getFirstRow("Task_Input");
            return row;
        } catch (Exception e) {
            logger.log(Level.INFO, "Exception occurred while getting task_input row");
        }
        return null;
    }

    /**
     * Reads the Schedule row with this name together with its Task_Input and Periodic rows, joined
     * on SCHEDULE_ID. It returns null on failure, so callers must allow for null.
     */
    public DataObject getScheduleObject(String scheduleName) {
        try {
            String table0 = "Schedule";
            String table1 = "Task_Input";
            String table2 = "Periodic";

            SelectQueryImpl sq = new SelectQueryImpl(Table.getTable(table0));
            sq.addSelectColumn(Column.getColumn(table0, "*"));
            sq.addSelectColumn(Column.getColumn(table1, "*"));
            sq.addSelectColumn(Column.getColumn(table2, "*"));
            Criteria c = new Criteria(Column.getColumn(table0, "SCHEDULE_NAME"), scheduleName, QueryConstants.EQUAL);
            sq.setCriteria(c);
            String[] base = {"SCHEDULE_ID"};
            Join j0 = new Join(table0, table1, base, base, 1);
            sq.addJoin(j0);
            Join j1 = new Join(table0, table2, base, base, 2);
            sq.addJoin(j1);
            DataObject dObject = DataAccessUtil.getInstance().get(sq);
            return dObject;
        } catch (Exception e) {
            logger.log(Level.INFO, "Exception occurred while getting schedule");
        }
        return null;
    }

    /**
     * Builds the LDAP full sync form values: the schedule flag, the interval in days, and the next
     * and previous runs. Each run time is given in the fixed "MMM dd, yyyy hh:mm a" form and in
     * the user's own pattern. Example: a TIME_PERIOD of 168 hours gives scheduleDays "7", the
     * reverse of updateSchedule's conversion.
     */
    public JSONObject getLDAPScheduleDetails() throws Exception {
        JSONObject json = new JSONObject();
        Long userId = ServiceDeskUtil.getInstance().getUserId();
        DataObject ldapDO = ADUtil.getInstance().getScheduleObject("LDAPFullUserSyncSchedule");
        Row task_inputRow = null;
        if (ldapDO != null && !ldapDO.isEmpty()) {
            task_inputRow = ldapDO.getRow("Task_Input");
        }
        if (AdminUtil.getInstance().isScheduleEnabled("LDAPFullUserSyncTemplate")) {
            json.put("schedule", true);
            logger.log(Level.INFO, "LDAPFullUserSyncSchedule is Enabled");
            Row periodicRow = ldapDO.getRow("Periodic");
            if (periodicRow != null) {
                Long timePeriod = (Long) periodicRow.get("TIME_PERIOD");
                timePeriod = timePeriod / 24;
                logger.log(Level.FINE, "Time period is " + timePeriod);
                json.put("scheduleDays", timePeriod.toString());
            }
            if (task_inputRow != null) {
                logger.log(Level.FINE, "SCHEDULE TIME IS " + task_inputRow.get("SCHEDULE_TIME"));
                String nextDate = "-";
                Date date = new Date(((Timestamp) task_inputRow.get("SCHEDULE_TIME")).getTime());
                // The next run is formatted for the user in the fixed pattern, then parsed back
                // and formatted again with the user's own pattern.
                nextDate = ServiceDeskUtil.getTimeAsString(userId, date.getTime(), "N/A", "MMM dd, yyyy hh:mm a");
                json.put("sheduleDate", nextDate);
                Date schDate = new SimpleDateFormat("MMM dd, yyyy hh:mm a").parse(nextDate);
                String perScheduleDate = new SimpleDateFormat(ServiceDeskUtil.getTimeFormatForUser(userId)).format(schDate);
                json.put("perScheduleDate", perScheduleDate);
            }
        } else {
            json.put("schedule", false);
            logger.log(Level.INFO, "LDAPFullUserSyncSchedule is Disabled");
        }

        // The previous run comes from EXECUTION_START_TIME; a zero time leaves
        // previousScheduleDate out.
        if (task_inputRow != null) {
            String nextDate = "-";
            Date date = new Date(((Timestamp) task_inputRow.get("EXECUTION_START_TIME")).getTime());
            if (date.getTime() != 0L) {
                nextDate = ServiceDeskUtil.getTimeAsString(userId, date.getTime(), "Jan 01, 1970 05:30 am", "MMM dd, yyyy hh:mm a");
                Date schDate = new SimpleDateFormat("MMM dd, yyyy hh:mm a").parse(nextDate);
                String personalizedPreviousFullSch = new SimpleDateFormat(ServiceDeskUtil.getTimeFormatForUser(userId)).format(schDate);
                json.put("previousScheduleDate", personalizedPreviousFullSch);
            }
        }
        return json;
    }

    /**
     * The banner is shown only when SHOW_BANNER is not "false" and ADFullUserSyncSchedule has a
     * Periodic row with TIME_PERIOD under 168 hours. 168 hours is the 7-day minimum updateSchedule
     * enforces for full sync. Example: a 3-day interval, stored as 72, returns true. Errors return
     * false.
     */
    public boolean scheduleBannerNeeded() {
        try {
            HashMap hash = getADConfigDetails();
            if ("false".equals(hash.get("SHOW_BANNER"))) {
                return false;
            }
            DataObject dObject = getScheduleObject("ADFullUserSyncSchedule");
            if (dObject == null || dObject.isEmpty()) {
                return false;
            }
            Row row = dObject.getFirstRow("Periodic");
            if (row == null) {
                return false;
            }
            Long timePeriod = (Long) row.get("TIME_PERIOD");
            if (timePeriod >= 168) {
                return false;
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Maps a native error key to fixed English text; unknown keys give null. getErrorMessageKey
     * maps the same six keys to resource bundle keys.
     */
    public String getErrorMessage(String errorKey) {
        HashMap<String, String> errorMessageMap = new HashMap<String, String>();
        errorMessageMap.put("ads.error.native.failure.no_view_permission", "User does not have permission to view the domain");
        errorMessageMap.put("ads.error.native.domainutil.no_read_permission", "User does not have permission to view the domain");
        errorMessageMap.put("ads.error.native.object.authentication_problem", "Domain user username/password is wrong.");
        errorMessageMap.put("ads.domain_confg.native.failure.username/password.wrong", "Domain user username/password is wrong.");
        errorMessageMap.put("ads.error.native.domainutil.invalid_user_pwd", "Domain user username/password is wrong.");
        errorMessageMap.put("ads.domain_confg.native.failure.given_servers_not_opertional", "The Given Servers are Not operational");

        return errorMessageMap.get(errorKey);
    }
    /**
     * Resource-bundle counterpart of getErrorMessage; unknown keys give null.
     */
    public String getErrorMessageKey(String errorKey) {
        HashMap <String,String> errorMessageKeyMap = new HashMap <String,String>();
        errorMessageKeyMap.put("ads.error.native.failure.no_view_permission", "sdp.admin.ad.sso.noaccess");
        errorMessageKeyMap.put("ads.error.native.domainutil.no_read_permission", "sdp.admin.ad.sso.noaccess");
        errorMessageKeyMap.put("ads.error.native.object.authentication_problem", "sdp.login.error");
        errorMessageKeyMap.put("ads.domain_confg.native.failure.username/password.wrong","sdp.login.error");
        errorMessageKeyMap.put("ads.error.native.domainutil.invalid_user_pwd", "sdp.login.error");
        errorMessageKeyMap.put("ads.domain_confg.native.failure.given_servers_not_opertional","sdp.admin.ad.sso.adserver.failure");

        return errorMessageKeyMap.get(errorKey);
    }
    /**
     * Finds the domain's users that no longer exist in the directory and handles them according to
     * DELETE_USER_TYPE in adconfighm. Each active user of the domain with ADUserProps is searched
     * by lookup GUID, one directory query per user, and no hit marks the user deleted. Deleted
     * users get IS_IN_AD "false". In "auto" mode requesters are deleted with CSV reports attached;
     * otherwise only a count is reported. Technicians are counted separately, and the stored
     * deleted counts are refreshed at the end.
     */
    public void checkDeletedUsersInSDUser(Long domainId,String domainName,Boolean isMDHSetup,HashMap adconfighm) throws Exception{
        SelectQueryImpl userSql = new SelectQueryImpl(Table.getTable("ADUserProps"));
        userSql.addSelectColumn(Column.getColumn("ADUserProps", "USERID"));
        userSql.addSelectColumn(Column.getColumn("ADUserProps", "OBJECTGUID"));
        userSql.addSelectColumn(Column.getColumn("ADUserProps", "LOOKUP_OGUID"));
        userSql.addSelectColumn(new Column("SDUser", "USERID"));
        userSql.addSelectColumn(new Column("SDUser", "STATUS"));
      
        Join join = new Join("ADUserProps","SDUser", new String[] {"USERID"}, new String[] {"USERID"}, 1);
        userSql.addJoin(join);
        Criteria userCrit = new Criteria(Column.getColumn("SDUser", "DOMAIN_ID"), domainId, QueryConstants.EQUAL);
        userCrit = userCrit.and(new Criteria(Column.getColumn("SDUser", "STATUS"), "ACTIVE", QueryConstants.EQUAL));
        userSql.setCriteria(userCrit);
        
        DataObject adUsersDO = DataAccessUtil.getInstance().get(userSql);
        Iterator itr = adUsersDO.getRows("ADUserProps");
        // The filter is completed per user as this prefix, the LOOKUP_OGUID, and "))". It needs
        // the escaped byte form produced by mendObjectGUIDForSearch.
        String searchString = "(&(objectClass=user)(objectGUID=";
        Properties domainDetails = com.calvodex.ads.fw.common.domain.ADSDomainHandler.getDomainCredentialValues(domainName);
        ArrayList <String> attributes = new ArrayList<String>();
        attributes.add("objectGUID");
        String defaultNamingcontext = (String) domainDetails.get("DEFAULT_NAMING_CONTEXT");
        List <String> deletedObjectsGuids = new ArrayList <String>();//we use this list to perform the delete action
        while(itr.hasNext()){
            Row row = (Row)itr.next();
            
            ArrayList deleted = ADSNativeHandler.getObjectsWithOutListener(domainDetails, defaultNamingcontext, attributes, searchString+(String)row.get("LOOKUP_OGUID")+"))");
            if(deleted.isEmpty()){
                deletedObjectsGuids.add((String) row.get("OBJECTGUID"));
            }    
        }
        // The deleted users are read again to collect their ids; this second query filters by
        // OBJECTGUID and ACTIVE status only.
        if(!deletedObjectsGuids.isEmpty()){
            SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("ADUserProps"));
            sql.addSelectColumn(Column.getColumn("ADUserProps", "USERID"));
            sql.addSelectColumn(new Column("SDUser", "USERID"));
            sql.addSelectColumn(new Column("SDUser", "STATUS"));
            Join j = new Join("ADUserProps", "SDUser", new String[]{"USERID"}, new String[]{"USERID"}, 1);
            sql.addJoin(j);

            Criteria crit = new Criteria(Column.getColumn("ADUserProps", "OBJECTGUID"), deletedObjectsGuids.toArray(), QueryConstants.IN);
            crit = crit.and(new Criteria(Column.getColumn("SDUser", "STATUS"), "ACTIVE", QueryConstants.EQUAL));
            sql.setCriteria(crit);

            DataObject deletedUserDO = DataAccessUtil.getInstance().get(sql);
            if (!deletedUserDO.isEmpty()) {
                ArrayList delUserID = new ArrayList();
                Iterator iter = deletedUserDO.getRows("ADUserProps");
                while (iter.hasNext()) {//Get UserID of those users which are deleted in AD
                    Row row = (Row) iter.next();
                    delUserID.add(String.valueOf((Long) row.get("USERID")));
                }
                // Every user found is marked IS_IN_AD "false" before any filtering, technicians
                // included.
                ADUtil.getInstance().updateISINAD(delUserID, "false");
                ArrayList allDelUsers = new ArrayList(delUserID);
                ArrayList delTechID = UserAdminUtil.getInstance().getTechList(delUserID);

                // Technicians and org admins are taken out only in auto mode, so in report mode
                // requesterDelCount counts every deleted user found.
                if ("auto".equals(adconfighm.get("DELETE_USER_TYPE"))) { //delete sync - update status, clear buffer
                    delUserID.removeAll(delTechID);
                    delUserID = ADUtil.getInstance().removeOrgAdminUsers(delUserID);

                }
                int requesterDelCount = delUserID.size();
                int technicianDelCount = delTechID.size();
                logger.log(Level.FINE, "marking the fields as false for users:" + delUserID.toString());
                // In auto mode writeCSVfile deletes the requesters in batches, and the success and
                // failure counts plus both files go to one system log entry with a USERDELETE
                // notification. In report mode only a REQCOUNT notification is recorded.
                if (delUserID.size() != 0) {
                    if ("auto".equals(adconfighm.get("DELETE_USER_TYPE"))) { //delete sync - update status, clear buffer
                        HashMap fileDetails = ADUtil.getInstance().writeCSVfile(delUserID, domainName);
                        Long errorid = ErrorLogUtil.getInstance().populateCommonSystemLogRetID("Admin", "AD User Delete Sync", requesterDelCount + " Requester(s) were deleted while importing Users from " + domainName + " domain. Successfully deleted Users : " + (String) fileDetails.get("successCount") + " Users failed when deleting : " + (String) fileDetails.get("failedCount"), "No Exception ", 2, 3);
                        ADUtil.getInstance().updateUserOpNotify(errorid, domainId, USERDELETE, requesterDelCount);
                        ArrayList attachid = ErrorLogUtil.getInstance().addAndRetAttachmentIdCommon(errorid, fileDetails);
                        if (attachid != null) {
                            ErrorLogUtil.getInstance().addErroidAttachmentMapping(errorid, attachid);  //storing attachmentid and errorid
                        }
                    } else { //report sync - just show notification
                        Long errorid = ErrorLogUtil.getInstance().populateCommonSystemLogRetID("Admin", "AD User Delete Sync", requesterDelCount + " Requester(s) were found to be deleted in Domain Controller when importing Users from domain : " + domainName, "No Exception", 2, 2);
                        ADUtil.getInstance().updateUserOpNotify(errorid, domainId, REQCOUNT, requesterDelCount);
                    }
                }
                // With MDH, technicians are counted per help desk through updateList in delete
                // mode, using the unfiltered list. Without MDH, one TECHCOUNT notification is
                // written when any technicians were found.
                if (isMDHSetup) {
                    ADUtil.getInstance().updateList(allDelUsers,domainName,domainId,true);
                } else if (!isMDHSetup && delTechID.size() != 0) {
                    Long errorid = ErrorLogUtil.getInstance().populateSystemLogRetID("Admin", "AD User Delete Sync", technicianDelCount + " Technician(s) were found to be deleted in Domain Controller when importing Users from domain : " + domainName, "No Exception", 2, 2);
                    ADUtil.getInstance().updateUserOpNotify(errorid, domainId, TECHCOUNT, technicianDelCount);
                }
                UserAdminUtil.getInstance().updateDeletedUserAndTechCount();
            }
        }
    }
    /**
     * Builds the list of directory attributes to request. It takes either every ADFieldName mapped
     * for the domain (when selectedAttributes is null) or the values of selectedAttributes, and
     * adds the fixed identity attributes. Duplicates are removed through a HashSet, so the
     * returned order differs from insertion order.
     */
    public ArrayList<String> getAttributeListForDomain(String domainName, Properties selectedAttributes) throws Exception {
        ArrayList <String> attributes = new ArrayList<String>();
        if (selectedAttributes == null) {
            DataObject attributeDO = SDADMappingUtil.getInstance().getMappingDOForDomain(domainName);
            if (attributeDO != null && attributeDO.containsTable("SDADFieldMap")) {
                Iterator rows = attributeDO.get("SDADFieldMap", "ADFieldName");
                while (rows.hasNext()) {
                    String adName = (String) rows.next();
                    if (!attributes.contains(adName)) {
                        attributes.add(adName);
                    }
                }
            }
        }
        else {
            for (Object key : selectedAttributes.keySet()) {
                String adAttribute = (String) selectedAttributes.get((String)key);
                attributes.add(adAttribute);
            }
        }
        attributes.add("displayName");
        attributes.add("givenName");
        attributes.add("middleName");
        attributes.add("sn");
        attributes.add("sAMAccountName");
        attributes.add("objectGUID");
        attributes.add("distinguishedName");
        attributes.add("userPrincipalName");
        if(attributes.contains("manager")){//To make sure native call returns manager_dn
            attributes.add("manager_dn");
        }
        ArrayList<String> attributesWithoutDuplicates = new ArrayList<String>(new HashSet<String>(attributes));
        return attributesWithoutDuplicates;
    }
    
    /**
     * Synchronizes the domain's organizational units again and re-enables user sync on the OUs
     * selected for import, inside one user transaction. The transaction timeout is 3600 seconds
     * and is set back to 300 after commit or rollback. An error message from the OU sync is turned
     * into an exception. Every exception is printed and rolled back, not rethrown.
     */
    public void syncOUAndUpdateOUListToFWTables(String domainName) throws Exception {
        try {
            logger.log(Level.INFO, "OUSync::: Before start the transaction to import the ous.");
            ResourcesUtil.getInstance().getUserTransaction().setTransactionTimeout(3600);
            ResourcesUtil.getInstance().getUserTransaction().begin();
            Properties ouFWObject = ADSyncUtil.getObjectSettings(null, "organizationalUnit", null);
            String OUSearchString = (String) ouFWObject.get("SEARCH_STRING");
            Properties ouAPIResponse = ADSyncUtil.synchronizeDomain(domainName, "organizationalUnit", OUSearchString, false);
            if (ouAPIResponse.get("ERROR_MESSAGE") != null) {
                logger.log(Level.INFO, "Error occurred while syncing OUs.\n Error message:" + ouAPIResponse.get("ERROR_MESSAGE"));
                throw new Exception((String) ouAPIResponse.get("ERROR_MESSAGE"));
            }
            JSONObject domainJson = com.calvodex.ads.fw.common.domain.ADSDomainHandler.getDomainDetails(domainName);
            Long domainIdInFW = domainJson.getLong("DOMAIN_ID");
            SelectQuery sq = new SelectQueryImpl(Table.getTable("ADOrganizationalUnits"));
            sq.addSelectColumn(Column.getColumn("ADOrganizationalUnits", "OUID"));
            sq.addSelectColumn(Column.getColumn("ADOrganizationalUnits", "DISTINGUISHED_NAME"));
            sq.addSelectColumn(Column.getColumn("DomainInfo", "DOMAINID"));
            Join j1 = new Join("ADOrganizationalUnits", "DomainInfo", new String[]{"DOMAINID"}, new String[]{"DOMAINID"}, 1);
            sq.addJoin(j1);
            // The selected OUs are those marked ISUSERSIMPORTED for this domain name; their
            // distinguished names become the base DNs for user sync.
            Criteria cr = new Criteria(Column.getColumn("ADOrganizationalUnits", "ISUSERSIMPORTED"), Boolean.valueOf(true), QueryConstants.EQUAL);
            cr = cr.and(new Criteria(Column.getColumn("DomainInfo", "DOMAINNAME"), domainName, QueryConstants.EQUAL));
            //Take OUs that are not deleted, or whose name is the domain name
            Criteria crit = new Criteria(Column.getColumn("ADOrganizationalUnits", "IS_DELETED"), Integer.valueOf(0), QueryConstants.EQUAL, false);
            crit = crit.or(new Criteria(Column.getColumn("ADOrganizationalUnits", "OUNAME"), domainName, QueryConstants.EQUAL, false));
            cr = cr.and(crit);
            sq.setCriteria(cr);
            DataObject selectedOUsDO = DataAccessUtil.getInstance().get(sq);
            ArrayList<String> baseDNList = new ArrayList<String>();
            if (!selectedOUsDO.isEmpty()) {
                Iterator it = selectedOUsDO.get("ADOrganizationalUnits", "DISTINGUISHED_NAME");
                while (it.hasNext()) {
                    baseDNList.add((String) it.next());
                }
            }
            List<String> attributes = getAttributeListForDomain(domainName, null);
            Properties userFWObject = ADSyncUtil.getObjectSettings(null, "user", null);
            String searchString = (String) userFWObject.get("SEARCH_STRING");
            // User sync is enabled on the selected base DNs with the attribute list from
            // getAttributeListForDomain. The call uses the framework's DOMAIN_ID, not the
            // DomainInfo id.
            ADSyncUtil.enableDisableSync(domainIdInFW, "user", baseDNList, searchString, attributes, true);
            ResourcesUtil.getInstance().getUserTransaction().commit();
            ResourcesUtil.getInstance().getUserTransaction().setTransactionTimeout(300);
            logger.log(Level.INFO, "OUSync::: After commit the transaction.");
        } catch (Exception e) {
            e.printStackTrace();
            ResourcesUtil.getInstance().getUserTransaction().rollback();
            ResourcesUtil.getInstance().getUserTransaction().setTransactionTimeout(300);
        }
    }
    
    /**
     * Returns DomainInfo rows joined to their OUs marked ISUSERSIMPORTED, selecting only DOMAINID,
     * DOMAINNAME and OUID.
     */
    public DataObject getADDomainDetails() throws Exception {
        String tableName = "DomainInfo";
        String tableName1 = "ADOrganizationalUnits";
        SelectQuery sq = new SelectQueryImpl(Table.getTable(tableName));
        sq.addSelectColumn(Column.getColumn(tableName, "DOMAINID"));
        sq.addSelectColumn(Column.getColumn(tableName, "DOMAINNAME"));
        sq.addSelectColumn(Column.getColumn(tableName1, "OUID"));
        String[] baseColumns = {"DOMAINID"};
        String[] referenceColumns = {"DOMAINID"};
        Join j1 = new Join(tableName, tableName1, baseColumns, referenceColumns, 1);
        sq.addJoin(j1);
        Criteria c = new Criteria(Column.getColumn("ADOrganizationalUnits", "ISUSERSIMPORTED"), Boolean.valueOf(true), QueryConstants.EQUAL);
        sq.setCriteria(c);
        return DataAccessUtil.getInstance().get(sq);
    }

    /**
     * Runs syncOUAndUpdateOUListToFWTables for each domain row from getADDomainDetails. That
     * method rolls back and swallows its own exceptions, so one domain's failure does not stop the
     * others.
     */
    public void syncOUsOfAllDomains() throws Exception {
        DataObject dObject = getADDomainDetails();
        for (Iterator it = dObject.getRows("DomainInfo"); it.hasNext();) {
            Row row = (Row) it.next();
            String domainName = (String) row.get("DOMAINNAME");
            getInstance().syncOUAndUpdateOUListToFWTables(domainName);
        }
    }
    /**
     * Returns the COLUMNALIASESID whose API_NAME equals the field key in the user additional
     * fields data, or null when none is found.
     */
    private static Long getAttributeId(String key) throws Exception{
            Long attributeId = null;
            DataObject dObject = ServiceDeskUtil.getInstance().getUDFDO("UserAdditionalFields");
            if(dObject!=null && !dObject.isEmpty()){
               Criteria crit = new Criteria(Column.getColumn("ColumnAliases", "API_NAME"), key, QueryConstants.EQUAL);
               Row row = dObject.getRow("ColumnAliases", crit);
               if(row!=null){
                   attributeId = (Long) row.get("COLUMNALIASESID");
               }
            }
            return attributeId;
    }
    
    //Domain name change flow
    
    public void updateOUNameOnDomainNameChange(String oldDomainName, String domainName, Long domainID) throws Exception{
        // Renames from oldDomainName to domainName each OU of the domain whose OUNAME is the old
        // name and whose OUID has no entry in ADOUsRelationInfo. The first subquery lists the
        // domain's OUIDs that appear in the relation table.
        SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("ADOUsRelationInfo"));
        Join outable = new Join("ADOUsRelationInfo", "ADOrganizationalUnits", new String[]{"OUID"}, new String[]{"OUID"}, 1);
        sql.addJoin(outable);
        sql.addSelectColumn(Column.getColumn("ADOUsRelationInfo", "OUID"));
        sql.setCriteria(new Criteria(Column.getColumn("ADOrganizationalUnits", "DOMAINID"), domainID, QueryConstants.EQUAL));
        Column ouidsInRelationTable = new DerivedColumn("OUID", sql);

        SelectQueryImpl sql1 = new SelectQueryImpl(Table.getTable("ADOrganizationalUnits"));
        sql1.addSelectColumn(Column.getColumn("ADOrganizationalUnits", "OUID"));
        // NOT_IN against that subquery leaves the domain's OUs that have no relation entry.
        Criteria cr =  new Criteria(Column.getColumn("ADOrganizationalUnits", "OUID"), ouidsInRelationTable, QueryConstants.NOT_IN);
        cr = cr.and(new Criteria(Column.getColumn("ADOrganizationalUnits", "DOMAINID"), domainID, QueryConstants.EQUAL));
        sql1.setCriteria(cr);
        
        Column ouidsWithoutParent = new DerivedColumn("OUID", sql1);
       
        // The update compares OUID with EQUAL against the second subquery, so that subquery is
        // expected to yield a single OUID.
        UpdateQuery updateQuery = new UpdateQueryImpl("ADOrganizationalUnits");
        Criteria c =  new Criteria(Column.getColumn("ADOrganizationalUnits", "OUNAME"), oldDomainName, QueryConstants.EQUAL);
        c = c.and(new Criteria(Column.getColumn("ADOrganizationalUnits", "OUID"), ouidsWithoutParent, QueryConstants.EQUAL));
                
        updateQuery.setCriteria(c);
         updateQuery.setUpdateColumn("OUNAME", domainName);
        DataAccessUtil.getInstance().update(updateQuery);
        
    }
}
