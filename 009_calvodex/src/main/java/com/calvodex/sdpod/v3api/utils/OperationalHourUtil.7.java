package com.calvodex.sdpod.v3api.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.common.DateTime;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIRequest;

import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;
import org.json.JSONObject;

public class OperationalHourUtil {
    private static final Logger LOGGER = Logger.getLogger(OperationalHourUtil.class.getName());
    
    public DataObject getHolidaysBetweenDate(Long siteID, Long groupID, Calendar startCal, Calendar endCal, DataObject holidayDO) throws Exception {
        Calendar c = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
        Long resolvedSiteID = null;
        if (siteID != null) {
            resolvedSiteID = ServiceDeskUtil.getInstance().getReferedSiteID(siteID, 2);
        }
        Criteria cri = new Criteria(Column.getColumn("HolidayDefinition", "SITEID"), resolvedSiteID, 0);
        // A bound is applied only for a time after the epoch. A zero or negative calendar leaves
        // that side open.
        if (startCal.getTimeInMillis() > 0L) {
            // Calendar field 1 is YEAR, 2 is MONTH and 5 is DAY_OF_MONTH, read in startCal's own
            // zone. They are rebuilt as midnight GMT to match stored holiday dates. For example, 5
            // March in any zone gives 5 March 00:00:00.000 GMT.
            c.set(startCal.get(1), startCal.get(2), startCal.get(5), 0, 0, 0);
            c.set(14, 0);
            cri = cri.and(new Criteria(Column.getColumn("HolidayDefinition", "HOLIDAY_DATE"), Long.valueOf(c.getTimeInMillis()), 4));
        }
        if (endCal.getTimeInMillis() > 0L) {
            // The same calendar is reused, and set() overwrites every field. That makes the upper
            // bound the last millisecond of the end day in GMT.
            c.set(endCal.get(1), endCal.get(2), endCal.get(5), 23, 59, 59);
            c.set(14, 999);
            cri = cri.and(new Criteria(Column.getColumn("HolidayDefinition", "HOLIDAY_DATE"), Long.valueOf(c.getTimeInMillis()), 6));
        }
        // This filters the DataObject passed in rather than querying storage. The site criterion
        // uses the referred site id, which is null when siteID is null.
        return holidayDO.getDataObject("HolidayDefinition", cri);
    }
    
    /**
     * The schedule decides first unless weekends are overridden. A holiday can only turn a working
     * day into a non-working one, never the reverse.
     */
    public static boolean isCurrentDayWorkingDay(Calendar cal, DataObject holidayDO, OperationalHour siteData, boolean overrideHolidays, boolean overrideWeekends) throws Exception {
        boolean isWorkingDay = true;
        if (!overrideWeekends) {
            isWorkingDay = getActualDayOH(cal, siteData).getIsWorking();
        }
        if (holidayDO != null && holidayDO.containsTable("HolidayDefinition") && !overrideHolidays) {
            // Holidays are stored as midnight GMT of the holiday date
            Calendar c = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
            // The holiday key must equal the stored midnight-GMT value exactly, so hours, minutes,
            // seconds and milliseconds (field 14) are all zeroed.
            c.set(cal.get(1), cal.get(2), cal.get(5), 0, 0, 0);
            c.set(14, 0);
            long dateInMillis = c.getTimeInMillis();
            Criteria cr = new Criteria(Column.getColumn("HolidayDefinition", "HOLIDAY_DATE"), Long.valueOf(dateInMillis), 0);
            Long id = (Long)holidayDO.getValue("HolidayDefinition", "HOLIDAYDEFINITIONID", cr);
            if (id != null) {
                isWorkingDay = false;
            }
        }
        return isWorkingDay;
    }
    
    public static boolean isCurrentDayWorkingDay(Calendar cal, Set<Long> holidays, OperationalHour siteData, boolean overrideHolidays, boolean overrideWeekends) throws Exception {
        boolean isWorkingDay = true;
        if (!overrideWeekends) {
            isWorkingDay = getActualDayOH(cal, siteData).getIsWorking();
        }
        if (holidays != null && !holidays.isEmpty() && !overrideHolidays) {
            Calendar c = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
            c.set(cal.get(1), cal.get(2), cal.get(5), 0, 0, 0);
            c.set(14, 0);
            // The set must hold Long values; the long key is autoboxed for the lookup.
            if (holidays.contains(c.getTimeInMillis())) {
                isWorkingDay = false;
            }
        }
        return isWorkingDay;
    }
    
