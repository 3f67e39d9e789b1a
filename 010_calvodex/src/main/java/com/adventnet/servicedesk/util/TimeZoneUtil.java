package com.adventnet.servicedesk.util;

import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Times as the users read them. A moment is kept in milliseconds since the epoch, the same in every zone; a user's
 * dates are shown in the zone of his site (ServiceDeskUtil.getTimeZone; the server's for a user without a site).
 */
public class TimeZoneUtil {

    private static final TimeZoneUtil INSTANCE = new TimeZoneUtil();

    public static TimeZoneUtil getInstance() {
        return INSTANCE;
    }

    /** Now, in milliseconds since the epoch (what the callers store; the zone changes only how it is shown). */
    public long getCurrentTimeInISTMillis() {
        return System.currentTimeMillis();
    }

    /** The moment (milliseconds, as a number or its text) in the pattern, in the user's site's zone; "" for none. */
    public static String getDatePersonalized(Object millis, String pattern, Long userId) throws Exception {
        if (millis == null || millis.toString().isEmpty() || Long.parseLong(millis.toString()) < 0) {
            return "";
        }
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.ENGLISH);
        TimeZone zone = TimeZone.getDefault();
        if (userId != null) {
            Object siteId = com.adventnet.servicedesk.utils.DBUtilities.getInstance().getResultObject("UserSiteMapping",
                    new com.adventnet.ds.query.Criteria(com.adventnet.ds.query.Column.getColumn("UserSiteMapping", "USERID"), userId, 0), "SITEID");
            zone = ServiceDeskUtil.getInstance().getTimeZone(siteId == null ? null : Long.valueOf(siteId.toString()));
        }
        format.setTimeZone(zone);
        return format.format(new Date(Long.parseLong(millis.toString())));
    }
}
