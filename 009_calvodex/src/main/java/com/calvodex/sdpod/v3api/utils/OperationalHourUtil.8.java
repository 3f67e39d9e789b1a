package com.calvodex.sdpod.v3api.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.common.StringUtil;
import com.adventnet.servicedesk.util.CacheUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.listener.EntityEvent;
import com.calvodex.sdpod.v3api.listener.EventType;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.TimeZone;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

import org.json.JSONArray;
import org.json.JSONObject;

public class OperationalHourUtil {

    private static final Logger LOGGER = Logger.getLogger(OperationalHourUtil.class.getName());

    /**
     * Insert version data for new creation or update
     */
    public void insertVersionData(EntityEvent event) throws Exception {

        // A delete carries no new bean, so the old bean supplies the id.
        EntityBeanObject ohBean = EventType.DELETE.equals(event.getType()) ? event.old_ro_beanobj : event.new_beanobj;
        LOGGER.log(Level.INFO, "Inserting version data for event : {0} for OHID : {1}", new Object[]{event.getType(), ohBean.getId()});

        SelectQuery sql = new SelectQueryImpl(Table.getTable("OperationalHourVersions"));
        sql.addSelectColumn(Column.getColumn("OperationalHourVersions", "*"));
        sql.setCriteria(new Criteria(Column.getColumn("OperationalHourVersions", "OPERATIONALHOURSDEFID"), ohBean.getId(), 0));
        DataObject dObj = DataAccessUtil.getInstance().get(sql);

        // Only a row flagged as current is closed. If no row is flagged, this event adds a new
        // version without closing one.
        if ((EventType.UPDATE.equals(event.getType()) || EventType.DELETE.equals(event.getType())) && dObj.containsTable("OperationalHourVersions")) {
            Row prevRow = dObj.getRow("OperationalHourVersions", new Criteria(Column.getColumn("OperationalHourVersions", "IS_CURRENT_VERSION"), true, 0));

            if (prevRow != null) {
                prevRow.set("IS_CURRENT_VERSION", false);
                // A previous version stored without JSON is filled from the pre-change bean, so it
                // still records what the definition was.
                if (StringUtil.getInstance().isNullOrEmpty(prevRow.getString("VERSION_JSON"))) {
                    EntityBeanObject oldBean = event.old_ro_beanobj;
                    handleDataBeforePersist(oldBean);
                    prevRow.set("VERSION_JSON", oldBean);
                }
                dObj.updateRow(prevRow);
            }
        }

        // A delete only closes the current version, leaving no current row for this definition.
        if (!EventType.DELETE.equals(event.getType())) {
            handleDataBeforePersist(ohBean);
            Row newVersionRow = new Row("OperationalHourVersions");
            newVersionRow.set("OPERATIONALHOURSDEFID", ohBean.getId());
            newVersionRow.set("VERSION_JSON", ohBean.toString());
            newVersionRow.set("IS_CURRENT_VERSION", true);
            newVersionRow.set("ADDEDTIME", System.currentTimeMillis());
            dObj.addRow(newVersionRow);
        }
        // One update persists both the closed previous row and the new current row.
        DataAccessUtil.getInstance().update(dObj);
    }

    /**
     * Mutates the given bean. Audit fields are removed, and for each special operational hour the
     * id of its current version is recorded in soh_version_data. If none has a current version,
     * soh_version_data is not added.
     */
    private void handleDataBeforePersist(EntityBeanObject ohBean) throws Exception {
        if (ohBean != null) {
            ohBean.remove("created_by");
            ohBean.remove("last_updated_by");
            ohBean.remove("created_time");
            ohBean.remove("last_updated_time");

            JSONArray specialOhArr = ohBean.optJSONArray("special_operational_hours");
            if (specialOhArr != null && specialOhArr.length() > 0) {

                HashSet<Long> sohIds = new HashSet<>(StreamSupport.stream(ohBean.optJSONArray("special_operational_hours").spliterator(), false).map((obj) -> ((EntityBeanObject) obj).getId()).collect(Collectors.toList()));
                JSONArray sohVersionDetails = new JSONArray();
                SelectQuery sql = new SelectQueryImpl(Table.getTable("OperationalHourVersions"));
                sql.addSelectColumn(Column.getColumn("OperationalHourVersions", "VERSIONID"));
                sql.addSelectColumn(Column.getColumn("OperationalHourVersions", "OPERATIONALHOURSDEFID"));
                // Matches any of the collected special OH ids. Using a set drops duplicate ids.
                Criteria crit = new Criteria(Column.getColumn("OperationalHourVersions", "OPERATIONALHOURSDEFID"), sohIds.toArray(), 8);
                crit = crit.and(new Criteria(Column.getColumn("OperationalHourVersions", "IS_CURRENT_VERSION"), true, 0));
                sql.setCriteria(crit);

                DataObject associationDO = DataAccessUtil.getInstance().get(sql);

                if (associationDO.containsTable("OperationalHourVersions")) {
                    Iterator<Row> itr = associationDO.getRows("OperationalHourVersions");
                    while (itr.hasNext()) {
                        Row versionRow = itr.next();
                        JSONObject detailObj = new JSONObject();
                        detailObj.put("soh_id", versionRow.getLong("OPERATIONALHOURSDEFID"));
                        detailObj.put("latest_version_id", versionRow.getLong("VERSIONID"));
                        sohVersionDetails.put(detailObj);
                    }
                    ohBean.put("soh_version_data", sohVersionDetails);
                }
            }
        }
    }

