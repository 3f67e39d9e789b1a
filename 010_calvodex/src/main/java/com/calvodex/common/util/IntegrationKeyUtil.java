/*
 * Looks up, reassigns and sends notifications about integration keys, working mostly from cached
 * DataObjects. Key details come from a decrypted copy of the integration_key entity handler's
 * cache, and the lookup, role and status methods all read that copy. Owner login rows, implied
 * roles and the expiry-notification technician list are each cached under their own key. The user
 * delete and update handlers switch the thread-local helpdesk portal by portal, move a departing
 * user's keys to another owner through updateOwnership, and prune the expiry notification list.
 * Notifications go out as e-mail, either queued as a scheduler job or sent inline, and as a bell
 * notification stored as DynamicNotifications and UserNotifications rows.
 */
package com.calvodex.common.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.cache.CacheManager;
import com.adventnet.servicedesk.notification.util.NotificationFactory;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.jobscheduler.JobExecutorEnum;
import com.calvodex.jobscheduler.JobInput;
import com.calvodex.jobscheduler.JobQueue;
import com.calvodex.jobscheduler.JobScheduler;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.mdh.MDHUsers;
import com.calvodex.mdh.SDPCacheRepositoryImpl;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handlerimpl.IntegrationKeyEntityHandler;
import com.calvodex.sdpod.v3api.utils.SDResourceBundle;
import com.calvodex.servicedesk.notification.plugin.NotificationActionInvoker;
import com.calvodex.servicedesk.notification.util.NotificationOperationHandler;
import com.calvodex.servicedesk.security.XSSEncoder;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;
import com.calvodex.zrmeinteg.config.ConfigurationInterface;
import com.zoho.framework.utils.crypto.CryptoUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Singleton reached only through getInstance; it keeps no instance state, so every method works
 * from caches, the database and MDHThreadLocal.
 */
public class IntegrationKeyUtil {

	/**
	 * Created lazily by getInstance and reused after that.
	 */
	private static IntegrationKeyUtil instance = null;

	/**
	 * Assigned together with instance in getInstance, so it stays null until that method has run
	 * once.
	 */
	private static Logger logger;

	private IntegrationKeyUtil() {

	}

	/**
	 * Builds the instance and its logger on the first call and returns that same instance on every
	 * later call.
	 */
	public static IntegrationKeyUtil getInstance() throws Exception {
		if (instance == null) {

			instance = new IntegrationKeyUtil();
			logger = Logger.getLogger(IntegrationKeyUtil.class.getName());
		}
		return instance;
	}

	/**
	 * Cache key for the decrypted copy of the integration key entity data that
	 * getIntegrationKeyCacheDO builds.
	 */
	private static final String INTEGRATION_KEY_DETAILS_DO = "INTEGRATION_KEY_DETAILS_DO";

	/**
	 * Common-cache key for the AaaImpliedRole and AaaRole join that getIntegrationKeyImpliedRoles
	 * loads.
	 */
	private static final String INTEGRATION_KEY_IMPLIED_ROLES_DO = "INTEGRATION_KEY_IMPLIED_ROLES_DO"; // No I18N

	/**
	 * Cache key for the AaaLogin rows of every user who owns an integration key.
	 */
	private static final String INTEGRATION_KEY_OWNER_LOGIN_DO = "INTEGRATION_KEY_OWNER_LOGIN_DO"; // No I18N

	/**
	 * Cache key for the list of technician IDs read from NotifyIntegrationKeyExpiryTo.
	 */
	private static final String NOTIFY_TECH_CACHE = "NOTIFY_TECH_CACHE"; // NO17N

	private static final String INTEGRATION_KEY = "INTEGRATION_KEY"; // No I18N

	/**
	 * Global config name under the INTEGRATION_KEY category. Its value is parsed with
	 * Boolean.valueOf, so anything other than "true" (ignoring case) counts as false.
	 */
	private static final String IS_SEND_EXPIRY_NOTIFICATION_TO_OWNER = "IS_SEND_EXPIRY_NOTIFICATION_TO_OWNER";

	/**
	 * Returns the decrypted key cache. On a miss it rebuilds the cache from the entity handler's
	 * own cached DataObject.
	 */
	public DataObject getIntegrationKeyCacheDO() throws Exception {

		Object cacheRepositoryObj = CacheManager.getCacheRepository();

		SDPCacheRepositoryImpl cacheRepository = null;

		if (cacheRepositoryObj instanceof SDPCacheRepositoryImpl) {
			cacheRepository = (SDPCacheRepositoryImpl) cacheRepositoryObj;
		}

		DataObject cachedDO = (DataObject) cacheRepository.getFromCache(INTEGRATION_KEY_DETAILS_DO);

		// A hit returns the stored decrypted copy as it is. A miss is rebuilt only once Entity
		// reports it is initialized; before that, null goes back to the caller.
		if (cachedDO == null && Entity.isInitialized()) {

			Entity entity = Entity.getByName("integration_key");

			IntegrationKeyEntityHandler handler = (IntegrationKeyEntityHandler) entity.getHandlerInstance();

			cachedDO = handler.getFromCache();

			/* Decrypt IntegrationKey */

			if (cachedDO.containsTable("IntegrationKeyDefinition")) {

				// Decryption runs on a clone, and that clone is what gets cached and returned, so
				// INTEGRATIONKEY holds plain text in the DataObject this method hands out after a
				// rebuild.
				cachedDO = (DataObject) cachedDO.clone();

				Row rowObj = null;

				Iterator<?> it = cachedDO.getRows("IntegrationKeyDefinition");

				while (it.hasNext()) {

					rowObj = (Row) it.next();

					rowObj.set("INTEGRATIONKEY", CryptoUtil.decrypt(rowObj.getString("INTEGRATIONKEY")));

					cachedDO.updateRow(rowObj);
				}

				// The entry is registered against all of the entity's tables. When the handler's
				// data has no IntegrationKeyDefinition table, nothing is cached and the next call
				// goes back to the handler.
				cacheRepository.addToCache(INTEGRATION_KEY_DETAILS_DO, cachedDO, entity.getAllTables());
			}
		}

		return cachedDO;
	}

