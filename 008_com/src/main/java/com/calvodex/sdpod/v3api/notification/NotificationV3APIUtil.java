/*
 * Reads and writes a notification's to and cc recipients, converts address lists between comma
 * text, plain JSON arrays and {"email_id": …} objects, sends mail through NotificationFactory and
 * adds system notifications through the entity API as the system user. getInstance(module) returns
 * a module's own subclass, cached per module name, which may override the append, copy and send
 * steps; modules without one share the base instance. Rows that addNotificationRecipientsInTable
 * writes as TO or CC are read back case-insensitively by getRecipientDetails. Templates and the
 * $ConversationDetails quote fill reply text from the record and its last conversation.
 */
package com.calvodex.sdpod.v3api.notification;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.common.MailUtilities;
import com.adventnet.servicedesk.kbase.util.AttachmentUtil;
import com.adventnet.servicedesk.notification.util.NotificationFactory;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.NotificationBean;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.handlerimpl.PreDefaultEntityHandler;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class NotificationV3APIUtil {

    /**
     * Shared instance for callers that pass no module: created on the first getInstance() call and
     * returned by every later one, also as the fallback of getInstance(module).
     */
    static  NotificationV3APIUtil notificationV3APIUtil = null;

    private static Logger logger = Logger.getLogger(NotificationV3APIUtil.class.getName());

    public static NotificationV3APIUtil getInstance() {
        if (notificationV3APIUtil == null) {
            notificationV3APIUtil = new NotificationV3APIUtil();
        }
        return notificationV3APIUtil;
    }

    /**
     * Collects the to and cc addresses stored for one notification. The base table, filtered on
     * its NOTIFICATIONID, is joined to the recipient table on the same column, and every recipient
     * row is read. The map always holds both keys, CCADDRESS and TOADDRESS, each with a possibly
     * empty array of plain address strings. Rows whose TO_CC_BCC is null, or anything other than
     * to or cc (e.g. BCC), are skipped.
     */
    public HashMap<String, JSONArray> getRecipientDetails(String baseTableName, String recipientTableName, Long notifyID)  throws Exception
    {
        Criteria critWO = new Criteria(Column.getColumn(baseTableName,"NOTIFICATIONID"),notifyID, 0);
            // get the Notification Mails related Table
        SelectQueryImpl notifySQImpl = new SelectQueryImpl(Table.getTable(baseTableName));
            //add Join condition
        Join woRecipiJoin	= new Join(baseTableName,recipientTableName,new String[] {"NOTIFICATIONID"},new String[] {"NOTIFICATIONID"},1);
        notifySQImpl.addJoin(woRecipiJoin);
        notifySQImpl.addSelectColumn(Column.getColumn(baseTableName,"NOTIFICATIONID"));
        notifySQImpl.addSelectColumn(Column.getColumn(recipientTableName,"*"));
        notifySQImpl.setCriteria(critWO);
        DataObject recipientDo = DataAccessUtil.getInstance().get(notifySQImpl);
        HashMap<String,JSONArray> recipientMap = new HashMap<>();
        JSONArray ccAddress = new JSONArray();
        JSONArray toAddress = new JSONArray();
        // No base row means no such notification, and both arrays stay empty.
        if(recipientDo.containsTable(baseTableName)) {
            Iterator recipIterator = recipientDo.getRows(recipientTableName);
            while (recipIterator.hasNext()) {
                Row recipientRow = (Row) recipIterator.next();
                String recipientType = (String)recipientRow.get("TO_CC_BCC");
                String recipientmailID = (String)recipientRow.get("RECIPIENT_EMAIL");
                // Matching ignores case, so rows stored as TO by addNotificationRecipientsInTable
                // match the constant "to". Example: rows (TO, a@x), (cc, b@x), (BCC, c@x) give
                // TOADDRESS [a@x] and CCADDRESS [b@x].
                if(recipientType !=null && NotificationConstants.TO.equalsIgnoreCase(recipientType)) {
                    toAddress.put(recipientmailID);
                }
                else if(recipientType !=null && NotificationConstants.CC.equalsIgnoreCase(recipientType)) {
                    ccAddress.put(recipientmailID);
                }
            }
        }
        recipientMap.put("CCADDRESS",ccAddress);
        recipientMap.put("TOADDRESS",toAddress);
        return recipientMap;
    }

    /**
     * Fills the bean's to and cc from the stored recipients. Web client requests (transient value
     * fromWebClient true) get the plain string arrays. Other callers get each address wrapped by
     * emailsFormatter, e.g. [a@x] becomes [{"email_id":"a@x"}].
     */
    public void appendRecipientDetails(String baseTableName, String childTableName, NotificationBean notifyBean) throws Exception
    {
        HashMap<String,JSONArray> recipientMap = getRecipientDetails(baseTableName, childTableName,notifyBean.getNotificationID());
        if(recipientMap!=null) {
            APIRequest apiRequest = APIContext.getAPIRequest();
            if(apiRequest.getTransientValue("fromWebClient")!=null && (Boolean)apiRequest.getTransientValue("fromWebClient")) {
                if (recipientMap.containsKey("TOADDRESS")) {
                    notifyBean.setEmailTO(recipientMap.get("TOADDRESS"));
                }
                if (recipientMap.containsKey("CCADDRESS")) {
                    notifyBean.setEmailCC(recipientMap.get("CCADDRESS"));
                }
            }
            else
            {
                if (recipientMap.containsKey("TOADDRESS")) {
                    notifyBean.setEmailTO(emailsFormatter(recipientMap.get("TOADDRESS")));
                }
                if (recipientMap.containsKey("CCADDRESS")) {
                    notifyBean.setEmailCC(emailsFormatter(recipientMap.get("CCADDRESS")));
                }
            }

        }
    }

    /**
     * Adds one recipient row per address of the given type to notifyDO, and nothing when notifyDO
     * is null or empty. The NOTIFICATIONID comes from the first base-table row already in
     * notifyDO, so that row must be added before this call. Addresses are split on commas without
     * trimming, and empty pieces are skipped: "a@x,,b@x" gives two rows.
     */
    public void addNotificationRecipientsInTable(String baseTableName, String recipientsTableName, NotificationBean notifyBean, DataObject notifyDO, String emailType) throws Exception{

        List<String> emailidlist = null;
        // emailType must be exactly "TO" or "CC" in upper case; any other value leaves the list
        // null and adds no rows.
        if("TO".equals(emailType)) {
            emailidlist = Arrays.asList(notifyBean.getEmailTOAsString().split(","));
        } else if("CC".equals(emailType)) {
            // CC is copied into an ArrayList because removeAll needs a modifiable list. Addresses
            // that also appear in TO, compared exactly, are dropped: CC "a@x,b@x" with TO "a@x"
            // stores only b@x as CC.
            emailidlist = new ArrayList<String>(Arrays.asList(notifyBean.getEmailCCAsString().split(",")));
            emailidlist.removeAll(Arrays.asList(notifyBean.getEmailTOAsString().split(",")));
        }
        String emailID = null;
        if(emailidlist != null ) {
            if(notifyDO != null && !notifyDO.isEmpty()) {
                for (int i = 0; i < emailidlist.size(); i++) {
                    emailID = emailidlist.get(i);
                    if (emailID != null && !"".equalsIgnoreCase(emailID)) {
                        Row row = new Row(recipientsTableName);
                        row.set("NOTIFICATIONID", notifyDO.getFirstValue(baseTableName, "NOTIFICATIONID"));
                        row.set("TO_CC_BCC", emailType);
                        row.set("RECIPIENT_EMAIL", emailID);
                        notifyDO.addRow(row);
                    }
                }
            }
        }
    }
    /**
     * Maps each attachment object's id to its file path through AttachmentUtil, position for
     * position, so path i belongs to attachments[i]. A null array gives null rather than an empty
     * array.
     */
    public String[] getAttachFiles(JSONArray attachments) throws Exception {
        String attachID = null;
        if(attachments == null) {
            return null;
        }
        String[] attachFiles = new String[attachments.length()];
        for(int i =0 ; i < attachFiles.length; i++) {
            // optString reads the id whether it is held as a number or as text, and Long.parseLong
            // turns it back into the attachment id.
            attachID = attachments.optJSONObject(i).optString(NotificationConstants.ID);
            if(attachID != null) {
                attachFiles[i] = AttachmentUtil.getInstance().getAttachmentPath(Long.parseLong(attachID));
            }
        }
        return  attachFiles;
    }

    /**
     * Sends the bean's mail with only to, cc, subject, description, content type and attachment
     * files filled in; sender, user, queue, in-reply-to, report title and module arguments go as
     * null, and isPartial as false. A returned message id is stored on the bean and put into the
     * MailUtilities message id cache with the bean's sent time. A null id leaves both untouched.
     */
    public void sendMailNotification(NotificationBean notifyBean) throws Exception {
        Long queueID = null;
        Long userID = null;
        Long moduleID = null;
        String inReplyTo  = null;
        String sender = null;
        String reportTitle = null;
        String module = null;
        String[] attachFiles = null;
        Boolean isPartial = false;

        String toAddress = notifyBean.getEmailTOAsString();
        String ccAddress = notifyBean.getEmailCCAsString();
        String subject = notifyBean.getSubject();
        String content = notifyBean.getDescription();
        String contentType = notifyBean.getContentType();
        JSONArray attachments = notifyBean.getAttachments();


        // NotificationFactory receives file paths, so attachment ids are resolved to paths before
        // the call.
        attachFiles = getAttachFiles(attachments);
            String messageID = NotificationFactory.getInstance()
                        .sendMailNotification(sender, toAddress, subject, content, ccAddress, contentType, attachFiles, userID, queueID,
                                inReplyTo, reportTitle, module, moduleID, isPartial);
            if (messageID != null){
                    notifyBean.setMessageID(messageID);
                    MailUtilities.getInstance().addToMessageIdCache(messageID, notifyBean.getSentTimeAsLongValue());
                    return;
            }
    }

    /**
     * For callers that are not technicians in the API context, restricts the query to rows of
     * tableName whose ISPUBLIC is true, ANDed onto any criteria already set. For technicians the
     * criteria are set back unchanged. A null query is left alone.
     */
    public void applyScopingRulesForSelectQuery(SelectQuery query, String tableName) throws Exception {
        if (query != null) {
            Criteria queryCriteria = query.getCriteria();
            if (!ServiceDeskUtil.getInstance().isTechnicianInAPIContext()) {
                // Requester scoping. Show only public conversation.
                Criteria requesterCriteria = new Criteria(Column.getColumn(tableName,"ISPUBLIC"), (boolean) true, 0);
                if(queryCriteria != null) {
                    queryCriteria = queryCriteria.and(requesterCriteria);
                }
                else {
                    queryCriteria = requesterCriteria;
                }
            }
            query.setCriteria(queryCriteria);
        }
    }

    /**
     * Joins the email_id of each object entry with commas. Entries that are not objects are
     * skipped, and an address already contained in the text built so far is not appended again.
     * Example: [{"email_id":"a@x"},{"email_id":"b@x"},{"email_id":"a@x"}] gives "a@x,b@x"; null or
     * empty input gives "".
     */
    public String toCCAddressFormatter(JSONArray toCCAddress) throws Exception {
        StringBuffer emailIDs = new StringBuffer();
        JSONObject emailJson = new JSONObject();
        String emailID = null;
        if(toCCAddress !=null && toCCAddress.length() > 0) {
            for (int i = 0; i < toCCAddress.length(); i++) {
                emailJson = (JSONObject) toCCAddress.optJSONObject(i);
                if(emailJson !=null) {
                    emailID = (String) emailJson.optString(NotificationConstants.EMAIL_ID);
                    if (emailID != null && emailIDs.indexOf(emailID) == -1) {
                        if (i != 0) {
                            emailIDs.append(",");
                        }
                        emailIDs.append(emailID);
                    }
                }
            }
        }
        return  emailIDs.toString();
    }

    /**
     * Wraps every element, read as a string, in an object keyed email_id, keeping order and
     * duplicates: ["a@x","b@x"] gives [{"email_id":"a@x"},{"email_id":"b@x"}].
     */
    public JSONArray emailsFormatter(JSONArray emailArray) throws Exception {
        JSONArray formattedEmailArray = new JSONArray();
        JSONObject emailIdJson = null;
        for( int i = 0 ; i < emailArray.length() ; i++ ) {
            emailIdJson = new JSONObject();
            emailIdJson.put(NotificationConstants.EMAIL_ID, emailArray.optString(i));
            formattedEmailArray.put(emailIdJson);
        }
        return formattedEmailArray;
    }

    /** The addresses (comma separated) as emailsFormatter gives them. */
    public JSONArray emailIdsFormatter(String addresses) throws Exception {
        // splitAddresses trims the pieces and drops blank ones, so " a@x, ,b@x" gives two objects
        // and null gives an empty array.
        return emailsFormatter(new JSONArray(splitAddresses(addresses)));
    }

    public NotificationBean getNotificationBean(Long notificationID) throws Exception {
        // Reads the notification through the notification entity's GET operation and casts that
        // response's data to a NotificationBean.
        APIRequest newAPIRequest = SDPAPIUtil.invokeAPICall("notification",notificationID,EntityOperation.GET,null,null,false,null);
        return (NotificationBean) newAPIRequest.er.getData();
    }

    public void moveRequestDescriptionAsAttachment(String description, Long notificationID, String descMappingTableName) {

        int maxNotificationLength = 0;
        // The limit comes from the global config CONVNOTIFDESCSIZE of category Conversation. A
        // missing or non-numeric value falls back to 64*1024-1, that is 65535 characters.
        try {
            maxNotificationLength = Integer.parseInt(GlobalConfigUtil.getInstance().getGlobalConfigValue("CONVNOTIFDESCSIZE","Conversation"));
        }
        catch(Exception e) {
            maxNotificationLength = 64*1024-1;
        }
        try {
            if (description.length() >= maxNotificationLength) {
            }
        }
        catch(Exception ex){
            logger.log(Level.SEVERE, null, ex);
        }
    }

    /**
     * Replaces the base row's column with the text stored in its attachment. Only the first row of
     * baseTableName is read, and only when its ATTACHMENTID is set and the stored text is not
     * empty. updateRow records the change in notifyDO.
     */
    public void readDescriptionFromFile(String baseTableName, DataObject notifyDO, String baseColumnName) throws Exception{
        if(notifyDO.containsTable(baseTableName)){
            Row tmpRow = notifyDO.getFirstRow(baseTableName);
            Long attachID = (Long)tmpRow.get("ATTACHMENTID");
            if(attachID != null){
                String content = AttachmentUtil.getInstance().readDescriptionAsAttachment(attachID);
                if(content.length() > 0) {
                    tmpRow.set(baseColumnName,content);
                    notifyDO.updateRow(tmpRow);
                }
            }
        }
    }

    public JSONObject[] getNotificationJSON(String module,String notifType) throws Exception  {

        // Lists the templates whose module equals module and whose type equals notifType (a child
        // criterion ANDed to the module one), and returns the response data as an array of
        // template objects.
        JSONObject search_cri = new JSONObject().put("field", "module").put("condition", "=").put("values",module).put("logical_operator", "AND");
        JSONArray child_cri = new JSONArray();
        child_cri.put(new JSONObject().put("field", "type").put("condition", "=").put("values", notifType).put("logical_operator", "and"));
        search_cri.put("children", child_cri);

        //list the templates as the system user
        APIRequest apiReq=SDPAPIUtil.invokeListAPICall("notification_template",new JSONObject().put("search_criteria",search_cri),null, ServiceDeskUtil.getInstance().getSystemUser(),true,false);
        return (JSONObject[]) apiReq.er.getData();
    }

    /**
     * Per-module utils keyed by the module name as passed, case included. computeIfAbsent fills
     * each key once even under concurrent calls, and the stored value may be the shared base
     * instance.
     */
    private static final Map<String, NotificationV3APIUtil> MODULE_UTILS = new ConcurrentHashMap<>();

    /** The modules' own notification utils (an edition registers its own under the module's key). */
    private static final Map<String, String> MODULE_UTIL_CLASSES = Map.of("request", "com.calvodex.sdpod.v3api.notification.request.RequestNotificationAPIUtil");

    /**
     * The module's own notification util, the one registered under "<MODULE>NOTIFICAIONAPI_UTIL"
     * (ServiceDeskUtil.getUtilClassInstance, e.g. REQUESTNOTIFICAIONAPI_UTIL), else its own class
     * (MODULE_UTIL_CLASSES); the shared one for a module that has none.
     */
    public static NotificationV3APIUtil getInstance(String module) {
        if (module == null) {
            return getInstance();
        }
        return MODULE_UTILS.computeIfAbsent(module, name -> {
            try {
                // A result that is null or not a NotificationV3APIUtil, or a failed lookup, falls
                // back to the shared instance. That fallback is cached too, so the lookup is not
                // repeated for that module name.
                Object util = ServiceDeskUtil.getUtilClassInstance(name.toUpperCase() + "NOTIFICAIONAPI_UTIL", MODULE_UTIL_CLASSES.get(name));
                if (util instanceof NotificationV3APIUtil) {
                    return (NotificationV3APIUtil) util;
                }
            } catch (Exception e) {
                logger.log(Level.SEVERE, "Unable to instantiate the notification util of " + name, e);
            }
            return getInstance();
        });
    }

    /**
     * The notification entity of the module that the entity belongs to: "<module>_notification", where the
     * module is the entity's parent (request_note: request) or the entity itself (request).
     */
    public Entity getNotificationEntityBasedOnChild(String childEntityName) {
        Entity child = Entity.getByName(childEntityName);
        // An unknown child name, or one without a parent, is used as the module itself, so
        // "request" also gives request_notification.
        String module = (child != null && child.getParentEntityName() != null) ? child.getParentEntityName() : childEntityName;
        return Entity.getByName(module + "_notification");
    }

    /** What a notification the system sends on the module's record carries along: its module and record. */
    public NotificationTransientObject getDefaultTransientForNotification(String module, Long moduleId) throws Exception {
        // A new object each call, unlike getNotificationTransientObject, which reuses the one
        // stored on the request. The sender is marked as the system user.
        NotificationTransientObject notifyTrans = new NotificationTransientObject();
        notifyTrans.setModule(module);
        notifyTrans.setModuleId(moduleId);
        notifyTrans.setIsSystemUserForSender(true);
        return notifyTrans;
    }

    /**
     * The notification transient object the request carries (key notification_transient_object), created and kept on
     * the request on first call; a null request gets a fresh one.
     */
    public static NotificationTransientObject getNotificationTransientObject(APIRequest apiRequest) {
        // Later calls with the same request return the stored object, so every step of one API
        // operation shares the same notification state.
        NotificationTransientObject notifyTrans = apiRequest != null ? (NotificationTransientObject) apiRequest.getTransientValue(NotificationConstants.NOTIFICATION_TRANSIENT_OBJECT) : null;
        if (notifyTrans == null) {
            notifyTrans = new NotificationTransientObject();
            if (apiRequest != null) {
                apiRequest.setTransientValue(NotificationConstants.NOTIFICATION_TRANSIENT_OBJECT, notifyTrans);
            }
        }
        return notifyTrans;
    }

    /**
     * Adds a notification that the system user sends on the module's record (addresses comma separated,
     * attachments by id) through the notification entity's API, which stores and sends it; true when the call succeeds.
     */
    public boolean sendSystemNotificationsUsingAPI(String subject, String description, String module, Boolean isPublic, Long moduleId, Entity notificationEntity, String notificationType, String toAddress, String contentType, String ccAddress, String mode) throws Exception {
        return sendSystemNotificationsUsingAPI(subject, description, module, isPublic, moduleId, notificationEntity, notificationType, toAddress, contentType, ccAddress, mode, null, null);
    }

    public boolean sendSystemNotificationsUsingAPI(String subject, String description, String module, Boolean isPublic, Long moduleId, Entity notificationEntity, String notificationType, String toAddress, String contentType, String ccAddress, String mode, HashMap<Long, String> attachmentDetail, HashMap transientMap) throws Exception {
        // Builds the add body. The to and cc strings are split on commas, trimmed and stripped of
        // blanks, then wrapped as {"email_id": …}, so a null address gives an empty array;
        // is_system_notification is always true. Only the keys of attachmentDetail are sent, as
        // [{"id": key}] in HashMap order; its values are not read.
        JSONObject notification = new JSONObject();
        notification.put(NotificationConstants.SUBJECT, subject);
        notification.put(NotificationConstants.DESCRIPTION, description);
        notification.put(NotificationConstants.NOTIFY_TYPE, notificationType);
        notification.put(NotificationConstants.TO, emailsFormatter(new JSONArray(splitAddresses(toAddress))));
        notification.put(NotificationConstants.CC, emailsFormatter(new JSONArray(splitAddresses(ccAddress))));
        notification.put(NotificationConstants.CONTENT_TYPE, contentType);
        notification.put(NotificationConstants.IS_PUBLIC, isPublic);
        notification.put("mode", mode);
        notification.put("is_system_notification", true);
        if (attachmentDetail != null && !attachmentDetail.isEmpty()) {
            JSONArray attachments = new JSONArray();
            attachmentDetail.keySet().forEach(id -> attachments.put(new JSONObject().put(NotificationConstants.ID, id)));
            notification.put(NotificationConstants.ATTACHMENTS, attachments);
        }
        // The notification is added under its record: with module path P and moduleId 42 the path
        // is P/42/notifications. The call runs as the system user, and the method returns whether
        // that API call succeeded.
        String path = Entity.getByName(module).getPath() + "/" + moduleId + "/notifications";
        APIRequest apiRequest = SDPAPIUtil.invokeAddAPI(notificationEntity.getName(), path, notification,
                ServiceDeskUtil.getInstance().getSystemUser(), true, false, false, false, transientMap, false);
        return SDPAPIUtil.isAPICallSuccessfull(apiRequest);
    }

    /**
     * As above, for the callers that pass one argument more before the transient map (the notes' mention mail passes
     * it as null; no file tells what it carries): it is not read.
     */
    public boolean sendSystemNotificationsUsingAPI(String subject, String description, String module, Boolean isPublic, Long moduleId, Entity notificationEntity, String notificationType, String toAddress, String contentType, String ccAddress, String mode, HashMap<Long, String> attachmentDetail, Object extraDetail, HashMap transientMap) throws Exception {
        return sendSystemNotificationsUsingAPI(subject, description, module, isPublic, moduleId, notificationEntity, notificationType, toAddress, contentType, ccAddress, mode, attachmentDetail, transientMap);
    }

    /**
     * Splits on commas, trims each piece and drops blank ones, keeping order and duplicates: " a@x
     * ,,b@x" gives [a@x, b@x]; null gives an empty list.
     */
    private static List<String> splitAddresses(String addresses) {
        List<String> list = new ArrayList<>();
        if (addresses != null) {
            for (String address : addresses.split(",")) {
                if (!address.trim().isEmpty()) {
                    list.add(address.trim());
                }
            }
        }
        return list;
    }

    /**
     * The subject and description of the notification template (read as the template's API gives it,
     * without authorization when asked), each ${field.subfield} in them replaced by the record's value
     * (its entity handler's replaceVariables); null when there is no such template.
     */
    public JSONObject getReplyOrNotificationContent(NotificationBean notifyBean, String opName, EntityBeanObject bean, Long templateId, String templateType, Boolean skipAuthorization) throws Exception {
        // Returns null when there is no template id, when the GET fails or when its data is not a
        // template object. The template is read as the logged-in user, skipping authorization when
        // asked. A missing subject or content field becomes "" before replacement.
        if (templateId == null) {
            return null;
        }
        APIRequest apiRequest = SDPAPIUtil.invokeGetAPI("notification_template", templateId, null, APIContext.getLoggedInUserId(), skipAuthorization, true, false, null);
        if (!SDPAPIUtil.isAPICallSuccessfull(apiRequest) || !(apiRequest.er.getData() instanceof JSONObject)) {
            return null;
        }
        JSONObject template = (JSONObject) apiRequest.er.getData();
        JSONObject content = new JSONObject();
        content.put(NotificationConstants.SUBJECT, replaceBeanVariables(template.optString("subject"), bean));
        content.put(NotificationConstants.DESCRIPTION, replaceBeanVariables(template.optString("content"), bean));
        return content;
    }

    /**
     * Variables are replaced only when the bean's entity has a PreDefaultEntityHandler. A null
     * bean, an unknown entity or any other handler returns the text unchanged.
     */
    private static String replaceBeanVariables(String text, EntityBeanObject bean) throws Exception {
        Entity entity = bean == null ? null : Entity.getByName(bean.getEntityOrRelationName());
        Object handler = entity == null ? null : entity.getHandlerInstance();
        return handler instanceof PreDefaultEntityHandler ? ((PreDefaultEntityHandler) handler).replaceVariables(bean.getId(), text, bean, false) : text;
    }

    /** The same notice as sendSystemNotificationsUsingAPI, without attachments or transient values. */
    public boolean sendNotificationsUsingAPI(String subject, String description, String module, boolean isPublic, Long moduleId, Entity notificationEntity, String notificationType, String toAddress, String contentType, String ccAddress, String mode) throws Exception {
        // isPublic is a primitive here, so the is_public sent is never null, unlike the Boolean of
        // the system variant.
        return sendSystemNotificationsUsingAPI(subject, description, module, isPublic, moduleId, notificationEntity, notificationType, toAddress, contentType, ccAddress, mode, null, null);
    }

    // ---- the steps a module's notification util overrides (RequestNotificationAPIUtil): the module's own bean where
    // no notification is given, the notification's own recipients, attachments and last conversation here ----

    /** The notification's "to" recipients into the result. */
    public void appendToAddress(NotificationBean notifyBean, EntityBeanObject bean, JSONObject resultJson, String mode) throws Exception {
        // A missing to list is written as an empty array, so the result always has "to".
        resultJson.put("to", notifyBean.getEmailTO() == null ? new JSONArray() : notifyBean.getEmailTO());
    }

    /** The notification's "cc" recipients into the result. */
    public void appendCCAddress(NotificationBean notifyBean, EntityBeanObject bean, JSONObject resultJson) throws Exception {
        resultJson.put("cc", notifyBean.getEmailCC() == null ? new JSONArray() : notifyBean.getEmailCC());
    }

    /** The recipients the sender of a notification entered himself (to, cc, bcc), as he entered them. */
    public void appendOwnNotificationRecipients(NotificationBean notifyBean, JSONObject resultJson) throws Exception {
        // to and cc are always written, empty when unset; bcc appears only when the bean has one.
        resultJson.put("to", notifyBean.getEmailTO() == null ? new JSONArray() : notifyBean.getEmailTO());
        resultJson.put("cc", notifyBean.getEmailCC() == null ? new JSONArray() : notifyBean.getEmailCC());
        if (notifyBean.getEmailBCC() != null) {
            resultJson.put("bcc", notifyBean.getEmailBCC());
        }
    }

    /** The notification's attachments into the result ("attachments", "has_attachments"); the description as it is. */
    public String appendAttachments(NotificationBean notifyBean, EntityBeanObject bean, JSONObject resultJson, String description, String notificationType, Boolean isForLastConv) throws Exception {
        // Merges by id into any attachments the result already holds, so repeated calls add no
        // duplicates. When the notification has none, the result is left as it is and
        // has_attachments is not set. The description comes back unchanged, so an override can
        // rewrite it.
        JSONArray attachments = notifyBean == null ? null : notifyBean.getAttachments();
        if (attachments != null && attachments.length() > 0) {
            resultJson.put("attachments", checkAndAppendArray(attachments, resultJson.optJSONArray("attachments"), NotificationConstants.ID));
            resultJson.put("has_attachments", Boolean.TRUE);
        }
        return description;
    }

    /** The entries of the source whose key is not yet among the target's, appended to it (a new array for none). */
    public JSONArray checkAndAppendArray(JSONArray source, JSONArray target, String key) throws Exception {
        // The target is changed in place and returned; only a null target gets a new array. Keys
        // are read with optString, so entries without the key share the key "" and only the first
        // of them is kept. Set.add also drops repeats within the source. Example: target
        // [{"id":1}], source [{"id":1},{"id":2},{"id":2}] gives [{"id":1},{"id":2}].
        JSONArray result = target == null ? new JSONArray() : target;
        java.util.Set<String> present = new java.util.HashSet<>();
        for (int i = 0; i < result.length(); i++) {
            JSONObject entry = result.optJSONObject(i);
            if (entry != null) {
                present.add(entry.optString(key));
            }
        }
        for (int i = 0; source != null && i < source.length(); i++) {
            JSONObject entry = source.optJSONObject(i);
            if (entry != null && present.add(entry.optString(key))) {
                result.put(entry);
            }
        }
        return result;
    }

    /** As emailsFormatter; when distinct, blank and repeated addresses (in any case) are dropped. */
    public JSONArray emailsFormatter(JSONArray emailArray, Boolean distinct) throws Exception {
        // Null or false keeps the plain behaviour, with duplicates and blanks included.
        if (!Boolean.TRUE.equals(distinct)) {
            return emailsFormatter(emailArray);
        }
        java.util.Set<String> seen = new java.util.HashSet<>();
        JSONArray kept = new JSONArray();
        for (int i = 0; emailArray != null && i < emailArray.length(); i++) {
            String email = emailArray.optString(i, "").trim();
            // Each address is trimmed, and empty ones or the literal text null are skipped.
            // Duplicates are found in lower case with Locale.ROOT, so the default locale cannot
            // change the comparison, and the first spelling wins. Example: ["A@x"," a@x
            // ","","null","b@x"] gives [{"email_id":"A@x"},{"email_id":"b@x"}].
            if (!email.isEmpty() && !"null".equals(email) && seen.add(email.toLowerCase(java.util.Locale.ROOT))) {
                kept.put(email);
            }
        }
        return emailsFormatter(kept);
    }

    /**
     * The formatted addresses without the program's own: "system", the outgoing mail server's senders
     * (OutgoingMailAliases); "group", the groups' mail and reply addresses (Queue_Email, QueueDefinition.REPLYADDRESS).
     */
    public JSONArray removeApplicationMailIdsFromList(JSONArray emailList, List<String> kinds) throws Exception {
        // Each call reads the address tables anew. Kinds other than system and group add nothing,
        // so an empty list of kinds keeps every entry.
        java.util.Set<String> own = new java.util.HashSet<>();
        if (kinds.contains("system")) {
            addAddresses(own, "OutgoingMailAliases", "FROMEMAILID");
        }
        if (kinds.contains("group")) {
            addAddresses(own, "Queue_Email", "EMAIL");
            addAddresses(own, "QueueDefinition", "REPLYADDRESS");
        }
        JSONArray kept = new JSONArray();
        for (int i = 0; emailList != null && i < emailList.length(); i++) {
            JSONObject entry = emailList.optJSONObject(i);
            String email = entry == null ? null : entry.optString(NotificationConstants.EMAIL_ID, null);
            // Comparison is on the trimmed, lower-cased email_id. Entries without one, or that are
            // not objects, are kept, and kept entries are the original elements. Example: with
            // kinds [system] and an alias Help@X, [{"email_id":" help@x"},{"email_id":"u@y"}]
            // gives [{"email_id":"u@y"}].
            if (email == null || !own.contains(email.trim().toLowerCase(java.util.Locale.ROOT))) {
                kept.put(emailList.get(i));
            }
        }
        return kept;
    }

    private static void addAddresses(java.util.Set<String> into, String table, String column) throws Exception {
        // Rows are read with no criteria given. Null column values are skipped, and the rest are
        // stored trimmed and lower-cased to match the comparison in
        // removeApplicationMailIdsFromList.
        Iterator rows = com.adventnet.persistence.DataAccess.get(table, (Criteria) null).getRows(table);
        while (rows.hasNext()) {
            Object address = ((Row) rows.next()).get(column);
            if (address != null) {
                into.add(address.toString().trim().toLowerCase(java.util.Locale.ROOT));
            }
        }
    }

    /** The addresses as a mail header lists them ("Name <address>, …"), HTML-escaped when it may be encoded. */
    public String constructToAddressWithName(JSONArray emails, Boolean canEncode) throws Exception {
        StringBuilder text = new StringBuilder();
        for (int i = 0; emails != null && i < emails.length(); i++) {
            JSONObject entry = emails.optJSONObject(i);
            // Entries may be address objects or plain strings. Empty addresses are skipped, a
            // non-empty name gives "Name <address>", and entries are joined with ", ". Example:
            // [{"email_id":"a@x","name":"Ann"},"b@x"] gives "Ann <a@x>, b@x".
            String email = entry == null ? emails.optString(i, null) : entry.optString(NotificationConstants.EMAIL_ID, null);
            if (email == null || email.isEmpty()) {
                continue;
            }
            String name = entry == null ? null : entry.optString("name", null);
            if (text.length() > 0) {
                text.append(", ");
            }
            text.append(name == null || name.isEmpty() ? email : name + " <" + email + ">");
        }
        // Escaping covers the whole joined text, so with canEncode the example becomes "Ann
        // &lt;a@x&gt;, b@x". A null canEncode counts as false.
        return Boolean.TRUE.equals(canEncode) ? org.apache.commons.lang3.StringEscapeUtils.escapeHtml4(text.toString()) : text.toString();
    }

    /** The notification's conversation as a reply quotes it: its sender, recipients, date, subject and text. */
    public Map<String, String> getLastConversationDetails(NotificationBean notificationBean, EntityBeanObject bean, Boolean canEncode) throws Exception {
        // The keys are the ones replaceConversationDetails reads. A null sender id gives an empty
        // sender; otherwise the sender's mail address is looked up by user id. Address lists go
        // through constructToAddressWithName and are escaped when canEncode is true.
        Map<String, String> details = new HashMap<>();
        Long senderId = notificationBean.getSenderID();
        details.put("sender", senderId == null ? "" : String.valueOf(ServiceDeskUtil.getInstance().getUserEMailID(senderId)));
        details.put("emailTo", constructToAddressWithName(notificationBean.getEmailTO(), canEncode));
        details.put("emailCC", constructToAddressWithName(notificationBean.getEmailCC(), canEncode));
        details.put("emailBCC", constructToAddressWithName(notificationBean.getEmailBCC(), canEncode));
        details.put("date", notificationBean.getSentTimeDisplayValue());
        details.put("subject", notificationBean.getSubject());
        details.put("descriptionToReplace", notificationBean.getDescription());
        return details;
    }

    /**
     * The description with $ConversationDetails replaced by the quoted last conversation (getLastConversationDetails of
     * the module's util): From, Sent, To, Cc, Subject and its text.
     */
    public String replaceConversationDetails(String description, NotificationBean notifyBean, JSONObject resultJson, EntityBeanObject bean, String notificationType, boolean canEncode) throws Exception {
        // Null text, or text without the $ConversationDetails marker, is returned as it is, so the
        // conversation is only fetched when it is needed.
        if (description == null || !description.contains("$ConversationDetails")) {
            return description;
        }
        // Calls this instance's getLastConversationDetails, so a module util's override supplies
        // the details.
        Map<String, String> last = getLastConversationDetails(notifyBean, bean, canEncode);
        StringBuilder quote = new StringBuilder("<div><br>---------- Original Message ----------<br>");
        quote.append("From: ").append(nonNull(last.get("sender"))).append("<br>");
        quote.append("Sent: ").append(nonNull(last.get("date"))).append("<br>");
        quote.append("To: ").append(nonNull(last.get("emailTo"))).append("<br>");
        // The Cc line is left out when there is no cc. From, Sent, To and Subject are always
        // written, empty when missing.
        if (last.get("emailCC") != null && !last.get("emailCC").isEmpty()) {
            quote.append("Cc: ").append(last.get("emailCC")).append("<br>");
        }
        quote.append("Subject: ").append(nonNull(last.get("subject"))).append("<br><br>");
        quote.append(nonNull(last.get("descriptionToReplace"))).append("</div>");
        // String.replace swaps every occurrence of the marker for the same quote block.
        return description.replace("$ConversationDetails", quote.toString());
    }

    private static String nonNull(String value) {
        return value == null ? "" : value;
    }

    /** The attachments a copied notification keeps: here those of the original, as they are. */
    public JSONArray modifyAttachmentsObject(Entity notifyEntity, JSONArray attachArray, Long entityID, Long copiedFromModuleID, Long userId, String copiedFromModule, String parentURL, ArrayList<NavigationInfo> navInfoList) throws Exception {
        return attachArray;
    }

    /**
     * The attachments of the ids whose files lie in the module's folders, put in the result for the notification under
     * the given parent (id and file path: the file is shared, not duplicated).
     */
    public void copyAttachmentsToNotificationEntity(Entity notifyEntity, Long notificationId, Long userId, ArrayList<Long> attachIds, NavigationInfo parentNav, JSONArray copied) throws Exception {
        // An attachment is kept only when its path is not null and contains one of the allowed
        // folder names; it is appended to the caller's array. The base passes the notification
        // entity's name as the folder. Example: with folders [x], /files/x/1.txt passes and
        // /files/y/1.txt does not.
        for (Long attachId : attachIds) {
            String path = AttachmentUtil.getInstance().getAttachmentPath(attachId);
            if (path != null && getAllowedFileAttachmentsDirForCopy(notifyEntity.getName()).stream().anyMatch(path::contains)) {
                copied.put(new JSONObject().put(NotificationConstants.ID, attachId).put("file_path", path));
            }
        }
    }

    /** The attachment folders a notification of the module may copy files from (its own). */
    protected List<String> getAllowedFileAttachmentsDirForCopy(String module) {
        // A new modifiable list each call. The base allows only the name it is given, and a module
        // util can widen the list.
        List<String> folders = new ArrayList<>();
        folders.add(module);
        return folders;
    }

    /** sendMailNotification, the operation's transient state given (the base sends as it is). */
    public void sendMailNotification(NotificationBean notifyBean, NotificationTransientObject notifyTrans) throws Exception {
        sendMailNotification(notifyBean);
    }

    /** The notification templates of the module and type (entity notification_template), as the system user lists them. */
    public APIRequest invokeReplyOrNotificationTemplateAPI(String entityName, Long templateId, String module, String type) throws Exception {
        // Same search as getNotificationJSON, but the caller gets the request back to check
        // success or read its data.
        JSONObject search = new JSONObject().put("field", "module").put("condition", "=").put("values", module).put("logical_operator", "AND");
        search.put("children", new JSONArray().put(new JSONObject().put("field", "type").put("condition", "=").put("values", type).put("logical_operator", "and")));
        return SDPAPIUtil.invokeListAPICall("notification_template", new JSONObject().put("search_criteria", search), null, ServiceDeskUtil.getInstance().getSystemUser(), true, false);
    }

    /** Deletes a draft (e.g. request_draft) at its path, as the signed-in user. */
    public APIRequest deleteDraftUsingAPI(Entity draftEntity, Long draftId, String reqPath) throws Exception {
        return SDPAPIUtil.invokeDeleteAPI(draftEntity.getName(), draftId, reqPath, ServiceDeskUtil.getInstance().getUserIdFromAPIContext(), Boolean.FALSE, Boolean.FALSE, Boolean.FALSE, null);
    }
}
