package com.calvodex.sdpod.v3api.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.util.CacheUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.EntityOrRelationshipResponse;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.sdpod.v3api.message.MessageType;
import com.calvodex.servicedesk.v3api.utils.AdminAuditHistoryUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.Month;
import java.time.temporal.ChronoUnit;
import java.time.temporal.TemporalAdjusters;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class OperationalHourUtil {

    private static final Logger LOGGER = Logger.getLogger(OperationalHourUtil.class.getName());

    public HashSet<Long> getSpecialOperationalHoursMapping(Long ohID) throws Exception
    {
        HashSet<Long> sohIDs = (HashSet<Long>) CacheUtil.getFromLRUCache("SPECIAL_OPERATIONAL_HOURS_MAP",ohID);
        if(sohIDs==null) {
            // Misses are not re-checked after the lock is taken, so concurrent misses each run the
            // query and overwrite the cache entry.
            synchronized (this) {
                sohIDs = new HashSet<>();
                SelectQuery sql = new SelectQueryImpl(Table.getTable("SpecialOperationalHoursMapping"));
                sql.addSelectColumn(Column.getColumn("SpecialOperationalHoursMapping", "*"));
                sql.setCriteria(new Criteria(Column.getColumn("SpecialOperationalHoursMapping", "OPERATIONALHOURID"), ohID, QueryConstants.EQUAL));
                DataObject dObj = DataAccessUtil.getInstance().get(sql);
                if (dObj != null && dObj.containsTable("SpecialOperationalHoursMapping")) {
                    Iterator<Row> itr = dObj.getRows("SpecialOperationalHoursMapping");
                    while (itr.hasNext()) {
                        Row row = itr.next();
                        Long sohID = row.getLong("SPECIALOPERATIONALHOURID");
                        sohIDs.add(sohID);
                    }
                }
                // An empty set is cached as well, so operational hours without special mappings do
                // not hit the database again. The entry is registered against the
                // SpecialOperationalHoursMapping table.
                CacheUtil.addToLRUCache("SPECIAL_OPERATIONAL_HOURS_MAP", ohID, sohIDs, Arrays.asList("SpecialOperationalHoursMapping"));
            }
        }
        // The result is never null, because a miss always yields a set, which may be empty.
        return sohIDs;
    }

    private SelectQuery getOperationalHourSelectQuery() {
        SelectQuery sql = new SelectQueryImpl(Table.getTable("OperationalHoursDef"));
        sql.addSelectColumn(Column.getColumn("OperationalHoursDef", "*"));
        sql.addSelectColumn(Column.getColumn("DaysOfOperation", "*"));
        sql.addSelectColumn(Column.getColumn("HoursOfOperation", "*"));
        sql.addSelectColumn(Column.getColumn("OHExceptionRules","*"));
        sql.addSelectColumn(Column.getColumn("BreakHoursConfiguration","*"));
        // Left joins keep the OperationalHoursDef row even when it has no days, hours, exception
        // rules or breaks.
        sql.addJoin(new Join("OperationalHoursDef","DaysOfOperation",new String[]{"OPERATIONALHOURSDEFID"},new String[]{"OPERATIONALHOURSDEFID"},Join.LEFT_JOIN));
        sql.addJoin(new Join("OperationalHoursDef","OHExceptionRules", new String[]{"OPERATIONALHOURSDEFID"},new String[]{"OPERATIONALHOURID"},Join.LEFT_JOIN));
        sql.addJoin(new Join("OperationalHoursDef","HoursOfOperation", new String[]{"OPERATIONALHOURSDEFID"},new String[]{"OPERATIONALHOURSDEFID"},Join.LEFT_JOIN));
        // Break hours join through HoursOfOperation, so each break row belongs to one
        // hours-of-operation row.
        sql.addJoin(new Join("HoursOfOperation","BreakHoursConfiguration", new String[]{"HOURSOFOPERATIONID"},new String[]{"HOURSOFOPERATIONID"},Join.LEFT_JOIN));
        return sql;
    }

    public APIResult markAsDefault(APIRequest apiRequest) throws Exception
    {
        EntityOrRelationshipResponse er = new EntityOrRelationshipResponse("operational_hour");
        EntityMessages em = new EntityMessages();
        if (apiRequest == null) {
            return new APIResult(er);
        }
        try {
            // The previous base's id and name are read before the transaction starts so they
            // remain available for the audit entries.
            Long prevBaseOH = getBaseOperationalHoursID();
            DataObject prevOHDO = getOperationalHoursDOBasedOnID(prevBaseOH);
            Row prevOHRow = prevOHDO.getRow("OperationalHoursDef");
            String prevOHName = prevOHRow.getString("NAME");
            LOGGER.log(Level.INFO, "Going to delete previous base OH : {0} as {1} is marked as default", new Object[]{prevBaseOH, apiRequest.entityId});
            apiRequest.beginTxn();
            UpdateQuery uql =  new UpdateQueryImpl("OperationalHoursDef");
            uql.setUpdateColumn("ISBASE",true);
            uql.setCriteria(new Criteria(Column.getColumn("OperationalHoursDef","OPERATIONALHOURSDEFID"),apiRequest.entityId,QueryConstants.EQUAL));
            DataAccessUtil.getInstance().update(uql);
            DeleteQuery assoDelQuery = new DeleteQueryImpl("OperationalHourSiteMapping");
            assoDelQuery.setCriteria(new Criteria(Column.getColumn("OperationalHourSiteMapping","OPERATIONALHOURID"), apiRequest.entityId, QueryConstants.EQUAL));
            DataAccessUtil.getInstance().delete(assoDelQuery);
            assoDelQuery = new DeleteQueryImpl("OperationalHourGroupMapping");
            assoDelQuery.setCriteria(new Criteria(Column.getColumn("OperationalHourGroupMapping","OPERATIONALHOURID"), apiRequest.entityId, QueryConstants.EQUAL));
            DataAccessUtil.getInstance().delete(assoDelQuery);
            assoDelQuery = new DeleteQueryImpl(Table.getTable("OperationalHourRegionMapping"));
            assoDelQuery.setCriteria(new Criteria(Column.getColumn("OperationalHourRegionMapping", "OPERATIONALHOURID"), apiRequest.entityId, QueryConstants.EQUAL));
            DataAccessUtil.getInstance().delete(assoDelQuery);
            // This commits the promotion and the removal of the new base's site, group and region
            // mappings together. The previous base is removed afterwards, outside this
            // transaction.
            apiRequest.commitTxn();
            boolean isDeleteSuccessful = true;
            // If the previous base cannot be hard-deleted, it is soft-deleted instead by clearing
            // ISBASE and setting ISDELETED. The ISBASE=true criterion limits either change to a
            // row that is still base.
            try {
                DeleteQuery dql = new DeleteQueryImpl("OperationalHoursDef");
                Criteria crit = new Criteria(Column.getColumn("OperationalHoursDef","ISBASE"),true,QueryConstants.EQUAL);
                crit = crit.and(new Criteria(Column.getColumn("OperationalHoursDef", "OPERATIONALHOURSDEFID"), prevBaseOH, QueryConstants.EQUAL));
                dql.setCriteria(crit);
                DataAccessUtil.getInstance().delete(dql);
            } catch (Exception e) {
                LOGGER.log(Level.INFO,"Unable to delete previous base OH. Hence marking it as inactive");
                uql = new UpdateQueryImpl("OperationalHoursDef");
                uql.setUpdateColumn("ISBASE",false);
                uql.setUpdateColumn("ISDELETED",true);
                Criteria crit = new Criteria(Column.getColumn("OperationalHoursDef","ISBASE"),true,QueryConstants.EQUAL);
                crit =crit.and(new Criteria(Column.getColumn("OperationalHoursDef", "OPERATIONALHOURSDEFID"), prevBaseOH, QueryConstants.EQUAL));
                uql.setCriteria(crit);
                DataAccessUtil.getInstance().update(uql);
                isDeleteSuccessful = false;
            }
            String logMessage = "Operational Hour : "+apiRequest.entityId+" is marked as default. Previous OH : "+prevBaseOH+" got deleted/Updated";
            ServiceDeskUtil.getInstance().populateSystemLog("Operational Hour", "", logMessage, "", 2, 2);
            LOGGER.log(Level.INFO, logMessage);
            em.addLocalizedMesasge(MessageType.SUCCESS, "common.set.as.default", new Object[]{SDPAPIUtil.getI18NString("sdp.common.operationalhours")});
            er.addMessages(em);
            HashMap<String,Object> paramMap = new HashMap<>();
            ArrayList <FieldDiff> fieldDiffArrayList = new ArrayList<>();
            // The previous base gets a "delete" audit entry carrying its name, or an "edit" entry
            // carrying both field diffs.
            paramMap.put("entityId", prevBaseOH);
            paramMap.put("module", "operational_hour");
            paramMap.put("operation", isDeleteSuccessful ? "delete" : "edit");
            if (!isDeleteSuccessful) {
                fieldDiffArrayList.add(new FieldDiff("is_base", "true", "false"));
                fieldDiffArrayList.add(new FieldDiff("deleted", "false", "true"));
            }
            else{
                paramMap.put("previousValue",prevOHName);
            }
            AdminAuditHistoryUtil.getInstance().populateAdminAuditHistory(fieldDiffArrayList, null, paramMap);
            fieldDiffArrayList = new ArrayList<>();
            // paramMap is reused here, so a previousValue put above is still present for this
            // second entry.
            paramMap.put("entityId", apiRequest.entityId);
            paramMap.put("module", "operational_hour");
            paramMap.put("operation", "edit");
            fieldDiffArrayList.add(new FieldDiff("is_base", "false", "true"));
            AdminAuditHistoryUtil.getInstance().populateAdminAuditHistory(fieldDiffArrayList, null, paramMap);
            LOGGER.log(Level.INFO, "Mark as default operation completed");
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception occurred while marking operational hour of id : {0} as default", new Object[]{apiRequest.entityId});
            e.printStackTrace();
            // Failures are reported as a FAILED message in the response rather than rethrown.
            em.addLocalizedMesasge(MessageType.FAILED, e.getMessage());
            er.addMessages(em);
        } finally {
            // endTxn runs on every path, including after a successful commit.
            apiRequest.endTxn();
        }
        return new APIResult(er);
    }

    public APIResult getOHDataForSites(APIRequest apiRequest) throws Exception {
        LOGGER.log(Level.FINE,"Going to fetch operational hour for the sites given in api call");
        EntityOrRelationshipResponse er = new EntityOrRelationshipResponse("operational_hours");
        EntityMessages em = new EntityMessages();
        if (apiRequest == null) {
            return new APIResult(er);
        }
        try {
            JSONObject inputJson = apiRequest.inputData!=null?apiRequest.inputData.getInputJSON():null;
            // JSONObject.NULL.equals(null) is true, so a missing input body returns an empty
            // result with no data.
            if(!JSONObject.NULL.equals(inputJson)) {
                // A missing, null or empty "sites" array is rejected with error 4001.
                if (inputJson.isNull("sites") || inputJson.optJSONArray("sites").length() == 0) {
                    throw new SDPAPIException(4001);
                }
                boolean isRestrictedAccess = !ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin") && ServiceDeskUtil.getInstance().isRestrictedAccess("SDP_REQUEST", apiRequest.userId);
                Map<Long,String> userPermittedSites = ServiceDeskUtil.getInstance().getUserSites(ServiceDeskUtil.getInstance().getUserId(), "SDP_REQUEST");
                JSONArray siteIds = inputJson.optJSONArray("sites");
                List<JSONObject> ohList = new ArrayList<>();
                for (int i = 0; i < siteIds.length(); i++) {
                    // optLong yields 0 for an entry that is not a number.
                    Long siteId = siteIds.optLong(i);
                    // Restricted non-admin users skip sites they are not permitted on, and the
                    // default site is always allowed. Skipped sites are only logged at FINE and do
                    // not produce an error.
                    if (isRestrictedAccess && userPermittedSites != null && !siteId.equals(ServiceDeskUtil.getInstance().getDefaultSiteId()) && !userPermittedSites.containsKey(siteId)) {
                        LOGGER.log(Level.FINE,"Technician : {0} trying to get OH for unauthorized site Id : {1}",new Object[]{apiRequest.userId,siteId});
                    }
                    else {
                        Long ohId = getOperationalHoursID(null, siteId);
                        APIRequest ohRequest = SDPAPIUtil.invokeGetAPI("operational_hour", ohId, null, apiRequest.userId, false, true, false, null);
                        if (SDPAPIUtil.isAPICallSuccessfull(ohRequest)) {
                            JSONObject ohObj = ohRequest.er.getResultJSON(EntityOperation.GET).optJSONObject("operational_hour");
                            ohObj.put("site", new JSONObject().put("id", siteId));
                            ohList.add(ohObj);
                        }
                    }
                }
                // If no requested site produced an operational hour, the base one is returned with
                // an empty site object.
                if (ohList.isEmpty()) {
                    Long baseOH = getBaseOperationalHoursID();
                    APIRequest ohRequest = SDPAPIUtil.invokeGetAPI("operational_hour", baseOH, null, apiRequest.userId, false, true, false, null);
                    if (SDPAPIUtil.isAPICallSuccessfull(ohRequest)) {
                        JSONObject ohObj = ohRequest.er.getResultJSON(EntityOperation.GET).optJSONObject("operational_hour");
                        ohObj.put("site", new JSONObject());
                        ohList.add(ohObj);
                    }
                }
                JSONObject[] ohArray = ohList.toArray(new JSONObject[0]);
                er.setData(ohArray);
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE,"Exception while trying to fetch operational hours data for sites",e);
            em.addLocalizedMesasge(MessageType.FAILED, e.getMessage());
            er.addMessages(em);
        }
        return new APIResult(er);
    }

    public static JSONObject formatAsJSON(DayOH dayOH)
    {
        JSONObject joh = new JSONObject();
        // A null or non-working day yields only is_working=false.
        if(dayOH != null && dayOH.getIsWorking())
        {
            joh.put("is_working",true);
            // Full-day entries carry no start, end or break times.
            if(dayOH.getIsFullDay())
                joh.put("is24x7", true);
            else {
                joh.put("is24x7", false);
                joh.put("start_hours", formatTime(dayOH.getStartTimeHr()));
                joh.put("start_mins", formatTime(dayOH.getStartTimeMn()));
                joh.put("end_hours", formatTime(dayOH.getEndTimeHr()));
                joh.put("end_mins", formatTime(dayOH.getEndTimeMn()));
                JSONArray jar = new JSONArray();
                for(BreakConf breakConf : dayOH.getBreakDetails()){
                    JSONObject brk = new JSONObject();
                    brk.put("start_hours", formatTime(breakConf.getBreakStartTimeHr()));
                    brk.put("start_mins", formatTime(breakConf.getBreakStartTimeMn()));
                    brk.put("end_hours", formatTime(breakConf.getBreakEndTimeHr()));
                    brk.put("end_mins", formatTime(breakConf.getBreakEndTimeMn()));
                    jar.put(brk);
                }
                joh.put("break_hours",jar);
            }
        }
        else{
            joh.put("is_working",false);
        }
        return joh;
    }

    /**
     * The value is zero-padded to two digits, so 5 becomes "05" and 12 stays "12". A null value
     * fails on unboxing.
     */
    public static String formatTime(Integer time)
    {
        if(time<10)
            return "0"+time;
        return time.toString();
    }

    // Exception rules are keyed as "<week of occurrence>:<day of week>".
    private static DayOH getActualDayOH(Calendar calendar, OperationalHour siteData)
    {
        int weekDay = calendar.get(Calendar.DAY_OF_WEEK);
        int weekNumber = calendar.get(Calendar.DAY_OF_WEEK_IN_MONTH);
        // A "7:" key for this weekday overrides the "6:" and numbered rules for that weekday, even
        // in weeks where the fortnight test fails.
        if(siteData.exceptionMap.containsKey("7:"+weekDay)) {
            // Calendar months are 0-based and LocalDate months are 1-based, hence the +1.
            LocalDate curDate = LocalDate.of(calendar.get(Calendar.YEAR),calendar.get(Calendar.MONTH)+1,calendar.get(Calendar.DAY_OF_MONTH));
            LocalDate exDate = siteData.exceptionMap.get("7:"+weekDay).getStartDate();
            // For recurring hours, the anchor is carried into the current year. Non-recurring
            // hours keep the stored start date as is.
            if(siteData.getIsRecurring() && curDate.getYear()!=exDate.getYear())
            {
                // A Feb 29 anchor is moved to Feb 28 for a non-leap current year, because
                // LocalDate.of would otherwise throw.
                if(exDate.getMonth().equals(Month.FEBRUARY) && exDate.getDayOfMonth()==29 && !curDate.isLeapYear()) {
                    exDate = exDate.minusDays(1L);
                }
                LocalDate modifiedStartDate = LocalDate.of(curDate.getYear(),exDate.getMonth(),exDate.getDayOfMonth());
                if(DayOfWeek.of(weekDay).compareTo(modifiedStartDate.getDayOfWeek())!=0)
                {
                    // This moves the anchor to the same weekday within the Sunday-started week
                    // that contains the carried-over date. Calendar numbers Sunday as 1, so
                    // weekDay 3 gives that Sunday plus 2 days.
                    LocalDate firstDayOfWeek = modifiedStartDate.with(TemporalAdjusters.previousOrSame(DayOfWeek.SUNDAY));
                    firstDayOfWeek = firstDayOfWeek.plusDays(weekDay-1);
                    exDate = firstDayOfWeek;
                }
            }
            long daysBetween = ChronoUnit.DAYS.between(curDate,exDate);
            // Alternate-week rule: the exception applies only when the date is a whole number of
            // fortnights from the anchor date, in either direction. For example, 14 or -28 days
            // gives the exception, while 7 days gives the normal day data.
            if(Math.abs(daysBetween)%14==0)
            {
                return siteData.exceptionMap.get("7:"+weekDay);
            }
            return siteData.getDayData(weekDay);
        }
        int maxWeek = calendar.getActualMaximum(Calendar.DAY_OF_WEEK_IN_MONTH);
        // The "6:" rule matches only when this occurrence number equals the month's maximum
        // DAY_OF_WEEK_IN_MONTH. It is checked before the numbered key, so it wins when both exist.
        if(maxWeek==weekNumber && siteData.exceptionMap.containsKey("6:"+weekDay))
            return siteData.exceptionMap.get("6:"+weekDay);
        if(siteData.exceptionMap.containsKey(weekNumber+":"+weekDay)) {
            return siteData.exceptionMap.get(weekNumber+":"+weekDay);
        }
        return siteData.getDayData(weekDay);
    }

    public static DayOH getActualDayOH(Calendar calendar, OHConf ohData)
    {
        // The OperationalHour in force on this date is resolved first, and exception rules are
        // then looked up in that one.
        OperationalHour oh = ohData.getActualOperationalHour(calendar);
        return getActualDayOH(calendar, oh);
    }

    /**
     * This delegates with the last three arguments set to false, null and null.
     */
    public Long findTime(Long startTime, Long timeToMoveInMillis, Long siteId,Long groupID,boolean overRideOH, boolean overRideHolidays, boolean overRideWeekends) throws Exception{
        return findTime(startTime,timeToMoveInMillis,siteId,groupID,overRideOH,overRideHolidays,overRideWeekends,false,null,null);
    }
}
