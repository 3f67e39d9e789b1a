package com.adventnet.servicedesk.common;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;
import java.util.TimeZone;

/** Dates and date ranges of the service desk, in the server's time zone unless one is given. */
public class DateTime {

    public static Calendar getCalendarInstance(TimeZone timeZone) {
        return timeZone == null ? Calendar.getInstance() : Calendar.getInstance(timeZone);
    }

    /** The last millisecond of the day of the given time. */
    public static long getDayEndTime(long time, TimeZone timeZone) {
        Calendar calendar = getCalendarInstance(timeZone);
        calendar.setTimeInMillis(time);
        calendar.set(Calendar.HOUR_OF_DAY, 23);
        calendar.set(Calendar.MINUTE, 59);
        calendar.set(Calendar.SECOND, 59);
        calendar.set(Calendar.MILLISECOND, 999);
        return calendar.getTimeInMillis();
    }

    public static String longdateToString(long time, String format) {
        return new SimpleDateFormat(format).format(new Date(time));
    }

    /** The period's first and last millisecond (getFromToTimes) under date1 and date2; empty for a name it does not know. */
    public static Hashtable determine_From_To_Times(String period) {
        Hashtable<String, Long> times = new Hashtable<>();
        Long[] fromTo = getFromToTimes(period);
        if (fromTo != null) {
            times.put("date1", fromTo[0]);
            times.put("date2", fromTo[1]);
        }
        return times;
    }

    /**
     * The first and last millisecond of a named period around now: today, yesterday, tomorrow,
     * last_24_hrs, this_week, last_week, next_week, this_month (current_month), last_month,
     * next_month, last_N_days, next_N_days, this_year, last_year, current_quater, last_quater; null
     * for another name.
     */
    public static Long[] getFromToTimes(String period) {
        if (period == null) {
            return null;
        }
        Calendar from = Calendar.getInstance();
        long now = from.getTimeInMillis();
        if ("last_24_hrs".equals(period)) {
            return new Long[]{now - 24L * 60 * 60 * 1000, now};
        }
        from.set(Calendar.HOUR_OF_DAY, 0);
        from.set(Calendar.MINUTE, 0);
        from.set(Calendar.SECOND, 0);
        from.set(Calendar.MILLISECOND, 0);
        Calendar to = (Calendar) from.clone();
        int days = 1;
        switch (period) {
            case "today":
                break;
            case "yesterday":
                from.add(Calendar.DATE, -1);
                to.add(Calendar.DATE, -1);
                break;
            case "tomorrow":
                from.add(Calendar.DATE, 1);
                to.add(Calendar.DATE, 1);
                break;
            case "this_week":
            case "last_week":
            case "next_week":
                from.set(Calendar.DAY_OF_WEEK, from.getFirstDayOfWeek());
                from.add(Calendar.WEEK_OF_YEAR, period.startsWith("last") ? -1 : period.startsWith("next") ? 1 : 0);
                to = (Calendar) from.clone();
                days = 7;
                break;
            case "this_month":
            case "current_month":
            case "last_month":
            case "next_month":
                from.set(Calendar.DAY_OF_MONTH, 1);
                from.add(Calendar.MONTH, period.startsWith("last") ? -1 : period.startsWith("next") ? 1 : 0);
                to = (Calendar) from.clone();
                to.add(Calendar.MONTH, 1);
                days = 0;
                break;
            case "this_year":
            case "last_year":
                from.set(Calendar.DAY_OF_YEAR, 1);
                from.add(Calendar.YEAR, period.startsWith("last") ? -1 : 0);
                to = (Calendar) from.clone();
                to.add(Calendar.YEAR, 1);
                days = 0;
                break;
            case "current_quater":
            case "last_quater":
                from.set(Calendar.DAY_OF_MONTH, 1);
                from.set(Calendar.MONTH, from.get(Calendar.MONTH) / 3 * 3);
                from.add(Calendar.MONTH, period.startsWith("last") ? -3 : 0);
                to = (Calendar) from.clone();
                to.add(Calendar.MONTH, 3);
                days = 0;
                break;
            default:
                String[] parts = period.split("_");
                if (parts.length != 3 || !"days".equals(parts[2]) || !parts[1].matches("\\d+")) {
                    return null;
                }
                int n = Integer.parseInt(parts[1]);
                if ("last".equals(parts[0])) {
                    from.add(Calendar.DATE, -(n - 1));
                } else if ("next".equals(parts[0])) {
                    to.add(Calendar.DATE, n - 1);
                } else {
                    return null;
                }
        }
        to.add(Calendar.DATE, days);
        return new Long[]{from.getTimeInMillis(), to.getTimeInMillis() - 1};
    }

    /** The time now in milliseconds. */
    public static Long dateInLong() {
        return System.currentTimeMillis();
    }

    /** The time in milliseconds of the date as the pattern reads it; -1 when it does not read it. */
    public static long dateInLong(String date, String pattern) {
        try {
            return new java.text.SimpleDateFormat(pattern).parse(date).getTime();
        } catch (Exception e) {
            return -1;
        }
    }

    /** Whether the whole text is a date in the format. */
    public static boolean isValidDateFormat(String date, String format) {
        if (date == null || format == null) {
            return false;
        }
        SimpleDateFormat parser = new SimpleDateFormat(format);
        parser.setLenient(false);
        java.text.ParsePosition position = new java.text.ParsePosition(0);
        return parser.parse(date.trim(), position) != null && position.getIndex() == date.trim().length();
    }

    /** Today's date, as yyyy-MM-dd. */
    public static String dateString() {
        return longdateToString(System.currentTimeMillis(), "yyyy-MM-dd");
    }

    /** The time the given number of days before now. */
    public static long getMillisBeforeDays(int days) {
        return System.currentTimeMillis() - days * 24L * 60 * 60 * 1000;
    }
}
