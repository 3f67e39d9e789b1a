package com.adventnet.servicedesk.notification.util;

import java.io.File;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

import jakarta.mail.Message.RecipientType;
import jakarta.mail.Multipart;
import jakarta.mail.Session;
import jakarta.mail.Transport;
import jakarta.mail.internet.InternetAddress;
import jakarta.mail.internet.MimeBodyPart;
import jakarta.mail.internet.MimeMessage;
import jakarta.mail.internet.MimeMultipart;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.PersistenceImpl;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.kbase.util.AttachmentUtil;
import com.adventnet.servicedesk.util.CacheUtil;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.ServiceDeskException;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.mailutils.OutgoingMail;

import smsgateway.SMSGateway;

/**
 * Sends the service desk's notifications: mails through the enabled outgoing mail server
 * (OutgoingMailServer, from the address of OutgoingMailAliases), the Notification rows that record
 * them, and SMS, through the SMS gateway that the settings name.
 */
public class NotificationFactory {

    private static final NotificationFactory INSTANCE = new NotificationFactory();

    private static final Logger LOGGER = Logger.getLogger(NotificationFactory.class.getName());

    public static NotificationFactory getInstance() {
        return INSTANCE;
    }

    /** The notification template types, by name with their ids. */
    @SuppressWarnings("unchecked")
    public HashMap<String, Long> getNotificationTemplateTypeCache() throws Exception {
        HashMap<String, Long> types = (HashMap<String, Long>) CacheUtil.getFromCache("NOTIFICATION_TEMPLATE_TYPES");
        if (types == null) {
            types = new HashMap<>();
            Iterator<?> rows = DBUtilities.getInstance().getRows("NotificationTemplateType", null).getRows("NotificationTemplateType");
            while (rows.hasNext()) {
                Row row = (Row) rows.next();
                types.put((String) row.get("NAME"), (Long) row.get("TYPEID"));
            }
            CacheUtil.addToCache("NOTIFICATION_TEMPLATE_TYPES", types, Arrays.asList("NotificationTemplateType"));
        }
        return types;
    }

    /** Records a sent notification: to whom, from whom, its title, description, type and mail's message id; returns its id. */
    public Long populateNotificationTable(Long recipientId, Long senderId, String title, String description, String type, String messageId) throws Exception {
        return populateNotificationTable(recipientId, senderId, title, description, type, messageId, null, null, null, null, null, true);
    }

    /** Records a sent notification as above, with the addresses it went to. */
    public Long populateNotificationTable(Long recipientId, Long senderId, String title, String description, String type, String messageId, String toAddress) throws Exception {
        return populateNotificationTable(recipientId, senderId, title, description, type, messageId, toAddress, null, null, null, null, true);
    }

    public Long populateNotificationTable(Long recipientId, Long senderId, String title, String description, String type, String messageId, String toAddress, String ccAddress) throws Exception {
        return populateNotificationTable(recipientId, senderId, title, description, type, messageId, toAddress, ccAddress, null, null, null, true);
    }

    public Long populateNotificationTable(Long recipientId, Long senderId, String title, String description, String type, String messageId, String toAddress, String ccAddress, String attachSize, String module) throws Exception {
        return populateNotificationTable(recipientId, senderId, title, description, type, messageId, toAddress, ccAddress, null, attachSize, module, true);
    }

    public Long populateNotificationTable(Long recipientId, Long senderId, String title, String description, String type, String messageId, String toAddress, String ccAddress, String fileAttachments, String attachSize, String module) throws ServiceDeskException {
        try {
            return populateNotificationTable(recipientId, senderId, title, description, type, messageId, toAddress, ccAddress, fileAttachments, attachSize, module, true);
        } catch (Exception e) {
            throw new ServiceDeskException("The notification could not be recorded: " + title, e);
        }
    }