	/**
	 * Resolves a plain-text key to a DataObject that holds its IntegrationKeyDefinition row merged
	 * with the owner's AaaLogin rows. Returns null when no row matches, the owner has no login, or
	 * any exception is thrown. On success it also stores the key and its HELPDESKID in
	 * MDHThreadLocal.
	 */
	public DataObject getIntegrationKeyInfo(String integrationKey) {

		DataObject dObject = null;

		try {

			DataObject cachedDO = this.getIntegrationKeyCacheDO();

			if (cachedDO != null && cachedDO.containsTable("IntegrationKeyDefinition")) {

				Criteria cri = new Criteria(Column.getColumn("IntegrationKeyDefinition", "INTEGRATIONKEY"),
						integrationKey, 0);

				cri = cri.and(Column.getColumn("IntegrationKeyDefinition", "STATUS"), "deleted", 1);

				Row rowObj = cachedDO.getRow("IntegrationKeyDefinition", cri);

				if (rowObj != null) {

					String key = rowObj.getString("INTEGRATIONKEY");

					// The string comparison confirms that the returned row's key equals the
					// argument exactly before anything is built from it.
					if (integrationKey.equals(key)) {

						Long technicianID = (Long) rowObj.getLong("TECHNICIANID");

						DataObject loginDO = getLoginDOForIntegrationKeyOwner(technicianID);

						// An owner without AaaLogin rows leaves dObject null, so the key does not
						// resolve.
						if (loginDO.containsTable("AaaLogin")) {

							java.util.List<String> tableList = new ArrayList<>(
									Arrays.asList(new String[] { "IntegrationKeyDefinition" }));

							// Only the matched definition row is copied out of the shared cache,
							// and then the owner's login rows are merged into that copy.
							dObject = cachedDO.getDataObject(tableList, rowObj);
							dObject.merge(loginDO);

							// These thread-local writes happen only on a successful match and are
							// not undone here, so later code on the same thread sees this key and
							// its helpdesk.
							MDHThreadLocal.setIntegrationKey(key);
							MDHThreadLocal.setHelpdeskId((Long) rowObj.getLong("HELPDESKID"));
						}
					}
				}
			}

		} catch (Exception e) {

			e.printStackTrace();
		}

		return dObject;
	}

	/**
	 * Returns the key's ID, or null. It goes through getIntegrationKeyInfo, so a successful lookup
	 * also sets the thread-local key and helpdesk.
	 */
	public Long getIntegrationKeyIDForKey(String key) {
		try {
			DataObject dObject = this.getIntegrationKeyInfo(key);

			if (dObject != null && dObject.containsTable("IntegrationKeyDefinition")) {

				Row row = (Row) dObject.getFirstRow("IntegrationKeyDefinition");

				return (Long) row.getLong("ID");
			}

		} catch (Exception e) {

			e.printStackTrace();
		}

		return null;
	}

	/**
	 * With isDeleteFromApp set, it runs across every portal the user can reach, but only after a
	 * first pass finds no portal blocking the change. Without it, it works on the current thread
	 * helpdesk alone.
	 */
	public void handleUserDeleteForIntegrationKey(Long userID, boolean isDeleteFromApp) throws Exception {

		if (isDeleteFromApp) {

			Map<Long, String> portals = MDHSettings.getInstance().getAvailablePortals(userID);

			// A user with no available portals is left untouched.
			if (portals.size() > 0) {

				// The caller's helpdesk is saved so that the finally block can put it back after
				// the loops switch it for each portal.
				Long oldHelpdeskID = MDHThreadLocal.getHelpdesk();

				boolean isError = false;

				try {

					String userEmailID = ServiceDeskUtil.getInstance().getUserEMailID(userID);
					String zrEmailId = ConfigurationInterface.getConfigDetails("EmailID");

					for (Long portalID : portals.keySet()) {

						MDHThreadLocal.setHelpdeskId(portalID);

						// The first portal where the user is a portal owner stops the scan and
						// cancels the operation for every portal. So does a user e-mail that
						// equals the configured EmailID, ignoring case.
						if (MDHSettings.getInstance().isMDHSetup() && MDHSettings.getInstance().isPortalOwner(userID)) {

							isError = true;

							logger.log(Level.INFO,
									"handleUserDeleteForIntegrationKey ::: userID : [ {0} ] is portal owner in HELPDESKID : {1}",
									new Object[] { userID, portalID });

							break;
						} else if (userEmailID != null && zrEmailId != null && userEmailID.equalsIgnoreCase(zrEmailId)) {
							isError = true;

							logger.log(Level.INFO,
									"handleUserDeleteForIntegrationKey ::: userID : [ {0} ] :: User email is configured in zoho reports in HELPDESKID : {1}",
									new Object[] { userID, portalID });

							break;
						}
					}

					if (!isError) {

						// Second pass: each portal in turn gets its keys reassigned and its expiry
						// notification list cleaned up.
						for (Long helpdeskID : portals.keySet()) {

							MDHThreadLocal.setHelpdeskId(helpdeskID);

							changeIntegrationKeyOwnership(userID);
							updateNotificationTechincian(userID);
						}
					}

				} catch (Exception e) {

					// The exception is rethrown unchanged, and the finally block still restores
					// the saved helpdesk.
					throw e;
				} finally {

					MDHThreadLocal.setHelpdeskId(oldHelpdeskID);
				}
			}
		} else {
			// No portal checks are made on this path, and only the helpdesk currently set on the
			// thread is changed.
			changeIntegrationKeyOwnership(userID);
			updateNotificationTechincian(userID);
		}
	}

