/*
 * Serves the admin page for scheduled backups as a Struts action: it shows the stored schedule and
 * the list of past backups, saves new schedule settings, and deletes backup records. execute
 * dispatches on the "module" request parameter. "save_schedule" and "delete_backup" accept only
 * POST and write a plain-text "status#text" reply straight to the response. Any other value fills
 * the form and request attributes and forwards to the BackupSchedule view. Saving runs through
 * saveScheduleDetails, which either marks the scheduled task disabled or registers a new calendar
 * schedule, and then saveGlobalInformation, which stores the settings as GlobalConfig rows in the
 * BACKUPSCHEDULE category and may change and announce the backup password. Every lookup finds the
 * schedule by the fixed name "BackupSchedule" across the Schedule, Periodic and Task_Input tables.
 */
package com.adventnet.servicedesk.setup.action;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.servicedesk.ServiceDeskException;
import com.adventnet.servicedesk.admin.util.AdminUtil;
import com.adventnet.servicedesk.notification.util.NotificationFactory;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.setup.form.BackupScheduleForm;
import com.adventnet.servicedesk.setup.util.CalendarScheduler;
import com.adventnet.servicedesk.tools.SDBackUp;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.servicedesk.security.SecurityUtil;

import java.io.File;
import java.io.PrintWriter;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.TimeZone;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import javax.servlet.RequestDispatcher;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class BackupScheduleAction extends Action {

    private static Logger logger = Logger.getLogger(BackupScheduleAction.class.getName());
    private SelectQueryImpl sql = null;

    @Override
    public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
        logger.log(Level.INFO, "Inside BackupScheduleAction ... ");
        // Non-admins are forwarded to the authorization error page, and null is returned because
        // the forward has already produced the response.
        if(!MDHSettings.getInstance().isOrganizationAdmin()) {
            RequestDispatcher rd = request.getRequestDispatcher("/jsp/AuthError.jsp?module=AuthError");
            rd.forward(request, response);
            return null;
        }
        // The tab title is set before the demo check, so the demo-build view also gets it.
        request.setAttribute("tabName", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.header.admin"));
        BackupScheduleForm ssf = (BackupScheduleForm) form;
        // In a demo build every module, including the saving ones, stops here with a failure
        // message and the plain view, before any setting is read or written.
        if (SDDataManager.getInstance().isDemoBuild()) {
            logger.log(Level.INFO, "Disabling the feature for Demo Build... ");
            String errorMessage = "Backup scheduling is disabled for Online Demo version of CalvoDex ServiceDesk Plus.";
            ServiceDeskUtil.addFailureMessage(request, errorMessage, false);
            request.setAttribute("operation_not_supported", errorMessage);
            return mapping.findForward("BackupSchedule");
        }
        String backloc = null;
        String message = null;
        String module = request.getParameter("module");
        logger.log(Level.INFO, " MODULE = {0}", module);
        // The replies from this branch are plain text: a status keyword ("success", "error" or
        // "errorwithsplchar"), then '#', then the message. On success the message is the next
        // backup time.
        if ("save_schedule".equals(module)) {
            // A non-POST request gets status 400 and the AuthError forward, and nothing is
            // changed.
            if (!"post".equalsIgnoreCase(request.getMethod())) {
                response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
                return mapping.findForward("AuthError");
            }
            // The writer is opened before validation, and every exit from this branch prints one
            // message and closes it.
            PrintWriter pout = response.getWriter();
            backloc = ssf.getBackupLocation();
            // A null or blank location falls to the else branch and gets the "can't be empty"
            // error without touching the schedule.
            if (backloc != null && !backloc.trim().equals("")) {
                // Canonical paths resolve "." and ".." first, so a location written as
                // root/backup/../conf is compared as root/conf. Inside the install root only the
                // "backup" and "trimmedbackup" folders are allowed. Example: with the root at
                // /opt/app, "/opt/app/logs" contains the root and matches neither allowed folder,
                // so the reply is "error#Invalid Backup Location.".
                String orgBackupDirPath = new File(backloc).getCanonicalPath();
                String rootDirPath = new File(SDDataManager.getInstance().getRootDir()).getCanonicalPath();
                if (orgBackupDirPath.contains(rootDirPath) && !orgBackupDirPath.equals(rootDirPath + File.separator + "backup") && !orgBackupDirPath.equals(rootDirPath + File.separator + "trimmedbackup")) {
                    pout.print("error#Invalid Backup Location.");
                    pout.close();
                    return null;
                }
                // Creates the folder and any missing parents now, before the schedule is saved.
                // The boolean result of mkdirs is not checked here.
                File file = new File(backloc);
                file.mkdirs();
                try {
                    // The canonical path is resolved a second time. If that throws, the reply uses
                    // the separate errorwithsplchar status so the page can tell it apart from the
                    // other errors.
                    file.getCanonicalPath();
                } catch (Exception e) {
                    pout.print("errorwithsplchar#Backup location error...");
                    pout.close();
                    return null;
                }
                // Enabling first removes every Schedule row named BackupSchedule, and
                // saveScheduleDetails then registers a fresh one. The removal happens before its
                // validation runs, so a save that is later rejected has already dropped the old
                // schedule.
                String status = ssf.getBackupstatus();
                if (status != null && status.trim().equals("enabled")) {
                    deleteExistingCalendarSchedules();
                }
                // On success, setScheduleGlobalInfo reads the task back to put NEXTBACKUPTIME into
                // the request, and that value becomes the reply text.
                if (saveScheduleDetails("BackupSchedule", ssf, request)) {
                    setScheduleGlobalInfo(request, ssf);
                    message = "success#" + request.getAttribute("NEXTBACKUPTIME");
                } else {
                    response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
                    // viewErrorMsg carries the text set through updateErrorMsg during validation.
                    // Failures that set no text, such as a zero-day interval or an exception
                    // caught in saveScheduleDetails, fall back to the generic message.
                    if (ssf.viewErrorMsg() != null) {
                        message = ssf.viewErrorMsg();
                    } else {
                        message = "error#Unable to save the schedule settings...";
                    }
                }
            } else {
                pout.print("error#Backup location can't be empty...");
                pout.close();
                return null;
            }
            pout.print(message);
            pout.close();
            return null;
        } else if ("delete_backup".equals(module)) {
            if (!"post".equalsIgnoreCase(request.getMethod())) {
                response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
                return mapping.findForward("AuthError");
            }
            PrintWriter pout = response.getWriter();
            String backup_ids = request.getParameter("backup_ids");
            if (AdminUtil.getInstance().deleteBackup(backup_ids)) {
                message = "success#Deleted successfully";
            } else {
                message = "error#Unable to delete the selected backup file(s)...";
            }
            pout.print(message);
            pout.close();
            return null;
        }
        // Any other or missing module renders the page. DETAILED_INFO gets the backup list, then
        // the stored settings are loaded into the form. setScheduleGlobalInfo runs last, so for an
        // enabled schedule with a SCHEDULE_TIME it overwrites the date, hour and minute read from
        // Periodic with the task's next run in the user's time zone.
        module = "BackupSchedule";
        request.setAttribute("DETAILED_INFO", getBackupDetailInfo());
        getConfiguredScheduleDetails(ssf, request);
        setScheduleGlobalInfo(request, ssf);
        return mapping.findForward(module);
    }

    /**
     * Reads the Composite row for the given schedule id and returns its two sub-schedule ids as
     * {SUB_SCHEDULE_ID1, SUB_SCHEDULE_ID2}, taken from the first row only. It returns null when no
     * row matches.
     */
    public Long[] getScheduleIDs(Long sc_id) throws Exception {
        Long[] l = new Long[2];
        SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("Composite"));
        Column column = Column.getColumn("Composite", "SCHEDULE_ID");
        Criteria cri = new Criteria(column, sc_id, QueryConstants.EQUAL);
        sql.setCriteria(cri);
        sql.addSelectColumn(Column.getColumn("Composite", "*"));
        DataObject dObject = DataAccessUtil.getInstance().get(sql);
        if (dObject.containsTable("Composite")) {
            Iterator it = dObject.getRows("Composite");
            if (it.hasNext()) {
                Row userRow = (Row) it.next();
                l[0] = (Long) userRow.get("SUB_SCHEDULE_ID1");
                l[1] = (Long) userRow.get("SUB_SCHEDULE_ID2");
                return l;
            }
        }
        return null;
    }

    /**
     * Joins Schedule to Periodic on SCHEDULE_ID with an inner join, so a schedule that has no
     * Periodic row gives an empty result rather than a partial one.
     */
    private DataObject getPeriodicDO(Long schedule_id) throws Exception {
        String table0 = "Schedule";
        String table1 = "Periodic";
        SelectQuery sq = new SelectQueryImpl(Table.getTable(table0));
        sq.addSelectColumn(Column.getColumn(table0, "*"));
        sq.addSelectColumn(Column.getColumn(table1, "*"));
        Criteria c = new Criteria(Column.getColumn(table0, "SCHEDULE_ID"), schedule_id,
                QueryConstants.EQUAL);
        sq.setCriteria(c);
        String[] base = {"SCHEDULE_ID"};
        Join j0 = new Join(table0, table1, base, base, Join.INNER_JOIN);
        sq.addJoin(j0);
        DataObject periodicDO = DataAccessUtil.getInstance().get(sq);
        return periodicDO;
    }

    /**
     * Runs in order: find the BackupSchedule id, copy its timing from Periodic into the form, then
     * copy the GlobalConfig settings.
     */
    private void getConfiguredScheduleDetails(BackupScheduleForm form, HttpServletRequest request) throws Exception {
        Long sc_id = getScheduleID();
        getPeriodicDetails(form, sc_id, request);
        setGlobalInformation(form);
    }

    /**
     * Reads the BACKUPSCHEDULE settings, leaving out BACKFILESIZE and ALLOWED_NO_OF_FILES, which
     * this page neither shows nor saves. It maps each PARAMETER onto a form field. CLEANUP and
     * NOTIFYPASSWORD are matched ignoring case, and the other parameters are matched exactly.
     */
    private void setGlobalInformation(BackupScheduleForm form) throws Exception {
        SelectQueryImpl sqi = new SelectQueryImpl(Table.getTable("GlobalConfig"));
        sqi.addSelectColumn(Column.getColumn("GlobalConfig", "*"));
        Criteria c = new Criteria(
                Column.getColumn("GlobalConfig", "CATEGORY"), "BACKUPSCHEDULE", QueryConstants.EQUAL);
        Criteria c1 = new Criteria(
                Column.getColumn("GlobalConfig", "PARAMETER"), new String[]{"BACKFILESIZE", "ALLOWED_NO_OF_FILES"}, QueryConstants.NOT_IN);
        c = c.and(c1);
        sqi.setCriteria(c);
        DataObject dObject = MDHSettings.getInstance().getAllHelpdeskData(sqi);
        if (dObject.containsTable("GlobalConfig")) {
            Iterator it = dObject.getRows("GlobalConfig");
            String param = null;
            String value = null;
            String attachment = "ATTACHMENT";
            String database = "DATABASE";
            String backupdir = "BACKUPDIR";
            String notifyto = "NOTIFYTO";
            String status = "STATUS";
            String cleanup = "CLEANUP";
            String notifypassword = "NOTIFYPASSWORD";
            while (it.hasNext()) {
                Row userRow = (Row) it.next();
                param = (String) userRow.get("PARAMETER");
                value = (String) userRow.get("PARAMVALUE");

                // The attachment and database flags are set to marker strings only when the stored
                // value is "true". A "false" row leaves the form field unchanged.
                if (attachment.equals(param)) {
                    if ("true".equals(value.trim())) {
                        form.setAttachment("attachment");
                    }
                } else if (database.equals(param)) {
                    if ("true".equals(value.trim())) {
                        form.setDatabase("database");
                    }
                } else if (backupdir.equals(param)) {
                    form.setBackupLocation(value);
                } else if (notifyto.equals(param)) {
                    form.setMailto(value);
                } else if (status.equals(param)) {
                    form.setBackupstatus(value);
                } else if (cleanup.equalsIgnoreCase(param)) {
                    form.setCleanupInterval(value);
                } else if (notifypassword.equalsIgnoreCase(param)) {
                    form.setPasswordMailto(value);
                }
            }
            // The configured backup password goes into the form only when at least one settings
            // row was found.
            form.setBackupPassword(new SDBackUp().getScheduledBackupConfiguredPassword());
        }
    }

    /**
     * Copies the Periodic timing into the form. TIME_PERIOD is divided by 24 to give days,
     * matching the days * 24 interval that saveScheduleDetails hands to the scheduler. The integer
     * division truncates: 168 gives "7" and 30 gives "1".
     */
    private void getPeriodicDetails(BackupScheduleForm ssf, Long sc_id, HttpServletRequest request) throws Exception {
        DataObject periodicDo = getPeriodicDO(sc_id);
        if (!periodicDo.isEmpty()) {
            Row periodicRow = periodicDo.getFirstRow("Periodic");
            Long interval = (Long) periodicRow.get("TIME_PERIOD");
            Date date = (Date) periodicRow.get("START_DATE");
            logger.log(Level.INFO, "SSL Date = {0}", date);
            // A missing START_DATE falls back to the current time, so the form then shows the
            // current hour and minute.
            if (date == null) {
                date = new Date();
            }
            if (date != null) {
                // The calendar uses the server's default time zone, so the hour and minute shown
                // are server-local.
                GregorianCalendar cal = new GregorianCalendar(Locale.US);
                cal.setTime(date);
                ssf.setHours(cal.get(Calendar.HOUR_OF_DAY) + "");
                ssf.setMinutes(cal.get(Calendar.MINUTE) + "");
            }
            // The start date is formatted as yyyy-MM-dd, the same pattern that saveScheduleDetails
            // parses back.
            if (interval.toString() != null) {
                long inter = interval;
                ssf.setDays((inter / 24) + "");
                GregorianCalendar cal = new GregorianCalendar(Locale.US);
                cal.setTime(date);
                SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
                logger.log(Level.INFO, "SSL Interval = " + format.format(cal.getTime()));
                ssf.setBackupStartDate(format.format(cal.getTime()));
            }
        }
        // CurrentDate is always set, in yyyy-MM-dd and the server zone, whether or not a schedule
        // exists.
        Date date = new Date();
        System.out.println("dateeeeeeeeeee " + date);
        GregorianCalendar cal = new GregorianCalendar(Locale.US);
        cal.setTime(date);
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
        request.setAttribute("CurrentDate", format.format(cal.getTime()));
        request.setAttribute("CurrentDate", format.format(cal.getTime()));
    }

    /**
     * Returns the SCHEDULE_ID of the first Schedule row named BackupSchedule, or null when there
     * is none.
     */
    private Long getScheduleID() throws Exception {
        Long sc_id = null;
        Column column = Column.getColumn("Schedule", "SCHEDULE_NAME");
        Criteria cri = new Criteria(column, "BackupSchedule", QueryConstants.EQUAL);
        DataObject dObject = DataAccessUtil.getInstance().get("Schedule", cri);
        if (dObject.containsTable("Schedule")) {
            Iterator it = dObject.getRows("Schedule");
            if (it.hasNext()) {
                Row userRow = (Row) it.next();
                sc_id = (Long) userRow.get("SCHEDULE_ID");
            }
        }
        return sc_id;
    }

    /**
     * Returns true only when the schedule and the settings are both stored. Validation failures
     * and any exception, including those thrown by saveGlobalInformation, give false, and
     * exceptions are printed but not rethrown. The isCommonNotification thread-local flag covers
     * the whole call and is removed in finally, even after an early return.
     */
    private boolean saveScheduleDetails(String scheduleName, BackupScheduleForm ssf, HttpServletRequest request) throws Exception {
        try {
            MDHThreadLocal.setAdditionalInfo("isCommonNotification", "true");
            String status = ssf.getBackupstatus();
            // Disabling only changes the task's status and skips all timing checks. It still falls
            // through to the backup-type check below and to saveGlobalInformation.
            if (status != null && status.trim().equals("disabled")) {
                disableBackupSchedule();
            } else {
                // getNotifyPassword must not be null here. When it is "Yes" in any case, a blank
                // recipient list is rejected with an error message for the reply.
                if (ssf.getNotifyPassword().equalsIgnoreCase("Yes")) {
                    if (ssf.getPasswordMailto() == null || ("".equals(ssf.getPasswordMailto().trim()))) {
                        String errMsg = "PasswordMailto shouldn't be empty while Notify password update enalbed";
                        ssf.updateErrorMsg(errMsg);
                        return false;
                    }
                }
                // At least one of attachment or database backup must be chosen for an enabled
                // schedule.
                if (!ssf.isAttachmentEnabled() && !ssf.isDatabaseEnabled()) {
                    logger.log(Level.INFO, " Backup type not found , kindly choose backuptype .");
                    ssf.updateErrorMsg(" Backup type not found , kindly choose backuptype .");
                    return false;
                }
                // Parsing failures throw NumberFormatException, which the outer catch turns into
                // false with no error message. Only the days decide the interval, in minutes: 0
                // days gives 0 and is rejected, while the hours and minutes just set the time of
                // day.
                int days = Integer.parseInt(ssf.getDays());
                int hours = Integer.parseInt(ssf.getHours());
                int minutes = Integer.parseInt(ssf.getMinutes());
                long schedule = days * 24 * 60;
                if (schedule <= 0) {
                    logger.log(Level.INFO, "Invalid time : {0}", schedule);
                    return false;
                }
                // Only in a ServiceDesk build, the entered time is shifted by the server's current
                // UTC offset in milliseconds plus the clientTimeZoneOffset parameter. Example: a
                // server offset of 3600000 and a parameter of -3600000 give 0, leaving the time
                // unchanged. A missing parameter makes parseLong throw, which the catch turns into
                // false.
                Long conversionFactor = 0L;
                if (ServiceDeskUtil.getInstance().isServiceDeskBuild()) {
                    TimeZone timezone = TimeZone.getDefault();
                    Long serverTimeZoneOffset = new Long(timezone.getOffset(new Date().getTime()));
                    Long clientTimeZoneOffset = Long.parseLong(request.getParameter("clientTimeZoneOffset"));
                    conversionFactor = serverTimeZoneOffset + clientTimeZoneOffset;
                }
                // These keys are what CalendarScheduler.HandleBackupScheduling receives: the
                // schedule name, the interval in hours (7 days become 168), and, added after the
                // time check, START_DATE as a Timestamp.
                Hashtable hash = new Hashtable(5);
                hash.put("schedule_name", scheduleName);
                hash.put("schedule_interval", new Long(days * 24));
                GregorianCalendar cal = new GregorianCalendar(Locale.US);
                SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
                // The yyyy-MM-dd date parses to midnight in the server zone. The hour and minute
                // are then set and the seconds zeroed, so "09" and "30" give 09:30:00 on that day,
                // before the offset above is added.
                cal.setTime(format.parse(ssf.getBackupStartDate()));
                cal.set(Calendar.HOUR_OF_DAY, hours);
                cal.set(Calendar.MINUTE, minutes);
                cal.set(Calendar.SECOND, 0);
                Long time = cal.getTime().getTime() + conversionFactor;
                // A start time that is already past, after conversion, is rejected with a
                // localized message, and the scheduler is never called.
                if (time < System.currentTimeMillis()) {
                    String errMsg = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.reports.errmsg.invalidtimedateexception");
                    logger.log(Level.INFO, "Invalid time : {0}", time);
                    ssf.updateErrorMsg(errMsg);
                    return false;
                }
                hash.put("START_DATE", new Timestamp(time));
                CalendarScheduler.HandleBackupScheduling(hash);
            }
            // This check covers both branches, so disabling with no backup type chosen returns
            // false after the task was already marked, and the settings are not saved.
            if (!ssf.isAttachmentEnabled() && !ssf.isDatabaseEnabled()) {
                logger.log(Level.INFO, " Backup type not found , kindly choose backuptype .");
                return false;
            }
            // Settings are stored only after scheduling or disabling succeeded. Exceptions thrown
            // inside it still make this method return false.
            saveGlobalInformation(ssf);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            MDHThreadLocal.removeAdditionalInfo("isCommonNotification");
        }
        return true;
    }

    /**
     * Sets ADMIN_STATUS to 4 on the first Task_Input row linked to the BackupSchedule schedule and
     * writes it back. The Schedule row stays in place. When no row matches, nothing changes.
     */
    private void disableBackupSchedule() throws Exception {
        SelectQueryImpl sqi = new SelectQueryImpl(Table.getTable("Task_Input"));
        sqi.addSelectColumn(Column.getColumn("Task_Input", "*"));
        String[] base = {"SCHEDULE_ID"};
        Join j0 = new Join("Task_Input", "Schedule", base, base, Join.INNER_JOIN);
        sqi.addJoin(j0);
        Criteria c = new Criteria(
                Column.getColumn("Schedule", "SCHEDULE_NAME"), "BackupSchedule", QueryConstants.EQUAL);
        sqi.setCriteria(c);
        DataObject dObject = DataAccessUtil.getInstance().get(sqi);
        if (dObject.containsTable("Task_Input")) {
            Iterator it = dObject.getRows("Task_Input");
            if (it.hasNext()) {
                Row userRow = (Row) it.next();
                userRow.set("ADMIN_STATUS", new Integer(4));
                dObject.updateRow(userRow);
                ResourcesUtil.getInstance().update(dObject);
            }
        }
    }

    /**
     * Loads the same filtered BACKUPSCHEDULE rows that setGlobalInformation reads and updates or
     * adds one row per parameter. The local status flag records whether an existing NOTIFYTO or
     * STATUS row was found, which decides the final write method. backupBuf collects a readable
     * summary for the system log.
     */
    private void saveGlobalInformation(BackupScheduleForm bsf) throws Exception {
        SelectQueryImpl sqi = new SelectQueryImpl(Table.getTable("GlobalConfig"));
        sqi.addSelectColumn(Column.getColumn("GlobalConfig", "*"));
        Criteria c = new Criteria(
                Column.getColumn("GlobalConfig", "CATEGORY"), "BACKUPSCHEDULE", QueryConstants.EQUAL);
        Criteria c1 = new Criteria(
                Column.getColumn("GlobalConfig", "PARAMETER"), new String[]{"BACKFILESIZE", "ALLOWED_NO_OF_FILES"}, QueryConstants.NOT_IN);
        c = c.and(c1);
        sqi.setCriteria(c);
        DataObject dObject = MDHSettings.getInstance().getAllHelpdeskData(sqi);
        c = new Criteria(
                Column.getColumn("GlobalConfig", "PARAMETER"), "NOTIFYTO", QueryConstants.EQUAL);
        Row notifyto = dObject.getRow("GlobalConfig", c);
        boolean status = false;
        StringBuilder backupBuf = new StringBuilder();
        String bkstatus = bsf.getBackupstatus();
    	backupBuf.append("Status: \"").append(bkstatus).append("\"");
        // Only an enabled schedule writes NOTIFYTO, BACKUPDIR, ATTACHMENT, DATABASE and CLEANUP. A
        // disabled one keeps those rows as they were and changes only STATUS and, when asked,
        // NOTIFYPASSWORD.
        if (bkstatus != null && bkstatus.trim().equals("enabled")) {
            if (notifyto != null) {
                status = true;
                notifyto.set("PARAMVALUE", bsf.getMailto());
                dObject.updateRow(notifyto);
            } else {
                notifyto = new Row("GlobalConfig");
                notifyto.set("CATEGORY", "BACKUPSCHEDULE");
                notifyto.set("PARAMETER", "NOTIFYTO");
                notifyto.set("PARAMVALUE", bsf.getMailto());
                dObject.addRow(notifyto);
            }

            backupBuf.append("\nNotify to: \"").append(bsf.getMailto()).append("\"");

            c = new Criteria(
                    Column.getColumn("GlobalConfig", "PARAMETER"), "BACKUPDIR", QueryConstants.EQUAL);
            Row backupdir = dObject.getRow("GlobalConfig", c);
            // An existing BACKUPDIR row with a blank location falls back to a "backup" folder
            // under the parent of the user directory. A new row stores the location exactly as
            // given.
            if (backupdir != null) {
                if (bsf.getBackupLocation() != null && !bsf.getBackupLocation().trim().equals("")) {
                    backupdir.set("PARAMVALUE", bsf.getBackupLocation());
                } else {
                    backupdir.set("PARAMVALUE", new File(ResourcesUtil.getUserDir()).getParent() + File.separator + "backup");
                }
                dObject.updateRow(backupdir);
            } else {
                backupdir = new Row("GlobalConfig");
                backupdir.set("CATEGORY", "BACKUPSCHEDULE");
                backupdir.set("PARAMETER", "BACKUPDIR");
                backupdir.set("PARAMVALUE", bsf.getBackupLocation());
                dObject.addRow(backupdir);
            }

    		backupBuf.append("\nBackup Location: \"").append(bsf.getBackupLocation()).append("\"");

            c = new Criteria(
                    Column.getColumn("GlobalConfig", "PARAMETER"), "ATTACHMENT", QueryConstants.EQUAL);
            Row attachment = dObject.getRow("GlobalConfig", c);
            if (attachment != null) {
                // An existing row is set from getAttachment being non-null, while a new row stores
                // isAttachmentEnabled. The summary records the value in both cases.
                if (bsf.getAttachment() != null) {
                    attachment.set("PARAMVALUE", "true");
        		backupBuf.append("\nAttachment : \"true\"");
                } else {
                    attachment.set("PARAMVALUE", "false");
        		backupBuf.append("\nAttachment : \"false\"");
                }
                dObject.updateRow(attachment);
            } else {
                attachment = new Row("GlobalConfig");
                attachment.set("CATEGORY", "BACKUPSCHEDULE");
                attachment.set("PARAMETER", "ATTACHMENT");
                attachment.set("PARAMVALUE", bsf.isAttachmentEnabled());
                dObject.addRow(attachment);
                backupBuf.append("\nAttachment : \""+bsf.isAttachmentEnabled()+"\"");
            }

            c = new Criteria(
                    Column.getColumn("GlobalConfig", "PARAMETER"), "DATABASE", QueryConstants.EQUAL);
            Row database = dObject.getRow("GlobalConfig", c);
            if (database != null) {
                // The DATABASE row follows the same two rules as ATTACHMENT, using getDatabase and
                // isDatabaseEnabled.
                if (bsf.getDatabase() != null) {
                    database.set("PARAMVALUE", "true");
                    backupBuf.append("\nDatabase : \"true\"");
                } else {
                    database.set("PARAMVALUE", "false");
                backupBuf.append("\nDatabase : \"false\"");
                }
                dObject.updateRow(database);
            } else {
                database = new Row("GlobalConfig");
                database.set("CATEGORY", "BACKUPSCHEDULE");
                database.set("PARAMETER", "DATABASE");
                database.set("PARAMVALUE", bsf.isDatabaseEnabled());
                dObject.addRow(database);
                backupBuf.append("\nDatabase : \""+bsf.isDatabaseEnabled()+"\"");
            }
            // The CLEANUP row is found with a LIKE comparison rather than EQUAL. A new row also
            // gets a description of what the cleanup interval means.
            c = new Criteria(
                    Column.getColumn("GlobalConfig", "PARAMETER"), "CLEANUP", QueryConstants.LIKE, false);
            Row cleanupInterval = dObject.getRow("GlobalConfig", c);
            backupBuf.append("\nCleanup Interval : ").append(bsf.getCleanupInterval());
            if (cleanupInterval == null) {
                cleanupInterval = new Row("GlobalConfig");
                cleanupInterval.set("CATEGORY", "BACKUPSCHEDULE");
                cleanupInterval.set("PARAMETER", "CLEANUP");
                cleanupInterval.set("PARAMVALUE", bsf.getCleanupInterval());
                cleanupInterval.set("DESCRIPTION", "Backup data older than the mentioned days will be automatically deleted.");
                dObject.addRow(cleanupInterval);
            } else {
                cleanupInterval.set("PARAMVALUE", bsf.getCleanupInterval());
                dObject.updateRow(cleanupInterval);
            }
        }
        c = new Criteria(
                Column.getColumn("GlobalConfig", "PARAMETER"), "STATUS", QueryConstants.EQUAL);
        Row bstatus = dObject.getRow("GlobalConfig", c);
        // An existing STATUS row takes the form's value, and that also sets the flag that sends
        // the write through update.
        if (bstatus != null) {
            status = true;
            bstatus.set("PARAMVALUE", bsf.getBackupstatus());
            dObject.updateRow(bstatus);
        } else {
            bstatus = new Row("GlobalConfig");
            bstatus.set("CATEGORY", "BACKUPSCHEDULE");
            bstatus.set("PARAMETER", "STATUS");
            bstatus.set("PARAMVALUE", "enabled");
            dObject.addRow(bstatus);
        }

        c = new Criteria(
                Column.getColumn("GlobalConfig", "PARAMETER"), "NOTIFYPASSWORD", QueryConstants.EQUAL);
        Row notifypassword = dObject.getRow("GlobalConfig", c);
        // NOTIFYPASSWORD is stored only when notification is "Yes". Otherwise the existing row, if
        // any, is kept unchanged.
        if(bsf.getNotifyPassword().equalsIgnoreCase("Yes")){
         	if (notifypassword != null) {
        	     notifypassword.set("PARAMVALUE", bsf.getPasswordMailto());
        	     dObject.updateRow(notifypassword);
        	    } else {
        		notifypassword = new Row("GlobalConfig");
        		notifypassword.set("CATEGORY", "BACKUPSCHEDULE");
        		notifypassword.set("PARAMETER", "NOTIFYPASSWORD");
        		notifypassword.set("PARAMVALUE", bsf.getPasswordMailto());
        		dObject.addRow(notifypassword);
        	    }
        }

        // When an existing NOTIFYTO or STATUS row was found, the whole object is written with
        // ResourcesUtil.update. Otherwise it is added through addAllHelpdeskData.
        if (status) {
            ResourcesUtil.getInstance().update(dObject);
        } else {
            MDHSettings.getInstance().addAllHelpdeskData(dObject);
        }

		// Password handling runs after the settings are written. An exception thrown here reaches
		// saveScheduleDetails and makes it return false, even though the settings above are
		// already stored.
		if (bkstatus != null && bkstatus.trim().equals("enabled")) {
			String newBackupPassword = bsf.getBackupPassword();
			if(newBackupPassword != null) {
				newBackupPassword = newBackupPassword.trim();
			    // A non-blank value is RSA-decrypted by SecurityUtil, while a blank one stays "".
			    // Nothing happens when the result equals the configured password.
			    if (!newBackupPassword.equals("")) {
			        newBackupPassword = SecurityUtil.getInstance().decryptDataWithRSA(newBackupPassword);
			    }
	            if (!new SDBackUp().getScheduledBackupConfiguredPassword().equals(newBackupPassword)) {
	            	if("".equals(newBackupPassword)) {
	            		logger.log(Level.SEVERE, "Cannot updated empty password for scheduled backup.");
	            		throw new Exception("Cannot updated empty password for scheduled backup.");
	            	}
	            	// A changed password must be non-empty and use only word characters and
	            	// ~`!@#$%^&*_+-=; — "Back#up2" passes, while "pass word" fails because of the
	            	// space.
	            	if(!Pattern.matches("[\\w~`!@#\\$%\\^&\\*_\\+\\-\\=;]+", newBackupPassword)) {
	            		logger.log(Level.SEVERE, "Incorrect format supplied for backup password.");
	            		throw new Exception("Incorrect format supplied for backup password.");
	            	}
	                updateScheduledBackupPassword(newBackupPassword);
    				backupBuf.append("\nBackup Password updated.");
    	            // The note about a sent notification is added only when notification is "Yes"
    	            // and at least one mail went out. The current user is included as a recipient.
    	            if (bsf.getNotifyPassword().trim().equalsIgnoreCase("Yes") && sendNotificationForBackupPasswordUpdate(true, bsf.getPasswordMailto(), newBackupPassword, false)) {
    	            	backupBuf.append("\nNotification for password update sent to the configured email addresses.");
    	            }
	            } else {
	            	logger.log(Level.INFO, "Password update not required.");
	            }
			}
		}
        // A system log entry with the collected summary is written on every successful pass,
        // whether the schedule is enabled or disabled.
        ServiceDeskUtil.getInstance().populateSystemLog("Admin", "Backup Scheduling", backupBuf.toString(), "", 2, 2);

    }

    /**
     * Passes a criteria matching every Schedule row named BackupSchedule to ResourcesUtil.delete.
     */
    private void deleteExistingCalendarSchedules() throws Exception {
        Criteria c = new Criteria(
                Column.getColumn("Schedule", "SCHEDULE_NAME"), "BackupSchedule", QueryConstants.EQUAL);
        ResourcesUtil.getInstance().delete(c);
    }

    /**
     * Sets the NEXTBACKUPTIME and LASTBACKUPTIME request attributes, each "-" by default. For an
     * enabled schedule it also refreshes the form's start date, hour and minute from the task's
     * SCHEDULE_TIME in the user's time zone. Exceptions are printed and swallowed, so an early
     * failure can leave both attributes unset.
     */
    private void setScheduleGlobalInfo(HttpServletRequest request, BackupScheduleForm ssf) {
        try {
            SelectQueryImpl sqi = new SelectQueryImpl(Table.getTable("Task_Input"));
            sqi.addSelectColumn(Column.getColumn("Task_Input", "*"));
            String[] base = {"SCHEDULE_ID"};
            Join j0 = new Join("Task_Input", "Schedule", base, base, Join.INNER_JOIN);
            sqi.addJoin(j0);
            Criteria c = new Criteria(
                    Column.getColumn("Schedule", "SCHEDULE_NAME"), "BackupSchedule", QueryConstants.EQUAL);
            sqi.setCriteria(c);
            DataObject dObject = DataAccessUtil.getInstance().get(sqi);
            String nbt = "-";
            String lbt = "-";
            String nextScheduleTime = "";
            String timeZoneCode = "";
            String status = ssf.getBackupstatus();
            Date date = null;
            Long datel = null;
            if (status != null && status.trim().equals("enabled")) {
                if (dObject.containsTable("Task_Input")) {
                    Iterator it = dObject.getRows("Task_Input");
                    if (it.hasNext()) {
                        Row userRow = (Row) it.next();
                        // A task without a SCHEDULE_TIME keeps "-" as the next backup time and
                        // leaves the form fields as they were.
                        if (userRow.get("SCHEDULE_TIME") != null) {
                            date = new Date(((Timestamp) userRow.get("SCHEDULE_TIME")).getTime());
                            nbt = ServiceDeskUtil.getTimeAsString(ServiceDeskUtil.getInstance().getUserId(), date.getTime(), "N/A");
                            timeZoneCode = ResourcesUtil.getInstance().getUserTimeZone(ServiceDeskUtil.getInstance().getUserId());
                            // The date, hour and minute are all computed in the user's configured
                            // zone, not the server's, so they agree with the NEXTBACKUPTIME text.
                            TimeZone stm = TimeZone.getTimeZone(timeZoneCode);
                            GregorianCalendar gC = new GregorianCalendar(stm);
                            gC.setTime(new Date(date.getTime()));
                            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
                            format.setTimeZone(stm);
                            nextScheduleTime = format.format(gC.getTime());
                            ssf.setBackupStartDate(nextScheduleTime);
                            ssf.setHours(gC.get(Calendar.HOUR_OF_DAY) + "");
                            // Example: a minute of 37 becomes 35, while 40 stays 40.
                            int minutes = gC.get(Calendar.MINUTE);
                            // round down to a multiple of five minutes
                            minutes = (minutes % 5 == 0) ? minutes : ((minutes / 5) * 5);
                            ssf.setMinutes(minutes + "");
                        } else {
                            nbt = "-";
                        }
                    }
                }
            }
            request.setAttribute("NEXTBACKUPTIME", nbt);
            // The row with the highest BACKUPID is taken as the latest backup. The Long in
            // position 3 of that row is formatted for the user as the last backup time.
            sqi = new SelectQueryImpl(Table.getTable("BackupSchedule"));
            Column cnt = Column.getColumn("BackupSchedule", "*");
            sqi.addSelectColumn(cnt);
            SortColumn sc = new SortColumn(Column.getColumn("BackupSchedule", "BACKUPID"), false);
            sqi.addSortColumn(sc);
            logger.log(Level.FINE, "QUERY = {0}", RelationalAPI.getInstance().getSelectSQL(sqi));
            dObject = DataAccessUtil.getInstance().get(sqi);
            logger.log(Level.FINE, "DATAOBJECT = {0}", dObject);
            if (dObject.containsTable("BackupSchedule")) {
                Iterator it = dObject.getRows("BackupSchedule");
                if (it.hasNext()) {
                    Row userRow = (Row) it.next();
                    if (userRow.get(3) != null) {
                        datel = (Long) (userRow.get(3));
                        lbt = ServiceDeskUtil.getTimeAsString(ServiceDeskUtil.getInstance().getUserId(), datel, "N/A");
                    }
                }
            }
            request.setAttribute("LASTBACKUPTIME", lbt);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds one LinkedHashMap per BackupSchedule row, newest CREATEDDATE first, with keys in
     * insertion order FILE_PATH, FILE_NAME, CREATED_TIME, STATUS, VERSION, BACKUPID and PASSWORD.
     * Any exception is printed and ends the loop, so the vector may be partial or empty.
     */
    private Vector getBackupDetailInfo() {
        Vector v = new Vector();
        try {
            SelectQueryImpl sqi = new SelectQueryImpl(Table.getTable("BackupSchedule"));
            sqi.addSelectColumn(Column.getColumn("BackupSchedule", "*"));
            SortColumn sc = new SortColumn(Column.getColumn("BackupSchedule", "CREATEDDATE"), false);
            sqi.addSortColumn(sc);
            Range range = new Range(1, 0);
            sqi.setRange(range);
            DataObject DO = DataAccessUtil.getInstance().get(sqi);
            if (DO.containsTable("BackupSchedule")) {
                Iterator it1 = DO.getRows("BackupSchedule");
                while (it1.hasNext()) {
                    HashMap hash = new LinkedHashMap();
                    Row row = (Row) it1.next();
                    // BACKUPFILEPATH holds a folder, a separator, then comma-separated file names,
                    // so "dir/a.ext,b.ext" splits into folder "dir" and names a.ext and b.ext. A
                    // path with no separator makes substring throw, which ends the list through
                    // the outer catch.
                    String filepath = row.get("BACKUPFILEPATH").toString();
                    String backupdir = filepath.substring(0, filepath.lastIndexOf(File.separator));
                    String allfilenames = filepath.substring(filepath.lastIndexOf(File.separator) + 1);
                    String[] filenames = allfilenames.split(",");
                    boolean isfound = false;
                    int num_of_files = filenames.length;
                    // isfound ends true only when every listed file exists. The first missing file
                    // stops the loop with false.
                    for (int k = 0; k < num_of_files; k++) {
                        if (!(new File(backupdir + File.separator + filenames[k])).exists()) {
                            isfound = false;
                            break;
                        } else {
                            isfound = true;
                        }
                    }
                    File file = new File(backupdir);
                    hash.put("FILE_PATH", file.getCanonicalPath() + File.separator + allfilenames);
                    hash.put("FILE_NAME", allfilenames);
                    hash.put("CREATED_TIME", ServiceDeskUtil.getTimeAsString(ServiceDeskUtil.getInstance().getUserId(), (Long) row.get("CREATEDDATE"), "N/A"));
                    if (isfound) {
                        hash.put("STATUS", row.get("STATUS"));
                    } else {
                        // When not all pieces exist, the whole stored path is tried as one file.
                        // If it exists, its own name replaces FILE_NAME and the stored status is
                        // kept. Otherwise an "OK" status becomes "File Not Found", and any other
                        // status is shown as stored.
                        if ((new File(row.get("BACKUPFILEPATH").toString())).exists()) {
                            hash.put("FILE_NAME", (new File(row.get("BACKUPFILEPATH").toString())).getName());
                            hash.put("STATUS", row.get("STATUS"));
                        } else {
                            if (row.get("STATUS").toString().equals("OK")) {
                                hash.put("STATUS", "File Not Found");
                            } else {
                                hash.put("STATUS", row.get("STATUS").toString());
                            }
                        }
                    }
                    hash.put("VERSION", row.get("VERSION"));
                    hash.put("BACKUPID", row.get("BACKUPID"));
					// A null stored password becomes "", so the view always receives a string.
					String backupPassword = (String) row.get("PASSWORD");
					if(backupPassword == null) {
						backupPassword = "";
					}
                    hash.put("PASSWORD", backupPassword);
                    v.add(hash);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return v;
    }

    /**
     * The PasswordInfo id is stored as a string in GlobalConfig under category
     * SCHEDULE_BACKUP_PASSWORD and parameter "-". This method replaces DOMAINPASSWORD on that
     * PasswordInfo row. Blank input is logged and ignored, and a missing id is logged as severe
     * with nothing changed.
     */
    private void updateScheduledBackupPassword(String passwordString) throws Exception {
    	passwordString = passwordString.trim();
    	if("".equals(passwordString)) {
    		logger.log(Level.SEVERE, "Empty password cannot be updated for scheduled backup.");
    		return;
    	}
        SelectQueryImpl sqi = new SelectQueryImpl(Table.getTable("GlobalConfig"));
        sqi.addSelectColumn(Column.getColumn("GlobalConfig", "*"));
        Criteria c = new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"), "SCHEDULE_BACKUP_PASSWORD", QueryConstants.EQUAL);
        Criteria c1 = new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), "-", QueryConstants.EQUAL);
        c = c.and(c1);
        sqi.setCriteria(c);
        DataObject dob = MDHSettings.getInstance().getAllHelpdeskData(sqi);
        String passwordIdStr = null;
        // The size check guards getFirstValue, so passwordIdStr stays null when the lookup found
        // no usable table.
        if (dob.size("GlobalConfig") != -1) {
            passwordIdStr = (String) dob.getFirstValue("GlobalConfig", "PARAMVALUE");
        }
        if (passwordIdStr != null && !"".equals(passwordIdStr.trim())) {
            SelectQuery passwordSq = new SelectQueryImpl(Table.getTable("PasswordInfo"));
            passwordSq.addSelectColumn(Column.getColumn("PasswordInfo", "PASSWORDID"));
            passwordSq.addSelectColumn(Column.getColumn("PasswordInfo", "DOMAINPASSWORD"));
            // A non-numeric stored id makes parseLong throw, and the exception propagates to the
            // caller.
            Criteria passwordCr = new Criteria(Column.getColumn("PasswordInfo", "PASSWORDID"), Long.parseLong(passwordIdStr), QueryConstants.EQUAL);
            passwordSq.setCriteria(passwordCr);
            DataObject passwordDO = DataAccessUtil.getInstance().get(passwordSq);
            if (passwordDO != null) {
                Row passwordRow = passwordDO.getFirstRow("PasswordInfo");
                passwordRow.set("DOMAINPASSWORD", passwordString);
                passwordDO.updateRow(passwordRow);
                ResourcesUtil.getInstance().update(passwordDO);
            }
        } else {
            logger.log(Level.SEVERE, "Cannot update scheduled backup password. Please restart the server to reset the password to the default password.");
        }
    }

    /**
     * Creates a PasswordInfo row holding the given password. fillGeneratedValues assigns
     * PASSWORDID before the insert, so that id can be stored in GlobalConfig under the same "-"
     * and SCHEDULE_BACKUP_PASSWORD keys that updateScheduledBackupPassword reads.
     */
    public void addScheduledBackupPassword(String passwordString) throws Exception {
        DataObject passwordDO = new WritableDataObject();
        Row pwdRow = new Row("PasswordInfo");
        pwdRow.set("DOMAINPASSWORD", passwordString);
        passwordDO.addRow(pwdRow);
        passwordDO = DataAccess.fillGeneratedValues(passwordDO);
        Row passwordRow = passwordDO.getRow("PasswordInfo");
        Long passwordId = (Long) passwordRow.get("PASSWORDID");
        ResourcesUtil.getInstance().getPersistenceLite().add(passwordDO);
        GlobalConfigUtil.getInstance().addOrUpdateGlobalConfig("-", "SCHEDULE_BACKUP_PASSWORD", passwordId.toString());
    }

	/**
	 * Mails an HTML notice, which includes the new password, to the current user when
	 * includeCurrentlyLoggedInUser is true and to each comma-separated address in mailIdList.
	 * isSystem makes the actor name "System" instead of the user's name. It returns true only when
	 * at least one mail was sent and no exception followed, because any exception resets the
	 * result to false even after earlier mails went out.
	 */
	public boolean sendNotificationForBackupPasswordUpdate(boolean includeCurrentlyLoggedInUser, String mailIdList, String backupPassword, boolean isSystem) throws Exception {

        String toAddress = null;
        boolean notificationStatus = false;

		Long curUser = ServiceDeskUtil.getInstance().getUserId();
		String curUserName = null;
		if(isSystem) {
			curUserName = "System";
		} else {
			curUserName = ServiceDeskUtil.getInstance().getUserName(curUser);
		}

        if (includeCurrentlyLoggedInUser) {
            toAddress = ServiceDeskUtil.getInstance().getUserEMailID(curUser);
        }
        logger.log(Level.FINE, "Initiator recipient email: {0}, mailing list : {1}", new Object[]{toAddress, mailIdList});
		
		String productName = ServiceDeskUtil.getInstance().getProductName();
		// The product name is split on a fixed prefix and the part after it is used. A name
		// without that prefix throws ArrayIndexOutOfBoundsException outside the try below, so the
		// exception reaches the caller.
		productName = productName.split("AdventNet ")[1];

        String emailTitle = "Backup password updated in " + productName;

        StringBuilder emailContent = new StringBuilder();
        emailContent.append("<html>");
        emailContent.append("<title>").append(emailTitle).append("</title>");
        emailContent.append("<body>");
        // {email_recipient} is a placeholder replaced per mail with the text before '@' in that
        // mail's address.
        emailContent.append("Hi {email_recipient},<br><br><b>").append(curUserName).append("</b> has updated the backup password to <b>").append(backupPassword).append("</b>");
        emailContent.append("<br><br>You will need to use this password to access the scheduled and manual backup files generated in ").append(productName);;
        emailContent.append("<br><br>Thanks");
        emailContent.append("</body>");
        emailContent.append("</html>");
        // the body carries the password, so only the title is logged
        logger.log(Level.FINE, "Email title : {0}", emailTitle);

        try {
            if (toAddress != null) {
            	// An address without '@' makes substring throw. The generic catch below turns that
            	// into a false result, and any addresses not yet reached get no mail.
            	String recipient = toAddress.substring(0, toAddress.indexOf("@"));
                NotificationFactory.getInstance().sendMailNotification(toAddress, emailTitle, emailContent.toString().replace("{email_recipient}", recipient), null, "text/html", null);
                notificationStatus = true;
            }
            if (mailIdList != null && !"".equals(mailIdList.trim())) {
                // The list is split on commas without trimming, so an entry with a leading space
                // is mailed as-is and will not equal toAddress. Only an exact match with the
                // current user's address is skipped, which avoids sending that user a second copy.
                String[] emailIds = mailIdList.split(",");
                for (String emailId : emailIds) {
                	String recipient = emailId.substring(0, emailId.indexOf("@"));
                	if(!emailId.equals(toAddress)) {
	                    NotificationFactory.getInstance().sendMailNotification(emailId, emailTitle, emailContent.toString().replace("{email_recipient}", recipient), null, "text/html", null);
	                    notificationStatus = true;
                	}
                }
            }
        } catch(ServiceDeskException sde) {
        	notificationStatus = false;
        	// Error code 18010 is logged at INFO with the mail-not-configured text. Every other
        	// ServiceDeskException is logged as severe with its stack trace.
        	if(sde.getErrorCode() == 18010) {
        		logger.log(Level.INFO, "Outgoing mail not configured. Hence unable to send notification for password update.");
        	} else {
        		logger.log(Level.SEVERE, "Exception while trying to send notification for password update : {0}", sde.getMessage());
        		sde.printStackTrace();
        	}
        } catch(Exception e) {
        	notificationStatus = false;
        	logger.log(Level.SEVERE, "Exception while trying to send notification for password update : {0}", e.getMessage());
			e.printStackTrace();
        }
        // A false result, whether nothing was sent or a failure occurred, always leaves a warning
        // in the log.
        if(!notificationStatus) {
        	logger.log(Level.WARNING, "No notification emails sent to notify password change.");
        }
        return notificationStatus;
	}
}
