package com.calvodex.servicedesk.perf;

import java.util.Hashtable;

/** Who the server's performance and stability mails go to. */
public class PerformanceUtil {

    /** The active organization administrators that have an e-mail address, by id with their addresses (DBMonitoring). */
    public static Hashtable getTechToNofity() throws Exception {
        return DBMonitoring.getInstance().getUsersToNofity(null, "E-Mail");
    }

    /** Whether the administrators are asked to update the database's statistics (stability setting Show/UpdateDBStatisticsBanner). */
    public static boolean showUpdateDBStatisticsBanner() throws Exception {
        return "true".equalsIgnoreCase(com.adventnet.servicedesk.utils.StabilityGlobalConfigUtil.getInstance().getStabilityConfigValue("Show", "UpdateDBStatisticsBanner"));
    }

    /** Whether the administrators are asked to exclude the server's folders from the antivirus (stability setting Show/AntiVirusCustomizationBanner). */
    public static boolean showAntiVirusCustomizationBanner() throws Exception {
        return "true".equalsIgnoreCase(com.adventnet.servicedesk.utils.StabilityGlobalConfigUtil.getInstance().getStabilityConfigValue("Show", "AntiVirusCustomizationBanner"));
    }
}
