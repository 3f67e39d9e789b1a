/*
 * Handles notes on module records for the API: it loads note rows with their attachments, extracts
 * mention markup from note HTML, and sends mention notifications by email and as in-app technician
 * notifications. getInstance returns a module-specific subclass loaded by reflection, or this base
 * class, whose hooks return null or false. parseAndSetMentionsInTransientObject runs first: it
 * strips mention text, collects mentioned user ids and email addresses, and stores them in the
 * NotesTransientObject kept on the APIRequest. sendMentionNotifications later reloads the saved
 * note and rewrites its mention spans as readable text. It then either queues a mail job or, when
 * the scheduler is not running, sends the mail and the in-app notification directly.
 */
package com.calvodex.sdpod.v3api.utils;

import com.adventnet.db.persistence.metadata.ForeignKeyDefinition;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.iam.xss.IAMEncoder;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.QueryConstructor;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.ServiceDeskException;
import com.adventnet.servicedesk.common.StringUtil;
import com.adventnet.servicedesk.notification.util.NotificationFactory;
import com.adventnet.servicedesk.notification.util.NotificationStringParser;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.jobscheduler.JobExecutorEnum;
import com.calvodex.jobscheduler.JobInput;
import com.calvodex.jobscheduler.JobInputObjectStore;
import com.calvodex.jobscheduler.JobQueue;
import com.calvodex.jobscheduler.JobScheduler;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.NotesBean;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.listener.EntityEvent;
import com.calvodex.sdpod.v3api.notification.NotificationTransientObject;
import com.calvodex.sdpod.v3api.notification.NotificationV3APIUtil;
import com.calvodex.sdpod.v3api.workflow.WorkFlowInternalBridge;
import com.calvodex.servicedesk.notification.util.NotificationOperationHandler;
import com.calvodex.servicedesk.notification.util.TechnicianSpaceUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;

import org.json.JSONArray;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.nodes.Node;
import org.jsoup.nodes.TextNode;
import org.jsoup.select.Elements;

public class NotesAPIUtil {
	/**
	 * Holds whichever instance getInstance returned last; every call overwrites it, and all
	 * callers in the JVM share it.
	 */
	private static NotesAPIUtil notesUtil = null;
	private static Logger logger = Logger.getLogger(NotesAPIUtil.class.getName());
	/**
	 * Matching is exact and case-sensitive, so "Request", null or any unknown module yields a new
	 * base instance on each call. For the four known modules the named class is loaded and its
	 * static no-argument getInstance is invoked reflectively. The result is cast to this type, and
	 * a missing class or method surfaces as the thrown Exception.
	 */
	public static NotesAPIUtil getInstance(String module) throws Exception{
		if(module != null && module.equals("request")) { // NO I18N
			notesUtil = (NotesAPIUtil) Class.forName("com.calvodex.sdpod.v3api.utils.workorder.RequestNotesAPIUtil").getMethod("getInstance").invoke(null);
		} else if(module != null && module.equals("release")) { // NO I18N
			notesUtil = (NotesAPIUtil) Class.forName("com.calvodex.servicedesk.release.utils.ReleaseNotesAPIUtil").getMethod("getInstance").invoke(null);
		} else if(module != null && module.equals("problem")) { // NO I18N
			notesUtil = (NotesAPIUtil) Class.forName("com.calvodex.sdpod.v3api.utils.problem.ProblemNotesAPIUtil").getMethod("getInstance").invoke(null);
		} else if ("change".equals(module)) { // NO I18N
			notesUtil = (NotesAPIUtil) Class.forName("com.calvodex.sdpod.v3api.utils.change.ChangeNotesAPIUtil").getMethod("getInstance").invoke(null);
		} else {
			notesUtil = new NotesAPIUtil();
		}
		return notesUtil;
	}
	/**
	 * Protected so that instances come from getInstance or from subclasses.
	 */
	protected NotesAPIUtil() {

	}
	/**
	 * Loads every note whose identifier column matches one of the given ids, with attachment
	 * columns joined in when they sit in another table.
	 */
	public static DataObject getNotesDO(Long[] notesId, Entity entity) throws Exception{
		SelectQuery query = getNotesSelectQuery(entity);
		// 8 is the IN comparator
		Criteria criteria = new Criteria(Column.getColumn(entity.getIdentifierField().getTableName(), entity.getIdentifierField().getColumnName()), notesId, 8);
		query.setCriteria(criteria);
		return DataAccessUtil.getInstance().get(query);
	}

