package com.calvodex.servicedesk.perf.task;

/**
 * The server's performance monitoring: the tasks of this package log under its name. No file holds
 * its checks, so it has no members.
 */
public class PerformanceMonitoringTask {
}
