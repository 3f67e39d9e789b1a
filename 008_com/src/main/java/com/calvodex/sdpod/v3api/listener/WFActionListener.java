/*
 * Lets workflow action records be adjusted around database writes. The final before and after
 * hooks delegate to beforeDBProcess and afterDBProcess, which subclasses can override, and the
 * after hook also clears the transient action object following a bulk add. On update, the built-in
 * before step keeps the module and the ids of nested action details from the stored version. An
 * edited action therefore carries over its existing identities.
 */
package com.calvodex.sdpod.v3api.listener;

import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.bean.WFActionBean;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.workflow.config.WorkFlowConfig;

import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class WFActionListener implements EntityListener {

	private static Logger logger = Logger.getLogger(WFActionListener.class.getName());

	@Override
	public final void beforeDBEvent(EntityEvent event) throws Exception {
		beforeDBProcess(event);
	}

	@Override
	public final void afterDBEvent(EntityEvent event) throws Exception {
		afterDBProcess(event);
		// Only a bulk add clears the transient value, and this runs after afterDBProcess so that
		// hook can still read it.
		if (event.request.isBulkOperation()) {
			if (event.request.operation == EntityOperation.ADD) {
				// Clear the transient action object after a bulk add
				event.request.setTransientValue("WFACTION_TRANSIENT_OBJECT", null);
			}
		}
	}

	/**
	 * Returns false here; subclasses can override it.
	 */
	public boolean isNotificationNeededForDeleteFailure() {
		return false;
	}

	public void beforeDBProcess(EntityEvent event) throws Exception {
		EventType eventType = event.getType();
		Entity entity = event.request.entity;
		
		WFActionBean oldBean = (WFActionBean) event.old_ro_beanobj;
		WFActionBean newBean = (WFActionBean) event.new_beanobj;
		
		if(eventType == EventType.UPDATE) {
			if(oldBean != null && oldBean.getModule() != null)
			{
				newBean.setModule(oldBean.getModule());
			}
			
			// The action type comes from the old bean, so the stored type decides which detail key
			// is read from both beans.
			WorkFlowConfig.ActionType actionType = WorkFlowConfig.ActionType.getValueForString(oldBean.getActionType());
			Object oldDetails = oldBean.get(actionType.getActionAPIName());
			Object newDetails = newBean.get(actionType.getActionAPIName());
			switch(actionType)
			{
				case CUSTOM_FUNCTION :
				case WEBHOOK :
					break;
				case FIELD_UPDATE :
					// Keep the existing ids of field updates matched by name
					if (oldDetails instanceof JSONArray && oldDetails != null && newDetails != null && oldDetails != JSONObject.NULL && newDetails != JSONObject.NULL) {
						for (int i = 0; i < ((JSONArray) newDetails).length(); i++) {
							JSONObject newObj = ((JSONArray) newDetails).getJSONObject(i);
							for (int j = 0; j < ((JSONArray) oldDetails).length(); j++) {
								JSONObject oldObj = ((JSONArray) oldDetails).getJSONObject(j);
								if (oldObj.get("name").toString().equals(newObj.get("name").toString())) {
									newObj.putOpt("id", oldObj.get("id"));
									((JSONArray) newDetails).put(i, newObj);
									break;
								}
							}
						}
					}
					break;
				default :
					// Single-object details get the old object's id copied onto the new object.
					if(oldDetails instanceof JSONObject) {
						((JSONObject)newDetails).putOpt("id", ((JSONObject)oldDetails).get("id"));
					}
					break;			
			}
		}
	}

	public void afterDBProcess(EntityEvent event) throws Exception {

	}

}
