package com.calvodex.servicedesk.mailutils;

import java.util.List;

/** Builds an OutgoingMail. */
public class OutgoingMailBuilder {

    String toAddress;
    String ccAddress;
    String title;
    String description;
    String contentType;
    List attachmentIds;
    boolean systemNotification;
    String inReplyTo;
    String module;
    Long moduleId;
    String notificationType;
    String messageId;
    boolean sensitiveEmail;

    public OutgoingMailBuilder setToAddress(String toAddress) {
        this.toAddress = toAddress;
        return this;
    }

    public OutgoingMailBuilder setCcAddress(String ccAddress) {
        this.ccAddress = ccAddress;
        return this;
    }

    public OutgoingMailBuilder setTitle(String title) {
        this.title = title;
        return this;
    }

    public OutgoingMailBuilder setDescription(String description) {
        this.description = description;
        return this;
    }

    public OutgoingMailBuilder setContentType(String contentType) {
        this.contentType = contentType;
        return this;
    }

    public OutgoingMailBuilder setAttachmentIds(List attachmentIds) {
        this.attachmentIds = attachmentIds;
        return this;
    }

    public OutgoingMailBuilder setSystemNotification(boolean systemNotification) {
        this.systemNotification = systemNotification;
        return this;
    }

    /** The mail that it answers (its message id), for the reply to join that mail's thread. */
    public OutgoingMailBuilder setInReplyTo(String inReplyTo) {
        this.inReplyTo = inReplyTo;
        return this;
    }

    public OutgoingMailBuilder setModule(String module) {
        this.module = module;
        return this;
    }

    public OutgoingMailBuilder setModuleId(Long moduleId) {
        this.moduleId = moduleId;
        return this;
    }

    public OutgoingMailBuilder setNotificationType(String notificationType) {
        this.notificationType = notificationType;
        return this;
    }

    public OutgoingMailBuilder setMessageId(String messageId) {
        this.messageId = messageId;
        return this;
    }

    /** A mail whose content is a secret (a sign-in code). */
    public OutgoingMailBuilder setSensitiveEmail(boolean sensitiveEmail) {
        this.sensitiveEmail = sensitiveEmail;
        return this;
    }

    public OutgoingMail build() {
        return new OutgoingMail(this);
    }

    /** The mail as sent, to be recorded as a notification of its module's record (its module, id, type and message id). */
    public OutgoingMail buildForNotification() {
        return new OutgoingMail(this);
    }
}