	/**
	 * The base version ignores parentEntityId and loads the single note through getNotesDO.
	 */
	public DataObject getNotesDOForNotification(final Long noteId, final Long parentEntityId, final Entity entity) throws Exception {
		return getNotesDO(new Long[] { noteId }, entity);
	}

	/**
	 * Starts from the table that holds the entity's identifier and selects all of its columns. The
	 * entity must have a field named "attachments". Only when that field lives in a different
	 * table is a join added, using the foreign key that QueryConstructor finds between the two
	 * tables, and the attachment columns are selected as well.
	 */
	private static SelectQuery getNotesSelectQuery(Entity entity) throws Exception {
		String baseTable = entity.getIdentifierField().getTableName();
		SelectQuery sq = new SelectQueryImpl(Table.getTable(baseTable));
		sq.addSelectColumn(Column.getColumn(baseTable, "*"));

		Field attachmentField = EntityFields.getFieldByName(entity, "attachments");
		String attachmentTable = attachmentField.getTableName();
		if (!baseTable.equals(attachmentTable)) {
			ForeignKeyDefinition fkDefn = QueryConstructor.getSuitableFK(baseTable, attachmentTable);
			QueryConstructor.addJoin(sq, attachmentTable, fkDefn, true);
			sq.addSelectColumn(Column.getColumn(attachmentTable, "*"));
		}

		return sq;
	}

	/**
	 * To get the Notes Transient Object
	 *
	 * @param apiRequest pass the APIRequest Object
	 * @return the Notes Transient Object
	 */
	public static NotesTransientObject getNotesTransientObjFromAPIRequest(APIRequest apiRequest) {
		NotesTransientObject notesTransientObj = null;
		// A null request yields null rather than a new object.
		if (apiRequest != null) {
			notesTransientObj = (NotesTransientObject) apiRequest.getTransientValue("NOTES_TRANSIENT_OBJECT");
			// Created lazily and stored on the request under a fixed key, so every later call for
			// the same request gets the same object and sees the mentions collected earlier.
			if (notesTransientObj == null) {
				notesTransientObj = new NotesTransientObject();
				apiRequest.setTransientValue("NOTES_TRANSIENT_OBJECT", notesTransientObj);
			}
		}
		return notesTransientObj;
	}

	/**
	 * To get the Notes Transient Object
	 *
	 * @param event pass the EntityEvent Object
	 * @return the Notes Transient Object
	 */
	public static NotesTransientObject getNotesTransientObjFromEntityEvent(EntityEvent event) {
		return event != null ? getNotesTransientObjFromAPIRequest(event.request) : null;
	}

	/**
	 * Order matters here. parseMentionsAndRemoveValue first fills mentionsMap by type and empties
	 * the text of the mention spans. validateMentions may then rewrite the note before it is
	 * stored back on the bean. For example, two spans with mention="5" give user → ["5"] once.
	 * Each user id must be numeric, or Long.parseLong throws NumberFormatException.
	 */
	public void parseAndSetMentionsInTransientObject(NotesBean bean, NotesTransientObject transObj, Map<String, List<String>> mentionsMap, final String parentModule) throws Exception {

		String note = bean.getDescription();
		note = parseMentionsAndRemoveValue(note, mentionsMap);
		String updatedNote = validateMentions(bean, mentionsMap, transObj, note);
		bean.setDescription(updatedNote);
		if (mentionsMap.containsKey("user") && mentionsMap.get("user") != null && mentionsMap.get("user").size() > 0) {
			// The cast requires an ArrayList, which holds when parseMentionsAndRemoveValue created
			// the list for this key.
			ArrayList<String> userList = (ArrayList) mentionsMap.get("user");

			for (int i = 0; i < userList.size(); i++) {
				if (userList.get(i) != null) {
					Long userId = Long.parseLong(userList.get(i));
					// This returns null in the base class, so no user is added to the mention list
					// there. Email addresses below are still collected for every user.
					String notificationType = getNotificationPreferenceTemplate(); // NO I18N
					if (notificationType != null) {
						boolean isNotificationPreferencesEnabled = TechnicianSpaceUtil.getInstance().isNotificationPreferenceEnabled(parentModule, "bell", userId, notificationType, null);
						if(isNotificationPreferencesEnabled) {
							transObj.addMention(userId);
						}
					}
					String toAddress = NotificationFactory.getInstance().getNotifyToAddress(userId,"E-Mail");

					if (toAddress != null) {
						transObj.addToMentionsMailAddresses(toAddress);
					}
				}
			}
		}
	}

