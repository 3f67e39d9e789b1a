package com.adventnet.servicedesk.common;

import com.adventnet.servicedesk.util.CacheUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.entity.Entity;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Properties;

import jakarta.mail.Session;
import jakarta.mail.Store;
import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.setup.form.EMailDefForm;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.calvodex.servicedesk.mailutils.MailAuthType;

/** Mail helpers: the mail entities, the ids of sent mails, and the mail settings of inline images. */
public class MailUtilities {

    private static final MailUtilities INSTANCE = new MailUtilities();

    public static MailUtilities getInstance() {
        return INSTANCE;
    }

    public static boolean isNullOrEmptyString(String value) {
        return value == null || value.trim().isEmpty();
    }

    /** Whether the entity is a mail (the mail entity or one of its kinds, e.g. "mail_conversation"). */
    public static boolean isMailEntity(Entity entity) {
        String name = entity.getName();
        return "mail".equals(name) || name.startsWith("mail_") || name.endsWith("_mail");
    }

    /** Remembers a sent mail's message id with the time it was sent, for replies to find it. */
    public void addToMessageIdCache(String messageId, Long sentTime) {
        CacheUtil.addToLRUCommonCache("MAIL_MESSAGE_IDS", messageId, sentTime, null);
    }

    /** Whether inline images of mails are taken without checking them (Mail setting SKIP_INLINE_VALIDATION). */
    public boolean getSkipInlineValidation() throws Exception {
        return Boolean.parseBoolean(GlobalConfigUtil.getInstance().getGlobalConfigValue("SKIP_INLINE_VALIDATION", "Mail"));
    }

    /** The largest inline image of a mail in KB (Mail setting INLINE_IMAGE_MAX_SIZE); -1 for no limit. */
    public Long getInlineImageMaxSizeUploadForMail() {
        try {
            return Long.valueOf(GlobalConfigUtil.getInstance().getGlobalConfigValue("INLINE_IMAGE_MAX_SIZE", "Mail", "-1"));
        } catch (Exception e) {
            return -1L;
        }
    }

    /**
     * The connect and read timeout of the mail server's HTTP calls (OAuth tokens) in milliseconds
     * (Mail setting HTTP_TIMEOUT); 0, the HTTP client's default, waits without limit.
     */
    public int getTimeOutForHTTP() throws Exception {
        return Integer.parseInt(GlobalConfigUtil.getInstance().getGlobalConfigValue("HTTP_TIMEOUT", "Mail", "0"));
    }

    /** Puts a failure message on the mail settings page's request (ServiceDeskUtil.addFailureMessage). */
    public static void setFailureAlert(HttpServletRequest request, String message, boolean encoded) {
        ServiceDeskUtil.addFailureMessage(request, message, encoded);
    }

    /**
     * Puts the failure message of a refused save on the page: the one that the messages give for the error's name
     * (ServiceDeskUtil.getAdventNetErrorString of the code, e.g. ER_DUP_ENTRY), else the default message.
     */
    public static void setFailureAlert(HttpServletRequest request, int errorCode, Properties messages, String defaultMessage) {
        String name = ServiceDeskUtil.getInstance().getAdventNetErrorString(errorCode);
        setFailureAlert(request, name != null && messages.containsKey(name) ? messages.getProperty(name) : defaultMessage, true);
    }

    public static void setFailureAlert(HttpServletRequest request, String message) {
        setFailureAlert(request, message, true);
    }

    public static void setSuccessAlert(HttpServletRequest request, String message) {
        ServiceDeskUtil.addSuccessMessage(request, message);
    }

    public static void setWarningAlert(HttpServletRequest request, String message) {
        ServiceDeskUtil.addWarningMessage(request, message);
    }

    public static void setInfoAlert(HttpServletRequest request, String message) {
        request.setAttribute("operation_info", message);
    }

    /** The alert of a connectivity check (checkIncomingConnectivity): its message as a success or a failure. */
    public static void setAlert(HttpServletRequest request, JSONObject result) {
        if ("success".equals(result.optString("status"))) {
            setSuccessAlert(request, result.optString("message"));
        } else {
            setFailureAlert(request, result.optString("message"), true);
        }
    }