    public boolean checkIsWorkingWithOHData(OperationalHour oh, Calendar dateToCheck, Long siteId, OHConf ohData, boolean overrideHolidays, boolean overrideWeekends) throws Exception {
        // The in-memory holiday set is used only when the configuration carries holidays.
        // Otherwise holidays are resolved through checkIsWorking with no preloaded DataObject.
        if (ohData != null && ohData.hasHolidays()) {
            return isCurrentDayWorkingDay(dateToCheck, ohData.getHolidays(), oh, overrideHolidays, overrideWeekends);
        }
        return checkIsWorking(oh, dateToCheck, null, siteId, overrideHolidays, overrideWeekends);
    }
    
    public boolean checkOperationalTime(long givenTime, Long siteId, Long groupId, boolean checkForHoliday) throws Exception {
        TimeZone timeZone = ServiceDeskUtil.getInstance().getTimeZone(siteId);
        LOGGER.log(Level.FINE, "checkOperationalTime : timezone for siteId : {0} is {1}", new Object[] { siteId, timeZone });
        Calendar calendar = DateTime.getCalendarInstance(timeZone);
        OHConf oh = getAllOperationalHourData(siteId, groupId);
        long prevDayTime = givenTime - 86400000L;
        calendar.setTimeInMillis(prevDayTime);
        DayOH prevDayOh = getActualDayOH(calendar, oh);
        LOGGER.log(Level.FINE, "Checking for previous day cases if available. Current time in calendar object : {0}", new Object[] { calendar.getTime() });
        // The previous day's hours may run past midnight into the given day
        if (checkIsWorking(oh.getActualOperationalHour(calendar), calendar, null, siteId, !checkForHoliday) && prevDayOh.isOverflow()) {
            LOGGER.log(Level.FINE, "Previous day is working day and it is overflow");
            // The closure is computed on the given day's date, because an overflowing day ends on
            // the following day.
            long dayClosureTime = getStartEndTimeInMillis(givenTime, prevDayOh.getEndTimeHr().intValue(), prevDayOh.getEndTimeMn().intValue(), 0, timeZone);
            if (givenTime <= dayClosureTime) {
                // Break times are based on the previous day here, so its breaks that fall past
                // midnight line up with the given time.
                return isOutsideBreakHours(Long.valueOf(givenTime), Long.valueOf(prevDayTime), timeZone, prevDayOh);
            }
        }
        calendar.setTimeInMillis(givenTime);
        if (checkIsWorking(oh.getActualOperationalHour(calendar), calendar, null, siteId, !checkForHoliday)) {
            LOGGER.log(Level.FINE, "Current day is working day. Current time in calendar object : {0}", new Object[] { calendar.getTime() });
            DayOH dayOh = getActualDayOH(calendar, oh);
            // A full day is operational at any time, and its breaks are not consulted.
            if (!dayOh.getIsFullDay()) {
                long dayStartTime = getStartEndTimeInMillis(givenTime, dayOh.getStartTimeHr().intValue(), dayOh.getStartTimeMn().intValue(), 0, timeZone);
                long dayClosureTime = getStartEndTimeInMillis(givenTime, dayOh.getEndTimeHr().intValue(), dayOh.getEndTimeMn().intValue(), 0, timeZone);
                // Overflowing hours end on the next day. For example, 22:00 to 06:00 closes at
                // 06:00 the following day.
                if (dayOh.isOverflow()) {
                    dayClosureTime += 86400000L;
                }
                if (dayStartTime <= givenTime && givenTime <= dayClosureTime) {
                    LOGGER.log(Level.FINE, "Given time is in working hours of the day. Need to check for break hours");
                    return isOutsideBreakHours(Long.valueOf(givenTime), Long.valueOf(givenTime), timeZone, dayOh);
                }
                LOGGER.log(Level.FINE, "Given day is working but time lies outside operational time");
                return false;
            }
            LOGGER.log(Level.FINE, "Given day is full day. Hence it lies in operational time");
            return true;
        }
        LOGGER.log(Level.FINE, "Given day is not an working day.Hence it lies in outside operational time");
        return false;
    }
    