	/**
	 * Moves every key that userID owns in the current helpdesk to a new owner. It then sends one
	 * notification and writes one system log entry per key. Nothing happens unless a helpdesk is
	 * set and userID is a portal technician.
	 */
	private void changeIntegrationKeyOwnership(Long userID) throws Exception {

		Long helpdeskID = MDHThreadLocal.getHelpdesk();

		logger.log(Level.INFO, "Inside of changeIntegrationKeyOwnership Method ::: userID : {0} , HELPDESKID : {1}",
				new Object[] { userID, helpdeskID });

		if (helpdeskID != null && userID != null && MDHUsers.getInstance().isPortalTechnician(userID)) {

			// Keys are picked from the decrypted cache by TECHNICIANID alone, so keys in every
			// status are moved.
			DataObject dObject = this.getIntegrationKeyCacheDO()
					.getDataObject("IntegrationKeyDefinition", new Criteria(Column.getColumn("IntegrationKeyDefinition",
							"TECHNICIANID"), userID, 0));

			if (dObject.containsTable("IntegrationKeyDefinition")) {

				Long ownedUserID = null;

				Long loggedInUserID = MDHThreadLocal.getUserId();

				// The new owner is chosen in this order: a logged-in user holding SDAdmin first,
				// otherwise one of the helpdesk's portal owners.
				if (loggedInUserID != null
						&& ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin", loggedInUserID)) {

					ownedUserID = loggedInUserID;
				} else {

					List<Long> portalOwnerIDs = MDHSettings.getInstance().getHelpdeskOwnerIds(helpdeskID);

					if (portalOwnerIDs.size() > 0) {

						{
							// Prefer another portal owner with an e-mail address, only if mail service is enabled
							if (ServiceDeskUtil.getInstance().isOutgoingMailConfigured()) {

								// Example: with owners [userID, 7, 9], where 7 has no e-mail and 9
								// has one, the result is 9. With outgoing mail not configured,
								// this scan is skipped.
								for (Long ownerID : portalOwnerIDs) {

									if (!userID.equals(ownerID) && ServiceDeskUtil.getInstance()
											.getUserEMailID(ownerID) != null) {

										ownedUserID = ownerID;
										break;
									}
								}
								
							}

						}

						if (ownedUserID == null) {

							// Falls back to the first listed owner, which can be userID itself
							// when it heads the list.
							ownedUserID = portalOwnerIDs.get(0);
						}
					}
				}

				// With no admin logged in and no portal owners, no new owner is found and the keys
				// keep their current owner.
				if (ownedUserID != null) {

					logger.log(Level.INFO, "###USERID ::: {0}", new Object[] { userID });

					// The array is sized from the row count and filled in iteration order, so it
					// holds exactly one ID per owned key.
					Long[] integrationIDs = new Long[(int) dObject.size("IntegrationKeyDefinition")];

					Long integrationKeyID = null;

					int i = 0;

					Row rowObj = null;

					Iterator<?> it = dObject.getRows("IntegrationKeyDefinition");

					while (it.hasNext()) {

						rowObj = (Row) it.next();

						integrationKeyID = (Long) rowObj.getLong("ID");

						integrationIDs[i] = integrationKeyID;

						i = i + 1;
					}

					// All keys move in one update query. The notification that follows carries
					// only integrationIDs[0] as its module ID.
					this.updateOwnership(ownedUserID, integrationIDs);

					sendIntegrationKeyNotifications("auto_assign", integrationIDs[0], ownedUserID);

					// The iterator is fetched again because the first loop consumed it. This pass
					// writes one system log line per key, naming both users.
					it = dObject.getRows("IntegrationKeyDefinition");

					while (it.hasNext()) {

						rowObj = (Row) it.next();

						ServiceDeskUtil.getInstance().populateSystemLog("Admin", "integration_key",
								"Since \"" + ServiceDeskUtil.getInstance().getUserName(userID)
										+ "\" got removed/deleted, their integration key " + rowObj.getString("NAME")
										+ " is assigned to \"" + ServiceDeskUtil.getInstance().getUserName(ownedUserID)
										+ "\" automatically.",
								"", 2, 2);
					}
				}
			}
		}
	}

	/**
	 * Shorthand for actions whose mail needs no key name, key text or validity.
	 */
	public void sendIntegrationKeyNotifications(String action, Long integrationID, Long ownedBy) {

		sendIntegrationKeyNotifications(action, integrationID, ownedBy, null, null, null);
	}

	/**
	 * Sends e-mail to the owner and to the expiry notification list when outgoing mail is
	 * configured, then always tries the bell notification to ownedBy. Any exception is logged
	 * together with the action and swallowed.
	 */
	public void sendIntegrationKeyNotifications(String action, Long integrationID, Long ownedBy, String integKeyName,
			String key, Long validity) {

		try {

			if (ServiceDeskUtil.getInstance().isOutgoingMailConfigured()) {

				String emailID = null;

				/* Send E-Mail Notification */

				boolean isNotifyToOwner = Boolean.valueOf(GlobalConfigUtil.getInstance()
						.getGlobalConfigValue(IS_SEND_EXPIRY_NOTIFICATION_TO_OWNER, INTEGRATION_KEY));

				// The owner gets mail only when the global flag is true and the owner has an
				// e-mail address.
				if (isNotifyToOwner) {

					emailID = ServiceDeskUtil.getInstance().getUserEMailID(ownedBy);

					if (emailID != null) {

						invokeEmailNotification(emailID, action, integrationID, ownedBy, integKeyName, key, validity);
					}
				}

				Criteria cri = null;

				// With the owner flag on, the read of NotifyIntegrationKeyExpiryTo is filtered by
				// a condition on ownedBy. With the flag off, the criteria stays null and the table
				// is read unfiltered.
				if (isNotifyToOwner) {

					cri = new Criteria(Column.getColumn("NotifyIntegrationKeyExpiryTo", "TECHNICIANID"), ownedBy, 1);
				}

				DataObject dObject = DataAccessUtil.getInstance().get("NotifyIntegrationKeyExpiryTo", cri);

				if (dObject.containsTable("NotifyIntegrationKeyExpiryTo")) {
					
					Row rowObj = null;

					Long technicianID = null;

					Iterator<?> it = dObject.getRows("NotifyIntegrationKeyExpiryTo");

					while (it.hasNext()) {

						rowObj = (Row) it.next();

						technicianID = (Long) rowObj.getLong("TECHNICIANID");

						emailID = ServiceDeskUtil.getInstance().getUserEMailID(technicianID);

						// Technicians without an e-mail address are skipped silently.
						if (emailID != null) {

							invokeEmailNotification(emailID, action, integrationID, technicianID, integKeyName, key,
									validity);
						}
					}
				}
			}

			/* Send Bell Notification */

			sendIntegrationKeyBellNotification(action, integrationID, ownedBy);

		} catch (Exception e) {

			logger.log(Level.INFO,
					"Error while sending notification for integration keys while doing \" {0} \" operation.",
					new Object[] { action });
			e.printStackTrace();
		}
	}

	/**
	 * Chooses between queuing a MAIL_NOTIFICATION_JOB and sending the mail inline. Failures are
	 * logged and swallowed.
	 */
	private void invokeEmailNotification(String emailID, String action, Long integrationID, Long ownedBy,
			String integKeyName, String key, Long validity) throws Exception {

		try {

			// The job path runs only outside asset builds and while the scheduler is running. Any
			// other state falls back to sending the mail immediately on this thread.
			if (!MDHSettings.getInstance().isAssetBuild() && JobScheduler.isJobSchedulerRunning()) {

				// Payload keys must match what the JSONObject overload of
				// sendIntegrationKeyEmailNotification reads: action, ownedBy, emailId and the
				// optional name, key and validity. ENTITY_NAME is also put in the payload, but
				// that overload does not read it.
				JSONObject jobInputJson = new JSONObject();

				jobInputJson.put("ENTITY_NAME", "integration_key");
				jobInputJson.put("action", action);
				jobInputJson.put("ownedBy", ownedBy);
				jobInputJson.put("emailId", emailID);

				// Null optional values are left out of the payload. The job side checks has()
				// before reading them, so they arrive there as null again.
				if (integKeyName != null ) {

					jobInputJson.put("name", integKeyName);
				}

				if (key != null) {

					jobInputJson.put("key", key);
				}

				if (validity != null) {

					jobInputJson.put("validity", validity);
				}

				JobInput jobInput = new JobInput(jobInputJson);

				JobQueue.addOneTimeJobToQueue(jobInput, null, JobExecutorEnum.MAIL_NOTIFICATION_JOB);

			} else {

				sendIntegrationKeyEmailNotification(action, ownedBy, emailID, integKeyName, key, validity);
			}

		} catch (Exception e) {

			logger.log(Level.INFO,
					"Error while sending email notification for integration keys while doing \"" + action
					+ "\" operation.");
			e.printStackTrace();
		}
	}

