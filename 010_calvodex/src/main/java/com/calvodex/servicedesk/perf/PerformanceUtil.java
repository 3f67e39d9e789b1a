package com.calvodex.servicedesk.perf;

import java.util.Hashtable;

/** Who the server's performance and stability mails go to. */
public class PerformanceUtil {

    /** The active organization administrators that have an e-mail address, by id with their addresses (DBMonitoring). */
    public static Hashtable getTechToNofity() throws Exception {
        return DBMonitoring.getInstance().getUsersToNofity(null, "E-Mail");
    }
}