    /**
     * Returns true when timeToCheck lies outside every break, i.e. in operational time. Breaks
     * must come in chronological order: the loop returns true as soon as the time is before a
     * break's start, so later breaks are never checked.
     */
    public boolean isOutsideBreakHours(Long timeToCheck, Long dayTime, TimeZone timeZone, DayOH dayOh) throws Exception {
        LOGGER.log(Level.FINE, "isOutsideBreakHours scenarios check");
        if (dayOh.hasBreak()) {
            // Once a break falls past midnight, all later breaks are shifted to the next day too
            Boolean nextDay = Boolean.valueOf(false);
            int dayStart = dayOh.getStartTimeHr().intValue() * 60 + dayOh.getStartTimeMn().intValue();
            for (BreakConf breakConf : dayOh.getBreakDetails()) {
                int brStartTimeHrs = breakConf.getBreakStartTimeHr();
                int brStartTimeMins = breakConf.getBreakStartTimeMn();
                int brEndTimeHrs = breakConf.getBreakEndTimeHr();
                int brEndTimeMins = breakConf.getBreakEndTimeMn();
                long breakStartTime = getStartEndTimeInMillis(dayTime.longValue(), brStartTimeHrs, brStartTimeMins, 0, timeZone);
                long breakEndTime = getStartEndTimeInMillis(dayTime.longValue(), brEndTimeHrs, brEndTimeMins, 0, timeZone);
                long breakStartInMinutes = (breakConf.getBreakStartTimeHr().intValue() * 60 + breakConf.getBreakStartTimeMn().intValue());
                if (nextDay.booleanValue()) {
                    breakStartTime += 86400000L;
                    breakEndTime += 86400000L;
                }
                else if (breakConf.isOverflow()) {
                    breakEndTime += 86400000L;
                    nextDay = Boolean.valueOf(true);
                }
                else if (dayStart > breakStartInMinutes) {
                    breakStartTime += 86400000L;
                    breakEndTime += 86400000L;
                    nextDay = Boolean.valueOf(true);
                }
                // Both ends are inclusive, so a time equal to a break's start or end counts as
                // inside the break.
                if (breakStartTime <= timeToCheck && timeToCheck <= breakEndTime) {
                    LOGGER.log(Level.FINE, "Given time is in the range of break hours. Hence it lies outside operational time");
                    return false;
                }
                if (timeToCheck < breakStartTime) {
                    LOGGER.log(Level.FINE, "Given time is less than start time of break hours. Hence lies in operational time");
                    return true;
                }
            }
            LOGGER.log(Level.FINE, "Given time lies in operational time");
            return true;
        }
        LOGGER.log(Level.FINE, "No breaks available. Hence it lies in operational time");
        return true;
    }
    
