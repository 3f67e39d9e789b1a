package com.calvodex.sdpod.v3api.utils.workorder;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.sdpod.v3api.bean.NotificationBean;
import com.calvodex.sdpod.v3api.bean.WorkOrder;
import com.calvodex.sdpod.v3api.notification.NotificationV3APIUtil;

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
}
