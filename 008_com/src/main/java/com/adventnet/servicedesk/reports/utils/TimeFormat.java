package com.adventnet.servicedesk.reports.utils;

/** Durations as reports show them. */
public class TimeFormat {

    /** A duration in milliseconds as hours:minutes:seconds, e.g. 27:05:09; null as 0:00:00. */
    public static String format(Long millis) {
        long total = millis == null ? 0 : Math.abs(millis) / 1000;
        return String.format("%d:%02d:%02d", total / 3600, total / 60 % 60, total % 60);
    }
}
