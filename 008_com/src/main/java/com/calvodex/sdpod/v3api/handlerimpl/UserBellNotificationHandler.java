/*
 * Serves a user's bell notifications through the v3 API on top of the default entity handler.
 * Listing only returns UserNotifications rows for the calling user whose dynamic notification is
 * unowned or owned by someone else, and single fetches are limited to the session user. Deleting
 * one notification and the mark-all-read operation change rows directly. They then keep the cached
 * unread counter (USER_NOTIFICATION_COUNT, keyed by user id) in step and, when technician space is
 * enabled, push the new count to that user's websocket. mark_as_read instead sends an ordinary
 * update through the API with is_read set to true.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.util.CacheUtil;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.EntityOrRelationshipResponse;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.ListResponse;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.sdpod.v3api.message.MessageType;
import com.calvodex.servicedesk.notification.realtimenotification.websocket.Message;
import com.calvodex.servicedesk.notification.realtimenotification.websocket.NotificationServlet;
import com.calvodex.servicedesk.notification.util.TechnicianSpaceUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import org.json.JSONObject;

public class UserBellNotificationHandler extends DefaultEntityHandler {
	public UserBellNotificationHandler(Entity entity) {
		super(entity);
	}

	@Override
	public void applyScopingRulesForSelectQuery(SelectQuery query, APIRequest apiRequest) throws Exception {
		// The base scoping runs first, so its criteria stay on the query and the user filter is
		// ANDed onto them rather than replacing them.
		super.applyScopingRulesForSelectQuery(query, apiRequest);
		Criteria crit = query.getCriteria();

		Criteria userCrit = new Criteria(Column.getColumn("UserNotifications", "USERID"), apiRequest.userId,
				QueryConstants.EQUAL); // Getting only notifications created to the user.
		Criteria ownerCrit = new Criteria(Column.getColumn("DynamicNotifications", "OWNERID"), null,
				QueryConstants.EQUAL); // Getting all notifictions which does not have any owner set
		ownerCrit = ownerCrit
				.or(new Criteria(Column.getColumn("DynamicNotifications", "OWNERID"), apiRequest.userId, QueryConstants.NOT_EQUAL)); // Getting all notifications which are not owned by the loggedin user
		// The combined filter is USERID = caller AND (no owner OR OWNERID != caller). For caller
		// 5, a row owned by 5 is hidden even though it is addressed to 5, while rows owned by 7 or
		// by nobody are returned.
		userCrit = userCrit.and(ownerCrit);

		// When the base added no criteria, the user filter becomes the whole criteria.
		crit = (crit == null) ? userCrit : crit.and(userCrit);
		query.setCriteria(crit);
	}

	/**
	 * Matching on both the notification id and the caller's id means only the caller's own row for
	 * that notification can be removed. An id with no such row gives a FAILED message rather than
	 * an exception. Any exception is printed, and the response is still returned with whatever
	 * messages were added before it.
	 */
	public APIResult delete(APIRequest apiRequest) {
		EntityOrRelationshipResponse er = new EntityOrRelationshipResponse("user_notification");
		EntityMessages entityMessages = new EntityMessages();
		try {
			Criteria criteria = new Criteria(new Column("UserNotifications","DYNAMICNOTIFICATIONID"), apiRequest.entityId, 0);
			criteria = criteria.and(new Criteria(new Column("UserNotifications","USERID"), apiRequest.userId, 0));
			SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("UserNotifications"));
			selectQuery.addSelectColumn(Column.getColumn("UserNotifications", "*"));
			selectQuery.setCriteria(criteria);
			DataObject dObj = DataAccessUtil.getInstance().get(selectQuery);
			// The containsTable check is how the result shows whether any row matched.
			if(dObj.containsTable("UserNotifications")) {
				boolean is_read=dObj.getRow("UserNotifications").getBoolean("ISREAD");
				// Only an unread row counts toward the cached total, so deleting a read
				// notification leaves the counter and clients untouched.
				if(!is_read) {
					JSONObject notifJSON = (JSONObject) CacheUtil.getFromLRUCommonCache("USER_NOTIFICATION_COUNT", apiRequest.userId);
					// With no cache entry for the user, nothing is adjusted or pushed.
					if (notifJSON != null) {
						// The count is clamped at zero: 3 becomes 2, and 0 stays 0.
						notifJSON.put("notifCount", notifJSON.getInt("notifCount")>0?notifJSON.getInt("notifCount")-1:0);
						CacheUtil.updateToLRUCommonCache("USER_NOTIFICATION_COUNT", apiRequest.userId, notifJSON, null);
						if(TechnicianSpaceUtil.getInstance().isTSEnabled()) {
							Message notifCountMessage = new Message(Integer.toString(notifJSON.getInt("notifCount")), 0l, "dynNotif", "DynamicNotifications", "notifCount", apiRequest.userId.toString());//to send the notification count of the current user
							NotificationServlet.sendUserMessage(apiRequest.userId.toString(), notifCountMessage);
						}
					}
				}
				// The delete reuses the id-and-user criteria, so it targets the same rows that
				// were checked above.
				DataAccessUtil.getInstance().delete(criteria);
				entityMessages.addLocalizedMesasge(MessageType.SUCCESS, "sdp.common.success");
			}
			else {
				entityMessages.addLocalizedMesasge(MessageType.FAILED, "sdp.api.error.url.invalid");
			}		
		}
		catch(Exception e) {
			e.printStackTrace();
		}
		er.addMessages(entityMessages);
		return new APIResult(er);
	}

	@Override
	public APIResult handleOperation(APIRequest apiRequest) throws SDPAPIException, Exception {
		String convenienceOperationName = apiRequest.convenienceOperationName;
		Long entityId = apiRequest.entityId;
		// This goes through the API's own update path for user_notification instead of a direct
		// query, and that call's result is returned as is.
		if ("mark_as_read".equals(convenienceOperationName)) {
			JSONObject inputData = new JSONObject();
			inputData.put("is_read", true);
			APIResult apiResult = SDPAPIUtil.invokeAPICall("user_notification", entityId, EntityOperation.UPDATE,
					inputData, null, false, null).result;
			return apiResult;
		}
		else if ("unread_count".equals(convenienceOperationName)) {
			// The count here comes from TechnicianSpaceUtil, not from the cache entry. A count of
			// 4 gives {"unread_count":4}.
			JSONObject notifJSON = TechnicianSpaceUtil.getInstance().getNotificationCount();
			JSONObject resultJSON = new JSONObject("{\"unread_count\":"+notifJSON.getInt("notifCount")+'}');
			EntityOrRelationshipResponse er = new EntityOrRelationshipResponse("user_notification");
			er.setData(resultJSON);
			EntityMessages entityMessages = new EntityMessages();
			entityMessages.addLocalizedMesasge(MessageType.SUCCESS, "sdp.common.success");
			er.addMessages(entityMessages);
			return new APIResult(er);
		}
		else if ("mark_all_as_read".equals(convenienceOperationName)) {
			// The bulk update touches only the caller's rows that are still unread.
			UpdateQueryImpl uql=new UpdateQueryImpl("UserNotifications");
			Criteria cri=new Criteria(Column.getColumn("UserNotifications","USERID"), apiRequest.userId,0);
			cri=cri.and(new Criteria(Column.getColumn("UserNotifications","ISREAD"), false,0));
			uql.setCriteria(cri);
			uql.setUpdateColumn("ISREAD",true);
			ResourcesUtil.getInstance().update(uql);
			// Once every unread row is marked read, the cached count is set straight to 0 rather
			// than recomputed.
			JSONObject notifJSON = (JSONObject) CacheUtil.getFromLRUCommonCache("USER_NOTIFICATION_COUNT", apiRequest.userId);//to reset the count in cache as there is no count need to be send
			if (notifJSON != null) {
				notifJSON.put("notifCount", 0);
				CacheUtil.updateToLRUCommonCache("USER_NOTIFICATION_COUNT", apiRequest.userId, notifJSON, null);
			}
			// A count of "0" is pushed whether or not a cache entry existed.
			if(TechnicianSpaceUtil.getInstance().isTSEnabled()) {
				Message notifCountMessage = new Message("0", 0l, "dynNotif", "DynamicNotifications", "notifCount", apiRequest.userId.toString());//to send the notification count as zero for the current loggedin user					
				NotificationServlet.sendUserMessage(apiRequest.userId.toString(), notifCountMessage);
			}
			EntityMessages em = new EntityMessages();
			em.addLocalizedMesasge(MessageType.SUCCESS, "sdp.common.success");
			EntityOrRelationshipResponse er = new EntityOrRelationshipResponse("user_notification");
			er.addMessages(em);
			return new APIResult(er);
		}
		else if("delete_all_read".equals(convenienceOperationName)) {
			// Only rows already read are deleted, so the unread count is unchanged and no cache or
			// push step follows.
			Criteria cri=new Criteria(Column.getColumn("UserNotifications","USERID"), apiRequest.userId,0);
			cri=cri.and(new Criteria(Column.getColumn("UserNotifications","ISREAD"), true,0));
			ResourcesUtil.getInstance().delete(cri);
			EntityMessages em = new EntityMessages();
			em.addLocalizedMesasge(MessageType.SUCCESS, "sdp.common.success");
			EntityOrRelationshipResponse er = new EntityOrRelationshipResponse("user_notification");
			er.addMessages(em);
			return new APIResult(er);
		}
		else {
			// Operation names not handled above fall through to the base handler.
			return super.handleOperation(apiRequest);
		}
	}

	@Override
	public SelectQuery getSelectQueryForEntityGet(Long id) throws Exception {
		SelectQuery query=super.getSelectQueryForEntityGet(id);
		if(!query.getTableList().contains(new Table("UserNotifications"))) {
			query.addJoin(new Join("DynamicNotifications", "UserNotifications", new String[]{"DYNAMICNOTIFICATIONID"}, new String[]{"DYNAMICNOTIFICATIONID"}, 1));
		}
		Criteria crit=query.getCriteria();
		crit=crit.and(new Criteria(Column.getColumn("UserNotifications", "USERID"),ServiceDeskUtil.getInstance().getUserId(),0));
		query.setCriteria(crit);
		return query;
	}

	@Override
	public ListResponse getList(ListInfo input, APIRequest apiRequest) throws Exception {
		Long userId = apiRequest.userId;
		return super.getList(input, apiRequest);
	}
}
