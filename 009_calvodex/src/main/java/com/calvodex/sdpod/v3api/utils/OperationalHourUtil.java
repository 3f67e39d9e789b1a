/*
 * Models configured operational hours and does working-time arithmetic over them. Loaders turn
 * definition, day, hours, break and exception-rule rows into cached OperationalHour objects, one
 * base plus date-ranged special ones, and bundle them with holiday dates in an OHConf;
 * getOperationalHoursID picks the definition by group, then site, then the site's region, then the
 * base. findTime walks forward or backward day by day to move a timestamp by an amount of working
 * time, and getWorkingHoursDeltaTime counts the working time between two timestamps by whole weeks
 * plus edge adjustments; both resolve each date through getActualDayOH and handle days whose hours
 * run past midnight, breaks, holidays and on-hold spans. The remaining methods back API handlers:
 * changing the default definition, per-site lookups, summary fields, version snapshots, and
 * validation of special-period overlaps and submitted hours IDs.
 */
package com.calvodex.sdpod.v3api.utils;

import java.sql.Date;
import java.time.LocalDate;
import java.time.Month;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.util.CacheUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.SDPAPIException;
import java.util.HashSet;
import java.util.Iterator;
import java.util.TimeZone;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.EntityOrRelationshipResponse;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.sdpod.v3api.message.MessageType;
import com.calvodex.servicedesk.v3api.utils.AdminAuditHistoryUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;
import java.time.DayOfWeek;
import java.time.temporal.ChronoUnit;
import java.time.temporal.TemporalAdjusters;
import java.util.Arrays;
import org.json.JSONArray;
import org.json.JSONObject;
import com.calvodex.sdpod.v3api.APIContext;
import java.util.GregorianCalendar;
import java.util.Locale;
import com.adventnet.servicedesk.common.DateTime;
import com.adventnet.ds.query.DerivedColumn;
import java.text.SimpleDateFormat;
import java.util.stream.Collectors;
import com.adventnet.servicedesk.common.StringUtil;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.listener.EntityEvent;
import com.calvodex.sdpod.v3api.listener.EventType;
import java.time.format.DateTimeFormatter;
import java.util.stream.StreamSupport;
import com.adventnet.iam.xss.IAMEncoder;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;

public class OperationalHourUtil {

    /**
     * An immutable paused span in epoch milliseconds. findTime walks the list held by OHConf with
     * one forward-only index, so the intervals are expected in start-time order. An interval whose
     * end is not after its start adds nothing to any overlap.
     */
    public static class OnHoldInterval {
        private final long holdStartTime;
        private final long holdEndTime;

        public OnHoldInterval(long holdStartTime, long holdEndTime) {
            this.holdStartTime = holdStartTime;
            this.holdEndTime = holdEndTime;
        }

        public long getHoldStartTime() {
            return holdStartTime;
        }

        public long getHoldEndTime() {
            return holdEndTime;
        }

        // Length of the part of this hold that falls inside the given window, never negative.
        public long getOverlapDuration(long windowStart, long windowEnd) {
            // Example: a hold from 10:00 to 12:00 against a window from 11:00 to 18:00 runs from
            // max(11:00, 10:00) = 11:00 to min(18:00, 12:00) = 12:00, so the overlap is one hour.
            // A hold starting at 19:00 gives a negative difference, which the clamp turns into 0.
            long overlapStart = Math.max(windowStart, holdStartTime);
            long overlapEnd = Math.min(windowEnd, holdEndTime);
            return Math.max(0L, overlapEnd - overlapStart);
        }
    }

    private static final Logger LOGGER=Logger.getLogger(OperationalHourUtil.class.getName());

    /**
     * Maps upper-case day names, as stored in the WEEKDAY column of DaysOfOperation, to Calendar
     * day numbers. getDaysOHData looks names up here; a name absent from the map gives a null day
     * number.
     */
    public static Map<String, Integer> weekDayMap;
    /**
     * Maps lower-case day names to localisation keys. Unlike weekDayMap, this map is not wrapped
     * as unmodifiable.
     */
    public static Map<String, String> weekDaysI18NKeys;
    /**
     * Equals 86,400,000; the product fits in an int before it is widened. findTime declares a
     * local long with the same name and value.
     */
    public final static long DAY_IN_MILLIS = 24 * 60 * 60 * 1000;
    /**
     * Key of the transient value that findTime sets on the current API request. It is false at the
     * start of each call and becomes true when the day counter runs past its limit.
     */
    public static final String IS_SLA_LIMIT_REACHED = "is_sla_limit_reached";
    /**
     * Holds the lazily created instance that getInstance hands out.
     */
    private static OperationalHourUtil operHrUtil = null;
    /**
     * JSON field names used by the API layer. Several of them also appear as literals in this
     * class, for example the "start_date" and "end_date" keys that checkGivenDateIsInRange writes
     * and getWorkingHoursDeltaTime reads back.
     */
    public static final String START_TIME = "start_time";
    public static final String END_TIME = "end_time";
    public static final String OPERATIONAL_HOURS = "operational_hours";
    public static final String START_HOURS = "start_hours";
    public static final String START_MINUTES = "start_minutes";
    public static final String END_HOURS = "end_hours";
    public static final String END_MINUTES = "end_minutes";
    public static final String BREAK_START_HOURS = "break_start_hours";
    public static final String BREAK_START_MINUTES = "break_start_minutes";
    public static final String BREAK_END_HOURS = "break_end_hours";
    public static final String BREAK_END_MINUTES = "break_end_minutes";
    public static final String BREAK_START_TIME = "break_start_time";
    public static final String WEEK_NUMBER = "week_number";
    public static final String START_DATE = "start_date";
    public static final String END_DATE = "end_date";
    public static final String BREAK_END_TIME = "break_end_time";
    public static final String IS_SPECIAL = "is_special";
    public static final String IS_BASE = "is_base";
    public static final String IS_RECURRING = "is_recurring";
    public static final String SPECIAL_OPERATIONAL_HOURS = "special_operational_hours";
    public static final String ASSOCIATED_OPERATIONAL_HOURS = "associated_operational_hours";
    public static final String EXCEPTION_RULES = "exception_rules";
    public static final String ASSOCIATED_SITES = "associated_sites";
    public static final String ASSOCIATED_GROUPS = "associated_groups";
    public static final String ASSOCIATED_REGIONS = "associated_regions";
    public static final String DELETED = "deleted";
    public static final String IS_STANDARD = "is_standard";
    public static final String BREAK_HOURS = "break_hours";
    public static final String HOURS = "hours";
    public static final String MINUTES = "minutes";
    public static final String ORDER = "order";
    public static final String DAYS = "days";
    public static final String ID = "id";
    public static final String NAME = "name";
    public static final String SITE = "site";
    public static final String IS_WORKING = "is_working";
    public static final String WEEK_DAY = "week_day";
    public static final String CURRENT_WORKING_HOURS = "current_working_hours";
    public static final String OPERATIONAL_HOURS_COUNT = "operational_hours_count";
    public static final String SPECIAL_OPERATIONAL_HOURS_COUNT = "special_operational_hours_count";
    public static final Integer MAX_SOH_OH_ASSOCIATION = 6;

    static {
        // Day numbers follow java.util.Calendar (SUNDAY = 1).
        weekDayMap = new HashMap<>();
        weekDayMap.put("SUNDAY", 1);
        weekDayMap.put("MONDAY", 2);
        weekDayMap.put("TUESDAY", 3);
        weekDayMap.put("WEDNESDAY", 4);
        weekDayMap.put("THURSDAY", 5);
        weekDayMap.put("FRIDAY", 6);
        weekDayMap.put("SATURDAY", 7);
        // Wrapping replaces the map with a read-only view, so any later put on weekDayMap throws
        // UnsupportedOperationException.
        weekDayMap = Collections.unmodifiableMap(weekDayMap);

        weekDaysI18NKeys = new HashMap<>();
        weekDaysI18NKeys.put("sunday", "sdp.days.sun");
        weekDaysI18NKeys.put("monday", "sdp.days.mon");
        weekDaysI18NKeys.put("tuesday", "sdp.days.tue");
        weekDaysI18NKeys.put("wednesday", "sdp.days.wed");
        weekDaysI18NKeys.put("thursday", "sdp.days.thu");
        weekDaysI18NKeys.put("friday", "sdp.days.fri");
        weekDaysI18NKeys.put("saturday", "sdp.days.sat");
    }

    /**
     * Creates the instance on first use and returns the stored one afterwards. The instance
     * methods that fill caches synchronize on this object, so they share a lock only among callers
     * holding the same instance.
     */
    public static OperationalHourUtil getInstance() throws Exception {
        if (operHrUtil == null) {
            operHrUtil = new OperationalHourUtil();
        }
        return operHrUtil;
    }

    /**
     * Working-hours model of one definition. It holds per-weekday DayOH entries keyed by Calendar
     * day number, exception rules keyed "<week>:<day>", the global standard hours and, for special
     * definitions, a date range and a recurrence flag. The weekly totals and the weekend list are
     * derived once in the constructor.
     */
    public static class OperationalHour {
        Long ohID = null;
        HashMap<Integer, DayOH> dayData = null;
        /**
         * Sum of the seven days' work time after breaks; non-working days add zero. Example: five
         * days of 09:00 to 18:00 with a one-hour break give 5 × 28,800,000 = 144,000,000 ms.
         */
        long weekWorkTimeMillis = 0;
        boolean isRoundTheClock = true; //becomes false when any standard working day is not a full day.
        int workingDays = 0;
        /**
         * Calendar day numbers of the non-working days. getWorkingHoursDeltaTime uses this list to
         * ignore holidays that fall on them.
         */
        List<Integer> weekEnds = new ArrayList<>();
        /**
         * Filled by getExceptionRules. getActualDayOH consults it before falling back to dayData.
         */
        HashMap<String, DayOH> exceptionMap = new HashMap<>();
        /**
         * Day number of the first standard day met while filling dayData, in list order. It stays
         * 0 when no day is flagged standard; getStandardWorkTimeInSecs reads that day.
         */
        int standardDay = 0;
        LocalDate startDate = null;
        LocalDate endDate = null;
        boolean isRecurring = false;
        globalStandardOH standardOH = null;

        /**
         * A later DayOH with the same day number replaces an earlier one in dayData. The totals
         * are computed only after the map is complete, because calculateWeekWorkTimeMillis
         * iterates over it.
         */
        public OperationalHour(Long ohID, List<DayOH> daysList, HashMap<String, DayOH> exceptionMap, globalStandardOH standardOH) {
            this.ohID = ohID;
            this.exceptionMap = exceptionMap;
            this.standardOH = standardOH;
            this.dayData = new HashMap<>();
            for (DayOH eachDay : daysList) {
                this.dayData.put(eachDay.dayOfWeek(), eachDay);
                if(eachDay.isStandard() && standardDay == 0){
                    standardDay = eachDay.dayOfWeek();
                }
            }

            calculateWeekWorkTimeMillis();
        }

        /**
         * Both dates are dereferenced with toLocalDate, so a special definition needs scheduled
         * start and end values. The delegated constructor has already filled the days and totals
         * by this point.
         */
        public OperationalHour(Long ohID, List<DayOH> daysList, HashMap<String, DayOH> exceptionMap, Date startDate, Date endDate, globalStandardOH standardOH, boolean isRecurring) {
            this(ohID, daysList, exceptionMap, standardOH);
            this.startDate = startDate.toLocalDate();
            this.endDate = endDate.toLocalDate();
            this.isRecurring = isRecurring;
        }

        /**
         * Adds into fields rather than assigning them, so it must run once per instance; its only
         * call is from the constructor. Example: Monday to Friday working with Saturday and Sunday
         * off gives workingDays 5 and weekEnds holding 1 and 7. A week whose working days are all
         * non-standard keeps isRoundTheClock true, since only standard days can clear it.
         */
        private void calculateWeekWorkTimeMillis() {
            for (Map.Entry<Integer, DayOH> mapElement : dayData.entrySet()) {
                Integer key = mapElement.getKey();
                DayOH day = dayData.get(key);
                weekWorkTimeMillis += day.getWorkTimeInMillis();
                if (day.getIsWorking()) {
                    workingDays++;
                    //A standard working day that does not cover the full day means
                    //the week is not round the clock.
                    //eg: Day1's working hrs: 9am - 6pm, Day2's working hrs: 10am - 7pm
                    //The isRoundTheClock will be false in this case.
                    if (this.isRoundTheClock && !day.getIsFullDay() && day.isStandard())
                        this.isRoundTheClock = false;
                } else
                    weekEnds.add(key);
            }
        }


        /**
         * findTime reads this flag to decide whether non-working days jump between 00:00 and
         * 23:59:59 instead of the day's configured hours.
         */
        public boolean isRoundTheClock() {
            return isRoundTheClock;
        }

        public Long getOhID() {
            return ohID;
        }

        public void setOhID(Long ohID) {
            this.ohID = ohID;
        }

        public List<Integer> getWeekEnds() {
            return weekEnds;
        }

        /**
         * Returns null for a day number that has no DaysOfOperation row, and for 0.
         */
        public DayOH getDayData(int dayOfWeek) {
            return dayData.get(dayOfWeek);
        }

        public LocalDate getStartDate(){
            return startDate;
        }

        public LocalDate getEndDate(){
            return endDate;
        }

        /**
         * Reads the global standard row. standardOH is null when the definition has no row flagged
         * standard.
         */
        public long getStandardWorkTimeInMillis(){
            return standardOH.getWorkTimeInMillis();
        }

        /**
         * Unlike the millis and minutes variants, this reads the DayOH of standardDay, so it
         * depends on some day being flagged standard.
         */
        public long getStandardWorkTimeInSecs(){
            return this.getDayData(standardDay).getWorkTimeInSecs();
        }

        public long getStandardWorkTimeInMinutes(){
            return standardOH.workTimeInMinutes;
        }

        public boolean getIsRecurring(){
            return this.isRecurring;
        }
    }
    /**
     * Bundles everything one calculation needs: the base definition, the special definitions
     * (which loaders sort by start date), optional on-hold intervals and optional holiday dates.
     * The same object is passed through findTime and getWorkingHoursDeltaTime, so every day lookup
     * uses one consistent set.
     */
    public static class OHConf {
        private OperationalHour baseOperationalHours = null;
        private ArrayList<OperationalHour> specialOH = null;
        /**
         * Null unless a caller supplies it; getAllOperationalHourData never sets it. findTime
         * deducts these spans in forward mode only.
         */
        private List<OnHoldInterval> onHoldIntervals = null;
        /**
         * Epoch milliseconds at midnight GMT of each holiday date. When this set is non-empty,
         * working-day checks test membership here instead of querying the holiday data object.
         */
        private Set<Long> holidays = null;

        public OHConf(OperationalHour base, ArrayList<OperationalHour> specialOH) {
            this.baseOperationalHours = base;
            this.specialOH = specialOH;
        }

        public OHConf(OperationalHour base, ArrayList<OperationalHour> specialOH, List<OnHoldInterval> onHoldIntervals) {
            this.baseOperationalHours = base;
            this.specialOH = specialOH;
            this.onHoldIntervals = onHoldIntervals;
        }

        public OHConf(OperationalHour base, ArrayList<OperationalHour> specialOH, List<OnHoldInterval> onHoldIntervals, Set<Long> holidays) {
            this.baseOperationalHours = base;
            this.specialOH = specialOH;
            this.onHoldIntervals = onHoldIntervals;
            this.holidays = holidays;
        }

        public OperationalHour getBaseOperationalHours() {
            return baseOperationalHours;
        }

        public ArrayList<OperationalHour> getSpecialOH() {
            return specialOH;
        }

        public List<OnHoldInterval> getOnHoldIntervals() {
            return onHoldIntervals;
        }

        public void setOnHoldIntervals(List<OnHoldInterval> onHoldIntervals) {
            this.onHoldIntervals = onHoldIntervals;
        }

        public boolean hasOnHoldIntervals() {
            return onHoldIntervals != null && !onHoldIntervals.isEmpty();
        }

        public Set<Long> getHolidays() {
            return holidays;
        }

        public void setHolidays(Set<Long> holidays) {
            this.holidays = holidays;
        }

        public boolean hasHolidays() {
            return holidays != null && !holidays.isEmpty();
        }

        /**
         * The first special whose range contains the date wins, so with the loader's sorting the
         * earliest-starting match is chosen. If none matches, the base definition applies; an
         * empty special list returns the base at once.
         */
        public OperationalHour getActualOperationalHour(Calendar calendar) {
            //This is done only to localize the date.
            LocalDate curDate = LocalDate.of(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH) + 1, calendar.get(Calendar.DAY_OF_MONTH));
            for (OperationalHour soh : specialOH) {
                if (OperationalHourUtil.checkGivenDateIsInRange(soh.getStartDate(), soh.getEndDate(), curDate, soh.getIsRecurring())) {
                    return soh;
                }
            }