    /**
     * Records a sent notification (Notification) with the addresses it went to (Notification_Recipients, TO and CC)
     * and whether files went with it; returns its id. The module and the attachments' size are the caller's record.
     */
    public Long populateNotificationTable(Long recipientId, Long senderId, String title, String description, String type, String messageId, String toAddress, String ccAddress, String fileAttachments, String attachSize, String module, boolean isPublic) throws Exception {
        Row row = new Row("Notification");
        row.set("SENDERID", senderId);
        row.set("RECIPIENTID", recipientId);
        row.set("NOTIFICATIONTITLE", title);
        row.set("DESCRIPTION", description);
        row.set("NOTIFICATIONTYPE", type);
        row.set("MESSAGEID", messageId);
        row.set("NOTIFICATIONDATE", System.currentTimeMillis());
        row.set("ISPUBLIC", isPublic);
        row.set("HASATTACHMENTS", fileAttachments != null && !fileAttachments.trim().isEmpty());
        DataObject dataObject = PersistenceImpl.getInstance().constructDataObject();
        dataObject.addRow(row);
        addRecipients(dataObject, row, "TO", toAddress);
        addRecipients(dataObject, row, "CC", ccAddress);
        return (Long) DataAccess.add(dataObject).getFirstValue("Notification", "NOTIFICATIONID");
    }

    /** The table that links a module's records (the module by its API path name) to their notifications, and its record column. */
    private static final Map<String, String[]> CONVERSATION_TABLES = Map.of(
            "contracts", new String[] {"Notify_Contract", "CONTRACTID"},
            "purchase_orders", new String[] {"Notify_PO", "PURCHASEORDERID"});

    /**
     * The notifications (Notification) of a record of the module, oldest or newest first, from the start index (from 1)
     * as many as rowCount; those the system user sent only with needSystemNotification.
     */
    public DataObject getGivenRangeOfConversationDO(String module, Long moduleId, Long startIndex, Long rowCount, boolean needSystemNotification, boolean isAscending) throws Exception {
        String[] link = CONVERSATION_TABLES.get(module);
        if (link == null) {
            throw new IllegalArgumentException("No notifications are kept for the module " + module);
        }
        SelectQuery query = new SelectQueryImpl(Table.getTable("Notification"));
        query.addJoin(new Join("Notification", link[0], new String[] {"NOTIFICATIONID"}, new String[] {"NOTIFICATIONID"}, Join.INNER_JOIN));
        query.addSelectColumn(Column.getColumn("Notification", "*"));
        Criteria criteria = new Criteria(Column.getColumn(link[0], link[1]), moduleId, 0);
        if (!needSystemNotification) {
            criteria = criteria.and(new Criteria(Column.getColumn("Notification", "SENDERID"), ServiceDeskUtil.getInstance().getSystemUser(), 1));
        }
        query.setCriteria(criteria);
        query.addSortColumn(new SortColumn(Column.getColumn("Notification", "NOTIFICATIONDATE"), isAscending));
        query.setRange(new Range(startIndex.intValue(), rowCount.intValue()));
        return DataAccess.get(query);
    }

    private void addRecipients(DataObject dataObject, Row notification, String kind, String addresses) throws Exception {
        for (String address : addresses == null ? new String[0] : addresses.split(",")) {
            if (!address.trim().isEmpty()) {
                Row recipient = new Row("Notification_Recipients");
                recipient.set("NOTIFICATIONID", notification.get("NOTIFICATIONID"));
                recipient.set("TO_CC_BCC", kind);
                recipient.set("RECIPIENT_EMAIL", address.trim());
                dataObject.addRow(recipient);
            }
        }
    }

    /**
     * The files of a notification's attachments, named comma separated: each where the signed-in user's upload for the
     * request's notify module (its "notifymodule" attribute) waits (AttachmentUtil.getTemporaryPath).
     */
    public String[] getAttachmentArray(javax.servlet.http.HttpServletRequest request, String fileNames) throws Exception {
        String module = (String) request.getAttribute("notifymodule");
        Long userId = ServiceDeskUtil.getInstance().getLoggedInUserID(request);
        java.util.List<String> files = new java.util.ArrayList<>();
        for (String name : fileNames == null ? new String[0] : fileNames.split(",")) {
            if (!name.trim().isEmpty()) {
                files.add(com.adventnet.servicedesk.kbase.util.AttachmentUtil.getInstance().getTemporaryPath(module, userId, name.trim()));
            }
        }
        return files.toArray(new String[0]);
    }