	/**
	 * Builds a localized HTML subject and body for one of four actions and mails it to emailID.
	 * When the mail call returns a message ID, the mail is also recorded against ownedBy. Errors
	 * are logged and swallowed.
	 */
	private void sendIntegrationKeyEmailNotification(String action, Long ownedBy, String emailID,
			String integKeyName, String key, Long validity) throws Exception {

		try {

			// Names that go into the text/html body are HTML-encoded first.
			integKeyName = XSSEncoder.getInstance().encodeHTML(integKeyName);

			String ownerName = XSSEncoder.getInstance().encodeHTML(ServiceDeskUtil.getInstance().getUserName(ownedBy));

			// Link to the integration key setup page, built from the server's scheme and web URL.
			String url = ServiceDeskUtil.getInstance().getScheme() + "://"
					+ ServiceDeskUtil.getInstance().getSDWebUrl() + "/SetUpWizard.do?forwardTo=integrationkey";

			String subject = null;

			String description = null;

			String expiryDate = null;

			String helpdeskName = null;

			// The helpdesk name is filled in only for MDH setups, where the ESM message variants
			// take it as their last argument.
			if (MDHSettings.getInstance().isMDHSetup()) {
				helpdeskName = XSSEncoder.getInstance()
						.encodeHTML(MDHSettings.getInstance().getHelpdeskName(MDHThreadLocal.getHelpdesk()));
			}

			if (validity != null) {

				// Validity is in epoch milliseconds, formatted with the default zone and locale.
				// For example, 0 formats as 01/Jan/1970 under UTC with an English locale.
				expiryDate = new SimpleDateFormat("dd/MMM/yyyy").format(new Date(validity.longValue()));
			}

			// Mask the key, keeping only its first and last four characters readable
			if (key != null) {

				// Word characters in the middle are replaced with x, while other characters such
				// as hyphens stay. A key shorter than nine characters makes substring throw, and
				// the catch below logs that.
				key = key.substring(0, 4) + key.substring(5, key.length() - 4).replaceAll("\\w", "x")
						+ key.substring(key.length() - 4);
			}

			// Each action picks a subject key and an ESM or non-ESM description key. An action
			// outside these four leaves subject and description null when they reach the mail
			// call.
			if ("auto_assign".equals(action)) { /* For integration key auto-assignment */

				subject = SDResourceBundle
						.getI18nMsg("sdp.admin.integration.key.auto.assign.email.notification.subject");

				if (MDHSettings.getInstance().isMDHSetup()) {
					description = SDResourceBundle.getI18nMsg(
							"sdp.admin.integration.key.auto.assign.email.notification.description.for.esm",
							new Object[] { ownerName, url, helpdeskName });
				} else {
					description = SDResourceBundle.getI18nMsg(
							"sdp.admin.integration.key.auto.assign.email.notification.description.for.nonesm",
							new Object[] { ownerName, url });
				}
			} else if ("reassign".equals(action)) { /* For integration key reassignment */

				// For reassign, the acting user's name from the no-argument getUserName appears in
				// both the subject and the body.
				String userName = XSSEncoder.getInstance().encodeHTML(ServiceDeskUtil.getInstance().getUserName());

				subject = SDResourceBundle.getI18nMsg("sdp.admin.integration.key.reassign.email.notification.subject",
						new Object[] { userName });

				if (MDHSettings.getInstance().isMDHSetup()) {
					description = SDResourceBundle.getI18nMsg(
							"sdp.admin.integration.key.reassign.email.notification.description.for.esm",
							new Object[] { ownerName, url, userName, helpdeskName });
				} else {
					description = SDResourceBundle.getI18nMsg(
							"sdp.admin.integration.key.reassign.email.notification.description.for.nonesm",
							new Object[] { ownerName, url, userName });
				}
			} else if ("before_expiry".equals(action)) {/* Before expiry of integration key */

				subject = SDResourceBundle
						.getI18nMsg("sdp.admin.integration.key.before.expired.email.notification.subject");

				if (MDHSettings.getInstance().isMDHSetup()) {
					description = SDResourceBundle.getI18nMsg(
							"sdp.admin.integration.key.before.expired.email.notification.description.for.esm",
							new Object[] { ownerName, url, integKeyName, key, expiryDate, helpdeskName });
				} else {
					description = SDResourceBundle.getI18nMsg(
							"sdp.admin.integration.key.before.expired.email.notification.description.for.nonesm",
							new Object[] { ownerName, url, integKeyName, key, expiryDate });
				}
			} else if ("after_expired".equals(action)) {/* After expiry of integration key */

				subject = SDResourceBundle
						.getI18nMsg("sdp.admin.integration.key.after.expired.email.notification.subject");

				if (MDHSettings.getInstance().isMDHSetup()) {
					description = SDResourceBundle.getI18nMsg(
							"sdp.admin.integration.key.after.expired.email.notification.description.for.esm",
							new Object[] { ownerName, url, integKeyName, key, expiryDate, helpdeskName });
				} else {
					description = SDResourceBundle.getI18nMsg(
							"sdp.admin.integration.key.after.expired.email.notification.description.for.nonesm",
							new Object[] { ownerName, url, integKeyName, key, expiryDate });
				}
			}

			// Sent as text/html with UTF-8. The returned message ID decides whether a notification
			// table row is written.
			String messageId = NotificationFactory.getInstance().sendMailNotification(emailID, subject, description,
					null, "text/html; charset=utf-8");

			if (messageId != null) {

				NotificationFactory.getInstance().populateNotificationTable(null, ownedBy, subject, description, null,
						messageId);
			}

		} catch (Exception e) {

			logger.log(Level.INFO,
					"Error while sending E-Mail notification for integration keys while doing \" {0}\" operation.",
					new Object[] { action });
			e.printStackTrace();
		}
	}

	// This method executes while sendIntegrationKeyEmailNotification method
	// executing as scheduler job
	public void sendIntegrationKeyEmailNotification(JSONObject jobInputObj) throws Exception {

		// action, ownedBy and emailId are read without has() checks, so a payload missing any of
		// them makes the org.json getters throw to the job caller.
		String action = (String) jobInputObj.getString("action");

		Long ownedBy = (Long) jobInputObj.getLong("ownedBy");

		String emailID = (String) jobInputObj.getString("emailId");

		String integKeyName = null;

		if (jobInputObj.has("name")) {

			integKeyName = jobInputObj.getString("name");

		}

		String key = null;

		if (jobInputObj.has("key")) {

			key = jobInputObj.getString("key");
		}

		Long validity = null;

		if (jobInputObj.has("validity")) {

			validity = jobInputObj.getLong("validity");
		}

		// Delegates to the private overload, which does the HTML encoding, key masking and sending
		// for both the queued and the inline path.
		sendIntegrationKeyEmailNotification(action, ownedBy, emailID, integKeyName, key, validity);
	}

