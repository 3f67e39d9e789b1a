/*
 * Struts action behind the admin API settings and API-user screens, choosing its work from the
 * "action" request parameter. The two settings actions copy the stored APISettings row into the
 * bound APIForm and then fall through to the mapping forward named by the action. Every other
 * named branch writes a plain-text or XML reply straight to the response and returns null, so no
 * view is forwarded. Adding or updating an API user first resolves the chosen user to a login id
 * through getLoginId, then writes the key row, and then may call sendMail, which builds an HTML
 * body through constructMessage. The write branches report "success" or a "Failed : " text instead
 * of an HTTP error status.
 */
package com.adventnet.servicedesk.setup.action;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.xml.Do2XmlConverter;
import com.adventnet.servicedesk.notification.util.NotificationFactory;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.setup.form.APIForm;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.common.util.TechnicianKeyUtil;
import com.calvodex.servicedesk.sdpapi.util.SDPAPIUtil;
import com.calvodex.servicedesk.sdpapi.util.SDPAPIXMLUtil;
import com.calvodex.servicedesk.security.XSSEncoder;

import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class APIAction extends Action {

    private static Logger logger = Logger.getLogger(APIAction.class.getName());

    @Override
    public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request,
            HttpServletResponse response) throws Exception {
        // Set on every request before dispatch, so any page reached through the final forward can
        // read the admin tab heading.
        request.setAttribute("tabName",
                ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.header.admin"));
        String action = request.getParameter("action");
        APIForm apiForm = (APIForm) form;
        // Both actions load the form the same way. They differ only in which forward is looked up
        // at the end of execute.
        if ("apisettings".equals(action) || "apisettingsinclude".equals(action)) {
            DataObject dObj = SDPAPIXMLUtil.getInstance().getAPISettings();
            // Without the table the form keeps its current values, and the forward still happens.
            if (dObj.containsTable("APISettings")) {
                Row row = dObj.getFirstRow("APISettings");
                // These casts rely on the columns holding Boolean, Integer and String values. A
                // value of another type throws ClassCastException out of execute.
                apiForm.setAllowAPI((Boolean) row.get("ISAPIENABLED"));
                apiForm.setLogAPI((Boolean) row.get("ENABLEAPILOGS"));
                apiForm.setAllowAPIRegistration((Boolean) row.get("ISNEWAPIREGENABLED"));
                apiForm.setFetchRecordSize((Integer) row.get("FETCH_SIZE"));
                apiForm.setFetchFieldSize((Integer) row.get("DEFAULT_RETURN_COLUMNS"));
                apiForm.setReplaceNullAs((String) row.get("REPLACENULLAS"));
                apiForm.setDateFormat((String) row.get("COMPARE_DATE_FORMAT"));
            }
        } else if ("fetch_user_mailid".equals(action)) {
            // A missing or non-numeric apiUserName throws NumberFormatException outside any try,
            // so the exception leaves execute and no text is written.
            Long userId = new Long(request.getParameter("apiUserName"));
            String mailId = ServiceDeskUtil.getInstance().getUserEMailID(userId);
            response.setContentType("text/plain");
            response.setCharacterEncoding("UTF-8");
            PrintWriter out = response.getWriter();
            if (mailId != null) {
                out.print(mailId);
            } else {
                out.print("NOEMAILID");
            }
            out.close();
            return null;
        } else if ("updateapisettings".equals(action)) {
            // The stored settings row is re-read and selected columns are overwritten from the
            // form. No new row is built.
            DataObject dObj = SDPAPIXMLUtil.getInstance().getAPISettings();
            response.setContentType("text/plain");
            response.setCharacterEncoding("UTF-8");
            PrintWriter out = response.getWriter();
            // When the settings table is absent nothing is saved and the reply body stays empty.
            if (dObj.containsTable("APISettings")) {
                try {
                    Row row = dObj.getFirstRow("APISettings");
                    // ENABLEAPILOGS and COMPARE_DATE_FORMAT are loaded into the form by the
                    // settings branch but are not written here, so their stored values stay as
                    // they were.
                    row.set("ISAPIENABLED", apiForm.isAllowAPI());
                    row.set("ISNEWAPIREGENABLED", apiForm.isAllowAPIRegistration());
                    row.set("FETCH_SIZE", apiForm.getFetchRecordSize());
                    row.set("DEFAULT_RETURN_COLUMNS", apiForm.getFetchFieldSize());
                    row.set("REPLACENULLAS", apiForm.getReplaceNullAs());
                    dObj.updateRow(row);
                    // This saves the settings before the status-code edits are handled. A later
                    // failure still replies "Failed" even though this update is already stored.
                    dObj = ResourcesUtil.getInstance().update(dObj);
                    // status code -> edited description, from the MODIFIED_CUSTOM_<code> parameters
                    HashMap<String, String> modifiedErrorMsg = new LinkedHashMap<String, String>();
                    // A parameter such as MODIFIED_CUSTOM_4001 adds the key "4001". A parameter
                    // named exactly the prefix splits into an empty array, so indexing [1] throws
                    // and the catch below reports "Failed".
                    String paramName = "MODIFIED_CUSTOM_";
                    String param = null;
                    Enumeration paramNames = request.getParameterNames();
                    while (paramNames.hasMoreElements()) {
                        param = (String) paramNames.nextElement();
                        if (param.indexOf(paramName) >= 0) {
                            // Only the map's keys are used later. Each description is read again
                            // from the request by its full parameter name, and a repeated code
                            // collapses into one key.
                            modifiedErrorMsg.put(param.split(paramName)[1], request.getParameter(param));
                        }
                    }
                    if (modifiedErrorMsg.size() > 0) {
                        // This runs only when at least one edited code was sent. It loads the
                        // APIStatusCodes rows, using the collected codes as the criteria values.
                        dObj = DataAccessUtil.getInstance().get("APIStatusCodes",
                                new Criteria(Column.getColumn("APIStatusCodes", "CODE"),
                                        modifiedErrorMsg.keySet().toArray(), 8));
                        if (dObj.containsTable("APIStatusCodes")) {
                            Iterator it = dObj.getRows("APIStatusCodes");
                            while (it.hasNext()) {
                                row = (Row) it.next();
                                // The parameter name is rebuilt from the prefix and the row's own
                                // CODE, so CODE 4001 reads MODIFIED_CUSTOM_4001.
                                row.set("DESCRIPTION", request.getParameter(paramName + row.get("CODE")));
                                dObj.updateRow(row);
                            }
                            dObj = ResourcesUtil.getInstance().update(dObj);
                        }
                    }
                    // "success" is written only after both updates return. Any exception in either
                    // step becomes "Failed : " plus its message.
                    out.print("success");
                } catch (Exception ex) {
                    ex.printStackTrace();
                    out.println("Failed : " + ex.getMessage());
                }
            }
            out.close();
            return null;
        } else if ("deleteaccesslogs".equals(action)) {
            // Every value of the repeated logIds parameter goes into one delete on ErrorLog keyed
            // by ERRORLOGID.
            String logIds[] = request.getParameterValues("logIds");
            response.setContentType("text/plain");
            response.setCharacterEncoding("UTF-8");
            PrintWriter out = response.getWriter();
            try {
                ResourcesUtil.getInstance().delete(new Criteria(Column.getColumn("ErrorLog", "ERRORLOGID"), logIds, 8));
                out.print("success");
            } catch (Exception ex) {
                ex.printStackTrace();
                out.println("Failed : " + ex.getMessage());
            }
            out.close();
            return null;
        } else if ("deleteapiusers".equals(action)) {
            // The userId values are used directly as LOGIN_ID values. The add and update branches
            // instead resolve apiUserName through getLoginId.
            String userIds[] = request.getParameterValues("userId");
            response.setContentType("text/plain");
            response.setCharacterEncoding("UTF-8");
            PrintWriter out = response.getWriter();
            try {
                ResourcesUtil.getInstance().delete(new Criteria(Column.getColumn("TechnicianKeyDefinition", "LOGIN_ID"), userIds, 8));
                out.print("success");
            } catch (Exception ex) {
                ex.printStackTrace();
                out.println("Failed : " + ex.getMessage());
            }
            out.close();
            return null;
        } else if ("fetchapidetails".equals(action)) {
            // The XML content type and encoding are set before the output stream is opened by the
            // transform below.
            response.setContentType("text/xml");
            response.setCharacterEncoding("UTF-8");
            String loginId = request.getParameter("userId");
            SelectQuery sql = SDPAPIUtil.getInstance().getAPIUsersSelectQuery();
            // This filters the shared API-user query down to the one login id from the request.
            sql.setCriteria(new Criteria(Column.getColumn("TechnicianKeyDefinition", "LOGIN_ID"), loginId, 0));
            DataObject dObj = DataAccessUtil.getInstance().get(sql);
            if (dObj.containsTable("TechnicianKeyDefinition")) {
                Row keyRow = dObj.getFirstRow("TechnicianKeyDefinition");
                // VALIDITY holds epoch milliseconds, with -1 for "never". It must be non-null,
                // because the comparison unboxes it.
                Long expiryDate = (Long) keyRow.get("VALIDITY");
                if (expiryDate != -1) {
                    Date date = new Date(expiryDate);
                    // For example, 0 becomes 1970-01-01 in the server's default zone. The
                    // formatted text replaces the number only in this in-memory DataObject, which
                    // is never saved.
                    SimpleDateFormat dataformat = new SimpleDateFormat("yyyy-MM-dd");
                    String validity = dataformat.format(date);
                    keyRow.set("VALIDITY", validity);
                    dObj.updateRow(keyRow);
                }
            }
            // The whole DataObject is written under a "data" root. A login with no key row still
            // yields an XML document from whatever the query returned.
            Do2XmlConverter.transform(dObj, response.getOutputStream(), "data", true);
            return null;
        } else if ("addapiuser".equals(action)) {
            String apiKeyValue = request.getParameter("apiKeyValue");
            String keyExpiryTime = request.getParameter("keyExpiryTime");
            String apiAccessStatus = request.getParameter("apiAccessStatus");
            response.setContentType("text/plain");
            response.setCharacterEncoding("UTF-8");
            PrintWriter out = response.getWriter();
            DataObject dObj = null;
            try {
                // A user without a login row throws here. The generic catch then replies "Failed :
                // Login is not enabled for the selected user." and nothing is stored.
                Long loginId = getLoginId(request.getParameter("apiUserName"));

                dObj = TechnicianKeyUtil.getInstance().addTechnicianKeyInfo(apiKeyValue, keyExpiryTime, loginId, apiAccessStatus);
                // "success" is written before the mail is tried. sendMail swallows its own errors,
                // so mail problems never change the reply.
                out.print("success");
                String notifyto = request.getParameter("email");
                // The mere presence of the email parameter triggers the mail, and its value is
                // used as the recipient inside sendMail.
                if (notifyto != null) {
                    Long userID = ServiceDeskUtil.getInstance().getUserId();
                    // apiUserName is parsed again here as the user whose name greets the mail. The
                    // id from getUserId supplies the sender name and the date formatting.
                    sendMail(userID, new Long(request.getParameter("apiUserName")), dObj, request);
                }
            } catch (DataAccessException ex) {
                ex.printStackTrace();
                SDResourceBundle bnd = new SDResourceBundle(request);
                // Error code 1001 gets the localized "already added" text. Other data-access
                // errors get the raw message.
                if (ex.getErrorCode() == 1001) {
                    out.println(bnd.getString("sdp.admin.api.settings.error.user.alreadyadded"));
                } else {
                    out.println("Failed : " + ex.getMessage());
                }
            } catch (Exception e) {
                e.printStackTrace();
                out.println("Failed : " + e.getMessage());
            }
            out.close();
            return null;
        } else if ("updateapiuser".equals(action)) {
            String keyExpiryTime = request.getParameter("keyExpiryTime");
            String apiAccessStatus = request.getParameter("apiAccessStatus");
            String apiKeyValue = request.getParameter("apiKeyValue");
            response.setContentType("text/plain");
            response.setCharacterEncoding("UTF-8");
            PrintWriter out = response.getWriter();
            try {
                Long loginId = getLoginId(request.getParameter("apiUserName"));
                // This loads the key row for the resolved login. If none exists, nothing is
                // changed, yet the reply is still "success".
                DataObject dObj = DataAccessUtil.getInstance().get("TechnicianKeyDefinition", new Criteria(Column.getColumn("TechnicianKeyDefinition", "LOGIN_ID"), loginId, 0));
                if (dObj.containsTable("TechnicianKeyDefinition")) {
                    Row row = dObj.getFirstRow("TechnicianKeyDefinition");
                    row.set("STATUS", apiAccessStatus);
                    // An empty or "null" expiry leaves the stored validity alone. A positive
                    // number is stored as the given string, and zero or a negative number becomes
                    // -1; for example "0" gives -1. Non-numeric text throws inside the inner try,
                    // which is ignored, so the old validity stays.
                    if (keyExpiryTime != null && !keyExpiryTime.equals("") && !keyExpiryTime.equals("null")) {
                        try {
                            if (Long.parseLong(keyExpiryTime) > 0) {
                                row.set("VALIDITY", keyExpiryTime);
                            } else {
                                row.set("VALIDITY", -1l);
                            }
                        } catch (Exception e) {
                        }
                    }
                    // A blank key keeps the stored key. A non-blank key is stored only in its
                    // encrypted form.
                    if (apiKeyValue != null && (!apiKeyValue.trim().equals(""))) {
                        row.set("TECHNICIANKEY", TechnicianKeyUtil.getInstance().getEncryptedTechKey(apiKeyValue));
                    }
                    dObj.updateRow(row);
                    dObj = ResourcesUtil.getInstance().update(dObj);
                }
                out.print("success");
                String notifyto = request.getParameter("email");
                // The mail condition is the same as in addapiuser. The DataObject passed here is
                // the saved row, which may hold VALIDITY as a String.
                if (notifyto != null) {
                    Long userID = ServiceDeskUtil.getInstance().getUserId();
                    sendMail(userID, new Long(request.getParameter("apiUserName")), dObj, request);
                }
            } catch (Exception e) {
                e.printStackTrace();
                out.println("Failed : " + e.getMessage());
            }
            out.close();
            return null;

        }
        // The settings actions, and any action matching no branch, forward to the mapping entry
        // whose name equals the action text.
        return mapping.findForward(action);
    }

    /**
     * Sends the key-details mail for add or update and, when the send returns a message id,
     * records it in the notification table. Every exception is printed and swallowed, so the
     * caller's reply is unaffected.
     */
    private void sendMail(Long userID, Long apiUserId, DataObject dObj, HttpServletRequest request) {
        try {
            String apiKeyValue = request.getParameter("apiKeyValue");
            // Nothing is mailed unless a new key was submitted, for example when an update only
            // changes status or expiry.
            if (apiKeyValue == null || (apiKeyValue.trim().equals(""))) {
                return;
            }
            String notifyto = request.getParameter("email");
            NotificationFactory notifFactory = NotificationFactory.getInstance();
            String subject = "API Access Key for your account.";
            Row row = dObj.getFirstRow("TechnicianKeyDefinition");
            String expDate = "Never";
            // VALIDITY is read through toString because the update branch may have set it as a
            // String, while stored rows hold a Long. -1 keeps the text "Never".
            Long expiryDate = new Long(row.get("VALIDITY").toString());
            SimpleDateFormat dateformat = new SimpleDateFormat("yyyy MM dd");
            if (expiryDate != -1) {
                expDate = ServiceDeskUtil.getInstance().getDateAsString(userID, new Long(row.get("VALIDITY").toString()), expDate);
            }
            // CREATEDTIME is cast straight to Long. Unlike VALIDITY, it is not set from request
            // text in this class.
            String createdDate = ServiceDeskUtil.getInstance().getDateAsString(userID, (Long) row.get("CREATEDTIME"), "NA");
            String message = constructMessage(ServiceDeskUtil.getInstance().getUserName(apiUserId), ServiceDeskUtil.getInstance().getUserName(userID),
                    apiKeyValue, (String) row.get("STATUS"), createdDate, expDate, request);

            // If the send returns no message id, the notification table is left untouched.
            String messageId = notifFactory.sendMailNotification(notifyto, subject, message, null, "text/html", null, userID, new HashMap());
            if (messageId != null) {
                notifFactory.populateNotificationTable(null, userID, subject, message, null, messageId, notifyto, null, null, null);
            }
        } catch (Exception exp) {
            exp.printStackTrace();
        }
    }

    /**
     * Builds the HTML mail body. The recipient and sender names pass through encodeHTML, while the
     * key, dates, status and product name are inserted as given. The support address depends on
     * the product name.
     */
    private String constructMessage(String apiUser, String sentBy, String apiKey, String status, String createdDate, String expiryDate, HttpServletRequest request) throws Exception {
        String productName = SDDataManager.getInstance().getProductName(request);
        String mailId = "asset-support@helpdesk.example";
        // A product name containing this substring selects the alternative support address. Any
        // other name keeps the default.
        if (productName.indexOf("ServiceDesk") >= 0) {
            mailId = "desk-support@helpdesk.example";
        }
        String message = "Dear <b>" + XSSEncoder.getInstance().encodeHTML(apiUser) + "</b>,<br /><br />" +
                "            Welcome to the '<b>" + productName + "</b>' API Program and see the API access key details<br /><br />" +
                "<table cellpadding='7' border='1' rules='all' frame='box' style='width: 100%;'><tbody><tr><td valign='top' style='width: 40%; background-image: none; text-align: left; vertical-align: top; background-color: rgb(204, 204, 204);'><span style='font-weight: bold;'>API Access Key</span><br /></td><td style='width: 15%; background-color: rgb(204, 204, 204); background-image: none; text-align: left; vertical-align: top;'><span style='font-weight: bold;'>Account Name</span><br /></td><td valign='top' style='width: 15%; background-image: none; text-align: left; vertical-align: top; background-color: rgb(204, 204, 204);'><span style='font-weight: bold;'>Created Date</span><br /></td><td valign='top' style='width: 15%; background-image: none; text-align: left; vertical-align: top; background-color: rgb(204, 204, 204);'><span style='font-weight: bold;'>Status</span><br /></td><td valign='top' style='width: 15%; background-image: none; text-align: left; vertical-align: top; background-color: rgb(204, 204, 204);'><span style='font-weight: bold;'>Expiry Date</span><br /></td></tr><tr><td valign='top' style='width: 45%; background-image: none; text-align: left; vertical-align: top; background-color: rgb(255, 255, 204);' rowspan='1'>" + apiKey + "<br /></td><td style='background-color: rgb(255, 255, 204); background-image: none; text-align: left; vertical-align: top;'>" + XSSEncoder.getInstance().encodeHTML(apiUser) + "<br /></td><td valign='top' style='width: 15%; background-image: none; text-align: left; vertical-align: top; background-color: rgb(255, 255, 204);' rowspan='1'>" + createdDate + "<br /></td><td valign='top' style='width: 15%; background-image: none; text-align: left; vertical-align: top; background-color: rgb(255, 255, 204);' rowspan='1'>" + status + "<br /></td><td valign='top' style='width: 15%; background-image: none; text-align: left; vertical-align: top; background-color: rgb(255, 255, 204);' rowspan='1'>" + expiryDate + "<br /></td></tr></tbody></table><br /><br /><span style='font-weight: bold;'>Note - </span> <span style='font-weight: bold;'>:<br /><br /></span>" +
                "<div style='margin-left: 40px;'>For your protection, never share your secret access key with anyone.<br /><br />" +
                "</div><span style='font-weight: bold;'>API Document :</span><br /><br /> <div style='margin-left: 40px;'>Please refer to the API Specification available at <a target='_blank' href='http://docs.helpdesk.example/help/adminguide/index.html' shape='rect'>http://docs.helpdesk.example/help/adminguide/index.html</a></div><br />" +
                "You can write to <a shape='rect'><span id='tdt14276000015183003'>" + mailId + "</span></a> for any technical assistance.<br />" +
                "<div style='margin-left: 40px;'><br />" +
                "</div><span style='font-weight: bold;'>Best regards," + "</span><br />" + XSSEncoder.getInstance().encodeHTML(sentBy) + "<br />";
        return message;
    }

    /**
     * Joins AaaUser to AaaLogin on USER_ID, filters on the given user id text, and returns the
     * first LOGIN_ID found. It throws when the user has no login row, and both user branches
     * report that as "Failed".
     */
    private Long getLoginId(String userID) throws Exception {
        SelectQuery sql = new SelectQueryImpl(Table.getTable("AaaUser"));
        String columns[] = {"USER_ID"};
        Join join = new Join("AaaUser", "AaaLogin", columns, columns, 1);
        sql.addJoin(join);
        sql.addSelectColumn(Column.getColumn("AaaLogin", "*"));
        sql.setCriteria(new Criteria(Column.getColumn("AaaUser", "USER_ID"), userID, 0, false));
        DataObject dObj = DataAccessUtil.getInstance().get(sql);
        if (dObj.containsTable("AaaLogin")) {
            return (Long) dObj.getFirstRow("AaaLogin").get("LOGIN_ID");
        } else {
            throw new Exception("Login is not enabled for the selected user.");
        }
    }
}
