package com.calvodex.servicedesk.mailutils;

import java.util.List;

/** A mail to send: its recipients, title, content and type, its attachments (a system notification or a user's mail). */
public class OutgoingMail {

    final String toAddress;
    final String ccAddress;
    final String title;
    final String description;
    final String contentType;
    final List attachmentIds;
    final boolean systemNotification;
    final String inReplyTo;
    final String module;
    final Long moduleId;
    final String notificationType;
    final String messageId;

    OutgoingMail(OutgoingMailBuilder builder) {
        this.toAddress = builder.toAddress;
        this.ccAddress = builder.ccAddress;
        this.title = builder.title;
        this.description = builder.description;
        this.contentType = builder.contentType;
        this.attachmentIds = builder.attachmentIds;
        this.systemNotification = builder.systemNotification;
        this.inReplyTo = builder.inReplyTo;
        this.module = builder.module;
        this.moduleId = builder.moduleId;
        this.notificationType = builder.notificationType;
        this.messageId = builder.messageId;
    }

    public String getToAddress() {
        return toAddress;
    }

    public String getCcAddress() {
        return ccAddress;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public String getContentType() {
        return contentType;
    }

    /** The ids of the attachments (Attachment rows) that go with it. */
    public List getAttachmentIds() {
        return attachmentIds;
    }

    /** The message id of the mail it answers; null when it answers none. */
    public String getInReplyTo() {
        return inReplyTo;
    }

    public String getModule() {
        return module;
    }

    public Long getModuleId() {
        return moduleId;
    }

    public String getNotificationType() {
        return notificationType;
    }

    public String getMessageId() {
        return messageId;
    }
}