	/**
	 * Writes a DynamicNotifications row and a UserNotifications row for ownedBy in one add call.
	 * It then pushes the stored result and updates the user notification cache. Errors are logged
	 * and swallowed.
	 */
	public void sendIntegrationKeyBellNotification(String action, Long integrationID, Long ownedBy) throws Exception {

		try {

			DataObject dObject = ResourcesUtil.getInstance().constructDataObject();

			Row notifyRow = new Row("DynamicNotifications");

			notifyRow.set("MODULEID", integrationID);

			notifyRow.set("MODULE", "integration_key");

			notifyRow.set("NOTIFY_TIME", System.currentTimeMillis());

			// auto_assign and role_delete record the system user as OWNERID. reassign and the two
			// expiry actions record the current user. Any other action falls into the second group
			// with no NOTIFY_TYPE set.
			if ("auto_assign".equals(action) || "role_delete".equals(action)) {

				if ("auto_assign".equals(action)) {

					notifyRow.set("NOTIFY_TYPE", "integration-key-auto-assign");
				} else if ("role_delete".equals(action)) {

					notifyRow.set("NOTIFY_TYPE", "integration-key-assigned-role-delete");
				}

				notifyRow.set("OWNERID", ServiceDeskUtil.getInstance().getSystemUser());
			} else {

				/* For reassign & before and after expired of integration key */

				notifyRow.set("OWNERID", ServiceDeskUtil.getInstance().getUserId());

				if ("reassign".equals(action)) {

					notifyRow.set("NOTIFY_TYPE", "integration-key-reassign");
				} else if ("before_expiry".equals(action)) {

					notifyRow.set("NOTIFY_TYPE", "integration-key-before-expiry");
				} else if ("after_expired".equals(action)) {

					notifyRow.set("NOTIFY_TYPE", "integration-key-after-expired");
				}
			}

			dObject.addRow(notifyRow);

			Row users_notifyRow = new Row("UserNotifications");

			// The child row copies DYNAMICNOTIFICATIONID from the parent row after the parent is
			// added, which links the two rows before they are stored together.
			users_notifyRow.set("DYNAMICNOTIFICATIONID", notifyRow.get("DYNAMICNOTIFICATIONID"));

			users_notifyRow.set("USERID", ownedBy);

			users_notifyRow.set("ISREAD", false);

			dObject.addRow(users_notifyRow);

			// The DataObject returned by add, not the one built above, is the one that gets pushed
			// and cached.
			dObject = ResourcesUtil.getInstance().add(dObject);

			NotificationActionInvoker.getInstance().pushNotification(dObject);

			if (dObject.containsTable("DynamicNotifications")) {

				NotificationOperationHandler.getInstance().updateUserNotificationsCache(dObject);
			}

		} catch (Exception e) {

			logger.log(Level.INFO,
					"Error while sending Bell notification for integration keys while doing \" {0}\" operation.",
					new Object[] { action });
			e.printStackTrace();
		}

	}

	// Reassigns the given integration keys to the given owner
	public void updateOwnership(Long ownerID, Long[] entityIDs) throws Exception {

		// One update sets TECHNICIANID on every definition row whose ID appears in entityIDs.
		UpdateQuery uQuery = new UpdateQueryImpl("IntegrationKeyDefinition");

		uQuery.setCriteria(new Criteria(Column.getColumn("IntegrationKeyDefinition", "ID"), entityIDs, 8));

		uQuery.setUpdateColumn("TECHNICIANID", ownerID);

		ResourcesUtil.getInstance().update(uQuery);
	}

	/**
	 * Returns the role names for a key: its directly assigned roles first, then the names of the
	 * roles those imply. Returns an empty list for a null ID or when the cache lacks the
	 * definition or role tables.
	 */
	public List<String> getIntegrationKeyRoles(Long integrationID) throws Exception {

		List<String> roleNames = new ArrayList<>();

		if (integrationID != null) {

			DataObject cachedDO = this.getIntegrationKeyCacheDO();

			if (cachedDO.containsTable("IntegrationKeyDefinition") && cachedDO.containsTable("IntegrationKeyRoles")) {

				List<Long> associatedRoleIDs = new ArrayList<>();

				Row rowObj = null;

				Long roleID = null;

				String name = null;

				Iterator<?> it = cachedDO.getRows("IntegrationKeyRoles", new Criteria(Column.getColumn(
						"IntegrationKeyRoles", "INTEGRATIONKEYID"), integrationID, 0));

				while (it.hasNext()) {

					rowObj = (Row) it.next();

					roleID = (Long) rowObj.getLong("ROLEID");

					associatedRoleIDs.add(roleID);

					// getRoleName returns null for a role missing from the role cache, and that
					// null is still added to the list.
					name = getRoleName(roleID);

					roleNames.add(name);

					// Outside MDH setups, SDAdmin also grants SDOrgAdmin, whose ID joins the
					// implied-role lookup, and Common_Role once, whose ID does not. Example: a key
					// with only SDAdmin gives [SDAdmin, SDOrgAdmin, Common_Role] followed by the
					// names implied by SDAdmin and SDOrgAdmin.
					if ("SDAdmin".equals(name) && !MDHSettings.getInstance().isMDHSetup()) {

						roleNames.add("SDOrgAdmin");
						associatedRoleIDs.add(getRoleId("SDOrgAdmin"));

						if (!roleNames.contains("Common_Role")) {
							roleNames.add("Common_Role");
						}
					}
				}

				if (associatedRoleIDs.size() > 0) {

					// Implied names are deduplicated among themselves but appended without
					// checking against the direct names already in the list.
					roleNames.addAll(getIntegrationKeyImpliedRoles(associatedRoleIDs));
				}
			}
		}

		return roleNames;
	}

