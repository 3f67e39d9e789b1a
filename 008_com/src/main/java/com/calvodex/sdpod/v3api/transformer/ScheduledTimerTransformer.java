/*
 * Adds an internal_name to a scheduled timer's schedule_status by mapping its numeric
 * running_status_id to the name of the matching TimerActionDispatcher.ScheduleRunningStatus
 * constant.
 */
package com.calvodex.sdpod.v3api.transformer;

import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.workflow.action.TimerActionDispatcher;

import java.util.Map;

import org.json.JSONObject;

public class ScheduledTimerTransformer extends DefaultEntityTransformer {

	public ScheduledTimerTransformer(Entity entity) {
		super(entity);
	}

	@Override
	public void transformEntityJSON(EntityBeanObject entityJSON,ListInfo listInfo ,Map additionalInfo,NavigationInfo navInfo) throws Exception
	{
		 super.transformEntityJSON(entityJSON, listInfo, additionalInfo, navInfo);
		 JSONObject scheduledStatus = entityJSON.optJSONObject("schedule_status");
		 // Skipped when schedule_status is absent or its running_status_id is null; an id with no
		 // matching constant gets an explicit JSON null instead of a missing key.
		 if(scheduledStatus != null && !scheduledStatus.isNull("running_status_id")) {
			 TimerActionDispatcher.ScheduleRunningStatus runningStatus = TimerActionDispatcher.ScheduleRunningStatus.getValueForId(scheduledStatus.getInt("running_status_id"));
			 scheduledStatus.put("internal_name", runningStatus != null ? runningStatus.toString() : JSONObject.NULL);
		 }
	}
}
