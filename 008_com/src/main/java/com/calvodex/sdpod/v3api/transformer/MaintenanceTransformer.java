/*
 * Attaches schedule data and calendar events to maintenance records. initListRendering runs once
 * per list: it looks up the schedule ids mapped to the listed maintenances, fetches those
 * schedules through an internal "scheduler" list call, and stores a maintenance-id-to-schedule map
 * on the request as a transient value. transformEntityJSON then runs per record and reads that map
 * back under the same key to set the scheduler. It also fills the events field from the
 * scheduler's events when the maintenance is enabled and the server and user time zones agree.
 */
package com.calvodex.sdpod.v3api.transformer;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.MaintenanceBean;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handler.EntityTransformer;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.message.MessageType;
import com.calvodex.sdpod.v3api.utils.MaintenanceConstants;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

public class MaintenanceTransformer extends EntityTransformer
{

    public MaintenanceTransformer(Entity entity)
    {
        super(entity);
    }

    @Override
    public void initListRendering(APIRequest apiRequest, Map<Long, Object[]> resultObj) throws Exception
    {
        super.initListRendering(apiRequest, resultObj);
        //fetch schedule details associated with each maintenance
        Set<Long> maintIdSet = new HashSet<>(resultObj.keySet());
        // The key 0 is dropped so it is neither queried nor counted in row_count; for example,
        // keys {0, 5, 9} give maintIds [5, 9].
        maintIdSet.remove(0L);
        Long[] maintIds = maintIdSet.toArray(new Long[0]);
        HashMap maintToScheduleData = new HashMap();
        HashMap scheduleToMaintMap = new HashMap();
        ArrayList scheduleIds = new ArrayList();
        // 8 is the IN comparator
        Criteria maintCriteria = new Criteria(Column.getColumn("MaintenanceToScheduleMapping", "MAINTENANCEID"), maintIds, 8);
        DataObject dObj = ResourcesUtil.getInstance().get("MaintenanceToScheduleMapping", maintCriteria);
        // When no mapping rows exist, scheduleIds stays empty and the scheduler call below is
        // still made, with an empty values array.
        if (dObj.containsTable("MaintenanceToScheduleMapping")) {
            Iterator itr = dObj.getRows("MaintenanceToScheduleMapping");
            while (itr.hasNext()) {
                Row r = (Row) itr.next();
                Long maintId = r.getLong("MAINTENANCEID");
                Long scheduleId = r.getLong("SCHEDULE_ID");
                // If one schedule id is mapped to two maintenances, the later row wins in
                // scheduleToMaintMap, while scheduleIds still lists that id twice.
                scheduleToMaintMap.put(scheduleId, maintId);
                scheduleIds.add(scheduleId);
            }

        }

        JSONObject crit = new JSONObject();
        crit.putOpt("field", "id");
        crit.putOpt("condition", "is");
        crit.putOpt("logical_operator", "and");
        crit.putOpt("values", scheduleIds.toArray());

        JSONObject lInfo = new JSONObject();
        // The page size equals the number of maintenance ids, so with [5, 9] at most two schedules
        // come back.
        lInfo.put("row_count", maintIds.length);
        lInfo.put("search_criteria", new JSONArray().put(crit));
        //make internal call to get all schedule details for maintenance
        APIRequest newApiRequest = SDPAPIUtil.invokeListAPICall("scheduler", lInfo, null, apiRequest.userId, true, false);
        JSONArray scheduleRespObj = new JSONArray();
        if (newApiRequest.result.er.getFinalStatus() == MessageType.SUCCESS) {
            JSONObject schedulerJson = newApiRequest.result.er.getResultJSON(EntityOperation.GET);
            scheduleRespObj = schedulerJson.getJSONArray("schedulers");
            for (int i = 0; i < scheduleRespObj.length(); i++) {
                JSONObject schData = scheduleRespObj.getJSONObject(i);
                Long scheduleId = schData.getLong("id");
                // Keyed by maintenance id through the reverse map; a maintenance with several
                // schedules keeps only the last one in response order.
                maintToScheduleData.put(scheduleToMaintMap.get(scheduleId), schData);
            }

            apiRequest.setTransientValue("MAINTENANCE_SCHEDULE_DATA", maintToScheduleData);
        } else {
            // Any non-success status aborts list rendering rather than returning maintenances
            // without schedules.
            throw new Exception("Error in fetching schedule details");
        }
    }

    @Override
    public void transformEntityJSON(EntityBeanObject entityJson, ListInfo listInfo, Map additionalInfo, NavigationInfo navInfo) throws Exception
    {
        super.transformEntityJSON(entityJson, listInfo, additionalInfo, navInfo);
        // Grouped list responses return right after the base transform, with no scheduler or
        // events added.
        if (listInfo != null && listInfo.getGroupByFields() != null) {
            return;
        }
        MaintenanceBean mBean = (MaintenanceBean) entityJson;
        APIRequest request = APIContext.getAPIRequest();
        // Scheduler data from the transient map is only attached on list GETs; a single-record GET
        // has no listInfo and uses whatever scheduler the bean already holds.
        if (listInfo != null && EntityOperation.GET.equals(request.operation)) {
            //set scheduler details for maint object
            HashMap<Long, JSONObject> maintScheduleData = (HashMap) request.getTransientValue("MAINTENANCE_SCHEDULE_DATA");
            if (maintScheduleData != null && maintScheduleData.containsKey(mBean.getId())) {
                mBean.setScheduler(maintScheduleData.get(mBean.getId()));
            } else {
                mBean.setScheduler(new JSONObject());
            }
        }
        // Events are built either when a list GET asks for the events field or on a GET of one
        // record by id, and in both cases the field starts as an empty array.
        if ((listInfo != null && listInfo.getRequiredFields() != null && listInfo.getRequiredFields().contains("events") && EntityOperation.GET.equals(request.operation))
                || (request.entityId != null && EntityOperation.GET.equals(request.operation))) {

            JSONArray emptyArray = new JSONArray();
            mBean.put("events", emptyArray);
            if (mBean.getMaintenanceState() != null && mBean.getMaintenanceState().equals(MaintenanceConstants.MAINTENANCE_STATE_ENABLE) && mBean.getScheduler() != null) {

                // Events are only copied when the server's default zone and the logged-in user's
                // zone have the same offset right now; a UTC server and a user at UTC+05:30 differ
                // by 19800000 ms, so events stay empty.
                if (TimeZone.getDefault().getOffset(System.currentTimeMillis()) == (TimeZone.getTimeZone(ResourcesUtil.getInstance().getUserTimeZone(APIContext.getLoggedInUserId())).getOffset(System.currentTimeMillis()))) {

                    JSONArray eventsArray = mBean.getScheduler().optJSONArray("events");
                    if (eventsArray != null) {

                        for (int i = 0; i < eventsArray.length(); i++) {
                            JSONObject event = eventsArray.getJSONObject(i);
                            // Each event object is tagged in place with the maintenance id as a
                            // string, so the scheduler JSON itself also carries the tag.
                            event.putOpt("maintenance", mBean.getId().toString());
                        }

                        mBean.put("events", mBean.getScheduler().optJSONArray("events"));
                    }

                }
            }

        }
    }

}