	/**
	 * Resolves implied role names for the given role IDs from one cached load of the whole
	 * AaaImpliedRole table joined to AaaRole.
	 */
	private List<String> getIntegrationKeyImpliedRoles(java.util.List<Long> roleIDs) throws Exception {

		Object cacheRepositoryObj = CacheManager.getCacheRepository();

		SDPCacheRepositoryImpl cacheRepository = null;

		if (cacheRepositoryObj instanceof SDPCacheRepositoryImpl) {
			cacheRepository = (SDPCacheRepositoryImpl) cacheRepositoryObj;
		}

		java.util.List<String> tableList = new ArrayList<>();

		tableList.add("AaaRole");
		tableList.add("AaaImpliedRole");

		DataObject impliedRolesCachedDO = (DataObject) cacheRepository
				.getFromCommonCache(INTEGRATION_KEY_IMPLIED_ROLES_DO, tableList, false);

		// On a miss, the full join is queried once and stored in the common cache against both
		// tables, so later calls only filter in memory.
		if (impliedRolesCachedDO == null) {

			SelectQuery sql = new SelectQueryImpl(Table.getTable("AaaImpliedRole"));

			sql.addSelectColumn(Column.getColumn("AaaImpliedRole", "ROLE_ID"));
			sql.addSelectColumn(Column.getColumn("AaaImpliedRole", "IMPLIEDROLE_ID"));
			sql.addSelectColumn(Column.getColumn("AaaRole", "ROLE_ID"));
			sql.addSelectColumn(Column.getColumn("AaaRole", "NAME"));
			sql.addJoin(new Join("AaaImpliedRole", "AaaRole", new String[] { "IMPLIEDROLE_ID" },
					new String[] { "ROLE_ID" }, 1));

			impliedRolesCachedDO = ResourcesUtil.getInstance().get(sql);

			cacheRepository.addToCommonCache(INTEGRATION_KEY_IMPLIED_ROLES_DO, impliedRolesCachedDO, tableList);
		}

		java.util.List<String> roleList = new ArrayList<>();

		if (impliedRolesCachedDO.containsTable("AaaImpliedRole")) {

			Row rowObj = null;

			Long impliedRoleID = null;

			String roleName = null;

			// Rows are filtered in memory by the given role IDs. Each implied ID is then looked up
			// among the AaaRole rows of the same DataObject.
			Iterator<?> it = impliedRolesCachedDO.getRows("AaaImpliedRole",
					new Criteria(Column.getColumn("AaaImpliedRole", "ROLE_ID"), roleIDs.toArray(), 8));

			while (it.hasNext()) {

				rowObj = (Row) it.next();

				impliedRoleID = (Long) rowObj.getLong("IMPLIEDROLE_ID");

				rowObj = impliedRolesCachedDO.getRow("AaaRole",
						new Criteria(Column.getColumn("AaaRole", "ROLE_ID"), impliedRoleID, 0));

				if (rowObj != null) {

					roleName = rowObj.getString("NAME");

					// Example: two given roles that both imply the same role produce its name only
					// once.
					if (!roleList.contains(roleName)) {
						roleList.add(roleName);
					}
				}
			}
		}

		return roleList;
	}

	/**
	 * Loads the key's v3 API JSON after switching the thread-local helpdesk to the one that holds
	 * the key. The previous helpdesk is restored afterwards, even on failure. Returns null if
	 * anything throws.
	 */
	public JSONObject getIntegrationKeyInfo(Long integrationID) {

		Long oldHelpdeskID = MDHThreadLocal.getHelpdesk();

		JSONObject integKeyObj = null;

		try {

			Long helpdeskID = MDHSettings.getInstance().getHelpdeskId(integrationID);

			MDHThreadLocal.setHelpdeskId(helpdeskID);

			integKeyObj = SDPAPIUtil.getJSONObjectForEntity("integration_key", integrationID, EntityOperation.GET, null,
					null, true, null);

		} catch (Exception e) {
			e.printStackTrace();
		} finally {

			MDHThreadLocal.setHelpdeskId(oldHelpdeskID);
		}
		return integKeyObj;
	}

	/**
	 * True when any cached IntegrationKeyRoles row references roleID. A null roleID returns false
	 * without reading the cache.
	 */
	public boolean isRoleAssignedToIntegrationKey(Long roleID) throws Exception {

		if (roleID != null) {

			DataObject cachedDO = this.getIntegrationKeyCacheDO();

			if (cachedDO.containsTable("IntegrationKeyRoles")) {

				Row rowObj = cachedDO.getRow("IntegrationKeyRoles", new Criteria(Column.getColumn(
						"IntegrationKeyRoles", "ROLEID"), roleID, 0));

				if (rowObj != null) {

					return true;
				}
			}
		}

		return false;
	}

	/**
	 * Maps key ID to key name for every key assigned roleID. Role rows whose key has no cached
	 * definition row are skipped, and an empty map means no key was found.
	 */
	public Map<Long, String> getIntegrationKeysAssociatedToRole(Long roleID) throws Exception {

		Map<Long, String> integKeyObj = new HashMap<>();

		DataObject cachedDO = this.getIntegrationKeyCacheDO();

		if (cachedDO.containsTable("IntegrationKeyRoles")) {

			Row rowObj = null;

			Long integrationKeyID = null;

			String name = null;

			Iterator<?> it = cachedDO.getRows("IntegrationKeyRoles", new Criteria(Column
					.getColumn("IntegrationKeyRoles", "ROLEID"), roleID, 0));

			while (it.hasNext()) {

				rowObj = (Row) it.next();

				integrationKeyID = (Long) rowObj.getLong("INTEGRATIONKEYID");

				rowObj = cachedDO.getRow("IntegrationKeyDefinition",
						new Criteria(Column.getColumn("IntegrationKeyDefinition", "ID"), integrationKeyID, 0));

				if (rowObj != null) {

					name = rowObj.getString("NAME");

					integKeyObj.put(integrationKeyID, name);
				}
			}
		}

		return integKeyObj;
	}

	/**
	 * Returns the owner technician ID from the cached definition row, or null for a null or
	 * unknown ID.
	 */
	public Long getIntegrationKeyOwnerID(Long integrationKeyID) throws Exception {

		if (integrationKeyID != null) {

			DataObject cachedDO = this.getIntegrationKeyCacheDO();

			if (cachedDO.containsTable("IntegrationKeyDefinition")) {

				Row rowObj = cachedDO.getRow("IntegrationKeyDefinition",
						new Criteria(Column.getColumn("IntegrationKeyDefinition", "ID"), integrationKeyID, 0));

				if (rowObj != null) {

					return (Long) rowObj.getLong("TECHNICIANID");
				}
			}
		}

		return null;
	}