    /**
     * Formats the date as yyyy-MM-dd in the JVM default time zone, not the site's zone.
     */
    public String convertEpochToDate(long epochMilliseconds) {
        GregorianCalendar calendar = new GregorianCalendar();
        calendar.setTimeInMillis(epochMilliseconds);

        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
        return formatter.format(calendar.getTime());
    }

    public void constructDayWiseHoldData(Long startTime, Long endTime, JSONObject onHoldData, Long siteId, Long groupId, Boolean overRideOH, boolean overRideWeekends, boolean overRideHolidays) throws Exception {
        OHConf ohData = getAllOperationalHourData(siteId, groupId);

        GregorianCalendar startTimeCal = new GregorianCalendar();
        startTimeCal.setTimeInMillis(startTime);
        GregorianCalendar endTimeCal = new GregorianCalendar();
        endTimeCal.setTimeInMillis(endTime);
        GregorianCalendar tempCal = null;
        // The walking calendar uses the site's time zone when one exists, so operational hour
        // boundaries are applied in site-local time.
        TimeZone timeZone = ServiceDeskUtil.getInstance().getTimeZone(siteId);
        if (timeZone != null) {
            tempCal = (GregorianCalendar) Calendar.getInstance(timeZone, Locale.US);
        } else {
            tempCal = (GregorianCalendar) Calendar.getInstance(Locale.US);
        }
        tempCal.setTimeInMillis(startTime);

        boolean minusOneMinStart = false;
        boolean addOneMinEnd = false;
        // Walks from startTime to endTime one operational window at a time. Each pass credits the
        // working time of one window to the day that owns it in onHoldData, keyed by that day's
        // midnight epoch. Repeated calls on the same object add to the existing totals.
        while (tempCal.before(endTimeCal)) {
            boolean considerOverFlow = true;

            addOneMinEnd = false;

            DayOH oh = getActualDayOH(tempCal, ohData);
            GregorianCalendar cal = (GregorianCalendar) tempCal.clone();
            oh = getOh(oh, cal, ohData, overRideOH);

            // If getOh moved cal back to the previous date for an overflowing window, the end time
            // is set on that date and the overflow step below moves it to the correct next day.
            cal.set(Calendar.HOUR_OF_DAY, oh.getEndTimeHr());
            cal.set(Calendar.MINUTE, oh.getEndTimeMn());
            long calculatingStartTime = 0;
            long calculatingEndTime = 0;
            calculatingStartTime = tempCal.getTimeInMillis();

            if (oh.isOverflow && !overRideOH) {
                cal.add(Calendar.DATE, 1);
            }

            calculatingEndTime = cal.getTimeInMillis();

            // The last window is clamped so no time after endTime is counted.
            if (calculatingEndTime >= endTime) {
                calculatingEndTime = endTime;
            } else if (oh.isOverflow ^ overRideOH) {
                calculatingEndTime = cal.getTimeInMillis();
                considerOverFlow = false;
            } else {
                // This runs when neither or both flags hold. 23:59 plus the 60000 ms added below
                // reaches the next midnight, so the whole rest of the day is counted.
                cal.set(Calendar.HOUR_OF_DAY, 23);
                cal.set(Calendar.MINUTE, 59);
                calculatingEndTime = cal.getTimeInMillis();
                if (calculatingEndTime >= endTime) {
                    calculatingEndTime = endTime;
                } else {
                    addOneMinEnd = true;
                }
            }
            // The next start was placed one minute past the boundary (00:01, or the overflow end
            // plus one), so 60000 ms are taken back here to make this window begin exactly at the
            // boundary and leave no minute uncounted.
            if (minusOneMinStart) {
                calculatingStartTime -= 60000;
            }

            if (addOneMinEnd) {
                calculatingEndTime += 60000;
            }

            long totalOnHoldTime = getWorkingHoursDeltaTime(calculatingStartTime, calculatingEndTime, siteId, groupId, overRideOH, overRideWeekends, overRideHolidays, null);

            // Accumulate on-hold time per day, keyed by the start-of-day epoch
            Long date = oh.getDateInMilliSeconds();
            Long startOfDay = getStartOfDayEpoch(date);
            if (onHoldData.opt(String.valueOf(startOfDay)) != null) {
                long prevTotalOnHoldTime = onHoldData.getLong(String.valueOf(startOfDay));
                onHoldData.put(String.valueOf(startOfDay), prevTotalOnHoldTime + totalOnHoldTime);
            } else {
                onHoldData.put(String.valueOf(startOfDay), totalOnHoldTime);
            }

            // canIncreaseCal returns false only for an overflowing window owned by the previous
            // date. In that case tempCal is already on the next date. For example, with hours of
            // Mon 20:00 to Tue 06:00 and tempCal at Tue 03:00, the day is not advanced again.
            if (canIncreaseCal(oh, tempCal.getTimeInMillis(), overRideOH)) {
                tempCal.add(Calendar.DATE, 1);
            }

            // With override, each following window starts at 00:01 on the next date.
            if (overRideOH) {
                tempCal.set(Calendar.HOUR_OF_DAY, 00);
                tempCal.set(Calendar.MINUTE, 01);
                minusOneMinStart = true;
            } else if (oh.isOverflow) {
                tempCal.set(Calendar.HOUR_OF_DAY, oh.getEndTimeHr());
                // The minute may reach 60. The lenient calendar rolls it into the next hour, so an
                // end of 17:59 gives 18:00.
                tempCal.set(Calendar.MINUTE, oh.getEndTimeMn() + 1);
                minusOneMinStart = true;
            } else {
                // Without overflow, the next window starts at the operational start time of the
                // date tempCal now holds.
                oh = getActualDayOH(tempCal, ohData);
                tempCal.set(Calendar.HOUR_OF_DAY, oh.getStartTimeHr());
                tempCal.set(Calendar.MINUTE, oh.getStartTimeMn());
                minusOneMinStart = false;
            }
        }
    }