	/**
	 * Hook that returns the note unchanged; callers rely on its return value becoming the bean's
	 * description.
	 */
	public String validateMentions(NotesBean bean, Map<String, List<String>> mentionsMap, NotesTransientObject transObj, String note) throws Exception {

		return note;
	}

	public void sendMentionNotifications(NotesBean bean, NotesTransientObject transObj, String parentEntity, Long parentEntityId, Entity entity) throws Exception {
		JobInputObjectStore objectStore = new JobInputObjectStore();
		// Nothing is sent unless the parent, its id, the bean, the transient object and its
		// collected mail addresses are all present.
		if (parentEntity != null && parentEntityId != null && bean != null && transObj != null && transObj.getMentionsMailAddresses() != null) {
			if (entity == null) {
				// Defaulting to Notes as base table for which mentions are added
				entity = Entity.getByName("note");
			}
			String baseTable = entity.getIdentifierField().getTableName();
			DataObject notesDO = getNotesDOForNotification(bean.getId(), parentEntityId, entity);
			// The description in the loaded row is replaced in memory with readable mention text
			// before the DataObject is handed to the job or the direct send.
			if (!notesDO.isEmpty() && notesDO.containsTable(baseTable)) {
				Row noteRow = notesDO.getFirstRow(baseTable);
				Field descriptionField = EntityFields.getFieldByName(entity, "description");
				String noteDesc = (String) noteRow.get(descriptionField.getColumnName());
				noteDesc = parseAndValidateUserMentions(noteDesc);
				noteRow.set(descriptionField.getColumnName(), noteDesc);
				notesDO.updateRow(noteRow);
			}
			objectStore.addObject("NotesDO", notesDO); // NO I18N
			JSONObject jobInputJSON = new JSONObject();
			jobInputJSON.put("ENTITY_NAME", "NOTES"); // NO I18N
			jobInputJSON.put("ENTITY_ID", bean.getId()); // NO I18N
			jobInputJSON.put("PARENT_ENTITY", parentEntity); // NO I18N
			jobInputJSON.put("PARENT_ENTITY_ID", parentEntityId); // NO I18N
			jobInputJSON.put("MENTION_EMAILS", transObj.getMentionsMailAddresses()); // NO I18N
			JSONArray userArray = new JSONArray();
			String notificationType = getNotificationPreferenceTemplate();
			// The bell preference is checked again here for each collected mention, and only users
			// who pass go into MENTION_USERS.
			for (int i = 0; i < transObj.getMentions().size(); i++) {
				Long userID = (Long) transObj.getMentions().get(i);
				boolean isNotificationPreferencesEnabled = TechnicianSpaceUtil.getInstance().isNotificationPreferenceEnabled(parentEntity, "bell", userID, notificationType, null);
				if(isNotificationPreferencesEnabled) {
					userArray.put(userID);
				}
			}
			jobInputJSON.put("MENTION_USERS", userArray); // NO I18N
			jobInputJSON.put("MENTION_EXTRA_PARAM", transObj.getExtraParamsForMentions()); // NO I18N
			String template = getEmailNotificationTemplate();
			jobInputJSON.put("NOTIFY_TEMPLATE", template); // NO I18N
			jobInputJSON.put("BASE_TABLE", baseTable); // NO I18N
			jobInputJSON.put("NOTE_ENTITY", entity.getName());
			JobInput jobInput = new JobInput(jobInputJSON);
			// With the scheduler running, the note DataObject and the JSON input go to a one-time
			// mail job. Otherwise the mail is sent on this thread, followed by the in-app
			// notification. In the base class both the notify type and the module name are null.
			if (JobScheduler.isJobSchedulerRunning()) {
				JobQueue.addOneTimeJobToQueue(jobInput, objectStore, JobExecutorEnum.COMMON_MAIL_NOTIFICATION_JOB);
			} else {
				sendImmediateMentionNotification(template, transObj.getMentionsMailAddresses(), "E-Mail", notesDO, transObj.getExtraParamsForMentions(), parentEntity, parentEntityId, baseTable, entity); // NO I18N
				String notifyType = getNotifyTypeForDynamicNotification(parentEntity);
				String module = getModuleNameForDynamicNotification(parentEntity);
				// Stays null when the note row is missing or its description is empty, so the
				// in-app notification then carries no note text.
				JSONObject noteInfo = null;
				if (!notesDO.isEmpty() && notesDO.containsTable(baseTable)) {
					Row noteRow = notesDO.getFirstRow(baseTable);
					Field descriptionField = EntityFields.getFieldByName(entity, "description");
					String noteContent = (String) noteRow.get(descriptionField.getColumnName());
					if (noteContent != null && !noteContent.isEmpty()) {
						noteInfo = new JSONObject();
						noteInfo.put("note", noteContent); // NO I18N
					}
				}
				sendTechSpaceNotification(notifyType, module, parentEntityId, transObj.getMentions(), noteInfo);
			}
		}
	}

