package com.calvodex.sdpod.v3api.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;

import java.sql.Date;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Shifts a time by a working duration under a site's operational hours, breaks, holidays, weekends
 * and on-hold intervals, one day at a time.
 */
public class OperationalHourUtil {
    private static final Logger LOGGER = Logger.getLogger(OperationalHourUtil.class.getName());

    /**
     * Represents an on-hold interval with start and end times in epoch milliseconds.
     * Used to pause time accumulation during SLA calculation.
     */
    public static class OnHoldInterval {
        private final long holdStartTime;
        private final long holdEndTime;

        /**
         * No ordering of start and end is checked. An interval whose end is before its start
         * yields zero overlap for every range.
         */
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

        /**
         * Returns the duration of overlap between this hold interval and the given time range.
         * Returns 0 if there is no overlap.
         *
         * @param rangeStart start of the time range (inclusive)
         * @param rangeEnd   end of the time range (exclusive)
         * @return duration in milliseconds of the overlap
         */
        public long getOverlapDuration(long rangeStart, long rangeEnd) {
            // Example: a hold of 10:00-12:00 against a range of 11:00-18:00 gives 1 hour. A hold
            // ending at or before the range start gives 0, as does an interval whose end is not
            // after its start.
            long overlapStart = Math.max(rangeStart, holdStartTime);
            long overlapEnd = Math.min(rangeEnd, holdEndTime);
            return Math.max(0, overlapEnd - overlapStart);
        }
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

        // Per-day steps and on-hold details are built only when a log object is passed; the
        // resulting time does not depend on it.
        boolean canCalculateTimeLog = (dueByTimeLog != null);

        // Passing prefetched data lets callers reuse one OHConf across calls; when it is null, the
        // data is loaded for the site and group.
        if (ohData == null) {
            ohData = getAllOperationalHourData(siteId, groupID);
        }

        // === ON-HOLD: use resolved intervals from OHConf ===
        List<OnHoldInterval> effectiveOnHoldIntervals = ohData.getOnHoldIntervals();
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
        TimeZone timeZone = ServiceDeskUtil.getInstance().getTimeZone(siteId);
        // This is a fixed 86,400,000 ms. Adding it moves by 24 hours, not by a calendar day, and
        // the two differ on days with a clock change.
        long DAY_IN_MILLIS = 24 * 60 * 60 * 1000L; // Milliseconds in a day

        LOGGER.log(Level.FINE, "SLAUtil.findTime() : time zone for site : {0}", new Object[]{timeZone});
        // When the site has no time zone, the calendar uses the JVM default zone.
        if (timeZone != null) {
            cal = (GregorianCalendar) Calendar.getInstance(timeZone, Locale.US);
        } else {
            cal = (GregorianCalendar) GregorianCalendar.getInstance(Locale.US);
        }

        cal.setTimeInMillis(startTime);
        // This is the zone the calendar actually uses, kept for the log.
        TimeZone appliedTimeZone = cal.getTimeZone();

        LOGGER.log(Level.FINE, "SLAUtil.findTime() : time zone applied for calculation(could be either the site's time zone OR timezone of server) : {0}", new Object[]{appliedTimeZone});
        LOGGER.log(Level.FINE, "OperationalHourUtil.findTime() : calculation start time in cal : " + cal);

        boolean beforeTime = false;
        // A negative amount always switches to backward mode. Setting handleBeforeTime true with a
        // positive amount has no effect, since beforeTime also needs a negative value. Example:
        // -7,200,000 becomes a backward move of 7,200,000 ms (2 hours).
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
        int maxCounter = 500;
        // The start may fall in the part of yesterday's window that runs past midnight. If so, the
        // first iteration uses yesterday's hours, but only when yesterday was a working day and
        // hours are not overridden.
        cal.add(Calendar.DATE, -1); // Check previous day for overflow hours

        DayOH prevDay = getActualDayOH(cal, ohData);
        if (prevDay.isOverflow() && !overRideOH) {
            long prevDayEndTime = getStartEndTimeInMillis(startTime, prevDay.getEndTimeHr(), prevDay.getEndTimeMn(), 0, timeZone);
            OperationalHour siteData = ohData.getActualOperationalHour(cal);
            // prevDayEndTime is yesterday's end hour and minute set on the start's date, which for
            // an overflow day is the real end. A start before it lies inside yesterday's window.
            if (prevDayEndTime > responseTime && checkIsWorkingWithOHData(siteData, cal, siteId, ohData, overRideHolidays, overRideWeekends)) {
                considerPrevDay = true; // We are in an overflow period from yesterday
            }
        }

