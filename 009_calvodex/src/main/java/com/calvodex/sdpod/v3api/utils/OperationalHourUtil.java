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

public class OperationalHourUtil {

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
            long overlapStart = Math.max(windowStart, holdStartTime);
            long overlapEnd = Math.min(windowEnd, holdEndTime);
            return Math.max(0L, overlapEnd - overlapStart);
        }
    }

    private static final Logger LOGGER=Logger.getLogger(OperationalHourUtil.class.getName());

    public static Map<String, Integer> weekDayMap;
    public static Map<String, String> weekDaysI18NKeys;
    /**
     * Int arithmetic: 86,400,000 fits in an int before it is widened to long.
     */
    public final static long DAY_IN_MILLIS = 24 * 60 * 60 * 1000;
    public static final String IS_SLA_LIMIT_REACHED = "is_sla_limit_reached";
    private static OperationalHourUtil operHrUtil = null;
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
        weekDayMap = Collections.unmodifiableMap(weekDayMap);

        // Keys here are lowercase, while weekDayMap keys are uppercase, so a lookup must use the
        // matching case.
        weekDaysI18NKeys = new HashMap<>();
        weekDaysI18NKeys.put("sunday", "sdp.days.sun");
        weekDaysI18NKeys.put("monday", "sdp.days.mon");
        weekDaysI18NKeys.put("tuesday", "sdp.days.tue");
        weekDaysI18NKeys.put("wednesday", "sdp.days.wed");
        weekDaysI18NKeys.put("thursday", "sdp.days.thu");
        weekDaysI18NKeys.put("friday", "sdp.days.fri");
        weekDaysI18NKeys.put("saturday", "sdp.days.sat");
    }

    public static OperationalHourUtil getInstance() throws Exception {
        if (operHrUtil == null) {
            operHrUtil = new OperationalHourUtil();
        }
        return operHrUtil;
    }

    /**
     * One weekly schedule. Its weekly work time, working-day count and weekend list are computed
     * once in the constructor. The special-hours constructor also sets a date range.
     */
    public static class OperationalHour {
        Long ohID = null;
        HashMap<Integer, DayOH> dayData = null;
        long weekWorkTimeMillis = 0;
        boolean isRoundTheClock = true; //becomes false when any standard working day is not a full day.
        int workingDays = 0;
        List<Integer> weekEnds = new ArrayList<>();
        HashMap<String, DayOH> exceptionMap = new HashMap<>();
        int standardDay = 0;
        LocalDate startDate = null;
        LocalDate endDate = null;
        boolean isRecurring = false;
        globalStandardOH standardOH = null;

        public OperationalHour(Long ohID, List<DayOH> daysList, HashMap<String, DayOH> exceptionMap, globalStandardOH standardOH) {
            this.ohID = ohID;
            this.exceptionMap = exceptionMap;
            this.standardOH = standardOH;
            this.dayData = new HashMap<>();
            // dayData is keyed by day of week. A later entry for the same day replaces an earlier
            // one, but standardDay stays on the first standard day seen.
            for (DayOH eachDay : daysList) {
                this.dayData.put(eachDay.dayOfWeek(), eachDay);
                if(eachDay.isStandard() && standardDay == 0){
                    standardDay = eachDay.dayOfWeek();
                }
            }

            calculateWeekWorkTimeMillis();
        }

        /**
         * Both dates must be non-null, since toLocalDate is called on them directly. Instances
         * built with the shorter constructor keep null dates.
         */
        public OperationalHour(Long ohID, List<DayOH> daysList, HashMap<String, DayOH> exceptionMap, Date startDate, Date endDate, globalStandardOH standardOH, boolean isRecurring) {
            this(ohID, daysList, exceptionMap, standardOH);
            this.startDate = startDate.toLocalDate();
            this.endDate = endDate.toLocalDate();
            this.isRecurring = isRecurring;
        }

        private void calculateWeekWorkTimeMillis() {
            // This iterates the map, so each day number counts once even if daysList repeated it.
            // Non-working days add 0 to the weekly total and are listed in weekEnds.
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

        public DayOH getDayData(int dayOfWeek) {
            return dayData.get(dayOfWeek);
        }

        public LocalDate getStartDate(){
            return startDate;
        }

        public LocalDate getEndDate(){
            return endDate;
        }

        public long getStandardWorkTimeInMillis(){
            return standardOH.getWorkTimeInMillis();
        }

        /**
         * This reads the standard day from dayData, while the millisecond and minute getters read
         * standardOH. If no day was standard, standardDay is 0 and getDayData returns null here.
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
     * Holds the base hours, the special date-range hours that take priority over them, and
     * optional on-hold intervals and holidays.
     */
    public static class OHConf {
        private OperationalHour baseOperationalHours = null;
        private ArrayList<OperationalHour> specialOH = null;
        private List<OnHoldInterval> onHoldIntervals = null;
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

        /**
         * Null and empty lists both count as having no on-hold intervals.
         */
        public boolean hasOnHoldIntervals() {
            return onHoldIntervals != null && !onHoldIntervals.isEmpty();
        }

        public Set<Long> getHolidays() {
            return holidays;
        }

        public void setHolidays(Set<Long> holidays) {
            this.holidays = holidays;
        }

        /**
         * Null and empty sets both count as having no holidays.
         */
        public boolean hasHolidays() {
            return holidays != null && !holidays.isEmpty();
        }

        /**
         * Only year, month and day are read, in the calendar's own time zone. Calendar months
         * start at 0, hence the +1. specialOH must be non-null, and each entry needs start and end
         * dates, or the range check throws. The first matching entry in list order wins. Otherwise
         * the base hours apply.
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
     * Matches curDate against the inclusive range startDate..endDate. A non-recurring range is
     * checked once against its stored dates. A recurring range is moved onto curDate's year and
     * checked again. Both dates must be non-null. modifedDates, when given, receives the moved
     * dates, but only on the recurring path after the first check has failed.
     */
    private static boolean checkGivenDateIsInRange(LocalDate startDate, LocalDate endDate, LocalDate curDate, boolean isRecurring, HashMap<String, LocalDate> modifedDates){

        // This first check uses the stored years even for recurring ranges, so a date inside the
        // stored range matches without any year shifting.
        if (curDate.compareTo(startDate) >= 0 && curDate.compareTo(endDate) <= 0) {
            return true;
        }else if (isRecurring) {
            //Here we have to check the year.
            //First, we need to localize the main dates to the current year. But while doing this, we need to make sure that the months are not FEB 29.
            //Second, if isBefore returns true, then we can fix the year and try once again.

            boolean isMatchAvailable = false;

            // LocalDate.of below throws for Feb 29 in a non-leap year. In that case a Feb 29 start
            // becomes Mar 1 and a Feb 29 end becomes Feb 28, which keeps the moved range from
            // growing.
            if (startDate.getMonth() == Month.FEBRUARY && startDate.getDayOfMonth() == 29 && curDate.isLeapYear() == false) {
                startDate = startDate.plusDays(1);
            }

            if (endDate.getMonth() == Month.FEBRUARY && endDate.getDayOfMonth() == 29 && curDate.isLeapYear() == false) {
                endDate = endDate.minusDays(1);
            }

            //If the start and end date falls in the same year, then nothing happens
            startDate = LocalDate.of(curDate.getYear(), startDate.getMonth(), startDate.getDayOfMonth());
            endDate = LocalDate.of(curDate.getYear(), endDate.getMonth(), endDate.getDayOfMonth());
            //If they are different Eg: 2021-2022,2024-2025
            if(endDate.isBefore(startDate)){
                //First, final check is made with the curDate year
                endDate = endDate.plusYears(1);
                if(curDate.compareTo(startDate) >= 0 && curDate.compareTo(endDate) <= 0){
                    isMatchAvailable = true;
                }else{
                    //Otherwise, both the dates are moved back by one year.
                    endDate = endDate.minusYears(1);
                    startDate = startDate.minusYears(1);
                }
            }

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

        return false;
    }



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

        private void calculateWorkTimeInMillis() {
            // Same arithmetic as DayOH, but with no isWorking check. breakDetails must be non-null
            // here, because isEmpty is called on it directly.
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

            // A standard OH from 00:00 to 23:59 with no breaks is considered a full day,
            // and one minute is added so that it covers the whole 24 hours.
            if (startTimeHr.equals(0) && startTimeMn.equals(0)
                    && endTimeHr.equals(23) && endTimeMn.equals(59)
                    && breakDetails.isEmpty() && this.isStandard) {
                this.workTimeInMillis += 1;
                this.isFullDay = true;
            }
            this.workTimeInMillis = this.workTimeInMillis * 60 * 1000;
            this.workTimeInMillis = this.workTimeInMillis - this.breakTimeInMillis;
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
     * One weekday's hours. Breaks are sorted by order, and work time is computed once at
     * construction.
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
        private int dayOfWeek;
        private LocalDate startDate = null;
        private Long dateInMilliSeconds = null;
        private String dateInStr = null;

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
            if (this.breakDetails == null) {
                this.breakDetails = new ArrayList<>();
            } else {
                // The list passed in is the same object this field holds, so the caller's own list
                // is sorted by order in place.
                this.breakDetails.sort((first, second) -> Integer.compare(first.getOrder(), second.getOrder()));
            }
            this.dateInMilliSeconds = dateInMilliSeconds;
            this.dateInStr = dateInStr;
            this.calculateWorkTimeInMillis();
        }

        public DayOH(int day, boolean isWorking, Date startDate) {
            this.dayOfWeek = day;
            if (startDate != null) {
                this.startDate = startDate.toLocalDate();
            }
            this.isWorking = isWorking;
            this.calculateWorkTimeInMillis();
        }

        private void calculateWorkTimeInMillis() {
            // A non-working day keeps every time value at 0 and isOverflow false. A working day
            // built with the short constructor has 00:00-00:00 and is not standard, so its work
            // time is 0.
            if (isWorking) {
                // The span is worked out in minutes first. An end before the start means the shift
                // runs past midnight. For example, 22:00-06:00 gives 1440 + 360 - 1320 = 480
                // minutes. Equal start and end give 0 and are not treated as overflow.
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
                    // This adds one minute, not one millisecond, because the value is still in
                    // minutes here. 1439 + 1 = 1440 minutes, which becomes 86,400,000 ms below.
                    this.workTimeInMillis += 1;
                    this.isFullDay = true;
                }
                this.workTimeInMillis = this.workTimeInMillis * 60 * 1000;
                // Breaks are subtracted only after the conversion to milliseconds, so
                // getBreakTimeInMillis must already be in milliseconds. Minutes and seconds are
                // then derived by integer division, which drops any remainder.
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
}