    /**
     * One notification of a change (Notify_Change ties it, as the mail fetcher's tables of the Change module name them)
     * with its text (NotificationToDesc), recipients (Notification_Recipients) and attachments (Notify_Attachments,
     * SDeskAttachment); empty when the change has no such notification.
     */
    public DataObject getSingleNotificationnDO(String module, Long moduleId, long notificationId) throws Exception {
        if (!"changes".equalsIgnoreCase(module) && !"change".equalsIgnoreCase(module)) {
            throw new IllegalArgumentException("The notifications of " + module + " are not kept with Notification");
        }
        SelectQuery query = new SelectQueryImpl(Table.getTable("Notification"));
        query.addJoin(new Join("Notification", "Notify_Change", new String[]{"NOTIFICATIONID"}, new String[]{"NOTIFICATIONID"}, Join.INNER_JOIN));
        for (String table : new String[]{"NotificationToDesc", "Notification_Recipients", "Notify_Attachments"}) {
            query.addJoin(new Join("Notification", table, new String[]{"NOTIFICATIONID"}, new String[]{"NOTIFICATIONID"}, Join.LEFT_JOIN));
        }
        query.addJoin(new Join("Notify_Attachments", "SDeskAttachment", new String[]{"ATTACHMENTID"}, new String[]{"ATTACHMENTID"}, Join.LEFT_JOIN));
        for (String table : new String[]{"Notification", "NotificationToDesc", "Notification_Recipients", "SDeskAttachment"}) {
            query.addSelectColumn(Column.getColumn(table, "*"));
        }
        query.setCriteria(new Criteria(Column.getColumn("Notify_Change", "CHANGEID"), moduleId, 0)
                .and(new Criteria(Column.getColumn("Notification", "NOTIFICATIONID"), notificationId, 0)));
        return DataAccess.get(query);
    }

    /**
     * Sends the mail of a notification as the v3 API gives it ({"notification": {"title", "description",
     * "db_description" (what is kept of the description; the one sent when absent), "to", "cc" (arrays of addresses),
     * "type"}, "fromID": the sender, else the signed-in user}; title and descriptions URL-encoded) and records it
     * (Notification, under the module's name); answers its "messageId" and "notificationId".
     */
    public JSONObject persistNotificationJSON(JSONObject input, String module, Long moduleId) throws Exception {
        JSONObject notification = input.getJSONObject("notification");
        String title = URLDecoder.decode(notification.optString("title", ""), StandardCharsets.UTF_8);
        String description = URLDecoder.decode(notification.optString("description", ""), StandardCharsets.UTF_8);
        String kept = notification.has("db_description") ? URLDecoder.decode(notification.getString("db_description"), StandardCharsets.UTF_8) : description;
        String to = joinAddresses(notification.optJSONArray("to"));
        String cc = joinAddresses(notification.optJSONArray("cc"));
        String messageId = sendMailNotification(to, title, description, cc, "text/html");
        Long sender = input.has("fromID") ? input.getLong("fromID") : ServiceDeskUtil.getInstance().getUserId();
        Long notificationId = populateNotificationTable(null, sender, title, kept, notification.optString("type", null), messageId, to, cc, null, module);
        return new JSONObject().put("messageId", messageId).put("notificationId", notificationId);
    }

    private String joinAddresses(JSONArray addresses) {
        StringBuilder joined = new StringBuilder();
        for (int i = 0; addresses != null && i < addresses.length(); i++) {
            joined.append(joined.length() > 0 ? "," : "").append(addresses.getString(i));
        }
        return joined.length() > 0 ? joined.toString() : null;
    }

    public String sendMail(OutgoingMail mail) throws Exception {
        List ids = mail.getAttachmentIds();
        String[] files = new String[ids == null ? 0 : ids.size()];
        for (int i = 0; i < files.length; i++) {
            files[i] = AttachmentUtil.getInstance().getAttachmentPath(Long.parseLong(String.valueOf(ids.get(i))));
        }
        return sendMailNotification(null, mail.getToAddress(), mail.getTitle(), mail.getDescription(), mail.getCcAddress(), mail.getContentType(), files, null, null, mail.getInReplyTo(), null, null, null, null);
    }