            return baseOperationalHours;
        }

    }

    private static boolean checkGivenDateIsInRange(LocalDate startDate, LocalDate endDate, LocalDate curDate, boolean isRecurring){
        return checkGivenDateIsInRange(startDate, endDate, curDate, isRecurring, null);
    }
    /**
     * Tests whether curDate lies in an inclusive range. Non-recurring ranges use only the first
     * test. Recurring ranges are projected onto curDate's year and tested again. When modifedDates
     * is given, it receives the projected bounds whether or not they match; it receives nothing
     * when the first test already succeeds or the range does not recur.
     */
    private static boolean checkGivenDateIsInRange(LocalDate startDate, LocalDate endDate, LocalDate curDate, boolean isRecurring, HashMap<String, LocalDate> modifedDates){

        // Both ends are inclusive, so a date equal to the start or the end counts as inside.
        if (curDate.compareTo(startDate) >= 0 && curDate.compareTo(endDate) <= 0) {
            return true;
        }else if (isRecurring) {
            //Here we have to check the year.
            //First, we need to localize the main dates to the current year. But while doing this, we need to make sure that the months are not FEB 29.
            //Second, if isBefore returns true, then we can fix the year and try once again.

            boolean isMatchAvailable = false;

            // 29 February does not exist in a non-leap year, so LocalDate.of below would throw. A
            // start on that day moves to 1 March and an end moves to 28 February, which keeps the
            // projected range inside the original one.
            if (startDate.getMonth() == Month.FEBRUARY && startDate.getDayOfMonth() == 29 && curDate.isLeapYear() == false) {
                startDate = startDate.plusDays(1);
            }

            if (endDate.getMonth() == Month.FEBRUARY && endDate.getDayOfMonth() == 29 && curDate.isLeapYear() == false) {
                endDate = endDate.minusDays(1);
            }

            //If the start and end date falls in the same year, then nothing happens
            startDate = LocalDate.of(curDate.getYear(), startDate.getMonth(), startDate.getDayOfMonth());
            // Projection keeps only the month and day. A range within one year stays ordered; a
            // range crossing the new year ends up with its end before its start.
            endDate = LocalDate.of(curDate.getYear(), endDate.getMonth(), endDate.getDayOfMonth());
            //If they are different Eg: 2021-2022,2024-2025
            if(endDate.isBefore(startDate)){
                //First, final check is made with the curDate year
                endDate = endDate.plusYears(1);
                // Example: a recurring range from November to February, with curDate in January.
                // Projected, the start is November and the end is February of curDate's year. The
                // end is earlier, so it moves to next February, and January is before November, so
                // there is no match. Both bounds then move back a year, giving last November to
                // this February, and the test after this block matches January.
                if(curDate.compareTo(startDate) >= 0 && curDate.compareTo(endDate) <= 0){
                    isMatchAvailable = true;
                }else{
                    //Otherwise, both the dates are moved back by one year.
                    endDate = endDate.minusYears(1);
                    startDate = startDate.minusYears(1);
                }
            }

            // Runs for ranges that did not cross the year, and for crossing ranges after they were
            // moved back a year.
            if(isMatchAvailable == false){
                if (curDate.compareTo(startDate) >= 0 && curDate.compareTo(endDate) <= 0) {
                    isMatchAvailable = true;
                }
            }

            if(modifedDates != null){
                modifedDates.put(START_DATE, startDate);
                modifedDates.put(END_DATE, endDate);
            }

            LOGGER.log(Level.FINE, "checkDatesInRange for {0} and {1} is {2}", new Object[]{startDate, endDate, isMatchAvailable});
            return isMatchAvailable;

        }

        // Reached only for a non-recurring range that does not contain curDate.
        return false;
    }



    /**
     * Work-time model of the definition's hours row flagged ISSTANDARD. It uses the same
     * arithmetic as DayOH but has no working flag or date fields.
     */
    public static class globalStandardOH{
        private Integer startTimeHr = 0;
        private Integer startTimeMn = 0;
        private Integer endTimeHr = 0;
        private Integer endTimeMn = 0;
        private long workTimeInMillis = 0L;
        private long breakTimeInMillis = 0L;
        private long workTimeInSecs = 0L;
        private long workTimeInMinutes = 0L;
        private boolean isFullDay = false;
        private boolean isStandard = false;
        private boolean isOverflow = false;
        private ArrayList<BreakConf> breakDetails = new ArrayList<>();

        public globalStandardOH(int startTimeHr, int startTimeMn, int endTimeHr, int endTimeMn, ArrayList<BreakConf> breakDetails, boolean isStandard) {
            this.startTimeHr = startTimeHr;
            this.startTimeMn = startTimeMn;
            this.endTimeHr = endTimeHr;
            this.endTimeMn = endTimeMn;
            this.breakDetails = breakDetails;
            this.isStandard = isStandard;
            this.calculateWorkTimeInMillis();
        }

        /**
         * The field holds minutes until the scaling step further down. Example: 22:00 to 06:00
         * gives 360 < 1320, so the length is 1440 + 360 − 1320 = 480 minutes and isOverflow is
         * true. Equal start and end give 0 minutes and no overflow.
         */
        private void calculateWorkTimeInMillis() {
            if ((endTimeHr * 60 + endTimeMn) < (startTimeHr * 60 + startTimeMn)) {
                this.workTimeInMillis = 1440 + (endTimeHr * 60 + endTimeMn) - (startTimeHr * 60 + startTimeMn);
                this.isOverflow = true;
            } else {
                this.workTimeInMillis = ((endTimeHr * 60 + endTimeMn) - (startTimeHr * 60 + startTimeMn));
            }
            // breakDetails must not be null here; getGlobalStandardOHData always passes a list,
            // possibly an empty one.
            if (!breakDetails.isEmpty()) {
                for (BreakConf breakConf : breakDetails) {
                    this.breakTimeInMillis += breakConf.getBreakTimeInMillis();
                }
            }

            // A standard OH from 00:00 to 23:59 with no breaks is considered a full day,
            // and one minute is added so that it covers the whole 24 hours.
            if (startTimeHr.equals(0) && startTimeMn.equals(0)
                    && endTimeHr.equals(23) && endTimeMn.equals(59)
                    && breakDetails.isEmpty() && this.isStandard) {
                this.workTimeInMillis += 1;
                this.isFullDay = true;
            }
            // Converts minutes to milliseconds; the full-day case becomes 1440 × 60,000 =
            // 86,400,000.
            this.workTimeInMillis = this.workTimeInMillis * 60 * 1000;
            // Break time is already in milliseconds, so it is subtracted only after scaling.
            // Example: 540 minutes with a one-hour break give 32,400,000 − 3,600,000 = 28,800,000
            // ms.
            this.workTimeInMillis = this.workTimeInMillis - this.breakTimeInMillis;
            // Both divisions truncate; for whole-minute inputs nothing is lost.
            this.workTimeInMinutes = this.workTimeInMillis/60000;
            this.workTimeInSecs = this.workTimeInMillis/1000;
        }

        public long getWorkTimeInMillis(){
            return this.workTimeInMillis;
        }

        public long getBreakTimeInMillis() {
            return this.breakTimeInMillis;
        }

        public boolean getIsFullDay(){
            return this.isFullDay;
        }

        public Integer getStartTimeHr() {
            return this.startTimeHr;
        }

        public Integer getStartTimeMn() {
            return this.startTimeMn;
        }

        public Integer getEndTimeHr() {
            return this.endTimeHr;
        }

        public Integer getEndTimeMn() {
            return this.endTimeMn;
        }

        public boolean isStandard() {
            return this.isStandard;
        }

        public boolean isOverflow(){
            return this.isOverflow;
        }

        public ArrayList<BreakConf> getBreakDetails(){
            return this.breakDetails;
        }

        public boolean hasBreak(){
            return this.breakDetails != null && this.breakDetails.size() > 0;
        }

    }

    /**
     * Working hours of one weekday, or of one exception rule (day 0). Work time is computed once
     * in the constructor. getOh later stamps the date fields so that constructDayWiseHoldData can
     * key its totals by day.
     */
    public static class DayOH {
        private boolean isWorking = false;
        private Integer startTimeHr = 0;
        private Integer startTimeMn = 0;
        private Integer endTimeHr = 0;
        private Integer endTimeMn = 0;
        private long workTimeInMillis = 0L;
        private long breakTimeInMillis = 0L;
        private long workTimeInSecs = 0L;
        private long workTimeInMinutes = 0L;
        private boolean isFullDay = false;
        private boolean isStandard = false;
        private boolean isOverflow = false;
        private ArrayList<BreakConf> breakDetails = new ArrayList<>();
        /**
         * Uses Calendar numbering, from 1 = Sunday to 7 = Saturday; exception-rule days carry 0.
         */
        private int dayOfWeek;
        /**
         * Set only for exception rules, from the rule's STARTDATE. getActualDayOH anchors the
         * alternate-week check on it.
         */
        private LocalDate startDate = null;
        /**
         * Written by getOh and read by constructDayWiseHoldData and canIncreaseCal; it stays null
         * until getOh runs.
         */
        private Long dateInMilliSeconds = null;
        private String dateInStr = null;

        /**
         * The break list passed in is sorted by order in place. Order matters because every break
         * loop in this class carries a next-day flag forward: once one break is placed after
         * midnight, all later breaks are too.
         */
        public DayOH(int day, int startTimeHr, int startTimeMn, int endTimeHr, int endTimeMn, boolean isWorking, boolean isStandard, Date startDate, ArrayList<BreakConf> breakDetails, Long dateInMilliSeconds, String dateInStr) {
            this.startTimeHr = startTimeHr;
            this.startTimeMn = startTimeMn;
            this.endTimeHr = endTimeHr;
            this.endTimeMn = endTimeMn;
            this.isWorking = isWorking;
            this.dayOfWeek = day;
            this.isStandard = isStandard;
            this.breakDetails = breakDetails;
            if (startDate != null) {
                this.startDate = startDate.toLocalDate();
            }
            // A null break list becomes an empty one, so the work-time loop and the break loops
            // elsewhere can iterate without checks.
            if (this.breakDetails == null) {
                this.breakDetails = new ArrayList<>();
            } else {
                this.breakDetails.sort((first, second) -> Integer.compare(first.getOrder(), second.getOrder()));
            }
            this.dateInMilliSeconds = dateInMilliSeconds;
            this.dateInStr = dateInStr;
            this.calculateWorkTimeInMillis();
        }

        /**
         * The times stay at 0, so a non-working day has zero work time. getDaysOHData also uses
         * this constructor for a working day that has no hours row; that day then counts 00:00 to
         * 00:00, which is zero minutes.
         */
        public DayOH(int day, boolean isWorking, Date startDate) {
            this.dayOfWeek = day;
            if (startDate != null) {
                this.startDate = startDate.toLocalDate();
            }
            this.isWorking = isWorking;
            this.calculateWorkTimeInMillis();
        }

        /**
         * Non-working days skip everything and keep their work, break and overflow values at the
         * defaults. Only a standard day from 00:00 to 23:59 without breaks is a full day, so an
         * exception day with the same times counts 1439 minutes.
         */
        private void calculateWorkTimeInMillis() {
            if (isWorking) {
                if ((endTimeHr * 60 + endTimeMn) < (startTimeHr * 60 + startTimeMn)) {

                    this.workTimeInMillis = 1440 + (endTimeHr * 60 + endTimeMn) - (startTimeHr * 60 + startTimeMn);
                    this.isOverflow = true;
                } else {
                    this.workTimeInMillis = ((endTimeHr * 60 + endTimeMn) - (startTimeHr * 60 + startTimeMn));
                }
                if (!breakDetails.isEmpty()) {
                    for (BreakConf breakConf : breakDetails) {
                        this.breakTimeInMillis += breakConf.getBreakTimeInMillis();
                    }
                }

                // A standard day from 00:00 to 23:59 with no breaks is considered a full day,
                // and one minute is added so that it covers the whole 24 hours.
                if (startTimeHr.equals(0) && startTimeMn.equals(0)
                        && endTimeHr.equals(23) && endTimeMn.equals(59)
                        && breakDetails.isEmpty() && this.isStandard) {
                    this.workTimeInMillis += 1;
                    this.isFullDay = true;
                }
                // Example: 09:00 to 18:00 with a break from 13:00 to 14:00 gives 540 × 60,000 −
                // 3,600,000 = 28,800,000 ms, which is 480 minutes and 28,800 seconds.
                this.workTimeInMillis = this.workTimeInMillis * 60 * 1000;
                this.workTimeInMillis = this.workTimeInMillis - this.breakTimeInMillis;
                this.workTimeInMinutes = this.workTimeInMillis/60000;
                this.workTimeInSecs = this.workTimeInMillis/1000;
            }
        }

        public long getWorkTimeInMillis(){
            return this.workTimeInMillis;
        }

        public long getBreakTimeInMillis() {
            return this.breakTimeInMillis;
        }

        public long getWorkTimeInSecs(){
            return this.workTimeInSecs;
        }

        public long getWorkTimeInMinutes(){
            return this.workTimeInMinutes;
        }

        public boolean getIsWorking() {
            return this.isWorking;
        }

        public boolean getIsFullDay(){
            return this.isFullDay;
        }

        public Integer dayOfWeek() {
            return this.dayOfWeek;
        }

        public Integer getStartTimeHr() {
            return this.startTimeHr;
        }

        public Integer getStartTimeMn() {
            return this.startTimeMn;
        }

        public int getDayOfWeek() {
            return this.dayOfWeek;
        }

        public Integer getEndTimeHr() {
            return this.endTimeHr;
        }

        public Integer getEndTimeMn() {
            return this.endTimeMn;
        }

        public boolean isStandard() {
            return this.isStandard;
        }

        public boolean isOverflow() {
            return isOverflow;
        }

        public ArrayList<BreakConf> getBreakDetails() {
            return this.breakDetails;
        }

        public LocalDate getStartDate() {
            return startDate;
        }

        public boolean hasBreak() {
            return this.breakDetails != null && this.breakDetails.size()>0;
        }

        public Long getDateInMilliSeconds() {
            return dateInMilliSeconds;
        }

        public void setDateInMilliSeconds(Long date) {
            dateInMilliSeconds = date;
        }

        public String getDateInStr() {
            return dateInStr;
        }

        public void setDateInStr(String date) {
            dateInStr = date;
        }
    }

	/**
	 * One break in hours and minutes, with its length computed once. A day's breaks are kept
	 * sorted by order, and the next-day placement in the break loops relies on that order.
	 */
	public static class BreakConf {

		private Integer breakStartTimeHr = 0, breakStartTimeMn = 0, breakEndTimeHr = 0, breakEndTimeMn = 0;
		private long breakTimeInMillis = 0L;
		private Integer order = 0;
		private boolean isOverflow = false;

		public BreakConf(Integer breakStartHr, Integer breakStartMn, Integer breakEndHr, Integer breakEndMn,
				Integer order) {
			this.breakStartTimeHr = breakStartHr;
			this.breakStartTimeMn = breakStartMn;
			this.breakEndTimeHr = breakEndHr;
			this.breakEndTimeMn = breakEndMn;
			this.order = order;
			calculateBreakTimeInMillis();
		}

		private void calculateBreakTimeInMillis() {
			// Example: 23:30 to 00:30 gives 30 < 1410, so the length is 1440 + 30 − 1410 = 60
			// minutes and isOverflow is true. A break from 13:00 to 14:00 gives 60 minutes without
			// overflow.
			if ((this.breakEndTimeHr * 60 + this.breakEndTimeMn) < (this.breakStartTimeHr * 60 + this.breakStartTimeMn)) {
				this.breakTimeInMillis = (24 * 60) + (this.breakEndTimeHr * 60 + this.breakEndTimeMn)
						- (this.breakStartTimeHr * 60 + this.breakStartTimeMn);
				isOverflow = true;
			} else {
				this.breakTimeInMillis = (this.breakEndTimeHr * 60 + this.breakEndTimeMn)
						- (this.breakStartTimeHr * 60 + this.breakStartTimeMn);
			}
			// Converts minutes to milliseconds, so 60 becomes 3,600,000.
			this.breakTimeInMillis *= 60 * 1000;
		}

		public Integer getBreakStartTimeHr() {
			return this.breakStartTimeHr;
		}

		public Integer getBreakStartTimeMn() {
			return this.breakStartTimeMn;
		}

		public Integer getBreakEndTimeHr() {
			return this.breakEndTimeHr;
		}

		public Integer getBreakEndTimeMn() {
			return this.breakEndTimeMn;
		}

		public long getBreakTimeInMillis() {
			return this.breakTimeInMillis;
		}

		public Integer getOrder() {
			return this.order;
		}

		public boolean isOverflow() {
			return this.isOverflow;
		}
	}

	/**
	 * Returns the part of a hold window that lies inside the day's breaks. findTime subtracts this
	 * from a hold's overlap because cur_oper_time already excludes breaks; without it, break time
	 * inside a hold would be taken off twice. Example: a day from 09:00 to 18:00, a break from
	 * 13:00 to 14:00 and a hold window from 12:00 to 15:00 give one hour here, so the deduction is
	 * two hours.
	 */
	private long getBreakOverlapForOnHold(long holdWindowStart, long holdWindowEnd, DayOH dayOH, long responseTime,
			TimeZone timeZone, int dayStartTime, boolean isOverflow) throws Exception {
		if (dayOH == null || dayOH.breakDetails == null || dayOH.breakDetails.isEmpty()) {
			return 0L;
		}

		long totalBreakInWindow = 0;
		boolean nextDay = false;
		// Each break is first placed on the calendar date of responseTime in the given time zone,
		// then possibly shifted by a day below, using the same three cases as findTime's own break
		// loop.
		for (BreakConf breakConf : dayOH.breakDetails) {
			long breakStartTime = getStartEndTimeInMillis(responseTime,
					breakConf.getBreakStartTimeHr(),
					breakConf.getBreakStartTimeMn(),
					0, timeZone);

			long breakEndTime = getStartEndTimeInMillis(responseTime,
					breakConf.getBreakEndTimeHr(),
					breakConf.getBreakEndTimeMn(),
					0, timeZone);
			long breakStartInMinutes = (breakConf.getBreakStartTimeHr() * 60) + breakConf.getBreakStartTimeMn();

			// Once an earlier break has been pushed past midnight, every later break belongs to
			// the next date as well.
			if (nextDay) {
				breakStartTime += 86400000L;
				breakEndTime += 86400000L;

			} else if (isOverflow && breakConf.isOverflow()) {
				// A break that itself crosses midnight keeps its start on this date and ends on
				// the next date.
				breakEndTime += 86400000L;
				nextDay = true;

			} else if (isOverflow && dayStartTime > breakStartInMinutes) {
				// On a day that runs past midnight, a break whose clock time is earlier than the
				// day's start lies after midnight. Example: a day from 17:20 to 03:00 with a break
				// from 00:30 to 01:30; 30 minutes is less than 1040, so both ends move to the next
				// date.
				breakStartTime += 86400000L;
				breakEndTime += 86400000L;
				nextDay = true;
			}

			// Calculate overlap between this break and the hold window
			long overlapStart = Math.max(holdWindowStart, breakStartTime);
			long overlapEnd = Math.min(holdWindowEnd, breakEndTime);

			// Windows that do not meet contribute nothing rather than a negative amount.
			if (overlapEnd > overlapStart) {
				totalBreakInWindow += (overlapEnd - overlapStart);
			}
		}

		return totalBreakInWindow;
	}

	/**
	 * Merges overlapping or adjacent time windows
	 */
	List<long[]> mergeSkipWindows(List<long[]> sortedWindows) {
		// Requires input sorted by start. Each result array is a fresh copy, so the input arrays
		// are not changed. Example: [10,20], [15,30], [30,40] and [50,60] merge into [10,40] and
		// [50,60], because a start equal to the current end counts as adjacent.
		if (sortedWindows == null || sortedWindows.isEmpty()) {
			return new ArrayList<>();
		}

		List<long[]> merged = new ArrayList<>();
		long[] current = new long[] { sortedWindows.get(0)[0], sortedWindows.get(0)[1] };

		for (int i = 1; i < sortedWindows.size(); i++) {
			long[] next = sortedWindows.get(i);

			if (next[0] <= current[1]) { // Overlapping or adjacent
				current[1] = Math.max(current[1], next[1]);
			} else {
				merged.add(current);
				current = new long[] { next[0], next[1] };
			}
		}

		merged.add(current);
		return merged;
	}

	/**
	 * Resolves the definition for the group and site, then loads the specials mapped to it and the
	 * site's holidays. The returned OHConf has no on-hold intervals; callers add them with
	 * setOnHoldIntervals. Holidays go in only when some exist, so an empty holiday table leaves
	 * later checks on the query-based path.
	 */
	public static OHConf getAllOperationalHourData(Long siteId, Long groupID) throws Exception {

		OperationalHour baseOH = getOperationalHoursData(siteId, groupID);
		ArrayList<OperationalHour> specialOHList = getSpecialOperationalHoursData(baseOH.getOhID());

		DataObject holidayDO = ServiceDeskUtil.getInstance().getHolidayDO(siteId);
		Set<Long> holidays = extractHolidayDates(holidayDO);

		if (holidays != null && !holidays.isEmpty()) {
			return new OHConf(baseOH, specialOHList, null, holidays);
		}

		return new OHConf(baseOH, specialOHList);
	}

	/**
	 * Collects HOLIDAY_DATE values into a set, so repeated dates collapse. An empty result is
	 * returned as null, which makes null the single signal for "no holidays".
	 */
	private static Set<Long> extractHolidayDates(DataObject holidayDO) throws Exception {
		if (holidayDO == null || !holidayDO.containsTable("HolidayDefinition")) {
			return null;
		}

		Set<Long> holidays = new HashSet<>();
		Iterator<Row> iter = holidayDO.getRows("HolidayDefinition");

		while (iter.hasNext()) {
			Row r = iter.next();
			Long holidayDate = (Long) r.get("HOLIDAY_DATE");
			holidays.add(holidayDate);
		}

		return holidays.isEmpty() ? null : holidays;
	}

	/**
	 * The Method will process the Operational Hour Information and build the
	 * OperationalHour Object
	 */
	private static OperationalHour getOperationalHoursData(Long siteID, Long groupID) throws Exception {
		// Checks the cache first. On a miss, the definition's data object is turned into an
		// OperationalHour and cached under its ID, registered against the five tables it was built
		// from. Returns null, and caches nothing, when no definition row exists.
		Long ohID = OperationalHourUtil.getInstance().getOperationalHoursID(groupID, siteID);
		OperationalHour oh = (OperationalHour) CacheUtil.getFromLRUCache("OPERATIONAL_HOURS_COMPLETE_OBJ", ohID);
		if (oh == null) {
			DataObject operationalHoursDO = getInstance().getOperationalHoursDOBasedOnID(ohID);
			if (operationalHoursDO != null && operationalHoursDO.containsTable("OperationalHoursDef")) {
				List<String> tableNames = new ArrayList<String>(5);
				tableNames.add("HoursOfOperation");
				tableNames.add("DaysOfOperation");
				tableNames.add("OperationalHoursDef");
				tableNames.add("OHExceptionRules");
				tableNames.add("BreakHoursConfiguration");
				
				List<DayOH> daysList = getDaysOHData(operationalHoursDO, ohID);
				HashMap<String, DayOH> exceptionMap = getExceptionRules(operationalHoursDO, ohID);
				globalStandardOH standardOH = getGlobalStandardOHData(operationalHoursDO);
				oh = new OperationalHour(ohID, daysList, exceptionMap, standardOH);
				CacheUtil.addToLRUCache("OPERATIONAL_HOURS_COMPLETE_OBJ", ohID, oh, tableNames);
			}
		}
		return oh;
	}

	/**
	 * <p>
	 * The method will return the Standard OH data of the input dataobject.
	 * </p>
	 */
	public static globalStandardOH getGlobalStandardOHData(DataObject operationalHoursDO) throws Exception {
		// The lookup is not narrowed to one definition ID; it takes the first row the ISSTANDARD
		// filter returns from the data object. Times are "HH:mm" strings split on the colon, and
		// any further parts are ignored. Returns null when the filter finds no row.
		Criteria standardHrsCri = new Criteria(Column.getColumn("HoursOfOperation", "ISSTANDARD"), true,
				0);
		Row standardHrsRow = operationalHoursDO.getRow("HoursOfOperation", standardHrsCri);
		if (standardHrsRow != null) {
			String[] operStartTime = ((String) standardHrsRow.get("STARTTIME")).split(":");
			Integer startTimeHr = Integer.parseInt(operStartTime[0]);
			Integer startTimeMn = Integer.parseInt(operStartTime[1]);
			String[] operEndTime = ((String) standardHrsRow.get("ENDTIME")).split(":");
			Integer endTimeHr = Integer.parseInt(operEndTime[0]);
			Integer endTimeMn = Integer.parseInt(operEndTime[1]);
			ArrayList<BreakConf> breaks = new ArrayList<BreakConf>();
			// Breaks belong to an hours row through HOURSOFOPERATIONID, so only the standard row's
			// breaks are read.
			Iterator<Row> breakItr = operationalHoursDO.getRows("BreakHoursConfiguration",
					new Criteria(Column.getColumn("BreakHoursConfiguration", "HOURSOFOPERATIONID"),
							standardHrsRow.getLong("HOURSOFOPERATIONID"), 0));
			while (breakItr.hasNext()) {
				Row breakRow = breakItr.next();
				String[] breakStartTime = ((String) breakRow.get("BREAKSTARTTIME")).split(":");
				Integer breakStartHr = Integer.parseInt(breakStartTime[0]);
				Integer breakStartMn = Integer.parseInt(breakStartTime[1]);
				String[] breakEndTime = ((String) breakRow.get("BREAKENDTIME")).split(":");
				Integer breakEndHr = Integer.parseInt(breakEndTime[0]);
				Integer breakEndMn = Integer.parseInt(breakEndTime[1]);
				Integer order = (Integer) breakRow.get("ORDERID");
				BreakConf breakConf = new BreakConf(breakStartHr, breakStartMn, breakEndHr, breakEndMn, order);
				breaks.add(breakConf);
			}
			return new globalStandardOH(startTimeHr, startTimeMn, endTimeHr, endTimeMn, breaks, true);
		}
		return null;
	}

	/**
	 * <p>
	 * The method will return the list of DayOH object values based on the input
	 * Dataobject and OperationalHourDef ID.
	 * </p>
	 */
	public static List<DayOH> getDaysOHData(DataObject operationalHoursDO, Long ohID) throws Exception {
		// Creates one DayOH per DaysOfOperation row of the definition. A working day with an hours
		// row gets full hours and breaks. Any other row gets a bare DayOH, which keeps zero work
		// time even when flagged working.
		List<DayOH> daysList = new ArrayList<DayOH>();
		Iterator<Row> dayIterator = operationalHoursDO.getRows("DaysOfOperation",
				new Criteria(Column.getColumn("DaysOfOperation", "OPERATIONALHOURSDEFID"), ohID, 0));
		while (dayIterator.hasNext()) {
			Row dayRow = dayIterator.next();
			Long hourRowId = (Long) dayRow.get("HOURSOFOPERATIONID");
			String dayName = (String) dayRow.get("WEEKDAY");
			// Day names map to Calendar numbers, so the resulting DayOH is keyed the same way
			// calendar.get(Calendar.DAY_OF_WEEK) reports days.
			Integer dayOfWeek = weekDayMap.get(dayName);
			Boolean isWorking = (Boolean) dayRow.get("ISWORKING");
			DayOH day;
			if (isWorking && hourRowId != null) {
				Row hoursRow = operationalHoursDO.getRow("HoursOfOperation",
						new Criteria(Column.getColumn("HoursOfOperation", "HOURSOFOPERATIONID"), hourRowId,
								0));
				String[] operStartTime = ((String) hoursRow.get("STARTTIME")).split(":");
				Integer startTimeHr = Integer.parseInt(operStartTime[0]);
				Integer startTimeMn = Integer.parseInt(operStartTime[1]);
				String[] operEndTime = ((String) hoursRow.get("ENDTIME")).split(":");
				Integer endTimeHr = Integer.parseInt(operEndTime[0]);
				Integer endTimeMn = Integer.parseInt(operEndTime[1]);
				ArrayList<BreakConf> breaks = new ArrayList<BreakConf>();
				Iterator<Row> breakItr = operationalHoursDO.getRows("BreakHoursConfiguration",
						new Criteria(Column.getColumn("BreakHoursConfiguration", "HOURSOFOPERATIONID"), hourRowId,
								0));
				while (breakItr.hasNext()) {
					Row breakRow = breakItr.next();
					String[] breakStartTime = ((String) breakRow.get("BREAKSTARTTIME")).split(":");
					Integer breakStartHr = Integer.parseInt(breakStartTime[0]);
					Integer breakStartMn = Integer.parseInt(breakStartTime[1]);
					String[] breakEndTime = ((String) breakRow.get("BREAKENDTIME")).split(":");
					Integer breakEndHr = Integer.parseInt(breakEndTime[0]);
					Integer breakEndMn = Integer.parseInt(breakEndTime[1]);
					Integer order = (Integer) breakRow.get("ORDERID");
					BreakConf breakConf = new BreakConf(breakStartHr, breakStartMn, breakEndHr, breakEndMn, order);
					breaks.add(breakConf);
				}
				// The hours row's ISSTANDARD flag decides whether a day from 00:00 to 23:59 counts
				// as a full day.
				Boolean isStandard = hoursRow.getBoolean("ISSTANDARD");

				day = new DayOH(dayOfWeek, startTimeHr, startTimeMn, endTimeHr, endTimeMn, isWorking, isStandard, null,
						breaks, null, null);
			} else {
				day = new DayOH(dayOfWeek, isWorking, null);
			}

			daysList.add(day);
		}
		return daysList;
	}

	/**
	 * <p>
	 * Lists all the exception rules into a hashmap with the week number and week
	 * day combined as the key and the exception rule information as a DayOH object
	 * value, based on the input dataObject and OperationalHourDef ID.
	 * </p>
	 */
	public static HashMap<String, DayOH> getExceptionRules(DataObject operationalHoursDO, Long ohID) throws Exception {
		// Each OHExceptionRules row yields one DayOH, shared by all its week numbers. Rows with an
		// hours row make a working exception day; rows without one make a non-working day. A later
		// row with the same week and day replaces an earlier one.
		HashMap<String, DayOH> exceptionMap = new HashMap<String, DayOH>();
		Iterator<Row> exIterator = operationalHoursDO.getRows("OHExceptionRules",
				new Criteria(Column.getColumn("OHExceptionRules", "OPERATIONALHOURID"), ohID, 0));
		while (exIterator.hasNext()) {
			Row exRow = exIterator.next();
			Integer weekDay = (Integer) exRow.get("WEEKDAY");
			// Week numbers are read without validation. getActualDayOH treats 1 to 5 as the
			// occurrence of the weekday in the month, 6 as the last occurrence and 7 as every
			// other week from the rule's start date.
			ArrayList<Integer> weekNumbers = uncompressData((String) exRow.get("WEEKNUMBER"), false);
			Date startDate = (Date) exRow.get("STARTDATE");
			DayOH day;
			if (exRow.get("HOURSOFOPERATIONID") != null) {
				Long hourRowId = (Long) exRow.get("HOURSOFOPERATIONID");
				Row hoursRow = operationalHoursDO.getRow("HoursOfOperation",
						new Criteria(Column.getColumn("HoursOfOperation", "HOURSOFOPERATIONID"), hourRowId,
								0));
				String[] operStartTime = ((String) hoursRow.get("STARTTIME")).split(":");
				Integer startTimeHr = Integer.parseInt(operStartTime[0]);
				Integer startTimeMn = Integer.parseInt(operStartTime[1]);
				String[] operEndTime = ((String) hoursRow.get("ENDTIME")).split(":");
				Integer endTimeHr = Integer.parseInt(operEndTime[0]);
				Integer endTimeMn = Integer.parseInt(operEndTime[1]);
				ArrayList<BreakConf> breaks = new ArrayList<BreakConf>();
				Iterator<Row> breakItr = operationalHoursDO.getRows("BreakHoursConfiguration",
						new Criteria(Column.getColumn("BreakHoursConfiguration", "HOURSOFOPERATIONID"), hourRowId,
								0));
				while (breakItr.hasNext()) {
					Row breakRow = breakItr.next();
					String[] breakStartTime = ((String) breakRow.get("BREAKSTARTTIME")).split(":");
					Integer breakStartHr = Integer.parseInt(breakStartTime[0]);
					Integer breakStartMn = Integer.parseInt(breakStartTime[1]);
					String[] breakEndTime = ((String) breakRow.get("BREAKENDTIME")).split(":");
					Integer breakEndHr = Integer.parseInt(breakEndTime[0]);
					Integer breakEndMn = Integer.parseInt(breakEndTime[1]);
					Integer order = (Integer) breakRow.get("ORDERID");
					BreakConf breakConf = new BreakConf(breakStartHr, breakStartMn, breakEndHr, breakEndMn, order);
					breaks.add(breakConf);
				}
				// Uses day number 0 and isStandard false. Exception days are found by key, never
				// by dayOfWeek, and never count as full days.
				day = new DayOH(0, startTimeHr, startTimeMn, endTimeHr, endTimeMn, true, false, startDate, breaks, null,
						null);
			} else {
				day = new DayOH(0, false, startDate);
			}
			for (Integer i : weekNumbers) {
				// (weekDay % 7) + 1 turns the stored value into Calendar numbering, for example 1
				// becomes 2 and 7 becomes 1, so the keys match calendar.get(Calendar.DAY_OF_WEEK)
				// in getActualDayOH. Example key: "3:2" for the third occurrence of day 2.
				exceptionMap.put(i + ":" + ((weekDay % 7) + 1), day);

			}
		}
		return exceptionMap;
	}

	/**
	 * <p>
	 * This function will return the ArrayList of index values of String.
	 * </p>
	 * 
	 * @param data
	 *            String value that contain the week number field.
	 * @return ArrayList of Integer
	 */
	public static ArrayList<Integer> uncompressData(String data, Boolean validate) throws SDPAPIException {
		// Splits a comma-separated list into integers; null input gives an empty list. With
		// validate true, each value must lie in 1..7 and appear only once, otherwise
		// SDPAPIException(4001) is thrown: "1,3,6" passes, while "2,2" and "8" fail. A non-numeric
		// part throws NumberFormatException in either mode.
		ArrayList<Integer> result = new ArrayList<Integer>();
		if (data == null) {
			return result;
		}
		String[] dataArr = data.split(",");
		for (int i = 0; i < dataArr.length; i++) {
			Integer weekType = Integer.parseInt(dataArr[i]);
			if (validate && (weekType > 7 || result.contains(weekType) || weekType < 1)) {
				throw new SDPAPIException(4001);
			}
			result.add(weekType);
		}
		return result;
	}

	/**
	 * <p>
	 * Read all the Special Operation Hour associated with the Base Operation Hour
	 * ID.
	 * </p>
	 */
	private static ArrayList<OperationalHour> getSpecialOperationalHoursData(Long ohID) throws Exception {
		// IDs come from the mapping cache. Each special is served from the object cache, or built
		// and cached the same way as the base. IDs with no definition row are dropped.
		ArrayList<OperationalHour> sohList = new ArrayList<OperationalHour>();
		HashSet<Long> sohIDs = getInstance().getSpecialOperationalHoursMapping(ohID);
		for (Long sohID : sohIDs) {
			OperationalHour sohData = (OperationalHour) CacheUtil.getFromLRUCache("OPERATIONAL_HOURS_COMPLETE_OBJ",
					sohID);
			if (sohData == null) {
				DataObject specialOHDO = getInstance().getOperationalHoursDOBasedOnID(sohID);
				if (specialOHDO != null && specialOHDO.containsTable("OperationalHoursDef")) {
					List<String> tableNames = new ArrayList<String>(5);
					tableNames.add("HoursOfOperation");
					tableNames.add("DaysOfOperation");
					tableNames.add("OperationalHoursDef");
					tableNames.add("OHExceptionRules");
					tableNames.add("BreakHoursConfiguration");
					Row sohRow = specialOHDO.getRow("OperationalHoursDef");
					Date startDate = sohRow.getDate("SCHEDULEDSTART");
					Date endDate = sohRow.getDate("SCHEDULEDEND");
					boolean isRecurring = sohRow.getBoolean("ISRECURRING");
					List<DayOH> daysList = getDaysOHData(specialOHDO, sohID);
					HashMap<String, DayOH> exceptionMap = getExceptionRules(specialOHDO, sohID);
					globalStandardOH standardOH = getGlobalStandardOHData(specialOHDO);
					sohData = new OperationalHour(sohID, daysList, exceptionMap, startDate, endDate, standardOH,
							isRecurring);
					CacheUtil.addToLRUCache("OPERATIONAL_HOURS_COMPLETE_OBJ", sohID, sohData, tableNames);
				}
			}
			if (sohData != null) {
				sohList.add(sohData);
			}
		}
		if (!sohList.isEmpty()) {
			// Sorts by ascending start date. getActualOperationalHour returns the first match, so
			// this order decides which special wins when ranges overlap, and
			// getWorkingHoursDeltaTime walks the specials in this order.
			sohList.sort((soh1, soh2) -> soh1.getStartDate().compareTo(soh2.getStartDate()));
		}
		return sohList;
	}

    /**
     * Caches the set even when it is empty, so definitions without specials do not query again
     * until the cache entry is dropped.
     */
    public HashSet<Long> getSpecialOperationalHoursMapping(Long ohID) throws Exception
    {
        HashSet<Long> sohIDs = (HashSet<Long>) CacheUtil.getFromLRUCache("SPECIAL_OPERATIONAL_HOURS_MAP",ohID);
        if(sohIDs==null) {
            synchronized (this) {
                sohIDs = new HashSet<>();
                SelectQuery sql = new SelectQueryImpl(Table.getTable("SpecialOperationalHoursMapping"));
                sql.addSelectColumn(Column.getColumn("SpecialOperationalHoursMapping", "*"));
                sql.setCriteria(new Criteria(Column.getColumn("SpecialOperationalHoursMapping", "OPERATIONALHOURID"), ohID, QueryConstants.EQUAL));
                DataObject dObj = DataAccessUtil.getInstance().get(sql);
                if (dObj != null && dObj.containsTable("SpecialOperationalHoursMapping")) {
                    Iterator<Row> itr = dObj.getRows("SpecialOperationalHoursMapping");
                    while (itr.hasNext()) {
                        Row row = itr.next();
                        Long sohID = row.getLong("SPECIALOPERATIONALHOURID");
                        sohIDs.add(sohID);
                    }
                }
                // The entry is registered against the mapping table only.
                CacheUtil.addToLRUCache("SPECIAL_OPERATIONAL_HOURS_MAP", ohID, sohIDs, Arrays.asList("SpecialOperationalHoursMapping"));
            }
        }
        return sohIDs;
    }

    /**
     * All joins are left joins, so a definition with no days, exception rules, hours or breaks
     * still returns its definition row. Callers add the ID criteria.
     */
    private SelectQuery getOperationalHourSelectQuery() {
        SelectQuery sql = new SelectQueryImpl(Table.getTable("OperationalHoursDef"));
        sql.addSelectColumn(Column.getColumn("OperationalHoursDef", "*"));
        sql.addSelectColumn(Column.getColumn("DaysOfOperation", "*"));
        sql.addSelectColumn(Column.getColumn("HoursOfOperation", "*"));
        sql.addSelectColumn(Column.getColumn("OHExceptionRules","*"));
        sql.addSelectColumn(Column.getColumn("BreakHoursConfiguration","*"));
        // Days and exception rules hang off the definition, while breaks hang off each hours row,
        // which is why the last join starts from HoursOfOperation.
        sql.addJoin(new Join("OperationalHoursDef","DaysOfOperation",new String[]{"OPERATIONALHOURSDEFID"},new String[]{"OPERATIONALHOURSDEFID"},Join.LEFT_JOIN));
        sql.addJoin(new Join("OperationalHoursDef","OHExceptionRules", new String[]{"OPERATIONALHOURSDEFID"},new String[]{"OPERATIONALHOURID"},Join.LEFT_JOIN));
        sql.addJoin(new Join("OperationalHoursDef","HoursOfOperation", new String[]{"OPERATIONALHOURSDEFID"},new String[]{"OPERATIONALHOURSDEFID"},Join.LEFT_JOIN));
        sql.addJoin(new Join("HoursOfOperation","BreakHoursConfiguration", new String[]{"HOURSOFOPERATIONID"},new String[]{"HOURSOFOPERATIONID"},Join.LEFT_JOIN));
        return sql;
    }

    /**
     * Makes the requested definition the base. Inside one transaction, it sets ISBASE and removes
     * the definition's site, group and region mappings, so the definition is reached only through
     * the base fallback of getOperationalHoursID. After the commit, the previous base is deleted,
     * or flagged deleted and not base if the delete fails, and the audit history records both
     * definitions. Any exception becomes a FAILED message on the response instead of propagating.
     */
    public APIResult markAsDefault(APIRequest apiRequest) throws Exception
    {
        EntityOrRelationshipResponse er = new EntityOrRelationshipResponse("operational_hour");
        EntityMessages em = new EntityMessages();
        if (apiRequest == null) {
            return new APIResult(er);
        }
        try {
            // The previous base is read before the update. Right after the commit, both rows are
            // flagged base until the delete below runs.
            Long prevBaseOH = getBaseOperationalHoursID();
            DataObject prevOHDO = getOperationalHoursDOBasedOnID(prevBaseOH);
            Row prevOHRow = prevOHDO.getRow("OperationalHoursDef");
            String prevOHName = prevOHRow.getString("NAME");
            LOGGER.log(Level.INFO, "Going to delete previous base OH : {0} as {1} is marked as default", new Object[]{prevBaseOH, apiRequest.entityId});
            apiRequest.beginTxn();
            UpdateQuery uql =  new UpdateQueryImpl("OperationalHoursDef");
            uql.setUpdateColumn("ISBASE",true);
            uql.setCriteria(new Criteria(Column.getColumn("OperationalHoursDef","OPERATIONALHOURSDEFID"),apiRequest.entityId,QueryConstants.EQUAL));
            DataAccessUtil.getInstance().update(uql);
            DeleteQuery assoDelQuery = new DeleteQueryImpl("OperationalHourSiteMapping");
            assoDelQuery.setCriteria(new Criteria(Column.getColumn("OperationalHourSiteMapping","OPERATIONALHOURID"), apiRequest.entityId, QueryConstants.EQUAL));
            DataAccessUtil.getInstance().delete(assoDelQuery);
            assoDelQuery = new DeleteQueryImpl("OperationalHourGroupMapping");
            assoDelQuery.setCriteria(new Criteria(Column.getColumn("OperationalHourGroupMapping","OPERATIONALHOURID"), apiRequest.entityId, QueryConstants.EQUAL));
            DataAccessUtil.getInstance().delete(assoDelQuery);
            assoDelQuery = new DeleteQueryImpl(Table.getTable("OperationalHourRegionMapping"));
            assoDelQuery.setCriteria(new Criteria(Column.getColumn("OperationalHourRegionMapping", "OPERATIONALHOURID"), apiRequest.entityId, QueryConstants.EQUAL));
            DataAccessUtil.getInstance().delete(assoDelQuery);
            apiRequest.commitTxn();
            boolean isDeleteSuccessful = true;
            try {
                DeleteQuery dql = new DeleteQueryImpl("OperationalHoursDef");
                // Matching on ISBASE as well as the ID means the delete only hits the previous row
                // while it is still flagged base.
                Criteria crit = new Criteria(Column.getColumn("OperationalHoursDef","ISBASE"),true,QueryConstants.EQUAL);
                crit = crit.and(new Criteria(Column.getColumn("OperationalHoursDef", "OPERATIONALHOURSDEFID"), prevBaseOH, QueryConstants.EQUAL));
                dql.setCriteria(crit);
                DataAccessUtil.getInstance().delete(dql);
            } catch (Exception e) {
                LOGGER.log(Level.INFO,"Unable to delete previous base OH. Hence marking it as inactive");
                uql = new UpdateQueryImpl("OperationalHoursDef");
                uql.setUpdateColumn("ISBASE",false);
                uql.setUpdateColumn("ISDELETED",true);
                Criteria crit = new Criteria(Column.getColumn("OperationalHoursDef","ISBASE"),true,QueryConstants.EQUAL);
                crit =crit.and(new Criteria(Column.getColumn("OperationalHoursDef", "OPERATIONALHOURSDEFID"), prevBaseOH, QueryConstants.EQUAL));
                uql.setCriteria(crit);
                DataAccessUtil.getInstance().update(uql);
                isDeleteSuccessful = false;
            }
            String logMessage = "Operational Hour : "+apiRequest.entityId+" is marked as default. Previous OH : "+prevBaseOH+" got deleted/Updated";
            ServiceDeskUtil.getInstance().populateSystemLog("Operational Hour", "", logMessage, "", 2, 2);
            LOGGER.log(Level.INFO, logMessage);
            em.addLocalizedMesasge(MessageType.SUCCESS, "common.set.as.default", new Object[]{SDPAPIUtil.getI18NString("sdp.common.operationalhours")});
            er.addMessages(em);
            HashMap<String,Object> paramMap = new HashMap<>();
            ArrayList <FieldDiff> fieldDiffArrayList = new ArrayList<>();
            paramMap.put("entityId", prevBaseOH);
            paramMap.put("module", "operational_hour");
            paramMap.put("operation", isDeleteSuccessful ? "delete" : "edit");
            if (!isDeleteSuccessful) {
                fieldDiffArrayList.add(new FieldDiff("is_base", "true", "false"));
                fieldDiffArrayList.add(new FieldDiff("deleted", "false", "true"));
            }
            else{
                paramMap.put("previousValue",prevOHName);
            }
            // The first audit entry describes the previous base. The second, below, reuses
            // paramMap with the new ID and records is_base going from false to true.
            AdminAuditHistoryUtil.getInstance().populateAdminAuditHistory(fieldDiffArrayList, null, paramMap);
            fieldDiffArrayList = new ArrayList<>();
            paramMap.put("entityId", apiRequest.entityId);
            paramMap.put("module", "operational_hour");
            paramMap.put("operation", "edit");
            fieldDiffArrayList.add(new FieldDiff("is_base", "false", "true"));
            AdminAuditHistoryUtil.getInstance().populateAdminAuditHistory(fieldDiffArrayList, null, paramMap);
            LOGGER.log(Level.INFO, "Mark as default operation completed");
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception occurred while marking operational hour of id : {0} as default", new Object[]{apiRequest.entityId});
            e.printStackTrace();
            em.addLocalizedMesasge(MessageType.FAILED, e.getMessage());
            er.addMessages(em);
        } finally {
            // endTxn runs on every path after the null check, including failures that happen
            // before beginTxn.
            apiRequest.endTxn();
        }
        return new APIResult(er);
    }

    /**
     * Returns one operational hour per requested site, each fetched through the internal GET API
     * and tagged with its site ID. Sites a restricted user may not see are skipped and only
     * logged. If nothing was collected, the base definition is returned with an empty site object.
     * Failures become a FAILED message.
     */
    public APIResult getOHDataForSites(APIRequest apiRequest) throws Exception {
        LOGGER.log(Level.FINE,"Going to fetch operational hour for the sites given in api call");
        EntityOrRelationshipResponse er = new EntityOrRelationshipResponse("operational_hours");
        EntityMessages em = new EntityMessages();
        if (apiRequest == null) {
            return new APIResult(er);
        }
        try {
            JSONObject inputJson = apiRequest.inputData!=null?apiRequest.inputData.getInputJSON():null;
            // org.json's NULL.equals is true for a Java null too, so an absent input produces a
            // response with no data rather than an exception.
            if(!JSONObject.NULL.equals(inputJson)) {
                // An absent or empty "sites" array throws 4001, which the catch below turns into a
                // failure message.
                if (inputJson.isNull("sites") || inputJson.optJSONArray("sites").length() == 0) {
                    throw new SDPAPIException(4001);
                }
                // The restriction applies only to users who lack the admin role and whose request
                // access is restricted.
                boolean isRestrictedAccess = !ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin") && ServiceDeskUtil.getInstance().isRestrictedAccess("SDP_REQUEST", apiRequest.userId);
                Map<Long,String> userPermittedSites = ServiceDeskUtil.getInstance().getUserSites(ServiceDeskUtil.getInstance().getUserId(), "SDP_REQUEST");
                JSONArray siteIds = inputJson.optJSONArray("sites");
                List<JSONObject> ohList = new ArrayList<>();
                for (int i = 0; i < siteIds.length(); i++) {
                    Long siteId = siteIds.optLong(i);
                    // The default site is always allowed, and a null permitted-site map lets every
                    // site through.
                    if (isRestrictedAccess && userPermittedSites != null && !siteId.equals(ServiceDeskUtil.getInstance().getDefaultSiteId()) && !userPermittedSites.containsKey(siteId)) {
                        LOGGER.log(Level.FINE,"Technician : {0} trying to get OH for unauthorized site Id : {1}",new Object[]{apiRequest.userId,siteId});
                    }
                    else {
                        // The group is passed as null, so only the site, region and base mappings
                        // decide the ID.
                        Long ohId = getOperationalHoursID(null, siteId);
                        APIRequest ohRequest = SDPAPIUtil.invokeGetAPI("operational_hour", ohId, null, apiRequest.userId, false, true, false, null);
                        if (SDPAPIUtil.isAPICallSuccessfull(ohRequest)) {
                            JSONObject ohObj = ohRequest.er.getResultJSON(EntityOperation.GET).optJSONObject("operational_hour");
                            ohObj.put("site", new JSONObject().put("id", siteId));
                            ohList.add(ohObj);
                        }
                    }
                }
                // The base fallback also covers the case where every requested site was skipped or
                // failed.
                if (ohList.isEmpty()) {
                    Long baseOH = getBaseOperationalHoursID();
                    APIRequest ohRequest = SDPAPIUtil.invokeGetAPI("operational_hour", baseOH, null, apiRequest.userId, false, true, false, null);
                    if (SDPAPIUtil.isAPICallSuccessfull(ohRequest)) {
                        JSONObject ohObj = ohRequest.er.getResultJSON(EntityOperation.GET).optJSONObject("operational_hour");
                        ohObj.put("site", new JSONObject());
                        ohList.add(ohObj);
                    }
                }
                JSONObject[] ohArray = ohList.toArray(new JSONObject[0]);
                er.setData(ohArray);
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE,"Exception while trying to fetch operational hours data for sites",e);
            em.addLocalizedMesasge(MessageType.FAILED, e.getMessage());
            er.addMessages(em);
        }
        return new APIResult(er);
    }

    /**
     * A null or non-working day gives {"is_working":false}. A full day gives only is24x7 true.
     * Other days give zero-padded start, end and break times as strings; for example, 9:05 becomes
     * "09" and "05".
     */
    public static JSONObject formatAsJSON(DayOH dayOH)
    {
        JSONObject joh = new JSONObject();
        if(dayOH != null && dayOH.getIsWorking())
        {
            joh.put("is_working",true);
            if(dayOH.getIsFullDay())
                joh.put("is24x7", true);
            else {
                joh.put("is24x7", false);
                joh.put("start_hours", formatTime(dayOH.getStartTimeHr()));
                joh.put("start_mins", formatTime(dayOH.getStartTimeMn()));
                joh.put("end_hours", formatTime(dayOH.getEndTimeHr()));
                joh.put("end_mins", formatTime(dayOH.getEndTimeMn()));
                JSONArray jar = new JSONArray();
                for(BreakConf breakConf : dayOH.getBreakDetails()){
                    JSONObject brk = new JSONObject();
                    brk.put("start_hours", formatTime(breakConf.getBreakStartTimeHr()));
                    brk.put("start_mins", formatTime(breakConf.getBreakStartTimeMn()));
                    brk.put("end_hours", formatTime(breakConf.getBreakEndTimeHr()));
                    brk.put("end_mins", formatTime(breakConf.getBreakEndTimeMn()));
                    jar.put(brk);
                }
                joh.put("break_hours",jar);
            }
        }
        else{
            joh.put("is_working",false);
        }
        return joh;
    }

    public static String formatTime(Integer time)
    {
        // Values below 10 get a leading zero, and 10 and above print as they are. A null value
        // throws on unboxing.
        if(time<10)
            return "0"+time;
        return time.toString();
    }

    // Exception rules are keyed as "<week of occurrence>:<day of week>".
    private static DayOH getActualDayOH(Calendar calendar, OperationalHour siteData)
    {
        // Precedence runs in this order: the alternate-week rule "7:<day>", then the
        // last-occurrence rule "6:<day>", then the rule for this occurrence number, then the
        // regular day. When a "7:" rule exists for the weekday, the result is decided there and
        // the other rules for that weekday are not consulted.
        int weekDay = calendar.get(Calendar.DAY_OF_WEEK);
        // DAY_OF_WEEK_IN_MONTH is the occurrence of this weekday in the month, so the 8th is
        // always occurrence 2.
        int weekNumber = calendar.get(Calendar.DAY_OF_WEEK_IN_MONTH);
        if(siteData.exceptionMap.containsKey("7:"+weekDay)) {
            LocalDate curDate = LocalDate.of(calendar.get(Calendar.YEAR),calendar.get(Calendar.MONTH)+1,calendar.get(Calendar.DAY_OF_MONTH));
            LocalDate exDate = siteData.exceptionMap.get("7:"+weekDay).getStartDate();
            // For a recurring special in a later year, the rule's date is moved into the current
            // year so the 14-day test still lines up with its weekday.
            if(siteData.getIsRecurring() && curDate.getYear()!=exDate.getYear())
            {
                // Uses the same 29 February guard as checkGivenDateIsInRange, moving to 28
                // February so LocalDate.of does not throw.
                if(exDate.getMonth().equals(Month.FEBRUARY) && exDate.getDayOfMonth()==29 && !curDate.isLeapYear()) {
                    exDate = exDate.minusDays(1L);
                }
                LocalDate modifiedStartDate = LocalDate.of(curDate.getYear(),exDate.getMonth(),exDate.getDayOfMonth());
                if(DayOfWeek.of(weekDay).compareTo(modifiedStartDate.getDayOfWeek())!=0)
                {
                    // The Sunday of the week holding the projected date, plus weekDay − 1 days,
                    // gives that week's day with the current Calendar weekday; weekDay 3 gives the
                    // Tuesday.
                    LocalDate firstDayOfWeek = modifiedStartDate.with(TemporalAdjusters.previousOrSame(DayOfWeek.SUNDAY));
                    firstDayOfWeek = firstDayOfWeek.plusDays(weekDay-1);
                    exDate = firstDayOfWeek;
                }
            }
            // Example: with a rule date on a Tuesday, a current date 14 or 28 days later gives a
            // multiple of 14, so the exception applies; 7 days later gives the regular Tuesday.
            // abs makes dates before the rule date follow the same rhythm.
            long daysBetween = ChronoUnit.DAYS.between(curDate,exDate);
            if(Math.abs(daysBetween)%14==0)
            {
                return siteData.exceptionMap.get("7:"+weekDay);
            }
            return siteData.getDayData(weekDay);
        }
        // The actual maximum of DAY_OF_WEEK_IN_MONTH for the calendar's month. When the current
        // occurrence equals it, a "6:" rule applies.
        int maxWeek = calendar.getActualMaximum(Calendar.DAY_OF_WEEK_IN_MONTH);
        if(maxWeek==weekNumber && siteData.exceptionMap.containsKey("6:"+weekDay))
            return siteData.exceptionMap.get("6:"+weekDay);
        if(siteData.exceptionMap.containsKey(weekNumber+":"+weekDay)) {
            return siteData.exceptionMap.get(weekNumber+":"+weekDay);
        }
        return siteData.getDayData(weekDay);
    }

    /**
     * Picks the definition active on the date, special or base, then the day within it, including
     * exception rules.
     */
    public static DayOH getActualDayOH(Calendar calendar, OHConf ohData)
    {
        OperationalHour oh = ohData.getActualOperationalHour(calendar);
        return getActualDayOH(calendar, oh);
    }

    /**
     * Moves forward by default, but a negative amount still switches findTime to backward mode.
     * The data is fetched and no step log is written.
     */
    public Long findTime(Long startTime, Long timeToMoveInMillis, Long siteId,Long groupID,boolean overRideOH, boolean overRideHolidays, boolean overRideWeekends) throws Exception{
        return findTime(startTime,timeToMoveInMillis,siteId,groupID,overRideOH,overRideHolidays,overRideWeekends,false,null,null);
    }


    /**
     * Moves 'startTime' by 'timeToMoveInMillis' milliseconds.
     * It respects operational hours, skipping weekends, holidays, and non-operational times.
     * It also handles scenarios where time needs to be moved *before* a given time if 'timeToMoveInMillis' is negative.
     *
     * @param startTime             The starting time (in milliseconds since epoch).
     * @param timeToMoveInMillis    The number of milliseconds to move the time.
     * @param siteId                The ID of the site to get operational hours for.
     * @param groupID               The ID of the group to get operational hours for.
     * @param overRideOH            If true, operational hours are overridden (24/7).
     * @param overRideHolidays      If true, holidays are ignored.
     * @param overRideWeekends      If true, weekends are ignored.
     * @param handleBeforeTime      Moves time backward for a negative 'timeToMoveInMillis'; a negative value always turns this on.
     * @param ohData                Pre-fetched operational hour data. If null, it will be fetched.
     * @param dueByTimeLog          A JSONObject to log detailed calculation steps. Can be null.
     * @return The calculated time in milliseconds.
     */
    public Long findTime(Long startTime, Long timeToMoveInMillis,
                         Long siteId, Long groupID,
                         boolean overRideOH, boolean overRideHolidays, boolean overRideWeekends,
                         boolean handleBeforeTime, OHConf ohData, JSONObject dueByTimeLog)
            throws Exception {

        // Step logging costs work, so it happens only when the caller supplies a log object.
        boolean canCalculateTimeLog = (dueByTimeLog != null);

        // Data fetched here has no on-hold intervals, so only a caller-supplied OHConf can carry
        // them.
        if (ohData == null) {
            ohData = getAllOperationalHourData(siteId, groupID);
        }

        // === ON-HOLD: use resolved intervals from OHConf ===
        List<OnHoldInterval> effectiveOnHoldIntervals = ohData.getOnHoldIntervals();
        // onHoldIndex only moves forward across days, so intervals consumed on earlier days are
        // never revisited by the day-level deduction.
        final boolean hasOnHoldIntervals = ohData.hasOnHoldIntervals();
        int onHoldIndex = 0; // pointer into sorted on-hold intervals

        if (hasOnHoldIntervals) {
            LOGGER.log(Level.FINE, "findTime() invoked with {0} on-hold interval(s) from OHConf: {1}",
                    new Object[]{effectiveOnHoldIntervals.size(), effectiveOnHoldIntervals});
        }

        Long methodStartTime = System.currentTimeMillis();
        LOGGER.log(Level.FINE, "OperationalHourUtil.findTime() : start : {0}", new Object[]{new java.util.Date(methodStartTime)});
        LOGGER.log(Level.FINE, "OperationalHourUtil.findTime() : startTime : " + startTime + ", timeToMoveInMs : " + timeToMoveInMillis +
                ", siteId : " + siteId + ", overrideOH : " + overRideOH + ", overrideHolidays : " + overRideHolidays +
                ", overrideWeekends : " + overRideWeekends);

        Long dueByTime = Long.valueOf(0);
        GregorianCalendar cal = null;
        // With no site zone, the calendar uses the JVM default zone; appliedTimeZone logs which
        // zone was used.
        TimeZone timeZone = ServiceDeskUtil.getInstance().getTimeZone(siteId);
        long DAY_IN_MILLIS = 24 * 60 * 60 * 1000L; // Milliseconds in a day

        LOGGER.log(Level.FINE, "SLAUtil.findTime() : time zone for site : {0}", new Object[]{timeZone});
        if (timeZone != null) {
            cal = (GregorianCalendar) Calendar.getInstance(timeZone, Locale.US);
        } else {
            cal = (GregorianCalendar) GregorianCalendar.getInstance(Locale.US);
        }

        cal.setTimeInMillis(startTime);
        TimeZone appliedTimeZone = cal.getTimeZone();

        LOGGER.log(Level.FINE, "SLAUtil.findTime() : time zone applied for calculation(could be either the site's time zone OR timezone of server) : {0}", new Object[]{appliedTimeZone});
        LOGGER.log(Level.FINE, "OperationalHourUtil.findTime() : calculation start time in cal : " + cal);

        // Example: −7,200,000 turns on backward mode and distributes 7,200,000 ms going back.
        // handleBeforeTime with a positive amount stays forward, because the second test also
        // needs a negative amount.
        boolean beforeTime = false;
        if (timeToMoveInMillis < 0) {
            handleBeforeTime = true;
        }
        if (handleBeforeTime && timeToMoveInMillis < 0) {
            beforeTime = true;
            timeToMoveInMillis = timeToMoveInMillis * -1;
        }

        Long deltaTime = timeToMoveInMillis; // Remaining time to add/subtract
        Long responseTime = cal.getTimeInMillis(); // Current working time as we progress day-by-day
        Boolean considerPrevDay = false; // Flag if the current period extends from previous day's overflow
        // Limits the number of loop passes; days skipped by the on-hold fast-forward also count
        // towards it.
        int maxCounter = 500;
        // The calendar moves to the previous date to read that day's hours, and moves back after
        // the check.
        cal.add(Calendar.DATE, -1); // Check previous day for overflow hours

        DayOH prevDay = getActualDayOH(cal, ohData);
        if (prevDay.isOverflow() && !overRideOH) {
            // Example: with a previous day from 22:00 to 06:00 and a start at 03:00, the previous
            // day's end on the start's date is 06:00, later than 03:00, so the first pass works
            // inside the previous day's window. The previous day must also be a working day.
            long prevDayEndTime = getStartEndTimeInMillis(startTime, prevDay.getEndTimeHr(), prevDay.getEndTimeMn(), 0, timeZone);
            OperationalHour siteData = ohData.getActualOperationalHour(cal);
            if (prevDayEndTime > responseTime && checkIsWorkingWithOHData(siteData, cal, siteId, ohData, overRideHolidays, overRideWeekends)) {
                considerPrevDay = true; // We are in an overflow period from yesterday
            }
        }

        // The flag is reset on each call, so a value left by an earlier call on the same request
        // does not carry over.
        APIRequest apiRequest = APIContext.getAPIRequest();
        if(apiRequest != null) {
            apiRequest.setTransientValue("is_sla_limit_reached", false);
        }
        cal.add(Calendar.DATE, 1); // Move back to the original starting day

        int counterdays = 0; // Safety break for too many iterations/days
        JSONArray dayWiseSteps = new JSONArray();

        // Each pass handles one day's window. The final placement sets deltaTime to −1 to end the
        // loop; passing maxCounter ends it through the else branch.
        while (deltaTime > 0) { // Loop until all 'deltaTime' is distributed or the counter crosses 500
            JSONObject currentDay = new JSONObject();
            currentDay.put("Remaining_hours", convertMillisecondsToTime(deltaTime));
            // The definition is chosen per date, so crossing into or out of a special period
            // changes the definition from one pass to the next.
            OperationalHour siteData = ohData.getActualOperationalHour(cal);
            boolean is24X7 = siteData.isRoundTheClock();
            if (counterdays <= maxCounter) {
                // Uses the in-memory holiday set when OHConf has one, otherwise the holiday data
                // object.
                boolean isWorkingDay = checkIsWorkingWithOHData(siteData, cal, siteId, ohData, overRideHolidays, overRideWeekends);
                int startTimeHrs = 0, startTimeMins = 0, endTimeHrs = 0, endTimeMins = 0, endTimeSecs = 0;

                // A day reached through the previous day's overflow is processed as working, even
                // if the calendar date itself is not.
                if (!considerPrevDay && !isWorkingDay) { // Check if current day is a non-working day (weekend/holiday)
                    if (!overRideOH && !is24X7) {
                        // Use getActualDayOH to get the day's OH
                        DayOH dayOH = getActualDayOH(cal, siteData);

                        // For a non-working day these times are often zero. What matters is the
                        // reset to the next day's own start or end just after the move.
                        startTimeHrs = dayOH.getStartTimeHr();
                        startTimeMins = dayOH.getStartTimeMn();

                        endTimeHrs = dayOH.getEndTimeHr();
                        endTimeMins = dayOH.getEndTimeMn();
                        endTimeSecs = (dayOH.getIsFullDay()) ? 59 : 0; // Only seconds affected by full day on non-working days
                    } else {
                        // Round-the-clock definitions and overridden hours treat the day boundary
                        // as 00:00 to 23:59:59.
                        startTimeHrs = 0;
                        startTimeMins = 0;
                        endTimeHrs = 23;
                        endTimeMins = 59;
                        endTimeSecs = 59;
                    }

                    if (beforeTime) {
                        // Going backward over a non-working day moves to the previous date, then
                        // takes that date's own closing time.
                        moveAndSetTimeInCalendar(cal, -1, endTimeHrs, endTimeMins, endTimeSecs); // Move to previous day's end time
                        DayOH preDayOhData = getActualDayOH(cal, ohData);
                        if (!overRideOH) {
                            setTimeInCalendar(cal, preDayOhData.getEndTimeHr(), preDayOhData.getEndTimeMn(), preDayOhData.isFullDay ? 59 : 0);
                        }
                        responseTime = cal.getTimeInMillis();
                        // An overflowing previous day closes on the current date. Example: hours
                        // from 22:00 to 06:00 put the calendar at 06:00 on the previous date, and
                        // adding a day gives the true close.
                        if (!overRideOH && preDayOhData.isOverflow()) {
                            responseTime = responseTime + DAY_IN_MILLIS; // Adjust for overflow if moving backward
                        }
                    } else { // Moving forward from a non-working day
                        // Going forward over a non-working day logs it as such and continues from
                        // the next date's opening time.
                        currentDay.put("Current_day", cal.getTimeInMillis());
                        currentDay.put("is_non_working", true);
                        dayWiseSteps.put(currentDay);
                        // The calendar is first placed at the current day's opening on the next
                        // date, then moved to the next date's own opening below when hours are not
                        // overridden.
                        moveAndSetTimeInCalendar(cal, 1, startTimeHrs, startTimeMins, 0); // Move to the start of the next day
                        DayOH nextDayOhData = getActualDayOH(cal, ohData);
                        if (!overRideOH) {
                            setTimeInCalendar(cal, nextDayOhData.getStartTimeHr(), nextDayOhData.getStartTimeMn(), 0);
                        }
                        responseTime = cal.getTimeInMillis();
                    }
                } else { // It's a working day (or we're in an overflow period from previous day)
                    DayOH dayOH = null;
                    // The window belongs to the previous date, so the calendar steps back to read
                    // that date's hours through OHConf.
                    if (considerPrevDay) { // If it's from an overflow, we consider the previous day's OH for its start/end times
                        cal.add(Calendar.DATE, -1);
                        dayOH = getActualDayOH(cal, ohData);
                    } else {
                        // Otherwise the day comes from the definition already chosen for this
                        // date.
                        dayOH = getActualDayOH(cal, siteData);
                    }

                    // Full days and overridden hours use 00:00:00 to 23:59:59.999 as the window.
                    if (!overRideOH && !dayOH.getIsFullDay()) {
                        startTimeHrs = dayOH.getStartTimeHr();
                        startTimeMins = dayOH.getStartTimeMn();
                        endTimeHrs = dayOH.getEndTimeHr();
                        endTimeMins = dayOH.getEndTimeMn();
                        endTimeSecs = (dayOH.getIsFullDay()) ? 59 : 0; // Only seconds affected by full day
                    } else {
                        startTimeHrs = 0;
                        startTimeMins = 0;
                        endTimeHrs = 23;
                        endTimeMins = 59;
                        endTimeSecs = 59;
                    }

                    // Day Start and end time on the current iteration. We dont consider break time and on-hold time here. 
                    // It is only for finding the available time in a day for different scenarios. 
                    // We give an adjustment if responsetime lies in break time in later steps.
                    long cur_day_sTime = getStartEndTimeInMillis((beforeTime ? cal.getTimeInMillis() : (responseTime - (considerPrevDay ? DAY_IN_MILLIS : 0))), startTimeHrs, startTimeMins, 0, timeZone);
                    // Both bounds are placed on one date: the calendar's date going backward,
                    // responseTime's date going forward, or the previous date when inside an
                    // overflow window. Example: with a previous day from 22:00 to 06:00 and
                    // responseTime at 03:00, the anchor moves back a day, giving 22:00 on the
                    // previous date and an end that the next step pushes to 06:00 on
                    // responseTime's date.
                    long cur_day_eTime = getStartEndTimeInMillis((beforeTime ? cal.getTimeInMillis() : (responseTime - (considerPrevDay ? DAY_IN_MILLIS : 0))), endTimeHrs, endTimeMins, endTimeSecs, timeZone);

                    // A day that runs past midnight ends on the next date.
                    if (dayOH.isOverflow() && !overRideOH) {
                        cur_day_eTime = cur_day_eTime + DAY_IN_MILLIS;
                    }
                    // The overflow adjustment applies to the first pass only.
                    considerPrevDay = false;

                    if (beforeTime) {
                        // Going backward, this peeks at the previous date. If its hours run past
                        // midnight, its close on the current date becomes a lower bound for this
                        // day's window, so the two windows do not overlap; otherwise the calendar
                        // returns to the current date.
                        moveAndSetTimeInCalendar(cal, -1, endTimeHrs, endTimeMins, endTimeSecs);
                        DayOH preDayOhData = getActualDayOH(cal, ohData);
                        if (!overRideOH && preDayOhData.isOverflow()) {
                            moveAndSetTimeInCalendar(cal, 1, preDayOhData.getEndTimeHr(), preDayOhData.getEndTimeMn(), endTimeSecs);
                            // Example: with a previous day from 20:00 to 02:00 and this day from
                            // 00:00 to 23:59, the start is raised to 02:00.
                            if (cur_day_sTime < cal.getTimeInMillis()) {
                                cur_day_sTime = cal.getTimeInMillis(); // Adjust start time if it's before prev day's overflow end
                            }
                        } else {
                            cal.add(Calendar.DATE, 1);
                        }
                    }
                    currentDay.put("Current_day", cal.getTimeInMillis());

                    // responseTime is after the window's end, so no time is available on this day.
                    if (responseTime > cur_day_eTime) { // If current responseTime is after business hours on this day
                        if (beforeTime) {
                            // Going backward, responseTime is clamped to the close, and the next
                            // pass counts back from it.
                            responseTime = cur_day_eTime; // Move it to the end of this day (and then continue backward)
                        } else {// Move to next day and set it to the start of business hours
                            // Going forward, the calendar moves to the next date's opening time.
                            moveAndSetTimeInCalendar(cal, 1, startTimeHrs, startTimeMins, 0);
                            DayOH nextDayOhData = getActualDayOH(cal, ohData);
                            if (!overRideOH) {
                                setTimeInCalendar(cal, nextDayOhData.getStartTimeHr(), nextDayOhData.getStartTimeMn(), 0);
                            }
                            responseTime = cal.getTimeInMillis();
                            // With overflow, the next day's opening can be earlier than this
                            // window's close. Example: for a window closing at 06:00 and a next
                            // day opening at 05:00, counting starts at 06:00.
                            if (responseTime < cur_day_eTime) {
                                responseTime = cur_day_eTime; // Ensure responseTime is not before end of current businees hours
                            }
                            // Nothing is deducted from deltaTime for this day; only the step is
                            // logged.
                            currentDay.put("Available_hours", "00:00:00");
                            currentDay.put("Remaining_hours", convertMillisecondsToTime(deltaTime));
                            dayWiseSteps.put(currentDay);
                        }
                    } else {
                        // responseTime is before the window's start.
                        if (responseTime < cur_day_sTime) { // If current responseTime is before business hours on this day
                            if (beforeTime) {
                                // Going backward, nothing remains on this day, so the calendar
                                // moves to the previous date's close and that date's start becomes
                                // the lower bound.
                                moveAndSetTimeInCalendar(cal, -1, endTimeHrs, endTimeMins, endTimeSecs); // Move to previous day's end time
                                DayOH preDayOhData = getActualDayOH(cal, ohData);
                                if (!overRideOH) {
                                    setTimeInCalendar(cal, preDayOhData.getEndTimeHr(), preDayOhData.getEndTimeMn(), preDayOhData.isFullDay ? 59 : 0);
                                }
                                responseTime = cal.getTimeInMillis();
                                cur_day_sTime = getStartEndTimeInMillis(cal.getTimeInMillis(), preDayOhData.getStartTimeHr(), preDayOhData.getStartTimeMn(), 0, timeZone);
                            } else { // Move to current day's start time
                                // Going forward, counting starts at the opening time.
                                responseTime = cur_day_sTime;
                            }
                        }

                        // Example: a window from 09:00 to 18:00 with responseTime at 11:00 gives 7
                        // hours forward and 2 hours backward, before breaks and holds.
                        long cur_oper_time = (beforeTime) ? responseTime - cur_day_sTime : cur_day_eTime - responseTime; // Remaining operational time on this day from responseTime

                        // Adjust for break times if any
                        int dayStartTime = dayOH.getStartTimeHr() * 60 + dayOH.getStartTimeMn();
                        // Uses the same next-day carry as getBreakOverlapForOnHold: once a break
                        // is pushed past midnight, later breaks follow.
                        boolean nextDay = false;
                        if (!overRideOH) {
                            for (BreakConf breakConf : dayOH.breakDetails) {
                                // Breaks are anchored on responseTime's date going forward, and on
                                // the calendar's date going backward.
                                long breakStartTime = getStartEndTimeInMillis((beforeTime ? cal.getTimeInMillis() : responseTime), breakConf.getBreakStartTimeHr(), breakConf.getBreakStartTimeMn(), 0, timeZone);
                                long breakEndTime = getStartEndTimeInMillis((beforeTime ? cal.getTimeInMillis() : responseTime), breakConf.getBreakEndTimeHr(), breakConf.getBreakEndTimeMn(), 0, timeZone);
                                long breakStartInMinutes = breakConf.getBreakStartTimeHr() * 60 + breakConf.getBreakStartTimeMn();

                                if (nextDay) {
                                    breakStartTime += DAY_IN_MILLIS;
                                    breakEndTime += DAY_IN_MILLIS;
                                } else if (dayOH.isOverflow() && breakConf.isOverflow()) {
                                    breakEndTime += DAY_IN_MILLIS;
                                    nextDay = true;
                                } else if (dayOH.isOverflow() && dayStartTime > breakStartInMinutes) {
                                    breakStartTime += DAY_IN_MILLIS;
                                    breakEndTime += DAY_IN_MILLIS;
                                    nextDay = true;
                                }

                                if (beforeTime) {
                                    // Going backward, a break starting before the window start is
                                    // outside the counted span. A break fully behind responseTime
                                    // is subtracted whole, and a break containing responseTime
                                    // loses only its elapsed part.
                                    if (breakStartTime < cur_day_sTime) {// Break is not considered, it is before start time here. 
                                    } else if (responseTime >= breakEndTime) {
                                        // responseTime lies after break
                                        cur_oper_time = cur_oper_time - breakConf.getBreakTimeInMillis();
                                    } else if (responseTime > breakStartTime && responseTime < breakEndTime) { // responseTime lies within break
                                        cur_oper_time = cur_oper_time - (responseTime - breakStartTime);
                                    }
                                } else {
                                    // Forward example: with responseTime at 11:00 and a break from
                                    // 13:00 to 14:00, a full hour comes off 7 hours, leaving 6. At
                                    // 13:20 the window holds 4h40m, and the break's remaining 40
                                    // minutes are subtracted, leaving 4 hours.
                                    if (responseTime <= breakStartTime) {
                                        // responseTime lies before break
                                        cur_oper_time = cur_oper_time - breakConf.getBreakTimeInMillis();
                                    } else if (responseTime > breakStartTime && responseTime < breakEndTime) {
                                        // responseTime lies within break
                                        cur_oper_time = cur_oper_time - (breakEndTime - responseTime);
                                    }
                                }
                            }
                        }

                        // === ON-HOLD DEDUCTION ===
                        // Subtract overlapping on-hold intervals from the remaining operational time for this day.
                        // This ensures paused time is not counted as available working time.
                        // We also collect details about which intervals were consumed for audit logging.
                        long onHoldDeductionTotal = 0;
                        // Hold deduction runs in forward mode only; backward calculations ignore
                        // on-hold intervals.
                        JSONArray onHoldDayDetails = (canCalculateTimeLog && hasOnHoldIntervals && !beforeTime) ? new JSONArray() : null;
                        if (hasOnHoldIntervals && !beforeTime) {
                            LOGGER.log(Level.FINE, "OnHold day-level deduction: processing intervals from onHoldIndex={0}, responseTime={1}, cur_day_eTime={2}, cur_oper_time={3}",
                                    new Object[]{onHoldIndex, responseTime, cur_day_eTime, cur_oper_time});
                            // Walks the intervals from the current index. Ended intervals are
                            // skipped, an interval starting at or after the window's end stops the
                            // walk, and an interval that spills past the window keeps the index
                            // for the next day.
                            while (onHoldIndex < effectiveOnHoldIntervals.size()) {
                                OnHoldInterval holdInterval = effectiveOnHoldIntervals.get(onHoldIndex);
                                // Skip intervals that already ended before current response time
                                if (holdInterval.getHoldEndTime() <= responseTime) {
                                    LOGGER.log(Level.FINE, "OnHold day-level: skipping past interval at index={0}, holdEndTime={1} <= responseTime={2}",
                                            new Object[]{onHoldIndex, holdInterval.getHoldEndTime(), responseTime});
                                    onHoldIndex++;
                                    continue;
                                }
                                // If interval starts after the end of today's operational window, stop
                                if (holdInterval.getHoldStartTime() >= cur_day_eTime) {
                                    LOGGER.log(Level.FINE, "OnHold day-level: interval at index={0} starts at {1} >= cur_day_eTime={2}, deferring to future day",
                                            new Object[]{onHoldIndex, holdInterval.getHoldStartTime(), cur_day_eTime});
                                    break;
                                }
                                // Example: a window from 11:00 to 18:00 and a hold from 12:00 to
                                // 15:00 give a three-hour overlap. A break from 13:00 to 14:00
                                // inside it is removed below, so two hours are deducted.
                                long overlap = holdInterval.getOverlapDuration(responseTime, cur_day_eTime);
                                if (overlap > 0) {
                                    // Subtract only the non-break portion of the on-hold window.
                                    // Break time within the on-hold window should be excluded since breaks
                                    // are not operational time (we already counted cur_oper_time excluding breaks).
                                    long overlapStart = Math.max(responseTime, holdInterval.getHoldStartTime());
                                    long overlapEnd = Math.min(cur_day_eTime, holdInterval.getHoldEndTime());
                                    if (!overRideOH) {
                                        // Break placement here is anchored on responseTime, the
                                        // same anchor the break loop above used for this day.
                                        long breakTimeInOverlap = getBreakOverlapForOnHold(overlapStart, overlapEnd, dayOH, responseTime, timeZone, dayStartTime, dayOH.isOverflow());
                                        if (breakTimeInOverlap > 0) {
                                            LOGGER.log(Level.FINE, "OnHold day-level: breakTimeInOverlap={0}ms within on-hold window [{1}, {2}], "
                                                            + "adjusting overlap from {3} to {4}",
                                                    new Object[]{breakTimeInOverlap, overlapStart, overlapEnd, overlap, overlap - breakTimeInOverlap});
                                            overlap -= breakTimeInOverlap;
                                        }
                                    }
                                    if (overlap > 0) {
                                        // cur_oper_time and the day's deduction total move
                                        // together; the total is only logged.
                                        cur_oper_time -= overlap;
                                        onHoldDeductionTotal += overlap;
                                        if (canCalculateTimeLog) {
                                            JSONObject holdEntry = new JSONObject();
                                            holdEntry.put("hold_start", holdInterval.getHoldStartTime());
                                            holdEntry.put("hold_end", holdInterval.getHoldEndTime());
                                            holdEntry.put("working_time_deducted", overlap);
                                            onHoldDayDetails.put(holdEntry);
                                        }
                                        LOGGER.log(Level.FINE, "OnHold day-level deduction: interval={0}, working-time overlap={1}ms, remaining cur_oper_time={2}",
                                                new Object[]{holdInterval, overlap, cur_oper_time});
                                    } else {
                                        LOGGER.log(Level.FINE, "OnHold day-level: interval={0}, wall-clock overlap was entirely within break hours, no deduction needed",
                                                new Object[]{holdInterval});
                                    }
                                } else {
                                    LOGGER.log(Level.FINE, "OnHold day-level: interval={0} overlaps window [{1}, {2}] but computed overlap=0, skipping deduction",
                                            new Object[]{holdInterval, responseTime, cur_day_eTime});
                                }
                                // If the hold interval extends beyond today's window, keep onHoldIndex
                                // so it can also affect a future day
                                if (holdInterval.getHoldEndTime() > cur_day_eTime) {
                                    // The interval continues into later days, so the index stays
                                    // on it.
                                    LOGGER.log(Level.FINE, "OnHold day-level: interval at index={0} extends beyond day (holdEndTime={1} > cur_day_eTime={2}), pausing pointer",
                                            new Object[]{onHoldIndex, holdInterval.getHoldEndTime(), cur_day_eTime});
                                    break;
                                }
                                // Hold interval is fully consumed by today — advance pointer
                                LOGGER.log(Level.FINE, "OnHold day-level: interval at index={0} fully consumed (holdEndTime={1} <= cur_day_eTime={2}), advancing pointer",
                                        new Object[]{onHoldIndex, holdInterval.getHoldEndTime(), cur_day_eTime});
                                // The interval lies fully inside today's window, so later days
                                // need not see it.
                                onHoldIndex++;
                            }
                            // Safety floor: if entire working window is on-hold, cur_oper_time goes negative
                            if (cur_oper_time < 0) {
                                LOGGER.log(Level.FINE, "OnHold day-level: cur_oper_time went negative ({0}), flooring to 0 \u2014 entire working window was on-hold", new Object[]{cur_oper_time});
                                // Overlapping holds and breaks can push the value below zero; zero
                                // means no time is available today.
                                cur_oper_time = 0;
                            }
                            LOGGER.log(Level.FINE, "OnHold day-level deduction complete: onHoldIndex={0}, cur_oper_time={1}",
                                    new Object[]{onHoldIndex, cur_oper_time});
                        }

                        // Example: 10 hours remaining and 6 hours available leave 4 hours to carry
                        // into later days.
                        if (deltaTime > cur_oper_time) {
                            // Not enough time in the current working window of this day
                            deltaTime = deltaTime - cur_oper_time; // Reduce the remaining deltaTime
                            if (beforeTime) {
                                // Going backward, the next pass continues from the previous date's
                                // close, moved onto the current date when that day overflows.
                                moveAndSetTimeInCalendar(cal, -1, endTimeHrs, endTimeMins, endTimeSecs);
                                DayOH preDayOhData = getActualDayOH(cal, ohData);
                                if (!overRideOH) {
                                    setTimeInCalendar(cal, preDayOhData.getEndTimeHr(), preDayOhData.getEndTimeMn(), preDayOhData.isFullDay ? 59 : 0);
                                }
                                responseTime = cal.getTimeInMillis();
                                if (!overRideOH && preDayOhData.isOverflow()) {
                                    responseTime = responseTime + DAY_IN_MILLIS;
                                }
                            } else {
                                // When the whole working window of the day is on hold (cur_oper_time == 0),
                                // jump ahead towards the hold end date, counting days from cur_day_eTime.
                                // JSON includes "on_hold_fast_forward_days" and "on_hold_fast_forward_until".
                                if (cur_oper_time == 0 && hasOnHoldIntervals && onHoldIndex < effectiveOnHoldIntervals.size()) {
                                    // Example: a hold ending 5.5 days after the window's end gives
                                    // daysToSkip 5. The calendar advances 4 days, the move below
                                    // adds one more, and the final partial day is handled by the
                                    // normal deduction.
                                    OnHoldInterval currentHold = effectiveOnHoldIntervals.get(onHoldIndex);
                                    long holdEndMs = currentHold.getHoldEndTime();
                                    long daysToSkip = (holdEndMs - cur_day_eTime) / DAY_IN_MILLIS;
                                    if (daysToSkip > 1) {
                                        // Skip ahead but leave at least the last day for normal processing
                                        int skipDays = (int)(daysToSkip - 1);
                                        cal.add(Calendar.DATE, skipDays);
                                        // Skipped days count towards the pass limit.
                                        counterdays += skipDays;
                                        LOGGER.log(Level.FINE, "OnHold fast-forward: skipping {0} days (hold ends at {1}), counterdays now={2}",
                                                new Object[]{skipDays, holdEndMs, counterdays});
                                        if (canCalculateTimeLog) {
                                            currentDay.put("on_hold_fast_forward_days", skipDays);
                                            currentDay.put("on_hold_fast_forward_until", holdEndMs);
                                        }
                                    }
                                }
                                // The calendar is first placed at this day's opening time on the
                                // next date, then moved to the next date's own opening time.
                                moveAndSetTimeInCalendar(cal, 1, startTimeHrs, startTimeMins, 0); // Move to next day's start
                                DayOH nextDayOhData = getActualDayOH(cal, ohData);

                                if (!overRideOH) {
                                    setTimeInCalendar(cal, nextDayOhData.getStartTimeHr(), nextDayOhData.getStartTimeMn(), 0);
                                }
                                responseTime = cal.getTimeInMillis();
                                // Uses the same guard as the after-close case, because with
                                // overflow the next opening can be earlier than this window's end.
                                if (responseTime < cur_day_eTime) { // If moving to next day, responseTime should be at least end time of previous day
                                    responseTime = cur_day_eTime;
                                }
                            }
                            // Hold details are logged only when some time was actually deducted.
                            if (canCalculateTimeLog && onHoldDeductionTotal > 0) {
                                currentDay.put("on_hold_intervals", onHoldDayDetails);
                                currentDay.put("on_hold_deduction", onHoldDeductionTotal);
                            }
                            currentDay.put("Available_hours", convertMillisecondsToTime(cur_oper_time));
                            dayWiseSteps.put(currentDay);
                        } else {
                            // Sufficient time remaining in the current working window of this day
                            // Adjust responseTime to add/subtract remaining deltaTime
                            if (hasOnHoldIntervals && !beforeTime) {
                                // === FINAL-DAY UNIFIED CONVERGENCE WITH BREAK AWARENESS ===
                                // Build a unified list of skip windows (on-hold + break) sorted by start time
                                // and merged, so overlapping breaks and on-hold windows are counted once.
                                LOGGER.log(Level.FINE, "OnHold final-day UNIFIED convergence: responseTime={0}, deltaTime={1}", new Object[]{responseTime, deltaTime});

                                // 1. Build skip windows list: each entry is [start, end] representing
                                //    a non-operational period ({0} = start, {1} = end).
                                List<long[]> skipWindows = new ArrayList<>();

                                // On the final day with holds, breaks and holds are combined into
                                // one sorted, merged list, so time covered by both is skipped
                                // once.
                                if (!overRideOH) {
                                    boolean nextDayBreak = false;
                                    for (BreakConf breakConf : dayOH.breakDetails) {
                                        // Breaks are anchored on responseTime's date, with the
                                        // same next-date placement as the other break loops.
                                        long breakStartTime = getStartEndTimeInMillis(responseTime, breakConf.getBreakStartTimeHr(), breakConf.getBreakStartTimeMn(), 0, timeZone);
                                        long breakEndTime = getStartEndTimeInMillis(responseTime, breakConf.getBreakEndTimeHr(), breakConf.getBreakEndTimeMn(), 0, timeZone);
                                        long breakStartInMinutes = breakConf.getBreakStartTimeHr() * 60 + breakConf.getBreakStartTimeMn();

                                        if (nextDayBreak) {
                                            breakStartTime += DAY_IN_MILLIS;
                                            breakEndTime += DAY_IN_MILLIS;
                                        } else if (dayOH.isOverflow() && breakConf.isOverflow()) {
                                            breakEndTime += DAY_IN_MILLIS;
                                            nextDayBreak = true;
                                        } else if (dayOH.isOverflow() && dayStartTime > breakStartInMinutes) {
                                            breakStartTime += DAY_IN_MILLIS;
                                            breakEndTime += DAY_IN_MILLIS;
                                            nextDayBreak = true;
                                        }

                                        skipWindows.add(new long[]{breakStartTime, breakEndTime});
                                    }
                                }

                                for (int i = 0; i < effectiveOnHoldIntervals.size(); i++) {
                                    OnHoldInterval holdInterval = effectiveOnHoldIntervals.get(i);
                                    // All later holds are included, not just today's, because the
                                    // extended end may reach them.
                                    if (holdInterval.getHoldEndTime() > responseTime) {
                                        skipWindows.add(new long[]{holdInterval.getHoldStartTime(), holdInterval.getHoldEndTime()});
                                    }
                                }

                                skipWindows.sort((a, b) -> Long.compare(a[0], b[0]));
                                // mergeSkipWindows needs the start-time sort done just before.
                                List<long[]> mergedWindows = mergeSkipWindows(skipWindows);

                                LOGGER.log(Level.FINE, "OnHold final-day UNIFIED: {0} skip windows merged into {1} windows",
                                        new Object[]{skipWindows.size(), mergedWindows.size()});

                                // 2. Window-based deltaTime expansion:
                                //    For each merged skip window overlapping [responseTime, expectedEndTime),
                                //    add the not yet counted part of the overlap to deltaTime.
                                //
                                //    Convergence: iterate until no window adds more time.
                                long[] accountedPerWindow = new long[mergedWindows.size()];
                                // The loop repeats until a full pass adds nothing, because each
                                // extension can move the end into further windows.
                                boolean deltaChanged = true;

                                while (deltaChanged) {
                                    deltaChanged = false;
                                    // Example: responseTime 11:00, 3 hours left, a hold from 12:00
                                    // to 12:30 and a break from 13:00 to 14:00. Pass one adds 30
                                    // minutes (end 14:30), then 60 minutes (end 15:30), and pass
                                    // two finds nothing new. The result is 15:30: the spans
                                    // 11:00–12:00, 12:30–13:00 and 14:00–15:30 make 3 hours.
                                    long expectedEndTime = responseTime + deltaTime;

                                    for (int i = 0; i < mergedWindows.size(); i++) {
                                        long[] window = mergedWindows.get(i);
                                        if (window[1] > responseTime) {
                                            // Windows are sorted, so once one starts at or after
                                            // the expected end, no later window can overlap.
                                            if (window[0] >= expectedEndTime) {
                                                break;
                                            }
                                            long windowOverlapStart = Math.max(window[0], responseTime);
                                            long windowOverlapEnd = Math.min(window[1], expectedEndTime);
                                            long skipDuration = windowOverlapEnd - windowOverlapStart;

                                            if (skipDuration > 0) {
                                                long alreadyAccounted = accountedPerWindow[i];
                                                // accountedPerWindow keeps the part of each window
                                                // already added, so a window entered partly on one
                                                // pass adds only its new part on the next pass.
                                                long newPortion = skipDuration - alreadyAccounted;
                                                if (newPortion > 0) {
                                                    deltaTime += newPortion;
                                                    accountedPerWindow[i] = skipDuration;
                                                    deltaChanged = true;

                                                    // The end is updated at once, so later windows in
                                                    // the same pass are tested against the extended end.
                                                    expectedEndTime = responseTime + deltaTime;

                                                    LOGGER.log(Level.FINE, "OnHold final-day UNIFIED: window[{0},{1}] newPortion={2}ms, deltaTime={3}",
                                                            new Object[]{window[0], window[1], newPortion, deltaTime});
                                                }
                                            }
                                        }
                                    }
                                }

                                LOGGER.log(Level.FINE, "OnHold final-day UNIFIED convergence complete: final deltaTime={0}", new Object[]{deltaTime});

                                // Logs only the windows that contributed.
                                if (canCalculateTimeLog) {
                                    long totalSkipAdded = 0;
                                    JSONArray finalDaySkipDetails = new JSONArray();
                                    for (int i = 0; i < mergedWindows.size(); i++) {
                                        if (accountedPerWindow[i] > 0) {
                                            long[] window = mergedWindows.get(i);
                                            JSONObject windowEntry = new JSONObject();
                                            windowEntry.put("skip_window_start", window[0]);
                                            windowEntry.put("skip_window_end", window[1]);
                                            windowEntry.put("time_skipped", convertMillisecondsToTime(accountedPerWindow[i]));
                                            finalDaySkipDetails.put(windowEntry);
                                            totalSkipAdded += accountedPerWindow[i];
                                        }
                                    }
                                    if (totalSkipAdded > 0) {
                                        currentDay.put("on_hold_final_day_skip_windows", finalDaySkipDetails);
                                        currentDay.put("on_hold_final_day_total_skip", convertMillisecondsToTime(totalSkipAdded));
                                    }
                                }


                            } else {
                                // === BREAK-ONLY CONVERGENCE (forward/backward, without on-hold handling) ===
                                nextDay = false;
                                // Without holds, one pass in break order is enough, because
                                // deltaTime is updated inside the loop and each later break is
                                // tested against the extended end.
                                if (!overRideOH) {
                                    for (BreakConf breakConf : dayOH.breakDetails) {
                                        long breakStartTime = getStartEndTimeInMillis((beforeTime ? cal.getTimeInMillis() : responseTime), breakConf.getBreakStartTimeHr(), breakConf.getBreakStartTimeMn(), 0, timeZone);
                                        long breakEndTime = getStartEndTimeInMillis((beforeTime ? cal.getTimeInMillis() : responseTime), breakConf.getBreakEndTimeHr(), breakConf.getBreakEndTimeMn(), 0, timeZone);
                                        long breakStartInMinutes = breakConf.getBreakStartTimeHr() * 60 + breakConf.getBreakStartTimeMn();

                                        if (nextDay) {
                                            breakStartTime += DAY_IN_MILLIS;
                                            breakEndTime += DAY_IN_MILLIS;
                                        } else if (dayOH.isOverflow() && breakConf.isOverflow()) {
                                            breakEndTime += DAY_IN_MILLIS;
                                            nextDay = true;
                                        } else if (dayOH.isOverflow() && dayStartTime > breakStartInMinutes) {
                                            breakStartTime += DAY_IN_MILLIS;
                                            breakEndTime += DAY_IN_MILLIS;
                                            nextDay = true;
                                        }

                                        if (beforeTime) {
                                            // Backward example: responseTime 16:00, 3 hours left
                                            // and a break from 13:00 to 14:00. 16:00 is at or
                                            // after 14:00, and 16:00 − 3h = 13:00 is before 14:00,
                                            // so one hour is added and the result is 12:00.
                                            if (responseTime >= breakEndTime && responseTime - deltaTime < breakEndTime) {
                                                deltaTime = deltaTime + breakConf.getBreakTimeInMillis(); // Adjust deltaTime for subtraction
                                            } else if (responseTime < breakEndTime && responseTime > breakStartTime) {
                                                // When responseTime is inside the break, the part
                                                // between the break start and responseTime is added.
                                                deltaTime = deltaTime + (responseTime - breakStartTime); // Covering part of break
                                            }
                                        } else {
                                            // Forward example: responseTime 11:00, 3 hours left
                                            // and a break from 13:00 to 14:00. 11:00 + 3h = 14:00
                                            // is past 13:00, so the hour is added and the result
                                            // is 15:00. Starting at 13:20, inside the break, adds
                                            // the remaining 40 minutes instead.
                                            if (responseTime <= breakStartTime && responseTime + deltaTime > breakStartTime) {
                                                // responseTime is before break, and delta time will cross into/over break
                                                deltaTime = deltaTime + breakConf.getBreakTimeInMillis(); // Add break time
                                            } else if (responseTime > breakStartTime && responseTime < breakEndTime) {
                                                // responseTime is within break
                                                deltaTime = deltaTime + (breakEndTime - responseTime);
                                            }
                                        }
                                    }
                                }
                            }

                            // Apply the final adjusted deltaTime to responseTime
                            responseTime = (beforeTime) ? responseTime - deltaTime : responseTime + deltaTime;
                            // Only holds starting before the final time are reported as consumed
                            // on this day.
                            if (canCalculateTimeLog && onHoldDayDetails != null && onHoldDayDetails.length() > 0) {
                                JSONArray consumedIntervals = new JSONArray();
                                long consumedDeductionTotal = 0;
                                for (int idx = 0; idx < onHoldDayDetails.length(); idx++) {
                                    JSONObject entry = onHoldDayDetails.optJSONObject(idx);
                                    if (entry != null && entry.optLong("hold_start", Long.MAX_VALUE) < responseTime) {
                                        consumedIntervals.put(entry);
                                        consumedDeductionTotal += entry.optLong("working_time_deducted", 0);
                                    }
                                }
                                if (consumedIntervals.length() > 0) {
                                    currentDay.put("on_hold_intervals", consumedIntervals);
                                    currentDay.put("on_hold_deduction", consumedDeductionTotal);
                                }
                            }
                            currentDay.put("Available_hours", convertMillisecondsToTime(cur_oper_time));
                            dayWiseSteps.put(currentDay);
                            // Ends the loop; responseTime now holds the result.
                            deltaTime = -1l; // Exit the loop as time has been distributed
                        }
                    }
                }

                // Going forward, the calendar follows responseTime, so the next pass reads the
                // date it landed on. Backward passes move the calendar explicitly.
                if (!beforeTime) {
                    cal.setTimeInMillis(responseTime);
                }
                counterdays++;
            } else { // Safety break if calculation takes too many iterations
                // Gives up after maxCounter passes; the time reached so far is returned and the
                // request flag is set to true.
                LOGGER.log(Level.SEVERE, "Unable to find response time -counter crossed 500. DueBy time obtained so far is {0}", new Object[]{dueByTime});
                if(apiRequest != null) {
                    apiRequest.setTransientValue("is_sla_limit_reached", true);
                }
                break;
            }
        }

        // Forward and backward calculations both end with responseTime; the calendar is only
        // logged.
        dueByTime = responseTime; // Final calculated time

        LOGGER.log(Level.FINE, "OperationalHourUtil.findTime() : after final adjustment... " +
                "Calculated Date(final) : " + (new java.util.Date(cal.getTimeInMillis())));
        LOGGER.log(Level.FINE, "OperationalHourUtil.findTime() : final time : " + cal);
        LOGGER.log(Level.FINE, "OperationalHourUtil.findTime() end : " + System.currentTimeMillis() +
                "\nDuration for SLAUtil.addTime() : " + (System.currentTimeMillis() - methodStartTime));

        // The log receives the day-by-day steps, the site and the zone used, every on-hold
        // interval, and the current version IDs of the special definitions in OHConf.
        if (canCalculateTimeLog) {
            dueByTimeLog.put("day_wise_calculations", dayWiseSteps); // Log day-by-day calculations
            dueByTimeLog.put("site_details", new JSONObject()
                    .put("id", siteId != null ? siteId : -1L)
                    .put("time_zone", appliedTimeZone.getID()));

            // Log on-hold intervals used
            if (hasOnHoldIntervals) {
                JSONArray onHoldSummary = new JSONArray();
                for (OnHoldInterval interval : effectiveOnHoldIntervals) {
                    JSONObject intervalObj = new JSONObject();
                    intervalObj.put("hold_start", interval.getHoldStartTime());
                    intervalObj.put("hold_end", interval.getHoldEndTime());
                    intervalObj.put("duration", convertMillisecondsToTime(interval.getHoldEndTime() - interval.getHoldStartTime()));
                    onHoldSummary.put(intervalObj);
                }
                dueByTimeLog.put("on_hold_intervals", onHoldSummary);
            }

            JSONArray specialOHVersionID = new JSONArray();
            if (!ohData.getSpecialOH().isEmpty()) {
                SelectQuery sql = new SelectQueryImpl(Table.getTable("OperationalHourVersions"));
                sql.addSelectColumn(Column.getColumn("OperationalHourVersions", "OPERATIONALHOURSDEFID"));
                sql.addSelectColumn(Column.getColumn("OperationalHourVersions", "IS_CURRENT_VERSION"));
                sql.addSelectColumn(Column.getColumn("OperationalHourVersions", "VERSIONID"));

                // One query covers all special IDs, narrowed to their current version rows.
                Criteria sohCriteria = new Criteria(Column.getColumn("OperationalHourVersions", "OPERATIONALHOURSDEFID"), ohData.getSpecialOH().stream().map(OperationalHour::getOhID).toArray(), 8);
                Criteria currentVerionsCriteria = new Criteria(Column.getColumn("OperationalHourVersions", "IS_CURRENT_VERSION"), true, 0);
                sql.setCriteria(sohCriteria.and(currentVerionsCriteria));

                DataObject associationDO = DataAccessUtil.getInstance().get(sql);
                // Nothing is added when no special has a version row; the key is still written,
                // with an empty array.
                if (associationDO.containsTable("OperationalHourVersions")) {
                    Iterator itr = associationDO.getRows("OperationalHourVersions");
                    while (itr.hasNext()) {
                        Row row = (Row) itr.next();
                        Long versionId = row.getLong("VERSIONID");
                        specialOHVersionID.put(versionId);
                    }
                }
            }
            dueByTimeLog.put("special_operational_hour_versionIds", specialOHVersionID);
        }

        return dueByTime;
    }

	private void moveAndSetTimeInCalendar( Calendar calendar, int noDaysToMove, int timeHrs, int timeMin, int timeSec )
	{
		// The date arithmetic rolls over months and years as Calendar.add does.
		calendar.add( calendar.DATE , noDaysToMove );		//Move the Cal by the given number of days
		setTimeInCalendar( calendar , timeHrs, timeMin , timeSec );
	}

	/**
	 * Only the time fields change; the date stays the same.
	 */
	private void setTimeInCalendar( Calendar calendar, int timeHrs, int timeMin, int timeSec )
	{
		calendar.set( calendar.HOUR_OF_DAY 	,	timeHrs	);		//Set given time to cal
		calendar.set( calendar.MINUTE 		, 	timeMin	);
		calendar.set( calendar.SECOND 		,	timeSec	);
		// 23:59:59 gets .999, so an end-of-day bound sits 1 ms before midnight; any other time
		// gets .000.
		if(timeHrs == 23 && timeMin == 59 && timeSec == 59) {
			calendar.set( calendar.MILLISECOND 	, 999 );
		}
		else {
			calendar.set( calendar.MILLISECOND 	,	0	);
		}
	}

	/**
	 * This method returns whether the given calendar given day is working or not
	 * @throws Exception 
	 */
	public boolean checkIsWorking(	OperationalHour oh, Calendar dateToCheck, DataObject holidayDO,  Long siteId, boolean overrideHolidays ) throws Exception
	{
		// Weekends are not overridden on this path.
		return checkIsWorking(oh, dateToCheck, holidayDO,  siteId, overrideHolidays, false);
	}

	public boolean checkIsWorking(	OperationalHour oh, Calendar dateToCheck, DataObject holidayDO,  Long siteId, boolean overrideHolidays,boolean overrideWeekends ) throws Exception
	{
		// A null holiday object is loaded for the site, so callers can skip passing one.
		if ( holidayDO == null)
		{
			holidayDO = ServiceDeskUtil.getInstance().getHolidayDO( siteId );
		}
		
		return isCurrentDayWorkingDay( dateToCheck , holidayDO, oh, overrideHolidays,overrideWeekends );
	}

	/**
	 * Returns the same date as calTime in zone tz, with the time replaced. Example: calTime at
	 * 03:00 with 22:00 requested gives 22:00 on that date, which is later than calTime; callers
	 * add a day themselves for overflow. A null zone means the JVM default.
	 */
	public long getStartEndTimeInMillis( long calTime , int timeHrs, int timeMin, int timeSec, TimeZone tz) throws Exception	////Returns time in Millis with given time
	{
		Calendar cal = null;
		if (tz != null)
		{
			cal = (GregorianCalendar) Calendar.getInstance(tz,Locale.US);
		}
		else
		{
			cal = (GregorianCalendar) Calendar.getInstance(Locale.US);
		}
		
		cal.setTimeInMillis( calTime );				//Setting the param time in cal object
		
		cal.set( cal.HOUR_OF_DAY 	,	timeHrs	);		//Set given time to cal
		cal.set( cal.MINUTE 		, 	timeMin	);
		cal.set( cal.SECOND 		,	timeSec	);
		if(timeHrs == 23 && timeMin == 59 && timeSec == 59) {
			cal.set( cal.MILLISECOND 	, 999 );
		}
		else {
			cal.set( cal.MILLISECOND 	,	0	);
		}
		
		long timeInMillis = cal.getTimeInMillis();	//We get the equivalent time in Long
		
		return timeInMillis;	
	}

	/**
	 * Unlike the instance variant, this changes the calendar passed in and leaves it at the
	 * requested time.
	 */
	public static long getStartEndTimeInMillis( Calendar cal , int timeHrs, int timeMin, int timeSec)	////Returns time in Millis with given time
	{		
		cal.set( cal.HOUR_OF_DAY 	,	timeHrs	);		//Set given time to cal
		cal.set( cal.MINUTE 		, 	timeMin	);
		cal.set( cal.SECOND 		,	timeSec	);
		if(timeHrs == 23 && timeMin == 59 && timeSec == 59) {
			cal.set( cal.MILLISECOND 	, 999 );
		}
		else {
			cal.set( cal.MILLISECOND 	,	0	);
		}
		
		return cal.getTimeInMillis();	
	}

	/**
	 * Passes no on-hold log array.
	 */
	public long getWorkingHoursDeltaTime( long startTime, long endTime, Long siteId, Long groupID, boolean overrideOH , boolean overrideWeekends, boolean overrideHoliday, OHConf ohData ) throws Exception {
		return this.getWorkingHoursDeltaTime(startTime, endTime, siteId, groupID, overrideOH, overrideWeekends, overrideHoliday, ohData,null);
    }

    /**
     * Splits the range at special-definition boundaries and sums the working time of each segment,
     * computed with the definition in force there. Example: a range from one Monday to the next,
     * with a special covering Wednesday to Friday. Segment one runs from the start to the
     * special's Wednesday opening using the base, segment two runs to the special's Friday close
     * using the special, and segment three runs to the end using the base. Without specials, the
     * whole range uses the base.
     */
    public long getWorkingHoursDeltaTime( long startTime, long endTime, Long siteId, Long groupID, boolean overrideOH , boolean overrideWeekends, boolean overrideHoliday, OHConf ohDataParam, JSONArray onHoldCalculation) throws Exception {
		LOGGER.log(Level.FINE, "Inside getWorkingHoursDeltaTime - startTime : {0} endTime : {1} site : {2} group : {3}", new Object[]{startTime, endTime, siteId, groupID});

		OHConf ohData = ohDataParam;
		if (ohData == null)
			ohData = getAllOperationalHourData(siteId, groupID);

		// Filled only when a log array is supplied; the times are formatted in the JVM default
		// zone.
		JSONObject onHoldObject = new JSONObject();
		if (onHoldCalculation != null) {
			onHoldObject.put("start_time", this.convertEpochToDateTime(startTime));
			onHoldObject.put("end_time", this.convertEpochToDateTime(endTime));
        }

        if (ohData.getSpecialOH()!=null && !ohData.getSpecialOH().isEmpty()){
			long diff = 0;
			
			TimeZone timeZone = ServiceDeskUtil.getInstance().getTimeZone(siteId);
			Calendar calendar = DateTime.getCalendarInstance(timeZone);
			calendar.setTimeInMillis(startTime);
			LocalDate curDate = LocalDate.of(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH) + 1, calendar.get(Calendar.DATE));
			// checkStartPrev tells the segment calculation whether to look at the previous day's
			// overflow; processed records that a special segment has already been counted.
			Boolean checkStartPrev = false, processed = false;
			int index = 0;
			long startTimeinner = startTime, endTimeInner = 0;
			// Each pass ends one segment and moves the inner start to its end, so the loop ends
			// once a segment reaches endTime.
			while(startTimeinner < endTime) {
				OperationalHour siteOH = null;
				endTimeInner = 0;

                if(index < ohData.getSpecialOH().size()) {

                    siteOH = ohData.getSpecialOH().get(index);
                    LocalDate startDate = siteOH.getStartDate();

					LocalDate endDate = siteOH.getEndDate();


					HashMap<String, LocalDate> modifiedDates = new HashMap<>();
					// Recurring ranges are tested in curDate's year, and the projected bounds are
					// used for the segment's end.
					boolean isDateInRange = checkGivenDateIsInRange(startDate, endDate, curDate, siteOH.getIsRecurring(), modifiedDates);
					if (modifiedDates != null && modifiedDates.containsKey("start_date") && modifiedDates.containsKey("end_date")) {
						startDate = modifiedDates.get("start_date");
						endDate = modifiedDates.get("end_date");
					}
					if(isDateInRange) {
						// The segment ends at the close of the special's last day, which falls on
						// the next date when that day overflows.
						calendar.set(endDate.getYear(), endDate.getMonthValue()-1, endDate.getDayOfMonth());
						DayOH endDay = getActualDayOH(calendar, siteOH);
						endTimeInner = getStartEndTimeInMillis(calendar, endDay.getEndTimeHr(), endDay.getEndTimeMn(), endDay.getIsFullDay() ? 59 : 0);
						if(endDay.isOverflow()) {
							endTimeInner += 24 * 60 * 60 * 1000;
						}
						else if(!endDay.getIsFullDay()) {
							endTimeInner = DateTime.getDayEndTime(endTimeInner, timeZone);
						}
						// curDate moves past the range, so the next pass starts beyond this
						// special.
						index++;
						curDate = endDate.plusDays(1);
						checkStartPrev = true;
						processed = true;
					}
					else {
						if(curDate.compareTo(startDate) < 0) {
							// curDate is before this special, so the segment runs on the base up
							// to the special's opening on its first date.
							calendar.set(startDate.getYear(), startDate.getMonthValue()-1, startDate.getDayOfMonth());
							DayOH startDay = getActualDayOH(calendar, siteOH);
							endTimeInner = getStartEndTimeInMillis(calendar, startDay.getStartTimeHr(), startDay.getStartTimeMn(), startDay.getIsFullDay() ? 59 : 0);
							// Set to the day after the start, so the next pass finds curDate
							// inside the range and produces the special's segment.
							curDate = startDate.plusDays(1);
							siteOH = ohData.getBaseOperationalHours();
							// The base segment checks the previous day only if no special segment
							// has been counted before it.
							checkStartPrev = !processed;
						}
						else {
							// The range is already past, so the next special is tried with the
							// same curDate.
							index++;
							continue;
						}
					}
				}
				else {
					// After the last special, the base covers the rest of the range.
					siteOH = ohData.getBaseOperationalHours();
					checkStartPrev = !processed;
					endTimeInner = endTime;
				}
				// A segment end beyond the overall end is clamped, so the last segment stops at
				// endTime.
				if(endTimeInner > endTime)
					  endTimeInner = endTime;
				// Each segment is computed with its own definition but the same OHConf, so
				// per-date lookups inside still resolve specials by date.
				diff += getWorkingHoursDeltaTime(startTimeinner, endTimeInner, siteId, groupID, checkStartPrev, overrideOH , overrideWeekends, overrideHoliday,  siteOH, ohData);
				startTimeinner = endTimeInner;

			}
			if (onHoldCalculation != null) {
				onHoldObject.put("operational_hours",this.convertMillisecondsToTime(diff));
				onHoldCalculation.put(onHoldObject);
            }
			return diff;
		}

		// Passes checkStartPreviousDay as true, so a start inside the previous day's overflow
		// window is counted.
		long diff = getWorkingHoursDeltaTime(startTime, endTime, siteId, groupID, true, overrideOH , overrideWeekends, overrideHoliday,  ohData.getBaseOperationalHours(), ohData);
		if (onHoldCalculation != null) {
			onHoldObject.put("operational_hours",this.convertMillisecondsToTime(diff));
			onHoldCalculation.put(onHoldObject);
		}

		return diff;
    }

    /**
     * Counts the working time between two instants. The span is widened to whole windows, from the
     * created day's opening to the completed day's close, and every date in it contributes its
     * work time, counted as full weeks plus leftover days. Then the part of the first day before
     * createdTime and the part of the last day after completedTime are removed, with breaks
     * handled, and holiday time is subtracted. Negative results clamp to 0.
     */
    private long getWorkingHoursDeltaTime(long createdTime, long completedTime, Long siteId, Long groupID, Boolean checkStartPreviousDay, boolean overrideOH, boolean overrideWeekends, boolean overrideHolidays, OperationalHour appliedOH, OHConf ohData) throws Exception {
        LOGGER.log(Level.INFO, "in getNewWorkingTimeDifference >>> completedTime : {0}| createdTime : {1}| site : {2} ", new Object[]{new java.util.Date(completedTime), new java.util.Date(createdTime), siteId});
        long diff = 0;
        boolean createdTimePrevDay = false, completedTimePrevDay = false;
        // Equal or reversed instants give 0.
        if (completedTime > createdTime) {

            // With every override set, working time is plain elapsed time.
            if (overrideOH && overrideWeekends && overrideHolidays) {
                LOGGER.log(Level.FINE, "All overriding rules are enabled. Hence it will be calendar subtract");
                diff = completedTime - createdTime;
            } else {

                //Calendar weekday numbering starts from Sunday
                TimeZone timeZone = ServiceDeskUtil.getInstance().getTimeZone(siteId);
                Calendar cal = DateTime.getCalendarInstance(timeZone);
                cal.setTimeInMillis(createdTime);
                int weekDay = cal.get(Calendar.DAY_OF_WEEK);
                // Takes the regular day for the weekday in the applied definition; exception rules
                // are not used for this opening time.
                DayOH day = appliedOH.getDayData(weekDay);
                long createdDayStartTime = 0, createdDayStartHours = 0;

                if (!overrideOH && checkStartPreviousDay) {
                    //Need to check for overflow here
                    cal.add(Calendar.DATE, -1);
                    // Example: with a previous day from 22:00 to 06:00 and createdTime at 03:00,
                    // the previous day's end on the created date is 06:00, so the span starts at
                    // 22:00 on the previous date and createdTimePrevDay is set.
                    DayOH prevDay = getActualDayOH(cal, ohData);
                    if (prevDay.isOverflow()) { //If prev day is overflow day, check if createdTime falls within its time
                        long prevDayEndTime = getStartEndTimeInMillis(createdTime, prevDay.getEndTimeHr(), prevDay.getEndTimeMn(), 0, timeZone);
                        if (prevDayEndTime > createdTime) { //Yes, createdTime falls within previous day end time
                            LOGGER.log(Level.FINE, "Overflow case : Created time falls within previous day end time");
                            createdDayStartTime = getStartEndTimeInMillis(createdTime, prevDay.getStartTimeHr(), prevDay.getStartTimeMn(), 0, timeZone);
                            createdDayStartTime -= 86400000L;
                            createdDayStartHours = (prevDay.getStartTimeHr() * 60 * 60 * 1000) + (prevDay.getStartTimeMn() * 60 * 1000);
                            createdTimePrevDay = true;
                        }
                    }
                }
                // 0 means the overflow case did not apply, so the day's own opening is used, or
                // midnight when hours are overridden.
                if (createdDayStartTime == 0) {
                    createdDayStartTime = getStartEndTimeInMillis(createdTime, (overrideOH ? 0 : day.getStartTimeHr()), (overrideOH ? 0 : day.getStartTimeMn()), 0, timeZone);
                    createdDayStartHours = (day.getStartTimeHr() * 60 * 60 * 1000) + (day.getStartTimeMn() * 60 * 1000);
                }

                //Find date difference between completedTime and createdTime
                cal.setTimeInMillis(completedTime);
                weekDay = cal.get(Calendar.DAY_OF_WEEK);
                day = appliedOH.getDayData(weekDay);
                long completedDayEndTime = 0, completedDayEndHours = 0;
                if (!overrideOH) {
                    //Need to check for overflow here
                    cal.add(Calendar.DATE, -1);
                    DayOH prevDay = getActualDayOH(cal, ohData);
                    if (prevDay.isOverflow()) { //If prev day is overflow day, check if completedTime falls within its time
                        long prevDayEndTime = getStartEndTimeInMillis(completedTime, prevDay.getEndTimeHr(), prevDay.getEndTimeMn(), 0, timeZone);
                        // A completedTime exactly at the overflow close still belongs to the
                        // previous day's window here, while the created-side test above needs a
                        // strictly later close.
                        if (prevDayEndTime >= completedTime) { //Yes, completedTime falls within previous day end time
                            LOGGER.log(Level.FINE, "Overflow case : Completed time falls within previous day end time");
                            completedDayEndTime = prevDayEndTime;
                            completedDayEndHours = (prevDay.getEndTimeHr() * 60 * 60 * 1000) + (prevDay.getEndTimeMn() * 60 * 1000);
                            completedTimePrevDay = true;
                            // The work and break amounts for the completed side then come from the
                            // overflowing day.
                            day = prevDay; //To find work or break time later
                        }
                    }
                }
                if (completedDayEndTime == 0) {
                    completedDayEndTime = getStartEndTimeInMillis(completedTime, (overrideOH ? 23 : day.getEndTimeHr()), (overrideOH ? 59 : day.getEndTimeMn()), ((overrideOH || day.getIsFullDay()) ? 59 : 0), timeZone);
                    // The close of a day that runs past midnight lies on the next date.
                    if (day.isOverflow() && !overrideOH) {
                        completedDayEndTime = completedDayEndTime + 86400000L; //Need to add currentday millis if overflow
                    }
                    completedDayEndHours = (day.getEndTimeHr() * 60 * 60 * 1000) + (day.getEndTimeMn() * 60 * 1000);
                }

                // Example: a created-day window opening on Monday at 09:00 and a completed day
                // closing on Wednesday at 18:00 are 2 days 9 hours apart. Dividing by a day
                // truncates to 2, and adding 1 gives 3 days, Monday to Wednesday.
                long diffInDays = (completedDayEndTime - createdDayStartTime) / 86400000L + 1;
                long weeks = diffInDays / 7L;
                int balDays = (int) (diffInDays % 7L);

                LOGGER.log(Level.FINE, "Key factors : diffInDays : {0} , weeks : {1} , balDays : {2}", new Object[]{diffInDays, weeks, balDays});
                // Example: a created day opening at 14:00 and a completed day closing at 12:30 two
                // days later are 1 day 22.5 hours apart, giving 1 + 1 = 2 although three dates are
                // involved, so one day is added.
                if (!overrideOH && (!day.isOverflow()) && (completedDayEndHours < createdDayStartHours)) {
                    //When next day has less timing that the current day and if check out day is non-overflow
                    //Example 09.00-12.30 and 09.00-17.00
                    balDays++;
                }
                // Example: a created day opening at 01:00 and a completed day from 22:00 to 03:00,
                // whose close lies 3 days 2 hours after that opening, give 3 + 1 = 4. That counts
                // the extra date, so one day is removed.
                if (!overrideOH && day.isOverflow() && (completedDayEndHours > createdDayStartHours)) {
                    //When next day has more timing that the current day and if check out day is overflow
                    //Example 17.00-03.00 and 17:00-19:00
                    balDays--;
                }

                boolean useInMemoryHolidays = ohData != null && ohData.hasHolidays(); //Holidays held in the OH configuration are used instead of the holiday DO
                long holidayTimeInMillis = 0;

                DataObject holidayDO = null;
                if (!overrideHolidays) {
                    if (useInMemoryHolidays) {
                        Calendar startCal = DateTime.getCalendarInstance(timeZone);
                        Calendar endCal = DateTime.getCalendarInstance(timeZone);
                        startCal.setTimeInMillis(createdDayStartTime);
                        endCal.setTimeInMillis(completedDayEndTime);

                        // Holidays are stored as midnight GMT of their date, so the window is
                        // rebuilt in GMT from the local year, month and day of both ends, and
                        // widened to cover the whole end date.
                        Calendar holidayWindowCal = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
                        holidayWindowCal.set(startCal.get(Calendar.YEAR), startCal.get(Calendar.MONTH), startCal.get(Calendar.DAY_OF_MONTH), 0, 0, 0);
                        holidayWindowCal.set(Calendar.MILLISECOND, 0);
                        long holidayWindowStart = holidayWindowCal.getTimeInMillis();
                        holidayWindowCal.set(endCal.get(Calendar.YEAR), endCal.get(Calendar.MONTH), endCal.get(Calendar.DAY_OF_MONTH), 23, 59, 59);
                        holidayWindowCal.set(Calendar.MILLISECOND, 999);
                        long holidayWindowEnd = holidayWindowCal.getTimeInMillis();

                        Calendar holidayCal = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
                        for (Long holiday : ohData.getHolidays()) {
                            if (holiday < holidayWindowStart || holiday > holidayWindowEnd) {
                                continue;
                            }
                            holidayCal.setTimeInMillis(holiday);
                            // Reads the weekday of the holiday's own date in GMT, matching how the
                            // value is stored.
                            int dayOfWeek = holidayCal.get(Calendar.DAY_OF_WEEK);
                            // A holiday on a non-working day is skipped, since that day adds no
                            // work time in the week count anyway.
                            if (appliedOH.getWeekEnds().contains(dayOfWeek) && !overrideWeekends) {
                                continue;
                            }
                            // The day's actual work time is removed; with overridden hours or
                            // weekends, a whole day of 86,400,000 ms is removed instead.
                            if (!overrideOH && !overrideWeekends) {
                                holidayTimeInMillis += getActualDayOH(holidayCal, ohData).getWorkTimeInMillis();
                            } else {
                                holidayTimeInMillis += 86400000L;
                            }
                        }

                        LOGGER.log(Level.FINE, "Total in-memory holiday time in millis : {0}", new Object[]{holidayTimeInMillis});
                    } else {
                        Calendar startCal = DateTime.getCalendarInstance(timeZone);
                        Calendar endCal = DateTime.getCalendarInstance(timeZone);
                        startCal.setTimeInMillis(createdDayStartTime);
                        endCal.setTimeInMillis(completedDayEndTime);

                        DataObject baseHolidayDO = ServiceDeskUtil.getInstance().getHolidayDO(siteId);
                        if (baseHolidayDO.containsTable("HolidayDefinition")) {
                            // The site's holidays are narrowed to the span's dates, and the same
                            // per-holiday rules as in the in-memory branch apply.
                            holidayDO = getHolidaysBetweenDate(siteId, groupID, startCal, endCal, baseHolidayDO);
                            if (holidayDO != null && holidayDO.containsTable("HolidayDefinition")) {
                                LOGGER.log(Level.FINE, "Holiday DO within date range for diff calculation is {0}", new Object[]{holidayDO});
                                Iterator<Row> iter = holidayDO.getRows("HolidayDefinition");
                                Calendar holidayCal = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
                                while (iter.hasNext()) {
                                    Row r = iter.next();
                                    Long holidayDateInMillis = (Long) r.get("HOLIDAY_DATE");
                                    holidayCal.setTimeInMillis(holidayDateInMillis);
                                    int dayOfWeek = holidayCal.get(Calendar.DAY_OF_WEEK);
                                    if (appliedOH.getWeekEnds().contains(dayOfWeek) && !overrideWeekends) {
                                        continue;
                                    }
                                    if (!overrideOH && !overrideWeekends) {
                                        holidayTimeInMillis += getActualDayOH(holidayCal, ohData).getWorkTimeInMillis();
                                    } else {
                                        holidayTimeInMillis += 86400000L;
                                    }
                                }

                                LOGGER.log(Level.FINE, "Total holiday time in millis : {0}", new Object[]{holidayTimeInMillis});
                            }
                        }
                    }
                }

                // Index 0 is Sunday, matching Calendar.DAY_OF_WEEK − 1. Each weekday starts with
                // the number of full weeks.
                long wk_count[] = {weeks, weeks, weeks, weeks, weeks, weeks, weeks}; //Setting to weeks initially because weekday order is SUN,MON,TUE...

                cal.setTimeInMillis(createdDayStartTime); //Setting calendar to check in date
                // Leftover days are handed out from the created date onward. Example: 1 full week
                // and 3 leftover days starting on a Thursday give Thursday, Friday and Saturday a
                // count of 2, and the other weekdays 1.
                for (int i = 0; i < balDays; i++) { //balDays holds the extra days
                    wk_count[cal.get(Calendar.DAY_OF_WEEK) - 1]++; //Checking for week day numbering. Also notice -1 for this 0-based array
                    cal.add(Calendar.DATE, 1); // Add a day and keep looping
                }

                LOGGER.log(Level.FINE, "Final week count array object after within time frame : {0}", new Object[]{Arrays.toString(wk_count)});
                // Visits the seven dates starting at the created date, and for each one walks its
                // weekday's count in 7-day steps, so every date in the span is looked up
                // individually.
                for (int i = 1; i < 8; i++) {
                    cal.setTimeInMillis(createdDayStartTime); //Reset for each weekday, else the weeks added for the previous weekday would carry over
                    if (i > 1) {
                        cal.add(Calendar.DATE, i - 1);
                    }
                    int dayOfWeek = cal.get(Calendar.DAY_OF_WEEK);
                    for (long j = wk_count[dayOfWeek - 1]; j > 0; j--) { //Checking for week day numbering. Also notice -1 for this 0-based array
                        // Each date is looked up through OHConf, so exception rules and specials
                        // apply by date; this can choose a different definition than appliedOH.
                        DayOH dayOH = getActualDayOH(cal, ohData);
                        long workTimePerDay = ((overrideOH || overrideWeekends) ? 86400000L : dayOH.getWorkTimeInMillis());
                        // Non-working days add nothing unless weekends are overridden, in which
                        // case each date adds a full day.
                        if (dayOH.getIsWorking() || overrideWeekends) {
                            diff = diff + workTimePerDay;
                        }
                        cal.add(Calendar.DATE, 7);
                    }
                }

                LOGGER.log(Level.FINE, "Diff time after complete week calculation : {0}", new Object[]{diff});

                ///////////////////////////////////////// Checking for checkIn ///////////////////////////////////////////////////////////
                boolean isWorkingDay = false;

                // The created side is anchored on the date its window belongs to, which is the
                // previous date in the overflow case.
                cal.setTimeInMillis(createdTime - (createdTimePrevDay ? 86400000L : 0)); //Setting calendar to check in date
                day = getActualDayOH(cal, ohData);
                createdDayStartTime = getStartEndTimeInMillis(createdTime - (createdTimePrevDay ? 86400000L : 0), (overrideOH ? 0 : day.getStartTimeHr()), (overrideOH ? 0 : day.getStartTimeMn()), 0, timeZone);
                // A createdTime at or before the opening leaves the first day fully counted.
                if (createdTime > createdDayStartTime) {
                    //To handle only for check-in date

                    cal.setTimeInMillis(createdDayStartTime); //To consider Operation Hours effective from for created day not the createdTime
                    isWorkingDay = true;

                    //Check if createdTime falls in weekend and/or Holidays
                    //Skipped only when both OverrideHolidays and OverrideWeekends flags are set
                    if (!overrideHolidays || !overrideWeekends) {
                        // With overflow, the definition is looked up for the previous date;
                        // otherwise the segment's definition is used.
                        OperationalHour createdDayOH = (createdTimePrevDay ? ohData.getActualOperationalHour(cal) : appliedOH); //To work with right OH in case of overflow. ActualDayOH is used for overflow day
                        if (useInMemoryHolidays) {
                            isWorkingDay = isCurrentDayWorkingDay(cal, ohData.getHolidays(), createdDayOH, overrideHolidays, overrideWeekends);
                        } else {
                            isWorkingDay = isCurrentDayWorkingDay(cal, holidayDO, createdDayOH, overrideHolidays, overrideWeekends);
                        }
                    }

                    if (isWorkingDay) {
                        // With overridden hours or weekends, a day counts as 86,400,000 ms and has
                        // no breaks.
                        long workTimePerDay = ((overrideOH || overrideWeekends) ? 86400000L : day.getWorkTimeInMillis());
                        long breakTimePerDay = ((overrideOH || overrideWeekends) ? 0 : day.getBreakTimeInMillis());
                        // If createdTime is at or past the opening plus work plus break time, the
                        // whole window has passed and the whole day is removed. Example: 09:00 +
                        // 8h + 1h = 18:00.
                        if (createdTime >= (createdDayStartTime + workTimePerDay + breakTimePerDay)) {
                            //As it is check-in date, days worktime should be discounted here. Even if createdTime falls after working time of check-in date.
                            diff = diff - workTimePerDay;
                        } else {
                            //To discount break time
                            if (!overrideOH) {
                                boolean nextDay = false;
                                int dayStartTime = day.getStartTimeHr() * 60 + day.getStartTimeMn(); //Convert to min

                                // The subtraction below takes the wall-clock time from opening to
                                // createdTime, breaks included, so breaks already past are added
                                // back. Example: a createdTime of 15:00 removes 6 hours, and the
                                // past break from 13:00 to 14:00 adds one back, a net 5 hours,
                                // which is the work done from 09:00 to 15:00.
                                for (BreakConf breakConf : day.breakDetails) {
                                    long createdDayBreakStartTime = getStartEndTimeInMillis(createdTime - (createdTimePrevDay ? 86400000L : 0), breakConf.getBreakStartTimeHr(), breakConf.getBreakStartTimeMn(), 0, timeZone);
                                    long createdDayBreakEndTime = getStartEndTimeInMillis(createdTime - (createdTimePrevDay ? 86400000L : 0), breakConf.getBreakEndTimeHr(), breakConf.getBreakEndTimeMn(), 0, timeZone);
                                    long breakStartInMinutes = breakConf.getBreakStartTimeHr() * 60 + breakConf.getBreakStartTimeMn(); //Convert to min
                                    if (nextDay) {
                                        createdDayBreakStartTime = createdDayBreakStartTime + 86400000L;
                                        createdDayBreakEndTime = createdDayBreakEndTime + 86400000L;
                                    } else if (day.isOverflow() && breakConf.isOverflow()) {
                                        createdDayBreakEndTime = createdDayBreakEndTime + 86400000L;
                                        nextDay = true;
                                    } else if (day.isOverflow() && (dayStartTime > breakStartInMinutes)) {
                                        //Overflow day but not breakConf, means start = 17.20 and break 00.30-01.30
                                        createdDayBreakStartTime = createdDayBreakStartTime + 86400000L;
                                        createdDayBreakEndTime = createdDayBreakEndTime + 86400000L;
                                        nextDay = true;
                                    }
                                    if (createdTime >= createdDayBreakEndTime) {
                                        diff = diff + breakConf.getBreakTimeInMillis();
                                    } else if ((createdTime > createdDayBreakStartTime) && (createdTime < createdDayBreakEndTime)) {
                                        diff = diff + (createdTime - createdDayBreakStartTime);
                                    }
                                }
                            }

                            // Removes the time from opening to createdTime; with the breaks added
                            // back above, only the work after createdTime remains.
                            diff = diff - (createdTime - createdDayStartTime); //To discount workingtime from work starttime to createdTime
                        }
                    }
                }
                LOGGER.log(Level.FINE, "Diff after final adjustments with created time : {0}", new Object[]{diff});

                /////////////////////////////////////////// Checking for completedTime ////////////////////////////////////////////////
                cal.setTimeInMillis(completedTime - (completedTimePrevDay ? 86400000L : 0)); //Setting calendar to completed date
                // The completed side reads the actual day for its date, including exception rules.
                day = getActualDayOH(cal, ohData);
                completedDayEndTime = getStartEndTimeInMillis(completedTime - (completedTimePrevDay ? 86400000L : 0), (overrideOH ? 23 : day.getEndTimeHr()), (overrideOH ? 59 : day.getEndTimeMn()), ((overrideOH || day.getIsFullDay()) ? 59 : 0), timeZone);
                if (day.isOverflow() && !overrideOH) {
                    completedDayEndTime = completedDayEndTime + 86400000L; //Need to add currentday millis if overflow
                }
                // A completedTime at or after the close leaves the last day fully counted.
                if (completedTime < completedDayEndTime) {
                    //To handle only for completedTime date
                    isWorkingDay = true;
                    //Check if completedTime falls in weekend and/or Holidays
                    //Skipped when the OverrideOH flag is set
                    if (!overrideOH) {
                        // The overflow day's extra date is taken off so the working-day check runs
                        // on the date the window belongs to, then put back.
                        if (day.isOverflow()) {
                            completedDayEndTime = completedDayEndTime - 86400000L; //Reset this value to check for working day
                        }
                        cal.setTimeInMillis(completedDayEndTime); //To consider Operation Hours effective from for completed day not the completedTime
                        OperationalHour completedDayOH = (completedTimePrevDay ? ohData.getActualOperationalHour(cal) : appliedOH); //To work with right OH in case of overflow. ActualDayOH is used for overflow day
                        if (useInMemoryHolidays) {
                            isWorkingDay = isCurrentDayWorkingDay(cal, ohData.getHolidays(), completedDayOH, overrideHolidays, overrideWeekends);
                        } else {
                            isWorkingDay = isCurrentDayWorkingDay(cal, holidayDO, completedDayOH, overrideHolidays, overrideWeekends);
                        }
                        if (day.isOverflow()) {
                            completedDayEndTime = completedDayEndTime + 86400000L; //Need to add currentday millis if overflow
                        }
                    }
                    if (isWorkingDay) {
                        long workTimePerDay = ((overrideOH || overrideWeekends) ? 86400000L : day.getWorkTimeInMillis());
                        long breakTimePerDay = ((overrideOH || overrideWeekends) ? 0 : day.getBreakTimeInMillis());
                        // If completedTime is at or before the window's first working moment (the
                        // close minus work minus break time), the whole day is removed. Example:
                        // 18:00 − 8h − 1h = 09:00.
                        if (completedTime <= (completedDayEndTime - workTimePerDay - breakTimePerDay)) { //If checkOut is before workTime or before break time discount it
                            //As it is the completed date, days worktime should be discounted here. Even if checkOut falls before working time of completed date.
                            diff = diff - workTimePerDay;
                        } else {
                            //To discount break time
                            if (!overrideOH) {
                                boolean nextDay = false;
                                int dayStartTime = day.getStartTimeHr() * 60 + day.getStartTimeMn(); //Convert to min

                                for (BreakConf breakConf : day.breakDetails) {
                                    long completedDayBreakStartTime = getStartEndTimeInMillis(completedTime - (completedTimePrevDay ? 86400000L : 0), breakConf.getBreakStartTimeHr(), breakConf.getBreakStartTimeMn(), 0, timeZone);
                                    long completedDayBreakEndTime = getStartEndTimeInMillis(completedTime - (completedTimePrevDay ? 86400000L : 0), breakConf.getBreakEndTimeHr(), breakConf.getBreakEndTimeMn(), 0, timeZone);
                                    long breakStartInMinutes = breakConf.getBreakStartTimeHr() * 60 + breakConf.getBreakStartTimeMn(); //Convert to min
                                    if (nextDay) {
                                        completedDayBreakStartTime = completedDayBreakStartTime + 86400000L;
                                        completedDayBreakEndTime = completedDayBreakEndTime + 86400000L;
                                    } else if (day.isOverflow() && breakConf.isOverflow()) {
                                        completedDayBreakEndTime = completedDayBreakEndTime + 86400000L;
                                        nextDay = true;
                                    } else if (day.isOverflow() && (dayStartTime > breakStartInMinutes)) {
                                        //Overflow day but not breakConf, means start = 17.20 and break 00.30-01.30
                                        completedDayBreakStartTime = completedDayBreakStartTime + 86400000L;
                                        completedDayBreakEndTime = completedDayBreakEndTime + 86400000L;
                                        nextDay = true;
                                    }
                                    // The subtraction below removes the wall-clock time from
                                    // completedTime to the close, breaks included, so breaks still
                                    // ahead are added back. Example: a completedTime of 11:00
                                    // removes 7 hours, and the break from 13:00 to 14:00 adds one
                                    // back, a net 6 hours of the day's 8 not yet worked.
                                    if (completedTime <= completedDayBreakStartTime) {
                                        diff = diff + breakConf.getBreakTimeInMillis();
                                    } else if ((completedTime > completedDayBreakStartTime) && (completedTime < completedDayBreakEndTime)) {
                                        diff = diff + (completedDayBreakEndTime - completedTime);
                                    }
                                }
                            }

                            // Removes the time from completedTime to the close; with the breaks
                            // ahead added back, only the work before completedTime remains.
                            diff = diff - (completedDayEndTime - completedTime); //To discount workingtime from completedTime to workendtime
                        }
                    }
                }
                LOGGER.log(Level.FINE, "Diff after final adjustments with completed time : {0}", new Object[]{diff});

                ///////////////////////////////////// Removing holiday time from workingHours //////////////////////
                diff = diff - (holidayTimeInMillis);
                LOGGER.log(Level.FINE, "Diff after final adjustments with holiday time : {0}", new Object[]{diff});
            }

            // Edge and holiday subtractions can exceed the sum, so the result is floored at zero.
            if (diff < 0) {
                diff = 0;
                LOGGER.log(Level.FINE, " completedTime time is less than createdTime. Hence timeSpent : {0} ", new Object[]{diff});
            }
        }
        LOGGER.log(Level.FINE, " timeSpent : {0} ", new Object[]{diff});
        return diff;
    }

    /**
     * Filters an already loaded holiday object in memory by site and date; the site ID passes
     * through getReferedSiteID first. The bounds are midnight GMT of the start calendar's local
     * date and 23:59:59.999 GMT of the end calendar's date; a calendar at epoch 0 or earlier adds
     * no bound.
     */
    public DataObject getHolidaysBetweenDate(Long siteID, Long groupID, Calendar startCal, Calendar endCal, DataObject holidayDO) throws Exception {
        Calendar c = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
        Long resolvedSiteID = null;
        if (siteID != null) {
            resolvedSiteID = ServiceDeskUtil.getInstance().getReferedSiteID(siteID, 2);
        }
        Criteria cri = new Criteria(Column.getColumn("HolidayDefinition", "SITEID"), resolvedSiteID, 0);
        if (startCal.getTimeInMillis() > 0L) {
            // Calendar fields 1, 2, 5 and 14 are YEAR, MONTH, DAY_OF_MONTH and MILLISECOND.
            c.set(startCal.get(1), startCal.get(2), startCal.get(5), 0, 0, 0);
            c.set(14, 0);
            cri = cri.and(new Criteria(Column.getColumn("HolidayDefinition", "HOLIDAY_DATE"), Long.valueOf(c.getTimeInMillis()), 4));
        }
        if (endCal.getTimeInMillis() > 0L) {
            c.set(endCal.get(1), endCal.get(2), endCal.get(5), 23, 59, 59);
            c.set(14, 999);
            cri = cri.and(new Criteria(Column.getColumn("HolidayDefinition", "HOLIDAY_DATE"), Long.valueOf(c.getTimeInMillis()), 6));
        }
        return holidayDO.getDataObject("HolidayDefinition", cri);
    }

    /**
     * A date is working when its actual day is working (unless weekends are overridden) and it is
     * not a listed holiday (unless holidays are overridden).
     */
    public static boolean isCurrentDayWorkingDay(Calendar cal, DataObject holidayDO, OperationalHour siteData, boolean overrideHolidays, boolean overrideWeekends) throws Exception {
        boolean isWorkingDay = true;
        if (!overrideWeekends) {
            isWorkingDay = getActualDayOH(cal, siteData).getIsWorking();
        }
        if (holidayDO != null && holidayDO.containsTable("HolidayDefinition") && !overrideHolidays) {
            // Holidays are stored as midnight GMT of the holiday date
            Calendar c = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
            // The key is midnight GMT of the calendar's local year, month and day, not of its
            // instant, so a site several hours ahead of GMT still matches the holiday stored for
            // that same date.
            c.set(cal.get(1), cal.get(2), cal.get(5), 0, 0, 0);
            c.set(14, 0);
            long dateInMillis = c.getTimeInMillis();
            Criteria cr = new Criteria(Column.getColumn("HolidayDefinition", "HOLIDAY_DATE"), Long.valueOf(dateInMillis), 0);
            // A row found for that date key marks the day as a holiday.
            Long id = (Long)holidayDO.getValue("HolidayDefinition", "HOLIDAYDEFINITIONID", cr);
            if (id != null) {
                isWorkingDay = false;
            }
        }
        return isWorkingDay;
    }

    /**
     * Applies the same rules as the data-object variant, with holidays given as a set of
     * midnight-GMT values.
     */
    public static boolean isCurrentDayWorkingDay(Calendar cal, Set<Long> holidays, OperationalHour siteData, boolean overrideHolidays, boolean overrideWeekends) throws Exception {
        boolean isWorkingDay = true;
        if (!overrideWeekends) {
            isWorkingDay = getActualDayOH(cal, siteData).getIsWorking();
        }
        if (holidays != null && !holidays.isEmpty() && !overrideHolidays) {
            Calendar c = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
            c.set(cal.get(1), cal.get(2), cal.get(5), 0, 0, 0);
            c.set(14, 0);
            if (holidays.contains(c.getTimeInMillis())) {
                isWorkingDay = false;
            }
        }
        return isWorkingDay;
    }

    /**
     * Prefers the in-memory holidays in OHConf; otherwise it loads the site's holiday object
     * through checkIsWorking.
     */
    public boolean checkIsWorkingWithOHData(OperationalHour oh, Calendar dateToCheck, Long siteId, OHConf ohData, boolean overrideHolidays, boolean overrideWeekends) throws Exception {
        if (ohData != null && ohData.hasHolidays()) {
            return isCurrentDayWorkingDay(dateToCheck, ohData.getHolidays(), oh, overrideHolidays, overrideWeekends);
        }
        return checkIsWorking(oh, dateToCheck, null, siteId, overrideHolidays, overrideWeekends);
    }

    /**
     * Returns true when givenTime falls in working time. The previous day's overflow window is
     * checked first, then the given date's own window, and in both cases breaks are tested
     * afterwards. Full days count as working throughout. checkForHoliday is passed on inverted, as
     * the override flag.
     */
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
            // Example: with a previous day from 22:00 to 06:00 and givenTime at 04:00, the close
            // on the given date is 06:00, so 04:00 is inside the previous day's window.
            LOGGER.log(Level.FINE, "Previous day is working day and it is overflow");
            long dayClosureTime = getStartEndTimeInMillis(givenTime, prevDayOh.getEndTimeHr().intValue(), prevDayOh.getEndTimeMn().intValue(), 0, timeZone);
            if (givenTime <= dayClosureTime) {
                // Breaks are anchored on the previous date, where that window began.
                return isOutsideBreakHours(Long.valueOf(givenTime), Long.valueOf(prevDayTime), timeZone, prevDayOh);
            }
        }
        calendar.setTimeInMillis(givenTime);
        if (checkIsWorking(oh.getActualOperationalHour(calendar), calendar, null, siteId, !checkForHoliday)) {
            LOGGER.log(Level.FINE, "Current day is working day. Current time in calendar object : {0}", new Object[] { calendar.getTime() });
            DayOH dayOh = getActualDayOH(calendar, oh);
            if (!dayOh.getIsFullDay()) {
                long dayStartTime = getStartEndTimeInMillis(givenTime, dayOh.getStartTimeHr().intValue(), dayOh.getStartTimeMn().intValue(), 0, timeZone);
                long dayClosureTime = getStartEndTimeInMillis(givenTime, dayOh.getEndTimeHr().intValue(), dayOh.getEndTimeMn().intValue(), 0, timeZone);
                // The day's own window runs into the next date.
                if (dayOh.isOverflow()) {
                    dayClosureTime += 86400000L;
                }
                // Both bounds are inclusive.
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
     * Walks the breaks in order. A time inside a break (both ends inclusive) gives false. A time
     * before the next break's start gives true at once, which relies on break order. A time after
     * all breaks gives true. Example: with a break from 13:00 to 14:00, 13:30 gives false, 12:00
     * gives true at the first break, and 15:00 gives true after the loop.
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
                // Breaks are placed on dayTime's date and then moved as in the other break loops,
                // except that here the day is not required to be overflowing.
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

    /**
     * Adds summary fields for the listed definitions to the request as "summary_details", keyed by
     * ID. The first element of ids is removed from the caller's list and is not processed. Fields
     * are computed in a fixed order, so current working hours can also fill the special count from
     * the same data.
     */
    public void appendCustomDataOnDemand(final List<String> fieldsRequired, final ArrayList<Long> ids, final APIRequest apiRequest) throws Exception {
        if (fieldsRequired == null || fieldsRequired.isEmpty() || ids == null || ids.isEmpty() || apiRequest == null) {
            return;
        }
        ids.remove(0);
        Boolean sohCountProcessed = false;
        final List<String> order = new ArrayList<String>(Arrays.asList("current_working_hours", "special_operational_hours_count", "operational_hours_count"));
        final Set<String> lowerCaseFields = fieldsRequired.stream().map(e -> e.toLowerCase()).collect(Collectors.toSet());
        final Map<Long, JSONObject> result = new HashMap<Long, JSONObject>();
        for (final String field : order) {
            if (lowerCaseFields.contains(field)) {
                if ("current_working_hours".equals(field)) {
                    // A subquery of the special IDs mapped to the listed definitions, used as a
                    // derived column in the main criteria.
                    SelectQuery dql = new SelectQueryImpl(Table.getTable("SpecialOperationalHoursMapping"));
                    dql.addSelectColumn(Column.getColumn("SpecialOperationalHoursMapping", "SPECIALOPERATIONALHOURID"));
                    dql.setCriteria(new Criteria(Column.getColumn("SpecialOperationalHoursMapping", "OPERATIONALHOURID"), ids.toArray(), 8));
                    final DerivedColumn dq = new DerivedColumn("SPECIALOPERATIONALHOURID", dql);
                    SelectQuery sql = this.getOperationalHourSelectQuery();
                    sql.addSelectColumn(Column.getColumn("SpecialOperationalHoursMapping", "*"));
                    sql.addJoin(new Join("OperationalHoursDef", "SpecialOperationalHoursMapping", new String[] { "OPERATIONALHOURSDEFID" }, new String[] { "OPERATIONALHOURID" }, 1));
                    // One data object holds the listed definitions plus every special mapped to
                    // them, so each OHConf below is built without further queries.
                    Criteria crit = new Criteria(Column.getColumn("OperationalHoursDef", "OPERATIONALHOURSDEFID"), ids.toArray(), 8);
                    Criteria spCrit = new Criteria(Column.getColumn("OperationalHoursDef", "OPERATIONALHOURSDEFID"), dq, 8);
                    spCrit = spCrit.and(new Criteria(Column.getColumn("OperationalHoursDef", "ISSPECIAL"), Boolean.valueOf(true), 0));
                    crit = crit.or(spCrit);
                    sql.setCriteria(crit);
                    DataObject dob = DataAccessUtil.getInstance().get(sql);
                    if (dob.containsTable("OperationalHoursDef")) {
                        // Uses the JVM's default time zone; the working hours shown are those of
                        // the current moment there.
                        final Calendar cal = Calendar.getInstance();
                        for (Long ohID : ids) {
                            List<DayOH> daysList = OperationalHourUtil.getDaysOHData(dob, ohID);
                            HashMap<String, DayOH> exceptionMap = OperationalHourUtil.getExceptionRules(dob, ohID);
                            globalStandardOH standardOH = OperationalHourUtil.getGlobalStandardOHData(dob);
                            OperationalHour oh = new OperationalHour(ohID, daysList, exceptionMap, standardOH);
                            ArrayList<OperationalHour> sohList = new ArrayList<>();
                            // The definition's mapping rows give its specials, each built from the
                            // same data object.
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
                            // Uses the same start-date order as the cached path, so
                            // getActualOperationalHour picks the same special.
                            sohList.sort((soh1, soh2) -> soh1.getStartDate().compareTo(soh2.getStartDate()));
                            final OHConf ohConf = new OHConf(oh, sohList);
                            cal.setTimeInMillis(System.currentTimeMillis());
                            // Today's actual day, with specials and exception rules applied,
                            // formatted as JSON.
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
                    // Counts, per listed ID, the mapping rows selected by OPERATIONALHOURID, which
                    // is the number of specials attached to that definition.
                    final SelectQuery sql = new SelectQueryImpl(Table.getTable("SpecialOperationalHoursMapping"));
                    sql.addSelectColumn(Column.getColumn("SpecialOperationalHoursMapping", "OPERATIONALHOURMAPPINGID"));
                    sql.addSelectColumn(Column.getColumn("SpecialOperationalHoursMapping", "OPERATIONALHOURID"));
                    sql.setCriteria(new Criteria(Column.getColumn("SpecialOperationalHoursMapping", "OPERATIONALHOURID"), ids.toArray(), 8));
                    DataObject dob2 = DataAccessUtil.getInstance().get(sql);
                    if (dob2.containsTable("SpecialOperationalHoursMapping")) {
                        for (final Long ohID : ids) {
                            DataObject opDob = dob2.getDataObject("SpecialOperationalHoursMapping", new Criteria(Column.getColumn("SpecialOperationalHoursMapping", "OPERATIONALHOURID"), ohID, 0));
                            this.insertIntoJSON(ohID, "special_operational_hours_count", opDob.containsTable("SpecialOperationalHoursMapping") ? opDob.size("SpecialOperationalHoursMapping") : 0, result);
                        }
                    }
                    else {
                        // When there are no mapping rows at all, every ID gets 0.
                        for (final Long ohID : ids) {
                            this.insertIntoJSON(ohID, "special_operational_hours_count", 0, result);
                        }
                    }
                }
                else {
                    if (!"operational_hours_count".equals(field) || sohCountProcessed) {
                        continue;
                    }
                    // Counts, per listed ID, the mapping rows selected by
                    // SPECIALOPERATIONALHOURID, which is the number of definitions that special is
                    // attached to.
                    final SelectQuery sql = new SelectQueryImpl(Table.getTable("SpecialOperationalHoursMapping"));
                    sql.addSelectColumn(Column.getColumn("SpecialOperationalHoursMapping", "OPERATIONALHOURMAPPINGID"));
                    sql.addSelectColumn(Column.getColumn("SpecialOperationalHoursMapping", "SPECIALOPERATIONALHOURID"));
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
        apiRequest.setTransientValue("summary_details", result);
    }

    /**
     * Creates the ID's JSON object on first use, then adds fields to it.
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

    /**
     * Hours are not wrapped at 24. Example: 93,784,000 ms is 26 hours, 3 minutes and 4 seconds,
     * formatted as "26:03:04".
     */
    public String convertMillisecondsToTime(long milliseconds) {
        long hours = milliseconds / 3600000L;
        milliseconds %= 3600000L;
        long minutes = milliseconds / 60000L;
        milliseconds %= 60000L;
        long seconds = milliseconds / 1000L;
        return String.format("%02d:%02d:%02d", hours, minutes, seconds);
    }

    /**
     * Formats in the JVM default time zone, not the site's.
     */
    public String convertEpochToDateTime(final long epochMilliseconds) {
        final GregorianCalendar calendar = new GregorianCalendar();
        calendar.setTimeInMillis(epochMilliseconds);
        final SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        return formatter.format(calendar.getTime());
    }

    /**
     * Insert version data for new creation or update
     */
    public void insertVersionData(EntityEvent event) throws Exception {

        // Keeps one current version row per definition. Update and delete clear the current flag
        // on the previous row and fill its snapshot from the old bean if it is empty; create and
        // update add a new current row from the new bean. Delete adds no row. A single update call
        // writes all the changes.
        EntityBeanObject ohBean = EventType.DELETE.equals(event.getType()) ? event.old_ro_beanobj : event.new_beanobj;
        LOGGER.log(Level.INFO, "Inserting version data for event : {0} for OHID : {1}", new Object[]{event.getType(), ohBean.getId()});

        SelectQuery sql = new SelectQueryImpl(Table.getTable("OperationalHourVersions"));
        sql.addSelectColumn(Column.getColumn("OperationalHourVersions", "*"));
        sql.setCriteria(new Criteria(Column.getColumn("OperationalHourVersions", "OPERATIONALHOURSDEFID"), ohBean.getId(), 0));
        DataObject dObj = DataAccessUtil.getInstance().get(sql);

        if ((EventType.UPDATE.equals(event.getType()) || EventType.DELETE.equals(event.getType())) && dObj.containsTable("OperationalHourVersions")) {
            Row prevRow = dObj.getRow("OperationalHourVersions", new Criteria(Column.getColumn("OperationalHourVersions", "IS_CURRENT_VERSION"), true, 0));

            if (prevRow != null) {
                prevRow.set("IS_CURRENT_VERSION", false);
                // A row without a snapshot gets one from the event's old bean.
                if (StringUtil.getInstance().isNullOrEmpty(prevRow.getString("VERSION_JSON"))) {
                    EntityBeanObject oldBean = event.old_ro_beanobj;
                    handleDataBeforePersist(oldBean);
                    prevRow.set("VERSION_JSON", oldBean);
                }
                dObj.updateRow(prevRow);
            }
        }

        if (!EventType.DELETE.equals(event.getType())) {
            handleDataBeforePersist(ohBean);
            Row newVersionRow = new Row("OperationalHourVersions");
            newVersionRow.set("OPERATIONALHOURSDEFID", ohBean.getId());
            newVersionRow.set("VERSION_JSON", ohBean.toString());
            newVersionRow.set("IS_CURRENT_VERSION", true);
            newVersionRow.set("ADDEDTIME", System.currentTimeMillis());
            dObj.addRow(newVersionRow);
        }
        DataAccessUtil.getInstance().update(dObj);
    }

    /**
     * Removes the creator, updater and timestamp fields from the bean, then records the current
     * version ID of each linked special as soh_version_data. The bean passed in is changed.
     */
    private void handleDataBeforePersist(EntityBeanObject ohBean) throws Exception {
        if (ohBean != null) {
            ohBean.remove("created_by");
            ohBean.remove("last_updated_by");
            ohBean.remove("created_time");
            ohBean.remove("last_updated_time");

            // soh_version_data is added only when at least one linked special has a current
            // version row.
            JSONArray specialOhArr = ohBean.optJSONArray("special_operational_hours");
            if (specialOhArr != null && specialOhArr.length() > 0) {

                HashSet<Long> sohIds = new HashSet<>(StreamSupport.stream(ohBean.optJSONArray("special_operational_hours").spliterator(), false).map((obj) -> ((EntityBeanObject) obj).getId()).collect(Collectors.toList()));
                JSONArray sohVersionDetails = new JSONArray();
                SelectQuery sql = new SelectQueryImpl(Table.getTable("OperationalHourVersions"));
                sql.addSelectColumn(Column.getColumn("OperationalHourVersions", "VERSIONID"));
                sql.addSelectColumn(Column.getColumn("OperationalHourVersions", "OPERATIONALHOURSDEFID"));
                Criteria crit = new Criteria(Column.getColumn("OperationalHourVersions", "OPERATIONALHOURSDEFID"), sohIds.toArray(), 8);
                crit = crit.and(new Criteria(Column.getColumn("OperationalHourVersions", "IS_CURRENT_VERSION"), true, 0));
                sql.setCriteria(crit);

                DataObject associationDO = DataAccessUtil.getInstance().get(sql);

                if (associationDO.containsTable("OperationalHourVersions")) {
                    Iterator<Row> itr = associationDO.getRows("OperationalHourVersions");
                    while (itr.hasNext()) {
                        Row versionRow = itr.next();
                        JSONObject detailObj = new JSONObject();
                        detailObj.put("soh_id", versionRow.getLong("OPERATIONALHOURSDEFID"));
                        detailObj.put("latest_version_id", versionRow.getLong("VERSIONID"));
                        sohVersionDetails.put(detailObj);
                    }
                    ohBean.put("soh_version_data", sohVersionDetails);
                }
            }
        }
    }

    /**
     * Uses the JVM default time zone; getOh and canIncreaseCal compare dates produced here.
     */
    public String convertEpochToDate(long epochMilliseconds) {
        GregorianCalendar calendar = new GregorianCalendar();
        calendar.setTimeInMillis(epochMilliseconds);

        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
        return formatter.format(calendar.getTime());
    }

    /**
     * Splits an on-hold span into pieces, one per operational day, computes each piece's working
     * time with getWorkingHoursDeltaTime, and adds it into onHoldData under the start of that day
     * as an epoch string. A cursor walks from startTime: getOh decides which day's hours the
     * cursor is in, the piece ends at that day's close or at midnight, and the cursor then moves
     * to the next day's opening.
     */
    public void constructDayWiseHoldData(Long startTime, Long endTime, JSONObject onHoldData, Long siteId, Long groupId, Boolean overRideOH, boolean overRideWeekends, boolean overRideHolidays) throws Exception {
        OHConf ohData = getAllOperationalHourData(siteId, groupId);

        GregorianCalendar startTimeCal = new GregorianCalendar();
        startTimeCal.setTimeInMillis(startTime);
        GregorianCalendar endTimeCal = new GregorianCalendar();
        endTimeCal.setTimeInMillis(endTime);
        GregorianCalendar tempCal = null;
        TimeZone timeZone = ServiceDeskUtil.getInstance().getTimeZone(siteId);
        if (timeZone != null) {
            tempCal = (GregorianCalendar) Calendar.getInstance(timeZone, Locale.US);
        } else {
            tempCal = (GregorianCalendar) Calendar.getInstance(Locale.US);
        }
        // The cursor runs in the site's zone, or in the default zone when none is set.
        tempCal.setTimeInMillis(startTime);

        // Later pieces start one minute after a close, or at 00:01; this flag takes that minute
        // back off.
        boolean minusOneMinStart = false;
        boolean addOneMinEnd = false;
        while (tempCal.before(endTimeCal)) {
            boolean considerOverFlow = true;

            addOneMinEnd = false;

            DayOH oh = getActualDayOH(tempCal, ohData);
            GregorianCalendar cal = (GregorianCalendar) tempCal.clone();
            // May move cal to the previous date when the cursor is inside the previous day's
            // overflow window.
            oh = getOh(oh, cal, ohData, overRideOH);

            // The piece ends at the day's close on cal's date, which is on the next date for an
            // overflowing day.
            cal.set(Calendar.HOUR_OF_DAY, oh.getEndTimeHr());
            cal.set(Calendar.MINUTE, oh.getEndTimeMn());
            long calculatingStartTime = 0;
            long calculatingEndTime = 0;
            calculatingStartTime = tempCal.getTimeInMillis();

            if (oh.isOverflow && !overRideOH) {
                cal.add(Calendar.DATE, 1);
            }

            calculatingEndTime = cal.getTimeInMillis();

            // The last piece stops at endTime.
            if (calculatingEndTime >= endTime) {
                calculatingEndTime = endTime;
            } else if (oh.isOverflow ^ overRideOH) {
                // Reached when endTime lies later: an overflowing day without override, or a
                // non-overflowing day with override, ends the piece at the close set above.
                calculatingEndTime = cal.getTimeInMillis();
                considerOverFlow = false;
            } else {
                // In the remaining case, the piece runs to 23:59, and one minute is added below to
                // reach midnight.
                cal.set(Calendar.HOUR_OF_DAY, 23);
                cal.set(Calendar.MINUTE, 59);
                calculatingEndTime = cal.getTimeInMillis();
                if (calculatingEndTime >= endTime) {
                    calculatingEndTime = endTime;
                } else {
                    addOneMinEnd = true;
                }
            }
            if (minusOneMinStart) {
                calculatingStartTime -= 60000;
            }

            if (addOneMinEnd) {
                calculatingEndTime += 60000;
            }

            // No OHConf is passed, so data is fetched again for each piece, and on-hold intervals
            // do not take part.
            long totalOnHoldTime = getWorkingHoursDeltaTime(calculatingStartTime, calculatingEndTime, siteId, groupId, overRideOH, overRideWeekends, overRideHolidays, null);

            // Accumulate on-hold time per day, keyed by the start-of-day epoch
            Long date = oh.getDateInMilliSeconds();
            // Uses the date stamped by getOh, so time in an overflow window is credited to the day
            // the window started.
            Long startOfDay = getStartOfDayEpoch(date);
            if (onHoldData.opt(String.valueOf(startOfDay)) != null) {
                long prevTotalOnHoldTime = onHoldData.getLong(String.valueOf(startOfDay));
                onHoldData.put(String.valueOf(startOfDay), prevTotalOnHoldTime + totalOnHoldTime);
            } else {
                onHoldData.put(String.valueOf(startOfDay), totalOnHoldTime);
            }

            // Moves the cursor a date forward, except when it sat in the previous day's overflow
            // window, where it is already on the next date.
            if (canIncreaseCal(oh, tempCal.getTimeInMillis(), overRideOH)) {
                tempCal.add(Calendar.DATE, 1);
            }

            if (overRideOH) {
                tempCal.set(Calendar.HOUR_OF_DAY, 00);
                tempCal.set(Calendar.MINUTE, 01);
                minusOneMinStart = true;
            } else if (oh.isOverflow) {
                // The next piece starts one minute after the overflow close, and minusOneMinStart
                // takes that minute back.
                tempCal.set(Calendar.HOUR_OF_DAY, oh.getEndTimeHr());
                tempCal.set(Calendar.MINUTE, oh.getEndTimeMn() + 1);
                minusOneMinStart = true;
            } else {
                // Otherwise the cursor moves to the new date's opening.
                oh = getActualDayOH(tempCal, ohData);
                tempCal.set(Calendar.HOUR_OF_DAY, oh.getStartTimeHr());
                tempCal.set(Calendar.MINUTE, oh.getStartTimeMn());
                minusOneMinStart = false;
            }
        }
    }

    /**
     * Returns the DayOH whose window holds the calendar's time and stamps it with that day's date;
     * a time earlier than the day's opening may still belong to the previous day. Example: a
     * cursor at 03:00, this day opening at 09:00 and a previous day from 22:00 to 06:00. The
     * previous day is returned, stamped with the previous date, and the calendar is left on that
     * date.
     */
    public DayOH getOh(DayOH oh, GregorianCalendar calendar, OHConf ohData, boolean overRideOh) {
        int currentHour = calendar.get(Calendar.HOUR_OF_DAY);
        int currentMin = calendar.get(Calendar.MINUTE);
        int dayStartHour = oh.getStartTimeHr();
        int dayStartMin = oh.getStartTimeMn();
        int currentStartHourInMin = currentHour * 60 + currentMin;
        int dayStartHourInMin = dayStartHour * 60 + dayStartMin;
        // Before the day's start, the time may still belong to the previous day's overflowing hours
        if (!overRideOh && Integer.compare(currentStartHourInMin, dayStartHourInMin) == -1) {
            // The calendar moves back only to read the previous date, and moves forward again
            // below when that date's window does not reach the cursor.
            calendar.add(Calendar.DATE, -1);
            DayOH prevDayOh = getActualDayOH(calendar, ohData);
            if (prevDayOh.isOverflow) {
                int prevDayEndHour = prevDayOh.getEndTimeHr();
                int prevDayEndMin = prevDayOh.getEndTimeMn();
                int dayEndHourInMin = prevDayEndHour * 60 + prevDayEndMin;
                // The cursor must be strictly before the previous day's close; at the close
                // itself, the current day applies.
                if (Integer.compare(currentStartHourInMin, dayEndHourInMin) == -1) {
                    long currentDay = calendar.getTimeInMillis();
                    String date = convertEpochToDate(currentDay);
                    prevDayOh.setDateInStr(date);
                    prevDayOh.setDateInMilliSeconds(currentDay);

                    return prevDayOh;
                }
            }
            calendar.add(Calendar.DATE, 1);
        }
        long currentDay = calendar.getTimeInMillis();
        String date = convertEpochToDate(currentDay);
        oh.setDateInStr(date);
        oh.setDateInMilliSeconds(currentDay);
        return oh;
    }

    /**
     * With override, this always returns true, as it does for non-overflowing days. For an
     * overflowing day, it returns true only when the day's stamped date equals the cursor's date,
     * meaning the cursor sat in the day itself rather than in its tail on the next date.
     */
    public boolean canIncreaseCal(DayOH oh, long startTime, boolean overRideOH) {
        if (overRideOH) {
            return true;
        }

        if (oh.isOverflow) {
            String startDate = convertEpochToDate(startTime);

            DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd");
            LocalDate date1 = LocalDate.parse(oh.getDateInStr(), formatter);
            LocalDate date2 = LocalDate.parse(startDate, formatter);
            return date1.equals(date2);
        }
        return true;
    }

    /**
     * Returns midnight, in the JVM default zone, of the value's date.
     */
    public Long getStartOfDayEpoch(Long epochValue) {
        GregorianCalendar calendar = new GregorianCalendar();
        calendar.setTimeInMillis(epochValue);

        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);

        return calendar.getTimeInMillis();
    }

    /**
     * Precedence runs from the group mapping to the site mapping (the default site when siteID is
     * null), then the site's region mapping, then the base definition. Returns null only if no
     * base definition can be found either.
     */
    public Long getOperationalHoursID(Long groupID, Long siteID) throws Exception {
        Long ohID = null;
        if (groupID != null) {
            ohID = getGroupBasedOHID(groupID);
        }
        if (ohID == null) {
            ohID = getSiteBasedOHID(siteID);
        }
        if (ohID == null && siteID != null) {
            ohID = getRegionBasedOHIDFromSite(siteID);
        }
        if (ohID == null) {
            ohID = getBaseOperationalHoursID();
        }
        LOGGER.log(Level.INFO, "Operational hour ID for site : {0} and group : {1} is {2}", new Object[]{siteID, groupID, ohID});
        return ohID;
    }

    private Long getGroupBasedOHID(Long groupID) throws Exception {
        if (groupID == null) {
            return null;
        }

        // Absence is cached as −1, so groups without a mapping do not query each time. The query
        // filters on ISDELETED and the group ID, and the first mapping row wins.
        Long ohId = (Long) CacheUtil.getFromLRUCache("GROUP_OH_MAP", groupID);
        LOGGER.log(Level.FINE, "OHID fetched from cache for the group Id : {0} is {1}", new Object[]{groupID, ohId});
        if (ohId == null) {
            synchronized (this) {
                SelectQuery sql = new SelectQueryImpl(Table.getTable("OperationalHoursDef"));
                sql.addSelectColumn(Column.getColumn("OperationalHoursDef", "OPERATIONALHOURSDEFID"));
                sql.addSelectColumn(Column.getColumn("OperationalHoursDef", "ISDELETED"));
                sql.addJoin(new Join("OperationalHoursDef", "OperationalHourGroupMapping", new String[]{"OPERATIONALHOURSDEFID"}, new String[]{"OPERATIONALHOURID"}, 2));
                sql.addSelectColumn(Column.getColumn("OperationalHourGroupMapping", "*"));
                Criteria crit = new Criteria(Column.getColumn("OperationalHoursDef", "ISDELETED"), Boolean.FALSE, 0);
                crit = crit.and(new Criteria(Column.getColumn("OperationalHourGroupMapping", "QUEUEID"), groupID, 0));
                sql.setCriteria(crit);
                DataObject dObj = DataAccessUtil.getInstance().get(sql);
                if (dObj.containsTable("OperationalHourGroupMapping")) {
                    Row groupAsso = dObj.getFirstRow("OperationalHourGroupMapping");
                    ohId = groupAsso.getLong("OPERATIONALHOURID");
                } else {
                    // -1 caches the absence of a mapping
                    ohId = -1L;
                }
                CacheUtil.addToLRUCache("GROUP_OH_MAP", groupID, ohId, Arrays.asList(new String[]{"OperationalHourGroupMapping", "OperationalHoursDef"}));
            }
        }
        LOGGER.log(Level.FINE, "Operational hour Id for group - {0} is {1}", new Object[]{groupID, ohId});
        // The −1 sentinel is turned back into null for callers.
        return ohId == -1 ? null : ohId;
    }

    /**
     * A null siteID means the default site. The cache key is the site ID as a string.
     */
    public Long getSiteBasedOHID(Long siteID) throws Exception {
        if (siteID == null) {
            siteID = ServiceDeskUtil.getInstance().getDefaultSiteId();
        }
        Long ohID = (Long) CacheUtil.getFromLRUCache("SITE_OH_MAP", siteID.toString());
        LOGGER.log(Level.FINE, "OHID fetched from cache for the site Id : {0} is {1}", new Object[]{siteID, ohID});
        if (ohID == null) {
            synchronized (this) {
                SelectQuery sql = new SelectQueryImpl(Table.getTable("OperationalHoursDef"));
                sql.addSelectColumn(Column.getColumn("OperationalHoursDef", "OPERATIONALHOURSDEFID"));
                sql.addSelectColumn(Column.getColumn("OperationalHoursDef", "ISDELETED"));
                sql.addJoin(new Join("OperationalHoursDef", "OperationalHourSiteMapping", new String[]{"OPERATIONALHOURSDEFID"}, new String[]{"OPERATIONALHOURID"}, 2));
                sql.addSelectColumn(Column.getColumn("OperationalHourSiteMapping", "*"));
                Criteria crit = new Criteria(Column.getColumn("OperationalHoursDef", "ISDELETED"), Boolean.FALSE, 0);
                crit = crit.and(new Criteria(Column.getColumn("OperationalHourSiteMapping", "SITEID"), siteID, 0));
                sql.setCriteria(crit);
                DataObject dObj = DataAccessUtil.getInstance().get(sql);
                if (dObj.containsTable("OperationalHourSiteMapping")) {
                    Row siteAsso = dObj.getFirstRow("OperationalHourSiteMapping");
                    ohID = siteAsso.getLong("OPERATIONALHOURID");
                } else {
                    ohID = -1L;
                }
                CacheUtil.addToLRUCache("SITE_OH_MAP", siteID.toString(), ohID, Arrays.asList(new String[]{"OperationalHourSiteMapping", "OperationalHoursDef"}));
            }
        }
        LOGGER.log(Level.FINE, "Operational hour Id for site - {0} is {1}", new Object[]{siteID, ohID});
        return ohID == -1 ? null : ohID;
    }

    /**
     * Uses the same caching scheme as the group lookup, keyed by region ID; a null region returns
     * null without a lookup.
     */
    private Long getRegionBasedOHID(Long regionId) throws Exception {
        Long ohID = null;
        if (regionId != null) {
            ohID = (Long) CacheUtil.getFromLRUCache("REGION_OH_MAP", regionId);
            LOGGER.log(Level.FINE, "OHID fetched from cache for the corresponding region : {0} is {1}", new Object[]{regionId, ohID});
            if (ohID == null) {
                synchronized (this) {
                    SelectQuery sql = new SelectQueryImpl(Table.getTable("OperationalHoursDef"));
                    sql.addSelectColumn(Column.getColumn("OperationalHoursDef", "OPERATIONALHOURSDEFID"));
                    sql.addSelectColumn(Column.getColumn("OperationalHoursDef", "ISDELETED"));
                    sql.addJoin(new Join("OperationalHoursDef", "OperationalHourRegionMapping", new String[]{"OPERATIONALHOURSDEFID"}, new String[]{"OPERATIONALHOURID"}, 2));
                    sql.addSelectColumn(Column.getColumn("OperationalHourRegionMapping", "*"));
                    Criteria crit = new Criteria(Column.getColumn("OperationalHoursDef", "ISDELETED"), Boolean.FALSE, 0);
                    crit = crit.and(new Criteria(Column.getColumn("OperationalHourRegionMapping", "REGIONID"), regionId, 0));
                    sql.setCriteria(crit);
                    DataObject dObj = DataAccessUtil.getInstance().get(sql);
                    if (dObj.containsTable("OperationalHourRegionMapping")) {
                        Row regionAsso = dObj.getFirstRow("OperationalHourRegionMapping");
                        ohID = regionAsso.getLong("OPERATIONALHOURID");
                    } else {
                        ohID = -1L;
                    }
                    CacheUtil.addToLRUCache("REGION_OH_MAP", regionId, ohID, Arrays.asList(new String[]{"OperationalHourRegionMapping", "OperationalHoursDef"}));
                }
            }
        }
        return ohID == -1 ? null : ohID;
    }

    private Long getRegionBasedOHIDFromSite(Long siteID) throws Exception {
        Long regionId = getRegionIdFromSite(siteID);
        Long ohID = null;
        if (regionId != null) {
            ohID = getRegionBasedOHID(regionId);
            LOGGER.log(Level.FINE, "Operational hour Id for Region - {0} is {1}", new Object[]{regionId, ohID});
        }
        return ohID;
    }

    /**
     * Looks up the site in the cached site data; unknown sites and sites without a region give
     * null.
     */
    public Long getRegionIdFromSite(Long siteId) throws Exception {
        DataObject siteDo = ServiceDeskUtil.getInstance().getAllSiteDoFromCache();
        if (siteDo != null && siteDo.containsTable("SiteDefinition")) {
            Criteria c = new Criteria(Column.getColumn("SiteDefinition", "SITEID"), siteId, 0);
            Row r = siteDo.getRow("SiteDefinition", c);
            if (r != null) {
                return (Long) r.get("REGIONID");
            }
        }
        return null;
    }

	/*
	 *This method will return the List of Sites associated with a region
	 */
	public ArrayList<Long> getAssociatedSitesForRegion(Long regionId) throws Exception{
		// Sites are read from the SiteDefinition rows of the cached region data; an empty list
		// means there are none.
		DataObject dob = getAllSiteForRegionDO(regionId);
		ArrayList<Long> siteIds = new ArrayList<Long>();
		if(dob!=null && dob.containsTable("RegionDefinition")) {
			Iterator<Row> itr = dob.getRows("SiteDefinition");
			while(itr.hasNext()) {
					Row siteRow = itr.next();
					siteIds.add(siteRow.getLong("SITEID"));
			}
		}
		return siteIds;
	}

	/*
	 * This method will return all the sites DO associated with a particular region
	 */
	public DataObject getAllSiteForRegionDO(Long regionId) throws Exception
	{
		// Caches whatever the query returns, including an object without rows, keyed by region ID.
		ArrayList<String> tableNames = new ArrayList<String>(); 
		tableNames.add("SiteDefinition");
		tableNames.add("SDOrganization");
		tableNames.add("RegionDefinition");
		DataObject dataObj = (DataObject) CacheUtil.getFromLRUCache("SITE_REGION_DO",regionId);
		if(dataObj == null){
			synchronized (this) {
				SelectQuery sq = new SelectQueryImpl(Table.getTable("RegionDefinition"));
				sq.addJoin(new Join("RegionDefinition", "SiteDefinition", new String[]{"REGIONID"}, new String[]{"REGIONID"}, 2));
				sq.addJoin(new Join("SiteDefinition", "SDOrganization", new String[]{"SITEID"}, new String[]{"ORG_ID"}, 2));

				sq.addSelectColumn(Column.getColumn("SiteDefinition","SITEID"));
				sq.addSelectColumn(Column.getColumn("SiteDefinition","REGIONID"));
				sq.addSelectColumn(Column.getColumn("SDOrganization","ORG_ID"));
				sq.addSelectColumn(Column.getColumn("SDOrganization","NAME"));
				sq.addSelectColumn(Column.getColumn("RegionDefinition", "REGIONID"));
				sq.addSelectColumn(Column.getColumn("RegionDefinition", "REGIONNAME"));
				sq.setCriteria(new Criteria(Column.getColumn("RegionDefinition", "REGIONID"), regionId, 0));

				dataObj = DataAccessUtil.getInstance().get(sq);
				CacheUtil.addToLRUCache("SITE_REGION_DO", regionId, dataObj, tableNames);
			}
		}
		LOGGER.log(Level.FINE, "DataObject for region : {0} is : {1}", new Object[]{regionId,dataObj});
		return dataObj;
	}

	/*
	 * This method will return the operational hours ID associated as base operational hours.
	*/
	private Long getBaseOperationalHoursID() throws Exception {
		// Uses the plain cache rather than the LRU one. When the query on ISBASE and ISSPECIAL
		// returns no row, null is returned and nothing is cached, so the query runs again on the
		// next call.
		List tableNames = new ArrayList(1);
		tableNames.add("OperationalHoursDef");
		Long ohID = (Long) CacheUtil.getFromCache("BASE_OH_ID");
		if (ohID == null) {
			synchronized (this) {
				SelectQuery sql = new SelectQueryImpl(Table.getTable("OperationalHoursDef"));
				sql.addSelectColumn(Column.getColumn("OperationalHoursDef", "OPERATIONALHOURSDEFID"));
				sql.addSelectColumn(Column.getColumn("OperationalHoursDef", "ISBASE"));
				sql.addSelectColumn(Column.getColumn("OperationalHoursDef", "ISSPECIAL"));

				Criteria crit = new Criteria(Column.getColumn("OperationalHoursDef", "ISBASE"), true, 0);
				crit = crit.and(new Criteria(Column.getColumn("OperationalHoursDef", "ISSPECIAL"), false, 0));
				sql.setCriteria(crit);
				DataObject dObj = DataAccessUtil.getInstance().get(sql);
				if (dObj.containsTable("OperationalHoursDef")) {
					// getRow returns one row, so if several definitions match, only one is used.
					Row row = dObj.getRow("OperationalHoursDef");
					ohID = row.getLong("OPERATIONALHOURSDEFID");
					LOGGER.log(Level.FINE, "Base operational hour Id is {0}",new Object[]{ohID});
					CacheUtil.addToCache("BASE_OH_ID", ohID, tableNames);
				}
			}
		}
		return ohID;
	}

    /*
     * This method will return the operational hours DO data based on the operational hour ID passed
     */
    public DataObject getOperationalHoursDOBasedOnID(Long ohID) throws Exception
    {
    	// Returns one object per ID holding the definition with its days, hours, exception rules
    	// and breaks, cached in the LRU cache against those five tables.
    	List tableNames = new ArrayList(5);
    	tableNames.add("HoursOfOperation");
    	tableNames.add("DaysOfOperation");
    	tableNames.add("OperationalHoursDef");
    	tableNames.add("OHExceptionRules");
    	tableNames.add("BreakHoursConfiguration");
    	DataObject operDO = (DataObject) CacheUtil.getFromLRUCache("OPERATIONAL_HOURS", ohID);
    	if (operDO == null) {
    		synchronized (this) {
    			SelectQuery sql = getOperationalHourSelectQuery();
    			Criteria crit = new Criteria(Column.getColumn("OperationalHoursDef", "OPERATIONALHOURSDEFID"), ohID, 0);
    			sql.setCriteria(crit);
    			operDO = DataAccessUtil.getInstance().get(sql);
    			if (operDO != null) {
    				CacheUtil.addToLRUCache("OPERATIONAL_HOURS", ohID, operDO, tableNames);
    				}
    			}
    	}
    	LOGGER.log(Level.FINE, "operational hours data for ohID : {0} is {1}", new Object[]{ohID,operDO});
    	return operDO;
    }

    /*
     * This method will return the list of days when a site is in operation.
     */
    public DataObject getOperationalDaysDO(Long siteID) throws Exception
    {
    	// Keyed by the resolved definition ID, so sites sharing one definition share one cache
    	// entry.
    	Long ohId = getOperationalHoursID(null,siteID);
    	DataObject operDO = (DataObject) CacheUtil.getFromLRUCache("OPERATIONAL_DAYS", ohId);
    	if(operDO == null) {
    		synchronized (this) {
    			SelectQuery query = new SelectQueryImpl(Table.getTable("OperationalHoursDef"));
    			query.addSelectColumn(Column.getColumn("OperationalHoursDef", "OPERATIONALHOURSDEFID"));
    			query.addJoin(new Join("OperationalHoursDef", "DaysOfOperation", new String[] { "OPERATIONALHOURSDEFID" }, new String[] { "OPERATIONALHOURSDEFID" }, 1));
    			query.addSelectColumn(Column.getColumn("DaysOfOperation", "*"));
    			Criteria crit = new Criteria(Column.getColumn("OperationalHoursDef", "OPERATIONALHOURSDEFID"), ohId, 0);

    			query.setCriteria(crit);
    			operDO = DataAccessUtil.getInstance().get(query);
    			if (operDO != null) {
    				List tableNames = new ArrayList(2);
    				tableNames.add("DaysOfOperation");
    				tableNames.add("OperationalHoursDef");
    				CacheUtil.addToLRUCache("OPERATIONAL_DAYS", ohId, operDO, tableNames);
    			}
    		}
    	}
    	LOGGER.log(Level.FINE, "Operational days DO for site : {0} is {1}", new Object[]{siteID,operDO});
    	return operDO;
    }

    /*
     * This method will return the associated operational hour info based on the association type.
     */
    public void getOHDataForAssociationBasedOnType(NavigationInfo navInfo, Long entityId, EntityBeanObject entityJSON) throws Exception
    {
    	// When a definition's associated sites, groups or regions are listed, each entity gets the
    	// ID and name of the definition mapped directly to it. Only the direct mapping is used,
    	// with no region or base fallback.
    	if(entityJSON == null || navInfo == null || entityId == null)
    		return;
    	//Handling the fetching of associated OH while fetching the enclosing entity
    	if(navInfo.getParentEntity() != null && "operational_hour".equals(navInfo.getParentEntity().getName()) && navInfo.getRefField() !=null)
	    	{
		    	Long ohId  = null;
		    	switch(navInfo.getRefField().getName())
		    	{
		    		case "associated_regions" :     ohId = getRegionBasedOHID(entityId);
		    			   						    break;
		    		case "associated_groups" :      ohId = getGroupBasedOHID(entityId);
					   								break;
					case "associated_sites" :       ohId = getSiteBasedOHID(entityId);
					   								break;
		    	}
		    	if(ohId != null)
		    	{
		    		JSONObject ohData = new JSONObject();
		    		ohData.put("id",ohId);
		    		DataObject ohObj = getOperationalHoursDOBasedOnID(ohId);
		    		if(ohObj.containsTable("OperationalHoursDef")){
		    			Row ohRow = ohObj.getRow("OperationalHoursDef");
		    			ohData.put("name",ohRow.getString("NAME"));
		    		}
		    		entityJSON.put("operational_hour", ohData);
		    	}
	    	}
    }

    /*
     * This method will return the LocalDate instance based on the timeValue in millis
     */
    private LocalDate getLongAsDate(Long timeValue) {
   	 
  	   // Returns the date in the JVM default zone; null input gives null.
  	   if(null != timeValue ) {
  		  Calendar cal =  Calendar.getInstance();
  		  cal.setTimeInMillis(timeValue);
  		  return LocalDate.of(cal.get(Calendar.YEAR), (cal.get(Calendar.MONTH) )+1 , cal.get(Calendar.DAY_OF_MONTH));
  	   }
  	   return null;

     }

    /**
     * Throws when any two specials in the list overlap. Every pair is tested four ways, with
     * either end of one inside the other and the reverse, which covers both partial overlap and
     * containment. Example: days 1–10 and 5–15 match on the second special's start; days 5–10
     * inside 1–20 also match on the second start; and 1–20 around 5–10 matches on the third test.
     */
    public void checkAndThrowErrorOnScheduleConflicts(ArrayList<EntityBeanObject> sohList) throws Exception {
    	 if(sohList!=null){
    		 // A list with one element skips the loop, so its dates are not checked.
    		 for (int j = 0; j < sohList.size() - 1; j++) {
    			  EntityBeanObject currentSOH = sohList.get(j);
    			  LocalDate currentStartDate = getLongAsDate(currentSOH.getDateTimeValue("start_date"));
    			  LocalDate currentEndDate = getLongAsDate(currentSOH.getDateTimeValue("end_date"));
    			  if(currentStartDate == null || currentEndDate == null) {
    			     throw new SDPAPIException("mandatory.specialoh.dates",4001);
    			  }
    			  for (int k = j+1; k < sohList.size(); k++) {
    				 EntityBeanObject nextSOH = sohList.get(k);
    				 LocalDate nextStartDate = getLongAsDate(nextSOH.getDateTimeValue("start_date"));
    				 LocalDate nextEndDate = getLongAsDate(nextSOH.getDateTimeValue("end_date"));
    				 if(nextStartDate == null || nextEndDate == null) {
      		            throw new SDPAPIException("mandatory.specialoh.dates",4001);
      		         }
        			 // All four tests use the first special's recurrence flag.
        			 if (checkGivenDateIsInRange(currentStartDate, currentEndDate, nextStartDate, currentSOH.optBoolean("is_recurring"))||
    				  checkGivenDateIsInRange(currentStartDate, currentEndDate, nextEndDate, currentSOH.optBoolean("is_recurring"))||
    				  checkGivenDateIsInRange(nextStartDate,nextEndDate,currentStartDate, currentSOH.optBoolean("is_recurring"))||
    				  checkGivenDateIsInRange(nextStartDate,nextEndDate,currentEndDate, currentSOH.optBoolean("is_recurring")))
    		          {
    					  // Names are HTML-encoded before they go into the error message.
    					  throw new SDPAPIException("operationalhour.api.error.overlap.soh",new Object[]{IAMEncoder.encodeHTML(currentSOH.optString("name")),IAMEncoder.encodeHTML(nextSOH.optString("name"))}, 4001, "start_date");
    				  }
    			  }
    		 }
    		 
    	 }
    }

    /*
     * This method will throw exception if associted hop data and its associated break hop data are orphan data.
     */
    public void checkForInvalidHOPData(Long ohId , HashMap<Long,HashSet> hopvsBreak) throws Exception{
    	// hopvsBreak maps each submitted hours ID to its submitted break IDs. Hours IDs that
    	// belong to another definition fail first; then each break ID must belong to its hours row
    	// in this definition. Matched IDs are removed from the break sets passed in along the way.
    	SelectQuery sql = new SelectQueryImpl(Table.getTable("HoursOfOperation"));
    	sql.addSelectColumn(Column.getColumn("HoursOfOperation", "HOURSOFOPERATIONID"));
    	sql.addSelectColumn(Column.getColumn("HoursOfOperation", "OPERATIONALHOURSDEFID"));
    	sql.addJoin(new Join("HoursOfOperation", "BreakHoursConfiguration", new String[]{"HOURSOFOPERATIONID"}, new String[]{"HOURSOFOPERATIONID"}, 1));
		sql.addSelectColumn(Column.getColumn("BreakHoursConfiguration","BREAKHOURSID"));
		Criteria crit = new Criteria(Column.getColumn("HoursOfOperation", "HOURSOFOPERATIONID"), hopvsBreak.keySet().toArray(),8);
		Criteria baseCrit = new Criteria(Column.getColumn("HoursOfOperation", "OPERATIONALHOURSDEFID"), ohId,1);
    	//If any of the hours of operation ids passed does not belong to the operational hour passed, then using the condition HoursOfOperation.ID != <New ID>
		// will return a row out of it. Then we have to throw exception for Not accessible to the resource
    	sql.setCriteria(baseCrit.and(crit));
    	DataObject hopDobj = DataAccessUtil.getInstance().get(sql);
    	if(hopDobj.containsTable("HoursOfOperation")) {
    		throw new SDPAPIException(4022,"hours");
    	}
    	else {
    		DataObject ohDO = getOperationalHoursDOBasedOnID(ohId);
    		if(ohDO.containsTable("OperationalHoursDef")) {
    			Iterator itr = hopvsBreak.keySet().iterator();
    			while(itr.hasNext()) {
    				Long hopId = (Long) itr.next();
    				// Hours IDs with no submitted breaks are not checked.
    				if(hopvsBreak.get(hopId) != null && !hopvsBreak.get(hopId).isEmpty()) {
    					HashSet breakIds = (HashSet) hopvsBreak.get(hopId);
    					Iterator<Row> breakItr = ohDO.getRows("BreakHoursConfiguration",new Criteria(Column.getColumn("BreakHoursConfiguration", "HOURSOFOPERATIONID"), hopId,0));
    					while(breakItr.hasNext()) {
			    			Row breakRow = breakItr.next();
			    			breakIds.remove(breakRow.get("BREAKHOURSID"));
			    		}
    					// Leftover IDs are break IDs that were not found under that hours row.
    					if(!breakIds.isEmpty()) {
    					throw new SDPAPIException(4022,"break_hours");
    					}
    				}
    			}
    		}
    	}
    }

	/*
	 * This method will extract the hour part from the two digit time string
	 */
	public int getHours(String time){
   	   // "09:30" gives 9; a value without a colon parses the whole string.
   	   String[] parts = time.split(":");
   	   return Integer.parseInt(parts[0]);
   	}

	/*
	 * This method will extract minutes from two digit time string 
	 */

   	public int getMinutes(String time){
   	   // "09:30" gives 30; the value needs at least one colon.
   	   String[] parts = time.split(":");
   	   return Integer.parseInt(parts[1]);
   	}

   	/*
   	 * This method will return the formatted time from the hours and minutes passed
   	 */
   	public String getTime(int hours,int minutes) {
   		 // Pads hours and minutes with zeros and fixes the seconds at 00, so 9 and 5 give
   		 // "09:05:00".
   		 return String.format("%02d:%02d:00", hours,minutes);
   	}
}
