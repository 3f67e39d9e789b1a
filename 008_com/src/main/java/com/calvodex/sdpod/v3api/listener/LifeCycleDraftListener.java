/*
 * Rejects an update to a life cycle draft when the life cycle inside the draft is out of date.
 * Before the write, beforeDBEvent rebuilds LifeCycleBeans from the "lifecycle" JSON of the old and
 * new draft and compares their last updated times, throwing an SDPAPIException with the draft
 * version mismatch code when they differ. Other operations, and afterDBEvent, do nothing.
 */
package com.calvodex.sdpod.v3api.listener;

import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.LifeCycleBean;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.workflow.util.lifecycle.LifeCycleTransientObject;
import com.calvodex.sdpod.v3api.workflow.util.lifecycle.LifeCycleUtil;
import com.calvodex.servicedesk.v3api.utils.APICodes;

import java.util.logging.Logger;

import org.json.JSONObject;

public class LifeCycleDraftListener implements EntityListener{
	private static Logger logger = Logger.getLogger(LifeCycleDraftListener.class.getName());

	@Override
	public void beforeDBEvent(EntityEvent event) throws Exception {
		if(event.request.operation == EntityOperation.UPDATE){
			EntityBeanObject oldDraftBean = event.old_ro_beanobj;
			EntityBeanObject newDraftBean = event.new_beanobj;
			
			LifeCycleTransientObject transObj = LifeCycleUtil.getLifeCycleTransientObject(event);
			
			LifeCycleBean oldLcBean;
			
			// The old bean's type comes from the transient object's life cycle entity name, while
			// the new bean uses the "lifecycle" entity. A missing or null life cycle on either
			// side returns early, and the update goes ahead unchecked.
			if(oldDraftBean!=null && oldDraftBean.has("lifecycle") && !JSONObject.NULL.equals(oldDraftBean.get("lifecycle"))){
				oldLcBean = (LifeCycleBean) EntityBeanObject.getNewBeanObject(Entity.getByName(transObj.getLifeCycleEntityName()));
				// Turning the value into a string and parsing it again works whether it is held as
				// a JSONObject or as JSON text.
				String lcStr = String.valueOf(oldDraftBean.get("lifecycle"));
				oldLcBean.merge(new JSONObject(lcStr));
			} else {
				return;
			}
			
			Long oldLastUpdatedTime = oldLcBean.getLastUpdatedTime();
			
			LifeCycleBean newLcBean;

			
			if(newDraftBean!=null && newDraftBean.has("lifecycle") && !JSONObject.NULL.equals(newDraftBean.get("lifecycle"))){
				newLcBean = (LifeCycleBean) EntityBeanObject.getNewBeanObject(Entity.getByName("lifecycle"));
				String newLcStr = String.valueOf(newDraftBean.get("lifecycle"));
				newLcBean.merge(new JSONObject(newLcStr));
			} else {
				return;
			}
			
			// A differing last updated time means the draft was changed since it was loaded
			Long newLastUpdatedTime = newLcBean.getLastUpdatedTime();
			// Example: old 1000 and new 1000 pass; old 1000 and new 1200 abort the update.
			if(!oldLastUpdatedTime.equals(newLastUpdatedTime)){
				throw new SDPAPIException("admin.rlc.draft.reload", APICodes.CodeEnum.DRAFT_VERSION_MISMATCH.getCode());
			}
			
		}
	}

	@Override
	public void afterDBEvent(EntityEvent event) throws Exception {
		
	}

	/**
	 * Always false.
	 */
	public boolean isNotificationNeededForDeleteFailure() {
		return false;
	}

}