    /** Sends a mail from the server's address, as HTML; returns its message id. */
    public String sendMailNotification(String toAddress, String subject, String content) throws Exception {
        return sendMailNotification(toAddress, subject, content, null, "text/html");
    }

    /** Sends an HTML mail from the server's address, with the copy to the cc addresses; returns its message id. */
    public String sendMailNotificationAsHtml(String toAddress, String subject, String content, String ccAddress) throws Exception {
        return sendMailNotification(toAddress, subject, content, ccAddress, "text/html");
    }

    /** Sends an HTML mail from the server's address, with the copy to the cc addresses and the attached files; returns its message id. */
    public String sendMailNotificationAsHtml(String toAddress, String subject, String content, String ccAddress, String[] attachFiles) throws Exception {
        return sendMailNotification(toAddress, subject, content, ccAddress, "text/html", attachFiles);
    }

    /** Sends a plain text mail from the server's address, with the copy to the cc addresses; returns its message id. */
    public String sendMailNotification(String toAddress, String subject, String content, String ccAddress) throws Exception {
        return sendMailNotification(toAddress, subject, content, ccAddress, "text/plain");
    }

    /** Sends a mail from the server's address; returns its message id. */
    public String sendMailNotification(String toAddress, String subject, String content, String ccAddress, String contentType) throws Exception {
        return sendMailNotification(null, toAddress, subject, content, ccAddress, contentType, null, null, null, null, null, null, null, null);
    }

    /** Sends a mail from the server's address with the attached files; returns its message id. */
    public String sendMailNotification(String toAddress, String subject, String content, String ccAddress, String contentType, String[] attachFiles) throws Exception {
        return sendMailNotification(null, toAddress, subject, content, ccAddress, contentType, attachFiles, null, null, null, null, null, null, null);
    }

    /** Sends a mail as above for the user, with its inline images (content id, file) that the content names as cid:ID. */
    public String sendMailNotification(String toAddress, String subject, String content, String ccAddress, String contentType, String[] attachFiles, Long userId, HashMap inlineImages) throws Exception {
        return send(null, toAddress, subject, content, ccAddress, contentType, attachFiles, null, inlineImages);
    }

    /** Sends a mail as above; the inline images are files, comma separated, each named by its file name. */
    public String sendMailNotification(String toAddress, String subject, String content, String ccAddress, String contentType, String[] attachFiles, Long userId, String inlineAttachments) throws Exception {
        HashMap<String, String> inlineImages = new HashMap<>();
        for (String file : inlineAttachments == null ? new String[0] : inlineAttachments.split(",")) {
            if (!file.trim().isEmpty()) {
                inlineImages.put(new File(file.trim()).getName(), file.trim());
            }
        }
        return send(null, toAddress, subject, content, ccAddress, contentType, attachFiles, null, inlineImages);
    }

    /**
     * Sends a mail (from the sender, else the server's address) with its attached files, as a reply
     * to the inReplyTo message when given; returns its message id. The user, queue, report, module
     * and partial flag are the caller's own record of it.
     */
    public String sendMailNotification(String sender, String toAddress, String subject, String content, String ccAddress, String contentType, String[] attachFiles,
            Long userId, Long queueId, String inReplyTo, String reportTitle, String module, Long moduleId, Boolean isPartial) throws Exception {
        return send(sender, toAddress, subject, content, ccAddress, contentType, attachFiles, inReplyTo, null);
    }

