package com.calvodex.sdpod.v3api.utils;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.common.DateTime;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Iterator;
import java.util.TimeZone;
import java.util.logging.Level;
import java.util.logging.Logger;

public class OperationalHourUtil {

    private static final Logger LOGGER = Logger.getLogger(OperationalHourUtil.class.getName());

    /**
     * Returns the working time in ms between createdTime and completedTime under operational
     * hours, weekends and holidays, each of which can be overridden. Full weeks and remainder days
     * are counted first, then the created and completed days are trimmed and holidays removed.
     */
    private long getWorkingHoursDeltaTime(long createdTime, long completedTime, Long siteId, Long groupID, Boolean checkStartPreviousDay, boolean overrideOH, boolean overrideWeekends, boolean overrideHolidays, OperationalHour appliedOH, OHConf ohData) throws Exception {
        LOGGER.log(Level.INFO, "in getNewWorkingTimeDifference >>> completedTime : {0}| createdTime : {1}| site : {2} ", new Object[]{new java.util.Date(completedTime), new java.util.Date(createdTime), siteId});
        long diff = 0;
        boolean createdTimePrevDay = false, completedTimePrevDay = false;
        // When completedTime is not after createdTime, the result stays 0.
        if (completedTime > createdTime) {

            // With all three overrides every moment counts, so the plain difference is exact.
            if (overrideOH && overrideWeekends && overrideHolidays) {
                LOGGER.log(Level.FINE, "All overriding rules are enabled. Hence it will be calendar subtract");
                diff = completedTime - createdTime;
            } else {

                //Calendar weekday numbering starts from Sunday
                TimeZone timeZone = ServiceDeskUtil.getInstance().getTimeZone(siteId);
                // Day boundaries and weekdays are taken in the site's time zone.
                Calendar cal = DateTime.getCalendarInstance(timeZone);
                cal.setTimeInMillis(createdTime);
                int weekDay = cal.get(Calendar.DAY_OF_WEEK);
                DayOH day = appliedOH.getDayData(weekDay);
                long createdDayStartTime = 0, createdDayStartHours = 0;

                // Only when OH applies and the caller asks does the previous day's overflow tail
                // get checked for createdTime.
                if (!overrideOH && checkStartPreviousDay) {
                    //Need to check for overflow here
                    cal.add(Calendar.DATE, -1);
                    DayOH prevDay = getActualDayOH(cal, ohData);
                    if (prevDay.isOverflow()) { //If prev day is overflow day, check if createdTime falls within its time
                        // The end hour is applied to createdTime's own date. For an overflow day
                        // that date is the one after it started. Example: previous day 17:00-03:00
                        // and created 01:30, so 03:00 > 01:30 and createdTime lies in the previous
                        // day's tail.
                        long prevDayEndTime = getStartEndTimeInMillis(createdTime, prevDay.getEndTimeHr(), prevDay.getEndTimeMn(), 0, timeZone);
                        if (prevDayEndTime > createdTime) { //Yes, createdTime falls within previous day end time
                            LOGGER.log(Level.FINE, "Overflow case : Created time falls within previous day end time");
                            createdDayStartTime = getStartEndTimeInMillis(createdTime, prevDay.getStartTimeHr(), prevDay.getStartTimeMn(), 0, timeZone);
                            // The start hour on the created date minus one day gives the previous
                            // day's real start, e.g. yesterday 17:00.
                            createdDayStartTime -= 86400000L;
                            createdDayStartHours = (prevDay.getStartTimeHr() * 60 * 60 * 1000) + (prevDay.getStartTimeMn() * 60 * 1000);
                            createdTimePrevDay = true;
                        }
                    }
                }
                // Zero means the overflow branch did not set a start. With overrideOH the day
                // starts at midnight.
                if (createdDayStartTime == 0) {
                    createdDayStartTime = getStartEndTimeInMillis(createdTime, (overrideOH ? 0 : day.getStartTimeHr()), (overrideOH ? 0 : day.getStartTimeMn()), 0, timeZone);
                    // Only read when OH is not overridden, so the override is not applied here.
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
                        // Unlike the created side, this uses >=, so a completion exactly at the
                        // previous day's end still counts as that day's tail.
                        if (prevDayEndTime >= completedTime) { //Yes, completedTime falls within previous day end time
                            LOGGER.log(Level.FINE, "Overflow case : Completed time falls within previous day end time");
                            completedDayEndTime = prevDayEndTime;
                            completedDayEndHours = (prevDay.getEndTimeHr() * 60 * 60 * 1000) + (prevDay.getEndTimeMn() * 60 * 1000);
                            completedTimePrevDay = true;
                            // Later overflow and working-day checks must use the day that owns
                            // completedTime.
                            day = prevDay; //To find work or break time later
                        }
                    }
                }
                if (completedDayEndTime == 0) {
                    completedDayEndTime = getStartEndTimeInMillis(completedTime, (overrideOH ? 23 : day.getEndTimeHr()), (overrideOH ? 59 : day.getEndTimeMn()), ((overrideOH || day.getIsFullDay()) ? 59 : 0), timeZone);
                    if (day.isOverflow() && !overrideOH) {
                        // An overflow day's end hour lies on the next calendar date. Example: Mon
                        // 17:00-03:00 ends Tue 03:00.
                        completedDayEndTime = completedDayEndTime + 86400000L; //Need to add currentday millis if overflow
                    }
                    completedDayEndHours = (day.getEndTimeHr() * 60 * 60 * 1000) + (day.getEndTimeMn() * 60 * 1000);
                }

                // Counts the calendar dates spanned, both ends included. Example: Mon 09:00 to Wed
                // 17:00 is 56h, giving 2 + 1 = 3 days. Mon 09:00 to Mon 17:00 gives 0 + 1 = 1 day.
                long diffInDays = (completedDayEndTime - createdDayStartTime) / 86400000L + 1;
                long weeks = diffInDays / 7L;
                int balDays = (int) (diffInDays % 7L);

                LOGGER.log(Level.FINE, "Key factors : diffInDays : {0} , weeks : {1} , balDays : {2}", new Object[]{diffInDays, weeks, balDays});
                // Integer division of the span drops a calendar date when the completed day's end
                // hour is earlier than the created day's start hour. Example: created day starts
                // 17:00 and the next day ends 12:30, so the span is 19.5h, giving 0 + 1 = 1 day.
                // The span really covers two dates, so one day is added back.
                if (!overrideOH && (!day.isOverflow()) && (completedDayEndHours < createdDayStartHours)) {
                    //When next day has less timing that the current day and if check out day is non-overflow
                    //Example 09.00-12.30 and 09.00-17.00
                    balDays++;
                }
                // An overflow completed day had its end moved to the following date, which adds
                // one date too many when its end hour is later than the created day's start.
                // Example: created day starts 02:00 and Tue runs 17:00-03:00, so the end is Wed
                // 03:00. The span is 49h, giving 2 + 1 = 3 days, but only Mon and Tue are spanned,
                // so one day is taken off.
                if (!overrideOH && day.isOverflow() && (completedDayEndHours > createdDayStartHours)) {
                    //When next day has more timing that the current day and if check out day is overflow
                    //Example 17.00-03.00 and 17:00-19:00
                    balDays--;
                }

                // Holidays held in ohData take precedence. Otherwise they come from the site's
                // holiday DataObject.
                boolean useInMemoryHolidays = ohData != null && ohData.hasHolidays(); //Holidays held in the OH configuration are used instead of the holiday DO
                long holidayTimeInMillis = 0;

                DataObject holidayDO = null;
                if (!overrideHolidays) {
                    if (useInMemoryHolidays) {
                        Calendar startCal = DateTime.getCalendarInstance(timeZone);
                        Calendar endCal = DateTime.getCalendarInstance(timeZone);
                        startCal.setTimeInMillis(createdDayStartTime);
                        endCal.setTimeInMillis(completedDayEndTime);

                        // Holiday instants are read on a GMT calendar. The window therefore takes
                        // the local created and completed dates as GMT day bounds, from
                        // 00:00:00.000 to 23:59:59.999.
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
                            int dayOfWeek = holidayCal.get(Calendar.DAY_OF_WEEK);
                            // Weekend holidays are skipped because non-working days already add
                            // nothing in the week loop. When weekends are overridden they do
                            // count, and so are removed.
                            if (appliedOH.getWeekEnds().contains(dayOfWeek) && !overrideWeekends) {
                                continue;
                            }
                            if (!overrideOH && !overrideWeekends) {
                                holidayTimeInMillis += getActualDayOH(holidayCal, ohData).getWorkTimeInMillis();
                            } else {
                                // Under either override the week loop counts a whole 86400000 ms
                                // per day, so a holiday removes the same amount.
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

                // Index is DAY_OF_WEEK - 1, so SUNDAY (1) maps to 0. Each weekday starts with the
                // number of full weeks.
                long wk_count[] = {weeks, weeks, weeks, weeks, weeks, weeks, weeks}; //Setting to weeks initially because weekday order is SUN,MON,TUE...

                cal.setTimeInMillis(createdDayStartTime); //Setting calendar to check in date
                // Remainder days go to consecutive weekdays starting at the created day. Example:
                // 10 days starting on a Wednesday gives 1 week and 3 extra days, so Wed, Thu and
                // Fri are counted twice and the other weekdays once.
                for (int i = 0; i < balDays; i++) { //balDays holds the extra days
                    wk_count[cal.get(Calendar.DAY_OF_WEEK) - 1]++; //Checking for week day numbering. Also notice -1 for this 0-based array
                    cal.add(Calendar.DATE, 1); // Add a day and keep looping
                }

                LOGGER.log(Level.FINE, "Final week count array object after within time frame : {0}", new Object[]{Arrays.toString(wk_count)});
                // Walks the seven consecutive dates starting at the created day, then steps 7 days
                // at a time. Each counted date is therefore passed to getActualDayOH as a real
                // date, not just as a weekday.
                for (int i = 1; i < 8; i++) {
                    // Each weekday restarts from the created day so the 7-day steps of the
                    // previous weekday do not carry over.
                    cal.setTimeInMillis(createdDayStartTime); //Reset for each weekday, else the weeks added for the previous weekday would carry over
                    if (i > 1) {
                        cal.add(Calendar.DATE, i - 1);
                    }
                    int dayOfWeek = cal.get(Calendar.DAY_OF_WEEK);
                    for (long j = wk_count[dayOfWeek - 1]; j > 0; j--) { //Checking for week day numbering. Also notice -1 for this 0-based array
                        DayOH dayOH = getActualDayOH(cal, ohData);
                        long workTimePerDay = ((overrideOH || overrideWeekends) ? 86400000L : dayOH.getWorkTimeInMillis());
                        // Non-working days add nothing unless weekends are overridden.
                        if (dayOH.getIsWorking() || overrideWeekends) {
                            diff = diff + workTimePerDay;
                        }
                        cal.add(Calendar.DATE, 7);
                    }
                }

                LOGGER.log(Level.FINE, "Diff time after complete week calculation : {0}", new Object[]{diff});

                ///////////////////////////////////////// Checking for checkIn ///////////////////////////////////////////////////////////
                boolean isWorkingDay = false;

                // The week loop counted the created day in full, so the time before createdTime is
                // trimmed here. For a created time in the overflow tail, the previous date owns
                // it.
                cal.setTimeInMillis(createdTime - (createdTimePrevDay ? 86400000L : 0)); //Setting calendar to check in date
                day = getActualDayOH(cal, ohData);
                createdDayStartTime = getStartEndTimeInMillis(createdTime - (createdTimePrevDay ? 86400000L : 0), (overrideOH ? 0 : day.getStartTimeHr()), (overrideOH ? 0 : day.getStartTimeMn()), 0, timeZone);
                // If createdTime is at or before the day's start, nothing is trimmed.
                if (createdTime > createdDayStartTime) {
                    //To handle only for check-in date

                    cal.setTimeInMillis(createdDayStartTime); //To consider Operation Hours effective from for created day not the createdTime
                    isWorkingDay = true;

                    //Check if createdTime falls in weekend and/or Holidays
                    //Skipped only when both OverrideHolidays and OverrideWeekends flags are set
                    if (!overrideHolidays || !overrideWeekends) {
                        OperationalHour createdDayOH = (createdTimePrevDay ? ohData.getActualOperationalHour(cal) : appliedOH); //To work with right OH in case of overflow. ActualDayOH is used for overflow day
                        if (useInMemoryHolidays) {
                            isWorkingDay = isCurrentDayWorkingDay(cal, ohData.getHolidays(), createdDayOH, overrideHolidays, overrideWeekends);
                        } else {
                            isWorkingDay = isCurrentDayWorkingDay(cal, holidayDO, createdDayOH, overrideHolidays, overrideWeekends);
                        }
                    }

                    if (isWorkingDay) {
                        // Under either override the day counts as a full 24h with no breaks.
                        long workTimePerDay = ((overrideOH || overrideWeekends) ? 86400000L : day.getWorkTimeInMillis());
                        long breakTimePerDay = ((overrideOH || overrideWeekends) ? 0 : day.getBreakTimeInMillis());
                        // Created after start + work + break means none of the day's work remains,
                        // so the whole day comes off.
                        if (createdTime >= (createdDayStartTime + workTimePerDay + breakTimePerDay)) {
                            //As it is check-in date, days worktime should be discounted here. Even if createdTime falls after working time of check-in date.
                            diff = diff - workTimePerDay;
                        } else {
                            //To discount break time
                            if (!overrideOH) {
                                boolean nextDay = false;
                                int dayStartTime = day.getStartTimeHr() * 60 + day.getStartTimeMn(); //Convert to min

                                // Breaks before createdTime are not work, but the trim at the end
                                // of this block removes them anyway, so they are added back.
                                // Example: start 09:00, break 13:00-14:00, created 15:00. The trim
                                // removes 6h and 1h is added back, a net 5h (09-13 and 14-15).
                                // Breaks are handled in list order: once one break crosses
                                // midnight or starts before the day start on an overflow day,
                                // every later break is moved to the next date.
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

                            diff = diff - (createdTime - createdDayStartTime); //To discount workingtime from work starttime to createdTime
                        }
                    }
                }
                LOGGER.log(Level.FINE, "Diff after final adjustments with created time : {0}", new Object[]{diff});

                /////////////////////////////////////////// Checking for completedTime ////////////////////////////////////////////////
                cal.setTimeInMillis(completedTime - (completedTimePrevDay ? 86400000L : 0)); //Setting calendar to completed date
                day = getActualDayOH(cal, ohData);
                completedDayEndTime = getStartEndTimeInMillis(completedTime - (completedTimePrevDay ? 86400000L : 0), (overrideOH ? 23 : day.getEndTimeHr()), (overrideOH ? 59 : day.getEndTimeMn()), ((overrideOH || day.getIsFullDay()) ? 59 : 0), timeZone);
                if (day.isOverflow() && !overrideOH) {
                    completedDayEndTime = completedDayEndTime + 86400000L; //Need to add currentday millis if overflow
                }
                // The week loop counted the completed day in full, so the time after completedTime
                // is trimmed.
                if (completedTime < completedDayEndTime) {
                    //To handle only for completedTime date
                    isWorkingDay = true;
                    //Check if completedTime falls in weekend and/or Holidays
                    //Skipped when the OverrideOH flag is set
                    if (!overrideOH) {
                        if (day.isOverflow()) {
                            // Moved back to the completed day's own date for the weekend and
                            // holiday check, and restored below.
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
                        // Completed at or before end - work - break means none of the day's work
                        // was reached, so the whole day comes off.
                        if (completedTime <= (completedDayEndTime - workTimePerDay - breakTimePerDay)) { //If checkOut is before workTime or before break time discount it
                            //As it is the completed date, days worktime should be discounted here. Even if checkOut falls before working time of completed date.
                            diff = diff - workTimePerDay;
                        } else {
                            //To discount break time
                            if (!overrideOH) {
                                boolean nextDay = false;
                                int dayStartTime = day.getStartTimeHr() * 60 + day.getStartTimeMn(); //Convert to min

                                // Mirror of the created-day breaks. Breaks after completedTime
                                // fall inside the trimmed tail, so they are added back. Example:
                                // day 09:00-18:00 with break 13:00-14:00, completed 12:00. The
                                // trim removes 6h and 1h is added back, a net 5h.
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
                                    if (completedTime <= completedDayBreakStartTime) {
                                        diff = diff + breakConf.getBreakTimeInMillis();
                                    } else if ((completedTime > completedDayBreakStartTime) && (completedTime < completedDayBreakEndTime)) {
                                        diff = diff + (completedDayBreakEndTime - completedTime);
                                    }
                                }
                            }

                            diff = diff - (completedDayEndTime - completedTime); //To discount workingtime from completedTime to workendtime
                        }
                    }
                }
                LOGGER.log(Level.FINE, "Diff after final adjustments with completed time : {0}", new Object[]{diff});

                ///////////////////////////////////// Removing holiday time from workingHours //////////////////////
                diff = diff - (holidayTimeInMillis);
                LOGGER.log(Level.FINE, "Diff after final adjustments with holiday time : {0}", new Object[]{diff});
            }

            // Trimming and holiday removal can take away more than was counted, so the result is
            // floored at 0.
            if (diff < 0) {
                diff = 0;
                LOGGER.log(Level.FINE, " completedTime time is less than createdTime. Hence timeSpent : {0} ", new Object[]{diff});
            }
        }
        LOGGER.log(Level.FINE, " timeSpent : {0} ", new Object[]{diff});
        return diff;
    }

}