	/**
	 * Decides from the old and new user beans whether the user lost a login, SDAdmin or an e-mail
	 * address. It then reassigns the user's keys, prunes the expiry notification list, or both.
	 * Only the first matching branch runs.
	 */
	public void handleUserUpdateForIntegrationKey(Long userID, JSONObject oldBeanObj, JSONObject newBeanObj,
			String entityName) throws Exception {

		logger.log(Level.INFO, "Inside of handleUserUpdateForIntegrationKey Method ::: userID : {0}",
				new Object[] { userID });

		if (MDHThreadLocal.isESMDirectory()) {

			logger.log(Level.INFO, "This method is called from ESM Directory...!");

			// A login counts as removed when the old bean had a non-null login_name and the new
			// bean omits it, or when the new bean sets it to null. Example: old {login_name: "a"}
			// with new {} matches, while new {login_name: "b"} does not.
			if ((oldBeanObj.has("login_name") && !oldBeanObj.isNull("login_name") && !newBeanObj.has("login_name"))
					|| (newBeanObj.has("login_name") && newBeanObj.isNull("login_name"))) {
				/*
				 * To handle user update for the below cases, 1. Login removed
				 */

				Map<Long, String> portals = MDHSettings.getInstance().getAvailablePortals(userID);

				if (portals.size() > 0) {

					Long oldHelpdeskID = MDHThreadLocal.getHelpdesk();

					try {

						for (Long portalID : portals.keySet()) {

							MDHThreadLocal.setHelpdeskId(portalID);
							changeIntegrationKeyOwnership(userID);
							updateNotificationTechincian(userID);
						}

					} catch (Exception e) {
						e.printStackTrace();
						throw e;
					} finally {

						// Unlike the delete handler, this block puts the saved helpdesk back only
						// when it was non-null.
						if (oldHelpdeskID != null) {

							MDHThreadLocal.setHelpdeskId(oldHelpdeskID);
						}
					}
				}
			} else if ((oldBeanObj.has("email_id") && !oldBeanObj.isNull("email_id") && !newBeanObj.has("email_id"))
					|| (newBeanObj.has("email_id") && newBeanObj.isNull("email_id"))) {

				// E-mail removal uses the same two tests on email_id. Keys keep their owner, and
				// only the notification list is pruned, portal by portal.
				Map<Long, String> portals = MDHSettings.getInstance().getAvailablePortals(userID);

				if (portals.size() > 0) {

					Long oldHelpdeskID = MDHThreadLocal.getHelpdesk();

					try {

						for (Long portalID : portals.keySet()) {

							MDHThreadLocal.setHelpdeskId(portalID);
							updateNotificationTechincian(userID);
						}

					} catch (Exception e) {
						e.printStackTrace();
						throw e;
					} finally {
						if (oldHelpdeskID != null) {
							MDHThreadLocal.setHelpdeskId(oldHelpdeskID);
						}
					}
				}
			}
		} else if (!(ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin", userID))
				&& oldBeanObj.has("login_name") && !oldBeanObj.isNull("login_name")) { /*
																					 * To handle user update for the
																					 * below cases, 1. Login removed 2.
																					 * SDAdmin removed
																					 */

			if (!newBeanObj.has("login_name") || (newBeanObj.has("login_name") && newBeanObj.isNull("login_name"))) {

				logger.log(Level.INFO, "Login removed for the userID : {0} ", new Object[] { userID });

				// Reached only for a user who does not currently hold SDAdmin and previously had a
				// non-null login. Losing the login moves their keys.
				changeIntegrationKeyOwnership(userID);
				updateNotificationTechincian(userID);
			} else if (oldBeanObj.has("associated_roles")) {

				// Otherwise the old role list is scanned for SDAdmin: by id against
				// getRoleId("SDAdmin"), or by name when an entry has no id. The first hit
				// reassigns the keys and ends the scan. Because the user no longer holds SDAdmin,
				// a hit means the role was removed.
				JSONArray rolesArray = oldBeanObj.getJSONArray("associated_roles");

				JSONObject roleObj = null;

				Long roleId = null;

				String roleName = null;

				Long sdAdminRoleID = getRoleId("SDAdmin");

				for (int i = 0; i < rolesArray.length(); i++) {

					roleObj = (JSONObject) rolesArray.getJSONObject(i);

					if (roleObj.has("id")) {

						roleId = (Long) roleObj.getLong("id");

						if (roleId != null && roleId.equals(sdAdminRoleID)) {

							logger.log(Level.INFO, "SDAdmin removed for the userID : {0}", new Object[] { userID });

							changeIntegrationKeyOwnership(userID);
							updateNotificationTechincian(userID);

							break;
						}
					} else if (roleObj.has("name")) {

						roleName = (String) roleObj.getString("name");

						if (roleName != null && "SDAdmin".equals(roleName)) {

							logger.log(Level.INFO, "SDAdmin removed for the userID : {0}", new Object[] { userID });

							changeIntegrationKeyOwnership(userID);
							updateNotificationTechincian(userID);

							break;
						}
					}
				}
			}
		} else if (ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin", userID)
				&& oldBeanObj == null && newBeanObj == null && "change_as_user".equals(entityName)) { /*
																									 * To get logged
																									 * login userID
																									 * when SwitchUser
																									 * action performed
																									 */

			changeIntegrationKeyOwnership(userID);
			// Switch-user case: runs for a user who currently holds SDAdmin, when both beans are
			// null and entityName is change_as_user.
			updateNotificationTechincian(userID);
		} else if ((oldBeanObj.has("email_id") && !oldBeanObj.isNull("email_id") && !newBeanObj.has("email_id"))
				|| (newBeanObj.has("email_id") && newBeanObj.isNull("email_id"))) {
			/*
			 * To handle user update for the below cases, 1. Email ID removed
			 */

			logger.log(Level.INFO, "Email ID removed for the userID : {0} ", new Object[] { userID });

			// E-mail removed without a login or SDAdmin change: only the expiry notification list
			// is pruned.
			updateNotificationTechincian(userID);
		}
	}

	/**
	 * Returns the STATUS string of the cached definition row, or null when the key is not in the
	 * cache.
	 */
	public String getIntegrationKeyStatus(Long integrationKeyID) throws Exception {

		DataObject dObject = this.getIntegrationKeyCacheDO();

		if (dObject.containsTable("IntegrationKeyDefinition")) {

			Row rowObj = dObject.getRow("IntegrationKeyDefinition",
					new Criteria(Column.getColumn("IntegrationKeyDefinition", "ID"), integrationKeyID, 0));

			if (rowObj != null) {

				return rowObj.getString("STATUS");
			}
		}

		return null;
	}

	/**
	 * Sets STATUS to "inactive" directly in the database.
	 */
	public void markAsInActive(Long integrationKeyID) throws Exception {

		this.updateIntegrationKeyStatus(integrationKeyID, "inactive");
	}

	/**
	 * Sets STATUS to "deleted" directly in the database.
	 */
	public void markAsDeleted(Long integrationKeyID) throws Exception {

		this.updateIntegrationKeyStatus(integrationKeyID, "deleted");
	}

	/**
	 * Writes STATUS to the IntegrationKeyDefinition row whose ID matches.
	 */
	private void updateIntegrationKeyStatus(Long integrationKeyID, String status) throws Exception {

		UpdateQuery uQuery = new UpdateQueryImpl("IntegrationKeyDefinition");

		uQuery.setCriteria(new Criteria(Column.getColumn("IntegrationKeyDefinition", "ID"), integrationKeyID, 0));

		uQuery.setUpdateColumn("STATUS", status);

		ResourcesUtil.getInstance().update(uQuery);
	}

	/**
	 * Looks up a role ID by exact name in the role cache from MDHUsers. Returns null when the
	 * cache or the role is missing.
	 */
	public Long getRoleId(String roleName) throws Exception {

		DataObject dObject = MDHUsers.getInstance().getRoleDOFromCache();

		if (dObject != null && dObject.containsTable("AaaRole")) {

			Row rowObj = dObject.getRow("AaaRole", new Criteria(Column.getColumn("AaaRole", "NAME"), roleName, 0));

			if (rowObj != null) {

				return (Long) rowObj.getLong("ROLE_ID");
			}
		}

		return null;
	}

	/**
	 * The reverse of getRoleId, mapping ID to name, with the same null results.
	 */
	private String getRoleName(Long roleID) throws Exception {

		DataObject dObject = MDHUsers.getInstance().getRoleDOFromCache();

		if (dObject != null && dObject.containsTable("AaaRole")) {

			Row rowObj = dObject.getRow("AaaRole",
					new Criteria(Column.getColumn("AaaRole", "ROLE_ID"), roleID, 0));

			if (rowObj != null) {

				return rowObj.getString("NAME");
			}
		}

		return null;
	}

	/**
	 * Returns the AaaLogin rows for userID, taken from a cached DataObject that holds the logins
	 * of every key owner. Returns null for a null userID.
	 */
	private DataObject getLoginDOForIntegrationKeyOwner(Long userID) throws Exception {

		DataObject cachedDO = null;

		if (userID != null) {

			java.util.List<String> tableNames = new ArrayList<>();

			tableNames.add("IntegrationKeyDefinition");
			tableNames.add("AaaLogin");

			cachedDO = (DataObject) CacheManager.getCacheRepository().getFromCache(INTEGRATION_KEY_OWNER_LOGIN_DO,
					tableNames, true);

			if (cachedDO == null) {

				// The subquery selects every TECHNICIANID in IntegrationKeyDefinition, so one load
				// covers all key owners. The result is registered against both tables.
				SelectQuery subQuery = new SelectQueryImpl(Table.getTable("IntegrationKeyDefinition"));

				subQuery.addSelectColumn(Column.getColumn("IntegrationKeyDefinition", "TECHNICIANID"));

				DerivedColumn derivedColumn = new DerivedColumn("TECHNICIANID", subQuery);

				cachedDO = ResourcesUtil.getInstance().get("AaaLogin", new Criteria(
						Column.getColumn("AaaLogin", "USER_ID"), derivedColumn, 8));

				CacheManager.getCacheRepository().addToCache(INTEGRATION_KEY_OWNER_LOGIN_DO, cachedDO, tableNames);
			}

			// The shared cached DataObject is narrowed to this user's rows. A user with no login
			// gets a DataObject without AaaLogin, which getIntegrationKeyInfo treats as no match.
			if (cachedDO.containsTable("AaaLogin")) {

				cachedDO = cachedDO.getDataObject("AaaLogin",
						new Criteria(Column.getColumn("AaaLogin", "USER_ID"), userID, 0));
			}
		}

		return cachedDO;
	}

	/**
	 * True when the key resolves and its role list, implied roles included, contains role exactly.
	 * Resolving the key also sets the thread-local key and helpdesk.
	 */
	public boolean isIntegrationKeyHasRole(String integrationKey, String role) throws Exception {

		DataObject keyDO = IntegrationKeyUtil.getInstance().getIntegrationKeyInfo(integrationKey);

		if (keyDO != null && keyDO.containsTable("IntegrationKeyDefinition")) {

			Long integrationId = (Long) keyDO.getFirstValue("IntegrationKeyDefinition", "ID");

			List<String> associatedRoles = IntegrationKeyUtil.getInstance().getIntegrationKeyRoles(integrationId);

			if (associatedRoles.contains(role)) {

				return true;
			}
		}
		return false;
	}

	/**
	 * Returns a minimal id-and-name object for API responses, or null when the ID is null or not
	 * in the cache.
	 */
	public JSONObject getTrimmedIntegrationkeyForAPI(Long integrationkeyID) throws Exception {

		JSONObject obj = null;

		if (integrationkeyID != null) {

			DataObject dObject = this.getIntegrationKeyCacheDO();

			if (dObject.containsTable("IntegrationKeyDefinition")) {

				Row rowObj = dObject.getRow("IntegrationKeyDefinition",
						new Criteria(Column.getColumn("IntegrationKeyDefinition", "ID"), integrationkeyID, 0));

				if (rowObj != null) {

					obj = new JSONObject();

					obj.put("id", integrationkeyID);
					obj.put("name", rowObj.getString("NAME"));
				}
			}
		}

		return obj;
	}

	/**
	 * Returns the technician IDs on the expiry notification list, cached as a plain list against
	 * the NotifyIntegrationKeyExpiryTo table.
	 */
	public List<Long> getIntegrationExpiryNotifyTechinicians() throws Exception {

		List<String> tableList = new ArrayList<>(Arrays.asList(new String[] { "NotifyIntegrationKeyExpiryTo" }));

		List<Long> techIDs = (ArrayList<Long>) CacheManager.getCacheRepository().getFromCache(NOTIFY_TECH_CACHE,
				tableList, true);

		if (techIDs == null) {

			techIDs = new ArrayList<>();

			// A null criteria reads every row of the table.
			DataObject dObject = DataAccessUtil.getInstance().get("NotifyIntegrationKeyExpiryTo", (Criteria) null);

			if (dObject.containsTable("NotifyIntegrationKeyExpiryTo")) {

				Row rowObj = null;

				Iterator<?> it = dObject.getRows("NotifyIntegrationKeyExpiryTo");

				while (it.hasNext()) {

					rowObj = (Row) it.next();

					techIDs.add((Long) rowObj.getLong("TECHNICIANID"));
				}
			}

			CacheManager.getCacheRepository().addToCache(NOTIFY_TECH_CACHE, techIDs, tableList);
		}

		return techIDs;
	}

	/**
	 * Removes userID from the expiry notification list. If it was the only entry, owner
	 * notification is turned on so expiry mail still has a recipient. Example: list [5] with
	 * userID 5 deletes the row and sets the flag to true, while list [5, 6] only deletes the row.
	 */
	private void updateNotificationTechincian(Long userID) throws Exception {

		java.util.List<Long> techIDs = this.getIntegrationExpiryNotifyTechinicians();

		if (techIDs.contains(userID)) {

			ResourcesUtil.getInstance().delete(
					new Criteria(Column.getColumn("NotifyIntegrationKeyExpiryTo", "TECHNICIANID"), userID, 0));

			// The size comes from the list read before the delete, so 1 here means the list is now
			// empty.
			if (techIDs.size() == 1) {

				boolean isNotifyToOwner = Boolean.valueOf(
						GlobalConfigUtil.getInstance().getGlobalConfigValue(IS_SEND_EXPIRY_NOTIFICATION_TO_OWNER,INTEGRATION_KEY));

				if (!isNotifyToOwner) { // IT will send notifications to owner alone.

					GlobalConfigUtil.getInstance().updateGlobalConfigValue(IS_SEND_EXPIRY_NOTIFICATION_TO_OWNER,
							INTEGRATION_KEY, Boolean.TRUE.toString()); // NO I18N
				}
			}
		}
	}
}