    private String send(String sender, String toAddress, String subject, String content, String ccAddress, String contentType, String[] attachFiles,
            String inReplyTo, Map<?, ?> inlineImages) throws Exception {
        Row server = DBUtilities.getInstance().getTheFirstRow("OutgoingMailServer", new Criteria(Column.getColumn("OutgoingMailServer", "ISENABLED"), true, 0));
        if (server == null) {
            throw new IllegalStateException("No outgoing mail server is configured");
        }
        Properties properties = new Properties();
        properties.put("mail.smtp.host", server.get("HOSTNAME"));
        Row port = server.get("PORTID") == null ? null
                : DBUtilities.getInstance().getTheFirstRow("MailPortDetails", new Criteria(Column.getColumn("MailPortDetails", "PORTID"), server.get("PORTID"), 0));
        if (port != null) {
            properties.put("mail.smtp.port", String.valueOf(port.get("PORT")));
        }
        MimeMessage message = new MimeMessage(Session.getInstance(properties));
        if (sender == null) {
            Row alias = DBUtilities.getInstance().getTheFirstRow("OutgoingMailAliases", new Criteria(Column.getColumn("OutgoingMailAliases", "SERVERID"), server.get("SERVERID"), 0));
            message.setFrom(alias == null ? null : new InternetAddress((String) alias.get("FROMEMAILID"), (String) alias.get("SENDERNAME")));
        } else {
            message.setFrom(new InternetAddress(sender));
        }
        message.setRecipients(RecipientType.TO, InternetAddress.parse(toAddress));
        if (ccAddress != null && !ccAddress.trim().isEmpty()) {
            message.setRecipients(RecipientType.CC, InternetAddress.parse(ccAddress));
        }
        if (inReplyTo != null) {
            message.setHeader("In-Reply-To", inReplyTo);
        }
        message.setSubject(subject, "UTF-8");
        Multipart body = new MimeMultipart();
        MimeBodyPart text = new MimeBodyPart();
        text.setContent(content, contentType == null ? "text/html; charset=utf-8" : contentType);
        body.addBodyPart(text);
        for (String file : attachFiles == null ? new String[0] : attachFiles) {
            MimeBodyPart attachment = new MimeBodyPart();
            attachment.attachFile(new File(file));
            body.addBodyPart(attachment);
        }
        if (inlineImages != null) {
            for (Map.Entry<?, ?> image : inlineImages.entrySet()) {
                MimeBodyPart inline = new MimeBodyPart();
                inline.attachFile(new File(String.valueOf(image.getValue())));
                inline.setContentID("<" + image.getKey() + ">");
                inline.setDisposition(MimeBodyPart.INLINE);
                body.addBodyPart(inline);
            }
        }
        message.setContent(body);
        message.saveChanges();
        Transport.send(message);
        return message.getMessageID();
    }

