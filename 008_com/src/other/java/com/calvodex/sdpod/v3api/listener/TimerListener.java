/*
 * Deletes a timer's TimerSchedule rows, matched on TIMER_ID, when an update turns is_active from
 * true to false; adds and all other updates leave schedules alone.
 */
package com.calvodex.sdpod.v3api.listener;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.calvodex.sdpod.v3api.bean.TimerBean;

import java.util.logging.Logger;

public class TimerListener implements EntityListener {
    private static Logger logger = Logger.getLogger(TimerListener.class.getName());
	
	@Override
	public void afterDBEvent(EntityEvent event) throws Exception {
		EventType eventType = event.getType();
		if(eventType == EventType.UPDATE) {
			TimerBean oldBean = (TimerBean) event.old_ro_beanobj;
			TimerBean newBean = (TimerBean) event.new_beanobj;
			// Reactivating a timer (false to true) does not recreate any schedule rows here.
			if(oldBean.getBoolean("is_active") && !newBean.getBoolean("is_active")) {
				ResourcesUtil.getInstance().delete(new Criteria(Column.getColumn("TimerSchedule", "TIMER_ID"), newBean.getId(), 0));
			}	
		}
	}

}
