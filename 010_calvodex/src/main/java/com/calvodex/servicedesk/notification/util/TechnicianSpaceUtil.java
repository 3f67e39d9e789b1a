package com.calvodex.servicedesk.notification.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.authentication.internal.LoginUtil;
import com.adventnet.servicedesk.common.StringUtil;
import com.adventnet.servicedesk.util.CacheUtil;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.common.util.IntegrationKeyUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.servicedesk.common.util.PersonalizationUtil;
import com.calvodex.servicedesk.framework.util.MessageUtil;
import com.calvodex.servicedesk.notification.plugin.NotificationActionInvoker;
import com.calvodex.servicedesk.notification.realtimenotification.websocket.Message;
import com.calvodex.servicedesk.notification.realtimenotification.websocket.NotificationServlet;
import com.calvodex.servicedesk.sdpapi.v2.form.SDPAPIForm;
import com.calvodex.servicedesk.v3api.utils.DBUtilitiesOP;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;
import com.calvodex.servicedesk.v3api.utils.UserAuditUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * This class is used for handling the T-Space related operations
 * <p>
 * T-Space is where the technicians are notified on the activities related to them
 * </p>
 */
public class TechnicianSpaceUtil
{
	/**
	 * tSpaceUtil is used for handling TSpace related operations
	 */
	private static TechnicianSpaceUtil tSpaceUtil=null;
	
	/**
	 * logger logs the TechnicianSpaceUtil class
	 */
	private static Logger logger = Logger.getLogger(TechnicianSpaceUtil.class.getName());

	/**
	 * Types whose message arguments come from UserOpNotification: MESSAGEID first, then the domain
	 * name. domain-error and azure-domain-error are handled next to these in getDisplayMessage but
	 * kept out, since they take only the domain name.
	 */
	private static final Set<String> AD_AZURE_LDAP_NOTIFY_TYPES = new HashSet<>(Arrays.asList(	 "user-delete", "failed-user-count", "user-count", "req-count",
																								 "tech-count", "user-count-with-failure",
																								 "azure-user-count", "azure-user-delete", "azure-req-count",
																								 "azure-tech-count", "azure-failed-user-count", "azure-user-count-failure",
																								 "azure-delta-req-count", "azure-delta-tech-count", "ldap-user-count",
																								 "ldap-user-count-failure"));

	/**
	 * isTechSpaceEnabled boolean variable whose boolean values is determined if the technician space is enabled/disabled
	 */
	private boolean isTechSpaceEnabled=true;

	/**
	 * Private constructor of the TechnicianSpaceUtil class
	 */
	private TechnicianSpaceUtil() throws Exception
	{
		// Captured once, when the singleton is created.
		isTechSpaceEnabled = isTechnicianSpaceEnabled();
	}

	/**
	 * Gets the only created instance of the TechnicianSpaceUtil class
	 * @return the created instance of the TechnicianSpaceUtil class
	 * @throws Exception
	 */
	public static synchronized TechnicianSpaceUtil getInstance() throws Exception 
	{
		// Lazy singleton; synchronized so that concurrent first calls create only one instance.
		if(tSpaceUtil==null)
		{
			tSpaceUtil = new TechnicianSpaceUtil();
		}
		return tSpaceUtil;
	}