    /**
     * Sends an SMS (its subject, then its content) through the SMS gateway that the settings name
     * (GlobalConfig "gateway" of "sms_configurations"); returns its message id, null when none is named
     * or the sending fails.
     */
    public String sendSMSNotification(String actionName, Long entityId, String toNumber, String subject, String content, Long userId) {
        try {
            String gateway = GlobalConfigUtil.getInstance().getGlobalConfigValue("gateway", "sms_configurations");
            return gateway == null ? null : new SMSGateway(gateway).send(toNumber, subject == null ? content : subject + "\n" + content);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "The SMS to " + toNumber + " was not sent", e);
            return null;
        }
    }

    /**
     * Where the user is notified by the mode: his e-mail address for "E-Mail", his mobile number for "SMS"
     * (AaaContactInfo); null for a user without one or another mode.
     */
    public String getNotifyToAddress(Long userId, String mode) throws Exception {
        String column = "E-Mail".equals(mode) ? "EMAILID" : "SMS".equals(mode) ? "MOBILE" : null;
        return userId == null || column == null ? null : getContactInfo("AaaUserContactInfo", "USER_ID", userId, column);
    }

    /** The column of the contact details (AaaContactInfo) that the link table ties to the id; null when blank or none. */
    private String getContactInfo(String linkTable, String idColumn, Long id, String column) throws Exception {
        com.adventnet.ds.query.SelectQuery query = new com.adventnet.ds.query.SelectQueryImpl(com.adventnet.ds.query.Table.getTable(linkTable));
        query.addJoin(new com.adventnet.ds.query.Join(linkTable, "AaaContactInfo", new String[]{"CONTACTINFO_ID"}, new String[]{"CONTACTINFO_ID"}, com.adventnet.ds.query.Join.INNER_JOIN));
        query.addSelectColumn(Column.getColumn("AaaContactInfo", "*"));
        query.addSelectColumn(Column.getColumn(linkTable, "*"));
        query.setCriteria(new Criteria(Column.getColumn(linkTable, idColumn), id, 0));
        DataObject contact = DBUtilities.getInstance().getRows(query);
        Object value = contact.containsTable("AaaContactInfo") ? contact.getFirstValue("AaaContactInfo", column) : null;
        return value == null || value.toString().trim().isEmpty() ? null : value.toString();
    }

    /**
     * Who the contract's mail goes to: its creator for "Owner" (MaintenanceContract.CREATEDBY), its vendor for "Vendor"
     * (MAINTENANCEVENDOR); null for another or an unknown contract.
     */
    public Long getFromContract(Long contractId, String whom) throws Exception {
        String column = "Owner".equals(whom) ? "CREATEDBY" : "Vendor".equals(whom) ? "MAINTENANCEVENDOR" : null;
        Row contract = column == null ? null : DBUtilities.getInstance().getTheFirstRow("MaintenanceContract", new Criteria(Column.getColumn("MaintenanceContract", "CONTRACTID"), contractId, 0));
        return contract == null ? null : (Long) contract.get(column);
    }

    /** The e-mail address of the organization (a vendor, a site: SDOrgContactInfo's AaaContactInfo); null without one. */
    public String getOrganizationMailId(Long orgId) throws Exception {
        return orgId == null ? null : getContactInfo("SDOrgContactInfo", "ORG_ID", orgId, "EMAILID");
    }

    /**
     * The subject and content of the contract's notification of that name and mode (the template "<name>_<mode>", as
     * "Contract_E-Mail"), each $COLUMN filled from the contract's row (MaintenanceContract); "" for a part without a template.
     */
    public java.util.ArrayList<String> getContractContent(String name, String mode, Long contractId) throws Exception {
        DataObject contract = DBUtilities.getInstance().getRows("MaintenanceContract", new Criteria(Column.getColumn("MaintenanceContract", "CONTRACTID"), contractId, 0));
        java.util.ArrayList<String> content = new java.util.ArrayList<>();
        for (String part : getNotificationContent(name + "_" + mode, contract)) {
            content.add(part == null ? "" : part);
        }
        return content;
    }

    /** The notification template rows (NotificationContent) of the notification type. */
    public DataObject getNotificationDetails(String notificationType) throws Exception {
        return DBUtilities.getInstance().getRows("NotificationContent", new Criteria(Column.getColumn("NotificationContent", "NOTIFICATIONTYPE"), notificationType, 0));
    }

    /** The notification template row (NotificationContent) of the id. */
    public DataObject getNotificationDetails(Long notificationContentId) throws Exception {
        return DBUtilities.getInstance().getRows("NotificationContent", new Criteria(Column.getColumn("NotificationContent", "NOTIFICATIONCONTENTID"), notificationContentId, 0));
    }

    /** A column's value (SUBJECT, CONTENT, ...) of the notification type's template; null when there is none. */
    public String getNotificationConfigEntry(String notificationType, String column) throws Exception {
        DataObject details = getNotificationDetails(notificationType);
        Object value = details.containsTable("NotificationContent") ? details.getFirstValue("NotificationContent", column) : null;
        return value == null ? null : String.valueOf(value);
    }

    /**
     * The notification type's subject and content with each $NAME of them filled from the details: the value of the
     * first of its rows that has the column NAME (any case). A $variable that no column fills stays for the caller.
     */
    public String[] getNotificationContent(String notificationType, DataObject details) throws Exception {
        String[] content = {getNotificationConfigEntry(notificationType, "SUBJECT"), getNotificationConfigEntry(notificationType, "CONTENT")};
        for (int i = 0; i < content.length; i++) {
            Matcher variable = Pattern.compile("\\$(\\w+)").matcher(content[i] == null ? "" : content[i]);
            StringBuffer filled = new StringBuffer();
            while (variable.find()) {
                Object value = getDetail(details, variable.group(1));
                variable.appendReplacement(filled, Matcher.quoteReplacement(value == null ? variable.group() : String.valueOf(value)));
            }
            content[i] = content[i] == null ? null : variable.appendTail(filled).toString();
        }
        return content;
    }

    private Object getDetail(DataObject details, String name) throws Exception {
        for (Object table : details == null ? List.of() : details.getTableNames()) {
            Iterator<?> rows = details.getRows((String) table);
            while (rows.hasNext()) {
                Row row = (Row) rows.next();
                for (Object column : row.getColumns()) {
                    if (name.equalsIgnoreCase((String) column) && row.get((String) column) != null) {
                        return row.get((String) column);
                    }
                }
            }
        }
        return null;
    }

    /**
     * Sends the notification type's filled template (getNotificationContent) to the user's mail address and records
     * it; returns the ids of the notifications sent (none when the template is off, or the user has no address).
     */
    public Vector<Long> sendNotification(String notificationType, DataObject details, Long userId) throws Exception {
        Vector<Long> ids = new Vector<>();
        String toAddress = ServiceDeskUtil.getInstance().getUserEMailID(userId);
        if (isNotificationEnabled(notificationType) && toAddress != null && !toAddress.trim().isEmpty()) {
            String[] content = getNotificationContent(notificationType, details);
            String messageId = sendMailNotification(toAddress, content[0], content[1]);
            ids.add(populateNotificationTable(userId, null, content[0], content[1], notificationType, messageId, toAddress));
        }
        return ids;
    }

    /** The content of the notification type's template ("RequesterInfo_E-Mail"); empty when there is none. */
    public String getContentConfiguration(String notificationType) throws Exception {
        String content = getNotificationConfigEntry(notificationType, "CONTENT");
        return content == null ? "" : content;
    }

    /** Whether the notification type's template is on; false when there is none. */
    public boolean isNotificationEnabled(String notificationType) throws Exception {
        return "true".equalsIgnoreCase(getNotificationConfigEntry(notificationType, "ISENABLED"));
    }

    /** Turns the notification type's templates on or off. */
    public void setNotificationStatus(String notificationType, Boolean enabled) throws Exception {
        DBUtilities.getInstance().updateColumnStatus("NotificationContent", "ISENABLED", enabled, new Criteria(Column.getColumn("NotificationContent", "NOTIFICATIONTYPE"), notificationType, 0));
    }

    /** The addresses (by user id) of the escalation's users and the organisation's administrators (DBMonitoring.getUsersToNofity). */
    public java.util.Hashtable getUsersToNofity(Long escalateToId, String type) throws Exception {
        return com.calvodex.servicedesk.perf.DBMonitoring.getInstance().getUsersToNofity(escalateToId, type);
    }
    /** Records a sent mail as a notification of its module's record (its type, message id and addresses); returns its id. */
    public Long populateNotificationWithModule(com.calvodex.servicedesk.mailutils.OutgoingMail mail) throws Exception {
        return populateNotificationTable(null, null, mail.getTitle(), mail.getDescription(), mail.getNotificationType(), mail.getMessageId(), mail.getToAddress(), mail.getCcAddress(), null, null, mail.getModule(), true);
    }

    /** Sets the subject and content of the notification type's template (NotificationContent). */
    public void updateNotificationContent(String notificationType, String subject, String content) throws Exception {
        Criteria ofType = new Criteria(Column.getColumn("NotificationContent", "NOTIFICATIONTYPE"), notificationType, 0);
        DBUtilities.getInstance().updateColumnStatus("NotificationContent", "SUBJECT", subject, ofType);
        DBUtilities.getInstance().updateColumnStatus("NotificationContent", "CONTENT", content, ofType);
    }

    /** Sends a mail as above for the user, with its inline images, as a reply to the inReplyTo message when given. */
    public String sendMailNotification(String toAddress, String subject, String content, String ccAddress, String contentType, String[] attachFiles, Long userId, HashMap inlineImages, String inReplyTo) throws Exception {
        return send(null, toAddress, subject, content, ccAddress, contentType, attachFiles, inReplyTo, inlineImages);
    }

    /**
     * The query of the module's record whose columns a notice's placeholders name: its row ("Change": ChangeDetails,
     * another module its table of that name), by its id (the module's name and ID: CHANGEID, PROBLEMID).
     */
    public SelectQuery getSelectQuery(String module, Long id) {
        String table = "Change".equals(module) ? "ChangeDetails" : module;
        SelectQuery query = new SelectQueryImpl(Table.getTable(table));
        query.addSelectColumn(Column.getColumn(table, "*"));
        query.setCriteria(new Criteria(Column.getColumn(table, module.toUpperCase() + "ID"), id, 0));
        return query;
    }
}
