package com.adventnet.servicedesk.notification.util;

import java.util.HashMap;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.common.StringUtil;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.calvodex.sdpod.v3api.bean.UserBean;
import com.calvodex.sdpod.v3api.handlerimpl.NotificationTemplateHandler;
import com.adventnet.servicedesk.utils.DBUtilities;

/**
 * The text of the notification templates: the subject and content of a notification type (NotificationContent,
 * by NOTIFICATIONTYPE, e.g. RequesterLogin_E-Mail).
 */
public class NotificationStringParser {

    private static final NotificationStringParser INSTANCE = new NotificationStringParser();

    public static NotificationStringParser getInstance() throws Exception {
        return INSTANCE;
    }

    /** The template's content, null when there is no such template. */
    public String getContentConfiguration(String notificationType) throws Exception {
        return getTemplateColumn(notificationType, "CONTENT");
    }

    /** The template's subject, null when there is no such template. */
    public String getSubjectConfiguration(String notificationType) throws Exception {
        return getTemplateColumn(notificationType, "SUBJECT");
    }

    private String getTemplateColumn(String notificationType, String column) throws Exception {
        Row row = DBUtilities.getInstance().getTheFirstRow("NotificationContent", new Criteria(Column.getColumn("NotificationContent", "NOTIFICATIONTYPE"), notificationType, 0));
        return row == null ? null : (String) row.get(column);
    }

    /** Whether the notification type's template is on. */
    public boolean isNotificationEnabled(String notificationType) throws Exception {
        return NotificationFactory.getInstance().isNotificationEnabled(notificationType);
    }

    /** Mails a new user (added with the user's DataObject) the login: userMap's email, fullName, userName and userPwd. */
    public void mailRequesterOnLoginInfo(HashMap userMap, DataObject userDO) throws Exception {
        mailLoginInfo(userMap, (Long) userDO.getFirstValue("AaaUser", "USER_ID"));
    }

    /** As above, for a user added through the API (userMap's userID). */
    public void mailRequesterOnLoginInfo(UserBean user, HashMap userMap) throws Exception {
        mailLoginInfo(userMap, (Long) userMap.get("userID"));
    }

    /**
     * Sends the template EMail_Requester_On_Login_Info with $RequesterName, $LoginName, $Password and $ProductName
     * filled, and records it; a user without a mail address gets none.
     */
    private void mailLoginInfo(HashMap userMap, Long userId) throws Exception {
        String email = (String) userMap.get("email");
        if (email == null || email.trim().isEmpty()) {
            return;
        }
        String[] mail = {getSubjectConfiguration(LOGIN_INFO), getContentConfiguration(LOGIN_INFO)};
        for (int i = 0; i < mail.length; i++) {
            mail[i] = StringUtil.getInstance().replaceNotificationVariable(mail[i], userMap.get("fullName"), "RequesterName");
            mail[i] = StringUtil.getInstance().replaceNotificationVariable(mail[i], userMap.get("userName"), "LoginName");
            mail[i] = StringUtil.getInstance().replaceNotificationVariable(mail[i], userMap.get("userPwd"), "Password");
            mail[i] = StringUtil.getInstance().replaceNotificationVariable(mail[i], SDDataManager.getInstance().getProductName(), "ProductName");
        }
        String messageId = NotificationFactory.getInstance().sendMailNotification(email, mail[0], mail[1]);
        NotificationFactory.getInstance().populateNotificationTable(userId, null, mail[0], mail[1], LOGIN_INFO, messageId, email);
    }

    private static final String LOGIN_INFO = "EMail_Requester_On_Login_Info";

    /**
     * The placeholders that the notification type's subject (isSubject) or content may carry, as choices (id: the
     * placeholder, e.g. $RequestId; name: its label): those that the v3 notification templates of the type's module
     * (NotificationContent.MODULE) offer, the content's with the module's content-only ones.
     */
    public java.util.ArrayList getOptionsForType(javax.servlet.http.HttpServletRequest request, String notifType, boolean isSubject) throws Exception {
        String module = com.adventnet.servicedesk.utils.ServiceDeskUtil.getNotificationModule(notifType);
        org.json.JSONArray variables = module == null ? new org.json.JSONArray() : NotificationTemplateHandler.getAllowedVariablesForModule(module);
        if (!isSubject && variables.length() > 0) {
            variables = NotificationTemplateHandler.addContentSpecificNotificationVariables(module, variables);
        }
        java.util.LinkedHashMap<String, String> options = new java.util.LinkedHashMap<>();
        for (int i = 0; i < variables.length(); i++) {
            options.put(variables.getJSONObject(i).getString("name"), variables.getJSONObject(i).optString("display_name"));
        }
        return com.adventnet.servicedesk.utils.ServiceDeskUtil.getAsArrayList(options);
    }
    /**
     * The text with each $Placeholder named after a column of the DataObject's rows (case aside, e.g. $NotesId)
     * replaced by that column's first value; other placeholders stay for the caller to fill.
     */
    public String getNotificationString(DataObject dataObject, String text) throws Exception {
        if (text == null || dataObject == null || dataObject.isEmpty()) {
            return text;
        }
        java.util.regex.Matcher matcher = java.util.regex.Pattern.compile("\\$(\\w+)").matcher(text);
        StringBuffer buffer = new StringBuffer();
        while (matcher.find()) {
            Object value = null;
            for (java.util.Iterator tables = dataObject.getTableNames().iterator(); value == null && tables.hasNext();) {
                Row row = dataObject.getFirstRow((String) tables.next());
                for (Object column : row.getColumns()) {
                    if (((String) column).equalsIgnoreCase(matcher.group(1))) {
                        value = row.get((String) column);
                        break;
                    }
                }
            }
            matcher.appendReplacement(buffer, java.util.regex.Matcher.quoteReplacement(value == null ? matcher.group() : String.valueOf(value)));
        }
        matcher.appendTail(buffer);
        return buffer.toString();
    }

    /**
     * A refused mail's notice (RequestRejection_E-Mail): each $Placeholder named by the map (the sender's username,
     * email, first_name, middle_name, last_name, the mail's subject) filled with its value.
     */
    public String getRejectNotificationString(String text, HashMap values) throws Exception {
        for (Object key : values.keySet()) {
            text = StringUtil.getInstance().replaceNotificationVariable(text, values.get(key), String.valueOf(key));
        }
        return text;
    }

    /**
     * Mails a requester added from a mail that he was put in his account (the MSP edition's accounts: the edition
     * names the account).
     */
    public void notifyRequesterAccountAutoAssociation(org.json.JSONObject user) throws Exception {
        String account = com.adventnet.servicedesk.utils.MSPFactory.getAccountUtil().getAccountName(user.getJSONObject("account").getLong("id"));
        NotificationFactory.getInstance().sendMailNotification(user.optString("email_id"), account, account);
    }

    /** As above, for a notification of that type to the user (the request's cards of MSUtil). */
    public String getNotificationString(DataObject dataObject, String text, boolean isSubject, Long userId, String notificationType) throws Exception {
        return getNotificationString(dataObject, text);
    }
}
