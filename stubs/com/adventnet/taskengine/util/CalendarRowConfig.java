/*
 * Stand-in for the maker's task engine calendar (com.adventnet.taskengine.util.CalendarRowConfig; the engine is a
 * host, not rebuilt): a calendar schedule as its Calendar row keeps it (its kind, start, time of day, the days, weeks,
 * dates and months it fires on, how many periods it skips), built field by field or read back from the row. The
 * engine's stand-in (Scheduler) fires a calendar schedule once, at its start.
 */
package com.adventnet.taskengine.util;

import com.adventnet.persistence.Row;

import java.util.Arrays;

public class CalendarRowConfig {

    /** The kinds of calendar schedule; NONE fires once. */
    public enum ScheduleType { NONE, DAILY, WEEKLY, MONTHLY, YEARLY }

    /** A day: its date in the month, its month (from 0) and its year. */
    public record Date1(int date, int month, int year) { }

    /** A time of day. */
    public record Time1(int hours, int minutes, int seconds) { }

    private ScheduleType scheduleType = ScheduleType.NONE;
    private int firstDayOfWeek;
    private int skipFrequency;
    private Date1 startDate = new Date1(1, 0, 1970);
    private Time1 executionTime = new Time1(0, 0, 0);
    private int[] daysOfWeek = new int[0];
    private int[] weeksOfMonth = new int[0];
    private int[] dates = new int[0];
    private int[] months = new int[0];
    private boolean datesInReverseOrder;

    public CalendarRowConfig() {
    }

    /**
     * The schedule that a Calendar row keeps: its kind (REPEAT_FREQUENCY), start (DATE_OF_MONTH, MONTH_OF_YEAR,
     * YEAR_OF_DECADE), time of day in seconds (TIME_OF_DAY), and the days, weeks, dates and months it fires on.
     */
    public CalendarRowConfig(Row row) {
        scheduleType = ScheduleType.valueOf(((String) row.get("REPEAT_FREQUENCY")).toUpperCase());
        firstDayOfWeek = number(row.get("FIRST_DAY_OF_WEEK"));
        skipFrequency = number(row.get("SKIP_FREQUENCY"));
        startDate = new Date1(number(row.get("DATE_OF_MONTH")), number(row.get("MONTH_OF_YEAR")), number(row.get("YEAR_OF_DECADE")));
        int timeOfDay = number(row.get("TIME_OF_DAY"));
        executionTime = new Time1(timeOfDay / 3600, timeOfDay / 60 % 60, timeOfDay % 60);
        daysOfWeek = list(row.get("DAY_OF_WEEK"));
        weeksOfMonth = list(row.get("WEEK_OF_MONTH"));
        dates = list(row.get("DATES"));
        months = list(row.get("MONTHS"));
        datesInReverseOrder = Boolean.TRUE.equals(row.get("DATES_IN_REVERSE"));
    }

    /** The schedule as a new Calendar row (its SCHEDULE_ID left to the caller). */
    public Row toCalendarRow() {
        Row row = new Row("Calendar");
        String type = scheduleType.name();
        row.set("REPEAT_FREQUENCY", type.charAt(0) + type.substring(1).toLowerCase());
        row.set("FIRST_DAY_OF_WEEK", firstDayOfWeek);
        row.set("SKIP_FREQUENCY", skipFrequency);
        row.set("DATE_OF_MONTH", startDate.date());
        row.set("MONTH_OF_YEAR", startDate.month());
        row.set("YEAR_OF_DECADE", startDate.year());
        row.set("TIME_OF_DAY", (long) executionTime.hours() * 3600 + executionTime.minutes() * 60 + executionTime.seconds());
        row.set("DAY_OF_WEEK", text(daysOfWeek));
        row.set("WEEK_OF_MONTH", text(weeksOfMonth));
        row.set("DATES", text(dates));
        row.set("MONTHS", text(months));
        row.set("DATES_IN_REVERSE", datesInReverseOrder);
        return row;
    }

    public void setScheduleType(String type) {
        scheduleType = ScheduleType.valueOf(type.toUpperCase());
    }

    public ScheduleType getScheduleType() {
        return scheduleType;
    }

    public void setFirstDayOfWeek(int day) {
        firstDayOfWeek = day;
    }

    public int getFirstDayOfWeekValue() {
        return firstDayOfWeek;
    }

    public void setSkipFrequency(int frequency) {
        skipFrequency = frequency;
    }

    public int getSkipFrequency() {
        return skipFrequency;
    }

    public void setStartDate(int date, int month, int year) {
        startDate = new Date1(date, month, year);
    }

    /** A monthly schedule starts in a month; its days come from its dates or weeks. */
    public void setStartDateForMonthlySchedule(int month, int year) {
        startDate = new Date1(1, month, year);
    }

    /** A yearly schedule starts in a year; its months and days come from its months and dates or weeks. */
    public void setStartDateForYearlySchedule(int year) {
        startDate = new Date1(1, 0, year);
    }

    public Date1 getStartDate() {
        return startDate;
    }

    public void setExecutionTime(int hours, int minutes, int seconds) {
        executionTime = new Time1(hours, minutes, seconds);
    }

    public Time1 getExecutionTime() {
        return executionTime;
    }

    public void setDaysOfWeek(int[] days) {
        daysOfWeek = days.clone();
    }

    public int[] getDaysOfWeek() {
        return daysOfWeek.clone();
    }

    public void setWeeksOfMonth(int[] weeks) {
        weeksOfMonth = weeks.clone();
    }

    public int[] getWeeksOfMonth() {
        return weeksOfMonth.clone();
    }

    public void setDates(int[] monthDates) {
        dates = monthDates.clone();
    }

    public int[] getDates() {
        return dates.clone();
    }

    public void setMonths(int[] yearMonths) {
        months = yearMonths.clone();
    }

    public int[] getMonths() {
        return months.clone();
    }

    /** The dates count back from the month's end (1 is its last day). */
    public void useDatesInReverseOrder() {
        datesInReverseOrder = true;
    }

    public boolean isDatesInReverseOrder() {
        return datesInReverseOrder;
    }

    private static int number(Object value) {
        return value == null ? 0 : ((Number) value).intValue();
    }

    private static String text(int[] values) {
        return Arrays.toString(values).replaceAll("[\\[\\] ]", "");
    }

    private static int[] list(Object value) {
        String text = value == null ? "" : value.toString();
        return text.isEmpty() ? new int[0] : Arrays.stream(text.split(",")).mapToInt(Integer::parseInt).toArray();
    }
}
