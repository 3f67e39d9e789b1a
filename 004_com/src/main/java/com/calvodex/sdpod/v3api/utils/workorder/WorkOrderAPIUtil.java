package com.calvodex.sdpod.v3api.utils.workorder;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.bean.NotificationBean;
import com.calvodex.sdpod.v3api.bean.WorkOrder;
import com.calvodex.sdpod.v3api.listener.EntityEvent;
import com.calvodex.sdpod.v3api.notification.NotificationV3APIUtil;
import com.calvodex.servicedesk.workorder.util.WorkOrderConstants;
import com.calvodex.servicedesk.workorder.util.WorkOrderTransientObject;

import java.util.HashMap;

import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/** Requests (work orders) through the v3 API: the notices sent on a request. */
public class WorkOrderAPIUtil {

	private static final Logger LOGGER = Logger.getLogger(WorkOrderAPIUtil.class.getName());

	private static final WorkOrderAPIUtil INSTANCE = new WorkOrderAPIUtil();

	public static WorkOrderAPIUtil getInstance() {
		return INSTANCE;
	}

	/** The notification that a conversation row names (its NOTIFICATIONID). */
	public NotificationBean getNotifyBeanBasedOnDO(DataObject conversationDO) throws Exception {
		Row row = conversationDO.getFirstRow("Conversation");
		return row == null ? null : NotificationV3APIUtil.getInstance().getNotificationBean((Long) row.get("NOTIFICATIONID"));
	}

	/**
	 * Sends a request's notice now: the notification made for it (a reply or forward) when one is given.
	 * The notices made from the request's own templates need the request module, which this program
	 * does not hold; such a notice is logged, not sent.
	 */
	public void notifyOnRequestSynchronousUsingAPI(Long requestId, Long userId, String notificationType, NotificationBean notificationBean,
			Map<String, Object> notifyInput, Long loggedInUserId, Long helpdeskId, WorkOrder workOrder, String operationDetail) throws Exception {
		if (notificationBean != null) {
			NotificationV3APIUtil.getInstance().sendMailNotification(notificationBean);
			return;
		}
		LOGGER.log(Level.WARNING, "Request {0}: no template notice {1} is sent, the request module is not in this program",
				new Object[] { requestId, notificationType });
	}

	/** Whether the request list's filter shows requests regardless of the user's sites: the views of the requests shared with the user. */
	public boolean hasNoScopeFilter(String filterBy) {
		return filterBy.startsWith(com.calvodex.servicedesk.workorder.util.WorkOrderConstants.SHARE_VIEW_PREFIX);
	}

	/**
	 * The request operation's transient object, kept on the API request (one for each request of a
	 * bulk operation other than an add); made where the request has none yet, null for no API request.
	 */
	public WorkOrderTransientObject getWOTransientObjFromAPIRequest(APIRequest apiRequest) {
		if (apiRequest == null) {
			return null;
		}
		if (apiRequest.isBulkOperation() && apiRequest.operation != EntityOperation.ADD) {
			HashMap<Object, WorkOrderTransientObject> holder = (HashMap) apiRequest.getTransientValue(WorkOrderConstants.WORKORDER_TRANSIENT_OBJECT_MAP);
			if (holder == null) {
				holder = new HashMap<>();
				apiRequest.setTransientValue(WorkOrderConstants.WORKORDER_TRANSIENT_OBJECT_MAP, holder);
			}
			return holder.computeIfAbsent(apiRequest.inputData.getCurrentEntityID(), id -> new WorkOrderTransientObject());
		}
		WorkOrderTransientObject woTransObj = (WorkOrderTransientObject) apiRequest.getTransientValue(WorkOrderConstants.WORKORDER_TRANSIENT_OBJECT);
		if (woTransObj == null) {
			woTransObj = new WorkOrderTransientObject();
			apiRequest.setTransientValue(WorkOrderConstants.WORKORDER_TRANSIENT_OBJECT, woTransObj);
		}
		return woTransObj;
	}

	/** The transient object of the event's operation, holding the request as it was before the event. */
	public WorkOrderTransientObject getWOTransientObjFromEntityEvent(EntityEvent event) {
		WorkOrderTransientObject woTransObj = getWOTransientObjFromAPIRequest(event.request);
		if (woTransObj != null && woTransObj.getOldWOBean() == null && event.old_ro_beanobj instanceof WorkOrder) {
			woTransObj.setOldWOBean((WorkOrder) event.old_ro_beanobj);
		}
		return woTransObj;
	}
}
