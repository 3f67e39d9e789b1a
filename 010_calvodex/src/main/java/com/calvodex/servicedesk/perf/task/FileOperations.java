package com.calvodex.servicedesk.perf.task;

import java.util.ArrayList;
import java.util.List;

/** The times, in milliseconds, that one kind of file operation of the disk check took. */
public class FileOperations {

    private final List<Double> times = new ArrayList<>();

    void add(double millis) {
        times.add(millis);
    }

    /** The average time, in milliseconds; 0 when none was taken. */
    public Double average() {
        return times.stream().mapToDouble(Double::doubleValue).average().orElse(0);
    }
}
