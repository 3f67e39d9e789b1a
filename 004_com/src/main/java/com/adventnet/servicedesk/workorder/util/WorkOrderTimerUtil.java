package com.adventnet.servicedesk.workorder.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.Row;
import com.calvodex.sdpod.v3api.utils.OperationalHourUtil;

import java.util.HashMap;
import java.util.Map;

/**
 * A request's clocks: its SLA's overrides of the operational hours (SLADefinition), the point in time a length of
 * working time (days, hours, minutes) after a start, and the working time a request took.
 */
public class WorkOrderTimerUtil {

    private static final WorkOrderTimerUtil INSTANCE = new WorkOrderTimerUtil();

    public static WorkOrderTimerUtil getInstance() {
        return INSTANCE;
    }

    /**
     * The SLA's details: its name and whether it runs round the clock (IS24HourSLA), on holidays (ISHolidayEnableSLA)
     * and on weekends (ISWeekendEnableSLA); null for an unknown or deleted SLA.
     */
    public HashMap getSLADetails(Long slaId, Long siteId, String slaType, Object options, boolean isServiceRequest) throws Exception {
        Row sla = DataAccess.get("SLADefinition", new Criteria(Column.getColumn("SLADefinition", "SLAID"), slaId, QueryConstants.EQUAL)).getFirstRow("SLADefinition");
        if (sla == null || Boolean.TRUE.equals(sla.get("ISDELETED"))) {
            return null;
        }
        HashMap details = new HashMap();
        details.put("SLANAME", sla.get("SLANAME"));
        details.put("IS24HourSLA", Boolean.TRUE.equals(sla.get("IS24HOURSLA")));
        details.put("ISHolidayEnableSLA", Boolean.TRUE.equals(sla.get("ISHOLIDAYENABLE")));
        details.put("ISWeekendEnableSLA", Boolean.TRUE.equals(sla.get("ISWEEKENDENABLE")));
        return details;
    }

    /**
     * The time that the escalation's length (escAfterDays, escAfterHrs, escAfterMins) of working time after the
     * start comes to, by the site's and group's operational hours; a day is their standard work time (24 hours
     * round the clock).
     */
    public Long getSLAEscalationNotificationTime(Map escalation, Long startTime, Long siteId, Long groupId, boolean isRoundTheClock) throws Exception {
        long days = value(escalation, "escAfterDays");
        long dayLength = isRoundTheClock ? 24L * 60L * 60L * 1000L
                : OperationalHourUtil.getAllOperationalHourData(siteId, groupId).getBaseOperationalHours().getStandardWorkTimeInMillis();
        long length = days * dayLength + value(escalation, "escAfterHrs") * 60L * 60L * 1000L + value(escalation, "escAfterMins") * 60L * 1000L;
        return OperationalHourUtil.getInstance().findTime(startTime, length, siteId, groupId, isRoundTheClock, false, false);
    }

    private static long value(Map escalation, String key) {
        Object value = escalation.get(key);
        return value == null ? 0L : ((Number) value).longValue();
    }

    /** The working time between the request's creation and its end, by its SLA's overrides of the site's and group's hours. */
    public long getTimeSpentOnReq(long createdTime, long endTime, Long workOrderId, Long siteId, Long groupId, Long slaId) throws Exception {
        HashMap sla = slaId == null ? null : getSLADetails(slaId, siteId, "SLA", null, false);
        boolean roundTheClock = sla != null && (Boolean) sla.get("IS24HourSLA");
        boolean weekends = sla != null && (Boolean) sla.get("ISWeekendEnableSLA");
        boolean holidays = sla != null && (Boolean) sla.get("ISHolidayEnableSLA");
        return OperationalHourUtil.getInstance().getWorkingHoursDeltaTime(createdTime, endTime, siteId, groupId, roundTheClock, weekends, holidays, null, null);
    }

    /**
     * The working time between two points by the site's and group's operational hours (OperationalHourUtil's
     * getWorkingHoursDeltaTime), unless round the clock, weekends or holidays are overridden.
     */
    public Long getOperationalHours(Long startTime, Long endTime, Long siteId, Long groupId, boolean roundTheClock, boolean weekends, boolean holidays) throws Exception {
        return OperationalHourUtil.getInstance().getWorkingHoursDeltaTime(startTime, endTime, siteId, groupId, roundTheClock, weekends, holidays, null);
    }
}
