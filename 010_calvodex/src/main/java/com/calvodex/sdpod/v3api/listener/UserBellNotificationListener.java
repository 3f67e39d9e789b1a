package com.calvodex.sdpod.v3api.listener;

import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.servicedesk.notification.util.TechnicianSpaceUtil;

/**
 * This class updates the user's notification count when the user marks
 * his/her notifications as 'read' or 'unread'
 */
public class UserBellNotificationListener implements EntityListener {

	@Override
	public void beforeDBEvent(EntityEvent event) throws Exception {

	}

	@Override
	public void afterDBEvent(EntityEvent event) throws Exception {

		EntityOperation operation = event.request.operation;

		if (EntityOperation.UPDATE == operation) {

			// The user id comes from the request in the current API context, not from the event,
			// and must be non-null for toString.
			APIRequest apirequest = APIContext.getAPIRequest();
			Long userId = apirequest.userId;
			// mark_as_read and mark_as_unread make their update as an inner call: the operation is the calling request's
			APIRequest caller = APIContext.getCallingAPIRequest();
			String convenienceOperation = caller != null ? caller.convenienceOperationName : event.request.convenienceOperationName;

			// mark_as_read passes "dec" and mark_as_unread passes "inc" for the requesting user;
			// any other update leaves the count untouched.
			if ("mark_as_read".equals(convenienceOperation)) {
				TechnicianSpaceUtil.getInstance().updateUserNotificationCont(userId.toString(), "dec");
			} else if ("mark_as_unread".equals(convenienceOperation)) {
				TechnicianSpaceUtil.getInstance().updateUserNotificationCont(userId.toString(), "inc");
			}

		}
	}
}