	/**
	 * The author is last_updated_by, or added_by when that is null. The time is last_updated_time,
	 * or added_time when that is null, formatted with the pattern "MMM d, yyyy hh:mm a". If the
	 * DataObject has no note row, all three values stay empty strings and the placeholders are
	 * replaced with nothing. Both title and description are returned under the keys notify_title
	 * and notify_description.
	 */
	public HashMap<String, String> replaceNotificationPlaceHoldersForMentions(DataObject notesDO, String title, String description, String baseTable, Long parentEntityId, Entity entity) throws Exception {
		String noteMadeBy = "";
		String noteTime = "";
		String noteDesc = "";

		if (!notesDO.isEmpty() && notesDO.containsTable(baseTable)) {
			Field descriptionField = EntityFields.getFieldByName(entity, "description");
			Field updatedByField = EntityFields.getFieldByName(entity, "last_updated_by");
			Field updatedTimeField = EntityFields.getFieldByName(entity, "last_updated_time");
			noteDesc = (String) notesDO.getFirstValue(baseTable, descriptionField.getColumnName());
			Long updatedTime = (Long) notesDO.getFirstValue(baseTable, updatedTimeField.getColumnName());
			if (updatedTime == null) {
				Field addedTimeField = EntityFields.getFieldByName(entity, "added_time");
				updatedTime = (Long) notesDO.getFirstValue(baseTable, addedTimeField.getColumnName());
			}
			ServiceDeskUtil.getInstance();
			noteTime = ServiceDeskUtil.getTimeAsString(new Long(1L), updatedTime, "MMM d, yyyy hh:mm a");
			Long updatedBy = (Long) notesDO.getFirstValue(baseTable, updatedByField.getColumnName());
			if (updatedBy == null) {
				Field addedByField = EntityFields.getFieldByName(entity, "added_by");
				updatedBy = (Long) notesDO.getFirstValue(baseTable, addedByField.getColumnName());
			}
			noteMadeBy = ServiceDeskUtil.getInstance().getUserName(updatedBy);
		}
		// When notifications are HTML, the author and time are HTML-encoded so that characters
		// such as < or & in a name do not alter the markup. The title is never encoded.
		if (ServiceDeskUtil.getInstance().isHtmlEnabledForNotification()) {
			description = description.replaceAll("\\$NoteMadeBy", IAMEncoder.encodeHTML(noteMadeBy));
			description = description.replaceAll("\\$NoteTime", IAMEncoder.encodeHTML(noteTime));
		} else {
			description = description.replaceAll("\\$NoteMadeBy", noteMadeBy);
			description = description.replaceAll("\\$NoteTime", noteTime);
		}
		ServiceDeskUtil.getInstance();
		if (ServiceDeskUtil.isMSPLicense()) {
			noteDesc = Matcher.quoteReplacement(noteDesc);
		}
		// String.replace substitutes the note text literally, without regex handling.
		description = description.replace("$NoteDesc", noteDesc);

		title = title.replace("$NoteMadeBy", noteMadeBy);
		title = title.replace("$NoteTime", noteTime);
		title = title.replace("$NoteDesc", noteDesc);
		HashMap<String, String> notificationDetails = new HashMap<String, String>();
		notificationDetails.put("notify_title", title);
		notificationDetails.put("notify_description", description);
		return notificationDetails;
	}

