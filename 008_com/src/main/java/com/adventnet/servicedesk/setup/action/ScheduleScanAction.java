/*
 * Serves the admin page that configures workstation scanning. A getDetails request reads the
 * stored rediscovery, audit-cleanup and scan schedules into a ScheduleScanForm, and a POST writes
 * the form back. A scan runs in one of two modes. The periodic mode uses the WorkstationSchedule
 * row, whose TIME_PERIOD is stored in hours while the form shows days. The calendar mode uses
 * schedules matching WorkStationCalendarSchedule*, which are asked to be deleted before each new
 * one is added; enabling either mode disables the other. Saving handles rediscovery, then audit
 * cleanup, then the scan schedule, each appending to one audit buffer that is logged once at the
 * end.
 */
package com.adventnet.servicedesk.setup.action;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.ServiceDeskException;
import com.adventnet.servicedesk.admin.util.AdminUtil;
import com.adventnet.servicedesk.common.DateTime;
import com.adventnet.servicedesk.setup.form.ScheduleScanForm;
import com.adventnet.servicedesk.setup.util.CalendarScheduler;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHSettings;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * Struts action whose public static readers (getConfiguredScheduleDetails and the set*Details
 * methods) only touch the form and DataObject passed in, so they can be used without an instance.
 */
public class ScheduleScanAction extends Action {

    private static Logger logger = Logger.getLogger(ScheduleScanAction.class.getName());

    /**
     * Collects the human-readable description of what a save changed; every save step appends to
     * it, and saveDetails passes the whole text to populateSystemLog as a single entry.
     */
    private StringBuffer auditBuf = new StringBuffer();

