/*
 * Cleans up after timer changes: turning a timer inactive deletes its TimerSchedule rows, and
 * deleting a timer deletes the workflow actions of its stages that are not marked reusable. Before
 * each database event, operation info is logged.
 */
package com.calvodex.sdpod.v3api.listener;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.calvodex.sdpod.v3api.bean.TimerBean;
import com.calvodex.sdpod.v3api.bean.TimerStageBean;
import com.calvodex.sdpod.v3api.bean.WFActionBean;
import com.calvodex.sdpod.v3api.workflow.WFLogger;
import com.calvodex.sdpod.v3api.workflow.util.WorkFlowRuleUtil;

import java.util.ArrayList;

import org.json.JSONArray;

public class TimerListener implements EntityListener
{
	private static final WFLogger WF_LOGGER = WFLogger.getLogger(TimerListener.class.getSimpleName());
	
	@Override
	public void beforeDBEvent(EntityEvent event) throws Exception
	{
		WF_LOGGER.logOperationInfo();
	}
	
	@Override
	public void afterDBEvent(EntityEvent event) throws Exception
	{
		EventType eventType = event.getType();
		if (EventType.UPDATE == eventType) {
			TimerBean oldBean = (TimerBean)event.old_ro_beanobj,newBean=(TimerBean)event.new_beanobj;
			// Only a change of is_active from true to false deletes schedules; turning a timer
			// active again creates none here.
			if(oldBean.getBoolean("is_active") && !newBean.getBoolean("is_active")) {
				ResourcesUtil.getInstance().delete(new Criteria(Column.getColumn("TimerSchedule", "TIMER_ID"), newBean.getId(), QueryConstants.EQUAL));
			}
		}
		if (EventType.DELETE.equals(eventType)) {
			TimerBean oldBean = (TimerBean) event.old_ro_beanobj;
			Object stages = oldBean.get("stages");
			ArrayList<Long> nonReusableActions = new ArrayList<>();
			// A timer with no stages deletes nothing; reusable actions are never added to the list
			// and so are kept.
			if (stages != null) {
				JSONArray stagesArr = (JSONArray) stages;
				stagesArr.forEach(stage -> {
					TimerStageBean stageBean = (TimerStageBean) stage;
					stageBean.getActions().forEach(action -> {
						WFActionBean actionBean = (WFActionBean) action;
						if (!actionBean.getIsReusabe()) {
							nonReusableActions.add(actionBean.getId());
						}
					});
				});
				// Runs once with all collected ids, even when no stage has a non-reusable action.
				WorkFlowRuleUtil.deleteWFActions(nonReusableActions);
			}
		}
	}
}
