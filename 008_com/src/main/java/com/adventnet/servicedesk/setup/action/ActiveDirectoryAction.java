/*
 * Builds the data behind the Active Directory admin page in a Struts action. Demo builds get a
 * failure message and non-organization-admins are redirected; otherwise it gathers AD
 * authentication state, import status, next and previous run times of the full, delta and delete
 * sync schedules, import statistics, SSO settings and the names of imported domains. Nearly
 * everything goes into one JSON object stored as the "jsonResponse" request attribute, with a few
 * values also set as their own attributes. The full-sync schedule query is built once, cached in a
 * field and reused on later calls. Each schedule time is formatted to a fixed pattern, parsed back
 * and re-rendered in the user's own time format.
 */
package com.adventnet.servicedesk.setup.action;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.admin.util.AdminUtil;
import com.adventnet.servicedesk.asset.util.AssetUtil;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.setup.util.ADUtil;
import com.adventnet.servicedesk.utils.ADAuthenticationUtil;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHSettings;

import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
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
 * Struts 1 normally runs one Action instance for every request to its mapping, so the instance
 * field below is shared across requests.
 */
public class ActiveDirectoryAction extends Action {

    private static Logger logger = Logger.getLogger(ActiveDirectoryAction.class.getName());
    /**
     * Select query for the full-user-sync schedule joined with its Periodic and Task_Input rows;
     * null until the first execute call builds it through createSQLforPeriodicSchedule, then
     * reused.
     */
    private SelectQueryImpl sql = null;