    public void appendCustomDataOnDemand(final List<String> fieldsRequired, final ArrayList<Long> ids, final APIRequest apiRequest) throws Exception {
        if (fieldsRequired == null || fieldsRequired.isEmpty() || ids == null || ids.isEmpty() || apiRequest == null) {
            return;
        }
        // Removes the id at index 0 and changes the caller's list. The remaining ids drive every
        // query below.
        ids.remove(0);
        Boolean sohCountProcessed = false;
        // This order makes current_working_hours run first. When special counts are also
        // requested, that pass fills them from sohList and sets sohCountProcessed, so no separate
        // count query runs.
        final List<String> order = new ArrayList<String>(Arrays.asList("current_working_hours", "special_operational_hours_count", "operational_hours_count"));
        // Field names are matched case-insensitively.
        final Set<String> lowerCaseFields = fieldsRequired.stream().map(e -> e.toLowerCase()).collect(Collectors.toSet());
        final Map<Long, JSONObject> result = new HashMap<Long, JSONObject>();
        for (final String field : order) {
            if (lowerCaseFields.contains(field)) {
                if ("current_working_hours".equals(field)) {
                    SelectQuery dql = new SelectQueryImpl(Table.getTable("SpecialOperationalHoursMapping"));
                    dql.addSelectColumn(Column.getColumn("SpecialOperationalHoursMapping", "SPECIALOPERATIONALHOURID"));
                    dql.setCriteria(new Criteria(Column.getColumn("SpecialOperationalHoursMapping", "OPERATIONALHOURID"), ids.toArray(), 8));
                    final DerivedColumn dq = new DerivedColumn("SPECIALOPERATIONALHOURID", dql);
                    SelectQuery sql = this.getOperationalHourSelectQuery();
                    sql.addSelectColumn(Column.getColumn("SpecialOperationalHoursMapping", "*"));
                    sql.addJoin(new Join("OperationalHoursDef", "SpecialOperationalHoursMapping", new String[] { "OPERATIONALHOURSDEFID" }, new String[] { "OPERATIONALHOURID" }, 1));
                    // Loads the requested operational hours and, through the subquery, every
                    // special operational hour mapped to them. Both are needed to build each
                    // OHConf.
                    Criteria crit = new Criteria(Column.getColumn("OperationalHoursDef", "OPERATIONALHOURSDEFID"), ids.toArray(), 8);
                    Criteria spCrit = new Criteria(Column.getColumn("OperationalHoursDef", "OPERATIONALHOURSDEFID"), dq, 8);
                    spCrit = spCrit.and(new Criteria(Column.getColumn("OperationalHoursDef", "ISSPECIAL"), Boolean.valueOf(true), 0));
                    crit = crit.or(spCrit);
                    sql.setCriteria(crit);
                    DataObject dob = DataAccessUtil.getInstance().get(sql);
                    if (dob.containsTable("OperationalHoursDef")) {
                        final Calendar cal = Calendar.getInstance();
                        for (Long ohID : ids) {
                            List<DayOH> daysList = OperationalHourUtil.getDaysOHData(dob, ohID);
                            HashMap<String, DayOH> exceptionMap = OperationalHourUtil.getExceptionRules(dob, ohID);
                            globalStandardOH standardOH = OperationalHourUtil.getGlobalStandardOHData(dob);
                            OperationalHour oh = new OperationalHour(ohID, daysList, exceptionMap, standardOH);
                            ArrayList<OperationalHour> sohList = new ArrayList<>();
                            Iterator<Row> iter = dob.getRows("SpecialOperationalHoursMapping", new Criteria(Column.getColumn("OperationalHoursDef", "OPERATIONALHOURSDEFID"), ohID, 0));
                            while (iter.hasNext()) {
                                Row sMapRow = iter.next();
                                Long sohID = sMapRow.getLong("SPECIALOPERATIONALHOURID");
                                Row sohRow = dob.getRow("OperationalHoursDef", new Criteria(Column.getColumn("OperationalHoursDef", "OPERATIONALHOURSDEFID"), sohID, 0));
                                Date startDate = sohRow.getDate("SCHEDULEDSTART");
                                Date endDate = sohRow.getDate("SCHEDULEDEND");
                                boolean isRecurring = sohRow.getBoolean("ISRECURRING");
                                List<DayOH> sDaysList = OperationalHourUtil.getDaysOHData(dob, sohID);
                                HashMap<String, DayOH> sExceptionMap = OperationalHourUtil.getExceptionRules(dob, sohID);
                                OperationalHourUtil.getGlobalStandardOHData(dob);
                                OperationalHour soh = new OperationalHour(sohID, sDaysList, sExceptionMap, startDate, endDate, standardOH, isRecurring);
                                sohList.add(soh);
                            }
                            // Specials are ordered by start date before being passed to OHConf.
                            sohList.sort((soh1, soh2) -> soh1.getStartDate().compareTo(soh2.getStartDate()));
                            final OHConf ohConf = new OHConf(oh, sohList);
                            // Uses the present instant in the JVM default time zone, not a site
                            // time zone.
                            cal.setTimeInMillis(System.currentTimeMillis());
                            final JSONObject dayDetails = OperationalHourUtil.formatAsJSON(getActualDayOH(cal, ohConf));
                            this.insertIntoJSON(ohID, field, dayDetails, result);
                            if (lowerCaseFields.contains("special_operational_hours_count")) {
                                this.insertIntoJSON(ohID, "special_operational_hours_count", sohList.size(), result);
                                sohCountProcessed = true;
                            }
                        }
                    }
                }
                else if ("special_operational_hours_count".equals(field) && !sohCountProcessed) {
                    final SelectQuery sql = new SelectQueryImpl(Table.getTable("SpecialOperationalHoursMapping"));
                    sql.addSelectColumn(Column.getColumn("SpecialOperationalHoursMapping", "OPERATIONALHOURMAPPINGID"));
                    sql.addSelectColumn(Column.getColumn("SpecialOperationalHoursMapping", "OPERATIONALHOURID"));
                    sql.setCriteria(new Criteria(Column.getColumn("SpecialOperationalHoursMapping", "OPERATIONALHOURID"), ids.toArray(), 8));
                    DataObject dob2 = DataAccessUtil.getInstance().get(sql);
                    if (dob2.containsTable("SpecialOperationalHoursMapping")) {
                        for (final Long ohID : ids) {
                            DataObject opDob = dob2.getDataObject("SpecialOperationalHoursMapping", new Criteria(Column.getColumn("SpecialOperationalHoursMapping", "OPERATIONALHOURID"), ohID, 0));
                            // Counts how many special hours are mapped to each id. An id with no
                            // mapping gets 0.
                            this.insertIntoJSON(ohID, "special_operational_hours_count", opDob.containsTable("SpecialOperationalHoursMapping") ? opDob.size("SpecialOperationalHoursMapping") : 0, result);
                        }
                    }
                    else {
                        for (final Long ohID : ids) {
                            this.insertIntoJSON(ohID, "special_operational_hours_count", 0, result);
                        }
                    }
                }
                else {
                    if (!"operational_hours_count".equals(field) || sohCountProcessed) {
                        continue;
                    }
                    final SelectQuery sql = new SelectQueryImpl(Table.getTable("SpecialOperationalHoursMapping"));
                    sql.addSelectColumn(Column.getColumn("SpecialOperationalHoursMapping", "OPERATIONALHOURMAPPINGID"));
                    sql.addSelectColumn(Column.getColumn("SpecialOperationalHoursMapping", "SPECIALOPERATIONALHOURID"));
                    // Here the ids are matched as the special side of the mapping. This counts how
                    // many operational hours each special hour is attached to.
                    sql.setCriteria(new Criteria(Column.getColumn("SpecialOperationalHoursMapping", "SPECIALOPERATIONALHOURID"), ids.toArray(), 8));
                    DataObject dob2 = DataAccessUtil.getInstance().get(sql);
                    if (dob2.containsTable("SpecialOperationalHoursMapping")) {
                        for (final Long ohID : ids) {
                            DataObject opDob = dob2.getDataObject("SpecialOperationalHoursMapping", new Criteria(Column.getColumn("SpecialOperationalHoursMapping", "SPECIALOPERATIONALHOURID"), ohID, 0));
                            this.insertIntoJSON(ohID, "operational_hours_count", opDob.containsTable("SpecialOperationalHoursMapping") ? opDob.size("SpecialOperationalHoursMapping") : 0, result);
                        }
                    }
                    else {
                        for (final Long ohID : ids) {
                            this.insertIntoJSON(ohID, "operational_hours_count", 0, result);
                        }
                    }
                }
            }
        }
        // Ids that no branch wrote a value for are absent from this map.
        apiRequest.setTransientValue("summary_details", result);
    }
    
    /**
     * Creates the per-id object on first use. A later value for the same field replaces the
     * earlier one.
     */
    private void insertIntoJSON(final Long id, final String field, final Object val, final Map<Long, JSONObject> result) {
        if (result.get(id) == null) {
            final JSONObject res = new JSONObject();
            res.put(field, val);
            result.put(id, res);
        }
        else {
            result.get(id).put(field, val);
        }
    }
    
    public String convertMillisecondsToTime(long milliseconds) {
        // Hours do not wrap at 24, and leftover milliseconds are dropped. For example, 90061000
        // gives "25:01:01".
        long hours = milliseconds / 3600000L;
        milliseconds %= 3600000L;
        long minutes = milliseconds / 60000L;
        milliseconds %= 60000L;
        long seconds = milliseconds / 1000L;
        return String.format("%02d:%02d:%02d", hours, minutes, seconds);
    }
    
    public String convertEpochToDateTime(final long epochMilliseconds) {
        // The date is rendered in the JVM default time zone.
        final GregorianCalendar calendar = new GregorianCalendar();
        calendar.setTimeInMillis(epochMilliseconds);
        // SimpleDateFormat is not thread-safe; creating it per call avoids sharing one instance.
        final SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        return formatter.format(calendar.getTime());
    }
}