    public DayOH getOh(DayOH oh, GregorianCalendar calendar, OHConf ohData, boolean overRideOh) {
        int currentHour = calendar.get(Calendar.HOUR_OF_DAY);
        int currentMin = calendar.get(Calendar.MINUTE);
        int dayStartHour = oh.getStartTimeHr();
        int dayStartMin = oh.getStartTimeMn();
        int currentStartHourInMin = currentHour * 60 + currentMin;
        int dayStartHourInMin = dayStartHour * 60 + dayStartMin;
        // Before the day's start, the time may still belong to the previous day's overflowing hours
        if (!overRideOh && Integer.compare(currentStartHourInMin, dayStartHourInMin) == -1) {
            calendar.add(Calendar.DATE, -1);
            DayOH prevDayOh = getActualDayOH(calendar, ohData);
            // If the time is before the previous day's overflow end, the previous day owns it. The
            // calendar is left on the previous date and that day's OH is returned.
            if (prevDayOh.isOverflow) {
                int prevDayEndHour = prevDayOh.getEndTimeHr();
                int prevDayEndMin = prevDayOh.getEndTimeMn();
                int dayEndHourInMin = prevDayEndHour * 60 + prevDayEndMin;
                if (Integer.compare(currentStartHourInMin, dayEndHourInMin) == -1) {
                    long currentDay = calendar.getTimeInMillis();
                    String date = convertEpochToDate(currentDay);
                    prevDayOh.setDateInStr(date);
                    prevDayOh.setDateInMilliSeconds(currentDay);

                    return prevDayOh;
                }
            }
            // Restores the date moved back above when the previous day does not claim this time.
            calendar.add(Calendar.DATE, 1);
        }
        long currentDay = calendar.getTimeInMillis();
        String date = convertEpochToDate(currentDay);
        oh.setDateInStr(date);
        oh.setDateInMilliSeconds(currentDay);
        return oh;
    }

    /**
     * The dates are compared as yyyy-MM-dd strings produced by convertEpochToDate, so time of day
     * is ignored.
     */
    public boolean canIncreaseCal(DayOH oh, long startTime, boolean overRideOH) {
        if (overRideOH) {
            return true;
        }

        if (oh.isOverflow) {
            String startDate = convertEpochToDate(startTime);

            DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd");
            LocalDate date1 = LocalDate.parse(oh.getDateInStr(), formatter);
            LocalDate date2 = LocalDate.parse(startDate, formatter);
            return date1.equals(date2);
        }
        return true;
    }