    /** The row of the table in the DataObject whose auth type column holds the type's id; null when there is none. */
    public static Row getRowByAuthType(DataObject dataObject, String tableName, String authTypeColumn, MailAuthType authType) throws Exception {
        if (dataObject == null || !dataObject.containsTable(tableName)) {
            return null;
        }
        return dataObject.getRow(tableName, new Criteria(Column.getColumn(tableName, authTypeColumn), MailAuthType.getId(authType), 0));
    }

    /** The request's parameters whose names begin with the prefix (e.g. incJavaOauthHost for incJavaOauth). */
    public static Properties extractOauthPropsFromRequest(HttpServletRequest request, String prefix) {
        Properties properties = new Properties();
        for (Enumeration<String> names = request.getParameterNames(); names.hasMoreElements();) {
            String name = names.nextElement();
            if (name.startsWith(prefix) && request.getParameter(name) != null) {
                properties.setProperty(name, request.getParameter(name));
            }
        }
        return properties;
    }

    /** The fetching option of the enabled incoming server: javamail or ews; null when none is enabled. */
    public String getSelectedIncomingServer() throws Exception {
        return getSelectedServer("IncomingMailServer", "IncomingEWSServer");
    }

    /** The sending option of the enabled outgoing server: javamail or ews; null when none is enabled. */
    public String getSelectedOutgoingServer() throws Exception {
        return getSelectedServer("OutgoingMailServer", "OutgoingEWSServer");
    }

    private String getSelectedServer(String javaMailTable, String ewsTable) throws Exception {
        if (DBUtilities.getInstance().getTheFirstRow(javaMailTable, new Criteria(Column.getColumn(javaMailTable, "ISENABLED"), true, 0)) != null) {
            return "javamail";
        }
        return DBUtilities.getInstance().getTheFirstRow(ewsTable, new Criteria(Column.getColumn(ewsTable, "ISENABLED"), true, 0)) != null ? "ews" : null;
    }

    /**
     * The incoming settings that fetching by mail and by EWS share (Mail settings): the fetch interval in minutes, new
     * requests refused but from the exception list's addresses, mail debugging, and the error folder's settings.
     */
    public HashMap<String, Object> getCommonMailProperties() throws Exception {
        GlobalConfigUtil config = GlobalConfigUtil.getInstance();
        HashMap<String, Object> properties = new HashMap<>();
        properties.put("fetchinterval", Long.valueOf(config.getGlobalConfigValue("fetchinterval", "Mail", "1")));
        properties.put("disablenewrequest", Boolean.valueOf(config.getGlobalConfigValue("disablenewrequest", "Mail")));
        properties.put("exceptionlist", config.getGlobalConfigValue("exceptionlist", "Mail"));
        properties.put("maildebug", Boolean.valueOf(config.getGlobalConfigValue("maildebug", "Mail")));
        properties.put("ERRORFOLDERENABLED", Boolean.valueOf(config.getGlobalConfigValue("ERRORFOLDERENABLED", "Mail")));
        properties.put("ERRORFOLDERNAME", config.getGlobalConfigValue("ERRORFOLDERNAME", "Mail"));
        properties.put("ERRORSTOPMAILFETCHING", Boolean.valueOf(config.getGlobalConfigValue("ERRORSTOPMAILFETCHING", "Mail")));
        properties.put("ERRORMAILSTHRESHOLD", Long.valueOf(config.getGlobalConfigValue("ERRORMAILSTHRESHOLD", "Mail", "0")));
        properties.put("ERRORMAILNOTIFICATIONENABLED", Boolean.valueOf(config.getGlobalConfigValue("ERRORMAILNOTIFICATIONENABLED", "Mail")));
        return properties;
    }