	/**
	 * isTSEnabled handles the technician space enabled/disabled status 
	 * @return the boolean value representing whether the technician space is enabled/disabled
	 */
	public boolean isTSEnabled() {
		try {
			// Reads the setting on every call, not the value captured by the constructor.
			return isTechnicianSpaceEnabled();
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Any failure reading the setting is treated as enabled.
		return true;
		
	}
	
	/**
	 * Checks whether the technician space is enabled/disabled
	 * @return the boolean value representing whether the technician space is enabled/disabled
	 * @throws Exception
	 */
	private boolean isTechnicianSpaceEnabled() throws Exception {
		boolean isEnabled = true;
		DataObject globalConfigDO = ServiceDeskUtil.getInstance().getGlobalConfigCache();
		if(globalConfigDO!=null)
		{
			Criteria globalConfigCategory = new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"),
					"DYNAMICNOTIFICATIONS", 0);

			Criteria globalConfigCriteria = globalConfigCategory
					.and(new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"),
							"ISENABLED", 0));
			
			Row row = globalConfigDO.getRow("GlobalConfig", globalConfigCriteria);
			if (row != null) {
				String value = (String) row.get("PARAMVALUE");
				// Only the exact value "false", in any case, disables T-Space. A missing cache or
				// a missing row means enabled.
				if (value.equalsIgnoreCase("false")) {
					isEnabled = false;
				}
			}
		}
		return isEnabled;
	}

	/**
	 * Gets the T-Space notification count
	 * @return the object representing the notification count
	 * @throws Exception
	 */
	public JSONObject getNotificationCount() throws Exception
	{
		Long userId = ServiceDeskUtil.getInstance().getUserId();
		return getNotificationCount(userId);
	}

	/**
	 * Gets the T-Space notification count for the given user
	 * @param userId the id of the user for whom the T-Space notification count is fetched
	 * @return the object representing the notification count for the user
	 * @throws Exception
	 */
	public JSONObject getNotificationCount(Long userId) throws Exception
	{
		JSONObject notifJSON = null;
		try
		{
			// The count is cached per user under USER_NOTIFICATION_COUNT. The update, mark-read
			// and reset methods adjust this cached value directly, so it is rebuilt from the
			// tables only on a cache miss.
			notifJSON = (JSONObject) CacheUtil.getFromLRUCommonCache("USER_NOTIFICATION_COUNT", userId);
			if(notifJSON==null)
			{
				SelectQueryImpl sqImpl = new SelectQueryImpl(Table.getTable("UserNotifications"));
				Column c = Column.getColumn("UserNotifications", "DYNAMICNOTIFICATIONID");
				c = c.count();
				c.setColumnName("DYNAMICNOTIFICATIONID");
				c.setColumnAlias("DYNAMICNOTIFICATIONID");
				c.setTableAlias("UserNotifications");
				sqImpl.addSelectColumn(c);
				Criteria userCrit = new Criteria(Column.getColumn("UserNotifications", "USERID"), userId, 0);
				Criteria unreadCrit = new Criteria(Column.getColumn("UserNotifications", "ISREAD"), false, 0);
				userCrit = userCrit.and(unreadCrit);		// exclude all the read notifications from notification count
				
				// exclude the user's own notifications, except throttle-exceed ones
				SelectQueryImpl ownerSubQuery = new SelectQueryImpl(Table.getTable("DynamicNotifications"));
				// Per the comment above, throttle-exceed notifications are still counted when the
				// user owns them.
				ownerSubQuery.addSelectColumn(Column.getColumn("DynamicNotifications", "DYNAMICNOTIFICATIONID"));
				Criteria antiJoinCrit = new Criteria(Column.getColumn("DynamicNotifications", "DYNAMICNOTIFICATIONID"),Column.getColumn("UserNotifications", "DYNAMICNOTIFICATIONID"), 0);
				Criteria ownerEqCrit = new Criteria(Column.getColumn("DynamicNotifications","OWNERID"), userId, 0);
				Criteria notThrottleCrit = new Criteria(Column.getColumn("DynamicNotifications","NOTIFY_TYPE"), "throttle-exceed", 1);
				ownerSubQuery.setCriteria(ownerEqCrit.and(notThrottleCrit).and(antiJoinCrit));
				DerivedColumn ownerDerivedColumn = new DerivedColumn("DYNAMICNOTIFICATIONID",ownerSubQuery);
				Criteria ownerExclusionCrit = new Criteria(ownerDerivedColumn, 25);
				userCrit=userCrit.and(ownerExclusionCrit);

				// With no UserViewTime row the time filter is skipped and every unread
				// notification counts. The updateUserViewTime methods and
				// resetUserNotificationCount move this time forward.
				Long lastAccessedTime = getUserViewTime(userId);
				if(lastAccessedTime!=null)
				{
					SelectQueryImpl timeSubQuery = new SelectQueryImpl(Table.getTable("DynamicNotifications"));
					timeSubQuery.addSelectColumn(Column.getColumn("DynamicNotifications", "DYNAMICNOTIFICATIONID"));
					timeSubQuery.setCriteria(new Criteria(Column.getColumn("DynamicNotifications", "NOTIFY_TIME"), lastAccessedTime, 4));
					DerivedColumn timeDerivedColumn = new DerivedColumn("DYNAMICNOTIFICATIONID",timeSubQuery);
					Criteria timeCrit = new Criteria(Column.getColumn("UserNotifications","DYNAMICNOTIFICATIONID"), timeDerivedColumn, 8);
					userCrit=userCrit.and(timeCrit);
				}
				sqImpl.setCriteria(userCrit);
				long notificationCount = DBUtilitiesOP.getInstance().executeAndGetCountFromDB(sqImpl,1);
				notifJSON = new JSONObject();
				// Stored as an int under notifCount; resetUserNotificationCount casts it back to
				// Integer.
				notifJSON.put("notifCount",(int)notificationCount);
				CacheUtil.addToLRUCommonCache("USER_NOTIFICATION_COUNT", userId, notifJSON,  null);
			}
		}
		catch (Exception e) 
		{
			// On any failure null is returned instead of an exception, and nothing is cached.
			e.printStackTrace();
			logger.log(Level.SEVERE,"Exception when getting user notification count from cache ", new Object[]{userId});
		}
		return notifJSON;
	}
	
	/**
	 * Constructs the sql query to get the details of lockedAccountDetails table
	 * @return the query containing lockedAccountDetails table details
	 * @throws Exception
	 */
	public SelectQuery getSelectQueryforLockedAccount() throws Exception {
		// The caller sets the criteria. The selected columns are the ones read back in
		// getLockedAccountDetails.
		SelectQuery query = new SelectQueryImpl(Table.getTable("LockedAccountDetails"));
		query.addSelectColumn(Column.getColumn("LockedAccountDetails", "LOCK_ID"));
		query.addSelectColumn(Column.getColumn("LockedAccountDetails", "ACCOUNT_ID"));
		query.addSelectColumn(Column.getColumn("LockedAccountDetails", "IPADDRESS"));
		
		query.addSelectColumn(Column.getColumn("AaaAccBadLoginStatus", "ACCOUNT_ID"));
		query.addSelectColumn(Column.getColumn("AaaAccBadLoginStatus", "HOST"));
		query.addSelectColumn(Column.getColumn("AaaAccBadLoginStatus", "UPDATEDTIME"));
		
		query.addSelectColumn(Column.getColumn("AaaAccount", "ACCOUNT_ID"));
		query.addSelectColumn(Column.getColumn("AaaAccount", "LOGIN_ID"));
		
		query.addSelectColumn(Column.getColumn("AaaLogin", "LOGIN_ID"));
		query.addSelectColumn(Column.getColumn("AaaLogin", "USER_ID"));

		Join badLoginObj = new Join("LockedAccountDetails", "AaaAccBadLoginStatus",
				new String[] { "ACCOUNT_ID" }, new String[] { "ACCOUNT_ID" }, 1);

		Join accountObj = new Join("LockedAccountDetails", "AaaAccount",
				new String[] { "ACCOUNT_ID" }, new String[] { "ACCOUNT_ID" }, 1);

		Join loginObj = new Join("AaaAccount", "AaaLogin",
				new String[] { "LOGIN_ID" }, new String[] { "LOGIN_ID" }, 1);

		query.addJoin(badLoginObj);
		query.addJoin(accountObj);
		query.addJoin(loginObj);
		return query;
	}
	
	/**
	 * Gets the details of the locked accounts
	 * @param moduleId the module id of the locked account
	 * @param accountLockDO contains locked account details
	 * @return JSONObject  containing the details of the locked accounts
	 * @throws Exception
	 */
	public JSONObject getLockedAccountDetails(Long moduleId, DataObject accountLockDO) throws Exception{
		// moduleId is matched as LOCK_ID. accountLockDO must hold that row plus the joined
		// AaaAccount, AaaLogin and AaaAccBadLoginStatus rows, as built by
		// getSelectQueryforLockedAccount.
		int update_interval = new LoginUtil().getUnlockIntervalTime();
		Criteria cri = new Criteria(Column.getColumn("LockedAccountDetails","LOCK_ID"), moduleId,
				0);
		Row rowObj = accountLockDO.getRow("LockedAccountDetails", cri);

		Long accountId = (Long) rowObj.get("ACCOUNT_ID");
		String host = (String) rowObj.get("IPADDRESS");

		cri = new Criteria(Column.getColumn("AaaAccount","ACCOUNT_ID"), accountId, 0);
		Long loginId = (Long) accountLockDO.getValue("AaaAccount", "LOGIN_ID", cri);

		cri = new Criteria(Column.getColumn("AaaLogin", "LOGIN_ID"), loginId, 0);
		Long userID = (Long) accountLockDO.getValue("AaaLogin", "USER_ID", cri);

		String lockedUserName = ServiceDeskUtil.getInstance().getUserName(userID);

		cri = new Criteria(Column.getColumn("AaaAccBadLoginStatus", "ACCOUNT_ID"), accountId,
				0);
		cri = cri.and(Column.getColumn("AaaAccBadLoginStatus", "HOST"), host, 0);
		Long updatedTime = (Long) accountLockDO.getValue("AaaAccBadLoginStatus",
				"UPDATEDTIME", cri);
		
		// The account counts as locked while the last bad-login update falls within the unlock
		// interval, given in minutes. E.g. an interval of 30 gives 30*60*1000 = 1,800,000 ms; an
		// update 20 minutes ago is later than now minus that, so the account is locked.
		Long intervalTime = System.currentTimeMillis()-(update_interval*60*1000);
			JSONObject details = new JSONObject();
		if(updatedTime>intervalTime){
			details.put("is_account_locked", Boolean.TRUE);
		}else{
			details.put("is_account_locked",Boolean.FALSE) ;
		}
		details.put("locked_username", lockedUserName);
		details.put("locked_ipaddress", host);
		return details;
		
	}
	
	/**
	 * Sets the user name and the notification message that needs to be displayed
	 * @param moduleId modue id of the notification
	 * @param notifMap contains notification details
	 * @throws Exception
	 */
	private void setInitiatorTechNameAndMessage(Long moduleId, HashMap notifMap) throws Exception{
		SelectQueryImpl sq = new SelectQueryImpl(Table.getTable("UserOpNotification"));
		sq.addSelectColumn(Column.getColumn("UserOpNotification", "*"));
		Criteria cr = new Criteria(Column.getColumn("UserOpNotification", "ERRORLOGID"),moduleId, 0);
		sq.setCriteria(cr);
		DataObject userOpObj = MDHSettings.getInstance().getAllHelpdeskData(sq);
		if(userOpObj.containsTable("UserOpNotification")) {
			Row r = userOpObj.getFirstRow("UserOpNotification");
			Long initiator = null;
			// message must hold two comma-separated keys: index 0 is shown to other users, index 1
			// to the initiator. With no UserOpNotification data the initiator variant is used.
			// With a row but no MESSAGEID the map is left as given.
			String[] message = ((String) notifMap.get("message")).split(",");
			if(r!=null) {
				initiator = (Long) r.get("MESSAGEID");
			}
			if(initiator!=null) {
				notifMap.put("techName", ServiceDeskUtil.getInstance().getUserName(initiator));
				// MESSAGEID is read as the initiating user's id, both for the name above and for
				// this comparison.
				if(SDPAPIUtil.getCurrentUser().equals(initiator)) {
					notifMap.put("message", message[1]);
				}else {
					notifMap.put("message", message[0]);
				}
			}
		}else {
			String[] message = ((String) notifMap.get("message")).split(",");
			notifMap.put("message", message[1]);
		}
	}
	
	/**
	 * Gets notifications count happenings in userOpNotifyTable
	 * @param moduleid module id of the notification
	 * @param notifyType type of the notification
	 * @param notifyMap contains notification details
	 * @throws Exception
	 */
	public void getCountFromUserOpNotifyTable(Long moduleid, String notifyType, HashMap notifyMap) throws Exception {
		Long messageid=null;
		SelectQueryImpl sqImpl = new SelectQueryImpl(Table.getTable("UserOpNotification"));
		sqImpl.addSelectColumn(Column.getColumn("UserOpNotification", "*"));
		Criteria crit = new Criteria(Column.getColumn("UserOpNotification", "ERRORLOGID"),moduleid, 0);
		sqImpl.setCriteria(crit);

		DataObject adNotifyTable = MDHSettings.getInstance().getAllHelpdeskData(sqImpl);

	// Nothing is put into notifyMap when no UserOpNotification data is found. Otherwise messageid
	// is always put, possibly as null.
	if (adNotifyTable.containsTable("UserOpNotification")) {
			Row r = adNotifyTable.getFirstRow("UserOpNotification");
			if (r != null) {
				if (r.get("MESSAGEID") != null) {
					messageid = (Long) r.get("MESSAGEID");
				}
			}
			if (r != null) {
				if (r.get("DOMAINID") != null) {
					Long domainid = (Long) r.get("DOMAINID");
					String domainName=null;
					// The two LDAP types read the domain controller from the LDAPAdapter row; all
					// other types use the domain name lookup.
					if(!("ldap-user-count".equals(notifyType) || "ldap-user-count-failure".equals(notifyType))){
						domainName = ServiceDeskUtil.getInstance().getDomainName(domainid);
					} else {
						domainName = (String) DBUtilities
											.getInstance()
											.getResultObject("LDAPAdapter", new Criteria(Column.getColumn("LDAPAdapter", "LDAP_ID"), domainid, 0), "DOMAINCONTROLLER");
					}
					
					notifyMap.put("domainName", domainName);
					
					// Only the AD types missing from this list get moduleId replaced by the domain
					// id: req-count, tech-count, user-count-with-failure, azure-req-count,
					// azure-tech-count and azure-user-count-failure. getDisplayMessage then
					// reports it as domain_id for the four req/tech count types. Every other type
					// keeps the caller's moduleId.
					if(!("user-delete".equals(notifyType) || "failed-user-count".equals(notifyType) 
						|| "user-count".equals(notifyType)|| "domain-error".equals(notifyType) 
						|| "azure-user-count".equals(notifyType) || "azure-user-delete".equals(notifyType)
						|| "azure-failed-user-count".equals(notifyType) || "azure-domain-error".equals(notifyType) 
						|| "azure-delta-req-count".equals(notifyType) || "azure-delta-tech-count".equals(notifyType) 
						|| "ldap-user-count".equals(notifyType) || "ldap-user-count-failure".equals(notifyType))) {
						
						notifyMap.put("moduleId", domainid);
					}	
				}
			}
			if (("tech-count".equals(notifyType) || "azure-tech-count".equals(notifyType)) && r != null) {
				if (r.get("HELPDESKID") != null) {
					notifyMap.put("helpdeskid", (Long) r.get("HELPDESKID"));
				}
			}
			notifyMap.put("messageid",messageid);
		}
	}	

	/**
	 * Constructs the notification attributes in the dataobject format
	 * @return the notification attributes in the dataobject format
	 * @throws Exception
	 */
	public DataObject getNotificationAttributesDO() throws Exception
	{
		// Reloaded from the table when missing or empty. The cache entry is registered against the
		// NotificationAttributes table.
		DataObject notifAttrDO = (DataObject)CacheUtil.getFromCache("NOTIF_ATTRIBUTES_DO");
		if(notifAttrDO==null || notifAttrDO.isEmpty())
		{
			SelectQueryImpl sqlImpl = new SelectQueryImpl(Table.getTable("NotificationAttributes"));
			sqlImpl.addSelectColumn(Column.getColumn("NotificationAttributes", "*"));
			notifAttrDO = DataAccessUtil.getInstance().get(sqlImpl);
			ArrayList tbNames = new ArrayList();
			tbNames.add("NotificationAttributes");
			CacheUtil.addToCache("NOTIF_ATTRIBUTES_DO", notifAttrDO, tbNames);
		}
		return notifAttrDO;
	}

	/**
	 * Gets the user view time for a particular user.
	 * user view time is the last time when the user has clicked on the notification UI, for viewing the notifications
	 * @param userId the id of the user for whom the view time is fetched
	 * @return the time when the user has checked notifications last time
	 * @throws Exception
	 */
	public Long getUserViewTime(Long userId) throws Exception
	{
		Long viewTime = null;
		DataObject notifDO = getUserViewDO(userId);
		// Null when the user has never viewed notifications.
		if(!notifDO.isEmpty())
		{
			Row userRow = notifDO.getRow("UserViewTime");
			viewTime = (Long)userRow.get("NOTIFICATIONTIME");
		}
		return viewTime;
	}

	/**
	 * Updates the view time of the particular user
	 * view time is the last time when the user has clicked on the notification UI, for viewing the notifications
	 * @param userId the id of the user for whom the view time is fetched
	 * @throws Exception
	 */
	public void updateUserViewTime(Long userId) throws Exception
	{
		// Inserts the user's row on first view; otherwise moves NOTIFICATIONTIME to now.
		// getNotificationCount filters the count by this time.
		DataObject notifDO = getUserViewDO(userId);
		if(notifDO.isEmpty())
		{
			Row viewTimeRow = new Row("UserViewTime");
			viewTimeRow.set("USERID", userId);
			viewTimeRow.set("NOTIFICATIONTIME", (Long)System.currentTimeMillis());
			notifDO.addRow(viewTimeRow);
		}
		else
		{
			Row userRow = notifDO.getRow("UserViewTime");
			userRow.set("NOTIFICATIONTIME", (Long)System.currentTimeMillis());
			notifDO.updateRow(userRow);
		}
		ResourcesUtil.getInstance().update(notifDO);
	}
	
	/**
	 * Reduces the cached notification count of the user by the read count and updates the view time of the user
	 * @param userId the id of the user for whom the view time is fetched
	 * @param isReadCount the number of notifications marked as read; -1 resets the count to zero
	 * @throws Exception
	 */
	public void updateUserViewTime(Long userId,int isReadCount) throws Exception{
		JSONObject notifJSON = null;
		// -1 resets the cached count to 0. Otherwise the count drops by isReadCount, floored at 0:
		// 5 with 3 read gives 2, and 5 with 7 read gives 0.
		if (isReadCount == -1) {
			notifJSON = new JSONObject();
			notifJSON.put("notifCount", new Integer(0));
		} else {
			notifJSON = getNotificationCount(userId);
			if (notifJSON != null) {
				int notificationCount = notifJSON.getInt("notifCount");
				if (isReadCount <= notificationCount) {
					notifJSON.put("notifCount", notificationCount - isReadCount);
				} else {
					notifJSON.put("notifCount", new Integer(0));
				}
			} else {
				notifJSON = new JSONObject();
				notifJSON.put("notifCount", new Integer(0));
			}
		}
		// The cache is updated before the view time, so a failure writing UserViewTime still
		// leaves the lowered count.
		CacheUtil.updateToLRUCommonCache("USER_NOTIFICATION_COUNT", userId, notifJSON, null);

		DataObject notifDO = getUserViewDO(userId);
		if(notifDO.isEmpty())
		{
			Row viewTimeRow = new Row("UserViewTime");
			viewTimeRow.set("USERID", userId);
			viewTimeRow.set("NOTIFICATIONTIME", (Long)System.currentTimeMillis());
			notifDO.addRow(viewTimeRow);
		}
		else
		{
			Row userRow = notifDO.getRow("UserViewTime");
			userRow.set("NOTIFICATIONTIME", (Long)System.currentTimeMillis());
			notifDO.updateRow(userRow);
		}
		ResourcesUtil.getInstance().update(notifDO);
	}

	/**
	 * Gets the constructed select query for the tspace
	 * @return the constructed select query for the tspace
	 * @throws Exception
	 */
	public SelectQueryImpl getNotificationSelectQuery() throws Exception
	{
		SelectQueryImpl sqlImpl = new SelectQueryImpl(Table.getTable("DynamicNotifications"));
		sqlImpl.addSelectColumn(Column.getColumn("DynamicNotifications", "*"));
		sqlImpl.addSelectColumn(Column.getColumn("UserNotifications", "*"));
		Join notifJoin = new Join("DynamicNotifications", "UserNotifications", new String[]{"DYNAMICNOTIFICATIONID"},new String[]{"DYNAMICNOTIFICATIONID"}, 1);
		sqlImpl.addJoin(notifJoin);
		return sqlImpl;
	}

	/**
	 * Gets user view details
	 * @param userId the id of the user for whom the view time is fetched
	 * @return userview details containing last time when user has checked notifications
	 * @throws Exception
	 */
	public DataObject getUserViewDO(Long userId) throws Exception
	{
		SelectQueryImpl sqlImpl = new SelectQueryImpl(Table.getTable("UserViewTime"));
		sqlImpl.addSelectColumn(Column.getColumn("UserViewTime", "*"));
		Criteria userCrit = new Criteria(Column.getColumn("UserViewTime", "USERID"), userId, 0);
		sqlImpl.setCriteria(userCrit);
		DataObject daob = DataAccessUtil.getInstance().get(sqlImpl);
		return daob;
	}

	/**
	 * Marks the notification as read and updates the notification form
	 * @param dynamicNotifId the id of the notification that has been read
	 * @param userID the notification of the user that has read the notification
	 * @throws Exception
	 */
	public void markNotificationAsRead(Long dynamicNotifId, Long userID) throws Exception {
		// The read mark goes through the v3 API operation first; the audit entry is written only
		// if that call returns.
		SDPAPIUtil.invokeConvenienceOperation("user_notification", dynamicNotifId, "/api/v3/user_notifications/"+dynamicNotifId+"/_mark_as_read", EntityOperation.UPDATE, null, userID, "_mark_as_read", null, true, true, true, true, null, Boolean.TRUE);

		JSONObject userAuditObj = new JSONObject();
		userAuditObj.put("userId",userID);
		userAuditObj.put("action", "mark_as_read");
		userAuditObj.put("module", "user_notification");
		userAuditObj.put("module_id",dynamicNotifId);
		userAuditObj.put("mode","application");
		UserAuditUtil.getInstance().addUserAuditLogs(userAuditObj,null);
	}

	/**
	 * Gets the redirect URL that needs to be shown on the notification UI
	 * @param notifyType the notification type for which the redirect URL fetched
	 * @return the notification redirect URL
	 * @throws Exception
	 */
	public Row getRedirectUrlForNotification(String notifyType) throws Exception {
		DataObject notifAttrDO = getNotificationAttributesDO();
		return notifAttrDO.getRow("NotificationAttributes", new Criteria(Column.getColumn("NotificationAttributes", "NOTIFY_TYPE"), notifyType, 0));
	}

	/**
	 * Deletes the notification records with the given ids
	 * @param notificationIds list of notification ids that has to deleted
	 * @param userId the id of the user from whom the notification needs to be deleted
	 * @param apiForm used to send display message of the notification that has been deleted to the user
	 * @return true if deletes the number of notifications whose id given
	 * @throws Exception
	 */
	public boolean deleteNotifications(Long[] notificationIds, Long userId, SDPAPIForm apiForm) throws Exception
	{
		try
		{
			// Deletes every listed DynamicNotifications id. On failure this logs and returns false
			// instead of throwing, and apiForm is touched only on success.
			Criteria crit = new Criteria(Column.getColumn("DynamicNotifications", "DYNAMICNOTIFICATIONID"), notificationIds,8);
			ResourcesUtil.getInstance().delete(crit);
			List paramList = new ArrayList();
			paramList.add(notificationIds.toString());
			apiForm.addOperationStatus("0",
					MessageUtil.getInstance().constructMSGForm("success","sdp.api.notification.delete.success",paramList));
			return true;
		}
		catch (Exception e) 
		{
			logger.log(Level.SEVERE,"Exception while deleting notifications. Message ---> ",new Object[]{e.getMessage()});
			return false;
		}
	}

	/**
	 * Gets the chat notification count for the user
	 * @param userId the id of the user for whom the chat notification count is fetched
	 * @return the chat notification count for the user
	 * @throws Exception
	 */
	public JSONObject getChatNotificationCount(Long userId) throws Exception
	{
		JSONObject chatNotifJSON = null;
		try
		{
			// Held in a separate LRU cache keyed by user and registered against the
			// Chat_Notifications table. Null is returned on failure.
			chatNotifJSON = (JSONObject)CacheUtil.getFromLRUCache("USER_CHAT_NOTIFICATION_COUNT", userId);
			if(chatNotifJSON == null)
			{
				SelectQueryImpl sqImpl = new SelectQueryImpl(Table.getTable("Chat_Notifications"));
				sqImpl.addSelectColumn(Column.getColumn("Chat_Notifications", "*"));
				Criteria userCrit = new Criteria(Column.getColumn("Chat_Notifications", "TO_USER"), userId, 0);
				sqImpl.setCriteria(userCrit);
				DataObject chatObj = DataAccessUtil.getInstance().get(sqImpl);
				// count is the number of Chat_Notifications rows addressed to the user, and
				// chat_array lists their CHATIDs in the same order.
				Iterator chatItr = chatObj.getRows("Chat_Notifications");
				chatNotifJSON = new JSONObject();
				JSONArray chatArray = new JSONArray();
				int count = 0;
				while(chatItr.hasNext()){
					Row chatRow = (Row)chatItr.next();
					Long chatId = (Long)chatRow.get("CHATID");
					chatArray.put(chatId);
				  count++;
				}
				chatNotifJSON.put("count", count);
				chatNotifJSON.put("chat_array", chatArray);
				ArrayList list = new ArrayList(1);
				list.add("Chat_Notifications");
				CacheUtil.addToLRUCache("USER_CHAT_NOTIFICATION_COUNT", userId, chatNotifJSON,list);
			}
		}
		catch (Exception e) 
		{
			e.printStackTrace();
			logger.log(Level.SEVERE,"Exception when getting user chat notification count from cache ", new Object[]{userId});
		}
		return chatNotifJSON;
	}

	/**
	 * Gets the generated display/notification message
	 * @param senderName the name of the technician who performed the particular action
	 * @param moduleId the id of the module in which the action has been performed
	 * @param notifyType the type of the action that is performed
	 * @param userId the id of the user whose resource bundle is used
	 * @return the formatted notification message
	 * @throws Exception
	 */
	public JSONObject getDisplayMessage(String senderName,Long moduleId, String notifyType, Long userId) throws Exception {
		DataObject notifAttrDO = TechnicianSpaceUtil.getInstance().getNotificationAttributesDO();
		JSONObject data = new JSONObject();
		Row notifAtrrRow = notifAttrDO.getRow("NotificationAttributes", new Criteria(
				Column.getColumn("NotificationAttributes", "NOTIFY_TYPE"), notifyType, 0));

		String notificationMsg = (String) notifAtrrRow.get("MESSAGE_KEY");
		String techName=null;
		String domainName =null;
		Long messageid=null;
		JSONObject lockedAccountDetails=null;
		
		SDResourceBundle bnd = new SDResourceBundle(userId);

		// This must run before argsArr is filled, because it may replace moduleId with the domain
		// id used by argsArr[0] and domain_id. The two domain-error types are not in the set but
		// need the same domain lookup.
		if (AD_AZURE_LDAP_NOTIFY_TYPES.contains(notifyType) || "domain-error".equals(notifyType)|| "azure-domain-error".equals(notifyType)) {
			HashMap notifMap = new HashMap();
			getCountFromUserOpNotifyTable(moduleId, notifyType, notifMap);

			if(notifMap.get("domainName")!=null){
				domainName= (String) notifMap.get("domainName");
			}
			if(notifMap.get("messageid")!=null){
				messageid=(Long) notifMap.get("messageid");
			}
			if(notifMap.get("moduleId")!=null){
				moduleId=(Long) notifMap.get("moduleId");
			}
		}

		if ("account-locked".equals(notifyType)){
			SelectQuery query = getSelectQueryforLockedAccount();
			query.setCriteria(new Criteria(Column.getColumn("LockedAccountDetails", "LOCK_ID"), moduleId, 0));
			DataObject accountLockDO = DataAccessUtil.getInstance().get(query);
			if(accountLockDO.containsTable("LockedAccountDetails")) {
				lockedAccountDetails = getLockedAccountDetails(moduleId, accountLockDO);
			}
		}

		// user-merge carries two keys, one for other users and one for the initiator.
		// site-association uses the same key twice and passes the sender as the default techName.
		if("user-merge".equals(notifyType) || "site-association".equals(notifyType)) {
			HashMap notifMap = new HashMap();
			if("user-merge".equals(notifyType)) {
				notifMap.put("message", "sdp.notification.admin.usermerge,sdp.notification.admin.usermergeself"); 
			} else {
				notifMap.put("message", "sdp.notification.admin.site,sdp.notification.admin.site");	
				notifMap.put("techName", senderName);
			}
			setInitiatorTechNameAndMessage(moduleId, notifMap);
			if(notifMap.get("techName")!=null){
				techName= (String) notifMap.get("techName");
			}
			if(notifMap.get("message")!=null){
				notificationMsg= (String) notifMap.get("message");
			}
		}

		// Three slots; any slot not set below stays null. The default first argument is moduleId,
		// possibly replaced by the domain id above.
		String[] argsArr = new String[3];
		argsArr[0] = String.valueOf(moduleId);
		if ("account-locked".equals(notifyType)){
			if (lockedAccountDetails != null && lockedAccountDetails.has("locked_username")){
				argsArr[0] = lockedAccountDetails.getString("locked_username");
		    }
			if (lockedAccountDetails != null && lockedAccountDetails.has("locked_ipaddress")){
				argsArr[1] = lockedAccountDetails.getString("locked_ipaddress");
			}
			if (lockedAccountDetails != null && lockedAccountDetails.has("is_account_locked")){
				data.put("is_account_locked", lockedAccountDetails.get("is_account_locked").toString());
			}
		}
		else if ("Announcement_ADD".equals(notifyType) || "Announcement_UPDATE".equals(notifyType)) {
			argsArr[0] = senderName;
		}
		else if ("dc-announcement-failure".equals(notifyType)) {
			argsArr[0] = moduleId.toString();
		}
		else if (AD_AZURE_LDAP_NOTIFY_TYPES.contains(notifyType)) {
			argsArr[0] = String.valueOf(messageid);
			if ("tech-count".equals(notifyType) || "req-count".equals(notifyType) || "azure-req-count".equals(notifyType) || "azure-tech-count".equals(notifyType)) {
				data.put("domain_id",moduleId);
			}
			argsArr[1] = domainName;
		} else if("user-merge".equals(notifyType) || "site-association".equals(notifyType)) {
			argsArr[0] = techName;
		} else if (notifyType.contains("comment") || notifyType.contains("mention")) {
			argsArr[0] = senderName;
			argsArr[1] = String.valueOf(moduleId);
		} else if("broadcast_message".equals(notifyType)) {
			argsArr[0] = senderName;
		} else if("domain-error".equals(notifyType) || "azure-domain-error".equals(notifyType)) {
			argsArr[0] = domainName;
		} else if ("integration-key-before-expiry".equals(notifyType) || "integration-key-after-expired".equals(notifyType)) {
			JSONObject integKeyInfo = IntegrationKeyUtil.getInstance().getIntegrationKeyInfo(moduleId);
			if(integKeyInfo!=null) {
				argsArr[0] = integKeyInfo.getString("name");
				argsArr[1] = ServiceDeskUtil.getTimeAsString(Long.valueOf(integKeyInfo.getJSONObject("validity").getLong("value")), integKeyInfo.getJSONObject("validity").getString("display_value"));
			}
		} else if ("integration-key-assigned-role-delete".equals(notifyType)) {
			JSONObject integKeyInfo = IntegrationKeyUtil.getInstance().getIntegrationKeyInfo(moduleId);
			if(integKeyInfo!=null) {
				argsArr[0] = integKeyInfo.getString("name");
			}
		}else if("integration-key-reassign".equals(notifyType)){
			argsArr[0] = senderName;
		}
		else if((ServiceDeskUtil.isMSPOrSCP() && ServiceDeskUtil.IS_TIMESHEET_ENABLED) && ("timesheet-submit".equals(notifyType) || "timesheet-recall".equals(notifyType) || "timesheet-approve".equals(notifyType) || "timesheet-reject".equals(notifyType))){
			argsArr[0] = senderName;
		}else if("throttle-exceed".equals(notifyType))
		{
			argsArr[0] = senderName;
		}
		if("platformai-insufficient-quota".equalsIgnoreCase(notifyType)){
			data.put("display_message",bnd.getString("notification.platformai.insufficient.quota"));
		}else if ("technician-role-discrepancy".equals(notifyType)){
			// Picks the resource key passed as the first argument: 1 and 2 map to fixed keys, and
			// any other moduleId maps to the third.
			if(moduleId == 1){
				argsArr[0] = bnd.getString("dc.twoway.tech.add.roles.administrator");
			}else if (moduleId == 2){
				argsArr[0] = bnd.getString("sdp.dc.dcmenu.tools.rds");
			} else {
				argsArr[0] = bnd.getString("sdp.dc.mdmmenu.mdm.inventory");
			}
		}else if ("admin-role-discrepancy".equals(notifyType)){
			argsArr[0] = moduleId.toString();
		}
		// throttle-exceed with sender "-" (no owner; see getDisplayMessageForNotifications) falls
		// through to the non-login key. zia types use their key with no arguments. Every other
		// type is formatted with argsArr.
		if (!notifyType.startsWith("zia") && (!"throttle-exceed".equals(notifyType) || !"-".equals(senderName))) {
			if("audit-log-export".equals(notifyType)){
				String displayMsg = bnd.getString(notificationMsg);
				String expiryTime = UserAuditUtil.getInstance().getAuditExportExpiryTime(moduleId);
				if(expiryTime!=null){
					displayMsg += "\n"+bnd.getString("sdp.license.expires")+" "+expiryTime;
				}
				data.put("display_message",displayMsg);
			}else{
				data.put("display_message",bnd.getString(notificationMsg, argsArr));
			}
		} else if (notifyType.startsWith("zia")) {
			// zia notifications use the message key without arguments
			data.put("display_message",bnd.getString(notificationMsg));
		} else {
			// throttle-exceed notification without a sender
			data.put("display_message",bnd.getString("sdp.admin.enable.throttle.exceeds.push.notification.nonlogin"));
		}

		return data;
	}

	/**
	 * Gets the notification display messages for the notifications in given time frame or either dynamic notification ID
	 * @param notifTime the notification creation time
	 * @param dynamicNotifId the id of the dynamic notification
	 * @return the notification display message
	 * @throws Exception
	 * @see getDisplayMessage
	 */
	public JSONObject getDisplayMessageForNotifications(Long notifTime, Long dynamicNotifId) throws Exception {
		JSONObject result = new JSONObject();
		SelectQueryImpl sqlImpl = new SelectQueryImpl(Table.getTable("DynamicNotifications"));
		sqlImpl.addSelectColumn(Column.getColumn("DynamicNotifications", "*"));
		sqlImpl.addSelectColumn(Column.getColumn("UserNotifications", "*"));
		Join notifJoin = new Join("DynamicNotifications", "UserNotifications", new String[]{"DYNAMICNOTIFICATIONID"},new String[]{"DYNAMICNOTIFICATIONID"}, 2);
		sqlImpl.addJoin(notifJoin);

		Criteria crit = null;
		// An id takes precedence over a time; with neither, every notification is read.
		if(dynamicNotifId != null) {
			crit = new Criteria(Column.getColumn("DynamicNotifications", "DYNAMICNOTIFICATIONID"), dynamicNotifId, 0);
		}else if(notifTime != null) {
			crit = new Criteria(Column.getColumn("DynamicNotifications", "NOTIFY_TIME"), notifTime, 4);
		}

		if(crit != null) {
			sqlImpl.setCriteria(crit);
		}

		int startindex = 1, noOfObjs = 100;
		Range range = new Range(startindex, noOfObjs);
		sqlImpl.setRange(range);

		DataObject dObj = DataAccessUtil.getInstance().get(sqlImpl);

		ServiceDeskUtil sdUtil = ServiceDeskUtil.getInstance();
		// Pages through results 100 rows at a time: the Range starts at 1, then 101, then 201, and
		// the loop stops when a page has no DynamicNotifications rows.
		while(dObj != null && dObj.containsTable("DynamicNotifications")) {
			Iterator dynRows = dObj.getRows("DynamicNotifications");
			while(dynRows.hasNext()) {
				Row dynRow = (Row) dynRows.next();

				Long dynamicNotificationID = (Long) dynRow.get("DYNAMICNOTIFICATIONID");
				Long moduleId = (Long) dynRow.get("MODULEID");
				String notifyType = (String) dynRow.get("NOTIFY_TYPE");
				String senderName = "-";
				if(dynRow.get("OWNERID")!=null) {
					Long ownerId = (Long) dynRow.get("OWNERID");
					senderName = sdUtil.getUserName(ownerId);
				}
				// Rendered with a null userId for the resource bundle, and with sender "-" when
				// there is no owner, which getDisplayMessage treats specially for throttle-exceed.
				JSONObject displayMessageObj = getDisplayMessage(senderName, moduleId, notifyType,null);
				String display_message = displayMessageObj.optString("display_message");

				Criteria userCrit = new Criteria(Column.getColumn("UserNotifications", "DYNAMICNOTIFICATIONID"), dynamicNotificationID, 0);
				// One UserNotifications row is reported per notification. Notifications with no
				// user row are left out of the result, which is keyed by the notification id as a
				// string.
				Row userRow = dObj.getRow("UserNotifications", userCrit);

				if(userRow!= null) {
					JSONObject userObj = new JSONObject();
					String userId = String.valueOf(userRow.get("USERID"));
					userObj.put("user_id", userId);
					userObj.put("user_name", sdUtil.getUserName(Long.valueOf(userId)));
					userObj.put("user_mail", sdUtil.getUserEMailID(Long.valueOf(userId)));
					userObj.put("display_message", display_message);

					result.put(String.valueOf(dynamicNotificationID),userObj);
				}
			}
			startindex += noOfObjs;
			range = new Range(startindex, noOfObjs);
			sqlImpl.setRange(range);

			dObj = DataAccessUtil.getInstance().get(sqlImpl);
		}
		return result;
	}

	/**
	 * Adds the dynamic notifications in the DynamicNotifications and UserNotificationstables
	 * @param technicians list of all technicians to be sent notifications
	 * @throws Exception
	 */
	public static void addDynamicNotifEntries(ArrayList technicians,ArrayList loggedin_techs, JSONObject entityObj, Long ownerId, String type, String module) throws Exception {
		try
		{
			// Failures anywhere are printed and swallowed, so callers never see them.
			DataObject notifDO = ResourcesUtil.getInstance().constructDataObject();
			Long createdTime = System.currentTimeMillis();
			Long moduleId = entityObj.getLong("id");
			Row notifyRow = new Row("DynamicNotifications");
			notifyRow.set("MODULEID", moduleId);
			notifyRow.set("MODULE", module);
			notifyRow.set("NOTIFY_TIME", createdTime);
			notifyRow.set("NOTIFY_TYPE", type);
			notifyRow.set("OWNERID", ownerId);
			notifDO.addRow(notifyRow);
			
			// From here type may come from the entity. The stored NOTIFY_TYPE keeps the parameter
			// value, while the broadcast filter and the push check below use the overridden one.
			// E.g. a BROADCAST whose entity type is "all_technicians" reaches every listed
			// technician except the owner.
			type = entityObj.has("type") ? entityObj.getString("type") : type ;
			List<Row> rowsToDelete = new ArrayList<Row>();
			int technicians_len = technicians.size();
			for (int i = 0; i < technicians_len; i++) {
				Long technicianId = (Long) technicians.get(i);
				// The owner never gets its own notification, so ownerId must not be null.
				// loggedin_techs is compared by the id's string form, so it must hold strings.
				if (!ownerId.equals(technicianId)){
					// For BROADCAST only the "all_technicians" type or logged-in technicians get a
					// row; any other module reaches every listed technician.
					if(!"BROADCAST".equals(module) || ("all_technicians".equals(type) || loggedin_techs.contains(technicianId.toString()) ) ) {
						Row users_notifyRow = new Row("UserNotifications");
						// The user row takes the parent row's DYNAMICNOTIFICATIONID value before
						// either is added, so every user row links to this one notification when
						// the object is persisted.
						users_notifyRow.set("DYNAMICNOTIFICATIONID",notifyRow.get("DYNAMICNOTIFICATIONID"));
						users_notifyRow.set("USERID", technicianId);
						Boolean isRead = false;
						// Technicians already logged in get their row stored as read and are
						// queued for removal from the result below.
						if(loggedin_techs.contains(technicianId.toString())) {
							isRead = true;
							rowsToDelete.add(users_notifyRow);
						}
						users_notifyRow.set("ISREAD", isRead);
						notifDO.addRow(users_notifyRow);
					}
				}
			}
			DataObject addedDO = ResourcesUtil.getInstance().add(notifDO);
			// No persistence call follows these removals, so the read rows stay stored; this only
			// narrows what the push and cache update below receive to the users who were not
			// logged in.
			Iterator deleteItr = rowsToDelete.iterator();
			while (deleteItr.hasNext())
			{
				Row userRow = (Row) deleteItr.next();
				addedDO.deleteRow(userRow);
			}
			if(!addedDO.isEmpty() && addedDO.containsTable("UserNotifications"))
			{
				// A BROADCAST not aimed at all technicians is stored but not pushed or cached
				// here.
				if(!"BROADCAST".equals(module) || "all_technicians".equals(type))
				{
					NotificationActionInvoker.getInstance().pushNotification(addedDO);
					if(addedDO.containsTable("DynamicNotifications"))
					{
						NotificationOperationHandler.getInstance().updateUserNotificationsCache(addedDO);
					}
				}
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Constructs the entity JSON for the particular web socket notification for announcement or broadcast
	 * @param entityObject the announcement details
	 * @throws Exception
	 * @return JSONObject containing announcement object with details like created_time, user name, portal ID etc.
	 */
	public JSONObject getEntityJSONforWebsocket(EntityBeanObject entityObject, String module) throws Exception {
		JSONObject obj = new JSONObject();
		try{
			Long userid = ServiceDeskUtil.getInstance().getUserId();
			JSONObject timeObj = new JSONObject();
        	timeObj.put("value", (new Long(System.currentTimeMillis())));
        	timeObj.put("display_value", ServiceDeskUtil.getTimeAsString(userid, (new Long(System.currentTimeMillis())), "N/A"));
        	obj.put("created_time", timeObj);
        	JSONObject created_by =new JSONObject();
        	created_by.put("id", userid);
        	created_by.put("name", ServiceDeskUtil.getInstance().getUserName(userid));
        	obj.put("user", created_by);
        	// portalId is the helpdesk that owns the entity id.
        	Long portalId = MDHSettings.getInstance().getHelpdeskId(entityObject.getLong("id"));
        	obj.put("portalId", portalId);
			if("BROADCAST".equals(module)){
				obj.put("message", entityObject.getString("message"));
				obj.put("broadcast_id", entityObject.get("id").toString());
			}else if("ANNOUNCEMENT".equals(module)){
				obj.put("title", entityObject.getString("title"));
				// Content is HTML-cleaned and then trimmed to 400 characters.
				obj.put("content", StringUtil.getInstance().getUnHTMLTrimmedString(StringUtil.getInstance().getCleanHTML(entityObject.getString("content")),400));
				obj.put("id", entityObject.get("id").toString());
	        	// Announcements are wrapped under "announcement"; broadcasts return the flat
	        	// object. On failure the partly filled object is returned.
	        	JSONObject resultObj = new JSONObject();
	        	resultObj.put("announcement", obj);
				return resultObj;
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		return obj;
	}

	/**
	 * Constructing the rows for the dynamic Notification Table
	 * @return Row returning the row having the notification details
	 */
	public static Row getDynamicNotificationRow(Long moduleId, String module, Long notifyTime, String notifyType, Long ownerId){
		Row notifyRow = new Row("DynamicNotifications");
		notifyRow.set("MODULEID", moduleId);
		notifyRow.set("MODULE", module);
		notifyRow.set("NOTIFY_TIME", notifyTime);
		notifyRow.set("NOTIFY_TYPE", notifyType);
		notifyRow.set("OWNERID", ownerId);
		return notifyRow;
	}

	/**
	 * Constructing the rows for the Notification Table
	 * @return Rows returning the row having user notification details
	 */
	public static Row getUserNotificationRow(Object dynamicNotificationId, Long userId, boolean isRead){
		Row users_notifyRow = new Row("UserNotifications");
		users_notifyRow.set("DYNAMICNOTIFICATIONID", dynamicNotificationId);
		users_notifyRow.set("USERID", userId);
		users_notifyRow.set("ISREAD", isRead);
		return users_notifyRow;
	}

	/**
	 * Gets the purchase order approval ID for the approver for a particular purchase order
	 * @param requestId request id for which the purchase order approval ID is returned
	 * @throws Exception
	 * @return the purchase order approval ID
	 */
	public Long getApprovalIdForUser(Long requestId) throws Exception{
		Criteria crit = new Criteria(Column.getColumn("PR_ApprovalLevel", "EntityID"), requestId, 0);
		// Both the approval level and the approval detail must be pending, and the approver must
		// be the current user. Each getPOApprovalStatusID call re-reads the whole status table.
		crit = crit.and(new Criteria(Column.getColumn("ApprovalLevel", "status_id"), this.getPOApprovalStatusID("Pending Approval"), 0));
		crit = crit.and(new Criteria(Column.getColumn("ApprovalDetails", "STATUSID"), this.getPOApprovalStatusID("Pending Approval"), 0));
		crit = crit.and(new Criteria(Column.getColumn("ApprovalDetails", "APPROVERID"), ServiceDeskUtil.getInstance().getUserId(), 0));
		SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("ApprovalDetails"));
		Join join1 = new Join("ApprovalDetails", "ApprovalLevel", new String[]{"approval_level_id"},new String[]{"id"}, 2);
		Join join2 = new Join("ApprovalLevel", "PR_ApprovalLevel", new String[]{"id"},new String[]{"LevelID"}, 2);
		sql.addJoin(join1);
		sql.addJoin(join2);
		sql.addSelectColumn(Column.getColumn("ApprovalDetails", "*"));
		sql.setCriteria(crit);
		DataObject dataObj = MDHSettings.getInstance().getAllHelpdeskData(sql);

		Long approvalId = null;
		ArrayList<Long> pendingApprovalIds = new ArrayList<Long>();
		ArrayList<Long> completedApprovalIds = new ArrayList<Long>();
		Long pendingApprovalStatusId = this.getPOApprovalStatusID("Pending Approval");
		Iterator iter = dataObj.getRows("ApprovalDetails");
		while(iter.hasNext()) {
			Row row = (Row)iter.next();
			Long approvalStatusId = (Long) row.get("STATUSID");
			approvalId = (Long) row.get("APPROVALID");

			if (pendingApprovalStatusId.equals(approvalStatusId)) {
				pendingApprovalIds.add(approvalId);
			} else {
				completedApprovalIds.add(approvalId);
			}
		}
		// The first pending id wins, otherwise the first non-pending one. With no rows the result
		// is null.
		if (pendingApprovalIds.isEmpty()) {
			if (!completedApprovalIds.isEmpty()) {
				//Sending the first completed one if there is no pending approval.
				approvalId = completedApprovalIds.get(0);
			}
		} else {
			//Sending the first pending one if there are any pending approvals
			approvalId = pendingApprovalIds.get(0);
		}

		return approvalId;
	}

	/**
	 * Gets the status ID of the approval status with the given name
	 * @param statusName name of the approval status
	 * @throws Exception
	 * @return the status ID of the approval status
	 */
	public Long getPOApprovalStatusID(String statusName) throws Exception{
		// A null name gives null. Otherwise the name must exist in ApprovalStatusDefinition; it is
		// matched in memory after loading the whole table.
		if(statusName == null){
			return null;
		}
		SelectQueryImpl approvalStatusSql = new SelectQueryImpl(Table.getTable("ApprovalStatusDefinition"));
		approvalStatusSql.addSelectColumn(Column.getColumn("ApprovalStatusDefinition", "*"));
		DataObject dObj = DataAccessUtil.getInstance().get(approvalStatusSql);
		Criteria cri = new Criteria(Column.getColumn("ApprovalStatusDefinition", "STATUSNAME"), statusName, 0);
		Row row = dObj.getRow("ApprovalStatusDefinition", cri);
		return (Long) row.get("STATUSID");
	}
	
	/**
	 * Marks all notifications for the module ID as read. fallback if marking single id as read fails for certain operations
	 * @param moduleId module ID of the notification/operation which needs to be marked as read for the user
	 * @param module module through which the notification has been raised
	 * @return the number of notifications marked as read
	 */
	public int markAllModeuleIdRead(Long moduleId, String module) {
		try
		{
		Long userId = ServiceDeskUtil.getInstance().getUserId();
       SelectQueryImpl sqlImpl = new SelectQueryImpl(Table.getTable("UserNotifications"));
       sqlImpl.addSelectColumn(Column.getColumn("UserNotifications", "*"));
       sqlImpl.addSelectColumn(Column.getColumn("DynamicNotifications", "*"));
       Criteria joinCrit = new Criteria(Column.getColumn("UserNotifications", "DYNAMICNOTIFICATIONID"), Column.getColumn("DynamicNotifications", "DYNAMICNOTIFICATIONID"), 0);
       Criteria userCrit = new Criteria(Column.getColumn("UserNotifications", "USERID"), userId, 0);
       Criteria unreadCrit = new Criteria(Column.getColumn("UserNotifications", "ISREAD"), false, 0);
       Join notifJoin = new Join("UserNotifications", "DynamicNotifications", joinCrit.and(userCrit).and(unreadCrit),2);
       sqlImpl.addJoin(notifJoin);
		// Keeps notifications with no owner or owned by someone else, for this module id and
		// module. The join already limits rows to the current user's unread ones.
		Criteria ownerCrit = new Criteria(Column.getColumn("DynamicNotifications", "OWNERID"), null, 0);
		ownerCrit = ownerCrit.or(new Criteria(Column.getColumn("DynamicNotifications", "OWNERID"), userId, 1));
		Criteria moduleCrit  = new  Criteria(Column.getColumn("DynamicNotifications", "MODULE"), module, 0, false);
		// For module "request" only the three approval types are marked.
		if("request".equals(module)) {
			Criteria notifyTypeCrit  = new Criteria(Column.getColumn("DynamicNotifications", "NOTIFY_TYPE"), new String[] {"req-rejected", "req-approved", "req-approval"}, 9);
			moduleCrit = moduleCrit.and(notifyTypeCrit);
		}
		Criteria moduleIdCrit  = new Criteria(Column.getColumn("DynamicNotifications", "MODULEID"), moduleId, 0);
		sqlImpl.setCriteria(ownerCrit.and(moduleIdCrit).and(moduleCrit));
		DataObject notifDO = DataAccess.get(sqlImpl);
		int unread_marked_count = 0;
		JSONObject notifJSON = TechnicianSpaceUtil.getInstance().getNotificationCount(userId);
		int count = notifJSON.getInt("notifCount");
		if (notifDO.containsTable("UserNotifications") ) {
			Iterator<Row> it = notifDO.getRows("UserNotifications");
			while (it.hasNext()) {
			Row row = it.next();
				row.set("ISREAD", true);
				unread_marked_count++;
			}
			ResourcesUtil.getInstance().update(notifDO);
		}
		// The cache is adjusted only when the cached count is positive, and the stored value is
		// floored at 0. E.g. a count of 5 with 2 marked gives 3.
		if (count > 0) {
			int new_count = (count-unread_marked_count);
			notifJSON.put("notifCount", new_count>-1 ? new_count : 0);
			CacheUtil.updateToLRUCommonCache("USER_NOTIFICATION_COUNT", userId, notifJSON, null);
			JSONObject notifObj = new JSONObject();
			notifObj.put("COUNT", Integer.toString(new_count));
	         Message notifCountMessage = new Message(notifObj.toString(), 0L, "dynNotif", "DynamicNotifications", "notifCount", userId.toString());
	         NotificationServlet.sendUserMessage(userId.toString(), notifCountMessage);
		}
		return unread_marked_count;
		}catch(Exception e) {
			e.printStackTrace();
		}
		return 0;
	}
	
	/**
	 * Updates the user notification count by inc or dec
	 * @param userID user ID for which the notification count has to update
	 * @param operation operaion is inc to increment count or dec to decrement count
	 */
	public void updateUserNotificationCont(String userID, String operation){
		try{
			JSONObject notifJSON = TechnicianSpaceUtil.getInstance().getNotificationCount(Long.valueOf(Long.parseLong(userID)));
			// inc and dec never take the count below 0. Any other operation just rewrites the
			// cached value and pushes it.
			if("inc".equals(operation)){
	    		int notifCount= Math.max(0, notifJSON.getInt("notifCount") + 1);                     
	    		notifJSON.put("notifCount",notifCount);                       
	    	}else if("dec".equals(operation)){
	    		int notifCount= Math.max(0, notifJSON.getInt("notifCount") - 1);                     
	    		notifJSON.put("notifCount",notifCount);                       
	    	}
			CacheUtil.updateToLRUCommonCache("USER_NOTIFICATION_COUNT", Long.parseLong(userID), notifJSON, null);
			// The push happens only when T-Space is enabled, and it carries the do-not-disturb
			// flag with the count.
			if(TechnicianSpaceUtil.getInstance().isTSEnabled()) {
				JSONObject is_dont_disturb_enabled = TechnicianSpaceUtil.getInstance().getUserDontDisturbOption(Long.valueOf(userID)
						);
				String dont_disturb = is_dont_disturb_enabled.get("is_enabled").toString();
				JSONObject notifObj = new JSONObject();
				notifObj.put("COUNT", Integer.toString(notifJSON.getInt("notifCount")));
				notifObj.put("is_dont_disturb_enabled", dont_disturb);
		         Message notifCountMessage = new Message(notifObj.toString(), 0L, "dynNotif", "DynamicNotifications", "notifCount", userID.toString());
		         NotificationServlet.sendUserMessage(userID.toString(), notifCountMessage);
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * add Users Notification
	 * @param module
	 * @param module_id
	 * @param module_type
	 * @param operation_performer_id
	 * @param users_id This arraylist is key id of the user
	 * @param additional_information add additional information to the notification
	 * @throws Exception
	 */
	public void addUsersNotification(String module, Long module_id, String module_type, Long operation_performer_id, ArrayList<Long> users_id, JSONObject additional_information) throws Exception{
		try{
			DataObject notificationDo = ResourcesUtil.getInstance().constructDataObject();
			Long createdTime = System.currentTimeMillis();
			// Unlike addDynamicNotifEntries, each user gets their own DynamicNotifications row,
			// all with the same NOTIFY_TIME. No push is sent here.
			for(Long userId: users_id){
				Row notificationRow = new Row("DynamicNotifications");
				Row userRow = new Row("UserNotifications");

				notificationRow.set("MODULEID", module_id);
				notificationRow.set("MODULE", module);
				notificationRow.set("NOTIFY_TIME", createdTime);
				notificationRow.set("NOTIFY_TYPE", module_type);
				notificationRow.set("OWNERID", operation_performer_id);
				
				userRow.set("DYNAMICNOTIFICATIONID",notificationRow.get("DYNAMICNOTIFICATIONID"));
				userRow.set("USERID", userId);
				userRow.set("ISREAD", false);

				notificationDo.addRow(notificationRow);
				notificationDo.addRow(userRow);

			}
			ResourcesUtil.getInstance().add(notificationDo);
			// The cache is updated from the object passed to add, along with
			// additional_information. Failures are printed and swallowed.
			NotificationOperationHandler.getInstance().updateUserNotificationsCache(notificationDo, additional_information);
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	/**
	 * Gets the do not disturb option for the user
	 * @param userId user ID for which the get the do not disturb option is fetched
	 * @return the object representing the do not disturb option for the user
	 */
	public JSONObject getUserDontDisturbOption(Long userId) {
		JSONObject is_dont_disturb_enabled = PersonalizationUtil.getInstance().getPersonalization("dont_disturb_controller", userId);
		// No stored personalization means do-not-disturb is off.
		if(is_dont_disturb_enabled == null) {
			is_dont_disturb_enabled = new JSONObject();
			is_dont_disturb_enabled.put("is_enabled", false);
		}
		return is_dont_disturb_enabled;
	}

	/**
	 * gets whether the bell notification entity ID exists or not based on the notification type
	 * @param notifyType notification type for which the notification entity ID need to be checked for existence
	 * @param moduleId moduleId which is same as the entity ID
	 * @return the boolean value representing whether the notification entity ID exists or not
	 */
	public boolean isBellNotifEntityIDExist(String notifyType, Long moduleId) throws Exception
	{
		// WorkOrder is the default for any type not matched below.
		String tableName="WorkOrder";
		String columnName="WORKORDERID";
		if("release-notes-mention".equals(notifyType)) {
			tableName = "ReleaseDetails";
			columnName = "RELEASEID";
		}
		if("task-assign".equals(notifyType) || "task-comment-mention".equals(notifyType) || "task-comment-reply".equals(notifyType)) {
			tableName = "TaskDetails";
			columnName = "TASKID";
		}
		if("prob-note-mention".equals(notifyType)) {
			tableName = "Problem";
			columnName = "PROBLEMID";
		}
		if("change-notes-mention".equals(notifyType)) {
			tableName = "ChangeDetails";
			columnName = "CHANGEID";
		}
		boolean isEntityExist=false;
		// Switches the thread's helpdesk to the portal owning moduleId for the lookup. The finally
		// block restores the previous one even when the lookup fails; a failed lookup returns
		// false.
		Long currentHelpdeskId = MDHThreadLocal.getHelpdesk();
		try {
			Long rangePortalId = MDHSettings.getInstance().getHelpdeskId(moduleId);
			MDHThreadLocal.setHelpdeskId(rangePortalId);
			Row row = DBUtilities.getInstance().getTheFirstRow(tableName, new Criteria(Column.getColumn(tableName, columnName), moduleId, 0));
			if(row != null)
			{
				isEntityExist=true;
			}
		}catch(Exception e)
		{
			e.printStackTrace();
		} finally {
			MDHThreadLocal.setHelpdeskId(currentHelpdeskId);
		}
		return isEntityExist;
	}

	/**
	 * gets whether the workorder ID exists or not in archieve table
	 * @param workorderId workorder Id which need to be checked for existence
	 * @return the boolean value representing whether the workorder exists or not in archieve table
	 */
	public boolean isArchieveWororder(Long workorderId) throws Exception{
		boolean isArchieved=false;
		Row row = DBUtilities.getInstance().getTheFirstRow("Arc_WorkOrder", new Criteria(Column.getColumn("Arc_WorkOrder", "WORKORDERID"), workorderId, 0));
		if(row != null)
		{
			isArchieved=true;
		}
		return isArchieved;
	}
	
	/**
	 * To reset the notification count of the user
	 * @param userId
	 */	
	public void resetUserNotificationCount(Long userId) throws Exception	
	{
		JSONObject countObj = TechnicianSpaceUtil.getInstance().getNotificationCount(userId);
		Integer notifCount = (Integer) countObj.get("notifCount");
		// The view time moves only when something was counted; the cached count is then forced to
		// 0 either way.
		if(notifCount>0) {
			TechnicianSpaceUtil.getInstance().updateUserViewTime(userId);
		}
		// This second read is served from the cache filled by the first call.
		JSONObject notifJSON = TechnicianSpaceUtil.getInstance().getNotificationCount(userId);
		notifJSON.put("notifCount",0);
		CacheUtil.updateToLRUCommonCache("USER_NOTIFICATION_COUNT", userId, notifJSON, null);
	}
	
	/**
	 * Returns null when the user has no stored preferences; isNotificationPreferenceEnabled then
	 * treats every type as enabled.
	 */
	public JSONObject getNotificationPreferences(Long userId)
	{
		JSONObject notificationPreference = null;
		notificationPreference = PersonalizationUtil.getInstance().getPersonalization("notification_preferences", userId);
		return notificationPreference;
	}

	/**
	 * checks whether the notification preference is enabled /disabled
	 * @param module name of the module
	 * @param notificationMode mode of the notification , say e-mail,bell
	 * @param receiverID id of the receiver
	 * @param notifyType notification type for which the notification preference need to be checked for enabled/disabled
	 * @param toAddress mail address used to find the receiver when the receiver id is not given
	 * @return the boolean value representing whether the notification preference is enabled/disabled
	 */
	public boolean isNotificationPreferenceEnabled(String module, String notificationMode, Long receiverID, String notifyType, String toAddress) throws Exception
	{
		boolean isEnabled = true;
		try {
			// Any module whose name contains "task", in any case, is checked under "task".
			if (module.toLowerCase().contains("task")) {
				module = "task";
			}
			JSONObject notificationPreferences = null;
			String notificationPreferenceEnabled = GlobalConfigUtil.getInstance().getGlobalConfigValue("ISENABLED","NOTIFICATION_PREFERENCES");
			// When preferences are switched off globally, every notification counts as enabled.
			if ("false".equalsIgnoreCase(notificationPreferenceEnabled)) {
				return isEnabled;
			}
			if (receiverID != null) {
				notificationPreferences = getNotificationPreferences(receiverID);
			}
			// Without an id, the receiver is looked up by mail address.
			if (receiverID == null && toAddress != null) {
				receiverID = ServiceDeskUtil.getInstance().getUserIdForMail(toAddress);
				notificationPreferences = getNotificationPreferences(receiverID);
			}
			if (notificationPreferences != null && notificationPreferences.has(module)) {
				JSONObject moduleObj = notificationPreferences.getJSONObject(module);
				// A module entry without this mode throws, which is caught, so the result stays
				// true. A type missing from the mode entry is enabled too.
				JSONObject preference = moduleObj.getJSONObject(notificationMode);
				if (preference.has(notifyType)) {
					isEnabled = preference.getBoolean(notifyType);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return isEnabled;
	}

	/**
	 * for user auditing
	 * @param apiRequest apiRequest object
	 * @param convenienceOperation operation performed which is used for UserAudit
	 * @return JSONObject
	 */
	public JSONObject getUserAuditJSON(APIRequest apiRequest, String convenienceOperation) {
		JSONObject userAuditObj = new JSONObject();
		userAuditObj.put("userId", apiRequest.userId);
		// An explicit convenience operation overrides the request's operation name as the audit
		// action.
		convenienceOperation = convenienceOperation == null ? apiRequest.operation.toString() : convenienceOperation;
		userAuditObj.put("action", convenienceOperation);
		userAuditObj.put("module", apiRequest.entity.getName());
		userAuditObj.put("module_id", apiRequest.entityId);
		return userAuditObj;
	}
	
	public boolean isTechnicianCheckRequired(String module, String notificationType,String mode) {
	    // Rebuilt on every call. Mode keys are exactly "E-Mail" and "bell". E.g. ("task",
	    // "task-assign", "bell") is true, while ("task", "task-assign", "E-Mail") is false because
	    // the e-mail set uses "Task_Assign".
	    Map<String, Map<String, Set<String>>> settings = new HashMap<>();
        Map<String, Set<String>> request = new HashMap<>();

        request.put("E-Mail", new HashSet<>(Arrays.asList("Technician", "Technician_Thread", "Technician_RequesterEdit", "Request_Notes_Mention")));
        request.put("bell", new HashSet<>(Arrays.asList("req-assign", "req-reply", "req-edit", "notes-add")));
        settings.put("request", request);

        Map<String, Set<String>> task = new HashMap<>();
        task.put("E-Mail", new HashSet<>(Arrays.asList("Task_Assign", "comment-mention", "comment-reply")));
        task.put("bell", new HashSet<>(Arrays.asList("task-assign", "task-comment-mention", "task-comment-reply")));
        settings.put("task", task);

        Map<String, Set<String>> problem = new HashMap<>();
        problem.put("E-Mail", new HashSet<>(Collections.singletonList("Problem_Notes_Mention")));
        problem.put("bell", new HashSet<>(Collections.singletonList("prob-note-mention")));
        settings.put("problem", problem);

        Map<String, Set<String>> change = new HashMap<>();
        change.put("E-Mail", new HashSet<>(Collections.singletonList("Change_Notes_Mention")));
        change.put("bell", new HashSet<>(Collections.singletonList("change-notes-mention")));
        settings.put("change", change);

        Map<String, Set<String>> release = new HashMap<>();
        release.put("E-Mail", new HashSet<>(Collections.singletonList("Notify_Release_NoteAddition")));
        release.put("bell", new HashSet<>(Collections.singletonList("release-notes-mention")));
        settings.put("release", release);

        Map<String, Set<String>> project = new HashMap<>();
        project.put("E-Mail", new HashSet<>(Arrays.asList("comment-mention", "comment-reply")));
        project.put("bell", new HashSet<>(Arrays.asList("project-comment-mention", "project-comment-reply")));
        settings.put("project", project);

        // An unknown module, mode or type returns false.
        return settings.containsKey(module) && settings.get(module).containsKey(mode) && settings.get(module).get(mode).contains(notificationType);
    }

}
