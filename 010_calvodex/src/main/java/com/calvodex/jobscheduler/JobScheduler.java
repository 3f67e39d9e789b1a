package com.calvodex.jobscheduler;

/**
 * The job scheduler of this server. The program starts no scheduler thread, so it never runs: the
 * callers that ask run their jobs' work in their own thread.
 */
public class JobScheduler {

    public static boolean isJobSchedulerRunning() {
        return false;
    }
}