    /** Keeps the settings page's shared incoming settings (getCommonMailProperties); a check box is on when it says on or true. */
    public void setCommonMailProperties(EMailDefForm form) throws Exception {
        GlobalConfigUtil config = GlobalConfigUtil.getInstance();
        if (!isNullOrEmptyString(form.getFetchInterval())) {
            config.addOrUpdateGlobalConfig("fetchinterval", "Mail", String.valueOf(Long.parseLong(form.getFetchInterval().trim())));
        }
        config.addOrUpdateGlobalConfig("disablenewrequest", "Mail", String.valueOf(isOn(form.getDisableNewRequest())));
        config.addOrUpdateGlobalConfig("exceptionlist", "Mail", form.getExceptionList());
        config.addOrUpdateGlobalConfig("maildebug", "Mail", String.valueOf(isOn(form.getEnableDebug())));
        config.addOrUpdateGlobalConfig("ERRORFOLDERENABLED", "Mail", String.valueOf(isOn(form.getErrorFolderOption())));
        config.addOrUpdateGlobalConfig("ERRORFOLDERNAME", "Mail", form.getErrorFolderName());
        config.addOrUpdateGlobalConfig("ERRORSTOPMAILFETCHING", "Mail", String.valueOf(isOn(form.getStopMailFetching())));
        if (!isNullOrEmptyString(form.getErrorFolderThreshold())) {
            config.addOrUpdateGlobalConfig("ERRORMAILSTHRESHOLD", "Mail", String.valueOf(Long.parseLong(form.getErrorFolderThreshold().trim())));
        }
        config.addOrUpdateGlobalConfig("ERRORMAILNOTIFICATIONENABLED", "Mail", String.valueOf(isOn(form.getErrorNotification())));
    }

    private static boolean isOn(String value) {
        return "on".equalsIgnoreCase(value) || "true".equalsIgnoreCase(value);
    }

    /** Whether the outgoing server asks for a login (Mail setting SMTPAUTHREQUIRED). */
    public boolean isSMTPAuthRequired() throws Exception {
        return Boolean.parseBoolean(GlobalConfigUtil.getInstance().getGlobalConfigValue("SMTPAUTHREQUIRED", "Mail"));
    }

    public void setSMTPAuthentication(boolean required) throws Exception {
        GlobalConfigUtil.getInstance().addOrUpdateGlobalConfig("SMTPAUTHREQUIRED", "Mail", String.valueOf(required));
    }

    /** Whether the account's outgoing server asks for a login; no account (null or 0): the shared setting. */
    public boolean isSMTPAuthRequired(Long accountId) throws Exception {
        return Boolean.parseBoolean(GlobalConfigUtil.getInstance().getGlobalConfigValue(smtpAuthParameter(accountId), "Mail"));
    }

    public void setSMTPAuthentication(boolean required, Long accountId) throws Exception {
        GlobalConfigUtil.getInstance().addOrUpdateGlobalConfig(smtpAuthParameter(accountId), "Mail", String.valueOf(required));
    }

    private static String smtpAuthParameter(Long accountId) {
        return accountId == null || accountId == 0L ? "SMTPAUTHREQUIRED" : "SMTPAUTHREQUIRED_" + accountId;
    }

    /** Every port row (MailPortDetails): the shared ones and the accounts' own. */
    public DataObject getMailPortDetails() throws Exception {
        return DataAccess.get("MailPortDetails", (Criteria) null);
    }

    /**
     * The account's own ports (null: the shared ones), by auth type and protocol:
     * {"basic": {"smtp": {"port", "tls", "portid"}, ...}, "oauth": {...}}.
     */
    public JSONObject getMailPortDetailsJson(Long accountId) throws Exception {
        JSONObject ports = new JSONObject();
        Iterator rows = DataAccess.get("MailPortDetails", new Criteria(Column.getColumn("MailPortDetails", "ACCOUNTID"), accountId, 0)).getRows("MailPortDetails");
        while (rows.hasNext()) {
            Row row = (Row) rows.next();
            String authType = MailAuthType.fromValue(String.valueOf(row.get("AUTHTYPEID"))).name().toLowerCase();
            JSONObject port = new JSONObject().put("port", row.get("PORT")).put("tls", Boolean.TRUE.equals(row.get("TLSENABLED"))).put("portid", row.get("PORTID"));
            if (!ports.has(authType)) {
                ports.put(authType, new JSONObject());
            }
            ports.getJSONObject(authType).put((String) row.get("EMAILTYPE"), port);
        }
        return ports;
    }