    /**
     * Returns midnight in the JVM default time zone. The same instant can map to a different day
     * than in the site zone used by the loop's calendar.
     */
    public Long getStartOfDayEpoch(Long epochValue) {
        GregorianCalendar calendar = new GregorianCalendar();
        calendar.setTimeInMillis(epochValue);

        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);

        return calendar.getTimeInMillis();
    }

    /**
     * Precedence is group, then site (the default site when siteID is null), then the site's
     * region, then the base operational hours. Region lookup is skipped when siteID is null.
     */
    public Long getOperationalHoursID(Long groupID, Long siteID) throws Exception {
        Long ohID = null;
        if (groupID != null) {
            ohID = getGroupBasedOHID(groupID);
        }
        if (ohID == null) {
            ohID = getSiteBasedOHID(siteID);
        }
        if (ohID == null && siteID != null) {
            ohID = getRegionBasedOHIDFromSite(siteID);
        }
        if (ohID == null) {
            ohID = getBaseOperationalHoursID();
        }
        LOGGER.log(Level.INFO, "Operational hour ID for site : {0} and group : {1} is {2}", new Object[]{siteID, groupID, ohID});
        return ohID;
    }

    private Long getGroupBasedOHID(Long groupID) throws Exception {
        if (groupID == null) {
            return null;
        }

        // The cache is read outside the lock, so two threads can both miss and run the same query.
        // Both store the same result.
        Long ohId = (Long) CacheUtil.getFromLRUCache("GROUP_OH_MAP", groupID);
        LOGGER.log(Level.FINE, "OHID fetched from cache for the group Id : {0} is {1}", new Object[]{groupID, ohId});
        if (ohId == null) {
            synchronized (this) {
                SelectQuery sql = new SelectQueryImpl(Table.getTable("OperationalHoursDef"));
                sql.addSelectColumn(Column.getColumn("OperationalHoursDef", "OPERATIONALHOURSDEFID"));
                sql.addSelectColumn(Column.getColumn("OperationalHoursDef", "ISDELETED"));
                sql.addJoin(new Join("OperationalHoursDef", "OperationalHourGroupMapping", new String[]{"OPERATIONALHOURSDEFID"}, new String[]{"OPERATIONALHOURID"}, 2));
                sql.addSelectColumn(Column.getColumn("OperationalHourGroupMapping", "*"));
                // Deleted definitions are excluded, so a group mapped only to a deleted definition
                // falls through to the site lookup.
                Criteria crit = new Criteria(Column.getColumn("OperationalHoursDef", "ISDELETED"), Boolean.FALSE, 0);
                crit = crit.and(new Criteria(Column.getColumn("OperationalHourGroupMapping", "QUEUEID"), groupID, 0));
                sql.setCriteria(crit);
                DataObject dObj = DataAccessUtil.getInstance().get(sql);
                if (dObj.containsTable("OperationalHourGroupMapping")) {
                    Row groupAsso = dObj.getFirstRow("OperationalHourGroupMapping");
                    ohId = groupAsso.getLong("OPERATIONALHOURID");
                } else {
                    // -1 caches the absence of a mapping
                    ohId = -1L;
                }
                // The entry is registered against both mapping and definition tables.
                CacheUtil.addToLRUCache("GROUP_OH_MAP", groupID, ohId, Arrays.asList(new String[]{"OperationalHourGroupMapping", "OperationalHoursDef"}));
            }
        }
        LOGGER.log(Level.FINE, "Operational hour Id for group - {0} is {1}", new Object[]{groupID, ohId});
        return ohId == -1 ? null : ohId;
    }

    public Long getSiteBasedOHID(Long siteID) throws Exception {
        if (siteID == null) {
            siteID = ServiceDeskUtil.getInstance().getDefaultSiteId();
        }
        // The site cache is keyed by the id as a String, while the group and region caches use the
        // Long itself.
        Long ohID = (Long) CacheUtil.getFromLRUCache("SITE_OH_MAP", siteID.toString());
        LOGGER.log(Level.FINE, "OHID fetched from cache for the site Id : {0} is {1}", new Object[]{siteID, ohID});
        if (ohID == null) {
            synchronized (this) {
                SelectQuery sql = new SelectQueryImpl(Table.getTable("OperationalHoursDef"));
                sql.addSelectColumn(Column.getColumn("OperationalHoursDef", "OPERATIONALHOURSDEFID"));
                sql.addSelectColumn(Column.getColumn("OperationalHoursDef", "ISDELETED"));
                sql.addJoin(new Join("OperationalHoursDef", "OperationalHourSiteMapping", new String[]{"OPERATIONALHOURSDEFID"}, new String[]{"OPERATIONALHOURID"}, 2));
                sql.addSelectColumn(Column.getColumn("OperationalHourSiteMapping", "*"));
                Criteria crit = new Criteria(Column.getColumn("OperationalHoursDef", "ISDELETED"), Boolean.FALSE, 0);
                crit = crit.and(new Criteria(Column.getColumn("OperationalHourSiteMapping", "SITEID"), siteID, 0));
                sql.setCriteria(crit);
                DataObject dObj = DataAccessUtil.getInstance().get(sql);
                if (dObj.containsTable("OperationalHourSiteMapping")) {
                    Row siteAsso = dObj.getFirstRow("OperationalHourSiteMapping");
                    ohID = siteAsso.getLong("OPERATIONALHOURID");
                } else {
                    ohID = -1L;
                }
                CacheUtil.addToLRUCache("SITE_OH_MAP", siteID.toString(), ohID, Arrays.asList(new String[]{"OperationalHourSiteMapping", "OperationalHoursDef"}));
            }
        }
        LOGGER.log(Level.FINE, "Operational hour Id for site - {0} is {1}", new Object[]{siteID, ohID});
        return ohID == -1 ? null : ohID;
    }

    private Long getRegionBasedOHID(Long regionId) throws Exception {
        Long ohID = null;
        if (regionId != null) {
            ohID = (Long) CacheUtil.getFromLRUCache("REGION_OH_MAP", regionId);
            LOGGER.log(Level.FINE, "OHID fetched from cache for the corresponding region : {0} is {1}", new Object[]{regionId, ohID});
            if (ohID == null) {
                synchronized (this) {
                    SelectQuery sql = new SelectQueryImpl(Table.getTable("OperationalHoursDef"));
                    sql.addSelectColumn(Column.getColumn("OperationalHoursDef", "OPERATIONALHOURSDEFID"));
                    sql.addSelectColumn(Column.getColumn("OperationalHoursDef", "ISDELETED"));
                    sql.addJoin(new Join("OperationalHoursDef", "OperationalHourRegionMapping", new String[]{"OPERATIONALHOURSDEFID"}, new String[]{"OPERATIONALHOURID"}, 2));
                    sql.addSelectColumn(Column.getColumn("OperationalHourRegionMapping", "*"));
                    Criteria crit = new Criteria(Column.getColumn("OperationalHoursDef", "ISDELETED"), Boolean.FALSE, 0);
                    crit = crit.and(new Criteria(Column.getColumn("OperationalHourRegionMapping", "REGIONID"), regionId, 0));
                    sql.setCriteria(crit);
                    DataObject dObj = DataAccessUtil.getInstance().get(sql);
                    if (dObj.containsTable("OperationalHourRegionMapping")) {
                        Row regionAsso = dObj.getFirstRow("OperationalHourRegionMapping");
                        ohID = regionAsso.getLong("OPERATIONALHOURID");
                    } else {
                        ohID = -1L;
                    }
                    CacheUtil.addToLRUCache("REGION_OH_MAP", regionId, ohID, Arrays.asList(new String[]{"OperationalHourRegionMapping", "OperationalHoursDef"}));
                }
            }
        }
        return ohID == -1 ? null : ohID;
    }

    private Long getRegionBasedOHIDFromSite(Long siteID) throws Exception {
        Long regionId = getRegionIdFromSite(siteID);
        Long ohID = null;
        if (regionId != null) {
            ohID = getRegionBasedOHID(regionId);
            LOGGER.log(Level.FINE, "Operational hour Id for Region - {0} is {1}", new Object[]{regionId, ohID});
        }
        return ohID;
    }

    /**
     * Returns null when the site cache is missing, has no SiteDefinition rows, or has no row for
     * siteId.
     */
    public Long getRegionIdFromSite(Long siteId) throws Exception {
        DataObject siteDo = ServiceDeskUtil.getInstance().getAllSiteDoFromCache();
        if (siteDo != null && siteDo.containsTable("SiteDefinition")) {
            Criteria c = new Criteria(Column.getColumn("SiteDefinition", "SITEID"), siteId, 0);
            Row r = siteDo.getRow("SiteDefinition", c);
            if (r != null) {
                return (Long) r.get("REGIONID");
            }
        }
        return null;
    }
}
