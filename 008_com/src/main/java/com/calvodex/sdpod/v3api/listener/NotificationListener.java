/*
 * After a notification is added, takes the "description" field from the request's "notification"
 * input JSON and passes it with the new notification's id to NotificationV3APIUtil under the
 * "NotificationToDesc" key, to be moved into an attachment.
 */
package com.calvodex.sdpod.v3api.listener;

import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.bean.NotificationBean;
import com.calvodex.sdpod.v3api.notification.NotificationV3APIUtil;

import java.util.logging.Logger;

import org.json.JSONObject;

public class NotificationListener implements EntityListener {
	
	private static Logger logger = Logger.getLogger(NotificationListener.class.getName());
	
	public NotificationListener() {}

	@Override
	public void beforeDBEvent(EntityEvent event) throws Exception {
		
	}

	@Override
	public void afterDBEvent(EntityEvent event) throws Exception {
		// The bean is cast and its id read for every event type, before the ADD check.
		NotificationBean reqNotifyBean = (NotificationBean) event.new_beanobj;
		Long notificationID = reqNotifyBean.getId();
		if(event.getType().equals(EventType.ADD)) {
			APIRequest apiRequest = event.request;
			// The description is read from the raw input JSON, not from the bean; optString gives
			// an empty string when the field is absent.
			JSONObject inputJSON = apiRequest.inputData.getInputJSON().optJSONObject("notification");
			String description = inputJSON.optString("description");
			moveRequestDescriptionAsAttachment(description, notificationID);
		}
	}
	
	/**
	 * Being protected, a subclass can change how the description is stored without touching
	 * afterDBEvent.
	 */
	protected void moveRequestDescriptionAsAttachment(String description, Long notificationID) throws Exception {
		NotificationV3APIUtil.getInstance().moveRequestDescriptionAsAttachment(description, notificationID, "NotificationToDesc");
	}

}
