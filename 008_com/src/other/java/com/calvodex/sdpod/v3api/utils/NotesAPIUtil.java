/*
 * Turns mention markup in note HTML into lists of mentioned users and readable names, and sends
 * the resulting mention notifications. getInstance picks a module subclass by reflection for
 * "request", "release" or "problem", and otherwise returns this base class. In the base class the
 * hooks (validateMentions, getEmailNotificationTemplate and the dynamic-notification names) return
 * their input or null. The usual path starts with parseAndSetMentionsInTransientObject, which
 * strips mention text from the note and records user ids and mail addresses in the
 * NotesTransientObject held on the APIRequest. sendMentionNotifications then reloads the note,
 * renders mentions as names, and either queues a mail job or mails, records and posts technician
 * notifications at once.
 */
package com.calvodex.sdpod.v3api.utils;

import com.adventnet.db.persistence.metadata.ForeignKeyDefinition;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.QueryConstructor;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.ServiceDeskException;
import com.adventnet.servicedesk.common.StringUtil;
import com.adventnet.servicedesk.notification.util.NotificationFactory;
import com.adventnet.servicedesk.notification.util.NotificationStringParser;
import com.adventnet.servicedesk.setup.util.UserAdminUtil;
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
import com.calvodex.servicedesk.notification.util.NotificationOperationHandler;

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
	 * Shared by all callers and overwritten on every getInstance call, so it holds whichever
	 * instance was created last.
	 */
	private static NotesAPIUtil notesUtil = null;
	private static Logger logger =Logger.getLogger(NotesAPIUtil.class.getName());

	/**
	 * The module name is matched case-sensitively; null or any other name yields a fresh base
	 * instance. Subclasses are loaded by class name and their static no-argument getInstance is
	 * invoked, so any reflection failure propagates as Exception.
	 */
	public static NotesAPIUtil getInstance(String module) throws Exception {
        if(module != null && module.equals("request")){
            notesUtil = (NotesAPIUtil) Class.forName("com.calvodex.sdpod.v3api.utils.workorder.RequestNotesAPIUtil").getMethod("getInstance").invoke(null);
        }else if(module != null && module.equals("release")){
		    notesUtil = (NotesAPIUtil) Class.forName("com.calvodex.servicedesk.release.utils.ReleaseNotesAPIUtil").getMethod("getInstance").invoke(null);
		}else if(module != null && module.equals("problem")){
		    notesUtil = (NotesAPIUtil) Class.forName("com.calvodex.sdpod.v3api.utils.problem.ProblemNotesAPIUtil").getMethod("getInstance").invoke(null);
		}
		else {
            notesUtil = new NotesAPIUtil();
        }
		return notesUtil;
	}

	/**
	 * Protected so that instances come only from getInstance or from subclasses.
	 */
	protected NotesAPIUtil() {
	}

	/**
	 * Loads the note rows whose identifier column matches any of the given ids, plus their
	 * attachment rows when the attachments live in a separate table.
	 */
	public static DataObject getNotesDO(Long[] notesId, Entity entity) throws Exception{
		SelectQuery query = getNotesSelectQuery(entity);
		
		// 8 is the IN comparator
		Criteria criteria = new Criteria(Column.getColumn(entity.getIdentifierField().getTableName(), entity.getIdentifierField().getColumnName()), notesId, 8);
		query.setCriteria(criteria);
		return DataAccessUtil.getInstance().get(query);
	}

	/**
	 * Returns notes DataObject with specified notes id.<br>
	 * And also, extra parameters required for notification are queried.<br>
	 * Override this method to return dataobject with extra parameter.
	 * 
	 * @param noteId
	 * @param parentEntityId
	 * @param entity
	 *            Entity
	 * @throws Exception
	 */
	public DataObject getNotesDOForNotification(Long noteId, Long parentEntityId, Entity entity) throws Exception {
		// The base version ignores parentEntityId and loads just the note and its attachments.
		return getNotesDO(new Long[] { noteId }, entity);
	}
	
	/* Select Query based on entity */
	private static SelectQuery getNotesSelectQuery(Entity entity) throws Exception {
		// The entity's identifier table is the base table, and every one of its columns is
		// selected.
		String baseTable = entity.getIdentifierField().getTableName();
		SelectQuery sq = new SelectQueryImpl(Table.getTable(baseTable));

		sq.addSelectColumn(Column.getColumn(baseTable, "*")); // NO I18N

		// The entity must define an "attachments" field, because its table is read without a null
		// check.
		Field attachmentField = EntityFields.getFieldByName(entity, "attachments");
		String attachmentTable = attachmentField.getTableName();
		
		// When attachments share the note's table no join is needed; otherwise a join through the
		// foreign key found between the two tables is added, and all attachment columns are
		// selected.
		if(!baseTable.equals(attachmentTable)){
			ForeignKeyDefinition fkDefn = QueryConstructor.getSuitableFK(baseTable, attachmentTable);
			QueryConstructor.addJoin(sq, attachmentTable, fkDefn, true);
			sq.addSelectColumn(Column.getColumn(attachmentTable, "*")); // NO I18N
		}
		return sq;
	}

	/**
	 * Creates at most one NotesTransientObject per request and stores it under
	 * "NOTES_TRANSIENT_OBJECT", so later steps of the same request see the same mentions and
	 * addresses. A null request gives null.
	 */
	public static NotesTransientObject getNotesTransientObjFromAPIRequest(APIRequest apiRequest) {
		NotesTransientObject notesTransientObj = null;
		if (apiRequest != null) {
			notesTransientObj = (NotesTransientObject) apiRequest.getTransientValue("NOTES_TRANSIENT_OBJECT");
			if (notesTransientObj == null) {
				notesTransientObj = new NotesTransientObject();
				apiRequest.setTransientValue("NOTES_TRANSIENT_OBJECT", notesTransientObj);
			}
		}
		return notesTransientObj;
	}

	public static NotesTransientObject getNotesTransientObjFromEntityEvent(EntityEvent event) {
		// A null event, or an event whose request is null, yields null.
		return event != null ? getNotesTransientObjFromAPIRequest(event.request) : null;
	}

	public void parseAndSetMentionsInTransientObject(NotesBean bean, NotesTransientObject transObj,
			Map<String, List<String>> mentionsMap, String parentModule) throws Exception {
		// Parsing must come first: it fills mentionsMap and empties the text of user and
		// placeholder spans, and only then can validateMentions see the collected ids.
		String note = bean.getDescription();
		note = parseMentionsAndRemoveValue(note,mentionsMap);
		note = validateMentions(bean, mentionsMap, transObj, note);
		bean.setDescription(note);
	
		// The "user" list is cast to ArrayList, which holds when parseMentionsAndRemoveValue
		// created it. Each non-null entry must be numeric or Long.parseLong throws. Each user id
		// is added to the mentions, and that user's "E-Mail" notify address is added only when the
		// lookup returns one.
		if (mentionsMap.containsKey("user") && mentionsMap.get("user") != null && mentionsMap.get("user").size() > 0) {
			ArrayList<String> userList = (ArrayList<String>) mentionsMap.get("user");
			for (int i = 0; i < userList.size(); i++) {
				if(userList.get(i) != null) {
					Long userId = Long.parseLong(userList.get(i));
					transObj.addMention(userId);
					String toAddress = NotificationFactory.getInstance().getNotifyToAddress(userId, "E-Mail");
					if(toAddress != null){
						transObj.addToMentionsMailAddresses(toAddress);
					}
				}
			}
		}
	}
	
	/*Validate mentions based on modules for the userId and remove invalid mentions*/
	public String validateMentions(NotesBean bean, Map<String, List<String>> mentionsMap, NotesTransientObject transObj,
			String note) throws Exception {
		// The base hook leaves the note unchanged.
		return note;
	}
	
	/**
	 * Mail notification. Sent as {@code MailNotificationJob} when the job
	 * scheduler is running, otherwise sent immediately.
	 * 
	 * @param bean
	 * @param transObj
	 * @param parentEntity
	 * @param parentEntityId
	 * @param entity
	 * @throws Exception
	 */
	public void sendMentionNotifications(NotesBean bean, NotesTransientObject transObj, String parentEntity,
			Long parentEntityId, Entity entity) throws Exception {
		JobInputObjectStore objectStore = new JobInputObjectStore();
		// Nothing is sent when any required input is null, including when no mail addresses were
		// gathered.
		if (parentEntity == null || parentEntityId == null || bean == null || transObj == null
				|| transObj.getMentionsMailAddresses() == null) {
			return;
		}
		// A null entity falls back to the "note" entity.
		if(entity == null){
			entity = Entity.getByName("note");
		}
		
		String baseTable = entity.getIdentifierField().getTableName();
		// The note is reloaded, so the notification is built from stored data rather than from the
		// bean.
		DataObject notesDO = getNotesDOForNotification(bean.getId(), parentEntityId, entity);

		
		// Mention spans in the stored description become readable "@name" text in the DataObject
		// that is handed to the job or to the immediate send.
		if (!notesDO.isEmpty() && notesDO.containsTable(baseTable)) {
			Row noteRow = notesDO.getFirstRow(baseTable);
			Field descriptionField = EntityFields.getFieldByName(entity, "description");
			
			String noteDesc = (String) noteRow.get(descriptionField.getColumnName());
			noteDesc = parseAndValidateUserMentions(noteDesc);
			noteRow.set(descriptionField.getColumnName(), noteDesc);
			notesDO.updateRow(noteRow);
		}
		
		// The job receives the DataObject through the object store under "NotesDO", and scalar
		// settings through the JSON input.
		objectStore.addObject("NotesDO", notesDO);
		JSONObject jobInputJSON = new JSONObject();
		// ENTITY NAME/ID indicates the id/entityName of object which have
		// mention key/value pair
		jobInputJSON.put("ENTITY_NAME", "NOTES");
		jobInputJSON.put("ENTITY_ID", bean.getId());

		jobInputJSON.put("PARENT_ENTITY", parentEntity);
		jobInputJSON.put("PARENT_ENTITY_ID", parentEntityId);

		// The mail addresses travel as the same value that sendImmediateMentionNotification takes
		// as a comma-separated string.
		jobInputJSON.put("MENTION_EMAILS", transObj.getMentionsMailAddresses());
		JSONArray userArray = new JSONArray();
		for (int i = 0; i < transObj.getMentions().size(); i++) {
			userArray.put(transObj.getMentions().get(i));
		}
		jobInputJSON.put("MENTION_USERS", userArray);
		jobInputJSON.put("MENTION_EXTRA_PARAM", transObj.getExtraParamsForMentions());

		// The template name comes from a hook that returns null in the base class.
		String template = getEmailNotificationTemplate();
		jobInputJSON.put("NOTIFY_TEMPLATE", template);
		jobInputJSON.put("BASE_TABLE", baseTable);
		jobInputJSON.put("NOTE_ENTITY", entity.getName());

		JobInput jobInput = new JobInput(jobInputJSON);
		// With the scheduler running, all sending is left to the mail notification job. Otherwise
		// mail goes out now and a technician dynamic notification is posted; in the base class its
		// type and module are both null.
		if (JobScheduler.isJobSchedulerRunning()) {
			JobQueue.addOneTimeJobToQueue(jobInput, objectStore, JobExecutorEnum.MAIL_NOTIFICATION_JOB);
		} else {
			sendImmediateMentionNotification(template, transObj.getMentionsMailAddresses(), "E-Mail",
					notesDO, transObj.getExtraParamsForMentions(), parentEntity, parentEntityId, baseTable, entity);
			String notifyType = getNotifyTypeForDynamicNotification(parentEntity);
			String module = getModuleNameForDynamicNotification(parentEntity);
			sendTechSpaceNotification(notifyType, module, parentEntityId, transObj.getMentions());

		}
	}

	/**
	 * Returns placeholder replaced hashMap with notify_title :
	 * value, notify_description: value
	 * 
	 * @param notesDO
	 * @param title
	 * @param description
	 * @param baseTable
	 * @param parentEntityId
	 * @param entity
	 * @throws Exception
	 */
	public HashMap<String, String> replaceNotificationPlaceHoldersForMentions(DataObject notesDO, String title,
			String description, String baseTable, Long parentEntityId, Entity entity) throws Exception {
		// Placeholders default to empty strings, so their tokens are still removed when the note
		// row is missing.
		String noteMadeBy = "";
		String noteTime = "";
		String noteDesc = "";
		if (!notesDO.isEmpty() && notesDO.containsTable(baseTable)) {
			Field descriptionField = EntityFields.getFieldByName(entity, "description");
			Field updatedByField = EntityFields.getFieldByName(entity, "last_updated_by");
			Field updatedTimeField = EntityFields.getFieldByName(entity, "last_updated_time");

			noteDesc = (String) notesDO.getFirstValue(baseTable, descriptionField.getColumnName());
			noteTime = ServiceDeskUtil.getInstance().getTimeAsString(new Long(1), 
				 (Long) notesDO.getFirstValue(baseTable, updatedTimeField.getColumnName()), "MMM d, yyyy hh:mm a"/*No I18N*/);
			noteMadeBy = ServiceDeskUtil.getInstance()
					.getUserName((Long) notesDO.getFirstValue(baseTable, updatedByField.getColumnName()));

		}
		// replaceAll takes a regex, so the dollar sign is escaped to match literally instead of
		// acting as an anchor.
		description = description.replaceAll("\\$NoteMadeBy", noteMadeBy);
		description = description.replaceAll("\\$NoteTime", noteTime);
		// Under an MSP license, backslashes and dollar signs in the note text are escaped with
		// Matcher.quoteReplacement before substitution.
		if (ServiceDeskUtil.getInstance().isMSPLicense()) {
			noteDesc = Matcher.quoteReplacement(noteDesc);
		}
		  // String.replace substitutes literally, so $NoteDesc in the description and all three
		  // tokens in the title need no escaping.
		  description=description.replace("$NoteDesc",noteDesc);
		  title = title.replace("$NoteMadeBy", noteMadeBy);
		  title = title.replace("$NoteTime", noteTime);
		  title = title.replace("$NoteDesc", noteDesc);
		HashMap<String, String> notificationDetails = new HashMap<String, String>();
		notificationDetails.put("notify_title", title);
		notificationDetails.put("notify_description", description);
		return notificationDetails;
	}

	/**
	 * Send Mention emails
	 * 
	 * @param template
	 *            Name of the email template which is used to populate the mail
	 *            content.
	 * @param toAddress
	 *            List of mail addresses to which mail has to be sent.
	 * @param notificationMode
	 * @param notesDO
	 *            DataObject containing Notes Entity and AssociateEntityDetails
	 * @param extraParams
	 * @param parentEntity
	 * @param parentEntityId
	 * @param baseTable
	 * @param entity
	 * @throws Exception
	 */
	public Long sendImmediateMentionNotification(String template, String toAddress, String notificationMode,
			DataObject notesDO, JSONObject extraParams, String parentEntity, Long parentEntityId, String baseTable, Entity entity) throws Exception {

		// When the template has no notification details, nothing is sent and null is returned.
		DataObject notifContentDO = NotificationFactory.getInstance().getNotificationDetails(template);
		if (notifContentDO != null) {
			String title = (String) notifContentDO.getFirstValue("NotificationContent", "SUBJECT");
			String desc = (String) notifContentDO.getFirstValue("NotificationContent", "CONTENT");
			String notifType = (String) notifContentDO.getFirstValue("NotificationContent", "NOTIFICATIONTYPE");

			// Duplicate addresses are collapsed, treating the comma as separator.
			toAddress = StringUtil.getInstance().removeDuplicateString(toAddress, ",");
			// General placeholders are resolved from the note DataObject first; the
			// mention-specific tokens are filled in afterwards.
			title = NotificationStringParser.getInstance().getNotificationString(notesDO, title);
			desc = NotificationStringParser.getInstance().getNotificationString(notesDO, desc);
			// notificationMode must be non-null; any mode other than "E-Mail" sends nothing and
			// returns null.
			if (notificationMode.equals("E-Mail")) {
				String contentType = null;
				HashMap<String, String> notificationDetails = replaceNotificationPlaceHoldersForMentions(notesDO,
						title, desc, baseTable, parentEntityId, entity);
				title = notificationDetails.get("notify_title");
				desc = notificationDetails.get("notify_description");

				if (ServiceDeskUtil.getInstance().isHtmlEnabledForNotification()) {
					contentType = "text/html";
				}
				String messageID = null;
				// A ServiceDeskException is logged and swallowed, which leaves messageID null, so
				// no notification row is stored and null is returned. Other exceptions propagate.
				try {
					// No attachment for Mentions...
					messageID = NotificationFactory.getInstance().sendMailNotification(toAddress, title, desc, null,
							contentType);
					logger.log(Level.INFO,"Notification sent "+notifType+ " Message ID "+ messageID+ "To : "+ toAddress);
				} catch (ServiceDeskException sde) {
					sde.printStackTrace();
					if (sde.getErrorCode() == 18013) {
						logger.log(Level.SEVERE,"Mail Sending for Mentions Failed");
					}
				}
				String notificationType = null;
				if (messageID != null) {
					// extraParams must be non-null here. For example, with {} optString gives "",
					// so the type becomes "REQTECH" and isPublic false; a supplied non-blank type
					// is stored as public.
					notificationType = extraParams.optString("notificationType");
					Boolean isPublic = Boolean.TRUE;
					if (notificationType == null || (notificationType != null && notificationType.trim().equals(""))) {
						notificationType = "REQTECH";
						isPublic = Boolean.FALSE;
					}
					// The system user is recorded as both sender and recipient, and parentEntity
					// is stored as the module.
					Long systemUser = ServiceDeskUtil.getInstance().getSystemUser();
					Long notificationID = populateMentionNotificationInTable(systemUser, systemUser, title, desc,
							notificationType, messageID, toAddress, null, null, null, parentEntity, isPublic);
					return notificationID;
				}

			}
		}
		return null;
	}
	
	/**
	 * Populates the Notifications table for the mails that are sent.
	 * 
	 * @param toUserId
	 * @param fromUserId
	 * @param title
	 * @param description
	 * @param notificationType
	 * @param messageID
	 * @param toAddress
	 * @param ccAddress
	 * @param fileAttachments
	 * @param attachSize
	 * @param module
	 * @param isPublic
	 * @throws Exception
	 */

	public Long populateMentionNotificationInTable(Long toUserId, Long fromUserId, String title, String description, String notificationType, String messageID,
			String toAddress, String ccAddress, String fileAttachments, String attachSize, String module, Boolean isPublic) throws Exception {
		// The cc, attachment and size arguments are not forwarded; null is passed for all three.
		return NotificationFactory.getInstance().populateNotificationTable(toUserId, fromUserId, title, description,
				notificationType, messageID, toAddress, null, null, null, module, isPublic);
	}
	
	/**
	 * 
	 * @param notifyType
	 * @param parentEntity
	 * @param parentEntityId
	 * @param mentions
	 * @throws Exception
	 */
	public void sendTechSpaceNotification(String notifyType, String parentEntity, Long parentEntityId, ArrayList<Long> mentions) throws Exception{
		
		// Builds one DynamicNotifications row, plus one unread UserNotifications row for each
		// mentioned user who passes the technician check; other users are skipped.
		DataObject notifDO = ResourcesUtil.getInstance().constructDataObject();
		if(mentions != null){
			// Dynamic notification
			Row notifyRow = new Row("DynamicNotifications");
			notifyRow.set("MODULEID", parentEntityId);
			notifyRow.set("MODULE", parentEntity);
			notifyRow.set("NOTIFY_TIME", System.currentTimeMillis());
			notifyRow.set("NOTIFY_TYPE", notifyType);
			// The owner is the user from the API context.
			notifyRow.set("OWNERID", ServiceDeskUtil.getInstance().getUserIdFromAPIContext());

			notifDO.addRow(notifyRow);
			for (int i = 0; i < mentions.size(); i++){
				Long userId = mentions.get(i);
				
				if (ServiceDeskUtil.getInstance().isTechnicianCheck(userId)) {
					Row users_notifyRow = new Row("UserNotifications");
					// Each user row takes the parent row's DYNAMICNOTIFICATIONID value as held
					// before the add, so parent and children are added in one call.
					users_notifyRow.set("DYNAMICNOTIFICATIONID", notifyRow.get("DYNAMICNOTIFICATIONID"));
					users_notifyRow.set("USERID", mentions.get(i));
					// Dynamic notification with Read tag
					users_notifyRow.set("ISREAD", false);
					notifDO.addRow(users_notifyRow);
				}
			}
		}
		// Rows are saved only if at least one technician row exists; null mentions, or mentions
		// with no technicians, write nothing. The user notifications cache is refreshed from the
		// rows the add call returns.
		if(notifDO.containsTable("UserNotifications")){
			DataObject notifDos = ResourcesUtil.getInstance().add(notifDO);
			if(notifDos.containsTable("DynamicNotifications")){
				NotificationOperationHandler.getInstance().updateUserNotificationsCache(notifDos);
			}
		}
	}
	
	/**
	 * Hook; the base class returns null.
	 */
	public String getNotifyTypeForDynamicNotification(String parentEntity){
		return null;
	}
	
	public String getModuleNameForDynamicNotification(String parentEntity){
		return null;
	}

	/**
	 * Hook; the base class gives no template.
	 */
	public String getEmailNotificationTemplate(){
		return null;
	}

	public String parseAndValidateUserMentions(String comment) throws Exception {
		Document commentDoc = Jsoup.parse(comment);
		Elements elements = commentDoc.select("span[mention]"); // NO I18N
		String type, val;
		for(Element element : elements) {
			type = (element).attr("mention-type");
			val = null;
			if ("user" .equals(type)) {
				val = (element).attr("mention");
			}
			else if (("placeholder".equals(type) && (element).attr("ref-user") != null)) {
				val = (element).attr("ref-user");
			}
			if (val != null && !"null".equals(val) && !val.isEmpty()) {
				// A non-numeric value throws NumberFormatException.
				Long userId = Long.parseLong(val);
				String userName = ServiceDeskUtil.getInstance().getUserName(userId);
				if ("user".equals(type)) {
					if (userName == null) {
							logger.log(Level.INFO,"UserId : {0} no longer available in product.So will not be considered as valid mention", userId);
						continue;
					}
					if (UserAdminUtil.getInstance().isActiveUser(userId)) {
						element.text("@" + userName);
						continue;

					}
					Node n = new TextNode("@" + userName, element.baseUri());
					element.replaceWith(n);
					continue;
				}
				else if("placeholder".equals(type)){
					// For a placeholder, the display name is localized for the logged-in user,
					// falling back to the system user. With an active referenced user the span
					// text becomes "@$Name (user)". With an inactive one the span becomes plain
					// text "@$Name", and an unknown user gives span text "@$Name".
					String placeHolderId = (element).attr("mention");
					if(placeHolderId != null && !placeHolderId.equals("")){
						String placeHolderName = getPlaceHolderName(Long.parseLong(placeHolderId), "DISPLAY_NAME");
						Long loggedInUser = ServiceDeskUtil.getInstance().getUserIdFromAPIContext();
						if(loggedInUser == null){
							loggedInUser = ServiceDeskUtil.getInstance().getSystemUser();
						}
						
						if(placeHolderName != null && !placeHolderName.equals("") && loggedInUser != null){
							
							SDResourceBundle bnd = new SDResourceBundle(loggedInUser);
							
							placeHolderName = bnd.getString(placeHolderName);
							
							if(userName != null){
								if (UserAdminUtil.getInstance().isActiveUser(userId)) {
									String txt = placeHolderName +" ("+userName+")";
									element.text("@$" + txt);
									continue;
								}
								Node n = new TextNode("@$" + placeHolderName, element.baseUri());
								element.replaceWith(n);
								continue;
							}
							element.text("@$" + placeHolderName);
							
						}
					}
				}
			}
		}
		// The document is re-serialized without pretty printing, and only the body's inner HTML is
		// returned.
		commentDoc = StringUtil.getInstance().getStringBasedOnJSOUPPrettyPrint(commentDoc, false);
		return commentDoc.body().html();
	}
	
	/**
	 * Overridable lookup, delegated to ServiceDeskUtil.
	 */
	public String getPlaceHolderName(Long placeHolderId, String placeHolderColumn) throws Exception{
		return ServiceDeskUtil.getInstance().getPlaceHolderName(placeHolderId, placeHolderColumn);
	}
	
	public String parseMentionsAndRemoveValue(String comment,Map<String,List<String>> returnMap) throws Exception {

		// Every span with a mention attribute must have a type from validMentionTypes, including a
		// missing type read as "", or SDPAPIException 4001 is thrown. Values are collected per
		// type without duplicates, in document order. For example, two user spans with mention "5"
		// give {"user": ["5"]}. Lists already in returnMap must be mutable.
		Document commentDoc = Jsoup.parse(comment);
		Elements elements = commentDoc.select("span[mention]"); // NO I18N
		String type, val;
		for(Element element : elements) {
			type = (element).attr("mention-type");
			if(!validMentionTypes().contains(type)){
				throw new SDPAPIException(4001,"mention_type");
			}
			val = (element).attr("mention");
			if(returnMap.get(type)==null){
				returnMap.put(type, new ArrayList<String>());
			}
			if(!returnMap.get(type).contains(val)){
				returnMap.get(type).add(val);
			}
			// Only user and placeholder spans lose their text, keeping just their attributes;
			// spans of types added by an override keep their text.
			if ("user".equals(type) || "placeholder".equals(type)) {
				(element).text("");
			}
		}
		commentDoc = StringUtil.getInstance().getStringBasedOnJSOUPPrettyPrint(commentDoc, false);
		return commentDoc.body().html();
	}
	
	public ArrayList<String> validMentionTypes() throws Exception {
		// A new list is built on each call, so an override can widen the accepted types.
		ArrayList<String> validMantionTypes = new ArrayList<>();
		validMantionTypes.add("user");
		validMantionTypes.add("placeholder");
		return validMantionTypes;
	}
	
	public void notesAttachmentValidations(NotesBean noteBean,NotesTransientObject transObj) throws Exception
	{
		// The limit comes from the global config and must parse as an integer; with no value or an
		// empty value any count is allowed. For example, with a limit of 5, six attachments throw
		// error 10001.
		if(noteBean.has("attachments")  && noteBean.optJSONArray("attachments") != null){
			JSONArray attachments = noteBean.getAttachments();
			String paramValue = (String) ServiceDeskUtil.getInstance().getGlobalConfigParamValue("Notes_Attachment_Count", "MAX_ALLOWED_COUNT");
			if (paramValue != null && !"".equals(paramValue)){
				Integer max_count = Integer.valueOf(paramValue);
				if(attachments.length()>max_count){
					throw new SDPAPIException("api.max.limit.exceeded", max_count, 10001,"attachments");
				}
			}	
			
		}
	}
	public String removeInvalidMention(String mentionType,Long value,String notesDesc) throws Exception
	{
		// Matches only spans with exactly this type and value; a null value is written into the
		// selector as "null".
		String selector = "span[mention-type=\""+mentionType +"\"][mention=\""+value+"\"]"; // NO I18N
		Document noteDoc = Jsoup.parse(notesDesc);
		Elements elements = noteDoc.select(selector);
		for(Element element : elements) {
			// A user whose name resolves becomes plain text "@name"; an unknown user is left as a
			// span.
			if ("user".equals(mentionType)) {
				String userName = ServiceDeskUtil.getInstance().getUserName(value);
				if (userName == null) {
						logger.log(Level.INFO,"UserId : {0} no longer available in product.So will not be considered as valid mention", value);
					continue;
				}
				Node n = new TextNode("@" + userName, element.baseUri());
				element.replaceWith(n);
			}
			else if("placeholder".equals(mentionType)){
				// A placeholder with a display name becomes plain localized text "@$name"; without
				// a name the span is kept.
				String placeHolderName = getPlaceHolderName(value, "DISPLAY_NAME");
				Long loggedInUser = ServiceDeskUtil.getInstance().getUserIdFromAPIContext();
				if(loggedInUser == null){
					loggedInUser = ServiceDeskUtil.getInstance().getSystemUser();
				}
				if(placeHolderName != null && !placeHolderName.equals("") && loggedInUser != null){
					SDResourceBundle bnd = new SDResourceBundle(loggedInUser);
					placeHolderName = bnd.getString(placeHolderName);
					
					Node n = new TextNode("@$" + placeHolderName, element.baseUri());
					element.replaceWith(n);
					
				}
			}
		}
		// Serialized the same way as the other parsers, returning only the body's inner HTML.
		noteDoc = StringUtil.getInstance().getStringBasedOnJSOUPPrettyPrint(noteDoc, false);
		return noteDoc.body().html();
		
	}

}