	/**
	 * Returning false keeps the base class on the NotificationStringParser and direct-mail path in
	 * sendImmediateMentionNotification.
	 */
	public Boolean canSendNotificationUsingAPI() {
		return false;
	}

	/**
	 * The base version returns the title and description unchanged under the same keys used by
	 * replaceNotificationPlaceHoldersForMentions.
	 */
	public HashMap<String, String> replaceParentEntityDetails(Long parentEntityId, String title, String description) throws Exception {
		HashMap<String, String> notificationDetails = new HashMap<String, String>();
		notificationDetails.put("notify_title", title);
		notificationDetails.put("notify_description", description);
		return notificationDetails;
	}

	/**
	 * Returns null when the template has no content, when the mode is not "E-Mail", when the API
	 * path is taken, or when no message id comes back. Only a successful direct mail returns the
	 * id of the stored notification record. Addresses are comma-separated and are deduplicated
	 * first.
	 */
	public Long sendImmediateMentionNotification(String template, String toAddress, String notificationMode, DataObject notesDO, JSONObject extraParams, String parentEntity, Long parentEntityId, String baseTable, Entity entity) throws Exception {
		DataObject notifContentDO = NotificationFactory.getInstance().getNotificationDetails(template);
		if (notifContentDO != null) {
			String title = (String) notifContentDO.getFirstValue("NotificationContent", "SUBJECT");
			String desc = (String) notifContentDO.getFirstValue("NotificationContent", "CONTENT");
			String notifType = (String) notifContentDO.getFirstValue("NotificationContent", "NOTIFICATIONTYPE");
			toAddress = StringUtil.getInstance().removeDuplicateString(toAddress, ",");
			if (canSendNotificationUsingAPI()) {
				HashMap<String, String> parentVariableReplacement = replaceParentEntityDetails(parentEntityId, title, desc);
				title = parentVariableReplacement.get("notify_title");
				desc = parentVariableReplacement.get("notify_description");
			} else {
				title = NotificationStringParser.getInstance().getNotificationString(notesDO, title);
				desc = NotificationStringParser.getInstance().getNotificationString(notesDO, desc);
			}
			if (notificationMode.equals("E-Mail")) {
				String contentType = null;
				// Note-specific placeholders ($NoteMadeBy, $NoteTime, $NoteDesc) are filled after
				// the general template variables.
				HashMap<String, String> notificationDetails = replaceNotificationPlaceHoldersForMentions(notesDO, title, desc, baseTable, parentEntityId, entity);
				title = notificationDetails.get("notify_title");
				desc = notificationDetails.get("notify_description");
				if (ServiceDeskUtil.getInstance().isHtmlEnabledForNotification()) {
					contentType = "text/html";
				}
				String notificationType = null;
				// optString returns an empty string for a missing key. A blank type therefore
				// falls back to "REQTECH" and makes the record non-public, while any explicit type
				// keeps isPublic true.
				notificationType = extraParams.optString("notificationType");
				Boolean isPublic = true;
				if (notificationType == null || notificationType.trim().equals("")) {
					notificationType = "REQTECH"; // Mentions notification will always will be sent to Requester and Technician of the module
					isPublic = false;
				}
				// The system user is recorded as both sender and recipient of the stored
				// notification row.
				Long systemUser = ServiceDeskUtil.getInstance().getSystemUser();
				if (canSendNotificationUsingAPI()) {
					HashMap transientMap = new HashMap();
					com.calvodex.sdpod.v3api.notification.NotificationTransientObject notifyTrans = new com.calvodex.sdpod.v3api.notification.NotificationTransientObject();
					notifyTrans.setOriginalNotificationType(notifType);
					notifyTrans.setModule(parentEntity);
					transientMap.put("notification_transient_object", notifyTrans);
					transientMap.put("module", parentEntity);
					
					NotificationV3APIUtil.getInstance(parentEntity).sendSystemNotificationsUsingAPI(title, desc, parentEntity, isPublic, parentEntityId, NotificationV3APIUtil.getInstance(parentEntity).getNotificationEntityBasedOnChild(entity.getName()), "system_notification", String.valueOf(toAddress), contentType, null, "E-Mail", null, null, transientMap); // NO I18N
				} else {
					String messageID = null;
					try {
						String entityName = entity.getName();
						boolean isTechnicianPreferenceCheckRequired = false;
						StringBuilder sb = new StringBuilder();
						// Only release notes get a per-recipient check. When that check is
						// required, each address is mapped to a user, and only addresses whose
						// email preference is enabled are kept. For example, "a,b" with b opted
						// out becomes "a", and an opt-out by every recipient leaves an empty
						// address string.
						if ("release_note".equalsIgnoreCase(entityName)) { // NO I18N
							isTechnicianPreferenceCheckRequired = TechnicianSpaceUtil.getInstance().isTechnicianCheckRequired("release", "Notify_Release_NoteAddition", "E-Mail");
							if (isTechnicianPreferenceCheckRequired) {
								String[] emailArray = toAddress.split(",");
								for (String email : emailArray) {
									Long receiversId = ServiceDeskUtil.getInstance().getUserIdForMail(email);
									boolean isMailNotificationPermitted = TechnicianSpaceUtil.getInstance().isNotificationPreferenceEnabled("release", "E-Mail", receiversId, "Notify_Release_NoteAddition", email);
									if (isMailNotificationPermitted) {
										if (sb.length() > 0) {
											sb.append(",");
										}
										sb.append(email);
									}
								}
							}
						}
						toAddress = isTechnicianPreferenceCheckRequired ? sb.toString() : toAddress;
						messageID = NotificationFactory.getInstance().sendMailNotification(toAddress, title, desc, null, contentType);
						logger.log(Level.INFO, "Notification sent " + notifType + " Message ID " + messageID);
					} catch (ServiceDeskException sde) {
						sde.printStackTrace();
						if (sde.getErrorCode() == 18013) {
							logger.log(Level.SEVERE, "Mail Sending for Mentions Failed");
						}
					}

					if (messageID != null) {
						Long notificationID = populateMentionNotificationInTable(systemUser, systemUser, title, desc, notificationType, messageID, toAddress, null, null, null, parentEntity, isPublic);
						return notificationID;
					}
				}
			}

		}
		return null;
	}