    @Override
    public ActionForward execute(final ActionMapping mapping, final ActionForm form, final HttpServletRequest request, final HttpServletResponse response) throws Exception {
        request.setAttribute("tabName", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.header.admin"));
        final JSONObject reqJSON = new JSONObject();
        ADAuthenticationUtil authUtil = null;
        boolean isADAuthentication = false;
        // The demo check runs before the admin check, so on a demo build every caller gets the
        // message and the forward, with no JSON attribute set.
        if (SDDataManager.getInstance().isDemoBuild() == true) {
            ActiveDirectoryAction.logger.log(Level.INFO, "Disabling the feature for Demo Build... ");
            final String errorMessage = "Active Directory Authentication is disabled for Online Demo version of CalvoDex ServiceDesk Plus.";
            ServiceDeskUtil.addFailureMessage(request, errorMessage, false);
            request.setAttribute("operation_not_supported", (Object)errorMessage);
            return mapping.findForward("ActiveDirectory");
        }
        // Returning null after sendRedirect tells Struts the response is already committed and no
        // forward should run.
        if (!MDHSettings.getInstance().isOrganizationAdmin()) {
            response.sendRedirect("/jsp/AuthError.jsp");
            return null;
        }
        // Failures here are only logged, so the page still renders with ADAuthEnabled or
        // enableDebugger missing from the JSON.
        try {
            authUtil = ADAuthenticationUtil.getInstance();
            isADAuthentication = authUtil.isADAuthenticationEnabled();
            // IsPublicDomain is only ever written as false, and only when AD authentication is off
            // and the public domain data object is empty; in every other case the key is absent.
            if (!isADAuthentication) {
                final DataObject dObj = ADUtil.getInstance().getPublicDomainDO();
                if (dObj.isEmpty()) {
                    reqJSON.put("IsPublicDomain", false);
                }
            }
            reqJSON.put("ADAuthEnabled", isADAuthentication);
            final Criteria criteria = new Criteria(Column.getColumn("SSOConfiguration", "PROP"), (Object)"jespa.log.level", 0);
            final String jespaLogLevel = (String)DBUtilities.getInstance().getResultObject("SSOConfiguration", criteria, "VALUE");
            // Calling equals on the literal tolerates a null lookup result; any value other than
            // "5" leaves enableDebugger absent rather than false.
            if ("5".equals(jespaLogLevel)) {
                reqJSON.put("enableDebugger", true);
            }
        }
        catch (Exception ex) {
            ActiveDirectoryAction.logger.log(Level.INFO, "Exception in AD Util instance {0}", ex.getMessage());
            ex.printStackTrace();
        }
        try {
            // An OU counts as imported when ISUSERSIMPORTED is true; the result containing the
            // table means at least one such OU row exists.
            final Criteria ouCriteria = new Criteria(Column.getColumn("ADOrganizationalUnits", "ISUSERSIMPORTED"), (Object)true, 0);
            final DataObject adouDO = DataAccessUtil.getInstance().get("ADOrganizationalUnits", ouCriteria);
            if (adouDO.containsTable("ADOrganizationalUnits")) {
                request.setAttribute("isADImported", (Object)true);
                reqJSON.put("isADImported", true);
            }
            else {
                ActiveDirectoryAction.logger.log(Level.INFO, "Users have not been imported yet. So automatic AD syncronization will be disabled");
            }
        }
        catch (Exception adImpExp) {
            ActiveDirectoryAction.logger.log(Level.SEVERE, "Exception occured while setting the isADImported parameter", adImpExp);
        }
        // Build the cached query on first use only; later requests reuse the same query object.
        if (this.sql == null) {
            this.createSQLforPeriodicSchedule();
        }
        final DataObject formDO = DataAccessUtil.getInstance().get(this.sql);
        ActiveDirectoryAction.logger.log(Level.FINE, "Data object is : " + formDO);
        Row task_inputRow = null;
        // task_inputRow stays null when the schedule has no rows, which skips every next-time and
        // previous-time block for the full sync below.
        if (formDO != null && !formDO.isEmpty()) {
            task_inputRow = formDO.getRow("Task_Input");
        }
        final Long userId = ServiceDeskUtil.getInstance().getUserId();
        if (AdminUtil.getInstance().isScheduleEnabled("ADFullUserSyncTemplate")) {
            reqJSON.put("schedule", true);
            ActiveDirectoryAction.logger.log(Level.INFO, "ADFullUserSyncSchedule is Enabled");
            // The Periodic row of the cached query supplies the repeat interval shown to the user.
            final Row periodicRow = formDO.getRow("Periodic");
            if (periodicRow != null) {
                Long timePeriod = (Long)periodicRow.get("TIME_PERIOD");
                // Integer division by 24 truncates, so a stored TIME_PERIOD of 168 becomes 7 and
                // 30 becomes 1.
                timePeriod /= 24L;
                ActiveDirectoryAction.logger.log(Level.FINE, "Time period is " + timePeriod);
                reqJSON.put("scheduleDays", timePeriod.toString());
            }
            if (task_inputRow != null) {
                ActiveDirectoryAction.logger.log(Level.FINE, "SCHEDULE TIME IS " + task_inputRow.get("SCHEDULE_TIME"));
                String nextDate = "-";
                Date date = new Date(((Timestamp)task_inputRow.get("SCHEDULE_TIME")).getTime());
                // The time is rendered with a fixed pattern and then parsed back with the
                // identical pattern, giving a Date that can be re-rendered in the user's own
                // format; the two pattern strings must stay in step or the parse throws
                // ParseException.
                nextDate = ServiceDeskUtil.getTimeAsString(userId, date.getTime(), "N/A", "MMM dd, yyyy hh:mm a");
                reqJSON.put("nextScheduleTime", nextDate);
                Date schDate = new SimpleDateFormat("MMM dd, yyyy hh:mm a").parse(nextDate);
                ServiceDeskUtil.getInstance();
                String personalizedNxtSch = new SimpleDateFormat(ServiceDeskUtil.getTimeFormatForUser(userId)).format(schDate);
                reqJSON.put("personalizedNxtSch", personalizedNxtSch);
                // The delta sync's next run time is only computed here, so it appears only when
                // the full-sync schedule is enabled and has a Task_Input row.
                final Row deltaSyncRow = ADUtil.getInstance().getTaskInputTableRow("ADDeltaUserSyncSchedule");
                if (deltaSyncRow != null) {
                    date = new Date(((Timestamp)deltaSyncRow.get("SCHEDULE_TIME")).getTime());
                    nextDate = ServiceDeskUtil.getTimeAsString(userId, date.getTime(), "Jan 01, 1970 05:30 am", "MMM dd, yyyy hh:mm a");
                    schDate = new SimpleDateFormat("MMM dd, yyyy hh:mm a").parse(nextDate);
                    ServiceDeskUtil.getInstance();
                    final String personalizedNextDeltaSch = new SimpleDateFormat(ServiceDeskUtil.getTimeFormatForUser(userId)).format(schDate);
                    reqJSON.put("personalizedNextDeltaSch", personalizedNextDeltaSch);
                }
            }
        }
        else {
            reqJSON.put("schedule", false);
            ActiveDirectoryAction.logger.log(Level.INFO, "ADFullUserSyncSchedule is Disabled");
        }
        // Previous run times are shown whether or not the schedule is enabled, as long as its
        // Task_Input row exists.
        if (task_inputRow != null) {
            String nextDate2 = "-";
            final Date previousDate = new Date(((Timestamp)task_inputRow.get("EXECUTION_START_TIME")).getTime());
            // An EXECUTION_START_TIME of 0 is treated as "never run" and the key is left out of
            // the JSON.
            if (previousDate.getTime() != 0L) {
                nextDate2 = ServiceDeskUtil.getTimeAsString(userId, previousDate.getTime(), "Jan 01, 1970 05:30 am", "MMM dd, yyyy hh:mm a");
                final Date schDate2 = new SimpleDateFormat("MMM dd, yyyy hh:mm a").parse(nextDate2);
                ServiceDeskUtil.getInstance();
                final String personalizedPreviousFullSch = new SimpleDateFormat(ServiceDeskUtil.getTimeFormatForUser(userId)).format(schDate2);
                reqJSON.put("personalizedPreviousFullSch", personalizedPreviousFullSch);
            }
            // The delta row is looked up again here, independently of the lookup inside the
            // enabled branch.
            final Row deltaSyncRow2 = ADUtil.getInstance().getTaskInputTableRow("ADDeltaUserSyncSchedule");
            if (deltaSyncRow2 != null) {
                final Date previousDate2 = new Date(((Timestamp)deltaSyncRow2.get("EXECUTION_START_TIME")).getTime());
                if (previousDate2.getTime() != 0L) {
                    nextDate2 = ServiceDeskUtil.getTimeAsString(userId, previousDate2.getTime(), "Jan 01, 1970 05:30 am", "MMM dd, yyyy hh:mm a");
                    final Date schDate3 = new SimpleDateFormat("MMM dd, yyyy hh:mm a").parse(nextDate2);
                    ServiceDeskUtil.getInstance();
                    final String personalizedPreviousDeltaSch = new SimpleDateFormat(ServiceDeskUtil.getTimeFormatForUser(userId)).format(schDate3);
                    reqJSON.put("personalizedPreviousDeltaSch", personalizedPreviousDeltaSch);
                }
            }
        }
        // The delete-sync schedule follows the same pattern as the full sync, but its data object
        // comes from ADUtil instead of the cached query and its keys carry a "del" prefix.
        final DataObject deleteSyncDO = ADUtil.getInstance().getScheduleObject("DeleteSyncADUserSchedule");
        Row task_inputRow_delete = null;
        if (deleteSyncDO != null && !deleteSyncDO.isEmpty()) {
            task_inputRow_delete = deleteSyncDO.getRow("Task_Input");
        }
        if (AdminUtil.getInstance().isScheduleEnabled("DeleteSyncADUserTemplate")) {
            reqJSON.put("delSchedule", true);
            ActiveDirectoryAction.logger.log(Level.INFO, "DeleteSyncADUserSchedule is Enabled");
            final Row periodicRow = deleteSyncDO.getRow("Periodic");
            if (periodicRow != null) {
                Long timePeriod = (Long)periodicRow.get("TIME_PERIOD");
                // Same truncating division as for the full sync: a TIME_PERIOD of 48 yields "2".
                timePeriod /= 24L;
                ActiveDirectoryAction.logger.log(Level.FINE, "Time period is " + timePeriod);
                reqJSON.put("delScheduleDays", timePeriod.toString());
            }
            if (task_inputRow_delete != null) {
                ActiveDirectoryAction.logger.log(Level.FINE, "SCHEDULE TIME IS " + task_inputRow_delete.get("SCHEDULE_TIME"));
                String nextDate3 = "-";
                Date date = new Date(((Timestamp)task_inputRow_delete.get("SCHEDULE_TIME")).getTime());
                nextDate3 = ServiceDeskUtil.getTimeAsString(userId, date.getTime(), "N/A", "MMM dd, yyyy hh:mm a");
                reqJSON.put("delScheduleDate", nextDate3);
                Date schDate = new SimpleDateFormat("MMM dd, yyyy hh:mm a").parse(nextDate3);
                ServiceDeskUtil.getInstance();
                String personalizedDelScheduleDate = new SimpleDateFormat(ServiceDeskUtil.getTimeFormatForUser(userId)).format(schDate);
                reqJSON.put("personalizedDelScheduleDate", personalizedDelScheduleDate);
            }
        }
        else {
            reqJSON.put("delSchedule", false);
            ActiveDirectoryAction.logger.log(Level.INFO, "DeleteSyncADUserSchedule is Disabled");
        }
        // Previous delete-sync run, stored under previousDelScheduleDate and skipped when the
        // start time is 0.
        if (task_inputRow_delete != null) {
            String nextDate2 = "-";
            final Date previousDate = new Date(((Timestamp)task_inputRow_delete.get("EXECUTION_START_TIME")).getTime());
            if (previousDate.getTime() != 0L) {
                nextDate2 = ServiceDeskUtil.getTimeAsString(userId, previousDate.getTime(), "Jan 01, 1970 05:30 am", "MMM dd, yyyy hh:mm a");
                final Date schDate2 = new SimpleDateFormat("MMM dd, yyyy hh:mm a").parse(nextDate2);
                ServiceDeskUtil.getInstance();
                final String personalizedPreviousFullSch = new SimpleDateFormat(ServiceDeskUtil.getTimeFormatForUser(userId)).format(schDate2);
                reqJSON.put("previousDelScheduleDate", personalizedPreviousFullSch);
            }
        }
        // The client reads this offset under the key spelled exactly as written here, so the key
        // string must not be changed on one side only.
        final Long timezoneoffset = ADUtil.getInstance().getClientTimeZoneOffset();
        reqJSON.put("logggedInUserTZOffset", (Object)timezoneoffset);
        // The config map holds string values; each key below is read by name and may be absent.
        HashMap hm = ADUtil.getInstance().getADConfigDetails();
        final String deleteSync = (String)hm.get("SYNC_DELETED_USER");
        final String deleteOption = (String)hm.get("DELETE_USER_TYPE");
        final String lastImportedBy = (String)hm.get("LAST_IMPORTED_BY");
        // A non-empty LAST_IMPORTED_BY is treated as a user id and must parse as a long, otherwise
        // NumberFormatException ends the request.
        if (!"".equals(lastImportedBy)) {
            final String lastImportedUserName = ServiceDeskUtil.getInstance().getUserName(Long.parseLong(lastImportedBy));
            reqJSON.put("lastImportedBy", lastImportedUserName);
        }
        final String lastImportedTime = (String)hm.get("LAST_IMPORTED_AT");
        ActiveDirectoryAction.logger.log(Level.INFO, "LASTIMPORTED TIME IS " + lastImportedTime);
        // Boolean.parseBoolean yields false for null or anything other than "true" ignoring case,
        // so a missing setting shows as deletion sync off.
        reqJSON.put("deleteSync", Boolean.parseBoolean(deleteSync));
        reqJSON.put("deleteOption", deleteOption);
        // Empty, null and "0" all mean no import has happened; otherwise the value is read as
        // epoch milliseconds, so "0" is skipped while "1700000000000" is formatted.
        if (!"".equals(lastImportedTime) && lastImportedTime != null && !"0".equals(lastImportedTime)) {
            ServiceDeskUtil.getInstance();
            final String lastImpTime = ServiceDeskUtil.getTimeAsString(ServiceDeskUtil.getInstance().getUserId(), Long.parseLong(lastImportedTime), "N/A");
            reqJSON.put("lastImportedTime", lastImpTime);
        }
        final String reqDelCount = (String)hm.get("DELETED_REQ_COUNT");
        final String techDelCount = (String)hm.get("DELETED_TECH_COUNT");
        // Deletion counts are passed on only when present, leaving the keys absent rather than
        // null.
        if (reqDelCount != null) {
            reqJSON.put("reqDelCount", reqDelCount);
        }
        if (techDelCount != null) {
            reqJSON.put("techDelCount", techDelCount);
        }
        // The request attribute is set only when SSO is on, while the JSON always carries an
        // explicit true or false.
        if (ADUtil.getInstance().getSSOStatus()) {
            request.setAttribute("isSSOEnabled", (Object)"true");
            reqJSON.put("isSSOEnabled", true);
        }
        else {
            reqJSON.put("isSSOEnabled", false);
        }
        // The whole SSOConfiguration table is loaded once, and each property row is then picked
        // from it in memory by its PROP value.
        final DataObject jespaConfigDO = DataAccessUtil.getInstance().get("SSOConfiguration", (Criteria)null);
        if (jespaConfigDO != null && jespaConfigDO.size("SSOConfiguration") >= 0) {
            final Criteria crit1 = new Criteria(Column.getColumn("SSOConfiguration", "PROP"), (Object)"jespa.domainname", 0);
            final Criteria crit2 = new Criteria(Column.getColumn("SSOConfiguration", "PROP"), (Object)"jespa.service.acctname", 0);
            final Criteria crit3 = new Criteria(Column.getColumn("SSOConfiguration", "PROP"), (Object)"jespa.service.password", 0);
            final Criteria crit4 = new Criteria(Column.getColumn("SSOConfiguration", "PROP"), (Object)"jespa.domain.netbios.name", 0);
            final Criteria crit5 = new Criteria(Column.getColumn("SSOConfiguration", "PROP"), (Object)"jespa.dns.servers", 0);
            final Criteria crit6 = new Criteria(Column.getColumn("SSOConfiguration", "PROP"), (Object)"jespa.bindstr", 0);
            final Criteria crit7 = new Criteria(Column.getColumn("SSOConfiguration", "PROP"), (Object)"jespa.dns.site", 0);
            final Row jespaCredRow1 = jespaConfigDO.getRow("SSOConfiguration", crit1);
            final Row jespaCredRow2 = jespaConfigDO.getRow("SSOConfiguration", crit2);
            final Row jespaCredRow3 = jespaConfigDO.getRow("SSOConfiguration", crit3);
            final Row jespaCredRow4 = jespaConfigDO.getRow("SSOConfiguration", crit4);
            final Row jespaCredRow5 = jespaConfigDO.getRow("SSOConfiguration", crit5);
            final Row jespaCredRow6 = jespaConfigDO.getRow("SSOConfiguration", crit6);
            final Row jespaCredRow7 = jespaConfigDO.getRow("SSOConfiguration", crit7);
            // The domain name row is dereferenced directly, so this block expects the domain name
            // property to be stored.
            final DataObject dObject = AssetUtil.getInstance().getDomainInfo((String)jespaCredRow1.get("VALUE"));
            Long domainId = null;
            if (dObject.containsTable("DomainInfo")) {
                domainId = (Long)dObject.getFirstRow("DomainInfo").get("DOMAINID");
            }
            request.setAttribute("selectDomain", jespaCredRow1.get("VALUE"));
            request.setAttribute("domainName", jespaCredRow1.get("VALUE"));
            reqJSON.put("selectDomain", jespaCredRow1.get("VALUE"));
            final String acctName = (String)jespaCredRow2.get("VALUE");
            // The regex splits on the literal sequence "$@", so a stored account "svc$@corp" shows
            // as "svc"; a value without it is shown whole.
            final String[] acct = acctName.split("\\$\\@");
            request.setAttribute("acctName", (Object)acct[0]);
            reqJSON.put("acctName", acct[0]);
            request.setAttribute("dnsServerIP", jespaCredRow5.get("VALUE"));
            reqJSON.put("dnsServerIP", jespaCredRow5.get("VALUE"));
            request.setAttribute("bindStr", jespaCredRow6.get("VALUE"));
            reqJSON.put("bindStr", jespaCredRow6.get("VALUE"));
            // The DNS site property is optional and is null-checked, unlike the other properties
            // read here.
            if (jespaCredRow7 != null) {
                request.setAttribute("dnssite", jespaCredRow7.get("VALUE"));
                reqJSON.put("dnssite", jespaCredRow7.get("VALUE"));
            }
        }
        request.setAttribute("domainList", AssetUtil.getInstance().getAllDomainInfo());
        // Second query: DOMAINID of every OU whose users were imported, used to pick which domain
        // names the page lists.
        final SelectQueryImpl sq = new SelectQueryImpl(Table.getTable("ADOrganizationalUnits"));
        final Column col = Column.getColumn("ADOrganizationalUnits", "DOMAINID").distinct();
        col.setColumnName("DOMAINID");
        col.setColumnAlias("DOMAINID");
        col.setTableAlias("ADOrganizationalUnits");
        sq.addSelectColumn(col);
        sq.addSelectColumn(Column.getColumn("ADOrganizationalUnits", "OUID"));
        final Criteria crit8 = new Criteria(Column.getColumn("ADOrganizationalUnits", "ISUSERSIMPORTED"), (Object)Boolean.TRUE, 0);
        sq.setCriteria(crit8);
        final DataObject domIdDO = DataAccessUtil.getInstance().get(sq);
        // Collects the DOMAINID of each returned row in result order; the same id can appear more
        // than once.
        final ArrayList<Long> domId = new ArrayList<Long>();
        ActiveDirectoryAction.logger.log(Level.INFO, "the domainobject is " + domIdDO);
        if (domIdDO != null && domIdDO.containsTable("ADOrganizationalUnits")) {
            final Iterator it = domIdDO.getRows("ADOrganizationalUnits");
            while (it.hasNext()) {
                final Row r = (Row)it.next();
                domId.add((Long)r.get("DOMAINID"));
            }
        }
        final ArrayList alDomainNames = new ArrayList();
        final DataObject domainObject = AssetUtil.getInstance().getAllDomainDetails();
        if (domainObject != null && domainObject.containsTable("DomainInfo")) {
            // Filters the already loaded DomainInfo rows in memory against the collected ids
            // rather than issuing another query.
            final Criteria cc = new Criteria(Column.getColumn("DomainInfo", "DOMAINID"), domId.toArray(), 8);
            final Iterator domains = domainObject.getRows("DomainInfo", cc);
            while (domains.hasNext()) {
                final Row row = (Row)domains.next();
                final String domainName = (String)row.get("DOMAINNAME");
                alDomainNames.add(domainName);
            }
            // domainList is added to the JSON only when domain details exist; the request
            // attribute of the same name set earlier holds the full domain info instead.
            reqJSON.put("domainList", (Object)alDomainNames);
        }
        reqJSON.put("isRandomPWD", ServiceDeskUtil.getInstance().isRandomPasswordEnabled());
        // The JSON object is handed to the page as a request attribute and not written to the
        // response directly.
        request.setAttribute("jsonResponse", (Object)reqJSON);
        return mapping.findForward("ActiveDirectory");
    }

    /**
     * Builds the query cached in this.sql: Schedule rows joined to Periodic and Task_Input on
     * SCHEDULE_ID, restricted to the full-user-sync schedule, so execute can read both related
     * rows from one result.
     */
    private void createSQLforPeriodicSchedule() {
        try {
            (this.sql = new SelectQueryImpl(Table.getTable("Schedule"))).addSelectColumn(Column.getColumn("Schedule", "*"));
            this.sql.addSelectColumn(Column.getColumn("Periodic", "*"));
            this.sql.addSelectColumn(Column.getColumn("Task_Input", "*"));
            final String[] baseTableColumns = { "SCHEDULE_ID" };
            final String[] referencedTableColumns = { "SCHEDULE_ID" };
            Join join = new Join("Schedule", "Periodic", new String[] { "SCHEDULE_ID" }, new String[] { "SCHEDULE_ID" }, 2);
            this.sql.addJoin(join);
            join = new Join("Schedule", "Task_Input", new String[] { "SCHEDULE_ID" }, new String[] { "SCHEDULE_ID" }, 2);
            this.sql.addJoin(join);
            // Matching on SCHEDULE_NAME is what makes getRow("Periodic") and getRow("Task_Input")
            // in execute return this schedule's rows.
            final Criteria cr = new Criteria(Column.getColumn("Schedule", "SCHEDULE_NAME"), (Object)"ADFullUserSyncSchedule", 0);
            this.sql.setCriteria(cr);
            // The SQL string is generated only to log the query; it is not executed here.
            final String sqlStr = RelationalAPI.getInstance().getSelectSQL(this.sql);
            ActiveDirectoryAction.logger.logp(Level.INFO, "ActiveDirectoryAction", "createSQLforPeriodicSchedule", "\nSQL query is :" + sqlStr);
        }
        catch (Exception e) {
            // Exceptions are logged and not rethrown, so execute carries on with whatever this.sql
            // holds at that point.
            ActiveDirectoryAction.logger.log(Level.INFO, "Exception occurred while preparing SQL statement", e);
        }
    }
}
