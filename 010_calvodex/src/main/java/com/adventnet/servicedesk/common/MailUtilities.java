package com.adventnet.servicedesk.common;

import com.adventnet.servicedesk.util.CacheUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.entity.Entity;

import javax.servlet.http.HttpServletRequest;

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
    public Long getInlineImageMaxSizeUploadForMail() throws Exception {
        return Long.valueOf(GlobalConfigUtil.getInstance().getGlobalConfigValue("INLINE_IMAGE_MAX_SIZE", "Mail", "-1"));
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
}