	/**
	 * isPublic must be non-null because it is unboxed for the factory call.
	 */
	public Long populateMentionNotificationInTable(Long toUserId, Long fromUserId, String title, String description, String notificationType, String messageID, String toAddress, String ccAddress, String fileAttachments, String attachSize, String module, Boolean isPublic) throws Exception {
		return NotificationFactory.getInstance().populateNotificationTable(toUserId, fromUserId, title, description, notificationType, messageID, toAddress, null, null, null, module, isPublic.booleanValue());
	}

	/**
	 * Convenience overload that sends the notification with no extra information.
	 */
	public void sendTechSpaceNotification(String notifyType, String parentEntity, Long parentEntityId, ArrayList<Long> mentions) throws Exception {
		sendTechSpaceNotification(notifyType, parentEntity, parentEntityId, mentions, null);
	}

	/**
	 * Builds one DynamicNotifications row for the parent record. It then adds one unread
	 * UserNotifications row per mentioned user who passes the technician check, each linked
	 * through the parent row's DYNAMICNOTIFICATIONID value. With null mentions, or when no user
	 * passes, nothing is written and the cache is left alone.
	 */
	public void sendTechSpaceNotification(String notifyType, String parentEntity, Long parentEntityId, ArrayList<Long> mentions, JSONObject additional_information) throws Exception {
		DataObject notifDO = ResourcesUtil.getInstance().constructDataObject();
		if (mentions != null) {
			Row notifyRow = new Row("DynamicNotifications");
			notifyRow.set("MODULEID", parentEntityId);
			notifyRow.set("MODULE", parentEntity);
			notifyRow.set("NOTIFY_TIME", Long.valueOf(System.currentTimeMillis()));
			notifyRow.set("NOTIFY_TYPE", notifyType);
			notifyRow.set("OWNERID", ServiceDeskUtil.getInstance().getUserIdFromAPIContext());
			notifDO.addRow(notifyRow);
			for (int i = 0; i < mentions.size(); i++) {
				Long userId = mentions.get(i);
				if(ServiceDeskUtil.getInstance().isTechnicianCheck(userId)){
					Row users_notifyRow = new Row("UserNotifications");
					users_notifyRow.set("DYNAMICNOTIFICATIONID", notifyRow.get("DYNAMICNOTIFICATIONID"));
					users_notifyRow.set("USERID", mentions.get(i));
					users_notifyRow.set("ISREAD", Boolean.valueOf(false));
					notifDO.addRow(users_notifyRow);
				}
			}
		}
		// Only a batch with at least one user row is added. The user-notification cache is updated
		// from the rows the add returns, together with the extra information.
		if (notifDO.containsTable("UserNotifications")) {
			DataObject notifDos = ResourcesUtil.getInstance().add(notifDO);
			if(notifDos.containsTable("DynamicNotifications")){
				NotificationOperationHandler.getInstance().updateUserNotificationsCache(notifDos,additional_information);	
			}
		}

	}

