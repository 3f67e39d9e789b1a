package com.calvodex.servicedesk.common.sla;

import com.calvodex.sdpod.v3api.utils.OperationalHourUtil;

/**
 * The SLA's time arithmetic: the operational hours' (findTime moves a start by a length of working time, given
 * the site's and group's hours and the SLA's overrides of hours, holidays and weekends).
 */
public class SLAUtil extends OperationalHourUtil {

    private static final SLAUtil INSTANCE = new SLAUtil();

    public static SLAUtil getInstance() {
        return INSTANCE;
    }

    /** findTime, moving backward from the start when handleBeforeTime is set (or the length is negative). */
    public Long findTime(Long startTime, Long timeToMoveInMillis, Long siteId, Long groupID, boolean overRideOH, boolean overRideHolidays, boolean overRideWeekends, boolean handleBeforeTime) throws Exception {
        return findTime(startTime, timeToMoveInMillis, siteId, groupID, overRideOH, overRideHolidays, overRideWeekends, handleBeforeTime, null, null);
    }
}