        // The flag is reset on every call and set true only when the iteration limit is hit, so it
        // reflects the latest calculation.
        APIRequest apiRequest = APIContext.getAPIRequest();
        if(apiRequest != null) {
            apiRequest.setTransientValue("is_sla_limit_reached", false);
        }
        cal.add(Calendar.DATE, 1); // Move back to the original starting day

        int counterdays = 0; // Safety break for too many iterations/days
        JSONArray dayWiseSteps = new JSONArray();

        while (deltaTime > 0) { // Loop until all 'deltaTime' is distributed or the counter crosses 500
            JSONObject currentDay = new JSONObject();
            currentDay.put("Remaining_hours", convertMillisecondsToTime(deltaTime));
            OperationalHour siteData = ohData.getActualOperationalHour(cal);
            boolean is24X7 = siteData.isRoundTheClock();
            // Past 500 iterations the loop stops and the time reached so far is returned, without
            // throwing. Each visited day and each day skipped by a hold counts as one.
            if (counterdays <= maxCounter) {
                boolean isWorkingDay = checkIsWorkingWithOHData(siteData, cal, siteId, ohData, overRideHolidays, overRideWeekends);
                int startTimeHrs = 0, startTimeMins = 0, endTimeHrs = 0, endTimeMins = 0, endTimeSecs = 0;

                // With considerPrevDay the day is treated as working even if today is a holiday or
                // weekend, because the time belongs to yesterday's window.
                if (!considerPrevDay && !isWorkingDay) { // Check if current day is a non-working day (weekend/holiday)
                    if (!overRideOH && !is24X7) {
                        // Use getActualDayOH to get the day's OH
                        DayOH dayOH = getActualDayOH(cal, siteData);

                        startTimeHrs = dayOH.getStartTimeHr();
                        startTimeMins = dayOH.getStartTimeMn();

                        endTimeHrs = dayOH.getEndTimeHr();
                        endTimeMins = dayOH.getEndTimeMn();
                        endTimeSecs = (dayOH.getIsFullDay()) ? 59 : 0; // Only seconds affected by full day on non-working days
                    } else {
                        startTimeHrs = 0;
                        startTimeMins = 0;
                        endTimeHrs = 23;
                        endTimeMins = 59;
                        endTimeSecs = 59;
                    }

                    if (beforeTime) {
                        // Moving backward from a non-working day, the calendar goes to the end of
                        // the previous day's hours. For an overflow day, responseTime is pushed
                        // one day later, to the window's real end after midnight.
                        moveAndSetTimeInCalendar(cal, -1, endTimeHrs, endTimeMins, endTimeSecs); // Move to previous day's end time
                        DayOH preDayOhData = getActualDayOH(cal, ohData);
                        if (!overRideOH) {
                            setTimeInCalendar(cal, preDayOhData.getEndTimeHr(), preDayOhData.getEndTimeMn(), preDayOhData.isFullDay ? 59 : 0);
                        }
                        responseTime = cal.getTimeInMillis();
                        if (!overRideOH && preDayOhData.isOverflow()) {
                            responseTime = responseTime + DAY_IN_MILLIS; // Adjust for overflow if moving backward
                        }
                    } else { // Moving forward from a non-working day
                        currentDay.put("Current_day", cal.getTimeInMillis());
                        currentDay.put("is_non_working", true);
                        dayWiseSteps.put(currentDay);
                        // Moving forward, a non-working day contributes nothing. Unless hours are
                        // overridden, the next day's own opening time sets where counting resumes.
                        moveAndSetTimeInCalendar(cal, 1, startTimeHrs, startTimeMins, 0); // Move to the start of the next day
                        DayOH nextDayOhData = getActualDayOH(cal, ohData);
                        if (!overRideOH) {
                            setTimeInCalendar(cal, nextDayOhData.getStartTimeHr(), nextDayOhData.getStartTimeMn(), 0);
                        }
                        responseTime = cal.getTimeInMillis();
                    }
                } else { // It's a working day (or we're in an overflow period from previous day)
                    DayOH dayOH = null;
                    if (considerPrevDay) { // If it's from an overflow, we consider the previous day's OH for its start/end times
                        // The calendar is stepped back so its date matches the day whose hours are
                        // used. Moving forward, it is later reset from responseTime.
                        cal.add(Calendar.DATE, -1);
                        dayOH = getActualDayOH(cal, ohData);
                    } else {
                        dayOH = getActualDayOH(cal, siteData);
                    }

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
                    long cur_day_eTime = getStartEndTimeInMillis((beforeTime ? cal.getTimeInMillis() : (responseTime - (considerPrevDay ? DAY_IN_MILLIS : 0))), endTimeHrs, endTimeMins, endTimeSecs, timeZone);

                    // An overflow window ends after midnight. Example: for hours 22:00-06:00, the
                    // 06:00 end on the start's date comes before 22:00, so a day is added to reach
                    // 06:00 the next morning.
                    if (dayOH.isOverflow() && !overRideOH) {
                        cur_day_eTime = cur_day_eTime + DAY_IN_MILLIS;
                    }
                    // Yesterday's overflow applies only to the first iteration; later days use
                    // their own hours.
                    considerPrevDay = false;

                    if (beforeTime) {
                        moveAndSetTimeInCalendar(cal, -1, endTimeHrs, endTimeMins, endTimeSecs);
                        DayOH preDayOhData = getActualDayOH(cal, ohData);
                        if (!overRideOH && preDayOhData.isOverflow()) {
                            moveAndSetTimeInCalendar(cal, 1, preDayOhData.getEndTimeHr(), preDayOhData.getEndTimeMn(), endTimeSecs);
                            if (cur_day_sTime < cal.getTimeInMillis()) {
                                cur_day_sTime = cal.getTimeInMillis(); // Adjust start time if it's before prev day's overflow end
                            }
                        } else {
                            cal.add(Calendar.DATE, 1);
                        }
                    }
                    currentDay.put("Current_day", cal.getTimeInMillis());

                    // The day's window has already ended. Moving forward, today contributes no
                    // time and the calculation resumes at the next day's opening.
                    if (responseTime > cur_day_eTime) { // If current responseTime is after business hours on this day
                        if (beforeTime) {
                            responseTime = cur_day_eTime; // Move it to the end of this day (and then continue backward)
                        } else {// Move to next day and set it to the start of business hours
                            moveAndSetTimeInCalendar(cal, 1, startTimeHrs, startTimeMins, 0);
                            DayOH nextDayOhData = getActualDayOH(cal, ohData);
                            if (!overRideOH) {
                                setTimeInCalendar(cal, nextDayOhData.getStartTimeHr(), nextDayOhData.getStartTimeMn(), 0);
                            }
                            responseTime = cal.getTimeInMillis();
                            // responseTime never moves back before the end of today's window, for
                            // the same reason as in the step that advances after a short day.
                            if (responseTime < cur_day_eTime) {
                                responseTime = cur_day_eTime; // Ensure responseTime is not before end of current businees hours
                            }
                            currentDay.put("Available_hours", "00:00:00");
                            currentDay.put("Remaining_hours", convertMillisecondsToTime(deltaTime));
                            dayWiseSteps.put(currentDay);
                        }
                    } else {
                        // Before the window opens, no time before the opening counts today.
                        // Forward counting starts at the opening; backward moves to the previous
                        // day's end.
                        if (responseTime < cur_day_sTime) { // If current responseTime is before business hours on this day
                            if (beforeTime) {
                                moveAndSetTimeInCalendar(cal, -1, endTimeHrs, endTimeMins, endTimeSecs); // Move to previous day's end time
                                DayOH preDayOhData = getActualDayOH(cal, ohData);
                                if (!overRideOH) {
                                    setTimeInCalendar(cal, preDayOhData.getEndTimeHr(), preDayOhData.getEndTimeMn(), preDayOhData.isFullDay ? 59 : 0);
                                }
                                responseTime = cal.getTimeInMillis();
                                cur_day_sTime = getStartEndTimeInMillis(cal.getTimeInMillis(), preDayOhData.getStartTimeHr(), preDayOhData.getStartTimeMn(), 0, timeZone);
                            } else { // Move to current day's start time
                                responseTime = cur_day_sTime;
                            }
                        }

                        // This is the working time left in today's window from responseTime:
                        // forward up to the end, backward back to the start. Breaks and holds are
                        // taken off below. Example: with a window of 09:00-18:00 and responseTime
                        // 14:00, forward gives 5h and backward gives 5h. With responseTime 16:00
                        // instead, forward gives 2h and backward gives 7h.
                        long cur_oper_time = (beforeTime) ? responseTime - cur_day_sTime : cur_day_eTime - responseTime; // Remaining operational time on this day from responseTime

                        // Adjust for break times if any
                        int dayStartTime = dayOH.getStartTimeHr() * 60 + dayOH.getStartTimeMn();
                        // nextDay is carried across breaks in this loop, which is why break order
                        // matters.
                        boolean nextDay = false;
                        if (!overRideOH) {
                            for (BreakConf breakConf : dayOH.breakDetails) {
                                long breakStartTime = getStartEndTimeInMillis((beforeTime ? cal.getTimeInMillis() : responseTime), breakConf.getBreakStartTimeHr(), breakConf.getBreakStartTimeMn(), 0, timeZone);
                                long breakEndTime = getStartEndTimeInMillis((beforeTime ? cal.getTimeInMillis() : responseTime), breakConf.getBreakEndTimeHr(), breakConf.getBreakEndTimeMn(), 0, timeZone);
                                long breakStartInMinutes = breakConf.getBreakStartTimeHr() * 60 + breakConf.getBreakStartTimeMn();

                                // Once a break has been placed on the following calendar day,
                                // every later break in breakDetails is placed there too, so breaks
                                // must be listed in order from the day's start. On an overflow
                                // day, a break that itself crosses midnight only has its end moved
                                // a day. A break whose start minute is earlier than the day's
                                // start minute lies after midnight. Example: hours 22:00-06:00 and
                                // break 02:00-02:30 give 120 < 1320, so both ends move one day.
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

                                // Moving backward, a break counts only when it starts at or after
                                // the window start. A break inside the window at or before
                                // responseTime counts in full; one containing responseTime counts
                                // only its passed part.
                                if (beforeTime) {
                                    if (breakStartTime < cur_day_sTime) {// Break is not considered, it is before start time here. 
                                    } else if (responseTime >= breakEndTime) {
                                        // responseTime lies after break
                                        cur_oper_time = cur_oper_time - breakConf.getBreakTimeInMillis();
                                    } else if (responseTime > breakStartTime && responseTime < breakEndTime) { // responseTime lies within break
                                        cur_oper_time = cur_oper_time - (responseTime - breakStartTime);
                                    }
                                } else {
                                    // Moving forward, a break at or after responseTime counts in
                                    // full; one containing responseTime counts only its remaining
                                    // part.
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
                        // Per-day hold details are collected only when a log object was given.
                        // Otherwise the array stays null, and the later null checks rely on that.
                        JSONArray onHoldDayDetails = (canCalculateTimeLog && hasOnHoldIntervals && !beforeTime) ? new JSONArray() : null;
                        // On-hold time is deducted only when moving forward. A backward move
                        // ignores the intervals entirely and never advances the pointer.
                        if (hasOnHoldIntervals && !beforeTime) {
                            LOGGER.log(Level.FINE, "OnHold day-level deduction: processing intervals from onHoldIndex={0}, responseTime={1}, cur_day_eTime={2}, cur_oper_time={3}",
                                    new Object[]{onHoldIndex, responseTime, cur_day_eTime, cur_oper_time});
                            // The pointer only moves forward, so intervals must be sorted by
                            // start, and each interval ending by today is passed once over the
                            // whole run. An interval that reaches past today stays at the pointer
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
                                long overlap = holdInterval.getOverlapDuration(responseTime, cur_day_eTime);
                                if (overlap > 0) {
                                    // Subtract only the non-break portion of the on-hold window.
                                    // Break time within the on-hold window should be excluded since breaks
                                    // are not operational time (we already counted cur_oper_time excluding breaks).
                                    long overlapStart = Math.max(responseTime, holdInterval.getHoldStartTime());
                                    long overlapEnd = Math.min(cur_day_eTime, holdInterval.getHoldEndTime());
                                    if (!overRideOH) {
                                        // Break time inside the overlap was already taken out of
                                        // cur_oper_time by the break loop, so subtracting it again
                                        // would count it twice.
                                        long breakTimeInOverlap = getBreakOverlapForOnHold(overlapStart, overlapEnd, dayOH, responseTime, timeZone, dayStartTime, dayOH.isOverflow());
                                        if (breakTimeInOverlap > 0) {
                                            LOGGER.log(Level.FINE, "OnHold day-level: breakTimeInOverlap={0}ms within on-hold window [{1}, {2}], "
                                                            + "adjusting overlap from {3} to {4}",
                                                    new Object[]{breakTimeInOverlap, overlapStart, overlapEnd, overlap, overlap - breakTimeInOverlap});
                                            overlap -= breakTimeInOverlap;
                                        }
                                    }
                                    if (overlap > 0) {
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
                                    LOGGER.log(Level.FINE, "OnHold day-level: interval at index={0} extends beyond day (holdEndTime={1} > cur_day_eTime={2}), pausing pointer",
                                            new Object[]{onHoldIndex, holdInterval.getHoldEndTime(), cur_day_eTime});
                                    break;
                                }
                                // Hold interval is fully consumed by today — advance pointer
                                LOGGER.log(Level.FINE, "OnHold day-level: interval at index={0} fully consumed (holdEndTime={1} <= cur_day_eTime={2}), advancing pointer",
                                        new Object[]{onHoldIndex, holdInterval.getHoldEndTime(), cur_day_eTime});
                                onHoldIndex++;
                            }
                            // Safety floor: if entire working window is on-hold, cur_oper_time goes negative
                            if (cur_oper_time < 0) {
                                LOGGER.log(Level.FINE, "OnHold day-level: cur_oper_time went negative ({0}), flooring to 0 \u2014 entire working window was on-hold", new Object[]{cur_oper_time});
                                cur_oper_time = 0;
                            }
                            LOGGER.log(Level.FINE, "OnHold day-level deduction complete: onHoldIndex={0}, cur_oper_time={1}",
                                    new Object[]{onHoldIndex, cur_oper_time});
                        }

                        // Equality falls into the else branch, so a delta that exactly fills the
                        // window ends at the window's end on this day instead of moving to the
                        // next day.
                        if (deltaTime > cur_oper_time) {
                            // Not enough time in the current working window of this day
                            deltaTime = deltaTime - cur_oper_time; // Reduce the remaining deltaTime
                            if (beforeTime) {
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
                                    OnHoldInterval currentHold = effectiveOnHoldIntervals.get(onHoldIndex);
                                    long holdEndMs = currentHold.getHoldEndTime();
                                    // Counts whole days between the end of today's window and the
                                    // hold end, truncated. Example: a hold ending 3 days 5 hours
                                    // after cur_day_eTime gives daysToSkip 3. The calendar jumps 2
                                    // days here and one more below, so the day the hold ends still
                                    // goes through normal processing, where the pointer deduction
                                    // takes off its remaining part.
                                    long daysToSkip = (holdEndMs - cur_day_eTime) / DAY_IN_MILLIS;
                                    if (daysToSkip > 1) {
                                        // Skip ahead but leave at least the last day for normal processing
                                        int skipDays = (int)(daysToSkip - 1);
                                        cal.add(Calendar.DATE, skipDays);
                                        // Skipped days count against the 500-iteration limit, so a
                                        // long hold uses up that budget as if each day had been
                                        // walked.
                                        counterdays += skipDays;
                                        LOGGER.log(Level.FINE, "OnHold fast-forward: skipping {0} days (hold ends at {1}), counterdays now={2}",
                                                new Object[]{skipDays, holdEndMs, counterdays});
                                        if (canCalculateTimeLog) {
                                            currentDay.put("on_hold_fast_forward_days", skipDays);
                                            currentDay.put("on_hold_fast_forward_until", holdEndMs);
                                        }
                                    }
                                }
                                moveAndSetTimeInCalendar(cal, 1, startTimeHrs, startTimeMins, 0); // Move to next day's start
                                DayOH nextDayOhData = getActualDayOH(cal, ohData);

                                if (!overRideOH) {
                                    setTimeInCalendar(cal, nextDayOhData.getStartTimeHr(), nextDayOhData.getStartTimeMn(), 0);
                                }
                                responseTime = cal.getTimeInMillis();
                                // responseTime never moves back before the end of the window just
                                // used, so time already counted is not counted again when the next
                                // day's opening falls earlier.
                                if (responseTime < cur_day_eTime) { // If moving to next day, responseTime should be at least end time of previous day
                                    responseTime = cur_day_eTime;
                                }
                            }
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

                                if (!overRideOH) {
                                    boolean nextDayBreak = false;
                                    for (BreakConf breakConf : dayOH.breakDetails) {
                                        long breakStartTime = getStartEndTimeInMillis(responseTime, breakConf.getBreakStartTimeHr(), breakConf.getBreakStartTimeMn(), 0, timeZone);
                                        long breakEndTime = getStartEndTimeInMillis(responseTime, breakConf.getBreakEndTimeHr(), breakConf.getBreakEndTimeMn(), 0, timeZone);
                                        long breakStartInMinutes = breakConf.getBreakStartTimeHr() * 60 + breakConf.getBreakStartTimeMn();

                                        // This uses the same day placement as the break deduction
                                        // above, based on responseTime, so these windows line up
                                        // with the breaks already left out of cur_oper_time.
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
                                    // Every hold still running after responseTime is included, not
                                    // just those from onHoldIndex, because the final span may
                                    // reach holds beyond today's window. Holds starting past the
                                    // expected end are cut off in the loop.
                                    if (holdInterval.getHoldEndTime() > responseTime) {
                                        skipWindows.add(new long[]{holdInterval.getHoldStartTime(), holdInterval.getHoldEndTime()});
                                    }
                                }

                                // Sorting by start is needed before merging and for the early stop
                                // in the loop below. A break and a hold that overlap become one
                                // window, so their shared time is added to deltaTime only once.
                                skipWindows.sort((a, b) -> Long.compare(a[0], b[0]));
                                List<long[]> mergedWindows = mergeSkipWindows(skipWindows);

                                LOGGER.log(Level.FINE, "OnHold final-day UNIFIED: {0} skip windows merged into {1} windows",
                                        new Object[]{skipWindows.size(), mergedWindows.size()});

                                // 2. Window-based deltaTime expansion:
                                //    For each merged skip window overlapping [responseTime, expectedEndTime),
                                //    add the not yet counted part of the overlap to deltaTime.
                                //
                                //    Convergence: iterate until no window adds more time.
                                long[] accountedPerWindow = new long[mergedWindows.size()];
                                boolean deltaChanged = true;

                                // Adding skipped time pushes expectedEndTime later, which can
                                // reach a window the earlier pass stopped short of, so the loop
                                // repeats until a full pass adds nothing. accountedPerWindow keeps
                                // how much of each window is already in deltaTime, so a window
                                // whose overlap grows only adds the difference. Example:
                                // responseTime 09:00, deltaTime 2h, break 10:00-10:30, hold
                                // 11:00-12:00. Pass one adds 30 min for the break (end 11:30) and
                                // 30 min of the hold (end 12:00). Pass two sees the whole hour of
                                // the hold and adds the other 30 min (end 12:30). Pass three adds
                                // nothing. The loop ends because each window can add at most its
                                // own length.
                                while (deltaChanged) {
                                    deltaChanged = false;
                                    long expectedEndTime = responseTime + deltaTime;

                                    for (int i = 0; i < mergedWindows.size(); i++) {
                                        long[] window = mergedWindows.get(i);
                                        if (window[1] > responseTime) {
                                            if (window[0] >= expectedEndTime) {
                                                // Windows are in start order, so once one starts at
                                                // or after the expected end, no later window can
                                                // overlap in this pass.
                                                break;
                                            }
                                            long windowOverlapStart = Math.max(window[0], responseTime);
                                            long windowOverlapEnd = Math.min(window[1], expectedEndTime);
                                            long skipDuration = windowOverlapEnd - windowOverlapStart;

                                            if (skipDuration > 0) {
                                                long alreadyAccounted = accountedPerWindow[i];
                                                long newPortion = skipDuration - alreadyAccounted;
                                                if (newPortion > 0) {
                                                    deltaTime += newPortion;
                                                    accountedPerWindow[i] = skipDuration;
                                                    deltaChanged = true;

                                                    expectedEndTime = responseTime + deltaTime;

                                                    LOGGER.log(Level.FINE, "OnHold final-day UNIFIED: window[{0},{1}] newPortion={2}ms, deltaTime={3}",
                                                            new Object[]{window[0], window[1], newPortion, deltaTime});
                                                }
                                            }
                                        }
                                    }
                                }

                                LOGGER.log(Level.FINE, "OnHold final-day UNIFIED convergence complete: final deltaTime={0}", new Object[]{deltaTime});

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
                                if (!overRideOH) {
                                    for (BreakConf breakConf : dayOH.breakDetails) {
                                        long breakStartTime = getStartEndTimeInMillis((beforeTime ? cal.getTimeInMillis() : responseTime), breakConf.getBreakStartTimeHr(), breakConf.getBreakStartTimeMn(), 0, timeZone);
                                        long breakEndTime = getStartEndTimeInMillis((beforeTime ? cal.getTimeInMillis() : responseTime), breakConf.getBreakEndTimeHr(), breakConf.getBreakEndTimeMn(), 0, timeZone);
                                        long breakStartInMinutes = breakConf.getBreakStartTimeHr() * 60 + breakConf.getBreakStartTimeMn();

                                        // This is the same day placement as above. nextDay is
                                        // reset first because the flag left by the deduction loop
                                        // would otherwise shift every break.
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
                                            // Breaks are checked in list order against the already
                                            // grown deltaTime, so adding one break can carry the
                                            // end across a later break, which is then added too.
                                            // Moving backward, a break counts in full when
                                            // responseTime is at or after its end and the move
                                            // would reach before that end. When responseTime is
                                            // inside the break, only the part already passed
                                            // counts.
                                            if (responseTime >= breakEndTime && responseTime - deltaTime < breakEndTime) {
                                                deltaTime = deltaTime + breakConf.getBreakTimeInMillis(); // Adjust deltaTime for subtraction
                                            } else if (responseTime < breakEndTime && responseTime > breakStartTime) {
                                                deltaTime = deltaTime + (responseTime - breakStartTime); // Covering part of break
                                            }
                                        } else {
                                            // Moving forward, a break counts in full when it
                                            // starts at or after responseTime and the end reached
                                            // so far crosses its start. When responseTime is
                                            // inside the break, only the rest of the break is
                                            // added.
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
                            // For the last day, only holds starting before the final responseTime
                            // are logged, since later ones did not delay the result. The MAX_VALUE
                            // default drops entries without hold_start.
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
                            // A negative value ends the while loop, which only runs while
                            // deltaTime is positive.
                            deltaTime = -1l; // Exit the loop as time has been distributed
                        }
                    }
                }

                // Moving forward, the calendar follows responseTime so the next iteration reads
                // that day. Moving backward, the calendar is moved by the steps above and
                // responseTime is tracked separately.
                if (!beforeTime) {
                    cal.setTimeInMillis(responseTime);
                }
                counterdays++;
            } else { // Safety break if calculation takes too many iterations
                LOGGER.log(Level.SEVERE, "Unable to find response time -counter crossed 500. DueBy time obtained so far is {0}", new Object[]{dueByTime});
                if(apiRequest != null) {
                    apiRequest.setTransientValue("is_sla_limit_reached", true);
                }
                break;
            }
        }

        // When the iteration limit was hit, this is the partial time reached, not a completed
        // result.
        dueByTime = responseTime; // Final calculated time

        LOGGER.log(Level.FINE, "OperationalHourUtil.findTime() : after final adjustment... " +
                "Calculated Date(final) : " + (new java.util.Date(cal.getTimeInMillis())));
        LOGGER.log(Level.FINE, "OperationalHourUtil.findTime() : final time : " + cal);
        LOGGER.log(Level.FINE, "OperationalHourUtil.findTime() end : " + System.currentTimeMillis() +
                "\nDuration for SLAUtil.addTime() : " + (System.currentTimeMillis() - methodStartTime));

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
            // Version ids are looked up only when special hours exist; otherwise an empty array is
            // logged.
            if (!ohData.getSpecialOH().isEmpty()) {
                SelectQuery sql = new SelectQueryImpl(Table.getTable("OperationalHourVersions"));
                sql.addSelectColumn(Column.getColumn("OperationalHourVersions", "OPERATIONALHOURSDEFID"));
                sql.addSelectColumn(Column.getColumn("OperationalHourVersions", "IS_CURRENT_VERSION"));
                sql.addSelectColumn(Column.getColumn("OperationalHourVersions", "VERSIONID"));

                Criteria sohCriteria = new Criteria(Column.getColumn("OperationalHourVersions", "OPERATIONALHOURSDEFID"), ohData.getSpecialOH().stream().map(OperationalHour::getOhID).toArray(), 8);
                Criteria currentVerionsCriteria = new Criteria(Column.getColumn("OperationalHourVersions", "IS_CURRENT_VERSION"), true, 0);
                sql.setCriteria(sohCriteria.and(currentVerionsCriteria));

                DataObject associationDO = DataAccessUtil.getInstance().get(sql);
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

}