    /**
     * Rejects the request with the AuthError forward unless the product runs as an IT helpdesk and
     * the Assets module is enabled. The action parameter must be present: getDetails, in any
     * letter case, loads the form; otherwise only a POST saves it, and any other request is
     * refused. Both the load and the save paths end on scanSchedulePage, with the form's toString
     * exposed as theForm.
     */
    @Override
    public ActionForward execute(ActionMapping mapping, ActionForm form,
            HttpServletRequest request, HttpServletResponse response)
            throws Exception {
        if (!MDHSettings.getInstance().isITHelpdesk() || !ServiceDeskUtil.getInstance().isModuleEnabled("Assets")) {
            return (mapping.findForward("AuthError"));
        }

        // The buffer lives on the action instance, so it is emptied here; otherwise the text from
        // earlier saves would be prepended to this request's system log entry.
        auditBuf.delete(0, auditBuf.length());

        logger.log(Level.INFO, "Into Schedule Scan Action Class");
        logger.log(Level.INFO, "Entering ScheduleScanAction with ActionForm {0}", form);
        request.setAttribute("tabName", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.header.admin"));
        if (request.getParameter("action").equalsIgnoreCase("getDetails")) {
            fetchDetails(form, request);
        } else if ("POST".equals(request.getMethod())) {
            saveDetails(form, request);
        } else {
            return (mapping.findForward("AuthError"));
        }

        // Reached after either a fetch or a save, so after a POST the page shows the values that
        // were just submitted.
        ScheduleScanForm ssf = (ScheduleScanForm) form;
        request.setAttribute("theForm", ssf.toString());
        return (mapping.findForward("scanSchedulePage"));

    }

    /**
     * Each helper catches its own exceptions and sets the failure attribute, so one section
     * failing does not stop the others from loading. A later failure overwrites an earlier
     * message, so only the last failing section's text reaches the page.
     */
    private void fetchDetails(ActionForm form, HttpServletRequest request) {
        try {
            getRediscoveryDetails(form, request);
            getAuditCleanUpDetails(form, request);
            getScheduleDetails(form, request);
        } catch (Exception ex) {
            request.setAttribute("failure", "Error occurred while trying to fetch schedule details");
            logger.log(Level.INFO, "Unable to fetch schedule ", ex);
        }
    }

    /**
     * Order matters here. The type starts as Once. getCalendarDetails may replace it with Daily,
     * Weekly, Monthly or Once from the stored calendar rows. getPeriodicDetails runs last, so an
     * enabled periodic schedule wins with Periodic.
     */
    private void getScheduleDetails(ActionForm form, HttpServletRequest request) {
        try {
            ScheduleScanForm ssf = (ScheduleScanForm) form;
            ssf.setScheduleType("Once");
            getCalendarDetails(form, request);
            getPeriodicDetails(form, request);
        } catch (Exception ex) {
            request.setAttribute("failure", "Error occurred while trying to fetch rediscovery details");
            logger.log(Level.INFO, "Unable to fetch schedule ", ex);
        }

    }

    /**
     * Runs after getCalendarDetails, so a day of month computed here replaces the DATE_OF_MONTH
     * that setMonthlyDetails copied into the form.
     */
    private void getPeriodicDetails(ActionForm form, HttpServletRequest request) {
        try {
            ScheduleScanForm ssf = (ScheduleScanForm) form;
            DataObject periodicDo = getPeriodicDO();

            // Day of month for schedules counted from the end of the month
            DataObject calendarDo = getCalendarDO();
            // The two lookups differ only in the comparator code used against month index 1.
            // getDateInReqFormat adds one to MONTH_OF_YEAR, so index 1 is February. A matching row
            // from the first lookup takes precedence; the second is consulted only when the first
            // finds none.
            if ((calendarDo.isEmpty()) == false) {
                Row nonFebRow = calendarDo.getRow("Calendar", new Criteria(new Column("Calendar", "MONTH_OF_YEAR"), new Integer(1), 1));
                Row febRow = calendarDo.getRow("Calendar", new Criteria(new Column("Calendar", "MONTH_OF_YEAR"), new Integer(1), 0));
                Integer dateToBeSet = 0;
                // When USE_DATE_IN_REVERSE is set, the stored date counts back from the month's
                // end. The form then shows the last day: 31 for the general case.
                if (nonFebRow != null) {
                    Boolean useDateInReverse = (Boolean) nonFebRow.get("USE_DATE_IN_REVERSE");
                    if (useDateInReverse) {
                        dateToBeSet = 31;
                    }
                } else if (nonFebRow == null && febRow != null) {
                    Boolean useDateInReverse = (Boolean) febRow.get("USE_DATE_IN_REVERSE");
                    Integer year = (Integer) febRow.get("YEAR_OF_DECADE");
                    if (useDateInReverse && year.intValue() % 4 != 0) {
                        dateToBeSet = 28;
                    } else if (useDateInReverse && (year.intValue() % 4 == 0)) {
                        dateToBeSet = 29;
                    }
                }
                // Zero means the reverse flag was not set, or no calendar row matched, so the form
                // keeps whatever day of month it already had.
                if (dateToBeSet != 0) {
                    ssf.setDayOfMonth(dateToBeSet.toString());
                }
            }
            if ((periodicDo.isEmpty()) == false) {
                Row periodicRow = periodicDo.getFirstRow("Periodic");
                // Enabling the periodic schedule also switches the page to Periodic mode,
                // overriding any calendar type chosen earlier.
                if (CalendarScheduler.isScheduleEnabled("WorkstationSchedule")) {
                    ssf.setEnableSchedule("on");
                    ssf.setScheduleType("Periodic");
                }
                // TIME_PERIOD is kept in hours and shown as whole days by integer division: 72
                // becomes "3", and 30 becomes "1", dropping the remaining hours.
                Long interval = (Long) periodicRow.get("TIME_PERIOD");
                if ((interval.toString()) != null) {
                    long inter = (long) interval;
                    inter = inter / 24;
                    ssf.setScheduleInterval(new Long(inter).toString());
                }
            }

        } catch (Exception ex) {
            request.setAttribute("failure", "Error occurred while trying to fetch rediscovery details");
            logger.log(Level.INFO, "Unable to fetch schedule ", ex);
        }
    }

    /**
     * Joins Schedule to Periodic on SCHEDULE_ID for the schedule named WorkstationSchedule,
     * selecting all columns of both tables. getPeriodicDetails reads the result, and
     * resumeWorkstationSchedule edits its Periodic row and writes it back.
     */
    private DataObject getPeriodicDO() throws Exception {
        String table0 = "Schedule", table1 = "Periodic";

        SelectQuery sq = new SelectQueryImpl(Table.getTable(table0));
        sq.addSelectColumn(Column.getColumn(table0, "*"));
        sq.addSelectColumn(Column.getColumn(table1, "*"));
        Criteria c = new Criteria(Column.getColumn(table0, "SCHEDULE_NAME"), "WorkstationSchedule", 0);
        sq.setCriteria(c);

        String[] base = {"SCHEDULE_ID"};
        Join j0 = new Join(table0, table1, base, base, 2);
        sq.addJoin(j0);

        logger.log(Level.INFO, "Going to get schedule period : {0} ", sq);
        DataObject periodicDO = DataAccessUtil.getInstance().get(sq);
        logger.log(Level.INFO, "The Periodic Table DO  is {0}", periodicDO);
        return periodicDO;

    }

    /**
     * Sets enableSchedule to on when the calendar schedule is enabled, then lets
     * getConfiguredScheduleDetails fill the type-specific fields. An error string it returns is
     * shown as the failure message; an empty string means success or no stored schedule.
     */
    private void getCalendarDetails(ActionForm form, HttpServletRequest request) {

        try {
            logger.log(Level.INFO, "Schedule Scan Action : Going to fetch configured scheduling details");

            ScheduleScanForm ssf = (ScheduleScanForm) form;
            DataObject calendarDo = getCalendarDO();
            if ((calendarDo.isEmpty()) == false) {
                calendarDo.getFirstRow("Calendar");
                if (CalendarScheduler.isScheduleEnabled("WorkStationCalendarSchedule")) {
                    ssf.setEnableSchedule("on");
                }
            }
            String errorMssg = getConfiguredScheduleDetails(ssf, calendarDo);
            if (!(errorMssg.equalsIgnoreCase(""))) {
                request.setAttribute("failure", errorMssg);
            }
        } catch (Exception ex) {
            request.setAttribute("failure", "Error occurred while trying to fetch rediscovery details");
            logger.log(Level.INFO, "Unable to fetch schedule ", ex);
        }
    }

    /**
     * The name is matched with a pattern ending in *, the same pattern the scheduleScan* methods
     * pass to deleteSchedule. The result can hold several Calendar rows, one per selected day or
     * month, and the weekly and monthly readers iterate all of them.
     */
    private DataObject getCalendarDO() throws Exception {
        String table0 = "Schedule", table1 = "Calendar";

        SelectQuery sq = new SelectQueryImpl(Table.getTable(table0));
        sq.addSelectColumn(Column.getColumn(table0, "*"));
        sq.addSelectColumn(Column.getColumn(table1, "*"));

        Criteria c = new Criteria(Column.getColumn(table0, "SCHEDULE_NAME"), "WorkStationCalendarSchedule*", 2);
        sq.setCriteria(c);

        String[] base = {"SCHEDULE_ID"};
        Join j0 = new Join(table0, table1, base, base, 2);
        sq.addJoin(j0);

        logger.log(Level.INFO, "Going to get schedule period : {0} ", sq);
        DataObject calendarDO = DataAccessUtil.getInstance().get(sq);
        return calendarDO;
    }

    /**
     * Chooses the form's schedule type from REPEAT_FREQUENCY on the DataObject's Calendar row and
     * delegates to the matching reader. It returns that reader's message, or an empty string when
     * the DataObject is empty.
     */
    public static String getConfiguredScheduleDetails(ScheduleScanForm form, DataObject calendarDO) throws Exception {
        if (!(calendarDO.isEmpty())) {

            Row calendarRow = calendarDO.getRow("Calendar");
            String repeat_frequency = (String) calendarRow.get("REPEAT_FREQUENCY");
            logger.log(Level.INFO, "repeat_frequency : " + repeat_frequency);
            if (repeat_frequency.equalsIgnoreCase("Daily")) {  // Daily Schedule
                form.setScheduleType("Daily");
                return setDailyDetails(form, calendarDO);
            } else if (repeat_frequency.equalsIgnoreCase("Weekly")) { // Weekly or Monthly Schedule
                // A Weekly frequency serves both the weekly and the monthly page. The value at
                // column position 6 of the row is read as a Long: -1 selects the Weekly view, and
                // any other value the Monthly view.
                String testString = ((Long) calendarRow.get(6)).toString();
                if (testString.equals("-1")) {
                    form.setScheduleType("Weekly");
                    return setWeeklyDetails(form, calendarDO);
                } else {
                    form.setScheduleType("Monthly");
                    return setMonthlyDetails(form, calendarDO);
                }
            } else if (repeat_frequency.equalsIgnoreCase("Monthly") || repeat_frequency.equalsIgnoreCase("Yearly")) {
                form.setScheduleType("Monthly");
                return setMonthlyDetails(form, calendarDO);
            } else {    // Once 
                form.setScheduleType("Once");
                return ScheduleScanAction.setOnceDetails(form, calendarDO);
            }

        } else {
            return "";
        }
    }

    /**
     * Fills the one-time fields from the Calendar row. Any exception is caught and returned as an
     * error message instead of being thrown, so callers must check the returned string.
     */
    public static String setOnceDetails(ScheduleScanForm ssf, DataObject calendarDO) {
        try {
            Row calendarRow = calendarDO.getRow("Calendar");
            // TIME_OF_DAY holds seconds after midnight. For example, 34200 gives 34200 / 3600 = 9
            // hours and (34200 % 3600) / 60 = 30 minutes.
            long time_Of_Day = Long.parseLong(calendarRow.get("TIME_OF_DAY").toString());
            String date = getDateInReqFormat(calendarRow);

            int h = (int) time_Of_Day / 3600;
            int m = (int) (time_Of_Day % 3600) / 60;

            Integer hour = new Integer(h);
            Integer min = new Integer(m);
            logger.log(Level.INFO, "Time in calendar scheduler {0} {1}", new Object[]{hour, min});

            ssf.setOnceDate(date);
            ssf.setOnceHours(hour);
            ssf.setOnceMinutes(min);
            return "";
        } catch (Exception ex) {
            logger.log(Level.INFO, "Unable to add schedule ", ex);
            return "Error occurred while trying to add schedule";
        }
    }

    /**
     * Same conversion as setOnceDetails, but the stored date fills the daily start date and the
     * result lands in the daily fields.
     */
    public static String setDailyDetails(ScheduleScanForm ssf, DataObject calendarDO) {
        try {
            Row calendarRow = calendarDO.getRow("Calendar");
            long time_Of_Day = Long.parseLong(calendarRow.get("TIME_OF_DAY").toString());
            String date = getDateInReqFormat(calendarRow);

            int h = (int) time_Of_Day / 3600;
            int m = (int) (time_Of_Day % 3600) / 60;

            Integer hour = new Integer(h);
            Integer min = new Integer(m);
            logger.log(Level.INFO, "Time in calendar scheduler {0} {1}", new Object[]{hour, min});

            ssf.setDailyDate(date);
            ssf.setDailyHours(hour);
            ssf.setDailyMinutes(min);
            return "";
        } catch (Exception ex) {
            logger.log(Level.INFO, "Unable to add schedule ", ex);
            return "Error occurred while trying to add schedule";
        }
    }

    /**
     * Collects DAY_OF_WEEK from every Calendar row into a fixed array of seven entries. Fewer rows
     * leave trailing null entries. An eighth row overflows the array, and the resulting exception
     * is returned as the error message.
     */
    public static String setWeeklyDetails(ScheduleScanForm ssf, DataObject calendarDO) {
        try {
            String[] daysOfWeek = new String[7];
            Iterator iterator = calendarDO.getRows("Calendar");
            Row calendarRow = null;
            long time_Of_Day = 0;
            int count = 0;
            // Each row overwrites time_Of_Day, so the time shown is the last row's. The rows of
            // one weekly schedule are expected to share a single time, and with no rows the time
            // is 0:00.
            while (iterator.hasNext()) {
                calendarRow = (Row) iterator.next();
                time_Of_Day = Long.parseLong(calendarRow.get("TIME_OF_DAY").toString());
                daysOfWeek[count] = ((Integer) calendarRow.get("DAY_OF_WEEK")).toString();
                count++;
            }

            int h = (int) time_Of_Day / 3600;
            int m = (int) (time_Of_Day % 3600) / 60;

            Integer hour = new Integer(h);
            Integer min = new Integer(m);

            ssf.setWeeklyHours(hour);
            ssf.setWeeklyMinutes(min);
            ssf.setSelectedDays(daysOfWeek);
            return "";
        } catch (Exception ex) {
            logger.log(Level.INFO, "Unable to add schedule ", ex);
            return "Error occurred while trying to add schedule";
        }
    }

    /**
     * Builds the month list and the day rule from every Calendar row. Each month appears once, in
     * order of first appearance, and at most 12 distinct months fit. The day rule and the time are
     * taken from the last row read.
     */
    public static String setMonthlyDetails(ScheduleScanForm ssf, DataObject calendarDO) {
        try {
            // Months stay in the stored index form, which handleCalendarScheduling later maps
            // through the Calendar.JANUARY to Calendar.DECEMBER constants.
            String[] selectedMonths = new String[12];
            Iterator iterator = calendarDO.getRows("Calendar");
            Row calendarRow;
            long time_Of_Day = 0;
            int count = 0;
            Integer monthInt;
            ArrayList ar = new ArrayList();
            System.out.println("==calendarDO=" + calendarDO);
            while (iterator.hasNext()) {
                calendarRow = (Row) iterator.next();

                monthInt = (Integer) calendarRow.get("MONTH_OF_YEAR");
                time_Of_Day = Long.parseLong(calendarRow.get("TIME_OF_DAY").toString());
                System.out.println("dayofweek====" + calendarRow.get("DAY_OF_WEEK"));
                String dayOfWeek = ((Integer) calendarRow.get("DAY_OF_WEEK")).toString();

                // A DAY_OF_WEEK of -1 or 0 marks a schedule on a fixed date of the month ("Day").
                // Any other value marks a weekday rule ("WeekDay") and is kept as the selected
                // day.
                if (("-1".equals(dayOfWeek)) || ("0".equals(dayOfWeek))) {
                    String dayOfMonth = ((Integer) calendarRow.get("DATE_OF_MONTH")).toString();
                    ssf.setDayOfMonth(dayOfMonth);
                    ssf.setWeekOrDay("Day");
                } else {
                    ssf.setDayOfWeek(dayOfWeek.trim());
                    ssf.setWeekOrDay("WeekDay");
                }

                System.out.println("monthInt==" + monthInt);
                // The list rejects a month already seen, so several rows for one month take a
                // single array slot. For example, rows for months 2, 2 and 5 yield ["2", "5"].
                if (ar.contains(monthInt)) {
                } else {
                    selectedMonths[count] = monthInt.toString();
                    ar.add(monthInt);
                    count++;
                }
            }

            int h = (int) time_Of_Day / 3600;
            int m = (int) (time_Of_Day % 3600) / 60;

            Integer hour = new Integer(h);
            Integer min = new Integer(m);

            ssf.setMonthlyHours(hour);
            ssf.setMonthlyMinutes(min);
            ssf.setSelectedMonths(selectedMonths);
            return "";
        } catch (Exception ex) {
            logger.log(Level.INFO, "Unable to add schedule ", ex);
            return "Error occurred while trying to add schedule";
        }
    }

    /**
     * Reads the WorkstationRediscovery schedule. With no matching rows the form shows rediscovery
     * as off; with rows but the feature disabled, the form's existing value is left as it was.
     */
    private void getRediscoveryDetails(ActionForm form, HttpServletRequest request) {
        try {
            ScheduleScanForm ssf = (ScheduleScanForm) form;
            DataObject dObject = getExistingRediscovery();
            if ((dObject.isEmpty()) == false) {
                if (AdminUtil.getInstance().isRediscoveryEnabled()) {
                    ssf.setEnableRediscovery("on");
                }
                Row row = dObject.getFirstRow("Periodic");
                String unit = (String) row.get("UNIT_OF_TIME");
                Long interval = (Long) row.get("TIME_PERIOD");
                if ((interval.toString()) != null) {
                    long inter = (long) interval;
                    // Stored in hours like the scan period, and shown as whole days by integer
                    // division: 48 becomes "2".
                    inter = inter / 24;
                    ssf.setRediscoveryInterval(new Long(inter).toString());
                }
            } else {
                ssf.setEnableRediscovery("off");
            }
        } catch (Exception ex) {
            request.setAttribute("failure", "Error occurred while trying to fetch rediscovery details");
            logger.log(Level.INFO, "Unable to fetch schedule ", ex);
        }
    }

    /**
     * Gets the audit cleanup details
     *
     * @param form parameter{@link ActionForm} object
     * @param request parameter{@link HttpServletRequest} object
     */
    private void getAuditCleanUpDetails(ActionForm form, HttpServletRequest request) {
        // Audit cleanup comes from AdminUtil's schedule lookup. Unlike rediscovery, an empty
        // lookup leaves the form's enable flag untouched.
        try {
            logger.log(Level.INFO, "Entering ScheduleScanAction with ActionForm:AuditCleanUp {0}", form);
            ScheduleScanForm ssf = (ScheduleScanForm) form;
            DataObject dObject = AdminUtil.getInstance().getExistingAuditCleanupSchedule();
            if ((dObject.isEmpty()) == false) {
                if ((dObject.isEmpty()) == false) {
                    if (AdminUtil.getInstance().isAuditCleanupEnabled()) {
                        ssf.setEnableAuditCleanup("on");
                    }
                    Row row = dObject.getFirstRow("AuditConfiguration");
                    // CLEANUPINTERVAL is shown exactly as stored, with no hours-to-days division,
                    // because saveAuditCleanUpDetails also stores the form value unconverted.
                    Long interval = (Long) row.get("CLEANUPINTERVAL");
                    if ((interval.toString()) != null) {
                        ssf.setAuditCleanupInterval(interval.toString());
                    }
                } else {
                    ssf.setEnableAuditCleanup("off");
                }
            }
        } catch (Exception ex) {
            request.setAttribute("failure", "Error occurred while trying to fetch rediscovery details");
            logger.log(Level.INFO, "Unable to fetch schedule ", ex);
        }
    }

    /**
     * Applies the form in a fixed order: rediscovery, then audit cleanup, then the scan schedule.
     * The first two catch their own errors, set the failure attribute and let the save continue.
     * An exception in the scan-schedule part skips the success message and the audit log entry; it
     * records a failure entry in the system log instead and is not rethrown.
     */
    private void saveDetails(ActionForm form, HttpServletRequest request) throws Exception {
        try {
            ScheduleScanForm ssf = (ScheduleScanForm) form;

            saveRediscoveryDetails(ssf, request);
            saveAuditCleanUpDetails(ssf, request);

            logger.log(Level.INFO, "Schedule Scan Action : Saving scheduling details");

            String enableSchedule = ssf.getEnableSchedule();
            // Only the exact value on, in any case, enables scanning; null or any other value
            // disables both scan modes.
            if ((enableSchedule != null) && (enableSchedule.equalsIgnoreCase("on"))) {
                String schType = ssf.getScheduleType();
                auditBuf.append(" Enable Schedule Scan: on");

                // Periodic and calendar scanning are mutually exclusive, so the other mode is
                // disabled before the chosen one is configured.
                if (schType.equalsIgnoreCase("Periodic")) {
                    disableCalendarScheduling();
                    String scheduleInterval = ssf.getScheduleInterval();
                    if (scheduleInterval != null) {
                        // The form interval is in days and the stored period in hours: "2" becomes
                        // 48. Zero or negative input is rejected, and non-numeric input throws
                        // NumberFormatException; both reach the catch below. A null interval
                        // disables the calendar schedule but leaves the periodic one unchanged.
                        long schedule = new Long(scheduleInterval) * 24;
                        if (schedule <= 0) {
                            throw new ServiceDeskException("Schedule scan value should be greater than 0.");
                        }
                        auditBuf.append(", Schedule Type: " + schType);
                        auditBuf.append(", Schedule Interval: " + scheduleInterval);
                        resumeWorkstationSchedule(new Long(schedule));
                    }
                } else {
                    disablePeriodicScheduling();
                    handleCalendarScheduling(schType, ssf, request);
                }
            } else {
                logger.log(Level.FINE, "Going to disable scheduling.");
                auditBuf.append(" Enable schedule scan: off");
                disablePeriodicScheduling();
                disableCalendarScheduling();
            }

            // The success message and the audit log entry are reached only when nothing above
            // threw. A failure attribute set by the rediscovery or audit-cleanup step can still be
            // present alongside success.
            String message = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.auditset.save.success");
            ServiceDeskUtil.addSuccessMessage(request, message);
            ServiceDeskUtil.getInstance().populateSystemLog("Admin", "Audit Settings", auditBuf.toString(), "", 2, 2);
            request.setAttribute("success", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.auditset.save.success"));

        } catch (Exception ex) {
            String errorMsg = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.auditset.save.failure");
            ServiceDeskUtil.addFailureMessage(request, errorMsg, true);
            ServiceDeskUtil.getInstance().populateSystemLog("Admin", "Audit Settings", "Error while saving the settings", ex.toString(), 1, 2);
            request.setAttribute("failure", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.auditset.save.failure"));
            logger.log(Level.INFO, "Unable to add schedule ", ex);
        }
    }

    /**
     * With matching Periodic rows, this enables the WorkstationSchedule task input, writes the new
     * period when it differs, and always stamps the unit as Hours. With no rows it does nothing
     * and raises no error.
     */
    private void resumeWorkstationSchedule(Long timePeriod) throws Exception {
        logger.log(Level.INFO, "Going to resume schedule task : ");
        DataObject dObject = getPeriodicDO();
        logger.log(Level.INFO, "Existing schedule period : {0}", dObject);
        String table1 = "Periodic";
        if ((dObject.isEmpty()) == false) {
            Row periodicRow = dObject.getFirstRow(table1);
            CalendarScheduler.enableTaskInputForSchedule("WorkstationSchedule", "ScheduleWorkstation", "Asset");
            Long time = (Long) periodicRow.get("TIME_PERIOD");
            // Comparing first avoids marking the row as modified when the period is unchanged. The
            // unit below is set regardless.
            if (timePeriod != null && time.longValue() != timePeriod.longValue()) {
                periodicRow.set("TIME_PERIOD", (Long) timePeriod);
            }
            periodicRow.set("UNIT_OF_TIME", ("Hours"));
            // updateRow only marks the row as changed within the DataObject; ResourcesUtil.update
            // is the call that writes it back.
            dObject.updateRow(periodicRow);
            logger.log(Level.INFO, "Going to update schedule period : {0} ", dObject);
            ResourcesUtil.getInstance().update(dObject);
        }
    }

    /**
     * Targets the calendar schedule name, spelled WorkStationCalendarSchedule, which differs from
     * the periodic WorkstationSchedule only in the capital S.
     */
    private void disableCalendarScheduling() throws Exception {
        logger.log(Level.INFO, "Going to suspend workstation schedule.");
        CalendarScheduler.disableTaskInputForSchedule("WorkStationCalendarSchedule");
    }

    private void disablePeriodicScheduling() throws Exception {
        logger.log(Level.INFO, "Going to suspend workstation schedule.");
        CalendarScheduler.disableTaskInputForSchedule("WorkstationSchedule");
    }

    /**
     * The rediscovery interval follows the same days-to-hours rule as the scan interval: "3"
     * becomes 72 with unit Hours. The audit text records the form value as entered. With the flag
     * on but a null interval, nothing is resumed. Errors, including a missing rediscovery task
     * template thrown from the lookup, are caught here and only set the failure attribute.
     */
    private void saveRediscoveryDetails(ScheduleScanForm ssf, HttpServletRequest request) {
        try {
            String enableRediscovery = ssf.getEnableRediscovery();

            if ((enableRediscovery != null) && (enableRediscovery.equalsIgnoreCase("on"))) {
                String rediscoveryInterval = ssf.getRediscoveryInterval();
                String rediscoveryUnit = "Hours";

                auditBuf.append(" New workstations discovery: on");
                auditBuf.append(", Rediscovery Interval: " + rediscoveryInterval + rediscoveryUnit);
                logger.log(Level.FINE, "Going to enable rediscovery with {0} , {1}", new Object[]{rediscoveryInterval, rediscoveryUnit});
                if (rediscoveryInterval != null) {
                    long schedule = new Long(rediscoveryInterval) * 24;
                    if (schedule <= 0) {
                        throw new ServiceDeskException("Re-scan schedule value should be greater than 0.");
                    }
                    resumeWorkstationRediscovery(new Long(schedule), rediscoveryUnit);
                }
            } else {
                auditBuf.append(" New workstations discovery: off");
                logger.log(Level.FINE, "Going to disable rediscovery.");
                suspendWorkstationRediscovery();
            }

        } catch (Exception ex) {
            request.setAttribute("failure", "Error occured while trying to save Rediscovery details");
            logger.log(Level.INFO, "Unable to add rediscovery details ", ex);
        }
    }

    /**
     * The cleanup interval is passed on unconverted. A null or empty value skips scheduling while
     * still writing the audit text, and zero or negative values are rejected before anything is
     * saved.
     */
    private void saveAuditCleanUpDetails(ScheduleScanForm ssf, HttpServletRequest request) {
        try {
            String enableAuditCleanup = ssf.getEnableAuditCleanup();

            if ((enableAuditCleanup != null) && (enableAuditCleanup.equalsIgnoreCase("on"))) {
                String auditCleanupInterval = ssf.getAuditCleanupInterval();
                auditBuf.append(" History Cleanup : on");
                auditBuf.append(", Cleanup Interval: " + auditCleanupInterval);
                logger.log(Level.FINE, "Going to enable audit clean up with {0} ", new Object[]{auditCleanupInterval});
                if (auditCleanupInterval != null && !auditCleanupInterval.equals("")) {
                    Long scheduleLong = new Long(auditCleanupInterval);
                    long schedule = scheduleLong;
                    if (schedule <= 0) {
                        throw new ServiceDeskException("Audit history clean up value should be greater than 0.");
                    }
                    AdminUtil.getInstance().resumeAuditCleanupSchedule(scheduleLong);
                }
            } else {
                auditBuf.append(" History Cleanup : off");
                logger.log(Level.FINE, "Going to disable audit scheduling.");
                suspendAuditCleanup();
            }

        } catch (Exception ex) {
            request.setAttribute("failure", "Error occured while trying to save Rediscovery details");
            logger.log(Level.INFO, "Unable to add rediscovery details ", ex);
        }
    }

    /**
     * The schedule type must match one of Once, Daily, Weekly or Monthly exactly, including case.
     * Any other type only adds the type to the audit text and schedules nothing; by then
     * saveDetails has already disabled the periodic schedule.
     */
    private void handleCalendarScheduling(String schType, ScheduleScanForm ssf, HttpServletRequest request) throws Exception {
        auditBuf.append(" Scheduling type: " + schType);
        if (schType.equals("Once")) {
            Integer hours = ssf.getOnceHours();
            Integer minutes = ssf.getOnceMinutes();
            String date = ssf.getOnceDate();
            auditBuf.append(", Scan schedule - Date: " + date + "Time: " + hours + ":" + minutes);
            // The form date uses the yyyy-MM-dd pattern, which getDateInReqFormat produces when
            // loading. The CalendarScheduler date helpers are given the date re-formatted as
            // dd-MM-yyyy.
            Long dateL = new Long(DateTime.dateInLong(date, "yyyy-MM-dd"));
            date = DateTime.longdateToString(dateL, "dd-MM-yyyy");
            scheduleScanOnce(hours, minutes, date);
        } else if (schType.equals("Daily")) {
            Integer hours = ssf.getDailyHours();
            Integer minutes = ssf.getDailyMinutes();
            String date = ssf.getDailyDate();
            auditBuf.append(", Scan schedule - Starting Date: " + date + "Time: " + hours + ":" + minutes);
            Long dateL = new Long(DateTime.dateInLong(date, "yyyy-MM-dd"));
            date = DateTime.longdateToString(dateL, "dd-MM-yyyy");
            scheduleScanDaily(hours, minutes, date);
        } else if (schType.equals("Weekly")) {
            Integer hours = ssf.getWeeklyHours();
            Integer minutes = ssf.getWeeklyMinutes();
            String[] daysOfWeek = (String[]) ssf.getSelectedDays();
            auditBuf.append(", Scan schedule - Days: ");
            for (int i = 0; i < daysOfWeek.length; i++) {
                if (i != 0) {
                    auditBuf.append(", ");
                }
                // Day values are Calendar day constants, SUNDAY = 1 through SATURDAY = 7. A value
                // outside that range adds no name but is still passed to the scheduler, and a
                // non-numeric value throws NumberFormatException out to saveDetails.
                switch (Integer.parseInt(daysOfWeek[i])) {
                    case Calendar.MONDAY:
                        auditBuf.append("Monday");
                        break;
                    case Calendar.TUESDAY:
                        auditBuf.append("Tuesday");
                        break;
                    case Calendar.WEDNESDAY:
                        auditBuf.append("Wednesday");
                        break;
                    case Calendar.THURSDAY:
                        auditBuf.append("Thursday");
                        break;
                    case Calendar.FRIDAY:
                        auditBuf.append("Friday");
                        break;
                    case Calendar.SATURDAY:
                        auditBuf.append("Saturday");
                        break;
                    case Calendar.SUNDAY:
                        auditBuf.append("Sunday");
                        break;
                }
            }
            auditBuf.append(", Time: " + hours + ":" + minutes);
            scheduleScanWeekly(hours, minutes, daysOfWeek);
        } else if (schType.equals("Monthly")) {
            Integer hours = ssf.getMonthlyHours();
            Integer minutes = ssf.getMonthlyMinutes();
            String[] months = (String[]) ssf.getSelectedMonths();
            auditBuf.append(", Scan schedule - Month: ");
            for (int i = 0; i < months.length; i++) {
                if (i != 0) {
                    auditBuf.append(", ");
                }
                // Month values are Calendar month constants, JANUARY = 0 through DECEMBER = 11,
                // which matches the stored MONTH_OF_YEAR indexes read back by setMonthlyDetails.
                switch (Integer.parseInt(months[i])) {
                    case Calendar.JANUARY:
                        auditBuf.append("January");
                        break;
                    case Calendar.FEBRUARY:
                        auditBuf.append("February");
                        break;
                    case Calendar.MARCH:
                        auditBuf.append("March");
                        break;
                    case Calendar.APRIL:
                        auditBuf.append("April");
                        break;
                    case Calendar.MAY:
                        auditBuf.append("May");
                        break;
                    case Calendar.JUNE:
                        auditBuf.append("June");
                        break;
                    case Calendar.JULY:
                        auditBuf.append("July");
                        break;
                    case Calendar.AUGUST:
                        auditBuf.append("August");
                        break;
                    case Calendar.SEPTEMBER:
                        auditBuf.append("September");
                        break;
                    case Calendar.OCTOBER:
                        auditBuf.append("October");
                        break;
                    case Calendar.NOVEMBER:
                        auditBuf.append("November");
                        break;
                    case Calendar.DECEMBER:
                        auditBuf.append("December");
                        break;
                }
            }
            String dayOfWeek = null;
            String dayOfMonth = null;
            // weekOrDay decides which day field is sent; the other stays null and is left out by
            // scheduleScanMonthly.
            String monthlyPerform = ssf.getWeekOrDay();
            System.out.println("The Monthly Perform : " + monthlyPerform);
            if (monthlyPerform.equals("WeekDay")) {
                dayOfWeek = ssf.getDayOfWeek();
                auditBuf.append(" Week Day: ");
                switch (Integer.parseInt(dayOfWeek)) {
                    case Calendar.MONDAY:
                        auditBuf.append("Monday");
                        break;
                    case Calendar.TUESDAY:
                        auditBuf.append("Tuesday");
                        break;
                    case Calendar.WEDNESDAY:
                        auditBuf.append("Wednesday");
                        break;
                    case Calendar.THURSDAY:
                        auditBuf.append("Thursday");
                        break;
                    case Calendar.FRIDAY:
                        auditBuf.append("Friday");
                        break;
                    case Calendar.SATURDAY:
                        auditBuf.append("Saturday");
                        break;
                    case Calendar.SUNDAY:
                        auditBuf.append("Sunday");
                        break;
                }
            } else if (monthlyPerform.equals("Day")) {
                dayOfMonth = ssf.getDayOfMonth();
                auditBuf.append(" Date: " + dayOfMonth);
            }
            auditBuf.append(", Time: " + hours + ":" + minutes);
            scheduleScanMonthly(hours, minutes, monthlyPerform, months, dayOfWeek, dayOfMonth);
        }
    }

    /**
     * Builds the property set for a single run. The date is split by CalendarScheduler helpers
     * from its dd-MM-yyyy form. Every existing schedule matching the calendar pattern is asked to
     * be deleted before the new one is added, so switching type does not leave an old calendar
     * schedule behind.
     */
    private void scheduleScanOnce(Integer hours, Integer minutes, String date) {
        Properties prop = new Properties();
        prop.put("workflowName", "ScheduleWorkstation");
        prop.put("scheduleType", "Once");
        prop.put("scheduleName", "WorkStationCalendarSchedule");
        prop.put("timeOfDay", CalendarScheduler.getConvertedTime(hours, minutes));
        prop.put("dateOfMonth", CalendarScheduler.getDayOfDate(date));
        prop.put("monthOfYear", CalendarScheduler.getMonthOfDate(date));
        prop.put("yearOfDecade", CalendarScheduler.getYearOfDate(date));
        logger.log(Level.INFO, "Schedule Once Properties : " + prop);
        CalendarScheduler scheduler = new CalendarScheduler();
        CalendarScheduler.deleteSchedule("WorkStationCalendarSchedule*");
        scheduler.addSchedule(prop);
    }

    /**
     * Same properties as a one-time scan except the type; here the date acts as the first day of
     * the daily repetition.
     */
    private void scheduleScanDaily(Integer hours, Integer minutes, String date) {
        Properties prop = new Properties();
        prop.put("workflowName", "ScheduleWorkstation");
        prop.put("scheduleType", "Daily");
        prop.put("scheduleName", "WorkStationCalendarSchedule");
        prop.put("timeOfDay", CalendarScheduler.getConvertedTime(hours, minutes));
        prop.put("dateOfMonth", CalendarScheduler.getDayOfDate(date));
        prop.put("monthOfYear", CalendarScheduler.getMonthOfDate(date));
        prop.put("yearOfDecade", CalendarScheduler.getYearOfDate(date));
        logger.log(Level.INFO, "Schedule Once Properties : " + prop);
        CalendarScheduler scheduler = new CalendarScheduler();
        CalendarScheduler.deleteSchedule("WorkStationCalendarSchedule*");
        scheduler.addSchedule(prop);
    }

    /**
     * A weekly schedule carries no date, only the time and the list of day constants. The array is
     * copied into an ArrayList, which is the form the property set takes.
     */
    private void scheduleScanWeekly(Integer hours, Integer minutes, String[] daysOfWeek) {
        Properties prop = new Properties();
        prop.put("workflowName", "ScheduleWorkstation");
        prop.put("scheduleType", "Weekly");
        prop.put("scheduleName", "WorkStationCalendarSchedule");
        prop.put("timeOfDay", CalendarScheduler.getConvertedTime(hours, minutes));
        ArrayList daysOfWeekList = new ArrayList();
        for (int i = 0; i < daysOfWeek.length; i++) {
            daysOfWeekList.add(daysOfWeek[i]);
        }
        prop.put("daysOfWeek", daysOfWeekList);
        logger.log(Level.INFO, "Schedule Once Properties : " + prop);
        CalendarScheduler scheduler = new CalendarScheduler();
        CalendarScheduler.deleteSchedule("WorkStationCalendarSchedule*");
        scheduler.addSchedule(prop);
    }

    /**
     * Months go in as a list. Exactly one of dayOfWeek or dateOfMonth is added, chosen by dayType;
     * for any other dayType neither is set.
     */
    private void scheduleScanMonthly(Integer hours, Integer minutes, String dayType, String[] months, String dayOfWeek, String dayOfMonth) {
        Properties prop = new Properties();
        prop.put("workflowName", "ScheduleWorkstation");
        prop.put("scheduleType", "Monthly");
        prop.put("scheduleName", "WorkStationCalendarSchedule");
        prop.put("timeOfDay", CalendarScheduler.getConvertedTime(hours, minutes));
        ArrayList monthsList = new ArrayList();
        for (int i = 0; i < months.length; i++) {
            monthsList.add(months[i]);
        }
        prop.put("monthsList", monthsList);
        if (dayType.equals("WeekDay")) {
            prop.put("dayOfWeek", dayOfWeek);
        } else if (dayType.equals("Day")) {
            prop.put("dateOfMonth", dayOfMonth);
        }
        CalendarScheduler scheduler = new CalendarScheduler();
        CalendarScheduler.deleteSchedule("WorkStationCalendarSchedule*");
        scheduler.addSchedule(prop);
    }

    /**
     * Resolves the RediscoverWorkstation task template by TASK_NAME and returns its Task_Input
     * rows, one per scheduled instance. A missing template throws, while an empty result means the
     * template exists but nothing is scheduled. Only the first matching template's TASK_ID is
     * used.
     */
    public DataObject getExistingRediscoveryTask() throws Exception {
        String table1 = "TaskEngine_Task", table2 = "Task_Input";

        Criteria c = new Criteria(Column.getColumn(table1, "TASK_NAME"), "RediscoverWorkstation", 2);
        DataObject dObject = DataAccessUtil.getInstance().get(table1, c);
        logger.log(Level.INFO, "Existing template : {0}", dObject);
        if ((dObject.isEmpty()) == true) {
            throw new ServiceDeskException("Workstation rediscovery task entry is not available.");
        }

        Row row = dObject.getFirstRow(table1);
        Long wfId = (Long) row.get("TASK_ID");

        c = new Criteria(Column.getColumn(table2, "TASK_ID"), wfId, 0);
        dObject = DataAccessUtil.getInstance().get(table2, c);
        return dObject;
    }

    /**
     * Same query as getPeriodicDO, but for the schedule named WorkstationRediscovery, matched with
     * the pattern comparator.
     */
    public DataObject getExistingRediscovery() throws Exception {
        String table0 = "Schedule", table1 = "Periodic";

        SelectQuery sq = new SelectQueryImpl(Table.getTable(table0));
        sq.addSelectColumn(Column.getColumn(table0, "*"));
        sq.addSelectColumn(Column.getColumn(table1, "*"));
        Criteria c = new Criteria(Column.getColumn(table0, "SCHEDULE_NAME"), "WorkstationRediscovery", 2);
        sq.setCriteria(c);

        String[] base = {"SCHEDULE_ID"};
        Join j0 = new Join(table0, table1, base, base, 2);
        sq.addJoin(j0);

        logger.log(Level.INFO, "Going to get rediscovery period : {0} ", sq);
        DataObject dObject = DataAccessUtil.getInstance().get(sq);
        return dObject;
    }

    /**
     * Writes the new period and unit to the rediscovery Periodic row, then makes sure a task
     * instance runs. With no Task_Input rows, AdminUtil creates the rediscovery. Otherwise each
     * input is set to status 4 and then 3. Inputs are skipped when nothing changed and their
     * status is not 4, the status the suspend methods log as already disabled.
     */
    public void resumeWorkstationRediscovery(Long timePeriod, String unit) throws Exception {
        logger.log(Level.INFO, "Going to resume rediscovery task : ");
        DataObject dObject = getExistingRediscovery();
        logger.log(Level.INFO, "Existing rediscovery period : {0}", dObject);
        String table1 = "Periodic", table2 = "Task_Input";
        Boolean changed = false;
        if ((dObject.isEmpty()) == false) {
            Row periodicRow = dObject.getFirstRow(table1);
            Long time = (Long) periodicRow.get("TIME_PERIOD");
            String u = (String) periodicRow.get("UNIT_OF_TIME");

            // Computed before the row is edited, so it reflects whether the stored period or unit
            // differs from the new values. For example, stored 48 Hours against new 72 Hours marks
            // a change.
            if (time.longValue() != timePeriod.longValue() || !u.equals(unit)) {
                changed = true;
            }

            if (timePeriod != null && time.longValue() != timePeriod.longValue()) {
                periodicRow.set("TIME_PERIOD", (Long) timePeriod);
            }

            if (unit != null && !u.equals(unit)) {
                periodicRow.set("UNIT_OF_TIME", unit);
            }

            dObject.updateRow(periodicRow);
            logger.log(Level.INFO, "Going to update rediscovery period : {0} ", dObject);
            ResourcesUtil.getInstance().update(dObject);
        }

        // Runs even when no Periodic row was found. This lookup throws if the task template itself
        // is missing.
        dObject = getExistingRediscoveryTask();
        logger.log(Level.INFO, "Current task scheduled : {0}", dObject);
        if ((dObject.isEmpty()) == true) {
            logger.log(Level.INFO, "Going to add new rediscovery.");
            AdminUtil.getInstance().rediscoverWorkstation();
        } else {
            Iterator iterator = dObject.getRows(table2);
            while (iterator.hasNext()) {
                Row row = (Row) iterator.next();
                Integer opStatus = (Integer) row.get("ADMIN_STATUS");
                // With no change, only inputs at status 4 are cycled. For example, stored 48
                // Hours, new 48 Hours: an input at 4 is reset, while an input at 3 is left alone.
                // Any change cycles every input.
                if (!changed && opStatus != 4) {
                    continue;
                }
                Long instanceId = (Long) row.get("INSTANCE_ID");
                logger.log(Level.INFO, "Going to enable task : {0}", row);
                AdminUtil.getInstance().getScheduler().setTaskInputAdminStatus(instanceId, 4);
                AdminUtil.getInstance().getScheduler().setTaskInputAdminStatus(instanceId, 3);
            }
        }
    }

    /**
     * Sets every rediscovery Task_Input not already at status 4 to 4, and only logs those already
     * there. Returns quietly when no inputs exist, but the lookup throws if the task template is
     * missing.
     */
    public void suspendWorkstationRediscovery() throws Exception {
        logger.log(Level.INFO, "Going to suspend workstation rediscovery.");
        DataObject dObject = getExistingRediscoveryTask();
        logger.log(Level.INFO, "Existing schedule : {0}", dObject);

        if ((dObject.isEmpty()) == true) {
            logger.log(Level.INFO, "Rediscovery task is not currently scheduled.");
            return;
        }

        String table2 = "Task_Input";
        Iterator iterator = dObject.getRows(table2);

        while (iterator.hasNext()) {
            Row row = (Row) iterator.next();
            Integer opStatus = (Integer) row.get("ADMIN_STATUS");
            if (opStatus != 4) {
                Long instanceId = (Long) row.get("INSTANCE_ID");
                AdminUtil.getInstance().getScheduler().setTaskInputAdminStatus(instanceId, 4);
                logger.log(Level.INFO, "Unscheduled task : {0}", row);
            } else {
                logger.log(Level.INFO, "The task is already disabled : {0}", row);
            }
        }
    }

    /**
     * Same suspension as suspendWorkstationRediscovery, applied to the CleanupAudit task's inputs.
     */
    public void suspendAuditCleanup() throws Exception {
        logger.log(Level.INFO, "Going to suspend audit clean up task.");
        DataObject dObject = getExistingAuditTask();
        logger.log(Level.INFO, "Existing schedule : {0}", dObject);

        if ((dObject.isEmpty()) == true) {
            logger.log(Level.INFO, "Audit cleanup task is not currently scheduled.");
            return;
        }

        String table2 = "Task_Input";
        Iterator iterator = dObject.getRows(table2);

        while (iterator.hasNext()) {
            Row row = (Row) iterator.next();
            Integer opStatus = (Integer) row.get("ADMIN_STATUS");
            if (opStatus != 4) {
                Long instanceId = (Long) row.get("INSTANCE_ID");
                AdminUtil.getInstance().getScheduler().setTaskInputAdminStatus(instanceId, 4);
                logger.log(Level.INFO, "Unscheduled task : {0}", row);
            } else {
                logger.log(Level.INFO, "The task is already disabled : {0}", row);
            }
        }
    }

    /**
     * Mirrors getExistingRediscoveryTask for the CleanupAudit template: throws when the template
     * is missing, and otherwise returns that task's Task_Input rows, which may be empty.
     */
    public DataObject getExistingAuditTask() throws Exception {
        String table1 = "TaskEngine_Task", table2 = "Task_Input";

        Criteria c = new Criteria(Column.getColumn(table1, "TASK_NAME"), "CleanupAudit", 2);
        DataObject dObject = DataAccessUtil.getInstance().get(table1, c);
        logger.log(Level.INFO, "Existing template : {0}", dObject);
        if ((dObject.isEmpty()) == true) {
            throw new ServiceDeskException("Audit cleanup task entry is not available.");
        }

        Row row = dObject.getFirstRow(table1);
        Long wfId = (Long) row.get("TASK_ID");

        c = new Criteria(Column.getColumn(table2, "TASK_ID"), wfId, 0);
        dObject = DataAccessUtil.getInstance().get(table2, c);
        return dObject;
    }

    /**
     * Builds the year-month-day string that the form's date fields hold and that
     * handleCalendarScheduling parses with yyyy-MM-dd. For example, DATE_OF_MONTH 5 and
     * MONTH_OF_YEAR 2 give day "05" and month "03".
     */
    private static String getDateInReqFormat(Row calendarRow) throws Exception {
        String day = calendarRow.get("DATE_OF_MONTH").toString();
        if (day.length() == 1) {
            day = "0" + day;
        }
        Integer monthInt = (Integer) calendarRow.get("MONTH_OF_YEAR");
        // MONTH_OF_YEAR is a zero-based index, so one is added before padding to two digits.
        String month = (monthInt.intValue() + 1) + "";
        if (month.length() == 1) {
            month = "0" + month;
        }
        // The year is used exactly as stored, with no padding.
        String year = calendarRow.get("YEAR_OF_DECADE").toString();
        String date = year + "-" + month + "-" + day;
        return date;
    }
}