    /**
     * The outgoing Graph servers of the account (null or 0: those of no account) with their mapping rows, read anew
     * on each call, so the caller may change what it gets whether or not it asked for a copy (clone).
     */
    public static DataObject getOutgoingGraphMailServer(boolean clone, Long accountId) throws Exception {
        SelectQuery sq = new SelectQueryImpl(Table.getTable("GraphMailServer"));
        sq.addSelectColumn(Column.getColumn("GraphMailServer", "*"));
        sq.addSelectColumn(Column.getColumn("GraphMailServerAccountMapping", "*"));
        sq.addJoin(new Join("GraphMailServer", "GraphMailServerAccountMapping", new String[]{"ID"}, new String[]{"GRAPH_MAIL_SERVER_ID"}, Join.LEFT_JOIN));
        sq.setCriteria(new Criteria(Column.getColumn("GraphMailServerAccountMapping", "ACCOUNTID"), accountId == null || accountId == 0L ? null : accountId, 0));
        return DataAccess.get(sq);
    }

    /**
     * Signs in to the enabled incoming server of the option (javamail: its mail store, by the protocol (e.g. imaps) and
     * port of its MailPortDetails row; ews: its web address) and answers {"status": success or failure, "message"}.
     */
    public JSONObject checkIncomingConnectivity(HttpServletRequest request, String incomingMailOption) throws Exception {
        SDResourceBundle bundle = new SDResourceBundle(request);
        JSONObject result = new JSONObject();
        try {
            if ("ews".equals(incomingMailOption)) {
                Row server = DBUtilities.getInstance().getTheFirstRow("IncomingEWSServer", new Criteria(Column.getColumn("IncomingEWSServer", "ISENABLED"), true, 0));
                HttpURLConnection connection = (HttpURLConnection) new URL((String) server.get("SERVERURL")).openConnection();
                connection.setConnectTimeout(60000);
                connection.getResponseCode();
                connection.disconnect();
            } else {
                Row server = DBUtilities.getInstance().getTheFirstRow("IncomingMailServer", new Criteria(Column.getColumn("IncomingMailServer", "ISENABLED"), true, 0));
                Row port = DBUtilities.getInstance().getTheFirstRow("MailPortDetails", new Criteria(Column.getColumn("MailPortDetails", "PORTID"), server.get("PORTID"), 0));
                Store store = Session.getInstance(new Properties()).getStore(((String) port.get("EMAILTYPE")).toLowerCase());
                store.connect((String) server.get("HOSTNAME"), ((Number) port.get("PORT")).intValue(), (String) server.get("USERNAME"), (String) server.get("USERPWD"));
                store.close();
            }
            result.put("status", "success").put("message", bundle.getString("sdp.admin.email.connectivity.success"));
        } catch (Exception e) {
            result.put("status", "failure").put("message", bundle.getString("sdp.admin.email.connectivity.failure") + " " + e.getMessage());
        }
        return result;
    }

    /** A mail setting: the value of the parameter in its category (GlobalConfig); null when it isn't set. */
    public String getMailConfigValue(String category, String parameter) {
        try {
            return GlobalConfigUtil.getInstance().getGlobalConfigValue(parameter, category);
        } catch (Exception e) {
            return null;
        }
    }

    /** The mail processing's own setting (getMailConfigValue: the parameter in its category). */
    public String getApplicationSpecificMailConfigValue(String category, String parameter) {
        return getMailConfigValue(category, parameter);
    }

    /** Whether the mails' processing is logged in detail (Mail setting maildebug, getCommonMailProperties). */
    public boolean isMailDebugEnabled() throws Exception {
        return Boolean.parseBoolean(GlobalConfigUtil.getInstance().getGlobalConfigValue("maildebug", "Mail"));
    }

