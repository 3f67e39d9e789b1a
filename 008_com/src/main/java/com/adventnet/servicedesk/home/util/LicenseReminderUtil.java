package com.adventnet.servicedesk.home.util;

import com.adventnet.servicedesk.utils.GlobalConfigUtil;

import java.util.Hashtable;

/**
 * The licence reminder of the administrators' header: the days left of the licence and the window before its end in
 * which the reminder warns (LicenseReminder/LicenseDate, 15 days by default). The licence tool has no licence data
 * (the free edition), whose use has no end.
 */
public class LicenseReminderUtil {

    private static final LicenseReminderUtil INSTANCE = new LicenseReminderUtil();

    public static LicenseReminderUtil getInstance() {
        return INSTANCE;
    }

    /** Whether the reminder is shown to the administrator: it is, so that he sees his edition's messages. */
    public boolean isShown(Long userId) throws Exception {
        return true;
    }

    /** "LicenseDate": the reminder's window in days; "days": the days left, none counted for the free edition. */
    public Hashtable getDetails() throws Exception {
        Hashtable details = new Hashtable();
        details.put("LicenseDate", Integer.valueOf(GlobalConfigUtil.getInstance().getGlobalConfigValue("LicenseDate", "LicenseReminder", "15")));
        details.put("days", Integer.MAX_VALUE);
        return details;
    }

    /** The add-ons the licence holds, as the licence mail names them: the free edition holds none. */
    public String getAddOns() {
        return "";
    }
}