	/**
	 * Base hook; returning null leaves the notify type of the in-app notification empty.
	 */
	public String getNotifyTypeForDynamicNotification(String parentEntity) {
		return null;
	}

	/**
	 * Base hook; returning null leaves the module of the in-app notification empty.
	 */
	public String getModuleNameForDynamicNotification(String parentEntity) {
		return null;
	}

	/**
	 * Base hook; a null template makes NotificationFactory look up null in
	 * sendImmediateMentionNotification.
	 */
	public String getEmailNotificationTemplate() {
		return null;
	}

	public String parseAndValidateUserMentions(String comment) throws Exception {
		Document commentDoc = Jsoup.parse(comment);
		Elements elements = commentDoc.select("span[mention]");
		for (Element element : elements) {
			String type = element.attr("mention-type");
			String val = null;
			if ("user".equals(type)) {
				val = element.attr("mention");
			} else if ("placeholder".equals(type) && (element.attr("ref-user") != null)) {
				val = element.attr("ref-user"); // NO I18N
			}
			if (val != null && !"null".equals(val) && !val.isEmpty()) {
				Long userId = Long.parseLong(val);
				String userName = ServiceDeskUtil.getInstance().getUserName(userId);
				if ("user".equals(type)) {
					if (userName == null) {
						logger.log(Level.INFO, "UserId : {0} no longer available in product.So will not be considered as valid mention");
					} else {
						if (WorkFlowInternalBridge.getInstance().isActiveUser(userId)) {
							element.text("@" + userName); // NO I18N
						} else {
							Node n = new TextNode("@" + userName); // NO I18N
							element.replaceWith(n);
						}

					}
				} else if ("placeholder".equals(type)) {
					// The placeholder's own id is in the mention attribute, while the user it
					// refers to came from ref-user above.
					String placeHolderId = element.attr("mention");
					if (placeHolderId  != null && !placeHolderId .equals("")) {
						String placeHolderName = getPlaceHolderName(Long.parseLong(placeHolderId), "DISPLAY_NAME");
						// The display name is localized with the bundle of the API user, or of the
						// system user when there is no API user.
						Long loggedInUser = ServiceDeskUtil.getInstance().getUserIdFromAPIContext();
						if (loggedInUser == null) {
							loggedInUser = ServiceDeskUtil.getInstance().getSystemUser();
						}
						if (placeHolderName!=null && !placeHolderName.equals("") && loggedInUser!=null) {
							SDResourceBundle bnd = new SDResourceBundle(loggedInUser);
							placeHolderName = bnd.getString(placeHolderName);
							// For example, a localized name "Technician" with an active referenced
							// user "admin" gives span text "@$Technician (admin)". An inactive
							// user gives plain text "@$Technician", and an unknown user gives span
							// text "@$Technician".
							if(userName!=null) {
								if (WorkFlowInternalBridge.getInstance().isActiveUser(userId)) {
									String txt = placeHolderName + " (" + userName + ")"; // NO I18N
									element.text("@$" + txt); // NO I18N
								}else {
									Node n = new TextNode("@$" + placeHolderName);
									element.replaceWith(n);
								}
							}else {
								element.text("@$" + placeHolderName);
							}
						}
					}
				}
			}
		}
		commentDoc = StringUtil.getInstance().getStringBasedOnJSOUPPrettyPrint(commentDoc, false); // pass boolean beautify value
		return commentDoc.body().html();
	}

	public String getPlaceHolderName(Long placeHolderId , String placeHolderColumn) throws Exception {
        return ServiceDeskUtil.getInstance().getPlaceHolderName(placeHolderId, placeHolderColumn);
	}
	
