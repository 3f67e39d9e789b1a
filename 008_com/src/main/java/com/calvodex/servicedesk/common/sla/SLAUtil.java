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
}
