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

    public OutgoingMail build() {
        return new OutgoingMail(this);
    }
}