	/**
	 * Any span whose mention-type is not a valid type throws SDPAPIException 4001, including a
	 * span with no mention-type, whose attribute reads as an empty string. Values are collected
	 * per type in first-seen order without duplicates. Spans of both valid types keep their
	 * attributes but lose their text, so the display text sent by the client is discarded and
	 * rebuilt later from the ids.
	 */
	public String parseMentionsAndRemoveValue(String comment,Map<String, List<String>> returnMap) throws Exception {
		Document commentDoc = Jsoup.parse(comment);
		Elements elements = commentDoc.select("span[mention]");
		for (Element element : elements) {
			String type = element.attr("mention-type");
			if(!validMentionTypes().contains(type)) {
				throw new SDPAPIException(4001, "mention_type");
			}
			String val = element.attr("mention");
			if(returnMap.get(type)==null) {
				returnMap.put(type, new ArrayList<String>());
			}
			if(!returnMap.get(type).contains(val)) {
				returnMap.get(type).add(val);
			} 
			//Remove the mention-value in Description.
			if("user".equals(type) || "placeholder".equals(type)) {
				element.text("");
			}
		}
		commentDoc = StringUtil.getInstance().getStringBasedOnJSOUPPrettyPrint(commentDoc, false); // pass boolean beautify value
		return commentDoc.body().html();
	}
	
	/**
	 * Returns a new list on each call, so callers may change it without affecting later checks.
	 */
	public ArrayList<String> validMentionTypes() throws Exception{
		ArrayList<String> validMantionTypes = new ArrayList<>();
		validMantionTypes.add("user");
		validMantionTypes.add("placeholder");
		return validMantionTypes;
	}
	
	/**
	 * The limit comes from global configuration. A missing or empty value means no limit, and a
	 * non-numeric value throws NumberFormatException. With a limit of "5", six attachments raise
	 * error 10001 on the attachments field.
	 */
	public void notesAttachmentValidations(NotesBean noteBean, NotesTransientObject transObj) throws Exception {
		if(noteBean.has("attachments") && noteBean.optJSONArray("attachments") != null) {
			JSONArray attachments = noteBean.getAttachments();
			String paramValue = (String)ServiceDeskUtil.getInstance().getGlobalConfigParamValue("Notes_Attachment_Count", "MAX_ALLOWED_COUNT");
			if(paramValue != null && !"".equals(paramValue)) {
				Integer max_count = Integer.valueOf(paramValue);
        			if(attachments.length() > max_count.intValue()){
   		            throw new SDPAPIException("sdp.attachment.max.file.length", max_count, 10001, "attachments");
        		    }
			}
		}
		
	}
	
	public String removeInvalidMention(String mentionType, Long value, String notesDesc) throws Exception {
		String selector = "span[mention-type=\"" + mentionType + "\"][mention=\"" + value +"\"]";
		Document noteDoc = Jsoup.parse(notesDesc);
		Elements elements = noteDoc.select(selector);
		for (Element element : elements) {
			if ("user".equals(mentionType)) {
				String userName = ServiceDeskUtil.getInstance().getUserName(value);
				if (userName == null) {
					logger.log(Level.INFO, "UserId : {0} no longer available in product.So will not be considered as valid mention");
				} else {
					Node n = new TextNode("@" + userName); // NO I18N
					element.replaceWith(n);
				}
			} else if ("placeholder".equals(mentionType)) {
				String placeHolderName = getPlaceHolderName(value, "DISPLAY_NAME");
				Long loggedInUser = ServiceDeskUtil.getInstance().getUserIdFromAPIContext();
				if (loggedInUser == null) {
					loggedInUser = ServiceDeskUtil.getInstance().getSystemUser();
				}
				if (placeHolderName!=null && !placeHolderName.equals("") && loggedInUser!=null) {
					SDResourceBundle bnd = new SDResourceBundle(loggedInUser);
					placeHolderName = bnd.getString(placeHolderName);
					Node n = new TextNode("@$" + placeHolderName);
					element.replaceWith(n);
				}
			}
		}
		noteDoc = StringUtil.getInstance().getStringBasedOnJSOUPPrettyPrint(noteDoc, false);
		return noteDoc.body().html();
	}
	
    /**
     * Hook with no effect in the base class; the bean's attachments are left as they are.
     */
    public void transformAttachments(NotesBean notesBean) throws Exception {
		
	}
    
    /**
     * Base hook; null here skips every bell-preference check in
     * parseAndSetMentionsInTransientObject.
     */
    public String getNotificationPreferenceTemplate() {
		return null;
	}
	
}