    /**
     * The mail settings of the kind ("ews": the EWS server's) that the mail session takes, GlobalConfig category
     * "mail.KIND" (a parameter each), added to the properties where they aren't set.
     */
    public void checkAndAddMailProperties(String kind, Properties props) throws Exception {
        DataObject settings = com.adventnet.persistence.DataAccess.get("GlobalConfig", new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"), "mail." + kind, 0));
        for (java.util.Iterator<?> rows = settings.getRows("GlobalConfig"); rows.hasNext(); ) {
            Row row = (Row) rows.next();
            if (!props.containsKey(row.get("PARAMETER")) && row.get("PARAMVALUE") != null) {
                props.put(row.get("PARAMETER"), row.get("PARAMVALUE"));
            }
        }
    }

    /**
     * The outgoing server's sender, its first alias (OutgoingMailAliases), as {"outgoing_address": {"email", "name"}};
     * an empty object when no outgoing server with an alias is set.
     */
    public JSONObject getOutgoingEmailAddress() throws Exception {
        JSONObject result = new JSONObject();
        Row server = DBUtilities.getInstance().getTheFirstRow("OutgoingMailServer", new Criteria(Column.getColumn("OutgoingMailServer", "ISENABLED"), true, 0));
        Row alias = server == null ? null : DBUtilities.getInstance().getTheFirstRow("OutgoingMailAliases", new Criteria(Column.getColumn("OutgoingMailAliases", "SERVERID"), server.get("SERVERID"), 0));
        if (alias != null) {
            result.put("outgoing_address", new JSONObject().put("email", alias.get("FROMEMAILID")).put("name", alias.get("SENDERNAME") == null ? "" : alias.get("SENDERNAME")));
        }
        return result;
    }

    /** The outgoing server's sender address (getOutgoingEmailAddress); null when none is set. */
    public String getFromAddress() throws Exception {
        JSONObject outgoing = getOutgoingEmailAddress();
        return outgoing.has("outgoing_address") ? outgoing.getJSONObject("outgoing_address").getString("email") : null;
    }

    /** The addresses the enabled incoming servers fetch for (IncomingMailAliases), comma separated; "" when none. */
    public String getIncomingMailAliases() throws Exception {
        StringBuilder aliases = new StringBuilder();
        for (Object email : DBUtilities.getInstance().getResultVector("IncomingMailAliases", null, "EMAILID")) {
            aliases.append(aliases.length() == 0 ? "" : ",").append(email);
        }
        return aliases.toString();
    }

    /**
     * A notice in the technicians' space (a DynamicNotifications row of module "Mail", e.g.
     * "mail-processing-error") for each administrator (SDAdmin); a notice that can't be kept is logged.
     */
    public void notifyTechSpace(String notifyType) {
        try {
            addTechSpaceNotice(notifyType);
        } catch (Exception e) {
            java.util.logging.Logger.getLogger(MailUtilities.class.getName()).log(java.util.logging.Level.SEVERE, "The notice " + notifyType + " could not be kept", e);
        }
    }

    private void addTechSpaceNotice(String notifyType) throws Exception {
        DataObject notice = com.calvodex.sdpod.v3api.utils.DataAccessUtil.getInstance().constructDataObject();
        Row row = new Row("DynamicNotifications");
        row.set("MODULE", "Mail");
        row.set("NOTIFY_TYPE", notifyType);
        row.set("NOTIFY_TIME", System.currentTimeMillis());
        row.set("OWNERID", com.adventnet.servicedesk.utils.HdServiceDeskUtil.getInstance().getSystemUser());
        notice.addRow(row);
        for (Object admin : com.calvodex.mdh.MDHUtil.getInstance().getSDAdminList().keySet()) {
            Row user = new Row("UserNotifications");
            user.set("DYNAMICNOTIFICATIONID", row.get("DYNAMICNOTIFICATIONID"));
            user.set("USERID", Long.valueOf(String.valueOf(admin)));
            notice.addRow(user);
        }
        com.adventnet.persistence.DataAccess.add(notice);
    }

    /** A system error mailed to the technicians to be told (DBMonitoring.notifySystemError). */
    public void notifySystemError(String title, String content) {
        com.calvodex.servicedesk.perf.DBMonitoring.getInstance().notifySystemError(title, content);
    }
    /** The innermost cause of the failure, as its class and message. */
    public String getRootCauseAsString(Throwable failure) {
        Throwable root = failure;
        while (root.getCause() != null && root.getCause() != root) {
            root = root.getCause();
        }
        return root.getClass().getName() + ": " + root.getMessage();
    }

    /**
     * Moves the outgoing mail settings to the enterprise directory's own when a second help desk makes the setup one of
     * several; this build keeps one set of outgoing servers, which every help desk shares, so there is nothing to move.
     */
    public void migrateDefaultOutgoingSettings() {
    }

    /** Removes the enterprise directory's own outgoing settings once one help desk is left; this build keeps none apart. */
    public void deleteESMOutgoingSettings() {
    }
}
