package com.calvodex.servicedesk.notification.form;

/**
 * A notification template as it is sent (NotifyUtil): its type, subject and content, whether it is on, its mode
 * (E-Mail or SMS), whom it mails ("Mentions": the users a comment mentions), whether one address may be mailed
 * twice, and, once sent, the recipient (when there is one) and the mail's message id.
 */
public class NotificationContentForm {

    private String notificationType;
    private String subject;
    private String content;
    private boolean isenabled;
    private String notifyMode;
    private String formEmailProperty;
    private boolean isDuplicateAddressAllowed;
    private Long recipientUserID;
    private String notificationMessageID;

    public String getNotificationType() {
        return notificationType;
    }

    public void setNotificationType(String notificationType) {
        this.notificationType = notificationType;
    }

    public String getSubject() {
        return subject;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public boolean getIsenabled() {
        return isenabled;
    }

    public void setIsenabled(boolean isenabled) {
        this.isenabled = isenabled;
    }

    public String getNotifyMode() {
        return notifyMode;
    }

    public void setNotifyMode(String notifyMode) {
        this.notifyMode = notifyMode;
    }

    public String getFormEmailProperty() {
        return formEmailProperty;
    }

    public void setFormEmailProperty(String formEmailProperty) {
        this.formEmailProperty = formEmailProperty;
    }

    public boolean getIsDuplicateAddressAllowed() {
        return isDuplicateAddressAllowed;
    }

    public void setIsDuplicateAddressAllowed(boolean isDuplicateAddressAllowed) {
        this.isDuplicateAddressAllowed = isDuplicateAddressAllowed;
    }

    public Long getRecipientUserID() {
        return recipientUserID;
    }

    public void setRecipientUserID(Long recipientUserID) {
        this.recipientUserID = recipientUserID;
    }

    public String getNotificationMessageID() {
        return notificationMessageID;
    }

    public void setNotificationMessageID(String notificationMessageID) {
        this.notificationMessageID = notificationMessageID;
    }

    /** The subject with the solution's $Title, $SolutionID and $Description in their places. */
    public String getComposedTitle(com.adventnet.servicedesk.kbase.form.SolutionForm solution) {
        return compose(getSubject(), solution);
    }

    /** The content with the solution's $Title, $SolutionID and $Description in their places. */
    public String getComposedDescription(com.adventnet.servicedesk.kbase.form.SolutionForm solution) {
        return compose(getContent(), solution);
    }

    private static String compose(String text, com.adventnet.servicedesk.kbase.form.SolutionForm solution) {
        if (text == null) {
            return null;
        }
        return text.replace("$Title", String.valueOf(solution.getTitle())).replace("$SolutionID", String.valueOf(solution.getSolutionID()))
                .replace("$Description", String.valueOf(solution.getDescription()));
    }
}
