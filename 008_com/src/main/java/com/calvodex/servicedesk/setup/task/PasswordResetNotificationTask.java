/*
 * Task-engine job that emails a user about password access, driven by a JSONObject user object. If
 * "from" is "success_mail", it sends the reset-success template. If it is "forgot_password", it
 * sends a mail with a reset link. Any other value, including a missing one, sends the
 * RequesterLogin_E-Mail template and records the sent mail in the notification table. Each path
 * fills the user JSON first and then substitutes $-tokens in the title and body through
 * replacePlaceholders.
 */
package com.calvodex.servicedesk.setup.task;

import com.adventnet.ds.query.Column;
import com.adventnet.servicedesk.ServiceDeskException;
import com.adventnet.servicedesk.notification.util.NotificationFactory;
import com.adventnet.servicedesk.notification.util.NotificationStringParser;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.util.MSPDeskUtilStub;
import com.adventnet.servicedesk.utils.MSPFactory;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;
import com.calvodex.servicedesk.mailutils.OutgoingMail;
import com.calvodex.servicedesk.mailutils.OutgoingMailBuilder;
import com.calvodex.servicedesk.utils.AuthenticationUtil;

import java.util.StringTokenizer;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class PasswordResetNotificationTask implements Task
{
    Logger logger = Logger.getLogger(PasswordResetNotificationTask.class.getName());

    @Override
    public void executeTask(TaskContext context)
    {
        logger.log(Level.INFO, "PasswordResetNotificationTask.executeTask() start");
        logger.log(Level.INFO, "Thread name is : {0}", Thread.currentThread().getName());

        try
        {
            // userId, username and email are required: getLong and getString throw when they are
            // absent, and the outer catch only prints that. optString yields "" for a missing
            // "from", which selects the default path.
            JSONObject data = (JSONObject) context.getUserObject();
            String from = data.optString("from");

            Long userId = data.getLong("userId");
            String username = data.getString("username");
            String email = data.getString("email");
            String domain = data.optString("domain");
            String fullname = data.optString("fullname");
            JSONObject userJSON = data.optJSONObject("userJson");

            // A fresh object is used when the caller sent none, so the put calls below and the
            // token substitution always have a target.
            if (userJSON == null)
            {
                userJSON = new JSONObject();
            }

            SDResourceBundle bnd = new SDResourceBundle(userId);

            if (ServiceDeskUtil.isMSPLicense())
            {
                // replacePlaceholders reads userId with getLong under an MSP license, so it must
                // be present there or substitution throws.
                userJSON.put("userId", userId);
            }

            // A blank domain or "-" gives the bare username. The Java literal holds two
            // backslashes, and replaceAll at $LoginName treats a backslash as an escape. So domain
            // CORP and user jdoe appear as CORP\jdoe in the mail.
            userJSON.put("login_name", (domain == null || domain.trim().isEmpty() || "-".equals(domain)) ? username : domain + "\\\\" + username);

            // This path returns before uuid is read, so success mails need no uuid.
            if ("success_mail".equals(from))
            {
                String title = bnd.getString("auth.forgotPassword.successEmail.template.title");
                title = replacePlaceholders(userJSON, title);

                String content = bnd.getString("auth.forgotPassword.successEmail.template.content");
                content = replacePlaceholders(userJSON, content);

                sendMail(email, title, content);
                logger.log(Level.INFO, "PasswordResetNotificationTask.executeTask() end");
                return;
            }

            // Required on both reset-link paths; getString throws if it is missing.
            String uuid = data.getString("uuid");

            String link = null;
            if (ServiceDeskUtil.isMSPLicense()) {
                // Under MSP the link is built on the user's account-specific base URL rather than
                // the default server URL.
                link = MSPFactory.getAccountUtil().getAccountBasedUrlForUserId(userId, false);
                link = AuthenticationUtil.getPasswordResetLink(link, uuid);
            } else {
                link = AuthenticationUtil.getPasswordResetLink(uuid);
            }

            String linkValidity = AuthenticationUtil.getForgotPasswordLinkValidity(bnd);


            // Stored in the JSON so that replacePlaceholders can fill $PasswordResetLink and
            // $LinkValidity.
            userJSON.put("password_reset_link", link);
            userJSON.put("link_validity", linkValidity);

            if ("forgot_password".equals(from))
            {
                String title = bnd.getString("auth.forgot.password.email.template.title");
                title = replacePlaceholders(userJSON, title);

                String content = bnd.getString("auth.forgot.password.email.template.content");
                content = replacePlaceholders(userJSON, content);

                sendMail(email, title, content);
            }
            else
            {
                String title = null, content = null;
                String messageID = null;

                String templateName = "RequesterLogin_E-Mail";
                if (ServiceDeskUtil.isMSPLicense())
                {
                    MSPDeskUtilStub mspDeskUtil = MSPFactory.getMSPDeskUtil();

                    Long notifyAccountId = MSPFactory.getAccountUtil().getRequesterAccount(userId);
                    // Under MSP, subject and body come from the requester's account, so each
                    // account can have its own wording.
                    content = mspDeskUtil.getNotificationContent(templateName, Column.getColumn("NotificationContent", "CONTENT"), notifyAccountId);
                    title = mspDeskUtil.getNotificationContent(templateName, Column.getColumn("NotificationContent", "SUBJECT"), notifyAccountId);

                    String url = MSPFactory.getAccountUtil().getAccountBasedUrlForAccountID(notifyAccountId);
                    // The body's alias URL is set to the requester's account URL here, so the
                    // later substitution in replacePlaceholders finds none left in the content.
                    content = content.replaceAll(Pattern.quote("$ServerAliasURL"), url); //No I18N
                }
                else
                {
                    content = NotificationStringParser.getInstance().getContentConfiguration(templateName);
                    title = NotificationStringParser.getInstance().getSubjectConfiguration(templateName);
                }

                title = replacePlaceholders(userJSON, title);
                content = replacePlaceholders(userJSON, content);

                // Only this send has its own handler: a failure is written to the admin error log
                // and the task stops without recording a notification. Sends on the other paths
                // fall to the outer catch.
                try
                {
                    messageID = sendMail(email, title, content);
                }
                catch (Exception e)
                {
                    String msg = "Exception while trying to send notification for self-service access details";
                    logger.log(Level.SEVERE, msg, e);
                    ServiceDeskUtil.getInstance().populateErrorLog("Admin", msg + " " + e.getMessage(), "");
                    return;
                }

                logger.log(Level.FINE, "MessageID of the mail notification sent to the user is {0}", messageID);
                // Without a message id there is nothing to link the stored notification to, so
                // nothing is recorded.
                if(messageID != null)
                {
                    try
                    {
                        // To populate Notif table when mail is sent.
                        NotificationFactory.getInstance().populateNotificationTable(userId, null, title, content, null, messageID, email);
                    }
                    catch (ServiceDeskException e)
                    {
                        String msg = "Exception while trying to store the notification sent for self-service access to " + fullname;
                        logger.log(Level.SEVERE, msg, e);
                        ServiceDeskUtil.getInstance().populateErrorLog("Admin", msg + " " + e.getMessage(), "");
                        return;
                    }
                }
            }
        }
        catch (Exception e)
        {
            // Every failure that reaches this point is only printed; the end log below still runs.
            e.printStackTrace();
        }

        logger.log(Level.INFO, "PasswordResetNotificationTask.executeTask() end");
    }

    /**
     * Sends a system-notification mail and returns the id that NotificationFactory gives back; the
     * HTML content type is set only when notifications are HTML-enabled.
     */
    private String sendMail(String email, String title, String content) throws Exception
    {
        OutgoingMailBuilder mailBuilder = new OutgoingMailBuilder();
        mailBuilder.setSystemNotification(true)
                .setToAddress(email)
                .setTitle(title)
                .setDescription(content);

        if (ServiceDeskUtil.getInstance().isHtmlEnabledForNotification())
        {
            mailBuilder.setContentType("text/html");
        }

        OutgoingMail mail = mailBuilder.build();
        return NotificationFactory.getInstance().sendMail(mail);
    }

    /**
     * Replaces known $-tokens with user values. A null string, a null JSON or an empty JSON gives
     * "". Missing keys become "" through optString, so their tokens disappear. Replacements go
     * through replaceAll, so backslashes and $ in values are read as escapes and group references.
     */
    private String replacePlaceholders(JSONObject userJSON, String notifString) throws Exception
    {
        logger.log(Level.INFO, "String to be parsed : {0}", notifString);

        if(notifString == null || userJSON == null || userJSON.length() == 0)
        {
            return "";
        }

        // With delimiters returned, the tokenizer is used only to log a count and to catch an
        // empty string. An empty string returns "" before any server URL is looked up.
        StringTokenizer st = new StringTokenizer(notifString,"$",true); //No I18N
        logger.log(Level.FINE, "Token count : {0}", st.countTokens());

        StringBuilder sb = new StringBuilder();

        if (!st.hasMoreTokens())
        {
            return sb.toString();
        }

        String originalString = notifString;

        String serverUrl = null;
        if(ServiceDeskUtil.isMSPLicense())
        {
            Long userId = userJSON.getLong("userId");
            serverUrl = MSPFactory.getAccountUtil().getAccountBasedUrlForUserId(userId, true);
        }
        else
        {
            serverUrl = ServiceDeskUtil.getInstance().getSDWebUrlWithProtocol();
        }

        notifString = notifString.replaceAll(Pattern.quote("$ServerAliasURL"), serverUrl);		// No I18N

        // Last Name
        notifString = notifString.replaceAll(Pattern.quote("$LastName"), userJSON.optString("last_name"));		// No I18N
        // Middle Name
        notifString = notifString.replaceAll(Pattern.quote("$MiddleName"), userJSON.optString("middle_name"));  // No I18N
        // First Name
        notifString = notifString.replaceAll(Pattern.quote("$FirstName"), userJSON.optString("first_name"));	// No I18N
        // Login Name
        notifString = notifString.replaceAll(Pattern.quote("$LoginName"), userJSON.optString("login_name"));    // No I18N
        // $RequesterName takes the first name, not a full name.
        notifString = notifString.replaceAll(Pattern.quote("$RequesterName"), userJSON.optString("first_name"));	// No I18N
        notifString = notifString.replaceAll(Pattern.quote("$ProductName"), SDDataManager.getInstance().getProductName());		// No I18N
        notifString = notifString.replaceAll(Pattern.quote("$ContactName"), userJSON.optString("name"));		// No I18N

        String link = userJSON.optString("password_reset_link");
        // The link becomes an anchor whose target and text are the same: a link L yields <a
        // href='L' rel='noopener noreferrer'>L</a>. If no link is stored, an empty anchor is
        // produced. The plain replace keeps the link text literal.
        link = "<a href='" + link + "' rel='noopener noreferrer'>" + link + "</a>";
        notifString = notifString.replace("$PasswordResetLink",  link);	// No I18N

        notifString = notifString.replaceAll(Pattern.quote("$LinkValidity"), userJSON.optString("link_validity"));

        // The parsed result is logged only when the template lacks at least one of the two tokens.
        if(!originalString.contains("$PasswordResetLink") || !originalString.contains("$LoginName"))
        {
            logger.log(Level.FINE, "Return value for parsed string : {0}", notifString);
        }

        return notifString;
    }

    /**
     * There is no running work to interrupt, so stopping only logs.
     */
    @Override
    public void stopTask()
    {
        logger.log(Level.INFO, "PasswordResetNotificationTask.stopTask()");
    }
}
